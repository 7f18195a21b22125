/*
 * Carries one scanned product that has not been processed yet, with its customer, product, scanned
 * id code, scan time and quantity. It is a plain mutable bean: each setter stores its value as
 * given, with no checks. Nothing links the ids to the numbers, codes or names stored beside them.
 * A bean made with the no-argument constructor holds 0 in every numeric field and null in the
 * strings and the timestamp until they are set.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Delivery scan (or scanned product) not yet processed.
 */
public class DTODeliveryScan implements Serializable {

	/**
	 * Fixed at 1, so standard Java serialization still reads streams written before a field was
	 * added; changing the type of an existing field breaks that.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private long customerID;
	private long customerNumber;
	private String customerName;
	private long productID;
	private String productCode;
	private String productDescription;
	private String idCode;
	/**
	 * The setter keeps the Timestamp object it is given, not a copy, so a caller that changes that
	 * object later also changes this scan.
	 */
	private Timestamp scanTimestamp;
	/**
	 * Any int is accepted, including 0 and negative values; no range is enforced here.
	 */
	private int quantity;

	public DTODeliveryScan() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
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

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
