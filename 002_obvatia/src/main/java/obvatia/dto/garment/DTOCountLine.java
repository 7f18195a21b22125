/*
 * Carries one counted stock line between layers: a customer, a product with its grade and size,
 * the expected and counted quantities with their unique, non-unique and Monif split, a reservation
 * ID and a stockroom location. Fields start at Java defaults: null for every String and for
 * customerNumber, and 0 for the counts and the reservation ID. The setters store values as given,
 * with no checks.
 */
package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Count line data (transfer object).
 */
public class DTOCountLine implements Serializable {

	/**
	 * Fixed at 1L, so Java serialization accepts streams written by other builds of this class as
	 * long as the fields stay compatible. Changing the value makes instances serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String customerName;
	/**
	 * This is a boxed Long, unlike the primitive customer numbers in DTOInUseByWorkOrder and
	 * DTOMoveItemLine, so it can hold null. Assigning getCustomerNumber() to a long unboxes it and
	 * throws NullPointerException when it is null.
	 */
	private Long customerNumber;
	private String gradeCode;
	private String gradeDescription;
	private String productCode;
	private String productDescription;
	/**
	 * Counts are plain ints with no range check. Nothing keeps them non-negative or makes
	 * qtyUnique plus qtyNonUnique match qtyCounted. A difference such as 7 counted against 10
	 * expected is left for callers to work out as 7 - 10 = -3.
	 */
	private int qtyCounted;
	private int qtyExpected;
	private int qtyNonUnique;
	private int qtyUnique;
	private int qtyUniqueMonif;
	private String sizeCode;
	private String sizeDescription;
	private long stockReservationPerGradeID;
	/**
	 * The location is held twice, as this unique ID and as the area, row and location codes below.
	 * Each has its own setter, so the two forms agree only if the caller fills both from the same
	 * location.
	 */
	private String stockroomLocationUniqueID;
	private String areaCode;
	private String rowCode;
	private String locationCode;

	public DTOCountLine() {
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public Long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(Long customerNumber) {
		this.customerNumber = customerNumber;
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

	public int getQtyCounted() {
		return qtyCounted;
	}

	public void setQtyCounted(int qtyCounted) {
		this.qtyCounted = qtyCounted;
	}

	public int getQtyExpected() {
		return qtyExpected;
	}

	public void setQtyExpected(int qtyExpected) {
		this.qtyExpected = qtyExpected;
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

	public String getStockroomLocationUniqueID() {
		return stockroomLocationUniqueID;
	}

	public void setStockroomLocationUniqueID(String stockroomLocationUniqueID) {
		this.stockroomLocationUniqueID = stockroomLocationUniqueID;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}
}
