/*
 * Reads and writes repair and variable-service lines in REPAIRHISTORY through the
 * PersistenceDelegate base. The constructor fills the SQL templates, and create, store and
 * loadInfo bind and run them. read maps one row by column position onto a RepairHistory whose
 * linked objects carry only their IDs. Queries go through the private select, which appends a
 * clause to the shared column list, so every row has the layout read expects. Invoicing takes two
 * steps: getLinesToInvoice picks status 0 lines, then setLinesToInvoiced moves them to status 2
 * with the invoice ID. getRepairHistoryForOutOfCirculation builds an unsaved line in memory.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemNonPool;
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
import java.util.Calendar;

import org.springframework.stereotype.Repository;

/**
 * Repairs and variable services registered on garments (table REPAIRHISTORY). STATUS 0 = to be
 * invoiced, 1 = not charged, 2 = invoiced (INVOICEHEADER_ID set).
 */
@Repository
public class PDRepairHistory extends PersistenceDelegate<RepairHistory> implements IPDRepairHistory {

	/**
	 * Status values used in SQL binds; the not-charged value 1 appears only as a literal in
	 * getRepairHistoryForOutOfCirculation.
	 */
	private static final int STATUS_TO_INVOICE = 0;
	private static final int STATUS_INVOICED = 2;

	/**
	 * The order here fixes the positions read uses (1 = id up to 23 = timestamp) and the bind
	 * order in create, so adding or moving a column means changing all three together.
	 */
	private static final String COLUMNS = " rh.repairhistory_id, rh.repairtype_id, rh.uniqueitem_id, rh.primaryid, rh.customer_link_id, rh.weareremployment_id,"
			+ " rh.distributionpoint_id, rh.product_id, rh.businessunit_id, rh.repairdate, rh.year, rh.week, rh.day, rh.quantity, rh.minutes, rh.priceperminute,"
			+ " rh.unitprice, rh.amount, rh.customerowned, rh.status, rh.invoiceheader_id, rh.systemuser_id, rh.timestamp ";

	public PDRepairHistory() {
		TABLENAME = "REPAIRHISTORY";
		TABLENAME_ID = "REPAIRHISTORY_ID";
		// Stripping the rh. alias turns the select list into the insert column list, and
		// getParams(23) must match those 23 columns.
		CREATE = "insert into REPAIRHISTORY (" + COLUMNS.replace("rh.", "") + ") values (" + getParams(23) + ")";
		LOAD = "select" + COLUMNS + " from REPAIRHISTORY rh where rh.repairhistory_id = ? ";
		// Only quantities, prices, status and audit fields can change after creation; links, date
		// and invoice header stay as inserted.
		STORE = "update REPAIRHISTORY set quantity = ?, minutes = ?, priceperminute = ?, unitprice = ?, amount = ?, status = ?, systemuser_id = ?, timestamp = ?"
				+ " where repairhistory_id = ? ";
		REMOVE = "delete from REPAIRHISTORY where repairhistory_id = ? ";
	}

	/**
	 * Maps a missing object, or one not yet saved (ID 0 or below), to null so the foreign-key
	 * column is written as SQL NULL; an object with ID 42 gives 42.
	 */
	private static Long idOf(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	public long create(PreparedStatement stmt, RepairHistory h, long sysUserID) throws Exception {
		// The ID comes from SEQ_REPAIRHISTORY on the current transaction's connection before the
		// insert, and is set on h only after executeUpdate returns.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_REPAIRHISTORY");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Values follow COLUMNS order; a missing repair date falls back to the same now used for
		// the audit timestamp, and the invoice header is always null on insert.
		DbUtils.bind(stmt, id, idOf(h.getRepairType()), idOf(h.getUniqueItem()), h.getPrimaryID(), idOf(h.getCustomer()), idOf(h.getWearerEmployment()),
				idOf(h.getDistributionPoint()), idOf(h.getProduct()), idOf(h.getBusinessUnit()), h.getRepairDate() != null ? h.getRepairDate() : now, h.getYear(),
				h.getWeek(), h.getDay(), h.getQuantity(), h.getMinutes(), h.getPricePerMinute(), h.getUnitPrice(), h.getAmount(), h.isCustomerOwned() ? "Y" : "N",
				h.getStatus(), null, sysUserID, now);
		stmt.executeUpdate();
		h.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RepairHistory h, long sysUserID) throws Exception {
		DbUtils.bind(stmt, h.getQuantity(), h.getMinutes(), h.getPricePerMinute(), h.getUnitPrice(), h.getAmount(), h.getStatus(), sysUserID,
				new Timestamp(System.currentTimeMillis()), h.getID());
		// Zero updated rows means the ID does not exist, and this is reported as NO_DATA_FOUND
		// rather than ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RepairHistory h) throws Exception {
		stmt.setLong(1, h.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An unknown ID raises NO_DATA_FOUND; only the ResultSet is closed here, not the
			// statement that was passed in.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, h);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Column 1 is not read because callers build h with its ID; a link column of 0 or SQL NULL
	 * (getLong gives 0) becomes a null link, and any other value becomes an ID-only object.
	 */
	private static void read(ResultSet rs, RepairHistory h) throws SQLException {
		long id = rs.getLong(2);
		h.setRepairType(id > 0 ? new RepairType(id) : null);
		id = rs.getLong(3);
		h.setUniqueItem(id > 0 ? new UniqueItemNonPool(id) : null);
		h.setPrimaryID(rs.getString(4));
		id = rs.getLong(5);
		h.setCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(6);
		h.setWearerEmployment(id > 0 ? new WearerEmployment(id) : null);
		id = rs.getLong(7);
		h.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(8);
		h.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(9);
		h.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		h.setRepairDate(rs.getTimestamp(10));
		h.setYear(rs.getInt(11));
		h.setWeek(rs.getInt(12));
		h.setDay(rs.getInt(13));
		h.setQuantity(rs.getInt(14));
		h.setMinutes(rs.getInt(15));
		h.setPricePerMinute(rs.getDouble(16));
		h.setUnitPrice(rs.getDouble(17));
		h.setAmount(rs.getDouble(18));
		// Only the exact string Y counts as customer-owned; N, NULL or any other value gives
		// false.
		h.setCustomerOwned("Y".equals(rs.getString(19)));
		h.setStatus(rs.getInt(20));
		h.setSystemUserID(rs.getLong(22));
		h.setTimestamp(rs.getTimestamp(23));
	}

	/**
	 * Runs one query with the given clause, which must start with where or order by, and the given
	 * positional values. On any exception the handler is called and, if it returns, the rows read
	 * so far are returned.
	 */
	private ArrayList<RepairHistory> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<RepairHistory> list = new ArrayList<RepairHistory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from REPAIRHISTORY rh " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RepairHistory h = new RepairHistory(rs.getLong(1));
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
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// An empty where from the criteria falls back to an unfiltered, ordered select, so no
		// criteria values are bound.
		String where = getSQLWhere(sc);
		if (where == null || where.trim().length() == 0) {
			return select("order by rh.repairdate, rh.repairhistory_id");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// Same row layout and order as select, but the criteria's own values are bound by
			// doBindVariables instead of varargs.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from REPAIRHISTORY rh where " + where + " order by rh.repairdate, rh.repairhistory_id");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RepairHistory h = new RepairHistory(rs.getLong(1));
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
	public ArrayList dynamicGetCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException {
		return getCollection(selectionCriteria);
	}

	/** The repairs of the item for the customer from the date on (all dates without one). */
	@Override
	public ArrayList getRepairsForUniqueItem(long uniqueItemID, long customerID, Date date) throws ServerArchipelException {
		// Each optional filter binds its value twice. A customer ID of 0 or less switches the
		// customer test off, and a null date switches the date test off.
		return select("where rh.uniqueitem_id = ? and (? <= 0 or rh.customer_link_id = ?) and (? is null or rh.repairdate >= ?) order by rh.repairdate",
				uniqueItemID, customerID, customerID, date, date);
	}

	/** The repairs to invoice of the customer registered in the business unit from the start to the end date. */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date fromDate, Date toDate) throws ServerArchipelException {
		// A business unit that is null or unsaved gives null, which switches the unit filter off.
		Long buID = idOf(businessUnit);
		// The end date is inclusive: it is moved one day (86400000 ms) forward and compared with
		// <, so a toDate at midnight also matches lines later that same day. customer must not be
		// null.
		return select("where rh.status = ? and rh.customer_link_id = ? and (? is null or rh.businessunit_id = ?) and (? is null or rh.repairdate >= ?)"
				+ " and (? is null or rh.repairdate < ?) order by rh.repairdate, rh.repairhistory_id", STATUS_TO_INVOICE, customer.getID(), buID, buID, fromDate, fromDate,
				toDate, toDate == null ? null : new Date(toDate.getTime() + 86400000L));
	}

	@Override
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date endDate) throws ServerArchipelException {
		// With no start date, this selects every open line up to and including endDate.
		return getLinesToInvoice(businessUnit, customer, null, endDate);
	}

	/** As above; the unique item IDs of the lines are added to flags (the items to flag as invoiced). */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date fromDate, Date toDate, ArrayList flags) throws ServerArchipelException {
		ArrayList lines = getLinesToInvoice(businessUnit, customer, fromDate, toDate);
		if (flags != null) {
			// Each item ID is added once; contains keeps flags free of duplicates even when one
			// item has several lines.
			for (Object o : lines) {
				RepairHistory h = (RepairHistory) o;
				if (h.getUniqueItem() != null && !flags.contains(Long.valueOf(h.getUniqueItem().getID()))) {
					flags.add(Long.valueOf(h.getUniqueItem().getID()));
				}
			}
		}
		return lines;
	}

	@Override
	public void setLinesToInvoiced(ArrayList lines, InvoiceHeader invoice) throws ServerArchipelException {
		// Runs one update per ID yielded by UniqueItemPDHelper.ids. Each update marks the row
		// invoiced, links it to the invoice and stamps the current system user and time.
		for (Long id : UniqueItemPDHelper.ids(lines)) {
			exec("update REPAIRHISTORY set status = ?, invoiceheader_id = ?, systemuser_id = ?, timestamp = ? where repairhistory_id = ?", STATUS_INVOICED,
					invoice.getID(), getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
		}
	}

	/** The invoiced repairs of the customer in the business unit (export of repairs). */
	@Override
	public ArrayList getLinesStralforsExport_Repairs(long businessUnitID, long customerID, Language language) throws ServerArchipelException {
		// Unlike getLinesToInvoice, the business unit filter is required here and there is no date
		// range.
		return select("where rh.status = ? and rh.customer_link_id = ? and rh.businessunit_id = ? order by rh.repairdate", STATUS_INVOICED, customerID, businessUnitID);
	}

	/** The repairs of the item for the customer registered in the business unit on the day. */
	@Override
	public ArrayList getAllRepairHistoriesForTsServiceRegistration(long uniqueItemID, long businessUnitID, Date currentDate, long customerID) throws ServerArchipelException {
		// The window runs from currentDate to 86400000 ms later, exclusive, so a currentDate at
		// midnight covers exactly that day. currentDate must not be null.
		return select("where rh.uniqueitem_id = ? and rh.businessunit_id = ? and rh.customer_link_id = ? and rh.repairdate >= ? and rh.repairdate < ? order by rh.repairdate",
				uniqueItemID, businessUnitID, customerID, currentDate, new Date(currentDate.getTime() + 86400000L));
	}

	@Override
	public ArrayList getAllVarServHistoryForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// Newest first; the ID breaks ties between lines with the same repair date.
		return select("where rh.uniqueitem_id = ? order by rh.repairdate desc, rh.repairhistory_id desc", uniqueItemID);
	}

	/** The repair of the item registered on the day of the received date (milliseconds); -1 without one. */
	@Override
	public long existsRepairHistoryForUniqueItemAndDate(long uniqueItemID, long receivedDate) throws ServerArchipelException {
		// Truncates the received time to midnight in the default time zone. A time of 14:35 gives
		// that day's 00:00, and the query window runs to the next 00:00, exclusive.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(receivedDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp day = new Timestamp(cal.getTimeInMillis());
		try {
			// Ordering by ID makes the earliest-numbered matching line the one returned when there
			// are several; -1 is passed as the value for no row.
			return UniqueItemPDHelper.firstLong("select rh.repairhistory_id from REPAIRHISTORY rh where rh.uniqueitem_id = ? and rh.repairdate >= ? and rh.repairdate < ?"
					+ " order by rh.repairhistory_id", -1, uniqueItemID, day, new Timestamp(day.getTime() + 86400000L));
		} catch (SQLException e) {
			// On a database error the handler is called and, if it returns, -1 reports that no
			// repair was found.
			ExceptionHandlerServer.handle(e);
			return -1;
		}
	}

	/**
	 * A (not stored) repair of the type for the garment taken out of circulation: its customer,
	 * wearer, distribution point, product and business unit, dated at the out-of-circulation date
	 * (or now), not charged when the treatment is not active.
	 */
	@Override
	public RepairHistory getRepairHistoryForOutOfCirculation(OutOfCirculationHistory history, long repairTypeID, boolean isReceivedDate, boolean activeTreatment)
			throws ServerArchipelException {
		RepairHistory rh = new RepairHistory();
		rh.setRepairType(new RepairType(repairTypeID));
		// The repair type is loaded in full before setMinutes reads its default time; without
		// this, the time would come from an ID-only object.
		genericLoadInfo(rh.getRepairType());
		// Only non-pool items can be linked, because the field takes a UniqueItemNonPool; other
		// items leave it null, though their primary ID is still copied below.
		if (history.getUniqueItem() instanceof UniqueItemNonPool) {
			rh.setUniqueItem((UniqueItemNonPool) history.getUniqueItem());
		}
		// The history's own primary ID wins, then the item's, otherwise null.
		rh.setPrimaryID(history.getPrimaryID() != null ? history.getPrimaryID() : (history.getUniqueItem() != null ? history.getUniqueItem().getPrimaryID() : null));
		rh.setCustomer(history.getCustomer());
		rh.setWearerEmployment(history.getWearerEmployment());
		rh.setDistributionPoint(history.getDistributionPoint());
		rh.setProduct(history.getProduct());
		rh.setBusinessUnit(history.getProcessBusinessUnit());
		// The out-of-circulation date is used only when isReceivedDate is set and that date
		// exists; otherwise the current time is used.
		Timestamp date = isReceivedDate && history.getOutOfCircDate() != null ? history.getOutOfCircDate() : new Timestamp(System.currentTimeMillis());
		rh.setRepairDate(date);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		rh.setYear(cal.get(Calendar.YEAR));
		// Year, week and day come from a default Calendar, so the week number follows the default
		// locale's week rules; day is the day of the month.
		rh.setWeek(cal.get(Calendar.WEEK_OF_YEAR));
		rh.setDay(cal.get(Calendar.DAY_OF_MONTH));
		rh.setQuantity(1);
		rh.setMinutes(rh.getRepairType().getDefaultTime());
		rh.setCustomerOwned(history.isCustomerOwned());
		// Status 1 is the not-charged value; 0 puts the line up for invoicing.
		rh.setStatus(activeTreatment ? STATUS_TO_INVOICE : 1);
		return rh;
	}

	/**
	 * Wraps the helper so SQL errors go to the server exception handler instead of escaping as
	 * SQLException.
	 */
	private static void exec(String sql, Object... values) throws ServerArchipelException {
		try {
			UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
