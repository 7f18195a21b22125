package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Delegate for persistence classes.
 * 
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

	@Override
	public Stop getMoveOutStop(final long stopID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select STOP_ID from STOP where MOVEDTOSTOP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			// Only the first stop that was moved to stopID is returned. If none exists, the result
			// is null.
			if (!rs.next())
				return null;
			final Stop stop = new Stop(rs.getLong(1));
			this.loadInfo(stop);
			return stop;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getAllMoveInStops(final long customerID,
			final Date drivingDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select S.STOP_ID, s.deliverypoint_id from STOP S , ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = ? and RC.DRIVINGDATE = ? "
					+ "and S.STATUS = 3";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, drivingDate);
			rs = stmt.executeQuery();
			final ArrayList result = new ArrayList();

			while (rs.next()) {
				final Stop stop = new Stop(rs.getLong(1));
				this.loadInfo(stop);
				final long delivPointID = rs.getLong(2);
				// A NULL delivery point leaves the stop's delivery point as loadInfo set it.
				if (!rs.wasNull()) {
					stop.setDeliveryPoint(new DeliveryPoint(delivPointID));
				}
				result.add(stop);
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void getRouteControlInfo(final RouteControl rc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select B.ROUTE_ID,B.ROUTENUMBER,B.DESCRIPTION,A.DRIVINGDATE "
					+ "from ROUTECONTROL A, ROUTE B where A.ROUTECONTROL_ID = ? "
					+ "and A.ROUTE_ID = B.ROUTE_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rc.getID());
			rs = stmt.executeQuery();

			// If the routecontrol id has no match, rc is left unchanged.
			if (rs.next()) {
				rc.setRoute(new Route(rs.getLong(1)));
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.getRoute().setDescription(rs.getString(3));
				rc.setDrivingDate(rs.getDate(4));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<Stop> getCollectionToAutoOrder(final long routeControlID,
			final boolean orderByStopNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Stop> al = null;
		try {
			String sqlStatement = "SELECT A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, "
					+ "A.STOPNUMBER, A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, "
					+ "A.ROUTELISTINSTRUCTIONS,"
					+ "A.SYSTEMUSER_ID, A.TIMESTAMP,A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, "
					+ "C.CUSTOMERNUMBER, "
					+ "NVL(RS.DELIVERYPOINT_ID, A.DELIVERYPOINT_ID), "
					+ "DP.DESCRIPTION "
					+ "FROM STOP A "
					+ "  left outer join "
					+ "    ( "
					+ "ROUTESTOP RS left outer join DELIVERYPOINT DP on RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
					+ ")         on A.ROUTESTOP_ID = RS.ROUTESTOP_ID "
					+ ", CUSTOMER C "
					+ "WHERE A.ROUTECONTROL_ID = ? "
					+ "AND A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
			if (orderByStopNumber) {
				sqlStatement += " ORDER BY A.STOPNUMBER ";
			} else {
				sqlStatement += " ORDER BY C.CUSTOMERNUMBER ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// The fetch size is only a driver hint and may be 0. It sets the initial capacity, not
			// the number of rows.
			al = new ArrayList<Stop>(rs.getFetchSize());
			while (rs.next()) {
				final long id = rs.getLong(1);
				// Column 1 (STOP_ID) is read above, so the cursor starts at 2. Column numbers must
				// match the SELECT list: routecontrol 2, routestop 3, customer link 4, and so on
				// up to the delivery point at 17.
				int index = 1;
				index++;
				final Stop stop = new Stop(id);
				final long id1 = rs.getLong(index++);
				if (rs.wasNull())
					stop.setRouteControl(null);
				else
					stop.setRouteControl(new RouteControl(id1));
				final long id2 = rs.getLong(index++);
				if (rs.wasNull())
					stop.setRouteStop(null);
				else
					stop.setRouteStop(new RouteStop(id2));
				final long id3 = rs.getLong(index++);
				if (rs.wasNull())
					stop.setCustomer(null);
				else
					stop.setCustomer(new Customer(id3));
				stop.setStopNumber(rs.getInt(index++));
				stop.setArrivalTime(rs.getTime(index++));
				stop.setDepartureTime(rs.getTime(index++));
				stop.setTravelMinutes(rs.getInt(index++));
				stop.setVisitMinutes(rs.getInt(index++));
				stop.setRouteListInstructions(this.getStrFromReader(rs
						.getCharacterStream(index++)));
				stop.setSystemUserID(rs.getLong(index++));
				stop.setTimestamp(rs.getTimestamp(index++));
				final long id4 = rs.getLong(index++);
				if (rs.wasNull())
					stop.setMoveToStop(null);
				else
					stop.setMoveToStop(new Stop(id4));
				stop.setStatus(rs.getInt(index++));
				stop.setDeliveryFee(rs.getInt(index++));
				// The inner join to CUSTOMER means CUSTOMER_LINK_ID was non-null, so the customer
				// set above is never null here.
				stop.getCustomer().setNumber(rs.getLong(index++));
				// delivery point
				final long id5 = rs.getLong(index++);
				if (rs.wasNull()) {
					stop.setDeliveryPoint(null);
					if (stop.getRouteStop() != null)
						stop.getRouteStop().setDeliveryPoint(null);
				} else {
					stop.setDeliveryPoint(new DeliveryPoint(id5));
					if (stop.getRouteStop() != null)
						stop.getRouteStop().setDeliveryPoint(
								new DeliveryPoint(id5));

				}
				al.add(stop);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the list holds whatever rows were read before the error, or null if the
			// query never ran.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getStopsPerRouteStop(final long routeStopID,
			final long routeControlID, final long customerID)
			throws ServerArchipelException {
		// -1 means no delivery-point filter, because only values greater than 0 add the clause.
		return this.getStopsPerRouteStop(routeStopID, routeControlID,
				customerID, -1);
	}

	@Override
	public ArrayList getStopsPerRouteStop(final long routeStopID,
			final long routeControlID, final long customerID,
			final long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList al = new ArrayList();
		try {
			String sqlStatement = "select STOP_ID,STATUS,stopnumber from STOP where ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ? ";
			if (routeStopID > 0) {
				sqlStatement += "and ROUTESTOP_ID = ? ";
			} else {
				// When no route stop is given, only stops without one match (NULL or 0). The bound
				// parameters must follow the same conditions in the same order as they are added
				// here.
				sqlStatement += "and nvl(ROUTESTOP_ID, 0) = 0";
			}
			if (deliveryPointID > 0) {
				// A given delivery point also matches stops that have no delivery point (NULL or
				// 0).
				sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, customerID);
			// These binds must stay in step with the appended clauses above, or the parameter
			// indexes shift.
			if (routeStopID > 0)
				stmt.setLong(index++, routeStopID);
			if (deliveryPointID > 0)
				stmt.setLong(index++, deliveryPointID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				final Stop stop = new Stop(rs.getLong(1));
				stop.setStatus(rs.getInt(2));
				stop.setStopNumber(rs.getInt(3));
				al.add(stop);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public Stop getStopForCustomerForDate(final long customerID,
			final Date drivingDate) throws ServerArchipelException {
		return this.getStopForCustomerForDate(customerID, drivingDate, true);
	}

	@Override
	public Stop getStopForCustomerForDate(final long customerID,
			final Date drivingDate, final boolean checkRouteStop)
			throws ServerArchipelException {
		// -1 for both the delivery point and the business unit disables those filters.
		return getStopForCustomerForDate(customerID, drivingDate,
				checkRouteStop, -1, -1);
	}

	@Override
	public Stop getStopForCustomerForDate(final long customerID,
			final Date drivingDate, final boolean checkRouteStop,
			final long deliveryPointID, final long processBuID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select STOP.STOP_ID, STOP.STOPNUMBER, STOP.SERVICES, STOP.STATUS, "
					+ "STOP.ROUTESTOP_ID, ROUTESTOP.SOILTICKETS, "
					+ "STOP.ROUTECONTROL_ID, ROUTE.ROUTE_ID, "
					+ "ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.PACKINGDEADLINE "
					+ "from STOP "
					+ "left outer join ROUTESTOP on ROUTESTOP.ROUTESTOP_ID = STOP.ROUTESTOP_ID, "
					+ "ROUTECONTROL, ROUTE "
					+ "where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID "
					+ "and ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID "
					+ "and ROUTECONTROL.DRIVINGDATE = ? and STOP.CUSTOMER_LINK_ID = ? "
					+ (checkRouteStop ? "and nvl(STOP.ROUTESTOP_ID, 0) = 0 "
							: "") + "and ((STOP.STATUS = "
					+ 0 + ") or (STOP.STATUS = "
					+ 3 + "))";
			
			if (deliveryPointID > 0) {
				sqlStatement += " and ( nvl(stop.deliverypoint_id, 0) = 0 or  stop.deliverypoint_id = ? ) ";
			}
					
			if (processBuID > 0) {
				sqlStatement += " and route.plant_id = (select bup.plant_id from businessunit bup where bup.businessunit_id = ?)  "; 		
			}
			
			// Parameters are bound in the order the clauses were appended: date, customer, then
			// the optional delivery point, then the optional business unit.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, drivingDate);
			stmt.setLong(idx++, customerID);
			if (deliveryPointID > 0) {
				stmt.setLong(idx++, deliveryPointID);
			}
			if (processBuID > 0) {
				stmt.setLong(idx++, processBuID);				
			}
			rs = stmt.executeQuery();
			// Only the first matching row is used. The query has no ORDER BY, so which row comes
			// first among several matches is not fixed.
			if (!rs.next())
				return null;
			idx = 1;
			final Stop stop = new Stop(rs.getLong(idx++));
			stop.setStopNumber(rs.getInt(idx++));
			stop.setServices(rs.getInt(idx++));
			stop.setStatus(rs.getInt(idx++));
			final long rtsId = rs.getLong(idx++);
			RouteStop rts;
			// A stop without a route stop still gets a RouteStop with id -1, so callers never see
			// a null route stop here. Soil tickets then come from the outer-joined NULL, which
			// getInt reads as 0.
			if (rs.wasNull())
				rts = new RouteStop(-1);
			else
				rts = new RouteStop(rtsId);
			rts.setSoilTickets(rs.getInt(idx++));
			stop.setRouteStop(rts);
			stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
			final Route route = new Route(rs.getLong(idx++));
			route.setRouteNumber(rs.getInt(idx++));
			route.setDescription(rs.getString(idx++));
			route.setPackingDeadLine(rs.getTime(idx++));
			stop.getRouteControl().setRoute(route);
			return stop;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(
			final long processingPlantId, final long routeId,
			final long customerId, final Date date,
			final long deliverypointId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RouteStop> al = null;
		try {
			String sqlStatement = "SELECT s.stopnumber, r.route_id, r.routenumber \n" + "FROM routecontrol rc, route r, \n"
					+ "     STOP s \n" + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
					+ "      AND rc.route_id = r.route_id \n";
			// The route filter comes before the date in the SQL, so its parameter must be bound
			// first as well.
			if (routeId > 0) {
				sqlStatement += "      AND r.route_id = ? \n";
			}
			sqlStatement += "      AND rc.drivingdate = ? \n" + "      AND s.customer_link_id = ? \n"
					+ "      AND s.status IN (?, ?) \n";

			if (deliverypointId > 0) {
				sqlStatement += "      AND s.deliverypoint_id = ? \n";
			} else {
				// Without a delivery point, only stops whose delivery point IS NULL match. A
				// stored 0 does not count here, unlike the nvl checks elsewhere.
				sqlStatement += "      AND s.deliverypoint_id IS NULL \n";
			}
			sqlStatement += "      AND r.plant_id = ? \n" + "ORDER BY r.routenumber, " + "s.stopnumber";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			if (routeId > 0) {
				stmt.setLong(idx++, routeId);
			}
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, customerId);
			// The status values 0 and 3 are bound here to fill the IN (?, ?) placeholders.
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			if (deliverypointId > 0) {
				stmt.setLong(idx++, deliverypointId);
			}
			stmt.setLong(idx++, processingPlantId);

			RouteStop routeStop = null;
			rs = stmt.executeQuery();
			al = new ArrayList<RouteStop>(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				routeStop = new RouteStop();
				routeStop.setStopNumber(rs.getInt(idx++));
				routeStop.setRoute(new Route(rs.getLong(idx++)));
				routeStop.getRoute().setRouteNumber(rs.getInt(idx++));

				al.add(routeStop);
			}
			return al;
		} catch (Exception e) {
			// On failure the caller gets null, never a partial list.
			al = null;
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getStopsForCustomerAndPlant(final long customerID,
			final long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList stops = new ArrayList();
		try {
			String sqlStatement = "select S.STOP_ID, RC.ROUTECONTROL_ID, S.STOPNUMBER, "
					+ "RC.PACKINGSTATUS, S.ROUTESTOP_ID, S.STATUS from STOP S, "
					+ "ROUTECONTROL RC, ROUTE R  "
					+ "where S.CUSTOMER_LINK_ID = ? AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
					+ "AND RC.ROUTE_ID = R.ROUTE_ID AND R.PLANT_ID = ? "
					+ "order by S.STATUS desc ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final Stop stop = new Stop(rs.getLong(1));
				stop.setRouteControl(new RouteControl(rs.getLong(2)));
				stop.setStopNumber(rs.getInt(3));
				stop.getRouteControl().setPackingstatus(rs.getInt(4));
				final long routeStopID = rs.getLong(5);
				if (!rs.wasNull())
					stop.setRouteStop(new RouteStop(routeStopID));
				else
					stop.setRouteStop(null);
				stop.setStatus(rs.getInt(6));
				stops.add(stop);
			}
			return stops;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On failure this returns null, not the partially filled list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public Stop getFirstStopForCostCenter(final long customerID,
			final long costCenterID, final long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = ""
					+ "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
					+ "FROM STOP, ROUTESTOP RS, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DP "

					+ "WHERE STOP.CUSTOMER_LINK_ID = ? AND "
					+ "STOP.ROUTECONTROL_ID = ? AND "
					+ "      STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID AND "
					+ "RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND "
					+ "      DIP.COSTCENTER_ID = ? AND DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND "
					+ "     (" + "(STOP.STATUS = " + 0
					+ ") or" + "      (STOP.STATUS = " + 3
					+ ")) " + "ORDER BY DP.CODE, DIP.DISTRIBUTIONPOINTNUMBER\t";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			stmt.setLong(3, costCenterID);
			rs = stmt.executeQuery();
			// fall back to a route stop without delivery point, then to a stop without route stop
			if (!rs.next()) {
				// The previous statement is closed before stmt is reassigned. Only the last
				// statement and result set reach the finally block.
				stmt.close();
				sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
						+ "from STOP, ROUTESTOP RS where STOP.CUSTOMER_LINK_ID = ? "
						+ "and STOP.ROUTECONTROL_ID = ? and STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID "
						+ "AND nvl(RS.DELIVERYPOINT_ID, 0) = 0 "
						+ "AND ((STOP.STATUS = "
						+ 0
						+ ") or "
						+ " (STOP.STATUS = "
						+ 3
						+ ")) ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, routeControlID);
				rs = stmt.executeQuery();
				// This is the last fallback: a stop with no route stop at all.
				if (!rs.next()) {
					stmt.close();
					sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
							+ "from STOP where STOP.CUSTOMER_LINK_ID = ? "
							+ "and STOP.ROUTECONTROL_ID = ? "
							+ "and nvl(STOP.ROUTESTOP_ID, 0) = 0 "
							+ "AND ((STOP.STATUS = "
							+ 0
							+ ") or "
							+ " (STOP.STATUS = "
							+ 3
							+ ")) ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
					stmt.setLong(2, routeControlID);
					rs = stmt.executeQuery();
					if (!rs.next()) {
						return null;
					}
				}
			}
			// Whichever query matched, rs is positioned on its first row, and all three queries
			// share the same three columns.
			final Stop stop = new Stop(rs.getLong(1));
			final long routeStopID = rs.getLong(2);
			if (!rs.wasNull()) {
				stop.setRouteStop(new RouteStop(routeStopID));
			}
			stop.setStopNumber(rs.getInt(3));
			return stop;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getStopsForASCIIOrderForm(final long routeControlID, final long langaugeID,
			final int sortOrder) throws ServerArchipelException {
		// A null last argument selects the overload's default for its fourth parameter.
		return getStopsForASCIIOrderForm(routeControlID, langaugeID, sortOrder, null);
	}
}
