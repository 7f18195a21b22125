package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@SuppressWarnings({"unchecked", "serial"})
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    @Override
    public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDate(long purchaseOrderLineID,
                                                                  int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrder> workOrders = new ArrayList<>();
        // Settings 2 and 3 add one extra DELIVERFROM placeholder per branch; any other value
        // leaves it out, so the bind count is 8 per branch with the filter and 7 without.
        boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2
                || ssUpdateEddOnConfirmPO == 3;
        try {
            // Component 1
            String sqlStatement = new StringBuilder()
                    .append("SELECT WORKORDER_ID, MAX(EXPECTEDDATE), CUSTOMERPREWASH \n")
                    .append("  FROM (SELECT WO.WORKORDER_ID, \n")
                    .append("               WOL.EXPECTEDDATE, \n")
                    .append("               (SELECT C.PREWASHFORGARMENTS \n")
                    .append("                  FROM CUSTOMER C \n")
                    .append("                 WHERE C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) CUSTOMERPREWASH \n")
                    .append("          FROM WORKORDERLINE WOL \n")
                    .append("          JOIN WORKORDER WO \n")
                    .append("            ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
                    .append("         WHERE WOL.PURCHASEORDERLINE_ID = ? \n")
                    .append("           AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")
                    .append("           AND WOL.EXPECTEDDATE <> ? \n")
                    .append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
                    .append("           AND WO.STATUS_ID NOT IN (?, ?) \n")
                    .append("           AND WO.ORIGIN NOT IN (?, ?, ?) \n")
                    .append("        UNION ALL \n")
                    .append("        SELECT WO.WORKORDER_ID, \n")
                    .append("               WOL.EXPECTEDDATE, \n")
                    .append("               (SELECT C.PREWASHFORGARMENTS \n")
                    .append("                  FROM CUSTOMER C \n")
                    .append("                 WHERE C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) CUSTOMERPREWASH \n")
                    .append("          FROM WORKORDERLINEPURCHORDLINE WOLPOL \n")
                    .append("          JOIN WORKORDERLINE WOL \n")
                    .append("            ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n")
                    .append("          JOIN WORKORDER WO \n")
                    .append("            ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
                    .append("         WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n")
                    .append("           AND WOL.PURCHASEORDERLINE_ID IS NULL \n")
                    .append("           AND WOL.EXPECTEDDATE <> ? \n")
                    .append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
                    .append("           AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")
                    .append("           AND WO.STATUS_ID NOT IN (?, ?) \n")
                    .append("           AND WO.ORIGIN NOT IN (?, ?, ?)) \n")
                    .append(" GROUP BY WORKORDER_ID, CUSTOMERPREWASH")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1; // binds the component 1
            // The query has two UNION ALL branches with identical placeholder order (PO line, max
            // date, optional deliver-from, two statuses, three origins), so one loop pass binds
            // each branch; changing either branch's filter order breaks this binding.
            for (int i = 0; i < 2; i++) { // The component 1 uses twice the same pkey (PO Line Id).
                stmt.setLong(index++, purchaseOrderLineID);
                stmt.setDate(index++, ABSUtil.getABSMaxDate());
                // Setting 2 binds DELIVERFROM 2 and setting 3 binds 1; this must stay in step with
                // checkWoDeliverFrom or the placeholder count will not match the SQL.
                if (checkWoDeliverFrom) {
                    if (ssUpdateEddOnConfirmPO == 2) {
                        stmt.setLong(index++, 2L);
                    } else if (ssUpdateEddOnConfirmPO == 3) {
                        stmt.setLong(index++, 1L);
                    }
                }
                stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40",
                                                                                  getSession().getLocale())); // cancelled
                stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30",
                                                                                  getSession().getLocale())); // completed
                stmt.setInt(index++, 8); // excluded origins
                stmt.setInt(index++, 9);
                stmt.setInt(index++, 12);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // MAX(EXPECTEDDATE) can be null when every line has a null date, since the <>
                // max-date filter passes no null rows but the group may still yield null; such
                // work orders are skipped.
                if (rs.getDate(2) != null) {
                    index = 1;
                    WorkOrder wo = new WorkOrder();
                    wo.setID(rs.getLong(index++));
                    wo.setExpectedCompleteDate(rs.getDate(index++));
                    int prewash = rs.getInt(index++);
                    // Prewash comes from a scalar subquery and is null when the customer row has
                    // no value; only then is a Customer attached, so callers must handle a null
                    // customer.
                    if (!rs.wasNull()) {
                        wo.setCustomer(new Customer());
                        wo.getCustomer().setPreWashForGarments(prewash);
                    }
                    workOrders.add(wo);
                }
            }
            return workOrders;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return workOrders;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDateForExtendedCustomerService
            (long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrder> workOrders = new ArrayList<>();
        boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2
                || ssUpdateEddOnConfirmPO == 3;
        try {
            String sqlStatement = new StringBuilder()
                    .append("select wo.workorder_id, wo.processingstockroom_id, wo.customer_link_id, \n")
                    .append(" (select we.wearer_id \n")
                    .append(" from weareremployment we \n")
                    .append(" where we.weareremployment_id = wo.weareremployment_link_id), wo.businessunit_id, \n")
                    .append(" (select dp.department_id \n")
                    .append(" from distributionpoint dp \n")
                    .append(" where dp.distributionpoint_id = wo.distributionpoint_link_id), wo.origin, \n")
                    .append(" wol.workorderline_id, wol.product_link_id, wol.prewash \n")
                    .append("from workorder wo, workorderline wol \n")
                    .append("where wo.workorder_id = wol.workorder_id \n")
                    .append("and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n")
                    .append("and wo.status_id <> ? \n")
                    .append("and wo.status_id <> ? \n")
                    .append("and wo.customer_link_id is not null \n")
                    .append("and wo.origin <> ? \n")
                    .append("and wo.origin <> ? \n")
                    .append("and wo.origin <> ? \n")
                    .append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
                    .append(" and wol.purchaseorderline_id = ? \n")
                    .append("union all \n")
                    .append("select wo.workorder_id, wo.processingstockroom_id, wo.customer_link_id, \n")
                    .append(" (select we.wearer_id \n")
                    .append(" from weareremployment we \n")
                    .append(" where we.weareremployment_id = wo.weareremployment_link_id), wo.businessunit_id, \n")
                    .append(" (select dp.department_id \n")
                    .append(" from distributionpoint dp \n")
                    .append(" where dp.distributionpoint_id = wo.distributionpoint_link_id), wo.origin, \n")
                    .append(" wol.workorderline_id, wol.product_link_id, wol.prewash \n")
                    .append("from workorderlinepurchordline wolpol \n")
                    .append("join workorderline wol on wol.workorderline_id = wolpol.workorderline_id \n")
                    .append("join workorder wo on wo.workorder_id = wol.workorder_id \n")
                    .append("where wolpol.purchaseorderline_id = ? \n")
                    .append("and wol.purchaseorderline_id is null \n")
                    .append("and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n")
                    .append("and wo.status_id <> ? \n")
                    .append("and wo.status_id <> ? \n")
                    .append("and wo.customer_link_id is not null \n")
                    .append("and wo.origin <> ? \n")
                    .append("and wo.origin <> ? \n")
                    .append("and wo.origin <> ? \n")
                    .append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
                    .append(" order by 1")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);
            // Unlike the first query, the first branch here ends with the PO line filter, so its
            // binds run statuses, origins, optional deliver-from, then PO line; the second branch
            // starts with the PO line, which is why the order differs between the two halves.
            int index = 1; // binds the component 1
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale())); // cancelled
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale())); // completed
            stmt.setInt(index++, 8); // excluded origins
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2) {
                    stmt.setLong(index++, 2L);
                } else if (ssUpdateEddOnConfirmPO == 3) {
                    stmt.setLong(index++, 1L);
                }
            }
            // This binds the last placeholder of the first branch; the next line binds the first
            // placeholder of the second branch.
            stmt.setLong(index++, purchaseOrderLineID);
            // the second part starts with the PO line filter
            stmt.setLong(index++, purchaseOrderLineID);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale())); // cancelled
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale())); // completed
            stmt.setInt(index++, 8); // excluded origins
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2) {
                    stmt.setLong(index++, 2L);
                } else if (ssUpdateEddOnConfirmPO == 3) {
                    stmt.setLong(index++, 1L);
                }
            }
            rs = stmt.executeQuery();
            WorkOrder wo = null;
            // Rows are ordered by work order id, so consecutive rows with the same id belong to
            // one work order and are folded into it.
            long id = -1;
            while (rs.next()) {
                index = 1;
                id = rs.getLong(index++);
                // A new header is read only when the id changes; this relies on ORDER BY 1, and
                // without it one work order could appear several times in the list.
                if (wo == null || id != wo.getID()) {
                    wo = new WorkOrder(id);

                    // The id variable is reused for each nullable column; wasNull must be checked
                    // right after each read, before the next getter.
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setProcessingStockRoom(new StockRoom(id));
                    }
                    wo.setCustomer(new Customer(rs.getLong(index++)));

                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setWearerEmployment(new WearerEmployment());
                        wo.getWearerEmployment().setWearer(new Wearer(id));
                    }
                    wo.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setDistributionPoint(new DistributionPoint());
                        wo.getDistributionPoint().setDepartment(new Department(id));
                    }
                    wo.setOrigin(rs.getInt(index++));
                    workOrders.add(wo);
                } else {
                    // same work order as the previous row: skip its header columns
                    index += 6;
                }
                WorkOrderLine wol = new WorkOrderLine(rs.getLong(index++));
                wol.setProduct(new Product(rs.getLong(index++)));
                wol.setPrewash(rs.getInt(index++));
                // The line list is created lazily so a work order built here always ends with at
                // least one line.
                if (wo.getAllWorkOrderLines() == null) {
                    wo.setAllWorkOrderLines(new ArrayList<>());
                }
                wo.getAllWorkOrderLines().add(wol);
            }
            return workOrders;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return workOrders;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Date getFirstNeededDate(long stockReservationPerGradeID) throws ServerArchipelException {
        return getFirstNeededDate(stockReservationPerGradeID, false);
    }

    @Override
    public Date getFirstNeededDate(long stockReservationPerGradeID, boolean usePriorities) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Purchase order statuses "40" and "50" are looked up under the "PO" domain, unlike the
        // "WO" codes used in the other methods.
        long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
        long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
        try {
            // Needed dates come from open work order lines reserved against the given grade,
            // either linked directly to a PO line or through the link table; lines with no PO link
            // count outright, others only when their PO is completed or cancelled, cancelled
            // without receipt, fully received, or its open quantity is below the reserved
            // quantity.
            String sqlStatement = "SELECT MIN(NEEDEDDATE) from\n" +
                    "(select NEEDEDDATE, wol.PURCHASEORDERLINE_ID\n" +
                    "  FROM WORKORDER, WORKORDERLINE wol, WORKORDERLINERESERVATION wolr\n" +
                    " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" +
                    "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" +
                    "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n" +
                    "union all\n" +
                    "select NEEDEDDATE, wolpol.PURCHASEORDERLINE_ID\n" +
                    "  FROM WORKORDER, WORKORDERLINE wol, workorderlinepurchordline wolpol, WORKORDERLINERESERVATION wolr\n" +
                    " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" +
                    "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" +
                    "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n" +
                    "   AND wolpol.workorderline_id = wol.workorderline_id) x\n" +
                    "   where\n" +
                    "   nvl(x.PURCHASEORDERLINE_ID, 0) = 0 OR\n" +
                    "       x.PURCHASEORDERLINE_ID IN\n" +
                    "       (SELECT PURCHASEORDERLINE_ID\n" +
                    "           FROM PURCHASEORDERLINE, PURCHASEORDERHEADER\n" +
                    "          WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID =\n" +
                    "                PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID\n" +
                    "            AND (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 AND\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED > 0 AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED > 0 AND\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED) <\n" +
                    "                (select sum(Quantity)\n" +
                    "                     from WORKORDERLINERESERVATION\n" +
                    "                    where STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "                      AND WORKORDERLINE_ID in\n" +
                    "                          (select wol1.workorderline_id\n" +
                    "                             from workorderline wol1\n" +
                    "                            where wol1.purchaseorderline_id =\n" +
                    "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID\n" +
                    "                           union\n" +
                    "                           select wolpol1.workorderline_id\n" +
                    "                             from workorderlinepurchordline wolpol1\n" +
                    "                            where wolpol1.purchaseorderline_id =\n" +
                    "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID)) AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?))))";
            stmt = con.prepareStatement(sqlStatement);
            // Eleven placeholders in SQL order: reservation id twice for the two branches, three
            // completed/cancelled pairs, the reservation id inside the sum subquery, then the last
            // status pair.
            int idx = 1;
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            rs = stmt.executeQuery();
            // MIN over no rows still returns one row holding null, so a null date normally means
            // nothing matched; the false branch is a guard.
            if (!rs.next()) {
                return null;
            }
            return rs.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateForPurchaseOrderApproval(long purchaseOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Every work order with at least one line on the given PO line is marked ordered and
            // stamped with the current time and session user.
            String sqlStatement = " UPDATE WORKORDER SET ORDERED = 'Y', TIMESTAMP = ?, SYSTEMUSER_ID = ?  " +
                    "WHERE WORKORDER_ID in (select WORKORDER_ID from WORKORDERLINE where  PURCHASEORDERLINE_ID  = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, purchaseOrderLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing is wrapped separately so a close failure is reported rather than thrown out
            // of the finally block.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public ArrayList getCancelAmounts(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select sum(a.quantityordered-a.quantityfilled-a.quantitycancelled),a.purchaseorderline_id, b.recordpassivestock from workorderline a, product b where a.workorder_id = ? and a.purchaseorderline_id is not null and a.product_link_id = b.product_id group by a.purchaseorderline_id, b.recordpassivestock ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                int value = rs.getInt(1);
                // Groups whose open quantity is zero or negative are left out, so an empty list
                // means nothing is left to cancel.
                if (value > 0) {
                    al.add(value);
                    al.add(rs.getLong(2));
                    al.add(rs.getString(3));
                }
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
    public ArrayList getInfoCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // "0 = 0" lets any extra criteria be appended with a leading AND.
            String sqlStatement = "select A.WORKORDER_ID, A.WORKORDERNUMBER from WORKORDER A where 0 = 0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            sqlStatement = sqlStatement.concat(" ORDER BY A.WORKORDERNUMBER ");
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a WHERE clause was added, so the placeholders in that
            // clause must match what doBindVariables binds for the same criteria.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                al.add(workorder);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs,
                                    stmt);
        }
    }

    @Override
    public ArrayList getOutstandingWorkOrders(long customerID,
                                              long buID) throws
            ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        // Status ids are looked up before the try block, so a failure there is not passed to the
        // handler here.
        long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        try {
            String sqlStatement = "select WORKORDER_ID, WORKORDERNUMBER, NEEDEDDATE from WORKORDER " +
                    " where BUSINESSUNIT_ID = ? AND CUSTOMER_LINK_ID = ? AND STATUS_ID NOT IN (?, ?) order by WORKORDERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, buID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, statusCancelledID);
            stmt.setLong(4, statusCompletedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                workorder.setNeededDate(rs.getDate(3));
                al.add(workorder);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error this method returns null rather than a partial list, unlike the other list
            // methods in this class.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
