package obvatia.dal.contract;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentGrmCharges;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDContract extends PersistenceDelegate<Contract> implements
		IPDContract {
	
	private IPDDialogFlexFields pdDialogFlexFields;

	@Override
	public boolean isContractNotAllowNonContractWearerFunc(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		int result = 0;

		try {
			String sqlStatement = ("    select count(1) \n"
					+ "                      from CONTRACTCUSTOMER CC   \n"
					+ "                              join CONTRACT C   \n"
					+ "                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n"
					+ "                             where CC.CUSTOMER_LINK_ID = ? \n"
					+ "                               and C.ALLOWNONCONTRACTWEARERFUNC = 'N'  \n"
					+ " \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and SYSDATE between CC.STARTDATE and CC.ENDDATE\n"
					+ "                               and SYSDATE between C.STARTDATE and C.ENDDATE\n"
					+ "                               and SYSDATE < C.TERMINATIONDATE\n"
					+ "                               and C.STATUS_ID in \n"
					+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Any failure in the query is passed to the handler and leaves result at 0, so this
		// returns false unless the handler throws.
		if (result > 0) {
			return true;
		}

		return false;
	}

	@Override
	public int getCompliancyAttributeRuleForContractWearerFunction(long id)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		int result = 0;
		
		try{
		String sqlStatement = 
				"    select CTL.COMPLIANCYRULE\n"
				+ "from COMPLIANCYTEMPLATELINE CTL, COMPLIANCYTEMPLATE CT, CONTRACT C\n"
				+ "where CTL.CONTRACTATTRIBUTE_ID = ? \n" //181
				+ "and CTL.COMPLIANCYTEMPLATE_ID = CT.COMPLIANCYTEMPLATE_ID\n"
				+ "and CT.COMPLIANCYTEMPLATE_ID = C.COMPLIANCYTEMPLATE_ID\n"
				+ "and C.CONTRACT_ID = ? ";
		
		stmt = con.prepareStatement(sqlStatement);
		// The attribute ID is bound as the constant 181 rather than taken from a parameter; the id
		// argument only selects the contract.
		stmt.setInt(1, 181);
		stmt.setLong(2, id);
		
		rs = stmt.executeQuery();
		// When no template line matches, the method returns 0; with several matches, only the
		// first row's rule is returned.
		if(rs.next()){
			result = rs.getInt(1);
		}

		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	@Override
	public void updateContractForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		
		try {
			sqlStatement = "update CONTRACT C " +
		   "   set C.ALLOWNONCONTRACTWEARERFUNC = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? " +
		   " where C.CONTRACT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setString(index++, allowNonContractWearerFunction ? "Y" : "N");
			// The row is stamped with the current session user and the current time, the same as
			// in updateContractDates.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractID);
			
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
            // Closing the statement has its own handler, so an error while closing is reported
            // separately from any SQL error raised by the update.
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
            	ExceptionHandlerServer.handle(e1);
            }
        }
	}
	

	/**
	 * controleer of een customer onder een contract zit en
	 * als dat zo is: controleer of de invoicecomment een compliance heeft dat deze moet worden opgeleverd
	 * Als je weer een ander contractgegeven wil afdwingen: kopieer deze functie en update op de plekken waar nodig
	 */
	@Override
	public boolean isInvoiceCommentFromContractAndIsEnforced(long customerId)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean result = false;
		
		try
		{
			String query =  "select 1" + "\n" +
			  			"  from CONTRACT               C," + "\n" +
			  			"       CONTRACTCOMPLIANCY     CC," + "\n" +
			  			"       CUSTOMERBILLINGCOMMENT CBG," + "\n" +
			  			"       CUSTOMER               CUST," + "\n" +
			  			"       CONTRACTCUSTOMER       CCUST" + "\n" +
			  			" where CC.CONTRACT_ID = C.CONTRACT_ID" + "\n" +
			  			"   and CBG.CUSTOMER_ID = CUST.CUSTOMER_ID" + "\n" +
			  			"   and C.CONTRACT_ID = CCUST.CONTRACT_ID" + "\n" +
			  			"   and CCUST.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID" + "\n" +
			  			"   and CC.CONTRACTATTRIBUTE_ID = 77" + "\n" +
			  			"   and CC.COMPLIANCYRULE = 2" + "\n" +
			  			"   and CBG.TYPE = 2" + "\n" +
			  			"   and CUST.CUSTOMER_ID = ?";
			
			ps = con.prepareStatement(query);
			ps.setLong(1, customerId);
			
			rs = ps.executeQuery();
			
			// The method only checks whether a first row exists, so duplicate rows from the joins
			// do not change the result.
			result = rs.next();
			
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
            DbUtils.close(rs, ps);
        }
		
		
		return result;
	}
	
	@Override
	//zelfde methode als hierboven, ander data item compliance
	public boolean isStatementCommentFromContractAndIsEnforced(long customerId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean result = false;
		
		try
		{
			String query =  "select 1" + "\n" +
			  			"  from CONTRACT               C," + "\n" +
			  			"       CONTRACTCOMPLIANCY     CC," + "\n" +
			  			"       CUSTOMERBILLINGCOMMENT CBG," + "\n" +
			  			"       CUSTOMER               CUST," + "\n" +
			  			"       CONTRACTCUSTOMER       CCUST" + "\n" +
			  			" where CC.CONTRACT_ID = C.CONTRACT_ID" + "\n" +
			  			"   and CBG.CUSTOMER_ID = CUST.CUSTOMER_ID" + "\n" +
			  			"   and C.CONTRACT_ID = CCUST.CONTRACT_ID" + "\n" +
			  			"   and CCUST.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID" + "\n" +
			  			"   and CC.CONTRACTATTRIBUTE_ID = 79" + "\n" +
			  			"   and CC.COMPLIANCYRULE = 2" + "\n" +
			  			"   and CBG.TYPE = 2" + "\n" +
			  			"   and CUST.CUSTOMER_ID = ?";
			
			ps = con.prepareStatement(query);
			ps.setLong(1, customerId);
			
			rs = ps.executeQuery();
			
			result = rs.next();
			
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
            DbUtils.close(rs, ps);
        }
		
		
		return result;
	}
	
	@Override
	public boolean hasOtherCustomersWithInstallDate(long contractCustomerID, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		int result = 0;
		
		try{
		String sqlStatement = 
				  "select count(CC.CONTRACTCUSTOMER_ID)\n"
				+ "     from CONTRACT CO" + "\n"
				+ "     join CONTRACTCUSTOMER CC" + "\n"
				+ "       on CC.CONTRACT_ID = CO.CONTRACT_ID" + "\n"
				+ "    where CC.CONTRACTCUSTOMER_ID <> ?" + "\n"
				+ "      and CO.CONTRACT_ID = ?" + "\n"
				+ "      and CC.INSTALLDATE is not null" + "\n";
		
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, contractCustomerID);
		stmt.setLong(2, contractID);
		
		rs = stmt.executeQuery();
		if(rs.next()){
			result = rs.getInt(1);
		}

		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		if (result > 0){
			return true;
		}
		
		return false;
	}
	
	@Override
	public void updateContractDates(ContractDTO contract,long firstInvoiceDateLong, boolean updateStartDate, boolean updateEndRenegotiationDates) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		
		try {
			// The SET list is built from the two flags, and the bind order below must follow the
			// same order: start date, end date, renegotiation date, user, timestamp, contract ID.
			sqlStatement = new StringBuilder( " update CONTRACT CO" +
		   " set " +"\n")
		   
			.append(
				(updateStartDate) ? " CO.STARTDATE = ?" + "\n" : "")
				
			.append(
				(updateStartDate && updateEndRenegotiationDates) ? ",\n" : "")
				
			.append(
				(updateEndRenegotiationDates) ? " CO.ENDDATE = ?, CO.RENEGOTIATIONDATE = ?" + "\n" : "") 
				
			.append(", CO.SYSTEMUSER_ID = ?, CO.TIMESTAMP = ? " + "\n") 
				
			.append("where CO.CONTRACT_ID = ?").toString();

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			if (updateStartDate)
			{
				stmt.setDate(index++,  ABSUtil.fromLongToDate(firstInvoiceDateLong));
			}
			
			if (updateEndRenegotiationDates)
			{
				// The new end date is the first invoice date plus the contract duration in months,
				// so updateStartDate only changes which columns are written; the end date is
				// derived from firstInvoiceDateLong either way.
				java.sql.Date newEndDate = ABSUtil.getDatePlusMonths(ABSUtil.fromLongToDate(firstInvoiceDateLong), contract.getDuration());
				stmt.setDate(index++, newEndDate);
				// The renegotiation date keeps the same day gap to the end date as the stored
				// contract had: if the old end date was 90 days after the old renegotiation date,
				// the new renegotiation date is the new end date minus 90 days.
				java.sql.Date date = ABSUtil.getDatePlusDays(newEndDate, -ABSUtil.getDaysBetween(contract.getEndDate(), contract.getRenegotiationDate()));
				stmt.setDate(index++, date);
			}
			
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contract.getID());
			
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
            	ExceptionHandlerServer.handle(e1);
            }
        }
	}

	@Override
	protected void actionsAfterCreatePO(Contract contract) throws ServerArchipelException {
		// The component charges record is created only for category 3 contracts when the BKLBASIS
		// module is present. Each setting below is fixed by a server setting or module when the
		// contract is created.
		if (AppServer.getInstance().hasModule("BKLBASIS") && contract.getCategory() == 3) {
			ContractComponentGrmCharges cgc = new ContractComponentGrmCharges(contract.getID());
			
			if (AppServer.getBooleanSettingValue("SETTLEMENTACTIVE")) {
				// Specification 1 is used when settlement is active, and 4 otherwise.
				cgc.setGarmentRentSpecification(1);
			}
			else {
				cgc.setGarmentRentSpecification(4);
			}
			
			if (AppServer.getInstance().hasModule("ONEOFFSPECIALSIZECHARGE")) {
				cgc.setSpecialSizeCharge(true);
			}
			else {
				cgc.setSpecialSizeCharge(false);
			}
			
			if (AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE")) {
				cgc.setMerchandiseBuyoutCharge(true);
			}
			else {
				cgc.setMerchandiseBuyoutCharge(false);
			}
			
			if (AppServer.getInstance().hasModule("CHARGESPECIALSIZE")) {
				cgc.setUseProdSizeSurchargePricing(true);
			}
			else {
				cgc.setUseProdSizeSurchargePricing(false);
			}
			genericCreate(cgc);
		}
		
		// Flex fields are stored after every create, whether or not the component charges were
		// created.
		storeDialogFlexFields(contract);
	}
	
	@Override
	protected void actionsAfterStorePO(Contract contract) throws ServerArchipelException {
		storeDialogFlexFields(contract);
	}
	
	/**
	 * The stored flex fields for this contract and dialog are removed first, then the full list is
	 * inserted again. This replaces the old set instead of merging with it, so a null list leaves
	 * the stored rows untouched.
	 */
	private void storeDialogFlexFields(Contract contract) throws ServerArchipelException {
		if (hasFlexFields() && contract.getAllDialogFlexFields() != null){
			long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Contract");
			pdDialogFlexFields.removeAllDialogFlexFields(contract.getID(), dialogID);
			for (Iterator<DialogFlexFields> it = contract.getAllDialogFlexFields().iterator(); it.hasNext();){
				DialogFlexFields dff = it.next();
				// Each field is linked to the Contract dialog and to this contract, and marked 'I'
				// so that genericStoreAll inserts it after the delete above.
				dff.setDialog(new Dialogs(dialogID));
				dff.setEntityID(contract.getID());
				dff.setDbFlag('I');
			}
			genericStoreAll(contract.getID(), contract.getAllDialogFlexFields());
		}
	}
	
	/**
	 * Any error while checking the module is treated as the module being absent, so flex field
	 * storage is skipped instead of failing the save.
	 */
	private boolean hasFlexFields(){
		boolean result = true;
		try{
			result = AppServer.getInstance().hasModule("FLEXFIELDS");
		}catch (Exception ex){
			result = false;
		}
		return result;
	}
}
