/*
 * Manages database transactions whose connections come from an OracleImplicitCacheHelper, created
 * by setUpTransactionManagers as a NORMAL and optionally a BATCH manager. The constructor builds
 * the helper, reads its maximum limit into an availability counter and checks reachability with a
 * test connection. getTransaction creates a Transaction, registers it in the shared transaction
 * pool and decrements the counter. closeTransaction rolls back, hands the connection back to the
 * helper, unregisters the transaction and increments the counter. A static semaphore serialises
 * createConnection across all instances.
 */
package obvatia.dal;

import obvatia.bl.Main;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PropertiesChecked;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Semaphore;

import oracle.jdbc.OracleDatabaseMetaData;

/**
 * Transaction manager that uses implicit statement cache.
 *
 */
public class OracleOCIImplicitCacheTransactionManager extends TransactionManager {

    /**
     * Counts transactions still obtainable: starts at the helper's max limit, moves down in
     * getTransaction and up in closeTransaction, and is only tracked, never used to refuse a
     * request.
     */
    private int countAvailableConnections;
    private OracleImplicitCacheHelper helper = null;
    /**
     * Static, so one permit is shared by the NORMAL and BATCH instances and only one
     * createConnection call at a time opens a connection.
     */
    private static Semaphore lock = new Semaphore(1);

    /**
     * Transaction manager constructor.
     */
    public OracleOCIImplicitCacheTransactionManager(String transactionManagertype, String serverName, String driverType, String networkProtocol,
            int portNumber, String databaseName, String userName, String password, PropertiesChecked prop)
            throws SingletonException, SQLException {
        super(transactionManagertype);
        Connection conn;
        setTransactionManagertype(transactionManagertype);

        ExceptionHandlerServer.addToLog("Use "+getClass().getName()+"...");

        // Names the helper's cache per manager and database, e.g. type NORMAL and database PROD
        // give NORMAL-PROD, so the NORMAL and BATCH managers never share a cache name.
        String dbCacheName = transactionManagertype +"-"+ databaseName;

        try {
            helper = OracleImplicitCacheHelper.createHelper(ExceptionHandlerServer.getErrorLog(), prop, driverType, dbCacheName, databaseName, userName, password, serverName, portNumber);
            // parseInt is outside the SQLException catch, so a non-numeric limit escapes the
            // constructor as NumberFormatException.
            countAvailableConnections = Integer.parseInt(helper.getS_MaxLimit());

            // Opens and immediately closes one connection so an unreachable database fails
            // construction instead of the first transaction.
            conn = helper.openTestConnection();

            conn.close();

        } catch (SQLException sqle) {
            // to re-throw exception
            throw sqle;
        }
    }

    @Override
    public void reopenConnections() throws Exception {
        //nothing to do
    }

    /**
     * Close all connections in pool (does not allocate any more connections).
     */
    @Override
    public void closeAllConnections() throws Exception {
        if (helper != null) {
            helper.closeAllConnections();
        }
        ConnectionPoolUtils.clearTransPool();
        transactionManager = null;
        transactionManagerBatch = null;
    }

    /**
     * Get new connection from Pool.
     *
     * @return Transaction
     */
    @Override
    public Transaction getTransaction(long sysUserID) throws ServerArchipelException {

        try {

            Transaction trans = new Transaction(getTransactionManagertype());
            trans.setSysUserID(sysUserID);
            trans.setInUse(true);

            // The transaction is registered under its unique id before the connection check below,
            // and closeTransaction removes it by the same id.
            ConnectionPoolUtils.addInTransPool(trans.getUniqueID(), trans);

            trans.setTransactionManagerType(getTransactionManagertype());

            // A missing connection is raised as SQLException so the catch turns it into the
            // msgNo_database ServerArchipelException; the counter is decremented only after this
            // check passes.
            if (trans.getInternalConnection() == null) {
                throw new SQLException(); //creates an exception for Server Archipel message target
            }
            countAvailableConnections--;

            if (ExceptionHandlerBase.isDebugWorkingMode()) {
                // Debug-only bookkeeping of open transactions; closeTransaction makes the matching
                // call with 1 instead of 0.
                maintainOpenTransactions(trans, 0);
            }

            return trans;

        } catch (SQLException e) {
            throw new ServerArchipelException(res.getString("msgNo_database"), e.getMessage());
        }
    }

    /**
     * Close previously allocated transaction.
     * @param trans
     */
    @Override
    public void closeTransaction(Transaction trans, boolean force_close) {
        // Null or already closed transactions are ignored, so a second close neither hands the
        // connection back again nor increments the counter twice.
        if (trans != null && trans.isInUse()) {
            try {
                if (trans.isCachingInternal()) {
                    trans.internalStopCaching();
                }

                // Rolls back before release so uncommitted work is discarded rather than left on
                // the connection.
                trans.internalRollback();

                DatabaseLogging databaseLogging = Main.getBean(DatabaseLogging.class);
                if (databaseLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()) {
                    databaseLogging.cleanConnectionInfo(trans.getInternalConnection());
                }

            } catch (Exception sae) {
                // log only, do not throw an exception
                ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("msgTransaction_cannot"));
            } finally {

                try {
                    // Runs in finally so the connection goes back to the helper even if stopping
                    // the cache, rollback or session cleanup failed; force_close is passed through
                    // to the helper.
                    helper.closeConn(trans.getInternalConnection(), force_close);
                } catch (SQLException sae) {
                    ExceptionHandlerServer.handleWithLogOnly(sae, "Error closing DB connection/removing from connection pool!");
                }
                if (force_close) {
                    trans.setAborted(true);
                }

                trans.setInUse(false);
                ConnectionPoolUtils.removeFromTransPool(trans.getUniqueID());

                countAvailableConnections++;
                if (ExceptionHandlerBase.isDebugWorkingMode()) {
                    maintainOpenTransactions(trans, 1);
                }
            }
        }
    }

    /**
     * Get the number of transactions we can still get from this manager.
     *
     * @return int
     */
    public int getCountAvailableTransactions() {
        return countAvailableConnections;
    }

    /**
     * Get information about JDBC driver used.
     *
     * @return String
     */
    @Override
    public String getDriverInfo() throws SQLException {

        return OracleDatabaseMetaData.getDriverNameInfo() + " " + OracleDatabaseMetaData.getDriverVersionInfo();

    }

    /**
     * Create new connection.
     * @return Connection
     */
    @Override
    public Connection createConnection() throws SQLException {
        Connection c = null;
        try {
            // If interrupted while waiting, c is still null and null is returned.
            lock.acquire();
            c = helper.openCon();
        } catch (InterruptedException e) {
            return c;
        } finally {
            lock.release();
        }
        return c;
    }

    public int getNumberOfUsedConnections() {
        return helper != null ? helper.getNumberOfUsedConnections() : 0;
    }

    public int getMaxNumberOfConnectionsInPool() {
        return helper != null ? helper.getMaxNumberOfConnectionsInPool() : 0;
    }

    public static void setUpTransactionManagers(String staticServerName, String staticDriverType,
            String staticNetworkProtocol, int staticPortNumber, String SID, String SID_batch,
            String staticUserName, String staticPassword, PropertiesChecked prop) throws SQLException, SingletonException {
        //create non-batch transaction manager
        new OracleOCIImplicitCacheTransactionManager("NORMAL", staticServerName, staticDriverType, staticNetworkProtocol,
                staticPortNumber, SID, staticUserName, staticPassword, prop);

        // The BATCH manager is built only when a non-empty batch SID is given; neither instance is
        // stored here.
        if (SID_batch != null && !SID_batch.equals("")) {
            new OracleOCIImplicitCacheTransactionManager("BATCH", staticServerName, staticDriverType, staticNetworkProtocol,
                    staticPortNumber, SID_batch, staticUserName, staticPassword, prop);
        }
    }

    @Override
    public void setServerShutDown(boolean serverShutDown) {
        this.serverShutDown = serverShutDown;
    }

    @Override
    public boolean isValidConnection(Connection conn) throws SQLException {
        // connections are always treated as valid
        return true;
    }

    @Override
    public void invalidateConnection(Connection con) {
        //nothing to do
    }
}
