/*
 * Maps LocalPrintServer objects to and from the LOCALPRINTSERVER table for the generic
 * PersistenceDelegate machinery. The constructor fills the inherited statement strings, and
 * loadInfo, create and store bind the statements they receive by position. Every one of them uses
 * the column order ID, plant, code, description, hostname, port, user, timestamp, so any column
 * change must be made in the SQL and in each binder together. getCollection,
 * getPlantFromLocalPrintServer and isLocalPrintServerLinkedToWorkstations run their own queries on
 * the connection from Transaction and pass failures to ExceptionHandlerServer.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.plant.Plant;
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
public class PDLocalPrintServer extends PersistenceDelegate<LocalPrintServer> implements IPDLocalPrintServer {

    /**
     * Each inherited SQL field gets text whose placeholder order matches the binding code: LOAD
     * has a single placeholder for the ID that loadInfo binds, and STORE keeps the ID last, where
     * createOrStore binds it.
     */
    public PDLocalPrintServer() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Appends the criteria clause to the catch-all select when there is one, binds the criteria
     * values only in that case, then maps each row by column position into a new LocalPrintServer.
     */
    @Override
    public ArrayList<LocalPrintServer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<LocalPrintServer> al = null;
        final StringBuilder sb = new StringBuilder();

        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // The base query ends in "where 0=0", so prefixing the clause with " AND " always
                // yields a valid where clause.
                sqlStatement = sqlStatement.concat(sb.append(" AND ").append(sqlWhere).toString()); //the first part is always TRUE
            }
            stmt = con.prepareStatement(sqlStatement);
            // Without a clause the statement has no placeholders, so binding is skipped.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity; the list still grows for each row
            // read.
            al = new ArrayList<LocalPrintServer>(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                LocalPrintServer localprintserver = new LocalPrintServer(rs.getLong(idx++));
                localprintserver.setPlant(new Plant(rs.getLong(idx++)));

                // The Plant starts with only its ID and is filled by a separate generic load,
                // which costs one extra lookup per row; loadInfo does not do this, so a single
                // load leaves the plant with just its ID.
                genericLoadInfo(localprintserver.getPlant());
                localprintserver.setCode(rs.getString(idx++));
                localprintserver.setDescription(rs.getString(idx++));
                localprintserver.setHostname(rs.getString(idx++));
                localprintserver.setWebsrvPort(rs.getInt(idx++));
                localprintserver.setSystemUserID(rs.getLong(idx++));
                // User ID and timestamp are the same two columns that LOCK_AND_GET_UPD_INFO reads
                // back.
                localprintserver.setTimestamp(rs.getTimestamp(idx++));

                al.add(localprintserver);
            }
        } catch (Exception e) {
            // If the handler returns without throwing, the method returns al, which is still null
            // when the failure happened before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Expects a statement prepared from LOAD; its single placeholder takes the ID already set on
     * the object.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, LocalPrintServer localprintserver) throws SQLException {
        int idx = 1;
        ResultSet rs = null;

        try {
            stmt.setLong(1, localprintserver.getID());
            rs = stmt.executeQuery();
            // A missing row is reported as an SQLException carrying NO_DATA_FOUND as its vendor
            // code.
            if (rs.next() == false) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            idx = 2; //skip first column -- ID already loaded
            localprintserver.setPlant(new Plant(rs.getLong(idx++)));
            localprintserver.setCode(rs.getString(idx++));
            localprintserver.setDescription(rs.getString(idx++));
            localprintserver.setHostname(rs.getString(idx++));
            localprintserver.setWebsrvPort(rs.getInt(idx++));
            localprintserver.setSystemUserID(rs.getLong(idx++));
            localprintserver.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(LocalPrintServer localprintserver) throws ServerArchipelException {

    }

    /**
     * Shared binder for INSERT and UPDATE. For create, 1 is the new ID and 2 to 8 are plant
     * through timestamp; for store, 1 to 7 are plant through timestamp and 8 is the ID for the
     * where clause.
     */
    public long createOrStore(PreparedStatement stmt, LocalPrintServer localprintserver,
            long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int idx = 1;
        int rows;

        if (createOperation) {
            try {
                // Any failure to obtain the next key is turned into an SQLException with a
                // localized message, so no insert runs without an ID.
                id = getTableNextID("LOCALPRINTSERVER");
            } catch (Exception ex) {
                // if we cannot determine the NextID ERROR out
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new ID is put on the object before the insert runs, so the object keeps it even
            // if executeUpdate then fails.
            localprintserver.setID(id);
            stmt.setLong(idx++, localprintserver.getID());
        } else {
            id = localprintserver.getID();
        }
        stmt.setLong(idx++, localprintserver.getPlant().getID());
        stmt.setString(idx++, localprintserver.getCode());
        stmt.setString(idx++, localprintserver.getDescription());
        stmt.setString(idx++, localprintserver.getHostname());
        stmt.setInt(idx++, localprintserver.getWebsrvPort());
        // The audit user comes from the caller, not from the object, and the timestamp is the
        // current time.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(idx++, localprintserver.getID());
        }
        rows = stmt.executeUpdate();

        // Only updates are checked: zero affected rows means no record has that ID.
        if (!createOperation) {
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        // Returns the newly allocated ID for create and the existing ID for store.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, LocalPrintServer localprintserver, long sysUserID) throws SQLException {
        return createOrStore(stmt, localprintserver, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, LocalPrintServer localprintserver, long sysUserID) throws SQLException {
        createOrStore(stmt, localprintserver, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        return " select LOCALPRINTSERVER_ID, PLANT_ID, CODE, DESCRIPTION, HOSTNAME, WEBSRVPORTNUMBER, SYSTEMUSER_ID, TIMESTAMP " +
                " from LOCALPRINTSERVER " +
                " where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select LOCALPRINTSERVER_ID, PLANT_ID, CODE, DESCRIPTION, HOSTNAME, WEBSRVPORTNUMBER, SYSTEMUSER_ID, TIMESTAMP " +
                " from LOCALPRINTSERVER " +
                " where LOCALPRINTSERVER_ID = ? ";
    }

    /**
     * getParams(8) supplies the value list for the eight columns named before it.
     */
    private static String getSQLInsert() {
        return new StringBuilder(" insert into LOCALPRINTSERVER ").
                append(" (LOCALPRINTSERVER_ID, PLANT_ID, CODE, DESCRIPTION, HOSTNAME, WEBSRVPORTNUMBER, SYSTEMUSER_ID, TIMESTAMP )").
                append(" values ( ").append(getParams(8)).
                append(" )").toString();
    }

    private static String getSQLUpdate() {
        return " update LOCALPRINTSERVER " +
                " set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, HOSTNAME = ?, WEBSRVPORTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where LOCALPRINTSERVER_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from LOCALPRINTSERVER where LOCALPRINTSERVER_ID = ? ";
    }

    /**
     * The for update clause holds a lock on the row until the current transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from LOCALPRINTSERVER where LOCALPRINTSERVER_ID = ? for update ";
    }

    //-----------------------------------  SORTING AND SELECTION -----------------------------------
    @Override
    public String getDBColumnByProperty(String property) {
        // Translates property names used in sorting and selection into qualified column names; an
        // unknown name throws IllegalArgumentException, and a null name throws
        // NullPointerException from equals.
        if (property.equals("LocalPrintServer.code")) {
            return "LOCALPRINTSERVER.CODE";
        } else if (property.equals("LocalPrintServer.description")) {
            return "LOCALPRINTSERVER.DESCRIPTION";
        } else if (property.equals("LocalPrintServer.plant_id")) {
            return "LOCALPRINTSERVER.PLANT_ID";
        } else if (property.equals("LocalPrintServer.hostname")) {
            return "LOCALPRINTSERVER.HOSTNAME";
        } else if (property.equals("LocalPrintServer.websrvPort")) {
            return "LOCALPRINTSERVER.WEBSRVPORTNUMBER";
        } else {
            throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
        }
    }

    /**
     * Returns "code | name" of the plant belonging to the server with this code, or null if no
     * server has it. Because the join is outer, a server whose plant ID matches no plant still
     * yields a row, and the result is then "null | null".
     */
    @Override
    public String getPlantFromLocalPrintServer(String localPrintServerCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final StringBuilder sb = new StringBuilder();
        try {
            String sqlStatement = "select p.code, p.name\n" +
                    "  from localprintserver lps\n" +
                    "  left outer join plant p\n" +
                    "    on lps.plant_id = p.plant_id\n" +
                    " where lps.code = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, localPrintServerCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return sb.append(rs.getString(1)).append(" | ").append(rs.getString(2)).toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            // Reaching the return after the handler gives null, the same value as the not-found
            // case.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * True when at least one workstation references the server with this code. If no server has
     * the code, the subquery gives no value, no workstation matches, and the result is false.
     */
    @Override
    public boolean isLocalPrintServerLinkedToWorkstations(String localPrintServerCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1 from workstation w "
                + "where w.localprintserver_id = " 
                + "(select lps.localprintserver_id from localprintserver lps where lps.code = ?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, localPrintServerCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
}
