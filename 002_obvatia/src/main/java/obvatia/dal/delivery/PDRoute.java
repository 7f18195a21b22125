package obvatia.dal.delivery;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the routes (table ROUTE). A route belongs to a plant and is driven on one
 * day of the week (DRIVINGDAY_ID, 1 = Monday ... 7 = Sunday); each driving date of a route has a
 * route control (ROUTECONTROL) holding the stops (STOP) of that date. Route stops (ROUTESTOP) are
 * active on a date when DATEACTIVE is not after it and DATEINACTIVE is empty or after it. The
 * activeRoute string of the list methods is "Y" (active routes), "N" (inactive routes) or
 * anything else (all routes).
 */
@Repository
public class PDRoute extends PersistenceDelegate<Route> implements IPDRoute {

	private static final String COLUMNS = "ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DEPOT_ID, DISTRICT_ID, DRIVINGDAY_ID, PACKINGDAY_ID, "
		+ "PACKINGDEADLINE, DRIVER_ID, ROUTEMANAGER_ID, TRUCK_ID, LOADINGDOCK, DELIVERYSCHEME_ID, ROUTECODE, STARTTIME, ENDTIME, ACTIVE, "
		+ "PUTUPREPORTPERCUSTOMER, PUTUPREPORTPERROUTE, PUTUPREPORTPERDEPOT, PUTUPREPORTPERROUTESTOP, PRINTSOILTICKET, PRINTORDERFORM, "
		+ "BUNDLETAGSFLATW, BUNDLETAGSGARM, SPAREROUTE, SPLITPERPACKINGDEPT, PRINTPICKLISTRSC, SYSTEMUSER_ID, TIMESTAMP";

	private static final int COLUMN_COUNT = 31;

	private static final String SELECT = "select r." + COLUMNS.replace(", ", ", r.") + " from ROUTE r ";

	private static final String ORDER_BY_NUMBER = " order by r.ROUTENUMBER, r.DRIVINGDAY_ID, r.ROUTE_ID";

	/** A stop of the bound customer on the route, active on the bound date (bound twice). */
	private static final String HAS_STOP_OF_CUSTOMER = " exists (select 1 from ROUTESTOP rs where rs.ROUTE_ID = r.ROUTE_ID and rs.CUSTOMER_ID = ? "
		+ "and rs.DATEACTIVE <= ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)) ";

	/** The route has a route control on the bound date. */
	private static final String DRIVEN_ON = " exists (select 1 from ROUTECONTROL rc where rc.ROUTE_ID = r.ROUTE_ID and rc.DRIVINGDATE = ?) ";

	private static final String STOP_COLUMNS = "select s.STOP_ID, s.STOPNUMBER, s.CUSTOMER_LINK_ID, s.ROUTESTOP_ID, s.MOVEDTOSTOP_ID, "
		+ "rc.ROUTECONTROL_ID, rc.DRIVINGDATE, rc.ROUTE_ID from STOP s join ROUTECONTROL rc on rc.ROUTECONTROL_ID = s.ROUTECONTROL_ID ";

	/** Session variable of the plant used by the calls that take no plant; set by {@link #setPlantID(long)}. */
	private static final String PLANT_KEY = "plantID";

	/** Filled by the dependency injector, or looked up on first use. */
	private IPDRouteStop pdRouteStop;

	public PDRoute() {
		CREATE = "insert into ROUTE (" + COLUMNS + ") values (" + getParams(COLUMN_COUNT) + ")";
		STORE = "update ROUTE set " + COLUMNS.substring("ROUTE_ID, ".length()).replace(",", " = ?,") + " = ? where ROUTE_ID = ?";
		LOAD = SELECT + "where r.ROUTE_ID = ?";
		REMOVE = "delete from ROUTE where ROUTE_ID = ?";
		TABLENAME = "ROUTE";
		TABLENAME_ID = "ROUTE_ID";
	}

	private IPDRouteStop pdRouteStop() {
		if (pdRouteStop == null) {
			pdRouteStop = Main.getBean(IPDRouteStop.class);
		}
		return pdRouteStop;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("ROUTE_ID") || property.equals("id") || property.equalsIgnoreCase("route")) {
			return "r.ROUTE_ID";
		}
		if (property.equalsIgnoreCase("routeNumber") || property.equalsIgnoreCase("ROUTENUMBER")) {
			return "r.ROUTENUMBER";
		}
		if (property.equalsIgnoreCase("description")) {
			return "r.DESCRIPTION";
		}
		if (property.equalsIgnoreCase("plant") || property.equalsIgnoreCase("PLANT_ID")) {
			return "r.PLANT_ID";
		}
		if (property.equalsIgnoreCase("depot") || property.equalsIgnoreCase("DEPOT_ID")) {
			return "r.DEPOT_ID";
		}
		if (property.equalsIgnoreCase("drivingDay") || property.equalsIgnoreCase("DRIVINGDAY_ID")) {
			return "r.DRIVINGDAY_ID";
		}
		if (property.equalsIgnoreCase("packingDay") || property.equalsIgnoreCase("PACKINGDAY_ID")) {
			return "r.PACKINGDAY_ID";
		}
		if (property.equalsIgnoreCase("routeCode")) {
			return "r.ROUTECODE";
		}
		if (property.equalsIgnoreCase("active")) {
			return "r.ACTIVE";
		}
		if (property.equalsIgnoreCase("drivingDate") || property.equalsIgnoreCase("DRIVINGDATE")) {
			return "rc.DRIVINGDATE";
		}
		if (property.equalsIgnoreCase("routeControl") || property.equalsIgnoreCase("ROUTECONTROL_ID")) {
			return "rc.ROUTECONTROL_ID";
		}
		if (property.equalsIgnoreCase("scanTimestamp") || property.equalsIgnoreCase("SCANTIMESTAMP")) {
			return "s.SCANTIMESTAMP";
		}
		if (property.equalsIgnoreCase("businessUnit") || property.equalsIgnoreCase("BUSINESSUNIT_ID")) {
			return "s.BUSINESSUNIT_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDRoute");
	}

	// ------------------------------------------------------------------ helpers

	private static long id(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1L : id;
	}

	private static Time time(ResultSet rs, int index) throws SQLException {
		Timestamp ts = rs.getTimestamp(index);
		return ts == null ? null : new Time(ts.getTime());
	}

	private static boolean flag(ResultSet rs, int index) throws SQLException {
		return "Y".equalsIgnoreCase(rs.getString(index));
	}

	private static void fill(ResultSet rs, Route route) throws SQLException {
		int index = 1;
		route.setID(rs.getLong(index++));
		route.setRouteNumber(rs.getInt(index++));
		route.setDescription(rs.getString(index++));
		long id = id(rs, index++);
		route.setPlant(id > 0 ? new Plant(id) : null);
		id = id(rs, index++);
		route.setDepot(id > 0 ? new Depot(id) : null);
		id = id(rs, index++);
		route.setDistrictPlant(id > 0 ? new DistrictPlant(id) : null);
		id = id(rs, index++);
		route.setDrivingDay(id > 0 ? new Day(id) : null);
		id = id(rs, index++);
		route.setPackingDay(id > 0 ? new Day(id) : null);
		route.setPackingDeadLine(time(rs, index++));
		id = id(rs, index++);
		route.setDriver(id > 0 ? new Employee(id) : null);
		id = id(rs, index++);
		route.setRouteManager(id > 0 ? new Employee(id) : null);
		id = id(rs, index++);
		route.setTruck(id > 0 ? new Truck(id) : null);
		route.setLoadingDock(rs.getString(index++));
		id = id(rs, index++);
		route.setDeliveryScheme(id > 0 ? new DeliveryScheme(id) : null);
		route.setRouteCode(rs.getString(index++));
		route.setStartTime(time(rs, index++));
		route.setEndTime(time(rs, index++));
		route.setActive(!"N".equalsIgnoreCase(rs.getString(index++)));
		route.setPutUpReportPerCustomer(rs.getInt(index++));
		route.setPutUpReportPerRoute(flag(rs, index++));
		route.setPutUpReportPerDepot(flag(rs, index++));
		route.setPutUpReportPerRouteStop(rs.getInt(index++));
		route.setPrintSoilTicket(flag(rs, index++));
		route.setPrintOrderForm(rs.getInt(index++));
		route.setBundleTagsFlatw(rs.getInt(index++));
		route.setBundleTagsGarm(rs.getInt(index++));
		route.setSpareRoute(flag(rs, index++));
		route.setSplitPerPackingDept(flag(rs, index++));
		route.setPrintPickListRSC(flag(rs, index++));
		route.setSystemUserID(rs.getLong(index++));
		route.setTimestamp(rs.getTimestamp(index));
	}

	private static List<Object> params(Object... values) {
		List<Object> list = new ArrayList<Object>();
		for (Object value : values) {
			list.add(value);
		}
		return list;
	}

	/** The routes of SELECT followed by the where and order part. */
	private ArrayList<Route> routes(String whereAndOrder, List<Object> values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = new ArrayList<Route>();
		try {
			stmt = con.prepareStatement(SELECT + whereAndOrder);
			DbUtils.bind(stmt, values.toArray());
			rs = stmt.executeQuery();
			while (rs.next()) {
				Route route = new Route();
				fill(rs, route);
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private Route firstRoute(String whereAndOrder, List<Object> values) throws ServerArchipelException {
		ArrayList<Route> al = routes(whereAndOrder, values);
		return al.isEmpty() ? null : al.get(0);
	}

	/** The rows of a query, each as an array of its column values. */
	private List<Object[]> rows(String sql, List<Object> values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			stmt = con.prepareStatement(sql);
			DbUtils.bind(stmt, values.toArray());
			rs = stmt.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	private Object selectOne(String sql, List<Object> values) throws ServerArchipelException {
		List<Object[]> rows = rows(sql, values);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	private static long asLong(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : -1L;
	}

	private static int asInt(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	private static Date asDate(Object o) {
		if (o instanceof java.util.Date) {
			return day((java.util.Date) o);
		}
		if (o instanceof java.time.LocalDate) {
			return Date.valueOf((java.time.LocalDate) o);
		}
		return null;
	}

	private static Date day(java.util.Date date) {
		return Date.valueOf(new Date((date == null ? new java.util.Date() : date).getTime()).toString());
	}

	/** Adds the active filter of activeRoute ("Y", "N", anything else: no filter). */
	private static String active(String activeRoute, List<Object> values) {
		if ("Y".equalsIgnoreCase(activeRoute) || "N".equalsIgnoreCase(activeRoute)) {
			values.add(activeRoute.toUpperCase());
			return " and coalesce(r.ACTIVE, 'Y') = ? ";
		}
		return "";
	}

	/** The stops of STOP_COLUMNS followed by the where and order part, with their route controls. */
	private Stop firstStop(String whereAndOrder, List<Object> values) throws ServerArchipelException {
		List<Object[]> rows = rows(STOP_COLUMNS + whereAndOrder, values);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		Stop stop = new Stop(asLong(row[0]));
		stop.setStopNumber(asInt(row[1]));
		stop.setCustomer(row[2] == null ? null : new Customer(asLong(row[2])));
		stop.setRouteStop(row[3] == null ? null : new RouteStop(asLong(row[3])));
		stop.setMoveToStop(row[4] == null ? null : new Stop(asLong(row[4])));
		RouteControl rc = new RouteControl(asLong(row[5]));
		rc.setDrivingDate(asDate(row[6]));
		rc.setRoute(row[7] == null ? null : new Route(asLong(row[7])));
		stop.setRouteControl(rc);
		return stop;
	}

	private ArrayList<RouteStop> routeStops(String sql, List<Object> values) throws ServerArchipelException {
		ArrayList<RouteStop> stops = new ArrayList<RouteStop>();
		for (Object[] row : rows(sql, values)) {
			RouteStop stop = new RouteStop(asLong(row[0]));
			pdRouteStop().loadInfo(stop);
			stops.add(stop);
		}
		return stops;
	}

	// ------------------------------------------------------------------ persistence delegate

	@Override
	public ArrayList<Route> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = new ArrayList<Route>();
		try {
			String sql = SELECT + "where 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sql + ORDER_BY_NUMBER);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Route route = new Route();
				fill(rs, route);
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Route route) throws Exception {
		stmt.setLong(1, route.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, route);
		} finally {
			DbUtils.close(rs);
		}
		// A loaded route comes with its plant's code and its delivery scheme's frequency and offset week,
		// which the route exports write (ExportMatSortInfoPositek reads them right after the load).
		if (route.getPlant() != null) {
			route.getPlant().setCode(SqlRows.firstString("select CODE from PLANT where PLANT_ID = ?", route.getPlant().getID()));
		}
		if (route.getDeliveryScheme() != null) {
			for (Object[] r : SqlRows.rows("select FREQUENCY, OFFSETWEEK from DELIVERYSCHEME where DELIVERYSCHEME_ID = ?",
					route.getDeliveryScheme().getID())) {
				route.getDeliveryScheme().setFrequency(SqlRows.toInt(r[0]));
				route.getDeliveryScheme().setOffsetWeek(SqlRows.toInt(r[1]));
			}
		}
	}

	@Override
	public void loadDetails(Route route) throws ServerArchipelException {
		ArrayList<RouteStop> all = pdRouteStop().loadAll(route.getID());
		ArrayList<RouteStop> active = new ArrayList<RouteStop>();
		ArrayList<RouteStop> inactive = new ArrayList<RouteStop>();
		Date today = day(null);
		for (RouteStop stop : all) {
			boolean ended = stop.getInactiveDate() != null && !stop.getInactiveDate().after(today);
			(ended ? inactive : active).add(stop);
		}
		route.setAllRouteStops(active);
		route.setAllInactiveStops(inactive);
	}

	private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException {
		if (po == null || po.getID() <= 0) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, po.getID());
		}
	}

	private static void setTime(PreparedStatement stmt, int index, Time time) throws SQLException {
		if (time == null) {
			stmt.setNull(index, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index, new Timestamp(time.getTime()));
		}
	}

	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	private long createOrStore(PreparedStatement stmt, Route route, long sysUserID, boolean create) throws Exception {
		int index = 1;
		long id = 0;
		if (create) {
			id = getTableNextID(Transaction.getConnection(), "ROUTE");
			route.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setInt(index++, route.getRouteNumber());
		stmt.setString(index++, route.getDescription());
		setID(stmt, index++, route.getPlant());
		setID(stmt, index++, route.getDepot());
		setID(stmt, index++, route.getDistrictPlant());
		setID(stmt, index++, route.getDrivingDay());
		setID(stmt, index++, route.getPackingDay());
		setTime(stmt, index++, route.getPackingDeadLine());
		setID(stmt, index++, route.getDriver());
		setID(stmt, index++, route.getRouteManager());
		setID(stmt, index++, route.getTruck());
		stmt.setString(index++, route.getLoadingDock());
		setID(stmt, index++, route.getDeliveryScheme());
		stmt.setString(index++, route.getRouteCode());
		setTime(stmt, index++, route.getStartTime());
		setTime(stmt, index++, route.getEndTime());
		stmt.setString(index++, yn(route.isActive()));
		stmt.setInt(index++, route.getPutUpReportPerCustomer());
		stmt.setString(index++, yn(route.isPutUpReportPerRoute()));
		stmt.setString(index++, yn(route.isPutUpReportPerDepot()));
		stmt.setInt(index++, route.getPutUpReportPerRouteStop());
		stmt.setString(index++, yn(route.isPrintSoilTicket()));
		stmt.setInt(index++, route.getPrintOrderForm());
		stmt.setInt(index++, route.getBundleTagsFlatw());
		stmt.setInt(index++, route.getBundleTagsGarm());
		stmt.setString(index++, yn(route.isSpareRoute()));
		stmt.setString(index++, yn(route.isSplitPerPackingDept()));
		stmt.setString(index++, yn(route.isPrintPickListRSC()));
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!create) {
			stmt.setLong(index, route.getID());
		}
		if (stmt.executeUpdate() == 0 && !create) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		route.setSystemUserID(sysUserID);
		route.setTimestamp(now);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, Route route, long sysUserID) throws Exception {
		return createOrStore(stmt, route, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, Route route, long sysUserID) throws Exception {
		createOrStore(stmt, route, sysUserID, false);
	}

	// ------------------------------------------------------------------ routes of a day

	@Override
	public ArrayList getAllRoutesForDay(long dayID, String activeRoute) throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(dayID));
		return routes("where r.DRIVINGDAY_ID = ?" + active(activeRoute, values) + ORDER_BY_NUMBER, values);
	}

	@Override
	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute) throws ServerArchipelException {
		return getAllRoutesForDay(dayID, plantID, activeRoute, false);
	}

	/**
	 * The routes of the plant driven on the day; with a date only those that have a route control
	 * on that date.
	 */
	@Override
	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate) throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(dayID), Long.valueOf(plantID));
		String where = "where r.DRIVINGDAY_ID = ? and r.PLANT_ID = ?" + active(activeRoute, values);
		if (onlyDrivenRoutesAtDate != null) {
			where += " and" + DRIVEN_ON;
			values.add(day(onlyDrivenRoutesAtDate));
		}
		return routes(where + ORDER_BY_NUMBER, values);
	}

	/**
	 * The routes of the plant driven on the day, or with isPackingDay packed on the day.
	 */
	@Override
	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay) throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(dayID), Long.valueOf(plantID));
		String where = "where " + (isPackingDay ? "r.PACKINGDAY_ID" : "r.DRIVINGDAY_ID") + " = ? and r.PLANT_ID = ?" + active(activeRoute, values);
		return routes(where + ORDER_BY_NUMBER, values);
	}

	@Override
	public ArrayList getAllRoutesForDayAndSystemUser(long dayID, long sysUserID, String activeRoute) throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(dayID), Long.valueOf(sysUserID));
		return routes("where r.DRIVINGDAY_ID = ? and r.SYSTEMUSER_ID = ?" + active(activeRoute, values) + ORDER_BY_NUMBER, values);
	}

	/**
	 * The routes of the day that have a stop of the customer (and delivery point, when above 0)
	 * active on the driving date, ordered by driving day or by route number.
	 */
	@Override
	public ArrayList getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean orderByDayNo,
			Date drivingDate) throws ServerArchipelException {
		Date date = day(drivingDate);
		List<Object> values = params(Long.valueOf(customerID), date, date);
		String where = "where exists (select 1 from ROUTESTOP rs where rs.ROUTE_ID = r.ROUTE_ID and rs.CUSTOMER_ID = ? "
			+ "and rs.DATEACTIVE <= ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?)";
		if (deliveryPointID > 0) {
			where += " and rs.DELIVERYPOINT_ID = ?";
			values.add(Long.valueOf(deliveryPointID));
		}
		where += ")";
		if (dayID > 0) {
			where += " and r.DRIVINGDAY_ID = ?";
			values.add(Long.valueOf(dayID));
		}
		if (plantID > 0) {
			where += " and r.PLANT_ID = ?";
			values.add(Long.valueOf(plantID));
		}
		return routes(where + (orderByDayNo ? " order by r.DRIVINGDAY_ID, r.ROUTENUMBER" : ORDER_BY_NUMBER), values);
	}

	/**
	 * Active routes with a stop of the customer valid on the date; the customer, the plant and the
	 * driving day narrow them when above 0 (the arguments come in the order of the interface:
	 * plant, customer, day).
	 */
	@Override
	public ArrayList getAllActiveRoutesForTS(long plantID, long customerID, long dayID, Date dateUpdated) throws ServerArchipelException {
		Date date = day(dateUpdated);
		List<Object> values = params();
		String where = "where coalesce(r.ACTIVE, 'Y') = 'Y'";
		if (customerID > 0) {
			where += " and" + HAS_STOP_OF_CUSTOMER;
			values.add(Long.valueOf(customerID));
			values.add(date);
			values.add(date);
		}
		if (plantID > 0) {
			where += " and r.PLANT_ID = ?";
			values.add(Long.valueOf(plantID));
		}
		if (dayID > 0) {
			where += " and r.DRIVINGDAY_ID = ?";
			values.add(Long.valueOf(dayID));
		}
		return routes(where + ORDER_BY_NUMBER, values);
	}

	/** The customers (id, number and name as DTONumber) with a stop on the route active on the date. */
	@Override
	public ArrayList getAllActiveCustomersForRoute(long idRoute, long currentPlant, Date dateUpdated) throws ServerArchipelException {
		Date date = day(dateUpdated);
		ArrayList<DTONumber> al = new ArrayList<DTONumber>();
		for (Object[] row : rows("select distinct c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME from ROUTESTOP rs join ROUTE r on r.ROUTE_ID = rs.ROUTE_ID "
				+ "join CUSTOMER c on c.CUSTOMER_ID = rs.CUSTOMER_ID where rs.ROUTE_ID = ? and r.PLANT_ID = ? and rs.DATEACTIVE <= ? "
				+ "and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?) order by c.CUSTOMERNUMBER",
				params(Long.valueOf(idRoute), Long.valueOf(currentPlant), date, date))) {
			al.add(new DTONumber(asLong(row[0]), asLong(row[1]), (String) row[2]));
		}
		return al;
	}

	@Override
	public ArrayList getAllRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(plantID));
		return routes("where r.PLANT_ID = ?" + active(activeRoute, values) + ORDER_BY_NUMBER, values);
	}

	/**
	 * One route per route number: the one with the lowest id among the routes of that number that
	 * pass the active filter, so a number whose first route is inactive is offered by its next one.
	 */
	@Override
	public ArrayList getAllUniqueRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(plantID));
		String filter = active(activeRoute, values);
		values.add(Long.valueOf(plantID));
		String subFilter = active(activeRoute, values).replace("r.ACTIVE", "r2.ACTIVE");
		return routes("where r.PLANT_ID = ?" + filter + " and r.ROUTE_ID = (select min(r2.ROUTE_ID) from ROUTE r2 where r2.PLANT_ID = ? "
			+ "and r2.ROUTENUMBER = r.ROUTENUMBER" + subFilter + ")" + ORDER_BY_NUMBER, values);
	}

	/**
	 * The first route (by route number) of the plant and day with a stop of the customer active
	 * today; a frequency above 0 also requires that many route stops of the customer on it.
	 */
	@Override
	public PersistentObject getFirstRouteForCustomer(long plantId, long custId, long day, byte frequency) throws ServerArchipelException {
		Date today = day(null);
		List<Object> values = params(Long.valueOf(plantId), Long.valueOf(day), Long.valueOf(custId), today, today);
		String where = "where r.PLANT_ID = ? and r.DRIVINGDAY_ID = ? and" + HAS_STOP_OF_CUSTOMER;
		if (frequency > 0) {
			where += " and (select count(*) from ROUTESTOP rs2 where rs2.ROUTE_ID = r.ROUTE_ID and rs2.CUSTOMER_ID = ?) >= ?";
			values.add(Long.valueOf(custId));
			values.add(Integer.valueOf(frequency));
		}
		return firstRoute(where + ORDER_BY_NUMBER, values);
	}

	// ------------------------------------------------------------------ route stops to deliver

	/**
	 * The customer's route stops active on the delivery date on routes of the plant driven on
	 * that day; a delivery scheme above 0 keeps stops linked to that scheme. The delivery
	 * schedule and sort batch strings, when numeric, give the route and the sort batch of the
	 * route.
	 */
	@Override
	public List<RouteStop> getCustomerRouteStopsToDeliver(Date delDate, long plantId, long custPlantId, String delSched, String sortBatch,
			int deliveryScheme, int consignmentScheme) throws ServerArchipelException {
		return getCustomerRouteStopsToDeliver(delDate, plantId, custPlantId, number(delSched), -1L, -1L, deliveryScheme,
			consignmentScheme, number(sortBatch));
	}

	private static long number(String s) {
		try {
			return s == null ? -1L : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	@Override
	public List<RouteStop> getCustomerRouteStopsToDeliver(Date delDate, long plantId, long custPlantId, long routeId, long deliveryType,
			long printClusterSlip, long deliveryScheme, long consignmentScheme, long sortBatchId) throws ServerArchipelException {
		Date date = day(delDate);
		List<Object> values = params(Long.valueOf(custPlantId), date, date, Long.valueOf(ABSUtil.getABSDayOfWeek(date)));
		String sql = "select rs.ROUTESTOP_ID from ROUTESTOP rs join ROUTE r on r.ROUTE_ID = rs.ROUTE_ID where rs.CUSTOMER_ID = ? "
			+ "and rs.DATEACTIVE <= ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?) and r.DRIVINGDAY_ID = ?";
		if (plantId > 0) {
			sql += " and r.PLANT_ID = ?";
			values.add(Long.valueOf(plantId));
		}
		if (routeId > 0) {
			sql += " and r.ROUTE_ID = ?";
			values.add(Long.valueOf(routeId));
		}
		if (deliveryType > 0) {
			sql += " and rs.STOPTYPE = ?";
			values.add(Long.valueOf(deliveryType));
		}
		if (sortBatchId > 0) {
			sql += " and r.SORTBATCH_ID = ?";
			values.add(Long.valueOf(sortBatchId));
		}
		long scheme = deliveryScheme > 0 ? deliveryScheme : consignmentScheme;
		if (scheme > 0) {
			sql += " and exists (select 1 from DELIVERYSCHEMESPERSTOP dsps where dsps.ROUTESTOP_ID = rs.ROUTESTOP_ID and dsps.DELIVERYSCHEME_ID = ?)";
			values.add(Long.valueOf(scheme));
		}
		if (printClusterSlip > 0) {
			sql += " and rs.STOPTYPE = 1";
		}
		return routeStops(sql + " order by r.ROUTENUMBER, rs.SORTSEQUENCE, rs.STOPNUMBER", values);
	}

	// ------------------------------------------------------------------ routes of route controls

	/** The active routes of the plant that have a route control on the date, driven on the day (when above 0). */
	@Override
	public ArrayList getAllSoilCountRoutesFromRouteControls(Date dateUpdated, long defaultPlantId, String activeRoute) throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(defaultPlantId), day(dateUpdated));
		return routes("where r.PLANT_ID = ? and" + DRIVEN_ON + active(activeRoute, values) + ORDER_BY_NUMBER, values);
	}

	/** The routes of the route controls matching the criteria (route and route control properties). */
	@Override
	public ArrayList getAllRoutesFromRouteControls(SelectionCriteria criteria) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Route> al = new ArrayList<Route>();
		try {
			String sql = SELECT + "where r.ROUTE_ID in (select rc.ROUTE_ID from ROUTECONTROL rc join ROUTE r on r.ROUTE_ID = rc.ROUTE_ID where 0=0 ";
			String sqlWhere = criteria == null ? null : getSQLWhere(criteria);
			if (sqlWhere != null) {
				sql += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sql + ")" + ORDER_BY_NUMBER);
			if (sqlWhere != null) {
				doBindVariables(stmt, criteria);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Route route = new Route();
				fill(rs, route);
				al.add(route);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** The routes of the route controls matching the criteria that have a stop linked to one of the schemes. */
	@Override
	public ArrayList getAllRoutesForSchemes(SelectionCriteria criteria, ArrayList<DeliveryScheme> schemes) throws ServerArchipelException {
		ArrayList<Route> al = new ArrayList<Route>();
		if (schemes == null || schemes.isEmpty()) {
			return al;
		}
		List<Object> values = new ArrayList<Object>();
		StringBuilder in = new StringBuilder();
		for (DeliveryScheme scheme : schemes) {
			in.append(in.length() == 0 ? "?" : ", ?");
			values.add(Long.valueOf(scheme.getID()));
		}
		List<Object> ids = new ArrayList<Object>();
		for (Object[] row : rows("select distinct rs.ROUTE_ID from ROUTESTOP rs join DELIVERYSCHEMESPERSTOP dsps on dsps.ROUTESTOP_ID = rs.ROUTESTOP_ID "
				+ "where dsps.DELIVERYSCHEME_ID in (" + in + ")", values)) {
			ids.add(Long.valueOf(asLong(row[0])));
		}
		for (Object o : getAllRoutesFromRouteControls(criteria)) {
			Route route = (Route) o;
			if (ids.contains(Long.valueOf(route.getID()))) {
				al.add(route);
			}
		}
		return al;
	}

	// ------------------------------------------------------------------ route stop of a customer

	@Override
	public RouteStop getRouteStopForCustomerAndDeliveryScheme(long custId, long plantId, long plantIdCurrent, long deliveryType, long deliveryScheme,
			long customerId) throws ServerArchipelException {
		return getRouteStopForCustomerAndDeliveryScheme(custId, plantId, plantIdCurrent, deliveryType, deliveryScheme, customerId, null);
	}

	/**
	 * The stop of the customer (custId, or customerId when custId is not above 0) on a route of the
	 * plant (plantId, else plantIdCurrent) linked to the delivery scheme, active on the date
	 * (today when null); deliveryType above 0 gives the stop type.
	 */
	@Override
	public RouteStop getRouteStopForCustomerAndDeliveryScheme(long custId, long plantId, long plantIdCurrent, long deliveryType, long deliveryScheme,
			long customerId, Date date) throws ServerArchipelException {
		Date on = day(date);
		List<Object> values = params(Long.valueOf(custId > 0 ? custId : customerId), on, on, Long.valueOf(plantId > 0 ? plantId : plantIdCurrent));
		String sql = "select rs.ROUTESTOP_ID from ROUTESTOP rs join ROUTE r on r.ROUTE_ID = rs.ROUTE_ID where rs.CUSTOMER_ID = ? "
			+ "and rs.DATEACTIVE <= ? and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?) and r.PLANT_ID = ?";
		if (deliveryScheme > 0) {
			sql += " and exists (select 1 from DELIVERYSCHEMESPERSTOP dsps where dsps.ROUTESTOP_ID = rs.ROUTESTOP_ID and dsps.DELIVERYSCHEME_ID = ?)";
			values.add(Long.valueOf(deliveryScheme));
		}
		if (deliveryType > 0) {
			sql += " and rs.STOPTYPE = ?";
			values.add(Long.valueOf(deliveryType));
		}
		ArrayList<RouteStop> stops = routeStops(sql + " order by r.ROUTENUMBER, rs.SORTSEQUENCE", values);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The route with the number of the plant that had the last route control on or before the date. */
	@Override
	public Route getLastInRouteOfCustomer(long plantId, Date date, int routeNumber) throws ServerArchipelException {
		return firstRoute("join ROUTECONTROL rc on rc.ROUTE_ID = r.ROUTE_ID where r.PLANT_ID = ? and r.ROUTENUMBER = ? and rc.DRIVINGDATE <= ? "
			+ "order by rc.DRIVINGDATE desc", params(Long.valueOf(plantId), Integer.valueOf(routeNumber), day(date)));
	}

	/**
	 * The route and the driving date of the customer's last stop on or before the date at the
	 * delivery point (any point when not above 0), as its callers (DeliveryMgr and the settlement's
	 * invoice-line adjustment) pass them: customer, date, type of merchandise, delivery point; they
	 * read the route at index 0 and the date at index 1, both null when the customer has no stop.
	 */
	@Override
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date date, int typeOfMerchandise, long deliveryPointId)
			throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(customerId), day(date));
		String sql = "select rc.ROUTE_ID, rc.DRIVINGDATE from STOP s join ROUTECONTROL rc on rc.ROUTECONTROL_ID = s.ROUTECONTROL_ID "
			+ "where s.CUSTOMER_LINK_ID = ? and rc.DRIVINGDATE <= ?";
		if (deliveryPointId > 0) {
			sql += " and s.DELIVERYPOINT_ID = ?";
			values.add(Long.valueOf(deliveryPointId));
		}
		ArrayList al = new ArrayList();
		List<Object[]> found = rows(sql + " order by rc.DRIVINGDATE desc, s.STOP_ID desc", values);
		Route route = null;
		if (!found.isEmpty() && found.get(0)[0] != null) {
			route = new Route(asLong(found.get(0)[0]));
			load(route);
		}
		al.add(route);
		al.add(found.isEmpty() ? null : asDate(found.get(0)[1]));
		return al;
	}

	@Override
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date xwiseEnd, int routeNum, long customerPlantId,
			boolean previousStop, long plantId) throws ServerArchipelException {
		return getLastInRouteAndRouteStopAndDateOfCustomer(customerId, xwiseEnd, routeNum, customerPlantId, previousStop, plantId, false, -1L);
	}

	@Override
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date xwiseEnd, int routeNum, long customerPlantId,
			boolean previousStop, long plantId, boolean activeCustomers) throws ServerArchipelException {
		return getLastInRouteAndRouteStopAndDateOfCustomer(customerId, xwiseEnd, routeNum, customerPlantId, previousStop, plantId, activeCustomers, -1L);
	}

	/**
	 * The last stop of the customer (on or before xwiseEnd, before it with previousStop) on a route
	 * of the plant with the route number (when above 0): a list of the route, the route stop and the
	 * driving date; empty when there is none.
	 */
	@Override
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date xwiseEnd, int routeNum, long customerPlantId,
			boolean previousStop, long plantId, boolean activeCustomers, long businessUnitId) throws ServerArchipelException {
		long customer = customerPlantId > 0 ? customerPlantId : customerId;
		List<Object> values = params(Long.valueOf(customer), day(xwiseEnd));
		String sql = "select r.ROUTE_ID, s.ROUTESTOP_ID, rc.DRIVINGDATE from STOP s join ROUTECONTROL rc on rc.ROUTECONTROL_ID = s.ROUTECONTROL_ID "
			+ "join ROUTE r on r.ROUTE_ID = rc.ROUTE_ID where s.CUSTOMER_LINK_ID = ? and rc.DRIVINGDATE " + (previousStop ? "<" : "<=") + " ?";
		if (routeNum > 0) {
			sql += " and r.ROUTENUMBER = ?";
			values.add(Integer.valueOf(routeNum));
		}
		if (plantId > 0) {
			sql += " and r.PLANT_ID = ?";
			values.add(Long.valueOf(plantId));
		}
		if (activeCustomers) {
			sql += " and exists (select 1 from CUSTOMER c where c.CUSTOMER_ID = s.CUSTOMER_LINK_ID and coalesce(c.ACTIVE, 'Y') = 'Y')";
		}
		if (businessUnitId > 0) {
			sql += " and r.BUSINESSUNIT_ID = ?";
			values.add(Long.valueOf(businessUnitId));
		}
		ArrayList al = new ArrayList();
		List<Object[]> found = rows(sql + " order by rc.DRIVINGDATE desc, s.STOP_ID desc", values);
		if (found.isEmpty()) {
			return al;
		}
		Object[] row = found.get(0);
		Route route = new Route(asLong(row[0]));
		load(route);
		RouteStop stop = null;
		if (row[1] != null) {
			stop = new RouteStop(asLong(row[1]));
			pdRouteStop().loadInfo(stop);
		}
		al.add(route);
		al.add(stop);
		al.add(asDate(row[2]));
		return al;
	}

	/** The route numbers of the plant, once each, as DTONumber (lowest route id, number, description). */
	@Override
	public ArrayList getAllDistinctRouteNumbersForCombo(long plantId) throws ServerArchipelException {
		ArrayList<DTONumber> al = new ArrayList<DTONumber>();
		for (Object[] row : rows("select min(r.ROUTE_ID), r.ROUTENUMBER, min(r.DESCRIPTION) from ROUTE r where r.PLANT_ID = ? "
				+ "group by r.ROUTENUMBER order by r.ROUTENUMBER", params(Long.valueOf(plantId)))) {
			al.add(new DTONumber(asLong(row[0]), asLong(row[1]), (String) row[2]));
		}
		return al;
	}

	private BusinessUnit businessUnit(String column, long routeId) throws ServerArchipelException {
		long id = asLong(selectOne("select " + column + " from ROUTE where ROUTE_ID = ?", params(Long.valueOf(routeId))));
		return id > 0 ? new BusinessUnit(id) : null;
	}

	@Override
	public BusinessUnit getBusinessUnitForRoute(long routeId) throws ServerArchipelException {
		return businessUnit("BUSINESSUNIT_ID", routeId);
	}

	/** The invoice business unit of the route, its business unit when it has none. */
	@Override
	public BusinessUnit getInvoiceBusinessUnitForRoute(long routeId) throws ServerArchipelException {
		return businessUnit("coalesce(INVOICEBUSINESSUNIT_ID, BUSINESSUNIT_ID)", routeId);
	}

	/** The route with the number driven on the day whose plant is the plant of the route stops of the customer plant (any plant when not above 0). */
	@Override
	public Route getRouteByNumberDayAndPlant(int routeNumber, long dayLong, long customerPlantId) throws ServerArchipelException {
		// a day of 0 or less (the route optimization import passes -1) takes the route of any day
		List<Object> values = params(Integer.valueOf(routeNumber));
		String where = "where r.ROUTENUMBER = ?";
		if (dayLong > 0) {
			where += " and r.DRIVINGDAY_ID = ?";
			values.add(Long.valueOf(dayLong));
		}
		if (customerPlantId > 0) {
			where += " and r.PLANT_ID = ?";
			values.add(Long.valueOf(customerPlantId));
		}
		return firstRoute(where + ORDER_BY_NUMBER, values);
	}

	@Override
	public void setPlantID(long plantId) throws ServerArchipelException {
		setSessionVariable(PLANT_KEY, Long.valueOf(plantId));
	}

	/**
	 * The routes of the plant (the plant this session set by setPlantID when not above 0) driven on the day that
	 * have a route stop valid on the date.
	 */
	@Override
	public ArrayList getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, Date date) throws ServerArchipelException {
		Date on = day(date);
		List<Object> values = params(Long.valueOf(dayID), Long.valueOf(plantID > 0 ? plantID : getSessionVariableLongType(PLANT_KEY, Long.valueOf(-1L)).longValue()));
		String where = "where r.DRIVINGDAY_ID = ? and r.PLANT_ID = ?" + active(activeRoute, values)
			+ " and exists (select 1 from ROUTESTOP rs where rs.ROUTE_ID = r.ROUTE_ID and rs.DATEACTIVE <= ? "
			+ "and (rs.DATEINACTIVE is null or rs.DATEINACTIVE > ?))";
		values.add(on);
		values.add(on);
		return routes(where + ORDER_BY_NUMBER, values);
	}

	/** The routes of the customer's stops with a route control from the date on. */
	@Override
	public ArrayList getRoutesForPendingDeliveries(Date from, long plantId, long customerId) throws ServerArchipelException {
		return routes("where r.PLANT_ID = ? and exists (select 1 from STOP s join ROUTECONTROL rc on rc.ROUTECONTROL_ID = s.ROUTECONTROL_ID "
			+ "where rc.ROUTE_ID = r.ROUTE_ID and s.CUSTOMER_LINK_ID = ? and rc.DRIVINGDATE >= ?)" + ORDER_BY_NUMBER,
			params(Long.valueOf(plantId), Long.valueOf(customerId), day(from)));
	}

	/**
	 * The routes with a stop of the customer active on the date, driven on the date's day; with
	 * weekCheck driven on any day of the date's week.
	 */
	@Override
	public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerId, Date dateUpdated, boolean weekCheck) throws ServerArchipelException {
		Date date = day(dateUpdated);
		List<Object> values = params(Long.valueOf(customerId), date, date);
		String where = "where" + HAS_STOP_OF_CUSTOMER;
		if (!weekCheck) {
			where += " and r.DRIVINGDAY_ID = ?";
			values.add(Long.valueOf(ABSUtil.getABSDayOfWeek(date)));
		}
		return routes(where + " order by r.DRIVINGDAY_ID, r.ROUTENUMBER", values);
	}

	/** Number of scans per route for the scans matching the criteria: DTONumber(route id, count, route description). */
	@Override
	public ArrayList getAllScansByRoute(SelectionCriteria crt) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTONumber> al = new ArrayList<DTONumber>();
		try {
			String sql = "select r.ROUTE_ID, count(*), r.ROUTENUMBER, r.DESCRIPTION from SCAN s join ROUTE r on r.ROUTE_ID = s.ROUTE_ID where 0=0 ";
			String sqlWhere = crt == null ? null : getSQLWhere(crt);
			if (sqlWhere != null) {
				sql += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sql + " group by r.ROUTE_ID, r.ROUTENUMBER, r.DESCRIPTION order by r.ROUTENUMBER");
			if (sqlWhere != null) {
				doBindVariables(stmt, crt);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(new DTONumber(rs.getLong(1), rs.getLong(2), rs.getInt(3) + " " + (rs.getString(4) == null ? "" : rs.getString(4))));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** The driving days (Day) of the routes of the plant with the route number. */
	@Override
	public ArrayList getAllDrivenDaysForRouteNoAndPlant(int routeNo, long plantId) throws ServerArchipelException {
		ArrayList<Day> al = new ArrayList<Day>();
		for (Object[] row : rows("select distinct r.DRIVINGDAY_ID from ROUTE r where r.ROUTENUMBER = ? and r.PLANT_ID = ? and r.DRIVINGDAY_ID is not null "
				+ "order by r.DRIVINGDAY_ID", params(Integer.valueOf(routeNo), Long.valueOf(plantId)))) {
			al.add(new Day(asLong(row[0])));
		}
		return al;
	}

	/** Loads the route and its stops active today, as the route control creation needs them. */
	@Override
	public void loadInfoForCreateRouteControl(Route theRoute) throws ServerArchipelException {
		load(theRoute);
		theRoute.setAllRouteStops(pdRouteStop().loadAll(theRoute.getID(), true));
	}

	/**
	 * The routes of the day and plant (see getAllRoutesForDay with a date) with a district code
	 * between the min and max code and a route manager number between the min and max number
	 * (bounds that are empty or not above 0 are left out).
	 */
	@Override
	public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, Date date, String minDistrictCode,
			String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(dayID), Long.valueOf(plantID));
		String where = "where r.DRIVINGDAY_ID = ? and r.PLANT_ID = ?" + active(activeRoute, values);
		if (date != null) {
			where += " and" + DRIVEN_ON;
			values.add(day(date));
		}
		if (minDistrictCode != null && minDistrictCode.trim().length() > 0) {
			where += " and (select d.CODE from DISTRICT d where d.DISTRICT_ID = r.DISTRICT_ID) >= ?";
			values.add(minDistrictCode.trim());
		}
		if (maxDistrictCode != null && maxDistrictCode.trim().length() > 0) {
			where += " and (select d.CODE from DISTRICT d where d.DISTRICT_ID = r.DISTRICT_ID) <= ?";
			values.add(maxDistrictCode.trim());
		}
		if (minRouteMgrNo > 0) {
			where += " and (select e.EMPLOYEENUMBER from EMPLOYEE e where e.EMPLOYEE_ID = r.ROUTEMANAGER_ID) >= ?";
			values.add(Long.valueOf(minRouteMgrNo));
		}
		if (maxRouteMgrNo > 0) {
			where += " and (select e.EMPLOYEENUMBER from EMPLOYEE e where e.EMPLOYEE_ID = r.ROUTEMANAGER_ID) <= ?";
			values.add(Long.valueOf(maxRouteMgrNo));
		}
		return routes(where + ORDER_BY_NUMBER, values);
	}

	/** The first route (by number) driven on the day of the date with a stop of the customer active on it. */
	@Override
	public Route getRouteByCustomerAndDeliveryDate(long customerId, Date delDate) throws ServerArchipelException {
		Date date = day(delDate);
		return firstRoute("where r.DRIVINGDAY_ID = ? and" + HAS_STOP_OF_CUSTOMER + ORDER_BY_NUMBER,
			params(Long.valueOf(ABSUtil.getABSDayOfWeek(date)), Long.valueOf(customerId), date, date));
	}

	/** The driving day ids of the plant's routes with a stop of the customer active today, as "1,3,5". */
	@Override
	public String getAllDrivingsDaysForCustAndPlant(long plantId, long custPlantId) throws ServerArchipelException {
		Date today = day(null);
		StringBuilder days = new StringBuilder();
		for (Object[] row : rows("select distinct r.DRIVINGDAY_ID from ROUTE r where r.PLANT_ID = ? and" + HAS_STOP_OF_CUSTOMER
				+ "and r.DRIVINGDAY_ID is not null order by r.DRIVINGDAY_ID", params(Long.valueOf(plantId), Long.valueOf(custPlantId), today, today))) {
			days.append(days.length() == 0 ? "" : ",").append(asLong(row[0]));
		}
		return days.toString();
	}

	/** The route of the sort batch and business unit driven on the day of the date. */
	@Override
	public Route getRouteIDForOutscanSortBatch(int sortBatchId, long bu, Date date) throws ServerArchipelException {
		return firstRoute("where r.SORTBATCH_ID = ? and r.BUSINESSUNIT_ID = ? and r.DRIVINGDAY_ID = ?" + ORDER_BY_NUMBER,
			params(Integer.valueOf(sortBatchId), Long.valueOf(bu), Long.valueOf(ABSUtil.getABSDayOfWeek(day(date)))));
	}

	/** The route controls of the plant on the date (of the route, when given), with their routes loaded. */
	@Override
	public ArrayList<RouteControl> getRoutesInfoForBagTag(long defaultPlantId, Date dateSelected, Route route, long printClusterSlip) throws ServerArchipelException {
		List<Object> values = params(Long.valueOf(defaultPlantId), day(dateSelected));
		String sql = "select rc.ROUTECONTROL_ID, rc.ROUTE_ID, rc.DRIVINGDATE from ROUTECONTROL rc join ROUTE r on r.ROUTE_ID = rc.ROUTE_ID "
			+ "where r.PLANT_ID = ? and rc.DRIVINGDATE = ?";
		if (route != null && route.getID() > 0) {
			sql += " and rc.ROUTE_ID = ?";
			values.add(Long.valueOf(route.getID()));
		}
		if (printClusterSlip > 0) {
			sql += " and exists (select 1 from ROUTESTOP rs where rs.ROUTE_ID = r.ROUTE_ID and rs.STOPTYPE = 1)";
		}
		ArrayList<RouteControl> al = new ArrayList<RouteControl>();
		for (Object[] row : rows(sql + " order by r.ROUTENUMBER", values)) {
			RouteControl rc = new RouteControl(asLong(row[0]));
			Route r = new Route(asLong(row[1]));
			load(r);
			rc.setRoute(r);
			rc.setDrivingDate(asDate(row[2]));
			al.add(rc);
		}
		return al;
	}

	// ------------------------------------------------------------------ moved stops

	/** Route, customer and stop number filters of the moved stop lookups (left out when not above 0). */
	private static String stopFilter(Date fromDate, Date toDate, long routeId, long customerPlantId, int sequence, List<Object> values) {
		values.add(day(fromDate));
		values.add(day(toDate == null ? fromDate : toDate));
		String where = "rc.DRIVINGDATE between ? and ?";
		if (routeId > 0) {
			where += " and rc.ROUTE_ID = ?";
			values.add(Long.valueOf(routeId));
		}
		if (customerPlantId > 0) {
			where += " and s.CUSTOMER_LINK_ID = ?";
			values.add(Long.valueOf(customerPlantId));
		}
		if (sequence > 0) {
			where += " and s.STOPNUMBER = ?";
			values.add(Integer.valueOf(sequence));
		}
		return where;
	}

	private static final String MOVED_IN = " exists (select 1 from STOP mo where mo.MOVEDTOSTOP_ID = s.STOP_ID) ";

	private static final String ORDER_BY_DATE = " order by rc.DRIVINGDATE, s.STOPNUMBER, s.STOP_ID";

	/** The first stop moved out (to another stop) between the dates, with its route control. */
	@Override
	public Stop getNextDateFromMovedOutStops(Date fromDate, Date toDate, long routeId, long customerPlantId) throws ServerArchipelException {
		List<Object> values = new ArrayList<Object>();
		return firstStop("where s.MOVEDTOSTOP_ID is not null and " + stopFilter(fromDate, toDate, routeId, customerPlantId, 0, values) + ORDER_BY_DATE, values);
	}

	/** The first stop moved in (the target of a moved stop) between the dates, with its route control. */
	@Override
	public Stop getNextDateFromMovedInStops(Date fromDate, Date toDate, long routeId, long customerPlantId) throws ServerArchipelException {
		List<Object> values = new ArrayList<Object>();
		return firstStop("where" + MOVED_IN + "and " + stopFilter(fromDate, toDate, routeId, customerPlantId, 0, values) + ORDER_BY_DATE, values);
	}

	/** As getNextDateFromMovedInStops, also counting manual stops (stops without route stop). */
	@Override
	public Stop getNextDateFromMovedInOrManualStops(Date fromDate, Date toDate, long routeId, long customerPlantId, int sequence) throws ServerArchipelException {
		List<Object> values = new ArrayList<Object>();
		return firstStop("where (" + MOVED_IN + "or s.ROUTESTOP_ID is null) and " + stopFilter(fromDate, toDate, routeId, customerPlantId, sequence, values)
			+ ORDER_BY_DATE, values);
	}

	/** The first stop moved in or out between the dates. */
	@Override
	public Stop getNextDateFromMovedStops(Date fromDate, Date toDate, long routeId, int sequence, long customerPlantId) throws ServerArchipelException {
		List<Object> values = new ArrayList<Object>();
		return firstStop("where (" + MOVED_IN + "or s.MOVEDTOSTOP_ID is not null) and " + stopFilter(fromDate, toDate, routeId, customerPlantId, sequence, values)
			+ ORDER_BY_DATE, values);
	}

	// ------------------------------------------------------------------ single values

	/** "number - description" of the route of the plant, empty when not found. */
	@Override
	public String getRouteNumberAndDescriptioForScanDisplay(long routeId, long defaultPlantId) throws ServerArchipelException {
		List<Object[]> found = rows("select r.ROUTENUMBER, r.DESCRIPTION from ROUTE r where r.ROUTE_ID = ? and r.PLANT_ID = ?",
			params(Long.valueOf(routeId), Long.valueOf(defaultPlantId)));
		if (found.isEmpty()) {
			return "";
		}
		Object[] row = found.get(0);
		return asInt(row[0]) + (row[1] == null ? "" : " - " + row[1]);
	}

	/** True when the customer's stop on the route control of the route and date has an arrival time. */
	@Override
	public boolean isRouteStopVisited(Date date, long routeId, long customerId) throws ServerArchipelException {
		return asLong(selectOne("select count(*) from STOP s join ROUTECONTROL rc on rc.ROUTECONTROL_ID = s.ROUTECONTROL_ID where rc.DRIVINGDATE = ? "
			+ "and rc.ROUTE_ID = ? and s.CUSTOMER_LINK_ID = ? and s.ARRIVALTIME is not null",
			params(day(date), Long.valueOf(routeId), Long.valueOf(customerId)))) > 0;
	}

	/** The route of the route stop, loaded; null when there is no such stop. */
	@Override
	public Route getRouteByRouteStop(long rsId) throws ServerArchipelException {
		return firstRoute("join ROUTESTOP rs on rs.ROUTE_ID = r.ROUTE_ID where rs.ROUTESTOP_ID = ?", params(Long.valueOf(rsId)));
	}

	/** The id of the plant's active route with the number driven on the day of the date, -1 when none. */
	@Override
	public long getRouteIDByDateAndPlant(int routeNumber, Date delDate, long currentPlant) throws ServerArchipelException {
		Object id = selectOne("select min(r.ROUTE_ID) from ROUTE r where r.ROUTENUMBER = ? and r.DRIVINGDAY_ID = ? and r.PLANT_ID = ? "
			+ "and coalesce(r.ACTIVE, 'Y') = 'Y'",
			params(Integer.valueOf(routeNumber), Long.valueOf(ABSUtil.getABSDayOfWeek(day(delDate))), Long.valueOf(currentPlant)));
		return id == null ? -1L : asLong(id);
	}

	@Override
	public void updatePlantIDAndDepotID(long selectedPlantId, long selectedDepotId, long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update ROUTE set PLANT_ID = ?, DEPOT_ID = ? where ROUTE_ID = ?");
			stmt.setLong(1, selectedPlantId);
			if (selectedDepotId > 0) {
				stmt.setLong(2, selectedDepotId);
			} else {
				stmt.setNull(2, Types.NUMERIC);
			}
			stmt.setLong(3, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The driving date of the route control before the given route control (id) of the same route,
	 * null when there is none.
	 */
	@Override
	public Date getPreviousDrivingDateOfCurrentRouteID(long id) throws ServerArchipelException {
		return asDate(selectOne("select max(p.DRIVINGDATE) from ROUTECONTROL p join ROUTECONTROL rc on rc.ROUTE_ID = p.ROUTE_ID "
			+ "where rc.ROUTECONTROL_ID = ? and p.DRIVINGDATE < rc.DRIVINGDATE", params(Long.valueOf(id))));
	}

	/** The route codes in use, once each: DTOCode(lowest route id, code, description). */
	@Override
	public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException {
		List<DTOCode> al = new ArrayList<DTOCode>();
		for (Object[] row : rows("select min(r.ROUTE_ID), r.ROUTECODE, min(r.DESCRIPTION) from ROUTE r where r.ROUTECODE is not null "
				+ "group by r.ROUTECODE order by r.ROUTECODE", new ArrayList<Object>())) {
			al.add(new DTOCode(asLong(row[0]), (String) row[1], (String) row[2]));
		}
		return al;
	}

	/** DTONumber(driving day id, route number, route code) of the route; null when not found. */
	@Override
	public DTONumber getRouteNumberAndDay(long routeId) throws ServerArchipelException {
		List<Object[]> found = rows("select r.DRIVINGDAY_ID, r.ROUTENUMBER, r.ROUTECODE from ROUTE r where r.ROUTE_ID = ?", params(Long.valueOf(routeId)));
		if (found.isEmpty()) {
			return null;
		}
		Object[] row = found.get(0);
		return new DTONumber(asLong(row[0]), asLong(row[1]), (String) row[2]);
	}

	/**
	 * The route controls of the driving date with their number of stops and of packing notes not
	 * yet delivered (no status); with todisplayStockCountDate the last stock count date of a stop
	 * of the route (a route control before the driving date).
	 */
	@Override
	public List<DTOTSRouteInfo> getRoutesForSelection(Date drivingDate, boolean todisplayStockCountDate) throws ServerArchipelException {
		Date date = day(drivingDate);
		List<DTOTSRouteInfo> al = new ArrayList<DTOTSRouteInfo>();
		for (Object[] row : rows("select r.ROUTE_ID, r.ROUTENUMBER, r.DESCRIPTION, rc.DRIVINGDATE, "
				+ "(select count(*) from STOP s where s.ROUTECONTROL_ID = rc.ROUTECONTROL_ID), "
				+ "(select count(*) from PACKINGNOTE pn where pn.ROUTECONTROL_ID = rc.ROUTECONTROL_ID and pn.STATUS_ID is null), "
				+ "(select max(p.DRIVINGDATE) from ROUTECONTROL p where p.ROUTE_ID = r.ROUTE_ID and p.DRIVINGDATE < rc.DRIVINGDATE) "
				+ "from ROUTECONTROL rc join ROUTE r on r.ROUTE_ID = rc.ROUTE_ID where rc.DRIVINGDATE = ? order by r.ROUTENUMBER", params(date))) {
			DTOTSRouteInfo info = new DTOTSRouteInfo();
			info.setRouteID(asLong(row[0]));
			info.setRouteNumber(asInt(row[1]));
			info.setRouteDescription((String) row[2]);
			info.setDrivingDate(asDate(row[3]));
			info.setNumberOfStops(asInt(row[4]));
			info.setNumberOfPendingNotes(asInt(row[5]));
			if (todisplayStockCountDate) {
				info.setStockCountDate(asDate(row[6]));
			}
			al.add(info);
		}
		return al;
	}

	/** The route stops of the routes with the number and the sort sequence: DTONumber(route stop id, customer id, customer name). */
	@Override
	public List<DTONumber> getRouteInfoForRouteNumberAndSortSequence(int routeNumber, String sortSeq) throws ServerArchipelException {
		List<DTONumber> al = new ArrayList<DTONumber>();
		for (Object[] row : rows("select rs.ROUTESTOP_ID, rs.CUSTOMER_ID, c.NAME from ROUTESTOP rs join ROUTE r on r.ROUTE_ID = rs.ROUTE_ID "
				+ "left outer join CUSTOMER c on c.CUSTOMER_ID = rs.CUSTOMER_ID where r.ROUTENUMBER = ? and rs.SORTSEQUENCE = ? order by rs.STOPNUMBER",
				params(Integer.valueOf(routeNumber), Long.valueOf(number(sortSeq))))) {
			al.add(new DTONumber(asLong(row[0]), asLong(row[1]), (String) row[2]));
		}
		return al;
	}
}
