/*
 * Holds a cost center group of a customer as a plain bean: code, description, owning Customer, a
 * ContactPerson and an invoice Address. Unlike CostCenter it is no IPOChild and has no dbFlag
 * change marker.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Cost center group of the customer data, as loaded and stored by its persistence delegate.
 */
public class CostCenterGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private ContactPerson contactPerson;
	private String description;
	private Address invoiceAddress;
	private Customer customer;

	/**
	 * All links and strings stay null until their setters run; no value is derived from the
	 * customer.
	 */
	public CostCenterGroup() {
		super();
	}

	public CostCenterGroup(long id) {
		super(id);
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
