/*
 * Manages the rows that tie a customer down payment, their parent, to an invoice line and, once
 * credited, to a credit invoice line. Generic child persistence runs through PDPOChild with the
 * constructor's statements, and getParentID supplies the down payment id. Every read goes through
 * query, which joins the down payment so criteria can filter on the customer. query builds lines
 * holding id-only references, then loads each down payment and invoice line after closing the
 * result set. setLinesToInvoiced takes two paths: for a down payment invoice it inserts new lines
 * whose due date comes from the invoice header's end date; for any other invoice it marks the
 * given lines INVOICED with their credit line.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the invoice lines of a customer's down payments (table
 * CUSTOMERDOWNPAYMENTINVLINE, children of the down payment): the down payment invoice line, due on
 * DUEDATE, and once the final invoice has credited it (INVOICED), the credit line.
 */
@Repository
public class PDCustomerDownPaymentInvLine extends PDPOChild<CustomerDownPaymentInvLine> implements IPDCustomerDownPaymentInvLine {

	/**
	 * Columns are prefixed with the aliases l and cdp, the names getDBColumnByProperty returns, so
	 * a criteria where clause only fits after this join.
	 */
	private static final String SELECT = "select l.CUSTOMERDOWNPAYMENTINVLINE_ID, l.CUSTOMERDOWNPAYMENT_ID, l.INVOICELINE_ID, l.CREDITINVOICELINE_ID, "
			+ "l.SYSTEMUSER_ID, l.TIMESTAMP from CUSTOMERDOWNPAYMENTINVLINE l join CUSTOMERDOWNPAYMENT cdp on cdp.CUSTOMERDOWNPAYMENT_ID = l.CUSTOMERDOWNPAYMENT_ID ";

	public PDCustomerDownPaymentInvLine() {
		// The generic insert derives INVOICED from whether a credit line is present and leaves
		// DUEDATE unset. The update changes neither column.
		super("insert into CUSTOMERDOWNPAYMENTINVLINE (CUSTOMERDOWNPAYMENTINVLINE_ID, CUSTOMERDOWNPAYMENT_ID, INVOICELINE_ID, CREDITINVOICELINE_ID, "
				+ "INVOICED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)",
				"update CUSTOMERDOWNPAYMENTINVLINE set CUSTOMERDOWNPAYMENT_ID = ?, INVOICELINE_ID = ?, CREDITINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, "
						+ "TIMESTAMP = ? where CUSTOMERDOWNPAYMENTINVLINE_ID = ?",
				"delete from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENTINVLINE_ID = ?");
		TABLENAME = "CUSTOMERDOWNPAYMENTINVLINE";
		TABLENAME_ID = "CUSTOMERDOWNPAYMENTINVLINE_ID";
		REMOVE_ALL = "delete from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENT_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Properties are matched in any case. An unknown property throws IllegalArgumentException
		// instead of returning null.
		String p = property.toLowerCase();
		if (p.equals("id")) {
			return "l.CUSTOMERDOWNPAYMENTINVLINE_ID";
		}
		if (p.equals("customerdownpayment") || p.equals("customerdownpayment_id")) {
			return "l.CUSTOMERDOWNPAYMENT_ID";
		}
		if (p.equals("customer") || p.equals("customer_id")) {
			return "cdp.CUSTOMER_ID";
		}
		if (p.equals("invoiced")) {
			return "l.INVOICED";
		}
		if (p.equals("duedate")) {
			return "l.DUEDATE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDCustomerDownPaymentInvLine");
	}

	@Override
	protected long getParentID(PersistentObject po) {
		CustomerDownPaymentInvLine l = (CustomerDownPaymentInvLine) po;
		// A line without a down payment yields parent id 0.
		return l.getCustomerDownPayment() != null ? l.getCustomerDownPayment().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Down payment invoice line " + po.getID();
	}

	private static Long id(PersistentObject po) {
		// A null object, or one with an id of 0 or less, binds as SQL null rather than as 0.
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerDownPaymentInvLine l, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERDOWNPAYMENTINVLINE");
		// Bound in the insert's order, id first. A line created with a credit line is stored as
		// INVOICED 'Y' straight away; otherwise 'N'.
		DbUtils.bind(stmt, id, parentID, id(l.getInvoiceLine()), id(l.getCreditInvoiceLine()), l.getCreditInvoiceLine() != null ? "Y" : "N", sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		l.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerDownPaymentInvLine l, long sysUserID) throws Exception {
		// Bound in the update's order: parent, invoice line, credit line, user, time, then the
		// line's id.
		DbUtils.bind(stmt, parentID, id(l.getInvoiceLine()), id(l.getCreditInvoiceLine()), sysUserID, new Timestamp(System.currentTimeMillis()), l.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** The lines with their down payment (loaded) and invoice line (loaded, with what the invoice line delegate reads). */
	private ArrayList<CustomerDownPaymentInvLine> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerDownPaymentInvLine> al = new ArrayList<CustomerDownPaymentInvLine>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria, when given, supply all the bind values and params are ignored; otherwise
			// params are bound in order.
			if (sc != null) {
				doBindVariables(stmt, sc);
			} else {
				DbUtils.bind(stmt, params);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerDownPaymentInvLine l = new CustomerDownPaymentInvLine(rs.getLong(1));
				l.setCustomerDownPayment(new CustomerDownPayment(rs.getLong(2)));
				long lineID = rs.getLong(3);
				// getLong returns 0 for SQL NULL, so wasNull is checked right after it to give a
				// null reference instead of an InvoiceLine with id 0.
				l.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(lineID));
				long creditID = rs.getLong(4);
				l.setCreditInvoiceLine(rs.wasNull() ? null : new InvoiceLine(creditID));
				l.setSystemUserID(rs.getLong(5));
				l.setTimestamp(rs.getTimestamp(6));
				l.setDbFlag('U');
				al.add(l);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Runs after the result set and statement are closed. Each line's down payment, and its
		// invoice line when present, is loaded one at a time, so n lines cause up to 2n further
		// loads; the credit line stays id-only.
		for (CustomerDownPaymentInvLine l : al) {
			genericLoad(l.getCustomerDownPayment());
			if (l.getInvoiceLine() != null) {
				genericLoad(l.getInvoiceLine());
			}
		}
		return al;
	}

	@Override
	public ArrayList<CustomerDownPaymentInvLine> loadAll(long customerDownPaymentID) throws ServerArchipelException {
		return query(SELECT + "where l.CUSTOMERDOWNPAYMENT_ID = ? order by l.DUEDATE, l.CUSTOMERDOWNPAYMENTINVLINE_ID", null, customerDownPaymentID);
	}

	@Override
	public void load(CustomerDownPaymentInvLine l) throws ServerArchipelException {
		load(l, true);
	}

	@Override
	public void load(CustomerDownPaymentInvLine l, boolean logNoDataFound) throws ServerArchipelException {
		ArrayList<CustomerDownPaymentInvLine> al = query(SELECT + "where l.CUSTOMERDOWNPAYMENTINVLINE_ID = ?", null, l.getID());
		if (al.isEmpty()) {
			// With no row, NO_DATA_FOUND goes through the handler, and if the handler returns, the
			// line keeps its references.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// The freshly loaded down payment and invoice line objects replace the ones the caller's
		// line held.
		l.setCustomerDownPayment(al.get(0).getCustomerDownPayment());
		l.setInvoiceLine(al.get(0).getInvoiceLine());
		l.setCreditInvoiceLine(al.get(0).getCreditInvoiceLine());
		l.setDbFlag('U');
	}

	/**
	 * Called by the invoice generators with the lines of a stored invoice: the down payment invoice
	 * (downPaymentInvoice, invoice type 8) stores its new lines, due on the invoice's end date; any
	 * other invoice credits the stored lines it took (INVOICED, with their credit lines).
	 */
	@Override
	public void setLinesToInvoiced(ArrayList<CustomerDownPaymentInvLine> lines, boolean downPaymentInvoice) throws ServerArchipelException {
		// A null list does nothing, and an empty list prepares the statement but runs nothing.
		if (lines == null) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			Connection con = Transaction.getConnection();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			if (downPaymentInvoice) {
				// The insert selects from the invoice line joined to its header, so a row is
				// written only when that invoice line exists. DUEDATE is the header's ENDDATE and
				// INVOICED starts as 'N'.
				stmt = con.prepareStatement("insert into CUSTOMERDOWNPAYMENTINVLINE (CUSTOMERDOWNPAYMENTINVLINE_ID, CUSTOMERDOWNPAYMENT_ID, "
						+ "INVOICELINE_ID, DUEDATE, INVOICED, SYSTEMUSER_ID, TIMESTAMP) select ?, ?, IL.INVOICELINE_ID, IH.ENDDATE, 'N', ?, ? "
						+ "from INVOICELINE IL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID where IL.INVOICELINE_ID = ?");
				for (CustomerDownPaymentInvLine l : lines) {
					long id = getTableNextID(con, "CUSTOMERDOWNPAYMENTINVLINE");
					// When the invoice line is missing or its id binds null, no row is inserted.
					// The line then keeps its id and flag, although an id was already drawn from
					// getTableNextID.
					DbUtils.bind(stmt, id, getParentID(l), getSysUserID(), now, id(l.getInvoiceLine()));
					if (stmt.executeUpdate() > 0) {
						l.setID(id);
						l.setDbFlag('U');
					}
				}
			} else {
				// Only INVOICED, the credit line and the timestamp change; SYSTEMUSER_ID keeps its
				// value.
				stmt = con.prepareStatement("update CUSTOMERDOWNPAYMENTINVLINE set INVOICED = 'Y', CREDITINVOICELINE_ID = ?, "
						+ "TIMESTAMP = ? where CUSTOMERDOWNPAYMENTINVLINE_ID = ?");
				for (CustomerDownPaymentInvLine l : lines) {
					DbUtils.bind(stmt, id(l.getCreditInvoiceLine()), now, l.getID());
					// The update count is not checked, so an id with no row passes silently.
					stmt.executeUpdate();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The customer's down payment lines not credited yet that are due by the date (a line without due date at once). */
	@Override
	public ArrayList<CustomerDownPaymentInvLine> getLinesToInvoice(long customerId, Date dueDate) throws ServerArchipelException {
		// Example: for lines due on day 5, on day 20 and with no due date, a dueDate on day 10
		// returns the undated line and the day 5 line. A line whose INVOICED is NULL fails the <>
		// test and is not returned.
		return query(SELECT + "where cdp.CUSTOMER_ID = ? and l.INVOICED <> 'Y' and (l.DUEDATE is null or l.DUEDATE <= ?) order by l.DUEDATE, l.CUSTOMERDOWNPAYMENTINVLINE_ID",
				null, customerId, dueDate);
	}

	@Override
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria give no where clause and every line is returned. Otherwise the criteria
		// are passed to query, which binds their values.
		String where = sc == null ? null : getSQLWhere(sc);
		return query(SELECT + (where == null ? "" : "where " + where + " ") + "order by l.DUEDATE, l.CUSTOMERDOWNPAYMENTINVLINE_ID",
				where == null ? null : sc);
	}
}
