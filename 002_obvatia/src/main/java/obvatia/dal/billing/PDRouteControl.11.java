package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Route control data access, including packing assistants, packing status updates,
 * bag transfer status and outscan bulk handling.
 */
@Repository
public final class PDRouteControl
        extends PersistenceDelegate<RouteControl>
        implements IPDRouteControl {

    /**
     * Lists route controls whose packing status is 2 or 3 for one plant and date, each with counts
     * of its packing notes in status codes 10, 20 and 30. A note with no plant department is
     * counted for every department. dateType 0 matches the driving date, any other value matches
     * the day part of the packing deadline.
     */
    @Override
    public ArrayList getAllRouteControlForPackingAssistant(long plantID, long plantDepartmentID, Date referenceDate, short dateType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList rcList = new ArrayList();

        try {
            final String sqlStatement = "SELECT RC.ROUTECONTROL_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION,"
                    + "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                    + "  AND PN.STATUS_ID = S.STATUS_ID "
                    + "  AND S.STATUSTYPE = 'PN' AND S.CODE='10' "
                    + "  AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR "
                    + "      (PN.PLANTDEPARTMENT_ID = ?))) QTYNEW,"
                    + "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                    + "  AND PN.STATUS_ID = S.STATUS_ID "
                    + "  AND S.STATUSTYPE = 'PN' AND S.CODE='20' "
                    + "  AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR "
                    + "      (PN.PLANTDEPARTMENT_ID = ?))) QTYINPROGRESS,"
                    + "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                    + "  AND PN.STATUS_ID = S.STATUS_ID "
                    + "  AND S.STATUSTYPE = 'PN' AND S.CODE='30' "
                    + "  AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR "
                    + "      (PN.PLANTDEPARTMENT_ID = ?))) QTYCOMPLETED "
                    + " FROM ROUTECONTROL RC, ROUTE R WHERE RC.PLANT_ID = ?"
                    + (dateType == 0 ? " AND RC.DRIVINGDATE = ?" : " AND trunc(RC.PACKINGDEADLINE) = ?")
                    + "   AND (RC.PACKINGSTATUS = 2 OR RC.PACKINGSTATUS = 3)"
                    + "   AND RC.ROUTE_ID = R.ROUTE_ID"
                    + " ORDER BY R.ROUTENUMBER";
            // Placeholders 1 to 3 are the department filters in the three count subqueries, 4 is
            // the plant and 5 is the date. The order must follow the SQL text.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantDepartmentID);
            stmt.setLong(2, plantDepartmentID);
            stmt.setLong(3, plantDepartmentID);
            stmt.setLong(4, plantID);
            stmt.setDate(5, referenceDate);
            RouteControl rc = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                rc.setDTORoute(rs.getLong(2), rs.getInt(3), rs.getString(4), false, 0, null);
                rc.setQtyNew(rs.getInt(5));
                rc.setQtyInProgress(rs.getInt(6));
                rc.setQtyCompleted(rs.getInt(7));
                rcList.add(rc);
            }
        } catch (Exception e) {
            // Errors go to the handler, so the caller may receive a partial or empty list instead
            // of an exception.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rcList;
    }

    /**
     * Returns the most recent driving date up to today on which the stop's status was neither 1
     * nor 2, or null when there is none.
     */
    @Override
    public Date getLastVisitedOnDate(long routeStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            final String sqlStatement = "select rc.drivingdate\n"
                    + "  from stop s, routecontrol rc\n"
                    + " where s.routestop_id = ?\n"
                    + "   and s.routecontrol_id = rc.routecontrol_id\n"
                    + "   and rc.drivingdate <= ? \n"
                    + "   and s.status <> ?\n"
                    + "   and s.status <> ?\n"
                    + "   order by rc.drivingdate desc";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, routeStopID);
            // Today bounds the search, so route controls planned for future dates are not counted
            // as visits.
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();

            // Only the first row is read, and because of the descending order it is the latest
            // date.
            return rs.next() ? rs.getDate(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Any failure while checking the module is treated as the module being absent.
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

    public boolean hasCGPWORKSPOTS() {
        boolean hasCGPWORKSPOTS = false;
        try {
            hasCGPWORKSPOTS = AppServer.getInstance().hasModule("CGPWORKSPOTS");
        } catch (Exception e) {
            hasCGPWORKSPOTS = false;
        }
        return hasCGPWORKSPOTS;
    }

    @Override
    public void updatePackingStatusAfterPNProcessing(ArrayList routeControls) throws ServerArchipelException {
        // Passing -1 means no packing note is excluded, because the exclusion clause is only added
        // for IDs above zero.
        updatePackingStatusAfterPNProcessing(routeControls, -1L);
    }

    /**
     * Sets packing status 4 on each listed route control that has at least one packing note and no
     * notes in a status code other than 30 or 40. Rows already at 4 are skipped, so the logged row
     * count only includes real changes.
     */
    @Override
    public void updatePackingStatusAfterPNProcessing(ArrayList routeControls, long pnIDToExclude) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // pnIDToExclude is concatenated into the SQL, so a note that is still being processed
            // can be left out of the check.
            String sqlStatement = " update routecontrol a\n"
                    + " set a.packingstatus=\n"
                    + "4 where \n"
                    + " not exists\n"
                    + "(\n"
                    + " select 1 from packingnote pn, status s\n"
                    + " where \n"
                    + " pn.status_id=s.status_id\n"
                    + " and s.statustype='PN' and s.code not in (30, 40 ) \n"
                    + " and pn.routecontrol_id=a.routecontrol_id\n"
                    + (pnIDToExclude > 0 ? " and pn.packingnote_id <> " + " " + pnIDToExclude : " ")
                    + " )\n"
                    + " and exists (select 1 from packingnote pn where  pn.routecontrol_id = a.routecontrol_id)\n"
                    + "\n"
                    + " and a.packingstatus <> " + " " + 4
                    + " and " + ABSUtil.prepareConditionsForSqlInSplitted("a.routecontrol_id", routeControls.size());

            // The only bind variables are the route control IDs from the IN condition. The list
            // must hold Long values, otherwise the cast fails.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (int i = 0; i < routeControls.size(); i++) {
                stmt.setLong(i + 1, (Long) routeControls.get(i));
            }
            long rows = stmt.executeUpdate();

            logger.debug(new StringBuilder("updatePackingStatusAfterPNProcessing, rows updated=").append(rows).toString());
        } catch (Exception e) {
            // Failures are only logged and never rethrown, so a failed update does not stop the
            // caller.
            ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNProcessing: " + e.getMessage());
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Lists route controls for the current plant with bag counts. totalBags counts notes that are
     * not cancelled, bagsProcessed counts notes in status code 30, and bagsTransferred counts bag
     * tags at stay type 6 with stay number 20 or 30. A value of -1 for daysBefore or daysAfter
     * leaves that side of the driving date range open.
     */
    @Override
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(
            SelectionCriteria sc,
            int daysBefore,
            int daysAfter)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<RouteControl> al = new ArrayList<RouteControl>();

        // The cancelled status ID is looked up outside the try block, so a failure here is not
        // passed to the exception handler.
        long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());

        try {
            String sqlStatement = "select rc.routecontrol_id, rc.drivingdate, r.route_id,"
                    + "        r.routenumber,"
                    + "        r.description,"
                    + "        (select count(1)"
                    + "           from packingnote pn"
                    + "          where pn.routecontrol_id = rc.routecontrol_id and pn.status_id <> " + statusPNCancelled + ") totalBags, "
                    + "       (select count(1) "
                    + "          from packingnote pn "
                    + "         where pn.routecontrol_id = rc.routecontrol_id "
                    + "           and pn.status_id = (select s.status_id "
                    + "                                 from status s "
                    + "                                where s.statustype = '" + "PN" + "'"
                    + "                                  and s.code = " + "30" + ")) bagsProcessed, "
                    + "       (select /* index (BT XIF3BAGTAG) */ count(1) "
                    + "          from packingnote pn, bagtag bt "
                    + "         where pn.packingnote_id = bt.packingnote_id "
                    + "           and pn.routecontrol_id = rc.routecontrol_id "
                    + "           and bt.stay_id in (select st.stay_id "
                    + "                               from stay st "
                    + "                              where st.staytype = " + 6
                    + "                                and st.staynr in (" + 20 + ", " + 30 + "))) bagsTransferred, "
                    + "       rc.packingstatus, "
                    + "       rc.originaldrivingdate, "
                    + "       rc.packingdeadline, "
                    + "       d.day_id, d.daynumber, "
                    + "       dd.code, "
                    + "       dd.description, rc.systemuser_id, rc.timestamp "
                    + "  from routecontrol rc, route r, day d, day_desc dd "
                    + " where rc.route_id = r.route_id "
                    + "   and r.drivingday_id = d.day_id "
                    + "   and dd.day_id = d.day_id "
                    + "   and dd.language_id = " + getSession().getCurrentLanguage().getID()
                    + "   and rc.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID();

            // The date placeholders are added before the selection criteria, so they take the
            // first bind positions.
            if (daysBefore != -1) {
                sqlStatement = sqlStatement.concat("   and rc.drivingdate >= ?\n");
            }
            if (daysAfter != -1) {
                sqlStatement = sqlStatement.concat("   and rc.drivingdate <= ?\n");
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // change displayed packing status to stored values
            SelectionCriteria.ConditionObject co = sc.getConditionForField("BTSC_PACKINGSTATUS");
            // Displayed status labels are mapped to the stored codes 1 to 4 before binding. An
            // unknown label is left unchanged as a string.
            if (co != null) {
                String packingStatus = (String) co.value;
                if (packingStatus.equals("Not Put Up Printed")) {
                    co.value = Integer.valueOf(1);
                } else if (packingStatus.equals("Put Up Printed")) {
                    co.value = Integer.valueOf(2);
                } else if (packingStatus.equals("In Progress")) {
                    co.value = Integer.valueOf(3);
                } else if (packingStatus.equals("Completed")) {
                    co.value = Integer.valueOf(4);
                }
            }

            if (daysBefore != -1) {
                // For example, daysBefore 3 with today as the 10th gives a lower bound of the 7th.
                stmt.setDate(idx++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), - daysBefore)); // today - daysBefore
            }
            if (daysAfter != -1) {
                stmt.setDate(idx++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), daysAfter)); // today + daysAfter
            }
            if (sqlWhere != null) {
                // idx already points past any date placeholders, so the criteria values bind after
                // them.
                doBindVariables(idx, stmt, sc);
            }

            RouteControl rc = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The column order must match the select list exactly, because values are read by
                // position.
                int index = 1;
                rc = new RouteControl(rs.getLong(index++));
                rc.setDrivingDate(rs.getDate(index++));
                rc.setRoute(new Route(rs.getLong(index++)));
                rc.getRoute().setRouteNumber(rs.getInt(index++));
                rc.getRoute().setDescription(rs.getString(index++));
                rc.setNoOfBagsGenerated(rs.getInt(index++));
                rc.setNoOfBagsProcessed(rs.getInt(index++));
                rc.setNoOfBagsReceived(rs.getInt(index++));
                rc.setPackingstatus(rs.getInt(index++));
                rc.setOriginalDrivingDate(rs.getDate(index++));
                rc.setPackingDeadline(rs.getTime(index++));
                rc.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
                rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
                rc.getRoute().getDrivingDay().addCode(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
                rc.getRoute().getDrivingDay().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
                rc.setSystemUserID(rs.getLong(index++));
                rc.setTimestamp(rs.getTimestamp(index++));
                al.add(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Recomputes the packing status from the route control's packing note counters. The order of
     * the checks matters, because the first matching rule wins. A null route control returns an
     * empty DTO with ID -1.
     */
    @Override
    public DTORouteControlPackingStatus updateRouteControlPackingStatus(RouteControl rc) throws ServerArchipelException {
        DTORouteControlPackingStatus dtoRouteControlPackingStatus = new DTORouteControlPackingStatus(-1L); // empty DTO
        if (rc == null) {
            return dtoRouteControlPackingStatus;
        }
        boolean hasScrutinyModule = false;
        try {
            hasScrutinyModule = AppServer.getInstance().hasModule("SCRUTINY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            hasScrutinyModule = false;
        }
        // The setting 1 means completion also requires invoice generation status 3. A missing
        // setting falls back to 0.
        int ssUpdatePackingStatus = 0;
        try {
            AppServer.getInstance();
            ssUpdatePackingStatus = AppServer.getIntSettingValue("UPDATEPACKINGSTATUS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            ssUpdatePackingStatus = 0;
        }

        // load information regarding the current routecontrol's status
        loadRouteControlPackingNoteStatus(rc.getID(), dtoRouteControlPackingStatus);

        // evaluate the new routecontrol status
        if (!dtoRouteControlPackingStatus.hasCounters(true, true, true, false)) {
            // if no PNs with statuses NEW, IN PROCESS or PROCESSED exist --> NOT PUT UP PRINTED
            updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 1);
            return dtoRouteControlPackingStatus;
        }

        // Any note in process or processed makes the status 3, even when some notes are still new.
        if (dtoRouteControlPackingStatus.hasCounters(false, true, true, false)) {
            // if list contains bags with IN PROCESS or PROCESSED status-->INPROGRESS
            updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 3);
            return dtoRouteControlPackingStatus;
        }

        if (dtoRouteControlPackingStatus.hasCounters(true, false, false, false)) {
            // if all PN statuses are NEW --> PUT UP PRINTED
            updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 2);
            return dtoRouteControlPackingStatus;
        }

        // If completion is deferred by the setting, no update happens here and the status is left
        // as it was.
        if (dtoRouteControlPackingStatus.hasCounters(false, false, true, true)) {
            // if all PN statuses are PROCESSED/CANCELLED --> COMPLETED
            if (ssUpdatePackingStatus == 1) {
                if (rc.getInvoicesGenStatus() == 3) {
                    updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 4);
                }
            } else {
                updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 4);
            }
        }

        // With the scrutiny module active, this final update overwrites any status set above with
        // 1 or 2, depending on whether there are unscrutinized stops.
        if (hasScrutinyModule) {
            // status 1 while route stops are still to be scrutinized, otherwise status 2
            boolean skipedStops = hasSkipedStops(rc.getID());

            int packingNoteGen = 1;
            if (!skipedStops) {
                packingNoteGen = 2;
            }

            updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, packingNoteGen);
        }

        return dtoRouteControlPackingStatus;
    }

    public void updateRouteControlPackingStatusCode(RouteControl rc, DTORouteControlPackingStatus dtoRouteControlPackingStatus, int status) throws ServerArchipelException {
        // The DTO records the new status only after the column update has been called.
        updateColumn("ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(status), 2);
        dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(status);
    }

    /**
     * True when the route control has packing notes and at least one stop whose scrutiny status is
     * not 10 or 30.
     */
    public boolean hasSkipedStops(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;

        try {
            String sqlStatement = "SELECT COUNT(PN.PACKINGNOTE_ID) FROM PACKINGNOTE PN, STOP S "
                    + "WHERE PN.ROUTECONTROL_ID = S.ROUTECONTROL_ID AND S.SCRUTINYSTATUS NOT IN (?, ?) "
                    + "AND S.ROUTECONTROL_ID = ?";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setInt(idx++, 10);
            stmt.setInt(idx++, 30);
            stmt.setLong(idx++, routeControlID);
            rs = stmt.executeQuery();

            // A COUNT query always returns a single row, so next() is not checked.
            rs.next();
            result = rs.getInt(1) > 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Route number bounds are inclusive, and only route controls on the given driving date are
     * returned.
     */
    @Override
    public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(
            long minRouteNo,
            long maxRouteNo,
            Date ddeliveryDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        long routecontrolID = 0;
        RouteControl routecontrol = null;
        ArrayList<RouteControl> rcList = new ArrayList<RouteControl>();

        try {
            final String sqlStatement
                    = "SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID, "
                    + " RC.ORIGINALDRIVINGDATE "
                    + " FROM ROUTECONTROL RC, ROUTE R "
                    + "where  r.routenumber >= ? "
                    + " and r.routenumber <= ? "
                    + " and R.ROUTE_ID = RC.ROUTE_ID "
                    + "and  RC.DRIVINGDATE = ? " + " ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, minRouteNo);
            stmt.setLong(2, maxRouteNo);
            stmt.setDate(3, ddeliveryDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                routecontrolID = rs.getLong(1);
                routecontrol = new RouteControl(routecontrolID);
                routecontrol.setRoute(new Route(rs.getLong(2)));
                routecontrol.setOriginalDrivingDate(rs.getDate(3));
                rcList.add(routecontrol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rcList;
    }

    /**
     * Marks the bulk put-up as completed and releases one connected user, stamping the current
     * time and the session user.
     */
    @Override
    public void completeRouteForOutscanBulk(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update routecontrol rc\n"
                    + "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,"
                    + "   rc.bulkputuproutecompleted = 'Y', "
                    + "rc.timestamp=?, rc.systemuser_id = ? \n"
                    + " where rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, routeControlID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Adds or removes one connected user on each listed route control. The IDs are concatenated
     * into the SQL as numbers taken from BulkPutUpRouteView.
     */
    @Override
    public void updateAllRouteControlsForOutscanBulk(ArrayList routeList, boolean increase) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;

        StringBuilder routeIDs = new StringBuilder("");
        try {
            con = Transaction.getConnection();

            for (int i = 0; i < routeList.size(); i++) {
                routeIDs.append(String.valueOf(((BulkPutUpRouteView) routeList.get(i)).getRouteControlID()));
                if (i < routeList.size() - 1) {
                    routeIDs.append(",");
                }
            }

            // An empty list produces an empty IN list.
            String sqlStatement = "update routecontrol rc\n"
                    + (increase ? "   set rc.noofconnectedusers = rc.noofconnectedusers + 1,\n" : "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,\n")
                    + "   rc.timestamp=?, rc.systemuser_id = ? \n"
                    + " where rc.routecontrol_id in (" + routeIDs.toString() + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updates the not connected notes of a route control, for fixed and for
     * non-fixed delivery points.
     *
     * @param routeControlId the route control to update
     * @throws ServerArchipelException
     */
    @Override
    public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException {
        // Fixed delivery points are processed first, then non-fixed ones.
        updateNotConnectedNotes(routeControlId, true);
        updateNotConnectedNotes(routeControlId, false);
    }

}
