/*
 * Holds one rental quantity change as plain fields, with a getter and setter for each instance
 * field, for the persistence layer and screens to fill and read. No method checks, derives or
 * links values: quantities, prices, dates and flags are stored exactly as passed, so any rule
 * between them must be kept by the callers.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;

import java.sql.Date;

/**
 * A change of the rented quantity of a product at a distribution point (mounting or dismounting).
 */
public class RentalQuantityAdjustment extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Of type java.sql.Date through the import, the same class as desiredMountingDate below, which
	 * is spelled out in full; both default to null.
	 */
	private Date adjustmentDate;
	private java.sql.Date desiredMountingDate;
	private WorkOrder mountingOrder;
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	private QualityGrade qualityGrade;
	/**
	 * Any int is stored as given, zero or negative included, and quantityFirstDelivery is kept
	 * apart with no check that the two agree.
	 */
	private int quantity;
	private int quantityFirstDelivery;
	private ReasonCode reasonCode;
	/**
	 * Defaults to 0.0 and is not tied to salesItem here; setting one leaves the other unchanged.
	 */
	private double salesPrice;
	private boolean salesItem;
	private boolean sampleItem;
	private boolean startService;
	private boolean toBeMounted;
	private DeliveryVariations deliveryVariation;
	/**
	 * A plain int with no constants or checks in this class; it defaults to 0.
	 */
	private int origin;
	private String remark;

	/**
	 * Leaves every field at its default: dbFlag ' ', references null, numbers 0 and flags false.
	 */
	public RentalQuantityAdjustment() {
		super();
	}

	/**
	 * Passes the id on to PersistentObject; the other fields get the same defaults as the
	 * no-argument constructor.
	 */
	public RentalQuantityAdjustment(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Stores any char without checking it against the documented flag values.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Returns the stored Date itself, not a copy, so calling setTime on the result also changes
	 * this adjustment; the same holds for the desired mounting date.
	 */
	public Date getAdjustmentDate() {
		return adjustmentDate;
	}

	public void setAdjustmentDate(Date adjustmentDate) {
		this.adjustmentDate = adjustmentDate;
	}

	public java.sql.Date getDesiredMountingDate() {
		return desiredMountingDate;
	}

	public void setDesiredMountingDate(java.sql.Date desiredMountingDate) {
		this.desiredMountingDate = desiredMountingDate;
	}

	public WorkOrder getMountingOrder() {
		return mountingOrder;
	}

	public void setMountingOrder(WorkOrder mountingOrder) {
		this.mountingOrder = mountingOrder;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantityFirstDelivery() {
		return quantityFirstDelivery;
	}

	public void setQuantityFirstDelivery(int quantityFirstDelivery) {
		this.quantityFirstDelivery = quantityFirstDelivery;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public boolean isSalesItem() {
		return salesItem;
	}

	public void setSalesItem(boolean salesItem) {
		this.salesItem = salesItem;
	}

	public boolean isSampleItem() {
		return sampleItem;
	}

	public void setSampleItem(boolean sampleItem) {
		this.sampleItem = sampleItem;
	}

	public boolean isStartService() {
		return startService;
	}

	public void setStartService(boolean startService) {
		this.startService = startService;
	}

	public boolean isToBeMounted() {
		return toBeMounted;
	}

	public void setToBeMounted(boolean toBeMounted) {
		this.toBeMounted = toBeMounted;
	}

	public DeliveryVariations getDeliveryVariation() {
		return deliveryVariation;
	}

	public void setDeliveryVariation(DeliveryVariations deliveryVariation) {
		this.deliveryVariation = deliveryVariation;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
