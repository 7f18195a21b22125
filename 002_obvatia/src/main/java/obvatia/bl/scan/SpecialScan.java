package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

/**
 * Special scan that a workstation can do, bound to a transaction type.
 */
public class SpecialScan extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; any transaction type object is accepted, including one built from an ID
	 * alone.
	 */
	private TransactionType transactionType;

	public SpecialScan() {
		super();
	}

	public SpecialScan(long id) {
		super(id);
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}
}
