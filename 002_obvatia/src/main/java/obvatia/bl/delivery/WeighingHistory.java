/*
 * Plain persistent value holder for one statistics record of weighed soil and clean weight.
 * PersistentObject supplies the identity, and each field is set and read through its own accessor
 * pair, with no checks and no derived values. The record ties a customer, department and
 * distribution point, all reached through link objects, to a weighing category, two business units
 * and a date.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;

import java.sql.Date;

/**
 * Weighed soil and clean weight of a customer's department for a weighing category and date,
 * kept for statistics.
 */
public class WeighingHistory extends PersistentObject {

	/**
	 * Fixed serial version id: Java serialization compares it on reading, so a stream written by a
	 * class with another id is rejected.
	 */
	private static final long serialVersionUID = 1L;

	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private WeighingCategoryLink weighingCategoryLink;
	/**
	 * Separate business units for processing and invoicing; nothing here ties one to the other, so
	 * they may differ or be the same object.
	 */
	private BusinessUnit processBusinessUnit;
	private BusinessUnit invoiceBusinessUnit;
	/**
	 * The date and the day number, week and year below are stored independently, and no setter
	 * derives one from another, so the caller must keep them consistent.
	 */
	private Date weighingDate;
	private int dayNumber;
	private int week;
	private int year;
	/**
	 * Weights are doubles with no unit or sign check; whatever the caller sets is stored as is,
	 * and both start at 0.0.
	 */
	private double soilWeight;
	private double cleanWeight;

	/**
	 * Leaves all references null and all numbers zero; the id is whatever PersistentObject's
	 * no-argument constructor gives.
	 */
	public WeighingHistory() {
		super();
	}

	/**
	 * For a record whose id is already known; the id is handed to PersistentObject.
	 */
	public WeighingHistory(long id) {
		super(id);
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public WeighingCategoryLink getWeighingCategoryLink() {
		return weighingCategoryLink;
	}

	public void setWeighingCategoryLink(WeighingCategoryLink weighingCategoryLink) {
		this.weighingCategoryLink = weighingCategoryLink;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public Date getWeighingDate() {
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public double getSoilWeight() {
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight) {
		this.soilWeight = soilWeight;
	}

	public double getCleanWeight() {
		return cleanWeight;
	}

	public void setCleanWeight(double cleanWeight) {
		this.cleanWeight = cleanWeight;
	}
}
