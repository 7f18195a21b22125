/*
 * Maps CUSTOMERBUDGETPRICE rows to CustomerBudgetPrice objects and back, as a child delegate whose
 * parent id is the budget definition id. The constructor hands the insert, update and delete
 * statements to PDPOChild and sets the load, remove-all and table names. create and store bind the
 * values in the same order, because both statements take the id last. Every read goes through
 * SqlRows.rows and then toPrices, and getActualPrice keeps only the first of the prices started on
 * or before a date, newest first.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toDate;
import static obvatia.dal.SqlRows.toDouble;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerBudgetPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CUSTOMERBUDGETPRICE: the dated prices of a customer budget definition;
 * the price in force on a date is the one with the latest start date not after it.
 */
@Repository
public class PDCustomerBudgetPrice extends PDPOChild<CustomerBudgetPrice> implements IPDCustomerBudgetPrice
{
	/**
	 * The column order here is the index order toPrices reads: r[0] is the id and r[4] the
	 * timestamp. The trailing space lets a where clause be appended directly.
	 */
	private static final String SELECT = "select CUSTOMERBUDGETPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBUDGETPRICE ";

	public PDCustomerBudgetPrice()
	{
		// Both insert and update put the price id last, so create and store can bind the same
		// sequence: parent, price, start date, user, time, id.
		super("insert into CUSTOMERBUDGETPRICE (CUSTOMERBUDGETDEFINITION_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERBUDGETPRICE_ID) "
				+ "values (" + getParams(6) + ")",
				"update CUSTOMERBUDGETPRICE set CUSTOMERBUDGETDEFINITION_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where CUSTOMERBUDGETPRICE_ID = ?",
				"delete from CUSTOMERBUDGETPRICE where CUSTOMERBUDGETPRICE_ID = ?");
		LOAD = SELECT + "where CUSTOMERBUDGETPRICE_ID = ?";
		REMOVE_ALL = "delete from CUSTOMERBUDGETPRICE where CUSTOMERBUDGETDEFINITION_ID = ?";
		TABLENAME = "CUSTOMERBUDGETPRICE";
		TABLENAME_ID = "CUSTOMERBUDGETPRICE_ID";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerBudgetPrice price, long sysUserID) throws Exception
	{
		// The new id is written onto the object only after executeUpdate returns, so an insert
		// that throws leaves the object's id as it was.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERBUDGETPRICE");
		DbUtils.bind(stmt, parentID, price.getPrice(), price.getStartDate(), sysUserID, now(), id);
		stmt.executeUpdate();
		price.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerBudgetPrice price, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, parentID, price.getPrice(), price.getStartDate(), sysUserID, now(), price.getID());
		// No row updated means no price with this id exists, and that is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static ArrayList<CustomerBudgetPrice> toPrices(ArrayList<Object[]> rows)
	{
		ArrayList<CustomerBudgetPrice> list = new ArrayList<CustomerBudgetPrice>();
		for (Object[] r : rows)
		{
			CustomerBudgetPrice price = new CustomerBudgetPrice(toLong(r[0]));
			price.setPrice(toDouble(r[1]));
			price.setStartDate(toDate(r[2]));
			price.setSystemUserID(toLong(r[3]));
			price.setTimestamp(toTimestamp(r[4]));
			// Every price built from a row gets a blank db flag.
			price.setDbFlag(' ');
			list.add(price);
		}
		return list;
	}

	@Override
	public void load(CustomerBudgetPrice price) throws ServerArchipelException
	{
		ArrayList<CustomerBudgetPrice> found = toPrices(rows(LOAD, price.getID()));
		// When no row matches the id, the error goes through the handler, and if the handler
		// returns, the object's fields stay unchanged.
		if (found.isEmpty())
		{
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		price.setPrice(found.get(0).getPrice());
		price.setStartDate(found.get(0).getStartDate());
		price.setSystemUserID(found.get(0).getSystemUserID());
		price.setTimestamp(found.get(0).getTimestamp());
	}

	/** The prices of the definition, latest start date first. */
	@Override
	public ArrayList<CustomerBudgetPrice> loadAll(long customerBudgetDefinitionID) throws ServerArchipelException
	{
		return toPrices(rows(SELECT + "where CUSTOMERBUDGETDEFINITION_ID = ? order by STARTDATE desc", customerBudgetDefinitionID));
	}

	@Override
	public IPOPrice getActualPrice(long customerBudgetDefinitionID, Date atDate) throws ServerArchipelException
	{
		// Example: with prices starting on days 1, 10 and 20 and atDate on day 15, the rows for
		// days 10 and 1 match, sorted 10 first, so the day 10 price is returned. A date before day
		// 1 gives null. atDate is bound as given.
		ArrayList<CustomerBudgetPrice> found = toPrices(rows(SELECT + "where CUSTOMERBUDGETDEFINITION_ID = ? and STARTDATE <= ? order by STARTDATE desc",
				customerBudgetDefinitionID, atDate));
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		try
		{
			// The parent is read back from the table by the object's own id, and a lookup that
			// fails with ServerArchipelException yields 0.
			return firstLong("select CUSTOMERBUDGETDEFINITION_ID from CUSTOMERBUDGETPRICE where CUSTOMERBUDGETPRICE_ID = ?", po.getID());
		}
		catch (ServerArchipelException e)
		{
			return 0;
		}
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "" : "CUSTOMERBUDGETPRICE " + po.getID();
	}
}
