/*
 * Reads and writes stock definitions per item through JDBC on the current Transaction's
 * connection. Each definition is a row tying a stock room, product, size definition, optional
 * customer and ownership flag to new/used min and max quantities, a default supplier and
 * supply-chain settings. The constructor builds the insert, update, load, delete and lock
 * statements that the inherited persistence flow runs. createOrStore binds the same 18 columns,
 * and readDataIntoObject reads them, in one fixed order, so the SQL texts and both methods must
 * change together. loadDetails adds descriptive data, grade reservations, the stock room product
 * and supply chain rules to a loaded object, and the create/store hooks fill a missing default
 * supplier and save those rules. The other methods are list or single-value queries that mostly
 * pass failures to ExceptionHandlerServer instead of throwing.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomProduct;
import obvatia.bl.garment.SupplyChainRules;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDUniqueItem;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockDefinitionPerItem extends PersistenceDelegate<StockDefinitionPerItem> implements IPDStockDefinitionPerItem {

    /**
     * Unique item delegate; getUniqueItemsPerStock calls its loadAllModifications once per
     * returned row to fill the three modification code columns.
     */
    private IPDUniqueItem pdUniqueItem;
    /**
     * Product delegate; putDefaultSupplier falls back to its getSupplierInfo when no existing
     * definition yields a default supplier.
     */
    private IPDProduct pdProduct;

    /**
     * Builds the SQL texts once per instance. The insert has 18 placeholders from getParams(18):
     * the key followed by 17 data columns. The update sets the same 17 columns in the same order
     * and puts the key last, as placeholder 18. createOrStore depends on exactly this order,
     * binding the key first only when creating and last only when storing.
     */
    public PDStockDefinitionPerItem() {
        // Construct SQL Statement: CREATE
        CREATE = new StringBuilder("insert into STOCKDEFINITIONPERITEM (stockdefinitionperitem_id, stockroom_id, product_id, sizedefinition_id, customer_id, customerowned ")
                .append("	, minqtynew, minqtyused, maxqtynew, maxqtyused, systemuser_id, timestamp ")
                .append("	, defaultsupplier_id, productconsumptiontype, productconsumptionranking ")
                .append(" , supplychainpergradecategory, stockroomproduct_id, supplychaindefinition) values (")
                .append(getParams(18))
                .append(")").toString();
        // Construct SQL Statement: STORE
        STORE = "update STOCKDEFINITIONPERITEM set stockroom_id = ?, product_id = ?, sizedefinition_id = ?, customer_id = ?, "
                + " 	customerowned = ?, minqtynew = ?, minqtyused = ?, maxqtynew = ?, maxqtyused = ?, systemuser_id = ?, "
                + " 	timestamp = ?, defaultsupplier_id = ?, productconsumptiontype = ?, productconsumptionranking = ?, "
                + " supplychainpergradecategory = ?, stockroomproduct_id = ?, supplychaindefinition = ? "
                + "  where stockdefinitionperitem_id = ? ";

        // Shared column list for LOAD; its first column is the key, so loadInfo starts
        // readDataIntoObject at column 2, and the 17 columns after it must stay in the order
        // readDataIntoObject reads them.
        TABLE_FIELDS = "stockdefinitionperitem_id, stockroom_id, product_id, sizedefinition_id, customer_id, customerowned "
                + " , minqtynew, minqtyused, maxqtynew, maxqtyused, systemuser_id, timestamp "
                + " , defaultsupplier_id, productconsumptiontype, productconsumptionranking "
                + " , supplychainpergradecategory, stockroomproduct_id, supplychaindefinition ";
        // Construct SQL Statement: LOAD
        LOAD = new StringBuilder("select ")
                .append(TABLE_FIELDS)
                .append(" from STOCKDEFINITIONPERITEM where stockdefinitionperitem_id = ? ").toString();
        // Construct SQL Statement: REMOVE
        REMOVE = "delete from STOCKDEFINITIONPERITEM where stockdefinitionperitem_id = ? ";
        // Reads the last change user and time of one row with SELECT ... FOR UPDATE, which holds a
        // row lock until the current transaction ends.
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOCKDEFINITIONPERITEM where stockdefinitionperitem_id = ? for update";
    }

    /**
     * Returns the rows matching the criteria, each as a StockDefinitionPerItem whose links (stock
     * room, product, size, customer, default supplier, stock room product) are bare objects
     * carrying only their ids; a NULL link column gives a null link. No details or descriptions
     * are loaded.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // WHERE 0=0 is always true, so the criteria clause can be appended with a plain " AND
            // " whether or not it exists; the column order here matches TABLE_FIELDS.
            String sqlStatement = "SELECT STOCKDEFINITIONPERITEM_ID,STOCKROOM_ID,PRODUCT_ID,SIZEDEFINITION_ID,CUSTOMER_ID,CUSTOMEROWNED,MINQTYNEW,MINQTYUSED,MAXQTYNEW,MAXQTYUSED,SYSTEMUSER_ID,TIMESTAMP,DEFAULTSUPPLIER_ID, PRODUCTCONSUMPTIONTYPE, PRODUCTCONSUMPTIONRANKING,  "
                    + " SUPPLYCHAINPERGRADECATEGORY, STOCKROOMPRODUCT_ID, SUPPLYCHAINDEFINITION FROM STOCKDEFINITIONPERITEM WHERE 0=0 ";
            // A null where clause means the criteria add nothing, and then no variables are bound
            // either.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the list's initial capacity; it does not limit how many
            // rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 is the key read above, so mapping starts at column 2; this inline
                // mapping mirrors readDataIntoObject column for column and must be kept in step
                // with it.
                int index = 1;
                ++index;
                StockDefinitionPerItem stockdefinitionperitem = new StockDefinitionPerItem(id);
                // getLong returns 0 for SQL NULL, so wasNull is checked after each foreign key
                // read to tell a missing link from id 0.
                long linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockdefinitionperitem.setStockRoom(null);
                } else {
                    stockdefinitionperitem.setStockRoom(new StockRoom(linkID));
                }
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockdefinitionperitem.setProduct(null);
                } else {
                    stockdefinitionperitem.setProduct(new Product(linkID));
                }
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockdefinitionperitem.setSizeDefinition(null);
                } else {
                    stockdefinitionperitem.setSizeDefinition(new SizeDefinition(linkID));
                }
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockdefinitionperitem.setCustomer(null);
                } else {
                    stockdefinitionperitem.setCustomer(new Customer(linkID));
                }
                // Only the exact string "Y" counts as customer owned; "N", NULL or any other value
                // gives false.
                stockdefinitionperitem.setCustomerOwned("Y".equals(rs.getString(index++)));
                stockdefinitionperitem.setMinQtyNew(rs.getLong(index++));
                stockdefinitionperitem.setMinQtyUsed(rs.getLong(index++));
                stockdefinitionperitem.setMaxQtyNew(rs.getLong(index++));
                stockdefinitionperitem.setMaxQtyUsed(rs.getLong(index++));
                stockdefinitionperitem.setSystemUserID(rs.getLong(index++));
                stockdefinitionperitem.setTimestamp(rs.getTimestamp(index++));
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockdefinitionperitem.setDefaultSupplier(null);
                } else {
                    stockdefinitionperitem.setDefaultSupplier(new Supplier(linkID));
                }
                stockdefinitionperitem.setProductConsumptionType(rs.getInt(index++));
                stockdefinitionperitem.setProductConsumptionRanking(rs.getInt(index++));
                stockdefinitionperitem.setSupplyChainPerGradeCategory(rs.getInt(index++));
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockdefinitionperitem.setStockroomProduct(null);
                } else {
                    stockdefinitionperitem.setStockroomProduct(new StockRoomProduct(linkID));
                }
                stockdefinitionperitem.setSupplyChainDefinition(rs.getInt(index++));
                al.add(stockdefinitionperitem);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns the rows collected so
            // far, or null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Runs the prepared LOAD statement for the object's id and fills the object in place; a
     * missing row is reported as an SQLException carrying ExceptionHandlerServer.NO_DATA_FOUND.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, StockDefinitionPerItem po) throws Exception {
        ResultSet rs = null;
        try {
            StockDefinitionPerItem stockdefinitionperitem = po;
            stmt.setLong(1, stockdefinitionperitem.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                readDataIntoObject(rs, stockdefinitionperitem, 2);
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Maps the 17 data columns starting at index onto the object and returns the index just past
     * them. Starting at 2, it reads columns 2 to 18 and returns 19, which is how
     * getStockDefinitionPerItem finds the extra SUPPLIERTYPE column that follows. The caller picks
     * the start index, so the same mapping serves LOAD and the aliased select in
     * getStockDefinitionPerItem.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, StockDefinitionPerItem po, int index) throws SQLException {
        StockDefinitionPerItem stockdefinitionperitem = po;
        // Each nullable link follows the same pattern: read the id, then wasNull decides between a
        // null link and a new object holding only that id.
        long linkID = rs.getLong(index++);
        if (rs.wasNull()) {
            stockdefinitionperitem.setStockRoom(null);
        } else {
            stockdefinitionperitem.setStockRoom(new StockRoom(linkID));
        }
        linkID = rs.getLong(index++);
        if (rs.wasNull()) {
            stockdefinitionperitem.setProduct(null);
        } else {
            stockdefinitionperitem.setProduct(new Product(linkID));
        }
        linkID = rs.getLong(index++);
        if (rs.wasNull()) {
            stockdefinitionperitem.setSizeDefinition(null);
        } else {
            stockdefinitionperitem.setSizeDefinition(new SizeDefinition(linkID));
        }
        linkID = rs.getLong(index++);
        if (rs.wasNull()) {
            stockdefinitionperitem.setCustomer(null);
        } else {
            stockdefinitionperitem.setCustomer(new Customer(linkID));
        }
        // "Y" maps to true; anything else, including NULL, maps to false, which createOrStore
        // writes back as "N".
        stockdefinitionperitem.setCustomerOwned("Y".equals(rs.getString(index++)));
        stockdefinitionperitem.setMinQtyNew(rs.getLong(index++));
        stockdefinitionperitem.setMinQtyUsed(rs.getLong(index++));
        stockdefinitionperitem.setMaxQtyNew(rs.getLong(index++));
        stockdefinitionperitem.setMaxQtyUsed(rs.getLong(index++));
        // Quantities, user id and the consumption and grade settings are read with getLong/getInt,
        // so a NULL in these columns arrives as 0.
        stockdefinitionperitem.setSystemUserID(rs.getLong(index++));
        stockdefinitionperitem.setTimestamp(rs.getTimestamp(index++));
        linkID = rs.getLong(index++);
        if (rs.wasNull()) {
            stockdefinitionperitem.setDefaultSupplier(null);
        } else {
            stockdefinitionperitem.setDefaultSupplier(new Supplier(linkID));
        }
        stockdefinitionperitem.setProductConsumptionType(rs.getInt(index++));
        stockdefinitionperitem.setProductConsumptionRanking(rs.getInt(index++));
        stockdefinitionperitem.setSupplyChainPerGradeCategory(rs.getInt(index++));
        linkID = rs.getLong(index++);
        if (rs.wasNull()) {
            stockdefinitionperitem.setStockroomProduct(null);
        } else {
            stockdefinitionperitem.setStockroomProduct(new StockRoomProduct(linkID));
        }
        stockdefinitionperitem.setSupplyChainDefinition(rs.getInt(index++));
        // The returned index is one past the last column read.
        return index;
    }

    /**
     * Fills a loaded definition with related data in this order: descriptive fields via
     * getAdditionalInformation, the grade reservations of this definition, the stock room product
     * if linked, and its supply chain rules. The stock room, product and size links must already
     * be set, because getAdditionalInformation dereferences them.
     */
    @Override
    public void loadDetails(StockDefinitionPerItem po) throws ServerArchipelException {
        // The module only adds the "loadOOS" condition to the reservation query; if the check
        // itself fails, the error is logged and loading continues as if the module were absent.
        boolean hasPSPOOS = false;
        try {
            hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
        } catch (Exception ex) {
            hasPSPOOS = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        StockDefinitionPerItem stockdefinitionperitem = po;
        getAdditionalInformation(stockdefinitionperitem);
        SelectionCriteria sc = new SelectionCriteria();
        // Reservation criteria: only rows of this definition, with the ordering condition set, and
        // genericGetAll builds the StockReservationPerGrade list from them.
        sc.addCondition("stockDefinitionPerItem", 1, stockdefinitionperitem.getID(), 9);
        sc.addCondition("orderBySdiAndPriority", 1, true, 9);
        if (hasPSPOOS) {
            sc.addCondition("loadOOS", 1, true, 9);
        }
        stockdefinitionperitem.setAllStockReservationsPerGrade(genericGetAll(sc, StockReservationPerGrade.class));
        // The stock room product link from readDataIntoObject holds only an id; genericLoadInfo
        // fills the rest of it in place.
        if (stockdefinitionperitem.getStockroomProduct() != null) {
            genericLoadInfo(stockdefinitionperitem.getStockroomProduct());
        }
        // Supply chain rules are selected by the owning definition's id and set on the object;
        // actionsAfterCreatePO and actionsAfterStorePO write this list back.
        SelectionCriteria scSupplyChainRules = new SelectionCriteria();
        scSupplyChainRules.addCondition("STOCKDEFINITIONPERITEM", 1, stockdefinitionperitem.getID(), 9);
        stockdefinitionperitem.setAllSupplyChainRules(genericGetAll(scSupplyChainRules, SupplyChainRules.class));
    }

    /**
     * Runs one joined query that loads codes, names and current-language descriptions for the
     * linked stock room, product, size, color, fabric and customer, plus several flags, and writes
     * them onto the link objects already on the definition. The inner joins require the stock
     * room, product, size, color and fabric rows to exist; if any is missing no row comes back and
     * nothing is changed. The customer is outer joined, so a definition without customer still
     * returns a row.
     */
    @Override
    public void getAdditionalInformation(StockDefinitionPerItem stockdefinitionperitem) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Session language, used both to bind the description subselects and to tag each
        // DescriptionObject created below.
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            String sqlStatement = new StringBuilder("select s.code,s.name, s.volumecheck,p.code,  ")
                    .append(getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT"))
                    .append(", P.TYPEOFMERCHANDISE, ")
                    .append("d.code,").append(getCFsDescriptionSubSelect("d.sizedefinition_id", "SIZEDEFINITION")).append(", ")
                    .append("color.color_id, color.code, fabric.fabric_id, fabric.code, c.customernumber, c.name, ")
                    .append(getCFsDescriptionSubSelect("COLOR.COLOR_ID", "COLOR")).append(", ")
                    .append(getCFsDescriptionSubSelect("FABRIC.FABRIC_ID", "FABRIC")).append(" ")
                    .append(", p.supplier_id, p.USEGRADECATEGORYDEFECT, s.USEGRADECATEGORYDEFECT, s.backordersinavailablecalc, ")
                    .append(" (select ssp.suppliertype from supplier ssp where ssp.supplier_id = a.defaultsupplier_id) ")
                    .append("from stockdefinitionperitem a ")
                    .append("   left outer join customer c on a.customer_id = c.customer_id ")
                    .append("   , product p,stockroom s, sizedefinition d, fabric, color ")
                    .append("where a.stockdefinitionperitem_id = ? and ")
                    .append("a.stockroom_id = s.stockroom_id and ")
                    .append("a.product_id = p.product_id and ")
                    .append("a.sizedefinition_id = d.sizedefinition_id and ")
                    .append("p.color_id = color.color_id and p.fabric_id = fabric.fabric_id ")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Placeholders are bound in text order: one language id for each of the four
            // description subselects (product, size definition, color, fabric), then the
            // definition id in the where clause.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, stockdefinitionperitem.getID());
            rs = stmt.executeQuery();
            // idx walks the columns in exactly the select order; a column added to the select must
            // be read here at the same position, or every later value shifts.
            if (rs.next()) {
                idx = 1;
                stockdefinitionperitem.getStockRoom().setCode(rs.getString(idx++));
                stockdefinitionperitem.getStockRoom().setName(rs.getString(idx++));
                stockdefinitionperitem.getStockRoom().setVolumeCheck("Y".equals(rs.getString(idx++)));
                stockdefinitionperitem.getProduct().setCode(rs.getString(idx++));
                // Each description is wrapped with the session language, so product, size, color
                // and fabric each gain one description for the current language.
                DescriptionObject dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                stockdefinitionperitem.getProduct().addDescription(dobj);
                stockdefinitionperitem.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                stockdefinitionperitem.getSizeDefinition().setCode(rs.getString(idx++));
                DescriptionObject dobj2 = new DescriptionObject();
                dobj2.setDescription(rs.getString(idx++));
                dobj2.setLanguage(new Language(languageID));
                stockdefinitionperitem.getSizeDefinition().addDescription(dobj2);
                // Color and fabric are replaced with new objects carrying the ids from the product
                // row, so any color or fabric already on the product is dropped before the code
                // and description are set.
                stockdefinitionperitem.getProduct().setColor(new Color(rs.getLong(idx++)));
                stockdefinitionperitem.getProduct().getColor().setCode(rs.getString(idx++));
                stockdefinitionperitem.getProduct().setFabric(new Fabric(rs.getLong(idx++)));
                stockdefinitionperitem.getProduct().getFabric().setCode(rs.getString(idx++));
                // Without a customer link the two customer columns are skipped, so the color
                // description that follows is still read from the right position.
                if (stockdefinitionperitem.getCustomer() != null) {
                    stockdefinitionperitem.getCustomer().setNumber(rs.getLong(idx++));
                    stockdefinitionperitem.getCustomer().setName(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                stockdefinitionperitem.getProduct().getColor().addDescription(dobj);
                // fabric description
                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                stockdefinitionperitem.getProduct().getFabric().addDescription(dobj);
                // The product's own supplier becomes a bare Supplier holding only its id.
                stockdefinitionperitem.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
                stockdefinitionperitem.getProduct().setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
                stockdefinitionperitem.getStockRoom().setUseGradecategoryDefect("Y".equals(rs.getString(idx++)));
                // The last column is the default supplier's type from a scalar subselect; it is
                // applied only when a default supplier link exists, otherwise skipped.
                stockdefinitionperitem.getStockRoom().setBackOrdersInAvailableCalc(rs.getInt(idx++));
                if (stockdefinitionperitem.getDefaultSupplier() != null) {
                    stockdefinitionperitem.getDefaultSupplier().setSupplierType(rs.getInt(idx++));
                } else {
                    idx++;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Shared binder for CREATE and STORE. On create it takes the next key from getTableNextID,
     * binds it as placeholder 1 and sets it on the object before executing; the 17 data values
     * follow. On store the same 17 values fill placeholders 1 to 17 and the key goes to 18. The
     * passed user id and the current time are always written, whatever the object holds. Returns
     * the new key on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        StockDefinitionPerItem stockdefinitionperitem = (StockDefinitionPerItem) po;
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "STOCKDEFINITIONPERITEM");
            stmt.setLong(index++, id);
            po.setID(id);
        }
        // A missing link is written as SQL NULL of type NUMERIC; index is advanced after the
        // if/else so both branches target the same placeholder.
        if (stockdefinitionperitem.getStockRoom() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stockdefinitionperitem.getStockRoom().getID());
        }
        index++;
        if (stockdefinitionperitem.getProduct() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stockdefinitionperitem.getProduct().getID());
        }
        index++;
        if (stockdefinitionperitem.getSizeDefinition() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stockdefinitionperitem.getSizeDefinition().getID());
        }
        index++;
        if (stockdefinitionperitem.getCustomer() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, stockdefinitionperitem.getCustomer().getID());
        }
        index++;
        // Booleans are stored as "Y"/"N", matching how the read methods decode them.
        stmt.setString(index++, stockdefinitionperitem.isCustomerOwned() ? "Y" : "N");
        stmt.setLong(index++, stockdefinitionperitem.getMinQtyNew());
        stmt.setLong(index++, stockdefinitionperitem.getMinQtyUsed());
        stmt.setLong(index++, stockdefinitionperitem.getMaxQtyNew());
        stmt.setLong(index++, stockdefinitionperitem.getMaxQtyUsed());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the server clock at bind time, not the object's own timestamp.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // A default supplier with id 0 or below is treated as absent and written as NULL; the
        // stock room product below follows the same rule.
        if (stockdefinitionperitem.getDefaultSupplier() != null
                && stockdefinitionperitem.getDefaultSupplier().getID() > 0L) {
            stmt.setLong(index, stockdefinitionperitem.getDefaultSupplier().getID());
        } else {
            stmt.setNull(index, Types.NUMERIC);
        }
        index++;
        stmt.setInt(index++, stockdefinitionperitem.getProductConsumptionType());
        stmt.setInt(index++, stockdefinitionperitem.getProductConsumptionRanking());
        stmt.setInt(index++, stockdefinitionperitem.getSupplyChainPerGradeCategory());
        if (stockdefinitionperitem.getStockroomProduct() != null && stockdefinitionperitem.getStockroomProduct().getID() > 0L) {
            stmt.setLong(index++, stockdefinitionperitem.getStockroomProduct().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, stockdefinitionperitem.getSupplyChainDefinition());
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        // For an update, zero affected rows means the key no longer exists and becomes an
        // SQLException with NO_DATA_FOUND; an insert's row count is not checked.
        int rows = stmt.executeUpdate();
        if (!createOperation) {
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        return id;
    }

    /**
     * Insert path: returns the generated key, which is already set on the object as well.
     */
    @Override
    public long create(PreparedStatement stmt, StockDefinitionPerItem po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Update path: the 0 that createOrStore returns here is ignored.
     */
    @Override
    public void store(PreparedStatement stmt, StockDefinitionPerItem po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Lists the unique items held in stock quantities under this definition, one inner list per
     * item and location. An item matches when product, size and ownership equal the definition's
     * and the customers are equal or both absent (NULL or 0). Each list holds, in order: grade
     * code, row code, location code, primary id, last on stock date, first issue date,
     * modification codes for sequence 1, 2 and 3, three week counts, washes, repairs, rewashes,
     * user name, timestamp and area code.
     */
    @Override
    public ArrayList getUniqueItemsPerStock(long stockDefinitionPerItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "select qg.code,sl.rowcode,sl.locationcode,ui.uniqueitem_id,ui.primaryid,uifi.lastonstockdate,uifi.firstissuedate,uifi.daysincircprevissue,uifi.daysinstockprevious,ui.washestotal,ui.repairstotal,ui.rewashtotal, ui.systemuser_id,ui.timestamp,sl.areacode from stockquantity sq, stockreservationpergrade srpg,uniqueitem ui, uniqueitemfixedinfo uifi, stockroomlocation sl,qualitygrade qg, stockdefinitionperitem sdpi where sdpi.stockdefinitionperitem_id = ? and srpg.stockdefinitionperitem_id = sdpi.stockdefinitionperitem_id and sq.stockreservationpergrade_id = srpg.stockreservationpergrade_id and sl.stockroomlocation_id = sq.stockroomlocation_id and ui.product_id = sdpi.product_id and ui.sizedefinition_id = sdpi.sizedefinition_id and ui.customerowned = sdpi.customerowned and ((ui.relatedcustomer_id = sdpi.customer_id) or ((nvl(ui.relatedcustomer_id, 0) = 0) and (nvl(sdpi.customer_id, 0) = 0)))  and uifi.uniqueitem_id = ui.uniqueitem_id and uifi.stockroomlocation_id = sl.stockroomlocation_id and uifi.qualitygrade_id = srpg.qualitygrade_id and qg.qualitygrade_id = srpg.qualitygrade_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockDefinitionPerItemID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ArrayList record = new ArrayList();
                record.add(rs.getString(1));
                record.add(rs.getString(2));
                record.add(rs.getString(3));
                // The item id is not put in the record; it only drives the modification lookup
                // below.
                long uniqueitem_id = rs.getLong(4);
                record.add(rs.getString(5));
                Date lastonstock = rs.getDate(6);
                record.add(lastonstock);
                record.add(rs.getDate(7));
                // One extra lookup per returned row. Codes are picked by sequence number; if
                // several modifications share a number the last one iterated wins, and a missing
                // number gives an empty string.
                ArrayList modifications = pdUniqueItem.loadAllModifications(uniqueitem_id);
                if (modifications != null) {
                    UniqueItemModification uim1 = null;
                    UniqueItemModification uim2 = null;
                    UniqueItemModification uim3 = null;
                    Iterator it = modifications.iterator();
                    while (it.hasNext()) {
                        UniqueItemModification uim = (UniqueItemModification) it.next();
                        if (uim.getSequenceNumber() == 1) {
                            uim1 = uim;
                        }
                        if (uim.getSequenceNumber() == 2) {
                            uim2 = uim;
                        }
                        if (uim.getSequenceNumber() == 3) {
                            uim3 = uim;
                        }
                    }
                    if (uim1 == null) {
                        record.add("");
                    } else {
                        record.add(uim1.getCode());
                    }
                    if (uim2 == null) {
                        record.add("");
                    } else {
                        record.add(uim2.getCode());
                    }

                    if (uim3 == null) {
                        record.add("");
                    } else {
                        record.add(uim3.getCode());
                    }
                } else {
                    // A null modification list still yields three empty codes, so every record
                    // keeps the same column positions.
                    record.add("");
                    record.add("");
                    record.add("");
                }
                // Days in circulation before the previous issue, turned into weeks by dividing by
                // 7 and rounding with ABSUtil.round to zero places; 21 days gives 3.
                record.add(Long.valueOf((long) ABSUtil.round((double) (rs.getLong(8)) / 7.0, 0)));
                Date currentDate = new Date(System.currentTimeMillis());
                // Weeks since the item last came on stock, from the day count between that date
                // and today; 14 days gives 2.
                record.add(Integer.valueOf((int) ABSUtil.round((double) (ABSUtil.getDaysBetween(lastonstock, currentDate)) / 7.0, 0)));
                long daysinstockprev = rs.getLong(9);
                // Total stock weeks: days since last on stock plus the previous stock days,
                // divided by 7; 10 days now plus 18 before is 28 days, so 4.
                record.add(Integer.valueOf((int) ABSUtil.round((double) (ABSUtil.getDaysBetween(lastonstock, currentDate) + daysinstockprev) / 7.0, 0)));
                record.add(Integer.valueOf(rs.getInt(10)));
                record.add(Integer.valueOf(rs.getInt(11)));
                record.add(Integer.valueOf(rs.getInt(12)));
                // The stored user id is turned into a user name through the AppServer.
                record.add(AppServer.getInstance().getSysUserName(rs.getLong(13)));
                record.add(rs.getTimestamp(14));
                record.add(rs.getString(15));
                al.add(record);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Lists the work order lines holding reservations on this definition's grade reservations, one
     * inner list per distinct row, narrowed by the criteria when given. For emblem products a
     * second select over emblem reservations is joined with UNION, which also drops rows
     * duplicated between the two parts.
     */
    @Override
    public ArrayList<ArrayList<Object>> getWorkOrderReservationsPerStock(long stockDefinitionPerItemID, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ArrayList<Object>> al = new ArrayList<>();
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // The emblem check is a separate query run first, because it decides whether the union
            // branch is built at all.
            boolean isEmblem = isStockDefinitionPerItemEmblem(stockDefinitionPerItemID);
            String sqlStatement = new StringBuilder("select distinct d.workordernumber,")
                    .append(getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS")).append(", ")
                    .append("d.customer_link_id,customer.customernumber,customer.name,")
                    .append("d.weareremployment_link_id,wearer.wearernumber,wearer.fullname,e.sequencenumber,")
                    .append("d.neededdate,").append("qualitygrade.code,").append("c.codeuniquely,")
                    .append("c.quantityordered,")
                    .append("c.quantityfilled,")
                    .append("c.quantitycancelled, ")
                    .append("d.systemuser_id,d.timestamp, rc.code, ")
                    .append(getCFsDescriptionSubSelect("C.REASONCODE_ID", "REASONCODE")).append(", ")
                    .append(" fm.code, ")
                    .append(getCFsDescriptionSubSelect("C.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ")
                    .append("d.origin , po.purchaseordernumber, ")
                    .append(" systemuser.username, systemuser.fullname, d.approvaltimestamp, d.workorder_id ")
                    .append("from stockreservationpergrade a, workorderlinereservation b, workorderline c")
                    .append(" left outer join ( select pol.purchaseorderline_id, poh.purchaseordernumber \n")
                    .append("       from purchaseorderline pol, purchaseorderheader poh \n")
                    .append("       where pol.purchaseorderheader_id=poh.purchaseorderheader_id ) PO on po.purchaseorderline_id=c.purchaseorderline_id ")
                    .append(", reasoncode rc, finishingmethod fm ")
                    .append("      , workorder d left outer join systemuser systemuser on systemuser.systemuser_id = d.approvaluser_id ")
                    .append("          left outer join customer on d.customer_link_id = customer.customer_id ")
                    .append("          left outer join  ")
                    .append("                  (weareremployment e left outer join wearer on e.wearer_id = wearer.wearer_id ) ")
                    .append("                on d.weareremployment_link_id = e.weareremployment_id ")
                    .append("      , status , qualitygrade ")
                    .append("where a.stockdefinitionperitem_id = ? and ")
                    .append("a.stockreservationpergrade_id = b.stockreservationpergrade_id and ")
                    .append("b.workorderline_id = c.workorderline_id and ")
                    .append("c.workorder_id = d.workorder_id and ")
                    .append("d.status_id = status.status_id and ")
                    .append("c.requestedgrade_id = qualitygrade.qualitygrade_id ")
                    .append(" and c.reasoncode_id=rc.reasoncode_id ")
                    .append(" and c.finishingmethod_id=fm.finishingmethod_id ").toString();
            // The criteria clause is appended to the first select and, for emblems, again inside
            // the second one, so its variables are bound twice.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            // In the emblem branch the emblem line's requested and issued quantities fill the
            // ordered and filled columns, cancelled is always 0, uniquely coded is always 'N', and
            // the grade is the one with priority 1 instead of the line's requested grade.
            if (isEmblem) {
                sqlStatement = new StringBuilder("(").append(sqlStatement).append(") union (")
                        .append("select distinct d.workordernumber,")
                        .append(getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS")).append(", ")
                        .append("d.customer_link_id,customer.customernumber,customer.name,")
                        .append("d.weareremployment_link_id,wearer.wearernumber,wearer.fullname,e.sequencenumber,")
                        .append("d.neededdate,")
                        .append("qualitygrade.code,")
                        .append("'N',")
                        .append("we.qtyrequested,")
                        .append("we.qtyissued,")
                        .append("0, ")
                        .append("d.systemuser_id,d.timestamp, ")
                        .append("rc.code,").append(getCFsDescriptionSubSelect("C.REASONCODE_ID", "REASONCODE")).append(",")
                        .append(" fm.code, ")
                        .append(getCFsDescriptionSubSelect("C.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ")
                        .append("d.origin, po.purchaseordernumber, ")
                        .append(" systemuser.username, systemuser.fullname, d.approvaltimestamp, d.workorder_id ")
                        .append(" from stockreservationpergrade a, workorderlineemblemreservation b, workorderline c")
                        .append(" left outer join ( select pol.purchaseorderline_id, poh.purchaseordernumber \n")
                        .append("       from purchaseorderline pol, purchaseorderheader poh \n")
                        .append("       where pol.purchaseorderheader_id=poh.purchaseorderheader_id ) PO on po.purchaseorderline_id=c.purchaseorderline_id ")
                        .append(", reasoncode rc, finishingmethod fm, workorderlineemblem we ")
                        .append("      , workorder d left outer join systemuser systemuser on systemuser.systemuser_id = d.approvaluser_id ")
                        .append("          left outer join customer on d.customer_link_id = customer.customer_id ")
                        .append("          left outer join  ")
                        .append("                  (weareremployment e left outer join wearer on e.wearer_id = wearer.wearer_id ) ")
                        .append("                on d.weareremployment_link_id = e.weareremployment_id ")
                        .append("      , status , qualitygrade ")
                        .append(" where a.stockdefinitionperitem_id = ? and ")
                        .append(" a.stockreservationpergrade_id = b.stockreservationpergrade_id and ")
                        .append(" b.workorderlineemblem_id = we.workorderlineemblem_id and ")
                        .append(" we.workorderline_id = c.workorderline_id and ")
                        .append(" c.workorder_id = d.workorder_id and ")
                        .append(" d.status_id = status.status_id and ")
                        .append(" qualitygrade.priority = 1 ")
                        .append(" and c.reasoncode_id=rc.reasoncode_id ")
                        .append(" and c.finishingmethod_id=fm.finishingmethod_id ")
                        .append(sqlWhere != null ? " AND " + sqlWhere : "")
                        .append(")").toString();
            }
            stmt = con.prepareStatement(sqlStatement);
            // The bind order follows the placeholder order in the text: three language ids and the
            // stock definition id for the first select, then the criteria values, then the same
            // four and the criteria values again for the emblem select.
            int index = 1;
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, stockDefinitionPerItemID);
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
                // index moves on by one per condition, so the second group of fixed values lands
                // after the first criteria values.
                index += sc.getNoConditions();
            }
            if (isEmblem) {
                stmt.setLong(index++, languageID);
                stmt.setLong(index++, languageID);
                stmt.setLong(index++, languageID);
                stmt.setLong(index++, stockDefinitionPerItemID);
            }
            if (isEmblem && sqlWhere != null) {
                doBindVariables(index, stmt, sc);
                index += sc.getNoConditions();
            }
            rs = stmt.executeQuery();
            // Each row becomes a list of 26 values: work order number, status description,
            // customer number and name, wearer number, name and sequence, needed date, grade code,
            // uniquely coded flag, ordered, filled, cancelled, user name, timestamp, reason code
            // and description, finishing method code and description, origin, purchase order
            // number, approval user name, full name and timestamp, work order id and open
            // quantity.
            while (rs.next()) {
                int idx = 1;
                ArrayList<Object> record = new ArrayList<Object>();
                record.add(rs.getLong(idx++));
                record.add(rs.getString(idx++));
                // The customer link id is read only to test for NULL; when absent, the customer
                // number and name columns are skipped and two nulls keep the record's positions
                // fixed.
                rs.getLong(idx++);
                if (rs.wasNull()) {
                    record.add(null);
                    record.add(null);
                    idx += 2;
                } else {
                    record.add(rs.getLong(idx++));
                    record.add(rs.getString(idx++));
                }
                // Same for the wearer employment link: three nulls replace wearer number, name and
                // sequence number, and three columns are skipped.
                rs.getLong(idx++);
                if (rs.wasNull()) {
                    record.add(null);
                    record.add(null);
                    record.add(null);
                    idx += 3;
                } else {
                    record.add(rs.getLong(idx++));
                    record.add(rs.getString(idx++));
                    record.add(rs.getInt(idx++));
                }
                // The needed date is converted to a long by ABSUtil.fromDateToLong.
                record.add(ABSUtil.fromDateToLong(rs.getDate(idx++)));
                record.add(rs.getString(idx++));
                // The uniquely coded flag becomes a Boolean; only "Y" is true.
                record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));
                int qtyOrdered = rs.getInt(idx++);
                record.add(qtyOrdered);
                int qtyFilled = rs.getInt(idx++);
                record.add(qtyFilled);
                int qtyCancelled = rs.getInt(idx++);
                record.add(qtyCancelled);
                record.add(AppServer.getInstance().getSysUserName(rs.getLong(idx++)));
                record.add(rs.getTimestamp(idx++));
                record.add(rs.getString(idx++));
                record.add(rs.getString(idx++));
                record.add(rs.getString(idx++));
                record.add(rs.getString(idx++));
                record.add(Integer.valueOf(rs.getInt(idx++)));
                // The purchase order number comes from an outer join, so a line without purchase
                // order gives null rather than 0.
                long poNumber = rs.getLong(idx++);
                record.add(rs.wasNull() ? null : poNumber);
                record.add(rs.getString(idx++));
                record.add(rs.getString(idx++));
                record.add(rs.getTimestamp(idx++));
                record.add(rs.getLong(idx++));
                // Open quantity is ordered minus filled minus cancelled; ordered 10, filled 6,
                // cancelled 1 gives 3.
                record.add(qtyOrdered - qtyFilled - qtyCancelled);
                al.add(record);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Lists open, unaccepted stock transfer lines for the definition's product, size, customer and
     * ownership. With transitIN true it covers transfers arriving at the definition's stock room,
     * whose target business unit is the one managing that room, and shows source business unit and
     * stock room; with false it covers transfers leaving that room and shows the targets. Only
     * lines with shipped minus accepted minus rejected above 0 are returned.
     */
    @Override
    public ArrayList getWorkOrderReservationsPerStockTransitItems(StockDefinitionPerItem stockDefinitionPerItem, boolean transitIN) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            // The unique item table is outer joined on unaccepted entries only, so a uniquely
            // coded line gives one row per unaccepted item and a non-unique line gives one row
            // without item data; decode takes timestamp and user from the line or from the item
            // accordingly.
            String sqlStatement = new StringBuilder("select sth.stocktransferheader_id, stu.primary_id idcode,\n")
                    .append("       stl.uniquelycoded uniquelycoded,\n")
                    .append("       stl.qtyshipped qtyshipped,\n")
                    .append("       stl.qtyaccepted qtyaccepted,\n")
                    .append("       stl.qtyrejected qtyrejected,\n")
                    .append("       decode(stl.uniquelycoded, 0, stl.timestamp, stu.timestamp) timestamp,\n")
                    .append("       decode(stl.uniquelycoded, 0, stl.systemuser_id, stu.systemuser_id) systemuser_id,\n")
                    .append("       q.code grade,\n")
                    .append("       (select wo.workordernumber\n")
                    .append("          from workorder wo\n")
                    .append("         where wo.workorder_id = sth.stockdeliveryworkorder_id) workorder,\n")
                    .append("       (select po.purchaseordernumber\n")
                    .append("          from purchaseorderheader po\n")
                    .append("         where po.purchaseorderheader_id =\n")
                    .append("               sth.internalpurchaseorderheader_id) purchaseorder,\n")
                    .append("       (select bu.code\n")
                    .append("          from businessunit bu\n")
                    .append("         where bu.businessunit_id = ").append(transitIN ? "sth.sourcebusinessunit_id" : "sth.targetbusinessunit_id").append(") businessunitcode,\n")
                    .append("       (select sr.code\n")
                    .append("          from stockroom sr\n")
                    .append("         where sr.stockroom_id = ").append(transitIN ? "sth.sourcestockroom_id" : "sth.targetstockroom_id").append(") stockroomcode\n")
                    .append("  from stocktransferheader     sth,\n")
                    .append("       stocktransferline       stl left outer join stocktransferuniqueitem stu on\n")
                    .append("       (stu.stocktransferheader_id = stl.stocktransferheader_id and stu.stocktransferline_id = stl.stocktransferline_id and stu.accepted = 'N'),\n")
                    .append("       qualitygrade            q\n")
                    .append(" where stl.stocktransferheader_id = sth.stocktransferheader_id\n")
                    .append("   and q.qualitygrade_id = stl.qualitygrade_id\n").append(transitIN ? "   and sth.targetstockroom_id = ?\n" : "  and sth.sourcestockroom_id = ?\n")
                    .append(transitIN ? "   and sth.targetbusinessunit_id = (select stk.managedbybu_id from stockroom stk where stk.stockroom_id = ? )\n" : "  and sth.sourcebusinessunit_id = (select stk.managedbybu_id from stockroom stk where stk.stockroom_id = ? )\n")
                    .append("   and sth.accepted = 'N'\n")
                    .append("   and stl.product_link_id = ?\n")
                    .append("   and stl.sizedefinition_link_id = ?\n")
                    .append(stockDefinitionPerItem.getCustomer() != null ? "   and stl.customer_link_id = ?\n" : "   and nvl(stl.customer_link_id, -1) = -1")
                    .append("   and stl.customerowned = ?\n")
                    .append("   and (stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected) > 0\n")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the text: stock room id twice (the stock room filter and the
            // managing business unit subselect), product, size, the customer only when one is set,
            // then the ownership flag.
            int index = 1;
            stmt.setLong(index++, stockDefinitionPerItem.getStockRoom().getID());
            stmt.setLong(index++, stockDefinitionPerItem.getStockRoom().getID());
            stmt.setLong(index++, stockDefinitionPerItem.getProduct().getID());
            stmt.setLong(index++, stockDefinitionPerItem.getSizeDefinition().getID());
            if (stockDefinitionPerItem.getCustomer() != null) {
                stmt.setLong(index++, stockDefinitionPerItem.getCustomer().getID());
            }
            stmt.setString(index++, stockDefinitionPerItem.isCustomerOwned() ? "Y" : "N");
            rs = stmt.executeQuery();
            ArrayList line = null;
            // Each row list holds transfer header id, item code, uniquely coded flag, shipped,
            // accepted, rejected, open quantity, timestamp, user name, grade code, work order
            // number, purchase order number or null, business unit code and stock room code.
            while (rs.next()) {
                line = new ArrayList();
                index = 1;
                line.add(rs.getLong(index++));
                line.add(rs.getString(index++));
                int uniquelyCoded = rs.getInt(index++);
                line.add(Boolean.valueOf(uniquelyCoded != 0));
                int qtyShipped = rs.getInt(index++);
                // Uniquely coded rows describe the single item: shipped 1, accepted 0, rejected 0,
                // and open 1 while the line still has anything open. A non-unique line shipped 5,
                // accepted 2, rejected 1 shows those values and open 2.
                line.add(uniquelyCoded == 0 ? qtyShipped : 1);
                int qtyAccepted = rs.getInt(index++);
                line.add(uniquelyCoded == 0 ? qtyAccepted : 0);
                int qtyRejected = rs.getInt(index++);
                line.add(uniquelyCoded == 0 ? qtyRejected : 0);
                int qtyOpen = qtyShipped - qtyAccepted - qtyRejected;
                line.add(uniquelyCoded == 0 ? qtyOpen : (uniquelyCoded != 0 && qtyOpen != 0 ? 1 : qtyOpen));
                line.add(rs.getTimestamp(index++));
                line.add(AppServer.getInstance().getSysUserName(rs.getLong(index++)));
                line.add(rs.getString(index++));
                // The work order number comes from a scalar subselect; a missing work order reads
                // as 0 here, unlike the purchase order number below, which becomes null.
                line.add(rs.getLong(index++));
                long purchaseOrderNo = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.add(null);
                } else {
                    line.add(purchaseOrderNo);
                }
                line.add(rs.getString(index++));
                line.add(rs.getString(index++));
                al.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Convenience overload that does not load details.
     */
    @Override
    public PersistentObject getStockDefinitionPerItem(long stockRoomID, long productID, long sizeID,
            boolean customerOwned, long customerID) throws ServerArchipelException {
        return getStockDefinitionPerItem(stockRoomID, productID, sizeID, customerOwned, customerID, false);
    }

    /**
     * Finds the definition for a stock room, product, size, ownership flag and customer, or null
     * when none exists. A customerID of 0 or less selects rows with no customer (NULL or 0), and
     * only then is the fifth placeholder left out. The first matching row is used.
     */
    @Override
    public PersistentObject getStockDefinitionPerItem(long stockRoomID, long productID, long sizeID,
            boolean customerOwned, long customerID, boolean loadDetails) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = new StringBuilder("SELECT ").append(getTableFields("SDI")).append(" ,")
                    .append(" SUP.SUPPLIERTYPE ")
                    .append(" FROM STOCKDEFINITIONPERITEM SDI ")
                    .append(" LEFT JOIN SUPPLIER SUP ON SDI.DEFAULTSUPPLIER_ID = SUP.SUPPLIER_ID")
                    .append(" WHERE SDI.STOCKROOM_ID = ? AND ")
                    .append(" SDI.PRODUCT_ID = ? AND ")
                    .append(" SDI.SIZEDEFINITION_ID = ? ")
                    .append(" AND SDI.CUSTOMEROWNED = ?").toString();
            if (customerID > 0L) {
                sqlStatement += " AND SDI.CUSTOMER_ID = ? ";
            } else {
                sqlStatement += " AND NVL(SDI.CUSTOMER_ID, 0) = 0 ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setString(4, customerOwned ? "Y" : "N");
            if (customerID > 0L) {
                stmt.setLong(5, customerID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                StockDefinitionPerItem sdi = new StockDefinitionPerItem(rs.getLong(1));
                // readDataIntoObject returns the position after the 17 table columns, which is the
                // SUPPLIERTYPE column of the left join; it is applied only when a default supplier
                // link was read.
                int idx = readDataIntoObject(rs, sdi, 2);
                if (sdi.getDefaultSupplier() != null) {
                    sdi.getDefaultSupplier().setSupplierType(rs.getInt(idx++));
                } else {
                    idx++;
                }
                // With loadDetails set, the full detail load runs before returning, issuing
                // several more queries.
                if (loadDetails) {
                    loadDetails(sdi);
                }
                return sdi;
            }
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If the handler returns, a failure looks to the caller the same as no match.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Maps only the "stockRoom" property to its column; any other name throws
     * IllegalArgumentException, and a null name fails on the equals call.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("stockRoom")) {
            return "STOCKROOM_ID";
        } else {
            throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
        }
    }

    /**
     * Sets or clears the default supplier of one row and stamps the current user and time; a
     * supplierID of 0 or less writes NULL. The affected row count is not checked, so an unknown id
     * changes nothing and raises no error.
     */
    @Override
    public void updateSupplier(long stockdefinitionperitemID, long supplierID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update STOCKDEFINITIONPERITEM set DEFAULTSUPPLIER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKDEFINITIONPERITEM_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            if (supplierID > 0L) {
                stmt.setLong(1, supplierID);
            } else {
                stmt.setNull(1, Types.NUMERIC);
            }
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, stockdefinitionperitemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Runs before an insert: a definition without a default supplier gets one from
     * putDefaultSupplier.
     */
    @Override
    protected void actionsBeforeCreatePO(StockDefinitionPerItem obj) throws ServerArchipelException {
        StockDefinitionPerItem stockdefinitionperitem = obj;
        if (stockdefinitionperitem.getDefaultSupplier() == null) {
            putDefaultSupplier(stockdefinitionperitem);
        }
    }

    /**
     * Picks a default supplier: first that of an existing row with the same stock room, product,
     * ownership and customer, otherwise the product's supplier from pdProduct. A missing customer
     * is passed as -1, which getDefaultSupplier treats as no customer. The result, possibly null,
     * is set on the object.
     */
    @Override
    public void putDefaultSupplier(StockDefinitionPerItem stockdefinitionperitem) throws ServerArchipelException {
        Supplier supplier = getDefaultSupplier(stockdefinitionperitem.getStockRoom().getID(), stockdefinitionperitem
                .getProduct().getID(), stockdefinitionperitem.isCustomerOwned(), stockdefinitionperitem
                .getCustomer() == null ? -1L : stockdefinitionperitem.getCustomer().getID());
        if (supplier == null) {
            supplier = pdProduct.getSupplierInfo(stockdefinitionperitem.getProduct().getID());
        }
        stockdefinitionperitem.setDefaultSupplier(supplier);
    }

    /**
     * Returns the default supplier of the first row matching stock room, product, ownership and
     * customer (any size) as a Supplier holding only its id, or null when nothing matches or a
     * handled failure occurs. A matching row whose default supplier is NULL reads as 0 and still
     * yields a Supplier with id 0, which createOrStore later writes as NULL.
     */
    @Override
    public Supplier getDefaultSupplier(long stockRoomID, long productID, boolean customerOwned, long customerID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select a.defaultsupplier_id  from stockdefinitionperitem a where "
                    + "a.stockroom_id = ? and a.product_id = ? and a.customerowned = ? ";
            if (customerID > 0L) {
                sqlStatement = sqlStatement.concat(" and a.customer_id = ? ");
            } else {
                sqlStatement = sqlStatement.concat(" and nvl(a.customer_id, 0) = 0 ");
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            stmt.setString(3, customerOwned ? "Y" : "N");
            if (customerID > 0L) {
                stmt.setLong(4, customerID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                return new Supplier(rs.getLong(1));
            }
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Tells whether the definition's product is an emblem, from its type of merchandise; an
     * unknown id or a handled failure gives false.
     */
    public boolean isStockDefinitionPerItemEmblem(long stockDefinitionPerItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select b.typeofmerchandise from stockdefinitionperitem a, product b "
                    + "where a.stockdefinitionperitem_id = ? and a.product_id = b.product_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockDefinitionPerItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // type of merchandise 4 marks emblems
                return rs.getInt(1) == 4;
            }
            return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the new-goods minimum quantity of the definition matching a work order line: the
     * work order's processing stock room, the line's product and size, the work order's ownership,
     * and for customer-owned rows the work order's customer. The line id is added through the
     * criteria on WOL.WORKORDERLINE_ID.
     */
    @Override
    public long getMinQuantityForWorkOrderLine(long wolID) throws ServerArchipelException {
        long minQty = 0;
        String sqlString = "    SELECT SDI.minqtynew "
                + "FROM     STOCKDEFINITIONPERITEM SDI "
                + ",WORKORDERLINE WOL, WORKORDER WO "
                + "   WHERE     WOL.WORKORDER_ID=WO.WORKORDER_ID AND  "
                + "   SDI.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID "
                + "   AND SDI.PRODUCT_ID=WOL.PRODUCT_LINK_ID "
                + "   AND SDI.SIZEDEFINITION_ID=WOL.SIZEDEFINITION_LINK_ID "
                + "   AND SDI.CUSTOMEROWNED=WO.CUSTOMEROWNED "
                + "   AND (  SDI.CUSTOMEROWNED='N' OR (SDI.CUSTOMEROWNED='Y' AND SDI.CUSTOMER_ID = WO.CUSTOMER_LINK_ID)  ) ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WOL.WORKORDERLINE_ID", 1, wolID, 9);
        // selectOneColumnGeneric appends the criteria and reads one value; the int from
        // ABSUtil.toInt is widened to long on return.
        minQty = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 0);
        return minQty;
    }

    /**
     * Looks for an internal supplier in another stock room: a supplier of type 1 linked to the
     * requesting stock room, whose supplying stock room is flagged as internal supplier and holds
     * a definition for the same product, size, ownership and customer. The requesting stock room
     * itself is excluded. Only purchaseType 1 is handled; any other type returns null before any
     * query runs. The first match is fully loaded with genericLoadInfo.
     */
    @Override
    public Supplier getAlternativeSupplier(long stockRoomID, long productID, long sizeID, boolean customerOwned,
            long customerID, int purchaseType, long sdiID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (purchaseType != 1) {
                return null;
            }
            String sqlStatement = "select su.supplier_id from "
                    + "stockdefinitionperitem sdi, stockroom sr, supplier su, stockroomsupplier srsu "
                    + "where srsu.stockroom_id = ? and srsu.supplier_id = su.supplier_id and "
                    + "su.suppliertype = 1 and su.supplyingstockroom_id = sr.stockroom_id and "
                    + "sr.internalsupplier = 'Y' and sdi.stockroom_id = sr.stockroom_id and "
                    + "sdi.stockroom_id != ? and sdi.product_id = ? and sdi.sizedefinition_id = ? and "
                    + "sdi.customerowned = ? ";
            if (customerID > 0L) {
                sqlStatement = sqlStatement.concat(" and sdi.customer_id = ? ");
            } else {
                sqlStatement = sqlStatement.concat(" and nvl(sdi.customer_id, 0) = 0 ");
            }
            stmt = con.prepareStatement(sqlStatement);
            // The stock room id is bound twice: once for the supplier link and once to exclude the
            // room's own definition.
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, stockRoomID);
            stmt.setLong(3, productID);
            stmt.setLong(4, sizeID);
            stmt.setString(5, customerOwned ? "Y" : "N");
            if (customerID > 0L) {
                stmt.setLong(6, customerID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                Supplier s = new Supplier(rs.getLong(1));
                genericLoadInfo(s);
                return s;
            }

            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists, per grade reservation in internal supplying stock rooms, how much of the same item
     * can be drawn for a request of a given grade. Source definitions must match product, size,
     * customer (NULL as 0) and ownership, have consumption ranking 1, and sit in a stock room
     * other than the requesting one. Grades whose priority is at most the requested grade's
     * priority qualify, sorted by priority and then available quantity, both descending.
     */
    @Override
    public ArrayList getSuppliersQtyPerSDI(long stockDefinitionPerItemID, long requestedQualityId, long requestedQty) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ret = new ArrayList();
        long availableQty = 0;
        try {
            // Available quantity is the stock in locations whose type has
            // useforpurchreqcalculation = 1, minus unique and non-unique reserved quantities,
            // minus quantities already allocated to purchase requests; stock 20, reserved 5 and
            // allocated 8 gives 7. Default delivery days fall back to 1 when the supplier has no
            // default delivery day entry.
            String sqlStatement = "select qg.priority,"
                    + "       qg.qualitygrade_id,"
                    + "       su.supplyingstockroom_id,"
                    + "       su.supplier_id, NVL((select SDD.DELIVERYDAYS from SUPPLIERDELDAY SDD WHERE SDD.SUPPLIERDELDAY_ID =  SU.DEFAULTSUPPLIERDELDAY_ID), 1) DEFAULTDELIVERYDAYS,\n"
                    + "       srg.stockreservationpergrade_id,"
                    + "       (select nvl(sum(sq.qtyunique + sq.qtynonunique), 0) "
                    + "               from stockquantity sq, stockroomlocation sl, locationtype lt "
                    + "               where sq.stockreservationpergrade_id = srg.stockreservationpergrade_id "
                    + "                     and sl.stockroomlocation_id = sq.stockroomlocation_id "
                    + "                     and lt.locationtype_id = sl.locationtype_id "
                    + "                     and lt.useforpurchreqcalculation = 1) "
                    + "        - (srg.qtyuniquereserved + srg.qtynonuniquereserved) "
                    + "        - (select nvl(sum(nvl(pra.qtyallocated, 0)), 0) "
                    + "                  from purchaserequestallocation pra "
                    + "                  where pra.stockreservationpergrade_id = srg.stockreservationpergrade_id) qtyAvailable "
                    + "  from stockreservationpergrade srg,"
                    + "       qualitygrade qg,"
                    + "       stockdefinitionperitem sdi1,"
                    + "       stockdefinitionperitem sdi2,"
                    + "       stockroom              sr,"
                    + "       supplier               su,"
                    + "       stockroomsupplier      ssl "
                    + " where sdi2.stockdefinitionperitem_id = ? "
                    + "   and ssl.stockroom_id = sdi2.stockroom_id "
                    + "   and ssl.supplier_id = su.supplier_id "
                    + "   and su.suppliertype = 1 "
                    + "   and su.supplyingstockroom_id = sr.stockroom_id "
                    + "   and sr.internalsupplier = 'Y' "
                    + "   and sdi1.product_id = sdi2.product_id "
                    + "   and sdi1.sizedefinition_id = sdi2.sizedefinition_id "
                    + "   and nvl(sdi1.customer_id, 0) = nvl(sdi2.customer_id, 0) "
                    + "   and sdi1.customerowned = sdi2.customerowned "
                    + "   and sdi1.stockroom_id = sr.stockroom_id "
                    + "   and sr.stockroom_id != sdi2.stockroom_id "
                    + "   and sdi1.productconsumptionranking = 1 "
                    + "   and srg.stockdefinitionperitem_id = sdi1.stockdefinitionperitem_id "
                    + "   and srg.qualitygrade_id = qg.qualitygrade_id "
                    + "   and qg.priority <= (select qg2.priority from qualitygrade qg2 where qg2.qualitygrade_id = ?) "
                    + "   order by priority desc, qtyAvailable desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockDefinitionPerItemID);
            stmt.setLong(2, requestedQualityId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                //se pun in rezultat numai daca gradul are stoc disponibil
                if (rs.getLong(7) > 0) {
                    // Each element is [available quantity, quality grade id, supplier id, default
                    // delivery days, grade reservation id], and availableQty sums the available
                    // quantities over the list.
                    ArrayList elem = new ArrayList();
                    elem.add(Long.valueOf(rs.getLong(7)));  // qtyAvailable
                    elem.add(Long.valueOf(rs.getLong(2)));   // qualitygrade_id
                    elem.add(Long.valueOf(rs.getLong(4)));   // supplier_id
                    elem.add(rs.getInt(5));                  // DEFAULTDELIVERYDAYS
                    elem.add(Long.valueOf(rs.getLong(6)));  // stockreservationpergrade_id
                    availableQty += rs.getLong(7);
                    ret.add(elem);
                }
            }
            // Worked case: a request of 10 against rows of 6 and 3 (total 9) returns null with the
            // setting at 1; with any other setting the list is returned even when it does not
            // cover the request.
            int internalPRgen = AppServer.getIntSettingValue("INTERNALPREQGENERATION");

            // with INTERNALPREQGENERATION = 1, an insufficient available quantity yields null
            if (internalPRgen == 1 && requestedQty > availableQty) {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // After a handled failure the rows gathered so far are returned.
        return ret;
    }

    /**
     * Runs after the insert, when createOrStore has already set the generated key on the object,
     * so the rules are stored under the new definition's id.
     */
    @Override
    protected void actionsAfterCreatePO(StockDefinitionPerItem obj, boolean withExtraInfoSet) throws ServerArchipelException {
        StockDefinitionPerItem sdi = obj;
        ArrayList<SupplyChainRules> supplyChainRules = (sdi).getAllSupplyChainRules();
        genericStoreAll(sdi.getID(), supplyChainRules);
    }

    /**
     * After an update the rules go to genericStoreAll with -1L as owner id, whereas the create
     * path passes the new key.
     */
    @Override
    protected void actionsAfterStorePO(StockDefinitionPerItem obj) throws ServerArchipelException {
        StockDefinitionPerItem sdi = obj;
        ArrayList<SupplyChainRules> supplyChainRules = (sdi).getAllSupplyChainRules();
        genericStoreAll(-1L, supplyChainRules);
    }

    /**
     * Builds a partial definition from a grade reservation id: only id, customer, ownership,
     * product and size are set, while stock room and quantities stay unset. If the lookup fails
     * and the handler returns, the result is null.
     */
    @Override
    public StockDefinitionPerItem getStockDefintionPerItemPerSRG(long stockReservationPerGradeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockDefinitionPerItem stockdefinitionperitem = null;
        try {
            String sqlStatement = "SELECT SDI.STOCKDEFINITIONPERITEM_ID, SDI.CUSTOMER_ID, "
                    + "SDI.CUSTOMEROWNED, SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID "
                    + "FROM STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG "
                    + "WHERE SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
                    + " AND SRG.STOCKRESERVATIONPERGRADE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockReservationPerGradeID);

            rs = stmt.executeQuery();
            rs.next();
            int index = 1;
            long id = rs.getLong(index++);
            stockdefinitionperitem = new StockDefinitionPerItem(id);
            long customerID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockdefinitionperitem.setCustomer(null);
            } else {
                stockdefinitionperitem.setCustomer(new Customer(customerID));
            }
            stockdefinitionperitem.setCustomerOwned("Y".equals(rs.getString(index++)));
            stockdefinitionperitem.setProduct(new Product(rs.getLong(index++)));
            stockdefinitionperitem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockdefinitionperitem;
    }

    /**
     * Returns the definition id owning a grade reservation, or -1 when the reservation is unknown
     * or the lookup failed and the handler returned.
     */
    @Override
    public long getStockDefintionPerItemID(long stockReservationPerGradeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT SRG.STOCKDEFINITIONPERITEM_ID FROM STOCKRESERVATIONPERGRADE SRG "
                    + "WHERE SRG.STOCKRESERVATIONPERGRADE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockReservationPerGradeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Creates and inserts a general definition for a purchase requisition's stock room, product
     * and size: no customer, not customer owned, minimum 0 and maximum 99999 for both new and used
     * goods, and no default supplier. The links are fresh objects holding only the requisition's
     * ids. If the insert fails and the handler returns, the object comes back without a key from
     * create.
     */
    @Override
    public StockDefinitionPerItem createSDIForPurchaseRequisition(PurchaseRequisition pr) throws ServerArchipelException {
        StockDefinitionPerItem sdi = null;
        try {
            sdi = new StockDefinitionPerItem();
            sdi.setStockRoom(new StockRoom(pr.getStockRoom().getID()));
            sdi.setProduct(new Product(pr.getProduct().getID()));
            sdi.setSizeDefinition(new SizeDefinition(pr.getSizeDefinition().getID()));
            sdi.setCustomer(null);
            sdi.setCustomerOwned(false);
            sdi.setMinQtyNew(0L);
            sdi.setMaxQtyNew(99999L);
            sdi.setMinQtyUsed(0L);
            sdi.setMaxQtyUsed(99999L);
            sdi.setDefaultSupplier(null);
            sdi.setID(this.create(sdi));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return sdi;
    }

    /**
     * Overwrites only the new-goods minimum and stamps the current user and time; like
     * updateSupplier it does not check the affected row count.
     */
    @Override
    public void updateMinQtyNew(long stockDefinitionPerItemID, long minimumStockQuantityNew) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " update STOCKDEFINITIONPERITEM \n"
                    + "    set MINQTYNEW = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n"
                    + "  where STOCKDEFINITIONPERITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, minimumStockQuantityNew);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, stockDefinitionPerItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }
}
