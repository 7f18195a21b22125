/*
 * Persists and queries application log records in the ABSLOG table, and also reads and reworks
 * rows of the ERP and EDI transaction log tables. The constructor stores the insert, update,
 * delete and single-row select texts in inherited fields. createOrStore and loadInfo receive a
 * prepared statement whose parameters follow the order of those texts. Search methods append the
 * restriction text that getSQLWhere builds from a SelectionCriteria to a base query ending in
 * "WHERE 0 = 0", then bind the criteria values. The names getDBColumnByProperty returns must
 * therefore be valid in each of these queries. Every method takes its connection from Transaction
 * and releases statements and result sets through DbUtils.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLog;
import obvatia.bl.applicationaccess.EDILogMessage;
import obvatia.bl.applicationaccess.ERPLogMessage;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Repository for AbsLog objects; the generic database-log base class drives the create, store,
 * load and remove cycle through the SQL fields set in the constructor.
 */
@Repository
public final class PDAbsLog extends PDGenericDatabaseLog<AbsLog> implements
		IPDAbsLog {

	/**
	 * Supplies the stack trace records for a log; loadDetails calls it without a null check, so it
	 * must be set before loadDetails runs.
	 */
	private IPDAbsLogStackTrace pdAbsLogStackTrace;

	/**
	 * 
	 * Constructor for PDAbsLog
	 */
	public PDAbsLog() {
		// The placeholder order in each of these texts is the order in which createOrStore and
		// loadInfo bind and read values, so the texts and those methods must change together.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();

		// Keeps track of "hidden" columns (those which are selected in the
		// queries, but not displayed to user)
		//
		additionalColumnsByRowNum = new Object[][] { { 6, "ABSLOG.SYSTEMUSER_ID" } };

		
	}

	/**
	 * 
	 * 
	 * @param sc
	 *            <code>SelectionCriteria</code> defining the search conditions
	 * @return ArrayList - the collection of records matching the search
	 *         conditions
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getCollection(final SelectionCriteria sc)
			throws ServerArchipelException {
		// Reads every ABSLOG column plus PLANT.CODE and maps each row to an AbsLog by position, so
		// the select list and the sequence of setters below must stay in step.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// "WHERE 0 = 0" lets any restriction be appended with " AND " without checking whether
			// it is the first condition.
			String sqlStatement = "SELECT ABSLOG.ABSLOG_ID, ABSLOG.LOGTYPE, ABSLOG.LOGSOURCE, ABSLOG.PLANT_ID, PLANT.CODE, \n "
					+ "      ABSLOG.PRIORITY, ABSLOG.MESSAGE, \n "
					+ "      ABSLOG.SYSTEMUSER_ID, ABSLOG.TIMESTAMP \n"
					+ "FROM ABSLOG LEFT OUTER JOIN PLANT ON PLANT.PLANT_ID = ABSLOG.PLANT_ID \n"
					+ "WHERE 0 = 0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ")
						.append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);
			// Values are bound only when a where clause was produced, because otherwise the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			int index = 1;
			long id = -1;
			AbsLog abslog = null;

			al = new ArrayList();
			while (rs.next()) {
				index = 1;
				abslog = new AbsLog(rs.getLong(index++));
				abslog.setLogType(rs.getInt(index++));
				abslog.setLogSource(rs.getString(index++));
				id = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a log without a plant
				// apart from plant ID 0.
				if (!rs.wasNull()) {
					abslog.setPlant(new Plant(id));
					abslog.getPlant().setCode(rs.getString(index++));
				} else {
					abslog.setPlant(null);
					// Skips the PLANT.CODE column so the later reads stay aligned: with no plant,
					// index goes from 5 to 6 and PRIORITY is read from column 6.
					index++;
				}

				abslog.setPriority(rs.getInt(index++));
				abslog.setMessage(rs.getString(index++));
				abslog.setSystemUserID(rs.getLong(index++));
				abslog.setTimestamp(rs.getTimestamp(index++));

				al.add(abslog);
			}
		} catch (Exception e) {
			// The exception is handed to ExceptionHandlerServer; if handle returns normally, al is
			// null when the failure came before the list was created, or holds the rows read so
			// far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getAllERPLogMessages(final SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// Reads the ERP transfer log under alias t; criteria properties must map to t.*
			// columns (ERP_TABLE_NAME, TRANFER_ID and so on) for getSQLWhere to produce valid text
			// here.
			String sqlStatement = "select t.erp_tablename,\n"
					+ "       t.transfer_id,\n"
					+ "       t.transfer_status,\n"
					+ "       t.process_status,\n" 
					+ "       t.text,\n"
					+ "       t.timestamp\n" 
					+ "  from erp_transaction_log t\n"
					+ " where 0 = 0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ")
						.append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			int index = 1;
			ERPLogMessage erpLogMessage = null;

			al = new ArrayList();
			while (rs.next()) {
				index = 1;
				// The ID is read from column 2 (transfer_id) by absolute position, so index still
				// starts at 1 for the table name; the transfer ID therefore serves both as object
				// ID and as tranferID.
				erpLogMessage = new ERPLogMessage(rs.getLong(2));
				erpLogMessage.setERPTableName(rs.getString(index++));
				erpLogMessage.setTranferID(rs.getLong(index++));
				erpLogMessage.setTransferStatus(rs.getInt(index++));
				erpLogMessage.setProcessStatus(rs.getInt(index++));
				erpLogMessage.setText(rs.getString(index++));
				erpLogMessage.setTimestamp(rs.getTimestamp(index++));

				al.add(erpLogMessage);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	// Returns the name of the column, represented by the combo numbered
	// "colIdx", in the DB; currently used by "dynamic" SQL construction
	//
	@Override
	public String getDBColumnNameByIndex(final int index) {
		// Maps a display column number to its column expression. Index 0 expands to two
		// comma-separated columns, which is why getDynamicCollection reads two values when column
		// 0 is visible. Unknown numbers give an empty string.
		switch (index) {
		// Plant Id
		//
		case 0:
			return "ABSLOG.PLANT_ID,PLANT.CODE";
		// Log type
		//
		case 1:
			return "ABSLOG.LOGTYPE";
		// Timestamp
		//
		case 2:
			return "ABSLOG.TIMESTAMP";
		// Priority
		//
		case 3:
			return "ABSLOG.PRIORITY";
		// Log Source
		//
		case 4:
			return "ABSLOG.LOGSOURCE";
		// Message
		//
		case 5:
			return "ABSLOG.MESSAGE";
		// System User Id;
		//
		case 6:
			return "ABSLOG.SYSTEMUSER_ID";
		// Abs log Id;
		//
		case 7:
			return "ABSLOG.ABSLOG_ID";
		}
		return "";
	}

	/**
	 * 
	 * 
	 * @param sc
	 *            <code>SelectionCriteria</code> defining the search conditions
	 * @return ArrayList - the collection of records matching the search
	 *         conditions (only the displayed fields are filled in)
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getDynamicCollection(final SelectionCriteria sc)
			throws ServerArchipelException {
		// Only the FROM and WHERE part is written here; the statement actually executed is the one
		// prepareDynamicSql returns from it, together with the ID column and this object.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// Initial SQL command. It must obtain the following information:
			// 1. ID of main object
			// 2. Columns shown (their meaning and if they are shown or not)
			// 3. Hidden columns (their meaning and if they are shown or not)
			//
			String sqlStatement = "  FROM ABSLOG \n"
					+ "       LEFT OUTER JOIN PLANT ON PLANT.PLANT_ID = ABSLOG.PLANT_ID \n"
					+ "       WHERE 0 = 0 \n";
			// Constructs the restrictions part of the SQLcommand (i.e.,the part
			// after the WHERE part)
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ")
						.append(sqlWhere).toString());
			}
			// Checks which columns (of the displayed one) are to be present in
			// the table
			boolean columns[] = getVisibleColumns(sc, 8);
			// Checks which columns (those not shown in table) are to be present
			// in the table
			boolean extraColumns[] = getVisibleAdditionalColumns(sc);
			// Adds also the ordering criteria
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(
					sc, sqlStatement, "ABSLOG.ABSLOG_ID",
					"ABSLOG.ABSLOG_ID", this);
			// Criteria placeholders are bound first, then doBindRowLoadVariables binds the values
			// the dynamic text adds, so these two calls must keep this order.
			stmt = con.prepareStatement(sqlToExecute);
			if (sqlWhere != null) {
				// Sets values for variables involved in the restrictions
				//
				doBindVariables(stmt, sc);
			}
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			int index = 1;
			long id = -1;
			al = new ArrayList();
			// In count mode the result is a single Long holding the row count, not AbsLog objects;
			// an empty result gives an empty list.
			if (isCountSelect(sc)) {
				if (rs.next()) {
					al.add(Long.valueOf(rs.getLong(1)));
				}
				return al;
			}
			while (rs.next()) {
				index = 1;
				// Values are read in result-set order: the ID, then the hidden SYSTEMUSER_ID when
				// enabled, then the visible displayed columns 0 to 5, each taking the next index.
				AbsLog abslog = new AbsLog(rs.getLong(index++));
				// Fill-in the "hidden" columns
				if (extraColumns[0]) {
					abslog.setSystemUserID(rs.getLong(index++));
				}
				// Fill-in the displayed columns
				if (columns[0]) {
					// Example with only columns 0 and 2 visible and no hidden column: ID at 1,
					// plant ID at 2, plant code at 3, timestamp at 4; a null plant still advances
					// index past the code column.
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						abslog.setPlant(new Plant(id));
						abslog.getPlant().setCode(rs.getString(index++));
					} else {
						abslog.setPlant(null);
						index++;
					}
				}
				if (columns[1]) {
					abslog.setLogType(rs.getInt(index++));
				}
				if (columns[2]) {
					abslog.setTimestamp(rs.getTimestamp(index++));
				}
				if (columns[3]) {
					abslog.setPriority(rs.getInt(index++));
				}
				if (columns[4]) {
					abslog.setLogSource(rs.getString(index++));
				}
				if (columns[5]) {
					abslog.setMessage(rs.getString(index++));
				}
				// Adds to result set
				if (!al.add(abslog)) {
					break;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills in the info related to the given <code>AbsLog</code> object by
	 * searching the database
	 * 
	 * @param stmt
	 *            the <code>PreparedStatement</code> to use
	 * @param po
	 *            the <code>AbsLog</code> to initialize
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, AbsLog po) throws Exception {
		// The statement is the LOAD text, whose only placeholder is the record ID.
		int index = 1;
		AbsLog abslog = po;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, abslog.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with empty reason and state and NO_DATA_FOUND
			// as its vendor code.
			if (!rs.next()) {
				// Raise an error if no data is found - the object does not
				// exist
				//
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// index is 2 after binding the ID, so reading starts at LOGTYPE and skips ABSLOG_ID,
			// which the object already holds.
			abslog.setLogType(rs.getInt(index++));
			abslog.setLogSource(rs.getString(index++));
			long id = rs.getLong(index++);
			if (!rs.wasNull()) {
				// Only the plant ID is set here; the plant code and other fields are filled in by
				// loadDetails through genericLoadInfo.
				abslog.setPlant(new Plant(id));
			} else
				abslog.setPlant(null);
			abslog.setPriority(rs.getInt(index++));
			abslog.setMessage(rs.getString(index++));
			abslog.setSystemUserID(rs.getLong(index++));
			abslog.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Fills in the all information related to the given <code>AbsLog</code>
	 * object by searching the database
	 * 
	 * @param po
	 *            the <code>AbsLog</code> to initialize
	 */
	@Override
	public void loadDetails(AbsLog po) throws ServerArchipelException {
		// Loads information from the <code>PersistentObject</code>'s attributes
		// which are collections/objects
		//
		AbsLog abslog = po;

		// A log without a plant skips the plant load; the stack trace lookup runs in both cases.
		if (abslog.getPlant() != null) {
			genericLoadInfo(abslog.getPlant());
		}
		// Loads the related stack trace
		//
		abslog.setAbsLogStackTrace(pdAbsLogStackTrace
				.getStackTraceForAbsLog(abslog.getID()));
	}

	/**
	 * Performs the update/insertion of the given <code>AbsLog</code> object in
	 * the database
	 * 
	 * @param stmt
	 *            the <code>PreparedStatement</code> to use
	 * @param po
	 *            the <code>AbsLog</code> to be updated
	 * @return long - ID of the new created object;
	 * @exception Exception
	 */
	@Override
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			final long sysUserID, final boolean createOperation)
			throws Exception {
		// Serves both insert and update. On create the ID is bound first and the values take
		// positions 2 to 8. On update the values take positions 1 to 7 and the ID is bound at 8
		// for the WHERE clause.
		try {
			long id = 0;
			int index = 1;
			AbsLog abslog = (AbsLog) po;

			// Loads next ID
			//
			if (createOperation) {
				try {
					// Any failure while getting the next ID is rethrown as an SQLException with
					// the resource-bundle message plus the cause text, so it reaches the
					// SQLException handler below.
					id = getTableNextID(
							Transaction.getConnection(), "ABSLOG");
				} catch (Exception ex) {
					throw new SQLException(
							getResourceBundle().getString(
									"msgFail_to_get_nextID")
									+ ex.getMessage());
				}
				// The object keeps the new ID even if the insert afterwards fails.
				abslog.setID(id);
				stmt.setLong(1, abslog.getID());
				// The ID was bound with the literal position 1, so index is moved on to 2 by hand.
				index++;
			}

			stmt.setInt(index++, abslog.getLogType());
			stmt.setString(index++, abslog.getLogSource());
			if (abslog.getPlant() != null) {
				stmt.setLong(index++, abslog.getPlant().getID());
			} else {
				// A missing plant is stored as SQL NULL, which loadInfo and the queries read back
				// as a null plant through wasNull.
				stmt.setNull(index++, Types.NUMERIC);
			}
			stmt.setInt(index++, abslog.getPriority());

			// Takes care of the case when the message is too long for db:
			// truncates it so it can fit
			stmt.setString(
					index++,
					(abslog.getMessage() != null && abslog.getMessage()
							.length() > 1000) ? abslog
							.getMessage().substring(0, 1000)
							: abslog.getMessage());

			// A sysUserID of 0 means no caller user was given, so the user already on the object
			// is written; any other value overrides it.
			if (sysUserID == 0) {
				stmt.setLong(index++, abslog.getSystemUserID());
			} else {
				stmt.setLong(index++, sysUserID);
			}
			// The stored timestamp is always the time of this write, not the one held by the
			// object.
			stmt.setTimestamp(index++, new Timestamp(System
					.currentTimeMillis()));

			if (!createOperation) {
				// Sets params for the WHERE clause;
				stmt.setLong(index++, po.getID());
			}
			// Executes the statement
			int rows = stmt.executeUpdate();
			// Only an update can match zero rows; an insert either adds its row or throws.
			if (!createOperation && rows == 0) {
				// Raise an error if no data is found - the object does not
				// exist
				//
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// A create returns the new ID; an update returns 0, since id is only assigned on
			// create.
			return id;
		} catch (SQLException sqlEx) {
			// Only SQLException is caught here; any other exception type propagates to the caller.
			handleExceptionForDBLogWritingOnCreate(sqlEx);
		}
		// in case writing to DB for ABSLOG failed, return -1
		return -1;
	}

	/*******************************************************************
	 * ******* DATABASE OPERATIONS METHODS ****************************
	 ******************************************************************/

	/**
	 * @return String - the specific part of the SQL statement used to perform
	 *         <code>loadInfo</code> operation;
	 */
	private static String getSQLSelectOneRecord() {
		// The select order (ID, type, source, plant, priority, message, user, timestamp) is the
		// order loadInfo reads from column 2 on.
		String str = " select ABSLOG_ID, LOGTYPE, LOGSOURCE, PLANT_ID, "
				+ "PRIORITY, " + "        MESSAGE, "
				+ "        SYSTEMUSER_ID, TIMESTAMP " + " from ABSLOG "
				+ " where ABSLOG_ID = ? ";
		return str;
	}

	/**
	 * @return String - the specific part of the SQL statement used to perform
	 *         <code>createOrStore</code> operation;
	 */
	private static String getSQLInsert() {
		// These eight columns must stay in the order createOrStore binds them, starting with
		// ABSLOG_ID.
		String str = "insert into ABSLOG (ABSLOG_ID, LOGTYPE, LOGSOURCE, PLANT_ID, "
				+ "PRIORITY, "
				+ " "
				+ " MESSAGE, "
				+ " SYSTEMUSER_ID, TIMESTAMP) "
				+ " values ( " + getParams(8) + " )";
		return str;
	}

	/**
	 * @return String - the specific part of the SQL statement used to perform
	 *         <code>createOrStore</code> operation;
	 */
	private static String getSQLUpdate() {
		// The ID placeholder comes last, matching createOrStore, which binds po's ID after the
		// timestamp when not creating.
		String str = " update ABSLOG "
				+ " set LOGTYPE = ?, LOGSOURCE = ?, PLANT_ID = ?, PRIORITY = ?, "
				+ "     MESSAGE = ?, "
				+ "     SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where ABSLOG_ID = ? ";
		return str;
	}

	/**
	 * @return String - the specific part of the SQL statement used to perform
	 *         <code>delete</code> operation;
	 */
	private static String getSQLDelete() {
		// Takes the record ID as its single parameter.
		String str = "delete from ABSLOG where ABSLOG_ID = ? ";
		return str;
	}

	/**
	 * @return String - the specific part of the SQL statement used to perform
	 *         <code>getUpdateInfo</code> operation;
	 */
	private static String getLockAndGetUpdateInfo() {
		// Reads the last writer and time of one record and locks that row with FOR UPDATE until
		// the transaction ends.
		String str = "select SYSTEMUSER_ID, TIMESTAMP from ABSLOG where ABSLOG_ID = ? for update ";
		return str;
	}

	/**
	 * Ensures the given name is a plain (optionally schema-qualified) SQL
	 * identifier before it is used as a table name in a statement
	 * 
	 * @param tableName
	 *            the table name to check
	 * @return String - the given table name
	 * @exception SQLException
	 *                if the name is not a plain SQL identifier
	 */
	private static String checkTableName(final String tableName)
			throws SQLException {
		// Accepts a name that starts with a letter, continues with letters, digits, '_', '$' or
		// '#', and has at most one schema qualifier; "ERP_O_INVOICE_LOG" and "S.T" pass, while
		// null, "a b" or "a;b" throw.
		if (tableName == null
				|| !tableName
						.matches("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?")) {
			throw new SQLException("Invalid table name");
		}
		return tableName;
	}

	/**
	 * Creates the stack trace attached to the log, if there is one
	 * 
	 */
	@Override
	protected void actionsAfterCreatePO(AbsLog obj)
			throws ServerArchipelException {
		AbsLog abslog = obj;

		// A stack trace is created only when the object and its text both exist; otherwise the log
		// is stored alone.
		if (abslog.getAbsLogStackTrace() != null
				&& abslog.getAbsLogStackTrace().getStackTrace() != null) {
			genericCreate(abslog.getAbsLogStackTrace());
		}
	}

	/*******************************************************************
	 * ******* END OF DATABASE OPERATIONS METHODS ********************
	 ******************************************************************/

	/**
	 * Maps correctly the property involved in the search to the DB column. It
	 * is mostly used by the SQL build method
	 * <code>getSQLWhere(SelectionCriteria )</code>
	 * 
	 * @param property
	 *            - String the name of the property
	 * @return String - database column name;
	 * 
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Translates criteria property names into the column expressions getSQLWhere writes.
		// ABSLOG properties use the ABSLOG and PLANT names of the log queries, and ERP and EDI
		// properties use the alias t of the transfer-log queries. An unknown name returns null.
		if (property.equals("PLANT_ID")) {
			return "ABSLOG.PLANT_ID";
		}
		if (property.equals("PLANT_CODE")) {
			return "PLANT.CODE";
		} else if (property.equals("LOG_TYPE")) {
			return "ABSLOG.LOGTYPE";
		} else if (property.equals("TIMESTAMP")) {
			return "ABSLOG.TIMESTAMP";
		} else if (property.equals("TIMESTAMP_DATE")) {
			// TRUNC drops the time of day, so a condition on this property compares whole dates.
			return "TRUNC(ABSLOG.TIMESTAMP)";
		} else if (property.equals("PRIORITY")) {
			return "ABSLOG.PRIORITY";
		} else if (property.equals("LOG_SOURCE")) {
			return "ABSLOG.LOGSOURCE";
		} else if (property.equals("MESSAGE")) {
			return "ABSLOG.MESSAGE";
		} else if (property.equals("ERP_TABLE_NAME")) {
			return "t.erp_tablename";
		} else if (property.equals("TRANFER_ID")) {
			return "t.transfer_id";
		} else if (property.equals("TRANSFER_STATUS")) {
			return "t.transfer_status";
		} else if (property.equals("PROCESS_STATUS")) {
			return "t.process_status";
		} else if (property.equals("TEXT")) {
			return "t.text";
		} else if (property.equals("ERP_LOG_MESSAGE_TIMESTAMP")) {
			return "t.timestamp";
		} else if (property.equals("EDI_TABLE_NAME")) {
			return "t.edi_tablename";
		} else if (property.equals("TRANFER_ID")) {
			return "t.transfer_id";
		} else if (property.equals("TRANSFER_STATUS")) {
			return "t.transfer_status";
		} else if (property.equals("PROCESS_STATUS")) {
			return "t.process_status";
		} else if (property.equals("TEXT")) {
			return "t.text";
		} else if (property.equals("EDI_LOG_MESSAGE_TIMESTAMP")) {
			return "t.timestamp";

		}
		return null;
	}

	@Override
	public int deleteAbsLog(final Date cleanUpDateForAbsLog,
			final PlantProcess plantProcess) throws ServerArchipelException {

		// Deletes old logs in batches of at most 1500 rows, committing after each batch, until a
		// pass deletes nothing. Matching rows belong to no plant (null or 0) or to the process's
		// plant and are older than the cleanup date. Example: 3200 matching rows give passes of
		// 1500, 1500, 200 and 0, four commits, and a result of 3200.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		// Starting at Integer.MAX_VALUE forces the first pass to run.
		int absLogLines = Integer.MAX_VALUE;
		int nrOfLinesDeleted = 0;

		try {

			sqlStatement = " delete abslog alog\n"
					+ " where ( nvl(alog.plant_id, 0) = 0 or alog.plant_id = ?)\n"
					+ "   and alog.timestamp < ?    and rownum <= 1500 ";

			stmt = con.prepareStatement(sqlStatement);
			while (absLogLines > 0) {

				stmt.setLong(1, plantProcess.getPlant().getID());
				stmt.setDate(2, cleanUpDateForAbsLog);

				absLogLines = stmt.executeUpdate();
				nrOfLinesDeleted += absLogLines;

				Transaction.commit();
			}

			DbUtils.close(stmt);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the count deleted so far is returned; batches committed before the
			// failure stay deleted.
			return nrOfLinesDeleted;
		} finally {
			DbUtils.close(stmt);
		}

		return nrOfLinesDeleted;

	}

	@Override
	public void markToDeleteERPLogMessage(final String erpTableName,
			final long tranferID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// For ABSLOG the transfer ID is taken as an abslog_id and that log row is deleted.
			// Other tables get process_status set to 0 for the transfer. A table name cannot be a
			// bind parameter, so it is checked by checkTableName before being joined into the
			// text.
			if (erpTableName.equals("ABSLOG")) {
				sqlStatement = "delete abslog where abslog_id = ?";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, tranferID);

				stmt.executeUpdate();

			} else {
				sqlStatement = new StringBuilder("update ")
						.append(checkTableName(erpTableName))
						.append(" set process_status = 0 where transfer_id = ?")
						.toString();

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, tranferID);

				stmt.executeUpdate();

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
		return;
	}

	@Override
	public ArrayList getAbsLogMessagesStatistics(final SelectionCriteria sc,
			long noOfMessages) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// Groups the matching logs by message, counting them and keeping the highest ID and
			// latest timestamp of each. The inner query sorts by count, so the outer rownum keeps
			// the noOfMessages most frequent messages.
			String sqlStatement = "select statistics.maxid, statistics.MESSAGE, statistics.noOfOccurences, statistics.maxtimestamp \n"
					+ "  from (select  /*+ first_rows */ "
					+ "                MESSAGE, \n"
					+ "                count(abslog_id) noOfOccurences, max(abslog_id) maxid, max(abslog.timestamp) maxtimestamp \n"
					+ "          from abslog LEFT OUTER JOIN PLANT ON PLANT.PLANT_ID = abslog.PLANT_ID "
					+ "          where 0=0  \n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ")
						.append(sqlWhere).toString());
			}
			sqlStatement = new StringBuilder(sqlStatement)
					.append("        group by  MESSAGE \n"
							+ "         order by count(abslog_id) desc) statistics \n"
							+ " where rownum <= ?  \n").toString();

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				// Criteria values are bound from position 1, before the rownum limit that closes
				// the statement.
				doBindVariables(1, stmt, sc);
			}

			int i = 1;
			if (sc != null) {
				// The rownum limit follows the criteria placeholders: with two conditions it is
				// bound at position 3, and with no criteria at position 1.
				i = sc.getNoConditions() + 1;
			}
			stmt.setLong(i, noOfMessages);

			rs = stmt.executeQuery();

			int index = 1;
			long id = -1;
			AbsLog abslog = null;

			al = new ArrayList();
			while (rs.next()) {
				index = 1;
				// Each AbsLog stands for a message group: its ID is the group's highest ID, and
				// its timestamp is the group's latest.
				abslog = new AbsLog(rs.getLong(index++));
				abslog.setMessage(rs.getString(index++));
				abslog.setNoOfOccurencies(rs.getLong(index++));
				abslog.setTimestamp(rs.getTimestamp(index++));

				al.add(abslog);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}

	@Override
	public boolean callErpProcedure(final String erpTableName,
			final long transferID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		PreparedStatement stmtFind = null;
		ResultSet rs = null;

		try {
			// Looks up the procedure registered for the ERP table and calls it with the transfer
			// ID and the constant 1. The procedure name is inserted into the call text as read
			// from erp_transaction_link. The method returns false only when no name is found.
			stmtFind = conn
					.prepareStatement("select t.erp_procedurecall from erp_transaction_link t where t.erp_tablename = ?");
			stmtFind.setString(1, erpTableName);
			rs = stmtFind.executeQuery();
			String erpProcedure = null;
			if (rs.next()) {
				erpProcedure = rs.getString(1);
			}
			if (erpProcedure != null) {
				stmt = conn.prepareCall(new StringBuilder("{call ")
						.append(erpProcedure).append("(?, ?)}").toString());
				stmt.setLong(1, transferID);
				stmt.setInt(2, 1);
				stmt.execute();
			} else {
				return false;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing happens in its own try so that a failure while closing also goes to the
			// handler. stmtFind is closed separately because DbUtils.close receives only the
			// result set and the call statement.
			try {
				DbUtils.close(rs, stmt);
				if (stmtFind != null) {
					stmtFind.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;
	}

	@Override
	public void reprocess_ERP_O_tables(final String erpTableName,
			final long transferID) throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;

		ArrayList allTableNames = new ArrayList();

		// Maps a log table to the data tables it covers: three log tables have fixed lists, and
		// any other name loses everything from "_LOG" on, so "ERP_O_ORDER_LOG" becomes
		// "ERP_O_ORDER". A name without "_LOG" makes substring throw before the try block.
		if (erpTableName.equals("ERP_O_INVOICE_LOG")) {
			allTableNames.add("ERP_O_INVOICEHEADER");
			allTableNames.add("ERP_O_INVOICELINE");
		} else if (erpTableName.equals("ERP_O_PACKINGNOTE_LOG")) {
			allTableNames.add("ERP_O_PACKINGNOTE");
			allTableNames.add("ERP_O_PACKINGNOTELINE");
		} else if (erpTableName.equals("ERP_O_WORKORDER_LOG")) {
			allTableNames.add("ERP_O_WORKORDER");
			allTableNames.add("ERP_O_WORKORDERLINE");
			allTableNames.add("ERP_O_WORKORDERLINEMEBLEM");
			allTableNames.add("ERP_O_WORKORDERLINERES");
		} else {
			allTableNames.add(erpTableName.substring(0,
					erpTableName.indexOf("_LOG")));
		}

		try {
			for (int i = 0; i < allTableNames.size(); i++) {
				// Closes the statement of the previous iteration before the next one is prepared.
				DbUtils.close(stmt);
				// Sets transfer_status back to 0 for this transfer in each data table. This
				// applies only where the status is not already 0 and the log table holds a row for
				// the transfer with a non-zero process_status. The log table name is checked, and
				// the transfer ID is written into the text as a number.
				stmt = conn.prepareStatement(new StringBuilder("update ")
						.append(allTableNames.get(i))
						.append(" t")
						.append(" set   t.transfer_status = 0")
						.append(" where t.transfer_status <> 0")
						.append(" and   t.transfer_id = ").append(transferID)
						.append(" and exists (select 1")
						.append("        from   ").append(checkTableName(erpTableName))
						.append(" l")
						.append("        where  l.process_status <> 0")
						.append("        and    l.transfer_id = t.transfer_id)")
						.toString());
				stmt.executeUpdate();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public String getTableNameFromUserIndexes(final String constraintName)
			throws SQLException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;

		try {
			// Reads the Oracle user_indexes dictionary view; the table name is in column 2, and
			// null is returned when no index has that name.
			stmt = conn
					.prepareStatement("select 'I', table_name \t\t\tfrom user_indexes \t\t\twhere index_name = ?");
			stmt.setString(1, constraintName);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getString(2);
			}

			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public String getColumnNameFromUserIndexes(final String constraintName)
			throws SQLException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder indexColumnList = new StringBuilder();
		String result = "";

		try {
			stmt = conn
					.prepareStatement("select column_name from user_ind_columns \t\t\t\twhere index_name = ? \t\t\t\torder by column_position");
			stmt.setString(1, constraintName);
			rs = stmt.executeQuery();

			// Joins the index columns in position order with ", " and then cuts the trailing
			// separator: columns A and B give "A, B", and no columns give "".
			while (rs.next()) {
				indexColumnList.append(rs.getString(1)).append(", ");
			}

			if (!indexColumnList.toString().equals("")) {
				result = indexColumnList.toString().substring(0,
						indexColumnList.toString().length() - 2);

				return result;
			} else {
				return result;
			}
		} finally {
			DbUtils.close(rs, stmt);

		}

	}

	@Override
	public ArrayList<String> getDetailsForConstraintDescriptionLogging(
			final String constraintName) throws SQLException {

		ArrayList<String> details = null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String constraintType = null;
		String tableName = null;
		String searchCondition = null;
		String rConstraintName = null;

		try {
			stmt = con
					.prepareStatement("select constraint_type, table_name, search_condition, r_constraint_name \t\t\t\tfrom user_constraints \t\t\t\twhere constraint_name = ?");
			stmt.setString(1, constraintName);
			rs = stmt.executeQuery();

			// Returns null when the constraint is not found; otherwise the list holds four entries
			// in fixed order: constraint type, table, search condition, referenced constraint
			// name.
			if (rs.next()) {
				details = new ArrayList<String>();

				constraintType = rs.getString(1);
				tableName = rs.getString(2);
				searchCondition = rs.getString(3);
				rConstraintName = rs.getString(4);

				details.add(constraintType);
				details.add(tableName);
				details.add(searchCondition);
				details.add(rConstraintName);

			}

		} finally {
			DbUtils.close(rs, stmt);
		}

		return details;
	}

	@Override
	public String getReferencedTableNameForLogging(final String constraintName)
			throws SQLException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Returns the table that owns the named constraint, or null if none exists. Passing
			// the referenced constraint name from getDetailsForConstraintDescriptionLogging gives
			// the referenced table.
			stmt = con
					.prepareStatement("select table_name \t\t\t\tfrom user_constraints \t\t\t\twhere constraint_name = ?");
			stmt.setString(1, constraintName);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			return rs.getString(1);

		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean callEdiProcedure(final String ediTableName,
			final long transferID) throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		PreparedStatement stmtFind = null;
		ResultSet rs = null;

		try {
			// Same flow as callErpProcedure, using edi_transaction_link: false only when no
			// procedure name is registered for the EDI table.
			stmtFind = conn
					.prepareStatement("select t.edi_procedurecall from edi_transaction_link t where t.edi_tablename = ?");
			stmtFind.setString(1, ediTableName);
			rs = stmtFind.executeQuery();
			String ediProcedure = null;
			if (rs.next()) {
				ediProcedure = rs.getString(1);
			}
			if (ediProcedure != null) {
				stmt = conn.prepareCall(new StringBuilder("{call ")
						.append(ediProcedure).append("(?, ?)}").toString());
				stmt.setLong(1, transferID);
				stmt.setInt(2, 1);
				stmt.execute();
			} else {
				return false;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtFind != null) {
					stmtFind.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;

	}

	@Override
	public void markToDeleteEDILogMessage(final String ediTableName,
			final long tranferID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// ABSLOG rows are deleted by ID; any other EDI table, after the name check, gets
			// process_status set to 0 for the transfer.
			if (ediTableName.equals("ABSLOG")) {
				sqlStatement = "delete abslog where abslog_id = ?";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, tranferID);

				stmt.executeUpdate();

			} else {
				sqlStatement = new StringBuilder("update ")
						.append(checkTableName(ediTableName))
						.append(" set process_status = 0 where transfer_id = ?")
						.toString();

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, tranferID);

				stmt.executeUpdate();

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return;

	}

	@Override
	public ArrayList getAllEDILogMessages(final SelectionCriteria sc)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// Reads the EDI transfer log under alias t, so criteria must use the EDI property
			// names that map to t.* columns.
			String sqlStatement = "select t.edi_tablename,\n"
					+ "       t.transfer_id,\n"
					+ "       t.transfer_status,\n"
					+ "       t.process_status,\n" + "       t.text,\n"
					+ "       t.timestamp\n"
					+ "  from edi_transaction_log t\n"
					+ " where 0 = 0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ")
						.append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			int index = 1;
			EDILogMessage ediLogMessage = null;

			al = new ArrayList();
			while (rs.next()) {
				index = 1;
				// As in the ERP query, the object ID is transfer_id read from column 2, while
				// index starts at column 1 for the table name.
				ediLogMessage = new EDILogMessage(rs.getLong(2));
				ediLogMessage.setEDITableName(rs.getString(index++));
				ediLogMessage.setTranferID(rs.getLong(index++));
				ediLogMessage.setTransferStatus(rs.getInt(index++));
				ediLogMessage.setProcessStatus(rs.getInt(index++));
				ediLogMessage.setText(rs.getString(index++));
				ediLogMessage.setTimestamp(rs.getTimestamp(index++));

				al.add(ediLogMessage);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;

	}
}
