/*
 * Holds one preparation charge row for an invoice appendix report: charge, quantity, product, size
 * definition, wearer, department, invoice header, year and week. Besides accessors it has one
 * method that decides whether two rows share product, size definition, department and wearer.
 * Unlike the emblem row, it has no customer or distribution point fields.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.util.ABSUtil;

/**
 * Preparation charge line (issue) of the invoice appendix report.
 */
public class VIssueHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

	private static final long serialVersionUID = 1L;

	/**
	 * A charge as a double, set separately from quantity; this class neither multiplies nor sums
	 * them.
	 */
	private double prepCharge;
	private String productCode;
	private String productDesc;
	private int quantity;
	private String sizeDefinitionCode;
	private String sizeDefinitionDesc;
	private String wearerName;
	private int wearerNumber;
	/** invoice the line is reported with */
	private InvoiceHeader invoiceHeader;
	private int year;
	private int week;
	private int departmentNumber;
	private String departmentDesc;

	public VIssueHistory() {
		super();
	}

	public VIssueHistory(long id) {
		super(id);
	}

	public double getPrepCharge() {
		return prepCharge;
	}

	public void setPrepCharge(double prepCharge) {
		this.prepCharge = prepCharge;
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

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public String getSizeDefinitionDesc() {
		return sizeDefinitionDesc;
	}

	public void setSizeDefinitionDesc(String sizeDefinitionDesc) {
		this.sizeDefinitionDesc = sizeDefinitionDesc;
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
	 * True when the other line is for the same product, department and wearer, so both lines are added up in the report.
	 * A null line never matches.
	 */
	public boolean equalsProductDepartmentWearer(VIssueHistory other) {
		// Checks for null first, so the && chain stops before reading other's fields. The size
		// definition code is compared too, through ABSUtil.compareStrings with 0 meaning equal. So
		// rows for product P1 in sizes 50 and 52 for the same wearer stay apart. Invoice header,
		// year and week are left out, so rows from different weeks can match.
		return other != null &&
				ABSUtil.compareStrings(productCode, other.productCode) == 0 &&
				ABSUtil.compareStrings(sizeDefinitionCode, other.sizeDefinitionCode) == 0 &&
				getDepartmentNumber() == other.getDepartmentNumber() &&
				getWearerNumber() == other.getWearerNumber();
	}
}
