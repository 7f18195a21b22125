/*
 * Holds the stored record of one ragged unique item as plain data with no logic: each getter and
 * setter reads or assigns its field directly, with no checks, defaults or derived values. Links
 * such as productLink, sizeDefinitionLink and uniqueItemLink point to other objects, while
 * businessUnit, ragReason, reasonCode and relatedCustomer hold the objects themselves. Identity
 * comes from PersistentObject. The no-argument constructor is for a new record, and the long
 * constructor is for one with a known ID. Nothing is computed here, so the caller must fill every
 * value, including the day counts and prices.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

import java.sql.Date;

/**
 * A ragged item: a unique item taken out of circulation, with the reason and the residual value charged for it.
 */
public class RaggedItem extends PersistentObject {

	/**
	 * Fixed at 1 so that serialized instances stay readable; changing it makes older serialized
	 * forms fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private boolean customerOwned;
	private DistributionPointLink distributionPointLink;
	/**
	 * java.sql.Date carries only the day. The getter returns the same mutable instance the setter
	 * received, so changing that object elsewhere changes this record too.
	 */
	private Date endDateFullRent;
	private Date firstIssueDate;
	private Date lastIssueDate;
	/**
	 * A primitive long, so an unset invoice line reads as 0, not null as replacementWorkOrderID
	 * does.
	 */
	private long lossChargeInvoiceLineID;
	private ProductLink productLink;
	private RagReason ragReason;
	private ReasonCode reasonCode;
	private Customer relatedCustomer;
	/** null when no replacement was ordered */
	private Long replacementWorkOrderID;
	/**
	 * This is an int, while residualValue and residualValuePercentage are doubles. This class does
	 * not tie the three together, so a caller that updates one must set the others itself.
	 */
	private int resValueCharged;
	private double residualValue;
	private double residualValuePercentage;
	private String secondaryID;
	private SizeDefinitionLink sizeDefinitionLink;
	private WearerEmploymentLink wearerEmploymentLink;
	/**
	 * Like lossChargeInvoiceLineID, this is a primitive long and reads 0 until it is set.
	 */
	private long wearerInventoryCreditID;
	/** the ragged item */
	private UniqueItemLink uniqueItemLink;
	private int garmSequenceNumber;
	/**
	 * Both historical replacement prices are stored as given and start at 0.0. Nothing here checks
	 * that they are non-negative or related to each other.
	 */
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	/**
	 * Kept apart from distributionPointLink, just as lastWearerEmploymentLink is kept apart from
	 * wearerEmploymentLink. The setters are independent, so the two links of a pair may point to
	 * different objects, or one may be null.
	 */
	private DistributionPointLink lastDistributionPointLink;
	private WearerEmploymentLink lastWearerEmploymentLink;
	/**
	 * Not derived from firstIssueDate or lastIssueDate. Like daysInStock, it stays 0 until a
	 * caller sets it, and the setter accepts negative values.
	 */
	private int daysInCirculation;
	private int daysInStock;

	public RaggedItem() {
		// Delegates to PersistentObject's no-argument constructor; every field here keeps its Java
		// default of null, 0, 0.0 or false.
		super();
	}

	public RaggedItem(long id) {
		// Passes the ID to PersistentObject; the fields still start at their defaults and must be
		// loaded or set separately.
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public Date getEndDateFullRent() {
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public Date getFirstIssueDate() {
		return firstIssueDate;
	}

	public void setFirstIssueDate(Date firstIssueDate) {
		this.firstIssueDate = firstIssueDate;
	}

	public Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public long getLossChargeInvoiceLineID() {
		return lossChargeInvoiceLineID;
	}

	public void setLossChargeInvoiceLineID(long lossChargeInvoiceLineID) {
		this.lossChargeInvoiceLineID = lossChargeInvoiceLineID;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public void setRagReason(RagReason ragReason) {
		this.ragReason = ragReason;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public void setRelatedCustomer(Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}

	/**
	 * Returns the boxed value, so a caller that unboxes it into a long must check for null first.
	 */
	public Long getReplacementWorkOrderID() {
		return replacementWorkOrderID;
	}

	public void setReplacementWorkOrderID(Long replacementWorkOrderID) {
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	public int getResValueCharged() {
		return resValueCharged;
	}

	public void setResValueCharged(int resValueCharged) {
		this.resValueCharged = resValueCharged;
	}

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public double getResidualValuePercentage() {
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(double residualValuePercentage) {
		this.residualValuePercentage = residualValuePercentage;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public long getWearerInventoryCreditID() {
		return wearerInventoryCreditID;
	}

	public void setWearerInventoryCreditID(long wearerInventoryCreditID) {
		this.wearerInventoryCreditID = wearerInventoryCreditID;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public int getGarmSequenceNumber() {
		return garmSequenceNumber;
	}

	public void setGarmSequenceNumber(int garmSequenceNumber) {
		this.garmSequenceNumber = garmSequenceNumber;
	}

	public double getHistReplacementPriceFirstUse() {
		return histReplacementPriceFirstUse;
	}

	public void setHistReplacementPriceFirstUse(double histReplacementPriceFirstUse) {
		this.histReplacementPriceFirstUse = histReplacementPriceFirstUse;
	}

	public double getHistReplacementPriceLastUse() {
		return histReplacementPriceLastUse;
	}

	public void setHistReplacementPriceLastUse(double histReplacementPriceLastUse) {
		this.histReplacementPriceLastUse = histReplacementPriceLastUse;
	}

	public DistributionPointLink getLastDistributionPointLink() {
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(DistributionPointLink lastDistributionPointLink) {
		this.lastDistributionPointLink = lastDistributionPointLink;
	}

	public WearerEmploymentLink getLastWearerEmploymentLink() {
		return lastWearerEmploymentLink;
	}

	public void setLastWearerEmploymentLink(WearerEmploymentLink lastWearerEmploymentLink) {
		this.lastWearerEmploymentLink = lastWearerEmploymentLink;
	}

	public int getDaysInCirculation() {
		return daysInCirculation;
	}

	public void setDaysInCirculation(int daysInCirculation) {
		this.daysInCirculation = daysInCirculation;
	}

	public int getDaysInStock() {
		return daysInStock;
	}

	public void setDaysInStock(int daysInStock) {
		this.daysInStock = daysInStock;
	}
}
