package obvatia.dal;

import obvatia.util.PropertiesChecked;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Connection cache of OracleOCIImplicitCacheTransactionManager: a pool of connections of an Oracle
 * data source with implicit statement caching, so prepared statements are reused per physical
 * connection. The maximum is read from DBMaxConnections (default 50).
 */
public class OracleImplicitCacheHelper extends ConnectionPoolHelper {

    private final String s_MaxLimit;

    protected OracleImplicitCacheHelper(Logger errorLog, DataSource dataSource, String cacheName, int maxLimit,
            int waitTimeoutSeconds, int validationTimeout) {
        super(errorLog, dataSource, cacheName, maxLimit, waitTimeoutSeconds, validationTimeout);
        // Read back from the pool after construction, so the text always matches what
        // getMaxNumberOfConnectionsInPool reports.
        this.s_MaxLimit = String.valueOf(getMaxNumberOfConnectionsInPool());
    }

    /**
     * @param errorLog     log of the server
     * @param prop         server properties (cache settings)
     * @param driverType   "oci" or "thin"
     * @param cacheName    name of the cache, for example "NORMAL-ORCL"
     * @param databaseName TNS entry (oci) or SID (thin)
     */
    public static OracleImplicitCacheHelper createHelper(Logger errorLog, PropertiesChecked prop, String driverType,
            String cacheName, String databaseName, String userName, String password, String serverName,
            int portNumber) throws SQLException {
        DataSource ds = createOracleDataSource(driverType, null, databaseName, userName, password, serverName,
                portNumber);
        // Defaults when a property is absent: 50 connections, a wait timeout of 30 seconds and a
        // validation timeout of 5; DBMaxConnections=20 gives getS_MaxLimit() "20".
        return new OracleImplicitCacheHelper(errorLog, ds, cacheName, getIntProperty(prop, "DBMaxConnections", 50),
                getIntProperty(prop, "DBConnectionWaitTimeout", 30),
                getIntProperty(prop, "DBConnectionValidationTimeout", 5));
    }

    /**
     * @return the maximum number of connections of the cache, as text
     */
    public String getS_MaxLimit() {
        return s_MaxLimit;
    }

    /**
     * Closes every connection of the cache; no more connections are handed out.
     */
    public void closeAllConnections() throws SQLException {
        // Same as destroyConnectionPool; afterwards this helper cannot be used and a new one must
        // be made with createHelper.
        destroyConnectionPool();
    }
}
