/*
 * Persists SystemUserPreference rows. The constructor fills the inherited SQL. create and store
 * bind name, value, session user, current time and id in the order of CREATE and STORE. Reads
 * either call rows() or run their own JDBC loop; both give Object[] rows in SELECT's five-column
 * order, which toPreferences turns into objects. getSystemUserPreferences keys one user's
 * preferences by name, in PREFERENCE order.
 */
package obvatia.dal.applicationaccess.webX;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the preferences of a system user in the web applications (table
 * SYSTEMUSERPREFERENCE, one row per user and preference name). The user is the row's
 * SYSTEMUSER_ID: a user only writes his own preferences.
 */
@Repository
public class PDSystemUserPreference extends PersistenceDelegate<SystemUserPreference> implements IPDSystemUserPreference {

	/**
	 * Column order 0 to 4 is what toPreferences and the row arrays in getCollection rely on.
	 */
	private static final String SELECT = "select SYSTEMUSERPREFERENCE_ID, PREFERENCE, VALUE, SYSTEMUSER_ID, TIMESTAMP from SYSTEMUSERPREFERENCE ";

	public PDSystemUserPreference() {
		// The id is last in both CREATE and STORE, matching the bind order in create and store.
		CREATE = "insert into SYSTEMUSERPREFERENCE (PREFERENCE, VALUE, SYSTEMUSER_ID, TIMESTAMP, SYSTEMUSERPREFERENCE_ID) values (?, ?, ?, ?, ?)";
		STORE = "update SYSTEMUSERPREFERENCE set PREFERENCE = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMUSERPREFERENCE_ID = ?";
		REMOVE = "delete from SYSTEMUSERPREFERENCE where SYSTEMUSERPREFERENCE_ID = ?";
		LOAD = SELECT + "where SYSTEMUSERPREFERENCE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SYSTEMUSERPREFERENCE where SYSTEMUSERPREFERENCE_ID = ? for update";
	}

	/** A preference is always written for the user of the session (sysUserID), not for the user it carries. */
	@Override
	public long create(PreparedStatement stmt, SystemUserPreference preference, long sysUserID) throws Exception {
		// The new id is set on the preference before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "SYSTEMUSERPREFERENCE");
		preference.setID(id);
		DbUtils.bind(stmt, preference.getName(), preference.getValue(), sysUserID, now(), id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SystemUserPreference preference, long sysUserID) throws Exception {
		// Storing also rewrites SYSTEMUSER_ID to the session user, whatever user the preference
		// held. Zero updated rows means no row has this id.
		DbUtils.bind(stmt, preference.getName(), preference.getValue(), sysUserID, now(), preference.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SystemUserPreference preference) throws Exception {
		// Runs LOAD through rows() with the preference id. With no row, it throws NO_DATA_FOUND;
		// otherwise the first row's fields are copied and the id is kept.
		ArrayList<SystemUserPreference> found = toPreferences(rows(LOAD, preference.getID()));
		if (found.isEmpty()) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		preference.setName(found.get(0).getName());
		preference.setValue(found.get(0).getValue());
		preference.setSystemUserID(found.get(0).getSystemUserID());
		preference.setTimestamp(found.get(0).getTimestamp());
	}

	/**
	 * Indexes follow SELECT's column order: id, name, value, user, timestamp.
	 */
	private static ArrayList<SystemUserPreference> toPreferences(ArrayList<Object[]> rows) {
		ArrayList<SystemUserPreference> list = new ArrayList<SystemUserPreference>();
		for (Object[] row : rows) {
			SystemUserPreference preference = new SystemUserPreference(toLong(row[0]));
			preference.setName(toStr(row[1]));
			preference.setValue(toStr(row[2]));
			preference.setSystemUserID(toLong(row[3]));
			preference.setTimestamp(toTimestamp(row[4]));
			list.add(preference);
		}
		return list;
	}

	@Override
	public ArrayList<SystemUserPreference> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria, rows() runs the plain select, sorted the same way as the filtered
		// path.
		String where = getSQLWhere(sc);
		if (where == null) {
			return toPreferences(rows(SELECT + "order by SYSTEMUSER_ID, PREFERENCE"));
		}
		PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try {
			// With criteria, the statement is prepared here so that doBindVariables can bind the
			// criteria values. The rows are built in the same Object[] shape that rows() returns.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + where + " order by SYSTEMUSER_ID, PREFERENCE");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				rows.add(new Object[] {rs.getLong(1), rs.getString(2), rs.getString(3), rs.getLong(4), rs.getTimestamp(5)});
			}
		} catch (Exception e) {
			// If handle returns, the rows read so far are still converted and returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return toPreferences(rows);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The columns are unqualified because SELECT reads a single table.
		if (property.equals("id")) return "SYSTEMUSERPREFERENCE_ID";
		if (property.equals("name")) return "PREFERENCE";
		if (property.equals("systemUserID")) return "SYSTEMUSER_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** The preferences of the user by preference name. */
	@Override
	public Map<String, SystemUserPreference> getSystemUserPreferences(long systemUserID) throws ServerArchipelException {
		// The LinkedHashMap keeps the PREFERENCE order of the query. If two rows share a name, the
		// later one replaces the earlier one under that key.
		Map<String, SystemUserPreference> map = new LinkedHashMap<String, SystemUserPreference>();
		for (SystemUserPreference preference : toPreferences(rows(SELECT + "where SYSTEMUSER_ID = ? order by PREFERENCE", systemUserID))) {
			map.put(preference.getName(), preference);
		}
		return map;
	}
}
