/*
 * Maps InvoiceJobSchedule objects to and from rows of the INVOICEJOBSCHEDULE table through JDBC,
 * using the connection that Transaction supplies. The constructor stores the insert, update,
 * delete, single-row select and lock texts in inherited fields. The list queries, status updates
 * and cluster lookup build their own SQL. The three row readers walk the same 28-column order set
 * by the select builders, and createOrStore writes that order back, so a column added or moved
 * must change the builders, all three readers and the writer together. The query methods pass
 * failures to ExceptionHandlerServer, while loadInfo and createOrStore let them rise to the
 * caller.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for InvoiceJobSchedule, exposed to Spring as a repository bean.
 */
@Repository
public final class PDInvoiceJobSchedule
extends PersistenceDelegate<InvoiceJobSchedule>
implements IPDInvoiceJobSchedule {

	/**
	 * Class' constructor.
	 */
	public PDInvoiceJobSchedule() {

		super();

		// The five statement texts are built once per instance; the LOAD and insert/update texts
		// must keep the column order that loadInfo and createOrStore index by position.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

	}

	/**
	 * Returns a collection of persistent objects satisfying the specified
	 * selection criteria.
	 *
	 * @param sc
	 *            the specified selection criteria.
	 * @return a collection of persistent objects satisfying the specified
	 * selection criteria.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		// The connection is not closed here; the finally block closes only the result set and
		// statement, leaving the connection's lifetime to the transaction.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			// The base select ends with "where 0=0", so a criteria fragment can be joined with "
			// AND " without checking for an existing WHERE; a null fragment returns every row.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				// Placeholders are bound only when there is a fragment; the base select has none
				// of its own, so the fragment's are the only ones in the statement.
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// getFetchSize is a driver hint used only as the initial list capacity; zero is valid
			// and the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// Column 1 is read directly for the constructor, so the column counter is moved
				// past it below.
				long id = rs.getLong(1);
				InvoiceJobSchedule invoicejobschedule = new InvoiceJobSchedule(id);
				int index = 1;
				// skip the ID column
				index++;
				long invoiceJobId = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing job from an
				// id of 0; a missing job leaves the reference null.
				if(rs.wasNull()) {
					invoicejobschedule.setInvoiceJob(null);
				} else {
					invoicejobschedule.setInvoiceJob(new InvoiceJob(invoiceJobId));
				}
				invoicejobschedule.setProcessingDate(rs.getDate(index++));
				invoicejobschedule.setTypeRun(rs.getByte(index++));
				invoicejobschedule.setPriority(rs.getShort(index++));
				invoicejobschedule.setStatus( rs.getByte(index++));
				// Flags are stored as "Y"/"N" text; any other value, including NULL, reads as
				// false.
				invoicejobschedule.setAutoScheduleNextRun("Y".equals(rs.getString(index++)));
				invoicejobschedule.setCutOffDate(rs.getDate(index++));
				invoicejobschedule.setFromDate(rs.getDate(index++));
				invoicejobschedule.setToDate(rs.getDate(index++));
				invoicejobschedule.setFromDateNextPeriod(rs.getDate(index++));
				invoicejobschedule.setToDateNextPeriod(rs.getDate(index++));
				invoicejobschedule.setWeeksInAdvance(rs.getShort(index++));
				invoicejobschedule.setCorrections("Y".equals(rs.getString(index++)));
				invoicejobschedule.setGenerateCreditInvoice("Y".equals(rs.getString(index++)));
				invoicejobschedule.setInvoiceDate(rs.getDate(index++));
				Timestamp startTimestamp = rs.getTimestamp(index++);
				if(rs.wasNull()) {
					invoicejobschedule.setStartTimestamp(null);
				} else {
					invoicejobschedule.setStartTimestamp(startTimestamp);
				}
				Timestamp endTimestamp = rs.getTimestamp(index++);
				if(rs.wasNull()) {
					invoicejobschedule.setEndTimestamp(null);
				} else {
					invoicejobschedule.setEndTimestamp(endTimestamp);
				}
				invoicejobschedule.setInvoiceCreated(rs.getInt(index++));
				invoicejobschedule.setInvoiceFailed(rs.getInt(index++));
				invoicejobschedule.setTotalValueExclVAT(rs.getDouble(index++));
				invoicejobschedule.setTotalValueInclVAT(rs.getDouble(index++));
				// SYSTEMUSER_ID and TIMESTAMP record the last writer; createOrStore overwrites
				// both on every write with the caller's user id and the current time.
				invoicejobschedule.setSystemUserID(rs.getLong(index++));
				invoicejobschedule.setTimestamp(rs.getTimestamp(index++));
				invoicejobschedule.setExportRevenue("Y".equals(rs.getString(index++)));
				invoicejobschedule.setWeekStatistics("Y".equals(rs.getString(index++)));
				invoicejobschedule.setResidentialServices(rs.getInt(index++));
				invoicejobschedule.setClientInvoices("Y".equals(rs.getString(index++)));
				al.add(invoicejobschedule);
			}
		} catch (Exception e) {
			// If the handler returns rather than throws, the method returns the list built so far,
			// or null when the failure came before the list existed.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Loads all persistent object's info deep to the specified
	 * PreparedStatement.
	 *
	 *
	 * @param stmt
	 *            the PreparedStatement.
	 * @param po
	 *            the persistent object.
	 * @exception SQLException
	 *                means SQL Operation fails.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceJobSchedule po) throws Exception {

		ResultSet rs = null;

		try {
			int index = 1;
			InvoiceJobSchedule invoicejobschedule = po;
			// The statement must be the LOAD text with its single ID placeholder; the object's
			// existing ID is bound, and the ID column is not read back.
			stmt.setLong(1,invoicejobschedule.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// skip the ID column
				index++;
				long invoiceJobId = rs.getLong(index++);
				if(rs.wasNull()) {
					invoicejobschedule.setInvoiceJob(null);
				} else {
					invoicejobschedule.setInvoiceJob(new InvoiceJob(invoiceJobId));
				}
				invoicejobschedule.setProcessingDate(rs.getDate(index++));
				invoicejobschedule.setTypeRun(rs.getByte(index++));
				invoicejobschedule.setPriority(rs.getShort(index++));
				invoicejobschedule.setStatus(rs.getByte(index++));
				invoicejobschedule.setAutoScheduleNextRun("Y".equals(rs.getString(index++)));
				invoicejobschedule.setCutOffDate(rs.getDate(index++));
				invoicejobschedule.setFromDate(rs.getDate(index++));
				invoicejobschedule.setToDate(rs.getDate(index++));
				invoicejobschedule.setFromDateNextPeriod(rs.getDate(index++));
				invoicejobschedule.setToDateNextPeriod(rs.getDate(index++));
				invoicejobschedule.setWeeksInAdvance(rs.getShort(index++));
				invoicejobschedule.setCorrections("Y".equals(rs.getString(index++)));
				invoicejobschedule.setGenerateCreditInvoice("Y".equals(rs.getString(index++)));
				invoicejobschedule.setInvoiceDate(rs.getDate(index++));
				Timestamp startTimestamp = rs.getTimestamp(index++);
				if(rs.wasNull()) {
					invoicejobschedule.setStartTimestamp(null);
				} else {
					invoicejobschedule.setStartTimestamp(startTimestamp);
				}
				Timestamp endTimestamp = rs.getTimestamp(index++);
				if(rs.wasNull()) {
					invoicejobschedule.setEndTimestamp(null);
				} else {
					invoicejobschedule.setEndTimestamp(endTimestamp);
				}
				invoicejobschedule.setInvoiceCreated(rs.getInt(index++));
				invoicejobschedule.setInvoiceFailed(rs.getInt(index++));
				invoicejobschedule.setTotalValueExclVAT(rs.getDouble(index++));
				invoicejobschedule.setTotalValueInclVAT(rs.getDouble(index++));
				invoicejobschedule.setSystemUserID(rs.getLong(index++));
				invoicejobschedule.setTimestamp(rs.getTimestamp(index++));
				invoicejobschedule.setExportRevenue("Y".equals(rs.getString(index++)));
				invoicejobschedule.setWeekStatistics("Y".equals(rs.getString(index++)));
				invoicejobschedule.setResidentialServices(rs.getInt(index++));
				invoicejobschedule.setClientInvoices("Y".equals(rs.getString(index++)));
			} else {
				// No matching row raises an SQLException carrying the NO_DATA_FOUND vendor code,
				// and no field of the object has been changed at that point.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			// Only the result set is closed; the statement stays open for the caller who passed it
			// in.
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads all persistent object's info deep.
	 *
	 * @param po
	 *            the persistent object.
	 */
	@Override
	public void loadDetails(InvoiceJobSchedule po) throws ServerArchipelException {

		InvoiceJobSchedule invoicejobschedule = po;

		// A schedule with no job skips the extra load; otherwise the attached job object is passed
		// to genericLoadInfo to be filled. The readers here attach one that carries only its id.
		if (invoicejobschedule.getInvoiceJob() != null) {
			genericLoadInfo(invoicejobschedule.getInvoiceJob());
		}
	}

	/**
	 * Creates/Stores the specified persistent object.
	 *
	 * @param stmt
	 *            the PreparedStatement.
	 * @param po
	 *            the persistent object.
	 * @param sysUserID
	 *            the system user id.
	 * @param createOperation
	 *            if true, means create operation.
	 * @exception SQLException
	 *                means SQL Operation fails.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
		throws Exception {

		// id stays 0 on an update, so only the create path returns a new key.
		long id = 0;

		int index = 1;
		InvoiceJobSchedule invoicejobschedule = (InvoiceJobSchedule)po;
		if (createOperation) {
			try {
				// The new key comes from getTableNextID before the insert runs; any failure there
				// is replaced by an SQLException with a localized message, so the original cause
				// is not carried along.
				id = getTableNextID(Transaction.getConnection(), "INVOICEJOBSCHEDULE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The ID is written to the object before executeUpdate, so an object whose insert then
			// fails still holds the new ID.
			invoicejobschedule.setID(id);
			// Insert binding trace: ID at 1, INVOICEJOB_ID at 2, and so on up to CLIENTINVOICES at
			// 28, matching the 28 markers of getSQLInsert.
			stmt.setLong(index, invoicejobschedule.getID());
			index++;
		}
		// A null job is written as SQL NULL, which the readers turn back into a null reference.
		if (invoicejobschedule.getInvoiceJob() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, invoicejobschedule.getInvoiceJob().getID());
		}
		// index is advanced outside the branches so both the NULL case and the value case move to
		// the next position.
		index++;
		stmt.setDate(index++, invoicejobschedule.getProcessingDate());
		stmt.setByte(index++,  invoicejobschedule.getTypeRun());
		stmt.setShort(index++, invoicejobschedule.getPriority());
		stmt.setByte(index++, invoicejobschedule.getStatus());
		// Flags are written as "Y" or "N", the only form the readers treat as true or false.
		stmt.setString(index++, invoicejobschedule.isAutoScheduleNextRun() ? "Y" : "N");
		stmt.setDate(index++, invoicejobschedule.getCutOffDate());
		stmt.setDate(index++, invoicejobschedule.getFromDate());
		stmt.setDate(index++, invoicejobschedule.getToDate());
		stmt.setDate(index++, invoicejobschedule.getFromDateNextPeriod());
		stmt.setDate(index++, invoicejobschedule.getToDateNextPeriod());
		stmt.setShort(index++, invoicejobschedule.getWeeksInAdvance());
		stmt.setString(index++, invoicejobschedule.isCorrections() ? "Y" : "N");
		stmt.setString(index++, invoicejobschedule.isGenerateCreditInvoice() ? "Y" : "N");
		stmt.setDate(index++, invoicejobschedule.getInvoiceDate());
		// Null start or end times are bound as NULL of type DATE; set values go in as full
		// timestamps.
		if(invoicejobschedule.getStartTimestamp() == null) {
			stmt.setNull(index, Types.DATE);
		} else {
			stmt.setTimestamp(index, invoicejobschedule.getStartTimestamp());
		}
		index++;
		if(invoicejobschedule.getEndTimestamp() == null) {
			stmt.setNull(index, Types.DATE);
		} else {
			stmt.setTimestamp(index, invoicejobschedule.getEndTimestamp());
		}
		index++;
		stmt.setInt(index++, invoicejobschedule.getInvoiceCreated());
		stmt.setInt(index++, invoicejobschedule.getInvoiceFailed());
		stmt.setDouble(index++, invoicejobschedule.getTotalValueExclVAT());
		stmt.setDouble(index++, invoicejobschedule.getTotalValueInclVAT());
		// The user id and write time come from the caller and the clock, not from the object, so
		// whatever the object holds in those fields is ignored on write.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, invoicejobschedule.isExportRevenue() ? "Y" : "N");
		stmt.setString(index++, invoicejobschedule.isWeekStatistics() ? "Y" : "N");
		stmt.setInt(index++, invoicejobschedule.getResidentialServices());
		stmt.setString(index++, invoicejobschedule.isClientInvoices() ? "Y" : "N");
		// Update binding trace: with no ID first, INVOICEJOB_ID lands at 1 and CLIENTINVOICES at
		// 27, so the key goes at 28 to fill the WHERE placeholder of getSQLUpdate.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row raises NO_DATA_FOUND; the row count of an insert is not
		// checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * Insert a persistent object in the bd and return its ID.
	 *
	 * @param stmt
	 *            the PreparedStatement.
	 * @param po
	 *            the persistent object.
	 * @param sysUserID
	 *            the system user id.
	 * @exception SQLException
	 *                means SQL Operation fails.
	 */
	@Override
	public long create(PreparedStatement stmt, InvoiceJobSchedule po, long sysUserID) throws Exception {

		// Returns the key generated in createOrStore, which has also been set on po.
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Updates the specified persistent object.
	 *
	 * @param stmt
	 *            the PreparedStatement.
	 * @param po
	 *            the persistent object.
	 * @param sysUserID
	 *            the system user id.
	 * @exception SQLException
	 *                means SQL Operation fails.
	 */
	@Override
	public void store(PreparedStatement stmt, InvoiceJobSchedule po, long sysUserID) throws Exception {

		// po must already carry an ID, because it binds the WHERE clause; an unknown ID ends in
		// NO_DATA_FOUND. The 0 returned by createOrStore is dropped.
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Readers index these columns by position, so their order matters, not their names. The
	 * trailing "where 0=0" lets callers append conditions with AND.
	 */
	private static String getSQLSelectAll() {
		return "select " + "INVOICEJOBSCHEDULE_ID, " + "INVOICEJOB_ID, " + "PROCESSINGDATE, " + "TYPERUN, " + "PRIORITY, " + "STATUS, "  + "AUTOSCHEDULENEXTRUN, "+ "CUTOFFDATE, " + "FROMDATE, " + "TODATE, " + "FROMDATENEXTPERIOD, " + "TODATENEXTPERIOD, " + "WEEKSINADVANCE, " + "CORRECTIONS, " + "GENERATECREDITINVOICE, " + "INVOICEDATE, " + "STARTTIMESTAMP, " + "ENDTIMESTAMP, " + "INVOICECREATED, " + "INVOICEFAILED, " + "TOTALVALUEEXCLVAT, " + "TOTALVALUEINCLVAT, " + "SYSTEMUSER_ID, " + "TIMESTAMP,  "  + "EXPORTREVENUE, " + "WEEKSTATISTICS, " + "RESIDENTIALSERVICES, " + "CLIENTINVOICES " + "from " + "INVOICEJOBSCHEDULE" + " " + "where 0=0";
	}

	/**
	 * Same columns as getSQLSelectAll, restricted by one ID placeholder that loadInfo binds.
	 */
	private static String getSQLSelectOneRecord() {
		return "select " + "INVOICEJOBSCHEDULE_ID, " + "INVOICEJOB_ID, " + "PROCESSINGDATE, " + "TYPERUN, " + "PRIORITY, " + "STATUS, "  + "AUTOSCHEDULENEXTRUN, "+ "CUTOFFDATE, " + "FROMDATE, " + "TODATE, " + "FROMDATENEXTPERIOD, " + "TODATENEXTPERIOD, " + "WEEKSINADVANCE, " + "CORRECTIONS, " + "GENERATECREDITINVOICE, " + "INVOICEDATE, " + "STARTTIMESTAMP, " + "ENDTIMESTAMP, " + "INVOICECREATED, " + "INVOICEFAILED, " + "TOTALVALUEEXCLVAT, " + "TOTALVALUEINCLVAT, " + "SYSTEMUSER_ID, " + "TIMESTAMP,  "  + "EXPORTREVENUE, " + "WEEKSTATISTICS, " + "RESIDENTIALSERVICES, " + "CLIENTINVOICES " + "from " + "INVOICEJOBSCHEDULE" + " " + "where INVOICEJOBSCHEDULE_ID = ?";
	}

	/**
	 * 28 columns and getParams(28) markers; the count must change whenever the list does.
	 */
	private static String getSQLInsert() {
		return "insert into " + "INVOICEJOBSCHEDULE" + " (" + "INVOICEJOBSCHEDULE_ID, " + "INVOICEJOB_ID, " + "PROCESSINGDATE, " + "TYPERUN, " + "PRIORITY, " + "STATUS, "  + "AUTOSCHEDULENEXTRUN, "+ "CUTOFFDATE, " + "FROMDATE, " + "TODATE, " + "FROMDATENEXTPERIOD, " + "TODATENEXTPERIOD, " + "WEEKSINADVANCE, " + "CORRECTIONS, " + "GENERATECREDITINVOICE, " + "INVOICEDATE, " + "STARTTIMESTAMP, " + "ENDTIMESTAMP, " + "INVOICECREATED, " + "INVOICEFAILED, " + "TOTALVALUEEXCLVAT, " + "TOTALVALUEINCLVAT, " + "SYSTEMUSER_ID, " + "TIMESTAMP,  "  + "EXPORTREVENUE, " + "WEEKSTATISTICS, " + "RESIDENTIALSERVICES, " + "CLIENTINVOICES" + ") values ( " + getParams(28)	+ " )";
	}

	/**
	 * 27 assignments then the key, in the order createOrStore binds when createOperation is false;
	 * the ID column is not in the SET list, so an update never changes the key.
	 */
	private static String getSQLUpdate() {
		return "update " + "INVOICEJOBSCHEDULE" + " set " + "INVOICEJOB_ID = ?, " + "PROCESSINGDATE = ?, " + "TYPERUN = ?, " + "PRIORITY = ?, " + "STATUS = ?, " + "AUTOSCHEDULENEXTRUN = ?, " + "CUTOFFDATE = ?, " + "FROMDATE = ?, " + "TODATE = ?, " + "FROMDATENEXTPERIOD = ?, " + "TODATENEXTPERIOD = ?, " + "WEEKSINADVANCE = ?, " + "CORRECTIONS = ?, " + "GENERATECREDITINVOICE = ?, " + "INVOICEDATE = ?, " + "STARTTIMESTAMP = ?, " + "ENDTIMESTAMP = ?, " + "INVOICECREATED = ?, " + "INVOICEFAILED = ?, " + "TOTALVALUEEXCLVAT = ?, " + "TOTALVALUEINCLVAT = ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ?,  "  + "EXPORTREVENUE = ?, " + "WEEKSTATISTICS = ?, " + "RESIDENTIALSERVICES = ?, " + "CLIENTINVOICES = ? " + "where INVOICEJOBSCHEDULE_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from " + "INVOICEJOBSCHEDULE" + " where INVOICEJOBSCHEDULE_ID = ?";
	}

	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the row until the surrounding transaction commits or rolls back, and
		// returns the last writer and write time that createOrStore stored.
		return "select " + "SYSTEMUSER_ID, " + "TIMESTAMP " + "from " + "INVOICEJOBSCHEDULE" + " where INVOICEJOBSCHEDULE_ID = ? " + "for update ";
	}

	@Override
	public void updateStatus(long status, long invoiceJobScheduleID)
	throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// status 2 records the start time, statuses 4 and 5 record the end time
			String sql = "update " + "INVOICEJOBSCHEDULE" + " set " + "STATUS = ? ";
			// Example for status 5: the SQL becomes "STATUS = ? , ENDTIMESTAMP = ? where ...",
			// with the status at 1, now at 2 and the id at 3. Any status other than 2, 4 or 5 sets
			// only STATUS, with the id at 2.
			if(status == 2L) {
				sql += ", STARTTIMESTAMP = ? ";
			}
			if(status == 5L || status == 4L) {
				sql += ", ENDTIMESTAMP = ? ";
			}
			sql += " where INVOICEJOBSCHEDULE_ID = ? ";
			
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, status);
			// i tracks the next placeholder; status 2 and status 4 or 5 cannot both hold, so at
			// most one timestamp is bound.
			int i = 2;
			if(status == 2L) {
				stmt.setTimestamp(i, new Timestamp(System.currentTimeMillis()));
				i++;
			}
			if(status == 5L || status == 4L) {
				stmt.setTimestamp(i, new Timestamp(System.currentTimeMillis()));
				i++;
			}
			stmt.setLong(i, invoiceJobScheduleID);
			
			// The affected row count is ignored, so an unknown ID changes nothing and raises no
			// error here.
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// A failure while closing goes to the same handler instead of escaping from finally.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public void updateAfterGeneratingProcess(InvoiceJobSchedule invoiceJobSched)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Only the two counts and the two totals are written; STATUS, SYSTEMUSER_ID and
			// TIMESTAMP keep their values, unlike a full store.
			String sql = "update " + "INVOICEJOBSCHEDULE" + " " +
					"\tset INVOICECREATED = ?, INVOICEFAILED = ?, TOTALVALUEEXCLVAT = ?," +
					"\tTOTALVALUEINCLVAT = ? where INVOICEJOBSCHEDULE_ID = ? ";
			stmt = con.prepareStatement(sql);
			// The int counts are bound with setLong, which widens them without loss.
			stmt.setLong(1, invoiceJobSched.getInvoiceCreated());
			stmt.setLong(2, invoiceJobSched.getInvoiceFailed());
			stmt.setDouble(3, invoiceJobSched.getTotalValueExclVAT());
			stmt.setDouble(4, invoiceJobSched.getTotalValueInclVAT());
			stmt.setLong(5, invoiceJobSched.getID());

			// There is no row check, so an unknown ID updates nothing without an error.
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps the bean property names used in selection criteria to columns, with exact,
		// case-sensitive matching. Only 16 properties are covered; the Y/N flags, timestamps and
		// ID are not. A null property fails on equals with a NullPointerException.
		if (property.equals("processingDate")) {
			return "PROCESSINGDATE";
		} else if (property.equals("typeRun")) {
			return "TYPERUN";
		} else if (property.equals("priority")) {
			return "PRIORITY";
		} else if (property.equals("status")) {
			return "STATUS";
		} else if (property.equals("cutOffDate")) {
			return "CUTOFFDATE";
		} else if (property.equals("fromDate")) {
			return "FROMDATE";
		} else if (property.equals("toDate")) {
			return "TODATE";
		} else if (property.equals("fromDateNextPeriod")) {
			return "FROMDATENEXTPERIOD";
		} else if (property.equals("toDateNextPeriod")) {
			return "TODATENEXTPERIOD";
		} else if (property.equals("weeksInAdvance")) {
			return "WEEKSINADVANCE";
		} else if (property.equals("invoiceDate")) {
			return "INVOICEDATE";
		} else if (property.equals("invoiceCreated")) {
			return "INVOICECREATED";
		} else if (property.equals("invoiceFailed")) {
			return "INVOICEFAILED";
		} else if (property.equals("totalValueExclVAT")) {
			return "TOTALVALUEEXCLVAT";
		} else if (property.equals("totalValueInclVAT")) {
			return "TOTALVALUEINCLVAT";
		} else if (property.equals("invoiceJob")) {
			// The job reference maps to its foreign-key column, so criteria on invoiceJob compare
			// job ids.
			return "INVOICEJOB_ID";
		}

		// Any name not listed above raises IllegalArgumentException rather than returning null.
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public ArrayList getInvoiceJobSchedules(SelectionCriteria sc, java.sql.Date processingDate, boolean onlyScheduledJobs) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			// The optional date filter keeps schedules whose processing date is on or after the
			// given date; a null date disables it.
			if(processingDate != null) {
				sqlStatement += " and PROCESSINGDATE >= ? ";
			}
			if(onlyScheduledJobs){
				// onlyScheduledJobs restricts rows to STATUS 1, which is bound below.
				sqlStatement += " and STATUS = ? ";
			}

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}			

			stmt = con.prepareStatement(sqlStatement);
			// The date and status placeholders are bound first because they come before the
			// criteria fragment in the SQL text; doBindVariables then starts at the next position.
			int idx = 1;

			if(processingDate != null) {
				stmt.setDate(idx++, processingDate);
			}
			if(onlyScheduledJobs){
				stmt.setInt(idx++, 1);
			}

			if (sqlWhere != null) {
				// Example with both filters and a fragment: the date binds at 1 and the status at
				// 2, so doBindVariables receives 3.
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				InvoiceJobSchedule invoicejobschedule = new InvoiceJobSchedule(id);
				int index = 1;
				// skip the ID column
				index++;
				long invoiceJobId = rs.getLong(index++);
				if(rs.wasNull()) {
					invoicejobschedule.setInvoiceJob(null);
				} else {
					invoicejobschedule.setInvoiceJob(new InvoiceJob(invoiceJobId));
				}
				invoicejobschedule.setProcessingDate(rs.getDate(index++));
				invoicejobschedule.setTypeRun(rs.getByte(index++));
				invoicejobschedule.setPriority(rs.getShort(index++));
				invoicejobschedule.setStatus( rs.getByte(index++));
				invoicejobschedule.setAutoScheduleNextRun("Y".equals(rs.getString(index++)));
				invoicejobschedule.setCutOffDate(rs.getDate(index++));
				invoicejobschedule.setFromDate(rs.getDate(index++));
				invoicejobschedule.setToDate(rs.getDate(index++));
				invoicejobschedule.setFromDateNextPeriod(rs.getDate(index++));
				invoicejobschedule.setToDateNextPeriod(rs.getDate(index++));
				invoicejobschedule.setWeeksInAdvance(rs.getShort(index++));
				invoicejobschedule.setCorrections("Y".equals(rs.getString(index++)));
				invoicejobschedule.setGenerateCreditInvoice("Y".equals(rs.getString(index++)));
				invoicejobschedule.setInvoiceDate(rs.getDate(index++));
				Timestamp startTimestamp = rs.getTimestamp(index++);
				if(rs.wasNull()) {
					invoicejobschedule.setStartTimestamp(null);
				} else {
					invoicejobschedule.setStartTimestamp(startTimestamp);
				}
				Timestamp endTimestamp = rs.getTimestamp(index++);
				if(rs.wasNull()) {
					invoicejobschedule.setEndTimestamp(null);
				} else {
					invoicejobschedule.setEndTimestamp(endTimestamp);
				}
				invoicejobschedule.setInvoiceCreated(rs.getInt(index++));
				invoicejobschedule.setInvoiceFailed(rs.getInt(index++));
				invoicejobschedule.setTotalValueExclVAT(rs.getDouble(index++));
				invoicejobschedule.setTotalValueInclVAT(rs.getDouble(index++));
				invoicejobschedule.setSystemUserID(rs.getLong(index++));
				invoicejobschedule.setTimestamp(rs.getTimestamp(index++));
				invoicejobschedule.setExportRevenue("Y".equals(rs.getString(index++)));
				invoicejobschedule.setWeekStatistics("Y".equals(rs.getString(index++)));
				invoicejobschedule.setResidentialServices(rs.getInt(index++));
				invoicejobschedule.setClientInvoices("Y".equals(rs.getString(index++)));
				// Each row triggers loadDetails, so n schedules that have jobs cost n further job
				// loads on top of this query.
				loadDetails(invoicejobschedule);

				al.add(invoicejobschedule);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public Date getMostRecentCutOffDateFromClusters(ArrayList clusters)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Takes the latest cut-off date among schedules whose job belongs to one of the given
			// clusters, whose cut-off is not after today, and whose status is 5 or 4.
			String sqlStatement = "" +
			"  select max(ijs.cutoffdate) " +
			"    from invoicejobschedule ijs, invoicejob ij " +
			"   where ij.invoicejob_id = ijs.invoicejob_id " +
			"     and ij.cluster_id in (" + getParams(clusters.size()) + ") " +
			"     and ijs.cutoffdate <= ? and ijs.status in (? , ?) " ;

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// Each element is cast to CustomersPerCluster and its cluster's ID fills one IN
			// placeholder; another element type throws ClassCastException, which the catch below
			// passes to the handler. Example with 3 clusters: ids at 1 to 3, today at 4, statuses
			// at 5 and 6.
			for (Iterator it = clusters.iterator(); it.hasNext();) {
				CustomersPerCluster cc = (CustomersPerCluster) it.next();
				stmt.setLong(index++, cc.getCluster().getID());
			}
			
			// Today's date comes from the JVM clock, not from the database.
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setInt(index++, 5);
			stmt.setInt(index++, 4);
			
			rs = stmt.executeQuery();
			// MAX over no matching rows still returns one row holding NULL, so wasNull is what
			// turns "no date" into a null result.
			if (rs.next()) {
				java.sql.Date cutOffDate = rs.getDate(1);
				if(!rs.wasNull()) {
					return cutOffDate;
				}
				return null;
			}
			return null;
		} catch (Exception e) {
			// If the handler returns instead of throwing, execution falls through to the final
			// return of null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

}
