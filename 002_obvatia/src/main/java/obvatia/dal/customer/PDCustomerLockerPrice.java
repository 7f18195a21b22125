/*
 * Stores and reads the dated locker prices of a customer, each row tagged with a price type, and
 * finds the one in force on a given day. Rows are written through the create and store callbacks,
 * with the parent customer's id passed in. They are read through a single query helper that
 * appends a where clause to SELECT and maps each row with read. loadInfo, loadAll and
 * getActualPrice differ only in their where and order clauses. deleteAllPrices removes one price
 * type of a customer, while REMOVE_ALL removes every type.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLockerPrice;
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
 * Persistence delegate for CUSTOMERLOCKERPRICE: the locker rent (price type 1) and locker service (2) prices of a customer's locker management (kept under the customer's id). A price holds from its start date until the
 * next one starts.
 */
@Repository
public class PDCustomerLockerPrice extends PDPOChild<CustomerLockerPrice> implements IPDCustomerLockerPrice
{
	/**
	 * Column order here fixes the indexes read uses: id at 1, customer at 2 (skipped), then type,
	 * price, start date, user and timestamp.
	 */
	private static final String SELECT = "select CUSTOMERLOCKERPRICE_ID, CUSTOMER_ID, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERLOCKERPRICE ";

	public PDCustomerLockerPrice()
	{
		// The insert lists CUSTOMERLOCKERPRICE_ID last, so create and store bind the same leading
		// values and both end with the id; getParams(7) is given the seven listed columns.
		super("insert into CUSTOMERLOCKERPRICE (CUSTOMER_ID, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERLOCKERPRICE_ID) values (" + getParams(7) + ")",
				"update CUSTOMERLOCKERPRICE set CUSTOMER_ID = ?, PRICETYPE = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERLOCKERPRICE_ID = ? ",
				"delete from CUSTOMERLOCKERPRICE where CUSTOMERLOCKERPRICE_ID = ? ");
		// LOAD and REMOVE_ALL are base-class fields set here, since the super call takes only the
		// insert, update and delete texts.
		LOAD = SELECT + "where CUSTOMERLOCKERPRICE_ID = ? ";
		REMOVE_ALL = "delete from CUSTOMERLOCKERPRICE where CUSTOMER_ID = ? ";
	}

	@Override
	protected long create(PreparedStatement stmt, long customerID, CustomerLockerPrice price, long sysUserID) throws Exception
	{
		// The new key is drawn before binding because the insert needs it as its last parameter;
		// the object gets it only after the insert has run, so a failed insert leaves its id
		// unchanged.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERLOCKERPRICE");
		DbUtils.bind(stmt, customerID, price.getPricetype(), price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()), id);
		stmt.execute();
		price.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long customerID, CustomerLockerPrice price, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, customerID, price.getPricetype(), price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()),
				price.getID());
		// Zero rows updated means no row has this id any more, and this is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static CustomerLockerPrice read(ResultSet rs) throws SQLException
	{
		int col = 1;
		CustomerLockerPrice price = new CustomerLockerPrice(rs.getLong(col++));
		// Skips CUSTOMER_ID, because the price object carries no customer; the parent passes it in
		// on every write.
		col++;
		price.setPricetype(rs.getInt(col++));
		price.setPrice(rs.getDouble(col++));
		price.setStartDate(rs.getDate(col++));
		price.setSystemUserID(rs.getLong(col++));
		price.setTimestamp(rs.getTimestamp(col++));
		// loadInfo sets the same blank flag, so objects read either way carry the same flag.
		price.setDbFlag(' ');
		return price;
	}

	private ArrayList<CustomerLockerPrice> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerLockerPrice> list = new ArrayList<CustomerLockerPrice>();
		try
		{
			// The where text is appended to SELECT and must begin with "where"; params are bound
			// in the order of its placeholders.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
		}
		catch (Exception e)
		{
			// Any failure goes to the handler; if the handler returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the result set and the statement whether or not the query failed.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void loadInfo(CustomerLockerPrice price) throws ServerArchipelException
	{
		// Reads the row again by id and copies its fields onto the caller's object rather than
		// replacing it, so existing references to that object see the stored values.
		ArrayList<CustomerLockerPrice> list = query("where CUSTOMERLOCKERPRICE_ID = ? ", price.getID());
		if (list.isEmpty())
		{
			// When no row has the id, the error goes to the handler; if the handler returns, the
			// object keeps its old values.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		price.setPricetype(list.get(0).getPricetype());
		price.setPrice(list.get(0).getPrice());
		price.setStartDate(list.get(0).getStartDate());
		price.setSystemUserID(list.get(0).getSystemUserID());
		price.setTimestamp(list.get(0).getTimestamp());
		price.setDbFlag(' ');
	}

	@Override
	public ArrayList<CustomerLockerPrice> loadAll(long customerID) throws ServerArchipelException
	{
		// Sorted by type, then start date, so all prices of type 1 come before those of type 2,
		// each group in date order.
		return query("where CUSTOMER_ID = ? order by PRICETYPE, STARTDATE ", customerID);
	}

	/** The price of the customer that holds on the date (the latest started on or before it); null when none. */
	@Override
	public IPOPrice getActualPrice(long customerID, Date atDate, int priceType) throws ServerArchipelException
	{
		// Example: prices of the type start on day 1 and day 20. For day 15 only the day 1 price
		// passes STARTDATE <= ?. For day 25 both pass, and the descending order puts the day 20
		// price first.
		ArrayList<CustomerLockerPrice> list = query("where CUSTOMER_ID = ? and PRICETYPE = ? and STARTDATE <= ? order by STARTDATE desc ", customerID, priceType, atDate);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Deletes the prices of the price type (1 rent, 2 service) of the customer's locker management. */
	@Override
	public void deleteAllPrices(long customerLockerManagementID, int priceType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Unlike REMOVE_ALL, this keeps the customer's prices of the other type; the id passed
			// in is bound to CUSTOMER_ID.
			stmt = Transaction.getConnection().prepareStatement("delete from CUSTOMERLOCKERPRICE where CUSTOMER_ID = ? and PRICETYPE = ?");
			DbUtils.bind(stmt, customerLockerManagementID, priceType);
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

	/** A single price is created or stored only through its customer's storeAll, which names the customer. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		// A null object gives an empty text; otherwise the result is the table name and the id,
		// e.g. "CUSTOMERLOCKERPRICE 42".
		return po == null ? "" : "CUSTOMERLOCKERPRICE " + po.getID();
	}
}
