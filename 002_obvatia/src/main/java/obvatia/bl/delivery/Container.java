/*
 * Data holder for a reusable container identified by scanned codes. It holds the container's type,
 * business unit and distribution point references, last scan times, active period, stay and
 * previous stay. Besides getters and setters it offers makeScan, which builds an unsaved
 * ContainerScan from the container's current fields and a user session. The scan is stamped with
 * the current time and the year, week and day number derived from it. makeScan only copies values
 * and changes nothing on the container, so callers moving or restaying a container must update the
 * container's fields themselves.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.UserSession;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Reusable container (cart, bag) identified by a scanned code; tracks where it was delivered
 * last, by which business unit, and how long it stays at the customer.
 */
public class Container extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String primaryID;
	private String secondaryID;
	private ContainerType containerType;
	private BusinessUnit businessUnit;
	/**
	 * The last, owner business unit and owner customer fields are not read by makeScan, which
	 * copies only businessUnit, distributionPoint, stay, prevStay and primaryID.
	 */
	private BusinessUnit lastBusinessUnit;
	private BusinessUnit ownerBusinessUnit;
	private Customer ownerCustomer;
	private DistributionPoint distributionPoint;
	private DistributionPoint lastDistributionPoint;
	private long lastNoteNumber;
	/**
	 * Scan moments are Timestamps with time of day, while dateActive and dateInactive below are
	 * day-only java.sql.Date values.
	 */
	private Timestamp lastOutScanDate;
	private Timestamp lastInScanDate;
	private Date dateActive;
	private Date dateInactive;
	/**
	 * Stored day count with no range check; nothing here computes it from the scan timestamps.
	 */
	private int numberOfDaysAtCustPrev;
	private Stay stay;
	private Stay prevStay;
	private Timestamp stayChangeDate;
	/**
	 * Defaults to false on a new container until a caller sets it.
	 */
	private boolean usedByOtherBU;

	public Container() {
		super();
	}

	public Container(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public BusinessUnit getLastBusinessUnit() {
		return lastBusinessUnit;
	}

	public void setLastBusinessUnit(BusinessUnit lastBusinessUnit) {
		this.lastBusinessUnit = lastBusinessUnit;
	}

	public BusinessUnit getOwnerBusinessUnit() {
		return ownerBusinessUnit;
	}

	public void setOwnerBusinessUnit(BusinessUnit ownerBusinessUnit) {
		this.ownerBusinessUnit = ownerBusinessUnit;
	}

	public Customer getOwnerCustomer() {
		return ownerCustomer;
	}

	public void setOwnerCustomer(Customer ownerCustomer) {
		this.ownerCustomer = ownerCustomer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DistributionPoint getLastDistributionPoint() {
		return lastDistributionPoint;
	}

	public void setLastDistributionPoint(DistributionPoint lastDistributionPoint) {
		this.lastDistributionPoint = lastDistributionPoint;
	}

	public long getLastNoteNumber() {
		return lastNoteNumber;
	}

	public void setLastNoteNumber(long lastNoteNumber) {
		this.lastNoteNumber = lastNoteNumber;
	}

	public Timestamp getLastOutScanDate() {
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public Timestamp getLastInScanDate() {
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public int getNumberOfDaysAtCustPrev() {
		return numberOfDaysAtCustPrev;
	}

	public void setNumberOfDaysAtCustPrev(int numberOfDaysAtCustPrev) {
		this.numberOfDaysAtCustPrev = numberOfDaysAtCustPrev;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(Stay prevStay) {
		this.prevStay = prevStay;
	}

	public Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	public boolean isUsedByOtherBU() {
		return usedByOtherBU;
	}

	public void setUsedByOtherBU(boolean usedByOtherBU) {
		this.usedByOtherBU = usedByOtherBU;
	}

	/**
	 * New scan (not stored yet) of this container with the given transaction type, made now by the
	 * user of the session: it records the container's current stay and distribution point and the
	 * business unit and station of the session.
	 */
	public ContainerScan makeScan(UserSession userSession, long transactionTypeID) {
		// Built with id -1, not a stored id; the scan is only stored when a caller saves it.
		ContainerScan scan = new ContainerScan(-1L);
		// One clock read feeds both timestamps and the calendar fields, so all of them describe
		// the same instant. Without this, a scan made just before midnight could get one day's
		// timestamp and the next day's day number.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		scan.setScanTimestamp(now);
		scan.setTimestamp(now);
		scan.setContainer(this);
		scan.setPrimaryID(primaryID);
		scan.setTransactionTypeID(transactionTypeID);
		scan.setStay(stay);
		scan.setPrevStay(prevStay);
		scan.setDistributionPoint(distributionPoint);
		// The container's own business unit is the default. A session with a business unit
		// overrides it, while a null session or a session without a unit leaves the container's
		// unit in place.
		scan.setBusinessUnit(businessUnit);
		if (userSession != null) {
			if (userSession.getBusinessUnit() != null) {
				scan.setBusinessUnit(userSession.getBusinessUnit());
			}
			// The station code is taken from any non-null session, even one without a business
			// unit; without a session the station stays null.
			scan.setScanStation(userSession.getWorkstationCode());
		}
		// ABSUtil takes a java.util.Date, so the same millisecond value is wrapped once and passed
		// to all three calls.
		java.util.Date today = new java.util.Date(now.getTime());
		scan.setYear(ABSUtil.getYearNumber(today));
		scan.setWeek(ABSUtil.getWeekNumber(today));
		scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
		return scan;
	}
}
