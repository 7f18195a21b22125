/*
 * Persistent history row for an item taken out of circulation, built on InvoiceLine so each row
 * can itself serve as a line of an invoice. It records where and why the item left (business
 * units, stock room, reasons, workstation), what it was (product, size, grade, unique item), how
 * long it was used, and the percentages and residual value behind the charge. All members are
 * plain getters and setters, so the class computes nothing; the percentages, residual value and
 * the out-of-circulation day, week and year are all filled in by whoever builds the row.
 */
package obvatia.bl.scan;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * History of items taken out of circulation (ragged, lost, returned to stock), with the residual value to charge.
 * On a residual value invoice each history row is one invoice line; the amount is the line amount.
 */
public class OutOfCirculationHistory extends InvoiceLine {

	private static final long serialVersionUID = 1L;

	/**
	 * areaCode, locationCode and rowCode are stored as free strings with no format check here.
	 */
	private String areaCode;
	/**
	 * chargeType and status are raw ints whose values are neither checked nor named in this class;
	 * a new object starts with 0 for both.
	 */
	private int chargeType;
	private Currency currency;
	/**
	 * The customer and the distribution point are independent references; setting the customer
	 * does not fill or check the distribution point.
	 */
	private Customer customer;
	/**
	 * customerOwned and customerRelated are separate flags, both false on a new object, and
	 * nothing ties one to the other.
	 */
	private boolean customerOwned;
	private boolean customerRelated;
	private DistributionPoint distributionPoint;
	/**
	 * The two dummy fields are raw long IDs rather than references and are 0 until set.
	 */
	private long dummyFinishingMethodID;
	private long dummyNANNumber;
	/**
	 * enteredPercentage, theoreticalPercentage and toBeChargePercentage are kept side by side as
	 * doubles with no range check, so a row can hold a theoretical value and a different entered
	 * one at once; nothing in this class picks between them.
	 */
	private double enteredPercentage;
	/**
	 * The three BusinessUnit references (for, process and invoiced) are set separately; none is
	 * copied from another, so all three can differ or be null.
	 */
	private BusinessUnit forBusinessUnit;
	/**
	 * invoiceHeaderID and packingNoteID are raw long IDs, 0 on a new object.
	 */
	private long invoiceHeaderID;
	private String locationCode;
	/**
	 * Only a stored flag; no minimum amount is applied by this class.
	 */
	private boolean minimumAmountCharged;
	/**
	 * normLifeTime and the two weeks-in-use counts are plain ints that nothing here relates, so
	 * for example a row with a norm life of 52 and 60 weeks in use is accepted as is.
	 */
	private int normLifeTime;
	/**
	 * outOfCircDate is a Timestamp while its day, week and year are separate ints;
	 * setOutOfCircDate does not refresh them, so after changing the date the three ints must be
	 * set too or they keep their old values.
	 */
	private Timestamp outOfCircDate;
	private int outOfCircDay;
	private int outOfCircWeek;
	private int outOfCircYear;
	private long packingNoteID;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private QualityGrade qualityGrade;
	/**
	 * Plain int with no sign check, 0 on a new object.
	 */
	private int quantity;
	/**
	 * ragReason and reasonCode are both kept and either can be null; the RagReason flags for
	 * charging residual value are not read here.
	 */
	private RagReason ragReason;
	private ReasonCode reasonCode;
	/**
	 * residualValue is a double set from outside; no rounding or currency conversion happens here,
	 * and the currency reference sits beside it unlinked.
	 */
	private double residualValue;
	private String rowCode;
	private SizeDefinition sizeDefinition;
	private int status;
	private StockRoom stockRoom;
	private double theoreticalPercentage;
	private double toBeChargePercentage;
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private int weeksInUsePrevIssue;
	private int weeksInUseThisIssue;
	private String workstationCode;
	/**
	 * endDateFullRent and inCircDate are java.sql.Date, unlike the Timestamp outOfCircDate, and
	 * nothing orders them against it.
	 */
	private Date endDateFullRent;
	private Date inCircDate;
	/**
	 * primaryID is stored as a string next to uniqueItem and is not read from it.
	 */
	private String primaryID;
	private BusinessUnit invoicedBusinessUnit;

	public OutOfCirculationHistory() {
		super();
	}

	public OutOfCirculationHistory(long id) {
		super(id);
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public int getChargeType() {
		return chargeType;
	}

	public void setChargeType(int chargeType) {
		this.chargeType = chargeType;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public long getDummyFinishingMethodID() {
		return dummyFinishingMethodID;
	}

	public void setDummyFinishingMethodID(long dummyFinishingMethodID) {
		this.dummyFinishingMethodID = dummyFinishingMethodID;
	}

	public long getDummyNANNumber() {
		return dummyNANNumber;
	}

	public void setDummyNANNumber(long dummyNANNumber) {
		this.dummyNANNumber = dummyNANNumber;
	}

	public double getEnteredPercentage() {
		return enteredPercentage;
	}

	public void setEnteredPercentage(double enteredPercentage) {
		this.enteredPercentage = enteredPercentage;
	}

	public BusinessUnit getForBusinessUnit() {
		return forBusinessUnit;
	}

	public void setForBusinessUnit(BusinessUnit forBusinessUnit) {
		this.forBusinessUnit = forBusinessUnit;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public boolean isMinimumAmountCharged() {
		return minimumAmountCharged;
	}

	public void setMinimumAmountCharged(boolean minimumAmountCharged) {
		this.minimumAmountCharged = minimumAmountCharged;
	}

	public int getNormLifeTime() {
		return normLifeTime;
	}

	public void setNormLifeTime(int normLifeTime) {
		this.normLifeTime = normLifeTime;
	}

	public Timestamp getOutOfCircDate() {
		return outOfCircDate;
	}

	public void setOutOfCircDate(Timestamp outOfCircDate) {
		this.outOfCircDate = outOfCircDate;
	}

	public int getOutOfCircDay() {
		return outOfCircDay;
	}

	public void setOutOfCircDay(int outOfCircDay) {
		this.outOfCircDay = outOfCircDay;
	}

	public int getOutOfCircWeek() {
		return outOfCircWeek;
	}

	public void setOutOfCircWeek(int outOfCircWeek) {
		this.outOfCircWeek = outOfCircWeek;
	}

	public int getOutOfCircYear() {
		return outOfCircYear;
	}

	public void setOutOfCircYear(int outOfCircYear) {
		this.outOfCircYear = outOfCircYear;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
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

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public double getTheoreticalPercentage() {
		return theoreticalPercentage;
	}

	public void setTheoreticalPercentage(double theoreticalPercentage) {
		this.theoreticalPercentage = theoreticalPercentage;
	}

	public double getToBeChargePercentage() {
		return toBeChargePercentage;
	}

	public void setToBeChargePercentage(double toBeChargePercentage) {
		this.toBeChargePercentage = toBeChargePercentage;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public int getWeeksInUsePrevIssue() {
		return weeksInUsePrevIssue;
	}

	public void setWeeksInUsePrevIssue(int weeksInUsePrevIssue) {
		this.weeksInUsePrevIssue = weeksInUsePrevIssue;
	}

	public int getWeeksInUseThisIssue() {
		return weeksInUseThisIssue;
	}

	public void setWeeksInUseThisIssue(int weeksInUseThisIssue) {
		this.weeksInUseThisIssue = weeksInUseThisIssue;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public Date getEndDateFullRent() {
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public Date getInCircDate() {
		return inCircDate;
	}

	public void setInCircDate(Date inCircDate) {
		this.inCircDate = inCircDate;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}
}
