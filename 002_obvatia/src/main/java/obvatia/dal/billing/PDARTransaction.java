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
                long id4 = rs.getLong(4);
                // wasNull must be read straight after getLong(4), since getLong returns 0 for SQL
                // NULL; a transaction without a delivery customer keeps a null link instead of a
                // link with id 0.
                artransaction.setDelToCustomerLink( rs.wasNull() ? null : new CustomerLink( id4 ));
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
                // Reuses id4 for column 18; the wasNull check below refers to this read, not to
                // column 4.
                id4 = rs.getLong( 18 );

                if( rs.wasNull()) {
                    artransaction.setClientLink(null);
                } else {
                    artransaction.setClientLink( new ClientLink( id4 ));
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
}
