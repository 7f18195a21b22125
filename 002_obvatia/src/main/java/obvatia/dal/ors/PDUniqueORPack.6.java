package obvatia.dal.ors;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack {
    private IPDStatus pdStatus;
    private IPDCart pdCart;

    @Override
    public void unloadFromCart(long uiID, long empID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        long cartID = 0;
        long uiStatusID = 0;

        String sqlString = " select upc.cart_id, ui.status_id from uniqueorpackcart upc, uniqueitem ui where upc.uniqueitem_id = ? and ui.uniqueitem_id = upc.uniqueitem_id";
        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uiID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                cartID = rs.getLong(1);
                uiStatusID = rs.getLong(2);
            } else {
                // When the item is on no cart the method returns before any update, so the cart,
                // the load fields and the item status stay untouched.
                return;
            }
            rs.close();
            stmt.close();

            sqlString = " delete from uniqueorpackcart where uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uiID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Runs only after the link row was read and deleted; the cart ID comes from that row.
        pdCart.unload(cartID);

        try {
            // The employee column is added only when empID > -1, so a negative empID keeps the
            // existing loader and only the timestamp is refreshed; the parameter index then
            // shifts, e.g. with empID = -1 the timestamp is bound at 1 and uiID at 2.
            sqlString = new StringBuilder().append("update uniqueorpack set ")
                    .append(empID > -1 ? "loademployee_id = ?," : "")
                    .append(" loadtimestamp = ? where uniqueitem_id = ?").toString();
            stmt = con.prepareStatement(sqlString);
            int index = 1;
            if (empID > -1)
                stmt.setLong(index++, empID);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, uiID);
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

        // update uniqueitem
        Status newStatus = new Status();
        newStatus.setStatusType("OR");
        newStatus.setCode("20");
        // The item status is looked up by its unique index (type "OR", code "20") rather than by a
        // fixed ID, so its ID comes from the status table.
        pdStatus.loadByUniqueIndex(newStatus);

        try {
            sqlString = "update uniqueitem set prevstatus_id = ?, status_id = ?, statuschangedate = ? where uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlString);
            // The status read before the delete is kept as prevstatus_id, so this query must run
            // after the first select captured uiStatusID.
            stmt.setLong(1, uiStatusID);
            stmt.setLong(2, newStatus.getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, uiID);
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
    public ArrayList getORPacksForCart(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList uniqueItems = new ArrayList();

        try {
            String sqlStatement = " SELECT UP.UNIQUEITEM_ID, UP.TREATMENTTYPE_ID, UI.STATUS_ID, UI.STAY_ID" +
                    " FROM UNIQUEORPACKCART UPC, UNIQUEORPACK UP, CART C, UNIQUEITEM UI" +
                    " WHERE UPC.UNIQUEITEM_ID = UP.UNIQUEITEM_ID" +
                    " AND UPC.CART_ID = C.CART_ID" +
                    " AND UI.UNIQUEITEM_ID = UP.UNIQUEITEM_ID" +
                    " AND C.CART_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cartID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read in select order: item ID, treatment type, status, stay.
                int idx = 1;
                UniqueORPack uip = new UniqueORPack(rs.getLong(idx++));
                // The select returns TREATMENTTYPE_ID second and STATUS_ID third, while values are
                // read into status first and treatment type second.
                uip.setStatus(new Status(rs.getLong(idx++)));
                uip.setTreatmentType(new TreatmentType(rs.getLong(idx++)));
                uip.setStay(new Stay(rs.getLong(idx++)));
                uniqueItems.add(uip);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }


    @Override
    public void deletePacksForCart(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " DELETE FROM UNIQUEORPACKCART UPC" +
                    " WHERE UPC.UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            int ret = stmt.executeUpdate();
            if (logger.isDebugEnabled()) logger.debug(" delete PacksForCart for uniqueItemID= " + uniqueItemID + ". Deleted " + ret + " rows.");
            stmt.close();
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
    public boolean isPackCompleted(long productPackID, long uniqueORPack_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Starts as true so a pack with no mismatching content lines counts as complete.
        boolean result = true;

        try {
            // this query returns a row when the content amount is not equal to the amount
            // of scanned requests for the request and product combination
            String sqlStatement = "select pc.packcontents_id from packContents pc" + '\n'
                    + "where pc.pack_id = ? -- id pack scanat" + '\n'
                    + "  and pc.amount <> (SELECT COUNT(UPUC.UNIQUEITEM_ID) " + '\n'
                    + "                       FROM UNIQUEORPACKCONTENTS UPC, UNIQUEORPACKUNIQUECONTENTS UPUC " + '\n'
                    + "                      WHERE UPUC.UNIQUEORPACKCONTENTS_ID = UPC.UNIQUEORPACKCONTENTS_ID " + '\n'
                    + "                        AND UPC.UNIQUEITEM_ID = ?  --UniqueORPack.uniqueItem_ID" + '\n'
                    + "                        AND UPC.PACKSEQUENCE = PC.PACKSEQUENCE " + '\n'
                    + "                        AND UPC.PRODUCT_ID = PC.PRODUCT_ID " + '\n'
                    + "                        AND UPC.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID " + '\n'
                    + "                        AND UPC.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productPackID);
            stmt.setLong(2, uniqueORPack_ID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    @Override
    public void updateCartStatusToLoaded(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlString = null;
        try {

            // set the cart status to loaded
            Status loadedCartStatus = new Status();
            loadedCartStatus.setCode("20");
            loadedCartStatus.setStatusType("CA");
            pdStatus.loadByUniqueIndex(loadedCartStatus);

            sqlString = "update CART set STATUS_ID = ? where CART_ID = ?";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, loadedCartStatus.getID());
            stmt.setLong(2, cartID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    @Override
    public List<Long> getPackContent(UniqueItem ui) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlString = null;
        ResultSet rs = null;
        List<Long> idList = new ArrayList<>();

        try {
            // The join through UNIQUEORPACK keeps only content items that are themselves packs.
            sqlString = "select distinct UI.UNIQUEITEM_ID from UNIQUEITEM UI, UNIQUEORPACK UOP, UNIQUEORPACKCONTENTS UOPC, UNIQUEORPACKUNIQUECONTENTS UOPUC " +
                    "where UOPC.UNIQUEITEM_ID =  ? " +// get pack content based on the pack scanned
                    " and UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID " +
                    " and UOP.UNIQUEITEM_ID = UOPUC.UNIQUEITEM_ID " +
                    " and UOP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, ui.getID());

            rs = stmt.executeQuery();
            while (rs.next()) {
                idList.add(rs.getLong(1));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return idList;
    }

    @Override
    public void updateUniqueORPack(UniqueItem ui, long cartID, long loadEmployeeID, long assembleEmployeeID, Timestamp timestamp, int type, boolean updateDepositLocation) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlString = null;
        try {
            // Optional columns are appended in the same order their values are bound below, so the
            // placeholder count and binding order must change together.
            sqlString = new StringBuilder().append("update UNIQUEORPACK set LOADEMPLOYEE_ID = ?, LOADTIMESTAMP = ? ")
                    .append(type == 1 ? ", ASSEMBLEEMPLOYEE_ID = ?" : "")
                    .append(updateDepositLocation ? ", DEPOSITSTOCKLOCATION = ? " : "")
                    .append(",  PRODUCEDBYBU_ID = ? ")
                    .append(" where UNIQUEITEM_ID = ?")
                    .toString();
            stmt = con.prepareStatement(sqlString);

            int index = 1;

            // A cartID of -1 clears the load employee and timestamp with SQL NULLs instead of
            // binding the given values; the two setters must stay in this order to match the first
            // two placeholders.
            if (cartID != -1) {
                stmt.setLong(index++, loadEmployeeID);
                stmt.setTimestamp(index++, timestamp);
            } else {
                stmt.setNull(index++, Types.NUMERIC);
                stmt.setNull(index++, Types.DATE);
            }
            // Must match the type == 1 check used when building the SQL, otherwise the business
            // unit and item IDs bind to the wrong placeholders.
            if (type == 1) {
                stmt.setLong(index++, assembleEmployeeID);
            }
            if (updateDepositLocation)
                stmt.setString(index++, getSession().getCurrentBusinessUnit().getDepositLocationNonSterile());

            // The producing business unit is always overwritten with the session's current unit.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, ui.getID());

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

}
