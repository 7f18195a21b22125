/*
 * Data holder for one scan of a container. It keeps the container and its code, a transaction type
 * id, the scanning business unit and station, and the distribution point. It also keeps the stay
 * and previous stay at scan time, the scan timestamp and separate year, week and day number
 * fields. Container.makeScan fills these from the container and the session; here there are only
 * getters and setters.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Timestamp;

/**
 * Scan of a container, with the stay before and after the scan.
 */
public class ContainerScan extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Container container;
	/**
	 * The code is copied from the container when the scan is made, so later changes to the
	 * container's code do not alter this scan.
	 */
	private String primaryID;
	/**
	 * Plain long id supplied by the caller of makeScan; no check ties it to a known transaction
	 * type here.
	 */
	private long transactionTypeID;
	private BusinessUnit businessUnit;
	private String scanStation;
	private DistributionPoint distributionPoint;
	private Stay stay;
	private Stay prevStay;
	/**
	 * Year, week and day number sit beside the timestamp and are not derived from it here.
	 * makeScan sets them from the same instant, so code that changes the timestamp must update
	 * them too.
	 */
	private Timestamp scanTimestamp;
	private int year;
	private int week;
	private int dayNo;

	public ContainerScan() {
		super();
	}

	public ContainerScan(long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public long getTransactionTypeID() {
		return transactionTypeID;
	}

	public void setTransactionTypeID(long transactionTypeID) {
		this.transactionTypeID = transactionTypeID;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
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

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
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

	public int getDayNo() {
		return dayNo;
	}

	public void setDayNo(int dayNo) {
		this.dayNo = dayNo;
	}
}
