/*
 * Maps BackOrderWOLE objects to rows of BACKORDERWOLE and back. The constructor builds the insert,
 * update, load and delete SQL from COLUMNS, so all of them list the columns in the same order.
 * bind writes the parameters in that order, followed by the user and a fresh timestamp, and fill
 * reads a SELECT row back in the same positions. Criteria searches go through select, and the
 * fixed lookups go through selectBound, number and update, which all run on the current
 * transaction's connection. Errors in those queries are passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.garment.BackOrderWOLE;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLineEmblem;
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
 * Persistence delegate for the back orders of work order line emblems (table BACKORDERWOLE,
 * advanced purchasing): what of an emblem line waits for stock of a reservation.
 */
@Repository
public class PDBackOrderWOLE extends PersistenceDelegate<BackOrderWOLE> implements IPDBackOrderWOLE
{
	/**
	 * bind writes in this order and fill reads in this order after the ID, so a new column must be
	 * added here, in bind, in fill and to the getParams count.
	 */
	private static final String COLUMNS = "WORKORDERLINEEMBLEM_ID, STOCKRESERVATIONPERGRADE_ID, QUALITYGRADE_ID, CODEUNIQUELY, QUANTITY, QUANTITYFILLED";

	/**
	 * The literal puts BOE. before the first column and replace puts it before each later one,
	 * giving BOE.WORKORDERLINEEMBLEM_ID, BOE.STOCKRESERVATIONPERGRADE_ID and so on; each row has 9
	 * fields: ID, the 6 columns, user and timestamp.
	 */
	private static final String SELECT = "select BOE.BACKORDERWOLE_ID, BOE." + COLUMNS.replace(", ", ", BOE.") + ", BOE.SYSTEMUSER_ID, BOE.TIMESTAMP from BACKORDERWOLE BOE ";

	public PDBackOrderWOLE()
	{
		// The 9 placeholders are the ID, the 6 COLUMNS, the user and the timestamp; create fills
		// the first and bind fills the rest from position 2.
		CREATE = "insert into BACKORDERWOLE (BACKORDERWOLE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		// replace turns "A, B" into "A = ?, B" and the appended " = ?" covers the last column, so
		// the ID in the where clause is the 9th parameter.
		STORE = "update BACKORDERWOLE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERWOLE_ID = ?";
		LOAD = SELECT + "where BOE.BACKORDERWOLE_ID = ?";
		REMOVE = "delete from BACKORDERWOLE where BACKORDERWOLE_ID = ?";
		TABLENAME = "BACKORDERWOLE";
		TABLENAME_ID = "BACKORDERWOLE_ID";
	}

	/**
	 * Binds from position i onward and returns the next free index. A missing reference or one
	 * whose ID is 0 or less is written as NULL rather than as an ID.
	 */
	private int bind(PreparedStatement stmt, int i, BackOrderWOLE o, long sysUserID) throws SQLException
	{
		if (o.getWorkOrderLineEmblem() == null || o.getWorkOrderLineEmblem().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getWorkOrderLineEmblem().getID());
		if (o.getStockReservationPerGrade() == null || o.getStockReservationPerGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getStockReservationPerGrade().getID());
		if (o.getQualityGrade() == null || o.getQualityGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getQualityGrade().getID());
		// fill maps only "Y" back to true, so NULL or any other stored value reads as false.
		stmt.setString(i++, o.isCodeUniquely() ? "Y" : "N");
		stmt.setInt(i++, o.getQuantity());
		stmt.setInt(i++, o.getQuantityFilled());
		stmt.setLong(i++, sysUserID);
		// The row gets the server time at bind, not the object's own timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * Reads by position in SELECT order. wasNull after getLong tells a NULL key from 0, so a NULL
	 * key becomes a null reference rather than an object with ID 0.
	 */
	private static void fill(ResultSet rs, BackOrderWOLE o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		o.setWorkOrderLineEmblem(rs.wasNull() ? null : new WorkOrderLineEmblem(id));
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
	public long create(PreparedStatement stmt, BackOrderWOLE o, long sysUserID) throws Exception
	{
		// The ID is taken before the insert and set on the object only after execute succeeds; a
		// failed insert leaves the object's ID as it was.
		long id = getTableNextID(Transaction.getConnection(), "BACKORDERWOLE");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BackOrderWOLE o, long sysUserID) throws Exception
	{
		// bind starts at 1 and binds 8 values, so it returns 9, the position of the ID in the
		// where clause.
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row means the row no longer exists, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BackOrderWOLE o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND and leaves the object unfilled.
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
	private ArrayList<BackOrderWOLE> select(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<BackOrderWOLE> list = new ArrayList<BackOrderWOLE>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The constant "where 0 = 0" lets the criteria be appended with " and " whether or not
			// there are any; results come in ID order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by BOE.BACKORDERWOLE_ID");
			// Criteria values are bound only when the criteria produced a where clause.
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				BackOrderWOLE o = new BackOrderWOLE();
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
		// Only workOrderLineEmblem can be used in criteria; any other property throws.
		switch (property)
		{
			case "workOrderLineEmblem":
				return "BOE.WORKORDERLINEEMBLEM_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The back order of the emblem line, null when it has none. */
	@Override
	public BackOrderWOLE getBackOrderWOLE(long workOrderLineEmblemID) throws ServerArchipelException
	{
		// If an emblem line has several back orders, the one with the lowest ID is returned.
		ArrayList<BackOrderWOLE> l = selectBound("BOE.WORKORDERLINEEMBLEM_ID = ? order by BOE.BACKORDERWOLE_ID", workOrderLineEmblemID);
		return l.isEmpty() ? null : l.get(0);
	}

	/** True when an allocation of the back order is on a purchase requisition. */
	@Override
	public boolean isBOWOLELinkedToPurchaseRequisition(long backOrderWOLEID) throws ServerArchipelException
	{
		return number("select count(*) from BACKORDERALLOCATIONWOLE where BACKORDERWOLE_ID = ? and PURCHASEREQUISITION_ID is not null", backOrderWOLEID) > 0;
	}

	/** The back orders of the emblems of the work order line. */
	@Override
	public ArrayList<BackOrderWOLE> getBackOrderWOLEForWOL(long wolID) throws ServerArchipelException
	{
		return selectBound("BOE.WORKORDERLINEEMBLEM_ID in (select WOLE.WORKORDERLINEEMBLEM_ID from WORKORDERLINEEMBLEM WOLE where WOLE.WORKORDERLINE_ID = ?) "
				+ "order by BOE.BACKORDERWOLE_ID", wolID);
	}

	/** Deletes the back orders of the emblem line. */
	@Override
	public void deleteBackOrderWOLEmblemForWOLE(long workOrderLineEmblemID) throws ServerArchipelException
	{
		update("delete from BACKORDERWOLE where WORKORDERLINEEMBLEM_ID = ?", workOrderLineEmblemID);
	}


	/**
	 * Returns the first column of the first row as a long; no row or a NULL value gives 0.
	 */
	private long number(String sql, Object... params) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	/**
	 * Returns the number of affected rows, or 0 when the failure was handed to the handler and it
	 * returned.
	 */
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
	private ArrayList<BackOrderWOLE> selectBound(String condition, Object... params) throws ServerArchipelException
	{
		ArrayList<BackOrderWOLE> list = new ArrayList<BackOrderWOLE>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The condition follows "where" directly, so it may carry its own order by, as the
			// callers' conditions do.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				BackOrderWOLE o = new BackOrderWOLE();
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
