/*
 * Maps lease lines of table SQLEASE to SQLease objects and back. The constructor sets the
 * statement texts, and create, store and loadInfo bind prepared statements in the matching
 * parameter order. Every read goes through read, which fills columns 2 to 9, while callers create
 * the lease with the id from column 1. Invoicing runs in two steps: getLinesToInvoiceForCustomer
 * picks the lines without an invoice, and setLinesToInvoiced then stamps each of them with the
 * invoice header id. Queries run on the connection of Transaction, and errors in the query helpers
 * go to ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
 * Lease of status-quo items (table SQLEASE): items a wearer keeps on lease at a price, charged per
 * invoice of the period of the lease. INVOICEHEADER_ID is set once a lease line is invoiced.
 */
@Repository
public class PDSQLease extends PersistenceDelegate<SQLease> implements IPDSQLease
{
	/**
	 * Nine columns in the order read expects: position 1 is the id and 2 to 9 are mapped by read.
	 * The leading and trailing spaces let the text sit between "select" and "from" directly.
	 */
	private static final String COLUMNS = " L.SQLEASE_ID, L.WEAREREMPLOYMENT_ID, L.PRODUCT_ID, L.SIZEDEFINITION_ID, L.DISTRIBUTIONPOINT_ID, L.QUANTITY, "
			+ "L.PRICE, L.SYSTEMUSER_ID, L.TIMESTAMP ";

	public PDSQLease()
	{
		TABLENAME = "SQLEASE";
		TABLENAME_ID = "SQLEASE_ID";
		// Placeholders in the order create binds them: id, the four references, quantity, price,
		// user and timestamp.
		CREATE = "insert into SQLEASE (SQLEASE_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, DISTRIBUTIONPOINT_ID, QUANTITY, PRICE, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select" + COLUMNS + "from SQLEASE L where L.SQLEASE_ID = ? ";
		// The id comes last here, so store binds it after the eight data values.
		STORE = "update SQLEASE set WEAREREMPLOYMENT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, DISTRIBUTIONPOINT_ID = ?, QUANTITY = ?, PRICE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQLEASE_ID = ? ";
		REMOVE = "delete from SQLEASE where SQLEASE_ID = ? ";
	}

	/**
	 * A missing reference, or one with id 0 or below, binds as SQL null rather than as an id; for
	 * example, a product with id 0 is written as null.
	 */
	private static Long idOf(PersistentObject po)
	{
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	public long create(PreparedStatement stmt, SQLease lease, long sysUserID) throws Exception
	{
		// The id is drawn from sequence SEQ_SQLEASE before the insert and is given to the lease
		// only after executeUpdate returns, so a failed insert leaves the object without an id.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_SQLEASE");
		DbUtils.bind(stmt, id, idOf(lease.getWearerEmployment()), idOf(lease.getProduct()), idOf(lease.getSizeDefinition()),
				idOf(lease.getDistributionPoint()), lease.getQuantity(), lease.getPrice(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		lease.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SQLease lease, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, idOf(lease.getWearerEmployment()), idOf(lease.getProduct()), idOf(lease.getSizeDefinition()),
				idOf(lease.getDistributionPoint()), lease.getQuantity(), lease.getPrice(), sysUserID, new Timestamp(System.currentTimeMillis()), lease.getID());
		// No row updated means the id is not in the table; this is reported as NO_DATA_FOUND
		// rather than passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQLease lease) throws Exception
	{
		stmt.setLong(1, lease.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND; the result set is still closed in finally.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, lease);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Column 1 is left to the caller. getLong gives 0 for SQL null, so a null or zero reference
	 * becomes a null object, which mirrors idOf on the way in.
	 */
	private static void read(ResultSet rs, SQLease lease) throws SQLException
	{
		long id = rs.getLong(2);
		lease.setWearerEmployment(id > 0 ? new WearerEmployment(id) : null);
		id = rs.getLong(3);
		lease.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(4);
		lease.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(5);
		lease.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		lease.setQuantity(rs.getInt(6));
		lease.setPrice(rs.getDouble(7));
		lease.setSystemUserID(rs.getLong(8));
		lease.setTimestamp(rs.getTimestamp(9));
	}

	/** Leases selected with COLUMNS; the condition follows the FROM clause. */
	private ArrayList<SQLease> select(String where, Object... values) throws ServerArchipelException
	{
		ArrayList<SQLease> list = new ArrayList<SQLease>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The condition is appended as given, so it must start with "where" or "order by", and
			// the values bind in order to its placeholders. If the handler returns after an error,
			// the rows gathered so far are returned.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from SQLEASE L " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SQLease lease = new SQLease(rs.getLong(1));
				read(rs, lease);
				list.add(lease);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The leases not invoiced yet of the customer in the business unit. */
	@Override
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long currentBusinessUnitID) throws ServerArchipelException
	{
		return getLinesToInvoiceForCustomer(customerID, currentBusinessUnitID, null, null, null);
	}

	/**
	 * The leases not invoiced yet of the customer, of the invoice business unit (any with -1), whose
	 * lease period overlaps the invoice period; with customer activities only those of their process
	 * business units.
	 */
	@Override
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBuId, Date startDate, Date endDate, ArrayList<CustomerActivities> custActivities)
			throws ServerArchipelException
	{
		// A unit of 0 or below binds null, which makes the "? is null" test true, so lines of
		// every unit pass. Each value is bound twice for the same reason, and a null date drops
		// that bound. Example: the period 1 to 31 March keeps a lease started 15 March with no end
		// date and drops one that ended 28 February.
		Long bu = invoiceBuId > 0 ? Long.valueOf(invoiceBuId) : null;
		ArrayList<SQLease> lines = select("where L.INVOICEHEADER_ID is null and L.CUSTOMER_LINK_ID = ? and (? is null or L.BUSINESSUNIT_ID = ?) "
				+ "and (? is null or L.ENDDATE is null or L.ENDDATE >= ?) and (? is null or L.STARTDATE is null or L.STARTDATE <= ?) order by L.SQLEASE_ID",
				customerID, bu, bu, startDate, startDate, endDate, endDate);
		if (custActivities == null || custActivities.isEmpty())
			return lines;
		// Only activities with a process business unit add to the allowed set; if none has one,
		// only lines without a unit remain.
		ArrayList<Long> units = new ArrayList<Long>();
		for (CustomerActivities ca : custActivities)
			if (ca.getProcessBusinessUnit() != null)
				units.add(Long.valueOf(ca.getProcessBusinessUnit().getID()));
		ArrayList result = new ArrayList();
		for (SQLease lease : lines)
		{
			// BUSINESSUNIT_ID is not among COLUMNS, so each line's unit is read with a query of
			// its own; a line with no unit is kept.
			Object unit = one("select BUSINESSUNIT_ID from SQLEASE where SQLEASE_ID = ?", lease.getID());
			if (unit == null || units.contains(Long.valueOf(((Number) unit).longValue())))
				result.add(lease);
		}
		return result;
	}

	@Override
	public void setLinesToInvoiced(ArrayList sqLeaseItemsLines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// One update per line sets the invoice header, the current user and the time. Each element
		// is cast to PersistentObject while the arguments are built, before execute runs.
		for (Object o : sqLeaseItemsLines)
			execute("update SQLEASE set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQLEASE_ID = ?", invoiceHeader.getID(), getSysUserID(),
					new Timestamp(System.currentTimeMillis()), ((PersistentObject) o).getID());
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null criteria, or one that gives a blank condition, selects every lease ordered by id.
		String where = sc == null ? null : getSQLWhere(sc);
		if (where == null || where.trim().length() == 0)
			return select("order by L.SQLEASE_ID");
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from SQLEASE L where " + where + " order by L.SQLEASE_ID");
			// The values come from the criteria through doBindVariables rather than from a value
			// array, which is why the loop of select is repeated here.
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SQLease lease = new SQLease(rs.getLong(1));
				read(rs, lease);
				list.add(lease);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc);
	}

	private Object one(String sql, Object... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			// Only the first column of the first row is returned; no row, or an error after which
			// the handler returns, gives null.
			return rs.next() ? rs.getObject(1) : null;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void execute(String sql, Object... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// The statement is closed in finally whether the update succeeded or not.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
