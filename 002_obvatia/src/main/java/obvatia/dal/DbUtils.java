package obvatia.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Quiet closing of JDBC result sets and statements in finally blocks: null is skipped and an
 * error while closing is only logged, so it never hides the outcome of the work before it.
 * Also binds a list of values to the placeholders of a statement.
 */
public final class DbUtils {

    private static final Logger logger = Logger.getLogger(DbUtils.class);

    private DbUtils() {
    }

    public static void close(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException e) {
            logger.warn("Cannot close result set: " + e.getMessage(), e);
        }
    }

    public static void close(Statement stmt) {
        if (stmt == null) {
            return;
        }
        try {
            stmt.close();
        } catch (SQLException e) {
            logger.warn("Cannot close statement: " + e.getMessage(), e);
        }
    }

    /**
     * Closes the result set first, then its statement.
     */
    public static void close(ResultSet rs, Statement stmt) {
        close(rs);
        // Always runs, because close(rs) only logs a failure and never throws.
        close(stmt);
    }

    /**
     * Closes result sets, statements and other closeable JDBC objects in the given order;
     * null elements are skipped.
     */
    public static void close(Object... objects) {
        if (objects == null) {
            return;
        }
        for (Object o : objects) {
            // ResultSet and Statement are AutoCloseable too, so they are tested first to get their
            // own log message; other objects are ignored.
            if (o instanceof ResultSet) {
                close((ResultSet) o);
            } else if (o instanceof Statement) {
                close((Statement) o);
            } else if (o instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) o).close();
                } catch (Exception e) {
                    logger.warn("Cannot close " + o.getClass().getName() + ": " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Binds the values to the statement's placeholders in order; a null value becomes SQL NULL.
     */
    public static void bind(PreparedStatement stmt, Object... params) throws SQLException {
        // params[0] binds placeholder 1; an empty list binds nothing, and a null array throws
        // NullPointerException.
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                // Types.NULL is the type hint for every null value.
                stmt.setNull(i + 1, Types.NULL);
            } else {
                stmt.setObject(i + 1, params[i]);
            }
        }
    }
}
