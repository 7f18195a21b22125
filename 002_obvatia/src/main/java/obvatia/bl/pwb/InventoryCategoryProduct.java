/*
 * Links one product to one inventory category as a persistent child record, with a char database
 * flag beside them; values are stored as given, and nothing here keeps the two links consistent
 * with each other.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/**
 * Product of an inventory category.
 */
public class InventoryCategoryProduct extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Product product;
	/**
	 * Starts as the zero character until set; this class never reads or interprets the flag.
	 */
	private char dbFlag;
	private InventoryCategory inventoryCategory;

	public InventoryCategoryProduct() {
		super();
	}

	public InventoryCategoryProduct(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public InventoryCategory getInventoryCategory() {
		return inventoryCategory;
	}

	public void setInventoryCategory(InventoryCategory inventoryCategory) {
		this.inventoryCategory = inventoryCategory;
	}
}
