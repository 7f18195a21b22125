/*
 * Persists the CONTRACTDISCOUNTLIST rows that attach a general discount list to a contract, each
 * with a start and end date, priority and price type. The constructor hands the insert, update and
 * delete SQL to the PDPOChild superclass and sets its load and lock queries. create and store both
 * run through createOrStore, which binds the same eight data values in the column order of those
 * statements. loadAll and load map result columns by position, so select lists and setters must
 * stay in step. Further methods shift end dates when a contract is extended or terminated, find or
 * build the contract's own general discount list, and probe customer discount tables, all on the
 * connection from Transaction.getConnection.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDiscountList;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDGeneralDiscountList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractDiscountList extends PDPOChild<ContractDiscountList> implements IPDContractDiscountList {

	/**
	 * Used only in createOrUpdateGeneralDiscountListForContract, to run the after-store actions on
	 * a general list that already exists for the contract.
	 */
	private transient IPDGeneralDiscountList pdGeneralDiscountList;

	public PDContractDiscountList() {
		// create and store bind parameters in the column order of the first two statements, so
		// these strings must be edited together with createOrStore.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());

		// LOAD and LOCK_AND_GET_UPD_INFO are inherited fields; the lock query selects
		// SYSTEMUSER_ID and TIMESTAMP with for update, which locks the row until the transaction
		// ends.
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Returns every row whose CONTRACT_ID equals parentID, or an empty list when there are none.
	 * Columns are read by position in getSQLSelectAll order: 1 id, 2 contract, 3 general list, 4
	 * start, 5 end, 6 priority, 7 price type, 8 user, 9 timestamp. Contract and
	 * GeneralDiscountList are built from their ids only, with no other fields loaded.
	 */
	@Override
	public ArrayList<ContractDiscountList> loadAll(long parentID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;		
		ResultSet rs = null;
		ContractDiscountList contractdiscountlist;
		ArrayList<ContractDiscountList> al = null;

		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			// The list is created only after the query has run, so if preparing or executing
			// fails, al is still null when the method returns, unless the handler throws.
			al = new ArrayList<>();
			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				contractdiscountlist = new ContractDiscountList(id);
				contractdiscountlist.setContract(new Contract(rs.getLong(index++)));
				contractdiscountlist.setGeneralDiscountList(new GeneralDiscountList(rs.getLong(index++)));
				contractdiscountlist.setStartDate(rs.getDate(index++));
				contractdiscountlist.setEndDate(rs.getDate(index++));
				contractdiscountlist.setPriority(rs.getShort(index++));
				contractdiscountlist.setPriceType(rs.getShort(index++));
				contractdiscountlist.setSystemUserID(rs.getLong(index++));
				contractdiscountlist.setTimestamp(rs.getTimestamp(index++));
				al.add(contractdiscountlist);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement but not the connection, which belongs to the
			// Transaction.
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	/**
	 * Fills an existing object by its id; when no row matches, a SQLException with vendor code
	 * NO_DATA_FOUND is raised and passed to ExceptionHandlerServer.handle.
	 */
	@Override
	public void load(ContractDiscountList contractdiscountlist) throws ServerArchipelException {

		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;

		try {

			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractdiscountlist.getID());
			index++;
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Reading starts at column 2 because column 1 is the id the object already
				// carries.
				index = 2;
				contractdiscountlist.setContract(new Contract(rs.getLong(index++)));
				contractdiscountlist.setGeneralDiscountList(new GeneralDiscountList(rs.getLong(index++)));
				contractdiscountlist.setStartDate(rs.getDate(index++));
				contractdiscountlist.setEndDate(rs.getDate(index++));
				contractdiscountlist.setPriority(rs.getShort(index++));
				contractdiscountlist.setPriceType(rs.getShort(index++));
				contractdiscountlist.setSystemUserID(rs.getLong(index++));
				contractdiscountlist.setTimestamp(rs.getTimestamp(index++));
			} else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing errors are also passed to the handler, so a close failure does not skip the
			// remaining cleanup line.
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * On create, takes the next id for CONTRACTDISCOUNTLIST, stores it on the object and binds it
	 * as parameter 1, so the eight data values fill 2 to 9 of the insert; on store, the data
	 * values fill 1 to 8 and the id goes to 9 for the where clause. The timestamp bound is the
	 * current time, not the object's. Returns the new id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, ContractDiscountList contractdiscountlist, long sysUserID, boolean createOperation)
			throws SQLException {

		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTDISCOUNTLIST");
			} catch (Exception ex) {
				// The original failure is not attached; only the resource bundle message reaches
				// the caller.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			contractdiscountlist.setID(id);
			stmt.setLong(1, contractdiscountlist.getID());
			index++;
		}

		stmt.setLong(index++, contractdiscountlist.getContract().getID());
		stmt.setLong(index++, contractdiscountlist.getGeneralDiscountList().getID());
		stmt.setDate(index++, contractdiscountlist.getStartDate());
		stmt.setDate(index++, contractdiscountlist.getEndDate());
		stmt.setShort(index++, contractdiscountlist.getPriority());
		stmt.setShort(index++, contractdiscountlist.getPriceType());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation)
			stmt.setLong(index++, contractdiscountlist.getID());

		int rows = stmt.executeUpdate();

		// An update that touches no rows means the id is gone and is reported as NO_DATA_FOUND; an
		// insert's row count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}

	/**
	 * Besides returning the new id, this sets it on the passed object.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, ContractDiscountList contractdiscountlist, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, contractdiscountlist, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, ContractDiscountList contractdiscountlist, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, contractdiscountlist, sysUserID, false);
	}

	/**
	 * The parent is the contract, matching the CONTRACT_ID filter used by loadAll.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		ContractDiscountList contractDiscountList = (ContractDiscountList) po;
		return contractDiscountList.getContract().getID();
	}

	/**
	 * Supplies no object-specific error message.
	 */
	@Override
	public String getErrorMessage(PersistentObject po) {

		return null;

	}

	/**
	 * Get SQL Select string for all Records
	 * 
	 * @return String
	 */
	private static String getSQLSelectAll() {
		// The column order here fixes the positions that loadAll reads.
		return " select CONTRACTDISCOUNTLIST_ID, CONTRACT_ID, GENERALDISCOUNTLIST_ID, STARTDATE, ENDDATE," + " PRIORITY, PRICETYPE, SYSTEMUSER_ID, TIMESTAMP " + " from CONTRACTDISCOUNTLIST "
				+ " where CONTRACT_ID = ?";
	}

	private static String getSQLSelectOneRecord() {
		// Same columns as getSQLSelectAll, so load reads the same positions.
		return " select CONTRACTDISCOUNTLIST_ID, CONTRACT_ID, GENERALDISCOUNTLIST_ID, STARTDATE, ENDDATE," + " PRIORITY, PRICETYPE, SYSTEMUSER_ID, TIMESTAMP " + " from CONTRACTDISCOUNTLIST "
				+ " where CONTRACTDISCOUNTLIST_ID = ? ";
	}

	/**
	 * Get SQL Insert string
	 * 
	 * @return String
	 */
	private static String getSQLInsert() {
		// CONTRACTDISCOUNTLIST_ID comes first, matching createOrStore binding the id as parameter
		// 1 on create.
		return new StringBuilder(" insert into CONTRACTDISCOUNTLIST ").append(" (CONTRACTDISCOUNTLIST_ID, CONTRACT_ID, GENERALDISCOUNTLIST_ID, STARTDATE, ENDDATE,").append(
				" PRIORITY, PRICETYPE, SYSTEMUSER_ID, TIMESTAMP ) ").append(" values ( ").append(getParams(9)).append(" )").toString();
	}

	/**
	 * Get SQL Update string
	 * 
	 * @return String
	 */
	private static String getSQLUpdate() {
		// The id is the last parameter, matching createOrStore binding it after the eight data
		// values on store.
		return " update CONTRACTDISCOUNTLIST " + " set  CONTRACT_ID = ?, GENERALDISCOUNTLIST_ID = ?, STARTDATE = ?, ENDDATE = ?, "
				+ "PRIORITY = ?, PRICETYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where CONTRACTDISCOUNTLIST_ID = ? ";
	}

	/**
	 * Get SQL Delete string
	 * 
	 * @return String
	 */
	private static String getSQLDelete() {
		return " delete from CONTRACTDISCOUNTLIST where CONTRACTDISCOUNTLIST_ID = ? ";
	}

	/**
	 * Get SQL Select string for selecting and locking a record for updating
	 * 
	 * @return String
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTDISCOUNTLIST where CONTRACTDISCOUNTLIST_ID = ? for update ";
	}

	/**
	 * Moves the end date of every list of the contract that ends on or after the old contract end
	 * date to the new end date; lists ending earlier keep their dates. greatest keeps an end from
	 * falling before its list's start: a list starting on day 10 with a new end on day 5 gets end
	 * day 10.
	 */
	@Override
	public void updateContractDiscountListsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		int index;
		try {
			// Both long values are turned into java.sql.Date by ABSUtil before binding.
			Date newEndDate = ABSUtil.fromLongToDate(newEndDateLong);
			Date contractEndDate = ABSUtil.fromLongToDate(contractEndDateLong);
			sqlStatement = " update CONTRACTDISCOUNTLIST CDL " + "   set CDL.ENDDATE = greatest(?, CDL.STARTDATE) " + " where CDL.CONTRACT_ID = ? "
					+ "   and CDL.ENDDATE >= ? ";
			index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newEndDate);
			stmt.setLong(index++, contract.getID());
			stmt.setDate(index++, contractEndDate);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * The termination date is both the new value and the threshold: lists ending on or after it
	 * are cut back to it, or to their own start if that is later. With termination day 20, a list
	 * for days 5 to 30 becomes 5 to 20 and one for 25 to 40 becomes 25 to 25; a list ending on day
	 * 15 is untouched.
	 */
	@Override
	public void updateContractDiscountListsForTerminatedContract(Contract contract, long newTerminationDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		int index;
		try {
			Date newTerminationDate = ABSUtil.fromLongToDate(newTerminationDateLong);
			sqlStatement = " update CONTRACTDISCOUNTLIST CDL " + "   set CDL.ENDDATE = greatest(?, CDL.STARTDATE) " + " where CDL.CONTRACT_ID = ? "
					+ "   and CDL.ENDDATE >= ? ";
			index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newTerminationDate);
			stmt.setLong(index++, contract.getID());
			stmt.setDate(index++, newTerminationDate);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Looks for a link of the given price type lying within the contract's dates whose general
	 * list is active and has the contract's code. If one exists, its general list gets the price
	 * type and discount lines and the after-store actions run; otherwise a new general list and
	 * link are created. Returns the link, or null after a handled failure.
	 */
	@Override
	public ContractDiscountList createOrUpdateGeneralDiscountListForContract(int priceType, Contract contract, ArrayList discountLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		ResultSet rs = null;
		int idx;
		ContractDiscountList cdl = null;

		try {
			sqlStatement = "SELECT CPL.CONTRACTDISCOUNTLIST_ID,\n" + "       CPL.GENERALDISCOUNTLIST_ID,\n" + "       GPL.CODE,\n" + "       GPL.DESCRIPTION,\n"
					+ "       CPL.STARTDATE,\n" + "       CPL.ENDDATE,\n" + "       CPL.PRIORITY,\n" + "       CPL.PRICETYPE\n"
					+ "  FROM CONTRACTDISCOUNTLIST CPL, GENERALDISCOUNTLIST GPL, CONTRACT C " + "WHERE CPL.GENERALDISCOUNTLIST_ID = GPL.GENERALDISCOUNTLIST_ID "
					+ "AND CPL.CONTRACT_ID = C.CONTRACT_ID " + "AND C.CONTRACT_ID = ?    "
					+ "AND CPL.STARTDATE >= ? AND CPL.ENDDATE <= ? AND CPL.PRICETYPE = ?   " + "AND GPL.CODE = C.CODE AND GPL.ACTIVE = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contract.getID());
			stmt.setDate(index++, contract.getStartDate());
			stmt.setDate(index++, contract.getEndDate());
			stmt.setInt(index++, priceType);
			rs = stmt.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				idx = 1;
				cdl = new ContractDiscountList(rs.getLong(idx++));
				cdl.setGeneralDiscountList(new GeneralDiscountList(rs.getLong(idx++)));
				cdl.getGeneralDiscountList().setCode(rs.getString(idx++));
				cdl.getGeneralDiscountList().setDescription(rs.getString(idx++));
				cdl.setStartDate(rs.getDate(idx++));
				cdl.setEndDate(rs.getDate(idx++));
				cdl.setPriority(rs.getShort(idx++));
				cdl.setPriceType(rs.getShort(idx++));
				// Price type and discount lines are set on the general list in memory and handed
				// to actionsAfterStorePO; the link row itself is not rewritten.
				cdl.getGeneralDiscountList().setPriceType(priceType);
				cdl.getGeneralDiscountList().setDiscountLines(discountLines);
				pdGeneralDiscountList.actionsAfterStorePO(cdl.getGeneralDiscountList());
			} else {
				// The new general list takes the contract's code and description, which is what
				// the lookup above matches on for later calls.
				GeneralDiscountList generaldiscountlist = new GeneralDiscountList();
				generaldiscountlist.setPriceType(priceType);
				generaldiscountlist.setCode(contract.getCode());
				generaldiscountlist.setDescription(contract.getDescription());
				generaldiscountlist.setActive(true);
				generaldiscountlist.setSystemUserID(getSysUserID());
				generaldiscountlist.setTimestamp(new Timestamp(System.currentTimeMillis()));
				generaldiscountlist.setDiscountLines(discountLines);
				// The general list is stored first so the link created below can reference its id.
				genericCreate(generaldiscountlist);
				cdl = new ContractDiscountList();
				cdl.setContract(contract);
				cdl.setGeneralDiscountList(generaldiscountlist);
				cdl.setStartDate(contract.getStartDate());
				cdl.setEndDate(contract.getEndDate());
				cdl.setSystemUserID(getSysUserID());
				cdl.setTimestamp(new Timestamp(System.currentTimeMillis()));
				cdl.setPriceType((short) priceType);
				// The link covers the contract's start and end dates; priority is not set here.
				create(cdl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cdl;
	}

	/**
	 * Probes for one row (ROWNUM < 2) joining customer rent discounts, the general rent discounts
	 * of the contract's lists with PRICETYPE 2, and the customer's product list entries tied to
	 * products of the same contract, matched on product, size definition and finishing method.
	 * Returns true when no row is found or an exception is handled, false when a row exists.
	 */
	@Override
	public boolean hasCustomerDiscountForRent(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;

		String sqlStatement = " select 1 " + "from CUSTOMERRENTDISCOUNT   CRP, " + "   GENERALRENTDISCOUNT    GRP, " + "   CONTRACTDISCOUNTLIST   CDL, "
				+ "   PRODUCTLISTPERCUSTOMER PLPC, " + "   CONTRACTPRODUCTPLPC    CPLPC, " + "   CONTRACTPRODUCT        CP " + "where GRP.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID "
				+ " and CDL.CONTRACT_ID = ?" + " and CDL.PRICETYPE = ? "
				+ " and CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
				+ " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = GRP.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = GRP.SIZEDEFINITION_ID and PLPC.FINISHINGMETHOD_ID = GRP.FINISHINGMETHOD_ID "
				+ " and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID and CP.CONTRACT_ID = CDL.CONTRACT_ID and ROWNUM < 2";
		try {
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, contractID);
			stmt.setInt(idx++, 2);
			stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Same probe as hasCustomerDiscountForRent, but over the wash discount tables and with
	 * PRICETYPE 1.
	 */
	@Override
	public boolean hasCustomerDiscountForWash(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;

		String sqlStatement = " select 1 " + "from CUSTOMERWASHDISCOUNT   CWD, " + "     GENERALWASHDISCOUNT    GWD, " + "     CONTRACTDISCOUNTLIST   CDL, "
				+ "     PRODUCTLISTPERCUSTOMER PLPC, " + "     CONTRACTPRODUCTPLPC    CPLPC, " + "     CONTRACTPRODUCT        CP " + "where GWD.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID "
				+ " and CDL.CONTRACT_ID = ? " + " and CDL.PRICETYPE = ? "
				+ " and CWD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
				+ " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = GWD.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = GWD.SIZEDEFINITION_ID and PLPC.FINISHINGMETHOD_ID = GWD.FINISHINGMETHOD_ID "
				+ "and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID and CP.CONTRACT_ID = CDL.CONTRACT_ID and ROWNUM < 2";
		try {
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, contractID);
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

}
