/*
 * Keeps the buyout rows of non-garment product list lines and links them to invoice lines. create
 * and store bind their values by position with DbUtils.bind, and loadInfo and select read rows
 * back through read in COLUMNS order. The bulk methods (createMBYOForPLPC, updateMBYOInvoiceLine,
 * deleteAllMBYOforPLPC) run single statements through UniqueItemPDHelper, and exec passes SQL
 * errors to ExceptionHandlerServer. A buyout is created with no invoice line;
 * updateMBYOInvoiceLine sets one later. deleteAllMBYOforPLPC only removes rows that still have no
 * invoice line.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.NonGarmentMBYO;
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
 * Merchandise buyout of non-garment articles (table NONGARMENTMBYO): per product list line of a
 * customer the quantity still in circulation bought out at MBYODATE (the line's inactive date),
 * invoiced on INVOICELINE_ID.
 */
@Repository
public class PDNonGarmentMBYO extends PersistenceDelegate<NonGarmentMBYO> implements IPDNonGarmentMBYO {

	/**
	 * The key is at position 1 and read takes positions 2 to 7; MBYODATE is not among these
	 * columns, so loaded objects do not carry it.
	 */
	private static final String COLUMNS = " m.nongarmentmbyo_id, m.productlistpercustomer_id, m.quantity, m.rentalqtyadjustment_id, m.invoiceline_id, m.systemuser_id, m.timestamp ";

	public PDNonGarmentMBYO() {
		TABLENAME = "NONGARMENTMBYO";
		TABLENAME_ID = "NONGARMENTMBYO_ID";
		// MBYODATE is not bound directly: the subquery takes the line's inactive date, and nvl
		// falls back to current_date when that date is null or the line is missing. The product
		// list line ID is therefore bound twice.
		CREATE = "insert into NONGARMENTMBYO (nongarmentmbyo_id, productlistpercustomer_id, quantity, rentalqtyadjustment_id, invoiceline_id, mbyodate, systemuser_id, timestamp)"
				+ " values (?, ?, ?, ?, ?, nvl((select plpc.dateinactive from PRODUCTLISTPERCUSTOMER plpc where plpc.productlistpercustomer_id = ?), current_date), ?, ?)";
		LOAD = "select" + COLUMNS + " from NONGARMENTMBYO m where m.nongarmentmbyo_id = ? ";
		STORE = "update NONGARMENTMBYO set quantity = ?, rentalqtyadjustment_id = ?, invoiceline_id = ?, systemuser_id = ?, timestamp = ? where nongarmentmbyo_id = ? ";
		REMOVE = "delete from NONGARMENTMBYO where nongarmentmbyo_id = ? ";
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Null when there is no invoice line, so the column is bound as NULL.
	 */
	private static Long line(NonGarmentMBYO m) {
		return m.getInvoiceLine() != null ? Long.valueOf(m.getInvoiceLine().getID()) : null;
	}

	@Override
	public long create(PreparedStatement stmt, NonGarmentMBYO m, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_NONGARMENTMBYO");
		// Eight values in placeholder order: the line ID goes in positions 2 and 6 (the second for
		// the subquery), and a rental adjustment ID of 0 or less is written as NULL.
		DbUtils.bind(stmt, id, m.getPlpcID(), m.getQuantity(), m.getRentalQtyAdjustmentID() > 0 ? Long.valueOf(m.getRentalQtyAdjustmentID()) : null, line(m),
				m.getPlpcID(), sysUserID, now());
		stmt.executeUpdate();
		m.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, NonGarmentMBYO m, long sysUserID) throws Exception {
		// Six values with the key last for the where clause; store never changes the product list
		// line or MBYODATE.
		DbUtils.bind(stmt, m.getQuantity(), m.getRentalQtyAdjustmentID() > 0 ? Long.valueOf(m.getRentalQtyAdjustmentID()) : null, line(m), sysUserID, now(), m.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NonGarmentMBYO m) throws Exception {
		stmt.setLong(1, m.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, m);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, NonGarmentMBYO m) throws SQLException {
		m.setPlpcID(rs.getLong(2));
		m.setQuantity(rs.getInt(3));
		// getLong returns 0 for NULL, so a missing adjustment reads back as 0, which create and
		// store write back as NULL.
		m.setRentalQtyAdjustmentID(rs.getLong(4));
		long id = rs.getLong(5);
		m.setInvoiceLine(id > 0 ? new InvoiceLineProduct(id) : null);
		m.setSystemUserID(rs.getLong(6));
		m.setTimestamp(rs.getTimestamp(7));
	}

	private ArrayList<NonGarmentMBYO> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<NonGarmentMBYO> list = new ArrayList<NonGarmentMBYO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The where argument follows the alias m and must bring its own "where" keyword;
			// values are bound in placeholder order.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from NONGARMENTMBYO m " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				NonGarmentMBYO m = new NonGarmentMBYO(rs.getLong(1));
				read(rs, m);
				list.add(m);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The buyouts of one product list line: condition "plpcID"; all without it. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField("plpcID");
		// With no criteria or no "plpcID" value, plpcID stays null; the value must be a Number.
		Long plpcID = co == null || co.value == null ? null : Long.valueOf(((Number) co.value).longValue());
		return select("where (? is null or m.productlistpercustomer_id = ?) order by m.nongarmentmbyo_id", plpcID, plpcID);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	private void exec(String sql, Object... values) throws ServerArchipelException {
		try {
			UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The buyouts not invoiced yet of the customer's product list lines bought out on or before the date. */
	@Override
	public ArrayList<NonGarmentMBYO> getLinesToInvoice(long customerID, Date date) throws ServerArchipelException {
		// Placeholders take the date first, then the customer; "<=" includes buyouts dated on the
		// day itself.
		return select("where m.invoiceline_id is null and m.mbyodate <= ? and m.productlistpercustomer_id in (select plpc.productlistpercustomer_id"
				+ " from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ?) order by m.nongarmentmbyo_id", date, customerID);
	}

	@Override
	public void updateMBYOInvoiceLine(ArrayList<NonGarmentMBYO> lines) throws ServerArchipelException {
		// A null list changes nothing, and an empty list also runs no statement.
		if (lines == null) {
			return;
		}
		for (NonGarmentMBYO m : lines) {
			// One update per buyout writes its current invoice line, or NULL when it has none;
			// quantity is left as it is.
			exec("update NONGARMENTMBYO set invoiceline_id = ?, systemuser_id = ?, timestamp = ? where nongarmentmbyo_id = ?", line(m), getSysUserID(), now(), m.getID());
		}
	}

	/** The quantity of the line still in circulation is bought out at the inactive date. */
	@Override
	public void createMBYOForPLPC(ProductListPerCustomer plpc, Date dateInactive) throws ServerArchipelException {
		// No row is written when nothing of the line is in circulation (0 or less).
		if (plpc.getInventoryInCirc() <= 0) {
			return;
		}
		try {
			long id = UniqueItemPDHelper.firstLong("select nextval('SEQ_NONGARMENTMBYO')", -1);
			// The rental adjustment and invoice line columns are not listed, so they get the table
			// defaults; MBYODATE is the passed date here, not the line's inactive date.
			UniqueItemPDHelper.exec("insert into NONGARMENTMBYO (nongarmentmbyo_id, productlistpercustomer_id, quantity, mbyodate, systemuser_id, timestamp)"
					+ " values (?, ?, ?, ?, ?, ?)", id, plpc.getID(), plpc.getInventoryInCirc(), dateInactive, getSysUserID(), now());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The buyouts of the line not invoiced yet from the date on are deleted. */
	@Override
	public void deleteAllMBYOforPLPC(long plpcID, Date fromDate) throws ServerArchipelException {
		// fromDate is bound twice: null deletes every uninvoiced buyout of the line, otherwise
		// only those dated on or after it. Invoiced buyouts are always kept.
		exec("delete from NONGARMENTMBYO where productlistpercustomer_id = ? and invoiceline_id is null and (? is null or mbyodate >= ?)", plpcID, fromDate, fromDate);
	}
}
