package obvatia.bl.customer;

/**
 * The customer that pays (bill-to customer) with its billing settings.
 */
public class Debtor extends Customer {

	/**
	 * Serialization version of this class; change it only when old serialized debtors should no
	 * longer be read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the persistent ID passed to the constructor.
	 */
	private long customerNumber;

	public Debtor() {
		super();
	}

	public Debtor(long id) {
		super(id);
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}
}
