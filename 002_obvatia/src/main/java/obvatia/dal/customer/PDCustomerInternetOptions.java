/*
 * Maps a customer's internet options to a single row keyed by the customer id. Each yes/no option
 * is stored as "Y" or "N" text, and the auto-approve setting is stored as a number. The
 * constructor fills the inherited SQL strings. loadInfo, create and store bind into statements of
 * those shapes in the same column order. read turns a row in LOAD's column order into the object
 * and is shared by loadInfo and getCollection. The two customer lookups go through queryInt, which
 * yields 0 when no row is found.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInternetOptions;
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
 * Persistence delegate of the internet ordering options of a customer (table
 * CUSTOMERINTERNETOPTIONS, one row per customer; the object's id is the customer's id).
 */
@Repository
public class PDCustomerInternetOptions extends PersistenceDelegate<CustomerInternetOptions> implements IPDCustomerInternetOptions {

	/**
	 * The column order in CREATE, STORE and LOAD is what create, store and read bind or read by
	 * position, so they must change together. STORE puts CUSTOMER_ID last because it is the where
	 * parameter.
	 */
	public PDCustomerInternetOptions() {
		TABLENAME = "CUSTOMERINTERNETOPTIONS";
		TABLENAME_ID = "CUSTOMER_ID";
		CREATE = "insert into CUSTOMERINTERNETOPTIONS (CUSTOMER_ID, GARMENTSUSEFUNCTIONS, MAINTAINSTDDEL, MAINTAINSTOCKLEVELS, ORDERGARMENTS, ORDERLINEN, "
				+ "ORDERSALESITEMS, AUTOAPPROVEWEBWORKORDER, WORKORDERSUPAPPROVALREQ, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		STORE = "update CUSTOMERINTERNETOPTIONS set GARMENTSUSEFUNCTIONS = ?, MAINTAINSTDDEL = ?, MAINTAINSTOCKLEVELS = ?, ORDERGARMENTS = ?, ORDERLINEN = ?, "
				+ "ORDERSALESITEMS = ?, AUTOAPPROVEWEBWORKORDER = ?, WORKORDERSUPAPPROVALREQ = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		LOAD = "select CUSTOMER_ID, GARMENTSUSEFUNCTIONS, MAINTAINSTDDEL, MAINTAINSTOCKLEVELS, ORDERGARMENTS, ORDERLINEN, ORDERSALESITEMS, "
				+ "AUTOAPPROVEWEBWORKORDER, WORKORDERSUPAPPROVALREQ, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?";
	}

	/**
	 * read counts only an exact "Y" as true, so null, lowercase or any other stored text loads as
	 * false.
	 */
	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInternetOptions cio) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, cio.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND,
				// for the exception handler to recognise.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, cio);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the LOAD columns after CUSTOMER_ID. */
	private static void read(ResultSet rs, CustomerInternetOptions cio) throws SQLException {
		// Starts at column 2 because column 1, CUSTOMER_ID, is already known to both callers. Each
		// getter advances i, so the setters must follow LOAD's column list exactly; adding a
		// column shifts every read after it.
		int i = 2;
		cio.setGarmentsUseFunctions("Y".equals(rs.getString(i++)));
		cio.setMaintainStdDeliv("Y".equals(rs.getString(i++)));
		cio.setMaintainStockLevels("Y".equals(rs.getString(i++)));
		cio.setOrderGarments("Y".equals(rs.getString(i++)));
		cio.setOrderLinen("Y".equals(rs.getString(i++)));
		cio.setOrderSalesItems("Y".equals(rs.getString(i++)));
		// This option is an integer column, not Y/N, matching the int that create and store bind
		// for it.
		cio.setAutoApproveWebWorkOrder(rs.getInt(i++));
		cio.setWorkOrderSupApprovalReq("Y".equals(rs.getString(i++)));
		cio.setSystemUserID(rs.getLong(i++));
		cio.setTimestamp(rs.getTimestamp(i++));
		cio.setDbFlag('U');
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only names for the customer id are accepted, case-insensitively, so selection criteria
		// can filter this table by customer alone; any other property throws.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("customer") || property.equalsIgnoreCase("CUSTOMER_ID")) {
			return "CUSTOMER_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDCustomerInternetOptions");
	}

	/** The rows matching the criteria (all rows without criteria), by customer. */
	@Override
	public ArrayList<CustomerInternetOptions> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerInternetOptions> al = new ArrayList<CustomerInternetOptions>();
		try {
			// Cuts LOAD at " where " to reuse its column list without the single-row filter, so
			// LOAD must keep that exact text. Rows come back ordered by customer id.
			stmt = Transaction.getConnection().prepareStatement(LOAD.substring(0, LOAD.indexOf(" where ")) + (where == null ? "" : " where " + where) + " order by CUSTOMER_ID");
			if (where != null) {
				// Binds only when the criteria produced a where clause; criteria whose clause is
				// null give the full table.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerInternetOptions po = new CustomerInternetOptions(rs.getLong(1));
				read(rs, po);
				al.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerInternetOptions cio, long sysUserID) throws Exception {
		// Bound in CREATE's order. The key is the customer's own id, so nothing is generated. The
		// user is the sysUserID argument and the timestamp is the current time, not values taken
		// from the object.
		DbUtils.bind(stmt, cio.getID(), yn(cio.isGarmentsUseFunctions()), yn(cio.isMaintainStdDeliv()), yn(cio.isMaintainStockLevels()),
				yn(cio.isOrderGarments()), yn(cio.isOrderLinen()), yn(cio.isOrderSalesItems()), cio.getAutoApproveWebWorkOrder(),
				yn(cio.isWorkOrderSupApprovalReq()), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return cio.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInternetOptions cio, long sysUserID) throws Exception {
		DbUtils.bind(stmt, yn(cio.isGarmentsUseFunctions()), yn(cio.isMaintainStdDeliv()), yn(cio.isMaintainStockLevels()),
				yn(cio.isOrderGarments()), yn(cio.isOrderLinen()), yn(cio.isOrderSalesItems()), cio.getAutoApproveWebWorkOrder(),
				yn(cio.isWorkOrderSupApprovalReq()), sysUserID, new Timestamp(System.currentTimeMillis()), cio.getID());
		// Zero updated rows means the customer has no options row yet. This is reported as
		// NO_DATA_FOUND rather than inserted.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public boolean existsInternetOptionsForCustomer(long customerID) throws ServerArchipelException {
		// count(1) always yields one row, so the result is positive exactly when a row exists.
		return queryInt("select count(1) from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?", customerID) > 0;
	}

	/**
	 * How the garment assistant feeds lockers for the customer (GASALOCKERFEEDSCAN); 0 when the
	 * customer has no internet options.
	 */
	@Override
	public int getLockerFeedScan(long customerID) throws ServerArchipelException {
		// This column is not in LOAD, so it is never on the object and is read here directly. A
		// missing row gives 0 through queryInt, and an SQL NULL also gives 0 because getInt
		// returns 0 for it.
		return queryInt("select GASALOCKERFEEDSCAN from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?", customerID);
	}

	/**
	 * Binds the customer id as the only parameter and returns the first column of the first row as
	 * an int, or 0 when there is no row or when the handler returns after a failure.
	 */
	private int queryInt(String sql, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, customerID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
