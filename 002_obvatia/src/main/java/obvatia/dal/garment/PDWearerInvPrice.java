/*
 * Maps WEARERINVPRICE rows, each one wearer inventory's price from a start date, to WearerInvPrice
 * objects. The constructor builds the statements from COLUMNS, and bind and fill follow that
 * order. create, store and loadInfo run the statements the base class prepares. getActualPrice and
 * getWearerInvPrice each look up a single price through first, which appends a condition to SELECT
 * and returns the first row or null.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;

import java.sql.Date;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the prices of wearer inventories (table WEARERINVPRICE): a price valid
 * from its start date until the next one.
 */
@Repository
public class PDWearerInvPrice extends PersistenceDelegate<WearerInvPrice> implements IPDWearerInvPrice
{
	private static final String COLUMNS = "WEARERINVENTORY_ID, STARTDATE, PRICE";

	/**
	 * Prefixes every column with WIP; fill reads the resulting order: ID, inventory, start date,
	 * price, user, timestamp.
	 */
	private static final String SELECT = "select WIP.WEARERINVPRICE_ID, WIP." + COLUMNS.replace(", ", ", WIP.") + ", WIP.SYSTEMUSER_ID, WIP.TIMESTAMP from WEARERINVPRICE WIP ";

	public PDWearerInvPrice()
	{
		// Six placeholders: the ID, the three COLUMNS, the user and the timestamp.
		CREATE = "insert into WEARERINVPRICE (WEARERINVPRICE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update WEARERINVPRICE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVPRICE_ID = ?";
		LOAD = SELECT + "where WIP.WEARERINVPRICE_ID = ?";
		REMOVE = "delete from WEARERINVPRICE where WEARERINVPRICE_ID = ?";
		TABLENAME = "WEARERINVPRICE";
		TABLENAME_ID = "WEARERINVPRICE_ID";
	}

	private int bind(PreparedStatement stmt, int i, WearerInvPrice o, long sysUserID) throws SQLException
	{
		// A missing inventory, or one with ID 0 or below, is stored as NULL; fill turns NULL back
		// into a null inventory.
		if (o.getWearerInventory() == null || o.getWearerInventory().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getWearerInventory().getID());
		stmt.setDate(i++, o.getStartDate());
		stmt.setDouble(i++, o.getPrice());
		stmt.setLong(i++, sysUserID);
		// The timestamp is the application server's time at binding.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, WearerInvPrice o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		// wasNull must follow the getLong of this column, since getLong gives 0 for NULL.
		o.setWearerInventory(rs.wasNull() ? null : new WearerInventory(id));
		o.setStartDate(rs.getDate(i++));
		o.setPrice(rs.getDouble(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, WearerInvPrice o, long sysUserID) throws Exception
	{
		// The ID is drawn before the insert; the object receives it only after execute succeeds.
		long id = getTableNextID(Transaction.getConnection(), "WEARERINVPRICE");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerInvPrice o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row means the ID has no row, reported with the NO_DATA_FOUND vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerInvPrice o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, o);
		}
		finally
		{
			// The statement belongs to the caller, so only the result set is closed.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<WearerInvPrice> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null criteria or a blank where string means no condition and no bound variables.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<WearerInvPrice> list = new ArrayList<WearerInvPrice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Sorting by inventory and then start date lists each inventory's prices as a
			// timeline, oldest first.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by WIP.WEARERINVENTORY_ID, WIP.STARTDATE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WearerInvPrice o = new WearerInvPrice();
				fill(rs, o);
				list.add(o);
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
		switch (property)
		{
			// Only wearerInventory and startDate can be searched on; other names throw
			// IllegalArgumentException.
			case "wearerInventory":
				return "WIP.WEARERINVENTORY_ID";
			case "startDate":
				return "WIP.STARTDATE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The price of the wearer inventory valid on the date (the last one started by then), null when none. */
	@Override
	public IPOPrice getActualPrice(long wearerInventoryID, Date date) throws ServerArchipelException
	{
		// Example: prices starting on day 10 and day 40. Asked for day 25, only day 10 qualifies;
		// asked for day 40, both qualify and the descending order puts day 40 first.
		return first("where WIP.WEARERINVENTORY_ID = ? and WIP.STARTDATE <= ? order by WIP.STARTDATE desc", wearerInventoryID, date);
	}

	/** The price of the wearer inventory starting on the date, null when none. */
	@Override
	public WearerInvPrice getWearerInvPrice(long wearerInventoryID, Date startDate) throws ServerArchipelException
	{
		// Exact match on the start date; with no order by, if several rows share that date the
		// first row the database returns is used.
		return first("where WIP.WEARERINVENTORY_ID = ? and WIP.STARTDATE = ?", wearerInventoryID, startDate);
	}

	/** The first row of the select (SELECT layout) with its values bound, null when there is none. */
	private WearerInvPrice first(String condition, Object... params) throws ServerArchipelException
	{
		// The condition is appended right after SELECT's trailing space, so it must start with
		// "where". params are passed to DbUtils.bind in placeholder order.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// Only the first row is read; with getActualPrice's descending order this is the
			// latest start.
			if (!rs.next())
				return null;
			WearerInvPrice o = new WearerInvPrice();
			fill(rs, o);
			return o;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when handle does not throw.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
