/*
 * Persists DIALOGUSELOG rows, each recording when a dialog was opened and closed, with an optional
 * plant and workstation, the writing user and a logged date. getCollection and loadInfo turn rows
 * into DialogUseLog objects whose Plant, Workstation and Dialogs references carry only IDs, and
 * loadDetails fills those references afterwards. createOrStore binds the same fields for insert
 * and update, using the statements the SQL methods build and the constructor installs in the
 * inherited fields.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.DialogUseLog;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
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

@Repository
final public class PDDialogUseLog extends PersistenceDelegate<DialogUseLog> implements IPDDialogUseLog {

	/**
	 * Also sets LOAD, a single-row select by DIALOGUSELOG_ID with the column order that loadInfo
	 * reads.
	 */
	public PDDialogUseLog() {
		CREATE                        = getSQLInsert();
		STORE                         = getSQLUpdate();
		REMOVE                        = getSQLDelete();
		LOAD                          = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO         = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<DialogUseLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection         con         = Transaction.getConnection();
		PreparedStatement  stmt        = null;
		ResultSet          rs          = null;
		ArrayList<DialogUseLog> al          = null;
		String             sqlStatement;

		try {
			sqlStatement = getSQLSelectAll();
			// getSQLWhere returns null when the criteria add no filter. Otherwise its text is
			// appended after " AND ", which the base query's "where 0 = 0" keeps valid.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}

			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when a WHERE part was added, since without one the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<DialogUseLog>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				DialogUseLog dialogUseLog = new DialogUseLog(rs.getLong(index++));

				// getLong returns 0 for NULL, so wasNull decides whether the plant or workstation
				// reference is set or left null.
				long plantID = rs.getLong(index++);
				if (rs.wasNull()) {
					dialogUseLog.setPlant(null);
				}
				else {
					dialogUseLog.setPlant(new Plant(plantID));
				}

				long workstationID = rs.getLong(index++);
				if (rs.wasNull()) {
					dialogUseLog.setWorkstation(null);
				}
				else {
					dialogUseLog.setWorkstation(new Workstation(workstationID));
				}
				// The dialog is not null-checked: a NULL DIALOG_ID becomes a Dialogs with ID 0.
				dialogUseLog.setDialog(new Dialogs(rs.getLong(index++)));
				dialogUseLog.setOpenTimestamp(rs.getTimestamp(index++));
				dialogUseLog.setCloseTimestamp(rs.getTimestamp(index++));
				dialogUseLog.setSystemUserID(rs.getLong(index++));
				dialogUseLog.setTimestamp(rs.getTimestamp(index++));
				dialogUseLog.setLoggedDate(rs.getDate(index++));

				al.add(dialogUseLog);
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DialogUseLog dialogUseLog) throws SQLException {
		int             index  = 1;
		ResultSet       rs     = null;

		try {
			stmt.setLong(index++,dialogUseLog.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// column 1 is the ID itself, so reading goes on at column 2

				long plantID = rs.getLong(index++);
				if (rs.wasNull()) {
					dialogUseLog.setPlant(null);
				}
				else {
					dialogUseLog.setPlant(new Plant(plantID));
				}

				long workstationID = rs.getLong(index++);
				if (rs.wasNull()) {
					dialogUseLog.setWorkstation(null);
				}
				else {
					dialogUseLog.setWorkstation(new Workstation(workstationID));
				}
				dialogUseLog.setDialog(new Dialogs(rs.getLong(index++)));
				dialogUseLog.setOpenTimestamp(rs.getTimestamp(index++));
				dialogUseLog.setCloseTimestamp(rs.getTimestamp(index++));
				dialogUseLog.setSystemUserID(rs.getLong(index++));
				dialogUseLog.setTimestamp(rs.getTimestamp(index++));
				dialogUseLog.setLoggedDate(rs.getDate(index++));
			}
			else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(DialogUseLog dialogUseLog) throws ServerArchipelException {
		if (dialogUseLog.getPlant() != null) {
			genericLoadInfo(dialogUseLog.getPlant());
		}
		if (dialogUseLog.getWorkstation() != null) {
			genericLoadInfo(dialogUseLog.getWorkstation());
		}
		genericLoadInfo(dialogUseLog.getDialog());
	}

	/**
	 * Creating binds in INSERT order, with the new ID at 1 and the data at 2 to 9; storing binds
	 * in UPDATE order, with the data at 1 to 8 and the ID at 9. A null plant or workstation is
	 * written as NUMERIC NULL. Returns the new ID, or 0 for an update, and an update matching no
	 * row throws NO_DATA_FOUND.
	 */
	public long createOrStore(PreparedStatement stmt, DialogUseLog dialogUseLog, long sysUserID, boolean createOperation) throws SQLException {
		long        id        = 0;
		int         index     = 1;
		int         rows      = 0;

		if (createOperation) {
			try {
				id = getTableNextID("DIALOGUSELOG");
			}
			catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			dialogUseLog.setID(id);
			stmt.setLong(index++, dialogUseLog.getID());
		}

		if (dialogUseLog.getPlant() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		else {
			stmt.setLong(index++, dialogUseLog.getPlant().getID());
		}

		if (dialogUseLog.getWorkstation() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		else {
			stmt.setLong(index++, dialogUseLog.getWorkstation().getID());
		}

		stmt.setLong(index++,      dialogUseLog.getDialog().getID());
		stmt.setTimestamp(index++,   dialogUseLog.getOpenTimestamp());
		stmt.setTimestamp(index++,   dialogUseLog.getCloseTimestamp());
		stmt.setLong(index++,      sysUserID);
		// TIMESTAMP always takes the server's current time, while LOGGEDDATE and the open and
		// close times come from the object as they are.
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setDate(index++,        dialogUseLog.getLoggedDate());
		if (!createOperation) {
			stmt.setLong(index++, dialogUseLog.getID());
		}
		rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, DialogUseLog dialogUseLog, long sysUserID) throws SQLException {
		return createOrStore(stmt, dialogUseLog, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, DialogUseLog dialogUseLog, long sysUserID) throws SQLException {
		createOrStore(stmt, dialogUseLog, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		// "where 0 = 0" is always true and lets getCollection append its conditions with " AND ".
		return " select DIALOGUSELOG_ID, PLANT_ID, WORKSTATION_ID, DIALOG_ID, OPENTIMESTAMP, CLOSETIMESTAMP, SYSTEMUSER_ID, TIMESTAMP, LOGGEDDATE  from DIALOGUSELOG  where 0 = 0 ";
	}

	private static String getSQLSelectOneRecord() {
		return " select DIALOGUSELOG_ID, PLANT_ID, WORKSTATION_ID, DIALOG_ID, OPENTIMESTAMP, CLOSETIMESTAMP, SYSTEMUSER_ID, TIMESTAMP, LOGGEDDATE  from DIALOGUSELOG  where DIALOGUSELOG_ID = ? ";
	}

	private static String getSQLInsert() {
		return new StringBuilder(" insert into DIALOGUSELOG  (DIALOGUSELOG_ID, PLANT_ID, WORKSTATION_ID, DIALOG_ID, OPENTIMESTAMP, CLOSETIMESTAMP, SYSTEMUSER_ID, TIMESTAMP, LOGGEDDATE )  values ( ").append(getParams(9)).append(" )").toString();
	}

	private static String getSQLUpdate() {
		return " update DIALOGUSELOG  set  PLANT_ID = ?, WORKSTATION_ID = ?, DIALOG_ID = ?, OPENTIMESTAMP = ?, CLOSETIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, LOGGEDDATE = ?  where DIALOGUSELOG_ID = ? ";
	}

	private static String getSQLDelete() {
		// Removes a single log row by its ID.
		return " delete from DIALOGUSELOG where DIALOGUSELOG_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from DIALOGUSELOG where DIALOGUSELOG_ID = ? for update ";
	}
}
