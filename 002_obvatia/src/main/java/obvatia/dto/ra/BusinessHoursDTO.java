/*
 * Describes one day's hours as four time strings plus a day number, all stored as given with no
 * parsing, so the time format and the day numbering are fixed by whoever fills and reads it.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Opening hours of a delivery point for one day of the week, as sent to the route assistant.
 */
public class BusinessHoursDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing checks that the break lies inside the start and end times or that any time is
	 * non-null.
	 */
	private String breakEnd;
	private String breakStart;
	private String endTime;
	private String startTime;
	private int dayNumber;

	public BusinessHoursDTO() {
	}

	public String getBreakEnd() {
		return breakEnd;
	}

	public void setBreakEnd(String breakEnd) {
		this.breakEnd = breakEnd;
	}

	public String getBreakStart() {
		return breakStart;
	}

	public void setBreakStart(String breakStart) {
		this.breakStart = breakStart;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}
}
