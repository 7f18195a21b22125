package obvatia.bl.customer;

/**
 * Master account of a customer: the customer that groups other customers (number, name, association type,
 * bonus and contract settings). It is loaded as a customer.
 */
public class MasterAccount extends Customer {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds no state of its own; everything it holds comes from Customer.
	 */
	public MasterAccount() {
		super();
	}

	public MasterAccount(long id) {
		super(id);
	}
}
