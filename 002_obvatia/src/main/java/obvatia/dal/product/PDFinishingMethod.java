/*
 * Reads and writes finishing methods: the main row in FINISHINGMETHOD, its descriptions per
 * language through DescriptionObjectPDHelper, and lookups of the methods tied to products,
 * customer product lists, contracts and purchase order lines. Every list query selects COLUMNS,
 * whose description subquery holds the first placeholder, so the language is always bound first.
 * The private query method handles that binding, and read maps each row from column 2 on. Create,
 * store and loadInfo run on statements prepared from the CREATE, STORE and LOAD templates set in
 * the constructor. The language comes from the session unless a caller passes one.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.billing.IRouteAssistantBasicWebServices;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.FinishingMethodDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of finishing methods (table FINISHINGMETHOD, descriptions per language in
 * FINISHINGMETHOD_DESC). A product offers its finishing methods through PRODUCTFINISHINGMETHOD, a
 * customer through the finishing method of its product list lines (PRODUCTLISTPERCUSTOMER).
 */
@Repository
public class PDFinishingMethod extends PersistenceDelegate<FinishingMethod> implements IPDFinishingMethod {

    /** Code of the star finishing method. */
    public static final String STAR_CODE = "*";

    /** Columns in read order; the last one is the description in the language bound first. */
    private static final String COLUMNS = "FM.FINISHINGMETHOD_ID, FM.CODE, FM.PRICEFACTOR, FM.WASHTYPE, FM.ACTIVE, FM.SORTADDRESS, FM.CHIPPED, "
            + "FM.CREDITFOAPALCODE, FM.PRINTSTICKERATOUTSCAN, FM.SYSTEMUSER_ID, FM.TIMESTAMP, "
            + "(select D.DESCRIPTION from FINISHINGMETHOD_DESC D where D.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and D.LANGUAGE_ID = ?) ";

    /**
     * Reads and writes the per-language rows in FINISHINGMETHOD_DESC; it must be initialised with
     * that table name before use.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDFinishingMethod(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The templates' placeholder order is what create, store, remove and loadInfo bind
        // against. In STORE the id comes last because it is the WHERE parameter, and LOAD binds
        // the language before the id because of the subquery in COLUMNS.
        CREATE = "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, PRICEFACTOR, WASHTYPE, ACTIVE, SORTADDRESS, CHIPPED, CREDITFOAPALCODE, "
                + "PRINTSTICKERATOUTSCAN, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
        STORE = "update FINISHINGMETHOD set CODE = ?, PRICEFACTOR = ?, WASHTYPE = ?, ACTIVE = ?, SORTADDRESS = ?, CHIPPED = ?, CREDITFOAPALCODE = ?, "
                + "PRINTSTICKERATOUTSCAN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINISHINGMETHOD_ID = ?";
        REMOVE = "delete from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
        LOAD = "select " + COLUMNS + " from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = ?";
        // The "for update" clause locks the row while the user id and timestamp are read, so the
        // row cannot change until the transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FINISHINGMETHOD where FINISHINGMETHOD_ID = ? for update";
    }

    /**
     * Runs once after construction and injection, so the helper knows its table before any
     * description is stored or loaded.
     */
    @PostConstruct
    public void initialize() {
        pdDescriptionObject.initialize("FINISHINGMETHOD_DESC");
    }

    /**
     * The language of the current session; it fills the description subquery's placeholder in most
     * queries below.
     */
    private long languageID() {
        return getSession().getCurrentLanguage().getID();
    }

    @Override
    public long create(PreparedStatement stmt, FinishingMethod fm, long sysUserID) throws Exception {
        // The id is taken before the insert and set on the object first, so the description rows
        // are stored under the same id.
        long id = getTableNextID(Transaction.getConnection(), "FINISHINGMETHOD");
        fm.setID(id);
        // Eleven values in the CREATE column order. Boolean flags are written through yn, and read
        // back as true only when the column holds "Y".
        DbUtils.bind(stmt, id, fm.getCode(), fm.getPriceFactor(), fm.getWashType(), yn(fm.isActive()), fm.getSortAddress(), yn(fm.isChipped()),
                fm.getCreditFoapalCode(), yn(fm.isPrintStickerAtOutscan()), sysUserID, now());
        stmt.executeUpdate();
        pdDescriptionObject.storeDescriptions(id, sysUserID, fm.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, FinishingMethod fm, long sysUserID) throws Exception {
        DbUtils.bind(stmt, fm.getCode(), fm.getPriceFactor(), fm.getWashType(), yn(fm.isActive()), fm.getSortAddress(), yn(fm.isChipped()),
                fm.getCreditFoapalCode(), yn(fm.isPrintStickerAtOutscan()), sysUserID, now(), fm.getID());
        // No row updated means the id no longer exists; throwing here also skips storing the
        // descriptions.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(fm.getID(), sysUserID, fm.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, FinishingMethod fm) throws Exception {
        ResultSet rs = null;
        try {
            // The language goes first for the description subquery and the id second for the WHERE
            // clause.
            DbUtils.bind(stmt, languageID(), fm.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // The object already carries its id, so read starts at column 2.
            read(rs, fm);
            fm.setAllDescriptions(pdDescriptionObject.loadDescriptions(fm.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Maps columns 2 to 12 of a COLUMNS row in select order: 2 is CODE, 11 is TIMESTAMP and 12 is
     * the description. Column 1, the id, is read by the caller, so the order here must follow
     * COLUMNS exactly.
     */
    private static void read(ResultSet rs, FinishingMethod fm) throws SQLException {
        int i = 2;
        fm.setCode(rs.getString(i++));
        fm.setPriceFactor(rs.getInt(i++));
        fm.setWashType(rs.getInt(i++));
        fm.setActive("Y".equals(rs.getString(i++)));
        fm.setSortAddress(rs.getString(i++));
        fm.setChipped("Y".equals(rs.getString(i++)));
        fm.setCreditFoapalCode(rs.getString(i++));
        fm.setPrintStickerAtOutscan("Y".equals(rs.getString(i++)));
        fm.setSystemUserID(rs.getLong(i++));
        fm.setTimestamp(rs.getTimestamp(i++));
        String desc = rs.getString(i++);
        // A null here means no description exists in the bound language, and the object's current
        // description is then kept.
        if (desc != null) {
            fm.setDescription(desc);
        }
    }

    /** Finishing methods of a query selecting COLUMNS; the language is the first parameter. */
    private ArrayList<FinishingMethod> query(long languageID, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<FinishingMethod> list = new ArrayList<FinishingMethod>();
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            // Puts the language in front of the caller's parameters. For example, params
            // (customerId, productId) become (languageID, customerId, productId), which matches
            // the description placeholder coming first in COLUMNS.
            Object[] all = new Object[params.length + 1];
            all[0] = languageID;
            System.arraycopy(params, 0, all, 1, params.length);
            DbUtils.bind(stmt, all);
            rs = stmt.executeQuery();
            while (rs.next()) {
                FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                read(rs, fm);
                list.add(fm);
            }
        } catch (Exception e) {
            // Any failure goes to the central handler; if it returns, the rows collected so far
            // are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public ArrayList<FinishingMethod> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<FinishingMethod> list = new ArrayList<FinishingMethod>();
        try {
            String sql = "select " + COLUMNS + " from FINISHINGMETHOD FM";
            String where = getSQLWhere(sc);
            if (where != null) {
                sql += " where " + where;
            }
            stmt = Transaction.getConnection().prepareStatement(sql + " order by FM.CODE");
            // Parameter 1 is the description language, so the criteria's bind variables start at
            // index 2.
            stmt.setLong(1, languageID());
            if (where != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                read(rs, fm);
                list.add(fm);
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
        // Maps selection property names to SQL expressions for building criteria. For example,
        // "code" gives FM.CODE, and an unknown name throws IllegalArgumentException.
        if (property.equals("id")) return "FM.FINISHINGMETHOD_ID";
        if (property.equals("code")) return "FM.CODE";
        if (property.equals("active")) return "FM.ACTIVE";
        if (property.equals("priceFactor")) return "FM.PRICEFACTOR";
        if (property.equals("washType")) return "FM.WASHTYPE";
        if (property.equals("sortAddress")) return "FM.SORTADDRESS";
        if (property.equals("chipped")) return "FM.CHIPPED";
        if (property.equals("description")) {
            // The language id is written into the SQL as a number and not as a placeholder, so
            // this expression adds no bind variable to the criteria's numbering.
            return "(select D.DESCRIPTION from FINISHINGMETHOD_DESC D where D.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and D.LANGUAGE_ID = "
                    + languageID() + ")";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public void loadSortAddress(PersistentObject po) throws ServerArchipelException {
        ((FinishingMethod) po).setSortAddress(firstString("select SORTADDRESS from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?", po.getID()));
    }

    @Override
    public long getFinishingMethodIDForPOLProduct(long purchaseOrderLineProductId) throws ServerArchipelException {
        return firstLong("select FINISHINGMETHOD_ID from PURCHASEORDERLINEPRODUCT where PURCHASEORDERLINEPRODUCT_ID = ?", purchaseOrderLineProductId);
    }

    @Override
    public String getDescription(long FMId, long languageId) throws ServerArchipelException {
        return firstString("select DESCRIPTION from FINISHINGMETHOD_DESC where FINISHINGMETHOD_ID = ? and LANGUAGE_ID = ?", FMId, languageId);
    }

    @Override
    public ArrayList getAllFinishingMethods(long plantId, boolean active) throws ServerArchipelException {
        // With active true only rows with ACTIVE = 'Y' are returned, otherwise all rows; both are
        // ordered by code.
        return query(languageID(), "select " + COLUMNS + " from FINISHINGMETHOD FM" + (active ? " where FM.ACTIVE = 'Y'" : "") + " order by FM.CODE");
    }

    /**
     * Finishing methods of the product in the product lists, active today, of the customers whose
     * CUSTOMER.customerField column holds customerID (the product conversion screens pass
     * customer, customer column and product).
     */
    @Override
    public ArrayList getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException {
        // The customer column is put into the SQL text through PDSizeDefinition.column, while the
        // value and product are bound. A list line counts when DATEACTIVE is null or not after
        // today and DATEINACTIVE is null or after today, so a line whose DATEINACTIVE is today is
        // excluded.
        return query(languageID(), "select " + COLUMNS + " from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID in (select PLPC.FINISHINGMETHOD_ID "
                + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C where PLPC.CUSTOMER_ID = C.CUSTOMER_ID and C." + PDSizeDefinition.column(customerField) + " = ? "
                + "and PLPC.PRODUCT_ID = ? and (PLPC.DATEACTIVE is null or PLPC.DATEACTIVE <= CURRENT_DATE) "
                + "and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > CURRENT_DATE)) order by FM.CODE", customerID, productID);
    }

    @Override
    public long getFinishingMethodStarID() throws ServerArchipelException {
        // Ordered by id, so if several rows have code "*" the lowest id comes first.
        return firstLong("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = ? order by FINISHINGMETHOD_ID", STAR_CODE);
    }

    @Override
    public void loadFinishingMethodCodeAndDesc(PersistentObject po) throws ServerArchipelException {
        FinishingMethod fm = (FinishingMethod) po;
        // The left outer join still returns the code when no description exists in the session
        // language. If no row is found the object is left unchanged.
        ArrayList<Object[]> found = rows("select FM.CODE, D.DESCRIPTION from FINISHINGMETHOD FM left outer join FINISHINGMETHOD_DESC D "
                + "on D.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and D.LANGUAGE_ID = ? where FM.FINISHINGMETHOD_ID = ?", languageID(), fm.getID());
        if (!found.isEmpty()) {
            fm.setCode(toStr(found.get(0)[0]));
            fm.setDescription(toStr(found.get(0)[1]));
        }
    }

    @Override
    public void loadProductSizeFMDefined(FinishingMethod fm, long productId, long laundryProductId, long plantId) throws ServerArchipelException {
        // A laundry product id above zero takes the place of the product id; for example,
        // (productId 7, laundryProductId 0) looks up product 7. The result is empty unless the
        // method is linked to that product in PRODUCTFINISHINGMETHOD.
        ArrayList<FinishingMethod> found = query(languageID(), "select " + COLUMNS + " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM "
                + "where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ? and FM.FINISHINGMETHOD_ID = ?",
                laundryProductId > 0 ? laundryProductId : productId, fm.getID());
        if (found.isEmpty()) {
            // When nothing is found, the object is not changed.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        FinishingMethod loaded = found.get(0);
        // The fields are copied onto the caller's object one by one, so the caller keeps its own
        // instance.
        fm.setCode(loaded.getCode());
        fm.setPriceFactor(loaded.getPriceFactor());
        fm.setWashType(loaded.getWashType());
        fm.setActive(loaded.isActive());
        fm.setSortAddress(loaded.getSortAddress());
        fm.setChipped(loaded.isChipped());
        fm.setCreditFoapalCode(loaded.getCreditFoapalCode());
        fm.setPrintStickerAtOutscan(loaded.isPrintStickerAtOutscan());
        fm.setSystemUserID(loaded.getSystemUserID());
        fm.setTimestamp(loaded.getTimestamp());
        fm.setAllDescriptions(loaded.getAllDescriptions());
    }

    @Override
    public StringBuffer getPDACollection(Language language) throws ServerArchipelException {
        StringBuffer line = new StringBuffer();
        // Lists only active methods, with descriptions in the given language and not the
        // session's. Each method becomes one element F with attributes I (id), C (code) and D
        // (description), placed between the ST and ED markers.
        for (FinishingMethod fm : query(language.getID(), "select " + COLUMNS + " from FINISHINGMETHOD FM where FM.ACTIVE = 'Y' order by FM.CODE")) {
            line.append(IRouteAssistantBasicWebServices.ST).append("F I=\"").append(fm.getID()).append("\" C=\"").append(xml(fm.getCode()))
                    .append("\" D=\"").append(xml(fm.getStrDescription())).append("\" /").append(IRouteAssistantBasicWebServices.ED);
        }
        return line;
    }

    /**
     * Escapes text for an XML attribute, and null becomes an empty string. The "&" is replaced
     * first so that the entities added by later replacements are not escaped again; for example,
     * a"b becomes a&quot;b and not a&amp;quot;b.
     */
    private static String xml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Finishing methods of the product (its PRODUCTFINISHINGMETHOD rows), the standard one first. */
    private ArrayList<FinishingMethod> ofProduct(long productId, boolean onlyActive) throws ServerArchipelException {
        // The CASE expression ranks PFM.STANDARD = 'Y' as 0 and the rest as 1, so the standard
        // method sorts ahead of the others, which follow by code.
        return query(languageID(), "select " + COLUMNS + " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM "
                + "where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ?" + (onlyActive ? " and FM.ACTIVE = 'Y'" : "")
                + " order by case when PFM.STANDARD = 'Y' then 0 else 1 end, FM.CODE", productId);
    }

    @Override
    public ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(long lpProductId, long sizeId, long plantId) throws ServerArchipelException {
        // Returns only the product's active methods.
        return ofProduct(lpProductId, true);
    }

    @Override
    public ArrayList<FinishingMethod> getAllFMsForProduct(long lpProductId, long sizeId, long plantId, long supplierId, java.sql.Date atDate)
            throws ServerArchipelException {
        // Returns all of the product's methods, whether active or not.
        return ofProduct(lpProductId, false);
    }

    /** The finishing methods of the product's released lines of the contract that hold today. */
    @Override
    public ArrayList<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractId, long productId) throws ServerArchipelException {
        // EXISTS returns each method once, however many matching contract lines it has. BETWEEN is
        // inclusive, so a line starting or ending today counts.
        return query(languageID(), "select " + COLUMNS + " from FINISHINGMETHOD FM where exists (select 1 from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ?"
                + " and CP.PRODUCT_ID = ? and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and CP.RELEASED = 'Y' and sysdate between CP.STARTDATE and CP.ENDDATE)"
                + " order by FM.CODE", contractId, productId);
    }

    /**
     * Finishing methods of the product in the customer's product list that are active today; the
     * callers pass customer, product and language (descriptions in that language).
     */
    @Override
    public List<FinishingMethod> getFinishingMethodsPerProduct(long customerId, long productId, long languageId) throws ServerArchipelException {
        // DISTINCT drops duplicates when several list lines of the customer and product share a
        // method. The language is taken from the caller, not from the session.
        return query(languageId, "select distinct " + COLUMNS + " from FINISHINGMETHOD FM, PRODUCTLISTPERCUSTOMER PLPC "
                + "where PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? "
                + "and (PLPC.DATEACTIVE is null or PLPC.DATEACTIVE <= CURRENT_DATE) and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > CURRENT_DATE) "
                + "order by FM.CODE", customerId, productId);
    }

    @Override
    public ArrayList<FinishingMethod> getFinishingMethodsFromCPL(long clientId, long productId, long sizeId, long plantId, java.sql.Date atDate, long supplierId)
            throws ServerArchipelException {
        // A null date means the current moment, so a date is always bound.
        java.sql.Date date = atDate != null ? atDate : new java.sql.Date(System.currentTimeMillis());
        // The date is bound twice, once for the DATEACTIVE test and once for DATEINACTIVE. For
        // example, with date D a line counts when DATEACTIVE ≤ D < DATEINACTIVE, and a null bound
        // is treated as open.
        return query(languageID(), "select distinct " + COLUMNS + " from FINISHINGMETHOD FM, PRODUCTLISTPERCUSTOMER PLPC "
                + "where PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? "
                + "and (PLPC.DATEACTIVE is null or PLPC.DATEACTIVE <= ?) and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?) order by FM.CODE",
                clientId, productId, sizeId, date, date);
    }

    @Override
    public long getFinishingMethodIDForStockReplenishment() throws ServerArchipelException {
        // The lowest id among the active methods whose code is not "*".
        return firstLong("select min(FINISHINGMETHOD_ID) from FINISHINGMETHOD where ACTIVE = 'Y' and CODE <> ?", STAR_CODE);
    }

    @Override
    public long getFinishingMethodMinID() throws ServerArchipelException {
        return firstLong("select min(FINISHINGMETHOD_ID) from FINISHINGMETHOD");
    }

    @Override
    public ArrayList<FinishingMethodDTO> getAllFinishingMethodsForRA() throws ServerArchipelException {
        ArrayList<FinishingMethodDTO> list = new ArrayList<FinishingMethodDTO>();
        // Only active methods are included, and each DTO carries just the id, the code and the
        // description in the session language.
        for (FinishingMethod fm : query(languageID(), "select " + COLUMNS + " from FINISHINGMETHOD FM where FM.ACTIVE = 'Y' order by FM.CODE")) {
            FinishingMethodDTO dto = new FinishingMethodDTO();
            dto.setID(fm.getID());
            dto.setCode(fm.getCode());
            dto.setDescription(fm.getStrDescription());
            list.add(dto);
        }
        return list;
    }

    @Override
    public String getFMColor(long finishingMethodId) throws ServerArchipelException {
        return firstString("select COLOR from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?", finishingMethodId);
    }

    /** Finishing method of the product list line plpcId (the callers pass the line and the language). */
    @Override
    public List<FinishingMethod> getFinishingMethodsForPLPC(long plpcId, long languageId) throws ServerArchipelException {
        return query(languageId, "select " + COLUMNS + " from FINISHINGMETHOD FM, PRODUCTLISTPERCUSTOMER PLPC "
                + "where PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PLPC.PRODUCTLISTPERCUSTOMER_ID = ? order by FM.CODE", plpcId);
    }
}
