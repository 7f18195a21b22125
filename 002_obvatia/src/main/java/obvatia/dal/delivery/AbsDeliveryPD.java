package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common part of the delivery persistence delegates that keep one object in one table: the table
 * has its key column TABLE_ID (filled from SEQ_TABLE), the data columns of the delegate and
 * SYSTEMUSER_ID and TIMESTAMP. A subclass gives the values of its columns for an object
 * ({@link #values}) and fills an object from a row ({@link #fill}); create, store, load and the
 * collection of a selection criteria are done here; a store checks that the row was not changed
 * since the object was read (timestamp). Values are bound as parameters ({@link DbUtils#bind}).
 */
public abstract class AbsDeliveryPD<T extends PersistentObject> extends PersistenceDelegate<T> {

	/** The data columns, without the key column, SYSTEMUSER_ID and TIMESTAMP. */
	private final String[] columns;

	/** select of all columns from the table (alias T). */
	protected final String SELECT;

	/**
	 * Table and column names go into the SQL text as they are, so they must be fixed names.
	 * Example: table R with columns A, B gives "insert into R (R_ID, A, B, SYSTEMUSER_ID,
	 * TIMESTAMP) values (?, ?, ?, ?, ?)".
	 */
	protected AbsDeliveryPD(String table, String... columns) {
		this.columns = columns;
		TABLENAME = table;
		TABLENAME_ID = table + "_ID";
		StringBuilder all = new StringBuilder("T.").append(TABLENAME_ID);
		for (String c : columns) {
			all.append(", T.").append(c);
		}
		all.append(", T.SYSTEMUSER_ID, T.TIMESTAMP");
		// Ends with alias T and a space, so callers append "where ..." or "order by ...".
		SELECT = "select " + all + " from " + table + " T ";
		StringBuilder insert = new StringBuilder("insert into ").append(table).append(" (").append(TABLENAME_ID);
		StringBuilder update = new StringBuilder("update ").append(table).append(" set ");
		for (String c : columns) {
			insert.append(", ").append(c);
			update.append(c).append(" = ?, ");
		}
		// 3 more than the data columns: the key, SYSTEMUSER_ID and TIMESTAMP.
		insert.append(", SYSTEMUSER_ID, TIMESTAMP) values (").append(getParams(columns.length + 3)).append(")");
		update.append("SYSTEMUSER_ID = ?, TIMESTAMP = ? where ").append(TABLENAME_ID).append(" = ?");
		CREATE = insert.toString();
		STORE = update.toString();
		LOAD = SELECT + "where T." + TABLENAME_ID + " = ?";
		REMOVE = "delete from " + table + " where " + TABLENAME_ID + " = ?";
		// Locks the row (for update) and reads who last changed it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from " + table + " where " + TABLENAME_ID + " = ? for update";
	}

	/** A new empty object of the delegate. */
	protected abstract T newObject();

	/** The values of the data columns of the object, in column order. */
	protected abstract Object[] values(T obj);

	/** Fills the object from the row (index 0 the key, then the data columns in order). */
	protected abstract void fill(Object[] row, T obj);

	// ------------------------------------------------------------------ persistence delegate

	@Override
	public long create(PreparedStatement stmt, T obj, long sysUserID) throws Exception {
		// The object gets its ID, user and timestamp only after executeUpdate returns, so a failed
		// insert leaves it unchanged.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List<Object> all = new ArrayList<Object>();
		all.add(Long.valueOf(id));
		// The order must match CREATE: key, data columns in constructor order, user, timestamp.
		// values(obj) must give exactly one value per column.
		all.addAll(Arrays.asList(values(obj)));
		all.add(Long.valueOf(sysUserID));
		all.add(now);
		DbUtils.bind(stmt, all.toArray());
		stmt.executeUpdate();
		obj.setID(id);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, T obj, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The order must match STORE: data columns, user, timestamp, then the key for the where.
		List<Object> all = new ArrayList<Object>(Arrays.asList(values(obj)));
		all.add(Long.valueOf(sysUserID));
		all.add(now);
		all.add(Long.valueOf(obj.getID()));
		DbUtils.bind(stmt, all.toArray());
		// No row changed means the row is gone; the object is left unchanged.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, T obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fillAll(row(rs), obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// "id" or the key column name, in any case. A data column matches its own name or the
		// property plus "_ID", so "customer" finds CUSTOMER_ID. The alias T makes the result valid
		// only in queries built on SELECT.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase(TABLENAME_ID)) {
			return "T." + TABLENAME_ID;
		}
		for (String c : columns) {
			if (c.equalsIgnoreCase(property) || c.equalsIgnoreCase(property + "_ID")) {
				return "T." + c;
			}
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in " + getClass().getSimpleName());
	}

	@Override
	public ArrayList<T> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<T> al = new ArrayList<T>();
		try {
			// Null criteria are allowed and give all rows, ordered by key.
			String sqlWhere = sc == null ? null : getSQLWhere(sc);
			stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere == null ? "" : " and " + sqlWhere) + " order by T." + TABLENAME_ID);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				T obj = newObject();
				fillAll(row(rs), obj);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	// ------------------------------------------------------------------ helpers

	private void fillAll(Object[] row, T obj) {
		// Row layout: 0 is the key, 1..n the data columns, n+1 the user, n+2 the timestamp. With 4
		// data columns the user is at 5 and the timestamp at 6, so fill must read its data from
		// index 1.
		obj.setID(asLong(row[0]));
		fill(row, obj);
		obj.setSystemUserID(asLong(row[columns.length + 1]));
		obj.setTimestamp(asTimestamp(row[columns.length + 2]));
	}

	private static Object[] row(ResultSet rs) throws SQLException {
		// getObject gives the driver's own types, which the as... helpers below convert.
		int count = rs.getMetaData().getColumnCount();
		Object[] row = new Object[count];
		for (int i = 0; i < count; i++) {
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}

	/** The objects of the table whose row matches the where part (alias T) and order. */
	protected ArrayList<T> list(String whereAndOrder, Object... values) throws ServerArchipelException {
		ArrayList<T> al = new ArrayList<T>();
		// whereAndOrder is added after SELECT, so it must start with "where" or "order by" and
		// refer to alias T.
		for (Object[] row : rows(SELECT + whereAndOrder, values)) {
			T obj = newObject();
			fillAll(row, obj);
			al.add(obj);
		}
		return al;
	}

	/** The first object of {@link #list}, null when none. */
	protected T first(String whereAndOrder, Object... values) throws ServerArchipelException {
		ArrayList<T> al = list(whereAndOrder, values);
		return al.isEmpty() ? null : al.get(0);
	}

	/** The rows of a query, each as an array of its column values. */
	protected List<Object[]> rows(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			stmt = con.prepareStatement(sql);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				rows.add(row(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	/** The first column of the first row, null when there is none. */
	protected Object one(String sql, Object... values) throws ServerArchipelException {
		List<Object[]> rows = rows(sql, values);
		// Only the first column of the first row is used; other rows are read and dropped.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** The first column of the first row as a number, -1 when there is none or it is null. */
	protected long oneLong(String sql, Object... values) throws ServerArchipelException {
		// -1 stands for no row, a NULL or a value that is not a number.
		return asLong(one(sql, values));
	}

	/** The first column of the first row as a number, 0 when there is none or it is null. */
	protected double oneDouble(String sql, Object... values) throws ServerArchipelException {
		Object o = one(sql, values);
		return o instanceof Number ? ((Number) o).doubleValue() : 0d;
	}

	/** The first column of every row as a number. */
	protected ArrayList<Long> ids(String sql, Object... values) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object[] row : rows(sql, values)) {
			ids.add(Long.valueOf(asLong(row[0])));
		}
		return ids;
	}

	/** True when the query gives a row. */
	protected boolean exists(String sql, Object... values) throws ServerArchipelException {
		return !rows(sql, values).isEmpty();
	}

	/** Runs an insert, update or delete; the number of rows changed. */
	protected int update(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			DbUtils.bind(stmt, values);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The ID of the object, null (SQL NULL) for none. */
	protected static Long ref(PersistentObject po) {
		// An ID of 0 or less is treated as no reference.
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}

	/** The ID, null (SQL NULL) when not positive. */
	protected static Long ref(long id) {
		return id <= 0 ? null : Long.valueOf(id);
	}

	protected static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	protected static boolean flag(Object o) {
		// Case and surrounding blanks are ignored, so "y " is true; anything else, null included,
		// is false.
		return o != null && "Y".equalsIgnoreCase(o.toString().trim());
	}

	protected static long asLong(Object o) {
		// Anything not a number, null included, gives -1, the same value as "none".
		return o instanceof Number ? ((Number) o).longValue() : -1L;
	}

	protected static int asInt(Object o) {
		// null gives 0, so a NULL column and a stored zero read the same.
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	protected static double asDouble(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : 0d;
	}

	protected static String asString(Object o) {
		return o == null ? null : o.toString();
	}

	protected static Date asDate(Object o) {
		// Drivers may give java.time values instead of java.sql ones.
		if (o instanceof java.time.LocalDate) {
			return Date.valueOf((java.time.LocalDate) o);
		}
		if (o instanceof java.time.LocalDateTime) {
			return Date.valueOf(((java.time.LocalDateTime) o).toLocalDate());
		}
		if (o instanceof java.util.Date) {
			// Going through toString drops the time of day in the default time zone; a value at
			// 14:30 becomes that day at 00:00.
			return Date.valueOf(new Date(((java.util.Date) o).getTime()).toString());
		}
		return null;
	}

	protected static Timestamp asTimestamp(Object o) {
		// Checked before java.util.Date, of which Timestamp is a subclass, so the nanoseconds are
		// kept.
		if (o instanceof Timestamp) {
			return (Timestamp) o;
		}
		if (o instanceof java.time.LocalDateTime) {
			// Read in the JVM default time zone.
			return Timestamp.valueOf((java.time.LocalDateTime) o);
		}
		if (o instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) o).getTime());
		}
		return null;
	}

	/** "?, ?, ..." for the number of values, at least one (a value that matches nothing when empty). */
	protected static String in(List<?> values) {
		// "null" makes "in (null)" valid SQL that matches no row. Three values give "?, ?, ?".
		if (values == null || values.isEmpty()) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("?");
		for (int i = 1; i < values.size(); i++) {
			sb.append(", ?");
		}
		return sb.toString();
	}
}
