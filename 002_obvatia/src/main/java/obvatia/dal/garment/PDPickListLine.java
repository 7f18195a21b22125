/*
 * Maps pick list lines to and from PICKLISTLINE rows and answers the picking queries around them.
 * COLUMNS fixes one order that is shared by the insert and update texts, by bind when writing and
 * by fill when reading, so a column added in one of these places must be added in all of them. The
 * constructor hands the insert, update and delete texts to the base class, and create and store
 * only fill the statements they are given. Every full line read goes through select and fill. The
 * other queries go through rows and build locations, quantities or a device record from plain
 * columns.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOPickList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the lines of a pick list (table PICKLISTLINE, child of PICKLIST): what
 * to pick of one stock reservation and stock type (1 non-unique, 2 unique, 3 unique with
 * modifications), required, to pick and picked.
 */
@Repository
public class PDPickListLine extends PDPOChild<PickListLine> implements IPDPickListLine
{
	/**
	 * The twelve data columns that sit between the two ids and the audit columns; bind and fill
	 * walk them in exactly this order.
	 */
	private static final String COLUMNS = "LINENUMBER, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, QTYTOPICK, QTYREQUIRED, QTYTRUCKDIFFERENCE, DUMMYPACKINGNOTENUMBER, "
			+ "DUMMYWORKORDERNUMBER, DUMMYWORKORDERORIGIN, PICKWITHDIFF, QTYPICKED, CONFIRMEDCOMPLETELY";

	/**
	 * Prefixing the first name and replacing each ", " qualifies every column with PLL, so the
	 * same text still works after the joins in getRequestedPickListLineForUniqueItem. The sixteen
	 * selected columns are the order in which fill reads them.
	 */
	private static final String SELECT = "select PLL.PICKLISTLINE_ID, PLL.PICKLIST_ID, PLL." + COLUMNS.replace(", ", ", PLL.")
			+ ", PLL.SYSTEMUSER_ID, PLL.TIMESTAMP from PICKLISTLINE PLL ";

	/** Stock column per stock type (1 non-unique, 2 unique, 3 unique with modifications). */
	private static final String STOCK_OF_TYPE = "case ? when 1 then SQ.QTYNONUNIQUE when 2 then SQ.QTYUNIQUE else SQ.QTYUNIQUEWITHMODIFICATIONS end";

	public PDPickListLine()
	{
		// getParams(16) matches sixteen columns: the line id, the pick list id, the twelve
		// COLUMNS, and the user and timestamp. The update sets only the twelve COLUMNS plus the
		// audit pair, so PICKLIST_ID never changes after the insert.
		super("insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")",
				"update PICKLISTLINE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINE_ID = ?",
				"delete from PICKLISTLINE where PICKLISTLINE_ID = ?");
		LOAD = SELECT + "where PLL.PICKLISTLINE_ID = ?";
		// Deletes every line of one pick list at once, by the parent id.
		REMOVE_ALL = "delete from PICKLISTLINE where PICKLIST_ID = ?";
		TABLENAME = "PICKLISTLINE";
		TABLENAME_ID = "PICKLISTLINE_ID";
	}

	/**
	 * Binds the fourteen values from LINENUMBER through TIMESTAMP starting at index i, and returns
	 * the next free index. This lets create start at 3 and lets store put the id right after, at
	 * 15.
	 */
	private int bind(PreparedStatement stmt, int i, PickListLine pll, long sysUserID) throws SQLException
	{
		stmt.setLong(i++, pll.getLineNumber());
		stmt.setInt(i++, pll.getStockType());
		// A missing reservation, or one without a positive id, is stored as NULL, which fill turns
		// back into a null reservation.
		if (pll.getStockReservationPerGrade() == null || pll.getStockReservationPerGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, pll.getStockReservationPerGrade().getID());
		stmt.setInt(i++, pll.getQtyToPick());
		stmt.setInt(i++, pll.getQtyRequired());
		stmt.setInt(i++, pll.getQtyTruckDifference());
		stmt.setLong(i++, pll.getDummyPackingNoteNumber());
		stmt.setLong(i++, pll.getDummyWorkOrderNumber());
		stmt.setInt(i++, pll.getDummyWorkOrderOrigin());
		// Flags are stored as Y or N; fill reads anything other than Y as false.
		stmt.setString(i++, pll.isPickWithDiff() ? "Y" : "N");
		stmt.setInt(i++, pll.getQtyPicked());
		stmt.setString(i++, pll.isConfirmedCompletely() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		// The timestamp is the server clock at write time, not a value carried by the line.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * Reads the sixteen columns of SELECT in order into the given line, creating pick list and
	 * reservation objects that carry only their ids.
	 */
	private static void fill(ResultSet rs, PickListLine pll) throws SQLException
	{
		int i = 1;
		pll.setID(rs.getLong(i++));
		// getLong returns 0 for NULL, so wasNull is checked right after it to tell a missing
		// parent from an id of 0.
		long id = rs.getLong(i++);
		pll.setPickList(rs.wasNull() ? null : new PickList(id));
		pll.setLineNumber(rs.getLong(i++));
		pll.setStockType(rs.getInt(i++));
		id = rs.getLong(i++);
		pll.setStockReservationPerGrade(rs.wasNull() ? null : new StockReservationPerGrade(id));
		pll.setQtyToPick(rs.getInt(i++));
		pll.setQtyRequired(rs.getInt(i++));
		pll.setQtyTruckDifference(rs.getInt(i++));
		pll.setDummyPackingNoteNumber(rs.getLong(i++));
		pll.setDummyWorkOrderNumber(rs.getLong(i++));
		pll.setDummyWorkOrderOrigin(rs.getInt(i++));
		pll.setPickWithDiff("Y".equals(rs.getString(i++)));
		pll.setQtyPicked(rs.getInt(i++));
		pll.setConfirmedCompletely("Y".equals(rs.getString(i++)));
		pll.setSystemUserID(rs.getLong(i++));
		pll.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PickListLine pll, long sysUserID) throws Exception
	{
		// The id comes from SEQ_PICKLISTLINE before the insert and is written back to the line
		// only after execute succeeds.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_PICKLISTLINE");
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		// Index 3 follows the two ids, and bind fills indexes 3 to 16.
		bind(stmt, 3, pll, sysUserID);
		stmt.execute();
		pll.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PickListLine pll, long sysUserID) throws Exception
	{
		// bind uses indexes 1 to 14, so the returned 15 is the where clause's id. parentID is not
		// bound because the update does not touch PICKLIST_ID.
		int i = bind(stmt, 1, pll, sysUserID);
		stmt.setLong(i, pll.getID());
		// No updated row means the id no longer exists, and it is reported as a NO_DATA_FOUND SQL
		// error.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		PickList pl = ((PickListLine) po).getPickList();
		// A line without a pick list gives a parent id of 0.
		return pl == null ? 0 : pl.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "PICKLISTLINE" : "PICKLISTLINE " + po.getID();
	}

	/** Reads the line by its id (the child base class does not read single rows itself). */
	@Override
	public void loadInfo(PickListLine pll) throws ServerArchipelException
	{
		// Reads through select and copies every field except the id onto the caller's object, so
		// references held elsewhere see the loaded values.
		List<PickListLine> l = select(SELECT + "where PLL.PICKLISTLINE_ID = ?", pll.getID());
		// When the id is not found the error goes to the handler; if the handler returns, the line
		// is left unchanged.
		if (l.isEmpty())
		{
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		PickListLine r = l.get(0);
		pll.setPickList(r.getPickList());
		pll.setLineNumber(r.getLineNumber());
		pll.setStockType(r.getStockType());
		pll.setStockReservationPerGrade(r.getStockReservationPerGrade());
		pll.setQtyToPick(r.getQtyToPick());
		pll.setQtyRequired(r.getQtyRequired());
		pll.setQtyTruckDifference(r.getQtyTruckDifference());
		pll.setDummyPackingNoteNumber(r.getDummyPackingNoteNumber());
		pll.setDummyWorkOrderNumber(r.getDummyWorkOrderNumber());
		pll.setDummyWorkOrderOrigin(r.getDummyWorkOrderOrigin());
		pll.setPickWithDiff(r.isPickWithDiff());
		pll.setQtyPicked(r.getQtyPicked());
		pll.setConfirmedCompletely(r.isConfirmedCompletely());
		pll.setSystemUserID(r.getSystemUserID());
		pll.setTimestamp(r.getTimestamp());
	}

	@Override
	public void load(PickListLine pll) throws ServerArchipelException
	{
		loadInfo(pll);
	}

	@Override
	public ArrayList<PickListLine> loadAll(long pickListID) throws ServerArchipelException
	{
		// Lines come back sorted by line number, and an unknown pick list gives an empty list.
		return select(SELECT + "where PLL.PICKLIST_ID = ? order by PLL.LINENUMBER", pickListID);
	}

	@Override
	public long getMaxLineNumber(long pickListId) throws ServerArchipelException
	{
		List<Object[]> r = rows("select nvl(max(LINENUMBER), 0) from PICKLISTLINE where PICKLIST_ID = ?", pickListId);
		return r.isEmpty() ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	/**
	 * The locations to pick the reservation's stock of the stock type from: each location with
	 * stock of that type, the stock as the quantity that can be picked there, in picking sequence
	 * order.
	 */
	@Override
	public ArrayList<PickListLineLocation> getCollectionForAllowedLocations(long stockReservationPerGradeID, int stockType) throws ServerArchipelException
	{
		ArrayList<PickListLineLocation> list = new ArrayList<PickListLineLocation>();
		// The three parameters follow the placeholders' order in the text: the stock type for the
		// selected case, the reservation id, then the stock type again for the filter. With stock
		// type 2 both cases read QTYUNIQUE, and any type other than 1 or 2 reads
		// QTYUNIQUEWITHMODIFICATIONS. Only locations with positive stock of that type are
		// returned.
		for (Object[] r : rows("select SQ.STOCKROOMLOCATION_ID, " + STOCK_OF_TYPE + " from STOCKQUANTITY SQ join STOCKROOMLOCATION SRL "
				+ "on SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID where SQ.STOCKRESERVATIONPERGRADE_ID = ? and " + STOCK_OF_TYPE + " > 0 "
				+ "order by SRL.PICKINGSEQUENCE, SRL.ROWCODE, SRL.LOCATIONCODE", stockType, stockReservationPerGradeID, stockType))
		{
			PickListLineLocation plll = new PickListLineLocation();
			// Each location gets only its id and the whole stock there as its quantity to pick;
			// nothing is written to the database here.
			plll.setStockRoomLocation(new StockRoomLocation(((Number) r[0]).longValue()));
			plll.setQtyToPick(((Number) r[1]).intValue());
			list.add(plll);
		}
		return list;
	}

	/** The open unique line of the pick list for the item's reservation (its product, size and grade in the list's stock room), null when none. */
	@Override
	public PickListLine getRequestedPickListLineForUniqueItem(long uniqueItemId, long pickListId, int customerId, boolean withUsagePrepack) throws ServerArchipelException
	{
		// The item is matched to a reservation through its product and size and, via its fixed
		// info, its grade. Only unique stock types 2 and 3 with picked below to pick qualify. A
		// customer id of 0 or less switches the customer test off; otherwise definitions for that
		// customer, or for none (NULL read as 0), match. Of several matches, the lowest line
		// number wins.
		List<PickListLine> l = select(SELECT + "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = PLL.STOCKRESERVATIONPERGRADE_ID "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID join UNIQUEITEM UI on UI.PRODUCT_ID = SDI.PRODUCT_ID "
				+ "and UI.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID join UNIQUEITEMFIXEDINFO UIF on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UIF.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID "
				+ "where UI.UNIQUEITEM_ID = ? and PLL.PICKLIST_ID = ? and PLL.STOCKTYPE in (2, 3) and PLL.QTYPICKED < PLL.QTYTOPICK "
				+ "and (? <= 0 or nvl(SDI.CUSTOMER_ID, 0) in (0, ?)) order by PLL.LINENUMBER", uniqueItemId, pickListId, customerId, customerId);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public PickListLine getUnique(long uniqueItemId, long pickListId, int customerId, boolean withUsagePrepack) throws ServerArchipelException
	{
		return getRequestedPickListLineForUniqueItem(uniqueItemId, pickListId, customerId, withUsagePrepack);
	}

	/** The lines of the pick list (of a mounting order) with their quantities to pick and picked. */
	@Override
	public ArrayList<PickListLine> getQuantitiesForMountingOrder(long pickListId) throws ServerArchipelException
	{
		return loadAll(pickListId);
	}

	/** Picked quantities of the lines picked for the stock delivery load to the delivery point, per line. */
	@Override
	public ArrayList<Integer> getPickedQuantitiesForStockDelivery(long stockDeliveryLoadUnloadId, long deliveryPointId) throws ServerArchipelException
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Lines are reached through their origin rows pointing at the load, and the table name is
		// compared upper-cased so any stored case matches. A delivery point id of 0 or less drops
		// the BASELINETYPE filter, so all origins of the load count.
		for (Object[] r : rows("select PLL.QTYPICKED from PICKLISTLINE PLL join PICKLISTLINEORIGIN PLO on PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID "
				+ "where upper(PLO.BASELINETABLE) = 'STOCKDELIVERYLOADUNLOAD' and PLO.BASELINETABLE_LINK_ID = ? and (? <= 0 or PLO.BASELINETYPE = ?) order by PLL.LINENUMBER",
				stockDeliveryLoadUnloadId, deliveryPointId, deliveryPointId))
			list.add(Integer.valueOf(((Number) r[0]).intValue()));
		return list;
	}

	/**
	 * The next location still to pick on the pick list given to the picking device (the argument
	 * is the pick list), in picking sequence order; null when all is picked.
	 */
	@Override
	public DTOPickList getNextPickLineNotConfirmedForPDA(long pickListId) throws ServerArchipelException
	{
		// Reads only locations with picked below to pick, on lines not confirmed completely, where
		// NULL counts as not confirmed. The sort follows the walking order of picking sequence,
		// row and location, with line number breaking ties, and only the first row is used.
		// Product, size and grade are left joins, so their codes may be null.
		List<Object[]> l = rows("select PL.PICKLIST_ID, PLL.PICKLISTLINE_ID, PL.PICKLISTNUMBER, SRL.STOCKROOMLOCATION_ID, SRL.AREACODE, SRL.ROWCODE, SRL.LOCATIONCODE, "
				+ "P.CODE, P.SHORTDESCRIPTION, SD.CODE, SD.CODE, QG.CODE, PLLL.QTYTOPICK, PLLL.QTYPICKED from PICKLIST PL join PICKLISTLINE PLL on PLL.PICKLIST_ID = PL.PICKLIST_ID "
				+ "join PICKLISTLINELOCATION PLLL on PLLL.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID join STOCKROOMLOCATION SRL on SRL.STOCKROOMLOCATION_ID = PLLL.STOCKROOMLOCATION_ID "
				+ "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = PLL.STOCKRESERVATIONPERGRADE_ID "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID left join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID "
				+ "left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID left join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID "
				+ "where PL.PICKLIST_ID = ? and PLLL.QTYPICKED < PLLL.QTYTOPICK and nvl(PLL.CONFIRMEDCOMPLETELY, 'N') = 'N' "
				+ "order by SRL.PICKINGSEQUENCE, SRL.ROWCODE, SRL.LOCATIONCODE, PLL.LINENUMBER", pickListId);
		if (l.isEmpty())
			return null;
		Object[] r = l.get(0);
		DTOPickList dto = new DTOPickList();
		dto.setPickListID(((Number) r[0]).longValue());
		dto.setPickListLineID(((Number) r[1]).longValue());
		dto.setPickListNumber(((Number) r[2]).longValue());
		dto.setStockRoomLocationID(((Number) r[3]).longValue());
		// str keeps a null column null instead of turning it into text.
		dto.setAreaCode(str(r[4]));
		dto.setRowCode(str(r[5]));
		dto.setLocationCode(str(r[6]));
		dto.setProductCode(str(r[7]));
		dto.setProductDescription(str(r[8]));
		dto.setSizeCode(str(r[9]));
		dto.setSizeDescription(str(r[10]));
		dto.setGradeCode(str(r[11]));
		dto.setQuantityToPick(((Number) r[12]).intValue());
		dto.setQuantityPicked(((Number) r[13]).intValue());
		return dto;
	}

	/** True when every line of the pick list was counted (confirmed completely) with nothing picked. */
	@Override
	public boolean areAllLinesCountedWithPickedZeroQty(long pickListId) throws ServerArchipelException
	{
		// count(*) always returns one row, but sum is NULL when the list has no lines. A NULL
		// CONFIRMEDCOMPLETELY does not count as confirmed.
		List<Object[]> r = rows("select count(*), sum(case when PLL.QTYPICKED = 0 and PLL.CONFIRMEDCOMPLETELY = 'Y' then 1 else 0 end) from PICKLISTLINE PLL "
				+ "where PLL.PICKLIST_ID = ?", pickListId);
		long all = ((Number) r.get(0)[0]).longValue();
		// The count must be positive, so an empty list gives false. With 3 lines that are all
		// confirmed with 0 picked the result is true; with only 2 of 3 it is false.
		return all > 0 && r.get(0)[1] != null && ((Number) r.get(0)[1]).longValue() == all;
	}

	private static String str(Object o)
	{
		return o == null ? null : o.toString();
	}

	/**
	 * Runs a query whose columns follow SELECT, binds params in order, and turns each row into a
	 * new line through fill.
	 */
	private ArrayList<PickListLine> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<PickListLine> list = new ArrayList<PickListLine>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PickListLine pll = new PickListLine();
				fill(rs, pll);
				list.add(pll);
			}
		}
		catch (Exception e)
		{
			// Any failure, including one inside fill, goes to the handler; if the handler returns,
			// the lines read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// The result set and statement are closed on every path.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
