/*
 * Maps PurchaseRequestAllocation objects to PURCHASEREQUESTALLOCATION rows and back, each linking
 * a purchase request to a stock reservation with a quantity. One COLUMNS list sets the order of
 * the insert, update and select; bind writes values in that order and fill reads them back.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.PurchaseRequestAllocation;
import obvatia.bl.garment.StockReservationPerGrade;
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
 * Persistence delegate for the allocations of purchase requests (table PURCHASEREQUESTALLOCATION):
 * the quantity of a request that covers a stock reservation.
 */
@Repository
public class PDPurchaseRequestAllocation extends PersistenceDelegate<PurchaseRequestAllocation> implements IPDPurchaseRequestAllocation
{
	/**
	 * Three data columns. With the key, user and timestamp they make the six insert markers.
	 */
	private static final String COLUMNS = "PURCHASEREQUEST_ID, STOCKRESERVATIONPERGRADE_ID, QTYALLOCATED";

	/**
	 * Row layout: key at 1, request at 2, reservation at 3, quantity at 4, user at 5, timestamp at
	 * 6.
	 */
	private static final String SELECT = "select PRA.PURCHASEREQUESTALLOCATION_ID, PRA." + COLUMNS.replace(", ", ", PRA.") + ", PRA.SYSTEMUSER_ID, PRA.TIMESTAMP from PURCHASEREQUESTALLOCATION PRA ";

	public PDPurchaseRequestAllocation()
	{
		CREATE = "insert into PURCHASEREQUESTALLOCATION (PURCHASEREQUESTALLOCATION_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		// Gives five set markers, with the key as the sixth.
		STORE = "update PURCHASEREQUESTALLOCATION set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEREQUESTALLOCATION_ID = ?";
		LOAD = SELECT + "where PRA.PURCHASEREQUESTALLOCATION_ID = ?";
		REMOVE = "delete from PURCHASEREQUESTALLOCATION where PURCHASEREQUESTALLOCATION_ID = ?";
		TABLENAME = "PURCHASEREQUESTALLOCATION";
		TABLENAME_ID = "PURCHASEREQUESTALLOCATION_ID";
	}

	/**
	 * Binds five values starting at i and returns the next index (6 when started at 1). A null
	 * reference, or one with an id of zero or less, goes in as SQL NULL. The timestamp is the time
	 * of this write.
	 */
	private int bind(PreparedStatement stmt, int i, PurchaseRequestAllocation o, long sysUserID) throws SQLException
	{
		if (o.getPurchaseRequest() == null || o.getPurchaseRequest().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getPurchaseRequest().getID());
		if (o.getStockReservationPerGrade() == null || o.getStockReservationPerGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getStockReservationPerGrade().getID());
		stmt.setLong(i++, o.getQtyAllocated());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * References come back as objects holding only their id. wasNull after each getLong turns a
	 * NULL key into a null reference instead of an id of 0.
	 */
	private static void fill(ResultSet rs, PurchaseRequestAllocation o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		o.setPurchaseRequest(rs.wasNull() ? null : new PurchaseRequest(id));
		id = rs.getLong(i++);
		o.setStockReservationPerGrade(rs.wasNull() ? null : new StockReservationPerGrade(id));
		o.setQtyAllocated(rs.getLong(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	/**
	 * The key from getTableNextID is bound at 1 and the data at 2 to 6. The object gets its id
	 * only after the insert has succeeded.
	 */
	@Override
	public long create(PreparedStatement stmt, PurchaseRequestAllocation o, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "PURCHASEREQUESTALLOCATION");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseRequestAllocation o, long sysUserID) throws Exception
	{
		// The key goes at marker 6, after the five bound values. If no row is updated,
		// NO_DATA_FOUND is raised.
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseRequestAllocation o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND. Only the result set is closed; the statement
			// belongs to the caller.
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
	private ArrayList<PurchaseRequestAllocation> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// Without a filter every allocation is read. Criteria variables are bound only when a
		// filter was built, since the bare select has no markers. Results come in key order.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<PurchaseRequestAllocation> list = new ArrayList<PurchaseRequestAllocation>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PRA.PURCHASEREQUESTALLOCATION_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PurchaseRequestAllocation o = new PurchaseRequestAllocation();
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
		// Only the request and the reservation can be filtered on; any other name throws
		// IllegalArgumentException.
		switch (property)
		{
			case "purchaseRequest":
				return "PRA.PURCHASEREQUEST_ID";
			case "stockReservationPerGrade":
				return "PRA.STOCKRESERVATIONPERGRADE_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
