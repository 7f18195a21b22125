package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the wash discount (type 1) of a customer's product line through the customer's discount
 * lists by priority: the customer's own list gives the line's own discount in force, a general
 * list the discount of product/size/finishing method; the next list is tried when one has none,
 * and the discount carries the priority of its list. A line whose washes are not invoiced gets
 * none. Ids 9940200...
 */
public class DiscountListPriorityTest {

    private static IContractMgr mgr;
    /**
     * True only when startServer set the server session's business unit. endSession then clears
     * only what this class set.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into GENERALDISCOUNTLIST (GENERALDISCOUNTLIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (9940201, 'CM5-WD', 'Wash discounts', 1, 'Y')");
        // Both general discounts share product 9940204 and finishing method 9940205. Only the size
        // differs: 8 for 9940202, 6 for 9940203.
        String general = "insert into GENERALWASHDISCOUNT (GENERALWASHDISCOUNT_ID, GENERALDISCOUNTLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DISCOUNT, STARTDATE) "
                + "values (?, 9940201, 9940204, ?, 9940205, ?, DATE '2026-01-01')";
        TestServer.update(general, 9940210, 9940202, 8.0);
        TestServer.update(general, 9940211, 9940203, 6.0);
        // customer 9940200: own discounts first, then the general list; the list of another type is not used
        String dlc = "insert into DISCOUNTLISTPERCUSTOMER (DISCOUNTLISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALDISCOUNTLIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (?, 9940200, ?, ?, ?, DATE '2026-01-01', DATE '2099-12-31')";
        // 9940220 has no general list, so it is the customer's own list, at priority 1. 9940221 is
        // the general list at priority 2. 9940222 is of price type 2 and so never used for type 1.
        TestServer.update(dlc, 9940220, null, 1, 1);
        TestServer.update(dlc, 9940221, 9940201, 1, 2);
        TestServer.update(dlc, 9940222, 9940201, 2, 1);
        // the customer's line of size 9940202 has its own discount of 5 (from 2026-01-01), 4 from 2026-09-01
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                + "values (9940230, 9940200, 9940204, 9940202, 9940205)");
        String own = "insert into CUSTOMERWASHDISCOUNT (CUSTOMERWASHDISCOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, DISCOUNT, STARTDATE) values (?, 9940230, ?, ?)";
        TestServer.update(own, 9940231, 5.0, Date.valueOf("2026-01-01"));
        TestServer.update(own, 9940232, 4.0, Date.valueOf("2026-09-01"));
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Clears the business unit only if this class set it.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * The line is built in memory. Only its id decides whether own discounts exist. The date is
     * turned into the long form the manager takes.
     */
    private static GenericDiscount discount(int type, long plpcID, long sizeID, int billingMethod, String date) throws Exception {
        ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
        plpc.setCustomerID(9940200L);
        plpc.setProduct(new Product(9940204L));
        plpc.setSizeDefinition(new SizeDefinition(sizeID));
        plpc.setFinishingMethod(new FinishingMethod(9940205L));
        // Billing method 4 invoices washes. Method 1 (by delivery) must give no wash discount.
        plpc.setBillingMethod(billingMethod);
        return mgr.findDiscount(type, plpc, ABSUtil.fromDateToLong(Date.valueOf(date)));
    }

    @Test
    public void ownDiscountBeforeGeneralListByPriority() throws Exception {
        // On 2026-06-01 the 4 starting 2026-09-01 has not begun, so 5 applies, from the own list
        // at priority 1.
        GenericDiscount own = discount(1, 9940230L, 9940202L, 4, "2026-06-01");
        assertEquals(5.0, own.getDiscount(), 0.0001);
        assertEquals(1, own.getPriority());
        assertEquals("the newer own discount", 4.0, discount(1, 9940230L, 9940202L, 4, "2026-10-01").getDiscount(), 0.0001);
        // No own discount, so the general list at priority 2 gives 6 for size 9940203, not the 8
        // of the other size.
        GenericDiscount general = discount(1, 9940233L, 9940203L, 4, "2026-06-01");
        assertEquals("no own discount: the general list", 6.0, general.getDiscount(), 0.0001);
        assertEquals(2, general.getPriority());
        // All lists become active on 2026-01-01, so an earlier date gives null even though
        // discounts exist.
        assertNull("before the lists are active", discount(1, 9940230L, 9940202L, 4, "2025-12-01"));
    }

    @Test
    public void noWashDiscountWhenWashesAreNotInvoiced() throws Exception {
        assertNull("billing by delivery invoices rent, not washes", discount(1, 9940230L, 9940202L, 1, "2026-06-01"));
    }
}
