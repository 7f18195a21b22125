/*
 * Stores and reads the dated restocking fee prices of a customer and finds the one in force on a
 * given day. create and store write a row with the customer id passed in by the parent. Every read
 * goes through query, which appends a where clause to SELECT and maps the rows with read. loadInfo
 * refreshes an object by id, loadAll lists a customer's prices by start date, and getActualPrice
 * picks the one that applies. There is no price type, so all of a customer's prices form one
 * sequence over time.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRestockingFeePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CUSTOMERRESTOCKINGFEEPRICE: the restocking fee a customer is charged. A price holds from its start date until the
 * next one starts.
 */
@Repository
public class PDCustomerRestockingFeePrice extends PDPOChild<CustomerRestockingFeePrice> implements IPDCustomerRestockingFeePrice
{
	/**
	 * Column 2 is CUSTOMER_ID, which read skips.
	 */
	private static final String SELECT = "select CUSTOMERRESTOCKINGFEEPRICE_ID, CUSTOMER_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESTOCKINGFEEPRICE ";

	public PDCustomerRestockingFeePrice()
	{
		// Six columns with the key last; create and store bind their values in this order.
		super("insert into CUSTOMERRESTOCKINGFEEPRICE (CUSTOMER_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERRESTOCKINGFEEPRICE_ID) values (" + getParams(6) + ")",
				"update CUSTOMERRESTOCKINGFEEPRICE set CUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERRESTOCKINGFEEPRICE_ID = ? ",
				"delete from CUSTOMERRESTOCKINGFEEPRICE where CUSTOMERRESTOCKINGFEEPRICE_ID = ? ");
		LOAD = SELECT + "where CUSTOMERRESTOCKINGFEEPRICE_ID = ? ";
		REMOVE_ALL = "delete from CUSTOMERRESTOCKINGFEEPRICE where CUSTOMER_ID = ? ";
	}

	@Override
	protected long create(PreparedStatement stmt, long customerID, CustomerRestockingFeePrice price, long sysUserID) throws Exception
	{
		// The key is drawn before binding because the insert needs it as its last parameter; the
		// object receives it only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERRESTOCKINGFEEPRICE");
		DbUtils.bind(stmt, customerID, price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()), id);
		stmt.execute();
		price.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long customerID, CustomerRestockingFeePrice price, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, customerID, price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()),
				price.getID());
		// Zero rows updated means no row has this id any more, and this is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static CustomerRestockingFeePrice read(ResultSet rs) throws SQLException
	{
		int col = 1;
		CustomerRestockingFeePrice price = new CustomerRestockingFeePrice(rs.getLong(col++));
		// Skips CUSTOMER_ID, because the customer is known from the parent and is not kept on the
		// price.
		col++;
		price.setPrice(rs.getDouble(col++));
		price.setStartDate(rs.getDate(col++));
		price.setSystemUserID(rs.getLong(col++));
		price.setTimestamp(rs.getTimestamp(col++));
		price.setDbFlag(' ');
		return price;
	}

	private ArrayList<CustomerRestockingFeePrice> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerRestockingFeePrice> list = new ArrayList<CustomerRestockingFeePrice>();
		try
		{
			// The where text must start with "where"; params are bound in placeholder order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
		}
		catch (Exception e)
		{
			// A failure goes to the handler; if the handler returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closed whether or not the query failed.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void loadInfo(CustomerRestockingFeePrice price) throws ServerArchipelException
	{
		// Reads the row again by id and copies its values onto the caller's object, so references
		// to that object stay valid.
		ArrayList<CustomerRestockingFeePrice> list = query("where CUSTOMERRESTOCKINGFEEPRICE_ID = ? ", price.getID());
		if (list.isEmpty())
		{
			// When the row is missing, the handler gets NO_DATA_FOUND; if the handler returns, the
			// object is unchanged.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		price.setPrice(list.get(0).getPrice());
		price.setStartDate(list.get(0).getStartDate());
		price.setSystemUserID(list.get(0).getSystemUserID());
		price.setTimestamp(list.get(0).getTimestamp());
		price.setDbFlag(' ');
	}

	@Override
	public ArrayList<CustomerRestockingFeePrice> loadAll(long customerID) throws ServerArchipelException
	{
		return query("where CUSTOMER_ID = ? order by STARTDATE ", customerID);
	}

	/** The price of the customer that holds on the date (the latest started on or before it); null when none. */
	@Override
	public IPOPrice getActualPrice(long customerID, Date atDate) throws ServerArchipelException
	{
		// Example: prices start on day 1 and day 20. For day 15 only the day 1 price qualifies;
		// from day 20 on, the day 20 price comes first. A date before day 1 gives null.
		ArrayList<CustomerRestockingFeePrice> list = query("where CUSTOMER_ID = ? and STARTDATE <= ? order by STARTDATE desc ", customerID, atDate);
		return list.isEmpty() ? null : list.get(0);
	}

	/** A single price is created or stored only through its customer's storeAll, which names the customer. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		// A null object gives an empty text; otherwise the result is the table name and the id.
		return po == null ? "" : "CUSTOMERRESTOCKINGFEEPRICE " + po.getID();
	}
}
