/*
 * A bean that joins a customer to a contract and carries the dates, purchase order data, brand and
 * quality codes, people and access group that belong to that pairing. It is built empty, from an
 * id passed to PersistentObject, or from a Customer, and is otherwise filled field by field
 * through setters. The related objects and their numeric ids are kept side by side, and no setter
 * keeps a pair in step. As an IPOChild it tracks a dbFlag that starts as ' '.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;

import java.sql.Date;

/**
 * Customer of a contract, with its own start and end date in the contract and the purchase order
 * it uses.
 */
public class ContractCustomer extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The account manager and the sales employee are separate Employee references, and each is
	 * null until set.
	 */
	private Employee accountManager;
	private String code;
	/**
	 * contract and contractID are separate fields: setContract leaves contractID unchanged and
	 * setContractID leaves contract unchanged, so code that changes one must also set the other to
	 * keep them matching.
	 */
	private Contract contract;
	private long contractID;
	private ContractType contractType;
	/**
	 * customer and customerID follow the same rule: only the Customer constructor copies the id
	 * across, and setCustomer does not.
	 */
	private Customer customer;
	private long customerID;
	/**
	 * The contract dates (startDate, endDate) and the customer contract dates
	 * (startDateCustomerContract, endDateCustomerContract) are four independent fields; nothing
	 * here orders them or derives one from another.
	 */
	private Date endDate;
	private Date endDateCustomerContract;
	private Date expirationDate;
	private Date installDate;
	private Date poStartDate;
	/**
	 * poValue is an int that defaults to 0, while the order itself is kept in two separate
	 * strings, purchaseOrder and purchaseOrderNumber, which are not kept in step.
	 */
	private int poValue;
	private String purchaseOrder;
	private String purchaseOrderNumber;
	private Employee salesEmployee;
	private Date startDate;
	private Date startDateCustomerContract;
	/**
	 * These flags match the ones in ContractComponentQtyCtrl by name but are separate fields here,
	 * and both are false until set.
	 */
	private boolean cplQtyControl;
	private boolean wearerQtyControl;
	/**
	 * The extension period, duration and term of notice are shorts, so each holds at most 32767; a
	 * caller casting a larger int before the call wraps it, for example (short) 40000 gives 40000
	 * - 65536 = -25536.
	 */
	private short autExtensionPeriod;
	private String brandCode;
	private String brandDescription;
	private int category;
	private String contactPersonName;
	private String description;
	private short duration;
	private String owner;
	/**
	 * Both counts are stored ints that are 0 until set; neither is computed from any list held
	 * here.
	 */
	private int pricelistsAssignedToCustomert;
	private int pricelistsInContract;
	private String qmCode;
	private String qmDescription;
	private Date signDate;
	private short termOfNotice;
	private Date terminationDate;
	private UserGroup userGroup;

	public ContractCustomer() {
		super();
	}

	public ContractCustomer(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Any char is stored as given, with no check against the flag letters listed on the field.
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

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public ContractType getContractType() {
		return contractType;
	}

	public void setContractType(ContractType contractType) {
		this.contractType = contractType;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getEndDateCustomerContract() {
		return endDateCustomerContract;
	}

	public void setEndDateCustomerContract(Date endDateCustomerContract) {
		this.endDateCustomerContract = endDateCustomerContract;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Date getInstallDate() {
		return installDate;
	}

	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}

	public Date getPOStartDate() {
		return poStartDate;
	}

	public void setPOStartDate(Date poStartDate) {
		this.poStartDate = poStartDate;
	}

	public int getPOValue() {
		return poValue;
	}

	public void setPOValue(int poValue) {
		this.poValue = poValue;
	}

	public String getPurchaseOrder() {
		return purchaseOrder;
	}

	public void setPurchaseOrder(String purchaseOrder) {
		this.purchaseOrder = purchaseOrder;
	}

	public String getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public Employee getSalesEmployee() {
		return salesEmployee;
	}

	public void setSalesEmployee(Employee salesEmployee) {
		this.salesEmployee = salesEmployee;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getStartDateCustomerContract() {
		return startDateCustomerContract;
	}

	public void setStartDateCustomerContract(Date startDateCustomerContract) {
		this.startDateCustomerContract = startDateCustomerContract;
	}

	public boolean isCplQtyControl() {
		return cplQtyControl;
	}

	public void setCplQtyControl(boolean cplQtyControl) {
		this.cplQtyControl = cplQtyControl;
	}

	public boolean isWearerQtyControl() {
		return wearerQtyControl;
	}

	public void setWearerQtyControl(boolean wearerQtyControl) {
		this.wearerQtyControl = wearerQtyControl;
	}

	public short getAutExtensionPeriod() {
		return autExtensionPeriod;
	}

	public void setAutExtensionPeriod(short autExtensionPeriod) {
		this.autExtensionPeriod = autExtensionPeriod;
	}

	public String getBrandCode() {
		return brandCode;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}

	public String getBrandDescription() {
		return brandDescription;
	}

	public void setBrandDescription(String brandDescription) {
		this.brandDescription = brandDescription;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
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

	public void setDuration(short duration) {
		this.duration = duration;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getPricelistsAssignedToCustomert() {
		return pricelistsAssignedToCustomert;
	}

	public void setPricelistsAssignedToCustomert(int pricelistsAssignedToCustomert) {
		this.pricelistsAssignedToCustomert = pricelistsAssignedToCustomert;
	}

	public int getPricelistsInContract() {
		return pricelistsInContract;
	}

	public void setPricelistsInContract(int pricelistsInContract) {
		this.pricelistsInContract = pricelistsInContract;
	}

	public String getQmCode() {
		return qmCode;
	}

	public void setQmCode(String qmCode) {
		this.qmCode = qmCode;
	}

	public String getQmDescription() {
		return qmDescription;
	}

	public void setQmDescription(String qmDescription) {
		this.qmDescription = qmDescription;
	}

	public Date getSignDate() {
		return signDate;
	}

	public void setSignDate(Date signDate) {
		this.signDate = signDate;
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

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	/**
	 * New contract customer for the given customer.
	 */
	public ContractCustomer(Customer customer) {
		// Calls super() with no id, so the PersistentObject id is left to the superclass default,
		// unlike in the long constructor.
		super();
		// The customer is stored even when it is null. In that case customerID stays 0, and every
		// other field keeps its default, including a dbFlag of ' '.
		this.customer = customer;
		if (customer != null) {
			// The id is read once, here; a later change to the customer's id or a later
			// setCustomer call does not update customerID.
			this.customerID = customer.getID();
		}
	}
}
