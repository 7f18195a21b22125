/*
 * Holds one batch of a business unit: year, week and number, state and origin codes, closing data,
 * customer, route, dates, and counts and percentages about its delivery notes. Most members are
 * plain accessors filled by whoever loads the batch. getBatchProductionCode chooses between the
 * batch code and the batch number for display. The two static helpers turn status and origin
 * numbers into text through a resource bundle, and fall back to the number itself.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Batch of residential laundry: the notes of one year, week and batch number, processed
 * together in a business unit.
 */
public class Batch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private int year;
	private int week;
	/**
	 * Printed by getBatchProductionCode whenever the batch code is not used.
	 */
	private long batchNumber;
	private Day day;
	private Date batchDate;
	/**
	 * Turned into text by getOriginDescription through the bundle key "origin_" followed by the
	 * number.
	 */
	private int origin;
	/**
	 * Turned into text by getStatusDescription through the bundle key "status_" followed by the
	 * number.
	 */
	private int status;
	private boolean extrahandling;
	/**
	 * Another Batch held as given, so chains of master batches can be stored; no code here follows
	 * them.
	 */
	private Batch bulkMasterBatch;
	private Date closingDate;
	private SysUserProfile closingUser;
	private Customer customer;
	private Employee employee;
	/**
	 * May be null or blank; in either case the production code falls back to the batch number.
	 */
	private String batchCode;
	private BatchColor batchColor;
	private Route route;
	/**
	 * A Timestamp, unlike the Date fields, so it keeps the time of day.
	 */
	private Timestamp directInvoiceTimestamp;
	private Date deliveryDate;
	private int sequenceNumber;
	private String remark;
	private boolean infection;
	/**
	 * Together with the minimum delivery date, these are summary values supplied from outside; the
	 * batch does not compute them from its notes.
	 */
	private int noOfDistinctClientDeliveryNoteDeliveryDates;
	private Date minClientDeliveryNoteDeliveryDate;
	/**
	 * Held as doubles with no range check here, so values outside 0 to 100 are stored as given.
	 */
	private double percentageSorted;
	private double percentageOutscanned;
	private int countDelNote;
	private int rdnStatus;
	private boolean presortBatch;

	public Batch() {
		super();
	}

	public Batch(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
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

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isExtrahandling() {
		return extrahandling;
	}

	public void setExtrahandling(boolean extrahandling) {
		this.extrahandling = extrahandling;
	}

	public Batch getBulkMasterBatch() {
		return bulkMasterBatch;
	}

	public void setBulkMasterBatch(Batch bulkMasterBatch) {
		this.bulkMasterBatch = bulkMasterBatch;
	}

	public Date getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Date closingDate) {
		this.closingDate = closingDate;
	}

	public SysUserProfile getClosingUser() {
		return closingUser;
	}

	public void setClosingUser(SysUserProfile closingUser) {
		this.closingUser = closingUser;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public String getBatchCode() {
		return batchCode;
	}

	public void setBatchCode(String batchCode) {
		this.batchCode = batchCode;
	}

	public BatchColor getBatchColor() {
		return batchColor;
	}

	public void setBatchColor(BatchColor batchColor) {
		this.batchColor = batchColor;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Timestamp getDirectInvoiceTimestamp() {
		return directInvoiceTimestamp;
	}

	public void setDirectInvoiceTimestamp(Timestamp directInvoiceTimestamp) {
		this.directInvoiceTimestamp = directInvoiceTimestamp;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isInfection() {
		return infection;
	}

	public void setInfection(boolean infection) {
		this.infection = infection;
	}

	public int getNoOfDistinctClientDeliveryNoteDeliveryDates() {
		return noOfDistinctClientDeliveryNoteDeliveryDates;
	}

	public void setNoOfDistinctClientDeliveryNoteDeliveryDates(int noOfDistinctClientDeliveryNoteDeliveryDates) {
		this.noOfDistinctClientDeliveryNoteDeliveryDates = noOfDistinctClientDeliveryNoteDeliveryDates;
	}

	public Date getMinClientDeliveryNoteDeliveryDate() {
		return minClientDeliveryNoteDeliveryDate;
	}

	public void setMinClientDeliveryNoteDeliveryDate(Date minClientDeliveryNoteDeliveryDate) {
		this.minClientDeliveryNoteDeliveryDate = minClientDeliveryNoteDeliveryDate;
	}

	public double getPercentageSorted() {
		return percentageSorted;
	}

	public void setPercentageSorted(double percentageSorted) {
		this.percentageSorted = percentageSorted;
	}

	public double getPercentageOutscanned() {
		return percentageOutscanned;
	}

	public void setPercentageOutscanned(double percentageOutscanned) {
		this.percentageOutscanned = percentageOutscanned;
	}

	public int getCountDelNote() {
		return countDelNote;
	}

	public void setCountDelNote(int countDelNote) {
		this.countDelNote = countDelNote;
	}

	public int getRdnStatus() {
		return rdnStatus;
	}

	public void setRdnStatus(int rdnStatus) {
		this.rdnStatus = rdnStatus;
	}

	public boolean isPresortBatch() {
		return presortBatch;
	}

	public void setPresortBatch(boolean presortBatch) {
		this.presortBatch = presortBatch;
	}

	/**
	 * Code by which the batch is shown in production, chosen by the plant setting BATCHCODEUSAGE:
	 * 1 gives the batch code (the batch number when no code is set), any other value the batch
	 * number.
	 */
	public String getBatchProductionCode(int batchCodeUsage) {
		// The blank test trims, but the code is returned untrimmed. Example: setting 1 with code
		// "A12" gives "A12"; setting 1 with code "   " gives "57" for batch number 57; setting 2
		// gives "57" whatever the code.
		if (batchCodeUsage == 1 && batchCode != null && batchCode.trim().length() > 0) {
			return batchCode;
		}
		// Reached for any setting other than 1 and for a null or blank code.
		return String.valueOf(batchNumber);
	}

	/**
	 * Text of a batch status from the bundle (key "status_" + status); the number itself when the
	 * bundle has no text for it.
	 */
	public static String getStatusDescription(int status, ABSResourceBundle res) {
		// Example: status 3 looks up "status_3"; a negative status gives a key such as
		// "status_-1".
		return describe("status_" + status, status, res);
	}

	/**
	 * Text of a batch origin from the bundle (key "origin_" + origin); the number itself when the
	 * bundle has no text for it.
	 */
	public static String getOriginDescription(int origin, ABSResourceBundle res) {
		return describe("origin_" + origin, origin, res);
	}

	/**
	 * Shared by both descriptions, so the status and origin texts fall back in the same way.
	 */
	private static String describe(String key, int value, ABSResourceBundle res) {
		// A null bundle, or a bundle without the key, gives the plain number, for example "3".
		if (res != null && res.containsKey(key)) {
			return res.getString(key);
		}
		return String.valueOf(value);
	}
}
