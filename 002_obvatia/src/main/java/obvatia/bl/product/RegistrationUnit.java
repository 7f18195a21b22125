package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * Registration Unit business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class RegistrationUnit extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Zero on a new object, including one built by the list constructor, which sets no decimals.
	 */
	private int decimals;

	public RegistrationUnit() {
		super();
	}

	public RegistrationUnit(long id) {
		super(id);
	}

	/**
	 * Light object with its code and one description, as read by list queries.
	 */
	public RegistrationUnit(long id, String code, DescriptionObject description) {
		super(id);
		this.code = code;
		// Only this one description is added, so the light object holds no other languages.
		addDescription(description);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}
}
