package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 weighing categories of a customer at the exchange cart and the clean weighing: the cart
 * offers the categories invoiced on soil weight (invoice method 2) valid today, the clean weighing
 * those invoiced on clean weight (method 3). Customer 9671301; categories 9671311 (soil), 9671312
 * (clean), 9671313 (soil, ended). Ids 9671300...
 */
public class WeighingCategoriesOfCustomerTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Each row holds id, code, invoice method (2 soil, 3 clean) and end date. Category and
        // per-customer row share the id. 9671313 has already ended.
        Object[][] categories = { { 9671311L, "DM16S", 2, "2099-12-31" }, { 9671312L, "DM16C", 3, "2099-12-31" }, { 9671313L, "DM16X", 2, "2021-12-31" } };
        for (Object[] c : categories) {
            TestServer.update("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE) values (?, ?)", c[0], c[1]);
            // All three have been active since a date well in the past, so only the end date
            // decides validity today.
            TestServer.update("insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, INVOICEMETHOD, DATEACTIVE, "
                    + "DATEINACTIVE) values (?, 9671301, ?, ?, DATE '2020-01-01', ?)", c[0], c[0], c[2], java.sql.Date.valueOf((String) c[3]));
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void cartOffersTheSoilCategoriesAndCleanWeighingTheCleanOnes() throws Exception {
        List<WeighingCategory> soil = mgr.getWeighingCategoryForExchangeCart(9671301L);
        // Only 9671311: 9671312 is invoiced on clean weight, and 9671313 is soil but has ended.
        assertEquals(1, soil.size());
        assertEquals(9671311L, soil.get(0).getID());

        List<WeighingCategoryPerCustomer> clean = mgr.getWeighingCategoryPerCustomerForCleanWeigh(9671301L);
        assertEquals(1, clean.size());
        // The clean weighing returns the per-customer rows, so the category is reached through
        // getWeighingCategory.
        assertEquals(9671312L, clean.get(0).getWeighingCategory().getID());
    }
}
