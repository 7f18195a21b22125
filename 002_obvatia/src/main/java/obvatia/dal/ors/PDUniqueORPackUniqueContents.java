/*
 * Persists UniqueORPackUniqueContents rows in table UNIQUEORPACKUNIQUECONTENTS, where each row
 * links a contents ID to an optional unique item and records the user and time of the last write.
 * The read methods take their connection from Transaction.getConnection and map result columns in
 * a fixed order: ID, unique item, system user, timestamp. A SQL NULL unique item becomes a null
 * reference. The create and store methods receive a PreparedStatement from the caller and both
 * hand off to createOrStore to bind its parameters, while the insert, update and delete SQL built
 * here go to the PDPOChild constructor. Two further queries find or delete rows by unique item ID,
 * and failures in the read and delete methods are passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate of UniqueORPackUniqueContents.
 *
 */
@Repository
public final class PDUniqueORPackUniqueContents extends PDPOChild<UniqueORPackUniqueContents> implements IPDUniqueORPackUniqueContents {
    /**
     * Statement text for loadAll, set in the constructor. Its filter is on
     * UNIQUEORPACKCONTENTS_ID, so the parent ID bound into it selects rows whose contents ID
     * equals that value.
     */
    private final String loadAll;
    /**
     * Single-row select used by load; its text is the same as getSQLSelectAll, since both are
     * keyed on UNIQUEORPACKCONTENTS_ID.
     */
    private static final String LOAD = getSQLSelectOneRecord();

    public PDUniqueORPackUniqueContents() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        loadAll = getSQLSelectAll();
    }

    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            stmtLoadAll = con.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();

            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                UniqueORPackUniqueContents uniqueorpackuniquecontents = new UniqueORPackUniqueContents(id);

                long uniqueItemID = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull is what separates a missing unique
                // item from an item whose ID is 0.
                if (rs.wasNull()) {
                    uniqueorpackuniquecontents.setUniqueItem(null);
                } else {
                    uniqueorpackuniquecontents.setUniqueItem(new UniqueItemNonPool(uniqueItemID));
                }

                uniqueorpackuniquecontents.setSystemUserID(rs.getLong(index++));
                uniqueorpackuniquecontents.setTimestamp(rs.getTimestamp(index++));
                al.add(uniqueorpackuniquecontents);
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


    @Override
    public void load(UniqueORPackUniqueContents po) throws ServerArchipelException {

        UniqueORPackUniqueContents uniqueorpackuniquecontents = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            int index = 1;
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(index++, uniqueorpackuniquecontents.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Column 1 is the ID the object already holds, so reading starts at column 2,
                // UNIQUEITEM_ID.
                index = 2;

                long uniqueItemID = rs.getLong(index++);
                if (rs.wasNull()) {
                    uniqueorpackuniquecontents.setUniqueItem(null);
                } else {
                    uniqueorpackuniquecontents.setUniqueItem(new UniqueItemNonPool(uniqueItemID));
                }

                uniqueorpackuniquecontents.setSystemUserID(rs.getLong(index++));
                uniqueorpackuniquecontents.setTimestamp(rs.getTimestamp(index++));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }


    /**
     * Attempts to create the PO or to store the already existing PO.
     * @param stmt PreparedStatement
     * @param parentID long
     * @param po PersistentObject
     * @param sysUserID long
     * @param createOperation boolean
     * @return long
     * @throws SQLException Any SQLException which may be thrown.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
            throws SQLException {

        // Nothing assigns id after this line, so both create and store get 0 back.
        long id = 0;

        UniqueORPackUniqueContents uniqueorpackuniquecontents = (UniqueORPackUniqueContents) po;

        int index = 1;

        // Slots follow the column list: 1 is the ID, 2 the unique item, 3 the system user, 4 the
        // timestamp, and on an update 5 is the WHERE key. For example, storing object 42 binds 42
        // at both slot 1 and slot 5.
        stmt.setLong(index++, uniqueorpackuniquecontents.getID());

        if (uniqueorpackuniquecontents.getUniqueItem() == null) {
            // A missing unique item is written as SQL NULL with type NUMERIC.
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, uniqueorpackuniquecontents.getUniqueItem().getID());
        }

        // The index advances once, outside both branches, so the system user lands in slot 3
        // whichever branch ran.
        index++;

        stmt.setLong(index++, sysUserID);
        // The row gets the current time at binding, not the timestamp held on the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            // Only the update statement has a fifth placeholder, the one in its WHERE clause.
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // An update that matches no row is reported as NO_DATA_FOUND; the row count of an insert
        // is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, UniqueORPackUniqueContents po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, UniqueORPackUniqueContents po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }


    @Override
    public long getParentID(PersistentObject po) {
        UniqueORPackUniqueContents uniqueorpackuniquecontents = (UniqueORPackUniqueContents) po;
        // Returns -1 for every object; the cast does not change the result.
        return -1;
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        UniqueORPackUniqueContents uniqueorpackuniquecontents = (UniqueORPackUniqueContents) po;

        // The error message is the object's toString.
        return uniqueorpackuniquecontents.toString();
    }

    private static String getSQLSelectAll() {
        return " select UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP " + " from UNIQUEORPACKUNIQUECONTENTS " + " where UNIQUEORPACKCONTENTS_ID = ? ";
    }

    private static String getSQLSelectOneRecord() {
        return " select UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP " + " from UNIQUEORPACKUNIQUECONTENTS " + " where UNIQUEORPACKCONTENTS_ID = ? ";
    }

    private static String getSQLInsert() {
        // getParams(4) supplies the value placeholders for the four listed columns.
        return new StringBuilder(" insert into UNIQUEORPACKUNIQUECONTENTS ").append(" (UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP ) ")
                .append(" values ( ").append(getParams(4)).append(" )").toString();

    }

    private static String getSQLUpdate() {
        // Rewrites all four columns, including the key itself, on the row whose current key is
        // bound at slot 5.
        return " update UNIQUEORPACKUNIQUECONTENTS " + " set " + " UNIQUEORPACKCONTENTS_ID = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where" + " UNIQUEORPACKCONTENTS_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from UNIQUEORPACKUNIQUECONTENTS where" + " UNIQUEORPACKCONTENTS_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKUNIQUECONTENTS where" + " null" + " for update ";
    }

    /**
     * returns list of UniqueORPackUniqueContents belonging to a specific UniqueItem having treated ORPack
     */
    @Override
    public ArrayList<UniqueORPackUniqueContents> getUniqueORPackUniqueContentsForUniqueItem(long unique_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<UniqueORPackUniqueContents> al = new ArrayList<UniqueORPackUniqueContents>();

        try {
            // Unlike loadAll, this filters on uniqueitem_id, so it collects every contents row
            // that points at the given unique item. The list is created before the query runs and
            // comes back empty when nothing matches.
            String sqlStatement = "select uoc.uniqueorpackcontents_id,\n" + "       uoc.uniqueitem_id,\n" + "       uoc.systemuser_id,\n"
                    + "       uoc.timestamp\n" + "  from uniqueorpackuniquecontents uoc\n" + " where uoc.uniqueitem_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, unique_ID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                UniqueORPackUniqueContents uniqueorpackuniquecontents = new UniqueORPackUniqueContents(id);

                long uniqueItemID = rs.getLong(index++);
                if (rs.wasNull()) {
                    uniqueorpackuniquecontents.setUniqueItem(null);
                } else {
                    uniqueorpackuniquecontents.setUniqueItem(new UniqueItemNonPool(uniqueItemID));
                }

                uniqueorpackuniquecontents.setSystemUserID(rs.getLong(index++));
                uniqueorpackuniquecontents.setTimestamp(rs.getTimestamp(index++));
                al.add(uniqueorpackuniquecontents);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes both the result set and the statement in one call.
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
    * delete all UniqueORPackUniqueContents belonging to an UniqueItem
    */
    @Override
    public void deleteUniqueORPackUniqueContents(long uniqueitemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // Removes every row that refers to the item. The count returned by executeUpdate is
            // ignored, so a call that matches no rows passes without error.
            String sqlStatement = "delete from uniqueorpackuniquecontents uouc where uouc.uniqueitem_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, uniqueitemID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }
}
