/*
 * Maps PickListStockTransaction objects to PICKLISTSTOCKTRANSACTION rows, each linking a pick list
 * line to a stock transaction with a quantity. It uses the same scheme as the other delegates:
 * COLUMNS builds SELECT, CREATE and STORE, bind and fill follow that order, and the inherited
 * PersistenceDelegate supplies the prepared statements. getCollection filters by line or stock
 * transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListStockTransaction;
import obvatia.bl.garment.StockTransaction;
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
 * Persistence delegate for the stock transactions booked for a pick list line (table
 * PICKLISTSTOCKTRANSACTION), with the quantity of the line each covers.
 */
@Repository
public class PDPickListStockTransaction extends PersistenceDelegate<PickListStockTransaction> implements IPDPickListStockTransaction
{
	/**
	 * The order must match bind and fill; a new column also changes getParams(6).
	 */
	private static final String COLUMNS = "PICKLISTLINE_ID, STOCKTRANSACTION_ID, QUANTITY";

	/**
	 * The replace puts the alias before every column after the first, for example
	 * "PLST.PICKLISTLINE_ID, PLST.STOCKTRANSACTION_ID, PLST.QUANTITY".
	 */
	private static final String SELECT = "select PLST.PICKLISTSTOCKTRANSACTION_ID, PLST." + COLUMNS.replace(", ", ", PLST.") + ", PLST.SYSTEMUSER_ID, PLST.TIMESTAMP from PICKLISTSTOCKTRANSACTION PLST ";

	public PDPickListStockTransaction()
	{
		// The six placeholders are the ID, the three listed columns, the user and the timestamp.
		CREATE = "insert into PICKLISTSTOCKTRANSACTION (PICKLISTSTOCKTRANSACTION_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		// This gives "PICKLISTLINE_ID = ?, STOCKTRANSACTION_ID = ?, QUANTITY = ?", with the ID
		// bound last by store.
		STORE = "update PICKLISTSTOCKTRANSACTION set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTSTOCKTRANSACTION_ID = ?";
		LOAD = SELECT + "where PLST.PICKLISTSTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from PICKLISTSTOCKTRANSACTION where PICKLISTSTOCKTRANSACTION_ID = ?";
		TABLENAME = "PICKLISTSTOCKTRANSACTION";
		TABLENAME_ID = "PICKLISTSTOCKTRANSACTION_ID";
	}

	private int bind(PreparedStatement stmt, int i, PickListStockTransaction o, long sysUserID) throws SQLException
	{
		// A missing reference, or one with ID <= 0, is written as NULL. The same rule holds for
		// the stock transaction below. Five parameters are bound, so i + 5 is returned.
		if (o.getPickListLine() == null || o.getPickListLine().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getPickListLine().getID());
		if (o.getStockTransaction() == null || o.getStockTransaction().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getStockTransaction().getID());
		stmt.setInt(i++, o.getQuantity());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, PickListStockTransaction o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		// One variable is reused, so wasNull must be checked right after each getLong, before the
		// next column is read.
		id = rs.getLong(i++);
		o.setPickListLine(rs.wasNull() ? null : new PickListLine(id));
		id = rs.getLong(i++);
		o.setStockTransaction(rs.wasNull() ? null : new StockTransaction(id));
		o.setQuantity(rs.getInt(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, PickListStockTransaction o, long sysUserID) throws Exception
	{
		// The ID is set on the object only after the insert succeeds.
		long id = getTableNextID(Transaction.getConnection(), "PICKLISTSTOCKTRANSACTION");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickListStockTransaction o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row is reported as an SQLException with the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListStockTransaction o) throws Exception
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
	private ArrayList<PickListStockTransaction> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// "where 0 = 0" lets a condition be appended with "and", and variables are bound only
		// then. Errors go to ExceptionHandlerServer.handle, and the rows read so far are returned
		// if it returns.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<PickListStockTransaction> list = new ArrayList<PickListStockTransaction>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PLST.PICKLISTSTOCKTRANSACTION_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickListStockTransaction o = new PickListStockTransaction();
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
		// Only "pickListLine" and "stockTransaction" can be used in criteria; any other name
		// throws.
		switch (property)
		{
			case "pickListLine":
				return "PLST.PICKLISTLINE_ID";
			case "stockTransaction":
				return "PLST.STOCKTRANSACTION_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
