/*
 * Maps ShipmentListLine objects to and from rows of SHIPMENTLISTLINE, each holding the quantity of
 * a work order line shipped in a transport unit of a shipment list. The constructor sets the
 * insert, update, load and delete texts. create and store bind through bind, and loadInfo and
 * getCollection read through fill, both in the column order of those texts. The shipment list and
 * work order line are kept as ids and read back as objects holding just an id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ShipmentList;
import obvatia.bl.garment.ShipmentListLine;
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
 * Persistence delegate for the lines of a shipment list (table SHIPMENTLISTLINE): the quantity of a
 * work order line shipped in a transport unit.
 */
@Repository
public class PDShipmentListLine extends PersistenceDelegate<ShipmentListLine> implements IPDShipmentListLine
{
	/**
	 * Seven columns, read by fill in this order.
	 */
	private static final String SELECT = "select SLL.SHIPMENTLISTLINE_ID, SLL.SHIPMENTLIST_ID, SLL.WORKORDERLINE_ID, SLL.TRANSPORTUNITNUMBER, SLL.QUANTITYSHIPPED, "
			+ "SLL.SYSTEMUSER_ID, SLL.TIMESTAMP from SHIPMENTLISTLINE SLL ";

	public PDShipmentListLine()
	{
		// Parameter 1 is the id from the sequence; bind fills the six after it.
		CREATE = "insert into SHIPMENTLISTLINE (SHIPMENTLISTLINE_ID, SHIPMENTLIST_ID, WORKORDERLINE_ID, TRANSPORTUNITNUMBER, QUANTITYSHIPPED, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (" + getParams(7) + ")";
		// The id is the seventh parameter, placed at the index bind returns.
		STORE = "update SHIPMENTLISTLINE set SHIPMENTLIST_ID = ?, WORKORDERLINE_ID = ?, TRANSPORTUNITNUMBER = ?, QUANTITYSHIPPED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where SHIPMENTLISTLINE_ID = ?";
		LOAD = SELECT + "where SLL.SHIPMENTLISTLINE_ID = ?";
		REMOVE = "delete from SHIPMENTLISTLINE where SHIPMENTLISTLINE_ID = ?";
		TABLENAME = "SHIPMENTLISTLINE";
		TABLENAME_ID = "SHIPMENTLISTLINE_ID";
	}

	/**
	 * Binds six values starting at i and returns the next index. A missing list or work order line
	 * is written as NULL, while a present object is written with its id as it stands, even 0.
	 */
	private int bind(PreparedStatement stmt, int i, ShipmentListLine sll, long sysUserID) throws SQLException
	{
		if (sll.getShipmentList() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, sll.getShipmentList().getID());
		if (sll.getWorkOrderLine() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, sll.getWorkOrderLine().getID());
		// Transport unit and quantity are plain ints; no range is checked here.
		stmt.setInt(i++, sll.getTransportUnitNumber());
		stmt.setInt(i++, sll.getQuantityShipped());
		stmt.setLong(i++, sysUserID);
		// The row gets the current time as its timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * wasNull after each id read turns a NULL column into a null reference instead of an object
	 * with id 0.
	 */
	private static void fill(ResultSet rs, ShipmentListLine sll) throws SQLException
	{
		int i = 1;
		sll.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		sll.setShipmentList(rs.wasNull() ? null : new ShipmentList(id));
		id = rs.getLong(i++);
		sll.setWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(id));
		sll.setTransportUnitNumber(rs.getInt(i++));
		sll.setQuantityShipped(rs.getInt(i++));
		sll.setSystemUserID(rs.getLong(i++));
		sll.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, ShipmentListLine sll, long sysUserID) throws Exception
	{
		// The id is drawn from the sequence before the insert and set on the line only after the
		// insert succeeds.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_SHIPMENTLISTLINE");
		stmt.setLong(1, id);
		bind(stmt, 2, sll, sysUserID);
		stmt.execute();
		sll.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ShipmentListLine sll, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, sll, sysUserID);
		stmt.setLong(i, sll.getID());
		// No updated row means the line's id is not in the table, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ShipmentListLine sll) throws Exception
	{
		stmt.setLong(1, sll.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND; the statement itself is owned by the caller and
			// stays open.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, sll);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ShipmentListLine> list = new ArrayList<ShipmentListLine>();
		try
		{
			// "where 0 = 0" lets criteria be added with " and "; lines come by transport unit,
			// then by id.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "")
					+ " order by SLL.TRANSPORTUNITNUMBER, SLL.SHIPMENTLISTLINE_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ShipmentListLine sll = new ShipmentListLine();
				fill(rs, sll);
				list.add(sll);
			}
		}
		catch (Exception e)
		{
			// If the handler returns, the lines read before the error are returned.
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
		// Only these three properties can be used in criteria; any other throws
		// IllegalArgumentException.
		switch (property)
		{
			case "shipmentList":
				return "SLL.SHIPMENTLIST_ID";
			case "workOrderLine":
				return "SLL.WORKORDERLINE_ID";
			case "transportUnitNumber":
				return "SLL.TRANSPORTUNITNUMBER";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
