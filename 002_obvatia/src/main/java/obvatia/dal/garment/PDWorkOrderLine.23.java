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
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    @Override
    public List<WorkOrderLine> getWOLInfoForPOConfirmationForAdvancedPurchasing(long purchaseOrderLineID,
                                                                                int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        // The connection belongs to the current transaction and is never closed here; only the
        // statement and result set are released in finally.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderLine> woLines = new ArrayList<>();

        // Modes 2 and 3 add a DELIVERFROM filter to the query and one extra bind parameter; every
        // other mode leaves both out.
        final boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;

        try {
            String sqlStatement = new StringBuilder("SELECT WOL.WORKORDERLINE_ID,\n" +
                    "       WOL.PREWASH,\n" +
                    "       P.PRODUCT_ID,\n" +
                    "       P.TYPEOFMERCHANDISE,\n" +
                    "       WO.WORKORDER_ID,\n" +
                    "       C.CUSTOMER_ID,\n" +
                    "       WE.WEAREREMPLOYMENT_ID,\n" +
                    "       WE.WEARER_ID,\n" +
                    "       WE.DISTRIBUTIONPOINT_ID,\n" +
                    "       (SELECT DEP.DEPARTMENT_ID\n" +
                    "          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" +
                    "         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                    "           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" +
                    "       S.STOCKROOM_ID,\n" +
                    "       WO.BUSINESSUNIT_ID\n" +
                    "  FROM PURCHASEORDERLINEDETAIL   POLD,\n" +
                    "       BACKORDERPURCHASEORDERWOL BOPO,\n" +
                    "       BACKORDEREXECUTIONWOL     BOE,\n" +
                    "       BACKORDERWOL              BO,\n" +
                    "       WORKORDERLINE             WOL,\n" +
                    "       PRODUCT                   P,\n" +
                    "       WORKORDER                 WO\n" +
                    "  LEFT JOIN CUSTOMER C\n" +
                    "    ON WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                    "  LEFT JOIN WEAREREMPLOYMENT WE\n" +
                    "    ON WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,\n" +
                    "       STOCKROOM S, STOCKROOMSSERVICINGBU SRBU\n" +
                    " WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n" +
                    "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" +
                    "   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n" +
                    "   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                    "   AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n" +
                    "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
                    "   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" +
                    "   AND WO.BUSINESSUNIT_ID = SRBU.BUSINESSUNIT_ID\n" +
                    "   AND WO.PROCESSINGSTOCKROOM_ID = SRBU.STOCKROOM_ID\n" +
                    "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED)\n" +
                    "   AND WO.STATUS_ID <> ? " +
                    "   AND WO.STATUS_ID <> ? " +
                    "   AND WO.CUSTOMER_LINK_ID IS NOT NULL " +
                    "   AND WO.ORIGIN <> ? " +
                    "   AND WO.ORIGIN <> ? " +
                    "   AND WO.ORIGIN <> ? ").
                    append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "").
                    append("   AND POLD.PURCHASEORDERLINE_ID = ? ").
                    toString();

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Parameters are bound in placeholder order: the two excluded status IDs, the three
            // excluded origins, the optional deliver-from value, and then the PO line. The
            // deliver-from value must come before the PO line ID because its placeholder appears
            // first in the SQL.
            stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "40", this.getSession().getLocale()));
            stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));
            stmt.setInt(idx++, 8);
            stmt.setInt(idx++, 9);
            stmt.setInt(idx++, 12);
            // the deliver-from value to match depends on the update mode
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2) {
                    // Mode 2 matches deliver-from value 2 and mode 3 matches value 1. These are
                    // not the same numbers as the modes.
                    stmt.setLong(idx++, 2L);
                } else if (ssUpdateEddOnConfirmPO == 3) {
                    stmt.setLong(idx++, 1L);
                }
            }
            stmt.setLong(idx++, purchaseOrderLineID);

            rs = stmt.executeQuery();
            // Each row is read by position, so the idx sequence must follow the SELECT list
            // exactly. Adding, removing or reordering a column means changing both together.
            while (rs.next()) {
                idx = 1;

                WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setPrewash(rs.getInt(idx++));

                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));

                // The customer and the wearer employment are LEFT JOINed, so wasNull decides
                // whether each reference is attached. The primitive getLong would otherwise return
                // 0.
                long customerID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setCustomer(new Customer(customerID));
                }

                // The WEAREREMPLOYMENT join is a LEFT JOIN, so this ID can be NULL. In that case
                // the wearer, distribution point and department columns are not read.
                long wemID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));

                    wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                } else {
                    // skip the wearer, distribution point and department columns
                    idx += 3;
                }

                long stockRoomID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
                }

                long businessUnitID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
                }

                woLines.add(wol);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return woLines;
    }

    @Override
    public List<WorkOrderLine> getWOLInfoForExpectedDateForCustomerService(long purchaseOrderLineID,
                                                                           long workorderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderLine> woLines = new ArrayList<>();

        try {
            String sqlStatement = " SELECT WOL.WORKORDERLINE_ID,\n" +
                    "       WO.WORKORDER_ID,\n" +
                    "       C.CUSTOMER_ID,\n" +
                    "       WE.WEAREREMPLOYMENT_ID,\n" +
                    "       WE.WEARER_ID,\n" +
                    "       WE.DISTRIBUTIONPOINT_ID,\n" +
                    "       (SELECT DEP.DEPARTMENT_ID\n" +
                    "          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" +
                    "         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                    "           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" +
                    "       S.STOCKROOM_ID,\n" +
                    "       WO.BUSINESSUNIT_ID\n" +
                    "  FROM PURCHASEORDERLINE     POL,\n" +
                    "       WORKORDERLINE         WOL,\n" +
                    "       WORKORDER             WO,\n" +
                    "       CUSTOMER              C,\n" +
                    "       STOCKROOM             S,\n" +
                    "       STOCKROOMSSERVICINGBU SRBU,\n" +
                    "       WEAREREMPLOYMENT      WE\n" +
                    " WHERE POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID\n" +
                    "   AND POL.PURCHASEORDERLINE_ID = ?\n" +
                    "   AND WO.WORKORDER_ID = ?\n" +
                    "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
                    "   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" +
                    "   AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                    "   AND SRBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID\n" +
                    "   AND SRBU.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n" +
                    "   AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
                    "   AND WOL.EXPECTEDDATE <> GETABSMAXDATE\n" +
                    "   AND WO.STATUS_ID <> ?\n" +
                    "   AND WO.STATUS_ID <> ?\n";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // These binds follow placeholder order: the PO line, the work order, then the two
            // excluded status IDs.
            stmt.setLong(idx++, purchaseOrderLineID);
            stmt.setLong(idx++, workorderID);

            stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "40", this.getSession().getLocale()));
            stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));

            rs = stmt.executeQuery();
            // The column order here has no PREWASH or product columns. idx is read by position, so
            // it must follow this SELECT list and not the one in the method above.
            while (rs.next()) {
                idx = 1;

                WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));

                long customerID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setCustomer(new Customer(customerID));
                }

                // Although WEAREREMPLOYMENT is inner-joined here, the same null check and
                // three-column skip keep the positional reads aligned with the other query.
                long wemID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));

                    wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                } else {
                    // skip the wearer, distribution point and department columns
                    idx += 3;
                }

                long stockRoomID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
                }

                long businessUnitID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
                }

                woLines.add(wol);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return woLines;
    }

    @Override
    public void updateInternalShippingDateAndExpectedDeliveryDate(long workOrderLineID, Date isd, Date edd) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " UPDATE WORKORDERLINE " +
                    "    SET INTERNALSHIPPINGDATE = ?, " +
                    "\t\t\t\t EXPECTEDDATE = ?, " +
                    "        TIMESTAMP = ?, " +
                    "        SYSTEMUSER_ID = ? " +
                    " WHERE WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, isd);
            stmt.setDate(2, edd);
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, this.getSession().getSysUserProfile().getID());
            stmt.setLong(5, workOrderLineID);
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
    public void updateCancelledQuantity(long workOrderLineID, int quantity) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        int index = 1;

        try {
            String sqlStatement = "UPDATE WORKORDERLINE \n" +
                    "   SET WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYCANCELLED + ?, \n" +
                    "       WORKORDERLINE.TIMESTAMP      = ?, \n" +
                    "       WORKORDERLINE.SYSTEMUSER_ID  = ? \n" +
                    " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(index++, quantity);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());

            stmt.setLong(index++, workOrderLineID);

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getOrderedQuantity(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int orderedQty = 0;

        try {
            String sqlStatement = " select WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED \n" +
                    "  from WORKORDERLINE WOL \n" +
                    " where WOL.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderLineID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                orderedQty = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return orderedQty;
    }

    @Override
    public List<WorkOrderLine> getReplenishmentForPOHOrderingStockroom(
            long pohID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<WorkOrderLine> woLines = new ArrayList<>();

        try {
            String sqlStatement = "select WOL.WORKORDERLINE_ID \n" +
                    "  from PURCHASEORDERHEADER       POH, \n" +
                    "       PURCHASEORDERLINE         POL, \n" +
                    "       PURCHASEORDERLINEDETAIL   POLD, \n" +
                    "       BACKORDERPURCHASEORDERWOL BOPO, \n" +
                    "       BACKORDEREXECUTIONWOL     BOE, \n" +
                    "       BACKORDERWOL              BO, \n" +
                    "       WORKORDERLINE             WOL, \n" +
                    "       WORKORDER                 WO \n" +
                    " where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID \n" +
                    "   and POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID \n" +
                    "   and POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID \n" +
                    "   and BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID \n" +
                    "   and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID \n" +
                    "   and BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" +
                    "   and WOL.WORKORDER_ID = WO.WORKORDER_ID \n" +
                    "   and WO.PROCESSINGSTOCKROOM_ID = POH.STOCKROOM_ID \n" +
                    "   and WO.ORIGIN = ? \n" +
                    "   and POH.PURCHASEORDERHEADER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setInt(index++, 12);
            stmt.setLong(index++, pohID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                WorkOrderLine wol = new WorkOrderLine(rs.getLong(index++));
                // loadInfo runs once per row while the result set is still open, so it issues its
                // own queries on the same transaction connection.
                loadInfo(wol);

                woLines.add(wol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return woLines;
    }

    @Override
    public WorkOrderLine getWorkOrderLineForStockroomShippingScan(long workOrderID,
                                                                  long productID,
                                                                  long sizeDefinitionID,
                                                                  long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select WOL.WORKORDERLINE_ID\r\n" +
                    "  from WORKORDERLINE WOL\r\n" +
                    " where WOL.WORKORDER_ID = ?\r\n" +
                    "   and WOL.PRODUCT_LINK_ID = ?\r\n" +
                    "   and WOL.SIZEDEFINITION_LINK_ID = ?\r\n" +
                    "   and (WOL.QUANTITYORDERED + WOL.QUANTITYCANCELLED >\r\n" +
                    "       (select count(*)\r\n" +
                    "           from STOCKROOMSHIPPINGSCAN SSS\r\n" +
                    "          where SSS.WORKSTATION_ID = ?\r\n" +
                    "            and SSS.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID))\r\n" +
                    " order by WOL.WORKORDERLINE_ID";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, workstationID);

            rs = stmt.executeQuery();

            // Only the first row is used; any further qualifying lines are ignored.
            if (!rs.next()) {
                return null;
            }

            return new WorkOrderLine(rs.getLong(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    @Override
    public void updateExpectedDate(long workOrderLineID,
                                   Date defaultDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "UPDATE WORKORDERLINE SET WORKORDERLINE.EXPECTEDDATE = ? WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, defaultDeliveryDate);
            stmt.setLong(2, workOrderLineID);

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
    public void updateInternalShippingDate(long workOrderLineID,
                                           Date defaultDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "UPDATE WORKORDERLINE SET WORKORDERLINE.INTERNALSHIPPINGDATE = ? WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, defaultDeliveryDate);
            stmt.setLong(2, workOrderLineID);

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
}
