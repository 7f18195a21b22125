/*
 * Holds a stock type's code, a description, a separate factory description and an active flag,
 * with plain getters and setters on top of PersistentObjectDesc.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

/**
 * Stock type of the garment module, stored in table STOCKTYPE by PDStockType.
 */
public class StockType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String factoryDescription;
	/**
	 * A new StockType starts inactive (false) until setActive(true) is called.
	 */
	private boolean active;
	private String description;

	public StockType() {
		super();
	}

	public StockType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
