package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the budget quantities entered per customer budget definition and month
 * (table CUSTOMERINVOICEBUDGET: CUSTOMER_ID, CUSTOMERBUDGETDEFINITION_ID, YEAR, MONTH, QUANTITY).
 * The object it works on is the budget definition: its quantities are removed with it, and the
 * definitions that have quantities are listed; the quantities themselves are entered month by
 * month, not through the definition.
 */
@Repository
public class PDCustomerInvoiceBudget extends PersistenceDelegate<CustomerBudgetDefinition> implements IPDCustomerInvoiceBudget
{
	/**
	 * Ends in a space so that "where ..." can be appended directly.
	 */
	private static final String DEFINITIONS = "select D.CUSTOMERBUDGETDEFINITION_ID, D.CUSTOMER_ID, D.CODE, D.DESCRIPTION, D.BUDGETTYPE from CUSTOMERBUDGETDEFINITION D ";

	public PDCustomerInvoiceBudget()
	{
		TABLENAME = "CUSTOMERINVOICEBUDGET";
		TABLENAME_ID = "CUSTOMERINVOICEBUDGET_ID";
		CREATE = "insert into CUSTOMERINVOICEBUDGET (CUSTOMERINVOICEBUDGET_ID, CUSTOMER_ID, CUSTOMERBUDGETDEFINITION_ID, YEAR, MONTH, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (" + getParams(8) + ")";
		// Matches on the definition id, so every month row of the definition gets the customer.
		STORE = "update CUSTOMERINVOICEBUDGET set CUSTOMER_ID = ?, SYSTEMUSER_ID = ? where CUSTOMERBUDGETDEFINITION_ID = ? ";
		// LOAD reads the definition table, not the budget quantities.
		LOAD = DEFINITIONS + "where D.CUSTOMERBUDGETDEFINITION_ID = ? ";
		// Removes every month row of the definition.
		REMOVE = "delete from CUSTOMERINVOICEBUDGET where CUSTOMERBUDGETDEFINITION_ID = ? ";
	}

	/**
	 * Opens the months of the definition: one row for its start month with no quantity entered yet
	 * (it counts as not entered until a quantity is set). Returns the id of that row.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerBudgetDefinition definition, long sysUserID) throws Exception
	{
		// The start date is required because the first row's year and month come from it.
		if (definition.getStartDate() == null)
			throw new SQLException("The budget definition " + definition.getID() + " has no start date");
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERINVOICEBUDGET");
		// QUANTITY is bound as NULL, which is how the row counts as not entered. Without a
		// customer, CUSTOMER_ID is NULL.
		DbUtils.bind(stmt, id, definition.getCustomer() == null ? null : SqlRows.fk(definition.getCustomer().getID()), definition.getID(),
				obvatia.util.ABSUtil.getYearNumber(definition.getStartDate()), obvatia.util.ABSUtil.getMonthNumber(definition.getStartDate()), null, sysUserID,
				new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	/** Moves the quantities of the definition to the definition's customer. */
	@Override
	public void store(PreparedStatement stmt, CustomerBudgetDefinition definition, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, definition.getCustomer() == null ? null : SqlRows.fk(definition.getCustomer().getID()), sysUserID, definition.getID());
		stmt.executeUpdate();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBudgetDefinition definition) throws Exception
	{
		stmt.setLong(1, definition.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, definition);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private static void fill(ResultSet rs, CustomerBudgetDefinition definition) throws SQLException
	{
		long customerID = rs.getLong(2);
		// A NULL or 0 customer id leaves the definition without a customer.
		definition.setCustomer(customerID > 0 ? new Customer(customerID) : null);
		definition.setCode(rs.getString(3));
		definition.setDescription(rs.getString(4));
		definition.setBudgetType(rs.getInt(5));
	}

	/**
	 * The quantity entered for the budget definition of the customer over the months from the start
	 * year/month to the end year/month (both included); -1 when no month of the period has one.
	 */
	@Override
	public int getQuantityForInvoice(long customerID, int startYear, int startMonth, int endYear, int endMonth, long customerBudgetDefinitionID)
			throws ServerArchipelException
	{
		// Year and month are compared as one number. For example, November 2023 is 202311 and
		// February 2024 is 202402, and between includes both ends. Rows without a quantity are
		// left out, so the count is of months entered.
		ArrayList<Object[]> rows = SqlRows.rows("select count(*), sum(QUANTITY) from CUSTOMERINVOICEBUDGET where CUSTOMER_ID = ? and CUSTOMERBUDGETDEFINITION_ID = ? "
				+ "and YEAR * 100 + MONTH between ? and ? and QUANTITY is not null", customerID, customerBudgetDefinitionID, startYear * 100 + startMonth,
				endYear * 100 + endMonth);
		// -1 tells "nothing entered" apart from entered quantities that sum to 0.
		if (rows.isEmpty() || SqlRows.toLong(rows.get(0)[0]) == 0)
			return -1;
		return SqlRows.toInt(rows.get(0)[1]);
	}

	/** The budget definitions (restricted by the criteria) that have quantities entered. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		// A blank where clause is treated as no criteria.
		boolean filtered = where != null && where.trim().length() > 0;
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only definitions with at least one month row are listed. The criteria are added with
			// "and".
			stmt = Transaction.getConnection().prepareStatement(DEFINITIONS + "where exists (select 1 from CUSTOMERINVOICEBUDGET B "
					+ "where B.CUSTOMERBUDGETDEFINITION_ID = D.CUSTOMERBUDGETDEFINITION_ID) " + (filtered ? "and " + where : "") + " order by D.CODE");
			if (filtered)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerBudgetDefinition definition = new CustomerBudgetDefinition(rs.getLong(1));
				fill(rs, definition);
				list.add(definition);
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
}
