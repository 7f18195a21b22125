package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * MRP Code business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class MRPCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A new code is inactive until setActive(true).
	 */
	private boolean active;
	private String code;
	/**
	 * Extends PersistentObject, so its only description is this plain String, not a description
	 * list.
	 */
	private String description;

	public MRPCode() {
		super();
	}

	public MRPCode(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
