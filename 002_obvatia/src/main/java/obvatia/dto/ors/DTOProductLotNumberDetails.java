/*
 * Carries one detailed record for a lot: product, quantity, charge and note numbers, pack
 * sequence, status, sterilizer, stock room, row, location, supplier, customer, employee and user
 * values, plus a date and two timestamps. It is a serializable bean with one plain getter and
 * setter per field. It runs no logic, so values come out exactly as they were set, including
 * nulls.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Product lot number details data (transfer object).
 */
public class DTOProductLotNumberDetails implements Serializable {

	/**
	 * Fixed at 1L, so serialized copies stay compatible when fields are added. New fields then
	 * read back at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	private String chargeNumber;
	private String customerName;
	private int customerNumber;
	/**
	 * This is a java.sql.Date, while deliveryTimestamp and timestamp are java.sql.Timestamp, which
	 * also holds nanoseconds. Their setters take different types, so one cannot be passed where
	 * the other is expected without converting it.
	 */
	private Date date;
	private Timestamp deliveryTimestamp;
	/**
	 * Employee name and number are stored separately, and nothing checks that they belong
	 * together. The same holds for the customer and supplier name and number pairs.
	 */
	private String employeeName;
	private int employeeNumber;
	private String locationCode;
	private long noteNumber;
	private int packSequence;
	/**
	 * Unlike the numeric fields, primaryID is a String and defaults to null rather than 0.
	 */
	private String primaryID;
	private String productCode;
	private String productDescription;
	/**
	 * Any int is accepted, including 0 and negatives. No total across records is kept here.
	 */
	private int quantity;
	private String remark;
	private String rowCode;
	private String statusCode;
	private String statusDescription;
	private String sterilizerCode;
	private String sterilizerDescription;
	private String stockRoomCode;
	private String stockRoomName;
	private String supplierName;
	private int supplierNumber;
	private Timestamp timestamp;
	private String username;

	/**
	 * Leaves the String, Date and Timestamp fields null and the int and long fields 0 until they
	 * are set.
	 */
	public DTOProductLotNumberDetails() {
	}

	public String getChargeNumber() {
		return chargeNumber;
	}

	public void setChargeNumber(String chargeNumber) {
		this.chargeNumber = chargeNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public int getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(int customerNumber) {
		this.customerNumber = customerNumber;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Timestamp getDeliveryTimestamp() {
		return deliveryTimestamp;
	}

	/**
	 * The Timestamp reference is stored without copying. Changing it later through the caller's
	 * object, nanoseconds included, also changes this record, and setTimestamp behaves the same
	 * way.
	 */
	public void setDeliveryTimestamp(Timestamp deliveryTimestamp) {
		this.deliveryTimestamp = deliveryTimestamp;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public int getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(int employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public int getPackSequence() {
		return packSequence;
	}

	public void setPackSequence(int packSequence) {
		this.packSequence = packSequence;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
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

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getSterilizerCode() {
		return sterilizerCode;
	}

	public void setSterilizerCode(String sterilizerCode) {
		this.sterilizerCode = sterilizerCode;
	}

	public String getSterilizerDescription() {
		return sterilizerDescription;
	}

	public void setSterilizerDescription(String sterilizerDescription) {
		this.sterilizerDescription = sterilizerDescription;
	}

	public String getStockRoomCode() {
		return stockRoomCode;
	}

	public void setStockRoomCode(String stockRoomCode) {
		this.stockRoomCode = stockRoomCode;
	}

	public String getStockRoomName() {
		return stockRoomName;
	}

	public void setStockRoomName(String stockRoomName) {
		this.stockRoomName = stockRoomName;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public int getSupplierNumber() {
		return supplierNumber;
	}

	public void setSupplierNumber(int supplierNumber) {
		this.supplierNumber = supplierNumber;
	}

	/**
	 * Held separately from deliveryTimestamp. This class neither orders nor compares the two, so
	 * either may be null or later than the other.
	 */
	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
