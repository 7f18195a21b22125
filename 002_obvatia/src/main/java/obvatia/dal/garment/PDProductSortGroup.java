/*
 * Keeps product sort groups whose rows, as written and read here, hold only the ID, user and
 * timestamp, through the inherited PersistenceDelegate. Criteria may still filter on CODE.
 * getDescriptionByCode joins the description table for the language of the session and falls back
 * to the code.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ProductSortGroup;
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
 * Persistence delegate for product sort groups (table PRODUCTSORTGROUP, descriptions in
 * PRODUCTSORTGROUP_DESC).
 */
@Repository
public class PDProductSortGroup extends PersistenceDelegate<ProductSortGroup> implements IPDProductSortGroup
{
	/**
	 * CODE is not selected, so loaded objects carry only the ID, user and timestamp.
	 */
	private static final String SELECT = "select PSG.PRODUCTSORTGROUP_ID, PSG.SYSTEMUSER_ID, PSG.TIMESTAMP from PRODUCTSORTGROUP PSG ";

	public PDProductSortGroup()
	{
		// The three placeholders are the ID, the user and the timestamp.
		CREATE = "insert into PRODUCTSORTGROUP (PRODUCTSORTGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update PRODUCTSORTGROUP set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTSORTGROUP_ID = ?";
		LOAD = SELECT + "where PSG.PRODUCTSORTGROUP_ID = ?";
		REMOVE = "delete from PRODUCTSORTGROUP where PRODUCTSORTGROUP_ID = ?";
		TABLENAME = "PRODUCTSORTGROUP";
		TABLENAME_ID = "PRODUCTSORTGROUP_ID";
	}

	/**
	 * Binds only the user and the timestamp, so store just restamps the row. Two parameters are
	 * bound: starting at 2 returns 4, and starting at 1 returns 3.
	 */
	private int bind(PreparedStatement stmt, int i, ProductSortGroup o, long sysUserID) throws SQLException
	{
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, ProductSortGroup o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, ProductSortGroup o, long sysUserID) throws Exception
	{
		// The ID is set on the object only after the insert succeeds.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTSORTGROUP");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductSortGroup o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row is reported as an SQLException with the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductSortGroup o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND; only the result set is closed, because the
			// caller owns the statement.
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
	private ArrayList<ProductSortGroup> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// "where 0 = 0" lets a condition be appended with "and", and variables are bound only
		// then. Errors go to ExceptionHandlerServer.handle, and the rows read so far are returned
		// if it returns.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<ProductSortGroup> list = new ArrayList<ProductSortGroup>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PSG.PRODUCTSORTGROUP_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductSortGroup o = new ProductSortGroup();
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
		// The where clause may use any PSG column, so "code" can filter even though SELECT does
		// not read it.
		switch (property)
		{
			case "code":
				return "PSG.CODE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The descriptions of the sort group with the code in the session's language (the code when it has none). */
	@Override
	public ArrayList getDescriptionByCode(String code) throws ServerArchipelException
	{
		ArrayList<String> list = new ArrayList<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The left join keeps groups with no description in that language, and nvl then yields
			// the code. A group with code "X" and no description gives ["X"]. The result has one
			// string per group with the code, in ID order, and is empty when no group matches.
			stmt = Transaction.getConnection().prepareStatement("select nvl(D.DESCRIPTION, PSG.CODE) from PRODUCTSORTGROUP PSG left join PRODUCTSORTGROUP_DESC D "
					+ "on D.PRODUCTSORTGROUP_ID = PSG.PRODUCTSORTGROUP_ID and D.LANGUAGE_ID = ? where PSG.CODE = ? order by PSG.PRODUCTSORTGROUP_ID");
			// The language is the current language of the session, or ID 1 when there is no
			// session or no language.
			DbUtils.bind(stmt, getSession() != null && getSession().getCurrentLanguage() != null ? getSession().getCurrentLanguage().getID() : 1L, code);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(rs.getString(1));
		}
		catch (Exception e)
		{
			// Errors go to ExceptionHandlerServer.handle, and the descriptions read so far are
			// returned if it returns.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
