/*
 * Maps WorkOrderStockTransaction objects to WORKORDERSTOCKTRANSACTION rows through SQL strings the
 * constructor sets for the PersistenceDelegate base. create takes a new id from getTableNextID,
 * and create and store both fill the five data columns through bindFrom. loadInfo and
 * getCollection both read rows with the SELECT column list and turn each one into an object
 * through fill. getCollection adds an optional where clause built from SelectionCriteria, and
 * getDBColumnByProperty maps each property name to a column.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderStockTransaction;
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
 * Persistence delegate for the link of a stock transaction to the work order line it was made for
 * (table WORKORDERSTOCKTRANSACTION), with the quantity of the line it covers.
 */
@Repository
public class PDWorkOrderStockTransaction extends PersistenceDelegate<WorkOrderStockTransaction> implements IPDWorkOrderStockTransaction
{
	/**
	 * fill reads these columns by position 1 to 6, so their order must stay in step with it. The
	 * trailing space lets a where clause be appended directly.
	 */
	private static final String SELECT = "select WOST.WORKORDERSTOCKTRANSACTION_ID, WOST.STOCKTRANSACTION_ID, WOST.WORKORDERLINE_ID, WOST.QUANTITY, WOST.SYSTEMUSER_ID, "
			+ "WOST.TIMESTAMP from WORKORDERSTOCKTRANSACTION WOST ";

	public PDWorkOrderStockTransaction()
	{
		// CREATE puts the id first and STORE puts it last, which is why bindFrom takes a starting
		// index.
		CREATE = "insert into WORKORDERSTOCKTRANSACTION (WORKORDERSTOCKTRANSACTION_ID, STOCKTRANSACTION_ID, WORKORDERLINE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDERSTOCKTRANSACTION set STOCKTRANSACTION_ID = ?, WORKORDERLINE_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where WORKORDERSTOCKTRANSACTION_ID = ?";
		LOAD = SELECT + "where WOST.WORKORDERSTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from WORKORDERSTOCKTRANSACTION where WORKORDERSTOCKTRANSACTION_ID = ?";
		TABLENAME = "WORKORDERSTOCKTRANSACTION";
		TABLENAME_ID = "WORKORDERSTOCKTRANSACTION_ID";
	}

	/** Binds stock transaction .. timestamp from the given index. */
	private void bindFrom(PreparedStatement stmt, int from, WorkOrderStockTransaction w, long sysUserID) throws SQLException
	{
		// Binds five parameters: stock transaction, work order line, quantity, system user and
		// timestamp. Starting at 2 fills 2..6 of CREATE, and starting at 1 fills 1..5 of STORE.
		int i = from;
		// A missing reference is written as SQL NULL, not as id 0.
		if (w.getStockTransaction() == null)
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(i++, w.getStockTransaction().getID());
		if (w.getWorkOrderLine() == null)
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(i++, w.getWorkOrderLine().getID());
		stmt.setInt(i++, w.getQuantity());
		stmt.setLong(i++, sysUserID);
		// The timestamp is always the current time, not the one held on the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
	}

	private static void fill(ResultSet rs, WorkOrderStockTransaction w) throws SQLException
	{
		w.setID(rs.getLong(1));
		// getLong returns 0 for NULL, so wasNull is checked to tell a NULL column from id 0. A
		// NULL gives a null reference, and otherwise an object that holds only the id.
		long id = rs.getLong(2);
		w.setStockTransaction(rs.wasNull() ? null : new StockTransaction(id));
		id = rs.getLong(3);
		w.setWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(id));
		w.setQuantity(rs.getInt(4));
		w.setSystemUserID(rs.getLong(5));
		w.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderStockTransaction w, long sysUserID) throws Exception
	{
		// The id is assigned to the object only after execute succeeds, so a failed insert leaves
		// the object's id as it was.
		long id = getTableNextID(Transaction.getConnection(), "WORKORDERSTOCKTRANSACTION");
		stmt.setLong(1, id);
		bindFrom(stmt, 2, w, sysUserID);
		stmt.execute();
		w.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderStockTransaction w, long sysUserID) throws Exception
	{
		bindFrom(stmt, 1, w, sysUserID);
		// Parameter 6 is the id in the where clause, right after the five values bound at 1..5.
		stmt.setLong(6, w.getID());
		// An update that changes no rows means the id does not exist and is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderStockTransaction w) throws Exception
	{
		stmt.setLong(1, w.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// Only the first row is read; a missing row raises NO_DATA_FOUND before fill runs.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, w);
		}
		finally
		{
			// Only the result set is closed here; the statement belongs to the caller that passed
			// it in.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Null criteria or a blank where string leave the query without a filter, so every row is
		// returned.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderStockTransaction> list = new ArrayList<WorkOrderStockTransaction>();
		try
		{
			// "where 0 = 0" lets the optional condition always be joined with "and". For example,
			// a where of "WOST.WORKORDERLINE_ID = ?" gives "... where 0 = 0  and
			// WOST.WORKORDERLINE_ID = ? order by ...".
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by WOST.WORKORDERSTOCKTRANSACTION_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WorkOrderStockTransaction w = new WorkOrderStockTransaction();
				fill(rs, w);
				list.add(w);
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
		// Only these two properties can be searched; any other name throws
		// IllegalArgumentException, and a null name makes the string switch throw
		// NullPointerException.
		switch (property)
		{
			case "stockTransaction":
				return "WOST.STOCKTRANSACTION_ID";
			case "workOrderLine":
				return "WOST.WORKORDERLINE_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
