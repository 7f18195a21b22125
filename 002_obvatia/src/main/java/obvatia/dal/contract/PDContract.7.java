package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Locale;
import org.springframework.stereotype.Repository;

@Repository
public final class PDContract extends PersistenceDelegate<Contract>
	implements IPDContract {

	/**
	 * Touches every general price list in use that is linked to this contract and still runs past
	 * its termination date, recording who changed it and when.
	 */
	public void updateGeneralPriceListWhenContractPriceListEnded(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement("update GENERALPRICELIST " +
						     		 "set SYSTEMUSER_ID = ?, " +
						     		 "TIMESTAMP = ? " +
							     	 "where USAGE = ? and " +
							     	 "      exists (select 1 " +
							     	 "from CONTRACTPRICELIST CP " +
							     	 "              where CP.CONTRACT_ID = ? and " +
							     	 "                    CP.ENDDATE > ? and " +
							     	 "                    CP.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID)");
			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			// USAGE = 1 limits the update to price lists with that usage value.
			stmt.setInt(3, 1);
			stmt.setLong(4, contract.getID());
			// Only contract price lists ending strictly after the termination date count; one
			// ending on that day is left alone.
			stmt.setDate(5, contract.getTerminationDate());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Cuts every customer link of the contract back to the termination date; links that already
	 * end on or before that date keep their end date.
	 */
	public void endContractCustomers(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement("update CONTRACTCUSTOMER " +
										 "set ENDDATE = ?, " +
										 "SYSTEMUSER_ID = ?, " +
										 "TIMESTAMP = ? " +
										 "where CONTRACT_ID = ? and " +
										 "ENDDATE > ?");
			stmt.setDate(1, contract.getTerminationDate());
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contract.getID());
			stmt.setDate(5, contract.getTerminationDate());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets the inactive date of amendments to the termination date, but only where they would
	 * otherwise stay active longer.
	 */
	public void endContractAmendments(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement("update CONTRACTAMENDMENT " +
										 "set DATEINACTIVE = ?, " +
										 "SYSTEMUSER_ID = ?, " +
										 "TIMESTAMP = ? " +
										 "where CONTRACT_ID = ? and " +
										 "DATEINACTIVE > ?");
			stmt.setDate(1, contract.getTerminationDate());
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contract.getID());
			stmt.setDate(5, contract.getTerminationDate());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Deactivates customer-specific prices from the contract's price lists for the contract's own
	 * customers.
	 */
	public void endPriceListPerCustomers(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement("update PRICELISTPERCUSTOMER " +
										 "set DATEINACTIVE = ?, " +
										 "SYSTEMUSER_ID = ?, " +
										 "TIMESTAMP = ? " +
										 "where DATEINACTIVE >= ? and " +
										 "      exists (select 1 " +
										 "from CONTRACTPRICELIST CP, CONTRACTCUSTOMER CC " +
										 "              where CP.CONTRACT_ID = ? and " +
										 "                    CP.GENERALPRICELIST_ID = PRICELISTPERCUSTOMER.GENERALPRICELIST_ID and " +
										 "                    CP.CONTRACT_ID = CC.CONTRACT_ID and " +
										 "                    CC.CUSTOMER_LINK_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID)");
			stmt.setDate(1, contract.getTerminationDate());
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			// Parameter order follows the SQL text: the date filter comes before the contract ID.
			stmt.setDate(4, contract.getTerminationDate());
			stmt.setLong(5, contract.getID());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Loads one contract by its code together with its type, customer, account manager and last
	 * editing user; returns null if no row matches.
	 */
	public Contract loadContractForSearchField(String contractCode) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		boolean oneRecordFound = false;
		try {
			String sqlStatement =
				"SELECT CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.DESCRIPTION, \n" +
				"      CONTRACT.CONTRACTTYPE_ID, CONTRACT.OWNER, CONTRACT.CUSTOMER_LINK_ID, \n" +
				"      CONTRACT.STARTDATE, CONTRACT.ENDDATE, CONTRACT.SIGNDATE,  \n" +
				"      CONTRACT.ACCOUNTMANAGER_ID, CONTRACT.DURATION, CONTRACT.TERMOFNOTICE,\n" +
				"      CONTRACT.TERMINATIONDATE, CONTRACT.AUTEXTENSIONPERIOD, CONTRACT.PURCHASEORDER, \n" +
				"      CONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP, \n" +
				"      CT.CODE, CT.DESCRIPTION, \n" +				
				"      EMPLOYEE.NAME, \n" +			 
				"      C.CUSTOMERNUMBER, C.NAME, \n" +
				"      SU.USERNAME, CONTRACT.RENEGOTIATIONDATE,  \n" +
				"      CONTRACT.WARNPRICEINCREASE, CONTRACT.WARNDAYSPRICEINCREASE, CONTRACT.CURRENCY_ID \n" +
				"       FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n" +
				"                     LEFT OUTER JOIN EMPLOYEE ON CONTRACT.ACCOUNTMANAGER_ID  = EMPLOYEE.EMPLOYEE_ID \n" +
				"                     LEFT OUTER JOIN SYSTEMUSER SU ON CONTRACT.SYSTEMUSER_ID = SU.SYSTEMUSER_ID, \n" +
				"            CONTRACTTYPE CT\n" +
				"            \n" +		
				"       WHERE CONTRACT.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID \n" +					
				"       and CONTRACT.CODE = ? ";	
	
			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(1, contractCode);
			
			rs = stmt.executeQuery();
			// Only the first row is used; if several contracts share the code, which one comes
			// back depends on the database's row order.
			if (rs.next()) {
				int idx = 1;
				oneRecordFound = true;
				// idx follows the SELECT list one column at a time; adding, removing or reordering
				// a column in the query needs the same change here.
				Contract contract = new Contract(rs.getLong(idx++));
				contract.setCode(rs.getString(idx++));
				contract.setDescription(rs.getString(idx++));
				contract.setContractType(new ContractType(rs.getLong(idx++)));
				contract.setOwner(rs.getString(idx++));
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell "no customer"
				// from ID 0.
				long idCust = rs.getLong(idx++);
				if (rs.wasNull()) {
					contract.setCustomer(null);
				} else {
					contract.setCustomer(new Customer(idCust));
				}
				contract.setStartDate(rs.getDate(idx++));
				contract.setEndDate(rs.getDate(idx++));
				contract.setSignDate(rs.getDate(idx++));
				// As with the customer, wasNull separates a missing account manager from ID 0.
				long idAccMgr = rs.getLong(idx++);
				if (rs.wasNull()) {
					contract.setAccountManager(null);
				} else {
					contract.setAccountManager(new Employee(idAccMgr));
				}
				contract.setDuration(rs.getShort(idx++));
				contract.setTermOfNotice(rs.getShort(idx++));
				contract.setTerminationDate(rs.getDate(idx++));
				contract.setAutExtensionPeriod(rs.getShort(idx++));
				contract.setPurchaseOrder(rs.getString(idx++));
				contract.setSystemUserID(rs.getLong(idx++));
				contract.setTimestamp(rs.getTimestamp(idx++));
				contract.getContractType().setCode(rs.getString(idx++));
				contract.getContractType().setDescription(rs.getString(idx++));				
				if (contract.getAccountManager() != null) {
					// Column order: the employee name is read before the customer columns, but the
					// null checks branch in the order account manager, then customer; each skipped
					// branch must still advance idx so every later getter reads its own column.
					contract.getAccountManager().setName(rs.getString(idx++));
				} else {
					// No account manager: the EMPLOYEE.NAME column is still in the row and must be
					// skipped.
					idx++;
				}
				if (contract.getCustomer() != null) {
					contract.getCustomer().setNumber(rs.getLong(idx++));
					contract.getCustomer().setName(rs.getString(idx++));
				} else {
					// No customer: both CUSTOMERNUMBER and NAME are skipped, so idx moves on by
					// two.
					idx++;
					idx++;
				}
				contract.setSystemUserName(rs.getString(idx++));
				contract.setRenegotiationDate(rs.getDate(idx++));
				// Only the exact value "Y" counts as true; NULL or any other value gives false.
				contract.setWarnPriceIncrease("Y".equals(rs.getString(idx++)));
				contract.setWarnPriceIncreaseDays(rs.getShort(idx++));				
				// A NULL currency becomes a Currency with ID 0, because wasNull is not checked
				// here.
				contract.setCurrency(new Currency(rs.getLong(idx++)));
				this.populateFlexFields(contract);
				return contract;
			} else {
				return null;
			}
		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}	
		// Reached only after a cancellation or a handled exception, so callers get null both for
		// "not found" and for a failed load.
		return null;
	}
	
	/**
	 * Returns fully loaded contracts whose customer link for this customer covers artDate and that
	 * are marked commission payable; the list is empty when nothing matches.
	 */
	public ArrayList getContractsForCommissionExtension(long customerID, Date artDate) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		ArrayList contractsList = new ArrayList();
		try {
			String sqlStatement =
				"select con.contract_id\n" +
				"  from contract con, contractcustomer cc\n" +
				" where cc.customer_link_id = ?\n" +
				"   and cc.contract_id = con.contract_id\n" +
				"   and cc.startdate <= ?\n" +
				"   and cc.enddate > ?\n" +
				"   and con.commisionpayablesales = 'Y'";	
				
	
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setDate(2, artDate);
			stmt.setDate(3, artDate);
									
			rs = stmt.executeQuery();			 
			while (rs.next()) {
				Contract contract = new Contract(rs.getLong(1));
				// load runs one more query for each contract, so a long list costs one round trip
				// per row.
				this.load(contract);
				
				contractsList.add(contract);
			} 
			return contractsList;
		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}	
		// After a cancellation or a handled error, whatever was collected before the failure is
		// returned.
		return contractsList;
	}

	/**
	 * Moves every contract from one contact person to the other and copies the new person's name
	 * as well; if that person does not exist, the name becomes NULL.
	 */
	public void updateContractForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	
		try {			
			sqlStatement =
				"update contract c\n"                                                      +
				"   set c.contactperson_id  = ?,\n"                                        +
				"       c.contactpersonname = (select cp.name\n"                           +
				"                                from contactperson cp\n"                  +
				"                               where cp.contactperson_ID = ?)\n"          +
				" where c.contactperson_id = ?"                                            ;
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, replaceContactPersonID);
			stmt.setLong(3, contactPersonID);			
			stmt.executeUpdate();	
		}
		catch (SQLException sqle) {			
			ExceptionHandlerServer.handle(sqle);	
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * True if any contract under the master agreement ends exactly on the given date.
	 */
	public boolean existsContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		String sqlStatement = null;
		
		try {						
			sqlStatement =
				" select 1 "                                        +
				" from contract c "                                  +				
				" where c.masteragreement_id = ? "                  +
				" and c.enddate = ? "; 
				
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, masterAgreementID);
			stmt.setDate(2, ABSUtil.fromLongToDate(oldScheduledEndDateLong));
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}	

		return false;
	}
	
	/**
	 * True if any contract under the master agreement ends after the given date.
	 */
	public boolean existsActiveContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		String sqlStatement = null;
		
		try {
			sqlStatement =
				" select 1 "                                        +
				" from contract c "                                  +				
				" where c.masteragreement_id = ? "                  +
				" and c.enddate > ? "; 
				
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, masterAgreementID);
			stmt.setDate(2, ABSUtil.fromLongToDate(oldScheduledEndDateLong));
			rs = stmt.executeQuery();
									
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}			
		return false;
	}

	/**
	 * Only contracts ending exactly on the old date are moved, so contracts with their own end
	 * date are not changed.
	 */
	public void updateContractsWithNewScheduledEndDate(long masterAgreementID, Date oldScheduledEndDate, Date scheduledEndDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	
		try {			
			sqlStatement =
				" update contract c "                                                      +
				" set c.enddate = ? "                                                      +
				" where c.masteragreement_id = ? "                                         +
				" and c.enddate = ? "                                                     ;
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, scheduledEndDate);
			stmt.setLong(2, masterAgreementID);
			stmt.setDate(3, oldScheduledEndDate);
			stmt.executeUpdate();	
		}
		catch (SQLException sqle) {			
			ExceptionHandlerServer.handle(sqle);	
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	

	/**
	 * Marks a contract as extended: new end date, duration, status and transaction type, plus the
	 * renegotiation date and audit fields.
	 */
	public void updateExtendedContract(long contractID, long contractStartDateLong, int newDuration, long newEndDateLong, long renegotiatedDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	
		try {
			int index = 1;
			Date newEndDate = ABSUtil.fromLongToDate(newEndDateLong);
			Date startDate = ABSUtil.fromLongToDate(contractStartDateLong);
			Date renegotiatedDate = ABSUtil.fromLongToDate(renegotiatedDateLong);			
			// Status is looked up by group and code for the default locale; the transaction type
			// ID is fixed.
			long extendedStatusID = AppServer.getInstance().getStatusID("CO", "30", Locale.getDefault());
			long transactionTypeExtensionID = 705L;

			sqlStatement =
				"\tupdate contract c  "                                  +
				"\tset c.enddate = ?, c.duration = ?, c.status_id = ?, c.transactiontype_id = ?, c.systemuser_id = ?, c.timestamp = ?, c.renegotiationdate = ?  "   +
				"where c.contract_id = ? ";																						
										
			stmt = con.prepareStatement(sqlStatement);
			// the new end date never lies before the contract start date
			stmt.setDate(index++, (ABSUtil.compareSQLDates(newEndDate, startDate) >= 0 ? newEndDate : startDate));
			stmt.setInt(index++, newDuration);
			stmt.setLong(index++, extendedStatusID);
			stmt.setLong(index++, transactionTypeExtensionID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(index++, renegotiatedDate );
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();	
		}
		catch (SQLException sqle) {			
			ExceptionHandlerServer.handle(sqle);	
		}
		finally {
			// A failure while closing is passed to the handler as well, so it is reported rather
			// than lost.
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
				
	/**
	 * Marks a contract as terminated; the termination date is stored as given, while the end date
	 * is kept no earlier than the start date.
	 */
	public void updateTerminatedContract(long contractID, long contractStartDateLong, long lostReasonCodeID, long lostCompetitorID, long newTerminationDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	
		try {
			int index = 1;
			Date newTerminationDate = ABSUtil.fromLongToDate(newTerminationDateLong);
			Date startDate = ABSUtil.fromLongToDate(contractStartDateLong);
			long terminatedStatusID = AppServer.getInstance().getStatusID("CO", "50", Locale.getDefault());
			long transactionTypeTerminationID = 704L;

			sqlStatement =
				"\tupdate contract c  "                                  +
				"\tset c.terminationdate = ?, c.enddate = ?, c.status_id = ?, c.transactiontype_id = ?, "   +
				"c.lostreason_id = ?, c.lostcompetitor_id = ?, "   +
				"c.systemuser_id = ?, c.timestamp = ?  "   +
				"where c.contract_id = ? ";																						
										
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newTerminationDate);
			// the end date never lies before the contract start date
			stmt.setDate(index++, (ABSUtil.compareSQLDates(newTerminationDate, startDate) >= 0 ? newTerminationDate : startDate));
			stmt.setLong(index++, terminatedStatusID);
			stmt.setLong(index++, transactionTypeTerminationID);
			// An ID of 0 or below means "none" and is stored as NULL.
			if (lostReasonCodeID > 0) {
				stmt.setLong(index++, lostReasonCodeID);
			}
			else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			if (lostCompetitorID > 0) {
				stmt.setLong(index++, lostCompetitorID);
			}
			else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();	
		}
		catch (SQLException sqle) {			
			ExceptionHandlerServer.handle(sqle);	
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
}
