/*
 * Maps rows of STANDARDINVENTORY to StandardInventory lines, each linking a wearer function to a
 * product with a dispense credit and a put-in-use quantity. CREATE, STORE and LOAD share one
 * column layout that bind writes and fill reads by index. The wearer-function queries all start
 * from getStdInventories, which loads the lines with selectBound and then looks up each product's
 * code. getStdInventoryWFTotal filters that list, and loadAll adds default prices through
 * pdDefaultWearerInvPrice. The two createGDTransactions methods read wearer data and hand it to
 * gdTransaction, which builds one GDTransaction per wearer row and persists it through
 * pdGDTransaction.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;

import java.util.List;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the standard inventory of wearer functions (table STANDARDINVENTORY):
 * per product the credit a wearer of the function can take from a dispenser and the quantity put
 * in use; its default prices are in DEFAULTWEARERINVPRICE.
 */
@Repository
public class PDStandardInventory extends PersistenceDelegate<StandardInventory> implements IPDStandardInventory
{
	/**
	 * Through replace, this list becomes the SI.-prefixed select list and the "COLUMN = ?" set
	 * list of STORE.
	 */
	private static final String COLUMNS = "WEARERFUNCTION_ID, PRODUCT_ID, DISPENSECREDIT, PUTINUSE";

	private static final String SELECT = "select SI.STANDARDINVENTORY_ID, SI." + COLUMNS.replace(", ", ", SI.") + ", SI.SYSTEMUSER_ID, SI.TIMESTAMP from STANDARDINVENTORY SI ";

	public PDStandardInventory()
	{
		// Seven placeholders: the ID at 1, then the six values that bind writes from 2 to 7.
		CREATE = "insert into STANDARDINVENTORY (STANDARDINVENTORY_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update STANDARDINVENTORY set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STANDARDINVENTORY_ID = ?";
		LOAD = SELECT + "where SI.STANDARDINVENTORY_ID = ?";
		REMOVE = "delete from STANDARDINVENTORY where STANDARDINVENTORY_ID = ?";
		TABLENAME = "STANDARDINVENTORY";
		TABLENAME_ID = "STANDARDINVENTORY_ID";
	}

	/**
	 * A missing link, or one whose ID is 0 or negative, is stored as SQL NULL rather than as that
	 * number. bind returns the next index, so in store the ID lands at 7.
	 */
	private int bind(PreparedStatement stmt, int i, StandardInventory o, long sysUserID) throws SQLException
	{
		if (o.getWearerFunction() == null || o.getWearerFunction().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getWearerFunction().getID());
		if (o.getProduct() == null || o.getProduct().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getProduct().getID());
		stmt.setInt(i++, o.getDispenseCredit());
		stmt.setInt(i++, o.getPutInUse());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	private static void fill(ResultSet rs, StandardInventory o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		// getLong returns 0 for NULL, so wasNull is what tells an absent link from ID 0. A present
		// link becomes a WearerFunction or Product holding only its ID.
		o.setWearerFunction(rs.wasNull() ? null : new WearerFunction(id));
		id = rs.getLong(i++);
		o.setProduct(rs.wasNull() ? null : new Product(id));
		// A NULL credit or put-in-use quantity reads as 0 through getInt.
		o.setDispenseCredit(rs.getInt(i++));
		o.setPutInUse(rs.getInt(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, StandardInventory o, long sysUserID) throws Exception
	{
		// The object receives the new ID only after the insert has executed.
		long id = getTableNextID(Transaction.getConnection(), "STANDARDINVENTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StandardInventory o, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		// No updated row means the ID does not exist, reported with the NO_DATA_FOUND vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StandardInventory o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, o);
		}
		finally
		{
			// The statement came from the caller, so only the result set is closed here.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<StandardInventory> select(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<StandardInventory> list = new ArrayList<StandardInventory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where 0 = 0" lets an optional criteria condition follow with " and ". A null or
			// blank condition lists every row, ordered by ID.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by SI.STANDARDINVENTORY_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				StandardInventory o = new StandardInventory();
				fill(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// If handle returns instead of throwing, the lines read so far are returned.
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
		// Only product and wearerFunction can be filtered through criteria; any other name throws
		// IllegalArgumentException.
		switch (property)
		{
			case "product":
				return "SI.PRODUCT_ID";
			case "wearerFunction":
				return "SI.WEARERFUNCTION_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The standard inventory lines of the wearer function, with their product codes, in product code order. */
	@Override
	public ArrayList getStdInventories(long wearerFunctionID) throws ServerArchipelException
	{
		// The list comes back in STANDARDINVENTORY_ID order. Each line with a product then costs
		// one more query, and the code is set on the Product object that fill created. If no
		// PRODUCT row exists, the loop body never runs and the code stays as it was.
		ArrayList<StandardInventory> list = selectBound("SI.WEARERFUNCTION_ID = ? order by SI.STANDARDINVENTORY_ID", wearerFunctionID);
		for (StandardInventory si : list)
			if (si.getProduct() != null)
				for (Object[] r : rows("select CODE from PRODUCT where PRODUCT_ID = ?", si.getProduct().getID()))
					si.getProduct().setCode(r[0] == null ? null : r[0].toString());
		return list;
	}

	/** As getStdInventories: the lines written to a dispenser's initial upload. */
	@Override
	public ArrayList getStdInventoriesForInitialUpload(long wearerFunctionID) throws ServerArchipelException
	{
		// Returns exactly what getStdInventories returns for the same function.
		return getStdInventories(wearerFunctionID);
	}

	/** The lines of the wearer function with a quantity put in use (the ones charged as rent). */
	@Override
	public ArrayList getStdInventoryWFTotal(long wearerFunctionID) throws ServerArchipelException
	{
		ArrayList<StandardInventory> list = getStdInventories(wearerFunctionID);
		// Lines with a put-in-use of 0 or less are dropped. Lines with 0 and 2 leave only the line
		// with 2.
		list.removeIf(si -> si.getPutInUse() <= 0);
		return list;
	}

	/** The lines of the wearer function; minimal: without their default prices. */
	@Override
	public ArrayList loadAll(long wearerFunctionID, boolean minimal) throws ServerArchipelException
	{
		// When minimal is false, each line costs one pdDefaultWearerInvPrice.loadAll call keyed by
		// the line's own ID.
		ArrayList<StandardInventory> list = getStdInventories(wearerFunctionID);
		if (!minimal)
			for (StandardInventory si : list)
				si.setDefaultPrices(pdDefaultWearerInvPrice.loadAll(si.getID()));
		return list;
	}

	/** The standard inventory lines of the wearer functions of the customers, for the route assistant. */
	@Override
	public ArrayList getAllStandardInventoryForRA(List<Long> customerIDs) throws ServerArchipelException
	{
		// Returning early avoids the query for a null or empty list, whose "in ()" would not be
		// valid SQL.
		if (customerIDs == null || customerIDs.isEmpty())
			return new ArrayList();
		// getParams builds one placeholder per customer ID, e.g. three for three IDs, and toArray
		// binds them in the same order. Lines are grouped by wearer function.
		return selectBound("SI.WEARERFUNCTION_ID in (select WF.WEARERFUNCTION_ID from WEARERFUNCTION WF where WF.CUSTOMER_ID in (" + getParams(customerIDs.size())
				+ ")) order by SI.WEARERFUNCTION_ID, SI.STANDARDINVENTORY_ID", customerIDs.toArray());
	}

	/**
	 * A dispenser transaction of the type (value) for the line's product for every wearer of the
	 * customer with the wearer function of the line (its code), at the wearer's dispenser.
	 */
	@Override
	public void createGDTransactionsForWearerFunction(StandardInventory si, long customerID, String functionCode, int type) throws ServerArchipelException
	{
		// The join yields one row per wearer employment with this line's function, so a wearer
		// with two such employments gets two transactions. The left join keeps wearers without a
		// dispenser, whose code stays null. A null wearer number becomes 0.
		for (Object[] r : rows("select W.WEARERNUMBER, W.FULLNAME, GD.CODE from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID "
				+ "join STANDARDINVENTORY SI on SI.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID left join GARMENTDISPENSER GD on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID "
				+ "where W.CUSTOMER_ID = ? and SI.STANDARDINVENTORY_ID = ? order by W.WEARERNUMBER", customerID, si.getID()))
			gdTransaction(si, customerID, functionCode, type, r[0] == null ? 0 : ((Number) r[0]).intValue(), r[1], r[2], Boolean.FALSE);
	}

	/** As createGDTransactionsForWearerFunction for the dummy pool wearer of a Unimat dispenser (one transaction). */
	@Override
	public void createGDTransactionsForWearerFunctionUNIMAT(long customerID, String functionCode, long dummyForPoolWearerID, int type, StandardInventory si)
			throws ServerArchipelException
	{
		// If the dummy wearer does not exist, a transaction is still created, with wearer number 0
		// and no name. No dispenser code is passed.
		java.util.List<Object[]> r = rows("select W.WEARERNUMBER, W.FULLNAME from WEARER W where W.WEARER_ID = ?", dummyForPoolWearerID);
		gdTransaction(si, customerID, functionCode, type, r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).intValue(), r.isEmpty() ? null : r.get(0)[1], null,
				Boolean.TRUE);
	}

	/**
	 * Builds and persists one GDTransaction. The credit is the line's dispense credit, the dummy
	 * flag is stored as passed, and the product code and description are read fresh from PRODUCT.
	 */
	private void gdTransaction(StandardInventory si, long customerID, String functionCode, int type, int wearerNumber, Object wearerName, Object dispenserCode,
			Boolean dummyForPool) throws ServerArchipelException
	{
		GDTransaction g = new GDTransaction();
		g.setCustomer(new Customer(customerID));
		g.setGdTransactionType(type);
		g.setFunctionCode(functionCode);
		g.setWearerNumber(wearerNumber);
		g.setWearerName(wearerName == null ? null : wearerName.toString());
		g.setGarmentDispenserCode(dispenserCode == null ? null : dispenserCode.toString());
		g.setCredit(si.getDispenseCredit());
		g.setDummyForPool(dummyForPool);
		if (si.getProduct() != null)
			for (Object[] p : rows("select CODE, SHORTDESCRIPTION from PRODUCT where PRODUCT_ID = ?", si.getProduct().getID()))
			{
				g.setProductCode(p[0] == null ? null : p[0].toString());
				g.setProductDescription(p[1] == null ? null : p[1].toString());
			}
		// The status ID is looked up anew for every transaction, with the session's locale.
		g.setStatus(new Status(AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale())));
		pdGDTransaction.create(g);
	}

	/**
	 * These collaborators are used by loadAll for default prices and by gdTransaction to persist
	 * transactions.
	 */
	private IPDDefaultWearerInvPrice pdDefaultWearerInvPrice;
	private IPDGDTransaction pdGDTransaction;


	/**
	 * Returns the first column of the first row as a long, or 0 for no row or a null value.
	 */
	private long number(String sql, Object... params) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	/**
	 * Returns the rows changed, or 0 when handle returns after a failure.
	 */
	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The rows of the condition (SELECT layout) with its values bound. */
	private ArrayList<StandardInventory> selectBound(String condition, Object... params) throws ServerArchipelException
	{
		ArrayList<StandardInventory> list = new ArrayList<StandardInventory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The condition follows "where" verbatim, so callers add their own ordering. The
			// parameters bind in the order given.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				StandardInventory o = new StandardInventory();
				fill(rs, o);
				list.add(o);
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
}
