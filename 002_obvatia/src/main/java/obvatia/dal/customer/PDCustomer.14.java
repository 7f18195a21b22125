package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	@Override
	public ArrayList getInUseByCustomerCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try{
			// check if we need to filter by customer cluster
			SelectionCriteria.ConditionObject co = sc.getConditionForField("customercluster");
			long filterForCluster = -1;
			boolean isCustomerCluster = false;
			if (co != null) {
				isCustomerCluster = true;
				// The condition value must be a Long; any other type throws ClassCastException,
				// which the catch below does not handle.
				filterForCluster = ((Long)co.value).longValue();
				
				// Removed so getSQLWhere and doBindVariables do not see it; the cluster filter is
				// added as a separate subquery with its own placeholder after the others.
				sc.removeCondition(co);			
			}
		
			// process the where condition
			String whereClause = getSQLWhere(sc);
			
			String sqlColumns = "select distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, "+
						" CUSTOMER.NAME, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, "+
						"CUSTOMER.SYSTEMUSER_ID, CUSTOMER.TIMESTAMP";
			String sqlTables = " from CUSTOMER ";
			String sqlWhere = "";
			if(whereClause!=null){
				sqlWhere = new StringBuilder(" where ").append(whereClause).toString();

				//check if we need to join with CUSTOMERSPERBUSINESSUNIT view
				if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.")!=-1)
				{				
					sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
					sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}

				//check if we need to join with CUSTOMERACTIVITIES table
				if (whereClause.indexOf("CUSTOMERACTIVITIESI.")!=-1)
				{				
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
				if (whereClause.indexOf("CUSTOMERACTIVITIESP.")!=-1)
				{				
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
			}
			
			if (isCustomerCluster) {
				// Keyword depends on whether a where clause was already started: with filter
				// conditions this gives " where ... AND CUSTOMER_ID IN (...)", without them "
				// WHERE CUSTOMER_ID IN (...)".
				sqlWhere = sqlWhere.concat(whereClause!=null?" AND ":" WHERE ");
				sqlWhere = sqlWhere.concat(" CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERSPERCLUSTER CPC WHERE  CPC.CLUSTER_ID = ?) ");
			}
			
			sqlStatement = new StringBuilder(sqlColumns).append(sqlTables).append(
					sqlWhere).append(" ORDER BY CUSTOMER.CUSTOMERNUMBER").toString();
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			if(whereClause!=null){
				doBindVariables(stmt, sc);
				// The cluster placeholder comes after every placeholder bound by doBindVariables,
				// so its index is one past the remaining condition count; the cluster condition
				// was removed from sc first, so it is not counted here.
				index = sc.getNoConditions()+1;
			}
			
			if (isCustomerCluster) {
				stmt.setLong(index, filterForCluster);
			}			
			
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint and can be 0; it serves just as the starting
			// capacity.
			dataArray = new ArrayList(rs.getFetchSize());
            long prev_id=-1;
			while(rs.next()){
                // skip further rows of the same customer
                if (prev_id==rs.getLong(1))
                    continue;
                prev_id=rs.getLong(1);
				Customer customer = new Customer();
				customer.setID(prev_id);
				customer.setNumber(rs.getLong(2));
                customer.setName(rs.getString(3));
				customer.setDateActive(rs.getDate(4));
				customer.setDateInactive(rs.getDate(5));
				// Throws NullPointerException if ACTIVE is null; any value other than "Y" gives
				// inactive.
				customer.setActive(rs.getString(6).equals("Y") ? true : false);
				customer.setSystemUserID(rs.getLong(7));
				customer.setTimestamp(rs.getTimestamp(8));
				dataArray.add(customer);  
			}

		}catch(IllegalArgumentException | SQLException e){
			// On failure the list built so far is returned, possibly partly filled, unless the
			// handler throws.
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return dataArray;
	}

	@Override
	public boolean isCustomerProcessedByBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException {
		return isCustomerProcessedOrInvoicedByBU(customerID, businessUnitID, true, false);
	}

	@Override
	public boolean isCustomerProcessedOrInvoicedByBU(long customerID, long businessUnitID, boolean processed, boolean invoiced) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try {
			sqlStatement = "select COUNT(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?";
			if(processed) {
				sqlStatement += " and PROCESSBUSINESSUNIT_ID = ?";
			}
			if(invoiced) {
				sqlStatement += " and INVOICEBUSINESSUNIT_ID = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++,customerID);
			if(processed) {
				stmt.setLong(i++,businessUnitID);
			}
			if(invoiced) {
				stmt.setLong(i++,businessUnitID);
			}
			
			rs = stmt.executeQuery();
			// COUNT(*) always yields a row; this guard only covers a driver returning none.
			if(!rs.next()) {
				return false;
			}
			return rs.getInt(1) > 0;
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Any error is reported to the handler and treated as "not processed".
			return false;
		}finally {
			try {
				DbUtils.close(rs,stmt);
			}catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}			
		}
}
	
	@Override
	public Language getCustomerLanguage(long customerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		Language lang = null;
		try {
			sqlStatement = "select language_id from CUSTOMER where CUSTOMERNUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerNumber);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				long langID = rs.getLong(1);
				lang = new Language(langID);
				genericLoadInfo(lang);
			}
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {
				if(rs!=null) {
					rs.close();
				}
				if(stmt!=null) {
					stmt.close();
				}
			}catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}			
		}
		return lang;
	}
	
	@Override
	public boolean isCustomerProcessedOrInvoicedByBUPerUserGroup(long customerID, long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		try {
			
			// Both branches need the same number of placeholders as setLong calls below: four
			// here, six in the else.
			if (businessUnitID <= 0) {
				sqlStatement = "SELECT 1 \n" + 
						"FROM customeractivities ca, customer c \n" + 
						"WHERE c.customer_id = ca.customer_id \n" + 
						"      AND c.customer_id = ? \n" + 
						"      AND \n" + 
						"      ( c.defaultbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n" + 
						"       OR \n" + 
						"       ca.processbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n" + 
						"       OR \n" + 
						"       ca.invoicebusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n" + 
						"      ) \n"; 
			}
			else {
				sqlStatement = "SELECT 1 \n" + 
						"FROM customeractivities ca, customer c \n" + 
						"WHERE c.customer_id = ca.customer_id \n" + 
						"      AND c.customer_id = ? \n" + 
						"      AND (c.defaultbusinessunit_id = ? OR ca.processbusinessunit_id = ? OR ca.invoicebusinessunit_id = ?) \n" + 
						"      AND EXISTS (SELECT 1 FROM businessunitsperusergroup buug WHERE buug.businessunit_id = ? AND buug.usergroup_id = ?) \n";
			}
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// The group ID is bound once for each of the three subqueries.
			if (businessUnitID <= 0) {
				stmt.setLong(idx++, customerID) ;
				stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID()) ;
				stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID()) ;
				stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID()) ;
			}
			else {
				stmt.setLong(idx++, customerID) ;
				stmt.setLong(idx++, businessUnitID) ;
				stmt.setLong(idx++, businessUnitID) ;
				stmt.setLong(idx++, businessUnitID) ;
				stmt.setLong(idx++, businessUnitID) ;
				stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID()) ;
			}
			rs = stmt.executeQuery();
			if(!rs.next()) {
				return false;
			}
			// A match always selects 1, so any row means true.
			return rs.getInt(1) > 0;
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		}finally {
			try {
				DbUtils.close(rs,stmt);
			}catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}			
		}
	}

	@Override
	public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster, null);
	}

	@Override
	public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster,  null);
	}
	
	@Override
	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID)  throws ServerArchipelException{
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
	}

	@Override
	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID)  throws ServerArchipelException{
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
	}
	
	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster)  throws ServerArchipelException{
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
	}

	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster)  throws ServerArchipelException{
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
	}
		
	@Override
	public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
	}

	@Override
	public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
	}
	
	@Override
	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA)  throws ServerArchipelException{
		return getMinMaxCustomer(true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
	}

	@Override
	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA)  throws ServerArchipelException{
		return getMinMaxCustomer(false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
	}
	
	/**
	 * Overloads fill defaultOrInvoicedBU, then filterInvBUOrNotCA, with false, and finally pass a
	 * null last argument to the full form.
	 */
	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit,
									 boolean invoicedbusinessunit,						  
									 long businessunit_id,
									 boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, SelectionCriteria sc) throws ServerArchipelException
	{
		return getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, false, sc);
	}

	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit,
													 boolean invoicedbusinessunit,
													 long businessunit_id,
													 boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc) throws ServerArchipelException
	{
		return getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, false);

	}
	
	@Override
	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit,
                                                 boolean invoicedbusinessunit,
                                                 long businessunit_id,
									 boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException  {   

		return getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, filterInvBUOrNotCA, null);
	}

}
