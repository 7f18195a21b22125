/*
 * Reads and writes overuse history rows through the inherited CREATE, LOAD, STORE and REMOVE
 * statements, and marks them invoiced or finds the ones still to invoice. The constructor's
 * statements and the bind order in create and store must stay in step. The columns loaded by LOAD
 * and both collection queries are in COLUMNS, and read maps them back by position.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.PackingNoteLine;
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
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Overuse history (table OVERUSEHISTORY): the quantity a wearer took over the allowance on a packing
 * note line, charged on the next invoice. INVOICEHEADER_ID is set once it is invoiced.
 */
@Repository
public class PDOveruseHistory extends PersistenceDelegate<OveruseHistory> implements IPDOveruseHistory {

	/**
	 * The six columns here are read by position: read takes columns 2 to 6, and column 1, the id,
	 * is read by the caller. weareremployment_id and invoiceheader_id are not listed, so loaded
	 * histories never carry them.
	 */
	private static final String COLUMNS = " oh.overusehistory_id, oh.productlistperdistrpoint_id, oh.packingnoteline_id, oh.overuseqty,"
			+ " oh.systemuser_id, oh.timestamp ";

	public PDOveruseHistory() {
		TABLENAME = "OVERUSEHISTORY";
		TABLENAME_ID = "OVERUSEHISTORY_ID";
		// getParams(7) matches the seven values bound in create, in this column order.
		CREATE = "insert into OVERUSEHISTORY (overusehistory_id, productlistperdistrpoint_id, packingnoteline_id, overuseqty, systemuser_id, timestamp, weareremployment_id)"
				+ " values (" + getParams(7) + ")";
		LOAD = "select" + COLUMNS + "from OVERUSEHISTORY oh where oh.overusehistory_id = ? ";
		// Leaves weareremployment_id and invoiceheader_id as they are; only setLinesToInvoiced
		// writes the invoice.
		STORE = "update OVERUSEHISTORY set productlistperdistrpoint_id = ?, packingnoteline_id = ?, overuseqty = ?, systemuser_id = ?, timestamp = ?"
				+ " where overusehistory_id = ? ";
		REMOVE = "delete from OVERUSEHISTORY where overusehistory_id = ? ";
	}

	/**
	 * Gives null for a missing object or one with an id of 0 or less, so the column is written as
	 * SQL NULL rather than 0.
	 */
	private static Long idOf(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	public long create(PreparedStatement stmt, OveruseHistory h, long sysUserID) throws Exception {
		// The id comes from the sequence and is set on the object only after the insert runs, so a
		// failed insert leaves the object's id unchanged.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_OVERUSEHISTORY");
		DbUtils.bind(stmt, id, idOf(h.getPLPD()), idOf(h.getPackingNoteLine()), h.getOveruseQty(), sysUserID, new Timestamp(System.currentTimeMillis()),
				idOf(h.getWearerEmployment()));
		stmt.executeUpdate();
		h.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OveruseHistory h, long sysUserID) throws Exception {
		DbUtils.bind(stmt, idOf(h.getPLPD()), idOf(h.getPackingNoteLine()), h.getOveruseQty(), sysUserID, new Timestamp(System.currentTimeMillis()), h.getID());
		// No updated row means the id does not exist, and this is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OveruseHistory h) throws Exception {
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

	private static void read(ResultSet rs, OveruseHistory h) throws SQLException {
		// getLong gives 0 for SQL NULL, so a NULL productlistperdistrpoint_id becomes a null PLPD
		// rather than an object with id 0.
		long id = rs.getLong(2);
		h.setPLPD(id > 0 ? new ProductListPerDistributionPoint(id) : null);
		id = rs.getLong(3);
		h.setPackingNoteLine(id > 0 ? new PackingNoteLine(id) : null);
		h.setOveruseQty(rs.getInt(4));
		h.setSystemUserID(rs.getLong(5));
		h.setTimestamp(rs.getTimestamp(6));
	}

	/** Each history of the list gets the invoice; its packing note line is kept as the invoice set it. */
	@Override
	public void setLinesToInvoiced(ArrayList<OveruseHistory> overuseHistories, InvoiceHeader invoice) throws ServerArchipelException {
		for (OveruseHistory h : overuseHistories) {
			// Runs one update per history. coalesce keeps the stored packing note line when the
			// history has none; a history whose packing note line is null or has id 0 keeps its
			// database value.
			execute("update OVERUSEHISTORY set invoiceheader_id = ?, packingnoteline_id = coalesce(?, packingnoteline_id), systemuser_id = ?, timestamp = ?"
					+ " where overusehistory_id = ?", invoice.getID(), idOf(h.getPackingNoteLine()), getSysUserID(), new Timestamp(System.currentTimeMillis()),
					h.getID());
		}
	}

	/** The histories not invoiced yet of the wearer employments, keyed by their packing note line. */
	@Override
	public HashMap<Long, OveruseHistory> getAllOveruseHistoryToInvoice(ArrayList<Long> wearerIds) throws ServerArchipelException {
		HashMap<Long, OveruseHistory> map = new HashMap<Long, OveruseHistory>();
		// Null or empty input returns an empty map without a query, because "in ()" would be
		// invalid SQL.
		if (wearerIds == null || wearerIds.isEmpty()) {
			return map;
		}
		StringBuilder marks = new StringBuilder();
		// Builds one marker per id, e.g. three ids give "?, ?, ?", bound in list order below.
		for (int i = 0; i < wearerIds.size(); i++) {
			marks.append(i == 0 ? "?" : ", ?");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from OVERUSEHISTORY oh where oh.invoiceheader_id is null"
					+ " and oh.packingnoteline_id is not null and oh.weareremployment_id in (" + marks + ") order by oh.overusehistory_id");
			DbUtils.bind(stmt, wearerIds.toArray());
			rs = stmt.executeQuery();
			while (rs.next()) {
				OveruseHistory h = new OveruseHistory(rs.getLong(1));
				read(rs, h);
				// Rows come in ascending id order, so when two histories share a packing note
				// line, the one with the higher id stays in the map.
				map.put(Long.valueOf(h.getPackingNoteLine().getID()), h);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return map;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A blank or absent where clause leaves out both the where keyword and the binding, and
		// all rows are returned by id.
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from OVERUSEHISTORY oh"
					+ (where == null || where.trim().length() == 0 ? "" : " where " + where) + " order by oh.overusehistory_id");
			if (where != null && where.trim().length() > 0) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				OveruseHistory h = new OveruseHistory(rs.getLong(1));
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
		return getCollection(sc);
	}

	private void execute(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
