package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection pool behind a pooling transaction manager. Connections handed out by openCon are
 * logical: closing them gives the physical connection back to the pool.
 */
public interface IAbsConnectionHelper {

    /**
     * @return a pooled connection; throws when the pool stays exhausted
     */
    public Connection openCon() throws SQLException;

    /**
     * @return a new physical connection outside the pool, to check the settings at start-up
     */
    public Connection openTestConnection() throws SQLException;

    /**
     * Gives the connection back to the pool; with abort the physical connection is aborted and
     * dropped instead of being reused.
     */
    public void closeConn(Connection con, boolean abort) throws SQLException;

    public boolean isValidConnection(Connection con) throws SQLException;

    /**
     * Marks the connection so its physical connection is closed instead of reused on release.
     */
    public void invalidateConnection(Connection con) throws SQLException;

    /**
     * Upper bound on connections handed out at once; OracleImplicitCacheHelper also reports it as
     * text.
     */
    public int getMaxNumberOfConnectionsInPool();

    /**
     * Connections handed out and not yet given back with closeConn.
     */
    public int getNumberOfUsedConnections();

    /**
     * Closes all physical connections; the pool hands out no more connections.
     */
    public void destroyConnectionPool() throws SQLException;
}
