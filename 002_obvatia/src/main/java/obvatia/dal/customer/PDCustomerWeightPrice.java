/*
 * Maps CustomerWeightPrice objects to rows of CUSTOMERWEIGHTPRICE and back. create and store both
 * go through bind, which writes the eleven COLUMNS values and then the row id, the order that
 * CREATE and STORE both expect. read fills an object from a SELECT row whose first column, the id,
 * the caller handles itself. loadInfo runs LOAD for one id, and getCollection runs SELECT with the
 * criteria's where clause, built from the properties that getDBColumnByProperty maps to columns.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.yn;

import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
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
 * Persistence delegate for CUSTOMERWEIGHTPRICE: the dated prices of a weighing category of a
 * customer, for soiled (SOIL = 'Y') or clean weight. A price update adds a new row from its start
 * date on; older rows stay.
 */
@Repository
public class PDCustomerWeightPrice extends PersistenceDelegate<CustomerWeightPrice> implements IPDCustomerWeightPrice
{
	/**
	 * Eleven columns that CREATE, STORE and SELECT all build on, so a column added here must also
	 * be bound in bind and read in read at the same position.
	 */
	private static final String COLUMNS = "WEIGHINGCATEGPERCUSTOMER_ID, SOIL, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, "
			+ "RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select CUSTOMERWEIGHTPRICE_ID, " + COLUMNS + " from CUSTOMERWEIGHTPRICE ";

	public PDCustomerWeightPrice()
	{
		CREATE = "insert into CUSTOMERWEIGHTPRICE (" + COLUMNS + ", CUSTOMERWEIGHTPRICE_ID) values (" + getParams(12) + ")";
		// Turns the list into assignments, e.g. "WEIGHINGCATEGPERCUSTOMER_ID, SOIL" becomes
		// "WEIGHINGCATEGPERCUSTOMER_ID = ?, SOIL = ?", and puts the id last as CREATE does, so one
		// bind serves both statements.
		STORE = "update CUSTOMERWEIGHTPRICE set " + COLUMNS.replace(",", " = ?,") + " = ? where CUSTOMERWEIGHTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ?";
		LOAD = SELECT + "where CUSTOMERWEIGHTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ? for update";
		TABLENAME = "CUSTOMERWEIGHTPRICE";
		TABLENAME_ID = "CUSTOMERWEIGHTPRICE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWeightPrice price, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERWEIGHTPRICE");
		// The creation user and time are set only when the price has no creation user yet; a price
		// that already has one keeps it.
		if (price.getCreationUserID() <= 0)
		{
			price.setCreationUserID(sysUserID);
			price.setCreationTimestamp(now());
		}
		bind(stmt, price, sysUserID, id);
		stmt.executeUpdate();
		// The id is set on the price only after the insert has run.
		price.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWeightPrice price, long sysUserID) throws Exception
	{
		bind(stmt, price, sysUserID, price.getID());
		// No row updated means the id no longer exists, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, CustomerWeightPrice price, long sysUserID, long id) throws SQLException
	{
		// A price without a weighing category gets id 0, which is passed through fk like the user
		// ids.
		long categoryID = price.getWeighingCategPercustomer() == null ? 0 : price.getWeighingCategPercustomer().getID();
		DbUtils.bind(stmt, fk(categoryID), yn(price.isSoil()), price.getPrice(), price.getStartDate(), fk(price.getCreationUserID()),
				price.getCreationTimestamp(), price.getRatificationStartDate(), fk(price.getRatificationUserID()), price.getRatificationTimestamp(),
				sysUserID, now(), id);
	}

	private static void read(ResultSet rs, CustomerWeightPrice price) throws SQLException
	{
		// Starts at column 2 because column 1, the id, is set by the caller: getCollection builds
		// the object with it, and loadInfo already has it.
		int i = 2;
		long categoryID = rs.getLong(i++);
		// getLong gives 0 for a SQL NULL, so a missing category becomes a null reference rather
		// than a category with id 0.
		price.setWeighingCategPercustomer(categoryID > 0 ? new WeighingCategoryPerCustomer(categoryID) : null);
		// Only the exact string "Y" means soiled; "N", null or anything else reads as false.
		price.setSoil("Y".equals(rs.getString(i++)));
		price.setPrice(rs.getDouble(i++));
		price.setStartDate(rs.getDate(i++));
		price.setCreationUserID(rs.getLong(i++));
		price.setCreationTimestamp(rs.getTimestamp(i++));
		price.setRatificationStartDate(rs.getDate(i++));
		price.setRatificationUserID(rs.getLong(i++));
		price.setRatificationTimestamp(rs.getTimestamp(i++));
		price.setSystemUserID(rs.getLong(i++));
		price.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWeightPrice price) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, price.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, price);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The prices matching the criteria, by weighing category, soil and start date (latest first). */
	@Override
	public ArrayList<CustomerWeightPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<CustomerWeightPrice> list = new ArrayList<CustomerWeightPrice>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// No criteria means no where clause, so every price is returned.
			String where = sc == null ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "")
					+ " order by WEIGHINGCATEGPERCUSTOMER_ID, SOIL, STARTDATE desc");
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerWeightPrice price = new CustomerWeightPrice(rs.getLong(1));
				read(rs, price);
				list.add(price);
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
		switch (property)
		{
		case "weighingCategPercustomer":
			return "WEIGHINGCATEGPERCUSTOMER_ID";
		case "soil":
			return "SOIL";
		case "startDate":
			return "STARTDATE";
		default:
			// Only these three properties can be used in criteria; any other throws, and a null
			// property throws NullPointerException at the switch.
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
