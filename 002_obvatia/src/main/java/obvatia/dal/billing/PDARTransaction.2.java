package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionExtendedInfo;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.GLExport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.session.AppServer;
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

/**
 * Reads AR transactions with their customer, invoice, client, business unit and plant details in
 * one query, mapping each row by column position.
 */
@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

	/**
	 * Returns ARTransaction objects, or whatever rows tableRowHelper produces from them when it is
	 * given. Returns null if an SQLException is handed to the exception handler before the list is
	 * created.
	 */
	@Override
	public ArrayList getArTransBuCollection(SelectionCriteria sc,boolean isCashApplication,ITableRowHelper tableRowHelper,boolean allBu) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ARTransaction> al = null;
    boolean unapplied = false;
    boolean useDellToCustomer = false;
    // -1 stands for "no current business unit" and switches the business unit filter and its bind
    // variable off below.
    long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1L;
    long billToOrPayByCust_ID = -1L;
    boolean hasInvoiceCurrency = AppServer.getInstance().hasModule("INVOICECURRENCY");
    // use_dell_to_customer is a switch, not a column. It is taken out of the criteria so
    // getSQLWhere never turns it into SQL. It makes CL1 join on the delivery customer, falling
    // back to the bill-to customer.
    if (sc != null && sc.getConditionForField("use_dell_to_customer") != null) {
			useDellToCustomer = true;
			sc.removeCondition("use_dell_to_customer", 1, "true", 9);
		}
    if (sc != null ) {
    	// debtorOrPayByCust is also removed from the criteria. Its Long value is bound three
    	// times, so it matches the bill-to customer, the invoice's pay-by customer, or the billing
    	// info's pay-by customer.
    	SelectionCriteria.ConditionObject co = sc.getConditionForField("debtorOrPayByCust");
	 	   if(co != null) {
	 		   billToOrPayByCust_ID = (Long)co.value;
	 		  sc.removeCondition(co);
	 	   }								
		}    
    
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("SelectionCriteria for ARTRANSACTION: " + sc);
      }
      String sqlStatement = null;
      // The column order here is the contract for the positional reads in the loop below. Adding,
      // removing or moving a column means shifting every later idx read, and every skip count, by
      // the same amount.
      String sqlColumns =   "SELECT  A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, A.DEBITCREDIT, A.ARTRANSACTIONTYPE_ID, A.CURRENCY_ID, A.AMOUNT, A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION, A.INVOICENUMBER, A.REMARK,  A.REMITBATCH_ID, A.INVOICEHEADER_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, "
                            + getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", " ? ") + " DESCR,"
                            + " CL2.CUSTOMERNUMBER,CL2.NAME,CURRENCY.CODE,CURRENCY.INVOICEAMOUNTDECIMALS,ROUTE.ROUTENUMBER, "
                            + " CL1.CUSTOMERNUMBER,CL1.NAME, A.EXPORTSTATUS, A.ARBALANCE_ID, A.PARENTARTRANSACTION_ID "
                            + ", A.COMMISSIONCALCULATED, A.INVOICEHEADER_ID, "
                            + "  (case when CC.CLUSTER_ID is null then (select CUSTOMERCLUSTER.CLUSTER_ID \n"
                            + "                                         from CUSTOMERSPERCLUSTER, CUSTOMERCLUSTER \n"
                            + "                                         where CUSTOMERSPERCLUSTER.CLUSTER_ID =CUSTOMERCLUSTER.CLUSTER_ID  and \n"
                            + "                                               CUSTOMERCLUSTER.INVOICEFREQUENCY_ID = H.INVOICEFREQUENCY_ID and \n"
                            + "                                               CUSTOMERSPERCLUSTER.CUSTOMER_ID = C1.CUSTOMER_ID) \n"
                            + "                                   else CC.CLUSTER_ID end), "
                            + "  (case when CC.CLUSTER_ID is null then (select CUSTOMERCLUSTER.CODE\n"
                            + "                                        from CUSTOMERSPERCLUSTER, CUSTOMERCLUSTER \n"
                            + "                                       where CUSTOMERSPERCLUSTER.CLUSTER_ID =CUSTOMERCLUSTER.CLUSTER_ID  and\n"
                            + "                                             CUSTOMERCLUSTER.INVOICEFREQUENCY_ID = H.INVOICEFREQUENCY_ID and\n"
                            + "                                             CUSTOMERSPERCLUSTER.CUSTOMER_ID = C1.CUSTOMER_ID)"
                            + "                                   else CC.CODE end), "
                            + " A.PROCESSBUSINESSUNIT_ID, "
                            + " A.CLIENT_LINK_ID  "
                            + " , IHC.CLIENT_LINK_ID, IHC.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER, IHC.SENDINVOICETO, IHC.CLIENTTYPE, cbi.debtornumber "
                            + ", H.TOTALAMOUNTEXCLVAT, H.PREBILLAMOUNT \n"
                            + ", VDELTOCUST.MACCUSTID, VDELTOCUST.MACCUSTNR, VDELTOCUST.MACCUSTNAME \n"
                            + ", INVBU.CODE, INVBU.DESCRIPTION\n"
                            + ", A.PROCESSBUSINESSUNIT_ID, PROCBU.CODE, PROCBU.DESCRIPTION\n"
                            + ", VDELTOCUST.CHAIN_ID, VDELTOCUST.CHCODE, VDELTOCUST.CHNAME\n"
                            + ", VDELTOCUST.COMMONCUSTID, VDELTOCUST.COMMONCUSTNR, VDELTOCUST.COMMONCUSTNAME\n"
                            + ", VPAYBY.CUSTOMER_ID, VPAYBY.CUSTOMERNUMBER, VPAYBY.NAME "
                            + ", IHEXTR.PAYMENTDISCOUNT, IHEXTR.DISCOUNTDAYS, A.GLEXPORT_ID "
                            + ", H.PAYTHISAMOUNT, H.INVOICEDATE, H.NETPAYMENTDAYS "
                            + ", IHEXTR.PAYMENTTERMSDUEDATE, IHEXTR.PAYMENTTYPE "
                            + ", PLANT.Code, PLANT.Name "
                            + " , C.TYPENUMBER " 
                            + ( isCashApplication ? ", (case " 
                            											  + "   when (select MIN(s.statementline_id) " 
                            											  + "           from statementline s " 
                            											  + "          where s.artransaction_id = a.artransaction_id) > 0 then " 
                            											  + "    (select MIN(s.statementline_id) " 
                            											  + "       from statementline s, invoiceheaderextrainfo ihei " 
                            											  + "      where s.artransaction_id = a.artransaction_id " 
                            											  + "        and ihei.invoiceheader_id = a.invoiceheader_id " 
                            											  + "        and getdatediff(?, (select min(i.invoicedate) " 
                            											  + "                           from invoiceheader i " 
                            											  + "                          where i.invoiceheader_id = s.invoiceheader_id)) <= ihei.discountdays) " 
                            											  + "   else " 
                            											  + "    -1 " 
                            											  + " end) " : "")
                            + " ,A.originaltransaction_id "                          											  
                            + " , (select max(ca.applydate)\n"
                            + "       from cashapplication ca\n"
                            + "       where ca.creditartransaction_id=a.artransaction_id\n"
                            + "       and ca.unapplied_yn='N') lastApplyDate \n"
                            + "  , A.ISOPEN_YN, A.exchangeRateDate, A.exchangeRate "
                            + ( hasInvoiceCurrency ? ", A.plantCountryCurrency_id, PLANTCOUNTRYCURRENCY.code" +
                            		 ", PLANTCOUNTRYCURRENCY.invoiceAmountDecimals " +
                            		 ", (select sum(detail.amountInPlantCurrency) " +
                            		 "     from arTransactionDetail detail " +
                            		 "    where detail.artransaction_id = A.artransaction_id) " : "")
                            + "  , A.TOTALAPPLIEDAMOUNT "
                            + "  , CASE \n"
                            + "             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n"
                            + "                     FROM CREDITCARDTRANSACTION CCT \n"
                            + "                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n"
                            + "                      AND CCT.STATUS IN (0, \n"
                            + "                                         1, 3)) > 0 THEN \n"
                            + "              'Y' \n"
                            + "             ELSE \n"
                            + "              'N' \n"
                            + "       END existcreditcardtransaction, \n"
                            + "        (SELECT CCT.STATUS\n"
                            + "         FROM CREDITCARDTRANSACTION CCT\n"
                            + "         WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID) creditCardTransactionStatus, "
                            + " VDELTOCUST.legacycustomernumber deltoLegacy, C1.legacycustomernumber billtoLegacy";     

      // The outer joins keep transactions without a route, delivery customer, invoice header or
      // pay-by customer. The comma-joined tables are inner joins whose conditions sit in the WHERE
      // clause.
      String sqlTables =    " FROM ARTRANSACTION A " 
	                        + "    left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID  " 
	                        + "    left outer join ROUTE on A.ROUTE_ID = ROUTE.ROUTE_ID " //route_id can be null
                          + " LEFT OUTER JOIN \n" //view with the master account info
                          + "         (SELECT DELTO.CUSTOMER_ID CUST_ID, DELTO.CUSTOMERNUMBER, DELTO.SEARCHNAME, \n"
                          + "                 DELTO.CHAIN_ID, CH.CODE CHCODE, CH.NAME CHNAME,\n"
                          + "                 MAC.CUSTOMER_ID MACCUSTID, MAC.CUSTOMERNUMBER MACCUSTNR, MAC.NAME MACCUSTNAME, MAC.SEARCHNAME MACSEARCHNAME,\n"
                          + "                 COMMONCUST.CUSTOMER_ID COMMONCUSTID, COMMONCUST.CUSTOMERNUMBER COMMONCUSTNR, COMMONCUST.NAME COMMONCUSTNAME,\n"
                          + "                 COMMONCUST.SEARCHNAME COMMONSEARCHNAME, DELTO.legacycustomernumber \n" 
                          + "          FROM CUSTOMER DELTO \n"
                          + "               LEFT OUTER JOIN CUSTOMeR MAC ON DELTO.MASTERACCOUNT_ID = MAC.CUSTOMER_ID\n"
                          + "               LEFT OUTER JOIN CHAIN CH ON DELTO.CHAIN_ID = CH.CHAIN_ID\n"
                          + "               LEFT OUTER JOIN CUSTOMER COMMONCUST ON COMMONCUST.CUSTOMER_ID = DELTO.COMMONCUSTOMER_ID\n"
                          + "         ) VDELTOCUST\n"
                          + "    ON A.DELTOCUSTOMER_LINK_ID = VDELTOCUST.CUST_ID "
	                        + "    left outer join ((INVOICEHEADER H " 
	                        + "                             left outer join CUSTOMERCLUSTER CC on H.CLUSTER_ID = CC.CLUSTER_ID "
	                        + "                             left outer join (INVOICEHEADERCLIENT ihc "
	                        + "                                  left outer join CLIENTBILLINGINFO cbi on ihc.client_link_id = cbi.client_id) "
	                        + "                             on H.INVOICEHEADER_ID = IHC.INVOICEHEADER_ID))  " 
	                        + "    on A.INVOICEHEADER_ID = H.INVOICEHEADER_ID  " 
	                        + "    left outer join CUSTOMER C1 on A.BILLTOCUSTOMER_LINK_ID = C1.CUSTOMER_ID  " 
                          + "    LEFT OUTER JOIN INVOICEHEADEREXTRAINFO IHEXTR "
                          + "    ON IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                          + "           LEFT   OUTER JOIN \n"
                          + "                      (SELECT PB.CUSTOMER_ID, \n"
                          + "                       PB.CUSTOMERNUMBER,  \n"
                          + "                       PB.NAME,    \n"
                          + "                         PB.SEARCHNAME  \n"
                          + "                 FROM   CUSTOMER PB) VPAYBY ON IHEXTR.PAYBYCUSTOMER_LINK_ID = VPAYBY.CUSTOMER_ID \n"
                          + ( hasInvoiceCurrency ?
                            "    LEFT OUTER JOIN CURRENCY PLANTCOUNTRYCURRENCY " +
                            "    ON PLANTCOUNTRYCURRENCY.CURRENCY_ID = A.CURRENCY_ID " : "")
	                        + ", ARTRANSACTIONTYPE C "
	                        + " , CUSTOMER_LINK CL1, CURRENCY " 
            					  + ", BUSINESSUNIT PROCBU, BUSINESSUNIT INVBU, PLANT "
            					  + (billToOrPayByCust_ID > -1L ? " ,CUSTOMERBILLINGINFO CustBI " : " ")
	                        ;

      String sqlWhereCond =   " WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID AND "
      												+ (useDellToCustomer ? "COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID AND " : "A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID AND ") 
	                            + "A.CURRENCY_ID = CURRENCY.CURRENCY_ID "
	                            + " AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID"
	                            + " AND PROCBU.Plant_Id = PLANT.Plant_Id \n"
                              + " AND A.BUSINESSUNIT_ID = INVBU.BUSINESSUNIT_ID "
	                            + (!allBu && businessUnitId != -1L ? " AND A.BUSINESSUNIT_ID =  ? " : " ")
            					+ (billToOrPayByCust_ID > -1L ?
            					  " AND CL1.CUSTOMER_LINK_ID = CustBI.Customer_Id\n"
            					+ " AND (CL1.CUSTOMER_ID = ? or ( A.Invoiceheader_Id is not null and VPAYBY.Customer_Id = ?  ) or ( A.Invoiceheader_Id is null and CustBI.Paybycustomer_Link_Id = ?  ) ) " : " ");
      // The statement is then extended with AND conditions, so every filter appended below relies
      // on this WHERE already being open.
      sqlStatement = sqlColumns + sqlTables + sqlWhereCond;
      
      String clusterWhere="";
      SelectionCriteria.ConditionObject co = sc.getConditionForField("cluster");
      // The cluster filter uses a separate statement that joins customer clusters as C2 instead of
      // using correlated subselects. Its SELECT list must keep the same column count and order as
      // sqlColumns, which is why null placeholders stand in for the plant currency columns.
      if (co != null ) {
		// filtering on cluster: customer clusters are joined in as C2 so both cluster codes can be tested
		sqlStatement = "SELECT  A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, A.DEBITCREDIT, A.ARTRANSACTIONTYPE_ID, A.CURRENCY_ID, A.AMOUNT, A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION, A.INVOICENUMBER, A.REMARK,  A.REMITBATCH_ID, A.INVOICEHEADER_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, "
		                   + getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", " ? ") + " DESCR,"
		                   + " CL2.CUSTOMERNUMBER,CL2.NAME,CURRENCY.CODE,CURRENCY.INVOICEAMOUNTDECIMALS,ROUTE.ROUTENUMBER, "
		                   + " CL1.CUSTOMERNUMBER,CL1.NAME, A.EXPORTSTATUS, A.ARBALANCE_ID, A.PARENTARTRANSACTION_ID "
		                   + ", A.COMMISSIONCALCULATED, A.INVOICEHEADER_ID, "
		                   + "  (case when CC.CLUSTER_ID is null then C2.CLUSTER_ID else CC.CLUSTER_ID end), "
		                   + "  (case when CC.CLUSTER_ID is null then C2.CODE else CC.CODE end), "
		                   + " A.PROCESSBUSINESSUNIT_ID, "
		                   + " A.CLIENT_LINK_ID  "
		                   + " , IHC.CLIENT_LINK_ID, IHC.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER, IHC.SENDINVOICETO, IHC.CLIENTTYPE, cbi.debtornumber " 
		                   + ", H.TOTALAMOUNTEXCLVAT, H.PREBILLAMOUNT\n"
		                   + ", VDELTOCUST.MACCUSTID, VDELTOCUST.MACCUSTNR, VDELTOCUST.MACCUSTNAME \n"
		                   + ", INVBU.CODE, INVBU.DESCRIPTION\n"
		                   + ", A.PROCESSBUSINESSUNIT_ID, PROCBU.CODE, PROCBU.DESCRIPTION\n"
		                   + ", VDELTOCUST.CHAIN_ID, VDELTOCUST.CHCODE, VDELTOCUST.CHNAME\n"
		                   + ", VDELTOCUST.COMMONCUSTID, VDELTOCUST.COMMONCUSTNR, VDELTOCUST.COMMONCUSTNAME\n"
		                   + ", VPAYBY.CUSTOMER_ID, VPAYBY.CUSTOMERNUMBER, VPAYBY.NAME "
		                   + ", IHEXTR.PAYMENTDISCOUNT, IHEXTR.DISCOUNTDAYS, A.GLEXPORT_ID "
		                   + ", H.PAYTHISAMOUNT, H.INVOICEDATE, H.NETPAYMENTDAYS "
		                   + ",(  SELECT IHE.PAYMENTTERMSDUEDATE  FROM INVOICEHEADEREXTRAINFO IHE WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID ) "
		                   + ",(  SELECT IHE.PAYMENTTYPE  FROM INVOICEHEADEREXTRAINFO IHE WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID ) "
		                   + ", PLANT.Code, PLANT.Name "
		                   + " , C.TYPENUMBER " 
		                   + ( isCashApplication ? ", (case " 
														  + "   when (select MIN(s.statementline_id) " 
														  + "           from statementline s " 
														  + "          where s.artransaction_id = a.artransaction_id) > 0 then " 
														  + "    (select MIN(s.statementline_id) " 
														  + "       from statementline s, invoiceheaderextrainfo ihei " 
														  + "      where s.artransaction_id = a.artransaction_id " 
														  + "        and ihei.invoiceheader_id = a.invoiceheader_id " 
														  + "        and getdatediff(?, (select min(i.invoicedate) " 
														  + "                           from invoiceheader i " 
														  + "                          where i.invoiceheader_id = s.invoiceheader_id)) <= ihei.discountdays) " 
														  + "   else " 
														  + "    -1 " 
														  + " end) " : "") 
		                   + " , A.originaltransaction_id "                          											  
		                   + " , (select max(ca.applydate)\n"
		                   + "       from cashapplication ca\n"
		                   + "       where ca.creditartransaction_id=a.artransaction_id\n"
		                   + "       and ca.unapplied_yn='N') lastApplyDate "
		                   + "  , A.ISOPEN_YN, A.exchangeRateDate, A.exchangeRate "
		                   + ( hasInvoiceCurrency ? ", A.plantCountryCurrency_id, null " +
		                   		 ", null " +
		                   		 ", null" : "")
		                   + "  , A.TOTALAPPLIEDAMOUNT "
		                   + "  , CASE\n"
		                   + "             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n"
		                   + "                     FROM CREDITCARDTRANSACTION CCT \n"
		                   + "                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n"
		                   + "                      AND CCT.STATUS IN (0, \n"
		                   + "                                         1, 3)) > 0 THEN \n"
		                   + "              'Y' \n"
		                   + "             ELSE \n"
		                   + "              'N' \n"
		                   + "       END existcreditcardtransaction,  \n"
		                   + "        (SELECT CCT.STATUS\n"
		                   + "         FROM CREDITCARDTRANSACTION CCT\n"
		                   + "         WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID) creditCardTransactionStatus,"
		                   + " VDELTOCUST.legacycustomernumber deltoLegacy, C1.legacycustomernumber billtoLegacy "		                   
		                   + " FROM ARTRANSACTION A "
		                   + "    left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID  "
		                   + "    left outer join ROUTE on A.ROUTE_ID = ROUTE.ROUTE_ID "
		                   + " LEFT OUTER JOIN \n" 
       					   + "         (SELECT DELTO.CUSTOMER_ID CUST_ID, DELTO.CUSTOMERNUMBER, DELTO.SEARCHNAME, \n" 
       					   + "                 DELTO.CHAIN_ID, CH.CODE CHCODE, CH.NAME CHNAME,\n" 
       					   + "                 MAC.CUSTOMER_ID MACCUSTID, MAC.CUSTOMERNUMBER MACCUSTNR, MAC.NAME MACCUSTNAME, MAC.SEARCHNAME MACSEARCHNAME,\n" 
       					   + "                 COMMONCUST.CUSTOMER_ID COMMONCUSTID, COMMONCUST.CUSTOMERNUMBER COMMONCUSTNR, COMMONCUST.NAME COMMONCUSTNAME,\n" 
       					   + "                 COMMONCUST.SEARCHNAME COMMONSEARCHNAME, DELTO.legacycustomernumber\n" 
       					   + "          FROM CUSTOMER DELTO \n" 
       					   + "               LEFT OUTER JOIN CUSTOMeR MAC ON DELTO.MASTERACCOUNT_ID = MAC.CUSTOMER_ID\n" 
       					   + "               LEFT OUTER JOIN CHAIN CH ON DELTO.CHAIN_ID = CH.CHAIN_ID\n" 
       					   + "               LEFT OUTER JOIN CUSTOMER COMMONCUST ON COMMONCUST.CUSTOMER_ID = DELTO.COMMONCUSTOMER_ID\n" 
       					   + "         ) VDELTOCUST\n" 
       					   + "    ON A.DELTOCUSTOMER_LINK_ID = VDELTOCUST.CUST_ID "
		                   + "    left outer join ((INVOICEHEADER H "
		                   + "                             left outer join CUSTOMERCLUSTER CC on H.CLUSTER_ID = CC.CLUSTER_ID "
		                   + "                             left outer join (INVOICEHEADERCLIENT ihc  "
		                   + "                                  left outer join CLIENTBILLINGINFO cbi on ihc.client_link_id = cbi.client_id) "
		                   + "                             on H.INVOICEHEADER_ID = IHC.INVOICEHEADER_ID))  "
		                   + "    on A.INVOICEHEADER_ID = H.INVOICEHEADER_ID  "
		                   + "    left outer join CUSTOMER C1 on A.BILLTOCUSTOMER_LINK_ID = C1.CUSTOMER_ID  "
		                   + "    left outer join (select CUSTOMERCLUSTER.CLUSTER_ID, CUSTOMERCLUSTER.CODE, CUSTOMERSPERCLUSTER.CUSTOMER_ID, CUSTOMERCLUSTER.INVOICEFREQUENCY_ID\n" 
		                   + "                     from CUSTOMERSPERCLUSTER, CUSTOMERCLUSTER \n" 
		                   + "                     where CUSTOMERSPERCLUSTER.CLUSTER_ID =CUSTOMERCLUSTER.CLUSTER_ID ) C2  on C2.CUSTOMER_ID = C1.CUSTOMER_ID "
		                   + "    LEFT OUTER JOIN (SELECT IEX.INVOICEHEADER_ID, IEX.Paymentdiscount, IEX.Discountdays, IEX.PAYBYCUSTOMER_LINK_ID "				                    
		                   + "    FROM INVOICEHEADEREXTRAINFO IEX) IHEXTR "
		                   + "    ON IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
		                   + "           LEFT   OUTER JOIN \n"
		                   + "                      (SELECT PB.CUSTOMER_ID, \n" 
       					   + "                       PB.CUSTOMERNUMBER,  \n" 
       					   + "                       PB.NAME,    \n  "
       					   + "                       PB.SEARCHNAME  \n" 
       					   + "                 FROM   CUSTOMER PB) VPAYBY ON IHEXTR.PAYBYCUSTOMER_LINK_ID = VPAYBY.CUSTOMER_ID \n" 
		                   + ", ARTRANSACTIONTYPE C "
		                   + ", CUSTOMER_LINK CL1, CURRENCY "
		                   + ", BUSINESSUNIT PROCBU, BUSINESSUNIT INVBU, PLANT "
		                   + "WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID AND "
		                   + (useDellToCustomer ? "COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID AND " : "A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID AND ") 
                           + "A.CURRENCY_ID = CURRENCY.CURRENCY_ID "
                           + " AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID \n"
                           + " AND A.BUSINESSUNIT_ID = INVBU.BUSINESSUNIT_ID \n"
                           + " AND PROCBU.Plant_Id = PLANT.Plant_Id \n"
                           + " AND C2.INVOICEFREQUENCY_ID = H.INVOICEFREQUENCY_ID "                            
                           + (!allBu && businessUnitId != -1L ? " AND A.BUSINESSUNIT_ID =  ?" : "");
		// the value is put into a quoted SQL literal, so quotes are doubled
		String clusterValue = co.value.toString().replace("'", "''");
		// Operator 12 wraps the value in % on both sides and operator 11 appends one. For example,
		// AB with operator 12 becomes '%AB%', and O'B with operator 11 becomes 'O''B%'.
		clusterWhere = " AND ( "
				+ getOneWhereClause("cluster", "CC.CODE", co.relOperator,
						"'" + (co.relOperator == 12 ? "%" : "")
								+ clusterValue
								+ (co.relOperator == 11 ? "%" : "")
								+ (co.relOperator == 12 ? "%" : "") + "'");
		// Operators 13 and 14 need both the invoice cluster and the customer cluster to satisfy
		// the test. Any other operator is satisfied by either one.
		if (co.relOperator == 13 ||
        	co.relOperator == 14) {
			clusterWhere += " AND ";
		} else {
			clusterWhere += " OR ";
		}
		clusterWhere += getOneWhereClause(
				"ARTRANSACTION.CLUSTER",
				"C2.CODE",
				co.relOperator,
				"'" + (co.relOperator == 12 ? "%" : "") + clusterValue
						+ (co.relOperator == 11 ? "%" : "")
						+ (co.relOperator == 12 ? "%" : "") + "'")
				+ " ) ";
        // The condition is removed so getSQLWhere does not add it a second time.
        sc.removeCondition(co);
        sqlStatement = sqlStatement + clusterWhere;  
      }
      // Only the first condition is checked for these pseudo fields. Each one is removed once
      // handled so it never reaches getSQLWhere.
      if(sc != null && sc.getField(0).equals("open")){
        sqlStatement = sqlStatement + " and A.isopen_yn = 'Y' ";        
        sc.removeCondition("open", 1, "null", 9);
      }
      // The unapplied filter is not put in SQL. It is applied per row on the open flag in the loop
      // below.
      if(sc != null && sc.getField(0).equals("unapplied")){
        unapplied = true;
        sc.removeCondition("unapplied", 1, "null", 9);
      }
      if(sc != null && sc.getField(0).equals("closed")){
        sqlStatement = sqlStatement + " and A.isopen_yn = 'N' ";
        sc.removeCondition("closed", 1, "null", 9);
      }
      if(sc != null && sc.getField(0).equals("remit_null")){
        // nvl maps a null remit identification to a blank, so null and blank values are both
        // matched.
        sqlStatement = sqlStatement + " and nvl(A.REMITIDENTIFICATION, ' ') = ' ' ";
        sc.removeCondition("remit_null", 1, "null", 9);
      }           
      if(sc != null && sc.getConditionForField("not_child_consolid") != null){
    	// This keeps transactions with no parent, or a parent of 0, and consolidation parents that
    	// point to themselves. It drops the children.
    	sqlStatement = sqlStatement + " and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
    	sc.removeCondition("not_child_consolid", 1, "null", 9);
      }   

      co = sc.getConditionForField("extendedInvoiceType");
      if(sc != null && co != null){
          // Value 2 keeps invoices with a next period start date. Value 1 keeps invoices without
          // one, treating 01/01/0001 the same as null. Any other value only removes the condition.
          if (((Integer) co.value).intValue() == 2)  {
    	      sqlStatement = sqlStatement + " and H.NEXTPERIODSTARTDATE IS NOT NULL ";
          } 
          if (((Integer) co.value).intValue() == 1) {
        	  sqlStatement = sqlStatement + " and nvl(H.NEXTPERIODSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
          }
    	  sc.removeCondition(co);
      }                  
      
      
      if(sc != null && sc.getConditionForField("refundTransaction") != null){
    	  // Refunds are credits of type number 5, or debits whose transaction type usage is 2 or
    	  // 3.
    	  sqlStatement = sqlStatement + " and ( (C.TYPENUMBER = 5 AND A.DEBITCREDIT = 'C') OR (A.DEBITCREDIT = 'D' and C.USAGE in (2, 3)) ) ";
          sc.removeCondition("refundTransaction", 1, "null", 9);
      }    
      
      // This must run after all pseudo fields are removed. Its bind variables start at the index
      // reached after the fixed parameters.
      String sqlWhere = getSQLWhere(sc);
      
      if (sqlWhere != null) {
    	  sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");     
      stmt = con.prepareStatement(sqlStatement);
      // The binding order follows the ? positions: language, cash application date, business unit,
      // then the three pay-by ids, then the criteria values.
      int index = 1;
      stmt.setString(index++, String.valueOf(getSession().getCurrentLanguage().getID()));
      if(isCashApplication) {
    	  // Today's date is compared with the invoice date against the discount days in the cash
    	  // application column.
    	  stmt.setDate(index++, new Date(System.currentTimeMillis()));
      } 
      if(!allBu && businessUnitId != -1L){
    	  stmt.setLong(index++, businessUnitId);
      }
      if (billToOrPayByCust_ID > -1L ) {
      	  stmt.setLong(index++, billToOrPayByCust_ID);
      	  stmt.setLong(index++, billToOrPayByCust_ID);
      	  stmt.setLong(index++, billToOrPayByCust_ID);
      }
      if (sqlWhere != null) {
    	  doBindVariables(index, stmt, sc);
      }   
      
      rs = stmt.executeQuery();
      al = new ArrayList<ARTransaction>();

      // Each optional block either reads its columns or skips them by the same count, so idx
      // always points at the matching column.
      while (rs.next()) {
        int idx = 1;
        ARTransaction artransaction = new ARTransaction(rs.getLong(idx++), null);
        artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
        long customerId = rs.getLong(idx++);
        // A null delivery customer leaves the link null. Its number and name columns are then
        // skipped further down.
        if (rs.wasNull()) {
          artransaction.setDelToCustomerLink(null);
        } else {
          artransaction.setDelToCustomerLink(new CustomerLink(customerId, -1L));
        }
        artransaction.setArtransactionDate(rs.getDate(idx++));
        artransaction.setDebitCredit(rs.getString(idx++));
        artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
        artransaction.setCurrency(new Currency(rs.getLong(idx++), false));
        artransaction.setAmount(rs.getDouble(idx++));
        long routeId = rs.getLong(idx++);
        if (rs.wasNull()) {
          artransaction.setRoute(null);
        } else {
          artransaction.setRoute(new Route(routeId, false));
        }
        artransaction.setPaymenttype(rs.getInt(idx++));
        artransaction.setRemitIdentification(rs.getString(idx++));
        artransaction.setInvoiceNumber(rs.getLong(idx++));
        artransaction.setRemark(rs.getString(idx++));
        long remitBatchId = rs.getLong(idx++);
        if (rs.wasNull()) {
          artransaction.setRemitBatch(null);
        } else {
          artransaction.setRemitBatch(new RemitBatch(remitBatchId, false));
        }
        long invoiceHeaderId = rs.getLong(idx++);
        if (rs.wasNull()) {
          artransaction.setInvoiceHeader(null);
        }
        else {
          artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId, false));        	  
        }
        artransaction.setSystemUserID(rs.getLong(idx++));
        artransaction.setTimestamp(rs.getTimestamp(idx++));

        ArrayList allDescriptions = new ArrayList();
        // The type description is read in the current session language, the same one bound to the
        // first parameter.
        allDescriptions.add(new DescriptionObject('U', getSession().
            getCurrentLanguage(), rs.getString(idx++)));
        artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
        if (artransaction.getDelToCustomerLink() != null) {
          artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(idx++));
          artransaction.getDelToCustomerLink().setName(rs.getString(idx++));
        } else {
        	// This skips CL2 customer number and name.
        	idx += 2;
        }
        artransaction.getCurrency().setCode(rs.getString(idx++));
        artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));        
        if (artransaction.getRoute() != null) {
          artransaction.getRoute().setRouteNumber(rs.getInt(idx++));
        } else {
        	idx++;
        }
        artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(idx++));
        artransaction.getBillToCustomerLinK().setName(rs.getString(idx++));
        artransaction.setExportStatus(rs.getInt(idx++));
        long arBalanceId = rs.getLong(idx++);
        if (rs.wasNull()) {
          artransaction.setARBalance(null);
        }
        else {
          artransaction.setARBalance(new ARBalance(arBalanceId, false));
        }
        long parentARTransactionId = rs.getLong(idx++);
        if (rs.wasNull()) {
          artransaction.setParentARTransaction(null);
        } else {
          artransaction.setParentARTransaction(new ARTransaction(parentARTransactionId, null));
        }
        artransaction.setCommissionCalculated("Y".equals(rs.getString(idx++)));
        long invoiceheaderID = rs.getLong(idx++);
        if (! rs.wasNull()) {
          InvoiceHeader h = new InvoiceHeader(invoiceheaderID, false);
          // The cluster id and code are only read when an invoice header exists. Otherwise both
          // are skipped with the header.
          long clusterID = rs.getLong(idx++);
          if (!rs.wasNull()) {
            Cluster c = new Cluster(clusterID);
            c.setCode(rs.getString(idx++));
            h.setCluster(c);
          } else {
          	idx++;
          }
  		    // This replaces the header object created earlier from A.INVOICEHEADER_ID with one
  		    // that carries the cluster.
  		    artransaction.setInvoiceHeader(h);
        } else {
          artransaction.setInvoiceHeader(null);
          idx += 2;
        }
        // This value is overwritten later by the copy read together with the process business unit
        // code and description.
        artransaction.setProcessBusinessUnitID(new BusinessUnit(rs.getLong(idx++)));

        long clientLinkId = rs.getLong(idx++);
        if(rs.wasNull())
              artransaction.setClientLink(null);
        else
              artransaction.setClientLink(new ClientLink(clientLinkId, false));
        if (artransaction.getInvoiceHeader() != null) {
          long clientLinkIDfromIH = rs.getLong(idx++);
          if (rs.wasNull()) {
            artransaction.getInvoiceHeader().setInvoiceHeaderClient(null);
            // This skips client number, name, room number, send-invoice-to, client type and debtor
            // number.
            idx+=6;
          } else {
            artransaction.getInvoiceHeader().setInvoiceHeaderClient(new InvoiceHeaderClient(artransaction.getInvoiceHeader().getID(), false));
            artransaction.getInvoiceHeader().getInvoiceHeaderClient().setClient(new Client(clientLinkIDfromIH, false));
            artransaction.getInvoiceHeader().getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(idx++));
            artransaction.getInvoiceHeader().getInvoiceHeaderClient().getClient().setName(rs.getString(idx++));
            artransaction.getInvoiceHeader().getInvoiceHeaderClient().setRoomNumber(rs.getString(idx++));
            artransaction.getInvoiceHeader().getInvoiceHeaderClient().setSendInvoiceTo(rs.getInt(idx++));
            artransaction.getInvoiceHeader().getInvoiceHeaderClient().setClientType(rs.getInt(idx++));

            // Whether billing info is set depends on whether the client type column was null.
            if (rs.wasNull()) {
              artransaction.getInvoiceHeader().getInvoiceHeaderClient().getClient().setBillingInfo(null);
            } else {
              artransaction.getInvoiceHeader().getInvoiceHeaderClient().getClient().setBillingInfo(new ClientBillingInfo());
              artransaction.getInvoiceHeader().getInvoiceHeaderClient().getClient().getBillingInfo().setDebtorNr(rs.getLong(idx++));
            }
          }
        } else {
        	// This skips the client link id plus the six client columns.
        	idx+=7;
        }
        if (artransaction.getInvoiceHeader() != null) {
          artransaction.getInvoiceHeader().setTotalAmountExclVAT(rs.getDouble(idx++));
          artransaction.getInvoiceHeader().setPreBilledAmount(rs.getDouble(idx++));
        } else {
        	idx+=2;
        }
        artransaction.setARTransactionExtendedInfo(new ARTransactionExtendedInfo(-1L, false));
        
        //the master account can be null, so check whether the column was null
        long macID = rs.getLong(idx++);
        if(!rs.wasNull()){
          artransaction.getARTransactionExtendedInfo().setDelToMasterAccountNumber(rs.getLong(idx++));
          artransaction.getARTransactionExtendedInfo().setDelToMasterAccountName(rs.getString(idx++));
        } else{
        	idx+=2;
        }
        
        // The business unit is always set from the first columns, so this fallback only guards the
        // code and description setters.
        if(artransaction.getBusinessUnit() == null) artransaction.setBusinessUnit(new BusinessUnit(-1L, ""));
        artransaction.getBusinessUnit().setCode(rs.getString(idx++));
        artransaction.getBusinessUnit().setDescription(rs.getString(idx++));
        
        artransaction.setProcessBusinessUnitID(new BusinessUnit(rs.getLong(idx++), ""));
        artransaction.getProcessBusinessUnit().setCode(rs.getString(idx++));
        artransaction.getProcessBusinessUnit().setDescription(rs.getString(idx++));
        
        // macID is reused as a null check for the chain id. Only the chain code and name are
        // stored.
        macID = rs.getLong(idx++);
        if(!rs.wasNull()){
            artransaction.getARTransactionExtendedInfo().setDelToChainCode(rs.getString(idx++));
            artransaction.getARTransactionExtendedInfo().setDelToChainName(rs.getString(idx++));
        } else{
        	idx+=2;
        }
        
        // This is the common customer id, used as a null check before reading its number and name.
        macID = rs.getLong(idx++);
        if(!rs.wasNull()){
            artransaction.getARTransactionExtendedInfo().setDelToCommonCustomerNumber(rs.getLong(idx++));
            artransaction.getARTransactionExtendedInfo().setDelToCommonCustomerName(rs.getString(idx++));
        } else{
        	idx+=2;
        }  
        
        if (artransaction.getInvoiceHeader() != null) {
	        // The pay-by customer id, number and name are only stored on an invoice header.
	        // Otherwise all three columns are skipped.
	        macID = rs.getLong(idx++);
	        if(!rs.wasNull()){
	        	artransaction.getInvoiceHeader().setPayByCustomer(new Customer(macID, 0L));
	            artransaction.getInvoiceHeader().getPayByCustomer().setNumber(rs.getLong(idx++));
	            artransaction.getInvoiceHeader().getPayByCustomer().setName(rs.getString(idx++));      
	        } else{
	        	idx+=2;
	        }   
        } else {
        	idx+=3;
        }
        
        if (artransaction.getInvoiceHeader() != null) {
	        artransaction.getInvoiceHeader().setPaymentDiscount(rs.getDouble(idx++));
	        artransaction.getInvoiceHeader().setPaymentDiscountDays(rs.getInt(idx++));
        } else {
        	idx+=2;
        }
        
        macID = rs.getLong(idx++);   
        if (rs.wasNull())
            artransaction.setGlexport(null);
        else
            artransaction.setGlexport(new GLExport(macID));
   
        // These invoice values are read unconditionally to advance idx. They are only stored when
        // a header exists and the column is not null.
        double paythisamount = rs.getDouble(idx++);
        if (!rs.wasNull()) {
	        if (artransaction.getInvoiceHeader() != null) {
	        	artransaction.getInvoiceHeader().setPayThisAmount(paythisamount);
	        }
        }
        
        Date invoiceDate = rs.getDate(idx++);
        if (!rs.wasNull()) {
	        if (artransaction.getInvoiceHeader() != null) {
	        	artransaction.getInvoiceHeader().setInvoiceDate(invoiceDate);
	        }
        }
        
        int netPaymentDays = rs.getInt(idx++);
        if (!rs.wasNull()) {
	        if (artransaction.getInvoiceHeader() != null) {
	        	artransaction.getInvoiceHeader().setNetPaymentDays(netPaymentDays);
	        }
        }
        
        Date dueDate = rs.getDate(idx++);
        if (!rs.wasNull()) {
	        if (artransaction.getInvoiceHeader() != null) {
	        	artransaction.getInvoiceHeader().setPaymentTermsDueDate(dueDate);
	        }
        }
        
        int iPaymentType = rs.getInt(idx++);
        if (!rs.wasNull()) {
	        if (artransaction.getInvoiceHeader() != null) {
	        	artransaction.getInvoiceHeader().setPaymentType(iPaymentType);
	        }
        }
        
        // A fresh Plant is created from the inner-joined PLANT code and name.
        artransaction.getProcessBusinessUnit().setPlant(new Plant());
        artransaction.getProcessBusinessUnit().getPlant().setCode(rs.getString(idx++));
        artransaction.getProcessBusinessUnit().getPlant().setName(rs.getString(idx++));
        
        artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
        if(isCashApplication) {
        	long statementlineID = rs.getLong(idx++);
        	// The statement line column is -1 when the transaction has no statement line, and that
        	// value marks the invoice as being in the early payment term.
        	artransaction.setInvoiceInEarlyPaymentTerm((statementlineID == -1L));
        }
        artransaction.setOriginalArtransaction(rs.getLong(idx++));
        artransaction.setLastApplyDate(rs.getDate(idx++));
        artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
        artransaction.setExchangeRateDate(rs.getDate(idx++));
        artransaction.setExchangeRate(rs.getDouble(idx++));
        if (hasInvoiceCurrency) {
        	long id = rs.getLong(idx++);
        	if (rs.wasNull()) {
        		// With no plant country currency, its code and decimals are skipped, but the plant
        		// currency amount is still read.
        		artransaction.setPlantCountryCurrency(null);
        		idx += 2;
        	} else {
        		artransaction.setPlantCountryCurrency(new Currency(id));
        		artransaction.getPlantCountryCurrency().setCode(rs.getString(idx++));
        		artransaction.getPlantCountryCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
        	}
        	artransaction.setAmountPlantCurrency(rs.getDouble(idx++));
        }
        artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
        artransaction.setExistcreditcardtransaction("Y".equalsIgnoreCase(rs.getString(idx++)));
        artransaction.setCreditCardTransactionStatus(rs.getInt(idx++));
        if(artransaction.getDelToCustomerLink()!=null){
          artransaction.getDelToCustomerLink().setLegacyCustomerNumber(rs.getString(idx++));
        }else{
          idx++;
        }
        if(artransaction.getBillToCustomerLinK()!=null){
          artransaction.getBillToCustomerLinK().setLegacyCustomerNumber(rs.getString(idx++));
        }else{
          idx++;
        }
       
        try{
        	// A lock or update-info failure on one row is ignored so the remaining rows are still
        	// returned.
        	lockAndGetUpdateInfo(artransaction);
        }
        catch(ServerArchipelException e){
        	//we want to continue..
        }
        
        if(tableRowHelper != null){
        	// With a row helper only the mapped rows are collected, and the unapplied filter is
        	// not applied.
        	al.addAll(tableRowHelper.mapObjectToRow(artransaction));
        	artransaction = null;
        } else {
        	// For unapplied, only open transactions are kept.
        	if (unapplied) {
	        	if (artransaction.isIsOpen_YN()) {
	        		al.add(artransaction);
	        	}
        	} else {
            	al.add(artransaction);
        	}
        }
      }    	  
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // This is reached on success and on failure. The connection itself is not closed here.
      DbUtils.close(rs, stmt);
    }
    return al;
  }
	
}
