/*
 * Holds counters for one workstation on a count date: the batch total, the current batch number
 * and weight, and the day total, as a mutable bean on PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Count info as loaded and stored by its persistence delegate.
 */
public class CountInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int batchTotal;
	/**
	 * A java.sql.Date, which JDBC maps to a SQL DATE without time of day; null until set.
	 */
	private Date countDate;
	private String currentBatchNo;
	private double currentBatchWeight;
	private long dayTotal;
	/**
	 * Only the workstation's ID is kept, not a Workstation object as DialogUseLog holds; 0 until
	 * set.
	 */
	private long workStationID;

	public CountInfo() {
		super();
	}

	public CountInfo(long id) {
		super(id);
	}

	public int getBatchTotal() {
		return batchTotal;
	}

	public void setBatchTotal(int batchTotal) {
		this.batchTotal = batchTotal;
	}

	public Date getCountDate() {
		return countDate;
	}

	public void setCountDate(Date countDate) {
		this.countDate = countDate;
	}

	public String getCurrentBatchNo() {
		return currentBatchNo;
	}

	public void setCurrentBatchNo(String currentBatchNo) {
		this.currentBatchNo = currentBatchNo;
	}

	public double getCurrentBatchWeight() {
		return currentBatchWeight;
	}

	public void setCurrentBatchWeight(double currentBatchWeight) {
		this.currentBatchWeight = currentBatchWeight;
	}

	public long getDayTotal() {
		return dayTotal;
	}

	public void setDayTotal(long dayTotal) {
		this.dayTotal = dayTotal;
	}

	public long getWorkStationID() {
		return workStationID;
	}

	public void setWorkStationID(long workStationID) {
		this.workStationID = workStationID;
	}

}
