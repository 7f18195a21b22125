/*
 * Records one inventory count line for a product in a given size and finishing method at a
 * distribution point. It holds the count date, the difference found, two adjustment figures, the
 * chosen action, a processed flag and a pointer to the matching ProductListPerDistributionPoint
 * entry. Fields are set one by one. No method derives the adjustments from the difference or marks
 * the line processed on its own.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Result of counting a product (size, finishing method) at a distribution point of a customer: the
 * difference found, the adjustments and the action chosen.
 */
public class CustomerInventoryCount extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Two action codes are kept: action and actionInCombo are separate ints, and setting one does
	 * not update the other.
	 */
	private int action;
	private int actionInCombo;
	/**
	 * The adjustments and the difference are longs that may be negative, and no sign or range is
	 * checked.
	 */
	private long adjustmentCPL;
	private long adjustmentDV;
	private Date countDate;
	private long difference;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	private Product product;
	/**
	 * Held next to distributionPoint and product, with no check that this list entry belongs to
	 * the same point and product.
	 */
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	private SizeDefinition sizeDefinition;
	/**
	 * False for a new object and changed only through setProcessed.
	 */
	private boolean processed;

	public CustomerInventoryCount() {
		super();
	}

	public CustomerInventoryCount(long id) {
		super(id);
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getActionInCombo() {
		return actionInCombo;
	}

	public void setActionInCombo(int actionInCombo) {
		this.actionInCombo = actionInCombo;
	}

	public long getAdjustmentCPL() {
		return adjustmentCPL;
	}

	public void setAdjustmentCPL(long adjustmentCPL) {
		this.adjustmentCPL = adjustmentCPL;
	}

	public long getAdjustmentDV() {
		return adjustmentDV;
	}

	public void setAdjustmentDV(long adjustmentDV) {
		this.adjustmentDV = adjustmentDV;
	}

	public Date getCountDate() {
		return countDate;
	}

	public void setCountDate(Date countDate) {
		this.countDate = countDate;
	}

	public long getDifference() {
		return difference;
	}

	public void setDifference(long difference) {
		this.difference = difference;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}
}
