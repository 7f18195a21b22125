/*
 * Maps rows of the LTXSORTSESSIONLOCATION table to LTXSortSessionLocation objects and back through
 * JDBC, as a persistence delegate registered as a Spring repository. The constructor stores the
 * insert, update, delete, single-row select and locking select in inherited fields. loadInfo,
 * create and store receive an already prepared statement and only bind and execute it, so their
 * bind order must follow the matching SQL strings below. The collection queries take their
 * connection from Transaction, build their own SQL, and pass any failure to
 * ExceptionHandlerServer. Two methods serve sort-device scans: one picks a session location
 * holding contents for a client, the other deletes a session's empty, unused locations.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.LTXSortSession;
import obvatia.bl.pwb.LTXSortSessionLocation;
import obvatia.bl.pwb.LTXSortingStationLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDLTXSortSessionLocation extends PersistenceDelegate<LTXSortSessionLocation> implements IPDLTXSortSessionLocation {

    /**
     * Builds the five fixed SQL strings once per instance; nothing here touches the database.
     */
    public PDLTXSortSessionLocation() {
        //initialize SQL operation String's
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /***************************************************************************************************************
     * implementation of life cycle methods + common operations
     */
    @Override
    public ArrayList<LTXSortSessionLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long id;
        int i;
        LTXSortSessionLocation sessionLocation;
        ArrayList<LTXSortSessionLocation> al = null;

        try {
            // The select ends in "where 0=0", so a criteria clause can always be appended with a
            // leading AND, and with no criteria clause every row of the table is returned.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            stmt = con.prepareStatement(sqlStatement);
            // Values are bound only when a clause was added; both the clause and its values come
            // from the same criteria object.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // Columns are read by position in the order of getSQLSelectAll: ID, session ID,
                // station location ID, then the seven data columns; the related session and
                // station location are created holding only their IDs.
                i = 1;
                id = rs.getLong(i++);
                sessionLocation = new LTXSortSessionLocation(id);
                sessionLocation.setLtxSortSession(new LTXSortSession(rs.getLong(i++)));
                sessionLocation.setLtxSortingStationLocation(new LTXSortingStationLocation(rs.getLong(i++)));
                sessionLocation.setSortString(rs.getString(i++));
                sessionLocation.setRowCode(rs.getString(i++));
                sessionLocation.setPositionCode(rs.getString(i++));
                sessionLocation.setItemsInLocation(rs.getInt(i++));
                sessionLocation.setStatus(rs.getInt(i++));
                sessionLocation.setSystemUserID(rs.getLong(i++));
                sessionLocation.setTimestamp(rs.getTimestamp(i++));
                al.add(sessionLocation);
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

    @Override
    public void loadInfo(PreparedStatement stmt, LTXSortSessionLocation po) throws Exception {
        int index = 1;
        LTXSortSessionLocation sessionLocation = po;
        ResultSet rs = null;

        try {
            // The only parameter is the primary key, taken from the object whose other fields are
            // then filled in place.
            stmt.setLong(1, sessionLocation.getID());
            rs = stmt.executeQuery();

            if (!rs.next()) { //the ID is the PK (something is strange)
                // An empty result is raised as an SQLException with empty reason and state and
                // NO_DATA_FOUND as its vendor code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            } else {
                // Reading starts at column 2 because column 1 is the ID the object already holds.
                index = 2;
                sessionLocation.setLtxSortSession(new LTXSortSession(rs.getLong(index++)));
                sessionLocation.setLtxSortingStationLocation(new LTXSortingStationLocation(rs.getLong(index++)));
                sessionLocation.setSortString(rs.getString(index++));
                sessionLocation.setRowCode(rs.getString(index++));
                sessionLocation.setPositionCode(rs.getString(index++));
                sessionLocation.setItemsInLocation(rs.getInt(index++));
                sessionLocation.setStatus(rs.getInt(index++));
                sessionLocation.setSystemUserID(rs.getLong(index++));
                sessionLocation.setTimestamp(rs.getTimestamp(index++));
            }
        } finally {
            // Only the result set is closed; the statement was passed in and is left open for the
            // caller.
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(LTXSortSessionLocation po) throws ServerArchipelException {
        LTXSortSessionLocation sessionLocation = po;
    }

    /**
     * Binds and executes either the insert or the update, whose column lists differ only in where
     * the ID goes: first for insert, last (in the WHERE) for update. For a create the nine data
     * values take parameters 2 to 10 after the new ID; for a store they take 1 to 9 and the ID is
     * parameter 10. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
            boolean createOperation) throws Exception {

        long id = 0;
        int index = 1;
        LTXSortSessionLocation sessionLocation = (LTXSortSessionLocation) po;

        if (createOperation) {
            try {
                // Any failure to get the next ID is replaced by an SQLException carrying a
                // localized message, without the original cause.
                id = getTableNextID(Transaction.getConnection(), "LTXSORTSESSIONLOCATION");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The ID is written back to the object before binding, so the caller's object holds
            // its new key even if the insert then fails.
            sessionLocation.setID(id);
            stmt.setLong(1, sessionLocation.getID());
            index++;
        }
        //CREATABLE attributes
        stmt.setLong(index++, sessionLocation.getLtxSortSession().getID());
        // Both related objects must be non-null, since their IDs are read directly.
        stmt.setLong(index++, sessionLocation.getLtxSortingStationLocation().getID());

        stmt.setString(index++, sessionLocation.getSortString());
        stmt.setString(index++, sessionLocation.getRowCode());
        stmt.setString(index++, sessionLocation.getPositionCode());
        stmt.setInt(index++, sessionLocation.getItemsInLocation());
        stmt.setInt(index++, sessionLocation.getStatus());
        // The audit columns come from the sysUserID argument and the current server time, not from
        // the user and timestamp held by the object.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) //query by PK
        //store
        {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // An update that matched no row raises NO_DATA_FOUND; the row count of an insert is not
        // checked.
        if ((!createOperation) && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, LTXSortSessionLocation po, long sysUserID) throws Exception {
        return (createOrStore(stmt, po, sysUserID, true));
    }

    @Override
    public void store(PreparedStatement stmt, LTXSortSessionLocation po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        return " select LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, LTXSORTINGSTATIONLOCATION_ID, SORTSTRING, ROWCODE, POSITIONCODE, ITEMSINLOCATION, STATUS, SYSTEMUSER_ID, TIMESTAMP  from LTXSORTSESSIONLOCATION  where 0=0";

    }

    private static String getSQLSelectOneRecord() {
        return " select LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, LTXSORTINGSTATIONLOCATION_ID, SORTSTRING, ROWCODE, POSITIONCODE, ITEMSINLOCATION, STATUS, SYSTEMUSER_ID, TIMESTAMP  from LTXSORTSESSIONLOCATION  where LTXSORTSESSIONLOCATION_ID = ? ";
    }

    private static String getSQLInsert() {
        // getParams(10) supplies the values list for the ten listed columns; changing the column
        // list means changing this count and the bind order in createOrStore together.
        return new StringBuilder(" insert into LTXSORTSESSIONLOCATION  (LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, LTXSORTINGSTATIONLOCATION_ID, SORTSTRING, ROWCODE, POSITIONCODE, ITEMSINLOCATION, STATUS, SYSTEMUSER_ID, TIMESTAMP )  values ( ").append(getParams(10)).append(" )").toString();
    }

    private static String getSQLUpdate() {
        return " update LTXSORTSESSIONLOCATION  set  LTXSORTSESSION_ID = ?, LTXSORTINGSTATIONLOCATION_ID = ?, SORTSTRING = ?, ROWCODE = ?, POSITIONCODE = ?, ITEMSINLOCATION = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where LTXSORTSESSIONLOCATION_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from LTXSORTSESSIONLOCATION where LTXSORTSESSIONLOCATION_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the selected row until the transaction ends, so concurrent writers to
        // it wait while the user and timestamp are read.
        return " select SYSTEMUSER_ID, TIMESTAMP from LTXSORTSESSIONLOCATION where LTXSORTSESSIONLOCATION_ID = ? for update ";
    }

    /**
     * Finds locations of a sort session that hold contents for a client and whose status is not 1,
     * and returns the first one in the query's order, or an empty list when none match.
     */
    @Override
    public ArrayList getCollectionForProcessSortDeviceScan(long ltxSortSessionID, long clientID, boolean isLaundryServicesParticipant) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long id;
        int i;
        LTXSortSessionLocation sessionLocation;
        ArrayList al = null;

        try {
            // The joins require each location to have a contents row whose client has a customer
            // and a resident. Laundry-service participants are restricted to the given client; for
            // everyone else the client argument is not used, and only locations whose sort string
            // is 80 'Z' characters qualify.
            String sqlStatement = new StringBuilder(
                    " SELECT LSSL.LTXSORTSESSIONLOCATION_ID, LSSL.LTXSORTSESSION_ID, LSSL.LTXSORTINGSTATIONLOCATION_ID, LSSL.SORTSTRING,  "
                    + " LSSL.ROWCODE, LSSL.POSITIONCODE, LSSL.ITEMSINLOCATION, LSSL.STATUS, LSSL.SYSTEMUSER_ID, LSSL.TIMESTAMP  "
                    + "FROM LTXSORTSESSIONLOCCONTENTS LSSLC, LTXSORTSESSIONLOCATION LSSL, CUSTOMER C, CLIENTRESIDENT CR, CLIENT CL "
                    + " WHERE LSSLC.LTXSORTSESSIONLOCATION_ID = LSSL.LTXSORTSESSIONLOCATION_ID "
                    + " AND C.CUSTOMER_ID = CL.CUSTOMER_ID AND CL.CLIENT_ID = CR.CLIENT_ID "
                    + " AND CL.CLIENT_ID = LSSLC.CLIENT_ID "
                    + " AND LSSL.STATUS <> 1")
                    .append(isLaundryServicesParticipant
                                    ? " AND CL.CLIENT_ID = ? "
                                    : "")
                    .append(" AND LSSL.LTXSORTSESSION_ID = ? ")
                    .append(!isLaundryServicesParticipant
                                    //usual customers - don't use external sort location for them
                                    ? " AND LSSL.SORTSTRING = LPAD('Z', 80, 'Z') "
                                    : "")
                    .append(" ORDER BY LSSL.LTXSORTSESSION_ID DESC, DECODE(SIGN(ASCII(SUBSTR(LPAD(NLSSORT(LSSL.ROWCODE,'NLS_SORT=BINARY'), 10), 10))-64), 1,"
                            + " LPAD(NLSSORT(LSSL.ROWCODE,'NLS_SORT=BINARY'), 3, CHR(58)), LPAD(NLSSORT(LSSL.ROWCODE,'NLS_SORT=BINARY'), 10))"
                            + " ,DECODE(SIGN(ASCII(SUBSTR(LPAD(NLSSORT(LSSL.POSITIONCODE,'NLS_SORT=BINARY'), 10), 10))-64), 1,"
                            + " LPAD(NLSSORT(LSSL.POSITIONCODE,'NLS_SORT=BINARY'), 3, CHR(58)), LPAD(NLSSORT(LSSL.POSITIONCODE,'NLS_SORT=BINARY'), 10)) ").toString();

            // Rows are ordered by session ID descending, then by keys built from the binary
            // NLSSORT values of row code and position code; for each key, a DECODE on the tenth
            // character of the ten-wide padded value picks between a three-wide pad and the
            // ten-wide pad.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Parameter positions follow the optional clause: for a participant the client ID is 1
            // and the session ID is 2, otherwise the session ID is 1.
            if (isLaundryServicesParticipant) {
                stmt.setLong(idx++, clientID);
            }
            stmt.setLong(idx++, ltxSortSessionID);
            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            // Only the first row is mapped, so the list holds one location at most.
            if (rs.next()) {
                //prime first record
                i = 1;
                id = rs.getLong(i++);
                sessionLocation = new LTXSortSessionLocation(id);
                sessionLocation.setLtxSortSession(new LTXSortSession(rs.getLong(i++)));
                sessionLocation.setLtxSortingStationLocation(new LTXSortingStationLocation(rs.getLong(i++)));
                sessionLocation.setSortString(rs.getString(i++));
                sessionLocation.setRowCode(rs.getString(i++));
                sessionLocation.setPositionCode(rs.getString(i++));
                sessionLocation.setItemsInLocation(rs.getInt(i++));
                sessionLocation.setStatus(rs.getInt(i++));
                sessionLocation.setSystemUserID(rs.getLong(i++));
                sessionLocation.setTimestamp(rs.getTimestamp(i++));
                al.add(sessionLocation);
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

    @Override
    public void releaseUnusedForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        // The bundle is loaded with the session's locale so the error below is reported in the
        // user's language.
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", getSession().getLocale());
        //try to delete unused sort locations for the session
        try {
            conn = Transaction.getConnection();
            // Deletes only the session's locations that hold no items and have status 0.
            String sqlDelete = "DELETE FROM LTXSORTSESSIONLOCATION LSSL WHERE LSSL.LTXSORTSESSION_ID = ? AND LSSL.ITEMSINLOCATION = 0 AND LSSL.STATUS = 0 ";
            stmt = conn.prepareStatement(sqlDelete);
            stmt.setLong(1, ltxSortSessionID);
            int rows = stmt.executeUpdate();
            // Deleting nothing counts as an error; the exception thrown here is caught just below
            // and goes to ExceptionHandlerServer like any database failure.
            if (rows == 0) {
                throw new ServerArchipelException(res.getString("Error_no_unused_locations"));
            }
            logger.debug(new StringBuilder("releaseUnusedForSortDeviceScan. Rows deleted: ").append(rows).toString());
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Only the statement is closed; the connection comes from Transaction and is left
            // open.
            DbUtils.close(stmt);
        }
    }

}
