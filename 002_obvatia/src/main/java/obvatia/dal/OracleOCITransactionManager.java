/*
 * Manages database transactions backed by an Oracle OCI connection pool, configured from the
 * constructor's limits and timeout, with implicit statement caching. getTransaction hands out a
 * new Transaction and decrements an availability counter. closeTransaction rolls back, optionally
 * aborts, closes the connection and increments the counter again. createConnection draws directly
 * from the pool, and closeAllConnections closes the pool and clears the manager reference.
 */
package obvatia.dal;

import obvatia.bl.Main;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SingletonException;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleDatabaseMetaData;
import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * Transaction manager that uses OCI driver and Connection Pooling.
 *
 */
public class OracleOCITransactionManager extends TransactionManager {

    private OracleOCIConnectionPool connectionPool;
    /**
     * Starts at maxConnections, moves down per getTransaction and up per closeTransaction, and is
     * only reported, not enforced.
     */
    private int countAvailableConnections;

    /**
     * Transaction manager constructor.
     */
    public OracleOCITransactionManager(String serverName, String driverType, String networkProtocol, int portNumber, String databaseName, String userName, String password, int maxConnections, int connectionCacheTimeout) throws SingletonException, SQLException {
        try {
            ExceptionHandlerServer.addToLog("Use "+getClass().getName()+"...");
            Properties poolConfig = new Properties();
            // The pool starts at one connection and grows by one up to maxConnections; the config
            // takes strings, so e.g. maxConnections 20 is stored as "20".
            poolConfig.put("connpool_min_limit", "1");
            poolConfig.put("connpool_max_limit", "" + maxConnections);
            poolConfig.put("connpool_increment", "1");
            poolConfig.put("connpool_timeout", "" + connectionCacheTimeout); // timeout in sec.
            poolConfig.put("connpool_nowait", "true");

            connectionPool = new OracleOCIConnectionPool();
            connectionPool.setUser(userName);
            connectionPool.setPassword(password);
            connectionPool.setDriverType(driverType);
            connectionPool.setTNSEntryName(databaseName);
            connectionPool.setPoolConfig(poolConfig);

            connectionPool.setImplicitCachingEnabled(true);
            // Also records the limit in the inherited maxConnectionDB field.
            maxConnectionDB = maxConnections;

            // Logs the values read back from the pool, so the log shows what the pool accepted
            // rather than what was put in poolConfig.
            ExceptionHandlerServer.addToLog("CONNPOOL_MIN_LIMIT = " + Integer.toString(connectionPool.getMinLimit()));
            ExceptionHandlerServer.addToLog("CONNPOOL_MAX_LIMIT = " + Integer.toString(connectionPool.getMaxLimit()));
            ExceptionHandlerServer.addToLog("CONNPOOL_INCREMENT = " + Integer.toString(connectionPool.getConnectionIncrement()));
            ExceptionHandlerServer.addToLog("CONNPOOL_TIMEOUT = " + Integer.toString(connectionPool.getTimeout()));
            ExceptionHandlerServer.addToLog("CONNPOOL_NOWAIT = " + connectionPool.getNoWait());

            countAvailableConnections = maxConnections;
        } catch (SQLException sqle) {
            // Clears the manager reference before rethrowing, so a failed construction leaves no
            // manager set.
            transactionManager = null;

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
        // reset manager
        try {

            if (connectionPool != null) {
                connectionPool.close();
            }

        } catch (SQLException sqle) {
            // A close failure is shown in a dialog with no parent frame; the reference below is
            // cleared in either case.
            ExceptionHandlerServer.handleWithDialog((Frame) null, sqle, res.getString("msgOracleTransactionMgr_cantclose"));
        }
        transactionManager = null;
    }

    /**
     * Get new connection from Pool.
     *
     * @return Transaction
     */
    @Override
    public Transaction getTransaction(long sysUserID) throws ServerArchipelException {
        try {

            // A missing pool raises the not-connected message directly; the catch below only
            // converts SQLException into msgNo_database.
            if (connectionPool == null) {
                throw new ServerArchipelException(res.getString("msgServer_not_connected"), "");
            }

            // Unlike the implicit-cache manager, the transaction is neither typed nor registered
            // in a transaction pool.
            Transaction trans = new Transaction();
            trans.setInUse(true);
            trans.setSysUserID(sysUserID);
            countAvailableConnections--;

            if (ExceptionHandlerBase.isDebugWorkingMode()) {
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
        // Null or already released transactions are skipped, which keeps the counter from being
        // incremented twice.
        if (trans != null && trans.isInUse()) {
            try {
                if (trans.isCachingInternal()) {
                    trans.internalStopCaching();
                }

                // Rollback discards any uncommitted work before the connection is closed.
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
                    // A forced close aborts the connection first; the ordinary close below still
                    // runs, and the transaction is then marked aborted.
                    if (force_close) {
                        TransactionManager.abortConnection(trans.getInternalConnection());
                    }

                    // Closing happens in finally, so it runs even when cache stop, rollback or
                    // session cleanup failed.
                    trans.getInternalConnection().close();
                } catch (SQLException sae) {
                    ExceptionHandlerServer.handleWithLogOnly(sae, "Error closing DB connection!");
                }
                if (force_close) {
                    trans.setAborted(true);
                }
                trans.setInUse(false);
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

        // Driver name and version come from static metadata, so no connection is needed.
        return OracleDatabaseMetaData.getDriverNameInfo() + " " + OracleDatabaseMetaData.getDriverVersionInfo();

    }

    /**
     * Create new connection.
     * @return Connection
     */
    @Override
    public Connection createConnection() throws SQLException {
        // Each call takes a connection straight from the OCI pool.
        Connection c = connectionPool.getConnection();

        return c;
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
