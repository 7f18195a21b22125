package obvatia.dal.garment;

import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.isYes;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.garment.LabelLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for label layouts (table LABELLAYOUT): code, description and label type of
 * a layout and what it is the layout for (DEFAULTLAYOUT, RECEIVEONSTOCK, USEDFORPOOL, POOLITEMS);
 * a customer may have its own code label layout (CUSTOMER.CODELABELLAYOUT_ID), which then comes
 * first; a layout may print its reprints with another layout (REPRINTLABELLAYOUT_ID).
 */
@Repository
public class PDLabelLayout extends PersistenceDelegate<LabelLayout> implements IPDLabelLayout
{
	/**
	 * fill reads these six columns by position, so the order must stay.
	 */
	private static final String SELECT = "select LL.LABELLAYOUT_ID, LL.CODE, LL.DESCRIPTION, LL.LABELTYPE, LL.SYSTEMUSER_ID, LL.TIMESTAMP from LABELLAYOUT LL ";

	public PDLabelLayout()
	{
		// Six placeholders, bound in create in the same order as the column list.
		CREATE = "insert into LABELLAYOUT (LABELLAYOUT_ID, CODE, DESCRIPTION, LABELTYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update LABELLAYOUT set CODE = ?, DESCRIPTION = ?, LABELTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELLAYOUT_ID = ?";
		LOAD = SELECT + "where LL.LABELLAYOUT_ID = ?";
		REMOVE = "delete from LABELLAYOUT where LABELLAYOUT_ID = ?";
		TABLENAME = "LABELLAYOUT";
		TABLENAME_ID = "LABELLAYOUT_ID";
	}

	/**
	 * r must hold the six SELECT columns in order. Returns ll so callers can add it directly.
	 */
	private static LabelLayout fill(Object[] r, LabelLayout ll)
	{
		ll.setID(toLong(r[0]));
		ll.setCode(toStr(r[1]));
		ll.setDescription(toStr(r[2]));
		ll.setLabelType(toInt(r[3]));
		ll.setSystemUserID(toLong(r[4]));
		ll.setTimestamp(toTimestamp(r[5]));
		return ll;
	}

	/** The first layout of the query (SELECT columns); null when there is none. */
	private static LabelLayout first(String where, Object... params) throws ServerArchipelException
	{
		List<Object[]> r = rows(SELECT + where, params);
		// Only the first row is used, so the condition should carry an order by for a stable pick.
		return r.isEmpty() ? null : fill(r.get(0), new LabelLayout());
	}

	@Override
	public long create(PreparedStatement stmt, LabelLayout ll, long sysUserID) throws Exception
	{
		// The id comes from the sequence SEQ_LABELLAYOUT, before the insert.
		long id = getSequenceNextVal("SEQ_LABELLAYOUT");
		DbUtils.bind(stmt, id, ll.getCode(), ll.getDescription(), ll.getLabelType(), sysUserID, now());
		stmt.execute();
		ll.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LabelLayout ll, long sysUserID) throws Exception
	{
		// Values follow the STORE column order, with the id last for the where clause.
		DbUtils.bind(stmt, ll.getCode(), ll.getDescription(), ll.getLabelType(), sysUserID, now(), ll.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelLayout ll) throws Exception
	{
		stmt.setLong(1, ll.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The row is copied into an array so that one fill serves rows from both a ResultSet
			// and rows().
			fill(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6) }, ll);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<LabelLayout> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<LabelLayout> list = new ArrayList<LabelLayout>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where" is added only with a condition, and variables are bound only then.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by LL.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(fill(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6) },
						new LabelLayout()));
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
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
			case "labelType":
				return "LL.LABELTYPE";
			case "code":
				return "LL.CODE";
			case "description":
				return "LL.DESCRIPTION";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The customer's own code label layout, else the default layout; null when neither exists. */
	@Override
	public LabelLayout getDefaultLabelLayout(int customerId) throws ServerArchipelException
	{
		LabelLayout ll = ofCustomer(customerId);
		// If several layouts are marked default, the one with the lowest code wins.
		return ll != null ? ll : first("where LL.DEFAULTLAYOUT = 'Y' order by LL.CODE");
	}

	/** The code label layout of the customer (none for an id of 0 or less). */
	private static LabelLayout ofCustomer(long customerId) throws ServerArchipelException
	{
		// Ids of 0 or less skip the query, so -1 means no customer.
		if (customerId <= 0)
			return null;
		// The subquery finds nothing when the customer is missing or has no code label layout.
		// That gives null, and the caller falls back.
		return first("where LL.LABELLAYOUT_ID = (select C.CODELABELLAYOUT_ID from CUSTOMER C where C.CUSTOMER_ID = ?)", customerId);
	}

	/** The customer's code label layout (a customer id of -1: none), else the layout for receiving on stock. */
	@Override
	public LabelLayout getLabelLayoutForReceiveOnStock(long customerId) throws ServerArchipelException
	{
		LabelLayout ll = ofCustomer(customerId);
		return ll != null ? ll : first("where LL.RECEIVEONSTOCK = 'Y' order by LL.CODE");
	}

	/** The customer's code label layout, else the layout for garments used for the pool. */
	@Override
	public LabelLayout getLabelLayoutForUsedForPool(long customerId) throws ServerArchipelException
	{
		LabelLayout ll = ofCustomer(customerId);
		return ll != null ? ll : first("where LL.USEDFORPOOL = 'Y' order by LL.CODE");
	}

	/**
	 * The customer's code label layout, else the default layout that has a layout engine in the
	 * plant (the plant's default engine first).
	 */
	@Override
	public LabelLayout getDefaultConfiguredLabelLayout(long customerId, long plantId) throws ServerArchipelException
	{
		LabelLayout ll = ofCustomer(customerId);
		// Only default layouts with an engine in the plant count. A layout with several engines
		// can match more than once, but only the first row is used, taking the plant's default
		// engine first, then the lowest code.
		return ll != null ? ll : first("join LABELLAYOUTENGINE LLE on LLE.LABELLAYOUT_ID = LL.LABELLAYOUT_ID where LL.DEFAULTLAYOUT = 'Y' and LLE.PLANT_ID = ? "
				+ "order by case when LLE.DEFAULTLABELLAYOUTENGINE = 'Y' then 0 else 1 end, LL.CODE", plantId);
	}

	/** The label type of the layout; 0 when the layout is unknown. */
	@Override
	public int getLabelLayoutType(long labelLayoutId) throws ServerArchipelException
	{
		return (int) firstLong("select LABELTYPE from LABELLAYOUT where LABELLAYOUT_ID = ?", labelLayoutId);
	}

	/**
	 * The layouts per label type (Integer key, list of layouts): the default layouts and the code
	 * label layouts of the customers given.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HashMap getCollectionPerTypes(ArrayList customerIds) throws ServerArchipelException
	{
		// Entries may be numbers or persistent objects. Any other type fails the cast.
		List<Object> ids = new ArrayList<Object>();
		if (customerIds != null)
			for (Object o : customerIds)
				ids.add(o instanceof Number ? ((Number) o).longValue() : ((obvatia.bl.PersistentObject) o).getID());
		// Without customers only the default layouts are read. With n customers there is one
		// placeholder per id. The or in a single select keeps a layout that is both default and a
		// customer's from appearing twice.
		String sql = SELECT + "where LL.DEFAULTLAYOUT = 'Y'" + (ids.isEmpty() ? ""
				: " or LL.LABELLAYOUT_ID in (select C.CODELABELLAYOUT_ID from CUSTOMER C where C.CUSTOMER_ID in (" + getParams(ids.size()) + "))")
				+ " order by LL.LABELTYPE, LL.CODE";
		HashMap result = new HashMap();
		for (Object[] r : rows(sql, ids.toArray()))
		{
			LabelLayout ll = fill(r, new LabelLayout());
			// Rows come ordered by type and then code, so each list is in code order.
			Integer type = Integer.valueOf(ll.getLabelType());
			// A list is created at the first layout of its type, so a type with no layout has no
			// key.
			if (!result.containsKey(type))
				result.put(type, new ArrayList<LabelLayout>());
			((ArrayList<LabelLayout>) result.get(type)).add(ll);
		}
		return result;
	}

	/** The layout reprints of the layout are printed with: its reprint layout, else itself. */
	@Override
	public long getLayoutForReprintLabels(long pLabelLayoutId) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select REPRINTLABELLAYOUT_ID from LABELLAYOUT where LABELLAYOUT_ID = ?");
			stmt.setLong(1, pLabelLayoutId);
			rs = stmt.executeQuery();
			// getLong gives 0 for a null REPRINTLABELLAYOUT_ID. A null, 0 or unknown layout falls
			// back to the id passed in. SQL errors reach the caller unhandled.
			if (rs.next() && rs.getLong(1) > 0)
				return rs.getLong(1);
			return pLabelLayoutId;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The layout for the code labels of pool items; null when none is set up. */
	@Override
	public LabelLayout getLabelLayoutForPoolItems() throws ServerArchipelException
	{
		return first("where LL.POOLITEMS = 'Y' order by LL.CODE");
	}
}
