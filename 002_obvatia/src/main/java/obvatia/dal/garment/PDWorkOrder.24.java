package obvatia.dal.garment;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.VCreatePickListRscWops;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements
        IPDWorkOrder {

    private IPDWorkOrderLine pdWorkOrderLine;

    /**
     * Update stock reservation per grade for every workorder line for the given
     * workorder, delete the workorder line reservations and, when the workorder
     * is on a picklist, reset the picked quantities of its picklist lines. This
     * must be performed when the workorder is cancelled.
     */
    @Override
    public void updateStockReservationsPerGradeForCancel(long workOrderID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdateSrpg = null;
        PreparedStatement stmtDeleteReservation = null;
        PreparedStatement stmtPicklistLines = null;
        PreparedStatement stmtUpdatePicklistLine = null;
        PreparedStatement stmtUpdatePicklistLineOrigin = null;
        ResultSet rs = null;
        ResultSet rsPicklistLines = null;

        try {
            String sqlStatement = "select a.workorderline_id,"
                    + "a.stockreservationpergrade_id, "
                    + "a.stocktype, "
                    + "a.quantity, "
                    + "p.code, "
                    + "s.code, "
                    + "(select q.code from stockreservationpergrade srg, qualitygrade q "
                    + "where  srg.stockreservationpergrade_id = q.qualitygrade_id "
                    + "and srg.stockreservationpergrade_id = a.stockreservationpergrade_id), "
                    + " w.origin, w.workorderpicked, r.registerpickingforsalesnote"
                    + " from workorderlinereservation a, workorderline b, product_link p, sizedefinition_link s, "
                    + " workorder w, stockroom r "
                    + " where a.workorderline_id = b.workorderline_id "
                    + "and b.product_link_id = p.product_link_id "
                    + "and s.sizedefinition_id = (select sdi.sizedefinition_id from stockreservationpergrade srg, stockdefinitionperitem sdi "
                    + "where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and srg.stockreservationpergrade_id = a.stockreservationpergrade_id) "
                    + "and b.workorder_id = w.workorder_id and w.processingstockroom_id=r.stockroom_id "
                    + " and b.workorder_id = ? ";

            String sqlDeleteReservation = "delete from workorderlinereservation "
                    + "where workorderline_id = ? and stockreservationpergrade_id = ? and stocktype = ? ";

            stmtDeleteReservation = con.prepareStatement(sqlDeleteReservation);

            // This is checked once per work order, before the loop. It decides whether picked
            // quantities on the picklist lines of each work order line are reset to zero.
            boolean notDecrease = isWorkOrderOnPicklist(workOrderID);

            String sqlPicklistLines = "select pll.picklistline_id, plo.picklistlineorigin_id \n"
                    + "from picklistline pll, \n"
                    + "picklistlineorigin plo, picklist pl,\n"
                    + "workorderline wol \n"
                    + "where pll.picklistline_id = plo.picklistline_id \n"
                    + "and lower(plo.baselinetable) = ? \n"
                    + "and pll.qtypicked > 0 \n"
                    + "and plo.baselinetable_link_id = wol.workorderline_id \n"
                    + "and wol.workorderline_id = ? and pll.picklist_id = pl.picklist_id and pl.status_id != ?";

            stmtPicklistLines = con.prepareStatement(sqlPicklistLines);

            stmtUpdatePicklistLine = con.prepareStatement("update picklistline pl set pl.qtypicked = 0 where pl.picklistline_id = ?");

            stmtUpdatePicklistLineOrigin = con.prepareStatement("update picklistlineorigin plo set plo.qtypicked = 0, plo.qtycancelled = 0 "
                    + "where plo.picklistlineorigin_id = ?");

            long workorderlineID, stockReservID;
            int type;
            int origin;
            int quantity;
            boolean workOrderPicked;
            boolean registerPickingForSalesNote;
            Long qtyToReduceSRG;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String field = "";
                // qtyToReduceSRG is reset for each row so that a value from a previous line never
                // carries over.
                qtyToReduceSRG = null;

                workorderlineID = rs.getLong(1);
                stockReservID = rs.getLong(2);
                type = rs.getInt(3);
                quantity = rs.getInt(4);
                origin = rs.getInt(8);
                // The flags are stored as 'Y'. Any other value, including null, reads as false.
                workOrderPicked = "Y".equals(rs.getString(9));
                registerPickingForSalesNote = "Y".equals(rs.getString(10));

                // what field to update in the stockreservationpergrade table
                switch (type) {
                    // Stock types 1, 2 and 3 map to the three reserved-quantity columns. Any other
                    // type leaves field empty, and the built update statement will then fail to
                    // prepare.
                    case 1:
                        field = "qtynonuniquereserved";
                        break;
                    case 2:
                        field = "qtyuniquereserved";
                        break;
                    case 3:
                        field = "qtyuniquewiithmodifreserved";
                        break;
                }
                // The column name comes from the stock type, so only the quantity and reservation
                // id are bound as parameters. greatest(0, ...) keeps the reserved quantity from
                // going below zero: reserved 3, released 5 gives 0, not -2.
                sqlStatement = new StringBuilder("update stockreservationpergrade set ").append(field).append(" = greatest (0, ").append(field).
                        append(" - ? ) ").append("where stockreservationpergrade_id = ? ").toString();

                // picked or picklisted orders only release the outstanding quantity
                if (origin == 6 && !registerPickingForSalesNote
                        && isWorkOrderOnPicklistForOrigin(workOrderID, 2)
                        || origin == 6 && workOrderPicked
                        || origin == 8 && workOrderPicked
                        || origin == 9 && workOrderPicked) {
                    // Only the outstanding part of the line is released, because the picked part
                    // has already left the reservation. A negative outstanding quantity is clamped
                    // to 0, so the update subtracts nothing and never adds back.
                    qtyToReduceSRG = pdWorkOrderLine.getOutstandingQuantitiesForCancelWOL(workorderlineID);
                    if (qtyToReduceSRG < 0) {
                        qtyToReduceSRG = 0l;
                    }

                }

                // run update in stock reservation per grade
                stmtUpdateSrpg = con.prepareStatement(sqlStatement);

                // A null qtyToReduceSRG means none of the picked or picklisted conditions matched.
                // In that case the whole reservation quantity of this row is released.
                stmtUpdateSrpg.setLong(1, qtyToReduceSRG != null ? qtyToReduceSRG : quantity);
                stmtUpdateSrpg.setLong(2, stockReservID);
                stmtUpdateSrpg.execute();
                stmtUpdateSrpg.close();

                //delete reservation per workorderline
                stmtDeleteReservation.setLong(1, workorderlineID);
                stmtDeleteReservation.setLong(2, stockReservID);
                stmtDeleteReservation.setInt(3, type);
                stmtDeleteReservation.execute();

                //reset the picked quantities on the picklists
                if (notDecrease) {
                    //picked picklistlines on picklists that are not Completed/Issued
                    stmtPicklistLines.setString(1, "workorderline");
                    stmtPicklistLines.setLong(2, workorderlineID);
                    // Picklists with the PL status code "60" are excluded, so picked quantities on
                    // those picklists are left unchanged. The status id is looked up with the
                    // session locale.
                    stmtPicklistLines.setLong(3, AppServer.getInstance().getStatusID("PL", "60", getSession().getLocale()));

                    // The inner result set is closed in its own finally block for every work order
                    // line. A failure to close it is only logged, so it does not abort the
                    // cancellation.
                    try {
                        rsPicklistLines = stmtPicklistLines.executeQuery();
                        while (rsPicklistLines.next()) {
                            // The picklist line and its origin row are both reset. This keeps
                            // qtypicked on the line and on the origin in step, and it also clears
                            // qtycancelled on the origin.
                            stmtUpdatePicklistLine.setLong(1, rsPicklistLines.getLong(1));
                            stmtUpdatePicklistLine.execute();
                            stmtUpdatePicklistLineOrigin.setLong(1, rsPicklistLines.getLong(2));
                            stmtUpdatePicklistLineOrigin.execute();
                        }
                    } finally {
                        try {
                            if (rsPicklistLines != null) {
                                rsPicklistLines.close();
                            }
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        }
                    }

                }

            }// while
        } catch (SQLException e) {
            // SQL errors go to the server exception handler. Any updates already executed in this
            // transaction are left to the transaction owner to commit or roll back.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
                if (stmtUpdateSrpg != null) {
                    stmtUpdateSrpg.close();
                }
                if (stmtDeleteReservation != null) {
                    stmtDeleteReservation.close();
                }
                if (stmtPicklistLines != null) {
                    stmtPicklistLines.close();
                }
                if (stmtUpdatePicklistLine != null) {
                    stmtUpdatePicklistLine.close();
                }
                if (stmtUpdatePicklistLineOrigin != null) {
                    stmtUpdatePicklistLineOrigin.close();
                }
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Returns, for the given work orders, the picklist lines still to be issued
     * on picklists that are not issued/completed: picklist id, product code,
     * size code, quality grade code, stock type, quantity and work order id.
     */
    @Override
    public ArrayList getLinesBeforeCancelWorkOrder(String IDs)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ret = new ArrayList();

        long statusIssuedCompleted = AppServer.getInstance().getStatusID("PL", "60", getSession().getLocale());
        // only digits, commas and blanks of the id list go into the statement
        String safeIDs = IDs == null ? null : IDs.replaceAll("[^0-9,\\s]", "");
        String sqlStatement = new StringBuilder("select t.picklist_id, p.code, sz.code, q.code, t.stocktype, t.ss, t.workorder_id from stockreservationpergrade srpg, stockdefinitionperitem sdi, product p, sizedefinition sz, qualitygrade q,").
                append("(select wo.workorder_id, pl.picklist_id, pll.stockreservationpergrade_id, pll.stocktype, sum(pllo.qtytopick - pllo.qtyissued) ss from workorder wo, workorderline wol, picklistlineorigin pllo, picklistline pll, picklist pl where wo.workorder_id=wol.workorder_id and wol.workorderline_id=pllo.baselinetable_link_id and pllo.baselinetable = 'WORKORDERLINE' and pllo.picklistline_id = pll.picklistline_id and pll.picklist_id = pl.picklist_id and wo.workorder_id in (").
                append(safeIDs).
                append(") ").
                append("and pl.status_id != ? ").append("group by wo.workorder_id, pl.picklist_id,pll.stockreservationpergrade_id, pll.stocktype) t ").
                append("where srpg.stockreservationpergrade_id = t.stockreservationpergrade_id ").
                append("and srpg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id ").
                append("and sdi.product_id = p.product_id ").
                append("and sdi.sizedefinition_id = sz.sizedefinition_id ").
                append("and srpg.qualitygrade_id = q.qualitygrade_id ").
                append("order by t.picklist_id ").toString();

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, statusIssuedCompleted);

            rs = stmt.executeQuery();
            while (rs.next()) {
                ArrayList line = new ArrayList();
                int index = 1;
                // The picklist id is read with getInt and widened to Long, so ids beyond the int
                // range are not represented correctly.
                line.add(Long.valueOf(rs.getInt(index++)));
                line.add(rs.getString(index++));
                line.add(rs.getString(index++));
                line.add(rs.getString(index++));
                int stockType = rs.getInt(index++);
                // The stock type is turned into a label for display. A type other than 1, 2 or 3
                // adds no element, which leaves that row one column short.
                if (stockType == 1) {
                    line.add("Non Unique");
                } else if (stockType == 2) {
                    line.add("Unique");
                } else if (stockType == 3) {
                    line.add("Unique with modifications");
                }
                line.add(rs.getInt(index++));
                line.add(rs.getLong(index++));
                // Each row is an untyped list in this order: picklist id, product code, size code,
                // grade code, stock type label, open quantity, work order id.
                ret.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * method getWorkOrdersFromVCreatePickListRscWops
     *
     * @param stokReservationPerGradeID long
     * @param stocktypeID int
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getWorkOrdersFromVCreatePickListRscWops(long stokReservationPerGradeID, int stocktypeID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlString = " SELECT WORKORDER_ID, WORKORDERNUMBER, ORIGIN, STOCKROOM_ID "
                    + " FROM V_CREATEPICKLIST_RSC_WOPS "
                    + "  WHERE STOCKRESERVATIONPERGRADE_ID = ? "
                    + " AND STOCKTYPE = ?";

            // stocktypeid 1->nonuniq,2->unique ,3->uniquewithmodif
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, stokReservationPerGradeID);
            stmt.setInt(2, stocktypeID);
            rs = stmt.executeQuery();
            // The list is created only after the query has run. If an exception is handled before
            // that point, null is returned instead of an empty list.
            al = new ArrayList();

            VCreatePickListRscWops vcplRscWops = null;
            while (rs.next()) {
                vcplRscWops = new VCreatePickListRscWops();
                vcplRscWops.setWorkOrder(new WorkOrder(rs.getLong(1)));
                vcplRscWops.getWorkOrder().setWorkOrderNumber(rs.getLong(2));
                vcplRscWops.getWorkOrder().setOrigin(rs.getInt(3));
                vcplRscWops.setStockroom_id(rs.getLong(4));
                al.add(vcplRscWops);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * This method fills an ArrayList with WorkOrder numbers and PackingNotes
     * Codes for WorkOrders and PackingNotes that has status not Cancelled and
     * picking is already done
     *
     * @param stop_id - long
     * @return ArrayList - @throws ServerArchipelException
     */
    @Override
    public ArrayList<String> getWorkOrdersAndPackNotesForCancelStop(long stop_id)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> al = null;

        try {
            long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
            long statusMOCancelled = AppServer.getInstance().getStatusID("MO", "40", getSession().getLocale());
            long statusSNCancelled = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());


            // The first column tags each branch: 1 for packing notes, 2 for mounting orders
            // (origin 10) and 3 for sales notes (origin 6). Only rows whose picklist is printed
            // and whose status is not cancelled are returned.
            String sqlString = " select 1, pn.notenumber from Packingnote pn\n"
                    + "       where pn.status_id <> ? \n"
                    + "       and pn.picklistprinted = 'Y'\n"
                    + "       and pn.stop_id = ? \n"
                    + "       \n"
                    + "union\n"
                    + "\n"
                    + "select 2,wo.workordernumber from workorder wo\n"
                    + "       where wo.origin = ?\n"
                    + "       and wo.picklistprinted = 'Y' \n"
                    + "       and wo.stop_id = ? \n"
                    + "       and wo.status_id <> ? \n"
                    + "       \n"
                    + "union\n"
                    + "\n"
                    + "select 3,wo.workordernumber from workorder wo\n"
                    + "       where wo.origin = ? \n"
                    + "       and wo.picklistprinted = 'Y' \n"
                    + "       and wo.stop_id = ? \n"
                    + "       and wo.status_id <> ?";

            stmt = con.prepareStatement(sqlString);

            int idx = 1;
            stmt.setLong(idx++, statusPNCancelled);
            stmt.setLong(idx++, stop_id);
            // Binding order must match the placeholders across all three union branches.
            stmt.setInt(idx++, 10); //mounting order

            stmt.setLong(idx++, stop_id);
            stmt.setLong(idx++, statusMOCancelled);

            stmt.setInt(idx++, 6); //sales note
            stmt.setLong(idx++, stop_id);
            stmt.setLong(idx++, statusSNCancelled);

            rs = stmt.executeQuery();
            al = new ArrayList();

            String packNotes = null;
            String mountingOrders = null;
            String salesNotes = null;

            // The numbers of each type are joined into a string with a leading blank, for example
            // " 101, 102".
            while (rs.next()) {
                int type = rs.getInt(1);
                String number = rs.getString(2);
                switch (type) {
                    case 1:
                        if (packNotes == null) {
                            packNotes = new StringBuilder(" ").append(number).toString();
                        } else {
                            packNotes = new StringBuilder(packNotes).append(", ").append(number).toString();
                        }
                        break;

                    case 2:
                        if (mountingOrders == null) {
                            mountingOrders = new StringBuilder(" ").append(number).toString();
                        } else {
                            mountingOrders = new StringBuilder(mountingOrders).append(", ").append(number).toString();
                        }
                        break;

                    case 3:
                        if (salesNotes == null) {
                            salesNotes = new StringBuilder(" ").append(number).toString();
                        } else {
                            salesNotes = new StringBuilder(salesNotes).append(", ").append(number).toString();
                        }
                        break;
                }
            }

            // The result always holds three entries in a fixed order: packing notes, mounting
            // orders and sales notes. An entry is null when no number of that type was found.
            al.add(packNotes);
            al.add(mountingOrders);
            al.add(salesNotes);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * This method checks if exist WorkOrders and PackingNotes for a Stop that
     * can be deleted or moved
     *
     * @param stop - Stop
     * @return - @throws ServerArchipelException
     */
    @Override
    public boolean existWorkOrdersAndPackNotesForCancelStop(Stop stop)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean found = false;

        try {
            long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
            long statusWOCancelled = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
            long statusSRCancelled = AppServer.getInstance().getStatusID("SR", "10", getSession().getLocale());

            // Any single row from the three branches is enough: packing notes or work orders of
            // this stop and route control that are not cancelled, or straight even returns linked
            // to the stop.
            String sqlString = "select 1\n"
                    + "	from Packingnote pn\n"
                    + " where pn.status_id <> ? \n"
                    + "	 and pn.stop_id = ? \n"
                    + "	 and pn.routecontrol_id = ?\n"
                    + "union\n"
                    + "\n"
                    + "select 2\n"
                    + "	from workorder wo\n"
                    + " where wo.stop_id = ?\n"
                    + "	 and wo.status_id <> ?\n"
                    + "   and wo.routecontrol_id = ? "
                    + " union\n"
                    + "\n"
                    + "select 3\n"
                    + "	from straightevenreturn ser \n"
                    + "	left outer join stop s on ser.stop_id = s.stop_id\n"
                    + " where (ser.stop_id = ?  or\n"
                    + "			 (ser.stop_id = null and ser.pickupdate < = ? and ser.status_id = ? and\n"
                    + "			 ser.distributionpoint_id in\n"
                    + "			 (select dp.distributionpoint_id\n"
                    + "				from distributionpoint dp, department dd , routestop r\n"
                    + "				where dp.department_id = dd.department_id\n"
                    + "				and dd.customer_id = r.customer_id\n"
                    + "				and r.routestop_id = ?)))\n"
                    + "			and s.routecontrol_id = ? ";

            stmt = con.prepareStatement(sqlString);

            int idx = 1;
            stmt.setLong(idx++, statusPNCancelled);
            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, stop.getRouteControl().getID());

            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, statusWOCancelled);
            stmt.setLong(idx++, stop.getRouteControl().getID());

            // The third branch needs the stop id twice, once for the stop match and once for the
            // route stop subquery, plus the driving date and the SR status with code "10".
            stmt.setLong(idx++, stop.getID());
            stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
            stmt.setLong(idx++, statusSRCancelled);
            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, stop.getRouteControl().getID());

            rs = stmt.executeQuery();
            // Only the presence of a row matters, so at most one row is read.
            found = rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return found;
    }

    /**
     * This method clears the route stop of the WorkOrders on the given route
     * stop.
     *
     * @param fromRouteStopID
     * @throws ServerArchipelException
     */
    @Override
    public void updateRouteStopForMovedRouteStop(long fromRouteStopID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // Every work order on the route stop is detached from it. The user and timestamp of
            // the change are recorded on each row.
            String sqlStatement = " update workorder    set routestop_id = null, systemuser_id = ?, timestamp = ?  where routestop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(i++, fromRouteStopID);
            stmt.executeUpdate();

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

    /**
     * This method sets the stop number on the WorkOrders of the given Stop.
     *
     * @param stopID - long
     * @param stopnr - int
     * @throws ServerArchipelException
     */
    @Override
    public void updateWorkOrderForStopNumber(long stopID, int stopnr)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update workorder set "
                    + "stopnumber = ?,"
                    + "systemuser_id = ?,"
                    + "timestamp = ? "
                    + "where stop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // All work orders of the stop get the same stop number. The user and timestamp are
            // stamped on every row.
            stmt.setInt(1, stopnr);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, stopID);
            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * This method returns the employee name and number of the user that
     * created the work order
     *
     * @param creationUserID
     * @param workorderID
     * @return
     * @throws ServerArchipelException
     */
    public Employee getEmployeeNameNumber(long creationUserID, long workorderID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee emp = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select em.employee_id,em.employeenumber, em.name\n"
                    + "from workorder w, systemuser su\n"
                    + "     left outer join employee em on em.employee_id = su.employee_id\n"
                    + "where su.systemuser_id = w.creationuser_id\n"
                    + "and w.workorder_id = ?\n"
                    + "and w.creationuser_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workorderID);
            stmt.setLong(2, creationUserID);
            rs = stmt.executeQuery();

            // No matching work order or user leaves the result null. A user without a linked
            // employee also returns null, and this is detected through wasNull on the employee id.
            if (rs.next()) {
                long empID = rs.getLong(1);
                if (rs.wasNull()) {
                    return null;
                }

                emp = new Employee(empID);
                emp.setEmployeeNumber(rs.getLong(2));
                emp.setName(rs.getString(3));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // SQL errors are handled, and the method then reports no employee.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return emp;
    }

    /**
     * This method return true if a choosen origin from a work order is on
     * picklist
     *
     * @param workorderID long
     * @param origin int
     */
    @Override
    public boolean isWorkOrderOnPicklistForOrigin(long workorderID, int origin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee emp = null;
        String sqlStatement = null;

        try {
            // The count covers picklist line origins that point at any line of the work order on a
            // picklist of the given origin. Table name matching ignores case.
            String sqlString = " SELECT COUNT(*) "
                    + "   FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, PICKLIST PL "
                    + "  WHERE     PLO.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID"
                    + "   AND PL.PICKLIST_ID=PLL.PICKLIST_ID AND "
                    + "  UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
                    + "  AND PL.ORIGIN = ?  "
                    + "    AND EXISTS "
                    + "  (SELECT 1 "
                    + "           FROM WORKORDERLINE WOL "
                    + "          WHERE WOL.WORKORDER_ID = ? "
                    + "            AND WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID) ";


            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, origin);
            stmt.setLong(2, workorderID);
            rs = stmt.executeQuery();

            if (rs.next()) {

                // Any count above zero means the work order is on such a picklist. Zero rows, or
                // an SQL error, gives false.
                return rs.getLong(1) > 0;
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;

        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
}
