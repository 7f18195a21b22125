/*
 * Holds one emblem charge row for an invoice appendix report. A row carries its amount, quantity
 * and emblem template data; the product, size, wearer, department, distribution point and customer
 * it belongs to; and the invoice header, year and week. Besides accessors, the one method compares
 * two rows by product, size, department and wearer. Accessors do no checks, and the invoice header
 * is held as a reference to the whole object.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.util.ABSUtil;

/**
 * Emblem charge line of the invoice appendix report.
 */
public class VEmblemHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

	private static final long serialVersionUID = 1L;

	/**
	 * A money value as a double, set separately from quantity; neither is derived from the other
	 * here.
	 */
	private double amount;
	private String distribPointDesc;
	private int distribPointNumber;
	/**
	 * A plain int, unlike the template fields, which are strings; this class gives its values no
	 * meaning.
	 */
	private int emblemSpecification;
	private String emblemTemplateCode;
	private String emblemTemplateDesc;
	private String emblemTemplateLineDesc;
	private String productCode;
	private String productDesc;
	private int quantity;
	private String sizeCode;
	private String wearerName;
	private int wearerNumber;
	/** invoice the line is reported with */
	private InvoiceHeader invoiceHeader;
	/**
	 * Year and week are separate ints with no range check, and they play no part in the row
	 * comparison below.
	 */
	private int year;
	private int week;
	private int departmentNumber;
	private String departmentDesc;
	/**
	 * Stored but not compared in equalsProductDepartmentWearer, so rows of different customers
	 * with equal department and wearer numbers compare as matching.
	 */
	private int customerNumber;

	public VEmblemHistory() {
		super();
	}

	public VEmblemHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getDistribPointDesc() {
		return distribPointDesc;
	}

	public void setDistribPointDesc(String distribPointDesc) {
		this.distribPointDesc = distribPointDesc;
	}

	public int getDistribPointNumber() {
		return distribPointNumber;
	}

	public void setDistribPointNumber(int distribPointNumber) {
		this.distribPointNumber = distribPointNumber;
	}

	public int getEmblemSpecification() {
		return emblemSpecification;
	}

	public void setEmblemSpecification(int emblemSpecification) {
		this.emblemSpecification = emblemSpecification;
	}

	public String getEmblemTemplateCode() {
		return emblemTemplateCode;
	}

	public void setEmblemTemplateCode(String emblemTemplateCode) {
		this.emblemTemplateCode = emblemTemplateCode;
	}

	public String getEmblemTemplateDesc() {
		return emblemTemplateDesc;
	}

	public void setEmblemTemplateDesc(String emblemTemplateDesc) {
		this.emblemTemplateDesc = emblemTemplateDesc;
	}

	public String getEmblemTemplateLineDesc() {
		return emblemTemplateLineDesc;
	}

	public void setEmblemTemplateLineDesc(String emblemTemplateLineDesc) {
		this.emblemTemplateLineDesc = emblemTemplateLineDesc;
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

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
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

	public int getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(int customerNumber) {
		this.customerNumber = customerNumber;
	}

	/**
	 * True when the other line is for the same product, department and wearer, so both lines are added up in the report.
	 * A null line never matches.
	 */
	public boolean equalsProductDepartmentWearer(VEmblemHistory other) {
		// The null test comes first, so the short-circuit && never reads other.productCode on a
		// null argument. The size code must also match. For example, rows with product P1, size M,
		// department 3 and wearer 12 match each other, but a P1 row in size L for the same wearer
		// does not. Strings go through ABSUtil.compareStrings, where only a result of 0 counts as
		// equal; numbers are compared with ==.
		return other != null &&
				ABSUtil.compareStrings(productCode, other.productCode) == 0 &&
				ABSUtil.compareStrings(sizeCode, other.sizeCode) == 0 &&
				getDepartmentNumber() == other.getDepartmentNumber() &&
				getWearerNumber() == other.getWearerNumber();
	}
}
