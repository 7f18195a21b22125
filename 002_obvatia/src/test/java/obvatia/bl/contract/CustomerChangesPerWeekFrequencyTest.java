package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the customer rent price that sets a product line's changes-per-week frequency: only lines
 * billed by delivery (method 1) with changes per week or a rent price frequency have one; of the
 * line's rent prices of its rent type started by the date (no size billing group or the standard one), the fewest changes per week wins, then
 * the latest start; by size billing group the group of the product's size is asked first. Ids 9940300...
 */
public class CustomerChangesPerWeekFrequencyTest {

    private static IContractMgr mgr;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Records whether a business unit was set for this test, so endSession clears it only in
        // that case.
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // the standard size billing group the rent price lookups rely on (shared: only made when missing)
        TestServer.update("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION, STANDARD) select 9940322, 'CM5-STD', 'Standard', 'Y' from DUAL "
                + "where not exists (select 1 from SIZEBILLINGGROUP where STANDARD = 'Y')");
        String rent = "insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER, SIZEBILLINGGROUP_ID) "
                + "values (?, 9940300, ?, ?, ?, ?, ?, ?)";
        // The columns after the id are price, start, changes per week, rent type, invoice
        // frequency and size billing group.
        TestServer.update(rent, 9940310, 3.0, Date.valueOf("2026-01-01"), 2, 1, 4, null);
        // Same two changes as 9940310 but a later start, so it wins from April.
        TestServer.update(rent, 9940311, 3.5, Date.valueOf("2026-04-01"), 2, 1, 5, null);
        // Three changes, so it is never the fewest.
        TestServer.update(rent, 9940312, 2.0, Date.valueOf("2026-01-01"), 3, 1, 4, null);
        // One change, but rent type 2, so it never wins in these checks.
        TestServer.update(rent, 9940313, 1.0, Date.valueOf("2026-01-01"), 1, 2, 4, null);
        // One change from August, so it wins after that.
        TestServer.update(rent, 9940314, 9.0, Date.valueOf("2026-08-01"), 1, 1, 4, null);
        // size billing group 9940320 of product 9940301 size 9940302
        TestServer.update(rent, 9940315, 4.0, Date.valueOf("2026-01-01"), 3, 1, 6, 9940320);
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SIZEBILLINGGROUP_ID) values (9940301, 9940302, 9940320)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9940302, 'CM5-S')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        TestServer.update("delete from SIZEBILLINGGROUP where SIZEBILLINGGROUP_ID = 9940322");
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Built in memory with id 9940300, the product line the rent prices refer to. Only the billing
     * method and changes per week vary.
     */
    private static ProductListPerCustomer line(int billingMethod, boolean changesPerWeek) {
        ProductListPerCustomer plpc = new ProductListPerCustomer(9940300L);
        plpc.setProduct(new Product(9940301L));
        plpc.setSizeDefinition(new SizeDefinition(9940302L));
        plpc.setBillingMethod(billingMethod);
        plpc.setChangesPerWeek(changesPerWeek);
        return plpc;
    }

    private static long on(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void fewestChangesThenLatestStartOfTheRentType() throws Exception {
        // On June 1, 9940310 and 9940311 both have two changes and 9940311 started later. 9940312
        // has three, and 9940314 has not started yet.
        CustomerRentPrice crp = mgr.findCustomerChangesPerWeekFrequency(line(1, true), on("2026-06-01"));
        assertEquals(9940311L, crp.getID());
        assertEquals(2, crp.getChangesPerWeek());
        assertEquals(3.5, crp.getPrice(), 0.0001);
        assertEquals(5, crp.getInvoiceFrequencyNumber());
        assertEquals("before the later start", 9940310L, mgr.findCustomerChangesPerWeekFrequency(line(1, true), on("2026-02-01")).getID());
        assertEquals("one change a week from August", 9940314L, mgr.findCustomerChangesPerWeekFrequency(line(1, true), on("2026-09-01")).getID());
        assertNull("no changes per week", mgr.findCustomerChangesPerWeekFrequency(line(1, false), on("2026-06-01")));
        assertNull("not billed by delivery", mgr.findCustomerChangesPerWeekFrequency(line(2, true), on("2026-06-01")));
    }

    @Test
    public void sizeBillingGroupOfTheProductSizeFirst() throws Exception {
        // The group of the product size, 9940320, is asked first, so 9940315 wins over the
        // two-change prices.
        CustomerRentPrice crp = mgr.findCustomerChangesPerWeekFrequencyBySizeBillingGroup(line(1, true), on("2026-06-01"));
        assertEquals(9940315L, crp.getID());
        assertEquals(4.0, crp.getPrice(), 0.0001);
    }
}
