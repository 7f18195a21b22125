/*
 * Describes one line of stock to move: the customer, the product with its grade and size, the
 * reservation ID and the unique, non-unique, calculated and Monif quantities. DTOMoveItems
 * collects these lines in a list and holds the stockroom location for the whole set, so a line
 * carries no location of its own.
 */
package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Move item line data (transfer object).
 */
public class DTOMoveItemLine implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerName;
	private long customerNumber;
	/**
	 * This is a String here, while DTOStandardLocationPerProduct keeps customerOwned as a boolean.
	 * This class does no parsing and no check, so it holds whatever text the caller writes.
	 */
	private String customerOwned;
	private String gradeCode;
	private String gradeDescription;
	private String productCode;
	private String productDescription;
	/**
	 * All quantities are unchecked ints that start at 0.
	 */
	private int qtyNonUnique;
	private int qtyUnique;
	/**
	 * The value is stored, not computed. No method derives it from qtyUnique or qtyNonUnique, so
	 * it holds only what a caller set, which is 0 on a new instance.
	 */
	private int qtyUniqueCalculated;
	private int qtyUniqueMonif;
	private String sizeCode;
	private String sizeDescription;
	/**
	 * A primitive long, so it reads 0 rather than null until set.
	 */
	private long stockReservationPerGradeID;

	public DTOMoveItemLine() {
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(String customerOwned) {
		this.customerOwned = customerOwned;
	}

	public String getGradeCode() {
		return gradeCode;
	}

	public void setGradeCode(String gradeCode) {
		this.gradeCode = gradeCode;
	}

	public String getGradeDescription() {
		return gradeDescription;
	}

	public void setGradeDescription(String gradeDescription) {
		this.gradeDescription = gradeDescription;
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

	public int getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(int qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public int getQtyUnique() {
		return qtyUnique;
	}

	public void setQtyUnique(int qtyUnique) {
		this.qtyUnique = qtyUnique;
	}

	public int getQtyUniqueCalculated() {
		return qtyUniqueCalculated;
	}

	public void setQtyUniqueCalculated(int qtyUniqueCalculated) {
		this.qtyUniqueCalculated = qtyUniqueCalculated;
	}

	public int getQtyUniqueMonif() {
		return qtyUniqueMonif;
	}

	public void setQtyUniqueMonif(int qtyUniqueMonif) {
		this.qtyUniqueMonif = qtyUniqueMonif;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public long getStockReservationPerGradeID() {
		return stockReservationPerGradeID;
	}

	public void setStockReservationPerGradeID(long stockReservationPerGradeID) {
		this.stockReservationPerGradeID = stockReservationPerGradeID;
	}
}
