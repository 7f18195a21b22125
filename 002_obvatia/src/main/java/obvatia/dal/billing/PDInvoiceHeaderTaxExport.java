/*
 * Stores and queries tax-export records in INVOICEHEADERTAXEXPORT, one row per invoice header,
 * keyed by INVOICEHEADER_ID. The insert, update and delete SQL goes to the PDPOChild base at
 * construction. create and store fill a PreparedStatement given by the caller through
 * createOrStore, so their placeholder order must follow those SQL strings. Reads take their
 * connection from Transaction and send any failure to ExceptionHandlerServer. getCollection builds
 * the export worklist: invoices of the session's country and business unit, left-joined to any
 * export row, narrowed by optional date, status and customer conditions, each returned with a DTO
 * of invoice header fields.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeaderTaxExport;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderForTaxExport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceHeaderTaxExport extends PDPOChild<InvoiceHeaderTaxExport> implements IPDInvoiceHeaderTaxExport {
    /**
     * The three SQL strings are built once here and given to the base class. Column order in
     * getSQLInsert and getSQLUpdate fixes the bind order used in createOrStore.
     */
    public PDInvoiceHeaderTaxExport() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    /**
     * Maps each row of getSQLSelectAll into an InvoiceHeaderTaxExport, reading columns 1 to 8
     * only; invoice header fields from column 9 onward are ignored here. After a handled exception
     * it returns the partly filled list, or null if the failure came before the list was created.
     */
    @Override
    public ArrayList<InvoiceHeaderTaxExport> loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<InvoiceHeaderTaxExport> al = null;
        try {

            String loadAll = getSQLSelectAll();
            stmtLoadAll = con.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);

            rs = stmtLoadAll.executeQuery();

            al = new ArrayList<InvoiceHeaderTaxExport>();

            while (rs.next()) {
                long id = rs.getLong(1);
                // index starts at 1 and is pre-incremented, so the first read uses column 2,
                // skipping the ID already read from column 1.
                int index = 1;

                InvoiceHeaderTaxExport invoiceheaderTaxExport = new InvoiceHeaderTaxExport(id);

                invoiceheaderTaxExport.setRequestNumber(rs.getString(++index));
                invoiceheaderTaxExport.setExportStatus(rs.getInt(++index));
                invoiceheaderTaxExport.setErrorCode(rs.getString(++index));
                // MESSAGE is read as a character stream and turned into a String by
                // getStrFromReader.
                invoiceheaderTaxExport.setMessage(getStrFromReader(rs.getCharacterStream(++index)));
                invoiceheaderTaxExport.setTransactionID(rs.getString(++index));
                invoiceheaderTaxExport.setSystemUserID(rs.getLong(++index));
                invoiceheaderTaxExport.setTimestamp(rs.getTimestamp(++index));

                al.add(invoiceheaderTaxExport);
            }

            return al;
        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
    }

    /**
     * Fills the given object in place from its own INVOICEHEADERTAXEXPORT row, found by the
     * object's ID.
     */
    @Override
    public void load(InvoiceHeaderTaxExport invoiceheaderTaxExport) throws ServerArchipelException {
        int index = 1;
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceheaderTaxExport.getID());

            rs = stmt.executeQuery();

            // A missing row becomes a SQLException carrying NO_DATA_FOUND. It falls into the catch
            // below and goes to the handler like any other failure.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Column 1 is INVOICEHEADER_ID, already known from the object, so reading starts at
            // column 2 and post-increments up to column 8.
            index = 2;
            invoiceheaderTaxExport.setRequestNumber(rs.getString(index++));
            invoiceheaderTaxExport.setExportStatus(rs.getInt(index++));
            invoiceheaderTaxExport.setErrorCode(rs.getString(index++));
            invoiceheaderTaxExport.setMessage(getStrFromReader(rs.getCharacterStream(index++)));
            invoiceheaderTaxExport.setTransactionID(rs.getString(index++));
            invoiceheaderTaxExport.setSystemUserID(rs.getLong(index++));
            invoiceheaderTaxExport.setTimestamp(rs.getTimestamp(index++));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Binds one export row into an insert or update statement and runs it. For create, the ID is
     * placeholder 1 and the seven data columns are 2 to 8. For store, the data columns are 1 to 7
     * and the ID is 8, matching the WHERE clause. parentID is not used, and the returned id is
     * always 0.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, InvoiceHeaderTaxExport invoiceheaderTaxExport, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int index = 1;
        if (createOperation) {
            stmt.setLong(index++, invoiceheaderTaxExport.getID());
        }

        stmt.setString(index++, invoiceheaderTaxExport.getRequestNumber());
        stmt.setInt(index++, invoiceheaderTaxExport.getExportStatus());
        stmt.setString(index++, invoiceheaderTaxExport.getErrorCode());
        // A non-null message is streamed as a CLOB with its exact character length; null is bound
        // as an SQL NULL of type CLOB.
        if (invoiceheaderTaxExport.getMessage() != null) {
            stmt.setCharacterStream(index++, new StringReader(invoiceheaderTaxExport.getMessage()), invoiceheaderTaxExport.getMessage().length());
        } else {
            stmt.setNull(index++, java.sql.Types.CLOB);
        }
        stmt.setString(index++, invoiceheaderTaxExport.getTransactionID());
        // The stored user is the sysUserID argument, not the object's own SystemUserID.
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP records the time of this write; the object's own timestamp value is not bound.
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, invoiceheaderTaxExport.getID());
        }

        int rows = stmt.executeUpdate();

        // An update that touches no row means the record does not exist and is reported as
        // NO_DATA_FOUND; an insert skips this check.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, InvoiceHeaderTaxExport invoiceheaderTaxExport, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, invoiceheaderTaxExport, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, InvoiceHeaderTaxExport invoiceheaderTaxExport, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, invoiceheaderTaxExport, sysUserID, false);
    }

    /**
     * Returns -1 for every object.
     */
    @Override
    public long getParentID(PersistentObject po) {
        return -1l;
    }

    /**
     * Casts to InvoiceHeaderTaxExport, so any other PersistentObject type throws
     * ClassCastException; the text is the object's toString.
     */
    @Override
    public String getErrorMessage(PersistentObject po) {
        InvoiceHeaderTaxExport invoiceheaderTaxExport = (InvoiceHeaderTaxExport) po;
        return invoiceheaderTaxExport.toString();
    }

    /**
     * Returns 21 columns: the export row in 1 to 8 (null when the left outer join finds none),
     * invoice and customer fields in 9 to 20, and the currency code in 21. The four placeholders
     * are, in order, customer country, document type, status ID and business unit. Only headers
     * with no parent, or that are their own parent, and with a non-zero invoice number are
     * selected. Callers append further conditions after the last line.
     */
    private static String getSQLSelectAll() {
        return "select IH.INVOICEHEADER_ID,\n"
                + "       IT.REQUESTNUMBER,\n"
                + "       IT.EXPORTSTATUS,\n"
                + "       IT.ERRORCODE,\n"
                + "       IT.MESSAGE,\n"
                + "       IT.TRANSACTIONID,\n"
                + "       IT.SYSTEMUSER_ID,\n"
                + "       IT.TIMESTAMP,\n"
                + "       IH.BILLTOCUSTOMERNAME,\n"
                + "       IH.INVOICENUMBER,\n"
                + "       IH.PAYTHISAMOUNT,\n"
                + "       IH.ROUNDINGAMOUNT,\n"
                + "       C.VATNUMBER,\n"
                + "       IH.INVOICEDATE,\n"
                + "\t\tIH.DELTOCUSTOMERNUMBER,\n"
                + "       IH.DELTOCUSTOMERNAME,\n"
                + "       IH.STREET,\n"
                + "       IH.ZIPCODE,\n"
                + "       IH.CITY,\n"
                + "       IH.TOTALAMOUNTEXCLVAT, \n"
                + "\t\t(select cr.code from currency cr where cr.currency_id = ih.currency_id) \n"
                + "  from INVOICEHEADER IH\n"
                + "  join CUSTOMER C\n"
                + "    ON C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID\n"
                + "   and C.COUNTRY_ID = ?\n"
                + "  left outer join INVOICEHEADERTAXEXPORT IT\n"
                + "    on IT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
                + " where IH.DOCUMENTTYPE = ?\n"
                + "   and IH.STATUS_ID = ?\n"
                + "\tand IH.invoicebusinessunit_id = ? \n"
                + "   and ((IH.PARENTINVOICEHEADER_ID is null) or\n"
                + "       (IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID))\n"
                + "   and IH.INVOICENUMBER <> 0 ";
    }

    private static String getSQLSelectOneRecord() {
        return " select INVOICEHEADER_ID, REQUESTNUMBER, EXPORTSTATUS, ERRORCODE, MESSAGE, TRANSACTIONID, SYSTEMUSER_ID, TIMESTAMP " +
                " from INVOICEHEADERTAXEXPORT " +
                " where INVOICEHEADER_ID = ? ";

    }

    private static String getSQLSelectExportStatus() {
        return " select EXPORTSTATUS " +
                " from INVOICEHEADERTAXEXPORT " +
                " where INVOICEHEADER_ID = ? ";

    }

    /**
     * getParams(8) must yield one placeholder per listed column; createOrStore binds them with
     * INVOICEHEADER_ID first.
     */
    private static String getSQLInsert() {
        return new StringBuilder(" insert into INVOICEHEADERTAXEXPORT ")
                .append(" (INVOICEHEADER_ID, REQUESTNUMBER, EXPORTSTATUS, ERRORCODE, MESSAGE, TRANSACTIONID, SYSTEMUSER_ID, TIMESTAMP )")
                .append(" values ( ")
                .append(getParams(8))
                .append(" )").toString();

    }

    /**
     * The key is the last placeholder, after the seven set columns.
     */
    private static String getSQLUpdate() {
        return " update INVOICEHEADERTAXEXPORT " +
                " set  REQUESTNUMBER = ?, EXPORTSTATUS = ?, ERRORCODE = ?, MESSAGE = ?, TRANSACTIONID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where INVOICEHEADER_ID = ?";
    }

    private static String getSQLDelete() {
        return " delete from INVOICEHEADERTAXEXPORT where INVOICEHEADER_ID = ? ";

    }

    /**
     * Returns null, not an empty list, when sc is null or has no conditions. SELECTION, FROM_DATE,
     * TO_DATE, ALL, FROM_CUSTOMER and TO_CUSTOMER are taken out of sc and turned into hand-written
     * SQL. Whatever remains becomes the generic WHERE part from getSQLWhere, so the caller's sc is
     * modified.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        String sqlStatement = getSQLSelectAll();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            SelectionCriteria.ConditionObject co;

            if (sc == null || sc.getConditions() == null || sc.getConditions().size() == 0)
                return null;

            int selection = -1;
            co = sc.getConditionForField("SELECTION");
            if (co != null) {
                // Values are cast directly. A value of another type throws ClassCastException,
                // which the SQLException catch below does not handle.
                selection = (Integer) co.value;
                sc.removeCondition(co);
            }

            Date fromDate = null;
            Date toDate = null;
            co = sc.getConditionForField("FROM_DATE");
            if (co != null) {
                fromDate = (Date) co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("TO_DATE");
            if (co != null) {
                toDate = (Date) co.value;
                sc.removeCondition(co);
            }

            boolean all = false;
            co = sc.getConditionForField("ALL");
            if (co != null) {
                all = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
            }

            long fromCustomer = -1;
            long toCustomer = -1;
            co = sc.getConditionForField("FROM_CUSTOMER");
            // A FROM_CUSTOMER or TO_CUSTOMER condition with a null value is left in sc and so
            // reaches getSQLWhere.
            if (co != null && co.value != null) {
                fromCustomer = (Long) co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("TO_CUSTOMER");
            if (co != null && co.value != null) {
                toCustomer = (Long) co.value;
                sc.removeCondition(co);
            }

            String sqlWhereFromSC = getSQLWhere(sc);
            if (sqlWhereFromSC != null) {
                sqlStatement += " and " + sqlWhereFromSC;
            }
            // Both dates are needed; one alone adds no date filter. trunc drops the time of day,
            // so an invoice at 15:30 on the to-date still matches.
            if (fromDate != null && toDate != null) {
                sqlStatement += " and trunc(IH.INVOICEDATE) >= trunc(?) ";
                sqlStatement += " and trunc(IH.INVOICEDATE) <= trunc(?) ";
            }
            // nvl maps a missing export row to -1. Selection 0 keeps invoices never exported, 1
            // keeps status 2, and 2 keeps status 0 or 1. -1 or any other value adds no status
            // filter.
            switch (selection) {
                case 0:
                    sqlStatement += " and nvl(IT.EXPORTSTATUS, -1) = -1 ";
                    break;
                case 1:
                    sqlStatement += " and nvl(IT.EXPORTSTATUS, -1) = 2 ";
                    break;
                case 2:
                    sqlStatement += " and (nvl(IT.EXPORTSTATUS, -1) = 0  or nvl(IT.EXPORTSTATUS, -1) = 1) ";
                    break;
            }

            // ALL set to true turns off the customer range. Both bounds must be positive, and the
            // range is inclusive at both ends.
            if (!all && fromCustomer > 0 && toCustomer > 0) {
                sqlStatement += " and IH.BILLTOCUSTOMERNUMBER >= ? ";
                sqlStatement += "  and IH.BILLTOCUSTOMERNUMBER <= ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The first four binds fill getSQLSelectAll's placeholders: the country of the
            // session's plant, document type 1, the status ID looked up below, and the session's
            // business unit.
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
            stmt.setInt(idx++, 1);


            long invoiceStatusID = AppServer.getInstance().getStatusID("IN", "2", Locale.getDefault());
            stmt.setLong(idx++, invoiceStatusID);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            // date and customer ranges are only in the statement when both bounds are set
            if (fromDate != null && toDate != null) {
                stmt.setDate(idx++, fromDate);
                stmt.setDate(idx++, toDate);
            }
            if (!all && fromCustomer > 0 && toCustomer > 0) {
                stmt.setLong(idx++, fromCustomer);
                stmt.setLong(idx++, toCustomer);
            }
            if (sqlWhereFromSC != null) {
                doBindVariables(idx++, stmt, sc);
            }

            rs = stmt.executeQuery();

            ArrayList al = new ArrayList();

            while (rs.next()) {
                int index = 1;
                InvoiceHeaderTaxExport invoiceheaderTaxExport = new InvoiceHeaderTaxExport(rs.getLong(index++));
                invoiceheaderTaxExport.setRequestNumber(rs.getString(index++));
                // getInt returns 0 for SQL NULL, which would read as status 0. wasNull turns an
                // invoice with no export row into -1, matching the nvl default used in the
                // filters.
                int st = rs.getInt(index++);
                invoiceheaderTaxExport.setExportStatus(rs.wasNull() ? -1 : st);
                invoiceheaderTaxExport.setErrorCode(rs.getString(index++));
                invoiceheaderTaxExport.setMessage(getStrFromReader(rs.getCharacterStream(index++)));
                invoiceheaderTaxExport.setTransactionID(rs.getString(index++));
                invoiceheaderTaxExport.setSystemUserID(rs.getLong(index++));
                invoiceheaderTaxExport.setTimestamp(rs.getTimestamp(index++));
                // The DTO takes the invoice header ID and carries columns 9 to 21.
                DTOInvoiceHeaderForTaxExport dtoih = new DTOInvoiceHeaderForTaxExport(invoiceheaderTaxExport.getID());
                dtoih.setBillToCustomerName(rs.getString(index++));
                dtoih.setInvoiceNumber(rs.getLong(index++));
                dtoih.setPayThisAmount(rs.getDouble(index++));
                dtoih.setRoundingAmount(rs.getDouble(index++));
                dtoih.setBillToCustomerVatNumber(rs.getString(index++));
                dtoih.setInvoiceDate(rs.getDate(index++));
                dtoih.setDelToCustomerNumber(rs.getLong(index++));
                dtoih.setDelToCustomerName(rs.getString(index++));
                dtoih.setStreet(rs.getString(index++));
                dtoih.setZipCode(rs.getString(index++));
                dtoih.setCity(rs.getString(index++));
                // This must be read before the VAT line below, which uses it. For example, pay
                // 121.00, rounding 0.02 and net 100.98 give VAT 20.00.
                dtoih.setTotalAmountExcludingVAT(rs.getDouble(index++));
                // VAT = amount to pay minus rounding minus net total
                dtoih.setVatAmount(dtoih.getPayThisAmount() - dtoih.getRoundingAmount() - dtoih.getTotalAmountExcludingVAT());
                // Column 21 comes from the scalar subquery on currency.
                dtoih.setCurrencyCode(rs.getString(index++));
                invoiceheaderTaxExport.setDtoInvoiceHeader(dtoih);
                al.add(invoiceheaderTaxExport);
            }
            return al;

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the EXPORTSTATUS of one invoice header, or -1 when no export row exists. It also
     * returns -1 if the handler returns after an exception. A NULL status column reads as 0.
     */
    @Override
    public int getExportStatus(long id) throws ServerArchipelException {
        int index = 1;
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectExportStatus();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return -1;
            }
            return rs.getInt(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * True when an export row exists for the ID. It stays false when the query fails and the
     * handler returns.
     */
    @Override
    public boolean existsRecord(long id) throws ServerArchipelException {
        boolean exists = false;
        String sqlStatement = "select 1" +
                " from INVOICEHEADERTAXEXPORT UT" +
                " where UT.INVOICEHEADER_ID = ? ";
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            exists = rs.next();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return exists;
    }

}
