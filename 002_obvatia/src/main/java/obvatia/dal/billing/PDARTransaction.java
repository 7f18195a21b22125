package obvatia.dal.billing;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.BillingService;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientLink;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransactionExtendedInfo;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.GLExport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.session.AppServer;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.util.ABSUtil;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Day;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;
import obvatia.bl.billing.CashApplication;
import java.util.Iterator;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.exceptions.ReversePaymentException;
import java.util.HashMap;
import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.LedgerAccount;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ContactPerson;
import obvatia.util.FileEncodingWriter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.pwb.ClientInvoiceCategory;
import java.util.Collections;
import java.util.List;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.dto.ra.OpenInvoiceDTO;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {
    private IPDCustomer pdCustomer;
    private IPDARTransactionType pdARTransactionType;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDCreditCardTransaction pdCreditCardTrans;
    private IPDCashApplication pdCashApplication;
    private final DescriptionObjectPDHelper pdDescriptionObject;
    private BillingService billingService;
    private IPDBusinessUnit pdBusinessUnit;

    private static final String  CREDIT            = "C";
    private static final String YES = "Y";

    @Autowired
    public PDARTransaction( DescriptionObjectPDHelper pdDescriptionObject ) {
        this.pdDescriptionObject = pdDescriptionObject;
        // Column order in CREATE, STORE and LOAD defines the bind and read indexes used by the
        // persistence code; add or move a column in all three places together. STORE puts the id
        // last for its WHERE clause, and LOAD also reads glexport_id, which CREATE and STORE never
        // write.
        CREATE = "insert into ARTRANSACTION (artransaction_id, businessunit_id, billtocustomer_link_id, deltocustomer_link_id, artransactiondate, debitcredit \t, artransactiontype_id, currency_id, amount, route_id, paymenttype, remitidentification \t, invoicenumber,  remark, remitbatch_id \t, invoiceheader_id, systemuser_id, timestamp, exportstatus, arbalance_id, parentartransaction_id \t, COMMISSIONCALCULATED, processbusinessunit_id, CLIENT_LINK_ID, originaltransaction_id, origin, totalappliedamount, isopen_yn, exchangeRateDate, exchangeRate, plantCountryCurrency_id ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? \t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? \t, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update ARTRANSACTION set businessunit_id = ?, billtocustomer_link_id = ?, deltocustomer_link_id = ?, artransactiondate = ?,  \tdebitcredit = ?, artransactiontype_id = ?, currency_id = ?, amount = ?, route_id = ?, paymenttype = ?,  \tremitidentification = ?, invoicenumber = ?,  remark = ?,  remitbatch_id = ?,  \tinvoiceheader_id = ?, systemuser_id = ?, timestamp = ?, exportstatus = ?, arbalance_id = ?,  \tparentartransaction_id = ?, COMMISSIONCALCULATED = ? ,  processbusinessunit_id = ?, CLIENT_LINK_ID = ?, originaltransaction_id = ?, origin = ?, totalappliedamount = ?, isopen_yn = ?, exchangeRateDate = ?, exchangeRate = ?, plantCountryCurrency_id = ?  where artransaction_id = ?";
        LOAD = "select businessunit_id, billtocustomer_link_id, deltocustomer_link_id, artransactiondate, debitcredit \t, artransactiontype_id, currency_id, amount, route_id, paymenttype, remitidentification \t, invoicenumber, remark, remitbatch_id \t, invoiceheader_id, systemuser_id, timestamp, exportstatus, arbalance_id, parentartransaction_id \t, COMMISSIONCALCULATED, processbusinessunit_id, CLIENT_LINK_ID, glexport_id, originaltransaction_id, origin  , totalappliedamount, isopen_yn, exchangeRateDate, exchangeRate, plantCountryCurrency_id from ARTRANSACTION where artransaction_id = ? ";
        REMOVE = "delete from ARTRANSACTION where artransaction_id = ?";
    }

    @PostConstruct
    public void initialize() {
       // Runs after construction so the injected helper is ready; it is given the description
       // table name for transaction types.
       pdDescriptionObject.initialize("ARTRANSACTIONTYPE_DESC" );
    }

    @Override
    public ArrayList getSimpleCollection( SelectionCriteria sc, long arTransactionTypeID ) throws ServerArchipelException {
        Connection         con  = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet           rs   = null;
        ArrayList           al   = null;

        try {
            String sqlStatement = "SELECT A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID, " +
                                  "A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, A.CURRENCY_ID, A.AMOUNT, "  +
                                  "A.PAYMENTTYPE, A.INVOICENUMBER, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                                  " CL2.CUSTOMERNUMBER, CL2.NAME, CURRENCY.CODE, CL1.CUSTOMERNUMBER, " +
                                  "CL1.NAME, A.PROCESSBUSINESSUNIT_ID, A.CLIENT_LINK_ID, A.originaltransaction_id " +
                          "FROM ARTRANSACTION A left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID " +
                          " , CUSTOMER_LINK CL1, CURRENCY " +
                          "WHERE A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID AND " +
                          " A.CURRENCY_ID = CURRENCY.CURRENCY_ID AND " +
                          " A.ARTRANSACTIONTYPE_ID = ? ";

            String sqlWhere = getSQLWhere( sc );

            if( sqlWhere != null ) {
                // Criteria are appended with AND after the fixed joins and type filter, so they
                // can only narrow the result.
                sqlStatement = sqlStatement.concat( new StringBuilder( " AND " ).append( sqlWhere ).toString() );
            }

            // The ORDER BY must come after every WHERE fragment, so it is appended last.
            sqlStatement  =  sqlStatement.concat( " order by A.ARTRANSACTIONDATE " );
            stmt         = con.prepareStatement( sqlStatement );
            stmt.setLong( 1,  arTransactionTypeID );

            if( sqlWhere != null ) {
                // Criteria parameters start at index 2 because index 1 is taken by the transaction
                // type bound above; binding is skipped when no criteria clause was appended, so
                // the placeholder count matches.
                doBindVariables( 2,  stmt, sc );
            }

            rs = stmt.executeQuery();
            // Sizes the list from the driver's fetch-size hint; this is only a starting capacity,
            // and a hint of zero still gives a usable empty list.
            al = new ArrayList<>( rs.getFetchSize());

            while( rs.next()) {
                long         id            = rs.getLong(1);
                ARTransaction artransaction = new ARTransaction( id );
                artransaction.setBusinessUnit( new BusinessUnit( rs.getLong(2)));
                artransaction.setBillToCustomerLinK( new CustomerLink( rs.getLong(3)));
                long linkID = rs.getLong(4);
                // wasNull must be read straight after getLong(4), since getLong returns 0 for SQL
                // NULL; a transaction without a delivery customer keeps a null link instead of a
                // link with id 0.
                artransaction.setDelToCustomerLink( rs.wasNull() ? null : new CustomerLink( linkID ));
                artransaction.setArtransactionDate( rs.getDate( 5 ));
                artransaction.setCurrency( new Currency( rs.getLong( 6 )));
                artransaction.setAmount( rs.getDouble( 7 ));
                artransaction.setPaymenttype( rs.getInt( 8 ));
                artransaction.setInvoiceNumber( rs.getLong( 9 ));
                artransaction.setSystemUserID( rs.getLong( 10 ));
                artransaction.setTimestamp( rs.getTimestamp( 11 ));

                // CL2 comes from a left outer join, so columns 12 and 13 carry data only when a
                // delivery customer exists; otherwise they are skipped.
                if( artransaction.getDelToCustomerLink() != null ) {
                    artransaction.getDelToCustomerLink().setCustomerNumber( rs.getLong( 12 ));
                    artransaction.getDelToCustomerLink().setName( rs.getString( 13 ));
                }

                artransaction.getCurrency().setCode( rs.getString( 14 ));
                artransaction.getBillToCustomerLinK().setCustomerNumber( rs.getLong( 15 ));
                artransaction.getBillToCustomerLinK().setName( rs.getString( 16 ));
                artransaction.setProcessBusinessUnitID( new BusinessUnit(rs.getLong( 17 ) ));
                // Reuses linkID for column 18; the wasNull check below refers to this read, not to
                // column 4.
                linkID = rs.getLong( 18 );

                if( rs.wasNull()) {
                    artransaction.setClientLink(null);
                } else {
                    artransaction.setClientLink( new ClientLink( linkID ));
                }

                artransaction.setOriginalArtransaction( rs.getLong( 19 ));

                al.add( artransaction );
            }

            return al;
        } catch( SQLException e ) {
            ExceptionHandlerServer.handle( e );
        } finally {
            // Closes the result set and statement only; the connection comes from Transaction and
            // is left open for the surrounding transaction.
            DbUtils.close( rs, stmt );
        }

        return al;
    }

    @Override
    public ArrayList getCollection( SelectionCriteria sc ) throws ServerArchipelException {
        // Plain collection requests are treated as non-cash-application lookups.
        return getArTransCollection( sc, false );
    }

    @Override
    public ArrayList getArTransCollection( SelectionCriteria sc, boolean isCashApplication ) throws ServerArchipelException {
        return getCollection( sc, isCashApplication, null );
    }

    public ArrayList getCollection( SelectionCriteria sc, boolean isCashApplication, ITableRowHelper tableRowHelper ) throws ServerArchipelException {
        // Delegates with a final flag of true; all the shorter getCollection overloads end up
        // here.
        return getArTransBuCollection( sc,  isCashApplication, tableRowHelper,true);
    }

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

	@Override
	public void setLockAndGetUpdateInfo(boolean lockAndGetUpdateInfo) {
		if (!lockAndGetUpdateInfo)
			LOCK_AND_GET_UPD_INFO = null;
		else {
			LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from artransaction where artransaction_id  = ? for update ";
		}

	}


	@Override
	public void loadInfo(PreparedStatement ps, ARTransaction arTransaction) throws Exception {
		ResultSet rs = null;

		try {

			ARTransaction obj = arTransaction;
			ps.setLong(1, obj.getID());
			rs = ps.executeQuery();

			int i = 1;
			// A missing row is reported as an SQLException carrying NO_DATA_FOUND rather than
			// leaving the object half-filled.
			if (rs.next()) {
				obj.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(i++)));
				obj.setBillToCustomerLinK(new CustomerLink(rs.getLong(i++)));
				// getLong returns 0 for SQL NULL, so wasNull() right after the read is what tells
				// an absent link from id 0. It must come before the next get call.
				long id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setDelToCustomerLink(null);
				else
					obj.setDelToCustomerLink(new CustomerLink(id));
				obj.setArtransactionDate(rs.getDate(i++));
				obj.setDebitCredit(rs.getString(i++));
				obj.setARTransactionType(new ARTransactionType(rs.getLong(i++)));
				obj.setCurrency(new Currency(rs.getLong(i++)));
				obj.setAmount(rs.getDouble(i++));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setRoute(null);
				else
					obj.setRoute(new Route(id));
				obj.setPaymenttype(rs.getInt(i++));
				obj.setRemitIdentification(rs.getString(i++));
				obj.setInvoiceNumber(rs.getLong(i++));
				obj.setRemark(rs.getString(i++));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setRemitBatch(null);
				else
					obj.setRemitBatch(new RemitBatch(id));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setInvoiceHeader(null);
				else
					obj.setInvoiceHeader(new InvoiceHeader(id));

				obj.setSystemUserID(rs.getLong(i++));
				obj.setTimestamp(rs.getTimestamp(i++));
				obj.setExportStatus(rs.getInt(i++));

				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setARBalance(null);
				else
					obj.setARBalance(new ARBalance(id));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setParentARTransaction(null);
				else {
					obj.setParentARTransaction(new ARTransaction(id));
					obj.setAmountChildRecords(getAmountChildRecords(Transaction.getConnection(), obj.getID()));
				}
				String commCalculated = rs.getString(i++);
				// Any value other than exactly "Y", including NULL, reads as false. The open flag
				// below compares case-insensitively.
				obj.setCommissionCalculated("Y".equals(commCalculated));
				obj.setProcessBusinessUnitID(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(i++)));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setClientLink(null);
				else
					obj.setClientLink(new ClientLink(id));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setGlexport(null);
				else
					obj.setGlexport(new GLExport(id));
				obj.setOriginalArtransaction(rs.getLong(i++));
				obj.setOrigin(rs.getInt(i++));
				obj.setTotalAppliedAmount(rs.getDouble(i++));

				obj.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(i++)));
				obj.setExchangeRateDate(rs.getDate(i++));
				obj.setExchangeRate(rs.getDouble(i++));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setPlantCountryCurrency(null);
				else
					obj.setPlantCountryCurrency(new Currency(id));
			} else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		} finally {
			// A failure while closing the result set is only logged, so it never hides an
			// exception thrown by the read itself.
			try {
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}

	@Override
	public void loadDetails(ARTransaction arTransaction) throws ServerArchipelException {
		ARTransaction artrans = arTransaction;
		genericLoadInfo(artrans.getCurrency());
		// One customer lookup covers bill-to. Deliver-to reuses that result when both links share
		// an id, saving a second query.
		Customer cust = pdCustomer.getCustomerMinimalInfo(artrans.getBillToCustomerLinK().getID());
		artrans.getBillToCustomerLinK().setCustomerNumber(cust.getNumber());
		artrans.getBillToCustomerLinK().setName(cust.getName());

		if (artrans.getDelToCustomerLink() != null) {
			if (artrans.getBillToCustomerLinK().getID() != artrans.getDelToCustomerLink().getID()) {
				cust = pdCustomer.getCustomerMinimalInfo(artrans.getDelToCustomerLink().getID());
			}
			artrans.getDelToCustomerLink().setCustomerNumber(cust.getNumber());
			artrans.getDelToCustomerLink().setName(cust.getName());
		}

		if (artrans.getClientLink() != null)
			loadAdditionalPwbMinimalInfo(artrans);
		genericLoadInfo(artrans.getARTransactionType());
		artrans.setAllARTransactionDetails(genericLoadAll(artrans.getID(), ARTransactionDetail.class));
	}

	/**
	 * Parameter order must match the insert or update statement. On create the new id is bound
	 * first. On store it is bound last, for the where clause. Returns the new id on create and 0
	 * on store.
	 */
	public long createOrStore(PreparedStatement ps, PersistentObject arTransaction, long systemUserID, boolean create) throws Exception {
		java.sql.Connection con = null;
		long idReceived = 0;
		ARTransaction obj = (ARTransaction) arTransaction;
		int i = 1;

		if (create) {

			con = Transaction.getConnection();
			// The id is fetched and set on the object before any binding, so the -1 rule for the
			// original transaction below can already use it on create.
			idReceived = getTableNextID(con, "ARTRANSACTION");
			ps.setLong(i++, idReceived);
			arTransaction.setID(idReceived);

		}

		ps.setLong(i++, obj.getBusinessUnit().getID());
		ps.setLong(i++, obj.getBillToCustomerLinK().getID());

		if (obj.getDelToCustomerLink() != null)
			ps.setLong(i++, obj.getDelToCustomerLink().getID());
		else
			ps.setNull(i++, Types.NUMERIC);

		ps.setDate(i++, obj.getArtransactionDate());
		ps.setString(i++, obj.getDebitCredit());
		ps.setLong(i++, obj.getARTransactionType().getID());
		ps.setLong(i++, obj.getCurrency().getID());
		ps.setDouble(i++, obj.getAmount());
		if (obj.getRoute() != null)
			ps.setLong(i++, obj.getRoute().getID());
		else
			ps.setNull(i++, Types.NUMERIC);
		ps.setInt(i++, obj.getPaymenttype());
		ps.setString(i++, obj.getRemitIdentification());
		ps.setLong(i++, obj.getInvoiceNumber());
		ps.setString(i++, obj.getRemark());
		if (obj.getRemitBatch() != null)
			ps.setLong(i++, obj.getRemitBatch().getID());
		else
			ps.setNull(i++, Types.NUMERIC);

		if (obj.getInvoiceHeader() != null)
			ps.setLong(i++, obj.getInvoiceHeader().getID());
		else
			ps.setNull(i++, Types.NUMERIC);

		ps.setLong(i++, systemUserID);
		// The timestamp is always the current server time, whatever the object holds. The user is
		// always the caller's systemUserID.
		ps.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		ps.setLong(i++, obj.getExportStatus());
		if (obj.getARBalance() == null)
			ps.setNull(i++, Types.NUMERIC);
		else
			ps.setLong(i++, obj.getARBalance().getID());
		if (obj.getParentARTransaction() == null)
			ps.setNull(i++, Types.NUMERIC);
		else
			ps.setLong(i++, obj.getParentARTransaction().getID());
		ps.setString(i++, obj.isCommissionCalculated() ? "Y" : "N");
		ps.setLong(i++, obj.getProcessBusinessUnit().getID());

		if (obj.getClientLink() == null)
			ps.setNull(i++, Types.NUMERIC);
		else
			ps.setLong(i++, obj.getClientLink().getID());
		
		// 0 stores NULL, and -1 makes the transaction its own original. Any other value is stored
		// as is. For example, a new row given id 500 with -1 is stored with original 500. The
		// invoices query relies on that self-reference.
		if (obj.getOriginalArtransaction() == 0)
			ps.setNull(i++, Types.NUMERIC);
		else if (obj.getOriginalArtransaction() == -1)
			ps.setLong(i++, arTransaction.getID());
		else
			ps.setLong(i++, obj.getOriginalArtransaction());

		ps.setInt(i++, obj.getOrigin());

		ps.setDouble(i++, obj.getTotalAppliedAmount());

		ps.setString(i++, obj.isIsOpen_YN() ? "Y" : "N");
		ps.setDate(i++, obj.getExchangeRateDate());
		ps.setDouble(i++, obj.getExchangeRate());
		if (obj.getPlantCountryCurrency() != null)
			ps.setLong(i++, obj.getPlantCountryCurrency().getID());
		else
			ps.setNull(i++, Types.NUMERIC);
		
		if (!create)
			ps.setLong(i++, arTransaction.getID());

		int ret = ps.executeUpdate();
		// An update that touches no row means the id no longer exists and is reported as
		// NO_DATA_FOUND. Inserts are not checked this way.
		if (!create && ret == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return idReceived;
	}

	@Override
	public long create(PreparedStatement ps, ARTransaction arTransaction, long systemUserID) throws Exception {

		return createOrStore(ps, arTransaction, systemUserID, true);
	}

	@Override
	public void store(PreparedStatement ps, ARTransaction arTransaction, long systemUserID) throws Exception {

		createOrStore(ps, arTransaction, systemUserID, false);
	}

	@Override
	protected void actionsAfterCreatePO(ARTransaction arTransaction) throws ServerArchipelException {
		// Create and store both persist the detail lines the same way, keyed by this transaction's
		// id.
		actionsAfterStorePO(arTransaction);

	}

	@Override
	protected void actionsAfterStorePO(ARTransaction arTransaction) throws ServerArchipelException {
		ARTransaction artrans = arTransaction;
		genericStoreAll(artrans.getID(), artrans.getAllARTransactionDetails());
	}

	@Override
	protected void actionsBeforeCreatePO(ARTransaction arTransaction) throws ServerArchipelException {
		// Create never compares against a stored amount, since no stored row exists yet.
		actionsBeforeStorePO(arTransaction, false);
	}

	@Override
	protected void actionsBeforeStorePO(ARTransaction obj) throws ServerArchipelException {
		actionsBeforeStorePO(obj, false);
	}

	protected void actionsBeforeStorePO(PersistentObject arTransaction, boolean verifyExistingAr) throws ServerArchipelException {
		ARTransaction artrans = (ARTransaction) arTransaction;
		try {
			if (verifyExistingAr) {
				ARTransaction oldArTransaction = new ARTransaction();
				oldArTransaction.setID(arTransaction.getID());
				load(oldArTransaction);
				// Only debit transactions whose amount differs from the stored row are recorded.
				// The old amount and today's date go into the remark, cut to at most 29
				// characters. For example, a 40-character text keeps its first 29.
				if ("D".equals(oldArTransaction.getDebitCredit()) && oldArTransaction.getAmount() != artrans.getAmount()) {
					// keep the old amount and the change date in the remark, then log the change
					try {
						String remarkMessagePre = new StringBuilder("OldAmount:").append(oldArTransaction.getAmount()).append("/D:")
								.append(new Date(System.currentTimeMillis())).toString();
						artrans.setRemark(remarkMessagePre.substring(0, remarkMessagePre.length() < 30 ? remarkMessagePre.length() : 29));
						// The exception is thrown and caught at once so the change goes to the log
						// with a stack trace without stopping the save.
						throw new ServerArchipelException(new StringBuilder("Amount changed for arTransaction id:").append(artrans.getID()).append("oldAmount:")
								.append(oldArTransaction.getAmount()).toString());
					} catch (Exception e) {
						ExceptionHandlerServer
								.addToLogOnly(new StringBuilder(String.valueOf(e.getMessage())).append((Object) ABSUtil.formatStackTrace(e)).toString());
					}

				}
			}
		} catch (Exception e) {

		}
		// When no processing business unit is set, it defaults to the transaction's own business
		// unit.
		if (artrans.getProcessBusinessUnit()==null) {
			artrans.setProcessBusinessUnitID(new BusinessUnit(artrans.getBusinessUnit().getID()));
		}
	}

	private String getSqlForInvoicesTabFromCustFinDetail(Date dateFrom, long businessUnitID, boolean selectOnlyInvoiceTransactions) {

		return getSqlForInvoicesTabFromCustFinDetail(dateFrom, businessUnitID, selectOnlyInvoiceTransactions, true, true);

	}

	private String getSqlForInvoicesTabFromCustFinDetail(Date dateFrom, long businessUnitID, boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions,
			boolean isCustomerDebtor) {

		// The sort keys are columns 1, 21 and 26: invoice number, invoice header id and
		// transaction type number. Reordering the select list changes the sort.
		return getSqlForInvoicesTabFromCustFinDetail(dateFrom, businessUnitID, true, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor)
				+ " order by 1, 21, 26 ";

	}

	private String getSqlForInvoicesTabFromCustFinDetail(Date dateFrom, long businessUnitID, boolean withInvoiceHeaderExtraInfo, boolean selectOnlyInvoiceTransactions,
			boolean includePwbTransactions, boolean isCustomerDebtor) {

		// The bill-to/deliver-to part and the pay-by part are concatenated as they are, so the
		// second part supplies its own joining text.
		String sql = getSqlForInvoicesTabFromCustFinDetailForBillToOrDellToCust(dateFrom, businessUnitID, withInvoiceHeaderExtraInfo, selectOnlyInvoiceTransactions,
				includePwbTransactions, isCustomerDebtor)
				+ getSqlForInvoicesTabFromCustFinDetailForPayByCust(dateFrom, businessUnitID, withInvoiceHeaderExtraInfo, selectOnlyInvoiceTransactions,
						includePwbTransactions, isCustomerDebtor);

		return sql;
	}

	private String getSqlForInvoicesTabFromCustFinDetailForBillToOrDellToCust(Date dateFrom, long businessUnitID, boolean withInvoiceHeaderExtraInfo,
			boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions, boolean isCustomerDebtor) {
		String sql = "select a.invoicenumber, a.totalappliedamount, a.amount, a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id,  a.deltocustomer_link_id, a.artransactiondate, a.debitcredit,  a.artransactiontype_id, a.currency_id,  a.route_id, a.paymenttype, a.remitidentification, null, a.remark, null, a.timestamp, a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, ih.parentinvoiceheader_id, ih.splitupcode, ih.splitupdescription, ih.deltocity, a1.typenumber, "
				+ getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR, "
				+ "cl.customernumber, cl.name " + ", (select c.invoiceamountdecimals from currency c where a.currency_id = c.currency_id) invoiceamountdecimals"
				+ ", (select c.debtor_id from customer c where c.customer_id = a.deltocustomer_link_id) newDebtorID, ifq.invoicefrequencynumber "
				+ ", ihe.paymenttermsduedate " + ",(select r.Routenumber||'*'||r.drivingday_id||'*'||r.description from route r where r.route_id = a.route_id) routeinfo,"
				+ " (select billTo.Customernumber from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToCustomernumber,\n"
				+ " (select billTo.Name from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToName, \n"
				+ " (select p.code from  businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"
				+ "                                                            and  processedBU.Plant_Id = p.plant_id) plantCode,\n "
				+ " (select p.name from businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"
				+ "                                                            and processedBU.Plant_Id = p.plant_id) plantName \n"
				+ "       ,(select sum(ac.amount) \n"
				+ "         from cashapplication c, artransaction ac, artransactiontype art \n"
				+ "         where art.artransactiontype_id = ac.artransactiontype_id \n"
				+ "         and ac.artransaction_id = c.creditartransaction_id\n"
				+ "         and  art.typenumber = 4 and art.debitcredit = 'C'\n"
				+ "         and c.debitartransaction_id = a.artransaction_id "
				+ "         and c.unapplied_yn = 'N' ) discount, "
				+ "          a.isopen_yn," + " case (select count(ca.cashapplication_id)\n"
				+ "              from cashapplication ca\n"
				+ "             where ca.debitartransaction_id = a.artransaction_id\n"
				+ "               and ca.unapplied_yn = 'N') when 0 then 'N'\n"
				+ "               else 'Y' end, "
				+ "ih.documenttype "
				+ "from artransaction a  "
				+ "   left outer join (route join day on day.day_id = route.drivingday_id) on a.route_id = route.route_id "
				+ "   left outer join customer_link cl on a.deltocustomer_link_id = cl.customer_link_id "
				+ "   left outer join (invoiceheader ih join invoiceheaderextrainfo ihe on ihe.invoiceheader_id = ih.invoiceheader_id \n"
				+ "   join invoicefrequency ifq on ifq.invoicefrequency_id = ih.invoicefrequency_id) on ih.invoiceheader_id = a.invoiceheader_id "
				+ ", artransactiontype a1 ";

		// Each optional filter ends with "and", so the fixed conditions that follow always close
		// the clause. Parameters bind in this order: the date when given, then the customer link,
		// then the business unit unless it is -1.
		sql += " where ";
		// Without a start date, only open transactions are selected.
		if (dateFrom != null)
			sql += " a.artransactiondate >= ? and  ";
		else
			sql += " a.isopen_yn = 'Y' and ";
		// The customer parameter matches the bill-to link for debtors and the deliver-to link
		// otherwise.
		if (isCustomerDebtor)
			sql += "  a.billtocustomer_link_id = ? and";
		else
			sql += "  a.Deltocustomer_Link_Id = ? and";
		if (businessUnitID != -1)
			sql += " a.businessunit_id = ? and  ";
		// Only debits are kept. The typenumber filter selects type 1 only, or excludes types 2 and
		// 4, depending on selectOnlyInvoiceTransactions.
		sql += " a.artransactiontype_id = a1.artransactiontype_id and " + " a.debitcredit = 'D' and "
				+ (selectOnlyInvoiceTransactions ? " a1.typenumber = 1 and " : " a1.typenumber <> 4 and a1.typenumber <> 2 and ")
				+ " (a.parentartransaction_id is null or a.parentartransaction_id = a.artransaction_id)  ";
		// Only rows that are their own original transaction qualify. This is the self-reference
		// written when originalArtransaction is -1.
		sql += " and  a.originaltransaction_id = a.artransaction_id ";
		if (!includePwbTransactions)
			sql += " and a.client_link_id IS NULL ";
		return sql;
	}

    /**
     * Builds the pay-by-customer half of the invoices query. The text starts with " union ", so it
     * only works appended to another select with the same column list in the same order. It is
     * empty when the customer is not a debtor, which leaves the outer query unchanged.
     */
    private String getSqlForInvoicesTabFromCustFinDetailForPayByCust(
            java.sql.Date date,
            long businessUnitID,
            boolean withInvoiceHeaderExtraInfo,
            boolean selectOnlyInvoiceTransactions,
            boolean includePwbTransactions,
            boolean isCustomerDebtor) {
        String sqlStatement = "";
        if (!isCustomerDebtor) {
            return sqlStatement;
        }
        sqlStatement += " union ";
        sqlStatement += "select a.invoicenumber, ";
        sqlStatement += "a.totalappliedamount, a.amount, ";
        sqlStatement += "a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id,  ";
        sqlStatement += "a.deltocustomer_link_id, a.artransactiondate, a.debitcredit,  ";
        sqlStatement += "a.artransactiontype_id, a.currency_id,  ";
        sqlStatement += "a.route_id, a.paymenttype, a.remitidentification, ";
        // The two null columns keep this select aligned with the other half of the union. The
        // reader skips them as positions 15 and 17.
        sqlStatement += "null, ";
        sqlStatement += "a.remark, ";
        sqlStatement += "null, a.timestamp, a.systemuser_id, ";
        sqlStatement += "a.remitbatch_id, a.invoiceheader_id, ih.parentinvoiceheader_id, ih.splitupcode, ih.splitupdescription, ih.deltocity, ";
        sqlStatement += "a1.typenumber, ";
        // Position 27 holds the transaction-type description in the session's current language.
        // The reader stores it as the only description of the type.
        sqlStatement += getCFsDescriptionSubSelect(
                "A.ARTRANSACTIONTYPE_ID",
                "ARTRANSACTIONTYPE",
                String.valueOf(getSession().getCurrentLanguage().getID()
                )) + " DESCR, ";
        sqlStatement += "cl.customernumber, cl.name ";
        sqlStatement += ", (select c.invoiceamountdecimals from currency c where a.currency_id = c.currency_id) invoiceamountdecimals ";
        sqlStatement += ", (select c.debtor_id from customer c where c.customer_id = a.deltocustomer_link_id) newDebtorID,";
        sqlStatement += " (select ifg.invoicefrequencynumber from invoicefrequency ifg where ifg.invoicefrequency_id = ih.invoicefrequency_id) invoicefrequencynumber ";
        sqlStatement += ", ihe.paymenttermsduedate ";
        // Route number, driving day id and description are packed into one column, separated by
        // '*'. An example is "12*3*North". The row reader splits it back apart.
        sqlStatement += ",(select r.Routenumber||'*'||r.drivingday_id||'*'||r.description from route r where r.route_id = a.route_id) routeinfo,";
        sqlStatement += " (select billTo.Customernumber from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToCustomernumber, ";
        // A column that finds no matching row comes back as null here, and the reader then gets 0
        // or null for it.
        sqlStatement += " (select billTo.Name from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToName,\n"
                + " (select p.code from  businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"
                + "                                                            and  processedBU.Plant_Id = p.plant_id) plantCode,"
                + " (select p.name from businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"
                + "                                                            and processedBU.Plant_Id = p.plant_id) plantName \n"
                + "       ,(select sum(ac.amount) \n"
                + "         from cashapplication c, artransaction ac, artransactiontype art \n"
                + "         where art.artransactiontype_id = ac.artransactiontype_id \n"
                + "         and ac.artransaction_id = c.creditartransaction_id\n"
                + "         and  art.typenumber = 4 and art.debitcredit = 'C'\n"
                + "         and c.debitartransaction_id = a.artransaction_id \n"
                + "         and c.unapplied_yn = 'N' ) discount, "
                + "          a.isopen_yn,"
                + " case (select count(ca.cashapplication_id)\n"
                + "              from cashapplication ca\n"
                + "             where ca.debitartransaction_id = a.artransaction_id\n"
                + "               and ca.unapplied_yn = 'N') when 0 then 'N'\n"
                + "               else 'Y' end, "
                + "ih.documenttype ";

        sqlStatement += "from artransaction a  ";
        sqlStatement += "   left outer join (route join day on day.day_id = route.drivingday_id) on a.route_id = route.route_id ";
        sqlStatement += "   left outer join customer_link cl on a.deltocustomer_link_id = cl.customer_link_id, ";
        sqlStatement += "   invoiceheader ih, ";
        sqlStatement += "   invoiceheaderextrainfo ihe, ";
        sqlStatement += "   artransactiontype a1 ";

        sqlStatement += " where ";
        // With a date, every transaction on or after it is returned, open or not. Without a date,
        // only open transactions are returned.
        if (date != null) {
            sqlStatement += " a.artransactiondate >= ? and  ";
        } else {
            sqlStatement += " a.isopen_yn = 'Y' and ";
        }
        sqlStatement += " ih.invoiceheader_id = a.invoiceheader_id ";
        sqlStatement += " and ihe.invoiceheader_id = ih.invoiceheader_id ";
        // Placeholder order is the date when given, then the pay-by customer link, then the
        // business unit when one is given. A business unit of -1 adds no filter and no
        // placeholder.
        sqlStatement += " and ihe.paybycustomer_link_id = ? and ";
        if (businessUnitID != -1) {
            sqlStatement += " a.businessunit_id = ? and  ";
        }
        sqlStatement += " a.artransactiontype_id = a1.artransactiontype_id and ";
        sqlStatement += " a.debitcredit = 'D' and ";
        // With the flag set, only type number 1 rows are returned. Otherwise everything except
        // type numbers 4 and 2 is returned.
        sqlStatement += selectOnlyInvoiceTransactions
                ? (" a1.typenumber = 1 and ")
                : (" a1.typenumber <> 4 and a1.typenumber <> 2 and ");
        // Keeps only top-level rows, where the parent is absent or points at itself, and rows that
        // are their own original transaction. This stops one invoice appearing several times.
        sqlStatement += " (a.parentartransaction_id is null or a.parentartransaction_id = a.artransaction_id)  ";

        sqlStatement += " and  a.originaltransaction_id = a.artransaction_id ";
        if (!includePwbTransactions) {
            sqlStatement += " and a.client_link_id IS NULL ";
        }

        return sqlStatement;
    }

    @Override
    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, boolean allBu, boolean memoryImprove) throws ServerArchipelException {
        // A business unit of -1 means all business units. Otherwise the session's current unit is
        // used.
        if (allBu) {
            return getFromDateDebitARTransactions(customerLinkID, date, -1, memoryImprove);
        }
        return getFromDateDebitARTransactions(customerLinkID, date, getSession().getCurrentBusinessUnit().getID(), memoryImprove);
    }

    @Override
    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID) throws ServerArchipelException {

        return getFromDateDebitARTransactions(customerLinkID, date, businessUnitID, false, false);

    }

    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID, boolean memoryImprove) throws ServerArchipelException {
        return getFromDateDebitARTransactions(customerLinkID, date, businessUnitID, memoryImprove, false);
    }

    @Override
    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID, boolean memoryImprove, boolean selectOnlyInvoiceTransactions) throws ServerArchipelException {
        return getFromDateDebitARTransactions(customerLinkID, date, businessUnitID, memoryImprove, selectOnlyInvoiceTransactions, true);
    }

    /**
     * Reads debit transactions for a customer into either full business objects or lighter DTOs,
     * chosen by memoryImprove. SQL errors go to the exception handler, and the method then returns
     * null if the list was not yet created, or the partial list.
     */
    @Override
    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID, boolean memoryImprove, boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.PreparedStatement stmtForPaidAmount = null;
        ResultSet rs = null;
        ResultSet rsForPaidAmount = null;
        ArrayList al = null;

        try {
            // Whether the customer is a debtor decides if the pay-by-customer union is added to
            // the query.
            boolean isCustomerDebtor = pdCustomer.isCustDebtor(customerLinkID);
            String sqlStatement = getSqlForInvoicesTabFromCustFinDetail(date, businessUnitID, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor);
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in two identical groups: date, customer link, and the business
            // unit unless it is -1. One group per select of the union.
            int index = 1;
            stmt.setDate(index++, date);
            stmt.setLong(index++, customerLinkID);
            if (businessUnitID != -1) {
                stmt.setLong(index++, businessUnitID);
            }
            stmt.setDate(index++, date);
            stmt.setLong(index++, customerLinkID);
            if (businessUnitID != -1) {
                stmt.setLong(index++, businessUnitID);
            }

            rs = stmt.executeQuery();
            al = new ArrayList();
            long id = -1;
            long invNo = -1;
            long invHeader_id = -1;
            ARTransaction artrans = new ARTransaction(-1);
            while (rs.next()) {
                // Column positions follow the select list exactly. Changing the SQL column order
                // shifts every index used below.
                invNo = rs.getLong(1);
                invHeader_id = rs.getLong(21);
                ARTransaction artransaction = new ARTransaction(-1, null);
                artransaction.setInvoiceNumber(invNo);
                artransaction.setTotalAppliedAmount(rs.getDouble(2));
                artransaction.setAmount(rs.getDouble(3));
                artransaction.setID(rs.getLong(4));
                if (memoryImprove) {
                    DTOCodeDesc bu = new DTOCodeDesc(rs.getLong(5), "");
                    artransaction.setBusinessUnit(bu);
                } else {
                    artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
                }
                
                if (memoryImprove) {
                    DTOCustomer billCustomer = new DTOCustomer(rs.getLong(6));
                    artransaction.setBillToCustomerLinK(billCustomer);
                } else {
                    artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
                }

                // rs.getLong returns 0 for SQL null, so wasNull is checked to store null instead
                // of a link to id 0.
                id = rs.getLong(7);
                if (rs.wasNull()) {
                    artransaction.setDelToCustomerLink(null);
                } else if (memoryImprove) {
                    DTOCustomer delCustomer = new DTOCustomer(id);
                    artransaction.setDelToCustomerLink(delCustomer);
                } else {
                    artransaction.setDelToCustomerLink(new CustomerLink(id));
                }
                
                artransaction.setArtransactionDate(rs.getDate(8));
                artransaction.setDebitCredit(rs.getString(9));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
                artransaction.setCurrency(new Currency(rs.getLong(11)));
                id = rs.getLong(12);
                if (rs.wasNull()) {
                    artransaction.setRoute(null);
                } else if (memoryImprove) {
                    DTORoute route = new DTORoute(id, 0);
                    artransaction.setRoute(route);
                } else {
                    artransaction.setRoute(new Route(id));
                }
                artransaction.setPaymenttype(rs.getInt(13));
                artransaction.setRemitIdentification(rs.getString(14));

                artransaction.setRemark(rs.getString(16));
                artransaction.setTimestamp(rs.getTimestamp(18));
                artransaction.setSystemUserID(rs.getLong(19));

                id = rs.getLong(20);
                if (rs.wasNull()) {
                    artransaction.setRemitBatch(null);
                } else {
                    artransaction.setRemitBatch(new RemitBatch(id));
                }

                // Position 21 is the invoice header id. Its parent id, split-up code, split-up
                // description and delivery city (positions 22 to 25) are read only when it is
                // present.
                id = rs.getLong(21);
                if (rs.wasNull()) {
                    artransaction.setInvoiceHeader((InvoiceHeader) null);
                } else if (memoryImprove) {
                    DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(id);
                    id = rs.getLong(22);
                    if (rs.wasNull()) {
                        // A missing parent invoice header is stored as -1 rather than 0.
                        invoiceHeader.setParentInvoiceHeaderID(-1);
                    } else {
                        invoiceHeader.setParentInvoiceHeaderID(id);
                    }
                    invoiceHeader.setSplitUpCode(rs.getString(23));
                    invoiceHeader.setSplitUpDesc(rs.getString(24));
                    invoiceHeader.setCityAddress(rs.getString(25));
                    artransaction.setInvoiceHeader(invoiceHeader);
                } else {
                    artransaction.setInvoiceHeader(new InvoiceHeader(id));
                    id = rs.getLong(22);
                    if (rs.wasNull()) {
                        artransaction.getInvoiceHeader().setParentInvoiceHeaderID(-1);
                    } else {
                        artransaction.getInvoiceHeader().setParentInvoiceHeaderID(id);
                    }
                    artransaction.getInvoiceHeader().setSplitUpCode(rs.getString(23));
                    artransaction.getInvoiceHeader().setSplitUpDesc(rs.getString(24));
                    artransaction.getInvoiceHeader().setDeliveryAddress(new Address());
                    artransaction.getInvoiceHeader().getDeliveryAddress().setCity(rs.getString(25));
                }
                artransaction.getARTransactionType().setTypeNumber(rs.getInt(26));
                ArrayList allDescriptions = new ArrayList();
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(27)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                // Delivery customer number and name are filled only when a delivery customer
                // exists. The debtor id is read only on the full-object path.
                if (memoryImprove) {
                    if (artransaction.getDTODelToCustomerLink() != null) {
                        artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(28));
                        artransaction.getDTODelToCustomerLink().setName(rs.getString(29));
                    }
                } else {
                    if (artransaction.getDelToCustomerLink() != null) {
                        artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(28));
                        artransaction.getDelToCustomerLink().setName(rs.getString(29));
                        id = rs.getLong(31);
                        if (rs.wasNull()) {
                            // No debtor on the delivery customer is stored as -999.
                            artransaction.setNewDebtorID(-999);
                        } else {
                            artransaction.setNewDebtorID(id);
                        }
                    }
                }

                // getInt yields 0 decimals when the currency lookup finds nothing.
                int noOfDecimals = rs.getInt(30);
                artransaction.getCurrency().setInvoiceAmountDecimals(noOfDecimals);

                // routeinfo is "routenumber*drivingday_id*description"
                if (memoryImprove) {
                    if (artransaction.getDTORoute() != null) {
                        String s = rs.getString(34);
                        // Only the first two '*' are used as separators, so a description that
                        // contains '*' stays whole. For "12*3*North" the result is route 12,
                        // driving day 3 and description "North". Integer and Long parsing fail if
                        // the number parts are not numeric.
                        int firstpoz = s.indexOf('*');
                        int secondpoz = s.indexOf('*', firstpoz + 1);
                        artransaction.getDTORoute().setNumber(Integer.parseInt(s.substring(0, firstpoz)));
                        artransaction.getDTORoute().setDrivingDay(new DTOCodeDesc(Long.parseLong(s.substring(firstpoz + 1, secondpoz)), ""));
                        artransaction.getDTORoute().setDescription(s.substring(secondpoz + 1, s.length()));
                    }
                } else if (artransaction.getRoute() != null) {
                    String s = rs.getString(34);
                    int firstpoz = s.indexOf('*');
                    int secondpoz = s.indexOf('*', firstpoz + 1);
                    artransaction.getRoute().setRouteNumber(Integer.parseInt(s.substring(0, firstpoz)));
                    artransaction.getRoute().setDrivingDay(new Day(Long.parseLong(s.substring(firstpoz + 1, secondpoz))));
                    artransaction.getRoute().setDescription(s.substring(secondpoz + 1, s.length()));
                }

                // Bill-to number and name are at positions 35 and 36, followed by plant code 37,
                // plant name 38 and discount 39. Reading advances idx only when a bill-to link is
                // set, and both paths above always set one.
                int idx = 35;
                if (memoryImprove) {
                    if (artransaction.getDTOBillToCustomerLinK() != null) {
                        artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(idx++));
                        artransaction.getDTOBillToCustomerLinK().setName(rs.getString(idx++));
                    }
                } else {
                    if (artransaction.getBillToCustomerLinK() != null) {
                        artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(idx++));
                        artransaction.getBillToCustomerLinK().setName(rs.getString(idx++));
                    }
                }

                // The processing business unit is created without an id and holds only the plant
                // code and name.
                artransaction.setProcessBusinessUnitID(new BusinessUnit());
                artransaction.getProcessBusinessUnit().setPlant(new Plant());
                artransaction.getProcessBusinessUnit().getPlant().setCode(rs.getString(idx++));
                artransaction.getProcessBusinessUnit().getPlant().setName(rs.getString(idx++));
                artransaction.setDiscount(rs.getDouble(idx++));

                artrans = artransaction;
                if (memoryImprove) {
                    if (artrans.getDTOInvoiceHeader() != null) {
                        // Invoice frequency (32), due date (33) and document type (42) are
                        // attached only when the row has an invoice header.
                        artrans.getDTOInvoiceHeader().setInvoiceFrequency(rs.getInt(32));
                        artrans.getDTOInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
                        artrans.getDTOInvoiceHeader().setDocumentType(rs.getInt(42));
                    }
                } else if (artrans.getInvoiceHeader() != null) {
                    artrans.getInvoiceHeader().setInvoiceFrequency(new InvoiceFrequency());
                    artrans.getInvoiceHeader().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(32));
                    artrans.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
                    artrans.getInvoiceHeader().setDocumentType(rs.getInt(42));
                }
                // Discount is read again from its fixed position 39, replacing the value set
                // through idx.
                artrans.setDiscount(rs.getDouble(39));
                // Both flags compare the text case-insensitively with "Y". Null or any other text
                // gives false.
                artrans.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(40)));
                artrans.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(41)));
                
                al.add(artrans);

            }
        } catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Only rs and stmt are closed here.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    @Override
    public ArrayList getFromDateCreditARTransactions(long customerLinkID, java.sql.Date date, boolean allBu, boolean memoryImpr) throws ServerArchipelException {
        // -1, meaning all business units, is also used when the session has no current business
        // unit, not only when allBu is set.
        return getFromDateCreditARTransactions(customerLinkID, date, getSession().getCurrentBusinessUnit() != null && !allBu ? getSession().getCurrentBusinessUnit().getID() : -1, memoryImpr);
    }

    @Override
    public ArrayList getFromDateCreditARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID) throws ServerArchipelException {
        return getFromDateCreditARTransactions(customerLinkID, date, businessUnitID, false);
    }

	@Override
	public ArrayList getFromDateCreditARTransactions(long customerLinkID, Date date, long businessUnitID, boolean memoryImpr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtForOpenAmount = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = new StringBuilder("select a.invoicenumber, a.totalappliedamount, a.amount, ").
			// {1} {2} {3}
			append(" a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id, ").
			// {4} {5} {6}
			append(" a.deltocustomer_link_id, a.artransactiondate, a.debitcredit, ").
			// {7} {8} {9}
			append(" a.artransactiontype_id, a.currency_id, ").
			// {10} {11}
			append(" a.route_id, a.paymenttype, a.remitidentification, ").
			// {12} {13} {14}
			append(" null, a.remark, ").
			// {15} {16}
			append(" null, a.timestamp, a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, a1.typenumber, ").
			// {17} {18} {19} {20} {21} {22}
			append(getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))).append(" DESCR ").
			// {23}
			append(" ,cc.invoiceamountdecimals, remitbatch.batchnumber \n").
			// {24} {25}
			append(", a1.predefined, a.isopen_yn ").
			// {26} {27}
			append("from artransaction a ").
			append("   left outer join remitbatch on a.remitbatch_id = remitbatch.remitbatch_id,\n").
			append(" artransactiontype a1, currency cc\n").
			append(" where a.debitcredit = 'C'\n").

					append("   and a.billtocustomer_link_id = ?\n").
					append("   and cc.currency_id = a.currency_id\n").toString();

			// Only original transactions are kept, meaning rows whose own ID equals
			// originaltransaction_id. The type must also be type number 5 or not predefined.
			sqlStatement = sqlStatement + "   and a.artransactiondate >= ?\n"
			+ "   and a.artransactiontype_id = a1.artransactiontype_id\n"
			+ "   and (a1.typenumber = 5  or a1.predefined = 'N') \n"
			+ "   and a.artransaction_id = a.originaltransaction_id ";
			// A business unit ID of -1 means every unit. The filter and its bound parameter are
			// added or left out together so the placeholder count stays in step.
			if (businessUnitID != -1) {
				sqlStatement += " and a.businessunit_id = ?   ";
			}
			
			// Rows come out ordered by transaction ID and then by type number, highest first.
			sqlStatement += "order by a.artransaction_id, a1.typenumber desc ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerLinkID);
			int index = 2;
			stmt.setDate(index++,  date);
			if (businessUnitID != -1) {
				stmt.setLong(index++, businessUnitID);
			}
			rs = stmt.executeQuery();
			al = new ArrayList();
			// idd is reused for every nullable long column. rs.wasNull() must be checked right
			// after each getLong, because getLong returns 0 for SQL NULL.
			long idd = -1;
			while (rs.next()) {
				ARTransaction artransaction;
				artransaction = new ARTransaction( -1);
				artransaction.setInvoiceNumber(rs.getLong(1));
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setID(rs.getLong(4));
				artransaction.setAmount(rs.getDouble(3));


				if (memoryImpr) {
					DTOCodeDesc bu = new DTOCodeDesc(rs.getLong(5), "");					
					artransaction.setBusinessUnit(bu);		
				} else {
					artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				}
				if (memoryImpr) {
					DTOCustomer billCustomer = new DTOCustomer(rs.getLong(6));
					artransaction.setBillToCustomerLinK(billCustomer);
				} else {
					artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
				}
				idd = rs.getLong(7);
				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				} else { 
					if (memoryImpr) {
						DTOCustomer delCustomer = new DTOCustomer(idd);
						artransaction.setDelToCustomerLink(delCustomer);
					} else {
						artransaction.setDelToCustomerLink(new CustomerLink(idd));
					}	
				}
				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));				
				artransaction.setCurrency(new Currency(rs.getLong(11), false));
				idd = rs.getLong(12);
				if (rs.wasNull()) {
					artransaction.setRoute(null);
				}  else { 
					if (memoryImpr) {
						DTORoute route = new DTORoute(idd, 0);
						artransaction.setRoute(route);
					} else {
						artransaction.setRoute(new Route(idd));
					}					
				}
				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));
				idd = rs.getLong(20);
				if (rs.wasNull()) {
					artransaction.setRemitBatch(null);
				}  else {
					artransaction.setRemitBatch(new RemitBatch(idd, false));
				}
				idd = rs.getLong(21);
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				}  else {
					if (memoryImpr) {
						DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(idd);
						artransaction.setInvoiceHeader(invoiceHeader);
					} else {
						artransaction.setInvoiceHeader(new InvoiceHeader(idd));
					}					
				}
				artransaction.setDiscount(0);
				ArrayList allDescriptions = new ArrayList();
				// The type description from the sub-select is stored only under the session's
				// current language. It replaces any descriptions already on the type.
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(23)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(24));
				if (artransaction.getRemitBatch() != null) {
					// The batch number is set only when a remit batch ID was present, because
					// column 25 comes from the outer join and is NULL otherwise.
					artransaction.getRemitBatch().setBatchNumber(rs.getLong(25));
				}
				artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(27)));
				al.add(artransaction);
			}
		} catch (Exception e) {
			// Any failure is handed to the server exception handler. If that handler returns, the
			// method returns whatever list was built so far, or null when the failure came before
			// the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the main statement and result set are closed here. The connection belongs to
			// the surrounding Transaction.
			try { DbUtils.close(rs, stmt ); } catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
		return al;
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, boolean allBu, boolean memoryImpr) throws ServerArchipelException {
		// When allBu is false, the session's current business unit is used. If the session has no
		// current unit, the call falls back to -1, meaning all units.
		if (allBu) {
			return getOpenDebitARTransactions(customerLinkID, -1, memoryImpr);
		} else {
			return getOpenDebitARTransactions(customerLinkID,
					getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID(): -1,
					memoryImpr);
		}
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, long businessUnitID) throws ServerArchipelException {
		// This overload returns full business objects rather than DTOs.
		return getOpenDebitARTransactions(customerLinkID, businessUnitID, false);
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, long businessUnitID, boolean memoryImprove) throws ServerArchipelException {
		return getOpenDebitARTransactions(customerLinkID, businessUnitID, memoryImprove, false);
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, long businessUnitID, boolean memoryImprove,
			boolean selectOnlyInvoiceTransactions) throws ServerArchipelException {
		// By default PWB transactions are included.
		return getOpenDebitARTransactions(customerLinkID, businessUnitID, memoryImprove, selectOnlyInvoiceTransactions,
				true);
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, long businessUnitID, boolean memoryImprove,
			boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtForPaidAmount = null;
		ResultSet rs = null;
		ResultSet rsC4 = null;
		ResultSet rsForPaidAmount = null;
		ArrayList al = null;
		try {
			
			// The debtor flag has to be known before the SQL is built, because it decides whether
			// the statement has a second customer/business-unit parameter block.
			boolean isCustomerDebtor = pdCustomer.isCustDebtor(customerLinkID);
			
			String sqlStatement = getSqlForInvoicesTabFromCustFinDetail(null, businessUnitID, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor);
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the order the generated SQL expects: the customer, then the
			// business unit when it is not -1. For a debtor customer the same pair is bound again
			// for the second part of the statement. With a unit filter this makes 4 parameters for
			// a debtor and 2 otherwise.
			int indx = 1;
			stmt.setLong(indx++, customerLinkID);
			if (businessUnitID != -1L) {
				stmt.setLong(indx++, businessUnitID);
			}
			if (isCustomerDebtor) {
				stmt.setLong(indx++, customerLinkID);
				if (businessUnitID != -1L) {
					stmt.setLong(indx++, businessUnitID);
				}
			}
			rs = stmt.executeQuery();
			al = new ArrayList();
			long invNo = -1;
			long invHeader_id = -1;
			int typeNo = 0;
			long arTransID = -1;
			Date arTransDate =  ABSUtil.getABSMinDate();
			int noOfDecimals = 0;
			long id = -1; 
			ARTransaction artrans = new ARTransaction( -1);

			while (rs.next()) {
				invNo = rs.getLong(1);
				invHeader_id = rs.getLong(21);
				arTransID = rs.getLong(4);

				arTransDate = rs.getDate(8);
				ARTransaction artransaction;
				artransaction = new ARTransaction( -1);
				artransaction.setInvoiceNumber(invNo);
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setID(arTransID);
				if (memoryImprove) {
					DTOCodeDesc bu = new DTOCodeDesc(rs.getLong(5), "");
					artransaction.setBusinessUnit(bu);		
				} else {					
					artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				}
				if (memoryImprove) {
					DTOCustomer billCustomer = new DTOCustomer(rs.getLong(6));
					artransaction.setBillToCustomerLinK(billCustomer);
				} else {
					artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
				}
				id = rs.getLong(7);
				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				} else { 
					if (memoryImprove) {
						DTOCustomer delCustomer = new DTOCustomer(id);
						artransaction.setDelToCustomerLink(delCustomer);
					} else {
						artransaction.setDelToCustomerLink(new CustomerLink(id));
					}
				}
				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
				artransaction.setCurrency(new Currency(rs.getLong(11), false));
				id = rs.getLong(12);
				if (rs.wasNull()) {
					artransaction.setRoute(null);
				}  else { 
					if (memoryImprove) {
						DTORoute route = new DTORoute(id, 0);
						artransaction.setRoute(route);
					} else {
						artransaction.setRoute(new Route(id));
					}
				}
				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));
				id = rs.getLong(20);
				if (rs.wasNull()) {
					artransaction.setRemitBatch(null);
				} else {
					artransaction.setRemitBatch(new RemitBatch(id, false));
				}
				id = rs.getLong(21);
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				} else { 
					if (memoryImprove) {
						DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(id);
						// Column 22 is the parent invoice header. NULL is stored as -1.
						id = rs.getLong(22);
						if (rs.wasNull()) {
							invoiceHeader.setParentInvoiceHeaderID(-1);
						} else {
							invoiceHeader.setParentInvoiceHeaderID(id);
						}					
						invoiceHeader.setSplitUpCode(rs.getString(23));
						invoiceHeader.setSplitUpDesc(rs.getString(24));
						invoiceHeader.setCityAddress(rs.getString(25));
						artransaction.setInvoiceHeader(invoiceHeader);
					} else { 
						artransaction.setInvoiceHeader(new InvoiceHeader(id));
						id = rs.getLong(22);
						if (rs.wasNull()) {
							artransaction.getInvoiceHeader().setParentInvoiceHeaderID(-1);
						} else {
							artransaction.getInvoiceHeader().setParentInvoiceHeaderID(id);
						}					
						artransaction.getInvoiceHeader().setSplitUpCode(rs.getString(23));
						artransaction.getInvoiceHeader().setSplitUpDesc(rs.getString(24));
						// For full objects the city is kept on a placeholder delivery address with
						// ID -1. The DTO path stores it directly as the city address.
						artransaction.getInvoiceHeader().setDeliveryAddress(new Address(-1, false));
						artransaction.getInvoiceHeader().getDeliveryAddress().setCity(rs.getString(25));
					}	
				}
				artransaction.getARTransactionType().setTypeNumber(rs.getInt(26));
				ArrayList allDescriptions = new ArrayList();
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(27)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				if (memoryImprove) {
					if (artransaction.getDTODelToCustomerLink() != null) {
						artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(28));
						artransaction.getDTODelToCustomerLink().setName(rs.getString(29));
					}
				} else {
					if (artransaction.getDelToCustomerLink() != null) {
						artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(28));
						artransaction.getDelToCustomerLink().setName(rs.getString(29));
					}
				}
				noOfDecimals = rs.getInt(30);
				artransaction.getCurrency().setInvoiceAmountDecimals(noOfDecimals);
				// The new debtor ID is read only when a delivery-to link exists. A NULL in column
				// 31 is stored as -999 so it stays apart from real IDs.
				if (artransaction.getDelToCustomerLink() != null) {
					id = rs.getLong(31);
					if (rs.wasNull()) {
						artransaction.setNewDebtorID(-999);
					} else {
						artransaction.setNewDebtorID(id);
					}
				}
				if (artransaction.getInvoiceHeader() != null) {
					// The due date is set here and set again in the block below that reads column
					// 32, for both kinds of header.
					artransaction.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
				}
				if (memoryImprove) {
					if (artransaction.getDTORoute() != null) {
						String s = rs.getString(34); 
						// Column 34 is read as "routeNumber*drivingDayID*description", split at
						// the first two '*' characters. For example "12*3*North" gives route 12,
						// driving day 3 and description "North". A null value or a value without
						// two '*' fails here, so this only runs when the row has a route.
						int firstpoz = s.indexOf('*');
						int secondpoz = s.indexOf('*', firstpoz + 1);					
						artransaction.getDTORoute().setNumber(Integer.parseInt(s.substring(0, firstpoz)));
						artransaction.getDTORoute().setDrivingDay(
								new DTOCodeDesc(
										Long.parseLong(
												s.substring(firstpoz + 1, secondpoz)
										), ""
								)
						);					
						artransaction.getDTORoute().setDescription(s.substring(secondpoz + 1, s.length()));
					}
				} else {
					if (artransaction.getRoute() != null) {
						String s = rs.getString(34); 
						int firstpoz = s.indexOf('*');
						int secondpoz = s.indexOf('*', firstpoz + 1);					
						artransaction.getRoute().setRouteNumber(Integer.parseInt(s.substring(0, firstpoz)));
						artransaction.getRoute().setDrivingDay(
								new Day (
										Long.parseLong(
												s.substring(firstpoz + 1, secondpoz)
										)
								)
						);					
						artransaction.getRoute().setDescription(s.substring(secondpoz + 1, s.length()));
					}
				}
				
				// The bill-to number and name take columns 35 and 36 only when a bill-to link is
				// set. The plant code and name are then read from whatever index is left, so a
				// missing bill-to link shifts those two reads onto columns 35 and 36.
				int index = 35;
				if (memoryImprove) {					
					if (artransaction.getDTOBillToCustomerLinK() != null) {
						artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(index++));
						artransaction.getDTOBillToCustomerLinK().setName(rs.getString(index++));
					}
				} else {
					if (artransaction.getBillToCustomerLinK() != null) {
						artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(index++));
						artransaction.getBillToCustomerLinK().setName(rs.getString(index++));
					}
				}				
				// Each row gets a new processing business unit and plant, holding only the plant
				// code and name from the query.
				artransaction.setProcessBusinessUnitID(new BusinessUnit());
				artransaction.getProcessBusinessUnit().setPlant(new Plant());
				artransaction.getProcessBusinessUnit().getPlant().setCode(rs.getString(index++));
				artransaction.getProcessBusinessUnit().getPlant().setName(rs.getString(index++));
				artrans = artransaction;
				if (memoryImprove) {
					if (artrans.getDTOInvoiceHeader() != null) {
						artrans.getDTOInvoiceHeader().setInvoiceFrequency(rs.getInt(32));
						artrans.getDTOInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
						artrans.getDTOInvoiceHeader().setDocumentType(rs.getInt(42));
					}	
				} else {
					if (artrans.getInvoiceHeader() != null) {
						artrans.getInvoiceHeader().setInvoiceFrequency(new InvoiceFrequency());
						artrans.getInvoiceHeader().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(32));
						artrans.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
						artrans.getInvoiceHeader().setDocumentType(rs.getInt(42));
					}
				}
				// The discount comes from column 39 here, while getFromDateCreditARTransactions
				// always sets it to 0.
				artrans.setDiscount(rs.getDouble(39));
				artrans.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(40)));
				artrans.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(41)));
				al.add(artrans);
			}

		} catch (SQLException e) {
			// Only SQLException is handled. Other runtime failures, such as a malformed route
			// string, propagate to the caller.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) { 
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Returns one aggregated open debit per invoice number for the given invoice header number.
	 * Discount and payment rows of the same invoice are merged into it rather than returned as
	 * separate entries.
	 */
	@Override
	public ArrayList getOpenDebitARTransactionsForASCIIReport(long invoiceNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try{
			String sqlStatement = "select a.invoicenumber, a.totalappliedamount, a.amount, " +
					"         a.artransaction_id, " +
					"        a.artransactiondate, a.debitcredit,  " +
					"			  a.artransactiontype_id, " +
					" 			  a.route_id, a.paymenttype, a.remitidentification, " +
					" 			  a.isopen_yn, " +
					" 			  null, a.invoiceheader_id, a1.typenumber " +
					" from artransaction a, artransactiontype a1, INVOICEHEADER H" +
					" where a.debitcredit = 'D' and " +
					"   		a.billtocustomer_link_id = H.BILLTOCUSTOMER_LINK_ID and " +
					"   		a.businessunit_id = H.INVOICEBUSINESSUNIT_ID and " +
					"         (nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) and " +
					" 			 a.artransactiontype_id = a1.artransactiontype_id and " +
					" 			(" +
					"          ((nvl(a.closingtransaction_id, 0) = 0) and " +
					"           a.artransactiontype_id in (select artransactiontype_id " +
					" 										from artransactiontype " +
					" 								    where typenumber = 1 or typenumber = 2 and debitcredit = 'D') " +
					"				) " +
					"         or " +
					"         (a.closingtransaction_id is not null and " +
					"   			a.invoicenumber in ( select b.invoicenumber from artransaction b" +
					"				                 where b.debitcredit = 'D' and " +
					"   		                               b.billtocustomer_link_id = H.BILLTOCUSTOMER_LINK_ID and " +
					"   		                               b.businessunit_id = H.INVOICEBUSINESSUNIT_ID and " +
					"   		                               nvl(b.closingtransaction_id, 0) = 0 and " +
					"				                           b.artransactiontype_id in " +
					" 												(select d.artransactiontype_id from artransactiontype d " +
					" 												 where d.typenumber = 1 or d.typenumber = 2 " +
					"                                                         and d.debitcredit = 'D') " +
					" 						) and " +
					"					a.artransactiontype_id in " +
					"						(select artransactiontype_id from artransactiontype " +
					"						where (typenumber = 1 or typenumber = 2 or typenumber > 4 and debitcredit = 'D') or " +
					"                             (typenumber = 4 and debitcredit = 'C')) " +
					"			     )" +
					" 			)" +
					" 		  AND H.INVOICEHEADER_ID = A.INVOICEHEADER_ID " +
					"         and H.invoicenumber = ? order by a.invoicenumber, a1.typenumber ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceNumber);
			rs = stmt.executeQuery();
			result = new ArrayList();
			long no = -1;
			long id = -1;
			double amount = 0d;
			int typeNo = 0;
			// artrans starts as a placeholder with id -1 so the final check after the loop can
			// tell an empty result set from a real transaction.
			ARTransaction artransaction, artrans = new ARTransaction(-1);
			while (rs.next()){
				id = rs.getLong(1);
				// Rows come ordered by invoice number then type number, so all rows of one invoice
				// are adjacent and the first row of each invoice has the lowest type number. A
				// change in column 1 starts a new aggregated transaction. Note that id is reused
				// below for the route and header ids, so the comparison must read the fresh value
				// from column 1.
				if(no != id){//new transaction
					// The -1 sentinel means no invoice has been seen yet, so nothing is flushed on
					// the first row.
					if(no != -1){//add for the previous invoice number
						result.add(artrans);
					}
					no = id;
					artransaction = new ARTransaction(-1);
					artransaction.setInvoiceNumber(id);
					artransaction.setTotalAppliedAmount(rs.getDouble(2));
					artransaction.setAmount(rs.getDouble(3));
					artransaction.setID(rs.getLong(4));
					artransaction.setArtransactionDate(rs.getDate(5));
					artransaction.setDebitCredit(rs.getString(6));
					artransaction.setARTransactionType(new ARTransactionType(rs.getLong(7)));
					// debitcredit vaut D par definition
					id = rs.getLong(8);
					if(rs.wasNull()){
						artransaction.setRoute(null);
					}else{
						artransaction.setRoute(new Route(id));
					}
					artransaction.setPaymenttype(rs.getInt(9));
					artransaction.setRemitIdentification(rs.getString(10));
					artransaction.setIsOpen_YN(("Y".equals(rs.getString(11))));
					id = rs.getLong(13);
					if(rs.wasNull()){
						artransaction.setInvoiceHeader(null);
					}else{
						artransaction.setInvoiceHeader(new InvoiceHeader(id));
					}
					// The discount starts at zero so that follow-up rows can add to it.
					artransaction.setDiscount(0);
			    	// The type number is copied onto the type object because only the id was set
			    	// by the constructor.
			    	artransaction.getARTransactionType().setTypeNumber(rs.getInt(14));
			    	artrans = artransaction;
				}else{//other lines (discounts) for the same invoice
					typeNo = rs.getInt(14);
					amount = rs.getDouble(3);
					// The transaction keeps the amount and id of the largest row seen for the
					// invoice. For example, rows of 80 then 100 leave amount 100 and the id of the
					// second row.
					if(artrans.getAmount() < amount){
						artrans.setAmount(amount);
						artrans.setID(rs.getLong(4));
					}
					// A type 1 row sets the reported date. Any other type adds its applied amount
					// (column 2) to the discount, so two rows applying 5 and 3 give a discount of
					// 8.
					if(typeNo == 1){
						artrans.setArtransactionDate(rs.getDate(5));
					}else{
						artrans.setDiscount(artrans.getDiscount() + rs.getDouble(2));
					}
				}
			}
			// Only the last invoice is flushed here, because the loop adds a transaction only when
			// the next invoice begins. On an empty result artrans still has id -1 and nothing is
			// added.
			if(artrans.getID() > 0){//add the last element
				result.add(artrans);
			}
			return result;			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		// Reached only after the exception handler returns. The caller then gets null if the
		// failure came before the list was created, or a partly filled list if it came during the
		// loop.
		return result;		
	}

	/**
	 * Loads the open credits of a bill-to customer, restricted to type number 5 or non-predefined
	 * types, and keeping only rows that are their own original transaction. If memoryImpr is set,
	 * the linked objects are built as DTOs instead of business objects.
	 */
	@Override
	public ArrayList getOpenCreditARTransactions(long customerLinkID, boolean allBu, boolean memoryImpr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try{
			String sqlStatement = "select a.invoicenumber, a.totalappliedamount, a.amount, " +
					" a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id, " +
					" a.deltocustomer_link_id, a.artransactiondate, a.debitcredit, " +
					" a.artransactiontype_id, a.currency_id, " +
					" a.route_id, a.paymenttype, a.remitidentification, " +
					" null, a.remark, null, a.timestamp, " +
					" a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, a1.typenumber, " +
					getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE",
							String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR, " +
					" remitbatch.batchnumber,currency.invoiceamountdecimals " +
					",a1.predefined, " +
					" a.isopen_yn " +
					"from artransaction a\n" +
					"  left outer join remitbatch on a.remitbatch_id = remitbatch.remitbatch_id,\n" +
					" artransactiontype a1, currency\n" +
					" where a.debitcredit = 'C'\n" +
					"   and a.billtocustomer_link_id = ? \n" +
					"   and a.currency_id = currency.currency_id\n" + 	
					"   and a.artransactiontype_id = a1.artransactiontype_id\n" + 				
					(allBu ? " " : "and a.businessunit_id = ?   ") +
					"   and (a1.typenumber = 5 or a1.predefined = 'N') \n" +
					"   and a.artransaction_id = a.originaltransaction_id\n" +
					"   and a.isopen_yn = 'Y' " +
					" order by a.artransaction_id ";
			stmt = con.prepareStatement(sqlStatement);
			// idx tracks the next bind position because the number of parameters depends on allBu.
			int idx = 1;
			stmt.setLong(idx++, customerLinkID);
			if(!allBu){
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			}
			rs = stmt.executeQuery();
			result = new ArrayList();
			int typeNo = 0;
			long currentID = -1;
			while (rs.next()){
				typeNo = rs.getInt(22);
				ARTransaction artransaction = new ARTransaction(-1, null);
				artransaction.setInvoiceNumber(rs.getLong(1));
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setID(rs.getLong(4));
				if(memoryImpr){
					DTOCodeDesc bu = new DTOCodeDesc(rs.getLong(5), "");
					artransaction.setBusinessUnit(bu);
				}else{
					artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				}
				if(memoryImpr){
					DTOCustomer billCustomer = new DTOCustomer(rs.getLong(6));
					artransaction.setBillToCustomerLinK(billCustomer);
				}else{
					artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
				}
				// currentID is reused for every nullable column, and wasNull always refers to the
				// getter just called. Each null check must therefore stay directly after its own
				// read.
				currentID = rs.getLong(7);
				if(rs.wasNull()){
					artransaction.setDelToCustomerLink(null);
				}else{
					if(memoryImpr){
						DTOCustomer delCustomer = new DTOCustomer(currentID);
						artransaction.setDelToCustomerLink(delCustomer);
					}else{
						artransaction.setDelToCustomerLink(new CustomerLink(currentID));
					}
				}
				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				currentID = rs.getLong(10);
				artransaction.setARTransactionType(new ARTransactionType(currentID));
				artransaction.setCurrency(new Currency(rs.getLong(11), false));
				currentID = rs.getLong(12);
				if(rs.wasNull()){
					artransaction.setRoute(null);
				}else{
					if(memoryImpr){
						DTORoute route = new DTORoute(currentID, 0);
						artransaction.setRoute(route);
					}else{
						artransaction.setRoute(new Route(currentID));
					}
				}
				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));
				currentID = rs.getLong(20);
				if(rs.wasNull()){
					artransaction.setRemitBatch(null);
				}else{
					artransaction.setRemitBatch(new RemitBatch(currentID, false));
				}
				currentID = rs.getLong(21);
				if(rs.wasNull()){
					artransaction.setInvoiceHeader(null);
				}else{
					if(memoryImpr){
						DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(currentID);
						artransaction.setInvoiceHeader(invoiceHeader);
					}else{
						artransaction.setInvoiceHeader(new InvoiceHeader(currentID));
					}
				}
				artransaction.setDiscount(0d);
				ArrayList allDescriptions = new ArrayList();
				// Only the description in the session language is loaded, stored under the 'U'
				// kind.
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(23)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				// The batch number comes from a left outer join, so it is set only when a remit
				// batch id was present.
				if(artransaction.getRemitBatch() != null){
					artransaction.getRemitBatch().setBatchNumber(rs.getLong(24));
				}
				artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(25));
				result.add(artransaction);
			}
			return result;			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(rs, stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;		
	}
	
	

	/**
	 * Uses the language of the current session for the type descriptions.
	 */
	@Override
	public ArrayList getCreditsForDebit(long arTransactionID) throws ServerArchipelException {
		return getCreditsForDebit(arTransactionID, getSession().getCurrentLanguage().getID());
	}

	/**
	 * Returns one cash application per credit applied to the given debit transaction. Each entry
	 * carries its credit transaction, which includes the type descriptions and the bill-to
	 * customer number and name.
	 */
	@Override
	public ArrayList getCreditsForDebit(long arTransactionID, long languageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try{
			String sqlStatement = " select a.invoicenumber,\n" +
					"       a.totalappliedamount ,\n" +
					"       a.amount,\n" +
					"       a.artransaction_id,\n" +
					"       a.businessunit_id,\n" +
					"       a.billtocustomer_link_id,\n" +
					"       a.deltocustomer_link_id,\n" +
					"       a.artransactiondate,\n" +
					"       a.debitcredit,\n" +
					"       a.artransactiontype_id,\n" +
					"       a.currency_id,\n" +
					"       a.route_id,\n" +
					"       a.paymenttype,\n" +
					"       a.remitidentification,\n" +
					"       null,\n" +
					"       a.remark,\n" +
					"       null,\n" +
					"       a.timestamp,\n" +
					"       a.systemuser_id,\n" +
					"       a.remitbatch_id,\n" +
					"       a.invoiceheader_id,\n" +
					"       a1.typenumber,\n" +
					getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(languageID)) + " DESCR, " +
					"       a1.factorydescription " + 
					"       " +			
					",c.customernumber,\n" +
					"       c.name, " +
					"       ca.cashapplication_id, ca.applydate,\n" +
					"       ca.amount,\n" +
					"       ca.unapplied_yn," +
					"       ca.applytimestamp,\n" +
					"       ca.applysystemuser_id,\n" +
					"       ca.unapplydate,\n" +
					"       ca.unapplysystemuser_id,\n" +
					"       ca.unapplytimestamp,\n" +
					"       ca.origin \n" +
					"  from artransaction a \n" +
					"  left outer join customer_link c on c.customer_link_id =\n" +
					"                                     a.billtocustomer_link_id,\n" +
					" artransactiontype a1, cashapplication ca\n" +
					" where a.debitcredit = 'C'\n" +
					"   and a.artransactiontype_id = a1.artransactiontype_id\n" + 	
					"   and a.artransaction_id = ca.creditartransaction_id" +
					"   and ca.debitartransaction_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, arTransactionID);
			rs = stmt.executeQuery();
			result = new ArrayList();
			long currentID = -1;
			ARTransaction artransaction = null;
			while (rs.next()){
				CashApplication ca = new CashApplication(-1);
				artransaction = new ARTransaction(-1);
				artransaction.setInvoiceNumber(rs.getLong(1));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				currentID = rs.getLong(4);
				artransaction.setID(currentID);
				// Columns 15 and 17 are selected as null placeholders and are skipped, which keeps
				// the numbering here in step with the other queries of this class.
				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
				currentID = rs.getLong(7);
				if(rs.wasNull()){
					artransaction.setDelToCustomerLink(null);
				}else{
					artransaction.setDelToCustomerLink(new CustomerLink(currentID));
				}
				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
				artransaction.setCurrency(new Currency(rs.getLong(11)));
				currentID = rs.getLong(12);
				if(rs.wasNull()){
					artransaction.setRoute(null);
				}else{
					artransaction.setRoute(new Route(currentID));
				}
				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));
				currentID = rs.getLong(20);
				if(rs.wasNull()){
					artransaction.setRemitBatch(null);
				}else{
					artransaction.setRemitBatch(new RemitBatch(currentID));
				}
				currentID = rs.getLong(21);
				if(rs.wasNull()){
					artransaction.setInvoiceHeader(null);
				}else{
					artransaction.setInvoiceHeader(new InvoiceHeader(currentID));
				}
				artransaction.setDiscount(0d);
				ArrayList allDescriptions = new ArrayList();
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(23)));
		    	artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
		    	artransaction.getARTransactionType().setFactoryDescription(rs.getString(24));
		    	// The customer columns come from a left outer join, so for a missing customer link
		    	// row this reads 0 and null.
		    	artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(25));
		    	artransaction.getBillToCustomerLinK().setName(rs.getString(26));
		    	// CASH APPLICATION
		    	int idx = 27;
				ca.setID(rs.getLong(idx++));
				ca.setApplyDate(rs.getDate(idx++));
				ca.setAmount(rs.getDouble(idx++));
				// Only a value of Y, in any letter case, marks the application as unapplied.
				ca.setUnapplied_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				ca.setApplyTimestamp(rs.getTimestamp(idx++));
				ca.setApplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyDate(rs.getDate(idx++));
				ca.setUnapplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyTimestamp(rs.getTimestamp(idx++));
				ca.setOrigin(rs.getByte(idx++));
		    	ca.setCreditARTransaction(artransaction);
		    	result.add(ca);
			}
			return result;			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(rs, stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;		
	}

	/**
	 * Uses the business unit of the current session.
	 */
	@Override
	public ArrayList getDebitsForCredit(long paymentID, long custID, String remitID, Date date) throws ServerArchipelException {
		return getDebitsForCredit(paymentID, custID, remitID, date, getSession().getCurrentBusinessUnit().getID());
	}

	public ArrayList getDebitsForCredit(final long paymentID, 
										final long custID, 
										final String remitID, 
										final Date date, 
										final long businessUnitID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			
			String SQLStatement = 
				"select a.invoicenumber, a.totalappliedamount, a.amount, " + 
				"  a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id, " + 
				" a.deltocustomer_link_id, a.artransactiondate, a.debitcredit, " + 
				"  a.artransactiontype_id, a.currency_id, " + 
				" a.route_id, a.paymenttype, a.remitidentification, null, a.remark, null," +
				" a.timestamp, a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, ih.parentinvoiceheader_id, " + 
				" a1.typenumber, " +
				getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", 
										   String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR " +
				" , c.customernumber, c.name  " + 
				" , a.isopen_yn, \n" +
				"       ca.cashapplication_id, ca.applydate,\n" +
				"       ca.amount,\n" +
				"       ca.unapplied_yn," +
				"       ca.applytimestamp,\n" +
				"       ca.applysystemuser_id,\n" +
				"       ca.unapplydate,\n" +
				"       ca.unapplysystemuser_id,\n" +
				"       ca.unapplytimestamp,\n" +
				"       ca.origin \n" +
	            "  from artransaction a\n" +
	            "  left outer join customer_link c on c.customer_link_id =\n" +
	            "                                     a.deltocustomer_link_id\n" +
	            "  left outer join invoiceheader ih on ih.invoiceheader_id =\n" +
	            "                                      a.invoiceheader_id,\n" +
				" artransaction creditArTrans,\n" +
				" artransactiontype a1, cashapplication ca\n" +
				" where a.debitcredit = 'D'\n" +
				"   and a.artransactiontype_id = a1.artransactiontype_id\n" +
                "   and a.artransaction_id = ca.debitartransaction_id " +
                "   and ca.creditartransaction_id = creditArTrans.Artransaction_Id\n" +
                "   and creditArTrans.Originaltransaction_Id = ? ";
			
			if (businessUnitID != -1)
				SQLStatement += " and a.businessunit_id = ?  ";
				
				SQLStatement += " order by a.invoicenumber, a1.typenumber ";

				stmt = con.prepareStatement(SQLStatement);
			
			int index = 1;

			stmt.setLong(index++, paymentID);

			if (businessUnitID != -1) {
				stmt.setLong(index++, businessUnitID);
			}

			rs = stmt.executeQuery();

			al = new ArrayList();
			int idx;
			ARTransaction artransaction;
			int typeNo = 0;
			CashApplication ca;
			
			while (rs.next()) {
				long id = rs.getLong(1);

				artransaction = new ARTransaction(-1);
												
				ca = new CashApplication(-1);
				
				artransaction.setInvoiceNumber(id);
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setID(rs.getLong(4));
				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				artransaction.setBillToCustomerLinK(new CustomerLink(rs
						.getLong(6)));

				id = rs.getLong(7);

				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				} else {
					artransaction.setDelToCustomerLink(new CustomerLink(id));
					artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(25));
					artransaction.getDelToCustomerLink().setName(rs.getString(26));
				}

				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				artransaction.setARTransactionType(new ARTransactionType(rs
						.getLong(10)));
				artransaction.setCurrency(new Currency(rs.getLong(11)));

				id = rs.getLong(12);
				if (rs.wasNull()) {
					artransaction.setRoute(null);
				} else {
					artransaction.setRoute(new Route(id));
				}

				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));

				id = rs.getLong(20);
				if (rs.wasNull()) {
					artransaction.setRemitBatch(null);
				} else {
					artransaction.setRemitBatch(new RemitBatch(id));
				}

				id = rs.getLong(21);
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				} else {
					artransaction.setInvoiceHeader(new InvoiceHeader(id));
					
					id = rs.getLong(22);
					if(rs.wasNull()) {
					    artransaction.getInvoiceHeader().setParentInvoiceHeaderID(-1);
					} else {
					    artransaction.getInvoiceHeader().setParentInvoiceHeaderID(id);
					}
				}

				artransaction.setDiscount(0);

				artransaction.getARTransactionType().setTypeNumber(rs.getInt(23));

				ArrayList allDescriptions = new ArrayList();
					allDescriptions.add(new DescriptionObject	('U',
																getSession().getCurrentLanguage(),  
																rs.getString(24)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				
				artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(27)));
				
				idx = 28;
											
				ca.setID(rs.getLong(idx++));
				ca.setApplyDate(rs.getDate(idx++));
				ca.setAmount(rs.getDouble(idx++));
				ca.setUnapplied_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				ca.setApplyTimestamp(rs.getTimestamp(idx++));
				ca.setApplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyDate(rs.getDate(idx++));
				ca.setUnapplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyTimestamp(rs.getTimestamp(idx++));
				ca.setOrigin(rs.getByte(idx++));			
													
				ca.setDebitARTransaction(artransaction);
				
				al.add(ca);
			}
			
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public ArrayList getWriteOffTransaction(final long artransactionID, boolean findDebitTrans) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ARTransaction artransaction = null;
		
		ArrayList ar = new ArrayList();

		try {

			String SQLStatement = 
				" SELECT WRITEOFF.ARTRANSACTION_ID \n" +
				"          FROM CASHAPPLICATION   CA, \n" +
				"                ARTRANSACTION     WRITEOFF, \n" +
				"                ARTRANSACTIONTYPE ARTYPE  \n" +
				"          WHERE WRITEOFF.ARTRANSACTION_ID = CA.CREDITARTRANSACTION_ID  \n" +
				"            AND CA.UNAPPLIED_YN = 'N'  \n" +
				"            AND ARTYPE.ARTRANSACTIONTYPE_ID = WRITEOFF.ARTRANSACTIONTYPE_ID  \n" +
				"            AND ARTYPE.PREDEFINED = 'N'  \n" +
				"            AND WRITEOFF.ARTRANSACTION_ID <> WRITEOFF.ORIGINALTRANSACTION_ID  \n" +
				"            AND CA.DEBITARTRANSACTION_ID = ?  \n" +
				"            AND WRITEOFF.DEBITCREDIT = ? ";

			stmt = con.prepareStatement(SQLStatement);

			stmt.setLong(1, artransactionID);

			stmt.setString(2, findDebitTrans ? "D" : "C");

			rs = stmt.executeQuery();

			while (rs.next()) {				
				artransaction = new ARTransaction(rs.getLong(1));				
				this.load(artransaction);
				ar.add(artransaction);				
			}

			return ar;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return ar;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public ArrayList getAppliedDebits(
			final long artransactionID,
			final long remitbatchID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			String SQLStatement = "SELECT D.ARTRANSACTION_ID \n,CA.APPLYDATE ,CA.AMOUNT"
								+ "              FROM ARTRANSACTION   D, \n"
								+ "                 CASHAPPLICATION CA \n"
								+ "           WHERE D.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID\n"
								+ "             AND CA.CREDITARTRANSACTION_ID = ? \n"
								+ "             AND CA.UNAPPLIED_YN = 'N' \n";

			if(remitbatchID > 0){
				SQLStatement += " AND D.REMITBATCH_ID = ? ";
			}

			stmt = con.prepareStatement(SQLStatement);
			
			stmt.setLong(1, artransactionID);
			
			if(remitbatchID > 0){
				stmt.setLong(2, remitbatchID);
			}
				
			rs = stmt.executeQuery();

			data = new ArrayList();
						
			while (rs.next()) {
				
				ARTransaction artransaction = new ARTransaction(rs.getLong(1));
				
				this.load(artransaction);
				
				artransaction.setLastApplyDate(rs.getDate(2));
				artransaction.setAppliedAmount(rs.getDouble(3));
				
				data.add(artransaction);
			}			
			return data;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return data;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public ArrayList getAllOpenTransactions(final long billToCustomerLinkID, final Date cutOffDate) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, cutOffDate, false);
	}
	
	public ArrayList getAllOpenTransactions(final long billToCustomerLinkID, final Date cutOffDate, boolean isAmm) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, -1, cutOffDate, isAmm);
	}
	
	public ArrayList getAllOpenTransactions(final long billToCustomerLinkID, final long delTocustomerLinkID, final Date cutOffDate, boolean isAmm) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, -1, cutOffDate, isAmm, false);
	}
	
	public ArrayList getAllOpenTransactions(final long billToCustomerLinkID, final long delTocustomerLinkID, final Date cutOffDate, boolean isAmm, boolean hasPeriodStatment) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			String SQLStatement = 
				"select a.artransaction_id, a.debitcredit, a.artransactiontype_id, a.artransactiondate, " +
				"       a.remitidentification, a.invoicenumber, a.deltocustomer_link_id, a.amount, " +
				"      ihex.invoiceheader_id, ihex.paymenttermsduedate, a.totalappliedamount from  " +
				(hasPeriodStatment ? "customerbillinginfo cbi , " : "") +
				" artransaction a" +
				"     left outer join invoiceheaderextrainfo ihex on a.invoiceheader_id = ihex.invoiceheader_id, " +
				" ARTRANSACTIONTYPE ARTYPE " +
				"where " +
				"a.isOpen_yn = 'Y' and " +
				"a.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID and " +
				"ARTYPE.typenumber <> 2 and " +
				"(nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) ";
			
			if (isAmm) {
				SQLStatement += "and a.deltocustomer_link_id = ? ";
			} else {
				SQLStatement += "and a.billtocustomer_link_id = ? ";
				if (delTocustomerLinkID > 0) {
					SQLStatement += "and a.deltocustomer_link_id = ? ";
				}
			}
						
			if (cutOffDate != null)
				SQLStatement += "and a.artransactiondate <= ? ";
			
			if (hasPeriodStatment) {
			    SQLStatement += "and a.artransactiondate > cbi.statementcutoffdate and " +
                " a.billtocustomer_link_id = cbi.customer_id and a.debitcredit = 'D'";
			}
			
			stmt = con.prepareStatement(SQLStatement);
			int idx = 1;
			
			stmt.setLong(idx++, billToCustomerLinkID);
			
			// the delivery customer parameter is only part of the query outside AMM mode
			if (!isAmm && delTocustomerLinkID > 0) {
				stmt.setLong(idx++, delTocustomerLinkID);
			}
			
			if (cutOffDate != null)
				stmt.setDate(idx++, cutOffDate);
			rs = stmt.executeQuery();
			data = new ArrayList();
			ARTransaction artransaction;
			long id = -1;
			long invoiceHeader_id;
			while (rs.next()) {
				artransaction = new ARTransaction(rs.getLong(1));
				artransaction.setDebitCredit(rs.getString(2));
				artransaction.setARTransactionType( new ARTransactionType(rs.getLong(3)));
				artransaction.setArtransactionDate(rs.getDate(4));
				artransaction.setRemitIdentification(rs.getString(5));
				artransaction.setInvoiceNumber(rs.getLong(6));
				id = rs.getLong(7);

				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				} else {
					artransaction.setDelToCustomerLink(new CustomerLink(id));
				}

				artransaction.setAmount(rs.getDouble(8));
				invoiceHeader_id = rs.getLong(9);

				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				} else {
					artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeader_id));
					artransaction.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate(10));
				}

				artransaction.setTotalAppliedAmount(rs.getDouble(11));
				
				data.add(artransaction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}

	
	public void closeTransactions(ArrayList arTransactions, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		try {
			if(arTransactions != null  && arTransactions.size() != 0) {
				String SQLStatement = 
					"update ARTRANSACTION " +
					"set CLOSINGTRANSACTION_ID = ARTRANSACTION_ID, " +
					"INVOICEHEADER_ID = ?, " +
					"SYSTEMUSER_ID = ?, " + 
					"TIMESTAMP = ? " +
					"where ARTRANSACTION_ID = ?";

				stmt = con.prepareStatement(SQLStatement);
			
				Iterator it = arTransactions.iterator();
			
				while (it.hasNext()) {
					ARTransaction arTrans = (ARTransaction)it.next(); 
										
					stmt.setLong(1, invoiceHeader.getID());
					stmt.setLong(2, getSysUserID());
					stmt.setTimestamp(3, timestamp);
					stmt.setLong(4, arTrans.getID());
	
					stmt.executeUpdate();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public ArrayList getOutstandCashDelayTransactions(final long billToCustomerLinkID, final long dellToCustomerLinkID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			String SQLStatement = 
				"select AR.ARTRANSACTION_ID, AR.INVOICENUMBER, AR.AMOUNT, AR.ARTRANSACTIONDATE, " +
				"ARTYPE.CODE, AR.DEBITCREDIT, AR.TOTALAPPLIEDAMOUNT from ARTRANSACTION AR , " +
				"ARTRANSACTIONTYPE ARTYPE " + 
				"where (" +
				"(AR.BILLTOCUSTOMER_LINK_ID = ? and ARTYPE.DEBITCREDIT = 'C' and " + 
				"(ARTYPE.TYPENUMBER = 1  or " +
				"(ARTYPE.TYPENUMBER = 5 ))) " +
				"or " +
				"(AR.DELTOCUSTOMER_LINK_ID = ? and ARTYPE.DEBITCREDIT = 'D' " +
				"and (ARTYPE.TYPENUMBER = 1 ))" + 
				") " +
				"and AR.BUSINESSUNIT_ID = ? " +
				"and AR.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID " +
				"and AR.ISOPEN_YN = 'Y' " + 
				"for update of AR.ARTRANSACTION_ID";				

			stmt = con.prepareStatement(SQLStatement);
			
			stmt.setLong(1, billToCustomerLinkID);
			stmt.setLong(2, dellToCustomerLinkID);
			stmt.setLong(3, this.getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();
			
			data = new ArrayList();
			
			ARTransaction arTrans;
			
			while (rs.next()) {
				
				arTrans = new ARTransaction(rs.getLong(1));
				arTrans.setInvoiceNumber(rs.getLong(2));
				arTrans.setAmount(rs.getDouble(3));
				arTrans.setArtransactionDate(rs.getDate(4));
				arTrans.setARTransactionType(new ARTransactionType());
				arTrans.getARTransactionType().setCode(rs.getString(5));
				arTrans.setDebitCredit(rs.getString(6));
				arTrans.setTotalAppliedAmount(rs.getDouble(7));				
				
				data.add(arTrans);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}
	
	public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
		
		boolean isPaymentReversed = false;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			
			String SQLStatement = 
				" SELECT CA.CASHAPPLICATION_ID \n" +
				"  FROM CASHAPPLICATION   CA, \n" +
				"       ARTRANSACTION     AR, \n" +
				"       ARTRANSACTIONTYPE ARTYPE \n" +
				" WHERE AR.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID \n" +
				"   AND ARTYPE.USAGE = ? \n" +
				"   AND CA.CREDITARTRANSACTION_ID = ? \n" +
				"   AND CA.UNAPPLIED_YN = 'N' \n" +
				"   AND CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID \n" +
				"   AND AR.DEBITCREDIT = 'D' ";
			
			stmt = con.prepareStatement(SQLStatement);
			
			
			stmt.setInt(1, 4);
			stmt.setLong(2, arTransactionID);
				
			rs = stmt.executeQuery();
						
			if(rs.next()) {
								
				long id = rs.getLong(1);
				
				if(!rs.wasNull()) {
				    isPaymentReversed = id > 0;				    
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return isPaymentReversed;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return isPaymentReversed;
	}

	/**
	 * Creates a debit of the same amount as payment artransactionID, dated today, with origin 6,
	 * then reverses the payment against it. The debit is saved before the reversal, so it stays
	 * even if the reversal fails later.
	 */
	public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark) throws ReversePaymentException, ServerArchipelException{
		ARTransaction cat = new ARTransaction(artransactionID);
		loadInfo(cat);
		
		Date cDate = new Date(System.currentTimeMillis());
		
		ARTransaction undoTrans = new ARTransaction();
		undoTrans.setBusinessUnit(cat.getBusinessUnit());
		undoTrans.setBillToCustomerLinK(cat.getBillToCustomerLinK());
		undoTrans.setDelToCustomerLink(null);
		undoTrans.setArtransactionDate(cDate);
		undoTrans.setDebitCredit("D");
		undoTrans.setARTransactionType(new ARTransactionType(transactionTypeID)); 
		undoTrans.setCurrency(cat.getCurrency());
		undoTrans.setAmount(cat.getAmount());
		undoTrans.setRoute(null);
		undoTrans.setPaymenttype(cat.getPaymenttype());  
		undoTrans.setRemitIdentification(cat.getRemitIdentification());  
		undoTrans.setInvoiceNumber(0);
		undoTrans.setRemark(remark);
		undoTrans.setRemitBatch(null);
		undoTrans.setInvoiceHeader(null);
		undoTrans.setExportStatus(0);
		undoTrans.setARBalance(null);					
		undoTrans.setParentARTransaction(null);
	    undoTrans.setClientLink(null);
	    
	    undoTrans.setCommissionCalculated(false);
	    undoTrans.setProcessBusinessUnitID(this.getSession().getCurrentBusinessUnit());
	    
	    undoTrans.setOriginalArtransaction(cat.getOriginalArtransaction());
	    undoTrans.setOrigin(6);
	    
	    undoTrans.setID(create(undoTrans));
	   
	    reversePayment(cat, undoTrans, cDate, recordNsfFee, remark, true);
	    
	    
	}
	
	/**
	 * Uses a caller-supplied neutralizing debit, sets its amount to the payment's amount and
	 * stores it, then reverses without an NSF fee or a new remark.
	 */
	public void reversePayment(long artransactionID,  ARTransaction neutralizingARTrans, Date in_cDate) throws ReversePaymentException, ServerArchipelException{
		try{
			ARTransaction cat = new ARTransaction(artransactionID);
			loadInfo(cat);
			
			neutralizingARTrans.setAmount(cat.getAmount());
			store(neutralizingARTrans);
						
		    reversePayment(cat, neutralizingARTrans, in_cDate, false, null, false);
		    
		}catch(Exception e){
		    if (e instanceof ReversePaymentException){
		       throw (ReversePaymentException)e;
		    }else{
		       ExceptionHandlerServer.handle(e);
		    }
		}    
	}
	
	
	
	/**
	 * Reverses payment cat with debit undoTrans. It unapplies every cash application of cat, then
	 * applies cat fully against undoTrans. It can add an NSF fee and mark a card transaction with
	 * status 4. Only ReversePaymentException is rethrown as is; every other exception goes to
	 * ExceptionHandlerServer.handle.
	 */
	public void reversePayment(ARTransaction cat, ARTransaction undoTrans, Date cDate, boolean recordNsfFee, String remark, boolean calledFromCashApp) throws ReversePaymentException, ServerArchipelException{
		int throwReversePaymentExceptionType = -1;
		
		try{
			//unapply all the previous one
			unapplyPayment(cat.getID(), remark);
	
			Timestamp timestampcDate = new Timestamp(cDate.getTime());
			long currentSystemUserID = getSession().getSysUserProfile().getID();

		//#Second step is to reverse the payment itself .. 
		
			CashApplication caUndo = new CashApplication();
			caUndo = new CashApplication();
			caUndo.setCreditARTransaction(cat);
			caUndo.setDebitARTransaction(undoTrans);
			caUndo.setApplyDate(cDate);
			caUndo.setApplyTimestamp(timestampcDate);
			caUndo.setApplySystemUserID(currentSystemUserID);
			// The reversal always covers the whole payment amount, not what is still open.
			caUndo.setAmount(cat.getAmount());
			caUndo.setUnapplyDate(null);
			caUndo.setUnapplyTimestamp(null);
			caUndo.setUnapplySystemUserID(-1);
			caUndo.setUnapplied_YN(false);
			caUndo.setOrigin((byte) 1);
			     
			
			genericCreate(caUndo);	
		
			if (recordNsfFee){
			  //#Third step is to record an NSF fee ?	
				ARTransactionType nsfFeeTransType = pdARTransactionType.getARTransactionTypeForUsage(5, null, -1);
				
				Float f = AppServer.getFloatSettingValue("NSFFEE");
				// With no NSFFEE setting the fee is still created, with amount 0.
				float nsfFeeSysSetting = f == null ? 0.0F : f.floatValue();
				
			    ARTransaction nsfFee = new ARTransaction();
			    nsfFee.setBusinessUnit(this.getSession().getCurrentBusinessUnit());
			    nsfFee.setBillToCustomerLinK(cat.getBillToCustomerLinK());
			    nsfFee.setDelToCustomerLink(null);
			    nsfFee.setArtransactionDate(cDate);
			    nsfFee.setDebitCredit("D");
			    nsfFee.setARTransactionType(nsfFeeTransType); 
			    nsfFee.setCurrency(cat.getCurrency());
			    nsfFee.setAmount(nsfFeeSysSetting);
			    nsfFee.setRoute(null);
			    nsfFee.setPaymenttype(cat.getPaymenttype());  
			    nsfFee.setRemitIdentification(cat.getRemitIdentification());  
			    nsfFee.setInvoiceNumber(0);
			    nsfFee.setRemark(remark);
			    nsfFee.setRemitBatch(null);
			    nsfFee.setInvoiceHeader(null);
			    nsfFee.setExportStatus(0);
			    nsfFee.setARBalance(null);					
			    nsfFee.setParentARTransaction(null);
			    nsfFee.setClientLink(null);
			    nsfFee.setCommissionCalculated(false);
			    nsfFee.setProcessBusinessUnitID(this.getSession().getCurrentBusinessUnit());
			    nsfFee.setIsOpen_YN(true);
			    
			    // An open NSF fee equal to this one (same customer, date, type, amount and remark)
			    // means the fee was already recorded, so none is created and exception type 1 is
			    // raised at the end.
			    long existingNsfFeeID = getUnique(nsfFee);
			    if (existingNsfFeeID> 0){
			    	throwReversePaymentExceptionType = 1;
			    	
			    }else{
			    	nsfFee.setID(create(nsfFee));
			    }
			}
			
			if (hasCreditCardInterface()){
			   CreditCardTransaction cct = null;
			   try{
				   // A failed lookup is only logged, so card problems never stop the reversal.
				   cct = billingService.findCreditCardTransaction(cat.getID());
			   } catch(Exception e){
				   ExceptionHandlerServer.handleWithLogOnly(e, "");
			   }
			   
			   // Only card transactions in status 0 or 3 move to status 4; others keep their
			   // status.
			   if (cct != null 
					   && (cct.getStatus() == 0 || cct.getStatus() == 3)){
				   pdCreditCardTrans.updateCreditCardTransactionStatus(cct.getID(), 4);
			   }
			}

			// The NSF duplicate is raised only here, after the reversal, the optional fee and the
			// card status update have all been done. The caller still gets type 1 while that work
			// has already been written.
			if (throwReversePaymentExceptionType > 0){
				throw new ReversePaymentException(throwReversePaymentExceptionType);
			}
		}catch(Exception e){
		    if (e instanceof ReversePaymentException){
		       throw (ReversePaymentException)e;
		    }else{
		       ExceptionHandlerServer.handle(e);
		    }
		}
	}
	
	
	public void unapplyPayment(long artransactionID, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException{
		unapplyPayment(artransactionID, null, debitTransWithNeutralizingWriteOffs);
	}
	
	public void unapplyPayment(long artransactionID) throws Exception{
		unapplyPayment(artransactionID, null, null);
	}
	
	public void unapplyPayment(long artransactionID, String newRemark) throws Exception{
		unapplyPayment(artransactionID, newRemark, null);
	}
	
	/**
	 * Marks each applied cash application of the payment as unapplied now, by the current user.
	 * The debit of each one then gets its write-offs neutralized and its discounts compensated. A
	 * blank or whitespace-only newRemark keeps the old remark.
	 */
	private void unapplyPayment(long artransactionID, String newRemark, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException{
		ARTransaction artrans = new ARTransaction(artransactionID);
		loadInfo(artrans);
		if(newRemark != null && !newRemark.trim().equals("")){
			artrans.setRemark(newRemark);
		}
		artrans.setOrigin(6);
		store(artrans);
		
		ArrayList appliedCashApplications = pdCashApplication.getAppliedCashApplications(artransactionID);
		CashApplication ca;
		
		Iterator it = appliedCashApplications.iterator();
		
		double am = 0;
		
		while(it.hasNext()){
			ca = (CashApplication)it.next();
			// Reset for each debit, so write-off sums from one debit never count toward the next.
			am = 0;
			
			ARTransaction at = ca.getDebitARTransaction();
			
			load(at);

			Date applyDateToday = new Date(System.currentTimeMillis());
			Timestamp applyTimestampToday = new Timestamp(System.currentTimeMillis());
			long currentSystemUserID = getSession().getSysUserProfile().getID();
			
			
			ca.setUnapplied_YN(true);
			ca.setUnapplyDate(applyDateToday);
			ca.setUnapplyTimestamp(applyTimestampToday);
			ca.setUnapplySystemUserID(currentSystemUserID);
			
			genericStore(ca);
			
			am += checkWriteOffTransAndNeutralizeThem(debitTransWithNeutralizingWriteOffs, at.getID());
			compensateCreditDiscount(at, am, false, 4);
			if((at.getARTransactionType().getTypeNumber() == 4)){
				compensateDebitDiscount(at, false, 4);	
				
			}
			
			// Type 1 debits lose their remit batch once they are no longer paid by this payment.
			if(at.getARTransactionType().getTypeNumber() == 1){
                // nullify RemitBatch in debit transaction before unapplication
				loadInfo(at);
				at.setRemitBatch(null);
				try{
				  store(at);
				}catch(Exception e){
					throw e;
				}
			}
		}
	}
	

	/**
	 * Returns the total amount of all write-offs mapped to debit at_ID, including those not
	 * neutralized. Credit write-offs with an applied cash application on this debit get a new
	 * debit, with the selected neutralizing type, applied against them. Their old application is
	 * unapplied and their invoice link is cleared. Returns 0 for a null map or an unknown debit.
	 */
	private double checkWriteOffTransAndNeutralizeThem(HashMap debitTransWithNeutralizingWriteOffs, long at_ID) throws ServerArchipelException{		
		if(debitTransWithNeutralizingWriteOffs == null){
			return 0;
		}
		
		double amount = 0;
		
		if(debitTransWithNeutralizingWriteOffs.containsKey(at_ID)){
			HashMap neutralizingWriteOffARTrans = (HashMap)debitTransWithNeutralizingWriteOffs.get(at_ID);
			
			if(neutralizingWriteOffARTrans != null && neutralizingWriteOffARTrans.size() > 0){
				Iterator ithm = neutralizingWriteOffARTrans.keySet().iterator();
				ARTransaction writeOffRTrans;
				
				while(ithm.hasNext()){
					writeOffRTrans = (ARTransaction)ithm.next();
					ARTransactionType neutralizingArTransType = (ARTransactionType)neutralizingWriteOffARTrans.get(writeOffRTrans);
					
					loadInfo(writeOffRTrans);
					
					// Loaded as a separate object so the neutralizing debit copies the write-off's
					// fields without changing writeOffRTrans itself.
					ARTransaction artNeu = new ARTransaction(writeOffRTrans.getID());
					loadInfo(artNeu);
					
					if(writeOffRTrans.getDebitCredit().equals("C")){
						CashApplication ca = null;
						ca = pdCashApplication.getWriteOffCashApplicationTransaction(at_ID, writeOffRTrans.getID(), true);
						if(ca != null){
							artNeu.setDebitCredit("D");
							artNeu.setAmount(writeOffRTrans.getAmount());
							artNeu.setARTransactionType(neutralizingArTransType);
							artNeu.setInvoiceNumber(0);
							artNeu.setInvoiceHeader(null);
							artNeu.setOriginalArtransaction(-1);
							artNeu.setTotalAppliedAmount(0);
							artNeu.setIsOpen_YN(true);
							create(artNeu);
							
							Date dateToday = new Date(System.currentTimeMillis());
							Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
							long currentSystemUserID = getSession().getSysUserProfile().getID();
							
							ca.setUnapplied_YN(true);
							ca.setUnapplyDate(dateToday);
							ca.setUnapplySystemUserID(currentSystemUserID);
							ca.setUnapplyTimestamp(timestampToday);
							genericStore(ca);
							
							CashApplication caNew = new CashApplication();
							caNew.setCreditARTransaction(writeOffRTrans);
							caNew.setDebitARTransaction(artNeu);
							caNew.setApplyDate(dateToday);
							caNew.setApplyTimestamp(timestampToday);
							caNew.setApplySystemUserID(currentSystemUserID);
							caNew.setAmount(artNeu.getAmount());
							caNew.setUnapplyDate(null);
							caNew.setUnapplyTimestamp(null);
							caNew.setUnapplySystemUserID(-1);
							caNew.setUnapplied_YN(false);
							caNew.setOrigin((byte) 1);
							
							genericCreate(caNew);
							
							writeOffRTrans.setOriginalArtransaction(writeOffRTrans.getID());
							writeOffRTrans.setInvoiceNumber(0);
							writeOffRTrans.setInvoiceHeader(null);
							store(writeOffRTrans);	
						}	
					}
					// Added for every mapped write-off, whether or not it was neutralized above.
					amount += writeOffRTrans.getAmount();
				}
				return amount;
			}
		}
		return amount;
	}
	
	
	/**
	 * Unapplies only the cash applications between debit artransactionID and paymentID, or one
	 * application when cashApplicationID picks it. It also unapplies any debit-discount
	 * application of the payment, after that discount is compensated with a credit.
	 */
	public void unapplySelectedPayment(long artransactionID, long paymentID,
			HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID) throws ServerArchipelException{
		ARTransaction arDebit = new ARTransaction(artransactionID);
		
		arDebit = getMinInfo(artransactionID);
		
		ARTransaction payment = new ARTransaction(paymentID);
		loadInfo(payment);
		
		ArrayList cashApplications = null;
		try{
		   cashApplications = pdCashApplication.getCashApplicationsForSelectedPayment(artransactionID, paymentID, cashApplicationID);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
		Date applyDateToday = new Date(System.currentTimeMillis());
		Timestamp applyTimestampToday = new Timestamp(System.currentTimeMillis());
		long currentSystemUserID = getSession().getSysUserProfile().getID();
		
		// If the lookup failed and the handler returned, cashApplications is still null here.
		Iterator it = cashApplications.iterator();
		while(it.hasNext()){
			CashApplication ca = (CashApplication)it.next();
			ca.setUnapplied_YN(true);
			ca.setUnapplyDate(applyDateToday);
			ca.setUnapplyTimestamp(applyTimestampToday);
			ca.setUnapplySystemUserID(currentSystemUserID);
			
			genericStore(ca);
		}
		
		double am = 0;
		try{
		   am +=	checkWriteOffTransAndNeutralizeThem(debitTransWithNeutralizingWriteOffs, artransactionID);
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		compensateCreditDiscount(arDebit, am, true, 4);
		
		
		CashApplication debitDiscount = null;
		try{
		  debitDiscount = pdCashApplication.getDiscountDebit(paymentID);
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		
		if(debitDiscount != null){
			ARTransaction atDD = debitDiscount.getDebitARTransaction();
			load(atDD);
			compensateDebitDiscount(atDD, false, 4);
			debitDiscount.setUnapplied_YN(true);
			debitDiscount.setUnapplyDate(applyDateToday);
			debitDiscount.setUnapplyTimestamp(applyTimestampToday);
			debitDiscount.setUnapplySystemUserID(currentSystemUserID);
			
			genericStore(debitDiscount);
		}
	
		if(arDebit.getARTransactionType().getTypeNumber() == 1){
			// nullify RemitBatch in debit transaction before unapplication
			loadInfo(arDebit);
			arDebit.setRemitBatch(null);
			try{
			  store(arDebit);
			}catch(Exception e){
				throw e;
			}
		}
	}
	
	
	/**
	 * Only acts on a debit of type 4. It offsets the debit with a credit of type typeNo. An
	 * identical existing credit has its open amount updated instead of getting a duplicate.
	 * updateDebitWithTheDiscount is not read.
	 */
	public void compensateDebitDiscount(ARTransaction at, boolean updateDebitWithTheDiscount, int typeNo)throws ServerArchipelException {
		if(at.getDebitCredit().equals("D") 
				&& at.getARTransactionType().getTypeNumber() == 4){
			
			ARTransaction atDC = new ARTransaction();

			atDC.setDebitCredit("C");
			atDC.setARTransactionType((ARTransactionType)pdARTransactionType.getARTransactionType("C", typeNo));
			atDC.setAmount(at.getAmount());
			atDC.setInvoiceNumber(0);
			atDC.setInvoiceHeader(null);
			atDC.setBusinessUnit(at.getBusinessUnit());
			atDC.setBillToCustomerLinK(at.getBillToCustomerLinK());
			atDC.setCurrency(at.getCurrency());
			atDC.setArtransactionDate(at.getArtransactionDate());
			atDC.setPaymenttype(4);
			atDC.setExportStatus(0);

			
			long otherArTransactionSimilarWithArDebitID = verifyIfAnyOtherTransactionExist(atDC.getBusinessUnit().getID(), atDC.getArtransactionDate(), 
					atDC.getBillToCustomerLinK().getID(), atDC.getARTransactionType().getID(), atDC.getInvoiceNumber(), atDC.getRemitIdentification(), atDC.getDebitCredit());
			
			if(otherArTransactionSimilarWithArDebitID == -1){
			  create(atDC);
			}else{
				atDC.setID(otherArTransactionSimilarWithArDebitID);
				
				ArrayList ar = new ArrayList();
				ar.add(Long.valueOf(otherArTransactionSimilarWithArDebitID));
				updateAmountForOpenDiference(atDC.getAmount(), ar);
			}
			
			// the cash application between debit discount and debit is only created if none exists yet
			ArrayList cashApplications = null;
			try{
				cashApplications = pdCashApplication.getCashApplicationsForSelectedPayment(at.getID(), atDC.getID(), -1);
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
			// A null list from a failed lookup is treated like an empty one, so the application is
			// created.
			if(cashApplications == null || cashApplications.size() == 0){	
				Date dateToday = new Date(System.currentTimeMillis());
				Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
				long currentSystemUserID = getSession().getSysUserProfile().getID();
				
				CashApplication caDC = new CashApplication();
				caDC.setCreditARTransaction(atDC);
				caDC.setDebitARTransaction(at);
				caDC.setApplyDate(dateToday);
				caDC.setApplyTimestamp(timestampToday);
				caDC.setApplySystemUserID(currentSystemUserID);
				caDC.setAmount(at.getAmount());
				caDC.setUnapplyDate(null);
				caDC.setUnapplyTimestamp(null);
				caDC.setUnapplySystemUserID(-1);
				caDC.setUnapplied_YN(false);
				caDC.setOrigin((byte) 1);
				
				genericCreate(caDC);
			}
		}		
	}
	
	/**
	 * Turns the debit's credit discount into a new debit of type typeNo applied to it, after the
	 * old discount application is unapplied. updateDebitWithTheDiscount is not read.
	 */
	public void compensateCreditDiscount(ARTransaction at, double am, boolean updateDebitWithTheDiscount, int typeNo) throws ServerArchipelException{
		// Runs only while the open balance (amount minus total applied) still covers the
		// neutralized write-off sum am. Example: amount 100, applied 30, am 50 gives 20, so it
		// runs; am 80 gives -10, so nothing happens.
		if(((at.getAmount() - at.getTotalAppliedAmount()) - am) >= 0){
			CashApplication ca = null;			
			
			try{
				ca = pdCashApplication.getDiscountCredit(at.getID());
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
			
			if(ca != null){
				ARTransaction atDC = ca.getCreditARTransaction();
				load(atDC);
				
				ARTransaction atDD = new ARTransaction();

				atDD.setDebitCredit("D");
				atDD.setARTransactionType((ARTransactionType)pdARTransactionType.getARTransactionType("D", typeNo));
				atDD.setAmount(atDC.getAmount());
				atDD.setInvoiceNumber(0);
				atDD.setInvoiceHeader(null);
				atDD.setBusinessUnit(atDC.getBusinessUnit());
				atDD.setBillToCustomerLinK(atDC.getBillToCustomerLinK());
				atDD.setCurrency(atDC.getCurrency());
				atDD.setArtransactionDate(atDC.getArtransactionDate());
				atDD.setPaymenttype(4);
				atDD.setExportStatus(0);				
				
				create(atDD);
				
				Date dateToday = new Date(System.currentTimeMillis());
				Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
				long currentSystemUserID = getSession().getSysUserProfile().getID();
				
				ca.setUnapplied_YN(true);
				ca.setUnapplyDate(dateToday);
				ca.setUnapplySystemUserID(currentSystemUserID);
				ca.setUnapplyTimestamp(timestampToday);
				genericStore(ca);
				
				CashApplication caDD = new CashApplication();
				caDD.setCreditARTransaction(atDC);
				caDD.setDebitARTransaction(atDD);
				caDD.setApplyDate(dateToday);
				caDD.setApplyTimestamp(timestampToday);
				caDD.setApplySystemUserID(currentSystemUserID);
				caDD.setAmount(atDC.getAmount());
				caDD.setUnapplyDate(null);
				caDD.setUnapplyTimestamp(null);
				caDD.setUnapplySystemUserID(-1);
				caDD.setUnapplied_YN(false);
				caDD.setOrigin((byte) 1);
				
				genericCreate(caDD);
				
				// Points the credit discount to itself as its original transaction, as is done for
				// neutralized write-offs.
				atDC.setOriginalArtransaction(atDC.getID());
				store(atDC);
			}
		}
	}

	@Override
	public String getDBColumnByProperty(String propertyName) {
		// Translates a search property name into the SQL column or expression used in the query's
		// WHERE or ORDER BY. The aliases A, B, C, CL1, CL2, H, IHC, CBI, CC and the views must
		// exist in the query that uses the result. Matching is case-sensitive, and an unknown name
		// throws.
		if (propertyName.equals("BillToCustomerLinK")) {
			return "A.BILLTOCUSTOMER_LINK_ID";
		} else if (propertyName.equals("customer")) {
			return "CL1.CUSTOMER_ID";
		} else if (propertyName.equals("deltocustomer_number")) {
			return "CL2.CUSTOMERNUMBER";
		} else if (propertyName.equals("deltocustomer_name")) {
			return "CL2.NAME";
		} else if (propertyName.equals("currency_code")) {
			return "CURRENCY.CODE";
		} else if (propertyName.equals("route_number")) {
			return "ROUTE.ROUTENUMBER";
		} else if (propertyName.equals("closingtrans_remit")) {
			return "B.REMITIDENTIFICATION";
		} else if (propertyName.equals("ArtransactionDate")) {
			return "A.ARTRANSACTIONDATE";
		} else if (propertyName.equals("DebitCredit")) {
			return "A.DEBITCREDIT";
		} else if (propertyName.equals("Amount")) {
			return "A.AMOUNT";
		} else if (propertyName.equals("RemitIdentification")) {
			return "A.REMITIDENTIFICATION";
		} else if (propertyName.equals("Paymenttype")) {
			return "A.PAYMENTTYPE";
		} else if (propertyName.equals("InvoiceNumber")) {
			return "A.INVOICENUMBER";
		} else if (propertyName.equals("Remark")) {
			return "A.REMARK";
		} else if (propertyName.equals("ARTransactionType")) {
			return "C.TYPENUMBER";
		} else if (propertyName.equals("RemitBatch")) {
			return "A.REMITBATCH_ID";
		} else if (propertyName.equals("BusinessUnit")) {
			return "A.BUSINESSUNIT_ID";
		} else if (propertyName.equals("type_predefined")) {
			return "C.PREDEFINED";
		} else if (propertyName.equals("id")) {
			return "A.ARTRANSACTION_ID";
		} else if (propertyName.equals("exportStatus")) {
			return "A.EXPORTSTATUS";
		} else if (propertyName.equals("ArtransactionDate_trunc")) {
			// Compares on the date part only, so a filter on a day matches every time within it.
			return "GETDATEONLY(A.ARTRANSACTIONDATE)";
		} else if (propertyName.equals("billtocustomer_number")) {
			return "CL1.CUSTOMERNUMBER";
		} else if (propertyName.equals("billtocustomer_name")) {
			return "CL1.NAME";
		} else if (propertyName.equals("cluster")) {
			return "CC.CODE";
		} else if (propertyName.equals("CLIENT_NR")) {
			return "IHC.CLIENTNUMBER";
		} else if (propertyName.equals("CLIENT_NAME")) {
			return "IHC.NAME";
		} else if (propertyName.equals("CLIENT_ROOM")) {
			return "IHC.ROOMNUMBER";
		} else if (propertyName.equals("CLIENT_TYPE")) {
			return "IHC.CLIENTTYPE";
		} else if (propertyName.equals("CLIENT_DEBITOR_NR")) {
			return "CBI.DEBTORNUMBER";
		} else if (propertyName.equals("dueDate")) {
			return  "(SELECT IHE.PAYMENTTERMSDUEDATE\n"
					+"         FROM INVOICEHEADEREXTRAINFO IHE\n"
					+"         WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID)";
		} else if (propertyName.equals("DaysPastDue")) {
			// Number of days between now and the payment due date of the invoice, as an absolute
			// value after subtracting 1.
			return  "abs(getDateDiff(sysdate, (SELECT IHE.PAYMENTTERMSDUEDATE\n"
					+"         FROM INVOICEHEADEREXTRAINFO IHE\n"
					+"         WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID))-1)";
		//now extended dynamic search properties
		} else if (propertyName.equals("EXTENDED_DELTO_NUMBER")) {
			return "CL2.CUSTOMERNUMBER";
		} else if (propertyName.equals("EXTENDED_DELTO_SEARCHANAME")) {
			return "VDELTOCUST.SEARCHNAME";
		} else if (propertyName.equals("EXTENDED_BILLTO_NUMBER")) {
			return "CL1.CUSTOMERNUMBER";
		} else if (propertyName.equals("EXTENDED_BILLTO_SEARCHANAME")) {
			return "(SELECT BILLTOCUST.SEARCHNAME FROM CUSTOMER BILLTOCUST WHERE BILLTOCUST.CUSTOMER_ID = A.BILLTOCUSTOMER_LINK_ID)";
		} else if (propertyName.equals("EXTENDED_PAYBY_NUMBER")) {
			return "VPAYBY.CUSTOMERNUMBER";
		} else if (propertyName.equals("EXTENDED_PAYBY_SEARCHANAME")) {
			return "VPAYBY.SEARCHNAME";
		} else if (propertyName.equals("EXTENDED_COMMON_NUMBER")) {
			return "VDELTOCUST.COMMONCUSTNR";
		} else if (propertyName.equals("EXTENDED_COMMON_SEARCHANAME")) {
			return "VDELTOCUST.COMMONSEARCHNAME";
		} else if (propertyName.equals("EXTENDED_MASTERACC_NUMBER")) {
			return "VDELTOCUST.MACCUSTNR";
		} else if (propertyName.equals("EXTENDED_MASTERACC_SEARCHANAME")) {
			return "VDELTOCUST.MACSEARCHNAME";
		} else if (propertyName.equals("EXTENDED_CHAIN_CODE")) {
			return "VDELTOCUST.CHCODE";
		} else if (propertyName.equals("EXTENDED_INVOICE_FREQUENCY")) {
			return "H.INVOICEFREQUENCY_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + propertyName);
		}
	}

	@Override
	public double getTaxAmount(ARTransaction artrans) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double taxAmount = 0;
		artrans.getCurrency().getInvoiceAmountDecimals();
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT sum(AD.AMOUNT) "
					+ "FROM ARTRANSACTIONDETAIL AD, (select distinct taxgroup.turnovergroup_id from taxgroup) tg "
					+ "WHERE AD.TURNOVERGROUP_ID = tg.turnovergroup_id and "
					+ "AD.ARTRANSACTION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			rs = stmt.executeQuery();
			// An aggregate query always returns one row, so the else branch does not run on an
			// empty transaction. sum over no rows is null, which getDouble reads as 0.
			if (rs.next()) {
				taxAmount = rs.getDouble(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return taxAmount;
	}

	@Override
	public double processTransaction(ARTransaction artrans) throws ServerArchipelException {
		double retValue = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList arTransLedgerAccounts = new ArrayList();
		long previousTournoverGroup = -1;
		double amountPerTournoverGroup = 0;
		double amount = 0;
		int noOfDecimals = artrans.getCurrency().getInvoiceAmountDecimals();
		String sqlStatement = null;

		try {
			// Check first if all legderaccounts are defined for this transaction
			sqlStatement = "select t.code " + "\tfrom artransactiondetail a, turnovergroup t "
					+ "\twhere a.turnovergroup_id = t.turnovergroup_id and " + "\t\t\t\ta.artransaction_id = ? and "
					+ "\t\t\t\tnot exists (select l.turnovergroup_id from LEDGERACCTSPERTURNOVERGROUP l "
					+ "\t\t\t\t\t\t\t\t\t\t\twhere l.turnovergroup_id = a.turnovergroup_id  " + "\t\t\t\t\t\t\t\t\t\tunion all "
					+ "\t\t\t\t\t\t\t\t\t\tselect s.turnovergroup_id from SPECIFICLEDGERACCOUNTLINK s, customer c, artransaction aa "
					+ "\t\t\t\t\t\t\t\t\t\twhere s.turnovergroup_id = a.turnovergroup_id and " + "\t\t\t\t\t\t\t\t\t\t\t\t\ta.artransaction_id = aa.artransaction_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\t\taa.deltocustomer_link_id = c.customer_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\t\ts.country_id = c.country_id and " + "\t\t\t\t\t\t\t\t\t\t\t\t\ts.marketsegment_id = c.marketsegment_id)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			rs = stmt.executeQuery();

			StringBuilder msgSB = new StringBuilder();
			while (rs.next()) {
				msgSB.append(rs.getString(1) + ", ");
			}
			stmt.close();

			String msg = msgSB.toString();
			if (msg.length() > 0) {
				throw new ServerArchipelException(
						getResourceBundle().getString("msgNo_LedgerAccounts_are_defined") + " "
								+ msg.substring(0, msg.length() - 2) + "!",
						"");
			}

			// The tax amount is stored on the transaction before the ledger split, rounded to the
			// currency's invoice decimals.
			artrans.setTaxAmount(ABSUtil.round(getTaxAmount(artrans), noOfDecimals));

			// The first branch uses the general ledger accounts of a turnover group only where no
			// account link exists for the delivery customer's country and market segment; the
			// second branch takes those specific links. Together each detail row is split once,
			// never by both sets. The same transaction id is bound to both placeholders.
			sqlStatement = "SELECT AD.ARTRANSACTION_ID, AD.TURNOVERGROUP_ID turnoverGroupID, AD.AMOUNT, LA.LEDGERACCOUNTS_ID, LA.PERCENTAGE, AD.BUSINESSUNIT_ID "
					+ "FROM ARTRANSACTIONDETAIL AD, LEDGERACCTSPERTURNOVERGROUP LA  "
					+ ", ARTRANSACTION AT left outer join CUSTOMER C on C.CUSTOMER_ID = AT.DELTOCUSTOMER_LINK_ID "
					+ "WHERE AD.TURNOVERGROUP_ID = LA.TURNOVERGROUP_ID AND "
					+ "        AD.ARTRANSACTION_ID = ? and" + "        AD.ARTRANSACTION_ID = AT.ARTRANSACTION_ID and"
					+ "        NOT EXISTS (SELECT SLA.LEDGERACCOUNTS_ID " + "FROM SPECIFICLEDGERACCOUNTLINK SLA "
					+ "WHERE  SLA.TURNOVERGROUP_ID = AD.TURNOVERGROUP_ID AND " + "SLA.COUNTRY_ID = C.COUNTRY_ID AND "
					+ " SLA.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID) " + " UNION ALL " + "SELECT AD.ARTRANSACTION_ID, AD.TURNOVERGROUP_ID turnoverGroupID, AD.AMOUNT, SLA.LEDGERACCOUNTS_ID, SLA.PERCENTAGE, AD.BUSINESSUNIT_ID "
					+ "FROM ARTRANSACTIONDETAIL AD, SPECIFICLEDGERACCOUNTLINK SLA " + ", ARTRANSACTION AT, CUSTOMER C "
					+ "WHERE AD.TURNOVERGROUP_ID = SLA.TURNOVERGROUP_ID AND "
					+ "        AD.ARTRANSACTION_ID = ? and" + "        AD.ARTRANSACTION_ID = AT.ARTRANSACTION_ID and "
					+ "C.CUSTOMER_ID = AT.DELTOCUSTOMER_LINK_ID and" + "        SLA.COUNTRY_ID = C.COUNTRY_ID AND "
					+ "SLA.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID ORDER BY turnoverGroupID  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			stmt.setLong(2, artrans.getID());
			rs = stmt.executeQuery();

			ARTransLedgerAccounts tla;
			double lX = 0, X = 0, percX = 100.0;
			while (rs.next()) {
				long tournoverGroup = rs.getLong(2);
				amount = rs.getDouble(3);
				long ledgerAccId = rs.getLong(4);
				int percentage = rs.getInt(5);
				long buID = rs.getInt(6);

				tla = new ARTransLedgerAccounts();
				boolean bExist = false;
				// Accounts are merged per ledger account and business unit, so several turnover
				// groups booking to the same pair add up into one record.
				Iterator it = arTransLedgerAccounts.iterator();
				while (it.hasNext()) {
					ARTransLedgerAccounts tlacc = (ARTransLedgerAccounts) it.next();
					if (tlacc.getLedgerAccount().getID() == ledgerAccId && tlacc.getBusinessUnit().getID() == buID) {
						tla = tlacc;
						bExist = true;
						break;
					}
				}
				if (!bExist) {
					tla.setArtransaction(artrans);
					tla.setLedgerAccount(new LedgerAccount(ledgerAccId));
					tla.setBusinessUnit(new BusinessUnit(buID));
					arTransLedgerAccounts.add(tla);
				}
				tla.setDbFlag('I');

				// Calculate the amount
				lX = ABSUtil.round(amount * percentage / 100, noOfDecimals);
				// A new turnover group resets the remainder tracking. The first row of a group
				// always uses its rounded share, even when it carries 100 percent.
				if (tournoverGroup != previousTournoverGroup) {
					percX = 100.0;
					X = amount;
				} else {
					// When this row's percentage closes the group at exactly 100, it takes the
					// remainder X instead of its own rounded share, so rounding differences land
					// on the last account. Example: amount 10.00 split 33/33/34 at 2 decimals
					// gives 3.30, 3.30, then 3.40 from the remainder, summing to 10.00. If the
					// percentages of a group do not reach 100, the remainder is never assigned.
					if ((percX - percentage) == 0) {
						lX = X;
					}
				}
				// Running totals per account are kept to 6 decimals, independent of the currency
				// decimals.
				tla.setAmount(ABSUtil.round(tla.getAmount() + lX, 6));
				X -= lX;
				percX -= percentage;
				previousTournoverGroup = tournoverGroup;
			}
			// Every merged account record is inserted, and the returned value is the sum of what
			// was written, again kept to 6 decimals.
			Iterator it = arTransLedgerAccounts.iterator();
			while (it.hasNext()) {
				ARTransLedgerAccounts tlacc = (ARTransLedgerAccounts) it.next();
				genericCreate(tlacc);

				retValue = ABSUtil.round(retValue + tlacc.getAmount(), 6);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return retValue;
	}

	@Override
	public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException {
		// For each transaction, the ledger account split is deleted and the export status is set
		// back to 0. Both statements run on the shared connection without a commit here.
		String sqlDel = "DELETE FROM artransledgeraccounts WHERE artransaction_id = ?";
		String sqlUpd = "UPDATE artransaction SET exportstatus = " + String.valueOf(0) + " "
				+ "WHERE  artransaction_id = ? ";
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmtDel = con.prepareStatement(sqlDel);
				PreparedStatement stmtUpd = con.prepareStatement(sqlUpd)) {
			Iterator it = transactions.iterator();
			ARTransaction at;
			while (it.hasNext()) {
				at = (ARTransaction) it.next();
				stmtDel.setLong(1, at.getID());
				stmtDel.execute();

				stmtUpd.setLong(1, at.getID());
				stmtUpd.execute();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public void resetExportedFlag(ArrayList transactions, boolean updateStatusToProcessed)
			throws ServerArchipelException {
		int bookKeepingSystem = AppServer.getIntSettingValue("BOOKKEEPINGSYSTEM");

		// Settings 2 and 3 use the variant that follows the parent and child invoice links. Every
		// other value is handled by resetExportedFlagOther.
		if (bookKeepingSystem == 2 || bookKeepingSystem == 3) {
			resetExportedFlagFibu(transactions);
		} else {
			resetExportedFlagOther(transactions, bookKeepingSystem, updateStatusToProcessed);
		}
	}

	private void resetExportedFlagFibu(ArrayList transactions) throws ServerArchipelException {
		PreparedStatement stmt = null;
		PreparedStatement stmtChild = null;
		Connection con;
		try // database operation
		{
			con = Transaction.getConnection();
			// Marks a transaction as exported only when its invoice is not a child invoice,
			// meaning its id differs from its parent id.
			stmt = con.prepareStatement("UPDATE artransaction  " + "SET exportstatus = "
					+ String.valueOf(1) + " " + "WHERE artransaction_id = ? "
					+ "\t\t\t  and not exists (select ar.artransaction_id "
					+ "                       from artransaction ar, invoiceheader ih "
					+ "     \t\t\t\t\t\t\t\t\twhere ar.artransaction_id = artransaction.artransaction_id and "
					+ "     \t\t\t\t\t\t\t\t\t\t\t\tar.invoiceheader_id = ih.invoiceheader_id and "
					+ "     \t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id != ih.parentinvoiceheader_id)");

			// Marks the transactions of the child invoices whose parent invoice belongs to the
			// given transaction, so a child is exported together with its parent.
			stmtChild = con.prepareStatement("UPDATE artransaction " + "  SET exportstatus = "
					+ String.valueOf(1) + " "
					+ "where exists (select arc.artransaction_id " + "\t\t\t\t\t\t\t\t\tfrom artransaction ar, invoiceheader ih, artransaction arc "
					+ "\t\t\t\t\t\t\t\t\twhere ar.artransaction_id = ? and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tar.invoiceheader_id = ih.parentinvoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id != ih.parentinvoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id = arc.invoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tarc.artransaction_id = artransaction.artransaction_id)");
			Iterator it = transactions.iterator();
			ARTransaction at;
			int rows = 0;
			while (it.hasNext()) {
				at = (ARTransaction) it.next();
				stmt.setLong(1, at.getID());
				rows = stmt.executeUpdate();

				stmtChild.setLong(1, at.getID());
				rows = stmtChild.executeUpdate();
			}
			// This variant commits itself; the other reset methods leave the commit to the caller.
			Transaction.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(stmtChild);
		}
	}

	@Override
	public void resetExportedFlagOther(ArrayList transactions, int bookKeepingSystem) throws ServerArchipelException {
		resetExportedFlagOther(transactions, bookKeepingSystem, false);
	}

	@Override
	public void resetExportedFlagOther(ArrayList transactions, int bookKeepingSystem, boolean updateStatusToProcessed)
			throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(
					"UPDATE artransaction SET exportstatus = ? " +
					// Set SYSTEMUSER_ID and TIMESTAMP
					((bookKeepingSystem == 7 || bookKeepingSystem == 8)
							&& !updateStatusToProcessed
									? ", systemuser_id = ?, timestamp = ? "
									: "")
					+
					"WHERE  artransaction_id = ? ");
			int idx = 2;
			if ((bookKeepingSystem == 7 || bookKeepingSystem == 8)
					&& !updateStatusToProcessed) {
				// System 7 writes status -2 and system 8 writes -1. Every other case writes 1.
				stmt.setInt(1, bookKeepingSystem == 7 ? -2
						: -1);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				idx = 4;
			} else {
				stmt.setInt(1, 1);
			}

			Iterator it = transactions.iterator();
			ARTransaction at;
			while (it.hasNext()) {
				at = (ARTransaction) it.next();
				stmt.setLong(idx, at.getID());
				stmt.execute();
			}
		} catch (Exception e) {
			// The rollback covers the whole shared transaction, not just the updates made in this
			// method.
			Transaction.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

    @Override
    public double getSumOfCashDelays(long customerID, long arTypeD1, long arTypeD2) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double amount = 0.0D;

        try {
            String sqlStatement = "select sum(amount) " + "\tfrom artransaction a " + "\twhere a.billtocustomer_link_id = ? and " + "\t\t\t\ta.debitcredit = 'D' and " + "\t\t\t\t(a.artransactiontype_id = ? or a.artransactiontype_id = ?) and " + "\t\t\t\ta.paymenttype = 0 and " + "\t\t\t\tnvl(a.closingtransaction_id, 0) = 0";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, arTypeD1);
            stmt.setLong(idx++, arTypeD2);
            rs = stmt.executeQuery();
            // An aggregate without GROUP BY always returns one row, so this throw is not expected
            // in practice. With no matching rows the sum is SQL NULL and getDouble gives 0.0.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            amount = rs.getDouble(1);
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Stays 0.0 when the handler swallows an exception.
        return amount;
    }

    @Override
    public boolean canCloseCashDelaysTransactions(long customerID, long arTypeD1, double amount, long debitTransID, ArrayList cashDelays) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (cashDelays == null) {
            cashDelays = new ArrayList();
        }

        try {
            String sqlStatement = "select artransaction_id, amount, totalAppliedAmount  \n" + "from artransaction  \n" + "\twhere billtocustomer_link_id = ? and " + "\t\t\t\tdebitcredit = 'D' and " + "\t\t\t\t(artransactiontype_id = ? ) and " + "\t\t\t\tisOpen_yn = 'Y' and " + "      paymenttype = 0 and " + "      artransaction_id <> ? and " + "      paymentType = 0 ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, arTypeD1);
            stmt.setLong(idx++, debitTransID);
            rs = stmt.executeQuery();
            double remainingValueToPay = 0.0D;
            while (rs.next()) {
                ARTransaction ar = new ARTransaction();
                ar.setID(rs.getLong(1));
                ar.setAmount(rs.getDouble(2));
                ar.setTotalAppliedAmount(rs.getDouble(3));
                remainingValueToPay += ar.getAmount() - ar.getTotalAppliedAmount();
                // Rows are appended to the caller's list even when the totals do not match. A null
                // list is replaced locally, so the caller never sees those rows.
                cashDelays.add(ar);
            }
            // Compares with ABSUtil.compareDoubles, not ==, so sums of doubles can match. Example:
            // other open debits of 30 minus 10 applied and 50 minus 0 applied give 70, which
            // equals an amount of 70.
            return ABSUtil.compareDoubles(remainingValueToPay, amount) == 0;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler swallowed an exception.
        return false;
    }

    @Override
    public boolean isVATLineFIBU(long atLedgerAccID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "select taxgroup.taxgroup_id from taxgroup \n" + "where taxgroup.turnovergroup_id in \n" + "(select ledgeracctsperturnovergroup.turnovergroup_id \n" + "from ledgeraccounts, ledgeracctsperturnovergroup \n" + "where ledgeraccounts.ledgeraccounts_id = ledgeracctsperturnovergroup.ledgeraccounts_id \n" + "and ledgeraccounts.ledgeraccounts_id = ?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, atLedgerAccID);
            rs = stmt.executeQuery();
            // Only whether any tax group exists matters, not which one.
            if (rs.next()) {
                result = true;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getTaxInfo(long arTransactionId, long ledgerAccountId, boolean isConsolidated) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList taxInfo = new ArrayList();

        String sqlStatement = new StringBuilder()
                .append("select la.taxgroup_id, ")
                .append("      c.country_id, ")
                .append("      tg1.exportcode, ")
                .append("      tg1.taxrate, ")
                .append("      tg1.country_id, ")
                .append("      (select tg2.exportcode ")
                .append("         from taxgroup tg2 ")
                .append("        where tg2.code = tg1.code ")
                .append("          and tg2.country_id = c.country_id) foreign_cust_tgCode, ")
                .append("      (select tg2.taxrate ")
                .append("         from taxgroup tg2 ")
                .append("        where tg2.code = tg1.code ")
                .append("          and tg2.country_id = c.country_id) foreign_cust_tgRate, ")
                .append("       (select 1 ")
                .append("         from taxgroup tg3, ledgeracctsperturnovergroup latg ")
                .append("         where latg.ledgeraccounts_id = la.ledgeraccounts_id ")
                .append("           and latg.turnovergroup_id = tg3.turnovergroup_id and rownum = 1) isVATLine ")
                .append("    from artransaction         ").append("ar, ")
                .append("      artransledgeraccounts atla, ")
                .append("      customer              c, ")
                .append("      ledgeraccounts        la ")
                .append(" left outer join taxgroup tg1 on tg1.taxgroup_id = la.taxgroup_id ")
                .append("where ar.artransaction_id = atla.artransaction_id ")
                .append("  and atla.ledgeraccounts_id = la.ledgeraccounts_id ")
                .append("  and ar.billtocustomer_link_id = c.customer_id")
                .append(isConsolidated ? "   and ar.parentartransaction_id = ?" : " and ar.artransaction_id = ?")
                .append("   and la.ledgeraccounts_id = ?")
                .toString();
        // The position of the transaction ID is the same in both variants. Parameter 1 is the
        // parent ID when consolidated, otherwise the transaction's own ID.
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, arTransactionId);
            stmt.setLong(2, ledgerAccountId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                long taxId = rs.getLong(1);
                // Tax ID 0 or SQL NULL means the ledger account has no tax group. Columns 3 and 4
                // are then read and will be null or 0. A differing country between customer and
                // tax group switches to the customer-country tax group with the same code.
                if (!rs.wasNull() && taxId != 0 &&
                        (rs.getLong(2) != rs.getLong(5))) { // identificato cliente straniero in paese diverso dalla FIBU export_code
                    String exportCode = rs.getString(6);// for foreign
                    if (rs.wasNull()) {
                        // A missing export code is stored as the string "0", so the first element
                        // is never null when a row exists.
                        taxInfo.add("0");
                    }
                    else {
                        taxInfo.add(exportCode);
                    }
                    taxInfo.add(rs.getDouble(7));
                }
                else {
                    String exportCode = rs.getString(3);// for cee
                    if (rs.wasNull()) {
                        taxInfo.add("0");
                    }
                    else {
                        taxInfo.add(exportCode);
                    }
                    taxInfo.add(rs.getDouble(4));
                }
                // Column 8 is SQL NULL when no turnover-group tax line exists, and getInt returns
                // 0 for it. The list is then [code, rate, 0 or 1]; it is empty when no row
                // matches.
                taxInfo.add(rs.getInt(8));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return taxInfo;
    }

    /**
     * Ritorna un arraylist contentente
     * in posizione 0 - la tax export code
     * in posizione 1 - la tax rate
     */
    @Override
    public ArrayList getTaxInfoLedgerAccount(ARTransLedgerAccounts atLedgerAcc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = " select  taxgroup.exportcode, taxgroup.taxrate from taxgroup";

        sqlStatement += ", ledgeraccounts where ledgeraccounts.ledgeraccounts_id = ? " + "and ledgeraccounts.taxgroup_id = taxgroup.taxgroup_id ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, atLedgerAcc.getLedgerAccount().getID());
            rs = stmt.executeQuery();

            // Only the first matching row is used. Null is returned when the ledger account has no
            // tax group.
            if (rs.next()) {

                ArrayList taxInfo = new ArrayList(2);
                String code = rs.getString(1);
                double rate = rs.getDouble(2);
                // Element 0 is the export code, which may be null; element 1 is the rate, 0.0 when
                // SQL NULL.
                taxInfo.add(0, code);
                taxInfo.add(1, rate);
                return taxInfo;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList getTaxInfoViaTurnoverGroup(ARTransLedgerAccounts atLedgerAcc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = " select tx.exportcode, tx.taxrate " + " from taxgroup tx " + " where tx.turnovergroup_id in " + "       (select lat.turnovergroup_id " + "           from ledgeracctsperturnovergroup lat " + "          where lat.ledgeraccounts_id = ?)";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, atLedgerAcc.getLedgerAccount().getID());
            rs = stmt.executeQuery();

            // A ledger account may map to several turnover groups and tax groups. The first row
            // returned, with no ordering, is taken.
            if (rs.next()) {

                ArrayList taxInfo = new ArrayList(2);
                String code = rs.getString(1);
                double rate = rs.getDouble(2);
                taxInfo.add(0, code);
                taxInfo.add(1, rate);
                return taxInfo;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public double getNotInBalanceAmount(long arTransactionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double result = 0;

        try {
            // HAVING drops transactions whose detail lines match the header within 1e-7, so 0 is
            // returned both for balanced transactions and for ones with no details. Example:
            // amount 100, details 60+39.5 give 0.5.
            String sqlStatement = "select a.amount - sum(ad.amount) " + "\tfrom artransaction a, artransactiondetail ad " + "\twhere a.artransaction_id = ad.artransaction_id and " + "       a.artransaction_id = ? " + "\tgroup by a.artransaction_id, a.amount " + "\thaving abs(a.amount - sum(ad.amount)) > 0.0000001";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, arTransactionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getDouble(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    public double getAmountChildRecords(Connection con, long arTransactionID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double result = 0;

        try {
            // The parent row itself, where parent ID equals its own ID, is excluded so that only
            // children are summed. Uses the connection passed in, not Transaction.getConnection.
            String sqlStatement =

                    "select sum(a.amount) " + "\tfrom artransaction a " + "\twhere a.parentartransaction_id <> a.artransaction_id and  a.parentartransaction_id = ? "

            ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, arTransactionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getDouble(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public ArrayList getARTransactionsforChildInvoiceOfConsolidatedInvoice(long parentARTransactionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        try {
            // FOR UPDATE locks the child AR rows until the surrounding transaction ends. The
            // header that is its own parent is excluded.
            String sqlStatement = "select ar.artransaction_id " + "\tfrom artransaction arp, invoiceheader ih, artransaction ar " + "\twhere arp.invoiceheader_id = ih.parentinvoiceheader_id and " + "\t\t\t\tih.parentinvoiceheader_id != ih.invoiceheader_id and " + "\t\t\t\tih.invoiceheader_id = ar.invoiceheader_id and " + "\t\t\t\tarp.artransaction_id = ? for update of ar.artransaction_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, parentARTransactionID);
            rs = stmt.executeQuery();
            data = new ArrayList();
            while (rs.next()) {
                ARTransaction arTrans = new ARTransaction(rs.getLong(1));
                data.add(arTrans);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        // Returns null if the query fails and the handler does not rethrow; otherwise a list that
        // may be empty.
        return data;
    }

    @Override
    public ArrayList getAllForCreditCardTransaction(long invoiceHeaderID, String creditDebit) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        try {
            // Oldest statement line first. A null closing transaction ID counts as still open.
            String sqlStatement = "select a.artransaction_id from artransaction a, statementline b " + "where b.invoiceheader_id = ? and b.artransaction_id = a.artransaction_id " + "and nvl(a.closingtransaction_id, 0) = 0 and a.debitcredit = ? order by b.transactiondate asc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setString(2, creditDebit);

            rs = stmt.executeQuery();
            data = new ArrayList();
            while (rs.next()) {
                ARTransaction artransaction = new ARTransaction(rs.getLong(1));
                // loadInfo is called per row, adding one further load for each transaction.
                loadInfo(artransaction);
                data.add(artransaction);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

    @Override
    public ArrayList getAllOpenForInvoiceHeader(long invoiceHeaderID, String creditDebit) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        try {
            String sqlStatement = "select a.artransaction_id from artransaction a " + "where a.invoiceheader_id = ?" + " and nvl(a.closingtransaction_id, 0) = 0 and a.debitcredit = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setString(2, creditDebit);

            rs = stmt.executeQuery();
            data = new ArrayList();
            while (rs.next()) {
                ARTransaction artransaction = new ARTransaction(rs.getLong(1));
                loadInfo(artransaction);
                data.add(artransaction);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

    @Override
    public boolean existsOpenCreditsDebits(long customerID, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "SELECT AR.ARTRANSACTION_ID " +
                            "FROM  ARTRANSACTION AR, ARTRANSACTIONTYPE ART " +
                            "WHERE AR.BILLTOCUSTOMER_LINK_ID = ? " +
                            "AND AR.BUSINESSUNIT_ID = ? " +
                            "AND AR.DEBITCREDIT = 'C' " +
                            "AND AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID " +
                            "AND ART.TYPENUMBER = ? " +
                            "AND ART.DEBITCREDIT = 'C' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, buID);
            stmt.setInt(3, 5);
            rs = stmt.executeQuery();
            // Each query is tested only on its first row: an ID of 0 or less counts as "none
            // found". The first query looks for credit transactions whose type number is 5.
            if (!(rs.next() && rs.getLong(1) > 0L)) {
                return false;
            }

            // Only the statement is closed here, and the result set from the first query is not
            // closed before rs is reassigned. DbUtils.close in the finally block sees only the
            // second pair.
            stmt.close();

            sqlStatement = "SELECT AR.ARTRANSACTION_ID " +
                    "FROM  ARTRANSACTION AR " +
                    " WHERE AR.BILLTOCUSTOMER_LINK_ID = ? " +
                    "AND AR.BUSINESSUNIT_ID = ? " +
                    " AND AR.ISOPEN_YN = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, buID);
            rs = stmt.executeQuery();
            // True needs both a type-5 credit and at least one open transaction for the same
            // customer and business unit. The second query does not filter on debit or credit.
            if (!(rs.next() && rs.getLong(1) > 0L)) {
                return false;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // When the handler does not rethrow, this method reports false rather than a partial
            // answer.
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    @Override
    public ARTransaction getLastCollectedARTransaction(long customerID) throws ServerArchipelException {
        return getLastCollectedARTransaction(customerID, false);
    }

    @Override
    public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select a.artransaction_id " +
                            "from artransaction a," +
                            "artransactiontype b," +
                            "customer_link cl " +
                            "where a.billtocustomer_link_id = cl.customer_link_id " +
                            "and cl.customer_id = ? " +
                            "and a.artransactiontype_id = b.artransactiontype_id " +
                            "and  b.typenumber = 5 " +
                            "and  a.debitcredit = 'C' ";

            // Newest transaction date first, with the higher ID breaking ties, so the first row is
            // the latest type-5 credit. The isWMU flag has no effect on the query.
            sqlStatement += " order by a.artransactiondate desc, a.artransaction_id desc ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                long artransaction_id = rs.getLong(1);
                ARTransaction artrans = new ARTransaction(artransaction_id);
                loadInfo(artrans);
                return artrans;
            }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        // Null when the customer has no such credit or the query failed.
        return null;
    }

	   @Override
		public void exportInvoicesToAxapta(PlantProcess plantprocess) throws ServerArchipelException
		{
			Connection conn = null;
	        PreparedStatement stmt = null;
	        PreparedStatement stmtUpdate = null;
	        ResultSet rs = null;
	        ScheduledProcessLogFile logOk = null;
	        ScheduledProcessLogFile logFailed = null;
	        File exportFile = null;
	        BufferedWriter buf = null;
	        String msgError = "";
	        int explines = 0;
	        
	        try
			{
		        conn = Transaction.getConnection();
		        // Two logs share the process log name and last-run stamp, differing by the "_Ok"
		        // and "_Failed" suffix; both are ended in the finally block.
		        logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
				logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
		        logOk.addMessageLine("");
		        
		        String exportDirName = null;
		        // get directory to save to
		        try
		        {
		        	exportDirName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPORTDIRECTORY");
		        }
		        catch (Exception ex)
		        {
					logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") + " " + "FINEXPORTDIRECTORY");
					ExceptionHandlerServer.handle(ex," ");
					// Returning here still runs the finally block, which closes the logs; no file
					// exists yet, so nothing is deleted.
					return;
		        }
		        
		        // define export file name
		        java.text.SimpleDateFormat sdf1 = 
		            new java.text.SimpleDateFormat("yyyyMMdd_hhmmss");
		        String exportFileName = "INV_" + plantprocess.getPlant().getCode() + "_" + sdf1.format(new java.sql.Timestamp(System.currentTimeMillis())) + ".csv";
		        
		        // open file
		        File dir = new File(exportDirName);
		        
		        // A failed mkdirs is not checked; opening the writer then fails and is logged as a
		        // file-creation error.
		        if (!dir.isDirectory()) 
		         dir.mkdirs();
		        exportFile = new File(dir.getPath() + File.separatorChar + exportFileName);
		        try
		        {
					buf = new BufferedWriter(new FileEncodingWriter(exportFile));
		        }
		        catch (Exception ex)
		        {
					logFailed.addMessageLine(getResourceBundle().getString("msgFail_to_create_export_file") + " " + exportFile.getPath());
					ExceptionHandlerServer.handle(ex," ");
					return;
				}
		        
		        String sqlStatement = "select distinct bu.code, a.artransaction_id, a.billtocustomer_link_id, ";
		        sqlStatement += " COALESCE( (SELECT h.invoicedate FROM invoiceheader h WHERE h.invoiceheader_id = a.invoiceheader_id), A.ARTRANSACTIONDATE)  , a.invoicenumber, a.amount, p.code , c.customernumber  ";
		        sqlStatement += "  from artransaction a, plantprocess pp, businessunit bu , plant p, customer c "; 
		        sqlStatement += "  where p.plant_id = pp.plant_id and pp.plant_id = bu.plant_id and "; 
		        sqlStatement += " bu.businessunit_id = a.businessunit_id and "; 
		        sqlStatement += " a.debitcredit = ? and "; //1
		        sqlStatement += " a.exportstatus = 1 and pp.plant_id = ? and a.artransactiondate <= ? and " ; //2, 3 
		        // The parent test keeps only standalone transactions (no parent, or parent 0) and
		        // parents that point to themselves, so child lines are not exported twice; zero
		        // amounts are skipped.
		        sqlStatement += " c.customer_id = a.billtocustomer_link_id  and ( nvl(a.parentartransaction_id, 0) = 0 OR a.parentartransaction_id = a.artransaction_id)   and a.amount <> 0"; 
		        
		        stmt = conn.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setString(idx++,"D");
				stmt.setLong(idx++, plantprocess.getPlant().getID());
				stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
				rs = stmt.executeQuery();
				java.text.SimpleDateFormat sdf = 
		            new java.text.SimpleDateFormat("dd-MM-yyyy");
				
				while (rs.next()) 
				{
					// Set before each write so that an IOException from the writer is logged with
					// the file path rather than the earlier or later message.
					msgError = getResourceBundle().getString("msgFailToWriteInExpToAxapta") + " " + exportFile.getPath();
					// writing 
					String line = "";
					String strDouble = ABSUtil.getDouble(rs.getDouble(6), '.', 2);

					  // fix for comma
					  strDouble = strDouble.replace('.', ',');
					// Each line is customer number; invoice number; amount; invoice date; plant
					// code. Column 4 is the invoice header's date, or the transaction date when
					// there is no header.
					line = line + rs.getLong(8) + ";" + rs.getLong(5) + ";" 
					+ strDouble + ";" + sdf.format(rs.getDate(4)) + ";" + 
					rs.getLong(7);
					buf.write(line);
					buf.newLine();
					explines += 1;
				}
				buf.flush();
				logOk.addMessageLine(getResourceBundle().getString("msgExportInvLines") + explines);
				
				if (explines > 0)
				{
					// Only reached when at least one line was written; with nothing exported no
					// row is touched and no commit is made.
					msgError = getResourceBundle().getString("msgFailToUpdateARTransaction");
					// update
					sqlStatement = "update artransaction set exportstatus = 2 ,  systemuser_id = ?, timestamp = ?  where  debitcredit = ? and artransactiondate <= ? and exportstatus =1 and businessunit_id in (select b.businessunit_id from  plant p, plantprocess pp, businessunit b where  p.plant_id = pp.plant_id and p.plant_id = b.plant_id and p.plant_id = ?)";		        
					stmtUpdate = conn.prepareStatement(sqlStatement);
					idx = 1;
					stmtUpdate.setLong(idx++, getSysUserID());
					stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					stmtUpdate.setString(idx++,"D");
					stmtUpdate.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
					stmtUpdate.setLong(idx++, plantprocess.getPlant().getID());
					stmtUpdate.execute();
					Transaction.commit();
				}			
			}
	        catch (SQLException|IOException ex)
			{
				// The message reflects the last step that set it; an SQL error while preparing the
				// first query logs an empty line because msgError still holds "".
				logFailed.addMessageLine(msgError);
				ExceptionHandlerServer.handle(ex," ");
				return;
			}
			finally
			{
				try
				{
					if (buf != null)
					 buf.close();			
					// delete file if empty
					if (explines == 0 && exportFile != null) 
					{
						exportFile.delete();
					}
					DbUtils.close(rs, stmt);
					if (stmtUpdate != null)
				      stmtUpdate.close();		

					if (logFailed != null) 
						logFailed.end();
					if (logOk != null) 
						logOk.end();
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handle(ex," ");
				}						
			}
		};
		
		@Override
		public ArrayList getAllChildTransactions(long parentID, int status) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList allChilds = new ArrayList();						
			try
			{		            
				String sqlStatement = "SELECT a.artransaction_id FROM artransaction a WHERE a.parentartransaction_id = ? ";
	
				// check export if needed
				if (status != -1)
					sqlStatement += " and a.exportstatus = ? ";
	
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				
				stmt.setLong(idx++, parentID);
				
				// check export if needed
				if (status != -1)
					stmt.setLong(idx++, status);
					
				long artransaction_id = -1;
				rs = stmt.executeQuery();
				while (rs.next())
				{
					artransaction_id = rs.getLong(1);
	
					ARTransaction artrans = new ARTransaction(artransaction_id);	
					// Each child is loaded by its own query, so N children cost N further round
					// trips.
					load(artrans);
					allChilds.add(artrans);
				}
				return allChilds;
			}
			catch (Exception e)
			{
				// Errors are handed to the handler and whatever was gathered so far is returned,
				// so callers may get a partial list instead of an exception.
				ExceptionHandlerServer.handle(e);
				return allChilds;
			}
			finally 
			{		            

				DbUtils.close(rs, stmt);
			}	  
		};


	
		private void loadAdditionalPwbMinimalInfo(ARTransaction artransaction) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{		            
				// Nothing is loaded when neither a client link nor an invoice header is set.
				if (artransaction.getClientLink() == null && artransaction.getInvoiceHeader() == null)
					return;
				String sqlStatement = "";
				int idx = 1;
				
				if (artransaction.getClientLink() != null)
				{
					sqlStatement = "select cl.clientnumber, cl.name from client_link cl where cl.client_link_id = ? ";
					stmt = con.prepareStatement(sqlStatement);
					idx = 1;
					stmt.setLong(idx++, artransaction.getClientLink().getID());
					rs = stmt.executeQuery();
					if (rs.next())
					{
						idx = 1;
						artransaction.getClientLink().setClientNumber(rs.getLong(idx++));
						artransaction.getClientLink().setClientName(rs.getString(idx++));
					}
					// Closed here so the same variables can hold the invoice header query; the
					// finally close then acts on already closed objects.
					DbUtils.close(rs, stmt);				
				}
				if (artransaction.getInvoiceHeader() != null)
				{
					sqlStatement = "select ihc.CLIENT_LINK_ID, ihc.CLIENTNUMBER, ihc.NAME, ihc.SENDINVOICETO, ihc.CLIENTTYPE, ih.contactpersonname from INVOICEHEADERCLIENT ihc, invoiceheader ih where ihc.INVOICEHEADER_ID = ih.invoiceheader_id and ih.invoiceheader_id = ? ";
					stmt = con.prepareStatement(sqlStatement);
					idx = 1;
					stmt.setLong(idx++, artransaction.getInvoiceHeader().getID());
					rs = stmt.executeQuery();
					if (rs.next())
					{
						idx = 1;
						// INVOICEHEADERCLIENT
						artransaction.getInvoiceHeader().setInvoiceHeaderClient(new InvoiceHeaderClient(artransaction.getInvoiceHeader().getID()));					
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().setClient(new Client(rs.getLong(idx++)));
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(idx++));
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().getClient().setName(rs.getString(idx++));
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().setSendInvoiceTo(rs.getInt(idx++));
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().setClientType(rs.getInt(idx++));	
						// contact person (not client!)
						artransaction.getInvoiceHeader().setContactPerson(new ContactPerson());
						artransaction.getInvoiceHeader().getContactPerson().setName(rs.getString(idx++));
					}
					DbUtils.close(rs, stmt);				
					
				}			
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally 
			{		            
				DbUtils.close(rs, stmt);
			}	  
		};

	    @Override
	    public ArrayList getCreditTransactionsForPosImport(java.sql.Date transDate, long debtorID, String ref, long type1, long type2) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList all = new ArrayList();						
			try
			{		            
				String sqlStatement = 
				" select a.artransaction_id, bu.plant_id, p.code, bu.code \n" + 
	            " from artransaction a, artransactiontype t, businessunit bu, plant p \n" + 
	            " where a.artransactiontype_id = t.artransactiontype_id and a.artransactiontype_id in (?, ?) and \n" + 
	            "       a.businessunit_id = bu.businessunit_id and bu.plant_id = p.plant_id and \n" + 
				"       a.debitcredit = 'C' and \n" +
	            "       a.invoicenumber = 0 and \n" +		            		            
	            "       a.artransactiondate = ? and \n " +
	            (ref == null ? "      nvl(a.remitidentification, ' ') = ' ' and \n " : "      a.remitidentification = ? and \n ") + 
	            "      a.billtocustomer_link_id = ? \n " + 	            
	            "order by t.typenumber desc, a.closingtransaction_id desc ";
			
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				
				stmt.setLong(idx++, type1);
				stmt.setLong(idx++, type2);
				stmt.setDate(idx++, transDate);
				if (ref != null)
					stmt.setString(idx++, ref);
				stmt.setLong(idx++, debtorID);				
					
				rs = stmt.executeQuery();
				while (rs.next())
				{
					ARTransaction artrans = new ARTransaction(rs.getLong(1));	
					loadInfo(artrans);
					// loadInfo must have set a business unit, because its plant and code are
					// overwritten here from the join.
					artrans.getBusinessUnit().setPlant(new Plant(rs.getLong(2)));
					artrans.getBusinessUnit().getPlant().setCode(rs.getString(3));
					artrans.getBusinessUnit().setCode(rs.getString(4));
					all.add(artrans);
				}
				return all;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return all;
			}
			finally 
			{		            
				DbUtils.close(rs, stmt);
			}	  
		};
	    
	    @Override
	    public ArrayList getDebitTransactionsForPosImport(long debtorID, long invoiceNr, long type1, long type2) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList all = new ArrayList();						
			try
			{		            
				String sqlStatement = 
				" select a.artransaction_id, bu.plant_id, p.code, bu.code \n" + 
	            " from artransaction a, artransactiontype t, businessunit bu, plant p \n" + 
	            " where a.artransactiontype_id = t.artransactiontype_id and \n" + 
	            "       a.businessunit_id = bu.businessunit_id and bu.plant_id = p.plant_id and \n" + 
	            "       a.artransactiontype_id in (?, ?) and \n" + 
	            "       a.debitcredit = 'D' and \n" + 
	            "       a.invoicenumber = ? and \n" +		            		            
	            "       a.billtocustomer_link_id = ? \n " + 	            
	            "order by t.typenumber asc, a.closingtransaction_id desc ";
			
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				
				stmt.setLong(idx++, type1);
				stmt.setLong(idx++, type2);
				stmt.setLong(idx++, invoiceNr);
				stmt.setLong(idx++, debtorID);				
					
				rs = stmt.executeQuery();
				while (rs.next())
				{
					ARTransaction artrans = new ARTransaction(rs.getLong(1));	
					loadInfo(artrans);
					artrans.getBusinessUnit().setPlant(new Plant(rs.getLong(2)));
					artrans.getBusinessUnit().getPlant().setCode(rs.getString(3));
					artrans.getBusinessUnit().setCode(rs.getString(4));
					all.add(artrans);
				}
				return all;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return all;
			}
			finally 
			{		            
				DbUtils.close(rs, stmt);
			}	  
		};
	    
		@Override
	    public Customer updateForTransferBillTo(ArrayList arTransactionIDs, long newDebtorID, ArrayList invoiceheader_ids) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			Customer cust = null;
			long paybyCustOfNewDebtor_id = -1;
			try
			{		            
				String sqlStatement = 
				" select c.customernumber, c.name, cbi.paybycustomer_link_id \n " + 
	            " from customer c, customerbillinginfo cbi \n" + 
	            " where c.customer_id = ? \n" + 
	            "   and c.customer_id = cbi.customer_id ";

			
				// get some info of new customer
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				
				stmt.setLong(idx++, newDebtorID);
				rs = stmt.executeQuery();
				if (rs.next())
				{
					cust = new Customer(newDebtorID);
						
					idx = 1;
					cust.setNumber(rs.getLong(idx++));
					cust.setName(rs.getString(idx++));	
					// A null paybycustomer_link_id reads as 0, which the invoice header update
					// later turns into SQL NULL.
					paybyCustOfNewDebtor_id = rs.getLong(idx++); // check for null!
				}
				// An unknown customer, or one without a billing info row, returns null and leaves
				// every table unchanged.
				if (cust == null)
				{
					return null;
				}				
					
				String artransactionIDList = "(";
				// change artransactions for this new customer
				if (arTransactionIDs != null && arTransactionIDs.size() > 0)
				{					
					DbUtils.close(rs, stmt);
					
					Iterator it = arTransactionIDs.iterator();
					StringBuilder artransactionIDListSB = new StringBuilder();
					while (it.hasNext())
						artransactionIDListSB.append(((Long) it.next()).toString() + ",");
					
					artransactionIDList += artransactionIDListSB.toString();
					// The trailing comma is cut off before closing the list, e.g. [5, 7] gives
					// "(5,7)". The IDs are cast to Long, so any other element type throws
					// ClassCastException and the method returns null.
					artransactionIDList = artransactionIDList.substring(0, artransactionIDList.length() - 1) + ")";				
					
					sqlStatement = "update artransaction set billtocustomer_link_id = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where artransaction_id in " + artransactionIDList;
									
					stmt = con.prepareStatement(sqlStatement);
					idx = 1;
					
					stmt.setLong(idx++, newDebtorID);
					stmt.setLong(idx++, getSysUserID());
					stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					stmt.executeUpdate();
				}
				StringBuilder ihIDList = new StringBuilder("(");
				if (invoiceheader_ids != null && invoiceheader_ids.size() > 0)
				{
					DbUtils.close(rs, stmt);
					// update is done with a new query here: invoiceheaderextrainfo
					Iterator it = invoiceheader_ids.iterator();
					while (it.hasNext())
						ABSUtil.concatenateStringsToStringBuilder(ihIDList, new String[]{((Long)it.next()).toString(), ","});

					String ihIDListString = ihIDList.toString().substring(0, ihIDList.toString().length() - 1) + ")";
					
					sqlStatement = 
					"   update invoiceheaderextrainfo ihe \n " +
					"     set ihe.paybycustomer_link_id = ? " + 
					"    where ihe.invoiceheader_id in " + ihIDListString;
					
					stmt = con.prepareStatement(sqlStatement);
					
					// Any value of 0 or below, including the -1 default, is stored as NULL.
					if (paybyCustOfNewDebtor_id <= 0)
						stmt.setNull(1, Types.NUMERIC);
					else
						stmt.setLong(1, paybyCustOfNewDebtor_id);
					
					stmt.executeUpdate();
					// No commit happens here; the updates stay in the shared connection's
					// transaction for the caller to commit.
					return cust;
				}
				return cust;
			}
			catch (Exception e)
			{
				// A failure after the first update returns null even though that update may
				// already have run on the uncommitted connection.
				ExceptionHandlerServer.handle(e);
				return null;
			}
			finally 
			{		            
				DbUtils.close(rs, stmt);
			}	  
		}

    @Override
    public boolean existsARTransactionsForCustomer(long customerID)
                                    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        // Export statuses 0 and 1 count. Negative values and 2 or higher are ignored.
        String sqlStatement = "  select count(1)     " +
                              "from artransaction art " +
                              "   where art.deltocustomer_link_id = ?" +
                              "      and art.exportstatus >= 0 and art.exportstatus < 2 ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = (rs.getLong(1) > 0);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // close the statement and resultset
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * True when the transaction has no statement line. Otherwise true only when the earliest
     * invoice date on its statement lines is still within the invoice's discount days of today.
     */
    private boolean invoiceInEarlyPaymentTerm(long artransactionID,
                                              long invoiceheaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = "select s.statementline_id  " +
        		"from statementline  s, artransaction a  " +
        		"where a.artransaction_id = ? " +
                "and s.artransaction_id = a.artransaction_id ";
            
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, artransactionID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // no statement line for this transaction
                result = true;
            } else {
                rs.close();
                stmt.close();
                // getdatediff is called with today first and the earliest invoice date second. The
                // row qualifies when that difference is at most discountdays.
                sqlStatement = "select s.statementline_id  " +
	                            "from statementline  s, artransaction a, invoiceheaderextrainfo ihei  " +
	                            "where a.artransaction_id = ? " +
	                            "and a.invoiceheader_id = ? " +
	                            "and s.artransaction_id = a.artransaction_id " +
	                            "and ihei.invoiceheader_id = a.invoiceheader_id " +
	                            "and getdatediff(?, " +
	                            "(select min(i.invoicedate) from invoiceheader i   " +
	                            "where i.invoiceheader_id = s.invoiceheader_id) ) <= ihei.discountdays";
	               stmt = con.prepareStatement(sqlStatement);
	   	            stmt.setLong(1, artransactionID);
	   	            stmt.setLong(2, invoiceheaderID);
	   	            stmt.setDate(3, new Date(System.currentTimeMillis()));
	   	            rs = stmt.executeQuery();
	               if (rs.next()) {
	                   // The statement line ID is read as a long, so a line with ID 0 would count
	                   // as outside the term.
	                   result = (rs.getLong(1) > 0);
	               }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


   
    /**
     * Looks up an existing transaction by its natural key. Returns -1 when po is null, when
     * nothing matches, or on a handled error. Every referenced object (business unit, bill-to
     * customer, type) must be non-null.
     */
    @Override
    public long getUnique(ARTransaction po) throws ServerArchipelException {
        ARTransaction ar = po;
        if (ar == null) {
            return -1;
        }

        long id = -1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "SELECT A.ARTRANSACTION_ID \n" + "FROM ARTRANSACTION A \n" + "WHERE A.BUSINESSUNIT_ID = ? \n" +
                "      AND A.BILLTOCUSTOMER_LINK_ID = ? \n" + "      AND A.ARTRANSACTIONDATE = ? \n" +
                "      AND A.DEBITCREDIT = ? \n" + "      AND A.ARTRANSACTIONTYPE_ID = ? \n" +
                "      AND A.REMITIDENTIFICATION = ? \n" + "      AND A.INVOICENUMBER = ? \n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, ar.getBusinessUnit().getID());
            stmt.setLong(idx++, ar.getBillToCustomerLinK().getID());
            stmt.setDate(idx++, ar.getArtransactionDate());
            stmt.setString(idx++, ar.getDebitCredit());
            stmt.setLong(idx++, ar.getARTransactionType().getID());
            stmt.setString(idx++, ar.getRemitIdentification());
            stmt.setLong(idx++, ar.getInvoiceNumber());

            rs = stmt.executeQuery();

            // Only the first match is returned if the key matches more than one row.
            if (rs.next()) {
                id = rs.getLong(1);
                if (rs.wasNull()) {
                    id = -1;
                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return id;
    }
    @Override
	public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(
			long invoiceNr,
			int documentType,
			long buID,
			boolean loadArtrans,
			int filterForBU)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceHeader ih = null;
		ARTransaction ar = null;
		boolean isPayByCust = true;
		// This type ID is concatenated into the join text rather than bound. It leaves out open
		// debit transactions of that type, so they never count as the invoice's open AR.
		long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID("D",
				2);
		try {
			String sqlStatement = 
			" SELECT IH.INVOICEHEADER_ID, \n" +
		       "       IH.INVOICEBUSINESSUNIT_ID,\n" +
		       "       COALESCE((AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT), IH.PAYTHISAMOUNT),\n" +
		       "       IHE.PAYBYCUSTOMER_LINK_ID,\n" +
		       "       CU.CUSTOMER_ID,\n" +
		       "       CU.defaultbusinessunit_id,\n" +
		       "       ih.deltocustomer_link_id delto,\n" +
		       "       DELTO.defaultbusinessunit_id,\n" +
		       "       AR.ARTRANSACTION_ID,\n" +
		       "       IH.PREBILLAMOUNT ,\n" +
		       "       IHE.DISCOUNTDAYS,\n" +
		       "       IHE.PAYMENTDISCOUNT," +
		       "       AR.ISOPEN_YN ,      \n" +
			   "   (CASE\n" +
		       "             WHEN (SELECT COUNT(SL.ARTRANSACTION_ID)\n" +
			   "                     FROM STATEMENTLINE SL,\n" +
		       "                          ARTRANSACTION AR_STATEMENTLINE\n" +
			   "                    WHERE SL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
		       "                      AND AR_STATEMENTLINE.ARTRANSACTION_ID = SL.ARTRANSACTION_ID\n" +
			   "                      AND AR_STATEMENTLINE.ISOPEN_YN = 'Y'\n" +
			   "                      AND AR_STATEMENTLINE.DEBITCREDIT = 'D'\n" +
		       "                      AND AR.ARTRANSACTION_ID IS NULL) > 0 THEN\n" +
		       "              'Y'\n" +
		       "             ELSE\n" +
		       "              'N'\n" +
		       "       END) isOpenArOnStatementLine \n" +
		       "   FROM INVOICEHEADER IH\n" +
		       "         LEFT OUTER JOIN ARTRANSACTION AR on (AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID AND AR.ISOPEN_YN = 'Y' AND AR.DEBITCREDIT = 'D' AND AR.ARTRANSACTIONTYPE_ID <> " + arTransactionTypeID + " ) \n" +
				"         LEFT OUTER JOIN customer DELTO on ih.deltocustomer_link_id = DELTO.customer_id\n" +
		       "        , CUSTOMER CU, CUSTOMERBILLINGINFO CBI\n" +
		       "        , INVOICEHEADEREXTRAINFO IHE  \n" ;
			// filterForBU == 0 limits results to invoices whose invoice BU, customer default BU or
			// pay-by customer's default BU belongs to the current user's user group. Any other
			// value applies no BU filter.
			if (filterForBU == 0) {
				sqlStatement += " ,  (SELECT BUPUG.BUSINESSUNIT_ID\n" +
	                                "                               FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n" +
	                                "                                    USERGROUP                 UG,\n" +
	                                "                                    SYSTEMUSER                SU\n" +
	                                "                              WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n" +
	                                "                                AND SU.USERGROUP_ID = UG.USERGROUP_ID\n" +
	                                "                                AND SU.SYSTEMUSER_ID = ?) BUFORCURRENTUSER ";
	
			}
			sqlStatement += 
			" WHERE IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" +
			"     AND IHE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n" +
		       "     AND CU.CUSTOMER_ID = CBI.CUSTOMER_ID\n" +
		       "     AND IH.INVOICENUMBER = ? \n" +
		       "     AND IH.DOCUMENTTYPE = ?  \n" ;
		       if (filterForBU == 0) {
		    	   // only business units assigned to the user group apply
		    	   sqlStatement +=
					"  AND (IH.INVOICEBUSINESSUNIT_ID = BUFORCURRENTUSER.BUSINESSUNIT_ID OR CU.DEFAULTBUSINESSUNIT_ID = BUFORCURRENTUSER.BUSINESSUNIT_ID OR\n" +
					"       (SELECT CC.DEFAULTBUSINESSUNIT_ID\n" +
					"           FROM CUSTOMER CC\n" +
					"          WHERE CC.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) = BUFORCURRENTUSER.BUSINESSUNIT_ID)";
					} 
		    sqlStatement +=  "   order by IH.Invoiceheader_Id desc ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The business-unit subquery is in the FROM clause, ahead of the WHERE parameters. So
			// the user ID must be bound first, and only when that subquery was added.
			if (filterForBU == 0) {
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			}
			stmt.setLong(idx++, invoiceNr);
			stmt.setInt(idx++, documentType);
			rs = stmt.executeQuery();
			// Rows are ordered by invoice header ID descending, so when several headers share the
			// number and type, only the newest is used.
			if (rs.next()) {
				long id = rs.getLong(1);
				if (!rs.wasNull()) {
					// Columns are read strictly in select-list order through idx. Adding, removing
					// or reordering a selected column means changing every read below.
					idx = 2;
					ih = new InvoiceHeader(id);
					long invBU = rs.getLong(idx++);
					if (!rs.wasNull()) {
						ih.setInvoiceBusinessUnit(new BusinessUnit(invBU));
					}
					ih.setPayThisAmount(rs.getDouble(idx++));
					// The debtor column is read in both branches, so idx moves by one either way.
					// The only difference is whether a pay-by customer is looked up later.
					long payBy_id = rs.getLong(idx++);
					long debtor_id = -1;
					if (rs.wasNull()) {
						// no payby, find debtor
						debtor_id = rs.getLong(idx++);
						isPayByCust = false;
					} else {
						debtor_id = rs.getLong(idx++);
					}
					ih.setDebtor(new Debtor(debtor_id));
					ih.getDebtor().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					long delto_id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						ih.setCustomer(new Customer(delto_id));
						ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					} else {
						// When there is no deliver-to customer, its default business unit column
						// is skipped so that later indexes stay aligned with the select list.
						idx++;
					}
					// Read before the documentType branch so that wasNull() reports on this
					// column. getLong returns 0 for SQL NULL, so 0 here means the invoice has no
					// open debit AR transaction.
					long arTransactionID = rs.getLong(idx++);
					if (documentType == 1) {
						if (rs.wasNull()) {
							ih.setAlreadyPaid(true);
						} else {
							ih.setAlreadyPaid(false);
						}
					} else if (documentType == 2) {
						// For statements (type 2), the paid and statement-generated flags come
						// from statement lines instead of from the joined AR transaction.
						checkStatementForApply(ih);
					}
					ih.setPreBilledAmount(rs.getDouble(idx++));
					ih.setPaymentDiscountDays(rs.getInt(idx++));
					ih.setPaymentDiscount(rs.getInt(idx++));
					ih.setDocumentType(documentType);
					// The early-payment check and the load only happen when an open debit AR
					// transaction was joined. Otherwise the returned ARTransaction has ID 0 and is
					// never loaded.
					if (arTransactionID != 0) {
						boolean isInvoiceInEarlyPaymentTerm = invoiceInEarlyPaymentTerm(
								arTransactionID, ih.getID());
						ih.setNotLastFinalInvoice(isInvoiceInEarlyPaymentTerm);
					}
					ar = new ARTransaction(arTransactionID);
					if (arTransactionID != 0 && loadArtrans) {
						load(ar);
					}
					ar.setInvoiceHeader(ih);
					ar.setIsOpen_YN(
						"Y".equalsIgnoreCase(rs.getString(idx++))
							);
					ar.setIsOpenArOnStatementLine(
						"Y".equalsIgnoreCase(rs.getString(idx++))
					);
					DbUtils.close(rs, stmt);
					// find debtor
					String sqlStatementForDebtor = "" +
							"SELECT CU.CUSTOMER_ID, " +
							"CU.CUSTOMERNUMBER, " +
							"CU.NAME, " +
							"CUR.CURRENCY_ID, " +
							"CUR.INVOICEAMOUNTDECIMALS, " +
							"CU.PAYMENTTYPE, " +
		                       "CU.defaultbusinessunit_id " +
							"  FROM CUSTOMER CU " +
							", CURRENCY CUR " +
							"WHERE CU.CUSTOMER_ID = ? " + 
							"   AND CU.CURRENCY_ID = CUR.CURRENCY_ID";
					stmt = con.prepareStatement(sqlStatementForDebtor);
					if (isPayByCust) {
						stmt.setLong(1, payBy_id);
						idx = 1;
						rs = stmt.executeQuery();
						if (rs.next()) {
							ih.setPayByCustomer(new Customer(rs.getLong(idx++)));
							ih.getPayByCustomer().setNumber(rs.getLong(idx++));
							ih.getPayByCustomer().setName(rs.getString(idx++));
							ih.getPayByCustomer().setCurrency(new Currency(rs.getLong(idx++)));
							ih.getPayByCustomer()
									.getCurrency()
									.setInvoiceAmountDecimals(rs.getInt(idx++));
							ih.getPayByCustomer().setPaymentType(rs.getInt(idx++));
							ih.getPayByCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
						}
					}
					stmt.setLong(1, debtor_id);
					idx = 1;
					rs = stmt.executeQuery();
					if (rs.next()) {
						ih.setDebtor(new Debtor(rs.getLong(idx++)));
						ih.getDebtor().setNumber(rs.getLong(idx++));
						ih.getDebtor().setName(rs.getString(idx++));
						ih.getDebtor().setCurrency(new Currency(rs.getLong(idx++)));
						ih.getDebtor().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
						ih.getDebtor().setPaymentType(rs.getInt(idx++));
						ih.getDebtor().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					}
                    if (pdCustomerBillingInfo.existsCBIForCustomer(ih.getDebtor().getID()))
                        ih.getDebtor().setOwnDebtor(true);
                    else
                        ih.getDebtor().setOwnDebtor(false);
					DbUtils.close(rs, stmt);
					if (documentType == 2 && loadArtrans) {
						ar.setPayments(findPaymentsForStatement(invoiceNr));
					}
					return ar;
				}
			}
		} catch (SQLException ex) {
			// If an SQL error occurs partway through, the partially built ar, or null, is returned
			// after the handler runs, unless the handler throws.
			ExceptionHandlerServer.handle(ex);
			return ar;
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no header matches or its ID is null.
		return null;
	}

	
	/**
	 * Sets statementGenerated when a credit statement line exists for the header. Only when none
	 * exists, it sets alreadyPaid from whether any linked AR transaction is closed.
	 */
	@Override
	public void checkStatementForApply(InvoiceHeader ih)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmtLine = null;
		ResultSet rsStmt = null;
		try {
			con = Transaction.getConnection();
			String sqlStatementLine = " select count(stl.debitcredit)\n" +
					"  from statementline stl \n" +
					" where stl.invoiceheader_id = ? \n" +
					"and stl.debitcredit = 'C' ";
			stmtLine = con.prepareStatement(sqlStatementLine);
			stmtLine.setLong(1, ih.getID());
			rsStmt = stmtLine.executeQuery();
			// If the count row is missing, statementGenerated keeps its earlier value, and that
			// value decides whether the second query runs.
			if (rsStmt.next()) {
				if (rsStmt.getInt(1) >= 1) {
					ih.setStatementGenerated(true);
				} else {
					ih.setStatementGenerated(false);
				}
			}
			// Closed early because the variables are reused for the second query. The finally
			// block closes them again.
			if (rsStmt != null){
				rsStmt.close();
			}
			if (stmtLine != null){
				stmtLine.close();
			}
			if (!ih.isStatementGenerated()) {
				 sqlStatementLine = "select count(a.artransaction_id) \n" +
				 					"  from statementline stl, artransaction a\n" +
				 					" where stl.invoiceheader_id = ? \n" +
				 					"   and a.artransaction_id = stl.artransaction_id   \n" +
				 					"   and a.Isopen_Yn = 'N' ";
				stmtLine = con.prepareStatement(sqlStatementLine);
				stmtLine.setLong(1, ih.getID());
				rsStmt = stmtLine.executeQuery();
				if (rsStmt.next()) {
					if (rsStmt.getInt(1) >= 1) {
						ih.setAlreadyPaid(true);
					} else {
						ih.setAlreadyPaid(false);
					}
				}
				if (rsStmt != null){
					rsStmt.close();
				}
				if (stmtLine != null){
					stmtLine.close();
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (rsStmt != null){
					rsStmt.close();
				}
				if (stmtLine != null){
					stmtLine.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
    /**
     * Returns null, not an empty list, when the statement has no open debit lines. Each applied
     * amount is taken from the statement line, not the AR transaction.
     */
    @Override
    public ArrayList findPaymentsForStatement(long invoiceNr)
                                    throws ServerArchipelException {
        ArrayList payments = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlDebits =
                "select sl.artransaction_id, sl.amount \n" +
                "from invoiceheader ih , statementline sl, artransaction ar\n" +
                "where sl.invoiceheader_id = ih.invoiceheader_id\n" +
                "and ar.debitcredit = 'D'\n" +
                "and sl.artransaction_id  = ar.artransaction_id\n" +
                "and ar.Isopen_Yn = 'Y' \n" +
                "and ih.invoicenumber = ?";
            
            stmt = con.prepareStatement(sqlDebits);
            stmt.setLong(1, invoiceNr);
            int idx = 1;
            rs = stmt.executeQuery();
            // Every row triggers a full load, so this costs one extra query per line.
            while (rs.next()) {
                ARTransaction arDebit =
                    new ARTransaction(rs.getLong(1));
                load(arDebit);
                arDebit.setAppliedAmount(rs.getDouble(2));
                if (payments == null) {
                    payments = new ArrayList();
                }
                payments.add(arDebit);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return payments;
    }


	/**
	 * Returns one loaded Customer per distinct bill-to customer in the current business unit whose
	 * remit identification equals the number as text, with billing info and currency attached.
	 */
	@Override
	public ArrayList getARTransactionViaReferenceNumber(long referenceNumber) 
									throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();
		try {
			// The BU ID is a long taken from the session and concatenated into the SQL. Only the
			// reference number is bound.
			long bu_ID = getSession().getCurrentBusinessUnit().getID();
			String sqlStatement = " select distinct(a.billtocustomer_link_id) " +
			// bill-to customers of the current business unit's AR transactions with this reference
					  "  from artransaction a" +
					  " where a.businessunit_id = " + bu_ID +
					  " and a.remitidentification = ? " +
					  "  order by a.billtocustomer_link_id ";
			stmt = con.prepareStatement(sqlStatement);
			// The column is compared as a string, so the number is bound in its decimal text form,
			// for example 1234 becomes "1234". Leading zeros in stored values will not match.
			stmt.setString(1, "" + referenceNumber);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long billtocustomer_link_id = rs.getLong(1);
				Customer cust = new Customer(billtocustomer_link_id);
				genericLoadInfo(cust);
				CustomerBillingInfo cbi = new CustomerBillingInfo(cust.getID());
				genericLoadInfo(cbi);
				cust.setCustomerBillingInfo(cbi);
				// The currency is loaded after the customer, because the customer load is what
				// sets the currency reference.
				genericLoadInfo(cust.getCurrency());
				all.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return all;
	}

    /**
     * Only the first row is used. If there is none, the header's pay-by customer is left
     * unchanged. The column order of the prepared statement must match the seven getters below,
     * and customerType is not used.
     */
    private void getCustomerInfo( PreparedStatement stmt, InvoiceHeader ih, long customer_id, int customerType ) throws SQLException {
		stmt.setLong( 1, customer_id );
		ResultSet rs = null;
		int idx = 1;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				ih.setPayByCustomer( new Customer( rs.getLong( idx++ ) ) );
				ih.getPayByCustomer().setNumber( rs.getLong( idx++ ) );
				ih.getPayByCustomer().setName( rs.getString( idx++ ) );
				ih.getPayByCustomer().setCurrency( new Currency( rs.getLong( idx++ ) ) );
				ih.getPayByCustomer().getCurrency().setInvoiceAmountDecimals( rs.getInt( idx++ ) );
				ih.getPayByCustomer().setPaymentType( rs.getInt( idx++ ) );
				ih.getPayByCustomer().setDefaultBU( new BusinessUnit( rs.getLong( idx++ ) ) );
			}
			DbUtils.close( rs );
		} finally {
			if(rs!=null)
				rs.close();
		}
	}
    /**
     * Method to get payment for UNAPPLY process
     * @return ArrayList<ARTransaction> - list of debit ar transactions applied to the given credit ar transaction through cash applications
     * @param arTransactionID - the actual credit ar transaction's ID for which is the unapply process
     */
    @Override
    public ArrayList getPaymentForUnapply( long arTransactionID ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ar = new ArrayList();

        try
        {
            String sqlStatement = " select distinct AR.ARTRANSACTION_ID,                 AR.Originaltransaction_Id,\n" +
                "                ART.ARTRANSACTIONTYPE_ID,\n" +
                "                ART.TYPENUMBER,\n" +
                "                ARTD.DESCRIPTION,\n" +
                "                ART.PREDEFINED,\n" +
                "                AR.INVOICENUMBER,\n" +
                "                AR.ARTRANSACTIONDATE,\n" +
                "                CU.CUSTOMER_ID,\n" +
                "                CU.CUSTOMERNUMBER,\n" +
                "                R.ROUTE_ID,\n" +
                "                R.ROUTENUMBER,\n" +
                "                AR.AMOUNT,\n" +
                "                CU.NAME,\n" +
                "                AR.DEBITCREDIT, \n" +
                "                CA.AMOUNT,\n" +
                "                       CA.APPLYDATE,  \n" +
                "                     CA.CASHAPPLICATION_ID" +
                "   from ARTRANSACTION AR\n" +
                "  left outer join ROUTE R on AR.ROUTE_ID = R.ROUTE_ID\n" +
                "  left outer join ARTRANSACTIONTYPE_DESC ARTD on ARTD.ARTRANSACTIONTYPE_ID =\n" +
                "                                                AR.ARTRANSACTIONTYPE_ID\n" +
                "                                            and ARTD.LANGUAGE_ID = ?,\n" +
                " ARTRANSACTIONTYPE ART ,CUSTOMER CU, CASHAPPLICATION CA \n" +

                " where \n" +
                " AR.ORIGINALTRANSACTION_ID = AR.ARTRANSACTION_ID -- EXCLUDE DISCOUNT AND WRITE OFF TRANSACTIONS \n" +
                " AND CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID \n" +
                " AND CA.CREDITARTRANSACTION_ID = ? \n" +
                " AND CA.UNAPPLIED_YN = 'N' \n" +
                "   and AR.DEBITCREDIT = 'D' \n" +
                "   and AR.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID \n" +
                "   and AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID  \n" +
                "     order by ar.originaltransaction_id, art.artransactiontype_id, ar.artransaction_id  \n" +
                " ";
            // The first placeholder is the language inside the outer join condition, and the
            // second is the credit transaction. They are bound in that order because that is the
            // order they appear in the text.
            stmt = con.prepareStatement( sqlStatement );

            int idx = 1;
            stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );
            stmt.setLong( idx++, arTransactionID );
            rs = stmt.executeQuery();
            long originalTrans_ID = -1, artransType_ID = -1;
            boolean predefined = true;
            ARTransaction arTrans = null;
            ARTransactionType arTransType = null;

            // Only debit transactions whose original ID equals their own ID are returned, and only
            // through cash applications that are still applied. The same debit can appear once per
            // cash application, because CASHAPPLICATION_ID is part of the distinct row.
            while (rs.next())
            {
                idx = 1;
                // Columns 2, 3 and 6 are read by position before the sequential idx walk. The walk
                // later skips column 2 explicitly so that it stays aligned with the select list.
                originalTrans_ID = rs.getLong( 2 );
                artransType_ID = rs.getLong( 3 );
                predefined = rs.getString( 6 ).equals( "Y" );
                arTrans = new ARTransaction( rs.getLong( idx++ ) );
                arTrans.setOriginalArtransaction( originalTrans_ID );
                idx++; // originalTrans_ID

                arTransType = new ARTransactionType( rs.getLong( idx++ ) );
                arTransType.setTypeNumber( rs.getInt( idx++ ) );
                arTransType.setAllDescriptions( getSession().getCurrentLanguage(), rs.getString( idx++ ) );
                arTransType.setPredefined( rs.getString( idx++ ).equals( "Y" ) );
                arTrans.setARTransactionType( arTransType );

                arTrans.setInvoiceNumber( rs.getLong( idx++ ) );
                arTrans.setArtransactionDate( rs.getDate( idx++ ) );
                CustomerLink cu = new CustomerLink( rs.getLong( idx++ ) );
                arTrans.setBillToCustomerLinK( cu );
                cu.setCustomerNumber( rs.getLong( idx++ ) );
                // ROUTE_ID comes from an outer join and can be null. wasNull refers to this
                // getLong, and when it is true the route number column is skipped so that idx
                // still lands on AR.AMOUNT.
                Route route = new Route( rs.getLong( idx++ ) );
                if (!rs.wasNull())
                {
                    arTrans.setRoute( route );
                    route.setRouteNumber( rs.getInt( idx++ ) );
                }
                else
                    idx++;

                arTrans.setAmount( rs.getDouble( idx++ ) );
                cu.setName( rs.getString( idx++ ) );
                arTrans.setDebitCredit( rs.getString( idx++ ) );
                // The applied amount and last apply date come from the cash application row, not
                // from the transaction itself.
                arTrans.setAppliedAmount( rs.getDouble( idx++ ) );
                arTrans.setLastApplyDate( rs.getDate( idx++ ) );
                arTrans.setCashApplicationID( rs.getLong( idx++ ) );

                ar.add( arTrans );

            }
            return ar;
        }
        catch (Exception ex)
        {
			ExceptionHandlerServer.handle(ex);
            // The caller gets null rather than an empty list when the handler does not rethrow.
            return null;
        }
        finally
        {
           DbUtils.close( rs, stmt );
        }
    }

    @Override
    public void updateAmountForOpenDiference( double invAmount, ArrayList openDiffs ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // The first ID placeholder is already written into the text. The loop below adds one
            // ",?" for each element after the first, so the IN list always has exactly one
            // placeholder per element. For three elements this gives "in (?,?,?)".
            String sqlStatement =
                "update artransaction \n" +
                "set artransaction.amount = artransaction.amount + ?\n" +
                "where artransaction.artransaction_id in (?";
            Iterator itVar = openDiffs.iterator();
            // An empty list returns without touching the database. This also avoids building an
            // "in ()" clause, which would not be valid SQL.
            if (itVar.hasNext())
            {
                itVar.next();
            }
            else
                return;

            StringBuilder sqlStatementSB = new StringBuilder();
            while (itVar.hasNext())
            {
                itVar.next();
                sqlStatementSB.append( ",?" );
            }
            sqlStatement += sqlStatementSB.toString() + ")";
            stmt = con.prepareStatement( sqlStatement );
            Iterator itValue = openDiffs.iterator();
            // Parameter 1 is the amount added to every row, so the IDs are bound from index 2
            // onward. For three IDs that means indexes 2, 3 and 4.
            stmt.setDouble( 1, invAmount );
            int i = 2;
            while (itValue.hasNext())
            {
                Object o1 = itValue.next();
                // Elements may be ARTransaction objects or Long IDs. Any other element type is
                // bound as -1.
                long arId = -1;
                if (o1 instanceof ARTransaction)
                    arId = ((ARTransaction) o1).getID();
                else if (o1 instanceof Long)
                {
                    arId = ( (Long) o1).longValue();
                }
                stmt.setLong( i, arId );
                i++;
            }
            stmt.executeUpdate();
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

    /**
     * method to verify if any other transaction exists with
     * same business unit_id, transaction date, billtocustomer link id , debitcredit, artransactiontypeid, invoice number and remit identification
     * @param buID - business unit ID
     * @param transDate - transaction date
     * @param custID - billtocustomer_link_id
     * @param transTypeID - transaction type ID
     * @param invoiceNR - invoice number
     * @param remit - remit identification
     * @param debCred - transaction debit credit
     * @return artransaction ID if any other transaction exists, otherwise return -1
     */
    @Override
    public long verifyIfAnyOtherTransactionExist (long buID, Date transDate, long custID, long transTypeID, long invoiceNR, String remit, String debCred)
     throws ServerArchipelException {
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           String sqlStatement ="select a.artransaction_id\n"+
                                "from artransaction a\n"+
                                "where a.businessunit_id = ?\n"+
                                "and a.artransactiondate = ?\n"+
                                "and a.billtocustomer_link_id = ?\n"+
                                "and a.debitcredit = ? \n"+
                                "and a.artransactiontype_id = ?\n"+
                                "and a.invoicenumber = ?\n";

           // The remit condition is appended only for a non-empty remit. The same test is repeated
           // at bind time so that the placeholder count matches the number of values bound.
           if(remit!=null && !"".equals(remit)) {
              sqlStatement += "and (a.remitidentification = ? )\n";
           }

           int index = 1;
           stmt = con.prepareStatement(sqlStatement);

           stmt.setLong(index++,buID);
           stmt.setDate(index++,transDate);
           stmt.setLong(index++,custID);
           // debitcredit is bound before the type ID because that is its position in the where
           // clause, not the order of the method parameters.
           stmt.setString(index++, debCred);
           stmt.setLong(index++,transTypeID);
           stmt.setLong(index++,invoiceNR);
           if(remit!=null && !"".equals(remit)) {
             stmt.setString(index++,remit);
           }
           rs = stmt.executeQuery();
           // Only the first matching ID is returned even if several rows match. -1 means no match.
           if (!rs.next()) {
             return -1;
           }
           else {
            return rs.getLong(1);
          }
       }

       catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        }
        finally
        {
          DbUtils.close( rs, stmt );
        }
       // This is reached only when the handler swallowed an exception, so the caller sees -1
       // exactly as for "not found".
       return -1;
     }
     /**
     *
     * method to verify if any other transaction exists with
     * same business unit_id, debitcredit, artransactiontypeid and original transaction id
     * @param buID - business unit ID
     * @param transTypeID - transaction type ID
     * @param debCred - transaction debit credit
     * @param originalTrans_ID - original transaction id
     * @return artransaction ID if any other transaction exists, otherwise return -1
     */
    @Override
    public long verifyIfAnyOtherTransactionExist (long buID, long transTypeID, String debCred, long originalTrans_ID)
     throws ServerArchipelException {
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           String sqlStatement =" select a.artransaction_id\n"+
                                "    from artransaction a\n"+
                                "   where a.businessunit_id = ?\n"+
                                "     and a.debitcredit = ?\n"+
                                "     and a.artransactiontype_id = ?\n"+
                                "     and a.originaltransaction_id = ? ";

           int index = 1;
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(index++,buID);
           stmt.setString(index++, debCred);
           stmt.setLong(index++,transTypeID);
           stmt.setLong(index++,originalTrans_ID);
           rs = stmt.executeQuery();
           // Only the first match is returned, and -1 means none was found. Bind order follows the
           // where clause, so debitcredit comes before the type ID.
           if (!rs.next()) {
             return -1;
           }
           else {
            return rs.getLong(1);
          }
       }

       catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
       // This is reached only after a handled exception, and the result cannot be told apart from
       // "not found".
       return -1;
     }

  @Override
  public ArrayList getARTransSimpleCollection( SelectionCriteria sc ) throws ServerArchipelException {
		// The customer filter is lifted out of the criteria and removed before getSQLWhere runs,
		// so it is never turned into a bind variable. Its value must be a Long, since it is cast
		// directly. When no such condition exists the ID stays -1 and the customer tables are left
		// out of the query entirely.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
        long billToOrPayByCust_ID = -1;


		try {
            if( sc !=null ){
                SelectionCriteria.ConditionObject co = sc.getConditionForField("debtorOrPayByCust");
                if(co!=null){
                    billToOrPayByCust_ID = (Long)co.value;
                    sc.removeCondition(co); // deals with unmapped parameter
                }

            }

            // The column order here drives the idx sequence in the read loop below. Adding,
            // removing or moving a column means shifting every later getter. The description
            // sub-select sits at position 18, between TIMESTAMP and the two business unit
            // sub-selects.
            String sqlStatement = "SELECT A.ARTRANSACTION_ID,\n" +
                                  "       A.BUSINESSUNIT_ID,\n" +
                                  "       A.PROCESSBUSINESSUNIT_ID,\n" +
                                  "       A.ARTRANSACTIONDATE,\n" +
                                  "       A.REMITIDENTIFICATION,\n" +
                                  "       A.BILLTOCUSTOMER_LINK_ID,\n" +
                                  "       A.AMOUNT,\n" +
                                  "       A.TOTALAPPLIEDAMOUNT, \n" +
                                  "       A.PAYMENTTYPE,\n" +
                                  "       A.INVOICENUMBER,\n" +
                                  "       A.Debitcredit,\n" +
                                  "       A.ARTRANSACTIONTYPE_ID,\n" +
                                  "       C.TYPENUMBER,\n" +
                                  "       A.Arbalance_Id,"+
                                  "        A.REMARK,   \n" +
                                  "       A.SYSTEMUSER_ID,\n" +
                                  "       A.TIMESTAMP, \n" +
                                  getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID","ARTRANSACTIONTYPE",String.valueOf(getSession().getCurrentLanguage().getID()))+" DESCR, \n"+
                                  "       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID=A.BUSINESSUNIT_ID),\n" +
                                  "       (SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID=A.BUSINESSUNIT_ID), \n"+
                                  "      A.ORIGINALTRANSACTION_ID ,                    \n" +
                                  " CASE\n" +
                                  "             WHEN (A.DEBITCREDIT = 'C' AND\n" +
                                  "                  (SELECT COUNT(CA.CASHAPPLICATION_ID)\n" +
                                  "                      FROM CASHAPPLICATION CA\n" +
                                  "                     WHERE CA.CREDITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                                  "                       AND CA.UNAPPLIED_YN = 'N') > 0) THEN\n" +
                                  "              'Y'\n" +
                                  "             WHEN (A.DEBITCREDIT = 'D' AND\n" +
                                  "                  (SELECT COUNT(CA.CASHAPPLICATION_ID)\n" +
                                  "                      FROM CASHAPPLICATION CA\n" +
                                  "                     WHERE CA.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                                  "                       AND CA.UNAPPLIED_YN = 'N') > 0) THEN\n" +
                                  "              'Y'\n" +
                                  "             ELSE\n" +
                                  "              'N'\n" +
                                  "       END existsAppliedCashApplication " +
                                  "      , CASE \n" +
                                  "             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n" +
                                  "                     FROM CREDITCARDTRANSACTION CCT \n" +
                                  "                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n" +
                                  "                      AND CCT.STATUS IN (0, \n" +
                                  "                                         1, 3)) > 0 THEN \n" +
                                  "              'Y' \n" +
                                  "             ELSE \n" +
                                  "              'N' \n" +
                                  "       END existcreditcardtransaction, \n" +
                                  "        (SELECT CCT.STATUS\n" +
                                  "         FROM CREDITCARDTRANSACTION CCT\n" +
                                  "         WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID) creditCardTransactionStatus" +
                                  "  FROM ARTRANSACTION A " +
                                  "      ,ARTRANSACTIONTYPE C "+
                                  (billToOrPayByCust_ID > -1 ? " ,CUSTOMER_LINK CL1 " +
                                     ",CUSTOMERBILLINGINFO CustBI ": " ") +
                                  " WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID \n" +
                                  "   AND C.TYPENUMBER != 2 "+
                                  (billToOrPayByCust_ID > -1 ? 
                                     "  AND A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID "+
                                            "  AND CL1.CUSTOMER_LINK_ID = CustBI.Customer_Id "+
                                            "  AND (CL1.CUSTOMER_ID = " + billToOrPayByCust_ID + 
                                            " or ( A.Invoiceheader_Id is null and CustBI.Paybycustomer_Link_Id = " + billToOrPayByCust_ID + " ) ) ": " ");
			

                                  // Each flag condition is recognised only when it is the first
                                  // field of the criteria. It is removed once its SQL fragment has
                                  // been appended, so getSQLWhere does not emit it a second time.
                                  if (sc != null) {

                              if (sc.getField(0).equals( "open" )) {
                                sqlStatement += " and A.ISOPEN_YN='Y' ";
                                sc.removeCondition("open", 1, "null", 9);

                              }

                            if (sc.getField(0).equals( "closed" )) {
                                sqlStatement += " and A.ISOPEN_YN='N' ";
                                sc.removeCondition("closed", 1, "null", 9);

                            }
                            if (sc.getField(0).equals( "applied_payments" )) {
                                sqlStatement += " AND A.DEBITCREDIT = 'C' AND (C.PREDEFINED <> 'Y' OR (C.PREDEFINED = 'Y' and C.TYPENUMBER = 5 ) )"+
                                                " AND A.OriginalTransaction_ID = A.ARTransaction_ID \n";
                                sc.removeCondition("applied_payments", 1, "null", 9);

                            }
                            if (sc.getField(0).equals("exists_cash_application" )) {
                                sqlStatement += " AND EXISTS (SELECT 1 \n"+
                                "          FROM CASHAPPLICATION CA \n"+
                                "         WHERE CA.CREDITARTRANSACTION_ID = A.ARTRANSACTION_ID \n"+
                                "           AND CA.UNAPPLIED_YN = 'N') \n";
                                sc.removeCondition("exists_cash_application", 1, "null", 9);
                            }

                           }
                                  // The main statement has no placeholders of its own, so binding
                                  // of the remaining criteria starts at index 1. Binding happens
                                  // only when getSQLWhere produced a clause.
                                  String sqlWhere = getSQLWhere(sc);
                                  if (sqlWhere != null)
                                    sqlStatement = sqlStatement.concat(" AND "+sqlWhere);

                                  sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");



			stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere!=null)
                doBindVariables( 1, stmt, sc );
			rs = stmt.executeQuery();
			al = new ArrayList();
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				long id = rs.getLong(idx++);
				ARTransaction artransaction = new ARTransaction(id);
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
                long arBalance_id = rs.getLong(idx++);
                // wasNull has to be checked right after the getLong that read the balance ID. A
                // null column is distinguished from ID 0 this way, and the balance is left null in
                // that case.
                if(rs.wasNull())
                    artransaction.setARBalance(null);
                else
                    artransaction.setARBalance(new ARBalance(arBalance_id));
                
				artransaction.setRemark(rs.getString(idx++));
				artransaction.setSystemUserID(rs.getLong(idx++));
				artransaction.setTimestamp(rs.getTimestamp(idx++));

                ArrayList allDescriptions = new ArrayList();
                allDescriptions.add(new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(idx++)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                // This query never loads open differences, so each row starts with none and an
                // open difference amount of 0.0.
                artransaction.setOpenDifference(null);
                artransaction.setAmountOpenDifference(0.0);

                artransaction.getBusinessUnit().setCode(rs.getString(idx++));
                artransaction.getBusinessUnit().setDescription(rs.getString(idx++));
                artransaction.setOriginalArtransaction(rs.getLong(idx++));
                artransaction.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(idx++)));
                artransaction.setExistcreditcardtransaction("Y".equalsIgnoreCase(rs.getString(idx++)));
                // If no credit card transaction row exists, the sub-select yields null and getInt
                // reads it as 0.
                artransaction.setCreditCardTransactionStatus(rs.getInt(idx++));
				al.add(artransaction);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
       // The list is null if the exception came before it was created. Otherwise it holds whatever
       // rows were read before the exception.
       return al;
  }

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

    /**
     * Returns the open debit transactions a customer can settle with cash. These are rows where
     * the customer is the bill-to or the pay-by, sorted by transaction date. The result is null if
     * an exception is raised before the list is created.
     */
    @Override
    public ArrayList getARTransactionsForOpenChargesInApplyCash(SelectionCriteria pSelectionCriteria) throws ServerArchipelException {
        // The connection comes from the surrounding Transaction and is not closed here. Only the
        // result set and statement are released in the finally block.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Reset for every row from that row's currency, so amounts in different currencies each
        // use their own precision.
        int noOfDecimals = 0;
        // A value of -1 stays in place when no custToApply condition is given. All customer
        // placeholders are then bound to -1.
        long cust_ID = -1;
        // Values of zero or below leave out the extra invoice-header filter and its placeholders
        // entirely.
        long invoiceHeaderID = -1;

        try {
            // get customer ID
            if (pSelectionCriteria != null) {
                // The condition value must be a Long. Any other type throws ClassCastException,
                // which the catch block below handles.
                SelectionCriteria.ConditionObject co = pSelectionCriteria.getConditionForField("custToApply");
                if (co != null) {
                    cust_ID = (Long) co.value;
                    // The condition is removed from the caller's criteria object, so the caller
                    // sees it gone after this call.
                    pSelectionCriteria.removeCondition(co);
                }
            }

            if (pSelectionCriteria != null) {
                // Unlike custToApply, this condition is read but left in the criteria.
                SelectionCriteria.ConditionObject co = pSelectionCriteria.getConditionForField("creditCardPortalInvHeaderID");
                if (co != null) {
                    // Any positive value adds one "A.INVOICEHEADER_ID = ?" filter to each of the
                    // four UNION branches. That makes 4 extra placeholders.
                    invoiceHeaderID = (Long) co.value;
                }
            }

            // Four branches are joined with UNION. Part 1 selects invoice-linked rows where the
            // customer is pay-by, and part 1.1 selects invoice-linked rows where the customer is
            // bill-to. Parts 2 and 3 select rows without an invoice header. UNION drops identical
            // rows, so a transaction matched by both part 1 and part 1.1 appears once. Every
            // branch must list the same columns in the same order, because the loop below reads
            // them by index. The language ID is concatenated into the text rather than bound, so
            // it adds no placeholder. In INVOICEINEARLPPAYMENTTERM, -1 means the transaction has
            // no statement line. Otherwise the value is the lowest statement line ID whose invoice
            // is older than the discount days, or NULL if there is none. All branches keep only
            // open debit rows that are their own parent or have no parent, and they exclude type
            // number 2.
            String sqlStatement = new StringBuilder(" SELECT *\n"
                    + "  FROM (\n"
                    + "        -- PART 1 TRANSACTIONS WITH LINK TO INVOICEHEADER\n"
                    + "        SELECT /*+INDEX(A XIE4ARTRANSACTION)*/\n"
                    + "         A.ARTRANSACTION_ID,\n"
                    + "          A.ARTRANSACTIONDATE,\n"
                    + "          A.DEBITCREDIT,\n"
                    + "          A.CURRENCY_ID,\n"
                    + "          (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n"
                    + "             FROM CURRENCY\n"
                    + "            WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n"
                    + "          A.AMOUNT,\n"
                    + "          A.INVOICENUMBER,\n"
                    + "          A.TOTALAPPLIEDAMOUNT,\n"
                    + "          A.ISOPEN_YN,\n"
                    + "          A.ARTRANSACTIONTYPE_ID,\n"
                    + "          ART.TYPENUMBER,\n"
                    + "          (SELECT DESCRIPTION\n"
                    + "             FROM ARTRANSACTIONTYPE_DESC\n"
                    + "            WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n"
                    + "                  A.ARTRANSACTIONTYPE_ID\n"
                    + "              AND LANGUAGE_ID = ").append(getSession().getCurrentLanguage().getID()).append(") DESCR,\n"
                    + "          DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n"
                    + "          DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n"
                    + "          DCL.NAME DEL_TO_CUSTOMER_NAME,\n"
                    + "          A.ROUTE_ID,\n"
                    + "          (SELECT ROUTE.ROUTENUMBER\n"
                    + "             FROM ROUTE\n"
                    + "            WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n"
                    + "          BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n"
                    + "          BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n"
                    + "          BCL.NAME BILL_TO_CUSTOMER_NAME,\n"
                    + "          A.INVOICEHEADER_ID,\n"
                    + "          IHEXTR.PAYMENTDISCOUNT,\n"
                    + "          IHEXTR.DISCOUNTDAYS,\n"
                    + "          IHEXTR.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n"
                    + "          (SELECT PB.CUSTOMERNUMBER\n"
                    + "             FROM CUSTOMER_LINK PB\n"
                    + "            WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n"
                    + "          (SELECT PB.NAME\n"
                    + "             FROM CUSTOMER_LINK PB\n"
                    + "            WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n"
                    + "          A.PROCESSBUSINESSUNIT_ID,\n"
                    + "          (SELECT PL.CODE FROM PLANT PL WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n"
                    + "          (SELECT PL.NAME FROM PLANT PL WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n"
                    + "          A.BUSINESSUNIT_ID,\n"
                    + "          (CASE\n"
                    + "            WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                    FROM STATEMENTLINE S\n"
                    + "                   WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n"
                    + "             (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n"
                    + "               WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n"
                    + "                 AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "                 AND GETDATEDIFF(SYSDATE,\n"
                    + "                                 (SELECT MIN(I.INVOICEDATE)\n"
                    + "                                    FROM INVOICEHEADER I\n"
                    + "                                   WHERE I.INVOICEHEADER_ID = S.INVOICEHEADER_ID)) >\n"
                    + "                     IHEI.DISCOUNTDAYS)\n"
                    + "            ELSE\n"
                    + "             -1\n"
                    + "          END) INVOICEINEARLPPAYMENTTERM,\n"
                    + "          A.ORIGINALTRANSACTION_ID,\n"
                    + "          A.PAYMENTTYPE\n"
                    + "          FROM ARTRANSACTION A\n"
                    + "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n"
                    + "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n"
                    + "         BUSINESSUNIT PROCBU,\n"
                    + "         INVOICEHEADEREXTRAINFO IHEXTR, ARTRANSACTIONTYPE ART\n"
                    + "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n"
                    + "           AND IHEXTR.PAYBYCUSTOMER_LINK_ID = ? -- SELECT INVOICES OF THAT HAVE THIS CUSTOMER AS PAY BY\n"
                    + "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n"
                    + "           AND A.INVOICEHEADER_ID IS NOT NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITH LINK TO INVOICE\n"
                    + "           AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n"
                    + "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n"
                    + "           AND A.DEBITCREDIT = 'D'\n"
                    + "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
                    + "           AND ART.TYPENUMBER != 2\n"
                    + (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "")
                    + "        UNION\n"
                    + "        -- PART 1.1 TRANSACTIONS WITH LINK TO INVOICEHEADER\n"
                    + "        SELECT A.ARTRANSACTION_ID,\n"
                    + "               A.ARTRANSACTIONDATE,\n"
                    + "               A.DEBITCREDIT,\n"
                    + "               A.CURRENCY_ID,\n"
                    + "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n"
                    + "                  FROM CURRENCY\n"
                    + "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n"
                    + "               A.AMOUNT,\n"
                    + "               A.INVOICENUMBER,\n"
                    + "               A.TOTALAPPLIEDAMOUNT,\n"
                    + "               A.ISOPEN_YN,\n"
                    + "               A.ARTRANSACTIONTYPE_ID,\n"
                    + "               ART.TYPENUMBER,\n"
                    + "               (SELECT DESCRIPTION\n"
                    + "                  FROM ARTRANSACTIONTYPE_DESC\n"
                    + "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n"
                    + "                       A.ARTRANSACTIONTYPE_ID\n"
                    + "                   AND LANGUAGE_ID = ").append(getSession().getCurrentLanguage().getID()).append(") DESCR,\n"
                    + "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n"
                    + "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n"
                    + "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n"
                    + "               A.ROUTE_ID,\n"
                    + "               (SELECT ROUTE.ROUTENUMBER\n"
                    + "                  FROM ROUTE\n"
                    + "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n"
                    + "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n"
                    + "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n"
                    + "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n"
                    + "               A.INVOICEHEADER_ID,\n"
                    + "               IHEXTR.PAYMENTDISCOUNT,\n"
                    + "               IHEXTR.DISCOUNTDAYS,\n"
                    + "               IHEXTR.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n"
                    + "               (SELECT PB.CUSTOMERNUMBER\n"
                    + "                  FROM CUSTOMER_LINK PB\n"
                    + "                 WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n"
                    + "               (SELECT PB.NAME\n"
                    + "                  FROM CUSTOMER_LINK PB\n"
                    + "                 WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n"
                    + "               A.PROCESSBUSINESSUNIT_ID,\n"
                    + "               (SELECT PL.CODE\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n"
                    + "               (SELECT PL.NAME\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n"
                    + "               A.BUSINESSUNIT_ID,\n"
                    + "               (CASE\n"
                    + "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                         FROM STATEMENTLINE S\n"
                    + "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n"
                    + "                  (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n"
                    + "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n"
                    + "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "                      AND GETDATEDIFF(SYSDATE,\n"
                    + "                                      (SELECT MIN(I.INVOICEDATE)\n"
                    + "                                         FROM INVOICEHEADER I\n"
                    + "                                        WHERE I.INVOICEHEADER_ID =\n"
                    + "                                              S.INVOICEHEADER_ID)) >\n"
                    + "                          IHEI.DISCOUNTDAYS)\n"
                    + "                 ELSE\n"
                    + "                  -1\n"
                    + "               END) INVOICEINEARLPPAYMENTTERM,\n"
                    + "               A.ORIGINALTRANSACTION_ID,\n"
                    + "               A.PAYMENTTYPE\n"
                    + "          FROM ARTRANSACTION A\n"
                    + "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n"
                    + "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n"
                    + "         BUSINESSUNIT PROCBU,\n"
                    + "         INVOICEHEADEREXTRAINFO IHEXTR, ARTRANSACTIONTYPE ART\n"
                    + "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n"
                    + "           AND BCL.CUSTOMER_ID = ?            -- SELECT INVOICES OF THIS BILL TO CUSTOMER OR\n"
                    + "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n"
                    + "           AND A.INVOICEHEADER_ID IS NOT NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITH LINK TO INVOICE\n"
                    + "           AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n"
                    + "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n"
                    + "           AND A.DEBITCREDIT = 'D'\n"
                    + "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
                    + "           AND ART.TYPENUMBER != 2\n"
                    + (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "")
                    + "        UNION\n"
                    + "        -- PART 2 TRANSACTIONS WITHOUT LINK TO INVOICEHEADER, CUSTOMER IS NOT A BILL TO\n"
                    + "        SELECT A.ARTRANSACTION_ID,\n"
                    + "               A.ARTRANSACTIONDATE,\n"
                    + "               A.DEBITCREDIT,\n"
                    + "               A.CURRENCY_ID,\n"
                    + "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n"
                    + "                  FROM CURRENCY\n"
                    + "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n"
                    + "               A.AMOUNT,\n"
                    + "               A.INVOICENUMBER,\n"
                    + "               A.TOTALAPPLIEDAMOUNT,\n"
                    + "               A.ISOPEN_YN,\n"
                    + "               A.ARTRANSACTIONTYPE_ID,\n"
                    + "               ART.TYPENUMBER,\n"
                    + "               (SELECT DESCRIPTION\n"
                    + "                  FROM ARTRANSACTIONTYPE_DESC\n"
                    + "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n"
                    + "                       A.ARTRANSACTIONTYPE_ID\n"
                    + "                   AND LANGUAGE_ID = ").append(getSession().getCurrentLanguage().getID()).append(") DESCR,\n"
                    + "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n"
                    + "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n"
                    + "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n"
                    + "               A.ROUTE_ID,\n"
                    + "               (SELECT ROUTE.ROUTENUMBER\n"
                    + "                  FROM ROUTE\n"
                    + "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n"
                    + "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n"
                    + "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n"
                    + "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n"
                    + "               A.INVOICEHEADER_ID,\n"
                    + "               0 PAYMENTDISCOUNT,\n"
                    + "               0 DISCOUNTDAYS,\n"
                    + "               NULL PAYBY_CUSTOMER_ID,\n"
                    + "               NULL PAYBY_CUSTOMERNUMBER,\n"
                    + "               NULL PAYBY_NAME,\n"
                    + "               A.PROCESSBUSINESSUNIT_ID,\n"
                    + "               (SELECT PL.CODE\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n"
                    + "               (SELECT PL.NAME\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n"
                    + "               A.BUSINESSUNIT_ID,\n"
                    + "               (CASE\n"
                    + "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                         FROM STATEMENTLINE S\n"
                    + "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n"
                    + "                  (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n"
                    + "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n"
                    + "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "                      AND GETDATEDIFF(SYSDATE,\n"
                    + "                                      (SELECT MIN(I.INVOICEDATE)\n"
                    + "                                         FROM INVOICEHEADER I\n"
                    + "                                        WHERE I.INVOICEHEADER_ID =\n"
                    + "                                              S.INVOICEHEADER_ID)) >\n"
                    + "                          IHEI.DISCOUNTDAYS)\n"
                    + "                 ELSE\n"
                    + "                  -1\n"
                    + "               END) INVOICEINEARLPPAYMENTTERM,\n"
                    + "               A.ORIGINALTRANSACTION_ID,\n"
                    + "               A.PAYMENTTYPE\n"
                    + "          FROM ARTRANSACTION A\n"
                    + "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n"
                    + "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n"
                    + "         CUSTOMER BC,\n"
                    + "         BUSINESSUNIT PROCBU,\n"
                    + "         ARTRANSACTIONTYPE ART\n"
                    + "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n"
                    + "           AND BCL.CUSTOMER_ID = ? -- SELECT FROM THIS BILL TO CUSTOMER\n"
                    + "           AND BC.CUSTOMER_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND BC.DEBTOR_ID <> BC.CUSTOMER_ID -- NOT A BILL TO\n"
                    + "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n"
                    + "           AND A.INVOICEHEADER_ID IS NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITHOUT LINK TO INVOICE\n"
                    + "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n"
                    + "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n"
                    + "           AND A.DEBITCREDIT = 'D'\n"
                    + "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
                    + "           AND ART.TYPENUMBER != 2\n"
                    + (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "")
                    + "        UNION\n"
                    + "        -- PART 3 TRANSACTIONS WITHOUT LINK TO INVOICEHEADER,  CUSTOMER IS A BILL TO\n"
                    + "        SELECT A.ARTRANSACTION_ID,\n"
                    + "               A.ARTRANSACTIONDATE,\n"
                    + "               A.DEBITCREDIT,\n"
                    + "               A.CURRENCY_ID,\n"
                    + "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n"
                    + "                  FROM CURRENCY\n"
                    + "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n"
                    + "               A.AMOUNT,\n"
                    + "               A.INVOICENUMBER,\n"
                    + "               A.TOTALAPPLIEDAMOUNT,\n"
                    + "               A.ISOPEN_YN,\n"
                    + "               A.ARTRANSACTIONTYPE_ID,\n"
                    + "               ART.TYPENUMBER,\n"
                    + "               (SELECT DESCRIPTION\n"
                    + "                  FROM ARTRANSACTIONTYPE_DESC\n"
                    + "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n"
                    + "                       A.ARTRANSACTIONTYPE_ID\n"
                    + "                   AND LANGUAGE_ID = ").append(getSession().getCurrentLanguage().getID()).append(") DESCR,\n"
                    + "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n"
                    + "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n"
                    + "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n"
                    + "               A.ROUTE_ID,\n"
                    + "               (SELECT ROUTE.ROUTENUMBER\n"
                    + "                  FROM ROUTE\n"
                    + "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n"
                    + "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n"
                    + "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n"
                    + "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n"
                    + "               A.INVOICEHEADER_ID,\n"
                    + "               0 PAYMENTDISCOUNT,\n"
                    + "               0 DISCOUNTDAYS,\n"
                    + "               CBI.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n"
                    + "               (SELECT PB.CUSTOMERNUMBER\n"
                    + "                  FROM CUSTOMER_LINK PB\n"
                    + "                 WHERE PB.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n"
                    + "               (SELECT PB.NAME\n"
                    + "                  FROM CUSTOMER_LINK PB\n"
                    + "                 WHERE PB.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n"
                    + "               A.PROCESSBUSINESSUNIT_ID,\n"
                    + "               (SELECT PL.CODE\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n"
                    + "               (SELECT PL.NAME\n"
                    + "                  FROM PLANT PL\n"
                    + "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n"
                    + "               A.BUSINESSUNIT_ID,\n"
                    + "               (CASE\n"
                    + "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                         FROM STATEMENTLINE S\n"
                    + "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n"
                    + "                  (SELECT MIN(S.STATEMENTLINE_ID)\n"
                    + "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n"
                    + "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n"
                    + "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
                    + "                      AND GETDATEDIFF(SYSDATE,\n"
                    + "                                      (SELECT MIN(I.INVOICEDATE)\n"
                    + "                                         FROM INVOICEHEADER I\n"
                    + "                                        WHERE I.INVOICEHEADER_ID =\n"
                    + "                                              S.INVOICEHEADER_ID)) >\n"
                    + "                          IHEI.DISCOUNTDAYS)\n"
                    + "                 ELSE\n"
                    + "                  -1\n"
                    + "               END) INVOICEINEARLPPAYMENTTERM,\n"
                    + "               A.ORIGINALTRANSACTION_ID,\n"
                    + "               A.PAYMENTTYPE\n"
                    + "          FROM ARTRANSACTION A\n"
                    + "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n"
                    + "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID,\n"
                    + "         CUSTOMERBILLINGINFO CBI, CUSTOMER_LINK BCL,\n"
                    + "         BUSINESSUNIT PROCBU,\n"
                    + "         ARTRANSACTIONTYPE ART\n"
                    + "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n"
                    + "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n"
                    + "           AND A.BILLTOCUSTOMER_LINK_ID = CBI.CUSTOMER_ID -- INNER JOIN WITH CUSTOMER BILLING INFO\n"
                    + "           AND (BCL.CUSTOMER_ID = ? OR -- SELECT FROM THIS BILL TO CUSTOMER\n"
                    + "               CBI.PAYBYCUSTOMER_LINK_ID = ?) -- SELECT ROWS FOR PAY BY\n"
                    + "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n"
                    + "           AND A.INVOICEHEADER_ID IS NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITHOUT LINK TO INVOICE\n"
                    + "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n"
                    + "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n"
                    + "           AND A.DEBITCREDIT = 'D'\n"
                    + "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
                    + "           AND ART.TYPENUMBER != 2 " + (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "") + ") X\n"
                    + " ORDER BY X.ARTRANSACTIONDATE\n").toString();
            // The placeholder count is 5 without an invoice header filter and 9 with one. Part 3
            // uses two customer placeholders, and each branch adds one header placeholder when the
            // filter is on.
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in the textual order of the "?" marks, one branch at a time.
            // Reordering the branches in the SQL requires reordering these calls too.
            int idx = 1;

            // PART 1 TRANSACTIONS WITH LINK TO INVOICEHEADER
            stmt.setLong(idx++, cust_ID);
            // This must use the same test as the SQL builder. Otherwise the number of bound values
            // would not match the placeholders.
            if (invoiceHeaderID > 0) {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            // PART 1.1 TRANSACTIONS WITH LINK TO INVOICEHEADER
            stmt.setLong(idx++, cust_ID);
            if (invoiceHeaderID > 0) {
                stmt.setLong(idx++, invoiceHeaderID);
            }

            // PART 2 WITHOUT LINK TO INVOICEHEADER, CUSTOMER IS NOT A BILL TO
            stmt.setLong(idx++, cust_ID);
            if (invoiceHeaderID > 0) {
                stmt.setLong(idx++, invoiceHeaderID);
            }

            // PART 3 WITHOUT LINK TO INVOICEHEADER, CUSTOMER IS A BILL TO
            stmt.setLong(idx++, cust_ID);
            // The second binding fills the pay-by alternative in part 3's OR. The same customer ID
            // is used for both.
            stmt.setLong(idx++, cust_ID);
            if (invoiceHeaderID > 0) {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            // Rows arrive ordered by ARTRANSACTIONDATE. Ties have no defined order.
            rs = stmt.executeQuery();
            // The list is created only after the query succeeds, so an earlier failure returns
            // null rather than an empty list.
            al = new ArrayList();
            ARTransaction artransaction = null;
            while (rs.next()) {
                // Column index restarts for each row. Every branch below must advance it exactly
                // once per column, whether or not the value is used.
                idx = 1;
                long artrans_id = rs.getLong(idx++);
                artransaction = new ARTransaction(artrans_id);
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setDebitCredit(rs.getString(idx++));
                artransaction.setCurrency(new Currency(rs.getLong(idx++)));
                artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                // Amount and applied total are rounded to this currency's invoice decimals, not a
                // fixed precision.
                noOfDecimals = artransaction.getCurrency().getInvoiceAmountDecimals();
                artransaction.setAmount(ABSUtil.round(rs.getDouble(idx++), noOfDecimals));
                // JDBC getLong returns 0 for a NULL invoice number.
                artransaction.setInvoiceNumber(rs.getLong(idx++));
                artransaction.setTotalAppliedAmount(ABSUtil.round(rs.getDouble(idx++), noOfDecimals));
                // Only the exact string "Y" counts as open. NULL or any other value gives false.
                artransaction.setIsOpen_YN("Y".equals(rs.getString(idx++)));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
                ArrayList allDescriptions = new ArrayList();
                // The type receives a one-entry description list in the session language. A
                // missing translation yields a null description.
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                // The delivery customer comes from a LEFT OUTER JOIN, so it may be NULL.
                long id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setDelToCustomerLink(null);
                    // Skips the delivery customer number and name columns to keep the index
                    // aligned with the SELECT list.
                    idx++;
                    idx++;
                } else {
                    artransaction.setDelToCustomerLink(new CustomerLink(id));
                    artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(idx++));
                    artransaction.getDelToCustomerLink().setName(rs.getString(idx++));
                }
                // Route is optional. When it is NULL, its route number column is skipped.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setRoute(null);
                    idx++;
                } else {
                    artransaction.setRoute(new Route(id, false));
                    artransaction.getRoute().setRouteNumber(rs.getInt(idx++));
                }
                // The bill-to link comes from an inner join and is always present.
                artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
                artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(idx++));
                artransaction.getBillToCustomerLinK().setName(rs.getString(idx++));
                // Parts 2 and 3 select only rows with a NULL invoice header, so their rows take
                // the null branch.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setInvoiceHeader(null);
                } else {
                    artransaction.setInvoiceHeader(new InvoiceHeader(id));
                }
                // invoiceheader extra info
                if (artransaction.getInvoiceHeader() != null) {
                    // Discount and discount days are stored only when an invoice header exists.
                    // Parts 2 and 3 return 0 in these columns anyway.
                    artransaction.getInvoiceHeader().setPaymentDiscount(rs.getDouble(idx++));
                    artransaction.getInvoiceHeader().setPaymentDiscountDays(rs.getInt(idx++));
                } else {
                    // Skips PAYMENTDISCOUNT and DISCOUNTDAYS.
                    idx++;
                    idx++;
                }
                // pay by info
                if (artransaction.getInvoiceHeader() != null) {
                    // Pay-by data has only an invoice header to hang on. Part 3 rows can carry a
                    // pay-by customer, but it is dropped here because they have no header.
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        artransaction.getInvoiceHeader().setPayByCustomer(new Customer(id, 0L));
                        artransaction.getInvoiceHeader().getPayByCustomer().setNumber(rs.getLong(idx++));
                        artransaction.getInvoiceHeader().getPayByCustomer().setName(rs.getString(idx++));
                    } else {
                        // Skips the pay-by number and name when the pay-by ID is NULL.
                        idx++;
                        idx++;
                    }
                } else {
                    // Skips all three pay-by columns: ID, number and name.
                    idx++;
                    idx++;
                    idx++;
                }
                // processbusinessunit/plant
                artransaction.setProcessBusinessUnitID(new BusinessUnit(rs.getLong(idx++)));
                // The plant is built from code and name only and carries no ID.
                artransaction.getProcessBusinessUnit().setPlant(new Plant());
                artransaction.getProcessBusinessUnit().getPlant().setCode(rs.getString(idx++));
                artransaction.getProcessBusinessUnit().getPlant().setName(rs.getString(idx++));
                artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                // early payment term
                long statementlineID = rs.getLong(idx++);
                // True when the transaction has no statement line (-1). Also true when none of its
                // statement lines falls on an invoice older than the discount days (NULL). Any
                // real statement line ID means the early payment term has passed.
                artransaction.setInvoiceInEarlyPaymentTerm((rs.wasNull() || statementlineID == -1));
                // artransaction original transaction
                artransaction.setOriginalArtransaction(rs.getLong(idx++));
                // payment type
                artransaction.setPaymenttype(rs.getInt(idx++));
                // The applied amount is set to what is still open. For example, an amount of
                // 100.00 with 40.00 already applied gives 60.00.
                artransaction.setAppliedAmount((artransaction.getAmount() - artransaction.getTotalAppliedAmount()));
                al.add(artransaction);
            }


        } catch (Exception e) {
            // Any failure, including SQL errors and a wrong condition value type, ends up here.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement even after an exception. The connection stays
            // open for the enclosing Transaction.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

	@Override
	public ArrayList getRevenueInvoices(long invoiceID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();
		InvoiceHeader ih = null;
		ARTransaction ar = null;
		boolean isClient = false;
		int settingInternalBU = 0;
		try {
			// A failure reading the setting is only logged and treated as 0, so the query falls
			// back to the form without the sales area join and columns.
			settingInternalBU = AppServer.getIntSettingValue("INTERNALBUSINESSUNIT");
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting INTERNALBUSINESSUNIT");
			settingInternalBU = 0;
		}
		try {
			String sqlStatement = "select ar.artransaction_id,\n" +
					"       ar.artransactiondate,\n" +
					"       ar.client_link_id,\n" +
					"(select bu.code from businessunit bu where bu.businessunit_id = ar.processbusinessunit_id)," +
					"        ih.billtocustomer_link_id,\n" +
					"       ih.billtocustomernumber,\n" +
					"       ih.deltocustomer_link_id,\n" +
					"       ih.deltocustomernumber,\n" +
					"       (select bu.code\n" +
					"          from businessunit bu\n" +
					"         where bu.businessunit_id = ar.businessunit_id),\n" +
					"       clientbi.debtornumber,\n" +
					"       debtor.legacycustomernumber,\n" +
					"       debtor.taxable,\n" +
					"       debtor.country_id,\n" +
					"       ih.invoicedate,\n" +
					"       ih.paythisamount,\n" +
					"       cc.code,\n" +
					"       cc.invoiceamountdecimals,\n" +
					"       payterm.paymentterms_id,\n" +
					"       payterm.code,\n" +
					"       (case\n" +
					"         when ar.client_link_id is not null and cat.creditsqueezeperc > 0 then\n" +
					"          cat.creditsqueezeperc\n" +
					"         else\n" +
					"          (case\n" +
					"         when cbi.creditsqueezeperc > 0 then\n" +
					"          cbi.creditsqueezeperc\n" +
					"         else\n" +
					"          payterm.paymentdiscount\n" +
					"       end) end),\n" +
					"       p.discountdays,\n" +
					"       p.discountdays2,\n" +
					"       p.netpaymentdays,\n" +
					"       payterm.discountdays,\n" +
					"       payterm.discountdays2,\n" +
					"       payterm.netpaymentdays,\n" +
					"       (case\n" +
					"         when cat.invoiceto <> 0 and ar.client_link_id is not null then\n" +
					"          clientbi.paymenttype\n" +
					"         else\n" +
					"          debtor.paymenttype\n" +
					"       end),\n" +
					"       ih.splitupcode,\n" +
					"       ih.splitupdescription,\n" +
					"       ih.startdate,\n" +
					"       ih.enddate,\n" +
					"       ih.invoicetype,\n" +
					"       (select b.code\n" +
					"          from businessunit b\n" +
					"         where b.businessunit_id =\n" +
					"               (select cust.defaultbusinessunit_id\n" +
					"                  from customer cust\n" +
					"                 where cust.customer_id = ih.deltocustomer_link_id))\n"  
					+ (settingInternalBU == 1 ?  ", sa.salesarea_id, sa.code " : "") +
					"  from invoiceheader       ih,\n" +
					(settingInternalBU == 1 ? " salesarea sa, customer            delto, " : "") +
					"       currency            cc,\n" +
					"       customer            debtor,\n" +
					"       customerbillinginfo cbi,\n" +
					"       paymentterms        payterm,\n" +
					"       artransaction       ar\n" +
					"  left outer join clientbillinginfo clientbi on clientbi.client_id =\n" +
					"                                                ar.client_link_id\n" +
					"  left outer join clientinvoicecategory cat on cat.clientinvoicecategory_id =\n" +
					"                                               clientbi.clientinvoicecategory_id\n" +
					"  left outer join paymentterms p on p.paymentterms_id = cat.paymentterms_id\n" +
					" where ar.invoiceheader_id = ih.invoiceheader_id\n" +
					"   and ih.billtocustomer_link_id = debtor.customer_id\n" +
					"   and cbi.customer_id = debtor.customer_id\n" +
					"   and cc.currency_id = ih.currency_id\n" +
					"   and payterm.paymentterms_id = cbi.paymentterms_id\n" +
					(settingInternalBU == 1 ? "  and ih.deltocustomer_link_id = delto.customer_id\n" +
					"  and delto.salesarea_id = sa.salesarea_id " : "")	+
					"   and ih.invoiceheader_id = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			//set input parameters
			stmt.setLong(idx++, invoiceID);

			rs = stmt.executeQuery();

			// At most one row is read, since the query filters on a single invoice header; an
			// unknown invoice gives an empty list.
			if (rs.next()) {
				idx = 1;
				ih = new InvoiceHeader(invoiceID);
				ar = new ARTransaction(rs.getLong(idx++));
				ar.setArtransactionDate(rs.getDate(idx++));
				long clientID = rs.getLong(idx++);
				// wasNull is checked after getLong because getLong returns 0 for SQL NULL; a null
				// client_link_id marks a transaction without a client, and isClient then decides
				// which later columns are read or skipped.
				if (!rs.wasNull()) {
					ar.setClientLink(new ClientLink(clientID));
					isClient = true;
					ih.setInvoiceHeaderClient(new InvoiceHeaderClient());
					ih.getInvoiceHeaderClient().setClient(new Client(clientID));
				}
				ar.setProcessBusinessUnitID(new BusinessUnit());
				ar.getProcessBusinessUnit().setCode(rs.getString(idx++));
				Customer debtor = new Customer(rs.getLong(idx++));
				debtor.setNumber(rs.getLong(idx++));
				ih.setBillToCustomer(debtor);
				Customer customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				ih.setCustomer(customer);
				ar.setBusinessUnit(new BusinessUnit());
				ar.getBusinessUnit().setCode(rs.getString(idx++));
				if (isClient) {
					ClientBillingInfo clientBI = new ClientBillingInfo();
					clientBI.setDebtorNr(rs.getLong(idx++));
					ih.getInvoiceHeaderClient().getClient().setBillingInfo(clientBI);
				} else {
					// Without a client link the client debtor number column is skipped, so idx
					// stays aligned with the select list for the columns that follow.
					idx++;
				}

				debtor.setLegacyCustomerNumber(rs.getString(idx++));
				debtor.setTaxable("Y".equals(rs.getString(idx++)));
				debtor.setCountry(new Country(rs.getLong(idx++)));
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setPayThisAmount(rs.getDouble(idx++));
				Currency currency = new Currency();
				ih.setCurrency(currency);
				ih.getCurrency().setCode(rs.getString(idx++));
				ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
				debtor.setCustomerBillingInfo(new CustomerBillingInfo());

				//set paymentterm
				debtor.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
				debtor.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));

				// The query picks this percentage in order: the client invoice category's credit
				// squeeze when the transaction has a client and it is above 0, else the customer
				// billing info's credit squeeze when above 0, else the payment term's payment
				// discount.
				debtor.getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
				if (isClient) {
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory());
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().setPaymentTerms(new PaymentTerms());
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setDiscountDays2(rs.getInt(idx++));
					ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
				} else {
					// The three client invoice-category payment term columns are skipped for
					// non-client transactions, keeping the column index in step with the query.
					idx++;
					idx++;
					idx++;
				}
				debtor.getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
				debtor.getCustomerBillingInfo().getPaymentTerms().setDiscountDays2(rs.getInt(idx++));
				debtor.getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
				// The query takes the payment type from the client billing info when the invoice
				// category's invoiceto is nonzero and a client is linked; otherwise it comes from
				// the debtor.
				debtor.setPaymentType(rs.getInt(idx++));
				ih.setSplitUpCode(rs.getString(idx++));
				ih.setSplitUpDesc(rs.getString(idx++));
				ih.setStartDate(rs.getDate(idx++));
				ih.setEndDate(rs.getDate(idx++));
				ih.setInvoiceType(rs.getInt(idx++));
				ih.getCustomer().setDefaultBU(new BusinessUnit());
				ih.getCustomer().getDefaultBU().setCode(rs.getString(idx++));
				// The sales area id and code columns exist only when INTERNALBUSINESSUNIT is 1, so
				// they must be read last and only under the same condition that added them to the
				// select.
				if(settingInternalBU == 1) {
					SalesArea sa = new SalesArea(rs.getLong(idx++));
					sa.setCode(rs.getString(idx++));
					customer.setSalesArea(sa);
				}
				ar.setInvoiceHeader(ih);
				all.add(ar);
			}


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);	
			return all; 
		} finally {
			DbUtils.close(rs, stmt);
		}

		return all;
	}

	/**
	 * Returns false when the module lookup throws, so a failed lookup counts as no credit card
	 * interface.
	 */
	private boolean hasCreditCardInterface() 
	{
		boolean hasCreditCardInterface = false;
		try {
			hasCreditCardInterface = AppServer.getInstance().hasModule("CREDITCARDINTERFACE");
		} catch (Exception e) {
			hasCreditCardInterface = false;
		}
		return hasCreditCardInterface;
	}	
	
	@Override
	public void updateARTransWithClosingInfo(final long arTrans_ID, final String remark) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			int idx = 1;

			// The REMARK assignment and its parameter are present only for a non-null remark, so a
			// null remark leaves the stored remark unchanged, and the parameter positions shift by
			// one.
			String sqlStatement = "update ARTRANSACTION \n" +
					"set " +
					(remark != null ? "    ARTRANSACTION.REMARK = ?,  \n" : " ") +
					"    ARTRANSACTION.TIMESTAMP = ?, ARTRANSACTION.SYSTEMUSER_ID = ? " +
					"where ARTRANSACTION.ARTRANSACTION_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;

			//set remark
			if (remark != null) {
				stmt.setString(idx++, remark);
			}

			//set timestamp
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			//set user_id
			stmt.setLong(idx++, getSysUserID());

			//set artransid
			stmt.setLong(idx++, arTrans_ID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}



	@Override
	public void updateRemitBatchForARTrans(final long arTrans_ID, final long remitbatch_ID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			int idx = 1;
			String sqlStatement =
					" update ARTRANSACTION \n" +
					"    set REMITBATCH_ID = ?, " +
					"        TIMESTAMP = ?, " +
					"SYSTEMUSER_ID = ? " +
					"   where ARTRANSACTION_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;

			//set remitbatch_ID - null allowed
			if (remitbatch_ID == -1) stmt.setNull(idx++, java.sql.Types.NUMERIC); else stmt.setLong(idx++, remitbatch_ID);

			//set timestamp
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			//set user_id
			stmt.setLong(idx++, getSysUserID());

			//set artransid
			stmt.setLong(idx++, arTrans_ID);

			//execute
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}


	@Override
	public List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeader_ID) throws ServerArchipelException {
		return getOpenDebitArtransForCCTAcceptPayment(invoiceHeader_ID, false);
	}
	/** 
	 * Loads the open debit AR transactions of an invoice, or of a statement when isStatement is set.
	 * 
	 * @param invoiceHeader_ID
	 * @param isStatement
	 * @return 	List<ARTransaction>
	 */	
	@Override
	public List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeader_ID, final boolean isStatement) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays the empty immutable list if anything fails before the query runs, so callers get
		// an empty result on early errors.
		List<ARTransaction> al = Collections.emptyList();
		try {
			
			String from = "FROM ARTRANSACTION  A, " +
					"       CURRENCY, " +
					"       INVOICEHEADEREXTRAINFO IHEXTR, " +
					"       ARTRANSACTIONTYPE      ART " +
					(isStatement ? " ,STATEMENTLINE SL " : " ");
			
			String sqlStatement =
					" SELECT A.ARTRANSACTION_ID, " +
					"       A.ARTRANSACTIONDATE, " +
					"       A.DEBITCREDIT, " +
					"       A.CURRENCY_ID, " +
					"       CURRENCY.INVOICEAMOUNTDECIMALS, " +
					"       A.AMOUNT, " +
					"       A.INVOICENUMBER, " +
					"       A.ARTRANSACTIONTYPE_ID, " +
					"       art.typenumber, " +
					getCFsDescriptionSubSelect( "A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR, " +
					"       A.ROUTE_ID, " +
					"       A.INVOICEHEADER_ID, " +
					"       IHEXTR.PAYMENTDISCOUNT, " +
					"       IHEXTR.DISCOUNTDAYS, " +
					"       A.PROCESSBUSINESSUNIT_ID, " +
					"       A.BUSINESSUNIT_ID, " +
					"       A.originaltransaction_id, " +
					"       A.paymenttype, " +
					"       (CASE " +
					"         WHEN (SELECT MIN(s.statementline_id) " +
					"                 FROM statementline s " +
					"                WHERE s.artransaction_id = a.artransaction_id) > 0 THEN " +
					"          (SELECT MIN(s.statementline_id) " +
					"             FROM statementline s, invoiceheaderextrainfo ihei " +
					"            WHERE s.artransaction_id = a.artransaction_id " +
					"              AND ihei.invoiceheader_id = a.invoiceheader_id " +
					"              AND getdatediff(SYSDATE, " +
					"                              (SELECT MIN(i.invoicedate) " +
					"                                 FROM invoiceheader i " +
					"                                WHERE i.invoiceheader_id = s.invoiceheader_id)) > " +
					"                  ihei.discountdays) " +
					"         ELSE -1 " +
					"       END) invoiceInEarlPpaymentterm, \n " +
					 "     A.TOTALAPPLIEDAMOUNT, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID \n" +
					from +
					" WHERE A.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
					"   AND A.ISOPEN_YN='Y' \n" +
					"   AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID " +
					"   AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID " +
					 " ";
			
			if(!isStatement) {
				sqlStatement += " AND A.INVOICEHEADER_ID =  ? and A.AMOUNT > 0 \n" +
						" AND A.DEBITCREDIT = 'D' \n ";
			} else {
				sqlStatement += " AND SL.INVOICEHEADER_ID = ? \n" +
						" AND SL.ARTRANSACTION_ID = A.ARTRANSACTION_ID " + 
						" AND SL.DEBITCREDIT = 'D' "; 
				sqlStatement += " order by A.AMOUNT ASC ";
			}


			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			//set invoiceheader_id to select associated ARTRansactions
			stmt.setLong(idx++, invoiceHeader_ID);

			rs = stmt.executeQuery();
			al = new ArrayList<ARTransaction>();
			ARTransaction artransaction = null;
			idx = 1;
			while (rs.next()) {
				idx = 1;

				//ARTRANSACTION info
				long artrans_id = rs.getLong(idx++);
				artransaction = new ARTransaction(artrans_id);
				artransaction.setArtransactionDate(rs.getDate(idx++));
				artransaction.setDebitCredit(rs.getString(idx++));
				artransaction.setCurrency(new Currency(rs.getLong(idx++)));
				artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
				artransaction.setAmount(rs.getDouble(idx++));
				artransaction.setInvoiceNumber(rs.getLong(idx++));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
				artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
				ArrayList allDescriptions = new ArrayList();
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				// A NULL route id gives a null route rather than a Route with id 0.
				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					artransaction.setRoute(null);
				} else {
					artransaction.setRoute(new Route(id, false));
				}

				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				} else {
					artransaction.setInvoiceHeader(new InvoiceHeader(id));
				}

				// With no invoice header the payment discount and discount days columns are
				// skipped so the index stays aligned.
				if (artransaction.getInvoiceHeader() != null) {
					artransaction.getInvoiceHeader().setPaymentDiscount(rs.getDouble(idx++));
					artransaction.getInvoiceHeader().setPaymentDiscountDays(rs.getInt(idx++));
				} else {
					idx++; idx++;
				}

				artransaction.setProcessBusinessUnitID(new BusinessUnit(rs.getLong(idx++)));
				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				// the originalArtransactionID
				artransaction.setOriginalArtransaction(rs.getLong(idx++));
				//paymenttype
				artransaction.setPaymenttype(rs.getInt(idx++));
				//statement line past the discount term, -1 when the transaction has no statement line
				long statementlineID = rs.getLong(idx++);
				// True when the case column is NULL or -1; only a found statement line id marks
				// the transaction as outside the early payment term.
				artransaction.setInvoiceInEarlyPaymentTerm(rs.wasNull() || (statementlineID == -1) );
				//set totalAppliedAmount
				double totalAppliedAmount = rs.getDouble(idx++);
				// Applied amount holds the amount still open, e.g. amount 100.00 with 30.00 total
				// applied gives 70.00; a NULL total applied reads as 0, leaving the full amount.
				artransaction.setAppliedAmount(artransaction.getAmount() - totalAppliedAmount);
				artransaction.setTotalAppliedAmount(totalAppliedAmount);
				// get billToCustomerLink
				long billToCustID = rs.getLong(idx++); 
				if (!rs.wasNull()) {
					artransaction.setBillToCustomerLinK(new CustomerLink(billToCustID));
				} else  {
					artransaction.setBillToCustomerLinK(null);
				}
				// get delToCustomerLink
				long delToCustID = rs.getLong(idx++); 
				if (!rs.wasNull()) {
					artransaction.setDelToCustomerLink(new CustomerLink(delToCustID));
				} else  {
					artransaction.setDelToCustomerLink(null);
				}

				al.add(artransaction);
			}
			// The list is returned from inside the try so the finally block still closes the
			// result set and statement.
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getARTransactionForComboBox(long cct_artransID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try
		{
			String sqlStatement =
										" SELECT CA.DEBITARTRANSACTION_ID,\n" +
										"             AR.INVOICENUMBER,\n" +
										"             AR.INVOICEHEADER_ID,\n" +
										"             AR.ARTRANSACTIONTYPE_ID,\n" +
										"             CA.AMOUNT \n" +
										"              FROM CASHAPPLICATION CA,\n" +
										"             ARTRANSACTION AR, CREDITCARDTRANSACTION CCT \n" +
										"             WHERE CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID\n" +
										"                  AND CA.CREDITARTRANSACTION_ID = CCT.ARTRANSACTION_ID\n" +
										"                  AND CCT.CREDITCARDTRANSACTION_ID = ?\n" +
										"                  AND CA.UNAPPLIED_YN = 'N'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cct_artransID);
			rs = stmt.executeQuery();
			
			al = new ArrayList();
			ARTransaction artransaction = null;
			int i = 0;
			
			// Index i is reset for every row so the columns are read in SELECT order. Inserting a
			// column into the query means shifting these reads to match.
			while(rs.next())
			{
				i = 1;
				
				artransaction = new ARTransaction(rs.getLong(i++));
				artransaction.setInvoiceNumber(rs.getLong(i++));
				long invID = rs.getLong(i++);
				
				// The invoice header is attached only when the column is not NULL, because getLong
				// would turn NULL into 0.
				if(!rs.wasNull())
					artransaction.setInvoiceHeader(new InvoiceHeader(invID));
				
				long artransType_id = rs.getLong(i++);
				artransaction.setARTransactionType(new ARTransactionType(artransType_id));
				// Descriptions of the transaction type are loaded once per row, so each returned
				// row costs an extra lookup.
				artransaction.getARTransactionType().setAllDescriptions(pdDescriptionObject.loadDescriptions(artransType_id));
				artransaction.setAppliedAmount(rs.getDouble(i++));
				
				al.add(artransaction);
			}
			return al;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	@Override
	public long getMaxInvNumberForDebitsInApplyCash(ArrayList arDebitIDs) throws ServerArchipelException
	{
		// A null or empty id list returns -1 without opening a query.
		if(arDebitIDs == null || arDebitIDs.size() == 0)
			return -1;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// Builds the IN list as text, e.g. ids 7 and 9 give "( 7,  9)".
			String debitArtransactionIDs = "";
			StringBuilder builder = new StringBuilder("(");
			for(int i = 0; i < arDebitIDs.size(); i++)
			{
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" ", String.valueOf(arDebitIDs.get(i)), i == arDebitIDs.size()-1 ? "" : ", "});
				debitArtransactionIDs = builder.toString()+")";
			}
			
			String sqlStatement =
				" SELECT MAX(AR.INVOICENUMBER)\n" +
				" FROM ARTRANSACTION AR\n" +
				" WHERE AR.ARTRANSACTION_ID IN "+debitArtransactionIDs;

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			// MAX over rows that match nothing returns one row with SQL NULL, which getLong reads
			// as 0. So no match gives 0 here, while an empty argument list gives -1.
			if(rs.next())
				return rs.getLong(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return -1;
	}
	
	@Override
	public long getDriverForInvoiceHeaderRoute(long routeID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long driverID = -1;
		
		try
		{
			String sqlStatement =
				" select r.driver_id\n" +
				"  from route r, invoiceheader ih\n" +
				" where r.route_id = ih.route_id\n" +
				"   and r.commissionpayabledriver = 'Y'\n" +
				"   and ih.route_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
			rs = stmt.executeQuery();
			
			// Only the first matching row is used, so if several commission-paying routes match,
			// the driver chosen depends on the database's row order. With no match the result
			// stays -1.
			if(rs.next())
			{
				driverID = rs.getLong(1);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return driverID;
	}
	
	@Override
	public long getDriverForRoute(long delToCustomerID, java.sql.Date arTransactionDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long driverID = -1;
		
		try
		{
			String sqlStatement =
				" select r.driver_id\n" +
				"  from route r, routestop rs\n" +
				" where r.route_id = rs.route_id\n" +
				"   and r.commissionpayabledriver = 'Y'\n" +
				"   and rs.customer_id = ?\n" +
				"   and rs.dateactive <= ?\n" +
				"   and rs.dateinactive > ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, delToCustomerID);
			stmt.setDate(2, arTransactionDate);
			stmt.setDate(3, arTransactionDate);
			
			rs = stmt.executeQuery();
			
			if(rs.next())
			{
				driverID = rs.getLong(1);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return driverID;
	}
	
	@Override
	public ARAgingControlDTO getAgingAmountsForAUS(long debtorID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARAgingControlDTO arAgingDTO = null;
		
		try
		{
			String sqlStatement =
				  " select earb.current_balance,\n"
				+ "       earb.\"30DAYS\",\n"
				+ "       earb.\"60DAYS\",\n"
				+ "       earb.\"90DAYS\",\n"
				+ "        earb.\"120DAYS\" + earb.\"120DAYSPLUS\",\n"
				+ "       earb.open_balance \n"
				+ "  from external_ar_balances earb\n"
				+ " where earb.customer_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, debtorID);
			rs = stmt.executeQuery();
			
			// Returns null when the customer has no balance row.
			if(rs.next())
			{
				arAgingDTO = new ARAgingControlDTO();
				arAgingDTO.setAmountCurrent(rs.getDouble(1));
				arAgingDTO.setAmount30(rs.getDouble(2));
				arAgingDTO.setAmount60(rs.getDouble(3));
				arAgingDTO.setAmount90(rs.getDouble(4));
				arAgingDTO.setAmount120(rs.getDouble(5));
				arAgingDTO.setAmountUnapplied(rs.getDouble(6));
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return arAgingDTO;
	}
	
	@Override
	public void updateAfterCreateCashApplication(ARTransaction arTrans, CashApplication cashApplication) throws ServerArchipelException
	{
		// loadInfo runs first so the currency and current totals are read from storage, and the
		// new total is built on stored values rather than on what the caller holds.
		loadInfo(arTrans);
		// rounding
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		// Amounts are rounded to the currency's invoice decimals before comparing, so double drift
		// such as 99.999999 against 100.00 does not keep the entry open. The entry stays open
		// until the rounded amount equals the applied total exactly.
		double totalAppliedAmount = ABSUtil.round(arTrans.getTotalAppliedAmount() + cashApplication.getAmount(), noOfDecimals);
		arTrans.setIsOpen_YN(ABSUtil.round(arTrans.getAmount(), noOfDecimals) != totalAppliedAmount);
		arTrans.setTotalAppliedAmount(totalAppliedAmount);
		arTrans.setTimestamp(cashApplication.getApplyTimestamp());
		arTrans.setSystemUserID(cashApplication.getApplySystemUserID());
		
		store(arTrans);
	}
	
	@Override
	public void updateAfterDeleteCashApplication(ARTransaction arTrans, CashApplication cashApplication) throws ServerArchipelException
	{
		loadInfo(arTrans);
		// rounding
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		// The application's amount is added exactly as in the create case. Any reversal of sign
		// has to come from the amount the caller passes in.
		double totalAppliedAmount = ABSUtil.round(arTrans.getTotalAppliedAmount() + cashApplication.getAmount(), noOfDecimals);
		arTrans.setIsOpen_YN(ABSUtil.round(arTrans.getAmount(), noOfDecimals) != totalAppliedAmount);
		arTrans.setTotalAppliedAmount(totalAppliedAmount);
		// The delete case stamps the current server time, because the cash application carries no
		// timestamp for deletion.
		arTrans.setTimestamp(new Timestamp(System.currentTimeMillis()));
		
		store(arTrans);
	}
	
	@Override
	public void updateAfterStoreCashApplication(ARTransaction arTrans, CashApplication newCashApplication, CashApplication oldCashApplication) throws ServerArchipelException
	{
		loadInfo(arTrans);
		// rounding
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		double totalAppliedAmount = 0;
		
		// Both rows applied: take out the old amount and add the new one. Example with 2 decimals:
		// total 100.00, old 40.00, new 55.00 gives 115.00.
		if(!oldCashApplication.isUnapplied_YN() && !newCashApplication.isUnapplied_YN())
		{
			totalAppliedAmount = (ABSUtil.round(arTrans.getTotalAppliedAmount() - oldCashApplication.getAmount() + newCashApplication.getAmount(), noOfDecimals));
			arTrans.setIsOpen_YN(ABSUtil.round(arTrans.getAmount(), noOfDecimals) != totalAppliedAmount);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getApplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getApplySystemUserID());
		}
		else if(!oldCashApplication.isUnapplied_YN() && newCashApplication.isUnapplied_YN())
		{
			totalAppliedAmount = ABSUtil.round(arTrans.getTotalAppliedAmount() - oldCashApplication.getAmount(), noOfDecimals);
			
			// Unlike the other branches, an entry whose amount rounds to zero is never treated as
			// closed here, so it stays open even when the applied total is also zero.
			boolean arTransClose = (ABSUtil.round(arTrans.getAmount(), noOfDecimals) != 0 && ABSUtil.round(arTrans.getAmount(), noOfDecimals) == totalAppliedAmount);
			
			arTrans.setIsOpen_YN(!arTransClose);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getUnapplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getUnapplySystemUserID());
		}
		else
		{
			totalAppliedAmount = ABSUtil.round(arTrans.getTotalAppliedAmount() + newCashApplication.getAmount(), noOfDecimals);
			arTrans.setIsOpen_YN(ABSUtil.round(arTrans.getAmount(), noOfDecimals) != totalAppliedAmount);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getApplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getApplySystemUserID());
		}
		
		store(arTrans);
	}

	@Override
	public ARTransaction getArTransactionForCreditCardPortal(long buID, long billToCustID, Date arTransDate, String debitCredit, long arTransTypeID, String remitIdent, boolean isSetAlreadyPaid) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			String sqlStatement =
				  "select ar.artransaction_id " 
				+ "  from artransaction ar, remitbatch rb " 
				+ " where ar.businessunit_id = ? " 
				+ "   and ar.billtocustomer_link_id = ? " 
				+ "   and ar.artransactiondate = ? " 
				+ "   and ar.debitcredit = ? " 
				+ "   and ar.artransactiontype_id = ? " 
				+ "   and rb.remitbatch_id = ar.remitbatch_id "
				+ "   and rb.status_id = ? ";
			
			// Placeholders are bound in the order they occur in the SQL. The status placeholder is
			// always sixth and remitIdent comes last, only when it is not null. The open-flag
			// condition is a literal and takes no parameter.
			if(remitIdent != null)
				sqlStatement += "   and ar.remitidentification = ? ";
			else
				sqlStatement += "   and ar.remitidentification is null ";
			
			if(isSetAlreadyPaid)
				sqlStatement += "   and ar.isopen_yn = 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, buID);
			stmt.setLong(index++, billToCustID);
			stmt.setDate(index++, arTransDate);
			stmt.setString(index++, debitCredit);
			stmt.setLong(index++, arTransTypeID);
			
			// With isSetAlreadyPaid the search looks for open entries in completed batches;
			// without it, entries in batches still in progress.
			if(isSetAlreadyPaid)
			{
				long statusCompletedID = AppServer.getInstance().getStatusID("RB", "2", getSession().getLocale());
				stmt.setLong(index++, statusCompletedID);
			}
			else
			{
				long statusInProgressID = AppServer.getInstance().getStatusID("RB", "1", getSession().getLocale());
				stmt.setLong(index++, statusInProgressID);
			}
			
			if(remitIdent != null)
				stmt.setString(index++, remitIdent);
			
			rs = stmt.executeQuery();
			
			// Only the first match is loaded in full, and null means nothing matched.
			if(rs.next())
			{
				ARTransaction arTrans = new ARTransaction(rs.getLong(1));
				// the rest of attributes are needed
				load(arTrans);
				return arTrans;
			}
			else
				return null;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	@Override
	public long getARTransBillToCustID(long invoicenr) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			String sqlStatement =
				  "SELECT ar.billtocustomer_link_id "
				+ "FROM artransaction ar "
				+ "WHERE ar.invoicenumber = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoicenr);
			rs = stmt.executeQuery();
			
			// If an invoice number matches several entries, the bill-to id of the first row
			// returned is used. No match gives -1.
			if(rs.next())
			{
				return rs.getLong(1);
			}
			else
				return -1;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return -1;
	}
	
	@Override
	public List<ARTransaction> getAllArTransactionForCustomerForRa(long customerID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> arTransactionList = new ArrayList<ARTransaction>();
		
		try
		{
			String sqlStatement =
				  "select AT.ARTRANSACTION_ID,\r\n" + 
				  "\t\t\t\t\tAT.ARTRANSACTIONDATE,\r\n" + 
				  "\t\t\t\t\tAT.REMITIDENTIFICATION,\r\n" +
				  "   \t\t\tAT.AMOUNT\r\n" + 
				  " from ARTRANSACTION AT, ARTRANSACTIONTYPE ATT\r\n" + 
				  " where AT.ARTRANSACTIONTYPE_ID = ATT.ARTRANSACTIONTYPE_ID\r\n" + 
				  " and AT.BILLTOCUSTOMER_LINK_ID = ?\r\n" + 
				  " and ATT.TYPENUMBER = 5\r\n" + 
				  " and AT.DEBITCREDIT = 'C'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				int index = 1;
				
				ARTransaction arTransaction = new ARTransaction(rs.getLong(index++));
				arTransaction.setArtransactionDate(rs.getDate(index++));
				arTransaction.setRemitIdentification(rs.getString(index++));
				arTransaction.setAmount(rs.getDouble(index++));
				
				arTransactionList.add(arTransaction);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return arTransactionList;
	}

	@Override
	public List<OpenInvoiceDTO> getOpenedInvoices(List<Long> customerIDList) throws ServerArchipelException 
	{
		// Null or empty input returns null here, while a query with no results returns an empty
		// list.
		if (customerIDList == null || customerIDList.isEmpty())
		{
			return null;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<OpenInvoiceDTO> openInvoiceDTOList = new ArrayList<OpenInvoiceDTO>();
		
		try
		{
			String sqlStatement =
					"select A.ARTRANSACTION_ID,\r\n" + 
					"       A.BILLTOCUSTOMER_LINK_ID,\r\n" + 
					"       NVL(TO_CHAR(INVOICENUMBER), ART.CODE) as DESCRIPTION,\r\n" + 
					"       A.ARTRANSACTIONDATE,\r\n" + 
					"       A.DEBITCREDIT,\r\n" + 
					"       case\r\n" + 
					"         when A.DEBITCREDIT = ? then\r\n" + 
					"          (A.AMOUNT - A.TOTALAPPLIEDAMOUNT) * -1\r\n" + 
					"         else\r\n" + 
					"          A.AMOUNT - A.TOTALAPPLIEDAMOUNT\r\n" + 
					"       end as OPENAMOUNT,\r\n" + 
					"       case\r\n" + 
					"         when ART.TYPENUMBER = ? then\r\n" + 
					"          'Y'\r\n" + 
					"         else\r\n" + 
					"          'N'\r\n" + 
					"       end as INVOICEYN " + 
					" from ARTRANSACTION A, ARTRANSACTIONTYPE ART\r\n" + 
					" where ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\r\n" + 
					"   and A.ISOPEN_YN = ?\r\n" + 
					"   and " + ABSUtil.prepareConditionsForSqlInSplitted("A.BILLTOCUSTOMER_LINK_ID", customerIDList, customerIDList.size());

			stmt = con.prepareStatement(sqlStatement);
			// The binds must follow the placeholder order of the SQL: debit-credit code, invoice
			// type number, then the open flag.
			stmt.setString(1, "C");
			stmt.setInt(2, 1);
			stmt.setString(3, "Y");
			
			rs = stmt.executeQuery();
			while(rs.next())
			{
				int index = 1;
				
				OpenInvoiceDTO openInvoiceDTO = new OpenInvoiceDTO();
				openInvoiceDTO.setId(rs.getLong(index++));
				openInvoiceDTO.setCustomerID(rs.getLong(index++));
				openInvoiceDTO.setDescription(rs.getString(index++));
				openInvoiceDTO.setTransactionDate(ABSUtil.fromDateToLong(rs.getDate(index++)));
				openInvoiceDTO.setDebitCredit(rs.getString(index++));
				openInvoiceDTO.setOpenAmount(rs.getDouble(index++));
				openInvoiceDTO.setInvoiceYN("Y".equalsIgnoreCase(rs.getString(index++)));
				
				openInvoiceDTOList.add(openInvoiceDTO);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return openInvoiceDTOList;
	}

	@Override
	public ARTransaction getARTransactionByID(long aRTransactionID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransaction arTransaction = null;
		
		try
		{
			String sqlStatement =
					"select A.ARTRANSACTION_ID from ARTRANSACTION A where A.ARTRANSACTION_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, aRTransactionID);
			
			rs = stmt.executeQuery();
			// Only the id is filled in and no other column is loaded. The result is null when no
			// row has that id.
			if(rs.next())
			{
				arTransaction = new ARTransaction();
				arTransaction.setID(aRTransactionID);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return arTransaction;
	}

	@Override
	public void updateARTransactionTotalAmount(long arTransactionID, double openAmount) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// Both placeholders in the CASE get the same amount, so ISOPEN_YN is set to N only
			// when the new applied total equals AMOUNT exactly; a double that misses by rounding
			// leaves the row open.
			String sqlStatement = "update ARTRANSACTION ART"
					+ "\n   set ART.TOTALAPPLIEDAMOUNT = ART.TOTALAPPLIEDAMOUNT + ?,"
					+ "\n       ART.ISOPEN_YN = case"
					+ "\n                         when ART.TOTALAPPLIEDAMOUNT + ? = ART.AMOUNT then?"
					+ "\n                         else ?"
					+ "\n                       end,"
					+ "\n       ART.TIMESTAMP = ?,"
					+ "\n       ART.SYSTEMUSER_ID = ?"
					+ "\n where ART.ARTRANSACTION_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setDouble(index++, openAmount);
			stmt.setDouble(index++, openAmount);
			stmt.setString(index++, "N");
			stmt.setString(index++, "Y");
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, arTransactionID);
			stmt.executeUpdate();

		} catch (Exception e) {
			// Errors go to the shared handler instead of propagating directly; whether this method
			// throws depends on that handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public ARTransaction getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransaction arTransaction = new ARTransaction();

		try {

			String sqlStatement = "select ART.ARTRANSACTION_ID" + "\n  from ARTRANSACTION ART"
					+ "\n where ART.INVOICEHEADER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();
			// When no AR transaction exists for the invoice, an ARTransaction with no ID set is
			// returned rather than null; if several exist, only the first row's ID is taken.
			if (rs.next()) {
				arTransaction.setID(rs.getLong(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return arTransaction;
	}

	@Override
	public double getOpenCreditAmount(long billToCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double openCredit = 0d;

		try {

			// Only originating credits are counted (ARTRANSACTION_ID = ORIGINALTRANSACTION_ID) of
			// type number 5 or any non-predefined type; getOpenCreditARTransactionList must keep
			// the same filter so its rows add up to this total.
			String sqlStatement = "select sum(AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT)" + "\n  from ARTRANSACTION AR, ARTRANSACTIONTYPE ART"
					+ "\n where AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID" + "\n and AR.ARTRANSACTION_ID = AR.ORIGINALTRANSACTION_ID"
					+ "\n and AR.BILLTOCUSTOMER_LINK_ID = ?" + "\n and AR.DEBITCREDIT = ?" + "\n and AR.ISOPEN_YN = ?"
					+ "\n\tand (ART.TYPENUMBER = ? or ART.PREDEFINED = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setLong(i++, billToCustomerID);
			stmt.setString(i++, "C");
			stmt.setString(i++, "Y");
			stmt.setInt(i++, 5);
			stmt.setString(i++, "N");

			rs = stmt.executeQuery();
			// Sum always returns one row, so next() is not checked; with no matching credits the
			// sum is NULL and getDouble yields 0.
			rs.next();
			openCredit = rs.getDouble(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return openCredit;
	}

	@Override
	public double getDiscountAmount(List<Long> arTransactionIDList) throws ServerArchipelException {
		double discountAmount = 0d;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// The cap is read as a float and widened, so a setting like 0.1 arrives slightly off
			// its decimal value.
			double maxDiscountCahsAppl = AppServer.getFloatSettingValue("MAXDISCOUNTCASHAPPL").floatValue();
			// The discount per transaction is AMOUNT * PAYMENTDISCOUNT / 100 capped at the
			// setting; e.g. 1000 at 2% gives 20, and with a cap of 15 gives 15. Only untouched
			// transactions (applied amount 0 or null) still before their terms due date count.
			String sqlStatement = "select sum(case when ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100 > ? then ?" + "\n           else ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100"
					+ "\n           end)" + "\n  from ARTRANSACTION ART, INVOICEHEADEREXTRAINFO IHE" + "\n where ART.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" + "\n   and IHE.PAYMENTTERMSDUEDATE > ?"
					+ "\n   and NVL(ART.TOTALAPPLIEDAMOUNT, 0) = ?" + "   and ART.ARTRANSACTION_ID in ";

			// Build the "(id1,id2,...)" list; the trailing comma becomes the closing parenthesis
			StringBuilder arTransactionIDStr = new StringBuilder("(");
			for (long artID : arTransactionIDList) {
				ABSUtil.concatenateStringsToStringBuilder(arTransactionIDStr, new String[] { artID + "," });
			}
			arTransactionIDStr = arTransactionIDStr.replace(arTransactionIDStr.lastIndexOf(","), arTransactionIDStr.lastIndexOf(",") + 1, ")");

			sqlStatement += arTransactionIDStr.toString();

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDate(i++, Date.valueOf(LocalDate.now()));
			stmt.setDouble(i++, 0d);

			rs = stmt.executeQuery();
			if (rs.next()) {
				discountAmount = rs.getDouble(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return discountAmount;
	}

	@Override
	public List<ARTransaction> getOpenCreditARTransactionList(long billToCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> openCreditTransactionList = new ArrayList<ARTransaction>();

		try {

			// Rows come oldest first by transaction date, so callers applying credits in list
			// order use the oldest credits first.
			String sqlStatement = "select AR.ARTRANSACTION_ID, AR.AMOUNT, AR.TOTALAPPLIEDAMOUNT" + "\n  from ARTRANSACTION AR, ARTRANSACTIONTYPE ART"
					+ "\n where AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID" + "\n and AR.ARTRANSACTION_ID = AR.ORIGINALTRANSACTION_ID"
					+ "\n and AR.BILLTOCUSTOMER_LINK_ID = ?" + "\n and AR.DEBITCREDIT = ?" + "\n and AR.ISOPEN_YN = ?"
					+ "\n\tand (ART.TYPENUMBER = ? or ART.PREDEFINED = ?)" + "\n order by AR.ARTRANSACTIONDATE";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setLong(i++, billToCustomerID);
			stmt.setString(i++, "C");
			stmt.setString(i++, "Y");
			stmt.setInt(i++, 5);
			stmt.setString(i++, "N");

			rs = stmt.executeQuery();
			while (rs.next()) {
				i = 1;
				ARTransaction art = new ARTransaction(rs.getLong(i++));
				art.setAmount(rs.getDouble(i++));
				art.setTotalAppliedAmount(rs.getDouble(i));
				// The query only returns open rows, so the flag is set without reading ISOPEN_YN.
				art.setIsOpen_YN(true);
				openCreditTransactionList.add(art);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return openCreditTransactionList;
	}

	@Override
	public double getDiscountAmountART(long arTransactionID) throws ServerArchipelException {
		double discountAmount = 0d;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			double maxDiscountCahsAppl = AppServer.getFloatSettingValue("MAXDISCOUNTCASHAPPL").floatValue();
			// Unlike getDiscountAmount, this does not require the applied amount to be zero, so a
			// partly paid transaction still gets the full capped discount while before its due
			// date.
			String sqlStatement = "select case when ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100 > ? then ?" + "\n           else ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100"
					+ "\n           end" + "\n  from ARTRANSACTION ART, INVOICEHEADEREXTRAINFO IHE" + "\n where ART.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" + "\n   and IHE.PAYMENTTERMSDUEDATE > ?"
					+ "\n   and ART.ARTRANSACTION_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDate(i++, Date.valueOf(LocalDate.now()));
			stmt.setLong(i, arTransactionID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				discountAmount = rs.getDouble(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return discountAmount;
	}
}
