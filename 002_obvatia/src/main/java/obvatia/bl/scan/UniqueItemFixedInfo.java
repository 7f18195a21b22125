/*
 * Holds the slowly changing purchase and issue record of one unique item as a persistent object:
 * purchase date, price, currency and order line, supplier, first and last issue dates, number of
 * issues, historical replacement prices, stock details and loss-charge details. Every member is a
 * plain field with a getter and a setter, so nothing is derived, validated or kept in step here.
 * Callers fill the values and read them back, and any consistency between related fields is theirs
 * to keep.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;

import java.sql.Date;

/**
 * Purchase and issue information of a unique item that changes little: purchase date and price, supplier, first and last issue date.
 */
public class UniqueItemFixedInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The currency is stored beside the price fields; the class does no conversion between
	 * currencies.
	 */
	private Currency currency;
	/**
	 * All dates are java.sql.Date values, which carry a day with no time of day; each stays null
	 * until its setter is called.
	 */
	private Date endDateFullRent;
	private Date firstIssueDate;
	/**
	 * The two historical replacement prices and purchasePrice are independent doubles starting at
	 * 0.0; no code ties one to another.
	 */
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	private WorkOrder issuedByWorkOrder;
	private Date lastIssueDate;
	/**
	 * The issue count starts at 0 and is never checked against firstIssueDate or lastIssueDate, so
	 * raising the count without setting the dates leaves them out of step.
	 */
	private int numberOfIssues;
	private Date purchaseDate;
	private PurchaseOrderLine purchaseOrderLine;
	private double purchasePrice;
	private QualityGrade qualityGrade;
	private ReasonCode reasonCode;
	private StockRoomLocation stockRoomLocation;
	private Supplier supplier;
	/**
	 * Both day counts default to 0 and accept any int, negatives included, because the setters
	 * store the value unchecked.
	 */
	private int daysInCircPrevIssue;
	private int daysInStockPrevious;
	private Date lastOnStockDate;
	/**
	 * The loss-charge date and the invoice line that charges the loss are set separately, so one
	 * can be present while the other is still null.
	 */
	private Date lossChargeDate;
	private InvoiceLineProduct lossChargeInvoiceLine;
	private String remark;
	/**
	 * The wearer inventory credit is kept as a raw ID rather than an object, and reads 0 until a
	 * value is set.
	 */
	private long wearerInventoryCreditID;
	/** the item carries a temporary ID code */
	private boolean temporaryID;

	/**
	 * Leaves the ID to whatever default PersistentObject assigns, for a record not yet stored.
	 */
	public UniqueItemFixedInfo() {
		super();
	}

	/**
	 * Used when the ID of an existing record is already known, such as when it is read back from
	 * storage.
	 */
	public UniqueItemFixedInfo(long id) {
		super(id);
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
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

	public WorkOrder getIssuedByWorkOrder() {
		return issuedByWorkOrder;
	}

	public void setIssuedByWorkOrder(WorkOrder issuedByWorkOrder) {
		this.issuedByWorkOrder = issuedByWorkOrder;
	}

	public Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public int getNumberOfIssues() {
		return numberOfIssues;
	}

	public void setNumberOfIssues(int numberOfIssues) {
		this.numberOfIssues = numberOfIssues;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public int getDaysInCircPrevIssue() {
		return daysInCircPrevIssue;
	}

	public void setDaysInCircPrevIssue(int daysInCircPrevIssue) {
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public int getDaysInStockPrevious() {
		return daysInStockPrevious;
	}

	public void setDaysInStockPrevious(int daysInStockPrevious) {
		this.daysInStockPrevious = daysInStockPrevious;
	}

	public Date getLastOnStockDate() {
		return lastOnStockDate;
	}

	public void setLastOnStockDate(Date lastOnStockDate) {
		this.lastOnStockDate = lastOnStockDate;
	}

	public Date getLossChargeDate() {
		return lossChargeDate;
	}

	public void setLossChargeDate(Date lossChargeDate) {
		this.lossChargeDate = lossChargeDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine() {
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine) {
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getWearerInventoryCreditID() {
		return wearerInventoryCreditID;
	}

	public void setWearerInventoryCreditID(long wearerInventoryCreditID) {
		this.wearerInventoryCreditID = wearerInventoryCreditID;
	}

	public boolean isTemporaryID() {
		return temporaryID;
	}

	/**
	 * Only stores the flag; no other field, such as the ID code data, changes with it.
	 */
	public void setTemporaryID(boolean temporaryID) {
		this.temporaryID = temporaryID;
	}
}
