/*
 * Reads and writes a customer's product group links in PRODUCTGROUPPERCUSTOMER, joined to
 * PRODUCTGROUP for the group code. The base PersistenceDelegate runs the CREATE, STORE, LOAD and
 * REMOVE strings set in the constructor and passes the prepared statement to create, store and
 * loadInfo, which bind values in the same order as those strings. Every read path maps a row
 * through fill, which expects the column order of COLUMNS. The other methods prepare their own
 * statements on the current Transaction connection; some route failures to ExceptionHandlerServer,
 * others let SQLException pass to the caller. The active flag is kept as 'Y'/'N':
 * setProductGroupPerCustomerInactive clears it from the customer's product list lines, and
 * createProductGroupForDestinationPLPC sets it.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the product groups of a customer (table PRODUCTGROUPPERCUSTOMER, keyed by
 * customer and product group): the customer's own code and description of the group on its
 * invoices, the number of soil tickets per group, the invoice grouping code and whether the group
 * is active for the customer. A group of a customer is active while product list lines of the
 * customer use it.
 */
@Repository
public class PDProductGroupPerCustomer extends PersistenceDelegate<ProductGroupPerCustomer> implements IPDProductGroupPerCustomer {

	/**
	 * Column order is the contract with fill, which reads by position 1 to 10. pg.CODE comes last
	 * and is null when the left join finds no PRODUCTGROUP row.
	 */
	private static final String COLUMNS = "pgpc.CUSTOMER_ID, pgpc.PRODUCTGROUP_ID, pgpc.CUSTOMCODE, pgpc.CUSTOMDESCRIPTION, pgpc.NUMBERSOILTICKETS, "
			+ "pgpc.ACTIVE, pgpc.INVOICEGROUPINGCODE, pgpc.SYSTEMUSER_ID, pgpc.TIMESTAMP, pg.CODE";

	/**
	 * The constant where 0=0 lets every caller append its own conditions starting with "and", as
	 * LOAD, getCollection and getAllProductGroupsPerCustomer do. The left join keeps a link whose
	 * product group row is missing.
	 */
	private static final String SELECT = "select " + COLUMNS + " from PRODUCTGROUPPERCUSTOMER pgpc "
			+ "left join PRODUCTGROUP pg on pg.PRODUCTGROUP_ID = pgpc.PRODUCTGROUP_ID where 0=0 ";

	/** Product list lines of the customer still in use (no end date, or an end date not passed). */
	private static final String ACTIVE_LINES = "select count(*) from PRODUCTLISTPERCUSTOMER plpc, PRODUCT p where plpc.PRODUCT_ID = p.PRODUCT_ID "
			+ "and plpc.CUSTOMER_ID = ? and p.PRODUCTGROUP_ID = ? and (plpc.DATEINACTIVE is null or plpc.DATEINACTIVE >= ?)";

	public PDProductGroupPerCustomer() {
		TABLENAME = "PRODUCTGROUPPERCUSTOMER";
		// create binds the nine placeholders in this column order: customer, group, code,
		// description, tickets, active flag, grouping code, user, timestamp.
		CREATE = "insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, CUSTOMCODE, CUSTOMDESCRIPTION, NUMBERSOILTICKETS, ACTIVE, "
				+ "INVOICEGROUPINGCODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		// The two key columns come last, so store binds the changed values first and customerID,
		// productGroupID at the end.
		STORE = "update PRODUCTGROUPPERCUSTOMER set CUSTOMCODE = ?, CUSTOMDESCRIPTION = ?, NUMBERSOILTICKETS = ?, ACTIVE = ?, INVOICEGROUPINGCODE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?";
		// LOAD binds customer and then product group, which loadInfo takes from the object.
		LOAD = SELECT + "and pgpc.CUSTOMER_ID = ? and pgpc.PRODUCTGROUP_ID = ?";
		// the object carries no id of its own: remove(id) removes the groups of the customer with that id
		REMOVE = "delete from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// id maps to the customer column because the object's id holds the customer id; fill and
		// create both set it that way.
		if (property.equalsIgnoreCase("customer") || property.equalsIgnoreCase("CUSTOMER_ID") || property.equalsIgnoreCase("id")) {
			return "pgpc.CUSTOMER_ID";
		}
		if (property.equalsIgnoreCase("productGroup") || property.equalsIgnoreCase("PRODUCTGROUP_ID")) {
			return "pgpc.PRODUCTGROUP_ID";
		}
		if (property.equalsIgnoreCase("active")) {
			return "pgpc.ACTIVE";
		}
		if (property.equalsIgnoreCase("customCode")) {
			return "pgpc.CUSTOMCODE";
		}
		// Any property other than these four throws, so selection criteria can only filter on
		// customer, product group, active flag and custom code.
		throw new IllegalArgumentException("Wrong property : " + property + " in PDProductGroupPerCustomer");
	}

	private static long customerID(ProductGroupPerCustomer pgpc) {
		// Prefers the customer object. Without one it falls back to the object's own id, which
		// holds the customer id after fill or create.
		return pgpc.getCustomer() != null ? pgpc.getCustomer().getID() : pgpc.getID();
	}

	private static long productGroupID(ProductGroupPerCustomer pgpc) {
		// Without a product group the key is 0, so LOAD, STORE and the per-group queries look for
		// PRODUCTGROUP_ID 0.
		return pgpc.getProductGroup() != null ? pgpc.getProductGroup().getID() : 0;
	}

	private static void fill(ResultSet rs, ProductGroupPerCustomer pgpc) throws SQLException {
		// Reads strictly in COLUMNS order and i advances once per column. A column added to
		// COLUMNS needs a read at the same position here.
		int i = 1;
		long customerID = rs.getLong(i++);
		pgpc.setID(customerID);
		pgpc.setCustomer(new Customer(customerID));
		ProductGroup pg = new ProductGroup(rs.getLong(i++));
		pgpc.setCustomCode(rs.getString(i++));
		pgpc.setCustomDescription(rs.getString(i++));
		pgpc.setNumberSoilTickets(rs.getInt(i++));
		// Only an explicit 'N' means inactive; a NULL flag reads as active on the object.
		pgpc.setActive(!"N".equals(rs.getString(i++)));
		pgpc.setInvoiceGroupingCode(rs.getString(i++));
		pgpc.setSystemUserID(rs.getLong(i++));
		pgpc.setTimestamp(rs.getTimestamp(i++));
		// The code comes from the joined PRODUCTGROUP row and is null when the join found none.
		pg.setCode(rs.getString(i++));
		pgpc.setProductGroup(pg);
	}

	/**
	 * Binds params in order and maps every row with fill. Failures go to
	 * ExceptionHandlerServer.handle; if that returns, the rows read so far are returned.
	 */
	private ArrayList<ProductGroupPerCustomer> query(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductGroupPerCustomer> al = new ArrayList<ProductGroupPerCustomer>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
				fill(rs, pgpc);
				al.add(pgpc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the first column of the first row. The result is 0 when no row comes back, or when
	 * handle returns after a failure.
	 */
	private long count(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<ProductGroupPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object, or one that yields no where text, returns every link. Otherwise
		// its condition is appended after where 0=0 and its values are bound by doBindVariables.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductGroupPerCustomer> al = new ArrayList<ProductGroupPerCustomer>();
		try {
			// Rows come back ordered by product group code.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : "and " + where) + " order by pg.CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
				fill(rs, pgpc);
				al.add(pgpc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Loads the group of the customer the object names (customer and product group). */
	@Override
	public void loadInfo(PreparedStatement stmt, ProductGroupPerCustomer pgpc) throws Exception {
		ResultSet rs = null;
		try {
			// The key comes from customerID and productGroupID, so an object holding only a
			// customer id and a product group id is enough to load.
			DbUtils.bind(stmt, customerID(pgpc), productGroupID(pgpc));
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException with NO_DATA_FOUND as its vendor code.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// fill replaces the product group with a new object, so the caller's one is saved
			// first and put back afterwards.
			ProductGroup group = pgpc.getProductGroup();
			fill(rs, pgpc);
			if (group != null) {
				// keep the caller's product group object (with what it already carries), with its code
				group.setCode(pgpc.getProductGroup().getCode());
				pgpc.setProductGroup(group);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, ProductGroupPerCustomer pgpc, long sysUserID) throws Exception {
		// The table has no id of its own. The customer id is returned as the id and set on the
		// object.
		long customerID = customerID(pgpc);
		// Active is written as 'Y' or 'N', and the timestamp is the current time.
		DbUtils.bind(stmt, customerID, productGroupID(pgpc), pgpc.getCustomCode(), pgpc.getCustomDescription(), pgpc.getNumberSoilTickets(),
				pgpc.isActive() ? "Y" : "N", pgpc.getInvoiceGroupingCode(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		pgpc.setID(customerID);
		return customerID;
	}

	@Override
	public void store(PreparedStatement stmt, ProductGroupPerCustomer pgpc, long sysUserID) throws Exception {
		DbUtils.bind(stmt, pgpc.getCustomCode(), pgpc.getCustomDescription(), pgpc.getNumberSoilTickets(), pgpc.isActive() ? "Y" : "N",
				pgpc.getInvoiceGroupingCode(), sysUserID, new Timestamp(System.currentTimeMillis()), customerID(pgpc), productGroupID(pgpc));
		// When no row is updated, the key names no existing link, and this is raised as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void removeProductGroupPerCustomer(long customerId, long productGroupId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("delete from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?");
			DbUtils.bind(stmt, customerId, productGroupId);
			// Deleting nothing raises NO_DATA_FOUND, which is then passed to
			// ExceptionHandlerServer.handle like any other failure.
			if (stmt.executeUpdate() == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existsProductGroupPerCustomer(long customerId, long productGroupId) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select 1 from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?");
			DbUtils.bind(stmt, customerId, productGroupId);
			rs = stmt.executeQuery();
			return rs.next();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Number of the customer's lines of the table (PRODUCTLISTPERCUSTOMER as ContractMgr passes it)
	 * whose product is of the product group and which are still in use; the table name must be a
	 * plain table name.
	 */
	@Override
	public long checkForActiveLines(String tableName, long customerId, long productGroupId) throws ServerArchipelException {
		// The name is concatenated into the SQL because a placeholder cannot stand for a table.
		// Only letters, digits and underscores are accepted, not starting with a digit.
		if (tableName == null || !tableName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Wrong table name : " + tableName + " in PDProductGroupPerCustomer");
		}
		// A line counts while DATEINACTIVE is null or not before today: a line ending today still
		// counts, one that ended yesterday does not.
		return count("select count(*) from " + tableName + " t, PRODUCT p where t.PRODUCT_ID = p.PRODUCT_ID and t.CUSTOMER_ID = ? "
				+ "and p.PRODUCTGROUP_ID = ? and (t.DATEINACTIVE is null or t.DATEINACTIVE >= ?)", customerId, productGroupId, today());
	}

	private static Date today() {
		return new Date(System.currentTimeMillis());
	}

	/**
	 * Sets the groups of the customer inactive that no product list line of the customer uses any
	 * more (only the groups of the activity, when one is given).
	 */
	@Override
	public void setProductGroupPerCustomerInactive(ProxyCallbackProgressListener fcurs, Customer customer, Activity activity) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// Only links whose flag is not already 'N' are changed; a NULL flag fails ACTIVE <>
			// 'N' and is left alone. A line ending today still keeps its group active because of
			// the >= test.
			String sql = "update PRODUCTGROUPPERCUSTOMER pgpc set ACTIVE = 'N', TIMESTAMP = ? where pgpc.CUSTOMER_ID = ? and pgpc.ACTIVE <> 'N' "
					+ (activity != null ? "and pgpc.PRODUCTGROUP_ID in (select pg.PRODUCTGROUP_ID from PRODUCTGROUP pg where pg.ACTIVITY_ID = ?) " : "")
					+ "and not exists (select 1 from PRODUCTLISTPERCUSTOMER plpc, PRODUCT p where plpc.PRODUCT_ID = p.PRODUCT_ID "
					+ "and plpc.CUSTOMER_ID = pgpc.CUSTOMER_ID and p.PRODUCTGROUP_ID = pgpc.PRODUCTGROUP_ID "
					+ "and (plpc.DATEINACTIVE is null or plpc.DATEINACTIVE >= ?))";
			stmt = Transaction.getConnection().prepareStatement(sql);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Placeholders are bound in SQL order: timestamp, customer, the optional activity,
			// then today for the line end date test.
			if (activity != null) {
				DbUtils.bind(stmt, now, customer.getID(), activity.getID(), today());
			} else {
				DbUtils.bind(stmt, now, customer.getID(), today());
			}
			int rows = stmt.executeUpdate();
			// rows counts only the links changed by this call, since links already at 'N' are
			// excluded by the where clause.
			if (fcurs != null) {
				fcurs.setMessage(rows + " product group(s) of customer " + customer.getNumber() + " set inactive");
			}
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The product groups of the customer (only the active ones with activeOnly), by code, with the
	 * group's description in the language.
	 */
	@Override
	public ArrayList getAllProductGroupsPerCustomer(long customerId, long languageId, boolean activeOnly) throws ServerArchipelException {
		// activeOnly adds ACTIVE <> 'N', which also leaves out links whose flag is NULL.
		ArrayList<ProductGroupPerCustomer> al = query(SELECT + "and pgpc.CUSTOMER_ID = ?" + (activeOnly ? " and pgpc.ACTIVE <> 'N'" : "")
				+ " order by pg.CODE", customerId);
		for (ProductGroupPerCustomer pgpc : al) {
			// One extra query per link fetches the description in the language. getProductGroup is
			// never null here because fill always sets one.
			String description = description(pgpc.getProductGroup().getID(), languageId);
			// Without a description in that language, nothing is added to the group.
			if (description != null) {
				pgpc.getProductGroup().addDescription(new DescriptionObject('X', new Language(languageId), description));
			}
		}
		return al;
	}

	private String description(long productGroupID, long languageID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select DESCRIPTION from PRODUCTGROUP_DESC where PRODUCTGROUP_ID = ? and LANGUAGE_ID = ?");
			DbUtils.bind(stmt, productGroupID, languageID);
			rs = stmt.executeQuery();
			// Returns the first matching description, or null when there is none or after a
			// handled failure.
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Gives the customer the product group of the product of the line (a product conversion's
	 * destination line), active, when the customer does not have it yet.
	 */
	@Override
	public void createProductGroupForDestinationPLPC(ProductListPerCustomer productList, long sysUserID) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// The insert-select adds a row only when the product has a product group and the
			// customer has no link for it yet; otherwise it inserts nothing.
			stmt = Transaction.getConnection().prepareStatement("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, NUMBERSOILTICKETS, "
					+ "ACTIVE, SYSTEMUSER_ID, TIMESTAMP) select ?, p.PRODUCTGROUP_ID, 0, 'Y', ?, ? from PRODUCT p where p.PRODUCT_ID = ? "
					+ "and p.PRODUCTGROUP_ID is not null and not exists (select 1 from PRODUCTGROUPPERCUSTOMER x where x.CUSTOMER_ID = ? "
					+ "and x.PRODUCTGROUP_ID = p.PRODUCTGROUP_ID)");
			// The customer id is bound twice: once as the new row's customer and once in the
			// not-exists check.
			long customerID = productList.getCustomer().getID();
			DbUtils.bind(stmt, customerID, sysUserID, new Timestamp(System.currentTimeMillis()), productList.getProduct().getID(), customerID);
			stmt.executeUpdate();
			// The first statement is closed before the variable is reused, because finally only
			// closes the last one.
			stmt.close();
			// Runs in every case, so a link that existed but was inactive is switched back to 'Y'.
			// When the product has no group the subselect yields NULL and nothing is updated.
			stmt = Transaction.getConnection().prepareStatement("update PRODUCTGROUPPERCUSTOMER set ACTIVE = 'Y' where CUSTOMER_ID = ? "
					+ "and PRODUCTGROUP_ID = (select p.PRODUCTGROUP_ID from PRODUCT p where p.PRODUCT_ID = ?)");
			DbUtils.bind(stmt, customerID, productList.getProduct().getID());
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when the customer's default business unit carries the activity of the product group of
	 * the line's product.
	 */
	@Override
	public boolean doesBusinessUnitActivityExists(ProductListPerCustomer productList) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Joins the product to its group's activity and checks that activity against the
			// activities of the customer's default business unit. It returns true on the first
			// match.
			stmt = Transaction.getConnection().prepareStatement("select 1 from BUSINESSUNITACTIVITIES bua, PRODUCT p, PRODUCTGROUP pg, CUSTOMER c "
					+ "where p.PRODUCT_ID = ? and pg.PRODUCTGROUP_ID = p.PRODUCTGROUP_ID and bua.ACTIVITY_ID = pg.ACTIVITY_ID "
					+ "and c.CUSTOMER_ID = ? and bua.BUSINESSUNIT_ID = c.DEFAULTBUSINESSUNIT_ID");
			DbUtils.bind(stmt, productList.getProduct().getID(), productList.getCustomer().getID());
			rs = stmt.executeQuery();
			return rs.next();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
