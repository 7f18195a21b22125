/*
 * Reads and writes CUSTOMERCOSTREPORTPRICE rows, each a price for one ProductListPerCustomer line
 * from a start date on. The constructor sets the statements the PersistenceDelegate base runs,
 * including a select that locks the row while reading user and timestamp. create and store share
 * values(), whose order fits both the insert and the update, with the id last. Every read path
 * builds a six-column Object[] in SELECT's order and passes it to read, whether the row comes from
 * a ResultSet (loadInfo, getCollection) or from SqlRows.rows (query). getActualPrice uses query to
 * pick the newest price started on or before a date.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the cost report prices of a customer's product list line (table
 * CUSTOMERCOSTREPORTPRICE: the price shown in the cost reports from STARTDATE on).
 */
@Repository
public class PDCustomerCostReportPrice extends PersistenceDelegate<CustomerCostReportPrice> implements IPDCustomerCostReportPrice {

	/**
	 * The column order is the index order read expects: row[0] is the id and row[5] the timestamp.
	 */
	private static final String SELECT = "select CUSTOMERCOSTREPORTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
			+ "from CUSTOMERCOSTREPORTPRICE ";

	public PDCustomerCostReportPrice() {
		CREATE = "insert into CUSTOMERCOSTREPORTPRICE (PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERCOSTREPORTPRICE_ID) "
				+ "values (" + getParams(6) + ")";
		STORE = "update CUSTOMERCOSTREPORTPRICE set PRODUCTLISTPERCUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CUSTOMERCOSTREPORTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERCOSTREPORTPRICE where CUSTOMERCOSTREPORTPRICE_ID = ?";
		LOAD = SELECT + "where CUSTOMERCOSTREPORTPRICE_ID = ?";
		// "for update" keeps the row locked until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCOSTREPORTPRICE where CUSTOMERCOSTREPORTPRICE_ID = ? for update";
	}

	private static Object[] values(CustomerCostReportPrice p, long sysUserID, long id) {
		// A price without a product list line binds SQL null for the foreign key; otherwise the
		// line's id is passed through fk.
		return new Object[] { p.getProductListPerCustomer() == null ? null : fk(p.getProductListPerCustomer().getID()), p.getPrice(), p.getStartDate(),
				sysUserID, now(), id };
	}

	@Override
	public long create(PreparedStatement stmt, CustomerCostReportPrice price, long sysUserID) throws Exception {
		// The new id is returned but not set on the price object here.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCOSTREPORTPRICE");
		DbUtils.bind(stmt, values(price, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerCostReportPrice price, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(price, sysUserID, price.getID()));
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static void read(Object[] row, CustomerCostReportPrice p) {
		// The product list line gets a new object carrying only the id; nothing else of it is
		// loaded.
		p.setProductListPerCustomer(new ProductListPerCustomer(toLong(row[1])));
		p.setPrice(toDouble(row[2]));
		p.setStartDate(toDate(row[3]));
		p.setSystemUserID(toLong(row[4]));
		p.setTimestamp(toTimestamp(row[5]));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerCostReportPrice price) throws Exception {
		stmt.setLong(1, price.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// The six columns are copied in SELECT's order so read's indexes line up with those of
			// rows from SqlRows.rows.
			Object[] row = new Object[6];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			read(row, price);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The where text must begin with "where" itself, since it is appended directly after SELECT's
	 * trailing space.
	 */
	private ArrayList<CustomerCostReportPrice> query(String where, Object... params) throws ServerArchipelException {
		ArrayList<CustomerCostReportPrice> list = new ArrayList<CustomerCostReportPrice>();
		for (Object[] row : rows(SELECT + where, params)) {
			CustomerCostReportPrice p = new CustomerCostReportPrice(toLong(row[0]));
			read(row, p);
			list.add(p);
		}
		return list;
	}

	/** The prices selected by the criteria (productListPerCustomer, startDate), newest first. */
	@Override
	public ArrayList<CustomerCostReportPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With null criteria or criteria without conditions, every price is returned.
		String where = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerCostReportPrice> list = new ArrayList<CustomerCostReportPrice>();
		try {
			// Newest start date first, whatever the criteria select.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by STARTDATE desc");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Object[] row = new Object[6];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				CustomerCostReportPrice p = new CustomerCostReportPrice(toLong(row[0]));
				read(row, p);
				list.add(p);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("productListPerCustomer".equals(property)) {
			return "PRODUCTLISTPERCUSTOMER_ID";
		}
		if ("startDate".equals(property)) {
			return "STARTDATE";
		}
		return null;
	}

	/** The price of the line that started last on or before the date (today for null); null when none. */
	@Override
	public IPOPrice getActualPrice(long productListPerCustomerID, Date atDate) throws ServerArchipelException {
		// A null date is replaced by the current date, so callers can ask for today's price.
		Date date = atDate != null ? atDate : new Date(System.currentTimeMillis());
		// Example: with prices starting on days 1 and 10 and a date on day 5, only the day 1 row
		// matches and is returned. A date before day 1 returns null.
		ArrayList<CustomerCostReportPrice> found = query("where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ? order by STARTDATE desc",
				productListPerCustomerID, date);
		return found.isEmpty() ? null : found.get(0);
	}
}
