/*
 * Reads and writes CONTRACTCUSTOMER rows, each linking one contract to one customer with its own
 * start, end, install and purchase order data, and answers the lookups the contract screens make
 * about those links. The constructor hands insert, update and delete SQL to the PDPOChild base and
 * sets LOAD; createOrStore, create and storeContractCustomer bind the same 14 insert columns in
 * the same order. Each query method takes the shared connection from Transaction, binds
 * parameters, maps result columns by position with a running index, passes exceptions to
 * ExceptionHandlerServer.handle and closes its statement in finally. The compliancy methods
 * compare per-customer product list settings with contract product settings and mark a customer
 * compliant when every compared row matches.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.IContractInUseByColumns;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.Iterator;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.garment.LabelLayout;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import java.util.List;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import java.time.LocalDate;

/**
 * Spring repository bean on the child persistence base typed to ContractCustomer.
 * loadAll(parentID) filters on CC.CUSTOMER_LINK_ID and create(stmt, parentID, ...) writes parentID
 * into that column, so the parent ID these base methods pass is a customer ID.
 */
@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer
{

	/**
	 * Customer delegate used only by loadDetails, which calls getCustomerMinimalInfo on it; it has
	 * to be non-null before loadDetails runs for a link that carries a Customer.
	 */
	private IPDCustomer pdCustomer;
	
	/** Creates a new instance of PDContractCustomer */
	public PDContractCustomer() {
		/* SQL statements */
		super("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, " +
			"CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERNUMBER, PURCHASEORDERVALUE, "+
			"EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			"update CONTRACTCUSTOMER set CONTRACT_ID = ?, CUSTOMER_LINK_ID = ?, " +
			"STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, " +
			"                              PURCHASEORDERNUMBER = ?, PURCHASEORDERVALUE = ?, EXPIRATIONDATE = ?, POSTARTDATE = ?, INSTALLDATE = ?, " +
			"                            WEARERQTYCONTROL = ?, CPLQTYCONTROL = ? " +
			"                                                                                   where CONTRACTCUSTOMER_ID = ?",
			"delete from CONTRACTCUSTOMER where contractcustomer_id = ? ");

		// Single-row load by link ID, selecting the same 14 columns in the same order as the
		// insert.
		LOAD = "select CONTRACTCUSTOMER_ID, CONTRACT_ID, " +
			"CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, " +
			"PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL " +
			"                                                               from CONTRACTCUSTOMER " +
			"       where CONTRACTCUSTOMER_ID = ?";

		// Each row lists one or more visible-column indexes, as resolved by
		// getDBColumnNameByIndex, followed by the key expression of the joined table those columns
		// read from. The rows are in the same order as the extraColumns flags tested in
		// dynamicGetCollection: account manager, master account, default business unit, visit
		// address, sales area, chain, invoice frequency, statement frequency, payment terms. For
		// example {10, 19, 20, "c2.customer_id"} pairs the three c2 columns with the master
		// account key that dynamicGetCollection reads under extraColumns[1].
		additionalColumnsByRowNum = new Object[][] {
			{6, "c.accountmanager_id"},
			{10, 19, 20, "c2.customer_id"},
			{12, 11, "bu.businessunit_id"},
			{15, 13, 14, "addr.address_id"},
			{23, "customer.salesarea_id"},
			{26, "customer.chain_id"},
			{28, "customer.invoicefrequency_id"},
			{31, "cbi.statementfrequency_id"},
			{36, "cbi.paymentterms_id"},
		};
	}

	@Override
	public ArrayList loadAll(long parentID)
	throws ServerArchipelException
	{
		// Passing false skips the end-date filter, so ended links of the customer are returned as
		// well.
		return loadAll(parentID, false);
	}

	@Override
	public ArrayList loadAll(long parentID, boolean onlyShowActive)
	throws ServerArchipelException
	{
		// Loads the links of customer parentID with contract, contract type, owner and contact
		// names, price list counts, brand and QM group. Brand and QM group come from outer joins,
		// so a link with no brand still appears, while a link with two brand rows appears twice.
		// If the handler returns instead of throwing, the method returns what it has: null when
		// the failure came before the list was created, otherwise the rows read so far.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// One date serves every date placeholder, so both price list counts and the active filter
		// use the same "today"; a link is active when its end date is later than this value.
		Date currentDate = new Date(System.currentTimeMillis());

		try {
			// Result positions used below: 1 link ID, 2 contract, 3 customer, 4-5 contract code
			// and description, 6-7 link dates, 8 owner, 9 contact name, 10-11 user and timestamp,
			// 12-19 contract dates, periods and purchase order, 20 user group, 21-22 contract
			// type, 23 price lists of the contract current today, 24 those also current for this
			// customer in PRICELISTPERCUSTOMER, 25-28 link purchase order data, 29 category, 30
			// install date, 31-32 quantity flags, 33-36 brand and QM group. The active filter is
			// appended last, so its placeholder is number 8.
			StringBuilder sqlStmt = new StringBuilder("select CC.CONTRACTCUSTOMER_ID, " +
				"       C.CONTRACT_ID, " +
				"       CC.CUSTOMER_LINK_ID, " +
				"       C.CODE, " +
				"       C.DESCRIPTION, " +
				"       CC.STARTDATE, " +
				"       CC.ENDDATE, " +
				"       COALESCE(CUSTOMER.NAME, C.OWNER), " +
				"       COALESCE(CP.NAME, C.CONTACTPERSONNAME), " +
				"       CC.SYSTEMUSER_ID, " +
				"       CC.TIMESTAMP, " +
				"       C.SIGNDATE, " +
				"       C.STARTDATE, " +
				"       C.ENDDATE, " +
				"       C.TERMINATIONDATE, " +
				"       C.DURATION, " +
				"       C.TERMOFNOTICE, " +
				"       C.AUTEXTENSIONPERIOD, " +
				"       C.PURCHASEORDER, " +
				"       C.USERGROUP_ID, " +
				"       CT.CODE, " +
				"       CT.DESCRIPTION, " +
				"       (select count(CPL.CONTRACTPRICELIST_ID) " +
				"         from CONTRACTPRICELIST CPL " +
				"         where CPL.CONTRACT_ID = CC.CONTRACT_ID " +
				"           and CPL.STARTDATE <= ? " +
				"           and CPL.ENDDATE > ?), " +
				"       (select count(CPL.CONTRACTPRICELIST_ID) " +
				"          from CONTRACTPRICELIST CPL " +
				"         where CPL.CONTRACT_ID = CC.CONTRACT_ID " +
				"           and CPL.STARTDATE <= ? " +
				"           and CPL.ENDDATE > ? " +
				"           and CPL.GENERALPRICELIST_ID in " +
				"               (select PLC.GENERALPRICELIST_ID " +
				"                  from PRICELISTPERCUSTOMER PLC " +
				"                 where PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
				"                   and PLC.DATEACTIVE <= ? " +
				"                   and PLC.DATEINACTIVE > ?) " +
				"           and CC.CONTRACT_ID = C.CONTRACT_ID), " +
				"               CC.PURCHASEORDERNUMBER, " +
				"       CC.PURCHASEORDERVALUE, " +
				"       CC.EXPIRATIONDATE, " +
				"       CC.POSTARTDATE, " +
				"       C.CATEGORY, " +
				"       CC.INSTALLDATE, " +
				"       CC.WEARERQTYCONTROL, " +
				" 		CC.CPLQTYCONTROL, " +
				"       CB.CODE, " +
				"       CB.DESCRIPTION, " +
				"       CQ.CODE, " +
				"       CQ.DESCRIPTION " +
				"  from CONTRACT C " +
				"  left outer join CUSTOMER " +
				"    on C.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " +
				"  left outer join CONTACTPERSON CP " +
				"    on C.CONTACTPERSON_ID = CP.CONTACTPERSON_ID, " +
				"CONTRACTCUSTOMER CC " +
				"  left outer join CONTRACTCUSTOMERBRAND CCB " +
				"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
				"  left outer join CONTRACTBRAND CB " +
				"    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
				"   left outer join CONTRACTCUSTOMERQMGROUP CCQ " +
				"    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
				"  left outer join CONTRACTQMGROUP CQ " +
				"    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID, " +
				"     CONTRACTTYPE CT " +
				" where C.CONTRACT_ID = CC.CONTRACT_ID" +
				"   and C.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID" +
				"   and CC.CUSTOMER_LINK_ID = ? ")
				.append(onlyShowActive ? " and CC.ENDDATE > ? " : "");

			// Placeholders 1-2 belong to the first count subquery, 3-4 to the contract price list
			// dates of the second, 5-6 to its PRICELISTPERCUSTOMER dates and 7 to the customer; 8
			// exists only when the active filter was appended.
			stmt = con.prepareStatement(sqlStmt.toString());
			stmt.setDate(1, currentDate);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			stmt.setDate(4, currentDate);
			stmt.setDate(5, currentDate);
			stmt.setDate(6, currentDate);
			stmt.setLong(7, parentID);
			if(onlyShowActive){
				stmt.setDate(8, currentDate);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<>();
			ContractCustomer contractCustomer = null;
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 was already read into id, so index starts at 1 and is stepped once to
				// reach the contract ID in column 2.
				int index = 1;
				index++;
				contractCustomer = new ContractCustomer();
				contractCustomer.setID(id);
				long contractID = rs.getLong(index++);
				contractCustomer.setContractID(contractID);
				contractCustomer.setCustomerID(rs.getLong(index++));
				contractCustomer.setCustomer(new Customer(contractCustomer.getCustomerID()));
				contractCustomer.setCode(rs.getString(index++));
				contractCustomer.setDescription(rs.getString(index++));
				contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
				// Owner is the COALESCE of the customer name and the contract owner. When it is
				// NULL the contact name is skipped rather than read, and index still moves past
				// it: with owner at column 8 NULL, index goes from 9 to 10, so the system user is
				// still read from column 10.
				contractCustomer.setOwner(rs.getString(index++));
				if (!rs.wasNull()) {
					contractCustomer.setContactPersonName(rs.getString(index++));
				} else {
					index++;
				}

				long sysUser_ID = rs.getLong(index++);
				contractCustomer.setSystemUserID(sysUser_ID);
				contractCustomer.setTimestamp(rs.getTimestamp(index++));
				contractCustomer.setSignDate(rs.getDate(index++));
				contractCustomer.setStartDate(rs.getDate(index++));
				contractCustomer.setEndDate(rs.getDate(index++));
				contractCustomer.setTerminationDate(rs.getDate(index++));
				contractCustomer.setDuration(rs.getShort(index++));
				contractCustomer.setTermOfNotice(rs.getShort(index++));
				contractCustomer.setAutExtensionPeriod(rs.getShort(index++));
				contractCustomer.setPurchaseOrder(rs.getString(index++));

				// getLong returns 0 for SQL NULL, so wasNull is what separates a missing user
				// group from one with ID 0.
				long userGroupID = rs.getLong(index++);
				if (rs.wasNull()) {
					contractCustomer.setUserGroup(null);
				} else {
					contractCustomer.setUserGroup(new UserGroup(userGroupID));
				}

				// The query selects no contract type key; the ContractType object is created with
				// the contract ID and only its code and description come from columns 21 and 22.
				contractCustomer.setContractType(new ContractType(contractID));
				contractCustomer.getContractType().setCode(rs.getString(index++));
				contractCustomer.getContractType().setDescription(rs.getString(index++));
				// Columns 23 and 24 are the two subquery counts: price lists of the contract
				// current today, and the subset that is also current for this customer.
				contractCustomer.setPricelistsInContract(rs.getInt(index++));
				contractCustomer.setPricelistsAssignedToCustomert(rs.getInt(index++));
				contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
				contractCustomer.setPOValue(rs.getInt(index++));
				contractCustomer.setExpirationDate(rs.getDate(index++));
				contractCustomer.setPOStartDate(rs.getDate(index++));
				contractCustomer.setCategory(rs.getInt(index++));
				contractCustomer.setInstallDate(rs.getDate(index++));
				// The quantity control flags are stored as Y/N text; anything other than "Y", NULL
				// included, becomes false.
				contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
				contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++))); 
				contractCustomer.setBrandCode(rs.getString(index++));
				contractCustomer.setBrandDescription(rs.getString(index++));
				contractCustomer.setQmCode(rs.getString(index++));
				contractCustomer.setQmDescription(rs.getString(index++));
				al.add(contractCustomer);
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only when the handler returned from a caught exception; al is null if the
		// failure happened before the query ran.
		return al;
	}

	/**
	 * Get read only info of a contract customer
	 * @param po Object to fill up
	 * @throws ServerArchipelException if an error has happened
	 */
	@Override
	public void loadInfo(ContractCustomer po)
	throws ServerArchipelException
	{
		// Fills po in place from its own ID; the caller supplies the ID and gets back the same
		// object with contract and customer placeholders, link dates, purchase order data, brand,
		// QM group, install date and flags set.
		ContractCustomer contractCustomer = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		try {
			// Column order 1-17 differs from LOAD: brand and QM columns come before install date
			// and the two flags, and the setters below follow this order. The outer joins keep a
			// link that has no brand or QM group; those fields then read as null.
			String sqlStatement = "select CC.CONTRACT_ID, " +
				"       CC.CUSTOMER_LINK_ID, " +
				"       CC.STARTDATE, " +
				"       CC.ENDDATE, " +
				"       CC.SYSTEMUSER_ID, " +
				"       CC.TIMESTAMP, " +
				"       CC.PURCHASEORDERNUMBER, " +
				"       CC.PURCHASEORDERVALUE, " +
				"       CC.EXPIRATIONDATE, " +
				"       CC.POSTARTDATE, " +
				"       CB.CODE, " +
				"       CB.DESCRIPTION, " +
				"       CQ.CODE, " +
				"       CQ.DESCRIPTION, " +
				"       CC.INSTALLDATE, " + 
				"       CC.WEARERQTYCONTROL, " +
				"       CC.CPLQTYCONTROL " +
				"  from CONTRACTCUSTOMER CC " +
				"  left outer join CONTRACTCUSTOMERBRAND CCB " +
				"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
				"  left outer join CONTRACTBRAND CB " +
				"    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
				"  left outer join CONTRACTCUSTOMERQMGROUP CCQ " +
				"    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
				"  left outer join CONTRACTQMGROUP CQ " +
				"    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID " +
				" where CC.CONTRACTCUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractCustomer.getID());
			rs = stmt.executeQuery();
            
            // Only the first row is used; a link with several brand or QM rows gets one of them,
            // picked by the database since there is no ORDER BY.
            if (rs.next()) {
            	long contractID = rs.getLong(index++);
				contractCustomer.setContractID(contractID);
				contractCustomer.setContract(new Contract(contractID));
				contractCustomer.setCustomerID(rs.getLong(index++));
				contractCustomer.setCustomer(new Customer(contractCustomer.getCustomerID()));
                contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
                contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
                contractCustomer.setSystemUserID(rs.getLong(index++));
                contractCustomer.setTimestamp(rs.getTimestamp(index++));
				contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
				contractCustomer.setPOValue(rs.getInt(index++));
				contractCustomer.setExpirationDate(rs.getDate(index++));
				contractCustomer.setPOStartDate(rs.getDate(index++));
				contractCustomer.setBrandCode(rs.getString(index++));
				contractCustomer.setBrandDescription(rs.getString(index++));
				contractCustomer.setQmCode(rs.getString(index++));
				contractCustomer.setQmDescription(rs.getString(index++));
				contractCustomer.setInstallDate(rs.getDate(index++));
				contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
				contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
			} else {
				// The SQLException is thrown inside the try, so it reaches the catch below and
				// ExceptionHandlerServer.handle receives NO_DATA_FOUND as the vendor error code;
				// an unknown ID leaves po without any of the values above.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing has its own try so that a failure while closing is also passed to the
			// handler instead of leaving finally as a raw exception.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Get the ContractCustomer info and the tree of subobjects of that object with the Java Client gets
	 * @param po Object to fill up
	 * @throws ServerArchipelException if an error has happened
	 */
	@Override
	public void loadDetails(ContractCustomer po)
	throws ServerArchipelException
	{
		// Completes a link already read by loadInfo or a list query: the placeholder Customer is
		// replaced by the customer's minimal info and the Contract, when one is set, is loaded
		// through genericLoad. Both steps are skipped for a null po; the second is also skipped
		// when only a contract ID was stored, as loadAll does.
		ContractCustomer contractcustomer = po;

		if (contractcustomer != null && contractcustomer.getCustomer() != null) {
			/* Get the customer minimal info because it is always required */
			contractcustomer.setCustomer(pdCustomer.getCustomerMinimalInfo(contractcustomer.getCustomer().getID()));
		}

		if (contractcustomer != null && contractcustomer.getContract() != null) {
			genericLoad(contractcustomer.getContract());
		}
	}

	
	/*
	 * Ignores the parent ID and delegates to the store without parent.
	 *
	 * @deprecated Use store(PreparedStatement, ContractCustomer, long) instead.
	 */
	@Deprecated
	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID) throws Exception
	{
		// Overrides the parent-aware store of the base class; parentID is not used, so the
		// customer written is the one held in po.
		this.store(stmt, po, sysUserID);
	}



	/**
	 * Shared binder for CREATE and UPDATE. For an insert it takes the next CONTRACTCUSTOMER ID,
	 * stores it on the object and binds it as placeholder 1, so the data columns occupy 2-14; for
	 * an update the data columns occupy 1-13 and the link ID is bound as 14 to match the WHERE
	 * clause. The return value is the new ID for an insert and 0 for an update.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception{
		long id = 0;
		int index = 1;
		ContractCustomer contractCustomer = (ContractCustomer)po; 
		if(createOperation){
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			}
			catch(Exception ex) {
				// The failure is replaced by a localized SQLException that carries only the
				// message, without the original exception, and it propagates to the caller because
				// this method does not call the handler.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			contractCustomer.setID(id);
			
			stmt.setLong(index++, contractCustomer.getID());
		}
		
		stmt.setLong(index++, contractCustomer.getContractID());
		stmt.setLong(index++, contractCustomer.getCustomerID());
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
        // The row gets the sysUserID argument and the current time, not the user and timestamp
        // held in the object, and the object's timestamp is not updated afterwards.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
        stmt.setInt(index++, contractCustomer.getPOValue());
        stmt.setDate(index++, contractCustomer.getExpirationDate());
        stmt.setDate(index++, contractCustomer.getPOStartDate());
        stmt.setDate(index++, contractCustomer.getInstallDate());
		stmt.setString(index++, contractCustomer.isWearerQtyControl()?"Y":"N");
      	stmt.setString(index++, contractCustomer.isCplQtyControl()?"Y":"N");
        
        if (!createOperation){
        	stmt.setLong(index++, po.getID());
        }
        
        int rows = stmt.executeUpdate();
        // An update that matched no row raises NO_DATA_FOUND to the caller; the row count of an
        // insert is not checked.
        if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
        
        return id;
	}
	

	/**
	 * This method insert the given object into the persistence storage.
	 *
	 * @param stmt The SQL statement that it is going to run in the database.
	 * @param po The PersistentObject that is going to be inserted.
	 * @param sysUserID The ID of the user performing the operation.
	 * @return The ID generated in the persistence storage.
	 * @throws Exception From any problem accessing the database.
	 */
	@Override
	public long create(PreparedStatement stmt, ContractCustomer po, long sysUserID) throws Exception
	{
		// Insert through the caller's statement prepared from CREATE; the ID is generated and set
		// on po inside createOrStore.
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	
	@Override
	public void store(PreparedStatement stmt, ContractCustomer po, long sysUserID) throws Exception
	{
		// Update through the caller's statement prepared from UPDATE; a link ID that no longer
		// exists surfaces as NO_DATA_FOUND.
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * This method insert the given object into the persistence storage.
	 *
	 * @param po The PersistentObject that is going to be inserted.
	 * @return The ID generated in the persistence storage.
	 * @exception ServerArchipelException From the {@link ExceptionHandlerServer#handle} method.
	 */
	@Override
	public long create(ContractCustomer po) throws ServerArchipelException
	{
	    // Self-contained insert that prepares CREATE itself and binds the same 14 columns as
	    // createOrStore. When the handler returns instead of throwing, the return value shows how
	    // far it got: -1 if preparing failed, 0 if getting the next ID failed (id is set to 0 just
	    // before), otherwise the new ID, even when the execute itself failed.
	    Connection conn = null;
		PreparedStatement stmt = null;
		long sysUserID = 0L;
		long id = -1;

		try {
			conn = Transaction.getConnection();
			sysUserID = this.getSysUserID(); /* get the logged user */
			stmt = conn.prepareStatement(this.CREATE);

			// Cast to the implementation class.
			ContractCustomer contractCustomer = po;

			// Get the next id.
			id = 0;
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			}
			catch(Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			stmt.setLong(1, id);
			contractCustomer.setID(id);
			// Data columns start at 2 because placeholder 1 already holds the ID; the order has to
			// match the CREATE string in the constructor.
			int index = 2;
			stmt.setLong(index++, contractCustomer.getContractID());
			stmt.setLong(index++, contractCustomer.getCustomerID());
			stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
			stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
            stmt.setInt(index++, contractCustomer.getPOValue());
            stmt.setDate(index++, contractCustomer.getExpirationDate());
            stmt.setDate(index++, contractCustomer.getPOStartDate());
            stmt.setDate(index++, contractCustomer.getInstallDate());
			stmt.setString(index++, contractCustomer.isWearerQtyControl()?"Y":"N");
			stmt.setString(index++, contractCustomer.isCplQtyControl()?"Y":"N");
			stmt.execute();                                      

			return id;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
            return id;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Get the collection according to the given criteria.
	 * @param sc Criteria to select the collection.
	 * @return the collection.
	 * @throws ServerArchipelException if an error has happened.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Runs the base query from getSQLSelectAll, narrowed by the criteria's WHERE fragment when
		// there is one, and maps the rows with getArrayFromRS. Variables are bound only when a
		// fragment exists, since the base query has no placeholders. Only SQLException is caught
		// here; after a handled failure the result is null.
		Connection con = Transaction.getConnection(); /* get an user connection */
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

        try {
			String sqlStatement = PDContractCustomer.getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null) {
				// The base query already ends in a WHERE condition on the contract type, so the
				// criteria are joined with AND.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			
			al = getArrayFromRS(rs);

        } catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs,stmt);
        }
        return al;
	}

    /**
     * Maps rows of getSQLSelectAll, 46 columns, into links with customer, account manager, master
     * account, default business unit and visit address filled in. The fetch size only sets the
     * list's starting capacity. Each else branch advances index by the number of columns its
     * branch would have read, so every later column is still read from its own position.
     */
    private ArrayList getArrayFromRS(ResultSet rs) throws SQLException {
        ArrayList al = new ArrayList(rs.getFetchSize());
        ContractCustomer contractCustomer = null;
        long id;
        long contractID;
        long customerID;
        long systemUserID;
        long userGroupID;
        long masterNumber;
        int index;

        while (rs.next()) {
            // id is read without advancing index, then index is stepped to 2; id is reused further
            // down for the account manager key at column 25.
            index = 1;
            id = rs.getLong(index);
            index++;
            contractCustomer = new ContractCustomer(id);
            contractID = rs.getLong(index++);
            contractCustomer.setContractID(contractID);
            contractCustomer.setContract(new Contract(contractID));
            customerID = rs.getLong(index++);
            contractCustomer.setCustomerID(customerID);
            contractCustomer.setCustomer(new Customer(customerID));
            contractCustomer.setCode(rs.getString(index++));
            contractCustomer.setDescription(rs.getString(index++));
            contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
            contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
            // Same rule as in loadAll: when the owner COALESCE at column 8 is NULL the contact
            // name at 9 is skipped and index moves to 10.
            contractCustomer.setOwner(rs.getString(index++));

            if (!rs.wasNull()) {
                contractCustomer.setContactPersonName(rs.getString(index++));
            } else {
                index++;
            }
            systemUserID = rs.getLong(index++);
            contractCustomer.setSystemUserID(systemUserID);
            contractCustomer.setTimestamp(rs.getTimestamp(index++));
            contractCustomer.setSignDate(rs.getDate(index++));
            contractCustomer.setStartDate(rs.getDate(index++));
            contractCustomer.setEndDate(rs.getDate(index++));
            contractCustomer.setTerminationDate(rs.getDate(index++));
            contractCustomer.setDuration(rs.getShort(index++));
            contractCustomer.setTermOfNotice(rs.getShort(index++));
            contractCustomer.setAutExtensionPeriod(rs.getShort(index++));
            contractCustomer.setPurchaseOrder(rs.getString(index++));
            userGroupID = rs.getLong(index++);

            if (rs.wasNull()) {
                contractCustomer.setUserGroup(null);
            } else {
                contractCustomer.setUserGroup(new UserGroup(userGroupID));
            }
            contractCustomer.setContractType(new ContractType(contractID));
            contractCustomer.getContractType().setCode(rs.getString(index++));
            contractCustomer.getContractType().setDescription(rs.getString(index++));

            // Columns 23-24 are customer number and name; the else branch steps over both so the
            // account manager key stays at 25.
            if (contractCustomer.getCustomer() != null) {
                contractCustomer.getCustomer().setNumber(rs.getLong(index++));
                contractCustomer.getCustomer().setName(rs.getString(index++));
            } else {
                index += 2;
            }
            // The account manager key at 25 is read without advancing; a non-null key steps past
            // it and reads the name at 26, a NULL key skips both, so index is 27 either way.
            id = rs.getLong(index);

            if (!rs.wasNull()) {
                contractCustomer.setAccountManager(new Employee(id));
                index++;
                contractCustomer.getAccountManager().setName(rs.getString(index++));
            } else {
                contractCustomer.setAccountManager(null);
                index += 2;
            }
            // Columns 27-29 are the master account relation, the CUSTOMER.MASTERACCOUNT value
            // stored as the use-master-account setting, and the master account ID, which is
            // stepped over; index then points at the master customer number in column 30.
            if (contractCustomer.getCustomer() != null) {
                contractCustomer.getCustomer().setMasterAccountRelation(rs.getInt(index++));
                contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
                index++;
            } else {
                index += 3;
            }

            if (contractCustomer.getCustomer() != null) {
                masterNumber = rs.getLong(index++);

                // A MasterAccount is created only when column 30 is not NULL and the
                // use-master-account value from column 28 is not 1; otherwise the customer keeps
                // no MasterAccount object.
                if (!rs.wasNull() && contractCustomer.getCustomer().getUseMasterAccount() != 1) {
                    contractCustomer.getCustomer().setMasterAccount(new MasterAccount());
                    contractCustomer.getCustomer().getMasterAccount().setNumber(masterNumber);
                }
                // Default business unit description and code (31-32) and visit address street, zip
                // code and city (33-35) are wrapped in new objects whenever the customer exists,
                // even if the outer joins found no row; their fields are then null.
                contractCustomer.getCustomer().setDefaultBU(new BusinessUnit());
                contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
                contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
                contractCustomer.getCustomer().setVisitAddress(new Address());
                contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
                contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
            } else {
                // Six columns, 30 to 35, are stepped over so the purchase order data still starts
                // at 36.
                index += 6;
            }
            // Columns 36-46: link purchase order number, value, expiration and start date, install
            // date, the two Y/N quantity flags, brand code and description, QM code and
            // description.
            contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
            contractCustomer.setPOValue(rs.getInt(index++));
            contractCustomer.setExpirationDate(rs.getDate(index++));
            contractCustomer.setPOStartDate(rs.getDate(index++));
            contractCustomer.setInstallDate(rs.getDate(index++));
            contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
            contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
            contractCustomer.setBrandCode(rs.getString(index++));
            contractCustomer.setBrandDescription(rs.getString(index++));
            contractCustomer.setQmCode(rs.getString(index++));
            contractCustomer.setQmDescription(rs.getString(index++));
            al.add(contractCustomer);
        }
        return al;
    }

    /**
     * Variation on getCollection with extra JOINs based on customer
     * to use when using the selection criteria. Which additional objects
     * are filled depends on the visible (additional) columns.
     */
    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Builds a query whose column list depends on which columns the selection criteria make
        // visible, runs it and maps each row into a ContractCustomer with only the selected parts
        // filled. The FROM and WHERE text is fixed here;
        // persistenceDelegateHelper.prepareDynamicSql combines it with the fixed columns and the
        // key c.contract_id. The loop reads, in order, the 13 fixed columns, the additional key
        // columns flagged in extraColumns, then the visible columns in ascending index order, so
        // the produced SQL has to select them in that order.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // customerbillinginfo is outer joined so customers without billing info still appear;
            // its customer_id, fixed column 11, then reads NULL and tells the loop whether billing
            // info exists.
            String sqlStatement = " from contract c " +
                    "  join contractcustomer cc " +
                    "    on c.contract_id = cc.contract_id " +
                    "  left outer join customer " +
                    "    on cc.customer_link_id = customer.customer_id " +
                    "  left outer join employee em " +
                    "    on c.accountmanager_id = em.employee_id " +
                    "  left outer join customer c2 " +
                    "    on customer.masteraccount_id = c2.customer_id " +
                    "  left outer join businessunit bu " +
                    "    on customer.defaultbusinessunit_id = bu.businessunit_id " +
                    "  left outer join address addr " +
                    "    on customer.visitaddress_id = addr.address_id " +
                    "\t left outer join customerbillinginfo cbi " +
                    "    on cbi.customer_id = customer.customer_id, contracttype ct " +
                    " where c.contracttype_id = ct.contracttype_id ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ").concat(sqlWhere);
            }
            // The visible-column array is sized by the number of public fields of
            // IContractInUseByColumns, found by reflection; every index tested below, up to 42,
            // has to be smaller than that count.
            int nrCols = IContractInUseByColumns.class.getFields().length;
            boolean[] columns = getVisibleColumns(sc, nrCols);
            boolean[] extraColumns = getVisibleAdditionalColumns(sc);
            // Thirteen columns read unconditionally as positions 1-13. Here postartdate (4) comes
            // before expirationdate (5), the reverse of the other queries in this class, and the
            // setters below follow this order.
            String fixedColumns = "cc.contractcustomer_id, cc.purchaseordernumber, cc.purchaseordervalue, cc.postartdate, " +
                    " cc.expirationdate, cc.installdate," +
                    "c.contract_id, c.code, c.description, cc.customer_link_id, " +
                    "            cbi.customer_id, customer.customernumber, customer.name";

            // The helper receives the criteria, the fixed FROM/WHERE text, the fixed column list,
            // the key column and this delegate; the string it returns is the statement that is
            // prepared and run.
            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "c.contract_id", this);

            stmt = con.prepareStatement(sqlToExecute);
            boolean isCount = isCountSelect(sc);
            // Criteria variables are bound from placeholder 1 and index is moved past them by the
            // criteria's own count; the row-load variables are bound after that by
            // doBindRowLoadVariables.
            int index = 1;
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
                index += sc.getNoOfConditionsUsedToBindVariables();
            }
            doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList();

            // For a count request the query returns one number, which is returned as the only list
            // element in place of any ContractCustomer.
            if (isCount && rs.next()) {
                //Return immediately - single-element arrayList
                al.add(rs.getLong(1));
                return al;
            }
            ContractCustomer contractCustomer = null;
            long id;
            Double price;
            String prices;
            int idx;
            CustomerPrepCharge customerPrepCharge;
            while (rs.next()) {
                index = 1;
                contractCustomer = new ContractCustomer(rs.getLong(index++));
                contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
                contractCustomer.setPOValue(rs.getInt(index++));
                contractCustomer.setPOStartDate(rs.getDate(index++));
                contractCustomer.setExpirationDate(rs.getDate(index++));
                contractCustomer.setInstallDate(rs.getDate(index++));
                id = rs.getLong(index++);
                contractCustomer.setContractID(id);
                contractCustomer.setContract(new Contract(id));
                contractCustomer.setCode(rs.getString(index++));
                contractCustomer.setDescription(rs.getString(index++));
                id = rs.getLong(index++);
                contractCustomer.setCustomerID(id);
                contractCustomer.setCustomer(new Customer(id));
                // Fixed column 11 is cbi.customer_id. When it is not NULL a CustomerBillingInfo is
                // created with that ID, which equals the customer ID; when NULL the customer gets
                // no billing info, and the billing-dependent branches below test for this.
                id = rs.getLong(index++);

                if (!rs.wasNull()) {
                    contractCustomer.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo(id));
                } else {
                    contractCustomer.getCustomer().setCustomerBillingInfo(null);
                }
                contractCustomer.getCustomer().setNumber(rs.getLong(index++));
                contractCustomer.getCustomer().setName(rs.getString(index++));

                // Each additional key column is present only when its flag is set and takes
                // exactly one position. These keys create the objects that the visible columns
                // further down fill in, such as the Employee whose name is column 6 or the
                // MasterAccount numbered by columns 10 and 19.
                if (extraColumns[0]) { //extra column in select for accountmanager (em)
                    id = rs.getLong(index++);

                    if (!rs.wasNull()) {
                        contractCustomer.setAccountManager(new Employee(id));
                    } else {
                        contractCustomer.setAccountManager(null);
                    }
                }

                if (extraColumns[1]) { //extra column in select for masteraccount
                    contractCustomer.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(index++)));
                }

                if (extraColumns[2]) { //extra column in select for defaultbu
                    contractCustomer.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                }

                if (extraColumns[3]) { //extra column in select for visitaddress
                    contractCustomer.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
                }

                if (extraColumns[4]) { //extra column in select for salesarea
                    contractCustomer.getCustomer().setSalesArea(new SalesArea(rs.getLong(index++)));
                }

                if (extraColumns[5]) { //extra column in select for chain
                    contractCustomer.getCustomer().setChain(new Chain(rs.getLong(index++)));
                }

                if (extraColumns[6]) { //extra column in select for invoicefrequency
                    contractCustomer.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
                }

                // Statement frequency and payment terms hang off the billing info; without billing
                // info the key is still in the row and is stepped over so the positions after it
                // stay right.
                if (extraColumns[7]) { //extra column in select for statementfrequency (cbi)
                    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
                        contractCustomer.getCustomer().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(index++)));
                    } else {
                        index++;
                    }
                }

                if (extraColumns[8]) { //extra column in select for paymentterms (cbi)
                    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
                        contractCustomer.getCustomer().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
                    } else {
                        index++;
                    }
                }

                // Visible columns follow in ascending index order, each taking one position when
                // its flag is set; the SQL for each index is the expression returned by
                // getDBColumnNameByIndex.
                if (columns[4]) { //startdatecustomerscontract shared by cc
                    contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
                }

                if (columns[5]) { //enddatecustomerscontract shared by cc
                    contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
                }

                // The name is stored only when extra column 0 created an account manager; with a
                // NULL manager key the name position is stepped over.
                if (columns[6]) { //accountmanager shared by em
                    if (contractCustomer.getAccountManager() != null) {
                        contractCustomer.getAccountManager().setName(rs.getString(index++));
                    } else {
                        index++;
                    }
                }

                if (columns[7]) { //systemuser_id shared by cc
                    contractCustomer.setSystemUserID(rs.getLong(index++));
                }

                if (columns[8]) { //timestamp shared by cc
                    contractCustomer.setTimestamp(rs.getTimestamp(index++));
                }

                // Column 9 selects CUSTOMER.MASTERACCOUNT and stores it as the use-master-account
                // value.
                if (columns[9]) { //use masteraccount shared by customer
                    contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
                }

                // Columns 10 and 19 both select c2.customernumber and both write the master
                // account number; they rely on the MasterAccount created from the additional
                // master account key, which additionalColumnsByRowNum ties to columns 10, 19 and
                // 20.
                if (columns[10]) { //MasterAccount number shared by c2
                    contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
                }

                // Business unit, address, sales area and chain columns rely on the objects created
                // from the matching additional keys, rows {12, 11}, {15, 13, 14}, {23} and {26} of
                // additionalColumnsByRowNum.
                if (columns[11]) { //defaultBusinessUnit description shared by bu
                    contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
                }

                if (columns[12]) { //defaultBusinessUnit code shared by bu
                    contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
                }

                if (columns[13]) { //address street shared by addr
                    contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                }

                if (columns[14]) { //address zipcode shared by addr
                    contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
                }

                if (columns[15]) { //address city shared by addr
                    contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
                }

                if (columns[19]) { //master account customernumber in c2
                    contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
                }
                if (columns[20]) { //master account name is in C2 too
                    contractCustomer.getCustomer().getMasterAccount().setName(rs.getString(index++));
                }

                if (columns[21]) { //date active in customer
                    contractCustomer.getCustomer().setDateActive(rs.getDate(index++));
                }
                if (columns[22]) { //date inactive in customer
                    contractCustomer.getCustomer().setDateInactive(rs.getDate(index++));
                }
                if (columns[23]) { //salesarea code is in sa
                    contractCustomer.getCustomer().getSalesArea().setCode(rs.getString(index++));
                }
                if (columns[24]) { //sic code in customer
                    contractCustomer.getCustomer().setSicCode(rs.getString(index++));
                }
                if (columns[25]) { //legacy customernumber in customer
                    contractCustomer.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
                }
                if (columns[26]) { //chain code
                    contractCustomer.getCustomer().getChain().setCode(rs.getString(index++));
                }

                // Columns 27 to 42 are read only when the CONTRACTMANAGEMENT module is present.
                if (hasContractManagement()) {
                    if (columns[27]) { //customer prep charge
                        // Column 27 holds every current prep charge price of the customer joined
                        // into one string; only the first is kept, as the single entry of a new
                        // price list. A NULL or blank string leaves the price at 0.0.
                        price = 0.0;
                        prices = rs.getString(index++);

                        if (prices == null || prices.trim().equals("")) {
                            /* do nothing */
                        } else {
                            idx = -1;
                            // Without Oracle 11.2 compatibility stragg(<fieldname>) returns ','-separated prices;
                            // otherwise listagg returns the ';'-separated prices ordered by start date.
                            // In both cases the first price is taken.
                            if (isOracle112Compatible()) {
                                idx = prices.indexOf(59); // ';'
                            } else {
                                idx = prices.indexOf(44); // ','
                            }
                            // idx > 0 means a separator follows at least one character: "12.5;10"
                            // gives idx 4 and price 12.5, while "7" has no separator and is parsed
                            // whole as 7.0.
                            if (idx > 0) {
                                price = Double.valueOf(prices.substring(0, idx));
                            } else {
                                price = Double.valueOf(prices);
                            }
                        }
                        contractCustomer.getCustomer().setAllPrepChargePrices(new ArrayList<CustomerPrepCharge>());
                        customerPrepCharge = new CustomerPrepCharge();
                        customerPrepCharge.setPrice(price);
                        contractCustomer.getCustomer().getAllPrepChargePrices().add(customerPrepCharge);
                    }

                    // The invoice frequency number relies on the InvoiceFrequency created from the
                    // additional invoicefrequency_id key, which additionalColumnsByRowNum ties to
                    // column 28.
                    if (columns[28]) {
                        contractCustomer.getCustomer().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
                    }

                    if (columns[29]) {
                        contractCustomer.getCustomer().setMinimumInvoiceAmount(rs.getDouble(index++));
                    }

                    // Billing-info columns 30-33 here and 36-40 below are read only when fixed
                    // column 11 showed a billing-info row.
                    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
                        if (columns[30]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatement(rs.getInt(index++));
                        }

                        // Relies on the statement frequency object set from the additional key
                        // that additionalColumnsByRowNum ties to column 31.
                        if (columns[31]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().getStatementFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
                        }

                        if (columns[32]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
                        }

                        if (columns[33]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setStatementPerCustomer("Y".equals(rs.getString(index++)));
                        }
                    }

                    // Columns 34 and 35 are the descriptions of the type 1 and type 2 billing
                    // comments; each goes into a new CustomerBillingComment keyed by the customer
                    // ID.
                    if (columns[34]) {
                        contractCustomer.getCustomer().setInvoiceComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
                        contractCustomer.getCustomer().getInvoiceComment().setDescription(rs.getString(index++));
                    }

                    if (columns[35]) {
                        contractCustomer.getCustomer().setStatementComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
                        contractCustomer.getCustomer().getStatementComment().setDescription(rs.getString(index++));
                    }

                    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
                        if (columns[36]) {
                            // Relies on the PaymentTerms created from the additional
                            // paymentterms_id key that additionalColumnsByRowNum ties to column
                            // 36.
                            contractCustomer.getCustomer().getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(index++));
                        }

                        if (columns[37]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(index++));
                        }

                        if (columns[38]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(index++));
                        }

                        if (columns[39]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatementByEMail("Y".equals(rs.getString(index++)));
                        }

                        if (columns[40]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatementByFax("Y".equals(rs.getString(index++)));
                        }
                    }

                    if (columns[41]) {
                        contractCustomer.getCustomer().setGarmentInsurance(rs.getInt(index++));
                    }

                    if (columns[42]) {
                        contractCustomer.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(index++)));
                    }
                }
                al.add(contractCustomer);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public String getDBColumnNameByIndex(int index) {
        // Maps a visible column index to the SQL expression selected for it; indexes 0-3, 16-18,
        // 43 and any other unlisted index give an empty string. Indexes 10 and 19 both map to
        // c2.customernumber. Sales area, chain, frequencies, comments and payment terms are read
        // through subselects because their tables are not in dynamicGetCollection's FROM clause.
        switch (index) {
            case 4:
                return "cc.startdate";
            case 5:
                return "cc.enddate";
            case 6:
                return "em.name";
            case 7:
                return "cc.systemuser_id";
            case 8:
                return "cc.timestamp";
            case 9:
                return "customer.masteraccount";
            case 10:
                return "c2.customernumber";
            case 11:
                return "bu.description";
            case 12:
                return "bu.code";
            case 13:
                return "addr.street";
            case 14:
                return "addr.Zipcode";
            case 15:
                return "addr.City";
            case 19:
                return "c2.customernumber";
            case 20:
                return "c2.name";
            case 21:
                return "customer.dateactive";
            case 22:
                return "customer.dateinactive";
            case 23:
                return "(select sa.code from salesarea sa where sa.salesarea_id = customer.salesarea_id)";
            case 24:
                return "customer.siccode";
            case 25:
                return "customer.legacycustomernumber";
            case 26:
                return "(select ch.code from chain ch where ch.chain_id = customer.chain_id)";
            case 27:
                // Prep charge prices started on or before the database's current date, joined into
                // one string: listagg with ";" ordered by start date descending when the database
                // is 11.2 compatible, otherwise stragg; dynamicGetCollection splits on the
                // separator of the same branch.
                return "(select " + (isOracle112Compatible() ? "listagg(cpc.price, ';') within group (order by cpc.startdate desc)" : "stragg(cpc.price)") + " from customerprepcharge cpc where cpc.customer_id = customer.customer_id and cpc.startdate <= SYSDATE)";
            case 28:
                return "(select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = customer.invoicefrequency_id)";
            case 29:
                return "customer.minimuminvoiceamount";
            case 30:
                return "cbi.sendstatement";
            case 31:
                return "(select sfr.invoicefrequencynumber from invoicefrequency sfr where sfr.invoicefrequency_id = cbi.statementfrequency_id)";
            case 32:
                return "cbi.attachinvoicecopies";
            case 33:
                return "cbi.statementpercustomer";
            case 34:
                // The type 1 and type 2 comments; dynamicGetCollection stores column 34 as the
                // invoice comment and 35 as the statement comment.
                return "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 1)";
            case 35:
                return "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 2)";
            case 36:
                return "(select pt.code from paymentterms pt where pt.paymentterms_id = cbi.paymentterms_id)";
            case 37:
                return "cbi.financechargedays";
            case 38:
                return "cbi.financechargeputon";
            case 39:
                return "cbi.sendstatementbyemail";
            case 40:
                return "cbi.sendstatementbyfax";
            case 41:
                return "customer.garmentinsurance";
            case 42:
                return "customer.customgarmentcharge";
            case 44:
                return "cc.installdate";
        }
        return "";
    }

    public boolean hasContractManagement() {
        // Tells dynamicGetCollection whether to read columns 27-42, by asking the AppServer
        // singleton for the CONTRACTMANAGEMENT module.
        boolean hasContractManagement = false;
        try {
            hasContractManagement = AppServer.getInstance().hasModule("CONTRACTMANAGEMENT");
        } catch (Exception e) {
            // Als er iets mis is gaan in AppServer.getInstance() of AppServer.hasModule() dan
            // moet de waarde gewoon op false blijven staan. Ignoreren van exceptions dus.
            hasContractManagement = false;
        }
        return hasContractManagement;
    }

    protected boolean isOracle112Compatible() {
        // True when the database version is 11.2 or later; it picks listagg with ";" over stragg
        // with "," for the prep charge column and for parsing it.
        return AppServer.getInstance().isOracleVersionGreaterOrEqualWith(11, 2);
    }

    @Override
    public ContractCustomer getActiveContractCustomer(long customerID, java.sql.Date dateActive) throws ServerArchipelException {
        // Finds the customer's link that applies on dateActive, falling back to the latest expired
        // link of an auto-extending contract. The first query takes links starting on or before
        // dateActive and ending after it, newest start first, and uses only the first row. Dates,
        // code and the fallback purchase order come from the contract loaded by genericLoadInfo;
        // the link supplies its ID, contract ID and its own purchase order while that is valid.
        // Returns null when neither query finds a row.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "  select cc.contractcustomer_id, cc.contract_id, cc.purchaseordernumber, cc.expirationdate, " +
                    "        e1.employee_id,  e1.name, e2.employee_id , e2.name \n" +
                    "         from contractcustomer cc,\n" +
                    "        contract c left outer join employee e1 on c.salesemployee_id = e1.employee_id \n" +
                    "                   left outer join employee e2 on c.accountmanager_id = e2.employee_id          \n" +
                    "        where cc.customer_link_id = ? and\n" +
                    "         cc.startdate <= ? and cc.enddate > ?  and \n" +
                    "         c.contract_id = cc.contract_id  \n   " +
                    "      order by cc.startdate desc \n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, dateActive);
            stmt.setDate(3, dateActive);
            rs = stmt.executeQuery();
            ContractCustomer cc = null;
            if (rs.next()) {
                int index = 1;
                cc = new ContractCustomer(rs.getLong(index++));
                long contractID = rs.getLong(index++);
                cc.setContractID(contractID);
                Contract c = new Contract(contractID);
                genericLoadInfo(c);
                String ccPurchaseOrderNumber = rs.getString(index++);
                Date ccExpirationDate = rs.getDate(index++);
                // The link's own purchase order number is used only when it is set and
                // compareSQLDates gives a positive result for its expiration date against
                // dateActive; otherwise, a NULL number included, the contract's purchase order is
                // taken.
                if (ccPurchaseOrderNumber != null && ABSUtil.compareSQLDates(ccExpirationDate, dateActive) > 0) {
                    cc.setPurchaseOrder(ccPurchaseOrderNumber);
                } else {
                    cc.setPurchaseOrder(c.getPurchaseOrder());
                }
                // Start and end dates set here are the contract's, not the link's.
                cc.setStartDate(c.getStartDate());
                cc.setEndDate(c.getEndDate());
                cc.setCode(c.getCode());
                // Sales employee (columns 5-6) and account manager (7-8) come from outer joins; a
                // NULL key leaves that role null and, for the sales employee, steps over its name
                // so the account manager key is still read from column 7.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cc.setSalesEmployee(new Employee(id));
                    cc.getSalesEmployee().setName(rs.getString(index++));
                } else {
                    cc.setSalesEmployee(null);
                    // skip the sales employee name column
                    index++;
                }
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cc.setAccountManager(new Employee(id));
                    cc.getAccountManager().setName(rs.getString(index++));
                } else {
                    cc.setAccountManager(null);
                }
                return cc;
            } else {
                // The first statement and result set are closed before the fallback reuses the
                // variables; the finally block closes only the second pair.
                rs.close();
                stmt.close();
                // Fallback: links that ended on or before dateActive and whose contract has an
                // auto-extension period above 0, newest start first. No employees are loaded on
                // this path.
                sqlStatement = " select cc.contractcustomer_id, cc.contract_id, cc.purchaseordernumber, cc.expirationdate  \n" +
                        "                from contractcustomer cc, \n" +
                        "                contract c           \n" +
                        "                where c.contract_id = cc.contract_id  and \n" +
                        "                 cc.customer_link_id = ? and \n" +
                        "                 cc.enddate <= ?  and \n" +
                        "                 c.autextensionperiod > 0 \n" +
                        "                 order by cc.startdate desc ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setDate(2, dateActive);
                rs = stmt.executeQuery();
                cc = null;
                if (rs.next()) {
                    int index = 1;
                    cc = new ContractCustomer(rs.getLong(index++));
                    long contractID = rs.getLong(index++);
                    cc.setContractID(contractID);
                    Contract c = new Contract(contractID);
                    genericLoadInfo(c);
                    String ccPurchaseOrderNumber = rs.getString(index++);
                    Date ccExpirationDate = rs.getDate(index++);
                    if (ccPurchaseOrderNumber != null && ABSUtil.compareSQLDates(ccExpirationDate, dateActive) > 0) {
                        cc.setPurchaseOrder(ccPurchaseOrderNumber);
                    } else {
                        cc.setPurchaseOrder(c.getPurchaseOrder());
                    }
                    cc.setStartDate(c.getStartDate());
                    cc.setEndDate(c.getEndDate());
                    cc.setCode(c.getCode());
                    return cc;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public void storeContractCustomer(long customerID, ArrayList contractCust) throws ServerArchipelException {
        // Inserts the links in contractCust that have no timestamp, treating a null timestamp as
        // not yet stored; links that have one are skipped, not updated. One prepared CREATE
        // statement is reused for every insert, and all inserts share the timestamp taken before
        // the loop.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        try {
            stmt = con.prepareStatement(CREATE);
            Iterator it = contractCust.iterator();
            while (it.hasNext()) {
                ContractCustomer contractCustomer = (ContractCustomer) it.next();
                if (contractCustomer.getTimestamp() == null) {
                    long id = 0;
                    try {
                        id = getTableNextID(con, "CONTRACTCUSTOMER");
                    } catch (Exception ex) {
                        // The localized exception is caught by this method's own SQLException
                        // catch, so a failed ID stops the remaining inserts.
                        DbUtils.close(stmt);
                        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
                    }
                    contractCustomer.setID(id);
                    // Positions 1-14 follow the CREATE column order; the customer ID written comes
                    // from each object.
                    stmt.setLong(1, contractCustomer.getID());
                    stmt.setLong(2, contractCustomer.getContractID());
                    stmt.setLong(3, contractCustomer.getCustomerID());
                    stmt.setDate(4, contractCustomer.getStartDateCustomerContract());
                    stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
                    stmt.setLong(6, this.getSysUserID());
                    stmt.setTimestamp(7, sysDate);
                    stmt.setString(8, contractCustomer.getPurchaseOrderNumber());
                    stmt.setInt(9, contractCustomer.getPOValue());
                    stmt.setDate(10, contractCustomer.getExpirationDate());
                    stmt.setDate(11, contractCustomer.getPOStartDate());
                    stmt.setDate(12, contractCustomer.getInstallDate());
                    stmt.setString(13, ((contractCustomer.isWearerQtyControl()) ? "Y" : "N"));
                    stmt.setString(14, ((contractCustomer.isCplQtyControl()) ? "Y" : "N"));
                    stmt.execute();
                }
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private static String getSQLSelectAll() {
        // Base query for getCollection, 46 columns in the order getArrayFromRS reads them.
        // Customer, brand, QM group, contact, account manager, master customer (c2), business unit
        // and visit address are outer joined, so a link missing any of them is still returned;
        // CONTRACTTYPE is an inner comma join, so a contract without a matching type drops out. It
        // ends in a WHERE condition, and callers add theirs with AND.
        String sqlStatement =
                "select cc.contractcustomer_id, c.contract_id, cc.customer_link_id,                                          \n"
                        + "            \tc.code, c.description, cc.startdate, cc.enddate, coalesce(customer.name, c.owner),                    \n"
                        + "            \tcoalesce(cp.name, c.contactpersonname), cc.systemuser_id, cc.timestamp, c.signdate,                   \n"
                        + "            \tc.startdate, c.enddate, c.terminationdate, c.duration, c.termofnotice, c.autextensionperiod,          \n"
                        + "             c.purchaseorder, c.usergroup_id, ct.code, ct.description,                                             \n"
                        + "             customer.customernumber, customer.name, c.accountmanager_id, em.name, customer.masteraccountrelation, \n"
                        + "             customer.masteraccount, customer.masteraccount_id, c2.customernumber,                                 \n"
                        + "             bu.description, bu.code,               \n" + "             addr.street, addr.Zipcode, addr.City,  \n"
                        + "             cc.purchaseordernumber,                \n"
                        + "             cc.purchaseordervalue,                 \n"
                        + "             cc.expirationdate,                     \n"
                        + "             cc.postartdate,                        \n"
                        + "             cc.installdate,                        \n"
                        + "             cc.wearerqtycontrol,                  \n"
                        + "             cc.cplqtycontrol,               \t\t\t \n"
                        + "             cb.code,                               \n"
                        + "             cb.description,                         \n"
                        + "             cq.code,                               \n"
                        + "             cq.description                         \n"
                        + "           from contract c                          \n"
                        + "             join contractcustomer cc on c.contract_id = cc.contract_id                                       \n"
                        + "             left outer join customer on cc.customer_link_id = customer.customer_id \t                         \n"
                        + " \t\t\t\t\t\tleft outer join contractcustomerbrand ccb on ccb.contractcustomer_id = cc.contractcustomer_id    \n"
                        + "             left outer join contractbrand cb on cb.contractbrand_id = ccb.contractbrand_id                   \n"
                        + " \t\t\t\t\t\tleft outer join contractcustomerqmgroup ccq on ccq.contractcustomer_id = cc.contractcustomer_id    \n"
                        + "             left outer join contractqmgroup cq on cq.CONTRACTQMGROUP_ID = ccq.CONTRACTQMGROUP_ID               \n"
                        + "             left outer join contactperson cp on c.contactperson_id = cp.contactperson_id                     \n"
                        + "             left outer join employee em on c.accountmanager_id = em.employee_id                              \n"
                        + "             left outer join customer c2 on customer.masteraccount_id = c2.customer_id                        \n"
                        + "             left outer join businessunit bu on customer.defaultbusinessunit_id = bu.businessunit_id          \n"
                        + "             left outer join address addr on customer.visitaddress_id = addr.address_id,                      \n"
                        + "           contracttype ct  \n           where            \n"
                        + "            \tc.contracttype_id = ct.contracttype_id ";
        return sqlStatement;
    }


    /**
     * Update end date of the contract customer link and all links (pricelistpercustomer) to the contract
     *
     * @param contractCustomer
     * @param putEndDate
     * @throws ServerArchipelException
     */
    @Override
    public void putEndDateOnCustPriceLists(ContractCustomer contractCustomer, boolean putEndDate) throws ServerArchipelException {
        // Ends a link and the customer's price list assignments that came from its contract, in
        // two updates. First, PRICELISTPERCUSTOMER rows of the customer whose inactive date is
        // after the link's new end date and whose general price list belongs to the link's
        // contract get that end date as inactive date; then the link's own end date is written.
        // Both stamp the session user and the current time.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update pricelistpercustomer " +
                    "   set dateinactive = ?, " +
                    "systemuser_id = ?, " +
                    "timestamp =? " +
                    "where customer_id = ? and " +
                    "dateinactive > ?  " +
                    " and exists (select cp.generalpricelist_id " +
                    "                  from contractpricelist cp, contractcustomer cc, generalpricelist gpl " +
                    "                     where cp.contract_id = cc.contract_id " +
                    "                           and cc.contract_id = ? " +
                    "                           and cc.customer_link_id = pricelistpercustomer.customer_id " +
                    "                           and cp.generalpricelist_id = pricelistpercustomer.generalpricelist_id " +
                    "                           and gpl.generalpricelist_id = cp.generalpricelist_id ";
            // With putEndDate true, price lists of usage 1 and 0 are ended; with false, only usage
            // 1. The parenthesis appended next closes the EXISTS subquery.
            if (putEndDate)
                sqlStatement += "and (gpl.usage = 1 or gpl.usage = 0)";
            else
                sqlStatement += "and gpl.usage = 1 ";
            sqlStatement += " ) ";

            stmt = con.prepareStatement(sqlStatement);

            // Placeholders: 1 new inactive date, 2 user, 3 time, 4 customer, 5 the same date as
            // lower bound, 6 contract. With a new end date E, an assignment inactive after E
            // becomes inactive on E, and one already inactive on or before E is unchanged.
            stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, contractCustomer.getCustomerID());
            stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
            stmt.setLong(6, contractCustomer.getContractID());

            stmt.executeUpdate();
            stmt.close();

            // The link's end date is written after the assignments, which were compared against
            // the same new end date.
            sqlStatement = "update contractcustomer c " +
                    " set c.enddate = ?, " +
                    "systemuser_id = ?, " +
                    "timestamp = ? " +
                    " where c.contractcustomer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, contractCustomer.getID());

            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    @Override
    public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException {
        // Lists contracts custID could still be linked to: not terminated (termination date equal
        // to the maximum date or later than today) and not yet linked to custID, optionally
        // filtered by description, ordered by code. select picks the extra rule: 1 needs an active
        // link of linkedToCustID, 2 needs the contract to have no link at all, 3 (the else branch)
        // needs an active link of linkedToCustID like 1. Returns null when the handler returns
        // after an error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList contracts = null;
        try {
            String sqlStatement =
                    "select contract_id, code, description, owner, startdate, enddate, terminationdate from ";
            // For select 2 and 3 the contract table is replaced by an inline view named contract
            // that keeps contracts with no owner customer or whose owner's masteraccount value is
            // not 2, showing the owner customer's name in place of the contract owner where one
            // exists; select 1 reads the table directly.
            if (select == 2 || select == 3) {
                sqlStatement += " ( select contract_id," +
                        "       code, description, " +
                        "       coalesce(customer.Name, Contract.owner) owner, " +
                        "       startdate, enddate, terminationdate\n" +
                        "  from contract " +
                        "  left outer join customer on contract.customer_link_id = customer.customer_id" +
                        " where nvl(contract.customer_link_id, 0) = 0 " +
                        "    or (customer.customer_id is not null and customer.masteraccount <> 2) " +
                        "  )";
            }
            sqlStatement += "contract " +
                    "where (contract.terminationdate = ? or " +
                    "       (contract.terminationdate != ? and contract.terminationdate > ?)) and" +
                    "      not exists (select 1 from contractcustomer cc where cc.customer_link_id = ? and cc.contract_id = contract.contract_id)  ";
            if (select == 1) {
                sqlStatement += "   and " +
                        "      exists (select 1 from contractcustomer cc" +
                        "              where cc.contract_id = contract.contract_id and" +
                        "                    cc.customer_link_id = ? and" +
                        "                    cc.enddate > sysdate) ";
            } else if (select == 2) {
                sqlStatement += "  and " +
                        "       not exists (select 1 from contractcustomer cc" +
                        "                   where cc.contract_id = contract.contract_id ) ";
            } else {
                sqlStatement += "  and " +
                        "      exists (select 1 from contractcustomer cc" +
                        "              where cc.contract_id = contract.contract_id and" +
                        "                    cc.customer_link_id = ? and" +
                        "                    cc.enddate > sysdate) ";
            }

            // The fragment is lowercased and wrapped in % on both sides and compared with the
            // lowercased description, so matching ignores case; a null or blank value adds no
            // filter.
            boolean filterOnDescription = containsValue != null && !containsValue.trim().equals("");
            if (filterOnDescription) {
                sqlStatement += " and lower(contract.description) like ?";
            }
            sqlStatement += " order by code  ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Termination placeholders: the maximum date twice, then today; a contract terminating
            // exactly on the maximum date passes the first test.
            stmt.setDate(index++, ABSUtil.getABSMaxDate());
            stmt.setDate(index++, ABSUtil.getABSMaxDate());
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            // linkedToCustID is bound only for select 1 and 3, the branches whose subquery has a
            // customer placeholder.
            stmt.setLong(index++, custID);
            if (select == 1) {
                stmt.setLong(index++, linkedToCustID);
            } else if (select == 3) {
                stmt.setLong(index++, linkedToCustID);
            }
            if (filterOnDescription) {
                stmt.setString(index++, "%" + containsValue.toLowerCase() + "%");
            }
            rs = stmt.executeQuery();
            contracts = new ArrayList(rs.getFetchSize());

            Contract contract;
            while (rs.next()) {
                int columnIndex = 1;
                long id = rs.getLong(columnIndex++);
                contract = new Contract(id);
                contract.setCode(rs.getString(columnIndex++));
                contract.setDescription(rs.getString(columnIndex++));
                contract.setOwner(rs.getString(columnIndex++));
                contract.setStartDate(rs.getDate(columnIndex++));
                contract.setEndDate(rs.getDate(columnIndex++));
                contract.setTerminationDate(rs.getDate(columnIndex++));
                contracts.add(contract);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contracts;
    }


    @Override
    public long getUnique(ContractCustomer po) throws ServerArchipelException {
        // Looks up the link for the object's contract and customer and copies its ID, dates, user,
        // timestamp and install date into the object. Returns the ID, or -1 when no link exists or
        // the handler returned after an error; the object is then left unchanged. If several rows
        // match, the first one the database returns is used.
        Connection con = Transaction.getConnection();
        ContractCustomer contractCustomer = po;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, INSTALLDATE from CONTRACTCUSTOMER " +
                    "where CONTRACT_ID = ? and CUSTOMER_LINK_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractCustomer.getContractID());
            stmt.setLong(2, contractCustomer.getCustomerID());

            rs = stmt.executeQuery();
            if (!rs.next()) return -1;
            contractCustomer.setID(rs.getLong(1));
            contractCustomer.setStartDate(rs.getDate(2));
            contractCustomer.setEndDate(rs.getDate(3));
            contractCustomer.setSystemUserID(rs.getLong(4));
            contractCustomer.setTimestamp(rs.getTimestamp(5));
            contractCustomer.setInstallDate(rs.getDate(6));
            return contractCustomer.getID();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getParentID(PersistentObject po) {
        // The link's own ID is returned as its parent ID.
        ContractCustomer obj = (ContractCustomer) po;
        return obj.getID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        ContractCustomer obj = (ContractCustomer) po;
        return obj.toString();
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps ContractCustomer property names to the qualified columns of this class's queries, c
        // for the contract and cc for the link; any other property is resolved by the base class.
        if (property.equals("code"))
            return "c.CODE";
        if (property.equals("startDate"))
            return "cc.STARTDATE";
        if (property.equals("endDate"))
            return "cc.ENDDATE";
        if (property.equals("contract"))
            return "cc.CONTRACT_ID";
        if (property.equals("customerID"))
            return "cc.CUSTOMER_LINK_ID";
        if (property.equals("installDate"))
            return "cc.INSTALLDATE";
        if (property.equals("wearerQtyControl"))
            return "cc.WEARERQTYCONTROL";
        if (property.equals("cplQtyControl"))
            return "cc.CPLQTYCONTROL";
        return super.getDBColumnByProperty(property);
    }

    @Override
    public ArrayList setContractsCustomerMasterAcc(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws ServerArchipelException {
        // Ends every link of the customer still running after inactiveDate and returns the
        // contracts involved. The contracts are read first because the update changes the end
        // dates the query filters on. GREATEST keeps an end date from falling before the link's
        // start: a link starting after inactiveDate gets its own start date as end date.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        final Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
        long sysUserID = getSession().getSysUserProfile().getID();

        ResultSet rs = null;
        ArrayList al = null;
        try {
            try
            {
                String sqlStatement = " select c.contract_id, c.code, c.description , c.startdate, c.signdate  \n" +
                        "        from CONTRACTCUSTOMER cc , contract c \n" +
                        "        where cc.contract_id = c.contract_id  and \n" +
                        "              cc.customer_link_id = ? AND  cc.enddate > ? ";

                // Get First all Contracts from customer before reseting the enddate in CONTRACTCUSTOMER
                stmt = con.prepareStatement(sqlStatement);
                // Placeholders: customer and inactiveDate; links ending on or before inactiveDate
                // are not listed and not updated.
                stmt.setLong(1, customer.getID());
                stmt.setDate(2, inactiveDate);
                rs = stmt.executeQuery();
                al = new ArrayList();
                while (rs.next()) {
                    long id = rs.getLong(1);
                    Contract contract = new Contract(id);
                    contract.setCode(rs.getString(2));
                    contract.setDescription(rs.getString(3));
                    contract.setStartDate(rs.getDate(4));
                    contract.setSignDate(rs.getDate(5));
                    al.add(contract);
                }

                // With no running links there is nothing to end, so the empty list returns before
                // the update and before the progress bar moves.
                if(al == null || al.size() == 0)
                    return al;

                DbUtils.close(stmt);

                // ENDDATE > ? uses inactiveDate again, so the update hits the same links the query
                // above listed.
                sqlStatement = "UPDATE CONTRACTCUSTOMER  SET ENDDATE = GREATEST(?, STARTDATE) , SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE CUSTOMER_LINK_ID = ? AND ENDDATE > ?";

                // Update enddate in CONTRACTCUSTOMER now
                stmt = con.prepareStatement(sqlStatement);
                int i = 1;
                stmt.setDate(i++, inactiveDate);
                stmt.setLong(i++, sysUserID);
                stmt.setTimestamp(i++, timeStamp);
                stmt.setLong(i++, customer.getID());
                stmt.setDate(i++, inactiveDate);
                stmt.execute();

                // The progress listener moves once for the whole update, and only after the update
                // ran.
                proxyPL.incrementBar();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        catch (Throwable e)
        {

        }
        finally {
            try {
                DbUtils.close(stmt);
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return al;
    }

    @Override
    public void remove(ContractCustomer po) throws ServerArchipelException {
        super.remove(po);
    }

    /**
     * Checks if a customer has any contract assigned to the customer
     * @param customerID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
        // True when the customer has a link ending after today or any row in CONTRACTSPERCUSTOMER,
        // whatever its dates; with UNION ALL one row from either part decides, so only the first
        // row is fetched. False after a handled error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean customerHasContracts = false;
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

        try {
            String sqlStatement = " select 1 from contractcustomer cc \n" +
                                  "   where cc.customer_link_id = ? and cc.enddate > ? \n" +
                                  "UNION ALL \n" +
                                  " select 2 from contractspercustomer cpc\n" +
                                  "   where cpc.customer_id =  ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, currentDate);
            stmt.setLong(3, customerID);
            rs = stmt.executeQuery();
            if (rs.next())
                customerHasContracts = true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customerHasContracts;
    }

    /**
     * Removes a contract customer
     * @param stmt
     * @param parentID
     * @param po
     * @throws SQLException
     */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, ContractCustomer po) throws SQLException {
		super.remove(stmt, parentID, po);
	}


	/**
	 * Creates a contract customer
	 * @param stmt
	 * @param parentID
	 * @param po
	 * @param sysUserID
	 * @return
	 * @throws SQLException
	 */
    @Override
    public long create(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID) throws SQLException {
        // Insert used by the parent-aware base class: CUSTOMER_LINK_ID gets parentID rather than
        // the object's customer ID, and the object's customer ID is not changed. The ID is
        // generated, set on the object and bound first; the other placeholders follow the CREATE
        // order.
        ContractCustomer contractCustomer = po;
        long id = 0;
		try {
            id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
        } catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        stmt.setLong(1, id);
        contractCustomer.setID(id);
        int index = 2;
        stmt.setLong(index++, contractCustomer.getContractID());
        stmt.setLong(index++, parentID);
        stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
        stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
        stmt.setInt(index++, contractCustomer.getPOValue());
        stmt.setDate(index++, contractCustomer.getExpirationDate());
        stmt.setDate(index++, contractCustomer.getPOStartDate());
        stmt.setDate(index++, contractCustomer.getInstallDate());
        stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
        stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");
        stmt.execute();
        return id;
    }


    /**
     * Checks if a contract is assigned to different master account than the chosen customer
     * @param contractID
     * @param newCustomerID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public boolean hasDifferentMasterAccount(long contractID, long newCustomerID) throws ServerArchipelException {
        // Collects the distinct master account IDs of the customers linked to the contract and
        // returns true if any differs from the value passed as newCustomerID, which is compared
        // directly with those IDs. A customer without a master account reads as 0 through getLong,
        // so it counts as different for any non-zero argument. A contract with no links gives
        // false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean hasDiffMasterAccount = false;
        ArrayList customerContractIDs = new ArrayList();

        try {
            String sqlStatement = " select distinct c.masteraccount_id\n" +
                                  "  from contractcustomer cc, customer c\n" +
                                  " where cc.customer_link_id = c.customer_id\n" +
                                  "   and cc.contract_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();

            while(rs.next()) {
                customerContractIDs.add(Long.valueOf(rs.getLong(1)));
            }

            if (customerContractIDs != null && customerContractIDs.size() > 0) {
                Iterator it = customerContractIDs.iterator();
                while (it.hasNext()) {
                    long customerContractID = ((Long)it.next()).longValue() ;
                    if (customerContractID != newCustomerID)
                        hasDiffMasterAccount = true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hasDiffMasterAccount;
    }


    /**
     * Used when the updated PO needs to be saved for the specific contractCustomer
     * @param cc
     * @throws ServerArchipelException
     */
    @Override
    public void updatePO(ContractCustomer cc) throws ServerArchipelException {
        // Writes the link's purchase order number, value, expiration and start date together with
        // its end date, stamped with the current user and time; the row count is not checked, so
        // an unknown ID changes nothing.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement = " update contractcustomer \n" +
                                  "                               set purchaseordernumber = ?,\n" +
                                  "                                   purchaseordervalue  = ?,\n" +
                                  "                                   expirationdate      = ?,\n" +
                                  "                                   postartdate         = ?,\n" +
                                  "                                   enddate             = ?,\n" +
                                  "                                   systemuser_id       = ?,\n" +
                                  "                                   timestamp           = ?\n" +
                                  "                             where contractcustomer_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, cc.getPurchaseOrderNumber());
            stmt.setInt(2, cc.getPOValue());
            stmt.setDate(3, cc.getExpirationDate());
            stmt.setDate(4, cc.getPOStartDate());
            stmt.setDate(5, cc.getEndDateCustomerContract());
            stmt.setLong(6, getSysUserID());
            stmt.setTimestamp(7, timestamp);
            stmt.setLong(8, cc.getID());
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Sets the new contractcustomer End date
     * @param contractCustomer
     * @throws ServerArchipelException
     */
    @Override
    public void updateEndDateOnCustContract(ContractCustomer contractCustomer) throws ServerArchipelException {
        // Sets only the link's end date, with user and time, leaving the customer's price list
        // assignments alone; putEndDateOnCustPriceLists runs the same update after ending those
        // assignments.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update contractcustomer c " +
                           " set c.enddate = ?, " +
                           "systemuser_id = ?, " +
                           "timestamp = ? " +
                           " where c.contractcustomer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, contractCustomer.getID());
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Get contract customer by contractID who has a active date
     * @param contractID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<ContractCustomer> getActiveContractCustomerForContractID(long contractID) throws ServerArchipelException {
        // Links of the contract running today, meaning start on or before today and end after
        // today, with only ID, end and start date set. Returns null, not an empty list, when the
        // handler returns after an error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractCustomer> contractCustomers = new ArrayList();
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            String sqlStatement = "  \tselect cc.contractcustomer_id, cc.enddate, cc.startdate " +
                                  "   \tfrom contractcustomer cc " +
                                  "    where cc.contract_id = ? " +
                                  "      and cc.startdate <= ?  " +
                                  "\t\t and cc.enddate > ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setDate(2, currentDate);
            stmt.setDate(3, currentDate);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                cc.setEndDate(rs.getDate(index++));
                cc.setStartDate(rs.getDate(index++));
                contractCustomers.add(cc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            contractCustomers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;

    }


    /**
     * Return all customers for contract that has an end date after the contract's End date
     * @param contractID
     * @param contractEndDateLong
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<ContractCustomer> getContractCustomerForContractIDAndEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException {
        // Links of the contract whose end date is strictly after the given date, converted from a
        // long by ABSUtil.fromLongToDate; a link ending exactly on that date is left out. Sets ID,
        // customer ID, end and start.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<ContractCustomer> contractCustomers = new ArrayList();
        Date contractEndDate = ABSUtil.fromLongToDate(contractEndDateLong);
        try {
            String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
                                  "   \tfrom contractcustomer cc " +
                                  "    where cc.contract_id = ?  " +
                                  "\t\t and cc.enddate > ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setDate(2, contractEndDate);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                cc.setCustomerID(rs.getLong(index++));
                cc.setEndDate(rs.getDate(index++));
                cc.setStartDate(rs.getDate(index++));
                contractCustomers.add(cc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            contractCustomers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;

    }

     /**
      * Return all customers for contract that has an end date equals or after the contract's termination date
      * @param contractID
      * @param contractTerminationDateLong
      * @return
      * @throws ServerArchipelException
      */
     @Override
     public ArrayList<ContractCustomer> getContractCustomerForContractIDAndTerminationDate(long contractID, long contractTerminationDateLong) throws ServerArchipelException {
         // Same as the end-date lookup but with >=, so a link ending exactly on the termination
         // date is included.
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;

         ArrayList<ContractCustomer> contractCustomers = new ArrayList();
         Date contractEndDate = ABSUtil.fromLongToDate(contractTerminationDateLong);
         try {
             String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
                                   "   \tfrom contractcustomer cc " +
                                   "    where cc.contract_id = ?  " +
                                   "\t\t and cc.enddate >= ? ";
             stmt = con.prepareStatement(sqlStatement);
             stmt.setLong(1, contractID);
             stmt.setDate(2, contractEndDate);
             rs = stmt.executeQuery();

             while (rs.next()) {
                 int index = 1;
                 ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                 cc.setCustomerID(rs.getLong(index++));
                 cc.setEndDate(rs.getDate(index++));
                 cc.setStartDate(rs.getDate(index++));
                 contractCustomers.add(cc);
             }
         } catch (Exception e) {
             ExceptionHandlerServer.handle(e);
             contractCustomers = null;
         } finally {
             DbUtils.close(rs, stmt);
         }
         return contractCustomers;

     }

    /**
     * If a contract has it's date extended, then all contractcustomers for this contract should follow the contract new end date
     * but need to keep their individual start dates
     * @param contractID
     * @param contractEndDateLong
     * @param newEndDateLong
     * @throws ServerArchipelException
     */
    @Override
    public void updateContractCustomersForExtendedContract(long contractID, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException {
        // Moves the end date of each link running today to the contract's new end date, keeping
        // each link's start date. The WHERE clause limits this to links ending on or after the old
        // contract end and either before the target or on the maximum date, so a link ended
        // earlier on its own keeps its date. Example: old end E, new end N after E; a link ending
        // on E moves to N, an open link ending on the maximum date also moves to N, a link ending
        // before E stays.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            Date newEndDate = ABSUtil.fromLongToDate(newEndDateLong);
            ArrayList<ContractCustomer> contractCustomers = getActiveContractCustomerForContractID(contractID);
            sqlStatement = "\tupdate contractcustomer cc " +
                           " \tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +
                           "  where cc.contractcustomer_id = ? " +
                           " \tand cc.enddate >= ? " +
                           " \tand (cc.enddate < ? or cc.enddate = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            Iterator<ContractCustomer> iterator = contractCustomers.iterator();
            while (iterator.hasNext()) {
                ContractCustomer cc = iterator.next();
                int index = 1;
                // if the new date is earlier than the start date, set it to the start date
                stmt.setDate(index++, ABSUtil.compareSQLDates(newEndDate, cc.getStartDate()) >= 0 ? newEndDate : cc.getStartDate());
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(index++, cc.getID());
                // where enddate >= the old contract end date
                stmt.setDate(index++, ABSUtil.fromLongToDate(contractEndDateLong));
                // and end date earlier than the new end date, or equal to the max date
                stmt.setDate(index++, ABSUtil.compareSQLDates(newEndDate, cc.getStartDate()) >= 0 ? newEndDate : cc.getStartDate());
                stmt.setDate(index++, ABSUtil.getABSMaxDate());
                stmt.executeUpdate();
            }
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
     * If a contract is terminated, then we have to terminate all all contractcustomers for this contract
     * @param contractID
     * @param newTerminationDateLong
     * @throws ServerArchipelException
     */
    @Override
    public void updateContractCustomersForTerminatedContract(long contractID, long newTerminationDateLong) throws ServerArchipelException {
        // Ends each link running today on the termination date, or on its own start date when it
        // starts after that date, provided its current end is on or after the termination date.
        // Example: termination T; a link ending after T gets T, a link starting after T gets an
        // end equal to its start, a link ending before T is not matched by the WHERE clause.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {

            Date newTerminationDate   = ABSUtil.fromLongToDate (newTerminationDateLong);
            ArrayList<ContractCustomer> contractCustomers  = getActiveContractCustomerForContractID(contractID);

            sqlStatement = "\tupdate contractcustomer cc " +
                           " \tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +
                           "  where cc.contractcustomer_id = ? " +
                           " \tand cc.enddate >= ? ";
            stmt = con.prepareStatement(sqlStatement);

            for (Iterator iterator = contractCustomers.iterator(); iterator.hasNext();) {
                ContractCustomer cc = (ContractCustomer) iterator.next();
                int index = 1;
                // if the new date is earlier than the start date, set it to the start date
                stmt.setDate(index++, ABSUtil.compareSQLDates(newTerminationDate, cc.getStartDate()) >= 0 ? newTerminationDate : cc.getStartDate());
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(index++, cc.getID());
                // where enddate >= the new termination date
                stmt.setDate(index++, newTerminationDate);
                stmt.executeUpdate();
            }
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
     * Gets the contract customer for the given contract
     * @param contractID
     * @param isShowOnlyActive
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<ContractCustomer> getContractCustomerForContractID(long contractID, boolean isShowOnlyActive) throws ServerArchipelException {
        // Links of the contract with the customer's number and name; the inner join with CUSTOMER
        // drops links whose customer row does not exist. With isShowOnlyActive only links ending
        // after today are returned. Returns null when the handler returns after an error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<ContractCustomer> contractCustomers = new ArrayList();
        try {
            String sqlStatement = " select cc.contractcustomer_id, cc.customer_link_id, c.customernumber, c.name, cc.startdate, cc.enddate, cc.systemuser_id, cc.timestamp " +
                                  "  from contractcustomer cc, customer c " +
                                  " where cc.contract_id = ? " +
                                  "  and cc.customer_link_id = c.customer_id ";
            // The active filter is appended after the customer join, so its placeholder is number
            // 2.
            if (isShowOnlyActive)
                sqlStatement = sqlStatement + "  and cc.enddate > ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);

            if (isShowOnlyActive)
                stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                cc.setCustomerID(rs.getLong(index++));
                cc.setCustomer(new Customer(cc.getCustomerID()));
                cc.getCustomer().setNumber(rs.getLong(index++));
                cc.getCustomer().setName(rs.getString(index++));
                cc.setStartDate(rs.getDate(index++));
                cc.setEndDate(rs.getDate(index++));
                cc.setSystemUserID(rs.getLong(index++));
                cc.setTimestamp(rs.getTimestamp(index++));
                contractCustomers.add(cc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            contractCustomers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;
    }

    /**
     * Used to get the ContractCustomer collection for the given contractID and period, also the corresponding brand and qm group
     * @throws ServerArchipelException
     */


    @Override
    public ArrayList<ContractCustomer> getContractCustomerCollectionForCombo(long contractID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
        // Links of the contract that cover the whole period from cpoStart to cpoEnd: start on or
        // before the period start and end on or after the period end, so a link starting inside
        // the period is not returned. Brand and QM group are outer joined; a link without them has
        // null codes and a link with several yields several entries.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<ContractCustomer> contractCustomers = new ArrayList();
        try {
            // left outer joins keep contract customers that have no brand or qm group
             String sqlStatement = " select cc.contractcustomer_id, cc.customer_link_id, c.customernumber, c.name, cc.contract_id, cc.startdate, cc.enddate, cc.systemuser_id, cc.timestamp, cb.code, cb.description, cq.code, cq.description " +
                                  " \tfrom contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id\n" +
                                  "                            left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                                  " left outer join contractcustomerqmgroup ccq on  cc.contractcustomer_id = ccq.contractcustomer_id \n" +
                                  "      \t\t\t\t\t\t\t\t\t\t\t left outer join contractqmgroup cq on ccq.CONTRACTQMGROUP_ID = cq.CONTRACTQMGROUP_ID " +
                                  ", customer c " +
                                  "  where cc.contract_id = ?  " +
                                  "\t and cc.startdate <= ?  " +
                                  "\t and cc.enddate >= ?  " +
                                  "\t and cc.customer_link_id = c.customer_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setDate(2, ABSUtil.fromLongToDate(cpoStartDateLong));
            stmt.setDate(3, ABSUtil.fromLongToDate(cpoEndDateLong));
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                long customerID = rs.getLong(index++);
                cc.setCustomerID(customerID);
                cc.setCustomer(new Customer(customerID));
                cc.getCustomer().setNumber(rs.getLong(index++));
                cc.getCustomer().setName(rs.getString(index++));
                long cotractID = rs.getLong(index++);
                cc.setContractID(cotractID);
                cc.setContract(new Contract(cotractID));
                cc.setStartDateCustomerContract(rs.getDate(index++));
                cc.setEndDateCustomerContract(rs.getDate(index++));
                cc.setSystemUserID(rs.getLong(index++));
                cc.setTimestamp(rs.getTimestamp(index++));
                cc.setBrandCode(rs.getString(index++));
                cc.setBrandDescription(rs.getString(index++));
                cc.setQmCode(rs.getString(index++));
                cc.setQmDescription(rs.getString(index++));
                contractCustomers.add(cc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            contractCustomers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.contract.IPDContractCustomer#hasCustomerAlreadyBillingOrAllInclusiveContract(long, long, long)
	 */
	@Override
	public boolean hasCustomerAlreadyBillingOrAllInclusiveContract(long customerID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException
	{
		// True when the customer has any link, to a contract of any category since the query has
		// no category condition, overlapping the period from cpoStart to cpoEnd. A link ending
		// exactly on the period start, or starting exactly on the period end, does not count.
		// False after a handled error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = 
			"\tselect cc2.*  " +
			"\tfrom contractcustomer cc2, contract c " +
			"  where cc2.customer_link_id = ?  " +
			"\t and cc2.contract_id = c.contract_id  " +
			"\t and cc2.startdate < ?  " + // Start date must come before CpO End date
			"\t and cc2.enddate > ?";     // End date must come after CpO Start date

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerID);
			// Placeholder 2 gets the period end and 3 the period start, crosswise to the link's
			// start and end columns.
			stmt.setDate(index++, ABSUtil.fromLongToDate(cpoEndDateLong));
			stmt.setDate(index++, ABSUtil.fromLongToDate(cpoStartDateLong));

			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return true;
		} 
		catch (Exception e)
		{
			ExceptionHandlerServer. handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException
	{
		// Writes the link's start, end and install dates with the session user and current time;
		// purchase order data and quantity flags are not touched.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try
		{
			sqlStatement =
			  "\tupdate contractcustomer cc " +
			  "          set cc.startdate     = ?, " +
			  "             cc.enddate       = ?, " +
			  "             cc.systemuser_id = ?, " +
			  "             cc.timestamp     = ?, " +
			  "             cc.installdate   = ? " +
			  "        where cc.contractcustomer_id = ?  " ;

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
			stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(index++, contractCustomer.getInstallDate());

			stmt.setLong(index++, contractCustomer.getID());

			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer. handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer. handle(e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.contract.IPDContractCustomer#getAllContractCustomerForProcessing(long)
	 */
	@Override
	public ArrayList<ContractCustomer> getAllContractCustomerForProcessing(long contractPriceListID) throws ServerArchipelException
	{
		// Links of the price list's contract that start before the price list's end date and end
		// after it, so they are still running when the price list ends; a link ending exactly on
		// that date is left out. Sets ID, customer ID, start and end; null after a handled error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		
		try
		{
			String sqlStatement = 
				"select cc.contractcustomer_id, " +
				"       cc.customer_link_id, " +
				"       cc.startdate, " +
				"       cc.enddate " +
				"  from contractcustomer cc, " +
				"contractpricelist cpl " +
				" where cc.contract_id = cpl.contract_id " +
				"   and cc.startdate < cpl.enddate " +
				"   and cc.enddate > cpl.enddate " +
				"   and cpl.contractpricelist_id = ? ";
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractPriceListID);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setStartDate(rs.getDate(index++));
				cc.setEndDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return contractCustomers;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.contract.IPDContractCustomer#getAllActiveContractAs(long, long, long, long)
	 */
	@Override
	public ArrayList<Contract> getAllActiveContractAs(long customerID, long	ccStartDateLong, long ccEndDateLong, long contractID) throws ServerArchipelException
	{
		// Contracts in categories 3 and 1 to which the customer has a link containing the new
		// start date, the new end date or the whole new period, all bounds inclusive. When
		// contractID is not -1 that contract is excluded, so a contract being checked does not
		// match itself. Customer and master agreement are set only when their columns are not
		// NULL.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date newStartDate = ABSUtil.fromLongToDate(ccStartDateLong);
		Date newEndDate = ABSUtil.fromLongToDate(ccEndDateLong);
		ArrayList<Contract> contracts = new ArrayList<Contract>();

		try
		{
			String sqlStatement = new StringBuilder(
			  "select c.contract_id, c.customer_link_id, c.masteragreement_id, c.code, c.description, c.startdate, c.enddate " +
			  "  from contractcustomer cc, contract c " +
			  " where cc.customer_link_id = ? " +
			  "   and cc.contract_id = c.contract_id " + 
			  "   and c.category in (?, ?) " +
			  "   and ((cc.startdate <= ? and ? <= cc.enddate) or" +
			  "        (cc.startdate <= ? and ? <= cc.enddate) or " +
			  "\t\t\t\t(cc.startdate <= ? and ? <= cc.enddate))"
			  ).append(contractID != -1 ? "\t\tand (cc.contract_id <> ?)" : "").toString();

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 1);
			// Placeholders 4-9 pair the dates for the three range tests: start and start, end and
			// end, start and end.
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newEndDate);
			// The exclusion placeholder exists only when the clause was appended, so both places
			// test contractID != -1.
			if (contractID != -1)
				stmt.setLong(index++, contractID);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				index = 1;
				Contract contract = new Contract(rs.getLong(index++));

				// getLong gives 0 for NULL, so wasNull decides whether a Customer or
				// MasterAgreement is created.
				long id = rs.getLong(index++); 
				if ( !rs.wasNull() )
					contract.setCustomer( new Customer(id) );
				
				id = rs.getLong(index++);
				if (!rs.wasNull())
					contract.setMasterAgreement(new MasterAgreement(id));

				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));

				contracts.add(contract);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer. handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return contracts;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.contract.IPDContractCustomer#getCustomerContractCompliancyList(long)
	 */
	@Override
	public ArrayList<DTOCustomerContractCompliancy> getCustomerContractCompliancyList(long contractID) throws ServerArchipelException
	{
		// Builds one compliancy DTO per customer linked to the contract, holding the customer's
		// billing settings, comments, budget protection and extra info for comparison with the
		// contract. For each row it also loads the customer's prep charge prices through
		// genericLoadAll and runs the emblem template comparison, so every row costs two further
		// queries. Returns null when the handler returns after an error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		try
		{
			// The session's current language selects the invoice frequency description the
			// subselect returns at column 19.
			long languageID = getSession().getCurrentLanguage().getID();
			// Positions read below: 1-5 customer and link dates, 6-16 billing info with payment
			// terms and statement frequency subselects, 17-19 invoice frequency key, number and
			// description, 20 minimum amount, 21-26 invoice and statement comments, 27-28 user and
			// time, 29-31 presence keys, 32-46 customer flags, 47-52 budget protection, 53-55
			// further customer settings, 56-57 extra info. The two comment types are outer joined
			// as separate rows.
			String sqlStatement = new StringBuilder(
			  "  \tselect CC.CUSTOMER_LINK_ID, CC.ENDDATE, CC.STARTDATE, C.CUSTOMERNUMBER, C.NAME, CBI.SENDSTATEMENTBYFAX, CBI.SENDSTATEMENTBYEMAIL, CBI.PAYMENTTERMS_ID, " +
			  "\t\t\t\t(select PT.CODE from PAYMENTTERMS PT where PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID),  " +
			  "  \t\tCBI.FINANCECHARGEPUTON, CBI.SENDSTATEMENT, CBI.STATEMENTFREQUENCY_ID, " +
			  "\t\t\t\t(select SFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY SFR where SFR.INVOICEFREQUENCY_ID = CBI.STATEMENTFREQUENCY_ID), " +
			  "\t\t\t\tCBI.ATTACHINVOICECOPIES, CBI.STATEMENTPERCUSTOMER, CBI.FINANCECHARGEDAYS, C.INVOICEFREQUENCY_ID, " +
			  "\t\t\t\t(select IFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IFR where IFR.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID), ").append(getCFsDescriptionSubSelect("C.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(languageID))).append(", ").append(
			  "\t\t\t\tC.MINIMUMINVOICEAMOUNT, CBCI.STARTDATE, CBCI.ENDDATE, CBCI.DESCRIPTION, CBCS.STARTDATE, CBCS.ENDDATE, CBCS.DESCRIPTION, " +
			  "\t\t\t\tCC.SYSTEMUSER_ID, CC.TIMESTAMP, " +
			  "\t\t\tCBI.CUSTOMER_ID, CBCI.CUSTOMER_ID, CBCS.CUSTOMER_ID, " +
			  "\t\t\tC.ALLOWAUTOMATICSALES, C.NAMELABELLAYOUT_ID, C.SPLITINVOICESPERACTIVITY, C.CHARGELOSSFORPOOLITEMS, C.CHARGELOSSUNIQUEPOOLDAYS, " +
			  "\t\t\tC.CUSTOMERRELATED, C.SOILCOUNT, C.INTERNETORDERING, C.CUSTOMGARMENTCHARGE, C.CHARGEREPAIRS, C.CHARGEREPAIRCOG, C.VARIABLESERVICES, C.CHARGERESIDUALVALUE, C.CHARGELOSSCHARGE, C.USEPRODSIZESURCHARGEPRICING " +
			  "\t\t\t,CBP.MATERIALMAINTENANCEPERCENTAGE, CBP.MBYOPPERCENTAGE, CBP.GARMENTSETUP, CBP.GARMENTMAINTENANCE, CBP.GARMENTLOSS, CBP.GARMENTREPAIR, C.AUTOSOILPERCENTAGE, C.POREQUIRED, C.GARMENTRENTSPECIFICATION " +
			  "     ,CEI.SPECIALSIZECHARGE, CEI.MERCHANDISEBUYOUTCHARGE " +
			  "   from CONTRACTCUSTOMER CC, CUSTOMER C " +
			  "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGINFO CBI on C.CUSTOMER_ID = CBI.CUSTOMER_ID " +
			  "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGCOMMENT CBCI on C.CUSTOMER_ID = CBCI.CUSTOMER_ID and CBCI.TYPE = ? " +
			  "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGCOMMENT CBCS on C.CUSTOMER_ID = CBCS.CUSTOMER_ID and CBCS.TYPE = ? " +
			  "\t\t\t\t\t\tleft outer join CUSTOMERBUDGETPROTECTION CBP on C.CUSTOMER_ID = CBP.CUSTOMER_ID " +
			  "\t\t\t\t\t\tleft outer join CUSTOMEREXTRAINFO CEI on C.CUSTOMER_ID = CEI.CUSTOMER_ID " +
			  "    \twhere CC.CONTRACT_ID = ? ").append(
			  " \t\t\tand CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID ").toString();

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// Placeholders 1 and 2 are the comment types of the CBCI and CBCS joins, stored below
			// as the invoice and the statement comment; 3 is the contract.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setLong(index++, contractID);
			
			rs = stmt.executeQuery();

			while (rs.next())
			{
				index = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(index++));
				dto.setEndDateCustomerContract(rs.getDate(index++));
				dto.setStartDateCustomerContract(rs.getDate(index++));
				dto.setNumber(rs.getLong(index++));
				dto.setName(rs.getString(index++));
				dto.setSendStatementByFax("Y".equals(rs.getString(index++)));
				dto.setSendStatementByEmail("Y".equals(rs.getString(index++)));
				// A NULL payment terms key leaves payment terms null and steps over the code at
				// column 9, so finance charge is still read from 10.
				long id = rs.getLong(index++);
				if (!rs.wasNull())
				{
					PaymentTerms pt = new PaymentTerms(id);
					pt.setCode(rs.getString(index++));
					dto.setPaymentTerms(pt);
				}
				else
				{
					dto.setPaymentTerms(null);
					index++;
				}
				dto.setPutFinanceChargeOn(rs.getInt(index++));
				// sendStatement keeps SQL NULL as null instead of the 0 that getInt returns, so
				// "not set" and 0 stay apart.
				int val = rs.getInt(index++);
				if (rs.wasNull())
					dto.setSendStatement(null);
				else
					dto.setSendStatement(val);
				
				// Statement frequency: a NULL key at 12 skips the number at 13; invoice frequency
				// below: a NULL key at 17 skips the number and description at 18-19.
				id = rs.getLong(index++);
				if (!rs.wasNull())
				{
					InvoiceFrequency sfr = new InvoiceFrequency(id);
					sfr.setInvoiceFrequencyNumber(rs.getInt(index++));
					dto.setStatementFrequency(sfr);
				}
				else
				{
					dto.setStatementFrequency(null);
					index++; // Skip InvoiceFrequencyNumber
				}
				
				dto.setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
				dto.setStatementPerCustomer("Y".equals(rs.getString(index++)));
				dto.setFinancialChargeDays(rs.getInt(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull())
				{
					InvoiceFrequency ifr = new InvoiceFrequency(id);
					ifr.setInvoiceFrequencyNumber(rs.getInt(index++));
					ifr.setDescription(rs.getString(index++));
					dto.setInvoiceFrequency(ifr);
				}
				else
				{
					dto.setInvoiceFrequency(null);
					index++; // Skip InvoiceFrequencyNumber
					index++; // Skip Description
				}
				dto.setMinimumInvoiceAmount(rs.getDouble(index++));

				// Prep charge prices are loaded by a separate call keyed by the customer ID held
				// in the DTO, not from this result set.
				ArrayList<CustomerPrepCharge> allPrices = genericLoadAll(dto.getID(), CustomerPrepCharge.class);
				dto.setCustomerPrepChargePrices(allPrices);
				
				CustomerBillingComment cbci = new CustomerBillingComment(dto.getID());
				cbci.setStartDate(rs.getDate(index++));
				cbci.setEndDate(rs.getDate(index++));
				cbci.setDescription(rs.getString(index++));
				cbci.setType(1);
				dto.setCommentOnInvoice(cbci);
				
				CustomerBillingComment cbcs = new CustomerBillingComment(dto.getID());
				cbcs.setStartDate(rs.getDate(index++));
				cbcs.setEndDate(rs.getDate(index++));
				cbcs.setDescription(rs.getString(index++));
				cbcs.setType(2);
				dto.setCommentOnStatement(cbcs);
				
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
 
				// Columns 29-31 are the customer IDs of the outer-joined billing info and comment
				// rows; only their NULL state is kept, as flags telling whether each row exists.
				id = rs.getLong(index++);
				dto.setCustomerBillingInfo(!rs.wasNull());
				
				id = rs.getLong(index++);
				dto.setInvoiceCustomerBillingComment(!rs.wasNull());

				id = rs.getLong(index++);
				dto.setStatementCustomerBillingComment(!rs.wasNull());

				dto.setAllowAutomaticSales("Y".equals(rs.getString(index++)));
				id = rs.getLong(index++);
				if (!rs.wasNull())
				{
					LabelLayout nameLbl = new LabelLayout(id);
					dto.setNameLabelLayout(nameLbl);
				}
				else
					dto.setNameLabelLayout(null);
				dto.setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
				// Pool loss charging is true only for the value 1; any other number, and NULL read
				// as 0, gives false.
				dto.setChargeLossForPoolItems(rs.getInt(index++) == 1);
				dto.setChargeLossForUniquePoolDays(rs.getInt(index++));
				dto.setCustomerRelated(rs.getInt(index++));
				dto.setSoilCount("Y".equals(rs.getString(index++)));
				dto.setInternetOrdering("Y".equals(rs.getString(index++)));
				dto.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
				dto.setChargeRepairs(rs.getInt(index++));
				dto.setChargeRepairsCOG(rs.getInt(index++));
				dto.setVariableServices(rs.getInt(index++));
				dto.setChargeResidualValue("Y".equals(rs.getString(index++)));
				dto.setChargeLossCharge("Y".equals(rs.getString(index++)));
				dto.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
				// Budget protection exists when the MBYO percentage at column 48 is not NULL; then
				// 49-52 are read, otherwise those four positions are skipped and the DTO keeps no
				// budget protection. The percentage at 47 is read either way but stored only in
				// the first case.
				double materialMaintenacePercentage = rs.getDouble(index++);
				double mbyoPPercentage = rs.getDouble(index++);
				if (!rs.wasNull())
				{
					CustomerBudgetProtection customerBudgetProtection = new CustomerBudgetProtection();
					customerBudgetProtection.setMaterialMaintenacePercentage(materialMaintenacePercentage);
					customerBudgetProtection.setGarmentSetup("Y".equals(rs.getString(index++)));
					customerBudgetProtection.setGarmentMaintenance("Y".equals(rs.getString(index++)));
					customerBudgetProtection.setGarmentLoss("Y".equals(rs.getString(index++)));
					customerBudgetProtection.setGarmentRepair("Y".equals(rs.getString(index++)));
					customerBudgetProtection.setMBYOPercentage(mbyoPPercentage);
					dto.setCustomerBudgetProtection(customerBudgetProtection);
				}
				else
				{
					index++;
					index++;
					index++;
					index++;
				}
				dto.setAutoSoilPercentage(rs.getDouble(index++));
				dto.setPoRequired(rs.getInt(index++));
				dto.setGarmentRentSpecification(rs.getInt(index++));
				dto.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
				dto.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));

				// Null or empty means no emblem field differs, or the customer has no emblem
				// template linked for this contract, and marks the customer compliant for emblems;
				// otherwise the string names the differing fields.
				String notCompliantFieldsInEmblemTemplate = 
					completeCompliancyBetweenContractEmblemTemplateAndCustomerEmblemTemplate(contractID, dto.getID());
				dto.setEmblemTemplateGroup(notCompliantFieldsInEmblemTemplate == null || "".equals(notCompliantFieldsInEmblemTemplate) );
				dto.setNotCompliantAttributs(notCompliantFieldsInEmblemTemplate);
				
				list.add(dto);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer. handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return list;
	}

@Override
public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(long contractID)
	throws ServerArchipelException {
	// Per customer linked to the contract, counts how many attributes of compliancy group 10 match
	// between the customer's product list entries and the contract product billing settings. Each
	// join row is one attribute for one product list entry linked to a contract product and adds 1
	// when both values are equal; DECODE treats two NULLs as equal. An attribute whose internal
	// name is not listed adds 0. Customers with no such rows do not appear. Returns null after a
	// handled error.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	List<DTOCustomerContractCompliancy> list = new ArrayList<>();
	try
	{
		// For the inventory billing type a NULL contract value is compared as 0, and for the
		// residual value scheme both sides map NULL to 0 before comparing.
		String sqlStatement = 
			
		  "  select CC.CUSTOMER_LINK_ID,\n"
		+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" 
		+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
		+ "       sum(DECODE(CA.INTERNALNAME,\n"
		+ "                  'cmbBillingMethod',\n"
		+ "                  DECODE(PLPC.BILLINGMETHOD, CPB.BILLINGMETHOD, 1, 0),\n"
		+ "                  'rbChangesPerWeek',\n"
		+ "                  DECODE(PLPC.CHANGESPERWEEK, CPB.CHANGESPERWEEK, 1, 0),\n"
		+ "                  'cbChargeOveruse1',\n"
		+ "                  DECODE(PLPC.CHARGEOVERUSE, CPB.CHARGEOVERUSE, 1, 0),\n"
		+ "                  'cbDelFreqRelatedPricing',\n"
		+ "                  DECODE(PLPC.RENTPRICEPERFREQUENCY, CPB.RENTPRICEPERFREQUENCY, 1, 0),\n"
		+ "                  'cbChargeWashesOnlyCOG',\n"
		+ "                  DECODE(PLPC.CHARGEWASHESONLYFORCOG, CPB.CHARGEWASHESONLYFORCOG, 1, 0),\n"
		+ "                  'btnGroupInvBillingType',\n"
		+ "                  DECODE(PLPC.INVENTORYBILLINGTYPE, nvl(CPB.INVENTORYBILLINGTYPE, 0), 1, 0),\n"
		+ "                  'rbMinTurnArround',\n"
		+ "                  DECODE(PLPC.MINIMUMTURNAROUND, CPB.MINIMUMTURNAROUND, 1, 0),\n"
		+ "                  'cmbCalcRentEvery',\n"
		+ "                  DECODE(PLPC.MINIMUMFREQUENCY, CPB.MINIMUMFREQUENCY, 1, 0),\n"
		+ "                  'cbChargeLossForPool',\n"
		+ "                  DECODE(PLPC.CHARGELOSSFORPOOL, CPB.CHARGELOSSFORPOOL_YN, 1, 0),\n"
		+ "                  'spAfterDays',\n"
		+ "                  DECODE(PLPC.CHARGELOSSUNIQUEPOOLDAYS, CPB.CHARGELOSSUNIQUEPOOLDAYS, 1, 0),\n"
		+ "                  'rbPriceUsage',\n"
		+ "                  DECODE(PLPC.PRICEUSAGE, CPB.PRICEUSAGE, 1, 0),\n"
		+ "                  'spAfterWeeks',\n"
		+ "                  DECODE(PLPC.CHARGERENTNORETURNPOOLAFTERWKS, CPB.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n"
		+ "                  'cmbChargeRentNotReturned',\n"
		+ "                  DECODE(PLPC.CHARGERENTNOTRETURNED, CPB.CHARGERENTNOTRETURNED, 1, 0),\n"
		+ "                  'spAfterDeprecCharge',\n"
		+ "                  DECODE(PLPC.PERCENTAGEAFTERDEPRECIATION, CPB.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n"
		+ "                  'cbInvoiceFrequencyRelatedRentPrice',\n"
		+ "                  DECODE(PLPC.INVOICEFREQRELATEDRENTPRICE, CPB.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n"
		+ "                  'cbInvWashBasedOnSoil',\n"
		+ "                  DECODE(PLPC.INVWASHBASEDONSOIL, CPB.INVWASHBASEDONSOILCOUNT, 1, 0),\n"
		+ "                  'cmbChargeWashesFor4',\n"
		+ "                  DECODE(PLPC.CHARGEWASHESPACK, CPB.CHARGEWASHESPACK, 1, 0),\n"
		+ "                  'cbReturnStockAllowed5',\n"
		+ "                  DECODE(PLPC.RETURNSTOCKALLOWED, CPB.RETURNSTOCKALLOWED, 1, 0),\n"
		+ "                  'cmbSeasonType',\n"
		+ "                  DECODE(PLPC.SEASONTYPE_ID, CPBA.SEASONTYPE_ID, 1, 0),\n"
		+ "                  'cmbSeasonalRent',\n"
		+ "                  DECODE(PLPC.SEASONALRENT, CPBA.SEASONALRENT, 1, 0),\n"
		+ "                  'cbChargeRentInactive',\n"
		+ "                  DECODE(PLPC.CHARGERENTINACTIVESEASON, CPBA.CHARGEWASHINACTIVESEASON, 1, 0),\n"
		+ "                  'cbrbSystematicReplacement',\n"
		+ "                  DECODE(PLPC.SRCMETHOD, CPBA.SRCMETHOD, 1, 0),\n"
		+ "                  'dfPercOfSoilCount',\n"
		+ "                  DECODE(PLPC.SRCPERCENTAGESOILCOUNT, CPBA.SRCPERCENTAGESOILCOUNT, 1, 0),\n"
		+ "                  'dfPercOfCircInv',\n"
		+ "                  DECODE(PLPC.SRCPERCENTAGEINVENTORY, CPBA.SRCPERCENTAGEINVENTORY, 1, 0),\n"
		+ "                  'dfPercOfBilledQty',\n"
		+ "                  DECODE(PLPC.SRCPERCENTAGEBILLEDQTY, CPBA.SRCPERCENTAGEBILLEDQTY, 1, 0),\n"
		+ "                  'cmbCalculateEvery',\n"
		+ "                  DECODE(PLPC.SRCFREQUENCY, CPBA.SRCFREQUENCY, 1, 0),\n"
		+ "                  'cbSRCChargeRent',\n"
		+ "                  DECODE(PLPC.SRCCHARGERENT, CPBA.SRCCHARGERENT, 1, 0),\n"
		+ "                  'cbShowFOCInv',\n"
		+ "                  DECODE(PLPC.SHOWFOCRENTONINVOICE, CPBA.SHOWFOCRENTONINVOICE, 1, 0),\n"
		+ "                  'cbResetRvUponReissue',\n"
		+ "                  DECODE(PLPC.RESETRVUPONREISSUE, CPBA.RESETRVUPONREISSUE, 1, 0),\n"
		+ "                  'cbDeliverReplaceQty',\n"
		+ "                  DECODE(PLPC.DELIVERREPLACEMENTQTY, CPBA.DELIVERREPLACEMENTQTY, 1, 0),\n"           
		+ "                 'cmbResidualValueScheme',\n"
		+ "                  DECODE(NVL(PLPC.RESIDUALVALUESCHEME_ID, 0), NVL(CPBA.RESIDUALVALUESCHEME_ID, 0), 1, 0),"
		+ "                  0)),\n"
		+ "       count(1)\n"
		+ "  from CONTRACTCUSTOMER          CC,\n"
		+ "       COMPLIANCYGROUPATTRIBUTES CGA,\n"
		+ "       CONTRACTATTRIBUTE         CA,\n"
		+ "       CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n"
		+ "       left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n"
		+ "       PRODUCTLISTPERCUSTOMER    PLPC,\n"
		+ "       CONTRACTPRODUCTPLPC       CPLPC\n"
		+ " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
		+ "   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
		+ "   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
		+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
		+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
		+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
		+ "   and CA.GROUPNUMBER = ?\n"
		+ "   and CC.CONTRACT_ID = ?\n"
		+ " group by CC.CUSTOMER_LINK_ID" + "\n";
		
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		stmt.setInt(index++, 10);//Billing group number
		stmt.setLong(index++, contractID);
		rs = stmt.executeQuery();
		while (rs.next())
		{
			DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
			index = 1;
			dto.setID(rs.getLong(index++));
			dto.setNumber(rs.getLong(index++));	
			dto.setName(rs.getString(index++));		
			// Compliant when the match sum equals count(1), so every compared row matched: 3
			// attributes over 2 product list entries give 6 rows, and one mismatch leaves 5 of 6
			// and marks the group false.
			int sumCompliancy = rs.getInt(index++);
			dto.setBillingGroup(sumCompliancy == rs.getInt(index));
			list.add(dto);
		}
		return list;
	} catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return null;
	}  finally {
		DbUtils.close(rs, stmt);
	}
}

@Override
public List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID)
	throws ServerArchipelException {
	// Same match counting as the billing check, for compliancy group 12 against the contract
	// product order and delivery settings; a customer is flagged compliant when every row matches.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try
		{
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n" +
					         "         (select C.CUSTOMERNUMBER \n" +
			                 "            from CUSTOMER C \n" +
			                 "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
			                 "         (select C.NAME \n" +
			                 "            from CUSTOMER C \n" +
			                 "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
			                 "         sum(DECODE(CA.INTERNALNAME, \n" +
			                 "                    'rbDelayedEvenExchange', \n" +
			                 "                    DECODE(PLPC.DELAYEDEVENEXCHANGE, CPOL.DELAYEDEVENEXCHANGE, 1, 0), \n" +
			                 "                    'cbDeeDeliveryFrequency', \n" +
			                 "                    DECODE(PLPC.DEEDELIVERYFREQUENCY, CPOL.DEEDELIVERYSCHEME, 1, 0),\n" +
			                 "                    'cbStraightEvenExchange', \n" +
			                 "                    DECODE(PLPC.STRAIGHTEVENEXCHANGE, CPOL.STRAIGHTEVENEXCHANGE, 1, 0), \n" +
			                 "                    'cbOrderViaWeb', \n" +
			                 "                    DECODE(PLPC.ORDERVIAWEB, CPOL.ORDERVIAWEB, 1, 0), \n" +
			                 "                    'cmbSoilCountMethod', \n" +
			                 "                    DECODE(PLPC.SOILCOUNTMETHOD, CPOL.SOILCOUNTMETHOD, 1, 0), \n" +
			                 "                    'cbCleanCounted', \n" +
			                 "                    DECODE(PLPC.CLEANCOUNT, CPOL.CLEANCOUNT, 1, 0), \n" +
			                 "                    'cbCodeUniquely', \n" +
			                 "                    DECODE(PLPC.CODEUNIQUELY, CPOL.CODEUNIQUELY, 1, 0), \n" +
			                 "                    'cbOnSiteInventoryCount', \n" +
			                 "                    DECODE(PLPC.ONSITEINVENTORYCOUNT, CPOL.ONSITEINVENTORYCOUNT, 1, 0), \n" +
			                 "                    'cbAutomaticSales', \n" +
			                 "                    DECODE(PLPC.AUTOMATICSALES, CPOL.AUTOMATICSALES, 1, 0), \n" +
			                 "                    'cbCustomerRelated', \n" +
			                 "                    DECODE(PLPC.CUSTOMERRELATED, CPOL.CUSTOMERRELATED, 1, 0), \n" +
			                 "                    'cbAutoReplAfterLifeTime', \n" +
			                 "                    DECODE(PLPC.AUTOREPLAFTERLIFETIME, CPOL.AUTOREPLAFTERLIFETIME, 1, 0), \n" +
			                 "                    'cmbAllowReturnToStock', \n" +
			                 "                    DECODE(PLPC.ALLOWRETURNTOSTOCK, CPOL.ALLOWRETURNTOSTOCK, 1, 0), \n" +
			                 "                    'cmbRaggedItemAction', \n" +
			                 "                    DECODE(PLPC.RAGGEDITEMACTION, CPOL.RAGGEDITEMACTION, 1, 0), \n" +
			                 "                    0)), \n" +
			                 "         count(1) \n" +
			                 "    from CONTRACTCUSTOMER          CC, \n" +
			                 "         COMPLIANCYGROUPATTRIBUTES CGA, \n" +
			                 "         CONTRACTATTRIBUTE         CA, \n" +
			    	         "         CONTRACTPRODUCT           CP \n" +
			    	         "    left outer join CONTRACTPRODUCTORDERDELIVERY CPOL \n" +
			    	         "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n" +
			    	         "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n" +
			    	         "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" +
			    	         "     and CGA.CONTRACT_ID = CC.CONTRACT_ID \n" +
			    	         "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n" +
			    	         "     and CP.CONTRACT_ID = CC.CONTRACT_ID \n" +
			    	         "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
			    	         "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" +
			    	         "     and CA.GROUPNUMBER = ? \n" +
			    	         "     and CC.CONTRACT_ID = ? \n" +
			    	         "   group by CC.CUSTOMER_LINK_ID \n";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setInt(index++, 12);//Order/Delivery group number
				stmt.setLong(index++, contractID);
			    rs = stmt.executeQuery();
				while(rs.next())
				{
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					index = 1;
					dto.setID(rs.getLong(index++));
					dto.setNumber(rs.getLong(index++));	
					dto.setName(rs.getString(index++));		
					int sumCompliancy = rs.getInt(index++);
					dto.setLogisticsgGroup(sumCompliancy == rs.getInt(index));	
					list.add(dto);
				}
				return list;
		 } catch (Exception e){
				ExceptionHandlerServer.handle(e);
				return null;
		}finally{
				DbUtils.close(rs, stmt);
		}
	}

@Override
public List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID)
	throws ServerArchipelException {
	// Same counting for group 13 against the contract product miscellaneous settings: custom code
	// and description, EAN and NAN numbers, sales employees, commission, purchase order
	// references, gain and lost reasons and remark.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try
		{
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID, \n" +
			                "        (select C.CUSTOMERNUMBER \n" +
			                "           from CUSTOMER C \n" +
			                "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
			                "        (select C.NAME \n" +
			                "           from CUSTOMER C \n" +
			                "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
			                "        sum(DECODE(CA.INTERNALNAME, \n" +
			                "                   'txtCode', \n" +
			                "                   DECODE(PLPC.CUSTOMCODE, CPM.CUSTOMCODE, 1, 0), \n" +
			                "                   'txtDescription', \n" +
			                "                   DECODE(PLPC.CUSTOMDESCRIPTION, CPM.CUSTOMDESCRIPTION, 1, 0), \n" +
			                "                   'dfEANNumber', \n" +
			                "                   DECODE(PLPC.EANNUMBER, CPM.EANNUMBER, 1, 0), \n" +
			                "                   'txtNANNumber', \n" +
			                "                   DECODE(PLPC.NANNUMBER, CPM.NANNUMBER, 1, 0), \n" +
			                "                   'srfSalesPerson', \n" +
			                "                   DECODE(PLPC.SALESEMPLOYEE_ID, CPM.SALESEMPLOYEE_ID, 1, 0), \n" +
			                "                   'srfSalesEmployee2', \n" +
			                "                   DECODE(PLPC.SALESEMPLOYEE2_ID, CPM.SALESEMPLOYEE2_ID, 1, 0), \n" +
			                "                   'cbCommissionPayable', \n" +
			                "                   DECODE(PLPC.COMMISSIONPAYABLE, CPM.COMMISSIONPAYABLE, 1, 0), \n" +
			                "                   'cmbPurchaseOrderNumber', \n" +
			                "                   DECODE(PLPC.CONTRACTPURCHASEORDER_ID, CPM.CONTRACTPURCHASEORDER_ID, 1, 0), \n" +
			                "                   'cmbPurchaseOrderLine', \n" +
			                "                   DECODE(PLPC.CONTRACTPURCHASEORDERLINE_ID, CPM.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n" +
			                "                   'cmbGainReason', \n" +
			                "                   DECODE(PLPC.GAINREASON_ID, CPM.GAINREASON_ID, 1, 0), \n" +
			                "                   'cmbGainCompetitor', \n" +
			                "                   DECODE(PLPC.GAINCOMPETITOR_ID, CPM.GAINCOMPETITOR_ID, 1, 0), \n" +
			                "                   'cmbLostReason', \n" +
			                "                   DECODE(PLPC.LOSTREASON_ID, CPM.LOSTREASON_ID, 1, 0), \n" +
			                "                   'cmbLostCompetitor', \n" +
			                "                   DECODE(PLPC.LOSTCOMPETITOR_ID, CPM.LOSTCOMPETITOR_ID, 1, 0), \n" +
			                "                   'txtRemark', \n" +
			                "                   DECODE(PLPC.REMARK, CPM.REMARK, 1, 0), \n" +
			                "                   0)), \n" +
			                "        count(1) \n" +
			                "   from CONTRACTCUSTOMER          CC, \n" +
			                "        COMPLIANCYGROUPATTRIBUTES CGA, \n" +
			                "        CONTRACTATTRIBUTE         CA, \n" +
			                "        CONTRACTPRODUCT           CP \n" +
			                "   left outer join CONTRACTPRODUCTMISCELLANEOUS CPM \n" +
			                "     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n" +
			                "  PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n" +
			                "  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" +
			                "    and CGA.CONTRACT_ID = CC.CONTRACT_ID \n" +
			                "    and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n" +
			                "    and CP.CONTRACT_ID = CC.CONTRACT_ID \n" +
			                "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
			                "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" +
			                "    and CA.GROUPNUMBER = ? \n" +
			                "    and CC.CONTRACT_ID = ? \n" +
			                "  group by CC.CUSTOMER_LINK_ID \n";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 13);//Miscellaneous group number
			stmt.setLong(index++, contractID);
		    rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				index = 1;
				dto.setID(rs.getLong(index++));
				dto.setNumber(rs.getLong(index++));	
				dto.setName(rs.getString(index++));		
				int sumCompliancy = rs.getInt(index++);
				dto.setMiscellaneousGroup(sumCompliancy == rs.getInt(index));	
				list.add(dto);
			}
			return list;
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long contractID) throws ServerArchipelException
	{
		// Per customer, compares five budget protection fields of each product list entry with the
		// contract product's; the inner sum is 5 only when all five match, giving 1 for that row.
		// It also counts rows with a customer-specific budget protection price and the customer's
		// price list assignments of the type bound below. Unlike the attribute checks it does not
		// read COMPLIANCYGROUPATTRIBUTES.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try
		{
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, " + 
					" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
					" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, "+
					"sum(DECODE( " +
					"     DECODE(PLPCBP.MMPSPECIFICPERCENTAGE, CPBP.MMPSPECIFICPERCENTAGE, 1, 0) " + 
					"    +DECODE(PLPCBP.GARMENTSETUP, CPBP.GARMENTSETUP, 1, 0) " + 
					"    +DECODE(PLPCBP.GARMENTMAINTENANCE, CPBP.GARMENTMAINTENANCE, 1, 0) " + 
					"    +DECODE(PLPCBP.GARMENTLOSS, CPBP.GARMENTLOSS, 1, 0) " + 
					"    +DECODE(PLPCBP.GARMENTREPAIR, CPBP.GARMENTREPAIR, 1, 0) " + 
					"    , 5, 1, 0)), " + 
					"    count(1), " + 
					"    count(CBPP.PRICE), " + 
					"    count(PRLPC.PRICELISTPERCUSTOMER_ID) from CONTRACTCUSTOMER            CC, " + 
					"     CONTRACTPRODUCTPLPC         CPLPC, " + 
					"     CONTRACTPRODUCTBGPROTECTION CPBP, " + 
					"     PRODUCTLISTPERCUSTOMER      PLPC " + 
					"     left outer join PRICELISTPERCUSTOMER PRLPC " + 
					"          on PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID " + 
					"         and PRLPC.PRICETYPE = ? " + 
					"    left outer join CUSTOMERBGPROTECTIONPRICE CBPP  "+
					"					on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID  "+
					"					and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID "+
					"					and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  "+
					"			left outer join PLPCBUDGETPROTECTION PLPCBP  "+
					"			on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  "+
					"where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID " + 
					"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " + 
					"		and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " + 
					"		and CC.CONTRACT_ID = ? " + 
					"group by CC.CUSTOMER_LINK_ID";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 9);	// price list type
			stmt.setLong(2, contractID);
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				int i=1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerBGPrices = rs.getInt(i++);
				int countPricelists = rs.getInt(i);
				
				// Compliant only when every row matched, at least one such price list assignment
				// exists and no customer-specific price exists: 4 of 4 rows matching with 2
				// assignments and 0 prices gives true, the same with 1 price gives false.
				dto.setBudgetProtectionGroup(
						sumCompliancy == countCompliancy ? 
								(countPricelists > 0 ? customerBGPrices == 0 : false) : false);
				list.add(dto);
			}
			return list;
		}
		catch (SQLException se)
		{
			ExceptionHandlerServer.handle(se);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long contractID) throws ServerArchipelException
	{
		// Per customer, counts product list entries whose image care value equals the contract
		// product's and the entries that have a customer image care price; compliant when every
		// entry matches and no such price exists.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try
		{ 
		String sqlStatement = " select CC.CUSTOMER_LINK_ID, " + 
				" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
				" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
				" sum(DECODE(PLPC.IMAGECARE, CPIC.IMAGECARE, 1, 0)), " + 
				" count(1), " + 
				" count(CICP.PRICE) " + 
				" from CONTRACTCUSTOMER          CC, " + 
				"      CONTRACTPRODUCTPLPC       CPLPC, " + 
				"      CONTRACTPRODUCTIMAGECARE CPIC, " + 
				"      PRODUCTLISTPERCUSTOMER    PLPC " + 
				"      left outer join CUSTOMERIMAGECAREPRICE CICP" + 
				"                 on CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID" + 
				"                 and CICP.PRODUCT_ID = PLPC.PRODUCT_ID" + 
				"                 and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " + 
				" where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " + 
				" and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " + 
				" and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " + 
				" and CC.CONTRACT_ID = ? " + 
				" group by CC.CUSTOMER_LINK_ID";
		
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, contractID);
		rs = stmt.executeQuery();
		
		while (rs.next())
		{
			int i=1;
			DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
			dto.setID(rs.getLong(i++));
			dto.setNumber(rs.getLong(i++));
			dto.setName(rs.getString(i++));
			int sumCompliancy = rs.getInt(i++);
			int countCompliancy = rs.getInt(i++);
			int customerImageCarePrices = rs.getInt(i);
			
			dto.setImageCareProtectionGroup(sumCompliancy == countCompliancy ? (customerImageCarePrices == 0) : false);
			list.add(dto);
		}
			return list;
		}
		catch (SQLException se)
		{
			ExceptionHandlerServer.handle(se);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException 
	{
		// Billing check for one contract product instead of the whole contract: same attribute
		// list and counting as the contract-wide check, but only for group 10 attributes with
		// sequence number above 0 and at most 18. Attributes above 18 are covered by
		// getCustomerAddBillingCompliancyForContractProduct.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		
		try
		{
			String sqlStatement = " select CC.CUSTOMER_LINK_ID,\n" +
					"       (select C.CUSTOMERNUMBER\n" + 
					"          from CUSTOMER C\n" + 
					"         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n" + 
					"       (select C.NAME\n" + 
					"          from CUSTOMER C\n" + 
					"         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\n" + 
					"       sum(DECODE(CA.INTERNALNAME,\n" + 
					"                  'cmbBillingMethod',\n" + 
					"                  DECODE(PLPC.BILLINGMETHOD, CPB.BILLINGMETHOD, 1, 0),\n" + 
					"                  'rbChangesPerWeek',\n" + 
					"                  DECODE(PLPC.CHANGESPERWEEK, CPB.CHANGESPERWEEK, 1, 0),\n" + 
					"                  'cbChargeOveruse1',\n" + 
					"                  DECODE(PLPC.CHARGEOVERUSE, CPB.CHARGEOVERUSE, 1, 0),\n" + 
					"                  'cbDelFreqRelatedPricing',\n" + 
					"                  DECODE(PLPC.RENTPRICEPERFREQUENCY,\n" + 
					"                         CPB.RENTPRICEPERFREQUENCY,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'cbChargeWashesOnlyCOG',\n" + 
					"                  DECODE(PLPC.CHARGEWASHESONLYFORCOG,\n" + 
					"                         CPB.CHARGEWASHESONLYFORCOG,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'btnGroupInvBillingType',\n" + 
					"                  DECODE(PLPC.INVENTORYBILLINGTYPE,\n" + 
					"                         nvl(CPB.INVENTORYBILLINGTYPE, 0),\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'rbMinTurnArround',\n" + 
					"                  DECODE(PLPC.MINIMUMTURNAROUND, CPB.MINIMUMTURNAROUND, 1, 0),\n" + 
					"                  'cmbCalcRentEvery',\n" + 
					"                  DECODE(PLPC.MINIMUMFREQUENCY, CPB.MINIMUMFREQUENCY, 1, 0),\n" + 
					"                  'cbChargeLossForPool',\n" + 
					"                  DECODE(PLPC.CHARGELOSSFORPOOL,\n" + 
					"                         CPB.CHARGELOSSFORPOOL_YN,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'spAfterDays',\n" + 
					"                  DECODE(PLPC.CHARGELOSSUNIQUEPOOLDAYS,\n" + 
					"                         CPB.CHARGELOSSUNIQUEPOOLDAYS,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'rbPriceUsage',\n" + 
					"                  DECODE(PLPC.PRICEUSAGE, CPB.PRICEUSAGE, 1, 0),\n" + 
					"                  'spAfterWeeks',\n" + 
					"                  DECODE(PLPC.CHARGERENTNORETURNPOOLAFTERWKS,\n" + 
					"                         CPB.CHARGERENTNORETURNPOOLAFTERWKS,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'cmbChargeRentNotReturned',\n" + 
					"                  DECODE(PLPC.CHARGERENTNOTRETURNED,\n" + 
					"                         CPB.CHARGERENTNOTRETURNED,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'spAfterDeprecCharge',\n" + 
					"                  DECODE(PLPC.PERCENTAGEAFTERDEPRECIATION,\n" + 
					"                         CPB.PERCENTAGEAFTERDEPRECIATION,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'cbInvoiceFrequencyRelatedRentPrice',\n" + 
					"                  DECODE(PLPC.INVOICEFREQRELATEDRENTPRICE,\n" + 
					"                         CPB.INVOICEFREQRELATEDRENTPRICE,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'cbInvWashBasedOnSoil',\n" + 
					"                  DECODE(PLPC.INVWASHBASEDONSOIL,\n" + 
					"                         CPB.INVWASHBASEDONSOILCOUNT,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  'cmbChargeWashesFor4',\n" + 
					"                  DECODE(PLPC.CHARGEWASHESPACK, CPB.CHARGEWASHESPACK, 1, 0),\n" + 
					"                  'cbReturnStockAllowed5',\n" + 
					"                  DECODE(PLPC.RETURNSTOCKALLOWED,\n" + 
					"                         CPB.RETURNSTOCKALLOWED,\n" + 
					"                         1,\n" + 
					"                         0),\n" + 
					"                  0)),\n" + 
					"       count(1)\n" + 
					"  from CONTRACTCUSTOMER          CC,\n" + 
					"       COMPLIANCYGROUPATTRIBUTES CGA,\n" + 
					"       CONTRACTATTRIBUTE         CA,\n" + 
					"       CONTRACTPRODUCT           CP\n" + 
					"  left outer join CONTRACTPRODUCTBILLING CPB\n" + 
					"    on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" + 
					" ,PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" + 
					" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" + 
					"   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					"   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" + 
					"   and CP.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
					"   and CA.GROUPNUMBER = ? \n" + 
					"   and CP.CONTRACTPRODUCT_ID = ?\n" + 
					"   and CA.SEQUENCENUMBER > ?\n" + 
					"   and CA.SEQUENCENUMBER <= ? \n" + 
					" group by CC.CUSTOMER_LINK_ID";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 10);	// compliancy group number
			stmt.setLong(index++, contractProductID);
			
			// attribute sequence number range: lower bound exclusive, upper bound inclusive
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 18);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i=1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);

				dto.setBillingGroup(sumCompliancy == rs.getInt(i)); 
				list.add(dto);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return list;
	}
	
	
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(long contractProductID) throws ServerArchipelException 
	{
		// Order and delivery check for one contract product, with the same attributes and counting
		// as the contract-wide logistics check.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		
		
		try
		{
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n" + 
					"         (select C.CUSTOMERNUMBER \n" + 
					"            from CUSTOMER C \n" + 
					"           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
					"         (select C.NAME \n" + 
					"            from CUSTOMER C \n" + 
					"           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
					"         sum(DECODE(CA.INTERNALNAME, \n" + 
					"                    'rbDelayedEvenExchange', \n" + 
					"                    DECODE(PLPC.DELAYEDEVENEXCHANGE, CPOL.DELAYEDEVENEXCHANGE, 1, 0), \n" + 
					"                    'cbDeeDeliveryFrequency', \n" + 
					"                    DECODE(PLPC.Deedeliveryfrequency, cpol.DEEDELIVERYSCHEME, 1, 0),\n" + 
					"                    'cbStraightEvenExchange', \n" + 
					"                    DECODE(PLPC.STRAIGHTEVENEXCHANGE, CPOL.STRAIGHTEVENEXCHANGE, 1, 0), \n" + 
					"                    'cbOrderViaWeb', \n" + 
					"                    DECODE(PLPC.ORDERVIAWEB, CPOL.ORDERVIAWEB, 1, 0), \n" + 
					"                    'cmbSoilCountMethod', \n" + 
					"                    DECODE(PLPC.SOILCOUNTMETHOD, CPOL.SOILCOUNTMETHOD, 1, 0), \n" + 
					"                    'cbCleanCounted', \n" + 
					"                    DECODE(PLPC.CLEANCOUNT, CPOL.CLEANCOUNT, 1, 0), \n" + 
					"                    'cbCodeUniquely', \n" + 
					"                    DECODE(PLPC.CODEUNIQUELY, CPOL.CODEUNIQUELY, 1, 0), \n" + 
					"                    'cbOnSiteInventoryCount', \n" + 
					"                    DECODE(PLPC.ONSITEINVENTORYCOUNT, CPOL.ONSITEINVENTORYCOUNT, 1, 0), \n" + 
					"                    'cbAutomaticSales', \n" + 
					"                    DECODE(PLPC.AUTOMATICSALES, CPOL.AUTOMATICSALES, 1, 0), \n" + 
					"                    'cbCustomerRelated', \n" + 
					"                    DECODE(PLPC.CUSTOMERRELATED, CPOL.CUSTOMERRELATED, 1, 0), \n" + 
					"                    'cbAutoReplAfterLifeTime', \n" + 
					"                    DECODE(PLPC.AUTOREPLAFTERLIFETIME, CPOL.AUTOREPLAFTERLIFETIME, 1, 0), \n" + 
					"                    'cmbAllowReturnToStock', \n" + 
					"                    DECODE(PLPC.ALLOWRETURNTOSTOCK, CPOL.ALLOWRETURNTOSTOCK, 1, 0), \n" + 
					"                    'cmbRaggedItemAction', \n" + 
					"                    DECODE(PLPC.RAGGEDITEMACTION, CPOL.RAGGEDITEMACTION, 1, 0), \n" + 
					"                    0)), \n" + 
					"         count(1) \n" + 
					"    from CONTRACTCUSTOMER          CC, \n" + 
					"         COMPLIANCYGROUPATTRIBUTES CGA, \n" + 
					"         CONTRACTATTRIBUTE         CA, \n" + 
					"         CONTRACTPRODUCT           CP \n" + 
					"    left outer join CONTRACTPRODUCTORDERDELIVERY CPOL \n" + 
					"      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n" + 
					"   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n" + 
					"   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
					"     and CGA.CONTRACT_ID = CC.CONTRACT_ID \n" + 
					"     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n" + 
					"     and CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
					"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + 
					"     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" + 
					"     and CA.GROUPNUMBER = ? \n" + 
					"     and CP.CONTRACTPRODUCT_ID = ? \n" + 
					"   group by CC.CUSTOMER_LINK_ID \n";
	
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 12);	// compliancy group number
			stmt.setLong(index++, contractProductID);
			
			rs = stmt.executeQuery();

			while (rs.next())
			{
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				
				int i=1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				dto.setLogisticsgGroup(sumCompliancy == rs.getInt(i));
				
				list.add(dto);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(final long contractProductID) throws ServerArchipelException {
		// Miscellaneous check for one contract product, with the same attributes and counting as
		// the contract-wide miscellaneous check.
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		List<DTOCustomerContractCompliancy> list= new ArrayList<>();

		try {
			String sqlStatement=
					"  select CC.CUSTOMER_LINK_ID, \n" + 
					"        (select C.CUSTOMERNUMBER \n" + 
					"           from CUSTOMER C \n" + 
					"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
					"        (select C.NAME \n" + 
					"           from CUSTOMER C \n" + 
					"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
					"        sum(DECODE(CA.INTERNALNAME, \n" + 
					"                   'txtCode', \n" + 
					"                   DECODE(PLPC.CUSTOMCODE, CPM.CUSTOMCODE, 1, 0), \n" + 
					"                   'txtDescription', \n" + 
					"                   DECODE(PLPC.CUSTOMDESCRIPTION, CPM.CUSTOMDESCRIPTION, 1, 0), \n" + 
					"                   'dfEANNumber', \n" + 
					"                   DECODE(PLPC.EANNUMBER, CPM.EANNUMBER, 1, 0), \n" + 
					"                   'txtNANNumber', \n" + 
					"                   DECODE(PLPC.NANNUMBER, CPM.NANNUMBER, 1, 0), \n" + 
					"                   'srfSalesPerson', \n" + 
					"                   DECODE(PLPC.SALESEMPLOYEE_ID, CPM.SALESEMPLOYEE_ID, 1, 0), \n" + 
					"                   'srfSalesEmployee2', \n" + 
					"                   DECODE(PLPC.SALESEMPLOYEE2_ID, CPM.SALESEMPLOYEE2_ID, 1, 0), \n" + 
					"                   'cbCommissionPayable', \n" + 
					"                   DECODE(PLPC.COMMISSIONPAYABLE, CPM.COMMISSIONPAYABLE, 1, 0), \n" + 
					"                   'cmbPurchaseOrderNumber', \n" + 
					"                   DECODE(PLPC.CONTRACTPURCHASEORDER_ID, CPM.CONTRACTPURCHASEORDER_ID, 1, 0), \n" + 
					"                   'cmbPurchaseOrderLine', \n" + 
					"                   DECODE(PLPC.CONTRACTPURCHASEORDERLINE_ID, CPM.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n" + 
					"                   'cmbGainReason', \n" + 
					"                   DECODE(PLPC.GAINREASON_ID, CPM.GAINREASON_ID, 1, 0), \n" + 
					"                   'cmbGainCompetitor', \n" + 
					"                   DECODE(PLPC.GAINCOMPETITOR_ID, CPM.GAINCOMPETITOR_ID, 1, 0), \n" + 
					"                   'cmbLostReason', \n" + 
					"                   DECODE(PLPC.LOSTREASON_ID, CPM.LOSTREASON_ID, 1, 0), \n" + 
					"                   'cmbLostCompetitor', \n" + 
					"                   DECODE(PLPC.LOSTCOMPETITOR_ID, CPM.LOSTCOMPETITOR_ID, 1, 0), \n" + 
					"                   'txtRemark', \n" + 
					"                   DECODE(PLPC.REMARK, CPM.REMARK, 1, 0), \n" + 
					"                   0)), \n" + 
					"        count(1) \n" + 
					"   from CONTRACTCUSTOMER          CC, \n" + 
					"        COMPLIANCYGROUPATTRIBUTES CGA, \n" + 
					"        CONTRACTATTRIBUTE         CA, \n" + 
					"        CONTRACTPRODUCT           CP \n" + 
					"   left outer join CONTRACTPRODUCTMISCELLANEOUS CPM \n" + 
					"     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n" + 
					"  PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n" + 
					"  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
					"    and CGA.CONTRACT_ID = CC.CONTRACT_ID \n" + 
					"    and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n" + 
					"    and CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
					"    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + 
					"    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" + 
					"    and CA.GROUPNUMBER = ? \n" + 
					"    and CP.CONTRACTPRODUCT_ID = ? \n" + 
					"  group by CC.CUSTOMER_LINK_ID \n";

			stmt= con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++,13);
			stmt.setLong(index++,contractProductID);

			rs= stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto= new DTOCustomerContractCompliancy();
				int i =1;
				dto.setID(rs.getLong(i++)); 
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy =rs.getInt(i++);
				dto.setMiscellaneousGroup(sumCompliancy == rs.getInt(i));
				list.add(dto);
			}
			return list;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(final long contractProductID) throws ServerArchipelException {
		// Image care check for one contract product, filtered on CPLPC.CONTRACTPRODUCT_ID; the
		// result goes to the DTO's plpc image care field.
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		List<DTOCustomerContractCompliancy> list= new ArrayList<>();
		try {
			String sqlStatement= 
					" select CC.CUSTOMER_LINK_ID, " + 
							" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
							" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
							" sum(DECODE(PLPC.IMAGECARE, CPIC.IMAGECARE, 1, 0)), " + 
							" count(1), " + 
							" count(CICP.PRICE) " + 
							" from CONTRACTCUSTOMER          CC, " + 
							"      CONTRACTPRODUCTPLPC       CPLPC, " + 
							"      CONTRACTPRODUCTIMAGECARE  CPIC, " + 
							"      PRODUCTLISTPERCUSTOMER    PLPC " + 
							"      left outer join CUSTOMERIMAGECAREPRICE CICP " +
							"                 on CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
							"                 and CICP.PRODUCT_ID = PLPC.PRODUCT_ID " +
							"                 and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID "+
							" where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " + 
							" and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " + 
							" and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " + 
							" and CPLPC.CONTRACTPRODUCT_ID = ? " + 
							" group by CC.CUSTOMER_LINK_ID";

			stmt= con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractProductID);
			rs= stmt.executeQuery();

			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto= new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++)); 
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerImageCarePrices = rs.getInt(i);
				dto.setPlpcImageCareField(sumCompliancy == countCompliancy? customerImageCarePrices ==0: false);
				list.add(dto);
			}
			return list;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(final long contractProductID) throws ServerArchipelException {
		// Budget protection check for one contract product. Unlike the contract-wide version it
		// counts no price list assignments, so compliance needs only all rows to match and no
		// customer-specific price.
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		List<DTOCustomerContractCompliancy> list= new ArrayList<>();
		try {
			String sqlStatement= " select CC.CUSTOMER_LINK_ID, " +
					" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
					" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
					"sum(DECODE(" +
					"      DECODE(PLPCBP.MMPSPECIFICPERCENTAGE, CPBP.MMPSPECIFICPERCENTAGE, 1, 0)+" +
					"      DECODE(PLPCBP.GARMENTSETUP, CPBP.GARMENTSETUP, 1, 0)+" +
					"      DECODE(PLPCBP.GARMENTMAINTENANCE, CPBP.GARMENTMAINTENANCE, 1, 0)+" +
					"      DECODE(PLPCBP.GARMENTLOSS, CPBP.GARMENTLOSS, 1, 0)+" +
					"      DECODE(PLPCBP.GARMENTREPAIR, CPBP.GARMENTREPAIR, 1, 0)," +
					"      5, 1, 0))," + 
					"      count(1),"+
					"      count(CBPP.PRICE) " +
					" from CONTRACTCUSTOMER            CC," +
					"       CONTRACTPRODUCTPLPC         CPLPC," +
					"       CONTRACTPRODUCTBGPROTECTION CPBP," +
					"       PRODUCTLISTPERCUSTOMER      PLPC" +
					"       left outer join CUSTOMERBGPROTECTIONPRICE CBPP  " +
					"\t\t\t\t\ton CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID  " +
					"\t\t\t\t\tand CBPP.PRODUCT_ID = PLPC.PRODUCT_ID "+
					"\t\t\t\t\tand CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  " +
					"\t\t\tleft outer join PLPCBUDGETPROTECTION PLPCBP  " +
					"\t\t\ton PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
					" where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID " +
					"      and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID   "+
					"\t\tand CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID   " +
					"\t\tand CPLPC.CONTRACTPRODUCT_ID = ? "+
					" group by CC.CUSTOMER_LINK_ID";

			stmt= con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractProductID);
			rs= stmt.executeQuery();

			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto= new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++)); 
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerBGPrices = rs.getInt(i);
				dto.setPlpcBudgetProtectionField(sumCompliancy == countCompliancy? customerBGPrices ==0: false);
				list.add(dto);
			}
			return list;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(final long contractProductID) throws ServerArchipelException {
		// Additional billing attributes of group 10 with sequence number above 18 (seasons,
		// systematic replacement, invoice display, residual value scheme) for one contract
		// product. Residual value scheme IDs are compared without NVL, so NULL on one side and 0
		// on the other do not match here, while the contract-wide query maps NULL to 0.
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		List<DTOCustomerContractCompliancy> list= new ArrayList<>();

		try{
			String sqlStatement=
					"  select CC.CUSTOMER_LINK_ID,\n"
							+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
							+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
							+ "       sum(DECODE(CA.INTERNALNAME,\n"
							+ "                  'cmbSeasonType',\n"
							+ "                  DECODE(PLPC.SEASONTYPE_ID, CPBA.SEASONTYPE_ID, 1, 0),\n"
							+ "                  'cmbSeasonalRent',\n"
							+ "                  DECODE(PLPC.SEASONALRENT, CPBA.SEASONALRENT, 1, 0),\n"
							+ "                  'cbChargeRentInactive',\n"
							+ "                  DECODE(PLPC.CHARGERENTINACTIVESEASON, CPBA.CHARGEWASHINACTIVESEASON, 1, 0),\n"
							+ "                  'cbrbSystematicReplacement',\n"
							+ "                  DECODE(PLPC.SRCMETHOD, CPBA.SRCMETHOD, 1, 0),\n"
							+ "                  'dfPercOfSoilCount',\n"
							+ "                  DECODE(PLPC.SRCPERCENTAGESOILCOUNT, CPBA.SRCPERCENTAGESOILCOUNT, 1, 0),\n"
							+ "                  'dfPercOfCircInv',\n"
							+ "                  DECODE(PLPC.SRCPERCENTAGEINVENTORY, CPBA.SRCPERCENTAGEINVENTORY, 1, 0),\n"
							+ "                  'dfPercOfBilledQty',\n"
							+ "                  DECODE(PLPC.SRCPERCENTAGEBILLEDQTY, CPBA.SRCPERCENTAGEBILLEDQTY, 1, 0),\n"
							+ "                  'cmbCalculateEvery',\n"
							+ "                  DECODE(PLPC.SRCFREQUENCY, CPBA.SRCFREQUENCY, 1, 0),\n"
							+ "                  'cbSRCChargeRent',\n"
							+ "                  DECODE(PLPC.SRCCHARGERENT, CPBA.SRCCHARGERENT, 1, 0),\n"
							+ "                  'cbShowFOCInv',\n"
							+ "                  DECODE(PLPC.SHOWFOCRENTONINVOICE, CPBA.SHOWFOCRENTONINVOICE, 1, 0),\n"
							+ "                  'cbResetRvUponReissue',\n"
							+ "                  DECODE(PLPC.RESETRVUPONREISSUE, CPBA.RESETRVUPONREISSUE, 1, 0),\n"
							+ "                  'cbDeliverReplaceQty',\n"
							+ "                  DECODE(PLPC.DELIVERREPLACEMENTQTY, CPBA.DELIVERREPLACEMENTQTY, 1, 0),\n"
							+ " \t\t\t\t\t\t\t\t 'cmbResidualValueScheme', \n"
							+ "                  DECODE(PLPC.RESIDUALVALUESCHEME_ID, CPBA.RESIDUALVALUESCHEME_ID, 1, 0), \n"
							+ "                  0)),\n"
							+ "       count(1)\n"
							+ "  from CONTRACTCUSTOMER          CC,\n"
							+ "       COMPLIANCYGROUPATTRIBUTES CGA,\n"
							+ "       CONTRACTATTRIBUTE         CA,\n"
							+ "       CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n"
							+ "       left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n"
							+ "       PRODUCTLISTPERCUSTOMER    PLPC,\n"
							+ "       CONTRACTPRODUCTPLPC       CPLPC\n"
							+ " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
							+ "   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
							+ "   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
							+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
							+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
							+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
							+ "   and CA.GROUPNUMBER = ?\n"
							+ "   and CP.CONTRACTPRODUCT_ID = ?\n"
							+ "   and CA.SEQUENCENUMBER > ? "
							+ " group by CC.CUSTOMER_LINK_ID\n";

			stmt= con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++,10);
			stmt.setLong(index++,contractProductID);
			// 18 is the exclusive lower bound of sequence numbers, the counterpart of the
			// inclusive upper bound in getCustomerBillingCompliancyForContractProduct.
			stmt.setInt(index++,18);

			rs= stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto= new DTOCustomerContractCompliancy();
				int i =1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy =rs.getInt(i++);
				dto.setBillingGroup(sumCompliancy == rs.getInt(i));
				list.add(dto);
			}
			return list;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Links of the contract running today whose customer has at least one delivery day and no
	 * product list entry yet for the contract product, optionally only links with a brand of that
	 * product, ordered by customer number. Returns null when the handler returns after an error.
	 */
	@Override
	public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(long contractID,long contractProductID, boolean restrictToCustomersWithBrands) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		ArrayList<ContractCustomer> contractCustomers= new ArrayList<>();
		Date currentDate = new Date(System.currentTimeMillis());

		try {
			String sqlStatement= new StringBuilder("select CC.CONTRACTCUSTOMER_ID, " +
					"\t\t\t\tCC.CUSTOMER_LINK_ID,  " +
					"\t\t\t(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,  " +
					"\t\t\t(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),  " +
					"\t\t\tCC.ENDDATE, " +
					"\t\t\t\tCC.STARTDATE ")
					.append(getPartialSQLForAddContractProdToCust(restrictToCustomersWithBrands))
					.toString();
			sqlStatement += "\torder by CUSTOMERNUMBER";
			stmt= con.prepareStatement(sqlStatement);

			int index =1;
			// Binding order follows getPartialSQLForAddContractProdToCust: contract, today twice,
			// contract product, and the contract product again only when the brand restriction was
			// appended.
			stmt.setLong(index++,contractID);
			stmt.setDate(index++,currentDate);
			stmt.setDate(index++,currentDate);
			stmt.setLong(index++,contractProductID);
			if(restrictToCustomersWithBrands){
				stmt.setLong(index++,contractProductID);
			}

			rs= stmt.executeQuery();
			while (rs.next()) {
				index =1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers; 
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean allowNonContractProductsForSpecificCustomer(long customerID) throws ServerArchipelException {
		// Reads the ALLOWNONCONTRACTPRODUCTS flag of a contract linked to the customer. With no
		// link the answer is true; with links the first row decides, and as the query has no ORDER
		// BY or date filter, which link comes first is up to the database. Any value other than
		// "Y" gives false.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result =  true;
		try{
			String sqlStatement = "select C.ALLOWNONCONTRACTPRODUCTS \n"
								+ "              from CONTRACTCUSTOMER CC, CONTRACT C\n"
								+ "  where CC. CUSTOMER_LINK_ID = ?\n"
								+ "         and C.CONTRACT_ID = CC.CONTRACT_ID\n ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			result = true;
			if (rs.next()){
				String allowNonProduct = rs.getString(1);
				result = "Y".equals(allowNonProduct);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);		
		}finally{
			DbUtils.close(rs,stmt);
		}
		return result;
	}
	@Override
	public boolean existContractsLinkedToCustomer(long customerID) throws ServerArchipelException {
		// True when the customer has any link, ended or not; false also after a handled error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result =  false;
		try{
			String sqlStatement = "select 1\n"
								+ "              from CONTRACTCUSTOMER CC\n"
								+ "  where CC.CUSTOMER_LINK_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			result = rs.next();
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return result;
	}
	@Override
	public boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException {
		// True when the contract has any link, ended or not; false also after a handled error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result =  false;
		try{
			String sqlStatement = "select 1\n"
								+ "  from CONTRACTCUSTOMER CC\n"
								+ "  where CC.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractId);
			rs = stmt.executeQuery();
			result = rs.next();
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return result;
	}
	@Override
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractID, long currencyID, long nationalAccountID,
			long chainID, String customerName, long customerNumber) throws ServerArchipelException{
		// Candidates for a primary contract: customers with contract usage 1 whose default
		// business unit belongs to the session user's group, not in another active category 3
		// contract and not in an active category 1 contract whose primary contract is a different
		// one. Customers are listed whether or not they are already linked to this contract.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = new Date(System.currentTimeMillis());
		try{
			// The WITH part keeps, per customer, the highest link ID to this contract; it is left
			// joined, so an unlinked customer reads CCID as NULL, which getLong turns into link ID
			// 0. The brand subselects look up that latest link.
			String sqlStatement =	"with CONTRACTCUSTMAX as\n" + 
									" (select max(CCUST.CONTRACTCUSTOMER_ID) as CCID, CCUST.CUSTOMER_LINK_ID\n" + 
									"    from CONTRACTCUSTOMER CCUST\n" + 
									"   where CCUST.CONTRACT_ID = ?\n" + 
									"   group by CCUST.CONTRACT_ID, CCUST.CUSTOMER_LINK_ID)\n" + 
									"select CM.CCID,\n" +       		
									"       C.CUSTOMER_ID,\n" +  		
									"       C.CUSTOMERNUMBER,\n" + 		
									"       C.NAME,\n" +         		
									"       C.DATEACTIVE,\n" +   		
									"       C.DATEINACTIVE,\n" + 		
									"       C.DEFAULTBUSINESSUNIT_ID,\n" +     
									"       (select B.CODE\n" +				
									"          from BUSINESSUNIT B\n" +	 				
									"         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID),\n" +
									"       (select CB.CODE\n" +
			                        "          from CONTRACTCUSTOMERBRAND CCB\n" +
			                        "          left outer join CONTRACTBRAND CB\n" +
			                        "            on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID\n" +
			                        "         where CCB.CONTRACTCUSTOMER_ID = CM.CCID),\n" +
			                        "       (select CB.DESCRIPTION\n" +
			                        "          from CONTRACTCUSTOMERBRAND CCB\n" +
			                        "          left outer join CONTRACTBRAND CB\n" +
			                        "            on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID\n" +
			                        "         where CCB.CONTRACTCUSTOMER_ID = CM.CCID)\n" +
									"  from CUSTOMER C\n" + 								
									"  left outer join CONTRACTCUSTMAX CM\n" +
									"    on C.CUSTOMER_ID = CM.CUSTOMER_LINK_ID\n" + 					
									" where not exists (select 1\n" +						
									"          from CONTRACTCUSTOMER CC, CONTRACT CT\n" + 																		
									"         where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 			
									"           and CC.CONTRACT_ID = CT.CONTRACT_ID\n" +				
									"           and CC.ENDDATE > ?\n" +								
									"           and CT.CATEGORY = ?\n" + 								
									"           and CT.CONTRACT_ID <> ?)\n" +							 			
									"   and not exists\n" +									
									" (select 1\n" +										
									"          from CONTRACTCUSTOMER CC, CONTRACT CT\n" + 								
									"         where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" + 		
									"           and CC.CONTRACT_ID = CT.CONTRACT_ID\n" +		 		
									"           and CC.ENDDATE > ?\n" +			
									"           and CT.CATEGORY = ?\n" +			
									"           and (select CPTSL.PRIMARYCONTRACT_ID\n" + 					
									"                  from CONTRACTPRIMARYTOSECLINK CPTSL\n" +		 
									"                 where CPTSL.SECONDARYCONTRACT_ID = CT.CONTRACT_ID) <> ?)\n" +
									"   and C.CONTRACTUSAGE = ?\n" +
									"   and C.DEFAULTBUSINESSUNIT_ID in\n" +
									"       (select BU.BUSINESSUNIT_ID\n" +
									"          from BUSINESSUNITSPERUSERGROUP BU\n" +
									"         where BU.USERGROUP_ID = ?)";
			// Each optional filter is appended only for a positive ID or a non-empty name and
			// bound below under the same test in the same order, so placeholder numbers stay in
			// step.
			if(currencyID > 0) {
				sqlStatement += "   and C.CURRENCY_ID = ?\n";
			}
			if(nationalAccountID > 0) {
				sqlStatement += "   and C.NATIONALACCOUNT_ID = ?\n";
			}
			if(chainID > 0) {
				sqlStatement += "   and C.CHAIN_ID = ?\n";
			}
			if(customerName != null && !customerName.isEmpty()) {
				sqlStatement += "   and upper(C.NAME) like ?\n";
			}
			if(customerNumber > 0) {
				sqlStatement += "   and C.CUSTOMERNUMBER = ?\n";
			}
			sqlStatement += "\torder by CUSTOMERNUMBER";
			
			// A category 1 contract with no CONTRACTPRIMARYTOSECLINK row makes the primary
			// subselect NULL, and "NULL <> ?" is not true, so such a contract does not exclude the
			// customer.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order: CTE contract; today, category 3 and the contract for the first NOT
			// EXISTS; today, category 1 and the contract for the second; usage 1; the user group;
			// then the optional filters.
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			// contract category
			stmt.setInt(index++, 3);
			stmt.setLong(index++, contractID);		
			stmt.setDate(index++, currentDate);
			// secondary contract category (their primary contract is compared below)
			stmt.setInt(index++, 1);
			stmt.setLong(index++, contractID);
			// customer contract usage
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup().getID());
			if(currencyID > 0) {
				stmt.setLong(index++, currencyID);
			}
			if(nationalAccountID > 0) {
				stmt.setLong(index++, nationalAccountID);
			}
			if(chainID > 0) {
				stmt.setLong(index++, chainID);
			}
			if(customerName != null && !customerName.isEmpty()) {
				// Name matching ignores case: the fragment is uppercased and wrapped in %, against
				// upper(C.NAME).
				stmt.setString(index++, new StringBuilder().append("%").append(customerName.toUpperCase()).append("%").toString());
			}
			if(customerNumber > 0) {
				stmt.setLong(index++, customerNumber);
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				// The start and end dates set on the link are the customer's DATEACTIVE and
				// DATEINACTIVE, not link dates.
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);		
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	@Override
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToSecondaryContract(long contractID, long currencyID, long nationalAccountID,
			long chainID, String customerName, long customerNumber) throws ServerArchipelException{
		// Candidates for a secondary contract: customers linked to its primary contract, found
		// through CONTRACTPRIMARYTOSECLINK, with usage 1, a default business unit of the user's
		// group and the same optional filters. The first column is the customer's link to this
		// secondary contract, read as 0 when there is none.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		try{
			String sqlStatement =	"select\t(select CCUST.CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER CCUST where CCUST.CUSTOMER_LINK_ID = C.CUSTOMER_ID and CCUST.CONTRACT_ID = ?),\n" +
									" C.CUSTOMER_ID,\n" +
									"       C.CUSTOMERNUMBER,\n" +
									"       C.NAME,\n" +
									"       C.DATEACTIVE,\n" +
									"       C.DATEINACTIVE,\n" +
									"\t\t\t\tC.DEFAULTBUSINESSUNIT_ID,\n" +
									"\t\t\t\t(select B.CODE\n" +
									"          from BUSINESSUNIT B\n" +
									"         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID)\n" +
									" ,( select cb.code  " +
									" from contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id\n" +
									"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n" +
									"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n" + 
									"                                                   and cc.contract_id = ? ) \n " + 
									" ,( select cb.description  " +
									" from contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id\n" +
									"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n" +
									"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n" + 
									"                                                   and cc.contract_id = ? ) \n" + 
									"   from CUSTOMER C\n" +
									" where  C. CUSTOMER_ID in\n" +
									"       (select CC.CUSTOMER_LINK_ID\n" +
									"          from CONTRACTCUSTOMER CC\n" +
									"         where CC.CONTRACT_ID = \n" +
									"               (select CPTSL.PRIMARYCONTRACT_ID\n" +
									"                  from CONTRACTPRIMARYTOSECLINK CPTSL\n" +
									"                 where CPTSL.SECONDARYCONTRACT_ID = ?))\t\t\t\t" +
									"and C.CONTRACTUSAGE = ?\n" +
									"\t\t\t\tand C.DEFAULTBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BU where BU.USERGROUP_ID = ?)\n";
			// Same optional filters and binding rule as the primary-contract search.
			if(currencyID > 0) {
				sqlStatement += "   and C.CURRENCY_ID = ?\n";
			}
			if(nationalAccountID > 0) {
				sqlStatement += "   and C.NATIONALACCOUNT_ID = ?\n";
			}
			if(chainID > 0) {
				sqlStatement += "   and C.CHAIN_ID = ?\n";
			}
			if(customerName != null && !customerName.isEmpty()) {
				sqlStatement += "   and upper(C.NAME) like ?\n";
			}
			if(customerNumber > 0) {
				sqlStatement += "   and C.CUSTOMERNUMBER = ?\n";
			}
			sqlStatement += "\torder by CUSTOMERNUMBER";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// All four contract placeholders take the secondary contract ID: link subselect, brand
			// code, brand description and the primary contract lookup.
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);		
			stmt.setLong(index++, contractID);
			// customer contract usage
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup().getID());
			if(currencyID > 0) {
				stmt.setLong(index++, currencyID);
			}
			if(nationalAccountID > 0) {
				stmt.setLong(index++, nationalAccountID);
			}
			if(chainID > 0) {
				stmt.setLong(index++, chainID);
			}
			if(customerName != null && !customerName.isEmpty()) {
				stmt.setString(index++, new StringBuilder().append("%").append(customerName.toUpperCase()).append("%").toString());
			}
			if(customerNumber > 0) {
				stmt.setLong(index++, customerNumber);
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);		
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	

	@Override
	public ContractCustomer getContractCustomer(long customerID, long contractID) throws ServerArchipelException {
		// Returns a new link filled by loadInfo for the customer and contract pair; when no link
		// exists the ID is -1 and loadInfo takes its NO_DATA_FOUND path.
		long ccID = getContractCustomerID(customerID, contractID);
		ContractCustomer cc = new ContractCustomer(ccID);
		loadInfo(cc);
		return cc;
	}
	@Override
	public long getContractCustomerID(long customerID, long contractID) throws ServerArchipelException {
		// First link ID for the pair, or -1 when none exists or after a handled error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contratcCustomerID = -1;
		try{
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID\n"
								+ "  from CONTRACTCUSTOMER CC\n"
								+ "  where CC.CUSTOMER_LINK_ID = ?\n"
								+ "\t\tand CC.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, contractID);
			rs = stmt.executeQuery();
			if (rs.next()){
				contratcCustomerID = rs.getLong(1);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);		
		}finally{
			DbUtils.close(rs,stmt);
		}
		return contratcCustomerID;
	}
	@Override
	public boolean existsActiveContractCustomerWithoutInstallDate(long customerID) throws ServerArchipelException {
		// True when the customer has a link without install date that ends after the database's
		// own sysdate, not a bound Java date.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result =  false;
		try{
			String sqlStatement = "select count(CC.CONTRACTCUSTOMER_ID)\n"
								+ "  from CONTRACTCUSTOMER CC\n"
								+ " where CC.CUSTOMER_LINK_ID = ?\n"
								+ "   and CC.INSTALLDATE is null\n"
								+ "   and CC.ENDDATE > sysdate";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()){
				long number = rs.getLong(1);
				result = number > 0;
			}
			return result;
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}		
	}
	@Override
	public void updateInstallDate(long contractCustomerID, long firstInvoiceDateLong) throws ServerArchipelException {
		// Sets the install date from firstInvoiceDateLong, converted by ABSUtil.fromLongToDate,
		// stamped with the session user and current time.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			sqlStatement = "\tupdate CONTRACTCUSTOMER CC\n"
							+ "      set CC.INSTALLDATE = ?, CC.SYSTEMUSER_ID = ?, CC.TIMESTAMP = ?\n"
							+ "    where CC.CONTRACTCUSTOMER_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSUtil.fromLongToDate(firstInvoiceDateLong));
			stmt.setLong(index++,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractCustomerID);
			stmt.executeUpdate();
		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID)
			throws ServerArchipelException
	{
		// Lists the contract's links with customer number and name taken from CUSTOMER_LINK, the
		// two quantity control flags and the brand; a link with several brand rows appears once
		// per brand. After a handled error it returns the rows read so far instead of null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOContractCustomerForQuantityControl> result = new ArrayList<DTOContractCustomerForQuantityControl>();

		try
		{
			String sqlStatement = new StringBuilder(""
					+ "select CC.CONTRACTCUSTOMER_ID," + "        C.CUSTOMER_LINK_ID,"
					+ "        C.CUSTOMERNUMBER," + "        C.NAME,"
					+ "        CC.WEARERQTYCONTROL," + "        CC.CPLQTYCONTROL,"
					+ "        CC.SYSTEMUSER_ID," + "        CC.TIMESTAMP,"
					+ "        CB.CODE," + "        CB.DESCRIPTION"
					+ ""
					+ "   from CONTRACTCUSTOMER CC"
					+ "   join CUSTOMER_LINK C"
					+ "     on C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID"
					+ "   left outer join CONTRACTCUSTOMERBRAND CCB"
					+ "     on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID"
					+ "   left outer join CONTRACTBRAND CB"
					+ "     on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID" + ""
					+ "  where CC.CONTRACT_ID = ? ").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				int index = 1;

				DTOContractCustomerForQuantityControl dto = new DTOContractCustomerForQuantityControl(
						rs.getLong(index++));
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setWearerQtyControl("Y".equals(rs.getString(index++)));
				dto.setCplQtyControl("Y".equals(rs.getString(index++)));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setBrandCode(rs.getString(index++));
				dto.setBrandDescription(rs.getString(index++));

				result.add(dto);
			}
			return result;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public void updateContractCustomersForQuantityControl(
			List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl)
			throws ServerArchipelException
	{
		// An input that ABSUtil.isEmpty reports empty returns before any database access.
		if (ABSUtil.isEmpty(contractCustomersForQuantityControl))
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = new StringBuilder(""
					+ "update CONTRACTCUSTOMER CC " + "   set CC.WEARERQTYCONTROL = ?,"
					+ "        CC.CPLQTYCONTROL = ?, " + "\t\t\t\tCC.SYSTEMUSER_ID = ?,"
					+ "        CC.TIMESTAMP = ? " + " where CC.CONTRACTCUSTOMER_ID = ? ")
							.toString();

			// Each DTO gets its own prepared statement, closed after its update, and its own
			// current timestamp; finally closes the statement that is still open when an update
			// fails.
			for (DTOContractCustomerForQuantityControl dto : contractCustomersForQuantityControl)
			{
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setString(index++, dto.isWearerQtyControl() ? "Y" : "N");
				stmt.setString(index++, dto.isCplQtyControl() ? "Y" : "N");
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, dto.getID());

				stmt.executeUpdate();
				stmt.close();
			}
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

	private String completeCompliancyBetweenContractEmblemTemplateAndCustomerEmblemTemplate(
			long contractID, long customerID) throws ServerArchipelException
	{
		// Returns the emblem template fields in which the customer's templates linked to this
		// contract differ from the contract's templates, or null when the pair has no linked
		// templates. Each DECODE yields an empty string when both values are equal and a label
		// when not; Oracle treats the empty string as NULL, so max over the rows gives the label
		// whenever any row differs. Example: code and active differ, giving "EmblemCode, Active, "
		// with a trailing separator.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = new StringBuilder("   select CC.CUSTOMER_LINK_ID,\n"
					+ "         (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n"
					+ "         (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\n"
					+ "            max( DECODE(et.code, cemt.code, '', 'EmblemCode, ')) ||  \n"
					+ "            max( DECODE(et.description, cemt.description, '', 'EmblemDescription, ')) ||  \n"
					+ "            max( DECODE(et.printnamelabel, cemt.printnamelabel, '', 'PrintNameLabel, ')) || \n"
					+ "            max( DECODE(et.active, cemt.active, '', 'Active, ')) ||  \n"
					+ "            max( DECODE(et.rentemblem, cemt.rentemblem, '', 'RentEmblem, ')) ||     \n"
					+ "            max( DECODE(et.embroidery, cemt.embroidery, '', 'Embroidery, '))            \n"
					+ "          from CONTRACTCUSTOMER  CC,               \n"
					+ "               CONTRACTEMBTEMPCUST cetc ,\n"
					+ "               emblemtemplate et \n"
					+ "               left outer join emblemtemplateline etl on et.emblemtemplate_id = etl.emblemtemplate_id,\n"
					+ "               contractembtemp cemt\n" + "               left outer join contractembtempline cemtl"
					+ " on cemtl.contractembtemp_id = cemt.contractembtemp_id\n" + "         where CC.CUSTOMER_LINK_ID = et.CUSTOMER_ID  \n"
					+ "         and cemt.contract_id = cc.contract_id\n"
					+ "         and cetc.contractembtemp_id = cemt.contractembtemp_id\n"
					+ "         and cetc.emblemtemplate_id = et.emblemtemplate_id\n"
					+ "         and CC.CONTRACT_ID = ?\n"
					+ "         and CC.CUSTOMER_LINK_ID = ? \n"
					+ "         group by CC.CUSTOMER_LINK_ID").toString();

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			return rs.getString(4);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private String getPartialSQLForAddContractProdToCust(boolean restrictToCustomersWithBrands)
	{
		// Shared FROM and WHERE for the list and the exists check of links that can receive a
		// contract product: running today, customer has a delivery day, and no product list entry
		// of the customer is linked to the contract product yet. Placeholders are contract, today,
		// today, contract product, plus the contract product again when the brand restriction is
		// appended, which requires a brand of the link to be a brand of the product.
		return new StringBuilder("  from CONTRACTCUSTOMER CC  where CC.CONTRACT_ID = ?"
				+ "    and CC.STARTDATE <= ?" + "    and CC.ENDDATE > ?"
				+ "    and exists (select 1"
				+ "           \t\t\t\tfrom CUSTOMERDELIVERYDAY CD"
				+ "          \t\t\t where CD.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)"
				+ "    and not exists" + "  \t\t\t(select 1" + "           from CONTRACTPRODUCTPLPC CPPLPC"
				+ "          where CPPLPC.CONTRACTPRODUCT_ID = ?"
				+ "            and exists (select 1" + "                   \t\t\t\tfrom PRODUCTLISTPERCUSTOMER PLPC"
				+ "                  \t\t\t where PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ "  \t\t\t\t\t\t\t\t\t\t\t\t and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)) ").toString()
						+ (restrictToCustomersWithBrands
								? "   and exists\n" + " (select 1\n"
										+ "          from CONTRACTCUSTOMERBRAND CCB, CONTRACTPRODUCTBRAND CPB\n"
										+ "         where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n"
										+ "           and CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n"
										+ "           and CPB.CONTRACTPRODUCT_ID = ?)\n"
								: "");
	}

	@Override
	public boolean existsAvailableContractCustomersForAddingProduct(long contractID,
			long contractProductID, boolean restrictToCustomersWithBrands)
			throws ServerArchipelException
	{
		// Exists check over the same conditions as getAvailableContractCustomersForAddingProduct;
		// "rownum < 2" stops after the first row.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Today is built from LocalDate.now(), a date at midnight, while the list method builds it
		// from the current time in milliseconds.
		java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());

		try
		{
			String sqlStatement = new StringBuilder("select 1 ")
					.append(getPartialSQLForAddContractProdToCust(restrictToCustomersWithBrands))
					.toString();

			sqlStatement += "\tand rownum < 2";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			if (restrictToCustomersWithBrands)
				stmt.setLong(index++, contractProductID);

			rs = stmt.executeQuery();

			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);

			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}
}
