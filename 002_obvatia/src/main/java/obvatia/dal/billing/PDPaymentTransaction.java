/*
 * Maps payment transactions between PaymentTransaction objects and the PAYMENTTRANSACTION table,
 * as a Spring repository built on PersistenceDelegate. The constructor fixes the insert, update,
 * delete, single-row load and row-lock SQL from static builders, and create and store both bind
 * their values through createOrStore in the table's column order. loadInfo fills one object from a
 * select joined with CUSTOMER_LINK, while the two getCollection variants build lists, the second
 * one joining currency, business unit and customer link and filtering by status flags and the
 * user's business units. Every reader turns a null foreign key into a null reference and any other
 * value into an object that carries only its ID.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.bl.customer.Currency;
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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate Class for payment transactions.
 * 
*/
@Repository
public final class PDPaymentTransaction extends PersistenceDelegate<PaymentTransaction> implements IPDPaymentTransaction 
{

    public PDPaymentTransaction()
    {
        super();

        // The statements are built once per instance. The column order in each builder must stay
        // in step with the positions that createOrStore and loadInfo bind and read, or values land
        // in the wrong columns.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    
    /**
     *  Generic select. Extract the records matching the criteria, and creates a <code>PO</code> object for each one.
     *  @return the collections of the retrieved objects.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) 
        throws ServerArchipelException 
    {
        // The connection comes from the Transaction helper and is not closed here. Only the result
        // set and statement are released in the finally block.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = null;

        try 
        {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);

            // getSQLSelectAll ends in "where 0=0", so any criteria can always be appended with a
            // leading " AND " and still form valid SQL.
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(
                    new StringBuilder(" AND ").append(sqlWhere).toString());

            stmt = con.prepareStatement(sqlStatement);

            // Variables are bound only when getSQLWhere produced a clause, because the base select
            // has no placeholders of its own.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);

            rs = stmt.executeQuery();

            // getFetchSize is only used as the starting capacity of the list. A driver that
            // reports 0 still gives a working empty list that grows as rows are added.
            list = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) 
            {
                // Column 1 is the ID. The other fields are read by pre-incrementing index from 1,
                // so ORIGIN is column 2 and TIMESTAMP is column 20, matching the order in
                // getSQLSelectAll.
                long id = rs.getLong(1);
                int index = 1;
                PaymentTransaction paymentTransaction = new PaymentTransaction(id);
                paymentTransaction.setOrigin(rs.getString(++index));
                paymentTransaction.setLockBoxNumber(rs.getLong(++index));
                paymentTransaction.setPaymentDate(rs.getDate(++index));
                paymentTransaction.setBatchNumber(rs.getLong(++index));
                paymentTransaction.setAmount(rs.getDouble(++index));
                long currencyID = rs.getLong(++index);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing currency
                // apart from an ID of 0. The same check guards each of the other foreign keys.
                if (rs.wasNull())
                    paymentTransaction.setCurrency(null);
                else paymentTransaction.setCurrency(new Currency(currencyID));
                paymentTransaction.setMicrNumber(rs.getString(++index));
                long customerLinkID = rs.getLong(++index);
                if (rs.wasNull())
                    paymentTransaction.setCustomerLink(null);
                else paymentTransaction.setCustomerLink(new CustomerLink(customerLinkID));
                long businessUnitID = rs.getLong(++index);
                if (rs.wasNull())
                    paymentTransaction.setBusinessUnit(null);
                else paymentTransaction.setBusinessUnit(new BusinessUnit(businessUnitID));
                paymentTransaction.setReference(rs.getString(++index));
                paymentTransaction.setPaymenttype(rs.getInt(++index));
                paymentTransaction.setStatus(rs.getInt(++index));
                paymentTransaction.setMessageNumber(rs.getInt(++index));
                // The import and processing timestamps are read here with getTimestamp, as the
                // other readers do for the same columns.
                Timestamp importTimestampValue = rs.getTimestamp(++index);
                if (rs.wasNull())
                    paymentTransaction.setImportTimestamp(null);
                else paymentTransaction.setImportTimestamp(importTimestampValue);
                Timestamp processingTimestampValue = rs.getTimestamp(++index);
                if (rs.wasNull())
                    paymentTransaction.setProcessingTimestamp(null);
                else paymentTransaction.setProcessingTimestamp(processingTimestampValue);
                paymentTransaction.setProcessingUser(rs.getLong(++index));
                long artransactionID = rs.getLong(++index);
                if (rs.wasNull())
                    paymentTransaction.setArtransaction(null);
                else paymentTransaction.setArtransaction(new ARTransaction(artransactionID));
                paymentTransaction.setSystemUserID(rs.getLong(++index));
                paymentTransaction.setTimestamp(rs.getTimestamp(++index));

                list.add(paymentTransaction);
            }
            return list;
        } 
        catch (Exception e) 
        {
            // After ExceptionHandlerServer.handle returns, the method returns whatever list holds:
            // null if the failure came before the query ran, or the rows built so far if it failed
            // mid-loop.
            ExceptionHandlerServer.handle(e);
            return list;
        } 
        finally 
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Unlike the first variant, this one joins currency, business unit and customer link so that
     * their code, description, number and name come back in the same row. It also narrows the rows
     * by the four status flags.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc, 
                                    boolean isNew, 
                                    boolean isCorrected, 
                                    boolean isError, 
                                    boolean isProcessed) 
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = null;

        try 
        {
            String sqlStatement = "select PAYMENTTRANSACTION_ID, ORIGIN, LOCKBOXNUMBER, "
                + "PAYMENTDATE, BATCHNUMBER, AMOUNT, PAYMENTTRANSACTION.CURRENCY_ID, MICRNUMBER, "
                + "PAYMENTTRANSACTION.CUSTOMER_LINK_ID, PAYMENTTRANSACTION.BUSINESSUNIT_ID, REFERENCE, " 
                + "PAYMENTTYPE, STATUS, MESSAGENUMBER, IMPORTTIMESTAMP, PROCESSINGTIMESTAMP, "
                + "PROCESSINGUSER_ID, ARTRANSACTION_ID, PAYMENTTRANSACTION.SYSTEMUSER_ID, PAYMENTTRANSACTION.TIMESTAMP, " 
                + " C.CODE, C.DESCRIPTION, "
                + "BU.CODE, BU.DESCRIPTION, "
                + " CL.CUSTOMERNUMBER, CL.NAME "
                + "from PAYMENTTRANSACTION  "
                + "  LEFT OUTER JOIN CURRENCY C ON C.CURRENCY_ID = PAYMENTTRANSACTION.CURRENCY_ID "
                + "  LEFT OUTER JOIN BUSINESSUNIT BU ON BU.BUSINESSUNIT_ID = PAYMENTTRANSACTION.BUSINESSUNIT_ID "
                + "  LEFT OUTER JOIN CUSTOMER_LINK CL ON CL.CUSTOMER_LINK_ID = PAYMENTTRANSACTION.CUSTOMER_LINK_ID "
                + "where 0=0";

            // The flag "or" records whether any status term has been added yet, so " OR " is
            // placed only between terms. For example, isNew and isError give "STATUS = 0 OR STATUS
            // = 2".
            boolean or = false;
            // Prepare the "OR" filter according to which status is checked ...
            String includeStatus = "";
            if (isNew)
            {
                includeStatus += "STATUS = 0";
                or = true;
            }
            if (isCorrected)
            {
                if (or)
                    includeStatus += " OR ";
                else or = true;
                includeStatus += "STATUS = 1";
            }
            if (isError)
            {
                if (or)
                    includeStatus += " OR ";
                else or = true;
                includeStatus += "STATUS = 2";
            }
            if (isProcessed)
            {
                if (or)
                    includeStatus += " OR ";
                else or = true;
                // isProcessed alone covers two stored values, so it is parenthesised as one term.
                includeStatus += "(STATUS = 3 OR STATUS = 4)";
            }


            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(
                    new StringBuilder(" AND ").append(sqlWhere).toString());
            // When no flag is set, no status condition is added and every status is returned.
            // Otherwise the terms are wrapped in parentheses, for example "(STATUS = 0 OR STATUS =
            // 2)", so that the OR cannot escape the surrounding ANDs.
            if (or)
            {
                includeStatus = "(" + includeStatus + ")";
                sqlStatement = sqlStatement.concat
                    (new StringBuilder(" AND ").append(includeStatus).toString());
            }
            // When criteria exist but name no businessUnit condition, rows are limited to those
            // with no business unit or with one linked to the session user's user group in
            // BUSINESSUNITSPERUSERGROUP. When sc is null, this restriction is not added.
            if (sc != null && sc.getConditionForField("businessUnit") == null)
                sqlStatement = sqlStatement.concat(" AND (PAYMENTTRANSACTION.BUSINESSUNIT_ID IS NULL OR " 
                                                    + " EXISTS (SELECT 1 "
                                                    + "   FROM BUSINESSUNITSPERUSERGROUP BUPUG "
                                                    + "   WHERE BUPUG.BUSINESSUNIT_ID = PAYMENTTRANSACTION.BUSINESSUNIT_ID AND BUPUG.USERGROUP_ID = "
                                                    + getSession().getSysUserProfile().getUserGroup().getID() + "))");

            stmt = con.prepareStatement(sqlStatement);

            // Only the criteria clause has placeholders; the status terms and the user-group ID
            // are written into the SQL text directly.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);

            rs = stmt.executeQuery();

            // Columns 1 to 20 follow the same layout as in the first getCollection. Columns 21 to
            // 26 hold currency code and description, business unit code and description, and
            // customer number and name, in that order.
            list = new ArrayList<>(rs.getFetchSize());
            while (rs.next())
            {
                long id = rs.getLong(1);
                int index = 1;
                PaymentTransaction paymentTransaction = new PaymentTransaction(id);
                paymentTransaction.setOrigin(rs.getString(++index));
                paymentTransaction.setLockBoxNumber(rs.getLong(++index));
                paymentTransaction.setPaymentDate(rs.getDate(++index));
                paymentTransaction.setBatchNumber(rs.getLong(++index));
                paymentTransaction.setAmount(rs.getDouble(++index));
                long currencyID = rs.getLong(++index);
                if (rs.wasNull())
                    paymentTransaction.setCurrency(null);
                else paymentTransaction.setCurrency(new Currency(currencyID));
                paymentTransaction.setMicrNumber(rs.getString(++index));
                long customerLinkID = rs.getLong(++index);
                if (rs.wasNull())
                    paymentTransaction.setCustomerLink(null);
                else paymentTransaction.setCustomerLink(new CustomerLink(customerLinkID));
                long businessUnitID = rs.getLong(++index);
                if (rs.wasNull())
                    paymentTransaction.setBusinessUnit(null);
                else paymentTransaction.setBusinessUnit(new BusinessUnit(businessUnitID));
                paymentTransaction.setReference(rs.getString(++index));
                paymentTransaction.setPaymenttype(rs.getInt(++index));
                paymentTransaction.setStatus(rs.getInt(++index));
                paymentTransaction.setMessageNumber(rs.getInt(++index));
                paymentTransaction.setImportTimestamp(rs.getTimestamp(++index));
                paymentTransaction.setProcessingTimestamp(rs.getTimestamp(++index));
                paymentTransaction.setProcessingUser(rs.getLong(++index));
                long artransactionID = rs.getLong(++index);
                if (rs.wasNull())
                    paymentTransaction.setArtransaction(null);
                else paymentTransaction.setArtransaction(new ARTransaction(artransactionID));
                paymentTransaction.setSystemUserID(rs.getLong(++index));
                paymentTransaction.setTimestamp(rs.getTimestamp(++index));

                // The outer joins return NULLs when a key is absent, so the two columns are
                // skipped by adding 2 to index. For example, with no currency, index moves from 20
                // to 22, and the business unit code is then read at 23.
                if (paymentTransaction.getCurrency() != null) 
                {
                    paymentTransaction.getCurrency().setCode(rs.getString(++index));
                    paymentTransaction.getCurrency().setDescription(rs.getString(++index));
                } 
                else index += 2;
                if (paymentTransaction.getBusinessUnit() != null)
                {
                    paymentTransaction.getBusinessUnit().setCode(rs.getString(++index));
                    paymentTransaction.getBusinessUnit().setDescription(rs.getString(++index));
                }
                else index += 2;

                // Customer link columns come last, so no skip is needed after them.
                if (paymentTransaction.getCustomerLink() != null) 
                {
                    paymentTransaction.getCustomerLink().setCustomerNumber(rs.getLong(++index));
                    paymentTransaction.getCustomerLink().setName(rs.getString(++index));
                }
                list.add(paymentTransaction);
            }
            return list;
        } catch (SQLException e) 
        {
            // This variant catches only SQLException. As in the first one, it returns list after
            // handling, which is null if the failure happened before the query ran.
            ExceptionHandlerServer.handle(e);
            return list;
        } finally 
        {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Fills po in place from a single-row select whose only parameter is the transaction's ID.
     * This relies on the statement having the column layout of getSQLSelectOneRecord.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, PaymentTransaction po) throws Exception
    {
        int index = 1;
        ResultSet rs = null;

        try
        {
            PaymentTransaction paymentTransaction = po;
            stmt.setLong(index, paymentTransaction.getID());
            rs = stmt.executeQuery();

            // An ID with no row is reported as an SQLException carrying
            // ExceptionHandlerServer.NO_DATA_FOUND as its vendor code, rather than leaving po half
            // filled.
            if (!rs.next()) 
            {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Reading restarts at column 2 with post-increment. ORIGIN is at 2 and TIMESTAMP is at
            // 20, which leaves the joined customer number and name at 21 and 22.
            index = 2;
            paymentTransaction.setOrigin(rs.getString(index++));
            paymentTransaction.setLockBoxNumber(rs.getLong(index++));
            paymentTransaction.setPaymentDate(rs.getDate(index++));
            paymentTransaction.setBatchNumber(rs.getLong(index++));
            paymentTransaction.setAmount(rs.getDouble(index++));
            long currencyID = rs.getLong(index++);
            if (rs.wasNull())
                paymentTransaction.setCurrency(null);
            else paymentTransaction.setCurrency(new Currency(currencyID));
            paymentTransaction.setMicrNumber(rs.getString(index++));
            long customerLinkID = rs.getLong(index++);
            if (rs.wasNull())
                paymentTransaction.setCustomerLink(null);
            else paymentTransaction.setCustomerLink(new CustomerLink(customerLinkID));
            long businessUnitID = rs.getLong(index++);
            if (rs.wasNull())
                paymentTransaction.setBusinessUnit(null);
            else paymentTransaction.setBusinessUnit(new BusinessUnit(businessUnitID));
            paymentTransaction.setReference(rs.getString(index++));
            paymentTransaction.setPaymenttype(rs.getInt(index++));
            paymentTransaction.setStatus(rs.getInt(index++));
            paymentTransaction.setMessageNumber(rs.getInt(index++));
            paymentTransaction.setImportTimestamp(rs.getTimestamp(index++));
            paymentTransaction.setProcessingTimestamp(rs.getTimestamp(index++));
            paymentTransaction.setProcessingUser(rs.getLong(index++));
            long artransactionID = rs.getLong(index++);
            if (rs.wasNull())
                paymentTransaction.setArtransaction(null);
            else paymentTransaction.setArtransaction(new ARTransaction(artransactionID));
            paymentTransaction.setSystemUserID(rs.getLong(index++));
            paymentTransaction.setTimestamp(rs.getTimestamp(index++));

            // The name and number are read only when CUSTOMER_LINK_ID was non-null, since the
            // outer join gives NULLs otherwise.
            if (paymentTransaction.getCustomerLink() != null) 
            {
                paymentTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
                paymentTransaction.getCustomerLink().setName(rs.getString(index++));
            }
        } 
        finally 
        {
            DbUtils.close(rs);
        }
    }


    /**
     * Passes the ID-only currency and business unit objects to genericLoadInfo; either may be null
     * if its column was NULL. The customer link is not listed because loadInfo already reads its
     * number and name from the join.
     */
    @Override
    public void loadDetails(PaymentTransaction po) throws ServerArchipelException
    {
        PaymentTransaction paymentTransaction = po;
        genericLoadInfo(paymentTransaction.getCurrency());
        genericLoadInfo(paymentTransaction.getBusinessUnit());
    }


    /**
     * Common method for creating and storing, as both statement are really similar.
     * The only difference is that in case of creation, a new ID is returned.
     */
    public long createOrStore(PreparedStatement stmt, 
                                PersistentObject po, 
                                long sysUserID, 
                                boolean createOperation) 
        throws Exception
    {
        // id stays 0 for an update, so store's call returns 0, and only create yields a real new
        // ID.
        long id = 0;
        int index = 1;
        PaymentTransaction paymentTransaction = (PaymentTransaction)po;

        if (createOperation) 
        {
            try 
            {
                // Any failure while fetching the next ID from the PAYMENTTRANSACTION sequence
                // source is rethrown as an SQLException. Its message is the resource bundle entry
                // msgFail_to_get_nextID.
                id = getTableNextID(Transaction.getConnection(), "PAYMENTTRANSACTION");
            } catch (Exception ex) 
            {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            // The new ID is written into the object before it is bound, so the caller's object
            // already carries the key that was inserted.
            paymentTransaction.setID(id);
            stmt.setLong(index, paymentTransaction.getID());

            index ++;
        }
        // From here on the binding order matches both statements. On create ORIGIN is parameter 2,
        // while on update it is parameter 1, because the update's SET list has no ID column.
        stmt.setString(index, paymentTransaction.getOrigin());
        index ++;
        stmt.setLong(index, paymentTransaction.getLockBoxNumber());
        index ++;
        stmt.setDate(index, paymentTransaction.getPaymentDate());
        index ++;
        stmt.setLong(index, paymentTransaction.getBatchNumber());
        index ++;
        stmt.setDouble(index, paymentTransaction.getAmount());
        index ++;
        // Missing currency, customer link and AR transaction references are stored as NUMERIC
        // NULL, the inverse of the wasNull checks in the readers.
        if (paymentTransaction.getCurrency() == null)
            stmt.setNull(index, Types.NUMERIC);
        else stmt.setLong(index, paymentTransaction.getCurrency().getID());
        index ++;
        stmt.setString(index, paymentTransaction.getMicrNumber());
        index ++;
        if (paymentTransaction.getCustomerLink() == null)
            stmt.setNull(index, Types.NUMERIC);
        else stmt.setLong(index, paymentTransaction.getCustomerLink().getID());
        index ++;
        // A missing business unit is not stored as NULL. It is filled in with the session's
        // current business unit, so a transaction written here always gets one.
        if (paymentTransaction.getBusinessUnit() == null)
            stmt.setLong(index, getSession().getCurrentBusinessUnit().getID());
        else stmt.setLong(index, paymentTransaction.getBusinessUnit().getID());
        index ++;
        stmt.setString(index, paymentTransaction.getReference());
        index ++;
        stmt.setInt(index, paymentTransaction.getPaymenttype());
        index ++;
        stmt.setInt(index, paymentTransaction.getStatus());
        index ++;
        stmt.setInt(index, paymentTransaction.getMessageNumber());
        index ++;
        // Missing import and processing timestamps are bound as TIMESTAMP NULL.
        if (paymentTransaction.getImportTimestamp() == null)
            stmt.setNull(index, Types.TIMESTAMP);
        else stmt.setTimestamp(index, paymentTransaction.getImportTimestamp());
        index ++;
        if (paymentTransaction.getProcessingTimestamp() == null)
            stmt.setNull(index, Types.TIMESTAMP);
        else stmt.setTimestamp(index, paymentTransaction.getProcessingTimestamp());
        index ++;
        stmt.setLong(index, paymentTransaction.getProcessingUserID());
        index ++;
        if (paymentTransaction.getArtransaction() == null)
            stmt.setNull(index, Types.NUMERIC);
        else stmt.setLong(index, paymentTransaction.getArtransaction().getID());
        index ++;
        // The calling user and the current time are written on every create and every update.
        // These are the SYSTEMUSER_ID and TIMESTAMP columns that the lock query reads back.
        stmt.setLong(index, sysUserID);
        index ++;
        stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));

        // The timestamp was bound without advancing index, so ++index gives the WHERE placeholder.
        // For an update that is 19 plus 1, which is 20, the 20th placeholder in getSQLUpdate.
        if (!createOperation) 
        {
            stmt.setLong(++index, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that touches no row, for example because the row was removed, is reported with
        // NO_DATA_FOUND. An insert is not checked this way.
        if (!createOperation && rows == 0)
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }


    @Override
    public long create(PreparedStatement stmt, PaymentTransaction po, long sysUserID) throws Exception 
    {
        return createOrStore(stmt, po, sysUserID, true);
    }


    @Override
    public void store (PreparedStatement stmt, PaymentTransaction po, long sysUserID) throws Exception
    {
        createOrStore(stmt, po, sysUserID, false);
    }

    
    /**
     * The select ends with "where 0=0" so callers can always add " AND" conditions. Its 20 columns
     * are the layout that the first getCollection reads.
     */
    private static String getSQLSelectAll() 
    {
        return "select PAYMENTTRANSACTION_ID, ORIGIN, LOCKBOXNUMBER, PAYMENTDATE, "
            + "BATCHNUMBER, AMOUNT, CURRENCY_ID, MICRNUMBER, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, "
            + "REFERENCE, PAYMENTTYPE, STATUS, MESSAGENUMBER, IMPORTTIMESTAMP, PROCESSINGTIMESTAMP, "
            + "PROCESSINGUSER_ID, ARTRANSACTION_ID, SYSTEMUSER_ID, TIMESTAMP "
            + "from PAYMENTTRANSACTION where 0=0";
    }


    /**
     * Adds the customer link's number and name as columns 21 and 22 through an outer join. The
     * shared column names are qualified with the table name because CUSTOMER_LINK has columns of
     * the same names.
     */
    private static String getSQLSelectOneRecord() 
    {
        return "select PAYMENTTRANSACTION_ID, ORIGIN, LOCKBOXNUMBER, PAYMENTDATE, "
            + "BATCHNUMBER, AMOUNT, CURRENCY_ID, MICRNUMBER, PAYMENTTRANSACTION.CUSTOMER_LINK_ID, BUSINESSUNIT_ID, "
            + "REFERENCE, PAYMENTTYPE, STATUS, MESSAGENUMBER, IMPORTTIMESTAMP, PROCESSINGTIMESTAMP, "
            + "PROCESSINGUSER_ID, ARTRANSACTION_ID, PAYMENTTRANSACTION.SYSTEMUSER_ID, PAYMENTTRANSACTION.TIMESTAMP, "
            + " CL.CUSTOMERNUMBER, CL.NAME " 
            + " from PAYMENTTRANSACTION "
            + " LEFT OUTER JOIN CUSTOMER_LINK CL ON CL.CUSTOMER_LINK_ID = PAYMENTTRANSACTION.CUSTOMER_LINK_ID "
            + "where PAYMENTTRANSACTION_ID = ?";
    }


    /**
     * Twenty columns are listed, so getParams receives 20. That count must match the column list
     * and the 20 values bound on createOrStore's create path.
     */
    private static String getSQLInsert() 
    {    
        return new StringBuilder("insert into PAYMENTTRANSACTION (PAYMENTTRANSACTION_ID, ORIGIN, LOCKBOXNUMBER, PAYMENTDATE, ")
            .append("BATCHNUMBER, AMOUNT, CURRENCY_ID, MICRNUMBER, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, ")
            .append("REFERENCE, PAYMENTTYPE, STATUS, MESSAGENUMBER, IMPORTTIMESTAMP, PROCESSINGTIMESTAMP, ")
            .append("PROCESSINGUSER_ID, ARTRANSACTION_ID, SYSTEMUSER_ID, TIMESTAMP ")
            .append(") values ( ")
            .append(getParams(20))
            .append(" )").toString();
    }


    /**
     * There are 19 SET placeholders followed by the ID placeholder, in the same order
     * createOrStore binds them when createOperation is false.
     */
    private static String getSQLUpdate() 
    {    
        return "update PAYMENTTRANSACTION set ORIGIN = ?, LOCKBOXNUMBER = ?, PAYMENTDATE = ?, "
            + "BATCHNUMBER = ?, AMOUNT = ?, CURRENCY_ID = ?, MICRNUMBER = ?, CUSTOMER_LINK_ID = ?, "
            + "BUSINESSUNIT_ID = ?, REFERENCE = ?, PAYMENTTYPE = ?, STATUS = ?, MESSAGENUMBER = ?, "
            + "IMPORTTIMESTAMP = ?, PROCESSINGTIMESTAMP = ?, PROCESSINGUSER_ID = ?, ARTRANSACTION_ID = ?, "
            + "SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PAYMENTTRANSACTION_ID = ? ";
    }


    private static String getSQLDelete() 
    {
        return "delete from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID = ? ";
    }


    /**
     * Selects the row FOR UPDATE, which locks it in the current transaction, and returns the user
     * and timestamp last written by createOrStore.
     */
    private static String getLockAndGetUpdateInfo() 
    {
        return "select SYSTEMUSER_ID, TIMESTAMP from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID = ? for update ";
    }


    /**
     * Maps a property name used in selection criteria to the SQL expression it filters on. Any
     * other name raises IllegalArgumentException, and a null name fails on the first equals call.
     */
    @Override
    public String getDBColumnByProperty(String property)
    {
        if (property.equals("customerNumber")) 
        {
           // customerNumber is not a column of PAYMENTTRANSACTION, so it is resolved through a
           // correlated subquery on CUSTOMER_LINK. The CLX alias keeps it apart from the CL alias
           // used in the joined selects.
           return "(SELECT CLX.CUSTOMERNUMBER FROM CUSTOMER_LINK CLX WHERE CLX.CUSTOMER_LINK_ID = PAYMENTTRANSACTION.CUSTOMER_LINK_ID)";  
        }

        if (property.equals("status"))
            return "STATUS";

        if (property.equals("paymentDate"))
            return "PAYMENTDATE";

        if (property.equals("reference"))
            return "REFERENCE";

        if (property.equals("importTimestamp"))
            return "IMPORTTIMESTAMP";

        if (property.equals("processingTimestamp"))
            return "PROCESSINGTIMESTAMP";

        // The column is qualified with the table name because the joined select in getCollection
        // also exposes BU.BUSINESSUNIT_ID. An unqualified name would be ambiguous there.
        if (property.equals("businessUnit"))
            return "PAYMENTTRANSACTION.BUSINESSUNIT_ID";

        throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
    }
}
