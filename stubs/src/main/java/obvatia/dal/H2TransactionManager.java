/*
 * Stands in for the Oracle database, which cannot run here: a transaction manager on an H2
 * database in Oracle compatibility mode (jdbc:h2:...;MODE=Oracle). It is chosen with the setting
 * DBDriverType=h2 in absserver.properties instead of "thin" or "oci". The class sits in package
 * obvatia.dal because TransactionManager and Transaction keep their manager contract package-private.
 *
 * Besides MODE=Oracle it supplies what the persistence delegates expect from the Oracle schema:
 * the view USER_SEQUENCES (SEQUENCE_NAME, LAST_NUMBER, INCREMENT_BY, MIN_VALUE, MAX_VALUE), the function LEFTPAD(value,
 * length, padding) and executeQuery on a DML statement (the Oracle driver runs it and returns an
 * empty result set). Sequences are named SEQ_<TABLE> as PersistenceDelegate.getTableNextID
 * expects; a missing one is created on first use. The tables come from the script named by
 * H2InitScript, if any.
 */
package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PropertiesChecked;
import obvatia.util.SingletonException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.h2.api.ErrorCode;
import org.h2.tools.SimpleResultSet;

/**
 * Transaction manager on an H2 database in Oracle mode. Every transaction opens its own
 * connection, which is closed when the transaction is released (as with the thin driver manager).
 * <p>
 * Settings (absserver.properties): DBDriverType=h2 selects it; DBThinUrl gives a complete
 * jdbc:h2: URL, otherwise DBServerName (empty or "mem" for an in-memory database, else the host
 * of an H2 TCP server), DBPortNumber and DBSID (database name) build it; DBSID_BATCH names the
 * database of a separate batch manager; DBUser, DBPassword; DBMaxConnections (default 50);
 * H2InitScript (file or classpath: resource run once at start-up, e.g. the schema).
 */
public class H2TransactionManager extends TransactionManager {

    private static final Logger logger = Logger.getLogger(H2TransactionManager.class);

    /**
     * Value of DBDriverType that selects this manager
     */
    public static final String DRIVER_TYPE = "h2";

    /**
     * Oracle behaviour asked from H2 on every connection; VALUE, YEAR, MONTH, DAY and KEY are column names of
     * the schema there, not keywords
     */
    private static final String ORACLE_MODE = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,YEAR,MONTH,DAY,KEY";

    /**
     * The sequence query of PersistenceDelegate.getSequenceNextValOracle for SEQ_<TABLE>
     */
    private static final Pattern NEXTVAL = Pattern.compile("^\\s*select\\s+(SEQ_(\\w+))\\.nextval\\s+from\\s+DUAL\\s*$",
            Pattern.CASE_INSENSITIVE);

    private final String url;
    private final String userName;
    private final String password;
    private final AtomicInteger usedConnections = new AtomicInteger(0);
    private int countAvailableConnections;
    private String driverInfo;

    /**
     * Opens one test connection, installs the Oracle compatibility objects and runs the init
     * script, so bad settings fail here and not at the first transaction.
     *
     * @param transactionManagertype NORMAL or BATCH
     * @param url                    jdbc:h2: URL, with or without the Oracle mode settings
     * @param initScript             script run once (file path or "classpath:..."), may be null
     */
    public H2TransactionManager(String transactionManagertype, String url, String userName, String password,
            int maxConnections, String initScript) throws SingletonException, SQLException {
        super(transactionManagertype);
        setTransactionManagertype(transactionManagertype);
        this.url = withOracleMode(url);
        this.userName = userName != null ? userName : "";
        this.password = password != null ? password : "";
        this.maxConnectionDB = maxConnections;
        this.countAvailableConnections = maxConnections;

        ExceptionHandlerServer.addToLog("Use " + getClass().getName() + " on " + this.url + "...");
        try {
            Connection con = DriverManager.getConnection(this.url, this.userName, this.password);
            try {
                installOracleCompatibility(con);
                if (initScript != null && initScript.trim().length() > 0) {
                    runScript(con, initScript.trim());
                }
                DatabaseMetaData meta = con.getMetaData();
                driverInfo = meta.getDriverName() + " " + meta.getDriverVersion();
                ExceptionHandlerServer.addToLog("...Test connection successfull. DB version: "
                        + meta.getDatabaseProductVersion() + ". Driver version: " + driverInfo);
            } finally {
                con.close();
            }
        } catch (SQLException sqle) {
            // a failed start leaves no manager registered
            if (TransactionManagerType.BATCH.equals(transactionManagertype)) {
                transactionManagerBatch = null;
            } else {
                transactionManager = null;
            }
            throw sqle;
        }
    }

    /**
     * @return true when the driver type setting asks for the H2 stand-in
     */
    public static boolean isH2DriverType(String dbDriverType) {
        return dbDriverType != null && DRIVER_TYPE.equalsIgnoreCase(dbDriverType.trim());
    }

    /**
     * Builds the URL: a complete jdbc:h2: URL wins; an empty server name or "mem" gives a named
     * in-memory database that lives as long as the server; otherwise an H2 TCP server is used.
     */
    public static String buildUrl(String dbThinUrl, String dbServerName, int dbPortNumber, String dbSID) {
        if (dbThinUrl != null && dbThinUrl.trim().toLowerCase().startsWith("jdbc:h2:")) {
            return withOracleMode(dbThinUrl.trim());
        }
        String database = dbSID != null && dbSID.trim().length() > 0 ? dbSID.trim() : "obvatia";
        String url;
        if (dbServerName == null || dbServerName.trim().length() == 0 || "mem".equalsIgnoreCase(dbServerName.trim())) {
            url = "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1";
        } else {
            url = "jdbc:h2:tcp://" + dbServerName.trim() + (dbPortNumber > 0 ? ":" + dbPortNumber : "") + "/"
                    + database;
        }
        return withOracleMode(url);
    }

    private static String withOracleMode(String url) {
        if (url.toUpperCase().contains(";MODE=")) {
            return url;
        }
        return url + ORACLE_MODE;
    }

    /**
     * Creates the NORMAL manager and, when a batch database is named, the BATCH manager, from the
     * server properties (see the class comment for the settings).
     */
    public static void setUpTransactionManagers(PropertiesChecked prop) throws SQLException, SingletonException {
        String serverName = prop.getProperty("DBServerName", "");
        int port = parseInt(prop.getProperty("DBPortNumber", "0"), 0);
        String thinUrl = prop.getProperty("DBThinUrl", "");
        String sid = prop.getProperty("DBSID", "obvatia");
        String sidBatch = prop.getProperty("DBSID_BATCH", "");
        String user = prop.getProperty("DBUser", "sa");
        String pw = prop.getProperty("DBPassword", "");
        int maxConnections = parseInt(prop.getProperty("DBMaxConnections", "50"), 50);
        String initScript = prop.getProperty("H2InitScript", "");

        new H2TransactionManager(TransactionManagerType.NORMAL, buildUrl(thinUrl, serverName, port, sid), user, pw,
                maxConnections, initScript);
        if (sidBatch != null && sidBatch.trim().length() > 0) {
            new H2TransactionManager(TransactionManagerType.BATCH, buildUrl(null, serverName, port, sidBatch), user,
                    pw, maxConnections, initScript);
        }
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // ------------------------------ Oracle compatibility ------------------------------

    /**
     * Objects of the Oracle data dictionary and schema that the delegates use.
     */
    private static void installOracleCompatibility(Connection con) throws SQLException {
        Statement stmt = con.createStatement();
        try {
            stmt.execute("CREATE OR REPLACE VIEW USER_SEQUENCES AS SELECT SEQUENCE_NAME, BASE_VALUE AS LAST_NUMBER, "
                    + "INCREMENT AS INCREMENT_BY, MINIMUM_VALUE AS MIN_VALUE, MAXIMUM_VALUE AS MAX_VALUE "
                    + "FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = SCHEMA()");
            stmt.execute("CREATE ALIAS IF NOT EXISTS LEFTPAD FOR \"" + H2TransactionManager.class.getName()
                    + ".leftPad\"");
        } finally {
            stmt.close();
        }
    }

    private static void runScript(Connection con, String script) throws SQLException {
        PreparedStatement stmt = con.prepareStatement("RUNSCRIPT FROM ?");
        try {
            stmt.setString(1, script);
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    /**
     * LEFTPAD(value, length, padding) of the schema: Oracle LPAD, the value padded on the left to
     * the length, or cut to it. For example LEFTPAD('1000', 10, '0') gives '0000001000'.
     */
    public static String leftPad(String value, int length, String padding) {
        if (value == null || length < 0) {
            return null;
        }
        if (value.length() >= length) {
            return value.substring(0, length);
        }
        // A null or empty padding pads with spaces here, whereas Oracle LPAD returns null when the
        // padding is null.
        String pad = padding == null || padding.length() == 0 ? " " : padding;
        StringBuilder sb = new StringBuilder(length);
        while (sb.length() < length - value.length()) {
            sb.append(pad);
        }
        sb.setLength(length - value.length());
        return sb.append(value).toString();
    }

    /**
     * The connection as the Oracle driver behaves: prepared statements accept executeQuery for DML;
     * preparing "select SEQ_X.nextval from DUAL" for a missing sequence creates the sequence.
     */
    private Connection oracleLike(final Connection physical) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
                new InvocationHandler() {
                    /**
                     * counted in usedConnections until closed or aborted once
                     */
                    private final AtomicBoolean open = new AtomicBoolean(true);

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        switch (method.getName()) {
                            case "close":
                            case "abort":
                                if (open.compareAndSet(true, false)) {
                                    usedConnections.decrementAndGet();
                                }
                                break;
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            default:
                                break;
                        }
                        if (!"prepareStatement".equals(method.getName())) {
                            return invokeOn(physical, method, args);
                        }
                        String sql = (String) args[0];
                        try {
                            return oracleLike((PreparedStatement) invokeOn(physical, method, args));
                        } catch (SQLException e) {
                            // H2 resolves SEQ_X.nextval while preparing, a missing sequence fails here
                            Matcher m = NEXTVAL.matcher(sql);
                            if ((e.getErrorCode() == ErrorCode.COLUMN_NOT_FOUND_1
                                    || e.getErrorCode() == ErrorCode.SEQUENCE_NOT_FOUND_1) && m.matches()) {
                                createMissingSequence(m.group(1), m.group(2));
                                return oracleLike((PreparedStatement) invokeOn(physical, method, args));
                            }
                            throw e;
                        }
                    }
                });
    }

    /**
     * Prepared statement as the Oracle driver treats it: executeQuery on DML runs it and returns
     * an empty result set; executeQuery, executeUpdate or execute given an SQL text runs that text
     * as a plain statement, closed with the prepared statement.
     */
    private static PreparedStatement oracleLike(final PreparedStatement ps) {
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
                new Class[] { PreparedStatement.class }, new InvocationHandler() {
                    private Statement plain;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (args != null && args.length == 1 && args[0] instanceof String && method.getName().startsWith("execute")) {
                            if (plain == null) {
                                plain = ps.getConnection().createStatement();
                            }
                            return invokeOn(plain, method, args);
                        }
                        if ("close".equals(method.getName()) && plain != null) {
                            plain.close();
                        }
                        if ("executeQuery".equals(method.getName()) && (args == null || args.length == 0)) {
                            try {
                                return ps.executeQuery();
                            } catch (SQLException e) {
                                if (e.getErrorCode() != ErrorCode.METHOD_ONLY_ALLOWED_FOR_QUERY) {
                                    throw e;
                                }
                                ps.executeUpdate();
                                return new SimpleResultSet();
                            }
                        }
                        if ("equals".equals(method.getName())) {
                            return proxy == args[0];
                        }
                        if ("hashCode".equals(method.getName())) {
                            return System.identityHashCode(proxy);
                        }
                        return invokeOn(ps, method, args);
                    }
                });
    }

    /**
     * Creates the sequence SEQ_<TABLE> that PersistenceDelegate.getTableNextID asks for, starting
     * after the highest <TABLE>_ID already stored (at 1 when the table or column does not exist).
     * A connection of its own is used because DDL commits, and the caller's transaction must not
     * be committed by it.
     */
    private void createMissingSequence(String sequenceName, String tableName) throws SQLException {
        Connection con = DriverManager.getConnection(url, userName, password);
        try {
            long start = 1;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = con.prepareStatement("select max(" + tableName + "_ID) from " + tableName);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    start = rs.getLong(1) + 1;
                }
            } catch (SQLException e) {
                logger.debug("No IDs read from " + tableName + ": " + e.getMessage());
            } finally {
                DbUtils.close(rs, stmt);
            }
            Statement ddl = con.createStatement();
            try {
                ddl.execute("CREATE SEQUENCE IF NOT EXISTS " + sequenceName + " START WITH " + start);
            } finally {
                ddl.close();
            }
            ExceptionHandlerServer.addToLog("Sequence " + sequenceName + " created, starting with " + start);
        } finally {
            con.close();
        }
    }

    private static Object invokeOn(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    // ------------------------------ TransactionManager ------------------------------

    @Override
    Transaction getTransaction(long sysUserID) throws ServerArchipelException {
        try {
            Transaction trans = new Transaction(getTransactionManagertype());
            trans.setSysUserID(sysUserID);
            trans.setInUse(true);
            trans.setTransactionManagerType(getTransactionManagertype());
            ConnectionPoolUtils.addInTransPool(trans.getUniqueID(), trans);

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
     * Rolls back what was not committed and closes the transaction's connection; with
     * forceClose the connection is aborted and the transaction can no longer be used.
     */
    @Override
    public void closeTransaction(Transaction trans, boolean forceClose) {
        if (trans == null || !trans.isInUse()) {
            return;
        }
        try {
            if (trans.isCachingInternal()) {
                trans.internalStopCaching();
            }
            trans.internalRollback();
        } catch (Exception sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("msgTransaction_cannot"));
        } finally {
            try {
                Connection con = trans.getInternalConnection();
                if (forceClose) {
                    con.abort(executor);
                }
                con.close();
            } catch (SQLException sae) {
                ExceptionHandlerServer.handleWithLogOnly(sae, "Error closing DB connection!");
            }
            if (forceClose) {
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

    /**
     * Forgets the open transactions and unregisters the NORMAL and BATCH managers; the
     * connections themselves are closed with their transactions.
     */
    @Override
    public void closeAllConnections() throws Exception {
        ConnectionPoolUtils.clearTransPool();
        transactionManager = null;
        transactionManagerBatch = null;
    }

    @Override
    public void reopenConnections() throws Exception {
        // connections are opened per transaction, nothing is kept open
    }

    /**
     * A new connection to the H2 database.
     */
    @Override
    public Connection createConnection() throws SQLException {
        Connection physical = DriverManager.getConnection(url, userName, password);
        usedConnections.incrementAndGet();
        if (logger.isDebugEnabled()) {
            logger.debug("H2 connection opened, " + usedConnections.get() + " in use");
        }
        return oracleLike(physical);
    }

    @Override
    public String getDriverInfo() throws SQLException {
        return driverInfo;
    }

    @Override
    public boolean isValidConnection(Connection conn) throws SQLException {
        return conn != null && !conn.isClosed() && conn.isValid(5);
    }

    @Override
    public void invalidateConnection(Connection conn) throws SQLException {
        // connections are never reused, a released one is closed anyway
    }

    @Override
    public void setServerShutDown(boolean serverShutDown) {
        TransactionManager.serverShutDown = serverShutDown;
    }

    /**
     * @return the number of transactions that can still be handed out within DBMaxConnections
     */
    public int getCountAvailableTransactions() {
        return countAvailableConnections;
    }

    public int getNumberOfUsedConnections() {
        return usedConnections.get();
    }

    public int getMaxNumberOfConnectionsInPool() {
        return maxConnectionDB;
    }
}
