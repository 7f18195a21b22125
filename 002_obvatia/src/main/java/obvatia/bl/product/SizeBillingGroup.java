package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Group of sizes that are billed at the same price.
 */
public class SizeBillingGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Property name of the standard flag, for selection criteria.
	 */
	public static final String STANDARD = "standard";

	/**
	 * Must stay equal to the STANDARD constant. Renaming this field or isStandard without changing
	 * that string breaks criteria built from it.
	 */
	private String code;
	private String description;
	private boolean standard;

	public SizeBillingGroup() {
		super();
	}

	public SizeBillingGroup(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isStandard() {
		return standard;
	}

	public void setStandard(boolean standard) {
		this.standard = standard;
	}
}
