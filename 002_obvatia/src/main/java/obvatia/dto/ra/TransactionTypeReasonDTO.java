/*
 * Serializable pair linking one reason code id to one transaction type id. Both are primitive
 * longs that read 0 until set.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Transaction type reason data exchanged with the Route Assistant app.
 */
public class TransactionTypeReasonDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long reasonCode_id;
	private long transactionType_ID;

	public TransactionTypeReasonDTO() {
	}

	/**
	 * Bean property names follow the accessors as written, giving "reasonCode_id" and
	 * "transactionType_ID".
	 */
	public long getReasonCode_id() {
		return reasonCode_id;
	}

	public void setReasonCode_id(long reasonCode_id) {
		this.reasonCode_id = reasonCode_id;
	}

	public long getTransactionType_ID() {
		return transactionType_ID;
	}

	public void setTransactionType_ID(long transactionType_ID) {
		this.transactionType_ID = transactionType_ID;
	}
}
