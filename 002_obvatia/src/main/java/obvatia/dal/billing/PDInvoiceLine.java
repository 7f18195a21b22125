/*
 * Reads and writes invoice lines: the INVOICELINE row, plus one row in INVOICELINEPRODUCT or
 * INVOICELINEVARIOUS that carries the data of its kind, and the totals, lookups and side tables
 * built on them. SELECT_LINES is assembled once, and readLine turns each of its rows into an
 * InvoiceLineProduct or an InvoiceLineVarious object, depending on whether a product row was
 * joined. create and store bind the INVOICELINE columns through bindLine and then rewrite the kind
 * row through writeSubTable. The order of IL_COLUMNS, the bind order and the read order in
 * readLine must stay in step, because all three work by column position. All other statements run
 * on the connection of the current Transaction, through the small helpers exec and queryRows or
 * through selectLines, so they share that transaction's work.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ws.taxhu.DTOInvoiceLineRequest;
import obvatia.dto.ws.taxhu.DTOInvoiceVATSummary;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate Class for Entity InvoiceLine. A line is one row of INVOICELINE; product lines
 * have their product data in INVOICELINEPRODUCT, the other lines theirs in INVOICELINEVARIOUS.
 * The side tables of a line (cost center lines, currency lines, additions, ...) are kept here too.
 */
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    /** Columns of INVOICELINE, in the order of the insert and of every select of a line. */
    private static final String[] IL_COLUMNS = {"INVOICELINE_ID", "INVOICEHEADER_ID", "INVOICELINETYPE_ID",
        "INVOICELINESUBTYPE", "LINENUMBER", "CODE", "DESCRIPTION", "BILLEDQTY", "PRICE", "AMOUNT", "EXTEND",
        "DISCOUNTPERCENTAGE", "ADJUSTEDAMOUNT", "ADJUSTMENTBILLEDQTY", "ADJUSTEDPRICE", "ADJUSTMENTREASON_ID",
        "COSTCENTER_ID", "TURNOVERGROUP_ID", "TAXGROUP_ID", "TAXTYPE", "SERVICE", "SUBJECTTOMINIMUM",
        "INCLMININVAMOUNT", "REMARK", "BUDGETCODE", "DELIVERYDATE", "CONTRACTPURCHASEORDER_ID",
        "PROCESSINGBUSINESSUNIT_ID", "ORIGINALAMOUNT", "GENERATED", "SYSTEMUSER_ID", "TIMESTAMP"};

    /** Columns of INVOICELINEPRODUCT after INVOICELINE_ID. */
    private static final String[] ILP_COLUMNS = {"PRODUCT_LINK_ID", "PRODUCTLISTPERCUSTOMER_ID",
        "SIZEDEFINITION_LINK_ID", "FINISHINGMETHOD_ID", "WEAREREMPLOYMENT_LINK_ID", "DELIVEREDQTY", "INVENTORYQTY",
        "BILLINGMETHOD", "DELIVERYSCHEMECODE", "MINIMUMQUANTITY", "MINIMUMPERCENTAGE", "INVOICEQTYCOLUMN",
        "BASEPRICE", "REPLACEMENTPRICE", "NUMBEROFWEEKS", "STARTDATE", "ENDDATE", "SOILQUANTITY"};

    /** Columns of INVOICELINEVARIOUS after INVOICELINE_ID. */
    private static final String[] ILV_COLUMNS = {"SPECIALCHARGE_ID", "PERCENTAGE", "OVERAMOUNT", "MINIMUMAMOUNT",
        "MAXIMUMAMOUNT", "TRANSACTIONDATE", "TRANSACTIONTYPE"};

    /**
     * Column positions in this select: 1 to 32 are the IL_COLUMNS, 33 and 34 the line type's TYPE
     * and FACTORYDESCRIPTION, 35 ILP.INVOICELINE_ID, 36 to 53 the product columns, 54
     * ILV.INVOICELINE_ID and 55 to 61 the various columns. readLine depends on exactly these
     * offsets.
     */
    private static final String SELECT_LINES;

    static {
        // The IL. prefix is needed because INVOICELINE_ID also exists in the joined product and
        // various tables, and an unqualified name would be ambiguous.
        StringBuilder sb = new StringBuilder("SELECT ");
        for (String c : IL_COLUMNS) {
            sb.append("IL.").append(c).append(", ");
        }
        // The two joined INVOICELINE_ID columns are selected only as markers: readLine tests the
        // product one for NULL to tell which kind of line the row holds.
        sb.append("ILT.TYPE, ILT.FACTORYDESCRIPTION, ILP.INVOICELINE_ID");
        for (String c : ILP_COLUMNS) {
            sb.append(", ILP.").append(c);
        }
        sb.append(", ILV.INVOICELINE_ID");
        for (String c : ILV_COLUMNS) {
            sb.append(", ILV.").append(c);
        }
        // Every join is an outer join, so a line still comes back when its type, product row,
        // various row or header is missing. The trailing WHERE 0=0 lets every caller append " AND
        // condition" without checking whether a WHERE clause already exists.
        sb.append(" FROM INVOICELINE IL LEFT OUTER JOIN INVOICELINETYPE ILT ON ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID")
            .append(" LEFT OUTER JOIN INVOICELINEPRODUCT ILP ON ILP.INVOICELINE_ID = IL.INVOICELINE_ID")
            .append(" LEFT OUTER JOIN INVOICELINEVARIOUS ILV ON ILV.INVOICELINE_ID = IL.INVOICELINE_ID")
            .append(" LEFT OUTER JOIN INVOICEHEADER IH ON IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID WHERE 0=0");
        // Built once per class load and shared by LOAD, selectLines and getCollection, so all
        // three return rows of the same shape.
        SELECT_LINES = sb.toString();
    }

    /**
     * Fills the SQL strings that the PersistenceDelegate base class runs for create, store, load
     * and remove. Each one is derived from IL_COLUMNS, so a column added there flows into the
     * insert, the update and the select together.
     */
    public PDInvoiceLine() {
        TABLENAME = "INVOICELINE";
        TABLENAME_ID = "INVOICELINE_ID";
        TABLE_FIELDS = String.join(",", IL_COLUMNS);
        // The insert lists all 32 columns. getParams(32) supplies the placeholder list, so create
        // binds the id at parameter 1 and bindLine fills parameters 2 to 32.
        CREATE = "INSERT INTO INVOICELINE (" + TABLE_FIELDS + ") VALUES (" + getParams(IL_COLUMNS.length) + ")";
        StringBuilder upd = new StringBuilder("UPDATE INVOICELINE SET ");
        // Starts at 1 to leave INVOICELINE_ID out of the SET list. This gives 31 SET parameters,
        // and the id becomes parameter 32 in the WHERE clause, where store binds it after bindLine
        // returns 32.
        for (int i = 1; i < IL_COLUMNS.length; i++) {
            upd.append(i > 1 ? ", " : "").append(IL_COLUMNS[i]).append(" = ?");
        }
        STORE = upd.append(" WHERE INVOICELINE_ID = ?").toString();
        REMOVE = "DELETE FROM INVOICELINE WHERE INVOICELINE_ID = ?";
        // Reuses the shared select and narrows it to one id, so loadInfo reads through the same
        // readLine offsets as the collection queries.
        LOAD = SELECT_LINES + " AND IL.INVOICELINE_ID = ?";
    }

    // ------------------------------------------------------------------ small JDBC helpers

    /** Runs an update statement and returns the row count. */
    private int exec(String sql, Object... params) throws ServerArchipelException {
        // A new statement is prepared on every call and closed in the finally block. Any failure
        // goes to ExceptionHandlerServer.handle, and if that returns normally, the caller sees 0
        // rows affected instead of an error.
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** First column of the first row as double, 0 when there is no row or it is null. */
    private double queryDouble(String sql, Object... params) throws ServerArchipelException {
        Object o = queryValue(sql, params);
        // Anything that is not a Number, including the null of an empty result or of a NULL value,
        // becomes 0. A MAX over no rows and a sum over nothing therefore both read as 0.
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    /**
     * Same rule as queryDouble, but longValue drops any fraction: a stored 2.7 comes back as 2,
     * and a missing row as 0.
     */
    private long queryLong(String sql, Object... params) throws ServerArchipelException {
        Object o = queryValue(sql, params);
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    /**
     * Only the first column of the first row counts, and any further rows are read and then
     * ignored. Callers rely on it for single-value aggregates and for lookups by primary key.
     */
    private Object queryValue(String sql, Object... params) throws ServerArchipelException {
        List<Object[]> rows = queryRows(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** All rows of a query, each as an array of its column values. */
    private ArrayList<Object[]> queryRows(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            // The column count comes from the result metadata, so one helper serves every select,
            // whatever its width.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    // JDBC columns count from 1 while the array counts from 0, so column i + 1 is
                    // stored at index i.
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            // If handle returns normally, the rows read before the failure are still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    /**
     * Converts a raw column value. NULL or a non-numeric value becomes 0, which the callers then
     * treat as "no reference".
     */
    private static long asLong(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    /**
     * Same as asLong for amounts and quantities: a NULL sum or quantity becomes 0.0.
     */
    private static double asDouble(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    /**
     * Binds a reference as SQL NULL when there is no object or its id is not positive. An unsaved
     * object with id 0 is therefore written as NULL, not as 0.
     */
    private static Long idOrNull(obvatia.bl.PersistentObject po) {
        return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
    }

    /** Lines selected by an extra WHERE text with its parameters, in invoice and line number order. */
    private ArrayList<InvoiceLine> selectLines(String where, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<InvoiceLine> al = new ArrayList<InvoiceLine>();
        try {
            // The where text is appended unchanged and its parameters are bound by position.
            // Ordering by header, then line number, then id keeps lines of one invoice together
            // and makes lines with equal numbers come back in a fixed order.
            stmt = Transaction.getConnection().prepareStatement(SELECT_LINES + (where == null ? "" : " AND " + where)
                + " ORDER BY IL.INVOICEHEADER_ID, IL.LINENUMBER, IL.INVOICELINE_ID");
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Passing null lets readLine choose the product or various class for each row.
                al.add(readLine(rs, null));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Reads one row of SELECT_LINES. When line is null the object is made here: a product line when
     * the row has product data, else a various line.
     */
    private InvoiceLine readLine(ResultSet rs, InvoiceLine line) throws SQLException {
        // With 32 IL columns, productIdx is 35, the position of ILP.INVOICELINE_ID. variousIdx is
        // 35 + 18 + 1 = 54, the position of ILV.INVOICELINE_ID.
        int productIdx = IL_COLUMNS.length + 3;
        int variousIdx = productIdx + ILP_COLUMNS.length + 1;
        if (line == null) {
            // The value is read only so that wasNull can be checked. A joined product row makes a
            // product line. A row with neither a product nor a various row also becomes a various
            // line.
            rs.getLong(productIdx);
            boolean product = !rs.wasNull();
            line = product ? new InvoiceLineProduct(rs.getLong(1)) : new InvoiceLineVarious(rs.getLong(1));
        }
        int i = 2;
        long headerID = rs.getLong(i++);
        // getLong returns 0 for NULL, so a missing header id gives a null reference rather than a
        // header with id 0. The reference columns below use the same rule.
        line.setInvoiceHeader(headerID > 0 ? new InvoiceHeader(headerID) : null);
        // The type object is created here, but its TYPE and FACTORYDESCRIPTION come only after all
        // 32 line columns. They are filled in further down, and the type is attached to the line
        // once complete.
        InvoiceLineType type = new InvoiceLineType(rs.getLong(i++));
        line.setInvoiceLineSubType(rs.getLong(i++));
        line.setLineNumber(rs.getInt(i++));
        line.setCode(rs.getString(i++));
        line.setDescription(rs.getString(i++));
        line.setBilledQty(rs.getDouble(i++));
        line.setPrice(rs.getDouble(i++));
        line.setAmount(rs.getDouble(i++));
        // Y/N flags: only "Y" is true, so NULL or any other text reads as false. The other flag
        // columns follow the same rule.
        line.setExtend("Y".equals(rs.getString(i++)));
        line.setDiscountPercentage(rs.getDouble(i++));
        line.setAdjustmentAmount(rs.getDouble(i++));
        line.setAdjustmentBilledQty(rs.getDouble(i++));
        line.setAdjustmentPrice(rs.getDouble(i++));
        long reasonID = rs.getLong(i++);
        line.setAdjustmentReason(reasonID > 0 ? new ReasonCode(reasonID) : null);
        long ccID = rs.getLong(i++);
        line.setCostCenter(ccID > 0 ? new CostCenter(ccID) : null);
        long tgID = rs.getLong(i++);
        line.setTurnoverGroup(tgID > 0 ? new TurnoverGroup(tgID) : null);
        long taxGroupID = rs.getLong(i++);
        line.setTaxGroup(taxGroupID > 0 ? new TaxGroup(taxGroupID) : null);
        line.setTaxType(rs.getInt(i++));
        line.setService(rs.getInt(i++));
        line.setSubjectToMinimum("Y".equals(rs.getString(i++)));
        line.setIncludeInMinimumInvoiceAmountCalculation("Y".equals(rs.getString(i++)));
        line.setRemark(rs.getString(i++));
        line.setBudgetCode(rs.getString(i++));
        line.setDeliveryDate(rs.getDate(i++));
        long cpoID = rs.getLong(i++);
        line.setContractPO(cpoID > 0 ? new ContractPurchaseOrder(cpoID) : null);
        long buID = rs.getLong(i++);
        line.setProcessingBusinessUnit(buID > 0 ? new BusinessUnit(buID) : null);
        line.setOriginalAmount(rs.getDouble(i++));
        line.setGenerated("Y".equals(rs.getString(i++)));
        line.setSystemUserID(rs.getLong(i++));
        line.setTimestamp(rs.getTimestamp(i++));
        // Positions 33 and 34, right after the timestamp at 32.
        type.setType(rs.getInt(i++));
        type.setFactoryDescription(rs.getString(i++));
        line.setInvoiceLineType(type);
        line.setDbFlag(' ');
        // Position 36, the first product column, after skipping the ILP.INVOICELINE_ID marker at
        // 35.
        i = productIdx + 1;
        // The branch follows the class of the object, not the row. When loadInfo passes in an
        // object of a given kind, only that kind's columns are read, even if the row also carries
        // the other kind's data.
        if (line instanceof InvoiceLineProduct) {
            InvoiceLineProduct ilp = (InvoiceLineProduct) line;
            long id = rs.getLong(i++);
            ilp.setProduct(id > 0 ? new Product(id) : null);
            id = rs.getLong(i++);
            ilp.setProductListPerCustomer(id > 0 ? new ProductListPerCustomer(id) : null);
            id = rs.getLong(i++);
            ilp.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
            id = rs.getLong(i++);
            ilp.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
            id = rs.getLong(i++);
            ilp.setWearerEmployment(id > 0 ? new WearerEmployment(id) : null);
            ilp.setDeliveredQty(rs.getDouble(i++));
            ilp.setInventoryQty(rs.getDouble(i++));
            ilp.setBillingMethod(rs.getInt(i++));
            ilp.setDeliverySchemeCode(rs.getString(i++));
            ilp.setMinQuantity(rs.getLong(i++));
            ilp.setMinPercentage(rs.getDouble(i++));
            ilp.setInvoiceQtyColumn(rs.getLong(i++));
            ilp.setBasePrice(rs.getDouble(i++));
            ilp.setReplacementPrice(rs.getDouble(i++));
            ilp.setNumberOfWeeks(rs.getInt(i++));
            ilp.setStartdate(rs.getDate(i++));
            ilp.setEnddate(rs.getDate(i++));
            ilp.setSoilQuantity(rs.getLong(i++));
        } else if (line instanceof InvoiceLineVarious) {
            InvoiceLineVarious ilv = (InvoiceLineVarious) line;
            // Jumps to position 55 and skips the ILV.INVOICELINE_ID marker at 54, because the
            // running index was not advanced through the product columns.
            i = variousIdx + 1;
            long id = rs.getLong(i++);
            ilv.setSpecialCharge(id > 0 ? new SpecialCharge(id) : null);
            ilv.setPercentage(rs.getDouble(i++));
            double over = rs.getDouble(i++);
            // The over amount keeps NULL apart from 0 by checking wasNull. The other amounts here
            // read NULL as 0.
            ilv.setOverAmount(rs.wasNull() ? null : Double.valueOf(over));
            ilv.setMinimumAmount(rs.getDouble(i++));
            ilv.setMaximumAmount(rs.getDouble(i++));
            ilv.setTransactionDate(rs.getDate(i++));
            ilv.setTransactionType(rs.getInt(i++));
        }
        return line;
    }

    // ------------------------------------------------------------------ create, store, load, remove

    @Override
    public long create(PreparedStatement stmt, InvoiceLine line, long sysUserID) throws Exception {
        // An id already on the line is kept, which lets a caller decide the id beforehand.
        // Otherwise the next value of SEQ_INVOICELINE is taken.
        long id = line.getID() > 0 ? line.getID() : getSequenceNextVal(Transaction.getConnection(), "SEQ_INVOICELINE");
        // The id is set on the object before binding, so writeSubTable and the caller both see it.
        line.setID(id);
        stmt.setLong(1, id);
        bindLine(stmt, 2, line, sysUserID);
        stmt.executeUpdate();
        // The kind row is written after the INVOICELINE insert, so it refers to a line that
        // already exists in this transaction.
        writeSubTable(line, true);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, InvoiceLine line, long sysUserID) throws Exception {
        // bindLine fills parameters 1 to 31 and returns 32, the position of the WHERE id.
        int index = bindLine(stmt, 1, line, sysUserID);
        stmt.setLong(index, line.getID());
        // When no row matches the id, this raises a SQLException with the NO_DATA_FOUND code. In
        // that case the kind rows are not rewritten.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        writeSubTable(line, false);
    }

    /** Binds the INVOICELINE columns after the id, from index on; returns the next index. */
    private int bindLine(PreparedStatement stmt, int index, InvoiceLine line, long sysUserID) throws SQLException {
        // References go through idOrNull, so an unset or unsaved reference is stored as NULL.
        stmt.setObject(index++, idOrNull(line.getInvoiceHeader()), Types.NUMERIC);
        stmt.setObject(index++, idOrNull(line.getInvoiceLineType()), Types.NUMERIC);
        stmt.setLong(index++, line.getInvoiceLineSubType());
        stmt.setInt(index++, line.getLineNumber());
        stmt.setString(index++, line.getCode());
        stmt.setString(index++, line.getDescription());
        stmt.setDouble(index++, line.getBilledQty());
        stmt.setDouble(index++, line.getPrice());
        stmt.setDouble(index++, line.getAmount());
        stmt.setString(index++, line.isExtend() ? "Y" : "N");
        stmt.setDouble(index++, line.getDiscountPercentage());
        stmt.setDouble(index++, line.getAdjustmentAmount());
        stmt.setDouble(index++, line.getAdjustmentBilledQty());
        stmt.setDouble(index++, line.getAdjustmentPrice());
        stmt.setObject(index++, idOrNull(line.getAdjustmentReason()), Types.NUMERIC);
        stmt.setObject(index++, idOrNull(line.getCostCenter()), Types.NUMERIC);
        stmt.setObject(index++, idOrNull(line.getTurnoverGroup()), Types.NUMERIC);
        stmt.setObject(index++, idOrNull(line.getTaxGroup()), Types.NUMERIC);
        stmt.setInt(index++, line.getTaxType());
        stmt.setInt(index++, line.getService());
        stmt.setString(index++, line.isSubjectToMinimum() ? "Y" : "N");
        stmt.setString(index++, line.isIncludeInMinimumInvoiceAmountCalculation() ? "Y" : "N");
        stmt.setString(index++, line.getRemark());
        stmt.setString(index++, line.getBudgetCode());
        stmt.setDate(index++, line.getDeliveryDate());
        stmt.setObject(index++, idOrNull(line.getContractPO()), Types.NUMERIC);
        stmt.setObject(index++, idOrNull(line.getProcessingBusinessUnit()), Types.NUMERIC);
        stmt.setDouble(index++, line.getOriginalAmount());
        stmt.setString(index++, line.isGenerated() ? "Y" : "N");
        // Stores the user passed by the caller, not the one read into the line, so every write
        // records who made it.
        stmt.setLong(index++, sysUserID);
        // The timestamp is the application server's clock at bind time. The side-table inserts
        // further down use the database's CURRENT_TIMESTAMP instead.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        return index;
    }

    /** Writes the product or various row of the line (replacing the old one on store). */
    private void writeSubTable(InvoiceLine line, boolean create) throws Exception {
        Connection con = Transaction.getConnection();
        // On store, both kind tables are cleared first. A line whose class changed since the last
        // store then leaves no row of its old kind behind, and the fresh insert cannot collide
        // with the previous one.
        if (!create) {
            deleteSubRows(con, line.getID());
        }
        PreparedStatement stmt = null;
        try {
            if (line instanceof InvoiceLineProduct) {
                InvoiceLineProduct ilp = (InvoiceLineProduct) line;
                stmt = con.prepareStatement("INSERT INTO INVOICELINEPRODUCT (INVOICELINE_ID, " + String.join(", ", ILP_COLUMNS)
                    + ") VALUES (" + getParams(ILP_COLUMNS.length + 1) + ")");
                // The values are bound in ILP_COLUMNS order after the id at parameter 1. Their
                // order must match the column list built in the prepareStatement call.
                DbUtils.bind(stmt, ilp.getID(), idOrNull(ilp.getProduct()), idOrNull(ilp.getProductListPerCustomer()),
                    idOrNull(ilp.getSizeDefinition()), idOrNull(ilp.getFinishingMethod()), idOrNull(ilp.getWearerEmployment()),
                    ilp.getDeliveredQty(), ilp.getInventoryQty(), ilp.getBillingMethod(), ilp.getDeliverySchemeCode(),
                    ilp.getMinQuantity(), ilp.getMinPercentage(), ilp.getInvoiceQtyColumn(), ilp.getBasePrice(),
                    ilp.getReplacementPrice(), ilp.getNumberOfWeeks(), ilp.getStartdate(), ilp.getEnddate(), ilp.getSoilQuantity());
                // Parameter 10 is DELIVERYSCHEMECODE. A missing code is bound again here as a
                // typed VARCHAR NULL.
                if (ilp.getDeliverySchemeCode() == null) {
                    stmt.setNull(10, Types.VARCHAR);
                }
                stmt.executeUpdate();
            } else if (line instanceof InvoiceLineVarious) {
                InvoiceLineVarious ilv = (InvoiceLineVarious) line;
                stmt = con.prepareStatement("INSERT INTO INVOICELINEVARIOUS (INVOICELINE_ID, " + String.join(", ", ILV_COLUMNS)
                    + ") VALUES (" + getParams(ILV_COLUMNS.length + 1) + ")");
                // Same rule for the various row: the values follow ILV_COLUMNS after the id.
                DbUtils.bind(stmt, ilv.getID(), idOrNull(ilv.getSpecialCharge()), ilv.getPercentage(), ilv.getOverAmount(),
                    ilv.getMinimumAmount(), ilv.getMaximumAmount(), ilv.getTransactionDate(), ilv.getTransactionType());
                // Parameter 7 is TRANSACTIONDATE, and a missing date is bound again as a typed
                // DATE NULL.
                if (ilv.getTransactionDate() == null) {
                    stmt.setNull(7, Types.DATE);
                }
                stmt.executeUpdate();
            }
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Clears both kind tables whatever the line's class. Unlike exec, a failure here is thrown as
     * SQLException to the caller of store.
     */
    private static void deleteSubRows(Connection con, long lineID) throws SQLException {
        for (String table : new String[] {"INVOICELINEPRODUCT", "INVOICELINEVARIOUS"}) {
            PreparedStatement stmt = con.prepareStatement("DELETE FROM " + table + " WHERE INVOICELINE_ID = ?");
            try {
                stmt.setLong(1, lineID);
                stmt.executeUpdate();
            } finally {
                DbUtils.close(stmt);
            }
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, InvoiceLine line) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, line.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Fills the caller's own object rather than building a new one, so the object keeps
            // its class, and the kind columns read depend on that class.
            readLine(rs, line);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Loads the cost center lines of the line. */
    @Override
    public void loadDetails(InvoiceLine line) throws ServerArchipelException {
        // Only the cost center lines are loaded as details. Additions, reports and currency lines
        // are read by their own getters.
        line.setAllCostCenterInvoiceLines(getCostCenterInvoiceLines(line.getID()));
    }

    /** The side rows of a line go before the line itself. */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        for (String table : new String[] {"INVOICELINEPRODUCT", "INVOICELINEVARIOUS", "INVOICELINECURRENCY",
            "INVOICELINEVARIOUSCURRENCY", "COSTCENTERINVOICELINE", "INVOICELINEDETAIL"}) {
            exec("DELETE FROM " + table + " WHERE INVOICELINE_ID = ?", id);
        }
        exec("UPDATE INVOICELINE SET CREDITINVOICELINE_ID = NULL WHERE CREDITINVOICELINE_ID = ?", id);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        switch (property) {
            case "id":
            case "invoiceLine_id":
                return "IL.INVOICELINE_ID";
            case "invoiceHeader":
            case "invoiceHeader.id":
                return "IL.INVOICEHEADER_ID";
            case "invoiceLineType":
            case "invoiceLineType_id":
            case "invoiceLineType.id":
                return "IL.INVOICELINETYPE_ID";
            case "invoiceLineType.type":
                return "ILT.TYPE";
            case "invoiceLineSubType":
                return "IL.INVOICELINESUBTYPE";
            case "code":
                return "IL.CODE";
            case "description":
                return "IL.DESCRIPTION";
            case "extend":
                return "IL.EXTEND";
            case "lineNumber":
                return "IL.LINENUMBER";
            case "costCenter":
                return "IL.COSTCENTER_ID";
            case "amount":
                return "IL.AMOUNT";
            case "price":
                return "IL.PRICE";
            case "billedQty":
                return "IL.BILLEDQTY";
            case "adjustmentReason":
                return "IL.ADJUSTMENTREASON_ID";
            case "contractPO":
                return "IL.CONTRACTPURCHASEORDER_ID";
            case "specialCharge":
                return "ILV.SPECIALCHARGE_ID";
            case "product":
                return "ILP.PRODUCT_LINK_ID";
            case "invoiceHeader.customer":
                return "IH.DELTOCUSTOMER_LINK_ID";
            case "invoiceHeader.parentInvoiceHeader":
                return "IH.PARENTINVOICEHEADER_ID";
            case "invoiceHeader.invoiceDate":
                return "IH.INVOICEDATE";
            default:
                return null;
        }
    }

    @Override
    public ArrayList<InvoiceLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria mean no extra condition, so every line in the table is returned.
        String where = sc == null ? null : getSQLWhere(sc);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<InvoiceLine> al = new ArrayList<InvoiceLine>();
        try {
            stmt = Transaction.getConnection().prepareStatement(SELECT_LINES + (where == null ? "" : " AND " + where)
                + " ORDER BY IL.INVOICEHEADER_ID, IL.LINENUMBER, IL.INVOICELINE_ID");
            // Unlike selectLines, the parameters are bound by doBindVariables from the criteria,
            // in the order getSQLWhere wrote their placeholders.
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                al.add(readLine(rs, null));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    // ------------------------------------------------------------------ sums and amounts

    @Override
    public int getMaxLineNumber(long invoiceID, int lineTypeID, int lineSubTypeID) throws ServerArchipelException {
        // NVL turns "no line yet" into 0. For example, lines numbered 1, 2 and 5 of that type and
        // subtype give 5, and a first line of its kind gives 0.
        return (int) queryLong("SELECT NVL(MAX(LINENUMBER), 0) FROM INVOICELINE WHERE INVOICEHEADER_ID = ? "
            + "AND INVOICELINETYPE_ID = ? AND INVOICELINESUBTYPE = ?", invoiceID, lineTypeID, lineSubTypeID);
    }

    @Override
    public InvoiceLineType getInvoiceLineTypeForInvoiceLine(long lineID) throws ServerArchipelException {
        // An inner join, so a missing line and a line without a type both give null. A NULL TYPE
        // reads as 0 through asLong.
        ArrayList<Object[]> rows = queryRows("SELECT ILT.INVOICELINETYPE_ID, ILT.TYPE, ILT.FACTORYDESCRIPTION FROM INVOICELINE IL, "
            + "INVOICELINETYPE ILT WHERE ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID AND IL.INVOICELINE_ID = ?", lineID);
        if (rows.isEmpty()) {
            return null;
        }
        InvoiceLineType type = new InvoiceLineType(asLong(rows.get(0)[0]));
        type.setType((int) asLong(rows.get(0)[1]));
        type.setFactoryDescription((String) rows.get(0)[2]);
        return type;
    }

    /** Sum of an expression over the lines the criteria select. */
    private double sumOver(String expression, SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("SELECT NVL(SUM(" + expression + "), 0) FROM INVOICELINE IL "
                + "LEFT OUTER JOIN INVOICELINETYPE ILT ON ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
                + "LEFT OUTER JOIN INVOICELINEPRODUCT ILP ON ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "LEFT OUTER JOIN INVOICELINEVARIOUS ILV ON ILV.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "LEFT OUTER JOIN INVOICEHEADER IH ON IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID WHERE 0=0"
                + (where == null ? "" : " AND " + where));
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * A criteria object holding one condition on the invoiceHeader property, which
     * getDBColumnByProperty maps to IL.INVOICEHEADER_ID.
     */
    private static SelectionCriteria headerCriteria(long invoiceHeaderId) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderId), 9);
        return sc;
    }

    /** Amount of a line: the adjusted amount when the line was adjusted, else its amount. */
    private static final String AMOUNT_OR_ADJUSTMENT = "CASE WHEN IL.ADJUSTMENTREASON_ID IS NOT NULL THEN IL.ADJUSTEDAMOUNT ELSE IL.AMOUNT END";

    @Override
    public double getSumOfInvoiceLineAmounts(SelectionCriteria selCriteria) throws ServerArchipelException {
        // Only the stored amounts count; adjustments are ignored here.
        return sumOver("IL.AMOUNT", selCriteria);
    }

    @Override
    public double getSumOfAmountsOrAdjustments(long invoiceHeaderId) throws ServerArchipelException {
        // Worked example: a line of 100 with an adjustment reason and an adjusted amount of 80
        // counts as 80, and a plain line of 50 counts as 50, giving 130. Without a reason the line
        // counts as 100, even if an adjusted amount is stored.
        return sumOver(AMOUNT_OR_ADJUSTMENT, headerCriteria(invoiceHeaderId));
    }

    @Override
    public double getSumOfAmountsOrAdjustments(SelectionCriteria selCriteria) throws ServerArchipelException {
        return sumOver(AMOUNT_OR_ADJUSTMENT, selCriteria);
    }

    @Override
    public double getSumOfInvoiceLinePlusAdjustments(long invoiceHeaderId) throws ServerArchipelException {
        // Adds the adjusted amount of every line, and NVL makes a NULL adjustment count as 0. With
        // amount 100 and adjusted amount 30 the line gives 130 here and 70 in the minus variant
        // below. No adjustment reason is required.
        return sumOver("IL.AMOUNT + NVL(IL.ADJUSTEDAMOUNT, 0)", headerCriteria(invoiceHeaderId));
    }

    @Override
    public double getSumOfInvoiceLineMinusAdjustments(long invoiceHeaderId) throws ServerArchipelException {
        return sumOver("IL.AMOUNT - NVL(IL.ADJUSTEDAMOUNT, 0)", headerCriteria(invoiceHeaderId));
    }

    @Override
    public double getTotalInvoiceAmount(long invoiceHeaderID) throws ServerArchipelException {
        // Gives the same result as getSumOfInvoiceLineAmounts limited to one invoice: plain
        // amounts, adjustments ignored.
        return sumOver("IL.AMOUNT", headerCriteria(invoiceHeaderID));
    }

    @Override
    public void updateAmount(long invoiceLineID, double amount) throws ServerArchipelException {
        // Changes only the row, so an InvoiceLine object already loaded keeps its old amount.
        exec("UPDATE INVOICELINE SET AMOUNT = ? WHERE INVOICELINE_ID = ?", amount, invoiceLineID);
    }

    @Override
    public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious ivlVarious, SpecialCharge specCharge) throws ServerArchipelException {
        // The billed quantity is rounded to a whole count: 2.4 gives 2 and 2.5 gives 3.
        updateAmountForSpecialChargeInvoiceLine(ivlVarious, specCharge, (int) Math.round(ivlVarious.getBilledQty()));
    }

    @Override
    public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious ivlVarious, SpecialCharge specCharge, int quantity) throws ServerArchipelException {
        // Without a customer price, the minimum, maximum and percentage come from the charge and
        // the line.
        updateAmountForSpecialChargeInvoiceLine(ivlVarious, specCharge, quantity, null);
    }

    /**
     * A fixed-amount charge costs its price per piece; a percentage charge is its percentage of the
     * other lines of the invoice. The amount is held between the minimum and maximum of the charge
     * (of the customer price when one is given).
     */
    @Override
    public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious ivlVarious, SpecialCharge specCharge, int quantity,
        GenericSpecialChargePrice spcPrice) throws ServerArchipelException {
        double amount;
        // A line without a header searches with header id 0.
        long headerID = ivlVarious.getInvoiceHeader() == null ? 0 : ivlVarious.getInvoiceHeader().getID();
        // A customer price replaces the line's percentage. The percentage chosen here is written
        // back to the various row even when the charge turns out to be a fixed amount.
        double percentage = spcPrice != null ? spcPrice.getPercentage() : ivlVarious.getPercentage();
        // A null charge falls into the percentage branch.
        if (specCharge != null && specCharge.isFixedAmount()) {
            amount = quantity * ivlVarious.getPrice();
        } else {
            // The base is every other line of the same invoice, other charge lines included. The
            // line's own id is left out so its previous amount does not feed into itself.
            double base = queryDouble("SELECT NVL(SUM(AMOUNT), 0) FROM INVOICELINE WHERE INVOICEHEADER_ID = ? AND INVOICELINE_ID <> ?",
                headerID, ivlVarious.getID());
            // For example, a base of 1200 at 2.5 percent gives 30.
            amount = base * percentage / 100d;
        }
        // The bounds come from the customer price when one is given, else from the charge, else 0.
        // Both bounds are taken from the same source.
        double min = spcPrice != null ? spcPrice.getMinimumAmount() : specCharge == null ? 0 : specCharge.getMinimumAmount();
        double max = spcPrice != null ? spcPrice.getMaximumAmount() : specCharge == null ? 0 : specCharge.getMaximumAmount();
        // A bound of 0 means no bound. For example, 30 with a minimum of 50 becomes 50, and a
        // maximum of 0 caps nothing.
        if (min != 0 && amount < min) {
            amount = min;
        }
        if (max != 0 && amount > max) {
            amount = max;
        }
        // Rounds to cents: 30.456 becomes 30.46.
        amount = Math.round(amount * 100d) / 100d;
        // The object is updated as well as the row, so the caller's copy matches what was stored.
        ivlVarious.setBilledQty(quantity);
        ivlVarious.setAmount(amount);
        exec("UPDATE INVOICELINE SET BILLEDQTY = ?, AMOUNT = ? WHERE INVOICELINE_ID = ?", quantity, amount, ivlVarious.getID());
        exec("UPDATE INVOICELINEVARIOUS SET PERCENTAGE = ? WHERE INVOICELINE_ID = ?", percentage, ivlVarious.getID());
    }

    @Override
    public InvoiceLineVarious getSpecialChargeInvoiceLine(String code, long invoiceHeaderId) throws ServerArchipelException {
        // Returns the first match in line-number order, or null when the invoice has no charge
        // line with that code.
        for (InvoiceLine line : selectLines("IL.INVOICEHEADER_ID = ? AND ILV.SPECIALCHARGE_ID IS NOT NULL AND IL.CODE = ?", invoiceHeaderId, code)) {
            return (InvoiceLineVarious) line;
        }
        return null;
    }

    @Override
    public ArrayList getSoilCountInvLines(long invoiceHeaderId) throws ServerArchipelException {
        // NVL makes lines without a product row, or without a soil quantity, fail the test.
        return selectLines("IL.INVOICEHEADER_ID = ? AND NVL(ILP.SOILQUANTITY, 0) > 0", invoiceHeaderId);
    }

    /**
     * A minimum amount line is needed when the lines that count for the minimum stay under the
     * minimum amount the line carries.
     */
    @Override
    public boolean shouldAddMinInvAmountLine(double invoiceSum, InvoiceLine invLine, boolean includeSpecialCharges) throws ServerArchipelException {
        // The threshold is the minimum amount of a various line, or the price of any other kind of
        // line.
        double minimum = invLine instanceof InvoiceLineVarious ? ((InvoiceLineVarious) invLine).getMinimumAmount() : invLine.getPrice();
        double sum = invoiceSum;
        if (includeSpecialCharges && invLine.getInvoiceHeader() != null) {
            // Adds the invoice's special charge lines to the sum, but only when asked to and when
            // the line has a header to search by.
            sum += queryDouble("SELECT NVL(SUM(IL.AMOUNT), 0) FROM INVOICELINE IL, INVOICELINEVARIOUS ILV WHERE ILV.INVOICELINE_ID = IL.INVOICELINE_ID "
                + "AND ILV.SPECIALCHARGE_ID IS NOT NULL AND IL.INVOICEHEADER_ID = ?", invLine.getInvoiceHeader().getID());
        }
        // Example: invoiceSum 80 plus charges of 15 is 95, under a minimum of 100, so the result
        // is true. A minimum of 0 or less always gives false.
        return minimum > 0 && sum < minimum;
    }

    @Override
    public double getAmountForTax(long customerID, int consInv, String consInvSub) throws ServerArchipelException {
        // Sums over every invoice delivered to the customer whose header status matches the STATUS
        // row given by type 'IN' and code '1'. Only lines whose type has no tax type count.
        // Because the join to the line type is an inner join, lines without a type are left out.
        return queryDouble("SELECT NVL(SUM(IL.AMOUNT), 0) FROM INVOICELINE IL, INVOICEHEADER IH, INVOICELINETYPE ILT "
            + "WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
            + "AND IH.DELTOCUSTOMER_LINK_ID = ? AND NVL(ILT.TAXTYPE, 0) = 0 AND IH.STATUS_ID IN (SELECT STATUS_ID FROM STATUS "
            + "WHERE STATUSTYPE = 'IN' AND CODE = '1')", customerID);
    }

    @Override
    public double getAmountForStatesForTaxUS(long customerID, int consInv, long taxStateId, long taxCountyId) throws ServerArchipelException {
        return getAmountForTax(customerID, consInv, null);
    }

    @Override
    public double getAmountForStatesForTaxEU(long customerID, String consinvsub) throws ServerArchipelException {
        return getAmountForTax(customerID, 0, consinvsub);
    }

    /**
     * Stores the amount of a tax line: its percentage of the taxable lines of its invoice.
     * @return the id of the tax line
     */
    @Override
    public long updateAmountForTaxInvoiceLine(InvoiceLineVarious ivlVarious, int consinv, String consinvSub) throws ServerArchipelException {
        // The line's own percentage is the rate, so the result is what the states variant returns
        // for that percentage.
        return updateAmountForStatesTaxInvoiceLine(ivlVarious, ivlVarious.getPercentage());
    }

    @Override
    public long updateAmountForTaxInvoiceLine(InvoiceLineVarious ivlVarious, int consinv, String consinvSub, int consinvplant) throws ServerArchipelException {
        return updateAmountForStatesTaxInvoiceLine(ivlVarious, ivlVarious.getPercentage());
    }

    @Override
    public long updateAmountForStatesTaxInvoiceLine(InvoiceLineVarious ivlVarious, double vatTaxPercentige) throws ServerArchipelException {
        // As elsewhere, a line without a header searches with header id 0.
        long headerID = ivlVarious.getInvoiceHeader() == null ? 0 : ivlVarious.getInvoiceHeader().getID();
        // The base is every other line of the invoice whose type has no tax type. The outer join
        // together with NVL counts lines without a type as taxable, which differs from
        // getAmountForTax.
        double base = queryDouble("SELECT NVL(SUM(IL.AMOUNT), 0) FROM INVOICELINE IL LEFT OUTER JOIN INVOICELINETYPE ILT "
            + "ON ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID WHERE IL.INVOICEHEADER_ID = ? AND IL.INVOICELINE_ID <> ? "
            + "AND NVL(ILT.TAXTYPE, 0) = 0", headerID, ivlVarious.getID());
        // The tax is rounded to cents: a base of 1234.56 at 20 gives 24691.2, which rounds to
        // 24691 and becomes 246.91.
        double amount = Math.round(base * vatTaxPercentige) / 100d;
        // The billed quantity of a tax line holds its taxable base, and exports read the base from
        // there.
        ivlVarious.setBilledQty(base);
        ivlVarious.setAmount(amount);
        ivlVarious.setPercentage(vatTaxPercentige);
        // The line row and its various row are both updated, so amount, base and percentage stay
        // consistent with each other.
        exec("UPDATE INVOICELINE SET BILLEDQTY = ?, AMOUNT = ? WHERE INVOICELINE_ID = ?", base, amount, ivlVarious.getID());
        exec("UPDATE INVOICELINEVARIOUS SET PERCENTAGE = ? WHERE INVOICELINE_ID = ?", vatTaxPercentige, ivlVarious.getID());
        return ivlVarious.getID();
    }

    @Override
    public long updateAmountForStatesTaxInvoiceLine(InvoiceLineVarious ivlVarious, double vatTaxPercentige, int consinvplant) throws ServerArchipelException {
        return updateAmountForStatesTaxInvoiceLine(ivlVarious, vatTaxPercentige);
    }

    @Override
    public double getOverAmountForInvAmtDependentSpecialCharge(long invoiceHeaderID, String scCode) throws ServerArchipelException {
        // Sums the over amounts of the invoice's lines with that code. SUM skips NULL over
        // amounts, and no match gives 0.
        return queryDouble("SELECT NVL(SUM(ILV.OVERAMOUNT), 0) FROM INVOICELINE IL, INVOICELINEVARIOUS ILV WHERE ILV.INVOICELINE_ID = IL.INVOICELINE_ID "
            + "AND IL.INVOICEHEADER_ID = ? AND IL.CODE = ?", invoiceHeaderID, scCode);
    }

    @Override
    public double getSumInvoiceLineAmountWithoutPO(long idInvoiceHeader) throws ServerArchipelException {
        // Only lines with no purchase order count, with amounts taken without adjustments.
        return queryDouble("SELECT NVL(SUM(AMOUNT), 0) FROM INVOICELINE WHERE INVOICEHEADER_ID = ? AND CONTRACTPURCHASEORDER_ID IS NULL", idInvoiceHeader);
    }

    /** The amount of the invoice's lines (and its child invoices' lines) on the purchase order; its only caller passes the purchase order first. */
    @Override
    public double getInvoiceAmountForPO(long contractPOId, long fatherInvoiceID) throws ServerArchipelException {
        // A child invoice is one whose PARENTINVOICEHEADER_ID names the given invoice. Parameters
        // are bound as the invoice twice, then the purchase order. Adjustments are not counted.
        return queryDouble("SELECT NVL(SUM(IL.AMOUNT), 0) FROM INVOICELINE IL, INVOICEHEADER IH WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
            + "AND (IH.INVOICEHEADER_ID = ? OR IH.PARENTINVOICEHEADER_ID = ?) AND IL.CONTRACTPURCHASEORDER_ID = ?", fatherInvoiceID, fatherInvoiceID, contractPOId);
    }

    /**
     * Unlike getInvoiceAmountForPO, each line counts its amount plus its adjusted amount. The
     * argument is compared with header ids, both the invoice's own and its parent's.
     */
    @Override
    public double getAmountOfInvoiceLinesWithNoAttachedPO(long fatherInvoiceLineID) throws ServerArchipelException {
        // counted as the linked rows of the change-PO dialog count theirs (PDContractPurchaseOrder.getAllCPOsLinkedToInvoice)
        return queryDouble("SELECT NVL(SUM(IL.AMOUNT + NVL(IL.ADJUSTEDAMOUNT, 0)), 0) FROM INVOICELINE IL, INVOICEHEADER IH WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
            + "AND (IH.INVOICEHEADER_ID = ? OR IH.PARENTINVOICEHEADER_ID = ?) AND IL.CONTRACTPURCHASEORDER_ID IS NULL", fatherInvoiceLineID, fatherInvoiceLineID);
    }

    @Override
    public double getDeliveryQtyForSoilTicketLine(long soilTicketLineID) throws ServerArchipelException {
        // A line has at most one product row, so this is that row's delivered quantity, or 0 when
        // the line has no product row.
        return queryDouble("SELECT NVL(SUM(ILP.DELIVEREDQTY), 0) FROM INVOICELINEPRODUCT ILP WHERE ILP.INVOICELINE_ID = ?", soilTicketLineID);
    }

    @Override
    public int getDeliveredQtyForSoilTicketLine(long soilTicketLineID) throws ServerArchipelException {
        // Rounds half up to a whole count: 4.5 gives 5.
        return (int) Math.round(getDeliveryQtyForSoilTicketLine(soilTicketLineID));
    }

    @Override
    public double getTaxPercForEDIFaktSeeburger(long vatID, Date fromBillingDate, Date upToBillingDate) throws ServerArchipelException {
        // Takes the highest percentage among the various rows of lines in that tax group, on
        // invoices dated between the two dates inclusive. When nothing matches, MAX is NULL and
        // the result is 0.
        return queryDouble("SELECT MAX(ILV.PERCENTAGE) FROM INVOICELINE IL, INVOICELINEVARIOUS ILV, INVOICEHEADER IH "
            + "WHERE ILV.INVOICELINE_ID = IL.INVOICELINE_ID AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND IL.TAXGROUP_ID = ? "
            + "AND IH.INVOICEDATE BETWEEN ? AND ?", vatID, fromBillingDate, upToBillingDate);
    }

    // ------------------------------------------------------------------ collections

    @Override
    public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges) throws ServerArchipelException {
        // Each shorter overload fills the flags it does not take with false, so none of them
        // excludes dummy lines or merges wearer movement or pool group lines.
        return getCollection(selCriteria, aggregateSpecialCharges, false, false, false, false, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria invhcr, boolean aggregateSpecialCharges, boolean aggregateVATLines) throws ServerArchipelException {
        return getCollection(invhcr, aggregateSpecialCharges, false, aggregateVATLines, false, false, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges, boolean aggregateFSC, boolean aggregateTax) throws ServerArchipelException {
        return getCollection(selCriteria, aggregateSpecialCharges, aggregateFSC, aggregateTax, false, false, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges, boolean aggregateFSC, boolean aggregateTax,
        boolean aggregateWearerMovement) throws ServerArchipelException {
        return getCollection(selCriteria, aggregateSpecialCharges, aggregateFSC, aggregateTax, aggregateWearerMovement, false, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges, boolean aggregateFSC, boolean aggregateTax,
        boolean aggregateWearerMovement, boolean aggregatePoolGroup) throws ServerArchipelException {
        return getCollection(selCriteria, aggregateSpecialCharges, aggregateFSC, aggregateTax, aggregateWearerMovement, aggregatePoolGroup, false);
    }

    /**
     * The lines the criteria select. Each aggregation flag merges the lines of its kind that share
     * invoice, line type, code and price into one line (quantities and amounts summed): special
     * charge lines, fuel surcharge lines (percentage lines without special charge), tax lines (line
     * types with a tax type), wearer movement lines (product lines of a wearer) and pool group lines
     * (product lines without a wearer). excludeDummy leaves out lines without quantity and amount.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria selCriteria, boolean aggregateSpecialCharges, boolean aggregateFSC, boolean aggregateTax,
        boolean aggregateWearerMovement, boolean aggregatePoolGroup, boolean excludeDummy) throws ServerArchipelException {
        // Merging works on the objects this query returns, so the merged lines are never written
        // back.
        ArrayList<InvoiceLine> lines = getCollection(selCriteria);
        HashMap<Long, Integer> taxTypes = new HashMap<Long, Integer>();
        // The tax type of every line type is read only when tax lines are to be merged. With the
        // flag off the map stays empty, and no line is merged on its tax type.
        if (aggregateTax) {
            for (Object[] row : queryRows("SELECT INVOICELINETYPE_ID, NVL(TAXTYPE, 0) FROM INVOICELINETYPE")) {
                taxTypes.put(asLong(row[0]), (int) asLong(row[1]));
            }
        }
        ArrayList result = new ArrayList();
        LinkedHashMap<String, InvoiceLine> merged = new LinkedHashMap<String, InvoiceLine>();
        for (InvoiceLine line : lines) {
            // A line is skipped only when its quantity and amount are both exactly 0. A line with
            // quantity 0 and amount 5 stays.
            if (excludeDummy && line.getBilledQty() == 0 && line.getAmount() == 0) {
                continue;
            }
            boolean aggregate = false;
            if (line instanceof InvoiceLineVarious) {
                InvoiceLineVarious ilv = (InvoiceLineVarious) line;
                // A various line is merged as a special charge line when it has a charge, or as a
                // percentage line when it has no charge and a nonzero percentage.
                aggregate = (aggregateSpecialCharges && ilv.getSpecialCharge() != null)
                    || (aggregateFSC && ilv.getSpecialCharge() == null && ilv.getPercentage() != 0);
            } else if (line instanceof InvoiceLineProduct) {
                boolean wearer = ((InvoiceLineProduct) line).getWearerEmployment() != null;
                aggregate = (aggregateWearerMovement && wearer) || (aggregatePoolGroup && !wearer);
            }
            Integer taxType = line.getInvoiceLineType() == null ? null : taxTypes.get(line.getInvoiceLineType().getID());
            // A tax-typed line is merged whatever its kind, even if none of the other flags
            // applied.
            aggregate = aggregate || (taxType != null && taxType.intValue() != 0);
            if (!aggregate) {
                result.add(line);
                continue;
            }
            // Lines merge only when invoice, line type id, code and price all agree. For example,
            // two lines with the same code at prices 2.5 and 3.0 stay separate.
            String key = (line.getInvoiceHeader() == null ? 0 : line.getInvoiceHeader().getID()) + "|"
                + (line.getInvoiceLineType() == null ? 0 : line.getInvoiceLineType().getID()) + "|" + line.getCode() + "|" + line.getPrice();
            InvoiceLine first = merged.get(key);
            if (first == null) {
                // The first line of a key stays in the result at its original position and absorbs
                // the later ones. Its other fields, such as description and line number, remain
                // those of the first line.
                merged.put(key, line);
                result.add(line);
            } else {
                // Example: quantities 3 and 2 with amounts 30 and 20 give one line with quantity 5
                // and amount 50. The price stays as it was, since it is part of the key.
                first.setBilledQty(first.getBilledQty() + line.getBilledQty());
                first.setAmount(first.getAmount() + line.getAmount());
                first.setAdjustmentAmount(first.getAdjustmentAmount() + line.getAdjustmentAmount());
                first.setAdjustmentBilledQty(first.getAdjustmentBilledQty() + line.getAdjustmentBilledQty());
            }
        }
        return result;
    }

    @Override
    public ArrayList getCollectionSimple(SelectionCriteria selCriteria) throws ServerArchipelException {
        // No merging and no dummy filter: the lines exactly as the criteria select them.
        return getCollection(selCriteria);
    }

    @Override
    public ArrayList getInvoiceLinesCorrection(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Only the invoice's lines with an adjustment reason, which are the lines
        // AMOUNT_OR_ADJUSTMENT counts at their adjusted amount.
        return selectLines("IL.INVOICEHEADER_ID = ? AND IL.ADJUSTMENTREASON_ID IS NOT NULL", invoiceHeader.getID());
    }

    @Override
    public ArrayList getLinesToRecordLostCustomer(long customerID) throws ServerArchipelException {
        // All lines of the customer's invoices whose status is the one given by type 'IN' and code
        // '1' in STATUS.
        return selectLines("IH.DELTOCUSTOMER_LINK_ID = ? AND IH.STATUS_ID IN (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'IN' AND CODE = '1')", customerID);
    }

    @Override
    public ArrayList getSpecChargeCodes(long invoiceLineId) throws ServerArchipelException {
        // The callers pass a line id (the invoice's codes come from the header's getSpecChargeCodes).
        ArrayList codes = new ArrayList();
        // The filter is by one line id, so the list holds at most one code, and is empty when that
        // line has no special charge.
        for (Object[] row : queryRows("SELECT DISTINCT IL.CODE FROM INVOICELINE IL, INVOICELINEVARIOUS ILV WHERE ILV.INVOICELINE_ID = IL.INVOICELINE_ID "
            + "AND ILV.SPECIALCHARGE_ID IS NOT NULL AND IL.INVOICELINE_ID = ? ORDER BY IL.CODE", invoiceLineId)) {
            codes.add(row[0]);
        }
        return codes;
    }

    @Override
    public ArrayList getInvoiceLineCodeAndDescription(int invoiceLineType, long invoiceLineSubTypeID, long customerID, long acsryPlanID,
        long defaulterID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // The newest matching line (highest id) gives the result, and the loop stops after it. The
        // list is empty, or exactly [code, description].
        for (Object[] row : queryRows("SELECT IL.CODE, IL.DESCRIPTION FROM INVOICELINE IL, INVOICEHEADER IH, INVOICELINETYPE ILT "
            + "WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID AND ILT.TYPE = ? "
            + "AND IL.INVOICELINESUBTYPE = ? AND IH.DELTOCUSTOMER_LINK_ID = ? ORDER BY IL.INVOICELINE_ID DESC", invoiceLineType, invoiceLineSubTypeID, customerID)) {
            result.add(row[0]);
            result.add(row[1]);
            break;
        }
        return result;
    }

    @Override
    public String getInvoiceLineSubTypeDescription(long id_invoiceln) throws ServerArchipelException {
        // Null when the line is missing or its subtype has no INVOICELINESUBTYPE row.
        ArrayList<Object[]> rows = queryRows("SELECT ILST.FACTORYDESCRIPTION FROM INVOICELINE IL, INVOICELINESUBTYPE ILST "
            + "WHERE ILST.INVOICELINESUBTYPE_ID = IL.INVOICELINESUBTYPE AND IL.INVOICELINE_ID = ?", id_invoiceln);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    @Override
    public ArrayList getCummulatedInvoiceLineInfo(long fatherInvoiceLineID, Date billingDate) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // The argument is compared with the delivered-to customer of the invoice. Each row is
        // {product list id, billed quantity summed over invoices dated strictly before the date}.
        // Product rows without a product list are grouped under id 0 by asLong.
        for (Object[] row : queryRows("SELECT ILP.PRODUCTLISTPERCUSTOMER_ID, NVL(SUM(IL.BILLEDQTY), 0) FROM INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH "
            + "WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND IH.DELTOCUSTOMER_LINK_ID = ? "
            + "AND IH.INVOICEDATE < ? GROUP BY ILP.PRODUCTLISTPERCUSTOMER_ID", fatherInvoiceLineID, billingDate)) {
            result.add(new Object[] {Long.valueOf(asLong(row[0])), Double.valueOf(asDouble(row[1]))});
        }
        return result;
    }

    @Override
    public ArrayList getSumAmountAndQtyForTaxAndCostCenter(long invoiceHeaderID, String subType, long invoiceLineTypeID, int accountSubType,
        int subSubType) throws ServerArchipelException {
        // Groups the cost center rows of the invoice's lines of one line type.
        return sumPerCostCenter("IL.INVOICEHEADER_ID = ? AND IL.INVOICELINETYPE_ID = ?", invoiceHeaderID, invoiceLineTypeID);
    }

    @Override
    public ArrayList getSumAmountAndQtyForTaxAndCostCenter(long invoiceHeaderID, String consinvsub, long costCenterID) throws ServerArchipelException {
        // Limited to one cost center, so at most one row comes back.
        return sumPerCostCenter("IL.INVOICEHEADER_ID = ? AND CCIL.COSTCENTER_ID = ?", invoiceHeaderID, costCenterID);
    }

    /** Rows of {cost center id, amount, quantity} summed over the cost center lines. */
    private ArrayList sumPerCostCenter(String where, Object... params) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // The where text is appended after AND. For example, two rows for cost center 5 with
        // amounts 10 and 15 and quantities 1 and 2 give {5, 25.0, 3.0}.
        for (Object[] row : queryRows("SELECT CCIL.COSTCENTER_ID, NVL(SUM(CCIL.AMOUNT), 0), NVL(SUM(CCIL.QUANTITY), 0) FROM INVOICELINE IL, "
            + "COSTCENTERINVOICELINE CCIL WHERE CCIL.INVOICELINE_ID = IL.INVOICELINE_ID AND " + where + " GROUP BY CCIL.COSTCENTER_ID "
            + "ORDER BY CCIL.COSTCENTER_ID", params)) {
            result.add(new Object[] {Long.valueOf(asLong(row[0])), Double.valueOf(asDouble(row[1])), Double.valueOf(asDouble(row[2]))});
        }
        return result;
    }

    /** Lines of one invoice (and of its child invoices), for the export layouts. */
    private ArrayList linesOfInvoice(long invoiceHeaderID) throws ServerArchipelException {
        // The parent condition also brings in the invoices that name this one as parent.
        // selectLines orders by header, so each invoice's lines stay together.
        return selectLines("(IL.INVOICEHEADER_ID = ? OR IH.PARENTINVOICEHEADER_ID = ?)", invoiceHeaderID, invoiceHeaderID);
    }

    @Override
    public ArrayList getLinesForEDIFaktSeeburger(InvoiceHeader invHeader) throws ServerArchipelException {
        return linesOfInvoice(invHeader.getID());
    }

    @Override
    public InvoiceLineProduct getResidualLineForEDIFaktSeeburger(InvoiceHeader invHeader) throws ServerArchipelException {
        // The first product line of the invoice, in line-number order, whose replacement price is
        // not zero, or null when there is none.
        for (InvoiceLine line : selectLines("IL.INVOICEHEADER_ID = ? AND ILP.INVOICELINE_ID IS NOT NULL AND ILP.REPLACEMENTPRICE <> 0", invHeader.getID())) {
            return (InvoiceLineProduct) line;
        }
        return null;
    }

    @Override
    public ArrayList getResValueLinesForEDIFaktSeeburger(InvoiceHeader invHeader, long vatID) throws ServerArchipelException {
        // Same test as above, limited to one tax group, with all matches returned.
        return selectLines("IL.INVOICEHEADER_ID = ? AND ILP.INVOICELINE_ID IS NOT NULL AND ILP.REPLACEMENTPRICE <> 0 AND IL.TAXGROUP_ID = ?", invHeader.getID(), vatID);
    }

    @Override
    public ArrayList getLinesForEDIFaktRipplinger(InvoiceHeader invHeader) throws ServerArchipelException {
        return linesOfInvoice(invHeader.getID());
    }

    @Override
    public ArrayList getLinesRotaformExport_NormalInvoice(long invoiceHeaderID, Language customerLanguage) throws ServerArchipelException {
        // Only the invoice's own lines; lines of invoices naming it as parent are not included.
        return selectLines("IL.INVOICEHEADER_ID = ?", invoiceHeaderID);
    }

    @Override
    public ArrayList getLinesRotaformExport_Additions(long invoiceHeaderID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // The additions of every line of the invoice, flattened into one list in line order and
        // then in each line's addition order.
        for (InvoiceLine line : selectLines("IL.INVOICEHEADER_ID = ?", invoiceHeaderID)) {
            // The export prints the line's type, number, code, description and price and the wearer's name.
            for (Object o : getInvoiceLinesAddition(line.getID())) {
                obvatia.bl.billing.InvoiceLineAddition a = (obvatia.bl.billing.InvoiceLineAddition) o;
                // The addition is pointed at the fully loaded line, in place of the stub reference
                // getInvoiceLinesAddition gives it.
                a.setInvoiceLine(line);
                if (a.getWearerEmployment() != null) {
                    // One lookup per addition with a wearer. When no wearer row is found, the
                    // employment keeps no wearer.
                    for (Object[] row : queryRows("SELECT W.WEARER_ID, W.FULLNAME FROM WEAREREMPLOYMENT WE, WEARER W "
                        + "WHERE W.WEARER_ID = WE.WEARER_ID AND WE.WEAREREMPLOYMENT_ID = ?", a.getWearerEmployment().getID())) {
                        a.getWearerEmployment().setWearer(new obvatia.bl.garment.Wearer(asLong(row[0])));
                        a.getWearerEmployment().getWearer().setFullName((String) row[1]);
                    }
                }
                result.add(a);
            }
        }
        return result;
    }

    @Override
    public ArrayList getLinesRotaformExport_ConsInvoice(long invoiceHeaderID, Language customerLanguage) throws ServerArchipelException {
        return linesOfInvoice(invoiceHeaderID);
    }

    @Override
    public ArrayList getLinesRotaformExport_ConsInvoiceLayout3(long invoiceHeaderID, Language customerLanguage) throws ServerArchipelException {
        return linesOfInvoice(invoiceHeaderID);
    }

    @Override
    public ArrayList getAllLinesForConsolidatedVolvoExport(long invoiceHeaderID) throws ServerArchipelException {
        return linesOfInvoice(invoiceHeaderID);
    }

    @Override
    public ArrayList getAllLinesForVolvoExport(long invoiceHeaderID) throws ServerArchipelException {
        // Lines whose type has no tax type. The outer join together with NVL puts lines without a
        // type in this list.
        return selectLines("IL.INVOICEHEADER_ID = ? AND NVL(ILT.TAXTYPE, 0) = 0", invoiceHeaderID);
    }

    @Override
    public ArrayList getAllTaxLinesForVolvoExport(long invoiceHeaderID) throws ServerArchipelException {
        // The complement of the list above: only lines whose type has a nonzero tax type.
        return selectLines("IL.INVOICEHEADER_ID = ? AND NVL(ILT.TAXTYPE, 0) <> 0", invoiceHeaderID);
    }

    @Override
    public ArrayList getAllInvoiceLinesForStralforsExport(long invoiceHeaderID, long headerEntityID, boolean aggregatePrepayment, int fetchFSC,
        Language customerLanguage, boolean includeImageCareRent, boolean getOnlyGarments) throws ServerArchipelException {
        ArrayList lines = getAllInvoiceLinesForStralforsExport(invoiceHeaderID, headerEntityID, aggregatePrepayment, fetchFSC, customerLanguage,
            includeImageCareRent);
        if (getOnlyGarments) {
            // Keeps only product lines with a wearer employment. Various lines and product lines
            // without a wearer are removed.
            lines.removeIf(o -> !(o instanceof InvoiceLineProduct) || ((InvoiceLineProduct) o).getWearerEmployment() == null);
        }
        return lines;
    }

    @Override
    public ArrayList getAllInvoiceLinesForStralforsExport(long invoiceHeaderID, long headerEntityID, boolean aggregatePrepayment, int fetchFSC,
        Language customerLanguage, boolean includeImageCareRent) throws ServerArchipelException {
        SelectionCriteria sc = headerCriteria(invoiceHeaderID);
        // A header id of zero or less switches to the consolidated case, where headerEntityID
        // names the consolidated invoice.
        if (invoiceHeaderID <= 0) {
            // (-1, consolidated invoice id): the lines of the invoices it consolidates, grouped per invoice
            sc = new SelectionCriteria();
            sc.addCondition("invoiceHeader.parentInvoiceHeader", 1, Long.valueOf(headerEntityID), 9);
            sc.addCondition("invoiceHeader", 2, Long.valueOf(headerEntityID), 9);
        }
        // Percentage lines without a special charge are merged when fetchFSC is nonzero, and dummy
        // lines are always left out.
        ArrayList lines = getCollection(sc, false, fetchFSC != 0, false, false, false, true);
        // Truth table with 18: a line of type 18 gives (true != true), so it stays; any other type
        // gives (false != true), so it goes. With -18 the test uses false, so type-18 lines go and
        // all others stay.
        if (fetchFSC != 0) {
            // 18: only the lines of line type 18 (the tax lines); -18: every line but those
            lines.removeIf(o -> (((InvoiceLine) o).getInvoiceLineType().getType() == Math.abs(fetchFSC)) != (fetchFSC > 0));
        }
        return lines;
    }

    @Override
    public ArrayList getAllInvoiceLinesForStralforsExportCostReport(long invoiceHeaderID, long headerEntityID, Language customerLanguage) throws ServerArchipelException {
        // The cost center report rows of all the invoice's lines, in the order costCenterReports
        // sorts them.
        return getCostCenterReportLinesOfInvoice(invoiceHeaderID);
    }

    /**
     * The DTOs carry only the line id and the line number; the caller fills the rest. The where
     * text follows an AND, and the order matches selectLines.
     */
    private ArrayList<DTOInvoiceLineRequest> hungarianLines(String where, Object... params) throws ServerArchipelException {
        ArrayList<DTOInvoiceLineRequest> result = new ArrayList<DTOInvoiceLineRequest>();
        for (Object[] row : queryRows("SELECT IL.INVOICELINE_ID, IL.LINENUMBER FROM INVOICELINE IL, INVOICEHEADER IH WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND "
            + where + " ORDER BY IL.INVOICEHEADER_ID, IL.LINENUMBER, IL.INVOICELINE_ID", params)) {
            DTOInvoiceLineRequest dto = new DTOInvoiceLineRequest();
            dto.setInvoiceLineID(asLong(row[0]));
            dto.setLineNumber((int) asLong(row[1]));
            result.add(dto);
        }
        return result;
    }

    /**
     * The lines of a consolidated invoice and of the invoices it consolidates. As HungarianTaxExport
     * calls it: the consolidated invoice's id, then the language of the line texts.
     */
    @Override
    public List<DTOInvoiceLineRequest> getAllLinesForConsolidatedHUTaxExport(long invoiceHeaderID, long languageID) throws ServerArchipelException {
        return hungarianLines("(IH.PARENTINVOICEHEADER_ID = ? OR IH.INVOICEHEADER_ID = ?)", invoiceHeaderID, invoiceHeaderID);
    }

    /** The lines of a regular invoice; the caller passes the invoice id, then the language of the line texts. */
    @Override
    public List<DTOInvoiceLineRequest> getAllLinesForRegularInvoicesHUTaxExport(long invoiceHeaderID, long languageID) throws ServerArchipelException {
        return hungarianLines("IH.INVOICEHEADER_ID = ?", invoiceHeaderID);
    }

    /**
     * The own lines of a credit invoice; the caller passes the credit invoice's id, the credited
     * invoice's id, then the language of the line texts.
     */
    @Override
    public List<DTOInvoiceLineRequest> getAllLinesForCreditedInvoicesHUTaxExport(long invoiceHeaderID, long creditedInvoiceHeaderID, long languageID) throws ServerArchipelException {
        // Lines that already record a credit line in CREDITINVOICELINE_ID are left out.
        return hungarianLines("IH.INVOICEHEADER_ID = ? AND IL.CREDITINVOICELINE_ID IS NULL", invoiceHeaderID);
    }

    @Override
    public List<DTOInvoiceVATSummary> getAllTaxLinesforHUTaxExport(long invoiceHeaderID) throws ServerArchipelException {
        ArrayList<DTOInvoiceVATSummary> result = new ArrayList<DTOInvoiceVATSummary>();
        // The inner join to the line type drops lines without a type. Each tax line's amount is
        // carried as its VAT amount, in line-number order.
        for (Object[] row : queryRows("SELECT IL.INVOICELINE_ID, IL.AMOUNT FROM INVOICELINE IL, INVOICELINETYPE ILT WHERE ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
            + "AND NVL(ILT.TAXTYPE, 0) <> 0 AND IL.INVOICEHEADER_ID = ? ORDER BY IL.LINENUMBER", invoiceHeaderID)) {
            DTOInvoiceVATSummary dto = new DTOInvoiceVATSummary();
            dto.setInvoiceLineID(asLong(row[0]));
            dto.setVatAmountHUF(asDouble(row[1]));
            result.add(dto);
        }
        return result;
    }

    // ------------------------------------------------------------------ turnover groups

    @Override
    public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups,
        Customer customer, Currency currency, boolean isAMINS, boolean isRemas) throws ServerArchipelException {
        // Every shorter overload passes false for isUES when it does not take one, and null for
        // each later argument, so those sources are skipped in the full method.
        updateTurnoverGroupForInvoiceLine(invLine, turnoverGroups, isEDIFaktSeeburger, siRevenueTurnoverGroups, customer, currency, isAMINS, isRemas,
            false, null, null, null, null, null, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups,
        Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(invLine, turnoverGroups, isEDIFaktSeeburger, siRevenueTurnoverGroups, customer, currency, isAMINS, isRemas,
            isUES, null, null, null, null, null, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups,
        Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(invLine, turnoverGroups, isEDIFaktSeeburger, siRevenueTurnoverGroups, customer, currency, isAMINS, isRemas,
            isUES, customerTurnoverGroups, null, null, null, null, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups,
        Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups,
        TurnoverGroup[] customerSpecificTurnoverGroups) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(invLine, turnoverGroups, isEDIFaktSeeburger, siRevenueTurnoverGroups, customer, currency, isAMINS, isRemas,
            isUES, customerTurnoverGroups, customerSpecificTurnoverGroups, null, null, null, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups,
        Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups,
        TurnoverGroup[] customerSpecificTurnoverGroups, TurnoverGroup[] resValueTurnoverGroups) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(invLine, turnoverGroups, isEDIFaktSeeburger, siRevenueTurnoverGroups, customer, currency, isAMINS, isRemas,
            isUES, customerTurnoverGroups, customerSpecificTurnoverGroups, resValueTurnoverGroups, null, null, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups,
        Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups,
        TurnoverGroup[] customerSpecificTurnoverGroups, TurnoverGroup[] resValueTurnoverGroups, HashMap customerTaxGroupDefLines) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(invLine, turnoverGroups, isEDIFaktSeeburger, siRevenueTurnoverGroups, customer, currency, isAMINS, isRemas,
            isUES, customerTurnoverGroups, customerSpecificTurnoverGroups, resValueTurnoverGroups, customerTaxGroupDefLines, null, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups,
        Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups,
        TurnoverGroup[] customerSpecificTurnoverGroups, TurnoverGroup[] resValueTurnoverGroups, HashMap customerTaxGroupDefLines,
        TurnoverGroup[] certificateOfDestructionTurnoverGroups) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(invLine, turnoverGroups, isEDIFaktSeeburger, siRevenueTurnoverGroups, customer, currency, isAMINS, isRemas,
            isUES, customerTurnoverGroups, customerSpecificTurnoverGroups, resValueTurnoverGroups, customerTaxGroupDefLines,
            certificateOfDestructionTurnoverGroups, null);
    }

    /**
     * Gives the line its turnover group and stores it: the group of the line's subtype in the first
     * per-subtype array given (last ones first), else the group of its line type (in the array
     * indexed by line type, or the map by line type), else the group of the line type itself. A
     * line left without any group is an error. The tax group follows the turnover group when the
     * line has none. A line without amounts per turnover group and unit gets its whole amount
     * under its turnover group and unit.
     */
    @Override
    public void updateTurnoverGroupForInvoiceLine(InvoiceLine invLine, ArrayList turnoverGroups, boolean isEDIFaktSeeburger, TurnoverGroup[] siRevenueTurnoverGroups,
        Customer customer, Currency currency, boolean isAMINS, boolean isRemas, boolean isUES, ArrayList customerTurnoverGroups,
        TurnoverGroup[] customerSpecificTurnoverGroups, TurnoverGroup[] resValueTurnoverGroups, HashMap customerTaxGroupDefLines,
        TurnoverGroup[] certificateOfDestructionTurnoverGroups, HashMap invLineTypeTurnoverGroups) throws ServerArchipelException {
        InvoiceLineType type = invLine.getInvoiceLineType();
        // Without a type the number is -1, which fails every array bounds check below, so only the
        // stored fallback group can apply.
        int lineType = type == null ? -1 : type.getType();
        // The subtype is the index into the per-subtype arrays. A subtype beyond an array's length
        // skips that array.
        int subType = (int) invLine.getInvoiceLineSubType();
        TurnoverGroup group = null;
        // The arrays are tried in the order certificate of destruction, residual value, customer
        // specific, and the first non-null entry wins. For example, with subtype 2, a null first
        // array, a null entry at 2 in the second and group G at 2 in the third, the result is G.
        for (TurnoverGroup[] perSubType : new TurnoverGroup[][] {certificateOfDestructionTurnoverGroups, resValueTurnoverGroups, customerSpecificTurnoverGroups}) {
            if (group == null && perSubType != null && subType >= 0 && subType < perSubType.length) {
                group = perSubType[subType];
            }
        }
        if (group == null && invLineTypeTurnoverGroups != null && type != null) {
            // The map is looked up by line type id as a Long first, then by type number as an
            // Integer. A value that is not a TurnoverGroup counts as absent.
            Object o = invLineTypeTurnoverGroups.get(Long.valueOf(type.getID()));
            if (o == null) {
                o = invLineTypeTurnoverGroups.get(Integer.valueOf(lineType));
            }
            group = o instanceof TurnoverGroup ? (TurnoverGroup) o : null;
        }
        // This array is indexed by line type number, unlike the per-subtype arrays above.
        if (group == null && siRevenueTurnoverGroups != null && lineType >= 0 && lineType < siRevenueTurnoverGroups.length) {
            group = siRevenueTurnoverGroups[lineType];
        }
        // Falls back to the group stored on the line type row. An id of 0 or a missing row leaves
        // the group unset.
        if (group == null && type != null && type.getID() > 0) {
            long id = queryLong("SELECT TURNOVERGROUP_ID FROM INVOICELINETYPE WHERE INVOICELINETYPE_ID = ?", type.getID());
            group = id > 0 ? new TurnoverGroup(id) : null;
        }
        // The line's own group is the last choice, so any configured source above wins over it.
        if (group == null && invLine.getTurnoverGroup() != null && invLine.getTurnoverGroup().getID() > 0) {
            group = invLine.getTurnoverGroup();
        }
        // Raises an error naming the line's code and, when known, its line type number. Neither
        // the line row nor the object is changed in that case.
        if (group == null || group.getID() <= 0) {
            throw new ServerArchipelException("No turnover group for invoice line " + invLine.getCode()
                + (type == null ? "" : " of line type " + lineType));
        }
        invLine.setTurnoverGroup(group);
        // Filled only when the caller has not already split the amount. Example: group 12 and unit
        // 3 give the single key "12||3" holding the line's full amount.
        if (invLine.getAmountPerCustomerTurnoverGroupAndBU() == null) {
            // the line's amount under "turnoverGroupID||businessUnitID" (its processing unit, else the
            // session's unit), as the callers total it per turnover group (forecast, AR details)
            BusinessUnit unit = invLine.getProcessingBusinessUnit() != null && invLine.getProcessingBusinessUnit().getID() > 0
                ? invLine.getProcessingBusinessUnit() : getSession().getCurrentBusinessUnit();
            HashMap amounts = new HashMap(1);
            amounts.put(group.getID() + "||" + unit.getID(), Double.valueOf(invLine.getAmount()));
            invLine.setAmountPerCustomerTurnoverGroupAndBU(amounts);
        }
        // A tax group already on the line wins; the turnover group's tax group only fills a gap.
        if (invLine.getTaxGroup() == null && group.getTaxGroup() != null) {
            invLine.setTaxGroup(group.getTaxGroup());
        }
        // Stores the group and the possibly still empty tax group. The amount map stays on the
        // object only.
        exec("UPDATE INVOICELINE SET TURNOVERGROUP_ID = ?, TAXGROUP_ID = ? WHERE INVOICELINE_ID = ?", group.getID(),
            idOrNull(invLine.getTaxGroup()), invLine.getID());
    }

    @Override
    public void fillCustomerTurnoverGroupForInvoiceLine(InvoiceLine invLine, Customer customer, Currency currency, boolean isAMINS, boolean isRemas) throws ServerArchipelException {
        // Acts only on lines without a group, and touches the object alone, not the row. A type
        // with no group on its row leaves the group null.
        if (invLine.getTurnoverGroup() == null && invLine.getInvoiceLineType() != null) {
            long id = queryLong("SELECT TURNOVERGROUP_ID FROM INVOICELINETYPE WHERE INVOICELINETYPE_ID = ?", invLine.getInvoiceLineType().getID());
            invLine.setTurnoverGroup(id > 0 ? new TurnoverGroup(id) : null);
        }
    }

    @Override
    public void determineTurnoverGroupForInvoiceLine(InvoiceLine invLine, int type, TurnoverGroup[] siRevenueTurnoverGroups) throws ServerArchipelException {
        // The type number is passed in rather than read from the line. An empty slot falls back to
        // the line type's stored group.
        if (siRevenueTurnoverGroups != null && type >= 0 && type < siRevenueTurnoverGroups.length && siRevenueTurnoverGroups[type] != null) {
            invLine.setTurnoverGroup(siRevenueTurnoverGroups[type]);
        } else {
            fillCustomerTurnoverGroupForInvoiceLine(invLine, null, null, false, false);
        }
    }

    // ------------------------------------------------------------------ cost centers

    @Override
    public void createCostCenterInvoiceLines(long invoiceLineID, ArrayList costCenterLines) throws ServerArchipelException {
        // A null list leaves the stored cost center rows as they are. An empty list deletes them
        // all, because the delete runs before the loop.
        if (costCenterLines == null) {
            return;
        }
        // Replace, not merge: the old rows go first, so the stored set is exactly the list given.
        exec("DELETE FROM COSTCENTERINVOICELINE WHERE INVOICELINE_ID = ?", invoiceLineID);
        for (Object o : costCenterLines) {
            CostCenterInvoiceLine ccil = (CostCenterInvoiceLine) o;
            // Unlike bindLine, the timestamp here is the database clock, and the user comes from
            // the base class's getSysUserID.
            exec("INSERT INTO COSTCENTERINVOICELINE (INVOICELINE_ID, COSTCENTER_ID, QUANTITY, DELIVEREDQUANTITY, AMOUNT, ORIGINALAMOUNT, SYSTEMUSER_ID, TIMESTAMP) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", invoiceLineID, idOrNull(ccil.getCostCenter()), ccil.getQuantity(),
                ccil.getDeliveredQuantity(), ccil.getAmount(), ccil.getOriginalAmount(), getSysUserID());
        }
    }

    @Override
    public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineId) throws ServerArchipelException {
        ArrayList<CostCenterInvoiceLine> result = new ArrayList<CostCenterInvoiceLine>();
        // Ordered by cost center id, so the lines come back in a fixed order.
        for (Object[] row : queryRows("SELECT INVOICELINE_ID, COSTCENTER_ID, QUANTITY, DELIVEREDQUANTITY, AMOUNT, ORIGINALAMOUNT FROM COSTCENTERINVOICELINE "
            + "WHERE INVOICELINE_ID = ? ORDER BY COSTCENTER_ID", invoiceLineId)) {
            result.add(toCostCenterLine(row));
        }
        return result;
    }

    /**
     * Expects the six columns in the order of the two selects below: line id, cost center,
     * quantity, delivered quantity, amount, original amount.
     */
    private static CostCenterInvoiceLine toCostCenterLine(Object[] row) {
        CostCenterInvoiceLine ccil = new CostCenterInvoiceLine(asLong(row[0]));
        ccil.setCostCenter(asLong(row[1]) > 0 ? new CostCenter(asLong(row[1])) : null);
        ccil.setQuantity(asDouble(row[2]));
        // The delivered quantity is cut to an int, so a stored 3.9 comes back as 3.
        ccil.setDeliveredQuantity((int) asLong(row[3]));
        ccil.setAmount(asDouble(row[4]));
        ccil.setOriginalAmount(asDouble(row[5]));
        return ccil;
    }

    @Override
    public CostCenterInvoiceLine getCostCenterInvoiceLine(long invoiceLineID, long costcenterID) throws ServerArchipelException {
        for (Object[] row : queryRows("SELECT INVOICELINE_ID, COSTCENTER_ID, QUANTITY, DELIVEREDQUANTITY, AMOUNT, ORIGINALAMOUNT FROM COSTCENTERINVOICELINE "
            + "WHERE INVOICELINE_ID = ? AND COSTCENTER_ID = ?", invoiceLineID, costcenterID)) {
            return toCostCenterLine(row);
        }
        return null;
    }

    @Override
    public long getCostCenterIdFromCostCenterInvoiceLines(long invoiceLineId) throws ServerArchipelException {
        // With several cost centers the smallest id wins. With none, MIN is NULL and the result is
        // 0.
        return queryLong("SELECT MIN(COSTCENTER_ID) FROM COSTCENTERINVOICELINE WHERE INVOICELINE_ID = ?", invoiceLineId);
    }

    @Override
    public CostCenter getCostCenter(long invoiceLineID) throws ServerArchipelException {
        long id = getCostCenterIdFromCostCenterInvoiceLines(invoiceLineID);
        if (id <= 0) {
            // A line with no cost center rows falls back to the cost center on the line row
            // itself.
            id = queryLong("SELECT COSTCENTER_ID FROM INVOICELINE WHERE INVOICELINE_ID = ?", invoiceLineID);
        }
        return id > 0 ? new CostCenter(id) : null;
    }

    @Override
    public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invHeader) throws ServerArchipelException {
        // The smallest cost center id across all cost center rows of the invoice's lines, or null
        // when there are none.
        long id = queryLong("SELECT MIN(CCIL.COSTCENTER_ID) FROM COSTCENTERINVOICELINE CCIL, INVOICELINE IL WHERE CCIL.INVOICELINE_ID = IL.INVOICELINE_ID "
            + "AND IL.INVOICEHEADER_ID = ?", invHeader.getID());
        return id > 0 ? new CostCenter(id) : null;
    }

    @Override
    public void updateCostCenterInvLines(long invoiceHeaderIDtoByUpdated, long costcenterIDfromCreditInfoInHeader) throws ServerArchipelException {
        // The cost center rows are updated before the line rows. The subquery selects the lines by
        // header either way, so the order does not change which rows are hit.
        exec("UPDATE COSTCENTERINVOICELINE SET COSTCENTER_ID = ? WHERE INVOICELINE_ID IN (SELECT INVOICELINE_ID FROM INVOICELINE WHERE INVOICEHEADER_ID = ?)",
            costcenterIDfromCreditInfoInHeader, invoiceHeaderIDtoByUpdated);
        exec("UPDATE INVOICELINE SET COSTCENTER_ID = ? WHERE INVOICEHEADER_ID = ?", costcenterIDfromCreditInfoInHeader, invoiceHeaderIDtoByUpdated);
    }

    @Override
    public void deleteCostCenterInfo(long invoiceLineID) throws ServerArchipelException {
        // Clears both the cost center lines and the cost center report rows of the line, so
        // neither is left describing a split that no longer exists.
        exec("DELETE FROM COSTCENTERINVOICELINE WHERE INVOICELINE_ID = ?", invoiceLineID);
        exec("DELETE FROM COSTCENTERREPORT WHERE INVOICELINE_ID = ?", invoiceLineID);
    }

    @Override
    public void deleteCostCenterInfo(long invoiceLineID, long costCenterID) throws ServerArchipelException {
        exec("DELETE FROM COSTCENTERINVOICELINE WHERE INVOICELINE_ID = ? AND COSTCENTER_ID = ?", invoiceLineID, costCenterID);
        exec("DELETE FROM COSTCENTERREPORT WHERE INVOICELINE_ID = ? AND COSTCENTER_ID = ?", invoiceLineID, costCenterID);
    }

    @Override
    public void createCostCenterReport(long invoiceLineID, ArrayList lines) throws ServerArchipelException {
        // Unlike createCostCenterInvoiceLines, nothing is deleted first, so calling this twice
        // stores each row twice.
        if (lines == null) {
            return;
        }
        for (Object o : lines) {
            CostCenterReport ccr = (CostCenterReport) o;
            exec("INSERT INTO COSTCENTERREPORT (INVOICELINE_ID, COSTCENTER_ID, WEEK, YEAR, QUANTITY, DELIVEREDQTY, MINIMUMQTY, AMOUNT, CHANGESPERWEEK, DUMMYDATE, "
                + "SYSTEMUSER_ID, TIMESTAMP) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", invoiceLineID, idOrNull(ccr.getCostCenter()),
                ccr.getWeek(), ccr.getYear(), ccr.getQuantity(), ccr.getDeliveredQty(), ccr.getMinimumQty(), ccr.getAmount(), ccr.getChangesPerWeek(),
                ccr.getDummyDate(), getSysUserID());
        }
    }

    /**
     * The where text follows an AND over the join with INVOICELINE, so it may test CCR or IL
     * columns. Rows are ordered by line, cost center, year and week.
     */
    private ArrayList costCenterReports(String where, Object... params) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Object[] row : queryRows("SELECT CCR.INVOICELINE_ID, CCR.COSTCENTER_ID, CCR.WEEK, CCR.YEAR, CCR.QUANTITY, CCR.DELIVEREDQTY, CCR.MINIMUMQTY, "
            + "CCR.AMOUNT, CCR.CHANGESPERWEEK, CCR.DUMMYDATE FROM COSTCENTERREPORT CCR, INVOICELINE IL WHERE IL.INVOICELINE_ID = CCR.INVOICELINE_ID AND "
            + where + " ORDER BY CCR.INVOICELINE_ID, CCR.COSTCENTER_ID, CCR.YEAR, CCR.WEEK", params)) {
            CostCenterReport ccr = new CostCenterReport(asLong(row[0]));
            // The line is a stub holding only its id.
            ccr.setInvoiceLine(new InvoiceLine(asLong(row[0])));
            ccr.setCostCenter(asLong(row[1]) > 0 ? new CostCenter(asLong(row[1])) : null);
            ccr.setWeek((int) asLong(row[2]));
            ccr.setYear((int) asLong(row[3]));
            ccr.setQuantity(asDouble(row[4]));
            ccr.setDeliveredQty(asDouble(row[5]));
            ccr.setMinimumQty(asDouble(row[6]));
            ccr.setAmount(asDouble(row[7]));
            // A NULL changes-per-week stays null rather than becoming 0.
            ccr.setChangesPerWeek(row[8] == null ? null : Integer.valueOf((int) asLong(row[8])));
            // The driver's date value is turned into a java.sql.Date; NULL stays null.
            ccr.setDummyDate(row[9] instanceof java.util.Date ? new Date(((java.util.Date) row[9]).getTime()) : null);
            result.add(ccr);
        }
        return result;
    }

    @Override
    public ArrayList getCostCenterReports(long invoiceLineID) throws ServerArchipelException {
        return costCenterReports("CCR.INVOICELINE_ID = ?", invoiceLineID);
    }

    @Override
    public ArrayList getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException {
        // Runs the same query as getCostCenterReports, so both give the same rows.
        return costCenterReports("CCR.INVOICELINE_ID = ?", invoiceLineID);
    }

    private ArrayList getCostCenterReportLinesOfInvoice(long invoiceHeaderID) throws ServerArchipelException {
        return costCenterReports("IL.INVOICEHEADER_ID = ?", invoiceHeaderID);
    }

    @Override
    public CostCenterReport getCostCenterReportLine(long invoiceLineID, long costcenterID) throws ServerArchipelException {
        // With several rows, the earliest year and week is returned, following the query's
        // ordering.
        ArrayList lines = costCenterReports("CCR.INVOICELINE_ID = ? AND CCR.COSTCENTER_ID = ?", invoiceLineID, costcenterID);
        return lines.isEmpty() ? null : (CostCenterReport) lines.get(0);
    }

    // ------------------------------------------------------------------ side tables of a line

    @Override
    public void createInvoiceLineAddition(long invoiceLineID, ArrayList lines) throws ServerArchipelException {
        // A null list is a no-op. Rows are only appended, never replaced.
        if (lines == null) {
            return;
        }
        for (Object o : lines) {
            obvatia.bl.billing.InvoiceLineAddition a = (obvatia.bl.billing.InvoiceLineAddition) o;
            // The extended flag is stored as "Y" or "N", and getInvoiceLinesAddition reads it back
            // with the same rule.
            exec("INSERT INTO INVOICELINEADDITION (INVOICELINE_ID, SEQUENCENUMBER, WEEK, YEAR, QUANTITY, EXTENDED, NUMBEROFDISTINCTWEEKS, "
                + "WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", invoiceLineID,
                a.getSequenceNumber(), a.getWeek(), a.getYear(), a.getQuantity(), a.isExtended() ? "Y" : "N", a.getNumberOfDistinctWeeks(),
                idOrNull(a.getWearerEmployment()), getSysUserID());
        }
    }

    @Override
    public ArrayList getInvoiceLinesAddition(long invoiceLineID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // Ordered by sequence number, then year and week, which is the order the Addition export
        // returns.
        for (Object[] row : queryRows("SELECT SEQUENCENUMBER, WEEK, YEAR, QUANTITY, EXTENDED, NUMBEROFDISTINCTWEEKS, WEAREREMPLOYMENT_ID "
            + "FROM INVOICELINEADDITION WHERE INVOICELINE_ID = ? ORDER BY SEQUENCENUMBER, YEAR, WEEK", invoiceLineID)) {
            obvatia.bl.billing.InvoiceLineAddition a = new obvatia.bl.billing.InvoiceLineAddition(invoiceLineID);
            a.setInvoiceLine(new InvoiceLine(invoiceLineID));
            a.setSequenceNumber((int) asLong(row[0]));
            a.setWeek((int) asLong(row[1]));
            a.setYear((int) asLong(row[2]));
            a.setQuantity(asDouble(row[3]));
            // Only a stored "Y" reads as extended.
            a.setExtended("Y".equals(row[4]));
            a.setNumberOfDistinctWeeks((int) asLong(row[5]));
            a.setWearerEmployment(asLong(row[6]) > 0 ? new WearerEmployment(asLong(row[6])) : null);
            result.add(a);
        }
        return result;
    }

    @Override
    public void createCostReportExtraInfo(long invoiceLineID, ArrayList lines) throws ServerArchipelException {
        // A null list is a no-op, and rows are appended without clearing earlier ones.
        if (lines == null) {
            return;
        }
        for (Object o : lines) {
            obvatia.bl.billing.CostReportExtraInfo e = (obvatia.bl.billing.CostReportExtraInfo) o;
            exec("INSERT INTO COSTREPORTEXTRAINFO (INVOICELINE_ID, WEEK, YEAR, STANDARDQUANTITY, SYSTEMUSER_ID, TIMESTAMP) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                invoiceLineID, e.getWeek(), e.getYear(), e.getStandardQuantity(), getSysUserID());
        }
    }

    @Override
    public ArrayList getCostReportExtraInfoLines(long invoiceLineID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Object[] row : queryRows("SELECT WEEK, YEAR, STANDARDQUANTITY FROM COSTREPORTEXTRAINFO WHERE INVOICELINE_ID = ? ORDER BY YEAR, WEEK", invoiceLineID)) {
            obvatia.bl.billing.CostReportExtraInfo e = new obvatia.bl.billing.CostReportExtraInfo(invoiceLineID);
            // The line stub is a product line holding only its id.
            e.setInvoiceLine(new InvoiceLineProduct(invoiceLineID));
            e.setWeek((int) asLong(row[0]));
            e.setYear((int) asLong(row[1]));
            // A NULL standard quantity stays null rather than 0.
            e.setStandardQuantity(row[2] == null ? null : Long.valueOf(asLong(row[2])));
            result.add(e);
        }
        return result;
    }

    @Override
    public void createInvoiceLineClientRents(long invoiceLineID, ArrayList lines) throws ServerArchipelException {
        // A null list is a no-op; each element adds one row for its client and quantity.
        if (lines == null) {
            return;
        }
        for (Object o : lines) {
            obvatia.bl.billing.InvoiceLineClientRent r = (obvatia.bl.billing.InvoiceLineClientRent) o;
            exec("INSERT INTO INVOICELINECLIENTRENT (INVOICELINE_ID, CLIENT_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)",
                invoiceLineID, idOrNull(r.getClient()), r.getQuantity(), getSysUserID());
        }
    }

    /** Each element is {business unit id, quantity, amount}: the part of the line each processing business unit did. */
    @Override
    public void createInvoiceLineActivitiesPerProcBU(long invoiceLineID, ArrayList lines) throws ServerArchipelException {
        if (lines == null) {
            return;
        }
        for (Object o : lines) {
            // An element that is not an array is treated as the business unit itself, with NULL
            // quantity and amount. For example, {7, 12.0} stores unit 7, quantity 12 and a NULL
            // amount.
            Object[] a = o instanceof Object[] ? (Object[]) o : new Object[] {o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : null};
            exec("INSERT INTO INVOICELINEACTIVITYPERBU (INVOICELINE_ID, BUSINESSUNIT_ID, QUANTITY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                invoiceLineID, a.length > 0 ? a[0] : null, a.length > 1 ? a[1] : null, a.length > 2 ? a[2] : null, getSysUserID());
        }
    }

    @Override
    public void createInvoiceLineDetail(InvoiceLine invLine, ArrayList lines) throws ServerArchipelException {
        if (lines == null) {
            return;
        }
        for (Object o : lines) {
            obvatia.bl.billing.InvoiceLineDetail d = (obvatia.bl.billing.InvoiceLineDetail) o;
            // The header id is taken from the line, not from the detail, so all details share
            // their line's invoice.
            exec("INSERT INTO INVOICELINEDETAIL (INVOICELINE_ID, INVOICEHEADER_ID, DETAILLINETYPE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "COSTCENTER_ID, STARTDATE, ENDDATE, INVQTY, INVPERIODPRICE, INVPERIODDISCOUNT, INVCALCPRICE, INVCALCAMOUNT, RENTPERIODPRICETYPE, "
                + "SYSTEMUSER_ID, TIMESTAMP) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", invLine.getID(),
                idOrNull(invLine.getInvoiceHeader()), d.getDetailLineType(), idOrNull(d.getProduct()), idOrNull(d.getSizedefinition()),
                idOrNull(d.getFinishingMethod()), idOrNull(d.getCostCenter()), d.getStartdate(), d.getEnddate(), d.getInvQty(), d.getInvPeriodPrice(),
                d.getInvPeriodDiscount(), d.getInvCalcPrice(), d.getInvCalcAmount(), d.getRentPeriodPriceType(), getSysUserID());
        }
    }

    @Override
    public void createInvoiceLineCurrency(long invoiceLineID, ArrayList currencyLines) throws ServerArchipelException {
        if (currencyLines == null) {
            return;
        }
        for (Object o : currencyLines) {
            obvatia.bl.billing.InvoiceLineCurrency c = (obvatia.bl.billing.InvoiceLineCurrency) o;
            // A null list is a no-op; each currency line adds one row with the database timestamp.
            exec("INSERT INTO INVOICELINECURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, AMOUNT, REPAIRPRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", invoiceLineID, idOrNull(c.getCurrency()), c.getInvoiceCurrencyType(), c.getPrice(),
                c.getAmount(), c.getRepairPricePerMinute(), getSysUserID());
        }
    }

    @Override
    public void createInvoiceLineVariousCurrency(long fatherInvoiceLineId, ArrayList currencyLines) throws ServerArchipelException {
        if (currencyLines == null) {
            return;
        }
        for (Object o : currencyLines) {
            obvatia.bl.billing.InvoiceLineVariousCurrency c = (obvatia.bl.billing.InvoiceLineVariousCurrency) o;
            // Same as createInvoiceLineCurrency, but for the various currency table with its over
            // and VAT amounts.
            exec("INSERT INTO INVOICELINEVARIOUSCURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, OVERAMOUNT, VATAMOUNT, SYSTEMUSER_ID, TIMESTAMP) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", fatherInvoiceLineId, idOrNull(c.getCurrency()), c.getInvoiceCurrencyType(), c.getPrice(),
                c.getOverAmount(), c.getVatAmount(), getSysUserID());
        }
    }

    // ------------------------------------------------------------------ excess amounts

    private ArrayList excessAmounts(String where, Object... params) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // The where text follows WHERE directly, and each row becomes one InvoiceLineExcessAmount
        // keyed by its line id.
        for (Object[] row : queryRows("SELECT ILEA.INVOICELINE_ID, ILEA.CUSTOMERINVOICELINE_ID, ILEA.CAPPEDAMOUNT, ILEA.INSURANCEPOLICYNUMBER, "
            + "ILEA.INVOICECUSTOMER_ID, ILEA.INVOICETO, ILEA.INVOICEDTOCUSTOMER FROM INVOICELINEEXCESSAMOUNT ILEA WHERE " + where
            + " ORDER BY ILEA.INVOICELINE_ID", params)) {
            InvoiceLineExcessAmount ea = new InvoiceLineExcessAmount(asLong(row[0]));
            ea.setCustomerInvoiceLineID(asLong(row[1]));
            ea.setCappedAmount(asDouble(row[2]));
            ea.setInsurancePolicyNumber((String) row[3]);
            ea.setInvoiceCustomer(asLong(row[4]) > 0 ? new Customer(asLong(row[4])) : null);
            ea.setInvoiceTo((int) asLong(row[5]));
            ea.setInvoicedToCustomer("Y".equals(row[6]));
            result.add(ea);
        }
        return result;
    }

    @Override
    public ArrayList getCollectionInvoiceLineExcessAmount(SelectionCriteria selCriteria) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // Runs one excess amount query for each line the criteria select, and returns the rows in
        // line order.
        for (InvoiceLine line : getCollection(selCriteria)) {
            result.addAll(excessAmounts("ILEA.INVOICELINE_ID = ?", line.getID()));
        }
        return result;
    }

    @Override
    public ArrayList getCollectionForClientRestExcessAmounts(SelectionCriteria selCriteria) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Object o : getCollectionInvoiceLineExcessAmount(selCriteria)) {
            // Keeps only the rows not yet billed to the customer, that is, those whose flag is not
            // "Y".
            if (!((InvoiceLineExcessAmount) o).isInvoicedToCustomer()) {
                result.add(o);
            }
        }
        return result;
    }

    @Override
    public void updateInvoiceLineExcessAmount(ArrayList excessAmountList, long invoiceLineID) throws ServerArchipelException {
        if (excessAmountList == null) {
            return;
        }
        // Each element is a line id or an InvoiceLineExcessAmount. Its row is linked to the given
        // invoice line and flagged as billed to the customer.
        for (Object o : excessAmountList) {
            // the client excess invoice hands the ids of the client invoice lines (its line's
            // adjustments, InvoiceLineCappedExcessAmounts)
            long excessLineID = o instanceof Number ? ((Number) o).longValue() : ((InvoiceLineExcessAmount) o).getID();
            exec("UPDATE INVOICELINEEXCESSAMOUNT SET CUSTOMERINVOICELINE_ID = ?, INVOICEDTOCUSTOMER = 'Y' WHERE INVOICELINE_ID = ?", invoiceLineID, excessLineID);
        }
    }

    @Override
    public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ifcusnvestid_d_invoiceln) throws ServerArchipelException {
        // The first excess row of the line, or null when it has none.
        ArrayList list = excessAmounts("ILEA.INVOICELINE_ID = ?", ifcusnvestid_d_invoiceln);
        return list.isEmpty() ? null : (InvoiceLineExcessAmount) list.get(0);
    }

    // ------------------------------------------------------------------ credits, loss, rent and replacement counts

    @Override
    public void updateCreditInvoiceLine(long origInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException {
        // Records on the original line the credit line that credits it; isInvoiceLineCredited
        // tests this link.
        exec("UPDATE INVOICELINE SET CREDITINVOICELINE_ID = ? WHERE INVOICELINE_ID = ?", creditInvoiceLineID, origInvoiceLineID);
    }

    @Override
    public void removeCreditInvoiceLineIDFromOriginalLines(long fatherInvoiceLineId) throws ServerArchipelException {
        // The argument is compared with header ids. Every line whose credit line belongs to that
        // invoice loses its credit link.
        exec("UPDATE INVOICELINE SET CREDITINVOICELINE_ID = NULL WHERE CREDITINVOICELINE_ID IN (SELECT INVOICELINE_ID FROM INVOICELINE WHERE INVOICEHEADER_ID = ?)",
            fatherInvoiceLineId);
    }

    @Override
    public boolean isInvoiceLineCredited(long idInvoiceLine) throws ServerArchipelException {
        // No link, or no such line, both give 0 and therefore false.
        return queryLong("SELECT NVL(CREDITINVOICELINE_ID, 0) FROM INVOICELINE WHERE INVOICELINE_ID = ?", idInvoiceLine) > 0;
    }

    @Override
    public void removeAllInvoiceLineAdjustments(long creditedInvoiceLineID) throws ServerArchipelException {
        // With the reason cleared, AMOUNT_OR_ADJUSTMENT counts the line at its plain amount again.
        exec("UPDATE INVOICELINE SET ADJUSTMENTREASON_ID = NULL, ADJUSTEDAMOUNT = 0, ADJUSTMENTBILLEDQTY = 0, ADJUSTEDPRICE = 0 WHERE INVOICELINE_ID = ?",
            creditedInvoiceLineID);
    }

    @Override
    public InvoiceLineProduct getInvoiceLineProductForAdjustInSettlement(long idInvoiceLine) throws ServerArchipelException {
        // Only a product line qualifies; a various line with that id gives null.
        for (InvoiceLine line : selectLines("IL.INVOICELINE_ID = ? AND ILP.INVOICELINE_ID IS NOT NULL", idInvoiceLine)) {
            // the adjustment start date is reckoned from the header's customer, invoice date and the
            // driving date of its route control (-999 when the header has no route control)
            for (Object[] row : queryRows("SELECT IH.DELTOCUSTOMER_LINK_ID, IH.INVOICEDATE, IH.ROUTECONTROL_ID, RC.DRIVINGDATE FROM INVOICEHEADER IH "
                + "LEFT OUTER JOIN ROUTECONTROL RC ON RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID WHERE IH.INVOICEHEADER_ID = ?", idOrNull(line.getInvoiceHeader()))) {
                // A line without a header binds NULL, which matches no row, so this body runs only
                // when a header exists.
                InvoiceHeader ih = line.getInvoiceHeader();
                ih.setCustomer(row[0] == null ? null : new Customer(asLong(row[0])));
                ih.setInvoiceDate(row[1] == null ? null : new Date(((java.util.Date) row[1]).getTime()));
                // The route control id is taken from the header row; the driving date is read from
                // the joined route control.
                RouteControl rc = new RouteControl(row[2] == null ? -999L : asLong(row[2]));
                rc.setDrivingDate(row[3] == null ? null : new Date(((java.util.Date) row[3]).getTime()));
                ih.setRouteControl(rc);
            }
            return (InvoiceLineProduct) line;
        }
        return null;
    }

    @Override
    public boolean hasUnSettledInvoiceLine(String code) throws ServerArchipelException {
        // True when any line with that code sits on an invoice with the status given by type 'IN'
        // and code '1'.
        return queryLong("SELECT COUNT(*) FROM INVOICELINE IL, INVOICEHEADER IH WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND IL.CODE = ? "
            + "AND IH.STATUS_ID IN (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'IN' AND CODE = '1')", code) > 0;
    }

    @Override
    public boolean existsInvoiceLineForContractPOCustomer(long contractPoId, long customerID) throws ServerArchipelException {
        // True when the customer has any line on that purchase order.
        return queryLong("SELECT COUNT(*) FROM INVOICELINE IL, INVOICEHEADER IH WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
            + "AND IL.CONTRACTPURCHASEORDER_ID = ? AND IH.DELTOCUSTOMER_LINK_ID = ?", contractPoId, customerID) > 0;
    }

    @Override
    public boolean existsInvoiceLineWithoutContractPO(long idInvoiceHeader, long id_contract_po) throws ServerArchipelException {
        // True when the invoice has a line without a purchase order or on a different one.
        return queryLong("SELECT COUNT(*) FROM INVOICELINE WHERE INVOICEHEADER_ID = ? AND (CONTRACTPURCHASEORDER_ID IS NULL OR CONTRACTPURCHASEORDER_ID <> ?)",
            idInvoiceHeader, id_contract_po) > 0;
    }

    /** The invoice's lines on the old purchase order move to the new one; its caller passes old, new, then the invoice. */
    @Override
    public void changeContractPO(long contractPOIDOld, long contractPOIDNEW, long invoiceHeaderID) throws ServerArchipelException {
        // Only the invoice's lines on the old order move; lines without an order stay untouched.
        exec("UPDATE INVOICELINE SET CONTRACTPURCHASEORDER_ID = ? WHERE INVOICEHEADER_ID = ? AND CONTRACTPURCHASEORDER_ID = ?", contractPOIDNEW,
            invoiceHeaderID, contractPOIDOld);
    }

    /** Line number and description of the invoice's lines on the purchase order; its caller passes the purchase order first. */
    @Override
    public String getInvoiceLinesAndDescriptionConnectedToCPO(long contractPOID, long invoiceID) throws ServerArchipelException {
        StringBuilder sb = new StringBuilder();
        for (Object[] row : queryRows("SELECT LINENUMBER, DESCRIPTION FROM INVOICELINE WHERE INVOICEHEADER_ID = ? AND CONTRACTPURCHASEORDER_ID = ? ORDER BY LINENUMBER",
            invoiceID, contractPOID)) {
            // Example: rows (1, "Shirts") and (3, NULL) give "1 Shirts\n3 ". An empty string means
            // no line is connected.
            sb.append(sb.length() > 0 ? "\n" : "").append(asLong(row[0])).append(" ").append(row[1] == null ? "" : row[1]);
        }
        return sb.toString();
    }

    @Override
    public boolean hasSpecialChargeLinePercForLoss(long idInvoiceHeader) throws ServerArchipelException {
        // True when the invoice has a line of type 9 with a special charge and a nonzero
        // percentage.
        return queryLong("SELECT COUNT(*) FROM INVOICELINE IL, INVOICELINEVARIOUS ILV, INVOICELINETYPE ILT WHERE ILV.INVOICELINE_ID = IL.INVOICELINE_ID "
            + "AND ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID AND IL.INVOICEHEADER_ID = ? AND ILV.SPECIALCHARGE_ID IS NOT NULL AND ILV.PERCENTAGE <> 0 "
            + "AND ILT.TYPE = 9", idInvoiceHeader) > 0;
    }

    @Override
    public long getWearerInventoryIdForInvoiceLine(long idInvoiceLine) throws ServerArchipelException {
        // 0 when the line has no product row or no wearer inventory.
        return queryLong("SELECT WEARERINVENTORY_ID FROM INVOICELINEPRODUCT WHERE INVOICELINE_ID = ?", idInvoiceLine);
    }

    @Override
    public long getInvoiceLineForLossCharge(long wearerInventortyID) throws ServerArchipelException {
        // With several matching lines, the highest id wins. None gives 0.
        return queryLong("SELECT MAX(ILP.INVOICELINE_ID) FROM INVOICELINEPRODUCT ILP, INVOICELINE IL, INVOICELINETYPE ILT WHERE IL.INVOICELINE_ID = ILP.INVOICELINE_ID "
            + "AND ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID AND ILT.TYPE = 9 AND ILP.WEARERINVENTORY_ID = ?", wearerInventortyID);
    }

    @Override
    public ArrayList getWearerInventoriesToCreditLossChargeLine(long lossChargeInvoiceLineID, long costCenterID, long invoiceID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // A cost center of zero or less turns off its filter. The lines searched are the loss line
        // itself and every line of the given invoice.
        for (Object[] row : queryRows("SELECT DISTINCT ILP.WEARERINVENTORY_ID FROM INVOICELINEPRODUCT ILP, INVOICELINE IL WHERE IL.INVOICELINE_ID = ILP.INVOICELINE_ID "
            + "AND ILP.WEARERINVENTORY_ID IS NOT NULL AND (IL.INVOICELINE_ID = ? OR IL.INVOICEHEADER_ID = ?) AND (? <= 0 OR IL.COSTCENTER_ID = ?)",
            lossChargeInvoiceLineID, invoiceID, costCenterID, costCenterID)) {
            result.add(Long.valueOf(asLong(row[0])));
        }
        return result;
    }

    /** Loss lines already billed for the customer since the date: candidates a new loss run must not bill again. */
    @Override
    public ArrayList processPossibleLossInvoiceLine(long customerId, Date fromDate, int servTypeId, int accountSubType, boolean controlWearerWashesMin) throws ServerArchipelException {
        // Invoices dated on or after the date count.
        return selectLines("IH.DELTOCUSTOMER_LINK_ID = ? AND IH.INVOICEDATE >= ? AND ILT.TYPE = 9", customerId, fromDate);
    }

    /**
     * The wearer inventories whose loss a loss line charges, for the finalization to settle: those of the line's
     * wearer employment for its product, size and finishing method (none for a line without a wearer). Called with
     * (customer, product, size, finishing method, wearer employment, invoice date, billed quantity, line subtype,
     * related product, wearer number, settlement mode, grace period, in-advance invoice, line id).
     */
    @Override
    public ArrayList processLossInvoiceLine(long customerId, long productID, long sizeDefinitionID, long finishingMethodID, long wearerEmploymentID,
        Date invoiceDate, double quantity, long subType, int relatedProduct, String wearerNumber, int processLossInSettlement,
        boolean gracePeriod, boolean inAdvance, long invoiceLineID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // All four ids must match exactly. Inventories come back in id order as stubs holding only
        // their id.
        for (Object[] row : queryRows("SELECT WEARERINVENTORY_ID FROM WEARERINVENTORY WHERE WEAREREMPLOYMENT_ID = ? AND PRODUCT_ID = ? "
            + "AND SIZEDEFINITION_ID = ? AND FINISHINGMETHOD_ID = ? ORDER BY WEARERINVENTORY_ID", wearerEmploymentID, productID, sizeDefinitionID,
            finishingMethodID)) {
            result.add(new obvatia.bl.garment.WearerInventory(asLong(row[0])));
        }
        return result;
    }

    /** Lines of the customer's invoices for one product, size and finishing method, as the callers pass them. */
    private static final String OF_CUSTOMER_PRODUCT = "IH.DELTOCUSTOMER_LINK_ID = ? AND ILP.PRODUCT_LINK_ID = ? AND ILP.SIZEDEFINITION_LINK_ID = ? "
        + "AND ILP.FINISHINGMETHOD_ID = ?";

    /** Rent quantity billed to the customer for the product, size and finishing method on invoices dated in the period (first and last day). */
    @Override
    public int getBilledAmountRentGenerated(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date fromDate,
        Date upToDate, boolean shouldCountRentPersCostCenter) throws ServerArchipelException {
        // Both dates are inclusive. The sum is rounded half up to a whole count.
        return (int) Math.round(queryDouble("SELECT NVL(SUM(IL.BILLEDQTY), 0) FROM INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH, INVOICELINETYPE ILT "
            + "WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
            + "AND ILT.TYPE = 1 AND " + OF_CUSTOMER_PRODUCT + " AND IH.INVOICEDATE >= ? AND IH.INVOICEDATE <= ?",
            customerID, productID, sizeDefinitionID, finishingMethodID, fromDate, upToDate));
    }

    /** Rent quantity billed to the customer for the product, size and finishing method per week of the year (the weeks of the rent lines). */
    @Override
    public HashMap<Integer, Integer> getBilledAmountRentGenerated(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
        int year) throws ServerArchipelException {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
        // Weeks come from the additions of the rent lines, filtered by the addition's year, not
        // the invoice date.
        for (Object[] row : queryRows("SELECT ILA.WEEK, NVL(SUM(ILA.QUANTITY), 0) FROM INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH, INVOICELINETYPE ILT, "
            + "INVOICELINEADDITION ILA WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
            + "AND ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID AND ILA.INVOICELINE_ID = IL.INVOICELINE_ID AND ILT.TYPE = 1 AND " + OF_CUSTOMER_PRODUCT
            + " AND ILA.YEAR = ? GROUP BY ILA.WEEK", customerID, productID, sizeDefinitionID, finishingMethodID, year)) {
            // Example: additions of 3 and 2.4 in week 14 sum to 5.4, which gives week 14 a value
            // of 5.
            result.put(Integer.valueOf((int) asLong(row[0])), Integer.valueOf((int) Math.round(asDouble(row[1]))));
        }
        return result;
    }

    @Override
    public boolean isPlpcAlreadyInvoicedForImageCareInSameWeek(Date dateFrom, Date dateTo, long customerID, long productID,
        long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // True when any product line matches on an invoice dated between the two dates inclusive.
        // The line type is not checked.
        return queryLong("SELECT COUNT(*) FROM INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
            + "AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND " + OF_CUSTOMER_PRODUCT + " AND IH.INVOICEDATE BETWEEN ? AND ?",
            customerID, productID, sizeDefinitionID, finishingMethodID, dateFrom, dateTo) > 0;
    }

    @Override
    public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(long invoiceLineID, long plistpercustom_invln, long wearerinventory_d_invoiceln,
        long ifcusnvestid_d_invoiceln, int type) throws ServerArchipelException {
        // An inventory of zero or less turns off its filter, and the given line itself is
        // excluded. The first match in header and line order is returned.
        for (InvoiceLine line : selectLines("ILP.INVOICELINE_ID IS NOT NULL AND ILT.TYPE = ? AND ILP.PRODUCTLISTPERCUSTOMER_ID = ? "
            + "AND (? <= 0 OR ILP.WEARERINVENTORY_ID = ?) AND IL.INVOICELINE_ID <> ?", type, plistpercustom_invln, wearerinventory_d_invoiceln,
            wearerinventory_d_invoiceln, invoiceLineID)) {
            return (InvoiceLineProduct) line;
        }
        return null;
    }

    /**
     * Replacement quantity (line type 7) billed to the customer for the product, size and finishing method
     * in the period; the subtype is 0 for replacements, 1 for replacements of lost items.
     */
    @Override
    public int getBilledAmountReplacementGenerated(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
        int replacementSubType, Date dateFrom, Date dateTo, boolean isFirstPeriodFlag) throws ServerArchipelException {
        // The flag decides whether an invoice dated exactly on dateFrom counts. The end date is
        // always inclusive, and a NULL subtype counts as 0.
        return (int) Math.round(queryDouble("SELECT NVL(SUM(IL.BILLEDQTY), 0) FROM INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH, INVOICELINETYPE ILT "
            + "WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
            + "AND ILT.TYPE = 7 AND NVL(IL.INVOICELINESUBTYPE, 0) = ? AND " + OF_CUSTOMER_PRODUCT + " AND IH.INVOICEDATE "
            + (isFirstPeriodFlag ? ">=" : ">") + " ? AND IH.INVOICEDATE <= ?", replacementSubType, customerID, productID, sizeDefinitionID,
            finishingMethodID, dateFrom, dateTo));
    }

    @Override
    public Date getLastInvoicedBillingDateForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // The latest end date of the headers of matching lines, or null when there is none.
        Object o = queryValue("SELECT MAX(IH.ENDDATE) FROM INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
            + "AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND " + OF_CUSTOMER_PRODUCT, customerID, productID, sizeDefinitionID, finishingMethodID);
        // Converts the driver's date to a java.sql.Date; any other value becomes null.
        return o instanceof java.util.Date ? new Date(((java.util.Date) o).getTime()) : null;
    }

    @Override
    public boolean existsReplacementInvoicedForCustomer(long customerID) throws ServerArchipelException {
        // True when the customer has any line of type 8.
        return queryLong("SELECT COUNT(*) FROM INVOICELINE IL, INVOICEHEADER IH, INVOICELINETYPE ILT WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
            + "AND ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID AND ILT.TYPE = 8 AND IH.DELTOCUSTOMER_LINK_ID = ?", customerID) > 0;
    }

    @Override
    public int sumOfDeliveredQtysForGarmentWash(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
        Date dateFrom, boolean addWnvBefore) throws ServerArchipelException {
        // With the flag set, invoices dated strictly before dateFrom count; without it, invoices
        // from dateFrom on count. The sum is rounded to a whole count.
        return (int) Math.round(queryDouble("SELECT NVL(SUM(ILP.DELIVEREDQTY), 0) FROM INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH "
            + "WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND " + OF_CUSTOMER_PRODUCT
            + " AND IH.INVOICEDATE " + (addWnvBefore ? "<" : ">=") + " ?", customerID, productID, sizeDefinitionID, finishingMethodID, dateFrom));
    }
}
