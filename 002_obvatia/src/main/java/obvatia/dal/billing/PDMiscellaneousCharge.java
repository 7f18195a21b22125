/*
 * Persists miscellaneous charges and selects and marks them against invoices. Single-row create,
 * load, store and remove use the SQL texts built in the constructor. bindValues and read share one
 * column order, so create, store and every select line up. The not-invoiced lookups and the
 * marking updates go through query and execute, which prepare, bind and close their own statements
 * on the transaction's connection. A charge counts as invoiced once INVOICEHEADER_ID is set:
 * setLinesToInvoiced sets it for the charges passed in, and setCancelledLinesToInvoiced sets it in
 * bulk for cancelled ones.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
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
 * Persistence delegate for MiscellaneousCharge (table MISCELLANEOUSCHARGE): charges entered for a
 * customer that go on the next invoice of the business unit. INVOICEHEADER_ID stays empty until the
 * invoice generator puts the charge on an invoice; a cancelled charge (CANCELLED = 'Y') is never
 * invoiced, the next invoice only marks it as done.
 */
@Repository
public class PDMiscellaneousCharge extends PersistenceDelegate<MiscellaneousCharge> implements IPDMiscellaneousCharge
{
	/** Columns in read order. */
	private static final String COLUMNS = " M.MISCELLANEOUSCHARGE_ID, M.CUSTOMER_LINK_ID, M.BUSINESSUNIT_ID, M.CREATIONDATE, M.DESCRIPTION, "
			+ "M.CUSTOMERREFERENCE, M.QUANTITY, M.PRICE, M.DISCOUNT, M.AMOUNT, M.TAXGROUP_ID, M.TURNOVERGROUP_ID, M.COSTCENTER_ID, "
			+ "M.INVOICEHEADER_ID, M.CANCELLED, M.SYSTEMUSER_ID, M.TIMESTAMP ";

	/**
	 * Not invoiced, not cancelled charges of a customer in a business unit (a unit of 0 or less
	 * takes all units); service type 0 takes all.
	 */
	private static final String NOT_INVOICED = "select" + COLUMNS + " from MISCELLANEOUSCHARGE M where M.CUSTOMER_LINK_ID = ? "
			+ "and (M.BUSINESSUNIT_ID = ? or 0 >= ?) and M.INVOICEHEADER_ID is null and nvl(M.CANCELLED, 'N') = 'N' "
			+ "and (nvl(M.SERVICETYPE, 0) = ? or 0 = ?) ";

	public PDMiscellaneousCharge()
	{
		// The 17 placeholders are the new ID plus the 16 values bindValues sets.
		CREATE = "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, "
				+ "CUSTOMERREFERENCE, QUANTITY, PRICE, DISCOUNT, AMOUNT, TAXGROUP_ID, TURNOVERGROUP_ID, COSTCENTER_ID, INVOICEHEADER_ID, "
				+ "CANCELLED, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + ")";
		LOAD = "select" + COLUMNS + " from MISCELLANEOUSCHARGE M where M.MISCELLANEOUSCHARGE_ID = ? ";
		// The set columns follow bindValues order so one helper fills both statements; the charge
		// ID is the 17th parameter.
		STORE = "update MISCELLANEOUSCHARGE set CUSTOMER_LINK_ID = ?, BUSINESSUNIT_ID = ?, CREATIONDATE = ?, DESCRIPTION = ?, "
				+ "CUSTOMERREFERENCE = ?, QUANTITY = ?, PRICE = ?, DISCOUNT = ?, AMOUNT = ?, TAXGROUP_ID = ?, TURNOVERGROUP_ID = ?, "
				+ "COSTCENTER_ID = ?, INVOICEHEADER_ID = ?, CANCELLED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MISCELLANEOUSCHARGE_ID = ? ";
		REMOVE = "delete from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, MiscellaneousCharge mc, long sysUserID) throws Exception
	{
		// The ID comes from getTableNextID before binding; it takes parameter 1, so bindValues
		// starts at 2 and fills up to 17.
		long id = getTableNextID(Transaction.getConnection(), "MISCELLANEOUSCHARGE");
		stmt.setLong(1, id);
		bindValues(stmt, mc, sysUserID, 2);
		stmt.execute();
		// The new ID is written back so the caller's object matches the inserted row.
		mc.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MiscellaneousCharge mc, long sysUserID) throws Exception
	{
		// Starting at 1, bindValues fills 1 to 16 and returns 17, the where clause's ID parameter.
		int col = bindValues(stmt, mc, sysUserID, 1);
		stmt.setLong(col, mc.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds customer .. timestamp from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, MiscellaneousCharge mc, long sysUserID, int col) throws SQLException
	{
		// References bind through setId, so a missing object or an ID of 0 is stored as NULL
		// rather than 0.
		setId(stmt, col++, mc.getCustomer() != null ? mc.getCustomer().getID() : 0);
		setId(stmt, col++, mc.getBusinessUnit() != null ? mc.getBusinessUnit().getID() : 0);
		stmt.setDate(col++, mc.getCreationDate());
		stmt.setString(col++, mc.getDescription());
		stmt.setString(col++, mc.getCustomerReference());
		stmt.setDouble(col++, mc.getQuantity());
		stmt.setDouble(col++, mc.getPrice());
		stmt.setDouble(col++, mc.getDiscount());
		stmt.setDouble(col++, mc.getAmount());
		setId(stmt, col++, mc.getTaxGroup() != null ? mc.getTaxGroup().getID() : 0);
		setId(stmt, col++, mc.getTurnoverGroup() != null ? mc.getTurnoverGroup().getID() : 0);
		setId(stmt, col++, mc.getCostCenter() != null ? mc.getCostCenter().getID() : 0);
		setId(stmt, col++, mc.getInvoiceHeader() != null ? mc.getInvoiceHeader().getID() : 0);
		// Written as "Y" or "N"; NOT_INVOICED also treats NULL as not cancelled.
		stmt.setString(col++, mc.isCancelled() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// With a start of 2 this returns 18, which create does not use.
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException
	{
		// IDs of 0 or less mean no reference; read turns the NULL back into null because getLong
		// returns 0 for it.
		if (id > 0)
			stmt.setLong(col, id);
		else
			stmt.setNull(col, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MiscellaneousCharge mc) throws Exception
	{
		// LOAD has one placeholder, the charge ID; the caller owns the statement, so only the
		// result set is closed here.
		stmt.setLong(1, mc.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, mc);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after MISCELLANEOUSCHARGE_ID into the charge. */
	private void read(ResultSet rs, MiscellaneousCharge mc) throws SQLException
	{
		// Starts at 2 because each caller passes column 1, the charge ID, to the constructor.
		int col = 2;
		long id = rs.getLong(col++);
		mc.setCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(col++);
		mc.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		mc.setCreationDate(rs.getDate(col++));
		mc.setDescription(rs.getString(col++));
		mc.setCustomerReference(rs.getString(col++));
		mc.setQuantity(rs.getDouble(col++));
		mc.setPrice(rs.getDouble(col++));
		mc.setDiscount(rs.getDouble(col++));
		mc.setAmount(rs.getDouble(col++));
		id = rs.getLong(col++);
		mc.setTaxGroup(id > 0 ? new TaxGroup(id) : null);
		id = rs.getLong(col++);
		mc.setTurnoverGroup(id > 0 ? new TurnoverGroup(id) : null);
		id = rs.getLong(col++);
		mc.setCostCenter(id > 0 ? new CostCenter(id) : null);
		id = rs.getLong(col++);
		mc.setInvoiceHeader(id > 0 ? new InvoiceHeader(id) : null);
		// Only "Y" counts as cancelled; "N" and NULL both read as false.
		mc.setCancelled("Y".equals(rs.getString(col++)));
		mc.setSystemUserID(rs.getLong(col++));
		mc.setTimestamp(rs.getTimestamp(col++));
	}

	/** Charges selected with COLUMNS by the given statement, in creation order. */
	private ArrayList<MiscellaneousCharge> query(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MiscellaneousCharge> list = new ArrayList<MiscellaneousCharge>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Values are bound in the order given, which must match the placeholders in sql.
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				MiscellaneousCharge mc = new MiscellaneousCharge(rs.getLong(1));
				read(rs, mc);
				list.add(mc);
			}
		}
		catch (Exception e)
		{
			// If the handler returns, the list keeps the rows read before the error.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private int execute(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Returns the number of rows changed, or 0 after a handled failure.
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<MiscellaneousCharge> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// 0=0 lets the criteria be appended after " and " without checking whether a condition
		// came first.
		String sql = "select" + COLUMNS + " from MISCELLANEOUSCHARGE M where 0=0 ";
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MiscellaneousCharge> list = new ArrayList<MiscellaneousCharge>();
		try
		{
			// Both branches sort by creation date, then ID, so charges from the same day keep a
			// fixed order.
			stmt = Transaction.getConnection().prepareStatement(sqlWhere != null ? sql + " and " + sqlWhere + " order by M.CREATIONDATE, M.MISCELLANEOUSCHARGE_ID"
					: sql + " order by M.CREATIONDATE, M.MISCELLANEOUSCHARGE_ID");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				MiscellaneousCharge mc = new MiscellaneousCharge(rs.getLong(1));
				read(rs, mc);
				list.add(mc);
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
	public String getDBColumnByProperty(String property)
	{
		// Columns carry the M alias that every select here gives the table; unknown properties
		// throw IllegalArgumentException.
		if ("customer".equals(property))
			return "M.CUSTOMER_LINK_ID";
		if ("businessUnit".equals(property))
			return "M.BUSINESSUNIT_ID";
		if ("creationDate".equals(property))
			return "M.CREATIONDATE";
		if ("invoiceHeader".equals(property))
			return "M.INVOICEHEADER_ID";
		if ("description".equals(property))
			return "M.DESCRIPTION";
		if ("amount".equals(property))
			return "M.AMOUNT";
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}

	/**
	 * Charges of the customer in the business unit (0 or less: any unit) not invoiced yet, created
	 * up to the billing date.
	 */
	@Override
	public ArrayList getNotInvoicedLines(long customerID, int serviceType, long businessUnitID, Date billingDate) throws ServerArchipelException
	{
		// Values follow NOT_INVOICED's placeholders: the customer, then the unit twice (equality
		// and "0 >= ?"), then the service type twice (equality and "0 = ?"), then the date. A
		// service type other than 0 skips charges whose SERVICETYPE is NULL, since nvl turns that
		// NULL into 0. The "<=" bound takes charges created on the billing date itself.
		return query(NOT_INVOICED + "and M.CREATIONDATE <= ? order by M.CREATIONDATE, M.MISCELLANEOUSCHARGE_ID",
				customerID, businessUnitID, businessUnitID, serviceType, serviceType, billingDate);
	}

	/**
	 * Charges of the customer in the business unit not invoiced yet, created in the period from
	 * fromDate to billingDate (both included; no from date: everything up to the billing date).
	 */
	@Override
	public ArrayList getNotInvoicedLines(long customerID, int serviceType, long businessUnitID, Date fromDate, Date billingDate)
			throws ServerArchipelException
	{
		// Without a from date this falls back to the billing-date-only query instead of binding a
		// null lower bound.
		if (fromDate == null)
			return getNotInvoicedLines(customerID, serviceType, businessUnitID, billingDate);
		// The same five leading values as above, then the inclusive lower and upper date bounds.
		return query(NOT_INVOICED + "and M.CREATIONDATE >= ? and M.CREATIONDATE <= ? order by M.CREATIONDATE, M.MISCELLANEOUSCHARGE_ID",
				customerID, businessUnitID, businessUnitID, serviceType, serviceType, fromDate, billingDate);
	}

	/** Puts the charges on the invoice. */
	@Override
	public void setLinesToInvoiced(ArrayList aDelLines, InvoiceHeader ivh) throws ServerArchipelException
	{
		// A null list changes nothing; each element must be a MiscellaneousCharge or the cast
		// fails.
		if (aDelLines == null)
			return;
		for (Object o : aDelLines)
		{
			MiscellaneousCharge mc = (MiscellaneousCharge) o;
			// One update per charge; the in-memory charge then gets the header so callers see it
			// as invoiced without reloading.
			execute("update MISCELLANEOUSCHARGE set INVOICEHEADER_ID = ? where MISCELLANEOUSCHARGE_ID = ?", ivh.getID(), mc.getID());
			mc.setInvoiceHeader(ivh);
		}
	}

	/**
	 * Marks the cancelled charges of the invoice's customer in its business unit, created up to the
	 * end of the invoice period, as done with this invoice (they are not charged).
	 */
	@Override
	public void setCancelledLinesToInvoiced(InvoiceHeader ivh) throws ServerArchipelException
	{
		// Without a customer no charge can be matched, so nothing is updated.
		if (ivh.getCustomer() == null)
			return;
		// The period ends at the invoice end date, or the invoice date when there is none; if both
		// are null, no date limit is added.
		Date until = ivh.getEndDate() != null ? ivh.getEndDate() : ivh.getInvoiceDate();
		// Only charges stored as "Y" and not yet on an invoice are taken, so charges already tied
		// to an earlier invoice keep it.
		String sql = "update MISCELLANEOUSCHARGE set INVOICEHEADER_ID = ? where CUSTOMER_LINK_ID = ? and CANCELLED = 'Y' and INVOICEHEADER_ID is null";
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(ivh.getID());
		params.add(ivh.getCustomer().getID());
		// With no invoice business unit, cancelled charges from every unit of the customer are
		// marked.
		if (ivh.getInvoiceBusinessUnit() != null)
		{
			sql += " and BUSINESSUNIT_ID = ?";
			params.add(ivh.getInvoiceBusinessUnit().getID());
		}
		if (until != null)
		{
			sql += " and CREATIONDATE <= ?";
			params.add(until);
		}
		// Values were collected in the order their conditions were appended, so the optional
		// clauses stay aligned with their parameters.
		execute(sql, params.toArray());
	}
}
