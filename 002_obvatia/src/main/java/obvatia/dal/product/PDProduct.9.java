package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Loads products from the PRODUCT table and its joined group, activity, stockroom and OR-pack
 * rows, with descriptions in the session language.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    /**
     * Looks up a single product by exact code. When searchForNotExisting is true, a code that
     * exists only in PRODUCT_LINK yields a Product holding just the link id.
     */
    @Override
    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PersistentObject object = null;
        // The session must have a current language. Descriptions are selected in it, except for
        // color.
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            String sqlColumns =
                    " select distinct PRODUCT.PRODUCT_ID" +
                    ", POP.STERILE" +
                    ", PRODUCT.CODE" +
                    ",  PRODUCT.TYPEOFMERCHANDISE" +
                    ", " + getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(1)) +
                    ", " + getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID)) +
                    ", " + " PRODUCT.MODEL" +
                    ", " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
                    ", " + getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + 
                    ", " + " PRODUCT.SIZETYPE_ID" +
                    ", PRODUCT.SOILCOUNTMETHOD" +
                    ", PRODUCT.WASHINGPROCESS_ID" +
                    ", PRODUCT.PUTUPTYPE" +
                    ", " + " PRODUCT.RECORDPASSIVESTOCK" +
                    ", PRODUCT.ACTIVE" +
                    ", PRODUCT.STOREACTIVESTOCKLOCATION" +
                    ", PRODUCT.BENCHMARKRELEVANT" +
                    ", PRODUCT.EXPORTDATE" +
                    ", PRODUCT.SQUAREMETERS" +
                    ", PRODUCT.MOUNTINGPRODUCT" +
                    ", PRODUCT.SHOWONMOUNTINGORDER" +
                    ", PRODUCT.SHOWONDISMOUNTINGORDER" +
                    ", PRODUCT.SHOWONPICKLISTRSC" +
                    ", PRODUCT.USEGRADECATEGORYDEFECT" +
                    ", PRODUCT.DEFAULTRETURNGRADE_ID" +
                    ", PRODUCT.PERCENTAGEFIRSTDELIVERY" +
                    ", PRODUCT.DEFAULTSALESGRADE_ID" +
                    ", PRODUCT.DEFAULTMOUNTINGGRADE_ID" +
                    ", PRODUCT.LOTNUMBERREQUIRED" +
                    ", PRODUCT.PACKTYPE" +
                    ", PRODUCT.UNIQUEPOOLITEM" +
                    ", PRODUCT.ORPACKCONTENTSALLOWED" +
                    ", PRODUCT.MINQTYTODELIVER" +
                    ", PRODUCT.MAXQTYTODELIVER" +
                    ", PRODUCT.MRPCODE_ID" +
                    ", PG.PRODUCTGROUP_ID" +
                    ", PG.CODE" +
                    ", PG.FIXEDSTOCKROOM" +
                    ", " + " UPPER(" + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc" +
                    ", " + " A.ACTIVITY_ID" +
                    ", " + " A.CODE" +
                    ", " + " UPPER(" + getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + " ) actdesc" +
                    ", " + " PRODUCT.DEFAULTSTOCKROOM_ID" +
                    ", " + " S.CODE" +
                    ", " + " S.NAME" +
                    ", PRODUCT.PACK" +
                    ", PRODUCT.CHARGELOSSFORPOOL" + 
                    ", PRODUCT.ALLOWPREWASH " ;
            String sqlTables =
                    " from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                    " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
                    " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID " +
                    " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID " +
                    " where PRODUCT.CODE = ?";
            // The product code is the only bind parameter. The UNION branch adds none, so index 1
            // serves both forms of the query.
            String sqlStatement = sqlColumns + sqlTables;

            // optionally also match product link codes that have no product yet
            if (searchForNotExisting) {
                // The UNION branch must yield the same number of columns, in positions compatible
                // with sqlColumns. Its literals are placeholders for the fields a link row does
                // not have. Any column added to sqlColumns needs a matching literal here.
                sqlStatement += " UNION ALL select distinct 0, PRODUCT_LINK.CODE, " +
                        " 1, " +
                        " '', " +
                        " '', " +
                        " 'N', " +
                        getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " +
                        getCFsLongDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " +
                        " 0, 0, 0, 0, " +
                        " 'N', 'N', 'N', 'N', null, 0 " +
                        ",'N', 'N', 'N', 'N', 'N', 0 " +
                        ",0, 0, 0, 'N', 0, 'N' " +
                        ",0, 'N', 0, null, null, null " +
                        ", null" +
                        ", 'N', 'N'" +
                        ", 0" +
                        " from PRODUCT_LINK " +
                        " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, productCode) ;
            rs = stmt.executeQuery();
            // Only the first row is read. With the UNION, a matching real product and a link row
            // could both be returned, and their order is not fixed by the statement.
            if (rs.next()) {
                // Product | MRPCode | ProductGroup | Activity
                int idx = 1;
                // Every read below uses the shared running index, so the reads must follow the
                // exact column order of sqlColumns. Adding, removing or reordering a column on one
                // side without the other shifts every later field.
                long id = rs.getLong(idx++);
                
                // an id of 0 means no product has been found with this code
                if (searchForNotExisting && id == 0) {
                    //if the product does not exist then look in product_link table having the code we search for
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
                    stmt.setString(1, productCode) ;
                    DbUtils.close(rs);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        object = new Product(rs.getLong(1));
                        // The finally block still runs on this early return and closes the second
                        // result set and statement.
                        return (Product) object;
                    }
                    // No link row with this code gives null rather than a partly filled product.
                    return null;
                }
                // STERILE comes from the left-joined PRODUCTORPACK. SQL NULL means there is no
                // pack row, so a plain Product is built. Otherwise a ProductORPack carries the
                // sterile value.
                int sterile = rs.getInt(idx++);
                if (rs.wasNull()) {
                    object = new Product(id);
                } else {
                    object = new ProductORPack(id);
                    ((ProductORPack) object).setSterile(sterile);
                }
                ((Product) object).setCode(rs.getString(idx++));
                ((Product) object).setTypeOfMerchandise(rs.getInt(idx++));
                // Product's color
                Color color = new Color();
                // The color description is always selected with language 1, not the session
                // language used for fabric and the other descriptions.
                color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setColor(color);
                //Product's fabric
                Fabric fabric = new Fabric();
                fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setFabric(fabric);
                ((Product) object).setModel(rs.getString(idx++).equals("Y"));
                ((Product) object).addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                // sizetype
                ((Product) object).setSizeType(new SizeType(rs.getLong(idx++)));  
                ((Product) object).setSoilCountMethod(rs.getInt(idx++));
                // Washing Process
                long wpID = rs.getLong(idx++);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // washing process from id 0.
                if (rs.wasNull()) {
                    ((Product) object).setWashingProcess(null);
                } else {
                    ((Product) object).setWashingProcess(new WashingProcess(wpID));
                }
                ((Product) object).setPutUpType(rs.getInt(idx++));
                ((Product) object).setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                ((Product) object).setActive("Y".equals(rs.getString(idx++)));
                ((Product) object).setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
                ((Product) object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
                // getTimestamp already returns null for SQL NULL, so a null export date stays
                // null.
                Timestamp exportDate = rs.getTimestamp(idx++);
                ((Product) object).setExportDate(rs.wasNull() ? null : exportDate);
                ((Product) object).setSquareMeters(rs.getDouble(idx++));
                ((Product) object).setMountingProduct("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
                ((Product) object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
                long idGrade = rs.getLong(idx++);
                // A grade id of 0 is treated the same as NULL, meaning no default grade. This rule
                // also applies to the sales and mounting grades below.
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultQualityGrade(null);
                } else {
                    ((Product) object).setDefaultQualityGrade(new QualityGrade(idGrade));
                }
                ((Product) object).setPercentageFirstDelivery(rs.getInt(idx++));
                idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultSalesGrade(null);
                } else {
                    ((Product) object).setDefaultSalesGrade(new QualityGrade(idGrade));
                }
                idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultMountingGrade(null);
                } else {
                    ((Product) object).setDefaultMountingGrade(new QualityGrade(idGrade));
                }
                ((Product) object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
                ((Product) object).setPackType(rs.getInt(idx++));
                ((Product) object).setUniquePoolItem("Y".equals(rs.getString(idx++)));
                ((Product) object).setOrPackContentsAllowed(rs.getInt(idx++));
                // A NULL minimum quantity becomes 0. The maximum below follows the same rule.
                int res = rs.getInt(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMinQtyToDeliver(0);
                } else {
                    ((Product) object).setMinQtyToDeliver(res);
                }
                res = rs.getInt(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMaxQtyToDeliver(0);
                } else {
                    ((Product) object).setMaxQtyToDeliver(res);
                }

                // MRP Code
                long mrpCodeID = rs.getLong(idx++);
                // A NULL MRP code leaves the product with no MRP code instead of an MRPCode with
                // id 0.
                if (rs.wasNull()) {
                    ((Product) object).setMrpCode(null);
                } else {
                    ((Product) object).setMrpCode(new MRPCode(mrpCodeID));
                }
                ((Product) object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
                ((Product) object).getProductGroup().setCode(rs.getString(idx++));
                ((Product) object).getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
                ((Product) object).getProductGroup().setDescription(rs.getString(idx++));
                ((Product) object).getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
                ((Product) object).getProductGroup().getActivity().setCode(rs.getString(idx++));
                ((Product) object).getProductGroup().getActivity().setDescription(rs.getString(idx++));

                // With no default stockroom, the left join to STOCKROOM yields NULL code and name
                // columns.
                long defaultStockroomID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setDefaultStockroom(null);
                    // skip the stockroom code and name columns
                    idx++;
                    // Both skipped increments keep idx aligned with PACK and the columns after it.
                    // Dropping either one would shift those reads by one column.
                    idx++;
                } else {
                    ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
                    ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
                    ((Product) object).getDefaultStockroom().setName(rs.getString(idx++));
                }
                ((Product) object).setPack("Y".equals(rs.getString(idx++)));
                ((Product) object).setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
                ((Product) object).setAllowPreWash(rs.getInt(idx++));
                ((Product) object).setAllModificationGroups(loadAllModificationGroups(object.getID()));
            }
        } catch (Exception e) {
            // Any failure, including SQL and mapping errors, goes to the handler. If the handler
            // returns, the method falls through and returns whatever object was built so far,
            // possibly null.
            ExceptionHandlerServer.handle(e);
        } finally {
            // This closes whichever result set and statement are current, including the second
            // pair opened for the link lookup.
            DbUtils.close(rs, stmt);
        }
        // Returns null when no row matched the code.
        return (Product) object;
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // -1L is passed as the second argument in every call made through this overload.
        return getCollection(sc, -1L);
    }

}
