package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItemMBYO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Merchandise buyout records of unique garments (table UNIQUEITEMMBYO): per garment of a wearer inventory line
 * the buyout charged from FROMDATE (up to TODATE) while ACTIVE, invoiced on INVOICELINE_ID; CHARGED
 * marks a buyout already charged otherwise.
 */
@Repository
public class PDUniqueItemMBYO extends PersistenceDelegate<UniqueItemMBYO> implements IPDUniqueItemMBYO {

	/**
	 * loadInfo and select read these columns by position 1 to 5, so their order must not change.
	 */
	private static final String COLUMNS = " m.uniqueitemmbyo_id, m.invoiceline_id, m.wearerinventory_id, m.systemuser_id, m.timestamp ";
	/** The garments of the wearer inventory line bound next. */
	private static final String ITEMS_OF_WI = "(select x.uniqueitem_id from UNIQUEITEMNONPOOL x where x.wearerinventory_id = ?)";

	public PDUniqueItemMBYO() {
		TABLENAME = "UNIQUEITEMMBYO";
		TABLENAME_ID = "UNIQUEITEMMBYO_ID";
		// Only the invoice line is written here. Garment, wearer inventory line, dates and the
		// active and charged flags are set by the insert in updateMBYO.
		CREATE = "insert into UNIQUEITEMMBYO (UNIQUEITEMMBYO_ID, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		LOAD = "select" + COLUMNS + " from UNIQUEITEMMBYO m where m.uniqueitemmbyo_id = ? ";
		STORE = "update UNIQUEITEMMBYO set INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMMBYO_ID = ? ";
		REMOVE = "delete from UNIQUEITEMMBYO where UNIQUEITEMMBYO_ID = ? ";
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemMBYO m, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_UNIQUEITEMMBYO");
		DbUtils.bind(stmt, id, m.getInvoiceLine() != null ? Long.valueOf(m.getInvoiceLine().getID()) : null, sysUserID, now());
		stmt.executeUpdate();
		m.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemMBYO m, long sysUserID) throws Exception {
		DbUtils.bind(stmt, m.getInvoiceLine() != null ? Long.valueOf(m.getInvoiceLine().getID()) : null, sysUserID, now(), m.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemMBYO m) throws Exception {
		stmt.setLong(1, m.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			long line = rs.getLong(2);
			// A null invoice line, read as 0, leaves the record without a line.
			m.setInvoiceLine(line > 0 ? new InvoiceLineProduct(line) : null);
			m.setSystemUserID(rs.getLong(4));
			m.setTimestamp(rs.getTimestamp(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The records with their wearer inventory line (second value), in the order of the query. */
	private ArrayList<Object[]> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from UNIQUEITEMMBYO m " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemMBYO m = new UniqueItemMBYO(rs.getLong(1));
				long line = rs.getLong(2);
				m.setInvoiceLine(line > 0 ? new InvoiceLineProduct(line) : null);
				m.setSystemUserID(rs.getLong(4));
				m.setTimestamp(rs.getTimestamp(5));
				// The wearer inventory ID is stored as a Long in the second slot;
				// getLinesToInvoice casts it back to Long.
				list.add(new Object[] { m, Long.valueOf(rs.getLong(3)) });
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The records of one wearer inventory line: condition "wearerInventory" (its ID); all without it. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField("wearerInventory");
		// The condition value must be a Number.
		Long wiID = co == null || co.value == null ? null : Long.valueOf(((Number) co.value).longValue());
		ArrayList list = new ArrayList();
		for (Object[] r : select("where (? is null or m.wearerinventory_id = ?) order by m.uniqueitemmbyo_id", wiID, wiID)) {
			list.add(r[0]);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	private int exec(String sql, Object... values) throws ServerArchipelException {
		try {
			return UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// If handle returns, the statement counts as having changed no row.
			return 0;
		}
	}

	/**
	 * The active records not invoiced yet of the customer's wearer inventory lines (first argument:
	 * the customer) whose buyout started on or before the date, per wearer inventory line.
	 */
	@Override
	public Map<WearerInventory, ArrayList<UniqueItemMBYO>> getLinesToInvoice(long customerID, Date date) throws ServerArchipelException {
		Map<WearerInventory, ArrayList<UniqueItemMBYO>> result = new LinkedHashMap<WearerInventory, ArrayList<UniqueItemMBYO>>();
		// The date is bound before the customer, following the order of the placeholders. The sort
		// by wearer inventory line keeps each line's records together, and the LinkedHashMap keeps
		// the lines in query order.
		for (Object[] r : select("where m.active = 'Y' and m.invoiceline_id is null and m.fromdate <= ? and m.wearerinventory_id in (select wi.wearerinventory_id"
				+ " from WEARERINVENTORY wi join WEAREREMPLOYMENT we on we.weareremployment_id = wi.weareremployment_id join WEARER w on w.wearer_id = we.wearer_id"
				+ " where w.customer_id = ?) order by m.wearerinventory_id, m.uniqueitemmbyo_id", date, customerID)) {
			// A new WearerInventory is built for each row, so records share a key only as far as
			// WearerInventory equality allows.
			WearerInventory wi = new WearerInventory(((Long) r[1]).longValue());
			ArrayList<UniqueItemMBYO> lines = result.get(wi);
			if (lines == null) {
				lines = new ArrayList<UniqueItemMBYO>();
				result.put(wi, lines);
			}
			lines.add((UniqueItemMBYO) r[0]);
		}
		return result;
	}

	/** The records put on an invoice line get that line. */
	@Override
	public void updateMBYOInvoiceLine(ArrayList<UniqueItemMBYO> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (UniqueItemMBYO m : lines) {
			exec("update UNIQUEITEMMBYO set invoiceline_id = ?, systemuser_id = ?, timestamp = ? where UNIQUEITEMMBYO_id = ?",
					m.getInvoiceLine() != null ? Long.valueOf(m.getInvoiceLine().getID()) : null, getSysUserID(), now(), m.getID());
		}
	}

	/** The records of the wearer inventory line not invoiced yet and starting from the date on are deleted. */
	@Override
	public void deleteAllMBYOforWinv(long wearerInventoryID, Date fromDate) throws ServerArchipelException {
		// A null fromDate deletes every record of the line that has not been invoiced. Invoiced
		// records are never deleted.
		exec("delete from UNIQUEITEMMBYO where wearerinventory_id = ? and invoiceline_id is null and (? is null or fromdate >= ?)", wearerInventoryID, fromDate, fromDate);
	}

	/**
	 * The records of the wearer inventory line not invoiced yet and starting from the second date on
	 * move to start at the first date; the last argument marks them charged.
	 */
	@Override
	public void updateAllMBYOforWinv(long wearerInventoryID, Date newFromDate, Date fromDate, boolean charged) throws ServerArchipelException {
		// A null fromDate moves every record of the line that has not been invoiced.
		exec("update UNIQUEITEMMBYO set fromdate = ?, charged = ?, systemuser_id = ?, timestamp = ? where wearerinventory_id = ? and invoiceline_id is null"
				+ " and (? is null or fromdate >= ?)", newFromDate, charged ? "Y" : "N", getSysUserID(), now(), wearerInventoryID, fromDate, fromDate);
	}

	/**
	 * Activates (or deactivates) the buyout of every garment of the wearer inventory line from the
	 * date on, up to the end date: existing records not invoiced yet (also the invoiced ones with
	 * force) are updated, garments without a record get one.
	 */
	@Override
	public void updateMBYO(long wearerInventoryID, Date fromDate, Date toDate, boolean activate, boolean force) throws ServerArchipelException {
		// With force "Y" the invoiced records are updated as well. Only records of this line are
		// touched.
		exec("update UNIQUEITEMMBYO set fromdate = ?, todate = ?, active = ?, systemuser_id = ?, timestamp = ? where wearerinventory_id = ? and (? = 'Y' or invoiceline_id is null)",
				fromDate, toDate, activate ? "Y" : "N", getSysUserID(), now(), wearerInventoryID, force ? "Y" : "N");
		// A record is added only for garments that have no record at all, on any line. A garment
		// already recorded under another wearer inventory line keeps that record unchanged and
		// gets no second one. The sequence is drawn once for each inserted row.
		exec("insert into UNIQUEITEMMBYO (UNIQUEITEMMBYO_id, UNIQUEITEM_ID, wearerinventory_id, fromdate, todate, active, charged, systemuser_id, timestamp)"
				+ " select nextval('SEQ_UNIQUEITEMMBYO'), x.uniqueitem_id, x.wearerinventory_id, ?, ?, ?, 'N', ?, ? from UNIQUEITEMNONPOOL x where x.wearerinventory_id = ?"
				+ " and not exists (select 1 from UNIQUEITEMMBYO m where m.uniqueitem_id = x.uniqueitem_id)", fromDate, toDate, activate ? "Y" : "N", getSysUserID(), now(), wearerInventoryID);
	}

	/** The records not invoiced yet of the garments replaced on the work order are deleted. */
	@Override
	public void deleteAllMBYOforReplacementWorkOrder(long workOrderID) throws ServerArchipelException {
		// Garments are tied to the work order through their replacement work order line. Invoiced
		// records are kept.
		exec("delete from UNIQUEITEMMBYO where invoiceline_id is null and uniqueitem_id in (select x.uniqueitem_id from UNIQUEITEMNONPOOL x join WORKORDERLINE wol"
				+ " on wol.workorderline_id = x.replacementworkorderline_id where wol.workorder_id = ?)", workOrderID);
	}
}
