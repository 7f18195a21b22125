package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * Catalogue Type business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class CatalogueType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * A new type is inactive until setActive(true). code is not checked for null or uniqueness.
	 */
	private boolean active;
	private String code;

	public CatalogueType() {
		super();
	}

	public CatalogueType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
