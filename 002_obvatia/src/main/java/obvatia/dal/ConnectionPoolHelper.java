/*
 * Pools physical database connections and hands them out wrapped in a LogicalConnectionHandler
 * proxy. openCon takes a validated idle connection, or reserves a slot and opens a new one outside
 * the lock. Closing or aborting the proxy calls giveBack, which rolls back and returns the
 * physical connection to the idle list, or closes it. usedConnections counts connections handed
 * out or being opened. It is guarded by the pool's monitor, and every change wakes waiting callers
 * with notifyAll. After destroyConnectionPool, openCon fails and connections given back are closed
 * instead of pooled.
 */
package obvatia.dal;

import obvatia.util.PropertiesChecked;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;

/**
 * Pool of physical database connections. openCon hands out logical connections: closing one gives
 * its physical connection back to the pool (rolled back), aborting it drops the physical
 * connection. The pool grows on demand up to its maximum; when all connections are in use a
 * caller waits up to DBConnectionWaitTimeout seconds for one to be given back.
 * <p>
 * Settings read from the server properties: DBMaxConnections (default 50), DBConnectionWaitTimeout
 * (seconds, default 30), DBConnectionValidationTimeout (seconds, default 5).
 */
public class ConnectionPoolHelper implements IAbsConnectionHelper {

    /**
     * Used by the static helpers; errorLog receives the pool's lifecycle messages.
     */
    private static final Logger logger = Logger.getLogger(ConnectionPoolHelper.class);

    /**
     * Lets closeConn find the pooled connection behind the wrappers of a transaction
     * (Connection.unwrap passes through them).
     */
    interface PooledConnection extends Connection {
        /**
         * Gives the physical connection back to the pool, or drops it (aborted) when abort is set.
         */
        void release(boolean abort) throws SQLException;

        /**
         * The physical connection is closed instead of reused on release.
         */
        void invalidate();
    }

    private final DataSource dataSource;
    private final String cacheName;
    private final int maxConnections;
    /**
     * Zero means openCon fails at once when no slot is free.
     */
    private final long waitTimeoutMillis;
    /**
     * Seconds passed to Connection.isValid; JDBC reads 0 as no timeout.
     */
    private final int validationTimeout;
    private final Logger errorLog;

    /**
     * Idle connections are not counted in usedConnections. They are appended at the end and taken
     * from the front, so the longest-idle one is tried first.
     */
    private final LinkedList<Connection> idleConnections = new LinkedList<Connection>();
    private int usedConnections = 0;
    /**
     * Once set, openCon throws, and connections given back are closed instead of pooled.
     */
    private boolean destroyed = false;

    protected ConnectionPoolHelper(Logger errorLog, DataSource dataSource, String cacheName, int maxConnections,
            int waitTimeoutSeconds, int validationTimeout) {
        this.errorLog = errorLog != null ? errorLog : logger;
        this.dataSource = dataSource;
        this.cacheName = cacheName;
        // A maximum of 0 or -5 becomes 1.
        this.maxConnections = maxConnections > 0 ? maxConnections : 1;
        // Seconds to milliseconds: 30 gives 30000; a negative value gives 0.
        this.waitTimeoutMillis = Math.max(0, waitTimeoutSeconds) * 1000L;
        this.validationTimeout = validationTimeout;
        this.errorLog.info("Connection pool " + cacheName + " created, max " + this.maxConnections + " connections");
    }

    /**
     * Creates the pool on an Oracle data source.
     *
     * @param errorLog     log of the server
     * @param prop         server properties (pool settings)
     * @param dbDriverType "thin" or "oci"
     * @param dbThinUrl    complete JDBC URL; when empty the URL is built from server, port and SID
     * @param dbCacheName  name of the pool, for example "NORMAL-ORCL"
     * @param dbSID        SID (thin) or TNS entry (oci)
     */
    public static IAbsConnectionHelper createConnectionPoolHelper(Logger errorLog, PropertiesChecked prop,
            String dbDriverType, String dbThinUrl, String dbCacheName, String dbSID, String dbUserName,
            String dbPassword, String dbServerName, int dbPortNumber) throws SQLException {
        OracleDataSource ds = createOracleDataSource(dbDriverType, dbThinUrl, dbSID, dbUserName, dbPassword,
                dbServerName, dbPortNumber);
        // Defaults: 50 connections, 30 seconds waiting, 5 seconds validation.
        return new ConnectionPoolHelper(errorLog, ds, dbCacheName, getIntProperty(prop, "DBMaxConnections", 50),
                getIntProperty(prop, "DBConnectionWaitTimeout", 30),
                getIntProperty(prop, "DBConnectionValidationTimeout", 5));
    }

    /**
     * Oracle data source with implicit statement caching: a complete URL wins; otherwise the thin
     * driver connects to server:port:SID and the OCI driver to the TNS entry.
     */
    protected static OracleDataSource createOracleDataSource(String dbDriverType, String dbThinUrl, String dbSID,
            String dbUserName, String dbPassword, String dbServerName, int dbPortNumber) throws SQLException {
        OracleDataSource ds = new OracleDataSource();
        // A URL of only spaces counts as empty.
        if (dbThinUrl != null && dbThinUrl.trim().length() > 0) {
            ds.setURL(dbThinUrl.trim());
        } else {
            String driverType = dbDriverType != null && dbDriverType.length() > 0 ? dbDriverType : "thin";
            ds.setDriverType(driverType);
            if ("thin".equalsIgnoreCase(driverType)) {
                ds.setServerName(dbServerName);
                ds.setPortNumber(dbPortNumber);
                ds.setDatabaseName(dbSID);
                ds.setNetworkProtocol("tcp");
            } else {
                ds.setTNSEntryName(dbSID);
            }
        }
        ds.setUser(dbUserName);
        ds.setPassword(dbPassword);
        ds.setImplicitCachingEnabled(true);
        return ds;
    }

    protected static int getIntProperty(PropertiesChecked prop, String key, int defaultValue) {
        if (prop == null) {
            return defaultValue;
        }
        // A missing key yields the default as text. " 40 " parses to 40; "abc" logs a warning and
        // returns the default.
        String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("Invalid value " + value + " of " + key + ", using " + defaultValue);
            return defaultValue;
        }
    }

    @Override
    public Connection openCon() throws SQLException {
        Connection physical = null;
        synchronized (this) {
            // Fixed once, so the total wait across wakeups stays bounded. With 30 s, a caller
            // woken after 10 s waits at most 20 s more.
            long deadline = System.currentTimeMillis() + waitTimeoutMillis;
            while (physical == null) {
                if (destroyed) {
                    throw new SQLException("Connection pool " + cacheName + " is closed");
                }
                if (!idleConnections.isEmpty()) {
                    // A connection that fails validation is closed and the loop tries the next
                    // one. usedConnections is unchanged because idle connections are not counted.
                    Connection candidate = idleConnections.removeFirst();
                    if (isUsable(candidate)) {
                        physical = candidate;
                    } else {
                        closeQuietly(candidate);
                    }
                    // Loops again so destroyed and the remaining idle connections are rechecked.
                    continue;
                }
                if (usedConnections < maxConnections) {
                    // reserve the place before leaving the lock to open the connection
                    usedConnections++;
                    break;
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new SQLException("No free connection in pool " + cacheName + " (" + maxConnections
                            + " connections in use)");
                }
                try {
                    // wait releases the monitor. giveBack, destroyConnectionPool and a failed open
                    // wake it. Every wakeup, spurious ones included, rechecks everything.
                    wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SQLException("Interrupted while waiting for a connection of pool " + cacheName);
                }
            }
            if (physical != null) {
                // Counts a reused idle connection. A new connection was already counted by its
                // reservation.
                usedConnections++;
            }
        }
        if (physical == null) {
            try {
                // Opened outside the lock, so a slow connect does not block giveBack or other
                // callers.
                physical = dataSource.getConnection();
            } catch (SQLException e) {
                synchronized (this) {
                    // Undoes the reservation and wakes a waiter, which may now open a connection
                    // itself.
                    usedConnections--;
                    notifyAll();
                }
                throw e;
            }
        }
        return wrap(physical);
    }

    @Override
    public Connection openTestConnection() throws SQLException {
        // Neither pooled nor counted; closeConn later closes it directly.
        return dataSource.getConnection();
    }

    @Override
    public void closeConn(Connection con, boolean abort) throws SQLException {
        if (con == null) {
            return;
        }
        PooledConnection pooled = findPooled(con);
        if (pooled != null) {
            pooled.release(abort);
        } else if (abort) {
            // The executor runs the abort work on the calling thread.
            con.abort(Runnable::run);
        } else {
            // a connection from outside the pool (test connection)
            con.close();
        }
    }

    @Override
    public boolean isValidConnection(Connection con) throws SQLException {
        return con != null && !con.isClosed() && con.isValid(validationTimeout);
    }

    @Override
    public void invalidateConnection(Connection con) throws SQLException {
        PooledConnection pooled = findPooled(con);
        if (pooled != null) {
            // Has no effect on a connection that is not pooled.
            pooled.invalidate();
        }
    }

    @Override
    public int getMaxNumberOfConnectionsInPool() {
        return maxConnections;
    }

    @Override
    public synchronized int getNumberOfUsedConnections() {
        return usedConnections;
    }

    @Override
    public void destroyConnectionPool() throws SQLException {
        LinkedList<Connection> toClose;
        synchronized (this) {
            destroyed = true;
            // Copied so the connections are closed outside the lock. Connections in use stay open
            // until they are given back, and are then closed because destroyed is set.
            toClose = new LinkedList<Connection>(idleConnections);
            idleConnections.clear();
            // Wakes waiting callers so they see destroyed and throw.
            notifyAll();
        }
        for (Connection c : toClose) {
            closeQuietly(c);
        }
        errorLog.info("Connection pool " + cacheName + " closed");
    }

    /**
     * Called by a logical connection when it is closed or aborted.
     */
    private void giveBack(Connection physical, boolean drop, boolean abort) {
        boolean reuse = false;
        if (!drop && !abort) {
            try {
                if (!physical.isClosed()) {
                    // Uncommitted work is rolled back and autocommit restored, so the next user
                    // starts clean. If this reset fails, the connection is dropped.
                    if (!physical.getAutoCommit()) {
                        physical.rollback();
                        physical.setAutoCommit(true);
                    }
                    reuse = true;
                }
            } catch (SQLException e) {
                logger.warn("Connection of pool " + cacheName + " cannot be reset, it is dropped: " + e.getMessage());
            }
        }
        synchronized (this) {
            // Decremented for reused and dropped connections alike, keeping the count of
            // handed-out connections exact.
            usedConnections--;
            if (reuse && !destroyed) {
                idleConnections.addLast(physical);
                // Cleared so the code below does not close a connection that is back in the idle
                // list.
                physical = null;
            }
            notifyAll();
        }
        if (physical != null) {
            // An aborted connection is aborted first and then closed.
            if (abort) {
                try {
                    physical.abort(Runnable::run);
                } catch (SQLException e) {
                    logger.warn("Cannot abort connection of pool " + cacheName + ": " + e.getMessage());
                }
            }
            closeQuietly(physical);
        }
    }

    private boolean isUsable(Connection physical) {
        try {
            // isValid may ask the database and take up to validationTimeout seconds; any error
            // means unusable.
            return !physical.isClosed() && physical.isValid(validationTimeout);
        } catch (SQLException e) {
            return false;
        }
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            logger.warn("Cannot close connection: " + e.getMessage());
        }
    }

    private static PooledConnection findPooled(Connection con) {
        if (con instanceof PooledConnection) {
            return (PooledConnection) con;
        }
        try {
            // Looks through wrappers around the proxy, such as a transaction's, by way of unwrap.
            if (con.isWrapperFor(PooledConnection.class)) {
                return con.unwrap(PooledConnection.class);
            }
        } catch (SQLException e) {
            logger.debug("Connection does not unwrap to a pooled connection: " + e.getMessage());
        }
        return null;
    }

    private Connection wrap(Connection physical) {
        // The proxy implements only PooledConnection, which extends Connection.
        return (Connection) Proxy.newProxyInstance(PooledConnection.class.getClassLoader(),
                new Class[] { PooledConnection.class }, new LogicalConnectionHandler(physical));
    }

    /**
     * Logical connection: forwards to the physical one until it is closed.
     */
    private class LogicalConnectionHandler implements InvocationHandler {

        private final Connection physical;
        /**
         * Set once under the handler's monitor. A second close or abort returns at once instead of
         * decrementing usedConnections again.
         */
        private boolean closed = false;
        /**
         * Read on release and passed to giveBack as drop, so the physical connection is closed.
         */
        private boolean invalid = false;

        LogicalConnectionHandler(Connection physical) {
            this.physical = physical;
        }

        private void release(boolean abort) {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            giveBack(physical, invalid, abort);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "release":
                    // release(boolean) arrives as a Boolean in args[0].
                    release((Boolean) args[0]);
                    return null;
                case "invalidate":
                    invalid = true;
                    return null;
                case "close":
                    // close and abort never reach the physical connection; the abort executor
                    // argument is ignored.
                    release(false);
                    return null;
                case "abort":
                    release(true);
                    return null;
                case "isClosed":
                    // After release this reports closed without asking the physical connection,
                    // which another caller may be using by then. Before release the call goes
                    // through to the physical connection.
                    if (closed) {
                        return Boolean.TRUE;
                    }
                    break;
                case "unwrap":
                    // Unwrapping to PooledConnection yields the proxy itself, so findPooled finds
                    // it. Other types are unwrapped by the physical connection.
                    if (args[0] == PooledConnection.class) {
                        return proxy;
                    }
                    break;
                case "isWrapperFor":
                    if (args[0] == PooledConnection.class) {
                        return Boolean.TRUE;
                    }
                    break;
                case "equals":
                    // Identity equality, so two proxies over the same physical connection are
                    // never equal.
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "Pooled(" + cacheName + ") " + physical;
                default:
                    break;
            }
            if (closed) {
                // After release every other call fails instead of reaching a physical connection
                // that may already serve another caller.
                throw new SQLException("Connection already given back to pool " + cacheName);
            }
            try {
                return method.invoke(physical, args);
            } catch (InvocationTargetException e) {
                // Callers see the driver's own exception, not the reflection wrapper.
                throw e.getCause() != null ? e.getCause() : e;
            }
        }
    }
}
