/*
 * Holds one delivery variation as a mutable persistent record. It keeps what and where
 * (distribution point, plant department, product with size and finishing, delivery scheme), the
 * dates, the quantities and status codes, and links to the two packing notes, the web order line
 * and the product conversion involved. Apart from the constructors, the two int ID setters and
 * makeCopy, every member is a plain getter or setter with no checks, so keeping the fields
 * consistent is up to callers. The int ID setters widen to long, and makeCopy narrows the
 * inherited copy to this type.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;

import java.sql.Date;

/**
 * Variation of the standard delivery of a product at a distribution point for a delivery date
 * (extra or reduced quantity, stock count, soil count, web order), processed when the packing
 * note of that date is generated.
 */
public class DeliveryVariations extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * With the delivery date, these fields say where and what the variation applies to. This class
	 * requires none of them, so any may be null until set.
	 */
	private DistributionPoint distributionPoint;
	private PlantDepartment plantDepartment;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private DeliveryScheme deliveryScheme;
	/**
	 * These are java.sql.Date values, so they hold a day without a time of day. All five start
	 * null, so code reading them must allow for unset dates.
	 */
	private Date deliveryDate;
	private Date chargeStartDate;
	private Date endDate;
	private Date stockCountDate;
	private Date soilCountDate;
	/**
	 * Primitive counts and codes start at 0 on a new instance, so 0 cannot be told apart from
	 * never set. The setters accept any int, negatives included.
	 */
	private int amount;
	/**
	 * origin, billingMethod, scrutinyStatus and soilCountSubType are numeric codes whose meanings
	 * are kept outside this class. They are stored exactly as given.
	 */
	private int origin;
	private int billingMethod;
	private int scrutinyStatus;
	private int soilCountSubType;
	private int stockCountQty;
	private int normStockLevel;
	private int netQty;
	private int processingPrio;
	private int countSequence;
	/**
	 * This is a double, unlike the int quantities, so it can carry a fractional value.
	 */
	private double avgDeliveredQty;
	private int rqaDTO;
	/** null while no price is set for the variation */
	private Double price;
	private String reference;
	/**
	 * Two separate reason codes are kept. They may differ, and either may be null.
	 */
	private ReasonCode reasonCode;
	private ReasonCode adjustmentReason;
	/** note that processed the variation */
	private PackingNote packingNote;
	/** note that caused the variation */
	private PackingNote causeNote;
	private WebOrderLine webOrderLine;
	private ProductConversionCPL productConversionCPL;
	/**
	 * All flags are false on a new instance. This class sets none of them itself, so each stays as
	 * the caller or the loading code left it.
	 */
	private boolean processed;
	private boolean onlyProcessed;
	private boolean outstanding;
	private boolean fixedAmount;
	private boolean updateRentQty;
	private boolean addToExistingPN;

	/**
	 * Calls the superclass no-argument constructor. All fields keep their defaults until set.
	 */
	public DeliveryVariations() {
		super();
	}

	/**
	 * Sets only the ID through the superclass. Every other field keeps its default, so the object
	 * carries no loaded data.
	 */
	public DeliveryVariations(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getChargeStartDate() {
		return chargeStartDate;
	}

	public void setChargeStartDate(Date chargeStartDate) {
		this.chargeStartDate = chargeStartDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getStockCountDate() {
		return stockCountDate;
	}

	public void setStockCountDate(Date stockCountDate) {
		this.stockCountDate = stockCountDate;
	}

	public Date getSoilCountDate() {
		return soilCountDate;
	}

	public void setSoilCountDate(Date soilCountDate) {
		this.soilCountDate = soilCountDate;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getBillingMethod() {
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public int getScrutinyStatus() {
		return scrutinyStatus;
	}

	public void setScrutinyStatus(int scrutinyStatus) {
		this.scrutinyStatus = scrutinyStatus;
	}

	public int getSoilCountSubType() {
		return soilCountSubType;
	}

	public void setSoilCountSubType(int soilCountSubType) {
		this.soilCountSubType = soilCountSubType;
	}

	public int getStockCountQty() {
		return stockCountQty;
	}

	public void setStockCountQty(int stockCountQty) {
		this.stockCountQty = stockCountQty;
	}

	public int getNormStockLevel() {
		return normStockLevel;
	}

	public void setNormStockLevel(int normStockLevel) {
		this.normStockLevel = normStockLevel;
	}

	public int getNetQty() {
		return netQty;
	}

	public void setNetQty(int netQty) {
		this.netQty = netQty;
	}

	public int getProcessingPrio() {
		return processingPrio;
	}

	public void setProcessingPrio(int processingPrio) {
		this.processingPrio = processingPrio;
	}

	public int getCountSequence() {
		return countSequence;
	}

	public void setCountSequence(int countSequence) {
		this.countSequence = countSequence;
	}

	public double getAvgDeliveredQty() {
		return avgDeliveredQty;
	}

	public void setAvgDeliveredQty(double avgDeliveredQty) {
		this.avgDeliveredQty = avgDeliveredQty;
	}

	public int getRqaDTO() {
		return rqaDTO;
	}

	public void setRqaDTO(int rqaDTO) {
		this.rqaDTO = rqaDTO;
	}

	/**
	 * May return null. Unboxing the result into a double without a null check throws
	 * NullPointerException.
	 */
	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason) {
		this.adjustmentReason = adjustmentReason;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public PackingNote getCauseNote() {
		return causeNote;
	}

	public void setCauseNote(PackingNote causeNote) {
		this.causeNote = causeNote;
	}

	public WebOrderLine getWebOrderLine() {
		return webOrderLine;
	}

	public void setWebOrderLine(WebOrderLine webOrderLine) {
		this.webOrderLine = webOrderLine;
	}

	public ProductConversionCPL getProductConversionCPL() {
		return productConversionCPL;
	}

	public void setProductConversionCPL(ProductConversionCPL productConversionCPL) {
		this.productConversionCPL = productConversionCPL;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean isOnlyProcessed() {
		return onlyProcessed;
	}

	public void setOnlyProcessed(boolean onlyProcessed) {
		this.onlyProcessed = onlyProcessed;
	}

	public boolean isOutstanding() {
		return outstanding;
	}

	public void setOutstanding(boolean outstanding) {
		this.outstanding = outstanding;
	}

	public boolean isFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

	public boolean isUpdateRentQty() {
		return updateRentQty;
	}

	public void setUpdateRentQty(boolean updateRentQty) {
		this.updateRentQty = updateRentQty;
	}

	public boolean isAddToExistingPN() {
		return addToExistingPN;
	}

	public void setAddToExistingPN(boolean addToExistingPN) {
		this.addToExistingPN = addToExistingPN;
	}

	/**
	 * The cast to long is needed. Without it the call would select this same int overload and
	 * recurse until the stack overflows. Any int widens to long without loss.
	 */
	public void setID(int id) {
		setID((long) id);
	}

	/**
	 * Uses the same widening as setID: the cast selects the long overload instead of calling this
	 * method again.
	 */
	public void setSystemUserID(int systemUserID) {
		setSystemUserID((long) systemUserID);
	}

	/**
	 * Copy of this variation with the same ID and values; referenced objects are shared.
	 */
	@Override
	public DeliveryVariations makeCopy() {
		// Only narrows the inherited copy to this type so callers need no cast. The cast throws
		// ClassCastException if the inherited copy is of another class.
		return (DeliveryVariations) super.makeCopy();
	}
}
