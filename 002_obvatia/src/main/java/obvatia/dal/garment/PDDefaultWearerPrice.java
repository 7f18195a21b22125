/*
 * Stores and queries the dated default prices of a wearer function. PDPOChild is given the insert,
 * update and delete statements in the constructor, and create and store bind them. Every read goes
 * through select, which binds parameters in order, builds one price per row with fill, and closes
 * statement and result set in finally. The owner is loaded onto each price as a WearerFunction
 * holding only its id, so getParentID reads it from the object without a query. The price in force
 * on a day is the row with the latest start date not after that day.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerFunction;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the default prices of a wearer function (table DEFAULTWEARERPRICE,
 * children of the wearer function): a price valid from its start date until the next one.
 */
@Repository
public class PDDefaultWearerPrice extends PDPOChild<DefaultWearerPrice> implements IPDDefaultWearerPrice
{
	/**
	 * The column order fixes the indexes fill reads: 1 id, 2 wearer function, 3 start date, 4
	 * price, 5 user, 6 timestamp. The trailing space lets a where clause be appended.
	 */
	private static final String SELECT = "select P.DEFAULTWEARERPRICE_ID, P.WEARERFUNCTION_ID, P.STARTDATE, P.PRICE, P.SYSTEMUSER_ID, P.TIMESTAMP from DEFAULTWEARERPRICE P ";

	public PDDefaultWearerPrice()
	{
		// The markers must match the bind order below: id and owner first for the insert, and the
		// price id last for the update and the delete.
		super("insert into DEFAULTWEARERPRICE (DEFAULTWEARERPRICE_ID, WEARERFUNCTION_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update DEFAULTWEARERPRICE set STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEFAULTWEARERPRICE_ID = ?",
				"delete from DEFAULTWEARERPRICE where DEFAULTWEARERPRICE_ID = ?");
		// Deletes all prices of one wearer function through its id, not a price id.
		REMOVE_ALL = "delete from DEFAULTWEARERPRICE where WEARERFUNCTION_ID = ?";
		TABLENAME = "DEFAULTWEARERPRICE";
		TABLENAME_ID = "DEFAULTWEARERPRICE_ID";
	}

	/** The owner id read with the row (WEARERFUNCTION_ID). */
	private final ThreadLocal<Long> lastParent = new ThreadLocal<Long>();

	private void fill(ResultSet rs, DefaultWearerPrice p) throws SQLException
	{
		p.setID(rs.getLong(1));
		// wasNull must be asked right after getLong, because getLong returns 0 for SQL NULL. A
		// null owner gives a price with no wearer function, not a function with id 0.
		long id = rs.getLong(2);
		p.setWearerFunction(rs.wasNull() ? null : new WearerFunction(id));
		p.setStartDate(rs.getDate(3));
		p.setPrice(rs.getDouble(4));
		p.setSystemUserID(rs.getLong(5));
		p.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DefaultWearerPrice p, long sysUserID) throws Exception
	{
		// The id is taken from the table's id source before the insert and set on the price after
		// execute.
		long id = getTableNextID(Transaction.getConnection(), "DEFAULTWEARERPRICE");
		// A parentID of 0 or less is bound as null, so the row is stored without a wearer
		// function.
		DbUtils.bind(stmt, id, parentID > 0 ? Long.valueOf(parentID) : null, p.getStartDate(), p.getPrice(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		p.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DefaultWearerPrice p, long sysUserID) throws Exception
	{
		// WEARERFUNCTION_ID is not updated, so parentID has no effect here; the price id, bound
		// last, picks the row.
		DbUtils.bind(stmt, p.getStartDate(), p.getPrice(), sysUserID, new Timestamp(System.currentTimeMillis()), p.getID());
		// No updated row means the id is gone, which is signalled as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// po must be a DefaultWearerPrice, or the cast throws. A price without a wearer function
		// reports 0 as its parent.
		WearerFunction wf = ((DefaultWearerPrice) po).getWearerFunction();
		return wf == null ? 0 : wf.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "DEFAULTWEARERPRICE" : "DEFAULTWEARERPRICE " + po.getID();
	}

	@Override
	public void loadInfo(DefaultWearerPrice p) throws ServerArchipelException
	{
		// The wearer function is read back from the row and then copied onto p with the other
		// fields.
		List<DefaultWearerPrice> l = select(SELECT + "where P.DEFAULTWEARERPRICE_ID = ?", p.getID());
		if (l.isEmpty())
		{
			// If the handler returns instead of throwing, p is left as it was.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		p.setWearerFunction(l.get(0).getWearerFunction());
		p.setStartDate(l.get(0).getStartDate());
		p.setPrice(l.get(0).getPrice());
		p.setSystemUserID(l.get(0).getSystemUserID());
		p.setTimestamp(l.get(0).getTimestamp());
	}

	@Override
	public void load(DefaultWearerPrice p) throws ServerArchipelException
	{
		// There are no details to load, so load and loadInfo read the same row.
		loadInfo(p);
	}

	/** The prices of the owner, oldest start date first. */
	@Override
	public ArrayList<DefaultWearerPrice> loadAll(long parentID) throws ServerArchipelException
	{
		return select(SELECT + "where P.WEARERFUNCTION_ID = ? order by P.STARTDATE", parentID);
	}

	/** The price of the owner valid today (the last one started by today), null when none. */
	@Override
	public IPOPrice getActualPrice(long parentID) throws ServerArchipelException
	{
		// Today comes from the application server clock.
		return actual(parentID, new Date(System.currentTimeMillis()));
	}

	/** The price of the wearer function valid on the date, null when none. */
	@Override
	public IPOPrice getActualPrice(long wearerFunctionID, Date date) throws ServerArchipelException
	{
		// Same lookup as the one-argument form, but for a date chosen by the caller.
		return actual(wearerFunctionID, date);
	}

	private DefaultWearerPrice actual(long parentID, Date date) throws ServerArchipelException
	{
		// For example, with start dates 30 and 5 days ago, a date 10 days ago matches only the
		// older row. A date of today matches both, and the descending sort returns the one from 5
		// days ago.
		List<DefaultWearerPrice> l = select(SELECT + "where P.WEARERFUNCTION_ID = ? and P.STARTDATE <= ? order by P.STARTDATE desc", parentID, date);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * sql must already hold the full statement; params fill its ? markers in order.
	 */
	private ArrayList<DefaultWearerPrice> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<DefaultWearerPrice> list = new ArrayList<DefaultWearerPrice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DefaultWearerPrice p = new DefaultWearerPrice();
				fill(rs, p);
				list.add(p);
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
