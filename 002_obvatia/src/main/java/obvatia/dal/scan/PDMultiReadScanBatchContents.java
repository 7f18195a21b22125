/*
 * Reads and writes the rows of MULTIREADSCANBATCHCONTENTS, one row per ID code read in a sub-batch
 * of a scan batch. The constructor sets the base-class SQL strings, and create, store and loadInfo
 * bind parameters in the order those strings expect. bindValues is the single writer of the seven
 * non-id columns, for create, store and createOrUpdateContentsForVirtualBundles. readRow is the
 * single position-based reader. contentsOf is the shared query behind the batch-specific getters:
 * it builds each row as the caller's subclass and can filter on 'Y'/'N' flag columns. Statements
 * run on Transaction.getConnection(), except deleteContentsForBatch, which uses the connection it
 * is given.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.bl.scan.MultiReadExchangeCartSoilInscans;
import obvatia.bl.scan.MultiReadFlagScanBatchContents;
import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.bl.scan.MultiReadInscanContinuousBatchContents;
import obvatia.bl.scan.MultiReadOutscanBatchContentsLine;
import obvatia.bl.scan.MultiReadOutscanPoolBatchContents;
import obvatia.bl.scan.MultiReadOutscanPoolScanAndCountBatchContents;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.scan.MultiReadStackCheckStackContents;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for MULTIREADSCANBATCHCONTENTS: the tags (ID codes) read in a sub-batch of
 * a multi-read scan batch, with the customer and distribution point the processing found for
 * them and the flags the processing sets (processed, exception, removed).
 */
@Repository
public class PDMultiReadScanBatchContents extends PersistenceDelegate<MultiReadScanBatchContents> implements IPDMultiReadScanBatchContents {

	/**
	 * Column order here is both the insert parameter order and the result column order: bindValues
	 * fills positions 2 to 8 in this order after the id, and readRow reads by the same positions
	 * (1 id, 2 batch, 3 sub-batch, 4 code, 5 customer, 6 distribution point, 7 user, 8 timestamp).
	 * Reordering the list breaks both.
	 */
	private static final String FIELDS = "multireadscanbatchcontents_id, multireadscanbatch_id, subbatchnumber, idcode,"
			+ " customer_id, distributionpoint_id, systemuser_id, timestamp";

	/**
	 * Base query of contentsOf; flag conditions are appended to it with ' and ', and ORDER comes
	 * last.
	 */
	private static final String SELECT_FOR_BATCH = "select " + FIELDS + " from MULTIREADSCANBATCHCONTENTS where multireadscanbatch_id = ?";

	/**
	 * Rows come out grouped by sub-batch and, within one sub-batch, by id.
	 */
	private static final String ORDER = " order by subbatchnumber, multireadscanbatchcontents_id";

	public PDMultiReadScanBatchContents() {
		TABLENAME = "MULTIREADSCANBATCHCONTENTS";
		TABLENAME_ID = "MULTIREADSCANBATCHCONTENTS_ID";
		// One marker per FIELDS column, eight in all; the first is the id that create binds.
		CREATE = "insert into MULTIREADSCANBATCHCONTENTS (" + FIELDS + ") values (" + getParams(8) + ")";
		// The where id is the eighth parameter, after the seven values bindValues sets.
		STORE = "update MULTIREADSCANBATCHCONTENTS set multireadscanbatch_id = ?, subbatchnumber = ?, idcode = ?, customer_id = ?,"
				+ " distributionpoint_id = ?, systemuser_id = ?, timestamp = ? where multireadscanbatchcontents_id = ?";
		LOAD = "select " + FIELDS + " from MULTIREADSCANBATCHCONTENTS where multireadscanbatchcontents_id = ?";
		REMOVE = "delete from MULTIREADSCANBATCHCONTENTS where multireadscanbatchcontents_id = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatchContents contents, long sysUserID) throws Exception {
		// The id comes from the table's next ID on the transaction connection and is bound as
		// parameter 1; contents receives it only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		stmt.setLong(1, id);
		bindValues(stmt, 2, contents, sysUserID);
		stmt.executeUpdate();
		contents.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadScanBatchContents contents, long sysUserID) throws Exception {
		// Starting at 1, bindValues returns 8, the position of the where id.
		int index = bindValues(stmt, 1, contents, sysUserID);
		stmt.setLong(index, contents.getID());
		// An id with no row is reported as NO_DATA_FOUND instead of passing as a silent no-op.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Sets the seven columns after the id in FIELDS order, starting at index, and returns index +
	 * 7. From 2 (create) it returns 9; from 1 (store) it returns 8. The user and the current time
	 * are written on every call, so each create or store restamps the row.
	 */
	private int bindValues(PreparedStatement stmt, int index, MultiReadScanBatchContents contents, long sysUserID) throws SQLException {
		stmt.setLong(index++, contents.getMultiReadScanBatch().getID());
		stmt.setInt(index++, contents.getSubBatchNumber());
		stmt.setString(index++, contents.getIDCode());
		// A missing customer or distribution point is passed as id 0, which setIdOrNull writes as
		// NULL.
		setIdOrNull(stmt, index++, contents.getCustomer() == null ? 0L : contents.getCustomer().getID());
		setIdOrNull(stmt, index++, contents.getDistributionPoint() == null ? 0L : contents.getDistributionPoint().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		return index;
	}

	/**
	 * Ids of zero or below become SQL NULL typed NUMERIC; readRow turns them back into null
	 * references, since getLong returns 0 for NULL.
	 */
	private static void setIdOrNull(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatchContents contents) throws Exception {
		stmt.setLong(1, contents.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An id without a row fails with NO_DATA_FOUND rather than leaving contents unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, contents);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<MultiReadScanBatchContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// '0=0' lets the optional criteria clause always be joined with ' and '; without criteria,
		// every row of the table is read.
		String sql = "select " + FIELDS + " from MULTIREADSCANBATCHCONTENTS where 0=0" + (sqlWhere != null ? " and " + sqlWhere : "") + ORDER;
		ArrayList<MultiReadScanBatchContents> al = new ArrayList<MultiReadScanBatchContents>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers exist only when a where clause was built, so binding is skipped otherwise.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MultiReadScanBatchContents contents = new MultiReadScanBatchContents(rs.getLong(1));
				readRow(rs, contents);
				al.add(contents);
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
		if (property.equals("multiReadScanBatch") || property.equalsIgnoreCase("MULTIREADSCANBATCH_ID")) {
			return "MULTIREADSCANBATCH_ID";
		}
		if (property.equals("subBatchNumber")) {
			return "SUBBATCHNUMBER";
		}
		if (property.equals("iDCode") || property.equals("idCode")) {
			return "IDCODE";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * The contents rows of the batch, each read into an object made by the factory; flags are
	 * flag columns, each followed by the value ('Y' or 'N') the rows must have in it.
	 */
	private <C extends MultiReadScanBatchContents> List<C> contentsOf(long batchId, LongFunction<C> factory, String... flags) throws ServerArchipelException {
		List<C> list = new ArrayList<C>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder sql = new StringBuilder(SELECT_FOR_BATCH);
		// flags holds name/value pairs: names at even positions go into the SQL text, and values
		// at odd positions are bound to markers.
		for (int i = 0; i < flags.length; i += 2) {
			sql.append(" and ").append(flags[i]).append(" = ?");
		}
		try {
			stmt = Transaction.getConnection().prepareStatement(sql + ORDER);
			stmt.setLong(1, batchId);
			for (int i = 1; i < flags.length; i += 2) {
				// The value at odd position i goes to marker 2 + i/2, after the batch id at 1.
				// With three pairs, i = 1, 3 and 5 bind markers 2, 3 and 4.
				stmt.setString(2 + i / 2, flags[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The factory builds the requested subclass from the id in column 1, so each
				// getter gets a list of its own type.
				C contents = factory.apply(rs.getLong(1));
				readRow(rs, contents);
				list.add(contents);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<MultiReadFlagScanBatchContents> getBatchContentsForFlagScan(long multiReadFlagScanId) throws ServerArchipelException {
		return contentsOf(multiReadFlagScanId, MultiReadFlagScanBatchContents::new);
	}

	@Override
	public List<MultiReadInscanBatchContents> getBatchContentsForInscan(long multiReadInscanId, boolean removed) throws ServerArchipelException {
		// Keeps only rows whose removed column matches the given state.
		return contentsOf(multiReadInscanId, MultiReadInscanBatchContents::new, "removed", SqlRows.yn(removed));
	}

	@Override
	public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(long multiReadOutscanPoolId) throws ServerArchipelException {
		return contentsOf(multiReadOutscanPoolId, MultiReadOutscanPoolBatchContents::new);
	}

	@Override
	public List<MultiReadStackCheckStackContents> getBatchContentsForStackCheck(long multiReadStackCheckId, int typeOfGarment) throws ServerArchipelException {
		return contentsOf(multiReadStackCheckId, MultiReadStackCheckStackContents::new);
	}

	@Override
	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(long batchId) throws ServerArchipelException {
		return contentsOf(batchId, MultiReadInscanContinuousBatchContents::new);
	}

	@Override
	public List<MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(long batchId, boolean processed, boolean exception, boolean removed)
			throws ServerArchipelException {
		// Keeps only rows whose processed, exception and removed columns all match the given
		// states.
		return contentsOf(batchId, MultiReadOutscanBatchContentsLine::new, "processed", SqlRows.yn(processed), "exception", SqlRows.yn(exception),
				"removed", SqlRows.yn(removed));
	}

	@Override
	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(long batchId) throws ServerArchipelException {
		return contentsOf(batchId, MultiReadInscanContinuousBatchContents::new);
	}

	/**
	 * Deletes the tags of the batch except the excluded (bundle) codes, on the caller's connection.
	 */
	@Override
	public void deleteContentsForBatch(Connection conn, long batchId, ArrayList<String> excludedBundleCodes) throws ServerArchipelException {
		StringBuilder sql = new StringBuilder("delete from MULTIREADSCANBATCHCONTENTS where multireadscanbatch_id = ?");
		// A null or empty list deletes every tag of the batch. Otherwise one marker is added per
		// code, bound from position 2 in list order.
		int excluded = excludedBundleCodes == null ? 0 : excludedBundleCodes.size();
		if (excluded > 0) {
			sql.append(" and idcode not in (").append(getParams(excluded)).append(")");
		}
		PreparedStatement stmt = null;
		try {
			// Runs on conn, so the delete belongs to whatever work the caller has open on that
			// connection.
			stmt = conn.prepareStatement(sql.toString());
			stmt.setLong(1, batchId);
			for (int i = 0; i < excluded; i++) {
				stmt.setString(i + 2, excludedBundleCodes.get(i));
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Stores the tag of a virtual bundle in its batch: the row of the same code is updated, or a new
	 * row is added.
	 */
	@Override
	public void createOrUpdateContentsForVirtualBundles(MultiReadScanBatchContents contents) throws SQLException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement("select multireadscanbatchcontents_id from MULTIREADSCANBATCHCONTENTS"
					+ " where multireadscanbatch_id = ? and idcode = ?");
			stmt.setLong(1, contents.getMultiReadScanBatch().getID());
			stmt.setString(2, contents.getIDCode());
			rs = stmt.executeQuery();
			// The existing row's id is kept on contents so the update below targets that row.
			boolean exists = rs.next();
			if (exists) {
				contents.setID(rs.getLong(1));
			}
			// The lookup statement is closed before stmt is reused, and rs is cleared so the
			// finally block only has the second statement to close.
			DbUtils.close(rs, stmt);
			rs = null;
			if (exists) {
				// Update path: the values go at 1 to 7 and the found id at 8, as in store.
				stmt = conn.prepareStatement(STORE);
				int index = bindValues(stmt, 1, contents, getSysUserID());
				stmt.setLong(index, contents.getID());
			} else {
				stmt = conn.prepareStatement(CREATE);
				// Insert path: the new id is set on contents and bound at 1 before the other
				// values, as in create.
				long id = getTableNextID(conn, TABLENAME);
				contents.setID(id);
				stmt.setLong(1, id);
				bindValues(stmt, 2, contents, getSysUserID());
			}
			stmt.executeUpdate();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly(long multiReadOutscanPoolId) throws ServerArchipelException {
		return contentsOf(multiReadOutscanPoolId, MultiReadOutscanPoolBatchContents::new);
	}

	@Override
	public List<MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiReadOutscanPoolId)
			throws ServerArchipelException {
		return contentsOf(multiReadOutscanPoolId, MultiReadOutscanPoolScanAndCountBatchContents::new);
	}

	@Override
	public List<MultiReadStackCheckStackContents> getBatchContentsForStackCheckGrouped(long multiReadStackCheckId) throws ServerArchipelException {
		return contentsOf(multiReadStackCheckId, MultiReadStackCheckStackContents::new);
	}

	@Override
	public List<MultiReadStackCheckStackContents> getExceptionLinesForStackCheckGrouped(long multiReadStackCheckId) throws ServerArchipelException {
		// Only the rows flagged as exception, with 'Y' passed as the value directly.
		return contentsOf(multiReadStackCheckId, MultiReadStackCheckStackContents::new, "exception", "Y");
	}

	/**
	 * True when the code is already a tag of the batch (any sub-batch).
	 */
	@Override
	public boolean alreadyExistsScanBatchContent(long batchId, String uniqueItemcode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select 1 from MULTIREADSCANBATCHCONTENTS where multireadscanbatch_id = ? and idcode = ?");
			stmt.setLong(1, batchId);
			stmt.setString(2, uniqueItemcode);
			rs = stmt.executeQuery();
			// Any row means the code is present; the selected value itself is not read.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an error.
		return false;
	}

	@Override
	public List<MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long id) throws ServerArchipelException {
		return contentsOf(id, MultiReadExchangeCartCleanReturn::new);
	}

	@Override
	public List<MultiReadExchangeCartSoilInscans> getMultiReadExchangeSoilWeighingCollection(long id) throws ServerArchipelException {
		return contentsOf(id, MultiReadExchangeCartSoilInscans::new);
	}

	@Override
	public List<MultiReadOutscanPoolBatchContents> getContainerBatchContentsForOutscanPool(long multiReadOutscanPoolId) throws ServerArchipelException {
		return contentsOf(multiReadOutscanPoolId, MultiReadOutscanPoolBatchContents::new);
	}

	@Override
	public List<MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long multiReadOutscanPoolId) throws ServerArchipelException {
		return contentsOf(multiReadOutscanPoolId, MultiReadOutscanPoolBatchContents::new);
	}

	/**
	 * Number of different codes read in the batch.
	 */
	@Override
	public int getNoScannedBundles(long batchId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A code read more than once in the batch counts once.
			stmt = Transaction.getConnection().prepareStatement("select count(distinct idcode) from MULTIREADSCANBATCHCONTENTS where multireadscanbatch_id = ?");
			stmt.setLong(1, batchId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Fills everything except the id, which the caller sets, and the user in column 7. A NULL
	 * customer or distribution point reads as 0 and is left as null.
	 */
	private void readRow(ResultSet rs, MultiReadScanBatchContents contents) throws SQLException {
		contents.setMultiReadScanBatch(new MultiReadScanBatch(rs.getLong(2)));
		contents.setSubBatchNumber(rs.getInt(3));
		contents.setIDCode(rs.getString(4));
		long customerID = rs.getLong(5);
		contents.setCustomer(customerID > 0 ? new Customer(customerID) : null);
		long dipID = rs.getLong(6);
		contents.setDistributionPoint(dipID > 0 ? new DistributionPoint(dipID) : null);
		contents.setTimestamp(rs.getTimestamp(8));
	}
}
