/*
 * Maps ResidualValueLostCustomer objects to rows of RESIDUALVALUELOSTCUSTOMER. The constructor
 * fills the inherited SQL fields. create and store bind their statement through bind, in the
 * column order those strings fix. Reads turn each row into an Object array that toRecord converts,
 * both for a single load and for getCollection, whose SelectionCriteria properties
 * getDBColumnByProperty maps to columns. Per customer, all rows can be deleted together or their
 * residual values summed.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toDouble;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ResidualValueLostCustomer;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for RESIDUALVALUELOSTCUSTOMER: per garment in circulation at a lost
 * customer its replacement price and residual value percentage on the lost date; the customer is
 * invoiced the sum of the residual values and the garments are ragged afterwards.
 */
@Repository
public class PDResidualValueLostCustomer extends PersistenceDelegate<ResidualValueLostCustomer> implements IPDResidualValueLostCustomer
{
	/**
	 * The order here is the bind order of bind, and the ID comes last in both CREATE and STORE, so
	 * one bind routine serves insert and update.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, UNIQUEITEM_ID, RESIDUALVALUEPERCENTAGE, PRICE, SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select RESIDUALVALUELOSTCUSTOMER_ID, " + COLUMNS + " from RESIDUALVALUELOSTCUSTOMER ";

	public PDResidualValueLostCustomer()
	{
		// Seven parameters: the six COLUMNS followed by the ID, matching the argument order in
		// bind.
		CREATE = "insert into RESIDUALVALUELOSTCUSTOMER (" + COLUMNS + ", RESIDUALVALUELOSTCUSTOMER_ID) values (" + getParams(7) + ")";
		// The replace turns "CUSTOMER_ID, UNIQUEITEM_ID, …, TIMESTAMP" into "CUSTOMER_ID = ?,
		// UNIQUEITEM_ID = ?, …, TIMESTAMP", and the appended " = ?" completes the last column, so
		// all six columns are set and the ID binds last.
		STORE = "update RESIDUALVALUELOSTCUSTOMER set " + COLUMNS.replace(",", " = ?,") + " = ? where RESIDUALVALUELOSTCUSTOMER_ID = ?";
		REMOVE = "delete from RESIDUALVALUELOSTCUSTOMER where RESIDUALVALUELOSTCUSTOMER_ID = ?";
		LOAD = SELECT + "where RESIDUALVALUELOSTCUSTOMER_ID = ?";
		TABLENAME = "RESIDUALVALUELOSTCUSTOMER";
		TABLENAME_ID = "RESIDUALVALUELOSTCUSTOMER_ID";
	}

	private static void bind(PreparedStatement stmt, ResidualValueLostCustomer o, long sysUserID, long id) throws SQLException
	{
		// An unset customer or unique item is bound as null, and TIMESTAMP always gets the current
		// time rather than the object's own timestamp.
		DbUtils.bind(stmt, o.getCustomer() == null ? null : fk(o.getCustomer().getID()), o.getUniqueItem() == null ? null : fk(o.getUniqueItem().getID()),
				o.getResidualValuePercentage(), o.getPrice(), sysUserID, now(), id);
	}

	@Override
	public long create(PreparedStatement stmt, ResidualValueLostCustomer o, long sysUserID) throws Exception
	{
		// The ID is fetched before binding because it is the last parameter; the object only
		// receives it after the insert ran.
		long id = getTableNextID(Transaction.getConnection(), "RESIDUALVALUELOSTCUSTOMER");
		bind(stmt, o, sysUserID, id);
		stmt.executeUpdate();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidualValueLostCustomer o, long sysUserID) throws Exception
	{
		bind(stmt, o, sysUserID, o.getID());
		// Zero updated rows means no row has this ID, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * r holds the ID followed by the COLUMNS values in order; customer and unique item become
	 * objects carrying only their ID.
	 */
	private static ResidualValueLostCustomer toRecord(Object[] r)
	{
		ResidualValueLostCustomer o = new ResidualValueLostCustomer(toLong(r[0]));
		o.setCustomer(new Customer(toLong(r[1])));
		o.setUniqueItem(new UniqueItemNonPool(toLong(r[2])));
		o.setResidualValuePercentage(toDouble(r[3]));
		o.setPrice(toDouble(r[4]));
		o.setSystemUserID(toLong(r[5]));
		o.setTimestamp(toTimestamp(r[6]));
		return o;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidualValueLostCustomer o) throws Exception
	{
		// LOAD is run through rows with the object's ID; the passed statement is not used here.
		ArrayList<Object[]> found = rows(LOAD, o.getID());
		if (found.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Fields are copied from a fresh record onto o, so the caller's instance is filled in
		// place.
		ResidualValueLostCustomer from = toRecord(found.get(0));
		o.setCustomer(from.getCustomer());
		o.setUniqueItem(from.getUniqueItem());
		o.setResidualValuePercentage(from.getResidualValuePercentage());
		o.setPrice(from.getPrice());
		o.setSystemUserID(from.getSystemUserID());
		o.setTimestamp(from.getTimestamp());
	}

	@Override
	public ArrayList<ResidualValueLostCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<ResidualValueLostCustomer> list = new ArrayList<ResidualValueLostCustomer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String where = sc == null ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by RESIDUALVALUELOSTCUSTOMER_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// getLong reads a NULL customer or unique item as 0, so toRecord then builds objects
			// with ID 0 for them.
			while (rs.next())
				list.add(toRecord(new Object[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getDouble(4), rs.getDouble(5), rs.getLong(6),
						rs.getTimestamp(7) }));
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
		// Only customer and uniqueItem can be used in criteria; any other property throws.
		switch (property)
		{
		case "customer":
			return "CUSTOMER_ID";
		case "uniqueItem":
			return "UNIQUEITEM_ID";
		default:
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	@Override
	public void deleteRecordsForCustomer(long customerID) throws ServerArchipelException
	{
		execute("delete from RESIDUALVALUELOSTCUSTOMER where CUSTOMER_ID = ?", customerID);
	}

	/**
	 * The customer's total residual value: per garment its replacement price times its residual
	 * value percentage / 100, rounded to the decimals, summed and rounded again.
	 */
	@Override
	public double getCustomerResidualValue(long customerID, int decimals) throws ServerArchipelException
	{
		// Each garment is rounded before summing, so the total equals the sum of the rounded
		// amounts: price 12.35 at 33 % gives 4.0755, rounded to 2 decimals 4.08. A customer with
		// no rows gives 0.
		double total = 0;
		for (Object[] r : rows("select PRICE, RESIDUALVALUEPERCENTAGE from RESIDUALVALUELOSTCUSTOMER where CUSTOMER_ID = ?", customerID))
			total += ABSUtil.round(toDouble(r[0]) * toDouble(r[1]) / 100, decimals);
		return ABSUtil.round(total, decimals);
	}
}
