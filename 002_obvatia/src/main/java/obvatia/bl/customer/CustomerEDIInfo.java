/*
 * Holds the EDI settings of one customer as a plain bean with no checks or derived values. Each
 * field is read and written only through its own accessor. A one-character dbFlag marks the
 * pending database action for this child record.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * EDI settings of a customer: EDI method and group, contact person, requisition number and
 * accounting string.
 */
public class CustomerEDIInfo extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	private String accountingString;
	private ContactPerson contactPerson;
	/**
	 * The customer is referenced only by its numeric ID, not by a Customer object, and stays zero
	 * until setCustomerID is called.
	 */
	private long customerID;
	private String ediGroup;
	/**
	 * The EDI method is a bare int code with no range check, so any value passed to setEdiMethod
	 * is kept.
	 */
	private int ediMethod;
	private String requisitionNumber;

	public CustomerEDIInfo() {
		super();
	}

	public CustomerEDIInfo(long id) {
		super(id);
	}

	/**
	 * dbFlag is never initialised, so a new object reports the char value zero until setDbFlag is
	 * called, and the field comment counts that as unchanged.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getAccountingString() {
		return accountingString;
	}

	public void setAccountingString(String accountingString) {
		this.accountingString = accountingString;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getEdiGroup() {
		return ediGroup;
	}

	public void setEdiGroup(String ediGroup) {
		this.ediGroup = ediGroup;
	}

	public int getEdiMethod() {
		return ediMethod;
	}

	public void setEdiMethod(int ediMethod) {
		this.ediMethod = ediMethod;
	}

	public String getRequisitionNumber() {
		return requisitionNumber;
	}

	public void setRequisitionNumber(String requisitionNumber) {
		this.requisitionNumber = requisitionNumber;
	}
}
