/*
 * Reads and writes rows of the WORKORDERLINEPREPARATION table. Each row is keyed by a work order
 * line ID plus a receive-in-stock history ID, and holds a prepared quantity, a filled quantity,
 * the last user and a timestamp. Every query runs on the connection from
 * Transaction.getConnection() and closes only its own statement and result set, so the surrounding
 * transaction keeps the connection. The insert, update and delete texts go to the PDPOChild base
 * class at construction, and create, store and remove bind values into a statement they are
 * handed, in the same parameter order as those texts. The other methods build and run their own
 * SQL for totals, existence checks and direct quantity updates, and pass failures to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLinePreparation;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * @see IPDWorkOrderLinePreparation
 */
@Repository
public final class PDWorkOrderLinePreparation extends PDPOChild<WorkOrderLinePreparation> implements IPDWorkOrderLinePreparation {

    /**
     * The three write texts are built once here. The binding order in createOrStore and remove
     * must follow the column order of these insert, update and delete statements, or values land
     * in the wrong columns.
     */
    public PDWorkOrderLinePreparation() {
        super(PDWorkOrderLinePreparation.getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    /**
     * @see IPDWorkOrderLinePreparation#loadAll(long)
     */
    @Override
    public ArrayList<WorkOrderLinePreparation> loadAll(long parentWorkOrderLineID) throws ServerArchipelException {
        // Each loaded object gets a new WorkOrderLine holding only the parent ID, not a loaded
        // line. Columns are read by position, so the reads below must follow the select list
        // order: history ID, prepared, filled, user, timestamp.
        Connection con = Transaction.getConnection();

        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        ArrayList<WorkOrderLinePreparation> preparations = null;

        try {
            String loadAll = getSQLSelectAll();
            stmtLoadAll = con.prepareStatement(loadAll);

            // Set parameters into the query
            stmtLoadAll.setLong(1, parentWorkOrderLineID);

            rs = stmtLoadAll.executeQuery();

            // The list is created only after the query runs, so a line with no preparations yields
            // an empty list.
            preparations = new ArrayList<>();
            while (rs.next()) {
                // Variables for index incrementation while reading values from
                // recordset
                int index = 1;

                // The key passed to the constructor is the RECEIVEINSTOCKHISTORY_ID column, which
                // is first in the select list.
                WorkOrderLinePreparation workorderlinepreparation = new WorkOrderLinePreparation(rs.getLong(index++));
                workorderlinepreparation.setWorkOrderLine(new WorkOrderLine(parentWorkOrderLineID));
                workorderlinepreparation.setQtyPrepared(rs.getInt(index++));
                workorderlinepreparation.setQtyFilled(rs.getInt(index++));
                workorderlinepreparation.setSystemUserID(rs.getLong(index++));
                workorderlinepreparation.setTimestamp(rs.getTimestamp(index++));

                preparations.add(workorderlinepreparation);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Closing failures go to the same handler as query failures.
                DbUtils.close(rs);

                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return preparations;
    }

    /**
     * @see IPDWorkOrderLinePreparation#load(WorkOrderLinePreparation)
     */
    @Override
    public void load(WorkOrderLinePreparation workorderlinepreparation) throws ServerArchipelException {
        // Refreshes an already keyed object in place. Both key parts come from the object, so its
        // work order line must be set before the call, and only the four data fields are
        // overwritten.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);

            // Variables for index incrementation while setting the query
            // parameters
            int index = 1;

            // Parameter order follows the where clause: the work order line ID first, then the
            // history ID.
            stmt.setLong(index++, workorderlinepreparation.getWorkOrderLine().getID());
            stmt.setLong(index++, workorderlinepreparation.getID());

            rs = stmt.executeQuery();

            if (rs.next()) {
                // Variables for index incrementation while reading values from
                // recordset
                index = 1;

                workorderlinepreparation.setQtyPrepared(rs.getInt(index++));
                workorderlinepreparation.setQtyFilled(rs.getInt(index++));
                workorderlinepreparation.setSystemUserID(rs.getLong(index++));
                workorderlinepreparation.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row is signalled as an SQLException carrying the NO_DATA_FOUND code,
                // which the catch below passes to the handler like any other failure.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Binds the record to the insert or update statement and executes it.
     */
    public long createOrStore(PreparedStatement stmt, long parentWorkOrderLineID, WorkOrderLinePreparation workorderlinepreparation, long sysUserID, boolean createOperation)
            throws SQLException {
        // An insert binds the two keys first to match its column list, giving six parameters in
        // the order parent, history ID, prepared, filled, user, time. An update binds the four set
        // values first, and the keys fill parameters five and six of its where clause.
        int index = 1;
        if (createOperation) {
            stmt.setLong(index++, parentWorkOrderLineID);
            stmt.setLong(index++, workorderlinepreparation.getID()); // receiveInStockHistoryID
        }
        stmt.setInt(index++, workorderlinepreparation.getQtyPrepared());
        stmt.setInt(index++, workorderlinepreparation.getQtyFilled());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the current server time, not the one held in the object, so a store
        // overwrites whatever timestamp was loaded.
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, parentWorkOrderLineID);
            stmt.setLong(index++, workorderlinepreparation.getID());
        }

        int rows = stmt.executeUpdate();
        // Only an update checks the row count. Zero rows means the key pair did not exist and is
        // reported as NO_DATA_FOUND; the insert count is not checked here.
        if (!createOperation && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // The returned ID is the object's own, because the caller supplies the key rather than the
        // insert generating it.
        return workorderlinepreparation.getID();
    }

    /**
     * @see IPDWorkOrderLinePreparation#create(PreparedStatement, long, WorkOrderLinePreparation, long)
     */
    @Override
    public long create(PreparedStatement stmt, long parentID, WorkOrderLinePreparation workorderlinepreparation, long sysUserID) throws SQLException {
        // Delegates with createOperation true, so the insert binding order is used.
        return createOrStore(stmt, parentID, workorderlinepreparation, sysUserID, true);
    }

    /**
     * @see IPDWorkOrderLinePreparation#store(PreparedStatement, long, WorkOrderLinePreparation, long)
     */
    @Override
    public void store(PreparedStatement stmt, long parentID, WorkOrderLinePreparation workorderlinepreparation, long sysUserID) throws SQLException {
        // Uses the same binding with createOperation false, and drops the returned ID because
        // store returns nothing.
        createOrStore(stmt, parentID, workorderlinepreparation, sysUserID, false);
    }

    /**
     * @param po
     *            casted
     * @return {@link WorkOrderLine#getID()}
     */
    @Override
    public long getParentID(PersistentObject po) {
        // The cast throws ClassCastException for any other PersistentObject type, and the work
        // order line must be set to read the parent ID.
        WorkOrderLinePreparation workorderlinepreparation = (WorkOrderLinePreparation) po;

        return workorderlinepreparation.getWorkOrderLine().getID();
    }

    /**
     * @param po
     *            casted
     * @return {@link WorkOrderLinePreparation#toString()}
     */
    @Override
    public String getErrorMessage(PersistentObject po) {
        WorkOrderLinePreparation workorderlinepreparation = (WorkOrderLinePreparation) po;

        return workorderlinepreparation.toString();
    }

    /**
     * Binds the keys to the delete statement and executes it.
     */
    @Override
    protected void remove(PreparedStatement stmt, long parentWorkOrderLineID, WorkOrderLinePreparation workorderlinepreparation) throws SQLException {
        // Keys are bound in the delete statement's order. Fewer than one deleted row is reported
        // as NO_DATA_FOUND, so deleting a missing row fails instead of passing silently.
        int index = 1;
        stmt.setLong(index++, parentWorkOrderLineID);
        stmt.setLong(index++, workorderlinepreparation.getID());

        int result = stmt.executeUpdate();
        if (result < 1) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * @return SQL statement "get all"
     */
    private static String getSQLSelectAll() {
        // The key column is selected first because loadAll reads it as the object ID before the
        // data columns.
        return " select RECEIVEINSTOCKHISTORY_ID, " //
                + "QTYPREPARED, " //
                + "QTYFILLED, " //
                + "SYSTEMUSER_ID, " //
                + "TIMESTAMP " //
                + " " //
                + "from WORKORDERLINEPREPARATION " //
                + " " //
                + "where WORKORDERLINE_ID = ? ";
    }

    /**
     * @return SQL statement "get one record"
     */
    private static String getSQLSelectOneRecord() {
        // Unlike the select-all text, this does not select the key columns, because load already
        // holds both keys.
        return " select QTYPREPARED, " //
                + "QTYFILLED, " //
                + "SYSTEMUSER_ID, " //
                + "TIMESTAMP " //
                + " " //
                + "from WORKORDERLINEPREPARATION " //
                + " " //
                + "where WORKORDERLINE_ID = ? " //
                + "and RECEIVEINSTOCKHISTORY_ID = ? ";
    }

    /**
     * @return SQL statement for insertion
     */
    private static String getSQLInsert() {
        // The placeholder count passed to getParams must stay equal to the number of listed
        // columns, six here.
        return new StringBuilder(" insert into WORKORDERLINEPREPARATION ") //
                .append(" (WORKORDERLINE_ID, ") //
                .append("RECEIVEINSTOCKHISTORY_ID, ") //
                .append("QTYPREPARED, ") //
                .append("QTYFILLED, ") //
                .append("SYSTEMUSER_ID, ") //
                .append("TIMESTAMP ) ") //
                .append(" values ( ") //
                .append(getParams(6)) //
                .append(" )") //
                .toString();
    }

    /**
     * @return SQL statement for modification
     */
    private static String getSQLUpdate() {
        return " update WORKORDERLINEPREPARATION " //
                + " " //
                + "set " //
                + " " //
                + "QTYPREPARED = ?, " //
                + "QTYFILLED = ?, " //
                + "SYSTEMUSER_ID = ?, " //
                + "TIMESTAMP = ? " //
                + " " //
                + "where WORKORDERLINE_ID = ? " //
                + "and RECEIVEINSTOCKHISTORY_ID = ? ";
    }

    /**
     * @return SQL statement for deletion
     */
    private static String getSQLDelete() {
        return " delete from WORKORDERLINEPREPARATION where WORKORDERLINE_ID = ? and RECEIVEINSTOCKHISTORY_ID = ? ";
    }

    /**
     * @see IPDWorkOrderLinePreparation#getQuantityPrepared(boolean, long)
     */
    @Override
    public int getQuantityPrepared(boolean forWOL, long id) throws ServerArchipelException {
        // Sums the prepared quantity over one work order line when forWOL is true, or over one
        // receive history entry when it is false. Only the filter column changes, and one ID
        // parameter is bound either way.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = new StringBuilder(" select sum(wolp.qtyprepared) ") //
                    .append("\n   from workorderlinepreparation wolp \n") //
                    .append(forWOL ? " where wolp.workorderline_id = ? \n" : "  where wolp.receiveinstockhistory_id = ? \n") //
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // An aggregate over no matching rows returns SQL NULL, which getInt reads as 0, so
                // an unknown ID yields 0, the same as the fallback below.
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Unlike loadAll, this method does not catch a failure while closing.
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    /**
     * @see IPDWorkOrderLinePreparation#existsWorkOrderLinePreparation(long, long)
     */
    @Override
    public boolean existsWorkOrderLinePreparation(long workOrderLineID, long receiveInStockHistoryID) throws ServerArchipelException {
        // Returns true as soon as one row matches both keys. When no row matches, or after a
        // handled failure that the handler does not rethrow, control falls through to false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " select wolp.workorderline_id \n" //
                    + "   from workorderlinepreparation wolp \n" //
                    + "  where wolp.workorderline_id = ? \n" //
                    + "    and wolp.receiveinstockhistory_id = ? \n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            stmt.setLong(2, receiveInStockHistoryID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * @see IPDWorkOrderLinePreparation#updateQtyPrepared(long, long, int, boolean, boolean)
     */
    @Override
    public void updateQtyPrepared(long workOrderLineID, long receiveInStockHistoryID, int qtyPrepared, boolean add, boolean updateAlsoQtyFilled) throws ServerArchipelException {
        // With add true the given quantity is added to the stored value, otherwise it replaces it:
        // a stored 5 and qtyPrepared 3 give 8 with add and 3 without. When updateAlsoQtyFilled is
        // true, the same quantity is applied to qtyfilled in the same way, so both columns move
        // together.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = new StringBuilder(" update workorderlinepreparation wolp \n") //
                    .append("    set wolp.qtyprepared = ") //
                    .append(add ? " wolp.qtyprepared + ?, " : " ?, ") //
                    .append(updateAlsoQtyFilled ? new StringBuilder(" wolp.qtyfilled = ") //
                            .append(add ? " wolp.qtyfilled + ?, " : " ?, ") //
                            .toString() : "") //
                    .append("        wolp.systemuser_id = ?, ") //
                    .append("        wolp.timestamp = ? ") //
                    .append("  where wolp.workorderline_id = ? \n") //
                    .append("    and wolp.receiveinstockhistory_id = ? \n") //
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Parameter positions shift with updateAlsoQtyFilled. With the flag set, user, time
            // and keys sit at positions 3 to 6; without it they sit at 2 to 5, so this binding
            // must mirror the optional clause built above.
            stmt.setLong(index++, qtyPrepared);
            if (updateAlsoQtyFilled) {
                stmt.setLong(index++, qtyPrepared);
            }
            // The user ID comes from the current session, not from a parameter as in
            // createOrStore.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderLineID);
            stmt.setLong(index++, receiveInStockHistoryID);
            // The updated row count is not checked, so a key pair with no row changes nothing and
            // raises no error.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @see IPDWorkOrderLinePreparation#getWorkOrderLinePreparationsForIssueSDO(long, long)
     */
    @Override
    public List<WorkOrderLinePreparation> getWorkOrderLinePreparationsForIssueSDO(long workOrderLineID, long receiveInStockHistoryID) throws ServerArchipelException {
        // Returns the preparations of one work order line and one receive history entry that still
        // have quantity left to issue. Prepared must be positive and greater than filled, so
        // prepared 10 with filled 4 is kept while 5 with 5 is dropped. The join supplies the
        // receive date, and rows come back oldest receive date first.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderLinePreparation> wolPreparations = new ArrayList<>();
        try {
            String sqlStatement = new StringBuilder("select WOLP.RECEIVEINSTOCKHISTORY_ID, \n") //
                    .append("       RISH.RECEIVEDATE, \n") //
                    .append("       WOLP.WORKORDERLINE_ID, \n") //
                    .append("       WOLP.QTYPREPARED, \n") //
                    .append("       WOLP.QTYFILLED \n") //
                    .append("  from WORKORDERLINEPREPARATION WOLP, RECEIVEINSTOCKHISTORY RISH \n") //
                    .append(" where WOLP.RECEIVEINSTOCKHISTORY_ID = RISH.RECEIVEINSTOCKHISTORY_ID \n") //
                    .append("   and WOLP.QTYPREPARED > 0 \n") // Exclude records with Qty Prepared <= 0
                    .append("   and WOLP.QTYPREPARED > WOLP.QTYFILLED \n") //
                    .append("   and WOLP.WORKORDERLINE_ID = ? \n") //
                    .append("   and WOLP.RECEIVEINSTOCKHISTORY_ID = ? \n") //
                    .append(" order by RISH.RECEIVEDATE ").toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, workOrderLineID);
            stmt.setLong(index++, receiveInStockHistoryID);
            rs = stmt.executeQuery();
            WorkOrderLinePreparation wolPreparation;
            while (rs.next()) {
                index = 1;
                // Reads follow the select list: history ID as the object key, then receive date,
                // work order line ID, prepared and filled. User and timestamp are not loaded.
                wolPreparation = new WorkOrderLinePreparation(rs.getLong(index++));
                wolPreparation.setReceiveDate(rs.getTimestamp(index++));
                wolPreparation.setWorkOrderLine(new WorkOrderLine(rs.getLong(index++)));
                wolPreparation.setQtyPrepared(rs.getInt(index++));
                wolPreparation.setQtyFilled(rs.getInt(index++));
                wolPreparations.add(wolPreparation);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wolPreparations;
    }

    /**
     * @see IPDWorkOrderLinePreparation#updateQtyFilled(long, long, int)
     */
    @Override
    public void updateQtyFilled(long workOrderLineID, long receiveInStockHistoryID, int qtyFilled) throws ServerArchipelException {
        // Sets qtyfilled to the given absolute value, unlike updateQtyPrepared, which can add. It
        // also stamps the session user and current time, and does not check the row count.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update WORKORDERLINEPREPARATION WOLP \n" //
                    + "   set WOLP.QTYFILLED = ?, WOLP.SYSTEMUSER_ID = ?, WOLP.TIMESTAMP = ? \n" //
                    + " where WOLP.WORKORDERLINE_ID = ? \n" //
                    + "   and WOLP.RECEIVEINSTOCKHISTORY_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, qtyFilled);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderLineID);
            stmt.setLong(index++, receiveInStockHistoryID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @see IPDWorkOrderLinePreparation#getQuantityPreparedNotIssued(boolean, long)
     */
    @Override
    public int getQuantityPreparedNotIssued(boolean forWOL, long id) throws ServerArchipelException {
        // Sums prepared minus filled per row for the chosen filter, so rows 10/4 and 3/3 give 6 +
        // 0 = 6. With no matching rows the NULL sum is read as 0.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = new StringBuilder(" select sum(wolp.qtyprepared - wolp.qtyfilled) ") //
                    .append("\n   from workorderlinepreparation wolp \n") //
                    .append(forWOL ? " where wolp.workorderline_id = ? \n" : "  where wolp.receiveinstockhistory_id = ? \n") //
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

}
