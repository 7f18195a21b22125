/*
 * Reads and writes LDAPSETTINGS rows for the generic persistence delegate. The constructor fills
 * the inherited SQL texts, create and store bind one shared value array, and loadInfo and
 * getCollection both fill objects through read. Every bind and read is by position, so SELECT,
 * CREATE, STORE and values must keep the same column order.
 */
package obvatia.dal.ldap;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.ldap.LDAPSettings;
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
 * Persistence delegate of the directory (LDAP) server settings (table LDAPSETTINGS).
 */
@Repository
public class PDLDAPSettings extends PersistenceDelegate<LDAPSettings> implements IPDLDAPSettings {

	/**
	 * Column positions are fixed: the ID is 1, DOMAIN is 2 and TIMESTAMP is 10, and read relies on
	 * this numbering. The trailing space lets LOAD and getCollection append their clauses
	 * directly.
	 */
	private static final String SELECT = "select L.LDAPSETTINGS_ID, L.DOMAIN, L.SERVERNAME, L.PORT, L.USESSL, L.BASEDN, L.USERATTRIBUTE, L.ACTIVE, "
			+ "L.SYSTEMUSER_ID, L.TIMESTAMP from LDAPSETTINGS L ";

	public PDLDAPSettings() {
		// CREATE puts LDAPSETTINGS_ID last, as STORE does, so values can serve both statements
		// with the ID as parameter 10.
		CREATE = "insert into LDAPSETTINGS (DOMAIN, SERVERNAME, PORT, USESSL, BASEDN, USERATTRIBUTE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, LDAPSETTINGS_ID) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update LDAPSETTINGS set DOMAIN = ?, SERVERNAME = ?, PORT = ?, USESSL = ?, BASEDN = ?, USERATTRIBUTE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where LDAPSETTINGS_ID = ?";
		REMOVE = "delete from LDAPSETTINGS where LDAPSETTINGS_ID = ?";
		LOAD = SELECT + "where L.LDAPSETTINGS_ID = ?";
		// Locks the row with for update and reads the user and time of its last change, the two
		// columns that every create and store rewrites.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LDAPSETTINGS where LDAPSETTINGS_ID = ? for update";
	}

	/**
	 * The two flags go through yn, the caller's user becomes SYSTEMUSER_ID, and now() stamps
	 * TIMESTAMP on each write.
	 */
	private static Object[] values(LDAPSettings settings, long sysUserID, long id) {
		return new Object[] {settings.getDomain(), settings.getServerName(), settings.getPort(), yn(settings.isUseSSL()), settings.getBaseDN(),
				settings.getUserAttribute(), yn(settings.isActive()), sysUserID, now(), id};
	}

	@Override
	public long create(PreparedStatement stmt, LDAPSettings settings, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LDAPSETTINGS");
		// The ID is set on the object before the insert, so the object holds its key once the
		// method returns.
		settings.setID(id);
		DbUtils.bind(stmt, values(settings, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LDAPSettings settings, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(settings, sysUserID, settings.getID()));
		// An update that touches no row is reported as an SQLException with the NO_DATA_FOUND
		// vendor code, the same signal loadInfo gives for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LDAPSettings settings) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, settings.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, settings);
		} finally {
			// Only the result set is closed here; the statement was passed in and stays with the
			// caller.
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, LDAPSettings settings) throws SQLException {
		settings.setDomain(rs.getString(2));
		settings.setServerName(rs.getString(3));
		settings.setPort(rs.getInt(4));
		settings.setUseSSL(isYes(rs.getString(5)));
		settings.setBaseDN(rs.getString(6));
		settings.setUserAttribute(rs.getString(7));
		settings.setActive(isYes(rs.getString(8)));
		settings.setSystemUserID(rs.getLong(9));
		settings.setTimestamp(rs.getTimestamp(10));
	}

	@Override
	public ArrayList<LDAPSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<LDAPSettings> list = new ArrayList<LDAPSettings>();
		try {
			String where = getSQLWhere(sc);
			// With no criteria the where clause is left out and every row is read, sorted by
			// domain and then by ID.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by L.DOMAIN, L.LDAPSETTINGS_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LDAPSettings settings = new LDAPSettings(rs.getLong(1));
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
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to the aliased columns of SELECT, for example domain to
		// L.DOMAIN. Any other name throws IllegalArgumentException.
		if (property.equals("id")) return "L.LDAPSETTINGS_ID";
		if (property.equals("domain")) return "L.DOMAIN";
		if (property.equals("serverName")) return "L.SERVERNAME";
		if (property.equals("active")) return "L.ACTIVE";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
