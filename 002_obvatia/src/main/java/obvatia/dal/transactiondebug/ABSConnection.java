/*
 * Wraps a JDBC connection for one transaction and forwards every Connection method to it
 * unchanged. The calls that create statements, prepare SQL, change auto-commit, commit, roll back,
 * close or abort first write a line to TransactionDebugLogger, tagged with the transaction's
 * unique ID. The line is written before the wrapped call, so a call that then throws still shows
 * up in the log. Savepoint creation, metadata, client info and other session settings pass through
 * without a log line. The extra no-argument isValid and getInternalConnection are helpers that are
 * not part of the Connection interface.
 */
package obvatia.dal.transactiondebug;

import obvatia.dal.Transaction;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection of a transaction while transaction debugging is on: every call goes to the wrapped
 * connection, and the SQL prepared as well as commit, rollback and close are written to the
 * TransactionDebugLogger under the transaction's unique ID.
 */
public class ABSConnection implements Connection {

    /**
     * Used only for its unique ID in each log line. getUniqueID is evaluated on every logged call,
     * even while logging is disabled, so this must not be null.
     */
    private final Transaction transaction;
    /**
     * Receives every call made on this wrapper. It is never checked for null, so a null connection
     * fails on the first call.
     */
    private final Connection connection;

    public ABSConnection(Transaction transaction, Connection connection) {
        this.transaction = transaction;
        this.connection = connection;
    }

    /**
     * @return the wrapped connection, for driver-specific calls (for example Oracle arrays)
     */
    public Connection getInternalConnection() {
        // Calls made on the returned connection skip this wrapper, so they leave no trace in the
        // transaction debug log.
        return connection;
    }

    /**
     * @return true when the wrapped connection is open and answers within 5 seconds
     */
    public boolean isValid() {
        try {
            // The 5 is the JDBC timeout in seconds. A closed connection gives false from isClosed
            // without asking the driver to validate it.
            return !connection.isClosed() && connection.isValid(5);
        } catch (SQLException e) {
            // A driver failure gives false instead of an exception and is noted under the
            // transaction's ID, so callers only need to handle a boolean.
            log("isValid failed: " + e.getMessage());
            return false;
        }
    }

    private void log(String message) {
        // The logger drops the line while debugging is disabled, but the message string is still
        // built by the caller.
        TransactionDebugLogger.getInstance().log(transaction.getUniqueID(), message);
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Logged before the wrapped call, so a failed creation still leaves a line. The returned
        // statement is not wrapped, so the SQL it later runs is not logged.
        log("createStatement");
        return connection.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Only the SQL text is logged. Bind values are set afterwards on the unwrapped
        // PreparedStatement, so they never appear in the log.
        log("prepareStatement " + sql);
        return connection.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        log("prepareCall " + sql);
        return connection.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        // Only translates text without running it, so it is not logged.
        return connection.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Logged because switching auto-commit decides where the transaction boundaries fall in
        // the log.
        log("setAutoCommit " + autoCommit);
        connection.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // A "commit" line does not prove success. If the wrapped commit throws, the line is
        // already written.
        log("commit");
        connection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        log("rollback");
        // As with commit, the line comes first, so a failed rollback still shows up as a rollback
        // in the log.
        connection.rollback();
    }

    @Override
    public void close() throws SQLException {
        // The last line the log can show for this transaction. Later calls on the wrapped
        // connection are up to the driver.
        log("close");
        connection.close();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return connection.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // Session settings such as read-only, catalog and isolation level pass through without a
        // log line.
        connection.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        connection.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        connection.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return connection.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        log("createStatement");
        return connection.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        log("prepareStatement " + sql);
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        log("prepareCall " + sql);
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        connection.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        connection.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Creating a savepoint is not logged, so in the log a rollback to a savepoint cannot be
        // matched to where the savepoint was set.
        return connection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return connection.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        // The savepoint's name or ID is not part of the line.
        log("rollback to savepoint");
        connection.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        log("createStatement");
        return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        log("prepareStatement " + sql);
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        log("prepareCall " + sql);
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        log("prepareStatement " + sql);
        return connection.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        log("prepareStatement " + sql);
        return connection.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        log("prepareStatement " + sql);
        return connection.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        return connection.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return connection.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return connection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return connection.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Unlike the no-argument isValid, this forwards SQLException to the caller and writes
        // nothing to the log.
        return connection.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        connection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        connection.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return connection.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return connection.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return connection.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return connection.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        connection.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // Logged like close, because abort also ends the connection's use.
        log("abort");
        connection.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return connection.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Answered by the wrapped connection alone, so this wrapper plays no part in unwrap or
        // isWrapperFor. getInternalConnection is the way to reach the driver connection directly.
        return connection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return connection.isWrapperFor(iface);
    }
}
