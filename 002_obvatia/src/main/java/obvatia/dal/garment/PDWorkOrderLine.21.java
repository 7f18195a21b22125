package obvatia.dal.garment;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * DAO for work order lines; every method runs on the connection bound to the current Transaction,
 * so it shares that transaction's commit or rollback.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine>
        implements IPDWorkOrderLine {

    private IPDFinishingMethod pdFinishingMethod;

    private IPDReasonCode pdReasonCode;

    private IPDQualityGrade pdQualityGrade;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Copies every work order line tied to the purchase request onto the purchase order line,
     * first plain lines, then emblem lines, in one transaction.
     */
    @Override
    public void updateWOLPurchaseOrderLine(long purchaseRequestID, long purchaseOrderLineID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            Timestamp today = new Timestamp(System.currentTimeMillis());

            // Insert-select: one row per workorderlinepurchreq row of the request, so a request
            // with no linked lines inserts nothing and raises no error.
            String sqlStatement = "insert into workorderlinepurchordline(workorderlinepurchordline_id, workorderline_id, purchaseorderline_id, qtyorderedstock, qtyordereddirectissue, systemuser_id, timestamp) "
                    + "  (select seq_workorderlinepurchordline.nextval, "
                    + "          wolpr.workorderline_id, "
                    + "          ?, "
                    + "          wolpr.requestedstock, "
                    + "          0, "
                    + "          ?, "
                    + "          ? "
                    + "     from workorderlinepurchreq wolpr "
                    + "    where wolpr.purchaserequest_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseOrderLineID);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, today);
            stmt.setLong(4, purchaseRequestID);
            stmt.executeUpdate();
            // Closed here because stmt is reassigned below; the finally block only sees the second
            // statement.
            DbUtils.close(stmt);

            // Emblem rows store NULL for the direct-issue quantity, while plain lines store 0 for
            // it.
            sqlStatement = "insert into workorderlineemblempoline(workorderlineemblempoline_id, workorderlineemblem_id, purchaseorderline_id, qtyorderedstock, qtyordereddirectissue, systemuser_id, timestamp) "
                    + "  (select seq_workorderlineemblempoline.nextval, "
                    + "          wolepr.workorderlineemblem_id, "
                    + "          ?, "
                    + "          wolepr.requestedstock, "
                    + "          ?, "
                    + "          ?, "
                    + "          ? "
                    + "     from workorderlineembpurchreq wolepr "
                    + "    where wolepr.purchaserequest_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseOrderLineID);
            // Types.NUMERIC matches the numeric column; setNull needs the SQL type.
            stmt.setNull(2, Types.NUMERIC);
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(4, today);
            stmt.setLong(5, purchaseRequestID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True when at least one work order line on the request is coded uniquely ('Y').
     */
    @Override
    public boolean existsUniqueWorkOrderLineForPR(long purchaseRequestID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(1) "
                    + "from workorderlinepurchreq wolpr, workorderline wol "
                    + "where wolpr.workorderline_id = wol.workorderline_id "
                    + "and wol.codeuniquely = 'Y' "
                    + "and wolpr.purchaserequest_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseRequestID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int i = rs.getInt(1);

                if (i > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Returns the quantity still to pick: the view's quantity minus what open pick lists already
     * hold for this line, stock type, grade and reservation.
     */
    @Override
    public int getDifferenceToPickForWorkOrderLine(long workOrderLineID, int stockType, long qgId, long srpgId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int toBePicked = 0;

        try {
            // Each open pick line origin counts toPick minus issued, cancelled and
            // pick-list-cancelled; nvl yields 0 when none match, so the full quantity is returned.
            String sqlStatement = "select t.QUANTITY - "
                    + "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) "
                    + "          from picklist pl, picklistline pll, picklistlineorigin plo "
                    + "         where pll.picklist_id = pl.picklist_id "
                    + "           and plo.picklistline_id = pll.picklistline_id "
                    + "           and plo.baselinetype = t.origin "
                    + "           and plo.baselinetable = ? "
                    + "           and plo.baselinetable_link_id = t.workorderline_id "
                    + "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?)) "
                    + "           and pll.stocktype = t.STOCKTYPE "
                    + "           and pll.stockreservationpergrade_id = t.STOCKRESERVATIONPERGRADE_ID) "
                    + "  from v_createpicklist t "
                    + " where t.workorderline_id = ? "
                    + " and t.STOCKTYPE = ? "
                    + " and t.QUALITYGRADE_ID = ? "
                    + " and t.STOCKRESERVATIONPERGRADE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Bind order must follow the placeholders: the subquery's four values come first, then
            // the four outer filters.
            stmt.setString(index++, "WORKORDERLINE");
            stmt.setString(index++, "PL");
            // Pick lists in status codes 40 or 60 of type PL are left out of the subtraction.
            stmt.setString(index++, "40");
            stmt.setString(index++, "60");
            stmt.setLong(index++, workOrderLineID);
            stmt.setInt(index++, stockType);
            stmt.setLong(index++, qgId);
            stmt.setLong(index++, srpgId);

            rs = stmt.executeQuery();

            // No row in v_createpicklist for these keys leaves the result at 0.
            if (rs.next()) {
                toBePicked = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return toBePicked;
    }

    /**
     * Returns IDs matching the criteria, or all lines when the criteria give no WHERE clause; null
     * only if the handler returns after a failure.
     */
    @Override
    public ArrayList<Long> getWorkOrderLineIDs(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> result = null;

        try {
            String sqlStatement = "SELECT WORKORDERLINE_ID\n"
                    + "  FROM WORKORDERLINE A\n"
                    + " WHERE 0 = 0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a WHERE clause was added, so the placeholder count
            // matches the SQL.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            result = new ArrayList<Long>();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;

    }

    // Sets the line's executedby to the highest value of its modifications or of its product size
    private void updateWorkOrderLineExecutedBy(long workOrderlineID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Fallback used when the select returns nothing usable.
            int execBy = 1;
            StringBuilder sbExec = new StringBuilder();
            // The IDs are concatenated into the SQL rather than bound; they are longs, so only
            // digits reach the text.
            sbExec
                    .append("(select nvl(max(m.executedby), 1)  ")
                    .append("  from workorderlinemodification wolm, modification m  ")
                    .append("  where  wolm.workorderline_id =   ")
                    .append(workOrderlineID + "")
                    .append("   and m.modification_id = wolm.modification_id) ")
                    .append(" ")
                    .append("union ")
                    .append("( ")
                    .append(" select decode ( ps.executedby, 0 , greatest (sd.executedby, 1),  ps.executedby ) ")
                    .append(" from workorderline wol, productsize ps, sizedefinition sd ")
                    .append(" where wol.product_link_id=ps.product_id ")
                    .append(" and ps.sizedefinition_id=wol.sizedefinition_link_id  ")
                    .append(" and ps.sizedefinition_id=sd.sizedefinition_id ")
                    .append(" and wol.workorderline_id =   ")
                    .append(workOrderlineID + "")
                    .append(" ) ")
                    .append("order by 1 desc ");

            String sqlExec = sbExec.toString();

            // Non-numeric or missing results fall back to 1.
            execBy = ABSUtil.toInt(
                    selectOneColumnGeneric(Transaction.getConnection(), sqlExec), 1);

               String sqlStatement = " update workorderline wolupd "
                       + "   set wolupd.executedby = ? "
                       + " where wolupd.workorderline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, execBy);
            stmt.setLong(2, workOrderlineID);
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

    /**
     * Checks purchase links for one order, one line, or both; a negative woID or wolID drops that
     * filter, so both negative scans all lines.
     */
    @Override
    public boolean linkedToPurchReqOrPurchOrder(long woID, long wolID,
            boolean checkPRLink,
            boolean checkPOLink,
            boolean checkBoth)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = new StringBuilder(
                    "select max(nvl(wol.purchaseorderline_id, 0)), "
                    + " max(nvl(wol.purchaserequest_id, 0)) "
                    + " from workorderline wol, workorder wo "
                    + " where wo.workorder_id = wol.workorder_id ")
                    .append(woID >= 0 ? " and wo.workorder_id = ? " : "")
                    .append(wolID >= 0 ? " and wol.workorderline_id = ?" : "")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            if (woID >= 0) {
                stmt.setLong(i++, woID);
            }

            if (wolID >= 0) {
                stmt.setLong(i++, wolID);
            }

            rs = stmt.executeQuery();

            if (rs.next()) {
                // checkBoth needs a PO link and a PR link together; otherwise PO is checked before
                // PR, each only when its flag is set.
                if (!checkBoth) {
                    if (checkPOLink && rs.getLong(1) != 0) {
                        return true;
                    } else if (checkPRLink && rs.getLong(2) != 0) {
                        return true;
                    }
                } else // check BOTH
                 if (rs.getLong(1) != 0 && rs.getLong(2) != 0) {
                        return true;
                    }
            }

            // Closed before reuse because rs and stmt are reassigned; an exception before here
            // leaves them to the finally block.
            rs.close();
            stmt.close();

            // Second pass looks at the link tables instead; unlike the first pass it returns one
            // row per line and only the first row is examined.
            sqlStatement = new StringBuilder(
                    "select (select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), "
                    + " (select count(1) from workorderlinepurchreq wolpr where wolpr.workorderline_id = wol.workorderline_id) "
                    + " from workorderline wol, workorder wo "
                    + " where wo.workorder_id = wol.workorder_id ")
                    .append(woID >= 0 ? " and wo.workorder_id = ? " : "")
                    .append(wolID >= 0 ? " and wol.workorderline_id = ?" : "")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            i = 1;
            if (woID >= 0) {
                stmt.setLong(i++, woID);
            }

            if (wolID >= 0) {
                stmt.setLong(i++, wolID);
            }

            rs = stmt.executeQuery();

            if (rs.next()) {
                if (!checkBoth) {
                    if (checkPOLink && rs.getLong(1) != 0) {
                        return true;
                    } else if (checkPRLink && rs.getLong(2) != 0) {
                        return true;
                    }
                } else // check BOTH
                 if (rs.getLong(1) != 0 && rs.getLong(2) != 0) {
                        return true;
                    }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Finds the line on the work order for this product, size, unique-coding flag and grade whose
     * reason code equals the order's; null when none.
     */
    @Override
    public WorkOrderLine getWOLForCancelPO(long workOrderID, long productID, long sizeDefinitionID,
            boolean codeUniquely, long qualityGradeID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrderLine wol = null;

        try {
            String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED " +
            " FROM WORKORDERLINE WOL, WORKORDER WO " +
            " WHERE " +
            " WOL.WORKORDER_ID = ? " +
            " AND WOL.PRODUCT_LINK_ID = ? " +
            " AND WOL.SIZEDEFINITION_LINK_ID = ? " +
            " AND WOL.REASONCODE_ID = WO.REASONCODE_ID " +
            " AND WOL.WORKORDER_ID=WO.WORKORDER_ID " +
            " AND WOL.CODEUNIQUELY =? " +
            " AND WOL.REQUESTEDGRADE_ID = ?\t";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setString(idx++, codeUniquely ? "Y" : "N");
            stmt.setLong(idx++, qualityGradeID);
            rs = stmt.executeQuery();

            // Only the first matching row is used if several match.
            if (rs.next()) {
                wol = new WorkOrderLine();
                int index = 1;
                wol.setID(rs.getLong(index++));
                wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                wol.setQuantityOrdered(rs.getInt(index++));
                wol.setQuantityFilled(rs.getInt(index++));
                wol.setQuantityCancelled(rs.getInt(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wol;
    }

    /**
     * Returns the customer activity's internal processing unit, or its process unit when that is
     * null; -1 when no customer activity matches.
     */
    @Override
    public long getProcessingBusinessUnitForWOL(long workOrderLineID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long buID = -1;

        try {
            String sqlStatement = " SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID) " +
            " FROM WORKORDERLINE WOL, WORKORDER WO, CUSTOMER C, PRODUCT P, " +
            "      PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA " +
            " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
            " AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
            " AND C.CUSTOMER_ID = CA.CUSTOMER_ID " +
            " AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " +
            " AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
            " AND PG.ACTIVITY_ID = A.ACTIVITY_ID " +
            " AND A.ACTIVITY_ID = CA.ACTIVITY_ID " +
            " AND WOL.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                buID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return buID;
    }

    /**
     * Prewash flag for a new line: customer product list value when one exists, else the product's
     * ALLOWPREWASH, defaulting to 0.
     */
    @Override
    public int calculateWOLPrewash(long woOrigin, Date wolExpectedDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
            throws ServerArchipelException {
        int wolPrewash = 0;
        int productPrewash = 0;
        int prewashForGarments = AppServer.getIntSettingValue("PREWASHFORGARMENTS");
        boolean isPrewashForGarmentsDefault = AppServer.getInstance()
                .isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS");
        if (customerID > 0) { // customer present
            ProductListPerCustomer plpc = null;
            // With a customer, prewash is off outright when the setting is 0 and explicitly set,
            // not just a default.
            if (prewashForGarments == 0 && !isPrewashForGarmentsDefault) {
                return wolPrewash;
            }
            try {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(wolExpectedDate, customerID, productID,
                        sizeDefinitionID, finishingMethodID, -1, false, true);
                if (plpc != null) {
                    wolPrewash = plpc.getAllowPreWash();
                } else {
                    productPrewash = ABSUtil.toInt(HelperService.getObjectByCode("PRODUCT", "ALLOWPREWASH", 1,
                            new String[]{"PRODUCT_ID"}, new Long[]{productID}), 0);
                    return productPrewash;
                }
            } catch (ServerArchipelException e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }
        } else { // no customer
            productPrewash = ABSUtil.toInt(HelperService.getObjectByCode("PRODUCT", "ALLOWPREWASH", 1,
                    new String[]{"PRODUCT_ID"}, new Long[]{productID}), 0);
            return productPrewash;
        }
        return wolPrewash;
    }

    /**
     * Sum of back-ordered quantity; SUM over no rows is NULL, which getLong reads as 0.
     */
    @Override
    public long getBackOrderQtyForWOL(long wolID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long backOrderQty = 0;
        try {
            String sqlStatement = "SELECT SUM(bo.quantity) "
                    + "FROM backorderwol bo "
                    + "WHERE bo.workorderline_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wolID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                backOrderQty = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return backOrderQty;
    }

    /**
     * Linked when any back order of the line has an execution that has a requisition.
     */
    @Override
    public boolean isWOLLinkedToPurchaseRequisition(long workOrderLineID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean linked = false;

        try {
            String sqlStatement = " SELECT COUNT(1) \n"
                    + "  FROM BACKORDERWOL            BO, \n"
                    + "       BACKORDEREXECUTIONWOL   BOE, \n"
                    + "       BACKORDERREQUISITIONWOL BOR \n"
                    + " WHERE BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID \n"
                    + "   AND BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID \n"
                    + "   AND BO.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    linked = true;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return linked;
    }

    /**
     * Builds and stores a replenishment line copying product, size and grade from the requisition,
     * with the order's reason code.
     */
    @Override
    public WorkOrderLine createWOLReplenishmentForPurchaseRequisition(PurchaseRequisition pr,
            WorkOrder wo, int qtyAdjustment, long replenishmentFinMethodID)
            throws ServerArchipelException {
        WorkOrderLine wol = null;
        try {
            wol = new WorkOrderLine();
            wol.setProduct(pr.getProduct());
            wol.setSizeDefinition(pr.getSizeDefinition());
            wol.setRequestedGrade(pr.getRequestedGrade());
            wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID));
            wol.setQuantityOrdered(qtyAdjustment);
            wol.setReasonCode(wo.getReasonCode());
            wol.setWorkOrder(wo);
            // Numbering continues from the order's current maximum; two concurrent callers can
            // read the same maximum.
            int replenishmentSeq = getMaxReplenishmentSeq(wol.getWorkOrder().getID());
            wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);

            wol.setID(create(wol));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return wol;
    }

    /**
     * Turns the given line into a high-priority replenishment line and stores it; the passed
     * object itself is changed and returned.
     */
    @Override
    public WorkOrderLine createWOLForReplenishment(WorkOrderLine wol) throws ServerArchipelException {
        try {
            long reasonCodeID = pdReasonCode.getReasonCodeIDForStockReplenishment();
            long replenishmentFinMethodID = pdFinishingMethod.getFinishingMethodIDForStockReplenishment();
            QualityGrade gradeNew = pdQualityGrade.getQualityGradeForHighPriority(true, false);
            int replenishmentSeq = getMaxReplenishmentSeq(wol.getWorkOrder().getID());
            wol.setRequestedGrade(gradeNew);
            wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID));
            wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
            wol.setReasonCode(new ReasonCode(reasonCodeID));
            wol.setID(create(wol));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return wol;
    }

    /**
     * Highest replenishment number on the order; a NULL maximum or no lines reads as 0, so the
     * first replenishment gets 1.
     */
    @Override
    public int getMaxReplenishmentSeq(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " SELECT MAX(A.REPLENISHMENTSEQUENCENUMBER)  FROM WORKORDERLINE A  WHERE A.WORKORDER_ID = ? ";
        int replSeq = 0;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                replSeq = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return replSeq;
    }

}
