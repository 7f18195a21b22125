/*
 * Reads and writes the dated PLPCSERVICECOSTSPRICE rows of a product list entry. There are two row
 * mappers over the COLUMNS positions: fill reads a JDBC ResultSet for loadInfo and getCollection,
 * and read maps the Object[] rows from SqlRows for getActualPrice. create and store bind onto a
 * statement passed in, with the id first on insert and last on update. getActualPrice picks, for
 * one entry and one cost type, the row with the latest start on or before a given date.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PLPCSERVICECOSTSPRICE: the dated service cost prices of one product of a
 * customer's product list, per service cost type (0 logistic, 1 cost of goods). They go before the
 * customer's own service cost prices.
 */
@Repository
public class PDPlpcServiceCostsPrice extends PersistenceDelegate<PlpcServiceCostsPrice> implements IPDPlpcServiceCostsPrice
{
	/**
	 * The trailing space lets "from" follow directly in LOAD and in both queries; the positions of
	 * these seven names are the ones fill and read use.
	 */
	private static final String COLUMNS = "PLPCSERVICECOSTSPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, SERVICECOSTTYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ";

	public PDPlpcServiceCostsPrice()
	{
		TABLENAME = "PLPCSERVICECOSTSPRICE";
		TABLENAME_ID = "PLPCSERVICECOSTSPRICE_ID";
		// getParams(7) must match the seven names in COLUMNS; create binds the id first in that
		// order.
		CREATE = "insert into PLPCSERVICECOSTSPRICE (" + COLUMNS + ") values (" + getParams(7) + ")";
		LOAD = "select " + COLUMNS + "from PLPCSERVICECOSTSPRICE where PLPCSERVICECOSTSPRICE_ID = ? ";
		// The id is the last placeholder, which matches the order in which store binds.
		STORE = "update PLPCSERVICECOSTSPRICE set PRODUCTLISTPERCUSTOMER_ID = ?, SERVICECOSTTYPE = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PLPCSERVICECOSTSPRICE_ID = ? ";
		REMOVE = "delete from PLPCSERVICECOSTSPRICE where PLPCSERVICECOSTSPRICE_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, PlpcServiceCostsPrice price, long sysUserID) throws Exception
	{
		// A new id is always drawn, whatever id the object already holds.
		long id = getTableNextID(Transaction.getConnection(), "PLPCSERVICECOSTSPRICE");
		DbUtils.bind(stmt, id, price.getProductListPerCustomerID(), price.getServiceCostType(), price.getPrice(), price.getStartDate(), sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		price.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PlpcServiceCostsPrice price, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, price.getProductListPerCustomerID(), price.getServiceCostType(), price.getPrice(), price.getStartDate(), sysUserID,
				new Timestamp(System.currentTimeMillis()), price.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlpcServiceCostsPrice price) throws Exception
	{
		// The parameter is set before the try block; only the result set is closed here, because
		// the statement belongs to the caller.
		stmt.setLong(1, price.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// fill starts at column 2, since the object already carries its id.
			fill(rs, price);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private static void fill(ResultSet rs, PlpcServiceCostsPrice price) throws SQLException
	{
		price.setProductListPerCustomerID(rs.getLong(2));
		price.setServiceCostType(rs.getInt(3));
		price.setPrice(rs.getDouble(4));
		price.setStartDate(rs.getDate(5));
		price.setSystemUserID(rs.getLong(6));
		price.setTimestamp(rs.getTimestamp(7));
	}

	private static PlpcServiceCostsPrice read(Object[] row)
	{
		PlpcServiceCostsPrice price = new PlpcServiceCostsPrice(SqlRows.toLong(row[0]));
		price.setProductListPerCustomerID(SqlRows.toLong(row[1]));
		price.setServiceCostType(SqlRows.toInt(row[2]));
		price.setPrice(SqlRows.toDouble(row[3]));
		price.setStartDate(SqlRows.toDate(row[4]));
		price.setSystemUserID(SqlRows.toLong(row[5]));
		price.setTimestamp(SqlRows.toTimestamp(row[6]));
		return price;
	}

	/**
	 * The price of the type (0 logistic, 1 cost of goods) of the product list entry that holds on the
	 * date (the latest started on or before it); null when none.
	 */
	@Override
	public PlpcServiceCostsPrice getActualPrice(long plpcID, Date endDate, int type) throws ServerArchipelException
	{
		// The descending sort puts the latest qualifying start first. For example, with rows
		// starting on day 10 and day 40 and endDate on day 25, only the day-10 row matches, and it
		// is returned.
		ArrayList<Object[]> rows = SqlRows.rows("select " + COLUMNS + "from PLPCSERVICECOSTSPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and SERVICECOSTTYPE = ? "
				+ "and STARTDATE <= ? order by STARTDATE desc", plpcID, type, endDate);
		// Only the first row is used; any older prices that are also fetched are ignored.
		return rows.isEmpty() ? null : read(rows.get(0));
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A where clause of only blanks is treated like none, both here and in the binding
			// check below, so the two tests must stay in step.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + "from PLPCSERVICECOSTSPRICE "
					+ (where == null || where.trim().length() == 0 ? "" : "where " + where) + " order by PRODUCTLISTPERCUSTOMER_ID, SERVICECOSTTYPE, STARTDATE");
			if (where != null && where.trim().length() > 0)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PlpcServiceCostsPrice price = new PlpcServiceCostsPrice(rs.getLong(1));
				fill(rs, price);
				list.add(price);
			}
		}
		catch (Exception e)
		{
			// Errors go to the handler; the rows read before the failure are the ones in the
			// returned list.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
