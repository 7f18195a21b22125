/*
 * Serializable graph point for one workstation and interval: workstation id, item count and the
 * interval bounds as strings.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * Number of items scanned by an unattended workstation in one time interval.
 */
public class ReaderViewWorkstationGraphValueDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The workstation id is an int here, defaulting to 0.
	 */
	private int workStationID;
	private int quantity;
	private String xAxisIntervalStartTime;
	private String xAxisIntervalEndTime;

	public ReaderViewWorkstationGraphValueDTO() {
	}

	public int getWorkStationID() {
		return workStationID;
	}

	public void setWorkStationID(int workStationID) {
		this.workStationID = workStationID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getXAxisIntervalStartTime() {
		return xAxisIntervalStartTime;
	}

	public void setXAxisIntervalStartTime(String xAxisIntervalStartTime) {
		this.xAxisIntervalStartTime = xAxisIntervalStartTime;
	}

	public String getXAxisIntervalEndTime() {
		return xAxisIntervalEndTime;
	}

	public void setXAxisIntervalEndTime(String xAxisIntervalEndTime) {
		this.xAxisIntervalEndTime = xAxisIntervalEndTime;
	}

	/**
	 * Writes the same field as setXAxisIntervalStartTime; JavaBeans introspection reads that one
	 * as property XAxisIntervalStartTime and this one as xAxisIntervalStartTime, so the field can
	 * be set under either name.
	 */
	public void setxAxisIntervalStartTime(String xAxisIntervalStartTime) {
		this.xAxisIntervalStartTime = xAxisIntervalStartTime;
	}

	/**
	 * Same pairing as above for the end time: both spellings write xAxisIntervalEndTime.
	 */
	public void setxAxisIntervalEndTime(String xAxisIntervalEndTime) {
		this.xAxisIntervalEndTime = xAxisIntervalEndTime;
	}
}
