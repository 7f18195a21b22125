/*
 * Persists the rows of STERILIZATIONRUNPERCRB, each pairing a sterilization run ID with a
 * cleanroom batch ID plus the user and time of the last write. The constructor hands the SQL texts
 * to the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields. Both create and
 * store route into createOrStore, which binds parameters in the order those texts expect.
 * getCollection reads rows matching a SelectionCriteria into new objects whose cleanroom batch
 * carries only its ID.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.SterilizationRunPerCRB;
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
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDSterilizationRunPerCRB
        extends PersistenceDelegate<SterilizationRunPerCRB> implements IPDSterilizationRunPerCRB {

    public PDSterilizationRunPerCRB() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Binds and runs the statement the caller prepared from CREATE or STORE. The run ID comes from
     * the object's getID and the batch ID from its cleanroom batch, so a null batch throws a
     * NullPointerException here. On create the binds are 1 run, 2 batch, 3 user, 4 timestamp,
     * matching the insert's column list; on store they are 1 user, 2 timestamp, 3 run, 4 batch.
     * The returned value is the object's existing ID, since nothing is generated here.
     */
    public long createOrStore(PreparedStatement stmt, SterilizationRunPerCRB sterilizationRunPerCRB, long sysUserID,
                              boolean createOperation) throws SQLException {
        int index = 1;
        // the update statement only sets user and timestamp; the keys come last in its where clause
        if (createOperation) {
            stmt.setLong(index++, sterilizationRunPerCRB.getID());
            stmt.setLong(index++, sterilizationRunPerCRB.getCleanroomBatch().getID());
        }
        stmt.setLong(index++, sysUserID);
        // The timestamp comes from the server clock at bind time, not from the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index++, sterilizationRunPerCRB.getID());
            stmt.setLong(index++, sterilizationRunPerCRB.getCleanroomBatch().getID());
        }

        int rows = stmt.executeUpdate();

        // An update that matched no row means the run/batch pair is not in the table; it is
        // reported as an SQLException carrying the NO_DATA_FOUND code so ExceptionHandlerServer
        // can tell it apart. An insert's row count is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return sterilizationRunPerCRB.getID();
    }

    @Override
    public long create(PreparedStatement stmt, SterilizationRunPerCRB sterilizationRunPerCRB, long sysUserID) throws SQLException {
        return createOrStore(stmt, sterilizationRunPerCRB, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, SterilizationRunPerCRB sterilizationRunPerCRB, long sysUserID)
            throws SQLException {
        createOrStore(stmt, sterilizationRunPerCRB, sysUserID, false);
    }

    private static String getSQLSelectAll() {

        // The fixed 0=0 condition lets getCollection append optional criteria with a leading AND
        // without first checking whether a where clause exists.
        return " select SRC.STERILIZATIONRUN_ID, SRC.CLEANROOMBATCH_ID, SRC.SYSTEMUSER_ID, SRC.TIMESTAMP\n" +
                " from STERILIZATIONRUNPERCRB SRC\n" +
                " where 0=0";
    }

    /**
     * Keyed on both columns, since one run ID can be paired with several batches.
     */
    private static String getSQLSelectOneRecord() {
        return " select  SRC.STERILIZATIONRUN_ID, SRC.CLEANROOMBATCH_ID, SRC.SYSTEMUSER_ID, SRC.TIMESTAMP\n" +
                " from STERILIZATIONRUNPERCRB SRC\n" +
                " where SRC.STERILIZATIONRUN_ID = ?\n" +
                "   and SRC.CLEANROOMBATCH_ID = ?\n";
    }

    private static String getSQLInsert() {

        return new StringBuilder()
                .append(" insert into STERILIZATIONRUNPERCRB ")
                .append(" (STERILIZATIONRUN_ID, CLEANROOMBATCH_ID, SYSTEMUSER_ID, TIMESTAMP) ")
                .append(" values ( ").append(getParams(4)).append(" )")
                .toString();
    }

    private static String getSQLUpdate() {
        return " update STERILIZATIONRUNPERCRB SRC " +
                " set SRC.SYSTEMUSER_ID = ?, SRC.TIMESTAMP =? " +
                " where SRC.STERILIZATIONRUN_ID = ? " +
                "   and SRC.CLEANROOMBATCH_ID = ? ";
    }

    /**
     * Matches on the run ID alone, so one call removes the rows for every batch linked to that
     * run.
     */
    private static String getSQLDelete() {
        return " delete from STERILIZATIONRUNPERCRB SRC where SRC.STERILIZATIONRUN_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        return " ";
    }

    @Override
    public ArrayList<SterilizationRunPerCRB> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SterilizationRunPerCRB> al = null;

        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);

            // With no criteria the statement runs unfiltered and nothing is bound; binding only
            // when a where part exists keeps placeholders and binds in step.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size only sizes the list initially; the loop still reads every row.
            al = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {
                int index = 1;
                // Columns are read by position in the order of getSQLSelectAll: run ID, batch ID,
                // user, timestamp.
                SterilizationRunPerCRB sterilizationRunPerCRB =
                        new SterilizationRunPerCRB(rs.getLong(index++));
                sterilizationRunPerCRB.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
                sterilizationRunPerCRB.setSystemUserID(rs.getLong(index++));
                sterilizationRunPerCRB.setTimestamp(rs.getTimestamp(index++));
                al.add(sterilizationRunPerCRB);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SterilizationRunPerCRB obj) throws Exception {
    }

    /**
     * Maps the two key property names to columns of the same name. Any other name, including one
     * differing only in case, throws IllegalArgumentException, and a null name throws
     * NullPointerException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("STERILIZATIONRUN_ID")) return "STERILIZATIONRUN_ID";
        else if (property.equals("CLEANROOMBATCH_ID")) return "CLEANROOMBATCH_ID";

        throw new IllegalArgumentException(new StringBuilder().append("Wrong property : ").append(property).toString());
    }
}
