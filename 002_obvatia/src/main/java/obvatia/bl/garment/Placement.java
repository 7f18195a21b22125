package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Placement of the garment module, with the values its persistence delegate loads and stores.
 */
public class Placement extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; it is the only field of its own.
	 */
	private String code;

	public Placement() {
		super();
	}

	public Placement(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
