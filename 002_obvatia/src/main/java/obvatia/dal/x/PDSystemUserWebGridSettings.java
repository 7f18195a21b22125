/*
 * Maps SystemUserWebGridSettings objects to SYSTEMUSERWEBGRIDSETTINGS rows through the SQL texts
 * set in the constructor, run by the PersistenceDelegate base with the statements it passes to
 * create, store and loadInfo. Writes bind the parameters in the same order for insert and update
 * and keep the row's owner through owner, so SYSTEMUSER_ID names the owner, not the last editor.
 * Listing by selection criteria and the lookup by user and component both go through select, which
 * binds either criteria or plain parameters and fills each row with read.
 */
package obvatia.dal.x;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the grid settings of a system user in the web applications (table
 * SYSTEMUSERWEBGRIDSETTINGS, one row per user and component). The user is the row's
 * SYSTEMUSER_ID.
 */
@Repository
public class PDSystemUserWebGridSettings extends PersistenceDelegate<SystemUserWebGridSettings> implements IPDSystemUserWebGridSettings {

	/**
	 * The column indexes here are the ones read relies on: 1 is the ID, 2 to 5 the rest.
	 */
	private static final String SELECT = "select SYSTEMUSERWEBGRIDSETTINGS_ID, COMPONENT, VALUE, SYSTEMUSER_ID, TIMESTAMP from SYSTEMUSERWEBGRIDSETTINGS ";

	public PDSystemUserWebGridSettings() {
		// The ID comes last in CREATE, as in STORE's where clause, so create and store bind in the
		// same order.
		CREATE = "insert into SYSTEMUSERWEBGRIDSETTINGS (COMPONENT, VALUE, SYSTEMUSER_ID, TIMESTAMP, SYSTEMUSERWEBGRIDSETTINGS_ID) values (?, ?, ?, ?, ?)";
		STORE = "update SYSTEMUSERWEBGRIDSETTINGS set COMPONENT = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMUSERWEBGRIDSETTINGS_ID = ?";
		REMOVE = "delete from SYSTEMUSERWEBGRIDSETTINGS where SYSTEMUSERWEBGRIDSETTINGS_ID = ?";
		LOAD = SELECT + "where SYSTEMUSERWEBGRIDSETTINGS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SYSTEMUSERWEBGRIDSETTINGS where SYSTEMUSERWEBGRIDSETTINGS_ID = ? for update";
	}

	/** The owner set on the settings, else the user of the session. */
	private static long owner(SystemUserWebGridSettings settings, long sysUserID) {
		// Example: settings built with no owner (0) and saved in the session of user 42 are stored
		// for user 42. Settings loaded for user 7 and saved by user 42 stay with user 7.
		return settings.getSystemUserID() > 0 ? settings.getSystemUserID() : sysUserID;
	}

	@Override
	public long create(PreparedStatement stmt, SystemUserWebGridSettings settings, long sysUserID) throws Exception {
		// The new ID is set on the settings before the insert, so the object and the returned
		// value agree.
		long id = getTableNextID(Transaction.getConnection(), "SYSTEMUSERWEBGRIDSETTINGS");
		settings.setID(id);
		DbUtils.bind(stmt, settings.getComponent(), settings.getValue(), owner(settings, sysUserID), now(), id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SystemUserWebGridSettings settings, long sysUserID) throws Exception {
		DbUtils.bind(stmt, settings.getComponent(), settings.getValue(), owner(settings, sysUserID), now(), settings.getID());
		// An update of no row means the ID is gone. It surfaces as the NO_DATA_FOUND SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SystemUserWebGridSettings settings) throws Exception {
		ResultSet rs = null;
		try {
			// read does not set the ID, so the ID bound here stays on the object.
			stmt.setLong(1, settings.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, settings);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, SystemUserWebGridSettings settings) throws SQLException {
		settings.setComponent(rs.getString(2));
		settings.setValue(rs.getString(3));
		settings.setSystemUserID(rs.getLong(4));
		settings.setTimestamp(rs.getTimestamp(5));
	}

	/**
	 * Runs SELECT with an optional where clause. When sc is given its variables are bound;
	 * otherwise params are bound in order, so a caller passes one or the other. Rows come ordered
	 * by user, then component.
	 */
	private ArrayList<SystemUserWebGridSettings> select(String where, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SystemUserWebGridSettings> list = new ArrayList<SystemUserWebGridSettings>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by SYSTEMUSER_ID, COMPONENT");
			if (sc != null) {
				doBindVariables(stmt, sc);
			} else {
				DbUtils.bind(stmt, params);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SystemUserWebGridSettings settings = new SystemUserWebGridSettings(rs.getLong(1));
				read(rs, settings);
				list.add(settings);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public ArrayList<SystemUserWebGridSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// sc is passed on only with a where clause. With a null where the select has no
		// placeholders and the empty params are bound.
		return select(where, where != null ? sc : null);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these three properties can be used in selection criteria. Any other name throws
		// IllegalArgumentException, and a null property throws a NullPointerException.
		if (property.equals("id")) return "SYSTEMUSERWEBGRIDSETTINGS_ID";
		if (property.equals("component")) return "COMPONENT";
		if (property.equals("systemUserID")) return "SYSTEMUSER_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** The settings of the user for the component, or null if the user has none. */
	@Override
	public SystemUserWebGridSettings findGridSettingsBySystemUserAndPage(long systemUserID, String component) throws ServerArchipelException {
		ArrayList<SystemUserWebGridSettings> found = select("SYSTEMUSER_ID = ? and COMPONENT = ?", null, systemUserID, component);
		// If several rows match the user and component, only the first in the select's order is
		// returned.
		return found.isEmpty() ? null : found.get(0);
	}
}
