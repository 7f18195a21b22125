package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.InternalImage;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Common persistence for the INVOICEHEADER table, shared by invoices and statements. The
 * subclasses pass the sequence name prefix used for document numbers and the document type they
 * work on (1 invoice, 2 statement).
 */
public abstract class PDGenericInvoiceHeader extends PersistenceDelegate<InvoiceHeader> implements IPDGenericInvoiceHeader {

    /** Status type of invoice statuses and its codes. */
    protected static final String STATUS_TYPE_INVOICE = "IN";
    /**
     * These are status codes of type "IN". statusID turns a code into the id of the session's
     * locale before it is compared with status_id.
     */
    protected static final String STATUS_GENERATED = "1";
    protected static final String STATUS_SETTLED = "2";
    protected static final String STATUS_CANCELLED = "3";

    /** Send-invoice-by value of customers who receive their documents by e-mail. */
    protected static final int SEND_BY_EMAIL = 1;

    /** Parent invoice header id of an invoice that has no parent (not consolidated). */
    protected static final long NO_PARENT = -999;

    /** Document type of statements. */
    protected static final int STATEMENT_DOCUMENT_TYPE = 2;

    /** Number of delete steps done by cleanAdditionalInfo and cleanAdditionalInfoOldFinal. */
    private static final String[] CLEAN_STEPS = {
        "delete from COSTCENTERHISTINVDATA where invoiceheader_id = ?",
        "delete from INVOICEHEADERCURRENCY where invoiceheader_id = ?",
        "delete from INVOICELINECURRENCY where invoiceline_id in (select invoiceline_id from INVOICELINE where invoiceheader_id = ?)",
        "delete from ACTIVITYPERINVOICE where invoiceheader_id = ?" };
    /**
     * The INVOICELINEPRODUCT step finds its rows through INVOICELINE, so it must come before the
     * INVOICELINE delete. The counts of both lists are reported to the progress bars by
     * countSteps....
     */
    private static final String[] CLEAN_STEPS_OLD_FINAL = {
        "delete from INVOICELINEPRODUCT where invoiceline_id in (select invoiceline_id from INVOICELINE where invoiceheader_id = ?)",
        "delete from INVOICELINE where invoiceheader_id = ?",
        "delete from INVOICEHEADEREXTRAINFO where invoiceheader_id = ?" };

    /** Columns read by LOAD and readDataIntoObject, in this order. */
    protected static final String IH_FIELDS = "invoicenumber, invoicedate, documenttype, invoicetype, status_id, invoicebusinessunit_id, "
        + "billtocustomer_link_id, deltocustomer_link_id, currency_id, invoicefrequency_id, cluster_id, startdate, enddate, "
        + "startweek, endweek, startmonth, endmonth, startyear, endyear, nextperiodstartdate, nextperiodenddate, nextperiodendweek, "
        + "totalamountexclvat, paythisamount, prebillamount, paidamount, roundingamount, totalplusadjustment, totalminusadjustment, "
        + "cashcollected, credited, creditedinvoiceheader_id, parentinvoiceheader_id, routecontrol_id, stop_id, routenumber, "
        + "splitupcode, splitupdescription, splitlevel, purchaseorder, invoicecomments, emailaddress, emailstatus, printdate, "
        + "externalprintdate, exportdocuware, extraname1, street, street2, city, zipcode, realcollectiontype, invoicejobschedule_id, "
        + "systemuser_id, timestamp";

    protected final String sequencePrefix;
    protected final int documentType;

    /** Delegate of the invoice lines loaded by loadDetails (filled by the dependency injector). */
    private IPDInvoiceLine pdInvoiceLine;

    /** Invoices left out of the running clean up (see removeInvoicesWithOustandingSERfromCollection). */
    private final java.util.Set<Long> keptFromCleanUp = java.util.Collections.synchronizedSet(new java.util.HashSet<Long>());

    /**
     * The prefix names the number sequences together with a business unit code, and documentType
     * is the type this delegate reads and writes.
     */
    protected PDGenericInvoiceHeader(final String sequencePrefix, final int documentType) {
        this.sequencePrefix = sequencePrefix;
        this.documentType = documentType;
        TABLENAME = "INVOICEHEADER";
        TABLENAME_ID = "INVOICEHEADER_ID";
        // Without blanks, so that getTableFields(alias) gives "IH.a, IH.b".
        TABLE_FIELDS = IH_FIELDS.replace(", ", ",");
        // The id is the last bind value of CREATE and STORE; both write every LOAD column except
        // the audit pair, which is written from the system user and the current time.
        CREATE = "insert into INVOICEHEADER (" + IH_FIELDS + ", invoiceheader_id) values (" + getParams(56) + ")";
        // Turns "a, b, c" into "a = ?, b = ?, c = ?" and adds " = ?" after the last column, so
        // STORE has the same 55 column placeholders as CREATE plus the id. Both statements rely on
        // every column in IH_FIELDS being written with ", " between them.
        STORE = "update INVOICEHEADER set " + IH_FIELDS.replace(", ", " = ?, ") + " = ? where invoiceheader_id = ?";
        LOAD = "select " + IH_FIELDS + " from INVOICEHEADER where invoiceheader_id = ?";
        REMOVE = "delete from INVOICEHEADER where invoiceheader_id = ?";
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from INVOICEHEADER where invoiceheader_id = ? for update";
    }

    /** The document type this delegate works on: 1 invoice, 2 statement. */
    public int getDocumentType() {
        return documentType;
    }

    /** The prefix of the document number sequences, completed with the business unit code. */
    public String getSequencePrefix() {
        return sequencePrefix;
    }

    /* ------------------------------------------------------------ CRUD */

    @Override
    public long create(final PreparedStatement stmt, final InvoiceHeader ih, final long sysUserID) throws Exception {
        // An id of 0 or below means a new row, and the id is taken from the table's sequence. A
        // positive id set by the caller is inserted as it is.
        if (ih.getID() <= 0) {
            ih.setID(getTableNextID(TABLENAME));
        }
        // A header with no document type gets the type of this delegate (1 invoice, 2 statement).
        if (ih.getDocumentType() == 0) {
            ih.setDocumentType(documentType);
        }
        // A statement is numbered when it is made (an invoice only when it is finalized): the
        // statement run copies the number onto its finance charges right after the create. The
        // sequence is named by the unit's code, as the unit's number ranges (PDBusinessUnit) name it.
        if (ih.getDocumentType() == STATEMENT_DOCUMENT_TYPE && ih.getInvoiceNumber() == 0) {
            // With no invoicing unit on the header, the session's current business unit names the
            // sequence. The header's unit column still stays NULL in that case.
            final BusinessUnit bu = ih.getInvoiceBusinessUnit() != null ? ih.getInvoiceBusinessUnit() : getSession().getCurrentBusinessUnit();
            ih.setInvoiceNumber(getSequenceNextVal(sequencePrefix + unitCode(bu)));
        }
        // storeCustomerCopies is an UPDATE of the new row, so it has to run after the insert.
        // store() does not call it, so the copied numbers, names and delivery address stay as they
        // were first written.
        final int idx = bindFields(stmt, ih, sysUserID);
        stmt.setLong(idx, ih.getID());
        stmt.executeUpdate();
        storeCustomerCopies(ih);
        return ih.getID();
    }

    /**
     * Keeps on the new header what its prints and exports read from it: number and name of the bill-to
     * and deliver-to customers, and the delivery address (the one set on the header, else its stored row).
     */
    private void storeCustomerCopies(final InvoiceHeader ih) throws ServerArchipelException {
        final Address d = ih.getDeliveryAddress();
        // Each delivery column takes the value set on the header when it is not null, else that
        // column of the ADDRESS row with this id. With no delivery address at all, both binds are
        // null and the column becomes NULL.
        final Long addressID = d != null && d.getID() > 0 ? d.getID() : null;
        SqlRows.execute("update INVOICEHEADER set "
            + "billtocustomernumber = (select customernumber from CUSTOMER where customer_id = INVOICEHEADER.billtocustomer_link_id), "
            + "billtocustomername = (select nvl(legalname, name) from CUSTOMER where customer_id = INVOICEHEADER.billtocustomer_link_id), "
            + "deltocustomernumber = (select customernumber from CUSTOMER where customer_id = INVOICEHEADER.deltocustomer_link_id), "
            + "deltocustomername = (select nvl(legalname, name) from CUSTOMER where customer_id = INVOICEHEADER.deltocustomer_link_id), "
            + "deltostreet = nvl(cast(? as varchar2(100)), (select street from ADDRESS where address_id = cast(? as number(19)))), "
            + "deltostreet2 = nvl(cast(? as varchar2(100)), (select street2 from ADDRESS where address_id = cast(? as number(19)))), "
            + "deltocity = nvl(cast(? as varchar2(100)), (select city from ADDRESS where address_id = cast(? as number(19)))), "
            + "deltozipcode = nvl(cast(? as varchar2(100)), (select zipcode from ADDRESS where address_id = cast(? as number(19)))) where invoiceheader_id = ?",
            d != null ? d.getStreet() : null, addressID, d != null ? d.getStreet2() : null, addressID,
            d != null ? d.getCity() : null, addressID, d != null ? d.getZipCode() : null, addressID, ih.getID());
    }

    @Override
    public void store(final PreparedStatement stmt, final InvoiceHeader ih, final long sysUserID) throws Exception {
        final int idx = bindFields(stmt, ih, sysUserID);
        stmt.setLong(idx, ih.getID());
        stmt.executeUpdate();
    }

    /**
     * Loads the lines of the document (INVOICELINE rows of the header) into the header.
     */
    @Override
    public void loadDetails(final InvoiceHeader ih) throws ServerArchipelException {
        final SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, Long.valueOf(ih.getID()), 9);
        final ArrayList lines = pdInvoiceLine.getCollection(sc);
        ih.setInvoiceLines(lines != null ? lines : new ArrayList());
    }

    /** Binds the IH_FIELDS columns from index 1 and returns the next free index. */
    protected int bindFields(final PreparedStatement stmt, final InvoiceHeader ih, final long sysUserID) throws SQLException {
        int i = 1;
        stmt.setLong(i++, ih.getInvoiceNumber());
        stmt.setDate(i++, ih.getInvoiceDate());
        stmt.setInt(i++, ih.getDocumentType());
        stmt.setInt(i++, ih.getInvoiceType());
        setId(stmt, i++, ih.getStatus());
        setId(stmt, i++, ih.getInvoiceBusinessUnit());
        // the generators set the debtor only: it is the bill-to customer of the invoice
        setId(stmt, i++, ih.getBillToCustomer() != null ? ih.getBillToCustomer() : ih.getDebtor());
        setId(stmt, i++, ih.getCustomer());
        setId(stmt, i++, ih.getCurrency());
        setId(stmt, i++, ih.getInvoiceFrequency());
        setId(stmt, i++, ih.getCluster());
        stmt.setDate(i++, ih.getStartDate());
        stmt.setDate(i++, ih.getEndDate());
        stmt.setInt(i++, ih.getStartWeek());
        stmt.setInt(i++, ih.getEndWeek());
        stmt.setInt(i++, ih.getStartMonth());
        stmt.setInt(i++, ih.getEndMonth());
        stmt.setInt(i++, ih.getStartYear());
        stmt.setInt(i++, ih.getEndYear());
        stmt.setDate(i++, ih.getNextPeriodStartDate());
        stmt.setDate(i++, ih.getNextPeriodEndDate());
        stmt.setInt(i++, ih.getNextPeriodEndWeek());
        stmt.setDouble(i++, ih.getTotalAmountExclVAT());
        stmt.setDouble(i++, ih.getPayThisAmount());
        stmt.setDouble(i++, ih.getPreBilledAmount());
        stmt.setDouble(i++, ih.getPaidAmount());
        stmt.setDouble(i++, ih.getRoundingAmount());
        stmt.setDouble(i++, ih.getTotalPlusAdjustment());
        stmt.setDouble(i++, ih.getTotalMinusAdjustment());
        stmt.setDouble(i++, ih.getCashCollected());
        stmt.setInt(i++, ih.getCredited());
        setId(stmt, i++, ih.getCreditedInvoiceHeader());
        // Any parent id of 0 or below, NO_PARENT (-999) included, is written as NULL.
        // readDataIntoObject turns a NULL back into -999, so "no parent" survives a store and
        // load.
        if (ih.getParentInvoiceHeaderID() > 0) {
            stmt.setLong(i++, ih.getParentInvoiceHeaderID());
        } else {
            stmt.setNull(i++, Types.NUMERIC);
        }
        setId(stmt, i++, ih.getRouteControl());
        setId(stmt, i++, ih.getStop());
        stmt.setInt(i++, ih.getRouteNumber());
        stmt.setString(i++, ih.getSplitUpCode());
        stmt.setString(i++, ih.getSplitUpDesc());
        stmt.setInt(i++, ih.getSplitLevel());
        stmt.setString(i++, ih.getPurchaseOrder());
        stmt.setString(i++, ih.getInvoiceComments());
        stmt.setString(i++, ih.getEmaiAddress());
        stmt.setInt(i++, ih.getEmailStatus());
        stmt.setDate(i++, ih.getPrintDate());
        stmt.setDate(i++, ih.getExternalPrintDate());
        stmt.setDate(i++, ih.getExportDocuware());
        stmt.setString(i++, ih.getExtraName1());
        // the address the document is sent to is kept on the header: the one set on it, else its own columns
        final Address a = ih.getAddress();
        // The street1 test decides both street lines. Take an Address of "Main St"/"Unit 4": with
        // street1 unset, both come from the Address. With street1 set and street2 unset, street2
        // stays NULL.
        stmt.setString(i++, a != null && ih.getStreet1() == null ? a.getStreet() : ih.getStreet1());
        stmt.setString(i++, a != null && ih.getStreet1() == null ? a.getStreet2() : ih.getStreet2());
        stmt.setString(i++, a != null && ih.getCity() == null ? a.getCity() : ih.getCity());
        stmt.setString(i++, a != null && ih.getZipCode() == null ? a.getZipCode() : ih.getZipCode());
        stmt.setInt(i++, ih.getRealCollectionType());
        setId(stmt, i++, ih.getInvoiceJobSchedule());
        stmt.setLong(i++, sysUserID);
        // The header object gets the same timestamp that is written to the row, so it matches the
        // audit pair that LOCK_AND_GET_UPD_INFO reads back.
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        stmt.setTimestamp(i++, now);
        ih.setTimestamp(now);
        return i;
    }

    private static void setId(final PreparedStatement stmt, final int idx, final PersistentObject po) throws SQLException {
        if (po == null || po.getID() <= 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    @Override
    public void loadInfo(final PreparedStatement stmt, final InvoiceHeader ih) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, ih.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is reported with the NO_DATA_FOUND code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readDataIntoObject(rs, ih, 1);
        } finally {
            DbUtils.close(rs);
        }
        // The status comes with its type and code: the prints and the settling of a document
        // test the code ("2" settled) right after the load.
        if (ih.getStatus() != null) {
            // Runs a separate query after the result set is closed. The status code ("2" settled)
            // is what the callers test.
            for (final Object[] r : SqlRows.rows("select statustype, code from STATUS where status_id = ?", ih.getStatus().getID())) {
                ih.getStatus().setStatusType(SqlRows.toStr(r[0]));
                ih.getStatus().setCode(SqlRows.toStr(r[1]));
            }
        }
        // the bill-to and delivery customers come with the number and names printed on the document
        for (final Customer c : new Customer[] { ih.getDebtor(), ih.getBillToCustomer(), ih.getCustomer() }) {
            if (c != null) {
                for (final Object[] r : SqlRows.rows("select customernumber, name, nvl(legalname, name) from CUSTOMER where customer_id = ?", c.getID())) {
                    c.setNumber(SqlRows.toLong(r[0]));
                    c.setName(SqlRows.toStr(r[1]));
                    c.setLegalName(SqlRows.toStr(r[2]));
                }
            }
        }
    }

    @Override
    public int readDataIntoObject(final ResultSet rs, final InvoiceHeader ih, final int start) throws SQLException {
        int i = start;
        ih.setInvoiceNumber(rs.getLong(i++));
        ih.setInvoiceDate(rs.getDate(i++));
        ih.setDocumentType(rs.getInt(i++));
        ih.setInvoiceType(rs.getInt(i++));
        // getLong gives 0 for a NULL column, so wasNull() has to be tested right after each read.
        // The shared variable id is reused for every reference column.
        long id = rs.getLong(i++);
        ih.setStatus(rs.wasNull() ? null : new Status(id));
        id = rs.getLong(i++);
        ih.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
        id = rs.getLong(i++);
        ih.setBillToCustomer(rs.wasNull() ? null : new Customer(id));
        // the bill-to customer is the debtor of the invoice
        ih.setDebtor(ih.getBillToCustomer() == null ? null : new obvatia.bl.customer.Debtor(id));
        id = rs.getLong(i++);
        ih.setCustomer(rs.wasNull() ? null : new Customer(id));
        id = rs.getLong(i++);
        ih.setCurrency(rs.wasNull() ? null : new Currency(id));
        id = rs.getLong(i++);
        ih.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(id));
        id = rs.getLong(i++);
        ih.setCluster(rs.wasNull() ? null : new Cluster(id));
        ih.setStartDate(rs.getDate(i++));
        ih.setEndDate(rs.getDate(i++));
        ih.setStartWeek(rs.getInt(i++));
        ih.setEndWeek(rs.getInt(i++));
        ih.setStartMonth(rs.getInt(i++));
        ih.setEndMonth(rs.getInt(i++));
        ih.setStartYear(rs.getInt(i++));
        ih.setEndYear(rs.getInt(i++));
        ih.setNextPeriodStartDate(rs.getDate(i++));
        ih.setNextPeriodEndDate(rs.getDate(i++));
        ih.setNextPeriodEndWeek(rs.getInt(i++));
        ih.setTotalAmountExclVAT(rs.getDouble(i++));
        ih.setPayThisAmount(rs.getDouble(i++));
        ih.setPreBilledAmount(rs.getDouble(i++));
        ih.setPaidAmount(rs.getDouble(i++));
        ih.setRoundingAmount(rs.getDouble(i++));
        ih.setTotalPlusAdjustment(rs.getDouble(i++));
        ih.setTotalMinusAdjustment(rs.getDouble(i++));
        ih.setCashCollected(rs.getDouble(i++));
        ih.setCredited(rs.getInt(i++));
        id = rs.getLong(i++);
        ih.setCreditedInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(id));
        // no parent (a normal invoice) reads -999, as the invoice generators set it and the billing code tests it
        id = rs.getLong(i++);
        ih.setParentInvoiceHeaderID(rs.wasNull() ? NO_PARENT : id);
        id = rs.getLong(i++);
        ih.setRouteControl(rs.wasNull() ? null : new RouteControl(id));
        id = rs.getLong(i++);
        ih.setStop(rs.wasNull() ? null : new Stop(id));
        ih.setRouteNumber(rs.getInt(i++));
        ih.setSplitUpCode(rs.getString(i++));
        ih.setSplitUpDesc(rs.getString(i++));
        ih.setSplitLevel(rs.getInt(i++));
        ih.setPurchaseOrder(rs.getString(i++));
        ih.setInvoiceComments(rs.getString(i++));
        ih.setEmaiAddress(rs.getString(i++));
        ih.setEmailStatus(rs.getInt(i++));
        ih.setPrintDate(rs.getDate(i++));
        ih.setExternalPrintDate(rs.getDate(i++));
        ih.setExportDocuware(rs.getDate(i++));
        ih.setExtraName1(rs.getString(i++));
        ih.setStreet1(rs.getString(i++));
        ih.setStreet2(rs.getString(i++));
        ih.setCity(rs.getString(i++));
        ih.setZipCode(rs.getString(i++));
        // An address object is made only when street, city or zip code is set. A second street
        // line alone gives none.
        if (ih.getStreet1() != null || ih.getCity() != null || ih.getZipCode() != null) {
            final Address a = new Address();
            a.setStreet(ih.getStreet1());
            a.setStreet2(ih.getStreet2());
            a.setCity(ih.getCity());
            a.setZipCode(ih.getZipCode());
            ih.setAddress(a);
        }
        ih.setRealCollectionType(rs.getInt(i++));
        id = rs.getLong(i++);
        ih.setInvoiceJobSchedule(rs.wasNull() ? null : new InvoiceJobSchedule(id));
        ih.setSystemUserID(rs.getLong(i++));
        ih.setTimestamp(rs.getTimestamp(i++));
        return i;
    }

    @Override
    public int readDataIntoObject(final ResultSet rs, final InvoiceHeader ih, final int idx, final boolean loadAll) throws SQLException {
        return readDataIntoObject(rs, ih, idx);
    }

    /* ------------------------------------------------------------ SQL helpers */

    /** Binds the values by position; null is bound as a NULL of type VARCHAR. */
    protected static void bindValues(final PreparedStatement stmt, final Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            final Object p = params[i];
            // NULL is bound as VARCHAR. A java.util.Date that is neither a sql Date nor a
            // Timestamp is bound as a Timestamp, so its time of day is kept.
            if (p == null) {
                stmt.setNull(i + 1, Types.VARCHAR);
            } else if (p instanceof java.util.Date && !(p instanceof Date) && !(p instanceof Timestamp)) {
                stmt.setTimestamp(i + 1, new Timestamp(((java.util.Date) p).getTime()));
            } else {
                stmt.setObject(i + 1, p);
            }
        }
    }

    /** Runs an insert, update or delete and returns the row count. */
    protected int ihUpdate(final String sql, final Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            bindValues(stmt, params);
            return stmt.executeUpdate();
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Reads the first column of every row. */
    protected ArrayList<Object> ihQueryColumn(final String sql, final Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<Object> values = new ArrayList<>();
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            bindValues(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return values;
    }

    /** Reads the first column of every row as ids. */
    protected ArrayList<Long> ihQueryIDs(final String sql, final Object... params) throws ServerArchipelException {
        final ArrayList<Long> ids = new ArrayList<>();
        for (final Object o : ihQueryColumn(sql, params)) {
            // NULL values are skipped, so the list can be shorter than the row count.
            if (o != null) {
                ids.add(((Number) o).longValue());
            }
        }
        return ids;
    }

    /** The first column of the first row as a number, 0 when there is no row or it is null. */
    protected Number ihQueryNumber(final String sql, final Object... params) throws ServerArchipelException {
        final ArrayList<Object> values = ihQueryColumn(sql, params);
        if (values.isEmpty() || values.get(0) == null) {
            // Returns an Integer 0 in these cases, so callers read it through longValue, intValue
            // or doubleValue.
            return 0;
        }
        return (Number) values.get(0);
    }

    protected String ihQueryString(final String sql, final Object... params) throws ServerArchipelException {
        final ArrayList<Object> values = ihQueryColumn(sql, params);
        return values.isEmpty() || values.get(0) == null ? null : values.get(0).toString();
    }

    protected Date ihQueryDate(final String sql, final Object... params) throws ServerArchipelException {
        final ArrayList<Object> values = ihQueryColumn(sql, params);
        if (values.isEmpty() || values.get(0) == null) {
            return null;
        }
        return new Date(((java.util.Date) values.get(0)).getTime());
    }

    /** Loads the invoice headers whose ids the query returns, in query order. */
    protected ArrayList<InvoiceHeader> ihLoadHeaders(final String sql, final Object... params) throws ServerArchipelException {
        final ArrayList<InvoiceHeader> headers = new ArrayList<>();
        // Each header is loaded by its own loadInfo, which adds status and customer queries per
        // header.
        for (final long id : ihQueryIDs(sql, params)) {
            final InvoiceHeader ih = new InvoiceHeader(id);
            loadInfo(ih);
            headers.add(ih);
        }
        return headers;
    }

    /** The first header the query returns, or null. */
    protected InvoiceHeader ihLoadFirst(final String sql, final Object... params) throws ServerArchipelException {
        final ArrayList<Long> ids = ihQueryIDs(sql, params);
        if (ids.isEmpty()) {
            return null;
        }
        final InvoiceHeader ih = new InvoiceHeader(ids.get(0));
        loadInfo(ih);
        return ih;
    }

    /** Calls a stored procedure whose last parameter is a numeric out value and returns it. */
    protected int ihCallProcedure(final String name, final Object... params) throws ServerArchipelException {
        CallableStatement stmt = null;
        try {
            // With two parameters this calls name with three placeholders, and the last is the out
            // value.
            stmt = Transaction.getConnection().prepareCall("{call " + name + "(" + getParams(params.length + 1) + ")}");
            bindValues(stmt, params);
            stmt.registerOutParameter(params.length + 1, Types.NUMERIC);
            stmt.execute();
            return stmt.getInt(params.length + 1);
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Ids of the persistent objects of a list (objects or Long ids). */
    protected static ArrayList<Long> idsOf(final List<?> objects) {
        final ArrayList<Long> ids = new ArrayList<>();
        if (objects != null) {
            for (final Object o : objects) {
                // Entries that are neither a persistent object nor a Number are silently left out.
                if (o instanceof PersistentObject) {
                    ids.add(((PersistentObject) o).getID());
                } else if (o instanceof Number) {
                    ids.add(((Number) o).longValue());
                }
            }
        }
        return ids;
    }

    protected long statusID(final String code) throws ServerArchipelException {
        return AppServer.getInstance().getStatusID(STATUS_TYPE_INVOICE, code, getSession().getLocale());
    }

    protected static Date toSqlDate(final java.util.Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    /* ------------------------------------------------------------ loading */

    @Override
    public void loadWithLock(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // "for update" locks the row until the transaction ends.
            stmt = Transaction.getConnection().prepareStatement(LOAD + " for update");
            loadInfo(stmt, invoiceHeader);
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void loadMinInfo(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select invoicenumber, invoicedate, documenttype, status_id, "
                + "billtocustomer_link_id, deltocustomer_link_id, invoicebusinessunit_id, paythisamount, parentinvoiceheader_id "
                + "from INVOICEHEADER where invoiceheader_id = ?");
            stmt.setLong(1, invoiceHeader.getID());
            rs = stmt.executeQuery();
            // With no row the header is left unchanged and no error is raised, unlike loadInfo.
            if (rs.next()) {
                invoiceHeader.setInvoiceNumber(rs.getLong(1));
                invoiceHeader.setInvoiceDate(rs.getDate(2));
                invoiceHeader.setDocumentType(rs.getInt(3));
                invoiceHeader.setStatus(new Status(rs.getLong(4)));
                invoiceHeader.setBillToCustomer(new Customer(rs.getLong(5)));
                final long delTo = rs.getLong(6);
                invoiceHeader.setCustomer(rs.wasNull() ? null : new Customer(delTo));
                invoiceHeader.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(7)));
                invoiceHeader.setPayThisAmount(rs.getDouble(8));
                final long parentID = rs.getLong(9);
                invoiceHeader.setParentInvoiceHeaderID(rs.wasNull() ? NO_PARENT : parentID);
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadOnlyDebtorAndSplitUpCode(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(
                "select billtocustomer_link_id, splitupcode, splitupdescription from INVOICEHEADER where invoiceheader_id = ?");
            stmt.setLong(1, invoiceHeader.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Debtor and bill-to customer are given the same id.
                invoiceHeader.setBillToCustomer(new Customer(rs.getLong(1)));
                invoiceHeader.setDebtor(new obvatia.bl.customer.Debtor(rs.getLong(1)));
                invoiceHeader.setSplitUpCode(rs.getString(2));
                invoiceHeader.setSplitUpDesc(rs.getString(3));
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadUSInfo(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(
                "select checknumber, cashcollected, taxable, routenumber from INVOICEHEADER where invoiceheader_id = ?");
            stmt.setLong(1, invoiceHeader.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                invoiceHeader.setCheckNumber(rs.getString(1));
                invoiceHeader.setCashCollected(rs.getDouble(2));
                // Only "Y" reads as taxable. NULL or any other value reads false.
                invoiceHeader.setTaxable("Y".equals(rs.getString(3)));
                invoiceHeader.setRouteNumber(rs.getInt(4));
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void storeUS(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Writes taxable as Y/N, the values loadUSInfo reads.
        ihUpdate("update INVOICEHEADER set checknumber = ?, cashcollected = ?, taxable = ?, routenumber = ? where invoiceheader_id = ?",
            invoiceHeader.getCheckNumber(), invoiceHeader.getCashCollected(), invoiceHeader.isTaxable() ? "Y" : "N",
            invoiceHeader.getRouteNumber(), invoiceHeader.getID());
    }

    /**
     * Column (of the header alias IH) of a property the callers' selection criteria name: the
     * invoice's customer (delivery customer), its debtor (bill-to customer), status (also by
     * status type and code), invoice type, invoicing business unit, frequency, dates, route
     * control, the consolidation and revenue flags and the appendix report type; null for other
     * properties (debtorOrPayByCust is taken out of the criteria by loadCollection).
     */
    @Override
    public String getDBColumnByProperty(final String property) {
        // The property is matched case-insensitively. Properties not listed fall back to the
        // superclass.
        switch (property.toLowerCase()) {
            case "customer":
                return "IH.deltocustomer_link_id";
            case "debtor":
                return "IH.billtocustomer_link_id";
            case "status":
                return "IH.status_id";
            case "status_type":
                return "(select S.statustype from STATUS S where S.status_id = IH.status_id)";
            case "status_code":
                return "(select S.code from STATUS S where S.status_id = IH.status_id)";
            case "invoicetype":
                return "IH.invoicetype";
            case "invoicebusinessunit":
                return "IH.invoicebusinessunit_id";
            case "invoicefrequency":
                return "IH.invoicefrequency_id";
            case "invoicedate":
                return "IH.invoicedate";
            case "startdate":
                return "IH.startdate";
            case "enddate":
                return "IH.enddate";
            case "routecontrol":
                return "IH.routecontrol_id";
            // 'Y' for a header not linked to a consolidated invoice yet whose debtor's billing info
            // asks for consolidated invoices (compared with a Boolean, bound as Y/N)
            case "addtoconsolidatedinv":
                // NULL for a header that already has a parent, so the comparison with Y/N finds
                // nothing for it.
                return "(select CBI.consolidatedinvoice from CUSTOMERBILLINGINFO CBI "
                    + "where CBI.customer_id = IH.billtocustomer_link_id and IH.parentinvoiceheader_id is null)";
            // 'Y' for revenue invoices and revenue credit notes (document types 4 and 5)
            case "revenueinvoices":
                return "(case when IH.documenttype in (4, 5) then 'Y' else 'N' end)";
            // the appendix filter of getAppendixesToPrintForInvoiceWithSC (alias IA)
            case "reporttype":
                return "IA.reporttype";
            default:
                return super.getDBColumnByProperty(property);
        }
    }

    /** All headers matching the criteria, ordered by invoice number. */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<InvoiceHeader> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc, "IH.invoicenumber", true, null, false, false);
    }

    @Override
    public ArrayList getCollection(final SelectionCriteria sc, final String orderBy, final boolean ascending, final String secondOrderBy,
                                   final boolean loadLines, final boolean loadCustomer) throws ServerArchipelException {
        // The sort keys come from the caller's own code, never from user input.
        String orderClause = null;
        if (orderBy != null && !orderBy.isEmpty()) {
            // This overload sorts amounts with 2 decimals. The second key has no direction, so it
            // sorts ascending.
            orderClause = sortColumn(orderBy, 2) + (ascending ? " asc" : " desc");
            if (secondOrderBy != null && !secondOrderBy.isEmpty()) {
                orderClause += ", " + sortColumn(secondOrderBy, 2);
            }
        }
        return loadCollection(sc, orderClause, null, loadLines, loadCustomer);
    }

    @Override
    public ArrayList getCollection(final SelectionCriteria sc, final String orderBy, final boolean ascending, final boolean loadLines)
            throws ServerArchipelException {
        return loadCollection(sc, orderBy != null && !orderBy.isEmpty() ? sortColumn(orderBy, 2) + (ascending ? " asc" : " desc") : null,
            null, loadLines, false);
    }

    @Override
    public ArrayList getCollection(final SelectionCriteria sc, final String orderBy, final boolean ascending, final String secondOrderBy,
            final boolean secondAscending, final int amountDecimals, final boolean loadLines, final String extraCondition,
            final Boolean loadCustomer) throws ServerArchipelException {
        String orderClause = null;
        if (orderBy != null && !orderBy.isEmpty()) {
            orderClause = sortColumn(orderBy, amountDecimals) + (ascending ? " asc" : " desc");
            if (secondOrderBy != null && !secondOrderBy.isEmpty()) {
                orderClause += ", " + sortColumn(secondOrderBy, amountDecimals) + (secondAscending ? " asc" : " desc");
            }
        }
        return loadCollection(sc, orderClause, extraCondition, loadLines, Boolean.TRUE.equals(loadCustomer));
    }

    /**
     * SQL sort expression of a sort key: the property names deltocustomernumber,
     * billtocustomernumber, preBilledAmountAbs (rounded to the decimals), preBilledAmount and
     * routeStop, other keys as columns of the alias IH.
     */
    private static String sortColumn(final String key, final int amountDecimals) {
        if ("deltocustomernumber".equalsIgnoreCase(key)) {
            return "(select C.customernumber from CUSTOMER_LINK C where C.customer_link_id = IH.deltocustomer_link_id)";
        }
        if ("billtocustomernumber".equalsIgnoreCase(key)) {
            return "(select C.customernumber from CUSTOMER_LINK C where C.customer_link_id = IH.billtocustomer_link_id)";
        }
        if ("preBilledAmountAbs".equalsIgnoreCase(key)) {
            // Example: 2 decimals give round(abs(IH.prebillamount), 2), so amounts equal to the
            // cent sort together. Negative decimals count as 0.
            return "round(abs(IH.prebillamount), " + Math.max(0, amountDecimals) + ")";
        }
        if ("preBilledAmount".equalsIgnoreCase(key)) {
            return "IH.prebillamount";
        }
        // the order of the invoice's stop on its route (the route settlement lists them so)
        if ("routeStop".equalsIgnoreCase(key)) {
            return "(select S.stopnumber from STOP S where S.stop_id = IH.stop_id)";
        }
        // A plain name such as "invoicedate" becomes "IH.invoicedate". Keys with a dot or other
        // characters, such as "IH.invoicedate" or "C.name", pass as they are.
        return key.indexOf('.') < 0 && key.matches("[A-Za-z_]+") ? "IH." + key : key;
    }

    /** Headers matching the criteria and the extra condition, in the order given by the SQL order clause. */
    private ArrayList<InvoiceHeader> loadCollection(final SelectionCriteria sc, final String orderClause, final String extraCondition,
            final boolean loadLines, final boolean loadCustomer) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<InvoiceHeader> al = new ArrayList<>();
        try {
            // debtorOrPayByCust (as in PDARTransaction) matches the bill-to customer or the invoice's
            // pay-by customer; it is taken out of a copy of the criteria and bound twice.
            SelectionCriteria criteria = sc;
            Long debtorOrPayBy = null;
            // The condition is removed from a copy, so the caller's criteria keep it. Its value
            // must be a Number, the customer link id.
            final SelectionCriteria.ConditionObject payByCond = sc == null ? null : sc.getConditionForField("debtorOrPayByCust");
            if (payByCond != null) {
                debtorOrPayBy = ((Number) payByCond.value).longValue();
                criteria = sc.makeCopy();
                criteria.removeCondition(criteria.getConditionForField("debtorOrPayByCust"));
            }
            String sql = "select IH.invoiceheader_id, " + getTableFields("IH") + " from INVOICEHEADER IH";
            final String where = getSQLWhere(criteria);
            final List<String> conditions = new ArrayList<>();
            // The two debtorOrPayBy placeholders are bound first, so this condition must stay
            // first in the list. The criteria then bind from index 3.
            if (debtorOrPayBy != null) {
                conditions.add("(IH.billtocustomer_link_id = ? or exists (select 1 from INVOICEHEADEREXTRAINFO IHE "
                    + "where IHE.invoiceheader_id = IH.invoiceheader_id and IHE.paybycustomer_link_id = ?))");
            }
            if (where != null) {
                conditions.add(where);
            }
            // extraCondition is pasted into the SQL without binding anything, so it must not
            // contain "?" placeholders.
            if (extraCondition != null && !extraCondition.trim().isEmpty()) {
                conditions.add("(" + extraCondition + ")");
            }
            if (!conditions.isEmpty()) {
                sql += " where " + String.join(" and ", conditions);
            }
            if (orderClause != null) {
                sql += " order by " + orderClause;
            }
            stmt = Transaction.getConnection().prepareStatement(sql);
            // Bind order must follow the order of conditions: debtorOrPayBy twice, then the
            // criteria starting at bindFrom.
            int bindFrom = 1;
            if (debtorOrPayBy != null) {
                stmt.setLong(bindFrom++, debtorOrPayBy);
                stmt.setLong(bindFrom++, debtorOrPayBy);
            }
            if (where != null) {
                doBindVariables(bindFrom, stmt, criteria);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                final InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
                readDataIntoObject(rs, ih, 2);
                al.add(ih);
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Customers and lines are loaded only after the result set is closed. Each one runs
        // further queries per header.
        for (final InvoiceHeader ih : al) {
            if (loadCustomer && ih.getBillToCustomer() != null) {
                genericLoadInfo(ih.getBillToCustomer());
            }
            if (loadLines) {
                ih.setInvoiceLines(loadRelatedChildren("select invoiceline_id from INVOICELINE where invoiceheader_id = ? order by invoiceline_id",
                    ih.getID(), "obvatia.bl.billing.InvoiceLine"));
            }
        }
        return al;
    }

    @Override
    public boolean existsInvoice(final SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "select 1 from INVOICEHEADER IH";
            final String where = getSQLWhere(sc);
            if (where != null) {
                sql += " where " + where;
            }
            stmt = Transaction.getConnection().prepareStatement(sql);
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            return rs.next();
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public InvoiceHeader getInvoiceHeaderByNumber(final long invoiceNumber) throws ServerArchipelException {
        return getDocumentHeaderByNumber(invoiceNumber, documentType);
    }

    @Override
    public InvoiceHeader getDocumentHeaderByNumber(final long number, final int docType) throws ServerArchipelException {
        // If several headers share number and type, the query has no order and the database
        // decides which one is returned.
        return ihLoadFirst("select invoiceheader_id from INVOICEHEADER where invoicenumber = ? and documenttype = ?", number, docType);
    }

    @Override
    public PersistentObject getCustomerInfoForPrint(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // The bill-to id is read when the header has none. With no row, ihQueryNumber gives 0 and
        // the customer has id 0.
        final Customer customer = invoiceHeader.getBillToCustomer() != null ? invoiceHeader.getBillToCustomer()
            : new Customer(ihQueryNumber("select billtocustomer_link_id from INVOICEHEADER where invoiceheader_id = ?",
                invoiceHeader.getID()).longValue());
        genericLoadInfo(customer);
        // the callers read the mail/fax flags of the billing info and the code and translate flag of the language
        loadBillingInfo(customer);
        genericLoadInfo(customer.getLanguage());
        invoiceHeader.setBillToCustomer(customer);
        return customer;
    }

    @Override
    public void getInvoiceExtraInfo(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select paybycustomer_link_id, bankaccount, paymenttype, "
                + "paymenttermsdescription, paymenttermsduedate, netpaymentdays, paymentdiscount, paymentdiscountdays, "
                + "paymentdiscount2, discountdays2, acceptgirocodeline, acceptgiroreference "
                + "from INVOICEHEADEREXTRAINFO where invoiceheader_id = ?");
            stmt.setLong(1, invoiceHeader.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                int i = 1;
                final long payBy = rs.getLong(i++);
                invoiceHeader.setPayByCustomer(rs.wasNull() ? null : new Customer(payBy));
                invoiceHeader.setBankAccount(rs.getString(i++));
                invoiceHeader.setPaymentType(rs.getInt(i++));
                invoiceHeader.setPaymentTermsDescription(rs.getString(i++));
                invoiceHeader.setPaymentTermsDueDate(rs.getDate(i++));
                invoiceHeader.setNetPaymentDays(rs.getInt(i++));
                invoiceHeader.setPaymentDiscount(rs.getDouble(i++));
                invoiceHeader.setPaymentDiscountDays(rs.getInt(i++));
                invoiceHeader.setPaymentDiscount2(rs.getDouble(i++));
                invoiceHeader.setDiscountdays2(rs.getInt(i++));
                invoiceHeader.setAcceptGiroCodeLine(rs.getString(i++));
                invoiceHeader.setAcceptGiroReference(rs.getString(i));
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void getDiscountInfoFromIHEI(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select paymentdiscount, paymentdiscountdays, paymentdiscount2, "
                + "discountdays2, netpaymentdays from INVOICEHEADEREXTRAINFO where invoiceheader_id = ?");
            stmt.setLong(1, invoiceHeader.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                invoiceHeader.setPaymentDiscount(rs.getDouble(1));
                invoiceHeader.setPaymentDiscountDays(rs.getInt(2));
                invoiceHeader.setPaymentDiscount2(rs.getDouble(3));
                invoiceHeader.setDiscountdays2(rs.getInt(4));
                invoiceHeader.setNetPaymentDays(rs.getInt(5));
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Date getPaymentTermsDueDate(final long invoiceHeaderID) throws ServerArchipelException {
        return ihQueryDate("select paymenttermsduedate from INVOICEHEADEREXTRAINFO where invoiceheader_id = ?", invoiceHeaderID);
    }

    @Override
    public ArrayList getTaxAuthorities(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return ihQueryColumn("select distinct TD.code from INVOICELINE IL, TAXDEFINITION TD "
            + "where IL.invoiceheader_id = ? and TD.taxdefinition_id = IL.taxdefinition_id order by TD.code", invoiceHeader.getID());
    }

    @Override
    public ArrayList getInvoicesForStop(final Stop stop, final long cancelledStatusID) throws ServerArchipelException {
        return ihLoadHeaders("select invoiceheader_id from INVOICEHEADER where stop_id = ? and status_id <> ? order by invoicenumber",
            stop.getID(), cancelledStatusID);
    }

    @Override
    public ArrayList getInvoicesForPDAStop(final Stop stop, final long cancelledStatusID) throws ServerArchipelException {
        // A standalone invoice has no parent. A consolidated parent points to itself. Children of
        // a consolidated invoice are left out, so the stop shows the parent only.
        return ihLoadHeaders("select invoiceheader_id from INVOICEHEADER where stop_id = ? and status_id <> ? "
            + "and (parentinvoiceheader_id is null or parentinvoiceheader_id = invoiceheader_id) order by invoicenumber",
            stop.getID(), cancelledStatusID);
    }

    @Override
    public List getInvoiceDTOsForPDAStop(final Stop stop, final long cancelledStatusID) throws ServerArchipelException {
        return getInvoicesForPDAStop(stop, cancelledStatusID);
    }

    @Override
    public ArrayList getNotFinalizedInvoices(final long customerID, final long businessUnitID) throws ServerArchipelException {
        // -1 means any frequency.
        return getNotFinalizedInvoices(customerID, businessUnitID, -1);
    }

    @Override
    public ArrayList getNotFinalizedInvoices(final long customerID, final long businessUnitID, final long invoiceFrequencyID)
            throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        String sql = "select invoiceheader_id from INVOICEHEADER where billtocustomer_link_id = ? and invoicebusinessunit_id = ? "
            + "and documenttype = ? and status_id = ?";
        params.add(customerID);
        params.add(businessUnitID);
        params.add(documentType);
        params.add(statusID(STATUS_GENERATED));
        // An id of 0 or below adds no frequency filter.
        if (invoiceFrequencyID > 0) {
            sql += " and invoicefrequency_id = ?";
            params.add(invoiceFrequencyID);
        }
        return ihLoadHeaders(sql + " order by invoicedate", params.toArray());
    }

    @Override
    public ArrayList getInvoiceHeadersForSchedule(final long invoiceJobScheduleID, final long businessUnitID, final boolean withLines)
            throws ServerArchipelException {
        final ArrayList<InvoiceHeader> headers = ihLoadHeaders("select invoiceheader_id from INVOICEHEADER "
            + "where invoicejobschedule_id = ? and invoicebusinessunit_id = ? order by invoicenumber", invoiceJobScheduleID, businessUnitID);
        if (withLines) {
            for (final InvoiceHeader ih : headers) {
                ih.setInvoiceLines(loadRelatedChildren("select invoiceline_id from INVOICELINE where invoiceheader_id = ? order by invoiceline_id",
                    ih.getID(), "obvatia.bl.billing.InvoiceLine"));
            }
        }
        return headers;
    }

    @Override
    public long getCustomerWithNotSettledInvoice(final ArrayList customers, final Date cutOffDate) throws ServerArchipelException {
        // An empty list returns 0 without a query.
        final ArrayList<Long> ids = idsOf(customers);
        if (ids.isEmpty()) {
            return 0;
        }
        final List<Object> params = new ArrayList<>();
        params.add(statusID(STATUS_SETTLED));
        params.add(statusID(STATUS_CANCELLED));
        params.add(cutOffDate);
        params.addAll(ids);
        // The lowest matching customer link id, 0 when none. Only invoices (type 1) that are
        // neither settled nor cancelled, dated up to the cut-off, count.
        return ihQueryNumber("select min(billtocustomer_link_id) from INVOICEHEADER where status_id not in (?, ?) and documenttype = 1 "
            + "and invoicedate <= ? and billtocustomer_link_id in (" + getParams(ids.size()) + ")", params.toArray()).longValue();
    }

    @Override
    public ArrayList<InvoiceAppendix> getAppendixesToPrintForInvoiceWithSC(final long invoiceID, final SelectionCriteria sc,
            final boolean onlyToPrint, final boolean onlyToEmail, final boolean onlyToExport) throws ServerArchipelException {
        // -1 means appendixes of any type.
        final ArrayList<InvoiceAppendix> appendixes = getAppendixesToPrintForInvoice(invoiceID, -1, onlyToPrint, onlyToEmail, onlyToExport);
        if (sc == null) {
            return appendixes;
        }
        // The criteria narrow the appendix definitions; only appendixes that pass them are kept.
        final ArrayList<InvoiceAppendix> filtered = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String where = getSQLWhere(sc);
            stmt = Transaction.getConnection().prepareStatement("select IA.invoiceappendix_id from INVOICEAPPENDIX IA"
                + (where != null ? " where " + where : ""));
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            final ArrayList<Long> allowed = new ArrayList<>();
            while (rs.next()) {
                allowed.add(rs.getLong(1));
            }
            for (final InvoiceAppendix ia : appendixes) {
                // ia.getID() is boxed to a Long, so contains compares values and not references.
                if (allowed.contains(ia.getID())) {
                    filtered.add(ia);
                }
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // With criteria given, an appendix is returned only when the criteria select it.
        return filtered;
    }

    @Override
    public boolean isInvoiceAppendixDefinedForCustomer(final long customerID, final int appendixType) throws ServerArchipelException {
        return ihQueryNumber("select count(*) from INVOICEAPPENDIXPERCUSTOMER IAC, INVOICEAPPENDIX IA where IAC.customer_id = ? "
            + "and IA.invoiceappendix_id = IAC.invoiceappendix_id and IA.invoiceappendixtype = ?", customerID, appendixType).intValue() > 0;
    }

    @Override
    public ArrayList getAdditionalPwbDataForInvoiceAppendix(final long invoiceID) throws ServerArchipelException {
        final ArrayList<Object> rows = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select IHC.client_link_id, IHC.name, IHC.clientnumber "
                + "from INVOICEHEADERCLIENT IHC where IHC.invoiceheader_id = ?");
            stmt.setLong(1, invoiceID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                rows.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getLong(3) });
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    @Override
    public double callBudgetPrice(final long customerID, final CustomerBudgetDefinition budget, final InvoiceHeader invoiceHeader)
            throws ServerArchipelException {
        CallableStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareCall("{? = call budgetprice(?, ?, ?, ?, ?)}");
            stmt.registerOutParameter(1, Types.NUMERIC);
            stmt.setLong(2, customerID);
            stmt.setLong(3, budget.getID());
            stmt.setLong(4, invoiceHeader.getID());
            stmt.setDate(5, invoiceHeader.getStartDate());
            stmt.setDate(6, invoiceHeader.getEndDate());
            stmt.execute();
            return stmt.getDouble(1);
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /* ------------------------------------------------------------ finalization */

    @Override
    public void lockInvoiceHeaders(final ArrayList invoices) throws ServerArchipelException {
        final ArrayList<Long> ids = idsOf(invoices);
        if (!ids.isEmpty()) {
            // The selected ids are discarded, because the query is only there to lock the rows. An
            // empty list is skipped, as "in ()" does not parse.
            ihQueryIDs("select invoiceheader_id from INVOICEHEADER where invoiceheader_id in (" + getParams(ids.size()) + ") for update",
                ids.toArray());
        }
    }

    @Override
    public long getInvoiceNumber(final InvoiceHeader invoiceHeader, final BusinessUnit businessUnit) throws ServerArchipelException {
        // Each business unit has its own number sequence, named by the prefix and the unit code as
        // PDBusinessUnit creates it. The caller reads the number from the header (the finalization
        // ignores the return value).
        final long number = getSequenceNextVal(sequencePrefix + unitCode(businessUnit));
        invoiceHeader.setInvoiceNumber(number);
        return number;
    }

    @Override
    public void updateInvoiceNumber(final InvoiceHeader invoiceHeader, final String prefix) throws ServerArchipelException {
        final BusinessUnit bu = invoiceHeader.getInvoiceBusinessUnit() != null ? invoiceHeader.getInvoiceBusinessUnit()
            : getSession().getCurrentBusinessUnit();
        // A prefix given by the caller replaces this delegate's own sequence prefix. The unit code
        // completes the name in both cases.
        final long number = getSequenceNextVal((prefix != null ? prefix : sequencePrefix) + unitCode(bu));
        invoiceHeader.setInvoiceNumber(number);
        ihUpdate("update INVOICEHEADER set invoicenumber = ? where invoiceheader_id = ?", number, invoiceHeader.getID());
    }

    /** The code of the business unit, read when the unit is only a reference. */
    private static String unitCode(final BusinessUnit bu) throws ServerArchipelException {
        // The code is read from the table only when the unit carries none.
        return bu.getCode() != null ? bu.getCode() : SqlRows.firstString("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?", bu.getID());
    }

    @Override
    public void updateInvoiceNumber(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        updateInvoiceNumber(invoiceHeader, null);
    }

    @Override
    public void updateInvoiceJob(final ArrayList invoices, final long invoiceJobScheduleID) throws ServerArchipelException {
        for (final long id : idsOf(invoices)) {
            ihUpdate("update INVOICEHEADER set invoicejobschedule_id = ? where invoiceheader_id = ?", invoiceJobScheduleID, id);
        }
    }

    @Override
    public void updateChildInvoices(final ArrayList childInvoices, final Status finalStatus, final InvoiceHeader parentInvoiceHeader,
            final boolean finalizeZeroAmount, final boolean allowManualInvDate, final boolean finalizeRevenueInvoices)
            throws ServerArchipelException {
        // Without a usable final status, children become settled (code 2).
        final long statusID = finalStatus != null && finalStatus.getID() > 0 ? finalStatus.getID() : statusID(STATUS_SETTLED);
        final Date parentDate = parentInvoiceHeader.getInvoiceDate() != null
            ? new Date(parentInvoiceHeader.getInvoiceDate().getTime()) : null;
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        for (final long childID : idsOf(childInvoices)) {
            // The parent may be in the list. It is skipped so it keeps its own status, date and
            // self-pointing parent id.
            if (childID == parentInvoiceHeader.getID()) {
                continue;
            }
            // A manually entered invoice date of the child is kept when that is allowed.
            String sql = "update INVOICEHEADER set status_id = ?, parentinvoiceheader_id = ?, invoicedate = "
                + (allowManualInvDate ? "nvl(invoicedate, ?)" : "?") + ", systemuser_id = ?, timestamp = ? where invoiceheader_id = ?";
            // With finalizeZeroAmount off, a child whose pay-this amount is 0 or NULL is not
            // updated at all. It keeps its status and gets no parent.
            if (!finalizeZeroAmount) {
                sql += " and nvl(paythisamount, 0) <> 0";
            }
            ihUpdate(sql, statusID, parentInvoiceHeader.getID(), parentDate, getSysUserID(), now, childID);
            if (finalizeRevenueInvoices) {
                // Revenue invoices carry the placeholder number -999 until they are finalized.
                ihUpdate("update INVOICEHEADER set invoicenumber = ? where invoiceheader_id = ? and invoicenumber = -999",
                    parentInvoiceHeader.getInvoiceNumber(), childID);
            }
        }
    }

    @Override
    public void updateParentForConsolidatedInvoice(final long childInvoiceHeaderID) throws ServerArchipelException {
        // The totals of the parent are the sums over all of its children (the parent itself left out).
        ihUpdate("update INVOICEHEADER P set (totalamountexclvat, paythisamount, prebillamount) = "
            + "(select nvl(sum(C.totalamountexclvat), 0), nvl(sum(C.paythisamount), 0), nvl(sum(C.prebillamount), 0) "
            + "from INVOICEHEADER C where C.parentinvoiceheader_id = P.invoiceheader_id and C.invoiceheader_id <> P.invoiceheader_id) "
            + "where P.invoiceheader_id = (select parentinvoiceheader_id from INVOICEHEADER where invoiceheader_id = ?) "
            + "and P.invoiceheader_id <> ?", childInvoiceHeaderID, childInvoiceHeaderID);
    }

    @Override
    public void updateConsInvoiceLayout(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // The layout becomes NULL when the bill-to customer has no billing info.
        ihUpdate("update INVOICEHEADEREXTRAINFO set formlayout_id = (select CBI.consolidatedinvoicelayout_id "
            + "from INVOICEHEADER IH, CUSTOMERBILLINGINFO CBI where IH.invoiceheader_id = ? and CBI.customer_id = IH.billtocustomer_link_id) "
            + "where invoiceheader_id = ?", invoiceHeader.getID(), invoiceHeader.getID());
    }

    @Override
    public void updateInvoiceRouteNumber(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // The lowest route number above 0 among the children. With none, the header's route number
        // is set to 0.
        final Number routeNumber = ihQueryNumber("select min(routenumber) from INVOICEHEADER where parentinvoiceheader_id = ? "
            + "and invoiceheader_id <> ? and nvl(routenumber, 0) > 0", invoiceHeader.getID(), invoiceHeader.getID());
        invoiceHeader.setRouteNumber(routeNumber.intValue());
        ihUpdate("update INVOICEHEADER set routenumber = ? where invoiceheader_id = ?", routeNumber.intValue(), invoiceHeader.getID());
    }

    @Override
    public void updateChanges_Customer_Wearer(final long invoiceHeaderID, final long customerID) throws ServerArchipelException {
        // The pending customer, wearer and distribution point changes are applied by the database.
        ihCallProcedure("updatechanges_customer_wearer", invoiceHeaderID, customerID);
    }

    /** Date, business unit and amount columns of the tables checked by existsNotInvoicedInfo. */
    private static final String[][] NOT_INVOICED_TABLES = {
        {"EMBLEMHISTORY", "issuedate", "businessunit_id", "amount"},
        {"GARMENTSALESHISTORY", "salesdate", "invoicebusinessunit_id", "amount"},
        {"ISSUEHISTORY", "assigndate", "invoicebusinessunit_id", "amount"},
        {"PRINTQUEUE", "issuedate", "invoicebusinessunit_id", "amount"},
        {"MISCELLANEOUSCHARGE", "creationdate", "businessunit_id", "amount"},
        {"OUTOFCIRCULATIONHISTORY", "outofcircdate", "invoicebusinessunit_id", "amount"},
        {"REPAIRHISTORY", "repairdate", "businessunit_id", "amount"}};

    @Override
    public boolean existsNotInvoicedInfo(final String tableName, final long customerID, final long businessUnitID,
            final boolean beforeLastInvoice, final boolean onlyCharged, final boolean residualValue) throws ServerArchipelException {
        // The match is case-insensitive. An unknown table name throws an IllegalArgumentException.
        String[] table = null;
        for (final String[] t : NOT_INVOICED_TABLES) {
            if (t[0].equalsIgnoreCase(tableName)) {
                table = t;
            }
        }
        if (table == null) {
            throw new IllegalArgumentException("No not-invoiced check for table " + tableName);
        }
        // Records up to the end of the last invoice should have been on it; later ones are still to come.
        final Date lastEndDate = ihQueryDate("select max(enddate) from INVOICEHEADER where deltocustomer_link_id = ? "
            + "and documenttype = 1 and status_id <> ?", customerID, statusID(STATUS_CANCELLED));
        // Records before the last invoice cannot be missed when there has been no invoice, so the
        // answer is false without counting.
        if (beforeLastInvoice && lastEndDate == null) {
            return false;
        }
        final List<Object> params = new ArrayList<>();
        // A record counts as not invoiced when its invoice header id is NULL or 0.
        String sql = "select count(*) from " + table[0] + " T where T.customer_link_id = ? and nvl(T.invoiceheader_id, 0) = 0";
        params.add(customerID);
        if (businessUnitID > 0) {
            // Column and table names come only from NOT_INVOICED_TABLES, never from the tableName
            // argument itself.
            sql += " and T." + table[2] + " = ?";
            params.add(businessUnitID);
        }
        // With no earlier invoice and beforeLastInvoice false, every record not yet invoiced
        // counts, without a date bound.
        if (lastEndDate != null) {
            // beforeLastInvoice counts records up to the last end date, otherwise those after it.
            sql += " and T." + table[1] + (beforeLastInvoice ? " <= ?" : " > ?");
            params.add(lastEndDate);
        }
        if (onlyCharged) {
            sql += " and nvl(T." + table[3] + ", 0) <> 0";
        }
        if ("OUTOFCIRCULATIONHISTORY".equals(table[0])) {
            // Charge type 1: residual value, 2: restitution fee.
            sql += " and T.chargetype = ?";
            params.add(residualValue ? 1 : 2);
        }
        return ihQueryNumber(sql, params.toArray()).longValue() > 0;
    }

    @Override
    public void updateSampleInvoiceNumber(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Sample invoices get a negative number from their own sequence so they never clash with real ones.
        final long number = -getSequenceNextVal("SEQ_SAMPLEINVOICE");
        invoiceHeader.setInvoiceNumber(number);
        ihUpdate("update INVOICEHEADER set invoicenumber = ? where invoiceheader_id = ?", number, invoiceHeader.getID());
    }

    @Override
    public void updateInvoiceForFinalizeInvoices(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ihUpdate("update INVOICEHEADER set invoicenumber = ?, invoicedate = ?, status_id = ?, paythisamount = ?, prebillamount = ?, "
            + "roundingamount = ?, systemuser_id = ?, timestamp = ? where invoiceheader_id = ?",
            invoiceHeader.getInvoiceNumber(), invoiceHeader.getInvoiceDate(),
            invoiceHeader.getStatus() != null ? invoiceHeader.getStatus().getID() : statusID(STATUS_SETTLED),
            invoiceHeader.getPayThisAmount(), invoiceHeader.getPreBilledAmount(), invoiceHeader.getRoundingAmount(),
            getSysUserID(), new Timestamp(System.currentTimeMillis()), invoiceHeader.getID());
        ihUpdate("update INVOICEHEADEREXTRAINFO set paymenttermsduedate = ?, paymenttermsdescription = ? where invoiceheader_id = ?",
            invoiceHeader.getPaymentTermsDueDate(), invoiceHeader.getPaymentTermsDescription(), invoiceHeader.getID());
    }

    @Override
    public void updateInvoiceExtraPayCustForFinalizeInvoices(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ihUpdate("update INVOICEHEADEREXTRAINFO set paybycustomer_link_id = ? where invoiceheader_id = ?",
            invoiceHeader.getPayByCustomer() != null ? invoiceHeader.getPayByCustomer().getID() : null, invoiceHeader.getID());
    }

    @Override
    public void updateFinalizationSystemUserAndTimestamp(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ihUpdate("update INVOICEHEADER set finalizationsystemuser_id = ?, finalizationtimestamp = ? where invoiceheader_id = ?",
            getSysUserID(), new Timestamp(System.currentTimeMillis()), invoiceHeader.getID());
    }

    @Override
    public void updateReferenceForRUS(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ihUpdate("update INVOICEHEADER set reference = ? where invoiceheader_id = ?",
            invoiceHeader.getReference() != null ? invoiceHeader.getReference() : java.math.BigDecimal.valueOf(invoiceHeader.getInvoiceNumber()),
            invoiceHeader.getID());
    }

    @Override
    public void updateInvoiceHeaderAmounts(final InvoiceHeader invoiceHeader, final boolean totals, final boolean vat,
            final boolean prebilled, final boolean updateCreditSqueeze) throws ServerArchipelException {
        final long id = invoiceHeader.getID();
        // The order matters: payThis below reads the total from the object, so it uses the new
        // total only when totals is true here. Otherwise it uses the total the object already
        // holds.
        if (totals) {
            // With the VAT asked for, the tax lines (type 18) carry it, so they stay out of the total excluding VAT.
            final double total = ihQueryNumber("select nvl(sum(amount), 0) from INVOICELINE where invoiceheader_id = ?"
                + (vat ? " and invoicelinetype_id <> 18" : ""), id).doubleValue();
            invoiceHeader.setTotalAmountExclVAT(total);
            invoiceHeader.setSumInvoiceLineAmounts(total);
            ihUpdate("update INVOICEHEADER set totalamountexclvat = ? where invoiceheader_id = ?", total, id);
        }
        // With vat false no tax is added to payThis. For the lines above, totals-only gives 121 +
        // rounding, and totals with vat gives 100 + 21 + rounding, the same sum reached a
        // different way.
        double vatAmount = 0;
        if (vat) {
            // the VAT is the amount of the tax lines (type 18), as the tax group lines are written
            vatAmount = ihQueryNumber("select nvl(sum(amount), 0) from INVOICELINE where invoiceheader_id = ? and invoicelinetype_id = 18", id).doubleValue();
        }
        if (prebilled) {
            // as the generators set it: the sum of the extended lines, tax lines included, type 14 left out
            final double preBilled = ihQueryNumber("select nvl(sum(amount), 0) from INVOICELINE where invoiceheader_id = ? and extend = 'Y' "
                + "and invoicelinetype_id <> 14", id).doubleValue();
            invoiceHeader.setPreBilledAmount(preBilled);
            ihUpdate("update INVOICEHEADER set prebillamount = ? where invoiceheader_id = ?", preBilled, id);
        }
        // payThis is recomputed and written whenever any of the three parts was asked for, even
        // when only prebilled changed.
        if (totals || vat || prebilled) {
            // the prebilled amount is part of what is to be paid, not paid already
            final double payThis = invoiceHeader.getTotalAmountExclVAT() + vatAmount + invoiceHeader.getRoundingAmount();
            invoiceHeader.setPayThisAmount(payThis);
            ihUpdate("update INVOICEHEADER set paythisamount = ? where invoiceheader_id = ?", payThis, id);
        }
        if (updateCreditSqueeze) {
            ihUpdate("update INVOICEHEADER set creditlimitamount = ?, creditlimitperc = ? where invoiceheader_id = ?",
                invoiceHeader.getCreditLimitAmount(), invoiceHeader.getCreditLimitPerc(), id);
        }
    }

    @Override
    public boolean updateTotalPlusTotalMinusAdj(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        final double plus = ihQueryNumber("select nvl(sum(amount), 0) from INVOICELINE where invoiceheader_id = ? and amount > 0 "
            + "and adjustment = 'Y'", invoiceHeader.getID()).doubleValue();
        final double minus = ihQueryNumber("select nvl(sum(amount), 0) from INVOICELINE where invoiceheader_id = ? and amount < 0 "
            + "and adjustment = 'Y'", invoiceHeader.getID()).doubleValue();
        // The doubles are compared exactly. The row is written only when plus or minus differs,
        // and the return value tells the caller whether it was.
        final boolean changed = plus != invoiceHeader.getTotalPlusAdjustment() || minus != invoiceHeader.getTotalMinusAdjustment();
        invoiceHeader.setTotalPlusAdjustment(plus);
        invoiceHeader.setTotalMinusAdjustment(minus);
        if (changed) {
            ihUpdate("update INVOICEHEADER set totalplusadjustment = ?, totalminusadjustment = ? where invoiceheader_id = ?",
                plus, minus, invoiceHeader.getID());
        }
        return changed;
    }

    @Override
    public void updateStatus(final long invoiceHeaderID, final long statusID) throws ServerArchipelException {
        updateStatus(TABLENAME, invoiceHeaderID, statusID);
    }

    @Override
    public void updateInvoiceHeaderRouteControl(final InvoiceHeader invoiceHeader, final RouteControl routeControl, final Stop stop)
            throws ServerArchipelException {
        invoiceHeader.setRouteControl(routeControl);
        invoiceHeader.setStop(stop);
        ihUpdate("update INVOICEHEADER set routecontrol_id = ?, stop_id = ? where invoiceheader_id = ?",
            routeControl != null ? routeControl.getID() : null, stop != null ? stop.getID() : null, invoiceHeader.getID());
    }

    @Override
    public void updateDueDateForInvoicesAfterGenerateStatement(final Date cutOffDate, final Customer customer, final long statementID)
            throws ServerArchipelException {
        // Invoices listed on the statement become due on the statement's due date.
        ihUpdate("update INVOICEHEADEREXTRAINFO set paymenttermsduedate = (select paymenttermsduedate from INVOICEHEADEREXTRAINFO "
            + "where invoiceheader_id = ?) where invoiceheader_id in (select IH.invoiceheader_id from INVOICEHEADER IH "
            + "where IH.billtocustomer_link_id = ? and IH.documenttype = 1 and IH.invoicedate <= ? and exists (select 1 "
            + "from STATEMENTLINE SL where SL.invoiceheader_id = ? and SL.transactionreference = to_char(IH.invoicenumber)))",
            statementID, customer.getID(), cutOffDate, statementID);
    }

    @Override
    public String getIncompleteEDIInformation(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select billtoeannumber, deltoeannumber, edimethod "
                + "from INVOICEHEADEREDI where invoiceheader_id = ?");
            stmt.setLong(1, invoiceHeader.getID());
            rs = stmt.executeQuery();
            // With no EDI row, the answer is "EDI". Otherwise it is the names of the missing
            // fields joined by blanks, for example "BILLTOEANNUMBER EDIMETHOD", or null when all
            // three are set.
            if (!rs.next()) {
                return "EDI";
            }
            final StringBuilder missing = new StringBuilder();
            if (rs.getString(1) == null) {
                missing.append("BILLTOEANNUMBER ");
            }
            if (rs.getString(2) == null) {
                missing.append("DELTOEANNUMBER ");
            }
            // The method is numeric, so getInt is called only so that wasNull() can tell a NULL
            // apart from 0.
            rs.getInt(3);
            if (rs.wasNull()) {
                missing.append("EDIMETHOD ");
            }
            return missing.length() == 0 ? null : missing.toString().trim();
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsEDIInfo(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return ihQueryNumber("select count(*) from INVOICEHEADEREDI where invoiceheader_id = ?", invoiceHeader.getID()).intValue() > 0;
    }

    @Override
    public void createEDIInfo(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ihUpdate("insert into INVOICEHEADEREDI (invoiceheader_id, billtoeannumber, deltoeannumber, edimethod, edidate, "
            + "edicontactperson_id) values (?, ?, ?, ?, ?, ?)", invoiceHeader.getID(), invoiceHeader.getBillToEANNumber(),
            invoiceHeader.getDelToEANNumber(), invoiceHeader.getEDIMethod(), invoiceHeader.getEDIDate(),
            invoiceHeader.getEDIContactPerson() != null ? invoiceHeader.getEDIContactPerson().getID() : null);
    }

    @Override
    public void fillInvoiceExtraInfoForAcceptGiro(final InvoiceHeader invoiceHeader, final boolean externalStralfors)
            throws ServerArchipelException {
        // Stores the reference and code line the caller built for the accept giro format of the plant
        // (AcceptGiroReferenceProcedures sets both on the header first); the external print service
        // reads the same two fields, so the flag changes nothing in what is stored.
        ihUpdate("update INVOICEHEADEREXTRAINFO set acceptgiroreference = ?, acceptgirocodeline = ? where invoiceheader_id = ?",
            invoiceHeader.getAcceptGiroReference(), invoiceHeader.getAcceptGiroCodeLine(), invoiceHeader.getID());
    }

    @Override
    public void export_AxaptaDK(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ihCallProcedure("export_axaptadk", invoiceHeader.getID(), getSysUserID());
    }

    /* ------------------------------------------------------------ cancel and clean up */

    @Override
    public void cancelInvoiceHeader(final ArrayList invoices, final long cancelledStatusID) throws ServerArchipelException {
        for (final long id : idsOf(invoices)) {
            ihUpdate("update INVOICEHEADER set status_id = ?, systemuser_id = ?, timestamp = ? where invoiceheader_id = ?",
                cancelledStatusID, getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
        }
    }

    @Override
    public void updateFinanceChargeForCancel(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Finance charges billed on the cancelled invoice become open again.
        ihUpdate("update FINANCECHARGE set invoiceheader_id = null where invoiceheader_id = ?", invoiceHeader.getID());
    }

    @Override
    public void resetRCInvoiceStatus(final ArrayList invoices) throws ServerArchipelException {
        for (final long id : idsOf(invoices)) {
            ihUpdate("update ROUTECONTROL set invoicesgenstatus = 0 where routecontrol_id = (select routecontrol_id from INVOICEHEADER "
                + "where invoiceheader_id = ?)", id);
        }
    }

    @Override
    public void updateRCPrebillAndPayThisAmount(final ArrayList invoices) throws ServerArchipelException {
        // Each route control is recomputed once, however many of the invoices point to it.
        for (final long rcID : ihRouteControlIDs(invoices)) {
            updateRCPrebillAndPayThisAmount(new RouteControl(rcID));
        }
    }

    /** The distinct route controls of the given invoices. */
    private ArrayList<Long> ihRouteControlIDs(final ArrayList invoices) throws ServerArchipelException {
        final ArrayList<Long> ids = idsOf(invoices);
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        return ihQueryIDs("select distinct routecontrol_id from INVOICEHEADER where routecontrol_id is not null and invoiceheader_id in ("
            + getParams(ids.size()) + ")", ids.toArray());
    }

    @Override
    public void updateRCPrebillAndPayThisAmount(final RouteControl routeControl) throws ServerArchipelException {
        fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
        ihUpdate("update ROUTECONTROL set totalcodpaythisamnt = ?, totalcodprebilled = ?, totalchargepaythisamnt = ?, "
            + "totalchargeprebilled = ? where routecontrol_id = ?", routeControl.getTotalCodPayThisAmnt(),
            routeControl.getTotalCodPreBilled(), routeControl.getTotalChargePayThisAmnt(), routeControl.getTotalChargePreBilled(),
            routeControl.getID());
    }

    @Override
    public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(final RouteControl routeControl) throws ServerArchipelException {
        return fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routeControl);
    }

    /**
     * Sums the route's invoices that are not cancelled, split by collection type: type 1 (cash on
     * delivery) fills the COD totals, any other type the charge totals.
     */
    @Override
    public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(final Connection connection, final RouteControl routeControl)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The grouping gives at most two rows: 1 for cash on delivery (collection type 1) and
            // 0 for every other type, NULL included.
            stmt = connection.prepareStatement("select case when realcollectiontype = 1 then 1 else 0 end, nvl(sum(paythisamount), 0), "
                + "nvl(sum(prebillamount), 0), nvl(sum(totalplusadjustment), 0), nvl(sum(totalminusadjustment), 0), "
                + "nvl(sum(cashcollected), 0) from INVOICEHEADER where routecontrol_id = ? and status_id <> ? "
                + "group by case when realcollectiontype = 1 then 1 else 0 end");
            stmt.setLong(1, routeControl.getID());
            stmt.setLong(2, statusID(STATUS_CANCELLED));
            rs = stmt.executeQuery();
            double cash = 0;
            double chargeCash = 0;
            // The totals are zeroed first, so a collection type with no invoices shows 0 and not
            // an earlier value.
            routeControl.setTotalCodPayThisAmnt(0);
            routeControl.setTotalCodPreBilled(0);
            routeControl.setTotalCodPlusAdj(0);
            routeControl.setTotalCodMinusAdj(0);
            routeControl.setTotalChargePayThisAmnt(0);
            routeControl.setTotalChargePreBilled(0);
            routeControl.setTotalChargePlusAdj(0);
            routeControl.setTotalChargeMinusAdj(0);
            while (rs.next()) {
                if (rs.getInt(1) == 1) {
                    routeControl.setTotalCodPayThisAmnt(rs.getDouble(2));
                    routeControl.setTotalCodPreBilled(rs.getDouble(3));
                    routeControl.setTotalCodPlusAdj(rs.getDouble(4));
                    routeControl.setTotalCodMinusAdj(rs.getDouble(5));
                } else {
                    routeControl.setTotalChargePayThisAmnt(rs.getDouble(2));
                    routeControl.setTotalChargePreBilled(rs.getDouble(3));
                    routeControl.setTotalChargePlusAdj(rs.getDouble(4));
                    routeControl.setTotalChargeMinusAdj(rs.getDouble(5));
                    chargeCash = rs.getDouble(6);
                }
                // The total cash collected adds both groups. chargeCash holds only the non-COD
                // part.
                cash += rs.getDouble(6);
            }
            routeControl.setTotalCashCollected(cash);
            // the sums over the invoices, which the route control lookups copy into the totals they show;
            // invoices carry no undelivered or delayed amounts, so those sums keep the route control's own
            routeControl.setSumInvoicesCODPayThisAmnt(routeControl.getTotalCodPayThisAmnt());
            routeControl.setSumInvoicesTotalCODPlusAdj(routeControl.getTotalCodPlusAdj());
            routeControl.setSumInvoicesTotalCODMinusAdj(routeControl.getTotalCodMinusAdj());
            routeControl.setSumInvoicesChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt());
            routeControl.setSumInvoicesTotalChargePlusAdj(routeControl.getTotalChargePlusAdj());
            routeControl.setSumInvoicesTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj());
            routeControl.setSumInvoicesTotalChargeCollections(chargeCash);
            // Invoices carry no undelivered or delayed amounts, so the route control's own values
            // are copied here.
            routeControl.setSumInvoicesTotalCODUndelivered(routeControl.getTotalCodUndelivered());
            routeControl.setSumInvoicesTotalChargeUndelivered(routeControl.getTotalChargeUndelivered());
            routeControl.setSumInvoicesTotalCODDelayed(routeControl.getTotalCodDelayed());
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControl;
    }

    @Override
    public void updateRouteControlTotalAmountsFromInvoiceHeader(final ArrayList<RouteControl> routeControls) throws ServerArchipelException {
        for (final RouteControl rc : routeControls) {
            updateRCPrebillAndPayThisAmount(rc);
        }
    }

    @Override
    public void cleanAdditionalInfo(final ArrayList invoices, final boolean withLines) throws ServerArchipelException {
        cleanAdditionalInfo(null, invoices, withLines, false);
    }

    @Override
    public void cleanAdditionalInfo(final long invoiceID) throws ServerArchipelException {
        // The order matters: the INVOICELINECURRENCY step finds its rows through INVOICELINE, so
        // it must run while the lines still exist. The callers delete lines only afterwards.
        for (final String sql : CLEAN_STEPS) {
            ihUpdate(sql, invoiceID);
        }
    }

    @Override
    public void cleanAdditionalInfo(final ProxyCallbackProgressListener progress, final ArrayList invoices, final boolean withLines,
            final boolean restore) throws ServerArchipelException {
        for (final long id : idsOf(invoices)) {
            // Invoices kept by removeInvoicesWithOustandingSERfromCollection are left untouched
            // and are not counted on the progress bar.
            if (keptFromCleanUp.contains(id)) {
                continue;
            }
            // restoreCutOffDate finds the customer through this header, so it must run before
            // anything removes the header. The invoice's own end date is left out of the new
            // cut-off.
            if (restore) {
                restoreCutOffDate(id);
            }
            // The currency and activity rows go first. The line products go before the lines,
            // because they are found through them.
            cleanAdditionalInfo(id);
            if (withLines) {
                ihUpdate("delete from INVOICELINEPRODUCT where invoiceline_id in (select invoiceline_id from INVOICELINE "
                    + "where invoiceheader_id = ?)", id);
                ihUpdate("delete from INVOICELINE where invoiceheader_id = ?", id);
            }
            if (progress != null) {
                progress.incrementBar();
            }
        }
    }

    @Override
    public void cleanAdditionalInfoFinal(final long invoiceID, final boolean restore) throws ServerArchipelException {
        if (restore) {
            restoreCutOffDate(invoiceID);
        }
        cleanAdditionalInfo(invoiceID);
        ihUpdate("delete from INVOICEHEADEREXTRAINFO where invoiceheader_id = ?", invoiceID);
        ihUpdate("delete from INVOICEHEADERCLIENT where invoiceheader_id = ?", invoiceID);
    }

    @Override
    public void cleanAdditionalInfoFinal(final ProxyCallbackProgressListener progress, final ArrayList invoices, final boolean restore,
            final FileWriter log) throws ServerArchipelException {
        for (final long id : idsOf(invoices)) {
            if (keptFromCleanUp.contains(id)) {
                continue;
            }
            cleanAdditionalInfoFinal(id, restore);
            if (log != null) {
                try {
                    log.write("Cleaned invoice header " + id + System.lineSeparator());
                } catch (final IOException e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            if (progress != null) {
                progress.incrementBar();
            }
        }
    }

    @Override
    public void cleanAdditionalInfoOldFinal(final long invoiceID) throws ServerArchipelException {
        for (final String sql : CLEAN_STEPS_OLD_FINAL) {
            ihUpdate(sql, invoiceID);
        }
    }

    @Override
    public void cleanAdditionalInfoOldFinal(final ProxyCallbackProgressListener progress, final ArrayList invoices)
            throws ServerArchipelException {
        for (final long id : idsOf(invoices)) {
            if (keptFromCleanUp.contains(id)) {
                continue;
            }
            cleanAdditionalInfoOldFinal(id);
            if (progress != null) {
                progress.incrementBar();
            }
        }
    }

    @Override
    public int countStepsCleanAdditionalInfo() {
        return CLEAN_STEPS.length;
    }

    @Override
    public int countStepsCleanAdditionalInfoOldFinal() {
        return CLEAN_STEPS_OLD_FINAL.length;
    }

    @Override
    public void actionsBeforeCleanUp(final ProxyCallbackProgressListener progress, final ArrayList invoices) throws ServerArchipelException {
        if (progress != null) {
            // The bar gets one unit per invoice in the list.
            progress.setNoOfUnitsBar(invoices != null ? invoices.size() : 0);
        }
        lockInvoiceHeaders(invoices);
    }

    @Override
    public void actionsAfterCleanUp(final ProxyCallbackProgressListener progress, final ArrayList invoices, final boolean oldFinal)
            throws ServerArchipelException {
        // the route controls of the invoices are read before the invoices go
        final ArrayList<Long> routeControls = ihRouteControlIDs(invoices);
        if (!oldFinal) {
            // the cleaned (test or final) invoices themselves go, with their lines; the charges
            // they took are free again
            for (final long id : idsOf(invoices)) {
                if (keptFromCleanUp.contains(id)) {
                    continue;
                }
                // Products, then lines, then the charges are released, and the header goes last,
                // so each subquery still finds its rows.
                ihUpdate("delete from INVOICELINEPRODUCT where invoiceline_id in (select invoiceline_id from INVOICELINE "
                    + "where invoiceheader_id = ?)", id);
                ihUpdate("delete from INVOICELINE where invoiceheader_id = ?", id);
                ihUpdate("update MISCELLANEOUSCHARGE set invoiceheader_id = null where invoiceheader_id = ?", id);
                ihUpdate("delete from INVOICEHEADER where invoiceheader_id = ?", id);
            }
        }
        // The kept set applies to one clean up only. The status reset below runs after the clear,
        // so it covers the kept invoices as well.
        keptFromCleanUp.clear();
        // Route totals are recomputed after the deletes, so the deleted invoices no longer count
        // in them.
        for (final long rcID : routeControls) {
            updateRCPrebillAndPayThisAmount(new RouteControl(rcID));
        }
        if (oldFinal) {
            for (final long id : idsOf(invoices)) {
                // Status 0 (like NULL) is what getInvoiceHeadersForCleanUpHistInvData selects, so
                // these invoices become candidates for that clean up again.
                ihUpdate("update INVOICEHEADER set costcenterhistinvdatastatus = 0 where invoiceheader_id = ?", id);
            }
        }
    }

    @Override
    public void restoreCutOffDate() throws ServerArchipelException {
        // Every customer gets back the end date of its last invoice that was not cancelled.
        ihUpdate("update CUSTOMERBILLINGINFO CBI set CBI.cutoffdate = (select max(IH.enddate) from INVOICEHEADER IH "
            + "where IH.billtocustomer_link_id = CBI.customer_id and IH.documenttype = 1 and IH.status_id <> ?)",
            statusID(STATUS_CANCELLED));
    }

    @Override
    public void restoreCutOffDate(final long invoiceHeaderID) throws ServerArchipelException {
        // Leaves this invoice out. If it was the customer's only remaining invoice, the cut-off
        // becomes NULL.
        ihUpdate("update CUSTOMERBILLINGINFO CBI set CBI.cutoffdate = (select max(IH.enddate) from INVOICEHEADER IH "
            + "where IH.billtocustomer_link_id = CBI.customer_id and IH.documenttype = 1 and IH.status_id <> ? and IH.invoiceheader_id <> ?) "
            + "where CBI.customer_id = (select billtocustomer_link_id from INVOICEHEADER where invoiceheader_id = ?)",
            statusID(STATUS_CANCELLED), invoiceHeaderID, invoiceHeaderID);
    }

    @Override
    public ArrayList getInvoicesToDelete(final int actionType, final long clusterID, final long invoiceFrequencyID, final long minCustomerNr,
            final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, final Date fromDate, final Date toDate,
            final boolean excludeCustInACluster, final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
            final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo,
            final boolean cleanRevenueInvoices) throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("select IH.invoiceheader_id from INVOICEHEADER IH, CUSTOMER C "
            + "where C.customer_id = IH.billtocustomer_link_id and IH.documenttype = ?");
        // Revenue clean up works on document type 4, whatever the type of this delegate.
        params.add(cleanRevenueInvoices ? 4 : documentType);
        // Action type 1 removes generated (not finalized) invoices, any other type settled ones.
        sql.append(" and IH.status_id = ?");
        params.add(statusID(actionType == 1 ? STATUS_GENERATED : STATUS_SETTLED));
        sql.append(" and IH.invoicebusinessunit_id = ?");
        // Only invoices of the session's current business unit are offered for deletion.
        params.add(getSession().getCurrentBusinessUnit().getID());
        // A positive cluster id selects that cluster. Otherwise excludeCustInACluster keeps only
        // invoices with no cluster.
        if (clusterID > 0) {
            sql.append(" and IH.cluster_id = ?");
            params.add(clusterID);
        } else if (excludeCustInACluster) {
            sql.append(" and IH.cluster_id is null");
        }
        if (invoiceFrequencyID > 0) {
            sql.append(" and IH.invoicefrequency_id = ?");
            params.add(invoiceFrequencyID);
        }
        // The customer number bounds are inclusive and are applied unless allCustomers is set.
        if (!allCustomers) {
            sql.append(" and C.customernumber between ? and ?");
            params.add(minCustomerNr);
            params.add(maxCustomerNr);
        }
        // An invoice number bound of 0 or below is no bound.
        if (minInvoiceNr > 0) {
            sql.append(" and IH.invoicenumber >= ?");
            params.add(minInvoiceNr);
        }
        if (maxInvoiceNr > 0) {
            sql.append(" and IH.invoicenumber <= ?");
            params.add(maxInvoiceNr);
        }
        if (fromDate != null) {
            sql.append(" and IH.invoicedate >= ?");
            params.add(fromDate);
        }
        if (toDate != null) {
            sql.append(" and IH.invoicedate <= ?");
            params.add(toDate);
        }
        // As in the invoice generation: pwbCustomers selects the customer invoices, pwbClients the
        // client (residential) invoices, those of the client number range unless allClients.
        if (pwbCustomers || pwbClients) {
            final String clientInvoice = "exists (select 1 from INVOICEHEADERCLIENT IHC where IHC.invoiceheader_id = IH.invoiceheader_id)";
            final String clientsInRange = allClients ? clientInvoice
                : "exists (select 1 from INVOICEHEADERCLIENT IHC, CLIENT CL where IHC.invoiceheader_id = IH.invoiceheader_id "
                    + "and CL.client_id = IHC.client_link_id and CL.clientnumber between ? and ?)";
            if (!pwbClients) {
                sql.append(" and not ").append(clientInvoice);
            } else if (!pwbCustomers) {
                sql.append(" and ").append(clientsInRange);
            } else if (!allClients) {
                sql.append(" and (not ").append(clientInvoice).append(" or ").append(clientsInRange).append(")");
            }
            // The client bounds are bound exactly when clientsInRange appears in the SQL, which is
            // pwbClients without allClients. That keeps the placeholders and values in step.
            if (pwbClients && !allClients) {
                params.add(minClientNo);
                params.add(maxClientNo);
            }
            // pwbSelection limits the invoice type only when one of the two flags is set.
            if (pwbSelection > 0) {
                sql.append(" and IH.invoicetype = ?");
                params.add(pwbSelection);
            }
        }
        sql.append(" order by IH.invoicenumber");
        return ihLoadHeaders(sql.toString(), params.toArray());
    }

    @Override
    public void removeInvoicesWithOustandingSERfromCollection(final ArrayList invoices) {
        // Invoices with outstanding soil exchange records stay in place: the clean steps of the
        // running clean up skip them until actionsAfterCleanUp.
        keptFromCleanUp.addAll(idsOf(invoices));
    }

    @Override
    public ArrayList getInvoiceHeadersForCleanUpHistInvData(final ScheduledProcessLogFile log) throws ServerArchipelException {
        // The finalized invoices of the plant of the run (the plant of the session the run is bound to) whose history is
        // not cleaned up yet go into the table the process empties before and after the run ...
        final long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
        ihUpdate("insert into TMP_INVOICEHEADERCLEANUP (invoiceheader_id) select distinct IH.invoiceheader_id from INVOICEHEADER IH, "
            + "COSTCENTERHISTINVDATA CC, BUSINESSUNIT BU where CC.invoiceheader_id = IH.invoiceheader_id and IH.status_id = ? "
            + "and nvl(IH.costcenterhistinvdatastatus, 0) = 0 and BU.businessunit_id = IH.invoicebusinessunit_id and BU.plant_id = ?",
            statusID(STATUS_SETTLED), plantID);
        // ... except those of the newest periods that the plant's setting of their frequency keeps: the periods that
        // start after the date lying that many periods of the frequency before today
        final Date today = new Date(System.currentTimeMillis());
        for (final Object[] r : SqlRows.rows("select PIF.invoicefrequency_id, PIF.documenttype, PIF.keephistinvdataperiods, "
            + "INF.invoicefrequencynumber from PLANTINVOICEFREQUENCY PIF, INVOICEFREQUENCY INF where INF.invoicefrequency_id = "
            + "PIF.invoicefrequency_id and PIF.plant_id = ? and PIF.keephistinvdataperiods > 0", plantID)) {
            final InvoiceFrequency frequency = new InvoiceFrequency(SqlRows.toLong(r[0]));
            frequency.setInvoiceFrequencyNumber(SqlRows.toInt(r[3]));
            // Removes from the clean up the invoices of that frequency and document type whose
            // period starts after the date the frequency gives for that many periods back.
            ihUpdate("delete from TMP_INVOICEHEADERCLEANUP where invoiceheader_id in (select invoiceheader_id from INVOICEHEADER "
                + "where invoicefrequency_id = ? and documenttype = ? and startdate > ?)", frequency.getID(), SqlRows.toInt(r[1]),
                frequency.getNextDateForFrequency(today, -SqlRows.toInt(r[2])));
        }
        final ArrayList<InvoiceHeader> headers = ihLoadHeaders("select invoiceheader_id from TMP_INVOICEHEADERCLEANUP order by invoiceheader_id");
        if (log != null) {
            log.addMessageLinePlusNewLine("Invoice headers to clean up: " + headers.size());
        }
        return headers;
    }

    @Override
    public void updateCostCenterHistInvDataStatus(final long invoiceHeaderID, final long status) throws ServerArchipelException {
        ihUpdate("update INVOICEHEADER set costcenterhistinvdatastatus = ? where invoiceheader_id = ?", status, invoiceHeaderID);
    }

    @Override
    public void deleteTempTableInvoiceHeadersForCleanUpHistInvData() throws ServerArchipelException {
        ihUpdate("delete from TMP_INVOICEHEADERCLEANUP");
    }

    /* ------------------------------------------------------------ exports */

    @Override
    public PersistentObject getInvoiceInfoForExport(final PersistentObject document) throws ServerArchipelException {
        return getInvoiceInfoForExport(document, false);
    }

    @Override
    public PersistentObject getInvoiceInfoForExport(final PersistentObject document, final boolean extendedInfo) throws ServerArchipelException {
        // Any document that is not an InvoiceHeader is loaded again by its id.
        final InvoiceHeader ih = document instanceof InvoiceHeader ? (InvoiceHeader) document : new InvoiceHeader(document.getID());
        loadInfo(ih);
        getInvoiceExtraInfo(ih);
        if (extendedInfo) {
            if (ih.getBillToCustomer() != null) {
                genericLoadInfo(ih.getBillToCustomer());
            }
            if (ih.getCurrency() != null) {
                genericLoadInfo(ih.getCurrency());
            }
        }
        return ih;
    }

    @Override
    public PersistentObject getStatementInfoForExport(final Long statementNumber) throws ServerArchipelException {
        final InvoiceHeader statement = getDocumentHeaderByNumber(statementNumber, STATEMENT_DOCUMENT_TYPE);
        if (statement != null) {
            getInvoiceExtraInfo(statement);
            // the print and export of a statement read the debtor's number and statement settings
            if (statement.getDebtor() != null) {
                // The debtor's id is a customer link id, so the customer is reached through
                // CUSTOMER_LINK.
                for (final Object[] r : SqlRows.rows("select C.customer_id, C.customernumber from CUSTOMER_LINK L "
                    + "join CUSTOMER C on C.customer_id = L.customer_id where L.customer_link_id = ?", statement.getDebtor().getID())) {
                    statement.getDebtor().setNumber(SqlRows.toLong(r[1]));
                    final obvatia.bl.customer.CustomerBillingInfo billingInfo = new obvatia.bl.customer.CustomerBillingInfo(SqlRows.toLong(r[0]));
                    genericLoadInfo(billingInfo);
                    statement.getDebtor().setCustomerBillingInfo(billingInfo);
                }
            }
        }
        return statement;
    }

    /**
     * The invoices of the external print export: those of the invoice job, or (job -1, the plant process) the
     * finalized invoices not exported yet; a number bound of -1 is no bound. Consolidated children go with their
     * parent. Ordered so that the invoices of a pay-by customer and of a debtor follow each other.
     */
    @Override
    public ArrayList getInvoicesForStralforsExportDTO(final int fromNumber, final int toNumber, final long invoiceJobScheduleID)
            throws ServerArchipelException {
        final ArrayList<DTOInvoiceHeaderForExportStralfors> dtos = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("select IH.invoiceheader_id, IH.invoicedate, IH.startdate, IH.enddate, "
            + "IH.paythisamount, IH.totalamountexclvat, IHE.paymenttermsduedate, IHE.paybycustomer_link_id, "
            + "(select CBI.customer_id from CUSTOMERBILLINGINFO CBI where CBI.customer_id = IHE.paybycustomer_link_id) "
            + "from INVOICEHEADER IH left outer join INVOICEHEADEREXTRAINFO IHE on IHE.invoiceheader_id = IH.invoiceheader_id "
            + "where (IH.parentinvoiceheader_id is null or IH.parentinvoiceheader_id = IH.invoiceheader_id)");
        final List<Object> params = new ArrayList<>();
        // A positive job id takes that job's invoices whatever their status. Otherwise the
        // invoices are the settled ones not yet exported.
        if (invoiceJobScheduleID > 0) {
            sql.append(" and IH.invoicejobschedule_id = ?");
            params.add(invoiceJobScheduleID);
        } else {
            sql.append(" and IH.exportstralfors is null and IH.status_id = ?");
            params.add(statusID(STATUS_SETTLED));
        }
        if (fromNumber > 0) {
            sql.append(" and IH.invoicenumber >= ?");
            params.add(fromNumber);
        }
        if (toNumber > 0) {
            sql.append(" and IH.invoicenumber <= ?");
            params.add(toNumber);
        }
        // Invoices without a pay-by customer come first, then the rest grouped by pay-by customer
        // and debtor.
        sql.append(" order by IHE.paybycustomer_link_id nulls first, IH.billtocustomer_link_id, IH.invoicenumber");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql.toString());
            DbUtils.bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                final DTOInvoiceHeaderForExportStralfors dto = new DTOInvoiceHeaderForExportStralfors();
                dto.setID(rs.getLong(1));
                dto.setInvoiceDate(rs.getDate(2));
                dto.setStartDate(rs.getDate(3));
                dto.setEndDate(rs.getDate(4));
                dto.setPaythisamount(rs.getDouble(5));
                dto.setTotalamountexclvat(rs.getDouble(6));
                dto.setPaymenttermsduedate(rs.getDate(7));
                // NULL pay-by columns arrive in the DTO as 0.
                dto.setPaybycustomer_link_id(rs.getLong(8));
                dto.setPayBycbicustomer_id(rs.getLong(9));
                dtos.add(dto);
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dtos;
    }

    @Override
    public InvoiceHeader fromDTOToInvoiceHeader(final DTOInvoiceHeaderForExportStralfors dto) throws ServerArchipelException {
        // The full header is loaded first, then the DTO's dates and amounts replace the loaded
        // ones.
        final InvoiceHeader ih = getInvoiceInfoForStralforsExport(dto.getID());
        ih.setInvoiceDate(toSqlDate(dto.getInvoiceDate()));
        ih.setStartDate(toSqlDate(dto.getStartDate()));
        ih.setEndDate(toSqlDate(dto.getEndDate()));
        ih.setPayThisAmount(dto.getPaythisamount());
        ih.setTotalAmountExclVAT(dto.getTotalamountexclvat());
        ih.setPaymentTermsDueDate(toSqlDate(dto.getPaymenttermsduedate()));
        return ih;
    }

    @Override
    public ArrayList getInvoiceCollectionForRotaformExport(final Date fromDate, final Date toDate, final ArrayList invoiceIDs)
            throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("select invoiceheader_id from INVOICEHEADER where status_id = ? "
            + "and (parentinvoiceheader_id is null or parentinvoiceheader_id = invoiceheader_id)");
        params.add(statusID(STATUS_SETTLED));
        final ArrayList<Long> ids = idsOf(invoiceIDs);
        // Explicit ids replace the date range and the not-yet-exported filter.
        if (!ids.isEmpty()) {
            sql.append(" and invoiceheader_id in (").append(getParams(ids.size())).append(")");
            params.addAll(ids);
        } else {
            sql.append(" and invoicedate between ? and ? and exportrotaform is null");
            params.add(fromDate);
            params.add(toDate);
        }
        final ArrayList<InvoiceHeader> headers = ihLoadHeaders(sql.append(" order by invoicenumber").toString(), params.toArray());
        for (final InvoiceHeader ih : headers) {
            loadRotaformInfo(ih);
        }
        return headers;
    }

    @Override
    public ArrayList getChildInvoicesRotaformExport(final long parentInvoiceID) throws ServerArchipelException {
        final ArrayList children = getChildrenOfConsolidatedInvoice(parentInvoiceID);
        for (final Object child : children) {
            loadRotaformInfo((InvoiceHeader) child);
        }
        return children;
    }

    /**
     * What the Rotaform export writes beside the header columns: a missing parent reads -1 (a normal invoice, as
     * the export tests it), the contact person, payment terms and form layout of the invoice, its address (else
     * the bill-to customer's mail address), the debtor's language and collection responsible, the delivery
     * customer's visit address and the plant of the business unit with its address, phone and fax.
     */
    private void loadRotaformInfo(final InvoiceHeader ih) throws ServerArchipelException {
        for (final Object[] r : SqlRows.rows("select parentinvoiceheader_id, contactpersonname from INVOICEHEADER where invoiceheader_id = ?",
                ih.getID())) {
            // Here a missing parent reads -1, not NO_PARENT (-999).
            ih.setParentInvoiceHeaderID(r[0] == null ? -1 : SqlRows.toLong(r[0]));
            final ContactPerson contact = new ContactPerson();
            contact.setName(SqlRows.toStr(r[1]));
            ih.setContactPerson(contact);
        }
        getInvoiceExtraInfo(ih);
        ih.setFormLayoutCode(SqlRows.firstString("select FL.code from INVOICEHEADEREXTRAINFO E, FORMLAYOUT FL "
            + "where E.invoiceheader_id = ? and FL.formlayout_id = E.formlayout_id", ih.getID()));
        if (ih.getDebtor() != null) {
            final Customer debtor = ih.getDebtor();
            for (final Object[] r : SqlRows.rows("select C.language_id, C.mailaddress_id, E.employee_id, E.name from CUSTOMER C "
                    + "left outer join CUSTOMERBILLINGINFO B on B.customer_id = C.customer_id "
                    + "left outer join EMPLOYEE E on E.employee_id = B.collectionresponsible_id where C.customer_id = ?", debtor.getID())) {
                debtor.setLanguage(r[0] == null ? null : new Language(SqlRows.toLong(r[0])));
                if (ih.getAddress() == null) {
                    ih.setAddress(rotaformAddress(r[1]));
                }
                // With no collection responsible, the employee gets id -1 and a null name.
                final Employee responsible = new Employee(r[2] == null ? -1 : SqlRows.toLong(r[2]));
                responsible.setName(SqlRows.toStr(r[3]));
                final CustomerBillingInfo billingInfo = new CustomerBillingInfo(debtor.getID());
                billingInfo.setCollectionResponsible(responsible);
                debtor.setCustomerBillingInfo(billingInfo);
            }
        }
        if (ih.getCustomer() != null) {
            ih.getCustomer().setVisitAddress(rotaformAddress(SqlRows.firstLong(
                "select visitaddress_id from CUSTOMER where customer_id = ?", ih.getCustomer().getID())));
        }
        setPlantOfInvoiceBusinessUnit(ih);
        // Never null: setPlantOfInvoiceBusinessUnit sets at least a Plant with id -1.
        final Plant plant = ih.getInvoiceBusinessUnit().getPlant();
        for (final Object[] r : SqlRows.rows("select code, name, address_id, phoneno, faxno from PLANT where plant_id = ?", plant.getID())) {
            plant.setCode(SqlRows.toStr(r[0]));
            plant.setName(SqlRows.toStr(r[1]));
            plant.setAddress(rotaformAddress(r[2]));
            plant.setPhoneNo(SqlRows.toStr(r[3]));
            plant.setFaxNo(SqlRows.toStr(r[4]));
        }
    }

    /** The street, zip code and city of an address; an empty address when there is none. */
    private static Address rotaformAddress(final Object addressID) throws ServerArchipelException {
        final Address address = new Address();
        // A NULL address id gives an empty Address, not null.
        if (addressID != null) {
            for (final Object[] r : SqlRows.rows("select street, street2, zipcode, city from ADDRESS where address_id = ?", addressID)) {
                address.setStreet(SqlRows.toStr(r[0]));
                address.setStreet2(SqlRows.toStr(r[1]));
                address.setZipCode(SqlRows.toStr(r[2]));
                address.setCity(SqlRows.toStr(r[3]));
            }
        }
        return address;
    }

    @Override
    public ArrayList getAllInvoicesForDocuwareExport() throws ServerArchipelException {
        // The export reads the list as invoice ids (Long) and loads each invoice itself; it writes into the folder of
        // the plant of the run, the plant of the session the run is bound to, so only that plant's invoices.
        return ihQueryIDs("select invoiceheader_id from INVOICEHEADER where status_id = ? and exportdocuware is null "
            + "and (parentinvoiceheader_id is null or parentinvoiceheader_id = invoiceheader_id) "
            + "and invoicebusinessunit_id in (select businessunit_id from BUSINESSUNIT where plant_id = ?) order by invoicenumber",
            statusID(STATUS_SETTLED), getSession().getCurrentBusinessUnit().getPlant().getID());
    }

    @Override
    public InvoiceHeader getInvoiceInfoForDocuware(final long invoiceID) throws ServerArchipelException {
        final InvoiceHeader ih = new InvoiceHeader(invoiceID);
        loadInfo(ih);
        getInvoiceExtraInfo(ih);
        setPlantOfInvoiceBusinessUnit(ih);
        // the export picks the layout from the frequency number
        if (ih.getInvoiceFrequency() != null) {
            genericLoadInfo(ih.getInvoiceFrequency());
        }
        return ih;
    }

    /**
     * The exports read their settings from the plant of the invoice's business unit and write the unit's code:
     * both are filled in here.
     */
    private static void setPlantOfInvoiceBusinessUnit(final InvoiceHeader ih) throws ServerArchipelException {
        if (ih.getInvoiceBusinessUnit() == null) {
            // Without a unit the header gets BusinessUnit(-1). No row matches it, so the plant
            // stays at id -1 and the code is not set.
            ih.setInvoiceBusinessUnit(new BusinessUnit(-1));
        }
        final BusinessUnit bu = ih.getInvoiceBusinessUnit();
        bu.setPlant(new Plant(-1));
        for (final Object[] row : SqlRows.rows("select PLANT_ID, CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?", bu.getID())) {
            bu.setPlant(new Plant(SqlRows.toLong(row[0])));
            bu.setCode(SqlRows.toStr(row[1]));
        }
    }

    @Override
    public ArrayList getInvoicesForEdiFAKT(final long clusterID, final long invoiceFrequencyID, final long minCustomerNr,
            final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, final Date fromDate, final Date toDate,
            final boolean excludeCustInACluster, final boolean excludeManualInvoices) throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("select IH.invoiceheader_id from INVOICEHEADER IH, CUSTOMER C "
            + "where C.customer_id = IH.billtocustomer_link_id and IH.status_id = ? and IH.documenttype = 1 "
            + "and exists (select 1 from INVOICEHEADEREDI E where E.invoiceheader_id = IH.invoiceheader_id)");
        params.add(statusID(STATUS_SETTLED));
        if (clusterID > 0) {
            sql.append(" and IH.cluster_id = ?");
            params.add(clusterID);
        } else if (excludeCustInACluster) {
            sql.append(" and IH.cluster_id is null");
        }
        if (invoiceFrequencyID > 0) {
            sql.append(" and IH.invoicefrequency_id = ?");
            params.add(invoiceFrequencyID);
        }
        // The customer range applies only when its upper bound is above 0, and so does the invoice
        // range.
        if (maxCustomerNr > 0) {
            sql.append(" and C.customernumber between ? and ?");
            params.add(minCustomerNr);
            params.add(maxCustomerNr);
        }
        if (maxInvoiceNr > 0) {
            sql.append(" and IH.invoicenumber between ? and ?");
            params.add(minInvoiceNr);
            params.add(maxInvoiceNr);
        }
        if (fromDate != null) {
            sql.append(" and IH.invoicedate >= ?");
            params.add(fromDate);
        }
        if (toDate != null) {
            sql.append(" and IH.invoicedate <= ?");
            params.add(toDate);
        }
        if (excludeManualInvoices) {
            // Manual invoices are the ones without an invoice job.
            sql.append(" and IH.invoicejobschedule_id is not null");
        }
        return ihLoadHeaders(sql.append(" order by IH.invoicenumber").toString(), params.toArray());
    }

    /**
     * Writes the settled, not yet exported invoices of the plant, one separated line each, to the file
     * FINEXPORTFILENAME in the folder FINEXPORTDIRECTORY (in the EXPORTCHARSET encoding the caller reads),
     * logs them in the process logs and marks them as exported.
     */
    @Override
    public void exportOracleAccountReceivableInvoiceInfo(final ABSResourceBundle res, final PlantProcess plantProcess,
            final String separator, final NumberFormat numberFormat) throws ServerArchipelException {
        ScheduledProcessLogFile logOk = null;
        ScheduledProcessLogFile logFailed = null;
        BufferedWriter out = null;
        try {
            logOk = new ScheduledProcessLogFile(plantProcess, "_Ok");
            logFailed = new ScheduledProcessLogFile(plantProcess, "_Failed");
            String dirName;
            String fileName;
            try {
                dirName = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "FINEXPORTDIRECTORY");
                fileName = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "FINEXPORTFILENAME");
            } catch (final Exception ex) {
                logFailed.addMessageLine(res.getString("msgError_getting_system") + " FINEXPORTDIRECTORY/FINEXPORTFILENAME");
                ExceptionHandlerServer.handle(ex, " ");
                // Without a folder or file name nothing is written, and both logs are still ended
                // in finally.
                return;
            }
            // As in the caller, a missing EXPORTCHARSET setting means charset setting 0.
            int charsetSetting = 0;
            try {
                charsetSetting = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "EXPORTCHARSET");
            } catch (final Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError_getting_system") + " EXPORTCHARSET");
            }
            final File dir = new File(dirName);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            final File file = new File(dir, fileName);
            // FileOutputStream replaces an existing file of the same name.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                Charset.forName(ABSUtil.getCharsetForSystemSetting(charsetSetting))));
            final ArrayList<Long> exported = new ArrayList<Long>();
            for (final Object[] row : SqlRows.rows("select IH.invoiceheader_id, IH.invoicenumber, IH.invoicedate, IH.billtocustomernumber, "
                + "IH.billtocustomername, IH.totalamountexclvat, IH.paythisamount from INVOICEHEADER IH, BUSINESSUNIT BU "
                + "where BU.businessunit_id = IH.invoicebusinessunit_id and BU.plant_id = ? and IH.status_id = ? "
                + "and nvl(IH.exported, 'N') = 'N' order by IH.invoicenumber", plantProcess.getPlant().getID(), statusID(STATUS_SETTLED))) {
                // One line per invoice: number, date, bill-to number, bill-to name, total
                // excluding VAT and pay-this amount, joined by separator. The amounts are
                // formatted with numberFormat.
                final String line = SqlRows.toLong(row[1]) + separator + SqlRows.toDate(row[2]) + separator + SqlRows.toLong(row[3])
                    + separator + SqlRows.toStr(row[4]) + separator + numberFormat.format(SqlRows.toDouble(row[5])) + separator
                    + numberFormat.format(SqlRows.toDouble(row[6]));
                out.write(line);
                out.newLine();
                logOk.addMessageLine(line);
                exported.add(SqlRows.toLong(row[0]));
            }
            // Invoices are marked exported only after all their lines are written. The commit
            // covers the marks.
            for (final Long id : exported) {
                SqlRows.execute("update INVOICEHEADER set exported = 'Y' where invoiceheader_id = ?", id);
            }
            Transaction.commit();
        } catch (final IOException e) {
            // On an IOException the marks are rolled back, so the invoices are taken again by the
            // next run. Lines already written stay in the file.
            Transaction.rollback();
            if (logFailed != null) {
                logFailed.addMessageLine(res.getString("msgFail_to_create_export_file") + " " + e.getMessage());
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    // A failure to close is only logged.
                    logger.warn("Could not close the AR export file", e);
                }
            }
            if (logFailed != null) {
                logFailed.end();
            }
            if (logOk != null) {
                logOk.end();
            }
        }
    }

    /* ------------------------------------------------------------ invoice generation */

    /** " and IH.customeractivity_id in (...)" for the given activities, with their ids added to params. */
    private static String activitiesCondition(final ArrayList customerActivities, final List<Object> params) {
        // A null or empty list adds no condition and no parameters. The ids are appended to
        // params, so the returned text must be added after every earlier placeholder, as the
        // callers do.
        final ArrayList<Long> ids = idsOf(customerActivities);
        if (ids.isEmpty()) {
            return "";
        }
        params.addAll(ids);
        return " and exists (select 1 from ACTIVITYPERINVOICE API where API.invoiceheader_id = IH.invoiceheader_id "
            + "and API.customeractivity_id in (" + getParams(ids.size()) + "))";
    }

    @Override
    public boolean existsGeneratedInvoice(final long customerID, final long businessUnitID, final long routeControlID)
            throws ServerArchipelException {
        return ihQueryNumber("select count(*) from INVOICEHEADER where deltocustomer_link_id = ? and invoicebusinessunit_id = ? "
            + "and routecontrol_id = ? and status_id <> ?", customerID, businessUnitID, routeControlID,
            statusID(STATUS_CANCELLED)).intValue() > 0;
    }

    @Override
    public long existsGeneratedInvoice(final long customerID, final long businessUnitID, final Date startDate, final Date endDate,
            final ArrayList customerActivities) throws ServerArchipelException {
        // The callers read -1 as "no invoice of the period yet"; a business unit of -1 means any unit.
        // A down payment invoice (type 8) is no invoice of the period: the period's invoice credits it.
        final List<Object> params = new ArrayList<>();
        params.add(customerID);
        // endDate is bound to "startdate <= ?" and startDate to "enddate >= ?", which makes this
        // an overlap test. An invoice for 1 to 31 May matches 15 May to 14 June.
        params.add(endDate);
        params.add(startDate);
        params.add(statusID(STATUS_CANCELLED));
        String sql = "select max(IH.invoiceheader_id) from INVOICEHEADER IH where IH.billtocustomer_link_id = ? "
            + "and IH.documenttype = 1 and IH.startdate <= ? and IH.enddate >= ? and IH.status_id <> ? "
            + "and nvl(IH.creditedinvoiceheader_id, 0) = 0 and nvl(IH.invoicetype, 0) <> 8";
        if (businessUnitID > 0) {
            sql += " and IH.invoicebusinessunit_id = ?";
            params.add(businessUnitID);
        }
        sql += activitiesCondition(customerActivities, params);
        final ArrayList<Object> found = ihQueryColumn(sql, params.toArray());
        // The newest id (the highest) when several invoices overlap. -1 when there is none.
        return found.isEmpty() || found.get(0) == null ? -1 : ((Number) found.get(0)).longValue();
    }

    @Override
    public long existsGeneratedInvoice(final long customerID, final long businessUnitID, final Date startDate, final Date endDate)
            throws ServerArchipelException {
        return existsGeneratedInvoice(customerID, businessUnitID, startDate, endDate, null);
    }

    @Override
    public boolean existsGeneratedSampleInvoice(final long customerID, final long businessUnitID, final Date drivingDate)
            throws ServerArchipelException {
        // A sample invoice is one with a negative number. Only that driving date counts.
        return ihQueryNumber("select count(*) from INVOICEHEADER where billtocustomer_link_id = ? and invoicebusinessunit_id = ? "
            + "and invoicedate = ? and invoicenumber < 0 and status_id <> ?", customerID, businessUnitID, drivingDate,
            statusID(STATUS_CANCELLED)).intValue() > 0;
    }

    @Override
    public boolean existsCreditedRestoreInvWithUnsettledCredit(final long customerID, final long businessUnitID)
            throws ServerArchipelException {
        // A credited invoice whose credit note is not finalized yet.
        return ihQueryNumber("select count(*) from INVOICEHEADER IH, INVOICEHEADER CR where IH.billtocustomer_link_id = ? "
            + "and IH.invoicebusinessunit_id = ? and IH.credited = 1 and CR.creditedinvoiceheader_id = IH.invoiceheader_id "
            + "and CR.status_id = ?", customerID, businessUnitID, statusID(STATUS_GENERATED)).intValue() > 0;
    }

    @Override
    public InvoiceHeader getGeneratedInvoiceInAdvance(final long customerID, final long businessUnitID, final Date fromDate,
            final Date toDate, final ArrayList customerActivities) throws ServerArchipelException {
        final ArrayList list = getGeneratedInvoicesInAdvance(customerID, businessUnitID, fromDate, toDate, customerActivities);
        return list.isEmpty() ? null : (InvoiceHeader) list.get(0);
    }

    @Override
    public ArrayList getGeneratedInvoicesInAdvance(final long customerID, final long businessUnitID, final Date fromDate,
            final Date toDate, final ArrayList customerActivities) throws ServerArchipelException {
        return getGeneratedInvoicesInAdvance(customerID, businessUnitID, fromDate, toDate, customerActivities, false);
    }

    @Override
    public ArrayList getGeneratedInvoicesInAdvance(final long customerID, final long businessUnitID, final Date fromDate,
            final Date toDate, final ArrayList customerActivities, final boolean onlyNotCorrected) throws ServerArchipelException {
        // In-advance invoices cover a next period that overlaps the requested one.
        final List<Object> params = new ArrayList<>();
        params.add(customerID);
        params.add(businessUnitID);
        // The period test is an overlap. An in-advance period of 1 to 31 March matches a request
        // from 15 March to 14 April, because start <= toDate and end >= fromDate.
        params.add(toDate);
        params.add(fromDate);
        params.add(statusID(STATUS_CANCELLED));
        // the generators pass -1 as the business unit when the invoiced unit is not checked
        String sql = "select IH.invoiceheader_id from INVOICEHEADER IH where IH.billtocustomer_link_id = ? and (? <= 0 or IH.invoicebusinessunit_id = ?) "
            + "and IH.documenttype = 1 and IH.nextperiodstartdate <= ? and IH.nextperiodenddate >= ? and IH.status_id <> ? "
            + "and nvl(IH.creditedinvoiceheader_id, 0) = 0";
        // Inserts a second copy of the unit at index 2, so the binds run customer, unit, unit,
        // toDate, fromDate, cancelled status. The first copy feeds "? <= 0", the second the unit
        // match.
        params.add(2, businessUnitID);
        if (onlyNotCorrected) {
            sql += " and IH.credited = 0";
        }
        // The activity ids come after the cancelled status, matching where the condition is
        // appended. The order by has no placeholders.
        sql += activitiesCondition(customerActivities, params) + " order by IH.invoicedate desc";
        final ArrayList<InvoiceHeader> headers = ihLoadHeaders(sql, params.toArray());
        // the corrections subtract the lines these invoices billed in advance
        for (final InvoiceHeader ih : headers) {
            loadDetails(ih);
        }
        return headers;
    }

    @Override
    public InvoiceHeader getPreviousGeneratedInvoice(final long customerID, final long invoiceHeaderID, final String splitUpCode,
            final boolean onlyFinal, final long businessUnitID, final ArrayList customerActivities) throws ServerArchipelException {
        return getPreviousGeneratedInvoice(customerID, invoiceHeaderID, splitUpCode, onlyFinal, businessUnitID, customerActivities, false);
    }

    @Override
    public InvoiceHeader getPreviousGeneratedInvoice(final long customerID, final long invoiceHeaderID, final String splitUpCode,
            final boolean onlyFinal, final long businessUnitID, final ArrayList customerActivities, final boolean onlyInAdvance)
            throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        params.add(customerID);
        params.add(invoiceHeaderID);
        String sql = "select IH.invoiceheader_id from INVOICEHEADER IH where IH.billtocustomer_link_id = ? and IH.invoiceheader_id <> ? "
            + "and IH.documenttype = 1 and nvl(IH.creditedinvoiceheader_id, 0) = 0";
        if (splitUpCode != null) {
            sql += " and IH.splitupcode = ?";
            params.add(splitUpCode);
        }
        if (onlyFinal) {
            sql += " and IH.status_id = ?";
            params.add(statusID(STATUS_SETTLED));
        } else {
            sql += " and IH.status_id <> ?";
            params.add(statusID(STATUS_CANCELLED));
        }
        if (businessUnitID > 0) {
            sql += " and IH.invoicebusinessunit_id = ?";
            params.add(businessUnitID);
        }
        if (onlyInAdvance) {
            sql += " and IH.nextperiodstartdate is not null";
        }
        // The newest invoice by end date, the higher id breaking ties, or null.
        sql += activitiesCondition(customerActivities, params) + " order by IH.enddate desc, IH.invoiceheader_id desc";
        return ihLoadFirst(sql, params.toArray());
    }

    @Override
    public InvoiceHeader getPreviousFinalInvoice(final long customerID, final Date date, final long exceptInvoiceHeaderID)
            throws ServerArchipelException {
        return ihLoadFirst("select invoiceheader_id from INVOICEHEADER where billtocustomer_link_id = ? and invoicedate <= ? "
            + "and invoiceheader_id <> ? and status_id = ? and documenttype = 1 and nvl(creditedinvoiceheader_id, 0) = 0 "
            + "order by invoicedate desc, invoiceheader_id desc", customerID, date, exceptInvoiceHeaderID, statusID(STATUS_SETTLED));
    }

    @Override
    public InvoiceHeader getPreviousDirectOrPeriodicalInvoice(final long customerID, final Date date) throws ServerArchipelException {
        return ihLoadFirst("select invoiceheader_id from INVOICEHEADER where billtocustomer_link_id = ? and invoicedate < ? "
            + "and status_id <> ? and documenttype = 1 and invoicetype in (1, 2) and nvl(creditedinvoiceheader_id, 0) = 0 "
            + "order by invoicedate desc, invoiceheader_id desc", customerID, date, statusID(STATUS_CANCELLED));
    }

    @Override
    public ArrayList getPrevInvoicesInAdvToBeCredited(final long customerID) throws ServerArchipelException {
        return ihLoadHeaders("select invoiceheader_id from INVOICEHEADER where billtocustomer_link_id = ? and documenttype = 1 "
            + "and nextperiodstartdate is not null and credited = 0 and status_id = ? and nvl(creditedinvoiceheader_id, 0) = 0 "
            + "order by invoicedate", customerID, statusID(STATUS_SETTLED));
    }

    @Override
    public int getInvoiceCredited(final long stopID) throws ServerArchipelException {
        // 0 when the stop has no invoice.
        return ihQueryNumber("select max(credited) from INVOICEHEADER where stop_id = ?", stopID).intValue();
    }

    @Override
    public ArrayList getInvoicesWithoutSWTicket(final long routeControlID) throws ServerArchipelException {
        return ihLoadHeaders("select IH.invoiceheader_id from INVOICEHEADER IH where IH.routecontrol_id = ? and IH.status_id <> ? "
            + "and not exists (select 1 from SOILTICKET ST where ST.invoiceheader_id = IH.invoiceheader_id) order by IH.invoicenumber",
            routeControlID, statusID(STATUS_CANCELLED));
    }

    /** The common part of the washed quantity queries; adds its values to params. */
    private String washBilledCondition(final long customerID, final long productID, final long sizeDefinitionID,
            final long finishingMethodID, final boolean specialSize, final Date fromDate, final Date toDate, final long costCenterID,
            final boolean perCostCenter, final List<Object> params) throws ServerArchipelException {
        // The values are added in placeholder order. The cost center comes last, so the returned
        // text must stay at the end of the callers' WHERE clause. The group by that follows has no
        // placeholders.
        params.add(customerID);
        params.add(productID);
        params.add(sizeDefinitionID);
        params.add(finishingMethodID);
        params.add(specialSize ? "Y" : "N");
        params.add(fromDate);
        params.add(toDate);
        params.add(statusID(STATUS_CANCELLED));
        String sql = " from INVOICEHEADER IH, INVOICELINE IL, INVOICELINEPRODUCT ILP where IL.invoiceheader_id = IH.invoiceheader_id "
            + "and ILP.invoiceline_id = IL.invoiceline_id and IH.deltocustomer_link_id = ? and ILP.product_id = ? "
            + "and ILP.sizedefinition_id = ? and ILP.finishingmethod_id = ? and ILP.specialsize = ? "
            + "and IH.startdate >= ? and IH.enddate <= ? and IH.status_id <> ?";
        if (perCostCenter) {
            sql += " and ILP.costcenter_id = ?";
            params.add(costCenterID);
        }
        return sql;
    }

    @Override
    public double getWashBilledQuantity(final long customerID, final long productID, final long sizeDefinitionID,
            final long finishingMethodID, final boolean specialSize, final Date fromDate, final Date toDate, final long costCenterID,
            final boolean perCostCenter) throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        final String from = washBilledCondition(customerID, productID, sizeDefinitionID, finishingMethodID, specialSize, fromDate,
            toDate, costCenterID, perCostCenter, params);
        return ihQueryNumber("select nvl(sum(IL.quantity), 0)" + from, params.toArray()).doubleValue();
    }

    @Override
    public Hashtable getWashBilledQuantityPerYearWeek(final long customerID, final long productID, final long sizeDefinitionID,
            final long finishingMethodID, final boolean specialSize, final Date fromDate, final Date toDate, final long costCenterID,
            final Hashtable quantitiesPerYearWeek) throws ServerArchipelException {
        // The caller's table is filled in place and returned, not copied.
        final Hashtable result = quantitiesPerYearWeek != null ? quantitiesPerYearWeek : new Hashtable();
        final List<Object> params = new ArrayList<>();
        final String from = washBilledCondition(customerID, productID, sizeDefinitionID, finishingMethodID, specialSize, fromDate,
            toDate, costCenterID, costCenterID > 0, params);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The key is year * 100 + week, e.g. 202614; quantities add to what the caller passed in.
            stmt = Transaction.getConnection().prepareStatement("select IH.startyear * 100 + IH.startweek, nvl(sum(IL.quantity), 0)"
                + from + " group by IH.startyear * 100 + IH.startweek");
            bindValues(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                final Integer key = rs.getInt(1);
                final Object old = result.get(key);
                // Quantities add to what the caller's table already holds for that key. A value
                // that is not a Number counts as 0 and is replaced.
                final double previous = old instanceof Number ? ((Number) old).doubleValue() : 0;
                result.put(key, previous + rs.getDouble(2));
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getAddSplitUpInvoices(final long invoiceHeaderID, final long customerID, final Date invoiceDate,
            final long invoiceFrequencyID, final long businessUnitID) throws ServerArchipelException {
        return getAddSplitUpInvoices(invoiceHeaderID, customerID, invoiceDate, invoiceFrequencyID, businessUnitID, -1, null);
    }

    @Override
    public ArrayList getAddSplitUpInvoices(final long invoiceHeaderID, final long customerID, final Date invoiceDate,
            final long invoiceFrequencyID, final long businessUnitID, final int invoiceType, final String splitUpCodes)
            throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        String sql = "select invoiceheader_id from INVOICEHEADER where invoiceheader_id <> ? and billtocustomer_link_id = ? "
            + "and invoicedate = ? and invoicefrequency_id = ? and invoicebusinessunit_id = ? and status_id = ? "
            + "and splitupcode is not null";
        params.add(invoiceHeaderID);
        params.add(customerID);
        params.add(invoiceDate);
        params.add(invoiceFrequencyID);
        params.add(businessUnitID);
        params.add(statusID(STATUS_GENERATED));
        if (invoiceType > 0) {
            sql += " and invoicetype = ?";
            params.add(invoiceType);
        }
        if (splitUpCodes != null && !splitUpCodes.trim().isEmpty()) {
            // The codes come comma separated, e.g. "A,B".
            final String[] codes = splitUpCodes.split(",");
            sql += " and splitupcode in (" + getParams(codes.length) + ")";
            for (final String code : codes) {
                params.add(code.trim().replace("'", ""));
            }
        }
        return ihLoadHeaders(sql + " order by splitupcode", params.toArray());
    }

    @Override
    public ArrayList getChildrenOfConsolidatedInvoice(final long parentInvoiceHeaderID) throws ServerArchipelException {
        // The parent points to itself, so it is excluded from its own children.
        return ihLoadHeaders("select invoiceheader_id from INVOICEHEADER where parentinvoiceheader_id = ? and invoiceheader_id <> ? "
            + "order by invoicenumber", parentInvoiceHeaderID, parentInvoiceHeaderID);
    }

    /* ------------------------------------------------------------ route assistant */

    @Override
    public void updateInvoiceCheckNumber(final long invoiceHeaderID, final String checkNumber) throws ServerArchipelException {
        ihUpdate("update INVOICEHEADER set checknumber = ? where invoiceheader_id = ?", checkNumber, invoiceHeaderID);
    }

    @Override
    public void createInvoiceSignature(final long invoiceHeaderID, final String personIdentification, final String signature)
            throws ServerArchipelException {
        ihUpdate("insert into INVOICESIGNATURE (invoiceheader_id, personidentification, signature, timestamp) values (?, ?, ?, ?)",
            invoiceHeaderID, personIdentification, signature, new Timestamp(System.currentTimeMillis()));
    }

    @Override
    public void createInvoiceSignature(final long invoiceHeaderID, final String personIdentification, final InternalImage signature)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("insert into INVOICESIGNATURE (invoiceheader_id, personidentification, "
                + "signatureimage, timestamp) values (?, ?, ?, ?)");
            stmt.setLong(1, invoiceHeaderID);
            stmt.setString(2, personIdentification);
            if (signature != null && signature.hasImage()) {
                stmt.setBytes(3, signature.getImage());
            } else {
                stmt.setNull(3, Types.BLOB);
            }
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public InvoiceHeader getInvoiceHeaderForARTransaction(final long arTransactionID) throws ServerArchipelException {
        return ihLoadFirst("select invoiceheader_id from ARTRANSACTION where artransaction_id = ? and invoiceheader_id is not null",
            arTransactionID);
    }

    @Override
    public ArrayList getSpecChargeCodes(final long invoiceHeaderID) throws ServerArchipelException {
        return ihQueryColumn("select distinct SC.code from INVOICELINE IL, SPECIALCHARGE SC where IL.invoiceheader_id = ? "
            + "and SC.specialcharge_id = IL.specialcharge_id order by SC.code", invoiceHeaderID);
    }

    @Override
    public String getExportInvoiceForPDA(final long invoiceHeaderID, final ArrayList specialCharges, final int decimals,
            final double minimumInvoiceAmount) throws ServerArchipelException {
        // One line per invoice line: description;quantity;price;amount, then a total line. Lines of
        // the given special charges are left out; invoices under the minimum amount give an empty text.
        final double total = ihQueryNumber("select paythisamount from INVOICEHEADER where invoiceheader_id = ?", invoiceHeaderID).doubleValue();
        // The total is 0 when the header does not exist. With a minimum above 0, that also gives
        // "".
        if (total < minimumInvoiceAmount) {
            return "";
        }
        final ArrayList<Long> excluded = idsOf(specialCharges);
        final StringBuilder text = new StringBuilder();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select IL.description, IL.quantity, IL.price, IL.amount, "
                + "nvl(IL.specialcharge_id, 0) from INVOICELINE IL where IL.invoiceheader_id = ? order by IL.invoiceline_id");
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            // Example: 2 decimals give "%.2f", so 12.5 prints as 12.50. Locale.ROOT keeps the
            // decimal point whatever the server locale. Negative decimals count as 0.
            final String format = "%." + Math.max(decimals, 0) + "f";
            while (rs.next()) {
                // Lines without a special charge read 0 here.
                if (excluded.contains(rs.getLong(5))) {
                    continue;
                }
                // The quantity is not formatted: 3 prints as 3.0.
                text.append(rs.getString(1)).append(';').append(rs.getDouble(2)).append(';')
                    .append(String.format(java.util.Locale.ROOT, format, rs.getDouble(3))).append(';')
                    .append(String.format(java.util.Locale.ROOT, format, rs.getDouble(4))).append('\n');
            }
            text.append("TOTAL;").append(String.format(java.util.Locale.ROOT, format, total)).append('\n');
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return text.toString();
    }

    @Override
    public Date getInvoiceDateFromInvoiceLine(final long invoiceLineID) throws ServerArchipelException {
        return ihQueryDate("select IH.invoicedate from INVOICEHEADER IH, INVOICELINE IL where IL.invoiceline_id = ? "
            + "and IH.invoiceheader_id = IL.invoiceheader_id", invoiceLineID);
    }

    @Override
    public long getInvoiceNumberForInvoiceHeaderID(final long invoiceHeaderID) throws ServerArchipelException {
        return ihQueryNumber("select invoicenumber from INVOICEHEADER where invoiceheader_id = ?", invoiceHeaderID).longValue();
    }

    /* ------------------------------------------------------------ finalization and cancel */

    @Override
    public void updateCredited(final long invoiceHeaderID, final int credited) throws ServerArchipelException {
        ihUpdate("update INVOICEHEADER set credited = ? where invoiceheader_id = ?", credited, invoiceHeaderID);
    }

    @Override
    public void updateInvoiceHeaderStatus(final long invoiceHeaderID, final long statusID) throws ServerArchipelException {
        ihUpdate("update INVOICEHEADER set status_id = ?, systemuser_id = ?, timestamp = ? where invoiceheader_id = ?",
            statusID, getSysUserID(), new Timestamp(System.currentTimeMillis()), invoiceHeaderID);
    }

    @Override
    public boolean existsInvoiceLinesFinanceCharge(final long invoiceHeaderID) throws ServerArchipelException {
        return ihQueryNumber("select count(*) from INVOICELINE where invoiceheader_id = ? and financecharge_id is not null",
            invoiceHeaderID).intValue() > 0;
    }

    @Override
    public BusinessUnit getProcessBUForARTransaction(final long invoiceHeaderID, final boolean useLines, final long defaultBusinessUnitID)
            throws ServerArchipelException {
        long buID = 0;
        if (useLines) {
            // The business unit of most lines processes the invoice.
            buID = ihQueryNumber("select businessunit_id from (select businessunit_id, count(*) cnt from INVOICELINE "
                + "where invoiceheader_id = ? and businessunit_id is not null group by businessunit_id order by cnt desc) "
                + "where rownum = 1", invoiceHeaderID).longValue();
        }
        return new BusinessUnit(buID > 0 ? buID : defaultBusinessUnitID);
    }

    @Override
    public void updateInvoiceLineExcessAmountForCredit(final long invoiceHeaderID) throws ServerArchipelException {
        // A credit note reverses the excess amounts of its lines.
        ihUpdate("update INVOICELINE set excessamount = -excessamount where invoiceheader_id = ? and excessamount <> 0", invoiceHeaderID);
    }

    @Override
    public void updateSubsetExtraInfo(final InvoiceHeader invoiceHeader, final Date invoiceDate) throws ServerArchipelException {
        // Oracle date arithmetic: the invoice date plus 30 net payment days gives a due date 30
        // days later. A NULL netpaymentdays counts as 0.
        ihUpdate("update INVOICEHEADEREXTRAINFO set paymenttermsduedate = ? + nvl(netpaymentdays, 0) where invoiceheader_id = ?",
            invoiceDate, invoiceHeader.getID());
        // Read back from the row, so the header holds the date as the database computed it.
        invoiceHeader.setPaymentTermsDueDate(getPaymentTermsDueDate(invoiceHeader.getID()));
    }

    @Override
    public java.math.BigDecimal getInvoiceHeaderReference(final long invoiceNumber) throws ServerArchipelException {
        final ArrayList<Object> values = ihQueryColumn("select reference from INVOICEHEADER where invoicenumber = ? and documenttype = ?",
            invoiceNumber, documentType);
        if (values.isEmpty() || values.get(0) == null) {
            return null;
        }
        final Object value = values.get(0);
        // Other numeric types are converted through their text form.
        return value instanceof java.math.BigDecimal ? (java.math.BigDecimal) value : new java.math.BigDecimal(value.toString());
    }

    @Override
    public InvoiceHeader getInvoiceInfoForPrinting(final long invoiceHeaderID, final int copyNumber) throws ServerArchipelException {
        final InvoiceHeader ih = new InvoiceHeader(invoiceHeaderID);
        loadInfo(ih);
        getInvoiceExtraInfo(ih);
        ih.setInvoiceCopies(copyNumber);
        return ih;
    }

    @Override
    public ArrayList getExportResendPostingToAxapta(final long invoiceHeaderID) throws ServerArchipelException {
        return ihQueryIDs("select artransaction_id from ARTRANSACTION where invoiceheader_id = ? order by artransaction_id",
            invoiceHeaderID);
    }

    @Override
    public void updateBankAccount(final long invoiceHeaderID, final String bankAccount, final long bankInstitutionID)
            throws ServerArchipelException {
        ihUpdate("update INVOICEHEADEREXTRAINFO set bankaccount = ?, bankinstitution_id = ? where invoiceheader_id = ?",
            bankAccount, bankInstitutionID > 0 ? bankInstitutionID : null, invoiceHeaderID);
    }

    /* ------------------------------------------------------------ printing and exports */

    @Override
    public String getConsolidatedInvoiceLayout(final long invoiceHeaderID) throws ServerArchipelException {
        return ihQueryString("select FL.code from INVOICEHEADER IH, CUSTOMERBILLINGINFO CBI, FORMLAYOUT FL "
            + "where IH.invoiceheader_id = ? and CBI.customer_id = IH.billtocustomer_link_id "
            + "and FL.formlayout_id = CBI.consolidatedinvoicelayout_id", invoiceHeaderID);
    }

    @Override
    public String getInvoiceLayout(final long invoiceHeaderID) throws ServerArchipelException {
        return ihQueryString("select FL.code from INVOICEHEADER IH, CUSTOMERBILLINGINFO CBI, FORMLAYOUT FL "
            + "where IH.invoiceheader_id = ? and CBI.customer_id = IH.billtocustomer_link_id "
            + "and FL.formlayout_id = CBI.invoicelayout_id", invoiceHeaderID);
    }

    @Override
    public String getGeneralInvoiceRemark(final long invoiceHeaderID) throws ServerArchipelException {
        return ihQueryString("select CBI.generalinvoiceremark from INVOICEHEADER IH, CUSTOMERBILLINGINFO CBI "
            + "where IH.invoiceheader_id = ? and CBI.customer_id = IH.billtocustomer_link_id", invoiceHeaderID);
    }

    @Override
    public ArrayList<InvoiceAppendix> getAppendixesToPrintForInvoice(final long invoiceHeaderID, final int appendixType,
            final boolean onlyToPrint, final boolean onlyToEmail, final boolean onlyToExport) throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        params.add(invoiceHeaderID);
        String sql = "select distinct IA.invoiceappendix_id from INVOICEHEADER IH, INVOICEAPPENDIXPERCUSTOMER IAC, INVOICEAPPENDIX IA "
            + "where IH.invoiceheader_id = ? and IAC.customer_id = IH.billtocustomer_link_id "
            + "and IA.invoiceappendix_id = IAC.invoiceappendix_id";
        if (appendixType > 0) {
            sql += " and IA.invoiceappendixtype = ?";
            params.add(appendixType);
        }
        if (onlyToPrint) {
            sql += " and IAC.print = 'Y'";
        }
        if (onlyToEmail) {
            sql += " and IAC.email = 'Y'";
        }
        if (onlyToExport) {
            sql += " and IAC.export = 'Y'";
        }
        final ArrayList<InvoiceAppendix> appendixes = new ArrayList<>();
        for (final long id : ihQueryIDs(sql + " order by IA.invoiceappendix_id", params.toArray())) {
            final InvoiceAppendix ia = new InvoiceAppendix(id);
            genericLoadInfo(ia);
            appendixes.add(ia);
        }
        return appendixes;
    }

    /**
     * E-mail status of a document on its way to the customer: 0 new, 1 its PDF was exported for sending (the export
     * to PDF takes the new ones), 2 sent; the senders take the documents not sent yet.
     */
    @Override
    public ArrayList<InvoiceHeader> getInvoicesReadyToSend(final long plantID, final int docType, final boolean directInvoices,
            final boolean sendEmail) throws ServerArchipelException {
        final String select = "select IH.invoiceheader_id from INVOICEHEADER IH, BUSINESSUNIT BU, CUSTOMERBILLINGINFO CBI "
            + "where BU.businessunit_id = IH.invoicebusinessunit_id and BU.plant_id = ? and IH.documenttype = ? and IH.status_id = ? "
            + "and CBI.customer_id = IH.billtocustomer_link_id and nvl(IH.emailstatus, 0) < 2 ";
        // statements (no invoice job, no parent) go to the debtors who take their statements by e-mail (or fax)
        final ArrayList<InvoiceHeader> headers = docType == STATEMENT_DOCUMENT_TYPE
            ? ihLoadHeaders(select + "and " + statementChannel(sendEmail) + " order by IH.invoicenumber",
                plantID, docType, statementStatusID())
            : ihLoadHeaders(select + "and (IH.parentinvoiceheader_id is null or IH.parentinvoiceheader_id = IH.invoiceheader_id) "
            + "and " + (directInvoices ? "IH.invoicejobschedule_id is null" : "IH.invoicejobschedule_id is not null")
            + " and CBI.sendinvoiceby " + (sendEmail ? "= ?" : "<> ?") + " order by IH.invoicenumber",
            plantID, docType, statusID(STATUS_SETTLED), SEND_BY_EMAIL);
        // the sender mails (or faxes) to the billing contact of the debtor, the address kept on the header first,
        // reads the debtor's billing settings (consolidated invoices one by one, invoice copies) and tells a
        // header without parent (-999) from a consolidated parent or child
        for (final InvoiceHeader ih : headers) {
            final obvatia.bl.customer.ContactPerson contact = new obvatia.bl.customer.ContactPerson();
            for (final Object[] r : SqlRows.rows("select nvl(IH.emailaddress, CP.email), CP.fax, CP.contactperson_id, IH.parentinvoiceheader_id "
                + "from INVOICEHEADER IH left join CUSTOMERBILLINGINFO CBI on CBI.customer_id = IH.billtocustomer_link_id "
                + "left join CONTACTPERSON CP on CP.contactperson_id = CBI.contactperson_id where IH.invoiceheader_id = ?", ih.getID())) {
                contact.setEMail(SqlRows.toStr(r[0]));
                contact.setFax(SqlRows.toStr(r[1]));
                if (r[2] != null) {
                    contact.setID(SqlRows.toLong(r[2]));
                }
                // A NULL parent is set to NO_PARENT (-999), as readDataIntoObject does.
                ih.setParentInvoiceHeaderID(r[3] == null ? NO_PARENT : SqlRows.toLong(r[3]));
            }
            ih.setContactPerson(contact);
            if (ih.getDebtor() != null) {
                final obvatia.bl.customer.CustomerBillingInfo billingInfo = new obvatia.bl.customer.CustomerBillingInfo(ih.getDebtor().getID());
                genericLoadInfo(billingInfo);
                ih.getDebtor().setCustomerBillingInfo(billingInfo);
            }
        }
        return headers;
    }

    @Override
    public ArrayList<InvoiceHeader> getConsolidatedInvoicesToPrint(final ArrayList customers, final long clusterID,
            final long invoiceFrequencyID, final long fromCustomerNumber, final long toCustomerNumber, final long fromInvoiceNumber,
            final long toInvoiceNumber, final Date fromDate, final Date toDate, final long statusID, final boolean onlyNotPrinted,
            final boolean withChildren, final boolean onlyFinal, final boolean samples, final boolean emailOnly, final int copies)
            throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("select IH.invoiceheader_id from INVOICEHEADER IH, CUSTOMER C "
            + "where C.customer_id = IH.billtocustomer_link_id and IH.parentinvoiceheader_id = IH.invoiceheader_id");
        final ArrayList<Long> customerIDs = idsOf(customers);
        if (!customerIDs.isEmpty()) {
            sql.append(" and IH.billtocustomer_link_id in (").append(getParams(customerIDs.size())).append(")");
            params.addAll(customerIDs);
        }
        if (clusterID > 0) {
            sql.append(" and IH.cluster_id = ?");
            params.add(clusterID);
        }
        if (invoiceFrequencyID > 0) {
            sql.append(" and IH.invoicefrequency_id = ?");
            params.add(invoiceFrequencyID);
        }
        if (toCustomerNumber > 0) {
            sql.append(" and C.customernumber between ? and ?");
            params.add(fromCustomerNumber);
            params.add(toCustomerNumber);
        }
        if (toInvoiceNumber > 0) {
            sql.append(" and IH.invoicenumber between ? and ?");
            params.add(fromInvoiceNumber);
            params.add(toInvoiceNumber);
        }
        if (fromDate != null) {
            sql.append(" and IH.invoicedate >= ?");
            params.add(fromDate);
        }
        if (toDate != null) {
            sql.append(" and IH.invoicedate <= ?");
            params.add(toDate);
        }
        // An explicit status takes precedence over onlyFinal.
        if (statusID > 0) {
            sql.append(" and IH.status_id = ?");
            params.add(statusID);
        } else if (onlyFinal) {
            sql.append(" and IH.status_id = ?");
            params.add(statusID(STATUS_SETTLED));
        }
        if (onlyNotPrinted) {
            sql.append(" and IH.printdate is null");
        }
        // Samples have negative numbers and real invoices positive ones. A number of 0 is left out
        // either way.
        sql.append(samples ? " and IH.invoicenumber < 0" : " and IH.invoicenumber > 0");
        if (emailOnly) {
            sql.append(" and IH.emailaddress is not null");
        }
        final ArrayList<InvoiceHeader> parents = ihLoadHeaders(sql.append(" order by IH.invoicenumber").toString(), params.toArray());
        final ArrayList<InvoiceHeader> result = new ArrayList<>();
        for (final InvoiceHeader parent : parents) {
            parent.setInvoiceCopies(copies);
            result.add(parent);
            if (withChildren) {
                // Each parent is followed by its children, ordered by number, so they print
                // together.
                result.addAll(getChildrenOfConsolidatedInvoice(parent.getID()));
            }
        }
        return result;
    }

    @Override
    public void updateEmailStatus(final long invoiceHeaderID, final int emailStatus) throws ServerArchipelException {
        ihUpdate("update INVOICEHEADER set emailstatus = ? where invoiceheader_id = ?", emailStatus, invoiceHeaderID);
    }

    @Override
    public PersistentObject getClientInvoiceInfoForExport(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        loadInfo(invoiceHeader);
        getInvoiceExtraInfo(invoiceHeader);
        // 0 when the invoice has no client row, and then no client info is set.
        final long clientHeaderID = ihQueryNumber("select invoiceheaderclient_id from INVOICEHEADERCLIENT where invoiceheader_id = ?",
            invoiceHeader.getID()).longValue();
        if (clientHeaderID > 0) {
            final obvatia.bl.billing.InvoiceHeaderClient ihc = new obvatia.bl.billing.InvoiceHeaderClient(clientHeaderID);
            genericLoadInfo(ihc);
            invoiceHeader.setInvoiceHeaderClient(ihc);
        }
        return invoiceHeader;
    }

    @Override
    public ArrayList<InvoiceHeader> getClientInvoicesToExportToPDF() throws ServerArchipelException {
        // The PDF_EXPORT_CONDITION placeholders (plant, send-by value) are bound after the status,
        // in the order they appear.
        return ihLoadHeaders("select IH.invoiceheader_id from INVOICEHEADER IH, BUSINESSUNIT BU, CUSTOMERBILLINGINFO CBI where IH.documenttype = 3 "
            + "and IH.status_id = ? and nvl(IH.emailstatus, 0) = 0 " + PDF_EXPORT_CONDITION + " order by IH.invoicenumber",
            statusID(STATUS_SETTLED), getSession().getCurrentBusinessUnit().getPlant().getID(), SEND_BY_EMAIL);
    }

    /**
     * The export to PDF works for the plant of the run (its PDFEXPORTPATH), the plant of the session the run is bound
     * to, and takes the invoices its send step (getInvoicesReadyToSend) mails: those of the plant's units whose debtor
     * gets its invoices by e-mail.
     */
    private static final String PDF_EXPORT_CONDITION = "and BU.businessunit_id = IH.invoicebusinessunit_id and BU.plant_id = ? "
        + "and CBI.customer_id = IH.billtocustomer_link_id and CBI.sendinvoiceby = ?";

    @Override
    public ArrayList<InvoiceHeader> getInvoicesToExportToPDF(final long invoiceHeaderID, final boolean directInvoices)
            throws ServerArchipelException {
        // A positive id takes that single invoice with no further filter.
        if (invoiceHeaderID > 0) {
            return ihLoadHeaders("select invoiceheader_id from INVOICEHEADER where invoiceheader_id = ?", invoiceHeaderID);
        }
        final ArrayList<InvoiceHeader> headers = ihLoadHeaders("select IH.invoiceheader_id from INVOICEHEADER IH, BUSINESSUNIT BU, "
            + "CUSTOMERBILLINGINFO CBI where IH.documenttype = 1 and IH.status_id = ? and nvl(IH.emailstatus, 0) = 0 "
            + "and IH.invoicejobschedule_id is " + (directInvoices ? "null " : "not null ") + PDF_EXPORT_CONDITION
            + " order by IH.invoicenumber", statusID(STATUS_SETTLED), getSession().getCurrentBusinessUnit().getPlant().getID(), SEND_BY_EMAIL);
        // the export picks the layout from the frequency number
        for (final InvoiceHeader ih : headers) {
            if (ih.getInvoiceFrequency() != null) {
                genericLoadInfo(ih.getInvoiceFrequency());
            }
        }
        return headers;
    }

    @Override
    public ArrayList<Long> getStatementsForExportToPDF(final long plantID, final int docType, final boolean directInvoices,
            final boolean sendEmail, final int reportType) throws ServerArchipelException {
        // Returns statement numbers, not header ids.
        return ihQueryIDs("select IH.invoicenumber from INVOICEHEADER IH, BUSINESSUNIT BU, CUSTOMERBILLINGINFO CBI "
            + "where BU.businessunit_id = IH.invoicebusinessunit_id and BU.plant_id = ? and IH.documenttype = ? and IH.status_id = ? "
            + "and CBI.customer_id = IH.billtocustomer_link_id and nvl(IH.emailstatus, 0) = 0 and " + statementChannel(sendEmail)
            + " order by IH.invoicenumber", plantID, docType, statementStatusID());
    }

    /** The condition on CBI of the debtors who take their statements by e-mail, or else by fax. */
    private static String statementChannel(final boolean sendEmail) {
        return sendEmail ? "CBI.sendstatementbyemail = 'Y'" : "CBI.sendstatementbyfax = 'Y'";
    }

    /** Status of generated statements (ST 2). */
    private long statementStatusID() throws ServerArchipelException {
        return AppServer.getInstance().getStatusID(PDStatementHeader.STATEMENT_STATUS, PDStatementHeader.STATUS_PROCESSED,
            getSession().getLocale());
    }

    /** Settled invoices of the customers of a master account in a period that have EDI info. */
    private ArrayList ediInvoicesForMasterAccount(final long masterAccountID, final Date fromDate, final Date toDate, final String module)
            throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        params.add(masterAccountID);
        params.add(fromDate);
        params.add(toDate);
        params.add(statusID(STATUS_SETTLED));
        String sql = "select IH.invoiceheader_id from INVOICEHEADER IH, CUSTOMER C where C.customer_id = IH.billtocustomer_link_id "
            + "and C.masteraccount_id = ? and IH.invoicedate between ? and ? and IH.status_id = ? and IH.documenttype = 1";
        if (module != null) {
            sql += " and exists (select 1 from INVOICEHEADEREDI E where E.invoiceheader_id = IH.invoiceheader_id and E.module = ?)";
            params.add(module);
        }
        return ihLoadHeaders(sql + " order by IH.invoicenumber", params.toArray());
    }

    @Override
    public ArrayList getInvoicesForAvenanceExport(final long masterAccountID, final Date fromDate, final Date toDate)
            throws ServerArchipelException {
        final ArrayList invoices = ediInvoicesForMasterAccount(masterAccountID, fromDate, toDate, null);
        // the export writes the name of the plant of each invoice's business unit
        for (final Object o : invoices) {
            final InvoiceHeader ih = (InvoiceHeader) o;
            if (ih.getInvoiceBusinessUnit() != null) {
                for (final Object[] r : SqlRows.rows("select P.plant_id, P.code, P.name from BUSINESSUNIT BU join PLANT P on P.plant_id = BU.plant_id "
                    + "where BU.businessunit_id = ?", ih.getInvoiceBusinessUnit().getID())) {
                    final Plant plant = new Plant(SqlRows.toLong(r[0]));
                    plant.setCode(SqlRows.toStr(r[1]));
                    plant.setName(SqlRows.toStr(r[2]));
                    ih.getInvoiceBusinessUnit().setPlant(plant);
                }
            }
        }
        return invoices;
    }

    @Override
    public ArrayList getInvoicesForEDIFaktSeeburger(final long masterAccountID, final Date fromDate, final Date toDate)
            throws ServerArchipelException {
        return ediInvoicesForMasterAccount(masterAccountID, fromDate, toDate, null);
    }

    @Override
    public ArrayList getInvoicesForEDIFaktVolvo(final long masterAccountID, final Date fromDate, final Date toDate, final String module)
            throws ServerArchipelException {
        return ediInvoicesForMasterAccount(masterAccountID, fromDate, toDate, module);
    }

    @Override
    public ArrayList getInvoicesForEDIFaktRipplinger(final long masterAccountID, final Date fromDate, final Date toDate)
            throws ServerArchipelException {
        return ediInvoicesForMasterAccount(masterAccountID, fromDate, toDate, null);
    }

    @Override
    public void updateInvoicesForRotaFormAndDocuware(final long invoiceHeaderID, final long parentInvoiceHeaderID, final Date exportDate,
            final boolean docuware) throws ServerArchipelException {
        // The Rotaform export marks every invoice it writes; the Docuware date follows its own result.
        updateInvoicesForRotaFormAndDocuware(invoiceHeaderID, parentInvoiceHeaderID, exportDate, true, docuware);
    }

    @Override
    public void updateInvoicesForRotaFormAndDocuware(final long invoiceHeaderID, final long parentInvoiceHeaderID, final Date exportDate,
            final boolean rotaform, final boolean docuware) throws ServerArchipelException {
        // A consolidated invoice marks its children together with itself.
        final String where = parentInvoiceHeaderID > 0 ? " where invoiceheader_id = ? or parentinvoiceheader_id = ?"
            : " where invoiceheader_id = ?";
        final Object[] ids = parentInvoiceHeaderID > 0 ? new Object[] { invoiceHeaderID, parentInvoiceHeaderID }
            : new Object[] { invoiceHeaderID };
        if (rotaform) {
            // concat puts the date first and the where ids after it, matching the placeholder
            // order.
            ihUpdate("update INVOICEHEADER set exportrotaform = ?" + where, concat(exportDate, ids));
        }
        if (docuware) {
            ihUpdate("update INVOICEHEADER set exportdocuware = ?" + where, concat(exportDate, ids));
        }
    }

    private static Object[] concat(final Object first, final Object[] rest) {
        final Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    @Override
    public InvoiceHeader getInvoiceInfoForStralforsExport(final long invoiceHeaderID) throws ServerArchipelException {
        final InvoiceHeader ih = new InvoiceHeader(invoiceHeaderID);
        loadInfo(ih);
        getInvoiceExtraInfo(ih);
        if (ih.getBillToCustomer() != null) {
            genericLoadInfo(ih.getBillToCustomer());
        }
        loadForStralforsExport(ih);
        return ih;
    }

    /**
     * What the external print export writes of an invoice besides its own columns: the unit with its plant, the
     * debtor (name, number, language, addresses, billing settings and contact), the delivery customer with its
     * default unit, the delivery address, the invoice frequency and currency, and the pay-by customer with its
     * billing settings, invoice address, country and currency.
     */
    private void loadForStralforsExport(final InvoiceHeader ih) throws ServerArchipelException {
        if (ih.getInvoiceBusinessUnit() != null) {
            genericLoadInfo(ih.getInvoiceBusinessUnit());
            if (ih.getInvoiceBusinessUnit().getPlant() != null) {
                genericLoadInfo(ih.getInvoiceBusinessUnit().getPlant());
            }
        }
        if (ih.getDebtor() != null) {
            genericLoadInfo(ih.getDebtor(), obvatia.bl.customer.Customer.class);
            loadBillingInfo(ih.getDebtor());
            // the invoice goes to the billing contact of the debtor, when it has one
            final obvatia.bl.customer.ContactPerson contact = new obvatia.bl.customer.ContactPerson();
            // 0 when the debtor's billing info has no contact, and the contact then stays empty.
            final long contactID = SqlRows.firstLong("select contactperson_id from CUSTOMERBILLINGINFO where customer_id = ? "
                + "and contactperson_id is not null", ih.getDebtor().getID());
            if (contactID > 0) {
                contact.setID(contactID);
                genericLoadInfo(contact);
            }
            ih.setContactPerson(contact);
        }
        if (ih.getCustomer() != null) {
            genericLoadInfo(ih.getCustomer());
            final BusinessUnit defaultBU = ih.getCustomer().getDefaultBU();
            if (defaultBU != null) {
                genericLoadInfo(defaultBU);
                if (defaultBU.getPlant() != null) {
                    genericLoadInfo(defaultBU.getPlant());
                }
            }
        }
        if (ih.getInvoiceFrequency() != null) {
            genericLoadInfo(ih.getInvoiceFrequency());
        }
        // the delivery address kept on the header
        final Address deliveryAddress = new Address();
        for (final Object[] r : SqlRows.rows("select deltostreet, deltostreet2, deltocity, deltozipcode, deltostate from INVOICEHEADER "
            + "where invoiceheader_id = ?", ih.getID())) {
            deliveryAddress.setStreet(SqlRows.toStr(r[0]));
            deliveryAddress.setStreet2(SqlRows.toStr(r[1]));
            deliveryAddress.setCity(SqlRows.toStr(r[2]));
            deliveryAddress.setZipCode(SqlRows.toStr(r[3]));
            deliveryAddress.setState(SqlRows.toStr(r[4]));
        }
        ih.setDeliveryAddress(deliveryAddress);
        if (ih.getCurrency() != null) {
            genericLoadInfo(ih.getCurrency());
        }
        if (ih.getPayByCustomer() != null) {
            final Customer payBy = ih.getPayByCustomer();
            genericLoadInfo(payBy);
            loadBillingInfo(payBy);
            // the pay-by list goes to the pay-by customer's invoice address, in its country and currency
            if (payBy.getInvoiceAddress() != null) {
                genericLoadInfo(payBy.getInvoiceAddress());
            }
            if (payBy.getCountry() != null) {
                genericLoadInfo(payBy.getCountry());
            }
            if (payBy.getCurrency() != null) {
                genericLoadInfo(payBy.getCurrency());
            }
        }
    }

    /** The billing settings of the customer, when it has them. */
    private void loadBillingInfo(final Customer customer) throws ServerArchipelException {
        if (SqlRows.exists("select 1 from CUSTOMERBILLINGINFO where customer_id = ?", customer.getID())) {
            final obvatia.bl.customer.CustomerBillingInfo billingInfo = new obvatia.bl.customer.CustomerBillingInfo(customer.getID());
            genericLoadInfo(billingInfo);
            customer.setCustomerBillingInfo(billingInfo);
        }
    }

    @Override
    public ArrayList getChildFrontPageInfoForStralforsExport(final long parentInvoiceHeaderID, final obvatia.bl.customer.Language language)
            throws ServerArchipelException {
        final ArrayList<Object> rows = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select IH.invoicenumber, IH.deltocustomernumber, IH.deltocustomername, "
                + "IH.totalamountexclvat, IH.paythisamount from INVOICEHEADER IH where IH.parentinvoiceheader_id = ? "
                + "and IH.invoiceheader_id <> ? order by IH.invoicenumber");
            stmt.setLong(1, parentInvoiceHeaderID);
            stmt.setLong(2, parentInvoiceHeaderID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                rows.add(new Object[] { rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getDouble(4), rs.getDouble(5) });
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    @Override
    public void updateInvoiceForStralfors(final long invoiceHeaderID, final long parentInvoiceHeaderID, final Date exportDate,
            final Date externalPrintDate) throws ServerArchipelException {
        final String where = parentInvoiceHeaderID > 0 ? " where invoiceheader_id = ? or parentinvoiceheader_id = ?"
            : " where invoiceheader_id = ?";
        // Two ids are bound when the where clause has two placeholders.
        if (parentInvoiceHeaderID > 0) {
            ihUpdate("update INVOICEHEADER set exportstralfors = ?, externalprintdate = ?" + where, exportDate, externalPrintDate,
                invoiceHeaderID, parentInvoiceHeaderID);
        } else {
            ihUpdate("update INVOICEHEADER set exportstralfors = ?, externalprintdate = ?" + where, exportDate, externalPrintDate,
                invoiceHeaderID);
        }
    }

    @Override
    public ArrayList getAllChildsForPayByDeatilStralforsExport(final long parentInvoiceHeaderID) throws ServerArchipelException {
        return getChildrenOfConsolidatedInvoice(parentInvoiceHeaderID);
    }

    @Override
    public int hasChildInvoiceInAdvance(final long parentInvoiceHeaderID) throws ServerArchipelException {
        // Returns 1 or 0 rather than a boolean.
        return ihQueryNumber("select count(*) from INVOICEHEADER where parentinvoiceheader_id = ? and invoiceheader_id <> ? "
            + "and nextperiodstartdate is not null", parentInvoiceHeaderID, parentInvoiceHeaderID).intValue() > 0 ? 1 : 0;
    }

    /* ------------------------------------------------------------ statements */

    @Override
    public double getOldTransactionsAmountByDays(final long statementNumber, final int toDays, final int fromDays)
            throws ServerArchipelException {
        // Sum of the statement's lines whose transaction is between fromDays and toDays days older
        // than the statement date; credits count negative.
        return ihQueryNumber("select nvl(sum(case when SL.debitcredit = 'C' then -SL.amount else SL.amount end), 0) "
            + "from INVOICEHEADER IH, STATEMENTLINE SL where IH.invoicenumber = ? and IH.documenttype = 2 "
            + "and SL.invoiceheader_id = IH.invoiceheader_id and IH.invoicedate - SL.transactiondate >= ? "
            + "and IH.invoicedate - SL.transactiondate < ?", statementNumber, fromDays, toDays).doubleValue();
    }

    @Override
    public double getPreviousBalanceForStatement(final Date date, final Customer billToCustomer, final Customer delToCustomer)
            throws ServerArchipelException {
        final List<Object> params = new ArrayList<>();
        params.add(billToCustomer.getID());
        params.add(date);
        // Open AR transactions dated before the statement date, credits counted negative. A
        // delivery customer of id 0 or below, or none, adds no filter.
        String sql = "select nvl(sum(case when A.debitcredit = 'C' then -A.amount else A.amount end), 0) from ARTRANSACTION A "
            + "where A.billtocustomer_link_id = ? and A.artransactiondate < ? and A.isopen_yn = 'Y'";
        if (delToCustomer != null && delToCustomer.getID() > 0) {
            sql += " and A.deltocustomer_link_id = ?";
            params.add(delToCustomer.getID());
        }
        return ihQueryNumber(sql, params.toArray()).doubleValue();
    }

    @Override
    public int getFirstRouteNumberForDateAndCustomer(final long customerID, final Date date) throws ServerArchipelException {
        // 0 when there is no invoice with a route number above 0 on that day.
        return ihQueryNumber("select min(routenumber) from INVOICEHEADER where deltocustomer_link_id = ? and invoicedate = ? "
            + "and routenumber > 0", customerID, date).intValue();
    }

    /* ------------------------------------------------------------ payments */

    @Override
    public void processPaymentTransaction(final PaymentTransaction paymentTransaction, final long absLogProcessJobPartID,
            final String remark, final long systemUserID) throws ServerArchipelException {
        // The procedure's numeric out value is not used here.
        ihCallProcedure("processpaymenttransaction", paymentTransaction.getID(), absLogProcessJobPartID, remark, systemUserID);
    }

    @Override
    public void processOpenCredit(final PaymentTransaction paymentTransaction, final long absLogProcessJobPartID, final String remark,
            final long systemUserID) throws ServerArchipelException {
        ihCallProcedure("processopencredit", paymentTransaction.getID(), absLogProcessJobPartID, remark, systemUserID);
    }
}
