/*
 * Department as it appears on transaction records. It adds a customer link and its own department
 * number on top of everything inherited from Department.
 */
package obvatia.bl.customer;

/**
 * The department as recorded on transactions (history link).
 */
public class DepartmentLink extends Department {

	private static final long serialVersionUID = 1L;

	private CustomerLink customerLink;
	/**
	 * Separate from the inherited number field. makeDistributionPointLink in DistributionPoint
	 * fills this one from the source department's getNumber().
	 */
	private long departmentNumber;

	public DepartmentLink() {
		super();
	}

	public DepartmentLink(long id) {
		super(id);
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}
}
