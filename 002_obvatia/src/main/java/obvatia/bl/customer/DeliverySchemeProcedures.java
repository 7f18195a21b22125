package obvatia.bl.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.Main;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Answers the route and delivery date questions of a customer: on which dates the customer is
 * visited (its delivery schemes per day of the week, every n-th week from an offset week), the
 * next delivery date from a date on, and the route stop that serves the customer on a date.
 * <p>
 * Day ids are the ABS day numbers (Monday = 1 ... Sunday = 7). A date is a delivery date of a
 * scheme when the week of the date is a delivery week of the scheme.
 * <p>
 * The bean is a prototype: it remembers the delivery scheme of the last date or route stop it
 * found ({@link #getDeliveryScheme()}), so every caller gets its own instance.
 */
@Service
@Scope("prototype")
public class DeliverySchemeProcedures {

	private static final Logger log = Logger.getLogger(DeliverySchemeProcedures.class);

	/**
	 * How many days ahead a next delivery date is searched for: two years covers every scheme
	 * frequency of up to 52 weeks.
	 */
	private static final int MAX_DAYS_AHEAD = 731;

	/**
	 * How many delivery dates are tried when looking for the next date that has a route stop.
	 */
	private static final int MAX_DELIVERY_DATES_FOR_ROUTE_STOP = 60;

	/**
	 * Delivery point id asking for route stops without a delivery point.
	 */
	private static final long NO_DELIVERY_POINT = -2L;

	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDDeliveryScheme pdDeliveryScheme;
	private IPDDepartment pdDepartment;
	private IPDNonBusinessDay pdNonBusinessDay;
	private IPDRoute pdRoute;

	/**
	 * The delivery scheme of the last delivery date or route stop found by this instance.
	 */
	private DeliveryScheme deliveryScheme;

	/**
	 * The pd...() getters fetch the persistence delegates on first use, so the fields stay null
	 * until needed.
	 */
	public DeliverySchemeProcedures() {
	}

	/**
	 * The delivery scheme of the last delivery date or route stop this instance found; null when
	 * none was found yet.
	 */
	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	// ------------------------------------------------------------------------------------------
	// Week checks
	// ------------------------------------------------------------------------------------------

	/**
	 * True when the week is a delivery week of a scheme with the given frequency and offset week:
	 * every <code>frequency</code> weeks starting from week <code>offsetWeek</code>. The weeks
	 * restart every year (as in {@link DeliverySchemeProceduresUtil#getDeliveryWeeksForYear}); a
	 * frequency of 1 or less delivers every week.
	 *
	 * @param year the year of the week; the cycle restarts every year, so only the week number
	 *             decides
	 * @param week the week number within the year
	 */
	public static boolean isWeekDeliveryWeek(int year, int week, int frequency, int offsetWeek) {
		// Also keeps floorMod below from dividing by zero when the frequency is 0.
		if (frequency <= 1) {
			return true;
		}
		// floorMod stays non-negative for weeks before the offset. With frequency 4 and offset 3,
		// week 1 gives floorMod(-2, 4) = 2, so no delivery; week 7 gives 0, so delivery.
		return Math.floorMod(week - offsetWeek, frequency) == 0;
	}

	/**
	 * True when the scheme delivers in the week of the date.
	 */
	public static boolean isDeliverySchemeActive(DeliveryScheme scheme, java.util.Date date) {
		if (scheme == null || date == null) {
			return false;
		}
		int[] yearWeek = ABSUtil.getYearWeekNumber(date);
		return isWeekDeliveryWeek(yearWeek[0], yearWeek[1], scheme.getFrequency(), scheme.getOffsetWeek());
	}

	/**
	 * True when at least one of the schemes delivers in the week of the date.
	 */
	public boolean isDateInDelSchemeList(java.util.Date date, List<? extends DeliveryScheme> schemes) {
		if (date == null || schemes == null) {
			return false;
		}
		// The first scheme that delivers decides; null entries give false in
		// isDeliverySchemeActive.
		for (DeliveryScheme scheme : schemes) {
			if (isDeliverySchemeActive(scheme, date)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Next delivery date
	// ------------------------------------------------------------------------------------------

	/**
	 * The first date from <code>startDate</code> on (the start date included) on which the
	 * customer is delivered, or null when there is none within two years.
	 *
	 * @param departmentID       department of the customer; when above 0 only its delivery days
	 *                           count and its non-business days are checked too
	 * @param typeOfMerchandise  type of the customer delivery days (1 delivery, 2 garments, 5
	 *                           collection ...); 0 or less counts every delivery day
	 * @param checkNonBusinessDays skip the dates on which the customer (or department) is closed
	 */
	public Date getNextDeliveryDate(java.util.Date startDate, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays) throws ServerArchipelException {
		// A delivery point of -1 means the route stop check is skipped.
		return getNextDeliveryDate(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1L);
	}

	/**
	 * As {@link #getNextDeliveryDate(java.util.Date, long, long, int, boolean)}; with a delivery
	 * point (above 0, or -2 for the stops without delivery point) the date must also have a route
	 * stop of the customer for that delivery point.
	 */
	public Date getNextDeliveryDate(java.util.Date startDate, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
		// A null product scheme means any scheme of the customer may deliver.
		return findNextDeliveryDate(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
				deliveryPointID, null);
	}

	/**
	 * As {@link #getNextDeliveryDate(java.util.Date, long, long, int, boolean, long)}. With <code>perPLPC</code> the date must also be a delivery date of the
	 * highest frequency delivery scheme of the product, size and finishing method in the product
	 * list of the customer (when such a scheme is defined).
	 *
	 * @param isOutscanBulk taken for the common signature of the outscan callers; bulk and
	 *                      single outscans use the same delivery dates
	 */
	public Date getNextDeliveryDate(java.util.Date startDate, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID, boolean perPLPC, long productID, long sizeDefinitionID,
			long fmID, boolean isOutscanBulk) throws ServerArchipelException {
		// Stays null without perPLPC, or when no scheme is defined for the product; then every
		// scheme counts.
		DeliveryScheme productScheme = null;
		if (perPLPC) {
			productScheme = pdDeliveryScheme().getHighestFreqDelSchemePerCustomerPLPC(customerID, productID, sizeDefinitionID, fmID);
		}
		return findNextDeliveryDate(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
				deliveryPointID, productScheme);
	}

	/**
	 * The first date from <code>startDate</code> on on which the scheme of a standard delivery
	 * line delivers: a delivery week of the scheme, a delivery day of the scheme for the customer,
	 * inside the active period of the line.
	 *
	 * @param scheme               the delivery scheme (the days are read from a
	 *                             CustomerDeliverySchemePerWeek, or else loaded for the customer)
	 * @param sdl                  the standard delivery line; null for no line checks
	 * @param checkNonBusinessDays skip the dates on which the customer is closed
	 * @param ignoreTemporaryStops false to skip the dates covered by a temporary delivery stop of
	 *                             the line
	 * @throws ServerArchipelException when no such date exists within two years
	 */
	public Date getNextDeliveryDate(java.util.Date startDate, DeliveryScheme scheme, StandardDeliveryLine sdl,
			boolean checkNonBusinessDays, long customerID, boolean ignoreTemporaryStops) throws ServerArchipelException {
		if (scheme == null || startDate == null) {
			throw new ServerArchipelException("No delivery scheme to find a delivery date for customer " + customerID);
		}
		// Indexed by ABS day number 1 to 7; index 0 is always false.
		boolean[] days = schemeDays(scheme, customerID);
		// A java.sql.Date is used as it is; other dates are cut to midnight.
		Date date = toSQLDate(startDate);
		// Tries MAX_DAYS_AHEAD days at most, the start date included.
		for (int i = 0; i < MAX_DAYS_AHEAD; i++, date = ABSUtil.getDatePlusDays(date, 1)) {
			if (!days[ABSUtil.getABSDayOfWeek(date)] || !isDeliverySchemeActive(scheme, date)) {
				continue;
			}
			if (sdl != null) {
				// A line that is not yet active can become active later; one that has ended cannot.
				if (sdl.getDateInactive() != null && ABSUtil.compareSQLDates(date, sdl.getDateInactive()) >= 0) {
					// The break leads to the exception below, so a line that has ended throws
					// instead of returning null.
					break;
				}
				if (!sdl.isActive(date)) {
					continue;
				}
				if (!ignoreTemporaryStops && (sdl.getDateStop(date) != null || sdl.getWeekStop(date) != null
						|| sdl.getYearWeekStop(date) != null)) {
					continue;
				}
			}
			// Department -1: only the customer's own non-business days count.
			if (checkNonBusinessDays && isClosed(customerID, -1L, date)) {
				continue;
			}
			// Stored for getDeliveryScheme before returning.
			deliveryScheme = scheme;
			return date;
		}
		// On a break, date is the end date of the line; otherwise it is the day after the last
		// date tried.
		throw new ServerArchipelException("No delivery date found for customer " + customerID + " and delivery scheme "
				+ scheme.getCode() + " from " + date);
	}

	/**
	 * The first date after <code>drivingDate</code> on which the scheme delivers to the customer:
	 * a delivery week of the scheme, on one of the delivery days of the product list line (or, when
	 * it has none, on a delivery day of the customer for the scheme and merchandise type), and not
	 * a closed day of the customer. Null when there is none within two years.
	 *
	 * @param plant the plant that drives the route; its routes follow the customer's days, so it
	 *              does not narrow the dates
	 */
	public Date getNextDeliveryDateAccordingToDeliveryScheme(DeliveryScheme scheme, Plant plant, long customerID,
			ProductListPerCustomer plpc, int typeOfMerchandise, java.util.Date drivingDate) throws ServerArchipelException {
		if (scheme == null || drivingDate == null) {
			return null;
		}
		// Index = ABS day number; index 0 is unused.
		boolean[] days = new boolean[8];
		boolean daysFound = false;
		// The product list line's days take over. The customer's days for the scheme are used only
		// when the line has no day in 1 to 7.
		if (plpc != null && plpc.getDeliveryDays() != null) {
			for (Object o : plpc.getDeliveryDays()) {
				int dayNumber = dayNumberOf(o);
				if (dayNumber >= 1 && dayNumber <= 7) {
					days[dayNumber] = true;
					daysFound = true;
				}
			}
		}
		if (!daysFound) {
			for (int day = 1; day <= 7; day++) {
				// A merchandise type of 0 or less is passed on as -1.
				days[day] = pdCustomerDeliveryScheme().isCustomerDeliveredOnDay(customerID, scheme.getID(),
						typeOfMerchandise > 0 ? typeOfMerchandise : -1, day);
			}
		}
		// The search starts the day after drivingDate, so the driving date itself is never
		// returned.
		Date date = ABSUtil.getDatePlusDays(drivingDate, 1);
		for (int i = 0; i < MAX_DAYS_AHEAD; i++, date = ABSUtil.getDatePlusDays(date, 1)) {
			// Non-business days are always checked here, and only those of the customer.
			if (days[ABSUtil.getABSDayOfWeek(date)] && isDeliverySchemeActive(scheme, date) && !isClosed(customerID, -1L, date)) {
				deliveryScheme = scheme;
				return date;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Visits
	// ------------------------------------------------------------------------------------------

	/**
	 * True when the date is a delivery date of the customer.
	 */
	public boolean isCustomerVisited(java.util.Date date, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException {
		return isCustomerVisited(date, customerID, checkNonBusinessDays, false);
	}

	/**
	 * True when the date is a delivery date of the customer; with <code>weekCheck</code> when any
	 * day of the week (Monday to Sunday) of the date is one.
	 */
	public boolean isCustomerVisited(java.util.Date date, long customerID, boolean checkNonBusinessDays, boolean weekCheck)
			throws ServerArchipelException {
		if (date == null) {
			return false;
		}
		// Department -1 and merchandise type -1: every delivery day of the customer counts.
		VisitDays visitDays = new VisitDays(customerID, -1L, -1);
		if (!visitDays.hasSchemes()) {
			return false;
		}
		// With weekCheck, seven days from the Monday of the week are tried; otherwise only the
		// date itself.
		Date from = weekCheck ? ABSUtil.getDateABSFirstDayOfWeek(date) : toSQLDate(date);
		int count = weekCheck ? 7 : 1;
		Date day = from;
		for (int i = 0; i < count; i++, day = ABSUtil.getDatePlusDays(day, 1)) {
			// A null product scheme means any scheme of the customer counts.
			if (visitDays.schemeForDate(day, checkNonBusinessDays, null) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the date is a delivery date of the customer or a stop of the customer was moved
	 * in onto that date.
	 */
	public boolean isCustomerVisitedOrHasMovedInStop(java.util.Date date, long customerID, boolean checkNonBusinessDays)
			throws ServerArchipelException {
		return isCustomerVisitedOrHasMovedInStop(date, customerID, checkNonBusinessDays, false);
	}

	/**
	 * As {@link #isCustomerVisitedOrHasMovedInStop(java.util.Date, long, boolean)}; with
	 * <code>weekCheck</code> any day of the week (Monday to Sunday) of the date counts.
	 */
	public boolean isCustomerVisitedOrHasMovedInStop(java.util.Date date, long customerID, boolean checkNonBusinessDays,
			boolean weekCheck) throws ServerArchipelException {
		// isCustomerVisited gives false for a null date, so the null check below still runs before
		// the date is used.
		if (isCustomerVisited(date, customerID, checkNonBusinessDays, weekCheck)) {
			return true;
		}
		if (date == null) {
			return false;
		}
		Date from = weekCheck ? ABSUtil.getDateABSFirstDayOfWeek(date) : toSQLDate(date);
		Date to = weekCheck ? ABSUtil.getDateABSLastDayOfWeek(date) : toSQLDate(date);
		// Without weekCheck, from and to are the same day.
		return pdRoute().getNextDateFromMovedInStops(from, to, -1L, customerID) != null;
	}

	// ------------------------------------------------------------------------------------------
	// Route stops
	// ------------------------------------------------------------------------------------------

	/**
	 * The route stop that serves the customer on the date, for any plant and route.
	 *
	 * @param deliveryPointID above 0: a stop of that delivery point; -2: a stop without delivery
	 *                        point; otherwise any stop
	 */
	public RouteStop getRouteStopForCustomer(java.util.Date date, long customerID, long deliveryPointID) throws ServerArchipelException {
		// A null plant and route 0 accept any plant and route.
		return getRouteStopForCustomer(date, customerID, deliveryPointID, null, 0L);
	}

	/**
	 * The route stop that serves the customer on the date: a stop linked to a customer delivery
	 * scheme of that day of the week which delivers in the week of the date, active on the date,
	 * on a route of the plant. The stop carries its route; the scheme becomes
	 * {@link #getDeliveryScheme()}. Null when there is none.
	 *
	 * @param deliveryPointID above 0: a stop of that delivery point; -2: a stop without delivery
	 *                        point; otherwise any stop
	 * @param plant           the plant of the route; null for any plant
	 * @param routeID         the route; 0 or less for any route
	 */
	public RouteStop getRouteStopForCustomer(java.util.Date date, long customerID, long deliveryPointID, Plant plant, long routeID)
			throws ServerArchipelException {
		if (date == null) {
			return null;
		}
		Date day = toSQLDate(date);
		int dayNumber = ABSUtil.getABSDayOfWeek(day);
		// Only the customer's schemes for this day of the week are tried, in the order they are
		// loaded.
		ArrayList<DeliveryScheme> schemes = pdCustomerDeliveryScheme().getCustomerDeliverySchemeForDay(customerID, dayNumber, true);
		if (schemes == null) {
			return null;
		}
		for (DeliveryScheme scheme : schemes) {
			if (!isDeliverySchemeActive(scheme, day)) {
				continue;
			}
			ArrayList stops = pdCustomerDeliveryScheme().getRouteStopsForDeliverySchemeAndDay(customerID, scheme.getID(), dayNumber);
			if (stops == null) {
				continue;
			}
			for (Object o : stops) {
				RouteStop routeStop = (RouteStop) o;
				// Inactive stops and stops of another delivery point are dropped before any route
				// lookup.
				if (!isRouteStopActive(routeStop, day) || !matchesDeliveryPoint(routeStop, deliveryPointID)) {
					continue;
				}
				Route route = routeStop.getRoute();
				// The route is loaded by stop when the stop has none or its route has no plant,
				// because the plant check below needs the plant.
				if (route == null || route.getPlant() == null) {
					route = pdRoute().getRouteByRouteStop(routeStop.getID());
				}
				if (route == null || (routeID > 0 && route.getID() != routeID)) {
					continue;
				}
				// Plants are compared by ID, so a Plant built from an ID alone matches.
				if (plant != null && (route.getPlant() == null || route.getPlant().getID() != plant.getID())) {
					continue;
				}
				// The stop taken from the loaded list is changed so that it carries the route that
				// was found.
				routeStop.setRoute(route);
				deliveryScheme = scheme;
				return routeStop;
			}
		}
		return null;
	}

	/**
	 * The route stop of the next delivery date of the customer (from <code>date</code> on, the
	 * date included) that has a route stop, for any plant.
	 *
	 * @see #getNextRouteStopForCustomer(java.util.Date, long, long, int, boolean, long, long)
	 */
	public RouteStop getNextRouteStopForCustomer(java.util.Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
		return findNextRouteStop(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID, null);
	}

	/**
	 * The route stop of the next delivery date of the customer (from <code>date</code> on, the
	 * date included) that has a route stop of the delivery point on a route of the plant; null when
	 * none is found.
	 *
	 * @param deliveryPointID above 0: a stop of that delivery point; -2: a stop without delivery
	 *                        point; otherwise any stop
	 * @param plantID         the plant of the route; 0 or less for any plant
	 */
	public RouteStop getNextRouteStopForCustomer(java.util.Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID, long plantID) throws ServerArchipelException {
		// A Plant holding only its ID is enough for the ID comparison in getRouteStopForCustomer.
		return findNextRouteStop(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID,
				plantID > 0 ? new Plant(plantID) : null);
	}

	// ------------------------------------------------------------------------------------------
	// Year overviews
	// ------------------------------------------------------------------------------------------

	/**
	 * The visit status of every day of the year for the scheme of a standard delivery line. The key
	 * is the week of the year (1 to the number of weeks of the year, and 54 for the first week of the
	 * next year), the value 7 statuses, one per ABS day number (position = day number - 1): 0 no
	 * visit, 1 planned visit, 2 planned visit on a non-business day of the department, 3
	 * non-business day of the department.
	 *
	 * @param languageID taken for the common signature of the service days calls; the statuses
	 *                   carry no texts
	 */
	public Map<Integer, List<Integer>> calculateVisitScheme(long customerID, long departmentID, int year, StandardDeliveryLine sdl,
			long languageID) throws ServerArchipelException {
		Map<Integer, List<Integer>> visits = visitsOfYear(customerID, departmentID, year, sdl);
		// Key 54 takes week 1 of a full overview of year + 1, including that year's non-business
		// days.
		visits.put(Integer.valueOf(54), visitsOfYear(customerID, departmentID, year + 1, sdl).get(Integer.valueOf(1)));
		return visits;
	}

	/** The visit statuses of the weeks of the year (see calculateVisitScheme). */
	private Map<Integer, List<Integer>> visitsOfYear(long customerID, long departmentID, int year, StandardDeliveryLine sdl)
			throws ServerArchipelException {
		// Every week from 1 to weeksInYear starts as seven 0 statuses, so each week key exists.
		int weeksInYear = ABSUtil.getWeeksInYear(year);
		Map<Integer, List<Integer>> visits = new HashMap<Integer, List<Integer>>();
		for (int week = 1; week <= weeksInYear; week++) {
			List<Integer> days = new ArrayList<Integer>(7);
			for (int i = 0; i < 7; i++) {
				days.add(Integer.valueOf(0));
			}
			visits.put(Integer.valueOf(week), days);
		}
		// non-business days of the department (close status 3 keeps the department open)
		if (departmentID > 0) {
			List<NonBusinessDay> nonBusinessDays = pdNonBusinessDay().getDepartmentCollection(customerID, departmentID, year);
			if (nonBusinessDays != null) {
				for (NonBusinessDay nbd : nonBusinessDays) {
					// A day whose week counts to another year is skipped, because its week number
					// would point into the wrong year's map.
					if (nbd.getCloseStatus() == 3 || nbd.getNonBusinessDay() == null
							|| ABSUtil.getYearNumberOfWeek(nbd.getNonBusinessDay()) != year) {
						continue;
					}
					List<Integer> days = visits.get(Integer.valueOf(ABSUtil.getWeekNumber(nbd.getNonBusinessDay())));
					if (days != null) {
						// Position = ABS day number - 1.
						days.set(ABSUtil.getABSDayOfWeek(nbd.getNonBusinessDay()) - 1, Integer.valueOf(3));
					}
				}
			}
		}
		CustomerDeliverySchemePerWeek scheme = sdl == null ? null : sdl.getDeliveryScheme();
		// Without a scheme, only the non-business statuses (3) are filled in.
		if (scheme == null) {
			return visits;
		}
		boolean[] schemeDays = schemeDays(scheme, customerID);
		ArrayList<Integer> weeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(AppServer.getInstance(), year,
				scheme.getFrequency(), scheme.getOffsetWeek());
		for (Integer week : weeks) {
			List<Integer> days = visits.get(week);
			for (int dayNumber = 1; dayNumber <= 7; dayNumber++) {
				if (!schemeDays[dayNumber]) {
					continue;
				}
				Date date = ABSUtil.getDateFromYearWeekDayClear(year, week.intValue(), ABSUtil.fromABSToJavaDayOfWeek(dayNumber));
				// Temporary stops always hide a visit here; getNextDeliveryDate can be told to
				// ignore them.
				if (!sdl.isActive(date) || sdl.getDateStop(date) != null || sdl.getWeekStop(date) != null
						|| sdl.getYearWeekStop(date) != null) {
					continue;
				}
				int status = days.get(dayNumber - 1).intValue();
				// 3 (department closed) becomes 2 (planned on a non-business day) and 0 becomes 1;
				// a day already at 1 or 2 stays as it is.
				if (status == 3) {
					days.set(dayNumber - 1, Integer.valueOf(2));
				} else if (status == 0) {
					days.set(dayNumber - 1, Integer.valueOf(1));
				}
			}
		}
		return visits;
	}

	/**
	 * Adds the amounts a standard delivery line delivers in each delivery week of the year to the
	 * table (key: week number as Integer, value: total amount as Integer) and returns it. The
	 * amounts are those of the line per day of the week, on the days the scheme of the line
	 * delivers to the customer; the dates covered by a temporary delivery stop of the line count
	 * nothing.
	 *
	 * @param onlyActivePeriod   count only the dates inside the active period of the line
	 * @param skipClosedDays     count nothing on the dates the customer is closed
	 * @param weekAmounts        the table to add to; null starts a new one
	 */
	public Hashtable getDeliveredAmountsPerWeek(int year, StandardDeliveryLine sdl, boolean onlyActivePeriod, long customerID,
			boolean skipClosedDays, Hashtable weekAmounts) throws ServerArchipelException {
		// A given table is filled in place and returned; a new one is made only for null.
		Hashtable result = weekAmounts != null ? weekAmounts : new Hashtable();
		// Without a scheme or amounts, the table comes back unchanged.
		if (sdl == null || sdl.getDeliveryScheme() == null || sdl.getAllAmounts() == null) {
			return result;
		}
		CustomerDeliverySchemePerWeek scheme = sdl.getDeliveryScheme();
		boolean[] schemeDays = schemeDays(scheme, customerID);
		ArrayList<Integer> weeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(AppServer.getInstance(), year,
				scheme.getFrequency(), scheme.getOffsetWeek());
		for (Integer week : weeks) {
			int total = 0;
			for (AmountPerDay amountPerDay : sdl.getAllAmounts()) {
				int dayNumber = amountPerDay.getDayNumber();
				// Zero amounts add nothing. The day number bounds keep the schemeDays index inside
				// 1 to 7.
				if (amountPerDay.getAmount() == 0 || dayNumber < 1 || dayNumber > 7 || !schemeDays[dayNumber]) {
					continue;
				}
				Date date = ABSUtil.getDateFromYearWeekDayClear(year, week.intValue(), ABSUtil.fromABSToJavaDayOfWeek(dayNumber));
				// Without onlyActivePeriod, dates outside the line's period count too; temporary
				// stops are left out either way.
				if (onlyActivePeriod && !sdl.isActive(date)) {
					continue;
				}
				if (sdl.getDateStop(date) != null || sdl.getWeekStop(date) != null || sdl.getYearWeekStop(date) != null) {
					continue;
				}
				if (skipClosedDays && isClosed(customerID, -1L, date)) {
					continue;
				}
				total += amountPerDay.getAmount();
			}
			// A week with total 0 gets no entry, so a missing key means nothing was delivered.
			if (total != 0) {
				Object previous = result.get(week);
				// Adds to what an earlier call stored for the week: 12 already stored plus 5 now
				// gives 17. A value that is not an Integer counts as 0 and is replaced.
				int sum = total + (previous instanceof Integer ? ((Integer) previous).intValue() : 0);
				result.put(week, Integer.valueOf(sum));
			}
		}
		return result;
	}

	// ------------------------------------------------------------------------------------------
	// Internals
	// ------------------------------------------------------------------------------------------

	private Date findNextDeliveryDate(java.util.Date startDate, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID, DeliveryScheme productScheme) throws ServerArchipelException {
		if (startDate == null) {
			return null;
		}
		// The schemes and department days are loaded once for the whole date loop.
		VisitDays visitDays = new VisitDays(customerID, departmentID, typeOfMerchandise);
		if (!visitDays.hasSchemes()) {
			return null;
		}
		Date date = toSQLDate(startDate);
		for (int i = 0; i < MAX_DAYS_AHEAD; i++, date = ABSUtil.getDatePlusDays(date, 1)) {
			DeliveryScheme scheme = visitDays.schemeForDate(date, checkNonBusinessDays, productScheme);
			if (scheme == null) {
				continue;
			}
			// Only a positive delivery point or NO_DELIVERY_POINT asks for a route stop; -1 and
			// other values skip this check.
			if ((deliveryPointID > 0 || deliveryPointID == NO_DELIVERY_POINT)
					&& getRouteStopForCustomer(date, customerID, deliveryPointID, null, 0L) == null) {
				continue;
			}
			deliveryScheme = scheme;
			return date;
		}
		if (log.isDebugEnabled()) {
			log.debug("No delivery date for customer " + customerID + " from " + startDate);
		}
		return null;
	}

	private RouteStop findNextRouteStop(java.util.Date date, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID, Plant plant) throws ServerArchipelException {
		java.util.Date from = date;
		// Tries at most MAX_DELIVERY_DATES_FOR_ROUTE_STOP delivery dates, each one day after the
		// last date tried.
		for (int i = 0; i < MAX_DELIVERY_DATES_FOR_ROUTE_STOP && from != null; i++) {
			// No delivery point is passed here, so the date search does no route stop lookup; only
			// the call below checks the point and the plant.
			Date deliveryDate = getNextDeliveryDate(from, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
			if (deliveryDate == null) {
				return null;
			}
			RouteStop routeStop = getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID, plant, 0L);
			if (routeStop != null) {
				return routeStop;
			}
			from = ABSUtil.getDatePlusDays(deliveryDate, 1);
		}
		return null;
	}

	/**
	 * The delivery days (index = ABS day number) of a scheme: the days of a
	 * CustomerDeliverySchemePerWeek, or else the delivery days of the customer for the scheme.
	 */
	private boolean[] schemeDays(DeliveryScheme scheme, long customerID) throws ServerArchipelException {
		boolean[] days = new boolean[8];
		List schemeDays = null;
		// Days stored on a per-week scheme come first. The customer's stored days for the scheme
		// are used only when it has none.
		if (scheme instanceof CustomerDeliverySchemePerWeek) {
			schemeDays = ((CustomerDeliverySchemePerWeek) scheme).getAllDays();
		}
		if (schemeDays == null || schemeDays.isEmpty()) {
			schemeDays = pdCustomerDeliveryScheme().loadAllDeliveryDays(customerID, scheme.getID());
		}
		if (schemeDays != null) {
			for (Object o : schemeDays) {
				int dayNumber = dayNumberOf(o);
				if (dayNumber >= 1 && dayNumber <= 7) {
					days[dayNumber] = true;
				}
			}
		}
		return days;
	}

	/**
	 * ABS day number of a Day or DeliveryDay, falling back to the ID when the number is 0 or less.
	 * Anything else gives -1, which callers drop.
	 */
	private static int dayNumberOf(Object day) {
		if (day instanceof Day) {
			Day d = (Day) day;
			return d.getDayNumber() > 0 ? d.getDayNumber() : (int) d.getID();
		}
		if (day instanceof DeliveryDay) {
			DeliveryDay d = (DeliveryDay) day;
			return d.getDayNumber() > 0 ? d.getDayNumber() : (int) d.getID();
		}
		return -1;
	}

	/**
	 * Closed: a non-business day of the department or the customer, except close status 3 (open).
	 */
	private boolean isClosed(long customerID, long departmentID, java.util.Date date) throws ServerArchipelException {
		Date day = toSQLDate(date);
		int status = 0;
		if (departmentID > 0) {
			status = pdNonBusinessDay().getCloseStatusForDepartment(departmentID, day);
		}
		// The customer's status is read only when there is no department or the department has
		// status 0.
		if (status == 0) {
			status = pdNonBusinessDay().getCloseStatusForCustomer(customerID, day);
		}
		// 0 (no non-business day) and 3 (open) both count as not closed.
		return status != 0 && status != 3;
	}

	private static boolean isRouteStopActive(RouteStop routeStop, Date date) {
		// Active from activeDate (included) up to inactiveDate (excluded); a null end is open.
		if (routeStop.getActiveDate() != null && ABSUtil.compareSQLDates(routeStop.getActiveDate(), date) > 0) {
			return false;
		}
		return routeStop.getInactiveDate() == null || ABSUtil.compareSQLDates(date, routeStop.getInactiveDate()) < 0;
	}

	private static boolean matchesDeliveryPoint(RouteStop routeStop, long deliveryPointID) {
		if (deliveryPointID > 0) {
			return routeStop.getDeliveryPoint() != null && routeStop.getDeliveryPoint().getID() == deliveryPointID;
		}
		if (deliveryPointID == NO_DELIVERY_POINT) {
			// A delivery point with ID 0 or less counts as no delivery point.
			return routeStop.getDeliveryPoint() == null || routeStop.getDeliveryPoint().getID() <= 0;
		}
		return true;
	}

	private static Date toSQLDate(java.util.Date date) {
		// A java.sql.Date is returned as it is, with its time of day untouched.
		if (date instanceof Date) {
			return (Date) date;
		}
		// Midnight is taken in the default time zone of the JVM.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * The delivery schemes of a customer per day of the week, loaded once for a date search,
	 * with the department delivery days and the merchandise type checks.
	 */
	private class VisitDays {

		private final long customerID;
		private final long departmentID;
		private final int typeOfMerchandise;
		private final List<List<DeliveryScheme>> schemesPerDay = new ArrayList<List<DeliveryScheme>>(8);
		private final boolean[] departmentDays = new boolean[8];
		private boolean departmentDaysDefined;
		private final Map<String, Boolean> deliveredOnDay = new HashMap<String, Boolean>();
		private boolean anyScheme;

		VisitDays(long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException {
			this.customerID = customerID;
			this.departmentID = departmentID;
			this.typeOfMerchandise = typeOfMerchandise;
			// An empty list at index 0, so the ABS day number indexes schemesPerDay directly.
			schemesPerDay.add(new ArrayList<DeliveryScheme>());
			for (int day = 1; day <= 7; day++) {
				List<DeliveryScheme> schemes = pdCustomerDeliveryScheme().getCustomerDeliverySchemeForDay(customerID, day, true);
				if (schemes == null) {
					schemes = new ArrayList<DeliveryScheme>();
				}
				// True when any day has at least one scheme; callers return null or false when no
				// day has one.
				anyScheme |= !schemes.isEmpty();
				schemesPerDay.add(schemes);
			}
			if (departmentID > 0) {
				ArrayList depDays = pdDepartment().loadDeliveryDays(departmentID);
				if (depDays != null) {
					for (Object o : depDays) {
						int dayNumber = dayNumberOf(o);
						// Department days restrict the dates only when at least one valid day is
						// loaded; when none is loaded, every day counts.
						if (dayNumber >= 1 && dayNumber <= 7) {
							departmentDays[dayNumber] = true;
							departmentDaysDefined = true;
						}
					}
				}
			}
		}

		boolean hasSchemes() {
			return anyScheme;
		}

		/**
		 * The scheme (lowest frequency first) that delivers to the customer on the date, or null.
		 */
		DeliveryScheme schemeForDate(Date date, boolean checkNonBusinessDays, DeliveryScheme productScheme)
				throws ServerArchipelException {
			int day = ABSUtil.getABSDayOfWeek(date);
			if (departmentDaysDefined && !departmentDays[day]) {
				return null;
			}
			// A product scheme must deliver in the week and must also be one of the customer's
			// schemes for the day.
			if (productScheme != null && !isDeliverySchemeActive(productScheme, date)) {
				return null;
			}
			DeliveryScheme found = null;
			for (DeliveryScheme scheme : schemesPerDay.get(day)) {
				if (productScheme != null && scheme.getID() != productScheme.getID()) {
					continue;
				}
				if (isDeliverySchemeActive(scheme, date) && isDeliveredOnDay(scheme, day)) {
					found = scheme;
					break;
				}
			}
			// The closed check runs only after a scheme is found, for both the department and the
			// customer.
			if (found == null || (checkNonBusinessDays && isClosed(customerID, departmentID, date))) {
				return null;
			}
			return found;
		}

		private boolean isDeliveredOnDay(DeliveryScheme scheme, int day) throws ServerArchipelException {
			// A merchandise type of 0 or less counts every delivery day, with no lookup.
			if (typeOfMerchandise <= 0) {
				return true;
			}
			// Cached per scheme and day (key such as 12/3), so one search asks the store at most
			// once for each pair.
			String key = scheme.getID() + "/" + day;
			Boolean delivered = deliveredOnDay.get(key);
			if (delivered == null) {
				delivered = Boolean.valueOf(pdCustomerDeliveryScheme().isCustomerDeliveredOnDay(customerID, scheme.getID(),
						typeOfMerchandise, day));
				deliveredOnDay.put(key, delivered);
			}
			return delivered.booleanValue();
		}
	}

	/**
	 * Looked up on first use and kept for this instance; the other delegate getters below do the
	 * same.
	 */
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme() {
		if (pdCustomerDeliveryScheme == null) {
			pdCustomerDeliveryScheme = Main.getBean(IPDCustomerDeliveryScheme.class);
		}
		return pdCustomerDeliveryScheme;
	}

	private IPDDeliveryScheme pdDeliveryScheme() {
		if (pdDeliveryScheme == null) {
			pdDeliveryScheme = Main.getBean(IPDDeliveryScheme.class);
		}
		return pdDeliveryScheme;
	}

	private IPDDepartment pdDepartment() {
		if (pdDepartment == null) {
			pdDepartment = Main.getBean(IPDDepartment.class);
		}
		return pdDepartment;
	}

	private IPDNonBusinessDay pdNonBusinessDay() {
		if (pdNonBusinessDay == null) {
			pdNonBusinessDay = Main.getBean(IPDNonBusinessDay.class);
		}
		return pdNonBusinessDay;
	}

	private IPDRoute pdRoute() {
		if (pdRoute == null) {
			pdRoute = Main.getBean(IPDRoute.class);
		}
		return pdRoute;
	}
}
