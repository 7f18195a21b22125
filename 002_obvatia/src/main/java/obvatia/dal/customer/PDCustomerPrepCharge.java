/*
 * Stores and reads a customer's dated preparation charges, each optionally tied to a reason code,
 * and picks the charge in force for a date and reason code. Writes go through create and store,
 * with the customer id coming from the parent and the optional reason code turned into a nullable
 * key by reasonCode. Reads go through SqlRows.rows, which yields each row as an array in SELECT
 * column order, and read maps each array into a charge. getActualPrice ranks charges of the
 * requested reason code ahead of charges without one.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.ReasonCode;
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
 * Persistence delegate for CUSTOMERPREPCHARGE: the dated preparation (emblem) charges of a customer,
 * per reason code of the issue or for all reason codes (no reason code). A charge holds from its
 * start date until the next one starts.
 */
@Repository
public class PDCustomerPrepCharge extends PDPOChild<CustomerPrepCharge> implements IPDCustomerPrepCharge
{
	/**
	 * The SELECT leaves out CUSTOMER_ID, so the array indexes read uses run 0 id, 1 price, 2 start
	 * date, 3 user, 4 timestamp and 5 reason code.
	 */
	private static final String SELECT = "select CUSTOMERPREPCHARGE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID from CUSTOMERPREPCHARGE ";

	public PDCustomerPrepCharge()
	{
		// The bind order in create and store follows this column list, with the key last.
		super("insert into CUSTOMERPREPCHARGE (CUSTOMER_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID, CUSTOMERPREPCHARGE_ID) values (" + getParams(7) + ")",
				"update CUSTOMERPREPCHARGE set CUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, REASONCODE_ID = ? where CUSTOMERPREPCHARGE_ID = ? ",
				"delete from CUSTOMERPREPCHARGE where CUSTOMERPREPCHARGE_ID = ? ");
		LOAD = SELECT + "where CUSTOMERPREPCHARGE_ID = ? ";
		REMOVE_ALL = "delete from CUSTOMERPREPCHARGE where CUSTOMER_ID = ? ";
	}

	@Override
	protected long create(PreparedStatement stmt, long customerID, CustomerPrepCharge price, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERPREPCHARGE");
		// A charge without a reason code writes null to REASONCODE_ID, which is how a charge for
		// all reason codes is kept.
		DbUtils.bind(stmt, customerID, price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()), reasonCode(price), id);
		stmt.executeUpdate();
		price.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long customerID, CustomerPrepCharge price, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, customerID, price.getPrice(), price.getStartDate(), sysUserID, new Timestamp(System.currentTimeMillis()), reasonCode(price), price.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A missing reason code gives null, so the column stays empty; otherwise the code's id goes
	 * through SqlRows.fk.
	 */
	private static Long reasonCode(CustomerPrepCharge price)
	{
		return price.getReasonCode() == null ? null : SqlRows.fk(price.getReasonCode().getID());
	}

	private static CustomerPrepCharge read(Object[] row)
	{
		CustomerPrepCharge price = new CustomerPrepCharge(SqlRows.toLong(row[0]));
		price.setPrice(SqlRows.toDouble(row[1]));
		price.setStartDate(SqlRows.toDate(row[2]));
		price.setSystemUserID(SqlRows.toLong(row[3]));
		price.setTimestamp(SqlRows.toTimestamp(row[4]));
		// A null column gives no reason code; otherwise the result is a ReasonCode built from its
		// id alone, with none of its other data.
		price.setReasonCode(row[5] == null ? null : new ReasonCode(SqlRows.toLong(row[5])));
		price.setDbFlag(' ');
		return price;
	}

	/**
	 * Static because it uses no instance state; SqlRows.rows runs the statement with the params
	 * bound in placeholder order.
	 */
	private static ArrayList<CustomerPrepCharge> query(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<CustomerPrepCharge> list = new ArrayList<CustomerPrepCharge>();
		for (Object[] row : SqlRows.rows(SELECT + where, params))
			list.add(read(row));
		return list;
	}

	@Override
	public void loadInfo(CustomerPrepCharge price) throws ServerArchipelException
	{
		// Copies the freshly read fields onto the caller's object, so existing references to it
		// see the stored values.
		ArrayList<CustomerPrepCharge> list = query("where CUSTOMERPREPCHARGE_ID = ? ", price.getID());
		if (list.isEmpty())
		{
			// When no row has the id, the handler gets NO_DATA_FOUND; if the handler returns, the
			// object is left unchanged.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		CustomerPrepCharge found = list.get(0);
		price.setPrice(found.getPrice());
		price.setStartDate(found.getStartDate());
		price.setSystemUserID(found.getSystemUserID());
		price.setTimestamp(found.getTimestamp());
		price.setReasonCode(found.getReasonCode());
		price.setDbFlag(' ');
	}

	@Override
	public ArrayList<CustomerPrepCharge> loadAll(long customerID) throws ServerArchipelException
	{
		// Unlike the order in getActualPrice, coded and uncoded charges are mixed here and sorted
		// only by start date.
		return query("where CUSTOMER_ID = ? order by STARTDATE ", customerID);
	}

	/**
	 * The charge that holds on the date (the latest started on or before it): the one of the reason
	 * code when it has one, else the one without reason code (the only kind taken for -1); null
	 * when none.
	 */
	@Override
	public IPOPrice getActualPrice(long customerID, Date atDate, long reasonCodeID) throws ServerArchipelException
	{
		// The case expression sorts coded rows (0) before uncoded rows (1), then puts the latest
		// start first. Example for reason code 5 on day 25: an uncoded charge from day 20 and a
		// code-5 charge from day 10 both pass, and the code-5 charge wins although it started
		// earlier. For an id of 0 or less, null is bound, and REASONCODE_ID = null matches no row
		// in SQL, so only uncoded charges remain.
		ArrayList<CustomerPrepCharge> list = query("where CUSTOMER_ID = ? and STARTDATE <= ? and (REASONCODE_ID is null or REASONCODE_ID = ?) "
				+ "order by case when REASONCODE_ID is null then 1 else 0 end, STARTDATE desc ", customerID, atDate, reasonCodeID > 0 ? Long.valueOf(reasonCodeID) : null);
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
		return po == null ? "" : "CUSTOMERPREPCHARGE " + po.getID();
	}
}
