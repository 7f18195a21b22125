/*
 * Maps rows of the LTXSORTSESSIONLOCCONTENTS table to LTXSortSessionLocContents objects and back
 * over JDBC, using the connection held by Transaction. The constructor stores the insert, update,
 * delete, single-row select and lock SQL in inherited fields, while create, store and loadInfo
 * receive an already prepared statement and only bind parameters and execute. create and store
 * share createOrStore, which binds values in the same column order as the insert and update texts.
 * getCollection runs a filtered select over the table, and offLoadGetLocationsForSortDeviceScan
 * joins a sort session's locations to their contents, adding a per-location client count and the
 * customer number.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.LTXSortSessionLocContents;
import obvatia.bl.pwb.LTXSortSessionLocation;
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

/**
 * Registered as a Spring repository bean; besides the inherited SQL fields it keeps no state of
 * its own, so one instance can serve all callers.
 */
@Repository
public final class PDLTXSortSessionLocContents extends PersistenceDelegate<LTXSortSessionLocContents> implements IPDLTXSortSessionLocContents {

    public PDLTXSortSessionLocContents() {
        // Each builder is static and independent, so the order of these assignments does not
        // matter.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList<LTXSortSessionLocContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<LTXSortSessionLocContents> al = null;
        // The base select ends in "where 0=0", so an optional filter can always be appended with "
        // AND " without checking whether a WHERE clause already exists.
        String sqlStatement = getSQLSelectAll(); //set sql query

        try {

            // A null result means the criteria produce no filter, and then nothing is appended or
            // bound.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement); //Prepare statement for the SQL
            //call the method doBindVariables to fill the query conditions
            if (sqlWhere != null) {
                // The base select has no placeholders of its own, so the criteria values are the
                // only parameters to bind.
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery(); //execute query
            // The fetch size is only a driver hint used as the initial capacity; it may be 0, and
            // the list grows as rows are added.
            al = new ArrayList<LTXSortSessionLocContents>(rs.getFetchSize()); //create the Arraylist for returning the results
            while (rs.next()) {

                // Columns are read in the order of getSQLSelectAll: ID, location ID, client ID,
                // then the descriptive fields, delivery note ID, user ID and timestamp.
                int index = 1;
                long id = rs.getLong(index++);
                LTXSortSessionLocContents contents = new LTXSortSessionLocContents(id);
                contents.setLtxSortSessionLocation(new LTXSortSessionLocation(rs.getLong(index++)));
                contents.setClient(new Client(rs.getLong(index++)));
                contents.setCustomerName(rs.getString(index++));
                contents.setClientNumber(rs.getLong(index++));
                contents.setClientSearchName(rs.getString(index++));
                contents.setDepartmentNumber(rs.getLong(index++));
                contents.setDepartmentDescription(rs.getString(index++));
                contents.setDeliveryPointCode(rs.getString(index++));
                contents.setRoom(rs.getString(index++));
                long clientDeliveryNoteID = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a row without a
                // delivery note from one that points at ID 0.
                if (rs.wasNull()) {
                    contents.setClientDeliveryNote(null);
                } else {
                    contents.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
                }
                contents.setSystemUserID(rs.getLong(index++));
                contents.setTimestamp(rs.getTimestamp(index++));
                al.add(contents);
            }

        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns al, which is still
            // null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Only the result set and statement are closed here; the connection comes from
                // Transaction and is left open.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;

    }

    @Override
    public void loadInfo(PreparedStatement stmt, LTXSortSessionLocContents po) throws Exception {
        int index = 1;
        LTXSortSessionLocContents contents = po;

        ResultSet rs = null;
        try {
            //set the ID
            stmt.setLong(index++, contents.getID());
            //execute query
            rs = stmt.executeQuery();
            // The statement is expected to be the single-row select, whose only placeholder is the
            // ID bound just above.
            if (rs.next()) {
                // Column 1 is the ID, which the object already holds, so reading starts at column
                // 2.
                index = 2;
                contents.setLtxSortSessionLocation(new LTXSortSessionLocation(rs.getLong(index++)));
                contents.setClient(new Client(rs.getLong(index++)));
                contents.setCustomerName(rs.getString(index++));
                contents.setClientNumber(rs.getLong(index++));
                contents.setClientSearchName(rs.getString(index++));
                contents.setDepartmentNumber(rs.getLong(index++));
                contents.setDepartmentDescription(rs.getString(index++));
                contents.setDeliveryPointCode(rs.getString(index++));
                contents.setRoom(rs.getString(index++));
                long clientDeliveryNoteID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setClientDeliveryNote(null);
                } else {
                    contents.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
                }
                contents.setSystemUserID(rs.getLong(index++));
                contents.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row raises an SQLException whose vendor code is NO_DATA_FOUND, so
                // callers can tell a missing record from other SQL errors.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            // Only the result set is closed; the statement was passed in and stays with the
            // caller.
            DbUtils.close(rs);
        }

    }

    /**
     * No related objects are loaded; location, client and delivery note remain instances that
     * carry only their IDs.
     */
    @Override
    public void loadDetails(LTXSortSessionLocContents po) throws ServerArchipelException {
    }

    /**
     * For create, the new ID is parameter 1, the twelve values follow as 2 to 13, and the new ID
     * is returned. For store, the values are 1 to 12, the ID is 13 for the WHERE clause, and 0 is
     * returned.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        LTXSortSessionLocContents contents = (LTXSortSessionLocContents) po;

        if (createOperation) {
            try {
                // The next ID comes from getTableNextID for this table; any failure there is
                // reported as an SQLException with a message from the resource bundle.
                id = getTableNextID(Transaction.getConnection(), "LTXSORTSESSIONLOCCONTENTS");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            // The new ID is set on the object before the insert runs, so the caller's object
            // carries it once create returns.
            contents.setID(id);
            stmt.setLong(index++, contents.getID());
        }
        // The location and the client must be set; a null one throws a NullPointerException before
        // anything is executed.
        stmt.setLong(index++, contents.getLtxSortSessionLocation().getID());
        stmt.setLong(index++, contents.getClient().getID());
        stmt.setString(index++, contents.getCustomerName());
        stmt.setLong(index++, contents.getClientNumber());
        stmt.setString(index++, contents.getClientSearchName());
        stmt.setLong(index++, contents.getDepartmentNumber());
        stmt.setString(index++, contents.getDepartmentDescription());
        stmt.setString(index++, contents.getDeliveryPointCode());
        stmt.setString(index++, contents.getRoom());
        // Without a delivery note, the column is bound as a NUMERIC NULL; the index is advanced
        // once after the branch so both cases move to the next parameter.
        if (contents.getClientDeliveryNote() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contents.getClientDeliveryNote().getID());
        }
        index++;

        // Every write stamps the given user ID and the current server time, ignoring whatever user
        // and timestamp the object holds.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis())); //timestamp
        if (!createOperation) //store
        {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate(); //execute query
        // On store, zero affected rows means no row had this ID, and this is reported with the
        // same NO_DATA_FOUND code as loadInfo; the insert count is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, LTXSortSessionLocContents po, long sysUserID) throws Exception {
        // Returns the ID drawn from getTableNextID, which is also set on po.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, LTXSortSessionLocContents po, long sysUserID) throws Exception {
        // The 0 returned by createOrStore for updates is discarded.
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
        // Passing false keeps locations of every status and adds no ORDER BY.
        return offLoadGetLocationsForSortDeviceScan(ltxSortSessionID, false);
    }

    @Override
    public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID, boolean onlyAvailableStatus)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LTXSortSessionLocContents contents = null;
        ArrayList<LTXSortSessionLocContents> listLocations = new ArrayList<LTXSortSessionLocContents>();

        // The outer join keeps locations that have no contents; their contents columns come back
        // null and are dropped while reading. Result columns are 1 to 3 for the location, 4 to 16
        // for the contents, 17 for the client count of the location and 18 for the customer
        // number. A location holding three clients gives three rows, each with a count of 3. Only
        // with the flag set are status 1 locations excluded and the rows ordered by row and
        // position code.
        String sqlStatement = new StringBuilder(" SELECT")
                //Locations
                .append(" LSSL.LTXSORTSESSIONLOCATION_ID, LSSL.ROWCODE, LSSL.POSITIONCODE ")
                //Location's Contents
                .append(", LSSLC.LTXSORTSESSIONLOCCONTENTS_ID, LSSLC.LTXSORTSESSIONLOCATION_ID, LSSLC.CLIENT_ID")
                .append(", LSSLC.CUSTOMERNAME, LSSLC.CLIENTNUMBER, LSSLC.CLIENTSEARCHNAME")
                .append(", LSSLC.DEPARTMENTNUMBER, LSSLC.DEPARTMENTDESCRIPTION, LSSLC.DELIVERYPOINTCODE")
                .append(", LSSLC.ROOM, LSSLC.CLIENTDELIVERYNOTE_ID, LSSLC.SYSTEMUSER_ID, LSSLC.TIMESTAMP")
                //Number of clients in the location
                .append("        ,(SELECT COUNT(LSSLC2.CLIENT_ID)")
                .append("           FROM LTXSORTSESSIONLOCCONTENTS LSSLC2")
                .append("          WHERE LSSLC2.LTXSORTSESSIONLOCATION_ID = ").append("               LSSL.LTXSORTSESSIONLOCATION_ID),")
                //Customer Number
                .append("      (SELECT CUST.CUSTOMERNUMBER")
                .append("           FROM CLIENT CLI, CUSTOMER CUST")
                .append("          WHERE CLI.CUSTOMER_ID = CUST.CUSTOMER_ID")
                .append("            AND CLI.CLIENT_ID = LSSLC.CLIENT_ID) ")
                //Tables
                .append(" FROM LTXSORTSESSIONLOCATION LSSL")
                .append(" left outer join LTXSORTSESSIONLOCCONTENTS LSSLC on LSSLC.LTXSORTSESSIONLOCATION_ID = LSSL.LTXSORTSESSIONLOCATION_ID")
                //Where
                .append(" WHERE  lssl.ltxsortsession_id = ? ")
                .append(" and lssl.itemsinlocation > 0 ")
                //Status condition and order by
                .append(onlyAvailableStatus ? " and LSSL.Status <> 1 ORDER BY LSSL.ROWCODE, LSSL.POSITIONCODE " : " ")
                .toString();


        try {

            stmt = con.prepareStatement(sqlStatement); //Prepare statement for the SQL
            // The session ID is the only placeholder in the query.
            stmt.setLong(1, ltxSortSessionID);

            rs = stmt.executeQuery();

            while (rs.next()) {

                // -1 stays as the ID only until a contents row is found, and rows without contents
                // are never added.
                contents = new LTXSortSessionLocContents(-1); //placeholder ID

                //Location's identification
                int index = 1;
                contents.setLtxSortSessionLocation(new LTXSortSessionLocation(rs.getLong(index++)));
                contents.getLtxSortSessionLocation().setRowCode(rs.getString(index++));
                contents.getLtxSortSessionLocation().setPositionCode(rs.getString(index++));

                // Column 4 is the contents ID, and it is null exactly when the outer join found no
                // contents for the location.
                long id = rs.getLong(index++); //Returns 0 if is null

                // Locations without contents return a null column here and are skipped
                if (!rs.wasNull()) {
                    contents.setID(id);
                    // Column 5 repeats the location ID already read from column 1, so it is
                    // skipped.
                    index++; //location ID already retrieved

                    contents.setClient(new Client(rs.getLong(index++)));
                    contents.setCustomerName(rs.getString(index++));
                    contents.setClientNumber(rs.getLong(index++));
                    contents.setClientSearchName(rs.getString(index++));
                    contents.setDepartmentNumber(rs.getLong(index++));
                    contents.setDepartmentDescription(rs.getString(index++));
                    contents.setDeliveryPointCode(rs.getString(index++));
                    contents.setRoom(rs.getString(index++));

                    // wasNull separates a missing delivery note from ID 0, the same way as in
                    // getCollection.
                    long clientDeliveryNoteID = rs.getLong(index++);
                    if (rs.wasNull()) { //Null => DB returned a null column
                        contents.setClientDeliveryNote(null);
                    } else {
                        contents.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
                    }

                    contents.setSystemUserID(rs.getLong(index++));
                    contents.setTimestamp(rs.getTimestamp(index++));

                    //--Set additional information as below only for information--
                    contents.getClient().setPresortNumber(rs.getInt(index++));
                    // The line above stores column 17, the client count of the location, as the
                    // client's presort number. Column 18, the customer number, goes on a new
                    // Customer with ID -1, because the query returns no customer ID.
                    contents.getClient().setCustomer(new Customer(-1));
                    contents.getClient().getCustomer().setNumber(rs.getLong(index++));

                    // Only rows that carry contents are collected, so a session whose locations
                    // are all empty gives an empty list.
                    listLocations.add(contents);
                }
            }

        } catch (Exception e) {
            // As in getCollection, errors are passed to the handler, and if it returns, the rows
            // collected so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return listLocations;
    }

    /**
     * Used only by getCollection; the trailing "0=0" lets the filter be appended with " AND ".
     */
    private static String getSQLSelectAll() {
        return " select LTXSORTSESSIONLOCCONTENTS_ID, LTXSORTSESSIONLOCATION_ID, CLIENT_ID, CUSTOMERNAME"
                + ", CLIENTNUMBER, CLIENTSEARCHNAME, DEPARTMENTNUMBER, DEPARTMENTDESCRIPTION, DELIVERYPOINTCODE"
                + ", ROOM, CLIENTDELIVERYNOTE_ID, SYSTEMUSER_ID, TIMESTAMP "
                + " from LTXSORTSESSIONLOCCONTENTS "
                + " where 0=0";
    }

    /**
     * Stored as LOAD; the one placeholder is the ID bound in loadInfo.
     */
    private static String getSQLSelectOneRecord() {
        return " select LTXSORTSESSIONLOCCONTENTS_ID, LTXSORTSESSIONLOCATION_ID, CLIENT_ID, CUSTOMERNAME"
                + ", CLIENTNUMBER, CLIENTSEARCHNAME, DEPARTMENTNUMBER, DEPARTMENTDESCRIPTION"
                + ", DELIVERYPOINTCODE, ROOM, CLIENTDELIVERYNOTE_ID, SYSTEMUSER_ID, TIMESTAMP "
                + " from LTXSORTSESSIONLOCCONTENTS "
                + " where LTXSORTSESSIONLOCCONTENTS_ID = ? ";
    }

    /**
     * Thirteen placeholders, one for each listed column, in the order createOrStore binds them
     * when creating.
     */
    private static String getSQLInsert() {
        return new StringBuilder(" insert into LTXSORTSESSIONLOCCONTENTS ")
                .append(" (LTXSORTSESSIONLOCCONTENTS_ID, LTXSORTSESSIONLOCATION_ID, CLIENT_ID, CUSTOMERNAME")
                .append(", CLIENTNUMBER, CLIENTSEARCHNAME, DEPARTMENTNUMBER, DEPARTMENTDESCRIPTION, DELIVERYPOINTCODE")
                .append(", ROOM, CLIENTDELIVERYNOTE_ID, SYSTEMUSER_ID, TIMESTAMP ) ")
                .append(" values ( ").append(getParams(13)).append(" )").toString();
    }

    /**
     * The ID placeholder comes last, after the twelve values, matching the order createOrStore
     * uses when storing.
     */
    private static String getSQLUpdate() {
        return " update LTXSORTSESSIONLOCCONTENTS "
                + " set  LTXSORTSESSIONLOCATION_ID = ?, CLIENT_ID = ?, CUSTOMERNAME = ?, CLIENTNUMBER = ?"
                + ", CLIENTSEARCHNAME = ?, DEPARTMENTNUMBER = ?, DEPARTMENTDESCRIPTION = ?"
                + ", DELIVERYPOINTCODE = ?, ROOM = ?, CLIENTDELIVERYNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where LTXSORTSESSIONLOCCONTENTS_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCCONTENTS_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the row for the current transaction while the user and timestamp of the
        // last write are read.
        return " select SYSTEMUSER_ID, TIMESTAMP from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCCONTENTS_ID = ? for update ";
    }
}
