package obvatia.dal.garment;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.dto.ra.WorkOrderLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    @Override
    public List<WorkOrderDTO> getAllWorkOrdersAndWOLinesForRA(WearerDTO wearer, int showWoForLastDays) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        long workOrderID;
        // The sentinel ID -1 never matches a real work order, so the first row always starts a new
        // work order.
        WorkOrderDTO prevWO = new WorkOrderDTO();
        prevWO.setId(-1L);

        List<WorkOrderDTO> workOrderList = new ArrayList<>();

        try {
            String sqlStatement = "SELECT WO.WORKORDER_ID,\r\n" +
                    "       WO.WORKORDERNUMBER,\r\n" +
                    "\t\t\t\tWO.CUSTOMER_LINK_ID,\r\n" +
                    "       WO.STATUS_ID,\r\n" +
                    "       WO.REASONCODE_ID           WO_REASONCODE_ID,\r\n" +
                    "\t\t\t\tWOL.WORKORDERLINE_ID,\r\n" +
                    "       WOL.PRODUCT_LINK_ID,\r\n" +
                    "       WOL.SIZEDEFINITION_LINK_ID,\r\n" +
                    "       WOL.FINISHINGMETHOD_ID,\r\n" +
                    "       WOL.REASONCODE_ID          WOL_REASONCODE_ID,\r\n" +
                    "       WOL.QUANTITYORDERED,\r\n" +
                    "       WOL.QUANTITYCANCELLED,\r\n" +
                    "       WOL.QUANTITYFILLED\r\n" +
                    "  FROM WORKORDER WO, WORKORDERLINE WOL, STATUS ST\r\n" +
                    " WHERE WO.WEAREREMPLOYMENT_LINK_ID = ?\r\n" +
                    "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" +
                    "   AND ST.STATUS_ID = WO.STATUS_ID\r\n" +
                    "   AND ST.STATUSTYPE = ?\r\n" +
                    "   AND ((ST.CODE IN (?, ?, ?, ?, ?)) OR\r\n" +
                    "       ((ST.CODE IN (?)) AND (WO.COMPLETIONDATE >= SYSDATE - ?)))\r\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The bind order must match the placeholders: wearer, status type, the five
            // always-shown codes, the time-limited code, then the day count.
            stmt.setLong(index++, wearer.getWearerEmploymentID());
            stmt.setString(index++, "WO");
            stmt.setString(index++, "05");
            stmt.setString(index++, "10");
            stmt.setString(index++, "15");
            stmt.setString(index++, "20");
            stmt.setString(index++, "25");
            stmt.setString(index++, "30");
            stmt.setInt(index++, showWoForLastDays);

            rs = stmt.executeQuery();

            int idx;
            while (rs.next()) {
                idx = 1;

                // Rows are grouped by comparing with the previous work order ID only, so lines of
                // one work order must arrive in consecutive rows. The query has no ORDER BY, so
                // this grouping depends on the row order the database returns.
                workOrderID = rs.getLong(idx++);
                // a new work order starts; its lines follow in the next rows
                if (workOrderID != prevWO.getId()) {
                    WorkOrderDTO workOrder = new WorkOrderDTO();
                    workOrder.setId(workOrderID);
                    workOrder.setWorkOrderNumber(rs.getLong(idx++));
                    workOrder.setCustomerID(rs.getLong(idx++));
                    workOrder.setStatusID(rs.getLong(idx++));
                    workOrder.setReasonCodeID(rs.getLong(idx++));
                    // The wearer ID comes from the argument, not from the query.
                    workOrder.setWearerID(wearer.getWearerID());

                    workOrderList.add(workOrder);
                    prevWO = workOrder;
                } else {
                    // Skips the four header columns (number, customer, status, reason code)
                    // already read for this work order, so idx lands on the WORKORDERLINE_ID
                    // column, the sixth.
                    idx += 4;
                }

                // A NULL line ID can only come from an outer join; with the inner join used here
                // every row has a line, but the check keeps the header-only case from creating an
                // empty line object.
                long workOrderLineID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    continue;
                }

                WorkOrderLineDTO workOrderLine = new WorkOrderLineDTO();
                workOrderLine.setId(workOrderLineID);
                // The line is attached to prevWO, which by now is the work order of the current
                // row.
                workOrderLine.setWorkOrderID(prevWO.getId());
                workOrderLine.setProductID(rs.getLong(idx++));
                workOrderLine.setSizeID(rs.getLong(idx++));
                workOrderLine.setFinishingMethodID(rs.getLong(idx++));
                workOrderLine.setReasonCodeID(rs.getLong(idx++));
                workOrderLine.setQtyOrdered(rs.getInt(idx++));
                workOrderLine.setQtyCancelled(rs.getInt(idx++));
                workOrderLine.setQtyFilled(rs.getInt(idx++));

                prevWO.getWorkOrderLineList()
                        .add(workOrderLine);

            }

            return workOrderList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return workOrderList;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public WorkOrder getWorkOrderByNumber(long workOrderNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = " select WO.WORKORDER_ID \r\n" +
                    "    from WORKORDER WO \r\n" +
                    "   where WO.WORKORDERNUMBER = ? \r\n" +
                    "   order by WO.WORKORDER_ID desc \r\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, workOrderNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                wo = new WorkOrder(rs.getLong(index++));
                load(wo);
                return wo;
            } else {
                return wo;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return wo;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isWorkOrderShipped(final long workOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement =
                    " select count(1)\n" +
                            "  from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI\n" +
                            " where UIFI.ISSUEDBYWORKORDER_ID = ?\n" +
                            "   and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
                            "   and (UI.STAY_ID <> ? or exists\n" +
                            "        (select 1\n" +
                            "           from DELIVERYSCAN DS\n" +
                            "          where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n" +
                            "            and NVL(DS.PACKINGNOTE_ID, 0) = ?\n" +
                            "            and DS.SCANTIMESTAMP >= UIFI.LASTISSUEDATE))";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);
            stmt.setLong(2, AppServer.getInstance().getStayID(1, 20, getSession().getLocale()));
            stmt.setInt(3, 0);

            rs = stmt.executeQuery();
            // count(1) always returns exactly one row, so the result of next() is not checked.
            rs.next();

            result = (rs.getInt(1) == 0);

            return result;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public WorkOrder getWorkOrderForShippingStockroomWS(long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = " select WOL.WORKORDER_ID \n" +
                    "  from STOCKROOMSHIPPINGSCAN SSS, WORKORDERLINE WOL \n" +
                    " where SSS.WORKSTATION_ID = ? \n" +
                    "   and SSS.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workstationID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                int idx = 1;
                wo = new WorkOrder(rs.getLong(idx++));
                load(wo);
            }
            return wo;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return wo;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public WorkOrder getWorkOrderShipToInfoForBOWOL(long backOrderWOL) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN, WO.SHIPTO, WO.SHIPTOSTOCKROOM_ID, WO.DELIVERYPOINT_LINK_ID \n" +
                    "  from WORKORDER WO, WORKORDERLINE WOL, BACKORDERWOL BO \n" +
                    " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    "   and WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID \n" +
                    "   and BO.BACKORDERWOL_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, backOrderWOL);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return wo;
            }
            int index = 1;
            wo = new WorkOrder(rs.getLong(index++));
            wo.setOrigin(rs.getInt(index));
            index++;
            wo.setShipTo(rs.getInt(index));
            index++;
            long shipToStockroomID = rs.getLong(index++);
            // wasNull must be checked right after the getLong it refers to. getLong returns 0 for
            // SQL NULL, so without this check a missing stockroom would turn into StockRoom(0).
            if (rs.wasNull()) {
                wo.setShipToStockroom(null);
            } else {
                wo.setShipToStockroom(new StockRoom(shipToStockroomID));
            }
            long deliveryPointID = rs.getLong(index++);
            if (rs.wasNull()) {
                wo.setDeliveryPointLink(null);
            } else {
                wo.setDeliveryPointLink(new DeliveryPointLink(deliveryPointID));
            }
            return wo;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return wo;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public WorkOrder getWorkOrderShipToInfoForBOWOLE(long backOrderWOLE) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN, WO.SHIPTO, WO.SHIPTOSTOCKROOM_ID, WO.DELIVERYPOINT_LINK_ID \n" +
                    "  from WORKORDER           WO, \n" +
                    "       WORKORDERLINE       WOL, \n" +
                    "       WORKORDERLINEEMBLEM WOLE, \n" +
                    "       BACKORDERWOLE       BO \n" +
                    " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    "   and WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID \n" +
                    "   and WOLE.WORKORDERLINEEMBLEM_ID = BO.WORKORDERLINEEMBLEM_ID \n" +
                    "   and BO.BACKORDERWOLE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, backOrderWOLE);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return wo;
            }
            int index = 1;
            wo = new WorkOrder(rs.getLong(index++));
            wo.setOrigin(rs.getInt(index));
            index++;
            wo.setShipTo(rs.getInt(index));
            index++;
            long shipToStockroomID = rs.getLong(index++);
            if (rs.wasNull()) {
                wo.setShipToStockroom(null);
            } else {
                wo.setShipToStockroom(new StockRoom(shipToStockroomID));
            }
            long deliveryPointID = rs.getLong(index++);
            if (rs.wasNull()) {
                wo.setDeliveryPointLink(null);
            } else {
                wo.setDeliveryPointLink(new DeliveryPointLink(deliveryPointID));
            }
            return wo;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return wo;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWorkOrderDeliverFromToStock(long workOrderID, long deliverFrom) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " update WORKORDER WO \n" +
                    " set WO.DELIVERFROM = ?\n" +
                    " where WO.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, deliverFrom);
            stmt.setLong(index++, workOrderID);
            // The update count is not checked, so an unknown work order ID is ignored silently.
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateWorkOrderStatusToApproved(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " update WORKORDER WO \n" +
                    "   set WO.STATUS_ID         = ?, \n" +
                    "       WO.APPROVALUSER_ID   = ?, \n" +
                    "       WO.APPROVALTIMESTAMP = ?, \n" +
                    "       WO.SYSTEMUSER_ID     = ?, \n" +
                    "       WO.TIMESTAMP         = ? \n" +
                    " where WO.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(java.lang.System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(java.lang.System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns a scalar SQL subquery that yields an address ID for the outer row aliased A. Tabs 2
     * and 3 share the delivery point lookup. Tab 4 requires origin 2, tab 5 origins 8 and 9, and
     * tab 6 origin 12. Any other tab number yields an empty string, so the caller must not embed
     * the result as is in that case.
     */
    private String getAddressSubquery(int tabNr) {
        String ret = "";

        if (tabNr == 2 || tabNr == 3) {
            ret = "(select d.deliveryaddress_id from deliverypoint d where d.deliverypoint_id=F_GetDeliveryPointWO(A.Workorder_Id))";
        }
        if (tabNr == 4) {
            ret = "  (select a1.address_id\n" +
                    "  from address                a1,\n" +
                    "       distributionpoint      dip1,\n" +
                    "       distributionpoint_link dipl1,\n" +
                    "       deliverypoint          dp1,\n" +
                    "       workorder              wo1\n" +
                    " where wo1.distributionpoint_link_id = dipl1.distributionpoint_link_id\n" +
                    "   and dipl1.distributionpoint_id = dip1.distributionpoint_id\n" +
                    "   and dip1.deliverypoint_id = dp1.deliverypoint_id\n" +
                    "   and dp1.deliveryaddress_id = a1.address_id\n" +
                    "   and wo1.origin = 2\n" +
                    "   and wo1.workorder_id = A.workorder_id\n" +
                    "   and (select cl1.customer_id from customer_link cl1 where cl1.customer_link_id = wo1.customer_link_id) is not null\n" +
                    " )";
        }
        if (tabNr == 5) {
            ret = "  (select a1.address_id\n" +
                    "  from address       a1,\n" +
                    "       stockroom     s1,\n" +
                    "       customer      c1,\n" +
                    "       customer_link cl1,\n" +
                    "       workorder     wo1\n" +
                    " where wo1.customer_link_id = cl1.customer_link_id\n" +
                    "   and cl1.customer_id = c1.customer_id\n" +
                    "   and c1.orderingstockroom_id = s1.stockroom_id\n" +
                    "   and s1.deliveryaddress_id = a1.address_id\n" +
                    "   and wo1.workorder_id = A.workorder_id\n" +
                    "   and wo1.origin in (8, 9)\n" +
                    " )";
        }
        if (tabNr == 6) {
            ret = "  (select a1.address_id\n" +
                    "  from address       a1,\n" +
                    "       stockroom     s1,\n" +
                    "       workorder     wo1\n" +
                    " where wo1.processingstockroom_id = s1.stockroom_id\n" +
                    "   and s1.deliveryaddress_id = a1.address_id\n" +
                    "   and wo1.workorder_id = A.workorder_id\n" +
                    "   and wo1.origin = 12\n" +
                    " )";
        }
        return ret;
    }
}
