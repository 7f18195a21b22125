/*
 * Maps the rows that link workflows to business units, each row with its own id. create draws a
 * new id per row, and the workflow id comes in as parentID. getParentID reads the workflow back
 * from the object. Reads go through the SqlRows helper rows, and toRows turns the results into
 * objects in the column order of SELECT.
 */
package obvatia.dal.applicationaccess;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.BusinessUnitPerWorkflow;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.bl.plant.BusinessUnit;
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
 * Persistence delegate of the business units a workflow is offered to (table
 * BUSINESSUNITPERWORKFLOW, one row per workflow and business unit); the rows are children of the
 * workflow and are written through storeAll from PDWorkflow.
 */
@Repository
public class PDBusinessUnitPerWorkflow extends PDPOChild<BusinessUnitPerWorkflow> implements IPDBusinessUnitPerWorkflow {

	/**
	 * The left join keeps a link whose business unit row is gone; its code and description columns
	 * are then NULL.
	 */
	private static final String SELECT = "select BW.BUSINESSUNITPERWORKFLOW_ID, BW.WORKFLOW_ID, BW.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, "
			+ "BW.SYSTEMUSER_ID, BW.TIMESTAMP from BUSINESSUNITPERWORKFLOW BW left join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = BW.BUSINESSUNIT_ID ";

	public PDBusinessUnitPerWorkflow() {
		super("insert into BUSINESSUNITPERWORKFLOW (BUSINESSUNITPERWORKFLOW_ID, WORKFLOW_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update BUSINESSUNITPERWORKFLOW set WORKFLOW_ID = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSINESSUNITPERWORKFLOW_ID = ?",
				"delete from BUSINESSUNITPERWORKFLOW where BUSINESSUNITPERWORKFLOW_ID = ?");
		REMOVE_ALL = "delete from BUSINESSUNITPERWORKFLOW where WORKFLOW_ID = ?";
		LOAD = SELECT + "where BW.BUSINESSUNITPERWORKFLOW_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, BusinessUnitPerWorkflow po, long sysUserID) throws Exception {
		// The new id is returned but not set on po; the caller takes it from the return value.
		long id = getTableNextID(Transaction.getConnection(), "BUSINESSUNITPERWORKFLOW");
		// Order matches the insert: id, workflow, business unit, user, time.
		DbUtils.bind(stmt, id, parentID, businessUnitID(po), sysUserID, now());
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, BusinessUnitPerWorkflow po, long sysUserID) throws Exception {
		// The row id is bound last, for the where clause of the update.
		DbUtils.bind(stmt, parentID, businessUnitID(po), sysUserID, now(), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Null when no business unit is set, so the column is written empty instead of failing.
	 */
	private static Long businessUnitID(BusinessUnitPerWorkflow po) {
		return po.getBusinessUnit() != null ? fk(po.getBusinessUnit().getID()) : null;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		BusinessUnitPerWorkflow bw = (BusinessUnitPerWorkflow) po;
		// Returns -1 when the object has no workflow.
		return bw.getWorkflow() != null ? bw.getWorkflow().getID() : -1L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		BusinessUnitPerWorkflow bw = (BusinessUnitPerWorkflow) po;
		// Uses the business unit code, so a link without a business unit gives an empty name in
		// the message.
		return "Business unit " + (bw == null || bw.getBusinessUnit() == null ? "" : bw.getBusinessUnit().getCode()) + " per workflow";
	}

	@Override
	public void load(BusinessUnitPerWorkflow po) throws ServerArchipelException {
		// Only the first row found is copied onto po.
		ArrayList<BusinessUnitPerWorkflow> found = toRows(rows(LOAD, po.getID()));
		if (found.isEmpty()) {
			// No row is reported to the handler as NO_DATA_FOUND; if the handler returns, po keeps
			// its old values.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		BusinessUnitPerWorkflow row = found.get(0);
		po.setWorkflow(row.getWorkflow());
		po.setBusinessUnit(row.getBusinessUnit());
		po.setSystemUserID(row.getSystemUserID());
		po.setTimestamp(row.getTimestamp());
	}

	@Override
	public ArrayList<BusinessUnitPerWorkflow> loadAll(long parentID) throws ServerArchipelException {
		return getBusinessUnitPerWorkflow(parentID);
	}

	/** The business units of the workflow, by business unit code. */
	@Override
	public ArrayList<BusinessUnitPerWorkflow> getBusinessUnitPerWorkflow(long workflowID) throws ServerArchipelException {
		return toRows(rows(SELECT + "where BW.WORKFLOW_ID = ? order by BU.CODE", workflowID));
	}

	/** Takes the business unit off the workflow; nothing happens when it was not on it. */
	@Override
	public void removeBusinessUnitPerWorkflow(long workflowID, long businessUnitID) throws ServerArchipelException {
		// Deletes by workflow and business unit rather than by row id, so every link row for that
		// pair goes.
		execute("delete from BUSINESSUNITPERWORKFLOW where WORKFLOW_ID = ? and BUSINESSUNIT_ID = ?", workflowID, businessUnitID);
	}

	private static ArrayList<BusinessUnitPerWorkflow> toRows(ArrayList<Object[]> rows) {
		ArrayList<BusinessUnitPerWorkflow> list = new ArrayList<BusinessUnitPerWorkflow>();
		for (Object[] row : rows) {
			// Indexes 0 to 6 follow the SELECT columns; the workflow gets only its id.
			BusinessUnitPerWorkflow bw = new BusinessUnitPerWorkflow(toLong(row[0]));
			bw.setWorkflow(new Workflow(toLong(row[1])));
			BusinessUnit bu = new BusinessUnit(toLong(row[2]));
			bu.setCode(toStr(row[3]));
			bu.setDescription(toStr(row[4]));
			bw.setBusinessUnit(bu);
			bw.setSystemUserID(toLong(row[5]));
			bw.setTimestamp(toTimestamp(row[6]));
			list.add(bw);
		}
		return list;
	}
}
