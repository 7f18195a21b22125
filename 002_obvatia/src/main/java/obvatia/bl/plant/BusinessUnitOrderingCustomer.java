/*
 * Holds one pairing of a business unit with a customer as a persistent record. The two references
 * are set and read independently and stay null until their setters run, with no check that they
 * are present or consistent.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Customer that may order from a business unit.
 */
public class BusinessUnitOrderingCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Customer customer;

	public BusinessUnitOrderingCustomer() {
		super();
	}

	public BusinessUnitOrderingCustomer(long id) {
		super(id);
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
}
