package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GenericDiscount;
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
import java.util.Arrays;

/**
 * Common persistence of the discount lines of a general discount list (GENERALWASHDISCOUNT,
 * GENERALRENTDISCOUNT): children of the discount list, each with discount, start date, priority,
 * the ratification columns (a discount waiting for ratification starts on the maximum date and
 * keeps its own start in RATIFICATIONSTARTDATE) and the creation and audit columns. A subclass adds
 * its own columns (product, size, finishing method, ...) after these.
 */
public abstract class PDGeneralDiscountLine<T extends GenericDiscount> extends PDPOChild<T>
{
	/** Common columns after the key, in bind order; the table's own columns (product, size, ...) follow. */
	private static final String COMMON = "GENERALDISCOUNTLIST_ID, DISCOUNT, STARTDATE, ENDDATE, PRIORITY, "
			+ "RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Must equal the number of names in COMMON. The insert's parameter count, the array length in
	 * values() and the index where own values start all depend on it.
	 */
	private static final int COMMON_COUNT = 12;

	private final String table;
	private final String key;
	private final String[] ownColumns;

	/** The table, and its own columns after the common ones. */
	protected PDGeneralDiscountLine(String table, String... ownColumns)
	{
		// The key is bound last in both the insert and the update, so the one array built by
		// values() serves both statements.
		super(insert(table, ownColumns), update(table, ownColumns), "delete from " + table + " where " + table + "_ID = ? ");
		this.table = table;
		this.key = table + "_ID";
		this.ownColumns = ownColumns;
		LOAD = "select " + columns("A.") + " from " + table + " A where A." + key + " = ? ";
		REMOVE_ALL = "delete from " + table + " where GENERALDISCOUNTLIST_ID = ? ";
	}

	private static String insert(String table, String[] own)
	{
		StringBuilder cols = new StringBuilder(COMMON);
		for (String c : own)
			cols.append(", ").append(c);
		// The key comes after the common and own columns. With three own columns this gives 12 + 3
		// + 1 = 16 parameters.
		return "insert into " + table + " (" + cols + ", " + table + "_ID) values (" + getParams(COMMON_COUNT + own.length + 1) + ")";
	}

	private static String update(String table, String[] own)
	{
		// The replace turns "A, B, C" into "A = ?, B = ?, C", and the appended " = ?" closes the
		// last name. That gives one parameter per common column.
		StringBuilder set = new StringBuilder(COMMON.replace(",", " = ?,")).append(" = ?");
		for (String c : own)
			set.append(", ").append(c).append(" = ?");
		return "update " + table + " set " + set + " where " + table + "_ID = ? ";
	}

	/** Key, common and own columns with the alias, in read order. */
	protected String columns(String alias)
	{
		// The key is read first, ahead of the common columns, while in the bind order it comes
		// last.
		StringBuilder cols = new StringBuilder(alias).append(key);
		for (String c : COMMON.split(", "))
			cols.append(", ").append(alias).append(c);
		for (String c : ownColumns)
			cols.append(", ").append(alias).append(c);
		return cols.toString();
	}

	protected String getTable()
	{
		return table;
	}

	/** A discount of the table with the key. */
	protected abstract T newDiscount(long id);

	/** Values of the table's own columns, in their order. */
	protected abstract Object[] ownValues(T discount);

	/** Reads the table's own columns from the column index on. */
	protected abstract void readOwn(ResultSet rs, int col, T discount) throws SQLException;

	@Override
	protected long create(PreparedStatement stmt, long parentID, T discount, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), table);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A line that already has a creator keeps its creator and creation time. Only a new one
		// takes the current user, with the same timestamp as the audit column.
		if (discount.getCreationUserID() <= 0)
		{
			discount.setCreationUserID(sysUserID);
			discount.setCreationTimestamp(now);
		}
		DbUtils.bind(stmt, values(parentID, discount, sysUserID, now, id));
		stmt.execute();
		// The key is set on the object only after the insert has run, so a failing insert leaves
		// the object without an ID.
		discount.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, T discount, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(parentID, discount, sysUserID, new Timestamp(System.currentTimeMillis()), discount.getID()));
		// If no row was updated, the line no longer exists, and this is reported as missing data.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private Object[] values(long discountListID, T discount, long sysUserID, Timestamp now, long id)
	{
		// User IDs of 0 or less are bound as null. read() turns a null back into 0 through
		// getLong, so the value survives a round trip.
		Object[] common = { discountListID, discount.getDiscount(), discount.getStartDate(),
				discount.getEndDate(), discount.getPriority(), discount.getRatificationStartDate(),
				discount.getRatificationUserID() > 0 ? Long.valueOf(discount.getRatificationUserID()) : null, discount.getRatificationTimestamp(),
				discount.getCreationUserID() > 0 ? Long.valueOf(discount.getCreationUserID()) : null, discount.getCreationTimestamp(), sysUserID, now };
		Object[] own = ownValues(discount);
		// The copy pads with nulls up to the full length. Own values land from index 12 and the
		// key in the last slot, matching the insert and update parameter order.
		Object[] all = Arrays.copyOf(common, COMMON_COUNT + own.length + 1);
		System.arraycopy(own, 0, all, COMMON_COUNT, own.length);
		all[all.length - 1] = id;
		return all;
	}

	/** Reads a row selected with columns(..) from the column index on. */
	protected T read(ResultSet rs, int col) throws SQLException
	{
		// The order must follow columns(): the key, the twelve common columns, then the own
		// columns, which are handed to readOwn.
		T discount = newDiscount(rs.getLong(col++));
		discount.setGeneralDiscountList(new GeneralDiscountList(rs.getLong(col++)));
		discount.setDiscount(rs.getDouble(col++));
		discount.setStartDate(rs.getDate(col++));
		discount.setEndDate(rs.getDate(col++));
		discount.setPriority(rs.getInt(col++));
		discount.setRatificationStartDate(rs.getDate(col++));
		discount.setRatificationUserID(rs.getLong(col++));
		discount.setRatificationTimestamp(rs.getTimestamp(col++));
		discount.setCreationUserID(rs.getLong(col++));
		discount.setCreationTimestamp(rs.getTimestamp(col++));
		discount.setSystemUserID(rs.getLong(col++));
		discount.setTimestamp(rs.getTimestamp(col++));
		readOwn(rs, col, discount);
		discount.setDbFlag(' ');
		return discount;
	}

	/** Discounts of the table; the condition (alias A) follows the FROM clause. */
	protected ArrayList<T> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<T> list = new ArrayList<T>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + columns("A.") + " from " + table + " A " + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs, 1));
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
	public void loadInfo(T discount) throws ServerArchipelException
	{
		// The row is read into a new object and copied over, so the caller keeps its own instance.
		ArrayList<T> list = query("where A." + key + " = ? ", discount.getID());
		if (list.isEmpty())
		{
			// If the handler returns, the object is left as it was.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		T from = list.get(0);
		discount.setGeneralDiscountList(from.getGeneralDiscountList());
		discount.setDiscount(from.getDiscount());
		discount.setStartDate(from.getStartDate());
		discount.setEndDate(from.getEndDate());
		discount.setPriority(from.getPriority());
		discount.setRatificationStartDate(from.getRatificationStartDate());
		discount.setRatificationUserID(from.getRatificationUserID());
		discount.setRatificationTimestamp(from.getRatificationTimestamp());
		discount.setCreationUserID(from.getCreationUserID());
		discount.setCreationTimestamp(from.getCreationTimestamp());
		discount.setSystemUserID(from.getSystemUserID());
		discount.setTimestamp(from.getTimestamp());
		copyOwn(from, discount);
		discount.setDbFlag(' ');
	}

	/** Copies the table's own values of a loaded discount into the caller's object. */
	protected abstract void copyOwn(T from, T to);

	@Override
	public ArrayList<T> loadAll(long generalDiscountListID) throws ServerArchipelException
	{
		return loadAll(generalDiscountListID, null);
	}

	/** The discount rows of the discount list, restricted by the criteria, by product, size and start date (latest first). */
	public ArrayList<T> loadAll(long generalDiscountListID, SelectionCriteria sc) throws ServerArchipelException
	{
		// Criteria without conditions count as none, so no " and " clause is added and nothing is
		// bound after the list ID.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<T> list = new ArrayList<T>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + columns("A.") + " from " + table + " A where A.GENERALDISCOUNTLIST_ID = ? "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.STARTDATE desc ");
			stmt.setLong(1, generalDiscountListID);
			// The list ID takes parameter 1, so the criteria bind from 2 on.
			if (sqlWhere != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs, 1));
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

	/** Columns of the properties the discount screens select on (product and size for the tables that have them). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
		case "product":
			// Null for tables without the column, so the property cannot be selected on there.
			return hasColumn("PRODUCT_ID") ? "A.PRODUCT_ID" : null;
		case "sizeDefinition":
			return hasColumn("SIZEDEFINITION_ID") ? "A.SIZEDEFINITION_ID" : null;
		case "startDate":
			return "A.STARTDATE";
		case "discount":
			return "A.DISCOUNT";
		case "product.code":
			// The scalar subquery lets a condition compare product codes without a join in the
			// select.
			return hasColumn("PRODUCT_ID") ? "(select P.CODE from PRODUCT P where P.PRODUCT_ID = A.PRODUCT_ID)" : null;
		default:
			return null;
		}
	}

	private boolean hasColumn(String column)
	{
		return Arrays.asList(ownColumns).contains(column);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		GenericDiscount discount = (GenericDiscount) po;
		// 0 when the line is not attached to a list.
		return discount.getGeneralDiscountList() != null ? discount.getGeneralDiscountList().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "" : table + " " + po.getID();
	}

	protected static Long id(PersistentObject po)
	{
		// Missing or unsaved objects (ID 0 or less) give null, so the column is stored as null.
		// Subclasses read the resulting 0 back as none.
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}
}
