/*
 * Reads and writes unique residential items and answers lookups about them for scanning,
 * product-assignment imports, the web screens and the SI app. Load, create and store work through
 * the SQL strings set in the constructor together with loadInfo and createOrStore. Most lookups
 * are literal SQL run through the private helpers at the end: prepare binds varargs by position,
 * queryLongs, queryLong and queryString read the first column, queryWeb maps the shared WEB_SELECT
 * columns into web DTOs, and execute runs updates. The helpers take Transaction.getConnection(),
 * so their statements run on the caller's current connection, and they pass errors to
 * ExceptionHandlerServer.handle. Ids of zero or less stand for "none": setId writes them as NULL,
 * and lookups answer 0, -1 or null when nothing matches.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.DTOURIMissingItem;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence of unique residential items (UNIQUERESIDENTIALITEM, with the product of each item in
 * UNIQUERESIDENTIALITEMPRODUCT): the garments of residents (clients) of a customer, found by their
 * primary or secondary id code.
 */
@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem> implements IPDUniqueResidentialItem {

    /**
     * The 16 columns in the order of CREATE's placeholders and of LOAD's result. loadInfo reads
     * them by position from column 2 on, and the status code that LOAD appends after them is
     * column 17.
     */
    private static final String COLUMNS = "UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID, STATUSCHANGEDATE, "
            + "STAY_ID, LASTSTAYDATE, LASTSTATUS_ID, LASTSTAY_ID, LASTCHANGEDATE, LASTOUTSCANDATE, NUMBEROFWASHES, REMARK, SYSTEMUSER_ID, TIMESTAMP";

    /** The item, its client and customer, product, size and colour, as shown on the web and in the SI app. */
    private static final String WEB_SELECT = "select uri.uniqueresidentialitem_id, uri.primaryid, uri.secondaryid, cl.customer_id, cl.client_id, "
            + "cl.name, p.product_id, p.code, (select pd.description from PRODUCT_DESC pd where pd.product_id = p.product_id and rownum = 1), "
            + "s.code, up.color, uri.status_id, uri.lastinscandate, nvl(uri.deleted, 'N') "
            + "from UNIQUERESIDENTIALITEM uri join CLIENT cl on cl.client_id = uri.client_id "
            + "left outer join UNIQUERESIDENTIALITEMPRODUCT up on up.uniqueresidentialitem_id = uri.uniqueresidentialitem_id "
            + "left outer join PRODUCT p on p.product_id = up.product_id "
            + "left outer join SIZEDEFINITION s on s.sizedefinition_id = up.sizedefinition_id ";

    public PDUniqueResidentialItem() {
        // getParams(16) is sized to the 16 names in COLUMNS. createOrStore binds them in this same
        // order, with the id first.
        CREATE = "insert into UNIQUERESIDENTIALITEM (" + COLUMNS + ") values (" + getParams(16) + ")";
        // The same columns as CREATE without the id, which moves to the where clause.
        // createOrStore therefore binds 15 values and then the id as the 16th.
        STORE = "update UNIQUERESIDENTIALITEM set PRIMARYID = ?, CLIENT_ID = ?, BUSINESSUNIT_ID = ?, STATUS_ID = ?, STATUSCHANGEDATE = ?, "
                + "STAY_ID = ?, LASTSTAYDATE = ?, LASTSTATUS_ID = ?, LASTSTAY_ID = ?, LASTCHANGEDATE = ?, LASTOUTSCANDATE = ?, "
                + "NUMBEROFWASHES = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ?";
        REMOVE = "delete from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?";
        // the code of the status comes last: taking an item out of circulation decides by it
        LOAD = "select " + COLUMNS + ", (select S.CODE from STATUS S where S.STATUS_ID = UNIQUERESIDENTIALITEM.STATUS_ID)"
                + " from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?";
        // Reads the row's last user and timestamp and locks the row with for update until the
        // transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ? for update";
    }

    // ------------------------------------------------------------------ load / create / store

    @Override
    public void loadInfo(PreparedStatement stmt, UniqueResidentialItem po) throws Exception {
        ResultSet rs = null;
        try {
            // Only the id is bound, and the result must have the layout of LOAD including column
            // 17. A missing row raises NO_DATA_FOUND rather than leaving po partly filled.
            stmt.setLong(1, po.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            po.setPrimaryid(rs.getString(2));
            // Columns are read one after another from CLIENT_ID (column 3) in COLUMNS order, and
            // index stands at 17 after TIMESTAMP. Column 1, the id, is skipped because po already
            // carries it.
            int index = 3;
            po.setClient(new Client(rs.getLong(index++)));
            long bu = rs.getLong(index++);
            // getLong returns 0 for NULL, so wasNull is needed to tell a NULL foreign key from a
            // real one. A NULL key becomes a null reference, not an object with id 0.
            po.setBusinessunit(rs.wasNull() ? null : new BusinessUnit(bu));
            long status = rs.getLong(index++);
            // The status code is read from column 17, the subselect in LOAD, by fixed position.
            // The last status below gets only its id, with no code.
            po.setStatus(rs.wasNull() ? null : new Status(status, rs.getString(17)));
            po.setStatusChangeDate(rs.getTimestamp(index++));
            long stay = rs.getLong(index++);
            po.setStay(rs.wasNull() ? null : new Stay(stay));
            po.setLastStayDate(rs.getTimestamp(index++));
            long lastStatus = rs.getLong(index++);
            po.setLastStatus(rs.wasNull() ? null : new Status(lastStatus));
            long lastStay = rs.getLong(index++);
            po.setLastStay(rs.wasNull() ? null : new Stay(lastStay));
            // LASTCHANGEDATE is read as a date without time, matching setDate in createOrStore and
            // the java.sql.Date that moveToClient writes.
            po.setLastChangeDate(rs.getDate(index++));
            po.setLastOutScanDate(rs.getTimestamp(index++));
            po.setNumberOfWashes(rs.getInt(index++));
            po.setRemark(rs.getString(index++));
            po.setSystemUserID(rs.getLong(index++));
            po.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Create binds the new id first; store binds the id last. The primary id is not a field of the
     * business object: create takes the next value of SEQ_UNIQUERESIDENTIALITEMCODE, store keeps it.
     */
    private long createOrStore(PreparedStatement stmt, UniqueResidentialItem po, long sysUserID, boolean create) throws SQLException {
        int index = 1;
        long id = 0;
        if (create) {
            // The new id comes from getTableNextID on the statement's own connection. It is set on
            // po before the insert runs.
            id = getTableNextID(stmt.getConnection(), "UNIQUERESIDENTIALITEM");
            po.setID(id);
            stmt.setLong(index++, id);
            // An item without a primary id gets its own id as text as its code; for example, id
            // 5012 is stored with primary id "5012".
            stmt.setString(index++, po.getPrimaryid() != null ? po.getPrimaryid() : String.valueOf(id));
        } else {
            // Store binds the primary id as it is read from the row itself, so an update keeps the
            // stored code whatever po holds. queryStringQuietly turns a failure into null, which
            // keeps this method's checked exceptions to SQLException.
            stmt.setString(index++, queryStringQuietly("select primaryid from UNIQUERESIDENTIALITEM where uniqueresidentialitem_id = ?", po.getID()));
        }
        // setId writes 0 as NULL. A missing client, unit, status or stay is therefore stored as
        // NULL, and loadInfo reads it back as null.
        setId(stmt, index++, po.getClient() == null ? 0 : po.getClient().getID());
        setId(stmt, index++, po.getBusinessunit() == null ? 0 : po.getBusinessunit().getID());
        setId(stmt, index++, po.getStatus() == null ? 0 : po.getStatus().getID());
        stmt.setTimestamp(index++, po.getStatusChangeDate());
        setId(stmt, index++, po.getStay() == null ? 0 : po.getStay().getID());
        stmt.setTimestamp(index++, po.getLastStayDate());
        setId(stmt, index++, po.getLastStatus() == null ? 0 : po.getLastStatus().getID());
        setId(stmt, index++, po.getLastStay() == null ? 0 : po.getLastStay().getID());
        stmt.setDate(index++, po.getLastChangeDate());
        stmt.setTimestamp(index++, po.getLastOutScanDate());
        stmt.setInt(index++, po.getNumberOfWashes());
        stmt.setString(index++, po.getRemark());
        stmt.setLong(index++, sysUserID);
        // Every create or store stamps the row with the current time and with the user given by
        // the caller.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // Only store has a 16th placeholder: the id in its where clause.
        if (!create) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that touches no rows means the item no longer exists, and this is reported as
        // NO_DATA_FOUND. The insert's row count is not examined.
        if (!create && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Store returns 0, because id is only assigned on the create path.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, UniqueResidentialItem po, long sysUserID) throws Exception {
        // Returns the new id, which createOrStore has also set on po.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, UniqueResidentialItem po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * The items that meet the criteria (fields named by their UNIQUERESIDENTIALITEM column), all
     * without criteria.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList<UniqueResidentialItem> al = new ArrayList<UniqueResidentialItem>();
        // getSQLWhere builds the condition from sc. A null sc, or a null or blank condition,
        // selects every item, and sc's variables are bound only when a condition exists.
        String where = sc == null ? null : getSQLWhere(sc);
        boolean hasWhere = where != null && where.trim().length() > 0;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only ids are selected, ordered by primary id. Each item is then filled through
            // loadInfo(uri) before it is added.
            stmt = Transaction.getConnection().prepareStatement("select uniqueresidentialitem_id from UNIQUERESIDENTIALITEM "
                    + (hasWhere ? "where " + where : "") + " order by primaryid");
            if (hasWhere) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                UniqueResidentialItem uri = new UniqueResidentialItem(rs.getLong(1));
                loadInfo(uri);
                al.add(uri);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Properties are used unchanged, so a criteria field must already be the
        // UNIQUERESIDENTIALITEM column name.
        return property;
    }

    // ------------------------------------------------------------------ id codes

    @Override
    public void moveToClient(long foreignKey, long deliveryNoteID, UniqueResidentialItem po, boolean synchronize) throws ServerArchipelException {
        // Sets the new client, stamps today's date as the last change date, and records the
        // session user and the current time. The in-memory po gets a Client holding only that id.
        execute("update UNIQUERESIDENTIALITEM set client_id = ?, lastchangedate = ?, systemuser_id = ?, timestamp = ? where uniqueresidentialitem_id = ?",
                foreignKey, new java.sql.Date(System.currentTimeMillis()), getSysUserID(), new Timestamp(System.currentTimeMillis()), po.getID());
        po.setClient(new Client(foreignKey));
    }

    @Override
    public ArrayList getAllForClient(long clientID) throws ServerArchipelException {
        ArrayList<UniqueResidentialItem> al = new ArrayList<UniqueResidentialItem>();
        // Items flagged deleted = 'Y' are left out. A NULL flag counts as not deleted here and in
        // the other queries of this class.
        for (Long id : queryLongs("select uniqueresidentialitem_id from UNIQUERESIDENTIALITEM where client_id = ? and nvl(deleted, 'N') = 'N' order by primaryid", clientID)) {
            UniqueResidentialItem uri = new UniqueResidentialItem(id);
            loadInfo(uri);
            al.add(uri);
        }
        return al;
    }

    @Override
    public long getUniqueResidentialItemID(String idCode) throws ServerArchipelException {
        // Uses the defaults: deleted items are excluded, and there is no limit by business unit or
        // product type.
        return getUniqueResidentialItemID(idCode, false);
    }

    @Override
    public long getUniqueResidentialItemID(String idCode, boolean includeDeletedItems) throws ServerArchipelException {
        return getUniqueResidentialItemID(idCode, includeDeletedItems, false, false);
    }

    /**
     * -1 when no item has the code (as PwbService and the ragged items lookup expect); limited to
     * the session's business unit when asked.
     */
    @Override
    public long getUniqueResidentialItemID(String idCode, boolean includeDeletedItems, boolean businessUnitSpecific, boolean productTypeSpecific)
            throws ServerArchipelException {
        // The code may match either the primary or the secondary column. min() picks the lowest id
        // when several items share the code.
        StringBuilder sql = new StringBuilder("select min(uniqueresidentialitem_id) from UNIQUERESIDENTIALITEM where (primaryid = ? or secondaryid = ?) ");
        if (!includeDeletedItems) {
            sql.append("and nvl(deleted, 'N') = 'N' ");
        }
        long id;
        if (businessUnitSpecific) {
            sql.append("and businessunit_id = ? ");
            // The extra placeholder takes the business unit of the current session. An item in
            // another unit then counts as not found and yields -1.
            id = queryLong(sql.toString(), idCode, idCode, getSession().getCurrentBusinessUnit().getID());
        } else {
            id = queryLong(sql.toString(), idCode, idCode);
        }
        // min() of no rows is null, read as 0
        return id > 0 ? id : -1L;
    }

    @Override
    public ArrayList getAllFinishingMethods(long productID, long customerID, long sizeID) throws ServerArchipelException {
        // Lists the distinct finishing methods listed for this product, customer and size in
        // PRODUCTLISTPERCUSTOMER, in ascending order.
        return new ArrayList<Long>(queryLongs("select distinct finishingmethod_id from PRODUCTLISTPERCUSTOMER where product_id = ? and customer_id = ? "
                + "and sizedefinition_id = ? order by finishingmethod_id", productID, customerID, sizeID));
    }

    @Override
    public String getPrimaryOrSecondaryID(long uniqueResidentialItemID, boolean primary) throws ServerArchipelException {
        // The flag chooses one of two fixed column names, which is concatenated into the SQL. The
        // result is null when the item does not exist or the column is empty.
        return queryString("select " + (primary ? "primaryid" : "secondaryid") + " from UNIQUERESIDENTIALITEM where uniqueresidentialitem_id = ?",
                uniqueResidentialItemID);
    }

    @Override
    public void addSecondaryID(long id, String barCode) throws ServerArchipelException {
        // Overwrites any existing secondary code and refreshes the timestamp. The user id in the
        // row is not changed.
        execute("update UNIQUERESIDENTIALITEM set secondaryid = ?, timestamp = ? where uniqueresidentialitem_id = ?",
                barCode, new Timestamp(System.currentTimeMillis()), id);
    }

    /**
     * A combi code replaces the secondary code, any other the primary one.
     */
    @Override
    public void changeUniqueItemIDCode(long id, String barCode, boolean isCombiCode) throws ServerArchipelException {
        execute("update UNIQUERESIDENTIALITEM set " + (isCombiCode ? "secondaryid" : "primaryid") + " = ?, timestamp = ? where uniqueresidentialitem_id = ?",
                barCode, new Timestamp(System.currentTimeMillis()), id);
    }

    /**
     * The residential item keeps its secondary code in its own row, so this is its plain load.
     */
    @Override
    public void loadSecondaryIDInfo(UniqueResidentialItem po) throws ServerArchipelException {
        loadInfo(po);
    }

    @Override
    public String getStringSequenceNextVal(String seqName) throws Exception {
        // Returns the next value of the named sequence as text.
        return String.valueOf(getSequenceNextVal(Transaction.getConnection(), seqName));
    }

    // ------------------------------------------------------------------ scans and delivery notes

    @Override
    public ClientDeliveryNoteLineScan getProductionInformation(long residentialItemID) throws ServerArchipelException {
        return getProductionInformation(residentialItemID, 0);
    }

    /**
     * The latest scan of the item on a client delivery note (of the batch on process when given).
     */
    @Override
    public ClientDeliveryNoteLineScan getProductionInformation(long residentialItemID, long batchOnProcessID) throws ServerArchipelException {
        // The highest scan id is taken as the latest scan. The batch filter is added only when
        // batchOnProcessID is above 0, and the bound parameters follow that choice.
        String sql = "select max(cdnls.clientdelnotelinescan_id) from CLIENTDELNOTELINESCAN cdnls where cdnls.uniqueresidentialitem_link_id = ?"
                + (batchOnProcessID > 0 ? " and cdnls.batchonprocess_id = ?" : "");
        long id = batchOnProcessID > 0 ? queryLong(sql, residentialItemID, batchOnProcessID) : queryLong(sql, residentialItemID);
        // With no scan, max() is NULL, queryLong reads it as 0, and the method returns null.
        if (id <= 0) {
            return null;
        }
        // The returned scan holds only its id and its item; no other scan fields are loaded here.
        ClientDeliveryNoteLineScan scan = new ClientDeliveryNoteLineScan(id);
        scan.setUniqueResidentialItem(new UniqueResidentialItem(residentialItemID));
        return scan;
    }

    @Override
    public ClientDeliveryNote getLastInScanDeliveryNote(long residentialItemID) throws ServerArchipelException {
        return lastDeliveryNote(residentialItemID, "inscanclientdelnoteline_id");
    }

    @Override
    public ClientDeliveryNote getLastOutScanDeliveryNote(long residentialItemID) throws ServerArchipelException {
        return lastDeliveryNote(residentialItemID, "outscanclientdelnoteline_id");
    }

    private ClientDeliveryNote lastDeliveryNote(long residentialItemID, String lineColumn) throws ServerArchipelException {
        // lineColumn is concatenated into the SQL and receives only the two fixed names passed by
        // the methods above. The result is the highest delivery note id among the notes whose line
        // the item was scanned in or out on.
        long id = queryLong("select max(l.clientdeliverynote_id) from CLIENTDELNOTELINESCAN cdnls, CLIENTDELIVERYNOTELINE l "
                + "where cdnls.uniqueresidentialitem_link_id = ? and l.clientdeliverynoteline_id = cdnls." + lineColumn, residentialItemID);
        return id > 0 ? new ClientDeliveryNote(id) : null;
    }

    @Override
    public String getBusinessUnit(long residentialItemID) throws ServerArchipelException {
        // Returns the code of the item's business unit, or null when the item has none.
        return queryString("select bu.code from UNIQUERESIDENTIALITEM uri, BUSINESSUNIT bu where uri.uniqueresidentialitem_id = ? "
                + "and bu.businessunit_id = uri.businessunit_id", residentialItemID);
    }

    @Override
    public int countItemsScannedInForBatch(long batchID) throws ServerArchipelException {
        return countItemsScannedInForBatch(batchID, 0);
    }

    /**
     * 1 counts only items in repair (flag set), 2 only items with a special scan, anything else all.
     */
    @Override
    public int countItemsScannedInForBatch(long batchID, int onlyInRepairOrSpecialOrNone) throws ServerArchipelException {
        // Counts distinct items, so an item scanned twice in the batch counts once.
        String sql = "select count(distinct cdnls.uniqueresidentialitem_link_id) from CLIENTDELNOTELINESCAN cdnls where cdnls.batchonprocess_id = ?";
        if (onlyInRepairOrSpecialOrNone == 1) {
            // Mode 1 counts items that have any row in UNIQUERESIDENTIALITEMFLAG.
            sql += " and exists (select 1 from UNIQUERESIDENTIALITEMFLAG f where f.uniqueresidentialitem_id = cdnls.uniqueresidentialitem_link_id)";
        } else if (onlyInRepairOrSpecialOrNone == 2) {
            // Mode 2 counts items whose current stay has a SPECIALSCANS row.
            sql += " and exists (select 1 from UNIQUERESIDENTIALITEM uri, SPECIALSCANS ss where uri.uniqueresidentialitem_id = "
                    + "cdnls.uniqueresidentialitem_link_id and ss.stay_id = uri.stay_id)";
        }
        // The count is cast to int.
        return (int) queryLong(sql, batchID);
    }

    /**
     * The check of the product-assignment import (ImportProductAssign passes the customer ID of
     * the line): "ERROR" when the item of the code belongs to a client of another customer, the
     * code of the product the item already has (the import replaces it, with a warning), else
     * empty.
     */
    @Override
    public String checksForImportProdAssign(String idCode, long customerID) throws ServerArchipelException {
        // Only the primary code of a non-deleted item is checked. An unknown code returns "",
        // meaning nothing stands against the import line.
        long id = queryLong("select min(uniqueresidentialitem_id) from UNIQUERESIDENTIALITEM where primaryid = ? and nvl(deleted, 'N') = 'N'", idCode);
        if (id <= 0) {
            return "";
        }
        // For example, an item whose client belongs to customer 7, checked with customerID 9,
        // gives a count of 0 and so "ERROR".
        if (queryLong("select count(*) from UNIQUERESIDENTIALITEM uri, CLIENT c where uri.uniqueresidentialitem_id = ? "
                + "and c.client_id = uri.client_id and c.customer_id = ?", id, customerID) == 0) {
            return "ERROR";
        }
        String product = queryString("select p.code from UNIQUERESIDENTIALITEMPRODUCT up, PRODUCT p "
                + "where up.uniqueresidentialitem_id = ? and p.product_id = up.product_id", id);
        // An item without a product returns "", the same answer as an unknown code.
        return product == null ? "" : product;
    }

    @Override
    public void loadInfoForOUTSCAN(UniqueResidentialItem po) throws Exception {
        // Order matters here. loadInfo sets the client id, loadClient then fills that client from
        // CLIENT, and finally the last out-scan note is attached.
        loadInfo(po);
        loadClient(po.getClient());
        po.setLastOutscanDelNote(getLastOutScanDeliveryNote(po.getID()));
    }

    @Override
    public ArrayList getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException {
        // Lists the distinct products assigned to the client's non-deleted items.
        return new ArrayList<Long>(queryLongs("select distinct up.product_id from UNIQUERESIDENTIALITEM uri, UNIQUERESIDENTIALITEMPRODUCT up "
                + "where uri.client_id = ? and up.uniqueresidentialitem_id = uri.uniqueresidentialitem_id and nvl(uri.deleted, 'N') = 'N' "
                + "order by up.product_id", clientID));
    }

    /**
     * 1 when the item was already scanned with that operation type, 0 otherwise.
     */
    @Override
    public int existsURIForCustomerScreenOutscan(long residentialItemID, int operationType) throws ServerArchipelException {
        // operationType 0 checks the in-scan line column, and any other value checks the out-scan
        // line column.
        String column = operationType == 0 ? "inscanclientdelnoteline_id" : "outscanclientdelnoteline_id";
        return queryLong("select count(*) from CLIENTDELNOTELINESCAN where uniqueresidentialitem_link_id = ? and " + column + " is not null",
                residentialItemID) > 0 ? 1 : 0;
    }

    @Override
    public void loadBatchInfo(URIScanInfo po) throws ServerArchipelException {
        // max() is taken over user id values, not over scan times. The result is 0 when the item
        // has no scan.
        po.setSystemUserID(queryLong("select nvl(max(systemuser_id), 0) from CLIENTDELNOTELINESCAN where uniqueresidentialitem_link_id = ?", po.getID()));
    }

    // ------------------------------------------------------------------ web and SI app

    @Override
    public ArrayList<DTOUniqueResidentialItemWeb> getGarmentsPerClient(long currentCustomer, boolean isActive, long currentBusinessUnit)
            throws ServerArchipelException {
        // isActive true looks for deleted flag 'N', false for 'Y'. The business unit is bound
        // twice, so a value of 0 or below drops the unit filter; for example, currentBusinessUnit
        // 0 returns the customer's items of every unit.
        return queryWeb(WEB_SELECT + "where cl.customer_id = ? and nvl(uri.deleted, 'N') = ? and (uri.businessunit_id = ? or ? <= 0) order by uri.primaryid",
                currentCustomer, isActive ? "N" : "Y", currentBusinessUnit, currentBusinessUnit);
    }

    @Override
    public boolean clientHasInvoices(long customerID) throws ServerArchipelException {
        // True when the customer has at least one client invoice.
        return queryLong("select count(*) from CLIENTINVOICE where customer_id = ?", customerID) > 0;
    }

    @Override
    public ArrayList getClientInvoices(long invoiceID) throws ServerArchipelException {
        return new ArrayList<Long>(queryLongs("select clientinvoice_id from CLIENTINVOICE where invoice_id = ? order by clientinvoice_id", invoiceID));
    }

    @Override
    public Client getClientInfoForUniqueResidentialItem(long residentialItemID) throws ServerArchipelException {
        // nvl turns a NULL client into 0. Both that case and a missing item return null.
        long clientID = queryLong("select nvl(client_id, 0) from UNIQUERESIDENTIALITEM where uniqueresidentialitem_id = ?", residentialItemID);
        if (clientID <= 0) {
            return null;
        }
        Client client = new Client(clientID);
        loadClient(client);
        return client;
    }

    /**
     * The item id of the code within the customer (or the business unit when all items of the
     * unit may show); 0 when there is none.
     */
    @Override
    public long existsUniqueResidentialItemForIDcode(String idCode, long currentCustomerID, long currentBusinessUnitID,
            boolean plShowAllUniqueResItemsInBU, long currentBatchID, UniqueIdConfiguration idConfig) throws ServerArchipelException {
        if (plShowAllUniqueResItemsInBU) {
            // With the show-all flag, the item is matched within the business unit for any
            // customer. Otherwise a join with CLIENT limits the match to the customer. Both paths
            // yield 0 when nothing matches.
            return queryLong("select nvl(min(uri.uniqueresidentialitem_id), 0) from UNIQUERESIDENTIALITEM uri where uri.primaryid = ? "
                    + "and uri.businessunit_id = ? and nvl(uri.deleted, 'N') = 'N'", idCode, currentBusinessUnitID);
        }
        return queryLong("select nvl(min(uri.uniqueresidentialitem_id), 0) from UNIQUERESIDENTIALITEM uri, CLIENT cl where uri.primaryid = ? "
                + "and cl.client_id = uri.client_id and cl.customer_id = ? and nvl(uri.deleted, 'N') = 'N'", idCode, currentCustomerID);
    }

    @Override
    public long existsSecondaryUniqueResidentialItemForIDcode(String idCode, long currentCustomerID, long currentBusinessUnitID, long currentUniqueID)
            throws ServerArchipelException {
        // Excludes currentUniqueID, so the answer is whether another item of the customer already
        // holds this secondary code.
        return queryLong("select nvl(min(uri.uniqueresidentialitem_id), 0) from UNIQUERESIDENTIALITEM uri, CLIENT cl where uri.secondaryid = ? "
                + "and cl.client_id = uri.client_id and cl.customer_id = ? and uri.uniqueresidentialitem_id <> ? and nvl(uri.deleted, 'N') = 'N'",
                idCode, currentCustomerID, currentUniqueID);
    }

    /**
     * The items of the session's business unit; deleted ones only when the unit shows all items.
     */
    @Override
    public List getUniqueGarmentsForWeb(SelectionCriteria sc, List fieldOrder, boolean plShowAllUniqueResItemsInBU) throws ServerArchipelException {
        // When the flag is bound as 'Y', deleted items pass as well.
        return queryWeb(WEB_SELECT + "where uri.businessunit_id = ? and (? = 'Y' or nvl(uri.deleted, 'N') = 'N') order by uri.primaryid",
                getSession().getCurrentBusinessUnit().getID(), plShowAllUniqueResItemsInBU ? "Y" : "N");
    }

    @Override
    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String idCode, long currentBusinessUnitID, boolean checkAlsoSecondaryID,
            long currentCustomerID) throws ServerArchipelException {
        // The ? = 'Y' switch means that with checkAlsoSecondaryID false the secondary code never
        // matches. There is no order by, so with several matches the first row returned is used.
        List<DTOUniqueResidentialItemWeb> found = queryWeb(WEB_SELECT + "where (uri.primaryid = ? or (? = 'Y' and uri.secondaryid = ?)) "
                + "and cl.customer_id = ? and nvl(uri.deleted, 'N') = 'N'", idCode, checkAlsoSecondaryID ? "Y" : "N", idCode, currentCustomerID);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String idCode, long currentBusinessUnitID, long currentCustomerID)
            throws ServerArchipelException {
        List<DTOUniqueResidentialItemWeb> found = queryWeb(WEB_SELECT + "where uri.secondaryid = ? and cl.customer_id = ? and nvl(uri.deleted, 'N') = 'N'",
                idCode, currentCustomerID);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(String idCode, long id, boolean checkAlsoSecondaryID)
            throws ServerArchipelException {
        // id is compared with bu.plant_id, limiting items to the business units of that plant. The
        // extra inner join also drops items that have no business unit.
        List<DTOUniqueResidentialItemWeb> found = queryWeb(WEB_SELECT + "join BUSINESSUNIT bu on bu.businessunit_id = uri.businessunit_id "
                + "where (uri.primaryid = ? or (? = 'Y' and uri.secondaryid = ?)) and bu.plant_id = ? and nvl(uri.deleted, 'N') = 'N'",
                idCode, checkAlsoSecondaryID ? "Y" : "N", idCode, id);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(String idCode, long id) throws ServerArchipelException {
        List<DTOUniqueResidentialItemWeb> found = queryWeb(WEB_SELECT + "join BUSINESSUNIT bu on bu.businessunit_id = uri.businessunit_id "
                + "where uri.secondaryid = ? and bu.plant_id = ? and nvl(uri.deleted, 'N') = 'N'", idCode, id);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long residentialItemID, long businessUnitID) throws ServerArchipelException {
        // Uses the same unit filter as getGarmentsPerClient: a businessUnitID of 0 or below
        // accepts any unit.
        List<DTOUniqueResidentialItemWeb> found = queryWeb(WEB_SELECT + "where uri.uniqueresidentialitem_id = ? and (uri.businessunit_id = ? or ? <= 0)",
                residentialItemID, businessUnitID, businessUnitID);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Called by the SI tag app with the web user's id: the items, not deleted, whose primary or
     * secondary code is the scanned code and whose resident belongs to a customer of that web user.
     */
    @Override
    public List<SIUniqueResidentialItemDTO> retrieveUniqueResItemsForSIApp(long webUserID, String filterWord) throws ServerArchipelException {
        List<SIUniqueResidentialItemDTO> result = new ArrayList<SIUniqueResidentialItemDTO>();
        // filterWord must equal either code exactly. The customers come from the web user's
        // WEBUSERCUSTOMER rows.
        for (DTOUniqueResidentialItemWeb web : queryWeb(WEB_SELECT + "where (uri.primaryid = ? or uri.secondaryid = ?) and nvl(uri.deleted, 'N') = 'N' "
                + "and cl.customer_id in (select wuc.customer_id from WEBUSERCUSTOMER wuc where wuc.webuser_id = ?) order by uri.primaryid",
                filterWord, filterWord, webUserID)) {
            // Only the id, both codes, the client, the product description, the size and the
            // colour are copied to the SI DTO.
            SIUniqueResidentialItemDTO dto = new SIUniqueResidentialItemDTO();
            dto.setID(web.getID());
            dto.setIdCode(web.getIdCode());
            dto.setSecondaryIdCode(web.getSecondaryIdCode());
            dto.setClientID(web.getClientID());
            dto.setClientName(web.getClientName());
            dto.setProductDescription(web.getProductDescription());
            dto.setSizeCode(web.getSizeCode());
            dto.setColor(web.getColor());
            result.add(dto);
        }
        return result;
    }

    @Override
    public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long currentBatchID, boolean currentBatchIsGhost)
            throws ServerArchipelException {
        List<DTOCustomerSpecialScansOnBatch> result = new ArrayList<DTOCustomerSpecialScansOnBatch>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Returns one row per scan in the batch whose item's current stay has a special scan,
            // so an item scanned several times appears several times. The inner joins drop items
            // without a client. Rows are ordered by customer number, then primary id.
            stmt = Transaction.getConnection().prepareStatement("select c.customer_id, c.customernumber, c.name, cl.client_id, cl.name, uri.primaryid, "
                    + "ss.description, uri.timestamp from CLIENTDELNOTELINESCAN cdnls, UNIQUERESIDENTIALITEM uri, CLIENT cl, CUSTOMER c, SPECIALSCANS ss "
                    + "where cdnls.batchonprocess_id = ? and uri.uniqueresidentialitem_id = cdnls.uniqueresidentialitem_link_id "
                    + "and cl.client_id = uri.client_id and c.customer_id = cl.customer_id and ss.stay_id = uri.stay_id order by c.customernumber, uri.primaryid");
            stmt.setLong(1, currentBatchID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DTOCustomerSpecialScansOnBatch dto = new DTOCustomerSpecialScansOnBatch();
                dto.setCustomerID(rs.getLong(1));
                dto.setCustomerNumber(rs.getLong(2));
                dto.setCustomerName(rs.getString(3));
                dto.setClientID(rs.getLong(4));
                dto.setClientName(rs.getString(5));
                dto.setIdCode(rs.getString(6));
                dto.setScanType(rs.getString(7));
                dto.setScanTimestamp(rs.getTimestamp(8));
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
    public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException {
        // True when at least one scan in the batch is of an item whose stay has a special scan.
        return queryLong("select count(*) from CLIENTDELNOTELINESCAN cdnls, UNIQUERESIDENTIALITEM uri, SPECIALSCANS ss where cdnls.batchonprocess_id = ? "
                + "and uri.uniqueresidentialitem_id = cdnls.uniqueresidentialitem_link_id and ss.stay_id = uri.stay_id", batchID) > 0;
    }

    /**
     * The items of the batch's residents in the business unit that are not among the scanned ids.
     */
    @Override
    public ArrayList<DTOURIMissingItem> getMissingItems(long batchID, ArrayList<Long> uresIDs, long businessUnitID) throws ServerArchipelException {
        ArrayList<DTOURIMissingItem> result = new ArrayList<DTOURIMissingItem>();
        // The residents are the clients of the items scanned in the batch. All their non-deleted
        // items in the business unit are listed, and then the ids in uresIDs are removed.
        for (Long id : queryLongs("select distinct uri.uniqueresidentialitem_id from CLIENTDELNOTELINESCAN cdnls, UNIQUERESIDENTIALITEM scanned, "
                + "UNIQUERESIDENTIALITEM uri where cdnls.batchonprocess_id = ? and scanned.uniqueresidentialitem_id = cdnls.uniqueresidentialitem_link_id "
                + "and uri.client_id = scanned.client_id and uri.businessunit_id = ? and nvl(uri.deleted, 'N') = 'N' order by 1", batchID, businessUnitID)) {
            // A null uresIDs marks every listed item as missing. contains compares Long values
            // with equals, so any Long of the same value matches.
            if (uresIDs == null || !uresIDs.contains(id)) {
                DTOURIMissingItem missing = new DTOURIMissingItem();
                missing.setUniqueResidentialItemID(id.longValue());
                result.add(missing);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ helpers

    private void loadClient(Client client) throws ServerArchipelException {
        // A null client does nothing. When no CLIENT row exists, the client is left unchanged.
        if (client == null) {
            return;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select customer_id, clientnumber, name, firstname from CLIENT where client_id = ?");
            stmt.setLong(1, client.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                client.setCustomer(new Customer(rs.getLong(1)));
                client.setClientNumber(rs.getLong(2));
                client.setName(rs.getString(3));
                client.setFirstName(rs.getString(4));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private ArrayList<DTOUniqueResidentialItemWeb> queryWeb(String sql, Object... params) throws ServerArchipelException {
        ArrayList<DTOUniqueResidentialItemWeb> result = new ArrayList<DTOUniqueResidentialItemWeb>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = prepare(sql, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The columns are read in the exact order of WEB_SELECT's select list. A column
                // added there must be read here at the same position.
                int index = 1;
                DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb();
                dto.setID(rs.getLong(index++));
                dto.setIdCode(rs.getString(index++));
                dto.setSecondaryIdCode(rs.getString(index++));
                dto.setCustomerID(rs.getLong(index++));
                dto.setClientID(rs.getLong(index++));
                dto.setClientName(rs.getString(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setColor(rs.getString(index++));
                // The status id is read as an int, and a NULL status gives 0.
                dto.setStatus(rs.getInt(index++));
                // lastinscandate is read as a date, so its time of day is dropped.
                dto.setLastScanDate(rs.getDate(index++));
                // The last column is nvl(deleted, 'N'), so an item is active unless its flag is
                // 'Y'.
                dto.setActive(!"Y".equals(rs.getString(index++)));
                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // Parameters are bound in order from index 1 via setObject. Their count and order must
            // match the placeholders, as when getGarmentsPerClient passes the business unit twice.
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    private List<Long> queryLongs(String sql, Object... params) throws ServerArchipelException {
        List<Long> result = new ArrayList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = prepare(sql, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // getLong reads NULL as 0, which is how min() or max() over no rows becomes 0 for
                // the callers.
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private long queryLong(String sql, Object... params) throws ServerArchipelException {
        List<Long> values = queryLongs(sql, params);
        // Uses only the first row, or returns 0 when there are no rows.
        return values.isEmpty() ? 0L : values.get(0);
    }

    private String queryString(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = prepare(sql, params);
            rs = stmt.executeQuery();
            // Returns null both when there is no row and when the value is SQL NULL.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Null is returned when handle returns instead of throwing.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private String queryStringQuietly(String sql, long id) {
        try {
            return queryString(sql, id);
        } catch (ServerArchipelException e) {
            // A ServerArchipelException becomes null, so callers get no checked exception from
            // this method.
            return null;
        }
    }

    private void execute(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = prepare(sql, params);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private static void setId(PreparedStatement stmt, int index, long id) throws SQLException {
        // Positive ids are bound as numbers, and 0 or a negative id as a NUMERIC NULL; for
        // example, an item without a business unit passes 0 and stores NULL.
        if (id > 0) {
            stmt.setLong(index, id);
        } else {
            stmt.setNull(index, Types.NUMERIC);
        }
    }
}
