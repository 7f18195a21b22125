/*
 * Stores product images, each identified by a code, and finds the image code linked to a product.
 * The constructor builds CREATE, STORE and LOAD from COLUMNS. bind and fill hold the parameter and
 * column order that create, store, loadInfo and the collection queries use. getCollection adds
 * selection criteria to SELECT and sorts by code, and getImageCodeForProduct finds an image
 * through the product that references it.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.garment.Image;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the images shown for products (table IMAGE), by code.
 */
@Repository
public class PDImage extends PersistenceDelegate<Image> implements IPDImage
{
	/**
	 * There is one name here, so the replace calls that use COLUMNS do nothing until it lists more
	 * than one column.
	 */
	private static final String COLUMNS = "CODE";

	/**
	 * The column order is ID, CODE, SYSTEMUSER_ID, TIMESTAMP, and fill reads the columns in that
	 * order.
	 */
	private static final String SELECT = "select I.IMAGE_ID, I." + COLUMNS.replace(", ", ", I.") + ", I.SYSTEMUSER_ID, I.TIMESTAMP from IMAGE I ";

	public PDImage()
	{
		// Four placeholders: the ID first, then the code, the user and the timestamp.
		CREATE = "insert into IMAGE (IMAGE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update IMAGE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where IMAGE_ID = ?";
		LOAD = SELECT + "where I.IMAGE_ID = ?";
		REMOVE = "delete from IMAGE where IMAGE_ID = ?";
		TABLENAME = "IMAGE";
		TABLENAME_ID = "IMAGE_ID";
	}

	/**
	 * Binds the code, the user and the current time from index i and returns the next free index.
	 * From 2 it returns 5, the end of CREATE. From 1 it returns 4, the slot where store binds the
	 * ID.
	 */
	private int bind(PreparedStatement stmt, int i, Image o, long sysUserID) throws SQLException
	{
		stmt.setString(i++, o.getCode());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, Image o) throws SQLException
	{
		int i = 1;
		// The ID is read from the row too, so images built by select get their identity here.
		o.setID(rs.getLong(i++));
		o.setCode(rs.getString(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, Image o, long sysUserID) throws Exception
	{
		// The ID is taken from a table counter before the insert and set on the image only after
		// the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "IMAGE");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Image o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// Zero rows updated means the ID does not exist, and this is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Image o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// An unknown ID raises NO_DATA_FOUND instead of returning an empty image.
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
	private ArrayList<Image> select(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<Image> list = new ArrayList<Image>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where 0 = 0" lets the criteria always be joined with " and ". Results are sorted by
			// image code.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by I.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Image o = new Image();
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
		// Only "code" can be used in criteria; any other property throws, and a null property
		// throws NullPointerException from the string switch.
		switch (property)
		{
			case "code":
				return "I.CODE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Code of the image of the product with the code, null when the product has none. */
	@Override
	public String getImageCodeForProduct(String productCode) throws ServerArchipelException
	{
		// The query has no ordering, so if several products share the code, the first row the
		// database returns is used.
		java.util.List<Object[]> r = rows("select I.CODE from IMAGE I join PRODUCT P on P.IMAGE_ID = I.IMAGE_ID where P.CODE = ?", productCode);
		// No matching product and an image with a NULL code both give null.
		return r.isEmpty() || r.get(0)[0] == null ? null : r.get(0)[0].toString();
	}


	private long number(String sql, Object... params) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The rows of the condition (SELECT layout) with its values bound. */
	private ArrayList<Image> selectBound(String condition, Object... params) throws ServerArchipelException
	{
		ArrayList<Image> list = new ArrayList<Image>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Image o = new Image();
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
}
