package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * Division that groups business units; its descriptions are translated.
 */
public class Division extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the code is kept here. Any description handling is inherited from the parent class.
	 */
	private String code;

	public Division() {
		super();
	}

	public Division(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
