/*
 * Maps CONTRACTPOCUSTOMER rows, each linking a contract purchase order to a contract customer for
 * a date range, to and from ContractPOCustomer objects. The constructor fills the CREATE, STORE,
 * LOAD and REMOVE statements of the PersistenceDelegate base, and create, store and loadInfo only
 * bind and run the statement they are handed. read turns a row in FIELDS order into an object. The
 * remaining methods prepare their own statements on the Transaction connection and pass SQL errors
 * to ExceptionHandlerServer, for lists, moves, removals and end-date cuts keyed on purchase order
 * and customer. create and store write a missing end date as the maximum date from ABSUtil rather
 * than NULL.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomers;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the contract customers a contract purchase order is used for (table
 * CONTRACTPOCUSTOMER). The id of a row is the CONTRACTPURCHASEORDER_ID; with the
 * CONTRACTCUSTOMER_ID it forms the key.
 */
@Repository
public class PDContractPOCustomer extends PersistenceDelegate<ContractPOCustomer> implements IPDContractPOCustomer {

	/**
	 * read depends on this column order, and LOAD and getCollection select through it, so a column
	 * added here needs a matching step in read. The trailing space keeps it apart from the
	 * following "from".
	 */
	private static final String FIELDS = "cpoc.CONTRACTPURCHASEORDER_ID, cpoc.CONTRACTCUSTOMER_ID, cpoc.STARTDATE, cpoc.ENDDATE, cpoc.SYSTEMUSER_ID, cpoc.TIMESTAMP ";

	public PDContractPOCustomer() {
		CREATE = "insert into CONTRACTPOCUSTOMER (CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?)";
		STORE = "update CONTRACTPOCUSTOMER set STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?";
		LOAD = "select " + FIELDS + " from CONTRACTPOCUSTOMER cpoc where cpoc.CONTRACTPURCHASEORDER_ID = ? and cpoc.CONTRACTCUSTOMER_ID = ?";
		// REMOVE binds only the purchase order id, so it deletes every customer link of that
		// order. removeContractPOCustomer deletes a single pair.
		REMOVE = "delete from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ?";
	}

	/**
	 * Positions follow FIELDS. The object's own id is the purchase order id, and the contract
	 * customer is a stub holding only its id. A NULL date reads as null, and a NULL user id reads
	 * as 0 under JDBC rules.
	 */
	private static ContractPOCustomer read(ResultSet rs) throws SQLException {
		int index = 1;
		ContractPOCustomer cpoc = new ContractPOCustomer(rs.getLong(index++));
		cpoc.setContractCustomer(new ContractCustomer(rs.getLong(index++)));
		cpoc.setStartDateContractPOCustomer(rs.getDate(index++));
		cpoc.setEndDateContractPOCustomer(rs.getDate(index++));
		cpoc.setSystemUserID(rs.getLong(index++));
		cpoc.setTimestamp(rs.getTimestamp(index++));
		return cpoc;
	}

	/**
	 * A link without a contract customer binds -1 in place of a customer id, so the key statements
	 * still get a value instead of failing on a null.
	 */
	private static long contractCustomerID(ContractPOCustomer cpoc) {
		return cpoc.getContractCustomer() == null ? -1L : cpoc.getContractCustomer().getID();
	}

	/** The end date of a link; an open link ends on the maximum date. */
	private static java.sql.Date endDate(ContractPOCustomer cpoc) {
		return cpoc.getEndDateContractPOCustomer() == null ? ABSUtil.getABSMaxDate() : cpoc.getEndDateContractPOCustomer();
	}

	@Override
	public long create(PreparedStatement stmt, ContractPOCustomer cpoc, long sysUserID) throws Exception {
		// One timestamp is both written to the row and copied onto the object, so the object
		// matches what was stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, cpoc.getID());
		stmt.setLong(2, contractCustomerID(cpoc));
		stmt.setDate(3, cpoc.getStartDateContractPOCustomer());
		stmt.setDate(4, endDate(cpoc));
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, now);
		stmt.executeUpdate();
		// These are reached only when executeUpdate did not throw, so a failed insert leaves the
		// object's user and timestamp unchanged.
		cpoc.setSystemUserID(sysUserID);
		cpoc.setTimestamp(now);
		return cpoc.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractPOCustomer cpoc, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setDate(1, cpoc.getStartDateContractPOCustomer());
		stmt.setDate(2, endDate(cpoc));
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, now);
		stmt.setLong(5, cpoc.getID());
		stmt.setLong(6, contractCustomerID(cpoc));
		// An update matching no row means the purchase order and customer pair is not in the
		// table. It is reported as NO_DATA_FOUND instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		cpoc.setSystemUserID(sysUserID);
		cpoc.setTimestamp(now);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPOCustomer cpoc) throws Exception {
		// Both key parts are bound, so the object must carry its contract customer. Without it -1
		// is bound and no row is expected.
		stmt.setLong(1, cpoc.getID());
		stmt.setLong(2, contractCustomerID(cpoc));
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The row is read into a separate object and only the non-key fields are copied
			// across. The caller's id and contract customer object stay as they were.
			ContractPOCustomer loaded = read(rs);
			cpoc.setStartDateContractPOCustomer(loaded.getStartDateContractPOCustomer());
			cpoc.setEndDateContractPOCustomer(loaded.getEndDateContractPOCustomer());
			cpoc.setSystemUserID(loaded.getSystemUserID());
			cpoc.setTimestamp(loaded.getTimestamp());
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Property names are matched exactly and column names ignoring case. Anything else throws,
		// so criteria can filter only on the two key columns.
		if (property.equals("contractPurchaseOrder") || property.equalsIgnoreCase("CONTRACTPURCHASEORDER_ID"))
			return "cpoc.CONTRACTPURCHASEORDER_ID";
		else if (property.equals("contractCustomer") || property.equalsIgnoreCase("CONTRACTCUSTOMER_ID"))
			return "cpoc.CONTRACTCUSTOMER_ID";
		else
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public ArrayList<ContractPOCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// "0=0" lets the optional condition be appended with a plain "and". Rows come grouped by
		// purchase order, each group in start-date order.
		String sql = "select " + FIELDS + " from CONTRACTPOCUSTOMER cpoc where 0=0 " + (sqlWhere != null ? " and " + sqlWhere : "")
				+ " order by cpoc.CONTRACTPURCHASEORDER_ID, cpoc.STARTDATE";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractPOCustomer> list = new ArrayList<ContractPOCustomer>();
		try {
			stmt = con.prepareStatement(sql);
			// Parameters are bound only when getSQLWhere produced a condition, since otherwise the
			// SQL has no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
		} catch (SQLException e) {
			// If ExceptionHandlerServer.handle returns instead of throwing, the rows read before
			// the error are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public ArrayList<ContractPOCustomer> getContractPOCustomerForContractPurchaseOrderID(long contractPurchaseOrderID)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// getDBColumnByProperty maps this property name to cpoc.CONTRACTPURCHASEORDER_ID.
		sc.addCondition("contractPurchaseOrder", 1, Long.valueOf(contractPurchaseOrderID), 9);
		return getCollection(sc);
	}

	/**
	 * The customers of the purchase order for its customers tab: the id is the contract customer,
	 * with the number and name of the customer and the dates of the link.
	 */
	@Override
	public ArrayList<DTOContractPurchaseOrderCustomers> getContractPOCustomerDTOsForContractPurchaseOrderID(long contractPurchaseOrderID)
			throws ServerArchipelException {
		// The inner join drops links whose contract customer row is missing. The outer join keeps
		// links whose customer is not found, and their number reads as 0 and their name as null.
		// Rows are sorted by customer number, then start date.
		String sql = "select cpoc.CONTRACTCUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, cpoc.STARTDATE, cpoc.ENDDATE, cpoc.SYSTEMUSER_ID, cpoc.TIMESTAMP "
				+ "from CONTRACTPOCUSTOMER cpoc join CONTRACTCUSTOMER cc on cc.CONTRACTCUSTOMER_ID = cpoc.CONTRACTCUSTOMER_ID "
				+ "left outer join CUSTOMER c on c.CUSTOMER_ID = cc.CUSTOMER_LINK_ID "
				+ "where cpoc.CONTRACTPURCHASEORDER_ID = ? order by c.CUSTOMERNUMBER, cpoc.STARTDATE";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOContractPurchaseOrderCustomers> list = new ArrayList<DTOContractPurchaseOrderCustomers>();
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, contractPurchaseOrderID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				// Here the id is the contract customer id, not the purchase order id used by
				// ContractPOCustomer.
				DTOContractPurchaseOrderCustomers dto = new DTOContractPurchaseOrderCustomers(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setStartDate(rs.getDate(index++));
				dto.setEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setDbFlag(' ');
				list.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Runs an update or delete with the given long/date parameters; answers the rows changed. */
	private int execute(String sql, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			// Parameters are bound in order to 1-based positions, and setObject picks the SQL type
			// from each value's class (Long, Date, Timestamp).
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// 0 is also the result when ExceptionHandlerServer.handle returns after an SQL error, the
		// same as when no row matched.
		return 0;
	}

	@Override
	public void removeContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException {
		// The row count is ignored, so removing a pair that does not exist does nothing.
		execute("delete from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ?",
				Long.valueOf(contractPurchaseOrderID), Long.valueOf(contractCustomerID));
	}

	/**
	 * Moves the customers of the replaced purchase order to the new one.
	 */
	@Override
	public void replacePurchaseOrder(long oldContractPurchaseOrderID, ContractPurchaseOrder newContractPurchaseOrder)
			throws ServerArchipelException {
		// Every link of the old order is rekeyed at once, keeping its dates and customer and
		// taking the current user and time. Parameters bind in order: new id, user, time, old id.
		execute("update CONTRACTPOCUSTOMER set CONTRACTPURCHASEORDER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ?",
				Long.valueOf(newContractPurchaseOrder.getID()), Long.valueOf(getSysUserID()),
				new Timestamp(System.currentTimeMillis()), Long.valueOf(oldContractPurchaseOrderID));
	}

	/**
	 * A link of a terminated contract ends on the termination date when it ran longer.
	 */
	@Override
	public void updateContractPOCustomerForTerminatedContract(ContractPOCustomer contractPOCustomer, long terminationDate)
			throws ServerArchipelException {
		// The link's own end date plays no part. Every link of the same purchase order and
		// customer that ends after the termination date is cut to it.
		updateCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(contractPOCustomer.getID(),
				contractCustomerID(contractPOCustomer), terminationDate);
	}

	/**
	 * Removes the links of the contract customer to the purchase order that start after the end date.
	 */
	@Override
	public void removeCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(long contractPurchaseOrderID, long contractCustomerID,
			long endDate) throws ServerArchipelException {
		// The comparison is strict, so a link starting exactly on the end date is kept and one
		// starting a day later is deleted.
		execute("delete from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ? and STARTDATE > ?",
				Long.valueOf(contractPurchaseOrderID), Long.valueOf(contractCustomerID), ABSUtil.fromLongToDate(endDate));
	}

	/**
	 * Ends the links of the contract customer to the purchase order on the end date when they run longer.
	 */
	@Override
	public void updateCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(long contractPurchaseOrderID, long contractCustomerID,
			long endDate) throws ServerArchipelException {
		// One converted date serves both as the new end and as the threshold. A link ending after
		// that day is cut to it and restamped; one ending the same day or earlier keeps its end
		// date and stamp. Open links, stored with the maximum date, are always cut.
		java.sql.Date date = ABSUtil.fromLongToDate(endDate);
		execute("update CONTRACTPOCUSTOMER set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CONTRACTPURCHASEORDER_ID = ? and CONTRACTCUSTOMER_ID = ? and ENDDATE > ?",
				date, Long.valueOf(getSysUserID()), new Timestamp(System.currentTimeMillis()),
				Long.valueOf(contractPurchaseOrderID), Long.valueOf(contractCustomerID), date);
	}
}
