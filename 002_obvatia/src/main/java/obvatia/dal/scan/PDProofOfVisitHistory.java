/*
 * Stores and reads proof-of-visit rows. The constructor builds the SQL from one column list,
 * create takes its key from a sequence, and read fills columns 2 to 8 once the caller has set the
 * key. getCollection returns rows in visit-time order.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Proof of visit (table PROOFOFVISITHISTORY): the driver's visit of a distribution point at a stop,
 * with the barcode scanned (or typed) there. A distribution point has one row per visit time
 * (unique key DISTRIBUTIONPOINT_LINK_ID, VISITDATETIME).
 */
@Repository
public class PDProofOfVisitHistory extends PersistenceDelegate<ProofOfVisitHistory> implements IPDProofOfVisitHistory {

	private static final String COLUMNS = " pvh.proofofvisithistory_id, pvh.barcode, pvh.distributionpoint_link_id, pvh.scanned, pvh.stop_id, pvh.visitdatetime,"
			+ " pvh.systemuser_id, pvh.timestamp ";

	public PDProofOfVisitHistory() {
		TABLENAME = "PROOFOFVISITHISTORY";
		TABLENAME_ID = "PROOFOFVISITHISTORY_ID";
		// 8 placeholders, one per entry of COLUMNS with the pvh prefix removed.
		CREATE = "insert into PROOFOFVISITHISTORY (" + COLUMNS.replace("pvh.", "") + ") values (" + getParams(8) + ")";
		LOAD = "select" + COLUMNS + " from PROOFOFVISITHISTORY pvh where pvh.proofofvisithistory_id = ? ";
		// The distribution point link and the visit time are not in the update, so they keep the
		// values written by create.
		STORE = "update PROOFOFVISITHISTORY set barcode = ?, scanned = ?, stop_id = ?, systemuser_id = ?, timestamp = ? where proofofvisithistory_id = ? ";
		REMOVE = "delete from PROOFOFVISITHISTORY where proofofvisithistory_id = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, ProofOfVisitHistory h, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_PROOFOFVISITHISTORY");
		// Values follow COLUMNS; a missing link or stop is passed as null and the scanned flag as
		// Y or N. The visit time is passed as the object holds it, with no default.
		DbUtils.bind(stmt, id, h.getBarcode(), h.getDistributionPointLink() != null ? Long.valueOf(h.getDistributionPointLink().getID()) : null, h.isScanned() ? "Y" : "N",
				h.getStop() != null ? Long.valueOf(h.getStop().getID()) : null, h.getVisitDateTime(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		h.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProofOfVisitHistory h, long sysUserID) throws Exception {
		DbUtils.bind(stmt, h.getBarcode(), h.isScanned() ? "Y" : "N", h.getStop() != null ? Long.valueOf(h.getStop().getID()) : null, sysUserID,
				new Timestamp(System.currentTimeMillis()), h.getID());
		// No updated row means the ID is not in the table; NO_DATA_FOUND is raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProofOfVisitHistory h) throws Exception {
		// The ID is bound before the try, so a failure here leaves no result set to close.
		stmt.setLong(1, h.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, h);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, ProofOfVisitHistory h) throws SQLException {
		h.setBarcode(rs.getString(2));
		// getLong returns 0 for SQL NULL, so both NULL and 0 give no link; the stop below is read
		// the same way.
		long id = rs.getLong(3);
		h.setDistributionPointLink(id > 0 ? new DistributionPointLink(id) : null);
		// Anything but Y, NULL included, reads as not scanned.
		h.setScanned("Y".equals(rs.getString(4)));
		id = rs.getLong(5);
		h.setStop(id > 0 ? new Stop(id) : null);
		h.setVisitDateTime(rs.getTimestamp(6));
		h.setSystemUserID(rs.getLong(7));
		h.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = getSQLWhere(sc);
			// Null or blank criteria leave out the where part and the binding.
			boolean hasWhere = where != null && where.trim().length() > 0;
			// Visits with the same time are ordered by key.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from PROOFOFVISITHISTORY pvh" + (hasWhere ? " where " + where : "")
					+ " order by pvh.visitdatetime, pvh.proofofvisithistory_id");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProofOfVisitHistory h = new ProofOfVisitHistory(rs.getLong(1));
				read(rs, h);
				list.add(h);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Same query and ordering as getCollection.
		return getCollection(sc);
	}
}
