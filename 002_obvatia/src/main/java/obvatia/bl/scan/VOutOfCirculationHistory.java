/*
 * Holds one residual value row for an invoice appendix report for an item taken out of
 * circulation. A row carries the in and out of circulation dates, product, reason, residual value
 * and the percentage to charge, plus wearer, department, invoice header, year and week. Unlike the
 * emblem and issue rows, it has no comparison method. Most fields use all-lowercase names, and
 * their accessors keep that spelling, for example getTobechargedpercentage.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;

import java.sql.Date;

/**
 * Residual value line (out of circulation) of the invoice appendix report.
 */
public class VOutOfCirculationHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

	private static final long serialVersionUID = 1L;

	/**
	 * Both dates are java.sql.Date, so they carry only the day; nothing checks that the out date
	 * comes after the in date.
	 */
	private Date incircdate;
	private Date outofcircdate;
	private String productcode;
	private String productdesc;
	/**
	 * Reason code and description are plain strings here, not a ReasonCode object.
	 */
	private String reasoncode;
	private String reasondesc;
	/**
	 * Residual value and percentage are stored side by side; no charged amount is computed from
	 * them or held in this class.
	 */
	private double residualvalue;
	private double tobechargedpercentage;
	private String wearerName;
	private int wearerNumber;
	/** invoice the line is reported with */
	private InvoiceHeader invoiceHeader;
	/**
	 * Year and week are plain ints with no range check.
	 */
	private int year;
	private int week;
	private int departmentNumber;
	private String departmentDesc;

	public VOutOfCirculationHistory() {
		super();
	}

	public VOutOfCirculationHistory(long id) {
		super(id);
	}

	public Date getIncircdate() {
		return incircdate;
	}

	public void setIncircdate(Date incircdate) {
		this.incircdate = incircdate;
	}

	public Date getOutofcircdate() {
		return outofcircdate;
	}

	public void setOutofcircdate(Date outofcircdate) {
		this.outofcircdate = outofcircdate;
	}

	public String getProductcode() {
		return productcode;
	}

	public void setProductcode(String productcode) {
		this.productcode = productcode;
	}

	public String getProductdesc() {
		return productdesc;
	}

	public void setProductdesc(String productdesc) {
		this.productdesc = productdesc;
	}

	public String getReasoncode() {
		return reasoncode;
	}

	public void setReasoncode(String reasoncode) {
		this.reasoncode = reasoncode;
	}

	public String getReasondesc() {
		return reasondesc;
	}

	public void setReasondesc(String reasondesc) {
		this.reasondesc = reasondesc;
	}

	public double getResidualvalue() {
		return residualvalue;
	}

	public void setResidualvalue(double residualvalue) {
		this.residualvalue = residualvalue;
	}

	public double getTobechargedpercentage() {
		return tobechargedpercentage;
	}

	public void setTobechargedpercentage(double tobechargedpercentage) {
		this.tobechargedpercentage = tobechargedpercentage;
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
}
