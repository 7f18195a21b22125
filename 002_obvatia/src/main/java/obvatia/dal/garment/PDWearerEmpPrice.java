/*
 * Maps WEAREREMPPRICE rows to WearerEmpPrice objects and back for the persistence framework. The
 * constructor fills the inherited CREATE, STORE, LOAD and REMOVE statements, and create, store and
 * loadInfo set parameters on them. Those three methods write through bind and read through fill,
 * and both follow the COLUMNS order. select serves criteria-based lists and first serves single
 * lookups by employment and start date. Both open and close their own statements on the
 * transaction's connection.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;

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
 * Persistence delegate for the prices of wearer employments (table WEAREREMPPRICE): a price valid
 * from its start date until the next one.
 */
@Repository
public class PDWearerEmpPrice extends PersistenceDelegate<WearerEmpPrice> implements IPDWearerEmpPrice
{
	/**
	 * This order is shared: bind writes, fill reads and every SQL string lists the columns in this
	 * same order, so a new column has to be added to all of them together.
	 */
	private static final String COLUMNS = "WEAREREMPLOYMENT_ID, STARTDATE, PRICE";

	/**
	 * The replace puts the WEP alias on every column after the first, and the literal "WEP."
	 * covers the first, giving "WEP.WEAREREMPLOYMENT_ID, WEP.STARTDATE, WEP.PRICE". The row id
	 * comes first, so fill finds the key at index 1.
	 */
	private static final String SELECT = "select WEP.WEAREREMPPRICE_ID, WEP." + COLUMNS.replace(", ", ", WEP.") + ", WEP.SYSTEMUSER_ID, WEP.TIMESTAMP from WEAREREMPPRICE WEP ";

	public PDWearerEmpPrice()
	{
		// Six placeholders: the id, the three COLUMNS, the user and the timestamp. This matches
		// create, which sets the id at 1 and then binds from 2.
		CREATE = "insert into WEAREREMPPRICE (WEAREREMPPRICE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		// The replace gives "WEAREREMPLOYMENT_ID = ?, STARTDATE = ?, PRICE", and the appended " =
		// ?" completes the last column. The key placeholder comes last, which is why store binds
		// it at the index that bind returns.
		STORE = "update WEAREREMPPRICE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPPRICE_ID = ?";
		LOAD = SELECT + "where WEP.WEAREREMPPRICE_ID = ?";
		REMOVE = "delete from WEAREREMPPRICE where WEAREREMPPRICE_ID = ?";
		TABLENAME = "WEAREREMPPRICE";
		TABLENAME_ID = "WEAREREMPPRICE_ID";
	}

	/**
	 * Binds five values from index i and returns the next free index. Starting at 1, it fills 1 to
	 * 5 and returns 6; starting at 2, as create does, it returns 7.
	 */
	private int bind(PreparedStatement stmt, int i, WearerEmpPrice o, long sysUserID) throws SQLException
	{
		// An employment that is missing or has an id of 0 or less is written as SQL NULL.
		if (o.getWearerEmployment() == null || o.getWearerEmployment().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getWearerEmployment().getID());
		stmt.setDate(i++, o.getStartDate());
		stmt.setDouble(i++, o.getPrice());
		stmt.setLong(i++, sysUserID);
		// The timestamp is the server time at binding, not the timestamp held by the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, WearerEmpPrice o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		// wasNull has to be checked right after getLong, because getLong yields 0 for NULL. The
		// employment built here holds only its id.
		o.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(id));
		o.setStartDate(rs.getDate(i++));
		o.setPrice(rs.getDouble(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, WearerEmpPrice o, long sysUserID) throws Exception
	{
		// The id is taken before the insert and is put on the object only after execute returns.
		long id = getTableNextID(Transaction.getConnection(), "WEAREREMPPRICE");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerEmpPrice o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row means the row is gone. The NO_DATA_FOUND code in the SQLException marks
		// that case for the exception handling.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerEmpPrice o) throws Exception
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
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<WearerEmpPrice> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// Null criteria, or a blank condition, select every row.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<WearerEmpPrice> list = new ArrayList<WearerEmpPrice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where 0 = 0" lets the optional condition always start with " and ". The order
			// groups the prices per employment by start date.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by WEP.WEAREREMPLOYMENT_ID, WEP.STARTDATE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WearerEmpPrice o = new WearerEmpPrice();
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
		// Only these two properties can be used in criteria; any other name throws
		// IllegalArgumentException.
		switch (property)
		{
			case "wearerEmployment":
				return "WEP.WEAREREMPLOYMENT_ID";
			case "startDate":
				return "WEP.STARTDATE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The price of the wearer employment starting on the date, null when none. */
	@Override
	public WearerEmpPrice getWearerEmpPrice(long wearerEmploymentID, Date startDate) throws ServerArchipelException
	{
		// Matches the start date exactly, so a price that started earlier and is still valid on
		// that date is not found.
		return first("where WEP.WEAREREMPLOYMENT_ID = ? and WEP.STARTDATE = ?", wearerEmploymentID, startDate);
	}

	/** The first row of the select (SELECT layout) with its values bound, null when there is none. */
	private WearerEmpPrice first(String condition, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// Only the first row is read; the query has no order, so if rows repeat the same
			// employment and date, the database decides which one comes back.
			if (!rs.next())
				return null;
			WearerEmpPrice o = new WearerEmpPrice();
			fill(rs, o);
			return o;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
