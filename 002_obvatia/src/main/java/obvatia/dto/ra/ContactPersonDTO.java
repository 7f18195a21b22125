/*
 * Describes a contact person as a mutable bean: contact details as free strings, a function and a
 * customer by numeric ID, and flags for active and invoice contact. Nothing validates the email or
 * phone formats or resolves the IDs.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Contact person data exchanged with the Route Assistant app.
 */
public class ContactPersonDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both booleans start false, so a new instance reads as inactive and not an invoice contact
	 * until set.
	 */
	private boolean active;
	private long contactPersonFunctionID;
	private long customerID;
	private String email;
	private boolean invoiceContactPerson;
	private String mobileNumber;
	private String name;
	/**
	 * An int here, whereas ContactDTO keeps its number as a long, so copying that long into this
	 * field drops values beyond the int range.
	 */
	private int number;
	private long originalID;
	private String phoneNumber;

	public ContactPersonDTO() {
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getContactPersonFunctionID() {
		return contactPersonFunctionID;
	}

	public void setContactPersonFunctionID(long contactPersonFunctionID) {
		this.contactPersonFunctionID = contactPersonFunctionID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isInvoiceContactPerson() {
		return invoiceContactPerson;
	}

	public void setInvoiceContactPerson(boolean invoiceContactPerson) {
		this.invoiceContactPerson = invoiceContactPerson;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public long getOriginalID() {
		return originalID;
	}

	public void setOriginalID(long originalID) {
		this.originalID = originalID;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
