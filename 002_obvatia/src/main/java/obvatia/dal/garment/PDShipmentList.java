/*
 * Maps ShipmentList objects to and from rows of SHIPMENTLIST. The constructor sets the insert,
 * update, load and delete texts. create and store fill their parameters through bind in the column
 * order of those texts, and loadInfo and getCollection read rows through fill in the column order
 * of SELECT. Related stock room, status and business unit are kept only as ids and come back as
 * objects that hold just an id. Two queries go beyond single rows: one checks whether a work order
 * is on a list, and one builds a semicolon-separated customs file from a list's lines.
 */
package obvatia.dal.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ShipmentList;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for shipment lists (table SHIPMENTLIST): work orders shipped from a
 * supplying stock room to another business unit, numbered per list; their lines are in
 * SHIPMENTLISTLINE (PDShipmentListLine).
 */
@Repository
public class PDShipmentList extends PersistenceDelegate<ShipmentList> implements IPDShipmentList
{
	/**
	 * Eight columns, read by fill in exactly this order; adding a column means changing fill, bind
	 * and the CREATE/STORE texts together.
	 */
	private static final String SELECT = "select SL.SHIPMENTLIST_ID, SL.SHIPMENTLISTNUMBER, SL.SUPPLYINGSTOCKROOM_ID, SL.STATUS_ID, SL.COMPLETIONDATE, "
			+ "SL.SHIPTOBUSINESSUNIT_ID, SL.SYSTEMUSER_ID, SL.TIMESTAMP from SHIPMENTLIST SL ";

	private IPDStockRoom pdStockRoom;

	public PDShipmentList()
	{
		// Parameter 1 is the new id; parameters 2 to 8 are filled by bind, so getParams(8) must
		// stay equal to one plus bind's seven values.
		CREATE = "insert into SHIPMENTLIST (SHIPMENTLIST_ID, SHIPMENTLISTNUMBER, SUPPLYINGSTOCKROOM_ID, STATUS_ID, COMPLETIONDATE, SHIPTOBUSINESSUNIT_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		// The id is the eighth parameter, bound by store at the index bind returns.
		STORE = "update SHIPMENTLIST set SHIPMENTLISTNUMBER = ?, SUPPLYINGSTOCKROOM_ID = ?, STATUS_ID = ?, COMPLETIONDATE = ?, SHIPTOBUSINESSUNIT_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where SHIPMENTLIST_ID = ?";
		LOAD = SELECT + "where SL.SHIPMENTLIST_ID = ?";
		REMOVE = "delete from SHIPMENTLIST where SHIPMENTLIST_ID = ?";
		// Reads the last writer and timestamp of a row while locking it with "for update".
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SHIPMENTLIST where SHIPMENTLIST_ID = ? for update";
		TABLENAME = "SHIPMENTLIST";
		TABLENAME_ID = "SHIPMENTLIST_ID";
	}

	/**
	 * An absent reference or one with id 0 or below is written as SQL NULL, so an unsaved related
	 * object never lands as a foreign key 0.
	 */
	private static void setId(PreparedStatement stmt, int i, obvatia.bl.PersistentObject po) throws SQLException
	{
		if (po == null || po.getID() <= 0)
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	/**
	 * Binds seven values from index i and returns the next free index: starting at 1 (store) it
	 * returns 8 for the id, and starting at 2 (create) it ends at 8, the last insert parameter.
	 */
	private int bind(PreparedStatement stmt, int i, ShipmentList sl, long sysUserID) throws SQLException
	{
		stmt.setLong(i++, sl.getShipmentListNumber());
		setId(stmt, i++, sl.getSupplyingStockroom());
		setId(stmt, i++, sl.getStatus());
		stmt.setDate(i++, sl.getCompletionDate());
		setId(stmt, i++, sl.getShipToBusinessUnit());
		stmt.setLong(i++, sysUserID);
		// The row gets the current time, not the object's timestamp; this method does not change
		// the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * getLong returns 0 for NULL, so wasNull right after each id read is what tells a missing
	 * reference (null) from an id.
	 */
	private static void fill(ResultSet rs, ShipmentList sl) throws SQLException
	{
		int i = 1;
		sl.setID(rs.getLong(i++));
		sl.setShipmentListNumber(rs.getLong(i++));
		long id = rs.getLong(i++);
		sl.setSupplyingStockroom(rs.wasNull() ? null : new StockRoom(id));
		id = rs.getLong(i++);
		sl.setStatus(rs.wasNull() ? null : new Status(id));
		sl.setCompletionDate(rs.getDate(i++));
		id = rs.getLong(i++);
		sl.setShipToBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		sl.setSystemUserID(rs.getLong(i++));
		sl.setTimestamp(rs.getTimestamp(i++));
	}

	/** A new list takes the next id and, without a number of its own, the id as its number. */
	@Override
	public long create(PreparedStatement stmt, ShipmentList sl, long sysUserID) throws Exception
	{
		// The id is drawn before the insert, so a failed insert still uses up a sequence value. A
		// list with number 0 and id 1234 is saved with number 1234.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_SHIPMENTLIST");
		if (sl.getShipmentListNumber() <= 0)
			sl.setShipmentListNumber(id);
		stmt.setLong(1, id);
		bind(stmt, 2, sl, sysUserID);
		stmt.execute();
		// The id is set on the object only after the insert succeeds; the defaulted number,
		// however, was already set above.
		sl.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ShipmentList sl, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, sl, sysUserID);
		stmt.setLong(i, sl.getID());
		// No updated row means the id is not in the table; this is raised as an SQLException
		// carrying NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ShipmentList sl) throws Exception
	{
		stmt.setLong(1, sl.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// An id with no row raises NO_DATA_FOUND instead of leaving the object unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, sl);
		}
		finally
		{
			// Only the result set is closed; the statement is passed in by the caller.
			DbUtils.close(rs);
		}
	}

	/** The details of a list: its supplying stock room (transit settings). */
	@Override
	public void loadDetails(ShipmentList sl) throws ServerArchipelException
	{
		// fill gives the list a stock room that holds only an id; this loads the rest of it into
		// that same object, and does nothing without one.
		if (sl.getSupplyingStockroom() != null)
			pdStockRoom.loadInfo(sl.getSupplyingStockroom());
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ShipmentList> list = new ArrayList<ShipmentList>();
		try
		{
			// "where 0 = 0" lets the criteria be appended with " and " whether or not they exist;
			// the highest list numbers come first.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by SL.SHIPMENTLISTNUMBER desc");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ShipmentList sl = new ShipmentList();
				fill(rs, sl);
				list.add(sl);
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the rows read before the error are still
			// returned.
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
		// A property not listed throws IllegalArgumentException, and a null property fails in the
		// switch itself.
		switch (property)
		{
			case "shipmentListNumber":
				return "SL.SHIPMENTLISTNUMBER";
			case "supplyingStockroom":
				return "SL.SUPPLYINGSTOCKROOM_ID";
			case "status":
				return "SL.STATUS_ID";
			case "completionDate":
				return "SL.COMPLETIONDATE";
			case "shipToBusinessUnit":
				return "SL.SHIPTOBUSINESSUNIT_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** True when a line of the shipment list ships a line of the work order. */
	@Override
	public boolean isWorkOrderOnSL(long shipmentListId, long woID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select count(*) from SHIPMENTLISTLINE SLL join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = SLL.WORKORDERLINE_ID "
					+ "where SLL.SHIPMENTLIST_ID = ? and WOL.WORKORDER_ID = ?");
			DbUtils.bind(stmt, shipmentListId, woID);
			rs = stmt.executeQuery();
			// count(*) yields one row even when nothing matches, so the result rests on the count
			// being above zero.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when the handler does not throw.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The customs file of the shipment list: a header line, then per line of the list the work
	 * order number, the product and size codes, the transport unit and the quantity shipped,
	 * separated by semicolons; null when the list has no lines.
	 */
	@Override
	public Clob generateCustomsFile(long shipmentListId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select SL.SHIPMENTLISTNUMBER, WO.WORKORDERNUMBER, P.CODE, SD.CODE, SLL.TRANSPORTUNITNUMBER, SLL.QUANTITYSHIPPED "
					+ "from SHIPMENTLIST SL join SHIPMENTLISTLINE SLL on SLL.SHIPMENTLIST_ID = SL.SHIPMENTLIST_ID join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = SLL.WORKORDERLINE_ID "
					+ "join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID left join PRODUCT P on P.PRODUCT_ID = WOL.PRODUCT_LINK_ID "
					+ "left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID where SL.SHIPMENTLIST_ID = ? "
					+ "order by SLL.TRANSPORTUNITNUMBER, WO.WORKORDERNUMBER, P.CODE, SD.CODE");
			stmt.setLong(1, shipmentListId);
			rs = stmt.executeQuery();
			// Lines end with CR LF; the header is always the first line.
			StringBuilder sb = new StringBuilder("SHIPMENTLIST;WORKORDER;PRODUCT;SIZE;TRANSPORTUNIT;QUANTITY\r\n");
			int lines = 0;
			while (rs.next())
			{
				// Product and size come from left joins and may be NULL; nvl turns them into empty
				// fields. For example, list 17, work order 4501, no product, size M, unit 3 and
				// 120 shipped gives "17;4501;;M;3;120".
				sb.append(rs.getLong(1)).append(';').append(rs.getLong(2)).append(';').append(nvl(rs.getString(3))).append(';').append(nvl(rs.getString(4)))
						.append(';').append(rs.getInt(5)).append(';').append(rs.getInt(6)).append("\r\n");
				lines++;
			}
			// A list without lines yields null rather than a file holding only the header.
			if (lines == 0)
				return null;
			// The Clob is created on the transaction's current connection.
			Clob clob = Transaction.getConnection().createClob();
			clob.setString(1, sb.toString());
			return clob;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private static String nvl(String s)
	{
		return s == null ? "" : s;
	}
}
