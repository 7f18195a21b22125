/*
 * Maps a customer's contract rows to ContractsPerCustomer objects and back, as a child delegate
 * whose parent is the customer. The constructor hands the insert, update and delete SQL to
 * PDPOChild and sets LOAD and REMOVE_ALL. create and store both bind the same 33 values through
 * bindValues. Every read goes through query, which selects COLUMNS with a caller's where clause on
 * the Transaction connection and maps each row with read. loadAll can fill referenced objects
 * through the four delegate fields, and the bulk updates run through update. Failures go to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the CONTRACTSPERCUSTOMER table: contracts kept on customer level,
 * children of the customer. A contract is active on a date between DATEACTIVE and DATEINACTIVE.
 */
@Repository
public class PDContractsPerCustomer extends PDPOChild<ContractsPerCustomer> implements IPDContractsPerCustomer
{
	/** Columns after the key, in bind order of create and store. */
	private static final String VALUE_COLUMNS = " CUSTOMER_ID, CODE, DATEACTIVE, DATEINACTIVE, SIGNDATE, "
			+ "NEXTANNIVERSARYDATE, PURCHASEORDER, PURCHASEORDEREXPIRATIONDATE, PURCHASEORDERVALUE, ACCOUNTMANAGER_ID, "
			+ "SALESEMPLOYEE_ID, CONTACTPERSON_ID, ANNIVERSARYPRICEADJ, COMMISSIONPAYABLEACCMNGR, COMMISSIONPAYABLESALES, "
			+ "CONTINUESERVICE, CONTRACTDOCUMENT, CPIBASED, ESTIMATEDWEEKLYSALES, FIXEDRENTPERC, FIXEDWASHPERC, "
			+ "FIXEDWEIGHTPERC, FIXEDREPLACEPERC, FIXEDSALESPERC, FIXEDIMAGECAREPERC, GAINREASON_ID, GAINCOMPETITOR_ID, "
			+ "LOSTREASON_ID, LOSTCOMPETITOR_ID, SIGNALINGWEEKS, SYSTEMUSER_ID, TIMESTAMP ";

	/** Columns in read order, starting with the key. */
	private static final String COLUMNS = " CONTRACTSPERCUSTOMER_ID," + VALUE_COLUMNS;

	/**
	 * Delegates used only by loadReferences to fill the employee, contact person, reason and
	 * competitor objects that read leaves holding just an ID.
	 */
	private IPDEmployee pdEmployee;
	private IPDContactPerson pdContactPerson;
	private IPDGainLostReason pdGainLostReason;
	private IPDCompetitor pdCompetitor;

	/**
	 * The insert lists the key last, after the 32 value columns, like the update's where clause,
	 * so one bind order serves both statements.
	 */
	public PDContractsPerCustomer()
	{
		// 33 placeholders: the 32 value columns plus CONTRACTSPERCUSTOMER_ID.
		super("insert into CONTRACTSPERCUSTOMER (" + VALUE_COLUMNS + ", CONTRACTSPERCUSTOMER_ID) values (" + getParams(33) + ")",
				"update CONTRACTSPERCUSTOMER set CUSTOMER_ID = ?, CODE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SIGNDATE = ?, "
						+ "NEXTANNIVERSARYDATE = ?, PURCHASEORDER = ?, PURCHASEORDEREXPIRATIONDATE = ?, PURCHASEORDERVALUE = ?, "
						+ "ACCOUNTMANAGER_ID = ?, SALESEMPLOYEE_ID = ?, CONTACTPERSON_ID = ?, ANNIVERSARYPRICEADJ = ?, "
						+ "COMMISSIONPAYABLEACCMNGR = ?, COMMISSIONPAYABLESALES = ?, CONTINUESERVICE = ?, CONTRACTDOCUMENT = ?, "
						+ "CPIBASED = ?, ESTIMATEDWEEKLYSALES = ?, FIXEDRENTPERC = ?, FIXEDWASHPERC = ?, FIXEDWEIGHTPERC = ?, "
						+ "FIXEDREPLACEPERC = ?, FIXEDSALESPERC = ?, FIXEDIMAGECAREPERC = ?, GAINREASON_ID = ?, GAINCOMPETITOR_ID = ?, "
						+ "LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, SIGNALINGWEEKS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where CONTRACTSPERCUSTOMER_ID = ? ",
				"delete from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ? ");
		// COLUMNS starts with a space and VALUE_COLUMNS ends with one, so "select" + COLUMNS +
		// "from" joins into valid SQL without extra spaces.
		LOAD = "select" + COLUMNS + "from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ? ";
		// REMOVE_ALL clears every contract of one parent customer, keyed on CUSTOMER_ID rather
		// than on the contract key.
		REMOVE_ALL = "delete from CONTRACTSPERCUSTOMER where CUSTOMER_ID = ? ";
	}

	/**
	 * Fetches the next key before binding, because the key is the statement's last parameter.
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractsPerCustomer cc, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTSPERCUSTOMER");
		bindValues(stmt, parentID, cc, sysUserID, id);
		stmt.execute();
		// The ID is set only after execute returns, so a failed insert leaves the object's old ID
		// in place.
		cc.setID(id);
		return id;
	}

	/**
	 * Uses the object's own ID as the where key. A count of zero rows means no row has that key,
	 * and this is raised as NO_DATA_FOUND.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractsPerCustomer cc, long sysUserID) throws Exception
	{
		bindValues(stmt, parentID, cc, sysUserID, cc.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds customer .. timestamp, then the key. */
	private void bindValues(PreparedStatement stmt, long customerID, ContractsPerCustomer cc, long sysUserID, long id) throws SQLException
	{
		// parentID arrives here as customerID. Missing references bind as SQL NULL through id, and
		// booleans bind as Y or N. TIMESTAMP always gets the current time, so both create and
		// store overwrite it.
		DbUtils.bind(stmt, customerID, cc.getCode(), cc.getDateActive(), cc.getDateInactive(), cc.getSignDate(),
				cc.getNextAnniversaryDate(), cc.getPurchaseOrder(), cc.getPurchaseOrderExpirationDate(), cc.getPurchaseOrderValue(),
				id(cc.getAccountManager()), id(cc.getSalesPerson()), id(cc.getContactPerson()), cc.getAnniversaryPriceAdj(),
				yn(cc.isCommissionPayableAccMngr()), yn(cc.isCommissionPayableSales()), yn(cc.isContinueService()),
				cc.getContractDocument(), yn(cc.isCpiBased()), cc.getEstimatedWeeklySales(), cc.getFixedRentPerc(),
				cc.getFixedWashPerc(), cc.getFixedWeightPerc(), cc.getFixedReplacePerc(), cc.getFixedSalesPerc(),
				cc.getFixedImageCarePerc(), id(cc.getGainReason()), id(cc.getGainCompetitor()), id(cc.getLostReason()),
				id(cc.getLostCompetitor()), cc.getSignalingWeeks(), sysUserID, new Timestamp(System.currentTimeMillis()), id);
	}

	/** Key of a referenced object, null (SQL NULL) when there is none. */
	private static Long id(PersistentObject po)
	{
		// An ID of zero or less counts as not stored. A referenced Employee with ID 0 binds NULL,
		// and one with ID 17 binds 17.
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}

	private static String yn(boolean value)
	{
		// read turns only "Y" back into true, so any other stored value reads as false.
		return value ? "Y" : "N";
	}

	/**
	 * Copies into the caller's object instead of returning a new one, so references held elsewhere
	 * see the loaded values. Referenced objects arrive holding only IDs.
	 */
	@Override
	public void loadInfo(ContractsPerCustomer cc) throws ServerArchipelException
	{
		ArrayList<ContractsPerCustomer> list = query(" where CONTRACTSPERCUSTOMER_ID = ? ", cc.getID());
		if (list.isEmpty())
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		else
			copy(list.get(0), cc);
	}

	/** Copies the loaded values into the object the caller holds. */
	private static void copy(ContractsPerCustomer from, ContractsPerCustomer to)
	{
		// The referenced objects are shared between from and to, not duplicated.
		to.setCustomer(from.getCustomer());
		to.setCode(from.getCode());
		to.setDateActive(from.getDateActive());
		to.setDateInactive(from.getDateInactive());
		to.setSignDate(from.getSignDate());
		to.setNextAnniversaryDate(from.getNextAnniversaryDate());
		to.setPurchaseOrder(from.getPurchaseOrder());
		to.setPurchaseOrderExpirationDate(from.getPurchaseOrderExpirationDate());
		to.setPurchaseOrderValue(from.getPurchaseOrderValue());
		to.setAccountManager(from.getAccountManager());
		to.setSalesPerson(from.getSalesPerson());
		to.setContactPerson(from.getContactPerson());
		to.setAnniversaryPriceAdj(from.getAnniversaryPriceAdj());
		to.setCommissionPayableAccMngr(from.isCommissionPayableAccMngr());
		to.setCommissionPayableSales(from.isCommissionPayableSales());
		to.setContinueService(from.isContinueService());
		to.setContractDocument(from.getContractDocument());
		to.setCpiBased(from.isCpiBased());
		to.setEstimatedWeeklySales(from.getEstimatedWeeklySales());
		to.setFixedRentPerc(from.getFixedRentPerc());
		to.setFixedWashPerc(from.getFixedWashPerc());
		to.setFixedWeightPerc(from.getFixedWeightPerc());
		to.setFixedReplacePerc(from.getFixedReplacePerc());
		to.setFixedSalesPerc(from.getFixedSalesPerc());
		to.setFixedImageCarePerc(from.getFixedImageCarePerc());
		to.setGainReason(from.getGainReason());
		to.setGainCompetitor(from.getGainCompetitor());
		to.setLostReason(from.getLostReason());
		to.setLostCompetitor(from.getLostCompetitor());
		to.setSignalingWeeks(from.getSignalingWeeks());
		to.setSystemUserID(from.getSystemUserID());
		to.setTimestamp(from.getTimestamp());
		to.setDbFlag(' ');
	}

	/** Contracts selected with COLUMNS; the condition follows the FROM clause. */
	private ArrayList<ContractsPerCustomer> query(String where, Object... params) throws ServerArchipelException
	{
		// The where text is appended after "from CONTRACTSPERCUSTOMER ", and params are bound in
		// the order of its placeholders. If handle returns after a failure, the list holds
		// whatever rows were read up to that point. Result set and statement are closed in every
		// case.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractsPerCustomer> list = new ArrayList<ContractsPerCustomer>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + "from CONTRACTSPERCUSTOMER " + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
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

	/**
	 * Reads by position, so this order must match COLUMNS exactly: the key, then the 32 values.
	 * getLong gives 0 for SQL NULL, so a NULL reference column becomes a null reference through
	 * the > 0 checks.
	 */
	private static ContractsPerCustomer read(ResultSet rs) throws SQLException
	{
		int col = 1;
		ContractsPerCustomer cc = new ContractsPerCustomer(rs.getLong(col++));
		cc.setCustomer(new Customer(rs.getLong(col++)));
		cc.setCode(rs.getString(col++));
		cc.setDateActive(rs.getDate(col++));
		cc.setDateInactive(rs.getDate(col++));
		cc.setSignDate(rs.getDate(col++));
		cc.setNextAnniversaryDate(rs.getDate(col++));
		cc.setPurchaseOrder(rs.getString(col++));
		cc.setPurchaseOrderExpirationDate(rs.getDate(col++));
		// getInt gives 0 for SQL NULL, so a missing purchase order value reads as 0.
		cc.setPurchaseOrderValue(rs.getInt(col++));
		long accountManagerID = rs.getLong(col++);
		cc.setAccountManager(accountManagerID > 0 ? new Employee(accountManagerID) : null);
		long salesID = rs.getLong(col++);
		cc.setSalesPerson(salesID > 0 ? new Employee(salesID) : null);
		long contactID = rs.getLong(col++);
		cc.setContactPerson(contactID > 0 ? new ContactPerson(contactID) : null);
		cc.setAnniversaryPriceAdj(rs.getInt(col++));
		cc.setCommissionPayableAccMngr("Y".equals(rs.getString(col++)));
		cc.setCommissionPayableSales("Y".equals(rs.getString(col++)));
		cc.setContinueService("Y".equals(rs.getString(col++)));
		cc.setContractDocument(rs.getString(col++));
		cc.setCpiBased("Y".equals(rs.getString(col++)));
		cc.setEstimatedWeeklySales(rs.getInt(col++));
		cc.setFixedRentPerc(rs.getDouble(col++));
		cc.setFixedWashPerc(rs.getDouble(col++));
		cc.setFixedWeightPerc(rs.getDouble(col++));
		cc.setFixedReplacePerc(rs.getDouble(col++));
		cc.setFixedSalesPerc(rs.getDouble(col++));
		cc.setFixedImageCarePerc(rs.getDouble(col++));
		long gainReasonID = rs.getLong(col++);
		cc.setGainReason(gainReasonID > 0 ? new GainLostReason(gainReasonID) : null);
		long gainCompetitorID = rs.getLong(col++);
		cc.setGainCompetitor(gainCompetitorID > 0 ? new Competitor(gainCompetitorID) : null);
		long lostReasonID = rs.getLong(col++);
		cc.setLostReason(lostReasonID > 0 ? new GainLostReason(lostReasonID) : null);
		long lostCompetitorID = rs.getLong(col++);
		cc.setLostCompetitor(lostCompetitorID > 0 ? new Competitor(lostCompetitorID) : null);
		cc.setSignalingWeeks(rs.getInt(col++));
		cc.setSystemUserID(rs.getLong(col++));
		cc.setTimestamp(rs.getTimestamp(col++));
		cc.setDbFlag(' ');
		return cc;
	}

	@Override
	public ArrayList<ContractsPerCustomer> loadAll(long customerID) throws ServerArchipelException
	{
		// Loads contracts without their referenced objects.
		return loadAll(customerID, false);
	}

	@Override
	public ArrayList<ContractsPerCustomer> loadAll(long customerID, boolean fullInfo) throws ServerArchipelException
	{
		// Sorted by DATEACTIVE ascending, so the earliest starting contract comes first.
		ArrayList<ContractsPerCustomer> list = query(" where CUSTOMER_ID = ? order by DATEACTIVE ", customerID);
		if (fullInfo)
		{
			for (ContractsPerCustomer cc : list)
				loadReferences(cc);
		}
		return list;
	}

	/** Loads the sales person, account manager, contact person, reasons and competitors. */
	private void loadReferences(ContractsPerCustomer cc) throws ServerArchipelException
	{
		// Each non-null reference is loaded in place by its delegate, so n contracts can cost up
		// to 7n extra loads.
		if (cc.getSalesPerson() != null)
			pdEmployee.loadInfo(cc.getSalesPerson());
		if (cc.getAccountManager() != null)
			pdEmployee.loadInfo(cc.getAccountManager());
		if (cc.getContactPerson() != null)
			pdContactPerson.loadInfo(cc.getContactPerson());
		if (cc.getGainReason() != null)
			pdGainLostReason.loadInfo(cc.getGainReason());
		if (cc.getLostReason() != null)
			pdGainLostReason.loadInfo(cc.getLostReason());
		if (cc.getGainCompetitor() != null)
			pdCompetitor.loadInfo(cc.getGainCompetitor());
		if (cc.getLostCompetitor() != null)
			pdCompetitor.loadInfo(cc.getLostCompetitor());
	}

	@Override
	public ContractsPerCustomer getActiveContract(long customerID, Date date) throws ServerArchipelException
	{
		// Same result as getYoungestAndActiveContract for the given date.
		return getYoungestAndActiveContract(customerID, date);
	}

	@Override
	public ContractsPerCustomer getYoungestAndActiveContract(long customerID) throws ServerArchipelException
	{
		// Uses today as a java.sql.Date from the current time.
		return getYoungestAndActiveContract(customerID, new Date(System.currentTimeMillis()));
	}

	@Override
	public ContractsPerCustomer getYoungestAndActiveContract(long customerID, Date date) throws ServerArchipelException
	{
		// Both bounds are inclusive, and a NULL DATEINACTIVE means open-ended. With descending
		// DATEACTIVE the first row is the latest start. With open contracts starting on day 10 and
		// day 20, a query date of day 25 returns the day-20 contract, day 15 returns the day-10
		// one, and day 5 returns null.
		ArrayList<ContractsPerCustomer> list = query(" where CUSTOMER_ID = ? and DATEACTIVE <= ? "
				+ "and (DATEINACTIVE is null or DATEINACTIVE >= ?) order by DATEACTIVE desc ", customerID, date, date);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public boolean hasAniversaryPrice(long customerID, Date date) throws ServerArchipelException
	{
		// True when any contract of the customer, active or not, has ANNIVERSARYPRICEADJ other
		// than 1 and NEXTANNIVERSARYDATE on or before the date. Rows with NULL in either column
		// never match. Full rows are loaded only to test for emptiness.
		return !query(" where CUSTOMER_ID = ? and ANNIVERSARYPRICEADJ <> 1 and NEXTANNIVERSARYDATE <= ? ", customerID, date).isEmpty();
	}

	@Override
	public void setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate,
			GainLostReason lostReason, Competitor competitor) throws ServerArchipelException
	{
		// Closes only contracts still open at inactiveDate, meaning DATEINACTIVE is NULL or later.
		// Contracts already ended on or before that date keep their own end and reasons. A null
		// lostReason or competitor writes NULL.
		update("update CONTRACTSPERCUSTOMER set DATEINACTIVE = ?, LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?) ",
				inactiveDate, id(lostReason), id(competitor), getSysUserID(), new Timestamp(System.currentTimeMillis()),
				customer.getID(), inactiveDate);
	}

	@Override
	public void updateContractsPerCustForReplacedPerson(long oldContactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		// Repoints every contract that names the old contact person, across all customers, and
		// stamps the current user and time.
		update("update CONTRACTSPERCUSTOMER set CONTACTPERSON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTPERSON_ID = ? ",
				newContactPersonID, getSysUserID(), new Timestamp(System.currentTimeMillis()), oldContactPersonID);
	}

	/**
	 * Returns the affected row count, or 0 when an exception was passed to handle.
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
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return 0;
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		ContractsPerCustomer cc = (ContractsPerCustomer) po;
		// 0 when the contract has no customer.
		return cc.getCustomer() != null ? cc.getCustomer().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		// Blank for null, otherwise the label is built from the contract code.
		return po == null ? "" : "Contract " + ((ContractsPerCustomer) po).getCode();
	}
}
