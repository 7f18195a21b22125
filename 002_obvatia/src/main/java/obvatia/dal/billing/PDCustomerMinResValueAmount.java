/*
 * Reads and writes minimum residual value amounts, each tied to an optional customer product list
 * entry and a start date. The constructor sets the four SQL statements; create takes a new id from
 * getTableNextID and store updates by id, and both share bindValues so the value column order
 * stays in one place. read fills every column after the id and serves both loadInfo for a single
 * row and getCollection, which adds an optional where clause built from selection criteria.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerMinResValueAmount;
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

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the minimum residual value amounts of a product list entry of a customer
 * (table CUSTOMERMINRESVALUEAMOUNT): the amount (the price of the generic price) from the start
 * date on.
 */
@Repository
public class PDCustomerMinResValueAmount extends PersistenceDelegate<CustomerMinResValueAmount> implements IPDCustomerMinResValueAmount
{
	/** Columns in read order. */
	private static final String COLUMNS = " CUSTOMERMINRESVALUEAMOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP ";

	public PDCustomerMinResValueAmount()
	{
		CREATE = "insert into CUSTOMERMINRESVALUEAMOUNT (CUSTOMERMINRESVALUEAMOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select" + COLUMNS + "from CUSTOMERMINRESVALUEAMOUNT where CUSTOMERMINRESVALUEAMOUNT_ID = ? ";
		STORE = "update CUSTOMERMINRESVALUEAMOUNT set PRODUCTLISTPERCUSTOMER_ID = ?, STARTDATE = ?, AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERMINRESVALUEAMOUNT_ID = ? ";
		REMOVE = "delete from CUSTOMERMINRESVALUEAMOUNT where CUSTOMERMINRESVALUEAMOUNT_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerMinResValueAmount po, long sysUserID) throws Exception
	{
		// The id is fetched before the insert and set on po only after execute returns, so a
		// failed insert leaves po's id unchanged.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERMINRESVALUEAMOUNT");
		stmt.setLong(1, id);
		bindValues(stmt, po, sysUserID, 2);
		stmt.execute();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerMinResValueAmount po, long sysUserID) throws Exception
	{
		// Here bindValues fills indexes 1 to 5 and returns 6, the placeholder of the where id; in
		// create the id takes index 1 and the values 2 to 6.
		int col = bindValues(stmt, po, sysUserID, 1);
		stmt.setLong(col, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id, then the audit pair, from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, CustomerMinResValueAmount po, long sysUserID, int col) throws SQLException
	{
		// A missing product list entry becomes 0, which setId writes as SQL NULL.
		setId(stmt, col++, po.getProductListPerCustomer() != null ? po.getProductListPerCustomer().getID() : 0);
		stmt.setDate(col++, po.getStartDate());
		stmt.setDouble(col++, po.getPrice());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException
	{
		// Zero or negative ids are stored as NULL rather than as a number.
		if (id > 0)
			stmt.setLong(col, id);
		else
			stmt.setNull(col, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerMinResValueAmount po) throws Exception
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
	private static void read(ResultSet rs, CustomerMinResValueAmount po) throws SQLException
	{
		// Index 1 is skipped because the caller already holds the id, either on po or from
		// constructing it.
		int col = 2;
		long id;
		id = rs.getLong(col++);
		// getLong returns 0 for NULL, so both a NULL and a zero id read back as no product list
		// entry.
		po.setProductListPerCustomer(id > 0 ? new ProductListPerCustomer(id) : null);
		po.setStartDate(rs.getDate(col++));
		po.setPrice(rs.getDouble(col++));
		po.setSystemUserID(rs.getLong(col++));
		po.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public ArrayList<CustomerMinResValueAmount> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerMinResValueAmount> list = new ArrayList<CustomerMinResValueAmount>();
		try
		{
			// where 0=0 lets the optional condition always be appended with and; rows come newest
			// start date first, then by id.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from CUSTOMERMINRESVALUEAMOUNT where 0=0 "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by STARTDATE desc, CUSTOMERMINRESVALUEAMOUNT_ID");
			// Variables are bound only when a where clause was built, since otherwise the
			// statement has no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerMinResValueAmount po = new CustomerMinResValueAmount(rs.getLong(1));
				read(rs, po);
				list.add(po);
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
		if ("productListPerCustomer".equals(property))
			return "PRODUCTLISTPERCUSTOMER_ID";
		if ("startDate".equals(property))
			return "STARTDATE";
		if ("price".equals(property))
			return "AMOUNT";
		// Any property outside these three has no column here and is rejected.
		throw new IllegalArgumentException("Wrong column property name : " + property);
	}
}
