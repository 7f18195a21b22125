package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data-access methods that look up, approve, and update route transactions for billing.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

	/**
	 * Returns the first unprocessed transaction of the given type for the invoice and line, fully
	 * loaded. Returns null when none exists; if several match, which one is returned is not
	 * defined, because there is no ORDER BY.
	 */
	@Override
	public RouteTransaction getRouteTransactionForInvoiceLineAndTransType(
			InvoiceHeader invoice, InvoiceLine invoiceLine, int transactionType)
					throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteTransaction routetransaction = null;
		try {
			String sqlStatement = new StringBuilder(
					"select rt.routetransaction_id\n")
				.append("  from routetransaction rt\n")
				.append(" where rt.invoiceheader_id = ?\n")
				.append("   and rt.invoiceline_id = ?\n")
				.append("   and rt.routetransactiontype_id = ?\n")
				.append("   and rt.processedstatus = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoice.getID());								//routetransaction-invoiceheader_id
			stmt.setLong(2, invoiceLine.getID());							//routetransaction-invoiceline_id
			stmt.setInt(3, transactionType);								//routetransaction-routetransactiontype_id
			stmt.setInt(4, 0);												//routetransaction-processedstatus
			rs = stmt.executeQuery();
			if (rs.next()) {
				routetransaction = new RouteTransaction(rs.getLong(1));
				load(routetransaction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routetransaction;
	}
	
	/**
	 * Returns the first transaction of the given type for the route control, whatever its approval
	 * or processed status. Returns null when none exists.
	 */
	@Override
	public RouteTransaction getRouteTansactionForRouteControl(int transactionType, long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteTransaction routetransaction = null;
		try {
			String sqlStatement = new StringBuilder(
					"select rt.routetransaction_id\n")
				.append("  from routetransaction rt\n")
				.append(" where rt.routetransactiontype_id = ?\n")
				.append("   and rt.routecontrol_id = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, transactionType);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				routetransaction = new RouteTransaction(rs.getLong(1));
				load(routetransaction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routetransaction;
	}

	/**
	 * Sets approval to 1 for every transaction of the route control, regardless of type or
	 * processed status, and stamps each with the session user and the current time.
	 */
	@Override
	public void approveAllTransForRouteControl(long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    try
	      {
	        String sqlStatement = new StringBuilder(
	        		"update routetransaction rt\n")
	        		.append("   set rt.approvalstatus    = ?,\n")
	        		.append("       rt.systemuser_id      = ?,\n")
	        		.append("       rt.timestamp          = ?\n")
	        		.append(" where rt.routecontrol_id = ?\n ").toString();
	        stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        stmt.setInt(idx++, 1);														//routetransaction-approvalstatus
	        stmt.setLong(idx++, getSession().getSysUserProfile().getID());				//routetransaction-systemuser_id
	        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));		//routetransaction-timestamp
	        stmt.setLong(idx++, routeControlID);										//routetransaction-routecontrol_id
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
	 * Returns approved, unprocessed type-752 transactions for the invoice's route control and
	 * stop. Only the ID, NUMBERVALUE1, DOUBLEVALUE1 and error message are populated. The list is
	 * empty when nothing matches.
	 */
	@Override
	public List<RouteTransaction> getApplyPaymentTransactionsForRoute(InvoiceHeader invoice)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    List<RouteTransaction> routeTransactionList = new ArrayList<RouteTransaction>(); 
	    try
	      {
	        String sqlStatement1 = new StringBuilder(
	        		"select RT.ROUTETRANSACTION_ID,\n")
	        		.append("       RT.NUMBERVALUE1,\n")
	        		.append("       RT.DOUBLEVALUE1,\n")
	                .append("       RT.PROCESSERRORMESSAGE\n")
	        		.append("  from ROUTETRANSACTION RT\n")
	        		.append(" where RT.ROUTECONTROL_ID = ?\n")
	        		.append("   and RT.STOP_ID = ?\n")
	        		.append("   and RT.ROUTETRANSACTIONTYPE_ID = ?\n")
	        		.append("   and RT.APPROVALSTATUS = ?\n")
	        		.append("   and RT.PROCESSEDSTATUS = ?").toString();
	        stmt = con.prepareStatement(sqlStatement1);
	        // Both the route control and the stop of the invoice must be set, because their IDs
	        // are read here.
	        stmt.setLong(1, invoice.getRouteControl().getID());							//routetransaction-routecontrol_id
	        stmt.setLong(2, invoice.getStop().getID());									//routetransaction-stop_id
	        stmt.setInt(3, 752);														//routetransaction-routetransactiontype_id
	        stmt.setInt(4, 1);															//routetransaction-approvalstatus
	        stmt.setInt(5, 0);															//routetransaction-processedstatus
	        rs = stmt.executeQuery();
	        while (rs.next()) {
	        	int index = 1;
	        	RouteTransaction routeTransaction = new RouteTransaction();
	        	routeTransaction.setID(rs.getLong(index++));	//routetransaction_id
	        	routeTransaction.setNumberValue1(rs.getLong(index++));	//numbervalue1
	        	routeTransaction.setDoubleValue1(rs.getDouble(index++)); //doublevalue1
	        	routeTransaction.setProcessErrorMessage(rs.getString(index++)); //processerrormessage	        	
	        	routeTransactionList.add(routeTransaction);
	        }
	        return routeTransactionList;
	      }
	      catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	      }
	      finally {
	        DbUtils.close(rs, stmt);
	      }
	    return routeTransactionList;
	}
	
	/**
	 * Writes status and errorMessage to two sets of transactions belonging to one invoice. The
	 * first set is type 751 rows whose NUMBERVALUE1 points to an AR transaction of the invoice.
	 * The second set is type 750 rows linked directly by INVOICEHEADER_ID.
	 */
	@Override
	public void updateTransactionToProcessed(long invoiceHeaderID,
			int status, String errorMessage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try
	      {
		    String updateStatement = new StringBuilder(
		    		"update ROUTETRANSACTION RT\n")
		    		.append("   set RT.PROCESSEDSTATUS     = ?,\n")
		    		.append("       RT.PROCESSEDBYUSER_ID  = RT.SYSTEMUSER_ID,\n")
		    		.append("       RT.PROCESSERRORMESSAGE = ?\n")
		    		.append(" where RT.ROUTETRANSACTION_ID in\n")
		    		.append("       (select R.ROUTETRANSACTION_ID\n")
		    		.append("          from ROUTETRANSACTION R, ARTRANSACTION ART, INVOICEHEADER IH\n")
		    		.append("         where ART.ARTRANSACTION_ID = R.NUMBERVALUE1\n")
		    		.append("           and ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n")
		    		.append("           and IH.INVOICEHEADER_ID = ?\n")
		    		.append("           and R.ROUTETRANSACTIONTYPE_ID = ?\n")
		    		.append("        union\n")
		    		.append("        select R.ROUTETRANSACTION_ID\n")
		    		.append("          from ROUTETRANSACTION R\n")
		    		.append("         where R.INVOICEHEADER_ID = ?\n")
		    		.append("           and R.ROUTETRANSACTIONTYPE_ID = ?)").toString();
		    stmt = con.prepareStatement(updateStatement);
		    // Parameters 3-4 feed the first branch of the union and parameters 5-6 feed the
		    // second, so the invoice ID is bound twice.
		    stmt.setInt(1, status);
		    stmt.setString(2, errorMessage);	        		//routetransaction-processerrormessage
		    stmt.setLong(3, invoiceHeaderID);					//artransaction-invoiceheader_id
		    stmt.setLong(4, 751L);								//routetransaction-routetransactiontype_id
		    stmt.setLong(5, invoiceHeaderID);					//routetransaction-invoiceheader_id
		    stmt.setLong(6, 750L);								//routetransaction-routetransactiontype_id
	        stmt.executeUpdate();
    	}
	    catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);
	    }
	}

	/**
	 * Returns the ID of the oldest unprocessed type-300 transaction matching this route, stop or
	 * customer link, and NUMBERVALUE7. Returns -1 when no row matches.
	 */
	@Override
	public long getOldMasterRouteTransactionID(TransactionDTO garmentTrans)
			throws ServerArchipelException {
		long masterRouteTransaction_ID = -1;
		ResultSet rs = null;	    	
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    try
	      {
	    	// When a stop ID is present the row is matched on STOP_ID; otherwise it is matched on
	    	// CUSTOMER_LINK_ID. Either way there is exactly one placeholder here, so the bind
	    	// order below does not change.
	    	String sqlStatement = new StringBuilder(
	    			"select RT.ROUTETRANSACTION_ID from ROUTETRANSACTION RT \n")
	    			.append("where RT.ROUTECONTROL_ID = ? \n")
	    			.append(garmentTrans.getStopID() != null ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? ")
	    			.append("and RT.NUMBERVALUE7 = ? \n")
	    			.append("and RT.ROUTETRANSACTIONTYPE_ID = ? \n")
	    			.append("and RT.PROCESSEDSTATUS = ? \n")
	    			.append("order by RT.TIMESTAMP asc \n").toString();
	        stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        stmt.setLong(idx++, garmentTrans.getRouteID());			//routetransaction-routecontrol_id	
	        // This must test the same condition as the SQL branch above, so the bound value goes
	        // to the column that was actually selected.
	        stmt.setLong(idx++, garmentTrans.getStopID() != null ? garmentTrans.getStopID() : garmentTrans.getCustomerID());				//routetransaction-stop_id or customer_link_id
	        stmt.setLong(idx++, garmentTrans.getLong7());			//routetransaction-numbervalue7	        
	        stmt.setLong(idx++, 300L);								//routetransaction-routetransactiontype_id
	        stmt.setInt(idx++, 0);									//routetransaction-processedstatus	        	    		
	        rs = stmt.executeQuery();
	        if (rs.next()) {
	        	masterRouteTransaction_ID = rs.getLong(1);
	        }	        
	      }
	      catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	      }
	      finally {
	        DbUtils.close(rs, stmt);
	      }		
	    return masterRouteTransaction_ID;		
	}
	
	/**
	 * Loads approved (1), unprocessed (0) transactions of one type for a route control, together
	 * with customer, stop and type-description data taken from subselects.
	 */
	@Override
	public List<RouteTransaction> getContractApprovedTransForAddOrModifyProductBilling(long routeControlID, int routeTransactionType)
			throws ServerArchipelException {
		ResultSet rs = null;	    	
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    List<RouteTransaction> routeContractAddProductTrans = new ArrayList<RouteTransaction>();
	    try
	      {
	    	String sqlStatement = new StringBuilder(
	    			" select RT.ROUTETRANSACTION_ID, ")
	    				.append(" RT.CUSTOMER_LINK_ID,")
	    				.append(" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,")
	    				.append(" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,")
	    				.append(" (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),")
	    				.append(getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?"))).append(",")
	    				.append(" (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID),")
	    				.append("  RT.DATEVALUE1,")
	    				.append("  RT.NUMBERVALUE1,")
	    				.append("  RT.NUMBERVALUE2,")
	    				.append("  RT.NUMBERVALUE4,")
	    				.append("  RT.NUMBERVALUE7,")
	    				.append("  RT.DOUBLEVALUE1,")
	    				.append("  RT.DOUBLEVALUE2,")
	    				.append("  RT.DOUBLEVALUE3,")
	    				.append("  RT.DOUBLEVALUE4,")
	    				.append("  RT.DOUBLEVALUE5,")
	    				.append("  RT.DOUBLEVALUE6,")
	    				.append("  RT.DOUBLEVALUE7,")
	    				.append("  RT.DOUBLEVALUE8,")
	    				.append("  RT.DOUBLEVALUE9,")
	    				.append("  RT.DOUBLEVALUE10,")
	    				.append("  RT.DOUBLEVALUE11,")
	    				.append("  RT.DOUBLEVALUE12,")
	    				.append("  RT.DOUBLEVALUE13,")
	    				.append("  RT.DOUBLEVALUE14,")
	    				.append("  RT.DOUBLEVALUE15,")
	    				.append("  RT.DOUBLEVALUE16,")
	    				.append("  RT.DOUBLEVALUE17,")
	    				.append("  RT.DOUBLEVALUE18 ")
	    				.append(" from ROUTETRANSACTION RT")
	    				.append(" where RT.ROUTECONTROL_ID = ? ")
	    				.append(" and RT.APPROVALSTATUS = ?")
	    				.append(" and RT.PROCESSEDSTATUS = ?")
	    				.append(" and RT.ROUTETRANSACTIONTYPE_ID = ?").toString();
	        stmt = con.prepareStatement(sqlStatement);	        
	        int index = 1;
	        // The bind order must follow the placeholder order in the text: language, route
	        // control, approval, processed, type.
	        stmt.setLong(index++, (getSession().getCurrentLanguage()).getID());		//language-language_id
	        stmt.setLong(index++, routeControlID);									//routetransaction-routecontrol_id
	        stmt.setInt(index++, 1);												//routetransaction-approvalstatus
	        stmt.setInt(index++, 0);												//routetransaction-processedstatus
	        stmt.setLong(index++, routeTransactionType);							//routetransaction-routetransactiontype_id
	        rs = stmt.executeQuery();
	        // Columns are read by position, so the read order must match the select list exactly.
	        while (rs.next()) {
	        	index = 1;
	        	RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));	//routetransaction-routetransaction_id
	        	routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));		//routetransaction-customer_link_id
	        	// JDBC getInt and getLong return 0 for SQL NULL, so a missing customer, stop or
	        	// number reads as 0 rather than null.
	        	routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));		//customer-customernumber
	        	routeTransaction.getCustomerLink().setName(rs.getString(index++));				 //customer-name
	        	routeTransaction.setStop(new Stop());
	        	routeTransaction.getStop().setStopNumber(rs.getInt(index++));					//stop-stopnumber
	        	// The type is built from the argument rather than read from the row. This is
	        	// consistent because the WHERE clause filters on that same type.
	        	routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));	//routetransactiontype-routetransactiontype_id
	        	routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));			//routetransactiontype-description
	        	routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));			//routetransactiontype-factorydescription
	        	// getDate returns null for SQL NULL, so dateValue1 may be null.
	        	routeTransaction.setDateValue1(rs.getDate(index++));		//routetransaction-datevalue1
	        	routeTransaction.setNumberValue1(rs.getLong(index++));		//routetransaction-numbervalue1
	        	routeTransaction.setNumberValue2(rs.getLong(index++));		//routetransaction-numbervalue2
	        	routeTransaction.setNumberValue4(rs.getLong(index++));		//routetransaction-numbervalue4
	        	routeTransaction.setNumberValue7(rs.getLong(index++));		//routetransaction-numbervalue7
	        	routeTransaction.setDoubleValue1(rs.getDouble(index++));	//routetransaction-doublevalue1
	        	routeTransaction.setDoubleValue2(rs.getDouble(index++));	//routetransaction-doublevalue2
	        	routeTransaction.setDoubleValue3(rs.getDouble(index++));	//routetransaction-doublevalue3
	        	routeTransaction.setDoubleValue4(rs.getDouble(index++));	//routetransaction-doublevalue4
	        	routeTransaction.setDoubleValue5(rs.getDouble(index++));	//routetransaction-doublevalue5
	        	routeTransaction.setDoubleValue6(rs.getDouble(index++));	//routetransaction-doublevalue6
	        	routeTransaction.setDoubleValue7(rs.getDouble(index++));	//routetransaction-doublevalue7
	        	routeTransaction.setDoubleValue8(rs.getDouble(index++));	//routetransaction-doublevalue8
	        	routeTransaction.setDoubleValue9(rs.getDouble(index++));	//routetransaction-doublevalue9
	        	routeTransaction.setDoubleValue10(rs.getDouble(index++));	//routetransaction-doublevalue10
	        	routeTransaction.setDoubleValue11(rs.getDouble(index++));	//routetransaction-doublevalue11
	        	routeTransaction.setDoubleValue12(rs.getDouble(index++));	//routetransaction-doublevalue12
	        	routeTransaction.setDoubleValue13(rs.getDouble(index++));	//routetransaction-doublevalue13
	        	routeTransaction.setDoubleValue14(rs.getDouble(index++));	//routetransaction-doublevalue14
	        	routeTransaction.setDoubleValue15(rs.getDouble(index++));	//routetransaction-doublevalue15
	        	routeTransaction.setDoubleValue16(rs.getDouble(index++));	//routetransaction-doublevalue16
	        	routeTransaction.setDoubleValue17(rs.getDouble(index++));	//routetransaction-doublevalue17
	        	routeTransaction.setDoubleValue18(rs.getDouble(index++));	//routetransaction-doublevalue18
	        	routeContractAddProductTrans.add(routeTransaction);
	        }	        
	      }
	      catch (SQLException se) {
	    	  ExceptionHandlerServer.handle(se);
	      }
	      finally {
	        DbUtils.close(rs, stmt);
	      }		
	    return routeContractAddProductTrans;		
	}
	
	/**
	 * Counts approved, unprocessed transactions of types 500, 501 and 504-507 for a route control.
	 */
	@Override
	public int getAllApprovedContractTrans(long routeControlID)
			throws ServerArchipelException {
		ResultSet rs = null;	    	
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    int numberOfTrans = 0; 
	    try
	      {
	    	String sqlStatement = new StringBuilder(
	    			" select count(1) from ROUTETRANSACTION RT")
	    				.append(" where RT.ROUTECONTROL_ID = ? ")
	    				.append(" and RT.APPROVALSTATUS = ?")
	    				.append(" and RT.PROCESSEDSTATUS = ?")
	    				.append(" and RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?, ?, ?)").toString();
	        stmt = con.prepareStatement(sqlStatement);	        
	        int index = 1;
	        stmt.setLong(index++, routeControlID);									//routetransaction-routecontrol_id
	        stmt.setInt(index++, 1);												//routetransaction-approvalstatus
	        stmt.setInt(index++, 0);												//routetransaction-processedstatus
	        stmt.setLong(index++, 500L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 501L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 504L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 505L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 506L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 507L);											//routetransaction-routetransactiontype_id
	        rs = stmt.executeQuery();
	        // count always returns one row, so the result is 0 when nothing matches.
	        if (rs.next()) {
	        	numberOfTrans = rs.getInt(1);
	        }	        
	      }
	      catch (SQLException se) {
	    	  ExceptionHandlerServer.handle(se);
	      }
	      finally {
	        DbUtils.close(rs, stmt);
	      }		
	    return numberOfTrans;		
	}
	
	/**
	 * Marks one contract transaction as processed by writing status 2. The same user ID and the
	 * same timestamp are written to both the processed columns and the audit columns, so the two
	 * pairs always match.
	 */
	@Override
	public void updateRouteContractTransactionStatusAsProcessed(long routeTransID, long plpcID)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();   
		PreparedStatement stmt = null;    
		ResultSet rs = null;   
		long sysUserID = getSession().getSysUserProfile().getID();   
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());   
		try   {   
			// The PLPC_ID assignment is added to the SQL only when plpcID is positive. Otherwise
			// the column keeps its stored value. This test must stay identical to the one guarding
			// the bind below, or every later placeholder index shifts by one.
			String sqlStatement = new StringBuilder(" update ROUTETRANSACTION RT  set RT.PROCESSEDSTATUS     = ?,")   
					.append(" \t\t RT.PROCESSEDBYUSER_ID = ?,")   
					.append(" \t\t RT.PROCESSEDTIMESTAMP = ?,")
					.append(plpcID > 0 ? " \t\t RT.PLPC_ID  = ?," : "")
					.append(" \t\t RT.SYSTEMUSER_ID      = ?,")  
					.append(" \t\t RT.TIMESTAMP          = ?")   
					.append(" where RT.ROUTETRANSACTION_ID = ? ").toString();
			stmt = conn.prepareStatement(sqlStatement);   
			int index = 1;   
			stmt.setInt(index++, 2);    
			stmt.setLong(index++, sysUserID);   //routetransaction-processedByUser_id   
			stmt.setTimestamp(index++, timestamp); //routetransaction-processedTimeStamp    
			// This bind fills the optional PLPC_ID placeholder. With plpcID > 0 there are seven
			// parameters; otherwise there are six.
			if (plpcID > 0)
				stmt.setLong(index++, plpcID);
			stmt.setLong(index++, sysUserID);	//routetransaction-systemuser_id
			stmt.setTimestamp(index++, timestamp);	//routetransaction-timestamp
			stmt.setLong(index++, routeTransID);	//routetransaction-routetransaction_id
			stmt.executeUpdate();
		}   
		catch (SQLException sqle) { 
			ExceptionHandlerServer.handle(sqle);
		}   
		finally   { 
			DbUtils.close(rs, stmt);
		}        
	}
	
	/**
	 * Marks one contract transaction with status 3 and stores msgError. As in the processed case,
	 * the same user and timestamp go to both column pairs.
	 */
	@Override
	public void updateRouteContractTransactionStatusAsError(long routeTransID, String msgError)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();   
		PreparedStatement stmt = null;    
		long sysUserID = getSession().getSysUserProfile().getID();   
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());   
		try   { 
			String sqlStatement = " update ROUTETRANSACTION RT  set RT.PROCESSEDSTATUS     = ?,  " + 
					"\t\tRT.PROCESSERRORMESSAGE = ?,  " + 
					"\t\tRT.PROCESSEDBYUSER_ID  = ?,  " + 
					"\t\tRT.PROCESSEDTIMESTAMP  = ?,  " + 
					"\t\tRT.SYSTEMUSER_ID       = ?,  " + 
					"\t\tRT.TIMESTAMP           = ? " + 
					" where RT.ROUTETRANSACTION_ID = ? "; 
			stmt = conn.prepareStatement(sqlStatement);  
			int index = 1;   
			stmt.setInt(index++, 3);      
			stmt.setString(index++, msgError);	//routetransaction-processerrormessage;  
			stmt.setLong(index++, sysUserID);   //routetransaction-processedByUser_id  
			stmt.setTimestamp(index++, timestamp); //routetransaction-processedTimeStamp    
			stmt.setLong(index++, sysUserID);	//routetransaction-systemuser_id
			stmt.setTimestamp(index++, timestamp);	//routetransaction-timestamp
			stmt.setLong(index++, routeTransID);	//routetransaction-routetransaction_id
			stmt.executeUpdate();
		}   
		catch (SQLException sqle) {  
			ExceptionHandlerServer.handle(sqle);
		}   
		finally   {  
			DbUtils.close(null, stmt);
		}	
	}
}
