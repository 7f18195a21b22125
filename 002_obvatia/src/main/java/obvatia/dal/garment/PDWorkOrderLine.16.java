package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for work order lines. Every method takes its connection from
 * Transaction.getConnection(), so statements run inside the caller's transaction. Statements are
 * closed here, but the connection is never closed here.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    private IPDFinishingMethod pdFinishingMethod;

    /**
     * Adds nrIssuedItems to an existing line that matches the work order, product, size, grade,
     * reason code and code-uniquely flag, or creates that line when none matches. Example: a
     * matching line at 10 ordered and 10 filled, pushed with nrIssuedItems 3, ends at 13 and 13.
     * Errors go to ExceptionHandlerServer, and the method returns null if it cannot load or create
     * the line.
     */
    @Override
    public WorkOrderLine createOrUpdateWOLForPushOrder(WorkOrder wo, int nrIssuedItems, long productID,
            long sizeID, long finMethID, long gradeID, boolean codeUniquely, long rentalQtyAdjustmentId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        WorkOrderLine wol = null;
        int linesUpdated = 0;
        PreparedStatement stmt = null;
        try {
            StringBuilder sqlStatement = new StringBuilder(
                    " UPDATE WORKORDERLINE WOL SET WOL.QUANTITYORDERED = WOL.QUANTITYORDERED + ?, \t\t\t\t\t\t\t\t\t\t\t        WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?, \t\t\t\t\t\t\t\t\t\t\t        WOL.SYSTEMUSER_ID = ?, \t\t\t\t\t\t\t\t\t\t\t        WOL.TIMESTAMP = ? \t\t\t\t\t\t\t\t\t\t\t    WHERE WOL.WORKORDER_ID = ?  \t\t\t\t\t\t\t\t\t\t\t        AND WOL.PRODUCT_LINK_ID = ?   \t\t\t\t\t\t\t\t\t\t\t        AND WOL.SIZEDEFINITION_LINK_ID = ?   \t\t\t\t\t\t\t\t\t\t\t        AND WOL.REQUESTEDGRADE_ID = ?   \t\t\t\t\t\t\t\t\t\t\t        AND  WOL.REASONCODE_ID = ?                              \tAND WOL.CODEUNIQUELY = ?   "
            );

            // The rental adjustment filter is only added when the id is positive. With zero or a
            // negative id, rows are matched whatever their adjustment, so a line tied to an
            // adjustment can also take the increment.
            sqlStatement.append((rentalQtyAdjustmentId > 0) ? "\tAND WOL.RENTALQTYADJUSTMENT_ID = ?   " : " ");

            // Update quantity ordered and quantity filled with @nrIssuedItems
            stmt = con.prepareStatement(sqlStatement.toString());

            // The bind order must follow the placeholders in the SQL above: both quantities, user,
            // timestamp, the five key columns, then the optional adjustment id last.
            int idx = 1;
            stmt.setInt(idx++, nrIssuedItems);
            stmt.setInt(idx++, nrIssuedItems);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, wo.getID());
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, gradeID);
            stmt.setLong(idx++, wo.getReasonCode().getID());
            stmt.setString(idx++, codeUniquely ? "Y" : "N");
            if (rentalQtyAdjustmentId > 0) {
                stmt.setLong(idx++, rentalQtyAdjustmentId);
            }

            linesUpdated = stmt.executeUpdate();

            // Zero rows updated is the only signal that the line does not exist yet. More than one
            // matching row would all be incremented, and the lookup below returns only the first.
            if (linesUpdated < 1) { // no such line yet, so create it

                // Passing -1 lets create() generate the id.
                wol = new WorkOrderLine(-1);
                wol.setWorkOrder(wo);
                wol.setProduct(new Product(productID));
                wol.setSizeDefinition(new SizeDefinition(sizeID));

                // Without a given finishing method (-1), use the one with
                // the lowest ID.
                finMethID = (finMethID == -1)
                        ? pdFinishingMethod.getFinishingMethodMinID()
                        : finMethID;
                wol.setFinishingMethod(new FinishingMethod(finMethID));

                wol.setRequestedGrade(new QualityGrade(gradeID));
                wol.setReasonCode(wo.getReasonCode());
                //have unique containers for push orders
                wol.setCodeUniquely(true);
                // Ordered and filled both start at the issued count, because a push issues goods
                // that are already there.
                wol.setQuantityOrdered(nrIssuedItems);
                wol.setQuantityFilled(nrIssuedItems);
                // The completion date is left open, set to the application's maximum date.
                wol.setCompletionDate(ABSUtil.getABSMaxDate());

                if (rentalQtyAdjustmentId > 0) {
                    wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentalQtyAdjustmentId));
                }

                wol.setExpectedDate(wo.getExpectedCompleteDate());

                // create the instance of work order line
                try {
                    // the new line, generate an id
                    this.create(wol);
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.handle(sae);
                }
            } else {
                // The line was updated in place, so reload it with the same key to return its
                // current values. Pass the rental adjustment id through unchanged so the lookup
                // uses the same filter as the UPDATE.
                wol = getWorkOrderLineByUniqueIndex(wo.getID(), productID, sizeID, gradeID, wo.getReasonCode().getID(), codeUniquely, rentalQtyAdjustmentId);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return wol;

    }

    /**
     * Finds a line by the key used for push orders. Returns null when no row matches or when an
     * error is reported. If several rows match, the first one the database returns is used.
     */
    public WorkOrderLine getWorkOrderLineByUniqueIndex(long workOrderID, long productID, long sizeID,
            long gradeID, long reasonCodeID, boolean codeUniquely, long rentalQtyAdjustmentId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            StringBuilder sqlStatement = new StringBuilder(
                    " SELECT WOL.WORKORDERLINE_ID "
                    + " FROM WORKORDERLINE WOL     "
                    + " WHERE WOL.WORKORDER_ID = ?      "
                    + " AND WOL.PRODUCT_LINK_ID = ?       "
                    + " AND WOL.SIZEDEFINITION_LINK_ID = ?       "
                    + " AND WOL.REQUESTEDGRADE_ID = ?       "
                    + " AND  WOL.REASONCODE_ID = ?     "
                    + " AND WOL.CODEUNIQUELY = ?   ");

            // This must stay in step with the optional filter in createOrUpdateWOLForPushOrder.
            // Without it, the lookup could return a different line than the one that was updated.
            sqlStatement.append((rentalQtyAdjustmentId > 0) ? " AND WOL.RENTALQTYADJUSTMENT_ID = ?   " : " ");

            stmt = con.prepareStatement(sqlStatement.toString());

            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, gradeID);
            stmt.setLong(idx++, reasonCodeID);
            stmt.setString(idx++, codeUniquely ? "Y" : "N");

            if (rentalQtyAdjustmentId > 0) {
                stmt.setLong(idx++, rentalQtyAdjustmentId);
            }

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            // Only the id comes from the query; load() fills in the rest of the line.
            WorkOrderLine line = new WorkOrderLine(rs.getLong(1));
            this.load(line);
            return line;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Loads the work order lines of a work order for an issue push, limited to
     * one stock transfer header when one is given.
     *
     * @param parentID the work order id
     * @param sthID the stock transfer header id, or -1 for none
     * @return the loaded work order lines
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public ArrayList<WorkOrderLine> getLinesForPushNU(long parentID, long sthID) throws ServerArchipelException {

        ArrayList<WorkOrderLine> al = new ArrayList<>();
        String sqlStatement = null;

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {

            int index = 1;

            // The statement text depends on sthID, so the placeholders in it change. The binds
            // below must match it: five language ids, then sthID only when it is greater than -1,
            // then the work order id.
            sqlStatement = this.getSelectAllForIssuePush(sthID);

            stmtLoadAll = con.prepareStatement(sqlStatement);

            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Product description
            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Size description
            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Finishing Method description
            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Quality Grade description
            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Reason Code description
            if (sthID > -1) {
                stmtLoadAll.setLong(index++, sthID);
            }
            stmtLoadAll.setLong(index++, parentID);

            rs = stmtLoadAll.executeQuery();

            int idx;
            long id;

            // Columns are read strictly in select order through idx. Adding or reordering a column
            // in getSelectAllForIssuePush means changing these reads to match.
            while (rs.next()) {
                idx = 1;
                id = rs.getLong(idx++);
                WorkOrderLine workorderline = new WorkOrderLine(id);
                long id2 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setWorkOrder(null);
                } else {
                    workorderline.setWorkOrder(new WorkOrder(id2));
                }
                workorderline.setProduct(new Product(rs.getLong(idx++)));
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                long id5 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setFinishingMethod(null);
                } else {
                    workorderline.setFinishingMethod(new FinishingMethod(id5));
                }
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
                long id7 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setReasonCode(null);
                } else {
                    workorderline.setReasonCode(new ReasonCode(id7));
                }
                workorderline.setQuantityOrdered(rs.getInt(idx++));
                workorderline.setCompletionDate(rs.getDate(idx++));
                workorderline.setCodeUniquely(("Y".equals(rs.getString(idx++))) ? true : false);
                workorderline.setInstructions(rs.getString(idx++));
                workorderline.setQuantityFilled(rs.getInt(idx++));
                workorderline.setQuantityPendingOrder(rs.getInt(idx++));
                workorderline.setQuantityCancelled(rs.getInt(idx++));
                workorderline.setSystemUserID(rs.getLong(idx++));
                workorderline.setTimestamp(rs.getTimestamp(idx++));

                //SUBLOADS
                workorderline.getProduct().setCode(rs.getString(idx++));

                workorderline.getProduct().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                workorderline.getSizeDefinition().setCode(rs.getString(idx++));

                workorderline.getSizeDefinition().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                // The finishing method and reason code may have been set to null above when their
                // ids were null. These sub-loads then fail for that row, and the error goes to the
                // handler, so the list stops at the rows read before it.
                workorderline.getFinishingMethod().setCode(rs.getString(idx++));

                workorderline.getFinishingMethod().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                workorderline.getRequestedGrade().setCode(rs.getString(idx++));

                workorderline.getRequestedGrade().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                workorderline.getReasonCode().setCode(rs.getString(idx++));

                workorderline.getReasonCode().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                workorderline.getRequestedGrade().setPriority(rs.getInt(idx++));
                workorderline.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
                // These flag columns are compared by calling equals on the string, so a null value
                // ends the loop through the handler.
                workorderline.getProduct().setRecordPassiveStock(rs.getString(idx++).equals("Y"));
                workorderline.getProduct().setTypeOfMerchandise(rs.getInt(idx++));

                String stockCategoryDefect = (rs.getString(idx++));
                String prodCategoryDefect = (rs.getString(idx++));
                workorderline.getProduct().setUseGradeCategoryDefect(stockCategoryDefect.equals("Y") && prodCategoryDefect.equals("Y"));

                // The value read here overwrites the pending-order quantity read earlier. A SQL
                // null becomes -999, so callers can tell "no value" apart from zero.
                int received = rs.getInt(idx++);
                workorderline.setQuantityPendingOrder((rs.wasNull() ? -999 : received));

                // The quantity to receive is stored in the returned quantity. A SQL null becomes
                // -999 here as well.
                int toReceive = rs.getInt(idx++);
                workorderline.setQuantityReturned((rs.wasNull() ? -999 : toReceive));

                long stockTransferLineID = rs.getLong(idx++);
                // Without a stock transfer line, a placeholder with id -1 is used, so the
                // sub-fields below can still be set.
                workorderline.setPurchaseOrderLine((rs.wasNull() ? new PurchaseOrderLine(-1) : new PurchaseOrderLine(stockTransferLineID)));
                // A database value of 0 marks the item as unique.
                workorderline.getPurchaseOrderLine().setUniqueitem(rs.getInt(idx++) == 0);
                workorderline.getPurchaseOrderLine().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                workorderline.getPurchaseOrderLine().getQualityGrade().setCode(rs.getString(idx++));

                // This needs the work order to be set, which fails if the WORKORDER_ID column was
                // null.
                workorderline.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));

                long debtorID = rs.getLong(idx++);
                // Each optional customer link is kept as an object with id -1 instead of null, so
                // callers can read it without a null check.
                workorderline.getWorkOrder().getCustomer().setDebtor(new Debtor(rs.wasNull() ? -1 : debtorID));

                long masterAccountID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setMasterAccount(new MasterAccount(rs.wasNull() ? -1 : masterAccountID));

                long commonCustID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setCommonCustomer(new Customer(rs.wasNull() ? -1 : commonCustID));

                long otherCustID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setOtherCustomer(new Customer(rs.wasNull() ? -1 : otherCustID));

                al.add(workorderline);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Counts the lines of a work order. Returns 0 if the query fails.
     */
    private int getNoWOLines(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int noLines = 0;
        try {
            String sqlStatement = "select COUNT(A.WORKORDERLINE_ID) "
                    + " from WORKORDERLINE A "
                    + " where A.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            //obtain the count
            rs.next();
            noLines = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return noLines;
    }

    /**
     * Loads only the customer and business unit of a work order. Returns null when the work order
     * does not exist.
     */
    private WorkOrder getWorkOrderMinInfo(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = new WorkOrder(workOrderID);
        try {
            String sqlStatement = "SELECT A.CUSTOMER_LINK_ID, A.BUSINESSUNIT_ID FROM WORKORDER A WHERE A.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            //obtain the info
            if (rs.next()) {
                wo.setCustomer(new Customer(rs.getLong(1)));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
            } else {
                wo = null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    /**
     * Sets the internal processing business unit for the whole work order. The number of rows
     * updated is not checked.
     */
    private void updateWorkOrderInternalBU(long workOrderID, long internalBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE WORKORDER WO SET WO.INTERNALPROCESSINGBU_ID = ? "
                    + " WHERE WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, internalBUID);
            stmt.setLong(2, workOrderID);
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
     * Sets the invoice business unit for the work order. As above, the number of rows updated is
     * not checked.
     */
    private void updateWorkOrderInvoiceBU(long workOrderID, long invoiceBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE WORKORDER WO SET WO.INVOICEBUSINESSUNIT_ID  = ? "
                    + " WHERE WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceBUID);
            stmt.setLong(2, workOrderID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Any failure while checking the module counts as the module being absent.
     */
    public boolean hasInternalCalc() {
        boolean hasInternalCalc = false;

        try {
            hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (Exception e) {
            hasInternalCalc = false;
        }

        return hasInternalCalc;

    }

    public boolean hasTrade() {
        boolean hasTrade = false;

        try {
            hasTrade = AppServer.getInstance().hasModule("TRADE");
        } catch (Exception e) {
            hasTrade = false;
        }

        return hasTrade;

    }

    /**
     * Changes only the reason code of one line, and records the user and time of the change. If
     * the id matches no line, nothing happens and no error is raised.
     */
    @Override
    public void updateReasonCode(WorkOrderLine wol) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " UPDATE WORKORDERLINE SET "
                    + " REASONCODE_ID = ?, "
                    + " WORKORDERLINE.TIMESTAMP = ?, "
                    + " WORKORDERLINE.SYSTEMUSER_ID = ? "
                    + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wol.getReasonCode().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, wol.getID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
