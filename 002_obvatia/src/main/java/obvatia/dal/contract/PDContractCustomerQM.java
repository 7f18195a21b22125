package obvatia.dal.contract;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomerQM;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the contract customers of a quality-management group of a contract
 * (table CONTRACTCUSTOMERQMGROUP). As for the customers of a contract brand, the row is keyed by
 * CONTRACTCUSTOMER_ID, which is the object's ID, so a contract customer is in at most one group;
 * the group (CONTRACTQMGROUP_ID) is the parent.
 */
@Repository
public final class PDContractCustomerQM extends PDPOChild<ContractCustomerQM> implements IPDContractCustomerQM {

	/** Customer columns of a contract customer CC, in the order toCustomerQM reads them from index 1. */
	private static final String CUSTOMER_COLUMNS = "CC.CUSTOMER_LINK_ID, "
			+ "(select CL.CUSTOMERNUMBER from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID), "
			+ "(select CL.NAME from CUSTOMER_LINK CL where CL.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID), "
			+ "(select BU.CODE from CUSTOMER C join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID), "
			+ "CC.STARTDATE, CC.ENDDATE, CC.CONTRACT_ID ";

	/**
	 * Columns: 0 the contract customer ID, 1 to 7 CUSTOMER_COLUMNS, 8 the group, 9 the user, 10
	 * the timestamp. toCustomerQM reads 8 to 10 only from rows that long.
	 */
	private static final String SELECTED = "select CCQ.CONTRACTCUSTOMER_ID, " + CUSTOMER_COLUMNS + ", CCQ.CONTRACTQMGROUP_ID, CCQ.SYSTEMUSER_ID, CCQ.TIMESTAMP "
			+ "from CONTRACTCUSTOMERQMGROUP CCQ join CONTRACTCUSTOMER CC on CC.CONTRACTCUSTOMER_ID = CCQ.CONTRACTCUSTOMER_ID ";

	public PDContractCustomerQM() {
		// The key is the contract customer's own ID, so insert binds it first and draws no new ID.
		// Update binds it last for the where clause.
		super("insert into CONTRACTCUSTOMERQMGROUP (CONTRACTCUSTOMER_ID, CONTRACTQMGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")",
				"update CONTRACTCUSTOMERQMGROUP set CONTRACTQMGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?",
				"delete from CONTRACTCUSTOMERQMGROUP where CONTRACTCUSTOMER_ID = ?");
		REMOVE_ALL = "delete from CONTRACTCUSTOMERQMGROUP where CONTRACTQMGROUP_ID = ?";
		LOAD = SELECTED + "where CCQ.CONTRACTCUSTOMER_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractCustomerQM ccq, long sysUserID) throws Exception {
		// Keeps the object's group in step with the row being written.
		ccq.setContractQMID(parentID);
		DbUtils.bind(stmt, ccq.getID(), parentID, sysUserID, now());
		stmt.executeUpdate();
		return ccq.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractCustomerQM ccq, long sysUserID) throws Exception {
		// The group is set from parentID, so a store can move the contract customer to another
		// group.
		DbUtils.bind(stmt, parentID, sysUserID, now(), ccq.getID());
		// No row updated means the contract customer is in no group; this is reported as no data
		// found.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((ContractCustomerQM) po).getContractQMID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "contract customer " + po.getID() + " of quality group " + ((ContractCustomerQM) po).getContractQMID();
	}

	/** A contract customer (ID, then CUSTOMER_COLUMNS) as member of the group. */
	private static ContractCustomerQM toCustomerQM(Object[] row, long qmID) {
		ContractCustomerQM ccq = new ContractCustomerQM(toLong(row[0]));
		ccq.setContractQMID(qmID);
		Customer customer = new Customer(toLong(row[1]));
		customer.setNumber(toLong(row[2]));
		customer.setName(toStr(row[3]));
		customer.setDefaultBU(new BusinessUnit());
		customer.getDefaultBU().setCode(toStr(row[4]));
		ccq.setCustomer(customer);
		ccq.setStartDateCustomerContract(toDate(row[5]));
		ccq.setEndDateCustomerContract(toDate(row[6]));
		ccq.setContract(new Contract(toLong(row[7])));
		// Rows of getAvailableContractCustomersForQM have only 8 columns. They keep qmID as the
		// group and get no user or timestamp.
		if (row.length > 8) {
			ccq.setContractQMID(toLong(row[8]));
			ccq.setSystemUserID(toLong(row[9]));
			ccq.setTimestamp(toTimestamp(row[10]));
		}
		return ccq;
	}

	/** The contract customers in the quality group. */
	@Override
	public ArrayList<ContractCustomerQM> loadAll(long qmID) throws ServerArchipelException {
		ArrayList<ContractCustomerQM> list = new ArrayList<ContractCustomerQM>();
		for (Object[] row : rows(SELECTED + "where CCQ.CONTRACTQMGROUP_ID = ? order by CC.CONTRACTCUSTOMER_ID", qmID)) {
			list.add(toCustomerQM(row, qmID));
		}
		return list;
	}

	@Override
	public void load(ContractCustomerQM ccq) throws ServerArchipelException {
		ArrayList<Object[]> found = rows(LOAD, ccq.getID());
		// When the handler returns, the object is left unchanged.
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// LOAD rows carry the group at index 8, which replaces the 0 passed here.
		ContractCustomerQM loaded = toCustomerQM(found.get(0), 0);
		ccq.setContractQMID(loaded.getContractQMID());
		ccq.setCustomer(loaded.getCustomer());
		ccq.setContract(loaded.getContract());
		ccq.setStartDateCustomerContract(loaded.getStartDateCustomerContract());
		ccq.setEndDateCustomerContract(loaded.getEndDateCustomerContract());
		ccq.setSystemUserID(loaded.getSystemUserID());
		ccq.setTimestamp(loaded.getTimestamp());
	}

	/**
	 * The customers of the contract active today that are in no quality group yet, as new members
	 * of the group qmID. ContractMgr passes the contract first, then the group.
	 */
	@Override
	public ArrayList<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long qmID) throws ServerArchipelException {
		// A customer counts as active when STARTDATE is on or before today and ENDDATE is after
		// it. A customer whose ENDDATE is today is not offered.
		Date today = new Date(System.currentTimeMillis());
		ArrayList<ContractCustomerQM> list = new ArrayList<ContractCustomerQM>();
		// Excludes customers that are in any quality group, not only in qmID, since a contract
		// customer is in at most one group.
		for (Object[] row : rows("select CC.CONTRACTCUSTOMER_ID, " + CUSTOMER_COLUMNS + "from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = ? "
				+ "and CC.STARTDATE <= ? and CC.ENDDATE > ? and not exists (select 1 from CONTRACTCUSTOMERQMGROUP CCQ "
				+ "where CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID) order by CC.CONTRACTCUSTOMER_ID", contractID, today, today)) {
			list.add(toCustomerQM(row, qmID));
		}
		return list;
	}

	/** Whether any contract customer is in the quality group (the caller passes the group's ID). */
	@Override
	public boolean existCustomersUsingQM(long qmID) throws ServerArchipelException {
		return exists("select 1 from CONTRACTCUSTOMERQMGROUP where CONTRACTQMGROUP_ID = ?", qmID);
	}
}
