/*
 * Reports the packing progress of one route to the Packing Assistant app: packed and parked
 * shares, route identity and a packing deadline, as a plain serializable bean.
 */
package obvatia.dto.pa;

import java.io.Serializable;

/**
 * PA route control data exchanged with the Packing Assistant app.
 */
public class PARouteControlDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both percentages are whole ints with no range check, so values outside 0 to 100 pass through
	 * unchanged, and nothing keeps their sum at or below 100.
	 */
	private int packedPercent;
	private int parkedPercent;
	private long routeControlId;
	private String routeDescription;
	private long routeNumber;
	/**
	 * An int, not a date or time type; its unit and format are fixed by whoever fills it.
	 */
	private int packingDeadline;

	public PARouteControlDTO() {
	}

	public int getPackedPercent() {
		return packedPercent;
	}

	public void setPackedPercent(int packedPercent) {
		this.packedPercent = packedPercent;
	}

	public int getParkedPercent() {
		return parkedPercent;
	}

	public void setParkedPercent(int parkedPercent) {
		this.parkedPercent = parkedPercent;
	}

	public long getRouteControlId() {
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId) {
		this.routeControlId = routeControlId;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public long getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public int getPackingDeadline() {
		return packingDeadline;
	}

	public void setPackingDeadline(int packingDeadline) {
		this.packingDeadline = packingDeadline;
	}
}
