/*
 * Stores and loads aggregated supplier products and answers questions about their sizes, price
 * terms and ordering terms. The constructor fills the SQL strings. create and store share
 * bindAndRun, whose bind order of supplier model, user, timestamp and id fits both CREATE and
 * STORE. Rows from LOAD and getCollection pass through the same fill step, which builds the
 * supplier model from the joined SUPPLIERMODEL columns. The check methods use the exists and rows
 * helpers from SqlRows. Both overloads of getAllAggSupplierProductsForProductSize end in
 * forProductSize, which builds one query with date-bound subqueries for price and ordering terms.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of aggregated supplier products (table AGGSUPPLIERPRODUCT: a product of a
 * supplier model). Its sizes are AGGSUPPLIERPRODUCTSIZE rows, linked to the laundry product sizes
 * in PRODSIZEAGGSUPPLPRODSIZE; price and ordering terms hang on the product or its sizes.
 */
@Repository
public class PDAggSupplierProduct extends PersistenceDelegate<AggSupplierProduct> implements IPDAggSupplierProduct {

    /**
     * The left outer join keeps products that have no supplier model. Their model columns come
     * back null, and fill then clears the model.
     */
    private static final String SELECT = "select ASP.AGGSUPPLIERPRODUCT_ID, ASP.SUPPLIERMODEL_ID, ASP.SYSTEMUSER_ID, ASP.TIMESTAMP, SM.CODE, SM.DESCRIPTION "
            + "from AGGSUPPLIERPRODUCT ASP left outer join SUPPLIERMODEL SM on SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID ";

    /** The sizes of the aggregated supplier product bound as parameter. */
    private static final String SIZES_OF = "(select ASPS.AGGSUPPLIERPRODUCTSIZE_ID from AGGSUPPLIERPRODUCTSIZE ASPS where ASPS.AGGSUPPLIERPRODUCT_ID = ?)";

    public PDAggSupplierProduct() {
        // The id is the last column here, just as it is the last placeholder of STORE, so one bind
        // routine serves both statements.
        CREATE = "insert into AGGSUPPLIERPRODUCT (SUPPLIERMODEL_ID, SYSTEMUSER_ID, TIMESTAMP, AGGSUPPLIERPRODUCT_ID) values (?, ?, ?, ?)";
        STORE = "update AGGSUPPLIERPRODUCT set SUPPLIERMODEL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRODUCT_ID = ?";
        REMOVE = "delete from AGGSUPPLIERPRODUCT where AGGSUPPLIERPRODUCT_ID = ?";
        LOAD = SELECT + "where ASP.AGGSUPPLIERPRODUCT_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCT where AGGSUPPLIERPRODUCT_ID = ? for update";
    }

    @Override
    public long create(PreparedStatement stmt, AggSupplierProduct asp, long sysUserID) throws Exception {
        // The new id is set on the object before binding, because bindAndRun reads it back from
        // asp.
        long id = getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRODUCT");
        asp.setID(id);
        bindAndRun(stmt, asp, sysUserID);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, AggSupplierProduct asp, long sysUserID) throws Exception {
        // No updated row means the id does not exist, so NO_DATA_FOUND is raised as an
        // SQLException.
        if (bindAndRun(stmt, asp, sysUserID) == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static int bindAndRun(PreparedStatement stmt, AggSupplierProduct asp, long sysUserID) throws SQLException {
        // Binds null when there is no supplier model; otherwise the model id is passed through fk
        // first.
        DbUtils.bind(stmt, asp.getSupplierModel() != null ? fk(asp.getSupplierModel().getID()) : null, sysUserID, now(), asp.getID());
        return stmt.executeUpdate();
    }

    @Override
    public void loadInfo(PreparedStatement stmt, AggSupplierProduct asp) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, asp.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Copies the row into an Object array so that loadInfo and getCollection share fill.
            // Column 2 is read with getObject, because getLong would turn a null model id into 0.
            fill(asp, new Object[] {rs.getLong(1), rs.getObject(2), rs.getLong(3), rs.getTimestamp(4), rs.getString(5), rs.getString(6)});
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * row[0] (the id) is ignored, since asp already carries it. Code and description come from the
     * joined SUPPLIERMODEL columns, so the model object is filled without another query.
     */
    private static void fill(AggSupplierProduct asp, Object[] row) {
        if (row[1] != null) {
            SupplierModel model = new SupplierModel(toLong(row[1]));
            model.setCode(toStr(row[4]));
            model.setDescription(toStr(row[5]));
            asp.setSupplierModel(model);
        } else {
            asp.setSupplierModel(null);
        }
        asp.setSystemUserID(toLong(row[2]));
        asp.setTimestamp(toTimestamp(row[3]));
    }

    @Override
    public ArrayList<AggSupplierProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<AggSupplierProduct> list = new ArrayList<AggSupplierProduct>();
        try {
            String where = getSQLWhere(sc);
            // Sorts by model code, then by id, so products of the same model keep a fixed order.
            stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by SM.CODE, ASP.AGGSUPPLIERPRODUCT_ID");
            if (where != null) {
                // Uses the bind overload without a start index, because SELECT has no placeholder
                // of its own.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                AggSupplierProduct asp = new AggSupplierProduct(rs.getLong(1));
                fill(asp, new Object[] {rs.getLong(1), rs.getObject(2), rs.getLong(3), rs.getTimestamp(4), rs.getString(5), rs.getString(6)});
                list.add(asp);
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
        if (property.equals("id")) return "ASP.AGGSUPPLIERPRODUCT_ID";
        if (property.equals("supplierModel")) return "ASP.SUPPLIERMODEL_ID";
        if (property.equals("supplierModel.code")) return "SM.CODE";
        // Both property names map to the supplier column of the joined model, so criteria can use
        // either one.
        if (property.equals("supplier") || property.equals("supplierModel.supplier")) return "SM.SUPPLIER_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * The code-uniquely setting of the price terms of the supplier's product for the laundry
     * product; -1 when no price terms set it.
     */
    @Override
    public int getAggSuppProdCodeUniquelyPerSuppAndLaundryProd(long aggSupProdId, long aggSuppId, long laundryProdId) throws ServerArchipelException {
        // max folds all matching price terms into one value. The exists subquery keeps only
        // supplier products that have at least one size linked to the laundry product.
        ArrayList<Object[]> found = rows("select max(PT.CODEUNIQUELY) from AGGSUPPLIERPRICETERMS PT, AGGSUPPLIERPRODUCT ASP, SUPPLIERMODEL SM "
                + "where PT.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID and SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID "
                + "and ASP.AGGSUPPLIERPRODUCT_ID = ? and SM.SUPPLIER_ID = ? and exists (select 1 from PRODSIZEAGGSUPPLPRODSIZE PA, AGGSUPPLIERPRODUCTSIZE ASPS "
                + "where PA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID and ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID "
                + "and PA.PRODUCT_ID = ?)", aggSupProdId, aggSuppId, laundryProdId);
        // An aggregate without group by returns one row, whose value is null when no terms match;
        // that case and an empty result give -1. Example: terms with CODEUNIQUELY 0 and 1 give 1.
        return found.isEmpty() || found.get(0)[0] == null ? -1 : toInt(found.get(0)[0]);
    }

    @Override
    public boolean hasPriceTermsLinkedToSupplierProductSizes(long aggSuppProdId) throws ServerArchipelException {
        // Counts only terms attached to a size of this product, not terms attached to the product
        // itself. SIZES_OF supplies the single parameter.
        return exists("select 1 from AGGSUPPLIERPRICETERMS where AGGSUPPLIERPRODUCTSIZE_ID in " + SIZES_OF, aggSuppProdId);
    }

    @Override
    public boolean hasOrderingTermsLinkedToSupplierProductSizes(long aggSuppProdId) throws ServerArchipelException {
        // Same check as for price terms, applied to ordering terms.
        return exists("select 1 from AGGSUPPLIERORDERINGTERMS where AGGSUPPLIERPRODUCTSIZE_ID in " + SIZES_OF, aggSuppProdId);
    }

    /** Whether the supplier has an active product size for a laundry product that has modification groups. */
    @Override
    public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierId) throws ServerArchipelException {
        // A size counts as active while DATEINACTIVE is null or lies after the database's current
        // date.
        return exists("select 1 from AGGSUPPLIERPRODUCT ASP, SUPPLIERMODEL SM, AGGSUPPLIERPRODUCTSIZE ASPS, PRODSIZEAGGSUPPLPRODSIZE PA "
                + "where SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID and ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID "
                + "and PA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID and SM.SUPPLIER_ID = ? "
                + "and (ASPS.DATEINACTIVE is null or ASPS.DATEINACTIVE > CURRENT_DATE) "
                + "and exists (select 1 from PRODUCTMODIFICATIONGROUP PMG where PMG.PRODUCT_ID = PA.PRODUCT_ID)", supplierId);
    }

    @Override
    public ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria selectionCriteria) throws ServerArchipelException {
        return getCollection(selectionCriteria);
    }

    /** Whether the supplier model has aggregated supplier products. */
    @Override
    public boolean existSupplierProductsForSupplierModel(long supplierModelId) throws ServerArchipelException {
        return exists("select 1 from AGGSUPPLIERPRODUCT where SUPPLIERMODEL_ID = ?", supplierModelId);
    }

    @Override
    public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productId, long sizeId, Date atDate,
            boolean filterBySupplierModel, long plantId) throws ServerArchipelException {
        // Both overloads call forProductSize with only the product, size, date and supplier model
        // flag.
        return forProductSize(productId, sizeId, atDate, filterBySupplierModel);
    }

    @Override
    public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productId, long sizeId, Date atDate,
            boolean filterBySupplierModel, boolean bDeliveryProducts) throws ServerArchipelException {
        return forProductSize(productId, sizeId, atDate, filterBySupplierModel);
    }

    /**
     * The supplier products that supply the laundry product size (size 0 or less for all sizes),
     * with the purchase price and ordering terms in force at the date; filterBySupplierModel keeps
     * only products of an active supplier model.
     */
    private ArrayList<DTOSupplierPerProductSizes> forProductSize(long productId, long sizeId, Date atDate, boolean filterBySupplierModel)
            throws ServerArchipelException {
        // A null date means today, taken from the JVM clock rather than from the database.
        Date date = atDate != null ? atDate : new Date(System.currentTimeMillis());
        ArrayList<DTOSupplierPerProductSizes> list = new ArrayList<DTOSupplierPerProductSizes>();
        // For price, minimum order quantity and package quantity, the inner subquery finds the
        // latest STARTDATE on or before the date among the terms of either the size or the whole
        // product. The outer max then takes the value at that start date, so a size term and a
        // product term sharing that date merge to the higher value. Example: two price terms
        // starting before the date, priced 10 and 12, yield the price of the later-starting one.
        String sql = "select ASP.AGGSUPPLIERPRODUCT_ID, S.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME, SM.SUPPLIERMODEL_ID, SM.CODE, PA.PRODUCT_ID, "
                + "PA.SIZEDEFINITION_ID, SD.CODE, "
                + "(select max(PT.PURCHASEPRICE) from AGGSUPPLIERPRICETERMS PT where (PT.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID "
                + "or PT.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID) and PT.STARTDATE = (select max(P2.STARTDATE) from AGGSUPPLIERPRICETERMS P2 "
                + "where (P2.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID or P2.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID) and P2.STARTDATE <= ?)), "
                + "(select max(OT.MINORDERQUANTITY) from AGGSUPPLIERORDERINGTERMS OT where (OT.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID "
                + "or OT.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID) and OT.STARTDATE = (select max(O2.STARTDATE) from AGGSUPPLIERORDERINGTERMS O2 "
                + "where (O2.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID or O2.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID) and O2.STARTDATE <= ?)), "
                + "(select max(OT.PACKAGEQUANTITY) from AGGSUPPLIERORDERINGTERMS OT where (OT.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID "
                + "or OT.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID) and OT.STARTDATE = (select max(O2.STARTDATE) from AGGSUPPLIERORDERINGTERMS O2 "
                + "where (O2.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID or O2.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID) and O2.STARTDATE <= ?)) "
                + "from PRODSIZEAGGSUPPLPRODSIZE PA, AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP, SUPPLIERMODEL SM, SUPPLIER S, SIZEDEFINITION SD "
                + "where ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PA.AGGSUPPLIERPRODUCTSIZE_ID and ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID "
                + "and SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID and S.SUPPLIER_ID = SM.SUPPLIER_ID and SD.SIZEDEFINITION_ID = PA.SIZEDEFINITION_ID "
                + "and PA.PRODUCT_ID = ? and (? <= 0 or PA.SIZEDEFINITION_ID = ?) "
                + "and (ASPS.DATEACTIVE is null or ASPS.DATEACTIVE <= ?) and (ASPS.DATEINACTIVE is null or ASPS.DATEINACTIVE > ?)"
                + (filterBySupplierModel ? " and (SM.DATEACTIVE is null or SM.DATEACTIVE <= ?) and (SM.DATEINACTIVE is null or SM.DATEINACTIVE > ?)" : "")
                + " order by S.SUPPLIERNUMBER, SM.CODE, SD.CODE";
        // Parameters follow the placeholders in order: three dates for the three subqueries, the
        // product id, the size id twice for the "? <= 0 or ... = ?" test, and two dates for the
        // size's active window. Two more dates follow when the model filter is on. Example: sizeId
        // 0 makes the test true, so all sizes of the product are returned.
        ArrayList<Object> params = new ArrayList<Object>(java.util.Arrays.asList(date, date, date, productId, sizeId, sizeId, date, date));
        if (filterBySupplierModel) {
            params.add(date);
            params.add(date);
        }
        // rows returns each result row as an Object array, with SQL column 1 at index 0, which is
        // why the indexes below run from 0 to 11.
        for (Object[] row : rows(sql, params.toArray())) {
            DTOSupplierPerProductSizes dto = new DTOSupplierPerProductSizes();
            dto.setAggSupplierProductID(toLong(row[0]));
            dto.setSupplierID(toLong(row[1]));
            dto.setSupplierNumber(toInt(row[2]));
            dto.setSupplierName(toStr(row[3]));
            dto.setSupplierModelID(toLong(row[4]));
            dto.setSupplierModelCode(toStr(row[5]));
            dto.setProductID(toLong(row[6]));
            dto.setSizeDefinitionID(toLong(row[7]));
            dto.setSizeCode(toStr(row[8]));
            dto.setPurchasePrice(toDouble(row[9]));
            dto.setMinOrderQuantity(toInt(row[10]));
            dto.setPackageQuantity(toInt(row[11]));
            list.add(dto);
        }
        return list;
    }

    @Override
    public ArrayList<AggSupplierProduct> dynamicGetCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException {
        // Returns exactly what getCollection returns for the same criteria.
        return getCollection(selectionCriteria);
    }
}
