package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * Region that groups business units; its descriptions are translated.
 */
public class Region extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is a single string and is not translated like the descriptions.
	 */
	private String code;

	public Region() {
		super();
	}

	public Region(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
