package obvatia.dal.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CommunicationMethod;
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
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Implementation of the Stop PersistenceDelegate (PD) class.
 * This class is responsible for the retrieval and persistence of the Stop.
 */
@Repository
public final class PDStop
        extends PersistenceDelegate<Stop> implements IPDStop {

    /**
     * Priority 1 is sent to the progress listener as a normal message and any other priority as a
     * warning. The file log always gets the line, with or without a listener. A
     * ServerArchipelException from logging is only logged and does not reach the caller.
     */
    private void addToLog(
            ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority)
            throws IOException {
        try {
            if (proxyPL != null) {
                if (priority == 1) {
                    proxyPL.setMessage(message);
                } else {
                    proxyPL.setWarningMessage(message);
                }
            }
            fw.addMessageLine(message, priority, true);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    @Override
    public void removeStops(ArrayList stopList) throws ServerArchipelException {
        if (stopList == null || stopList.size() == 0) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            StringBuilder sqlStatement = new StringBuilder("delete from STOP where stop_id in (").append(getParams(stopList.size())).append(")");
            stmt = con.prepareStatement(sqlStatement.toString());
            for (int i = 0; i < stopList.size(); i++) {
                Stop stop = (Stop) stopList.get(i);
                stmt.setLong(i + 1, stop.getID());
            }
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }
    
    @Override
    public void updateStopsStatus(ArrayList stopList, int status) throws ServerArchipelException {
        if (stopList == null || stopList.size() == 0) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            StringBuilder sqlStatement = new StringBuilder("update stop set status = ?, systemuser_id = ?, timestamp = ? where stop_id in (").append(getParams(stopList.size())).append(")");
            stmt = con.prepareStatement(sqlStatement.toString());
            stmt.setInt(1, status);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            for (int i = 0; i < stopList.size(); i++) {
                Stop stop = (Stop) stopList.get(i);
                stmt.setLong(i + 4, stop.getID());
            }
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    @Override
    public Stop getStopForContainerShippingScan(long customerID, long deliveryPointID, Date drivingDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    "select STOP.STOP_ID, STOP.ROUTECONTROL_ID, STOP.STOPNUMBER, ROUTECONTROL.ROUTE_ID\n" +
                    "  from STOP, ROUTECONTROL\n" +
                    " where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID\n" +
                    "   and ROUTECONTROL.DRIVINGDATE = ?\n" +
                    "   and STOP.CUSTOMER_LINK_ID = ? and\n" +
                      "    ( nvl(stop.deliverypoint_id ,0)=0 or\n"+
                     "      stop.deliverypoint_id  = ? )\n"+
                    " and STOP.STATUS <> 1\n" +
                    "  and STOP.STATUS <> 2";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, drivingDate);
            stmt.setLong(2, customerID);
            stmt.setLong(3, deliveryPointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                stop.getRouteControl().setRoute(new Route(rs.getLong(4)));
                return stop;
            }
            return null;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate) throws ServerArchipelException {
        // -1 leaves out the delivery-point filter in the overload below.
        return getStopForCustomerForRoute(customerID, routeID, drivingDate, -1L);
            
    }
    
    @Override
    public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop s = null;
        try {
            
            String sqlStatement =
                "select S.Stop_Id,RC.ROUTECONTROL_ID, S.Stopnumber, S.services " +
                "            from STOP S, " +
                "            routeControl RC, " +
                "            Route R " +

                "           where S.Customer_Link_Id = ? " +
                "           and R.route_id=RC.route_ID " +
                "             and R.ROUTE_ID = ? " +
                "             and S.ROUTECONTROL_ID = RC.Routecontrol_ID " +
                "             and rc.drivingdate = ? " +
                "             and S.STATUS <> 1 " +
                "            and S.STATUS <> 2";
            
            // Only stops without a delivery point or for the requested one
            if (deliveryPointID > 0) {
                sqlStatement += " and ((nvl(S.DELIVERYPOINT_ID, 0) = 0) or (S.DELIVERYPOINT_ID = ?)) ";
            }
            
            sqlStatement += " order by S.STOPNUMBER asc";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeID);
            stmt.setDate(3, drivingDate);
            
            // Parameter 4 exists only when the delivery-point clause was appended, and the same
            // test keeps the placeholder and the binding in step.
            if (deliveryPointID > 0) {
                stmt.setLong(4, deliveryPointID);
            }
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                s = new Stop(rs.getLong(1));
                s.setRouteControl(new RouteControl(rs.getLong(2)));
                s.setStopNumber(rs.getInt(3));
                s.setServices(rs.getInt(4));
                
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return s;
    }

    @Override
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(long routeID, Date deldate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    "select s.stopnumber,\n" +
                    "       c.customer_id,\n" +
                    "       c.customernumber,\n" +
                    "       c.name,\n" +
                    "       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n" +
                    "       c.consignmentnotetoemail, dp.deliverypoint_id\n" +
                    "  from routecontrol rc, stop s\n" +
                    "  left outer join deliverypoint dp\n" +
                    "    on s.deliverypoint_id = dp.deliverypoint_id , customer c \n" +
                    " where rc.route_id = ?\n" +
                    "   and rc.drivingdate = ?\n" +
                    "   and rc.routecontrol_id = s.routecontrol_id\n" +
                    "   and s.status <> ?\n" +
                    "   and s.status <> ?\n" +
                    "   and s.customer_link_id = c.customer_id\n" +
                    "   and c.consignmentnotelevel > ?\n" +
                    "   and (exists (select 1\n" +
                    "                  from customeractivities ca\n" +
                    "                 where ca.customer_id = c.customer_id\n" +
                    "                   and ca.processbusinessunit_id = ?) or\n" +
                    "        c.defaultbusinessunit_id = ?)\n" +
                    " order by s.stopnumber\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // The binding order must follow the placeholders exactly: route, date, the two
            // excluded statuses, the minimum level, then the business unit twice, once for the
            // EXISTS clause and once for the default unit.
            stmt.setLong(index++, routeID);
            stmt.setDate(index++, deldate);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint used as the starting capacity. It does not limit
            // the number of rows read.
            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            while (rs.next()) {
                index = 1;
                stop = new Stop();
                stop.setStopNumber(rs.getInt(index++));
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setConsignmentNoteLevel(rs.getInt(index++));
                customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
                customer.getCommunicationMethod().setCode(rs.getString(index++));
                // Only the value "Y" turns e-mailing on. Null or any other value turns it off.
                customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
                stop.setCustomer(customer);
                long deliveryPointID = rs.getLong(index++);
                // The outer join gives a null delivery point ID when the stop has none. In that
                // case the stop gets no delivery point and no RouteStop, and a real ID of 0 is not
                // mistaken for a missing one.
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.setRouteStop(routeStop);
                }
                allStops.add(stop);
            }
            return allStops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(int fromRoute, int toRoute, Date deldate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                   "select s.stopnumber,\n" +
                    "       c.customer_id,\n" +
                    "       c.customernumber,\n" +
                    "       c.name,\n" +
                    "       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n" +
                    "       c.consignmentnotetoemail, dp.deliverypoint_id\n" +
                    "  from routecontrol rc, stop s\n" +
                    "  left outer join deliverypoint dp\n" +
                    "    on s.deliverypoint_id = dp.deliverypoint_id , customer c, route r \n" +
                    " where rc.drivingdate = ?\n" +
                    "   and rc.routecontrol_id = s.routecontrol_id\n" +
                    "   and s.status <> ?\n" +
                    "   and s.status <> ?\n" +
                    "   and s.customer_link_id = c.customer_id\n" +
                    "   and c.consignmentnotelevel > ?\n" +
                    "   and (exists (select 1\n" +
                    "                  from customeractivities ca\n" +
                    "                 where ca.customer_id = c.customer_id\n" +
                    "                   and ca.processbusinessunit_id = ?) or\n" +
                    "        c.defaultbusinessunit_id = ?)\n" +
                    "   and r.route_id = rc.route_id " +
                    "  and r.routenumber between ? and ? order by s.stopnumber\n";
        
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setDate(index++, deldate);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setInt(index++, fromRoute);
            stmt.setInt(index++, toRoute);
            
            rs = stmt.executeQuery();
            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            while (rs.next()) {
                index = 1;
                stop = new Stop();
                stop.setStopNumber(rs.getInt(index++));
                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setConsignmentNoteLevel(rs.getInt(index++));
                customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
                customer.getCommunicationMethod().setCode(rs.getString(index++));
                customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
                stop.setCustomer(customer);
                long deliveryPointID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.setRouteStop(routeStop);
                }
                allStops.add(stop);
            }
            return allStops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void processScanBagTag(long bagTagID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            String sqlStatement =
                    "update stop s\n" +
                    "   set s.sortingstatus      = ?,\n" +
                    "       s.soilcountstartdate =\n" +
                    "       (nvl(s.soilcountstartdate, ?)),\n" +
                    "       s.timestamp = ?,\n" +
                    "       s.systemuser_id = ?\n" +
                    " where s.stop_id = ?";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 2);
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSysUserID());
            stmt.setLong(index++, bagTagID);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {

            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    @Override
    public void quitScanBagTag(Date pickUpDate, long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            String sqlStatement =
                    "UPDATE STOP S " +
                    "   SET S.UNLOADINGSTATUS = ?, S.SYSTEMUSER_ID = ?, S.TIMESTAMP = ? " +
                    " WHERE S.STOP_ID IN (SELECT BT.STOP_ID " +
                    "                       FROM BAGTAG BT " +
                    "                      WHERE BT.WORKSTATION_ID = ? " +
                    "                        AND BT.PICKUPDATE = ?)";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setLong(index++, workstationID);
            stmt.setDate(index++, pickUpDate);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {

            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * A failure while checking the BAGTAGS module counts as the module being absent.
     */
    public boolean hasBagTag() {
        boolean hasBagTag = false;
        try {
            hasBagTag = AppServer.getInstance().hasModule("BAGTAGS");
        } catch (Exception e) {
            hasBagTag = false;
        }
        return hasBagTag;
    }

    @Override
    public Stop getNextAvailableStopForCustomerForDate(long customerID,
            Date drivingDate, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    "select s.stop_id, s.routecontrol_id, rc.route_id, rc.drivingdate " +
                    "  from stop s, routecontrol rc " +
                    " where s.routecontrol_id = rc.routecontrol_id " +
                    "   and s.customer_link_id = ? " +
                    "   and s.status <> ? " +
                    "   and s.status <> ? " +
                    "   and rc.drivingdate >= ? " +
                    "   and (nvl(s.routestop_id, 0) = 0 or " +
                    "       (select nvl(rs.deliverypoint_id, 0) " +
                    "           from routestop rs " +
                    "          where rs.routestop_id = s.routestop_id) = 0 or " +
                    "       (select nvl(rs.deliverypoint_id, 0) " +
                    "           from routestop rs " +
                    "          where rs.routestop_id = s.routestop_id) = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, 1);
            stmt.setInt(3, 2);
            stmt.setDate(4, drivingDate);
            stmt.setLong(5, deliveryPointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.getRouteControl().setRoute(new Route(rs.getLong(3)));
                stop.getRouteControl().setDrivingDate(rs.getDate(4));
                return stop;
            } else {
                // When nothing matches, a Stop with ID 0 is returned rather than null. Null is
                // only returned after a handled error, so callers can tell the two apart.
                return new Stop(0L);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getOriginalMovedOutStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    " select rc.originaldrivingdate, st.stop_id, 1 \n" +
                    "  from stop st, routecontrol rc \n" +
                    " where rc.routecontrol_id = st.routecontrol_id \n" +
                    "   and st.status = 2 \n" +
                    "   and st.movedtostop_id = ? \n";
            
            
            stmt = con.prepareStatement(sqlStatement);
            boolean movedStop = true;
            long actualizedStopID = stopID;
            
            // Follow the chain of moves back to the stop it started from
            while(movedStop) {
                movedStop = false;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    actualizedStopID = rs.getLong(2);
                    movedStop = true;
                }
                DbUtils.close(rs);
                rs = null;
            }
           
            return actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getFinalMovedInStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement =
                    " select st.movedtostop_id \n" +
                    "   from stop st, routecontrol rc \n" +
                    "  where rc.routecontrol_id = st.routecontrol_id \n" +
                    "    and st.stop_id = ? ";
            
            
            stmt = con.prepareStatement(sqlStatement);
            boolean movedStop = true;
            long actualizedStopID = stopID;
            
            // Follow the chain of moves forward to the last stop
            while(movedStop) {
                movedStop = false;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // A null or zero movedtostop_id reads as 0 here and ends the chain at the
                    // current stop.
                    if (rs.getLong(1) > 0) {
                        actualizedStopID = rs.getLong(1);
                        movedStop = true;
                    }
                } else {
                    movedStop = false;
                }
                DbUtils.close(rs);
                rs = null;
            }
           
            return actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
