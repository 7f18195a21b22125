/*
 * Persists the dialog attached to a dialog-type workflow step as a WORKFLOWSTEPDLG row keyed by
 * the step's own ID. When one record is loaded, the row is joined with DIALOGS to fill the
 * dialog's code and a description. The caller supplies the ID and the prepared statements:
 * createOrStore binds the insert or update parameters, loadInfo reads one joined row, and
 * getCollection lists rows by optional criteria.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.WorkflowStepDlg;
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
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkflowStepDlg extends PersistenceDelegate<WorkflowStepDlg> implements IPDWorkflowStepDlg{

	/**
	 * Supplies the description column name and the dialog codes used by loadInfo and loadDetails.
	 */
	private IPDDialogs pdDialogs;

	/**
	 * Fills the SQL fields that the base class runs.
	 */
	public PDWorkflowStepDlg() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		
	}

	/**
	 * The base select ends in where 0=0, so criteria from getSQLWhere can always be appended with
	 * AND. Variables are bound only when a where fragment exists. Each dialog carries just its ID,
	 * with no code or description.
	 */
	@Override
	public ArrayList<WorkflowStepDlg> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkflowStepDlg> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size serves only as the list's initial capacity.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				int index = 1;
				index++;
				WorkflowStepDlg workflowstepdlg = new WorkflowStepDlg(id);
				workflowstepdlg.setDialog(new Dialogs(rs.getLong(index++)));
				workflowstepdlg.setSystemUserID(rs.getLong(index++));
				workflowstepdlg.setTimestamp(rs.getTimestamp(index++));
				al.add(workflowstepdlg);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Reads one joined row through the caller's statement. A missing row throws an SQLException
	 * with NO_DATA_FOUND to the caller, since nothing here catches it.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, WorkflowStepDlg workflowstepdlg) throws Exception {

		int index = 1;
		ResultSet rs = null;
		try {
			String descriptionLanguage = "ENDESCRIPTION";
			
			// The column name returned by pdDialogs picks which language's description column,
			// among those the select lists, is read by name.
			descriptionLanguage =pdDialogs.getDescriptionType();
			
			stmt.setLong(1, workflowstepdlg.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			index = 2;
			Dialogs dialogs = new Dialogs(rs.getLong(index++));
			dialogs.setCode(rs.getString("code"));
			dialogs.setDescription(rs.getString(descriptionLanguage));
			workflowstepdlg.setDialog(dialogs);
			workflowstepdlg.setSystemUserID(rs.getLong(index++));
			workflowstepdlg.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Requires the dialog to be set; only its code is refreshed.
	 */
	@Override
	public void loadDetails(WorkflowStepDlg workflowstepdlg) throws ServerArchipelException {

		workflowstepdlg.getDialog().setCode(pdDialogs.getDialogCode(workflowstepdlg.getDialog().getID()));
		
	}

	/**
	 * The ID is never generated here: on create it is the step ID the caller set, as
	 * PDWorkflowStep does before genericCreate. The insert binds ID, dialog, user and time at 1 to
	 * 4; the update binds dialog, user and time at 1 to 3 and the ID at 4. Returns that ID in both
	 * cases, and an update that hits no row throws NO_DATA_FOUND.
	 */
	public long createOrStore(PreparedStatement stmt, WorkflowStepDlg workflowstepdlg, long sysUserID, boolean createOperation) throws Exception {

		int index = 1;
		if (createOperation) {
			stmt.setLong(1, workflowstepdlg.getID());
			index++;
		}
		stmt.setLong( index++,  workflowstepdlg.getDialog().getID()); // dialog
		stmt.setLong( index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, workflowstepdlg.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return workflowstepdlg.getID();
	}

	@Override
	public long create(PreparedStatement stmt, WorkflowStepDlg workflowstepdlg, long sysUserID) throws Exception {
		return createOrStore(stmt, workflowstepdlg, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WorkflowStepDlg workflowstepdlg, long sysUserID) throws Exception {
		createOrStore(stmt, workflowstepdlg, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return " select WORKFLOWSTEP_ID, DIALOG_ID, SYSTEMUSER_ID, TIMESTAMP  from WORKFLOWSTEPDLG  where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select WSD.WORKFLOWSTEP_ID,\n" + "       WSD.DIALOG_ID,\n" + "       WSD.SYSTEMUSER_ID,\n"
				+ "       WSD.TIMESTAMP,\n" + "       D.CODE,\n" + "       D.NLDESCRIPTION,\n"
				+ "       D.ENDESCRIPTION,\n" + "       D.GEDESCRIPTION,\n" + "       D.FRDESCRIPTION,\n"
				+ "       D.DKDESCRIPTION,\n" + "       D.SPDESCRIPTION\n" + "  from WORKFLOWSTEPDLG WSD\n" + "  join DIALOGS D\n"
				+ "    on WSD.DIALOG_ID = D.DIALOG_ID\n" + " where WSD.WORKFLOWSTEP_ID = ?";
	}

	private static String getSQLInsert() {
		return new StringBuilder(
				" insert into WORKFLOWSTEPDLG  (WORKFLOWSTEP_ID, DIALOG_ID, SYSTEMUSER_ID, TIMESTAMP )  values ( ")
				.append(getParams(4)).append(" )").toString();
	}

	private static String getSQLUpdate() {
		return " update WORKFLOWSTEPDLG  set  DIALOG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WORKFLOWSTEP_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from WORKFLOWSTEPDLG where WORKFLOWSTEP_ID = ? ";
	}

}
