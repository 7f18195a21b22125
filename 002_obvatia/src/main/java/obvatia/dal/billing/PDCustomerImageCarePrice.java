/*
 * Reads and writes the prices a customer has for a product in a given size from a start date on.
 * create and store bind the seven value columns through bindValues, with the id first for an
 * insert and last for an update. loadInfo and getCollection read them back through read. A missing
 * customer, product or size reference is stored as NULL and comes back as null.
 * getAllCustomerImageCarePrices builds criteria from a product list entry and reuses
 * getCollection, so its rows arrive with the newest start date first.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the image care prices of a customer (table CUSTOMERIMAGECAREPRICE): the
 * price of a product in a size from the start date on; the price helper looks them up per product
 * list entry of the customer.
 */
@Repository
public class PDCustomerImageCarePrice extends PersistenceDelegate<CustomerImageCarePrice> implements IPDCustomerImageCarePrice
{
	/** Columns in read order. */
	private static final String COLUMNS = " CUSTOMERIMAGECAREPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP ";

	public PDCustomerImageCarePrice()
	{
		// Eight markers: the id at 1, then bindValues fills 2 to 8.
		CREATE = "insert into CUSTOMERIMAGECAREPRICE (CUSTOMERIMAGECAREPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		LOAD = "select" + COLUMNS + "from CUSTOMERIMAGECAREPRICE where CUSTOMERIMAGECAREPRICE_ID = ? ";
		// Seven set markers come from bindValues, then the id goes at 8.
		STORE = "update CUSTOMERIMAGECAREPRICE set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERIMAGECAREPRICE_ID = ? ";
		REMOVE = "delete from CUSTOMERIMAGECAREPRICE where CUSTOMERIMAGECAREPRICE_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerImageCarePrice po, long sysUserID) throws Exception
	{
		// The id is set on the object only once the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERIMAGECAREPRICE");
		stmt.setLong(1, id);
		bindValues(stmt, po, sysUserID, 2);
		stmt.execute();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerImageCarePrice po, long sysUserID) throws Exception
	{
		int col = bindValues(stmt, po, sysUserID, 1);
		// bindValues fills 1 to 7 and returns 8 for the id.
		stmt.setLong(col, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id, then the audit pair, from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, CustomerImageCarePrice po, long sysUserID, int col) throws SQLException
	{
		// A missing reference passes 0, and setId writes that as NULL.
		setId(stmt, col++, po.getCustomer() != null ? po.getCustomer().getID() : 0);
		setId(stmt, col++, po.getProduct() != null ? po.getProduct().getID() : 0);
		setId(stmt, col++, po.getSizeDefinition() != null ? po.getSizeDefinition().getID() : 0);
		stmt.setDate(col++, po.getStartDate());
		stmt.setDouble(col++, po.getPrice());
		stmt.setLong(col++, sysUserID);
		// This is always the time of this write, not the object's timestamp.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException
	{
		// Ids of 0 or less, such as the 0 passed for a missing product, become a NUMERIC NULL, so
		// no zero id is stored.
		if (id > 0)
			stmt.setLong(col, id);
		else
			stmt.setNull(col, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerImageCarePrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after the id. */
	private static void read(ResultSet rs, CustomerImageCarePrice po) throws SQLException
	{
		// Starts at 2 because the caller has already put the id, column 1, into the object.
		int col = 2;
		long id;
		// getLong returns 0 for NULL, so the NULLs that setId wrote turn back into null
		// references; the objects created hold only the id.
		id = rs.getLong(col++);
		po.setCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(col++);
		po.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(col++);
		po.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		po.setStartDate(rs.getDate(col++));
		po.setPrice(rs.getDouble(col++));
		po.setSystemUserID(rs.getLong(col++));
		po.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public ArrayList<CustomerImageCarePrice> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerImageCarePrice> list = new ArrayList<CustomerImageCarePrice>();
		try
		{
			// Newest start date first; rows with the same date follow id order.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from CUSTOMERIMAGECAREPRICE where 0=0 "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by STARTDATE desc, CUSTOMERIMAGECAREPRICE_ID");
			// Without a where clause there is nothing to bind.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerImageCarePrice po = new CustomerImageCarePrice(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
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

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only these five properties resolve, matched exactly; any other name, including the id,
		// throws.
		if ("customer".equals(property))
			return "CUSTOMER_ID";
		if ("product".equals(property))
			return "PRODUCT_ID";
		if ("sizeDefinition".equals(property))
			return "SIZEDEFINITION_ID";
		if ("startDate".equals(property))
			return "STARTDATE";
		if ("price".equals(property))
			return "PRICE";
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}

	/** The image care prices of the customer's product in the size of the product list entry, newest first. */
	@Override
	public ArrayList<CustomerImageCarePrice> getAllCustomerImageCarePrices(ProductListPerCustomer plcustomer) throws ServerArchipelException
	{
		// The three property names are ones getDBColumnByProperty maps. The entry's product and
		// size definition must be set, since their ids are read directly.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(plcustomer.getCustomerID()), 9);
		sc.addCondition("product", 1, Long.valueOf(plcustomer.getProduct().getID()), 9);
		sc.addCondition("sizeDefinition", 1, Long.valueOf(plcustomer.getSizeDefinition().getID()), 9);
		return getCollection(sc);
	}
}
