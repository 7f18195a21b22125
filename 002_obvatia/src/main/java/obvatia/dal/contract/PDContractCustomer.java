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

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer
{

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

		LOAD = "select CONTRACTCUSTOMER_ID, CONTRACT_ID, " +
			"CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, " +
			"PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL " +
			"                                                               from CONTRACTCUSTOMER " +
			"       where CONTRACTCUSTOMER_ID = ?";

		// Each entry lists row numbers followed by the extra column used at those rows; the
		// numbers and column names are kept as given.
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
		return loadAll(parentID, false);
	}

	@Override
	public ArrayList loadAll(long parentID, boolean onlyShowActive)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Date currentDate = new Date(System.currentTimeMillis());

		try {
			// Contract, customer and contact person are outer joined so a contract without a
			// linked customer or contact still appears, with the owner and contact name taken from
			// the contract's own columns through COALESCE. The brand and QM group outer joins can
			// return one row per brand or group pair, so a contract customer may appear more than
			// once in the list.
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

			// Parameters 1 to 6 are the current date for the two price list count subqueries
			// (start <= today and end > today, plus the customer price list active window), 7 is
			// the customer id, and 8 exists only when onlyShowActive adds the end date filter.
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
				// Column 1 was already read as the id, so index starts at 1 and is bumped once
				// before reading the contract id from column 2. Each later read advances index by
				// one, so the getters must follow the select list order exactly.
				int index = 1;
				index++;
				contractCustomer = new ContractCustomer();
				contractCustomer.setID(id);
				long id1 = rs.getLong(index++);
				contractCustomer.setContractID(id1);
				contractCustomer.setCustomerID(rs.getLong(index++));
				contractCustomer.setCustomer(new Customer(contractCustomer.getCustomerID()));
				contractCustomer.setCode(rs.getString(index++));
				contractCustomer.setDescription(rs.getString(index++));
				contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
				contractCustomer.setOwner(rs.getString(index++));
				// wasNull reports on the owner column just read, so a null owner skips the
				// contact-person column and leaves the contact person name unset; index is still
				// advanced so every later column stays aligned.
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

				long id2 = rs.getLong(index++);
				if (rs.wasNull()) {
					contractCustomer.setUserGroup(null);
				} else {
					contractCustomer.setUserGroup(new UserGroup(id2));
				}

				// The contract type is built with the contract id read from column 2, not a
				// contract type id, because the select list does not return CT.CONTRACTTYPE_ID;
				// only its code and description are filled.
				contractCustomer.setContractType(new ContractType(id1));
				contractCustomer.getContractType().setCode(rs.getString(index++));
				contractCustomer.getContractType().setDescription(rs.getString(index++));
				contractCustomer.setPricelistsInContract(rs.getInt(index++));
				contractCustomer.setPricelistsAssignedToCustomert(rs.getInt(index++));
				contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
				// The purchase order value is read with getInt, so a null becomes 0 and any
				// fractional part is lost.
				contractCustomer.setPOValue(rs.getInt(index++));
				contractCustomer.setExpirationDate(rs.getDate(index++));
				contractCustomer.setPOStartDate(rs.getDate(index++));
				contractCustomer.setCategory(rs.getInt(index++));
				contractCustomer.setInstallDate(rs.getDate(index++));
				contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
				contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++))); 
				contractCustomer.setBrandCode(rs.getString(index++));
				contractCustomer.setBrandDescription(rs.getString(index++));
				contractCustomer.setQmCode(rs.getString(index++));
				contractCustomer.setQmDescription(rs.getString(index++));
				al.add(contractCustomer);
			}

			// On failure the handler is called and the method falls through to return al, which is
			// null if the error happened before the list was created, or a partial list otherwise.
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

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
		ContractCustomer contractCustomer = (ContractCustomer)po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;

		try {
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
            
            // The lookup is by primary key, so at most one row is expected; no row is reported as
            // a NO_DATA_FOUND SQLException through the common handler.
            if (rs.next()) {
            	// Columns are read in the select list order; moving a column in the SQL requires
            	// moving the matching getter.
            	long id2 = rs.getLong(index++);
				contractCustomer.setContractID(id2);
				contractCustomer.setContract(new Contract(id2));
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
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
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
		ContractCustomer contractcustomer = (ContractCustomer)po;

		// Both branches check for null so a partly filled object, for example one without a
		// contract, loads only what it has.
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
		this.store(stmt, po, sysUserID);
	}



	/**
	 * For create, parameter 1 is the new id and the remaining fields follow; for store, the id
	 * goes last to match the where clause of the update. The field order must match the column
	 * order in both the insert and update statements set in the constructor.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception{
		long id = 0;
		int index = 1;
		ContractCustomer contractCustomer = (ContractCustomer)po; 
		if(createOperation){
			try {
				// Any failure to get the next id is replaced by a localized SQLException, so the
				// original cause is not passed on.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			}
			catch(Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			contractCustomer.setID(id);
			
			stmt.setLong(index++, contractCustomer.getID());
		}
		
		stmt.setLong(index++, contractCustomer.getContractID());
		stmt.setLong(index++, contractCustomer.getCustomerID());
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
        stmt.setLong(index++, sysUserID);
        // The row timestamp is always the server clock at write time; any timestamp on the object
        // is ignored.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
        stmt.setInt(index++, contractCustomer.getPOValue());
        stmt.setDate(index++, contractCustomer.getExpirationDate());
        stmt.setDate(index++, contractCustomer.getPOStartDate());
        stmt.setDate(index++, contractCustomer.getInstallDate());
		// Boolean flags are stored as "Y" or "N"; the loaders treat anything other than "Y",
		// including null, as false.
		stmt.setString(index++, contractCustomer.isWearerQtyControl()?"Y":"N");
      	stmt.setString(index++, contractCustomer.isCplQtyControl()?"Y":"N");
        
        if (!createOperation){
        	stmt.setLong(index++, po.getID());
        }
        
        int rows = stmt.executeUpdate();
        // An update that matches no row is treated as NO_DATA_FOUND; create returns the new id,
        // while store ignores the return value of 0.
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
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	
	@Override
	public void store(PreparedStatement stmt, ContractCustomer po, long sysUserID) throws Exception
	{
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
	    Connection conn = null;
		PreparedStatement stmt = null;
		long sysUserID = 0L;
		// id stays at -1 if getting the connection or statement fails before the next id is
		// fetched, and that value is returned after the handler runs.
		long id = -1;

		try {
			conn = Transaction.getConnection();
			sysUserID = this.getSysUserID(); /* get the logged user */
			stmt = conn.prepareStatement(this.CREATE);

			// Cast to the implementation class.
			ContractCustomer contractCustomer = (ContractCustomer)po;

			// Get the next id.
			id = 0;
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			}
			catch(Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// This fills the same insert parameters as createOrStore with createOperation set to
			// true, so both must be changed together when columns change.
			stmt.setLong(1, id);
			contractCustomer.setID(id);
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
		Connection con = Transaction.getConnection(); /* get an user connection */
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

        try {
			String sqlStatement = PDContractCustomer.getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			
			// A null where clause means the criteria add no filter, so neither the extra AND nor
			// any bind variables are added.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			
			// Only SQLException is routed to the handler here; other exceptions propagate, and al
			// remains null if the query fails.
			al = getArrayFromRS(rs);

        } catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs,stmt);
        }
        return al;
	}

}
