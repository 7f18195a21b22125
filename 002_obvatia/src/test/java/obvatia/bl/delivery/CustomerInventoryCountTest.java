/*
 * Starts a server session, then saves inventory counts for one customer on two count dates through
 * the stock counting manager, saving the later date twice. It then reads back the count dates up
 * to a cut-off date, and the counts of one date, checking that the second save replaced the first.
 * Dates cross the interface as longs made by day().
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19/stock counting: the inventory counts at a customer per count date through the stock counting
 * manager as the client calls it; customer 92601 of its own.
 */
public class CustomerInventoryCountTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Every date passed to or compared with the manager as a long goes through this conversion, so
     * the expected values are built the same way as the arguments.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    /**
     * Only product and difference are set; the customer and the count date come with the save
     * call.
     */
    private static CustomerInventoryCount count(long productID, long difference) {
        CustomerInventoryCount c = new CustomerInventoryCount();
        c.setProduct(new Product(productID));
        c.setDifference(difference);
        return c;
    }

    @Test
    public void countsOfADateAreReplacedAndTheLatestDatesComeFirst() throws Exception {
        IStockCountingMgr mgr = Main.getBean(IStockCountingMgr.class);
        mgr.saveCustomerInventoryCount(92601L, day("2026-02-01"), new ArrayList<CustomerInventoryCount>(Arrays.asList(count(92601, 3))));
        mgr.saveCustomerInventoryCount(92601L, day("2026-03-01"), new ArrayList<CustomerInventoryCount>(Arrays.asList(count(92601, 5), count(92602, -2))));
        // saving a date again replaces its counts
        mgr.saveCustomerInventoryCount(92601L, day("2026-03-01"), new ArrayList<CustomerInventoryCount>(Arrays.asList(count(92601, 4))));

        ArrayList<Long> dates = mgr.getLast6BagTagsDatesForCustomer(92601L, day("2026-12-31"));
        // Two dates with the later one first; saving the same date a second time added no date.
        assertEquals(Arrays.asList(day("2026-03-01"), day("2026-02-01")), dates);
        // dates after the given one do not count
        assertEquals(1, mgr.getLast6BagTagsDatesForCustomer(92601L, day("2026-02-15")).size());

        // This call takes its dates as Date objects in a list, unlike the long dates above. After
        // the replacement only product 92601 with 4 remains, and product 92602 is gone.
        ArrayList<?> counts = mgr.getCustomerInventoryCountForDates(new ArrayList<Object>(Arrays.asList(Date.valueOf("2026-03-01"))), 92601L,
                day("2026-01-01"), null);
        assertEquals(1, counts.size());
        assertEquals(4L, ((CustomerInventoryCount) counts.get(0)).getDifference());
    }
}
