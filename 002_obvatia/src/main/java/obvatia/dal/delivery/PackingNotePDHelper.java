/*
 * Static JDBC helpers for the packing note delegates. args() builds a flat list of bind values,
 * and marks() writes the matching number of "?" for each collection. rows() and exec() prepare the
 * SQL on the transaction's connection and bind each value through setValue(). rows() reads every
 * column as a plain Object. The one-value readers return fixed defaults when nothing is found.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Statement helpers of the packing note delegates: values are bound by position (null as NUMERIC,
 * booleans as 1/0); a collection argument is bound as its ids, one per bind mark of {@link #marks}.
 */
public final class PackingNotePDHelper {

	/**
	 * Only static members, so no instances.
	 */
	private PackingNotePDHelper() {
	}

	/**
	 * The bind values: a single list argument (as {@link #args} builds) stands for its elements, and a
	 * nested array for its elements.
	 */
	public static Object[] flat(Object[] values) {
		// A single ArrayList argument, as args() returns, is unwrapped; otherwise nested arrays
		// are inlined one level. Example: {1L, {2L, 3L}} gives [1, 2, 3].
		if (values.length == 1 && values[0] instanceof ArrayList) {
			return ((ArrayList) values[0]).toArray();
		}
		List<Object> bound = new ArrayList<Object>();
		for (Object value : values) {
			if (value instanceof Object[]) {
				for (Object element : (Object[]) value) {
					bound.add(element);
				}
			} else {
				bound.add(value);
			}
		}
		return bound.toArray();
	}

	public static void setValue(PreparedStatement st, int index, Object value) throws SQLException {
		// Null is bound with type NUMERIC, whatever the column type.
		if (value == null) {
			st.setNull(index, Types.NUMERIC);
		} else if (value instanceof Boolean) {
			st.setInt(index, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Date) {
			st.setDate(index, (Date) value);
		} else if (value instanceof Timestamp) {
			st.setTimestamp(index, (Timestamp) value);
		} else if (value instanceof String) {
			st.setString(index, (String) value);
		} else if (value instanceof Number) {
			st.setObject(index, value);
		} else {
			st.setObject(index, value);
		}
	}

	public static long num(Object value) {
		// Null gives 0; a value that is not a Number throws ClassCastException.
		return value == null ? 0 : ((Number) value).longValue();
	}

	public static Date toDate(Object value) {
		if (value == null) {
			return null;
		}
		// A java.util.Date is turned into a java.sql.Date with the same milliseconds.
		return value instanceof Date ? (Date) value : new Date(((java.util.Date) value).getTime());
	}

	public static List<Object[]> rows(String sql, Object... values) throws ServerArchipelException {
		Object[] bound = flat(values);
		// The connection belongs to the transaction, so only the result set and statement are
		// closed here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Object[]> result = new ArrayList<Object[]>();
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < bound.length; i++) {
				// JDBC parameter indexes start at 1.
				setValue(stmt, i + 1, bound[i]);
			}
			rs = stmt.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[columns];
				for (int c = 0; c < columns; c++) {
					row[c] = rs.getObject(c + 1);
				}
				result.add(row);
			}
		} catch (SQLException e) {
			// If the handler returns without throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public static int exec(String sql, Object... values) throws ServerArchipelException {
		Object[] bound = flat(values);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < bound.length; i++) {
				setValue(stmt, i + 1, bound[i]);
			}
			return stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// Reached only when the handler returns without throwing.
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	public static boolean exists(String sql, Object... values) throws ServerArchipelException {
		// Reads all matching rows just to test for one.
		return !rows(sql, values).isEmpty();
	}

	/** First column of the first row as a long; -1 when there is no row or the value is null. */
	public static long oneLong(String sql, Object... values) throws ServerArchipelException {
		List<Object[]> found = rows(sql, values);
		// A stored -1 cannot be told apart from no row.
		return (found.isEmpty() || found.get(0)[0] == null) ? -1 : ((Number) found.get(0)[0]).longValue();
	}

	public static double oneDouble(String sql, Object... values) throws ServerArchipelException {
		List<Object[]> found = rows(sql, values);
		// No row or a null value gives 0, unlike oneLong's -1.
		return (found.isEmpty() || found.get(0)[0] == null) ? 0 : ((Number) found.get(0)[0]).doubleValue();
	}

	public static Date oneDate(String sql, Object... values) throws ServerArchipelException {
		List<Object[]> found = rows(sql, values);
		return found.isEmpty() ? null : toDate(found.get(0)[0]);
	}

	public static ArrayList<Long> longs(String sql, Object... values) throws ServerArchipelException {
		ArrayList<Long> result = new ArrayList<Long>();
		for (Object[] row : rows(sql, values)) {
			// Null values are skipped, so the list can be shorter than the row count.
			if (row[0] != null) {
				result.add(((Number) row[0]).longValue());
			}
		}
		return result;
	}

	/** One bind mark per value (at least one, so that an empty list matches nothing). */
	public static String marks(Collection values) {
		// Example: three values give "?, ?, ?"; an empty list gives "?", which ids() fills with
		// -1.
		int count = values == null || values.isEmpty() ? 1 : values.size();
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < count; i++) {
			marks.append(", ?");
		}
		return marks.toString();
	}

	public static long idOf(Object value) {
		// Values that are neither objects with an ID nor numbers give -1.
		if (value instanceof PersistentObject) {
			return ((PersistentObject) value).getID();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return -1;
	}

	public static List<Object> ids(Collection values) {
		List<Object> ids = new ArrayList<Object>();
		if (values == null || values.isEmpty()) {
			ids.add(Long.valueOf(-1));
			return ids;
		}
		for (Object value : values) {
			// Strings are bound as they are; everything else as its ID. Example: [customer with ID
			// 7, 5] gives [7, 5].
			ids.add(value instanceof String ? value : Long.valueOf(idOf(value)));
		}
		return ids;
	}

	/**
	 * Flattens the arguments: a collection becomes its ids (or -1 when empty, matching its single bind
	 * mark), an array its elements.
	 */
	public static ArrayList<Object> args(Object... parts) {
		ArrayList<Object> values = new ArrayList<Object>();
		for (Object part : parts) {
			if (part instanceof Collection) {
				// Pass the same collection to marks() in the SQL so the counts match. Example:
				// args(12L, a two-element list) gives [12, id1, id2] for "X = ? and Y in (?, ?)".
				values.addAll(ids((Collection) part));
			} else if (part instanceof Object[]) {
				for (Object element : (Object[]) part) {
					values.add(element);
				}
			} else {
				values.add(part);
			}
		}
		return values;
	}

}
