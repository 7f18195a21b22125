/*
 * Stores the picking sequence rows of pick list line origins as children handled by PDPOChild,
 * which receives the insert, update and delete statements in its constructor. The insert is an
 * insert-select that copies the line and pick list IDs from the origin and its line, so rows can
 * later be found by pick list or line. REMOVE_ALL deletes every row of one origin. Every read,
 * whether by ID, by origin, by criteria or by the open-quantity check, goes through the private
 * select and fill.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.PickListPickingSequence;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the picking sequence of a pick list (table PICKLISTPICKINGSEQUENCE,
 * children of a pick list line origin): per location of a line (PICKLISTLOCATION_ID) the quantity
 * of the origin to pick there and picked; the pick list and line are kept on the row to select by.
 */
@Repository
public class PDPickListPickingSequence extends PDPOChild<PickListPickingSequence> implements IPDPickListPickingSequence
{
	/**
	 * Only these columns are read back. PICKLISTLINE_ID and PICKLIST_ID serve as filters and are
	 * not set on the object.
	 */
	private static final String SELECT = "select PPS.PICKLISTPICKINGSEQUENCE_ID, PPS.PICKLISTLINEORIGIN_ID, PPS.QTYTOPICK, PPS.QTYPICKED, PPS.SYSTEMUSER_ID, PPS.TIMESTAMP "
			+ "from PICKLISTPICKINGSEQUENCE PPS ";

	public PDPickListPickingSequence()
	{
		// The row takes PICKLISTLINE_ID from the origin and PICKLIST_ID from that line, so a row
		// is written only when the origin exists and is joined to an existing pick list line.
		super("insert into PICKLISTPICKINGSEQUENCE (PICKLISTPICKINGSEQUENCE_ID, PICKLISTLINEORIGIN_ID, PICKLISTLINE_ID, PICKLIST_ID, QTYTOPICK, QTYPICKED, SYSTEMUSER_ID, "
				+ "TIMESTAMP) select ?, PLO.PICKLISTLINEORIGIN_ID, PLO.PICKLISTLINE_ID, PLL.PICKLIST_ID, ?, ?, ?, ? from PICKLISTLINEORIGIN PLO "
				+ "join PICKLISTLINE PLL on PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID where PLO.PICKLISTLINEORIGIN_ID = ?",
				"update PICKLISTPICKINGSEQUENCE set QTYTOPICK = ?, QTYPICKED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTPICKINGSEQUENCE_ID = ?",
				"delete from PICKLISTPICKINGSEQUENCE where PICKLISTPICKINGSEQUENCE_ID = ?");
		// Bound with the origin ID, so it removes every sequence row of that origin.
		REMOVE_ALL = "delete from PICKLISTPICKINGSEQUENCE where PICKLISTLINEORIGIN_ID = ?";
		TABLENAME = "PICKLISTPICKINGSEQUENCE";
		TABLENAME_ID = "PICKLISTPICKINGSEQUENCE_ID";
	}

	private static void fill(ResultSet rs, PickListPickingSequence p) throws SQLException
	{
		p.setID(rs.getLong(1));
		long id = rs.getLong(2);
		p.setPickListLineOrigin(rs.wasNull() ? null : new PickListLineOrigin(id));
		p.setQtyToPick(rs.getInt(3));
		p.setQtyPicked(rs.getInt(4));
		p.setSystemUserID(rs.getLong(5));
		p.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	protected long create(PreparedStatement stmt, long originID, PickListPickingSequence p, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "PICKLISTPICKINGSEQUENCE");
		// The origin ID is bound last because it fills the where of the insert-select, after the
		// five selected values.
		DbUtils.bind(stmt, id, p.getQtyToPick(), p.getQtyPicked(), sysUserID, new Timestamp(System.currentTimeMillis()), originID);
		stmt.execute();
		p.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long originID, PickListPickingSequence p, long sysUserID) throws Exception
	{
		// Only the quantities, user and timestamp change; the origin of an existing row stays as
		// it is.
		DbUtils.bind(stmt, p.getQtyToPick(), p.getQtyPicked(), sysUserID, new Timestamp(System.currentTimeMillis()), p.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// Returns 0 when the sequence row has no origin.
		PickListLineOrigin o = ((PickListPickingSequence) po).getPickListLineOrigin();
		return o == null ? 0 : o.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		// With an object, the ID is added to the table name, for example "PICKLISTPICKINGSEQUENCE
		// 12".
		return po == null ? "PICKLISTPICKINGSEQUENCE" : "PICKLISTPICKINGSEQUENCE " + po.getID();
	}

	@Override
	public void loadInfo(PickListPickingSequence p) throws ServerArchipelException
	{
		// Reads through select instead of a LOAD statement. A missing row is passed to
		// ExceptionHandlerServer as NO_DATA_FOUND, and p is left unchanged if handle returns. The
		// ID of p is kept and the other fields are copied.
		List<PickListPickingSequence> l = select(SELECT + "where PPS.PICKLISTPICKINGSEQUENCE_ID = ?", null, p.getID());
		if (l.isEmpty())
		{
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		p.setPickListLineOrigin(l.get(0).getPickListLineOrigin());
		p.setQtyToPick(l.get(0).getQtyToPick());
		p.setQtyPicked(l.get(0).getQtyPicked());
		p.setSystemUserID(l.get(0).getSystemUserID());
		p.setTimestamp(l.get(0).getTimestamp());
	}

	@Override
	public void load(PickListPickingSequence p) throws ServerArchipelException
	{
		// Loading is the same as loadInfo; nothing else is read.
		loadInfo(p);
	}

	@Override
	public ArrayList<PickListPickingSequence> loadAll(long originID) throws ServerArchipelException
	{
		// Returns the rows of one origin in ID order, or an empty list.
		return select(SELECT + "where PPS.PICKLISTLINEORIGIN_ID = ? order by PPS.PICKLISTPICKINGSEQUENCE_ID", null, originID);
	}

	/** The sequence rows of the criteria (PICKLIST_ID, PICKLISTLINE_ID, PICKLISTLOCATION_ID), in picking order. */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// The criteria are passed on so select binds them. When the condition is empty the SQL has
		// no "?" and nothing is bound.
		String where = sc == null ? null : getSQLWhere(sc);
		return select(SELECT + "where 0 = 0 " + (where != null && where.trim().length() > 0 ? " and " + where : "") + " order by PPS.PICKLISTPICKINGSEQUENCE_ID", sc);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Matching ignores case and accepts either the property or the column name, so "pickList"
		// and "PICKLIST_ID" both give PPS.PICKLIST_ID. Only PICKLISTLINEORIGIN needs the full
		// upper-case name.
		switch (property.toUpperCase())
		{
			case "PICKLIST_ID":
			case "PICKLIST":
				return "PPS.PICKLIST_ID";
			case "PICKLISTLINE_ID":
			case "PICKLISTLINE":
				return "PPS.PICKLISTLINE_ID";
			case "PICKLISTLOCATION_ID":
				return "PPS.PICKLISTLOCATION_ID";
			case "PICKLISTLINEORIGIN":
				return "PPS.PICKLISTLINEORIGIN_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** True while a sequence row of the pick list line is not picked in full. */
	@Override
	public boolean existLinesNotConfirmedForPickLine(long pickListLineId) throws ServerArchipelException
	{
		// Rows are read only to test for emptiness. For rows picked 5 of 5 and 2 of 3 the result
		// is true.
		return !select(SELECT + "where PPS.PICKLISTLINE_ID = ? and PPS.QTYPICKED < PPS.QTYTOPICK", null, pickListLineId).isEmpty();
	}

	/** Rows of the select: bound by the criteria when given, else by the values. */
	private ArrayList<PickListPickingSequence> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException
	{
		ArrayList<PickListPickingSequence> list = new ArrayList<PickListPickingSequence>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria are bound only when given and the SQL has placeholders; otherwise the
			// positional values are bound, which may be none.
			if (sc != null && sql.contains("?"))
				doBindVariables(stmt, sc);
			else
				DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickListPickingSequence p = new PickListPickingSequence();
				fill(rs, p);
				list.add(p);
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
