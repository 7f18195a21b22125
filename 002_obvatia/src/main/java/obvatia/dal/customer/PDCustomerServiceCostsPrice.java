/*
 * Stores and reads a customer's dated service cost prices, each tagged with a service cost type,
 * and finds the price of a type in force on a given day. create and store write rows with the
 * customer id given by the parent. Reads go through SqlRows.rows, and read maps each row array in
 * SELECT column order into a price. loadInfo refreshes one object by id, loadAll lists all types,
 * and getActualPrice narrows the result to one type and date.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerServiceCostsPrice;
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
 * Persistence delegate for CUSTOMERSERVICECOSTSPRICE: the dated service cost prices of a customer,
 * per service cost type (0 logistic, 1 cost of goods). A price holds from its start date until the
 * next one of its type starts.
 */
@Repository
public class PDCustomerServiceCostsPrice extends PDPOChild<CustomerServiceCostsPrice> implements IPDCustomerServiceCostsPrice
{
	/**
	 * There is no CUSTOMER_ID in the select, so the indexes read uses are 0 id, 1 price, 2 start
	 * date, 3 user, 4 timestamp and 5 type.
	 */
	private static final String SELECT = "select CUSTOMERSERVICECOSTSPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SERVICECOSTTYPE from CUSTOMERSERVICECOSTSPRICE ";

	public PDCustomerServiceCostsPrice()
	{
		// The key comes last, and the bind order in create and store follows this list.
		super("insert into CUSTOMERSERVICECOSTSPRICE (CUSTOMER_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SERVICECOSTTYPE, CUSTOMERSERVICECOSTSPRICE_ID) values (" + getParams(7) + ")",
				"update CUSTOMERSERVICECOSTSPRICE set CUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, SERVICECOSTTYPE = ? where CUSTOMERSERVICECOSTSPRICE_ID = ? ",
				"delete from CUSTOMERSERVICECOSTSPRICE where CUSTOMERSERVICECOSTSPRICE_ID = ? ");
		LOAD = SELECT + "where CUSTOMERSERVICECOSTSPRICE_ID = ? ";
		REMOVE_ALL = "delete from CUSTOMERSERVICECOSTSPRICE where CUSTOMER_ID = ? ";
	}

	@Override
	protected long create(PreparedStatement stmt, long customerID, CustomerServiceCostsPrice price, long sysUserID) throws Exception
	{
		// The key is drawn before binding because the insert needs it last; the object gets it
		// only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERSERVICECOSTSPRICE");
		DbUtils.bind(stmt, customerID, price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()), price.getServiceCostType(), id);
		stmt.executeUpdate();
		price.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long customerID, CustomerServiceCostsPrice price, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, customerID, price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()), price.getServiceCostType(), price.getID());
		// Zero rows updated means no row has this id any more, and this is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static CustomerServiceCostsPrice read(Object[] row)
	{
		CustomerServiceCostsPrice price = new CustomerServiceCostsPrice(SqlRows.toLong(row[0]));
		price.setPrice(SqlRows.toDouble(row[1]));
		price.setStartDate(SqlRows.toDate(row[2]));
		price.setSystemUserID(SqlRows.toLong(row[3]));
		price.setTimestamp(SqlRows.toTimestamp(row[4]));
		price.setServiceCostType(SqlRows.toInt(row[5]));
		price.setDbFlag(' ');
		return price;
	}

	/**
	 * Static because it uses no instance state; SqlRows.rows binds the params in placeholder
	 * order.
	 */
	private static ArrayList<CustomerServiceCostsPrice> query(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<CustomerServiceCostsPrice> list = new ArrayList<CustomerServiceCostsPrice>();
		for (Object[] row : SqlRows.rows(SELECT + where, params))
			list.add(read(row));
		return list;
	}

	@Override
	public void loadInfo(CustomerServiceCostsPrice price) throws ServerArchipelException
	{
		// Copies the fields read by id onto the caller's object, so existing references to it see
		// the stored values.
		ArrayList<CustomerServiceCostsPrice> list = query("where CUSTOMERSERVICECOSTSPRICE_ID = ? ", price.getID());
		if (list.isEmpty())
		{
			// When the row is missing, the handler gets NO_DATA_FOUND; if the handler returns, the
			// object is unchanged.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		CustomerServiceCostsPrice found = list.get(0);
		price.setPrice(found.getPrice());
		price.setStartDate(found.getStartDate());
		price.setSystemUserID(found.getSystemUserID());
		price.setTimestamp(found.getTimestamp());
		price.setServiceCostType(found.getServiceCostType());
		price.setDbFlag(' ');
	}

	@Override
	public ArrayList<CustomerServiceCostsPrice> loadAll(long customerID) throws ServerArchipelException
	{
		// Sorted by type, then start date, so all type 0 prices come before type 1 prices, each
		// group in date order.
		return query("where CUSTOMER_ID = ? order by SERVICECOSTTYPE, STARTDATE ", customerID);
	}

	/** The price of the type (0 logistic, 1 cost of goods) that holds on the date (the latest started on or before it); null when none. */
	@Override
	public IPOPrice getActualPrice(long customerID, Date atDate, int type) throws ServerArchipelException
	{
		// Example for type 1: type 1 prices start on day 5 and day 30, and a type 0 price starts
		// on day 20. On day 25 only the type 1 price from day 5 qualifies, so it is returned.
		ArrayList<CustomerServiceCostsPrice> list = query("where CUSTOMER_ID = ? and SERVICECOSTTYPE = ? and STARTDATE <= ? order by STARTDATE desc ", customerID, type,
				atDate);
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
		return po == null ? "" : "CUSTOMERSERVICECOSTSPRICE " + po.getID();
	}
}
