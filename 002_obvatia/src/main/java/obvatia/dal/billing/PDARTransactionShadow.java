/*
 * Reads and writes the shadow AR transactions of route settlement in one table. The constructor
 * sets the CREATE, LOAD, STORE and REMOVE statements. create and store share bindValues and differ
 * only in where the ID goes, while loadInfo and getCollection share read, which follows the order
 * of COLUMNS. getDBColumnByProperty maps object property names to column names and throws for any
 * other name.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransactionShadow;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the shadow AR transactions of route settlement (table
 * ARTRANSACTIONSHADOW): invoices and payments of a route, kept apart from the AR transactions until
 * they are exported.
 */
@Repository
public class PDARTransactionShadow extends PersistenceDelegate<ARTransactionShadow> implements IPDARTransactionShadow
{
	/** Columns in read order. */
	private static final String COLUMNS = " ARTRANSACTIONSHADOW_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, PAYMENTTYPE, REMITIDENTIFICATION, ROUTE_ID, EXPORTED, SYSTEMUSER_ID, TIMESTAMP ";

	/**
	 * getParams(15) gives one placeholder per column. The ID takes the first, and bindValues fills
	 * the 14 that follow.
	 */
	public PDARTransactionShadow()
	{
		// Column order here must match bindValues and read; adding a column means changing all
		// three together.
		CREATE = "insert into ARTRANSACTIONSHADOW (ARTRANSACTIONSHADOW_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, PAYMENTTYPE, REMITIDENTIFICATION, ROUTE_ID, EXPORTED, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		LOAD = "select" + COLUMNS + "from ARTRANSACTIONSHADOW where ARTRANSACTIONSHADOW_ID = ? ";
		STORE = "update ARTRANSACTIONSHADOW set BUSINESSUNIT_ID = ?, BILLTOCUSTOMER_LINK_ID = ?, DELTOCUSTOMER_LINK_ID = ?, ARTRANSACTIONDATE = ?, DEBITCREDIT = ?, ARTRANSACTIONTYPE_ID = ?, CURRENCY_ID = ?, AMOUNT = ?, PAYMENTTYPE = ?, REMITIDENTIFICATION = ?, ROUTE_ID = ?, EXPORTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTIONSHADOW_ID = ? ";
		REMOVE = "delete from ARTRANSACTIONSHADOW where ARTRANSACTIONSHADOW_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, ARTransactionShadow po, long sysUserID) throws Exception
	{
		// The new ID is bound to placeholder 1, and bindValues starts at 2, so its 14 values fill
		// positions 2 through 15.
		long id = getTableNextID(Transaction.getConnection(), "ARTRANSACTIONSHADOW");
		stmt.setLong(1, id);
		bindValues(stmt, po, sysUserID, 2);
		stmt.execute();
		// Sets the new ID on the object as well as returning it.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ARTransactionShadow po, long sysUserID) throws Exception
	{
		// bindValues starts at 1 here and returns 15, so the ID binds to the 15th placeholder, the
		// where clause of STORE.
		int col = bindValues(stmt, po, sysUserID, 1);
		stmt.setLong(col, po.getID());
		// Zero updated rows means the shadow row is gone, and it is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id, then the audit pair, from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, ARTransactionShadow po, long sysUserID, int col) throws SQLException
	{
		// A missing reference becomes 0, which setId writes as NULL.
		setId(stmt, col++, po.getBusinessUnit() != null ? po.getBusinessUnit().getID() : 0);
		setId(stmt, col++, po.getBillToCustomerLink() != null ? po.getBillToCustomerLink().getID() : 0);
		setId(stmt, col++, po.getDelToCustomerLink() != null ? po.getDelToCustomerLink().getID() : 0);
		stmt.setDate(col++, po.getArtransactionDate());
		stmt.setString(col++, po.getDebitCredit());
		setId(stmt, col++, po.getArtransactionType() != null ? po.getArtransactionType().getID() : 0);
		setId(stmt, col++, po.getCurrency() != null ? po.getCurrency().getID() : 0);
		stmt.setDouble(col++, po.getAmount());
		stmt.setInt(col++, po.getPaymentType());
		stmt.setString(col++, po.getRemitIdentification());
		setId(stmt, col++, po.getRoute() != null ? po.getRoute().getID() : 0);
		// Stored as "Y" or "N"; read treats only "Y" as true, so NULL or any other value reads as
		// not exported.
		stmt.setString(col++, po.isExported() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		// The timestamp is the server clock at bind time, not a value taken from the object.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	/**
	 * Any ID of 0 or below is bound as a NUMERIC NULL, so 0 is never stored as a foreign key. On
	 * reading, getLong turns NULL back into 0, and read maps that to a null reference.
	 */
	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException
	{
		if (id > 0)
			stmt.setLong(col, id);
		else
			stmt.setNull(col, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransactionShadow po) throws Exception
	{
		// The statement is LOAD, whose only parameter is the shadow ID.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			// Only the result set is closed here; the statement is left to the caller that passed
			// it in.
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after the id. */
	private static void read(ResultSet rs, ARTransactionShadow po) throws SQLException
	{
		// Starts at 2 because column 1 is the ID, which the caller has already set on po.
		int col = 2;
		long id;
		id = rs.getLong(col++);
		po.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = rs.getLong(col++);
		po.setBillToCustomerLink(id > 0 ? new CustomerLink(id) : null);
		id = rs.getLong(col++);
		po.setDelToCustomerLink(id > 0 ? new CustomerLink(id) : null);
		po.setArtransactionDate(rs.getDate(col++));
		po.setDebitCredit(rs.getString(col++));
		id = rs.getLong(col++);
		po.setArtransactionType(id > 0 ? new ARTransactionType(id) : null);
		id = rs.getLong(col++);
		po.setCurrency(id > 0 ? new Currency(id) : null);
		po.setAmount(rs.getDouble(col++));
		// getInt returns 0 for a NULL payment type, so the two cannot be told apart after reading.
		po.setPaymentType(rs.getInt(col++));
		po.setRemitIdentification(rs.getString(col++));
		id = rs.getLong(col++);
		po.setRoute(id > 0 ? new Route(id) : null);
		po.setExported("Y".equals(rs.getString(col++)));
		po.setSystemUserID(rs.getLong(col++));
		po.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public ArrayList<ARTransactionShadow> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ARTransactionShadow> list = new ArrayList<ARTransactionShadow>();
		try
		{
			// "where 0=0" lets an optional criteria clause be appended with " and ". With no
			// criteria, every row is returned. Sorting by date and then ID keeps rows from the
			// same day in a stable order.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from ARTRANSACTIONSHADOW where 0=0 "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by ARTRANSACTIONDATE, ARTRANSACTIONSHADOW_ID");
			// Variables are bound only when a clause was added; otherwise the statement has no
			// parameters.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The ID comes from column 1, and read then fills the rest from column 2.
				ARTransactionShadow po = new ARTransactionShadow(rs.getLong(1));
				read(rs, po);
				list.add(po);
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
	 * Only the 12 business columns are mapped. The ID, system user and timestamp are not, so
	 * naming them throws IllegalArgumentException; for example, "route" gives ROUTE_ID.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		if ("businessUnit".equals(property))
			return "BUSINESSUNIT_ID";
		if ("billToCustomerLink".equals(property))
			return "BILLTOCUSTOMER_LINK_ID";
		if ("delToCustomerLink".equals(property))
			return "DELTOCUSTOMER_LINK_ID";
		if ("artransactionDate".equals(property))
			return "ARTRANSACTIONDATE";
		if ("debitCredit".equals(property))
			return "DEBITCREDIT";
		if ("artransactionType".equals(property))
			return "ARTRANSACTIONTYPE_ID";
		if ("currency".equals(property))
			return "CURRENCY_ID";
		if ("amount".equals(property))
			return "AMOUNT";
		if ("paymentType".equals(property))
			return "PAYMENTTYPE";
		if ("remitIdentification".equals(property))
			return "REMITIDENTIFICATION";
		if ("route".equals(property))
			return "ROUTE_ID";
		if ("exported".equals(property))
			return "EXPORTED";
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}
}
