package obvatia.bl.delivery;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: a customer's inventory count entered line by line and processed through the stock counting
 * manager (remote bridge, logged-in session), as the customer inventory count screen does: a real
 * inventory adjustment becomes a delivery variation of the count date. Customer 7700201 with point
 * 7700201 (number 1 of department 5).
 */
public class ProcessCustomerInventoryCountTest {

    /**
     * Also used as the customer number and master account of the customer.
     */
    private static final long CUSTOMER = 7700201;

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Logged-in remote bridge, as the count screen calls the manager.
        mgr = ExportDeliveryNoteToCSVTest.login(IStockCountingMgr.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (?, ?, 'Count customer', ?, 1)",
                    CUSTOMER, CUSTOMER, CUSTOMER);
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (7700201, ?, 5, 'Count ward')", CUSTOMER);
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values "
                    + "(7700201, 7700201, 1, 'Count cupboard', 'Y')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (7700201, 'WO77C')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7700201, 'WO77C')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (7700201, 'WO77C')");
            // Ties the product, size and finishing method to the point; each count line refers to
            // this row.
            update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID) values (7700201, 7700201, 7700201, 7700201, 7700201)");
        }
    }

    private static long value(String sql, Object... values) throws Exception {
        try (Connection con = TestServer.connection()) {
            return number(con, sql, values);
        }
    }

    /**
     * The job: a count line entered on its own belongs to the customer of its point, so it is
     * listed with the customer's counts of the date (with its department and product); processing
     * its real inventory adjustment (action 3) makes a delivery variation of origin 2 of the
     * adjustment on the count date and marks the line processed (action 6). Processing only the
     * circulating inventory leaves a real inventory line alone.
     */
    @Test
    public void realInventoryAdjustmentBecomesDeliveryVariation() throws Exception {
        Date countDate = Date.valueOf("2026-06-01");
        CustomerInventoryCount count = new CustomerInventoryCount();
        count.setCountDate(countDate);
        count.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(7700201));
        count.setDistributionPoint(new DistributionPoint(7700201));
        count.setProduct(new Product(7700201));
        count.setSizeDefinition(new SizeDefinition(7700201));
        count.setFinishingMethod(new FinishingMethod(7700201));
        // Difference -4 with a real inventory adjustment of 4. The variation checked below has
        // amount 4, the adjustment rather than the difference.
        count.setDifference(-4);
        count.setAction(3);
        count.setActionInCombo(3);
        count.setAdjustmentDV(4);
        // Created on its own, with no customer set on it; the listing below must still find it
        // through its point.
        long id = mgr.createCustomerInventoryCount(count);

        ArrayList<?> counts = mgr.getCustomerInventoryCountForDates(new ArrayList<Object>(Arrays.asList(countDate)), CUSTOMER,
                ABSUtil.fromDateToLong(countDate), null);
        assertEquals(1, counts.size());
        CustomerInventoryCount listed = (CustomerInventoryCount) counts.get(0);
        assertEquals(id, listed.getID());
        // The department number 5 is reached through the point of the listed line.
        assertEquals(5, listed.getDistributionPoint().getDepartment().getNumber());
        assertEquals("WO77C", listed.getProduct().getCode());

        // Circulating inventory only. A line of action 3 must stay untouched and create no
        // variation.
        mgr.processCustomerInventoryCount(null, CUSTOMER, new ArrayList<Object>(counts), true, false, null, null, "COUNT77", null);
        assertEquals(0, value("select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700201"));
        assertEquals(3, value("select ACTION from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?", id));

        // Real inventory only. This run makes the variation of origin 2 on the count date with
        // this reference.
        mgr.processCustomerInventoryCount(null, CUSTOMER, new ArrayList<Object>(counts), false, true, null, null, "COUNT77", null);
        assertEquals(4, value("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700201 and ORIGIN = 2 and DELIVERYDATE = DATE '2026-06-01' "
                + "and REFERENCE = 'COUNT77'"));
        assertEquals(6, value("select ACTION from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ? and PROCESSED = 'Y'", id));
    }

    /**
     * A line of both adjustments (action 4) processed for the circulating inventory only waits
     * for its real inventory (action 8); processing that later makes its delivery variation and
     * marks both done (action 7).
     */
    @Test
    public void bothAdjustmentsAreBookedOneAfterTheOther() throws Exception {
        // A different date and reference from the first test, which shares the point, so each
        // test's variation query matches only its own row.
        Date countDate = Date.valueOf("2026-06-08");
        CustomerInventoryCount count = new CustomerInventoryCount();
        count.setCountDate(countDate);
        count.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(7700201));
        count.setDistributionPoint(new DistributionPoint(7700201));
        count.setProduct(new Product(7700201));
        count.setSizeDefinition(new SizeDefinition(7700201));
        count.setFinishingMethod(new FinishingMethod(7700201));
        count.setDifference(3);
        count.setAction(4);
        count.setActionInCombo(4);
        // Circulating adjustment 2 and real adjustment 3; only the real adjustment becomes the
        // variation amount.
        count.setAdjustmentCPL(2);
        count.setAdjustmentDV(3);
        long id = mgr.createCustomerInventoryCount(count);
        ArrayList<Object> dates = new ArrayList<Object>(Arrays.asList(countDate));

        // The lines are read again for each call, so the second call passes the line as it stands
        // after the first.
        mgr.processCustomerInventoryCount(null, CUSTOMER, new ArrayList<Object>(mgr.getCustomerInventoryCountForDates(dates, CUSTOMER,
                ABSUtil.fromDateToLong(countDate), null)), true, false, null, null, "COUNT78", null);
        // Action 8: the circulating part is done and the real part still waits.
        assertEquals(8, value("select ACTION from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?", id));

        mgr.processCustomerInventoryCount(null, CUSTOMER, new ArrayList<Object>(mgr.getCustomerInventoryCountForDates(dates, CUSTOMER,
                ABSUtil.fromDateToLong(countDate), null)), false, true, null, null, "COUNT78", null);
        assertEquals(3, value("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700201 and ORIGIN = 2 and DELIVERYDATE = DATE '2026-06-08' "
                + "and REFERENCE = 'COUNT78'"));
        // Action 7: both adjustments booked.
        assertEquals(7, value("select ACTION from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?", id));
    }
}
