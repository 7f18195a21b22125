package obvatia.dal.billing;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Repository for Stop rows. Every method takes its connection from Transaction and leaves commit
 * and connection handling to the caller. Each method closes only its own statements and result
 * sets.
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop{

    private IPDReportParam pdReportParam;

    /**
     * Loads the stops with status 0 or 3 for the given route controls, together with route and
     * customer data. Rows are ordered by driving date, route number, stop number and customer
     * number. Returns null for a null or empty id list, and an empty list when nothing matches.
     * The list elements must be Long, because each one is cast.
     */
    @Override
    public ArrayList getStopsForLinkOrdersToRouteControl(ArrayList routeControlIds) throws ServerArchipelException {

        if ((routeControlIds == null) || routeControlIds.size()==0) {
            return null;    
        }
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int idx;

        ArrayList data = new ArrayList();

        try {

            // large id lists are passed through the REPORTPARAM table instead of an IN list
            boolean useTempTable = routeControlIds.size() > 900;
            String sqlIn = "";
            long reportParamID = -1;
            StringBuilder sb = null;

            if (useTempTable) {
                String sqlStatementTemp = "";
                ArrayList params = new ArrayList();

                ReportParam rp = null;
                for (Iterator it = routeControlIds.iterator(); it.hasNext();) {
                    long id = (Long) it.next();
                    rp = new ReportParam(id);
                    params.add(rp);
                }

                if (params.size() > 0) {
                    reportParamID = pdReportParam.createReportParams(params);
                }

            } else {
                sb = new StringBuilder("");
                for (int i = 0; i < routeControlIds.size(); i++) {
                    long routeControlId = (Long) routeControlIds.get(i);
                    // Ids are separated by ", " and the last one ends with a space. For example,
                    // ids 5 and 7 give "5, 7 ".
                    sb.append(routeControlId).append(i < routeControlIds.size() - 1 ? ", " : " ");
                }
                sqlIn += sb.toString();
            }
            String sqlStatement = "";
            sqlStatement += "select rc.routecontrol_id, rc.drivingdate, \n";
            sqlStatement += "       rc.route_id, r.routenumber, r.description, \n";
            sqlStatement += "       st.stop_id, st.stopnumber, st.status, \n";
            sqlStatement += "       st.customer_link_id, c.customernumber, c.name, \n";
            sqlStatement += "       st.routestop_id, st.deliverypoint_id\n";
            sqlStatement += "from routecontrol rc, route r, \n";
            sqlStatement += "     stop st      , customer_link c \n";
            // The REPORTPARAM table is joined only in the temp-table case. The extra "?"
            // placeholder on the next condition exists only then, so the parameter bound below
            // must follow the same flag.
            sqlStatement += useTempTable ? ", REPORTPARAM RP " : "";
            sqlStatement += "where rc.route_id = r.route_id \n";
            sqlStatement += "      and rc.routecontrol_id = st.routecontrol_id \n";
            sqlStatement += "      and st.customer_link_id = c.customer_id \n";
            sqlStatement += useTempTable ? " AND RC.ROUTECONTROL_ID = RP.NUMBER_VALUE AND RP.REPORTPARAM_ID = ? "
                    : " and rc.routecontrol_id in (" + sqlIn + ") ";
            sqlStatement += "\n";
            sqlStatement += "      and st.status in (" + 0
                    + ", " + 3 + ") \n";
            sqlStatement += "order by rc.drivingdate, r.routenumber, st.stopnumber, c.customernumber ";

            stmt = con.prepareStatement(sqlStatement);

            // The result columns are read by position. The order of the getters must match the
            // select list exactly.
            idx = 1;
            if (useTempTable) {
                stmt.setLong(idx++, reportParamID);
            }

            long id = -1;

            rs = stmt.executeQuery();

            Stop s = null;
            RouteControl rc = null;

            while (rs.next())
            {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));

                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setStatus(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                s.getCustomer().setNumber(rs.getLong(idx++));
                s.getCustomer().setName(rs.getString(idx++));

                // The route stop and delivery point columns can be null. wasNull is checked right
                // after each getLong, because getLong returns 0 for SQL NULL.
                id = rs.getLong(idx++);
                if( rs.wasNull() == false )
                    s.setRouteStop(new RouteStop(id));
                else
                    s.setRouteStop(null);

                id = rs.getLong(idx++);
                if( rs.wasNull() == false )
                    s.setDeliveryPoint( new DeliveryPoint(id) );
                else
                    s.setDeliveryPoint(null);


                s.setRouteControl(rc);

                data.add(s);
            }

            // The ReportParam rows are removed only after the result set has been fully read,
            // because the query joins on them.
            if (useTempTable) {
                genericRemove(reportParamID, ReportParam.class);
            }

        }catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return data;
        }finally {
            DbUtils.close(rs, stmt);
        }

        return data;

    }



    /**
     * Finds a stop with status 2 whose movedtostop_id is the given stop. If several rows match,
     * the last one read wins, since the loop overwrites the result. Returns null when no row
     * matches.
     */
    @Override
    public Stop getMoveOutStopForLinkOrdersToRouteStatusControl( long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int idx;
        Stop stop = null;

        try {
            String sqlStatement = "";

            sqlStatement += "select rc.routecontrol_id, rc.drivingdate, \n";
            sqlStatement += "       rc.route_id, r.routenumber, r.description, \n";
            // In this select, customer_link_id comes before status. This differs from
            // getStopsForLinkOrdersToRouteControl, and the reads below follow this order.
            sqlStatement += "       st.stop_id, st.stopnumber, st.customer_link_id, st.status, \n";
            sqlStatement += "       st.routestop_id, st.deliverypoint_id \n";
            sqlStatement += "from routecontrol rc, route r, \n";
            sqlStatement += "     stop st ";
            sqlStatement += "where rc.route_id = r.route_id \n";
            sqlStatement += "      and rc.routecontrol_id = st.routecontrol_id \n";
            sqlStatement += "      and st.movedtostop_id = ? \n";
            sqlStatement += "      and st.status = 2 ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            long id = -1;

            stmt.setLong(idx++, stopID);
            rs = stmt.executeQuery();

            RouteControl rc = null;

            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));

                stop = new Stop(rs.getLong(idx++));
                stop.setStopNumber(rs.getInt(idx++));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.setStatus(rs.getInt(idx++));
                // The delivery point is read only when a route stop exists. Without a route stop,
                // the delivery point is not set at all.
                id = rs.getLong(idx++);

                if( rs.wasNull() == false )
                {
                    stop.setRouteStop(new RouteStop(id));

                    id = rs.getLong(idx++);
                    if (rs.wasNull() == false)
                        stop.setDeliveryPoint(new DeliveryPoint(id));
                    else
                        stop.setDeliveryPoint(null);
                }
                else
                {
                    stop.setRouteStop(null);
                    // This skips the deliverypoint_id column so the column index stays aligned
                    // with the select list when the route stop is null.
                    idx++;
                }
                stop.setRouteControl(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return stop;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return stop;
    }


    /**
     * Returns the id of a stop for this route, driving date and customer whose status is 3, 0 or
     * 2. Returns -1 when there is none. The query has no ORDER BY, so with several matches the
     * database decides which row comes first.
     */
    @Override
    public long getActiveStop(long routeId,
            Date date,
            long customerId,
            long deliveryPointId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;



        int idx;
        long id = -1;
        try {
            String sqlStatement = "";

            sqlStatement += "SELECT s.stop_id \n";
            sqlStatement += "FROM routecontrol rc, STOP s ";
            sqlStatement += "WHERE rc.route_id = ? \n";
            sqlStatement += "      AND rc.drivingdate = ? \n";
            sqlStatement += "      AND rc.routecontrol_id = s.routecontrol_id \n";
            sqlStatement += "      AND s.customer_link_id = ? \n";
            // A delivery point id of 0 or less matches only stops without a delivery point. A
            // positive id also accepts stops without a delivery point.
            sqlStatement += (deliveryPointId > 0) ? "      AND (s.deliverypoint_id IS NULL OR s.deliverypoint_id = ?) \n"
                    : "      AND s.deliverypoint_id IS NULL \n";
            sqlStatement += "      AND (s.status = ? OR s.status = ? OR s.status = ?) ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            stmt.setLong(idx++, routeId);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, customerId);

            // This parameter is bound only under the same condition that added its placeholder.
            // Otherwise every following index would shift by one.
            if (deliveryPointId > 0) {
                stmt.setLong(idx++, deliveryPointId);
            }

            // The three status placeholders are filled in the order 3, 0, 2. The order does not
            // matter for the OR condition.
            stmt.setInt(idx++, 3);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();

            if (rs.next()) {
                id = rs.getLong(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return id;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return id;
    }



    /**
     * Returns the lowest-numbered stop on the route control for this customer whose status is
     * neither 1 nor 2. A stop without a delivery point, or with the given one, qualifies. If there
     * is none, a new stop is created with stop number 0, status 0 and stop type 4, and it is
     * stored through create. Returns null if any exception occurs.
     */
    @Override
    public Stop getStopForCustomerForRoute( long routeControlID, long customerID,
            long deliveryPointID, long contactPersonID, int deliveryFee) throws ServerArchipelException {


        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        Stop stop = null;

        try {

            String sqlStatement = "";

            sqlStatement += "select S.STOP_ID, S.ROUTECONTROL_ID, S.STOPNUMBER ";
            sqlStatement += "from STOP S ";
            sqlStatement += "where S.ROUTECONTROL_ID = ? ";
            sqlStatement += "and S.STATUS <> " + 1 + " and ";
            sqlStatement += " S.STATUS <> " + 2 + " and ";
            sqlStatement += " S.CUSTOMER_LINK_ID = ? and ";
            // nvl treats a null delivery point as 0, so a stop without a delivery point matches
            // whatever id is passed in.
            sqlStatement += " (nvl(S.DELIVERYPOINT_ID, 0) = 0 or ";
            sqlStatement += " S.DELIVERYPOINT_ID = ? ) ";
            sqlStatement += "order by S.STOPNUMBER asc";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeControlID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, deliveryPointID);
            rs = stmt.executeQuery();

            if (rs.next() == false) {
                stop = new Stop();
                stop.setRouteControl( new RouteControl(routeControlID));
                stop.setRouteStop(null);
                stop.setCustomer(new Customer(customerID));
                stop.setStopNumber(0);
                stop.setTravelMinutes(0);
                stop.setVisitMinutes(0);
                stop.setStatus(0);
                stop.setDeliveryFee(deliveryFee);
                // Ids of 0 or less mean "none", so the delivery point and contact person are left
                // null.
                if (deliveryPointID > 0) {
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                } else {
                    stop.setDeliveryPoint(null);
                }

                if (contactPersonID > 0) {
                    stop.setContactPerson(new ContactPerson(contactPersonID));
                } else {
                    stop.setContactPerson(null);
                }
                stop.setStopType(4);

                stop.setID(this.create(stop));
            }
            else {
                // A found stop is filled only with its id, route control and stop number.
                stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stop;
    }



    /**
     * This overload applies no arrival-time filter.
     */
    @Override
    public DeliverySignature getMostRecentDelivSignature(long deliveryPointID,
            long customerID) throws ServerArchipelException {
        return getMostRecentDelivSignature(deliveryPointID, customerID, false);
    }

    /**
     * Returns the newest signature that has GPS width and length, newest meaning the highest
     * stop_id. The search first looks at stops for the delivery point. If none is found, it falls
     * back to stops of the customer that have no delivery point. Returns null when neither query
     * finds a row, or on any exception.
     */
    @Override
    public DeliverySignature getMostRecentDelivSignature(long deliveryPointID,
            long customerID,
            boolean arrivalTimeFilled) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        DeliverySignature deliverySignature = null;

        int idx;

        try {
            String sqlStatement = "";

            sqlStatement += "  select ds.personidentification, ";
            sqlStatement += "         ds.systemuser_id, ";
            sqlStatement += "         ds.timestamp, ";
            sqlStatement += "         ds.gpstime, ";
            sqlStatement += "         ds.gpswidth, ";
            sqlStatement += "         ds.gpslength ";
            sqlStatement += "    from deliverysignature ds, stop s ";
            sqlStatement += "   where ds.stop_id = s.stop_id ";
            sqlStatement += "     and s.deliverypoint_id = ? ";
            sqlStatement += "     and ds.gpswidth is not null ";
            sqlStatement += "     and ds.gpslength is not null ";
            sqlStatement += (arrivalTimeFilled ? " and s.arrivaltime is not null " : "");
            sqlStatement += "   order by ds.stop_id desc ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            stmt.setLong(idx++, deliveryPointID);

            rs = stmt.executeQuery();

            // found marks that the first result set is already positioned on its row. Without it,
            // the next() call below would skip that row. The fallback runs only when the first
            // query is empty.
            boolean found = true;
            if (!rs.next()) {
                found = false;
                // The first statement is closed here because the variables are reassigned. The
                // finally block closes only the second statement.
                DbUtils.close(rs, stmt);
                sqlStatement = "";
                sqlStatement += "  select ds.personidentification, ";
                sqlStatement += "         ds.systemuser_id, ";
                sqlStatement += "         ds.timestamp, ";
                sqlStatement += "         ds.gpstime, ";
                sqlStatement += "         ds.gpswidth, ";
                sqlStatement += "         ds.gpslength ";
                sqlStatement += "    from deliverysignature ds, stop s ";
                sqlStatement += "   where ds.stop_id = s.stop_id ";
                sqlStatement += "     and nvl(s.deliverypoint_id, 0) = 0 ";
                sqlStatement += "     and s.customer_link_id = ? ";
                sqlStatement += "     and ds.gpswidth is not null ";
                sqlStatement += "     and ds.gpslength is not null ";
                sqlStatement += (arrivalTimeFilled ? " and s.arrivaltime is not null " : "");
                sqlStatement += "   order by ds.stop_id desc ";

                stmt = con.prepareStatement(sqlStatement);

                idx = 1;

                stmt.setLong(idx++, customerID);

                rs = stmt.executeQuery();
            }

            if (found || rs.next()) {

                deliverySignature = new DeliverySignature();

                idx = 1;

                deliverySignature.setPersonIdentification(rs.getString(idx++));
                deliverySignature.setSystemUserID(rs.getLong(idx++));
                deliverySignature.setTimestamp(rs.getTimestamp(idx++));
                deliverySignature.setGpsTime(rs.getString(idx++));
                deliverySignature.setGpsWidth(rs.getString(idx++));
                deliverySignature.setGpsLength( rs.getString(idx++));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return deliverySignature;
    }

    /**
     * The coordinates are taken first from the delivery point's GPS values, then from its delivery
     * address, and then from the customer's visit address. Returns an empty Address when no row
     * matches or when an SQLException occurs.
     */
    @Override
    public Address getStopAddressCoordinates(long stopID) throws ServerArchipelException {


        String sql = "SELECT COALESCE(dp.gpslatitude, dpa.latitude, cda.latitude) lat, \n" +
        "       COALESCE(dp.gpslongitude, dpa.longitude, cda.longitude) lon \n" +
        "  FROM STOP s \n" +
        "  LEFT OUTER JOIN deliverypoint dp \n" +
        "    ON s.deliverypoint_id = dp.deliverypoint_id \n" +
        "  LEFT OUTER JOIN address dpa \n" +
        "    ON dpa.address_id = dp.deliveryaddress_id \n" +
        "  JOIN customer c \n" +
        "    ON c.customer_id = dp.customer_id \n" +
        "  JOIN address cda \n" +
        "    ON cda.address_id = c.visitaddress_id \n" +
        "    and s.stop_id = ? ";


        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        Address address = new Address();

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();

            if (rs.next()) {

                address.setLatitude(rs.getString(1));
                address.setLongitude(rs.getString(2));
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return address;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return address;
    }


    /**
     * Recomputes the visit and travel minutes for every stop on the route control whose status is
     * neither 1 nor 2. Exceptions are passed on to the caller.
     */
    @Override
    public void updateVisitAndTranvelMinutesForRC(long rcID) throws Exception {


        PreparedStatement stmt = null;
        int idx = 1;

        Connection con = Transaction.getConnection();

        try {


            String sqlStatement = "";

            sqlStatement += "update stop s ";
            // Oracle date differences are in days, so they are multiplied by 24 * 60 and
            // truncated. For example, 0.5 days gives 720 minutes, and 10 min 59 s gives 10. A
            // missing time yields 0.
            sqlStatement += "   set s.visitminutes  = trunc(coalesce(s.departuretime - s.arrivaltime, 0) * 24 * 60), ";
            // Travel time runs from the latest departure of an earlier-arriving stop on the same
            // route control that also has a status other than 1 or 2. For the first stop, travel
            // time runs from the route control's start time instead.
            sqlStatement += "       s.travelminutes = trunc(24 * 60 * coalesce(s.arrivaltime - coalesce( ";
            sqlStatement += "                                  (select max(s2.departuretime) ";
            sqlStatement += "                                     from stop s2 ";
            sqlStatement += "                                    where s2.routecontrol_id = s.routecontrol_id ";
            sqlStatement += "                                      and s2.status <> ? ";
            sqlStatement += "                                      and s2.status <> ? ";
            sqlStatement += "                                      and s2.arrivaltime < s.arrivaltime), ";
            sqlStatement += "                                  (select rc.starttime ";
            sqlStatement += "                                     from routecontrol rc ";
            sqlStatement += "                                    where rc.routecontrol_id = s.routecontrol_id)), 0)) ";
            sqlStatement += "  where s.routecontrol_id = ? ";
            sqlStatement += "    and s.status <> ? ";
            sqlStatement += "    and s.status <> ? ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            // Bind order: the subquery's two excluded statuses, then the route control id, then
            // the outer query's two excluded statuses.
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, rcID);
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);

            stmt.execute();

        } finally {
            DbUtils.close(stmt);
        }
        return;
    }

    
}
