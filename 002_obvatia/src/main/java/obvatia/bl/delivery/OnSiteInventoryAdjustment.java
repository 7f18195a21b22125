/*
 * Stores one counted inventory adjustment: a product list entry per distribution point, a date, a
 * count, a whole quantity, an origin code and a free-text reference, each only kept and handed
 * back.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;

import java.sql.Date;

/**
 * Counted inventory of a product at a distribution point on a date, used to adjust the
 * quantity on site and the rent charged for it.
 */
public class OnSiteInventoryAdjustment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ProductListPerDistributionPoint productListPerDistribPoint;
	private Date inventoryDate;
	/**
	 * Boxed, so a missing count stays null and is told apart from a count of zero; quantity, by
	 * contrast, is a primitive and reads 0 until set.
	 */
	private Integer inventoryCount;
	private int quantity;
	/**
	 * Plain int code that reads 0 until set; this class gives no meaning to its values.
	 */
	private int origin;
	private String reference;

	public OnSiteInventoryAdjustment() {
		super();
	}

	public OnSiteInventoryAdjustment(long id) {
		super(id);
	}

	public ProductListPerDistributionPoint getProductListPerDistribPoint() {
		return productListPerDistribPoint;
	}

	public void setProductListPerDistribPoint(ProductListPerDistributionPoint productListPerDistribPoint) {
		this.productListPerDistribPoint = productListPerDistribPoint;
	}

	public Date getInventoryDate() {
		return inventoryDate;
	}

	public void setInventoryDate(Date inventoryDate) {
		this.inventoryDate = inventoryDate;
	}

	public Integer getInventoryCount() {
		return inventoryCount;
	}

	public void setInventoryCount(Integer inventoryCount) {
		this.inventoryCount = inventoryCount;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
}
