/*
 * Reads and writes the link rows between a user group and its access rights lists. A row is keyed
 * by the user group id, passed as parentID, plus the access rights list id, which is also the row
 * object's id. create, store and remove are the per-row hooks overridden from PDPOChild, fed by
 * the statements given to its constructor. loadAll and load attach an AccessRightsList filled
 * through genericLoadInfo.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AccessRightsList;
import obvatia.bl.applicationaccess.UserGroupAccessRightsList;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the general access rights of a user group (table USERGROUPACCESSRIGHTSLIST, one
 * row per user group and access rights list; the id of a row object is its ACCESSRIGHTSLIST_ID).
 */
@Repository
public final class PDUserGroupAccessRightsList extends PDPOChild<UserGroupAccessRightsList> implements IPDUserGroupAccessRightsList {

	public PDUserGroupAccessRightsList() {
		// The insert takes the key first and the update takes it last; createOrStore binds in the
		// matching order for each.
		super("insert into USERGROUPACCESSRIGHTSLIST (USERGROUP_ID, ACCESSRIGHTSLIST_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")",
				"update USERGROUPACCESSRIGHTSLIST set SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ? and ACCESSRIGHTSLIST_ID = ?",
				"delete from USERGROUPACCESSRIGHTSLIST where USERGROUP_ID = ? and ACCESSRIGHTSLIST_ID = ?");
		REMOVE_ALL = "delete from USERGROUPACCESSRIGHTSLIST where USERGROUP_ID = ?";
	}

	/**
	 * The access rights lists of the user group, each loaded with its dialog.
	 */
	@Override
	public ArrayList<UserGroupAccessRightsList> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UserGroupAccessRightsList> al = new ArrayList<UserGroupAccessRightsList>();
		try {
			stmt = con.prepareStatement("select ACCESSRIGHTSLIST_ID, SYSTEMUSER_ID, TIMESTAMP from USERGROUPACCESSRIGHTSLIST where USERGROUP_ID = ? "
					+ "order by ACCESSRIGHTSLIST_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The row object and its access rights list both get ACCESSRIGHTSLIST_ID as their
				// id.
				UserGroupAccessRightsList ugarl = new UserGroupAccessRightsList(rs.getLong(1));
				ugarl.setArl(new AccessRightsList(rs.getLong(1)));
				ugarl.setSystemUserID(rs.getLong(2));
				ugarl.setTimestamp(rs.getTimestamp(3));
				al.add(ugarl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The lists are loaded only after the listing query's result set and statement are closed,
		// one genericLoadInfo call per row.
		for (UserGroupAccessRightsList ugarl : al) {
			genericLoadInfo(ugarl.getArl());
		}
		return al;
	}

	/**
	 * Loads the access rights list of the row (its id is the ACCESSRIGHTSLIST_ID).
	 */
	@Override
	public void load(UserGroupAccessRightsList po) throws ServerArchipelException {
		AccessRightsList arl = new AccessRightsList(po.getID());
		genericLoadInfo(arl);
		po.setArl(arl);
	}

	private long createOrStore(PreparedStatement stmt, long parentID, UserGroupAccessRightsList ugarl, long sysUserID, boolean createOperation)
			throws SQLException {
		// Uses the id of the attached list and falls back to the row's own id; after loadAll both
		// are the same ACCESSRIGHTSLIST_ID.
		long arlID = ugarl.getArl() != null ? ugarl.getArl().getID() : ugarl.getID();
		int index = 1;
		// On create, the group and list ids go to 1 and 2 before user and time; on store, they go
		// to 3 and 4 after them.
		if (createOperation) {
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, arlID);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, arlID);
		}
		int rows = stmt.executeUpdate();
		// Only an update that matches no row is an error; the insert's row count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return arlID;
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, UserGroupAccessRightsList po) throws SQLException {
		stmt.setLong(1, parentID);
		// The same id rule as createOrStore: the attached list's id first, otherwise the row's own
		// id.
		stmt.setLong(2, po.getArl() != null ? po.getArl().getID() : po.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UserGroupAccessRightsList po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UserGroupAccessRightsList po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * Removes the rows of the user group; a group without rows (e.g. one just created, which
	 * PDUserGroup clears before storing its list) is no error.
	 */
	@Override
	public void removeAll(long parentID) throws ServerArchipelException {
		removeAll(parentID, false);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Always -1, because the user group id is never read from the row object; it arrives as
		// parentID instead.
		return -1L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// The id shown is the access rights list id, since that is the row object's id.
		return "User group access rights list " + po.getID();
	}
}
