package obvatia.dal.garment;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    private IPDUniqueItemFlag pdUniqueItemFlag;

    public void updateWorkOrderNumberForInsert(Connection con, WorkOrder workorder) throws ServerArchipelException {

        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update WORKORDER set WORKORDERNUMBER = ? where WORKORDERNUMBER = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // The new number comes from a sequence per business unit and is stored on the passed
            // object before binding. The update then renumbers the row still carrying the
            // placeholder number -999, so the row must have been inserted with that value first.
            workorder.setWorkOrderNumber(getSequenceNextVal(con, "SEQ_WORKORDER_" + workorder.getBusinessUnit().getCode()));

            stmt.setLong(1, workorder.getWorkOrderNumber());
            stmt.setLong(2, -999);


            long rows = stmt.executeUpdate();

            System.out.println(rows);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long updateWorkOrderStatus(long workOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = " SELECT WORKORDERLINE_ID FROM WORKORDERLINE  " + "WHERE WORKORDERLINE.QUANTITYFILLED + WORKORDERLINE.QUANTITYCANCELLED < WORKORDERLINE.QUANTITYORDERED " + " AND WORKORDERLINE.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            // If any line still has an open quantity, the order is moved to WO 20, but only when
            // it is currently WO 10 or WO 15. Orders in any other status keep it. When no line is
            // open, the order is completed instead.
            if (rs.next() && rs.getLong(1) > 0) {

                long newStatusId = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
                // Evaluated before the update, while the stored status is still the old one.
                boolean shouldResetExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, newStatusId);

                sqlStatement = 
                        new StringBuilder(" UPDATE WORKORDER SET STATUS_ID  = ?")
                        .append(",  TIMESTAMP = ?, SYSTEMUSER_ID = ? ")
                        .append(shouldResetExportedFlag ? ", EXPORTED = 'N' " : " ")
                        .append(" WHERE WORKORDER_ID = ? AND (STATUS_ID  = ? or STATUS_ID  = ?) ")
                        .toString();
                
                // The query statement is closed before the variable is reused for the update.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(1, newStatusId);
                stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(3, getSession().getSysUserProfile().getID());

                stmt.setLong(4, workOrderID);
                stmt.setLong(5, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
                stmt.setLong(6, AppServer.getInstance().getStatusID("WO", "15", getSession().getLocale()));

                stmt.execute();
            } else
                updateWorkOrderStatusToCompleted(workOrderID);

            // The stored status is read back and returned, so callers see the result even when the
            // guarded update changed nothing. It returns -1 when the order does not exist or an
            // error was handled.
            sqlStatement = " SELECT WORKORDER.STATUS_ID FROM WORKORDER WHERE WORKORDER.WORKORDER_ID = ? ";

            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1);
            } else
                return -1;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void changeMountingOrderStatusToCompleted(long workOrderID, Date completionDate, boolean updateLinesToo) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try {
            long statusID = AppServer.getInstance().getStatusID("MO", "30", getSession().getLocale());
            String sqlStatement = " UPDATE WORKORDER "
                + " SET STATUS_ID  = ?, "
                + "COMPLETIONDATE = ?, "
                + "MOUNTINGDATE = ?, "
                + "CONFIRMATIONDATE = ?, "
                + "     TIMESTAMP = ?, "
                + "SYSTEMUSER_ID = ? "
                + " WHERE WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // The completion date is written to the completion, mounting and confirmation date
            // columns alike.
            stmt.setLong(idx++, statusID);
            stmt.setDate(idx++, completionDate);
            stmt.setDate(idx++, completionDate);
            stmt.setDate(idx++, completionDate);
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, workOrderID);

            stmt.execute();

            // Lines get the same completion date only when asked; their quantities are not
            // touched.
            if (updateLinesToo) {

                DbUtils.close(stmt);

                sqlStatement
                    = "UPDATE WORKORDERLINE \n"
                    + "SET COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n"
                    + "WHERE WORKORDER_ID = ? ";

                stmt = con.prepareStatement(sqlStatement);

                idx = 1;

                stmt.setDate(idx++, completionDate);
                stmt.setLong(idx++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(idx++, workOrderID);

                stmt.executeUpdate();

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void changeMountingOrderStatusToNotApproved(long workOrderID, Date newExpectedMountingDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try {
            long statusID = AppServer.getInstance().getStatusID("MO", "05", getSession().getLocale());
            // With a new expected mounting date, both the expected and needed dates are set and
            // the route, route stop and route control links are cleared. Without one, only the
            // status, timestamp and user change.
            String sqlStatement =
                    new StringBuilder(" UPDATE WORKORDER  SET STATUS_ID  = ?, ")
                    .append(newExpectedMountingDate != null ? "   EXPECTEDMOUNTINGDATE = ?, NEEDEDDATE = ?, ROUTE_ID = NULL, ROUTESTOP_ID = NULL, ROUTECONTROL_ID = NULL, " : " ")
                    .append("     TIMESTAMP = ?, ")
                    .append("     SYSTEMUSER_ID = ? ")
                    .append(" WHERE WORKORDER_ID = ? ")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, statusID);
            // These binds must match the optional SQL fragment above; both depend on the same null
            // check.
            if (newExpectedMountingDate != null) {
                stmt.setDate(idx++, newExpectedMountingDate);
                stmt.setDate(idx++, newExpectedMountingDate);
            }
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, workOrderID);

            stmt.execute();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void updateWorkOrderStatusToCancel(long workOrderID) throws ServerArchipelException {
        // By default the order is treated as a regular work order, without web user attribution.
        updateWorkOrderStatusToCancel(workOrderID, false);
    }

    @Override
    public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder) throws ServerArchipelException {
        updateWorkOrderStatusToCancel(workOrderID, isMountingOrDismountingOrder, -1);
    }

    @Override
    public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder, long webUserId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        try {

            // For a mounting or dismounting order every ordered unit is cancelled, even filled
            // ones; for other orders only the open remainder is cancelled. With 10 ordered and 4
            // filled that gives 10 versus 6. Lines already fully filled are left untouched by the
            // WHERE clause.
            String sqlStatement
                = new StringBuilder("update WORKORDERLINE set ")
                    .append(isMountingOrDismountingOrder
                            ? " WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED, "
                            : " WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED, ")
                    .append(" \t\t\tTIMESTAMP = ?, ")
                    .append("\t\t\t\tSYSTEMUSER_ID = ? ")
                    .append(" where WORKORDERLINE.WORKORDER_ID = ? ")
                    .append("\t\tand WORKORDERLINE.QUANTITYORDERED > WORKORDERLINE.QUANTITYFILLED ")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSysUserID());

            stmt.setLong(3, workOrderID);

            stmt.execute();

            long qtyFilled = getQuantityFilledForWO(Arrays.asList(workOrderID));

            // The status depends on the filled quantity read after the line update. A mounting or
            // dismounting order goes to MO 40; a work order with anything filled goes to WO 30
            // with a completion date, otherwise to WO 40.
            long statusID
                    = isMountingOrDismountingOrder
                            ? AppServer.getInstance().getStatusID("MO", "40", getSession().getLocale())
                            : qtyFilled > 0
                                    ? AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale())
                                    : AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
            // This must be decided before the status update below, because it compares the status
            // still stored on the work order with the new one.
            boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, statusID);

            sqlStatement
                = new StringBuilder(" update WORKORDER ")
                .append("\t\t set STATUS_ID = ?, ")
                .append(" \t\t\t TIMESTAMP = ?, ")
                .append("\t\t\t\t SYSTEMUSER_ID = ? ")
                .append(!isMountingOrDismountingOrder && qtyFilled > 0 ? " , COMPLETIONDATE = ? " : " ")
                .append(changeExportedFlag ? ", EXPORTED = 'N' " : " ")
                .append(webUserId > 0 ? ", WEBORDERCANCELUSER = (select WU.LOGINNAME from WEBUSER WU where WU.WEBUSER_ID = ?) , WEBORDERCANCELTIMESTAMP = ? " : " ")
                .append("  where WORKORDER_ID = ? ")
                .toString();

            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);

            // Bind order follows the SQL: status, timestamp, user, the optional completion date,
            // the optional web user id and cancel timestamp, then the work order id last.
            int indx = 1;

            stmt.setLong(indx++, statusID);
            stmt.setTimestamp(indx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(indx++, getSysUserID());

            if (!isMountingOrDismountingOrder && qtyFilled > 0) {
                stmt.setDate(indx++, new java.sql.Date(System.currentTimeMillis()));
            }

            // Only a positive web user id records who cancelled from the web; the overloads pass
            // -1 to skip it.
            if (webUserId > 0) {
                stmt.setLong(indx++, webUserId);
                stmt.setTimestamp(indx++, new java.sql.Timestamp(System.currentTimeMillis()));
            }

            stmt.setLong(indx++, workOrderID);

            stmt.execute();
            DbUtils.close(stmt);

            //for a mounting order the rest is not needed.
            if (isMountingOrDismountingOrder)
                return;

            // Only lines with a cancelled quantity need their replacement links undone.
            sqlStatement
                    = "select WORKORDERLINE_ID, \t\t\t\tQUANTITYCANCELLED  "
                    + " from WORKORDERLINE "
                    + " where WORKORDER_ID = ? "
                    + "   and QUANTITYCANCELLED > 0 ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long workOrderLineID = rs.getLong(1);
                int qtyCancelled = rs.getInt(2);

                pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced(workOrderID, -1L, -1, true);

                disconnectCancelReplacementWorkOrder(workOrderID, workOrderLineID, qtyCancelled);
            }

            DbUtils.close(stmt);

            // Substitute flags and replacement rows are handled once for the whole work order,
            // after every cancelled line has been disconnected.
            updateItemFlagsForSubstitute(workOrderID);
            deleteWOLReplacementForWO(workOrderID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<WorkOrderLine> getAmountsCollection(long wearerEmplID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        List<WorkOrderLine> wolList = null;

        try {
            // The lines come from all work orders of the wearer employment, except those whose
            // status code is 40 or 30. The reason code's inventory trigger is copied onto each
            // line.
            String sqlStatement = "SELECT C.WORKORDERLINE_ID,C.REASONCODE_ID,C.QUANTITYORDERED,C.QUANTITYFILLED,C.QUANTITYCANCELLED,B.INVENTORYTRIGGER,C.PRODUCT_LINK_ID,C.SIZEDEFINITION_LINK_ID, C.FINISHINGMETHOD_ID,A.workordernumber,S.STATUS_ID,S.CODE  FROM WORKORDER A,REASONCODE B,WORKORDERLINE C,STATUS S WHERE A.WEAREREMPLOYMENT_LINK_ID = ? AND S.STATUS_ID = A.STATUS_ID AND S.CODE <> ? AND S.CODE <> ? AND A.WORKORDER_ID = C.WORKORDER_ID AND B.REASONCODE_ID = C.REASONCODE_ID ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerEmplID);
            stmt.setString(2, "40");
            stmt.setString(3, "30");

            rs = stmt.executeQuery();

            wolList = new ArrayList<WorkOrderLine>();

            while (rs.next()) {
                long id = rs.getLong(1);
                WorkOrderLine line = new WorkOrderLine(id);

                line.setReasonCode(new ReasonCode(rs.getLong(2)));
                line.setQuantityOrdered(rs.getInt(3));
                line.setQuantityFilled(rs.getInt(4));
                line.setQuantityCancelled(rs.getInt(5));
                line.getReasonCode().setInventoryTrigger(rs.getInt(6));
                line.setProduct(new Product(rs.getLong(7)));
                line.setSizeDefinition(new SizeDefinition(rs.getLong(8)));
                line.setFinishingMethod(new FinishingMethod(rs.getLong(9)));

                // The work order id is not selected, so the parent is built with id -1 and carries
                // only its number and status.
                line.setWorkOrder(new WorkOrder(-1));
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(10));

                line.getWorkOrder().setStatus(new Status(rs.getLong(11)));
                line.getWorkOrder().getStatus().setCode(rs.getString(12));

                wolList.add(line);
            }
            return wolList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

            // After a handled error this may be null, if the query failed before the list was
            // created, or may hold only the rows read so far.
            return wolList;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Count the number of workorders for wearer
     */
    @Override
    public long countWorkOrdersOnWearer(long wearerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The count covers every employment of the wearer, joined through WEAREREMPLOYMENT.
            String sqlStatement = "SELECT count(*) FROM WORKORDER A,WEAREREMPLOYMENT B WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();

            if (rs.next())
                return rs.getLong(1);
            else
                return 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existWorkOrdersOnWearer(long wearerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The ROWNUM limit stops at the first match, so this is an existence test rather than
            // a count.
            String sqlStatement = "SELECT 1 FROM WORKORDER A,WEAREREMPLOYMENT B WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? AND ROWNUM < 2";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();

            if (rs.next())
                return true;
            else
                return false;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;

        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public boolean shouldResetExportedFlagOnChangeOfStatus(long workOrderID, long newStatusId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean changeExportedFlag = false;
        try {
            boolean hasWmuSales = AppServer.getInstance().hasModule("WMUWEBSALES");
            if (hasWmuSales) {

                // get workOrder details
                int websalesnote = 0;
                long wStatusId = -1;
                int wOrigin = -1;
                boolean wExported = false;

                String sql = "SELECT w.websalesnote, w.status_id, w.origin, w.exported FROM workorder w WHERE w.workorder_id = ?";
                stmt = con.prepareStatement(sql);
                stmt.setLong(1, workOrderID);
                rs = stmt.executeQuery();
                // When the work order is missing the defaults stay in place, and the origin of -1
                // makes the result false.
                if (rs.next()) {
                    websalesnote = rs.getInt(1);
                    wStatusId = rs.getLong(2);
                    wOrigin = rs.getInt(3);
                    wExported = "Y".equalsIgnoreCase(rs.getString(4));
                }
                stmt.close();

                // The exported flag is reset only for an exported order of origin 6 with web sales
                // note 1 or 2 whose status actually changes. It is reset only when the WMUWEBSALES
                // module is present; otherwise this always returns false.
                if (wOrigin == 6 && wStatusId != newStatusId
                        && (websalesnote == 1 || websalesnote == 2)
                        && wExported) {

                    changeExportedFlag = true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return changeExportedFlag;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return changeExportedFlag;
    }

    /**
     * Updates the unique item flags of the items of the given replacement workorder.
     */
    public void updateItemFlagsForReplacement(long replacementWorkOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(con, -1L, replacementWorkOrderID, -1, false, 1,
                new Date(System.currentTimeMillis()), false, true);

    }

    @Override
    public void updateWorkOrderStatusToCompleted(long workOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            long statusWoCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
            boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, statusWoCompleted);

            String sqlStatement = 
                    new StringBuilder(" UPDATE WORKORDER SET STATUS_ID  = ?")
                    .append(",  TIMESTAMP = ?, SYSTEMUSER_ID = ?, COMPLETIONDATE = ? ")
                    .append(changeExportedFlag ? ", EXPORTED = 'N' " : " ")
                    .append(" WHERE WORKORDER_ID = ? ")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, statusWoCompleted);
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));

            stmt.setLong(5, workOrderID);

            stmt.execute();

            stmt.close();

            // Every line with a cancelled quantity is disconnected from its replacement before the
            // item flags are updated for the replacement and substitute.
            sqlStatement = "select workorderline_id ,quantitycancelled from workorderline where workorder_id = ?"
                + "and quantitycancelled > 0";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long workorderlineID = rs.getLong(1);
                int qty = rs.getInt(2);

                disconnectCancelReplacementWorkOrder(workOrderID, workorderlineID, qty);
            }

            stmt.close();
            // The flags are updated with this order as the replacement work order, with today's
            // date.
            updateItemFlagsForReplacement(workOrderID);
            updateItemFlagsForSubstitute(workOrderID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWorkOrderPrinted(WorkOrder workorder) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement
                    = "update WORKORDER set WORKORDERPRINTED = ?, "
                    + "LASTPRINTED_DATE = ?, "
                    + "LASTPRINTEDSYSTEMUSER_ID = ?"
                    + "where WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // The order is marked printed with today's date and the current system user.
            stmt.setString(1, "Y");
            stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());

            stmt.setLong(4, workorder.getID());
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

}
