package obvatia.dal.contract;

import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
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
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {
	
	@Override
	public boolean allowNonContractProductsForSpecificCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result =  true;
		try{
			// The query can return several rows when the customer is linked to more than one
			// contract. Only the first row returned decides the result.
			String sqlStatement = "select C.ALLOWNONCONTRACTPRODUCTS \n"
								+ "              from CONTRACTCUSTOMER CC, CONTRACT C\n"
								+ "  where CC. CUSTOMER_LINK_ID = ?\n"
								+ "         and C.CONTRACT_ID = CC.CONTRACT_ID\n ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			result = true;
			// With no link at all the result stays true, so customers without a contract may take
			// any product. With a link, only the value "Y" allows it.
			if (rs.next()){
				String allowNonProduct = rs.getString(1);
				result = "Y".equals(allowNonProduct);
			}
		}catch (Exception e) {
			// Because errors are passed to ExceptionHandlerServer rather than rethrown here, the
			// value returned is the one set before the failure.
			ExceptionHandlerServer.handle(e);		
		}finally{
			DbUtils.close(rs,stmt);
		}
		return result;
	}
	@Override
	public boolean existContractsLinkedToCustomer(long customerID) throws ServerArchipelException {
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
			// Only the existence of a row matters, so the first next() is the answer.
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
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = new Date(System.currentTimeMillis());
		try{
			// The CTE keeps one CONTRACTCUSTOMER_ID per customer on this contract (the highest).
			// Customers never linked to it still appear through the left join, with a null CCID
			// that getLong reads as 0.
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
			// A zero or negative id, or an empty name, means "no filter". The condition is tested
			// again when binding, to keep placeholder counts aligned.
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
			
			// Parameter positions below follow the order of the '?' marks in the SQL. The four
			// optional filters are appended and bound under the same conditions and in the same
			// order, so any change to one block must be made to its twin.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			// Comparing ENDDATE with today's date means only links that have not yet ended block a
			// customer. A link ending today no longer counts.
			stmt.setDate(index++, currentDate);
			// contract category
			stmt.setInt(index++, 3);
			stmt.setLong(index++, contractID);		
			stmt.setDate(index++, currentDate);
			stmt.setInt(index++, 3);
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
				// The name filter is a case-insensitive substring match. For "acme", %ACME% is
				// bound against upper(C.NAME).
				stmt.setString(index++, new StringBuilder().append("%").append(customerName.toUpperCase()).append("%").toString());
			}
			if(customerNumber > 0) {
				stmt.setLong(index++, customerNumber);
			}
			rs = stmt.executeQuery();
			// The column order must match the select list. The start and end dates come from the
			// customer's DATEACTIVE and DATEINACTIVE, not from the contract link.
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
			// On any error, ExceptionHandlerServer.handle runs and null is returned instead of a
			// list. Callers must check for null as well as for an empty list.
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
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		try{
			// The first three placeholders all take contractID. They look up the customer's own
			// link to this contract and its brand code and description. Each yields null, or 0 for
			// the id, when the customer is not yet linked.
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
			
			// Placeholder order is contractID four times, then usage 1, then the user group, then
			// the optional filters in the same order they were appended.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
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
		// The returned link can carry id -1 when the customer is not linked to the contract.
		// loadInfo is then called with that id.
		long ccID = getContractCustomerID(customerID, contractID);
		ContractCustomer cc = new ContractCustomer(ccID);
		loadInfo(cc);
		return cc;
	}
	@Override
	public long getContractCustomerID(long customerID, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 signals that the customer has no link to this contract, and is also what comes back
		// when the query fails. When several rows match, the first one is used.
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
			// A count query always returns one row, so next() is true even when nothing matches.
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
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			sqlStatement = "\tupdate CONTRACTCUSTOMER CC\n"
							+ "      set CC.INSTALLDATE = ?, CC.SYSTEMUSER_ID = ?, CC.TIMESTAMP = ?\n"
							+ "    where CC.CONTRACTCUSTOMER_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// firstInvoiceDateLong is turned into a SQL date through ABSUtil.fromLongToDate. The
			// row also records the session user and the current time as its last change.
			stmt.setDate(index++, ABSUtil.fromLongToDate(firstInvoiceDateLong));
			stmt.setLong(index++,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractCustomerID);
			// The update count is not checked, so an unknown contractCustomerID changes nothing
			// and raises no error.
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
}
