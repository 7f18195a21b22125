package obvatia.dal.garment;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    @Override
    public WorkOrder getMinimumInfoForReplacement(long woID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;

        try {
            String sqlStatement = "select wo.reasoncode_id, wo.activatereplacementflag, wo.startrentfrom,"
                    + "        rc.inventorytrigger from workorder wo, reasoncode rc where wo.workorder_id = ?"
                    + "       and wo.reasoncode_id = rc.reasoncode_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, woID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                wo = new WorkOrder(woID);
                // The column order must match the select list. idx advances once per column, so
                // inserting a column in the query without adding a read here shifts every later
                // value.
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.setActivateReplacementFlag(rs.getInt(idx++));
                wo.setStartRentFrom(rs.getInt(idx++));
                wo.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    @Override
    public void updateRouteForMovedRouteStop(long fromRouteID, long toRouteID, long customerID, Date startDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update workorder "
                    + "   set route_id = ?, systemuser_id = ?, timestamp = ? "
                    + " where status_id not in (?, ?) "
                    + "   and route_id = ? "
                    + "   and customer_link_id = ? "
                    + "   and neededdate >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, toRouteID);
            // The parameter order must follow the placeholders in the SQL: set values first, then
            // the two excluded statuses, then the where filters.
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
            // work orders with status 30 or 40 keep their route
            stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
            stmt.setLong(i++, fromRouteID);
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, startDate);

            // The row count is ignored. When no row matches, the method does nothing and reports
            // nothing.
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public boolean existsOpenWorkOrdersForEmployment(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            int idx = 0;
            // sum() over no rows yields SQL NULL. getDouble then returns 0, so no match reads as
            // false, the same as a zero sum. Lines with a negative open quantity lower the total;
            // for example, open quantities of 2 and -2 sum to 0 and give false.
            String sqlStatement = "select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) \n"
                    + " from workorder wo, status s, workorderline wol, reasoncode rc \n"
                    + " where wo.workorder_id = wol.workorder_id \n"
                    + "       and wo.status_id = s.status_id \n"
                    + "       and s.code <> ? and s.code <> ? \n"
                    + "       and wo.weareremployment_link_id = ? \n"
                    + "       and wol.reasoncode_id = rc.reasoncode_id \n ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // Status codes are bound as strings, matching s.code. The order 40, 30 is arbitrary
            // because both are excluded.
            stmt.setString(idx++, "40");
            stmt.setString(idx++, "30");
            stmt.setLong(idx++, wearerEmploymentID);


            rs = stmt.executeQuery();

            // An aggregate query always returns one row, so this branch is a guard only.
            if (rs.next() == false) {
                return false;
            }

            if (rs.getDouble(1) > 0) {
                return true;
            }

            return false;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when handle returns without throwing.
        return false;
    }


    @Override
    public boolean existsOpenWorkOrders(long wearerEmploymentID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            int idx = 0;
            String sqlStatement = "select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) \n"
                    + " from workorder wo, status s, workorderline wol, reasoncode rc \n"
                    + " where wo.workorder_id = wol.workorder_id \n"
                    + "       and wo.status_id = s.status_id \n"
                    + "       and s.code <> ? and s.code <> ? \n"
                    + "       and wo.weareremployment_link_id = ? \n"
                    + "       and wol.product_link_id = ? \n"
                    + "       and wol.sizedefinition_link_id = ? \n"
                    + "       and wol.finishingmethod_id = ? \n"
                    + "       and wol.reasoncode_id = rc.reasoncode_id \n"
                    + "       and rc.inventorytrigger != ? ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setString(idx++, "40");
            stmt.setString(idx++, "30");
            stmt.setLong(idx++, wearerEmploymentID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finMethID);
            // This binds the value that rc.inventorytrigger must differ from.
            stmt.setInt(idx++, 5);

            rs = stmt.executeQuery();

            if (rs.next() == false) {
                return false;
            }

            if (rs.getDouble(1) > 0) {
                return true;
            }

            return false;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public ArrayList getAllWorkOrdersForMoveUniqueItems(long destEmploymentID, long productID, long sizeID, long destFinMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        WorkOrder wo = null;
        WorkOrderLine wol = null;
        // This works only because the query orders by workorder_id. With another ordering, rows of
        // the same order would create duplicate WorkOrder objects.
        long prevWOID = -1;

        try {
            int idx = 0;
            String sqlStatement = "select wo.workorder_id, wol.workorderline_id, wol.quantityordered - wol.quantityfilled - wol.quantitycancelled, wo.processingstockroom_id  \n"
                    + " from workorder wo, status s, workorderline wol \n"
                    + " where wo.workorder_id = wol.workorder_id \n"
                    + "       and wo.status_id = s.status_id \n"
                    + "       and s.code <> ? and s.code <> ? \n"
                    + "       and wo.weareremployment_link_id = ? \n"
                    + "       and wol.product_link_id = ? \n"
                    + "       and wol.sizedefinition_link_id = ? \n"
                    + "       and wol.finishingmethod_id = ? \n"
                    + "       and wol.quantityordered - wol.quantityfilled - wol.quantitycancelled > 0 \n"
                    + "       and not exists( \n"
                    + "           select ui.uniqueitem_id from uniqueitemnonpool ui where ui.replacementworkorderline_id = wol.workorderline_id \n"
                    + "       ) \n"
                    + "       and not exists( \n"
                    + "           select nui.nonuniqueitem_id from nonuniqueitem nui where nui.replacementworkorderline_id = wol.workorderline_id \n"
                    + "       ) \n"
                    + " order by wo.workorder_id, wol.workorderline_id ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setString(idx++, "40");
            stmt.setString(idx++, "30");
            stmt.setLong(idx++, destEmploymentID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, destFinMethodID);

            rs = stmt.executeQuery();

            long id = -1;

            while (rs.next()) {
                idx = 1;
                id = rs.getLong(idx++);
                if (id != prevWOID) {
                    prevWOID = id;
                    wo = new WorkOrder(id);
                }
                wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setQuantityPendingOrder(rs.getInt(idx++));
                long srID = rs.getLong(idx++);
                // wasNull refers to the last column read, srID. It tells a NULL stockroom apart
                // from ID 0.
                if (rs.wasNull() == false) {
                    // The stockroom is set again for every line of the same order. Each row
                    // carries the same value, so the last write wins with no change.
                    wo.setProcessingStockRoom(new StockRoom(srID));
                    genericLoadInfo(wo.getProcessingStockRoom());
                } else {
                    wo.setProcessingStockRoom(null);
                }
                wol.setWorkOrder(wo);
                result.add(wol);
            }
            // The list returned after an exception handled by handle can be partially filled.
            return result;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


    @Override
    public boolean existsInProgressWorkOrdersForWearer(long wearerID) throws ServerArchipelException {
        ArrayList workOrders = getInProgressWorkOrdersForWearer(wearerID);
        return !(workOrders == null || workOrders.size() < 1);
    }

    @Override
    public ArrayList getInProgressWorkOrdersForWearer(long wearerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList workOrders = new ArrayList();

        try {
            // The join to WORKORDERLINE keeps only orders that have at least one line.
            String sqlStatement = "select distinct W.WORKORDER_ID, W.WORKORDERNUMBER from WORKORDERLINE WL, WORKORDER W, STATUS, WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, wearer x where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = x.wearer_id and x.wearer_id = ? and WL.WORKORDER_ID = W.WORKORDER_ID and W.STATUS_ID = STATUS.STATUS_ID and STATUS.STATUSTYPE = 'WO' and STATUS.CODE in ('15','20','25') ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrder wo = new WorkOrder(rs.getLong(1));
                wo.setWorkOrderNumber(rs.getLong(2));
                workOrders.add(wo);
            }
            return workOrders;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList getNewWorkOrdersForWearer(long wearerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        WorkOrder wo = null;

        try {
            String sqlStatement = "select distinct W.WORKORDER_ID, W.DELIVERFROM, W.WORKORDERNUMBER, W.PICKLISTPRINTED, W.WORKORDERPICKED from WORKORDERLINE WL, WORKORDER W, STATUS, WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, wearer x where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = x.wearer_id and x.wearer_id = ? and WL.WORKORDER_ID = W.WORKORDER_ID and W.STATUS_ID = STATUS.STATUS_ID and STATUS.STATUSTYPE = 'WO' and STATUS.CODE in ('05','10') ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                wo = new WorkOrder();
                wo.setID(rs.getLong(1));
                wo.setDeliverFrom(rs.getLong(2));
                wo.setWorkOrderNumber(rs.getLong(3));
                // The flags are true only for "Y", in any case. A NULL column raises an exception,
                // which handle receives, and the rows loaded so far are returned.
                wo.setPickListPrinted(rs.getString(4).equalsIgnoreCase("Y"));
                wo.setWorkOrderPicked(rs.getString(5).equalsIgnoreCase("Y"));
                result.add(wo);
            }
            return result;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getWorkOrdersForLindstromPoC(long custID, long wearerID) throws ServerArchipelException {
        ArrayList listWearerEmp = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmtWearer = null;
        PreparedStatement stmtWO = null;
        PreparedStatement stmtWOL = null;
        ResultSet rsWearer = null;
        ResultSet rsWO = null;
        ResultSet rsWOL = null;


        try {

            String sqlStatementWearer = "select  \n"
                    + "   w.wearer_id, wel.weareremployment_link_id, \n"
                    + "   w.wearernumber, w.fullname, w.firstname, d.departmentnumber ,\n"
                    + "   dp.distributionpointnumber, wf.wearerfunction_id, wf.code, lo.locker_id, lo.locker,   lo.bank, ga.garmentdispenser_id, ga.code  \n"
                    + "from   wearer w, weareremployment we      \n"
                    + "      left outer join locker lo on we.locker_id=lo.locker_id \n"
                    + "      left outer join garmentdispenser ga on ga.garmentdispenser_id = we.garmentdispenser_id       \n"
                    + "      left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id\n"
                    + "    , weareremployment_link wel,  distributionpoint dp, department d \n"
                    + "where\n"
                    + "     we.wearer_id = w.wearer_id and wel.weareremployment_id = we.weareremployment_id      \n"
                    + "     and we.distributionpoint_id = dp.distributionpoint_id and d.department_id = dp.department_id \n"
                    + "     and d.customer_id = w.customer_id \n"
                    + "     and  w.customer_id =? ";

            // The second placeholder exists only when a wearer is given. The binding below must
            // use the same condition, or the statement has an unbound parameter.
            if (wearerID != -1) {
                sqlStatementWearer = sqlStatementWearer + " and w.wearer_id = ? ";
            } else {
                sqlStatementWearer += " order by w.wearernumber";
            }


            String sqlStatementWO = " select wok.workorder_id, wok.workordernumber, wok.requestdate OrderDate,"
                    + "          wok.referencenumber, wok.remark OrderRemark, \n"
                    + "          wok.neededdate DeliveryDate,wok.expectedcompletedate ScheduledDelivery , \n"
                    + "            st.status_id, st.code           \n"
                    + "        from workorder wok, status st , customer_link cl, customer c \n"
                    + "        where  \n"
                    + "          wok.status_id = st.status_id and st.statustype = 'WO' and st.code <> '30' and st.code <> '40' and\n"
                    + "          cl.customer_link_id = wok.customer_link_id and\n"
                    + "          c.customer_id = cl.customer_id and \n"
                    + "          c.customer_id = ? and  wok.weareremployment_link_id = ? \n"
                    + "         order by wok.workordernumber  ";
            stmtWO = con.prepareStatement(sqlStatementWO);
            stmtWO.setLong(1, custID);

            stmtWOL = con.prepareStatement("  select wokli.workorderline_id,\n"
                    + "   prdlk.code ProdNr,     \n"
                    + "  finishingmethod.code FinMethCode, szlk.code SizeCode, \n"
                    + " ( wokli.quantityordered-wokli.quantitycancelled ) qOrder, wokli.quantityfilled qDone,\n"
                    + " ( wokli.quantityordered-wokli.quantityfilled-wokli.quantitycancelled) qOpen  \n"
                    + " from\n"
                    + "  workorderline wokli   \n"
                    + "    left outer join finishingmethod on wokli.finishingmethod_id = finishingmethod.finishingmethod_id\n"
                    + "    left outer join sizedefinition_link szlk on wokli.sizedefinition_link_id = szlk.sizedefinition_link_id\n"
                    + "    left outer join product_link prdlk on wokli.product_link_id = prdlk.product_link_id where wokli.workorder_id = ? \n"
            );

            long id = -1;

            stmtWearer = con.prepareStatement(sqlStatementWearer);
            stmtWearer.setLong(1, custID);
            if (wearerID != -1) {
                stmtWearer.setLong(2, wearerID);
            }

            rsWearer = stmtWearer.executeQuery();


            // getFetchSize is only a fetch hint and is used here as the initial capacity. It does
            // not bound the list.
            listWearerEmp = new ArrayList(rsWearer.getFetchSize());
            while (rsWearer.next()) {
                WearerEmployment we = new WearerEmployment(rsWearer.getLong(2));
                Wearer wearer = new Wearer(rsWearer.getLong(1));
                wearer.setWearerNumber(rsWearer.getLong(3));
                wearer.setFullName(rsWearer.getString(4));
                wearer.setFirstName(rsWearer.getString(5));
                we.setDistributionPoint(new DistributionPoint());
                we.getDistributionPoint().setDistributionPointNumber(rsWearer.getLong(7));
                we.getDistributionPoint().setDepartment(new Department());
                we.getDistributionPoint().getDepartment().setNumber(rsWearer.getLong(6));

                id = rsWearer.getLong(8);
                // The function, locker and dispenser come from outer joins. Each is set only when
                // its ID column is not NULL, so a missing one stays as the employment's default.
                if (!rsWearer.wasNull()) {
                    we.setWearerFunction(new WearerFunction(id));
                    we.getWearerFunction().setCode(rsWearer.getString(9));
                }
                id = rsWearer.getLong(10);
                if (!rsWearer.wasNull()) {
                    we.setLocker(new Locker(id));
                    we.getLocker().setLocker(rsWearer.getString(11));
                    we.getLocker().setBank(rsWearer.getString(12));
                }
                id = rsWearer.getLong(13);
                if (!rsWearer.wasNull()) {
                    we.setGarmentDispenser(new GarmentDispenser(id));
                    we.getGarmentDispenser().setCode(rsWearer.getString(14));
                }
                we.setWearer(wearer);

                // The work order statement is reused for each wearer row. Only parameter 2
                // changes; the customer was bound once. The previous result set is closed before
                // re-executing.
                stmtWO.setLong(2, we.getID());
                if (rsWO != null) {
                    rsWO.close();
                }
                rsWO = stmtWO.executeQuery();
                ArrayList woList = new ArrayList();
                while (rsWO.next()) {
                    WorkOrder wo = new WorkOrder(rsWO.getLong(1));
                    wo.setWorkOrderNumber(rsWO.getLong(2));
                    wo.setRequestDate(rsWO.getDate(3));
                    wo.setReferenceNumber(rsWO.getString(4));
                    wo.setRemark(rsWO.getString(5));
                    wo.setNeededDate(rsWO.getDate(6));
                    wo.setExpectedCompleteDate(rsWO.getDate(7));

                    Status s = new Status(rsWO.getLong(8));
                    s.setCode(rsWO.getString(9));
                    wo.setStatus(s);

                    //SubQ WOL
                    stmtWOL.setLong(1, wo.getID());
                    if (rsWOL != null) {
                        rsWOL.close();
                    }
                    rsWOL = stmtWOL.executeQuery();
                    wo.setAllWorkOrderLines(null);
                    ArrayList woLinesList = new ArrayList();
                    while (rsWOL.next()) {
                        WorkOrderLine wol = new WorkOrderLine(rsWOL.getLong(1));

                        wol.setProduct(new Product());
                        wol.getProduct().setCode(rsWOL.getString(2));

                        wol.setFinishingMethod(new FinishingMethod());
                        wol.getFinishingMethod().setCode(rsWOL.getString(3));

                        wol.setSizeDefinition(new SizeDefinition());
                        wol.getSizeDefinition().setCode(rsWOL.getString(4));

                        // The quantities are derived in SQL. Ordered is net of cancelled: ordered
                        // 10 and cancelled 2 gives 8. The open quantity (10 - 3 filled - 2 = 5) is
                        // stored through setQuantityReturned.
                        wol.setQuantityOrdered(rsWOL.getInt(5));
                        wol.setQuantityFilled(rsWOL.getInt(6));
                        wol.setQuantityReturned(rsWOL.getInt(7));

                        woLinesList.add(wol);
                    }
                    wo.setAllWorkOrderLines(woLinesList);

                    woList.add(wo);

                }
                // An employment is added only if it got work orders in this call.
                if (woList != null && woList.size() > 0) {
                    we.setWorkOrderList(woList);
                }
                if (we.getWorkOrderList() != null && we.getWorkOrderList().size() > 0) {
                    listWearerEmp.add(we);
                }

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Everything is closed in one try block. An exception on an early close skips the
            // later closes.
            try {
                if (rsWO != null) {
                    rsWO.close();
                }
                if (stmtWO != null) {
                    stmtWO.close();
                }
                if (rsWearer != null) {
                    rsWearer.close();
                }
                if (stmtWearer != null) {
                    stmtWearer.close();
                }
                if (rsWOL != null) {
                    rsWOL.close();
                }
                if (stmtWOL != null) {
                    stmtWOL.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return listWearerEmp;

    }
}
