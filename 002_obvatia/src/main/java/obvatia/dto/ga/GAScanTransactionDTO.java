/*
 * Holds one scan sent from the app: customer id, scanned id code, scan time and transaction type.
 * All numeric fields are raw longs, 0 until set.
 */
package obvatia.dto.ga;

import java.io.Serializable;

/**
 * GA scan transaction data exchanged with the Garment Assistant app.
 */
public class GAScanTransactionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private String idCode;
	/**
	 * A long rather than the Timestamp used by DTODeliveryScan; converting it needs the unit the
	 * sender uses, which this class does not fix.
	 */
	private long scanTimestamp;
	/**
	 * A raw long with no constants defined in this class.
	 */
	private long transactionType;

	public GAScanTransactionDTO() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public long getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(long scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public long getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(long transactionType) {
		this.transactionType = transactionType;
	}
}
