/*
 * Holds one customer-level contract record as a mutable bean built on PersistentObject and marked
 * as an IPOChild. Every field has a plain getter and setter with no checks, so values come back
 * exactly as they were stored. The only logic is isActive, which places a date against the span
 * given by dateActive and dateInactive. dbFlag starts at ' ' and changes only through setDbFlag.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;

import java.sql.Date;

/**
 * Contract of a customer kept on customer level (without contract module): dates, sales people,
 * price adjustment percentages and gain/lost reasons.
 */
public class ContractsPerCustomer extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The reference fields hold whatever object the setter received, and the getters return that
	 * same instance. A caller that changes a returned Employee, ContactPerson, Customer or Date
	 * therefore changes this record too. No setter rejects null.
	 */
	private Employee accountManager;
	private String code;
	private ContactPerson contactPerson;
	/**
	 * dateActive and dateInactive are the only fields isActive reads. A null in either one opens
	 * the span on that side instead of failing.
	 */
	private Date dateActive;
	private Date dateInactive;
	/**
	 * nextAnniversaryDate, signDate and purchaseOrderExpirationDate are only stored; isActive does
	 * not read them.
	 */
	private Date nextAnniversaryDate;
	private String purchaseOrder;
	private Employee salesPerson;
	private Date signDate;
	/**
	 * anniversaryPriceAdj is an int while the fixed percentage fields below are doubles, so a
	 * fractional anniversary adjustment cannot be held here.
	 */
	private int anniversaryPriceAdj;
	private boolean commissionPayableAccMngr;
	private boolean commissionPayableSales;
	private boolean continueService;
	private String contractDocument;
	private boolean cpiBased;
	private Customer customer;
	private int estimatedWeeklySales;
	/**
	 * The six fixed percentage fields accept any double, including negatives and values above 100.
	 * No range is enforced here.
	 */
	private double fixedImageCarePerc;
	private double fixedRentPerc;
	private double fixedReplacePerc;
	private double fixedSalesPerc;
	private double fixedWashPerc;
	private double fixedWeightPerc;
	/**
	 * The gain and lost fields are independent of each other. Setting a lost competitor or reason
	 * does not clear the gain fields, and nothing ties a reason to its competitor.
	 */
	private Competitor gainCompetitor;
	private GainLostReason gainReason;
	private Competitor lostCompetitor;
	private GainLostReason lostReason;
	private Date purchaseOrderExpirationDate;
	private int purchaseOrderValue;
	private int signalingWeeks;

	/**
	 * Leaves id handling to the superclass default constructor.
	 */
	public ContractsPerCustomer() {
		super();
	}

	/**
	 * Passes the given id straight on to the PersistentObject constructor.
	 */
	public ContractsPerCustomer(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Accepts any char. Nothing checks it against the flag values listed on the field, so callers
	 * must pass one of those values themselves.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Employee getAccountManager() {
		return accountManager;
	}

	public void setAccountManager(Employee accountManager) {
		this.accountManager = accountManager;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public Date getNextAnniversaryDate() {
		return nextAnniversaryDate;
	}

	public void setNextAnniversaryDate(Date nextAnniversaryDate) {
		this.nextAnniversaryDate = nextAnniversaryDate;
	}

	public String getPurchaseOrder() {
		return purchaseOrder;
	}

	public void setPurchaseOrder(String purchaseOrder) {
		this.purchaseOrder = purchaseOrder;
	}

	public Employee getSalesPerson() {
		return salesPerson;
	}

	public void setSalesPerson(Employee salesPerson) {
		this.salesPerson = salesPerson;
	}

	public Date getSignDate() {
		return signDate;
	}

	public void setSignDate(Date signDate) {
		this.signDate = signDate;
	}

	public int getAnniversaryPriceAdj() {
		return anniversaryPriceAdj;
	}

	public void setAnniversaryPriceAdj(int anniversaryPriceAdj) {
		this.anniversaryPriceAdj = anniversaryPriceAdj;
	}

	public boolean isCommissionPayableAccMngr() {
		return commissionPayableAccMngr;
	}

	public void setCommissionPayableAccMngr(boolean commissionPayableAccMngr) {
		this.commissionPayableAccMngr = commissionPayableAccMngr;
	}

	public boolean isCommissionPayableSales() {
		return commissionPayableSales;
	}

	public void setCommissionPayableSales(boolean commissionPayableSales) {
		this.commissionPayableSales = commissionPayableSales;
	}

	public boolean isContinueService() {
		return continueService;
	}

	public void setContinueService(boolean continueService) {
		this.continueService = continueService;
	}

	public String getContractDocument() {
		return contractDocument;
	}

	public void setContractDocument(String contractDocument) {
		this.contractDocument = contractDocument;
	}

	public boolean isCpiBased() {
		return cpiBased;
	}

	public void setCpiBased(boolean cpiBased) {
		this.cpiBased = cpiBased;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getEstimatedWeeklySales() {
		return estimatedWeeklySales;
	}

	public void setEstimatedWeeklySales(int estimatedWeeklySales) {
		this.estimatedWeeklySales = estimatedWeeklySales;
	}

	public double getFixedImageCarePerc() {
		return fixedImageCarePerc;
	}

	public void setFixedImageCarePerc(double fixedImageCarePerc) {
		this.fixedImageCarePerc = fixedImageCarePerc;
	}

	public double getFixedRentPerc() {
		return fixedRentPerc;
	}

	public void setFixedRentPerc(double fixedRentPerc) {
		this.fixedRentPerc = fixedRentPerc;
	}

	public double getFixedReplacePerc() {
		return fixedReplacePerc;
	}

	public void setFixedReplacePerc(double fixedReplacePerc) {
		this.fixedReplacePerc = fixedReplacePerc;
	}

	public double getFixedSalesPerc() {
		return fixedSalesPerc;
	}

	public void setFixedSalesPerc(double fixedSalesPerc) {
		this.fixedSalesPerc = fixedSalesPerc;
	}

	public double getFixedWashPerc() {
		return fixedWashPerc;
	}

	public void setFixedWashPerc(double fixedWashPerc) {
		this.fixedWashPerc = fixedWashPerc;
	}

	public double getFixedWeightPerc() {
		return fixedWeightPerc;
	}

	public void setFixedWeightPerc(double fixedWeightPerc) {
		this.fixedWeightPerc = fixedWeightPerc;
	}

	public Competitor getGainCompetitor() {
		return gainCompetitor;
	}

	public void setGainCompetitor(Competitor gainCompetitor) {
		this.gainCompetitor = gainCompetitor;
	}

	public GainLostReason getGainReason() {
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason) {
		this.gainReason = gainReason;
	}

	public Competitor getLostCompetitor() {
		return lostCompetitor;
	}

	public void setLostCompetitor(Competitor lostCompetitor) {
		this.lostCompetitor = lostCompetitor;
	}

	public GainLostReason getLostReason() {
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason) {
		this.lostReason = lostReason;
	}

	public Date getPurchaseOrderExpirationDate() {
		return purchaseOrderExpirationDate;
	}

	public void setPurchaseOrderExpirationDate(Date purchaseOrderExpirationDate) {
		this.purchaseOrderExpirationDate = purchaseOrderExpirationDate;
	}

	public int getPurchaseOrderValue() {
		return purchaseOrderValue;
	}

	public void setPurchaseOrderValue(int purchaseOrderValue) {
		this.purchaseOrderValue = purchaseOrderValue;
	}

	public int getSignalingWeeks() {
		return signalingWeeks;
	}

	public void setSignalingWeeks(int signalingWeeks) {
		this.signalingWeeks = signalingWeeks;
	}

	/**
	 * True when the contract is active on the given date: it started on or before the date and
	 * has no inactive date or one after the date. For example a contract active from 01-01 with
	 * inactive date 31-12 is active on 15-06 but not on the next 01-01.
	 */
	public boolean isActive(Date date) {
		// A null date cannot be placed in the span, so it counts as not active instead of
		// throwing.
		if (date == null) {
			return false;
		}
		// A null dateActive means there is no start bound. after is strict, so a contract that
		// starts at exactly the given instant is active: with dateActive equal to date, after
		// returns false and the check passes.
		if (dateActive != null && dateActive.after(date)) {
			return false;
		}
		// after is strict here too, so the inactive date itself already falls outside the span:
		// with dateInactive equal to date the result is false. Both comparisons use the full
		// millisecond value of each java.sql.Date, so a time-of-day part in either value moves the
		// cut within that day.
		return dateInactive == null || dateInactive.after(date);
	}
}
