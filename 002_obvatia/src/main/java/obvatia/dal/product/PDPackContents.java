/*
 * Persists the contents of pack products as PACKCONTENTS rows under a PDPOChild parent, where the
 * parent id is the pack product id. Every read uses the same select (COLUMNS + FROM), joined to
 * product, size definition and finishing method to bring their codes, and toContents maps each
 * row, whether it comes from rows() or from a ResultSet copied into an array. Validity dates are
 * checked in SQL through ACTIVE_AT, or in memory for label printing. getAggregateContent expands
 * nested packs recursively up to MAX_DEPTH, multiplying amounts along the way and summing lines
 * that share a product, size and finishing method. Other methods cover packing-note content lines,
 * theoretical weight and existence checks.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the contents of pack products (table PACKCONTENTS: PACK_ID is the pack
 * product, PRODUCT_ID/SIZEDEFINITION_ID/FINISHINGMETHOD_ID what it holds, AMOUNT how many). A
 * content belongs to the pack from DATEACTIVE (inclusive) until DATEINACTIVE (exclusive); null
 * dates are open. A pack may hold packs: the aggregate content expands them.
 */
@Repository
public class PDPackContents extends PDPOChild<PackContents> implements IPDPackContents {

    /** Nested packs deeper than this are not expanded (a pack that holds itself would loop). */
    private static final int MAX_DEPTH = 10;

    /**
     * The column order fixes the row indexes that toContents reads: 0 to 10 come from
     * PACKCONTENTS, and 11 to 13 are the product, size and finishing method codes.
     */
    private static final String COLUMNS = "PC.PACKCONTENTS_ID, PC.PACK_ID, PC.PRODUCT_ID, PC.SIZEDEFINITION_ID, PC.FINISHINGMETHOD_ID, PC.AMOUNT, "
            + "PC.SEQUENCENUMBER, PC.DATEACTIVE, PC.DATEINACTIVE, PC.SYSTEMUSER_ID, PC.TIMESTAMP, P.CODE, SD.CODE, FM.CODE ";

    /**
     * Outer joins keep a content row even when its product, size or finishing method column has no
     * match; the codes of such a row are null.
     */
    private static final String FROM = " from PACKCONTENTS PC left outer join PRODUCT P on P.PRODUCT_ID = PC.PRODUCT_ID "
            + "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID "
            + "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID ";

    /**
     * The date must be bound twice, once for each test. A row with DATEACTIVE D and DATEINACTIVE E
     * matches for D and for days after it, but not for E.
     */
    private static final String ACTIVE_AT = " and (PC.DATEACTIVE is null or PC.DATEACTIVE <= ?) and (PC.DATEINACTIVE is null or PC.DATEINACTIVE > ?) ";

    public PDPackContents() {
        super("insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, SEQUENCENUMBER, "
                + "DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")",
                "update PACKCONTENTS set PACK_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, AMOUNT = ?, SEQUENCENUMBER = ?, "
                + "DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKCONTENTS_ID = ?",
                "delete from PACKCONTENTS where PACKCONTENTS_ID = ?");
        // Deletes every content of the pack whose id is bound.
        REMOVE_ALL = "delete from PACKCONTENTS where PACK_ID = ?";
        LOAD = "select " + COLUMNS + FROM + "where PC.PACKCONTENTS_ID = ?";
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, PackContents pc, long sysUserID) throws Exception {
        // The id is fetched before binding because it is the first column of CREATE.
        long id = getTableNextID(Transaction.getConnection(), "PACKCONTENTS");
        pc.setPackID(parentID);
        // A sequence number of zero or below becomes the pack's highest number plus one; for
        // example, a pack whose highest is 3 gets 4. The pack id is passed as the second argument.
        if (pc.getSequenceNumber() <= 0) {
            pc.setSequenceNumber(getMaxSequenceNumber(0, parentID, 0, 0) + 1);
        }
        DbUtils.bind(stmt, id, parentID, ref(pc.getProduct()), ref(pc.getSizeDefinition()), ref(pc.getFinishingMethod()), pc.getAmount(),
                pc.getSequenceNumber(), pc.getDateActive(), pc.getDateInactive(), sysUserID, now());
        stmt.executeUpdate();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, PackContents pc, long sysUserID) throws Exception {
        // The pack id already on the content takes precedence over parentID, which is used only
        // when the content has none.
        long pack = pc.getPackID() > 0 ? pc.getPackID() : parentID;
        DbUtils.bind(stmt, pack, ref(pc.getProduct()), ref(pc.getSizeDefinition()), ref(pc.getFinishingMethod()), pc.getAmount(),
                pc.getSequenceNumber(), pc.getDateActive(), pc.getDateInactive(), sysUserID, now(), pc.getID());
        // Zero updated rows means no content has this id, so NO_DATA_FOUND is raised.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * A null object binds SQL null.
     */
    private static Long ref(PersistentObject po) {
        return po == null ? null : fk(po.getID());
    }

    @Override
    protected long getParentID(PersistentObject po) {
        return ((PackContents) po).getPackID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        if (po == null) {
            return "";
        }
        PackContents pc = (PackContents) po;
        // The product id shows as 0 when the content has no product.
        return "pack " + pc.getPackID() + ", content product " + (pc.getProduct() != null ? pc.getProduct().getID() : 0);
    }

    @Override
    public void loadInfo(PackContents pc) throws ServerArchipelException {
        // When no row is found, the error goes to the handler and, if the handler returns, pc is
        // left unchanged.
        ArrayList<PackContents> found = query("where PC.PACKCONTENTS_ID = ?", pc.getID());
        if (found.isEmpty()) {
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        PackContents loaded = found.get(0);
        pc.setPackID(loaded.getPackID());
        pc.setProduct(loaded.getProduct());
        pc.setSizeDefinition(loaded.getSizeDefinition());
        pc.setFinishingMethod(loaded.getFinishingMethod());
        pc.setAmount(loaded.getAmount());
        pc.setSequenceNumber(loaded.getSequenceNumber());
        pc.setDateActive(loaded.getDateActive());
        pc.setDateInactive(loaded.getDateInactive());
        pc.setSystemUserID(loaded.getSystemUserID());
        pc.setTimestamp(loaded.getTimestamp());
    }

    /** Contents selected with COLUMNS and FROM, then the given condition. */
    private ArrayList<PackContents> query(String where, Object... params) throws ServerArchipelException {
        ArrayList<PackContents> list = new ArrayList<PackContents>();
        for (Object[] row : rows("select " + COLUMNS + FROM + where, params)) {
            list.add(toContents(row));
        }
        return list;
    }

    private static PackContents toContents(Object[] row) {
        // Product, size definition and finishing method objects are created for every row. This
        // lets aggregate and the grouping methods call getID on them without null checks.
        PackContents pc = new PackContents(toLong(row[0]));
        pc.setPackID(toLong(row[1]));
        Product product = new Product(toLong(row[2]));
        product.setCode(toStr(row[11]));
        pc.setProduct(product);
        SizeDefinition size = new SizeDefinition(toLong(row[3]));
        size.setCode(toStr(row[12]));
        pc.setSizeDefinition(size);
        FinishingMethod fm = new FinishingMethod(toLong(row[4]));
        fm.setCode(toStr(row[13]));
        pc.setFinishingMethod(fm);
        pc.setAmount(toDouble(row[5]));
        pc.setSequenceNumber(toInt(row[6]));
        pc.setDateActive(toDate(row[7]));
        pc.setDateInactive(toDate(row[8]));
        pc.setSystemUserID(toLong(row[9]));
        pc.setTimestamp(toTimestamp(row[10]));
        pc.setDbFlag('X');
        return pc;
    }

    @Override
    public ArrayList<PackContents> loadAll(long parentID) throws ServerArchipelException {
        // PACKCONTENTS_ID breaks ties between equal sequence numbers, so the order stays stable.
        return query("where PC.PACK_ID = ? order by PC.SEQUENCENUMBER, PC.PACKCONTENTS_ID", parentID);
    }

    @Override
    public ArrayList<PackContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return getCollectionForAssembleOrPack(sc, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("id")) return "PC.PACKCONTENTS_ID";
        // Both property names map to the pack column.
        if (property.equals("pack") || property.equals("packID")) return "PC.PACK_ID";
        if (property.equals("product")) return "PC.PRODUCT_ID";
        if (property.equals("product.code")) return "P.CODE";
        if (property.equals("sizeDefinition")) return "PC.SIZEDEFINITION_ID";
        if (property.equals("finishingMethod")) return "PC.FINISHINGMETHOD_ID";
        if (property.equals("amount")) return "PC.AMOUNT";
        if (property.equals("sequenceNumber")) return "PC.SEQUENCENUMBER";
        if (property.equals("dateActive")) return "PC.DATEACTIVE";
        if (property.equals("dateInactive")) return "PC.DATEINACTIVE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public int getMaxSequenceNumber(long plId, long productId, long sizeId, long plantId) throws ServerArchipelException {
        // The value given as productId is matched against PACK_ID, so callers pass the pack id in
        // that position.
        return (int) firstLong("select max(SEQUENCENUMBER) from PACKCONTENTS where PACK_ID = ?", productId);
    }

    @Override
    public int getMaxSequenceNumber(PersistentObject pack) throws ServerArchipelException {
        return getMaxSequenceNumber(0, pack.getID(), 0, 0);
    }

    @Override
    public boolean isProductaPackContent(long productId) throws ServerArchipelException {
        // True when the product appears in any pack at any date.
        return exists("select 1 from PACKCONTENTS where PRODUCT_ID = ?", productId);
    }

    @Override
    public ArrayList getAggregateContent(long packId) throws ServerArchipelException {
        // Uses the current time as the date.
        return getAggregateContent(packId, new Date(System.currentTimeMillis()));
    }

    /**
     * The contents of the pack active at the date, with packs inside it replaced by their own
     * contents (amounts multiplied) and equal product/size/finishing method lines added up; null
     * when the pack has no contents at that date.
     */
    @Override
    public ArrayList getAggregateContent(long packId, Date atDate) throws ServerArchipelException {
        Date date = atDate != null ? atDate : new Date(System.currentTimeMillis());
        Map<String, PackContents> sum = new LinkedHashMap<String, PackContents>();
        // The recursion starts at factor 1 and depth 0, and fills the map in the order lines are
        // first met.
        aggregate(packId, date, 1, 0, sum);
        // The result is null, not an empty list, when nothing is active.
        return sum.isEmpty() ? null : new ArrayList<PackContents>(sum.values());
    }

    private void aggregate(long packId, Date date, double factor, int depth, Map<String, PackContents> sum) throws ServerArchipelException {
        // packType -1 is not 0, so loadAllActive always runs its query.
        for (PackContents pc : loadAllActive(packId, date, -1)) {
            long product = pc.getProduct().getID();
            // A content whose product has contents of its own is a pack, and it is replaced by
            // those contents with the factor multiplied by its amount. For example, if pack A
            // holds 2 of pack B and B holds 3 of product X, X is counted 6 times. At MAX_DEPTH the
            // nested pack is no longer expanded and is added as an ordinary line.
            if (depth < MAX_DEPTH && exists("select 1 from PACKCONTENTS where PACK_ID = ?", product)) {
                aggregate(product, date, factor * pc.getAmount(), depth + 1, sum);
                continue;
            }
            // The key is the triple of product, size and finishing method ids, so the same product
            // in another size stays a separate line.
            String key = product + "/" + pc.getSizeDefinition().getID() + "/" + pc.getFinishingMethod().getID();
            PackContents line = sum.get(key);
            if (line == null) {
                // The first content with a key is stored with its amount already scaled, and later
                // ones add to it. For example, 1 of X held directly plus 2 packs of 3 X gives 1 +
                // 6 = 7.
                pc.setAmount(pc.getAmount() * factor);
                sum.put(key, pc);
            } else {
                line.setAmount(line.getAmount() + pc.getAmount() * factor);
            }
        }
    }

    @Override
    public ArrayList getUniqueORPackContents(long packId) throws ServerArchipelException {
        // Only contents whose product is coded uniquely are returned, and dates are not checked.
        return query("where PC.PACK_ID = ? and P.CODEUNIQUELY = 'Y' order by PC.SEQUENCENUMBER", packId);
    }

    @Override
    public ArrayList getPackContentsForASCIIDeliveryNote(long pl, long plantId) throws ServerArchipelException {
        // Returns the contents of every product on the packing note whose id is bound, grouped by
        // pack.
        return query("where PC.PACK_ID in (select PNL.PRODUCT_ID from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ?) "
                + "order by PC.PACK_ID, PC.SEQUENCENUMBER", pl);
    }

    @Override
    public ArrayList getPackContentsWithNoPLPC(long packId, long plantId) throws ServerArchipelException {
        // Keeps the contents for which no PRODUCTLISTPERCUSTOMER row exists with the same product,
        // size and finishing method, for any customer.
        return query("where PC.PACK_ID = ? and not exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PC.PRODUCT_ID "
                + "and PLPC.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID and PLPC.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID) order by PC.SEQUENCENUMBER", packId);
    }

    /** Contents of the pack active at the date (today for null); packType 0 is a product that is no pack. */
    @Override
    public ArrayList<PackContents> loadAllActive(long packId, Date atDate, int packType) throws ServerArchipelException {
        // packType 0 returns an empty list without a query, while any other value, including -1,
        // runs the query.
        if (packType == 0) {
            return new ArrayList<PackContents>();
        }
        Date date = atDate != null ? atDate : new Date(System.currentTimeMillis());
        // The date is bound twice, once for each test in ACTIVE_AT.
        return query("where PC.PACK_ID = ?" + ACTIVE_AT + "order by PC.SEQUENCENUMBER, PC.PACKCONTENTS_ID", packId, date, date);
    }

    @Override
    public ArrayList getCollectionForAssembleOrPack(SelectionCriteria selectionCriteria) throws ServerArchipelException {
        return getCollectionForAssembleOrPack(selectionCriteria, false);
    }

    /** Contents matching the criteria; isPack keeps only the contents of products marked as pack. */
    @Override
    public ArrayList getCollectionForAssembleOrPack(SelectionCriteria selectionCriteria, boolean isPack) throws ServerArchipelException {
        ArrayList<PackContents> list = new ArrayList<PackContents>();
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        try {
            // The "1 = 1" condition lets each optional condition be appended with "and".
            String sql = "select " + COLUMNS + FROM + "where 1 = 1";
            if (isPack) {
                // Keeps only contents of packs whose product has PACK = 'Y'.
                sql += " and exists (select 1 from PRODUCT PP where PP.PRODUCT_ID = PC.PACK_ID and PP.PACK = 'Y')";
            }
            String where = getSQLWhere(selectionCriteria);
            if (where != null) {
                sql += " and " + where;
            }
            stmt = Transaction.getConnection().prepareStatement(sql + " order by PC.PACK_ID, PC.SEQUENCENUMBER");
            if (where != null) {
                // No parameter comes before the criteria in this statement, so the criteria
                // variables start from the first position.
                doBindVariables(stmt, selectionCriteria);
            }
            rs = stmt.executeQuery();
            // Each row is copied into an Object[] so that toContents can map it the same way as
            // rows from query().
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                list.add(toContents(row));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public ArrayList getCollectionForQuickLoad(String code) throws ServerArchipelException {
        // The subselect finds the pack by product code; when no product has that code, no contents
        // are returned.
        return query("where PC.PACK_ID = (select PP.PRODUCT_ID from PRODUCT PP where PP.CODE = ?) order by PC.SEQUENCENUMBER", code);
    }

    @Override
    public boolean isParentPack(long childPack, long parentPackId) throws ServerArchipelException {
        // Checks only direct contents: a pack nested two levels down is not found.
        return exists("select 1 from PACKCONTENTS where PACK_ID = ? and PRODUCT_ID = ?", parentPackId, childPack);
    }

    @Override
    public ArrayList getPackContentsForScanUniqueItemInGivenPack(long parentPackId, long uniqueItemId) throws ServerArchipelException {
        // Contents of the given pack whose product is the product of the unique item.
        return query("where PC.PACK_ID = ? and PC.PRODUCT_ID = (select UI.PRODUCT_ID from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?) "
                + "order by PC.SEQUENCENUMBER", parentPackId, uniqueItemId);
    }

    @Override
    public boolean packHasOnlyUniquelyCodedItems(long parentPack) throws ServerArchipelException {
        // An empty pack gives false. Otherwise the pack qualifies when none of its contents has a
        // product whose CODEUNIQUELY is null or not 'Y'.
        return exists("select 1 from PACKCONTENTS where PACK_ID = ?", parentPack)
                && !exists("select 1 from PACKCONTENTS PC, PRODUCT P where P.PRODUCT_ID = PC.PRODUCT_ID and PC.PACK_ID = ? "
                        + "and (P.CODEUNIQUELY is null or P.CODEUNIQUELY <> 'Y')", parentPack);
    }

    /**
     * One content line of the packing note line per content of the OR pack the unique item is
     * (PACKTYPE 2), the unique item as deliverable.
     */
    @Override
    public void createPNLContentForORPack(PackingNoteLine pnl, UniqueItem uniqueItem) throws ServerArchipelException {
        // The pack is the product of the packing note line, or 0 when the line has no product.
        long pack = pnl.getProduct() != null ? pnl.getProduct().getID() : 0;
        for (PackContents pc : loadAllActive(pack, null, -1)) {
            // LINE_ID stores the PACKCONTENTS_ID, which removeAllPNLContents matches later. The
            // quantity is the amount rounded half up, so 2.5 becomes 3.
            execute("insert into PACKINGNOTELINECONTENTS (PACKINGNOTELINE_ID, DELIVERABLE_ID, LINE_ID, PACKTYPE, QUANTITY) values (?, ?, ?, ?, ?)",
                    pnl.getID(), uniqueItem.getID(), pc.getID(), 2, Math.round(pc.getAmount()));
        }
    }

    @Override
    public ArrayList<PackContents> loadAllPackContents(long packId, Date atDate, int packType) throws ServerArchipelException {
        if (packType == 0) {
            return new ArrayList<PackContents>();
        }
        // A null date returns every content regardless of its dates, whereas loadAllActive treats
        // null as today.
        if (atDate == null) {
            return loadAll(packId);
        }
        return loadAllActive(packId, atDate, packType);
    }

    /** Contents matching the criteria added up per pack and product. */
    @Override
    public ArrayList<PackContents> getCollectionForAssembleOrPackGroupByProduct(SelectionCriteria selectionCriteria) throws ServerArchipelException {
        Map<String, PackContents> sum = new LinkedHashMap<String, PackContents>();
        for (Object o : getCollectionForAssembleOrPack(selectionCriteria, false)) {
            PackContents pc = (PackContents) o;
            // The key leaves out size and finishing method, so the first row of each pack and
            // product keeps its own size and finishing method while the amounts of the others are
            // added to it.
            String key = pc.getPackID() + "/" + pc.getProduct().getID();
            PackContents line = sum.get(key);
            if (line == null) {
                sum.put(key, pc);
            } else {
                line.setAmount(line.getAmount() + pc.getAmount());
            }
        }
        return new ArrayList<PackContents>(sum.values());
    }

    @Override
    public void removeAllContents(long packId) throws ServerArchipelException {
        removeAll(packId, false);
    }

    @Override
    public void removeAllPNLContents(long packId) throws ServerArchipelException {
        // PACKTYPE 2 and LINE_ID match the rows written by createPNLContentForORPack.
        execute("delete from PACKINGNOTELINECONTENTS where PACKTYPE = 2 and LINE_ID in (select PACKCONTENTS_ID from PACKCONTENTS where PACK_ID = ?)", packId);
    }

    @Override
    public boolean isFMDefinedInPackContents(long ppContentsId, long finishingMethodId) throws ServerArchipelException {
        return exists("select 1 from PACKCONTENTS where PACKCONTENTS_ID = ? and FINISHINGMETHOD_ID = ?", ppContentsId, finishingMethodId);
    }

    @Override
    public ArrayList<PackContents> getPackContentForLabelPrinting(SelectionCriteria sC, boolean onlyActive) throws ServerArchipelException {
        ArrayList<PackContents> all = getCollectionForAssembleOrPack(sC, false);
        if (!onlyActive) {
            return all;
        }
        Date today = new Date(System.currentTimeMillis());
        ArrayList<PackContents> active = new ArrayList<PackContents>();
        for (PackContents pc : all) {
            // This applies in memory the same rule as ACTIVE_AT: active on or before today, and
            // inactive only after today.
            if ((pc.getDateActive() == null || !pc.getDateActive().after(today))
                    && (pc.getDateInactive() == null || pc.getDateInactive().after(today))) {
                active.add(pc);
            }
        }
        return active;
    }

    /** Sum of amount times the theoretical weight of the content's product size, for the contents active at the date. */
    @Override
    public double getMTheoreticalWeightForPack(long packId, long clientId, long supplierId, Date atDate) throws ServerArchipelException {
        Date date = atDate != null ? atDate : new Date(System.currentTimeMillis());
        // A size with no PRODUCTSIZE row or no weight counts as 0. For example, 4 contents at
        // weight 0.25 plus 2 contents without a weight give 1.0.
        ArrayList<Object[]> found = rows("select sum(PC.AMOUNT * coalesce(PS.THEORETICALWEIGHT, 0)) from PACKCONTENTS PC left outer join PRODUCTSIZE PS "
                + "on PS.PRODUCT_ID = PC.PRODUCT_ID and PS.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID where PC.PACK_ID = ?" + ACTIVE_AT, packId, date, date);
        return found.isEmpty() ? 0 : toDouble(found.get(0)[0]);
    }
}
