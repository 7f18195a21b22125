package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * Predefined contact notes of the customer data, as loaded and stored by its persistence delegate.
 */
public class PredefinedContactNotes extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private int sequenceNumber;
	private Customer customer;

	public PredefinedContactNotes() {
		super();
	}

	public PredefinedContactNotes(long id) {
		super(id);
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
