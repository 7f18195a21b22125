/*
 * Holds one sales history row per product, size, department and wearer, with price, quantity,
 * discount and amount, filled by a query. equalsProductDepartmentWearer lets a report walking the
 * rows in order tell when a new group starts. It compares only the product code, department code
 * and wearer number. Size, price and amounts play no part in the match.
 */
package obvatia.bl.garment;

import java.util.Objects;
import obvatia.bl.PersistentObject;

/**
 * VGarmentSalesHistory: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class VGarmentSalesHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String departmentCode;
	/**
	 * Stored as given. Nothing in this class derives it from salesPrice, quantity or
	 * discountPercentage, so it need not agree with them.
	 */
	private double amount;
	private int wearerNumber;
	private String wearerName;
	private String productCode;
	private String productDesc;
	private String sizeCode;
	private double salesPrice;
	private int quantity;
	private double discountPercentage;

	public VGarmentSalesHistory() {
		super();
	}

	public VGarmentSalesHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(int wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	/**
	 * True when the other row is for the same product, department and wearer, so both belong to
	 * the same group of the sales history report. A null row never matches.
	 */
	public boolean equalsProductDepartmentWearer(VGarmentSalesHistory other) {
		if (other == null) {
			return false;
		}
		// Objects.equals treats two null codes as equal, so rows ("P1", null, 7) and ("P1", null,
		// 7) match. Rows ("P1", "D1", 7) and ("P1", "D1", 8) do not match, because the wearer
		// numbers are compared as ints. Rows with different size codes still count as one group.
		return Objects.equals(productCode, other.productCode)
				&& Objects.equals(departmentCode, other.departmentCode)
				&& wearerNumber == other.wearerNumber;
	}

	public String getDepartmentCode() {
		return departmentCode;
	}

	public void setDepartmentCode(String departmentCode) {
		this.departmentCode = departmentCode;
	}

}
