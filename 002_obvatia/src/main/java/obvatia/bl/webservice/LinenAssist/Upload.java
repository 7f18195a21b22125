/*
 * Carries one upload as a serializable bean: customer ID, day number, route ID, count date as
 * text, a writeXML flag and an array of department counts.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Counts sent by the linen assistant for one customer, count day and route.
 */
public class Upload implements Serializable {

	private static final long serialVersionUID = 1L;

	private long custID;
	private int dayNr;
	private long routeID;
	private String countDate;
	/**
	 * Defaults to false until a caller sets it.
	 */
	private boolean writeXML;
	/**
	 * Unlike the list fields elsewhere, this array has no initializer. getDepts returns null until
	 * setDepts is called, so check for null before looping over it.
	 */
	private DeptU[] depts;

	public Upload() {
	}

	public long getCustID() {
		return custID;
	}

	public void setCustID(long custID) {
		this.custID = custID;
	}

	public int getDayNr() {
		return dayNr;
	}

	public void setDayNr(int dayNr) {
		this.dayNr = dayNr;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public String getCountDate() {
		return countDate;
	}

	public void setCountDate(String countDate) {
		this.countDate = countDate;
	}

	public boolean getWriteXML() {
		return writeXML;
	}

	public void setWriteXML(boolean writeXML) {
		this.writeXML = writeXML;
	}

	public DeptU[] getDepts() {
		return depts;
	}

	public void setDepts(DeptU[] depts) {
		this.depts = depts;
	}
}
