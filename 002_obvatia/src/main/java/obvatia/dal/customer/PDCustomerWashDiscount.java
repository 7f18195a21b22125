/*
 * Maps customer wash discounts to CUSTOMERWASHDISCOUNT for the PersistenceDelegate base. The base
 * receives the CREATE, STORE, LOAD and REMOVE statements from the constructor and calls create,
 * store and loadInfo with prepared statements. One values array feeds both the insert and the
 * update, and one read method maps a row for loadInfo, query and getCollection, so VALUE_COLUMNS
 * fixes the column order everywhere. Batch saving dispatches on each object's flag. Copying reads
 * one product list line's discounts and inserts them under another line.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.GeneralDiscountList;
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
 * Persistence delegate for CUSTOMERWASHDISCOUNT: the wash discounts of a customer's product list
 * line from a start date on (optionally taken from a general discount list, with its priority),
 * with the ratification and creation columns.
 */
@Repository
public class PDCustomerWashDiscount extends PersistenceDelegate<CustomerWashDiscount> implements IPDCustomerWashDiscount
{
	/**
	 * This order is shared by the insert, update, select and values. Changing it means changing
	 * values and read together.
	 */
	private static final String VALUE_COLUMNS = "PRODUCTLISTPERCUSTOMER_ID, DISCOUNT, STARTDATE, GENERALDISCOUNTLIST_ID, PRIORITY, RATIFICATIONSTARTDATE, "
			+ "RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The key comes first, so the value columns are read from index 2.
	 */
	private static final String SELECT = "select CUSTOMERWASHDISCOUNT_ID, " + VALUE_COLUMNS + " from CUSTOMERWASHDISCOUNT ";

	public PDCustomerWashDiscount()
	{
		// Twelve value columns plus the key give 13 placeholders, with the key last.
		CREATE = "insert into CUSTOMERWASHDISCOUNT (" + VALUE_COLUMNS + ", CUSTOMERWASHDISCOUNT_ID) values (" + getParams(13) + ")";
		// Each comma becomes a placeholder followed by a comma, and the last column gets its
		// placeholder after the replace; for example, A, B turns into A = ?, B = ?. The key again
		// binds last, so values serves the insert and the update alike.
		STORE = "update CUSTOMERWASHDISCOUNT set " + VALUE_COLUMNS.replace(",", " = ?,") + " = ? where CUSTOMERWASHDISCOUNT_ID = ? ";
		LOAD = SELECT + "where CUSTOMERWASHDISCOUNT_ID = ? ";
		REMOVE = "delete from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWashDiscount discount, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERWASHDISCOUNT");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Creation user and time are set only for a discount that has no creation user yet, so
		// they keep their first values across later saves.
		if (discount.getCreationUserID() <= 0)
		{
			discount.setCreationUserID(sysUserID);
			discount.setCreationTimestamp(now);
		}
		DbUtils.bind(stmt, values(discount, sysUserID, now, id));
		stmt.execute();
		// The key is set on the object only after the insert, so a failing insert leaves it unset.
		discount.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWashDiscount discount, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(discount, sysUserID, new Timestamp(System.currentTimeMillis()), discount.getID()));
		// No updated row means there is no discount with this key, which is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A missing line or general discount list, and any optional user or list id of zero or less,
	 * is written as NULL. sysUserID and now always fill the system user and timestamp columns.
	 */
	private static Object[] values(CustomerWashDiscount d, long sysUserID, Timestamp now, long id)
	{
		return new Object[] { d.getProductListPerCustomer() != null ? d.getProductListPerCustomer().getID() : null, d.getDiscount(), d.getStartDate(),
				d.getGeneralDiscountList() != null && d.getGeneralDiscountList().getID() > 0 ? Long.valueOf(d.getGeneralDiscountList().getID()) : null,
				d.getPriority(), d.getRatificationStartDate(), d.getRatificationUserID() > 0 ? Long.valueOf(d.getRatificationUserID()) : null,
				d.getRatificationTimestamp(), d.getCreationUserID() > 0 ? Long.valueOf(d.getCreationUserID()) : null, d.getCreationTimestamp(), sysUserID,
				now, id };
	}

	/** Reads the columns after the key into the discount. */
	private static void read(ResultSet rs, CustomerWashDiscount d) throws SQLException
	{
		// Index 1 holds the key, which the caller has already used.
		int col = 2;
		d.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(col++)));
		d.setDiscount(rs.getDouble(col++));
		d.setStartDate(rs.getDate(col++));
		long listID = rs.getLong(col++);
		// A NULL list column reads as 0, which leaves the discount without a general list.
		d.setGeneralDiscountList(listID > 0 ? new GeneralDiscountList(listID) : null);
		d.setPriority(rs.getInt(col++));
		d.setRatificationStartDate(rs.getDate(col++));
		d.setRatificationUserID(rs.getLong(col++));
		d.setRatificationTimestamp(rs.getTimestamp(col++));
		d.setCreationUserID(rs.getLong(col++));
		d.setCreationTimestamp(rs.getTimestamp(col++));
		d.setSystemUserID(rs.getLong(col++));
		d.setTimestamp(rs.getTimestamp(col++));
		// A blank flag marks the discount as unchanged, and storeAllCustomerWashDiscounts skips
		// such discounts.
		d.setDbFlag(' ');
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWashDiscount discount) throws Exception
	{
		// LOAD has a single placeholder, the key.
		stmt.setLong(1, discount.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, discount);
		}
		finally
		{
			// Only the result set is closed here, because the statement is passed in by the
			// caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * The condition text is appended to SELECT and must start with where. If an error is handled,
	 * the rows read so far are returned.
	 */
	private ArrayList<CustomerWashDiscount> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerWashDiscount> list = new ArrayList<CustomerWashDiscount>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerWashDiscount d = new CustomerWashDiscount(rs.getLong(1));
				read(rs, d);
				list.add(d);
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

	/** The wash discounts selected by the criteria (productListPerCustomer, startDate), by line and start date. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Criteria without conditions load every discount.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? "where " + sqlWhere : "")
					+ " order by PRODUCTLISTPERCUSTOMER_ID, STARTDATE desc");
			// Bind values are set only when a where clause was built from the criteria, because
			// otherwise the statement has no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerWashDiscount d = new CustomerWashDiscount(rs.getLong(1));
				read(rs, d);
				list.add(d);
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
		// Criteria properties are mapped to columns, and any other name gives null. A null
		// property throws NullPointerException in the String switch.
		switch (property)
		{
		case "productListPerCustomer":
			return "PRODUCTLISTPERCUSTOMER_ID";
		case "startDate":
			return "STARTDATE";
		case "discount":
			return "DISCOUNT";
		default:
			return null;
		}
	}

	/** Creates, stores or removes each discount by its flag ('I', 'U', 'D'); others are left alone. */
	@Override
	public void storeAllCustomerWashDiscounts(ArrayList customerWashDiscounts) throws ServerArchipelException
	{
		if (customerWashDiscounts == null)
			return;
		for (Object o : customerWashDiscounts)
		{
			// Each element must be a CustomerWashDiscount, or the cast fails.
			CustomerWashDiscount d = (CustomerWashDiscount) o;
			switch (d.getDbFlag())
			{
			case 'I':
				create(d);
				break;
			case 'U':
				store(d);
				break;
			case 'D':
				remove(d.getID());
				break;
			default:
				break;
			}
		}
	}

	/** Copies the wash discounts of one product list line to another and returns the copies. */
	@Override
	public List<CustomerWashDiscount> copyCustomerWashDiscount(long fromProductListPerCustomerID, long intoProductListPerCustomerID)
			throws ServerArchipelException
	{
		// Source discounts are ordered by start date, so the copies are created in that order.
		ArrayList<CustomerWashDiscount> copies = query("where PRODUCTLISTPERCUSTOMER_ID = ? order by STARTDATE ", fromProductListPerCustomerID);
		for (CustomerWashDiscount copy : copies)
		{
			// Clearing the key and the creation user makes create assign a new key and stamp the
			// current user and time as creator. The ratification columns are copied unchanged.
			copy.setID(0);
			copy.setProductListPerCustomer(new ProductListPerCustomer(intoProductListPerCustomerID));
			copy.setCreationUserID(0);
			copy.setCreationTimestamp(null);
			create(copy);
		}
		return copies;
	}
}
