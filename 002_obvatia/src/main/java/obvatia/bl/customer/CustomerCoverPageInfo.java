/*
 * Holds the name, extra name lines, contact person, address and country used for a customer as a
 * mutable bean. Fields are stored and returned as given, with no checks.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Name and address printed on the cover page of the invoices of a customer.
 */
public class CustomerCoverPageInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Address address;
	/**
	 * The contact person is kept as plain text here, not as a ContactPerson reference.
	 */
	private String contactPerson;
	private Country country;
	/**
	 * The customer is referenced by its numeric id rather than a Customer object, so nothing here
	 * loads or checks that customer; the id is zero until set.
	 */
	private long customerID;
	private String extraname1;
	private String extraname2;
	private String name;

	public CustomerCoverPageInfo() {
		super();
	}

	public CustomerCoverPageInfo(long id) {
		super(id);
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getExtraname1() {
		return extraname1;
	}

	public void setExtraname1(String extraname1) {
		this.extraname1 = extraname1;
	}

	public String getExtraname2() {
		return extraname2;
	}

	public void setExtraname2(String extraname2) {
		this.extraname2 = extraname2;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
