package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    @Override
    public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID, long purchaseOrderID, boolean linked, int poReceiveOption) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Minus one for either id means "no filter". The statement's placeholders must line up
            // with the parameter binding below, so any change to the query builder's conditions
            // has to be mirrored there.
            String sqlStatement = getSelectAllForIssue(purchaseOrderLineID != -1, purchaseOrderID != -1, linked, poReceiveOption);
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(2, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(3, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(4, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(5, getSession().getCurrentLanguage().getID());
            // The optional filter parameters follow the five language ids
            int idx = 6;
            // This extra purchase order line placeholder exists only under this exact combination
            // of flags. It shifts every later index by one. For example, with poReceiveOption 1,
            // parentID binds at 6 and the line id at 7; with poReceiveOption 2, unlinked, the line
            // id binds at 6, parentID at 7 and the line id again at 8.
            if (poReceiveOption != 1 && !linked && purchaseOrderLineID != -1) {
                stmtLoadAll.setLong(idx++, purchaseOrderLineID);
            }
            stmtLoadAll.setLong(idx++, parentID);
            if (purchaseOrderLineID != -1) {
                stmtLoadAll.setLong(idx++, purchaseOrderLineID);
            } else if (purchaseOrderID != -1)
                stmtLoadAll.setLong(7, purchaseOrderID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                // Columns are read strictly by position, so the order of these reads must match
                // the select list exactly. Optional values that are absent still advance the
                // counter, which keeps the later columns aligned.
                int column = 1;
                long id = rs.getLong(column++);
                WorkOrderLine workorderline = new WorkOrderLine(id);
                long workOrderID = rs.getLong(column++);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // work order from id 0.
                if (rs.wasNull()) {
                    workorderline.setWorkOrder(null);
                } else {
                    workorderline.setWorkOrder(new WorkOrder(workOrderID));
                }
                workorderline.setProduct(new Product(rs.getLong(column++)));
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(column++)));
                long finishingMethodID = rs.getLong(column++);
                if (rs.wasNull()) {
                    workorderline.setFinishingMethod(null);
                } else {
                    workorderline.setFinishingMethod(new FinishingMethod(finishingMethodID));
                }
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(column++)));
                long reasonCodeID = rs.getLong(column++);
                if (rs.wasNull()) {
                    workorderline.setReasonCode(null);
                } else {
                    workorderline.setReasonCode(new ReasonCode(reasonCodeID));
                }
                workorderline.setQuantityOrdered(rs.getInt(column++));
                workorderline.setCompletionDate(rs.getDate(column++));
                // A NULL start rent date leaves the line's existing value untouched instead of
                // setting it to null.
                java.sql.Date startRentDate = rs.getDate(column++);
                if (!rs.wasNull()) {
                    workorderline.setStartRentDate(startRentDate);
                }
                // Flag columns hold "Y" for true. Any other value, including NULL, reads as false
                // here.
                workorderline.setCodeUniquely(("Y".equals(rs.getString(column++))));
                workorderline.setInstructions(rs.getString(column++));
                workorderline.setQuantityFilled(rs.getInt(column++));
                workorderline.setQuantityPendingOrder(rs.getInt(column++));
                workorderline.setQuantityCancelled(rs.getInt(column++));
                workorderline.setSystemUserID(rs.getLong(column++));
                workorderline.setTimestamp(rs.getTimestamp(column++));
                workorderline.getProduct().setCode(rs.getString(column++));
                workorderline.getProduct().addDescription(new DescriptionObject(' ',getSession().getCurrentLanguage(),rs.getString(column++)));
                workorderline.getSizeDefinition().setCode(rs.getString(column++));
                workorderline.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(column++)));
                workorderline.getFinishingMethod().setCode(rs.getString(column++));
                workorderline.getFinishingMethod().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(column++)));
                workorderline.getRequestedGrade().setCode(rs.getString(column++));
                workorderline.getRequestedGrade().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(column++)));
                workorderline.getRequestedGrade().setPriority(rs.getInt(column++));
                workorderline.getReasonCode().setCode(rs.getString(column++));
                workorderline.getReasonCode().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(column++)));
                workorderline.getReasonCode().setInventoryTrigger(rs.getInt(column++));
                // The print-name-label column is only read when a template exists; otherwise it is
                // skipped so the next read stays on the picked quantity.
                long emblemTemplateID = rs.getLong(column++);
                if (!rs.wasNull()) {
                    workorderline.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                    workorderline.getEmblemTemplate().setPrintNameLabel(rs.getString(column++).equals("Y"));
                } else
                    column++;
                workorderline.setQuantityPicked(rs.getInt(column++));
                // Each row issues further loads while the result set is still open, so one call
                // costs several queries per work order line.
                workorderline.setAllWorkOrderLineModification(loadAllModifications(workorderline.getID()));
                workorderline.setAllEmblems(genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
                // A direct purchase order line id wins over the one linked through the work order
                // line. Zero or NULL for both means the line has no purchase order line.
                long polID = rs.getLong(column++);
                long wolpolID = rs.getLong(column++);
                if (polID > 0) {
                    workorderline.setPurchaseOrderLine(new PurchaseOrderLine(polID));
                    genericLoad(workorderline.getPurchaseOrderLine());
                } else if (wolpolID > 0) {
                    workorderline.setPurchaseOrderLine(new PurchaseOrderLine(wolpolID));
                    genericLoad(workorderline.getPurchaseOrderLine());
                } else {
                    workorderline.setPurchaseOrderLine(null);
                }
                String uniqueItem = rs.getString(column++);
                // The unique-item flag is kept only when there is a purchase order line to carry
                // it; a NULL value leaves the loaded flag as it was.
                if ((uniqueItem != null) && (workorderline.getPurchaseOrderLine() != null))
                    workorderline.getPurchaseOrderLine().setUniqueitem(uniqueItem.equals("Y"));
                workorderline.getSizeDefinition().setLength(rs.getString(column++));
                // As with the emblem template, the unfinished size code column is consumed even
                // when there is no unfinished size definition.
                long unfinishedSizeDefID = rs.getLong(column++);
                if (!rs.wasNull()) {
                    workorderline.getSizeDefinition().setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID));
                    workorderline.getSizeDefinition().getUnfinishedSizeDefinition().setCode(rs.getString(column++));
                } else
                    column++;
                workorderline.getProduct().setRecordPassiveStock(rs.getString(column++).equals("Y"));
                workorderline.setQuantitySubstitute(rs.getInt(column++));
                workorderline.setWearerGarmentBudgetValue(rs.getInt(column++));
                workorderline.setSalesPrice(rs.getDouble(column++));
                workorderline.setDiscount(rs.getDouble(column++));
                workorderline.getProduct().setAlternativeSizeReservation(rs.getString(column++).equals("Y"));
                workorderline.getProduct().setOrPackContentsAllowed(rs.getInt(column++));
                // The column is read as a count: zero or less marks the purchase order line as
                // received. Without a purchase order line it is skipped to keep positions aligned.
                if (workorderline.getPurchaseOrderLine() != null)
                    workorderline.getPurchaseOrderLine().setReceived(rs.getInt(column++) <= 0);
                else
                    column++;
                al.add(workorderline);
            }
        } catch (SQLException e) {
            // After the handler returns, the method returns null if the failure came before the
            // list was created, or otherwise the rows collected so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Returns the distinct names of the stockrooms that hold reservations for the given work order
     * line.
     */
    public ArrayList loadStockrooms(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select distinct d.name from workorderlinereservation a, stockreservationpergrade b, stockdefinitionperitem c, stockroom d " +
                                    "where a.workorderline_id = ? " +
                                    "and a.stockreservationpergrade_id = b.stockreservationpergrade_id " +
                                    "and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id " +
                                    "and c.stockroom_id = d.stockroom_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The list is created on the first row, so a line with no reservations yields null
                // rather than an empty list. Callers must check for null.
                if (al == null)
                    al = new ArrayList();
                al.add(rs.getString(1));
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure, whatever names were collected before the error are returned, which may
            // be null.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
