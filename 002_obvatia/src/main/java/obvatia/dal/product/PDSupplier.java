/*
 * Maps SUPPLIER rows to Supplier objects and back, and answers lookups that pick suppliers by
 * number, type, stock room, customer or product. create and store share bindAndRun, whose single
 * parameter order fits both the insert and the update. Every full read goes through read, which
 * fills a Supplier column by column in COLUMNS order. Many lookups are just a where clause handed
 * to query, which prepares, binds, reads and closes in one place, with first taking the top row of
 * its ordered result. Referenced currency, delivery day, shipment type and stock room come back
 * only as objects that hold an id.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of suppliers (table SUPPLIER). Supplier type 0 is an external supplier,
 * 1 an internal one that supplies from a stock room of its own (SUPPLYINGSTOCKROOM_ID). The stock
 * rooms a supplier delivers to are its STOCKROOMSUPPLIER rows.
 */
@Repository
public class PDSupplier extends PersistenceDelegate<Supplier> implements IPDSupplier {

    /** Supplier type of a supplier that delivers from a stock room of the company. */
    public static final int INTERNAL = 1;

    /**
     * Column 1 is the id, and read starts at column 2, so this order must match the order of the
     * setters in read.
     */
    private static final String COLUMNS = "S.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME, S.SUPPLIERTYPE, S.ACTIVE, S.BUYERCODE, S.CURRENCY_ID, S.DATEACTIVE, "
            + "S.DATEINACTIVE, S.SUPPLIERDELDAY_ID, S.FILELAYOUT, S.ORDERFORMREMARK, S.PAYMENTTERMS, S.SHIPMENTTYPE_ID, S.SUPPLYINGSTOCKROOM_ID, "
            + "S.SYSTEMUSER_ID, S.TIMESTAMP ";

    /**
     * The 16 SET columns are in the same order as the first 16 insert columns, so bindAndRun binds
     * one sequence for both statements.
     */
    private static final String SET = "SUPPLIERNUMBER = ?, NAME = ?, SUPPLIERTYPE = ?, ACTIVE = ?, BUYERCODE = ?, CURRENCY_ID = ?, DATEACTIVE = ?, "
            + "DATEINACTIVE = ?, SUPPLIERDELDAY_ID = ?, FILELAYOUT = ?, ORDERFORMREMARK = ?, PAYMENTTERMS = ?, SHIPMENTTYPE_ID = ?, SUPPLYINGSTOCKROOM_ID = ?, "
            + "SYSTEMUSER_ID = ?, TIMESTAMP = ?";

    public PDSupplier() {
        // SUPPLIER_ID is the 17th and last insert column, matching the id that bindAndRun binds
        // last, just as in the where clause of STORE.
        CREATE = "insert into SUPPLIER (SUPPLIERNUMBER, NAME, SUPPLIERTYPE, ACTIVE, BUYERCODE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE, SUPPLIERDELDAY_ID, "
                + "FILELAYOUT, ORDERFORMREMARK, PAYMENTTERMS, SHIPMENTTYPE_ID, SUPPLYINGSTOCKROOM_ID, SYSTEMUSER_ID, TIMESTAMP, SUPPLIER_ID) values ("
                + getParams(17) + ")";
        STORE = "update SUPPLIER set " + SET + " where SUPPLIER_ID = ?";
        REMOVE = "delete from SUPPLIER where SUPPLIER_ID = ?";
        LOAD = "select " + COLUMNS + " from SUPPLIER S where S.SUPPLIER_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SUPPLIER where SUPPLIER_ID = ? for update";
    }

    @Override
    public long create(PreparedStatement stmt, Supplier s, long sysUserID) throws Exception {
        // The id must be set on s before binding, because bindAndRun binds s.getID() as the
        // insert's last parameter.
        long id = getTableNextID(Transaction.getConnection(), "SUPPLIER");
        s.setID(id);
        bindAndRun(stmt, s, sysUserID);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Supplier s, long sysUserID) throws Exception {
        // An update of zero rows means no SUPPLIER row has this id, which is raised as
        // NO_DATA_FOUND.
        if (bindAndRun(stmt, s, sysUserID) == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /** Binds the SET columns, then the id (insert and update put it last). */
    private static int bindAndRun(PreparedStatement stmt, Supplier s, long sysUserID) throws SQLException {
        // Each reference is bound as null when its object is missing, otherwise as fk of its id,
        // and the active flag goes through yn. The timestamp is always now(). The 17 values fill
        // the insert and the update alike.
        DbUtils.bind(stmt, s.getSupplierNumber(), s.getName(), s.getSupplierType(), yn(s.isActive()), s.getBuyerCode(),
                s.getCurrency() != null ? fk(s.getCurrency().getID()) : null, s.getDateactive(), s.getDateinactive(),
                s.getDeliveryDay() != null ? fk(s.getDeliveryDay().getID()) : null, s.getFileLayout(), s.getOrderFormRemark(), s.getPaymentTerms(),
                s.getShipmentType() != null ? fk(s.getShipmentType().getID()) : null,
                s.getSupplyingStockroom() != null ? fk(s.getSupplyingStockroom().getID()) : null, sysUserID, now(), s.getID());
        return stmt.executeUpdate();
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Supplier s) throws Exception {
        ResultSet rs = null;
        try {
            // LOAD has a single parameter, the id.
            stmt.setLong(1, s.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, s);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Reads columns 2 to 17 with a running index, so a new column must be added here at the same
     * position it has in COLUMNS.
     */
    private static void read(ResultSet rs, Supplier s) throws SQLException {
        int i = 2;
        s.setSupplierNumber(rs.getInt(i++));
        s.setName(rs.getString(i++));
        s.setSupplierType(rs.getInt(i++));
        // Any value other than "N", null included, counts as active.
        s.setActive(!"N".equals(rs.getString(i++)));
        s.setBuyerCode(rs.getString(i++));
        // getLong gives 0 for a SQL NULL, so each reference id of 0 or less becomes a null
        // reference rather than an object with id 0.
        long currency = rs.getLong(i++);
        s.setCurrency(currency > 0 ? new Currency(currency) : null);
        s.setDateactive(rs.getDate(i++));
        s.setDateinactive(rs.getDate(i++));
        long delDay = rs.getLong(i++);
        s.setDeliveryDay(delDay > 0 ? new SupplierDelDays(delDay) : null);
        s.setFileLayout(rs.getInt(i++));
        s.setOrderFormRemark(rs.getString(i++));
        s.setPaymentTerms(rs.getString(i++));
        long shipment = rs.getLong(i++);
        s.setShipmentType(shipment > 0 ? new ShipmentType(shipment) : null);
        long stockroom = rs.getLong(i++);
        s.setSupplyingStockroom(stockroom > 0 ? new StockRoom(stockroom) : null);
        s.setSystemUserID(rs.getLong(i++));
        s.setTimestamp(rs.getTimestamp(i++));
    }

    /** Suppliers of the condition that follows "from SUPPLIER S". */
    private ArrayList<Supplier> query(String where, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Supplier> list = new ArrayList<Supplier>();
        try {
            // where is appended right after the S alias, so it must bring its own where keyword
            // and order by; params bind in the order given.
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from SUPPLIER S " + where);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Supplier s = new Supplier(rs.getLong(1));
                read(rs, s);
                list.add(s);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    private static Supplier first(ArrayList<Supplier> list) {
        // Null for an empty list, otherwise the first row in the order the query's text asked for,
        // such as the lowest supplier number.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public ArrayList<Supplier> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Supplier> list = new ArrayList<Supplier>();
        try {
            String sql = "select " + COLUMNS + " from SUPPLIER S";
            String where = getSQLWhere(sc);
            if (where != null) {
                sql += " where " + where;
            }
            // COLUMNS has no parameter of its own here, so the criteria variables are the only
            // ones bound.
            stmt = Transaction.getConnection().prepareStatement(sql + " order by S.SUPPLIERNUMBER");
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Supplier s = new Supplier(rs.getLong(1));
                read(rs, s);
                list.add(s);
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
        // Columns carry the S alias used by every statement of this class.
        if (property.equals("id")) return "S.SUPPLIER_ID";
        if (property.equals("supplierNumber")) return "S.SUPPLIERNUMBER";
        if (property.equals("name")) return "S.NAME";
        if (property.equals("supplierType")) return "S.SUPPLIERTYPE";
        if (property.equals("active")) return "S.ACTIVE";
        if (property.equals("buyerCode")) return "S.BUYERCODE";
        if (property.equals("dateactive")) return "S.DATEACTIVE";
        if (property.equals("dateinactive")) return "S.DATEINACTIVE";
        if (property.equals("currency")) return "S.CURRENCY_ID";
        if (property.equals("supplyingStockroom")) return "S.SUPPLYINGSTOCKROOM_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * The column of property, for SelectionCriteria and sorting of statements that join SUPPLIER
     * under its table name.
     *
     * @throws IllegalArgumentException for a property without a column
     */
    public static String getDBColumnByPropertyName(String property) {
        // Unlike getDBColumnByProperty, active, buyerCode and supplyingStockroom have no entry
        // here and raise IllegalArgumentException.
        if (property.equals("id")) return "SUPPLIER.SUPPLIER_ID";
        if (property.equals("supplierNumber")) return "SUPPLIER.SUPPLIERNUMBER";
        if (property.equals("name")) return "SUPPLIER.NAME";
        if (property.equals("supplierType")) return "SUPPLIER.SUPPLIERTYPE";
        if (property.equals("dateactive")) return "SUPPLIER.DATEACTIVE";
        if (property.equals("dateinactive")) return "SUPPLIER.DATEINACTIVE";
        if (property.equals("currency")) return "SUPPLIER.CURRENCY_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public ArrayList<Supplier> getCollectionForCombo(SelectionCriteria criteria) throws ServerArchipelException {
        ArrayList<Supplier> combo = new ArrayList<Supplier>();
        // Full rows are read and then trimmed to id, active flag, number and name.
        for (Supplier s : getCollection(criteria)) {
            combo.add(new Supplier(s.getID(), s.isActive(), s.getSupplierNumber(), s.getName()));
        }
        return combo;
    }

    /** The stock room and supplier marked as apparel center (STOCKROOMSUPPLIER.APPARELCENTER). */
    @Override
    public StockRoomSupplier getSupplierForApparelCenter() throws ServerArchipelException {
        // When several stock room links carry the flag, ordering by id picks the lowest. The stock
        // room comes back as an id only, while the supplier is filled through the inherited load.
        ArrayList<Object[]> found = rows("select STOCKROOMSUPPLIER_ID, STOCKROOM_ID, SUPPLIER_ID, BUYERCODE from STOCKROOMSUPPLIER "
                + "where APPARELCENTER = 'Y' order by STOCKROOMSUPPLIER_ID");
        if (found.isEmpty()) {
            return null;
        }
        Object[] row = found.get(0);
        StockRoomSupplier srs = new StockRoomSupplier(toLong(row[0]));
        srs.setStockroom(new StockRoom(toLong(row[1])));
        Supplier supplier = new Supplier(toLong(row[2]));
        load(supplier);
        srs.setSupplier(supplier);
        srs.setBuyercode(toStr(row[3]));
        return srs;
    }

    /**
     * The supplier of a work order line; the callers pass stock room, product, customer-owned,
     * customer and size. A customer-owned line is supplied by the supplier of that customer;
     * otherwise by a supplier of the stock room with a supplier product for the product size.
     * Null when none fits.
     */
    @Override
    public Supplier getSupplierForWorkOrderLine(long stockRoomId, long productId, boolean customerOwned, long customerId, long sizeId)
            throws ServerArchipelException {
        // Example: customerOwned true with customerId 42 first looks for an active supplier whose
        // CUSTOMER_ID is 42. If none exists, or customerOwned is false, or customerId is 0, the
        // stock room query below runs instead.
        if (customerOwned && customerId > 0) {
            Supplier own = first(query("where S.CUSTOMER_ID = ? and S.ACTIVE = 'Y' order by S.SUPPLIERNUMBER", customerId));
            if (own != null) {
                return own;
            }
        }
        // A supplier qualifies only when it is active, linked to the stock room in
        // STOCKROOMSUPPLIER and has a supplier product covering this product and size; the lowest
        // supplier number wins.
        Supplier found = first(query("where S.ACTIVE = 'Y' and S.SUPPLIER_ID in (select SRS.SUPPLIER_ID from STOCKROOMSUPPLIER SRS where SRS.STOCKROOM_ID = ?) "
                + "and S.SUPPLIER_ID in (select SP.SUPPLIER_ID from SUPPLIERPRODUCT SP, PRODUCTSIZEPERSUPPRODUCT PSSP "
                + "where PSSP.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and PSSP.PRODUCT_ID = ? and PSSP.SIZEDEFINITION_ID = ?) order by S.SUPPLIERNUMBER",
                stockRoomId, productId, sizeId));
        // Only the returned object's supplying stock room is replaced by the requested one, and
        // nothing is written back. A supplier found through the customer branch keeps its own.
        if (found != null && stockRoomId > 0) {
            found.setSupplyingStockroom(new StockRoom(stockRoomId));
        }
        return found;
    }

    @Override
    public boolean existsStockRoomSupplier(long stockRoomId, long supplierId) throws ServerArchipelException {
        return exists("select 1 from STOCKROOMSUPPLIER where STOCKROOM_ID = ? and SUPPLIER_ID = ?", stockRoomId, supplierId);
    }

    /** Suppliers for a combo box: all of them for a list, the active ones otherwise. */
    @Override
    public ArrayList<Supplier> getSupplierForCombo(long companyId, boolean list) throws ServerArchipelException {
        ArrayList<Supplier> combo = new ArrayList<Supplier>();
        // list true returns every supplier, inactive ones included; false keeps only ACTIVE = 'Y'.
        for (Supplier s : query(list ? "order by S.SUPPLIERNUMBER" : "where S.ACTIVE = 'Y' order by S.SUPPLIERNUMBER")) {
            combo.add(new Supplier(s.getID(), s.isActive(), s.getSupplierNumber(), s.getName()));
        }
        return combo;
    }

    @Override
    public Supplier getSupplierByNumber(int visibleNumber) throws ServerArchipelException {
        return first(query("where S.SUPPLIERNUMBER = ?", visibleNumber));
    }

    /** Active internal suppliers that supply from a stock room; type -1 for any internal type. */
    @Override
    public ArrayList<Supplier> getAllInternalSuppliersForSupplyChains(long plantId, long companyId, int type) throws ServerArchipelException {
        // A negative type falls back to INTERNAL, so -1 queries type 1. Suppliers without a
        // supplying stock room are left out.
        return query("where S.SUPPLIERTYPE = ? and S.ACTIVE = 'Y' and S.SUPPLYINGSTOCKROOM_ID is not null order by S.SUPPLIERNUMBER",
                type >= 0 ? type : INTERNAL);
    }

    /** Suppliers of the given type that deliver to the stock room. */
    @Override
    public ArrayList getSupplierAndCustomerForStockRoom(long stockRoomId, int type) throws ServerArchipelException {
        // Unlike the other stock room lookups this keeps inactive suppliers. The type binds before
        // the stock room id, matching the order of the placeholders.
        return query("where S.SUPPLIERTYPE = ? and S.SUPPLIER_ID in (select SRS.SUPPLIER_ID from STOCKROOMSUPPLIER SRS where SRS.STOCKROOM_ID = ?) "
                + "order by S.SUPPLIERNUMBER", type, stockRoomId);
    }

    @Override
    public long getSupplyingStockroomForSupplier(long supplierId) throws ServerArchipelException {
        return firstLong("select SUPPLYINGSTOCKROOM_ID from SUPPLIER where SUPPLIER_ID = ?", supplierId);
    }

    @Override
    public Supplier getInternalSupplierForStockroomCode(String code) throws ServerArchipelException {
        // The scalar subquery needs the code to match at most one stock room.
        return first(query("where S.SUPPLIERTYPE = ? and S.SUPPLYINGSTOCKROOM_ID = (select SR.STOCKROOM_ID from STOCKROOM SR where SR.CODE = ?)",
                INTERNAL, code));
    }

    @Override
    public long getSupplierType(long supplierId) throws ServerArchipelException {
        return firstLong("select SUPPLIERTYPE from SUPPLIER where SUPPLIER_ID = ?", supplierId);
    }

    @Override
    public List<Supplier> getExternalSuppliersWithLinkedSupplierProducts(long companyId, long productId, long productModelId) throws ServerArchipelException {
        // Type 0 is the external type. The IN list matches supplier products linked to either the
        // product id or the product model id.
        return query("where S.SUPPLIERTYPE = 0 and S.ACTIVE = 'Y' and S.SUPPLIER_ID in (select SP.SUPPLIER_ID from SUPPLIERPRODUCT SP, PRODUCTSIZEPERSUPPRODUCT PSSP "
                + "where PSSP.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and PSSP.PRODUCT_ID in (?, ?)) order by S.SUPPLIERNUMBER", productId, productModelId);
    }

    @Override
    public Supplier getInternalSupplierForStockroom(long stockRoomId) throws ServerArchipelException {
        return first(query("where S.SUPPLIERTYPE = ? and S.SUPPLYINGSTOCKROOM_ID = ?", INTERNAL, stockRoomId));
    }

    @Override
    public Supplier getSupplierMinimalInfo(long id) throws ServerArchipelException {
        // Reads five columns only, for callers that need identity, active flag, number, name and
        // type without the full row. An unknown id gives null, and as in read anything but "N"
        // counts as active.
        ArrayList<Object[]> found = rows("select SUPPLIER_ID, ACTIVE, SUPPLIERNUMBER, NAME, SUPPLIERTYPE from SUPPLIER where SUPPLIER_ID = ?", id);
        if (found.isEmpty()) {
            return null;
        }
        Object[] row = found.get(0);
        Supplier s = new Supplier(toLong(row[0]), !"N".equals(row[1]), toInt(row[2]), toStr(row[3]));
        s.setSupplierType(toInt(row[4]));
        return s;
    }

    @Override
    public boolean existsSupplierForDelDay(SupplierDelDays delDay) throws ServerArchipelException {
        // True when at least one supplier references the delivery day. delDay must not be null,
        // since its id is read here.
        return exists("select 1 from SUPPLIER where SUPPLIERDELDAY_ID = ?", delDay.getID());
    }
}
