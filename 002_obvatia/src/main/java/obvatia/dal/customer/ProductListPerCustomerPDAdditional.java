/*
 * Supports copying product-list rows (plpc) from one customer to others. It reads the source rows
 * to copy and the destination customers, then for each new row it can add delivery days, look up a
 * matching delivery scheme and copy wash prices and discounts. The price copy uses four statements
 * kept per thread between prepareStatementCustomerSpecificPriceAndDiscount and
 * closeStatementCustomerSpecificPriceAndDiscount. When they are not prepared,
 * createCustomerSpecificPriceAndDiscount opens and closes its own. Row mapping, reference loading,
 * customer loading and ids come from PDProductListPerCustomer.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDActivity;
import obvatia.dal.product.IPDProductGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Queries of the copy of product lists from one customer to others: the rows to copy, the
 * destination customers, delivery days and customer specific prices of the copies.
 */
@Repository
public class ProductListPerCustomerPDAdditional implements IPDProductListPerCustomerAdditional {

    private static final Logger logger = Logger.getLogger(ProductListPerCustomerPDAdditional.class);

    /** Select of the wash price and discount rows of one plpc, see createCustomerSpecificPriceAndDiscount. */
    private static final String SELECT_WASH_PRICES = "select cwp.price, cwp.startdate, cwp.pricetype from CUSTOMERWASHPRICE cwp where cwp.productlistpercustomer_id = ?";
    /**
     * Seven placeholders, set by createCustomerSpecificPriceAndDiscount in the column order shown.
     */
    private static final String INSERT_WASH_PRICE = "insert into CUSTOMERWASHPRICE (customerwashprice_id, productlistpercustomer_id, price, startdate, pricetype, systemuser_id, timestamp) "
            + "values (?, ?, ?, ?, ?, ?, ?)";
    private static final String SELECT_WASH_DISCOUNTS = "select cwd.discount, cwd.startdate from CUSTOMERWASHDISCOUNT cwd where cwd.productlistpercustomer_id = ?";
    private static final String INSERT_WASH_DISCOUNT = "insert into CUSTOMERWASHDISCOUNT (customerwashdiscount_id, productlistpercustomer_id, discount, startdate, systemuser_id, timestamp) "
            + "values (?, ?, ?, ?, ?, ?)";

    /** Statements kept open between prepare and close, one set per thread. */
    private final ThreadLocal<PreparedStatement[]> priceStatements = new ThreadLocal<PreparedStatement[]>();

    /**
     * Supplies the row mapping, reference loading, customer loading and table ids used throughout.
     */
    private final PDProductListPerCustomer pdProductListPerCustomer;
    /**
     * These are used only by getAllActivePLPCforCopy, to load the group and activity of each row's
     * product.
     */
    private IPDProductGroup pdProductGroup;
    private IPDActivity pdActivity;

    public ProductListPerCustomerPDAdditional(PDProductListPerCustomer pdProductListPerCustomer) {
        this.pdProductListPerCustomer = pdProductListPerCustomer;
    }

    /**
     * Needs a current session on AppServer, since every row written records the current user.
     */
    private static long sysUserID() {
        return AppServer.getCurrentSession().getSysUserProfile().getID();
    }

    /**
     * Active rows of the source customer to copy. As the copy passes them: productGroupID, then
     * allProductGroups (no group filter), allProducts (no code range), the product code range and
     * the allowed types of merchandise (PRODUCT.typeofmerchandise; empty: none).
     */
    @Override
    public ArrayList getAllActivePLPCforCopy(long customerId, long productGroupID, boolean allProductGroups, boolean allProducts,
            String fromProductCode, String toProductCode, ArrayList allowedTypesOfMerchandise) throws ServerArchipelException {
        // A null or empty type list returns an empty list without querying, because an "in ()"
        // with no values is not valid SQL.
        ArrayList result = new ArrayList();
        if (allowedTypesOfMerchandise == null || allowedTypesOfMerchandise.isEmpty()) {
            return result;
        }
        // Today is the current time as a java.sql.Date, not a truncated date.
        Date today = new Date(System.currentTimeMillis());
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder(PDProductListPerCustomer.SELECT_PLPC).append(", PRODUCT p where p.product_id = plpc.product_id and plpc.customer_id = ? and ")
                .append(PDProductListPerCustomer.ACTIVE_AT);
        // ACTIVE_AT is bound with today twice, right after the customer, so its placeholders must
        // come before any optional filter.
        params.add(customerId);
        params.add(today);
        params.add(today);
        if (!allProductGroups) {
            sql.append(" and p.productgroup_id = ?");
            params.add(productGroupID);
        }
        if (!allProducts) {
            // The range is inclusive and compares product codes as strings.
            sql.append(" and p.code between ? and ?");
            params.add(fromProductCode);
            params.add(toProductCode);
        }
        // Adds one placeholder per allowed type, bound in list order; three types give "in (?, ?,
        // ?)".
        sql.append(" and p.typeofmerchandise in (").append(PersistenceDelegate.getParams(allowedTypesOfMerchandise.size())).append(")");
        params.addAll(allowedTypesOfMerchandise);
        sql.append(" order by p.code, plpc.sizedefinition_id, plpc.finishingmethod_id");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql.toString());
            PDProductListPerCustomer.bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                // The row's columns start at index 1, read by PDProductListPerCustomer.
                pdProductListPerCustomer.readDataIntoObject(rs, plpc, 1);
                result.add(plpc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // References are loaded only after the result set and statement are closed, so their own
        // queries never run while this cursor is open.
        for (Object o : result) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) o;
            pdProductListPerCustomer.loadReferences(plpc);
            // the copy prints the product group's code and its activity's code
            ProductGroup group = plpc.getProduct().getProductGroup();
            // The group, and then its activity, are loaded only when their ids are positive.
            if (group != null && group.getID() > 0) {
                pdProductGroup.loadInfo(group);
                if (group.getActivity() != null && group.getActivity().getID() > 0) {
                    pdActivity.loadInfo(group.getActivity());
                }
            }
        }
        return result;
    }

    /**
     * Destination customers, as the copy passes them: source customer (left out), customer number
     * range, then chain, market segment and business unit filters each switched on by its flag.
     */
    @Override
    public ArrayList getAllCustomersForCopyPLPC(long fromCustomerID, long minCustomerNumber, long maxCustomerNumber, boolean onlyChain, long chainID,
            boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        List<Object> params = new ArrayList<Object>();
        // Leaves out the source customer. A customer counts as active when it has no end date or
        // one after now.
        StringBuilder sql = new StringBuilder("select c.customer_id from CUSTOMER c where c.customer_id <> ? and c.customernumber between ? and ? "
                + "and (c.dateinactive is null or c.dateinactive > ?)");
        params.add(fromCustomerID);
        params.add(minCustomerNumber);
        params.add(maxCustomerNumber);
        params.add(today);
        if (onlyChain) {
            sql.append(" and c.chain_id = ?");
            params.add(chainID);
        }
        if (onlyMarketSegment) {
            sql.append(" and c.marketsegment_id = ?");
            params.add(marketSegmentID);
        }
        if (onlyBU) {
            // A customer passes when any of its activities is invoiced or processed by the unit,
            // so the same id is bound twice.
            sql.append(" and exists (select 1 from CUSTOMERACTIVITIES ca where ca.customer_id = c.customer_id and (ca.invoicebusinessunit_id = ? or ca.processbusinessunit_id = ?))");
            params.add(businessUnitID);
            params.add(businessUnitID);
        }
        sql.append(" order by c.customernumber");
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql.toString());
            PDProductListPerCustomer.bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            // Ids are collected first. The result set and statement are closed and set to null
            // before each customer is loaded, so finally does not close them a second time.
            List<Long> ids = new ArrayList<Long>();
            while (rs.next()) {
                ids.add(Long.valueOf(rs.getLong(1)));
            }
            DbUtils.close(rs, stmt);
            rs = null;
            stmt = null;
            for (Long id : ids) {
                Customer customer = new Customer(id.longValue());
                pdProductListPerCustomer.loadCustomer(customer);
                result.add(customer);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** True when the customer has the delivery scheme (any day). */
    @Override
    public boolean existsCustomerDeliveryScheme(long customerId, long deliverySchemeId) throws ServerArchipelException {
        // True for any count above 0; the day of the scheme plays no part.
        return queryLong("select count(*) from CUSTOMERDELIVERYSCHEME cds where cds.customer_id = ? and cds.deliveryscheme_id = ?", customerId, deliverySchemeId) > 0;
    }

    /**
     * Creates the delivery days of a new row, as the copy passes them: customer, new plpc,
     * delivery scheme of the row (-1: none) and the type of merchandise of the product. The row
     * gets the customer's delivery days of that type of merchandise, with their delivery type;
     * with a scheme only the days the customer is delivered on under that scheme.
     */
    @Override
    public void createProductDeliveryDay(long customerId, long newPlpcId, long deliverySchemeId, int typeOfMerchandise) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // An insert-select that adds one row per customer delivery day of the type of
            // merchandise. With a scheme of 0 or less every such day is taken; otherwise only the
            // days where the scheme is active. For example, -1 gives a NULL scheme and all days,
            // while 12 gives scheme 12 and only its active days.
            stmt = Transaction.getConnection().prepareStatement("insert into PRODUCTDELIVERYDAY (productlistpercustomer_id, deliveryscheme_id, day_id, deliverytype, "
                    + "systemuser_id, timestamp) select ?, ?, cdd.day_id, cdd.deliverytype, ?, ? from CUSTOMERDELIVERYDAY cdd where cdd.customer_id = ? "
                    + "and cdd.typeofmerchadise = ? and (? <= 0 or exists (select 1 from CUSTOMERDELIVERYSCHEME cds where cds.customer_id = cdd.customer_id "
                    + "and cds.day_id = cdd.day_id and cds.deliveryscheme_id = ? and cds.active = 'Y'))");
            // Eight values in placeholder order. The scheme id is bound as NULL for the column
            // when it is 0 or less, but as its raw value for both tests.
            DbUtils.bind(stmt, newPlpcId, deliverySchemeId > 0 ? Long.valueOf(deliverySchemeId) : null, sysUserID(), new Timestamp(System.currentTimeMillis()),
                    customerId, typeOfMerchandise, deliverySchemeId, deliverySchemeId);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void prepareStatementCustomerSpecificPriceAndDiscount() throws ServerArchipelException {
        // Any set already open on this thread is closed first, so calling prepare again does not
        // leave statements open.
        closeStatementCustomerSpecificPriceAndDiscount();
        try {
            // Index 0 selects prices, 1 inserts a price, 2 selects discounts and 3 inserts a
            // discount.
            PreparedStatement[] stmts = new PreparedStatement[4];
            stmts[0] = Transaction.getConnection().prepareStatement(SELECT_WASH_PRICES);
            stmts[1] = Transaction.getConnection().prepareStatement(INSERT_WASH_PRICE);
            stmts[2] = Transaction.getConnection().prepareStatement(SELECT_WASH_DISCOUNTS);
            stmts[3] = Transaction.getConnection().prepareStatement(INSERT_WASH_DISCOUNT);
            priceStatements.set(stmts);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    @Override
    public void closeStatementCustomerSpecificPriceAndDiscount() throws ServerArchipelException {
        // Removing the entry lets a later copy see no statements and prepare its own.
        PreparedStatement[] stmts = priceStatements.get();
        if (stmts != null) {
            DbUtils.close((Object[]) stmts);
            priceStatements.remove();
        }
    }

    /**
     * Copies the wash prices and discounts of the source row to the new row, as the copy passes
     * them: source plpc, new plpc, product, size, source customer, destination customer and the
     * destination customer's start date. Prices starting before that date start on it.
     */
    @Override
    public void createCustomerSpecificPriceAndDiscount(long sourcePlpcId, long newPlpcId, long productId, long sizeId, long fromCustomerId,
            long destinationCustomerId, Date destinationDateActive) throws ServerArchipelException {
        // True when the caller has not prepared statements. These are then prepared here and
        // closed in finally, while a caller's prepared set stays open for its next calls.
        boolean ownStatements = priceStatements.get() == null;
        if (ownStatements) {
            prepareStatementCustomerSpecificPriceAndDiscount();
        }
        PreparedStatement[] stmts = priceStatements.get();
        ResultSet rs = null;
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            stmts[0].setLong(1, sourcePlpcId);
            rs = stmts[0].executeQuery();
            while (rs.next()) {
                int i = 1;
                // Each copied price gets a fresh id from CUSTOMERWASHPRICE's id source.
                stmts[1].setLong(i++, pdProductListPerCustomer.getTableNextID(Transaction.getConnection(), "CUSTOMERWASHPRICE"));
                stmts[1].setLong(i++, newPlpcId);
                stmts[1].setDouble(i++, rs.getDouble(1));
                // The start date becomes the later of the source start and the destination's start
                // date. A price starting 1 January copied to a customer active from 1 March starts
                // on 1 March, and one starting 1 May keeps 1 May.
                stmts[1].setDate(i++, laterOf(rs.getDate(2), destinationDateActive));
                stmts[1].setInt(i++, rs.getInt(3));
                stmts[1].setLong(i++, sysUserID());
                stmts[1].setTimestamp(i++, now);
                stmts[1].executeUpdate();
            }
            // The price result set is closed before rs is reused for the discount query.
            DbUtils.close(rs);
            stmts[2].setLong(1, sourcePlpcId);
            rs = stmts[2].executeQuery();
            while (rs.next()) {
                int i = 1;
                stmts[3].setLong(i++, pdProductListPerCustomer.getTableNextID(Transaction.getConnection(), "CUSTOMERWASHDISCOUNT"));
                stmts[3].setLong(i++, newPlpcId);
                stmts[3].setDouble(i++, rs.getDouble(1));
                stmts[3].setDate(i++, laterOf(rs.getDate(2), destinationDateActive));
                stmts[3].setLong(i++, sysUserID());
                stmts[3].setTimestamp(i++, now);
                stmts[3].executeUpdate();
            }
            logger.debug("Prices of plpc " + sourcePlpcId + " (customer " + fromCustomerId + ", product " + productId + ", size " + sizeId
                    + ") copied to plpc " + newPlpcId + " of customer " + destinationCustomerId);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs);
            if (ownStatements) {
                closeStatementCustomerSpecificPriceAndDiscount();
            }
        }
    }

    /**
     * Returns the other date when one is null, and null when both are. When both are equal, it
     * returns a.
     */
    private static Date laterOf(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.before(b) ? b : a;
    }

    /**
     * The customer's delivery scheme with the given frequency (as the copy passes it: the
     * frequency of the source row's scheme); 0 when there is none.
     */
    @Override
    public long getDEEDeliverySchemeID(long customerId, int frequency) throws ServerArchipelException {
        // min() gives NULL when no active scheme has that frequency, and getLong reads NULL as 0.
        // When several match, the lowest scheme id wins.
        return queryLong("select min(ds.deliveryscheme_id) from CUSTOMERDELIVERYSCHEME cds, DELIVERYSCHEME ds where cds.customer_id = ? "
                + "and cds.active = 'Y' and ds.deliveryscheme_id = cds.deliveryscheme_id and ds.frequency = ?", customerId, frequency);
    }

    /**
     * Returns the first column of the first row, or 0 when there is no row. Only SQLException is
     * caught: it goes to ExceptionHandlerServer.handle, and if that call returns, 0 is returned.
     */
    private long queryLong(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            PDProductListPerCustomer.bind(stmt, params);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
