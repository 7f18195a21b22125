package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Small statement helpers of the persistence delegates: a query on the connection
 * of the current transaction read into rows of column values, and an update; the values are bound
 * with {@link DbUtils#bind}. Failures are reported through ExceptionHandlerServer.
 */
public final class SqlRows {

    private SqlRows() {
    }

    /** All rows of the query as arrays of their column values. */
    public static ArrayList<Object[]> rows(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        try {
            // Uses the connection of the current transaction and neither commits nor closes it;
            // only the statement and result set are closed here.
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            // Read once, so every row array has the same length; values keep the types the driver
            // returns from getObject.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    // JDBC columns start at 1, the array at 0.
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the rows read so far are returned, possibly
            // none.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    /** Runs an insert, update or delete; returns the number of rows it touched. */
    public static int execute(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        // Reached only when handle returns without throwing; the call then reports 0 rows.
        return 0;
    }

    /** The first column of the first row as a long; 0 without a row or for NULL. */
    public static long firstLong(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Object[]> rows = rows(sql, params);
        // Only the first row counts; further rows are still read into the list.
        return rows.isEmpty() ? 0 : toLong(rows.get(0)[0]);
    }

    /** The first column of the first row as a string; null without a row. */
    public static String firstString(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Object[]> rows = rows(sql, params);
        return rows.isEmpty() || rows.get(0)[0] == null ? null : rows.get(0)[0].toString();
    }

    /** Whether the query gives at least one row. */
    public static boolean exists(String sql, Object... params) throws ServerArchipelException {
        return !rows(sql, params).isEmpty();
    }

    /** The first column of every row as longs (NULL skipped). */
    public static ArrayList<Long> longs(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Object[] row : rows(sql, params)) {
            if (row[0] != null) {
                ids.add(toLong(row[0]));
            }
        }
        return ids;
    }

    /** A column value as a long; 0 for NULL. */
    public static long toLong(Object value) {
        // Works for any Number the driver returns; other types throw ClassCastException, and
        // fractions are cut, so 2.9 gives 2.
        return value == null ? 0 : ((Number) value).longValue();
    }

    /** A column value as an int; 0 for NULL. */
    public static int toInt(Object value) {
        // Values outside the int range wrap as Number.intValue does: 4294967297 gives 1.
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** A column value as a double; 0 for NULL. */
    public static double toDouble(Object value) {
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    /** A column value as a string; null for NULL. */
    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    /** A 'Y'/'N' column value as a boolean; only 'Y' is true. */
    public static boolean isYes(Object value) {
        // Compared with equals, so a Character 'Y', a lower-case "y" or a padded "Y " gives false.
        return "Y".equals(value);
    }

    /** A boolean as the 'Y'/'N' the tables hold. */
    public static String yn(boolean value) {
        return value ? "Y" : "N";
    }

    /** An id for a foreign-key column: null (SQL NULL) for 0 or less. */
    public static Long fk(long id) {
        // A null here binds as SQL NULL through DbUtils.bind: fk(0) and fk(-1) give null, fk(42)
        // gives 42.
        return id > 0 ? Long.valueOf(id) : null;
    }

    /** A date column value as java.sql.Date; null for NULL. */
    public static java.sql.Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.sql.Date) {
            return (java.sql.Date) value;
        }
        if (value instanceof java.util.Date) {
            // java.sql.Date is tested first because it is a java.util.Date too; Timestamps end
            // here and keep their milliseconds.
            return new java.sql.Date(((java.util.Date) value).getTime());
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Date.valueOf(((java.time.LocalDateTime) value).toLocalDate());
        }
        // Other values must start with yyyy-mm-dd; shorter text throws
        // StringIndexOutOfBoundsException, another format IllegalArgumentException.
        return java.sql.Date.valueOf(value.toString().substring(0, 10));
    }

    /** A timestamp column value as java.sql.Timestamp; null for NULL. */
    public static java.sql.Timestamp toTimestamp(Object value) {
        if (value == null) {
            return null;
        }
        // Tested before java.util.Date because Timestamp is a subclass; its nanoseconds are kept.
        if (value instanceof java.sql.Timestamp) {
            return (java.sql.Timestamp) value;
        }
        if (value instanceof java.util.Date) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        // Text must have the form yyyy-[m]m-[d]d hh:mm:ss[.f...], otherwise
        // IllegalArgumentException.
        return java.sql.Timestamp.valueOf(value.toString());
    }

    /** The current time for the TIMESTAMP column. */
    public static java.sql.Timestamp now() {
        // Millisecond precision from the clock of the JVM.
        return new java.sql.Timestamp(System.currentTimeMillis());
    }
}
