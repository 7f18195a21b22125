/*
 * Mutable bean for one scan event: the consumption point, the customer, the scanned code, the scan
 * time and a numeric transaction type. It has no logic, and no unit or allowed range is checked
 * for the timestamp or the type.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA scan transaction data exchanged with the Linen Assistant app.
 */
public class LAScanTransactionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long consumptionPointID;
	private long customerID;
	/**
	 * This is the only reference field, so it stays null until set, while the long fields start at
	 * 0.
	 */
	private String idCode;
	private long scanTimestamp;
	private long transactionType;

	public LAScanTransactionDTO() {
	}

	public long getConsumptionPointID() {
		return consumptionPointID;
	}

	public void setConsumptionPointID(long consumptionPointID) {
		this.consumptionPointID = consumptionPointID;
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
