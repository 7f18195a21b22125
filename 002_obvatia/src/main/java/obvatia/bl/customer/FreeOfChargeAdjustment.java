/*
 * Holds one free-of-charge adjustment tied to a product list entry of a distribution point. It
 * records the adjustment and expiration dates, a type code, a quantity, and two int fields for
 * renewal on expiry and automatic processing. All members are plain get/set pairs with no checks,
 * so the meaning of the int codes and any date ordering are left to the code that reads these
 * objects.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Free of charge adjustment of the customer data, as loaded and stored by its persistence delegate.
 */
public class FreeOfChargeAdjustment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date adjustmentDate;
	private int adjustmentType;
	private Date expirationDate;
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	/**
	 * Defaults to 0. The setter enforces no range, so a negative value is stored as given.
	 */
	private int quantity;
	/**
	 * Kept as an int rather than a boolean. Its allowed values are not checked here.
	 */
	private int renewOnExpirationDate;
	/**
	 * Also an int code defaulting to 0. Whatever value is set is stored unchanged.
	 */
	private int autoProcessed;

	public FreeOfChargeAdjustment() {
		super();
	}

	public FreeOfChargeAdjustment(long id) {
		super(id);
	}

	public Date getAdjustmentDate() {
		return adjustmentDate;
	}

	public void setAdjustmentDate(Date adjustmentDate) {
		this.adjustmentDate = adjustmentDate;
	}

	public int getAdjustmentType() {
		return adjustmentType;
	}

	public void setAdjustmentType(int adjustmentType) {
		this.adjustmentType = adjustmentType;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getRenewOnExpirationDate() {
		return renewOnExpirationDate;
	}

	public void setRenewOnExpirationDate(int renewOnExpirationDate) {
		this.renewOnExpirationDate = renewOnExpirationDate;
	}

	public int getAutoProcessed() {
		return autoProcessed;
	}

	public void setAutoProcessed(int autoProcessed) {
		this.autoProcessed = autoProcessed;
	}
}
