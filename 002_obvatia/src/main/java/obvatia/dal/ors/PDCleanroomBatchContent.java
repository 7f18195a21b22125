/*
 * Maps rows of CLEANROOMBATCHCONTENT, each linking a cleanroom batch to one scanned unique or
 * ragged item, to CleanroomBatchContent objects and back over JDBC. The constructor builds the
 * insert, update, delete, load and lock statements and stores them in inherited fields.
 * createOrStore and loadInfo bind and read those statements by column position. The other methods
 * run their own queries on the connection from Transaction.getConnection(), which they never
 * close. Reporting methods merge scan counts, counted quantities and clean count deliveries into
 * DTOCleanroomBatchDetails rows, and the update methods move rows between items, batch customers
 * and sterilization runs.
 */
package obvatia.dal.ors;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for CleanroomBatchContent class.
 */

@Repository
public final class PDCleanroomBatchContent extends PersistenceDelegate<CleanroomBatchContent>
        implements IPDCleanroomBatchContent {

    //properties
    private IPDProductListPerCustomer pdProductListPerCustomer;

    /**
     * 
     * constructor
     *  
     */
    public PDCleanroomBatchContent() {
        // The insert lists 13 columns with one placeholder each. createOrStore binds them in this
        // exact order, with the new ID first, so adding or moving a column means changing both
        // places together.
        CREATE = getSQLInsert();

        // The update sets 12 columns and takes the row ID as its 13th and last placeholder. That
        // is why createOrStore binds the ID at the end only when it is not creating.
        STORE = getSQLUpdate();

        // The delete takes a single placeholder, the CLEANROOMBATCHCONTENT_ID of the row to
        // remove.
        REMOVE = getSQLDelete();

        // The single-row select returns the same 13 columns as getSQLSelectAll. loadInfo binds the
        // ID as placeholder 1 and starts reading at column 2.
        LOAD = getSQLSelectOneRecord();

        // Selects SYSTEMUSER_ID and TIMESTAMP with "for update", which locks the row until the
        // current transaction ends.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns the rows matching the criteria as shallow objects: the batch, item, workstation,
     * scans, batch customer and sterilization run hold only their IDs. When the criteria produce
     * no WHERE fragment, every row of the table is returned.
     */
    @Override
    public ArrayList<CleanroomBatchContent> getCollection(SelectionCriteria criteria) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CleanroomBatchContent> result = null;
        try {
            // The base select ends in "where 0=0", so a criteria fragment can always be appended
            // with " AND " without checking whether a WHERE already exists.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(criteria);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            // The statement is prepared only after the criteria text has been appended, because
            // its placeholders must be part of the SQL before variables can be bound.
            stmt = con.prepareStatement(sqlStatement);
            // The base select has no placeholders of its own, so criteria values are bound only
            // when a fragment was added, starting at the first parameter.
            if (sqlWhere != null) {
                doBindVariables(stmt, criteria);
            }
            rs = stmt.executeQuery();
            // getFetchSize is used only as the initial capacity of the list. The list still grows
            // to hold every row the loop reads.
            result = new ArrayList<CleanroomBatchContent>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                // Columns are read strictly in the order written in getSQLSelectAll. A column
                // added there must be read here at the same position, or every later value shifts
                // by one.
                long id = rs.getLong(index++);
                CleanroomBatchContent batchContent = new CleanroomBatchContent(id);
                batchContent.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
                batchContent.setUniqueItem(new UniqueItemNonPool(rs.getLong(index++)));
                batchContent.setScanningWorkstation(new Workstation(rs.getLong(index++)));
                batchContent.setProductWeight(rs.getDouble(index++));
                // getLong returns 0 for SQL NULL, so wasNull decides whether a batch customer
                // exists. Without the check, a missing customer would become
                // CleanroomBatchCustomer(0). The variable holds the batch customer ID despite its
                // name.
                long cleanroomBatchContentId = rs.getLong(index++);
                if (rs.wasNull()) {
                    batchContent.setCleanroomBatchCustomer(null);
                } else {
                    batchContent.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cleanroomBatchContentId));
                }
                // The customer container string is copied as read, so a NULL column gives a null
                // container.
                batchContent.setCustomerContainer(rs.getString(index++));
                // Unlike the outscan that follows, the inscan ID is wrapped without a NULL check,
                // so a NULL column yields a Scan whose ID is 0.
                batchContent.setInscanRecord(new Scan(rs.getLong(index++)));
                // An item that has not been scanned out has a NULL OUTSCANRECORD_ID. The wasNull
                // check turns that into a null reference rather than a Scan with ID 0.
                long outscanRecordId = rs.getLong(index++);
                if (rs.wasNull()) {
                    batchContent.setOutscanRecord(null);
                } else {
                    batchContent.setOutscanRecord(new Scan(outscanRecordId));
                }
                // The id variable is reused for the sterilization run. When the column is NULL the
                // setter is not called at all, so the field keeps the value the
                // CleanroomBatchContent constructor gave it.
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    batchContent.setSterilizationRun(new SterilizationRun(id));
                }
                // A NULL required sterilization date is stored as null. Otherwise the
                // java.sql.Date is kept as returned by the driver.
                Date sterilizationDate = rs.getDate(index++);
                if (rs.wasNull()) {
                    batchContent.setRequiredSterilizationDate(null);
                } else {
                    batchContent.setRequiredSterilizationDate(sterilizationDate);
                }
                // The last two columns are the audit fields: the user who last wrote the row and
                // the time of that write.
                batchContent.setSystemUserID(rs.getLong(index++));
                batchContent.setTimestamp(rs.getTimestamp(index++));
                result.add(batchContent);
            }
        } catch (Exception e) {
            // Any failure, including an error while mapping a row, goes to
            // ExceptionHandlerServer.handle. If that returns without throwing, the method returns
            // null when the failure came before the list was created, or the rows read so far
            // otherwise.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Only the result set and statement are closed. The connection belongs to the
                // surrounding transaction and is left open for later calls.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    /**
     * Loads batch content rows as rich objects for display. Each unique item carries its primary
     * ID, customer name, wearer name, and product, size and finishing method codes with
     * descriptions in the session language. Each workstation carries its code.
     */
    @Override
    public ArrayList<CleanroomBatchContent> getCollectionForTreatmentBatchContent(SelectionCriteria criteria)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CleanroomBatchContent> result = null;
        // The session language ID is written into the description subselects as a literal, so
        // those subselects add no placeholders of their own.
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // The numbered trailing comments give the read order used by the loop below. The chain
            // from uniqueitemnonpool to wearer is outer-joined only when ui.poolitem equals the
            // first placeholder. For other items the wearer columns are NULL. Customer and
            // finishing method are outer-joined too, while workstation, product and size are inner
            // joins, so a row missing any of those is left out.
            String sqlStatement = new StringBuilder(" select cbc.cleanroombatchcontent_id, \n") //1
                    .append("       cbc.cleanroombatch_id,\n") //2
                    .append("       cbc.uniqueitem_id,\n") //3
                    .append("       ui.primaryid,\n") //4
                    .append("       c.customer_id,\n") //5
                    .append("       c.name,\n") //6
                    .append("       we.weareremployment_id,\n") //7
                    .append("       w.fullname,\n") //8
                    .append("      p.product_id,\n") //9
                    .append("      p.code,\n") // 10
                    .append(PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))// 11
                    .append(", ")
                    .append("      sd.sizedefinition_id,\n") //12
                    .append("      sd.code,\n") //13
                    .append(PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION",
                            String.valueOf(languageID)))// 14
                    .append(", ")
                    .append("      fm.finishingmethod_id,\n") //15
                    .append("      fm.code,\n") //16
                    .append(PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                            String.valueOf(languageID)))// 17
                    .append(", ")
                    .append("       cbc.scanningworkstation_id,\n") //18
                    .append("       ws.code,\n") //19
                    .append("       cbc.sterilizationrun_id,\n") //20
                    .append("       cbc.systemuser_id,\n") //21
                    .append("       cbc.timestamp\n") //22
                    .append("  from cleanroombatchcontent cbc, \n")
                    .append("       uniqueitem ui\n")
                    .append("          left outer join uniqueitemnonpool uinp\n")
                    .append("               left outer join weareremployment we \n")
                    .append("                    left outer join wearer w on w.wearer_id = we.wearer_id\n")
                    .append("               on we.weareremployment_id = uinp.weareremployment_id\n")
                    .append("          on uinp.uniqueitem_id = ui.uniqueitem_id and ui.poolitem = ?\n")
                    .append("          left outer join customer c on c.customer_id = ui.relatedcustomer_id\n")
                    .append("          left outer join finishingmethod fm on fm.finishingmethod_id = ui.finishingmethod_id, \n")
                    .append("       workstation ws, \n").append("       product p, \n")
                    .append("       sizedefinition sd\n").append(" where cbc.uniqueitem_id = ui.uniqueitem_id\n")
                    .append(" and cbc.scanningworkstation_id = ws.workstation_id\n")
                    .append(" and ui.product_id = p.product_id\n")
                    .append(" and ui.sizedefinition_id = sd.sizedefinition_id\n").toString();
            // Criteria are appended with AND after the fixed join conditions, so the base query is
            // always restricted to rows whose item, workstation, product and size resolve.
            String sqlWhere = getSQLWhere(criteria);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            stmt = con.prepareStatement(sqlStatement);
            // Placeholder 1 is the poolitem value in the outer-join condition and is fixed at 2
            // here.
            stmt.setInt(1, 2);
            if (sqlWhere != null) {
                // Criteria binding starts at index 2 because placeholder 1 is already taken by the
                // poolitem value.
                doBindVariables(2, stmt, criteria);
            }
            rs = stmt.executeQuery();
            result = new ArrayList<CleanroomBatchContent>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                CleanroomBatchContent batchContent = new CleanroomBatchContent(id);
                batchContent.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
                // Every item is built as UniqueItemNonPool, whatever its poolitem value. For rows
                // outside the poolitem join, the wearer data simply comes back empty.
                UniqueItem ui = new UniqueItemNonPool(rs.getLong(index++));
                ui.setPrimaryID(rs.getString(index++));
                // The Customer and WearerEmploymentLink objects are created even when their outer
                // joins found nothing. In that case the ID reads as 0 through getLong and the name
                // as null.
                ui.setRelatedCustomer(new Customer(rs.getLong(index++)));
                ui.getRelatedCustomer().setName(rs.getString(index++));
                ui.setLastWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(index++)));
                ui.getLastWearerEmploymentLink().setWearerName(rs.getString(index++));
                // Product and size definition come from inner joins, so their IDs are always
                // present. Their descriptions come from the language subselects and can be null
                // when no text exists for the language.
                ui.setProduct(new Product(rs.getLong(index++)));
                ui.getProduct().setCode(rs.getString(index++));
                ui.getProduct().setDescription(rs.getString(index++));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                ui.getSizeDefinition().setCode(rs.getString(index++));
                ui.getSizeDefinition().setDescription(rs.getString(index++));
                // When the finishing method ID is NULL, its code and description columns are
                // skipped. For example, the ID is column 15, so the index is 16 after the read.
                // The += 2 moves it to 18, the workstation ID, which keeps every later read
                // aligned.
                long fmId = rs.getLong(index++);
                if (!rs.wasNull()) {
                    ui.setFinishingMethod(new FinishingMethod(fmId));
                    ui.getFinishingMethod().setCode(rs.getString(index++));
                    ui.getFinishingMethod().setDescription(rs.getString(index++));
                } else {
                    index += 2;// skip fm code and descr
                }
                batchContent.setUniqueItem(ui);
                batchContent.setScanningWorkstation(new Workstation(rs.getLong(index++)));
                batchContent.getScanningWorkstation().setCode(rs.getString(index++));
                // A NULL sterilization run is replaced by SterilizationRun(-1L) rather than null,
                // so callers always get an object, and an ID of -1 marks that no run is assigned.
                long srid = rs.getLong(index++);
                if (!rs.wasNull()) {
                    batchContent.setSterilizationRun(new SterilizationRun(srid));
                } else {
                    batchContent.setSterilizationRun(new SterilizationRun(-1L));
                }

                // The audit user and timestamp are the last two columns, 21 and 22, of the
                // numbered select list.
                batchContent.setSystemUserID(rs.getLong(index++));
                batchContent.setTimestamp(rs.getTimestamp(index++));
                result.add(batchContent);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    /**
     * Loads object info by passed select prepared statement.
     * <p>
     * It is database dependent code.
     * <p>
     * The loaded information fills passed object.
     * 
     * @param stmt select prepared statement
     * @param batchContent the object to load data to
     * @throws Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CleanroomBatchContent batchContent) throws Exception {
        // Binds the ID already held by the object and fills the remaining fields from the single
        // matching row. A missing row raises an SQLException carrying NO_DATA_FOUND, so callers
        // can tell "not found" apart from other errors.
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong(1, batchContent.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Reading starts at column 2 because column 1 is the ID, which the object already
            // holds.
            index = 2;
            batchContent.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
            batchContent.setUniqueItem(new UniqueItemNonPool(rs.getLong(index++)));
            batchContent.setScanningWorkstation(new Workstation(rs.getLong(index++)));
            batchContent.setProductWeight(rs.getDouble(index++));
            // As in getCollection, wasNull separates a missing batch customer from a real ID,
            // because getLong returns 0 for NULL.
            long cleanroomBatchCustomerId = rs.getLong(index++);
            if (rs.wasNull()) {
                batchContent.setCleanroomBatchCustomer(null);
            } else {
                batchContent.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cleanroomBatchCustomerId));
            }
            batchContent.setCustomerContainer(rs.getString(index++));
            // The inscan record is wrapped without a NULL check, so a NULL column gives Scan(0).
            // The outscan below is checked.
            batchContent.setInscanRecord(new Scan(rs.getLong(index++)));
            long outscanRecordId = rs.getLong(index++);
            if (rs.wasNull()) {
                batchContent.setOutscanRecord(null);
            } else {
                batchContent.setOutscanRecord(new Scan(outscanRecordId));
            }
            // Unlike getCollection, a NULL sterilization run is set explicitly to null, so
            // reloading an existing object clears a run that was removed in the database.
            long id = rs.getLong(index++);
            if (rs.wasNull()) {
                batchContent.setSterilizationRun(null);
            } else {
                batchContent.setSterilizationRun(new SterilizationRun(id));
            }
            Date sterilizationDate = rs.getDate(index++);
            if (rs.wasNull()) {
                batchContent.setRequiredSterilizationDate(null);
            } else {
                batchContent.setRequiredSterilizationDate(sterilizationDate);
            }
            // The audit user and timestamp are read so the caller can compare them with the values
            // returned by the lock statement.
            batchContent.setSystemUserID(rs.getLong(index++));
            batchContent.setTimestamp(rs.getTimestamp(index++));
        } finally {
            // Only the result set is closed here. The prepared statement is passed in, so whoever
            // prepared it must close it.
            DbUtils.close(rs);
        }
    }

    /**
     * Loads the full unique item referenced by the content through genericLoadInfo, filling the
     * object that getUniqueItem returns. The content must already reference an item, because its
     * reference is passed on unchecked.
     */
    @Override
    public void loadDetails(CleanroomBatchContent batchContent) throws ServerArchipelException {
        genericLoadInfo(batchContent.getUniqueItem(), UniqueItem.class);

    }

    /**
     * Inserts or updates information for passed CleanroomBatchContent object to db.
     * <p>
     * If returned value is greater then zero then information has been inserted. If it is zero information has been updated.
     * 
     * @return ID of the record inserted for INSERT operation, zero value for UPDATE operation
     * @param stmt insert prepared statement
     * @param batchContent the object to store
     * @param sysUserID ID of the system user who modifies data
     * @param createOperation flag which specifies whether it is create or update operation
     * @exception if an error happens during the call
     * @see java.sql.SQLException
     * @see java.sql.PreparedStatement
     */
    public long createOrStore(PreparedStatement stmt, CleanroomBatchContent batchContent, long sysUserID,
            boolean createOperation) throws Exception {
        // Insert and update share one binding sequence. Creating binds the new ID at placeholder 1
        // and the 12 data values at 2 to 13. Updating binds the data at 1 to 12 and the ID at 13.
        // The return value is the new ID, or 0 for an update.
        long id = 0;
        int index = 1;
        if (createOperation) {
            try {
                // The ID comes from getTableNextID. Any failure there is replaced by an
                // SQLException with a localized message, and the original exception is not
                // attached as its cause.
                id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCONTENT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The ID is set on the object before the insert runs, so the object carries the new ID
            // even if executeUpdate later fails.
            batchContent.setID(id);
            stmt.setLong(index++, batchContent.getID());
        }
        // Batch, unique item and workstation are read without null checks, so each must be set. A
        // null one raises a NullPointerException before anything is written.
        stmt.setLong(index++, batchContent.getCleanroomBatch().getID());
        stmt.setLong(index++, batchContent.getUniqueItem().getID());
        stmt.setLong(index++, batchContent.getScanningWorkstation().getID());
        // Product weight is a primitive double and is always written, with 0.0 when it was never
        // set.
        stmt.setDouble(index++, batchContent.getProductWeight());
        // Each optional reference is written as SQL NULL with the matching JDBC type when absent,
        // so the column stays empty instead of holding 0 or an empty string.
        if (batchContent.getCleanroomBatchCustomer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, batchContent.getCleanroomBatchCustomer().getID());
        }
        if (batchContent.getCustomerContainer() == null) {
            stmt.setNull(index++, Types.VARCHAR);
        } else {
            stmt.setString(index++, batchContent.getCustomerContainer());
        }
        if (batchContent.getInscanRecord() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, batchContent.getInscanRecord().getID());
        }
        if (batchContent.getOutscanRecord() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, batchContent.getOutscanRecord().getID());
        }
        if (batchContent.getSterilizationRun() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, batchContent.getSterilizationRun().getID());
        }
        // A null required sterilization date is stored as a typed DATE NULL. Otherwise the
        // java.sql.Date is written as is.
        if (batchContent.getRequiredSterilizationDate() == null) {
            stmt.setNull(index++, Types.DATE);
        } else {
            stmt.setDate(index++, batchContent.getRequiredSterilizationDate());
        }
        // The audit fields always come from the sysUserID argument and the current server time,
        // never from the object. Any timestamp already on the object is overwritten in the
        // database.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        // On update, the WHERE placeholder comes last. Here it is the 13th, after the 12 SET
        // values.
        if (!createOperation) {
            stmt.setLong(index++, batchContent.getID());
        }
        // rows is the number of rows affected by the insert or update.
        int rows = stmt.executeUpdate();
        // An update that matches no row raises NO_DATA_FOUND. The row count of an insert is not
        // checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // The return value is 0 for an update because id is assigned only in the create branch.
        return id;
    }

    /**
     * Inserts information for passed CleanroomBatchContent object to db.
     * <p>
     * Returned value is an ID of the record inserted.
     * 
     * @return ID of the record inserted
     * @param stmt insert prepared statement
     * @param batchContent the object to store
     * @param sysUserID ID of the system user who modifies data
     * @exception if an error happens during the call
     * @see java.sql.SQLException
     * @see java.sql.PreparedStatement
     */
    @Override
    public long create(PreparedStatement stmt, CleanroomBatchContent batchContent, long sysUserID) throws Exception {
        // Delegates with createOperation true, so a new ID is fetched, set on the object and
        // returned.
        return createOrStore(stmt, batchContent, sysUserID, true);
    }

    /**
     * Stores information for passed CleanroomBatchContent object to db.
     * 
     * @param stmt update prepared statement
     * @param batchContent the object to store
     * @param sysUserID ID of the system user who modifies data
     * @exception if an error happens during the call
     * @see java.sql.SQLException
     * @see java.sql.PreparedStatement
     */
    @Override
    public void store(PreparedStatement stmt, CleanroomBatchContent batchContent, long sysUserID) throws Exception {
        // Delegates with createOperation false. The 0 returned by createOrStore is discarded.
        createOrStore(stmt, batchContent, sysUserID, false);
    }

    @Override
    public int countBatchContent(CleanroomBatch batch) throws ServerArchipelException {
        // Counts every content row of the batch, both unique and ragged items, whether or not they
        // have been scanned out.
        String sql = "SELECT COUNT(*) FROM CLEANROOMBATCHCONTENT CBC WHERE CBC.CLEANROOMBATCH_ID = ?";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, batch.getID());
            rs = stmt.executeQuery();
            // An aggregate COUNT without GROUP BY always returns exactly one row, so this branch
            // is only a guard.
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (SQLException e) {
            // After an SQL error is passed to the handler, 0 is returned, so if the handler does
            // not throw, a failed query looks the same as an empty batch.
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * @param cbc
     * @return flags associated with the UniqueItem referred by passed cleanroom batch content
     * @throws SQLException
     */
    @Override
    public List<Flag> getFlagsForCleanroomBatchContent(CleanroomBatchContent cbc) throws SQLException {
        // The list starts empty and is returned empty when the item has no flags. SQL errors are
        // not caught here and propagate to the caller after the resources are closed.
        List<Flag> flags = new ArrayList<Flag>();

        // The flags are reached through the content row's unique item. A content row whose
        // UNIQUEITEM_ID is NULL, such as one holding a ragged item, has no flags.
        String sql = "SELECT F.FLAG_ID, F.CODE\n" + "  FROM UNIQUEITEMFLAG UIF, UNIQUEITEM UI, FLAG F, "
                + "CLEANROOMBATCHCONTENT CBC\n" + " WHERE UIF.Uniqueitem_Id = UI.UNIQUEITEM_ID\n"
                + "   AND F.FLAG_ID = UIF.FLAG_ID\n" + "   AND CBC.Uniqueitem_Id = UI.Uniqueitem_Id\n"
                + "   AND CBC.CLEANROOMBATCHCONTENT_ID = ?";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A new Flag is created for every row. The variable is only reused as a holder between
        // iterations.
        Flag flag = null;

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, cbc.getID());

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each Flag carries only its ID and code. Other flag fields stay at their
                // defaults.
                flag = new Flag(rs.getLong(1));
                flag.setCode(rs.getString(2));
                flags.add(flag);
            }
            // Returns from inside try so the finally block still closes the result set and
            // statement.
            return flags;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps the three filterable property names to their columns. The comparison is exact and
        // case-sensitive. A null property causes a NullPointerException, and any other name raises
        // IllegalArgumentException.
        if (property.equals("CLEANROOMBATCH")) {
            return "CLEANROOMBATCH_ID";
        }
        if (property.equals("UNIQUEITEM")) {
            return "UNIQUEITEM_ID";
        }
        if (property.equals("CLEANROOMBATCHCUSTOMER")) {
            return "CLEANROOMBATCHCUSTOMER_ID";
        }
        // The message includes the rejected name, which makes a misspelled criteria property easy
        // to spot.
        throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
    }

    /**
     * Returns fragment of SQL select all statement for CleanroomBatchContent class.
     * 
     * @return fragment of SQL select all statement for CleanroomBatchContent class
     */
    private static String getSQLSelectAll() {
        // The 13 columns are in the order getCollection reads them. The closing "where 0=0" lets
        // the criteria clause always be attached with AND.
        return new StringBuilder(" select CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID,").append(
                " UNIQUEITEM_ID, SCANNINGWORKSTATION_ID, ").append(" PRODUCTWEIGHT, CLEANROOMBATCHCUSTOMER_ID,").append(
                " CUSTOMERCONTAINER, INSCANRECORD_ID, OUTSCANRECORD_ID,").append(
                " STERILIZATIONRUN_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP ").append(
                " from CLEANROOMBATCHCONTENT ").append(" where 0=0").toString();
    }

    /**
     * Returns fragment of SQL select one record statement for CleanroomBatchContent class.
     * 
     * @return fragment of SQL select one record statement for CleanroomBatchContent class
     */
    private static String getSQLSelectOneRecord() {
        // The column list matches getSQLSelectAll, so loadInfo and getCollection read the same
        // positions. Only the WHERE clause differs: it takes the ID placeholder.
        return new StringBuilder(" select CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID,").append(
                " UNIQUEITEM_ID, SCANNINGWORKSTATION_ID,").append(" PRODUCTWEIGHT, CLEANROOMBATCHCUSTOMER_ID,").append(
                " CUSTOMERCONTAINER, INSCANRECORD_ID, OUTSCANRECORD_ID,").append(
                " STERILIZATIONRUN_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP ").append(
                " from CLEANROOMBATCHCONTENT ").append(" where CLEANROOMBATCHCONTENT_ID = ? ").toString();
    }

    /**
     * Returns fragment of SQL insert statement for CleanroomBatchContent class.
     * 
     * @return fragment of SQL insert statement for CleanroomBatchContent class
     */
    private static String getSQLInsert() {
        // getParams(13) must supply one placeholder per listed column. Changing the column list
        // means changing this count and the binding in createOrStore together.
        return new StringBuilder(" insert into CLEANROOMBATCHCONTENT ").append(" (CLEANROOMBATCHCONTENT_ID,").append(
                " CLEANROOMBATCH_ID, UNIQUEITEM_ID,").append(" SCANNINGWORKSTATION_ID, PRODUCTWEIGHT,").append(
                " CLEANROOMBATCHCUSTOMER_ID, CUSTOMERCONTAINER, INSCANRECORD_ID,").append(
                " OUTSCANRECORD_ID, ").append(
                " STERILIZATIONRUN_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP )").append(" values ( ")
                .append(getParams(13)).append(" )").toString();
    }

    /**
     * Returns fragment of SQL update statement for CleanroomBatchContent class.
     * 
     * @return fragment of SQL update statement for CleanroomBatchContent class
     */
    private static String getSQLUpdate() {
        // The 12 SET placeholders follow the same column order as the insert, minus the ID. The ID
        // is bound last for the WHERE clause.
        return new StringBuilder(" update CLEANROOMBATCHCONTENT ").append(" set ").append(
                " CLEANROOMBATCH_ID = ?, UNIQUEITEM_ID = ?,").append(" SCANNINGWORKSTATION_ID = ?, PRODUCTWEIGHT = ?,")
                .append(" CLEANROOMBATCHCUSTOMER_ID = ?, CUSTOMERCONTAINER = ?, INSCANRECORD_ID = ?,").append(
                        " OUTSCANRECORD_ID = ?, STERILIZATIONRUN_ID = ?, REQUIREDSTERILIZATIONDATE = ?,").append(
                        " SYSTEMUSER_ID = ?, TIMESTAMP = ? ").append(" where CLEANROOMBATCHCONTENT_ID = ? ").toString();
    }

    /**
     * Returns fragment of SQL delete statement for CleanroomBatchContent class.
     * 
     * @return fragment of SQL delete statement for CleanroomBatchContent class
     */
    private static String getSQLDelete() {
        // Deletes by primary key, so at most one row is removed per execution.
        return new StringBuilder(" delete from CLEANROOMBATCHCONTENT").append(
                " where CLEANROOMBATCHCONTENT_ID = ? ").toString();
    }

    /*
     * select Systemuser_Id, Timestamp statement from CLEANROOMBATCHCONTENT for update
     */
    private static String getLockAndGetUpdateInfo() {
        // Returns the audit fields and locks the row with "for update", so no other transaction
        // can change it before the current one commits or rolls back.
        return new StringBuilder(" select SYSTEMUSER_ID, TIMESTAMP").append(" from CLEANROOMBATCHCONTENT").append(
                " where CLEANROOMBATCHCONTENT_ID = ?").append(" for update ").toString();
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#getCleanroomBatchSummary(long)
     */
    @Override
    public List<DTOCleanroomBatchDetails> getCleanroomBatchSummary(long cleanroomBatchID) throws ServerArchipelException {
        // Produces one summary row per customer, department, distribution point, delivery date,
        // parent product and finishing method of the batch. Each row holds counted-in,
        // counted-out, scanned-in and scanned-out quantities, then gets delivery-date totals
        // across batches from setTotalForDeliveryDate.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCleanroomBatchDetails> result = null;
        try {
            // Five UNION branches each fill one quantity and put 0 in the others, and the outer
            // GROUP BY adds them up. Branch 1 takes clean count deliveries matching counted
            // content. Branch 2 takes deliveries for the batch's customers directly. Branch 3 sums
            // counted quantities, branch 4 counts inscanned rows, and branch 5 counts outscanned
            // rows. UNION drops identical rows, so a delivery found by both branch 1 and branch 2
            // counts once, and ccdrow keeps different deliveries with equal quantities apart.
            String sqlStatement = "select products.customerid,\n"
                    + "       products.customerno,\n"
                    + "       products.customername,\n"
                    + "       products.departid,\n"
                    + "       products.departnumber,\n"
                    + "       products.departdescr,\n"
                    + "       products.distrpointid,\n"
                    + "       products.distrpointnumber,\n"
                    + "       products.distrpointdesc,\n"
                    + "       products.deldate,\n"
                    + "       products.parentid,\n"
                    + "       products.parentprodcode,\n"
                    + "       products.parentproddesc,\n"
                    + "       products.finishmethid,\n"
                    + "       products.finishmethcode,\n"
                    + "       products.finishmethdesc,\n"
                    + "       sum(products.countin),\n"
                    + "       sum(products.COUNTOUT),\n"
                    + "       sum(scanin),\n"
                    + "       sum(scanout)\n"
                    + "  from (select CUSTL.CUSTOMER_ID           customerid,\n"
                    + "               CUSTL.CUSTOMERNUMBER customerno,\n"
                    + "               CUSTL.NAME customername,\n"
                    + "                D.DEPARTMENT_ID departid,\n"
                    + "               D.DEPARTMENTNUMBER departnumber,\n"
                    + "               D.DESCRIPTION departdescr,\n"
                    + "               DPL.DISTRIBUTIONPOINT_ID    distrpointid,\n"
                    + "               DPL.DISTRIBUTIONPOINTNUMBER distrpointnumber,\n"
                    + "               DPL.DESCRIPTION distrpointdesc,\n"
                    + "               CRBCUST.DELIVERYDATE        deldate,\n"
                    + "               P.PARENTPRODUCT_ID PARENTID,\n"
                    + "               PP.CODE parentprodcode,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from PRODUCT_DESC\n"
                    + "                 where PRODUCT_DESC.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "                   and LANGUAGE_ID = ?)  parentproddesc,\n"
                    + "               \n"
                    + "               FM.FINISHINGMETHOD_ID finishmethid,\n"
                    + "               FM.CODE finishmethcode,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from FINISHINGMETHOD_DESC\n"
                    + "                 where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n"
                    + "                       FM.FINISHINGMETHOD_ID\n"
                    + "                   and LANGUAGE_ID = ?) finishmethdesc,\n"
                    + "              \n"
                    + "               0 countin,\n"
                    + "               CCD.QUANTITY COUNTOUT,\n"
                    + "               0 scanin,\n"
                    + "               0 scanout,\n"
                    + "               CCD.CLEANCOUNTDELIVERY_ID ccdrow\n"
                    + "          from CLEANROOMBATCHCOUNTCONTENT CBCONT\n"
                    + "          join CLEANROOMBATCHCUSTOMER CRBCUST\n"
                    + "            on CBCONT.CLEANROOMBATCHCUSTOMER_ID =\n"
                    + "               CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n"
                    + "          join DISTRIBUTIONPOINT_LINK DPL\n"
                    + "            on CRBCUST.DISTRIBUTIONPOINT_LINK_ID =\n"
                    + "               DPL.DISTRIBUTIONPOINT_LINK_ID\n"
                    + "          join DEPARTMENT_LINK D\n"
                    + "            on DPL.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\n"
                    + "          join CUSTOMER_LINK CUSTL\n"
                    + "            on D.CUSTOMER_LINK_ID = CUSTL.CUSTOMER_LINK_ID\n"
                    + "          join PRODUCT P\n"
                    + "            on CBCONT.PRODUCT_LINK_ID = P.PRODUCT_ID\n"
                    + "          join PRODUCT PP\n"
                    + "            on PP.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "        \n"
                    + "          join FINISHINGMETHOD FM\n"
                    + "            on FM.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID\n"
                    + "          join CLEANCOUNTDELIVERY CCD\n"
                    + "            on CCD.DISTRIBUTIONPOINT_ID = DPL.DISTRIBUTIONPOINT_ID\n"
                    + "           and CCD.DELIVERYDATE = CRBCUST.DELIVERYDATE\n"
                    + "           and CCD.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "           and CCD.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID\n"
                    + "         where CRBCUST.CLEANROOMBATCH_ID = ?\n"
                    + "           and CCD.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID\n"
                    + "         group by CUSTL.CUSTOMER_ID,\n"
                    + "                  CUSTL.CUSTOMERNUMBER,\n"
                    + "                  CUSTL.NAME,\n"
                    + "                  DPL.DISTRIBUTIONPOINT_ID,\n"
                    + "                  DPL.DISTRIBUTIONPOINTNUMBER,\n"
                    + "                  DPL.DESCRIPTION,\n"
                    + "                  CRBCUST.DELIVERYDATE,\n"
                    + "                  PP.CODE,\n"
                    + "                  P.PARENTPRODUCT_ID,\n"
                    + "                  FM.CODE,\n"
                    + "                  FM.FINISHINGMETHOD_ID,\n"
                    + "                  D.DEPARTMENT_ID,\n"
                    + "                  D.DEPARTMENTNUMBER,\n"
                    + "                  D.DESCRIPTION,\n"
                    + "                  CCD.QUANTITY,\n"
                    + "                  CCD.CLEANCOUNTDELIVERY_ID\n"
                    + "        union\n"
                    + "        select CUSTL.CUSTOMER_ID customer1,\n"
                    + "               CUSTL.CUSTOMERNUMBER,\n"
                    + "               CUSTL.NAME,\n"
                    + "                DEPL.DEPARTMENT_ID,\n"
                    + "               DEPL.DEPARTMENTNUMBER,\n"
                    + "               DEPL.DESCRIPTION,\n"
                    + "               DPL.DISTRIBUTIONPOINT_ID,\n"
                    + "               DPL.DISTRIBUTIONPOINTNUMBER,\n"
                    + "               DPL.DESCRIPTION,\n"
                    + "               CRBCUST.DELIVERYDATE,\n"
                    + "               P.PARENTPRODUCT_ID PARENTID,\n"
                    + "               PP.CODE,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from PRODUCT_DESC\n"
                    + "                 where PRODUCT_DESC.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "                   and LANGUAGE_ID = ?),\n"
                    + "               FM.FINISHINGMETHOD_ID,\n"
                    + "               FM.CODE,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from FINISHINGMETHOD_DESC\n"
                    + "                 where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n"
                    + "                       FM.FINISHINGMETHOD_ID\n"
                    + "                   and LANGUAGE_ID = ?),\n"
                    + "              \n"
                    + "               0 countin,\n"
                    + "               CCD.QUANTITY COUNTOUT,\n"
                    + "               0 scanin,\n"
                    + "               0 scanout,\n"
                    + "               CCD.CLEANCOUNTDELIVERY_ID ccdrow\n"
                    + "          from CLEANCOUNTDELIVERY     CCD,\n"
                    + "               DISTRIBUTIONPOINT_LINK DPL,\n"
                    + "               PRODUCT                P,\n"
                    + "               SIZEDEFINITION         SD,\n"
                    + "               FINISHINGMETHOD        FM,\n"
                    + "               CUSTOMER_LINK          CUSTL,\n"
                    + "               DEPARTMENT_LINK        DEPL,\n"
                    + "               CLEANROOMBATCHCUSTOMER CRBCUST,\n"
                    + "               PRODUCT                PP\n"
                    + "         where CCD.CLEANROOMBATCH_ID = ?\n"
                    + "           and CCD.DISTRIBUTIONPOINT_ID = DPL.DISTRIBUTIONPOINT_ID\n"
                    + "           and CCD.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "           and CCD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
                    + "           and DPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_LINK_ID\n"
                    + "           and DEPL.CUSTOMER_LINK_ID = CUSTL.CUSTOMER_LINK_ID\n"
                    + "           and CRBCUST.CLEANROOMBATCH_ID = CCD.CLEANROOMBATCH_ID\n"
                    + "           and CRBCUST.DISTRIBUTIONPOINT_LINK_ID =\n"
                    + "               DPL.DISTRIBUTIONPOINT_LINK_ID\n"
                    + "           and CRBCUST.DELIVERYDATE = CCD.DELIVERYDATE\n"
                    + "           and PP.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "           and CCD.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID\n"
                    + "         group by CUSTL.CUSTOMER_ID,\n"
                    + "                  CUSTL.CUSTOMERNUMBER,\n"
                    + "                  CUSTL.NAME,\n"
                    + "                  DPL.DISTRIBUTIONPOINT_ID,\n"
                    + "                  DPL.DISTRIBUTIONPOINTNUMBER,\n"
                    + "                  DPL.DESCRIPTION,\n"
                    + "                  CRBCUST.DELIVERYDATE,\n"
                    + "                  PP.CODE,\n"
                    + "                  P.PARENTPRODUCT_ID,\n"
                    + "                  FM.CODE,\n"
                    + "                  FM.FINISHINGMETHOD_ID,\n"
                    + "                  DEPL.DEPARTMENT_ID,\n"
                    + "                  DEPL.DEPARTMENTNUMBER,\n"
                    + "                  DEPL.DESCRIPTION,\n"
                    + "                  CCD.QUANTITY,\n"
                    + "                  CCD.CLEANCOUNTDELIVERY_ID\n"
                    + "        \n"
                    + "        union\n"
                    + "        \n"
                    + "        select CUSTL.CUSTOMER_ID customer1,\n"
                    + "               CUSTL.CUSTOMERNUMBER,\n"
                    + "               CUSTL.NAME,\n"
                    + "                D.DEPARTMENT_ID,\n"
                    + "               D.DEPARTMENTNUMBER,\n"
                    + "               D.DESCRIPTION,\n"
                    + "               DPL.DISTRIBUTIONPOINT_ID,\n"
                    + "               DPL.DISTRIBUTIONPOINTNUMBER,\n"
                    + "               DPL.DESCRIPTION,\n"
                    + "               CRBCUST.DELIVERYDATE,\n"
                    + "               P.PARENTPRODUCT_ID PARENTID,\n"
                    + "               PP.CODE,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from PRODUCT_DESC\n"
                    + "                 where PRODUCT_DESC.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "                   and LANGUAGE_ID = ?),\n"
                    + "               FM.FINISHINGMETHOD_ID,\n"
                    + "               FM.CODE,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from FINISHINGMETHOD_DESC\n"
                    + "                 where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n"
                    + "                       FM.FINISHINGMETHOD_ID\n"
                    + "                   and LANGUAGE_ID = ?),\n"
                    + "              \n"
                    + "               \n"
                    + "               sum(CBCONT.QUANTITY) as COUNTIN,\n"
                    + "               0 as COUNTOUT,\n"
                    + "               0 scanin,\n"
                    + "               0 scanout,\n"
                    + "               null ccdrow\n"
                    + "          from CLEANROOMBATCHCOUNTCONTENT CBCONT\n"
                    + "          join CLEANROOMBATCHCUSTOMER CRBCUST\n"
                    + "            on CBCONT.CLEANROOMBATCHCUSTOMER_ID =\n"
                    + "               CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n"
                    + "          join DISTRIBUTIONPOINT_LINK DPL\n"
                    + "            on CRBCUST.DISTRIBUTIONPOINT_LINK_ID =\n"
                    + "               DPL.DISTRIBUTIONPOINT_LINK_ID\n"
                    + "          join DEPARTMENT_LINK D\n"
                    + "            on DPL.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\n"
                    + "          join CUSTOMER_LINK CUSTL\n"
                    + "            on D.CUSTOMER_LINK_ID = CUSTL.CUSTOMER_LINK_ID\n"
                    + "          join PRODUCT P\n"
                    + "            on CBCONT.PRODUCT_LINK_ID = P.PRODUCT_ID\n"
                    + "          join PRODUCT PP\n"
                    + "            on PP.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "        \n"
                    + "          join FINISHINGMETHOD FM\n"
                    + "            on FM.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID\n"
                    + "         where CRBCUST.CLEANROOMBATCH_ID = ?\n"
                    + "         group by CUSTL.CUSTOMER_ID,\n"
                    + "                  CUSTL.CUSTOMERNUMBER,\n"
                    + "                  CUSTL.NAME,\n"
                    + "                  DPL.DISTRIBUTIONPOINT_ID,\n"
                    + "                  DPL.DISTRIBUTIONPOINTNUMBER,\n"
                    + "                  DPL.DESCRIPTION,\n"
                    + "                  CRBCUST.DELIVERYDATE,\n"
                    + "                  PP.CODE,\n"
                    + "                  P.PARENTPRODUCT_ID,\n"
                    + "                  FM.CODE,\n"
                    + "                  FM.FINISHINGMETHOD_ID,\n"
                    + "                  D.DEPARTMENT_ID,\n"
                    + "                  D.DEPARTMENTNUMBER,\n"
                    + "                  D.DESCRIPTION\n"
                    + "        \n"
                    + "        union\n"
                    + "        select CUSTL.CUSTOMER_ID customer1,\n"
                    + "               CUSTL.CUSTOMERNUMBER,\n"
                    + "               CUSTL.NAME,\n"
                    + "                DEPL.DEPARTMENT_ID,\n"
                    + "               DEPL.DEPARTMENTNUMBER,\n"
                    + "               DEPL.DESCRIPTION,\n"
                    + "               DPL.DISTRIBUTIONPOINT_ID,\n"
                    + "               DPL.DISTRIBUTIONPOINTNUMBER,\n"
                    + "               DPL.DESCRIPTION,\n"
                    + "               CRBCUST.DELIVERYDATE,\n"
                    + "               P.PARENTPRODUCT_ID PARENTID,\n"
                    + "               PP.CODE,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from PRODUCT_DESC\n"
                    + "                 where PRODUCT_DESC.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "                   and LANGUAGE_ID = ?),\n"
                    + "               FM.FINISHINGMETHOD_ID,\n"
                    + "               FM.CODE,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from FINISHINGMETHOD_DESC\n"
                    + "                 where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n"
                    + "                       FM.FINISHINGMETHOD_ID\n"
                    + "                   and LANGUAGE_ID = ?),\n"
                    + "              \n"
                    + "               0  countin,\n"
                    + "               0  COUNTOUT,\n"
                    + "               count(1)  scanin,\n"
                    + "               0  scanout,\n"
                    + "               null ccdrow\n"
                    + "          from CLEANROOMBATCHCONTENT CRBCONT\n"
                    + "          left outer join UNIQUEITEM UI\n"
                    + "            on CRBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
                    + "          left outer join RAGGEDITEM RI\n"
                    + "            on CRBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID\n"
                    + "          join CLEANROOMBATCHCUSTOMER CRBCUST\n"
                    + "            on CRBCONT.CLEANROOMBATCHCUSTOMER_ID =\n"
                    + "               CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n"
                    + "          join DISTRIBUTIONPOINT_LINK DPL\n"
                    + "            on DPL.DISTRIBUTIONPOINT_LINK_ID =\n"
                    + "               CRBCUST.DISTRIBUTIONPOINT_LINK_ID\n"
                    + "          join DEPARTMENT_LINK DEPL\n"
                    + "            on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID\n"
                    + "          join CUSTOMER_LINK CUSTL\n"
                    + "            on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID\n"
                    + "          join PRODUCT P\n"
                    + "            on P.PRODUCT_ID = NVL(UI.PRODUCT_ID, RI.Product_Link_Id)\n"
                    + "          join PRODUCT PP\n"
                    + "            on PP.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "          join FINISHINGMETHOD FM\n"
                    + "            on FM.FINISHINGMETHOD_ID =\n"
                    + "               nvl(UI.FINISHINGMETHOD_ID,\n"
                    + "                   (select WI.FINISHINGMETHOD_ID\n"
                    + "                      from WEAREREMPLOYMENT WE, WEARERINVENTORY WI\n"
                    + "                     where WE.WEAREREMPLOYMENT_ID = WI.WEARERINVENTORY_ID\n"
                    + "                       and RI.WEAREREMPLOYMENT_LINK_ID =\n"
                    + "                           WE.WEAREREMPLOYMENT_ID))\n"
                    + "          join SCAN INSCAN\n"
                    + "            on INSCAN.SCAN_ID = CRBCONT.INSCANRECORD_ID\n"
                    + "         where CRBCUST.CLEANROOMBATCH_ID = ?\n"
                    + "         group by CUSTL.CUSTOMER_ID,\n"
                    + "                  CUSTL.CUSTOMERNUMBER,\n"
                    + "                  CUSTL.NAME,\n"
                    + "                  DPL.DISTRIBUTIONPOINT_ID,\n"
                    + "                  DPL.DISTRIBUTIONPOINTNUMBER,\n"
                    + "                  DPL.DESCRIPTION,\n"
                    + "                  CRBCUST.DELIVERYDATE,\n"
                    + "                  \n"
                    + "                  PP.CODE,\n"
                    + "                  P.PARENTPRODUCT_ID,\n"
                    + "                  FM.CODE,\n"
                    + "                  FM.FINISHINGMETHOD_ID,\n"
                    + "                  DEPL.DEPARTMENT_ID,\n"
                    + "                  DEPL.DEPARTMENTNUMBER,\n"
                    + "                  DEPL.DESCRIPTION\n"
                    + "        union\n"
                    + "        \n"
                    + "        select CUSTL.CUSTOMER_ID customer1,\n"
                    + "               CUSTL.CUSTOMERNUMBER,\n"
                    + "               CUSTL.NAME,\n"
                    + "               DEPL.DEPARTMENT_ID,\n"
                    + "               DEPL.DEPARTMENTNUMBER,\n"
                    + "               DEPL.DESCRIPTION,\n"
                    + "               DPL.DISTRIBUTIONPOINT_ID,\n"
                    + "               DPL.DISTRIBUTIONPOINTNUMBER,\n"
                    + "               DPL.DESCRIPTION,\n"
                    + "               CRBCUST.DELIVERYDATE,\n"
                    + "               P.PARENTPRODUCT_ID PARENTID,\n"
                    + "               PP.CODE,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from PRODUCT_DESC\n"
                    + "                 where PRODUCT_DESC.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "                   and LANGUAGE_ID = ?),\n"
                    + "               \n"
                    + "               FM.FINISHINGMETHOD_ID,\n"
                    + "               FM.CODE,\n"
                    + "               (select DESCRIPTION\n"
                    + "                  from FINISHINGMETHOD_DESC\n"
                    + "                 where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID =\n"
                    + "                       FM.FINISHINGMETHOD_ID\n"
                    + "                   and LANGUAGE_ID = ?),\n"
                    + "               \n"
                    + "               0  countin,\n"
                    + "               0  COUNTOUT,\n"
                    + "               0 scanin,\n"
                    + "               count(1) scanout,\n"
                    + "               null ccdrow\n"
                    + "          from CLEANROOMBATCHCONTENT CRBCONT\n"
                    + "          left outer join UNIQUEITEM UI\n"
                    + "            on CRBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
                    + "          left outer join RAGGEDITEM RI\n"
                    + "            on CRBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID\n"
                    + "          join CLEANROOMBATCHCUSTOMER CRBCUST\n"
                    + "            on CRBCONT.CLEANROOMBATCHCUSTOMER_ID =\n"
                    + "               CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n"
                    + "          join DISTRIBUTIONPOINT_LINK DPL\n"
                    + "            on DPL.DISTRIBUTIONPOINT_LINK_ID =\n"
                    + "               CRBCUST.DISTRIBUTIONPOINT_LINK_ID\n"
                    + "          join DEPARTMENT_LINK DEPL\n"
                    + "            on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID\n"
                    + "          join CUSTOMER_LINK CUSTL\n"
                    + "            on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID\n"
                    + "          join PRODUCT P\n"
                    + "            on P.PRODUCT_ID = NVL(UI.PRODUCT_ID, RI.Product_Link_Id)\n"
                    + "          join PRODUCT PP\n"
                    + "            on PP.PRODUCT_ID = P.PARENTPRODUCT_ID\n"
                    + "          join FINISHINGMETHOD FM\n"
                    + "            on FM.FINISHINGMETHOD_ID =\n"
                    + "               nvl(UI.FINISHINGMETHOD_ID,\n"
                    + "    \t\t\t\t\t\t(select DS.FINISHINGMETHOD_ID \n"
                    + "       \t\t\t\t\tfrom DELIVERYSCAN    DS, \n"
                    + "          \t\t\t\t \tUNIQUEITEM_LINK UIL, \n"
                    + "           \t\t\t\tCLEANROOMBATCH  CB \n"
                    + "     \t\t\t\t\t\twhere DS.UNIQUEITEM_LINK_ID = UIL.UNIQUEITEM_LINK_ID \n"
                    + "      \t\t\t\t\t\t\tand UIL.RAGGEDITEM_ID = RI.RAGGEDITEM_ID \n"
                    + "      \t\t\t\t\t\t\tand DS.BATCHNUMBER = CB.CLEANROOMBATCHNUMBER \n"
                    + "      \t\t\t\t\t\t\tand CB.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID))\n"
                    + "          join SCAN OUTSCAN\n"
                    + "            on OUTSCAN.SCAN_ID = CRBCONT.OUTSCANRECORD_ID\n"
                    + "         where CRBCUST.CLEANROOMBATCH_ID = ?\n"
                    + "         group by CUSTL.CUSTOMER_ID,\n"
                    + "                  CUSTL.CUSTOMERNUMBER,\n"
                    + "                  CUSTL.NAME,\n"
                    + "                  DPL.DISTRIBUTIONPOINT_ID,\n"
                    + "                  DPL.DISTRIBUTIONPOINTNUMBER,\n"
                    + "                  DPL.DESCRIPTION,\n"
                    + "                  CRBCUST.DELIVERYDATE,\n"
                    + "                  \n"
                    + "                  PP.CODE,\n"
                    + "                  P.PARENTPRODUCT_ID,\n"
                    + "                  \n"
                    + "                  FM.CODE,\n"
                    + "                  FM.FINISHINGMETHOD_ID,\n"
                    + "                  DEPL.DEPARTMENT_ID,\n"
                    + "                  DEPL.DEPARTMENTNUMBER,\n"
                    + "                  DEPL.DESCRIPTION) products\n"
                    + " group by products.customerid,\n"
                    + "       products.customerno,\n"
                    + "       products.customername,\n"
                    + "       products.departid,\n"
                    + "       products.departnumber,\n"
                    + "       products.departdescr,\n"
                    + "       products.distrpointid,\n"
                    + "       products.distrpointnumber,\n"
                    + "       products.distrpointdesc,\n"
                    + "       products.deldate,\n"
                    + "       products.parentid,\n"
                    + "       products.parentprodcode,\n"
                    + "       products.parentproddesc,\n"
                    + "       products.finishmethid,\n"
                    + "       products.finishmethcode,\n"
                    + "       products.finishmethdesc\n";
            // Every branch holds two language placeholders followed by one batch placeholder. That
            // gives 15 bindings in the repeating pattern language, language, batch: positions 1
            // and 2 are the language, 3 is the batch, 4 and 5 the language, 6 the batch, and so
            // on.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The language comes from the current session, so the descriptions follow the caller's
            // language and the same batch can give different text for different users.
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, cleanroomBatchID);

            rs = stmt.executeQuery();
            // The list is created only after the query ran, so a failure before this point leaves
            // the result null if the handler returns.
            result = new ArrayList<DTOCleanroomBatchDetails>();
            while (rs.next()) {
                index = 1;
                DTOCleanroomBatchDetails dto = new DTOCleanroomBatchDetails();
                // Columns are read in the outer select order: the 16 grouping columns, then the
                // four sums.
                dto.setCustomerID(rs.getLong(index++));
                dto.setCustomerNumber(rs.getLong(index++));
                dto.setCustomerName(rs.getString(index++));
                dto.setDepartmentID(rs.getLong(index++));
                dto.setDepartmentNo(rs.getInt(index++));
                dto.setDepartmentName(rs.getString(index++));
                dto.setConsPointID(rs.getLong(index++));
                dto.setConsPointNo(rs.getInt(index++));
                dto.setConsPointName(rs.getString(index++));
                dto.setDeliveryDate(rs.getDate(index++));
                dto.setParentProductId(rs.getLong(index++));
                dto.setParentProductCode(rs.getString(index++));
                dto.setParentProductDescription(rs.getString(index++));
                dto.setFinishingMethodID(rs.getLong(index++));
                dto.setFinishingMethodCode(rs.getString(index++));
                dto.setFinishingMethodDescription(rs.getString(index++));
                // The four sums are read with getInt. A NULL sum reads as 0.
                dto.setCountIn(rs.getInt(index++));
                dto.setCountOut(rs.getInt(index++));
                dto.setScanIn(rs.getInt(index++));
                dto.setScanOut(rs.getInt(index++));
                // Runs one additional query per summary row, so the cost grows with the number of
                // rows returned.
                setTotalForDeliveryDate(dto);
                result.add(dto);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Sets the in and out totals for the distribution point and delivery date of the passed dto.
     * 
     * @return dto
     * @throws ServerArchipelException
     */
    private DTOCleanroomBatchDetails setTotalForDeliveryDate(DTOCleanroomBatchDetails dto)
            throws ServerArchipelException {
        // Computes in and out totals for the DTO's distribution point and delivery date across
        // every batch with that pair, not only the current one. Batches whose BATCHSTATUS is 3 are
        // excluded. Parent product and finishing method narrow every sub-total.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Each product condition matches any product whose PARENTPRODUCT_ID equals the DTO's
            // parent product. Scan sub-totals accept either a unique item through UI or a ragged
            // item through RI. For ragged items, the finishing method comes from wearer inventory
            // for scans in and from the delivery scan of the same batch number for scans out.
            String sqlStatement = "select\n"
                    + " sum((select count(1)\n"
                    + "       from CLEANROOMBATCHCONTENT CBCONT\n"
                    + "       left outer join UNIQUEITEM UI\n"
                    + "         on CBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
                    + "       left outer join RAGGEDITEM RI\n"
                    + "         on CBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID\n"
                    + "       join SCAN INSCAN\n"
                    + "         on INSCAN.SCAN_ID = CBCONT.INSCANRECORD_ID\n"
                    + "      where CBCONT.CLEANROOMBATCHCUSTOMER_ID =\n"
                    + "            CBCUST.CLEANROOMBATCHCUSTOMER_ID\n"
                    + "        and (UI.PRODUCT_ID in (select prod.product_id from product prod where prod.parentproduct_id = ?) or RI.PRODUCT_LINK_ID  in (select prod.product_id from product prod where prod.parentproduct_id = ?))\n"
                    + "        and (UI.FINISHINGMETHOD_ID = ? or\n"
                    + "            (select WI.FINISHINGMETHOD_ID\n"
                    + "                from WEAREREMPLOYMENT WE, WEARERINVENTORY WI\n"
                    + "               where WE.WEAREREMPLOYMENT_ID = WI.WEARERINVENTORY_ID\n"
                    + "                 and RI.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID) = ?))) SCANIN, \n"
                    + " sum((select sum(CBCC.QUANTITY)\n"
                    + "       from CLEANROOMBATCHCOUNTCONTENT CBCC\n"
                    + "      where CBCC.CLEANROOMBATCHCUSTOMER_ID =\n"
                    + "            CBCUST.CLEANROOMBATCHCUSTOMER_ID\n"
                    + "        and CBCC.PRODUCT_LINK_ID   in (select prod.product_id from product prod where prod.parentproduct_id = ?)\n"
                    + "        and CBCC.FINISHINGMETHOD_ID = ?)) as COUNTIN,\n"
                    + " \n"
                    + " sum((select count(1)\n"
                    + "       from CLEANROOMBATCHCONTENT CBCONT\n"
                    + "       left outer join UNIQUEITEM UI\n"
                    + "         on CBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
                    + "       left outer join RAGGEDITEM RI\n"
                    + "         on CBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID\n"
                    + "       join SCAN OUTSCAN\n"
                    + "         on OUTSCAN.SCAN_ID = CBCONT.OUTSCANRECORD_ID\n"
                    + "      where CBCONT.CLEANROOMBATCHCUSTOMER_ID =\n"
                    + "            CBCUST.CLEANROOMBATCHCUSTOMER_ID\n"
                    + "       and (UI.PRODUCT_ID in (select prod.product_id from product prod where prod.parentproduct_id = ?) or RI.PRODUCT_LINK_ID  in (select prod.product_id from product prod where prod.parentproduct_id = ?))\n"
                    + "        and (UI.FINISHINGMETHOD_ID = ? or\n"
                    + "             (select DS.FINISHINGMETHOD_ID        from DELIVERYSCAN    DS,            UNIQUEITEM_LINK UIL,           CLEANROOMBATCH  CB      where DS.UNIQUEITEM_LINK_ID = UIL.UNIQUEITEM_LINK_ID        and UIL.RAGGEDITEM_ID = RI.RAGGEDITEM_ID         and DS.BATCHNUMBER = CB.CLEANROOMBATCHNUMBER         and CB.CLEANROOMBATCH_ID = CBCUST.CLEANROOMBATCH_ID) = ?))) as SCANOUT,\n"
                    + " sum((select sum(CCD.QUANTITY)\n"
                    + "       from CLEANCOUNTDELIVERY CCD\n"
                    + "      where CCD.DISTRIBUTIONPOINT_ID = CBCUST.DISTRIBUTIONPOINT_LINK_ID\n"
                    + "        and CCD.CLEANROOMBATCH_ID = CBCUST.CLEANROOMBATCH_ID\n"
                    + "        and CCD.DELIVERYDATE = CBCUST.DELIVERYDATE\n"
                    + "        and CCD.PRODUCT_ID in (select prod.product_id from product prod where prod.parentproduct_id = ?)\n"
                    + "        and CCD.FINISHINGMETHOD_ID = ?)) as COUNTOUT\n"
                    + "\n"
                    + "  from CLEANROOMBATCHCUSTOMER CBCUST, CLEANROOMBATCH CB\n"
                    + " where CBCUST.DISTRIBUTIONPOINT_LINK_ID = ?\n"
                    + "   and CBCUST.DELIVERYDATE = ?\n"
                    + "and CBCUST.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n"
                    + "   and CB.BATCHSTATUS <> 3\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // These four DTO values are the only inputs. The DTO must therefore have its parent
            // product, finishing method, distribution point and delivery date filled, as
            // getCleanroomBatchSummary does.
            long parentProductId = dto.getParentProductId();
            long finishMethId = dto.getFinishingMethodID();
            long distribPointId = dto.getConsPointID();
            Date deliveryDate = dto.getDeliveryDate();

            // The bindings follow the placeholders as they appear in the text. SCANIN takes
            // parent, parent, method, method. COUNTIN takes parent, method. SCANOUT takes parent,
            // parent, method, method. COUNTOUT takes parent, method. Then come the distribution
            // point and the date, 14 in all.
            stmt.setLong(index++, parentProductId);
            stmt.setLong(index++, parentProductId);
            stmt.setLong(index++, finishMethId);

            stmt.setLong(index++, finishMethId);

            stmt.setLong(index++, parentProductId);
            stmt.setLong(index++, finishMethId);

            stmt.setLong(index++, parentProductId);
            stmt.setLong(index++, parentProductId);
            stmt.setLong(index++, finishMethId);
            stmt.setLong(index++, finishMethId);

            stmt.setLong(index++, parentProductId);
            stmt.setLong(index++, finishMethId);

            stmt.setLong(index++, distribPointId);
            stmt.setDate(index++, deliveryDate);

            rs = stmt.executeQuery();
            // An aggregate without GROUP BY returns one row, and getInt turns a NULL sum into 0.
            // The total in adds columns 1 and 2 (SCANIN, COUNTIN), and the total out adds 3 and 4
            // (SCANOUT, COUNTOUT). For example, 3 scans in and 10 counted in give 13.
            if (rs.next()) {
                index = 1;
                int totalInForDeliveryDate = rs.getInt(index++) + rs.getInt(index++);
                int totalOutForDeliveryDate = rs.getInt(index++) + rs.getInt(index++);
                dto.setTotalInForDeliveryDate(totalInForDeliveryDate);
                dto.setTotalOutForDeliveryDate(totalOutForDeliveryDate);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // The same DTO instance is returned after being changed in place. The return value exists
        // only for convenience.
        return dto;

    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#getCleanroomBatchDetails(long)
     */
    @Override
    public List<DTOCleanroomBatchDetails> getCleanroomBatchDetails(long cleanroomBatchID) throws ServerArchipelException {
        // Passing -1 as the batch customer means no customer filter: details are returned for
        // every customer of the batch.
        return getCleanroomBatchDetails(cleanroomBatchID, -1);
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#getCleanroomBatchDetails(long, long)
     */
    @Override
    public List<DTOCleanroomBatchDetails> getCleanroomBatchDetails(long cleanroomBatchID, long cleanroomBatchCustomer)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCleanroomBatchDetails> result = null;
        try {

            // The WITH block selects the batch's content rows joined to batch customer,
            // distribution point, department, customer and product, with the product taken from
            // the unique item or else the ragged item. The customer filter is added only when the
            // argument is not -1, and its placeholder follows the batch placeholder.
            String sqlWithClroomBatchCommonDet = new StringBuilder(" with sqlCleanroomBatchCommon as (")
                    .append("select CUSTL.CUSTOMERNUMBER  CUSTL_CUSTOMERNUMBER,")
                    .append("CUSTL.NAME  CUSTL_NAME, P.PARENTPRODUCT_ID  P_PARENTPRODUCT_ID, ")
                    .append("P.CODE P_CODE,P.PRODUCT_ID  P_PRODUCT_ID,")
                    .append("UI.SIZEDEFINITION_ID UI_SIZEDEFINITION_ID, RI.WEAREREMPLOYMENT_LINK_ID RI_WEAREREMP_LINK_ID, ")
                    .append("CRBCUST.DELIVERYDATE   CRBCUST_DELIVERYDATE,")
                    .append("UI.PRIMARYID UI_PRIMARYID, RI.PRIMARYID RI_PRIMARYID, DEPL.DEPARTMENTNUMBER DEPL_DEPARTMENTNUMBER, ")
                    .append("DEPL.DESCRIPTION DEPL_DESCRIPTION, DPL.DISTRIBUTIONPOINTNUMBER DPL_DISTRIPOINTNR, ")
                    .append("DPL.DESCRIPTION DPL_DESCRIPTION, CRBCUST.DELIVERYROUTE_ID CRBCUST_DELIV_ID, ")
                    .append("CRBCONT.OUTSCANRECORD_ID CRBCONT_OUTSCANREC_ID, CRBCONT.CLEANROOMBATCHCONTENT_ID CLEANROOMBATCHCONTENT_ID, ")
                    .append("UI.UNIQUEITEM_ID UI_UNIQUEITEM_ID,")
                    .append("RI.RAGGEDITEM_ID RI_RAGGEDITEM_ID, RI.SIZEDEFINITION_LINK_ID RI_SIZEDEF_LINK_ID, ")
                    .append("RI.WEAREREMPLOYMENT_LINK_ID RI_WEAREREMPL_LINK_ID, UI.FINISHINGMETHOD_ID UI_FINISHINGMETHOD_ID, ")
                    .append("CRBCONT.REQUIREDSTERILIZATIONDATE REQUIREDSTERILIZATIONDATE, CRBCONT.CUSTOMERCONTAINER CRBCONT_CUSTOMERCONTAINER, ")
                    .append("CRBCONT.CLEANROOMBATCH_ID CRBCONT_CLEANROOMBATCH_ID, CRBCUST.CLEANROOMBATCHCUSTOMER_ID CLEANROOMBATCHCUSTOMER_ID, ")
                    .append("CRBCUST.CLEANROOMBATCH_ID  CRBCUST_CLEANROOMBATCH_ID, ")
                    .append("CRBCONT.INSCANRECORD_ID CRBCONT_INSCANRECORD_ID ")
                    .append(" from CLEANROOMBATCHCONTENT CRBCONT ")
                    .append(" \tleft outer join UNIQUEITEM UI\n")
                    .append("    on CRBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n")
                    .append(" \tleft outer join RAGGEDITEM RI\n")
                    .append("    on CRBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID ")
                    .append(" join CLEANROOMBATCHCUSTOMER CRBCUST ")
                    .append("    on CRBCONT.CLEANROOMBATCHCUSTOMER_ID = ")
                    .append("       CRBCUST.CLEANROOMBATCHCUSTOMER_ID ")
                    .append(" join DISTRIBUTIONPOINT_LINK DPL ")
                    .append("    on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID ")
                    .append(" join DEPARTMENT_LINK DEPL ")
                    .append("    on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID ")
                    .append(" join CUSTOMER_LINK CUSTL ")
                    .append("    on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID ")
                    .append(" join PRODUCT P ")
                    .append("    on P.PRODUCT_ID = NVL(UI.PRODUCT_ID, RI.PRODUCT_LINK_ID) ")
                    .append(" where CRBCONT.CLEANROOMBATCH_ID = ? ")
                    .append(cleanroomBatchCustomer == -1 ? "" : " and CRBCUST.CLEANROOMBATCHCUSTOMER_ID = ? \n")
                    .append(" ) \n").toString();

            // The scan-in half lists every content row with an inscan record. The wearer comes
            // from the inscan's employment link through an outer join. Outscan user and time come
            // from subselects and are null for items not yet scanned out. Its four description
            // subselects each add one language placeholder.
            String sqlStatementScanIn = new StringBuilder(sqlWithClroomBatchCommonDet)
                    .append(" select CUSTL_CUSTOMERNUMBER, ")
                    .append("       CUSTL_NAME, ")
                    .append("       (select PP.CODE ")
                    .append("          \tfrom PRODUCT PP ")
                    .append("         \twhere PP.PRODUCT_ID = P_PARENTPRODUCT_ID), ")
                    .append(getCFsDescriptionSubSelect("P_PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")))
                    .append(", ")
                    .append("       P_CODE,\n")
                    .append(getCFsDescriptionSubSelect("P_PRODUCT_ID", "PRODUCT", String.valueOf("?")))
                    .append(", ")
                    .append("       (select S.CODE ")
                    .append("          \tfrom SIZEDEFINITION S ")
                    .append("         \twhere S.SIZEDEFINITION_ID =  NVL(UI_SIZEDEFINITION_ID, RI_SIZEDEF_LINK_ID)), ")
                    .append(getCFsDescriptionSubSelect(" NVL(UI_SIZEDEFINITION_ID, RI_SIZEDEF_LINK_ID) ",
                            "SIZEDEFINITION", String.valueOf("?")))
                    .append(", ")
                    .append("       (select FM.CODE ")
                    .append("          \tfrom FINISHINGMETHOD FM\n")
                    .append("         \twhere FM.FINISHINGMETHOD_ID = nvl(UI_FINISHINGMETHOD_ID, \n")
                    .append("       (select WI.FINISHINGMETHOD_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID=WI.WEARERINVENTORY_ID\n")
                    .append("       and RI_WEAREREMPL_LINK_ID = WE.WEAREREMPLOYMENT_ID))), ")
                    .append(getCFsDescriptionSubSelect(
                            "nvl(UI_FINISHINGMETHOD_ID, \n"
                                    + "       (select WI.FINISHINGMETHOD_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID = WI.WEARERINVENTORY_ID\n"
                                    + "       and RI_WEAREREMPL_LINK_ID = WE.WEAREREMPLOYMENT_ID)) ", "FINISHINGMETHOD",
                            String.valueOf("?")))
                    .append(", ")
                    .append("       WEL.WEARERNAME, ")
                    .append("       CRBCUST_DELIVERYDATE, ")
                    .append("       nvl(UI_PRIMARYID,RI_PRIMARYID), ")
                    .append("       DEPL_DEPARTMENTNUMBER, ")
                    .append("       DEPL_DESCRIPTION, ")
                    .append("       DPL_DISTRIPOINTNR, ")
                    .append("       DPL_DESCRIPTION, ")
                    .append("       (select R.ROUTENUMBER ")
                    .append("          \tfrom ROUTE R ")
                    .append("         \twhere R.ROUTE_ID = CRBCUST_DELIV_ID), ")
                    .append("      \t(select  SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = INSCAN.SYSTEMUSER_ID), ")
                    .append("      \tINSCAN.SCANTIMESTAMP, ")
                    .append(" \t\t\t(select SU.USERNAME from SCAN SC, SYSTEMUSER SU where SC.SCAN_ID = CRBCONT_OUTSCANREC_ID and SU.SYSTEMUSER_ID = ")
                    .append("       SC.SYSTEMUSER_ID), ")
                    .append("       (select SC.SCANTIMESTAMP from SCAN SC where SC.SCAN_ID  = CRBCONT_OUTSCANREC_ID),")
                    .append("\t\t    CLEANROOMBATCHCONTENT_ID, ")
                    .append("\t\t    nvl(UI_UNIQUEITEM_ID, RI_RAGGEDITEM_ID), ")
                    .append("\t\t\t\tREQUIREDSTERILIZATIONDATE, ")
                    .append("       CRBCONT_CUSTOMERCONTAINER ")
                    .append("  from sqlCleanroomBatchCommon ")
                    .append("  join SCAN INSCAN ")
                    .append("    on INSCAN.SCAN_ID = CRBCONT_INSCANRECORD_ID ")
                    .append("  left outer join WEAREREMPLOYMENT_LINK WEL ")
                    .append("    on INSCAN.WEAREREMPLOYMENT_LINK_ID = WEL.WEAREREMPLOYMENT_LINK_ID ").toString();

            // The scan-out half mirrors the scan-in half but inner-joins the outscan, so only
            // scanned-out rows appear. For ragged items, the finishing method comes from the
            // delivery scan whose batch number equals this batch's number.
            String sqlStatementScanOut = new StringBuilder("\nselect CUSTL_CUSTOMERNUMBER,")
                    .append("       CUSTL_NAME, ")
                    .append("       (select PP.CODE ")
                    .append("          \tfrom PRODUCT PP ")
                    .append("         \twhere PP.PRODUCT_ID = P_PARENTPRODUCT_ID), ")
                    .append(getCFsDescriptionSubSelect("P_PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")))
                    .append(", ")
                    .append("       p_code,\n")
                    .append(getCFsDescriptionSubSelect("P_PRODUCT_ID", "PRODUCT", String.valueOf("?")))
                    .append(", ")
                    .append("       (select S.CODE ")
                    .append("          \tfrom SIZEDEFINITION S ")
                    .append("         \twhere S.SIZEDEFINITION_ID = NVL(UI_SIZEDEFINITION_ID, RI_SIZEDEF_LINK_ID)), ")
                    .append(getCFsDescriptionSubSelect("NVL(UI_SIZEDEFINITION_ID, RI_SIZEDEF_LINK_ID) ",
                            "SIZEDEFINITION", String.valueOf("?")))
                    .append(", ")
                    .append("       (select FM.CODE ")
                    .append("          \tfrom FINISHINGMETHOD FM\n")
                    .append("         \twhere FM.FINISHINGMETHOD_ID = nvl( UI_FINISHINGMETHOD_ID,")
                    .append("        \t(select DS.FINISHINGMETHOD_ID  ")
                    .append("           \tfrom DELIVERYSCAN    DS,  ")
                    .append("                UNIQUEITEM_LINK UIL, ")
                    .append("                CLEANROOMBATCH  CB  ")
                    .append("         \t\twhere DS.UNIQUEITEM_LINK_ID = UIL.UNIQUEITEM_LINK_ID  ")
                    .append("           \t\tand UIL.RAGGEDITEM_ID = RI_RAGGEDITEM_ID ")
                    .append("            \t\tand DS.BATCHNUMBER = CB.CLEANROOMBATCHNUMBER  ")
                    .append("         \t\t\tand CB.CLEANROOMBATCH_ID = CRBCUST_CLEANROOMBATCH_ID))), ")
                    .append(getCFsDescriptionSubSelect(
                            "nvl( UI_FINISHINGMETHOD_ID,        \t"
                                    + "(select DS.FINISHINGMETHOD_ID             "
                                    + "\tfrom DELIVERYSCAN    DS,                  UNIQUEITEM_LINK UIL, "
                                    + "                CLEANROOMBATCH  CB           \t\t"
                                    + "where DS.UNIQUEITEM_LINK_ID = UIL.UNIQUEITEM_LINK_ID             "
                                    + "\t\tand UIL.RAGGEDITEM_ID = RI_RAGGEDITEM_ID             \t\tand DS.BATCHNUMBER = CB.CLEANROOMBATCHNUMBER "
                                    + "          \t\t\tand CB.CLEANROOMBATCH_ID = CRBCUST_CLEANROOMBATCH_ID)) ", "FINISHINGMETHOD",
                            String.valueOf("?")))
                    .append(", ")
                    .append("       WEL.WEARERNAME, ")
                    .append("       CRBCUST_DELIVERYDATE, ")
                    .append("       nvl(UI_PRIMARYID,RI_PRIMARYID), ")
                    .append("       DEPL_DEPARTMENTNUMBER, ")
                    .append("       DEPL_DESCRIPTION, ")
                    .append("       DPL_DISTRIPOINTNR, ")
                    .append("       DPL_DESCRIPTION, ")
                    .append("       (select R.ROUTENUMBER ")
                    .append("          \tfrom ROUTE R ")
                    .append("         \twhere R.ROUTE_ID = CRBCUST_DELIV_ID), ")
                    .append(" \t\t\t(select SU.USERNAME from SCAN SC, SYSTEMUSER SU where SC.SCAN_ID = CRBCONT_INSCANRECORD_ID and SU.SYSTEMUSER_ID = ")
                    .append("       SC.SYSTEMUSER_ID), ")
                    .append("       (select SC.SCANTIMESTAMP from SCAN SC where SC.SCAN_ID  = CRBCONT_INSCANRECORD_ID),")
                    .append("      \t(select  SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = OUTSCAN.SYSTEMUSER_ID), ")
                    .append("      \tOUTSCAN.SCANTIMESTAMP, ")
                    .append("\t\t    CLEANROOMBATCHCONTENT_ID, ")
                    .append("\t\t    nvl(UI_UNIQUEITEM_ID, RI_RAGGEDITEM_ID), ")
                    .append("\t\t\t\tREQUIREDSTERILIZATIONDATE, ").append("       CRBCONT_CUSTOMERCONTAINER ")
                    .append(" from sqlCleanroomBatchCommon ")
                    .append("  join SCAN OUTSCAN ")
                    .append("    on OUTSCAN.SCAN_ID = CRBCONT_OUTSCANREC_ID ")
                    .append("  left outer join WEAREREMPLOYMENT_LINK WEL ")
                    .append("    on OUTSCAN.WEAREREMPLOYMENT_LINK_ID = WEL.WEAREREMPLOYMENT_LINK_ID ").toString();

            // The two halves are combined with UNION, which drops identical rows. An item scanned
            // both in and out becomes one row when both halves resolve the same wearer name and
            // finishing method, and two rows otherwise.
            stmt = con.prepareStatement(new StringBuilder(sqlStatementScanIn).append(" union ").append(
                    sqlStatementScanOut).toString());
            int index = 1;
            // The WITH placeholders come first in the text, so the batch and optional customer are
            // bound before the eight language values, four for each half.
            stmt.setLong(index++, cleanroomBatchID);
            // When the argument is -1, both the customer condition in the WITH block and this
            // binding are left out.
            if (cleanroomBatchCustomer > -1) {
                stmt.setLong(index++, cleanroomBatchCustomer);
            }
            long languageID = getSession().getCurrentLanguage().getID();
            // The language is bound once for each description subselect: parent product, product,
            // size and finishing method, in the scan-in half and again in the scan-out half.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            rs = stmt.executeQuery();
            result = new ArrayList<DTOCleanroomBatchDetails>();
            while (rs.next()) {
                index = 1;
                DTOCleanroomBatchDetails dto = new DTOCleanroomBatchDetails();
                // Values are read in the select order shared by both halves. Route number and
                // department numbers are read with getInt, so a NULL reads as 0.
                dto.setCustomerNumber(rs.getLong(index++));
                dto.setCustomerName(rs.getString(index++));
                dto.setParentProductCode(rs.getString(index++));
                dto.setParentProductDescription(rs.getString(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFinishingMethodCode(rs.getString(index++));
                dto.setFinishingMethodDescription(rs.getString(index++));
                dto.setWearerName(rs.getString(index++));
                dto.setDeliveryDate(rs.getDate(index++));
                dto.setIdCode(rs.getString(index++));
                dto.setDepartmentNo(rs.getInt(index++));
                dto.setDepartmentName(rs.getString(index++));
                dto.setConsPointNo(rs.getInt(index++));
                dto.setConsPointName(rs.getString(index++));
                dto.setRouteNumber(rs.getInt(index++));
                dto.setInscanUser(rs.getString(index++));
                dto.setInscanDate(rs.getDate(index++));
                dto.setOutscanUser(rs.getString(index++));
                dto.setOutscanDate(rs.getDate(index++));
                // The DTO ID is the content row ID. The item ID holds the unique item ID or, for
                // ragged items, the ragged item ID, as chosen by the nvl in the select.
                dto.setID(rs.getLong(index++)); // cleanroombatchcontent.ID
                dto.setUniqueItemId(rs.getLong(index++)); // uniqueItem.ID / raggedItem.id
                dto.setRequiredSterilizationDate(rs.getDate(index++));
                dto.setCustomerContainer(rs.getString(index++));
                result.add(dto);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public DTOCleanroomBatchDetails getCleanroomBatchScannedDetails(long cleanroomBatchID, long cleanroomBatchCustomer,
            long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The DTO is created before the query, so the method returns an empty DTO rather than null
        // when nothing matches or the query fails and the handler returns.
        DTOCleanroomBatchDetails dto = new DTOCleanroomBatchDetails();
        try {
            // get inscan info
            String sqlStatementScanIn = new StringBuilder("select CUSTL.CUSTOMERNUMBER,")
                    .append("       CUSTL.NAME, ")
                    .append("       (select PP.CODE ")
                    .append("          \tfrom PRODUCT PP ")
                    .append("         \twhere PP.PRODUCT_ID = P.PARENTPRODUCT_ID), ")
                    .append(getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")))
                    .append(", ")
                    .append("       P.CODE,\n")
                    .append(getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")))
                    .append(", ")
                    .append("       (select S.CODE ")
                    .append("          \tfrom SIZEDEFINITION S ")
                    .append("         \twhere S.SIZEDEFINITION_ID =  NVL(UI.SIZEDEFINITION_ID, RI.SIZEDEFINITION_LINK_ID)), ")
                    .append(getCFsDescriptionSubSelect(" NVL(UI.SIZEDEFINITION_ID, RI.SIZEDEFINITION_LINK_ID) ",
                            "SIZEDEFINITION", String.valueOf("?")))
                    .append(", ")
                    .append("       (select FM.CODE ")
                    .append("          \tfrom FINISHINGMETHOD FM\n")
                    .append("         \twhere FM.FINISHINGMETHOD_ID = nvl(UI.FINISHINGMETHOD_ID, \n")
                    .append("       (select WI.FINISHINGMETHOD_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID=WI.WEARERINVENTORY_ID\n")
                    .append("       and RI.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID))), ")
                    .append(getCFsDescriptionSubSelect(
                            "nvl(UI.FINISHINGMETHOD_ID, \n"
                                    + "       (select WI.FINISHINGMETHOD_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID = WI.WEARERINVENTORY_ID\n"
                                    + "       and RI.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID)) ", "FINISHINGMETHOD",
                            String.valueOf("?")))
                    .append(", ")
                    .append("       WEL.WEARERNAME, ")
                    .append("       CRBCUST.DELIVERYDATE, ")
                    .append("       nvl(UI.PRIMARYID,RI.PRIMARYID), ")
                    .append("       DEPL.DEPARTMENTNUMBER, ")
                    .append("       DEPL.DESCRIPTION, ")
                    .append("       DPL.DISTRIBUTIONPOINTNUMBER, ")
                    .append("       DPL.DESCRIPTION, ")
                    .append("       (select R.ROUTENUMBER ")
                    .append("          \tfrom ROUTE R ")
                    .append("         \twhere R.ROUTE_ID = CRBCUST.DELIVERYROUTE_ID), ")
                    .append("      \t(select  SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = INSCAN.SYSTEMUSER_ID), ")
                    .append("      \tINSCAN.SCANTIMESTAMP, ")
                    .append(" \t\t\t(select SU.USERNAME from SCAN SC, SYSTEMUSER SU where SC.SCAN_ID = CRBCONT.OUTSCANRECORD_ID and SU.SYSTEMUSER_ID = ")
                    .append("       SC.SYSTEMUSER_ID), ")
                    .append("       (select SC.SCANTIMESTAMP from SCAN SC where SC.SCAN_ID  = CRBCONT.OUTSCANRECORD_ID),")
                    .append("\t\t    nvl(UI.UNIQUEITEM_ID, RI.RAGGEDITEM_ID), ")
                    .append("\t\t\t\tCRBCONT.REQUIREDSTERILIZATIONDATE, ")
                    .append("       CRBCONT.CUSTOMERCONTAINER ")
                    .append("  from CLEANROOMBATCHCONTENT CRBCONT ")
                    .append(" \tleft outer join UNIQUEITEM UI\n")
                    .append("    on CRBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n")
                    .append("  \tleft outer join RAGGEDITEM RI\n")
                    .append("    on CRBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID ")
                    .append("  join CLEANROOMBATCHCUSTOMER CRBCUST ")
                    .append("    on CRBCONT.CLEANROOMBATCHCUSTOMER_ID = ")
                    .append("       CRBCUST.CLEANROOMBATCHCUSTOMER_ID ")
                    .append("  join DISTRIBUTIONPOINT_LINK DPL ")
                    .append("    on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID ")
                    .append("  join DEPARTMENT_LINK DEPL ")
                    .append("    on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID ")
                    .append("  join CUSTOMER_LINK CUSTL ")
                    .append("    on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID ")
                    .append("  join PRODUCT P ")
                    .append("    on P.PRODUCT_ID = NVL(UI.PRODUCT_ID, RI.PRODUCT_LINK_ID) ")
                    .append("  join SCAN INSCAN ")
                    .append("    on INSCAN.SCAN_ID = CRBCONT.INSCANRECORD_ID ")
                    .append("  join WEAREREMPLOYMENT_LINK WEL ")
                    .append("    on INSCAN.WEAREREMPLOYMENT_LINK_ID = WEL.WEAREREMPLOYMENT_LINK_ID ")
                    .append(" where CRBCONT.CLEANROOMBATCH_ID = ?")
                    .append(" and CRBCUST.CLEANROOMBATCHCUSTOMER_ID = ?")
                    .append(" and CRBCONT.CLEANROOMBATCHCONTENT_ID = ?").toString();
            // The query returns one content row, identified by batch, batch customer and content
            // ID, with its inscan data. The employment link is an inner join here, so a row whose
            // inscan has no employment link returns nothing.
            stmt = con.prepareStatement(sqlStatementScanIn);
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            // The four language placeholders sit in the select list and come before the three
            // WHERE placeholders: batch, batch customer, content ID.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, cleanroomBatchCustomer);
            stmt.setLong(index++, id);
            rs = stmt.executeQuery();
            // Only the first row is used. With the content ID in the WHERE clause, at most one row
            // is expected.
            if (rs.next()) {
                index = 1;
                // The ID is taken from the argument, because the select list does not return the
                // content ID.
                dto.setID(id);
                dto.setCustomerNumber(rs.getLong(index++));
                dto.setCustomerName(rs.getString(index++));
                dto.setParentProductCode(rs.getString(index++));
                dto.setParentProductDescription(rs.getString(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFinishingMethodCode(rs.getString(index++));
                dto.setFinishingMethodDescription(rs.getString(index++));
                dto.setWearerName(rs.getString(index++));
                dto.setDeliveryDate(rs.getDate(index++));
                dto.setIdCode(rs.getString(index++));
                dto.setDepartmentNo(rs.getInt(index++));
                dto.setDepartmentName(rs.getString(index++));
                dto.setConsPointNo(rs.getInt(index++));
                dto.setConsPointName(rs.getString(index++));
                dto.setRouteNumber(rs.getInt(index++));
                dto.setInscanUser(rs.getString(index++));
                dto.setInscanDate(rs.getDate(index++));
                dto.setOutscanUser(rs.getString(index++));
                dto.setOutscanDate(rs.getDate(index++));
                dto.setUniqueItemId(rs.getLong(index++)); // uniqueItem.ID / raggedItem.id
                dto.setRequiredSterilizationDate(rs.getDate(index++));
                dto.setCustomerContainer(rs.getString(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#getCleanroomBatchViewContents(long, boolean)
     */
    @Override
    public List<DTOCleanroomBatchDetails> getCleanroomBatchViewContents(long cleanroomBatchID, boolean forPacking)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCleanroomBatchDetails> result = null;
        // These are the 1-based positions of the quantity column that follows the fixed columns.
        // Without packing there are 9 header columns plus 12 for parent product, size, finishing
        // method and department, so the count is column 22. Packing adds 5 product columns and the
        // container, so the count is column 28.
        int NO_FIXED_COLUMNS_FOR_PACKING = 28;
        int NO_FIXED_COLUMNS_FOR_STATUS_CONTROL = 22;
        try {
            // This select list feeds getDTOCleanRoomBatchDetailFromRS, which reads it in the same
            // order. For packing, five product columns, including one language placeholder, are
            // inserted after the route number.
            String sqlStatementScanColumns = new StringBuilder(" select CUSTL.CUSTOMER_ID, ")
                    .append("\t\t\t\tCUSTL.CUSTOMERNUMBER, ")
                    .append("       CUSTL.NAME, ")
                    .append("       DPL.DISTRIBUTIONPOINT_ID, ")
                    .append("\t\t\t\tDPL.DISTRIBUTIONPOINTNUMBER, ")
                    .append("       DPL.DESCRIPTION, ")
                    .append("       CRBCUST.DELIVERYDATE, ")
                    .append("\t\t\t\tCRBCUST.DELIVERYROUTE_ID, ")
                    .append("       (select R.ROUTENUMBER ")
                    .append("          from ROUTE R ")
                    .append("         where R.ROUTE_ID = CRBCUST.DELIVERYROUTE_ID), ")
                    .append((forPacking ? "    \t\tP.PRODUCT_ID, P.CODE, P.UNIQUEPOOLITEM, "
                            + "\t\t\t\t(select C.CUSTOMERRELATED from CUSTOMER C where C.CUSTOMER_ID = CUSTL.CUSTOMER_ID), "
                            + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " : ""))
                    .append("       P.PARENTPRODUCT_ID, ")
                    .append("       PP.CODE, ")
                    .append(getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")))
                    .append(", ")
                    .append("\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, ")
                    .append(getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?")))
                    .append(", ")
                    .append("\t\t\t\tFM.FINISHINGMETHOD_ID, FM.CODE, ")
                    .append(getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?")))
                    .append(", ")
                    .append("       DEPL.DEPARTMENT_ID, DEPL.DEPARTMENTNUMBER, ")
                    .append("       DEPL.DESCRIPTION, ").toString();

            // This is the same list for the count queries. It differs only in using the department
            // alias D of the count tables instead of DEPL.
            String sqlStatementCountColumns = new StringBuilder(
                    " select CUSTL.CUSTOMER_ID, CUSTL.CUSTOMERNUMBER, "
                            + "       CUSTL.NAME, "
                            + "       DPL.DISTRIBUTIONPOINT_ID, "
                            + "       DPL.DISTRIBUTIONPOINTNUMBER, "
                            + "       DPL.DESCRIPTION, "
                            + "       CRBCUST.DELIVERYDATE, CRBCUST.DELIVERYROUTE_ID, "
                            + "       (select R.ROUTENUMBER "
                            + "          from ROUTE R "
                            + "         where R.ROUTE_ID = CRBCUST.DELIVERYROUTE_ID), ")
                    .append((forPacking ? "       P.PRODUCT_ID, P.CODE, P.UNIQUEPOOLITEM, "
                            + "\t\t\t\t(select C.CUSTOMERRELATED from CUSTOMER C where C.CUSTOMER_ID = CUSTL.CUSTOMER_ID), "
                            + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", " : ""))
                    .append("       P.PARENTPRODUCT_ID, ")
                    .append("       PP.CODE, ")
                    .append(getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")))
                    .append(", ")
                    .append("\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, ")
                    .append(getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?")))
                    .append(", ")
                    .append("\t\t\t\tFM.FINISHINGMETHOD_ID, FM.CODE, ")
                    .append(getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?")))
                    .append(", ")
                    .append("       D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, ")
                    .append("       D.DESCRIPTION, ").toString();

            // This join matches each counted content row to clean count deliveries with the same
            // distribution point, delivery date, product, size and finishing method, for the first
            // half of the count-out query.
            String sqlStatementJoinCountInForCountOut = " join CLEANCOUNTDELIVERY CCD on CCD.DISTRIBUTIONPOINT_ID = DPL.DISTRIBUTIONPOINT_ID "
                    + "    and CCD.DELIVERYDATE = CRBCUST.DELIVERYDATE "
                    + "    and CCD.PRODUCT_ID = P.PRODUCT_ID "
                    + "    and CCD.SIZEDEFINITION_ID = CBCONT.SIZEDEFINITION_LINK_ID "
                    + "    and CCD.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID ";

            // sqlStatementFromClause
            String sqlStatementScanTables = "  \tfrom CLEANROOMBATCHCONTENT CRBCONT \n"
                    + " \t\t\tleft outer join UNIQUEITEM UI on CRBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n"
                    + "  \t\t\tleft outer join RAGGEDITEM RI on CRBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID \n"
                    + "  \t\t\tjoin CLEANROOMBATCHCUSTOMER CRBCUST on CRBCONT.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID "
                    + " \n\t\t\tjoin DISTRIBUTIONPOINT_LINK DPL on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID \n"
                    + "  \t\t\tjoin DEPARTMENT_LINK DEPL on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID \n"
                    + "  \t\t\tjoin CUSTOMER_LINK CUSTL on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID \n"
                    + "  \t\t\tjoin PRODUCT P on P.PRODUCT_ID =  NVL(UI.PRODUCT_ID, RI.Product_Link_Id) \n"
                    + "\t\t\t\tjoin PRODUCT PP on PP.PRODUCT_ID = P.PARENTPRODUCT_ID \n"
                    + "\t\t\t\tjoin SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = NVL(UI.SIZEDEFINITION_ID, RI.SIZEDEFINITION_LINK_ID) \n"
                    + "\t\t\t\tjoin FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = coalesce( UI.FINISHINGMETHOD_ID,    \t"
                    + "(select WI.FINISHINGMETHOD_ID             \t"
                    + "from WEAREREMPLOYMENT WE, WEARERINVENTORY WI           \t\t"
                    + "where WE.WEAREREMPLOYMENT_ID = WI.WEARERINVENTORY_ID             \t"
                    + "and RI.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID),          "
                    + " \t(select DS.FINISHINGMETHOD_ID             \t"
                    + "from DELIVERYSCAN    DS,                  UNIQUEITEM_LINK UIL,                 CLEANROOMBATCH  CB           "
                    + " \t\t"
                    + "where DS.UNIQUEITEM_LINK_ID = UIL.UNIQUEITEM_LINK_ID             \t\t"
                    + "and UIL.RAGGEDITEM_ID = RI.RAGGEDITEM_ID             \t\t"
                    + "and DS.BATCHNUMBER = CB.CLEANROOMBATCHNUMBER           \t\t\t"
                    + "and CB.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID))";

            // sqlStatementFromClause
            String sqlStatementCountTables = " \tfrom CLEANROOMBATCHCOUNTCONTENT CBCONT "
                    + " \n\t\t\tjoin CLEANROOMBATCHCUSTOMER CRBCUST on CBCONT.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID "
                    + " \n\t\t\tjoin DISTRIBUTIONPOINT_LINK DPL on CRBCUST.DISTRIBUTIONPOINT_LINK_ID = DPL.DISTRIBUTIONPOINT_LINK_ID "
                    + " \n\t\t\tjoin DEPARTMENT_LINK D on DPL.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID "
                    + " \n\t\t\tjoin CUSTOMER_LINK CUSTL on D.CUSTOMER_LINK_ID = CUSTL.CUSTOMER_LINK_ID "
                    + " \n\t\t\tjoin PRODUCT P on CBCONT.PRODUCT_LINK_ID = P.PRODUCT_ID "
                    + " \n\t\t\t\tjoin PRODUCT PP on PP.PRODUCT_ID = P.PARENTPRODUCT_ID "
                    + " \n\t\t\t\tjoin SIZEDEFINITION_LINK SD on SD.SIZEDEFINITION_LINK_ID = CBCONT.SIZEDEFINITION_LINK_ID "
                    + " \n\t\t\t\tjoin FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID ";

            // This from/where block feeds the second half of count-out. It lists the batch's
            // deliveries directly, whether or not any counted content exists, and has its own
            // batch placeholder.
            String sqlStatementWhereScanTablesForCountOut = " from CLEANCOUNTDELIVERY     CCD, "
                    + "DISTRIBUTIONPOINT_LINK  DPL, "
                    + "PRODUCT                P, "
                    + "SIZEDEFINITION         SD, "
                    + "FINISHINGMETHOD        FM, "
                    + "CUSTOMER_LINK         CUSTL, "
                    + "DEPARTMENT_LINK             DEPL, "
                    + "CLEANROOMBATCHCUSTOMER CRBCUST,  "
                    + "PRODUCT                PP   "
                    + "where CCD.CLEANROOMBATCH_ID = ?  "
                    + "and CCD.DISTRIBUTIONPOINT_ID = DPL.DISTRIBUTIONPOINT_ID  "
                    + "and CCD.PRODUCT_ID = P.PRODUCT_ID  "
                    + "and CCD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID  "
                    + "and CCD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  "
                    + "and DPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_LINK_ID  "
                    + "and DEPL.CUSTOMER_LINK_ID = CUSTL.CUSTOMER_LINK_ID  "
                    + "and CRBCUST.CLEANROOMBATCH_ID = CCD.CLEANROOMBATCH_ID  "
                    + "and CRBCUST.DISTRIBUTIONPOINT_LINK_ID = DPL.DISTRIBUTIONPOINT_LINK_ID  "
                    + "and CRBCUST.DELIVERYDATE = CCD.DELIVERYDATE  "
                    + "and PP.PRODUCT_ID = P.PARENTPRODUCT_ID  "
                    + "and CCD.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID ";

            // The filter has a single placeholder, the batch ID, shared by the scan and count
            // queries.
            String sqlStatementWhere = " where CRBCUST.CLEANROOMBATCH_ID = ? ";

            // The GROUP BY must list exactly the non-aggregate columns of the select. With
            // packing, the product columns are added here and the container is appended by each
            // query.
            String sqlStatementScanGroupBy = new StringBuilder(" group by CUSTL.CUSTOMER_ID, CUSTL.CUSTOMERNUMBER,  ")
                    .append("          CUSTL.NAME, \t\t\t\t\t ")
                    .append("DPL.DISTRIBUTIONPOINT_ID,          ")
                    .append("DPL.DISTRIBUTIONPOINTNUMBER,          ")
                    .append("DPL.DESCRIPTION,          ")
                    .append("CRBCUST.DELIVERYDATE,          ")
                    .append("CRBCUST.DELIVERYROUTE_ID,          ")
                    .append((forPacking ? "          P.CODE, \t\t\t\t\t "
                            + "P.PRODUCT_ID, \t\t\t\t\t P.UNIQUEPOOLITEM, " : ""))
                    .append("\t\t\t\t\t PP.CODE,          ")
                    .append("P.PARENTPRODUCT_ID,          ")
                    .append("\t\t\t\t\t SD.CODE,          ")
                    .append("SD.SIZEDEFINITION_ID,          ")
                    .append("\t\t\t\t\t FM.CODE,          ")
                    .append("FM.FINISHINGMETHOD_ID,         ")
                    .append(" DEPL.DEPARTMENT_ID, DEPL.DEPARTMENTNUMBER, ")
                    .append("DEPL.DESCRIPTION ").toString();

            String sqlStatementCountGroupBy = new StringBuilder(" group by CUSTL.CUSTOMER_ID, CUSTL.CUSTOMERNUMBER,  ")
                    .append("          CUSTL.NAME, \t\t\t\t\t ")
                    .append("DPL.DISTRIBUTIONPOINT_ID,          ")
                    .append("DPL.DISTRIBUTIONPOINTNUMBER,          ")
                    .append("DPL.DESCRIPTION,          ")
                    .append("CRBCUST.DELIVERYDATE,          ")
                    .append("CRBCUST.DELIVERYROUTE_ID,          ")
                    .append((forPacking ? "          P.CODE, \t\t\t\t\t "
                            + "P.PRODUCT_ID, \t\t\t\t\t P.UNIQUEPOOLITEM, " : ""))
                    .append("\t\t\t\t\t PP.CODE,          ")
                    .append("P.PARENTPRODUCT_ID,          ")
                    .append("\t\t\t\t\t SD.CODE,          ")
                    .append("SD.SIZEDEFINITION_ID,          ")
                    .append("\t\t\t\t\t FM.CODE,          ")
                    .append("FM.FINISHINGMETHOD_ID,         ")
                    .append(" D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, ")
                    .append("D.DESCRIPTION ").toString();

            // Scans in counts content rows with an inscan record per group and keeps their
            // earliest required sterilization date. The finishing method comes from the unique
            // item, else the wearer inventory, else the delivery scan of the batch. When packing,
            // rows are grouped by container as well.
            String sqlScansIN = new StringBuilder(sqlStatementScanColumns)
                    .append((forPacking ? "       CRBCONT.CUSTOMERCONTAINER, " : ""))
                    .append("\t\t\t\tcount(1), MIN(CRBCONT.REQUIREDSTERILIZATIONDATE) ")
                    .append(sqlStatementScanTables)
                    .append(" join SCAN INSCAN on INSCAN.SCAN_ID = CRBCONT.INSCANRECORD_ID ")
                    .append(sqlStatementWhere)
                    .append(sqlStatementScanGroupBy)
                    .append((forPacking ? " \t\t\t\t, CRBCONT.CUSTOMERCONTAINER" : "")).toString();

            // Scans out is identical except that it joins the outscan record, so only items
            // already scanned out are counted.
            String sqlScansOUT = new StringBuilder(sqlStatementScanColumns)
                    .append((forPacking ? "       CRBCONT.CUSTOMERCONTAINER, " : ""))
                    .append("\t\t\t\tcount(1), MIN(CRBCONT.REQUIREDSTERILIZATIONDATE) ")
                    .append(sqlStatementScanTables)
                    .append(" join SCAN OUTSCAN on OUTSCAN.SCAN_ID = CRBCONT.OUTSCANRECORD_ID ")
                    .append(sqlStatementWhere)
                    .append(sqlStatementScanGroupBy)
                    .append((forPacking ? " \t\t\t\t, CRBCONT.CUSTOMERCONTAINER" : "")).toString();

            // Counts in sums counted content quantities per group, with the earliest required
            // sterilization date and, when packing, a container split.
            String sqlCountIN = new StringBuilder(sqlStatementCountColumns)
                    .append((forPacking ? "       CBCONT.CUSTOMERCONTAINER, " : ""))
                    .append(" sum(CBCONT.QUANTITY) as COUNTIN, MIN(CBCONT.REQUIREDSTERILIZATIONDATE) ")
                    .append(sqlStatementCountTables)
                    .append(sqlStatementWhere)
                    .append(sqlStatementCountGroupBy)
                    .append((forPacking ? " \t\t\t\t, CBCONT.CUSTOMERCONTAINER" : "")).toString();

            // Count out combines deliveries matched to counted content with deliveries listed
            // directly for the batch. Neither half has a container column, which is why packing
            // reads its count one column earlier. The second half returns NULL in place of the
            // minimum date, which setMinSterilizationDate ignores, and UNION drops identical rows.
            String sqlCountOUT = new StringBuilder(sqlStatementCountColumns)
                    .append(" CCD.QUANTITY as COUNTOUT, MIN(CBCONT.REQUIREDSTERILIZATIONDATE) ")
                    .append(sqlStatementCountTables)
                    .append(sqlStatementJoinCountInForCountOut)
                    .append(sqlStatementWhere)
                    .append(" and CCD.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID ")
                    .append(sqlStatementCountGroupBy)
                    .append(", CCD.QUANTITY ")
                    .append(" union ").append(sqlStatementScanColumns).append(" CCD.QUANTITY as COUNTOUT, NULL ")
                    .append(sqlStatementWhereScanTablesForCountOut).append(sqlStatementScanGroupBy)
                    .append(", CCD.QUANTITY").toString();

            // The four queries run in a fixed order: scans in, scans out, counts in, counts out.
            // Each later query merges its quantity into a row already in the list, or adds a new
            // row.
            result = new ArrayList<DTOCleanroomBatchDetails>();
            stmt = con.prepareStatement(sqlScansIN);
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            // The product description placeholder exists only when packing and comes first. Then
            // come parent product, size and finishing method languages, and finally the batch ID
            // from the WHERE clause.
            if (forPacking) {
                stmt.setLong(index++, languageID);
            }
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            stmt.setLong(index++, cleanroomBatchID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Scans in runs first, so every row becomes a new DTO without searching for an
                // existing one.
                DTOCleanroomBatchDetails dto = getDTOCleanRoomBatchDetailFromRS(rs, forPacking, true);
                index = (forPacking ? NO_FIXED_COLUMNS_FOR_PACKING : NO_FIXED_COLUMNS_FOR_STATUS_CONTROL);
                dto.setScanIn(rs.getInt(index++));
                // After the count read, the index points at the MIN required sterilization date
                // column.
                setMinSterilizationDate(rs, index, dto);
                // diff for Scans In + Count In - (Count Out + Scans Out)
                dto.setDiff((dto.getCountIn() + dto.getScanIn()) - (dto.getScanOut() + dto.getCountOut()));
                result.add(dto);
            }
            // Each query's result set and statement are closed before the next query is prepared,
            // so only one pair is open at a time.
            DbUtils.close(rs, stmt);

            stmt = con.prepareStatement(sqlScansOUT);
            index = 1;
            if (forPacking) {
                stmt.setLong(index++, languageID);
            }
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            stmt.setLong(index++, cleanroomBatchID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                DTOCleanroomBatchDetails dto = getDTOCleanRoomBatchDetailFromRS(rs, forPacking, true);
                index = (forPacking ? NO_FIXED_COLUMNS_FOR_PACKING : NO_FIXED_COLUMNS_FOR_STATUS_CONTROL);
                // The count is read before the lookup because the lookup may replace dto with an
                // existing row, which then receives the value.
                int scanOUT = rs.getInt(index++);
                // For packing, the customer container is part of the match (ignore flag false),
                // because the scan queries group by container.
                DTOCleanroomBatchDetails foundDTO = getDTOCleanRoomBatchDetailsWithSamePLPC(result, dto, forPacking,
                        false);
                // A matched row is removed from the list by the lookup and added back below, so
                // merged rows move to the end of the list.
                if (foundDTO != null) {
                    dto = foundDTO;
                }
                // A new row that found no match gets only the scan-out quantity. Its other
                // quantities stay at the DTO defaults.
                dto.setScanOut(scanOUT);
                setMinSterilizationDate(rs, index, dto);
                // diff for Scans In + Count In - (Count Out + Scans Out)
                dto.setDiff((dto.getCountIn() + dto.getScanIn()) - (dto.getScanOut() + dto.getCountOut()));
                result.add(dto);
            }
            DbUtils.close(rs, stmt);

            stmt = con.prepareStatement(sqlCountIN);
            index = 1;
            if (forPacking) {
                stmt.setLong(index++, languageID);
            }
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            stmt.setLong(index++, cleanroomBatchID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                DTOCleanroomBatchDetails dto = getDTOCleanRoomBatchDetailFromRS(rs, forPacking, true);
                index = (forPacking ? NO_FIXED_COLUMNS_FOR_PACKING : NO_FIXED_COLUMNS_FOR_STATUS_CONTROL);
                // The counted-in sum is read from the same position as the scan counts, because
                // the count select list has the same fixed columns.
                int countIN = rs.getInt(index++);

                DTOCleanroomBatchDetails foundDTO = getDTOCleanRoomBatchDetailsWithSamePLPC(result, dto, forPacking,
                        false);
                if (foundDTO != null) {
                    dto = foundDTO;
                }
                dto.setCountIn(countIN);
                setMinSterilizationDate(rs, index, dto);
                // diff for Scans In + Count In - (Count Out + Scans Out)
                dto.setDiff((dto.getCountIn() + dto.getScanIn()) - (dto.getScanOut() + dto.getCountOut()));
                result.add(dto);
            }
            DbUtils.close(rs, stmt);
            stmt = con.prepareStatement(sqlCountOUT);
            index = 1;
            if (forPacking) {
                stmt.setLong(index++, languageID);
            }
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            stmt.setLong(index++, cleanroomBatchID);
            // Count out is a UNION of two selects, so the binding pattern is repeated: optional
            // product language, three languages, then the batch for each half.
            if (forPacking) {
                stmt.setLong(index++, languageID);
            }
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            stmt.setLong(index++, cleanroomBatchID);
            rs = stmt.executeQuery();
            List<DTOCleanroomBatchDetails> nonUniques = new ArrayList<DTOCleanroomBatchDetails>();
            // Before merging count-out when packing, rows that share every key field except the
            // customer container are set aside, so the count-out attaches only to the first row
            // for each key.
            if (forPacking) {
                result = removeRecordSamePLPCDifferentCustomerContainer(result, nonUniques);
            }
            while (rs.next()) {
                // No container is read because the count-out select has no container column.
                DTOCleanroomBatchDetails dto = getDTOCleanRoomBatchDetailFromRS(rs, forPacking, false);
                // Count out has no container column, so when packing its quantity is column 27
                // instead of 28. Without packing it stays at 22.
                index = (forPacking ? (NO_FIXED_COLUMNS_FOR_PACKING - 1) : (NO_FIXED_COLUMNS_FOR_STATUS_CONTROL));
                int countOUT = rs.getInt(index++);
                // The count-out is set before the lookup because isSameRoute checks it: a row that
                // already has counted-in quantities accepts a count-out from another route.
                dto.setCountOut(countOUT);
                DTOCleanroomBatchDetails foundDTO = getDTOCleanRoomBatchDetailsWithSamePLPC(result, dto, forPacking,
                        true);
                if (foundDTO != null) {
                    dto = foundDTO;
                }
                dto.setCountOut(countOUT);
                setMinSterilizationDate(rs, index, dto);
                // The old value records the count-out as loaded, so
                // updateCleanCountsForCleanroomBatch can later write only the change the user
                // makes.
                dto.setOldCountOut(countOUT);
                // diff for Scans In + Count In - (Count Out + Scans Out)
                dto.setDiff((dto.getCountIn() + dto.getScanIn()) - (dto.getScanOut() + dto.getCountOut()));
                result.add(dto);
            }
            if (forPacking) {

                // The rows set aside for duplicate keys are appended at the end, with no count-out
                // merged into them.
                result.addAll(nonUniques);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private void setMinSterilizationDate(ResultSet rs, int index, DTOCleanroomBatchDetails dto) throws SQLException {
        // Keeps the earliest non-null date seen for the DTO. If the row's date is earlier than the
        // stored one it replaces it, while a NULL or later date leaves the stored one unchanged.
        Date date = rs.getDate(index);
        if (!rs.wasNull()) {
            if (dto.getMinSterilizationDate() == null
                    || ABSUtil.compareSQLDates(date, dto.getMinSterilizationDate()) < 0) {
                dto.setMinSterilizationDate(date);
            }
        }
    }

    private List<DTOCleanroomBatchDetails> removeRecordSamePLPCDifferentCustomerContainer(
            List<DTOCleanroomBatchDetails> result, List<DTOCleanroomBatchDetails> nonUniques) {
        // Keeps the first row for each key in original order. Every later row with the same key
        // goes into the nonUniques list passed in, which the caller appends after the count-out
        // merge.
        List<DTOCleanroomBatchDetails> uniques = new ArrayList<DTOCleanroomBatchDetails>();
        for (DTOCleanroomBatchDetails element : result) {
            if (!containsThisElement(uniques, element)) {
                uniques.add(element);
            } else {
                nonUniques.add(element);
            }
        }
        return uniques;
    }

    private boolean containsThisElement(List<DTOCleanroomBatchDetails> list, DTOCleanroomBatchDetails element) {
        // The key is customer number, department number, distribution point number, delivery date,
        // route number, and product, size, finishing method and parent product codes. The customer
        // container is not part of it. The delivery date and the four codes must be non-null on
        // the listed rows, because equals is called on them.
        for (DTOCleanroomBatchDetails dto : list) {
            if (dto.getCustomerNumber() == element.getCustomerNumber()
                    && dto.getDepartmentNo() == element.getDepartmentNo()
                    && dto.getConsPointNo() == element.getConsPointNo()
                    && dto.getDeliveryDate().equals(element.getDeliveryDate())
                    && dto.getRouteNumber() == element.getRouteNumber()
                    && dto.getProductCode().equals(element.getProductCode())
                    && dto.getSizeCode().equals(element.getSizeCode())
                    && dto.getFinishingMethodCode().equals(element.getFinishingMethodCode())
                    && dto.getParentProductCode().equals(element.getParentProductCode()))
                return true;
        }
        return false;
    }

    private DTOCleanroomBatchDetails getDTOCleanRoomBatchDetailFromRS(ResultSet rs, boolean forPacking,
            boolean loadCustomerContainer) throws SQLException, ServerArchipelException {
        // Reads from column 1 the fixed columns written by sqlStatementScanColumns or
        // sqlStatementCountColumns. The caller then reads the quantity at the fixed position for
        // the mode.
        int index = 1;
        DTOCleanroomBatchDetails dto = new DTOCleanroomBatchDetails();
        dto.setCustomerID(rs.getLong(index++));
        dto.setCustomerNumber(rs.getLong(index++));
        dto.setCustomerName(rs.getString(index++));
        dto.setConsPointID(rs.getLong(index++));
        dto.setConsPointNo(rs.getInt(index++));
        dto.setConsPointName(rs.getString(index++));
        dto.setDeliveryDate(rs.getDate(index++));
        dto.setRouteID(rs.getLong(index++));
        dto.setRouteNumber(rs.getInt(index++));
        if (forPacking) {
            dto.setProductID(rs.getLong(index++));
            dto.setProductCode(rs.getString(index++));
            // Only the exact string "Y" counts as true. NULL or any other value gives false.
            boolean productUniquePoolAllowed = "Y".equals(rs.getString(index++));
            int customerRelated = rs.getInt(index++);
            dto.setCustomerRelated(customerRelated);
            // A row is marked as pool only when the product allows unique pool items and the
            // customer's CUSTOMERRELATED value is at least 2.
            dto.setPool(productUniquePoolAllowed && customerRelated >= 2);
            dto.setProductDescription(rs.getString(index++));
        }
        dto.setParentProductId(rs.getLong(index++));
        dto.setParentProductCode(rs.getString(index++));
        dto.setParentProductDescription(rs.getString(index++));
        dto.setSizeID(rs.getLong(index++));
        dto.setSizeCode(rs.getString(index++));
        dto.setSizeDescription(rs.getString(index++));
        dto.setFinishingMethodID(rs.getLong(index++));
        dto.setFinishingMethodCode(rs.getString(index++));
        dto.setFinishingMethodDescription(rs.getString(index++));
        dto.setDepartmentID(rs.getLong(index++));
        dto.setDepartmentNo(rs.getInt(index++));
        dto.setDepartmentName(rs.getString(index++));
        // The container column is read only when the caller says the select includes it. The
        // count-out query passes false because it has no such column.
        if (loadCustomerContainer) {
            dto.setCustomerContainer(rs.getString(index++));
        }
        if (forPacking) {
            // When packing, one lookup per row asks whether sterilization is required for this
            // customer, product, size and finishing method, so large batches make many extra
            // calls.
            boolean isSterilizationRequired = pdProductListPerCustomer.isSterilizationRequired(dto.getCustomerID(), dto
                    .getProductID(), dto.getSizeID(), dto.getFinishingMethodID(), true);
            dto.setSterilizationRequired(isSterilizationRequired);
        }
        return dto;
    }

    private DTOCleanroomBatchDetails getDTOCleanRoomBatchDetailsWithSamePLPC(List<DTOCleanroomBatchDetails> result,
            DTOCleanroomBatchDetails newDTO, boolean forPacking, boolean ignoreCustomerContainer) {
        // An empty or null list has nothing to match, so the caller keeps the new DTO as a new
        // row.
        if (result == null || result.size() <= 0) {
            return null;
        }
        for (Iterator<DTOCleanroomBatchDetails> it = result.iterator(); it.hasNext();) {
            DTOCleanroomBatchDetails dto = it.next();
            // A row matches when customer, department and distribution point numbers, delivery
            // date, route (as judged by isSameRoute), size, finishing method and parent product
            // codes all agree. When packing, the product code must also agree, and so must the
            // customer container unless it is ignored. For containers, two nulls count as equal,
            // while a single null counts as different.
            if (dto.getCustomerNumber() != newDTO.getCustomerNumber()
                    || dto.getDepartmentNo() != newDTO.getDepartmentNo()
                    || dto.getConsPointNo() != newDTO.getConsPointNo()
                    || !dto.getDeliveryDate().equals(newDTO.getDeliveryDate()) || !isSameRoute(newDTO, dto)
                    || (forPacking && (!dto.getProductCode().equals(newDTO.getProductCode())))
                    || !dto.getSizeCode().equals(newDTO.getSizeCode())
                    || !dto.getFinishingMethodCode().equals(newDTO.getFinishingMethodCode())
                    || (!ignoreCustomerContainer && forPacking
                            && ((dto.getCustomerContainer() != null || newDTO.getCustomerContainer() != null) && (dto
                                    .getCustomerContainer() == null
                                    || newDTO.getCustomerContainer() == null
                                    || !dto.getCustomerContainer().equals(newDTO.getCustomerContainer()))))
                    || !dto.getParentProductCode().equals(newDTO.getParentProductCode())) {
                continue;
            }
            // The matched row is removed through the iterator, so the caller must add it back,
            // which every caller does after updating it.
            it.remove();
            return dto;
        }
        return null;

    }

    private boolean isSameRoute(DTOCleanroomBatchDetails newDTO, DTOCleanroomBatchDetails dto) {
        // Route is ignored when the existing row has counted-in quantities and the new one carries
        // a count-out, because deliveries can be on a different route than the counts. Otherwise
        // the route numbers must be equal.
        if (dto.getCountIn() > 0 && newDTO.getCountOut() > 0) {
            return true;
        } else if (dto.getRouteNumber() == newDTO.getRouteNumber()) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#updateCleanCountsForCleanroomBatch(long,
     * java.util.List, boolean)
     */
    @Override
    public void updateCleanCountsForCleanroomBatch(long cleanroomBatchID, List<DTOCleanroomBatchDetails> data,
            boolean forAutocomplete) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        // An empty or null list returns before any statement is prepared or anything is written.
        if (data == null || data.size() == 0) {
            return;
        }
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        long workstationId = getSession().getWorkstationID();
        // The update adds a delta to the existing open delivery, the one with no packing note, for
        // the same distribution point, date, product, size, finishing method and batch, instead of
        // overwriting its quantity.
        String sqlStmtUpdate = " update CLEANCOUNTDELIVERY CCD" + "    set CCD.QUANTITY = CCD.QUANTITY + ? "
                + " where CCD.DISTRIBUTIONPOINT_ID = ? "
                + "   and CCD.DELIVERYDATE = ? "
                + "   and CCD.PRODUCT_ID = ? "
                + "   and CCD.SIZEDEFINITION_ID = ? "
                + "   and CCD.FINISHINGMETHOD_ID = ? "
                + "   and CCD.PACKINGNOTE_ID is NULL "
                + "   and CCD.CLEANROOMBATCH_ID = ? ";
        try {
            stmtUpdate = con.prepareStatement(sqlStmtUpdate);
            DTOCleanroomBatchDetails dto = null;
            for (Iterator<DTOCleanroomBatchDetails> it = data.iterator(); it.hasNext();) {
                dto = it.next();
                // Null rows are skipped. Rows whose count-out still equals the loaded value are
                // skipped too, unless autocomplete forces every row to be written.
                if (dto != null && (dto.getCountOut() != dto.getOldCountOut() || forAutocomplete)) {
                    int countInspection = 0;
                    if (forAutocomplete) {
                        // Autocomplete subtracts inspection-stay items for the same product, size
                        // and finishing method from the quantity written.
                        countInspection = countBatchContentInspection(cleanroomBatchID, dto.getProductID(), dto
                                .getSizeID(), dto.getFinishingMethodID());
                    }
                    int index = 1;
                    if (!forAutocomplete) {
                        // The delta is the user's change: an old value of 5 edited to 8 adds 3,
                        // and edited to 2 adds -3.
                        stmtUpdate.setInt(index++, (dto.getCountOut() - dto.getOldCountOut()));
                    } else {
                        // Autocomplete adds the remaining difference minus inspection items. For
                        // example, a diff of 6 with 2 inspection items adds 4.
                        stmtUpdate.setInt(index++, dto.getDiff() - countInspection);
                    }
                    stmtUpdate.setLong(index++, dto.getConsPointID());
                    stmtUpdate.setDate(index++, dto.getDeliveryDate());
                    stmtUpdate.setLong(index++, dto.getProductID());
                    stmtUpdate.setLong(index++, dto.getSizeID());
                    stmtUpdate.setLong(index++, dto.getFinishingMethodID());
                    stmtUpdate.setLong(index++, cleanroomBatchID);
                    int noOfUpdatedRows = stmtUpdate.executeUpdate();
                    // No open delivery matched, so a new one is created. It stores the full
                    // count-out rather than the delta: an old value of 0 edited to 8 stores 8.
                    if (noOfUpdatedRows == 0) {
                        CleanCountDelivery ccd = new CleanCountDelivery(-1);
                        ccd.setDistributionPoint(new DistributionPoint(dto.getConsPointID()));
                        ccd.setProduct(new Product(dto.getProductID()));
                        ccd.setSizeDefinition(new SizeDefinition(dto.getSizeID()));
                        ccd.setFinishingMethod(new FinishingMethod(dto.getFinishingMethodID()));
                        // The new delivery has no packing note, so later calls with the same key
                        // find it through the PACKINGNOTE_ID IS NULL condition and update it.
                        ccd.setPackingNote(null);
                        if (!forAutocomplete) {
                            ccd.setQuantity(dto.getCountOut());
                        } else {
                            ccd.setQuantity((dto.getDiff() - countInspection));
                        }
                        ccd.setDeliveryDate(dto.getDeliveryDate());
                        ccd.setSystemUserID(getSysUserID());
                        // All deliveries created in one call share the timestamp taken once at the
                        // start, and the workstation comes from the session.
                        ccd.setTimestamp(sysDate);
                        ccd.setWorkstation(new Workstation(workstationId));
                        ccd.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
                        genericCreate(ccd);
                    }
                }
            }
        } catch (SQLException sqle) {
            // Only SQLException is caught here. ServerArchipelException from the called methods
            // passes straight through to the caller.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmtUpdate);
        }
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#getUniqueItemsForCleanroomBatch(long)
     */
    @Override
    public List<String> getUniqueItemsForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> uniqueItemPrimaryIdList = new ArrayList<String>();
        // The inner join to UNIQUEITEM leaves out content rows that hold only a ragged item, so
        // the list contains unique item primary IDs only.
        String sqlStatement = " select UI.PRIMARYID " + " from UNIQUEITEM UI, CLEANROOMBATCHCONTENT CBCONT "
                + " where CBCONT.CLEANROOMBATCH_ID = ? " + " and CBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cleanroomBatchID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                uniqueItemPrimaryIdList.add(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The list is empty, not null, when the batch has no unique items or when the query fails
        // and the handler returns.
        return uniqueItemPrimaryIdList;
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#getCleanroomBatchContentWithoutSterilizationRun(long)
     */
    @Override
    public List<Long> getCleanroomBatchContentWithoutSterilizationRun(long cleanroomBatchID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> cleanroomBatchContents = new ArrayList<Long>();
        // Selects rows that are not yet scanned out and not yet assigned to a sterilization run,
        // which are the ones still open for assignment.
        String sqlStatement = "   select CBC.CLEANROOMBATCHCONTENT_ID "
                + "from CLEANROOMBATCHCONTENT CBC "
                + "where CBC.CLEANROOMBATCH_ID = ? "
                + "and CBC.OUTSCANRECORD_ID is null "
                + "and CBC.STERILIZATIONRUN_ID is null";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cleanroomBatchID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                cleanroomBatchContents.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cleanroomBatchContents;
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#updateSterilizationRunForCleanroomBatchContentList(long, java.util.List)
     */
    @Override
    public void updateSterilizationRunForCleanroomBatchContentList(long sterilizationRunId,
            List<Long> cleanroomBatchContentList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        // A null or empty list returns early. This also keeps
        // argumentsListForSterilizationRunUpdate from receiving an empty list.
        if (cleanroomBatchContentList == null || cleanroomBatchContentList.size() == 0) {
            return;
        }
        // The IN list holds one placeholder per ID. The binding below fills the run, user and
        // timestamp first, then the IDs in list order.
        String list = argumentsListForSterilizationRunUpdate(cleanroomBatchContentList);

        String sqlStmtUpdate = new StringBuilder(" update CLEANROOMBATCHCONTENT CBC").append(
                "    set CBC.STERILIZATIONRUN_ID = ?,").append("    CBC.SYSTEMUSER_ID = ?,").append(
                "    CBC.TIMESTAMP = ?").append(" where CBC.CLEANROOMBATCHCONTENT_ID in ( ").append(list).append(" ) ")
                .toString();
        try {
            stmtUpdate = con.prepareStatement(sqlStmtUpdate);
            int index = 1;
            // Every listed row gets the same run, the session user and the current time in a
            // single statement.
            stmtUpdate.setLong(index++, sterilizationRunId);
            stmtUpdate.setLong(index++, getSession().getSysUserProfile().getID());
            stmtUpdate.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            for (Long cleanroomBatchContent : cleanroomBatchContentList) {
                stmtUpdate.setLong(index++, cleanroomBatchContent);
            }
            stmtUpdate.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmtUpdate);
        }
    }

    // one bind placeholder per list element, comma separated
    private String argumentsListForSterilizationRunUpdate(List<Long> cleanroomBatchContentList) {
        // Builds " ?, " per element and cuts the last two characters. For three IDs, " ?,  ?,  ?,
        // " becomes " ?,  ?,  ?". The list must be non-empty, which its caller checks.
        StringBuilder batchContentID = new StringBuilder();
        for (Long cleanroomBatchContent : cleanroomBatchContentList) {
            batchContentID.append(" ?, ");
        }
        String list = batchContentID.substring(0, batchContentID.length() - 2);
        return list;
    }

    @Override
    public void updateSterilizationRunForCleanroomBatchContent(long sterilizationRunId, long cleanroomBatchId,
            DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;

        // Assigns the run to the batch's content rows for one item. A null or empty container
        // selects rows with a NULL container, and any other value selects rows with that exact
        // container.
        String sqlStmtUpdate = new StringBuilder(" update CLEANROOMBATCHCONTENT CBCONTENT")
                .append("  set CBCONTENT.STERILIZATIONRUN_ID = ?,")
                .append("   CBCONTENT.TIMESTAMP           = ?,")
                .append("   CBCONTENT.SYSTEMUSER_ID       = ?")
                .append(" where CBCONTENT.CLEANROOMBATCHCONTENT_ID in")
                .append("   (select CBC.CLEANROOMBATCHCONTENT_ID")
                .append("     from CLEANROOMBATCHCONTENT CBC ")
                .append(" \t where CBC.CLEANROOMBATCH_ID = ?")
                .append("    and CBC.UNIQUEITEM_ID = ? ")
                .append(
                        (cleanroomBatchDetailsDto.getCustomerContainer() != null && !cleanroomBatchDetailsDto
                                .getCustomerContainer().isEmpty()) ? " \t and CBC.CUSTOMERCONTAINER = ? )"
                                : "  and CBC.CUSTOMERCONTAINER is NULL)")
                .toString();
        try {
            stmtUpdate = con.prepareStatement(sqlStmtUpdate);
            int index = 1;
            stmtUpdate.setLong(index++, sterilizationRunId);
            stmtUpdate.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(index++, getSession().getSysUserProfile().getID());
            stmtUpdate.setLong(index++, cleanroomBatchId);
            stmtUpdate.setLong(index++, cleanroomBatchDetailsDto.getUniqueItemId());
            // The container is bound only under the same condition that put its placeholder into
            // the SQL, so the count of placeholders and bindings always agrees.
            if (cleanroomBatchDetailsDto.getCustomerContainer() != null
                    && !cleanroomBatchDetailsDto.getCustomerContainer().isEmpty()) {
                stmtUpdate.setString(index++, cleanroomBatchDetailsDto.getCustomerContainer());
            }
            // The updated row count is only logged at debug level. Zero rows is not treated as an
            // error.
            int rows = stmtUpdate.executeUpdate();
            logger.debug(new StringBuilder(
                    "updateSterilizationRunForCleanroomBatchContent, updated ").append(rows).append(
                    " rows. sterilizationRunId / cleanroomBatchId = ").append(sterilizationRunId).append(" / ").append(
                    cleanroomBatchId).toString());
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmtUpdate);
        }
    }

    @Override
    public SterilizationRun getSterilizationRunForCleanroomBatchContent(long cleanroomBatchId,
            DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        SterilizationRun sterilizationRun = null;
        // Finds the run of the first batch content row whose unique item has the DTO's product,
        // size and finishing method. A null container selects rows with a NULL container, and
        // otherwise the container must be equal. The run is null when no row is found or its
        // column is NULL.
        String sqlStmtUpdate = new StringBuilder(
                "  select CBC.STERILIZATIONRUN_ID ")
                .append("    from CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI ")
                .append(" \t where CBC.CLEANROOMBATCH_ID = ?")
                .append("\t\t and CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ")
                .append("\t and UI.PRODUCT_ID = ? ")
                .append("\t and UI.SIZEDEFINITION_ID = ?  ")
                .append("\t and UI.FINISHINGMETHOD_ID = ?")
                .append(
                        (cleanroomBatchDetailsDto.getCustomerContainer() != null) ? " \t and CBC.CUSTOMERCONTAINER = ?"
                                : ("  and CBC.CUSTOMERCONTAINER is NULL")).toString();
        try {
            stmt = con.prepareStatement(sqlStmtUpdate);
            int index = 1;
            stmt.setLong(index++, cleanroomBatchId);
            stmt.setLong(index++, cleanroomBatchDetailsDto.getProductID());
            stmt.setLong(index++, cleanroomBatchDetailsDto.getSizeID());
            stmt.setLong(index++, cleanroomBatchDetailsDto.getFinishingMethodID());
            if (cleanroomBatchDetailsDto.getCustomerContainer() != null) {
                stmt.setString(index++, cleanroomBatchDetailsDto.getCustomerContainer());
            }
            rs = stmt.executeQuery();
            // Only the first row is examined, so when several rows match, which run is returned
            // depends on the row order the database produces.
            if (rs.next()) {
                long sterilizationRunId = rs.getLong(1);
                if (!rs.wasNull()) {
                    sterilizationRun = new SterilizationRun(sterilizationRunId);
                    // The run is loaded in full through genericLoadInfo, so the caller receives
                    // its complete data, not just the ID.
                    this.genericLoadInfo(sterilizationRun);
                }
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sterilizationRun;
    }

    @Override
    public Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchId, UniqueItem uniqueItem)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Date, Long> routeAndDateForUniqueItem = null;
        // Returns a map with a single entry, delivery date to delivery route ID, from the first
        // matching row, or null when the item is not in the batch. A NULL route reads as 0.
        String sqlStmtUpdate = " select CBCUST.DELIVERYDATE, CBCUST.DELIVERYROUTE_ID " + " \t\tfrom CLEANROOMBATCHCONTENT CBC, "
                + "CLEANROOMBATCHCUSTOMER CBCUST " + " \t\twhere CBC.UNIQUEITEM_ID = ? "
                + " \t\t\tand CBC.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID" + "\t\t "
                + " and CBCUST.CLEANROOMBATCH_ID = ?";
        try {
            stmt = con.prepareStatement(sqlStmtUpdate);
            int index = 1;
            stmt.setLong(index++, uniqueItem.getID());
            stmt.setLong(index++, cleanroomBatchId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                routeAndDateForUniqueItem = new HashMap<Date, Long>();
                routeAndDateForUniqueItem.put(rs.getDate(1), rs.getLong(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeAndDateForUniqueItem;
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#getRouteAndDateForUniqueItemWithSameProductSizeFM(long, obvatia.bl.scan.UniqueItem)
     */
    @Override
    public Map<Date, Long> getRouteAndDateForUniqueItemWithSameProductSizeFM(long cleanroomBatchId,
            UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Date, Long> routeAndDateForUniqueItem = null;
        // Finds batch customers of this batch that hold an item with the same product, size and
        // finishing method, whose wearer is at the same distribution point as the given item's
        // wearer. Ordering by delivery date means the earliest date is taken.
        String sqlStmtUpdate = new StringBuilder(" select CBCUST.DELIVERYDATE, CBCUST.DELIVERYROUTE_ID ").append(
                " from CLEANROOMBATCHCONTENT ").append(" CBC, CLEANROOMBATCHCUSTOMER CBCUST, UNIQUEITEM ").append(
                "            UI, UNIQUEITEMNONPOOL      UINP, WEAREREMPLOYMENT       WEMP").append(
                " where UI.PRODUCT_ID = ?").append(" and UI.SIZEDEFINITION_ID = ?").append(
                " and UI.FINISHINGMETHOD_ID = ?").append(" and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID")
                .append(" and UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID").append(
                        " and WEMP.DISTRIBUTIONPOINT_ID = CBCUST.DISTRIBUTIONPOINT_LINK_ID").append(
                        " and UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID").append(
                        " and CBC.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID").append(
                        " and CBCUST.CLEANROOMBATCH_ID = ?").append(
                        " and CBCUST.DISTRIBUTIONPOINT_LINK_ID = ").append("       (select WE.DISTRIBUTIONPOINT_ID").append(
                        "           from UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE").append(
                        "          where UINP.UNIQUEITEM_ID = ?").append(
                        "            and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID)").append(
                        "  order by CBCUST.DELIVERYDATE asc").toString();
        try {
            stmt = con.prepareStatement(sqlStmtUpdate);
            int index = 1;
            // The given item's product, size definition and finishing method must be set, because
            // their IDs are read without null checks.
            stmt.setLong(index++, uniqueItem.getProduct().getID());
            stmt.setLong(index++, uniqueItem.getSizeDefinition().getID());
            stmt.setLong(index++, uniqueItem.getFinishingMethod().getID());
            stmt.setLong(index++, cleanroomBatchId);
            stmt.setLong(index++, uniqueItem.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                routeAndDateForUniqueItem = new HashMap<Date, Long>();
                routeAndDateForUniqueItem.put(rs.getDate(1), rs.getLong(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeAndDateForUniqueItem;
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#updateCleanroomBatchCustomer(long, long)
     */
    @Override
    public void updateCleanroomBatchCustomer(long oldCleanroomBatchCustomerID, long newCleanroomBatchBatchID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            // Moves every content row from the old batch customer to the new one, stamping the
            // session user and the current time. The second parameter is the new batch customer ID
            // despite its name.
            String sqlStatement = " UPDATE CLEANROOMBATCHCONTENT CBCONT SET CBCONT.CLEANROOMBATCHCUSTOMER_ID = ? "
                    + ", CBCONT.TIMESTAMP = ?, CBCONT.SYSTEMUSER_ID = ?  " + " WHERE  CBCONT.CLEANROOMBATCHCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, newCleanroomBatchBatchID);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, oldCleanroomBatchCustomerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#updateCleanroomBatchContentForUniqueItem(long, long, java.util.List)
     */
    @Override
    public void updateCleanroomBatchContentForUniqueItem(long uniqueItemID, long raggedItemID,
            List<Long> cleanroomBatchIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // Replaces the unique item with a ragged item on the item's content rows in the listed
            // batches: UNIQUEITEM_ID becomes NULL and RAGGEDITEM_ID gets the given value. The
            // batch IDs are written into the SQL as numeric literals.
            String sqlStatement = new StringBuilder(
                    " UPDATE CLEANROOMBATCHCONTENT CBCONT SET CBCONT.UNIQUEITEM_ID = ?, CBCONT.RAGGEDITEM_ID = ? ").append(
                    ", CBCONT.TIMESTAMP = ?, CBCONT.SYSTEMUSER_ID = ? ").append(
                    "where CBCONT.CLEANROOMBATCH_ID in (").append(getIDListSeparatedByCommaString(cleanroomBatchIDList))
                    .append(") ").append("and CBCONT.UNIQUEITEM_ID = ?").toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // UNIQUEITEM_ID is cleared while the last placeholder still selects rows by the old
            // unique item ID. The WHERE clause sees the rows before the update, so both work in
            // one statement.
            stmt.setNull(index++, Types.NUMERIC);
            stmt.setLong(index++, raggedItemID);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, uniqueItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private String getIDListSeparatedByCommaString(List<Long> cleanroomBatchIDList) {
        // Joins the Long values with commas and removes the trailing comma, so [4, 7] becomes
        // "4,7". An empty list makes substring(0, -1) throw StringIndexOutOfBoundsException.
        StringBuffer buf = new StringBuffer();
        for (Iterator it = cleanroomBatchIDList.iterator(); it.hasNext();) {
            Long batchId = (Long) it.next();
            buf.append(String.valueOf(batchId));
            buf.append(",");
        }
        String cleanroomBatchIDListString = buf.toString();
        return cleanroomBatchIDListString.substring(0, cleanroomBatchIDListString.length() - 1);
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#deleteCleanroomBatchContentForUniqueItem(long, long)
     */
    @Override
    public void deleteCleanroomBatchContentForUniqueItem(long uniqueItemID, long cleanroomBatchID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // The subquery refers back to the outer row, so the statement deletes the content rows
            // of the given batch that hold the given unique item.
            String sqlStatement = "  DELETE FROM CLEANROOMBATCHCONTENT CBCONT" + "\twhere CBCONT.CLEANROOMBATCHCONTENT_ID = "
                    + "\t(select CBCONT.CLEANROOMBATCHCONTENT_ID "
                    + "  from CLEANROOMBATCH CB " + "  where CB.CLEANROOMBATCH_ID = ? " + "  and "
                    + "CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " + "  and CBCONT.UNIQUEITEM_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, uniqueItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void deleteCleanroomBatchContentForUniqueItem(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Clears OUTSCANRECORD_ID on the item's content rows in every batch whose status is 8
            // and deletes nothing. Unlike other writers, it leaves the audit user and timestamp
            // unchanged.
            String sqlStatement = "   update CLEANROOMBATCHCONTENT CBCONT set CBCONT.OUTSCANRECORD_ID = null "
                    + "  where CBCONT.CLEANROOMBATCHCONTENT_ID in "
                    + "  (select CBCONT.CLEANROOMBATCHCONTENT_ID "
                    + "  from CLEANROOMBATCH CB " + "  where CB.batchstatus = ? " + "  and "
                    + "CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " + "  and CBCONT.UNIQUEITEM_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, 8L);
            stmt.setLong(index++, uniqueItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<Long> getCleanroomBatchCustomerForUniqueItem(long uniqueItemID, long cleanroomBatchID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Long> cleanroomBatchCustomersList = new ArrayList<Long>();
        try {
            // Returns the batch customer IDs of the item's content rows in the batch, with NULLs
            // skipped and duplicates removed, in the order the rows arrive.
            String sqlStatement = "  select CBCONT.CLEANROOMBATCHCUSTOMER_ID FROM CLEANROOMBATCHCONTENT CBCONT"
                    + " \twhere CBCONT.CLEANROOMBATCHCONTENT_ID = "
                    + "\t(select CBCONT.CLEANROOMBATCHCONTENT_ID "
                    + "  from CLEANROOMBATCH CB "
                    + "  where CB.CLEANROOMBATCH_ID = ? " + "  and "
                    + "CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " + "  and CBCONT.UNIQUEITEM_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, cleanroomBatchID);
            // The index is not advanced after this last binding because no placeholder follows.
            stmt.setLong(index, uniqueItemID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                long custID = rs.getLong(1);
                // wasNull keeps a NULL batch customer from being added as 0, and contains keeps
                // each ID at most once.
                if (!rs.wasNull() && !cleanroomBatchCustomersList.contains(custID)) {
                    cleanroomBatchCustomersList.add(custID);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cleanroomBatchCustomersList;
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#areStillRecordsForCleanroomBatchCustomer(long)
     */
    @Override
    public boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Only the presence of a row matters. The selected constant is never read.
            String sqlStatement = "  select (1) FROM CLEANROOMBATCHCONTENT CBCONT"
                    + " \twhere CBCONT.CLEANROOMBATCHCUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cleanroomBatchCustomerID);
            rs = stmt.executeQuery();

            // The answer is true as soon as one content row references the batch customer. A query
            // failure returns false once the handler returns.
            if (!rs.next()) {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#updateCleanroomBatchContentForRaggedItem(long, long, long)
     */
    @Override
    public void updateCleanroomBatchContentForRaggedItem(long uniqueItemID, long raggedItemID, long cleanroomBatchID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            // Reverses updateCleanroomBatchContentForUniqueItem for one batch: the row holding the
            // ragged item gets the unique item, and RAGGEDITEM_ID is cleared.
            String sqlStatement = " UPDATE CLEANROOMBATCHCONTENT CBCONT SET CBCONT.UNIQUEITEM_ID = ?, CBCONT.RAGGEDITEM_ID = ? "
                    + ", CBCONT.TIMESTAMP = ?, CBCONT.SYSTEMUSER_ID = ? "
                    + "\twhere CBCONT.CLEANROOMBATCHCONTENT_ID ="
                    + "\t(select CBCONT.CLEANROOMBATCHCONTENT_ID "
                    + "  from CLEANROOMBATCH CB "
                    + "  where CB.CLEANROOMBATCH_ID = ? "
                    + "  and "
                    + "CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " + "  and CBCONT.RAGGEDITEM_ID = ?)";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, uniqueItemID);
            stmt.setNull(index++, Types.NUMERIC);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, raggedItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<Long> getCleanroomBatchCustomerForRaggedItem(long raggedItemID, long cleanroomBatchID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Long> cleanroomBatchCustomersList = new ArrayList<Long>();
        try {
            // Same query as the unique-item variant but filtered by ragged item. There is no
            // wasNull or duplicate check, so a NULL batch customer comes back as 0.
            String sqlStatement = "  select CBCONT.CLEANROOMBATCHCUSTOMER_ID FROM CLEANROOMBATCHCONTENT CBCONT"
                    + " \twhere CBCONT.CLEANROOMBATCHCONTENT_ID = "
                    + "\t(select CBCONT.CLEANROOMBATCHCONTENT_ID "
                    + "  from CLEANROOMBATCH CB "
                    + "  where CB.CLEANROOMBATCH_ID = ? "
                    + "  and "
                    + "CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " + "  and CBCONT.RAGGEDITEM_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, raggedItemID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                cleanroomBatchCustomersList.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cleanroomBatchCustomersList;
    }

    @Override
    public void deleteCleanroomBatchContentForRaggedItem(long raggedItemID, long cleanroomBatchID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Deletes the content rows of the given batch that hold the given ragged item. The
            // subquery refers back to the outer row, as in the unique-item delete.
            String sqlStatement = "  DELETE FROM CLEANROOMBATCHCONTENT CBCONT" + "\twhere CBCONT.CLEANROOMBATCHCONTENT_ID = "
                    + "\t(select CBCONT.CLEANROOMBATCHCONTENT_ID "
                    + "  from CLEANROOMBATCH CB " + "  where CB.CLEANROOMBATCH_ID = ? " + "  and "
                    + "CBCONT.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID " + "  and CBCONT.RAGGEDITEM_ID = ?)";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, raggedItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#updateContentSterilizationDateForBatch(java.sql.Date, long)
     */
    @Override
    public void updateContentSterilizationDateForBatch(Date newSterilizationDate, long cleanroomBatchID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        // Only rows that already have a required sterilization date are changed. The joins also
        // leave out rows without a batch customer and rows whose item's product does not resolve.
        String sqlStmtUpdate = " update CLEANROOMBATCHCONTENT"
                + "    set REQUIREDSTERILIZATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where CLEANROOMBATCHCONTENT_ID in "
                + "       (select CRBCONT.CLEANROOMBATCHCONTENT_ID "
                + "          from CLEANROOMBATCHCONTENT CRBCONT "
                + "          left outer join UNIQUEITEM UI on CRBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                + "          left outer join RAGGEDITEM RI on CRBCONT.RAGGEDITEM_ID = RI.RAGGEDITEM_ID "
                + "          join CLEANROOMBATCHCUSTOMER CRBCUST on CRBCONT.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID "
                + "          join PRODUCT P on P.PRODUCT_ID = nvl(UI.PRODUCT_ID, RI.PRODUCT_LINK_ID) "
                + "        where CRBCONT.CLEANROOMBATCH_ID = ? " + "           and CRBCONT.REQUIREDSTERILIZATIONDATE is not null)";
        try {
            stmtUpdate = con.prepareStatement(sqlStmtUpdate);
            int index = 1;
            // The new date, session user and current time are bound before the batch ID, following
            // the placeholder order in the text.
            stmtUpdate.setDate(index++, newSterilizationDate);
            stmtUpdate.setLong(index++, getSession().getSysUserProfile().getID());
            stmtUpdate.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(index++, cleanroomBatchID);
            stmtUpdate.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmtUpdate);
        }
    }

    @Override
    public boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID)
            throws ServerArchipelException {
        // True when the unique item has a content row in the batch that has already been scanned
        // out.
        String sqlStatement = new StringBuilder("select 1 ").append("  from CLEANROOMBATCHCONTENT CBCONT ").append(" where CBCONT.OUTSCANRECORD_ID is not null ").append("   and CBCONT.CLEANROOMBATCH_ID = ? \t\t").append("and CBCONT.UNIQUEITEM_ID = ?").toString();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cleanroomBatchID);
            stmt.setLong(2, uniqueItemID);
            rs = stmt.executeQuery();

            // An empty result means no outscanned row. An SQL error also returns false once
            // handled, so the caller cannot tell the two cases apart.
            if (!rs.next()) {
                return false;
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    @Override
    public boolean existsInscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID)
            throws ServerArchipelException {
        // True when the unique item has a content row in the batch with an inscan record. It
        // mirrors the outscan check.
        String sqlStatement = new StringBuilder("select 1 ")
                .append("  from CLEANROOMBATCHCONTENT CBCONT ")
                .append(" where CBCONT.INSCANRECORD_ID is not null ")
                .append("   and CBCONT.CLEANROOMBATCH_ID = ? \t\t")
                .append("and CBCONT.UNIQUEITEM_ID = ?").toString();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cleanroomBatchID);
            stmt.setLong(2, uniqueItemID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see obvatia.dal.ors.IPDCleanroomBatchContent#clearOutscanRecordIDForUniqueItem(long, long)
     */
    @Override
    public void clearOutscanRecordIDForUniqueItem(long uniqueItemID, long cleanroomBatchID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // Removes the outscan link from the item's content rows in the batch, so the item is
            // no longer treated as scanned out there. The audit user and time are updated.
            String sqlStatement = " update CLEANROOMBATCHCONTENT CBCONT " + "\t\t set CBCONT.OUTSCANRECORD_ID = null, "
                    + "        CBCONT.SYSTEMUSER_ID    = ?, " + "        CBCONT.TIMESTAMP        = ?  "
                    + " where CBCONT.CLEANROOMBATCH_ID = ? " + "    and CBCONT.UNIQUEITEM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, cleanroomBatchID);
            stmt.setLong(index++, uniqueItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public int countBatchContentInspection(long batchId, long prodId, long sizeId, long fmId)
            throws ServerArchipelException {
        // Counts inscanned unique items in the batch with the given product, size and finishing
        // method whose stay has STAYTYPE 1 and the stay number bound below. Ragged items do not
        // count, because of the inner join to UNIQUEITEM.
        String sql = "select count(1)\n" + "  from cleanroombatchcontent cbc, uniqueitem u, stay s\n"
                + " where cbc.cleanroombatch_id = ?\n" + "   and cbc.inscanrecord_id is not null\n"
                + "   and u.uniqueitem_id = cbc.uniqueitem_id " + "  and u.product_id = ? " + "    and u.sizedefinition_id = ?\n"
                + "   and u.finishingmethod_id = ?\n" + "   and s.stay_id = u.stay_id\n"
                + "   and s.staytype = 1\n" + "   and s.staynr = ?";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, batchId);
            stmt.setLong(2, prodId);
            stmt.setLong(3, sizeId);
            stmt.setLong(4, fmId);
            // The stay number is fixed at 33 and bound here, not taken from the caller.
            stmt.setInt(5, 33);

            rs = stmt.executeQuery();
            // A COUNT without GROUP BY always returns one row, so this early return is only a
            // guard. An SQL error also yields 0 once handled.
            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
