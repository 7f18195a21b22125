package obvatia.dal.garment;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository 
public  final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder

{


    private IPDStockQuantity pdStockQuantity;

    /**
     * Checks every waiting mounting order of the plant that falls due within the configured
     * advance days, sets it to new and reserves stock when every passive-stock line can be served,
     * or marks it not available otherwise.
     */
    public void checkMountOrderAvailability(PlantProcess plantProcess)
            throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int checkMAdvance = 0;
        StringBuilder msg = null;
        long statusWaiting;
        long statusNotAvailable;
        long statusNew;
        long mountingOrderID;
        long mountingOrderStockroomId;
        WorkOrder wo;
        ReserveProductSizeGradeOnStock reserveProduct;
        ArrayList wolList;
        WorkOrderLine wol;
        boolean available;

        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);

        if (logger.isDebugEnabled())
        {
            logger.debug("checkMountOrderAvailability: getSession().getCurrentBusinessUnit().getID() = " + getSession().getCurrentBusinessUnit().getID());
        }

        ScheduledProcessLogFile log = new ScheduledProcessLogFile(getServerResourceBundle().getString("processCheckMOAvailability"), ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),
                "", 3, ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));

        try
        {

            try
            {

                try
                {
                    // A failure to read the setting is only logged, so the check still runs with
                    // zero days of advance.
                    checkMAdvance = obvatia.bl.session.AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "CHECKMOUNTINGINADVANCE");

                } catch (Exception e)
                {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }

                String selectStr = "SELECT V.WORKORDER_ID, V.STATUS_ID, V.WORKORDERNUMBER, V.DELIVERFROM, V.CODESTATUS,  V.CUSTOMER_LINK_ID, V.DISTRIBUTIONPOINT_LINK_ID, V.BILLTOCUSTOMERRELATED, V.PROCESSINGSTOCKROOM_ID,  V.BUSINESSUNIT_ID " + " FROM V_WAITINGMOUNTINGORDER V, STOCKROOM S "
                        + " WHERE V.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " + " AND S.MANAGEDBYBU_ID IN (SELECT BU.BUSINESSUNIT_ID FROM BUSINESSUNIT BU WHERE BU.PLANT_ID = ?) AND V.NEEDEDDATE <= (SELECT ? + ? FROM DUAL) "
                        + " ORDER BY V.WORKORDERNUMBER ASC ";

                stmt = con.prepareStatement(selectStr);

                stmt.setLong(1, plantProcess.getPlant().getID());
                // The cutoff date is today plus the CHECKMOUNTINGINADVANCE setting in days, so
                // with a setting of 3 every waiting mounting order needed within the next three
                // days is checked; if the setting cannot be read it stays 0 and only orders due
                // today or earlier are picked up.
                stmt.setDate(2, new Date(System.currentTimeMillis()));
                stmt.setInt(3, checkMAdvance);

                rs = stmt.executeQuery();

                statusWaiting = AppServer.getInstance().getStatusID("MO", "05", getSession().getLocale());
                statusNotAvailable = AppServer.getInstance().getStatusID("MO", "12", getSession().getLocale());
                statusNew = AppServer.getInstance().getStatusID("MO", "10", getSession().getLocale());

                reserveProduct = (ReserveProductSizeGradeOnStock) Main.getBean(ReserveProductSizeGradeOnStock.class);
                reserveProduct.initialize(getSession().getCurrentBusinessUnit().getPlant());

                msg = new StringBuilder();
                mountingOrderStockroomId = 0L;

                while (rs.next())
                {
                    mountingOrderID = rs.getLong(1);

                    wo = new WorkOrder(mountingOrderID);
                    wo.setWorkOrderNumber(rs.getLong(3));
                    wo.setStatus(new Status(rs.getLong(2)));
                    wo.setDeliverFrom(rs.getLong(4));
                    wo.getStatus().setCode(rs.getString(5));
                    wo.setCustomer(new Customer(rs.getLong(6)));
                    wo.setDistributionPoint(new DistributionPoint(rs.getLong(7)));
                    wo.setBillToCustomerRelated("Y".equals(rs.getString(8)));
                    mountingOrderStockroomId = rs.getLong(9);
                    wo.setProcessingStockRoom(new StockRoom(mountingOrderStockroomId));

                    // the business unit is optional
                    long idBusinessUnit = rs.getLong(10);

                    // getLong returns 0 for a NULL column, so wasNull is the only way to tell a
                    // missing business unit from id 0; the work order keeps no business unit in
                    // that case.
                    if (!rs.wasNull())
                    {
                        wo.setBusinessUnit(new BusinessUnit(idBusinessUnit));
                    }

                    log.addMessageLine("");
                    log.addMessageLine(getServerResourceBundle().getString("msgAvailabilityMO") + " " + wo.getWorkOrderNumber() + " " + getServerResourceBundle().getString("msgCheceked"));
                    // The message buffer is reused for every order and must be emptied here,
                    // otherwise text from the previous order would be appended to this one.
                    msg.replace(0, msg.length(), "");

                    genericLoadInfo(wo.getDistributionPoint());

                    wolList = genericLoadAll(mountingOrderID, WorkOrderLine.class);
                    if (wolList != null)
                    {
                        Iterator it = wolList.iterator();
                        // An order counts as available until one checked line falls short; the
                        // first shortfall stops the scan because one missing line is enough to
                        // block the whole order.
                        available = true;

                        while (it.hasNext())
                        {
                            wol = ((WorkOrderLine) it.next());
                            /*
                             * the quantity is checked only for products
                             * recorded into passive stocks whose deliver
                             * from code on the pick list is 1
                             */
                            if (wol.getProduct().isRecordPassiveStock() && wol.getProduct().getDeliverFromOnPickListRSCMO() == 1)
                            {
                                // A customer id of -1 is passed when the order has no customer.
                                int qty = pdStockQuantity.getAvailableStockQuantityForMounting(wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getRequestedGrade().getPriority(),
                                        wo.isCustomerOwned(), wo.getCustomer() != null ? wo.getCustomer().getID() : -1, wo.isBillToCustomerRelated(), mountingOrderStockroomId);

                                if(logger.isDebugEnabled()){
                                    logger.debug("checkMountOrderAvailability: pdStockQuantity.getAvailableStockQuantityForMounting()=" + qty);                                }

                                if (qty < wol.getQuantityOrdered())
                                {
                                    available = false;
                                    break;
                                }
                            }
                        } // next process line

                        msg.append(getServerResourceBundle().getString("msgStatusMO") + " " + wo.getWorkOrderNumber() + " " + getServerResourceBundle().getString("msgSet") + " ");

                        if (!available)
                        {
                            // Only orders still in the waiting status are moved to not available;
                            // an order already in another status keeps it, although the not
                            // available message is still logged.
                            if (wo.getStatus().getID() == statusWaiting)
                            {
                                updateMountingOrderStatus(wo.getID(), statusNotAvailable);
                            }

                            msg.append(getServerResourceBundle().getString("msgNotAvailable"));
                            log.addMessageLine(msg.toString());
                        } else
                        { // status New

                            // The status is written to the database and mirrored on the object so
                            // that later steps in this loop see the order as new.
                            updateMountingOrderStatus(wo.getID(), statusNew);
                            wo.setStatus(new Status(statusNew));
                            wo.getStatus().setCode("10");

                            // The same filter as in the quantity check is applied again so that
                            // reservations are made only for lines whose stock was verified.
                            it = wolList.iterator();

                            while (it.hasNext())
                            {
                                wol = ((WorkOrderLine) it.next());

                                /*
                                 * reservations are made only for the same
                                 * lines whose quantity was checked
                                 */
                                if (wol.getProduct().isRecordPassiveStock() && wol.getProduct().getDeliverFromOnPickListRSCMO() == 1)
                                {
                                    try
                                    {
                                        // A failed reservation is logged and skipped; the order
                                        // stays new and the remaining lines are still reserved.
                                        reserveProduct.makeWorkOrderLineReservation(wol, wo);
                                    } catch (Exception ex)
                                    {
                                        log.addMessageLine("error " + ex.getMessage());
                                    }
                                }
                            }

                            msg.append(getServerResourceBundle().getString("msgNew"));
                            msg.append(getServerResourceBundle().getString("msgReservations"));

                            log.addMessageLine(msg.toString());

                            /*
                             * get the route stop for the cutomer and assign
                             * the stop and the route to the mountingorder
                             */
                            
                            load(wo);
                            
                            // An order that already has a route keeps it; a stop is only assigned
                            // when none is set.
                            if (wo.getRoute() == null)
                            {
                                RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(wo.getNeededDate(), wo.getCustomer().getID(), wo.getDistributionPoint().getDeliveryPoint().getID());

                                if (rst != null)
                                {
                                    wo.setRouteStop(rst);
                                    wo.setRoute(rst.getRoute());
                                    // The found stop and its route are persisted immediately; when
                                    // no stop exists the order is left without a route and only a
                                    // message is logged.
                                    store(wo);

                                    msg.replace(0, msg.length(), "");
                                    msg.append(getServerResourceBundle().getString("msgMountingOrderRoute"));
                                    msg.append(" ").append(rst.getRoute().getRouteNumber());
                                    msg.append(", ").append(getServerResourceBundle().getString("Stop")).append(" ").append(rst.getStopNumber());
                                    log.addMessageLine(msg.toString());
                                } else
                                {
                                    msg.replace(0, msg.length(), "");
                                    msg.append(getServerResourceBundle().getString("msgMountingOrderNoRoute"));
                                    log.addMessageLine(msg.toString());
                                }
                            }
                        }
                    }

                }
            } catch (Exception e)
            {
                // Any error aborts the remaining orders; the message is written to the log file
                // before the exception handler runs.
                log.addMessageLine("error " + e.getMessage());
                ExceptionHandlerServer.handle(e);
            }

        } finally
        {

            try
            {
                // The log is closed and the statement released even when the loop failed, so the
                // process log always gets its ending.
                log.end();

                DbUtils.close(rs, stmt);

            } catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Clears the stop of every work order at the given stop that is in status WO 40, recording the
     * current user and time.
     */
    public void unlinkCancelledWOFromStop(long stopID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long woStatusID = obvatia.bl.session.AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());

        try {

            String sqlStatement = " UPDATE WORKORDER     SET STOP_ID = NULL, " + "        SYSTEMUSER_ID = ?, " + "        TIMESTAMP = ? " + "  WHERE STOP_ID = ? AND STATUS_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, stopID);
            stmt.setLong(idx++, woStatusID);

            rs = stmt.executeQuery();

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sets the status of a single work order and stamps it with the current user and time; errors
     * go to the server exception handler.
     */
    public void updateMountingOrderStatus(long workOrderID, long StatusID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " UPDATE WORKORDER SET STATUS_ID  = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ? " + " WHERE WORKORDER_ID = ?  ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, StatusID);
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, workOrderID);

            stmt.execute();

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
    }

    /**
     * Moves each work order to a new wearer employment: the old link is kept in the moved column,
     * the route is cleared, and emblem templates are removed from its lines.
     */
    public void updateWorkOrdersForMoveWearerEmployment(ArrayList workOrders, WearerEmployment newWE) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdateWorkOrderLine = null;
        WorkOrder wo = null;
        Iterator it = workOrders.iterator();

        try {

            String sqlStatementUpdateWorkOrderLine = "update workorderline wol\n" + "   set wol.emblemtemplate_id = null\n" + " where wol.emblemtemplate_id is not null\n" + "   and wol.workorder_id = ?";

            stmtUpdateWorkOrderLine = con.prepareStatement(sqlStatementUpdateWorkOrderLine);

            while (it.hasNext()) {

                wo = (WorkOrder) it.next();

                String sqlStatement = " update workorder wo\n" + "   set wo.movedweareremploymentlink_id = wo.weareremployment_link_id,\n"
                    + "       wo.route_id                     = null";

                // An employment id of -1 means no target employment, so only the old link is saved
                // and the route cleared without relinking the order.
                if (newWE.getID() != -1) {
                    sqlStatement += ",\n       wo.weareremployment_link_id     = ?";

                    // The customer link is only rewritten for orders that already have a customer,
                    // and it takes the customer of the new employment's wearer.
                    if (wo.getCustomer() != null) {
                        sqlStatement += ",\n       wo.customer_link_id     = ?";
                    }
                }

                sqlStatement += "\n where wo.workorder_id = ? ";

                stmt = con.prepareStatement(sqlStatement);

                int idx = 1;

                if (newWE.getID() != -1) {
                    stmt.setLong(idx++, newWE.getID());

                    if (wo.getCustomer() != null) {
                        stmt.setLong(idx++, newWE.getWearer().getCustomer().getID());
                    }
                }

                stmt.setLong(idx++, wo.getID());

                stmt.execute();

                // The statement text differs per order, so it is prepared and closed inside the
                // loop while the line update is prepared once and reused.
                DbUtils.close(stmt);

                stmtUpdateWorkOrderLine.setLong(1, wo.getID());

                stmtUpdateWorkOrderLine.execute();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(stmtUpdateWorkOrderLine);
        }
    }

    /**
     * Looks up the status of the work order whose reference number, origin and processing
     * stockroom match; the order number is compared as text against the reference number.
     */
    public Status getWOStatusPerNoOrigin(long workOrderNumber, int origin, long stockRoomID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";

        try {

            sqlStatement =
                " SELECT A.STATUS_ID, B.CODE, A.WORKORDERNUMBER , S.CODE " + "\tFROM WORKORDER A, STATUS B, STOCKROOM S " + " WHERE A.STATUS_ID = B.STATUS_ID " + " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " + "\tAND A.BUSINESSUNIT_ID = S.MANAGEDBYBU_ID "
                        + " AND A.REFERENCENUMBER = ? " + " AND A.ORIGIN = ? " + " AND A.PROCESSINGSTOCKROOM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, String.valueOf(workOrderNumber));
            stmt.setInt(2, origin);
            stmt.setLong(3, stockRoomID);
            rs = stmt.executeQuery();

            Status status = null;

            if (rs.next()) {
                status = new Status(rs.getLong(1));
                status.setCode(rs.getString(2));
                status.setLegacyStatusCode(String.valueOf(rs.getLong(3)));
                status.setFactoryDescription(rs.getString(4));
            } else if (stockRoomID != 0) {
                rs.close();
                stmt.close();
                sqlStatement = " SELECT S.CODE FROM STOCKROOM S WHERE S.STOCKROOM_ID  = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, stockRoomID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    status = new Status(-1L);
                    status.setFactoryDescription(rs.getString(1));
                }
            }

            return status;

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the ids of orders on the given route controls whose route is flagged for printing
     * that order origin; an empty or null id list yields null.
     */
    public ArrayList getAllOrdersToPrintForRouteStatusControls(ArrayList routeControlIds, int woOrigin) throws ServerArchipelException {

        if (routeControlIds == null || routeControlIds.size() == 0) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        String sqlStatement = "";

        try {
            StringBuffer sqlIn = new StringBuffer();

            for (int i = 0; i < routeControlIds.size(); i++) {
                // The ids are concatenated into the IN list, each cast to Long, so the list must
                // contain only Long values.
                sqlIn.append(((Long) routeControlIds.get(i)).longValue() + ((i < routeControlIds.size() - 1) ? ", " : " "));
            }

            sqlStatement = "select distinct wo.workorder_id \n" + "from workorder wo, routecontrol rc, route r , distributionpoint dp, stop s\n" + "where wo.routecontrol_id = rc.routecontrol_id \n" + "      and rc.route_id = r.route_id \n"
                    + "      and rc.routecontrol_id in (" + sqlIn + ") \n" + "      and wo.distributionpoint_link_id = dp.distributionpoint_id\n" + "      and ( (nvl(s.deliverypoint_id, 0) = 0) or  dp.deliverypoint_id = s.deliverypoint_id)\n"
                    + "      and s.routecontrol_id = rc.routecontrol_id \n";

            // Origins other than 6, 10 and 11 add no filter, so orders of every origin on those
            // route controls are returned.
            switch (woOrigin) {
                case 6 :
                    sqlStatement += " and wo.origin = " + 6 + " and r.printsalesnotes = '" + "Y" + "' and wo.driversales = '" + "N"
                            + "' and wo.mountingordersales = '" + "N" + "' ";
                    break;
                case 10 :
                    sqlStatement += " and wo.origin = " + 10 + " and r.printmountingorder = '" + "Y" + "' ";
                    break;
                case 11 :
                    sqlStatement += " and wo.origin = " + 11 + " and r.printdismountingorder = '" + "Y" + "' ";
                    break;
            }

            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            while (rs.next()) {
                data.add(Long.valueOf(rs.getLong(1)));
            }

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

    /**
     * Collects orders not yet on a route control for the customer, route and needed date: mounting
     * and dismounting orders in status MO 10 plus sales orders in status WO 10 that are not driver
     * or mounting order sales.
     */
    public ArrayList getAllOrdersToLinkToRouteStatusControl(long customerID, long deliverypointID, long routeID, Date drivingDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        String sqlStatement = "";

        try {
            sqlStatement = "select wo.workorder_id \n" + "from workorder wo, status st, distributionpoint dp, department d \n" + "where wo.Origin in (" + 10 + ", "
                    + 11 + ") \n" + "      and nvl(wo.routecontrol_id, 0) = 0\n"
                    + "      and wo.status_id = st.status_id and st.statustype = '" + "MO" + "' and st.code = '" + "10" + "' \n"
                    + "      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" + "      and dp.department_id = d.department_id \n" + "      and d.customer_id = ? \n"
                    + (deliverypointID > 0 ? "      and dp.deliverypoint_id = ? \n" : "") + "      and wo.route_id = ? \n" + "      and wo.NEEDEDDATE = ? \n" + "      and wo.addedtoitempickingpool = ? \n"
                    + "union all \n" + "select wo.workorder_id \n" + "from workorder wo, status st, distributionpoint dp, department d \n" + "where wo.Origin = " + 6
                    + " \n" + "      and nvl(wo.routecontrol_id, 0) = 0 \n" + "      and wo.status_id = st.status_id and st.statustype = '" + "WO" + "' and st.code = '"
                    + "10" + "' \n" + "      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" + "      and dp.department_id = d.department_id \n"
                    + "      and d.customer_id = ? \n" + (deliverypointID > 0 ? "      and dp.deliverypoint_id = ? \n" : "") + "      and wo.route_id = ? \n" + "      and wo.neededdate = ? \n"
                    + "      and wo.driversales = '" + "N" + "' \n" + "      and wo.mountingordersales = '" + "N" + "' " + "      and wo.addedtoitempickingpool = ? \n";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, customerID);
            // The delivery point filter is only present when the id is positive, so the parameter
            // is bound only then to keep the indexes aligned with the query.
            if (deliverypointID > 0)
                stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, routeID);
            stmt.setDate(idx++, drivingDate);
            stmt.setInt(idx++, 0);

            // union all sales

            stmt.setLong(idx++, customerID);
            if (deliverypointID > 0)
                stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, routeID);
            stmt.setDate(idx++, drivingDate);
            stmt.setInt(idx++, 0);

            rs = stmt.executeQuery();

            WorkOrder wo = null;

            while (rs.next()) {

                wo = new WorkOrder(rs.getLong(1));

                loadInfo(wo);

                data.add(wo);
            }

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

}
