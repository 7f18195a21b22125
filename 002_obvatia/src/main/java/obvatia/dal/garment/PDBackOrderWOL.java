/*
 * Maps BACKORDERWOL rows to BackOrderWOL objects and back, and adds lookups and targeted updates
 * keyed by work order line or back order. Writes bind parameters through bind, which returns the
 * next free index, so create and store can each put the ID in their own position. Reads go through
 * the 9-column SELECT and fill, either from selection criteria via select or from a fixed
 * condition via selectBound. The helpers number and update run ad hoc SQL on the transaction
 * connection and pass any failure to ExceptionHandlerServer.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.garment.BackOrderWOL;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLine;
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
 * Persistence delegate for the back orders of work order lines (table BACKORDERWOL, advanced
 * purchasing): what of a line waits for stock of a reservation, and what of it was filled.
 */
@Repository
public class PDBackOrderWOL extends PersistenceDelegate<BackOrderWOL> implements IPDBackOrderWOL
{
	/**
	 * Six data columns; SYSTEMUSER_ID and TIMESTAMP are added separately in every statement, so
	 * that fill and bind see 9 and 8 values respectively.
	 */
	private static final String COLUMNS = "WORKORDERLINE_ID, STOCKRESERVATIONPERGRADE_ID, QUALITYGRADE_ID, CODEUNIQUELY, QUANTITY, QUANTITYFILLED";

	private static final String SELECT = "select BO.BACKORDERWOL_ID, BO." + COLUMNS.replace(", ", ", BO.") + ", BO.SYSTEMUSER_ID, BO.TIMESTAMP from BACKORDERWOL BO ";

	public PDBackOrderWOL()
	{
		// Nine placeholders: the ID, the six columns, the user and the timestamp.
		CREATE = "insert into BACKORDERWOL (BACKORDERWOL_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update BACKORDERWOL set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERWOL_ID = ?";
		LOAD = SELECT + "where BO.BACKORDERWOL_ID = ?";
		REMOVE = "delete from BACKORDERWOL where BACKORDERWOL_ID = ?";
		TABLENAME = "BACKORDERWOL";
		TABLENAME_ID = "BACKORDERWOL_ID";
	}

	/**
	 * Binds 8 parameters starting at i and returns the next index: create starts at 2 and gets 10,
	 * while store starts at 1 and gets 9, which is the WHERE ID placeholder.
	 */
	private int bind(PreparedStatement stmt, int i, BackOrderWOL o, long sysUserID) throws SQLException
	{
		// A missing reference, or one whose ID is 0 or negative, is written as SQL NULL rather
		// than as that ID.
		if (o.getWorkOrderLine() == null || o.getWorkOrderLine().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getWorkOrderLine().getID());
		if (o.getStockReservationPerGrade() == null || o.getStockReservationPerGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getStockReservationPerGrade().getID());
		if (o.getQualityGrade() == null || o.getQualityGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getQualityGrade().getID());
		// Stored as "Y" or "N", and fill reads only "Y" as true.
		stmt.setString(i++, o.isCodeUniquely() ? "Y" : "N");
		stmt.setInt(i++, o.getQuantity());
		stmt.setInt(i++, o.getQuantityFilled());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, BackOrderWOL o) throws SQLException
	{
		// getLong returns 0 for SQL NULL, so wasNull is checked after each foreign key to tell a
		// NULL apart from an ID of 0.
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		o.setWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(id));
		id = rs.getLong(i++);
		o.setStockReservationPerGrade(rs.wasNull() ? null : new StockReservationPerGrade(id));
		id = rs.getLong(i++);
		o.setQualityGrade(rs.wasNull() ? null : new QualityGrade(id));
		o.setCodeUniquely("Y".equals(rs.getString(i++)));
		o.setQuantity(rs.getInt(i++));
		o.setQuantityFilled(rs.getInt(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, BackOrderWOL o, long sysUserID) throws Exception
	{
		// The ID comes from getTableNextID on BACKORDERWOL, not from a sequence.
		long id = getTableNextID(Transaction.getConnection(), "BACKORDERWOL");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BackOrderWOL o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// Zero updated rows means no back order has this ID, and that is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BackOrderWOL o) throws Exception
	{
		// Uses the caller's prepared LOAD statement; only the result set is closed here, so the
		// statement stays with the caller.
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
	private ArrayList<BackOrderWOL> select(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<BackOrderWOL> list = new ArrayList<BackOrderWOL>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where 0 = 0" lets the criteria be appended with " and " whether or not they exist,
			// and ordering by ID makes the result order stable.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by BO.BACKORDERWOL_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				BackOrderWOL o = new BackOrderWOL();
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
		// Only these two properties may be used in selection criteria; any other name throws.
		switch (property)
		{
			case "workOrderLine":
				return "BO.WORKORDERLINE_ID";
			case "stockReservationPerGrade":
				return "BO.STOCKRESERVATIONPERGRADE_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The back order of the work order line, null when it has none. */
	@Override
	public BackOrderWOL getBackOrderWOL(long workOrderLineID) throws ServerArchipelException
	{
		// Ordering by ID means the lowest ID is returned when a line has more than one back order.
		ArrayList<BackOrderWOL> l = selectBound("BO.WORKORDERLINE_ID = ? order by BO.BACKORDERWOL_ID", workOrderLineID);
		return l.isEmpty() ? null : l.get(0);
	}

	/** True when an execution of the back order is on a purchase requisition (has a BACKORDERREQUISITIONWOL row). */
	@Override
	public boolean isBOWOLLinkedToPurchaseRequisition(long backOrderWOLID) throws ServerArchipelException
	{
		return number("select count(*) from BACKORDEREXECUTIONWOL BOE, BACKORDERREQUISITIONWOL BOR "
				+ "where BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID and BOE.BACKORDERWOL_ID = ?", backOrderWOLID) > 0;
	}

	/** Quantity of the work order line's back order replenished by the issue order line (its executions on that line). */
	@Override
	public int getBOWOLReplenishmentQTY(long woLineID, long issueSDOLineID) throws ServerArchipelException
	{
		// Sums only executions whose issue order line matches; nvl makes "none" 0 instead of NULL.
		return (int) number("select nvl(sum(BOE.QUANTITY), 0) from BACKORDEREXECUTIONWOL BOE join BACKORDERWOL BO on BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID "
				+ "where BO.WORKORDERLINE_ID = ? and BOE.ISSUESDOLINE_ID = ?", woLineID, issueSDOLineID);
	}

	@Override
	public void deleteBackOrderWOLForWOL(long wolID) throws ServerArchipelException
	{
		// Deletes every back order of the line; the affected row count is not checked.
		update("delete from BACKORDERWOL where WORKORDERLINE_ID = ?", wolID);
	}

	@Override
	public void updateBOWOLQuantity(long boWOLID, int quantity) throws ServerArchipelException
	{
		// Only the quantity and the audit stamp change, while QUANTITYFILLED keeps its value.
		update("update BACKORDERWOL set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERWOL_ID = ?", quantity, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), boWOLID);
	}

	@Override
	public void updateBOWOLQuantityFilled(long boWOLID, int quantityFilled) throws ServerArchipelException
	{
		// Only QUANTITYFILLED and the audit stamp change, while QUANTITY keeps its value.
		update("update BACKORDERWOL set QUANTITYFILLED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERWOL_ID = ?", quantityFilled, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), boWOLID);
	}


	private long number(String sql, Object... params) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows(sql, params);
		// No row or a NULL first cell gives 0; the value is read through Number because the
		// driver's numeric type for count or sum is not fixed here.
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
			// Returns 0 when the handler returns, which is the same result as matching no rows.
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The rows of the condition (SELECT layout) with its values bound. */
	private ArrayList<BackOrderWOL> selectBound(String condition, Object... params) throws ServerArchipelException
	{
		ArrayList<BackOrderWOL> list = new ArrayList<BackOrderWOL>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				BackOrderWOL o = new BackOrderWOL();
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
