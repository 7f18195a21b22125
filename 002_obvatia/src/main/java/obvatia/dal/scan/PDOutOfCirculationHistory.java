/*
 * Stores and queries rows that record garments taken out of circulation, with their invoicing
 * state. create writes all 42 columns listed in COLUMNS. store rewrites only the amounts, the
 * status and the invoice header, and read maps a result row back onto the object. Every query runs
 * through select or getCollection, both of which end in read. Invoicing is two steps:
 * linesToInvoice fetches the customer's status 0 lines, then setLinesToInvoiced gives each of them
 * status 1 and the invoice header. All overloads of getLinesToInvoice go through linesToInvoice.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RagReason;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Out-of-circulation history (table OUTOFCIRCULATIONHISTORY): one row per garment taken out of
 * circulation (ragged or returned to stock) for a customer, with the residual value to charge.
 * STATUS 0 = still to invoice, 1 = invoiced (INVOICEHEADER_ID set). CHARGETYPE 2 marks a
 * restocking fee line.
 */
@Repository
public class PDOutOfCirculationHistory extends PersistenceDelegate<OutOfCirculationHistory> implements IPDOutOfCirculationHistory {

	/**
	 * These are the values of the STATUS column. linesToInvoice selects 0, setLinesToInvoiced
	 * writes 1, and the residual value export of invoiced lines filters on 1.
	 */
	private static final int STATUS_TO_INVOICE = 0;
	private static final int STATUS_INVOICED = 1;
	/**
	 * This charge type splits the lines into restocking lines and the others, in
	 * getCollectionPerf, getRestockingCollectionPerf and the invoiced residual value export.
	 */
	private static final int CHARGETYPE_RESTOCKING = 2;

	/** Columns in read order; the first is the key. */
	private static final String COLUMNS = " och.outofcirculationhistory_id, och.uniqueitem_id, och.primaryid, och.customer_link_id, och.product_link_id,"
			+ " och.sizedefinition_link_id, och.weareremployment_link_id, och.distributionpoint_link_id, och.ragreason_id, och.reasoncode_id,"
			+ " och.processbusinessunit_id, och.forbusinessunit_id, och.stockroom_id, och.currency_id, och.outofcircdate, och.outofcircyear, och.outofcircweek,"
			+ " och.outofcircday, och.quantity, och.amount, och.price, och.residualvalue, och.enteredpercentage, och.theoreticalpercentage, och.tobechargepercentage,"
			+ " och.chargetype, och.normlifetime, och.customerowned, och.customerrelated, och.weeksinuseprevissue, och.weeksinusethisissue, och.status,"
			+ " och.invoiceheader_id, och.packingnote_id, och.workstationcode, och.areacode, och.rowcode, och.locationcode, och.enddatefullrent, och.incircdate,"
			+ " och.systemuser_id, och.timestamp ";
	/**
	 * Every condition passed to select or built by getSQLWhere must refer to columns through the
	 * alias och.
	 */
	private static final String FROM = " from OUTOFCIRCULATIONHISTORY och ";

	public PDOutOfCirculationHistory() {
		TABLENAME = "OUTOFCIRCULATIONHISTORY";
		TABLENAME_ID = "OUTOFCIRCULATIONHISTORY_ID";
		// The column list is COLUMNS without the alias, and it has 42 entries. The placeholder
		// count and the 42 values bound in create must stay in that same order, so adding a column
		// means changing COLUMNS, this count, create and read together.
		CREATE = "insert into OUTOFCIRCULATIONHISTORY (" + COLUMNS.replace("och.", "") + ") values (" + getParams(42) + ")";
		LOAD = "select" + COLUMNS + FROM + "where och.outofcirculationhistory_id = ? ";
		// Only these six data columns and the audit columns are written back; changes to other
		// fields of the object are not persisted by store. The bind order in store must follow
		// these placeholders, with the key last.
		STORE = "update OUTOFCIRCULATIONHISTORY set quantity = ?, amount = ?, residualvalue = ?, tobechargepercentage = ?, status = ?, invoiceheader_id = ?,"
				+ " systemuser_id = ?, timestamp = ? where outofcirculationhistory_id = ? ";
		REMOVE = "delete from OUTOFCIRCULATIONHISTORY where outofcirculationhistory_id = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, OutOfCirculationHistory h, long sysUserID) throws Exception {
		// The key comes from the sequence before the insert. The object gets it only after
		// executeUpdate returns, so a failing insert leaves the object without an ID.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_OUTOFCIRCULATIONHISTORY");
		// When no out-of-circulation date is set, the current time is stored instead.
		Timestamp date = h.getOutOfCircDate() != null ? h.getOutOfCircDate() : new Timestamp(System.currentTimeMillis());
		// The primary ID falls back to the unique item's own primary ID. References that are
		// missing or have an ID of 0 or less, and an invoice header or packing note ID of 0, are
		// written as SQL NULL.
		DbUtils.bind(stmt, id, idOf(h.getUniqueItem()), h.getPrimaryID() != null ? h.getPrimaryID() : (h.getUniqueItem() != null ? h.getUniqueItem().getPrimaryID() : null),
				idOf(h.getCustomer()), idOf(h.getProduct()), idOf(h.getSizeDefinition()), idOf(h.getWearerEmployment()), idOf(h.getDistributionPoint()),
				idOf(h.getRagReason()), idOf(h.getReasonCode()), idOf(h.getProcessBusinessUnit()), idOf(h.getForBusinessUnit()), idOf(h.getStockRoom()),
				idOf(h.getCurrency()), date, h.getOutOfCircYear(), h.getOutOfCircWeek(), h.getOutOfCircDay(), h.getQuantity(), h.getAmount(), h.getPrice(),
				h.getResidualValue(), h.getEnteredPercentage(), h.getTheoreticalPercentage(), h.getToBeChargePercentage(), h.getChargeType(), h.getNormLifeTime(),
				yn(h.isCustomerOwned()), yn(h.isCustomerRelated()), h.getWeeksInUsePrevIssue(), h.getWeeksInUseThisIssue(), h.getStatus(),
				h.getInvoiceHeaderID() > 0 ? Long.valueOf(h.getInvoiceHeaderID()) : null, h.getPackingNoteID() > 0 ? Long.valueOf(h.getPackingNoteID()) : null,
				h.getWorkstationCode(), h.getAreaCode(), h.getRowCode(), h.getLocationCode(), h.getEndDateFullRent(), h.getInCircDate(), sysUserID, now());
		stmt.executeUpdate();
		h.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OutOfCirculationHistory h, long sysUserID) throws Exception {
		// An invoice header ID of 0 writes NULL, which matches how read returns a NULL header as
		// 0.
		DbUtils.bind(stmt, h.getQuantity(), h.getAmount(), h.getResidualValue(), h.getToBeChargePercentage(), h.getStatus(),
				h.getInvoiceHeaderID() > 0 ? Long.valueOf(h.getInvoiceHeaderID()) : null, sysUserID, now(), h.getID());
		// If no row has this key, the update touches nothing and is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * A reference that is null, or that has an ID of 0 or less (for example an object never
	 * saved), becomes SQL NULL instead of a key.
	 */
	private static Long idOf(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	/**
	 * Flags are stored as Y or N. read treats any value other than Y, NULL included, as false.
	 */
	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OutOfCirculationHistory h) throws Exception {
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

	/** Reads the COLUMNS after the key into the history line. */
	private static void read(ResultSet rs, OutOfCirculationHistory h) throws SQLException {
		// Reading starts at column 2 because column 1 is the key. select sets the key through the
		// constructor, and loadInfo already has it on the object. Each read must follow the order
		// of COLUMNS.
		int c = 2;
		// JDBC getLong returns 0 for SQL NULL, so a missing foreign key fails the test id > 0 and
		// becomes a null reference.
		long id = rs.getLong(c++);
		// A unique item is always restored as a UniqueItemNonPool that carries only its ID.
		h.setUniqueItem(id > 0 ? new obvatia.bl.scan.UniqueItemNonPool(id) : null);
		h.setPrimaryID(rs.getString(c++));
		id = rs.getLong(c++);
		h.setCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(c++);
		h.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(c++);
		h.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(c++);
		h.setWearerEmployment(id > 0 ? new WearerEmployment(id) : null);
		id = rs.getLong(c++);
		h.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(c++);
		h.setRagReason(id > 0 ? new RagReason(id) : null);
		id = rs.getLong(c++);
		h.setReasonCode(id > 0 ? new ReasonCode(id) : null);
		id = rs.getLong(c++);
		h.setProcessBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(c++);
		h.setForBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(c++);
		h.setStockRoom(id > 0 ? new StockRoom(id) : null);
		id = rs.getLong(c++);
		h.setCurrency(id > 0 ? new Currency(id) : null);
		h.setOutOfCircDate(rs.getTimestamp(c++));
		h.setOutOfCircYear(rs.getInt(c++));
		h.setOutOfCircWeek(rs.getInt(c++));
		h.setOutOfCircDay(rs.getInt(c++));
		h.setQuantity(rs.getInt(c++));
		h.setAmount(rs.getDouble(c++));
		h.setPrice(rs.getDouble(c++));
		h.setResidualValue(rs.getDouble(c++));
		h.setEnteredPercentage(rs.getDouble(c++));
		h.setTheoreticalPercentage(rs.getDouble(c++));
		h.setToBeChargePercentage(rs.getDouble(c++));
		h.setChargeType(rs.getInt(c++));
		h.setNormLifeTime(rs.getInt(c++));
		h.setCustomerOwned("Y".equals(rs.getString(c++)));
		h.setCustomerRelated("Y".equals(rs.getString(c++)));
		h.setWeeksInUsePrevIssue(rs.getInt(c++));
		h.setWeeksInUseThisIssue(rs.getInt(c++));
		h.setStatus(rs.getInt(c++));
		// A NULL invoice header or packing note is read as 0, and create and store write 0 back as
		// NULL.
		h.setInvoiceHeaderID(rs.getLong(c++));
		h.setPackingNoteID(rs.getLong(c++));
		h.setWorkstationCode(rs.getString(c++));
		h.setAreaCode(rs.getString(c++));
		h.setRowCode(rs.getString(c++));
		h.setLocationCode(rs.getString(c++));
		h.setEndDateFullRent(rs.getDate(c++));
		h.setInCircDate(rs.getDate(c++));
		h.setSystemUserID(rs.getLong(c++));
		h.setTimestamp(rs.getTimestamp(c++));
	}

	/** The history lines selected with COLUMNS; the condition follows the FROM clause. */
	private ArrayList<OutOfCirculationHistory> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<OutOfCirculationHistory> list = new ArrayList<OutOfCirculationHistory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The where argument is appended right after FROM, so it must begin with the word
			// where, or with order by when there is no condition.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				OutOfCirculationHistory h = new OutOfCirculationHistory(rs.getLong(1));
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

	/** The lines matching the selection (conditions on the OUTOFCIRCULATIONHISTORY columns). */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			// Lines come ordered by date taken out of circulation, then by key; getLastRecord
			// depends on this order. With no condition, all rows are returned.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + (hasWhere ? "where " + where : "") + " order by och.outofcircdate, och.outofcirculationhistory_id");
			// Variables are bound only when getSQLWhere produced a condition, because the
			// statement has no placeholders otherwise.
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				OutOfCirculationHistory h = new OutOfCirculationHistory(rs.getLong(1));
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

	/**
	 * The lines still to invoice of the customer, processed in the business unit (all business
	 * units without one), taken out of circulation from the start to the end date (either may be
	 * missing), of the charge type (2: restocking fee).
	 */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit bu, Customer customer, Date startDate, Date endDate, int chargeType) throws ServerArchipelException {
		return linesToInvoice(bu, customer, startDate, endDate, Collections.singletonList(chargeType), false);
	}

	@Override
	public ArrayList getLinesToInvoice(BusinessUnit bu, Customer customer, Date invoiceDate, int chargeType, boolean quantitySetZero) throws ServerArchipelException {
		// The invoice-date variants pass no start date, so every line still to invoice up to and
		// including the invoice date is returned.
		return linesToInvoice(bu, customer, null, invoiceDate, Collections.singletonList(chargeType), quantitySetZero);
	}

	/** As above, of the charge types in the list (the invoice runs pass 1, 3 and 4 for the residual value lines). */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit bu, Customer customer, Date startDate, Date endDate, ArrayList allowedChargeTypes) throws ServerArchipelException {
		return linesToInvoice(bu, customer, startDate, endDate, allowedChargeTypes, false);
	}

	/** The last list holds the customer's activities of an invoice split per activity; the lines carry no activity. */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit bu, Customer customer, Date startDate, Date endDate, ArrayList allowedChargeTypes, ArrayList customerActivities)
			throws ServerArchipelException {
		return linesToInvoice(bu, customer, startDate, endDate, allowedChargeTypes, false);
	}

	@Override
	public ArrayList getLinesToInvoice(BusinessUnit bu, Customer customer, Date startDate, Date endDate, int chargeType, ArrayList customerActivities)
			throws ServerArchipelException {
		return linesToInvoice(bu, customer, startDate, endDate, Collections.singletonList(chargeType), false);
	}

	@Override
	public ArrayList getLinesToInvoice(BusinessUnit bu, Customer customer, Date invoiceDate, ArrayList allowedChargeTypes, boolean quantitySetZero) throws ServerArchipelException {
		return linesToInvoice(bu, customer, null, invoiceDate, allowedChargeTypes, quantitySetZero);
	}

	/**
	 * The lines still to invoice of the charge types. With quantitySetZero the lines are handed
	 * back with quantity 0 (shown, not charged).
	 */
	private ArrayList linesToInvoice(BusinessUnit bu, Customer customer, Date startDate, Date endDate, List<?> chargeTypes,
			boolean quantitySetZero) throws ServerArchipelException {
		// With no business unit, or one with an ID of 0 or less, buID is null. Both of its
		// placeholders then bind null, and the test "? is null" drops the business unit filter.
		Long buID = idOf(bu);
		// Values follow the placeholder order: status, customer, business unit twice, start date
		// twice, end date twice. The second end value is the end date plus 86400000 ms (24 hours).
		// For end date D the test is outofcircdate < D + 24 hours, so a line taken out at 17:30 on
		// D is still included.
		ArrayList<Object> params = new ArrayList<Object>(Arrays.asList(STATUS_TO_INVOICE, customer.getID(), buID, buID, startDate, startDate, endDate,
				endDate == null ? null : new Date(endDate.getTime() + 86400000L)));
		// The charge types come last, one value per placeholder of the IN list.
		params.addAll(chargeTypes);
		// One placeholder is generated per charge type. Charge types 1, 3 and 4 give "in (?, ?,
		// ?)", so 8 + 3 = 11 values are bound.
		ArrayList<OutOfCirculationHistory> lines = select("where och.status = ? and och.customer_link_id = ? and (? is null or och.processbusinessunit_id = ?)"
				+ " and (? is null or och.outofcircdate >= ?) and (? is null or och.outofcircdate < ?) and och.chargetype in ("
				+ String.join(", ", Collections.nCopies(chargeTypes.size(), "?")) + ") order by och.outofcircdate, och.outofcirculationhistory_id",
				params.toArray());
		for (OutOfCirculationHistory h : lines) {
			// The zero quantity is set only on the returned objects; nothing is written to the
			// table.
			if (quantitySetZero) {
				h.setQuantity(0);
			}
		}
		return lines;
	}

	/** The lines (history objects or their IDs) are invoiced on the invoice. */
	@Override
	public void setLinesToInvoiced(ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Each line is updated in its own statement. An SQLException on one line goes to the
		// handler, and the loop continues with the next line if the handler returns.
		for (Long id : UniqueItemPDHelper.ids(lines)) {
			try {
				UniqueItemPDHelper.exec("update OUTOFCIRCULATIONHISTORY set status = ?, invoiceheader_id = ?, systemuser_id = ?, timestamp = ? where outofcirculationhistory_id = ?",
						STATUS_INVOICED, invoiceHeader.getID(), getSysUserID(), now(), id);
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/** The most recent line (by date taken out of circulation) of the selection; null without one. */
	@Override
	public PersistentObject getLastRecord(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList list = getCollection(sc);
		// Because getCollection orders by date, then key, the last element is the most recent
		// line. Between lines of equal date, the one with the higher key wins.
		return list.isEmpty() ? null : (PersistentObject) list.get(list.size() - 1);
	}

	/** The invoiced residual value lines of the customer (export of residual values). */
	@Override
	public ArrayList getLinesRotaformExport_ResidValue(long clientId, Language language) throws ServerArchipelException {
		// Only lines that are invoiced, are not restocking fees and have a nonzero residual value
		// are returned, oldest first.
		return select("where och.customer_link_id = ? and och.status = ? and och.chargetype <> ? and och.residualvalue <> 0 order by och.outofcircdate",
				clientId, STATUS_INVOICED, CHARGETYPE_RESTOCKING);
	}

	@Override
	public ArrayList getCollectionPerf(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList list = new ArrayList();
		for (Object o : getCollection(sc)) {
			// Filtering happens in memory after the full selection has been loaded.
			if (((OutOfCirculationHistory) o).getChargeType() != CHARGETYPE_RESTOCKING) {
				list.add(o);
			}
		}
		return list;
	}

	@Override
	public ArrayList getRestockingCollectionPerf(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList list = new ArrayList();
		for (Object o : getCollection(sc)) {
			if (((OutOfCirculationHistory) o).getChargeType() == CHARGETYPE_RESTOCKING) {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * The residual value lines of the customer of the plant's business units from the last number
	 * of months (export of residual values).
	 */
	@Override
	public ArrayList getLinesStralforsExport_ResidValue(long plantId, long clientId, Language language, int noOfMonths) throws ServerArchipelException {
		// The cutoff is the current time moved back by the number of months; with 3 it is the same
		// moment three months earlier.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.add(java.util.Calendar.MONTH, -noOfMonths);
		// The plant is matched through the business unit that processed the line. Unlike the other
		// export, this one does not filter on status or charge type.
		return select("where och.customer_link_id = ? and och.residualvalue <> 0 and och.outofcircdate >= ?"
				+ " and och.processbusinessunit_id in (select bu.businessunit_id from BUSINESSUNIT bu where bu.plant_id = ?) order by och.outofcircdate",
				clientId, new Timestamp(cal.getTimeInMillis()), plantId);
	}
}
