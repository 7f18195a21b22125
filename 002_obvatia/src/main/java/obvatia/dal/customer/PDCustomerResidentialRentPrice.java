/*
 * Stores, reads and searches a customer's residential rent prices. Each price is keyed by
 * customer, product, size definition and finishing method, and carries a start date plus creation
 * and ratification details. The constructor derives every SQL text from one COLUMNS list, so the
 * insert, the update and the select share a single column order that bind and read follow. create
 * and store both write the whole row through bind. read fills an object whose id is already set.
 * getCollection filters with selection criteria, and getDBColumnByProperty names the columns for
 * the five property names it accepts.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.now;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.bl.product.FinishingMethod;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CUSTOMERRESIDENTIALRENTPRICE (key column CUSTOMERRESIDENTALRENTPRICE_ID):
 * the dated rent prices of residential items of a customer per product, size and finishing
 * method (type of rent 9).
 */
@Repository
public class PDCustomerResidentialRentPrice extends PersistenceDelegate<CustomerResidentialRentPrice> implements IPDCustomerResidentialRentPrice
{
	/** Type of rent of the residential rent prices. */
	private static final int TYPEOFRENT_RESIDENTIAL = 9;

	/**
	 * Order matters: bind passes its values in exactly this order and read reads them from column
	 * 2 on, so adding a column means changing all three together.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, STARTDATE, CREATIONUSER_ID, "
			+ "CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The key comes first, then COLUMNS, which is why read starts at column 2.
	 */
	private static final String SELECT = "select CUSTOMERRESIDENTALRENTPRICE_ID, " + COLUMNS + " from CUSTOMERRESIDENTIALRENTPRICE ";

	public PDCustomerResidentialRentPrice()
	{
		// The 13 columns plus the key make 14 placeholders.
		CREATE = "insert into CUSTOMERRESIDENTIALRENTPRICE (" + COLUMNS + ", CUSTOMERRESIDENTALRENTPRICE_ID) values (" + getParams(14) + ")";
		// The replace puts " = ?" before every comma, and the final " = ?" covers the last column,
		// so "CUSTOMER_ID, PRODUCT_ID" becomes "CUSTOMER_ID = ?, PRODUCT_ID = ?". The key is the
		// 14th parameter, as in the insert.
		STORE = "update CUSTOMERRESIDENTIALRENTPRICE set " + COLUMNS.replace(",", " = ?,") + " = ? where CUSTOMERRESIDENTALRENTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMERRESIDENTALRENTPRICE_ID = ?";
		LOAD = SELECT + "where CUSTOMERRESIDENTALRENTPRICE_ID = ?";
		// Selects the row's user and timestamp with a row lock (for update), for the base class to
		// use.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMERRESIDENTALRENTPRICE_ID = ? for update";
		TABLENAME = "CUSTOMERRESIDENTIALRENTPRICE";
		TABLENAME_ID = "CUSTOMERRESIDENTALRENTPRICE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerResidentialRentPrice price, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERRESIDENTIALRENTPRICE");
		// The creation user and time are filled in only when no creation user is set yet, so a
		// price that already carries one keeps both values.
		if (price.getCreationUserID() <= 0)
		{
			price.setCreationUserID(sysUserID);
			price.setCreationTimestamp(now());
		}
		// The key is bound last, matching the insert's column list.
		bind(stmt, price, sysUserID, id);
		stmt.executeUpdate();
		price.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerResidentialRentPrice price, long sysUserID) throws Exception
	{
		// Binds through the same helper as create, so every column, creation and ratification data
		// included, is overwritten with the object's values.
		bind(stmt, price, sysUserID, price.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A null object gives null, leaving the foreign key column empty; otherwise its id goes
	 * through fk.
	 */
	private static Long id(obvatia.bl.PersistentObject po)
	{
		return po == null ? null : fk(po.getID());
	}

	private static void bind(PreparedStatement stmt, CustomerResidentialRentPrice price, long sysUserID, long id) throws SQLException
	{
		// SYSTEMUSER_ID takes the calling user and TIMESTAMP the current time on every write,
		// whatever the object holds.
		DbUtils.bind(stmt, id(price.getCustomer()), id(price.getProduct()), id(price.getSizeDefinition()), id(price.getFinishingMethod()),
				price.getPrice(), price.getStartDate(), fk(price.getCreationUserID()), price.getCreationTimestamp(), price.getRatificationStartDate(),
				fk(price.getRatificationUserID()), price.getRatificationTimestamp(), sysUserID, now(), id);
	}

	private static void read(ResultSet rs, CustomerResidentialRentPrice price) throws SQLException
	{
		// Starts at 2 because column 1 is the key, which the caller reads (getCollection) or which
		// is already set on the object (loadInfo).
		int i = 2;
		// Each referenced object is built from its id alone; a SQL null id reads as 0 through
		// getLong.
		price.setCustomer(new Customer(rs.getLong(i++)));
		price.setProduct(new Product(rs.getLong(i++)));
		price.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
		price.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
		price.setPrice(rs.getDouble(i++));
		price.setStartDate(rs.getDate(i++));
		price.setCreationUserID(rs.getLong(i++));
		price.setCreationTimestamp(rs.getTimestamp(i++));
		price.setRatificationStartDate(rs.getDate(i++));
		price.setRatificationUserID(rs.getLong(i++));
		price.setRatificationTimestamp(rs.getTimestamp(i++));
		price.setSystemUserID(rs.getLong(i++));
		price.setTimestamp(rs.getTimestamp(i++));
		// Not a column: every row of this table is residential, so the type of rent is set from
		// the constant.
		price.setTypeOfRent(TYPEOFRENT_RESIDENTIAL);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerResidentialRentPrice price) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The statement is the LOAD text, whose one parameter is the key.
			stmt.setLong(1, price.getID());
			rs = stmt.executeQuery();
			// An empty result raises NO_DATA_FOUND to the caller instead of leaving the object
			// half filled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, price);
		}
		finally
		{
			// Only the result set is closed here, because the statement is passed in by the
			// caller.
			DbUtils.close(rs);
		}
	}

	/** The prices matching the criteria, by product, size, finishing method and start date (latest first). */
	@Override
	public ArrayList<CustomerResidentialRentPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<CustomerResidentialRentPrice> list = new ArrayList<CustomerResidentialRentPrice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A null criteria object, or criteria that yield no where text, lists every row.
			String where = sc == null ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "")
					+ " order by PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE desc");
			// Variables are bound only when a where clause was added, since otherwise the
			// statement has no placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerResidentialRentPrice price = new CustomerResidentialRentPrice(rs.getLong(1));
				read(rs, price);
				list.add(price);
			}
		}
		catch (Exception e)
		{
			// Failures go to the handler; if the handler returns, the rows read so far are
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
		switch (property)
		{
		case "customer":
			return "CUSTOMER_ID";
		case "product":
			return "PRODUCT_ID";
		case "sizeDefinition":
			return "SIZEDEFINITION_ID";
		case "finishingMethod":
			return "FINISHINGMETHOD_ID";
		case "startDate":
			return "STARTDATE";
		default:
			// Any other property, such as price, cannot be used in criteria here.
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
