/*
 * Manages database transactions whose connections come from a plain Oracle data source, addressed
 * by server, port, protocol and database name, with implicit statement caching enabled.
 * maxConnections only seeds an availability counter and the inherited maxConnectionDB; nothing
 * here passes it to the driver. getTransaction and closeTransaction move the counter down and up
 * around each Transaction, and closeTransaction also rolls back and closes the connection.
 * createConnection asks the data source for a connection on each call.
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

import oracle.jdbc.OracleDatabaseMetaData;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * Transaction manager that uses THIN driver.
 *
 */
public class OracleThinTransactionManager extends TransactionManager {

    private OracleDataSource dataSource;
    /**
     * Starts at maxConnections and is tracked only; getTransaction does not refuse when it reaches
     * zero.
     */
    private int countAvailableConnections;

    /**
     * Transaction manager constructor.
     */
    public OracleThinTransactionManager(String serverName, String driverType, String networkProtocol, int portNumber, String databaseName, String userName, String password, int maxConnections) throws SingletonException, SQLException {
        try {
            dataSource = new OracleDataSource();
            dataSource.setServerName(serverName);
            dataSource.setDriverType(driverType);
            dataSource.setNetworkProtocol(networkProtocol);
            dataSource.setPortNumber(portNumber);
            dataSource.setDatabaseName(databaseName);
            dataSource.setUser(userName);
            dataSource.setPassword(password);
            dataSource.setImplicitCachingEnabled(true);

            countAvailableConnections = maxConnections;
            maxConnectionDB = maxConnections;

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

            // Only an OracleOCIConnectionPool instance is closed here; for any other data source
            // nothing is closed and only the manager reference is cleared.
            if (dataSource != null && dataSource instanceof OracleOCIConnectionPool) {
                ((OracleOCIConnectionPool) dataSource).close();
            }

        } catch (SQLException sqle) {
            // Failures are shown in a dialog with no parent frame; the reference below is cleared
            // in either case.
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

            // A missing data source raises the not-connected message directly, bypassing the
            // SQLException catch below.
            if (dataSource == null) {
                throw new ServerArchipelException(res.getString("msgServer_not_connected"), "");
            }

            Transaction trans = new Transaction();
            trans.setSysUserID(sysUserID);
            trans.setInUse(true);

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
        // Null or already released transactions are skipped, so the counter is not incremented
        // twice for one transaction.
        if (trans != null && trans.isInUse()) {
            try {
                if (trans.isCachingInternal()) {
                    trans.internalStopCaching();
                }

                // Rollback discards uncommitted work before the connection is closed.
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
                    // A forced close aborts the connection before the ordinary close, and the
                    // transaction is marked aborted below.
                    if (force_close) {
                        TransactionManager.abortConnection(trans.getInternalConnection());
                    }
                    
                    // Runs in finally so the connection is closed even if cache stop, rollback or
                    // session cleanup threw.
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
        // Each call asks the data source for a connection; this class configures no pool limits on
        // it.
        Connection c = dataSource.getConnection();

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
