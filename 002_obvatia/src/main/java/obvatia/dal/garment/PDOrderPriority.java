/*
 * Reads and writes ORDERPRIORITY rows as children of an order type, whose value is the parent ID
 * passed to create and store and the key REMOVE_ALL deletes by. COLUMNS fixes the order in which
 * bind writes and fill reads; ORDERTYPE is kept separately in column 2 of SELECT. The select
 * helper fills priorities and then loads each one's description in the session's language, so its
 * callers get described priorities, while getCollection does not. Orders are given a priority by
 * writing ORDERPRIORITY_ID into WORKORDER or PURCHASEORDERHEADER, whichever table() chooses.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.OrderPriority;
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
 * Persistence delegate for order priorities (table ORDERPRIORITY, descriptions in
 * ORDERPRIORITY_DESC): the priorities of one order type (the parent: 1 work orders, 2 purchase
 * orders) in their sequence; one of them is the default of its type (DEFAULTPRIORITY), purchase
 * priorities may belong to a purchase category.
 */
@Repository
public class PDOrderPriority extends PDPOChild<OrderPriority> implements IPDOrderPriority
{
	/**
	 * Six columns in bind and fill order. CREATE puts the ID and ORDERTYPE before them and the
	 * system user and timestamp after them, 10 placeholders in all.
	 */
	private static final String COLUMNS = "ACTIVE, CODE, SEQUENCENUMBER, PRIORITYCOLOR, PRIORITYCODE, PURCHASECATEGORY";

	/**
	 * Column 1 is the ID, 2 the order type, 3 to 8 COLUMNS, 9 the system user and 10 the
	 * timestamp. DEFAULTPRIORITY is not selected and is used only in where clauses.
	 */
	private static final String SELECT = "select OP.ORDERPRIORITY_ID, OP.ORDERTYPE, OP." + COLUMNS.replace(", ", ", OP.")
			+ ", OP.SYSTEMUSER_ID, OP.TIMESTAMP from ORDERPRIORITY OP ";

	public PDOrderPriority()
	{
		// STORE has no ORDERTYPE, so storing a priority never moves it to another order type. The
		// ID is STORE's ninth parameter, after the eight set values.
		super("insert into ORDERPRIORITY (ORDERPRIORITY_ID, ORDERTYPE, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")",
				"update ORDERPRIORITY set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORDERPRIORITY_ID = ?",
				"delete from ORDERPRIORITY where ORDERPRIORITY_ID = ?");
		// Deletes every priority of one order type, the parent ID.
		REMOVE_ALL = "delete from ORDERPRIORITY where ORDERTYPE = ?";
		// Locks the priority's row with for update while reading who last changed it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ORDERPRIORITY where ORDERPRIORITY_ID = ? for update";
		TABLENAME = "ORDERPRIORITY";
		TABLENAME_ID = "ORDERPRIORITY_ID";
	}

	/**
	 * Binds the six columns plus system user and timestamp, eight values, from index i and returns
	 * the next index. It returns 11 after starting at 3 in create, and 9 after starting at 1 in
	 * store, where store binds the ID.
	 */
	private int bind(PreparedStatement stmt, int i, OrderPriority op, long sysUserID) throws SQLException
	{
		stmt.setString(i++, op.isActive() ? "Y" : "N");
		stmt.setString(i++, op.getCode());
		stmt.setShort(i++, op.getSequenceNumber());
		// the colour is kept as its RGB number
		String color = op.getPriorityColor();
		// The colour text is stored as a number only when, trimmed, it is an optional minus sign
		// followed by digits. " -16776961 " is stored as -16776961, while null, blank or "red"
		// become NULL. Digits beyond the int range match the pattern but make parseInt throw
		// NumberFormatException.
		if (color != null && color.trim().matches("-?\\d+"))
			stmt.setInt(i++, Integer.parseInt(color.trim()));
		else
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		stmt.setString(i++, op.getPriorityCode());
		// The purchase category is an int and so is never bound as NULL.
		stmt.setInt(i++, op.getPurchaseCategory());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private void fill(ResultSet rs, OrderPriority op) throws SQLException
	{
		int i = 1;
		op.setID(rs.getLong(i++));
		i++; // order type: the parent
		// A priority counts as active unless the column is exactly "N", so a NULL ACTIVE reads as
		// active, while bind writes only "Y" or "N".
		op.setActive(!"N".equals(rs.getString(i++)));
		op.setCode(rs.getString(i++));
		op.setSequenceNumber(rs.getShort(i++));
		// The numeric colour is read back with getString, as the text that bind parses.
		op.setPriorityColor(rs.getString(i++));
		op.setPriorityCode(rs.getString(i++));
		// getInt returns 0 when PURCHASECATEGORY is NULL.
		op.setPurchaseCategory(rs.getInt(i++));
		op.setSystemUserID(rs.getLong(i++));
		op.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	protected long create(PreparedStatement stmt, long orderType, OrderPriority op, long sysUserID) throws Exception
	{
		// The new ID and the order type fill parameters 1 and 2, and the remaining eight values
		// follow from 3. The ID is set on the object only after the insert ran.
		long id = getTableNextID(Transaction.getConnection(), "ORDERPRIORITY");
		stmt.setLong(1, id);
		stmt.setLong(2, orderType);
		bind(stmt, 3, op, sysUserID);
		stmt.execute();
		op.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long orderType, OrderPriority op, long sysUserID) throws Exception
	{
		// Updates by the object's ID and throws NO_DATA_FOUND as vendor code when no row matched;
		// the orderType argument is not used here.
		int i = bind(stmt, 1, op, sysUserID);
		stmt.setLong(i, op.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** The order type of a priority is read from its row (work order priorities when unknown). */
	@Override
	protected long getParentID(PersistentObject po)
	{
		// Reads ORDERTYPE from the stored row. A row that is gone, a NULL type or a failed query
		// all fall back to the work order value.
		try
		{
			List<Object[]> r = rows("select ORDERTYPE from ORDERPRIORITY where ORDERPRIORITY_ID = ?", po.getID());
			return r.isEmpty() || r.get(0)[0] == null ? OrderPriority.OrderType.WORKORDER.getValue() : ((Number) r.get(0)[0]).longValue();
		}
		catch (ServerArchipelException e)
		{
			return OrderPriority.OrderType.WORKORDER.getValue();
		}
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		// A null object gives just the table name; otherwise the ID is appended, e.g.
		// "ORDERPRIORITY 12".
		return po == null ? "ORDERPRIORITY" : "ORDERPRIORITY " + po.getID();
	}

	@Override
	public void loadInfo(OrderPriority op) throws ServerArchipelException
	{
		// Loads through select, so the description in the session's language comes along. When no
		// row exists, the NO_DATA_FOUND error goes to handle and, if handle returns, op is left
		// unchanged. Otherwise every field but the ID is copied onto op.
		List<OrderPriority> l = select(SELECT + "where OP.ORDERPRIORITY_ID = ?", op.getID());
		if (l.isEmpty())
		{
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		OrderPriority r = l.get(0);
		op.setActive(r.isActive());
		op.setCode(r.getCode());
		op.setSequenceNumber(r.getSequenceNumber());
		op.setPriorityColor(r.getPriorityColor());
		op.setPriorityCode(r.getPriorityCode());
		op.setPurchaseCategory(r.getPurchaseCategory());
		op.setAllDescriptions(r.getAllDescriptions());
		op.setSystemUserID(r.getSystemUserID());
		op.setTimestamp(r.getTimestamp());
	}

	@Override
	public void load(OrderPriority op) throws ServerArchipelException
	{
		loadInfo(op);
	}

	/** The priorities of the order type in their sequence. */
	@Override
	public ArrayList<OrderPriority> loadAll(long orderType) throws ServerArchipelException
	{
		return select(SELECT + "where OP.ORDERTYPE = ? order by OP.SEQUENCENUMBER", orderType);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Null or blank criteria select every priority; otherwise the clause follows "where 0 = 0
		// and". Rows come ordered by order type, then sequence, and, unlike those of select,
		// without descriptions.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<OrderPriority> list = new ArrayList<OrderPriority>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by OP.ORDERTYPE, OP.SEQUENCENUMBER");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				OrderPriority op = new OrderPriority();
				fill(rs, op);
				list.add(op);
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
		// Only these five properties can be used in criteria; other names throw
		// IllegalArgumentException.
		switch (property)
		{
			case "orderType":
				return "OP.ORDERTYPE";
			case "active":
				return "OP.ACTIVE";
			case "code":
				return "OP.CODE";
			case "sequenceNumber":
				return "OP.SEQUENCENUMBER";
			case "purchaseCategory":
				return "OP.PURCHASECATEGORY";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	@Override
	public long countOrderPriorities(SelectionCriteria sc) throws ServerArchipelException
	{
		// Counts by loading every matching priority and taking the list size.
		return getCollection(sc).size();
	}

	/** Exchanges the sequence numbers of the two priorities; returns who changed the second and when. */
	@Override
	public POUpdateInfo swapRows(long orderPriorityId1, long orderPriorityId2) throws ServerArchipelException
	{
		// Reads both rows in one query. Getting fewer than two rows, from a missing priority or
		// equal IDs, goes to handle as NO_DATA_FOUND.
		List<Object[]> r = rows("select ORDERPRIORITY_ID, SEQUENCENUMBER from ORDERPRIORITY where ORDERPRIORITY_ID in (?, ?)", orderPriorityId1, orderPriorityId2);
		if (r.size() != 2)
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		// The query returns the rows in no set order, so the first row's ID decides which sequence
		// belongs to which priority. With priority 7 at sequence 3 and priority 9 at 5, priority 7
		// gets 5 and priority 9 gets 3.
		Object seq1 = ((Number) r.get(0)[0]).longValue() == orderPriorityId1 ? r.get(0)[1] : r.get(1)[1];
		Object seq2 = ((Number) r.get(0)[0]).longValue() == orderPriorityId1 ? r.get(1)[1] : r.get(0)[1];
		// Both rows and the returned update info share this one timestamp.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		update("update ORDERPRIORITY set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORDERPRIORITY_ID = ?", seq2, getSysUserID(), now, orderPriorityId1);
		update("update ORDERPRIORITY set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORDERPRIORITY_ID = ?", seq1, getSysUserID(), now, orderPriorityId2);
		return new POUpdateInfo(getSysUserID(), now);
	}

	@Override
	public short getMaxSequenceOrderPriority(OrderPriority.OrderType orderType) throws ServerArchipelException
	{
		// nvl turns the max over no rows into 0, so an order type without priorities gives 0; the
		// value is narrowed to a short.
		List<Object[]> r = rows("select nvl(max(SEQUENCENUMBER), 0) from ORDERPRIORITY where ORDERTYPE = ?", orderType.getValue());
		return r.isEmpty() ? 0 : ((Number) r.get(0)[0]).shortValue();
	}

	/** The priority the orders share (null when they have different ones or none). */
	@Override
	public OrderPriority getOrderPriorityForOrders(OrderPriority.OrderType orderType, long[] orderIds) throws ServerArchipelException
	{
		// A null or empty array gives null without querying.
		if (orderIds == null || orderIds.length == 0)
			return null;
		List<Object> binds = new ArrayList<Object>();
		for (long id : orderIds)
			binds.add(id);
		// The table comes from table(), and its key column is the table name plus _ID, e.g.
		// WORKORDER_ID. One placeholder is made per order ID.
		List<Object[]> r = rows("select distinct ORDERPRIORITY_ID from " + table(orderType) + " where " + table(orderType) + "_ID in (" + getParams(orderIds.length) + ")",
				binds.toArray());
		// distinct leaves exactly one non-NULL row only when every order has the same priority.
		// Priorities 5 and 5 give priority 5. Priorities 5 and 6, or 5 and none, give two rows and
		// so null. Orders with no priority give one NULL row and also null.
		if (r.size() != 1 || r.get(0)[0] == null)
			return null;
		List<OrderPriority> l = select(SELECT + "where OP.ORDERPRIORITY_ID = ?", ((Number) r.get(0)[0]).longValue());
		return l.isEmpty() ? null : l.get(0);
	}

	/** Gives the orders (work or purchase orders) the priority. */
	@Override
	public void updateOrderPriority(OrderPriority.OrderType orderType, long[] orderIds, long orderPriorityId) throws ServerArchipelException
	{
		// A null array does nothing, and an empty one runs no update.
		if (orderIds == null)
			return;
		// Runs one update per order, each with its own timestamp. An orderPriorityId of zero or
		// below is written as NULL, which clears the order's priority.
		for (long id : orderIds)
			update("update " + table(orderType) + " set ORDERPRIORITY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + table(orderType) + "_ID = ?",
					orderPriorityId > 0 ? Long.valueOf(orderPriorityId) : null, getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
	}

	/** The default priority of the order type (only an active one when active is set); null when none. */
	@Override
	public OrderPriority getDefaultPriority(OrderPriority.OrderType orderType, boolean active) throws ServerArchipelException
	{
		// When active is false, inactive defaults are included too. If several defaults exist, the
		// one with the lowest sequence number is returned.
		List<OrderPriority> l = select(SELECT + "where OP.ORDERTYPE = ? and OP.DEFAULTPRIORITY = 'Y'" + (active ? " and OP.ACTIVE = 'Y'" : "") + " order by OP.SEQUENCENUMBER",
				orderType.getValue());
		return l.isEmpty() ? null : l.get(0);
	}

	/** The default purchase order priority of the purchase category; null when none. */
	@Override
	public OrderPriority getDefaultPriorityForPurchaseOrderCategory(int purchaseCategory) throws ServerArchipelException
	{
		// Only an active default of the category counts, the lowest sequence first.
		List<OrderPriority> l = select(SELECT + "where OP.ORDERTYPE = ? and OP.PURCHASECATEGORY = ? and OP.DEFAULTPRIORITY = 'Y' and OP.ACTIVE = 'Y' order by OP.SEQUENCENUMBER",
				OrderPriority.OrderType.PURCHASEORDER.getValue(), purchaseCategory);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The first active purchase order priority of the purchase category; null when none. */
	@Override
	public OrderPriority getPriorityForPurchaseOrderCategory(int purchaseCategory) throws ServerArchipelException
	{
		// Ignores DEFAULTPRIORITY and takes the category's active priority with the lowest
		// sequence number.
		List<OrderPriority> l = select(SELECT + "where OP.ORDERTYPE = ? and OP.PURCHASECATEGORY = ? and OP.ACTIVE = 'Y' order by OP.SEQUENCENUMBER",
				OrderPriority.OrderType.PURCHASEORDER.getValue(), purchaseCategory);
		return l.isEmpty() ? null : l.get(0);
	}

	// ---- helpers ----

	private static String table(OrderPriority.OrderType orderType)
	{
		// Every value but PURCHASEORDER, null included, maps to WORKORDER.
		return orderType == OrderPriority.OrderType.PURCHASEORDER ? "PURCHASEORDERHEADER" : "WORKORDER";
	}

	/**
	 * Runs the query with params bound in order and fills a priority from each row. Once the
	 * statement is closed, each priority's description is read with one more query.
	 */
	private ArrayList<OrderPriority> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<OrderPriority> list = new ArrayList<OrderPriority>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				OrderPriority op = new OrderPriority();
				fill(rs, op);
				list.add(op);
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
		// The language ID is that of the session's current language, or 1 when there is no session
		// or no current language; setAllDescriptions then gets a null language if there is no
		// session. A priority without a description row in that language gets none set.
		for (OrderPriority op : list)
			for (Object[] d : rows("select D.DESCRIPTION from ORDERPRIORITY_DESC D where D.ORDERPRIORITY_ID = ? and D.LANGUAGE_ID = ?", op.getID(),
					getSession() != null && getSession().getCurrentLanguage() != null ? getSession().getCurrentLanguage().getID() : 1L))
				op.setAllDescriptions(getSession() != null ? getSession().getCurrentLanguage() : null, d[0] == null ? null : d[0].toString());
		return list;
	}


	/**
	 * Returns the number of rows changed, or 0 after a handled failure; the statement is closed
	 * either way.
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
