/*
 * Reads and writes the rows that tie user groups to a workflow. Every read goes through SELECT,
 * joined to USERGROUP for the group's name and description, and toRows turns the raw column arrays
 * from rows into objects. create draws a new row id per insert, while store rewrites the workflow
 * and group of an existing row by its id. In both, the workflow id is bound from parentID.
 */
package obvatia.dal.applicationaccess;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupPerWorkflow;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the user groups a workflow is offered to (table USERGROUPPERWORKFLOW,
 * one row per workflow and user group); the rows are children of the workflow and are written
 * through storeAll from PDWorkflow.
 */
@Repository
public class PDUserGroupPerWorkflow extends PDPOChild<UserGroupPerWorkflow> implements IPDUserGroupPerWorkflow {

	/**
	 * The left join keeps rows whose group id has no USERGROUP row; their name and description
	 * come back null.
	 */
	private static final String SELECT = "select UW.USERGROUPPERWORKFLOW_ID, UW.WORKFLOW_ID, UW.USERGROUP_ID, UG.GROUPNAME, UG.DESCRIPTION, "
			+ "UW.SYSTEMUSER_ID, UW.TIMESTAMP from USERGROUPPERWORKFLOW UW left join USERGROUP UG on UG.USERGROUP_ID = UW.USERGROUP_ID ";

	public PDUserGroupPerWorkflow() {
		super("insert into USERGROUPPERWORKFLOW (USERGROUPPERWORKFLOW_ID, WORKFLOW_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update USERGROUPPERWORKFLOW set WORKFLOW_ID = ?, USERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUPPERWORKFLOW_ID = ?",
				"delete from USERGROUPPERWORKFLOW where USERGROUPPERWORKFLOW_ID = ?");
		REMOVE_ALL = "delete from USERGROUPPERWORKFLOW where WORKFLOW_ID = ?";
		LOAD = SELECT + "where UW.USERGROUPPERWORKFLOW_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UserGroupPerWorkflow po, long sysUserID) throws Exception {
		// A new id is drawn for each row. The bind order is id, workflow, group, user, time, as in
		// the insert.
		long id = getTableNextID(Transaction.getConnection(), "USERGROUPPERWORKFLOW");
		DbUtils.bind(stmt, id, parentID, userGroupID(po), sysUserID, now());
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UserGroupPerWorkflow po, long sysUserID) throws Exception {
		// parentID is written as WORKFLOW_ID, so storing under another workflow id moves the row.
		// The row id goes last for the where clause.
		DbUtils.bind(stmt, parentID, userGroupID(po), sysUserID, now(), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static Long userGroupID(UserGroupPerWorkflow po) {
		// A row without a group binds null instead of failing.
		return po.getUserGroup() != null ? fk(po.getUserGroup().getID()) : null;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		UserGroupPerWorkflow uw = (UserGroupPerWorkflow) po;
		// Returns -1 when the row has no workflow attached.
		return uw.getWorkflow() != null ? uw.getWorkflow().getID() : -1L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		UserGroupPerWorkflow uw = (UserGroupPerWorkflow) po;
		return "User group " + (uw == null || uw.getUserGroup() == null ? "" : uw.getUserGroup().getGroupName()) + " per workflow";
	}

	@Override
	public void load(UserGroupPerWorkflow po) throws ServerArchipelException {
		ArrayList<UserGroupPerWorkflow> found = toRows(rows(LOAD, po.getID()));
		// With no row, the NO_DATA_FOUND error goes to the handler; if the handler returns, po is
		// left unchanged.
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		UserGroupPerWorkflow row = found.get(0);
		// The id of po stays as it is; only the loaded fields are copied over.
		po.setWorkflow(row.getWorkflow());
		po.setUserGroup(row.getUserGroup());
		po.setSystemUserID(row.getSystemUserID());
		po.setTimestamp(row.getTimestamp());
	}

	@Override
	public ArrayList<UserGroupPerWorkflow> loadAll(long parentID) throws ServerArchipelException {
		return getUserGroupsPerWorkflow(parentID);
	}

	/** The user groups of the workflow, by group name. */
	@Override
	public ArrayList<UserGroupPerWorkflow> getUserGroupsPerWorkflow(long workflowID) throws ServerArchipelException {
		// Groups come back ordered by name.
		return toRows(rows(SELECT + "where UW.WORKFLOW_ID = ? order by UG.GROUPNAME", workflowID));
	}

	private static ArrayList<UserGroupPerWorkflow> toRows(ArrayList<Object[]> rows) {
		ArrayList<UserGroupPerWorkflow> list = new ArrayList<UserGroupPerWorkflow>();
		for (Object[] row : rows) {
			// The indices follow SELECT: id, workflow, group id, name, description, user,
			// timestamp. The workflow object carries only its id.
			UserGroupPerWorkflow uw = new UserGroupPerWorkflow(toLong(row[0]));
			uw.setWorkflow(new Workflow(toLong(row[1])));
			UserGroup group = new UserGroup(toLong(row[2]));
			group.setGroupName(toStr(row[3]));
			group.setDescription(toStr(row[4]));
			uw.setUserGroup(group);
			uw.setSystemUserID(toLong(row[5]));
			uw.setTimestamp(toTimestamp(row[6]));
			list.add(uw);
		}
		return list;
	}
}
