/*
 * Persists workflow steps as WORKFLOWSTEP rows that are children of a workflow, and loads or saves
 * each step's multi-language descriptions, instructions and its type-specific child (dialog, text,
 * URL or report) along with the row. Loading maps the row first and then calls
 * loadDetailsForWorkflowStep for the rest. Creating and storing bind the row in createOrStore and
 * write the descriptions; the actionsAfter hooks then write the children under the same ID.
 * storeAll first moves updated steps to step numbers from 1000 upward, so swapping numbers between
 * steps does not produce duplicate values part way through, before the base class writes the final
 * numbers.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.bl.applicationaccess.WorkflowStepDlg;
import obvatia.bl.applicationaccess.WorkflowStepInst;
import obvatia.bl.applicationaccess.WorkflowStepRpt;
import obvatia.bl.applicationaccess.WorkflowStepText;
import obvatia.bl.applicationaccess.WorkflowStepUrl;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkflowStep extends PDPOChild<WorkflowStep> implements IPDWorkflowStep{

	
	/**
	 * Reads and writes the descriptions keyed by step ID; it is set up with the name
	 * WORKFLOWSTEP_DESC in initialize.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	@Autowired
	public PDWorkflowStep(DescriptionObjectPDHelper pdDescriptionObject){

		// The base class receives the insert, update and delete statements, while LOAD gets the
		// same single-row select that load prepares.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		LOAD = getSQLSelectOneRecord();
		
		this.pdDescriptionObject=pdDescriptionObject;
	}

	/**
	 * Runs after injection, so the helper is configured before any load or store reaches it.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("WORKFLOWSTEP_DESC");

	}

	

	@Override
	public ArrayList<WorkflowStep> loadAll(long  parentID) throws ServerArchipelException {

		return loadAll(parentID, false);
	}

	/**
	 * Returns the workflow's steps ordered by STEPNUMBER. With onlyActive, a second parameter
	 * limits the rows to ACTIVE = 'Y'. Every mapped row then goes through
	 * loadDetailsForWorkflowStep, so each step comes back with descriptions, instructions and its
	 * type child. Failures go to ExceptionHandlerServer.handle, and the list is created only after
	 * the query has run.
	 */
	@Override
	public ArrayList<WorkflowStep> loadAll(long  parentID, boolean onlyActive) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<WorkflowStep> al = null;
		try {
			String loadAll = getSQLSelectAll();
			if (onlyActive) {
				// The filter has to come before the order by clause, which is why that clause is
				// appended afterwards.
				loadAll = loadAll + " and ACTIVE = ? ";
			}
			loadAll = loadAll + " order by STEPNUMBER ";
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			if (onlyActive) {
				stmtLoadAll.setString(2, "Y");
			}

			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {

				long id = rs.getLong(1);

				// Column 1, the ID, was already read, so mapping starts at column 2: WORKFLOW_ID,
				// STEPNUMBER, STEPTYPE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, in select order.
				int index = 1;
				index++;
				WorkflowStep workflowstep = new WorkflowStep(id);
				workflowstep.setWorkflow(new Workflow(rs.getLong(index++)));
				workflowstep.setSequenceNumber(rs.getShort(index++));
				workflowstep.setStepType(rs.getInt(index++));
				// Only the exact value 'Y' maps to true; any other value, including null, maps to
				// false.
				workflowstep.setActive("Y".equals(rs.getString(index++)));
				workflowstep.setSystemUserID(rs.getLong(index++));
				workflowstep.setTimestamp(rs.getTimestamp(index++));
				loadDetailsForWorkflowStep(workflowstep);
				al.add(workflowstep);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	@Override
	public void load(WorkflowStep workflowstep) throws  ServerArchipelException {
		load(workflowstep, true);
	}

	/**
	 * Fills the given step in place from its ID. A missing row raises an SQLException carrying the
	 * NO_DATA_FOUND code, which goes to ExceptionHandlerServer.handle along with any other
	 * failure.
	 */
	@Override
	public void load(WorkflowStep workflowstep, boolean logNoDataFound) throws  ServerArchipelException {

		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workflowstep.getID());
			index++;
			rs = stmt.executeQuery();
			if (!rs.next()) {
			
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Skips column 1, the ID the step already holds.
			index = 2;
			workflowstep.setWorkflow(new Workflow(rs.getLong(index++)));
			workflowstep.setSequenceNumber(rs.getShort(index++));
			workflowstep.setStepType(rs.getInt(index++));
			workflowstep.setActive("Y".equals(rs.getString(index++)));
			workflowstep.setSystemUserID(rs.getLong(index++));
			workflowstep.setTimestamp(rs.getTimestamp(index++));
			loadDetailsForWorkflowStep(workflowstep);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	

	/**
	 * Uses the step's ID as the key for every child: descriptions, instructions and the type child
	 * all share it. The step type must already be set, because the switch reads it.
	 */
	protected void loadDetailsForWorkflowStep( WorkflowStep workflowstep) throws SQLException,  ServerArchipelException {
		// support of multi language descriptions
		long stepID=workflowstep.getID();
		
		workflowstep.setAllDescriptions(pdDescriptionObject.loadDescriptions(stepID));
		
		// eventual instructions
		workflowstep.setInstructions(genericLoadAll(stepID, WorkflowStepInst.class));

		// step type: 1 = dialog, 2 = text, 3 = url, 4 = report
		switch (workflowstep.getStepType()) {
		// Dialog and report rows are read through genericLoad and the URL through genericLoadInfo;
		// each child object is created with the step's ID first, so the lookup uses that ID.
		case 1:
			workflowstep.setDialog(new WorkflowStepDlg(workflowstep.getID()));
			genericLoad(workflowstep.getDialog());
			break;
		case 2:
			workflowstep.setText(genericLoadAll(stepID, WorkflowStepText.class));
			break;
		case 3:
			workflowstep.setUrl(new WorkflowStepUrl(workflowstep.getID()));
			genericLoadInfo(workflowstep.getUrl());
			break;
		case 4:
			workflowstep.setReport(new WorkflowStepRpt(workflowstep.getID()));
			genericLoad(workflowstep.getReport());
			break;
		// Any other step type loads only descriptions and instructions.
		default:
			break;
		}
	}



	
	
	/**
	 * Binds and runs either the insert or the update of the step row, depending on
	 * createOperation, then writes the descriptions. For create, the parameters are ID, parent,
	 * number, type, flag, user and time at positions 1 to 7. For update, the same six values take
	 * positions 1 to 6 and the ID goes to 7 for the WHERE clause, matching getSQLUpdate. Returns
	 * the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, long  parentID, WorkflowStep workflowstep, long sysUserID,
			boolean createOperation) throws SQLException {

		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// A new ID is drawn for WORKFLOWSTEP and written back to the step, so the
				// description and child writes that follow use it. Any failure here becomes an
				// SQLException with a localized message.
				id = getTableNextID(Transaction.getConnection(), "WORKFLOWSTEP");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			workflowstep.setID(id);
			stmt.setLong(index   , workflowstep.getID());
			index++;
		}
		
		stmt.setLong( index++,parentID); // workflow 
		stmt.setInt(index++, workflowstep.getSequenceNumber());
		stmt.setInt(index++, workflowstep.getStepType());
		// Stored as 'Y' or 'N', the values that loadAll filters on and that load decodes.
		stmt.setString(index++, workflowstep.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current time, not the value held by the step.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		
		
		
		if (!createOperation) {
			stmt.setLong(index++, workflowstep.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that touches no row means the step no longer exists, and it is reported as
		// NO_DATA_FOUND.
		if (!createOperation && rows == 0) {
			
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		
		// store the multi language descriptions under the step's ID
		if (createOperation) {
			pdDescriptionObject.storeDescriptions(id,sysUserID,workflowstep.getAllDescriptions());
		}else{
			pdDescriptionObject.storeDescriptions(workflowstep.getID(),sysUserID,workflowstep.getAllDescriptions());
			
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long  parentID, WorkflowStep workflowstep, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID,workflowstep, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long  parentID, WorkflowStep workflowstep, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, workflowstep, sysUserID, false);
	}

	/**
	 * Assumes the step's workflow is set; the parent key is that workflow's ID.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		WorkflowStep workflowstep = (WorkflowStep) po;
		return workflowstep.getWorkflow().getID();
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		WorkflowStep workflowstep = (WorkflowStep) po;
		return workflowstep.toString();
	}

	
	/**
	 * Both after-hooks only delegate to their PO variants.
	 */
	@Override
	protected void actionsAfterCreate(WorkflowStep po) throws  ServerArchipelException {
		actionsAfterCreatePO(po);
	}

	

	@Override
	protected void actionsAfterStore(WorkflowStep po) throws  ServerArchipelException {
		actionsAfterStorePO(po);

	}

	
	/**
	 * Writes the children once the step row exists. Instructions and texts are copied into
	 * ArrayLists for genericStoreAll. Dialog, report and URL take the step's ID before
	 * genericCreate, because their rows are keyed by it; WORKFLOWSTEPDLG, for example, uses
	 * WORKFLOWSTEP_ID. Collections that ABSUtil.isEmpty reports as empty, and null children, are
	 * skipped.
	 */
	@Override
	protected void actionsAfterCreatePO(WorkflowStep workflowStep) throws  ServerArchipelException {
		if (!ABSUtil.isEmpty(workflowStep.getInstructions())) {
			genericStoreAll(workflowStep.getID(), workflowStep.getInstructions().stream().collect(Collectors.toCollection(ArrayList::new)));
		}
		
		if (!ABSUtil.isEmpty(workflowStep.getText())) {
			genericStoreAll(workflowStep.getID(), workflowStep.getText().stream().collect(Collectors.toCollection(ArrayList::new)));
		}

		// Child of WorkflowStep
		if (workflowStep.getDialog() != null) {
			workflowStep.getDialog().setID(workflowStep.getID());
			genericCreate(workflowStep.getDialog());
		}
		if (workflowStep.getReport() != null) {
			workflowStep.getReport().setID(workflowStep.getID());
			genericCreate(workflowStep.getReport());
		}
		if (workflowStep.getUrl() != null) {
			workflowStep.getUrl().setID(workflowStep.getID());
			genericCreate(workflowStep.getUrl());
		}

		
		
	}

	
	
	/**
	 * Unlike create, the children are stored with the ID they already carry, so they must have
	 * been loaded or created with the step's ID.
	 */
	@Override
	protected void actionsAfterStorePO(WorkflowStep workflowStep) throws  ServerArchipelException {
		if (!ABSUtil.isEmpty(workflowStep.getInstructions())) {
			genericStoreAll(workflowStep.getID(), workflowStep.getInstructions().stream().collect(Collectors.toCollection(ArrayList::new)));		}
		
		if (!ABSUtil.isEmpty(workflowStep.getText())) {
			genericStoreAll(workflowStep.getID(), workflowStep.getText().stream().collect(Collectors.toCollection(ArrayList::new)));
		}
		if (workflowStep.getDialog() != null) {
			genericStore(workflowStep.getDialog());
		}
		if (workflowStep.getReport() != null) {
			genericStore(workflowStep.getReport());
		}
		if (workflowStep.getUrl() != null) {
			genericStore(workflowStep.getUrl());
		}

	}

	private static String getSQLSelectAll() {
		return " select WORKFLOWSTEP_ID, WORKFLOW_ID, STEPNUMBER, STEPTYPE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP  from WORKFLOWSTEP  where WORKFLOW_ID = ? ";
	}

	private static String getSQLSelectOneRecord() {
		return " select WORKFLOWSTEP_ID, WORKFLOW_ID, STEPNUMBER, STEPTYPE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP  from WORKFLOWSTEP  where WORKFLOWSTEP_ID = ? ";
	}

	/**
	 * getParams(7) supplies the values list for the seven columns, in the order createOrStore
	 * binds them.
	 */
	private static String getSQLInsert() {
		return new StringBuilder(
				" insert into WORKFLOWSTEP  (WORKFLOWSTEP_ID, WORKFLOW_ID, STEPNUMBER, STEPTYPE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP )  values ( ")
						.append(getParams(7)).append(" )")
						.toString();
	}

	private static String getSQLUpdate() {
		return " update WORKFLOWSTEP  set  WORKFLOW_ID = ?, STEPNUMBER = ?, STEPTYPE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WORKFLOWSTEP_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from WORKFLOWSTEP where WORKFLOWSTEP_ID = ? ";
	}

	/**
	 * Only the workflow property is mapped, and any other name throws IllegalArgumentException.
	 * The returned column name keeps its trailing space.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("workflow")) {
			return "WORKFLOW_ID ";
		}
		throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
	}

	
	/**
	 * For the storeAllStep, we have to make a swap before.Sometimes we swap
	 * sequence by writing same sequence number to two workflowSteps and we'll
	 * get an errorCondition. so, BeforeStoreAll, we sort the WorkflowSteps by
	 * sequence Number and renumber the WorkflowSteps for which dbFlag is Update
	 * with really big sequenceNumbers. But now, The Overrided StoreAll Will
	 * Resort the table by sequenceNumber and setSequenceNumbers every workflow
	 * step, in the moment where we will have same sequenceNumbers the swap will
	 * be done.
	 * 
	 * @param steps
	 * @throws  ServerArchipelException 
	 */
	private void prepareStepNumbersForSwap(ArrayList<WorkflowStep> steps) throws  ServerArchipelException {
		// We Sort to have all no modified workflowsteps Records with lower
		// numbers
		Collections.sort(steps, new WorkflowStep.MyStepComparator());
		// The sort above reorders the caller's list in place, so super.storeAll later sees the
		// sorted order.
		PreparedStatement stmt = null;
		// Temporary numbers start at 1000. For example, three steps flagged 'U' become 1000, 1001
		// and 1002 in the database before storeAll writes their real numbers.
		int stepNumber = 1000;
		String sqlStatement = "update WORKFLOWSTEP WF set WF.STEPNUMBER = ? where WF.WORKFLOWSTEP_ID = ?";
		try {
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlStatement);
			// first loop for setting all WorkflowStep Records to be updated
			// with a higher sequenceNumber
			// avoid duplicates sequenceNumber
			for (WorkflowStep wf : steps) {
				// Only steps flagged 'U' are moved; all other steps keep their current numbers.
				if (wf.getDbFlag() == 'U') {
					stmt.setInt(1, stepNumber++);
					stmt.setLong(2, wf.getID());
					stmt.executeUpdate();
				}
			}

		} catch (Exception e) {
			// Failures are handled together with the session user's name.
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Store all is overrided because we have to renumber all workFlowSteps
	 * before doing the sort
	 * 
	 * @param parentID
	 * @param objectList
	 * @throws  ServerArchipelException 
	 */
	@Override
	public void storeAll(long  parentID, ArrayList<WorkflowStep> objectList) throws  ServerArchipelException {
		// A null or empty list does nothing, not even the renumbering.
		if (objectList == null || objectList.size() < 1) {
			return;
		}
		// The renumbering has to run before the base store, so the real numbers land on rows that
		// have already been moved out of the way.
		prepareStepNumbersForSwap(objectList);
		super.storeAll(parentID, objectList);

	}

	

	

}
