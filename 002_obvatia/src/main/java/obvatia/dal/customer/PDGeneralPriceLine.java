package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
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
 * Common persistence of the price lines of a general price list (GENERALWASHPRICE,
 * GENERALRENTPRICE, GENERALSALESPRICE, GENERALREPLACEMENTPRICE, ...): children of the price list,
 * each with price, start date, priority, the ratification columns (a price waiting
 * for ratification starts on the maximum date and keeps its own start in RATIFICATIONSTARTDATE)
 * and the creation and audit columns. A subclass adds its own columns (product and size, weighing
 * category, repair type, ...) after these.
 */
public abstract class PDGeneralPriceLine<T extends GenericPrice> extends PDPOChild<T>
{
	/** Common columns after the key, in bind order; the table's own columns (product, size, ...) follow. */
	private static final String COMMON = "GENERALPRICELIST_ID, PRICE, STARTDATE, ENDDATE, PRIORITY, "
			+ "RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Must equal the number of names in COMMON and the number of entries in the common array in
	 * values(). Both the insert placeholders and the offset of the own columns depend on it.
	 */
	private static final int COMMON_COUNT = 12;

	private final String table;
	private final String key;
	private final String[] ownColumns;

	/** The table, and its own columns after the common ones. */
	protected PDGeneralPriceLine(String table, String... ownColumns)
	{
		// super runs before the fields are set, so the statement builders are static and take the
		// table and columns as arguments.
		super(insert(table, ownColumns), update(table, ownColumns), "delete from " + table + " where " + table + "_ID = ? ");
		this.table = table;
		this.key = table + "_ID";
		this.ownColumns = ownColumns;
		LOAD = "select " + columns("A.") + " from " + table + " A where A." + key + " = ? ";
		REMOVE_ALL = "delete from " + table + " where GENERALPRICELIST_ID = ? ";
	}

	private static String insert(String table, String[] own)
	{
		StringBuilder cols = new StringBuilder(COMMON);
		for (String c : own)
			cols.append(", ").append(c);
		return "insert into " + table + " (" + cols + ", " + table + "_ID) values (" + getParams(COMMON_COUNT + own.length + 1) + ")";
	}

	private static String update(String table, String[] own)
	{
		// Turns "A, B, C" into "A = ?, B = ?, C = ?": each comma gets " = ?" in front of it, and
		// the last column gets it appended.
		StringBuilder set = new StringBuilder(COMMON.replace(",", " = ?,")).append(" = ?");
		for (String c : own)
			set.append(", ").append(c).append(" = ?");
		return "update " + table + " set " + set + " where " + table + "_ID = ? ";
	}

	/** Key, common and own columns with the alias, in read order. */
	protected String columns(String alias)
	{
		// The read order puts the key first, unlike the bind order where it is last; read() relies
		// on this.
		StringBuilder cols = new StringBuilder(alias).append(key);
		// The split only works while the separator in COMMON stays exactly ", ".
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

	/** A price of the table with the key. */
	protected abstract T newPrice(long id);

	/** Values of the table's own columns, in their order. */
	protected abstract Object[] ownValues(T price);

	/** Reads the table's own columns from the column index on. */
	protected abstract void readOwn(ResultSet rs, int col, T price) throws SQLException;

	@Override
	protected long create(PreparedStatement stmt, long parentID, T price, long sysUserID) throws Exception
	{
		// The key is drawn before binding; the price gets it only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), table);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A creation user already set is kept, together with its timestamp; otherwise the saving
		// user becomes the creator.
		if (price.getCreationUserID() <= 0)
		{
			price.setCreationUserID(sysUserID);
			price.setCreationTimestamp(now);
		}
		DbUtils.bind(stmt, values(parentID, price, sysUserID, now, id));
		stmt.execute();
		price.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, T price, long sysUserID) throws Exception
	{
		// An update rewrites every column from the object, creation columns included; TIMESTAMP
		// becomes the current time.
		DbUtils.bind(stmt, values(parentID, price, sysUserID, new Timestamp(System.currentTimeMillis()), price.getID()));
		// No row with the key turns into an SQLException carrying NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private Object[] values(long priceListID, T price, long sysUserID, Timestamp now, long id)
	{
		Object[] common = { priceListID, price.getPrice(), price.getStartDate(),
				price.getEndDate(), price.getPriority(), price.getRatificationStartDate(),
				price.getRatificationUserID() > 0 ? Long.valueOf(price.getRatificationUserID()) : null, price.getRatificationTimestamp(),
				price.getCreationUserID() > 0 ? Long.valueOf(price.getCreationUserID()) : null, price.getCreationTimestamp(), sysUserID, now };
		Object[] own = ownValues(price);
		// The array is COMMON_COUNT + own + 1 long, with the key last. That fits the insert (key
		// last in the column list) and the update (key in the WHERE) alike. With three own
		// columns: common values at 0..11, own at 12..14, key at 15. ownValues must return exactly
		// one value per own column, in their order.
		Object[] all = Arrays.copyOf(common, COMMON_COUNT + own.length + 1);
		System.arraycopy(own, 0, all, COMMON_COUNT, own.length);
		all[all.length - 1] = id;
		return all;
	}

	/** Reads a row selected with columns(..) from the column index on. */
	protected T read(ResultSet rs, int col) throws SQLException
	{
		// Each col++ follows the order of columns(alias). A NULL user id reads as 0 from getLong,
		// and values() writes an id of 0 or less back as NULL.
		T price = newPrice(rs.getLong(col++));
		price.setGeneralPriceList(new GeneralPriceList(rs.getLong(col++)));
		price.setPrice(rs.getDouble(col++));
		price.setStartDate(rs.getDate(col++));
		price.setEndDate(rs.getDate(col++));
		price.setPriority(rs.getInt(col++));
		price.setRatificationStartDate(rs.getDate(col++));
		price.setRatificationUserID(rs.getLong(col++));
		price.setRatificationTimestamp(rs.getTimestamp(col++));
		price.setCreationUserID(rs.getLong(col++));
		price.setCreationTimestamp(rs.getTimestamp(col++));
		price.setSystemUserID(rs.getLong(col++));
		price.setTimestamp(rs.getTimestamp(col++));
		readOwn(rs, col, price);
		price.setDbFlag(' ');
		return price;
	}

	/** Prices of the table; the condition (alias A) follows the FROM clause. */
	protected ArrayList<T> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<T> list = new ArrayList<T>();
		try
		{
			// The condition is appended as given after the alias, so it must use alias A and carry
			// its own ORDER BY.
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
	public void loadInfo(T price) throws ServerArchipelException
	{
		ArrayList<T> list = query("where A." + key + " = ? ", price.getID());
		if (list.isEmpty())
		{
			// The return covers a handler that does not throw; the caller's price is then left
			// unchanged.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// The values are copied into the caller's object rather than replacing it.
		T from = list.get(0);
		price.setGeneralPriceList(from.getGeneralPriceList());
		price.setPrice(from.getPrice());
		price.setStartDate(from.getStartDate());
		price.setEndDate(from.getEndDate());
		price.setPriority(from.getPriority());
		price.setRatificationStartDate(from.getRatificationStartDate());
		price.setRatificationUserID(from.getRatificationUserID());
		price.setRatificationTimestamp(from.getRatificationTimestamp());
		price.setCreationUserID(from.getCreationUserID());
		price.setCreationTimestamp(from.getCreationTimestamp());
		price.setSystemUserID(from.getSystemUserID());
		price.setTimestamp(from.getTimestamp());
		copyOwn(from, price);
		price.setDbFlag(' ');
	}

	/** Copies the table's own values of a loaded price into the caller's object. */
	protected abstract void copyOwn(T from, T to);

	@Override
	public ArrayList<T> loadAll(long generalPriceListID) throws ServerArchipelException
	{
		return loadAll(generalPriceListID, null);
	}

	/** The price rows of the price list, restricted by the criteria, by product, size and start date (latest first). */
	public ArrayList<T> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException
	{
		// Without criteria, or with no conditions in them, only the price list restricts the rows.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<T> list = new ArrayList<T>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + columns("A.") + " from " + table + " A where A.GENERALPRICELIST_ID = ? "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by " + (hasColumn("PRODUCT_ID") ? "A.PRODUCT_ID, " : "")
					+ (hasColumn("SIZEDEFINITION_ID") ? "A.SIZEDEFINITION_ID, " : "") + "A.STARTDATE desc ");
			stmt.setLong(1, generalPriceListID);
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

	/** Columns of the properties the price screens select on (product and size for the tables that have them). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
		case "product":
			// Null for tables without the column, as with size below.
			return hasColumn("PRODUCT_ID") ? "A.PRODUCT_ID" : null;
		case "sizeDefinition":
			return hasColumn("SIZEDEFINITION_ID") ? "A.SIZEDEFINITION_ID" : null;
		case "startDate":
			return "A.STARTDATE";
		case "price":
			return "A.PRICE";
		case "product.code":
			return hasColumn("PRODUCT_ID") ? "(select P.CODE from PRODUCT P where P.PRODUCT_ID = A.PRODUCT_ID)" : null;
		default:
			return null;
		}
	}

	private boolean hasColumn(String column)
	{
		return Arrays.asList(ownColumns).contains(column);
	}

	/**
	 * The prices of the price list for the product and size, latest start date first.
	 */
	protected ArrayList<T> getPrices(long gplID, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		// Usable only for tables that have PRODUCT_ID and SIZEDEFINITION_ID among their own
		// columns.
		return query("where A.GENERALPRICELIST_ID = ? and A.PRODUCT_ID = ? and A.SIZEDEFINITION_ID = ? order by A.STARTDATE desc ",
				gplID, productID, sizeDefinitionID);
	}

	/**
	 * The size special prices made from a star price line of the product: the prices of the same
	 * list, product and start date that have a size billing group and otherwise the star line's own
	 * values (size, finishing method, type of rent, volume, ...), as the copies are made.
	 */
	protected ArrayList<T> getSizeSpecialPrices(T parent, long productID) throws ServerArchipelException
	{
		// Needs a SIZEBILLINGGROUP_ID own column and a parent that has a price list.
		StringBuilder where = new StringBuilder("where A.GENERALPRICELIST_ID = ? and A.PRODUCT_ID = ? and A.STARTDATE = ? and A.SIZEBILLINGGROUP_ID is not null ");
		ArrayList<Object> params = new ArrayList<Object>(Arrays.asList(parent.getGeneralPriceList().getID(), productID, parent.getStartDate()));
		Object[] own = ownValues(parent);
		for (int i = 0; i < ownColumns.length; i++)
		{
			// The product is bound from the argument, and the billing group is what the copies
			// differ in, so neither is compared with the star line.
			if (ownColumns[i].equals("PRODUCT_ID") || ownColumns[i].equals("SIZEBILLINGGROUP_ID"))
				continue;
			// SQL "= NULL" never matches, so a null value of the star line becomes IS NULL. own[i]
			// belongs to ownColumns[i].
			if (own[i] == null)
				where.append("and A.").append(ownColumns[i]).append(" is null ");
			else
			{
				where.append("and A.").append(ownColumns[i]).append(" = ? ");
				params.add(own[i]);
			}
		}
		return query(where.append("order by A.SIZEBILLINGGROUP_ID ").toString(), params.toArray());
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		GenericPrice price = (GenericPrice) po;
		// 0 when the price has no price list.
		return price.getGeneralPriceList() != null ? price.getGeneralPriceList().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "" : table + " " + po.getID();
	}

	protected static Long id(PersistentObject po)
	{
		// Null for a missing reference or an id of 0 or less, so the foreign key is written as
		// NULL.
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}
}
