package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.util.ABSUtil;

import java.sql.Date;

/**
 * A temporary stop of a standard delivery line: for a period of dates, for weeks of a year, or
 * every year for a range of weeks.
 */
public class TemporaryDeliveryStop extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private StandardDeliveryLine standardDeliveryLine;
	private int temporaryStopEndWeek;
	private int temporaryStopStartWeek;
	private int yearlyStopReturnWeek;
	private boolean tempRentStopWeek;
	private boolean tempRentStopYearWeek;
	private boolean tempStopRentForDate;
	private Date endDate;
	private Date startDate;
	private int temporaryStopEndYear;
	private int temporaryStopEndYearWeek;
	private int temporaryStopStartYear;
	private int temporaryStopStartYearWeek;

	public TemporaryDeliveryStop() {
		super();
	}

	public TemporaryDeliveryStop(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public StandardDeliveryLine getStandardDeliveryLine() {
		return standardDeliveryLine;
	}

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) {
		this.standardDeliveryLine = standardDeliveryLine;
	}

	public int getTemporaryStopEndWeek() {
		return temporaryStopEndWeek;
	}

	public void setTemporaryStopEndWeek(int temporaryStopEndWeek) {
		this.temporaryStopEndWeek = temporaryStopEndWeek;
	}

	public int getTemporaryStopStartWeek() {
		return temporaryStopStartWeek;
	}

	public void setTemporaryStopStartWeek(int temporaryStopStartWeek) {
		this.temporaryStopStartWeek = temporaryStopStartWeek;
	}

	public int getYearlyStopReturnWeek() {
		return yearlyStopReturnWeek;
	}

	public void setYearlyStopReturnWeek(int yearlyStopReturnWeek) {
		this.yearlyStopReturnWeek = yearlyStopReturnWeek;
	}

	public boolean isTempRentStopWeek() {
		return tempRentStopWeek;
	}

	public void setTempRentStopWeek(boolean tempRentStopWeek) {
		this.tempRentStopWeek = tempRentStopWeek;
	}

	public boolean isTempRentStopYearWeek() {
		return tempRentStopYearWeek;
	}

	public void setTempRentStopYearWeek(boolean tempRentStopYearWeek) {
		this.tempRentStopYearWeek = tempRentStopYearWeek;
	}

	public boolean isTempStopRentForDate() {
		return tempStopRentForDate;
	}

	public void setTempStopRentForDate(boolean tempStopRentForDate) {
		this.tempStopRentForDate = tempStopRentForDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getTemporaryStopEndYear() {
		return temporaryStopEndYear;
	}

	public void setTemporaryStopEndYear(int temporaryStopEndYear) {
		this.temporaryStopEndYear = temporaryStopEndYear;
	}

	public int getTemporaryStopEndYearWeek() {
		return temporaryStopEndYearWeek;
	}

	public void setTemporaryStopEndYearWeek(int temporaryStopEndYearWeek) {
		this.temporaryStopEndYearWeek = temporaryStopEndYearWeek;
	}

	public int getTemporaryStopStartYear() {
		return temporaryStopStartYear;
	}

	public void setTemporaryStopStartYear(int temporaryStopStartYear) {
		this.temporaryStopStartYear = temporaryStopStartYear;
	}

	public int getTemporaryStopStartYearWeek() {
		return temporaryStopStartYearWeek;
	}

	public void setTemporaryStopStartYearWeek(int temporaryStopStartYearWeek) {
		this.temporaryStopStartYearWeek = temporaryStopStartYearWeek;
	}

	/**
	 * A stop for a period of dates (start and end date set).
	 */
	public boolean isDateStop() {
		// Only the start date decides the kind. A null end date makes the stop open ended.
		return startDate != null;
	}

	/**
	 * A stop from a week of one year to a week of the same or a later year.
	 */
	public boolean isYearWeekStop() {
		// Both the start year and the start week must be above 0. This test does not exclude a
		// date stop.
		return temporaryStopStartYear > 0 && temporaryStopStartYearWeek > 0;
	}

	/**
	 * A stop that comes back every year, from a start week to an end week (which may lie in the
	 * next year, for example weeks 51 to 2).
	 */
	public boolean isWeekStop() {
		// Only a stop that is neither a date stop nor a year-week stop counts here, so it can
		// never match both coversDate and coversWeek.
		return !isDateStop() && !isYearWeekStop() && temporaryStopStartWeek > 0;
	}

	/**
	 * The date lies in the period of a date stop (both ends included, no end date = open ended).
	 */
	public boolean coversDate(java.util.Date date) {
		if (!isDateStop() || date == null) {
			return false;
		}
		// The start date itself is covered.
		if (ABSUtil.compareSQLDates(startDate, date) > 0) {
			return false;
		}
		// The end date itself is still covered, unlike the inactive date of
		// StandardDeliveryLine.isActive.
		return endDate == null || ABSUtil.compareSQLDates(date, endDate) <= 0;
	}

	/**
	 * The week number lies in the weeks of a yearly week stop.
	 */
	public boolean coversWeek(int week) {
		if (!isWeekStop()) {
			return false;
		}
		// An end week of 0 makes a single-week stop.
		int end = temporaryStopEndWeek > 0 ? temporaryStopEndWeek : temporaryStopStartWeek;
		if (temporaryStopStartWeek <= end) {
			return week >= temporaryStopStartWeek && week <= end;
		}
		// The start lies after the end, so the stop runs over the turn of the year. For example,
		// weeks 51 to 2 cover weeks 51, 52, 53, 1 and 2.
		return week >= temporaryStopStartWeek || week <= end;
	}

	/**
	 * The week of the year lies in the period of a year-week stop (no end year = open ended).
	 */
	public boolean coversYearWeek(int year, int week) {
		if (!isYearWeekStop()) {
			return false;
		}
		// YYYYWW keeps the order of weeks across years while the week stays below 100. For
		// example, 202352 is less than 202401.
		int value = year * 100 + week;
		int start = temporaryStopStartYear * 100 + temporaryStopStartYearWeek;
		if (value < start) {
			return false;
		}
		// An end year of 0 or below leaves the stop open ended, and the end week is then ignored.
		if (temporaryStopEndYear <= 0) {
			return true;
		}
		return value <= temporaryStopEndYear * 100 + temporaryStopEndYearWeek;
	}
}
