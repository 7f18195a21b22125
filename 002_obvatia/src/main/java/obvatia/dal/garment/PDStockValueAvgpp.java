/*
 * Maps rows of the STOCKVALUEAVGPP table to StockValueAvgpp objects and back through JDBC. Each
 * row records a stock transaction with the quantity and average purchase price before and after
 * it. The class also answers reporting queries that total live stock quantity and value from the
 * STOCKRESERVATIONPERGRADE and STOCKQUANTITY tables. The constructor gives the insert, update,
 * delete, load and lock statements to the PersistenceDelegate base, and loadInfo and createOrStore
 * bind and read columns in exactly the order those statements list them. Every method takes its
 * connection from Transaction.getConnection() and passes failures to
 * ExceptionHandlerServer.handle. updateAvgPrices chains the others: it reads the last history row
 * per size and grade, asks getStockActualQty for the live quantity, and writes one new history row
 * per combination through create.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.StockValueAvgpp;
import obvatia.bl.garment.StockValueFifoGeneral;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean. Apart from the SQL text fields set in the constructor,
 * the instance keeps no state between calls, and each call works on the connection of the current
 * Transaction.
 */
@Repository
public final class PDStockValueAvgpp extends PersistenceDelegate<StockValueAvgpp> implements IPDStockValueAvgpp {

    /**
     * Fills the inherited statement fields with this table's SQL. The placeholder order in these
     * strings is a contract. CREATE expects the ID first and then the 25 data columns. STORE
     * expects the 25 data columns and then the ID. LOAD and LOCK_AND_GET_UPD_INFO expect only the
     * ID. This matches how createOrStore and loadInfo bind.
     */
    public PDStockValueAvgpp() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

    }

    /**
     * Returns full rows, optionally narrowed by a SelectionCriteria, sorted by ascending
     * transaction date. The row ID breaks ties, so rows with equal timestamps come back in ID
     * order.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // The base select ends with "where 0=0". The criteria clause can therefore always be
            // appended with a leading AND, without checking whether a WHERE already exists.
            String sqlStatement = getSQLSelectAll();

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            sqlStatement = sqlStatement.concat(" ORDER BY TRANSACTIONDATE asc, STOCKVALUEAVGPP_ID asc");

            stmt = con.prepareStatement(sqlStatement);

            // The base statement has no placeholders of its own, so the criteria variables start
            // at parameter 1. They are bound only when getSQLWhere produced a clause.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint, used here as the initial capacity. The list
            // still grows as needed, and a query with no rows yields an empty list.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {

                long id = rs.getLong(1);
                // Column 1 already supplied the ID to the constructor, so index is bumped once and
                // the reads below start at column 2. Every read must follow the column order of
                // getSQLSelectAll; adding a column there shifts all later indexes.
                int index = 1;

                StockValueAvgpp stockvalueavgpp;
                stockvalueavgpp = new StockValueAvgpp(id);
                index++;
                // getLong returns 0 for SQL NULL, so wasNull is checked right after each nullable
                // foreign key is read. This tells a missing link apart from an ID of 0.
                long productLinkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setProductLink(null);
                } else {
                    stockvalueavgpp.setProductLink(new ProductLink(productLinkID));
                }

                long sizeDefinitionLinkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setSizeDefinitionLink(null);
                } else {
                    stockvalueavgpp.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinitionLinkID));
                }

                long qualityGradeID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setQualityGrade(null);
                } else {
                    stockvalueavgpp.setQualityGrade(new QualityGrade(qualityGradeID));
                }
                // Only the exact string "Y" maps to true. "N", NULL or any other value map to
                // false.
                stockvalueavgpp.setCustomerOwned("Y".equals(rs.getString(index++)));
                long customerLinkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setCustomerLink(null);
                } else {
                    stockvalueavgpp.setCustomerLink(new CustomerLink(customerLinkID));
                }
                stockvalueavgpp.setTransactionDate(rs.getTimestamp(index++));
                long stockRoomID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setStockRoom(null);
                } else {
                    stockvalueavgpp.setStockRoom(new StockRoom(stockRoomID));
                }
                // Type, origin, quantities and prices are read as primitives with no wasNull
                // check, so a NULL in any of them becomes 0 or 0.0 on the object.
                stockvalueavgpp.setTransactionType(rs.getInt(index++));
                stockvalueavgpp.setOrigin(rs.getInt(index++));
                stockvalueavgpp.setQuantity(rs.getLong(index++));
                stockvalueavgpp.setPurchasePrice(rs.getDouble(index++));
                long purchaseCurrencyID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setPurchaseCurrency(null);
                } else {
                    stockvalueavgpp.setPurchaseCurrency(new Currency(purchaseCurrencyID));
                }
                stockvalueavgpp.setExchangeRate(rs.getDouble(index++));
                stockvalueavgpp.setPieceValue(rs.getDouble(index++));
                stockvalueavgpp.setPrevStockQty(rs.getLong(index++));
                stockvalueavgpp.setPrevAvgPurchasePrice(rs.getDouble(index++));
                stockvalueavgpp.setActualStockQuantity(rs.getLong(index++));
                stockvalueavgpp.setAvgPurchasePrice(rs.getDouble(index++));
                long stockValueCurrencyID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setStockValueCurrency(null);
                } else {
                    stockvalueavgpp.setStockValueCurrency(new Currency(stockValueCurrencyID));
                }
                stockvalueavgpp.setSystemUserID(rs.getLong(index++));
                stockvalueavgpp.setTimestamp(rs.getTimestamp(index++));
                stockvalueavgpp.setRemark(rs.getString(index++));
                // The purchase order number is held as a boxed value, so NULL stays null instead
                // of collapsing to 0.
                long purchaseOrderNumber = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setPurchaseOrderNumber(null);
                } else {
                    stockvalueavgpp.setPurchaseOrderNumber(purchaseOrderNumber);
                }

                long reasonCodeID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setReasonCode(null);
                } else {
                    stockvalueavgpp.setReasonCode(new ReasonCode(reasonCodeID));
                }
                long stockTransactionID = rs.getLong(index++);
                if (rs.wasNull()) {
                    stockvalueavgpp.setStockTransaction(null);
                } else {
                    stockvalueavgpp.setStockTransaction(new StockTransaction(stockTransactionID));
                }

                al.add(stockvalueavgpp);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and the statement are closed whether mapping succeeds or fails. The
            // connection stays open because it belongs to the Transaction.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills an object that already exists from the LOAD statement. The caller prepares stmt, and
     * this method binds the object's ID as the statement's only parameter.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, StockValueAvgpp po) throws Exception {
        int index = 1;
        StockValueAvgpp stockvalueavgpp = po;

        stmt.setLong(1, stockvalueavgpp.getID());

        ResultSet rs = null;
        try {

            rs = stmt.executeQuery();

            if (!rs.next()) {
                // A missing row is raised as an SQLException whose vendor code is NO_DATA_FOUND.
                // This lets the exception handler tell "not found" apart from other database
                // errors.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // The ID column is read only to keep the column sequence; the object already carries
            // its ID.
            rs.getLong(1);
            index++;
            long productLinkID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setProductLink(null);
            } else {
                stockvalueavgpp.setProductLink(new ProductLink(productLinkID));
            }

            long sizeDefinitionLinkID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setSizeDefinitionLink(null);
            } else {
                stockvalueavgpp.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinitionLinkID));
            }

            long qualityGradeID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setQualityGrade(null);
            } else {
                stockvalueavgpp.setQualityGrade(new QualityGrade(qualityGradeID));
            }
            stockvalueavgpp.setCustomerOwned("Y".equals(rs.getString(index++)));
            long customerLinkID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setCustomerLink(null);
            } else {
                stockvalueavgpp.setCustomerLink(new CustomerLink(customerLinkID));
            }
            stockvalueavgpp.setTransactionDate(rs.getTimestamp(index++));
            long stockRoomID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setStockRoom(null);
            } else {
                stockvalueavgpp.setStockRoom(new StockRoom(stockRoomID));
            }
            stockvalueavgpp.setTransactionType(rs.getInt(index++));
            stockvalueavgpp.setOrigin(rs.getInt(index++));
            stockvalueavgpp.setQuantity(rs.getLong(index++));
            stockvalueavgpp.setPurchasePrice(rs.getDouble(index++));
            long purchaseCurrencyID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setPurchaseCurrency(null);
            } else {
                stockvalueavgpp.setPurchaseCurrency(new Currency(purchaseCurrencyID));
            }
            stockvalueavgpp.setExchangeRate(rs.getDouble(index++));
            stockvalueavgpp.setPieceValue(rs.getDouble(index++));
            stockvalueavgpp.setPrevStockQty(rs.getLong(index++));
            stockvalueavgpp.setPrevAvgPurchasePrice(rs.getDouble(index++));
            stockvalueavgpp.setActualStockQuantity(rs.getLong(index++));
            stockvalueavgpp.setAvgPurchasePrice(rs.getDouble(index++));
            long stockValueCurrencyID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setStockValueCurrency(null);
            } else {
                stockvalueavgpp.setStockValueCurrency(new Currency(stockValueCurrencyID));
            }
            stockvalueavgpp.setSystemUserID(rs.getLong(index++));
            stockvalueavgpp.setTimestamp(rs.getTimestamp(index++));
            stockvalueavgpp.setRemark(rs.getString(index++));
            long purchaseOrderNumber = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setPurchaseOrderNumber(null);
            } else {
                stockvalueavgpp.setPurchaseOrderNumber(purchaseOrderNumber);
            }

            long reasonCodeID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setReasonCode(null);
            } else {
                stockvalueavgpp.setReasonCode(new ReasonCode(reasonCodeID));
            }
            long stockTransactionID = rs.getLong(index++);
            if (rs.wasNull()) {
                stockvalueavgpp.setStockTransaction(null);
            } else {
                stockvalueavgpp.setStockTransaction(new StockTransaction(stockTransactionID));
            }

        } finally {
            // Only the result set is closed here; the prepared statement belongs to the caller.
            DbUtils.close(rs);
        }

    }

    /**
     * Insert and update share one body because both statements list the same 25 data columns in
     * the same order. Example: on create, the new ID goes to parameter 1 and the data to 2..26. On
     * store, the data goes to 1..25 and the ID to 26 for the WHERE clause. The method returns the
     * new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        StockValueAvgpp stockvalueavgpp = (StockValueAvgpp) po;

        if (createOperation) {
            try {
                // The key is drawn for this table before the insert runs. Any failure here is
                // replaced by an SQLException that carries only the localized
                // "msgFail_to_get_nextID" text, so the cause is not passed on.
                id = getTableNextID(Transaction.getConnection(), "STOCKVALUEAVGPP");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            // The ID is written back onto the object before any binding. The caller's object
            // therefore holds its new key even if executeUpdate fails later.
            stockvalueavgpp.setID(id);

            stmt.setLong(1, stockvalueavgpp.getID());
            index++;

        }
        // Each optional link is bound as a NUMERIC NULL when absent and as its ID otherwise. This
        // mirrors the wasNull checks used when reading.
        if (stockvalueavgpp.getProductLink() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getProductLink().getID());
        }
        if (stockvalueavgpp.getSizeDefinitionLink() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getSizeDefinitionLink().getID());
        }

        if (stockvalueavgpp.getQualityGrade() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getQualityGrade().getID());
        }

        // The flag is stored as "Y" or "N", the two values the readers map back with "Y".equals.
        stmt.setString(index++, stockvalueavgpp.isCustomerOwned() ? "Y" : "N");
        if (stockvalueavgpp.getCustomerLink() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getCustomerLink().getID());
        }
        stmt.setTimestamp(index++, stockvalueavgpp.getTransactionDate());
        if (stockvalueavgpp.getStockRoom() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getStockRoom().getID());
        }
        stmt.setInt(index++, stockvalueavgpp.getTransactionType());
        stmt.setInt(index++, stockvalueavgpp.getOrigin());
        stmt.setLong(index++, stockvalueavgpp.getQuantity());
        stmt.setDouble(index++, stockvalueavgpp.getPurchasePrice());
        if (stockvalueavgpp.getPurchaseCurrency() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getPurchaseCurrency().getID());
        }
        stmt.setDouble(index++, stockvalueavgpp.getExchangeRate());
        stmt.setDouble(index++, stockvalueavgpp.getPieceValue());
        stmt.setLong(index++, stockvalueavgpp.getPrevStockQty());
        stmt.setDouble(index++, stockvalueavgpp.getPrevAvgPurchasePrice());
        stmt.setLong(index++, stockvalueavgpp.getActualStockQuantity());
        stmt.setDouble(index++, stockvalueavgpp.getAvgPurchasePrice());
        if (stockvalueavgpp.getStockValueCurrency() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getStockValueCurrency().getID());
        }
        // The audit user comes from the sysUserID argument, not from the object's own
        // systemUserID. The audit time is always the server clock at the moment of binding, so the
        // object's timestamp value is never written.
        stmt.setLong(index++, sysUserID);
        long timestamp = System.currentTimeMillis();
        stmt.setTimestamp(index++, new Timestamp(timestamp));
        stmt.setString(index++, stockvalueavgpp.getRemark());
        // The boxed order number lets null reach the column as NULL instead of 0.
        if (stockvalueavgpp.getPurchaseOrderNumber() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getPurchaseOrderNumber());
        }
        if (stockvalueavgpp.getReasonCode() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getReasonCode().getID());
        }
        if (stockvalueavgpp.getStockTransaction() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, stockvalueavgpp.getStockTransaction().getID());
        }

        // Only the update statement has the trailing WHERE placeholder, so the ID is bound last
        // and only when storing.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        // For an update, zero affected rows means the ID no longer exists, and this is reported as
        // NO_DATA_FOUND like a failed load. The row count of an insert is not checked.
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, StockValueAvgpp po, long sysUserID) throws Exception {
        // Delegates with createOperation true, so the ID is generated and bound first.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, StockValueAvgpp po, long sysUserID) throws Exception {
        // Delegates with createOperation false, so the returned 0 is dropped and the ID is bound
        // after the data columns.
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Lists 26 columns: the ID first, then the same 25 data columns in the order the insert uses.
     * getCollection reads them by position in this order.
     */
    private static String getSQLSelectAll() {
        return ""
                + "select A.STOCKVALUEAVGPP_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.QUALITYGRADE_ID, A.CUSTOMEROWNED,"
                + " A.CUSTOMER_LINK_ID, A.TRANSACTIONDATE, A.STOCKROOM_ID, A.TRANSACTIONTYPE, A.ORIGIN, A.QUANTITY, A.PURCHASEPRICE,"
                + " A.PURCHASE_CURRENCY_ID, A.EXCHANGERATE, A.PIECEVALUE, A.PREVSTOCKQTY, A.PREVAVGPURCHASEPRICE, A.ACTUALSTOCKQUANTITY,"
                + " A.AVGPURCHASEPRICE, A.STOCKVALUE_CURRENCY_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.REMARK, A.PURCHASEORDERNUMBER,"
                + " A.REASONCODE_ID, A.STOCKTRANSACTION_ID "
                + " from STOCKVALUEAVGPP A"
                + " where 0=0 ";
    }

    /**
     * Uses the same column list as getSQLSelectAll, restricted to one ID, so loadInfo can reuse
     * the positional read order of getCollection.
     */
    private static String getSQLSelectOneRecord() {
        return ""
                + "select A.STOCKVALUEAVGPP_ID, A.PRODUCT_LINK_ID,"
                + " A.SIZEDEFINITION_LINK_ID, A.QUALITYGRADE_ID,"
                + " A.CUSTOMEROWNED, A.CUSTOMER_LINK_ID,"
                + " A.TRANSACTIONDATE, A.STOCKROOM_ID,"
                + " A.TRANSACTIONTYPE, A.ORIGIN, A.QUANTITY, A.PURCHASEPRICE,"
                + " A.PURCHASE_CURRENCY_ID, A.EXCHANGERATE, A.PIECEVALUE, A.PREVSTOCKQTY,"
                + " A.PREVAVGPURCHASEPRICE, A.ACTUALSTOCKQUANTITY,"
                + " A.AVGPURCHASEPRICE, A.STOCKVALUE_CURRENCY_ID, A.SYSTEMUSER_ID, A.TIMESTAMP,"
                + " A.REMARK, A.PURCHASEORDERNUMBER,"
                + " A.REASONCODE_ID, A.STOCKTRANSACTION_ID "
                + " from STOCKVALUEAVGPP A"
                + " where A.STOCKVALUEAVGPP_ID = ?";
    }

    /**
     * Names 26 columns and generates 26 placeholders with getParams. Both counts must match each
     * other and the 26 values createOrStore binds on create.
     */
    private static String getSQLInsert() {
        return ""
                + "insert into STOCKVALUEAVGPP (STOCKVALUEAVGPP_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID,"
                + " QUALITYGRADE_ID,"
                + "\tCUSTOMEROWNED, CUSTOMER_LINK_ID, TRANSACTIONDATE, STOCKROOM_ID,"
                + " TRANSACTIONTYPE, ORIGIN,"
                + "\tQUANTITY, PURCHASEPRICE, PURCHASE_CURRENCY_ID, EXCHANGERATE, PIECEVALUE, PREVSTOCKQTY,"
                + "\tPREVAVGPURCHASEPRICE, ACTUALSTOCKQUANTITY, AVGPURCHASEPRICE, STOCKVALUE_CURRENCY_ID,"
                + "\tSYSTEMUSER_ID, TIMESTAMP, REMARK, PURCHASEORDERNUMBER, REASONCODE_ID,"
                + " STOCKTRANSACTION_ID)"
                + " values ( " + getParams(26) + " )";
    }

    /**
     * Has 25 SET placeholders followed by the ID in the WHERE clause, matching the binding order
     * createOrStore uses when storing.
     */
    private static String getSQLUpdate() {
        return ""
                + "update STOCKVALUEAVGPP set PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?,"
                + "QUALITYGRADE_ID=?, CUSTOMEROWNED = ?, CUSTOMER_LINK_ID = ?, TRANSACTIONDATE = ?,"
                + " STOCKROOM_ID = ?, TRANSACTIONTYPE = ?, ORIGIN = ?, QUANTITY = ?, PURCHASEPRICE = ?,"
                + " PURCHASE_CURRENCY_ID = ?, EXCHANGERATE = ?,"
                + " PIECEVALUE = ?, PREVSTOCKQTY = ?, PREVAVGPURCHASEPRICE = ?,"
                + " ACTUALSTOCKQUANTITY = ?, AVGPURCHASEPRICE = ?, "
                + " STOCKVALUE_CURRENCY_ID = ?,"
                + " SYSTEMUSER_ID = ?, TIMESTAMP = ?, REMARK = ?, PURCHASEORDERNUMBER = ?,"
                + " REASONCODE_ID = ?, STOCKTRANSACTION_ID = ?"
                + " where STOCKVALUEAVGPP_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from STOCKVALUEAVGPP where STOCKVALUEAVGPP_ID = ? ";
    }

    /**
     * Selects the audit columns that createOrStore writes. FOR UPDATE holds a row lock on that
     * record until the surrounding transaction commits or rolls back.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from STOCKVALUEAVGPP where STOCKVALUEAVGPP_ID = ? for update ";
    }

    /**
     * Translates a SelectionCriteria property name into the qualified column that getSQLWhere uses
     * to build a clause. Names are matched exactly and are case-sensitive. An unknown name throws
     * IllegalArgumentException instead of being skipped. The "A." prefix expects STOCKVALUEAVGPP
     * to be aliased as A, as it is in every query in this class.
     */
    @Override
    public String getDBColumnByProperty(String property) {

        if (property.equals("actualStockQuantity")) {
            return "A.ACTUALSTOCKQUANTITY";
        } else if (property.equals("avgPurchasePrice")) {
            return "A.AVGPURCHASEPRICE";
        } else if (property.equals("customerLink")) {
            return "A.CUSTOMERLINK_ID";
        } else if (property.equals("customerOwned")) {
            return "A.CUSTOMEROWNED";
        } else if (property.equals("exchangeRate")) {
            return "A.EXCHANGERATE";
        } else if (property.equals("origin")) {
            return "A.ORIGIN";
        } else if (property.equals("pieceValue")) {
            return "A.PIECEVALUE";
        } else if (property.equals("prevAvgPurchasePrice")) {
            return "A.PREVAVGPURCHASEPRICE";
        } else if (property.equals("prevStockQty")) {
            return "A.PREVSTOCKQTY";
        } else if (property.equals("productLink")) {
            return "A.PRODUCTLINK_ID";
        } else if (property.equals("purchaseCurrency")) {
            return "A.PURCHASECURRENCY_ID";
        } else if (property.equals("purchaseOrderNumber")) {
            return "A.PURCHASEORDERNUMBER";
        } else if (property.equals("purchasePrice")) {
            return "A.PURCHASEPRICE";
        } else if (property.equals("qualityGrade")) {
            return "A.QUALITYGRADE_ID";
        } else if (property.equals("quantity")) {
            return "A.QUANTITY";
        } else if (property.equals("reasonCode")) {
            return "A.REASONCODE_ID";
        } else if (property.equals("remark")) {
            return "A.REMARK";
        } else if (property.equals("sizeDefinitionLink")) {
            return "A.SIZEDEFINITONLINK_ID";
        } else if (property.equals("stockRoom")) {
            return "A.STOCKROOM_ID";
        } else if (property.equals("stockTransaction")) {
            return "A.STOCKTRANSACTION_ID";
        } else if (property.equals("stockValueCurrency")) {
            return "A.STOCKVALUECURRENCYN_ID";
        } else if (property.equals("transactionDate")) {
            return "A.TRANSACTIONDATE";
        } else if (property.equals("transactionType")) {
            return "A.TRANSACTIONTYPE";
        } else if (property.equals("svfg_product")) {
            // These two properties point at the P (PRODUCT) and PG (PRODUCTGROUP) aliases that
            // getAllStockValueAvgppGeneral declares, so criteria on product or group code are
            // meant for that query.
            return "P.CODE";
        } else if (property.equals("svfg_productgroup")) {
            return "PG.CODE";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }

    }

    /**
     * getAllStockValueAvgppGeneral
     *
     * @param stockroomID long
     * @param customerID long
     * @param purchaseNr long
     * @param sc SelectionCriteria
     * @return ArrayList
     */
    @Override
    public ArrayList getAllStockValueAvgppGeneral(long stockroomID,
            long customerID,
            long purchaseNr,
            SelectionCriteria sc) throws ServerArchipelException {
        // Builds one summary per product for the chosen stockroom or stockrooms. Each summary
        // holds the general stock quantity, a customer-filtered quantity and a value at average
        // purchase price. All three are computed live from the reservation tables for the
        // stockroom of each matching STOCKVALUEAVGPP row. The history table decides only which
        // products and stockrooms appear.
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ArrayList al = null;

        try {
            // TOTAL1 sums the non-unique quantity of each reservation. It adds the unique,
            // unique-with-modifications and non-unique STOCKQUANTITY amounts of that reservation.
            // Only stock definitions without a customer (NULL or 0) count. COALESCE turns a
            // reservation with no STOCKQUANTITY rows into 0 instead of making the whole sum NULL.
            String sqlStatement = "SELECT DISTINCT P.PRODUCT_ID , P.CODE, "
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))
                    + ", PG.CODE, "
                    + getCFsDescriptionSubSelect("P.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(getSession().getCurrentLanguage().getID()))
                    + ",(SELECT SUM(SG.QTYNONUNIQUE + "
                    + " COALESCE((SELECT SUM(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE)  "
                    + " FROM STOCKQUANTITY SQ "
                    + " WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SG.STOCKRESERVATIONPERGRADE_ID),0)) "
                    + " FROM STOCKRESERVATIONPERGRADE SG, STOCKDEFINITIONPERITEM SD "
                    + " WHERE SD.STOCKDEFINITIONPERITEM_ID = SG.STOCKDEFINITIONPERITEM_ID "
                    + "  AND SD.STOCKROOM_ID = A.STOCKROOM_ID "
                    + "  AND SD.PRODUCT_ID = P.PRODUCT_ID "
                    + "  AND nvl(SD.CUSTOMER_ID, 0) = 0 ) TOTAL1, "
                    + " (SELECT SUM(SG.QTYNONUNIQUE + "
                    + "  COALESCE((SELECT SUM(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE) "
                    + " FROM STOCKQUANTITY SQ "
                    + " WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SG.STOCKRESERVATIONPERGRADE_ID),0)) "
                    + " FROM STOCKRESERVATIONPERGRADE SG, STOCKDEFINITIONPERITEM SD "
                    + " WHERE SD.STOCKDEFINITIONPERITEM_ID = SG.STOCKDEFINITIONPERITEM_ID "
                    + " AND SD.STOCKROOM_ID = A.STOCKROOM_ID "
                    + " AND SD.PRODUCT_ID = P.PRODUCT_ID ";

            // Chooses the customer scope of TOTAL2. Example: customerID -1 and purchaseNr -1 give
            // non-customer stock only, the same as TOTAL1. customerID 42 gives the stock
            // definitions of the row's own customer. customerID 0, or a negative customerID with a
            // positive purchaseNr, adds no customer filter, so all stock counts.
            if (customerID < 0 && purchaseNr < 0) {
                sqlStatement += " AND nvl(SD.CUSTOMER_ID, 0) = 0 ";
            } else if (customerID > 0) {
                sqlStatement += " AND SD.CUSTOMER_ID = A.CUSTOMER_LINK_ID";
            }

            // VALUE1 multiplies each reservation's total quantity by F_GETAVGPURCHASEPRICE for
            // that reservation and sums the results.
            sqlStatement += "  ) TOTAL2 "
                    + ",(SELECT SUM((SG.QTYNONUNIQUE  + "
                    + " COALESCE((SELECT SUM((SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS+SQ.QTYNONUNIQUE) )  "
                    + " FROM STOCKQUANTITY SQ "
                    + " WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SG.STOCKRESERVATIONPERGRADE_ID),0)) * F_GETAVGPURCHASEPRICE(SG.STOCKRESERVATIONPERGRADE_ID)) "
                    + " FROM STOCKRESERVATIONPERGRADE SG, STOCKDEFINITIONPERITEM SD "
                    + " WHERE SD.STOCKDEFINITIONPERITEM_ID = SG.STOCKDEFINITIONPERITEM_ID "
                    + " AND SD.STOCKROOM_ID = A.STOCKROOM_ID "
                    + " AND SD.PRODUCT_ID = P.PRODUCT_ID ";

            // The same customer rule as TOTAL2 is applied, so VALUE1 values the same stock that
            // TOTAL2 counts.
            if (customerID < 0 && purchaseNr < 0) {
                sqlStatement += " AND nvl(SD.CUSTOMER_ID, 0) = 0 ";
            } else if (customerID > 0) {
                sqlStatement += " AND SD.CUSTOMER_ID = A.CUSTOMER_LINK_ID";
            }

            sqlStatement += "  ) VALUE1 "
                    + " FROM STOCKVALUEAVGPP A, PRODUCT P, PRODUCTGROUP PG "
                    + " WHERE A.PRODUCT_LINK_ID = P.PRODUCT_ID "
                    + " AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
                    + " AND (?=0 OR A.CUSTOMER_LINK_ID = ?) ";
            // A positive stockroomID selects that stockroom alone. Otherwise every stockroom
            // servicing the session's current business unit is included. The binding below takes
            // the same branch, so the placeholder count stays aligned.
            if (stockroomID > 0) {
                sqlStatement += " AND A.STOCKROOM_ID = ? ";
            } else {
                sqlStatement += " AND A.STOCKROOM_ID IN (SELECT SRSBU.STOCKROOM_ID "
                        + "FROM STOCKROOMSSERVICINGBU SRSBU "
                        + "WHERE SRSBU.BUSINESSUNIT_ID = ?) ";
            }
            if (purchaseNr > 0) {
                sqlStatement += " AND A.PURCHASEORDERNUMBER = ? ";
            }

            // A positive customer is also added as a literal. The literal creates no placeholder,
            // so the bind order below is unaffected.
            if (customerID > 0) {
                sqlStatement += " AND A.CUSTOMER_LINK_ID = " + String.valueOf(customerID);
            }

            // doBindVariables receives the next free index, so criteria variables follow the fixed
            // ones. Example: with a stockroom and a purchase number given, the fixed parameters
            // take 1..4 and the criteria start at 5.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            sqlStatement = sqlStatement.concat(" ORDER BY P.CODE ");

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The customer test is the first placeholder in the statement. The description
            // sub-selects above receive the language ID as text, so the binding starts here.
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, customerID);
            if (stockroomID > 0) {
                stmt.setLong(index++, stockroomID);
            } else {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            }

            if (purchaseNr > 0) {
                stmt.setLong(index++, purchaseNr);
            }

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            // A product can come back on several rows, for example one per stockroom. Consecutive
            // rows with the same product ID are summed into one StockValueFifoGeneral. Example:
            // product 7 with rows (10, 4, 100.0) and (5, 0, 50.0) becomes one entry with 15, 4 and
            // 150.0. Merging relies on one product's rows arriving together, which the ordering by
            // product code provides.
            long prevProdId = -1;
            StockValueFifoGeneral svfg = null;
            while (rs.next()) {
                // The list is created on the first row, so a query with no rows returns null
                // rather than an empty list.
                if (al == null) {
                    al = new ArrayList();
                }

                if (prevProdId != rs.getLong(1)) {
                    prevProdId = rs.getLong(1);
                    svfg = new StockValueFifoGeneral();
                    // The stockroom comes from the parameter. When stockroomID is 0 (all
                    // business-unit stockrooms), the summary carries stockroom 0.
                    svfg.setStockroom(new StockRoom(stockroomID));
                    svfg.setProduct(new Product(rs.getLong(1)));
                    svfg.getProduct().setCode(rs.getString(2));
                    // Descriptions are tagged with the session's current language, the same
                    // language passed to the description sub-selects in the query.
                    svfg.getProduct().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(3)));
                    ProductGroup pg = new ProductGroup();
                    pg.setCode(rs.getString(4));
                    pg.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(5)));
                    svfg.setProductgroup(pg);

                    // A NULL sum, meaning no stock matched, is read as 0 or 0.0.
                    svfg.setGeneralStockQty(rs.getLong(6));
                    svfg.setCustomerStockQty(rs.getLong(7));
                    svfg.setValue(rs.getDouble(8));
                    al.add(svfg);
                } else {
                    svfg.setGeneralStockQty(svfg.getGeneralStockQty() + rs.getLong(6));
                    svfg.setCustomerStockQty(svfg.getCustomerStockQty() + rs.getLong(7));
                    svfg.setValue(svfg.getValue() + rs.getDouble(8));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The statement is closed before the result set, and any error while closing is
            // ignored so it cannot hide the method's result.
            try {
                DbUtils.close(stmt);
                DbUtils.close(rs);
            } catch (Exception e1) {
            }
        }

        return al;
    }

    /**
     * Lists the history rows for one product, size and quality grade, newest first, with the
     * stockroom name and code joined in. Only a subset of columns is read. Links, currencies,
     * exchange rate and the previous-stock fields are left unset on the returned objects.
     */
    @Override
    public ArrayList getAllStockValueAvgppDetails(long stockRoomID,
            long productID,
            long sizeID,
            long customerID,
            long gradeID,
            boolean showEntireHistory,
            Date dateFrom,
            Date dateTo,
            SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement = "SELECT A.STOCKVALUEAVGPP_ID, A.TRANSACTIONDATE, "
                    + "A.QUANTITY, A.PURCHASEPRICE, A.ACTUALSTOCKQUANTITY, A.AVGPURCHASEPRICE, "
                    + "A.TRANSACTIONTYPE, A.ORIGIN, A.PURCHASEORDERNUMBER, A.REMARK, A.SYSTEMUSER_ID, "
                    + "A.TIMESTAMP, A.STOCKROOM_ID, S.NAME, S.CODE "
                    + " FROM STOCKVALUEAVGPP A, QUALITYGRADE QG, STOCKROOM S , PRODUCT_LINK P, SIZEDEFINITION_LINK SZ "
                    + "WHERE A.STOCKROOM_ID = S.STOCKROOM_ID "
                    + "AND A.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "
                    + "AND A.PRODUCT_LINK_ID = P.PRODUCT_LINK_ID "
                    + "AND A.SIZEDEFINITION_LINK_ID = SZ.SIZEDEFINITION_LINK_ID ";

            // A positive stockRoomID selects one stockroom. Otherwise every stockroom servicing
            // the current business unit is included.
            if (stockRoomID > 0) {
                sqlStatement += " AND A.STOCKROOM_ID = ? ";
            } else {
                sqlStatement += " AND A.STOCKROOM_ID IN (SELECT SRSBU.STOCKROOM_ID "
                        + "FROM STOCKROOMSSERVICINGBU SRSBU "
                        + "WHERE SRSBU.BUSINESSUNIT_ID = ?) ";
            }
            // The product is matched on PRODUCT_LINK.PRODUCT_ID and the size on
            // SIZEDEFINITION_LINK.SIZEDEFINITION_ID. The caller therefore passes base product and
            // size IDs, not link IDs.
            sqlStatement += "AND P.PRODUCT_ID = ? "
                    + "AND SZ.SIZEDEFINITION_ID = ? "
                    + "AND QG.QUALITYGRADE_ID = ?";

            // A positive customer is inlined as a literal. Otherwise only rows without a customer
            // (NULL or 0) are returned, so 0 and negative IDs behave the same here.
            if (customerID > 0) {
                sqlStatement += " AND A.CUSTOMER_LINK_ID = " + String.valueOf(customerID);
            } else {
                sqlStatement += " AND nvl(A.CUSTOMER_LINK_ID, 0) = 0 ";
            }

            // Without full history, only rows that left stock on hand are shown. Rows after which
            // the quantity reached 0 are hidden.
            if (!showEntireHistory) {
                sqlStatement += " AND A.ACTUALSTOCKQUANTITY > 0 ";
            }

            // The date window applies only when both bounds are given; a single bound is ignored.
            // TRUNC removes the time of day, so dateTo includes that whole day. For example, a
            // transaction at 17:30 on the dateTo day still passes.
            if (dateFrom != null && dateTo != null) {
                sqlStatement += " AND TRUNC(A.TRANSACTIONDATE) >= ? AND TRUNC(A.TRANSACTIONDATE) <= ? ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            sqlStatement = sqlStatement.concat(" ORDER BY TRANSACTIONDATE DESC, STOCKVALUEAVGPP_ID DESC");

            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in text order: stockroom or business unit, product, size,
            // grade, the two optional dates, then the criteria. The two branches differ only in
            // their first value.
            int i = 1;
            if (stockRoomID > 0) {
                stmt.setLong(i++, stockRoomID);
                stmt.setLong(i++, productID);
                stmt.setLong(i++, sizeID);
                stmt.setLong(i++, gradeID);
            } else {
                stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(i++, productID);
                stmt.setLong(i++, sizeID);
                stmt.setLong(i++, gradeID);
            }

            if (dateFrom != null && dateTo != null) {
                stmt.setDate(i++, dateFrom);
                stmt.setDate(i++, dateTo);
            }

            if (sqlWhere != null) {
                // The post-increment passes the current index, so criteria variables start right
                // after the fixed parameters.
                doBindVariables(i++, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 gave the ID, so reading starts at column 2. The last column (15) is
                // read with the plain index because nothing follows it.
                int index = 1;

                StockValueAvgpp stav = new StockValueAvgpp(id);

                index++;

                stav.setTransactionDate(rs.getTimestamp(index++));

                stav.setQuantity(rs.getLong(index++));

                stav.setPurchasePrice(rs.getDouble(index++));

                stav.setActualStockQuantity(rs.getLong(index++));

                stav.setAvgPurchasePrice(rs.getDouble(index++));

                stav.setTransactionType(rs.getInt(index++));

                stav.setOrigin(rs.getInt(index++));

                long purchaseNr;
                purchaseNr = rs.getLong(index++);
                if (rs.wasNull()) {
                    stav.setPurchaseOrderNumber(null);
                } else {
                    stav.setPurchaseOrderNumber(purchaseNr);
                }

                stav.setRemark(rs.getString(index++));

                stav.setSystemUserID(rs.getLong(index++));

                stav.setTimestamp(rs.getTimestamp(index++));

                stav.setStockRoom(new StockRoom(rs.getLong(index++)));

                stav.getStockRoom().setName(rs.getString(index++));

                stav.getStockRoom().setCode(rs.getString(index));

                // The joined name and code are copied onto flat fields of the row, in addition to
                // the StockRoom object.
                stav.setStockRoomName(stav.getStockRoom().getName());

                stav.setStockRoomCode(stav.getStockRoom().getCode());

                al.add(stav);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the live stock quantity and value for one product, size, grade and customer as a
     * two-element list: a Long quantity, then a Double value. An aggregate without GROUP BY always
     * yields one row, so the list normally has two elements. When no stock matches, both sums are
     * NULL and read as 0 and 0.0.
     */
    @Override
    public ArrayList getActualStockValueAvgpp(long stockRoomID,
            long productID,
            long sizeID,
            long qualityID,
            long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        // These defaults apply when the business-unit settings cannot be read.
        int invDecimals = 2;
        boolean storeNonUnique = false;

        try {
            // The rounding precision comes from the invoice decimals of the default currency of
            // the country of the current business unit's plant. genericLoad fills the country
            // before its currency is read. Any exception on this path, including one from reading
            // the setting, resets invDecimals to 2 and leaves storeNonUnique false.
            try {
                Country country = getSession().
                        getCurrentBusinessUnit().getPlant().getCountry();
                genericLoad(country);
                invDecimals = country.getDefaultCurrency().getInvoiceAmountDecimals();
                storeNonUnique = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
            } catch (Exception ex) {
                invDecimals = 2;
            }
            // Column 1 is the full quantity. Column 2 values only the non-unique quantity, with
            // the price rounded to invDecimals. Column 3 values only the STOCKQUANTITY amounts,
            // with the price unrounded. Example: with 2 decimals, 4 non-unique pieces at 12.345
            // round to 12.35 and add 49.40 to column 2. invDecimals is inlined as a literal, not
            // bound.
            String sqlStatement = "SELECT SUM(SG.QTYNONUNIQUE) +  SUM(COALESCE((SELECT "
                    + "SUM(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE)   FROM STOCKQUANTITY SQ  "
                    + "WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SG.STOCKRESERVATIONPERGRADE_ID),0)) TOTAL1,   "
                    + "SUM(SG.QTYNONUNIQUE * "
                    + "ROUND(F_GETAVGPURCHASEPRICE(SG.STOCKRESERVATIONPERGRADE_ID),"
                    + invDecimals + ")), "
                    + " SUM(COALESCE((SELECT SUM((SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS+SQ.QTYNONUNIQUE) "
                    + "* F_GETAVGPURCHASEPRICE(SG.STOCKRESERVATIONPERGRADE_ID))  "
                    + " FROM STOCKQUANTITY SQ "
                    + " WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SG.STOCKRESERVATIONPERGRADE_ID),0)) "
                    + " FROM STOCKRESERVATIONPERGRADE SG, STOCKDEFINITIONPERITEM SD "
                    + "  WHERE SD.STOCKDEFINITIONPERITEM_ID = SG.STOCKDEFINITIONPERITEM_ID ";

            if (stockRoomID > 0) {
                sqlStatement += " AND SD.STOCKROOM_ID = ? ";
            } else {
                sqlStatement += " AND SD.STOCKROOM_ID IN (SELECT SRSBU.STOCKROOM_ID "
                        + "FROM STOCKROOMSSERVICINGBU SRSBU "
                        + "WHERE SRSBU.BUSINESSUNIT_ID = ?) ";
            }

            // The last two placeholders are the customer test: binding 0 matches every customer.
            sqlStatement += "  AND SD.PRODUCT_ID = ? "
                    + "  AND SD.SIZEDEFINITION_ID = ? "
                    + "  AND SG.QUALITYGRADE_ID = ? "
                    + "  AND (? =0 OR SD.CUSTOMER_ID = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            if (stockRoomID > 0) {
                stmt.setLong(index++, stockRoomID);
            } else {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            }
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            stmt.setLong(index++, qualityID);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                al.add(rs.getLong(1));
                // The setting chooses which value column is returned. False returns column 2
                // (non-unique stock) and true returns column 3 (STOCKQUANTITY stock). The quantity
                // in column 1 always covers both parts.
                if (!storeNonUnique) {
                    al.add(rs.getDouble(2));
                } else {
                    al.add(rs.getDouble(3));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;

    }

    /**
     * Totals live stock for one product across every stockroom managed by the current business
     * unit. It can be limited by customer type and by inclusive size and grade code ranges. The
     * result is a Long quantity followed by a Double value, where the value adds both stock parts
     * at unrounded average prices.
     */
    @Override
    public ArrayList getAllStockroomsStockValueAvgpp(long productID,
            long customerID,
            int stockType,
            boolean allSizes,
            boolean allGrades,
            String minSize,
            String maxSize,
            String minGrade,
            String maxGrade) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "SELECT SUM(SG.QTYNONUNIQUE) +  SUM(COALESCE((SELECT "
                    + "SUM(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE)   FROM STOCKQUANTITY SQ  "
                    + "WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SG.STOCKRESERVATIONPERGRADE_ID),0)) TOTAL1,   "
                    + "SUM(SG.QTYNONUNIQUE * "
                    + "F_GETAVGPURCHASEPRICE(SG.STOCKRESERVATIONPERGRADE_ID))"
                    + " +  SUM(COALESCE((SELECT SUM((SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS+SQ.QTYNONUNIQUE) "
                    + "* F_GETAVGPURCHASEPRICE(SG.STOCKRESERVATIONPERGRADE_ID))  "
                    + " FROM STOCKQUANTITY SQ "
                    + " WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SG.STOCKRESERVATIONPERGRADE_ID),0))  "
                    + "FROM STOCKRESERVATIONPERGRADE SG, STOCKDEFINITIONPERITEM SD, QUALITYGRADE QG,SIZEDEFINITION_LINK SZ "
                    + "  WHERE SD.STOCKDEFINITIONPERITEM_ID = SG.STOCKDEFINITIONPERITEM_ID  "
                    + " AND SD.STOCKROOM_ID IN (SELECT S.STOCKROOM_ID FROM STOCKROOM S WHERE S.MANAGEDBYBU_ID = ?) "
                    + "  AND SD.PRODUCT_ID = ? "
                    + " AND SD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID "
                    + " AND SG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID ";

            // stockType 1 keeps stock without a customer. stockType 2 applies the customer test,
            // where customerID 0 means any customer. Any other stockType adds no customer
            // restriction.
            if (stockType == 1) {
                sqlStatement += "  AND nvl(SD.CUSTOMER_ID, 0) = 0 ";
            } else if (stockType == 2) {
                sqlStatement += "  AND (? =0 OR SD.CUSTOMER_ID = ?) ";
            }
            // Code ranges compare strings, so the order is lexical. Example: for sizes S, M, L and
            // XL, the range "L".."S" includes L, M and S but excludes XL, because "XL" sorts after
            // "S".
            if (!allSizes) {
                sqlStatement += " AND SZ.CODE>=? and SZ.CODE<=? ";
            }

            if (!allGrades) {
                sqlStatement += " AND QG.CODE>=? and QG.CODE<=? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // Binding follows the text order: business unit, product, the two customer values for
            // stockType 2, then the size range and the grade range, each only when added.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, productID);
            if (stockType == 2) {
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, customerID);
            }
            if (!allSizes) {
                stmt.setString(index++, minSize);
                stmt.setString(index++, maxSize);
            }

            if (!allGrades) {
                stmt.setString(index++, minGrade);
                stmt.setString(index++, maxGrade);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                al.add(rs.getLong(1));
                al.add(rs.getDouble(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Sets a new average purchase price for every size, grade and customer combination of a
     * product that has stock in stockrooms managed by the current business unit. It writes one new
     * history row per combination. It returns a report list: the product description first, then
     * one "sizeCode|gradeCode|previousAvg" line for each row written.
     */
    @Override
    public ArrayList updateAvgPrices(boolean allSizes,
            boolean allGrades,
            long productID,
            String minSize,
            String maxSize,
            String minGrade,
            String maxGrade,
            int stockType,
            long customerID,
            double newAvgPrice,
            Currency currency,
            String remark,
            long reasonCodeID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList aa = new ArrayList();
        try {
            // If no stockroom qualifies, the new rows are posted with stockroom 0.
            long stockroomID = 0;
            // Picks a stockroom managed by the current business unit whose servicing entry for
            // that unit has the lowest priority among all of the unit's servicing entries. If that
            // lowest entry belongs to a stockroom the unit does not manage, no row comes back.
            // When several stockrooms tie, the first row returned is used.
            String sqlStockroomID = "SELECT SR.STOCKROOM_ID, SR.CODE, SR.NAME "
                    + "FROM STOCKROOM SR, STOCKROOMSSERVICINGBU SBU "
                    + "WHERE SBU.STOCKROOM_ID = SR.STOCKROOM_ID "
                    + "AND SBU.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID "
                    + "AND SR.MANAGEDBYBU_ID = ? "
                    + "AND SBU.PRIORITY = (SELECT MIN(SBU2.PRIORITY) "
                    + "                    FROM STOCKROOMSSERVICINGBU SBU2 "
                    + "                    WHERE SBU2.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID)";

            stmt = con.prepareStatement(sqlStockroomID);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                stockroomID = rs.getLong(1);
            }

            // The result set and statement are closed here before the variables are reused,
            // because the finally block closes only the last pair.
            rs.close();
            stmt.close();

            String productDesc = "";

            // The statement has two placeholders: the language ID used by the description
            // sub-select comes first, then the product ID. The binding below follows that order.
            String sqlProductDesc = "SELECT  " + PersistenceDelegate.getCFsDescriptionSubSelect("product.PRODUCT_ID", "PRODUCT")
                    + " FROM PRODUCT WHERE PRODUCT_ID = ? ";
            stmt = con.prepareStatement(sqlProductDesc);

            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, productID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                productDesc = rs.getString(1);
            }

            rs.close();
            stmt.close();

            // T1 holds, for the product, the latest history row per size link, grade,
            // customer-owned flag and customer, with NULL and 0 customers treated as equal.
            // "Latest" means the highest row ID, not the latest transaction date.
            String sqlT1 = "SELECT  A.STOCKVALUEAVGPP_ID,A.ACTUALSTOCKQUANTITY,A.AVGPURCHASEPRICE,"
                    + "A.QUALITYGRADE_ID,A.SIZEDEFINITION_LINK_ID,A.CUSTOMEROWNED,A.CUSTOMER_LINK_ID "
                    + "\tFROM STOCKVALUEAVGPP A WHERE "
                    + "\tA.PRODUCT_LINK_ID = ? ";
            // The customer filter is inlined, so stockType 2 adds no placeholder. Any stockType
            // other than 1 or 2 adds no filter.
            if (stockType == 1) {
                sqlT1 += " AND nvl(A.CUSTOMER_LINK_ID, 0) = 0 ";
            } else if (stockType == 2) {
                sqlT1 += " AND A.CUSTOMER_LINK_ID = " + String.valueOf(customerID);
            }

            sqlT1 += " AND A.STOCKVALUEAVGPP_ID = "
                    + "(SELECT MAX(B.STOCKVALUEAVGPP_ID) FROM STOCKVALUEAVGPP B WHERE B.PRODUCT_LINK_ID = A.PRODUCT_LINK_ID AND "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tB.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_LINK_ID AND "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tB.QUALITYGRADE_ID = A.QUALITYGRADE_ID AND "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tB.CUSTOMEROWNED = A.CUSTOMEROWNED AND "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tNVL(B.CUSTOMER_LINK_ID,0) = NVL(A.CUSTOMER_LINK_ID,0) )";

            // T2 holds the distinct grade, size, ownership and customer combinations that have a
            // reservation in a stockroom managed by the business unit. The size and grade codes
            // are carried along for the range filters and the report lines.
            String sqlT2 = "SELECT DISTINCT SRG.QUALITYGRADE_ID,QG.CODE AS QC,SDI.SIZEDEFINITION_ID ,SDI.CUSTOMEROWNED,SDI.CUSTOMER_ID,SZ.CODE AS SC "
                    + " FROM STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI,QUALITYGRADE QG,SIZEDEFINITION_LINK SZ,STOCKROOM SR "
                    + " WHERE SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
                    + " AND SDI.STOCKROOM_ID = SR.STOCKROOM_ID "
                    + " AND SR.MANAGEDBYBU_ID = ? "
                    + " AND SDI.PRODUCT_ID = ? ";
            if (stockType == 1) {
                sqlT2 += " AND nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            } else if (stockType == 2) {
                sqlT2 += " AND SDI.CUSTOMER_ID = " + String.valueOf(customerID);
            }

            sqlT2 += " AND SDI.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID "
                    + " AND SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID ";

            if (!allSizes) {
                sqlT2 += " AND SZ.CODE>=? and SZ.CODE<=? ";
            }
            if (!allGrades) {
                sqlT2 += " AND QG.CODE>=? and QG.CODE<=? ";
            }

            // The right outer join keeps every T2 combination. A combination with no history has
            // NULL T1 columns, which are read below as a previous quantity of 0 and a previous
            // price of 0.0. Matching treats a NULL customer like 0.
            String sqlStatement = "SELECT T2.SIZEDEFINITION_ID,T2.QUALITYGRADE_ID,T2.SC,T2.QC,T2.CUSTOMEROWNED,"
                    + "  T1.ACTUALSTOCKQUANTITY,T1.AVGPURCHASEPRICE,T2.CUSTOMER_ID FROM  (" + sqlT1 + ") T1 RIGHT OUTER JOIN "
                    + " (" + sqlT2 + ") T2 "
                    + " ON (T1.QUALITYGRADE_ID = T2.QUALITYGRADE_ID "
                    + " AND T1.SIZEDEFINITION_LINK_ID =T2.SIZEDEFINITION_ID "
                    + " AND T1.CUSTOMEROWNED = T2.CUSTOMEROWNED "
                    + " AND NVL(T1.CUSTOMER_LINK_ID,0) = NVL(T2.CUSTOMER_ID,0)) ";
            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in text order: the T1 product first, then the T2 business
            // unit and product, then the optional size range and the optional grade range.
            int index = 1;

            stmt.setLong(index++, productID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, productID);
            if (!allSizes) {
                stmt.setString(index++, minSize);
                stmt.setString(index++, maxSize);
            }
            if (!allGrades) {
                stmt.setString(index++, minGrade);
                stmt.setString(index++, maxGrade);
            }

            rs = stmt.executeQuery();
            String line = productDesc;
            aa.add(line);
            long custId = 0;
            while (rs.next()) {
                StockValueAvgpp sta = new StockValueAvgpp();
                sta.setProductLink(new ProductLink(productID));
                sta.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(1)));
                sta.setQualityGrade(new QualityGrade(rs.getLong(2)));
                sta.setCustomerOwned("Y".equals(rs.getString(5)));
                custId = rs.getLong(8);
                if (rs.wasNull()) {
                    sta.setCustomerLink(null);
                } else {
                    sta.setCustomerLink(new CustomerLink(custId));
                }

                // Each new row records a price revaluation without any quantity movement. The
                // quantity is 0, the exchange rate is 1, and both purchase price and piece value
                // equal the new price. The row is stored with the fixed transaction type 3 and
                // origin 9.
                sta.setTransactionType(3);
                sta.setTransactionDate(new Timestamp(System.currentTimeMillis()));
                sta.setOrigin(9);
                // Every row is posted to the single stockroom chosen above, even though the stock
                // it covers may sit in several stockrooms.
                sta.setStockRoom(new StockRoom(stockroomID));
                sta.setQuantity(0);
                sta.setPurchasePrice(newAvgPrice);
                sta.setPurchaseCurrency(currency);
                sta.setExchangeRate(1);
                sta.setPieceValue(newAvgPrice);
                // The previous values come from the latest history row, or 0 and 0.0 when there is
                // none. The resulting quantity is recomputed live for this size and grade.
                sta.setPrevStockQty(rs.getLong(6));
                sta.setPrevAvgPurchasePrice(rs.getDouble(7));
                // This runs a separate statement on the same connection while the current result
                // set is still open.
                long actualQty = getStockActualQty(productID, customerID, stockType, rs.getLong(1), rs.getLong(2));
                sta.setActualStockQuantity(actualQty);
                sta.setAvgPurchasePrice(newAvgPrice);
                sta.setStockValueCurrency(currency);
                sta.setRemark(remark);
                sta.setReasonCode(new ReasonCode(reasonCodeID));
                sta.setSystemUserID(getSession().getSysUserProfile().getID());
                sta.setTimestamp(new Timestamp(System.currentTimeMillis()));
                // Example report line: size "M", grade "A" and a previous average of 12.5 give
                // "M|A|12.5". With no history, the price prints as 0.0.
                line = rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getDouble(7);
                // Each row is created before the next result row is read. An exception partway
                // through therefore leaves the earlier rows already inserted in the current
                // transaction.
                create(sta);
                aa.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return aa;
    }

    /**
     * Returns the live quantity of one product, size and grade across every stockroom managed by
     * the current business unit, or 0 when nothing matches.
     */
    private long getStockActualQty(long productID,
            long customerID,
            int stockType,
            long sizeID,
            long gradeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long qty = 0;
        try {
            String sqlStatement = "SELECT SUM(SG.QTYNONUNIQUE) +  SUM(COALESCE((SELECT SUM(SQ.QTYUNIQUE "
                    + "+ SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE) "
                    + "  FROM STOCKQUANTITY SQ  WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SG.STOCKRESERVATIONPERGRADE_ID),0)) "
                    + "TOTAL1  FROM STOCKRESERVATIONPERGRADE SG, STOCKDEFINITIONPERITEM SD   WHERE "
                    + "SD.STOCKDEFINITIONPERITEM_ID = SG.STOCKDEFINITIONPERITEM_ID   AND SD.STOCKROOM_ID IN (SELECT S.STOCKROOM_ID "
                    + "FROM STOCKROOM S WHERE S.MANAGEDBYBU_ID = ?)   AND SD.PRODUCT_ID = ?  AND SD.SIZEDEFINITION_ID = ?  AND "
                    + "SG.QUALITYGRADE_ID = ? ";

            // stockType 1 matches only a NULL customer; unlike the nvl(…, 0) tests in the other
            // queries, a stored 0 does not match here. stockType 2 applies the customer test,
            // where 0 means any customer.
            if (stockType == 1) {
                sqlStatement += "  AND SD.CUSTOMER_ID IS NULL ";
            } else if (stockType == 2) {
                sqlStatement += "  AND (? =0 OR SD.CUSTOMER_ID = ?) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            stmt.setLong(index++, gradeID);
            // the customer placeholders follow size and grade in the statement
            if (stockType == 2) {
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, customerID);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                // The sum is read with getInt and widened to long. A NULL sum, meaning no matching
                // stock, becomes 0.
                qty = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return qty;
    }
}
