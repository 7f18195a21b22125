/*
 * Maps the origins of active-stock pick list lines between PickListLineOriginAS objects and
 * PICKLISTLINEORIGINAS rows through the inherited PersistenceDelegate. One column list, COLUMNS,
 * is turned into SELECT, CREATE and STORE, so all three follow the order that bind writes and fill
 * reads. The rows hold only a quantity to pick, with no picked quantity. getCollection reads rows
 * by SelectionCriteria on the connection from Transaction.getConnection().
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLineAS;
import obvatia.bl.garment.PickListLineOriginAS;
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
 * Persistence delegate for the origins of the active-stock lines of a pick list (table
 * PICKLISTLINEORIGINAS): the order lines (BASELINETABLE, BASELINETABLE_LINK_ID, of origin
 * BASELINETYPE) an active-stock line picks for.
 */
@Repository
public class PDPickListLineOriginAS extends PersistenceDelegate<PickListLineOriginAS> implements IPDPickListLineOriginAS
{
	/**
	 * The order must match bind and fill. A new column also changes the getParams count in the
	 * constructor.
	 */
	private static final String COLUMNS = "PICKLISTLINEAS_ID, BASELINETYPE, BASELINETABLE, BASELINETABLE_LINK_ID, QTYTOPICK";

	/**
	 * The replace puts the alias before every column after the first, and the literal covers the
	 * first, giving "PLOAS.PICKLISTLINEAS_ID, PLOAS.BASELINETYPE, ...".
	 */
	private static final String SELECT = "select PLOAS.PICKLISTLINEORIGINAS_ID, PLOAS." + COLUMNS.replace(", ", ", PLOAS.") + ", PLOAS.SYSTEMUSER_ID, PLOAS.TIMESTAMP from PICKLISTLINEORIGINAS PLOAS ";

	public PDPickListLineOriginAS()
	{
		// The eight placeholders are the ID, the five listed columns, the user and the timestamp.
		CREATE = "insert into PICKLISTLINEORIGINAS (PICKLISTLINEORIGINAS_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		// The replace turns "A, B" into "A = ?, B", and the trailing " = ?" completes the last
		// column, so every listed column gets a placeholder.
		STORE = "update PICKLISTLINEORIGINAS set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINEORIGINAS_ID = ?";
		LOAD = SELECT + "where PLOAS.PICKLISTLINEORIGINAS_ID = ?";
		REMOVE = "delete from PICKLISTLINEORIGINAS where PICKLISTLINEORIGINAS_ID = ?";
		TABLENAME = "PICKLISTLINEORIGINAS";
		TABLENAME_ID = "PICKLISTLINEORIGINAS_ID";
	}

	private int bind(PreparedStatement stmt, int i, PickListLineOriginAS o, long sysUserID) throws SQLException
	{
		// A missing line, or one with ID <= 0, is written as NULL. Seven parameters are bound, so
		// i + 7 is returned.
		if (o.getPickListLineAS() == null || o.getPickListLineAS().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getPickListLineAS().getID());
		stmt.setInt(i++, o.getBaseLineType());
		stmt.setString(i++, o.getBaseLineTable());
		stmt.setLong(i++, o.getBaseLineTableLink());
		stmt.setInt(i++, o.getQtyToPick());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, PickListLineOriginAS o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		// wasNull right after getLong tells a NULL line from ID 0.
		o.setPickListLineAS(rs.wasNull() ? null : new PickListLineAS(id));
		o.setBaseLineType(rs.getInt(i++));
		o.setBaseLineTable(rs.getString(i++));
		o.setBaseLineTableLink(rs.getLong(i++));
		o.setQtyToPick(rs.getInt(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, PickListLineOriginAS o, long sysUserID) throws Exception
	{
		// The ID is set on the object only after the insert succeeds.
		long id = getTableNextID(Transaction.getConnection(), "PICKLISTLINEORIGINAS");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickListLineOriginAS o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row is reported as an SQLException with the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListLineOriginAS o) throws Exception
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
	private ArrayList<PickListLineOriginAS> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// "where 0 = 0" lets a condition be appended with "and", and variables are bound only
		// then. Errors go to ExceptionHandlerServer.handle, and the rows read so far are returned
		// if it returns.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<PickListLineOriginAS> list = new ArrayList<PickListLineOriginAS>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PLOAS.PICKLISTLINEORIGINAS_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickListLineOriginAS o = new PickListLineOriginAS();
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
		// Only these three properties can be used in criteria; any other, baseLineType among them,
		// throws.
		switch (property)
		{
			case "pickListLineAS":
				return "PLOAS.PICKLISTLINEAS_ID";
			case "baseLineTable":
				return "PLOAS.BASELINETABLE";
			case "baseLineTableLink":
				return "PLOAS.BASELINETABLE_LINK_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
