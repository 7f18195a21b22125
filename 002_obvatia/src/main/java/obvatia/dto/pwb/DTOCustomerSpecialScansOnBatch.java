/*
 * Describes one special scan of an item. It holds the customer by ID, number and name, the client
 * by ID and name, the item's ID code and product description, the scan type and the scan time. It
 * is a plain serializable bean with no logic.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Special scans of the residential items of one customer on a batch.
 */
public class DTOCustomerSpecialScansOnBatch implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Customer and client are carried both as keys and as display names; the setters keep no link
	 * between them.
	 */
	private long customerID;
	private long customerNumber;
	private String customerName;
	private long clientID;
	private String clientName;
	private String idCode;
	private String productDescription;
	/**
	 * Free text, not an enum, so any string, including null, is accepted.
	 */
	private String scanType;
	/**
	 * The Timestamp is stored and returned as the same mutable reference and is null until set.
	 */
	private Timestamp scanTimestamp;

	public DTOCustomerSpecialScansOnBatch() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getScanType() {
		return scanType;
	}

	public void setScanType(String scanType) {
		this.scanType = scanType;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}
}
