/*
 * Writes and queries the links between user groups and business units. The user group id comes in
 * as parentID or as an explicit argument. The link's own id is the business unit id, so create
 * draws no new id and returns that one. Reads join BUSINESSUNIT for code and description. The
 * yes/no and counting queries all go through the private count helper, which binds its values in
 * the order given.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.plant.BusinessUnit;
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
 * Persistence <code>BusinessUnitPerUserGroup</code>: the business units (BUSINESSUNITSPERUSERGROUP)
 * the members of a user group may work for. A row is keyed by user group and business unit; the
 * ID of the child object is the business unit ID.
 */
@Repository
public class PDBusinessUnitPerUserGroup extends PDPOChild<BusinessUnitPerUserGroup> implements IPDBusinessUnitPerUserGroup {

	public PDBusinessUnitPerUserGroup() {
		super("insert into BUSINESSUNITSPERUSERGROUP (businessunit_id, usergroup_id, systemuser_id, timestamp) values (?, ?, ?, ?)",
				"update BUSINESSUNITSPERUSERGROUP set systemuser_id = ?, timestamp = ? where usergroup_id = ? and businessunit_id = ?",
				"delete from BUSINESSUNITSPERUSERGROUP where usergroup_id = ? and businessunit_id = ?");
		// Deletes every link of one user group.
		REMOVE_ALL = "delete from BUSINESSUNITSPERUSERGROUP where usergroup_id = ?";
		// Reads the business unit itself, not the link row; loadRow uses it to fill code and
		// description.
		LOAD = "select bu.businessunit_id, bu.code, bu.description from BUSINESSUNIT bu where bu.businessunit_id = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, BusinessUnitPerUserGroup po, long sysUserID) throws Exception {
		// Bound in insert order: business unit, user group, user, time; the business unit id is
		// returned as the row's id.
		stmt.setLong(1, po.getID());
		stmt.setLong(2, parentID);
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, BusinessUnitPerUserGroup po, long sysUserID) throws Exception {
		// Only the audit columns change; the key follows as user group, then business unit, as the
		// where clause lists them.
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, parentID);
		stmt.setLong(4, po.getID());
		// Zero rows means the link does not exist; this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long id, BusinessUnitPerUserGroup po) throws SQLException {
		// id holds the user group id and goes to the first placeholder; the business unit comes
		// from the object.
		stmt.setLong(1, id);
		stmt.setLong(2, po.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * The link object does not carry its user group; single-row calls of the base class get -1
	 * and match no row. Links are written through storeAll and removeBusinessUnitPerUserGroup.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		return -1L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "Business unit " + (po == null ? "" : String.valueOf(po.getID())) + " per user group";
	}

	@Override
	public void load(BusinessUnitPerUserGroup po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// load owns the statement and closes it, while loadRow owns and closes the result set.
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, po);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, BusinessUnitPerUserGroup po) throws SQLException {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A business unit id with no BUSINESSUNIT row is an error, which load passes to the
			// handler.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is skipped because the object already carries this id.
			po.setCode(rs.getString(2));
			po.setDescription(rs.getString(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<BusinessUnitPerUserGroup> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnitPerUserGroup> list = new ArrayList<BusinessUnitPerUserGroup>();
		try {
			// The inner join leaves out links whose business unit row is gone; the list is sorted
			// by code.
			stmt = con.prepareStatement("select bu.businessunit_id, bu.code, bu.description from BUSINESSUNITSPERUSERGROUP bpu, BUSINESSUNIT bu "
					+ "where bpu.businessunit_id = bu.businessunit_id and bpu.usergroup_id = ? order by bu.code");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only id, code and description are set; the link's system user and timestamp are
				// not read.
				BusinessUnitPerUserGroup bupug = new BusinessUnitPerUserGroup(rs.getLong(1));
				bupug.setCode(rs.getString(2));
				bupug.setDescription(rs.getString(3));
				list.add(bupug);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void removeBusinessUnitPerUserGroup(long buPerUserId, long usergroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Bound as user group, then business unit, matching REMOVE. Unlike remove, the
			// affected row count is not checked, so a missing link passes without error.
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, usergroupID);
			stmt.setLong(2, buPerUserId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isExistingRecord(long usergroupID, long buPerUserId) throws ServerArchipelException {
		return count("select count(*) from BUSINESSUNITSPERUSERGROUP where usergroup_id = ? and businessunit_id = ?", usergroupID, buPerUserId) > 0;
	}

	@Override
	public ArrayList<Long> getAllBusinessUnitIdsForUserGroup(long usergroupID) throws ServerArchipelException {
		// Built from loadAll, so the ids come in business unit code order and links to a missing
		// business unit are left out.
		ArrayList<Long> ids = new ArrayList<Long>();
		for (BusinessUnitPerUserGroup bupug : loadAll(usergroupID)) {
			ids.add(Long.valueOf(bupug.getID()));
		}
		return ids;
	}

	@Override
	public int getNrOfBUPerUserGroup(long userGroupId) throws ServerArchipelException {
		return count("select count(*) from BUSINESSUNITSPERUSERGROUP where usergroup_id = ?", userGroupId);
	}

	@Override
	public boolean existsBusinessUnitDefinedForUserGroup(long userGroupId, String buCode) throws ServerArchipelException {
		// The code must match exactly and is compared on the joined BUSINESSUNIT row.
		return count("select count(*) from BUSINESSUNITSPERUSERGROUP bpu, BUSINESSUNIT bu where bpu.businessunit_id = bu.businessunit_id "
				+ "and bpu.usergroup_id = ? and bu.code = ?", userGroupId, buCode) > 0;
	}

	@Override
	public boolean existsBusinessUnitDefinedForUserGroupAndPlant(long userGroupId, long plantId) throws ServerArchipelException {
		// True when any business unit of the group belongs to the plant.
		return count("select count(*) from BUSINESSUNITSPERUSERGROUP bpu, BUSINESSUNIT bu where bpu.businessunit_id = bu.businessunit_id "
				+ "and bpu.usergroup_id = ? and bu.plant_id = ?", userGroupId, plantId) > 0;
	}

	@Override
	public BusinessUnit getFirstBusinessUnitForSystemUser(long systemUserId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The user's group is found through SYSTEMUSER, and the business unit with the lowest
			// code comes first.
			stmt = con.prepareStatement("select bu.businessunit_id, bu.code from SYSTEMUSER su, BUSINESSUNITSPERUSERGROUP bpu, BUSINESSUNIT bu "
					+ "where su.usergroup_id = bpu.usergroup_id and bpu.businessunit_id = bu.businessunit_id and su.systemuser_id = ? "
					+ "order by bu.code");
			stmt.setLong(1, systemUserId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return new BusinessUnit(rs.getLong(1), rs.getString(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null when the user is unknown, the user's group has no business units, or the handler
		// returns after a failure.
		return null;
	}

	@Override
	public boolean isBusinessUnitDefinedForUser(long systemUserId, long businessUnitId) throws ServerArchipelException {
		// True when the user's group, not the user directly, is linked to the business unit.
		return count("select count(*) from SYSTEMUSER su, BUSINESSUNITSPERUSERGROUP bpu where su.usergroup_id = bpu.usergroup_id "
				+ "and su.systemuser_id = ? and bpu.businessunit_id = ?", systemUserId, businessUnitId) > 0;
	}

	/** Runs a count query with the given bind values. */
	private int count(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				// setObject takes the boxed values as given: long arguments arrive as Long and a
				// code as String.
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			// A count query returns one row; the 0 covers an empty result all the same.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// Reached only if the handler returns instead of throwing; the caller then sees 0,
			// which the boolean queries read as false.
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
