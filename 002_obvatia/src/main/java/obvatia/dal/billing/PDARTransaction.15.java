package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate < ARTransaction > implements IPDARTransaction{
    
    @Override
	public ArrayList getARTransactionsForCustomerFinancialDetails(
            SelectionCriteria sc, ITableRowHelper tableRowHelper,boolean allBu)
            throws ServerArchipelException {
  
        Connection      con     = Transaction.getConnection();
        PreparedStatement   stmt    = null;
        ResultSet       rs      = null;
        ArrayList        al  = null;
        
        // A value of -1 disables the X subselect, the CustomerBillingInfo join and the customer
        // bind. Any id of 0 or above turns all three on.
        long billToOrPayByCust_ID = -1;  //Search By customer or Payer Customer . If value = -1 => no selection was made
        long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1 ; 
                
        try {
            
            //保存 "debtorOrPayByCust"选择标准
            if( sc != null ) {
                // This condition is removed from sc before getSQLWhere runs, so it is only applied
                // through the X subselect and never as a generic column filter.
                SelectionCriteria.ConditionObject co = sc.getConditionForField("debtorOrPayByCust");
                //如果找到标准，则应用并将其删除！
                if( co != null ) {
                    billToOrPayByCust_ID = (Long)co.value;
                    sc.removeCondition(co);
                }
            }
	
            //照顾“打开”或“关闭”的选择标准
            boolean isOpenSet = false;
            boolean isOpen = true;
            // Only the first field of sc is checked. An "open" or "closed" flag in any other
            // position is not taken from sc here, so getSQLWhere still sees it. If both flags
            // could match, the later "closed" check wins.
            if( sc != null && sc.getField(0).equals("open") ) {
                isOpen = true;
                isOpenSet = true;
                sc.removeCondition("open", 1,"null",9);
            }
            if( sc != null && sc.getField(0).equals("closed") ) {
                isOpen = false;
                isOpenSet = true;
                sc.removeCondition("closed", 1,"null",9);
            }
    
        
            // The two getCFsDescriptionSubSelect results both use the alias DESCR. This is
            // harmless because the result set is read by position, not by name.
            String sqlStatement = 
            	"SELECT A.ARTRANSACTION_ID,\n"+
                "       A.BUSINESSUNIT_ID,\n"+
                "       A.PROCESSBUSINESSUNIT_ID,\n"+
                "       A.ARTRANSACTIONDATE,\n"+
                "       A.REMITIDENTIFICATION,\n"+
                "       A.BILLTOCUSTOMER_LINK_ID,\n"+
                "       A.AMOUNT,\n"+
                "       A.TOTALAPPLIEDAMOUNT, \n"+
                "       A.PAYMENTTYPE,\n"+
                "       A.INVOICENUMBER,\n"+
                "       A.Debitcredit,\n"+
                "       A.ARTRANSACTIONTYPE_ID,\n"+
                "       C.TYPENUMBER,\n"+
                "       A.Arbalance_Id, " +
                "       A.REMARK,   \n" +
                "       A.SYSTEMUSER_ID,\n" +
                "       A.TIMESTAMP, \n" + 
                getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID","ARTRANSACTIONTYPE",String.valueOf(getSession().getCurrentLanguage().getID() )  )+" DESCR, "+
                "       CURRENCY.CODE,\n" + //How to access directly in the code: a.getCurrency().getCode();
                "       CURRENCY.INVOICEAMOUNTDECIMALS, " +
                "       A.ROUTE_ID, \n" + 
                "       ROUTE.ROUTENUMBER,\n" +
                "       A.BILLTOCUSTOMER_LINK_ID, \n" +
                "       CL1.CUSTOMERNUMBER,\n" +// How to access directly in the code: a.getBillToCustomerLinK().getCustomerNumber()
                "       CL1.NAME,\n"+
                "       A.DELTOCUSTOMER_LINK_ID,\n" +
                "       CL2.CUSTOMERNUMBER,\n" +
                "       CL2.NAME,\n"+
                "       PROCBU.CODE,\n" +// How to access directly in the code: a.getProcessBusinessUnit().getCode();
                "       PROCBU.DESCRIPTION,\n" +// How to access directly in the code: a.getProcessBusinessUnit().getDescription();
                "       PLANT.Code,\n" +//a.getProcessBusinessUnit().getPlant().getCode()
                "       PLANT.Name," +//a.getProcessBusinessUnit().getPlant().getName()
                "      (SELECT IHE.PAYMENTTERMSDUEDATE  FROM INVOICEHEADEREXTRAINFO IHE WHERE A.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID ), " +
                "       originalArTrans.artransaction_id, originalArTrans.ARTRANSACTIONDATE," + 
                getCFsDescriptionSubSelect("originalArTrans.ARTRANSACTIONTYPE_ID","ARTRANSACTIONTYPE",String.valueOf(getSession().getCurrentLanguage().getID()) )+" DESCR "+
                " , remitbatch.batchnumber \n"+
                "  FROM ARTRANSACTION A " +  
                /*  Required only if selecting by payer Customer (or Bill To Customer). Otherwise not needed here
                (CUSTOMERBILLINGINFO) */
                "   \n" +
                "  left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID \n" + 
                "  left outer join ROUTE on A.ROUTE_ID = ROUTE.ROUTE_ID \n " +
                "  left outer join remitbatch on a.remitbatch_id = remitbatch.remitbatch_id\n" +
                
                ( billToOrPayByCust_ID > -1 ? 
                        "    ,(select a.artransaction_id, a.billtocustomer_link_id as selected_customer_id\n" +
                        "      from artransaction a\n" +
                        "     where (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +    
                        (isOpenSet ? 
                        "       and A.ISOPEN_YN = "+(isOpen? "'Y'":"'N'")
                        :" ") +
                        "\n" +
                        "    union\n" +
                        "    select a.artransaction_id, c.paybycustomer_link_id as selected_customer_id\n" +
                        "      from artransaction a, customerbillinginfo c\n" +
                        "     where a.billtocustomer_link_id = c.customer_id\n" +
                        "       and c.customer_id <> c.paybycustomer_link_id\n" +
                        "       and a.invoiceheader_id is null\n" +
                        "       and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" + 
                        (isOpenSet ? 
                        "       and A.ISOPEN_YN = "+(isOpen? "'Y'":"'N'")
                        :" ") +
                        "\n" +
                        "    union\n" +
                        "    select a.artransaction_id, ihe.paybycustomer_link_id as selected_customer_id\n" +
                        "      from artransaction a, invoiceheaderextrainfo ihe\n" +
                        "     where a.invoiceheader_id = ihe.invoiceheader_id \n" + 
                        "       and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +            
                        (isOpenSet ? 
                        "       and A.ISOPEN_YN = "+(isOpen? "'Y'":"'N'")
                        :" ") +
                        "\n"+
                        "    ) X"
                        : " " )+
                /* Other join dependencies */
                ", CUSTOMER_LINK CL1, ARTRANSACTIONTYPE C, CURRENCY, BUSINESSUNIT PROCBU,"+" ARTRANSACTION originalArTrans, PLANT \n " + 
       
                /*when selecting by payer customer, join CUSTOMERBILLINGINFO and the X subselect and filter on the selected customer */   
                (billToOrPayByCust_ID > -1 ?           
                " ,CUSTOMERBILLINGINFO CustBI "
                :" ")+   	
                " WHERE A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID\n" +
                "   AND A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID\n" +
                "   AND A.CURRENCY_ID = CURRENCY.CURRENCY_ID"+
                "   AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID "+
                "   AND A.ORIGINALTRANSACTION_ID = originalArTrans.Artransaction_Id \n" + 
                "   AND PROCBU.Plant_Id = PLANT.Plant_Id \n"+ 
                "   AND C.TYPENUMBER <> 2 \n" + //Hide type 2 transactions from the list
                (!allBu && businessUnitId != -1 ? " AND A.BUSINESSUNIT_ID =  ? ": " ") + (billToOrPayByCust_ID > -1 ? 
                "  AND CL1.CUSTOMER_LINK_ID = CustBI.Customer_Id\n"+
                "  AND A.ARTRANSACTION_ID = X.ARTRANSACTION_ID\n" +
                "  AND x.selected_customer_id = ?  ": " ");
      
            // Like open and closed, this flag is only recognised as the first field. It limits the
            // list to credits whose type is not predefined, or is predefined with type number 5.
            if( sc != null && sc.getField(0).equals("applied_payments") ) {
                sqlStatement += " AND A.DEBITCREDIT = 'C' AND (C.PREDEFINED <> 'Y' OR (C.PREDEFINED = 'Y' and C.TYPENUMBER = 5 ) ) \n";
                sc.removeCondition("applied_payments", 1,"null",9);
            }
      	
            if( sc != null && sc.getConditionForField("not_child_consolid") != null ) {
                sqlStatement += " and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
                sc.removeCondition("not_child_consolid", 1,"null",9);
            }
 	
            
            // This runs after all the custom flags have been removed from sc, so getSQLWhere only
            // sees regular column conditions. A null result means no extra filter and no extra
            // binds.
            String sqlWhere = this.getSQLWhere(sc);		
            if( sqlWhere != null ) 
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
    
            //add sql query for OrderBy clause
            sqlStatement += " order by A.ARTRANSACTIONDATE ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            // Bind order must match the order the placeholders appear in the SQL: business unit
            // first, then selected customer, then the generic criteria from getSQLWhere.
            int idx =1;
            // This condition must stay identical to the one that adds "A.BUSINESSUNIT_ID = ?" to
            // the SQL, or the bind count and the placeholder count differ.
            if (! allBu && businessUnitId != -1) {
                stmt.setLong(idx++, businessUnitId);  
            }
            
            // This condition must match the one that appends "x.selected_customer_id = ?". That
            // placeholder is the last fixed one, before the criteria placeholders.
            if( billToOrPayByCust_ID > -1 )
                stmt.setLong(idx++, billToOrPayByCust_ID);
            
            if( sqlWhere != null ) 
                doBindVariables(idx,stmt,sc);
            
            rs = stmt.executeQuery();		       
    
            al = new ArrayList();
            ARTransaction artransaction = null;
            while(rs.next()) {
                idx = 1;
                // Columns are read strictly by position; idx must end each row in step with the
                // SELECT list. Every branch that skips a nullable value still advances idx past
                // the columns that go with it.
                long artrans_id = rs.getLong(idx++);
                artransaction = new ARTransaction(artrans_id);
                artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                artransaction.setProcessBusinessUnitID(new BusinessUnit(rs.getLong(idx++)));
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setRemitIdentification(rs.getString(idx++));
                artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
                artransaction.setAmount(rs.getDouble(idx++));
                artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
                artransaction.setPaymenttype(rs.getInt(idx++));
                artransaction.setInvoiceNumber(rs.getLong(idx++));
                artransaction.setDebitCredit(rs.getString(idx++));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
                
                // wasNull must be checked right after the getLong it refers to. getLong returns 0
                // for SQL NULL, so a missing balance would otherwise look like id 0.
                long arBalance_id = rs.getLong(idx++);
                if (rs.wasNull())
                    artransaction.setARBalance(null);
                else
                    artransaction.setARBalance(new ARBalance(arBalance_id));
                
                artransaction.setRemark(rs.getString(idx++));
                artransaction.setSystemUserID(rs.getLong(idx++));
                artransaction.setTimestamp(rs.getTimestamp(idx++));
    
                //Get the translated descr in the current language of the session
                ArrayList  allDescriptions = new ArrayList();
                allDescriptions.add( new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(idx++)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                
                //Set the Currency and the decimals used to present the amounts
                artransaction.setCurrency(new Currency() );
                artransaction.getCurrency().setCode( rs.getString(idx++) );
                artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
      
                
                long id = rs.getLong(idx++);//Route_ID
                if ( rs.wasNull() ) {
                    artransaction.setRoute(null);
                    // The route number column is skipped so idx stays aligned with the bill-to
                    // columns that follow.
                    idx++; //ROUTE.ROUTENUMBER
                }
                else  {
                    artransaction.setRoute(new Route(id));
                    artransaction.getRoute().setRouteNumber(rs.getInt(idx++) );
                }
                
                // This replaces the bill-to link set earlier from the same column, now with its
                // customer number and name filled in.
                artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
                artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(idx++) );
                artransaction.getBillToCustomerLinK().setName(rs.getString(idx++));
                
                
                id = rs.getLong(idx++);//deliver to
                if ( rs.wasNull() ) {
                     artransaction.setDelToCustomerLink(null);    
                     // Both the customer number and name columns of the deliver-to customer are
                     // skipped when there is no deliver-to link, keeping idx aligned with the
                     // PROCBU columns.
                     idx++; idx++;      
                }
                else  {
                    // The deliver-to link is built with a second argument of -1L, unlike the
                    // bill-to link, which gets a single-argument constructor.
                    artransaction.setDelToCustomerLink(new CustomerLink(id,-1L));
                    artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(idx++) );
                    artransaction.getDelToCustomerLink().setName(rs.getString(idx++));
                }
                     
                 
                artransaction.getProcessBusinessUnit().setCode(rs.getString(idx++));
                artransaction.getProcessBusinessUnit().setDescription(rs.getString(idx++));
                artransaction.getProcessBusinessUnit().setPlant(new Plant());
                artransaction.getProcessBusinessUnit().getPlant().setCode(rs.getString(idx++));
                artransaction.getProcessBusinessUnit().getPlant().setName(rs.getString(idx++));

                Date dueDate = rs.getDate(idx++);//PAYMENTTERMSDUEDATE
                if ( !rs.wasNull() ) {
                    artransaction.setInvoiceHeader(new InvoiceHeader());
                    artransaction.getInvoiceHeader().setPaymentTermsDueDate(dueDate);
                } else 
                    artransaction.setInvoiceHeader(null);
                
                // The original transaction date and type description follow this column. When the
                // id equals the row's own id, both are consumed with idx advances and left null.
                // When the id is null, neither column is consumed, so the remit batch read that
                // follows would be shifted by two.
                long originalArTrans_id = rs.getLong(idx++);
                if ( !rs.wasNull() ) {
                    if (originalArTrans_id != artrans_id) {
                        artransaction.setOriginalArtransactionDate(rs.getDate(idx++));
                        artransaction.setOriginalArtransTypeDesc(rs.getString(idx++)); 
                    } else {
                        artransaction.setOriginalArtransactionDate(null);
                        artransaction.setOriginalArtransTypeDesc(null);
                        ++idx;  ++idx;
                    }  
                }  
                
                long remitBatchNo = rs.getLong(idx++);   //RemitBatch.BATCHNUMBER
                if ( !rs.wasNull() ) {
                    artransaction.setRemitBatch(new RemitBatch());
                    artransaction.getRemitBatch().setBatchNumber(remitBatchNo);
                }

                // When a row helper is given, the list holds mapped rows instead of ARTransaction
                // objects, so callers must know which kind they receive.
                if( tableRowHelper != null ) {
                    al.add(tableRowHelper.mapObjectToRow(artransaction));
                    artransaction = null;
                }
                else
                    al.add(artransaction);
            }
      
        }
        catch(SQLException e) {
            // After a handled SQLException, the return value is still al. That can be null if the
            // failure came before the list was created, or a partly filled list if it came during
            // row reading.
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

    @Override
	public boolean existsARTransactions(SelectionCriteria sc,ARTransaction ar) throws ServerArchipelException {
		  
        Connection      con     = Transaction.getConnection();
        PreparedStatement   stmt    = null;
        ResultSet       rs      = null;
        boolean result = false;
      
        String sqlStatement =
        " SELECT count(*) FROM ARTRANSACTION A WHERE ";
      
        boolean remitIdentificationORinvoiceNo = false;
        try {
            if (sc != null &&    sc.getConditionForField("remitIdentificationORinvoiceNo") != null) {
                // ar must not be null when this condition is present. A debit/credit value other
                // than "C" or "D" adds no predicate, yet " AND " is still appended below.
                if (ar.getDebitCredit().equals("C")){
                     // A missing remit identification is compared as a single space. The bind
                     // below turns a null or empty identification into " ", so such transactions
                     // match one another.
                     sqlStatement += " nvl2(A.REMITIDENTIFICATION , A.REMITIDENTIFICATION, ' ') = ? AND A.DEBITCREDIT = 'C' ";
                } else
                    if (ar.getDebitCredit().equals("D")){
                    sqlStatement += " nvl2(A.INVOICEHEADER_ID, A.INVOICEHEADER_ID, -1) = ? AND A.INVOICENUMBER = ? AND A.DEBITCREDIT = 'D' ";
                }   
                remitIdentificationORinvoiceNo = true;       
                sc.removeCondition("remitIdentificationORinvoiceNo", 1,"null",9);
               
                // This " AND " expects getSQLWhere to return a clause. If it returns null, the
                // statement ends in a dangling AND.
                sqlStatement = sqlStatement.concat(" AND ");
            }

            
    
            String sqlWhere = this.getSQLWhere(sc);
            if( sqlWhere != null )
                sqlStatement = sqlStatement.concat(sqlWhere);
    		  
            stmt = con.prepareStatement(sqlStatement);
     
            int index = 1;
            //Set the passed IdentificationORinvoiceNo in the sql
            if( remitIdentificationORinvoiceNo) {
                if (ar.getDebitCredit().equals("C")){
                     stmt.setString(1, (ar.getRemitIdentification() != null && !ar.getRemitIdentification().equals("") ?
                                         ar.getRemitIdentification() : " "));
                     index++;
                } else
                    if (ar.getDebitCredit().equals("D")){
                     // A missing invoice header is bound as -1, to match the nvl2 fallback of -1
                     // for a null INVOICEHEADER_ID.
                     stmt.setLong(1, (ar.getInvoiceHeader() == null?-1L :ar.getInvoiceHeader().getID() ));
                     stmt.setLong(2, ar.getInvoiceNumber() );
                     // Two placeholders were used, so criteria binding starts at index 3. The
                     // credit branch leaves index at 2.
                     index = 3;
                 }  
            }
            
              
            // iterate through all additional variables to set the corresponding values
            if( sqlWhere != null ) 
               doBindVariables(index,stmt,sc);
 
      
            rs = stmt.executeQuery();
      
            // count(*) always returns one row, so rs.next only guards against an unexpected empty
            // result.
            if( rs.next() ) 
                result = (rs.getLong(1) > 0); 

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        } 

        return result;
      }

    @Override
	public ARTransaction getMinInfo(long artransactionID) throws ServerArchipelException
    {
        Connection        con       = Transaction.getConnection();
        PreparedStatement   stmt    = null;
        ResultSet        rs    = null;
        
        try {
            String sqlStatement =
                "  select b.artransaction_id,\n" +
                "       b.amount,\n" +
                "       b.DEBITCREDIT,\n" +
                "       b.businessunit_id,\n" +
                "       b.billtocustomer_link_id,\n" +
                "       b.artransactiondate, " +
                "      b.currency_id,\n" +
                "       b.invoiceheader_id, b.invoicenumber, " +
                "      ARTYPE.ARTRANSACTIONTYPE_ID,\n" +
                "  \n" +
                "       ARTYPE.Typenumber,\n" + 
                "       ARTYPE.Predefined, \n" +
                "       b.originaltransaction_id, \n" +
                "       b.totalappliedamount "+ 
                "  from ARTRANSACTION B, ARTRANSACTIONTYPE ARTYPE\n" +
                " where B.ARTRANSACTION_ID = ? \n" +  
                "   and B.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID\n" +
                " order by b.artransaction_id desc\n "; 
            
            int idx = 1;

                       stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1,artransactionID);
           
            long id = -1;
            rs = stmt.executeQuery();                                           
            if ( !rs.next() )
                  return null;
          
            ARTransaction at = new ARTransaction( rs.getLong(idx++)  );      
            at.setAmount(rs.getDouble(idx++));
            at.setDebitCredit(rs.getString(idx++));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
                   at.setBusinessUnit( new BusinessUnit(id) );
            else
                at.setBusinessUnit( null );
            id = rs.getLong(idx++);
            if (!rs.wasNull())
                   at.setBillToCustomerLinK(new CustomerLink(id));
            else
                at.setBillToCustomerLinK(null);
             
            at.setArtransactionDate( rs.getDate(idx++) );
            at.setCurrency(new Currency(rs.getLong(idx++))  );
                      

            id = rs.getLong(idx++);//invoice Header
            if (!rs.wasNull()){
                    at.setInvoiceHeader(new InvoiceHeader(id));
                    // The invoice number is read only when an invoice header exists. It is copied
                    // onto both the header and the transaction.
                    id = rs.getLong(idx++);//invoice Number
                    at.getInvoiceHeader().setInvoiceNumber(id);
                    at.setInvoiceNumber(id);
             } else {
                 at.setInvoiceHeader(null);
                 // This skips the invoice number column so the transaction type columns stay
                 // aligned.
                 ++idx;
             }
                   
            at.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
            at.getARTransactionType().setTypeNumber(rs.getInt(idx++) );
            // The PREDEFINED value is assumed to be non-null here. A null would throw and be
            // routed to the exception handler.
            at.getARTransactionType().setPredefined(rs.getString(idx++).equals("Y"));
            at.setOriginalArtransaction(rs.getLong(idx++));
            at.setTotalAppliedAmount(rs.getDouble(idx++));

      
      return at;

        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
      }finally{
            DbUtils.close(rs,stmt);
      }
      
      return null;
      
	}
}
