package obvatia.dal.garment;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    @Override
    public ArrayList getPurchaseWorkOrderLinesWebSrv(long purchaseOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "select w.workorderline_id from workorderline w where w.purchaseorderline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseOrderLineID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Only the ID is filled in on each returned line; no other fields are loaded.
                WorkOrderLine line = new WorkOrderLine();
                line.setID(rs.getLong(1));
                al.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     *
     * @param pickListID picklist whose active stock work order lines are updated
     */
    @Override
    public int updateIssuedQuantitiesForActiveStockPicking(long pickListID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int noOfRecs = 0;
        try {
            //update workorderline for active stock
            String sqlStatement = " UPDATE WORKORDERLINE WOL " + "  SET   WOL.QUANTITYFILLED = DECODE( "
                    + "                      (SELECT WO.ORIGIN FROM WORKORDER WO WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID), " + 10 + ", "
                    + "                        WOL.QUANTITYFIRSTDELIVERY, (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) ) " + " WHERE WOL.WORKORDERLINE_ID IN " + " (SELECT WOL.WORKORDERLINE_ID "
                    + " FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO "
                    + "    WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID   AND WO.WORKORDER_ID = WOL.WORKORDER_ID "
                    + " AND PLLAS.PICKLIST_ID = ? "
                    + "   AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) " + "   AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                    + "   AND PLOAS.BASELINETYPE = WO.ORIGIN "
                    + ")  ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, pickListID);
            stmt.setString(idx++, "WORKORDERLINE");

            noOfRecs = stmt.executeUpdate();

            if (logger.isDebugEnabled()) {
                logger.debug(" UPDATE WOL FOR ACTIVE STOCK, rows updated = " + noOfRecs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        } // end finally

        return noOfRecs;
    }

    /**
     * This method will find serial numbers which are reserved for stockpicking
     *
     * @param woID
     * @return ArrayList of [Long:srgID, Integer:quantity], empty if there are
     * no serial numbers selected for picking
     */
    @Override
    public ArrayList getSRGForPickedSN(long woID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = new ArrayList();

        try {
            // Baseline type 6 and the table name WORKORDERLINE restrict the match to picklist
            // origins created from work order lines of that type.
            String sqlStatement = "select pl.stockreservationpergrade_id, po.qtypicked " + "  from  workorderline wol, picklistlineorigin po, picklistline pl " + " where  po.baselinetype = "
                    + 6 + " " + "  and po.baselinetable_link_id=wol.workorderline_id " + "   and po.baselinetable='WORKORDERLINE' "
                    + "   and pl.picklistline_id = po.picklistline_id " + "   and wol.workorderline_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, woID);

            rs = stmt.executeQuery();
            // Only the first matching row is read, so the result list holds at most one [srgID,
            // quantity] pair even when several picklist lines match.
            if (rs.next()) {
                ArrayList result1 = new ArrayList(2);
                result1.add(rs.getLong(1));
                result1.add(rs.getInt(2));

                result.add(result1);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        } // end finally

        return result;
    } // end public long getSRGForPickedSN(long woID)

    /**
     * This method will check if workorderline is linked/related to any
     * picklist/picklistline which is in desired state
     *
     * @param workOrderLineID
     * @param possibleStatuses picklist status codes to match, or null for any status
     * @return true if at least one such picklist line exists
     */
    @Override
    public boolean isWorkOrderLineLinkedToPickList(long workOrderLineID, ArrayList possibleStatuses) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;

        try {
            String sqlStatement = new StringBuilder(" SELECT COUNT(*) ").append(" FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P ")
                    .append((possibleStatuses != null) ? ", STATUS S " : "").append(" WHERE WOL.WORKORDERLINE_ID = ? ").append("        AND PLO.BASELINETABLE = ? ")
                    .append("        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ").append("        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID ")
                    .append("        AND PL.PICKLIST_ID = P.PICKLIST_ID ").append((possibleStatuses != null) ? new StringBuilder(" AND S.STATUS_ID = P.STATUS_ID AND S.STATUSTYPE='PL' AND ")
                    .append(ABSUtil.prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size())).toString() : "").toString();

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, workOrderLineID);
            stmt.setString(idx++, "WORKORDERLINE");
            if (possibleStatuses != null) {
                for (int i = 0; i < possibleStatuses.size(); i++) {
                    stmt.setString(idx++, "" + possibleStatuses.get(i));
                }
            }

            rs = stmt.executeQuery();

            // COUNT(*) always returns exactly one row, so the result of next() is not checked.
            rs.next();
            if (rs.getInt(1) > 0) {
                result = true;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        } // end finally

        return result;
    } // end public boolean isWorkOrderLineLinkedToPickList(long workOrderLineID)

    /**
     *
     * @param workOrderID FO
     * @param productID P@P WO
     * @param sizeDefinitionID : Size
     * @param qualityGradeID : Requested Grade of FO
     * @return WorkOrderLine BY finished FO(p@p wo) ; with that requested grade
     * priority or a higher priority value
     */
    @Override
    public WorkOrderLine getStockDeliveryLine(long workOrderID, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        WorkOrderLine wol = null;

        try {
            // The requested grade is loaded only to get its priority. Lines are then taken whose
            // grade priority is equal to it or numerically higher.
            QualityGrade qq = new QualityGrade(qualityGradeID);
            genericLoadInfo(qq);

            String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, Q.PRIORITY " + " FROM WORKORDERLINE WOL, QUALITYGRADE Q " + " WHERE  WOL.WORKORDER_ID = ? "
                    + " AND WOL.PRODUCT_LINK_ID = ? " + " AND WOL.SIZEDEFINITION_LINK_ID = ? " + " AND WOL.REQUESTEDGRADE_ID = Q.QUALITYGRADE_ID " + " AND Q.PRIORITY >= ? "
                    + // same priority or a higher priority value
                    " ORDER BY Q.PRIORITY ASC";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setInt(idx++, qq.getPriority());

            rs = stmt.executeQuery();
            // If no line matches, null is returned.
            if (rs.next()) {
                wol = new WorkOrderLine();
                int index = 1;
                wol.setID(rs.getLong(index++));
                wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        } // end finally

        return wol;
    } // end public WorkOrderLine getStockDeliveryLine(long workOrderID, long productID, long sizeDefinitionID, long qualityGradeID)

    @Override
    public int updateQtyFilledForActiveStock(ArrayList workOrderLineIDs) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int noOfRecs = 0;

        try {
            // The same ID list drives both the row filter and the correlated subquery. Each work
            // order line therefore gets the sum over every listed line, not only its own, and
            // lines with no open picks are set to 0 through NVL. For example, with open picks of 5
            // and 3 on two listed lines, both lines are set to 8.
            String sqlStatement = new StringBuilder(" UPDATE WORKORDERLINE WOL SET WOL.QUANTITYFILLED =  ").append("(SELECT NVL(SUM(PLLOAS.QTYTOPICK-PLLOAS.QTYPICKED), 0) FROM PICKLISTLINEORIGINAS PLLOAS    WHERE ")
                    .append(ABSUtil.prepareConditionsForOptimizedSqlIn("PLLOAS.BASELINETABLE_LINK_ID", workOrderLineIDs)).append("     AND PLLOAS.BASELINETABLE='").append("WORKORDERLINE")
                    .append("' ").append("     AND PLLOAS.BASELINETYPE=").append(6).append("  ) ").append("WHERE ")
                    .append(ABSUtil.prepareConditionsForOptimizedSqlIn("WOL.WORKORDERLINE_ID", workOrderLineIDs)).toString();
            stmt = con.prepareStatement(sqlStatement);
            noOfRecs = stmt.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder(" UPDATE WOL.QUANTITYFILLED FOR ACTIVE STOCK, rows updated = ").append(noOfRecs).toString());
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

        return noOfRecs;
    }

    /**
     * This method will release the reserved quantities on the srg records and
     * remove the reservations of the workorderline
     *
     * @param workOrderLineID
     */
    @Override
    public void removeWorkOrderlineReservationsForWOL(long workOrderLineID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {
            String sqlSrg = "SELECT WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, SUM(WOLR.QUANTITY) \n"
                    + "FROM WORKORDERLINERESERVATION WOLR \n"
                    + "WHERE WOLR.WORKORDERLINE_ID = ? \n"
                    + "GROUP BY WOLR.STOCKRESERVATIONPERGRADE_ID,WOLR.STOCKTYPE  ";
            stmt = con.prepareStatement(sqlSrg);
            stmt.setLong(1, workOrderLineID);

            rs = stmt.executeQuery();
            int previousType = 0;
            int type;
            while (rs.next()) {
                type = rs.getInt(2);
                // The update statement is only rebuilt when the stock type differs from the
                // previous row. previousType starts at 0, so the first row always builds one,
                // which means a real type of 0 would reach setInt below with stmtUpdate still
                // null. Rows are grouped by SRG and type but not ordered, so the type may change
                // back and forth, and each change prepares a new statement.
                if (previousType != type) {
                    String sqlQuantity = "UPDATE STOCKRESERVATIONPERGRADE SRG SET ";
                    if (type == 1) {
                        sqlQuantity += " SRG.QTYNONUNIQUERESERVED = SRG.QTYNONUNIQUERESERVED - ? \n";
                    } else if (type == 2) {
                        sqlQuantity += " SRG.QTYUNIQUERESERVED = SRG.QTYUNIQUERESERVED - ? \n";
                    } else {
                        // Type 1 is the non-unique bucket and type 2 the unique one. Every other
                        // STOCKTYPE value falls through here and is subtracted from the "with
                        // modification" bucket, so a newly added stock type would silently reduce
                        // that column.
                        sqlQuantity += " SRG.QTYUNIQUEWIITHMODIFRESERVED = SRG.QTYUNIQUEWIITHMODIFRESERVED - ? \n";
                    }
                    sqlQuantity += " WHERE SRG.STOCKRESERVATIONPERGRADE_ID = ?  ";
                    // Closes the statement prepared for the previous type before replacing it, so
                    // that only the newest one is left for the finally block to close.
                    DbUtils.close(stmtUpdate);
                    stmtUpdate = con.prepareStatement(sqlQuantity);
                    previousType = type;
                }
                // The summed reserved quantity is subtracted from the matching SRG column.
                // Grouping by SRG and type means each SRG bucket is reduced once per call, not
                // once per reservation row.
                stmtUpdate.setInt(1, rs.getInt(3));
                stmtUpdate.setLong(2, rs.getLong(1));
                stmtUpdate.executeUpdate();
            }
            //we should close stmt here explicitly because we could not do it in try block
            // when we re-create stmt and DbUtil.close(stmt) will close lates created stmt, not first
            DbUtils.close(rs, stmt);

            // at the end remove workorderlinereservations.
            String sqlStatement = "DELETE FROM WORKORDERLINERESERVATION WOLR WHERE WOLR.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderLineID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpdate);
        }
    }

    /**
     * This method will return WO number for given workorderline
     *
     * @param wolID
     * @return WO number, or -1 if not found
     */
    @Override
    public long getParentWONumber(long wolID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        // -1 is returned when the line does not exist or when the query fails after its error is
        // handled.
        long woNumber = -1;

        try {
            sqlStatement = " select wo.workordernumber "
                    + "  from workorderline wol, workorder wo "
                    + "  where wol.workorder_id = wo.workorder_id "
                    + "  and wol.workorderline_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wolID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                woNumber = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        } // end finally

        return woNumber;
    }

    /**
     * This method will return WO ID for given workorderline
     *
     * @param wolID
     * @return WO ID, or -1 if not found
     */
    @Override
    public long getParentWOID(long wolID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        long woID = -1;

        try {
            sqlStatement = " select wo.workorder_id "
                    + "  from workorderline wol, workorder wo "
                    + "  where wol.workorder_id = wo.workorder_id "
                    + "  and wol.workorderline_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wolID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                woID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        } // end finally

        return woID;
    }

    /**
     * This method will return sales employee for given p@p WO: workOrderID, productID,
     * sizeDefinitionID, finishingMethodID, requestedGradeID and its index
     *
     * @param p_woID
     * @param p_prodID
     * @param p_sizeID
     * @param p_fmID
     * @param p_RegGradeID
     * @param p_idx
     * @return the sales employee, or null if none is found
     */
    @Override
    public Employee findSalesEmployeeForCredit(long p_woID, long p_prodID, long p_sizeID, long p_fmID, long p_RegGradeID, int p_idx) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        long salesEmplID = -1;
        Employee employee = null;

        try {
            // -1 in any key is treated as "not given", and null is returned without running a
            // query.
            if (p_prodID == -1 || p_sizeID == -1 || p_fmID == -1 || (p_RegGradeID == -1) || (p_woID == -1)) {
                return null;
            }
            // p_idx is placed directly into the column name, so it must match an existing
            // salesemployeeN_id column or the statement fails.
            sqlStatement = new StringBuilder(" select wol.salesemployee").append(p_idx).append("_id  ").append("        from workorderline wol   ").append("        where wol.workorder_id = ? ")
                    .append("        and wol.product_link_id  = ? ").append("        and wol.sizedefinition_link_id = ? ").append("        and wol.finishingmethod_id = ?")
                    .append("        and wol.requestedgrade_id = ? ").toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, p_woID);
            stmt.setLong(2, p_prodID);
            stmt.setLong(3, p_sizeID);
            stmt.setLong(4, p_fmID);
            stmt.setLong(5, p_RegGradeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                salesEmplID = rs.getLong(1);
                // A null or non-positive employee ID means no sales employee is assigned, and the
                // method returns null.
                if (salesEmplID > 0) {
                    try {
                        employee = new obvatia.bl.plant.Employee(salesEmplID);
                        genericLoad(employee);
                    } catch (Exception ex) {
                        employee = null;
                        ExceptionHandlerServer.addToLog(new StringBuilder("\n not found employee : for  salesEmplID = ").append(salesEmplID)
                                .toString());
                    }
                }
            } // end on rs.next()
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            employee = null;
        } finally {
            DbUtils.close(rs, stmt);

        } // end finally
        return employee;
    } // end public Employee findSalesEmployeeForCredit(long p_woID, long p_prodID, long p_sizeID, long p_fmID, long p_RegGradeID, int p_idx)

} // end class PDWorkOrderLine
