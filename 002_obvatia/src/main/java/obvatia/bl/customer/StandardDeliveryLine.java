package obvatia.bl.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The standard delivery of a product to a distribution point: amounts per day, delivery scheme,
 * season and temporary delivery stops.
 */
public class StandardDeliveryLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The only typed list of the line. The other lists are raw and are filtered by type where they
	 * are read.
	 */
	private ArrayList<AmountPerDay> allAmounts = new ArrayList<>();
	/**
	 * Raw list. getAllAmountsDetails(int) only returns its StandardDeliveryAmntDetails elements.
	 */
	private ArrayList allAmountsDetails = new ArrayList();
	private ArrayList allDeliveryWeeksPerYear = new ArrayList();
	private int changeFlags;
	private Date dateActive;
	private int dateActiveWeek;
	private Date dateInactive;
	private CustomerDeliverySchemePerWeek deliveryScheme;
	private int fixedRentQuantity;
	private int freeQtyFrequency;
	private String location;
	private double noShifts;
	private ProductListPerCustomer productListPerCustomer;
	private long productListPerCustomerID;
	private ProductListPerDistributionPoint productListPerDistrPoint;
	private int qtyFreeOfCharge;
	private String remarkForPackingInstructions;
	private Date renewalEndDate;
	private long renewalStandardDeliveryLineID;
	private Date renewalStartDate;
	private int rqaDTO;
	private Season season;
	private StandardDelivery standardDelivery;
	/**
	 * Stops flagged 'D', and elements that are not TemporaryDeliveryStop, are skipped by every
	 * stop lookup.
	 */
	private ArrayList temporaryDeliveryStops = new ArrayList();
	private boolean averageBasedStandard;
	private boolean renewal;
	private int total;
	private ArrayList allRelatedLines = new ArrayList();

	public StandardDeliveryLine() {
		super();
	}

	public StandardDeliveryLine(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ArrayList<AmountPerDay> getAllAmounts() {
		return allAmounts;
	}

	public void setAllAmounts(ArrayList<AmountPerDay> allAmounts) {
		this.allAmounts = allAmounts;
	}

	public ArrayList getAllAmountsDetails() {
		return allAmountsDetails;
	}

	public void setAllAmountsDetails(ArrayList allAmountsDetails) {
		this.allAmountsDetails = allAmountsDetails;
	}

	public ArrayList getAllDeliveryWeeksPerYear() {
		return allDeliveryWeeksPerYear;
	}

	public void setAllDeliveryWeeksPerYear(ArrayList allDeliveryWeeksPerYear) {
		this.allDeliveryWeeksPerYear = allDeliveryWeeksPerYear;
	}

	public int getChangeFlags() {
		return changeFlags;
	}

	public void setChangeFlags(int changeFlags) {
		this.changeFlags = changeFlags;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public int getDateActiveWeek() {
		return dateActiveWeek;
	}

	public void setDateActiveWeek(int dateActiveWeek) {
		this.dateActiveWeek = dateActiveWeek;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public CustomerDeliverySchemePerWeek getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(CustomerDeliverySchemePerWeek deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public int getFixedRentQuantity() {
		return fixedRentQuantity;
	}

	public void setFixedRentQuantity(int fixedRentQuantity) {
		this.fixedRentQuantity = fixedRentQuantity;
	}

	public int getFreeQtyFrequency() {
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency) {
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public double getNoShifts() {
		return noShifts;
	}

	public void setNoShifts(double noShifts) {
		this.noShifts = noShifts;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public long getProductListPerCustomerID() {
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID) {
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public ProductListPerDistributionPoint getProductListPerDistrPoint() {
		return productListPerDistrPoint;
	}

	public void setProductListPerDistrPoint(ProductListPerDistributionPoint productListPerDistrPoint) {
		this.productListPerDistrPoint = productListPerDistrPoint;
	}

	public int getQtyFreeOfCharge() {
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(int qtyFreeOfCharge) {
		this.qtyFreeOfCharge = qtyFreeOfCharge;
	}

	public String getRemarkForPackingInstructions() {
		return remarkForPackingInstructions;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions) {
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	public Date getRenewalEndDate() {
		return renewalEndDate;
	}

	public void setRenewalEndDate(Date renewalEndDate) {
		this.renewalEndDate = renewalEndDate;
	}

	public long getRenewalStandardDeliveryLineID() {
		return renewalStandardDeliveryLineID;
	}

	public void setRenewalStandardDeliveryLineID(long renewalStandardDeliveryLineID) {
		this.renewalStandardDeliveryLineID = renewalStandardDeliveryLineID;
	}

	public Date getRenewalStartDate() {
		return renewalStartDate;
	}

	public void setRenewalStartDate(Date renewalStartDate) {
		this.renewalStartDate = renewalStartDate;
	}

	public int getRqaDTO() {
		return rqaDTO;
	}

	public void setRqaDTO(int rqaDTO) {
		this.rqaDTO = rqaDTO;
	}

	public Season getSeason() {
		return season;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	public StandardDelivery getStandardDelivery() {
		return standardDelivery;
	}

	public void setStandardDelivery(StandardDelivery standardDelivery) {
		this.standardDelivery = standardDelivery;
	}

	public ArrayList getTemporaryDeliveryStops() {
		return temporaryDeliveryStops;
	}

	public void setTemporaryDeliveryStops(ArrayList temporaryDeliveryStops) {
		this.temporaryDeliveryStops = temporaryDeliveryStops;
	}

	public boolean isAverageBasedStandard() {
		return averageBasedStandard;
	}

	public void setAverageBasedStandard(boolean averageBasedStandard) {
		this.averageBasedStandard = averageBasedStandard;
	}

	public boolean isRenewal() {
		return renewal;
	}

	public void setRenewal(boolean renewal) {
		this.renewal = renewal;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public ArrayList getAllRelatedLines() {
		return allRelatedLines;
	}

	public void setAllRelatedLines(ArrayList allRelatedLines) {
		this.allRelatedLines = allRelatedLines;
	}

	/**
	 * Active on the date: started on or before it and not yet inactive (the inactive date itself
	 * no longer counts). A line without start date is not active.
	 */
	public boolean isActive(java.util.Date date) {
		// A null date, or a line without a start date, is never active.
		if (date == null || dateActive == null) {
			return false;
		}
		// The start date itself counts as active.
		if (ABSUtil.compareSQLDates(dateActive, date) > 0) {
			return false;
		}
		// The check is strict, so the line is no longer active on the inactive date itself. A
		// TemporaryDeliveryStop's end date, by contrast, still counts.
		return dateInactive == null || ABSUtil.compareSQLDates(date, dateInactive) < 0;
	}

	/**
	 * The date stop (stop for a period of dates) that holds the date, or null.
	 */
	public TemporaryDeliveryStop getDateStop(java.util.Date date) {
		// When stops overlap, the first one in list order wins.
		for (TemporaryDeliveryStop stop : activeStops()) {
			if (stop.coversDate(date)) {
				return stop;
			}
		}
		return null;
	}

	/**
	 * The yearly week stop that holds the week of the date, or null.
	 */
	public TemporaryDeliveryStop getWeekStop(java.util.Date date) {
		// Only the week number is used, because a yearly week stop applies to that week in every
		// year.
		return date == null ? null : getWeekStop(ABSUtil.getWeekNumber(date));
	}

	private TemporaryDeliveryStop getWeekStop(int week) {
		for (TemporaryDeliveryStop stop : activeStops()) {
			if (stop.coversWeek(week)) {
				return stop;
			}
		}
		return null;
	}

	/**
	 * The year-week stop that holds the week (and its year) of the date, or null.
	 */
	public TemporaryDeliveryStop getYearWeekStop(java.util.Date date) {
		// The year and the week are both taken from the same date through ABSUtil.
		return date == null ? null : getYearWeekStop(ABSUtil.getYearNumberOfWeek(date), ABSUtil.getWeekNumber(date));
	}

	private TemporaryDeliveryStop getYearWeekStop(int year, int week) {
		for (TemporaryDeliveryStop stop : activeStops()) {
			if (stop.coversYearWeek(year, week)) {
				return stop;
			}
		}
		return null;
	}

	public boolean hasDateStop(java.util.Date date) {
		return getDateStop(date) != null;
	}

	public boolean hasWeekStop(java.util.Date date) {
		return getWeekStop(date) != null;
	}

	public boolean hasWeekStop(int week) {
		return getWeekStop(week) != null;
	}

	public boolean hasYearWeekStop(java.util.Date date) {
		return getYearWeekStop(date) != null;
	}

	public boolean hasYearWeekStop(int year, int week) {
		return getYearWeekStop(year, week) != null;
	}

	/**
	 * First day (the start date, or the Monday of the start week) of the stop that holds the date;
	 * null when no stop holds it. A date stop wins over a year-week stop, which wins over a yearly
	 * week stop.
	 */
	public Date getFirstStopDate(java.util.Date date) {
		TemporaryDeliveryStop stop = getDateStop(date);
		if (stop != null) {
			return stop.getStartDate();
		}
		stop = getYearWeekStop(date);
		if (stop != null) {
			// Returns the Monday of the stop's start week, which can lie weeks before the asked
			// date.
			return mondayOfWeek(stop.getTemporaryStopStartYear(), stop.getTemporaryStopStartYearWeek());
		}
		stop = getWeekStop(date);
		if (stop != null) {
			int year = ABSUtil.getYearNumberOfWeek(date);
			// a stop over the turn of the year (for example weeks 51 to 2) started the year before
			if (stop.getTemporaryStopStartWeek() > ABSUtil.getWeekNumber(date)) {
				year--;
			}
			return mondayOfWeek(year, stop.getTemporaryStopStartWeek());
		}
		return null;
	}

	/**
	 * Weeks of the year, from fromWeek to toWeek, in which rent is charged for this line, as
	 * YYYYWW values (for example 202405). A week is left out when the delivery scheme of the line
	 * does not deliver in it (a scheme with frequency n delivers every n-th week from its offset
	 * week) or when a temporary stop that also stops the rent holds it.
	 */
	public ArrayList<Integer> getDeliveryRentWeeksInRange(int year, int fromWeek, int toWeek) {
		ArrayList<Integer> weeks = new ArrayList<Integer>();
		for (int week = fromWeek; week <= toWeek; week++) {
			// With no scheme, or a frequency of 0 or 1, every week in the range is a delivery
			// week.
			if (deliveryScheme != null && deliveryScheme.getFrequency() > 1) {
				// For example, with frequency 2 and offset week 3, weeks 3, 5 and 7 are kept and
				// weeks 4 and 6 are left out. For weeks before the offset, Java's % gives a
				// negative remainder, which is still non-zero. So week 2 gives -1 and is left out,
				// and week 1 gives 0 and is kept.
				int offset = (week - deliveryScheme.getOffsetWeek()) % deliveryScheme.getFrequency();
				if (offset != 0) {
					continue;
				}
			}
			// Only year-week and yearly week stops are checked here. A stop without its rent flag
			// still leaves the week charged.
			TemporaryDeliveryStop yearWeekStop = getYearWeekStop(year, week);
			// Only the first covering stop in list order is asked for its rent flag.
			if (yearWeekStop != null && yearWeekStop.isTempRentStopYearWeek()) {
				continue;
			}
			TemporaryDeliveryStop weekStop = getWeekStop(week);
			if (weekStop != null && weekStop.isTempRentStopWeek()) {
				continue;
			}
			// For example, year 2024 and week 5 give 202405. A fromWeek greater than toWeek gives
			// an empty list.
			weeks.add(Integer.valueOf(year * 100 + week));
		}
		return weeks;
	}

	/**
	 * The temporary stops of the line that are not marked for deletion.
	 */
	private ArrayList<TemporaryDeliveryStop> activeStops() {
		// Builds a new list on every call, so changing it does not change the line's own stops.
		ArrayList<TemporaryDeliveryStop> stops = new ArrayList<TemporaryDeliveryStop>();
		if (temporaryDeliveryStops == null) {
			return stops;
		}
		for (Object element : temporaryDeliveryStops) {
			// Stops flagged 'D' no longer count, even before they are deleted from the database.
			if (element instanceof TemporaryDeliveryStop && ((TemporaryDeliveryStop) element).getDbFlag() != 'D') {
				stops.add((TemporaryDeliveryStop) element);
			}
		}
		return stops;
	}

	/**
	 * Monday of the ISO week of the year.
	 */
	private static Date mondayOfWeek(int year, int week) {
		Calendar calendar = new GregorianCalendar();
		// Clears every field, so no part of the current time is carried over. The result is
		// midnight, local time.
		calendar.clear();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// Monday as the first day and at least 4 days in week 1 give ISO week numbering.
		calendar.setMinimalDaysInFirstWeek(4);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.WEEK_OF_YEAR, week);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return new Date(calendar.getTimeInMillis());
	}

	/**
	 * The amount details (single numbered items) of the given day number (1 = Monday).
	 */
	public ArrayList<StandardDeliveryAmntDetails> getAllAmountsDetails(int dayNumber) {
		ArrayList<StandardDeliveryAmntDetails> details = new ArrayList<StandardDeliveryAmntDetails>();
		if (allAmountsDetails == null) {
			return details;
		}
		for (Object element : allAmountsDetails) {
			// Elements that are not StandardDeliveryAmntDetails are skipped, and a null list gives
			// an empty result.
			if (element instanceof StandardDeliveryAmntDetails && ((StandardDeliveryAmntDetails) element).getDayID() == dayNumber) {
				details.add((StandardDeliveryAmntDetails) element);
			}
		}
		return details;
	}

	/**
	 * Same unique key as the other line: same distribution point product line, same season and
	 * same start date.
	 */
	public boolean equalsOnUniqueIndex(StandardDeliveryLine other) {
		if (other == null) {
			return false;
		}
		// A missing distribution point product line counts as ID 0, so two lines without one match
		// on this part.
		long point = productListPerDistrPoint != null ? productListPerDistrPoint.getID() : 0;
		long otherPoint = other.productListPerDistrPoint != null ? other.productListPerDistrPoint.getID() : 0;
		// A missing season also counts as 0, so two lines without a season match on this part.
		long seasonID = season != null ? season.getID() : 0;
		long otherSeasonID = other.season != null ? other.season.getID() : 0;
		// Two lines that both have no start date count as starting on the same date.
		boolean sameStart = dateActive == null ? other.dateActive == null
				: other.dateActive != null && ABSUtil.compareSQLDates(dateActive, other.dateActive) == 0;
		return point == otherPoint && seasonID == otherSeasonID && sameStart;
	}
}
