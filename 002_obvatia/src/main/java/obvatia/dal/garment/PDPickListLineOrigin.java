/*
 * Maps pick list line origins between PickListLineOrigin objects and PICKLISTLINEORIGIN rows, and
 * reads or updates their quantities. The inherited PersistenceDelegate holds the SQL set in the
 * constructor and passes prepared statements to create, store and loadInfo. bind writes the
 * columns in the order that both CREATE and STORE list them, and fill reads them in the order of
 * SELECT. Besides single-row access, two queries total QTYTOPICK by origin type for one line.
 * updatePickListIssuedQuantity spreads a picked quantity over the open origins of an order line.
 * All statements run on the connection returned by Transaction.getConnection().
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber2;
import obvatia.dto.product.DTOConfirmPicking;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the origins of pick list lines (table PICKLISTLINEORIGIN): the order
 * lines a pick list line picks for (BASELINETABLE and BASELINETABLE_LINK_ID, e.g. a work order
 * line; BASELINETYPE is the origin of its order: 6 sales note, 10 mounting order, 90 packing note).
 */
@Repository
public class PDPickListLineOrigin extends PersistenceDelegate<PickListLineOrigin> implements IPDPickListLineOrigin
{
	/** Origins that are sales: sales notes (6) and mounting orders (10). */
	private static final String SALES = "(6, 10)";

	/**
	 * The column order here is the order fill reads by index (1 to 9), so a change must be made in
	 * both places.
	 */
	private static final String SELECT = "select PLO.PICKLISTLINEORIGIN_ID, PLO.PICKLISTLINE_ID, PLO.BASELINETYPE, PLO.BASELINETABLE, PLO.BASELINETABLE_LINK_ID, PLO.QTYPICKED, "
			+ "PLO.QTYTOPICK, PLO.SYSTEMUSER_ID, PLO.TIMESTAMP from PICKLISTLINEORIGIN PLO ";

	/**
	 * These statements are set on fields inherited from PersistenceDelegate; getParams(9) builds
	 * the placeholders for the nine inserted columns.
	 */
	public PDPickListLineOrigin()
	{
		// The ID comes first and the other eight columns follow in bind's order, which is why
		// create binds the ID at 1 and calls bind from 2.
		CREATE = "insert into PICKLISTLINEORIGIN (PICKLISTLINEORIGIN_ID, PICKLISTLINE_ID, BASELINETYPE, BASELINETABLE, BASELINETABLE_LINK_ID, QTYPICKED, QTYTOPICK, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		// The eight set columns follow bind's order, and the ID is last, at index 9, which is what
		// bind returns when started at 1.
		STORE = "update PICKLISTLINEORIGIN set PICKLISTLINE_ID = ?, BASELINETYPE = ?, BASELINETABLE = ?, BASELINETABLE_LINK_ID = ?, QTYPICKED = ?, QTYTOPICK = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINEORIGIN_ID = ?";
		LOAD = SELECT + "where PLO.PICKLISTLINEORIGIN_ID = ?";
		REMOVE = "delete from PICKLISTLINEORIGIN where PICKLISTLINEORIGIN_ID = ?";
		TABLENAME = "PICKLISTLINEORIGIN";
		TABLENAME_ID = "PICKLISTLINEORIGIN_ID";
	}

	/**
	 * Binds eight parameters starting at i and returns the next free index, so starting at 2
	 * returns 10. A missing pick list line is written as SQL NULL. The user is the caller's
	 * sysUserID and the timestamp is the time of the write, not the values held by the object.
	 */
	private int bind(PreparedStatement stmt, int i, PickListLineOrigin o, long sysUserID) throws SQLException
	{
		if (o.getPickListLine() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getPickListLine().getID());
		stmt.setInt(i++, o.getBaseLineType());
		stmt.setString(i++, o.getBaseLineTable());
		stmt.setLong(i++, o.getBaseLineTableLink());
		stmt.setInt(i++, o.getQtyPicked());
		stmt.setInt(i++, o.getQtyToPick());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, now());
		return i;
	}

	/**
	 * Indexes follow SELECT. getLong returns 0 for SQL NULL, so wasNull is checked right after it
	 * to tell a NULL line from an ID. A line ID yields a PickListLine holding only that ID.
	 */
	private static void fill(ResultSet rs, PickListLineOrigin o) throws SQLException
	{
		o.setID(rs.getLong(1));
		long id = rs.getLong(2);
		o.setPickListLine(rs.wasNull() ? null : new PickListLine(id));
		o.setBaseLineType(rs.getInt(3));
		o.setBaseLineTable(rs.getString(4));
		o.setBaseLineTableLink(rs.getLong(5));
		o.setQtyPicked(rs.getInt(6));
		o.setQtyToPick(rs.getInt(7));
		o.setSystemUserID(rs.getLong(8));
		o.setTimestamp(rs.getTimestamp(9));
	}

	@Override
	public long create(PreparedStatement stmt, PickListLineOrigin o, long sysUserID) throws Exception
	{
		// The next ID is taken before the insert. The object gets it only after execute succeeds,
		// so a failing insert leaves the object's ID as it was.
		long id = getTableNextID(Transaction.getConnection(), "PICKLISTLINEORIGIN");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickListLineOrigin o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row means no row has this ID; this is reported as an SQLException carrying
		// the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListLineOrigin o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// Only the first row is read. Only the result set is closed here, because the
			// statement belongs to the caller.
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
		// getSQLWhere turns the criteria into SQL, using getDBColumnByProperty for the columns.
		// "where 0 = 0" lets the optional condition be appended with "and". Variables are bound
		// only when a condition exists. Errors go to ExceptionHandlerServer.handle; if it returns,
		// the rows read so far are returned.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<PickListLineOrigin> list = new ArrayList<PickListLineOrigin>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PLO.PICKLISTLINEORIGIN_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickListLineOrigin o = new PickListLineOrigin();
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
		// Only these four property names can be used in criteria; any other name throws. A null
		// property makes the string switch throw NullPointerException.
		switch (property)
		{
			case "pickListLine":
				return "PLO.PICKLISTLINE_ID";
			case "baseLineType":
				return "PLO.BASELINETYPE";
			case "baseLineTable":
				return "PLO.BASELINETABLE";
			case "baseLineTableLink":
				return "PLO.BASELINETABLE_LINK_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Quantities of the line's origins to pick: for sales notes, for mounting orders and not for sales. */
	@Override
	public DTOConfirmPicking getPLLOSalesQuantities(long pickListLineID) throws ServerArchipelException
	{
		// An aggregate without group by always yields one row, even when the line has no origins,
		// and nvl turns the empty sums into 0. For origins 6:3, 10:2 and 90:5 the result is 3, 2
		// and 5. Values are cast to Number so that any numeric type the driver returns converts.
		List<Object[]> r = rows("select nvl(sum(case when BASELINETYPE = 6 then QTYTOPICK else 0 end), 0), nvl(sum(case when BASELINETYPE = 10 then QTYTOPICK else 0 end), 0), "
				+ "nvl(sum(case when BASELINETYPE not in " + SALES + " then QTYTOPICK else 0 end), 0) from PICKLISTLINEORIGIN where PICKLISTLINE_ID = ?", pickListLineID);
		DTOConfirmPicking dto = new DTOConfirmPicking();
		dto.setQtySalesOriginSN(((Number) r.get(0)[0]).longValue());
		dto.setQtySalesOriginMO(((Number) r.get(0)[1]).longValue());
		dto.setQtyNOSales(((Number) r.get(0)[2]).longValue());
		return dto;
	}

	/**
	 * Quantities of the line's origins to pick: number for sales origins, number2 for the others;
	 * id 0 when the line has origins, -1 when it has none.
	 */
	@Override
	public DTONumber2 getSumPLLOforOrigin(long pickListLineID) throws ServerArchipelException
	{
		// count(*) tells a line without origins apart from one whose quantities add up to zero.
		// For origins 6:3, 10:2 and 90:5 the result is (0, 5, 5); for no origins it is (-1, 0, 0).
		List<Object[]> r = rows("select count(*), nvl(sum(case when BASELINETYPE in " + SALES + " then QTYTOPICK else 0 end), 0), "
				+ "nvl(sum(case when BASELINETYPE not in " + SALES + " then QTYTOPICK else 0 end), 0) from PICKLISTLINEORIGIN where PICKLISTLINE_ID = ?", pickListLineID);
		long count = ((Number) r.get(0)[0]).longValue();
		return new DTONumber2(count > 0 ? 0 : -1, ((Number) r.get(0)[1]).longValue(), ((Number) r.get(0)[2]).longValue(), null);
	}

	/**
	 * Books up to qtyToPick as picked on the origins of the base line (table, origin) still open,
	 * oldest first (all they were to pick when picked without differences is not asked); returns
	 * what is left of qtyToPick.
	 */
	@Override
	public long updatePickListIssuedQuantity(long qtyToPick, long baseLineID, int origin, String baseLineTable, boolean pickedWithDifferences) throws ServerArchipelException
	{
		// The open quantity of a row is QTYTOPICK - QTYPICKED - QTYCANCELLED. Rows match the table
		// name case-insensitively and are taken in ID order. For a left of 7 and open rows 5 and
		// 4: the first gets 5 picked; the second gets 2 picked, plus 2 cancelled unless
		// pickedWithDifferences is set; 0 is returned. For 10 the result is 1. When qtyToPick <= 0
		// the loop stops at once and qtyToPick is returned.
		long left = qtyToPick;
		for (Object[] r : rows("select PICKLISTLINEORIGIN_ID, QTYTOPICK - QTYPICKED - QTYCANCELLED from PICKLISTLINEORIGIN where BASELINETABLE_LINK_ID = ? "
				+ "and upper(BASELINETABLE) = upper(?) and BASELINETYPE = ? and QTYTOPICK - QTYPICKED - QTYCANCELLED > 0 order by PICKLISTLINEORIGIN_ID", baseLineID,
				baseLineTable, origin))
		{
			if (left <= 0)
				break;
			long open = ((Number) r[1]).longValue();
			long picked = Math.min(open, left);
			update("update PICKLISTLINEORIGIN set QTYPICKED = QTYPICKED + ?, QTYCANCELLED = QTYCANCELLED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINEORIGIN_ID = ?",
					picked, pickedWithDifferences ? 0 : open - picked, getSysUserID(), now(), ((Number) r[0]).longValue());
			left -= picked;
		}
		return left;
	}

	// ---- helpers ----

	private static Timestamp now()
	{
		// Reads the server clock on each call, so every write is stamped with its own time.
		return new Timestamp(System.currentTimeMillis());
	}


	/**
	 * Returns the updated row count. On error it hands the exception to ExceptionHandlerServer and
	 * returns 0 if handle returns. The statement is closed in every case.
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
}
