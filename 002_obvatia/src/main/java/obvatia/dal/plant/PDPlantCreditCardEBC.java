/*
 * Reads and writes one card gateway account row per plant, keyed by PLANT_ID, through SQL strings
 * that the constructor hands to the PersistenceDelegate base class. Both the insert and the update
 * list the thirteen data columns in the same order with PLANT_ID last, so one binder serves both;
 * create and store differ only in how they treat the row count. Loading reads columns in COLUMNS
 * order, starting after the key the caller already holds, and getCollection reuses the same reader
 * for criteria-based lists ordered by plant.
 */
package obvatia.dal.plant;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the card gateway account of a plant (table PLANTCREDITCARDEBC): the
 * production and test credentials and the environment in use. The id is the id of the plant.
 */
@Repository
public class PDPlantCreditCardEBC extends PersistenceDelegate<PlantCreditCardEBC> implements IPDPlantCreditCardEBC {

    /**
     * The trailing space lets LOAD and getCollection append "from" directly. The read method
     * depends on this column order, so a new column must go here and into the read method at the
     * same position.
     */
    private static final String COLUMNS = "PLANT_ID, ENVIRONMENT, SECURITYID, USERID, PASSWORD, TESTSECURITYID, TESTUSERID, TESTPASSWORD, TESTAPI, "
            + "SOURCEKEY, PINCODE, CLIENTIP, SYSTEMUSER_ID, TIMESTAMP ";

    public PDPlantCreditCardEBC() {
        // PLANT_ID comes last here, unlike in COLUMNS, so that bindAndRun fills this statement and
        // STORE with the same fourteen values.
        CREATE = "insert into PLANTCREDITCARDEBC (ENVIRONMENT, SECURITYID, USERID, PASSWORD, TESTSECURITYID, TESTUSERID, TESTPASSWORD, TESTAPI, SOURCEKEY, "
                + "PINCODE, CLIENTIP, SYSTEMUSER_ID, TIMESTAMP, PLANT_ID) values (" + getParams(14) + ")";
        STORE = "update PLANTCREDITCARDEBC set ENVIRONMENT = ?, SECURITYID = ?, USERID = ?, PASSWORD = ?, TESTSECURITYID = ?, TESTUSERID = ?, TESTPASSWORD = ?, "
                + "TESTAPI = ?, SOURCEKEY = ?, PINCODE = ?, CLIENTIP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ?";
        REMOVE = "delete from PLANTCREDITCARDEBC where PLANT_ID = ?";
        LOAD = "select " + COLUMNS + "from PLANTCREDITCARDEBC where PLANT_ID = ?";
        // Locks the account row and returns who last changed it and when.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTCREDITCARDEBC where PLANT_ID = ? for update";
    }

    /** The account is created under the id of its plant. */
    @Override
    public long create(PreparedStatement stmt, PlantCreditCardEBC account, long sysUserID) throws Exception {
        // No id is generated: the row is keyed by the account's id, which must already be the
        // plant id, and that same id is returned.
        bindAndRun(stmt, account, sysUserID);
        return account.getID();
    }

    @Override
    public void store(PreparedStatement stmt, PlantCreditCardEBC account, long sysUserID) throws Exception {
        // Zero updated rows means no account exists for this plant, and this is reported as
        // NO_DATA_FOUND instead of passing silently.
        if (bindAndRun(stmt, account, sysUserID) == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static int bindAndRun(PreparedStatement stmt, PlantCreditCardEBC a, long sysUserID) throws SQLException {
        // Binds in statement order. The editor is sysUserID rather than the account's stored
        // system user, and the timestamp is now() rather than the account's own timestamp.
        DbUtils.bind(stmt, a.getEnvironment(), a.getSecurityID(), a.getUserID(), a.getPassword(), a.getTestSecurityID(), a.getTestUserID(),
                a.getTestPassword(), a.getTestApi(), a.getSourceKey(), a.getPinCode(), a.getClientIP(), sysUserID, now(), a.getID());
        return stmt.executeUpdate();
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PlantCreditCardEBC a) throws Exception {
        ResultSet rs = null;
        try {
            // The plant id is the only parameter of LOAD.
            stmt.setLong(1, a.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, a);
        } finally {
            DbUtils.close(rs);
        }
    }

    private static void read(ResultSet rs, PlantCreditCardEBC a) throws SQLException {
        // Starts at column 2 because column 1 is PLANT_ID, which loadInfo already knows and
        // getCollection passes to the constructor.
        int i = 2;
        a.setEnvironment(rs.getInt(i++));
        a.setSecurityID(rs.getString(i++));
        a.setUserID(rs.getString(i++));
        a.setPassword(rs.getString(i++));
        a.setTestSecurityID(rs.getString(i++));
        a.setTestUserID(rs.getString(i++));
        a.setTestPassword(rs.getString(i++));
        a.setTestApi(rs.getString(i++));
        a.setSourceKey(rs.getString(i++));
        a.setPinCode(rs.getString(i++));
        a.setClientIP(rs.getString(i++));
        a.setSystemUserID(rs.getLong(i++));
        a.setTimestamp(rs.getTimestamp(i++));
    }

    @Override
    public ArrayList<PlantCreditCardEBC> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PlantCreditCardEBC> list = new ArrayList<PlantCreditCardEBC>();
        try {
            String where = getSQLWhere(sc);
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + "from PLANTCREDITCARDEBC" + (where != null ? " where " + where : "")
                    + " order by PLANT_ID");
            if (where != null) {
                // Variables are bound only when criteria produced a where clause, since the bare
                // query has no placeholders.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PlantCreditCardEBC a = new PlantCreditCardEBC(rs.getLong(1));
                read(rs, a);
                list.add(a);
            }
        } catch (Exception e) {
            // Any SQL or binding failure goes to the central handler; the finally block closes the
            // result set and statement either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only these three property names can be used in selection criteria. Both id and plant
        // name the key column, and any other name throws IllegalArgumentException.
        if (property.equals("id") || property.equals("plant")) return "PLANT_ID";
        if (property.equals("environment")) return "ENVIRONMENT";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
}
