/*
 * Stores one multi-read scan batch per row of MULTIREADSCANBATCH and starts its processing in the
 * database. The constructor builds the insert, update, load and delete SQL. create, store and
 * loadInfo fill those statements through bindValues and readRow, which use the column order of
 * FIELDS. getCollection runs a filtered select on the same columns. The five processing methods
 * all go through callProcessing, which calls a PACK_MULTIREAD function with the batch ID and
 * returns that function's integer result.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for MULTIREADSCANBATCH: one multi-read (UHF) scan of a workstation. Its
 * tags are in MULTIREADSCANBATCHCONTENTS; the processing of a batch is done in the database by
 * the functions of the package PACK_MULTIREAD, which answer 0 when the batch was processed.
 */
@Repository
public class PDMultiReadScanBatch extends PersistenceDelegate<MultiReadScanBatch> implements IPDMultiReadScanBatch {

	/**
	 * Key first, then business unit, workstation, user and timestamp; readRow reads columns 2, 3
	 * and 5 by position, so reordering this list shifts what it reads.
	 */
	private static final String FIELDS = "multireadscanbatch_id, businessunit_id, workstation_id, systemuser_id, timestamp";

	public PDMultiReadScanBatch() {
		TABLENAME = "MULTIREADSCANBATCH";
		TABLENAME_ID = "MULTIREADSCANBATCH_ID";
		// getParams(5) gives one placeholder per FIELDS column; create binds the key at 1 and
		// bindValues fills 2 to 5.
		CREATE = "insert into MULTIREADSCANBATCH (" + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update MULTIREADSCANBATCH set businessunit_id = ?, workstation_id = ?, systemuser_id = ?, timestamp = ?"
				+ " where multireadscanbatch_id = ?";
		LOAD = "select " + FIELDS + " from MULTIREADSCANBATCH where multireadscanbatch_id = ?";
		REMOVE = "delete from MULTIREADSCANBATCH where multireadscanbatch_id = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatch batch, long sysUserID) throws Exception {
		// The key comes from the table's next-ID helper on the transaction's connection, and it is
		// set on the batch only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		stmt.setLong(1, id);
		bindValues(stmt, 2, batch, sysUserID);
		stmt.executeUpdate();
		batch.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadScanBatch batch, long sysUserID) throws Exception {
		// bindValues fills positions 1 to 4 of STORE and returns 5, the position of the key in the
		// where clause.
		int index = bindValues(stmt, 1, batch, sysUserID);
		stmt.setLong(index, batch.getID());
		// Zero updated rows means no batch has this ID; this is reported with the NO_DATA_FOUND
		// code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds business unit, workstation, user and the current time at consecutive positions and
	 * returns the next free position: starting at 2 it fills 2 to 5 and returns 6. The stored
	 * timestamp is the server clock at binding, not the batch's own timestamp.
	 */
	private int bindValues(PreparedStatement stmt, int index, MultiReadScanBatch batch, long sysUserID) throws SQLException {
		// A missing business unit or workstation becomes ID 0, which setIdOrNull turns into SQL
		// NULL.
		setIdOrNull(stmt, index++, batch.getBusinessUnit() == null ? 0L : batch.getBusinessUnit().getID());
		setIdOrNull(stmt, index++, batch.getWorkstation() == null ? 0L : batch.getWorkstation().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		return index;
	}

	private static void setIdOrNull(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or below are written as NULL, so 0 is never stored as a foreign key.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatch batch) throws Exception {
		stmt.setLong(1, batch.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, batch);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<MultiReadScanBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<MultiReadScanBatch> al = new ArrayList<MultiReadScanBatch>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The always-true "0=0" lets the optional condition be appended with "and" without
			// checking whether a where clause already exists.
			String sql = "select " + FIELDS + " from MULTIREADSCANBATCH where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by multireadscanbatch_id");
			// Variables are bound only when getSQLWhere produced a condition, because otherwise
			// the statement has no placeholders to fill.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MultiReadScanBatch batch = new MultiReadScanBatch(rs.getLong(1));
				readRow(rs, batch);
				al.add(batch);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The bean property name must match exactly, but a column name matches in any case, e.g.
		// "workstation_id" gives WORKSTATION_ID; any other name throws.
		if (property.equals("workstation") || property.equalsIgnoreCase("WORKSTATION_ID")) {
			return "WORKSTATION_ID";
		}
		if (property.equals("businessUnit") || property.equalsIgnoreCase("BUSINESSUNIT_ID")) {
			return "BUSINESSUNIT_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * The batch's tags counted in with the transaction type (unattended reader of a workstation).
	 */
	@Override
	public int callMultiReadScanProcessingForCounts(long multiReadScanBatchID, int transactionType) throws ServerArchipelException {
		// Only processcounts takes a third parameter, the transaction type.
		return callProcessing("{? = call pack_multiread.processcounts(?, ?)}", multiReadScanBatchID, Integer.valueOf(transactionType));
	}

	@Override
	public int callMultiReadScanProcessingForLockerFeeding(long multiReadScanBatchID) throws ServerArchipelException {
		// These functions take only the batch ID; passing null leaves position 3 unbound, which
		// matches their two-placeholder call.
		return callProcessing("{? = call pack_multiread.processlockerfeeding(?)}", multiReadScanBatchID, null);
	}

	@Override
	public int callMultiReadScanProcessingForOnSiteInventory(long multiReadScanBatchID) throws ServerArchipelException {
		return callProcessing("{? = call pack_multiread.processonsiteinventory(?)}", multiReadScanBatchID, null);
	}

	@Override
	public int callMultiReadScanProcessingForReceiveFromLaundry(long multiReadScanBatchID) throws ServerArchipelException {
		return callProcessing("{? = call pack_multiread.processreceivefromlaundry(?)}", multiReadScanBatchID, null);
	}

	@Override
	public int callMultiReadScanProcessingForSendToLaundry(long multiReadScanBatchID) throws ServerArchipelException {
		return callProcessing("{? = call pack_multiread.processsendtolaundry(?)}", multiReadScanBatchID, null);
	}

	/**
	 * Calls a processing function of PACK_MULTIREAD for the batch and answers its response code.
	 */
	private int callProcessing(String call, long batchID, Integer transactionType) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall(call);
			// In the JDBC escape syntax, position 1 is the function's return value and must be
			// registered before execute.
			stmt.registerOutParameter(1, Types.INTEGER);
			stmt.setLong(2, batchID);
			if (transactionType != null) {
				stmt.setInt(3, transactionType.intValue());
			}
			stmt.execute();
			return stmt.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Reached only if the handler returns instead of throwing; -1 then stands in for a missing
		// response code.
		return -1;
	}

	private void readRow(ResultSet rs, MultiReadScanBatch batch) throws SQLException {
		long buID = rs.getLong(2);
		// getLong returns 0 for NULL, which becomes a null reference here, the reverse of
		// setIdOrNull.
		batch.setBusinessUnit(buID > 0 ? new BusinessUnit(buID) : null);
		long wsID = rs.getLong(3);
		batch.setWorkstation(wsID > 0 ? new Workstation(wsID) : null);
		batch.setTimestamp(rs.getTimestamp(5));
	}
}
