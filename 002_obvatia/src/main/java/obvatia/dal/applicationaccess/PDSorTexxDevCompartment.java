/*
 * Maps SORTEXXDEVCOMPARTMENT rows to SorTexxDevCompartment objects, where each row belongs to a
 * device configuration through SORTEXXDEVICECONFIG_ID. The insert, update and delete SQL are built
 * once and passed to the PDPOChild constructor. create and store both go through createOrStore,
 * which fills a given statement to match the insert or update layout and does not close it.
 * loadAll and load run their own queries on the transaction connection and close their result sets
 * and statements themselves.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SorTexxDevCompartment;
import obvatia.bl.applicationaccess.SorTexxDeviceConfig;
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

import org.springframework.stereotype.Repository;

@Repository
public final class PDSorTexxDevCompartment extends PDPOChild<SorTexxDevCompartment> implements IPDSorTexxDevCompartment {
    private static final String LOAD = getSQLSelectOneRecord();

    public PDSorTexxDevCompartment() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // SORTEXXDEVICECONFIG_ID is not selected because parentID already supplies it.
            String sqlStatement = " select SORTEXXDEVCOMPARTMENT_ID, " +
                    "BOXNUMBER, " +
                    "RACKNUMBER, " +
                    "COMPARTMENTNUMBER, " +
                    "SYSTEMUSER_ID, " +
                    "TIMESTAMP \n" +
                    " from SORTEXXDEVCOMPARTMENT \n" +
                    " where SORTEXXDEVICECONFIG_ID = ? \n";
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(index++, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            SorTexxDevCompartment sorTexxDevCompartment = null;

            SorTexxDeviceConfig parent = new SorTexxDeviceConfig(parentID);
            while (rs.next()) {
                // index is reset for each row because binding the parameter advanced it, and
                // columns 1 to 6 are read in select order.
                index = 1;
                sorTexxDevCompartment = new SorTexxDevCompartment(rs.getLong(index++));
                sorTexxDevCompartment.setSorTexxDeviceConfig(parent);
                sorTexxDevCompartment.setBoxNumber(rs.getInt(index++));
                sorTexxDevCompartment.setRackNumber(rs.getInt(index++));
                sorTexxDevCompartment.setCompartmentNumber(rs.getInt(index++));
                sorTexxDevCompartment.setSystemUserID(rs.getLong(index++));
                sorTexxDevCompartment.setTimestamp(rs.getTimestamp(index++));
                al.add(sorTexxDevCompartment);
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
    public void load(SorTexxDevCompartment po) throws ServerArchipelException {
        int index = 1;
        SorTexxDevCompartment sorTexxDevCompartment = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(index, sorTexxDevCompartment.getID());
            index++;
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Reading starts at 2 to skip the compartment ID that po already holds. The parent
                // ID is wrapped in a new SorTexxDeviceConfig that holds only that ID.
                index = 2;
                sorTexxDevCompartment.setSorTexxDeviceConfig(new SorTexxDeviceConfig(rs.getLong(index++)));
                sorTexxDevCompartment.setBoxNumber(rs.getInt(index++));
                sorTexxDevCompartment.setRackNumber(rs.getInt(index++));
                sorTexxDevCompartment.setCompartmentNumber(rs.getInt(index++));
                sorTexxDevCompartment.setSystemUserID(rs.getLong(index++));
                sorTexxDevCompartment.setTimestamp(rs.getTimestamp(index++));
            } else {
                // The catch below also catches this exception, so a missing row reaches the caller
                // only through the handler.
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
     * Store single instance of SorTexxDevCompartment data to database
     *
     * @param stmt            Prepared statement
     * @param po              compartment object to be stored
     * @param sysUserID       system user id
     * @param createOperation - boolean flag for operation is create (true) or store (false)
     * @return - id for created object if it is create operation or 0 if it is store operation
     * @throws SQLException
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        // Parameters follow the insert layout when creating and the update layout when storing.
        // Example for create: ID 1, config 2, box 3, rack 4, compartment 5, user 6, timestamp 7.
        // Example for store: config 1 through timestamp 6, then the ID at 7 for the where clause.
        long id = 0;
        SorTexxDevCompartment sorTexxDevCompartment = (SorTexxDevCompartment) po;
        int index = 1;

        if (createOperation) {
            try {
                // Any failure to get the next ID is turned into an SQLException with a message
                // from the resource bundle.
                id = getTableNextID(Transaction.getConnection(), "SORTEXXDEVCOMPARTMENT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new ID is written back into the object, so the caller gets it both there and as
            // the return value.
            sorTexxDevCompartment.setID(id);
            stmt.setLong(index, sorTexxDevCompartment.getID());
            index++;
        }

        // The parent ID comes from the object's configuration, not from parentID, so that
        // configuration must be non-null.
        stmt.setLong(index++, sorTexxDevCompartment.getSorTexxDeviceConfig().getID());
        stmt.setInt(index++, sorTexxDevCompartment.getBoxNumber());
        stmt.setInt(index++, sorTexxDevCompartment.getRackNumber());
        stmt.setInt(index++, sorTexxDevCompartment.getCompartmentNumber());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the current server time at bind time, and the object's own
        // timestamp field is not updated.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // On an update, zero affected rows means no row has this ID, which is reported as
        // NO_DATA_FOUND. The row count of an insert is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // This is the new ID on create and 0 on store.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, SorTexxDevCompartment po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, SorTexxDevCompartment po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po) {
        SorTexxDevCompartment sorTexxDevCompartment = (SorTexxDevCompartment) po;
        return sorTexxDevCompartment.getSorTexxDeviceConfig().getID();
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        SorTexxDevCompartment sorTexxDevCompartment = (SorTexxDevCompartment) po;
        return sorTexxDevCompartment.toString();
    }


    /**
     * Column order here is the order load relies on: the ID, then the parent ID, then the
     * remaining fields.
     */
    private static String getSQLSelectOneRecord() {

        return " select SORTEXXDEVCOMPARTMENT_ID, " +
                "SORTEXXDEVICECONFIG_ID, " +
                "BOXNUMBER, " +
                "RACKNUMBER, " +
                "COMPARTMENTNUMBER, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                " from SORTEXXDEVCOMPARTMENT " +
                " where SORTEXXDEVCOMPARTMENT_ID = ? ";
    }

    private static String getSQLInsert() {
        // getParams(7) supplies one placeholder for each of the seven columns listed.
        return new StringBuilder(" insert into SORTEXXDEVCOMPARTMENT ")
                .append(" (SORTEXXDEVCOMPARTMENT_ID, SORTEXXDEVICECONFIG_ID, BOXNUMBER, RACKNUMBER, COMPARTMENTNUMBER, SYSTEMUSER_ID, TIMESTAMP )")
                .append(" values ( ")
                .append(getParams(7))
                .append(" )").toString();
    }

    /**
     * The placeholder order must match the store branch of createOrStore: six column values, then
     * the ID.
     */
    private static String getSQLUpdate() {
        return " update SORTEXXDEVCOMPARTMENT " +
                " set " +
                " SORTEXXDEVICECONFIG_ID = ?, BOXNUMBER = ?, RACKNUMBER = ?, COMPARTMENTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where SORTEXXDEVCOMPARTMENT_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from SORTEXXDEVCOMPARTMENT where SORTEXXDEVCOMPARTMENT_ID = ? ";
    }

}
