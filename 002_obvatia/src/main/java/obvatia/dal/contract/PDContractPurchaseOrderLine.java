/*
 * Maps ContractPurchaseOrderLine objects to and from rows of the CONTRACTPURCHASEORDERLINE table
 * through JDBC, on the connection obtained from Transaction. Inserts and updates share one binder,
 * createOrStore, which fills the 15 columns in the same order as the insert and update SQL built
 * by the static helpers. The constructor hands those SQL strings to the PDPOChild base and to its
 * CREATE, STORE, REMOVE and LOAD fields. Reads come in three shapes: loadInfo fills one existing
 * object from its full row, loadAll builds the lines of one purchase order with codes, names and
 * language-specific descriptions from subselects, and the combo query returns only IDs and line
 * numbers, optionally filtered by size. Correctness rests on keeping the column order of each SQL
 * string in step with its bind and read order.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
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

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean holding the persistence logic for contract purchase order lines; it is a
 * PDPOChild, so the parent order's ID is passed through the base class's create and store hooks,
 * although this class takes the parent from the line itself.
 */
@Repository
final public class PDContractPurchaseOrderLine extends PDPOChild<ContractPurchaseOrderLine> implements IPDContractPurchaseOrderLine {

    /**
     * Used by loadInfo to load a full Customer for a non-null CUSTOMER_LINK_ID instead of an
     * ID-only stub.
     */
    private IPDCustomer pdCustomer;
    /**
     * Supplies the special size ID that getAllContractPurchaseOrderLinesForCombo accepts alongside
     * any requested size.
     */
    private IPDSizeDefinition pdSizeDefinition;
    /**
     * Used by loadInfo to load a minimal Product for a non-null PRODUCT_LINK_ID.
     */
    private IPDProduct pdProduct;

    /**
     * Constructor for the PDContractPurchaseOrderLine object
     */
    public PDContractPurchaseOrderLine() {
        // The same three SQL strings are given to the base class and to the fields below, so both
        // paths run identical statements.
        super(PDContractPurchaseOrderLine.getSQLInsert(),
                PDContractPurchaseOrderLine.getSQLUpdate(),
                PDContractPurchaseOrderLine.getSQLDelete());
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        // LOAD has no constructor parameter in the base class and is set only here; loadInfo
        // depends on it.
        LOAD = getSQLSelectOneRecord();
    }

    /**
     * Fills the given object in place from its row, using the ID already set on it; the object is
     * both input and output.
     */
    public void loadInfo(ContractPurchaseOrderLine po) throws ServerArchipelException {
        ContractPurchaseOrderLine contractPurchaseOrderLine = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        try {

            // LOAD selects the 15 columns of getSQLSelectOneRecord, so the reads below must follow
            // that order.
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, contractPurchaseOrderLine.getID());

            rs = stmt.executeQuery();

            // A missing row is reported as an SQLException carrying NO_DATA_FOUND, which the catch
            // block passes to ExceptionHandlerServer.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the primary key, already known from the object, so reading starts at
            // column 2.
            index = 2;

            //ContractPurchaseOrder
            long contractPurchaseOrderID = rs.getLong(index++);
            // getLong returns 0 for SQL NULL, so wasNull is what tells a missing link from an ID
            // of 0; each nullable link below uses the same check.
            if (rs.wasNull()) {
                contractPurchaseOrderLine.setContractPurchaseOrder(null);
            } else {
                contractPurchaseOrderLine.setContractPurchaseOrder(new ContractPurchaseOrder(contractPurchaseOrderID));
            }

            //lineNumber
            contractPurchaseOrderLine.setLineNumber(rs.getInt(index++));

            //customer link
            long customerID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractPurchaseOrderLine.setCustomer(null);
            } else {
                // Customer and product are loaded through their own persistence objects, while
                // order, size definition, finishing method and wearer are set as ID-only stubs.
                Customer cust = pdCustomer.getCustomerInfoMasterAcc(customerID);
                contractPurchaseOrderLine.setCustomer(cust);
            }

            //product link
            long productID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractPurchaseOrderLine.setProduct(null);
            } else {
                Product product = pdProduct.getProductMinimalInfo(productID);
                contractPurchaseOrderLine.setProduct(product);
            }

            //sizedefinition link
            long sizeDefinitionID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractPurchaseOrderLine.setSizeDefinition(null);
            } else {
                contractPurchaseOrderLine.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }

            //finishingMethod
            long finishingMethodID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractPurchaseOrderLine.setFinishingMethod(null);
            } else {
                contractPurchaseOrderLine.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }

            //wearer link
            long wearerID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractPurchaseOrderLine.setWearer(null);
            } else {
                contractPurchaseOrderLine.setWearer(new Wearer(wearerID));
            }

            //quantity
            contractPurchaseOrderLine.setQuantity(rs.getInt(index++));
            //price
            contractPurchaseOrderLine.setPrice(rs.getDouble(index++));
            //systemuser id
            contractPurchaseOrderLine.setSystemUserID(rs.getLong(index++));
            //timestamp
            contractPurchaseOrderLine.setTimestamp(rs.getTimestamp(index++));
            //serviceType
            contractPurchaseOrderLine.setServiceType(rs.getInt(index++));
            //invoicedAmount
            contractPurchaseOrderLine.setInvoicedAmount(rs.getDouble(index++));
            //cancelled
            contractPurchaseOrderLine.setCancelled("Y".equals(rs.getString(index++)));
        } catch (Exception e) {
            // Any failure, including a lookup error from the customer or product persistence
            // objects, goes to the server exception handler; the object may already be partly
            // filled by then.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement on every path; the connection belongs to
            // Transaction and stays open.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The parentID argument is ignored: the parent order ID is read from the line's own
     * ContractPurchaseOrder when binding.
     */
    @Override
    protected long create(PreparedStatement stmt, long parentID, ContractPurchaseOrderLine po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Binds all 15 columns and, for an update, the key in the 16th parameter, then executes; the
     * statement must be prepared from getSQLInsert when createOperation is true and from
     * getSQLUpdate otherwise. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        ContractPurchaseOrderLine contractPurchaseOrderLine = (ContractPurchaseOrderLine) po;
        if (createOperation) {
            try {
                // The new key comes from getTableNextID for this table; any failure there is
                // rethrown as an SQLException with a localised message, dropping the original
                // cause.
                id = getTableNextID(Transaction.getConnection(), "CONTRACTPURCHASEORDERLINE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The generated ID is written back to the object before binding, so the caller sees it
            // even if the insert later fails.
            contractPurchaseOrderLine.setID(id);
        }

        // For an update this also rewrites the key column with the object's current ID.
        stmt.setLong(index++, contractPurchaseOrderLine.getID());

        // Each nullable link is bound as NUMERIC NULL when absent, so the index still advances by
        // one and later columns stay aligned.
        if (contractPurchaseOrderLine.getContractPurchaseOrder() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractPurchaseOrderLine.getContractPurchaseOrder().getID());
        }
        stmt.setInt(index++, contractPurchaseOrderLine.getLineNumber());

        if (contractPurchaseOrderLine.getCustomer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractPurchaseOrderLine.getCustomer().getID());
        }

        if (contractPurchaseOrderLine.getProduct() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractPurchaseOrderLine.getProduct().getID());
        }

        if (contractPurchaseOrderLine.getSizeDefinition() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractPurchaseOrderLine.getSizeDefinition().getID());
        }

        if (contractPurchaseOrderLine.getFinishingMethod() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractPurchaseOrderLine.getFinishingMethod().getID());
        }

        if (contractPurchaseOrderLine.getWearer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractPurchaseOrderLine.getWearer().getID());
        }

        stmt.setInt(index++, contractPurchaseOrderLine.getQuantity());
        stmt.setDouble(index++, contractPurchaseOrderLine.getPrice());
        // SYSTEMUSER_ID comes from the caller's sysUserID argument, not from the object's own
        // systemUserID.
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is always the server's current time on every insert and update; the timestamp
        // held on the object is never written.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, contractPurchaseOrderLine.getServiceType());
        stmt.setDouble(index++, contractPurchaseOrderLine.getInvoicedAmount());
        // Stored as the single character Y or N; loadInfo reads anything other than Y, including
        // NULL, as not cancelled.
        stmt.setString(index++, contractPurchaseOrderLine.isCancelled() ? "Y" : "N");

        if (!createOperation) {
            // Parameter 16 is the WHERE key of the update; the insert has only 15 placeholders, so
            // it is bound only when storing.
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // Only an update checks the row count: updating an ID that no longer exists raises
        // NO_DATA_FOUND, while an insert's count is not checked.
        if (!createOperation) {
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        return id;
    }


    /**
     * Public entry point for inserting a line without going through the parent-ID hook; behaves
     * the same as the protected create.
     */
    public long create(PreparedStatement stmt, ContractPurchaseOrderLine po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Both store overloads send createOperation false, so the statement must be the update and the
     * object must already have an ID.
     */
    @Override
    public void store(PreparedStatement stmt, ContractPurchaseOrderLine po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, ContractPurchaseOrderLine po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Fifteen columns with the primary key first; loadInfo binds the key and reads columns 2 to 15
     * in this order.
     */
    private static String getSQLSelectOneRecord() {
        return " select CONTRACTPURCHASEORDERLINE_ID, " +
                "CONTRACTPURCHASEORDER_ID, " +
                "LINENUMBER, " +
                "CUSTOMER_LINK_ID, " +
                "PRODUCT_LINK_ID, " +
                "SIZEDEFINITION_LINK_ID, " +
                "FINISHINGMETHOD_ID, " +	
                "WEARER_ID, " +
                "QUANTITY, " +
                "PRICE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP, " +
                "SERVICETYPE, " +
                "INVOICEDAMOUNT, " +
                "CANCELLED " +
                " from CONTRACTPURCHASEORDERLINE " +
                " where CONTRACTPURCHASEORDERLINE_ID = ? ";
    }

    /**
     * Column order here is the bind order of createOrStore; getParams(15) supplies the placeholder
     * list for these 15 columns.
     */
    private static String getSQLInsert() {
        return " insert into CONTRACTPURCHASEORDERLINE " +
                " (CONTRACTPURCHASEORDERLINE_ID, " +
                "CONTRACTPURCHASEORDER_ID, " +
                "LINENUMBER, " +
                "CUSTOMER_LINK_ID, " +
                "PRODUCT_LINK_ID, " +
                "SIZEDEFINITION_LINK_ID, " +
                "FINISHINGMETHOD_ID, " +
                "WEARER_ID, " +
                "QUANTITY, " +
                "PRICE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP, " +
                "SERVICETYPE, " +
                "INVOICEDAMOUNT, " +
                "CANCELLED )" +
                " values ( " +
                getParams(15) +
                " )";
    }

    /**
     * Same 15 columns in the same order as the insert, followed by the key condition as parameter
     * 16, so createOrStore can bind both with one sequence.
     */
    private static String getSQLUpdate() {
        return " update CONTRACTPURCHASEORDERLINE " +
                " set " +
                " CONTRACTPURCHASEORDERLINE_ID = ?, " +
                "CONTRACTPURCHASEORDER_ID = ?, " +
                "LINENUMBER = ?, " +
                "CUSTOMER_LINK_ID = ?, " +
                "PRODUCT_LINK_ID = ?, " +
                "SIZEDEFINITION_LINK_ID = ?, " +
                "FINISHINGMETHOD_ID = ?, " +
                "WEARER_ID = ?, " +
                "QUANTITY = ?, " +
                "PRICE = ?, " +
                "SYSTEMUSER_ID = ?, " +
                "TIMESTAMP = ?, " +
                "SERVICETYPE = ?, " +
                "INVOICEDAMOUNT = ?, " +
                "CANCELLED = ? " +
                " where CONTRACTPURCHASEORDERLINE_ID = ? ";
    }

    /**
     * Deletes a single line by its primary key; nothing here removes rows that refer to it.
     */
    private static String getSQLDelete() {
        return " delete from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ? ";
    }

    /**
     * Lists only the first twelve columns, without SERVICETYPE, INVOICEDAMOUNT and CANCELLED; the
     * always-true where 0=0 lets further conditions be appended with AND.
     */
    private static String getSQLSelectAll() {
        return "select CONTRACTPURCHASEORDERLINE_ID, " +
                "CONTRACTPURCHASEORDER_ID, " +
                "LINENUMBER, " +
                "CUSTOMER_LINK_ID, " +
                "PRODUCT_LINK_ID, " +
                "SIZEDEFINITION_LINK_ID, " +
                "FINISHINGMETHOD_ID, " +
                "WEARER_ID, " +
                "QUANTITY, " +
                "PRICE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                "from CONTRACTPURCHASEORDERLINE " +
                "where 0=0";
    }

    /**
     * Always returns null, giving the base class no object-specific error text.
     */
    protected String getErrorMessage(PersistentObject po) {
        return null;
    }

    /**
     * Requires the line's ContractPurchaseOrder to be set; a null order raises
     * NullPointerException here.
     */
    protected long getParentID(PersistentObject po) {
        ContractPurchaseOrderLine cpol = (ContractPurchaseOrderLine) po;
        return cpol.getContractPurchaseOrder().getID();
    }

    /**
     * Load all objects from database.
     */
    public ArrayList loadAll(long parentID) throws ServerArchipelException {

        // Each of the three getCFsDescriptionSubSelect fragments receives "?" as its parameter, so
        // the statement has four placeholders: three language IDs in the order product, size
        // definition, finishing method, then the order ID. The reads below take exactly one column
        // from each fragment.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList objectList = new ArrayList();
        try {
            int idx = 0;
            final String strSelect = new StringBuilder("SELECT CPOL.CONTRACTPURCHASEORDERLINE_ID,\n")
                    .append("       CPOL.CONTRACTPURCHASEORDER_ID,\n")
                    .append("       CPOL.LINENUMBER,\n")
                    .append("       CPOL.CUSTOMER_LINK_ID,\n")
                    .append("       (SELECT CL.CUSTOMERNUMBER\n")
                    .append("          FROM CUSTOMER_LINK CL\n")
                    .append("         WHERE CL.CUSTOMER_LINK_ID = CPOL.CUSTOMER_LINK_ID),\n")
                    .append("       (SELECT CL.NAME\n")
                    .append("          FROM CUSTOMER_LINK CL\n")
                    .append("         WHERE CL.CUSTOMER_LINK_ID = CPOL.CUSTOMER_LINK_ID),\n")
                    .append("       PRODUCT_LINK_ID,\n")
                    .append("       (SELECT PL.CODE\n")
                    .append("          FROM PRODUCT_LINK PL\n")
                    .append("         WHERE PL.PRODUCT_LINK_ID = CPOL.PRODUCT_LINK_ID),\n")
                    .append(getCFsDescriptionSubSelect("CPOL.PRODUCT_LINK_ID", "PRODUCT_LINK",
                            "?")).append("      , SIZEDEFINITION_LINK_ID,\n")
                    .append("       (SELECT SDL.CODE\n")
                    .append("          FROM SIZEDEFINITION_LINK SDL\n")
                    .append("         WHERE SDL.SIZEDEFINITION_LINK_ID = CPOL.SIZEDEFINITION_LINK_ID),\n")
                    .append(getCFsDescriptionSubSelect("CPOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK",
                            "?")).append("      ,  FINISHINGMETHOD_ID,\n")
                    .append("       (SELECT FM.CODE\n")
                    .append("          FROM FINISHINGMETHOD FM\n")
                    .append("         WHERE FM.FINISHINGMETHOD_ID = CPOL.FINISHINGMETHOD_ID),\n")
                    .append(getCFsDescriptionSubSelect("CPOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                            "?")).append("       , CPOL.WEARER_ID,\n")
                    .append("       (SELECT W.WEARERNUMBER\n")
                    .append("          FROM WEARER W\n")
                    .append("         WHERE W.WEARER_ID = CPOL.WEARER_ID),\n")
                    .append("       (SELECT W.FULLNAME FROM WEARER W WHERE W.WEARER_ID = CPOL.WEARER_ID),\n")
                    .append("       CPOL.QUANTITY,\n")
                    .append("       CPOL.PRICE,\n")
                    .append("       CPOL.SYSTEMUSER_ID,\n")
                    .append("       CPOL.TIMESTAMP\n")
                    .append("  FROM CONTRACTPURCHASEORDERLINE CPOL\n")
                    .append(" WHERE CONTRACTPURCHASEORDER_ID = ? \n")
                    .toString();
            stmtLoadAll = con.prepareStatement(strSelect);
            idx = 1;
            // The same current session language is bound to all three description subselects, so
            // every description comes back in one language.
            stmtLoadAll.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(idx++, parentID);
            rs = stmtLoadAll.executeQuery();
            // Result columns per row are 22: key, order, line number, then four links with two
            // lookup columns each, wearer with two, then quantity, price, system user and
            // timestamp.
            while (rs.next()) {
                idx = 1;
                long id = rs.getLong(idx++);
                ContractPurchaseOrderLine contractPurchaseOrderLine = new ContractPurchaseOrderLine(id);

                //ContractPurchaseOrder
                long poId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    contractPurchaseOrderLine.setContractPurchaseOrder(null);
                } else {
                    contractPurchaseOrderLine.setContractPurchaseOrder(new ContractPurchaseOrder(poId));
                }

                //lineNumber
                contractPurchaseOrderLine.setLineNumber(rs.getInt(idx++));

                //customer link
                long customerId = rs.getLong(idx++);
                // When a link is NULL its two lookup columns are skipped so later reads stay
                // aligned; for example a NULL customer at column 4 moves idx from 5 to 7, where
                // PRODUCT_LINK_ID is read.
                if (rs.wasNull()) {
                    contractPurchaseOrderLine.setCustomer(null);
                    idx++;
                    idx++;
                } else {
                    // Unlike loadInfo, the customer is built here directly from the ID, number and
                    // name in the row, without calling pdCustomer.
                    contractPurchaseOrderLine.setCustomer(new Customer(customerId));
                    contractPurchaseOrderLine.getCustomer().setNumber(rs.getLong(idx++));
                    contractPurchaseOrderLine.getCustomer().setName(rs.getString(idx++));
                }

                //product link
                long productId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    contractPurchaseOrderLine.setProduct(null);
                    idx++;
                    idx++;
                } else {
                    contractPurchaseOrderLine.setProduct(new Product(productId));
                    contractPurchaseOrderLine.getProduct().setCode(rs.getString(idx++));
                    contractPurchaseOrderLine.getProduct().setDescription(rs.getString(idx++));
                }

                //sizedefinition link
                long sizedefinitionId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    contractPurchaseOrderLine.setSizeDefinition(null);
                    idx++;
                    idx++;
                } else {
                    contractPurchaseOrderLine.setSizeDefinition(new SizeDefinition(sizedefinitionId));
                    contractPurchaseOrderLine.getSizeDefinition().setCode(rs.getString(idx++));
                    contractPurchaseOrderLine.getSizeDefinition().setDescription(rs.getString(idx++));
                }

                //finishingMethod
                long finishingMethodId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    contractPurchaseOrderLine.setFinishingMethod(null);
                    idx++;
                    idx++;
                } else {
                    contractPurchaseOrderLine.setFinishingMethod(new FinishingMethod(finishingMethodId));
                    contractPurchaseOrderLine.getFinishingMethod().setCode(rs.getString(idx++));
                    contractPurchaseOrderLine.getFinishingMethod().setDescription(rs.getString(idx++));
                }

                //wearer link
                long wearerId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    contractPurchaseOrderLine.setWearer(null);
                    idx++;
                    idx++;
                } else {
                    contractPurchaseOrderLine.setWearer(new Wearer(wearerId));
                    contractPurchaseOrderLine.getWearer().setWearerNumber(rs.getLong(idx++));
                    contractPurchaseOrderLine.getWearer().setFullName(rs.getString(idx++));
                }

                //quantity
                contractPurchaseOrderLine.setQuantity(rs.getInt(idx++));
                //price
                contractPurchaseOrderLine.setPrice(rs.getDouble(idx++));
                //systemuser id
                contractPurchaseOrderLine.setSystemUserID(rs.getLong(idx++));
                //timestamp
                contractPurchaseOrderLine.setTimestamp(rs.getTimestamp(idx++));

                objectList.add(contractPurchaseOrderLine);
            }
        } catch (Exception e) {
            // The handler decides whether the error propagates; if it returns, the lines read so
            // far are still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing errors are also routed through the handler, so they are not silently lost.
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // An order with no lines gives an empty list, not null.
        return objectList;
    }

    /**
     * Get ContractPurchaseOrderLine's from a ContractPurchaseOrder
     *
     * @param contractPurchaseOrderId the primary key of the ContractPurchaseOrder
     */
    public ArrayList<ContractPurchaseOrderLine> getAllContractPurchaseOrderLinesForCombo(long contractPurchaseOrderId, SelectionCriteria sc) throws ServerArchipelException {
        // data is created only after the query runs, so if an SQLException is handled without
        // being rethrown before that point, null is returned instead of a list.
        ArrayList<ContractPurchaseOrderLine> data = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContractPurchaseOrderLine cpo = null;
        SelectionCriteria.ConditionObject co;
        Object value;
        long sizeDefinitionID, specialSizeID = 0;
        String sqlStatement;
        String sqlWhere;
        int idx;
        try {
            // The special size ID is fetched first and separately; if the lookup fails it is only
            // logged, specialSizeID stays 0, and the query still runs.
            specialSizeID = pdSizeDefinition.getSizeStarID();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Special_size"));
        }
        try {
            sqlStatement = "SELECT CPO.CONTRACTPURCHASEORDERLINE_ID, CPO.LINENUMBER FROM CONTRACTPURCHASEORDERLINE CPO WHERE CPO.CONTRACTPURCHASEORDER_ID = ? ";
            sizeDefinitionID = -1;

            // The SIZEDEFINITION condition is taken out of the selection criteria and handled
            // here; removing it mutates the caller's SelectionCriteria so that getSQLWhere does
            // not render it a second time.
            co = sc != null ? sc.getConditionForField("SIZEDEFINITION") : null;
            if (co != null) {
                value = co.value;
                // The value must be a Long, otherwise a ClassCastException escapes the
                // SQLException handler; a null value becomes -1, meaning no size filter.
                sizeDefinitionID = value != null ? (Long) value : -1;
                sc.removeCondition(co);
            }

            if (sizeDefinitionID > -1) {
                // Keeps lines whose size is either the requested one or the special size; for
                // example a request for size 42 with special size 7 binds 42 and then 7.
                sqlStatement += " AND (CPO.SIZEDEFINITION_LINK_ID = ? OR CPO.SIZEDEFINITION_LINK_ID = ?) ";
            }

            // Remaining conditions become an extra AND clause; their column names are resolved
            // through getDBColumnByProperty, which uses the CPO alias of this query.
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            stmt.setLong(idx++, contractPurchaseOrderId);
            if (sizeDefinitionID > -1) {
                stmt.setLong(idx++, sizeDefinitionID);
                stmt.setLong(idx++, specialSizeID);
            }
            if (sqlWhere != null) {
                // Criteria variables are bound starting at the next free index: 2 without a size
                // filter, 4 with one.
                doBindVariables(idx, stmt, sc);
            }
            rs = stmt.executeQuery();
            data = new ArrayList<ContractPurchaseOrderLine>();
            while (rs.next()) {
                idx = 1;
                // Each result carries only its ID and line number, which is all a combo entry
                // needs.
                cpo = new ContractPurchaseOrderLine(rs.getLong(idx++));
                cpo.setLineNumber(rs.getInt(idx++));
                data.add(cpo);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }
    
    /**
     * Maps a criteria property to its column in the combo query's CPO alias; only three properties
     * are known, any other returns null, and a null property raises NullPointerException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("PRODUCT_LINK_ID")) {
            return "CPO.PRODUCT_LINK_ID";
        }
        if (property.equals("SIZEDEFINITION_LINK_ID")) {
            return "CPO.SIZEDEFINITION_LINK_ID";
        }
        if (property.equals("FINISHINGMETHOD_ID")) {
            return "CPO.FINISHINGMETHOD_ID";
        }
        return null;
    }
}
