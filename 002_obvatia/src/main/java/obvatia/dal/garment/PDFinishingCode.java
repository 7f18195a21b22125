/*
 * Maps finishing codes between FinishingCode objects and FINISHINGCODE rows, using SQL the
 * constructor builds from three columns. bind writes code, sort code and active flag plus the
 * audit columns. create puts the generated key in front of these values; store puts the key after
 * them. fill reads them back by position for loadInfo and for select, which sorts by code.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.FinishingCode;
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
 * Persistence delegate for finishing codes (table FINISHINGCODE): code, sort code and active switch.
 */
@Repository
public class PDFinishingCode extends PersistenceDelegate<FinishingCode> implements IPDFinishingCode
{
	/**
	 * bind and fill use this order; adding a column means changing both and the getParams count.
	 */
	private static final String COLUMNS = "CODE, SORTCODE, ACTIVE";

	private static final String SELECT = "select FC.FINISHINGCODE_ID, FC." + COLUMNS.replace(", ", ", FC.") + ", FC.SYSTEMUSER_ID, FC.TIMESTAMP from FINISHINGCODE FC ";

	public PDFinishingCode()
	{
		// Six placeholders: key, three columns, user and timestamp.
		CREATE = "insert into FINISHINGCODE (FINISHINGCODE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		// Becomes "CODE = ?, SORTCODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?" with the
		// key as sixth parameter.
		STORE = "update FINISHINGCODE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINISHINGCODE_ID = ?";
		LOAD = SELECT + "where FC.FINISHINGCODE_ID = ?";
		REMOVE = "delete from FINISHINGCODE where FINISHINGCODE_ID = ?";
		TABLENAME = "FINISHINGCODE";
		TABLENAME_ID = "FINISHINGCODE_ID";
	}

	/**
	 * Binds five values from position i and returns i + 5. From store's start of 1 that gives 6,
	 * the key's position.
	 */
	private int bind(PreparedStatement stmt, int i, FinishingCode o, long sysUserID) throws SQLException
	{
		stmt.setString(i++, o.getCode());
		stmt.setString(i++, o.getSortCode());
		// The boolean is stored as "Y" or "N".
		stmt.setString(i++, o.isActive() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, FinishingCode o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		o.setCode(rs.getString(i++));
		o.setSortCode(rs.getString(i++));
		// Only "Y" reads as active; "N", NULL or any other text gives false.
		o.setActive("Y".equals(rs.getString(i++)));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, FinishingCode o, long sysUserID) throws Exception
	{
		// The object gets its id only after the insert has executed.
		long id = getTableNextID(Transaction.getConnection(), "FINISHINGCODE");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, FinishingCode o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row raises SQLException with vendor code NO_DATA_FOUND, rather than silently
		// ignoring an unknown id.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FinishingCode o) throws Exception
	{
		// Only the result set is closed here; the statement is the caller's.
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
	private ArrayList<FinishingCode> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// Null criteria or a blank condition select every finishing code.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<FinishingCode> list = new ArrayList<FinishingCode>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The "0 = 0" lets the optional condition be joined with " and ". Rows are ordered by
			// code.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by FC.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				FinishingCode o = new FinishingCode();
				fill(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// If handle returns, the rows read so far are returned.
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
		// Only code and active can be used in criteria; other names throw
		// IllegalArgumentException, and null throws NullPointerException.
		switch (property)
		{
			case "code":
				return "FC.CODE";
			case "active":
				return "FC.ACTIVE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
