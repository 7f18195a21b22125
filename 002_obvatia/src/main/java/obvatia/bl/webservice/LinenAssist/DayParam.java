/*
 * Holds one count day of a download: its ID, a day number, a description and a list of routes.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Count day of a download (older interface), with its routes.
 */
public class DayParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long dayID;
	/**
	 * Stored as a byte, so a value must fit in -128 to 127; a caller holding an int must cast it.
	 */
	private byte dayNumber;
	private String dayDescription;
	/**
	 * Empty raw list at construction, handed out live by getRoutesArray.
	 */
	private ArrayList routesArray = new ArrayList();

	public DayParam() {
	}

	public long getDayID() {
		return dayID;
	}

	public void setDayID(long dayID) {
		this.dayID = dayID;
	}

	public byte getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber) {
		this.dayNumber = dayNumber;
	}

	public String getDayDescription() {
		return dayDescription;
	}

	public void setDayDescription(String dayDescription) {
		this.dayDescription = dayDescription;
	}

	public ArrayList getRoutesArray() {
		return routesArray;
	}

	public void setRoutesArray(ArrayList routesArray) {
		this.routesArray = routesArray;
	}
}
