/*
 * Reads and writes size definitions in SIZEDEFINITION, with per-language descriptions stored
 * through a DescriptionObjectPDHelper set up for SIZEDEFINITION_DESC. Most reads select the shared
 * COLUMNS list, whose last column is a subquery that takes the session language as the first bind
 * parameter. loadInfo, query and getCollection therefore bind the language ahead of any other
 * parameter and map each row with read. create and store bind values in the column order of the
 * CREATE and STORE statements set in the constructor, then write all descriptions. The remaining
 * methods are lookups by code, product, stock room, customer or supplier product; some return ids,
 * DTOs or billing groups built straight from rows.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.id.ItemDispenseSizeDefinitionDTO;
import obvatia.dto.ra.SizeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of size definitions (table SIZEDEFINITION, descriptions per language in
 * SIZEDEFINITION_DESC). The star size (code '*') stands for "any size" of a product.
 */
@Repository
public class PDSizeDefinition extends PersistenceDelegate<SizeDefinition> implements IPDSizeDefinition {

    private static final Logger logger = Logger.getLogger(PDSizeDefinition.class);

    /** Code of the star size. */
    public static final String STAR_CODE = "*";

    /** Columns after SIZEDEFINITION_ID, in read order. */
    private static final String COLUMNS = "SD.SIZEDEFINITION_ID, SD.CODE, SD.LEGACYSIZECODE, SD.LENGTH, SD.WIDTH, SD.RESERVEALTERNATIVESIZE, "
            + "SD.SIZEBILLINGGROUP_ID, SD.UNFINISHEDLENGTH, SD.UNFINISHEDSIZEDEFINITION_ID, SD.USEDFOREMBLEM, SD.SYSTEMUSER_ID, SD.TIMESTAMP, "
            + "(select D.DESCRIPTION from SIZEDEFINITION_DESC D where D.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and D.LANGUAGE_ID = ?) ";

    /**
     * Reads and writes descriptions keyed by size definition id; it is bound to the description
     * table in initialize.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    /**
     * CREATE takes the id first and the eleven values of values() after it, while STORE takes
     * those eleven values first and the id last. LOCK_AND_GET_UPD_INFO reads the user and
     * timestamp with for update, locking the row.
     */
    @Autowired
    public PDSizeDefinition(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        CREATE = "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, LEGACYSIZECODE, LENGTH, WIDTH, RESERVEALTERNATIVESIZE, SIZEBILLINGGROUP_ID, "
                + "UNFINISHEDLENGTH, UNFINISHEDSIZEDEFINITION_ID, USEDFOREMBLEM, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
        STORE = "update SIZEDEFINITION set CODE = ?, LEGACYSIZECODE = ?, LENGTH = ?, WIDTH = ?, RESERVEALTERNATIVESIZE = ?, SIZEBILLINGGROUP_ID = ?, "
                + "UNFINISHEDLENGTH = ?, UNFINISHEDSIZEDEFINITION_ID = ?, USEDFOREMBLEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEDEFINITION_ID = ?";
        REMOVE = "delete from SIZEDEFINITION where SIZEDEFINITION_ID = ?";
        LOAD = "select " + COLUMNS + " from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SIZEDEFINITION where SIZEDEFINITION_ID = ? for update";
    }

    @PostConstruct
    public void initialize() {
        // Runs after injection, so the helper knows its table before any description is read or
        // written.
        pdDescriptionObject.initialize("SIZEDEFINITION_DESC");
    }

    /**
     * Language of the current session. Every statement that selects COLUMNS needs it as its first
     * parameter.
     */
    private long languageID() {
        return getSession().getCurrentLanguage().getID();
    }

    @Override
    public long create(PreparedStatement stmt, SizeDefinition sd, long sysUserID) throws Exception {
        // The id is set on the object before binding, so the descriptions below and the caller use
        // the same id as the inserted row.
        long id = getTableNextID(Transaction.getConnection(), "SIZEDEFINITION");
        sd.setID(id);
        // id first, then the eleven values, for twelve parameters in CREATE's column order.
        DbUtils.bind(stmt, concat(new Object[] {id}, values(sd, sysUserID)));
        stmt.executeUpdate();
        // Descriptions are written only after the row insert has run, under the same id.
        pdDescriptionObject.storeDescriptions(id, sysUserID, sd.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, SizeDefinition sd, long sysUserID) throws Exception {
        // Values first and id last, matching STORE's where clause.
        DbUtils.bind(stmt, concat(values(sd, sysUserID), new Object[] {sd.getID()}));
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Reached only when the update touched a row, because zero rows throws above.
        pdDescriptionObject.storeDescriptions(sd.getID(), sysUserID, sd.getAllDescriptions());
    }

    /**
     * Eleven values in CREATE and STORE column order after the id. The three flags go through yn,
     * and a missing billing group or unfinished size is passed to fk as 0.
     */
    private static Object[] values(SizeDefinition sd, long sysUserID) {
        return new Object[] {sd.getCode(), sd.getLegacySizeCode(), sd.getLength(), sd.getWidth(), yn(sd.isReserveAlternativeSize()),
            fk(sd.getSizeBillingGroup() != null ? sd.getSizeBillingGroup().getID() : 0), yn(sd.isUnfinishedLength()),
            fk(sd.getUnfinishedSizeDefinition() != null ? sd.getUnfinishedSizeDefinition().getID() : 0), yn(sd.isUsedForEmblem()),
            sysUserID, now()};
    }

    /**
     * Joins two arrays in order; for example a of length 1 and b of length 11 gives 12 elements,
     * the count of CREATE's parameters.
     */
    private static Object[] concat(Object[] a, Object[] b) {
        Object[] all = new Object[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SizeDefinition sd) throws Exception {
        ResultSet rs = null;
        try {
            // The language is bound first because the subquery's placeholder comes before the
            // where clause in LOAD's text, and positions follow text order.
            DbUtils.bind(stmt, languageID(), sd.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // read starts at column 2, since the id in column 1 is already on the object.
            read(rs, sd);
            // The row only carries the session-language description; all languages are loaded here
            // separately.
            sd.setAllDescriptions(pdDescriptionObject.loadDescriptions(sd.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the COLUMNS after the id into the size definition. */
    private void read(ResultSet rs, SizeDefinition sd) throws SQLException {
        // Column 1 is the id, so reading starts at 2 and each getter advances i. The order must
        // match COLUMNS exactly: column 7 is SIZEBILLINGGROUP_ID, 9 the unfinished size and 13 the
        // description subquery.
        int i = 2;
        sd.setCode(rs.getString(i++));
        sd.setLegacySizeCode(rs.getString(i++));
        sd.setLength(rs.getString(i++));
        sd.setWidth(rs.getString(i++));
        // Only the string "Y" counts as true; null or any other value gives false.
        sd.setReserveAlternativeSize("Y".equals(rs.getString(i++)));
        // getLong returns 0 for SQL null, so a null or non-positive id yields no billing group. A
        // found group carries only its id.
        long sbg = rs.getLong(i++);
        sd.setSizeBillingGroup(sbg > 0 ? new SizeBillingGroup(sbg) : null);
        sd.setUnfinishedLength("Y".equals(rs.getString(i++)));
        long unfinished = rs.getLong(i++);
        // Same rule for the unfinished size: 0 or null leaves it unset, otherwise only its id is
        // filled.
        sd.setUnfinishedSizeDefinition(unfinished > 0 ? new SizeDefinition(unfinished) : null);
        sd.setUsedForEmblem("Y".equals(rs.getString(i++)));
        sd.setSystemUserID(rs.getLong(i++));
        sd.setTimestamp(rs.getTimestamp(i++));
        // The subquery gives null when there is no description in the session language; the
        // object's description is then left as it was.
        String desc = rs.getString(i++);
        if (desc != null) {
            sd.setDescription(desc);
        }
    }

    /** Size definitions of the query, which selects COLUMNS with the language as first parameter. */
    private ArrayList<SizeDefinition> query(String sql, Object... params) throws ServerArchipelException {
        // The SQL must select COLUMNS first and must not bind the language itself. If the
        // exception handler returns, the caller gets the rows read before the failure, or an empty
        // list.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SizeDefinition> list = new ArrayList<SizeDefinition>();
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            // The language is prepended to the caller's parameters; for example (typeProduct)
            // becomes (language, typeProduct).
            Object[] all = concat(new Object[] {languageID()}, params);
            DbUtils.bind(stmt, all);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                read(rs, sd);
                list.add(sd);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public ArrayList<SizeDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SizeDefinition> list = new ArrayList<SizeDefinition>();
        try {
            // getSQLWhere returns null when the criteria add no condition, and then no where
            // clause is appended.
            String sql = "select " + COLUMNS + " from SIZEDEFINITION SD";
            String where = getSQLWhere(sc);
            if (where != null) {
                sql += " where " + where;
            }
            stmt = Transaction.getConnection().prepareStatement(sql + " order by SD.CODE");
            // The language fills placeholder 1, so the criteria variables are bound from position
            // 2.
            stmt.setLong(1, languageID());
            if (where != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                read(rs, sd);
                list.add(sd);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps selection-criteria property names to SQL expressions; any name not listed throws
        // IllegalArgumentException.
        if (property.equals("id")) return "SD.SIZEDEFINITION_ID";
        if (property.equals("code")) return "SD.CODE";
        if (property.equals("legacySizeCode")) return "SD.LEGACYSIZECODE";
        if (property.equals("length")) return "SD.LENGTH";
        if (property.equals("width")) return "SD.WIDTH";
        if (property.equals("usedForEmblem")) return "SD.USEDFOREMBLEM";
        if (property.equals("unfinishedLength")) return "SD.UNFINISHEDLENGTH";
        if (property.equals("sizeBillingGroup")) return "SD.SIZEBILLINGGROUP_ID";
        if (property.equals("description")) {
            // The language id is written into the text as a number, not as a placeholder, so this
            // expression adds no bind parameter and the criteria positions stay as doBindVariables
            // expects.
            return "(select D.DESCRIPTION from SIZEDEFINITION_DESC D where D.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and D.LANGUAGE_ID = "
                    + languageID() + ")";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public String getDescription(long id, long language) throws ServerArchipelException {
        // Uses the language passed in, not the session language.
        return firstString("select DESCRIPTION from SIZEDEFINITION_DESC where SIZEDEFINITION_ID = ? and LANGUAGE_ID = ?", id, language);
    }

    @Override
    public ArrayList getAllSizeDefinitions(long typeProduct, boolean isorderDescription) throws ServerArchipelException {
        // Position 13 is the description column, so the description ordering sorts by description
        // and then code. The other ordering sorts by the size type's sequence number and then
        // code.
        String order = isorderDescription ? " order by 13, SD.CODE" : " order by STSD.SEQUENCENUMBER, SD.CODE";
        // A non-positive typeProduct selects every size without the size type join, so the
        // sequence ordering cannot apply and code is used instead.
        if (typeProduct <= 0) {
            return query("select " + COLUMNS + " from SIZEDEFINITION SD" + (isorderDescription ? " order by 13, SD.CODE" : " order by SD.CODE"));
        }
        // The language fills the subquery placeholder and typeProduct the size type one, in the
        // order query binds them.
        return query("select " + COLUMNS + " from SIZEDEFINITION SD, SIZETYPESIZEDEFINITION STSD "
                + "where STSD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and STSD.SIZETYPE_ID = ?" + order, typeProduct);
    }

    @Override
    public long getUnfinishedSizeID(long companyProductId, long productSizeId) throws ServerArchipelException {
        // The unfinished size id is returned only when the product has this size through
        // PRODUCTSIZE.
        return firstLong("select SD.UNFINISHEDSIZEDEFINITION_ID from SIZEDEFINITION SD, PRODUCTSIZE PS "
                + "where PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PS.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = ?",
                companyProductId, productSizeId);
    }

    @Override
    public long getSpecialSizeID() {
        // A missing star size makes getSizeStarID return -1, which passes through here; only a
        // thrown exception is logged and turned into 0.
        try {
            return getSizeStarID();
        } catch (ServerArchipelException e) {
            logger.error("star size not found", e);
            return 0;
        }
    }

    @Override
    public long getSizeStarID() throws ServerArchipelException {
        return getSizeDefinitionByCode(STAR_CODE);
    }

    /**
     * When several rows share the code, the order by makes the lowest SIZEDEFINITION_ID the
     * result.
     */
    @Override
    public long getSizeDefinitionByCode(String code) throws ServerArchipelException {
        // -1 without such a size, as for the other by-code lookups (callers test for < 0)
        return exists("select 1 from SIZEDEFINITION where CODE = ?", code)
                ? firstLong("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ? order by SIZEDEFINITION_ID", code) : -1;
    }

    @Override
    public ArrayList getAllStockRoomSize(long srId, long plantId) throws ServerArchipelException {
        // distinct removes repeats, because one size can belong to several product sizes in the
        // same stock room.
        return query("select distinct " + COLUMNS + " from SIZEDEFINITION SD, PRODUCTSIZE PS "
                + "where PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PS.DEFAULTSTOCKROOM_ID = ? order by SD.CODE", srId);
    }

    @Override
    public long getUnfinishedSizeID(long srId) throws ServerArchipelException {
        // min reduces the several unfinished sizes of the stock room's product sizes to the lowest
        // id.
        return firstLong("select min(SD.UNFINISHEDSIZEDEFINITION_ID) from SIZEDEFINITION SD, PRODUCTSIZE PS "
                + "where PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PS.DEFAULTSTOCKROOM_ID = ?", srId);
    }

    @Override
    public void loadProductSizeDefined(SizeDefinition def, long id, long prodsize) throws ServerArchipelException {
        // prodsize is bound to PS.PRODUCT_ID and id to the size definition, after the language.
        ArrayList<SizeDefinition> found = query("select " + COLUMNS + " from SIZEDEFINITION SD, PRODUCTSIZE PS "
                + "where PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PS.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = ?", prodsize, id);
        if (found.isEmpty()) {
            // With no match, NO_DATA_FOUND goes to the handler; if it returns, def is left
            // unchanged.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        copy(found.get(0), def);
    }

    /**
     * Copies every field that read fills, plus the id and descriptions, onto an existing object so
     * callers keep their reference.
     */
    private static void copy(SizeDefinition from, SizeDefinition to) {
        to.setID(from.getID());
        to.setCode(from.getCode());
        to.setLegacySizeCode(from.getLegacySizeCode());
        to.setLength(from.getLength());
        to.setWidth(from.getWidth());
        to.setReserveAlternativeSize(from.isReserveAlternativeSize());
        to.setSizeBillingGroup(from.getSizeBillingGroup());
        to.setUnfinishedLength(from.isUnfinishedLength());
        to.setUnfinishedSizeDefinition(from.getUnfinishedSizeDefinition());
        to.setUsedForEmblem(from.isUsedForEmblem());
        to.setSystemUserID(from.getSystemUserID());
        to.setTimestamp(from.getTimestamp());
        to.setAllDescriptions(from.getAllDescriptions());
    }

    /**
     * Sizes of the product in the product lists, active today, of the customers whose
     * CUSTOMER.customerField column holds customerID (the product conversion screens pass
     * customer, customer column and product).
     */
    @Override
    public ArrayList getAllSizesForConversion(long customerID, String customerField, long productID) throws ServerArchipelException {
        // customerField becomes a column name only after column() checks it. Product list rows
        // count as active today when DATEACTIVE is null or on or before today and DATEINACTIVE is
        // null or after today; a row inactive from today is excluded.
        return query("select " + COLUMNS + " from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID in (select PLPC.SIZEDEFINITION_ID "
                + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C where PLPC.CUSTOMER_ID = C.CUSTOMER_ID and C." + column(customerField) + " = ? "
                + "and PLPC.PRODUCT_ID = ? and (PLPC.DATEACTIVE is null or PLPC.DATEACTIVE <= CURRENT_DATE) "
                + "and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > CURRENT_DATE)) order by SD.CODE", customerID, productID);
    }

    /** A column name given by a caller, checked to be a plain identifier before it goes into a statement. */
    static String column(String name) {
        // Only a letter or underscore followed by letters, digits or underscores is accepted. For
        // example "CUSTOMER_ID" passes, while null, an empty name or "CUSTOMER ID" with a space
        // throws.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Wrong column : " + name);
        }
        return name;
    }

    @Override
    public ArrayList<ProductConvWrInventory> getAllProductConvWrInventories(long prodSizeID, String articleID, long plant, java.sql.Date date)
            throws ServerArchipelException {
        ArrayList<ProductConvWrInventory> list = new ArrayList<ProductConvWrInventory>();
        // Sizes of the product with code articleID other than prodSizeID, in the product's size
        // sequence. Each size is wrapped as the destination of a new conversion object.
        for (Object size : query("select " + COLUMNS + " from SIZEDEFINITION SD, PRODUCTSIZE PS, PRODUCT P "
                + "where PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PS.PRODUCT_ID = P.PRODUCT_ID and P.CODE = ? "
                + "and SD.SIZEDEFINITION_ID <> ? order by PS.SEQUENCENUMBER", articleID, prodSizeID)) {
            ProductConvWrInventory conv = new ProductConvWrInventory();
            conv.setDestinationWiSizeDefinition((SizeDefinition) size);
            list.add(conv);
        }
        return list;
    }

    @Override
    public List<SizeDTO> getAllSizesForRA(List<Long> ids, List<Long> worksgroup) throws ServerArchipelException {
        List<SizeDTO> list = new ArrayList<SizeDTO>();
        // The left joins keep sizes that have no description in the session language or no product
        // size; those give a null description or sequence. The minimum is the lowest sequence
        // across all product sizes of the size.
        for (Object[] row : rows("select SD.SIZEDEFINITION_ID, SD.CODE, D.DESCRIPTION, min(PS.SEQUENCENUMBER) "
                + "from SIZEDEFINITION SD left outer join SIZEDEFINITION_DESC D on D.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and D.LANGUAGE_ID = ? "
                + "left outer join PRODUCTSIZE PS on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                + "group by SD.SIZEDEFINITION_ID, SD.CODE, D.DESCRIPTION order by SD.CODE", languageID())) {
            long id = toLong(row[0]);
            // A null or empty ids list keeps every size; otherwise only the listed ids pass,
            // checked in Java after the query.
            if (ids != null && !ids.isEmpty() && !ids.contains(id)) {
                continue;
            }
            SizeDTO dto = new SizeDTO();
            dto.setID(id);
            dto.setSizeCode(toStr(row[1]));
            dto.setDescription(toStr(row[2]));
            dto.setSizeSequence(toInt(row[3]));
            list.add(dto);
        }
        return list;
    }

    @Override
    public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long suppProdId, long sizeDefnId) throws ServerArchipelException {
        // Returns null when the supplier product does not have this size.
        ArrayList<SizeDefinition> found = query("select " + COLUMNS + " from SIZEDEFINITION SD, AGGSUPPLIERPRODUCTSIZE ASPS "
                + "where ASPS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and ASPS.AGGSUPPLIERPRODUCT_ID = ? and SD.SIZEDEFINITION_ID = ?",
                suppProdId, sizeDefnId);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long prodSizeId, long suppProdSizeId) throws ServerArchipelException {
        return query("select " + COLUMNS + " from SIZEDEFINITION SD, PRODSIZEAGGSUPPLPRODSIZE PA "
                + "where PA.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PA.PRODUCT_ID = ? and PA.AGGSUPPLIERPRODUCTSIZE_ID = ? order by SD.CODE",
                prodSizeId, suppProdSizeId);
    }

    @Override
    public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long prodSizeId, long suppProdId) throws ServerArchipelException {
        // distinct removes repeats when several supplier product sizes link the same size.
        return query("select distinct " + COLUMNS + " from SIZEDEFINITION SD, PRODSIZEAGGSUPPLPRODSIZE PA, AGGSUPPLIERPRODUCTSIZE ASPS "
                + "where PA.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID "
                + "and PA.PRODUCT_ID = ? and ASPS.AGGSUPPLIERPRODUCT_ID = ? order by SD.CODE", prodSizeId, suppProdId);
    }

    @Override
    public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long prodSizeId, long suppProdModelId) throws ServerArchipelException {
        // Same as the supplier-product variant, but reaches the supplier model through
        // AGGSUPPLIERPRODUCT.
        return query("select distinct " + COLUMNS + " from SIZEDEFINITION SD, PRODSIZEAGGSUPPLPRODSIZE PA, AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP "
                + "where PA.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID "
                + "and ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID and PA.PRODUCT_ID = ? and ASP.SUPPLIERMODEL_ID = ? order by SD.CODE",
                prodSizeId, suppProdModelId);
    }

    @Override
    public List<DTOCode> findAllSizeDefinitionsForProcessBuffer(long customerId, long locationId) throws ServerArchipelException {
        List<DTOCode> list = new ArrayList<DTOCode>();
        // Distinct sizes found in any of the customer's product list rows, with the
        // session-language description or null.
        for (Object[] row : rows("select distinct SD.SIZEDEFINITION_ID, SD.CODE, D.DESCRIPTION from PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD "
                + "left outer join SIZEDEFINITION_DESC D on D.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and D.LANGUAGE_ID = ? "
                + "where PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PLPC.CUSTOMER_ID = ? order by SD.CODE", languageID(), customerId)) {
            list.add(new DTOCode(toLong(row[0]), toStr(row[1]), toStr(row[2])));
        }
        return list;
    }

    @Override
    public List<ItemDispenseSizeDefinitionDTO> getAllSizeDefinition(List<Long> ids, long companyId) throws ServerArchipelException {
        List<ItemDispenseSizeDefinitionDTO> list = new ArrayList<ItemDispenseSizeDefinitionDTO>();
        // Reuses the RA size list, with the same id filter, and copies each entry into an
        // item-dispense DTO.
        for (SizeDTO size : getAllSizesForRA(ids, null)) {
            ItemDispenseSizeDefinitionDTO dto = new ItemDispenseSizeDefinitionDTO();
            dto.setId(size.getID());
            dto.setSizeCode(size.getSizeCode());
            dto.setDescription(size.getDescription());
            dto.setSizeSequence(size.getSizeSequence());
            list.add(dto);
        }
        return list;
    }

    @Override
    public SizeBillingGroup loadSizeBillingGroupForSpecificSize(long sizeId) throws ServerArchipelException {
        // An empty result, whether the size is missing or has no billing group, gives null. The
        // standard flag comes from the G.STANDARD column through isYes.
        ArrayList<Object[]> found = rows("select G.SIZEBILLINGGROUP_ID, G.CODE, G.DESCRIPTION, G.STANDARD from SIZEBILLINGGROUP G, SIZEDEFINITION SD "
                + "where SD.SIZEBILLINGGROUP_ID = G.SIZEBILLINGGROUP_ID and SD.SIZEDEFINITION_ID = ?", sizeId);
        if (found.isEmpty()) {
            return null;
        }
        Object[] row = found.get(0);
        SizeBillingGroup group = new SizeBillingGroup(toLong(row[0]));
        group.setCode(toStr(row[1]));
        group.setDescription(toStr(row[2]));
        group.setStandard(isYes(row[3]));
        return group;
    }

    @Override
    public Collection getAllDescriptions(long _idLng) throws ServerArchipelException {
        ArrayList<String> list = new ArrayList<String>();
        // Distinct non-null descriptions of one language, sorted alphabetically.
        for (Object[] row : rows("select distinct DESCRIPTION from SIZEDEFINITION_DESC where LANGUAGE_ID = ? and DESCRIPTION is not null order by DESCRIPTION", _idLng)) {
            list.add(toStr(row[0]));
        }
        return list;
    }

    @Override
    public String getSizeDefinitionCode(long id) throws ServerArchipelException {
        return firstString("select CODE from SIZEDEFINITION where SIZEDEFINITION_ID = ?", id);
    }

    /**
     * Loads all columns and the description of each size definition of the list in place (the
     * contract screens pass the sizes of a customer's product, with customer and product).
     */
    @Override
    public void loadProductAllSizeDefined(ArrayList sizes, long customerId, long productId) throws ServerArchipelException {
        // Runs one query per size, keyed by that size's own id. A size without a matching row is
        // left unchanged.
        for (Object o : sizes) {
            SizeDefinition size = (SizeDefinition) o;
            ArrayList<SizeDefinition> found = query("select " + COLUMNS + " from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = ?", size.getID());
            if (!found.isEmpty()) {
                copy(found.get(0), size);
            }
        }
    }

    @Override
    public void loadSizeDefinitionCodeAndDescription(SizeDefinition sizeDefinition) throws ServerArchipelException {
        // The left join keeps the code when no description exists in the session language; a
        // missing size leaves the object unchanged.
        ArrayList<Object[]> found = rows("select SD.CODE, D.DESCRIPTION from SIZEDEFINITION SD left outer join SIZEDEFINITION_DESC D "
                + "on D.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and D.LANGUAGE_ID = ? where SD.SIZEDEFINITION_ID = ?", languageID(), sizeDefinition.getID());
        if (!found.isEmpty()) {
            sizeDefinition.setCode(toStr(found.get(0)[0]));
            sizeDefinition.setDescription(toStr(found.get(0)[1]));
        }
    }
}
