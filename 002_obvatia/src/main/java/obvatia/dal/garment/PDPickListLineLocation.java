/*
 * Maps the locations that a pick list line is picked from to and from PICKLISTLINELOCATION rows,
 * and reads them for the confirmation of picked items. bind writes and fill reads the same six
 * data and audit columns after the id. fill takes a start index, which lets the confirmation query
 * reuse it for its first seven columns and then read the line's product, size, grade, stock type
 * and quantity after them. create and store fill the statements they are given, and getCollection
 * appends a where clause built from selection criteria.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ConfirmPickedItems;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
 * Persistence delegate for the stock locations a pick list line is picked from (table
 * PICKLISTLINELOCATION), with the quantity to pick and picked there.
 */
@Repository
public class PDPickListLineLocation extends PersistenceDelegate<PickListLineLocation> implements IPDPickListLineLocation
{
	private static final String SELECT = "select PLLL.PICKLISTLINELOCATION_ID, PLLL.PICKLISTLINE_ID, PLLL.STOCKROOMLOCATION_ID, PLLL.QTYTOPICK, PLLL.QTYPICKED, "
			+ "PLLL.SYSTEMUSER_ID, PLLL.TIMESTAMP from PICKLISTLINELOCATION PLLL ";

	public PDPickListLineLocation()
	{
		CREATE = "insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, STOCKROOMLOCATION_ID, QTYTOPICK, QTYPICKED, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (" + getParams(7) + ")";
		// Six values bound by bind from index 1, then the id as the seventh.
		STORE = "update PICKLISTLINELOCATION set PICKLISTLINE_ID = ?, STOCKROOMLOCATION_ID = ?, QTYTOPICK = ?, QTYPICKED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PICKLISTLINELOCATION_ID = ?";
		LOAD = SELECT + "where PLLL.PICKLISTLINELOCATION_ID = ?";
		REMOVE = "delete from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = ?";
		TABLENAME = "PICKLISTLINELOCATION";
		TABLENAME_ID = "PICKLISTLINELOCATION_ID";
	}

	/**
	 * Only a null reference becomes NULL here; a reference whose id is 0 is written as 0.
	 */
	private int bind(PreparedStatement stmt, int i, PickListLineLocation l, long sysUserID) throws SQLException
	{
		if (l.getPickListLine() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, l.getPickListLine().getID());
		if (l.getStockRoomLocation() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, l.getStockRoomLocation().getID());
		stmt.setInt(i++, l.getQtyToPick());
		stmt.setInt(i++, l.getQtyPicked());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * Reads seven columns starting at i, where i is the index of the location id column.
	 */
	private static void fill(ResultSet rs, int i, PickListLineLocation l) throws SQLException
	{
		l.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		l.setPickListLine(rs.wasNull() ? null : new PickListLine(id));
		id = rs.getLong(i++);
		l.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(id));
		l.setQtyToPick(rs.getInt(i++));
		l.setQtyPicked(rs.getInt(i++));
		l.setSystemUserID(rs.getLong(i++));
		l.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, PickListLineLocation l, long sysUserID) throws Exception
	{
		// The id comes from getTableNextID for this table, not from a sequence.
		long id = getTableNextID(Transaction.getConnection(), "PICKLISTLINELOCATION");
		stmt.setLong(1, id);
		bind(stmt, 2, l, sysUserID);
		stmt.execute();
		l.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickListLineLocation l, long sysUserID) throws Exception
	{
		// bind ends at index 7, which is where the where clause's id goes.
		int i = bind(stmt, 1, l, sysUserID);
		stmt.setLong(i, l.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListLineLocation l) throws Exception
	{
		stmt.setLong(1, l.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, 1, l);
		}
		finally
		{
			// Only the result set is closed, since the statement was passed in.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<PickListLineLocation> list = new ArrayList<PickListLineLocation>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "0 = 0" lets the criteria always be joined with "and"; rows come back in id order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PLLL.PICKLISTLINELOCATION_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickListLineLocation l = new PickListLineLocation();
				fill(rs, 1, l);
				list.add(l);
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
		switch (property)
		{
			case "pickListLine":
				return "PLLL.PICKLISTLINE_ID";
			case "stockRoomLocation":
				return "PLLL.STOCKROOMLOCATION_ID";
			default:
				// Any other property name fails with IllegalArgumentException.
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * The locations of the pick list with their line's product, size and grade, sorted by product,
	 * size and grade (the confirmation groups them); onlyOpen keeps the locations not fully picked.
	 */
	@Override
	public ArrayList<ConfirmPickedItems> getCollectionForConfirmPickedItems(long pickListID, boolean onlyOpen) throws ServerArchipelException
	{
		ArrayList<ConfirmPickedItems> list = new ArrayList<ConfirmPickedItems>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The inner joins keep only locations whose line has a reservation with a stock
			// definition, and onlyOpen adds picked below to pick. Sorting by product, size and
			// grade places the locations of one item next to each other.
			stmt = Transaction.getConnection().prepareStatement("select PLLL.PICKLISTLINELOCATION_ID, PLLL.PICKLISTLINE_ID, PLLL.STOCKROOMLOCATION_ID, PLLL.QTYTOPICK, "
					+ "PLLL.QTYPICKED, PLLL.SYSTEMUSER_ID, PLLL.TIMESTAMP, SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SRG.QUALITYGRADE_ID, PLL.STOCKTYPE, PLL.QTYTOPICK "
					+ "from PICKLISTLINELOCATION PLLL join PICKLISTLINE PLL on PLL.PICKLISTLINE_ID = PLLL.PICKLISTLINE_ID "
					+ "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = PLL.STOCKRESERVATIONPERGRADE_ID "
					+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID where PLL.PICKLIST_ID = ? "
					+ (onlyOpen ? "and PLLL.QTYPICKED < PLLL.QTYTOPICK " : "") + "order by SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SRG.QUALITYGRADE_ID, PLLL.PICKLISTLINELOCATION_ID");
			stmt.setLong(1, pickListID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickListLineLocation l = new PickListLineLocation();
				// Columns 1 to 7 fill the location. Because the join requires a line, the line id
				// is never null here, so fill always creates the line object that is extended
				// below.
				fill(rs, 1, l);
				PickListLine pll = l.getPickListLine();
				// Column 11 is the line's stock type, and column 12 is the line's own quantity to
				// pick, distinct from the location's quantity in column 4.
				pll.setStockType(rs.getInt(11));
				pll.setQtyToPick(rs.getInt(12));
				l.setPickListLine(pll);
				ConfirmPickedItems cpi = new ConfirmPickedItems(l.getID());
				cpi.setPickListLineLocation(l);
				cpi.setPickListLine(pll);
				// Columns 8 to 10 give the product, size and grade as id-only objects; a NULL id
				// is read as 0.
				cpi.setProduct(new Product(rs.getLong(8)));
				cpi.setSizeDefinition(new SizeDefinition(rs.getLong(9)));
				cpi.setQualityGrade(new QualityGrade(rs.getLong(10)));
				list.add(cpi);
			}
		}
		catch (Exception e)
		{
			// On failure the handler runs; if it returns, the items read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** True when the pick list has lines and all of them pick non-unique stock (stock type 1). */
	@Override
	public boolean isPickListNonUnique(long pickListID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Counts the list's lines and those of stock type 1 in one row. With 5 lines all of
			// type 1 both counts are 5 and the result is true; with one line of type 2 it is
			// false.
			stmt = Transaction.getConnection().prepareStatement("select count(*), sum(case when STOCKTYPE = 1 then 1 else 0 end) from PICKLISTLINE where PICKLIST_ID = ?");
			stmt.setLong(1, pickListID);
			rs = stmt.executeQuery();
			// A line count of 0 gives false, so a list without lines is never non-unique.
			return rs.next() && rs.getLong(1) > 0 && rs.getLong(1) == rs.getLong(2);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// If the handler returns, an error reads as false.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
