/*
 * A persistent repair charge line for the invoice appendix report. It holds the repair's code and
 * description, quantity, minutes and prices, the wearer, the department, the invoice and the year
 * and week. Each setter stores its value as given, and no field is computed from another here. The
 * only logic is equalsRepairDepartmentWearer, which decides whether two lines describe the same
 * repair for the same wearer in the same department.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.util.ABSUtil;

/**
 * Repair charge line of the invoice appendix report.
 */
public class VRepairHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

	/**
	 * Kept at 1, so standard Java serialization accepts copies made by builds with other fields
	 * instead of rejecting them on a computed version mismatch.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as set; nothing in this class derives it from quantity times unitePrice or minutes
	 * times pricePerMinute.
	 */
	private double amount;
	private int category;
	private boolean customerOwned;
	private double minutes;
	private double pricePerMinute;
	private int quantity;
	/**
	 * One of the three keys compared in equalsRepairDepartmentWearer, through
	 * ABSUtil.compareStrings rather than String.equals.
	 */
	private String repairCode;
	private String repairDesc;
	private double unitePrice;
	private String wearerName;
	/**
	 * Key of the match; wearerName is not compared, so two lines with the same number but
	 * different names still match.
	 */
	private int wearerNumber;
	/** invoice the line is reported with */
	private InvoiceHeader invoiceHeader;
	private int year;
	private int week;
	/**
	 * Key of the match; departmentDesc is not compared.
	 */
	private int departmentNumber;
	private String departmentDesc;

	public VRepairHistory() {
		super();
	}

	public VRepairHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public double getMinutes() {
		return minutes;
	}

	public void setMinutes(double minutes) {
		this.minutes = minutes;
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getRepairCode() {
		return repairCode;
	}

	public void setRepairCode(String repairCode) {
		this.repairCode = repairCode;
	}

	public String getRepairDesc() {
		return repairDesc;
	}

	public void setRepairDesc(String repairDesc) {
		this.repairDesc = repairDesc;
	}

	public double getUnitePrice() {
		return unitePrice;
	}

	public void setUnitePrice(double unitePrice) {
		this.unitePrice = unitePrice;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public int getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(int wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(int departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentDesc() {
		return departmentDesc;
	}

	public void setDepartmentDesc(String departmentDesc) {
		this.departmentDesc = departmentDesc;
	}

	/**
	 * True when the other line is for the same repair, department and wearer, so both lines are added up in the report.
	 * A null line never matches.
	 */
	public boolean equalsRepairDepartmentWearer(VRepairHistory other) {
		// Example: A = ("R1", dept 5, wearer 12) and B = ("R1", 5, 12) give true; B with wearer 13
		// gives false. Year, week, category, prices and invoice are never compared, so lines from
		// different weeks also match.
		return other != null &&
				ABSUtil.compareStrings(repairCode, other.repairCode) == 0 &&
				getDepartmentNumber() == other.getDepartmentNumber() &&
				getWearerNumber() == other.getWearerNumber();
	}
}
