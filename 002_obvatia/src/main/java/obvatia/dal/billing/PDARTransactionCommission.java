package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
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
 * This class implements all operations to be made with transactions saved in artransactions commission.
 *
 * 
 */
@Repository
public final class PDARTransactionCommission extends PDPOChild<ARTransactionCommission> implements IPDARTransactionCommission {

    /**
     * No-args constructor.
     *
     */
    public PDARTransactionCommission() {
        // The three statements are fixed at construction; createOrStore binds parameters in the
        // column order these strings list, so any column change must be made in both places.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }
    // End of the constructor ================================================================

    /**
     * Loads all persistent objects of type ARTransactionCommission from the DBMS.
     *
     * @param parentID ID of the ARTransaction of these commision transactions.
     * @return A collection of all ARtransactionCommission objects.
     */
    @Override
    public ArrayList loadAll(final long parentID) throws ServerArchipelException {
        // Only the connection of the current Transaction is used; this method neither commits nor
        // closes it.
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            stmtLoadAll = con.prepareStatement(getSQLSelectAll());
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            // The list is created only after the query runs, so a failure before this point
            // returns null rather than an empty list unless handle() throws.
            al = new ArrayList();
            while (rs.next()) {
                int index = 1;
                ARTransactionCommission po = new ARTransactionCommission();
                // Columns are read by position in the order of getSQLSelectAll; the parent,
                // employee and turnover group are built from their IDs only, with no other fields
                // loaded.
                po.setArtransaction(new ARTransaction(rs.getLong(index++)));
                po.setEmployee(new Employee(rs.getLong(index++)));
                po.setTurnoverGroup(new TurnoverGroup(rs.getLong(index++)));
                po.setCommissionPercentage(rs.getDouble(index++));
                // Any value other than "Y", including null, reads as false.
                po.setSalesPerson("Y".equals(rs.getString(index++)));
                po.setAccountManager("Y".equals(rs.getString(index++)));
                po.setDriver("Y".equals(rs.getString(index++)));
                // A null AMOUNT comes back from getFloat as 0, which matches createOrStore writing
                // NULL for a zero amount.
                po.setAmount(rs.getFloat(index++));
                po.setSystemUserID(rs.getLong(index++));
                po.setTimestamp(rs.getTimestamp(index++));
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e,
                    " ");
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, " ");
            }
        }

        // With no matching rows this is an empty list, not null.
        return al;
    }
    // End of the loadAll() method ======================================================

    private static final String LOAD = getSQLSelectOneRecord();

    /**
     * Loads a persistent object given the primary keys.
     *
     * @param po persistent object to be reloaded
     */
    @Override
    public void load(ARTransactionCommission po) throws ServerArchipelException {
        ARTransactionCommission arTransactionCommission = po;
        Connection con = Transaction.getConnection();
        // The returned value is discarded.
        getSysUserID();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(LOAD);
            // The three key parts must already be set on po; a null parent, employee or turnover
            // group fails here before any query runs.
            stmt.setLong(1, arTransactionCommission.getArtransaction().getID());
            stmt.setLong(2, arTransactionCommission.getEmployee().getID());
            stmt.setLong(3, arTransactionCommission.getTurnoverGroup().getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Starts at 4 because the first three selected columns are the key that was just
                // bound and are not read back.
                int index = 4;
                arTransactionCommission.setCommissionPercentage(rs.getDouble(index++));
                arTransactionCommission.setSalesPerson("Y".equals(rs.getString(index++)));
                arTransactionCommission.setAccountManager("Y".equals(rs.getString(index++)));
                arTransactionCommission.setDriver("Y".equals(rs.getString(index++)));
                arTransactionCommission.setAmount(rs.getFloat(index++));
                arTransactionCommission.setSystemUserID(rs.getLong(index++));
                arTransactionCommission.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row is reported through the same handler as other errors, using the
                // NO_DATA_FOUND code.
                throw new SQLException("",
                        "",
                        ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, " ");
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, " ");
            }
        }
    }
    // End of the load() method ===============================================================

    /**
     * It creates or stores a persistent object in the DBMS. This is a template method
     * implemented by subclasses.
     *
     * @param stmt the prepared statement already containing the SQL query.
     * @param parentID ID of the ARTransaction of these commisions.
     * @param po the persistent object to be stored persistently.
     * @param sysUserID the user who made this op.
     * @param createOperation true if the PO must be created, false if the PO must be updated.
     * @return the generated ID.
     * @throws SQLException in case of an error during execution of the query.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        // Rows are keyed by the three parent IDs, not a generated one, so this is always 0.
        long generatedID = 0;
        ARTransactionCommission artransCommission = (ARTransactionCommission) po;

        int index = 1;
        // The insert starts with the three key columns, while the update puts them in its WHERE
        // clause at the end; the flag decides which end they are bound at.
        if (createOperation) {
            stmt.setLong(index++, artransCommission.getArtransaction().getID());
            stmt.setLong(index++, artransCommission.getEmployee().getID());
            stmt.setLong(index++, artransCommission.getTurnoverGroup().getID());
        }
        stmt.setDouble(index++, artransCommission.getCommissionPercentage());
        stmt.setString(index++, artransCommission.isSalesPerson() == true ? "Y" : "N");
        stmt.setString(index++, artransCommission.isAccountManager() == true ? "Y" : "N");
        stmt.setString(index++, artransCommission.isDriver() == true ? "Y" : "N");

        // A zero amount is stored as NULL, so 0 and "no amount" cannot be told apart once saved.
        if (artransCommission.getAmount() == 0) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setFloat(index++, artransCommission.getAmount());
        }
        stmt.setLong(index++, sysUserID);
        // The timestamp is taken from the server clock at write time, not from po.
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, artransCommission.getArtransaction().getID());
            stmt.setLong(index++, artransCommission.getEmployee().getID());
            stmt.setLong(index++, artransCommission.getTurnoverGroup().getID());
        }

        int rc;
        rc = stmt.executeUpdate();
        // An update that matched no row is raised as NO_DATA_FOUND; an insert is not checked this
        // way.
        if (!createOperation && rc == 0) {
            throw new SQLException("",
                    "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return generatedID;
    }
    // End of the createOrStore() method =========================================================

    /**
     * It creates a persistent object in the DBMS. Template method
     * implemented by subclasses.
     *
     * @param stmt the prepared statement already containing the SQL query.
     * @param parentID ID of the ARTransaction of these commissions.
     * @param po the persistent object to be created persistently.
     * @param sysUserID the user who made this op.
     * @return whatever is innerly described in subclasses. The default method returns 0
     * to simplify the task made in subclasses.
     * @throws SQLException in case of an error during execution of the query.
     */
    @Override
    public long create(PreparedStatement stmt, long parentID, ARTransactionCommission po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }
    // End of the create() method =======================================================

    /**
     * It stores a persistent object in the DBMS. Template method
     * implemented by subclasses.
     *
     * @param stmt the prepared statement already containing the SQL query.
     * @param parentID parent ID.
     * @param po the persistent object to be stored persistently.
     * @param sysUserID the user who made this op.
     * @throws SQLException in case of an error during execution of the query.
     */
    @Override
    public void store(PreparedStatement stmt, long parentID, ARTransactionCommission po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }
    // End of the store() method =======================================================

    /**
     * Hook method called after store has occurred.
     *
     * @param po the persistent object to be stored persistently.
     */
    @Override
    public void actionsAfterStorePO(ARTransactionCommission po) throws ServerArchipelException {
        ARTransactionCommission arTransactionCommission = po;
    }
    // End of the actionsAfterStorePO() method ==================================================================

    /**
     * Returns an object ID.
     *
     * @param po persistent object
     * @return the object ID.
     */
    @Override
    public long getParentID(PersistentObject po) {
        ARTransactionCommission arTransactionCommission = (ARTransactionCommission) po;
        // Always -1 regardless of po; the cast still throws if po is of another type.
        return -1;
    }
    // End of getParentID() method =======================================================

    /**
     * Returns an appropriate error message.
     *
     * @param po persistent object.
     * @return error message.
     */
    @Override
    public String getErrorMessage(PersistentObject po) {
        ARTransactionCommission arTransactionCommission = (ARTransactionCommission) po;
        return "formatted message here";
    }
    // End of the getErrorMessage() method =======================================================

    /**
     * Returns sql query to select all items whose ID is passed as a parameter.
     *
     * @return SQL query.
     */
    private static String getSQLSelectAll() {
        return "select ARTRANSACTION_ID, EMPLOYEE_ID, TURNOVERGROUP_ID, COMMISSIONPERCENTAGE, SALESPERSON, ACCOUNTMANAGER, DRIVER, AMOUNT, SYSTEMUSER_ID, TIMESTAMP"
                + " from ARTRANSACTIONCOMMISSION where ARTRANSACTION_ID = ?";
    }
    // End of the getSQLSelectAll() method =======================================================

    /**
     * Returns sql query that could load record from DB, identified by 'ARTRANSACTION_ID'
     * and 'EMPLOYEE_ID' and 'TURNOVERGROUP_ID'.
     *
     * @return SQL query.
     */
    private static String getSQLSelectOneRecord() {
        return "select ARTRANSACTION_ID, EMPLOYEE_ID, TURNOVERGROUP_ID, COMMISSIONPERCENTAGE, SALESPERSON, ACCOUNTMANAGER, DRIVER, AMOUNT, SYSTEMUSER_ID, TIMESTAMP"
                + " from ARTRANSACTIONCOMMISSION where ARTRANSACTION_ID = ? and EMPLOYEE_ID = ? and TURNOVERGROUP_ID = ?";
    }
    // End of the getSQLSelectOneRecord method =======================================================

    /**
     * Returns sql insert string.
     *
     * @return SQL INSERT query.
     */
    private static String getSQLInsert() {
        // Ten placeholders, one per listed column, in the same order createOrStore binds them on
        // create.
        return "insert into ARTRANSACTIONCOMMISSION "
                + "(ARTRANSACTION_ID, EMPLOYEE_ID, TURNOVERGROUP_ID, COMMISSIONPERCENTAGE, SALESPERSON, ACCOUNTMANAGER, DRIVER, AMOUNT, SYSTEMUSER_ID, TIMESTAMP ) values ( "
                + getParams(10) + " )";
    }
    // End of the method getSQLInsert ===========================================================

    /**
     * Returns a SQL Update query to update this object.
     *
     * @return a SQL query that could be parametric.
     */
    private static String getSQLUpdate() {
        // The seven SET values come first and the three key parts last, matching the store branch
        // of createOrStore.
        return "update ARTRANSACTIONCOMMISSION set COMMISSIONPERCENTAGE = ?, SALESPERSON = ?, ACCOUNTMANAGER = ?, DRIVER = ?, "
                + "AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where ARTRANSACTION_ID = ? and EMPLOYEE_ID = ? and TURNOVERGROUP_ID = ? ";
    }
    // End of the getSQLUpdate method =======================================================

    /**
     * Returns a SQL Delete query to delete this object.
     *
     * @return a SQL query that could be parametric.
     */
    private static String getSQLDelete() {
        return "delete from ARTRANSACTIONCOMMISSION where ARTRANSACTION_ID = ? and EMPLOYEE_ID = ? and TURNOVERGROUP_ID = ? ";
    }
    // End of the getSQLDelete method =======================================================

    /**
     * Returns a SQL to lock an Commission and get current systemuser_id
     * and timestamp.
     *
     * @return a SQL query that could be parametric.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONCOMMISSION where ARTRANSACTION_ID = ? and EMPLOYEE_ID = ? and TURNOVERGROUP_ID = ? and for update ";
    }
    // End of the getLockAndGetUpdateInfo method ================================================

    /**
     * Consulta existece of ARTC.
     *
     * @param arTransactionID code of the ARTransaction
     * @param turnoverGroupID the TurnoverGroup Id of the Commission
     * @param employeeID the Employee ID 
     * @return Does ARTransactionCommission exists with given info.
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public boolean existsARTC(long arTransactionID, long turnoverGroupID, long employeeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The bind order is transaction, turnover group, employee, which differs from the
            // parameter order of the select statements above.
            String sqlStatement = "select artc.*\n"
                    + "  from artransactioncommission artc\n"
                    + " where artc.artransaction_id = ?\n"
                    + "   and artc.turnovergroup_id = ?\n"
                    + "   and artc.employee_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, arTransactionID);
            stmt.setLong(i++, turnoverGroupID);
            stmt.setLong(i++, employeeID);
            rs = stmt.executeQuery();
            // Only whether a first row exists matters; no columns are read.
            boolean linesFound = rs.next();
            return linesFound;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when handle() returns instead of throwing.
        return false;

    }
}
