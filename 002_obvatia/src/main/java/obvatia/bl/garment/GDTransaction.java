/*
 * Holds one dispenser transaction as plain values: wearer and product details, codes, counters,
 * dates, batch data, and links to a business unit, customer, status and dispenser message. Each
 * setter stores its argument as given and each getter returns the stored value. There are no
 * checks or derived fields, so fields never set read as null, zero or false. The static
 * getExportGDTransactionType is the only logic: it turns a type number into two characters and
 * needs no instance.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

/**
 * GD transaction of the garment module, with the values its persistence delegate loads and stores.
 */
public class GDTransaction extends PersistentObject {

	/**
	 * Version number that Java serialization writes for this class; changing it makes instances
	 * serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String garmentDispenserCode;
	private BusinessUnit businessUnit;
	private Customer customer;
	/**
	 * Plain int with no range check; the static getExportGDTransactionType formats an int of this
	 * kind and keeps only its last two digits, so 5 and 105 both come out as "05".
	 */
	private int gdTransactionType;
	/**
	 * A java.sql.Timestamp, so it keeps the time of day down to nanoseconds, unlike the
	 * java.sql.Date fields below.
	 */
	private Timestamp creationDate;
	private Date exportDate;
	/**
	 * Kept as text, not as a date: nothing here parses or checks its format, so whatever string is
	 * set comes back unchanged.
	 */
	private String acceptDate;
	private int wearerNumber;
	private String wearerName;
	/**
	 * The active and inactive dates are stored separately; no code here checks their order or that
	 * either one is set.
	 */
	private Date wearerDateActive;
	private Date wearerDateInactive;
	private long departmentNumber;
	private String cardNumber;
	private String sex;
	private String functionCode;
	private String primaryID;
	private Date lastIssueDate;
	private String productCode;
	private String sizeCode;
	private String gradeCode;
	private long numberOfWashings;
	private int credit;
	private int changesPerWeek;
	/**
	 * Primitive booleans such as this one and customerOwned default to false when never set, so
	 * unset and explicitly false can't be told apart.
	 */
	private boolean personalizedItem;
	private String wearerFirstName;
	private String productDescription;
	private Date productTransactionDate;
	private boolean customerOwned;
	private Status status;
	private String adminNr;
	private String secondaryID;
	/**
	 * A Boolean object rather than a primitive, so it has a third state, null, until a value is
	 * set; its getter returns it as is, and unboxing a null result into a boolean throws
	 * NullPointerException.
	 */
	private Boolean dummyForPool;
	private String oldAdminNumber;
	private String oldGDNumber;
	private String costCenterCode;
	private int batchNumber;
	private Date batchDate;
	/**
	 * Reference to a separate GarmentDispenserMessage object; the setter stores the caller's
	 * instance, so later changes to that object show through this getter too.
	 */
	private GarmentDispenserMessage garmentDispenserMessage;

	/**
	 * Calls the PersistentObject constructor with no id; every field here starts at its default.
	 */
	public GDTransaction() {
		super();
	}

	/**
	 * Passes the id to PersistentObject; none of the fields below are filled, so callers set them
	 * after construction.
	 */
	public GDTransaction(long id) {
		super(id);
	}

	public String getGarmentDispenserCode() {
		return garmentDispenserCode;
	}

	public void setGarmentDispenserCode(String garmentDispenserCode) {
		this.garmentDispenserCode = garmentDispenserCode;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getGdTransactionType() {
		return gdTransactionType;
	}

	public void setGdTransactionType(int gdTransactionType) {
		this.gdTransactionType = gdTransactionType;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	/**
	 * Stores the caller's Timestamp itself, not a copy, and java.sql date types are mutable, so a
	 * later change to that object changes this transaction's value too; the same holds for every
	 * Date setter in this class.
	 */
	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public String getAcceptDate() {
		return acceptDate;
	}

	public void setAcceptDate(String acceptDate) {
		this.acceptDate = acceptDate;
	}

	public int getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(int wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public Date getWearerDateActive() {
		return wearerDateActive;
	}

	public void setWearerDateActive(Date wearerDateActive) {
		this.wearerDateActive = wearerDateActive;
	}

	public Date getWearerDateInactive() {
		return wearerDateInactive;
	}

	public void setWearerDateInactive(Date wearerDateInactive) {
		this.wearerDateInactive = wearerDateInactive;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(String functionCode) {
		this.functionCode = functionCode;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getGradeCode() {
		return gradeCode;
	}

	public void setGradeCode(String gradeCode) {
		this.gradeCode = gradeCode;
	}

	public long getNumberOfWashings() {
		return numberOfWashings;
	}

	public void setNumberOfWashings(long numberOfWashings) {
		this.numberOfWashings = numberOfWashings;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public boolean isPersonalizedItem() {
		return personalizedItem;
	}

	public void setPersonalizedItem(boolean personalizedItem) {
		this.personalizedItem = personalizedItem;
	}

	public String getWearerFirstName() {
		return wearerFirstName;
	}

	public void setWearerFirstName(String wearerFirstName) {
		this.wearerFirstName = wearerFirstName;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public Date getProductTransactionDate() {
		return productTransactionDate;
	}

	public void setProductTransactionDate(Date productTransactionDate) {
		this.productTransactionDate = productTransactionDate;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getAdminNr() {
		return adminNr;
	}

	public void setAdminNr(String adminNr) {
		this.adminNr = adminNr;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public Boolean isDummyForPool() {
		return dummyForPool;
	}

	public void setDummyForPool(Boolean dummyForPool) {
		this.dummyForPool = dummyForPool;
	}

	public String getOldAdminNumber() {
		return oldAdminNumber;
	}

	public void setOldAdminNumber(String oldAdminNumber) {
		this.oldAdminNumber = oldAdminNumber;
	}

	public String getOldGDNumber() {
		return oldGDNumber;
	}

	public void setOldGDNumber(String oldGDNumber) {
		this.oldGDNumber = oldGDNumber;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public GarmentDispenserMessage getGarmentDispenserMessage() {
		return garmentDispenserMessage;
	}

	public void setGarmentDispenserMessage(GarmentDispenserMessage garmentDispenserMessage) {
		this.garmentDispenserMessage = garmentDispenserMessage;
	}

	/**
	 * Transaction type as written in the fixed-width dispenser export: always two digits, left
	 * padded with zeros (type 5 gives "05"); types outside 0..99 keep their last two digits.
	 */
	public static String getExportGDTransactionType(int gdTransactionType) {
		// Math.abs runs before % because Java's % keeps the sign of the left operand: -7 % 100 is
		// -7, while abs first gives 7, which is printed as "07"; 123 becomes 23.
		int type = Math.abs(gdTransactionType) % 100;
		// After the modulo, a type from 0 to 9 gets a single leading zero (5 gives "05"), and a
		// type from 10 to 99 prints as it is (42 gives "42").
		return type < 10 ? "0" + type : String.valueOf(type);
	}

}
