/*
 * Maps WEAREREMPLOYMENT_LINK rows to WearerEmploymentLink objects and back. The constructor builds
 * the insert, update, load and delete statements from one column list, and bind and fill must keep
 * that same order. The base class prepares those statements and passes them to create, store and
 * loadInfo. getCollection runs a criteria search through select. loadRelatedInfoForInvoice reads
 * an employment's wearer and distribution point straight from WEAREREMPLOYMENT and WEARER.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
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
 * Persistence delegate for the links of wearer employments (table WEAREREMPLOYMENT_LINK): the
 * number and names of the wearer and the distribution point an employment was recorded with.
 */
@Repository
public class PDWearerEmploymentLink extends PersistenceDelegate<WearerEmploymentLink> implements IPDWearerEmploymentLink
{
	/**
	 * Order of the data columns shared by insert, update and select; bind writes and fill reads
	 * values in exactly this order, so a new column must be added in all three places.
	 */
	private static final String COLUMNS = "WEARERNUMBER, WEARERNAME, WEARERSEARCHNAME, DISTRIBUTIONPOINT_ID";

	/**
	 * Replacing every ", " with ", WEL." gives each later column the WEL alias, and the literal
	 * before it covers the first. The result is seven columns: ID, the four COLUMNS, user and
	 * timestamp, which fill reads from index 1. The trailing space lets a where clause follow
	 * directly.
	 */
	private static final String SELECT = "select WEL.WEAREREMPLOYMENT_LINK_ID, WEL." + COLUMNS.replace(", ", ", WEL.") + ", WEL.SYSTEMUSER_ID, WEL.TIMESTAMP from WEAREREMPLOYMENT_LINK WEL ";

	public PDWearerEmploymentLink()
	{
		// The count given to getParams must match the ID, the four COLUMNS, the user and the
		// timestamp, seven in all; create binds the ID at 1 and bind continues from 2.
		CREATE = "insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		// Turns "A, B" into "A = ?, B" and appends " = ?", so every column gets a placeholder. The
		// ID placeholder comes last, which is why store binds it at the position bind returns.
		STORE = "update WEAREREMPLOYMENT_LINK set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_LINK_ID = ?";
		LOAD = SELECT + "where WEL.WEAREREMPLOYMENT_LINK_ID = ?";
		REMOVE = "delete from WEAREREMPLOYMENT_LINK where WEAREREMPLOYMENT_LINK_ID = ?";
		TABLENAME = "WEAREREMPLOYMENT_LINK";
		TABLENAME_ID = "WEAREREMPLOYMENT_LINK_ID";
	}

	/**
	 * Binds the four data columns, the user and a fresh timestamp from position i and returns the
	 * next free position. For store, starting at 1 returns 7, where the ID goes.
	 */
	private int bind(PreparedStatement stmt, int i, WearerEmploymentLink o, long sysUserID) throws SQLException
	{
		stmt.setLong(i++, o.getWearerNumber());
		stmt.setString(i++, o.getWearerName());
		stmt.setString(i++, o.getWearerSearchName());
		// A missing distribution point, or one whose ID is 0 or below, is written as SQL NULL
		// rather than as that number.
		if (o.getDistributionPoint() == null || o.getDistributionPoint().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getDistributionPoint().getID());
		stmt.setLong(i++, sysUserID);
		// The row timestamp comes from the application server's clock at binding time.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, WearerEmploymentLink o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		o.setWearerNumber(rs.getLong(i++));
		o.setWearerName(rs.getString(i++));
		o.setWearerSearchName(rs.getString(i++));
		// getLong returns 0 for NULL, so wasNull must be checked right after reading this same
		// column; without it a NULL reference would become a DistributionPoint with ID 0.
		id = rs.getLong(i++);
		o.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, WearerEmploymentLink o, long sysUserID) throws Exception
	{
		// The ID is drawn before the insert but set on the object only after execute succeeds, so
		// a failed insert leaves the object's ID as it was.
		long id = getTableNextID(Transaction.getConnection(), "WEAREREMPLOYMENT_LINK");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerEmploymentLink o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// Zero updated rows means the ID has no row; this is reported as a SQLException with
		// NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerEmploymentLink o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// LOAD binds only the ID; a missing row raises the same NO_DATA_FOUND SQLException as
			// store.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, o);
		}
		finally
		{
			// Only the result set is closed here; the statement was passed in by the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<WearerEmploymentLink> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null criteria skips getSQLWhere, and a blank where string counts as no condition, so
		// variables are bound only when a condition exists.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<WearerEmploymentLink> list = new ArrayList<WearerEmploymentLink>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// 'where 0 = 0' lets the optional condition always be joined with ' and '. With no
			// criteria the query returns every row, ordered by ID.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by WEL.WEAREREMPLOYMENT_LINK_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WearerEmploymentLink o = new WearerEmploymentLink();
				fill(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// If handle returns instead of throwing, the rows read before the error are still
			// returned.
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
		// Only wearerNumber maps to a column; any other name raises IllegalArgumentException, and
		// a null name fails in the string switch with NullPointerException.
		switch (property)
		{
			case "wearerNumber":
				return "WEL.WEARERNUMBER";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Fills the employment for an invoice line: its wearer (number, name and search name) and its
	 * distribution point, as the employment link records them.
	 */
	@Override
	public void loadRelatedInfoForInvoice(WearerEmployment wEmployment) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Reads from WEAREREMPLOYMENT joined with WEARER, not from WEAREREMPLOYMENT_LINK; an
			// employment without a matching wearer row yields no row.
			stmt = Transaction.getConnection().prepareStatement("select W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME, WE.DISTRIBUTIONPOINT_ID from WEAREREMPLOYMENT WE "
					+ "join WEARER W on W.WEARER_ID = WE.WEARER_ID where WE.WEAREREMPLOYMENT_ID = ?");
			stmt.setLong(1, wEmployment.getID());
			rs = stmt.executeQuery();
			// Without a row the employment is left untouched.
			if (!rs.next())
				return;
			// An existing Wearer with the same ID is filled in place, so other references to it
			// see the new values; otherwise a new Wearer replaces it.
			Wearer wearer = wEmployment.getWearer() != null && wEmployment.getWearer().getID() == rs.getLong(1) ? wEmployment.getWearer() : new Wearer(rs.getLong(1));
			wearer.setWearerNumber(rs.getLong(2));
			wearer.setFullName(rs.getString(3));
			wearer.setSearchName(rs.getString(4));
			wEmployment.setWearer(wearer);
			long dp = rs.getLong(5);
			// A NULL distribution point keeps whatever distribution point the employment already
			// had.
			if (!rs.wasNull())
				wEmployment.setDistributionPoint(new DistributionPoint(dp));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
