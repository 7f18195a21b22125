/*
 * Stores credit card transactions in the CREDITCARDTRANSACTION table and their refund links in
 * CREDITCARDTRANSACTIONREFUND, and reads transactions back joined with their AR transaction,
 * customer, currency, remit batch and web user. The constructor builds the insert, update, delete,
 * single-row select and lock statements; create and store bind an object into them through one
 * shared routine, and loadInfo fills an object from the single-row select. getCollection builds a
 * filtered list query from selection-criteria flags, and the other methods run targeted updates,
 * counts and lookups on the connection from Transaction.getConnection. The profile number is
 * encrypted by createOrStore and decrypted by both read paths, and each insert and update shown
 * stamps a system user ID and the current time.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.SelectionCriteria;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCreditCardTransaction extends PersistenceDelegate<CreditCardTransaction> implements IPDCreditCardTransaction
{
    /**
     * The SQL strings are built once per instance and stored in fields the PersistenceDelegate
     * base declares. Each string's placeholder and column order must match the binding order in
     * createOrStore and the read order in loadInfo, so any column change has to be made in both
     * places.
     */
    public PDCreditCardTransaction()
    {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        // LOCK_AND_GET_UPD_INFO selects the row FOR UPDATE, so under standard SQL semantics the
        // row stays locked until the surrounding transaction commits or rolls back.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Builds one list query from fixed joins plus optional filters taken from sc, then maps each
     * row into a CreditCardTransaction with its AR transaction, customer, currency, remit batch
     * and web user. The keys buID, unSettled, origin, originNotRefund, settled, cancelled and
     * inProgress are removed from sc as they are consumed, so the caller's criteria object is
     * changed, and getSQLWhere sees only the remaining conditions. A null sc gives every joined
     * row with no extra filter.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // orderBy records which status flag was applied last: -1 for none, 0 for unSettled, 1 for
        // inProgress, 2 for settled, 3 for cancelled. It chooses the extra select columns and the
        // ORDER BY clause, and the row loop uses it to decide which extra columns to read.
        int orderBy = -1;

        try
        {
            String sqlStatement = "";
            // The last select column is a scalar subquery giving the web user's login name, which
            // is NULL when A.WEBUSER_ID is null or matches no WEBUSER row.
            String sqlColumns = "select A.CREDITCARDTRANSACTION_ID, A.BUSINESSUNIT_ID, A.CREATIONDATE, \n      A.ORIGIN, A.INVOICEHEADER_ID, A.ARTRANSACTION_ID, \n      A.STATUS, A.LASTEXPORTTIMESTAMP, A.PROFILENUMBER, \n      A.MERCHANTID, A.REFUNDAMOUNT, A.ORIGINALTRANSACTION_ID, A.RETRYTRACE, \n      A.CARDBRAND, A.TXREFNUM, A.TXREFIDX, A.PROCSTATUS, A.RESPDATETIME, A.APPROVALSTATUS, A.RESPCODE, \n      A.AUTHORIZATIONCODE, A.PROCSTATUSMESSAGE, A.RESPCODEMESSAGE, \n       A.SYSTEMUSER_ID, A.TIMESTAMP, \n      AR.REMITIDENTIFICATION, AR.AMOUNT, AR.ARTRANSACTIONDATE, \n      AR.BILLTOCUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME,\n      CR.CURRENCY_ID, CR.CODE, CR.INVOICEAMOUNTDECIMALS, AR.TOTALAPPLIEDAMOUNT, \n      RB.REMITBATCH_ID, RB.BATCHNUMBER, RB.STATUS_ID, A.PROFILEPROCSTATUS, A.PROFILEPROCSTATUSMSG, A.AMOUNT  \n \t\t , A.WEBUSER_ID, (select W.LOGINNAME from WEBUSER W where W.WEBUSER_ID = A.WEBUSER_ID)\n";

            // ARTRANSACTION is inner-joined through the WHERE clause, while REMITBATCH is
            // outer-joined, so a transaction whose AR transaction has no remit batch still
            // appears, with null RB columns. CUSTOMER and CURRENCY are added after the ANSI join
            // text in sqlTables2.
            String sqlTables1 = "  from CREDITCARDTRANSACTION A, ARTRANSACTION AR" +
                " left outer join REMITBATCH RB " +
                " on RB.REMITBATCH_ID = AR.REMITBATCH_ID \n";
            String sqlTables2 = "     , CUSTOMER C, CURRENCY CR \n";

            // buID must arrive as a Long; any other type raises ClassCastException, which falls
            // into the catch below. It is removed from sc because it is not a plain column
            // condition: it expands into the business-unit subquery.
            long buID = -1;
            if (sc != null && sc.getConditionForField("buID") != null)
            {
                buID = ((Long)sc.getConditionForField("buID").value).longValue();
                sc.removeCondition( sc.getConditionForField("buID") );
            }

            // Only a positive buID adds the business-unit filter, and its value is concatenated
            // into the SQL text rather than bound. Example: buID 7 keeps customers whose default
            // business unit is 7 or who have a CUSTOMERACTIVITIES row with invoice business unit
            // 7.
            String sqlWhere = " where A.ARTRANSACTION_ID = AR.ARTRANSACTION_ID \n   AND AR.BILLTOCUSTOMER_LINK_ID = C.CUSTOMER_ID \n" +
                "    AND AR.CURRENCY_ID = CR.CURRENCY_ID \n" + ( buID > 0 ? "   AND (C.DEFAULTBUSINESSUNIT_ID = " + buID + " or \n" +
                "       C.CUSTOMER_ID IN \n" +
                "       (SELECT CUSTOMER_ID\n" +
                "           FROM CUSTOMERACTIVITIES CA \n" +
                "          WHERE CA.INVOICEBUSINESSUNIT_ID = " + buID +
                " )) \n " : "" );
            String sqlOrderBy = "";

            // Each status flag only needs to be present; its value is never read. Every flag
            // appends an ANDed status test, so combining flags narrows the result further.
            // unSettled keeps statuses 0 and 3, settled keeps 2 and 6, cancelled keeps 4 and 5,
            // and inProgress keeps 1.
            if ( sc != null && sc.getConditionForField("unSettled") != null)
            {
                sqlWhere += " and A.STATUS in (0,3) ";
                orderBy = 0;
                sc.removeCondition( sc.getConditionForField("unSettled") );
            }

            // origin must be an Integer, and its value is written straight into the IN list. For
            // example, origin 1 appends " and A.ORIGIN in ( 1 ) ".
            if ( sc != null && sc.getConditionForField("origin") != null)
            {
                sqlWhere += " and A.ORIGIN in ( " + ((Integer)sc.getConditionForField("origin").value).intValue()
                    + " ) ";
                sc.removeCondition( sc.getConditionForField("origin") );
            }

            // Drops rows whose ORIGIN equals 2 by appending a literal comparison; the flag's value
            // is not read.
            if ( sc != null && sc.getConditionForField("originNotRefund") != null)
            {
                sqlWhere += " and A.ORIGIN  <> " + 2;
                sc.removeCondition( sc.getConditionForField("originNotRefund") );
            }

            if ( sc != null && sc.getConditionForField("settled") != null)
            {
                sqlWhere += " and A.STATUS in (2, 6) ";
                sc.removeCondition( sc.getConditionForField("settled") );
                orderBy = 2;
            }

            if ( sc != null && sc.getConditionForField("cancelled") != null)
            {
                sqlWhere += " and A.STATUS in (4, 5) ";
                sc.removeCondition( sc.getConditionForField("cancelled") );
                orderBy = 3;
            }

            // inProgress is tested last, so if it is combined with any other status flag, orderBy
            // ends up as 1.
            if ( sc != null && sc.getConditionForField("inProgress") != null)
            {
                sqlWhere += " and A.STATUS = 1 ";
                sc.removeCondition( sc.getConditionForField("inProgress") );
                orderBy = 1;
            }

            // The unSettled listing adds an APPLIEDARTRANSACTION column. It is 'Y' when at least
            // one CASHAPPLICATION row with UNAPPLIED_YN = 'N' names this AR transaction as its
            // credit, otherwise 'N'. Rows are sorted by status descending, so status 3 comes
            // before status 0.
            if (orderBy == 0)
            {
                sqlColumns += " , CASE\n" +
                "             WHEN ((SELECT COUNT(CA.CASHAPPLICATION_ID)\n" +
                "                      FROM CASHAPPLICATION CA\n" +
                "                     WHERE CA.CREDITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                "                       AND CA.UNAPPLIED_YN = 'N') > 0) THEN\n" +
                "              'Y'\n" +
                "             ELSE\n" +
                "              'N'\n" +
                "       END APPLIEDARTRANSACTION \n ";
                sqlOrderBy = " order by A.STATUS desc,  A.CREATIONDATE asc, C.CUSTOMERNUMBER asc, RB.BATCHNUMBER asc ";
            }
            else if (orderBy == 1)
            {
                // The inProgress listing adds the remit batch's business unit, batch date and
                // total amount, and sorts by batch number.
                sqlColumns += ", RB.Businessunit_Id, RB.BATCHDATE, RB.TOTALAMOUNT ";
                sqlOrderBy = " order by RB.BATCHNUMBER ";
            }
            else if (orderBy == 2)
            {
                // The settled and cancelled listings both sort by AR transaction date and add no
                // columns.
                sqlOrderBy = " order by AR.ARTRANSACTIONDATE ";
            }
            else if (orderBy == 3)
            {
                sqlOrderBy = " order by AR.ARTRANSACTIONDATE ";
            }
            // getSQLWhere renders the conditions still in sc. Their placeholders are appended
            // after all the literal filters, so doBindVariables binds them as the statement's only
            // parameters; it is skipped when no condition remains.
            String sqlWhereSC = getSQLWhere (sc);
            if (sqlWhereSC != null) sqlWhere = sqlWhere.concat (" AND " + sqlWhereSC);
            sqlStatement = sqlColumns + sqlTables1 + sqlTables2 + sqlWhere + sqlOrderBy;
            stmt = con.prepareStatement (sqlStatement);
            if (sqlWhereSC != null) doBindVariables (stmt, sc);

            rs = stmt.executeQuery();
            // The fetch size serves only as an initial capacity for the list, which grows as rows
            // are added and stays empty when the query returns nothing.
            al = new ArrayList( rs.getFetchSize() );
            int index;
            while ( rs.next())
            {
                long id = rs.getLong(1);
                // index restarts at 1 for each row and is pre-incremented, so the first getter
                // reads column 2 and every getter below consumes exactly one select column in
                // select order. Any column added to sqlColumns must be read, or skipped with
                // ++index, at the same position.
                index = 1;
                CreditCardTransaction creditcardtransaction = new CreditCardTransaction(id);
                long businessUnitId = rs.getLong(++index);
                // wasNull refers to the getLong just before it. getLong returns 0 for SQL NULL,
                // and this check turns that case into a null reference instead of an object with
                // ID 0.
                if (rs.wasNull()) creditcardtransaction.setBusinessUnit(null);
                else creditcardtransaction.setBusinessUnit(new BusinessUnit (businessUnitId));
                creditcardtransaction.setCreationDate (rs.getDate( ++index ));
                creditcardtransaction.setOrigin (rs.getInt( ++index ));
                long invoiceHeaderId = rs.getLong(++index);
                if (rs.wasNull()) creditcardtransaction.setInvoiceHeader(null);
                else
                {
                    creditcardtransaction.setInvoiceHeader (new InvoiceHeader (invoiceHeaderId));
                    // Each row that has an invoice header triggers a further load through
                    // genericLoadInfo, so such rows cost an extra database round trip each.
                    genericLoadInfo (creditcardtransaction.getInvoiceHeader());
                }
                long artransactionId = rs.getLong(++index);
                if (rs.wasNull()) creditcardtransaction.setArtransaction(null);
                else creditcardtransaction.setArtransaction(new ARTransaction (artransactionId));
                creditcardtransaction.setStatus (rs.getInt( ++index ));
                creditcardtransaction.setLastExportTimestamp (rs.getTimestamp(++index));
                // PROFILENUMBER is stored encrypted by createOrStore and is decrypted here with
                // ABSCripto before it reaches the object.
                creditcardtransaction.setProfileNumber (ABSCripto.decryptPassword( rs.getString(++index) ));
                creditcardtransaction.setMerchantID (rs.getLong( ++index ));
                creditcardtransaction.setRefundAmount (rs.getDouble( ++index ));
                long originalTransactionId = rs.getLong(++index);
                if (rs.wasNull()) creditcardtransaction.setOriginalTransaction(null);
                else creditcardtransaction.setOriginalTransaction(new CreditCardTransaction (originalTransactionId));
                creditcardtransaction.setRetryTrace (rs.getLong( ++index ));
                creditcardtransaction.setCardBrand (rs.getString( ++index ));
                creditcardtransaction.setTxRefNum (rs.getString( ++index ));
                creditcardtransaction.setTxRefldx (rs.getInt( ++index ));
                creditcardtransaction.setProcStatus (rs.getString( ++index ));
                creditcardtransaction.setRespDateTime (rs.getTimestamp( ++index ));
                creditcardtransaction.setApprovalStatus (rs.getInt( ++index ));
                creditcardtransaction.setRespCode (rs.getString( ++index ));
                creditcardtransaction.setAuthorizationCode (rs.getString( ++index ));
                // Message columns are read as character streams and turned into strings by
                // getStrFromReader, matching the way createOrStore binds them as CLOB streams.
                creditcardtransaction.setProcStatusMessage (getStrFromReader (rs.getCharacterStream( ++index )));
                creditcardtransaction.setRespCodeMessage (getStrFromReader (rs.getCharacterStream( ++index )));
                creditcardtransaction.setSystemUserID (rs.getLong( ++index ));
                creditcardtransaction.setTimestamp (rs.getTimestamp( ++index ));

                // We need to load ARTRANSACTION and CUSTOMER pieces as well!
                creditcardtransaction.getArtransaction().setRemitIdentification(rs.getString( ++index ));
                creditcardtransaction.getArtransaction().setAmount(rs.getDouble( ++index ));
                creditcardtransaction.getArtransaction().setArtransactionDate (rs.getDate( ++index ));
                // The bill-to customer link is created from its link ID, then given the customer
                // number and name from the joined CUSTOMER row.
                creditcardtransaction.getArtransaction().setBillToCustomerLinK(new CustomerLink (rs.getLong( ++index )));
                creditcardtransaction.getArtransaction().getBillToCustomerLinK().setCustomerNumber (rs.getLong( ++index ));
                creditcardtransaction.getArtransaction().getBillToCustomerLinK().setName(rs.getString( ++index ));
                creditcardtransaction.getArtransaction().setCurrency(new Currency (rs.getLong( ++index )));
                creditcardtransaction.getArtransaction().getCurrency().setCode (rs.getString( ++index ));
                creditcardtransaction.getArtransaction().getCurrency().setInvoiceAmountDecimals (rs.getInt( ++index ));
                creditcardtransaction.getArtransaction().setTotalAppliedAmount (rs.getDouble( ++index ));

                // A null REMITBATCH_ID means the outer join found no batch. The batch number and
                // status columns are then skipped with two increments so the reads that follow
                // stay aligned.
                long remitBatch_id = rs.getLong(++index);
                if (!rs.wasNull())
                {
                    creditcardtransaction.getArtransaction().setRemitBatch (new RemitBatch (remitBatch_id));
                    creditcardtransaction.getArtransaction().getRemitBatch().setBatchNumber( rs.getLong( ++index ) );
                    creditcardtransaction.getArtransaction().getRemitBatch().setStatus(new Status (rs.getLong( ++index )));
                }
                else
                {
                    ++index;
                    ++index;
                }

                creditcardtransaction.setProfileProcStatus(rs.getString( ++index ));
                creditcardtransaction.setProfileProcStatusMsg (getStrFromReader (rs.getCharacterStream( ++index )));
                // A.AMOUNT is the credit card transaction's own payment amount, separate from the
                // AR transaction amount read earlier.
                creditcardtransaction.setAmount(rs.getDouble( ++index ));

                if( orderBy == 0 )
                {
                    creditcardtransaction.getArtransaction().setAppliedArtransaction( "Y".equalsIgnoreCase ( rs.getString( ++index ) ));
                }
                else if (orderBy == 1)
                {
                    // The extra remit batch columns exist only in the inProgress listing. When no
                    // batch was joined, three increments skip them to keep the later reads
                    // aligned.
                    if (creditcardtransaction.getArtransaction().getRemitBatch() != null)
                    {
                        creditcardtransaction.getArtransaction().getRemitBatch().setBusinessUnit( new BusinessUnit ( rs.getLong(++index) ) );
                        creditcardtransaction.getArtransaction().getRemitBatch().setBatchDate( rs.getDate( ++index ) );
                        creditcardtransaction.getArtransaction().getRemitBatch().setTotalAmount( rs.getDouble( ++index ) );
                    }
                    else
                    {
                        ++index;
                        ++index;
                        ++index;
                    }
                }

                // With no status-specific columns (orderBy -1, 2 or 3), WEBUSER_ID is column 42
                // and the login name is column 43. A null web user skips the login name column.
                long webUserID = rs.getLong(++index);
                if( !rs.wasNull() )
                {
                    creditcardtransaction.setWebUser( new WEBUser ( webUserID ) );
                    creditcardtransaction.getWebUser().setLoginName( rs.getString(++index) );
                }
                else
                    ++index;

                al.add(creditcardtransaction);
            }
        }
        catch ( Exception e )
        {
            // Any exception from building, executing or mapping the query is passed to
            // ExceptionHandlerServer.handle. al is still null at that point if the failure came
            // before the query returned.
            ExceptionHandlerServer.handle( e );
        }
        finally{ DbUtils.close(rs, stmt); }

        return al;
    }

    /**
     * Fills po from one row, binding po's ID as the only parameter and reading columns in the
     * order of getSQLSelectOneRecord's select list. That select outer-joins the AR transaction, so
     * the AR, customer and currency columns can all be null; they are read only when an AR
     * transaction ID was found. Related objects get ID-only references here, and loadDetails loads
     * some of them further.
     */
    @Override
    public void loadInfo (PreparedStatement stmt, CreditCardTransaction po) throws Exception
    {
        ResultSet rs = null;
        try
        {
            int index = 1;
            CreditCardTransaction creditcardtransaction = po;
            stmt.setLong (1, creditcardtransaction.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
            {
                // An empty result is reported as an SQLException carrying
                // ExceptionHandlerServer.NO_DATA_FOUND as its vendor code, so callers can tell a
                // missing row from other SQL errors.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Column 1 is the ID already held by po, so reading starts at column 2 and uses
            // post-increment.
            index = 2;
            long businessUnitId = rs.getLong(index++);
            if (rs.wasNull()) creditcardtransaction.setBusinessUnit(null);
            else creditcardtransaction.setBusinessUnit(new BusinessUnit (businessUnitId));
            creditcardtransaction.setCreationDate (rs.getDate( index++ ));
            creditcardtransaction.setOrigin (rs.getInt( index++ ));
            long invoiceHeaderId = rs.getLong(index++);
            if (rs.wasNull()) creditcardtransaction.setInvoiceHeader(null);
            else creditcardtransaction.setInvoiceHeader (new InvoiceHeader (invoiceHeaderId));
            long artransactionId = rs.getLong(index++);
            if (rs.wasNull()) creditcardtransaction.setArtransaction( null);
            else creditcardtransaction.setArtransaction(new ARTransaction (artransactionId ));
            creditcardtransaction.setStatus (rs.getInt( index++ ));
            creditcardtransaction.setLastExportTimestamp (rs.getTimestamp( index++ ));
            creditcardtransaction.setProfileNumber (ABSCripto.decryptPassword( rs.getString(index++) ));
            creditcardtransaction.setMerchantID (rs.getLong( index++ ));
            creditcardtransaction.setRefundAmount (rs.getDouble( index++ ));
            long originalTransactionId = rs.getLong(index++);
            if (rs.wasNull()) creditcardtransaction.setOriginalTransaction(null);
            else creditcardtransaction.setOriginalTransaction(new CreditCardTransaction (originalTransactionId));
            creditcardtransaction.setRetryTrace (rs.getLong( index++ ));
            creditcardtransaction.setCardBrand (rs.getString( index++ ));
            creditcardtransaction.setTxRefNum (rs.getString( index++ ));
            creditcardtransaction.setTxRefldx (rs.getInt( index++ ));
            creditcardtransaction.setProcStatus (rs.getString( index++ ));
            creditcardtransaction.setRespDateTime (rs.getTimestamp( index++ ));
            creditcardtransaction.setApprovalStatus (rs.getInt( index++ ));
            creditcardtransaction.setRespCode (rs.getString( index++ ));
            creditcardtransaction.setAuthorizationCode (rs.getString( index++ ));
            creditcardtransaction.setProcStatusMessage (getStrFromReader (rs.getCharacterStream( index++ )));
            creditcardtransaction.setRespCodeMessage (getStrFromReader (rs.getCharacterStream( index++ )));

            // In this select the profile status columns come before SYSTEMUSER_ID and TIMESTAMP,
            // unlike getCollection's select; each reader must follow its own query's column order.
            creditcardtransaction.setProfileProcStatus (rs.getString( index++ ));
            creditcardtransaction.setProfileProcStatusMsg (getStrFromReader (rs.getCharacterStream( index++ )));

            creditcardtransaction.setSystemUserID (rs.getLong( index++ ));
            creditcardtransaction.setTimestamp (rs.getTimestamp( index++ ));

            // Now let's load the ARTRANSACTION and the CUSTOMER pieces!
            if ((creditcardtransaction.getArtransaction()) != null)
            {
                creditcardtransaction.getArtransaction().setRemitIdentification(rs.getString( index++ ));
                creditcardtransaction.getArtransaction().setAmount(rs.getDouble( index++ ));
                // The AR transaction type and AR business unit are wrapped without a wasNull
                // check, so a NULL column yields an object with ID 0.
                long artTransactionTypeId = rs.getLong( index++ );
                creditcardtransaction.getArtransaction().setARTransactionType(new ARTransactionType (artTransactionTypeId));
                creditcardtransaction.getArtransaction().setDebitCredit(rs.getString( index++ ));
                creditcardtransaction.getArtransaction().setInvoiceNumber(rs.getLong( index++ ));
                long artBusinessUnitId = rs.getLong( index++ );
                creditcardtransaction.getArtransaction().setBusinessUnit(new BusinessUnit (artBusinessUnitId));
                creditcardtransaction.getArtransaction().setArtransactionDate (rs.getDate( index++ ));
                creditcardtransaction.getArtransaction().setBillToCustomerLinK(new CustomerLink (rs.getLong( index++ )));
                creditcardtransaction.getArtransaction().getBillToCustomerLinK().setCustomerNumber (rs.getLong( index++ ));
                creditcardtransaction.getArtransaction().getBillToCustomerLinK().setName(rs.getString( index++ ));
                creditcardtransaction.getArtransaction().setCurrency(new Currency (rs.getLong( index++ )));
                creditcardtransaction.getArtransaction().getCurrency().setCode( rs.getString( index++ ));
                creditcardtransaction.getArtransaction().getCurrency().setInvoiceAmountDecimals( rs.getInt( index++ ));

                // Only an ID reference to the remit batch is set here; loadDetails later fills the
                // batch through genericLoad.
                long remitBatchId = rs.getLong( index++ );
                if (rs.wasNull()) creditcardtransaction.getArtransaction().setRemitBatch(null);
                // This is a loadableDetail so we don't need to set up the real object
                else creditcardtransaction.getArtransaction().setRemitBatch( new RemitBatch (remitBatchId) );

                // Now ARBalance!
                long arBalanceId = rs.getLong( index++ );
                if (rs.wasNull()) creditcardtransaction.getArtransaction().setARBalance( null );
                else creditcardtransaction.getArtransaction().setARBalance( new ARBalance (arBalanceId) );
                // APPLIEDAMOUNT is computed in SQL as AR.AMOUNT minus AR.TOTALAPPLIEDAMOUNT. For
                // an amount of 100 with 30 applied, the AR transaction receives 70.
                creditcardtransaction.getArtransaction().setAppliedAmount(rs.getDouble( index++ ));

                // CreditCardTransaction's payment amount
                creditcardtransaction.setAmount(rs.getDouble( index++ ));

                // The payment amount and web user are read only inside this block, so a
                // transaction without an AR transaction keeps whatever values po held for them
                // before.
                long webUserID = rs.getLong( index++ );
                if( !rs.wasNull() )
                {
                    creditcardtransaction.setWebUser( new WEBUser( webUserID ) );
                    creditcardtransaction.getWebUser().setLoginName( rs.getString( index++ ) );
                }
                else
                    ++index;

            } // End if ((creditcardtransaction.getArtransaction()) != null)
        }
        finally
        {
            //Clean up resources
            DbUtils.close(rs);
        }
    }


    /**
     * Completes an object that already has its references. It loads the invoice header and then
     * that header's currency; the header must come first because the currency reference is taken
     * from it. It then loads the original transaction through loadInfo and the AR transaction's
     * remit batch through genericLoad. Each step runs only when its reference is present.
     */
    @Override
    public void loadDetails (CreditCardTransaction po) throws ServerArchipelException
    {
        CreditCardTransaction creditcardtransaction = po;
        if (creditcardtransaction.getInvoiceHeader() != null)
        {
            genericLoadInfo (creditcardtransaction.getInvoiceHeader());
            genericLoadInfo (creditcardtransaction.getInvoiceHeader().getCurrency());
        }
        if (creditcardtransaction.getOriginalTransaction() != null)
            loadInfo (creditcardtransaction.getOriginalTransaction());
        if ((creditcardtransaction.getArtransaction() != null) &&
            (creditcardtransaction.getArtransaction().getRemitBatch()!= null))
            genericLoad (creditcardtransaction.getArtransaction().getRemitBatch());
    }


    /**
     * Binds every column of po into the insert or the update statement and executes it. An insert
     * takes a new ID from getTableNextID and binds it first, so its 29 placeholders run from ID to
     * TIMESTAMP. An update starts at BUSINESSUNIT_ID in position 1, puts TIMESTAMP at 28 and binds
     * the ID last, at 29, for the WHERE clause. Returns the new ID for an insert and 0 for an
     * update.
     */
    public long createOrStore (PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
    {
        long id = 0 ;
        int index = 1 ;
        CreditCardTransaction creditcardtransaction = (CreditCardTransaction) po ;

        if (createOperation)
        {
            try
            {
                // Any failure to obtain the next ID surfaces as an SQLException carrying the
                // localized msgFail_to_get_nextID message.
                id = getTableNextID (Transaction.getConnection(), "CREDITCARDTRANSACTION");
            }
            catch (Exception ex)
            {
                throw new SQLException (getResourceBundle().getString ("msgFail_to_get_nextID")) ;
            }

            // The new ID is stored on po before the insert executes, so po carries that ID even if
            // executeUpdate then fails.
            creditcardtransaction.setID( id );
            stmt.setLong (1, creditcardtransaction.getID());
            index++;
        }
        // Each optional reference is bound as a NUMERIC SQL NULL when absent and as the referenced
        // object's ID otherwise; index advances once after either branch.
        if (creditcardtransaction.getBusinessUnit() == null) stmt.setNull (index, java.sql.Types.NUMERIC);
        else stmt.setLong (index, creditcardtransaction.getBusinessUnit().getID());
        index++;
        stmt.setDate (index++, creditcardtransaction.getCreationDate());
        stmt.setInt (index++, creditcardtransaction.getOrigin());
        if (creditcardtransaction.getInvoiceHeader() == null) stmt.setNull (index, java.sql.Types.NUMERIC);
        else stmt.setLong (index, creditcardtransaction.getInvoiceHeader().getID());
        index++;
        if (creditcardtransaction.getArtransaction() == null) stmt.setNull (index, java.sql.Types.NUMERIC);
        else stmt.setLong (index, creditcardtransaction.getArtransaction().getID());
        index++;
        stmt.setInt (index++, creditcardtransaction.getStatus());
        stmt.setTimestamp (index++, creditcardtransaction.getLastExportTimestamp());
        // The profile number is encrypted before binding, the counterpart of the decryption done
        // in loadInfo and getCollection.
        stmt.setString (index++, ABSCripto.encryptPassword( creditcardtransaction.getProfileNumber()) );
        stmt.setLong (index++, creditcardtransaction.getMerchantID());
        stmt.setDouble( index++, creditcardtransaction.getRefundAmount());
        if (creditcardtransaction.getOriginalTransaction() == null) stmt.setNull (index, java.sql.Types.NUMERIC);
        else stmt.setLong (index, creditcardtransaction.getOriginalTransaction().getID());
        index++;
        stmt.setLong (index++, creditcardtransaction.getID());
        stmt.setString (index++, creditcardtransaction.getCardBrand());
        stmt.setString (index++, creditcardtransaction.getTxRefNum());
        stmt.setInt (index++, creditcardtransaction.getTxRefldx());
        stmt.setString (index++, creditcardtransaction.getProcStatus());
        stmt.setTimestamp (index++, creditcardtransaction.getRespDateTime());
        stmt.setInt (index++, creditcardtransaction.getApprovalStatus());
        stmt.setString (index++, creditcardtransaction.getRespCode());
        stmt.setString (index++, creditcardtransaction.getAuthorizationCode());
        // CLOB message columns are bound as character streams whose length is the string's length;
        // a null message is bound as a NULL CLOB.
        if (creditcardtransaction.getProcStatusMessage() != null) stmt.setCharacterStream (index++,
            new StringReader (creditcardtransaction.getProcStatusMessage()), creditcardtransaction.getProcStatusMessage().length());
        else stmt.setNull(index++, java.sql.Types.CLOB);
        if (creditcardtransaction.getRespCodeMessage() != null) stmt.setCharacterStream (index++,
            new StringReader (creditcardtransaction.getRespCodeMessage()), creditcardtransaction.getRespCodeMessage().length());
        else stmt.setNull(index++, java.sql.Types.CLOB);
        stmt.setString(index++, creditcardtransaction.getProfileProcStatus());
        if (creditcardtransaction.getProfileProcStatusMsg() != null) stmt.setCharacterStream (index++,
            new StringReader (creditcardtransaction.getProfileProcStatusMsg()), creditcardtransaction.getProfileProcStatusMsg().length());
        else stmt.setNull(index++, java.sql.Types.CLOB);
        stmt.setDouble(index++, creditcardtransaction.getAmount());
        if( creditcardtransaction.getWebUser() != null )
            stmt.setLong(index++, creditcardtransaction.getWebUser().getID());
        else
            stmt.setNull (index++, java.sql.Types.NUMERIC);
        // SYSTEMUSER_ID comes from the caller, but TIMESTAMP is always the server's current time,
        // so every insert or store restamps the row.
        stmt.setLong (index++, sysUserID);
        stmt.setTimestamp (index++,  new java.sql.Timestamp( System.currentTimeMillis() ) );
        if (!createOperation) stmt.setLong (index++, po.getID());
        int rows = stmt.executeUpdate () ;
        // An update that matches no row raises NO_DATA_FOUND; the row count of an insert is not
        // checked.
        if (!createOperation && (rows == 0))
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return (id) ;
    }

    /**
     * Runs createOrStore in insert mode and returns the ID it allocated.
     */
    @Override
    public long create(PreparedStatement stmt, CreditCardTransaction po, long sysUserID) throws Exception
    {
        return createOrStore (stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, CreditCardTransaction po, long sysUserID) throws Exception
    {
        createOrStore (stmt, po, sysUserID, false);
    }


    private static String getSQLSelectAll()
    {
        return "select A.CREDITCARDTRANSACTION_ID, A.BUSINESSUNIT_ID, A.CREATIONDATE," +
        "      A.ORIGIN, A.INVOICEHEADER_ID, A.ARTRANSACTION_ID, " +
        "      A.STATUS, A.LASTEXPORTTIMESTAMP, A.PROFILENUMBER, " +
        "      A.MERCHANTID, A.REFUNDAMOUNT, A.ORIGINALTRANSACTION_ID, A.RETRYTRACE," +
        "      A.CARDBRAND, A.TXREFNUM, A.TXREFIDX, A.PROCSTATUS, A.RESPDATETIME, A.APPROVALSTATUS, A.RESPCODE, " +
        "      A.AUTHORIZATIONCODE, A.PROCSTATUSMESSAGE, A.RESPCODEMESSAGE, " +
                "A.PROFILEPROCSTATUS, A.PROFILEPROCSTATUSMSG, " +
        "       A.SYSTEMUSER_ID, A.TIMESTAMP " +
        "  from CREDITCARDTRANSACTION A  where 0 = 0 " ;
    }

    /**
     * This method returns the SQL string of the enhanced select
     * @return String
     */
    private static String getSQLSelectOneRecord()
    {
        // The AR transaction, customer and currency are joined as one parenthesized group that is
        // outer-joined to A. A transaction with no AR transaction therefore still returns one row,
        // with those columns null. The single placeholder is the transaction ID.
        return "select A.CREDITCARDTRANSACTION_ID, A.BUSINESSUNIT_ID, A.CREATIONDATE," +
        "      A.ORIGIN, A.INVOICEHEADER_ID, A.ARTRANSACTION_ID, " +
        "      A.STATUS, A.LASTEXPORTTIMESTAMP, A.PROFILENUMBER, " +
        "      A.MERCHANTID, A.REFUNDAMOUNT, A.ORIGINALTRANSACTION_ID, A.RETRYTRACE," +
        "      A.CARDBRAND, A.TXREFNUM, A.TXREFIDX, A.PROCSTATUS, A.RESPDATETIME, A.APPROVALSTATUS, A.RESPCODE, " +
        "      A.AUTHORIZATIONCODE, A.PROCSTATUSMESSAGE, A.RESPCODEMESSAGE, " +
                "A.PROFILEPROCSTATUS, A.PROFILEPROCSTATUSMSG, " +
        "      A.SYSTEMUSER_ID, A.TIMESTAMP," +
        "      AR.REMITIDENTIFICATION, AR.AMOUNT, AR.ARTRANSACTIONTYPE_ID, " +
            "AR.DEBITCREDIT, AR.INVOICENUMBER, AR.BUSINESSUNIT_ID, AR.ARTRANSACTIONDATE, " +
        "      AR.BILLTOCUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME," +
        "      CR.CURRENCY_ID, CR.CODE, CR.INVOICEAMOUNTDECIMALS, AR.REMITBATCH_ID, AR.ARBALANCE_ID, " +
        "        (AR.AMOUNT-AR.TOTALAPPLIEDAMOUNT) APPLIEDAMOUNT, \t\t\t A.AMOUNT  \t\t , A.WEBUSER_ID, " +
                "(select W.LOGINNAME from WEBUSER W where W.WEBUSER_ID = A.WEBUSER_ID) " +
        "  from CREDITCARDTRANSACTION A " +
        "left outer join (ARTRANSACTION AR " +
        "join CUSTOMER C on AR.BILLTOCUSTOMER_LINK_ID = C.CUSTOMER_ID " +
        " join CURRENCY CR on AR.CURRENCY_ID = CR.CURRENCY_ID ) " +
        " on A.ARTRANSACTION_ID = AR.ARTRANSACTION_ID " +
        " where CREDITCARDTRANSACTION_ID = ? " ;
    }

    /**
     * This method returns the SQL string of the table creditcardtransaction insertion
     * @return String
     */
    private static String getSQLInsert()
    {
        // getParams(29) supplies one placeholder per listed column. The count must change whenever
        // a column is added or removed, and createOrStore must bind the columns in exactly this
        // order.
        return "insert into CREDITCARDTRANSACTION ( CREDITCARDTRANSACTION_ID, BUSINESSUNIT_ID, " +
        "CREATIONDATE, ORIGIN, INVOICEHEADER_ID, ARTRANSACTION_ID, " +
        " STATUS, LASTEXPORTTIMESTAMP, PROFILENUMBER, " +
        " MERCHANTID, REFUNDAMOUNT, ORIGINALTRANSACTION_ID, RETRYTRACE, " +
        "CARDBRAND, TXREFNUM, TXREFIDX, PROCSTATUS, RESPDATETIME, APPROVALSTATUS, RESPCODE, " +
        " AUTHORIZATIONCODE, PROCSTATUSMESSAGE, RESPCODEMESSAGE, " +
                "PROFILEPROCSTATUS, PROFILEPROCSTATUSMSG, " +
            "AMOUNT, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams (29) + " )" ;
    }
    /**
     * This method returns the SQL string of the table creditcardtransaction update
     * @return String
     */
    private static String getSQLUpdate()
    {
        // Lists the same columns as the insert except the ID, which moves to the WHERE clause as
        // the 29th parameter.
        return "update CREDITCARDTRANSACTION set " +
        " BUSINESSUNIT_ID = ?, CREATIONDATE = ?, " +
        " ORIGIN = ?, INVOICEHEADER_ID = ?, ARTRANSACTION_ID = ?, " +
        "  STATUS = ?, LASTEXPORTTIMESTAMP = ?, PROFILENUMBER = ?, " +
        "  MERCHANTID = ?, REFUNDAMOUNT = ?, ORIGINALTRANSACTION_ID = ?, RETRYTRACE = ?, " +
        " CARDBRAND = ?, TXREFNUM = ?, TXREFIDX = ?, PROCSTATUS = ?, RESPDATETIME = ?, APPROVALSTATUS = ?, RESPCODE = ?, " +
        " AUTHORIZATIONCODE = ?, PROCSTATUSMESSAGE = ?, RESPCODEMESSAGE = ?, " +
                "PROFILEPROCSTATUS = ?, PROFILEPROCSTATUSMSG = ?, " +
            " AMOUNT = ?, WEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where CREDITCARDTRANSACTION_ID = ? " ;
    }

    /**
     * This method returns the SQL string of the table creditcardtransaction deletion
     * @return String
     */
    private static String getSQLDelete()
    {
        return "delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ? " ;
    }
    /**
     * This method returns the SQL string of the select for concurrence verification and logging
     * @return String
     */
    private static String getLockAndGetUpdateInfo()
    {
        return "select SYSTEMUSER_ID, TIMESTAMP from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ? for update " ;
    }
    /**
     * This method returns a clause of SQL's where relating a property with field of the collection
     * @param property String
     * @return String
     */
    @Override
    public String getDBColumnByProperty( String property )
    {
        // Maps sort and filter property names to qualified columns using the aliases A, AR, C and
        // RB from getCollection's query. RB exists only in that query. An unknown property throws
        // IllegalArgumentException, and a null property throws NullPointerException from equals.
        if( property.equals( "businessUnit" ) )
        {
            return "A.BUSINESSUNIT_ID";
        }
        else if( property.equals( "creationDate" ) )
        {
            return "A.CREATIONDATE";
        }
        else if( property.equals( "origin" ) )
        {
            return "A.ORIGIN";
        }
        else if( property.equals( "transactiondate" ) )
        {
            return "AR.ARTRANSACTIONDATE";
        }
        else if( property.equals( "customer" ) )
        {
            return "AR.BILLTOCUSTOMER_LINK_ID";
        }
        else if( property.equals( "customerNumber" ) )
        {
            return "C.CUSTOMERNUMBER";
        }
        else if( property.equals( "batchNumber" ) )
        {
            return "RB.BATCHNUMBER";
        }
        else
            throw new IllegalArgumentException ("Wrong property : " + property );
    }

    /**
     * Each shorter overload passes null texts and a zero refund to the five-argument version,
     * which leaves those columns unchanged.
     */
    @Override
    public void updateCreditCardTransactionStatus( long creditcardtrans_id, int status) throws ServerArchipelException
    {
        updateCreditCardTransactionStatus(creditcardtrans_id, status, null, null, 0 );
    }

    @Override
    public void updateCreditCardTransactionStatus( long creditcardtrans_id, int status, double refundAmount) throws ServerArchipelException
    {
        updateCreditCardTransactionStatus(creditcardtrans_id, status, null, null, refundAmount );
    }

    @Override
    public void updateCreditCardTransactionStatus( long creditcardtrans_id, int status, String procStatus, String procStatusMessage) throws ServerArchipelException
    {
        updateCreditCardTransactionStatus(creditcardtrans_id, status, procStatus, procStatusMessage, 0 );
    }

    @Override
    public void updateCreditCardTransactionStatus( long creditcardtrans_id, int status, String procStatus, String procStatusMessage, double refundAmount) throws ServerArchipelException
    {
        Connection con = Transaction
        .getConnection();
        PreparedStatement stmt = null;
        
        try
        {
            // Builds the SET list dynamically. procStatus and procStatusMessage are set only when
            // non-null, and refundamount only when non-zero, so passing null or 0 keeps the stored
            // value. Example: status 2, procStatus "A", a null message and refund 0 give "set
            // status = ?, procStatus = ?, systemuser_id = ?, timestamp = ?" plus the ID, five
            // parameters in all.
            String sqlStatement = (new StringBuilder("update creditcardtransaction\n"))
            .append("   set status = ?,")
            .append(procStatus != null ? " procStatus = ?, " : " ")
            .append(procStatusMessage != null ? " procStatusMessage = ?, " : " ")
            .append(refundAmount != 0 ? " refundamount = ?, " : " ")
            .append(" systemuser_id = ?, ")
            .append("timestamp = ?")
            .append(" where creditcardtransaction_id = ? ")
            .toString();
            
            stmt = con.prepareStatement(sqlStatement);
            
            // idx advances under exactly the conditions used to build the SQL, which keeps
            // placeholders and bindings in step; changing one condition requires changing the
            // other.
            int idx = 1;
            
            stmt.setInt(idx++, status);
            
            if (procStatus != null) 
            	stmt.setString(idx++, procStatus);
            
            if (procStatusMessage != null) 
            	stmt.setCharacterStream(idx++, new StringReader(procStatusMessage), procStatusMessage.length());
            
            if (refundAmount != 0) 
            	stmt.setDouble(idx++, refundAmount);
            
            // The system user comes from getSysUserID, not from a parameter. The update count is
            // not checked, so an unknown ID changes nothing and raises no error.
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, creditcardtrans_id);
            stmt.executeUpdate();
        }
        catch (Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( stmt );
        }
    }
    
    /**
     * orderID is matched against CREDITCARDTRANSACTION_ID. Returns null when no such row exists;
     * otherwise it creates the transaction with that ID and runs the full load on it.
     */
    @Override
    public CreditCardTransaction existCreditCardTransaction (long orderID) throws ServerArchipelException
    {
        CreditCardTransaction creditcardTrans = null;
        Connection con = Transaction
        .getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement =   " select creditcardtransaction_id from creditcardtransaction cct where cct.creditcardtransaction_id = ? ";
            stmt = con.prepareStatement (sqlStatement );
            stmt.setLong(1, orderID);
            rs = stmt.executeQuery();
            if ( rs.next() )
            {
                long id = rs.getLong(1);
                if( !rs.wasNull() )
                {
                    creditcardTrans = new CreditCardTransaction( id );
                    load( creditcardTrans );
                }
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally{ DbUtils.close(rs, stmt ); }

        return creditcardTrans;
    }
    
	/**
	 * Overwrites the processor response fields of one transaction with a fixed update of 16
	 * parameters: 13 values, the system user, the current time and the ID. Unlike
	 * updateCreditCardTransactionStatus, every listed column is written, so a null message clears
	 * its CLOB column.
	 */
	@Override
	public void updateCreditCardTransactionInfo (long creditcardtrans_id, int status, String cardBrand, String txRefNum, int txRefIdx, String procStatus,
    Timestamp respDateTime, int approvalStatus, String respCode, String authorizationCode,
    String procStatusMessage, String respCodeMessage, String profileProcStatus, String profileProcStatusMsg) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement = "update creditcardtransaction cct\n" +
            "   set cct.status            = ?,\n" +
            "       cct.cardbrand         = ?,\n" +
            "       cct.txrefnum          = ?,\n" +
            "       cct.txrefidx          = ?,\n" +
            "       cct.procstatus        = ?,\n" +
            "       cct.respdatetime      = ?,\n" +
            "       cct.approvalstatus    = ?,\n" +
            "       cct.respcode          = ?,\n" +
            "       cct.authorizationcode = ?,\n" +
            "       cct.procstatusmessage  = ?,\n" +
            "       cct.respcodemessage   = ?\n," +
                    "        cct.profileprocstatus   = ?, \n" +
                    "       cct.profileprocstatusmsg   = ?, \n" +
                    "       systemuser_id = ?, timestamp = ? " +
            " where creditcardtransaction_id = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, status);
            stmt.setString(2, cardBrand);
            stmt.setString(3, txRefNum);
            stmt.setInt(4, txRefIdx);
            stmt.setString( 5, procStatus );
            stmt.setTimestamp( 6, respDateTime );
            stmt.setInt( 7, approvalStatus );
            stmt.setString( 8, respCode );
            stmt.setString( 9, authorizationCode );
            if (procStatusMessage != null)
                stmt.setCharacterStream(10, new StringReader (procStatusMessage), procStatusMessage.length() );
            else
                stmt.setNull( 10, java.sql.Types.CLOB );
            
            if (respCodeMessage != null)
                stmt.setCharacterStream( 11, new StringReader (respCodeMessage), respCodeMessage.length() );
            else
                stmt.setNull( 11, java.sql.Types.CLOB );

            stmt.setString( 12, profileProcStatus );
            if( profileProcStatusMsg != null )
                stmt.setCharacterStream(13, new StringReader( profileProcStatusMsg ), profileProcStatusMsg.length() );
            else
                stmt.setNull( 13, java.sql.Types.CLOB );
            stmt.setLong(14, getSysUserID());

            stmt.setTimestamp (15, new java.sql.Timestamp( System.currentTimeMillis() ) );

            stmt.setLong( 16, creditcardtrans_id );

            stmt.executeUpdate();
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            // The statement close is wrapped as well, so a failure while closing is also passed to
            // ExceptionHandlerServer.handle.
            try
            {
                DbUtils.close( stmt );
            }
            catch ( Exception e )
            {
                ExceptionHandlerServer.handle( e );
            }
        }
    }
    
    /**
     * Returns the status-1 transactions whose AR transaction belongs to the given remit batch.
     * Each holds only its own ID and a reference to its AR transaction ID. al is created once the
     * query has executed, so it is an empty list when nothing matches.
     */
    @Override
    public ArrayList getCollectionForRemitBatch (long remitbatch_id) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            String sqlStatement = "select cct.creditcardtransaction_id, art.artransaction_id\n" +
            "  from creditcardtransaction cct, artransaction art\n" +
            " where cct.artransaction_id = art.artransaction_id\n" +
            "   and art.remitbatch_id = ?\n" +
            "   and cct.status = 1";
            stmt = con.prepareStatement (sqlStatement);
            stmt.setLong(1, remitbatch_id);
            rs = stmt.executeQuery();
            al = new ArrayList();
            CreditCardTransaction cct = null;
            while (rs.next())
            {
                long id = rs.getLong(1);
                cct = new CreditCardTransaction (id);
                cct.setArtransaction (new ARTransaction (rs.getLong( 2 )));
                al.add (cct);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle (e);
        }
        finally
        {
            DbUtils.close (rs, stmt);
        }
        return al;
    }
    
    /**
     * Lists one business unit's transactions with status 0 or 3, both bound as parameters,
     * together with their AR transaction's remit batch when one exists.
     */
    @Override
    public ArrayList getCollectionOfNewCCTForBU (long bu_id) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        CreditCardTransaction cct = null;
        try
        {
            String sqlStatement = "select cct.creditcardtransaction_id, art.remitbatch_id, rb.batchnumber, rb.batchdate\n" +
            "  from creditcardtransaction cct, \n" +
            "       artransaction art left outer join remitbatch rb on rb.remitbatch_id = art.remitbatch_id\n" +
            " where cct.status in (?, ?)\n" +
            "   and cct.businessunit_id = ?\n" +
            "   and cct.artransaction_id = art.artransaction_id \n" ;
            stmt = con.prepareStatement (sqlStatement );
            int i = 1;
            stmt.setInt( i++, 0 );
            stmt.setInt( i++, 3 );
            stmt.setLong( i++, bu_id );
            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next())
            {
                cct = new CreditCardTransaction (rs.getLong(1));
                // Each row gets a new ARTransaction without an ID. It carries only the remit batch
                // with its number and date, or a null batch when REMITBATCH_ID is null.
                long id = rs.getLong( 2 );
                if( !rs.wasNull() )
                {
                    cct.setArtransaction( new ARTransaction() );
                    cct.getArtransaction().setRemitBatch( new RemitBatch( id ) );
                    cct.getArtransaction().getRemitBatch().setBatchNumber( rs.getLong( 3 ) );
                    cct.getArtransaction().getRemitBatch().setBatchDate( rs.getDate( 4 ) );
                }
                else
                {
                    cct.setArtransaction( new ARTransaction() );
                    cct.getArtransaction().setRemitBatch( null );
                }
                al.add (cct);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle (e);
        }
        finally
        {
            DbUtils.close (rs, stmt);
        }
        return al;
    }

    /**
     * Counts the status-0 transactions whose AR transaction is in the remit batch. A COUNT without
     * GROUP BY returns exactly one row, so the value stays -1 only when no row was read, which
     * happens only if the query fails.
     */
    @Override
    public long getNumberOfNewCCTInARemitBatch (long remitbatch_id) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long noOfCCT = -1;
        try
        {
            String sqlStatement =
                "select count(cct.creditcardtransaction_id) \n" +
                "  from creditcardtransaction cct, artransaction art \n" +
                " where cct.status = 0 \n" +
                "   and cct.artransaction_id = art.artransaction_id \n" +
                "   and art.remitbatch_id = ? \n" ;
            stmt = con.prepareStatement (sqlStatement);
            stmt.setLong(1, remitbatch_id);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                noOfCCT = rs.getLong (1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle (e);
        }
        finally
        {
            DbUtils.close (rs, stmt);
        }
        return noOfCCT;
    }

    /**
     * Records that AR transaction arTransactionID is linked to credit card transaction parentID by
     * inserting a row into CREDITCARDTRANSACTIONREFUND, stamped with the current system user and
     * time. getAllPartialRefundARTransaction reads these rows back.
     */
    @Override
    public void insertPartialRefundARTransaction (long arTransactionID, long parentID) throws ServerArchipelException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            conn = Transaction.getConnection();
            
            // Inserts into the junction table that relates
            // a parent transaction with its refunds
            long sysUserID = getSysUserID();
            stmt = conn.prepareStatement("insert into " +
                    "CREDITCARDTRANSACTIONREFUND " +
                    "(CREDITCARDTRANSACTION_ID, ARTRANSACTION_ID, " +
                    "SYSTEMUSER_ID, TIMESTAMP) " +
                    "values (" + getParams (4) + ")");
            
            // Parameter 1 is the parent CREDITCARDTRANSACTION_ID and parameter 2 the linked
            // ARTRANSACTION_ID, following the column list above.
            stmt.setLong(1, parentID);
            stmt.setLong(2, arTransactionID);
            stmt.setLong(3, sysUserID);
            stmt.setTimestamp (4, new java.sql.Timestamp(System.currentTimeMillis()));
            
            stmt.execute();
            
            stmt.close();
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
    
    /**
     * Returns the AR transactions linked to parentID through CREDITCARDTRANSACTIONREFUND, each
     * holding only its ID and amount. The list is created before the query runs, so it is empty
     * rather than null when there are no links, or when the query fails and handle returns.
     */
    @Override
    public ArrayList getAllPartialRefundARTransaction(long parentID) throws ServerArchipelException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ARTransaction art;
        ArrayList transactions = new ArrayList();
        
        try
        {
            conn = Transaction.getConnection();
            
            // Select all junction table CCTransaction - Refund
            // where parentID matches the given parentID
            stmt = conn.prepareStatement("select CCTR.ARTRANSACTION_ID, " +
                    "ART.AMOUNT " +
                    " from CREDITCARDTRANSACTIONREFUND CCTR, ARTRANSACTION ART " +
                    " where CCTR.ARTRANSACTION_ID = ART.ARTRANSACTION_ID " +
                    "       and CCTR.CREDITCARDTRANSACTION_ID = ?");
            
            stmt.setLong(1, parentID);
            rs = stmt.executeQuery();
            
            while(rs.next())
            {
                art = new ARTransaction(rs.getLong(1));
                art.setAmount(rs.getDouble(2));
                transactions.add(art);
            }
            
            stmt.close();
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
        
        return transactions;
    }
    
    /**
     * Returns false when at least one transaction of the remit batch has a status other than 0 and
     * 3. It returns true when every linked transaction has status 0 or 3, or when the batch has
     * none. Example: a batch holding statuses 0 and 1 gives false.
     */
    @Override
    public boolean existsCollectionForRemitBatch(long remitbatch_id) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // exists starts as true, so it stays true whenever the query returns no row.
        boolean exists = true;
        
        try
        {
            String sqlStatement = "SELECT 1 " +
            "  FROM CREDITCARDTRANSACTION CCT, ARTRANSACTION ART " +
            " WHERE CCT.ARTRANSACTION_ID = ART.ARTRANSACTION_ID " +
            "   AND ART.REMITBATCH_ID = ? " +
            "   AND CCT.STATUS <> ? " +
            "   AND CCT.STATUS <> ? ";
            stmt = con.prepareStatement (sqlStatement);
            stmt.setLong(1, remitbatch_id);
            // Statuses 0 and 3 are bound as parameters; they are the same pair that
            // getCollectionOfNewCCTForBU selects and the unSettled filter uses.
            stmt.setInt(2, 0);
            stmt.setInt(3, 3);
            rs = stmt.executeQuery();
            
            if(rs.next())
            {
                exists = false;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle (e);
        }
        finally
        {
            DbUtils.close (rs, stmt);
        }
        
        return exists;
    }
}
