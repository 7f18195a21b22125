package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the delivery schemes of the route stops (table DELIVERYSCHEMESPERSTOP,
 * child of ROUTESTOP): on which weekday (DAY_ID 1 = Monday ... 7 = Sunday) and with which delivery
 * scheme (frequency and offset week) the customer of the route stop is visited.
 */
@Repository
public class PDDeliverySchemesPerStop extends PDPOChild<DeliverySchemesPerStop> implements IPDDeliverySchemesPerStop {

	/**
	 * list() and scheme() read these columns by position (0 the ID ... 9 the timestamp). The left
	 * join keeps rows without a scheme, whose S columns are then null.
	 */
	private static final String SELECT = "select DS.DELIVERYSCHEMESPERSTOP_ID, DS.ROUTESTOP_ID, DS.CUSTOMER_ID, DS.DAY_ID, DS.DELIVERYSCHEME_ID, "
			+ "S.CODE, S.FREQUENCY, S.OFFSETWEEK, DS.SYSTEMUSER_ID, DS.TIMESTAMP from DELIVERYSCHEMESPERSTOP DS left join DELIVERYSCHEME S on "
			+ "S.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID ";

	/** The route stop is active today. */
	private static final String ACTIVE = " exists (select 1 from ROUTESTOP RS where RS.ROUTESTOP_ID = DS.ROUTESTOP_ID and (RS.DATEINACTIVE is null or "
			+ "RS.DATEINACTIVE > CURRENT_DATE)) ";

	public PDDeliverySchemesPerStop() {
		super("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, SYSTEMUSER_ID, "
				+ "TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)",
				"update DELIVERYSCHEMESPERSTOP set ROUTESTOP_ID = ?, CUSTOMER_ID = ?, DAY_ID = ?, DELIVERYSCHEME_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where DELIVERYSCHEMESPERSTOP_ID = ?",
				"delete from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEMESPERSTOP_ID = ?");
		// REMOVE_ALL deletes all schemes of a route stop by the route stop's ID.
		TABLENAME = "DELIVERYSCHEMESPERSTOP";
		TABLENAME_ID = "DELIVERYSCHEMESPERSTOP_ID";
		REMOVE_ALL = "delete from DELIVERYSCHEMESPERSTOP where ROUTESTOP_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		DeliverySchemesPerStop d = (DeliverySchemesPerStop) po;
		return d.getRouteStop() == null ? 0 : d.getRouteStop().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Delivery scheme of route stop " + po.getID();
	}

	private static Long id(PersistentObject po) {
		// A missing object, or one with an ID of 0 or below, is bound as SQL null.
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DeliverySchemesPerStop d, long sysUserID) throws Exception {
		// The ID is taken before the insert and set on the object only after the insert succeeds;
		// the stored timestamp and the object's are the same instant.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A customer of 0 or below is stored as null.
		DbUtils.bind(stmt, id, parentID, d.getCustomer() > 0 ? Long.valueOf(d.getCustomer()) : null, id(d.getDay()), id(d.getDeliveryscheme()), sysUserID, now);
		stmt.executeUpdate();
		d.setID(id);
		d.setTimestamp(now);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DeliverySchemesPerStop d, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.bind(stmt, parentID, d.getCustomer() > 0 ? Long.valueOf(d.getCustomer()) : null, id(d.getDay()), id(d.getDeliveryscheme()), sysUserID, now,
				d.getID());
		// When no row is changed, an error with the NO_DATA_FOUND code is raised, and the object's
		// timestamp stays as it was.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		d.setTimestamp(now);
	}

	private List<Object[]> rows(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// A single SelectionCriteria is bound through doBindVariables, to match the text from
			// getSQLWhere; other values bind by position.
			if (values.length == 1 && values[0] instanceof SelectionCriteria) {
				doBindVariables(stmt, (SelectionCriteria) values[0]);
			} else {
				DbUtils.bind(stmt, values);
			}
			rs = stmt.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			// When the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	private int update(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	private static long asLong(Object o) {
		// A null or non-number column gives -1; the callers raise it to 0 where 0 means none.
		return o instanceof Number ? ((Number) o).longValue() : -1L;
	}

	private static DeliveryScheme scheme(Object[] r) {
		if (r[4] == null) {
			return null;
		}
		DeliveryScheme s = new DeliveryScheme(asLong(r[4]));
		s.setCode(r[5] == null ? null : r[5].toString());
		s.setFrequency((int) Math.max(asLong(r[6]), 0L));
		s.setOffsetWeek((int) Math.max(asLong(r[7]), 0L));
		return s;
	}

	private ArrayList<DeliverySchemesPerStop> list(String whereAndOrder, Object... values) throws ServerArchipelException {
		ArrayList<DeliverySchemesPerStop> al = new ArrayList<DeliverySchemesPerStop>();
		for (Object[] r : rows(SELECT + whereAndOrder, values)) {
			DeliverySchemesPerStop d = new DeliverySchemesPerStop(asLong(r[0]));
			d.setRouteStop(r[1] == null ? null : new RouteStop(asLong(r[1])));
			d.setCustomer(Math.max(asLong(r[2]), 0L));
			if (r[3] != null) {
				Day day = new Day(asLong(r[3]));
				// The day number is the DAY_ID itself, 1 to 7.
				day.setDayNumber((byte) asLong(r[3]));
				d.setDay(day);
			}
			d.setDeliveryscheme(scheme(r));
			d.setSystemUserID(Math.max(asLong(r[8]), 0L));
			d.setTimestamp(r[9] instanceof Timestamp ? (Timestamp) r[9] : null);
			d.setDbFlag('U');
			al.add(d);
		}
		return al;
	}

	@Override
	public ArrayList<DeliverySchemesPerStop> loadAll(long routeStopID) throws ServerArchipelException {
		return list("where DS.ROUTESTOP_ID = ? order by DS.DAY_ID, DS.DELIVERYSCHEMESPERSTOP_ID", routeStopID);
	}

	/** The schemes matching the criteria (properties of getDBColumnByProperty); all of them without conditions. */
	@Override
	public ArrayList<DeliverySchemesPerStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		return list((sqlWhere == null ? "" : "where " + sqlWhere) + " order by DS.DAY_ID, DS.DELIVERYSCHEMESPERSTOP_ID", sc);
	}

	/** The columns (with the DS alias of the SELECT) of the properties the delivery service searches by. */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("deliveryscheme")) {
			return "DS.DELIVERYSCHEME_ID";
		}
		if (property.equalsIgnoreCase("day")) {
			return "DS.DAY_ID";
		}
		return null;
	}

	/**
	 * The most frequent delivery scheme (lowest frequency: every week before every other week) on
	 * the weekday of the route stop, or of the customer's active route stops when no route stop is
	 * given (the callers pass customer, weekday and route stop); null when none.
	 */
	@Override
	public DeliveryScheme getMaxFreqDeliverySchemePerStopForDay(long customerID, int weekDay, long routeStopID) throws ServerArchipelException {
		// A route stop above 0 selects that stop only; otherwise the customer's stops active today
		// count. A scheme without frequency, or a row without a scheme, sorts as 1: weekly (1) and
		// every other week (2) give the weekly one, and a first row without a scheme gives null.
		// Equal frequencies go to the lowest scheme ID.
		ArrayList<DeliverySchemesPerStop> found = list("where DS.DAY_ID = ? and ((? > 0 and DS.ROUTESTOP_ID = ?) or (? <= 0 and DS.ROUTESTOP_ID in (select "
				+ "RS.ROUTESTOP_ID from ROUTESTOP RS where RS.CUSTOMER_ID = ?) and" + ACTIVE + ")) order by coalesce(S.FREQUENCY, 1), DS.DELIVERYSCHEME_ID",
				weekDay, routeStopID, routeStopID, routeStopID, customerID);
		return found.isEmpty() ? null : found.get(0).getDeliveryscheme();
	}

	/** The schemes of the route stop, locked for update with the flag. */
	@Override
	public ArrayList geAllDeliverySchemePerStop(long routeStopId, boolean lock) throws ServerArchipelException {
		if (lock) {
			// The locking select runs first and its rows are dropped; the lock holds until the
			// transaction ends, and loadAll then reads the locked rows.
			rows("select DELIVERYSCHEMESPERSTOP_ID from DELIVERYSCHEMESPERSTOP where ROUTESTOP_ID = ? for update", routeStopId);
		}
		return loadAll(routeStopId);
	}

	/**
	 * The schemes of the customer's route stops (the callers pass the customer); with the first
	 * flag only of route stops active today, with the second also of those starting later.
	 */
	@Override
	public ArrayList geAllDeliverySchemePerStop(long customerID, boolean active, boolean activeTodayAndFuture) throws ServerArchipelException {
		// With active false every stop of the customer counts; activeTodayAndFuture only matters
		// when active is true.
		return list("join ROUTESTOP RS on RS.ROUTESTOP_ID = DS.ROUTESTOP_ID where RS.CUSTOMER_ID = ? and (? = 0 or ((RS.DATEINACTIVE is null or "
				+ "RS.DATEINACTIVE > CURRENT_DATE) and (? = 1 or RS.DATEACTIVE is null or RS.DATEACTIVE <= CURRENT_DATE))) order by RS.ROUTE_ID, DS.DAY_ID, "
				+ "DS.DELIVERYSCHEMESPERSTOP_ID", customerID, active ? 1 : 0, activeTodayAndFuture ? 1 : 0);
	}

	@Override
	public ArrayList geAllDeliverySchemePerRouteStop(long routeStopId) throws ServerArchipelException {
		return loadAll(routeStopId);
	}

	/** The customer's schemes on its route stops of the old route go to its route stop on the new route. */
	@Override
	public void moveStop(long customerId, long oldRouteId, long newRouteId) throws ServerArchipelException {
		// When the customer has several stops on the new route, the lowest ID is used. When there
		// is none, the exists leaves the schemes in place instead of setting ROUTESTOP_ID to null.
		update("update DELIVERYSCHEMESPERSTOP DS set ROUTESTOP_ID = (select min(N.ROUTESTOP_ID) from ROUTESTOP N where N.ROUTE_ID = ? and N.CUSTOMER_ID = ?) "
				+ "where DS.ROUTESTOP_ID in (select O.ROUTESTOP_ID from ROUTESTOP O where O.ROUTE_ID = ? and O.CUSTOMER_ID = ?) and exists (select 1 from "
				+ "ROUTESTOP N where N.ROUTE_ID = ? and N.CUSTOMER_ID = ?)", newRouteId, customerId, oldRouteId, customerId, newRouteId, customerId);
	}

	/**
	 * A route, or a stop number bound, of 0 or below is open; each is bound twice, once for the
	 * open test and once for the comparison.
	 */
	private static final String STOPS_OF_CUSTOMER = "from ROUTESTOP RS where RS.CUSTOMER_ID = ? and (? <= 0 or RS.ROUTE_ID = ?) and (? <= 0 or "
			+ "RS.STOPNUMBER >= ?) and (? <= 0 or RS.STOPNUMBER <= ?) ";

	@Override
	public boolean existsRouteStops(long customerId, long routeId, long fromRouteStopNr, long toRouteStopNr, long departmentId) throws ServerArchipelException {
		return getNumberOfRouteStops(customerId, routeId, fromRouteStopNr, toRouteStopNr) > 0;
	}

	@Override
	public int getNumberOfRouteStops(long customerId, long routeId, long fromRouteStopNr, long toRouteStopNr) throws ServerArchipelException {
		List<Object[]> r = rows("select count(*) " + STOPS_OF_CUSTOMER, customerId, routeId, routeId, fromRouteStopNr, fromRouteStopNr, toRouteStopNr,
				toRouteStopNr);
		// count gives one row, so the list is empty only after a handled error.
		return r.isEmpty() ? 0 : (int) asLong(r.get(0)[0]);
	}

	/** The customer's route stops (IDs as RouteStop) on the route in the stop number range, still valid at the date when given. */
	@Override
	public ArrayList getRouteStopsForCustomer(long customerId, long routeId, long fromRouteStopNr, long toRouteStopNr, Date minValidTo)
			throws ServerArchipelException {
		ArrayList<RouteStop> stops = new ArrayList<RouteStop>();
		// Without minValidTo every stop counts; a stop ending on that date still counts.
		for (Object[] r : rows("select RS.ROUTESTOP_ID " + STOPS_OF_CUSTOMER + "and (cast(? as DATE) is null or RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?) "
				+ "order by RS.STOPNUMBER", customerId, routeId, routeId, fromRouteStopNr, fromRouteStopNr, toRouteStopNr, toRouteStopNr, minValidTo, minValidTo)) {
			stops.add(new RouteStop(asLong(r[0])));
		}
		return stops;
	}

	/** Removes the scheme row of the route stop (its ID, or its route stop and day when it has none). */
	@Override
	public void removeOldStop(DeliverySchemesPerStop d) throws ServerArchipelException {
		if (d.getID() > 0) {
			update("delete from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEMESPERSTOP_ID = ?", d.getID());
		} else {
			// Without an ID the rows go by route stop and day, and without a day all schemes of
			// the route stop are deleted. The cast gives the null test a type.
			update("delete from DELIVERYSCHEMESPERSTOP where ROUTESTOP_ID = ? and (cast(? as NUMBER(19)) is null or DAY_ID = ?)", id(d.getRouteStop()), id(d.getDay()), id(d.getDay()));
		}
	}

	/** The scheme row on the weekday of the customer's route stop on the route with the stop number (the callers' order), null when none. */
	@Override
	public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerId, long routeId, long dayID, int stopNumber)
			throws ServerArchipelException {
		// A route of 0 or below matches any route; of several rows the lowest ID is taken.
		ArrayList<DeliverySchemesPerStop> found = list("where DS.DAY_ID = ? and DS.ROUTESTOP_ID in (select RS.ROUTESTOP_ID from ROUTESTOP RS where "
				+ "RS.CUSTOMER_ID = ? and (? <= 0 or RS.ROUTE_ID = ?) and RS.STOPNUMBER = ?) order by DS.DELIVERYSCHEMESPERSTOP_ID", dayID, customerId, routeId,
				routeId, stopNumber);
		return found.isEmpty() ? null : found.get(0);
	}
}
