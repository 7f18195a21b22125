package obvatia.bl.customer;

/**
 * Light reference to a customer (ID, number and name) as used by transactions and logs.
 */
public class CustomerLink extends Debtor {

	private static final long serialVersionUID = 1L;

	public CustomerLink() {
		super();
	}

	public CustomerLink(long id) {
		super(id);
	}

	/**
	 * Link to the customer with the given ID and customer number.
	 */
	public CustomerLink(long id, long customerNumber) {
		super(id);
		// The number is set after super(id), so the link carries both the ID and the customer
		// number.
		setNumber(customerNumber);
	}

	/**
	 * The customer number (same as getNumber).
	 */
	public long getCustomerNumber() {
		return getNumber();
	}

	public void setCustomerNumber(long customerNumber) {
		setNumber(customerNumber);
	}

	/**
	 * The linked customer (the link itself is a customer carrying its ID, number and name).
	 */
	public Customer getCustomer() {
		// Returns this same object, not a separately loaded customer. Only what was set on the
		// link is filled in.
		return this;
	}
}
