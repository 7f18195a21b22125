/*
 * Reads and writes route stops in the ROUTESTOP table over the connection of the current
 * Transaction, joining each stop to its route and customer so one row fills a RouteStop plus the
 * route number, driving day and customer name. Most finders build a where and order clause and
 * pass it, with its bind values, to a shared list helper; that helper prepends the common select
 * and maps each row through fill. Single-value lookups go through selectOne and queryInt, and
 * plain updates go through update. The select, the insert, the update and the binding order in
 * createOrStore all follow one column list. Date conditions compare against days with the time of
 * day removed, using today when no date is given, and most queries pass their exceptions to
 * ExceptionHandlerServer.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the route stops (table ROUTESTOP, child of ROUTE). A stop is active on
 * a date when DATEACTIVE is not after it and DATEINACTIVE is empty or after it. Stop type 1 is a
 * slip stop (an end point for billing), stop type 2 a garment stop.
 */
@Repository
public class PDRouteStop extends PDPOChild<RouteStop> implements IPDRouteStop {

	/**
	 * The 24 columns in the order fill reads them and createOrStore binds them. The insert, the
	 * update and SELECT are all built from this string, so a new column must go here and at the
	 * same position in both methods.
	 */
	private static final String COLUMNS = "ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, CONTACTPERSON_ID, "
		+ "STOPNUMBER, STOPTYPE, SORTSEQUENCE, STOP_ID, DATEACTIVE, DATEINACTIVE, ROUTELISTINSTRUCTIONS, INSTRUCTIONSSTARTDATE, "
		+ "INSTRUCTIONSENDDATE, DELIVERYFEE, SOILTICKETS, NUMBEROFPRINTEDSOILTICKETS, CONTAINERNUMBER, EXPECTEDSORTPERCENTAGE, "
		+ "SERVICEMINUTES, TRAVELMINUTES, SYSTEMUSER_ID, TIMESTAMP";

	/** The stop columns, then route number and driving day of its route and the customer name. */
	private static final String SELECT = "select rs." + COLUMNS.replace(", ", ", rs.") + ", r.ROUTENUMBER, r.DRIVINGDAY_ID, c.NAME "
		+ "from ROUTESTOP rs left outer join ROUTE r on r.ROUTE_ID = rs.ROUTE_ID "
		+ "left outer join CUSTOMER c on c.CUSTOMER_ID = rs.CUSTOMER_ID ";

	/** Active on the bound date. */
	private static final String ACTIVE_ON = " rs.DATEACTIVE <= ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?) ";

	/**
	 * Sorts by route number, then sort sequence and stop number. The stop ID comes last to make
	 * the order total, so first() returns the same row every time when stops tie on the other
	 * keys.
	 */
	private static final String ORDER_BY_SEQUENCE = " order by r.ROUTENUMBER, rs.SORTSEQUENCE, rs.STOPNUMBER, rs.ROUTESTOP_ID";

	/** Plant of the routes: the plant of the bound business unit. */
	private static final String ROUTE_OF_BU = " r.PLANT_ID = (select bu.PLANT_ID from BUSINESSUNIT bu where bu.BUSINESSUNIT_ID = ?) ";

	/** Filled by the dependency injector. */
	private IPDDeliveryScheme pdDeliveryScheme;

	/**
	 * Passes the insert, update and delete statements to PDPOChild and sets its table names and
	 * its load and remove-all statements.
	 */
	public PDRouteStop() {
		// The insert has 24 placeholders, one per column. The update drops ROUTESTOP_ID and turns
		// each comma into "= ?,", so "ROUTE_ID, RETURNROUTE_ID, ... TIMESTAMP" becomes "ROUTE_ID =
		// ?, RETURNROUTE_ID = ?, ... TIMESTAMP = ?". That gives 23 set values plus the stop ID in
		// the where clause, 24 binds in all, which createOrStore matches.
		super("insert into ROUTESTOP (" + COLUMNS + ") values (" + getParams(24) + ")",
			"update ROUTESTOP set " + COLUMNS.substring("ROUTESTOP_ID, ".length()).replace(",", " = ?,") + " = ? where ROUTESTOP_ID = ?",
			"delete from ROUTESTOP where ROUTESTOP_ID = ?");
		TABLENAME = "ROUTESTOP";
		TABLENAME_ID = "ROUTESTOP_ID";
		// LOAD selects through SELECT, so its rows have the layout fill expects.
		LOAD = SELECT + "where rs.ROUTESTOP_ID = ?";
		// REMOVE_ALL deletes every stop whose route is the bound parent ID.
		REMOVE_ALL = "delete from ROUTESTOP where ROUTE_ID = ?";
	}

	/**
	 * Maps a property name used in selection criteria to its column under the rs alias of SELECT,
	 * so the condition fits the queries of getCollection. Names match regardless of case except
	 * "id", which must be lower case; any other name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("ROUTESTOP_ID") || property.equals("id")) {
			return "rs.ROUTESTOP_ID";
		}
		if (property.equalsIgnoreCase("route") || property.equalsIgnoreCase("ROUTE_ID")) {
			return "rs.ROUTE_ID";
		}
		if (property.equalsIgnoreCase("customer") || property.equalsIgnoreCase("CUSTOMER_ID")) {
			return "rs.CUSTOMER_ID";
		}
		if (property.equalsIgnoreCase("deliveryPoint") || property.equalsIgnoreCase("DELIVERYPOINT_ID")) {
			return "rs.DELIVERYPOINT_ID";
		}
		if (property.equalsIgnoreCase("stopNumber")) {
			return "rs.STOPNUMBER";
		}
		if (property.equalsIgnoreCase("stopType")) {
			return "rs.STOPTYPE";
		}
		if (property.equalsIgnoreCase("activeDate") || property.equalsIgnoreCase("DATEACTIVE")) {
			return "rs.DATEACTIVE";
		}
		if (property.equalsIgnoreCase("inactiveDate") || property.equalsIgnoreCase("DATEINACTIVE")) {
			return "rs.DATEINACTIVE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDRouteStop");
	}

	/**
	 * getLong gives 0 for SQL NULL, so wasNull tells an empty column from a stored 0, and an empty
	 * column becomes -1. Callers build a reference only for IDs above 0, so both 0 and NULL end up
	 * as no object.
	 */
	private static long id(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1L : id;
	}

	/**
	 * Writes SQL NULL for a missing object or one whose ID is 0 or less, and the object's ID
	 * otherwise, so unsaved references are not written as foreign keys.
	 */
	private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException {
		if (po == null || po.getID() <= 0) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, po.getID());
		}
	}

	/**
	 * Reads a SELECT row by position: columns 1 to 24 in COLUMNS order, then 25 route number, 26
	 * driving day and 27 customer name. Each reference (route, return route, customer, delivery
	 * point, contact person, driving day) is a new object holding only its ID, plus the joined
	 * values below.
	 */
	private static void fill(ResultSet rs, RouteStop stop) throws SQLException {
		int index = 1;
		stop.setID(rs.getLong(index++));
		long id = id(rs, index++);
		stop.setRoute(id > 0 ? new Route(id) : null);
		id = id(rs, index++);
		stop.setReturnRoute(id > 0 ? new Route(id) : null);
		id = id(rs, index++);
		stop.setCustomer(id > 0 ? new Customer(id) : null);
		id = id(rs, index++);
		stop.setDeliveryPoint(id > 0 ? new DeliveryPoint(id) : null);
		id = id(rs, index++);
		stop.setContactPerson(id > 0 ? new ContactPerson(id) : null);
		stop.setStopNumber(rs.getInt(index++));
		stop.setStopType(rs.getInt(index++));
		stop.setSortSequence(rs.getShort(index++));
		stop.setStopID(rs.getLong(index++));
		stop.setActiveDate(rs.getDate(index++));
		stop.setInactiveDate(rs.getDate(index++));
		stop.setRoutListInstructions(rs.getString(index++));
		stop.setInstructionsStartDate(rs.getDate(index++));
		stop.setInstructionsEndDate(rs.getDate(index++));
		stop.setDeliveryFee(rs.getInt(index++));
		stop.setSoilTickets(rs.getInt(index++));
		stop.setNumberOfPrintedSoilTickets(rs.getInt(index++));
		stop.setContainerNumber(rs.getString(index++));
		stop.setExpectedSortPercentage(rs.getInt(index++));
		stop.setServiceMinutes(rs.getInt(index++));
		stop.setTravelMinutes(rs.getInt(index++));
		stop.setSystemUserID(rs.getLong(index++));
		stop.setTimestamp(rs.getTimestamp(index++));
		// The route number and driving day are stored on the Route object, so they are read only
		// when the stop has a route.
		if (stop.getRoute() != null) {
			stop.getRoute().setRouteNumber(rs.getInt(index++));
			id = id(rs, index++);
			stop.getRoute().setDrivingDay(id > 0 ? new Day(id) : null);
		} else {
			// Without a route, skips columns 25 and 26: index is 25 after the stop columns and
			// becomes 27, the customer name.
			index += 2;
		}
		// The name is read only when there is a customer object to hold it; with no customer, the
		// outer join leaves the column NULL anyway.
		if (stop.getCustomer() != null) {
			stop.getCustomer().setName(rs.getString(index));
		}
	}

	/** The route stops of SELECT followed by the where and order part. */
	private ArrayList<RouteStop> list(String whereAndOrder, Object... values) throws ServerArchipelException {
		// Uses the current transaction's connection and closes only the result set and the
		// statement it opens.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteStop> al = new ArrayList<RouteStop>();
		try {
			// whereAndOrder must begin with "where" or an order clause, because SELECT ends after
			// the joins; values bind to its placeholders in order.
			stmt = con.prepareStatement(SELECT + whereAndOrder);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteStop stop = new RouteStop();
				fill(rs, stop);
				al.add(stop);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read before the failure are
			// returned, possibly none.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Runs the full list query and keeps only its first row in the clause's order; returns null
	 * when nothing matches.
	 */
	private RouteStop first(String whereAndOrder, Object... values) throws ServerArchipelException {
		ArrayList<RouteStop> al = list(whereAndOrder, values);
		return al.isEmpty() ? null : al.get(0);
	}

	/** First column of the first row, null when there is no row. */
	private Object selectOne(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			// getObject gives null both when there is no row and when the first column is NULL.
			// So, to callers, an aggregate such as min or max over no rows looks the same as a
			// missing row.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Also returns null when the handler returns instead of throwing.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Any non-numeric result, including null, becomes 0; counts and coalesce results are numeric
	 * and pass through intValue.
	 */
	private int queryInt(String sql, Object... values) throws ServerArchipelException {
		Object n = selectOne(sql, values);
		return n instanceof Number ? ((Number) n).intValue() : 0;
	}

	/**
	 * Returns the number of rows changed, or 0 after a handled failure; the callers in this class
	 * do not look at the count.
	 */
	private int update(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			DbUtils.bind(stmt, values);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Formats the current instant as yyyy-mm-dd in the default time zone and parses it back,
	 * giving that day at midnight. Without this, the time of day would make "DATEACTIVE <= ?" fail
	 * for stops starting today.
	 */
	private static Date today() {
		return Date.valueOf(new Date(System.currentTimeMillis()).toString());
	}

	/**
	 * Applies the same truncation to a given date. Null stands for today, so every date argument
	 * that goes through day may be null.
	 */
	private static Date day(java.util.Date date) {
		return date == null ? today() : Date.valueOf(new Date(date.getTime()).toString());
	}

	/**
	 * Boxes an ID for the Object varargs of the query helpers.
	 */
	private static Long key(long id) {
		return Long.valueOf(id);
	}

	// ------------------------------------------------------------------ child delegate

	@Override
	public ArrayList<RouteStop> loadAll(long routeID) throws ServerArchipelException {
		// Returns all stops of the route, past, current and future, in route sequence.
		return list("where rs.ROUTE_ID = ?" + ORDER_BY_SEQUENCE, key(routeID));
	}

	/**
	 * The stops of the route; onlyActive keeps the ones active today.
	 */
	@Override
	public ArrayList loadAll(long routeID, boolean onlyActive) throws ServerArchipelException {
		if (!onlyActive) {
			return loadAll(routeID);
		}
		// One date is bound to both placeholders of ACTIVE_ON.
		Date today = today();
		return list("where rs.ROUTE_ID = ? and" + ACTIVE_ON + ORDER_BY_SEQUENCE, key(routeID), today, today);
	}

	@Override
	public void load(RouteStop stop) throws ServerArchipelException {
		// Looks the stop up by its ID and copies every stored field into the caller's object, so
		// references the caller already holds see the loaded values.
		RouteStop loaded = first("where rs.ROUTESTOP_ID = ?", key(stop.getID()));
		if (loaded == null) {
			// No row: the handler gets a no-data SQLException, and if it returns, the stop keeps
			// its old values.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		stop.setRoute(loaded.getRoute());
		stop.setReturnRoute(loaded.getReturnRoute());
		stop.setCustomer(loaded.getCustomer());
		stop.setDeliveryPoint(loaded.getDeliveryPoint());
		stop.setContactPerson(loaded.getContactPerson());
		stop.setStopNumber(loaded.getStopNumber());
		stop.setStopType(loaded.getStopType());
		stop.setSortSequence(loaded.getSortSequence());
		stop.setStopID(loaded.getStopID());
		stop.setActiveDate(loaded.getActiveDate());
		stop.setInactiveDate(loaded.getInactiveDate());
		stop.setRoutListInstructions(loaded.getRoutListInstructions());
		stop.setInstructionsStartDate(loaded.getInstructionsStartDate());
		stop.setInstructionsEndDate(loaded.getInstructionsEndDate());
		stop.setDeliveryFee(loaded.getDeliveryFee());
		stop.setSoilTickets(loaded.getSoilTickets());
		stop.setNumberOfPrintedSoilTickets(loaded.getNumberOfPrintedSoilTickets());
		stop.setContainerNumber(loaded.getContainerNumber());
		stop.setExpectedSortPercentage(loaded.getExpectedSortPercentage());
		stop.setServiceMinutes(loaded.getServiceMinutes());
		stop.setTravelMinutes(loaded.getTravelMinutes());
		stop.setSystemUserID(loaded.getSystemUserID());
		stop.setTimestamp(loaded.getTimestamp());
	}

	@Override
	public ArrayList<RouteStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteStop> al = new ArrayList<RouteStop>();
		try {
			// getSQLWhere turns the criteria into a condition, or null when there is none.
			String sqlWhere = getSQLWhere(sc);
			// "where 0=0" gives the optional condition something to join with "and", and lets the
			// ordering follow directly when there is no condition.
			stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? " and " + sqlWhere : "") + ORDER_BY_SEQUENCE);
			// Bind variables exist only when a condition was built.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteStop stop = new RouteStop();
				fill(rs, stop);
				al.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Binds the stop in COLUMNS order for both the insert (create true) and the update (create
	 * false). For create, the ID comes from the table's next ID and is set on the stop before the
	 * insert runs. For store, the stop's ID is bound last for the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, long routeID, RouteStop stop, long sysUserID, boolean create) throws Exception {
		int index = 1;
		long id = 0;
		if (create) {
			id = getTableNextID(Transaction.getConnection(), "ROUTESTOP");
			stop.setID(id);
			stmt.setLong(index++, id);
		}
		// The route comes from the parent ID the caller passes, not from stop.getRoute(); a value
		// of 0 or less stores NULL.
		if (routeID > 0) {
			stmt.setLong(index++, routeID);
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		setID(stmt, index++, stop.getReturnRoute());
		setID(stmt, index++, stop.getCustomer());
		setID(stmt, index++, stop.getDeliveryPoint());
		setID(stmt, index++, stop.getContactPerson());
		stmt.setInt(index++, stop.getStopNumber());
		stmt.setInt(index++, stop.getStopType());
		stmt.setShort(index++, stop.getSortSequence());
		// A stop ID of 0 or less is stored as NULL.
		if (stop.getStopID() > 0) {
			stmt.setLong(index++, stop.getStopID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setDate(index++, stop.getActiveDate());
		stmt.setDate(index++, stop.getInactiveDate());
		stmt.setString(index++, stop.getRoutListInstructions());
		stmt.setDate(index++, stop.getInstructionsStartDate());
		stmt.setDate(index++, stop.getInstructionsEndDate());
		stmt.setInt(index++, stop.getDeliveryFee());
		stmt.setInt(index++, stop.getSoilTickets());
		stmt.setInt(index++, stop.getNumberOfPrintedSoilTickets());
		stmt.setString(index++, stop.getContainerNumber());
		stmt.setInt(index++, stop.getExpectedSortPercentage());
		stmt.setInt(index++, stop.getServiceMinutes());
		stmt.setInt(index++, stop.getTravelMinutes());
		stmt.setLong(index++, sysUserID);
		// One timestamp is written to the row and put on the stop only after the statement
		// succeeded, so the object matches the row.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!create) {
			stmt.setLong(index++, stop.getID());
		}
		// An update that matches no row, for instance after the row was deleted, throws a no-data
		// SQLException; an insert is not checked this way.
		if (stmt.executeUpdate() == 0 && !create) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		stop.setTimestamp(now);
		// Returns the new ID for create and 0 for store.
		return id;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, RouteStop stop, long sysUserID) throws Exception {
		return createOrStore(stmt, parentID, stop, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, RouteStop stop, long sysUserID) throws Exception {
		createOrStore(stmt, parentID, stop, sysUserID, false);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Returns the route's ID, or -1 when the stop has none. getNextFreeStopNumber,
		// getFutureStops, getStopsToBeCancelled and isAllowedStopNumber use it as the route to
		// search.
		RouteStop stop = (RouteStop) po;
		return stop.getRoute() == null ? -1L : stop.getRoute().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		RouteStop stop = (RouteStop) po;
		// Identifies the stop by ID and stop number, e.g. "RouteStop: 42 stop 7".
		return new StringBuilder("RouteStop: ").append(stop.getID()).append(" stop ").append(stop.getStopNumber()).toString();
	}

	// ------------------------------------------------------------------ route stops of routes

	@Override
	public int getMaxSequenceNumber(PersistentObject route) throws ServerArchipelException {
		// Returns the next sort sequence, not the maximum: sequences 3 and 7 give 8, and an empty
		// route gives 1.
		return queryInt("select coalesce(max(SORTSEQUENCE), 0) + 1 from ROUTESTOP where ROUTE_ID = ?", key(route.getID()));
	}

	@Override
	public boolean isRouteStopDefinedForRoute(long idRoute) throws ServerArchipelException {
		// True when the route has any stop, whatever its dates.
		return selectOne("select 1 from ROUTESTOP where ROUTE_ID = ?", key(idRoute)) != null;
	}

	/**
	 * The stops of the route active today, for a new route control of the route.
	 */
	@Override
	public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeId) throws ServerArchipelException {
		// Runs the same query as loadAll with onlyActive set.
		Date today = today();
		return list("where rs.ROUTE_ID = ? and" + ACTIVE_ON + ORDER_BY_SEQUENCE, key(routeId), today, today);
	}

	@Override
	public ArrayList getCustomersForRoute(long routeId) throws ServerArchipelException {
		// Returns one Customer per distinct customer ID, taken from all stops regardless of dates,
		// in the order of each customer's first stop in the route sequence.
		ArrayList<Customer> customers = new ArrayList<Customer>();
		ArrayList<Long> seen = new ArrayList<Long>();
		for (RouteStop stop : loadAll(routeId)) {
			// The list of seen IDs keeps a customer that has several stops from being added twice.
			if (stop.getCustomer() != null && !seen.contains(Long.valueOf(stop.getCustomer().getID()))) {
				seen.add(Long.valueOf(stop.getCustomer().getID()));
				// the route transfer compares the default (processing) business units of the customers
				Object defaultBU = selectOne("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", key(stop.getCustomer().getID()));
				// Each new customer costs one extra query; a NULL or missing default business unit
				// leaves defaultBU null.
				stop.getCustomer().setDefaultBU(defaultBU instanceof Number ? new BusinessUnit(((Number) defaultBU).longValue()) : null);
				customers.add(stop.getCustomer());
			}
		}
		return customers;
	}

	/**
	 * The smallest sort sequence used by one stop only on the route (sequence usage 1 counts the
	 * stops of the route number on every driving day), 0 when there is none.
	 */
	@Override
	public short getFirstUniqueSequence(long routeId, int routeNumber) throws ServerArchipelException {
		// For route number 1, the sequences of all routes sharing routeId's route number are
		// grouped; for any other number, only the stops of routeId. Example: sequences 1, 1, 2, 3,
		// 3 give 2. When every sequence is shared, min returns NULL and queryInt turns it into 0.
		String sql = routeNumber == 1
			? "select min(SORTSEQUENCE) from (select rs.SORTSEQUENCE from ROUTESTOP rs, ROUTE r where rs.ROUTE_ID = r.ROUTE_ID "
				+ "and r.ROUTENUMBER = (select ROUTENUMBER from ROUTE where ROUTE_ID = ?) group by rs.SORTSEQUENCE having count(*) = 1)"
			: "select min(SORTSEQUENCE) from (select SORTSEQUENCE from ROUTESTOP where ROUTE_ID = ? group by SORTSEQUENCE having count(*) = 1)";
		return (short) queryInt(sql, key(routeId));
	}

	@Override
	public int getNextFreeStopNumber(RouteStop theRouteS) throws ServerArchipelException {
		// Returns the stop number after the highest one on the stop's route: numbers 4 and 9 give
		// 10. A stop without a route searches route -1 and gets 1.
		return queryInt("select coalesce(max(STOPNUMBER), 0) + 1 from ROUTESTOP where ROUTE_ID = ?", key(getParentID(theRouteS)));
	}

	// ------------------------------------------------------------------ route stops of a customer

	/**
	 * The stop of the customer active on the date on a route driving that day; deliveryPointID -2
	 * takes any delivery point, businessUnitID -1 any plant.
	 */
	@Override
	public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long businessUnitID)
			throws ServerArchipelException {
		// A null date means today.
		Date d = day(date);
		ArrayList<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("where rs.CUSTOMER_ID = ? and r.DRIVINGDAY_ID = ? and").append(ACTIVE_ON);
		values.add(key(customerID));
		// The day-of-week ID that ABSUtil derives from the date is matched with the route's
		// driving day, so only routes driven on that weekday qualify.
		values.add(Long.valueOf(ABSUtil.getABSDayOfWeek(d)));
		values.add(d);
		values.add(d);
		// Only -2 switches the delivery point filter off; -1 or 0 are compared as IDs.
		if (deliveryPointID != -2) {
			sql.append(" and rs.DELIVERYPOINT_ID = ?");
			values.add(key(deliveryPointID));
		}
		// A business unit ID of 0 or less also skips the plant condition.
		if (businessUnitID > 0) {
			sql.append(" and").append(ROUTE_OF_BU);
			values.add(key(businessUnitID));
		}
		// Values were added in placeholder order: customer, day, the date twice, then the optional
		// delivery point and business unit.
		return first(sql.append(ORDER_BY_SEQUENCE).toString(), values.toArray());
	}

	/**
	 * The customer's first stop on or after the date: ordered by start date, then stop sequence.
	 */
	@Override
	public RouteStop getFirstRouteStopForCustomer(long customerId, Date xdate) throws ServerArchipelException {
		Date d = day(xdate);
		// Only the end date is checked, so stops already running and stops starting later both
		// qualify; the earliest start wins.
		return first("where rs.CUSTOMER_ID = ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?) "
			+ "order by rs.DATEACTIVE, rs.SORTSEQUENCE, rs.STOPNUMBER, rs.ROUTESTOP_ID", key(customerId), d);
	}

	/**
	 * The route with the lowest route number among the customer's stops active up to tillDate.
	 */
	@Override
	public Route getMinRouteForCustomer(long customerId, Date tillDate) throws ServerArchipelException {
		Date d = day(tillDate);
		// Stops of type 1 are skipped, and coalesce lets stops with no type through. The order
		// picks the lowest route number, then the lowest route ID.
		RouteStop stop = first("where rs.CUSTOMER_ID = ? and rs.DATEACTIVE <= ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?) "
			+ "and coalesce(rs.STOPTYPE, 0) <> 1 order by r.ROUTENUMBER, rs.ROUTE_ID", key(customerId), d, d);
		// The returned Route holds only its ID, route number and driving day as filled from the
		// row.
		return stop == null ? null : stop.getRoute();
	}

	@Override
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerId) throws ServerArchipelException {
		// Returns all the customer's stops at any date.
		return list("where rs.CUSTOMER_ID = ?" + ORDER_BY_SEQUENCE, key(customerId));
	}

	@Override
	public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerId, long plantId) throws ServerArchipelException {
		return getRouteStopForCustomerForGarments(customerId, plantId, false);
	}

	@Override
	public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerId, long plantId, boolean futureRS) throws ServerArchipelException {
		// Selects garment stops (type 2) on routes of the plant that have not ended by today.
		Date today = today();
		// futureRS drops the start condition, so its value array has three entries instead of
		// four.
		return list("where rs.CUSTOMER_ID = ? and r.PLANT_ID = ? and rs.STOPTYPE = 2 and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)"
			+ (futureRS ? "" : " and rs.DATEACTIVE <= ?") + ORDER_BY_SEQUENCE,
			futureRS ? new Object[] {key(customerId), key(plantId), today} : new Object[] {key(customerId), key(plantId), today, today});
	}

	@Override
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerId, long plantId, int routeNum) throws ServerArchipelException {
		return getRouteStopForCustomer(customerId, plantId, routeNum, false, false);
	}

	@Override
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerId, long plantId, int routeNum, boolean futureRS) throws ServerArchipelException {
		return getRouteStopForCustomer(customerId, plantId, routeNum, futureRS, false);
	}

	/**
	 * Stops of the customer on the route number (-1 any) in the plant, active today; futureRS
	 * adds stops that start later, futureCustomer also inactive customers' stops that start later.
	 */
	@Override
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerId, long plantId, int routeNum, boolean futureRS, boolean futureCustomer)
			throws ServerArchipelException {
		// Both flags act alike here: either one drops the start-date condition, adding stops that
		// begin after today. Stops that ended today or earlier are always left out.
		Date today = today();
		ArrayList<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("where rs.CUSTOMER_ID = ? and r.PLANT_ID = ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)");
		values.add(key(customerId));
		values.add(key(plantId));
		values.add(today);
		// A negative route number skips the route number filter.
		if (routeNum >= 0) {
			sql.append(" and r.ROUTENUMBER = ?");
			values.add(Integer.valueOf(routeNum));
		}
		if (!futureRS && !futureCustomer) {
			sql.append(" and rs.DATEACTIVE <= ?");
			values.add(today);
		}
		return list(sql.append(ORDER_BY_SEQUENCE).toString(), values.toArray());
	}

	@Override
	public RouteStop getRouteStopForCustomerForRoute(long customerId, long idRoute) throws ServerArchipelException {
		// Returns the customer's first stop on the route in sequence order, whatever its dates.
		return first("where rs.CUSTOMER_ID = ? and rs.ROUTE_ID = ?" + ORDER_BY_SEQUENCE, key(customerId), key(idRoute));
	}

	@Override
	public RouteStop getRouteStopForCustomerForRoute(long customerId, long idRoute, Date currDate) throws ServerArchipelException {
		// A null date means today.
		Date d = day(currDate);
		return first("where rs.CUSTOMER_ID = ? and rs.ROUTE_ID = ? and" + ACTIVE_ON + ORDER_BY_SEQUENCE, key(customerId), key(idRoute), d, d);
	}

	/**
	 * The stop of the customer on the route active at some day from currDate (today when null) up
	 * to tillDate.
	 */
	@Override
	public RouteStop getRouteStopForCustomerForRoute(long customerId, long idRoute, Date currDate, Date tillDate) throws ServerArchipelException {
		// Matches a stop that overlaps the period: it starts by till and ends after from. Example:
		// a stop from day 5 to day 8 matches from day 3 to day 6 (5 ≤ 6, 8 > 3). With a null
		// currDate, from equals till, so the stop must be active on that day.
		Date till = day(tillDate);
		Date from = currDate == null ? till : day(currDate);
		return first("where rs.CUSTOMER_ID = ? and rs.ROUTE_ID = ? and rs.DATEACTIVE <= ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)"
			+ ORDER_BY_SEQUENCE, key(customerId), key(idRoute), till, from);
	}

	@Override
	public int getNumberOfPrintedSoilTickets(long customerId, long idRoute, int currentLidPrintCode) throws ServerArchipelException {
		// Returns the highest printed soil ticket count over the customer's stops with that stop
		// number on the route, or 0 when there are none; the third argument is compared with
		// STOPNUMBER.
		return queryInt("select coalesce(max(NUMBEROFPRINTEDSOILTICKETS), 0) from ROUTESTOP where CUSTOMER_ID = ? and ROUTE_ID = ? and STOPNUMBER = ?",
			key(customerId), key(idRoute), Integer.valueOf(currentLidPrintCode));
	}

	@Override
	public boolean isRouteStopDefinedForAnotherCustomer(long customerId, long idRoute, int currentLidPrintCode) throws ServerArchipelException {
		// True when another customer holds the stop number on the route, at any date.
		return selectOne("select 1 from ROUTESTOP where CUSTOMER_ID <> ? and ROUTE_ID = ? and STOPNUMBER = ?",
			key(customerId), key(idRoute), Integer.valueOf(currentLidPrintCode)) != null;
	}

	/**
	 * ID of the customer's stop with this stop number on the route, -1 when there is none.
	 */
	@Override
	public long isRouteStopDefinedForCustomer(long customerId, long idRoute, int currentLidPrintCode, boolean garments) throws ServerArchipelException {
		// garments restricts the search to type 2; min picks the lowest ID when several stops
		// match.
		Object id = selectOne("select min(ROUTESTOP_ID) from ROUTESTOP where CUSTOMER_ID = ? and ROUTE_ID = ? and STOPNUMBER = ?"
			+ (garments ? " and STOPTYPE = 2" : ""), key(customerId), key(idRoute), Integer.valueOf(currentLidPrintCode));
		return id instanceof Number ? ((Number) id).longValue() : -1L;
	}

	@Override
	public long isRouteStopDefinedForCustomer(long customerId, long idRoute, int currentLidPrintCode) throws ServerArchipelException {
		// Searches stops of any type.
		return isRouteStopDefinedForCustomer(customerId, idRoute, currentLidPrintCode, false);
	}

	/**
	 * True when the customer has a garment stop active today other than the stop excludedStopId.
	 */
	@Override
	public boolean existsOtherStopsWithGarmentDeliveryDays(long customerId, long excludedStopId) throws ServerArchipelException {
		// Only the end date is checked, so garment stops starting later also count; the stop with
		// excludedStopId is left out.
		Date today = today();
		return selectOne("select 1 from ROUTESTOP rs where rs.CUSTOMER_ID = ? and rs.ROUTESTOP_ID <> ? and rs.STOPTYPE = 2 "
			+ "and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)", key(customerId), key(excludedStopId), today) != null;
	}

	@Override
	public ArrayList getRouteStopsForCustomerAndRoute(long customerId, long day) throws ServerArchipelException {
		// day is a driving day ID; there is no date condition, so ended and future stops are
		// included.
		return list("where rs.CUSTOMER_ID = ? and r.DRIVINGDAY_ID = ?" + ORDER_BY_SEQUENCE, key(customerId), key(day));
	}

	@Override
	public int getNoOfRouteStopsForCustomerAndDay(long customerId, long day) throws ServerArchipelException {
		// Counts stops not ended by today, including those that start later.
		Date today = today();
		return queryInt("select count(*) from ROUTESTOP rs, ROUTE r where rs.ROUTE_ID = r.ROUTE_ID and rs.CUSTOMER_ID = ? and r.DRIVINGDAY_ID = ? "
			+ "and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)", key(customerId), key(day), today);
	}

	@Override
	public int getNoOfRouteStopsForCustomer(long customerId, long deliveryPointId, long plantId) throws ServerArchipelException {
		// Counts stops of any type.
		return getNoOfRouteStopsForCustomer(customerId, deliveryPointId, plantId, false);
	}

	/**
	 * Stops of the customer not ended today at the delivery point (0 or less: any) on routes of
	 * the plant (0 or less: any).
	 */
	@Override
	public int getNoOfRouteStopsForCustomer(long customerId, long deliveryPointId, long plantId, boolean garments) throws ServerArchipelException {
		// The customer and today are always bound; the optional conditions add their values in the
		// order they are appended.
		ArrayList<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("select count(*) from ROUTESTOP rs, ROUTE r where rs.ROUTE_ID = r.ROUTE_ID and rs.CUSTOMER_ID = ? "
			+ "and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)");
		values.add(key(customerId));
		values.add(today());
		if (deliveryPointId > 0) {
			sql.append(" and rs.DELIVERYPOINT_ID = ?");
			values.add(key(deliveryPointId));
		}
		if (plantId > 0) {
			sql.append(" and r.PLANT_ID = ?");
			values.add(key(plantId));
		}
		if (garments) {
			sql.append(" and rs.STOPTYPE = 2");
		}
		return queryInt(sql.toString(), values.toArray());
	}

	@Override
	public String getRouteListInstructions(long routeStopId) throws ServerArchipelException {
		// The instruction window is inclusive at both ends and open on a NULL side.
		Date today = today();
		Object text = selectOne("select ROUTELISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ? "
			+ "and (INSTRUCTIONSSTARTDATE is null or INSTRUCTIONSSTARTDATE <= ?) and (INSTRUCTIONSENDDATE is null or INSTRUCTIONSENDDATE >= ?)",
			key(routeStopId), today, today);
		// Returns an empty string when the stop is missing, the text is NULL, or today falls
		// outside the window.
		return text == null ? "" : text.toString();
	}

	@Override
	public ArrayList getRouteStopsForCustomerAndPlant(long customerId, long plantId) throws ServerArchipelException {
		// Selects stops not ended by today on the plant's routes, including future ones.
		Date today = today();
		return list("where rs.CUSTOMER_ID = ? and r.PLANT_ID = ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)" + ORDER_BY_SEQUENCE,
			key(customerId), key(plantId), today);
	}

	@Override
	public boolean hasRouteStopsForCustomerAndRoute(long customerId, long routeId) throws ServerArchipelException {
		// Looks for any stop of the customer on the route, at any date.
		return selectOne("select 1 from ROUTESTOP where CUSTOMER_ID = ? and ROUTE_ID = ?", key(customerId), key(routeId)) != null;
	}

	/**
	 * Stops of the customer on the day in the plant (the customer's own plant or the default one),
	 * active on the date; deliveryPointId 0 or less takes any delivery point.
	 */
	@Override
	public ArrayList getAllRouteStopsForCustomerForDay(long customerId, long dayId, long plantId, long deliveryPointId, Date currentDate)
			throws ServerArchipelException {
		// A null date means today.
		Date d = day(currentDate);
		ArrayList<Object> values = new ArrayList<Object>();
		// Placeholder order: customer, day, plant, the date twice, then the optional delivery
		// point.
		StringBuilder sql = new StringBuilder("where rs.CUSTOMER_ID = ? and r.DRIVINGDAY_ID = ? and r.PLANT_ID = ? and").append(ACTIVE_ON);
		values.add(key(customerId));
		values.add(key(dayId));
		values.add(key(plantId));
		values.add(d);
		values.add(d);
		if (deliveryPointId > 0) {
			sql.append(" and rs.DELIVERYPOINT_ID = ?");
			values.add(key(deliveryPointId));
		}
		return list(sql.append(ORDER_BY_SEQUENCE).toString(), values.toArray());
	}

	@Override
	public RouteStop getRouteStopForCustRouteDelPoint(long customerId, long routeId, long deliveryPointId) throws ServerArchipelException {
		// Returns the first matching stop whatever its dates.
		return getRouteStopForCustRouteDelPoint(customerId, routeId, deliveryPointId, false);
	}

	/**
	 * The customer's stop on the route at the delivery point; onlyActive keeps a stop active today.
	 */
	@Override
	public RouteStop getRouteStopForCustRouteDelPoint(long customerId, long routeId, long deliveryPointId, boolean onlyActive)
			throws ServerArchipelException {
		// Today is worked out in both cases but bound only by the active query.
		Date today = today();
		return onlyActive
			? first("where rs.CUSTOMER_ID = ? and rs.ROUTE_ID = ? and rs.DELIVERYPOINT_ID = ? and" + ACTIVE_ON + ORDER_BY_SEQUENCE,
				key(customerId), key(routeId), key(deliveryPointId), today, today)
			: first("where rs.CUSTOMER_ID = ? and rs.ROUTE_ID = ? and rs.DELIVERYPOINT_ID = ?" + ORDER_BY_SEQUENCE,
				key(customerId), key(routeId), key(deliveryPointId));
	}

	/**
	 * Stops with the stop number on the route of the customer, at the delivery point when one is
	 * given.
	 */
	@Override
	public ArrayList getRouteStopForCustRouteDelPoint(int stopNumber, long routeId, long customerId, DeliveryPoint delPoint) throws ServerArchipelException {
		// A missing delivery point, or one with ID 0 or less, searches all delivery points.
		if (delPoint != null && delPoint.getID() > 0) {
			return list("where rs.STOPNUMBER = ? and rs.ROUTE_ID = ? and rs.CUSTOMER_ID = ? and rs.DELIVERYPOINT_ID = ?" + ORDER_BY_SEQUENCE,
				Integer.valueOf(stopNumber), key(routeId), key(customerId), key(delPoint.getID()));
		}
		return list("where rs.STOPNUMBER = ? and rs.ROUTE_ID = ? and rs.CUSTOMER_ID = ?" + ORDER_BY_SEQUENCE,
			Integer.valueOf(stopNumber), key(routeId), key(customerId));
	}

	/**
	 * Checks whether a stop exists for the customer active on the date, on the route number
	 * (-1 any) and route (-1 any), on a route driving on the day number (0 or less: any).
	 */
	@Override
	public boolean checkIfExistsRouteStop(int routeNumber, Date inScanDate, long routeId, long customerId, int dayNumber) throws ServerArchipelException {
		// A null scan date means today. A negative route number, a route ID of 0 or less and a day
		// number of 0 or less each leave their filter out.
		Date d = day(inScanDate);
		ArrayList<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("select 1 from ROUTESTOP rs, ROUTE r where rs.ROUTE_ID = r.ROUTE_ID and rs.CUSTOMER_ID = ? and")
			.append(ACTIVE_ON);
		values.add(key(customerId));
		values.add(d);
		values.add(d);
		if (routeNumber >= 0) {
			sql.append(" and r.ROUTENUMBER = ?");
			values.add(Integer.valueOf(routeNumber));
		}
		if (routeId > 0) {
			sql.append(" and r.ROUTE_ID = ?");
			values.add(key(routeId));
		}
		if (dayNumber > 0) {
			sql.append(" and r.DRIVINGDAY_ID = ?");
			values.add(Long.valueOf(dayNumber));
		}
		// Only the existence of a row matters; the query stops at the first one read.
		return selectOne(sql.toString(), values.toArray()) != null;
	}

	@Override
	public boolean checkIfExistsRouteStop(int routeNumber, Date inScanDate, long customerId) throws ServerArchipelException {
		// -1 and 0 switch off the route and day filters.
		return checkIfExistsRouteStop(routeNumber, inScanDate, -1L, customerId, 0);
	}

	@Override
	public ArrayList getFutureStops(RouteStop rs) throws ServerArchipelException {
		Date today = today();
		// Selects stops of the same customer and route that start strictly after today; the stop
		// must have a customer.
		return list("where rs.CUSTOMER_ID = ? and rs.ROUTE_ID = ? and rs.DATEACTIVE > ?" + ORDER_BY_SEQUENCE,
			key(rs.getCustomer().getID()), key(getParentID(rs)), today);
	}

	/**
	 * The stops of the same route, customer and stop number, i.e. the ones cancelled together.
	 */
	@Override
	public ArrayList getStopsToBeCancelled(RouteStop theRouteStop) throws ServerArchipelException {
		// There is no date condition, so the result includes theRouteStop itself and its past and
		// future versions.
		return list("where rs.ROUTE_ID = ? and rs.CUSTOMER_ID = ? and rs.STOPNUMBER = ?" + ORDER_BY_SEQUENCE,
			key(getParentID(theRouteStop)), key(theRouteStop.getCustomer().getID()), Integer.valueOf(theRouteStop.getStopNumber()));
	}

	/**
	 * True when no other stop of the route uses the stop number within the period (open end:
	 * no end date); checkCustomer also allows the number when it belongs to the same customer.
	 */
	@Override
	public boolean isAllowedStopNumber(RouteStop theRouteS, Date dateStart, Date dateFinish, boolean checkCustomer) throws ServerArchipelException {
		// Another stop conflicts when its period overlaps the requested one: it ends after
		// dateStart (or never) and, when dateFinish is given, starts before it. Example: for days
		// 10 to 20, a stop from day 15 with no end conflicts and the result is false; one that
		// ended on day 10 does not conflict.
		Date start = day(dateStart);
		ArrayList<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("select 1 from ROUTESTOP rs where rs.ROUTE_ID = ? and rs.STOPNUMBER = ? and rs.ROUTESTOP_ID <> ? "
			+ "and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)");
		values.add(key(getParentID(theRouteS)));
		values.add(Integer.valueOf(theRouteS.getStopNumber()));
		// Excluding the stop's own ID keeps it from conflicting with itself.
		values.add(key(theRouteS.getID()));
		values.add(start);
		if (dateFinish != null) {
			sql.append(" and rs.DATEACTIVE < ?");
			values.add(day(dateFinish));
		}
		// When the stop has no customer, the customer condition is left out even if checkCustomer
		// is set.
		if (checkCustomer && theRouteS.getCustomer() != null) {
			sql.append(" and rs.CUSTOMER_ID <> ?");
			values.add(key(theRouteS.getCustomer().getID()));
		}
		return selectOne(sql.toString(), values.toArray()) == null;
	}

	/**
	 * Stores a copy of the stop active from dateStart to dateFinish.
	 */
	@Override
	public void addRouteStops(RouteStop theRouteS, Date dateStart, Date dateFinish) throws ServerArchipelException {
		// The copy shares the route, customer, delivery point and contact person objects of
		// theRouteS rather than copies of them; fields not set here keep the values of a new
		// RouteStop.
		RouteStop copy = new RouteStop();
		copy.setRoute(theRouteS.getRoute());
		copy.setReturnRoute(theRouteS.getReturnRoute());
		copy.setCustomer(theRouteS.getCustomer());
		copy.setDeliveryPoint(theRouteS.getDeliveryPoint());
		copy.setContactPerson(theRouteS.getContactPerson());
		copy.setStopNumber(theRouteS.getStopNumber());
		copy.setStopType(theRouteS.getStopType());
		copy.setSortSequence(theRouteS.getSortSequence());
		copy.setRoutListInstructions(theRouteS.getRoutListInstructions());
		copy.setDeliveryFee(theRouteS.getDeliveryFee());
		copy.setSoilTickets(theRouteS.getSoilTickets());
		// The dates are stored as given, without removing a time of day.
		copy.setActiveDate(dateStart);
		copy.setInactiveDate(dateFinish);
		create(copy);
	}

	/**
	 * Ends the stop today.
	 */
	@Override
	public void endStandardDeliveries(RouteStop theRouteS) throws ServerArchipelException {
		// Both the row and the object get today as end date, which makes the stop inactive from
		// today under ACTIVE_ON.
		inactivateRouteStop(theRouteS.getID(), today());
		theRouteS.setInactiveDate(today());
	}

	@Override
	public void inactivateRouteStop(long stopId) throws ServerArchipelException {
		inactivateRouteStop(stopId, today());
	}

	@Override
	public void inactivateRouteStop(long stopId, Date inScanDate) throws ServerArchipelException {
		// Ending a stop means setting DATEINACTIVE, so the stop remains active up to the day
		// before; a null date ends it today. The number of rows changed is not checked.
		update("update ROUTESTOP set DATEINACTIVE = ?, TIMESTAMP = ? where ROUTESTOP_ID = ?", day(inScanDate),
			new Timestamp(System.currentTimeMillis()), key(stopId));
	}

	/**
	 * Creates the permanent stop a route assistant transaction asks for: the customer on the route
	 * of the route control with the new stop number, from the transaction's active date.
	 */
	@Override
	public void createNewPermanentRouteStop(RouteAssistantTransaction rat) throws ServerArchipelException {
		RouteStop stop = new RouteStop();
		stop.setRoute(rat.getRouteControl().getRoute());
		stop.setCustomer(rat.getCustomerLink().getCustomer());
		// Without a stop on the transaction, the delivery point stays unset.
		if (rat.getStop() != null) {
			stop.setDeliveryPoint(rat.getStop().getDeliveryPoint());
		}
		stop.setStopNumber(rat.getNewStopNumber());
		// getMaxSequenceNumber already returns max + 1, so the new stop goes after the route's
		// last one.
		stop.setSortSequence((short) getMaxSequenceNumber(stop.getRoute()));
		// The stop starts on the transaction's active date, or today when there is none.
		stop.setActiveDate(rat.getDateActive() != null ? rat.getDateActive() : today());
		create(stop);
	}

	/**
	 * The last stop of the plant's routes that started on or before xwiseEnd and is not active on
	 * it any more (moved away), null when none.
	 */
	@Override
	public RouteStop getMovedRouteStopForInscan(long plantId, Date xwiseEnd) throws ServerArchipelException {
		// Finds stops whose DATEINACTIVE is on or before the date; the latest end date wins, then
		// the highest ID. Stops with no end never match, since NULL fails the comparison.
		Date d = day(xwiseEnd);
		return first("where r.PLANT_ID = ? and rs.DATEACTIVE <= ? and rs.DATEINACTIVE <= ? order by rs.DATEINACTIVE desc, rs.ROUTESTOP_ID desc",
			key(plantId), d, d);
	}

	/**
	 * For every scheduled stop (RouteStop), "Y" when it is active today and "N" otherwise; forDel
	 * checks the stop itself, else its return route stop.
	 */
	@Override
	public ArrayList getStopsSatusBring(ArrayList alScheduledStops, boolean forDel) throws ServerArchipelException {
		// The result runs parallel to the input: entry i belongs to stop i.
		ArrayList<String> result = new ArrayList<String>();
		for (Object o : alScheduledStops) {
			RouteStop stop = (RouteStop) o;
			// forDel reloads the stop itself by ID; otherwise the customer's stop on the return
			// route is checked. Each stop costs one or two queries, and activity is decided by
			// RouteStop.isActive.
			RouteStop checked = forDel ? first("where rs.ROUTESTOP_ID = ?", key(stop.getID())) : getRouteStopForReturnRoute(stop);
			result.add(checked != null && checked.isActive() ? "Y" : "N");
		}
		return result;
	}

	/**
	 * The stop of the same customer on the return route of the scheduled stop.
	 */
	@Override
	public RouteStop getRouteStopForReturnRoute(RouteStop scheduledStop) throws ServerArchipelException {
		// The return route is read from the stored row, not from the object, so an unsaved change
		// to the object's return route has no effect. No row or a NULL column gives null.
		Object returnRoute = selectOne("select RETURNROUTE_ID from ROUTESTOP where ROUTESTOP_ID = ?", key(scheduledStop.getID()));
		if (!(returnRoute instanceof Number)) {
			return null;
		}
		// Returns the customer's first stop on that route in sequence order, at any date.
		return first("where rs.ROUTE_ID = ? and rs.CUSTOMER_ID = ?" + ORDER_BY_SEQUENCE,
			Long.valueOf(((Number) returnRoute).longValue()), key(scheduledStop.getCustomer().getID()));
	}

	/**
	 * The customer's first stop, active today, on a route driven on the day (the route planning
	 * export asks for days 1 to 7, Monday to Sunday) that is not a slip stop (stop type 1).
	 */
	@Override
	public RouteStop getRouteStopForRouteInfoExport(long customerId, int day) throws ServerArchipelException {
		// Today is bound to both placeholders of ACTIVE_ON.
		return first("where rs.CUSTOMER_ID = ? and r.DRIVINGDAY_ID = ? and coalesce(rs.STOPTYPE, 0) <> 1 and" + ACTIVE_ON + ORDER_BY_SEQUENCE,
			key(customerId), Integer.valueOf(day), today(), today());
	}

	@Override
	public PreparedStatement prepareStatementRouteStopsForRouteInfoExport() throws Exception {
		// Uses the same clause as getRouteStopForRouteInfoExport, for callers that run it
		// repeatedly. They bind customer, day and the date twice, read rows in SELECT's 27-column
		// layout, and close the statement themselves.
		return Transaction.getConnection().prepareStatement(SELECT + "where rs.CUSTOMER_ID = ? and r.DRIVINGDAY_ID = ? and coalesce(rs.STOPTYPE, 0) <> 1 and"
			+ ACTIVE_ON + ORDER_BY_SEQUENCE);
	}

	@Override
	public ArrayList<DeliveryScheme> getDeliverySchemePerStop(long routeStopId) throws ServerArchipelException {
		ArrayList<DeliveryScheme> schemes = new ArrayList<DeliveryScheme>();
		// The injected pdDeliveryScheme supplies the schemes, and each element is cast to
		// DeliveryScheme, so the delegate must be set before this is called.
		for (Object scheme : pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopId)) {
			schemes.add((DeliveryScheme) scheme);
		}
		return schemes;
	}

	/**
	 * Delivery schemes of the customer's stops, one Object[] {route stop ID, delivery scheme ID,
	 * stop active date, stop inactive date} per link.
	 */
	@Override
	public ArrayList getCustomerAndDeliverySchemesForDateField(long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Object[]> al = new ArrayList<Object[]>();
		try {
			// The inner join drops stops without a delivery scheme, and a stop with three schemes
			// appears three times.
			stmt = con.prepareStatement("select rs.ROUTESTOP_ID, ds.DELIVERYSCHEME_ID, rs.DATEACTIVE, rs.DATEINACTIVE "
				+ "from ROUTESTOP rs, DELIVERYSCHEMESPERSTOP ds where ds.ROUTESTOP_ID = rs.ROUTESTOP_ID and rs.CUSTOMER_ID = ? "
				+ "order by rs.ROUTESTOP_ID, ds.DELIVERYSCHEME_ID");
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// IDs are boxed as Long; the dates may be null, a null inactive date meaning an
				// open end.
				al.add(new Object[] {Long.valueOf(rs.getLong(1)), Long.valueOf(rs.getLong(2)), rs.getDate(3), rs.getDate(4)});
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Business hours (break times) of the delivery point of the stop.
	 */
	@Override
	public DeliveryPoint getBussHrsPerStop(Stop theMovedStop) throws ServerArchipelException {
		// The stop's own delivery point takes precedence over its route stop's; with neither, -1
		// makes the overload return null.
		long deliveryPointId = theMovedStop.getDeliveryPoint() != null ? theMovedStop.getDeliveryPoint().getID()
			: theMovedStop.getRouteStop() != null && theMovedStop.getRouteStop().getDeliveryPoint() != null
				? theMovedStop.getRouteStop().getDeliveryPoint().getID() : -1L;
		return getBussHrsPerStop(theMovedStop, deliveryPointId);
	}

	@Override
	public DeliveryPoint getBussHrsPerStop(Stop theMovedStop, long deliveryPointId) throws ServerArchipelException {
		// A delivery point ID of 0 or less skips the query.
		if (deliveryPointId <= 0) {
			return null;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select dp.CODE, dp.BREAKSTARTTIME, dp.BREAKENDTIME from DELIVERYPOINT dp where dp.DELIVERYPOINT_ID = ?");
			stmt.setLong(1, deliveryPointId);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Returns a new DeliveryPoint holding only its code and break times; null when the
			// point does not exist.
			DeliveryPoint dp = new DeliveryPoint(deliveryPointId);
			dp.setCode(rs.getString(1));
			dp.setBreakStartTime(rs.getTime(2));
			dp.setBreakEndTime(rs.getTime(3));
			return dp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Customers (Customer with name) in the sort batch definition of the batch.
	 */
	@Override
	public ArrayList getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException {
		// Takes the highest sort batch definition ID recorded for the batch and lists every
		// customer in the contents of that definition.
		return sortBatchCustomers("s.SORTBATCHDEFINITION_ID = (select max(b.SORTBATCHDEFINITION_ID) from SORTBATCHCONTENTS b where b.SORTBATCH_ID = ?)",
			batchID);
	}

	/**
	 * Customers (Customer with name) in the sort batch.
	 */
	@Override
	public ArrayList getContentsPerSortBatch(long sortBatchId) throws ServerArchipelException {
		return sortBatchCustomers("s.SORTBATCH_ID = ?", sortBatchId);
	}

	/**
	 * where must hold exactly one placeholder, which receives id. The distinct on customer ID and
	 * name lists each customer once, ordered by name.
	 */
	private ArrayList sortBatchCustomers(String where, long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> al = new ArrayList<Customer>();
		try {
			stmt = con.prepareStatement("select distinct s.CUSTOMER_ID, c.NAME from SORTBATCHCONTENTS s, CUSTOMER c "
				+ "where c.CUSTOMER_ID = s.CUSTOMER_ID and " + where + " order by c.NAME, s.CUSTOMER_ID");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Customer customer = new Customer(rs.getLong(1));
				customer.setName(rs.getString(2));
				al.add(customer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Puts the new contact person on the stops that had the replaced one.
	 */
	@Override
	public void updateRouteStopForReplacedPerson(long oldPersonId, long newPersonId) throws ServerArchipelException {
		// Affects every stop with the old person, at any date.
		update("update ROUTESTOP set CONTACTPERSON_ID = ?, TIMESTAMP = ? where CONTACTPERSON_ID = ?", key(newPersonId),
			new Timestamp(System.currentTimeMillis()), key(oldPersonId));
	}

	@Override
	public void updateTravelAndServiceMinutes(long routeStopId, int travelMins, int serviceMins) throws ServerArchipelException {
		// Only the two minute columns and the timestamp change; other fields of the stop stay as
		// stored.
		update("update ROUTESTOP set TRAVELMINUTES = ?, SERVICEMINUTES = ?, TIMESTAMP = ? where ROUTESTOP_ID = ?", Integer.valueOf(travelMins),
			Integer.valueOf(serviceMins), new Timestamp(System.currentTimeMillis()), key(routeStopId));
	}

	/**
	 * Runs the database's online route change procedure (PACK_ROUTESTOP.ONLINEROUTECHANGE) with
	 * the 14 values; the result holds the new route stop ID under 15, the failure text under 16
	 * and the status (1 = done) under 17.
	 */
	@Override
	public Map<Integer, Object> callOnlineRouteChange(Date applyForDate, Date delDate, long routeStopId, String routeStopIDType, int action,
			long newRouteStopID, String newRouteStopIDType, int newSequenceNumber, String newRouteNumber, int newDay, long plantId, int setOfDays,
			String user, int currentRouteDay) throws SQLException {
		// The procedure takes 17 parameters: the 14 values in order, then three out parameters.
		CallableStatement stmt = Transaction.getConnection().prepareCall(
			"{call PACK_ROUTESTOP.ONLINEROUTECHANGE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
		try {
			int index = 1;
			stmt.setDate(index++, applyForDate);
			stmt.setDate(index++, delDate);
			stmt.setLong(index++, routeStopId);
			stmt.setString(index++, routeStopIDType);
			stmt.setInt(index++, action);
			stmt.setLong(index++, newRouteStopID);
			stmt.setString(index++, newRouteStopIDType);
			stmt.setInt(index++, newSequenceNumber);
			stmt.setString(index++, newRouteNumber);
			stmt.setInt(index++, newDay);
			stmt.setLong(index++, plantId);
			stmt.setInt(index++, setOfDays);
			stmt.setString(index++, user);
			stmt.setInt(index++, currentRouteDay);
			// The out parameters must be registered before execute for their values to be read
			// afterwards.
			stmt.registerOutParameter(15, Types.NUMERIC);
			stmt.registerOutParameter(16, Types.VARCHAR);
			stmt.registerOutParameter(17, Types.INTEGER);
			stmt.execute();
			Map<Integer, Object> result = new HashMap<Integer, Object>();
			// A NULL route stop ID or status comes back as 0; the map keys are the parameter
			// positions.
			result.put(Integer.valueOf(15), Long.valueOf(stmt.getLong(15)));
			result.put(Integer.valueOf(16), stmt.getString(16));
			result.put(Integer.valueOf(17), Integer.valueOf(stmt.getInt(17)));
			return result;
		} finally {
			// The statement is closed even when the call fails, and the SQLException reaches the
			// caller unhandled.
			DbUtils.close(stmt);
		}
	}

	// ------------------------------------------------------------------ stops to invoice and deliver

	/**
	 * Stops of the route control's route active on the date (the original driving date when null)
	 * at customers of the business unit's plant, of the invoice frequency when one is given;
	 * bSortByStopSequence sorts by stop sequence, otherwise by customer.
	 */
	@Override
	public ArrayList<RouteStop> getRouteStopsAtCustomersToInvoice(RouteControl theRClTmp, Date fromDate, BusinessUnit plantBUTmp,
			InvoiceFrequency invFrequency, boolean bSortByStopSequence) throws ServerArchipelException {
		// The date is fromDate, else the original driving date, else the driving date, else today
		// through day(null).
		Date d = day(fromDate != null ? fromDate : theRClTmp.getOriginalDrivingDate() != null ? theRClTmp.getOriginalDrivingDate()
			: theRClTmp.getDrivingDate());
		ArrayList<Object> values = new ArrayList<Object>();
		// Slip stops (type 1) are excluded; stops without a type stay.
		StringBuilder sql = new StringBuilder("where rs.ROUTE_ID = ? and coalesce(rs.STOPTYPE, 0) <> 1 and").append(ACTIVE_ON);
		values.add(key(theRClTmp.getRoute().getID()));
		values.add(d);
		values.add(d);
		if (plantBUTmp != null && plantBUTmp.getID() > 0) {
			sql.append(" and").append(ROUTE_OF_BU);
			values.add(key(plantBUTmp.getID()));
		}
		// The invoice frequency is checked on the joined customer, so stops without a customer
		// drop out under this filter.
		if (invFrequency != null && invFrequency.getID() > 0) {
			sql.append(" and c.INVOICEFREQUENCY_ID = ?");
			values.add(key(invFrequency.getID()));
		}
		// The customer order sorts by customer number, then customer ID, then stop number.
		sql.append(bSortByStopSequence ? ORDER_BY_SEQUENCE : " order by c.CUSTOMERNUMBER, rs.CUSTOMER_ID, rs.STOPNUMBER");
		return list(sql.toString(), values.toArray());
	}

	@Override
	public ArrayList<RouteStop> getRouteStopsAtCustomersToInvoice(RouteControl theRClTmp, BusinessUnit plantBUTmp, boolean bSortByStopSequence)
			throws ServerArchipelException {
		// Uses no start date and no invoice frequency.
		return getRouteStopsAtCustomersToInvoice(theRClTmp, null, plantBUTmp, null, bSortByStopSequence);
	}

	/**
	 * Stops of the route control's route active on its driving date; perCustomer keeps one stop
	 * per customer (the first in sequence).
	 */
	@Override
	public ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(RouteControl theRouteControl, boolean perCustomer) throws ServerArchipelException {
		// A null driving date means today.
		Date d = day(theRouteControl.getDrivingDate());
		ArrayList<RouteStop> stops = list("where rs.ROUTE_ID = ? and coalesce(rs.STOPTYPE, 0) <> 1 and" + ACTIVE_ON + ORDER_BY_SEQUENCE,
			key(theRouteControl.getRoute().getID()), d, d);
		if (!perCustomer) {
			return stops;
		}
		ArrayList<RouteStop> result = new ArrayList<RouteStop>();
		ArrayList<Long> seen = new ArrayList<Long>();
		for (RouteStop stop : stops) {
			// Stops without a customer share the key -1, so only the first of them is kept.
			Long customer = Long.valueOf(stop.getCustomer() == null ? -1L : stop.getCustomer().getID());
			// Because the stops are already in route sequence, the stop kept for each customer is
			// that customer's first.
			if (!seen.contains(customer)) {
				seen.add(customer);
				result.add(stop);
			}
		}
		return result;
	}

	@Override
	public ArrayList<RouteStop> getRouteStopsAtCustomersToConsignment(long routeId) throws ServerArchipelException {
		// Uses today as the consignment date.
		return getRouteStopsAtCustomersToConsignment(routeId, today());
	}

	@Override
	public ArrayList<RouteStop> getRouteStopsAtCustomersToConsignment(long routeId, Date consDate) throws ServerArchipelException {
		Date d = day(consDate);
		// Stops without a customer are left out; a null date means today.
		return list("where rs.ROUTE_ID = ? and rs.CUSTOMER_ID is not null and" + ACTIVE_ON + ORDER_BY_SEQUENCE, key(routeId), d, d);
	}
}
