/*
 * Maps AppPerMobileDevice objects to rows of APPPERMOBILEDEVICE through the SQL texts set in the
 * constructor, which the PersistenceDelegate base runs with the statements it passes to create,
 * store and loadInfo. create and store bind the same value array from values, so each write also
 * stamps SYSTEMUSER_ID with the session user and TIMESTAMP with now(). Loading one row and listing
 * rows share read, which fills every column but the ID. The lookup by device UUID and app code
 * finds a pair's row without loading it.
 */
package obvatia.dal.webservice;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.customer.WEBUser;
import obvatia.bl.webservice.AppPerMobileDevice;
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
 * Persistence delegate of the apps seen per mobile device (table APPPERMOBILEDEVICE, one row per
 * device UUID and app code): the app's version, the device's OS version, the web user last
 * logged in with it and the day the app was last seen.
 */
@Repository
public class PDAppPerMobileDevice extends PersistenceDelegate<AppPerMobileDevice> implements IPDAppPerMobileDevice {

	/**
	 * The column order here fixes the indexes read uses: 1 is the ID, 2 to 9 the remaining
	 * columns.
	 */
	private static final String SELECT = "select APPPERMOBILEDEVICE_ID, DEVICEUID, APPLICATIONCODE, APPLICATIONVERSION, WEBUSER_ID, OSVERSION, "
			+ "LASTDATESEEN, SYSTEMUSER_ID, TIMESTAMP from APPPERMOBILEDEVICE ";

	/**
	 * CREATE lists APPPERMOBILEDEVICE_ID last, like the where clause of STORE, so one parameter
	 * order fits both statements.
	 */
	public PDAppPerMobileDevice() {
		CREATE = "insert into APPPERMOBILEDEVICE (DEVICEUID, APPLICATIONCODE, APPLICATIONVERSION, WEBUSER_ID, OSVERSION, LASTDATESEEN, SYSTEMUSER_ID, "
				+ "TIMESTAMP, APPPERMOBILEDEVICE_ID) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update APPPERMOBILEDEVICE set DEVICEUID = ?, APPLICATIONCODE = ?, APPLICATIONVERSION = ?, WEBUSER_ID = ?, OSVERSION = ?, LASTDATESEEN = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where APPPERMOBILEDEVICE_ID = ?";
		REMOVE = "delete from APPPERMOBILEDEVICE where APPPERMOBILEDEVICE_ID = ?";
		LOAD = SELECT + "where APPPERMOBILEDEVICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from APPPERMOBILEDEVICE where APPPERMOBILEDEVICE_ID = ? for update";
	}

	/**
	 * Builds the nine parameters in the order of CREATE and STORE. The web user is bound as its
	 * foreign key through fk, or as null when there is none. sysUserID and now() overwrite
	 * SYSTEMUSER_ID and TIMESTAMP on every write.
	 */
	private static Object[] values(AppPerMobileDevice app, long sysUserID, long id) {
		return new Object[] {app.getDeviceUID(), app.getApplicationCode(), app.getApplicationVersion(),
				app.getWebUser() != null ? fk(app.getWebUser().getID()) : null, app.getOsVersion(), app.getLastDateSeen(), sysUserID, now(), id};
	}

	@Override
	public long create(PreparedStatement stmt, AppPerMobileDevice app, long sysUserID) throws Exception {
		// The new ID is taken on the transaction's connection and set on the object before
		// binding, so the object and the returned value carry the same ID.
		long id = getTableNextID(Transaction.getConnection(), "APPPERMOBILEDEVICE");
		app.setID(id);
		DbUtils.bind(stmt, values(app, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AppPerMobileDevice app, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(app, sysUserID, app.getID()));
		// An update of no row means the ID no longer exists. It is reported as the NO_DATA_FOUND
		// SQLException rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AppPerMobileDevice app) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD has one placeholder, the ID already set on the object; read leaves the ID
			// untouched.
			stmt.setLong(1, app.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, app);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, AppPerMobileDevice app) throws SQLException {
		app.setDeviceUID(rs.getString(2));
		app.setApplicationCode(rs.getString(3));
		app.setApplicationVersion(rs.getString(4));
		// getLong gives 0 for SQL NULL, so wasNull is what tells a missing web user apart. The web
		// user is a WEBUser holding only the ID.
		long webUserID = rs.getLong(5);
		app.setWebUser(rs.wasNull() ? null : new WEBUser(webUserID));
		app.setOsVersion(rs.getString(6));
		app.setLastDateSeen(rs.getDate(7));
		app.setSystemUserID(rs.getLong(8));
		app.setTimestamp(rs.getTimestamp(9));
	}

	@Override
	public ArrayList<AppPerMobileDevice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AppPerMobileDevice> list = new ArrayList<AppPerMobileDevice>();
		try {
			// A null where means no criteria: the select has no where clause and nothing is bound.
			// Rows come ordered by device UUID, then app code.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by DEVICEUID, APPLICATIONCODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AppPerMobileDevice app = new AppPerMobileDevice(rs.getLong(1));
				read(rs, app);
				list.add(app);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these four properties can be used in selection criteria. Any other name throws
		// IllegalArgumentException, and a null property throws a NullPointerException.
		if (property.equals("id")) return "APPPERMOBILEDEVICE_ID";
		if (property.equals("deviceUID")) return "DEVICEUID";
		if (property.equals("applicationCode")) return "APPLICATIONCODE";
		if (property.equals("webUser")) return "WEBUSER_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** The ID of the row of the device and app, 0 if the app was not seen on the device yet. */
	@Override
	public long getIdForDeviceUUIDAndAppCode(String deviceUID, String applicationCode) throws ServerArchipelException {
		// min picks the lowest ID should several rows share the device and app, so the query
		// yields at most one value.
		return firstLong("select min(APPPERMOBILEDEVICE_ID) from APPPERMOBILEDEVICE where DEVICEUID = ? and APPLICATIONCODE = ?", deviceUID, applicationCode);
	}
}
