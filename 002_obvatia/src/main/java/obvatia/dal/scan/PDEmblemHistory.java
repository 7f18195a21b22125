/*
 * Maps emblem history rows to EmblemHistory objects and back, and serves the invoicing queries
 * over them. The constructor fills the statement texts inherited from PersistenceDelegate. create,
 * loadInfo and store receive the prepared statements and only bind and run them. The values helper
 * builds the ordered parameter list that both insert and update share, and read fills an object
 * from a row of COLUMNS, so statement text, column order and read positions must change together.
 * The invoicing methods select rows still at status 0 and later mark them invoiced against an
 * invoice header, either by row ID or by packing note line.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.EmblemHistory;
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

import org.springframework.stereotype.Repository;

/**
 * Emblem history (table EMBLEMHISTORY): one row per emblem put on a garment of a customer, with its
 * charge. STATUS 0 = to invoice, 1 = invoiced (INVOICEHEADER_ID set), 2 = not charged.
 * PACKINGNOTELINE_ID links the emblems of a sales order line.
 */
@Repository
public class PDEmblemHistory extends PersistenceDelegate<EmblemHistory> implements IPDEmblemHistory {

	private static final int STATUS_TO_INVOICE = 0;
	private static final int STATUS_INVOICED = 1;

	/**
	 * Column order is fixed for read: 1 is the ID, 2 the customer link (which is not read), and 3
	 * to 17 map one by one to the object's fields.
	 */
	private static final String COLUMNS = " eh.emblemhistory_id, eh.customer_link_id, eh.businessunit_id, eh.weareremployment_id, eh.distributionpoint_id,"
			+ " eh.product_id, eh.sizedefinition_id, eh.emblemproduct_id, eh.emblemtemplateline_id, eh.emblemtype, eh.issuedate, eh.quantity,"
			+ " eh.emblemcharge, eh.amount, eh.status, eh.systemuser_id, eh.timestamp ";
	private static final String FROM = " from EMBLEMHISTORY eh ";
	/**
	 * Ties on the same issue date are broken by ID, so the order of the rows is repeatable.
	 */
	private static final String ORDER = " order by eh.issuedate, eh.emblemhistory_id";

	public PDEmblemHistory() {
		TABLENAME = "EMBLEMHISTORY";
		TABLENAME_ID = "EMBLEMHISTORY_ID";
		// The insert takes 17 parameters: the new ID, the 15 values from values, then the customer
		// link last, which is the order create builds.
		CREATE = "insert into EMBLEMHISTORY (emblemhistory_id, businessunit_id, weareremployment_id, distributionpoint_id, product_id, sizedefinition_id,"
				+ " emblemproduct_id, emblemtemplateline_id, emblemtype, issuedate, quantity, emblemcharge, amount, status, systemuser_id, timestamp,"
				+ " customer_link_id) values (" + getParams(17) + ")";
		LOAD = "select" + COLUMNS + FROM + "where eh.emblemhistory_id = ? ";
		// The update takes 16 parameters: the 15 values from values, then the ID in the where
		// clause. The customer link and the invoice header are not written by this statement.
		STORE = "update EMBLEMHISTORY set businessunit_id = ?, weareremployment_id = ?, distributionpoint_id = ?, product_id = ?, sizedefinition_id = ?,"
				+ " emblemproduct_id = ?, emblemtemplateline_id = ?, emblemtype = ?, issuedate = ?, quantity = ?, emblemcharge = ?, amount = ?, status = ?,"
				+ " systemuser_id = ?, timestamp = ? where emblemhistory_id = ? ";
		REMOVE = "delete from EMBLEMHISTORY where emblemhistory_id = ? ";
	}

	/**
	 * Gives null for a missing reference or for one whose ID is 0 or negative, so an unsaved
	 * object is bound as SQL NULL instead of a 0 foreign key.
	 */
	private static Long idOf(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	/** The values of STORE up to the timestamp, in order. */
	private static Object[] values(EmblemHistory h, long sysUserID, Object... tail) {
		// The issue date falls back to today when unset, and the timestamp is always the current
		// time, so every insert or update restamps the row.
		Object[] head = { idOf(h.getBusinessUnit()), idOf(h.getWearerEmployment()), idOf(h.getDistributionPoint()), idOf(h.getProduct()),
				idOf(h.getSizeDefinition()), idOf(h.getEmblemProduct()), idOf(h.getEmblemTemplateLine()), h.getEmblemType(),
				h.getIssueDate() != null ? h.getIssueDate() : new Date(System.currentTimeMillis()), h.getQuantity(), h.getEmblemCharge(), h.getAmount(),
				h.getStatus(), sysUserID, new Timestamp(System.currentTimeMillis()) };
		// Appends the tail after the 15 head values: create passes the customer ID here, and store
		// passes the row ID.
		Object[] all = new Object[head.length + tail.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}

	/** The customer is not part of the object: a new history takes the customer of its distribution point's department. */
	@Override
	public long create(PreparedStatement stmt, EmblemHistory h, long sysUserID) throws Exception {
		// The ID is taken from the sequence before the insert and is set on the object only after
		// executeUpdate returns.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_EMBLEMHISTORY");
		// Without a distribution point, or when the lookup finds no row, the customer link is
		// bound as NULL.
		Long customerID = h.getDistributionPoint() == null ? null
				: (Long) one("select d.customer_id from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.department_id = dp.department_id"
						+ " and dp.distributionpoint_id = ?", h.getDistributionPoint().getID());
		Object[] tail = values(h, sysUserID, customerID);
		// Prepends the new ID: values returns 16 items (15 plus the customer), which gives the 17
		// parameters CREATE expects.
		Object[] all = new Object[tail.length + 1];
		all[0] = id;
		System.arraycopy(tail, 0, all, 1, tail.length);
		DbUtils.bind(stmt, all);
		stmt.executeUpdate();
		h.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmblemHistory h, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(h, sysUserID, h.getID()));
		// No updated row means the ID is not in the table, and that is reported as a NO_DATA_FOUND
		// SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemHistory h) throws Exception {
		// LOAD has a single parameter, the ID. A missing row raises NO_DATA_FOUND before read
		// runs, so the object keeps its old field values.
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

	/** Reads the COLUMNS after the ID (the customer column is skipped: the object has none). */
	private static void read(ResultSet rs, EmblemHistory h) throws SQLException {
		// Starts at column 3 because the caller sets the ID (column 1) and the customer link
		// (column 2) has no field. getLong returns 0 for NULL, so the id > 0 checks turn a NULL
		// foreign key into a null reference.
		int c = 3;
		long id = rs.getLong(c++);
		h.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(c++);
		h.setWearerEmployment(id > 0 ? new WearerEmployment(id) : null);
		id = rs.getLong(c++);
		h.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(c++);
		h.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(c++);
		h.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(c++);
		h.setEmblemProduct(id > 0 ? new EmblemProduct(id) : null);
		id = rs.getLong(c++);
		h.setEmblemTemplateLine(id > 0 ? new EmblemTemplateLine(id) : null);
		h.setEmblemType(rs.getInt(c++));
		h.setIssueDate(rs.getDate(c++));
		h.setQuantity(rs.getInt(c++));
		h.setEmblemCharge(rs.getDouble(c++));
		h.setAmount(rs.getDouble(c++));
		h.setStatus(rs.getInt(c++));
		h.setSystemUserID(rs.getLong(c++));
		h.setTimestamp(rs.getTimestamp(c++));
	}

	/**
	 * Appends the given where text, which may hold only an order by, and binds the values in
	 * order. Exceptions go to ExceptionHandlerServer.handle, and the statement and result set are
	 * closed in every case.
	 */
	private ArrayList<EmblemHistory> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<EmblemHistory> list = new ArrayList<EmblemHistory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				EmblemHistory h = new EmblemHistory(rs.getLong(1));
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

	private static Object one(String sql, Object... values) throws SQLException {
		ArrayList<Object[]> rows = UniqueItemPDHelper.rows(sql, values);
		// Takes the first column of the first row, or null when there is none. Numbers become
		// Long, so callers can cast the result to Long whatever numeric type the driver returns.
		Object v = rows.isEmpty() ? null : rows.get(0)[0];
		return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : v;
	}

	/**
	 * Sends SQLExceptions from UniqueItemPDHelper.exec to ExceptionHandlerServer.handle.
	 */
	private void exec(String sql, Object... values) throws ServerArchipelException {
		try {
			UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public void setLinesToInvoiced(ArrayList pLines, InvoiceHeader pInvoiceHeader) throws ServerArchipelException {
		// Runs one update per ID from UniqueItemPDHelper.ids. The current status is not checked,
		// so a row of any status becomes invoiced on this header.
		for (Long id : UniqueItemPDHelper.ids(pLines)) {
			exec("update EMBLEMHISTORY set status = ?, invoiceheader_id = ?, systemuser_id = ?, timestamp = ? where emblemhistory_id = ?", STATUS_INVOICED,
					pInvoiceHeader.getID(), getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
		}
	}

	/** The emblems of the sales order lines (packing note lines) go on the invoice of the sales order. */
	@Override
	public void setLinesToInvoicedForSalesOrder(ArrayList<DTOGarmentSalesHistory> pLines, InvoiceHeader pInvoiceHeader) throws ServerArchipelException {
		for (DTOGarmentSalesHistory line : pLines) {
			// Matches by packing note line ID and only rows still at status 0, so emblems that are
			// already invoiced or not charged keep their status and invoice.
			exec("update EMBLEMHISTORY set status = ?, invoiceheader_id = ?, systemuser_id = ?, timestamp = ? where packingnoteline_id = ? and status = ?",
					STATUS_INVOICED, pInvoiceHeader.getID(), getSysUserID(), new Timestamp(System.currentTimeMillis()), line.getID(), STATUS_TO_INVOICE);
		}
	}

	@Override
	public ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pInvoiceDate) throws ServerArchipelException {
		// A null start date removes the lower bound on the issue date.
		return getLinesToInvoice(pBusinessUnit, pCustomer, null, pInvoiceDate);
	}

	/** The emblems to invoice of the customer in the business unit (any without one), issued from the start (if any) to the end date. */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit pBusinessUnit, Customer pCustomer, Date pStartDate, Date pEndDate) throws ServerArchipelException {
		// Each optional filter is written as (? is null or ...) and binds its value twice. For
		// example, a null buID binds null, null, which makes the business unit test always true.
		// The customer is required, because pCustomer.getID() is called without a null check.
		Long buID = idOf(pBusinessUnit);
		return select("where eh.status = ? and eh.customer_link_id = ? and (? is null or eh.businessunit_id = ?) and (? is null or eh.issuedate >= ?)"
				+ " and (? is null or eh.issuedate <= ?)" + ORDER, STATUS_TO_INVOICE, pCustomer.getID(), buID, buID, pStartDate, pStartDate, pEndDate, pEndDate);
	}

	/**
	 * As above, narrowed by the list when it is not empty: customer activities keep the emblems of
	 * their process business units, IDs keep the emblems of those wearer employments.
	 */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date pStartDate, Date pEndDate, ArrayList uniqueItems)
			throws ServerArchipelException {
		// Narrows the database result in memory; a null or empty list returns it unchanged.
		ArrayList<EmblemHistory> lines = getLinesToInvoice(businessUnit, customer, pStartDate, pEndDate);
		if (uniqueItems == null || uniqueItems.isEmpty()) {
			return lines;
		}
		ArrayList<Long> keep = new ArrayList<Long>();
		// Set as soon as any element is a CustomerActivities. From then on every kept ID,
		// including IDs from the other elements, is compared with the row's business unit instead
		// of its wearer employment.
		boolean byUnit = false;
		// Elements that are neither activities, persistent objects nor numbers add nothing.
		for (Object o : uniqueItems) {
			if (o instanceof CustomerActivities) {
				byUnit = true;
				BusinessUnit bu = ((CustomerActivities) o).getProcessBusinessUnit();
				// Activities without a process business unit add no ID. A list made only of those
				// leaves keep empty, so the result is empty.
				if (bu != null) {
					keep.add(Long.valueOf(bu.getID()));
				}
			} else if (o instanceof PersistentObject) {
				keep.add(Long.valueOf(((PersistentObject) o).getID()));
			} else if (o instanceof Number) {
				keep.add(Long.valueOf(((Number) o).longValue()));
			}
		}
		ArrayList result = new ArrayList();
		for (EmblemHistory h : lines) {
			// Example: a list holding activities with process business unit 5 keeps the rows of
			// business unit 5, and a list holding a wearer employment with ID 7 keeps the rows of
			// employment 7. Rows whose key is null are dropped.
			PersistentObject key = byUnit ? h.getBusinessUnit() : h.getWearerEmployment();
			if (key != null && keep.contains(Long.valueOf(key.getID()))) {
				result.add(h);
			}
		}
		return result;
	}

	/** The emblems of the invoice (clientId is the invoice header), of the plant's business units unless the plant is -1. */
	@Override
	public ArrayList getLinesStralforsExport_EmblemHistory(long clientId, long plantId, Language language) throws ServerArchipelException {
		// clientId is matched against the invoice header and zero amounts are left out. Any
		// negative plantId, not only -1, skips the plant filter, which is why plantId is bound
		// twice.
		return select("where eh.invoiceheader_id = ? and eh.amount <> 0 and (? < 0 or eh.businessunit_id in (select bu.businessunit_id from BUSINESSUNIT bu"
				+ " where bu.plant_id = ?))" + ORDER, clientId, plantId, plantId);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// getSQLWhere comes from the base class. A null criteria or a blank clause returns every
		// row, in ORDER.
		String where = sc == null ? null : getSQLWhere(sc);
		if (where == null || where.trim().length() == 0) {
			return select(ORDER);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// The where text is built from the criteria and doBindVariables binds its parameters,
			// so both must come from the same criteria object.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + "where " + where + ORDER);
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				EmblemHistory h = new EmblemHistory(rs.getLong(1));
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
		// Gives the same result as getCollection.
		return getCollection(sc);
	}
}
