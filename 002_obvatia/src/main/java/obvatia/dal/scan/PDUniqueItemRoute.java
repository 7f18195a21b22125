package obvatia.dal.scan;

import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

/**
 * The route information of a unique item (table UNIQUEITEMROUTE, keyed by the item): the route,
 * stop and date it last went out on, and the route, route stop, stop and date it is planned to go
 * out on next.
 */
@Repository
public class PDUniqueItemRoute extends PersistenceDelegate<UniqueItemRoute> implements IPDUniqueItemRoute {

	/**
	 * Column order fixes the indexes read() uses (2 to 10) and the CREATE column list. The leading
	 * and trailing spaces let the string be joined straight after "select" and before "from".
	 */
	private static final String COLUMNS = " uir.uniqueitem_id, uir.lastoutroute_id, uir.lastoutstop_id, uir.lastoutdate, uir.plannedoutroute_id, uir.plannedoutroutestop_id,"
			+ " uir.plannedoutstop_id, uir.plannedoutdate, uir.systemuser_id, uir.timestamp ";

	/** Days searched ahead for the next driving day of a route. */
	private static final int DAYS_AHEAD = 14;

	public PDUniqueItemRoute() {
		TABLENAME = "UNIQUEITEMROUTE";
		TABLENAME_ID = "UNIQUEITEM_ID";
		// Ten markers for the ten columns with the alias stripped. create binds the item ID first,
		// then the nine values in this order.
		CREATE = "insert into UNIQUEITEMROUTE (" + COLUMNS.replace("uir.", "") + ") values (" + getParams(10) + ")";
		LOAD = "select" + COLUMNS + " from UNIQUEITEMROUTE uir where uir.uniqueitem_id = ? ";
		// The nine set columns follow the order of values(), and the key comes last. store appends
		// the ID after those values.
		STORE = "update UNIQUEITEMROUTE set lastoutroute_id = ?, lastoutstop_id = ?, lastoutdate = ?, plannedoutroute_id = ?, plannedoutroutestop_id = ?,"
				+ " plannedoutstop_id = ?, plannedoutdate = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ? ";
		REMOVE = "delete from UNIQUEITEMROUTE where uniqueitem_id = ? ";
	}

	/**
	 * An object with an ID of 0 or less binds as SQL null, so the key columns never hold 0 or a
	 * negative ID.
	 */
	private static Long idOf(obvatia.bl.PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	/** The values from the last-out route to the timestamp, in STORE order. */
	private static Object[] values(UniqueItemRoute uir, long sysUserID) {
		// Nine values: last-out route, stop and date, then planned route, route stop, stop and
		// date, then user and timestamp. Reordering them breaks both CREATE and STORE.
		return new Object[] { idOf(uir.getLastOutRoute()), idOf(uir.getLastOutStop()), uir.getLastOutDate(), idOf(uir.getPlannedOutRoute()), idOf(uir.getPlannedOutRS()),
				idOf(uir.getPlannedOutStop()), uir.getPlannedOutDate(), sysUserID, new Timestamp(System.currentTimeMillis()) };
	}

	/** The row is keyed by the unique item: the object's ID. */
	@Override
	public long create(PreparedStatement stmt, UniqueItemRoute uir, long sysUserID) throws Exception {
		// There is no sequence here. The row takes the item's own ID, which is also what is
		// returned.
		Object[] v = values(uir, sysUserID);
		Object[] all = new Object[v.length + 1];
		all[0] = uir.getID();
		System.arraycopy(v, 0, all, 1, v.length);
		DbUtils.bind(stmt, all);
		stmt.executeUpdate();
		return uir.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemRoute uir, long sysUserID) throws Exception {
		Object[] v = values(uir, sysUserID);
		Object[] all = new Object[v.length + 1];
		System.arraycopy(v, 0, all, 0, v.length);
		all[v.length] = uir.getID();
		DbUtils.bind(stmt, all);
		// No row changed means the item has no UNIQUEITEMROUTE row; this is raised as
		// NO_DATA_FOUND rather than creating one.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemRoute uir) throws Exception {
		stmt.setLong(1, uir.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, uir);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Column 1 (the item ID) is not read here; the caller has already put it on the object.
	 * getLong gives 0 for SQL null, so both null and 0 become a null reference.
	 */
	private static void read(ResultSet rs, UniqueItemRoute uir) throws SQLException {
		long id = rs.getLong(2);
		uir.setLastOutRoute(id > 0 ? new Route(id) : null);
		id = rs.getLong(3);
		uir.setLastOutStop(id > 0 ? new Stop(id) : null);
		uir.setLastOutDate(rs.getDate(4));
		id = rs.getLong(5);
		uir.setPlannedOutRoute(id > 0 ? new Route(id) : null);
		id = rs.getLong(6);
		uir.setPlannedOutRS(id > 0 ? new RouteStop(id) : null);
		id = rs.getLong(7);
		uir.setPlannedOutStop(id > 0 ? new Stop(id) : null);
		uir.setPlannedOutDate(rs.getDate(8));
		uir.setSystemUserID(rs.getLong(9));
		uir.setTimestamp(rs.getTimestamp(10));
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			// Rows come ordered by item ID. The where clause is left out entirely when the
			// criteria give none.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from UNIQUEITEMROUTE uir" + (hasWhere ? " where " + where : "") + " order by uir.uniqueitem_id");
			if (hasWhere) {
				// Binding happens only with a where clause, because the statement has no markers
				// without one.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemRoute uir = new UniqueItemRoute(rs.getLong(1));
				read(rs, uir);
				list.add(uir);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	private int exec(String sql, Object... values) throws ServerArchipelException {
		try {
			return UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
	}

	/** At the in-scan the row of the item is stored, or created when it has none yet. */
	@Override
	public void createOrStoreInscan(UniqueItemRoute uir) throws ServerArchipelException {
		if (existsUniqueItemRouteForUI(uir.getID())) {
			store(uir);
		} else {
			create(uir);
		}
	}

	/** The last-out route, stop and date of the item set on the given object (kept when it has no row). */
	@Override
	public UniqueItemRoute getUniqueItemRouteLastOutRoute(UniqueItemRoute uir, long uniqueItemID) throws ServerArchipelException {
		try {
			// The item ID is the key, so there is at most one row. Without a row, the object's
			// last-out values are left untouched.
			ArrayList<Object[]> rows = UniqueItemPDHelper.rows("select uir.lastoutroute_id, uir.lastoutstop_id, uir.lastoutdate from UNIQUEITEMROUTE uir where uir.uniqueitem_id = ?",
					uniqueItemID);
			if (!rows.isEmpty()) {
				Object[] r = rows.get(0);
				uir.setLastOutRoute(r[0] != null ? new Route(((Number) r[0]).longValue()) : null);
				uir.setLastOutStop(r[1] != null ? new Stop(((Number) r[1]).longValue()) : null);
				// getObject may return a Timestamp or another java.util.Date subtype, so the value
				// is rebuilt as a java.sql.Date from its milliseconds.
				uir.setLastOutDate(r[2] != null ? new Date(((java.util.Date) r[2]).getTime()) : null);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return uir;
	}

	/**
	 * The item planned on the stop of the route: a cancelled delivery (or an undeliverable item)
	 * loses its planned route, stop and date; otherwise it is planned on the stop (route and date).
	 */
	@Override
	public void updateUniqueItemsForCancelOrMoveStop(long routeID, boolean cancelDelivery, long uniqueItemID, long stopID, Date dateTime, boolean isUndeliverable)
			throws ServerArchipelException {
		// This clears all four planned columns. The move branch below sets route, stop and date
		// but leaves plannedoutroutestop_id as it was.
		if (cancelDelivery || isUndeliverable) {
			exec("update UNIQUEITEMROUTE set plannedoutroute_id = null, plannedoutroutestop_id = null, plannedoutstop_id = null, plannedoutdate = null, systemuser_id = ?,"
					+ " timestamp = ? where uniqueitem_id = ?", getSysUserID(), new Timestamp(System.currentTimeMillis()), uniqueItemID);
		} else {
			exec("update UNIQUEITEMROUTE set plannedoutroute_id = ?, plannedoutstop_id = ?, plannedoutdate = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ?",
					routeID, stopID, dateTime, getSysUserID(), new Timestamp(System.currentTimeMillis()), uniqueItemID);
		}
	}

	@Override
	public void updateUniqueItemsForCancelOrMoveStop(ArrayList uniqueItemID_set, boolean cancelDelivery, long routeID, long stopID, Date dateTime, boolean isUndeliverable)
			throws ServerArchipelException {
		// List entries that are neither a PersistentObject nor a Number are skipped. A null list
		// updates nothing.
		for (Long id : UniqueItemPDHelper.ids(uniqueItemID_set)) {
			updateUniqueItemsForCancelOrMoveStop(routeID, cancelDelivery, id.longValue(), stopID, dateTime, isUndeliverable);
		}
	}

	/** The items planned on the old route and stop move to the new route and stop at the date. */
	@Override
	public void updateUniqueItemsForMoveStop(long routeID_old, long stopID_old, long routeID_new, long stopID_new, Date dateTime) throws ServerArchipelException {
		// This moves every row planned on the old route and stop, not a single item. The planned
		// route stop is not changed.
		exec("update UNIQUEITEMROUTE set plannedoutroute_id = ?, plannedoutstop_id = ?, plannedoutdate = ?, systemuser_id = ?, timestamp = ?"
				+ " where plannedoutroute_id = ? and plannedoutstop_id = ?", routeID_new, stopID_new, dateTime, getSysUserID(), new Timestamp(System.currentTimeMillis()),
				routeID_old, stopID_old);
	}

	@Override
	public void updateUniqueItemsForMoveStop(ArrayList uniqueItemID_set, long routeID_old, long stopID_old, long routeID_new, Date dateTime) throws ServerArchipelException {
		for (Long id : UniqueItemPDHelper.ids(uniqueItemID_set)) {
			// A stopID_old of 0 or less matches any stop on the old route, so it is bound twice
			// for the two markers. The planned stop itself is never changed here.
			exec("update UNIQUEITEMROUTE set plannedoutroute_id = ?, plannedoutdate = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ? and plannedoutroute_id = ?"
					+ " and (? <= 0 or plannedoutstop_id = ?)", routeID_new, dateTime, getSysUserID(), new Timestamp(System.currentTimeMillis()), id, routeID_old, stopID_old, stopID_old);
		}
	}

	/**
	 * The clean goods of the customer go out on its first active route stop (of the delivery point,
	 * any when not above 0, on a route of the plant, any when not above 0), on the first driving day
	 * of that route from the date on, at the stop of the route stop; a route without date, route and
	 * stop when the customer has no such route stop, null when the item is undeliverable. The callers (DeliveryMgr.getPNForOldestDSnotOnPN, ContractService) pass plant,
	 * customer, delivery point, department, type of merchandise, date, product list line,
	 * distribution point and a log flag.
	 */
	@Override
	public UniqueItemRoute determineDeliveryDateRouteClean(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise,
			Date date, long plpcID, long distributionPointID, String log, boolean isUndeliverable) throws ServerArchipelException {
		if (isUndeliverable) {
			return null;
		}
		// deliveryPointID and plantID are each bound twice for the "? <= 0 or column = ?" pattern.
		// nextRouteStop appends the date twice after these keys.
		UniqueItemRoute uir = nextRouteStop("rs.customer_id = ? and (? <= 0 or rs.deliverypoint_id = ?) and (? <= 0 or r.plant_id = ?)", date, customerID,
				deliveryPointID, deliveryPointID, plantID, plantID);
		// ContractService reads the result without a null check and takes the stop the goods go out
		// on from the last out stop
		if (uir == null) {
			return new UniqueItemRoute(-1L);
		}
		uir.setLastOutStop(uir.getPlannedOutStop());
		return uir;
	}

	@Override
	public UniqueItemRoute determineDeliveryDateRouteSoil(long productID, long customerID, long uniqueItemSectorID, long uniqueItemLocationID, int quantity, Date scanDate,
			long routingTypeID, long warehouseID, String referenceDataID) throws ServerArchipelException {
		return determineDeliveryDateRouteSoil(productID, customerID, uniqueItemSectorID, uniqueItemLocationID, quantity, scanDate, routingTypeID, warehouseID, referenceDataID, false);
	}

	/** Soiled goods go back out on the customer's first route stop after the scan date. */
	@Override
	public UniqueItemRoute determineDeliveryDateRouteSoil(long productID, long customerID, long uniqueItemSectorID, long uniqueItemLocationID, int quantity, Date scanDate,
			long routingTypeID, long warehouseID, String referenceDataID, boolean isUndeliverable) throws ServerArchipelException {
		if (isUndeliverable) {
			return null;
		}
		// 86400000 ms is one day, so the search starts the day after the scan. For example, an
		// item scanned on a Monday on a route driving Mondays is planned for the following Monday.
		return nextRouteStop("rs.customer_id = ?", new Date(scanDate.getTime() + 86400000L), customerID);
	}

	@Override
	public UniqueItemRoute determineDeliveryDatePWBSoil(long productID, long customerID, long uniqueItemSectorID, long uniqueItemLocationID, Date scanDate, long routingTypeID,
			String referenceDataID, boolean isUndeliverable) throws ServerArchipelException {
		// PWB soil is planned like route soil, with a quantity of 1 and no warehouse (-1).
		return determineDeliveryDateRouteSoil(productID, customerID, uniqueItemSectorID, uniqueItemLocationID, 1, scanDate, routingTypeID, -1, referenceDataID, isUndeliverable);
	}

	@Override
	public boolean existsUniqueItemRouteForUI(long uniqueItemID) throws ServerArchipelException {
		try {
			// count(*) always returns one row, so the result is true only when the item has a row.
			return UniqueItemPDHelper.firstLong("select count(*) from UNIQUEITEMROUTE where uniqueitem_id = ?", 0, uniqueItemID) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}

	/**
	 * The return route of the distribution point's route stop (the route itself without one) and its
	 * first driving day from the pick-up date on; null without a route stop. The first argument is
	 * the plant the route belongs to (0 or less for any). The route stop is that of the delivery
	 * point of the distribution point.
	 */
	@Override
	public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long uniqueItemID, Date pickUpDate, long distributionPointID) throws ServerArchipelException {
		// uniqueItemID is bound as the plant filter: 0 or less matches routes of any plant.
		UniqueItemRoute uir = nextRouteStop("rs.deliverypoint_id = (select dp.deliverypoint_id from DISTRIBUTIONPOINT dp where dp.distributionpoint_id = ?) "
				+ "and (? <= 0 or r.plant_id = ?)", pickUpDate, distributionPointID, uniqueItemID, uniqueItemID);
		if (uir != null) {
			try {
				// A null returnroute_id is dropped by firstLong and becomes -1, which keeps the
				// route found.
				long returnRouteID = UniqueItemPDHelper.firstLong("select rs.returnroute_id from ROUTESTOP rs where rs.routestop_id = ?", -1, uir.getPlannedOutRS().getID());
				if (returnRouteID > 0) {
					uir.setPlannedOutRoute(new Route(returnRouteID));
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return uir;
	}

	/**
	 * The first active route stop matching the condition, planned on the first date from the given
	 * date on that falls on the driving day of its route (DAY.DAYNUMBER 1 = Monday .. 7 = Sunday;
	 * a route without a driving day drives every day).
	 */
	private UniqueItemRoute nextRouteStop(String condition, Date fromDate, Object... keys) throws ServerArchipelException {
		// A null date means the search starts today; the current time of day is kept.
		if (fromDate == null) {
			fromDate = new Date(System.currentTimeMillis());
		}
		try {
			// The keys come first because the condition's markers stand before the two date
			// markers in the SQL. A route with a null active flag counts as active. A route stop
			// is valid when dateactive <= date < dateinactive. Only the lowest route stop ID is
			// used.
			ArrayList<Object[]> rows = UniqueItemPDHelper.rows("select rs.routestop_id, rs.route_id, d.daynumber, rs.stop_id from ROUTESTOP rs join ROUTE r on r.route_id = rs.route_id"
					+ " left join DAY d on d.day_id = r.drivingday_id where " + condition + " and nvl(r.active, 'Y') = 'Y'"
					+ " and (rs.dateactive is null or rs.dateactive <= ?) and (rs.dateinactive is null or rs.dateinactive > ?) order by rs.routestop_id",
					concat(keys, fromDate, fromDate));
			if (rows.isEmpty()) {
				return null;
			}
			Object[] r = rows.get(0);
			// ID -1: the result is not tied to an item row, and the caller uses only its planned
			// values.
			UniqueItemRoute uir = new UniqueItemRoute(-1L);
			RouteStop rs = new RouteStop(((Number) r[0]).longValue());
			uir.setPlannedOutRS(rs);
			uir.setPlannedOutRoute(new Route(((Number) r[1]).longValue()));
			// A null driving day becomes 0, so the date itself is planned.
			uir.setPlannedOutDate(nextDrivingDate(fromDate, r[2] == null ? 0 : ((Number) r[2]).intValue()));
			uir.setPlannedOutStop(r[3] == null ? null : new Stop(((Number) r[3]).longValue()));
			return uir;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	private static Object[] concat(Object[] first, Object... more) {
		Object[] all = new Object[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	/** The first date from the given date on that falls on the day number (0: the date itself). */
	static Date nextDrivingDate(Date from, int dayNumber) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		// A day number outside 1 to 7 (including 0 for no driving day) returns the date unchanged.
		if (dayNumber < 1 || dayNumber > 7) {
			return from;
		}
		// Every weekday occurs within 7 steps, so for day numbers 1 to 7 the loop always returns
		// inside the first week, and the final return is never reached.
		for (int i = 0; i < DAYS_AHEAD; i++) {
			// Calendar counts Sunday = 1 to Saturday = 7. (d + 5) % 7 + 1 turns Sunday 1 into 7,
			// Monday 2 into 1 and Saturday 7 into 6.
			int isoDay = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
			if (isoDay == dayNumber) {
				// The time of day of the start date is kept. For example, from a Wednesday with
				// day number 1, this gives the Monday five days later.
				return new Date(cal.getTimeInMillis());
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return from;
	}
}
