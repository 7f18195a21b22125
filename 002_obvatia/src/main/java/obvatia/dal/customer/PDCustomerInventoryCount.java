/*
 * Keeps the customer inventory count rows. Each row is a count date, the product references at a
 * distribution point, and the difference, action, adjustments and processed flag. FIELDS fixes the
 * column order that CREATE, SELECT and LOAD share, and read relies on that order by position.
 * saveCustomerInventoryCount replaces a customer's counts for one date by deleting them and then
 * inserting through insert, which also backs create; create first derives the customer from the
 * distribution point. getCustomerInventoryCountForDates gathers counts per date, optionally
 * intersects them with a criteria query, then fills display fields through describe.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.SqlRows;
import obvatia.dal.PersistenceDelegate;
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
 * Persistence delegate of the inventory counts at a customer (table CUSTOMERINVENTORYCOUNT): per
 * count (bag tag) date and product at a distribution point the difference found, the action taken
 * (with the adjustments of the customer product list and the delivery variation) and whether it was
 * processed.
 */
@Repository
public class PDCustomerInventoryCount extends PersistenceDelegate<CustomerInventoryCount> implements IPDCustomerInventoryCount {

	/**
	 * These 16 columns match getParams(16) in CREATE, the bind order in insert and the positional
	 * reads in read, so all four must change together.
	 */
	private static final String FIELDS = "CUSTOMERINVENTORYCOUNT_ID, CUSTOMER_ID, COUNTDATE, PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
			+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DIFFERENCE, ACTION, ACTIONINCOMBO, ADJUSTMENTCPL, ADJUSTMENTDV, PROCESSED, SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select " + FIELDS + " from CUSTOMERINVENTORYCOUNT";

	public PDCustomerInventoryCount() {
		TABLENAME = "CUSTOMERINVENTORYCOUNT";
		TABLENAME_ID = "CUSTOMERINVENTORYCOUNT_ID";
		CREATE = "insert into CUSTOMERINVENTORYCOUNT (" + FIELDS + ") values (" + getParams(16) + ")";
		// Only the outcome columns, user and timestamp are updated. The date, customer and product
		// references stay as they were first inserted.
		STORE = "update CUSTOMERINVENTORYCOUNT set DIFFERENCE = ?, ACTION = ?, ACTIONINCOMBO = ?, ADJUSTMENTCPL = ?, ADJUSTMENTDV = ?, PROCESSED = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINVENTORYCOUNT_ID = ?";
		LOAD = SELECT + " where CUSTOMERINVENTORYCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Lowercased once so every name below matches case-insensitively; both the property name
		// and the column name are accepted for customer, product and distribution point.
		String p = property.toLowerCase();
		if (p.equals("id")) {
			return "CUSTOMERINVENTORYCOUNT_ID";
		}
		if (p.equals("customer") || p.equals("customer_id")) {
			return "CUSTOMER_ID";
		}
		if (p.equals("countdate")) {
			return "COUNTDATE";
		}
		if (p.equals("product") || p.equals("product_id")) {
			return "PRODUCT_ID";
		}
		if (p.equals("distributionpoint") || p.equals("distributionpoint_id")) {
			return "DISTRIBUTIONPOINT_ID";
		}
		if (p.equals("processed")) {
			return "PROCESSED";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDCustomerInventoryCount");
	}

	/**
	 * Gives null for a missing reference or an id of 0 or less, so insert writes SQL NULL instead
	 * of a zero key. read turns NULL back into a null reference.
	 */
	private static Long id(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	/**
	 * Always builds a new count from the current row, taking columns by position in FIELDS order;
	 * the customer column is skipped, so counts do not carry their customer.
	 */
	private static CustomerInventoryCount read(ResultSet rs) throws SQLException {
		int i = 1;
		CustomerInventoryCount c = new CustomerInventoryCount(rs.getLong(i++));
		i++; // the customer: the counts are asked per customer
		c.setCountDate(rs.getDate(i++));
		// getLong returns 0 for SQL NULL, so wasNull is checked right after each read to tell a
		// null reference from an id. References are created carrying only their id.
		long v = rs.getLong(i++);
		c.setProductListPerDistributionPoint(rs.wasNull() ? null : new ProductListPerDistributionPoint(v));
		v = rs.getLong(i++);
		c.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(v));
		v = rs.getLong(i++);
		c.setProduct(rs.wasNull() ? null : new Product(v));
		v = rs.getLong(i++);
		c.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(v));
		v = rs.getLong(i++);
		c.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(v));
		c.setDifference(rs.getLong(i++));
		c.setAction(rs.getInt(i++));
		c.setActionInCombo(rs.getInt(i++));
		c.setAdjustmentCPL(rs.getLong(i++));
		c.setAdjustmentDV(rs.getLong(i++));
		// Only an exact "Y" counts as processed.
		c.setProcessed("Y".equals(rs.getString(i++)));
		c.setSystemUserID(rs.getLong(i++));
		c.setTimestamp(rs.getTimestamp(i++));
		return c;
	}

	/**
	 * Binds params in order and returns every row read through read; the list may be partial if
	 * the handler returns after a failure.
	 */
	private ArrayList<CustomerInventoryCount> query(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerInventoryCount> al = new ArrayList<CustomerInventoryCount>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<CustomerInventoryCount> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerInventoryCount> al = new ArrayList<CustomerInventoryCount>();
		try {
			// Rows are ordered by count date, then by id within a date.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by COUNTDATE, CUSTOMERINVENTORYCOUNT_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** The six latest count dates of the customer up to the date, the latest first. */
	@Override
	public ArrayList<Date> getLast6BagTagsDatesForCustomer(long customerId, Date from) throws ServerArchipelException {
		ArrayList<Date> dates = new ArrayList<Date>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The dates are distinct and newest first, and only dates up to from are included.
			stmt = Transaction.getConnection().prepareStatement("select distinct COUNTDATE from CUSTOMERINVENTORYCOUNT where CUSTOMER_ID = ? and COUNTDATE <= ? "
					+ "order by COUNTDATE desc");
			DbUtils.bind(stmt, customerId, from);
			rs = stmt.executeQuery();
			// Stops at six dates. With ten distinct dates, the six newest are returned; with
			// fewer, all of them are.
			while (rs.next() && dates.size() < 6) {
				dates.add(rs.getDate(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dates;
	}

	/**
	 * The customer's counts of the given dates (all its counts from dateFrom on when no dates are
	 * given), narrowed by the criteria when given, by date.
	 */
	@Override
	public ArrayList getCustomerInventoryCountForDates(ArrayList dates, long customerId, Date dateFrom, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<CustomerInventoryCount> al = new ArrayList<CustomerInventoryCount>();
		if (dates == null || dates.isEmpty()) {
			// With no dates given, every count of the customer from dateFrom onward is returned.
			al.addAll(query(SELECT + " where CUSTOMER_ID = ? and COUNTDATE >= ? order by COUNTDATE, CUSTOMERINVENTORYCOUNT_ID", customerId, dateFrom));
		} else {
			for (Object d : dates) {
				// Each element may be a Long of milliseconds or a java.util.Date; any other type
				// fails on the cast.
				Date date = d instanceof Long ? new Date(((Long) d).longValue()) : new Date(((java.util.Date) d).getTime());
				// One query per date, appended in list order, so a date listed twice yields its
				// counts twice.
				al.addAll(query(SELECT + " where CUSTOMER_ID = ? and COUNTDATE = ? order by CUSTOMERINVENTORYCOUNT_ID", customerId, date));
			}
		}
		// Criteria are applied by running getCollection separately and keeping only the counts
		// equal, by CustomerInventoryCount.equals, to one of its results. Criteria that give no
		// where clause leave the list as it is.
		if (sc != null && getSQLWhere(sc) != null) {
			ArrayList<CustomerInventoryCount> matching = getCollection(sc);
			al.retainAll(matching);
		}
		// Lookups run only for the counts kept after filtering.
		for (CustomerInventoryCount c : al) {
			describe(c);
		}
		return al;
	}

	/**
	 * The count's distribution point gets its number, description and department (number,
	 * description), its product, size and finishing method their codes, as the count screen
	 * shows them and their processing reports them.
	 */
	private static void describe(CustomerInventoryCount c) throws ServerArchipelException {
		if (c.getDistributionPoint() != null) {
			// The inner join means a point whose department row is missing gets no number,
			// description or department.
			for (Object[] r : SqlRows.rows("select DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION from "
					+ "DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ?", c.getDistributionPoint().getID())) {
				c.getDistributionPoint().setDistributionPointNumber(SqlRows.toLong(r[0]));
				c.getDistributionPoint().setDescription(SqlRows.toStr(r[1]));
				Department department = new Department(SqlRows.toLong(r[2]));
				department.setNumber(SqlRows.toLong(r[3]));
				department.setDescription(SqlRows.toStr(r[4]));
				c.getDistributionPoint().setDepartment(department);
			}
		}
		if (c.getProduct() != null) {
			c.getProduct().setCode(SqlRows.firstString("select CODE from PRODUCT where PRODUCT_ID = ?", c.getProduct().getID()));
		}
		if (c.getSizeDefinition() != null) {
			c.getSizeDefinition().setCode(SqlRows.firstString("select CODE from SIZEDEFINITION where SIZEDEFINITION_ID = ?", c.getSizeDefinition().getID()));
		}
		if (c.getFinishingMethod() != null) {
			c.getFinishingMethod().setCode(SqlRows.firstString("select CODE from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?", c.getFinishingMethod().getID()));
		}
	}

	/** The counts of the customer on the date are replaced by the list. */
	@Override
	public void saveCustomerInventoryCount(long customerId, Date countDate, ArrayList<CustomerInventoryCount> counts) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// All counts of the customer on that date are deleted, including those absent from the
			// list, so a null or empty list just clears the date.
			stmt = Transaction.getConnection().prepareStatement("delete from CUSTOMERINVENTORYCOUNT where CUSTOMER_ID = ? and COUNTDATE = ?");
			DbUtils.bind(stmt, customerId, countDate);
			stmt.executeUpdate();
			// Closed here before the variable is reused, so the finally block closes only the
			// insert statement.
			DbUtils.close(stmt);
			stmt = Transaction.getConnection().prepareStatement(CREATE);
			for (CustomerInventoryCount c : counts == null ? new ArrayList<CustomerInventoryCount>() : counts) {
				// Each count takes the given date, and insert gives it a fresh id, replacing any
				// id it came with.
				c.setCountDate(countDate);
				insert(stmt, customerId, c, getSysUserID());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInventoryCount c) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, c.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// read always returns a new object, so its fields are copied onto c; c keeps its own
			// id.
			CustomerInventoryCount r = read(rs);
			c.setCountDate(r.getCountDate());
			c.setProductListPerDistributionPoint(r.getProductListPerDistributionPoint());
			c.setDistributionPoint(r.getDistributionPoint());
			c.setProduct(r.getProduct());
			c.setSizeDefinition(r.getSizeDefinition());
			c.setFinishingMethod(r.getFinishingMethod());
			c.setDifference(r.getDifference());
			c.setAction(r.getAction());
			c.setActionInCombo(r.getActionInCombo());
			c.setAdjustmentCPL(r.getAdjustmentCPL());
			c.setAdjustmentDV(r.getAdjustmentDV());
			c.setProcessed(r.isProcessed());
			c.setSystemUserID(r.getSystemUserID());
			c.setTimestamp(r.getTimestamp());
		} finally {
			DbUtils.close(rs);
		}
	}

	private long insert(PreparedStatement stmt, long customerId, CustomerInventoryCount c, long sysUserID) throws Exception {
		// A new id is always taken from getTableNextID, whatever id c already has.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERINVENTORYCOUNT");
		// A customer id of 0 or less is bound as NULL, as are missing references through id().
		DbUtils.bind(stmt, id, customerId > 0 ? Long.valueOf(customerId) : null, c.getCountDate(), id(c.getProductListPerDistributionPoint()),
				id(c.getDistributionPoint()), id(c.getProduct()), id(c.getSizeDefinition()), id(c.getFinishingMethod()), c.getDifference(), c.getAction(),
				c.getActionInCombo(), c.getAdjustmentCPL(), c.getAdjustmentDV(), c.isProcessed() ? "Y" : "N", sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		c.setID(id);
		return id;
	}

	/**
	 * A count created on its own belongs to the customer of its distribution point (of its
	 * product line's point when it carries no point), so it is found with the customer's counts.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerInventoryCount c, long sysUserID) throws Exception {
		// Uses the count's own distribution point when it has one, otherwise the point of its
		// product list entry. For example, no point and product-list entry 42 lead to entry 42's
		// point, then its department's customer.
		long customerId = SqlRows.firstLong("select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "where DP.DISTRIBUTIONPOINT_ID = coalesce(?, (select P.DISTRIBUTIONPOINT_ID from PRODUCTLISTPERDISTRIBPOINT P where "
				+ "P.PRODUCTLISTPERDISTRIBPOINT_ID = ?))", id(c.getDistributionPoint()), id(c.getProductListPerDistributionPoint()));
		return insert(stmt, customerId, c, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInventoryCount c, long sysUserID) throws Exception {
		// Bound in STORE's order, with the id last for the where clause.
		DbUtils.bind(stmt, c.getDifference(), c.getAction(), c.getActionInCombo(), c.getAdjustmentCPL(), c.getAdjustmentDV(), c.isProcessed() ? "Y" : "N",
				sysUserID, new Timestamp(System.currentTimeMillis()), c.getID());
		// Zero updated rows means the id has no row, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
