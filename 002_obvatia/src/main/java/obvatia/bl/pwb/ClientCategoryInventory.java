/*
 * Holds one entry of a client category: the inventory category it applies to, an invoice-to code
 * and a capped amount, all stored as given.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Capped amount of a client category for an inventory category, and whom the excess is invoiced to.
 */
public class ClientCategoryInventory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private InventoryCategory inventoryCategory;
	/**
	 * Integer code with no range check; it reads 0 when unset.
	 */
	private int invoiceTo;
	/**
	 * Double with no bounds, so a negative or zero cap is stored as is; nothing here compares
	 * amounts against it.
	 */
	private double cappedAmount;

	public ClientCategoryInventory() {
		super();
	}

	public ClientCategoryInventory(long id) {
		super(id);
	}

	public InventoryCategory getInventoryCategory() {
		return inventoryCategory;
	}

	public int getInvoiceTo() {
		return invoiceTo;
	}

	public double getCappedAmount() {
		return cappedAmount;
	}

	public void setInventoryCategory(InventoryCategory inventoryCategory) {
		this.inventoryCategory = inventoryCategory;
	}

	public void setInvoiceTo(int invoiceTo) {
		this.invoiceTo = invoiceTo;
	}

	public void setCappedAmount(double cappedAmount) {
		this.cappedAmount = cappedAmount;
	}
}
