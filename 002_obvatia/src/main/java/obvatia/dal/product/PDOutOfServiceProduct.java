/*
 * Reads and writes OUTOFSERVICEPRODUCT rows as OutOfServiceProduct objects, using the connection
 * held by Transaction. The constructor fills the inherited statement fields from the private SQL
 * builders. create and store both run through createOrStore, which binds values in the column
 * order of the insert or update text; on update it first reloads the current row through loadInfo
 * so that the stored date and status can be kept. getCollection adds a criteria filter to the
 * select-all query, and isOutOfServiceSRG tests one reservation for a status-0 row dated today or
 * earlier.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.OutOfServiceProduct;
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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDOutOfServiceProduct extends PersistenceDelegate<OutOfServiceProduct> implements IPDOutOfServiceProduct {

    /**
     * The column order of the select, insert and update text built below must match the positional
     * reads and binds in getCollection, loadInfo and createOrStore.
     */
    public PDOutOfServiceProduct() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList<OutOfServiceProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<OutOfServiceProduct> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            // A null filter leaves the query unfiltered; a non-null one is joined with AND, which
            // works because the select-all text already ends in "where 0=0".
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only the starting capacity; the list grows as rows are added.
            al = new ArrayList<OutOfServiceProduct>(rs.getFetchSize());
            while(rs.next()) {
                int index = 1;
                // Columns are read by position in select-all order: id, date, sequence,
                // reservation id, status, remark, user id, timestamp.
                long id = rs.getLong(index++);
                OutOfServiceProduct outOfServiceProduct = new OutOfServiceProduct(id);
                outOfServiceProduct.setOutOfServiceDate(rs.getDate(index++));
                outOfServiceProduct.setSequencenumber(rs.getInt(index++));
                // Only the reservation ID is carried; a fresh StockReservationPerGrade is built
                // around it.
                outOfServiceProduct.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(index++)));
                outOfServiceProduct.setStatus(rs.getInt(index++));
                outOfServiceProduct.setRemark(rs.getString(index++));
                outOfServiceProduct.setSystemUserID(rs.getLong(index++));
                outOfServiceProduct.setTimestamp(rs.getTimestamp(index++));
                al.add(outOfServiceProduct);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, OutOfServiceProduct po) throws Exception {
        int index = 1;
        OutOfServiceProduct outOfServiceProduct = po;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, outOfServiceProduct.getID());
            rs = stmt.executeQuery();
            // A missing row becomes an SQLException with NO_DATA_FOUND as its vendor code.
            if (!rs.next()) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // The same counter serves for binding and reading, so it is reset to 2 to skip column
            // 1, the ID the caller already set.
            index = 2;
            outOfServiceProduct.setOutOfServiceDate(rs.getDate(index++));
            outOfServiceProduct.setSequencenumber(rs.getInt(index++));
            outOfServiceProduct.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(index++)));
            outOfServiceProduct.setStatus(rs.getInt(index++));
            outOfServiceProduct.setRemark(rs.getString(index++));
            outOfServiceProduct.setSystemUserID(rs.getLong(index++));
            outOfServiceProduct.setTimestamp(rs.getTimestamp(index++));
        } // end of try
        finally {
            DbUtils.close(rs);
        }
    }

    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        OutOfServiceProduct outOfServiceProduct = (OutOfServiceProduct)po;
        // LOAD is prepared for both paths but used only by the update path, to reload the stored
        // row.
        PreparedStatement stmtOrig = Transaction.getConnection().prepareStatement(LOAD);
        OutOfServiceProduct outOfServiceProductOrig = null;
        if (createOperation) {
            try {
                // A new ID is taken for the table and written back into the object, so the
                // caller's object holds the key after insert.
                id = getTableNextID(Transaction.getConnection(), "OUTOFSERVICEPRODUCT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            outOfServiceProduct.setID(id);
            stmt.setLong(index++, outOfServiceProduct.getID());
        }
        else {
            id = po.getID();
            // The stored row goes into a separate object so the caller's values are not
            // overwritten.
            outOfServiceProductOrig = new OutOfServiceProduct(po.getID());
            loadInfo(stmtOrig, outOfServiceProductOrig);
        }
        // The next sequence number is the highest existing one for the same reservation plus one,
        // and 1 when none exist, since nvl turns a null max into 0. With numbers 1, 2 and 3
        // already present, the result is 4. It is computed on update as well, but only the insert
        // binds it.
        int newSequenceNr = ABSUtil.toInt(
                selectOneColumnGeneric(Transaction.getConnection(), "select nvl(max(oosp.sequencenumber), 0) + 1\n" +
                        "  from outofserviceproduct oosp\n" +
                        " where oosp.stockreservationpergrade_id = " + outOfServiceProduct.getStockReservationPerGrade().getID()), 1);

        // Insert binds ID first, so these values start at index 2; update starts them at 1 and
        // binds the ID last.
        stmt.setInt(index++, createOperation ? newSequenceNr : outOfServiceProduct.getSequencenumber());
        stmt.setLong(index++, outOfServiceProduct.getStockReservationPerGrade().getID());
        // When getStatusPrev is not -999, the object's own status is written. The date is the
        // object's date only when status is 1; any other status writes ABSUtil.getABSMaxDate().
        if (outOfServiceProduct.getStatusPrev() != -999) {
            stmt.setDate(index++, outOfServiceProduct.getStatus() == 1 ? outOfServiceProduct.getOutOfServiceDate() : ABSUtil.getABSMaxDate());
            stmt.setInt(index++, outOfServiceProduct.getStatus());
        }
        else {
            // Otherwise an insert writes the object's date and status, while an update rewrites
            // the values reloaded from the table, so changes to them on the object are not saved.
            stmt.setDate(index++, createOperation ? outOfServiceProduct.getOutOfServiceDate() : outOfServiceProductOrig.getOutOfServiceDate());
            stmt.setInt(index++, createOperation ? outOfServiceProduct.getStatus() : outOfServiceProductOrig.getStatus());
        }

        stmt.setString(index++, outOfServiceProduct.getRemark());
        stmt.setLong(index++, sysUserID);
        // The audit timestamp is always the current time, never the object's value.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            // This binds the update's WHERE parameter, the eighth placeholder.
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matches no row is reported as NO_DATA_FOUND; the insert's row count is
        // not checked.
        if (!createOperation && rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        if (stmtOrig != null) stmtOrig.close();
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, OutOfServiceProduct po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, OutOfServiceProduct po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }


    /**
     * "where 0=0" lets getCollection append conditions with AND.
     */
    private static String getSQLSelectAll() {
        return " select "
        + "OUTOFSERVICEPRODUCT_ID, "
        + "OUTOFSERVICEDATE, "
        + "SEQUENCENUMBER, "
        + "STOCKRESERVATIONPERGRADE_ID, "
        + "STATUS, "
        + "REMARK, "
        + "SYSTEMUSER_ID, "
        + "TIMESTAMP "
        + " from OUTOFSERVICEPRODUCT "
        + " where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select "
        + "OUTOFSERVICEPRODUCT_ID, "
        + "OUTOFSERVICEDATE, "
        + "SEQUENCENUMBER, "
        + "STOCKRESERVATIONPERGRADE_ID, "
        + "STATUS, "
        + "REMARK, "
        + "SYSTEMUSER_ID, "
        + "TIMESTAMP "
        + " from OUTOFSERVICEPRODUCT "
        + " where OUTOFSERVICEPRODUCT_ID = ? ";
    }

    /**
     * The values list from getParams(8) matches the eight listed columns, and createOrStore binds
     * them in this column order.
     */
    private static String getSQLInsert() {
        return " insert into OUTOFSERVICEPRODUCT "
        +       " (OUTOFSERVICEPRODUCT_ID, SEQUENCENUMBER, STOCKRESERVATIONPERGRADE_ID, OUTOFSERVICEDATE, STATUS, REMARK, SYSTEMUSER_ID, TIMESTAMP ) "
        +       " values ( " + getParams(8) + " )";
    }

    private static String getSQLUpdate() {
        return " update OUTOFSERVICEPRODUCT "
        +       " set "
        +           " SEQUENCENUMBER = ?, "
        +           "STOCKRESERVATIONPERGRADE_ID = ?, "
        +           "OUTOFSERVICEDATE = ?, "
        +           "STATUS = ?, "
        +           "REMARK = ?, "
        +           "SYSTEMUSER_ID = ?, "
        +           "TIMESTAMP = ? "
        +       " where OUTOFSERVICEPRODUCT_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from OUTOFSERVICEPRODUCT where OUTOFSERVICEPRODUCT_ID = ? ";
    }


    /**
     * "for update" locks the row and returns its last user and timestamp.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from OUTOFSERVICEPRODUCT where OUTOFSERVICEPRODUCT_ID = ? for update ";
    }

    @Override
    public boolean isOutOfServiceSRG(long srgID) throws ServerArchipelException {
        boolean isOutOfService = false;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The query matches rows for the reservation with status 0 and a date on or before
            // now; finding any row makes the result true.
            String sqlStatement = "SELECT 1 FROM OUTOFSERVICEPRODUCT OOSP WHERE OOSP.OUTOFSERVICEDATE <= ? AND OOSP.STATUS = ? AND OOSP.STOCKRESERVATIONPERGRADE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The current time is bound as a java.sql.Date and compared with OUTOFSERVICEDATE.
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setInt(index++, 0);
            stmt.setLong(index++, srgID);
            rs = stmt.executeQuery();
            if(rs.next()) {
                isOutOfService = true;
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return isOutOfService;
    }
}
