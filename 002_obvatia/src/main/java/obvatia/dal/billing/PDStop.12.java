package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
/**
 * <p>
 * Title:        Delivery
 * </p>
 * <p>
 * Description: This is the Stop Persistence Delegate class. PD classes are used to write to the persistent repository and should only be used locally.
 * Methods are used to load objects and lists of objects, as well as creating, updating, and deleting objects.
 * </p>
 */

public final
class PDStop extends PersistenceDelegate<Stop> implements IPDStop
{
	/**
	 * Builds a display string of stop number, driving date and route number, separated by six
	 * spaces. Returns null when the stop is not found or the query fails.
	 */
	public String getRouteDescAndRCDrivingDateForStop(long stopID) throws ServerArchipelException {
		Connection con                = Transaction.getConnection();
		PreparedStatement stmt        = null;
		ResultSet rs                  = null;
		String result                 = null;

		try {


			String sqlStatement = " select st.stopnumber, rc.drivingdate, r.routenumber \n" +
			"   from route r, routecontrol rc, stop st \n" +
			"  where st.routecontrol_id = rc.routecontrol_id \n" +
			"    and r.route_id = rc.route_id \n" +
			"    and st.stop_id = ? \n ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();

			if ( rs.next()) {

				result = rs.getInt(1) + "      " + rs.getDate(2) + "      " + rs.getLong(3);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the ids of the matching stops as Long values. After a handled exception it returns
	 * null, not an empty list.
	 */
	public ArrayList getStopsForMoveStopLogging(java.sql.Date startDate, long customerNumber, String deliveryPointCode, int stopStatus, boolean isMovedInOrOut) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList result = new ArrayList();
		try
		{
			String sqlStatement = new StringBuilder(" select st.stop_id \n")
			.append("   from routecontrol rc, route r, stop st \n")
			.append("  where rc.route_id = r.route_id \n")
			.append("    and rc.routecontrol_id = st.routecontrol_id \n")
			.append("    and rc.drivingdate ").append(isMovedInOrOut ? " = " : ">").append(" ? \n")
			.append("    and st.routecontrol_id = rc.routecontrol_id \n")
			.append("    and st.status = ? \n")
			.append("    and st.customer_link_id = \n")
			.append("        (select c.customer_id from customer c where c.customernumber = ?) \n")
			.append("    and st.deliverypoint_id = \n")
			.append("        (select dp.deliverypoint_id from deliverypoint dp where dp.code = ? and dp.customer_id = (select c.customer_id from customer c where c.customernumber = ?)) ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, startDate);
			stmt.setInt(2, stopStatus);
			stmt.setLong(3, customerNumber);
			stmt.setString(4, deliveryPointCode);
			stmt.setLong(5, customerNumber);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				long stopid = rs.getLong(1);
				result.add(stopid);
			}

		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

  /**
   *
	 * @param deliveryDate Date
	 * @param customerID long
	 * @param delpID long
	 * @param active boolean
	 * @throws ServerArchipelException
	 * @return ArrayList
   */
	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(java.sql.Date deliveryDate, long customerID, long delpID, boolean active)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		ArrayList result = new ArrayList();

		try {
			// Only the first matching row is used. The result is either empty or holds exactly two
			// values: the stop number as Integer, then the route id as Long.
			String sqlStatement = " select st.stopnumber, rc.route_id \n" +
					"   from stop st, routecontrol rc, routestop rs \n" +
					"  where st.routestop_id = rs.routestop_id \n" +
					"    and st.routecontrol_id = rc.routecontrol_id \n" +
					"    and rc.drivingdate = ? \n" +
					"    and rs.deliverypoint_id = ?\n" +
					"    and rs.customer_id = ? \n ";

			if (active) {
				// With active set, only route stops valid today are kept: dateactive is on or
				// before today and dateinactive is after it. Both placeholders are bound to the
				// same current date.
				sqlStatement += " and rs.dateactive <= ? and rs.dateinactive > ? ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, deliveryDate);
			stmt.setLong(2, delpID);
			stmt.setLong(3, customerID);

			if (active) {
				stmt.setDate(4, currentDate);
				stmt.setDate(5, currentDate);
			}

			rs = stmt.executeQuery();

			int stopnumber = -1;
			long routeid = -1;
			if ( rs.next()) {
				stopnumber = rs.getInt(1);
				result.add(stopnumber);
				routeid = rs.getLong(2);
				result.add(routeid);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * True only if a stop with status 2, which the code marks as moved out, exists for this route
	 * stop, number and driving date. A handled failure returns false.
	 */
	public boolean isStopMovedOutForDrivingDate(long routeStopID, int stopNumber, java.sql.Date drivingDate)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = " select 1 \n" +
					"  from stop st, routecontrol rc \n" +
					" where st.routestop_id = ? \n" +
					"   and st.stopnumber = ? \n" +
					"   and st.routecontrol_id = rc.routecontrol_id \n" +
					"   and rc.drivingdate = ? \n" +
					"   and st.status = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			stmt.setInt(2, stopNumber);
			stmt.setDate(3, drivingDate);
			// moved out stops
			stmt.setInt(4, 2);

			rs = stmt.executeQuery();

			if ( !rs.next()) {
				return false;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

  /**
	 * @param routeControlID long
	 * @param customerID long
	 * @param deliveryPointID long
	 * @throws ServerArchipelException
	 * @return ArrayList
   */
  public ArrayList getMovedInStopsPerRouteControl(long routeControlID, long customerID, long deliveryPointID)
					throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList al = new ArrayList();
    try {
      String sqlStatement = "select STOP_ID,STATUS,stopnumber, routestop_id  from STOP where STOP.status = ? and ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ? ";

      if (deliveryPointID > 0) {
        // A delivery point id of 0 or below adds no filter, so every moved-in stop of the customer
        // on this route control is returned. Otherwise stops with no delivery point, null or 0,
        // match as well.
        sqlStatement = sqlStatement + "and (DELIVERYPOINT_ID = ? " + " or (nvl(DELIVERYPOINT_ID, 0) = 0))";
      }

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;

      // moved in stops
      stmt.setInt(index++, 3);
      stmt.setLong(index++, routeControlID);
      stmt.setLong(index++, customerID);

      if (deliveryPointID > 0) {
        stmt.setLong(index++, deliveryPointID);
      }

      rs = stmt.executeQuery();

      while (rs.next()) {
        Stop stop = new Stop(rs.getLong(1));

				stop.setStatus(rs.getInt(2));
				stop.setStopNumber(rs.getInt(3));
				stop.setRouteStop(new RouteStop(rs.getLong(4)));

				al.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public ArrayList getNormalOrMovedInStopsPerRouteControl(long routeControlID, long customerID, long deliveryPointID)
	throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();

		try{
			String sqlStatement = "SELECT STOP_ID, STATUS, STOPNUMBER, ROUTESTOP_ID  FROM STOP " +
			"WHERE (STATUS = ? OR STATUS = ?) " +
			"AND ROUTECONTROL_ID = ? AND CUSTOMER_LINK_ID = ? ";

			if (deliveryPointID > 0) {
				// Stops without a delivery point, null or 0, are kept alongside the matching ones.
				// The parameter is bound only when this clause is appended, so both checks must
				// stay in step.
				sqlStatement += "AND (DELIVERYPOINT_ID = ?  OR (NVL(DELIVERYPOINT_ID, 0) = 0))";
			}

			// Status descending puts moved-in stops (3) before normal stops (0), so callers that
			// take the first match prefer a moved-in stop.
			sqlStatement += " ORDER BY STATUS DESC ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			//moved in stops
			stmt.setInt(index++, 3);
			//normal stops
			stmt.setInt(index++, 0);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, customerID);

			if (deliveryPointID > 0) {
				stmt.setLong(index++, deliveryPointID);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				Stop stop = new Stop(rs.getLong(1));

				stop.setStatus(rs.getInt(2));
				stop.setStopNumber(rs.getInt(3));
				stop.setRouteStop(new RouteStop(rs.getLong(4)));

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
	 * @param routeControlID long
	 * @throws ServerArchipelException
	 * @return boolean
   */
  public boolean existsMovedStopsForRouteControl(long routeControlID)
					throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // moved in and moved out stops
      String sqlStatement = "select STOP_ID from STOP where STATUS in (3,2) and ROUTECONTROL_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return true;
  }

	/**
	 * Selects status-4 stops on this route control whose customer is inactive on the driving date,
	 * or flagged 'N'. The customer must also have activities in the current business unit and a
	 * return with status code "10" that is not yet linked to a stop and has a pickup date on or
	 * before the driving date. Returns null after a handled failure.
	 */
	public ArrayList getInactiveStopsForInactiveCustomers(RouteControl routeControl, boolean sortAsc)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "SELECT STOP.STOP_ID," +
					"\n       STOP.DELIVERYPOINT_ID," +
					"\n       STOP.CUSTOMER_LINK_ID" +
					"\n  FROM STOP, CUSTOMER C" +
					"\n WHERE STOP.ROUTECONTROL_ID = ?" +
					"\n   AND ((C.DATEINACTIVE <= ?) OR" +
					"\n       (C.DATEACTIVE > ?) OR (C.ACTIVE = 'N'))" +
					"\n   AND STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID" +
					"\n   AND EXISTS" +
					"\n (SELECT CUSTOMERACTIVITIES.CUSTOMER_ID" +
					"\n          FROM CUSTOMERACTIVITIES" +
					"\n         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID" +
					"\n           AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?)" +
					"\n   AND STOP.STATUS = ?" +
					"\n   AND EXISTS" +
					"\n (SELECT 1" +
					"\n          FROM STRAIGHTEVENRETURN SR," +
					"\n               STATUS             ST," +
					"\n               DISTRIBUTIONPOINT  DP," +
					"\n               DEPARTMENT         DT" +
					"\n         WHERE SR.STATUS_ID = ST.STATUS_ID" +
					"\n           AND ST.CODE = ?" +
					"\n           AND SR.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID" +
					"\n           AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID" +
					"\n           AND DT.CUSTOMER_ID = C.CUSTOMER_ID" +
					"\n           AND NVL(SR.STOP_ID, 0) = 0" +
					"\n           AND SR.PICKUPDATE <= ?)";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++,routeControl.getID());
			stmt.setDate(index++,routeControl.getDrivingDate());
			stmt.setDate(index++,routeControl.getDrivingDate());

			stmt.setLong(index++,getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(index++,4);

			// status code of the return
			stmt.setString(index++,"10");
			stmt.setDate(index++,routeControl.getDrivingDate());

			rs = stmt.executeQuery();

			// The fetch size is only an initial capacity hint; the list still grows as rows are
			// added.
			ArrayList al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int idx = 1;
				Stop stop = new Stop(rs.getLong(idx++));

				long id = rs.getLong(idx++);

				// A null delivery point id leaves the stop without a route stop, so callers must
				// handle a null route stop.
				if(!rs.wasNull()) {
					RouteStop routeStop = new RouteStop();
					routeStop.setDeliveryPoint(new DeliveryPoint(id));
					stop.setRouteStop(routeStop);
				}

				stop.setCustomer(new Customer(rs.getLong(idx++)));
				al.add(stop);
			}

			return al;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Deletes this customer's stops on every listed route for driving dates strictly after the
	 * given date. routeIds holds RouteStop objects, not ids; entries without a route are skipped.
	 */
	public void deleteStopsForCustomer(java.sql.Date date, long customerid, ArrayList routeIds)
					throws ServerArchipelException {

		if (routeIds == null || routeIds.size() == 0)
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Iterator it = routeIds.iterator();
		try {
			for (; it.hasNext(); ) {
				Route route = ( (RouteStop) it.next()).getRoute();
				if (route == null)
					continue;

				String sqlStatement = "delete from STOP s \n" +
						"where s.routecontrol_id in (select rc.routecontrol_id\n" +
						"                         from routecontrol rc\n" +
						"                         where rc.route_id = ? \n" +
						"                         and rc.drivingdate > ?)\n" +
						"and s.customer_link_id = ?";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, route.getID());
				stmt.setDate(2, date);
				stmt.setLong(3, customerid);

				stmt.executeUpdate();

				// The statement is closed every iteration because a new one is prepared for each
				// route. The finally block only closes the last one.
				stmt.close();
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	/**
	 * This method are used to perform actions on other DAL Objects after the storing
	 * of the object has ended. Typically those actions are just for keeping consistency
	 * in database.
	 *
	 * @param obj Stop
	 * @throws ServerArchipelException
	 */
	protected void actionsAfterStorePO(Stop obj)
					throws ServerArchipelException {

		if (AppServer.getInstance().hasModule("SCRUTINY")) {
			Stop stop = obj;
			updateRouteControlScrutinyStatus(stop.getID());
		}

	}

	/**
	 * This method are used to perform actions on other DAL Objects after the creation
	 * of an object. Typically those actions are just for keeping consistency in
	 * database.
	 *
	 * @param obj Stop
	 * @throws ServerArchipelException
	 */
	protected void actionsAfterCreatePO(Stop obj) throws ServerArchipelException {

		if (AppServer.getInstance().hasModule("SCRUTINY")) {
			Stop stop = obj;
			updateRouteControlScrutinyStatus(stop.getID());
		}

	}

	/**
	 * Unlike store and create, removal updates the scrutiny status without checking for the
	 * SCRUTINY module.
	 */
	protected void actionsAfterRemovePO(PersistentObject obj) throws ServerArchipelException{

		Stop stop = (Stop) obj;
		updateRouteControlScrutinyStatus(stop.getID());
	}

  /**
	 * This method update scrutiny status of the route control
	 * if all stops have final scrutiny status and scrutiny process ends
	 * if route control or stop have final status
	 * @param stopID long
	 * @throws ServerArchipelException
   */
	private void updateRouteControlScrutinyStatus(long stopID)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;

			try {
				String sqlStatement = "select distinct s1.routecontrol_id from stop s1, stop s2 " +
						" where s1.routecontrol_id = s2.routecontrol_id " +
						" and s2.stop_id = ?" +
						" and s1.scrutinystatus != ? and s1.scrutinystatus != ?" +
						" and s1.status not in (?, ?) ";
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, stopID);
				stmt.setInt(idx++, 30);
				stmt.setInt(idx++, 10);
				stmt.setInt(idx++, 1);
				stmt.setInt(idx++, 4);
				rs = stmt.executeQuery();
				if (!rs.next()) {
					// The route control is found through the stop here, because no row was
					// returned from which to read its id.
					sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = (select s.routecontrol_id from stop s where s.stop_id = ?)";
					stmt2 = con.prepareStatement(sqlStatement);
					stmt2.setInt(1, 30);
					stmt2.setLong(2, stopID);
					stmt2.execute();
				}
				else {
					// All rows share the stop's route control, so the first row's id is enough.
					long rcId = rs.getLong(1);
					sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = ?";
					stmt2 = con.prepareStatement(sqlStatement);
					stmt2.setInt(1, 20);
					stmt2.setLong(2, rcId);
					stmt2.execute();
				}
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			finally {
				// stmt2 is set in only one branch, so it may still be null, hence the check before
				// closing it.
				try {
					DbUtils.close(rs);
					if (stmt2 != null) {
						stmt2.close();
					}
					DbUtils.close(stmt);
				}
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
	}
}
