/*
 * Reads and writes sort sessions in the LTXSORTSESSION table over JDBC, using the connection held
 * by Transaction. The constructor builds the insert, update, delete, single-row select and lock
 * statements once and stores them in inherited fields. getCollection runs a wider joined query
 * that also fills in customer and batch display data and four location counts. loadInfo fills an
 * existing object by ID, and create and store both go through createOrStore, which binds values in
 * the column order of those statements.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.LTXSortSession;
import obvatia.bl.pwb.LTXSortingStation;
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
public final class PDLTXSortSession extends PersistenceDelegate<LTXSortSession> implements IPDLTXSortSession {

    public PDLTXSortSession() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * The base query already ends in a WHERE clause, so any criteria from getSQLWhere are appended
     * with AND, and variables are bound only when such criteria exist. If an exception occurs
     * before the list is built, the method returns null unless the handler throws.
     */
    @Override
    public ArrayList<LTXSortSession> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<LTXSortSession> al = null;

        try {
            String sqlStatement = getSQLSelectAll();
            final String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList<LTXSortSession>(rs.getFetchSize());
            while (rs.next()) {
                // Columns are read by position in the select-list order: seven session columns,
                // then customer number and name, screen color, batch year, week and number, then
                // the four counts.
                int index = 1;
                LTXSortSession ltxsortsession = new LTXSortSession(rs.getLong(index++));
                ltxsortsession.setLtxSortingStation(new LTXSortingStation(rs.getLong(index++)));
                ltxsortsession.setSortType(rs.getInt(index++));
                ltxsortsession.setBatch(new Batch(rs.getLong(index++)));
                ltxsortsession.setCustomer(new Customer(rs.getLong(index++)));
                ltxsortsession.setSystemUserID(rs.getLong(index++));
                ltxsortsession.setTimestamp(rs.getTimestamp(index++));
                ltxsortsession.getCustomer().setNumber(rs.getLong(index++));;
                ltxsortsession.getCustomer().setName(rs.getString(index++));;

                // BatchColor gets ID -1 because only its screen color is selected; with the left
                // outer join, that color can be null when the batch has no color.
                ltxsortsession.getBatch().setBatchColor(new BatchColor(-1));
                ltxsortsession.getBatch().getBatchColor().setScreenColor(rs.getString(index++));
                ltxsortsession.getBatch().setYear(rs.getInt(index++));
                ltxsortsession.getBatch().setWeek(rs.getInt(index++));
                ltxsortsession.getBatch().setBatchNumber(rs.getLong(index++));

                // Reserved counts all of the session's locations, used counts those with items,
                // unused counts empty ones with STATUS 0, and active counts the station's
                // locations marked 'Y'.
                ltxsortsession.setReserved(rs.getInt(index++));
                ltxsortsession.setUsed(rs.getInt(index++));
                ltxsortsession.setUnused(rs.getInt(index++));
                ltxsortsession.setActive(rs.getInt(index++));
                al.add(ltxsortsession);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Only the result set and statement are closed here; the connection from
                // Transaction stays open.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, LTXSortSession po) throws Exception {
        int index = 1;
        LTXSortSession ltxsortsession = po;
        ResultSet rs = null;
        try {
            // Column 1 is the ID already held by the object, so reading starts at column 2.
            stmt.setLong(1, ltxsortsession.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 2;
                ltxsortsession.setLtxSortingStation(new LTXSortingStation(rs.getLong(index++)));
                ltxsortsession.setSortType(rs.getInt(index++));
                ltxsortsession.setBatch(new Batch(rs.getLong(index++)));
                ltxsortsession.setCustomer(new Customer(rs.getLong(index++)));
                ltxsortsession.setSystemUserID(rs.getLong(index++));
                ltxsortsession.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(LTXSortSession po) throws ServerArchipelException {
        LTXSortSession ltxsortsession = po;
    }

    /**
     * Binding order follows the two statements: on create the new ID goes to parameter 1 and
     * fields fill 2 to 7; on update the fields fill 1 to 6 and the ID goes to 7 for the WHERE
     * clause. The stored user is the sysUserID argument and the timestamp is the current time, not
     * the object's values. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        LTXSortSession ltxsortsession = (LTXSortSession) po;

        // get ID only if operation type == CREATE
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "LTXSORTSESSION");
            } catch (Exception ex) {
                // Any failure to get the next ID is rethrown as an SQLException with a message
                // from the resource bundle.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            ltxsortsession.setID(id);
            stmt.setLong(1, ltxsortsession.getID());
            index++;
        }
        stmt.setLong(index++, ltxsortsession.getLtxSortingStation().getID());
        stmt.setInt(index++, ltxsortsession.getSortType());
        stmt.setLong(index++, ltxsortsession.getBatch().getID());
        stmt.setLong(index++, ltxsortsession.getCustomer().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update matching no rows means the ID does not exist; the insert's row count is not
        // checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("" , "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, LTXSortSession po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, LTXSortSession po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Customer and batch are inner joins, so sessions without both are left out, while batch color
     * is optional. The four subqueries supply the reserved, used, unused and active counts in that
     * order.
     */
    private static String getSQLSelectAll() {
            return " SELECT LSS.LTXSORTSESSION_ID, LSS.LTXSORTINGSTATION_ID, LSS.SORTTYPE, LSS.BATCH_ID, LSS.CUSTOMER_ID, LSS.SYSTEMUSER_ID, LSS.TIMESTAMP " +
                " ,C.CUSTOMERNUMBER, C.NAME, BC.SCREENCOLOR, B.YEAR, B.WEEK, B.BATCHNUMBER " +
                ",( SELECT COUNT(0) FROM LTXSORTSESSIONLOCATION LSSL WHERE LSSL.LTXSORTSESSION_ID=LSS.LTXSORTSESSION_ID ) " +
                ",( SELECT COUNT(0) FROM LTXSORTSESSIONLOCATION LSSL WHERE LSSL.LTXSORTSESSION_ID=LSS.LTXSORTSESSION_ID AND LSSL.ITEMSINLOCATION > 0) " +
                ",( SELECT COUNT(0) FROM LTXSORTSESSIONLOCATION LSSL WHERE LSSL.LTXSORTSESSION_ID=LSS.LTXSORTSESSION_ID AND LSSL.ITEMSINLOCATION = 0 AND LSSL.STATUS = 0 ) " +
                ", (SELECT COUNT(0) FROM LTXSORTINGSTATIONLOCATION LSTL WHERE LSS.LTXSORTINGSTATION_ID = LSTL.LTXSORTINGSTATION_ID AND LSTL.ACTIVE='Y' )  " +
                "FROM LTXSORTSESSION LSS"
                + ", CUSTOMER C, BATCH B LEFT OUTER JOIN BATCHCOLOR BC ON B.BATCHCOLOR_ID=BC.BATCHCOLOR_ID  "
                + "WHERE C.CUSTOMER_ID=LSS.CUSTOMER_ID " + " AND LSS.BATCH_ID = B.BATCH_ID ";
    }

    private static String getSQLSelectOneRecord() {
        return " select LTXSORTSESSION_ID, LTXSORTINGSTATION_ID, SORTTYPE, BATCH_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " + " from LTXSORTSESSION " + " where LTXSORTSESSION_ID = ? ";
    }

    /**
     * The seven placeholders requested from getParams must line up with the seven columns and the
     * seven values createOrStore binds on create.
     */
    private static String getSQLInsert() {
        return new StringBuilder(" insert into LTXSORTSESSION ").append(" (LTXSORTSESSION_ID, LTXSORTINGSTATION_ID, SORTTYPE, BATCH_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP ) ").append(" values ( ").append(getParams(7)).append(" )").toString();
    }

    private static String getSQLUpdate() {
        return " update LTXSORTSESSION " + " set " + " LTXSORTINGSTATION_ID = ?, SORTTYPE = ?, BATCH_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where LTXSORTSESSION_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from LTXSORTSESSION" + " where LTXSORTSESSION_ID = ? ";
    }

    /**
     * FOR UPDATE locks the session row until the transaction ends and returns the user and
     * timestamp columns that createOrStore rewrites on every save.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP" + " from LTXSORTSESSION" + " where LTXSORTSESSION_ID = ? for update ";
    }

    /**
     * Only one property is mapped; it returns the LSS alias from the getCollection query, and any
     * other name throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("ltxsortingstation_id")) {
            return "LSS.LTXSORTINGSTATION_ID";
        } else {
            throw new IllegalArgumentException("Wrong column property " + property);
        }
    }
}
