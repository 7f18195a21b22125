/*
 * Holds a contact person of a client with name, phone numbers, email, fax, address and a
 * send-invoice code. It implements IPOChild, carries a char flag alongside its data, and points to
 * its client by id rather than by object.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;

/**
 * Contact person of a client, for example the relative that receives the invoices.
 */
public class ClientContactPerson extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private String email;
	private String name;
	private String phone;
	/**
	 * Address object held by reference; the setter stores the given instance, so later changes to
	 * that instance show here too.
	 */
	private Address address;
	/**
	 * Plain id rather than a Client reference, so reading it loads nothing; it reads 0 when unset.
	 */
	private long clientID;
	private int sendInvoiceBy;
	private String mobilePhone;
	private String fax;
	/**
	 * Char flag read and written as given; it holds the char zero value until set.
	 */
	private char dbFlag;

	public ClientContactPerson() {
		super();
	}

	public ClientContactPerson(long id) {
		super(id);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public int getSendInvoiceBy() {
		return sendInvoiceBy;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getFax() {
		return fax;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setSendInvoiceBy(int sendInvoiceBy) {
		this.sendInvoiceBy = sendInvoiceBy;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}
}
