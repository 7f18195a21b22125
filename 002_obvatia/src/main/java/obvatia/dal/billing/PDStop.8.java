package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings({"rawtypes", "unchecked"})
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    public ArrayList getStopsForVisits(SelectionCriteria sc, StandardDelivery sd, Customer cust, long stop_id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        Stop stop = null;
        boolean loadInfoForOneStop = false;
        // With stop_id above 0 only that stop is loaded, and sd and cust are never read, so they
        // may be null; otherwise the stops are filtered by customer and distribution point and
        // both must be set.
        if (stop_id > 0) {
            loadInfoForOneStop = true;
        }
        int filterForWeekNumberOfDrivingDate = -1;
        /*
         * The week number condition is applied separately, so it is taken
         * out of the criteria before getSQLWhere() builds the rest.
         */
        SelectionCriteria.ConditionObject co = null;
        if (sc != null) {
            co = sc.getConditionForField("weekNumberOfDrivingDate");
        }
        if (co != null) {
            // The condition value must be an Integer, otherwise the cast throws before the query
            // is built.
            filterForWeekNumberOfDrivingDate = ((Integer) co.value).intValue();
            sc.removeCondition(co);
        }
        try {
            String sqlStatement = "       select A.stop_id, A.stopnumber, \n" +
                         "       A.arrivaltime, A.status,\n" +
                         "       A.departuretime, A.travelminutes, A.visitminutes,\n" +
                         "       A.routelistinstructions, A.chargedeliveryfee, A.containerno,\n" +
                         "       A.soilcountstartdate, A.inscanstartdate, A.timestamp, A.systemuser_id,\n" +
                         "       rc.routecontrol_id, rc.drivingdate, \n" +
                         "       r.route_id, r.routenumber, r.description, r.drivingday_id, " +
                         "       (select day_desc.code from day_desc where day_desc.DAY_ID = day.DAY_ID\n" +
                         "           and LANGUAGE_ID = ?), " +
                         "       povh.proofofvisithistory_id, povh.visitdatetime, povh.barcode, povh.scanned,\n" +
                         "       (select min(c.contact_id) from contact c where c.stop_id = A.stop_id),\n" +
                         "       emp.employee_id, emp.employeenumber, emp.name,\n" +
                         "       A.reasoncode_id, " +
                         PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode") + 
                         "       , r.active " +
                         "  from stop A" + "  left outer join proofofvisithistory povh on A.stop_id = povh.stop_id \n";

            // Keeping this condition in the outer join instead of the where clause still returns
            // stops that have no proof of visit for this distribution point; their proof of visit
            // columns come back null.
            if (!loadInfoForOneStop) {
                sqlStatement = sqlStatement + "  and povh.distributionpoint_link_id = ? \n";
            }
            sqlStatement = sqlStatement + "  left outer join reasoncode on A.reasoncode_id = reasoncode.reasoncode_id\n" +
                     "  left outer join Deliverypoint dp on dp.deliverypoint_id =\n" +
                     "                                      A.deliverypoint_id, " +
                     "  route r, routecontrol rc, day, \n" +
                     " (select rc2.routecontrol_ID, " +
                     "              coalesce((select e.employee_id from employee e where e.plant_id = rc2.plant_id and e.employeenumber=rc2.drivernumber), " +
                     "                       (select min(e.employee_id) from employee e where e.employeenumber=rc2.drivernumber), " +
                     "                       (select r.driver_id from route r where r.route_id=rc2.route_id)) emp_id " +
                     "       from routecontrol rc2 " +
                     "      ) x left outer join employee emp on x.emp_id = emp.employee_id " +
                     " where A.status in (0, 3, 4) \n" +
                     "   and A.routecontrol_id = rc.routecontrol_id \n" +
                     "   and rc.route_id = r.route_id \n " +
                     "   and x.routecontrol_id = rc.routecontrol_id ";
            if (!loadInfoForOneStop) {
                // A stop with no delivery point (null or 0) counts for every delivery point of the
                // customer.
                sqlStatement = sqlStatement + " and A.customer_link_id = ? \n" + " and ( nvl(A.deliverypoint_id, 0) = 0 or A.deliverypoint_id = ? ) \n";
            } else {
                sqlStatement = sqlStatement + " and A.Stop_Id = ? \n";
            }

            sqlStatement = sqlStatement + " and r.DRIVINGDAY_ID = day.DAY_ID  \n ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            if (filterForWeekNumberOfDrivingDate > -1) {
                // The week number is written into the SQL text rather than bound; this is possible
                // only because it is an int.
                sqlStatement = sqlStatement.concat(" AND getweeknumber(rc.drivingdate)= " + filterForWeekNumberOfDrivingDate);
            }
            sqlStatement = sqlStatement.concat(" order by rc.drivingdate, r.routenumber, r.description ");

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Both language binds come first because their placeholders sit in the select list,
            // ahead of every placeholder in the joins and the where clause.
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            // Binds the language of the reason code description sub-select, the second placeholder
            // in the select list.
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            if (!loadInfoForOneStop) {
                // Bind order follows the SQL text: the distribution point in the proof of visit
                // join, then the customer and the delivery point in the where clause.
                stmt.setLong(index++, sd.getDistributionPoint().getID());
                stmt.setLong(index++, cust.getID());
                stmt.setLong(index++, sd.getDistributionPoint().getDeliveryPoint().getID());
            } else {
                // In single-stop mode the only placeholder after the language binds is the stop
                // id.
                stmt.setLong(index++, stop_id);
            }
            if (sqlWhere != null) {
                // Criteria binds continue at the next free index, after the fixed placeholders
                // above.
                this.doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                stop = new Stop();
                stop.setID(rs.getLong(1));
                stop.setStopNumber(rs.getInt(2));

                stop.setArrivalTime(rs.getTime(3));

                stop.setStatus(rs.getInt(4));

                stop.setDepartureTime(rs.getTime(5));
                stop.setTravelMinutes(rs.getInt(6));
                stop.setVisitMinutes(rs.getInt(7));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(8)));
                stop.setDeliveryFee(rs.getInt(9));
                stop.setContainerNumber(rs.getString(10));
                stop.setSoilCountStartDate(rs.getTimestamp(11));
                stop.setInscanStartDate(rs.getTimestamp(12));
                stop.setTimestamp(rs.getTimestamp(13));
                stop.setSystemUserID(rs.getLong(14));

                stop.setRouteControl(new RouteControl(rs.getLong(15)));
                stop.getRouteControl().setDrivingDate(rs.getDate(16));
                stop.getRouteControl().setRoute(new Route(rs.getLong(17)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(18));
                stop.getRouteControl().getRoute().setDescription(rs.getString(19));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(20)));
                stop.getRouteControl().getRoute().getDrivingDay().addDescription(
                        new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(21)));
                // Columns from 22 on are read with a running index, because the proof of visit,
                // driver and reason code blocks each fill their columns or skip them. Select list
                // order: proof of visit id, visit time, barcode, scanned (22-25), min contact id
                // (26), employee id, number, name (27-29), reason code id, its description
                // (30-31), route active (32).
                int idx = 22;
                long povh_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setProofOfVisitHistory(new ProofOfVisitHistory(povh_id));
                    stop.getProofOfVisitHistory().setVisitDateTime(rs.getTimestamp(idx++));
                    stop.getProofOfVisitHistory().setBarcode(rs.getString(idx++));
                    stop.getProofOfVisitHistory().setScanned(rs.getString(idx++).equals("Y"));
                } else {
                    stop.setProofOfVisitHistory(null);
                    // skip the remaining proof of visit columns
                    idx = 26;
                }
                // Only the null check matters here; min(contact_id) is null when the stop has no
                // contact at all.
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setHasContact(true);
                } else {
                    stop.setHasContact(false);
                }
                long emp_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.getRouteControl().setDriver(new Employee(emp_id));
                    stop.getRouteControl().getDriver().setEmployeeNumber(rs.getLong(idx++));
                    stop.getRouteControl().getDriver().setName(rs.getString(idx++));
                } else {
                    stop.getRouteControl().getRoute().setDriver(null);
                    // The employee number and name columns are not read, so the index is moved
                    // past both to reach the reason code id.
                    idx += 2;
                }


                long reasonCode_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(reasonCode_id));
                    stop.getReasonCode().addDescription(
                            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                } else {
                    stop.setReasonCode(null);
                    // Skips the reason code description column so the route active flag is read
                    // from the right position.
                    idx++;
                }

                stop.getRouteControl().getRoute().setActive(rs.getString(idx++).equalsIgnoreCase("Y") ? true : false);
                
                
                stops.add(stop);
            }
        } catch (Exception ex) {
            // Errors go to the exception handler, and the stops read up to that point are still
            // returned.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    /**
     * Returns the stops of the customer for the given distribution point,
     * see the five-argument variant.
     */
    public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint,
            int year, long processingBusinessUnitID) throws ServerArchipelException {
        return getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, false, processingBusinessUnitID);
    }

    /**
     * Returns the stops of the customer whose driving date lies in the given year
     * and not more than 31 days back, for the processing plant (or the current plant).
     * @param checkStopsWihtoutDistributionPoint true for all stops of the customer,
     * regardless of any distribution point, or false for only the stops of the
     * distribution point distributionPointID
     */
    public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint,
            int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        try {

            String sqlStatement = "  select rc.routecontrol_id, " +
                    "         rc.drivingdate, "+
                    "         rc.originaldrivingdate, " +
                    "         s.stop_id, " +
                    "         s.status," +
                    "         s.routestop_id," +
                    "         rs.Dateactive," +
                    "         rs.Dateinactive " +
                    "  from stop s " +
                    " left outer join routestop rs on s.routestop_id = rs.routestop_id, routecontrol rc ";
            if (!checkStopsWihtoutDistributionPoint) {
                sqlStatement = sqlStatement + ", distributionpoint dp ";
            }
            sqlStatement = sqlStatement +
                    "  where " +
                    "       s.routecontrol_id = rc.routecontrol_id ";
            if (!checkStopsWihtoutDistributionPoint) {
                sqlStatement = sqlStatement +
                        "  and dp.distributionpoint_id = ? ";
            }
            sqlStatement = sqlStatement +
                    "  and rc.drivingdate >= (trunc(sysdate) - 31) " +
                    "  and year(rc.drivingdate) = ? " +
                    "  and s.customer_link_id = ? ";
            if (!checkStopsWihtoutDistributionPoint) {

                sqlStatement = sqlStatement +
                        "                                            and (  nvl(s.deliverypoint_id, 0) = 0 " +
                        "                                              or" +
                        "                                              s.deliverypoint_id = dp.deliverypoint_id) ";
            }
            // make sure that the stops belong to the plant only
            sqlStatement = sqlStatement + " and rc.plant_id = ?"  + 
                    " order by rc.drivingdate, s.status ";
            
            // Only in this mode, stops of the same date and status are also sorted by status with
            // 1 and 2 mapped to 999 in descending order. Since status is already a sort key before
            // it, this key changes nothing.
            if (checkStopsWihtoutDistributionPoint) {
                sqlStatement = sqlStatement + ", decode (s.status," +
                        "1, 999," +
                        "2, 999," +
                        "s.status) desc";
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Bind order follows the SQL text: the distribution point only when its join is
            // present, then the year, customer and plant.
            if (!checkStopsWihtoutDistributionPoint) {
                stmt.setLong(index++, distributionPointID);
            }
            stmt.setInt(index++, year);
            stmt.setLong(index++, customerIDOfDistribPoint);
            // the processing plant, or else the plant of the current business unit
            if (processingBusinessUnitID > 0) {
                stmt.setLong(index++, processingBusinessUnitID);
            } else {
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            }

            rs = stmt.executeQuery();
            RouteControl rc = null;
            java.sql.Date drivingDate; 
            Stop stop = null;
            while (rs.next()) {
                int idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                drivingDate = rs.getDate(idx++);
                rc.setDrivingDate(drivingDate);
                rc.setOriginalDrivingDate(rs.getDate(idx++));
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(rc);
                stop.setStatus(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    java.util.Date activeDate = rs.getDate(idx++);
                    java.util.Date inactiveDate = rs.getDate(idx++);
                    // The route stop is kept only when the driving date falls in its active
                    // period, from the active date inclusive to the inactive date exclusive;
                    // otherwise the stop gets none.
                    if ((ABSUtil.compareSQLDates(drivingDate, activeDate) >= 0 ) &&
                            (ABSUtil.compareSQLDates(drivingDate, inactiveDate) < 0 )) {
                        stop.setRouteStop(new RouteStop(id));
                    } else {
                        stop.setRouteStop(null);
                    }
                } else {
                    stop.setRouteStop(null);
                }
                
                stops.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    public Stop getRecentStopForPDA(long customerID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            // Ordering by the first column in descending order makes the first row the stop with
            // the highest stop id, which is taken as the most recent one.
            String sqlStatement = "select S.STOP_ID, S.ROUTECONTROL_ID, S.STOPNUMBER " + " from STOP S , ROUTECONTROL RC " + " where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and " + "  RC.DRIVINGDATE <= ? and " + "  S.CUSTOMER_LINK_ID = ? and " + "  ((S.STATUS = 0) or " + "  (S.STATUS = 3) or " + "  (S.STATUS = 4)  )  and RC.POCKETPCSTATUS = 1" + " order by 1 desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, today);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            // Only the first row is used; null is returned when there is no row or when the query
            // fails.
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                return stop;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList getStopsForPendingDeliveries(java.sql.Date deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allStops = null;
        Stop stop = null;
        try {
        	String sqlStatement = "select distinct(s.stopnumber),s.status from routecontrol rc, stop s\n" +
                     " where s.routecontrol_id = rc.routecontrol_id and s.customer_link_id = ? \n" +
                     "  and rc.drivingdate = ? ";
        	stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, customer_ID);
	        stmt.setDate(2, deliveryDate);
	        rs = stmt.executeQuery();
	        allStops = new ArrayList();
	        while (rs.next()) {
	            stop = new Stop();
	            stop.setStopNumber(rs.getInt(1));
                stop.setStatus(rs.getInt(2));
	            allStops.add(stop);
	       }
	       // if could not determine the stop that way, then find related to a route:
	       if (allStops.size() == 0) {
	            // The first statement is closed before it is replaced, because the finally block
	            // closes only the last statement.
	            DbUtils.close(stmt);
	            sqlStatement = "select distinct(s.stopnumber) \n" +
	                 "   from routestop rs, route r, stop s\n" +
	                 "     where rs.route_id = r.route_id \n" +
	                 "       and r.drivingday_id = ? \n" +
	                 "       and rs.customer_id = ?  \n" +
	                 "       and ((nvl(s.deliverypoint_id, 0) = 0) or (s.deliverypoint_id = ?))\n" +
	                 "       and s.routestop_id = rs.routestop_id  ";
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setInt(1, ABSUtil.getABSDayOfWeek(deliveryDate));
	            stmt.setLong(2, customer_ID);
	            stmt.setLong(3, deliveryPoint_ID);
	            rs = stmt.executeQuery();
	            // Stops from this lookup carry only a stop number and no status.
	            allStops = new ArrayList();
	            while (rs.next()) {
	                stop = new Stop();
	                stop.setStopNumber(rs.getInt(1));
	                allStops.add(stop);
	           }
	       }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Null is returned only when the first query fails before the list is created.
        return allStops;
    }
    
    public void unlinkFromStop(long stopID, String tableName) throws ServerArchipelException {
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        unlinkFromStop(stopList, tableName);
    }
    public void unlinkFromStop(ArrayList stopList, String tableName) throws ServerArchipelException {
        // A null or empty list returns at once, so no statement with an empty IN list is ever
        // prepared.
        if ((stopList == null) || (stopList.size() == 0)) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The table name is joined into the SQL text unchanged, so only known table names that
            // have STOP_ID, SYSTEMUSER_ID and TIMESTAMP columns may be passed.
            String sqlStatement = " UPDATE " +  tableName +
                        "    SET STOP_ID = NULL, " +
                        "        SYSTEMUSER_ID = ?, " +
                        "        TIMESTAMP = ? " +
                        "  WHERE STOP_ID in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            for (int i = 0; i < stopList.size(); i++) {
                // Stop ids start at placeholder 3, after the user and timestamp binds.
                stmt.setLong(i + 3, ((Stop)stopList.get(i)).getID());
            }
            rs = stmt.executeQuery();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
