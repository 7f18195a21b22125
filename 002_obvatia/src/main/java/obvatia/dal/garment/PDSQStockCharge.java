/*
 * Reads and writes SQSTOCKCHARGE rows as SQStockCharge objects and handles their invoicing.
 * create, store and loadInfo bind to the statements set in the constructor. select and
 * getCollection read rows and replace each ID-only header with the loaded status quo header. The
 * invoice methods share the TO_INVOICE condition: getLinesToInvoiceForCustomer lists the open
 * charges, getQuantityToInvoiceForCustomer sums them per business unit and keeps the total for the
 * calling thread, and setLinesToInvoiced stamps an invoice header on them. getQuantityToInvoice
 * returns that total only after getQuantityToInvoiceForCustomer has run on the same thread, and 0
 * before.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.garment.StatusQuoHeader;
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
import java.util.Hashtable;

import org.springframework.stereotype.Repository;

/**
 * Stock charges of a status quo (table SQSTOCKCHARGE): a quantity of stock kept for the customer,
 * charged on the invoice of its business unit. INVOICEHEADER_ID is set once it is invoiced.
 */
@Repository
public class PDSQStockCharge extends PersistenceDelegate<SQStockCharge> implements IPDSQStockCharge
{
	/**
	 * The order fixes the indices read uses: 1 ID, 2 header, 3 quantity, 4 user, 5 timestamp.
	 */
	private static final String COLUMNS = " C.SQSTOCKCHARGE_ID, C.STATUSQUOHEADER_ID, C.QUANTITY, C.SYSTEMUSER_ID, C.TIMESTAMP ";
	/**
	 * Matches open charges only, since a null or 0 invoice header counts as not invoiced. It has
	 * seven placeholders: the customer, the unit twice, the start date twice and the end date
	 * twice. A null unit or date drops that part of the condition, so nulls widen the match.
	 */
	private static final String TO_INVOICE = " nvl(C.INVOICEHEADER_ID, 0) = 0 and C.CUSTOMER_LINK_ID = ? and (? is null or C.BUSINESSUNIT_ID = ?) "
			+ "and (? is null or C.CHARGEDATE >= ?) and (? is null or C.CHARGEDATE <= ?) ";

	/** The quantity to invoice of the last getQuantityToInvoiceForCustomer of the calling thread (all its units). */
	private final ThreadLocal<Double> quantityToInvoicePerThread = new ThreadLocal<Double>();

	public PDSQStockCharge()
	{
		TABLENAME = "SQSTOCKCHARGE";
		TABLENAME_ID = "SQSTOCKCHARGE_ID";
		CREATE = "insert into SQSTOCKCHARGE (SQSTOCKCHARGE_ID, STATUSQUOHEADER_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select" + COLUMNS + "from SQSTOCKCHARGE C where C.SQSTOCKCHARGE_ID = ? ";
		STORE = "update SQSTOCKCHARGE set STATUSQUOHEADER_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQSTOCKCHARGE_ID = ? ";
		REMOVE = "delete from SQSTOCKCHARGE where SQSTOCKCHARGE_ID = ? ";
	}

	/**
	 * A missing header, or one with an ID of 0 or below, is written as SQL null rather than as an
	 * ID.
	 */
	private static Long header(SQStockCharge c)
	{
		return c.getStatusQuoHeader() != null && c.getStatusQuoHeader().getID() > 0 ? Long.valueOf(c.getStatusQuoHeader().getID()) : null;
	}

	/**
	 * Maps non-positive unit IDs to null so TO_INVOICE ignores the unit: -1 becomes null and
	 * matches charges of every unit.
	 */
	private static Long unit(long id)
	{
		return id > 0 ? Long.valueOf(id) : null;
	}

	@Override
	public long create(PreparedStatement stmt, SQStockCharge c, long sysUserID) throws Exception
	{
		// The ID comes from the SEQ_SQSTOCKCHARGE sequence rather than from a table's next ID.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_SQSTOCKCHARGE");
		DbUtils.bind(stmt, id, header(c), c.getQuantity(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		c.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SQStockCharge c, long sysUserID) throws Exception
	{
		// The order matches STORE: header, quantity, user and timestamp, then the ID; an ID with
		// no row raises NO_DATA_FOUND.
		DbUtils.bind(stmt, header(c), c.getQuantity(), sysUserID, new Timestamp(System.currentTimeMillis()), c.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQStockCharge c) throws Exception
	{
		stmt.setLong(1, c.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, c);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, SQStockCharge c) throws SQLException
	{
		// getLong returns 0 for SQL null, so a missing header reads as 0 and becomes a null link.
		long id = rs.getLong(2);
		c.setStatusQuoHeader(id > 0 ? new StatusQuoHeader(id) : null);
		c.setQuantity(rs.getInt(3));
		c.setSystemUserID(rs.getLong(4));
		c.setTimestamp(rs.getTimestamp(5));
	}

	private ArrayList<SQStockCharge> select(String where, Object... values) throws ServerArchipelException
	{
		ArrayList<SQStockCharge> list = new ArrayList<SQStockCharge>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The where argument is appended as given, so it must bring its own leading "where" or
			// "order by".
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from SQSTOCKCHARGE C " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SQStockCharge c = new SQStockCharge(rs.getLong(1));
				read(rs, c);
				if (c.getStatusQuoHeader() != null)
					c.setStatusQuoHeader(SQHeaderFilter.loadHeader(c.getStatusQuoHeader().getID()));
				list.add(c);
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

	/**
	 * The charges to invoice of the customer in the invoice unit (any with -1) dated in the period;
	 * with customer activities only those of their process business units.
	 */
	@Override
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBuId, Date startDate, Date endDate, ArrayList<CustomerActivities> custActivities)
			throws ServerArchipelException
	{
		Long bu = unit(invoiceBuId);
		String units = "";
		ArrayList<Object> values = new ArrayList<Object>();
		// Values are added in TO_INVOICE placeholder order: customer, unit twice, start date
		// twice, end date twice.
		values.add(customerID);
		values.add(bu);
		values.add(bu);
		values.add(startDate);
		values.add(startDate);
		values.add(endDate);
		values.add(endDate);
		// Each activity adds one placeholder and one value after the seven base values. An
		// activity without a process unit binds null, which "in" never matches. A null or empty
		// list adds no unit restriction.
		if (custActivities != null && !custActivities.isEmpty())
		{
			StringBuilder marks = new StringBuilder();
			for (CustomerActivities ca : custActivities)
			{
				marks.append(marks.length() == 0 ? "?" : ", ?");
				values.add(ca.getProcessBusinessUnit() == null ? null : Long.valueOf(ca.getProcessBusinessUnit().getID()));
			}
			units = "and C.BUSINESSUNIT_ID in (" + marks + ") ";
		}
		return select("where" + TO_INVOICE + units + "order by C.SQSTOCKCHARGE_ID", values.toArray());
	}

	/** The total quantity found by the last getQuantityToInvoiceForCustomer. */
	@Override
	public double getQuantityToInvoice() throws ServerArchipelException
	{
		Double quantity = quantityToInvoicePerThread.get();
		// Returns 0 when this thread has not yet called getQuantityToInvoiceForCustomer.
		return quantity == null ? 0 : quantity.doubleValue();
	}

	/** The quantity to invoice of the customer per business unit (ID → Double), of the unit only when given. */
	@Override
	public Hashtable getQuantityToInvoiceForCustomer(long customerID, long currentBusinessUnitID) throws ServerArchipelException
	{
		Hashtable<Long, Double> perUnit = new Hashtable<Long, Double>();
		double total = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Charges without a business unit are grouped under key 0.
			stmt = Transaction.getConnection().prepareStatement("select nvl(C.BUSINESSUNIT_ID, 0), sum(C.QUANTITY) from SQSTOCKCHARGE C where"
					+ TO_INVOICE + "group by nvl(C.BUSINESSUNIT_ID, 0)");
			Long bu = unit(currentBusinessUnitID);
			// The four date values are null, so open charges of any date count.
			DbUtils.bind(stmt, customerID, bu, bu, null, null, null, null);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Example: unit 5 with 10 open and unit 7 with 4 open give {5=10.0, 7=4.0} and a
				// thread total of 14.0.
				perUnit.put(Long.valueOf(rs.getLong(1)), Double.valueOf(rs.getDouble(2)));
				total += rs.getDouble(2);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Set in finally, so the thread's total is replaced even when the query fails; it then
			// holds what was summed before the failure, or 0.
			quantityToInvoicePerThread.set(Double.valueOf(total));
			DbUtils.close(rs, stmt);
		}
		return perUnit;
	}

	@Override
	public void setLinesToInvoiced(long customerID, long currentBusinessUnitID, long invoiceHeaderID) throws ServerArchipelException
	{
		// Null dates drop the date limits, so every open charge of the customer and unit is
		// marked.
		setLinesToInvoiced(customerID, currentBusinessUnitID, invoiceHeaderID, null, null);
	}

	@Override
	public void setLinesToInvoiced(long customerID, long invoiceBusinessUnitID, long invoiceHeaderID, Date startDate, Date endDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("update SQSTOCKCHARGE C set C.INVOICEHEADER_ID = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? where"
					+ TO_INVOICE);
			Long bu = unit(invoiceBusinessUnitID);
			// The three SET values come first, then the seven TO_INVOICE values. Only open charges
			// are updated, so charges already invoiced keep their header.
			DbUtils.bind(stmt, invoiceHeaderID, getSysUserID(), new Timestamp(System.currentTimeMillis()), customerID, bu, bu, startDate, startDate, endDate,
					endDate);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// The base class builds the where clause from the criteria; null or blank criteria return
		// all rows through select.
		String where = sc == null ? null : getSQLWhere(sc);
		if (where == null || where.trim().length() == 0)
			return select("order by C.SQSTOCKCHARGE_ID");
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from SQSTOCKCHARGE C where " + where + " order by C.SQSTOCKCHARGE_ID");
			// Binds the criteria's values to the placeholders of the generated where clause.
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SQStockCharge c = new SQStockCharge(rs.getLong(1));
				read(rs, c);
				if (c.getStatusQuoHeader() != null)
					c.setStatusQuoHeader(SQHeaderFilter.loadHeader(c.getStatusQuoHeader().getID()));
				list.add(c);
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
		// Gives the same result as getCollection.
		return getCollection(sc);
	}
}
