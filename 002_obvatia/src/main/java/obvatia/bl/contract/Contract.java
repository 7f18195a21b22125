/*
 * Holds everything about one contract as plain fields: the customer or master agreement it belongs
 * to, address and contact, dates for signing, start, end, renegotiation, termination and price
 * increases, sales and account employees with commission shares, price indexes, purchase-order
 * data, the competitor and reason of gain or loss, and flags such as allowNonContractProducts.
 * Besides the setters it carries six lists: four typed lists start empty, two raw lists start
 * null, and the two-argument constructor can set all six to null for a contract used only as a
 * reference. No method checks one field against another or derives one from another.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.TransactionType;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Contract with a customer (or master agreement): dates, duration and renewal, sales people,
 * price indexes, price lists, purchase orders, components and the settings that restrict what the
 * contract customers may use.
 */
public class Contract extends PersistentObject {

	/**
	 * An explicit value keeps serialized contracts readable after class changes that Java
	 * serialization treats as compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * accountManager, salesEmployee, salesEmployee2 and salesLeadEmployee are four independent
	 * Employee references; the class does not require them to differ.
	 */
	private Employee accountManager;
	private Address address;
	/**
	 * agreedPriceIndex and notAgreedPriceIndex are both held; nothing here chooses which one
	 * pricing uses.
	 */
	private PriceIndex agreedPriceIndex;
	/**
	 * Starts empty in the one-argument constructors and is set to null by Contract(id, false); the
	 * getter returns it as is, so callers must allow for both.
	 */
	private ArrayList<DialogFlexFields> allDialogFlexFields = new ArrayList<>();
	/**
	 * The short fields (autExtensionPeriod, duration, estimatedweeklysales, termOfNotice,
	 * updateEvery, warnPriceIncreaseDays) hold -32768 to 32767; an int cast to short keeps only
	 * its low 16 bits, so (short) 40000 stores -25536.
	 */
	private short autExtensionPeriod;
	private int category;
	private String code;
	private CompliancyTemplate compliancyTemplate;
	private ContactPerson contactPerson;
	/**
	 * A free-text name stored beside contactPerson; it is not filled from that object here, so the
	 * two can disagree.
	 */
	private String contactPersonName;
	private String contractDocument;
	private String contractDocumentURL;
	private ContractType contractType;
	private Country country;
	private Currency currency;
	/**
	 * customer and masterAgreement are both optional references; the class does not enforce that
	 * exactly one is set.
	 */
	private Customer customer;
	private String cvrNumber;
	private String description;
	private short duration;
	private String email;
	/**
	 * None of the java.sql.Date fields is validated against another, so an endDate before
	 * startDate is accepted.
	 */
	private Date endDate;
	private short estimatedweeklysales;
	/**
	 * gainCompetitor and lostCompetitor share the Competitor type and are told apart only by
	 * field; each sits next to its own GainLostReason field.
	 */
	private Competitor gainCompetitor;
	private GainLostReason gainReason;
	/**
	 * An int, not a boolean; any value is stored.
	 */
	private int garmentsContract;
	private Competitor lostCompetitor;
	private GainLostReason lostReason;
	private MasterAgreement masterAgreement;
	private Date nextSchedulePriceIncrease;
	private PriceIndex notAgreedPriceIndex;
	private String owner;
	private String phoneNumber;
	private Date previousPriceIncrease;
	/**
	 * A single purchase order string and expiration date kept in addition to
	 * contractPurchaseOrderList; nothing here keeps them in line with that list.
	 */
	private String purchaseOrder;
	private Date purchaseOrderExpirationDate;
	private int purchaseOrderType;
	/**
	 * An int, so fractional order values cannot be held.
	 */
	private int purchaseOrderValue;
	private String remark;
	private Date renegotiationDate;
	private Employee salesEmployee;
	/**
	 * The two percentages are separate doubles; no check makes them add up to a total or stay
	 * within a range.
	 */
	private double salesEmployee1Percentage;
	private Employee salesEmployee2;
	private double salesEmployee2Percentage;
	private Employee salesLeadEmployee;
	private Date signDate;
	private Date startDate;
	private Date startDatePriceIncrease;
	/**
	 * A Status from the delivery package, null until set.
	 */
	private Status status;
	private short termOfNotice;
	private Date terminationDate;
	private TransactionType transactionType;
	private short updateEvery;
	private UserGroup userGroup;
	/**
	 * Stored apart from the warnPriceIncrease flag; this class does not read either one.
	 */
	private short warnPriceIncreaseDays;
	/**
	 * These allow and feature flags all default to false, so a new contract allows none of the
	 * non-contract options until they are set.
	 */
	private boolean allowNonContractEmbTemp;
	private boolean allowNonContractProducts;
	private boolean allowNonContractWearerFunc;
	private boolean allowNotAgreedPriceLists;
	private boolean branded;
	private boolean commisionPayableAccMgr;
	private boolean commisionPayableSales;
	private boolean quantityManagement;
	private boolean useProdSizeSurchargePricing;
	private boolean warnPriceIncrease;
	/**
	 * Starts empty in the one-argument constructors; Contract(id, false) sets it to null along
	 * with the other lists.
	 */
	private ArrayList<ContractPurchaseOrder> contractPurchaseOrderList = new ArrayList<>();
	/**
	 * A single ContractCustomer held in its own field, separate from the raw contractCustomer
	 * list; setting one does not update the other.
	 */
	private ContractCustomer customerContractCache;
	/**
	 * A stored flag; nothing in this class works out whether such a layout exists.
	 */
	private boolean nameLabelLayoutPresent;
	private String systemUserName;
	/**
	 * Starts empty and holds GeneralPriceList objects from the customer package, typed unlike the
	 * two raw lists below.
	 */
	private ArrayList<GeneralPriceList> contractGeneralPricelist = new ArrayList<>();
	/**
	 * Starts empty like contractGeneralPricelist and is set to null with it by Contract(id,
	 * false).
	 */
	private ArrayList<ContractAmendment> contractAmendments = new ArrayList<>();
	/**
	 * A plain long that is 0 when never set.
	 */
	private long primaryContractID;
	/**
	 * A raw ArrayList with no initializer, so it is null in every constructor until set; its
	 * elements come back as Object and must be cast.
	 */
	private ArrayList plantsPerRSContractList;
	private boolean contractAlsoForMasterAccount;
	/**
	 * Also a raw list left null by default, unlike the typed lists above.
	 */
	private ArrayList contractCustomer;

	/**
	 * Field initializers run right after super(), so this leaves the four typed lists empty and
	 * the two raw lists null.
	 */
	public Contract() {
		super();
	}

	public Contract(long id) {
		super(id);
	}

	public Employee getAccountManager() {
		return accountManager;
	}

	public void setAccountManager(Employee accountManager) {
		this.accountManager = accountManager;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public PriceIndex getAgreedPriceIndex() {
		return agreedPriceIndex;
	}

	public void setAgreedPriceIndex(PriceIndex agreedPriceIndex) {
		this.agreedPriceIndex = agreedPriceIndex;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes the caller makes are seen by this
	 * contract.
	 */
	public ArrayList<DialogFlexFields> getAllDialogFlexFields() {
		return allDialogFlexFields;
	}

	/**
	 * Stores the given reference, which may be null.
	 */
	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields) {
		this.allDialogFlexFields = allDialogFlexFields;
	}

	public short getAutExtensionPeriod() {
		return autExtensionPeriod;
	}

	public void setAutExtensionPeriod(short autExtensionPeriod) {
		this.autExtensionPeriod = autExtensionPeriod;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public CompliancyTemplate getCompliancyTemplate() {
		return compliancyTemplate;
	}

	public void setCompliancyTemplate(CompliancyTemplate compliancyTemplate) {
		this.compliancyTemplate = compliancyTemplate;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public String getContractDocument() {
		return contractDocument;
	}

	public void setContractDocument(String contractDocument) {
		this.contractDocument = contractDocument;
	}

	public String getContractDocumentURL() {
		return contractDocumentURL;
	}

	public void setContractDocumentURL(String contractDocumentURL) {
		this.contractDocumentURL = contractDocumentURL;
	}

	public ContractType getContractType() {
		return contractType;
	}

	public void setContractType(ContractType contractType) {
		this.contractType = contractType;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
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

	public String getCvrNumber() {
		return cvrNumber;
	}

	public void setCvrNumber(String cvrNumber) {
		this.cvrNumber = cvrNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public short getDuration() {
		return duration;
	}

	/**
	 * Takes a short, so callers passing an int must cast and accept the narrowing described on
	 * autExtensionPeriod.
	 */
	public void setDuration(short duration) {
		this.duration = duration;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public short getEstimatedweeklysales() {
		return estimatedweeklysales;
	}

	public void setEstimatedweeklysales(short estimatedweeklysales) {
		this.estimatedweeklysales = estimatedweeklysales;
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

	public int getGarmentsContract() {
		return garmentsContract;
	}

	public void setGarmentsContract(int garmentsContract) {
		this.garmentsContract = garmentsContract;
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

	public MasterAgreement getMasterAgreement() {
		return masterAgreement;
	}

	public void setMasterAgreement(MasterAgreement masterAgreement) {
		this.masterAgreement = masterAgreement;
	}

	public Date getNextSchedulePriceIncrease() {
		return nextSchedulePriceIncrease;
	}

	public void setNextSchedulePriceIncrease(Date nextSchedulePriceIncrease) {
		this.nextSchedulePriceIncrease = nextSchedulePriceIncrease;
	}

	public PriceIndex getNotAgreedPriceIndex() {
		return notAgreedPriceIndex;
	}

	public void setNotAgreedPriceIndex(PriceIndex notAgreedPriceIndex) {
		this.notAgreedPriceIndex = notAgreedPriceIndex;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Date getPreviousPriceIncrease() {
		return previousPriceIncrease;
	}

	public void setPreviousPriceIncrease(Date previousPriceIncrease) {
		this.previousPriceIncrease = previousPriceIncrease;
	}

	public String getPurchaseOrder() {
		return purchaseOrder;
	}

	public void setPurchaseOrder(String purchaseOrder) {
		this.purchaseOrder = purchaseOrder;
	}

	public Date getPurchaseOrderExpirationDate() {
		return purchaseOrderExpirationDate;
	}

	public void setPurchaseOrderExpirationDate(Date purchaseOrderExpirationDate) {
		this.purchaseOrderExpirationDate = purchaseOrderExpirationDate;
	}

	public int getPurchaseOrderType() {
		return purchaseOrderType;
	}

	public void setPurchaseOrderType(int purchaseOrderType) {
		this.purchaseOrderType = purchaseOrderType;
	}

	public int getPurchaseOrderValue() {
		return purchaseOrderValue;
	}

	public void setPurchaseOrderValue(int purchaseOrderValue) {
		this.purchaseOrderValue = purchaseOrderValue;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getRenegotiationDate() {
		return renegotiationDate;
	}

	public void setRenegotiationDate(Date renegotiationDate) {
		this.renegotiationDate = renegotiationDate;
	}

	public Employee getSalesEmployee() {
		return salesEmployee;
	}

	public void setSalesEmployee(Employee salesEmployee) {
		this.salesEmployee = salesEmployee;
	}

	public double getSalesEmployee1Percentage() {
		return salesEmployee1Percentage;
	}

	public void setSalesEmployee1Percentage(double salesEmployee1Percentage) {
		this.salesEmployee1Percentage = salesEmployee1Percentage;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public double getSalesEmployee2Percentage() {
		return salesEmployee2Percentage;
	}

	public void setSalesEmployee2Percentage(double salesEmployee2Percentage) {
		this.salesEmployee2Percentage = salesEmployee2Percentage;
	}

	public Employee getSalesLeadEmployee() {
		return salesLeadEmployee;
	}

	public void setSalesLeadEmployee(Employee salesLeadEmployee) {
		this.salesLeadEmployee = salesLeadEmployee;
	}

	public Date getSignDate() {
		return signDate;
	}

	public void setSignDate(Date signDate) {
		this.signDate = signDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getStartDatePriceIncrease() {
		return startDatePriceIncrease;
	}

	public void setStartDatePriceIncrease(Date startDatePriceIncrease) {
		this.startDatePriceIncrease = startDatePriceIncrease;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public short getTermOfNotice() {
		return termOfNotice;
	}

	public void setTermOfNotice(short termOfNotice) {
		this.termOfNotice = termOfNotice;
	}

	public Date getTerminationDate() {
		return terminationDate;
	}

	public void setTerminationDate(Date terminationDate) {
		this.terminationDate = terminationDate;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public short getUpdateEvery() {
		return updateEvery;
	}

	public void setUpdateEvery(short updateEvery) {
		this.updateEvery = updateEvery;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public short getWarnPriceIncreaseDays() {
		return warnPriceIncreaseDays;
	}

	public void setWarnPriceIncreaseDays(short warnPriceIncreaseDays) {
		this.warnPriceIncreaseDays = warnPriceIncreaseDays;
	}

	public boolean isAllowNonContractEmbTemp() {
		return allowNonContractEmbTemp;
	}

	public void setAllowNonContractEmbTemp(boolean allowNonContractEmbTemp) {
		this.allowNonContractEmbTemp = allowNonContractEmbTemp;
	}

	public boolean isAllowNonContractProducts() {
		return allowNonContractProducts;
	}

	public void setAllowNonContractProducts(boolean allowNonContractProducts) {
		this.allowNonContractProducts = allowNonContractProducts;
	}

	public boolean isAllowNonContractWearerFunc() {
		return allowNonContractWearerFunc;
	}

	public void setAllowNonContractWearerFunc(boolean allowNonContractWearerFunc) {
		this.allowNonContractWearerFunc = allowNonContractWearerFunc;
	}

	public boolean isAllowNotAgreedPriceLists() {
		return allowNotAgreedPriceLists;
	}

	public void setAllowNotAgreedPriceLists(boolean allowNotAgreedPriceLists) {
		this.allowNotAgreedPriceLists = allowNotAgreedPriceLists;
	}

	public boolean isBranded() {
		return branded;
	}

	public void setBranded(boolean branded) {
		this.branded = branded;
	}

	public boolean isCommisionPayableAccMgr() {
		return commisionPayableAccMgr;
	}

	public void setCommisionPayableAccMgr(boolean commisionPayableAccMgr) {
		this.commisionPayableAccMgr = commisionPayableAccMgr;
	}

	public boolean isCommisionPayableSales() {
		return commisionPayableSales;
	}

	public void setCommisionPayableSales(boolean commisionPayableSales) {
		this.commisionPayableSales = commisionPayableSales;
	}

	public boolean isQuantityManagement() {
		return quantityManagement;
	}

	public void setQuantityManagement(boolean quantityManagement) {
		this.quantityManagement = quantityManagement;
	}

	public boolean isUseProdSizeSurchargePricing() {
		return useProdSizeSurchargePricing;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing) {
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public boolean isWarnPriceIncrease() {
		return warnPriceIncrease;
	}

	public void setWarnPriceIncrease(boolean warnPriceIncrease) {
		this.warnPriceIncrease = warnPriceIncrease;
	}

	/**
	 * Returns the live list, which is null after Contract(id, false).
	 */
	public ArrayList<ContractPurchaseOrder> getContractPurchaseOrderList() {
		return contractPurchaseOrderList;
	}

	public void setContractPurchaseOrderList(ArrayList<ContractPurchaseOrder> contractPurchaseOrderList) {
		this.contractPurchaseOrderList = contractPurchaseOrderList;
	}

	public ContractCustomer getCustomerContractCache() {
		return customerContractCache;
	}

	public void setCustomerContractCache(ContractCustomer customerContractCache) {
		this.customerContractCache = customerContractCache;
	}

	public boolean isNameLabelLayoutPresent() {
		return nameLabelLayoutPresent;
	}

	public void setNameLabelLayoutPresent(boolean nameLabelLayoutPresent) {
		this.nameLabelLayoutPresent = nameLabelLayoutPresent;
	}

	public String getSystemUserName() {
		return systemUserName;
	}

	public void setSystemUserName(String systemUserName) {
		this.systemUserName = systemUserName;
	}

	public ArrayList<GeneralPriceList> getContractGeneralPricelist() {
		return contractGeneralPricelist;
	}

	public void setContractGeneralPricelist(ArrayList<GeneralPriceList> contractGeneralPricelist) {
		this.contractGeneralPricelist = contractGeneralPricelist;
	}

	public ArrayList<ContractAmendment> getContractAmendments() {
		return contractAmendments;
	}

	public void setContractAmendments(ArrayList<ContractAmendment> contractAmendments) {
		this.contractAmendments = contractAmendments;
	}

	public long getPrimaryContractID() {
		return primaryContractID;
	}

	public void setPrimaryContractID(long primaryContractID) {
		this.primaryContractID = primaryContractID;
	}

	/**
	 * May return null, since the field has no initializer; the raw type gives no element type.
	 */
	public ArrayList getPlantsPerRSContractList() {
		return plantsPerRSContractList;
	}

	public void setPlantsPerRSContractList(ArrayList plantsPerRSContractList) {
		this.plantsPerRSContractList = plantsPerRSContractList;
	}

	public boolean isContractAlsoForMasterAccount() {
		return contractAlsoForMasterAccount;
	}

	public void setContractAlsoForMasterAccount(boolean contractAlsoForMasterAccount) {
		this.contractAlsoForMasterAccount = contractAlsoForMasterAccount;
	}

	/**
	 * May return null; the elements are untyped and the caller decides what they are.
	 */
	public ArrayList getContractCustomer() {
		return contractCustomer;
	}

	public void setContractCustomer(ArrayList contractCustomer) {
		this.contractCustomer = contractCustomer;
	}

	/**
	 * Contract with the given ID. Without initCollections the lists of the contract (price
	 * lists, amendments, customers, flex fields, plants) are left null, for a contract that is
	 * only referred to.
	 */
	public Contract(long id, boolean initCollections) {
		// The field initializers have already run when super(id) returns, so the lists exist
		// before the check below and can be overridden by it.
		super(id);
		// With initCollections true nothing is changed: the four typed lists stay empty and the
		// two raw lists stay null. Example: new Contract(7, false) gives null for all six lists,
		// and new Contract(7, true) gives four empty lists and two nulls.
		if (!initCollections) {
			allDialogFlexFields = null;
			contractGeneralPricelist = null;
			contractAmendments = null;
			contractCustomer = null;
			// Purchase orders are cleared too, so a reference-only contract needs a null check
			// before its purchase orders are read or added to.
			contractPurchaseOrderList = null;
			plantsPerRSContractList = null;
		}
	}
}
