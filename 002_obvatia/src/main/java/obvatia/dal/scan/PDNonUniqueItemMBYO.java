package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.NonUniqueItemMBYO;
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
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Merchandise buyout records of non-unique garments (table NONUNIQUEITEMMBYO): per garment of a wearer inventory line
 * the buyout charged from FROMDATE (up to TODATE) while ACTIVE, invoiced on INVOICELINE_ID; CHARGED
 * marks a buyout already charged otherwise.
 */
@Repository
public class PDNonUniqueItemMBYO extends PersistenceDelegate<NonUniqueItemMBYO> implements IPDNonUniqueItemMBYO {

	/**
	 * Read by position: the loaders take the key, invoice line, user and timestamp from 1, 2, 4
	 * and 5, and only select also reads the wearer inventory line from 3. Changing the order here
	 * means changing those reads.
	 */
	private static final String COLUMNS = " m.nonuniqueitemmbyo_id, m.invoiceline_id, m.wearerinventory_id, m.systemuser_id, m.timestamp ";
	/** The garments of the wearer inventory line bound next. */
	private static final String ITEMS_OF_WI = "(select x.nonuniqueitem_id from NONUNIQUEITEM x where x.wearerinventory_id = ?)";

	public PDNonUniqueItemMBYO() {
		TABLENAME = "NONUNIQUEITEMMBYO";
		TABLENAME_ID = "NONUNIQUEITEMMBYO_ID";
		// Create binds the four values in this column order and sets no other column.
		CREATE = "insert into NONUNIQUEITEMMBYO (NONUNIQUEITEMMBYO_ID, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		LOAD = "select" + COLUMNS + " from NONUNIQUEITEMMBYO m where m.nonuniqueitemmbyo_id = ? ";
		STORE = "update NONUNIQUEITEMMBYO set INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEMMBYO_ID = ? ";
		REMOVE = "delete from NONUNIQUEITEMMBYO where NONUNIQUEITEMMBYO_ID = ? ";
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	@Override
	public long create(PreparedStatement stmt, NonUniqueItemMBYO m, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_NONUNIQUEITEMMBYO");
		// A record without an invoice line is stored with a null INVOICELINE_ID, which the other
		// queries take as not invoiced yet.
		DbUtils.bind(stmt, id, m.getInvoiceLine() != null ? Long.valueOf(m.getInvoiceLine().getID()) : null, sysUserID, now());
		stmt.executeUpdate();
		m.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, NonUniqueItemMBYO m, long sysUserID) throws Exception {
		DbUtils.bind(stmt, m.getInvoiceLine() != null ? Long.valueOf(m.getInvoiceLine().getID()) : null, sysUserID, now(), m.getID());
		// No row updated means the record is gone, and throwing here keeps a store from passing
		// silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NonUniqueItemMBYO m) throws Exception {
		stmt.setLong(1, m.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			long line = rs.getLong(2);
			// getLong gives 0 for a null column, so 0 and null both read as no invoice line.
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
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from NONUNIQUEITEMMBYO m " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				NonUniqueItemMBYO m = new NonUniqueItemMBYO(rs.getLong(1));
				long line = rs.getLong(2);
				m.setInvoiceLine(line > 0 ? new InvoiceLineProduct(line) : null);
				m.setSystemUserID(rs.getLong(4));
				m.setTimestamp(rs.getTimestamp(5));
				// The wearer inventory ID travels beside the record. A null column arrives as 0.
				list.add(new Object[] { m, Long.valueOf(rs.getLong(3)) });
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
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
		// Any numeric condition value is accepted. A missing condition or value selects every
		// record.
		Long wiID = co == null || co.value == null ? null : Long.valueOf(((Number) co.value).longValue());
		ArrayList list = new ArrayList();
		// The ID is bound twice, once per placeholder. When it is null, the first test matches
		// every row.
		for (Object[] r : select("where (? is null or m.wearerinventory_id = ?) order by m.nonuniqueitemmbyo_id", wiID, wiID)) {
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
			// When the handler returns, the statement counts as having changed no rows.
			return 0;
		}
	}

	/**
	 * The active records not invoiced yet of the customer's wearer inventory lines (first argument:
	 * the customer) whose buyout started on or before the date, per wearer inventory line.
	 */
	@Override
	public HashMap<WearerInventory, ArrayList<NonUniqueItemMBYO>> getLinesToInvoice(long customerID, Date date) throws ServerArchipelException {
		HashMap<WearerInventory, ArrayList<NonUniqueItemMBYO>> result = new HashMap<WearerInventory, ArrayList<NonUniqueItemMBYO>>();
		// Ordering by wearer inventory line keeps each line's records in key order within their
		// list. Each row builds a new WearerInventory, so records share a list only if that class
		// compares by ID. Values are bound in placeholder order: the date first, then the
		// customer.
		for (Object[] r : select("where m.active = 'Y' and m.invoiceline_id is null and m.fromdate <= ? and m.wearerinventory_id in (select wi.wearerinventory_id"
				+ " from WEARERINVENTORY wi join WEAREREMPLOYMENT we on we.weareremployment_id = wi.weareremployment_id join WEARER w on w.wearer_id = we.wearer_id"
				+ " where w.customer_id = ?) order by m.wearerinventory_id, m.nonuniqueitemmbyo_id", date, customerID)) {
			WearerInventory wi = new WearerInventory(((Long) r[1]).longValue());
			ArrayList<NonUniqueItemMBYO> lines = result.get(wi);
			if (lines == null) {
				lines = new ArrayList<NonUniqueItemMBYO>();
				result.put(wi, lines);
			}
			lines.add((NonUniqueItemMBYO) r[0]);
		}
		return result;
	}

	/** The records put on an invoice line get that line. */
	@Override
	public void updateMBYOInvoiceLine(ArrayList<NonUniqueItemMBYO> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (NonUniqueItemMBYO m : lines) {
			// A record whose invoice line is null is set back to not invoiced.
			exec("update NONUNIQUEITEMMBYO set invoiceline_id = ?, systemuser_id = ?, timestamp = ? where NONUNIQUEITEMMBYO_id = ?",
					m.getInvoiceLine() != null ? Long.valueOf(m.getInvoiceLine().getID()) : null, getSysUserID(), now(), m.getID());
		}
	}

	/** The records of the wearer inventory line not invoiced yet and starting from the date on are deleted. */
	@Override
	public void deleteAllMBYOforWinv(long wearerInventoryID, Date fromDate) throws ServerArchipelException {
		// A null date deletes every record of the line not invoiced yet. Invoiced records are
		// always kept.
		exec("delete from NONUNIQUEITEMMBYO where wearerinventory_id = ? and invoiceline_id is null and (? is null or fromdate >= ?)", wearerInventoryID, fromDate, fromDate);
	}

	/**
	 * The records of the wearer inventory line not invoiced yet and starting from the second date on
	 * move to start at the first date; the last argument marks them charged.
	 */
	@Override
	public void updateAllMBYOforWinv(long wearerInventoryID, Date newFromDate, Date fromDate, boolean charged) throws ServerArchipelException {
		// As with deletion, a null second date moves every record not invoiced yet, while invoiced
		// ones keep their start.
		exec("update NONUNIQUEITEMMBYO set fromdate = ?, charged = ?, systemuser_id = ?, timestamp = ? where wearerinventory_id = ? and invoiceline_id is null"
				+ " and (? is null or fromdate >= ?)", newFromDate, charged ? "Y" : "N", getSysUserID(), now(), wearerInventoryID, fromDate, fromDate);
	}

	/**
	 * Activates (or deactivates) the buyout of every garment of the wearer inventory line from the
	 * date on, up to the end date, marked charged with the last argument: existing records not
	 * invoiced yet are updated, garments without a record get one.
	 */
	@Override
	public void updateMBYO(long wearerInventoryID, Date fromDate, Date toDate, boolean activate, boolean force) throws ServerArchipelException {
		// Records already invoiced are left as they are, and the insert below then covers garments
		// that have no record at all. A garment whose only records are invoiced gets neither an
		// update nor a new record, because the exists test looks at records of any invoice state
		// and of any wearer inventory line.
		exec("update NONUNIQUEITEMMBYO set fromdate = ?, todate = ?, active = ?, charged = ?, systemuser_id = ?, timestamp = ? where wearerinventory_id = ?"
				+ " and invoiceline_id is null", fromDate, toDate, activate ? "Y" : "N", force ? "Y" : "N", getSysUserID(), now(), wearerInventoryID);
		// Each inserted row draws its own key from the sequence. The values repeat the update's,
		// so both steps leave the same dates and flags.
		exec("insert into NONUNIQUEITEMMBYO (NONUNIQUEITEMMBYO_id, NONUNIQUEITEM_ID, wearerinventory_id, fromdate, todate, active, charged, systemuser_id, timestamp)"
				+ " select nextval('SEQ_NONUNIQUEITEMMBYO'), x.nonuniqueitem_id, x.wearerinventory_id, ?, ?, ?, ?, ?, ? from NONUNIQUEITEM x where x.wearerinventory_id = ?"
				+ " and not exists (select 1 from NONUNIQUEITEMMBYO m where m.nonuniqueitem_id = x.nonuniqueitem_id)", fromDate, toDate, activate ? "Y" : "N",
				force ? "Y" : "N", getSysUserID(), now(), wearerInventoryID);
	}

	/** The records not invoiced yet of the garments replaced on the work order are deleted. */
	@Override
	public void deleteAllMBYOforReplacementWorkOrder(long workOrderID) throws ServerArchipelException {
		// Only records not invoiced yet are removed. The garments are found through the work order
		// lines that name them as replacement.
		exec("delete from NONUNIQUEITEMMBYO where invoiceline_id is null and nonuniqueitem_id in (select x.nonuniqueitem_id from NONUNIQUEITEM x join WORKORDERLINE wol"
				+ " on wol.workorderline_id = x.replacementworkorderline_id where wol.workorder_id = ?)", workOrderID);
	}

	/** Whether a customer of the plant has an active buyout of a non-unique garment not charged yet. */
	@Override
	public boolean hasMBYONotCharged(long plantId) throws ServerArchipelException {
		try {
			// A null CHARGED counts as not charged.
			return UniqueItemPDHelper.firstLong("select count(*) from NONUNIQUEITEMMBYO m join WEARERINVENTORY wi on wi.wearerinventory_id = m.wearerinventory_id"
					+ " join WEAREREMPLOYMENT we on we.weareremployment_id = wi.weareremployment_id join WEARER w on w.wearer_id = we.wearer_id"
					+ " join CUSTOMER c on c.customer_id = w.customer_id join BUSINESSUNIT bu on bu.businessunit_id = c.defaultbusinessunit_id"
					+ " where bu.plant_id = ? and m.active = 'Y' and nvl(m.charged, 'N') = 'N' and m.invoiceline_id is null", 0, plantId) > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// A handled error reports no uncharged buyout.
			return false;
		}
	}
}
