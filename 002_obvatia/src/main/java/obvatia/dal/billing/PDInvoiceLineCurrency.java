/*
 * Reads and writes rows of the INVOICELINECURRENCY table, each keyed by invoice line id, currency
 * id and currency type, as InvoiceLineCurrency objects. The constructor puts SQL text from the
 * private static builders into the inherited CREATE, STORE, REMOVE and LOAD fields. create and
 * store both go through createOrStore, which binds parameters in the order the insert or update
 * text expects, and loadInfo fills one object from the one-record select. getCollection adds a
 * criteria filter to a full-table select, while getCollectionWithInvoiceHeaderCurrency joins line,
 * header-currency and currency rows for one invoice line.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeaderCurrency;
import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.bl.customer.Currency;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate Class for Entity InvoiceLineCurrency
 */
@Repository
public final class PDInvoiceLineCurrency extends PersistenceDelegate<InvoiceLineCurrency> implements IPDInvoiceLineCurrency {
    /**
     * The placeholder order in each SQL string assigned here must match the binding order used in
     * loadInfo and createOrStore, so changing one means changing the other.
     */
    public PDInvoiceLineCurrency() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }

    /**
     * Get a collection of objects satisfying the selection criteria.
     * @param sc the selection criteria
     * @return an ArrayList of objects
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<InvoiceLineCurrency> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<InvoiceLineCurrency> al = null;

        try {
            String sqlStatement = getSQLSelectAll();
            // A null filter leaves the full-table select unchanged and skips binding; otherwise
            // the filter is joined with AND, which is valid because the base select ends in "where
            // 0=0".
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            stmt = con.prepareStatement(sqlStatement);

            // Binding happens only when a filter was added, because the unfiltered statement has
            // no placeholders to bind.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint, used here as the initial capacity; the list
            // still grows as rows are added.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // The id comes from column 1, and index is then moved from 1 to 2 so the following
                // reads start at CURRENCY_ID: 2 currency, 3 type, 4 price, 5 amount, 6 repair
                // price, 7 user, 8 timestamp, matching the eight columns of getSQLSelectAll.
                long id = rs.getLong(1);
                int index = 1;
                index++;
                InvoiceLineCurrency invoicelinecurrency = new InvoiceLineCurrency(id);
                // The Currency carries only its id here; code, description and decimals are filled
                // only by getCollectionWithInvoiceHeaderCurrency.
                invoicelinecurrency.setCurrency(new Currency(rs.getLong(index++)));
                invoicelinecurrency.setInvoiceCurrencyType(rs.getInt(index++));
                invoicelinecurrency.setPrice(rs.getDouble(index++));
                invoicelinecurrency.setAmount(rs.getDouble(index++));
                invoicelinecurrency.setRepairPricePerMinute(rs.getDouble(index++));
                invoicelinecurrency.setSystemUserID(rs.getLong(index++));
                invoicelinecurrency.setTimestamp(rs.getTimestamp(index++));
                al.add(invoicelinecurrency);
            }
            return al;
        } catch (Exception e) {
            // Any exception goes to ExceptionHandlerServer.handle; if that returns normally, the
            // method returns al, which is null if the failure came before the query ran, or the
            // rows read so far.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            // Only the result set and statement are closed; the connection belongs to Transaction
            // and stays open.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Load information of the object.
     * @param stmt prepared statement to use.
     * @param invoicelinecurrency object to be loaded.
     * @throws Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, InvoiceLineCurrency invoicelinecurrency) throws Exception {
        int index = 1;
        ResultSet rs = null;

        try {
            // The three key values are bound in the order of the LOAD where clause; getCurrency
            // must not be null.
            stmt.setLong(index++, invoicelinecurrency.getID());
            stmt.setLong(index++, invoicelinecurrency.getCurrency().getID());
            stmt.setInt(index++, invoicelinecurrency.getInvoiceCurrencyType());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Result columns are numbered from 1 again, and the one-record select returns only
                // the five non-key columns, so index is reset instead of continuing from the bound
                // parameters.
                index = 1;
                invoicelinecurrency.setPrice(rs.getDouble(index++));
                invoicelinecurrency.setAmount(rs.getDouble(index++));
                invoicelinecurrency.setRepairPricePerMinute(rs.getDouble(index++));
                invoicelinecurrency.setSystemUserID(rs.getLong(index++));
                invoicelinecurrency.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND,
                // with empty reason and SQL state.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Load details of the object.
     * @param  invoicelinecurrency object to be loaded.
     * @throws ServerArchipelException
     */
    @Override
    public void loadDetails(InvoiceLineCurrency invoicelinecurrency) throws ServerArchipelException {
    }

    /**
     * Store/Update an object into DB
     * @param stmt prepared statement to be used.
     * @param invoicelinecurrency the object being stored.
     * @return id of the object, if created; otherwise the same id.
     */
    public long createOrStore(PreparedStatement stmt, InvoiceLineCurrency invoicelinecurrency, long sysUserID, boolean createOperation) throws Exception {

        int index = 1;
        // For an insert, the key columns take parameters 1 to 3 and the data values 4 to 8,
        // matching the insert column list; for an update, the data values take 1 to 5 and the keys
        // 6 to 8, matching the set and where clauses.
        if (createOperation) {
            stmt.setLong(index++, invoicelinecurrency.getID());
            stmt.setLong(index++, invoicelinecurrency.getCurrency().getID());
            stmt.setInt(index++, invoicelinecurrency.getInvoiceCurrencyType());
        }
        stmt.setDouble(index++, invoicelinecurrency.getPrice());
        stmt.setDouble(index++, invoicelinecurrency.getAmount());
        stmt.setDouble(index++, invoicelinecurrency.getRepairPricePerMinute());
        // The user id comes from the sysUserID argument, not the object's own systemUserID.
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the current time at binding; the object's timestamp field is not
        // read or updated.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, invoicelinecurrency.getID());
            stmt.setLong(index++, invoicelinecurrency.getCurrency().getID());
            stmt.setInt(index++, invoicelinecurrency.getInvoiceCurrencyType());
        }

        int rows = stmt.executeUpdate();
        // For an update, zero affected rows means no record has that key and is reported as
        // NO_DATA_FOUND; the row count of an insert is not checked.
        if (!createOperation) {
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        // No generated key is read, so the object must already carry its invoice line id before
        // create is called.
        return invoicelinecurrency.getID();
    }

    /**
     * Create an object into DB
     * @param stmt prepared statement to be used.
     * @param invoicelinecurrency the object being created.
     * @return id of the object.
     */
    @Override
    public long create(PreparedStatement stmt, InvoiceLineCurrency invoicelinecurrency, long sysUserID) throws Exception {
        return createOrStore(stmt, invoicelinecurrency, sysUserID, true);
    }

    /**
     * Store an object into DB
     * @param stmt prepared statement to be used.
     * @param invoicelinecurrency the object being stored.
     */
    @Override
    public void store(PreparedStatement stmt, InvoiceLineCurrency invoicelinecurrency, long sysUserID) throws Exception {
        createOrStore(stmt, invoicelinecurrency, sysUserID, false);
    }

    /********************************* SQL *******************************/

    private static String getSQLSelectAll() {
        // The "where 0=0" condition is always true, so getCollection can append " AND" plus a
        // filter without checking whether a where clause exists.
        return " select INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, AMOUNT, REPAIRPRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP" +
                "  from INVOICELINECURRENCY " +
                " where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select PRICE, AMOUNT, REPAIRPRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP" +
                "  from INVOICELINECURRENCY " +
                " where INVOICELINE_ID = ? and CURRENCY_ID = ? and INVOICECURRENCYTYPE = ? ";
    }

    private static String getSQLInsert() {
        // The placeholder count of 8 matches the eight listed columns and the eight parameters
        // bound when createOrStore runs with createOperation true.
        return new StringBuilder(" insert into INVOICELINECURRENCY " +
                " (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, AMOUNT, REPAIRPRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP ) " +
                " values ( ")
                .append(getParams(8))
                .append(" )").toString();
    }

    private static String getSQLUpdate() {
        return " update INVOICELINECURRENCY " +
                " set  PRICE = ?, AMOUNT = ?, REPAIRPRICEPERMINUTE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where INVOICELINE_ID = ? and CURRENCY_ID = ? and INVOICECURRENCYTYPE = ? ";
    }

    private static String getSQLDelete() {
        // Deletion uses the same three-column key as the update and the one-record select.
        return " delete from INVOICELINECURRENCY where INVOICELINE_ID = ? and CURRENCY_ID = ? and INVOICECURRENCYTYPE = ? ";
    }

    /**
     * Get DB colmn that corresponds to a property.
     * @param property the property to map with a DB colum
     * @return the column corresponding to the argument.
     * @throws IllegalArgumentException When argument cannot be mapped to a column.
     */
    @Override
    public String getDBColumnByProperty(String property) {

        // Only the exact string "invoiceLine_id" maps to a column; any other spelling or case
        // throws IllegalArgumentException, and a null property fails on the equals call.
        if (property.equals("invoiceLine_id")) return "INVOICELINE_ID";
        throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
    }

    /**
     * Get a collection of objects including invoice header currency.
     * @param invoiceLineID id of the invoice line.
     * @return an ArrayList of InvoiceLineCurrency objects
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<InvoiceLineCurrency> getCollectionWithInvoiceHeaderCurrency(long invoiceLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<InvoiceLineCurrency> al = null;

        try {
            // The inner joins keep only lines whose invoice header has a currency row with the
            // same currency id and currency type, and the result is ordered by currency type.
            String sqlStatement = "select ILC.INVOICELINE_ID,\n" +
                    "       ILC.CURRENCY_ID,\n" +
                    "       C.CODE,\n" +
                    "       C.DESCRIPTION,\n" +
                    "\t\t\t\tC.DECIMALS,\n" +
                    "       C.INVOICEAMOUNTDECIMALS,\n" +
                    "       ILC.INVOICECURRENCYTYPE,\n" +
                    "       ILC.PRICE,\n" +
                    "       ILC.AMOUNT,\n" +
                    "       ILC.REPAIRPRICEPERMINUTE,\n" +
                    "       ILC.SYSTEMUSER_ID,\n" +
                    "       ILC.TIMESTAMP,\n" +
                    "       IHC.EXCHANGERATE,\n" +
                    "       IHC.EXCHANGERATEDATE\n" +
                    "  from INVOICELINECURRENCY   ILC,\n" +
                    "       INVOICELINE           IL,\n" +
                    "       INVOICEHEADERCURRENCY IHC,\n" +
                    "       CURRENCY              C\n" +
                    " where ILC.INVOICELINE_ID = IL.INVOICELINE_ID\n" +
                    "   and IL.INVOICEHEADER_ID = IHC.INVOICEHEADER_ID\n" +
                    "   and IHC.CURRENCY_ID = ILC.CURRENCY_ID\n" +
                    "   and IHC.INVOICECURRENCYTYPE = ILC.INVOICECURRENCYTYPE\n" +
                    "   and C.CURRENCY_ID = ILC.CURRENCY_ID\n" +
                    "\t\tand ILC.INVOICELINE_ID = ? " +
                    " order by ILC.INVOICECURRENCYTYPE";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // As in getCollection, index moves to 2 after the id: 2 currency id, 3 code, 4
                // description, 5 decimals, 6 invoice amount decimals, 7 type, 8 to 12 the line
                // values, 13 exchange rate, 14 exchange rate date.
                long id = rs.getLong(1);
                int index = 1;
                index++;

                InvoiceLineCurrency invoicelinecurrency = new InvoiceLineCurrency(id);
                invoicelinecurrency.setCurrency(new Currency(rs.getLong(index++)));
                invoicelinecurrency.getCurrency().setCode(rs.getString(index++));
                invoicelinecurrency.getCurrency().setDescription(rs.getString(index++));
								invoicelinecurrency.getCurrency().setDecimals(rs.getInt(index++));
                invoicelinecurrency.getCurrency().setInvoiceAmountDecimals(rs.getInt(index++));
                invoicelinecurrency.setInvoiceCurrencyType(rs.getInt(index++));
                invoicelinecurrency.setPrice(rs.getDouble(index++));
                invoicelinecurrency.setAmount(rs.getDouble(index++));
                invoicelinecurrency.setRepairPricePerMinute(rs.getDouble(index++));
                invoicelinecurrency.setSystemUserID(rs.getLong(index++));
                invoicelinecurrency.setTimestamp(rs.getTimestamp(index++));
                // A new InvoiceHeaderCurrency is attached holding only the exchange rate and its
                // date from the join; its other fields are left unset.
                invoicelinecurrency.setInvoiceHeaderCurrency(new InvoiceHeaderCurrency());
                invoicelinecurrency.getInvoiceHeaderCurrency().setExchangeRate(rs.getDouble(index++));
                // getDate returns a java.sql.Date, so any time of day in EXCHANGERATEDATE is not
                // carried over.
                invoicelinecurrency.getInvoiceHeaderCurrency().setExchangeRateDate(rs.getDate(index++));

                al.add(invoicelinecurrency);
            }
            return al;
        } catch (Exception e) {
            // As in getCollection, a handled exception returns null or the rows read before the
            // failure.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
