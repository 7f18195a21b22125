/*
 * Maps customer wash prices to CUSTOMERWASHPRICE for the PersistenceDelegate base. The base gets
 * the CREATE, STORE, LOAD and REMOVE statements from the constructor and calls create, store and
 * loadInfo. Every read uses SELECT with the table alias A, so conditions and criteria columns must
 * name A. Besides loading by criteria and copying between product list lines, two checks look at a
 * line's prices only when that line belongs to the given product, size definition and finishing
 * method. One check asks whether a price of a given type exists; the other asks whether every
 * price is a cost of goods price.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CUSTOMERWASHPRICE: the wash prices of a customer's product list line
 * (PRODUCTLISTPERCUSTOMER) from a start date on, per price type (1 wash log, 2 cost of goods,
 * 4 split price), with the ratification and creation columns.
 */
@Repository
public class PDCustomerWashPrice extends PersistenceDelegate<CustomerWashPrice> implements IPDCustomerWashPrice
{
	/** Price type of a cost of goods wash price. */
	private static final int COG = 2;

	/** Columns after the key, in bind order of create and store. */
	private static final String VALUE_COLUMNS = "PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, "
			+ "RATIFICATIONTIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The replace puts A. before every column after the first, and the literal supplies it for the
	 * key; for example, X, Y becomes A.X, A.Y.
	 */
	private static final String SELECT = "select A.CUSTOMERWASHPRICE_ID, A." + VALUE_COLUMNS.replace(", ", ", A.") + " from CUSTOMERWASHPRICE A ";

	public PDCustomerWashPrice()
	{
		// Eleven value columns plus the key make 12 placeholders.
		CREATE = "insert into CUSTOMERWASHPRICE (" + VALUE_COLUMNS + ", CUSTOMERWASHPRICE_ID) values (" + getParams(12) + ")";
		// Each comma gets a placeholder before it, and the last column gets one after the replace.
		// The key binds last, so values fits both the insert and the update.
		STORE = "update CUSTOMERWASHPRICE set " + VALUE_COLUMNS.replace(",", " = ?,") + " = ? where CUSTOMERWASHPRICE_ID = ? ";
		LOAD = SELECT + "where A.CUSTOMERWASHPRICE_ID = ? ";
		REMOVE = "delete from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWashPrice price, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERWASHPRICE");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Creation user and time are set only when no creator is known, so an existing creator is
		// kept.
		if (price.getCreationUserID() <= 0)
		{
			price.setCreationUserID(sysUserID);
			price.setCreationTimestamp(now);
		}
		DbUtils.bind(stmt, values(price, sysUserID, now, id));
		stmt.execute();
		price.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWashPrice price, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(price, sysUserID, new Timestamp(System.currentTimeMillis()), price.getID()));
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A missing line, and user ids of zero or less, are written as NULL.
	 */
	private static Object[] values(CustomerWashPrice price, long sysUserID, Timestamp now, long id)
	{
		return new Object[] { price.getProductListPerCustomer() != null ? price.getProductListPerCustomer().getID() : null, price.getPriceType(),
				price.getPrice(), price.getStartDate(), price.getRatificationStartDate(),
				price.getRatificationUserID() > 0 ? Long.valueOf(price.getRatificationUserID()) : null, price.getRatificationTimestamp(),
				price.getCreationUserID() > 0 ? Long.valueOf(price.getCreationUserID()) : null, price.getCreationTimestamp(), sysUserID, now, id };
	}

	/**
	 * Reads a whole SELECT row: the key, then the line, then the remaining columns from index 3.
	 */
	private static CustomerWashPrice read(ResultSet rs) throws SQLException
	{
		int col = 1;
		CustomerWashPrice price = new CustomerWashPrice(rs.getLong(col++));
		price.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(col++)));
		// col is 3 here, after the two reads above.
		readValues(rs, col, price);
		return price;
	}

	/** Reads price type .. timestamp from the column index on. */
	private static void readValues(ResultSet rs, int col, CustomerWashPrice price) throws SQLException
	{
		// The column index passed in must point at PRICETYPE. The next nine columns follow in
		// VALUE_COLUMNS order.
		price.setPriceType(rs.getInt(col++));
		price.setPrice(rs.getDouble(col++));
		price.setStartDate(rs.getDate(col++));
		price.setRatificationStartDate(rs.getDate(col++));
		price.setRatificationUserID(rs.getLong(col++));
		price.setRatificationTimestamp(rs.getTimestamp(col++));
		price.setCreationUserID(rs.getLong(col++));
		price.setCreationTimestamp(rs.getTimestamp(col++));
		price.setSystemUserID(rs.getLong(col++));
		price.setTimestamp(rs.getTimestamp(col++));
		// A blank flag means the loaded price counts as unchanged.
		price.setDbFlag(' ');
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWashPrice price) throws Exception
	{
		stmt.setLong(1, price.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The key is already on the object, so reading starts with the line in column 2.
			price.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(2)));
			readValues(rs, 3, price);
		}
		finally
		{
			// Only the result set is closed here, because the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/** Prices selected with SELECT; the condition follows it. */
	private ArrayList<CustomerWashPrice> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerWashPrice> list = new ArrayList<CustomerWashPrice>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
		}
		catch (Exception e)
		{
			// If the handler returns, the prices read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The wash prices selected by the criteria, by product list line, price type and start date (latest first). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Criteria with no conditions select every price.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? "where " + sqlWhere : "")
					+ " order by A.PRODUCTLISTPERCUSTOMER_ID, A.PRICETYPE, A.STARTDATE desc ");
			// Values are bound only when a where clause exists, since otherwise the statement has
			// no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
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
		// Criteria properties are mapped to alias-qualified columns, and other names give null.
		switch (property)
		{
		case "productListPerCustomer":
			return "A.PRODUCTLISTPERCUSTOMER_ID";
		case "priceType":
			return "A.PRICETYPE";
		case "startDate":
			return "A.STARTDATE";
		case "price":
			return "A.PRICE";
		default:
			return null;
		}
	}

	/** The line's wash prices of its product, size and finishing method. */
	private static final String OF_LINE = "where A.PRODUCTLISTPERCUSTOMER_ID = ? and exists (select 1 from PRODUCTLISTPERCUSTOMER P "
			+ "where P.PRODUCTLISTPERCUSTOMER_ID = A.PRODUCTLISTPERCUSTOMER_ID and P.PRODUCT_ID = ? and P.SIZEDEFINITION_ID = ? "
			+ "and P.FINISHINGMETHOD_ID = ?) ";

	@Override
	public boolean isWashPriceType(long productListPerCustomerID, int priceType, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		// Bind order is the four OF_LINE values, then the price type for the added condition.
		return !query(OF_LINE + "and A.PRICETYPE = ? ", productListPerCustomerID, productID, sizeDefinitionID, finishingMethodID, priceType).isEmpty();
	}

	@Override
	public boolean isOnlyCOGWashPrice(long productListPerCustomerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		ArrayList<CustomerWashPrice> prices = query(OF_LINE, productListPerCustomerID, productID, sizeDefinitionID, finishingMethodID);
		// A line with no prices at all gives false, not true.
		if (prices.isEmpty())
			return false;
		for (CustomerWashPrice price : prices)
		{
			// Any price of another type ends the check. For example, types 2 and 1 give false,
			// while types 2 and 2 give true.
			if (price.getPriceType() != COG)
				return false;
		}
		return true;
	}

	@Override
	public List<CustomerWashPrice> copyCustomerWashPrice(long fromProductListPerCustomerID, long intoProductListPerCustomerID)
			throws ServerArchipelException
	{
		// Source prices are ordered by type and start date and copied in that order.
		ArrayList<CustomerWashPrice> copies = query("where A.PRODUCTLISTPERCUSTOMER_ID = ? order by A.PRICETYPE, A.STARTDATE ", fromProductListPerCustomerID);
		for (CustomerWashPrice copy : copies)
		{
			// Clearing the key and the creation user makes create give each copy a new key and
			// record the current user and time as creator.
			copy.setID(0);
			copy.setProductListPerCustomer(new ProductListPerCustomer(intoProductListPerCustomerID));
			copy.setCreationUserID(0);
			copy.setCreationTimestamp(null);
			create(copy);
		}
		return copies;
	}
}
