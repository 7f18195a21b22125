/*
 * Reads setting groups from the SETTINGGROUP table with two queries. getSettingCollection lists
 * groups, filtered by the session user, and opens and closes its own statement on the transaction
 * connection. loadInfo fills one group by name. It is given an already prepared statement, binds
 * its first parameter to the group name and reads columns in the order of the LOAD query set in
 * the constructor.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SettingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data layer persistence operations for SettingGroup class
 */
@Repository
public class PDSettingGroup extends PersistenceDelegate<SettingGroup> implements IPDSettingGroup {

	/**
	 * The always-true "where 0=0" lets getSettingCollection append a clause that starts with "and"
	 * without first checking for a where clause.
	 */
	private static final String LOAD_ALL = "select groupname, password " +
			" from settinggroup " +
			"where 0=0 ";

	public PDSettingGroup() {
		// Column order matters here: loadInfo reads absaccessonly at position 2 and password at
		// position 3.
		LOAD = "select groupname, absaccessonly, password from " +
				"SETTINGGROUP where groupname = ? ";
	}

	/**
	 * Loads settingGroup collection
	 *
	 * @return settingGroupCollection loaded from data source, or null on error
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getSettingCollection() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = null;
		String sqlAdditional = " and absaccessonly = 'N' ";
		boolean isAbsAdmUser = false;

		try {
			Connection con = Transaction.getConnection();
			// Only a session user whose profile name equals ABSADM sees every group. A missing
			// profile or name counts as non-admin. Example: ABSADM gets LOAD_ALL unchanged, while
			// any other user gets LOAD_ALL plus "and absaccessonly = 'N'".
			isAbsAdmUser = getSession().getSysUserProfile() != null &&
					getSession().getSysUserProfile().getName() != null &&
					getSession().getSysUserProfile().getName().equals("ABSADM");

			String s1 = new StringBuilder(LOAD_ALL).append(isAbsAdmUser ? "" : sqlAdditional).toString();
			stmt = con.prepareStatement(s1);
			rs = stmt.executeQuery();
			// getFetchSize only sets the starting capacity, and the list still grows as rows are
			// added.
			dataArray = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				SettingGroup sg = new SettingGroup(rs.getString(1));
				sg.setPassword(rs.getString(2));
				// The list query does not select absaccessonly, so every group in the list is
				// marked false.
				sg.setABSAccesOnly(false);
				dataArray.add(sg);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// If the handler returns, the method returns null rather than a partial list, so
			// callers must check for null.
			dataArray = null;
		} finally {
			try {
				DbUtils.close(stmt);
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return dataArray;
	}

	/**
	 * Load settingGroup from data source
	 *
	 * @param stmt prepared statement
	 * @param obj  settingGroup object to load
	 * @throws Exception
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, SettingGroup obj) throws Exception {
		SettingGroup sg = obj;

		stmt.setString(1, sg.getGroupName());
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 2 is absaccessonly, and only the exact value "Y" gives true.
				sg.setABSAccesOnly((rs.getString(2).equals("Y") ? true : false));
				sg.setPassword(rs.getString(3));
			} else {
				// A missing group becomes an SQLException carrying the NO_DATA_FOUND vendor code,
				// so callers can tell it apart from other SQL errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void store(PreparedStatement stmt, SettingGroup obj, long sysUserID) throws Exception {
		return;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) {
		return null;
	}

	@Override
	public long create(PreparedStatement stmt, SettingGroup obj, long sysUserID) throws Exception {
		return -1;
	}

}
