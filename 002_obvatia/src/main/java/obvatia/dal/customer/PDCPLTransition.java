/*
 * Maps CPLTransition records, each linking an old and a new standard delivery line, to the
 * CPLTRANSITION table, whose key is that pair of line IDs. The constructor registers insert,
 * update, delete, single-row and locking statements for the base class. loadInfo and createOrStore
 * bind parameters to those statements, while getCollection builds its own filtered query. Apart
 * from the key, only the system user and timestamp of the last write are stored.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CPLTransition;
import obvatia.bl.customer.StandardDeliveryLine;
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
public final class PDCPLTransition extends PersistenceDelegate<CPLTransition> implements IPDCPLTransition {

	/**
	 * Every keyed statement lists OLDSTANDARDDELIVERYLINE_ID before NEWSTANDARDDELIVERYLINE_ID,
	 * and the binding code relies on that order.
	 */
	public PDCPLTransition() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			int index;
			String sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);
			// Because the select ends in where 0=0, any criteria are simply appended with AND.
			if (sqlWhere != null)
				sqlStatement += (" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			// index returns to 1 on each row, and the four columns are read in select order: old
			// line, new line, user, timestamp.
			for (index = 1; rs.next(); index = 1) {
				CPLTransition cpltransition = new CPLTransition();

				// Only the line IDs come back from the query, so each delivery line is built from
				// its ID alone.
				cpltransition.setOldStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(index++)));

				cpltransition.setNewStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(index++)));

				cpltransition.setSystemUserID(rs.getLong(index++));
				cpltransition.setTimestamp(rs.getTimestamp(index++));

				al.add(cpltransition);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CPLTransition po) throws Exception {
		// LOAD SQL OPERATION
		int index = 1;

		CPLTransition cpltransition = po;
		ResultSet rs = null;

		try {
			// The key pair fills the two placeholders of the single-row query; a missing row
			// raises SQLException with ExceptionHandlerServer.NO_DATA_FOUND as its vendor code
			// instead of leaving the object unchanged.
			stmt.setLong(1, cpltransition.getOldStandardDeliveryLine().getID());
			stmt.setLong(2, cpltransition.getNewStandardDeliveryLine().getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				cpltransition.setSystemUserID(rs.getLong(index++));
				cpltransition.setTimestamp(rs.getTimestamp(index++));
			} else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(CPLTransition po) throws ServerArchipelException {
		CPLTransition cpltransition = po;
	}

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;

		int index = 1;

		CPLTransition cpltransition = (CPLTransition) po;

		// The insert columns and the update placeholders share one order (user, timestamp, old ID,
		// new ID), so the same binding serves both create and store.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, cpltransition.getOldStandardDeliveryLine().getID());
		stmt.setLong(index++, cpltransition.getNewStandardDeliveryLine().getID());

		int rows = stmt.executeUpdate();
		// For store, zero affected rows means no row has this key pair, which is reported as
		// NO_DATA_FOUND; create always returns 0.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, CPLTransition po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CPLTransition po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return " select OLDSTANDARDDELIVERYLINE_ID, NEWSTANDARDDELIVERYLINE_ID, SYSTEMUSER_ID, TIMESTAMP "
				+ " from CPLTRANSITION "
				+ " where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select SYSTEMUSER_ID, TIMESTAMP "
				+ " from CPLTRANSITION "
				+ " where OLDSTANDARDDELIVERYLINE_ID = ? and NEWSTANDARDDELIVERYLINE_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into CPLTRANSITION "
				+ " (SYSTEMUSER_ID, TIMESTAMP, OLDSTANDARDDELIVERYLINE_ID, NEWSTANDARDDELIVERYLINE_ID "
				+ ") "
				+ " values ( " + getParams(4) + " )";
	}

	private static String getSQLUpdate() {
		return " update CPLTRANSITION "
				+ " set "
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where OLDSTANDARDDELIVERYLINE_ID = ? and NEWSTANDARDDELIVERYLINE_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CPLTRANSITION where OLDSTANDARDDELIVERYLINE_ID = ? and NEWSTANDARDDELIVERYLINE_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// Uses the same key as the single-row query, with FOR UPDATE to lock the row while its
		// user and timestamp are read.
		return " select SYSTEMUSER_ID, TIMESTAMP from CPLTRANSITION where OLDSTANDARDDELIVERYLINE_ID = ? and NEWSTANDARDDELIVERYLINE_ID = ? for update ";
	}
}
