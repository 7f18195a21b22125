/*
 * Maps rows of the WORKSTATIONPNLOCK table, keyed by workstation ID, to WorkStationPNLock objects
 * that link a workstation to a packing note and record the user and time of the last write. The
 * constructor puts the SQL texts into fields declared in PersistenceDelegate. getCollection and
 * loadInfo read rows, and create and store both go through createOrStore.
 * existsPackingNoteForWorkstation checks whether a mobile device's packing-assistant workstation
 * has a row. Every statement this class prepares uses the connection returned by
 * Transaction.getConnection and is closed through DbUtils.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkStationPNLock;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class  PDWorkStationPNLock extends PersistenceDelegate<WorkStationPNLock> implements IPDWorkStationPNLock {


    /**
     * The SQL texts go into inherited fields. LOCK_AND_GET_UPD_INFO is the only text whose builder
     * is not also called by this class's own methods.
     */
    public PDWorkStationPNLock() {

        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

    }

    /**
     * The criteria's WHERE fragment is appended after " AND ", which is valid because the base
     * query ends in "where 0=0". Variables are bound only when a fragment exists, so a criteria
     * object with no conditions returns every row.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // getFetchSize is only a starting capacity here, because the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                int index = 1;

                WorkStationPNLock workstationpnlock = new WorkStationPNLock();

                // Columns are read by position in the select order: workstation, packing note,
                // user, timestamp. The related objects are built from their IDs alone, and no
                // further query for them runs here.
                workstationpnlock.setWorkstation(new Workstation(rs.getLong(index++)));
                workstationpnlock.setPackingNote(new PackingNote(rs.getLong(index++)));
                workstationpnlock.setSystemUserID(rs.getLong(index++));
                workstationpnlock.setTimestamp(rs.getTimestamp(index++));

                al.add(workstationpnlock);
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

        return al;
    }

    /**
     * stmt must be the LOAD text, whose single parameter is the workstation ID. Reading starts at
     * column 2 because po already holds the workstation. A missing row raises an SQLException
     * carrying the NO_DATA_FOUND code. Only the result set is closed here, and the caller closes
     * the statement.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, WorkStationPNLock po) throws Exception {
        int index = 1;
        WorkStationPNLock workstationpnlock = po;
        ResultSet rs = null;

        try {

            stmt.setLong(1, workstationpnlock.getWorkstation().getID());

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 2;

                workstationpnlock.setPackingNote(new PackingNote(rs.getLong(index++)));
                workstationpnlock.setSystemUserID(rs.getLong(index++));
                workstationpnlock.setTimestamp(rs.getTimestamp(index++));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

        } finally {

            DbUtils.close(rs);
        }
    }

    /**
     * The workstation ID is the first parameter of the insert and the last parameter of the
     * update's WHERE clause. For example, workstation 7, packing note 42 and user 3 bind 7, 42, 3,
     * now on create. On store they bind 42, 3, now and then 7. The timestamp is the server's
     * current time rather than the object's. The key comes from the caller, so the returned id
     * stays 0.
     */
    public long createOrStore(PreparedStatement stmt, WorkStationPNLock workstationpnlock, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        if (createOperation) {
            stmt.setLong(index++, workstationpnlock.getWorkstation().getID());
        }

        stmt.setLong(index++, workstationpnlock.getPackingNote().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));


        if (!createOperation) {
            stmt.setLong(index++, workstationpnlock.getWorkstation().getID());
        }

        int rows = stmt.executeUpdate();
        // Only an update that matches no row is treated as missing data.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    /**
     * Prepares the insert on the transaction connection and returns the value of createOrStore,
     * which is 0.
     */
    @Override
    public long create(WorkStationPNLock po, long sysUserID) throws Exception {
        // This statement is closed once the insert has run.
        PreparedStatement stmt = Transaction.getConnection().prepareStatement(getSQLInsert());

        try {
            return createOrStore(stmt, po, sysUserID, true);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * stmt must be prepared from the insert text, and closing it is left to the caller.
     */
    @Deprecated
    @Override
    public long create(PreparedStatement stmt, WorkStationPNLock obj, long sysUserID) throws Exception {
        return createOrStore(stmt, obj, sysUserID, true);
    }

    /**
     * Prepares the update itself and closes it in finally, even when no row matches and
     * NO_DATA_FOUND is thrown.
     */
    @Override
    public void store(WorkStationPNLock po, long sysUserID) throws Exception {
        PreparedStatement stmt = Transaction.getConnection().prepareStatement(getSQLUpdate());

        try {
            store(stmt, po, sysUserID);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void store(PreparedStatement stmt, WorkStationPNLock po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    // - - - - - - - - SQL Scripts - - - - - - - -

    private static String getSQLSelectAll() {
        String result =
                " select WORKSTATION_ID, PACKINGNOTE_ID, SYSTEMUSER_ID, TIMESTAMP "
                        + " from WORKSTATIONPNLOCK "
                        + " where 0=0";

        return result;
    }

    private static String getSQLSelectOneRecord() {
        String result =
                " select WORKSTATION_ID, PACKINGNOTE_ID, SYSTEMUSER_ID, TIMESTAMP "
                        + " from WORKSTATIONPNLOCK "
                        + " where WORKSTATION_ID = ? ";

        return result;
    }

    private static String getSQLInsert() {
        String result =
                " insert into WORKSTATIONPNLOCK "
                        + " (WORKSTATION_ID, PACKINGNOTE_ID, SYSTEMUSER_ID, TIMESTAMP ) "
                        + " values ( " + getParams(4) + " )";

        return result;
    }

    private static String getSQLUpdate() {
        String result =
                " update WORKSTATIONPNLOCK "
                        + " set "
                        + " PACKINGNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                        + " where WORKSTATION_ID = ? ";

        return result;
    }

    private static String getSQLDelete() {
        String result =
                " delete from WORKSTATIONPNLOCK"
                        + " where WORKSTATION_ID = ? ";

        return result;
    }

    /**
     * "for update" locks the selected row until the enclosing transaction ends, so other writers
     * of the same workstation wait.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP"
                + " from WORKSTATIONPNLOCK"
                + " where WORKSTATION_ID = ?"
                + " for update ";
    }

    /**
     * Joins on MOBILEDEVICE so the device ID leads to its packing-assistant workstation. The first
     * matching row is enough to return true, and the finally block still closes the statement and
     * result set.
     */
    @Override
    public boolean existsPackingNoteForWorkstation(long mobileDeviceID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Transaction.getConnection();
            String sqlStatement =
                    " SELECT * "
                            + " FROM WORKSTATIONPNLOCK WL, MOBILEDEVICE MD "
                            + " WHERE WL.WORKSTATION_ID = MD.PACKINGASSISTANTWORKSTATION_ID "
                            + " AND MD.MOBILEDEVICE_ID = ? ";

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, mobileDeviceID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            }


        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }

        return false;
    }
}
