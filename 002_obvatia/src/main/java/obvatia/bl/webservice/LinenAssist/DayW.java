/*
 * Holds one count day of a download by its ID, day number, description and route list. The
 * two-argument constructor sets the ID and number and leaves the description null and the route
 * list empty.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Count day of a linen assistant download, with its routes (RouteW).
 */
public class DayW implements Serializable {

	private static final long serialVersionUID = 1L;

	private long dayID;
	/**
	 * A byte, so only -128 to 127 fit; callers holding an int must cast.
	 */
	private byte dayNr;
	private String dayDesc;
	private ArrayList routesArray = new ArrayList();

	public DayW() {
	}

	public DayW(long dayID, byte dayNr) {
		this.dayID = dayID;
		this.dayNr = dayNr;
	}

	public long getDayID() {
		return dayID;
	}

	public void setDayID(long dayID) {
		this.dayID = dayID;
	}

	public byte getDayNr() {
		return dayNr;
	}

	public void setDayNr(byte dayNr) {
		this.dayNr = dayNr;
	}

	public String getDayDesc() {
		return dayDesc;
	}

	public void setDayDesc(String dayDesc) {
		this.dayDesc = dayDesc;
	}

	public ArrayList getRoutesArray() {
		return routesArray;
	}

	public void setRoutesArray(ArrayList routesArray) {
		this.routesArray = routesArray;
	}
}
