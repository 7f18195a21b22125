/*
 * Holds an inventory category as a persistent record with a category code and an integer
 * invoice-to setting, each read and written through plain accessors that check nothing.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Inventory category of residential items, used to group items for rent and wash invoicing.
 */
public class InventoryCategory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String categoryCode;
	/**
	 * Plain int that starts at 0 until set; this class gives its values no meaning and accepts any
	 * number.
	 */
	private int clientCategoryInventoryInvoiceTo;

	public InventoryCategory() {
		super();
	}

	public InventoryCategory(long id) {
		super(id);
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public int getClientCategoryInventoryInvoiceTo() {
		return clientCategoryInventoryInvoiceTo;
	}

	public void setClientCategoryInventoryInvoiceTo(int clientCategoryInventoryInvoiceTo) {
		this.clientCategoryInventoryInvoiceTo = clientCategoryInventoryInvoiceTo;
	}
}
