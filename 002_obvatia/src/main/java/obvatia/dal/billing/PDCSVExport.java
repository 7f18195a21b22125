/*
 * Reads and writes rows of the CSVEXPORT table, each row being one line of an invoice appendix
 * that is later written out as a CSV file, and builds such lines from several billing sources. The
 * constructor builds the insert, update, delete, select-by-ID and lock statements once and hands
 * them to the inherited PersistenceDelegate fields; create and store both go through
 * createOrStore, and loadInfo fills an object from the select-by-ID statement. getCollection and
 * exportCollectionForCostsPerWearerAppendixCSV read stored rows by selection criteria. The three
 * appendix builders read from views or delivery-note tables and return unsaved CSVExport objects.
 * Every method takes its connection from Transaction.getConnection(), so all of them run inside
 * the caller's current transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CSVExport;
import obvatia.bl.billing.ExportInvoiceAppendixToCSV;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean; the instance keeps only the SQL strings set in the
 * constructor and opens no connection of its own, taking the current transaction's connection at
 * the start of each call instead.
 */
@Repository
public final class PDCSVExport extends PersistenceDelegate<CSVExport> implements IPDCSVExport {

    /**
     * Builds the five SQL texts and stores them in fields inherited from PersistenceDelegate. The
     * column order in the insert, update and select texts must stay in step with the index
     * sequences in createOrStore, loadInfo and getCollection, because every read and bind is by
     * position and not by column name.
     */
    public PDCSVExport() {
        // see PersistenceDelegate
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        // The lock text selects SYSTEMUSER_ID and TIMESTAMP for one CSVEXPORT_ID with FOR UPDATE,
        // so the row stays locked until the surrounding transaction ends; createOrStore writes
        // exactly these two columns from sysUserID and the current time.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns every CSVEXPORT row that matches sc, each mapped to a CSVExport with its ID set. The
     * where fragment and its binds come from the inherited getSQLWhere and doBindVariables, and
     * the sort order depends on the CSVEXPORTTYPE condition. On failure the exception goes to
     * ExceptionHandlerServer.handle; if that returns, the list is returned as it stands, which is
     * null when the failure came before the query ran.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        // overhead objects
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // end overhead objects
        try {
            // The select-all text ends in "where 0=0", so any criteria fragment can always be
            // appended with " AND " without checking whether a where clause already exists.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // The CSVEXPORTTYPE condition is read without a null check and cast to Byte, so sc
            // must carry that field with a Byte value. Type 2 sorts by customer, invoice and
            // wearer number, matching the per-wearer rows built in getCostsPerWearerAppendixCSV;
            // any other type sorts by the detailed line keys down to year and week.
            Byte csvExportType = (Byte) sc.getConditionForField("CSVEXPORTTYPE").value;
            if (csvExportType.byteValue() == 2) {
                // costs per wearer export
                sqlStatement = sqlStatement.concat(" order by BILLTOCUSTOMERNO, INVOICENO, WEARERNUMBER");
            } else {
                sqlStatement = sqlStatement.concat(" order by BILLTOCUSTOMERNO, INVOICENO, DELTOCUSTOMERNO, COSTCENTERCODE, COSTSPECIFICATIONCODE, ACTIVITYCODE, INVOICELINETYPECODE, CODE, SIZEDESCRIPTION, FINISHINGMETHODDESCRIPTION, YEAR, WEEK ");
            }

            // Binding is done only when a where fragment was added, because without one the
            // select-all text has no placeholders to fill.
            stmt = con.prepareStatement(sqlStatement);
            // bind variables
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The driver's fetch size serves only as the initial capacity of the list; a fetch
            // size of 0 just gives an empty list that grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            CSVExport o = null;
            int index;
            long id;
            // Columns are read strictly in the order of getSQLSelectAll, starting at 1 with
            // CSVEXPORT_ID. Inserting a column in the select text without adding a matching read
            // here at the same place would shift every later value into the wrong setter.
            while (rs.next()) {
                index = 1;
                id = rs.getLong(index++);
                o = new CSVExport(id);
                o.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
                o.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                o.setCreationTimestamp(rs.getTimestamp(index++));
                o.setExportTimestamp(rs.getTimestamp(index++));
                // EXPORTED is stored as the string 'Y' or 'N'; anything other than exactly "Y",
                // including NULL, maps to false.
                o.setExported("Y".equals(rs.getString(index++)));
                o.setInvoiceNo(rs.getString(index++));
                o.setBillToCustomerNo(rs.getString(index++));
                o.setDelToCustomerNo(rs.getString(index++));
                o.setDelToCustomerName(rs.getString(index++));
                o.setYear(rs.getString(index++));
                o.setWeek(rs.getString(index++));
                o.setCostcenterCode(rs.getString(index++));
                o.setCostcenterName(rs.getString(index++));
                o.setCostspecificationCode(rs.getString(index++));
                o.setCostspecificationDescription(rs.getString(index++));
                o.setInvoiceLineTypeCode(rs.getString(index++));
                o.setInvoiceLineTypeDesc(rs.getString(index++));
                o.setActivityCode(rs.getString(index++));
                o.setActivityDesc(rs.getString(index++));
                o.setCode(rs.getString(index++));
                o.setSizeDescription(rs.getString(index++));
                o.setFinishingmethodDescription(rs.getString(index++));
                o.setQuantity(rs.getString(index++));
                o.setRegistrationunitCode(rs.getString(index++));
                o.setPrice(rs.getString(index++));
                o.setAmount(rs.getString(index++));
                o.setDescription(rs.getString(index++));
                o.setTaxpercentage(rs.getString(index++));
                o.setDiscountpercentage(rs.getString(index++));
                // SYSTEMUSER_ID and TIMESTAMP are the audit pair that the lock statement reads
                // back; numeric getters such as getLong return 0 for a SQL NULL, so missing
                // numbers arrive as 0, not null.
                o.setSystemUserID(rs.getLong(index++));
                o.setTimestamp(rs.getTimestamp(index++));
                o.setCsvExportSessionNo(rs.getLong(index++));
                o.setAdminNumber(rs.getString(index++));
                o.setClientNumber(rs.getLong(index++));
                o.setClientName(rs.getString(index++));
                o.setClientCategoryCode(rs.getString(index++));
                o.setClientInvoiceCategoryCode(rs.getString(index++));
                o.setClientRemark(rs.getString(index++));
                o.setClientSignal(rs.getString(index++));
                o.setClientDeliveryNoteNumber(rs.getLong(index++));
                o.setPriceInBetweenTable(rs.getLong(index++));
                o.setPublicServiceNumber(rs.getString(index++));
                o.setCsvExportType(rs.getInt(index++));
                o.setWearerNumber(rs.getString(index++));
                o.setWearerName(rs.getString(index++));
                o.setStartDate(rs.getDate(index++));
                o.setEndDate(rs.getDate(index++));
                al.add(o);
            }
        } catch (Exception e) {
            // Failures during build or reading are passed to the server exception handler; the
            // finally block still closes the result set and statement, and a failure while closing
            // is sent to the same handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ignore) {
                ExceptionHandlerServer.handle(ignore);
            }
        }

        return al;


    }

    /**
     * Fills an existing CSVExport whose ID is already set, using the statement the caller prepared
     * from the select-by-ID text. The caller owns and closes stmt; this method closes only the
     * result set it opened.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CSVExport po) throws Exception {

        ResultSet rs = null;
        int index = 1;
        CSVExport o = po;
        try {
            // The select-by-ID text has a single placeholder, the CSVEXPORT_ID in its where
            // clause.
            stmt.setLong(1, o.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Reading starts at column 2 because column 1 is the ID that the object already
                // holds; the remaining order matches getSQLSelectOneRecord column by column.
                index = 2;
                o.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
                o.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                o.setCreationTimestamp(rs.getTimestamp(index++));
                o.setExportTimestamp(rs.getTimestamp(index++));
                o.setExported("Y".equals(rs.getString(index++)));
                o.setInvoiceNo(rs.getString(index++));
                o.setBillToCustomerNo(rs.getString(index++));
                o.setDelToCustomerNo(rs.getString(index++));
                o.setDelToCustomerName(rs.getString(index++));
                o.setYear(rs.getString(index++));
                o.setWeek(rs.getString(index++));
                o.setCostcenterCode(rs.getString(index++));
                o.setCostcenterName(rs.getString(index++));
                o.setCostspecificationCode(rs.getString(index++));
                o.setCostspecificationDescription(rs.getString(index++));
                o.setInvoiceLineTypeCode(rs.getString(index++));
                o.setInvoiceLineTypeDesc(rs.getString(index++));
                o.setActivityCode(rs.getString(index++));
                o.setActivityDesc(rs.getString(index++));
                o.setCode(rs.getString(index++));
                o.setSizeDescription(rs.getString(index++));
                o.setFinishingmethodDescription(rs.getString(index++));
                o.setQuantity(rs.getString(index++));
                o.setRegistrationunitCode(rs.getString(index++));
                o.setPrice(rs.getString(index++));
                o.setAmount(rs.getString(index++));
                o.setDescription(rs.getString(index++));
                o.setTaxpercentage(rs.getString(index++));
                o.setDiscountpercentage(rs.getString(index++));
                o.setSystemUserID(rs.getLong(index++));
                o.setTimestamp(rs.getTimestamp(index++));
                o.setCsvExportSessionNo(rs.getLong(index++));
                o.setAdminNumber(rs.getString(index++));
                o.setClientNumber(rs.getLong(index++));
                o.setClientName(rs.getString(index++));
                o.setClientCategoryCode(rs.getString(index++));
                o.setClientInvoiceCategoryCode(rs.getString(index++));
                o.setClientRemark(rs.getString(index++));
                o.setClientSignal(rs.getString(index++));
                o.setClientDeliveryNoteNumber(rs.getLong(index++));
                o.setPriceInBetweenTable(rs.getLong(index++));
                o.setPublicServiceNumber(rs.getString(index++));
                o.setCsvExportType(rs.getInt(index++));
                o.setWearerNumber(rs.getString(index++));
                o.setWearerName(rs.getString(index++));
                o.setStartDate(rs.getDate(index++));
                o.setEndDate(rs.getDate(index++));
            } else {
                // A missing row raises an SQLException whose vendor code is
                // ExceptionHandlerServer.NO_DATA_FOUND, with an empty message and SQL state, so
                // handlers can tell "not found" apart from other database errors by that code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            // Closes only the result set; the prepared statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /**
     * CSVEXPORT rows have no dependent records, so there is nothing further to load after
     * loadInfo.
     */
    @Override
    public void loadDetails(CSVExport po) throws ServerArchipelException {
    }

    /**
     * Shared body of create and store; it binds all data columns in the same order for both, since
     * the insert and update texts list them in the same sequence. For an insert the ID comes
     * first, taking placeholder 1, and the data columns take 2 to 48. For an update the data
     * columns take 1 to 47 and the ID is bound last, at 48, for the where clause. Returns the new
     * ID on create and 0 on store.
     */
    public long createOrStore(
            PreparedStatement stmt,
            PersistentObject po,
            long sysUserID,
            boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        CSVExport o = (CSVExport) po;

        if (createOperation) {
            // get next ID
            try {
                // A new ID is drawn for the CSVEXPORT table and written back into the object
                // before binding, so after a successful create the caller's object already carries
                // its database key.
                id = getTableNextID(Transaction.getConnection(), "CSVEXPORT");
            } catch (Exception ex) {
                // Any failure to obtain the ID is turned into an SQLException carrying the
                // localized msgFail_to_get_nextID text; the original exception is not attached.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            o.setID(id);
            stmt.setLong(1, o.getID());
            index++;
        }

        // One timestamp is taken per call and used for both CREATIONTIMESTAMP and TIMESTAMP, so
        // the two columns hold the same instant; on store the same value is also written to
        // CREATIONTIMESTAMP.
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());


        // Invoice header and business unit are the only references checked for null; a missing one
        // is written as SQL NULL with type NUMERIC instead of failing on getID().
        if (o.getInvoiceHeader() != null) {
            stmt.setLong(index++, o.getInvoiceHeader().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        if (o.getBusinessUnit() != null) {
            stmt.setLong(index++, o.getBusinessUnit().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }


        stmt.setTimestamp(index++, currentTime); //Creationtimestamp
        stmt.setTimestamp(index++, o.getExportTimestamp());
        // The boolean exported flag is written as 'Y' or 'N', the same encoding that the readers
        // turn back into a boolean by comparing with "Y".
        stmt.setString(index++, o.isExported() ? "Y" : "N");
        stmt.setString(index++, o.getInvoiceNo());
        stmt.setString(index++, o.getBillToCustomerNo());
        stmt.setString(index++, o.getDelToCustomerNo());
        stmt.setString(index++, o.getDelToCustomerName());
        stmt.setString(index++, o.getYear());
        stmt.setString(index++, o.getWeek());
        stmt.setString(index++, o.getCostcenterCode());
        stmt.setString(index++, o.getCostcenterName());
        stmt.setString(index++, o.getCostspecificationCode());
        stmt.setString(index++, o.getCostspecificationDescription());
        stmt.setString(index++, o.getInvoiceLineTypeCode());
        stmt.setString(index++, o.getInvoiceLineTypeDesc());
        stmt.setString(index++, o.getActivityCode());
        stmt.setString(index++, o.getActivityDesc());
        stmt.setString(index++, o.getCode());
        stmt.setString(index++, o.getSizeDescription());
        stmt.setString(index++, o.getFinishingmethodDescription());
        stmt.setString(index++, o.getQuantity());
        stmt.setString(index++, o.getRegistrationunitCode());
        stmt.setString(index++, o.getPrice());
        stmt.setString(index++, o.getAmount());
        stmt.setString(index++, o.getDescription());
        stmt.setString(index++, o.getTaxpercentage());
        stmt.setString(index++, o.getDiscountpercentage());
        // SYSTEMUSER_ID comes from the sysUserID argument, not from the object, so the row always
        // records the user who ran this create or store.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, currentTime); //Timestamp
        stmt.setLong(index++, o.getCsvExportSessionNo());
        stmt.setString(index++, o.getAdminNumber());
        stmt.setLong(index++, o.getClientNumber());
        stmt.setString(index++, o.getClientName());
        stmt.setString(index++, o.getClientCategoryCode());
        stmt.setString(index++, o.getClientInvoiceCategoryCode());
        stmt.setString(index++, o.getClientRemark());
        stmt.setString(index++, o.getClientSignal());
        stmt.setLong(index++, o.getClientDeliveryNoteNumber());
        stmt.setLong(index++, o.getPriceInBetweenTable());
        stmt.setString(index++, o.getPublicServiceNumber());
        stmt.setInt(index++, o.getCsvExportType());

        stmt.setString(index++, o.getWearerNumber());
        stmt.setString(index++, o.getWearerName());
        stmt.setDate(index++, o.getStartDate());
        stmt.setDate(index++, o.getEndDate());

        // Only the update text has the trailing "where CSVEXPORT_ID = ?"; binding it during an
        // insert would exceed the 48 placeholders of the insert text.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        // An update that touches no row means the ID no longer exists, and this raises the same
        // NO_DATA_FOUND SQLException as loadInfo; an insert's affected-row count is not checked.
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    /**
     * Delegates to createOrStore with createOperation true and returns the ID that was drawn for
     * the new row.
     */
    @Override
    public long create(PreparedStatement stmt, CSVExport po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Delegates to createOrStore with createOperation false; its return value, always 0 for an
     * update, is discarded.
     */
    @Override
    public void store(PreparedStatement stmt, CSVExport po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Builds the select used by getCollection: all 48 CSVEXPORT columns in the fixed order that
     * getCollection reads them.
     */
    private static String getSQLSelectAll() {
//***************************************************************
//**** USED TO LOAD COLLECTION
        final StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append("CSVEXPORT_ID, ");
        sql.append("INVOICEHEADER_ID, ");
        sql.append("BUSINESSUNIT_ID, ");
        sql.append("CREATIONTIMESTAMP, ");
        sql.append("EXPORTTIMESTAMP, ");
        sql.append("EXPORTED, ");
        sql.append("INVOICENO, ");
        sql.append("BILLTOCUSTOMERNO, ");
        sql.append("DELTOCUSTOMERNO, ");
        sql.append("DELTOCUSTOMERNAME, ");
        sql.append("YEAR, ");
        sql.append("WEEK, ");
        sql.append("COSTCENTERCODE, ");
        sql.append("COSTCENTERNAME, ");
        sql.append("COSTSPECIFICATIONCODE, ");
        sql.append("COSTSPECIFICATIONDESCRIPTION, ");
        sql.append("INVOICELINETYPECODE, ");
        sql.append("INVOICELINETYPEDESC,");
        sql.append("ACTIVITYCODE, ");
        sql.append("ACTIVITYDESC, ");
        sql.append("CODE, ");
        sql.append("SIZEDESCRIPTION, ");
        sql.append("FINISHINGMETHODDESCRIPTION, ");
        sql.append("QUANTITY, ");
        sql.append("REGISTRATIONUNITCODE, ");
        sql.append("PRICE, ");
        sql.append("AMOUNT, ");
        sql.append("DESCRIPTION, ");
        sql.append("TAXPERCENTAGE, ");
        sql.append("DISCOUNTPERCENTAGE, ");
        sql.append("SYSTEMUSER_ID, ");
        sql.append("TIMESTAMP, ");
        sql.append("CSVEXPORTSESSIONNO, ");
        sql.append("ADMINNUMBER, ");
        sql.append("CLIENTNUMBER, ");
        sql.append("CLIENTNAME, ");
        sql.append("CLIENTCATEGORYCODE, ");
        sql.append("CLIENTINVOICECATEGORYCODE, ");
        sql.append("CLIENTREMARK, ");
        sql.append("CLIENTSIGNAL, ");
        sql.append("CLIENTDELIVERYNOTENUMBER, ");
        sql.append("PRICEINBETWEENTABLE, ");
        sql.append("PUBLICSERVICENUMBER, ");
        sql.append("CSVEXPORTTYPE, ");
        sql.append("WEARERNUMBER, ");
        sql.append("WEARERNAME, ");
        sql.append("STARTDATE, ");
        sql.append("ENDDATE ");
        sql.append("  from CSVEXPORT ");
        // "0=0" is always true; it is here so that getCollection can append " AND " plus any
        // criteria fragment without checking for an existing where clause.
        sql.append(" where 0=0");
//**************** END COLLECTION **********************************
        return sql.toString();
    }

    /**
     * Same 48 columns as the select-all text, restricted to one CSVEXPORT_ID; loadInfo skips
     * column 1 and reads from column 2 onward.
     */
    private static String getSQLSelectOneRecord() {
//***************************************************************
//**** USED TO LOAD ONE RECORD
        final StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append("CSVEXPORT_ID, ");
        sql.append("INVOICEHEADER_ID, ");
        sql.append("BUSINESSUNIT_ID, ");
        sql.append("CREATIONTIMESTAMP, ");
        sql.append("EXPORTTIMESTAMP, ");
        sql.append("EXPORTED, ");
        sql.append("INVOICENO, ");
        sql.append("BILLTOCUSTOMERNO,");
        sql.append("DELTOCUSTOMERNO, ");
        sql.append("DELTOCUSTOMERNAME, ");
        sql.append("YEAR, ");
        sql.append("WEEK, ");
        sql.append("COSTCENTERCODE, ");
        sql.append("COSTCENTERNAME, ");
        sql.append("COSTSPECIFICATIONCODE, ");
        sql.append("COSTSPECIFICATIONDESCRIPTION, ");
        sql.append("INVOICELINETYPECODE, ");
        sql.append("INVOICELINETYPEDESC, ");
        sql.append("ACTIVITYCODE, ");
        sql.append("ACTIVITYDESC, ");
        sql.append("CODE, ");
        sql.append("SIZEDESCRIPTION, ");
        sql.append("FINISHINGMETHODDESCRIPTION, ");
        sql.append("QUANTITY, ");
        sql.append("REGISTRATIONUNITCODE, ");
        sql.append("PRICE, ");
        sql.append("AMOUNT, ");
        sql.append("DESCRIPTION, ");
        sql.append("TAXPERCENTAGE, ");
        sql.append("DISCOUNTPERCENTAGE, ");
        sql.append("SYSTEMUSER_ID, ");
        sql.append("TIMESTAMP, ");
        sql.append("CSVEXPORTSESSIONNO, ");
        sql.append("ADMINNUMBER, ");
        sql.append("CLIENTNUMBER, ");
        sql.append("CLIENTNAME, ");
        sql.append("CLIENTCATEGORYCODE, ");
        sql.append("CLIENTINVOICECATEGORYCODE, ");
        sql.append("CLIENTREMARK, ");
        sql.append("CLIENTSIGNAL, ");
        sql.append("CLIENTDELIVERYNOTENUMBER, ");
        sql.append("PRICEINBETWEENTABLE, ");
        sql.append("PUBLICSERVICENUMBER, ");
        sql.append("CSVEXPORTTYPE, ");
        sql.append("WEARERNUMBER, ");
        sql.append("WEARERNAME, ");
        sql.append("STARTDATE, ");
        sql.append("ENDDATE ");
        sql.append("  from CSVEXPORT ");
        sql.append(" where CSVEXPORT_ID = ? ");
//**************** END ONE RECORD **********************************
        return sql.toString();
    }

    /**
     * Insert text listing all 48 columns, with CSVEXPORT_ID first, so createOrStore can bind the
     * ID at placeholder 1 and the data columns after it.
     */
    private static String getSQLInsert() {
        final StringBuilder sql = new StringBuilder();
        sql.append(" insert into CSVEXPORT ");
        sql.append(" (");
        sql.append("CSVEXPORT_ID, ");
        sql.append("INVOICEHEADER_ID, ");
        sql.append("BUSINESSUNIT_ID, ");
        sql.append("CREATIONTIMESTAMP, ");
        sql.append("EXPORTTIMESTAMP, ");
        sql.append("EXPORTED, ");
        sql.append("INVOICENO, ");
        sql.append("BILLTOCUSTOMERNO, ");
        sql.append("DELTOCUSTOMERNO, ");
        sql.append("DELTOCUSTOMERNAME, ");
        sql.append("YEAR, ");
        sql.append("WEEK, ");
        sql.append("COSTCENTERCODE, ");
        sql.append("COSTCENTERNAME, ");
        sql.append("COSTSPECIFICATIONCODE, ");
        sql.append("COSTSPECIFICATIONDESCRIPTION, ");
        sql.append("INVOICELINETYPECODE, ");
        sql.append("INVOICELINETYPEDESC, ");
        sql.append("ACTIVITYCODE, ");
        sql.append("ACTIVITYDESC, ");
        sql.append("CODE, ");
        sql.append("SIZEDESCRIPTION, ");
        sql.append("FINISHINGMETHODDESCRIPTION, ");
        sql.append("QUANTITY, ");
        sql.append("REGISTRATIONUNITCODE, ");
        sql.append("PRICE, ");
        sql.append("AMOUNT, ");
        sql.append("DESCRIPTION, ");
        sql.append("TAXPERCENTAGE, ");
        sql.append("DISCOUNTPERCENTAGE, ");
        sql.append("SYSTEMUSER_ID, ");
        sql.append("TIMESTAMP, ");
        sql.append("CSVEXPORTSESSIONNO, ");
        sql.append("ADMINNUMBER, ");
        sql.append("CLIENTNUMBER, ");
        sql.append("CLIENTNAME, ");
        sql.append("CLIENTCATEGORYCODE, ");
        sql.append("CLIENTINVOICECATEGORYCODE, ");
        sql.append("CLIENTREMARK, ");
        sql.append("CLIENTSIGNAL, ");
        sql.append("CLIENTDELIVERYNOTENUMBER, ");
        sql.append("PRICEINBETWEENTABLE, ");
        sql.append("PUBLICSERVICENUMBER, ");
        sql.append("CSVEXPORTTYPE, ");
        sql.append("WEARERNUMBER, ");
        sql.append("WEARERNAME, ");
        sql.append("STARTDATE, ");
        sql.append("ENDDATE");
        sql.append(")");
        sql.append("  values");
        sql.append(" ( ");
        // getParams(48) must supply one placeholder per column listed above; adding or removing a
        // column requires changing this count and the binds in createOrStore together.
        sql.append(getParams(48));
        sql.append(" )");
        return sql.toString();
    }

    /**
     * Update text setting the 47 non-key columns in the same order as the insert, followed by the
     * key in the where clause, so createOrStore's shared bind sequence fits both texts.
     */
    private static String getSQLUpdate() {
        final StringBuilder sql = new StringBuilder();
        sql.append(" update CSVEXPORT ");
        sql.append(" set  ");
        sql.append("INVOICEHEADER_ID = ?, ");
        sql.append("BUSINESSUNIT_ID = ?, ");
        sql.append("CREATIONTIMESTAMP = ?, ");
        sql.append("EXPORTTIMESTAMP = ?, ");
        sql.append("EXPORTED = ?, ");
        sql.append("INVOICENO = ?, ");
        sql.append("BILLTOCUSTOMERNO = ?, ");
        sql.append("DELTOCUSTOMERNO = ?, ");
        sql.append("DELTOCUSTOMERNAME = ?, ");
        sql.append("YEAR = ?, ");
        sql.append("WEEK = ?, ");
        sql.append("COSTCENTERCODE = ?, ");
        sql.append("COSTCENTERNAME = ?, ");
        sql.append("COSTSPECIFICATIONCODE = ?, ");
        sql.append("COSTSPECIFICATIONDESCRIPTION=?, ");
        sql.append("INVOICELINETYPECODE = ?, ");
        sql.append("INVOICELINETYPEDESC = ?, ");
        sql.append("ACTIVITYCODE = ?, ");
        sql.append("ACTIVITYDESC = ?, ");
        sql.append("CODE = ?, ");
        sql.append("SIZEDESCRIPTION = ?, ");
        sql.append("FINISHINGMETHODDESCRIPTION = ?, ");
        sql.append("QUANTITY = ?, ");
        sql.append("REGISTRATIONUNITCODE = ?, ");
        sql.append("PRICE = ?, ");
        sql.append("AMOUNT = ?, ");
        sql.append("DESCRIPTION = ?, ");
        sql.append("TAXPERCENTAGE = ?, ");
        sql.append("DISCOUNTPERCENTAGE = ?, ");
        sql.append("SYSTEMUSER_ID = ?, ");
        sql.append("TIMESTAMP = ?, ");
        sql.append("CSVEXPORTSESSIONNO = ?, ");
        sql.append("ADMINNUMBER = ?, ");
        sql.append("CLIENTNUMBER = ?, ");
        sql.append("CLIENTNAME = ?, ");
        sql.append("CLIENTCATEGORYCODE = ?, ");
        sql.append("CLIENTINVOICECATEGORYCODE = ?, ");
        sql.append("CLIENTREMARK = ?, ");
        sql.append("CLIENTSIGNAL = ?, ");
        sql.append("CLIENTDELIVERYNOTENUMBER = ?, ");
        sql.append("PRICEINBETWEENTABLE = ?, ");
        sql.append("PUBLICSERVICENUMBER = ?, ");
        sql.append("CSVEXPORTTYPE = ?, ");
        sql.append("WEARERNUMBER = ?, ");
        sql.append("WEARERNAME = ?, ");
        sql.append("STARTDATE = ?, ");
        sql.append("ENDDATE = ?");
        // The key placeholder comes last, which is why createOrStore binds po.getID() only after
        // all data columns when createOperation is false.
        sql.append("  where CSVEXPORT_ID = ? ");
        return sql.toString();
    }

    /**
     * Deletes a single row by its key; it uses the same single-placeholder pattern as the
     * select-by-ID and lock texts.
     */
    private static String getSQLDelete() {
        return " delete from CSVEXPORT where CSVEXPORT_ID = ? ";
    }

    /**
     * FOR UPDATE locks the row until the transaction ends, while returning the last writer and
     * write time stored by createOrStore.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from CSVEXPORT where CSVEXPORT_ID = ? for update ";
    }

    /**
     * Retrieves the invoice lines of a specific invoice header from v_invoiceappendixcsv.
     *
     * @param invoiceHeaderID indication for which header we should retrieve the children
     * @param amountOfDecimals number of decimals the amount is rounded to
     * @return ArrayList a list of CSVExport records
     * @see InvoiceHeader
     */
    @Override
    public ArrayList getInvoiceAppendixCSV(long invoiceHeaderID, int amountOfDecimals) throws ServerArchipelException {

        // Builds appendix lines for one invoice header from the view v_invoiceappendixcsv. The
        // objects have no ID and are not saved here; the amount column is rounded to
        // amountOfDecimals on the Java side. Failures are passed to ExceptionHandlerServer.handle,
        // and the list, or null when no list was created yet, is returned.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The column order of this select drives the reads below by position; rows come sorted
            // by invoice number, then line number, then cost center code, so the list keeps that
            // order.
            String sqlStatement = "select invoiceheader_id, businessunit_id,"
                    + " invoicenumber, billtocustomerno, deltocustomerno, deltocustomername,"
                    + " year, week, linenumber,"
                    + " costcentercode, costcentername, costspecficationcode, costspecficationdesc,"
                    + " invoicelinetypecode, invoicelinetypedesc,"
                    + " activitycode, activitydesc,"
                    + " code, sizedescription,"
                    + " finishingmethoddescription,"
                    + " quantity,"
                    + " registrationunitcode,"
                    + " price,"
                    + " amount,"
                    + " description,"
                    + " taxpercentage,"
                    + " discountpercentage"
                    + " from v_invoiceappendixcsv where invoiceheader_id = ? order by invoicenumber, linenumber, costcentercode";

            stmt = con.prepareStatement(sqlStatement);
            // bind with invoiceHeaderID
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            // The fetch size only seeds the list capacity; a value of 0 is fine.
            al = new ArrayList(rs.getFetchSize());
            CSVExport o = null;
            int index;

            while (rs.next()) {
                index = 1;
                // no ID required
                o = new CSVExport();
                // The header and business unit are created from their IDs only, so later code that
                // needs more than the ID must load them separately.
                o.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
                o.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                o.setInvoiceNo(rs.getString(index++));
                o.setBillToCustomerNo(rs.getString(index++));
                o.setDelToCustomerNo(rs.getString(index++));
                o.setDelToCustomerName(rs.getString(index++));

                o.setYear(rs.getString(index++));
                o.setWeek(rs.getString(index++));

                // The line number is the ninth column and is stored on the object, while CSVEXPORT
                // itself has no column for it.
                o.setLineNumber(rs.getLong(index++));

                o.setCostcenterCode(rs.getString(index++));
                o.setCostcenterName(rs.getString(index++));
                o.setCostspecificationCode(rs.getString(index++));
                o.setCostspecificationDescription(rs.getString(index++));
                o.setInvoiceLineTypeCode(rs.getString(index++));
                o.setInvoiceLineTypeDesc(rs.getString(index++));
                o.setActivityCode(rs.getString(index++));
                o.setActivityDesc(rs.getString(index++));
                o.setCode(rs.getString(index++));
                o.setSizeDescription(rs.getString(index++));
                o.setFinishingmethodDescription(rs.getString(index++));
                o.setQuantity(rs.getString(index++));
                o.setRegistrationunitCode(rs.getString(index++));
                o.setPrice(rs.getString(index++));
                //round the amount to the requested number of decimals
                o.setAmount("" + ABSUtil.round(rs.getDouble(index++), amountOfDecimals));
                // After the rounded amount, the last three columns are description, tax percentage
                // and discount percentage, read as strings without conversion.
                o.setDescription(rs.getString(index++));
                o.setTaxpercentage(rs.getString(index++));
                o.setDiscountpercentage(rs.getString(index++));

                al.add(o);
            }

        } catch (Exception e) {
            // Errors go to the server handler; the finally block closes the result set and
            // statement either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ignore) {
                ExceptionHandlerServer.handle(ignore);
            }
        }
        return al;


    }

    /**
     * Translates a property name into a CSVEXPORT column; only CSVEXPORTSESSIONNO, EXPORTED and
     * CSVEXPORTTYPE are known, and each maps to the column of the same name.
     */
    @Override
    public String getDBColumnByProperty(String property) {

        if (property.equals("CSVEXPORTSESSIONNO")) {
            return "CSVEXPORTSESSIONNO";
        } else if (property.equals("EXPORTED")) {
            return "EXPORTED";
        } else if (property.equals("CSVEXPORTTYPE")) {
            return "CSVEXPORTTYPE";
        } else {
            // Any other property name, including one that differs only in letter case, raises
            // IllegalArgumentException; a null property raises NullPointerException at the first
            // equals call.
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * @param csvExportSessionNo the export session whose rows of the given customer and type are deleted
     */
    @Override
    public void deleteExportedCSV(String billtocustomerno, long csvExportSessionNo, byte csvExportType) throws ServerArchipelException {

        // Removes stored rows of one bill-to customer for one export session and one export type.
        // All three must match, so rows from other sessions or types of the same customer stay.
        Connection con = Transaction.getConnection();


        // The statement has three placeholders, bound in the order customer number, session
        // number, export type.
        String sqlStatement = "delete from CSVEXPORT where billtocustomerno = ? and csvexportsessionno = ?  and csvexporttype = ? ";
        // try-with-resources closes the statement whether or not the delete succeeds; any error is
        // then handed to the server handler.
        try (PreparedStatement stmt = con.prepareStatement(sqlStatement)) {
            stmt.setString(1, billtocustomerno);
            stmt.setLong(2, csvExportSessionNo);
            stmt.setByte(3, csvExportType);
            // The number of deleted rows is ignored, so deleting nothing, for example for a
            // session that was never written, is not reported.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Returns the next number of the CSV export session sequence.
     * When the sequence SEQ_CSVEXPORTSESSION does not exist yet it is created first.
     */
    @Override
    public long getCsvExportSessionNo() throws ServerArchipelException {
    	// Stays -1 if neither attempt to read the sequence succeeds and the handler returns
    	// instead of throwing.
    	long csvExportSessionNo = -1;
    	
    	try {
			// The session number comes from the database sequence SEQ_CSVEXPORTSESSION, so every
			// caller gets a distinct, increasing number.
			csvExportSessionNo = getSequenceNextVal("SEQ_CSVEXPORTSESSION");
		}
    	catch (SequenceNotFound ndfex) {
    	    // On SequenceNotFound the sequence is created with a start value of 1, an increment of
    	    // 1 and a cache of 20 numbers, and the next value is then read again, so the first
    	    // session number after creation is 1.
    	    Connection con = Transaction.getConnection();

            // cannot find, create one
            String sqlStatement = "create sequence SEQ_CSVEXPORTSESSION minvalue 1 maxvalue 999999999999999999999999999 start with 1 increment by 1 cache 20";

            PreparedStatement stmt = null;

            try {
                stmt = con.prepareStatement(sqlStatement);
                stmt.execute();
                //записваме стойността след създаването на секвенцията
                csvExportSessionNo = getSequenceNextVal("SEQ_CSVEXPORTSESSION");
            } catch (Exception e) {
                // A failure while creating the sequence or reading it the second time goes to the
                // server handler; the statement is closed in the finally block in both cases.
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(stmt);
                } catch (Exception ignore) {
                    ExceptionHandlerServer.handle(ignore);
                }
            }
    	}    
        // Returns the sequence value, or -1 when no value could be read.
        return csvExportSessionNo;
    }

    /**
     * Builds appendix lines for an invoice header from residential client delivery notes, joining
     * four queries: wash, weight, label and special-charge lines. The query text depends on the
     * CLIENTINVOICEDBASEDON setting, is bound with 32 values taken from the header and the
     * session, and each result row is turned into an unsaved CSVExport that carries header data
     * from ih. Errors go to ExceptionHandlerServer.handle, and the list, or null when no list was
     * created yet, is returned.
     */
    @Override
    public ArrayList getClientDeliveryNotesAppendixCSV(InvoiceHeader ih, int amountOfDecimals)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
		// 0 is kept as the default when the setting cannot be read; 0 selects delivery-note dates
		// and scanned-out plus counted-out quantities, and any other value selects batch dates and
		// scanned-in plus counted-in quantities.
		int clientInvoicedBasedOn = 0; //default value
		try {
			// The setting is read once per call and then fixed into all four SQL texts, so
			// changing it affects only later calls.
			clientInvoicedBasedOn = AppServer.getIntSettingValue("CLIENTINVOICEDBASEDON");
		}
		catch(Exception e) {
		    // A failure to read the setting is only logged, and the method carries on with the
		    // default 0 instead of stopping.
		    ExceptionHandlerServer.handleWithLogOnly(e, "");
		}	
		

        // The wash query returns linetype 1 for each closed delivery-note line of this customer
        // and business unit within the period. Its cost center path is chosen by customerclients:
        // 0 goes through the resident's department room, 1 through the private person's
        // distribution point. The invoice line type is 5 for merchandise type 3 and 26 otherwise.
        // Price is the line's own price or else PACK_PRICE.Wash_Price, and amount is quantity
        // times that price rounded to 2 places. A line counts if it is linked to an invoice line
        // of this header, or if it is unlinked and the customer has a matching activity.
        try {
			/*Relevant for Residential Customers
				*Wash
				* Weight
				* label lines
				* Special Charges
				*/
            String sqlProductWashLines = "--wash\n"
                    + "select 1 linetype,\n"
                    + "       (select b.year from batch b where b.batch_id = cdn.batch_id) year,\n"
                    + "       (select b.week from batch b where b.batch_id = cdn.batch_id) week,\n"
                    + "       CASE\n"
                    + "         WHEN crs.customerclients = 0 THEN --residents  \n"
                    + "          (select cc.code\n"
                    + "             from costcenter        cc,\n"
                    + "                  clientresident    cr,\n"
                    + "                  departmentroom    dr,\n"
                    + "                  distributionpoint dp\n"
                    + "            where cc.costcenter_id = dp.costcenter_id\n"
                    + "              and dp.distributionpoint_id = dr.distributionpoint_id\n"
                    + "              and dr.departmentroom_id = cr.departmentroom_id\n"
                    + "              and cr.client_id = cl.client_id)\n"
                    + "         WHEN crs.customerclients = 1 THEN --privatepersons\n"
                    + "          (select cc.code\n"
                    + "             from costcenter          cc,\n"
                    + "                  clientprivateperson cpr,\n"
                    + "                  distributionpoint   dp\n"
                    + "            where cc.costcenter_id = dp.costcenter_id\n"
                    + "              and dp.distributionpoint_id = cpr.distributionpoint_id\n"
                    + "              and cpr.client_id = cl.client_id)\n"
                    + "       END costcentercode,\n"
                    + "       CASE\n"
                    + "         WHEN crs.customerclients = 0 THEN --residents  \n"
                    + "          (select cc.description\n"
                    + "             from costcenter        cc,\n"
                    + "                  clientresident    cr,\n"
                    + "                  departmentroom    dr,\n"
                    + "                  distributionpoint dp\n"
                    + "            where cc.costcenter_id = dp.costcenter_id\n"
                    + "              and dp.distributionpoint_id = dr.distributionpoint_id\n"
                    + "              and dr.departmentroom_id = cr.departmentroom_id\n"
                    + "              and cr.client_id = cl.client_id)\n"
                    + "         WHEN crs.customerclients = 1 THEN --privatepersons\n"
                    + "          (select cc.description\n"
                    + "             from costcenter          cc,\n"
                    + "                  clientprivateperson cpr,\n"
                    + "                  distributionpoint   dp\n"
                    + "            where cc.costcenter_id = dp.costcenter_id\n"
                    + "              and dp.distributionpoint_id = cpr.distributionpoint_id\n"
                    + "              and cpr.client_id = cl.client_id)\n"
                    + "       END coscenterdescription,\n"
                    + "       CASE\n"
                    + "         WHEN pr.typeofmerchandise = 3 THEN\n"
                    + "          5 --sales\n"
                    + "         WHEN pr.typeofmerchandise <> 3 THEN\n"
                    + "          26 --resindetial services wash\n"
                    + "       END invoicelinetype,\n"
                    + "       \n"
                    + "       CASE\n"
                    + "         WHEN pr.typeofmerchandise = 3 THEN\n"
                    + "          (select iltd.description\n"
                    + "             from invoicelinetype ilt, invoicelinetype_desc iltd\n"
                    + "            where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n"
                    + "              and iltd.language_id = lang.language_id\n"
                    + "              and ilt.type = 5) --sales\n"
                    + "         WHEN pr.typeofmerchandise <> 3 THEN\n"
                    + "          (select iltd.description\n"
                    + "             from invoicelinetype ilt, invoicelinetype_desc iltd\n"
                    + "            where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n"
                    + "              and iltd.language_id = lang.language_id\n"
                    + "              and ilt.type = 26) --resindetial services wash\n"
                    + "       END invoicelinetyepdesc,\n"
                    + "       (select act.code\n"
                    + "          from productgroup pg, activity act\n"
                    + "         where pr.productgroup_id = pg.productgroup_id\n"
                    + "           and act.activity_id = pg.activity_id) activitycode,\n"
                    + "       (select ad.description\n"
                    + "          from productgroup pg, activity act, activity_desc ad\n"
                    + "         where pr.productgroup_id = pg.productgroup_id\n"
                    + "           and ad.activity_id = act.activity_id\n"
                    + "           and ad.language_id = lang.language_id\n"
                    + "           and act.activity_id = pg.activity_id) activitydesc,\n"
                    + "       pr.code code,\n"
                    + "       (select pd.description\n"
                    + "          from product_desc pd\n"
                    + "         where pd.product_id = pr.product_id\n"
                    + "           and pd.language_id = lang.language_id) description,\n"
                    + "       (select sdesc.description\n"
                    + "          from sizedefinition_desc sdesc\n"
                    + "         where sd.sizedefinition_id = sdesc.sizedefinition_id\n"
                    + "           and sdesc.language_id = lang.language_id) sizedescription,\n"
                    + "       (select fmdesc.description\n"
                    + "          from finishingmethod_desc fmdesc\n"
                    + "         where fmdesc.finishingmethod_id = fm.finishingmethod_id\n"
                    + "           and fmdesc.language_id = lang.language_id) finishingmethoddesc,\n"
                    + ((clientInvoicedBasedOn == 0) ? "       (cdl.qtyscannedout + cdl.qtycountedout) as quantity,\n" : " (cdl.qtyscannedin + cdl.qtycountedin) as quantity,\n ")
                    + "       (select ru.code\n"
                    + "          from registrationunit ru\n"
                    + "         where pr.registrationunit_id = ru.registrationunit_id) registrationunitcode,\n"
                    + "       coalesce(cdl.price,\n"
                    + "                PACK_PRICE.Wash_Price(cdn.customer_link_id,\n"
                    + "                                      pr.product_id,\n"
                    + "                                      sd.sizedefinition_id,\n"
                    + "                                      fm.finishingmethod_id,\n"
                    + "                                      ?,\n"
                    + "                                      1)) as price,\n"
                    + ((clientInvoicedBasedOn == 0) ? "      (round((cdl.qtyscannedout + cdl.qtycountedout) *\n"  : " (round((cdl.qtyscannedin + cdl.qtycountedin) *\n ")
                    + "              coalesce(cdl.price,\n"
                    + "                       PACK_PRICE.Wash_Price(cdn.customer_link_id,\n"
                    + "                                             pr.product_id,\n"
                    + "                                             sd.sizedefinition_id,\n"
                    + "                                             fm.finishingmethod_id,\n"
                    + "                                             ?,\n"
                    + "                                             1)),\n"
                    + "              2)) amount,\n"
                    + "       \n"
                    + "       (select CASE\n"
                    + "                 WHEN tg.startdatetaxrate <= cdn.deliverydate then\n"
                    + "                  tg.taxrate\n"
                    + "                 else\n"
                    + "                  tg.oldtaxrate\n"
                    + "               END\n"
                    + "        \n"
                    + "          from taxgroup tg\n"
                    + "         where tg.taxgroup_id in\n"
                    + "               coalesce((select cdf.taxgroup_id\n"
                    + "                          from customerproducttaxdef cdf,\n"
                    + "                               customer              c,\n"
                    + "                               country               ct\n"
                    + "                         where tg.taxgroup_id = cdf.taxgroup_id\n"
                    + "                           and cdf.customer_id = cdn.customer_link_id\n"
                    + "                           and cdf.product_id = pr.product_id\n"
                    + "                           and tg.country_id = c.country_id\n"
                    + "                           and cdf.type = 2 /*wash*/\n"
                    + "                           and ct.definetax = 'Y'),\n"
                    + "                        -- Tax percentage is different in the US and EU. In the EU there is only 1 country that is marked for taxes and this country is taken.\n"
                    + "                        -- In the US each country has separate tax groups. In this case it concerns the EU tax defintion.\n"
                    + "                        (select tg.taxgroup_id\n"
                    + "                           from taxgroup tg\n"
                    + "                          where tg.taxgroup_id in\n"
                    + "                                (select pdtx.taxgroup_id\n"
                    + "                                   from producttax pdtx, customer c, country ct\n"
                    + "                                  where tg.taxgroup_id = pdtx.taxgroup_id\n"
                    + "                                    and pdtx.product_id = pr.product_id\n"
                    + "                                    and c.customer_id = cdn.customer_link_id\n"
                    + "                                    and c.country_id = pdtx.country_id\n"
                    + "                                    and ct.country_id = c.country_id\n"
                    + "                                    and ct.definetax = 'Y')))) taxpercentage,\n"
                    + "       \n"
                    + "       CASE\n"
                    + "         WHEN cdl.invoiceline_id is not null THEN\n"
                    + "          (select il.discountpercentage\n"
                    + "             from invoiceline il\n"
                    + "            where il.invoiceline_id = cdl.invoiceline_id)\n"
                    + "         ELSE\n"
                    + "          PACK_PRICE.Wash_Discount(cdn.customer_link_id,\n"
                    + "                                   pr.product_id,\n"
                    + "                                   sd.sizedefinition_id,\n"
                    + "                                   fm.finishingmethod_id,\n"
                    + "                                   ?)\n"
                    + "       END discountpercentage,\n"
                    + "   f_getcustcostspeccode(cdl.product_link_id,\n"
                    + "                             cdl.sizedefinition_link_id,\n"
                    + "                             cdl.finishingmethod_id,\n"
                    + "                             ?,\n"
                    + "                             NULL,\n"
                    + "                             cdn.customer_link_id,\n"
                    + "                             2) costspecificationcode,\n"
                    + "   f_getcustcostspecdesc(cdl.product_link_id,\n"
                    + "                             cdl.sizedefinition_link_id,\n"
                    + "                             cdl.finishingmethod_id,\n"
                    + "                             ?,\n"
                    + "                             NULL,\n"
                    + "                             cdn.customer_link_id,\n"
                    + "                             2) costspecificationescription , \n "
                    + "       cl.adminnumber, \n"
                    + "       cl.clientnumber clientnumber,\n"
                    + "       cl.name clientname,\n"
                    + "       (select ccg.categorycode\n"
                    + "          from clientresident cr, clientcategory ccg\n"
                    + "         where cr.client_id = cl.client_id\n"
                    + "           and ccg.clientcategory_id = cr.clientcategory_id\n"
                    + "        \n"
                    + "        ) clientcategorycode,\n"
                    + "       (select civ.code\n"
                    + "          from clientbillinginfo cbi\n"
                    + "          left outer join clientinvoicecategory civ\n"
                    + "            on cbi.clientinvoicecategory_id = civ.clientinvoicecategory_id\n"
                    + "         where cbi.client_id = cl.client_id\n"
                    + "        \n"
                    + "        ) clientinvoicecategorycode,\n"
                    + "       cl.remark clientremark,\n"
                    + "       (select fg.code from flag fg where cl.flag_id = fg.flag_id) clientsignal,\n"
                    + "       cdn.clientdeliverynotenumber clientdeliverynotenumber,\n"
					+ "\t\t\t\t(select gpw.price\n"
					+ "          from generalpricelist gpl, generalwashprice gpw, customer c\n"
					+ "         where c.customer_id = cdn.customer_link_id\n"
					+ "           and c.pnnumber = gpl.code\n"
					+ "           and gpl.generalpricelist_id = gpw.generalpricelist_id\n"
					+ "           and gpw.product_id = cdl.product_link_id\n"
					+ "           and gpw.sizedefinition_id = cdl.sizedefinition_link_id\n"
					+ "           and gpw.finishingmethod_id = cdl.finishingmethod_id\n"
					+ "           and gpw.pricetype = 1\n"
					+ "           and gpw.startdate <= cdn.deliverydate\n"
					+ "           and gpw.startdate =\n"
					+ "               (select max(gpw1.startdate)\n"
					+ "                  from generalpricelist gpl1,\n"
					+ "                       generalwashprice gpw1,\n"
					+ "                       customer         c1\n"
					+ "                 where c1.customer_id = cdn.customer_link_id\n"
					+ "                   and c1.pnnumber = gpl1.code\n"
					+ "                   and gpl1.generalpricelist_id = gpw1.generalpricelist_id\n"
					+ "                   and gpw1.product_id = cdl.product_link_id\n"
					+ "                   and gpw1.sizedefinition_id = cdl.sizedefinition_link_id\n"
					+ "                   and gpw1.finishingmethod_id = cdl.finishingmethod_id\n"
					+ "                   and gpw1.pricetype = 1\n"
					+ "                   and gpw1.startdate <= cdn.deliverydate)) priceinbetweentable,\n"
                    + "       cl.publicservicenumber publicservicenumber\n"
                    + "  from clientdeliverynote          cdn,\n"
                    + "       clientdeliverynoteline      cdl,\n"
                    + "       customerresidentialsettings crs,\n"
                    + "       client                      cl,\n"
                    + "       product                     pr,\n"
                    + "       sizedefinition              sd,\n"
                    + "       finishingmethod             fm,\n"
                    + "       businessunit                bu,\n"
                    + "       plant                       pl,\n"
                    + "       languages                   lang\n"
                    + ((clientInvoicedBasedOn == 0) ? "" : ", batch b ")
                    + " where cdn.closingdate is not NULL\n"
                    + "   and cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n"
                    + "   and cl.client_id = cdn.client_link_id\n"
                    + "   and cdl.product_link_id = pr.product_id\n"
                    + "   and cdl.sizedefinition_link_id = sd.sizedefinition_id\n"
                    + "   and cdl.finishingmethod_id = fm.finishingmethod_id\n"
                    + "   and bu.plant_id = pl.plant_id\n"
                    + "   and pl.language_id = lang.language_id\n"
                    + "   and cdn.customer_link_id = crs.customer_id\n"
                    + "   and bu.businessunit_id = ?\n"
                    + "   and cdn.customer_link_id = ?\n"
                    + ((clientInvoicedBasedOn == 0) ? "  and cdn.deliverydate >= ?\n  and cdn.deliverydate <= ?\n" : "  and b.batch_id = cdn.batch_id   and b.batchdate >= ?\n  and b.batchdate <= ?\n")
                    + "  and cdl.invoicebusinessunit_id = ? \n"
                    + "  and (((cdl.invoiceline_id is not null)\n"
                    + "  and ((select ih.invoiceheader_id\n"
                    + "          from invoiceheader ih, invoiceline il\n"
                    + "        where il.invoiceheader_id = ih.invoiceheader_id\n"
                    + "           and cdl.invoiceline_id = il.invoiceline_id) = ?)) or\n"
                    + "    ((cdl.invoiceline_id is null)\n"
					+ "\t\t\t\tand exists(select 1\n"
					+ "         from customeractivities ca\n"
					+ "        where ca.customer_id = cdn.customer_link_id\n"
					+ "            and ca.activity_id =\n"
					+ "             (select pg.activity_id \n"
					+ "                 from product p, productgroup pg\n"
					+ "                where p.productgroup_id = pg.productgroup_id\n"
					+ "                  and cdl.product_link_id = p.product_id)\n"
					+ "          and ca.processbusinessunit_id = cdn.processbusinessunit_id\n"
					+ "          and ca.invoicebusinessunit_id = cdl.invoicebusinessunit_id)))\n";

			// The weight query returns linetype 2 and type 3, one row per closed delivery note
			// with a non-zero gross weight; there is no line table, so size and finishing method
			// are NULL. The quantity is gross plus tare weight, the unit comes from the plant's
			// weightunit system setting, and the price is the note's weight price or else
			// PACK_PRICE.Weight_Price. The filters mirror the wash query but use the note's own
			// invoice line and invoice business unit, and the activity check goes through the
			// weighing category.
			String sqlWeightLines = "--weight lines\n" +
			"select 2 linetype,\n" +
			"       (select b.year from batch b where b.batch_id = cdn.batch_id) year,\n" +
			"       (select b.week from batch b where b.batch_id = cdn.batch_id) week,\n" +
			"       CASE\n" +
			"         WHEN crs.customerclients = 0 THEN --residents  \n" +
			"          (select cc.code\n" +
			"             from costcenter        cc,\n" +
			"                  clientresident    cr,\n" +
			"                  departmentroom    dr,\n" +
			"                  distributionpoint dp\n" +
			"            where cc.costcenter_id = dp.costcenter_id\n" +
			"              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
			"              and dr.departmentroom_id = cr.departmentroom_id\n" +
			"              and cr.client_id = cl.client_id)\n" +
			"         WHEN crs.customerclients = 1 THEN --privatepersons\n" +
			"          (select cc.code\n" +
			"             from costcenter          cc,\n" +
			"                  clientprivateperson cpr,\n" +
			"                  distributionpoint   dp\n" +
			"            where cc.costcenter_id = dp.costcenter_id\n" +
			"              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
			"              and cpr.client_id = cl.client_id)\n" +
			"       END costcentercode,\n" +
			"       CASE\n" +
			"         WHEN crs.customerclients = 0 THEN --residents  \n" +
			"          (select cc.description\n" +
			"             from costcenter        cc,\n" +
			"                  clientresident    cr,\n" +
			"                  departmentroom    dr,\n" +
			"                  distributionpoint dp\n" +
			"            where cc.costcenter_id = dp.costcenter_id\n" +
			"              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
			"              and dr.departmentroom_id = cr.departmentroom_id\n" +
			"              and cr.client_id = cl.client_id)\n" +
			"         WHEN crs.customerclients = 1 THEN --privatepersons\n" +
			"          (select cc.description\n" +
			"             from costcenter          cc,\n" +
			"                  clientprivateperson cpr,\n" +
			"                  distributionpoint   dp\n" +
			"            where cc.costcenter_id = dp.costcenter_id\n" +
			"              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
			"              and cpr.client_id = cl.client_id)\n" +
			"       END coscenterdescription,\n" +
			"       3 invoicelinetype,\n" +
			"       (select iltd.description\n" +
			"          from invoicelinetype ilt, invoicelinetype_desc iltd\n" +
			"         where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n" +
			"           and iltd.language_id = lang.language_id\n" +
			"           and ilt.type = 3) --soil weight\n" +
			"       invoicelinetyepdesc,\n" +
			"       (select act.code\n" +
			"          from weighingcategory we, activity act\n" +
			"         where we.activity_id = act.activity_id\n" +
			"           and cdn.weighingcategory_link_id = we.weighingcategory_id) activitycode,\n" +
			"       (select actd.description\n" +
			"          from weighingcategory we, activity act, activity_desc actd\n" +
			"         where actd.activity_id = act.activity_id\n" +
			"           and actd.language_id = lang.language_id\n" +
			"           and we.activity_id = act.activity_id\n" +
			"           and cdn.weighingcategory_link_id = we.weighingcategory_id) activitydesc,\n" +
			"       (select we.code\n" +
			"          from weighingcategory we\n" +
			"         where we.weighingcategory_id = cdn.weighingcategory_link_id) code,\n" +
			"       (select wd.description\n" +
			"          from weighingcategory we, weighingcategory_desc wd\n" +
			"         where we.weighingcategory_id = cdn.weighingcategory_link_id\n" +
			"           and wd.weighingcategory_id = we.weighingcategory_id\n" +
			"           and wd.language_id = lang.language_id) description,\n" +
			"       NULL sizedescription,\n" +
			"       NULL finishingmethoddesc,\n" +
			"       (cdn.grossweight + cdn.tareweight) as quantity,\n" +
			"       (select ss.value\n" +
			"          from systemsetting ss\n" +
			"         where ss.plant_id = bu.plant_id\n" +
			"           and upper(ss.name) = upper('weightunit')) registrationunitcode,\n" +
			"       coalesce(cdn.weightprice,\n" +
			"                PACK_PRICE.Weight_Price(cdn.customer_link_id,\n" +
			"                                        cdn.weighingcategory_link_id,\n" +
			"                                        'Y', --soil\n" +
			"                                        ?)) as price,\n" +
			"       (round((cdn.grossweight + cdn.tareweight) *\n" +
			"              PACK_PRICE.Weight_Price(cdn.customer_link_id,\n" +
			"                                      cdn.weighingcategory_link_id,\n" +
			"                                      'Y', --soil\n" +
			"                                      ?),\n" +
			"              2)) amount,\n" +
			"       \n" +
			"       (select CASE\n" +
			"                 WHEN tg.startdatetaxrate <= cdn.deliverydate then\n" +
			"                  tg.taxrate\n" +
			"                 else\n" +
			"                  tg.oldtaxrate\n" +
			"               END\n" +
			"        \n" +
			"          from taxgroup tg\n" +
			"         where tg.taxgroup_id in\n" +
			"              -- Tax percentage is different in the US and EU. In the EU there is only 1 country that is marked for taxes and this country is taken.\n" +
			"              -- In the US each country has separate tax groups. In this case it concerns the EU tax defintion.\n" +
			"               (select tg.taxgroup_id\n" +
			"                  from taxgroup tg\n" +
			"                 where tg.taxgroup_id in\n" +
			"                       (select wcx.taxgroup_id\n" +
			"                          from weighingcategorytax wcx, customer c, country ct\n" +
			"                         where tg.taxgroup_id = wcx.taxgroup_id\n" +
			"                           and wcx.weighingcategory_id =\n" +
			"                               cdn.weighingcategory_link_id\n" +
			"                           and c.customer_id = cdn.customer_link_id\n" +
			"                           and c.country_id = wcx.country_id\n" +
			"                           and ct.country_id = c.country_id\n" +
			"                           and ct.definetax = 'Y'))) taxpercentage,\n" +
			"       \n" +
			"   /*    CASE\n" +
			"         WHEN cdl.invoiceline_id <> null THEN\n" +
			"          (select il.discountpercentage\n" +
			"             from invoiceline il\n" +
			"            where il.invoiceline_id = cdl.invoiceline_id)\n" +
			"         ELSE */ \n" +
			"          PACK_PRICE.Weight_Price(cdn.customer_link_id,\n" +
			"                                  cdn.weighingcategory_link_id,\n" +
			"                                  'Y', --soil\n" +
			"                                  ?)\n" +
			"       /*END */ discountpercentage,\n" +
			"      f_getcustcostspeccode(null,\n" +
			"                             null,\n" +
			"                             null,\n" +
			"                             ?,\n" +
			"                             cdn.weighingcategory_link_id,\n" +
			"                             cdn.customer_link_id,\n" +
			"                             3) costspecificationcode,\n" +
			"       f_getcustcostspecdesc(null,\n" +
			"                             null,\n" +
			"                             null,\n" +
			"                             ?,\n" +
			"                             cdn.weighingcategory_link_id,\n" +
			"                             cdn.customer_link_id,\n" +
			"                             3) costspecificationescription, \n" +
			"       cl.adminnumber, \n" +
			"       cl.clientnumber clientnumber,\n" +
			"       cl.name clientname,\n" +
			"       (select ccg.categorycode\n" +
			"          from clientresident cr, clientcategory ccg\n" +
			"         where cr.client_id = cl.client_id\n" +
			"           and ccg.clientcategory_id = cr.clientcategory_id\n" +
			"        \n" +
			"        ) clientcategorycode,\n" +
			"       (select civ.code\n" +
			"          from clientbillinginfo cbi\n" +
			"          left outer join clientinvoicecategory civ\n" +
			"            on cbi.clientinvoicecategory_id = civ.clientinvoicecategory_id\n" +
			"         where cbi.client_id = cl.client_id\n" +
			"        \n" +
			"        ) clientinvoicecategorycode,\n" +
			"       cl.remark clientremark,\n" +
			"       (select fg.code from flag fg where cl.flag_id = fg.flag_id) clientsignal,\n" +
			"       cdn.clientdeliverynotenumber clientdeliverynotenumber,\n" +
			"       NULL priceinbetweentable,\n" +
			"       cl.publicservicenumber publicservicenumber\n" +
			"\n" + 
			"  from clientdeliverynote          cdn,\n" +
			"   --  clientdeliverynoteline      cdl,\n" +
			"       customerresidentialsettings crs,\n" +
			"       client                      cl,\n" +
			"       businessunit                bu,\n" +
			"       plant                       pl,\n" +
			"       languages                   lang\n" +
			((clientInvoicedBasedOn == 0) ? "" : ", batch b ")+
			" where cdn.closingdate is not NULL\n" +
			" --and cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n" +
			"   and cl.client_id = cdn.client_link_id\n" +
			"   and bu.plant_id = pl.plant_id\n" +
			"   and pl.language_id = lang.language_id\n" +
			"   and cdn.grossweight <> 0\n" +
			"   and cdn.customer_link_id = crs.customer_id\n" +
			"   and bu.businessunit_id = ?\n" +
			"   and cdn.customer_link_id = ?\n" +
			((clientInvoicedBasedOn == 0) ? "  and cdn.deliverydate >= ?\n  and cdn.deliverydate <= ?\n" : "  and b.batch_id = cdn.batch_id   and b.batchdate >= ?\n  and b.batchdate <= ?\n") +
			"  and cdn.invoicebusinessunit_id = ?\n" +
			" \t   and (((cdn.invoiceline_id is not null) and\n" +
			" \t       ((select ih.invoiceheader_id\n" +
			" \t             from invoiceheader ih, invoiceline il\n" +
			" \t            where il.invoiceheader_id = ih.invoiceheader_id\n" +
			" \t              and cdn.invoiceline_id = il.invoiceline_id) = ?)) or\n" +
			" \t       ((cdn.invoiceline_id is null) and exists\n" +
			"\t        (select 1\n" +
			" \t            from customeractivities ca\n" +
			" \t           where ca.customer_id = cdn.customer_link_id\n" +
			" \t             and ca.activity_id =\n" +
			" \t                 (select w.activity_id\n" +
			" \t                    from weighingcategory w\n" +
			" \t                   where cdn.weighingcategory_link_id = w.weighingcategory_id)\n" +
			" \t             and ca.processbusinessunit_id = cdn.processbusinessunit_id\n" +
			" \t             and ca.invoicebusinessunit_id = cdn.invoicebusinessunit_id)))\n";			
						
					
			// The label query returns linetype 3 and type 27, one row per label layout and
			// chargeable flag on a delivery note, with select distinct folding repeated
			// print-queue items into one row. The quantity is the sum of the items' quantities for
			// that note, layout and chargeable value. The amount is that sum times the item price,
			// rounded to 2 places, and the discount is fixed at 0. Only items already linked to an
			// invoice line of this header are included.
			String sqlLabelLines = "--label lines\n" +
			"select distinct 3 linetype,\n" +
			"                (select b.year from batch b where b.batch_id = cdn.batch_id) year,\n" +
			"                (select b.week from batch b where b.batch_id = cdn.batch_id) week,\n" +
			"                CASE\n" +
			"                  WHEN crs.customerclients = 0 THEN --residents  \n" +
			"                   (select cc.code\n" +
			"                      from costcenter        cc,\n" +
			"                           clientresident    cr,\n" +
			"                           departmentroom    dr,\n" +
			"                           distributionpoint dp\n" +
			"                     where cc.costcenter_id = dp.costcenter_id\n" +
			"                       and dp.distributionpoint_id = dr.distributionpoint_id\n" +
			"                       and dr.departmentroom_id = cr.departmentroom_id\n" +
			"                       and cr.client_id = cl.client_id)\n" +
			"                  WHEN crs.customerclients = 1 THEN --privatepersons\n" +
			"                   (select cc.code\n" +
			"                      from costcenter          cc,\n" +
			"                           clientprivateperson cpr,\n" +
			"                           distributionpoint   dp\n" +
			"                     where cc.costcenter_id = dp.costcenter_id\n" +
			"                       and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
			"                       and cpr.client_id = cl.client_id)\n" +
			"                END costcentercode,\n" +
			"                CASE\n" +
			"                  WHEN crs.customerclients = 0 THEN --residents  \n" +
			"                   (select cc.description\n" +
			"                      from costcenter        cc,\n" +
			"                           clientresident    cr,\n" +
			"                           departmentroom    dr,\n" +
			"                           distributionpoint dp\n" +
			"                     where cc.costcenter_id = dp.costcenter_id\n" +
			"                       and dp.distributionpoint_id = dr.distributionpoint_id\n" +
			"                       and dr.departmentroom_id = cr.departmentroom_id\n" +
			"                       and cr.client_id = cl.client_id)\n" +
			"                  WHEN crs.customerclients = 1 THEN --privatepersons\n" +
			"                   (select cc.description\n" +
			"                      from costcenter          cc,\n" +
			"                           clientprivateperson cpr,\n" +
			"                           distributionpoint   dp\n" +
			"                     where cc.costcenter_id = dp.costcenter_id\n" +
			"                       and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
			"                       and cpr.client_id = cl.client_id)\n" +
			"                END costcentercode,\n" +
			"                27 invoicelinetype,\n" +
			"                (select iltd.description\n" +
			"                   from invoicelinetype ilt, invoicelinetype_desc iltd\n" +
			"                  where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n" +
			"                    and iltd.language_id = lang.language_id\n" +
			"                    and ilt.type = 27) --residential labels\n" +
			"                invoicelinetyepdesc,\n" +
			"                NULL activitycode,\n" +
			"                NULL activitydesc,\n" +
			"                lbl.code code,\n" +
			"                lbl.description description,\n" +
			"                NULL sizedescription,\n" +
			"                NULL finishingmethoddesc,\n" +
			"                (select sum(a.quantity)\n" +
			"                   from printqueueresidentialitem a\n" +
			"                  where a.clientdeliverynote_id = cdn.clientdeliverynote_id\n" +
			"\t\t\t\t\t\t\t\t\t and a.chargeable = pqri.chargeable\t" +
			"                    and a.labellayout_id = lbl.labellayout_id) quantity,\n" +
			"                NULL registrationunitcode,\n" +
			"                pqri.price price,\n" +
			"                (round((select sum(a.quantity)\n" +
			"                          from printqueueresidentialitem a\n" +
			"                         where a.clientdeliverynote_id =\n" +
			"                               cdn.clientdeliverynote_id\n" +
			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand a.chargeable = pqri.chargeable\t" +
			"                           and a.labellayout_id = lbl.labellayout_id) *\n" +
			"                       pqri.price,\n" +
			"                       2)) amount,\n" +
			"                (select CASE\n" +
			"                          WHEN tg.startdatetaxrate <= cdn.deliverydate then\n" +
			"                           tg.taxrate\n" +
			"                          else\n" +
			"                           tg.oldtaxrate\n" +
			"                        END\n" +
			"                 \n" +
			"                   from taxgroup tg\n" +
			"                  where tg.taxgroup_id in\n" +
			"                       -- Tax percentage is different in the US and EU. In the EU there is only 1 country that is marked for taxes and this country is taken.\n" +
			"                       -- In the US each country has separate tax groups. In this case it concerns the EU tax defintion.\n" +
			"                        (select tg.taxgroup_id\n" +
			"                           from taxgroup tg\n" +
			"                          where tg.taxgroup_id in\n" +
			"                                (select iltx.taxgroup_id\n" +
			"                                   from invoicelinetypetax iltx,\n" +
			"                                        customer           c,\n" +
			"                                        country            ct,\n" +
			"                                        invoicelinetype    ilt\n" +
			"                                  where tg.taxgroup_id = iltx.taxgroup_id\n" +
			"                                    and c.customer_id = cdn.customer_link_id\n" +
			"                                    and c.country_id = iltx.country_id\n" +
			"                                    and ct.country_id = c.country_id\n" +
			"                                    and iltx.invoicelinetype_id =\n" +
			"                                        ilt.invoicelinetype_id\n" +
			"                                    and ilt.type = 27 --residential labels\n" +
			"                                    and ct.definetax = 'Y'))) taxpercentage,\n" +
			"                \n" +
			"                0    discountpercentage,\n" +
			"                NULL costspecificationcode, \n" +
			"                 NULL costspecificationdescription,\n" +
			"                \n" +
			"                cl.adminnumber, \n" +
			"                cl.clientnumber clientnumber,\n" +
			"                cl.name clientname,\n" +
			"                (select ccg.categorycode\n" +
			"                   from clientresident cr, clientcategory ccg\n" +
			"                  where cr.client_id = cl.client_id\n" +
			"                    and ccg.clientcategory_id = cr.clientcategory_id) clientcategorycode,\n" +
			"                (select civ.code\n" +
			"                   from clientbillinginfo cbi\n" +
			"                   left outer join clientinvoicecategory civ\n" +
			"                     on cbi.clientinvoicecategory_id =\n" +
			"                        civ.clientinvoicecategory_id\n" +
			"                  where cbi.client_id = cl.client_id) clientinvoicecategorycode,\n" +
			"                cl.remark clientremark,\n" +
			"                (select fg.code from flag fg where cl.flag_id = fg.flag_id) clientsignal,\n" +
			"                cdn.clientdeliverynotenumber clientdeliverynotenumber,\n" +
			"                NULL priceinbetweentable,\n" +
			"                cl.publicservicenumber publicservicenumber\n" +
			"\n" + 
			"  from clientdeliverynote          cdn,\n" +
			"       customerresidentialsettings crs,\n" +
			"       client                      cl,\n" +
			"       businessunit                bu,\n" +
			"       plant                       pl,\n" +
			"       languages                   lang,\n" +
			"       printqueueresidentialitem   pqri,\n" +
			"       labellayout                 lbl\n" +
			((clientInvoicedBasedOn == 0) ? "" : ", batch b ")+
			" where cdn.closingdate is not NULL\n" +
			"   and cl.client_id = cdn.client_link_id\n" +
			"   and bu.plant_id = pl.plant_id\n" +
			"   and pl.language_id = lang.language_id\n" +
			"   and pqri.clientdeliverynote_id = cdn.clientdeliverynote_id\n" +
			"   and pqri.labellayout_id = lbl.labellayout_id\n" +
			"   and cdn.customer_link_id = crs.customer_id\n" +
			"   and bu.businessunit_id = ?\n" +
			"   and cdn.customer_link_id = ?\n" +
			((clientInvoicedBasedOn == 0) ? "  and cdn.deliverydate >= ?\n  and cdn.deliverydate <= ?\n" : "  and b.batch_id = cdn.batch_id   and b.batchdate >= ?\n  and b.batchdate <= ?\n") +
			"\t and pqri.invoiceline_id is not null\n" +
			"  and ((select ih.invoiceheader_id\n" +
			"        from invoiceheader ih, invoiceline il\n" +
			"       where il.invoiceheader_id = ih.invoiceheader_id\n" +
			"         and pqri.invoiceline_id = il.invoiceline_id) = ?)\n";			
		// The special-charge query returns linetype 4 and type 16, one row per special charge
		// recorded on a delivery note, using the charge's own quantity and price; the amount is
		// their product rounded to 2 places and the discount is 0. As with labels, only charges
		// linked to an invoice line of this header count, and there is no activity fallback.
		String sqlSpecialChargesLines ="--special charges lines\n" +
		"select 4 linetype,\n" +
		"       (select b.year from batch b where b.batch_id = cdn.batch_id) year,\n" +
		"       (select b.week from batch b where b.batch_id = cdn.batch_id) week,\n" +
		"       CASE\n" +
		"         WHEN crs.customerclients = 0 THEN --residents  \n" +
		"          (select cc.code\n" +
		"             from costcenter        cc,\n" +
		"                  clientresident    cr,\n" +
		"                  departmentroom    dr,\n" +
		"                  distributionpoint dp\n" +
		"            where cc.costcenter_id = dp.costcenter_id\n" +
		"              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
		"              and dr.departmentroom_id = cr.departmentroom_id\n" +
		"              and cr.client_id = cl.client_id)\n" +
		"         WHEN crs.customerclients = 1 THEN --privatepersons\n" +
		"          (select cc.code\n" +
		"             from costcenter          cc,\n" +
		"                  clientprivateperson cpr,\n" +
		"                  distributionpoint   dp\n" +
		"            where cc.costcenter_id = dp.costcenter_id\n" +
		"              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
		"              and cpr.client_id = cl.client_id)\n" +
		"       END costcentercode,\n" +
		"       CASE\n" +
		"         WHEN crs.customerclients = 0 THEN --residents  \n" +
		"          (select cc.description\n" +
		"             from costcenter        cc,\n" +
		"                  clientresident    cr,\n" +
		"                  departmentroom    dr,\n" +
		"                  distributionpoint dp\n" +
		"            where cc.costcenter_id = dp.costcenter_id\n" +
		"              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
		"              and dr.departmentroom_id = cr.departmentroom_id\n" +
		"              and cr.client_id = cl.client_id)\n" +
		"         WHEN crs.customerclients = 1 THEN --privatepersons\n" +
		"          (select cc.description\n" +
		"             from costcenter          cc,\n" +
		"                  clientprivateperson cpr,\n" +
		"                  distributionpoint   dp\n" +
		"            where cc.costcenter_id = dp.costcenter_id\n" +
		"              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
		"              and cpr.client_id = cl.client_id)\n" +
		"       END costcentercode,\n" +
		"       16 invoicelinetype,\n" +
		"       (select iltd.description\n" +
		"          from invoicelinetype ilt, invoicelinetype_desc iltd\n" +
		"         where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n" +
		"           and iltd.language_id = lang.language_id\n" +
		"           and ilt.type = 16) --special charge\n" +
		"       invoicelinetyepdesc,\n" +
		"       NULL activitycode,\n" +
		"       NULL activitydesc,\n" +
		"       sc.code code,\n" +
		"       (select scd.description\n" +
		"          from specialcharge_desc scd\n" +
		"         where scd.language_id = lang.language_id\n" +
		"           and scd.specialcharge_id = sc.specialcharge_id) description,\n" +
		"       NULL sizedescription,\n" +
		"       NULL finishingmethoddesc,\n" +
		"       cdns.quantity quantity,\n" +
		"       NULL registrationunitcode,\n" +
		"       cdns.price as price,\n" +
		"       (round(cdns.price * cdns.quantity, 2)) amount,\n" +
		"       (select CASE\n" +
		"                 WHEN tg.startdatetaxrate <= cdn.deliverydate then\n" +
		"                  tg.taxrate\n" +
		"                 else\n" +
		"                  tg.oldtaxrate\n" +
		"               END\n" +
		"        \n" +
		"          from taxgroup tg\n" +
		"         where tg.taxgroup_id in\n" +
		"              -- Tax percentage is different in the US and EU. In the EU there is only 1 country that is marked for taxes and this country is taken.\n" +
		"              -- In the US each country has separate tax groups. In this case it concerns the EU tax defintion.\n" +
		"               (select tg.taxgroup_id\n" +
		"                  from taxgroup tg\n" +
		"                 where tg.taxgroup_id in\n" +
		"                       (select sctx.taxgroup_id\n" +
		"                          from specialchargetax sctx,\n" +
		"                               customer           c,\n" +
		"                               country            ct,\n" +
		"                               invoicelinetype    ilt\n" +
		"                         where tg.taxgroup_id = sctx.taxgroup_id\n" +
		"                           and c.customer_id = cdn.customer_link_id\n" +
		"                           and c.country_id = sctx.country_id\n" +
		"                           and ct.country_id = c.country_id\n" +
		"                           and sctx.specialcharge_id = cdns.specialcharge_id\n" +
		"                           and ct.definetax = 'Y'))) taxpercentage,\n" +
		"       \n" +
		"       0 discountpercentage,\n" +
		"       NULL costspecificationcode, \n" +
		"        NULL costspecificationdescription,\n" +
		"       \n" +
		"       cl.adminnumber, \n" +
		"       cl.clientnumber clientnumber,\n" +
		"       cl.name clientname,\n" +
		"       (select ccg.categorycode\n" +
		"          from clientresident cr, clientcategory ccg\n" +
		"         where cr.client_id = cl.client_id\n" +
		"           and ccg.clientcategory_id = cr.clientcategory_id) clientcategorycode,\n" +
		"       (select civ.code\n" +
		"          from clientbillinginfo cbi\n" +
		"          left outer join clientinvoicecategory civ\n" +
		"            on cbi.clientinvoicecategory_id = civ.clientinvoicecategory_id\n" +
		"         where cbi.client_id = cl.client_id) clientinvoicecategorycode,\n" +
		"       cl.remark clientremark,\n" +
		"       (select fg.code from flag fg where cl.flag_id = fg.flag_id) clientsignal,\n" +
		"       cdn.clientdeliverynotenumber clientdeliverynotenumber,\n" +
		"       NULL priceinbetweentable,\n" +
		"       cl.publicservicenumber publicservicenumber\n" +
		"\n" +
		"\n" + 
		"  from clientdeliverynote           cdn,\n" +
		"       clientdeliverynotespeccharge cdns,\n" +
		"       customerresidentialsettings  crs,\n" +
		"       client                       cl,\n" +
		"       businessunit                 bu,\n" +
		"       plant                        pl,\n" +
		"       languages                    lang,\n" +
		"       specialcharge                sc\n" +
		((clientInvoicedBasedOn == 0) ? "" : ", batch b ")+
		"    where cdn.closingdate is not NULL\n" +
		"   and cdn.clientdeliverynote_id = cdns.clientdeliverinote_id\n" +
		"   and cdns.specialcharge_id = sc.specialcharge_id\n" +
		"   and cl.client_id = cdn.client_link_id\n" +
		"   and bu.plant_id = pl.plant_id\n" +
		"   and pl.language_id = lang.language_id\n" +
		"   and cdn.customer_link_id = crs.customer_id\n" +
		"   and bu.businessunit_id = ?\n" +
		"   and cdn.customer_link_id = ?\n" +
		((clientInvoicedBasedOn == 0) ? "  and cdn.deliverydate >= ?\n  and cdn.deliverydate <= ?\n" : "  and b.batch_id = cdn.batch_id   and b.batchdate >= ?\n  and b.batchdate <= ?\n") +
		"  and cdns.invoiceline_id is not null\n" +
		"  and ((select ih.invoiceheader_id\n" +
		"          from invoiceheader ih, invoiceline il\n" +
		"         where ih.invoiceheader_id = il.invoiceheader_id\n" +
		"           and cdns.invoiceline_id = il.invoiceline_id) = ?)\n";

		
				

            // UNION takes column names and types from the wash query and removes rows that are
            // equal in every column across all four parts. The four selects must therefore keep
            // the same number and order of columns, 31 in all, and since there is no ORDER BY the
            // row order is up to the database.
            String sqlStatement = sqlProductWashLines + (" UNION ") + sqlWeightLines + (" UNION ") + sqlLabelLines + (" UNION ") + sqlSpecialChargesLines;

            // Positional binds follow the placeholders in text order: 11 for wash, namely five
            // end-date parameters for price, amount, discount and the two cost-specification
            // functions, then business unit, customer, start and end date, invoice business unit
            // and header ID. Then come 11 for weight in the same pattern, and 5 each for labels
            // and special charges. Adding a placeholder anywhere shifts every later index.
            stmt = con.prepareStatement(sqlStatement);
			//bind variables
			genericLoadInfo(ih);
			// genericLoadInfo(ih) runs before any header getter is used here, so the dates,
			// customer, invoice business unit and ID bound below are read only after that call;
			// the business unit bound first in each filter is the session's current one, not the
			// header's.
			int idx = 1;
			/*
			 * WASH
			 */
			//1
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//2
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//3
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//4
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//5
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//6
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());//businessunit_id
			//7
            stmt.setLong(idx++, ih.getCustomer().getID());//deltocustomer on invoiceheader		
			//8
            stmt.setDate(idx++, ih.getStartDate()); //startdate
			//9
            stmt.setDate(idx++, ih.getEndDate()); //enddate
			//10
            stmt.setLong(idx++, ih.getInvoiceBusinessUnit().getID());//invoicebusinessunit on invoiceheader
			//11
			stmt.setLong(idx++, ih.getID());
			/*
			 * WEIGHT
			 */
			//12
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//13
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//14
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//15
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//16
			stmt.setDate(idx++, ih.getEndDate()); //endDate
			//17
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());//businessunit_id
			//18
			stmt.setLong(idx++, ih.getCustomer().getID());//deltocustomer on invoiceheader		
			//19
			stmt.setDate(idx++, ih.getStartDate()); //startdate
			//20
			stmt.setDate(idx++, ih.getEndDate()); //enddate
			//21
			stmt.setLong(idx++, ih.getInvoiceBusinessUnit().getID());//invoicebusinessunit on invoiceheader
			//22
			stmt.setLong(idx++, ih.getID());
			/*
			  * LABEL LINES
			  */
			//23
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());//businessunit_id
			//24
			stmt.setLong(idx++, ih.getCustomer().getID());//deltocustomer on invoiceheader		
			//25
			stmt.setDate(idx++, ih.getStartDate()); //startdate
			//26
			stmt.setDate(idx++, ih.getEndDate()); //enddate
			//27
			stmt.setLong(idx++, ih.getID());
			/*
			 *  SPECIAL CHARGES LINES 
			 */
			//28
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());//businessunit_id
			//29
			stmt.setLong(idx++, ih.getCustomer().getID());//deltocustomer on invoiceheader		
			//30
			stmt.setDate(idx++, ih.getStartDate()); //startdate
			//31
			stmt.setDate(idx++, ih.getEndDate()); //enddate
			//32
			stmt.setLong(idx++, ih.getID());
			// obtain result
            rs = stmt.executeQuery();
            // The fetch size only seeds the list capacity.
            al = new ArrayList(rs.getFetchSize());
            CSVExport o = null;
            int index;

            // Column 1, the linetype, only marks which of the four queries a row came from and is
            // not stored; reading starts at column 2. Description comes before size and finishing
            // method here, matching the select lists rather than the CSVEXPORT column order.
            while (rs.next()) {
                // skip the linetype column
                index = 2;
                o = new CSVExport();
                // Invoice number, business unit, debtor number, customer number and name are taken
                // from ih for every row, not from the query, so all lines of one call share the
                // same header data.
                o.setInvoiceHeader(ih);
                o.setInvoiceNo(String.valueOf(ih.getInvoiceNumber()));
                o.setBusinessUnit(ih.getInvoiceBusinessUnit());
                o.setBillToCustomerNo(String.valueOf(ih.getDebtor().getNumber()));
                o.setDelToCustomerNo(String.valueOf(ih.getCustomer().getNumber()));
                o.setDelToCustomerName(ih.getCustomer().getName());
                o.setYear(rs.getString(index++));
                o.setWeek(rs.getString(index++));
                o.setCostcenterCode(rs.getString(index++));
                o.setCostcenterName(rs.getString(index++));
                o.setInvoiceLineTypeCode(rs.getString(index++));
                o.setInvoiceLineTypeDesc(rs.getString(index++));
                o.setActivityCode(rs.getString(index++));
                o.setActivityDesc(rs.getString(index++));
                o.setCode(rs.getString(index++));
                o.setDescription(rs.getString(index++));
                o.setSizeDescription(rs.getString(index++));
                o.setFinishingmethodDescription(rs.getString(index++));
                o.setQuantity(rs.getString(index++));
                o.setRegistrationunitCode(rs.getString(index++));
                o.setPrice(rs.getString(index++));
                // The SQL amount is already rounded to 2 places; it is read as a double and
                // rounded again to amountOfDecimals, and a NULL amount reads as 0.
                o.setAmount("" + ABSUtil.round(rs.getDouble(index++), amountOfDecimals));
                o.setTaxpercentage(rs.getString(index++));
                o.setDiscountpercentage(rs.getString(index++));
                o.setCostspecificationCode(rs.getString(index++));
                o.setCostspecificationDescription(rs.getString(index++));
                o.setAdminNumber(rs.getString(index++));
                o.setClientNumber(rs.getLong(index++));
                o.setClientName(rs.getString(index++));
                o.setClientCategoryCode(rs.getString(index++));
                o.setClientInvoiceCategoryCode(rs.getString(index++));
                o.setClientRemark(rs.getString(index++));
                o.setClientSignal(rs.getString(index++));
                o.setClientDeliveryNoteNumber(rs.getLong(index++));
                o.setPriceInBetweenTable(rs.getLong(index++));
                o.setPublicServiceNumber(rs.getString(index++));
                // All lines built here are marked not exported; session number, export type and
                // creation timestamp are left unset on the object.
                o.setExported(false);
                al.add(o);
            }

        } catch (Exception e) {
            // Any error, including one from binding or from genericLoadInfo, goes to the server
            // handler, and the finally block closes the result set and statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ignore) {
                ExceptionHandlerServer.handle(ignore);
            }
        }

        return al;

    }

    /**
     * get collection for costs per wearer invoices
     *
     * @param ih the invoiceHeader object
     * @return ArrayList holding the records which will build up the csv file
     * @throws ServerArchipelException when retrieving the information something happen at the other end
     */
    @Override
    public ArrayList getCostsPerWearerAppendixCSV(InvoiceHeader ih, int amountOfDecimals) throws ServerArchipelException {

        // Builds one appendix line per wearer for a wearer invoice, with the wearer's own share of
        // the cost in the amount. It reads the wearer invoice view joined with its auxiliary view
        // for header ih and walks the rows in wearer and invoice-category order. It sums
        // discounted line values per category, subtracts the employer's capped contribution per
        // category, and writes the wearer's total onto that wearer's object once the wearer's rows
        // end. The objects are typed 2 and marked not exported but not saved.
        Connection con = Transaction.getConnection();

        //overhead objects
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The amount is formatted with the default locale and at least amountOfDecimals fraction
        // digits, so 13 with 2 decimals gives "13.00" in an English locale and "13,00" in locales
        // that use a decimal comma; grouping separators also follow the locale.
        NumberFormat numFormat2Decimals = NumberFormat.getInstance();
        numFormat2Decimals.setMinimumFractionDigits(amountOfDecimals);
        try {

            // The two views are joined on invoice business unit, line type, product and customer.
            // A size matches if the invoice side has no size, uses '*', or equals the auxiliary
            // size; a finishing method matches if absent or equal. Auxiliary line type 2 rows must
            // belong to the same header, and line type 1 rows must have a status-quo date inside
            // the rent period. Sorting by wearer and then invoice category is what lets the loop
            // find wearer and category boundaries.
            String sqlStatement = "SELECT V_WEARERINVOICE_AUX.Wearer_ID,  \n" +
                    "                                   V_WEARERINVOICE.InvoiceNumber, \n" +
                    "                                   V_WEARERINVOICE.InvoiceBusinessUnit_ID, \n" +
                    "                                   V_WEARERINVOICE.billtocustomernumber, \n" +
                    "                                   V_WEARERINVOICE.DelToCustomerNumber, \n" +
                    "                                   V_WEARERINVOICE.DelToCustomerName, \n" +
                    "                                   V_WEARERINVOICE_AUX.QTY, \n" +
                    "                                   V_WEARERINVOICE.Price, \n" +
                    "                                   V_WEARERINVOICE_AUX.EmployerPercentage, \n" +
                    "                                   V_WEARERINVOICE_AUX.MaxEmployerAmount, \n" +
                    "                                   V_WEARERINVOICE.DiscountPercentage, \n" +
                    "                                   V_WEARERINVOICE_AUX.InvoiceCategoryCode, \n" +
                    "                                   V_WEARERINVOICE_AUX.WearerNumber, \n" +
                    "                                   V_WEARERINVOICE_AUX.WearerName, \n" +
                    "                                   V_WEARERINVOICE.RentStartDate, \n" +
                    "                                   V_WEARERINVOICE.RentEndDate  \n" +
                    "                              FROM V_WEARERINVOICE     V_WEARERINVOICE, \n" +
                    "                                   V_WEARERINVOICE_AUX V_WEARERINVOICE_AUX" +
                    "                              WHERE V_WEARERINVOICE.INVOICEBUSINESSUNIT_ID = \n" +
                    "                                   V_WEARERINVOICE_AUX.INVOICEBUSINESSUNIT_ID \n" +
                    "                               and V_WEARERINVOICE.INVOICELINETYPE = \n" +
                    "                                   V_WEARERINVOICE_AUX.INVOICELINETYPE \n" +
                    "                               and V_WEARERINVOICE.PRODUCT_ID = V_WEARERINVOICE_AUX.PRODUCT_ID \n" +
                    "                               and V_WEARERINVOICE.DelToCustomer_Link_ID = \n" +
                    "                                   V_WEARERINVOICE_AUX.customer_link_id \n" +
                    "                             and (V_WEARERINVOICE.SIZEDEFINITION_LINK_ID is null or V_WEARERINVOICE.SIZECODE = '*' or V_WEARERINVOICE.SIZEDEFINITION_LINK_ID = V_WEARERINVOICE_AUX.SIZEDEFINITION_ID ) \n" +
                    "                             and (V_WEARERINVOICE.FINISHINGMETHOD_ID is null or V_WEARERINVOICE_AUX.FINISHINGMETHOD_ID = V_WEARERINVOICE.FINISHINGMETHOD_ID) \n" +
                    "                               and ((V_WEARERINVOICE.INVOICEHEADER_ID = ?) AND \n" +
                    "                                   ((((V_WEARERINVOICE_AUX.INVOICELINETYPE = 2) AND \n" +
                    "                                   (V_WEARERINVOICE_AUX.INVOICEHEADER_ID = \n" +
                    "                                   V_WEARERINVOICE.INVOICEHEADER_ID)) OR \n" +
                    "                                   (((V_WEARERINVOICE_AUX.INVOICELINETYPE = 1) AND \n" +
                    "                                   (V_WEARERINVOICE_AUX.STATUSQUODATE >= \n" +
                    "                                   V_WEARERINVOICE.RENTSTARTDATE)) AND (V_WEARERINVOICE_AUX.STATUSQUODATE <= \n" +
                    "                                   V_WEARERINVOICE.RENTENDDATE))))) \n" +
                    "                                   order by V_WEARERINVOICE_AUX.wearer_id,  \n" +
                    "                                   V_WEARERINVOICE_AUX.InvoiceCategoryCode  asc";


            stmt = con.prepareStatement(sqlStatement);
            // bind with invoiceHeaderID
            stmt.setLong(1, ih.getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            CSVExport o = null;
            int index;
            long wearerID;
            // -1 starts the loop so that the first row always counts as a new wearer, assuming no
            // wearer ID is -1.
            long previousWearerID = -1;
            long lQty;
            double price;
            double emplPercentage;
            double maxEmplAmount;
            double discount;
            // totalAmount sums the wearer's share over finished category groups, and partialAmount
            // sums the discounted line values of the category group still open; both are reset
            // when the wearer changes.
            double totalAmount = 0;
            double partialAmount = 0;
            double toBePayed;
            String invoiceCategory;
            // The previous row's category, employer percentage and cap are kept so that a group
            // can be closed with its own rates once the next row shows a different category.
            String oldInvoiceCategoryCode = null;
            double oldEmplPercentage = -1;
            double oldMaxEmplAmount = 0;
            double emplToPay;

            while (rs.next()) {
                index = 1;
                wearerID = rs.getLong(index++);
                // A new wearer ID first finishes the previous wearer, if there is one, by closing
                // the open group and writing the formatted total onto that wearer's object, which
                // is already in the list; then a new object is started with the invoice columns 2
                // to 6.
                if (wearerID != previousWearerID) {
                    if (o != null) {
                        //write the amount of the previous wearer
                        emplToPay = (partialAmount * oldEmplPercentage / 100);

                        // The employer's share is the percentage of the group value, capped at the
                        // maximum amount; for example a group of 18.00 at 50 percent is 9.00,
                        // capped at 5.00, so the wearer's share is 18.00 - 5.00 = 13.00.
                        toBePayed = partialAmount - (emplToPay > oldMaxEmplAmount ? oldMaxEmplAmount : emplToPay);
                        totalAmount += toBePayed;
                        // The total is rounded to amountOfDecimals, then formatted; the counters
                        // are reset and the percentage set back to -1 before the next wearer's
                        // rows are summed.
                        o.setAmount(numFormat2Decimals.format(ABSUtil.round(totalAmount, amountOfDecimals)));
                        totalAmount = 0;
                        partialAmount = 0;
                        oldEmplPercentage = -1;
                    }
                    o = new CSVExport();
                    o.setInvoiceHeader(ih);
                    // Invoice number and customer numbers are read as longs and turned into
                    // strings, so leading zeros or a SQL NULL, which reads as 0, are not kept.
                    o.setInvoiceNo(String.valueOf(rs.getLong(index++)));
                    o.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                    o.setBillToCustomerNo(String.valueOf(rs.getLong(index++)));
                    o.setDelToCustomerNo(String.valueOf(rs.getLong(index++)));
                    o.setDelToCustomerName(rs.getString(index++));
                } else {
                    // skip the 5 invoice columns
                    index += 5;
                }
                lQty = rs.getLong(index++);
                price = rs.getDouble(index++);
                emplPercentage = rs.getDouble(index++);
                maxEmplAmount = rs.getDouble(index++);
                discount = rs.getDouble(index++);
                invoiceCategory = rs.getString(index++);
                // A change of invoice category closes the open group with the previous row's
                // percentage and cap. Right after a wearer change the open group is already 0, so
                // a category change there adds 0 as long as the previous cap is not negative.
                if (oldInvoiceCategoryCode != null && !oldInvoiceCategoryCode.equals(invoiceCategory)) {
                    //new percentage, store the previous partialAmount
                    emplToPay = (partialAmount * oldEmplPercentage / 100);

                    toBePayed = partialAmount - (emplToPay > oldMaxEmplAmount ? oldMaxEmplAmount : emplToPay);
                    totalAmount += toBePayed;
                    partialAmount = 0;
                }
                // The current row's rates become the rates of the open group; within one category
                // only the last row's percentage and cap are used when the group is closed.
                oldMaxEmplAmount = maxEmplAmount;
                oldEmplPercentage = emplPercentage;
                oldInvoiceCategoryCode = invoiceCategory;
                // Each row adds quantity times price less its discount; for example 2 items at
                // 10.00 with 10 percent discount add 2 * 10 * 90 / 100 = 18.00.
                partialAmount += lQty * price * (100 - discount) / 100;
                // The wearer columns 13 to 16 are read only on a wearer's first row; later rows of
                // the same wearer leave them unread.
                if (wearerID != previousWearerID) {
                    o.setWearerNumber(rs.getString(index++));
                    o.setWearerName(rs.getString(index++));
                    o.setStartDate(rs.getDate(index++));
                    o.setEndDate(rs.getDate(index++));
                    o.setExported(false);
                    // costs per wearer export
                    o.setCsvExportType(2);
                    o.setCsvExportSessionNo(o.getCsvExportSessionNo());
                    // Creation time is set to the moment the wearer's first row is read; the
                    // object is added to the list now, and its amount is filled in later when the
                    // wearer's rows end.
                    o.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
                    al.add(o);
                    previousWearerID = wearerID;
                }
            }
            // After the last row the open wearer is finished the same way as at a wearer change;
            // when the query returns no rows, o is null and the list stays empty.
            if (o != null) {
                //write the amount of the previous wearer
                emplToPay = (partialAmount * oldEmplPercentage / 100);

                toBePayed = partialAmount - (emplToPay > oldMaxEmplAmount ? oldMaxEmplAmount : emplToPay);
                totalAmount += toBePayed;
                o.setAmount(numFormat2Decimals.format(ABSUtil.round(totalAmount, amountOfDecimals)));
            }

        } catch (Exception e) {
            // Errors go to the server handler; the finally block closes the result set and
            // statement, and amounts may be missing on a list cut short by an error.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ignore) {
                ExceptionHandlerServer.handle(ignore);
            }
        }
        return al;


    }

    /**
     * Reads stored CSVEXPORT rows that match sc, joined with the bill-to customer, and passes each
     * one at once to exportInvoiceAppendixToCSV.exportToCostsPerWearerCSV instead of collecting
     * them. No list is returned, so the export sees the rows in the order of the query.
     */
    @Override
    public void exportCollectionForCostsPerWearerAppendixCSV(SelectionCriteria sc, ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        ResultSet rs = null;
        PreparedStatement stmt = null;
        CSVExport o = null;
        sc.getConditionForField("CSVEXPORTSESSIONNO");
        try {
            // CSVEXPORT.BILLTOCUSTOMERNO is joined to CUSTOMER.CUSTOMERNUMBER to fetch the
            // customer's CSV file separator as a 49th column; rows whose bill-to number matches no
            // customer are left out.
            String sqlStatement = " select CSVEXPORT.CSVEXPORT_ID, CSVEXPORT.INVOICEHEADER_ID, CSVEXPORT.BUSINESSUNIT_ID, CSVEXPORT.CREATIONTIMESTAMP, CSVEXPORT.EXPORTTIMESTAMP, CSVEXPORT.EXPORTED, " +
                    " CSVEXPORT.INVOICENO, CSVEXPORT.BILLTOCUSTOMERNO, " +
                    " CSVEXPORT.DELTOCUSTOMERNO, CSVEXPORT.DELTOCUSTOMERNAME, CSVEXPORT.YEAR, CSVEXPORT.WEEK, CSVEXPORT.COSTCENTERCODE, CSVEXPORT.COSTCENTERNAME, CSVEXPORT.COSTSPECIFICATIONCODE, " +
                    " CSVEXPORT.COSTSPECIFICATIONDESCRIPTION, CSVEXPORT.INVOICELINETYPECODE, CSVEXPORT.INVOICELINETYPEDESC, CSVEXPORT.ACTIVITYCODE, CSVEXPORT.ACTIVITYDESC, CSVEXPORT.CODE, CSVEXPORT.SIZEDESCRIPTION, CSVEXPORT.FINISHINGMETHODDESCRIPTION, CSVEXPORT.QUANTITY, " +
                    " CSVEXPORT.REGISTRATIONUNITCODE, CSVEXPORT.PRICE, CSVEXPORT.AMOUNT, CSVEXPORT.DESCRIPTION, CSVEXPORT.TAXPERCENTAGE, " +
                    " CSVEXPORT.DISCOUNTPERCENTAGE, CSVEXPORT.SYSTEMUSER_ID, CSVEXPORT.TIMESTAMP, CSVEXPORT.CSVEXPORTSESSIONNO, CSVEXPORT.ADMINNUMBER, CSVEXPORT.CLIENTNUMBER, " +
                    " CSVEXPORT.CLIENTNAME, CSVEXPORT.CLIENTCATEGORYCODE, CSVEXPORT.CLIENTINVOICECATEGORYCODE, CSVEXPORT.CLIENTREMARK, " +
                    " CSVEXPORT.CLIENTSIGNAL, CSVEXPORT.CLIENTDELIVERYNOTENUMBER, CSVEXPORT.PRICEINBETWEENTABLE, CSVEXPORT.PUBLICSERVICENUMBER, CSVEXPORT.CSVEXPORTTYPE, CSVEXPORT.WEARERNUMBER, " +
                    " CSVEXPORT.WEARERNAME, CSVEXPORT.STARTDATE, CSVEXPORT.ENDDATE, CUSTOMER.CSVFILESEPARATOR " +
                    " from CSVEXPORT CSVEXPORT, CUSTOMER CUSTOMER where CSVEXPORT.BILLTOCUSTOMERNO = " +
                    "CUSTOMER.CUSTOMERNUMBER";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // The sort by customer, invoice and wearer number matches the order used for type-2
            // rows in getCollection; the criteria fragment comes before it.
            sqlStatement = sqlStatement.concat(" order by BILLTOCUSTOMERNO, INVOICENO, WEARERNUMBER");
            stmt = con.prepareStatement(sqlStatement);
            // bind variables
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            long id;
            int index;

            while (rs.next()) {
                //byDefault - ID field is at first position
                index = 1;
                // Columns 1 to 48 are read in the same order as in getCollection; the extra column
                // 49 is the separator.
                id = rs.getLong(index++);
                o = new CSVExport(id);
                o.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
                o.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                o.setCreationTimestamp(rs.getTimestamp(index++));
                o.setExportTimestamp(rs.getTimestamp(index++));
                o.setExported("Y".equals(rs.getString(index++)));
                o.setInvoiceNo(rs.getString(index++));
                o.setBillToCustomerNo(rs.getString(index++)); //way to retrieve csv file separator
                o.setDelToCustomerNo(rs.getString(index++));
                o.setDelToCustomerName(rs.getString(index++));
                o.setYear(rs.getString(index++));
                o.setWeek(rs.getString(index++));
                o.setCostcenterCode(rs.getString(index++));
                o.setCostcenterName(rs.getString(index++));
                o.setCostspecificationCode(rs.getString(index++));
                o.setCostspecificationDescription(rs.getString(index++));
                o.setInvoiceLineTypeCode(rs.getString(index++));
                o.setInvoiceLineTypeDesc(rs.getString(index++));
                o.setActivityCode(rs.getString(index++));
                o.setActivityDesc(rs.getString(index++));
                o.setCode(rs.getString(index++));
                o.setSizeDescription(rs.getString(index++));
                o.setFinishingmethodDescription(rs.getString(index++));
                o.setQuantity(rs.getString(index++));
                o.setRegistrationunitCode(rs.getString(index++));
                o.setPrice(rs.getString(index++));
                o.setAmount(rs.getString(index++));
                o.setDescription(rs.getString(index++));
                o.setTaxpercentage(rs.getString(index++));
                o.setDiscountpercentage(rs.getString(index++));
                o.setSystemUserID(rs.getLong(index++));
                o.setTimestamp(rs.getTimestamp(index++));
                o.setCsvExportSessionNo(rs.getLong(index++));
                o.setAdminNumber(rs.getString(index++));
                o.setClientNumber(rs.getLong(index++));
                o.setClientName(rs.getString(index++));
                o.setClientCategoryCode(rs.getString(index++));
                o.setClientInvoiceCategoryCode(rs.getString(index++));
                o.setClientRemark(rs.getString(index++));
                o.setClientSignal(rs.getString(index++));
                o.setClientDeliveryNoteNumber(rs.getLong(index++));
                o.setPriceInBetweenTable(rs.getLong(index++));
                o.setPublicServiceNumber(rs.getString(index++));
                o.setCsvExportType(rs.getInt(index++));
                o.setWearerNumber(rs.getString(index++));
                o.setWearerName(rs.getString(index++));
                o.setStartDate(rs.getDate(index++));
                o.setEndDate(rs.getDate(index++));
                // Each exported line carries its customer's separator from the join, so one export
                // run can write different customers with different separators.
                o.setCsvFileSeparator(rs.getString(index++));


                // The callback runs inside the result-set loop, so the rows are exported one by
                // one while the cursor stays open.
                exportInvoiceAppendixToCSV.exportToCostsPerWearerCSV(o);
            }
        } catch (SQLException e) {
            // Only SQLException is caught here; any other exception, for example a runtime
            // exception from the export callback, leaves the method after the finally block has
            // closed the result set and statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ignore) {
                ExceptionHandlerServer.handle(ignore);
            }
        }

    }


}
