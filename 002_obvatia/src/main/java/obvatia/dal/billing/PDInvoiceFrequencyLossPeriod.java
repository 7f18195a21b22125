/*
 * Maps rows of the INVOICEFREQUENCYLOSSPERIOD table to InvoiceFrequencyLossPeriod objects and back
 * through plain JDBC. The constructor builds the insert, update, single-row select and delete SQL
 * once, and create and store both go through createOrStore. loadInfo fills an existing object by
 * its ID, while the two list queries build new objects, one filtered by selection criteria and one
 * by parent invoice frequency. Every query uses the connection held by Transaction and closes only
 * its own result sets and statements; errors in the list queries go to ExceptionHandlerServer.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceFrequencyLossPeriod;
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

/**
 * PersistenceDelegate implementation for InvoiceFrequencyLossPeriod.
 */
@Repository
public final class PDInvoiceFrequencyLossPeriod extends PersistenceDelegate<InvoiceFrequencyLossPeriod> implements IPDInvoiceFrequencyLossPeriod {

	/**
	 * Fills the four inherited statement strings with this table's SQL so the base class's create,
	 * store, load and remove paths run against INVOICEFREQUENCYLOSSPERIOD.
	 */
	public PDInvoiceFrequencyLossPeriod() {
		CREATE = getSQLInsert();
		STORE  = getSQLUpdate();
		LOAD   = getSQLSelectOneRecord();
		REMOVE = getSQLDelete();
	}
	
	/**
	 * Only two property names are accepted, and each maps to the column of the same name; any
	 * other name throws IllegalArgumentException, and a null name fails on equals.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("INVOICEFREQUENCY_ID"))
			return "INVOICEFREQUENCY_ID";
		else if (property.equals("ENDDATE"))
			return "ENDDATE";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con           = Transaction.getConnection();
		PreparedStatement stmt   = null;
		ResultSet         rs     = null;
		ArrayList         al     = null;
		try {
			// The always-true "0 = 0" condition lets optional criteria be appended with a plain
			// AND, whether or not any are given.
			String sqlStatement = 
				" select INVOICEFREQUENCYLOSSPERIOD_ID, INVOICEFREQUENCY_ID, ENDDATE, CUTOFFDATE, YEAR, PERIOD, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				" from INVOICEFREQUENCYLOSSPERIOD " +
				" where 0 = 0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a WHERE fragment was produced, so placeholders and
			// bindings stay in step.
			if (sqlWhere != null) doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList();
			InvoiceFrequencyLossPeriod invoiceFrequencyLossPeriod=null;
			while (rs.next()) {
				// Columns are read by position, so the reads below must follow the order of the
				// select list exactly.
				int index = 1;
				// create object
				invoiceFrequencyLossPeriod = new InvoiceFrequencyLossPeriod( rs.getLong( index++ ) );
			// INVOICEFREQUENCY_ID
			invoiceFrequencyLossPeriod.setInvoiceFrequency( new InvoiceFrequency(rs.getLong(index++)) );
			// ENDDATE
			invoiceFrequencyLossPeriod.setEndDate(rs.getDate(index++));
			// CUTOFFDATE
			invoiceFrequencyLossPeriod.setCutOffDate(rs.getDate(index++));
			// YEAR
			invoiceFrequencyLossPeriod.setYear(rs.getInt(index++));
			// PERIOD
			invoiceFrequencyLossPeriod.setPeriod(rs.getInt(index++));
			// SYSTEMUSER_ID
			invoiceFrequencyLossPeriod.setSystemUserID(rs.getLong(index++));
			// TIMESTAMP
			invoiceFrequencyLossPeriod.setTimestamp(rs.getTimestamp(index++));
				al.add(invoiceFrequencyLossPeriod);
			}
		} catch (Exception ex) {
			// If the handler returns instead of throwing, the method returns null when the failure
			// came before the list was created, or else the rows read so far.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// The connection belongs to Transaction and is left open; only this method's
				// result set and statement are closed.
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return al;
	}
	
	@Override
	public ArrayList loadAllInvoiceFrequencyLossPeriods(long parentID) throws ServerArchipelException {
		Connection con         = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet         rs   = null;
		ArrayList         al   = null;
		try {
			// The parent ID column is left out of this select because every row shares the given
			// parent, so positions shift by one against getCollection: ENDDATE is column 2 here,
			// not 3.
			String sqlStatement = 
				" select INVOICEFREQUENCYLOSSPERIOD_ID, " +
				"ENDDATE, CUTOFFDATE, YEAR, PERIOD, SYSTEMUSER_ID, TIMESTAMP " +
				" from INVOICEFREQUENCYLOSSPERIOD " +
				" where INVOICEFREQUENCY_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,parentID);
			rs = stmt.executeQuery();
			al = new ArrayList();
			// One InvoiceFrequency instance holding only the ID is shared by every loaded row.
			InvoiceFrequency parent = new InvoiceFrequency(parentID);
			InvoiceFrequencyLossPeriod invoiceFrequencyLossPeriod=null;
			while (rs.next()) {
				int index = 1;
				// create object
				invoiceFrequencyLossPeriod = new InvoiceFrequencyLossPeriod( rs.getLong( index++ ) );
			// INVOICEFREQUENCY_ID
			 invoiceFrequencyLossPeriod.setInvoiceFrequency( parent );
			// ENDDATE
			invoiceFrequencyLossPeriod.setEndDate(rs.getDate(index++));
			// CUTOFFDATE
			invoiceFrequencyLossPeriod.setCutOffDate(rs.getDate(index++));
			// YEAR
			invoiceFrequencyLossPeriod.setYear(rs.getInt(index++));
			// PERIOD
			invoiceFrequencyLossPeriod.setPeriod(rs.getInt(index++));
			// SYSTEMUSER_ID
			invoiceFrequencyLossPeriod.setSystemUserID(rs.getLong(index++));
			// TIMESTAMP
			invoiceFrequencyLossPeriod.setTimestamp(rs.getTimestamp(index++));
				al.add(invoiceFrequencyLossPeriod);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return al;
	}

	/**
	 * Runs the caller's prepared single-row select (the LOAD statement) with the object's ID and
	 * copies the columns into that same object, throwing a NO_DATA_FOUND SQLException when no row
	 * matches.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceFrequencyLossPeriod po) throws Exception {
		int                       index=1;
		InvoiceFrequencyLossPeriod invoiceFrequencyLossPeriod = po;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, invoiceFrequencyLossPeriod.getID());
			rs = stmt.executeQuery();
			index++;
			// Reading starts at column 2 because column 1 is the ID already on the object.
			if (rs.next()) {
			// column 1 is the record's own ID
			index = 2;
			// INVOICEFREQUENCY_ID
			invoiceFrequencyLossPeriod.setInvoiceFrequency( new InvoiceFrequency(rs.getLong(index++)) );
			// ENDDATE
			invoiceFrequencyLossPeriod.setEndDate(rs.getDate(index++));
			// CUTOFFDATE
			invoiceFrequencyLossPeriod.setCutOffDate(rs.getDate(index++));
			// YEAR
			invoiceFrequencyLossPeriod.setYear(rs.getInt(index++));
			// PERIOD
			invoiceFrequencyLossPeriod.setPeriod(rs.getInt(index++));
			// SYSTEMUSER_ID
			invoiceFrequencyLossPeriod.setSystemUserID(rs.getLong(index++));
			// TIMESTAMP
			invoiceFrequencyLossPeriod.setTimestamp(rs.getTimestamp(index++));
			} else throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally {
			try {
				// Only the result set is closed; the statement was passed in and stays with the
				// caller.
				DbUtils.close(rs);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}


	/**
	 * Binds fields in the order of either the INSERT (ID first) or the UPDATE (ID last) statement.
	 * For a create, placeholders 1 to 8 run ID, parent, end date, cut-off date, year, period,
	 * user, timestamp; for a store, 1 to 7 are those same fields without the ID and the ID goes
	 * into 8.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long   id = 0;
		InvoiceFrequencyLossPeriod invoiceFrequencyLossPeriod = (InvoiceFrequencyLossPeriod) po;
		int index = 1;
		if (createOperation) {
			try {
				// Any failure to get the next ID becomes a SQLException with a resource-bundle
				// message, and the original exception is dropped.
				id = getTableNextID(Transaction.getConnection(),"INVOICEFREQUENCYLOSSPERIOD");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			// The new ID is set on the object before binding so the caller's object carries it
			// after the insert.
			invoiceFrequencyLossPeriod.setID(id);

			stmt.setLong(index++, invoiceFrequencyLossPeriod.getID());
		}
		// INVOICEFREQUENCY_ID
		stmt.setLong(index++, invoiceFrequencyLossPeriod.getInvoiceFrequency().getID());
		// ENDDATE
		stmt.setDate(index++, invoiceFrequencyLossPeriod.getEndDate());
		// CUTOFFDATE
		stmt.setDate(index++, invoiceFrequencyLossPeriod.getCutOffDate());
		// YEAR
		stmt.setInt(index++, invoiceFrequencyLossPeriod.getYear());
		// PERIOD
		stmt.setInt(index++, invoiceFrequencyLossPeriod.getPeriod());
		//  SYSTEMUSER_ID
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// The ID fills the UPDATE's final WHERE placeholder.
		if (!createOperation) stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row means the record is gone, and this is reported as
		// NO_DATA_FOUND; inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// Returns the generated ID on create and 0 on store.
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, InvoiceFrequencyLossPeriod po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, InvoiceFrequencyLossPeriod po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Returns the owning invoice frequency's ID and fails with an exception if the object has no
	 * invoice frequency set.
	 */
	public long getParentID(PersistentObject po) {
			InvoiceFrequencyLossPeriod invoiceFrequencyLossPeriod = (InvoiceFrequencyLossPeriod) po;
			return invoiceFrequencyLossPeriod.getInvoiceFrequency().getID();
	}

	public String getErrorMessage(PersistentObject po) {
		InvoiceFrequencyLossPeriod invoicefrequencylossperiod = (InvoiceFrequencyLossPeriod) po;
		return invoicefrequencylossperiod.toString();
	}

	/**
	 * Column order here must match the positional reads in loadInfo.
	 */
	private static String getSQLSelectOneRecord() {
		return
			" select INVOICEFREQUENCYLOSSPERIOD_ID, INVOICEFREQUENCY_ID, ENDDATE, CUTOFFDATE, YEAR, PERIOD, " +
			"SYSTEMUSER_ID, TIMESTAMP " +
			" from   INVOICEFREQUENCYLOSSPERIOD " +
			" where  INVOICEFREQUENCYLOSSPERIOD_ID = ? ";
	}
	
	/**
	 * getParams(8) supplies the placeholders, and the count must match the eight listed columns.
	 */
	private static String getSQLInsert() {
		return 
			" insert into INVOICEFREQUENCYLOSSPERIOD " +
			" (INVOICEFREQUENCYLOSSPERIOD_ID, INVOICEFREQUENCY_ID, ENDDATE, CUTOFFDATE, YEAR, PERIOD, " +
			"SYSTEMUSER_ID, TIMESTAMP ) " +
			" values ( "+getParams(8)+" )";
	}
	
	private static String getSQLUpdate() {
		return 
			" update INVOICEFREQUENCYLOSSPERIOD " +
			" set  INVOICEFREQUENCY_ID = ?, ENDDATE = ?, CUTOFFDATE = ?, YEAR = ?, PERIOD = ?, SYSTEMUSER_ID = ?, " +
			"TIMESTAMP = ? " +
			" where INVOICEFREQUENCYLOSSPERIOD_ID = ? ";
	}

	private static String getSQLDelete() {
		return 
			" delete from INVOICEFREQUENCYLOSSPERIOD where INVOICEFREQUENCYLOSSPERIOD_ID = ? ";
	}

	/**
	 * The FOR UPDATE clause locks the selected row until the transaction ends while it returns the
	 * last user and timestamp.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from INVOICEFREQUENCYLOSSPERIOD where INVOICEFREQUENCYLOSSPERIOD_ID = ? for update ";
	}
	
}
