package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction
{
	/**
	 * Loads the AR transactions for the ageing control: invoiced ones, ones without an invoice
	 * and, when a debtor or pay-by customer is given, the ones paid by that customer.
	 * @param sc
	 */
	@Override
	public ArrayList getARTransForAragingControl( SelectionCriteria sc) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		ArrayList al = null;
		int idx = 1;		
		long billToOrPayByCust_ID = -1;
		long cust_ID = -1;
		boolean useDellToCustomer = false;
		
		try {
			// The debtor / pay-by customer and customer filters are taken out of the criteria and bound separately
			if( sc != null) {
				// The debtor and customer filters are removed from the criteria because each
				// select matches them against different columns. They need their own placeholders.
				SelectionCriteria.ConditionObject co = sc.getConditionForField( "debtorOrPayByCust");
				if( co != null) {
					billToOrPayByCust_ID = (Long)co.value;
					sc.removeCondition( co);
				}
				
				co = sc.getConditionForField( "customer");
				if( co != null) {
					cust_ID = (Long)co.value;
					sc.removeCondition( co);
				}				
			}

			// The flag only switches the debtor and customer matching from the bill-to link to the
			// delivery link, falling back to bill-to when the delivery link is null. It must be
			// removed before getSQLWhere so it does not become a column condition.
			if( (sc != null) && (sc.getConditionForField("use_dell_to_customer") != null)) {
				useDellToCustomer = true;
				sc.removeCondition( "use_dell_to_customer", 1, "true", 9);				
			}
			
			
			String sqlStmtDateNull = "";
			String sqlStmtDateNotNull = "";
			String sqlStmtBillToOrPayByCust = "";
			String sqlStatement = "SELECT A.ARTRANSACTION_ID, \n" +
						          "       A.BUSINESSUNIT_ID, \n" +
						          "       A.ARTRANSACTIONDATE, \n" +
						          "       A.BILLTOCUSTOMER_LINK_ID, \n" +
						          "       A.AMOUNT, \n" +
						          "       A.TOTALAPPLIEDAMOUNT, \n" +
						          "       A.PAYMENTTYPE, \n" +
						          "       A.INVOICEHEADER_ID, \n" +
						          "       A.INVOICENUMBER, \n" +
						          "       A.Debitcredit, \n" +
						          "       A.ARTRANSACTIONTYPE_ID, \n";
			
			 sqlStmtDateNotNull = sqlStatement +
			 					"       IHE.PAYMENTTERMSDUEDATE PAYTERMSDUEDATE, \n" +
			 					"       A.SYSTEMUSER_ID, \n" +
			 					"       A.TIMESTAMP \n" +
					             "  FROM ARTRANSACTION A, INVOICEHEADEREXTRAINFO IHE,  ARTRANSACTIONTYPE ART " +
					             ((cust_ID > -1) ? " ,CUSTOMER_LINK CL1 \n" : "") + 
					             "  WHERE IHE.INVOICEHEADER_ID = A.INVOICEHEADER_ID and \n" +
					             "        ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID and " +
					             "        ART.TYPENUMBER <> 2 and " +
		                     "        a.originaltransaction_id = a.artransaction_id \n" +			 					             
					             ((billToOrPayByCust_ID > -1) ? ((
					            		 (useDellToCustomer) ?  " and (COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = ? " :
					            			 "and (A.BILLTOCUSTOMER_LINK_ID = ? "
					            		 ) + "  or IHE.PAYBYCUSTOMER_LINK_ID = ?) \n") : "") + 
					            ((cust_ID > -1) ? 
					            		((useDellToCustomer) ?  " and COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID  " : 
					            			" and (A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID  or IHE.PAYBYCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID)" 
					            		) + " and CL1.CUSTOMER_ID = ? \n"
			                 	: "");
			 
			 // Rows without an invoice have no due date. A typed null keeps the column count equal
			 // across the union branches.
			 sqlStmtDateNull = sqlStatement + "       null PAYTERMSDUEDATE, \n" +
			 				   "       A.SYSTEMUSER_ID, \n"  +
			 				   "       A.TIMESTAMP \n"   +
					           "  FROM ARTRANSACTION A , ARTRANSACTIONTYPE ART, CUSTOMERBILLINGINFO CUSTBI" +
							    ((cust_ID > -1) ? " ,CUSTOMER_LINK CL1 \n" : "") + 
					           "  WHERE A.INVOICEHEADER_ID IS NULL and " +
					           "        ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID and " +
					           "        ART.TYPENUMBER <> 2 and " +
	                     "        a.originaltransaction_id = a.artransaction_id and\n" +
	                     "        A.BILLTOCUSTOMER_LINK_ID = CUSTBI.CUSTOMER_ID\n" +	                     	                     
					             ((billToOrPayByCust_ID > -1) ? " AND A.BILLTOCUSTOMER_LINK_ID = ? " : "") + 
					             ((cust_ID > -1) ? " and (A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID OR CUSTBI.PAYBYCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID) and CL1.CUSTOMER_ID = ? \n"
					            	: "");
			 
			 // Without this third select, uninvoiced transactions whose customer has this debtor
			 // as pay-by customer would be missed. The second select matches the debtor only on
			 // the bill-to link.
			 if( billToOrPayByCust_ID > -1) {				 
				 sqlStmtBillToOrPayByCust = "\n union \n" +
				 							sqlStatement +
				 							"       NULL PAYTERMSDUEDATE,\n" +
				 							"       A.SYSTEMUSER_ID,\n" +
				 							"       A.TIMESTAMP\n" +
				                            "  FROM ARTRANSACTION       A,\n" + 
				                            "       ARTRANSACTIONTYPE   ART,\n" + 
				                            "       CUSTOMERBILLINGINFO CUSTBI\n" +	                   	                 
				                    " WHERE A.INVOICEHEADER_ID IS NULL\n" + 
				                    "   AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
				                    "   AND ART.TYPENUMBER <> 2 " +
				                    "   AND a.originaltransaction_id = a.artransaction_id\n" + 
				                    "   AND A.BILLTOCUSTOMER_LINK_ID = CUSTBI.CUSTOMER_ID\n" +                   
				                    "   AND CUSTBI.PAYBYCUSTOMER_LINK_ID = ? \n ";
			 }
			 else
			 {
				 sqlStmtBillToOrPayByCust = ""; 
			 }
			
			// From here on sqlStatement holds the conditions shared by all the selects
			sqlStatement= "";
            
			// Only field 0 is tested, so an open or closed condition is recognised only when it is
			// the first criterion. Each one is removed so getSQLWhere does not render it again.
			if( (sc != null) && (sc.getField( 0).equals( "open"))) {
				sqlStatement += " and A.ISOPEN_YN = 'Y' ";
				sc.removeCondition( "open", 1, "null", 9);
			}
			if( (sc != null) && (sc.getField( 0).equals( "closed"))) {
				sqlStatement += " and A.ISOPEN_YN = 'N' ";
				sc.removeCondition( "closed", 1, "null", 9);
			}
		      if( (sc != null) && (sc.getConditionForField("not_child_consolid") != null)) {
		    	  sqlStatement += " and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
		    	 sc.removeCondition("not_child_consolid", 1, "null", 9);
		    	 }
			
			String sqlWhere = getSQLWhere( sc);
			if( sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere );
			}
			
			sqlStmtDateNotNull += sqlStatement;
			sqlStmtDateNull += sqlStatement;
			
			if( billToOrPayByCust_ID > -1) {
				sqlStmtBillToOrPayByCust += sqlStatement;
			}
			
			// Three selects are joined by UNION, which also drops duplicate rows. The shared
			// conditions were appended to each select, so their bind variables occur once per
			// select, not once in total.
			sqlStatement = sqlStmtDateNotNull + "\n union \n" + sqlStmtDateNull + sqlStmtBillToOrPayByCust;			
			sqlStatement = sqlStatement.concat(" order by ARTRANSACTIONDATE ");
						
			stmt = con.prepareStatement( sqlStatement);
						
			idx = 1;
			int condNo = 0;
			if( (sc != null) && (sc.getNoConditions() > 0)) 
			{
				// Relational operators 13 and 14 are brackets and carry no bind variable, so they
				// are left out of the slot count.
				for(int i=0;i < sc.getNoConditions();i++) 
				{
					// brackets carry no bind variable
					if(	(sc.getRelOperator( i) != 14) &&
						(sc.getRelOperator( i) != 13)   )
					condNo++;
				}
			}											
			
			// Bind order must follow the placeholders in the first select: debtor twice (bill-to
			// or delivery customer, then IHE pay-by), then customer, then the shared criteria. The
			// second and third select repeat their own values and the shared criteria.
			if( billToOrPayByCust_ID > -1){				
				stmt.setLong( idx++, billToOrPayByCust_ID);
				stmt.setLong( idx++, billToOrPayByCust_ID);
			}
			
			if( cust_ID > -1){				
				stmt.setLong( idx++, cust_ID);
			}
			
			if( condNo > 0) {
				doBindVariables( idx, stmt, sc);	
			}
			
			// The criteria binds of the first select take condNo slots; skipping them puts idx on
			// the first placeholder of the second select. Example: debtor and customer set, two
			// conditions, so the first select uses 1-5 and the second select starts at 6.
			idx += condNo;
			
			//2nd select
		 	if( billToOrPayByCust_ID > -1)			 	
				stmt.setLong( idx++, billToOrPayByCust_ID);
			if( cust_ID > -1)			 	
				stmt.setLong( idx++, cust_ID);
			
			//3rd select
			if( billToOrPayByCust_ID > -1)			 	
				stmt.setLong( idx++, billToOrPayByCust_ID);
			
			// Binds the shared criteria once more, after the second and third select's own values.
			// This matches only when the third select is absent, since with a debtor both the
			// second and third selects carry the shared criteria but they are bound here only
			// once.
			if( condNo > 0) {
				doBindVariables( idx, stmt, sc);	
			}
						
			rs = stmt.executeQuery();
			
			al = new ArrayList();
			idx = 1;
			while( rs.next())
			{
				idx = 1;  
				long id = rs.getLong( idx++);
				ARTransaction artransaction = new ARTransaction( id);
				artransaction.setBusinessUnit( new BusinessUnit( rs.getLong( idx++)));
				artransaction.setArtransactionDate( rs.getDate( idx++));
				artransaction.setBillToCustomerLinK( new CustomerLink( rs.getLong( idx++)));
				artransaction.setAmount( rs.getDouble( idx++));
				artransaction.setTotalAppliedAmount( rs.getDouble( idx++));
				artransaction.setPaymenttype( rs.getInt( idx++));
				
				// A null INVOICEHEADER_ID reads as 0 from getLong, so wasNull separates uninvoiced
				// rows from invoiced ones.
				long invh_id = rs.getLong( idx++);
				if( !rs.wasNull()) {
					artransaction.setInvoiceHeader( new InvoiceHeader( invh_id));
				} else {
					artransaction.setInvoiceHeader( null);
				}
				artransaction.setInvoiceNumber( rs.getLong( idx++));
				artransaction.setDebitCredit( rs.getString( idx++));
				artransaction.setARTransactionType( new ARTransactionType( rs.getLong( idx++)));
				// The due date column is always in the row, so idx must still advance when there
				// is no invoice header to hold it.
				if (artransaction.getInvoiceHeader() != null) {
					artransaction.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate( idx++));
				} else {
					idx++;
				}
				artransaction.setSystemUserID(rs.getLong( idx++));
				artransaction.setTimestamp(rs.getTimestamp( idx++));
				
				al.add( artransaction);
			}										
		} catch (Exception e) {
			// After an exception is handled, the method returns null instead of a partial list,
			// because al is only created once the query has run.
			ExceptionHandlerServer.handle( e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}	
		


/**
 * @param sc
 * @return true if at least one AR transaction matches the criteria
 */
@Override
public boolean existsARTransactions( SelectionCriteria sc) throws ServerArchipelException
{		
	Connection con = Transaction.getConnection();
	String sqlWhere = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	boolean result = false;
	int idx = 1;
	// sql statement
	String sqlStatement = " SELECT count(*) FROM ARTRANSACTION A WHERE ";
	try
	{
	 
		// add the remitid null
		if( (sc != null) && (sc.getConditionForField( "remit_null") != null))
		{  
		   sqlStatement += "nvl(A.REMITIDENTIFICATION, ' ') = ' ' ";
		      sc.removeCondition("remit_null", 1, "null", 9);
		      sqlStatement += " AND "; 
		}
		sqlWhere = getSQLWhere( sc);
		if( sqlWhere != null)
		{
		   sqlStatement = sqlStatement.concat( sqlWhere);    
		}
		stmt = con.prepareStatement( sqlStatement);
		if(sqlWhere != null)
		{
			doBindVariables( idx, stmt, sc);    
		}
		rs = stmt.executeQuery();
		// count(*) always returns one row, so the result is true only when at least one
		// transaction matches.
		if( rs.next())
		{
			result = ( rs.getLong(1)) > 0;
		}			
	} catch (Exception e) {
		ExceptionHandlerServer.handle( e);
	} finally {
		DbUtils.close( rs, stmt);
	}
	return result;
}
}
