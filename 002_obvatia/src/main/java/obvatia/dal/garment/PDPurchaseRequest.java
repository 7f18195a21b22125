/*
 * Maps PurchaseRequest objects to PURCHASEREQUEST rows and back. The constructor fills the
 * inherited SQL fields from one COLUMNS list, so the insert, update and select share a column
 * order that bind writes and fill reads. create, store and loadInfo receive statements laid out by
 * those strings. Lists and bulk deletes turn selection criteria into a where clause whose columns
 * come from getDBColumnByProperty, and deleteRecords clears allocations before the requests they
 * point to. setLockAndGetUpdateInfo replaces the inherited lock query, and that setting stays on
 * this instance for later calls.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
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
 * Persistence delegate for purchase requests (table PURCHASEREQUEST): what the purchase request
 * run proposes to order of an item for a stock room, from which supplier, for stock or for direct
 * issue, and when it is needed; the reservations it covers are in PURCHASEREQUESTALLOCATION.
 */
@Repository
public class PDPurchaseRequest extends PersistenceDelegate<PurchaseRequest> implements IPDPurchaseRequest
{
	/**
	 * Eighteen data columns. Their order here is the order in which bind sets values and fill
	 * reads them, so a column added here must be added to both at the same position.
	 */
	private static final String COLUMNS = "REQUESTEDGRADE_ID, STOCKROOM_ID, CUSTOMER_ID, PRODUCT_ID, SUPPLIER_ID, SUPPLIERPRODUCT_ID, SIZEDEFINITION_ID, PRIORITY, REQUESTEDSTOCK, REQUESTEDDIRECTISSUE, REQUESTEDDATE, CALCULATEDORDER, QUANTITYORDER, EXPECTEDDELIVERYDATE, PURCHASEPRICE, BESTPRICE, BESTTERMS, REQUESTTYPE";

	/**
	 * The replace puts the PR. alias before every column after the first, which gets it from the
	 * literal. A row thus holds the key at 1, the data columns at 2 to 19, the user at 20 and the
	 * timestamp at 21.
	 */
	private static final String SELECT = "select PR.PURCHASEREQUEST_ID, PR." + COLUMNS.replace(", ", ", PR.") + ", PR.SYSTEMUSER_ID, PR.TIMESTAMP from PURCHASEREQUEST PR ";

	public PDPurchaseRequest()
	{
		// 21 markers: the key, the 18 data columns, the user and the timestamp. The count does not
		// follow COLUMNS by itself and must be changed with it.
		CREATE = "insert into PURCHASEREQUEST (PURCHASEREQUEST_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(21) + ")";
		// The replace turns "A, B" into "A = ?, B", and the appended " = ?" covers the last
		// column. That gives 20 set markers, with the key as the 21st.
		STORE = "update PURCHASEREQUEST set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEREQUEST_ID = ?";
		LOAD = SELECT + "where PR.PURCHASEREQUEST_ID = ?";
		REMOVE = "delete from PURCHASEREQUEST where PURCHASEREQUEST_ID = ?";
		TABLENAME = "PURCHASEREQUEST";
		TABLENAME_ID = "PURCHASEREQUEST_ID";
		// Locking is on by default. LOCK is a compile-time constant, so its declaration at the end
		// of the class does not leave it null here.
		LOCK_AND_GET_UPD_INFO = LOCK;
	}

	/**
	 * Binds the 20 values shared by insert and update, starting at index i, and returns the index
	 * after the last (21 when started at 1). A reference that is null or has an id of zero or less
	 * is bound as SQL NULL, so an object not yet saved leaves its key column empty.
	 */
	private int bind(PreparedStatement stmt, int i, PurchaseRequest o, long sysUserID) throws SQLException
	{
		if (o.getRequestedGrade() == null || o.getRequestedGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getRequestedGrade().getID());
		if (o.getStockRoom() == null || o.getStockRoom().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getStockRoom().getID());
		if (o.getCustomer() == null || o.getCustomer().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getCustomer().getID());
		if (o.getProduct() == null || o.getProduct().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getProduct().getID());
		if (o.getSupplier() == null || o.getSupplier().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getSupplier().getID());
		if (o.getSupplierProduct() == null || o.getSupplierProduct().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getSupplierProduct().getID());
		if (o.getSizeDefinition() == null || o.getSizeDefinition().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getSizeDefinition().getID());
		stmt.setInt(i++, o.getPriority());
		stmt.setLong(i++, o.getRequestedStock());
		stmt.setLong(i++, o.getRequestedDirectIssue());
		stmt.setDate(i++, o.getRequestedDate());
		stmt.setLong(i++, o.getCalculatedOrder());
		stmt.setLong(i++, o.getQuantityOrder());
		stmt.setDate(i++, o.getExpectedDeliveryDate());
		stmt.setDouble(i++, o.getPurchasePrice());
		// Flags are stored as Y or N. fill treats anything but Y as false, null included.
		stmt.setString(i++, o.isBestPrice() ? "Y" : "N");
		stmt.setString(i++, o.isBestTerms() ? "Y" : "N");
		stmt.setInt(i++, o.getRequestType());
		stmt.setLong(i++, sysUserID);
		// The row gets the time of this write, not the timestamp held by the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * Reads a row in the SELECT column order. Each reference is rebuilt as a new object holding
	 * only its id. Calling wasNull after getLong is what tells a NULL key from 0, and a NULL gives
	 * a null reference.
	 */
	private static void fill(ResultSet rs, PurchaseRequest o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		o.setRequestedGrade(rs.wasNull() ? null : new QualityGrade(id));
		id = rs.getLong(i++);
		o.setStockRoom(rs.wasNull() ? null : new StockRoom(id));
		id = rs.getLong(i++);
		o.setCustomer(rs.wasNull() ? null : new Customer(id));
		id = rs.getLong(i++);
		o.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(i++);
		o.setSupplier(rs.wasNull() ? null : new Supplier(id));
		id = rs.getLong(i++);
		o.setSupplierProduct(rs.wasNull() ? null : new SupplierProduct(id));
		id = rs.getLong(i++);
		o.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		o.setPriority(rs.getInt(i++));
		o.setRequestedStock(rs.getLong(i++));
		o.setRequestedDirectIssue(rs.getLong(i++));
		o.setRequestedDate(rs.getDate(i++));
		o.setCalculatedOrder(rs.getLong(i++));
		o.setQuantityOrder(rs.getLong(i++));
		o.setExpectedDeliveryDate(rs.getDate(i++));
		o.setPurchasePrice(rs.getDouble(i++));
		o.setBestPrice("Y".equals(rs.getString(i++)));
		o.setBestTerms("Y".equals(rs.getString(i++)));
		o.setRequestType(rs.getInt(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	/**
	 * The key comes from getTableNextID on the transaction's connection and fills marker 1; the
	 * data fills markers 2 to 21. The id is put on the object only after the insert has run, so a
	 * failing insert leaves the object unchanged.
	 */
	@Override
	public long create(PreparedStatement stmt, PurchaseRequest o, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "PURCHASEREQUEST");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseRequest o, long sysUserID) throws Exception
	{
		// bind started at 1 returns 21, the marker of the where key. An update that hits no row,
		// such as one for a deleted request, raises an SQLException carrying NO_DATA_FOUND.
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseRequest o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing key ends in the same NO_DATA_FOUND error as store. Only the first row is
			// read.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, o);
		}
		finally
		{
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<PurchaseRequest> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null or blank where clause selects every row. "where 0 = 0" lets an optional filter be
		// added with "and". Variables are bound only when a filter exists, because without one the
		// statement has no markers. Rows come back in key order.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<PurchaseRequest> list = new ArrayList<PurchaseRequest>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PR.PURCHASEREQUEST_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PurchaseRequest o = new PurchaseRequest();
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

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Maps the property names that criteria may use to aliased columns. Any other name throws
		// IllegalArgumentException, and a null name throws NullPointerException from the string
		// switch.
		switch (property)
		{
			case "stockRoom":
				return "PR.STOCKROOM_ID";
			case "product":
				return "PR.PRODUCT_ID";
			case "sizeDefinition":
				return "PR.SIZEDEFINITION_ID";
			case "supplier":
				return "PR.SUPPLIER_ID";
			case "customer":
				return "PR.CUSTOMER_ID";
			case "priority":
				return "PR.PRIORITY";
			case "requestType":
				return "PR.REQUESTTYPE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Deletes the requests of the criteria (e.g. of a stock room) with their allocations. */
	@Override
	public void deleteRecords(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		// The where clause sits inside a subquery on PR so that its PR.-prefixed column names
		// resolve. Each statement holds the clause once and so binds the criteria once. Without a
		// filter, both statements empty their whole tables.
		String ids = "select PR.PURCHASEREQUEST_ID from PURCHASEREQUEST PR" + (hasWhere ? " where " + where : "");
		// Allocations go first. Once the requests are deleted the subquery finds no ids, and their
		// allocations would be left behind. Each statement runs and is closed on its own.
		for (String sql : new String[] { "delete from PURCHASEREQUESTALLOCATION where PURCHASEREQUEST_ID in (" + ids + ")",
				"delete from PURCHASEREQUEST where PURCHASEREQUEST_ID in (" + ids + ")" })
		{
			PreparedStatement stmt = null;
			try
			{
				stmt = Transaction.getConnection().prepareStatement(sql);
				if (hasWhere)
					doBindVariables(stmt, sc);
				stmt.executeUpdate();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				DbUtils.close(stmt);
			}
		}
	}

	/** Switches the check of the timestamp on store on or off (the generator stores its own copies). */
	@Override
	public void setLockAndGetUpdateInfo(boolean on) throws ServerArchipelException
	{
		// null switches the lock query off. The setting lasts on this instance until the method is
		// called again.
		LOCK_AND_GET_UPD_INFO = on ? LOCK : null;
	}

	/**
	 * Reads the stored user and timestamp of the row and locks it with for update.
	 */
	private static final String LOCK = "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEREQUEST where PURCHASEREQUEST_ID = ? for update";
}
