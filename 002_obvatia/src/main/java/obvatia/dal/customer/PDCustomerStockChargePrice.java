/*
 * Stores and reads the dated stock charge prices of a customer and finds the one in force on a
 * given day. Writes go through create and store, with the customer id coming from the parent.
 * Reads go through SqlRows.rows, and read maps each row array in SELECT column order into a price.
 * loadInfo refreshes an object by id, loadAll lists a customer's prices by start date, and
 * getActualPrice picks the one for a date.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerStockChargePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CUSTOMERSTOCKCHARGEPRICE: the dated prices per unit of the stock kept
 * for a customer (status quo stock charges). A price holds from its start date until the next one
 * starts.
 */
@Repository
public class PDCustomerStockChargePrice extends PDPOChild<CustomerStockChargePrice> implements IPDCustomerStockChargePrice
{
	/**
	 * There is no CUSTOMER_ID in the select, so read's indexes are 0 id, 1 price, 2 start date, 3
	 * user and 4 timestamp.
	 */
	private static final String SELECT = "select CUSTOMERSTOCKCHARGEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSTOCKCHARGEPRICE ";

	public PDCustomerStockChargePrice()
	{
		// Six columns with the key last; create and store bind their values in this order.
		super("insert into CUSTOMERSTOCKCHARGEPRICE (CUSTOMER_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERSTOCKCHARGEPRICE_ID) values (" + getParams(6) + ")",
				"update CUSTOMERSTOCKCHARGEPRICE set CUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERSTOCKCHARGEPRICE_ID = ? ",
				"delete from CUSTOMERSTOCKCHARGEPRICE where CUSTOMERSTOCKCHARGEPRICE_ID = ? ");
		LOAD = SELECT + "where CUSTOMERSTOCKCHARGEPRICE_ID = ? ";
		REMOVE_ALL = "delete from CUSTOMERSTOCKCHARGEPRICE where CUSTOMER_ID = ? ";
	}

	@Override
	protected long create(PreparedStatement stmt, long customerID, CustomerStockChargePrice price, long sysUserID) throws Exception
	{
		// The key is drawn before binding because the insert needs it as its last parameter; the
		// object receives it only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERSTOCKCHARGEPRICE");
		DbUtils.bind(stmt, customerID, price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()), id);
		stmt.executeUpdate();
		price.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long customerID, CustomerStockChargePrice price, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, customerID, price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()), price.getID());
		// Zero rows updated means no row has this id any more, and this is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Each array comes from SqlRows.rows, and the SqlRows converters turn every value into the
	 * type of its field.
	 */
	private static CustomerStockChargePrice read(Object[] row)
	{
		CustomerStockChargePrice price = new CustomerStockChargePrice(SqlRows.toLong(row[0]));
		price.setPrice(SqlRows.toDouble(row[1]));
		price.setStartDate(SqlRows.toDate(row[2]));
		price.setSystemUserID(SqlRows.toLong(row[3]));
		price.setTimestamp(SqlRows.toTimestamp(row[4]));
		price.setDbFlag(' ');
		return price;
	}

	/**
	 * Static because it uses no instance state; the params are bound in placeholder order.
	 */
	private static ArrayList<CustomerStockChargePrice> query(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<CustomerStockChargePrice> list = new ArrayList<CustomerStockChargePrice>();
		for (Object[] row : SqlRows.rows(SELECT + where, params))
			list.add(read(row));
		return list;
	}

	@Override
	public void loadInfo(CustomerStockChargePrice price) throws ServerArchipelException
	{
		// Copies the fields read by id onto the caller's object instead of replacing it.
		ArrayList<CustomerStockChargePrice> list = query("where CUSTOMERSTOCKCHARGEPRICE_ID = ? ", price.getID());
		if (list.isEmpty())
		{
			// When the row is missing, the handler gets NO_DATA_FOUND; if the handler returns, the
			// object keeps its old values.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		CustomerStockChargePrice found = list.get(0);
		price.setPrice(found.getPrice());
		price.setStartDate(found.getStartDate());
		price.setSystemUserID(found.getSystemUserID());
		price.setTimestamp(found.getTimestamp());
		price.setDbFlag(' ');
	}

	@Override
	public ArrayList<CustomerStockChargePrice> loadAll(long customerID) throws ServerArchipelException
	{
		// Sorted earliest first, the reverse of the order getActualPrice uses.
		return query("where CUSTOMER_ID = ? order by STARTDATE ", customerID);
	}

	/** The price of the customer that holds on the date (the latest started on or before it); null when none. */
	@Override
	public IPOPrice getActualPrice(long customerID, Date atDate) throws ServerArchipelException
	{
		// Example: prices start on day 1 and day 20. For day 19 only the day 1 price qualifies;
		// for day 20 or later the descending order puts the day 20 price at index 0. A date before
		// day 1 gives null.
		ArrayList<CustomerStockChargePrice> list = query("where CUSTOMER_ID = ? and STARTDATE <= ? order by STARTDATE desc ", customerID, atDate);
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
		return po == null ? "" : "CUSTOMERSTOCKCHARGEPRICE " + po.getID();
	}
}
