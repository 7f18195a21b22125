/*
 * Holds the header of one status quo record: the year, week and month it covers, the process and
 * invoice business units, a date, a type and subtype, a total quantity and the linked process job.
 * All members are plain accessors, so no value is derived from another; for example, setting
 * statusQuoDate leaves year, week and month unchanged.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.plant.BusinessUnit;

/**
 * Status quo header of the garment module, with the values its persistence delegate loads and stores.
 */
public class StatusQuoHeader extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Year, week and month are separate ints with no range check; each is 0 until set.
	 */
	private int year;
	private int week;
	private BusinessUnit processBusinessUnit;
	private BusinessUnit invoiceBusinessUnit;
	/**
	 * A java.sql.Date held by reference, so later changes made through its setters to the passed
	 * object show here as well.
	 */
	private Date statusQuoDate;
	private int statusQuoType;
	private int totalQuantity;
	private int month;
	private int subType;
	private AbsLogProcessJob absLogProcessJob;
	/**
	 * Stored apart from processBusinessUnit: setting either one leaves the other as it was, so the
	 * id and the object match only if callers set both.
	 */
	private long processBusinessUnitID;

	public StatusQuoHeader() {
		super();
	}

	public StatusQuoHeader(long id) {
		super(id);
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

	public Date getStatusQuoDate() {
		return statusQuoDate;
	}

	public void setStatusQuoDate(Date statusQuoDate) {
		this.statusQuoDate = statusQuoDate;
	}

	public int getStatusQuoType() {
		return statusQuoType;
	}

	public void setStatusQuoType(int statusQuoType) {
		this.statusQuoType = statusQuoType;
	}

	public int getTotalQuantity() {
		return totalQuantity;
	}

	public void setTotalQuantity(int totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public long getProcessBusinessUnitID() {
		return processBusinessUnitID;
	}

	public void setProcessBusinessUnitID(long processBusinessUnitID) {
		this.processBusinessUnitID = processBusinessUnitID;
	}

}
