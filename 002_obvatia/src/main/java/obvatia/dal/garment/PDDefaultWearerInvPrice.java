/*
 * Reads and writes the dated default prices of a standard inventory line. PDPOChild is given the
 * insert, update and delete statements in the constructor and fills them through create and store.
 * Every read goes through the private select, which binds the parameters in order, turns each row
 * into a new price with fill, and closes the statement and result set in finally. The price in
 * force on a day is the newest row whose start date is not after that day. The owner never reaches
 * the price object, so getParentID has to query the table by price id.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.DefaultWearerInvPrice;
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
 * Persistence delegate for the default prices of a standard inventory line of a wearer function
 * (table DEFAULTWEARERINVPRICE, children of the standard inventory line): a price valid from its
 * start date until the next one. The owner is not on the price object: it is read from the row.
 */
@Repository
public class PDDefaultWearerInvPrice extends PDPOChild<DefaultWearerInvPrice> implements IPDDefaultWearerInvPrice
{
	/**
	 * The column order fixes the indexes fill reads: 1 id, 2 owner, 3 start date, 4 price, 5 user,
	 * 6 timestamp. The trailing space lets callers append a where clause directly.
	 */
	private static final String SELECT = "select P.DEFAULTWEARERINVPRICE_ID, P.STANDARDINVENTORY_ID, P.STARTDATE, P.PRICE, P.SYSTEMUSER_ID, P.TIMESTAMP from DEFAULTWEARERINVPRICE P ";

	public PDDefaultWearerInvPrice()
	{
		// The markers must follow the bind order used below: create binds id, owner, start date,
		// price, user, timestamp; store binds start date, price, user, timestamp, then the id for
		// the where clause; delete binds only the id.
		super("insert into DEFAULTWEARERINVPRICE (DEFAULTWEARERINVPRICE_ID, STANDARDINVENTORY_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update DEFAULTWEARERINVPRICE set STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEFAULTWEARERINVPRICE_ID = ?",
				"delete from DEFAULTWEARERINVPRICE where DEFAULTWEARERINVPRICE_ID = ?");
		// Removes every price of one standard inventory line at once, keyed by the owner id rather
		// than the price id.
		REMOVE_ALL = "delete from DEFAULTWEARERINVPRICE where STANDARDINVENTORY_ID = ?";
		TABLENAME = "DEFAULTWEARERINVPRICE";
		TABLENAME_ID = "DEFAULTWEARERINVPRICE_ID";
	}

	/** The owner id read with the row (STANDARDINVENTORY_ID). */
	private final ThreadLocal<Long> lastParent = new ThreadLocal<Long>();

	/**
	 * Column 2, the owner, is skipped, so a price built here carries no standard inventory line.
	 */
	private void fill(ResultSet rs, DefaultWearerInvPrice p) throws SQLException
	{
		p.setID(rs.getLong(1));

		p.setStartDate(rs.getDate(3));
		p.setPrice(rs.getDouble(4));
		p.setSystemUserID(rs.getLong(5));
		p.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DefaultWearerInvPrice p, long sysUserID) throws Exception
	{
		// The new id comes from the table's id source on the transaction connection and is set on
		// the price only after execute returns.
		long id = getTableNextID(Transaction.getConnection(), "DEFAULTWEARERINVPRICE");
		// A parentID of 0 or less is bound as null, which stores the row without an owner. The
		// timestamp is the server clock at insert time.
		DbUtils.bind(stmt, id, parentID > 0 ? Long.valueOf(parentID) : null, p.getStartDate(), p.getPrice(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		p.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DefaultWearerInvPrice p, long sysUserID) throws Exception
	{
		// The owner column is not in the update, so parentID is ignored and a price keeps its
		// line; the price id, bound last, selects the row.
		DbUtils.bind(stmt, p.getStartDate(), p.getPrice(), sysUserID, new Timestamp(System.currentTimeMillis()), p.getID());
		// Zero updated rows means no row has that id, and this is reported as NO_DATA_FOUND, the
		// same code a failed load uses.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// The owner comes from the table because the object does not hold it; an id with no row
		// gives 0.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select STANDARDINVENTORY_ID from DEFAULTWEARERINVPRICE where DEFAULTWEARERINVPRICE_ID = ?"))
		{
			stmt.setLong(1, po.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
		catch (Exception e)
		{
			// Any failure to prepare or run the query also yields 0, the same value as no owner.
			return 0;
		}
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "DEFAULTWEARERINVPRICE" : "DEFAULTWEARERINVPRICE " + po.getID();
	}

	@Override
	public void loadInfo(DefaultWearerInvPrice p) throws ServerArchipelException
	{
		// The row is read into a separate object and its fields are copied, so the caller's
		// instance stays the one that is filled.
		List<DefaultWearerInvPrice> l = select(SELECT + "where P.DEFAULTWEARERINVPRICE_ID = ?", p.getID());
		if (l.isEmpty())
		{
			// The missing row goes to the handler; if the handler returns, p keeps its current
			// fields.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}

		p.setStartDate(l.get(0).getStartDate());
		p.setPrice(l.get(0).getPrice());
		p.setSystemUserID(l.get(0).getSystemUserID());
		p.setTimestamp(l.get(0).getTimestamp());
	}

	@Override
	public void load(DefaultWearerInvPrice p) throws ServerArchipelException
	{
		// A price has no details beyond its row, so a full load is the same as loadInfo.
		loadInfo(p);
	}

	/** The prices of the owner, oldest start date first. */
	@Override
	public ArrayList<DefaultWearerInvPrice> loadAll(long parentID) throws ServerArchipelException
	{
		return select(SELECT + "where P.STANDARDINVENTORY_ID = ? order by P.STARTDATE", parentID);
	}

	/** The price of the owner valid today (the last one started by today), null when none. */
	@Override
	public IPOPrice getActualPrice(long parentID) throws ServerArchipelException
	{
		// Today is taken from the application server clock, not the database clock.
		return actual(parentID, new Date(System.currentTimeMillis()));
	}

	private DefaultWearerInvPrice actual(long parentID, Date date) throws ServerArchipelException
	{
		// For example, with start dates 40 and 10 days ago, asking for 20 days ago lets only the
		// first pass STARTDATE <= date, so it is returned. Asking for today lets both pass, and
		// the descending order puts the newer one first.
		List<DefaultWearerInvPrice> l = select(SELECT + "where P.STANDARDINVENTORY_ID = ? and P.STARTDATE <= ? order by P.STARTDATE desc", parentID, date);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * The params are bound in order to the ? markers of sql.
	 */
	private ArrayList<DefaultWearerInvPrice> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<DefaultWearerInvPrice> list = new ArrayList<DefaultWearerInvPrice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DefaultWearerInvPrice p = new DefaultWearerInvPrice();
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
