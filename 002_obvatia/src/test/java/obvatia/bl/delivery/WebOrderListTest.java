package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.WebOrder;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the web order list of a customer for a status: the coming orders of that status, and for
 * the confirmed ones (status 1) how far they are: 2 while a packing note of theirs is not
 * delivered or cancelled, 4 once delivered (packing note status 30). Customer 9740601, orders
 * 9740601 (in packing), 9740602 (delivered), 9740603 (confirmed only), 9740604 (confirmed, in the
 * past), 9740605 (open, status 0).
 */
public class WebOrderListTest {

    /**
     * Reached through getAllWebOrders on the customer's orders; the status passed selects which
     * orders come back.
     */
    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9740601, 9740601, 'Web order list customer')");
        Date today = ABSUtil.getTruncSysdate();
        for (int i = 1; i <= 5; i++) {
            long id = 9740600 + i;
            // Order i is due i days ahead, except order 4, which was due two days ago. Order 5 is
            // open (status 0) and the rest are confirmed (status 1). So 9740603 is due in three
            // days with no packing note.
            TestServer.update("insert into WEBORDER (WEBORDER_ID, WEBORDERNUMBER, CUSTOMER_LINK_ID, DELIVERYDATE, STATUS, SYSTEMUSER_ID, TIMESTAMP) values "
                    + "(?, ?, 9740601, ?, ?, 1, CURRENT_TIMESTAMP)", id, id, ABSUtil.getDatePlusDays(today, i == 4 ? -2 : i), i == 5 ? 0 : 1);
            TestServer.update("insert into WEBORDERLINE (WEBORDERLINE_ID, WEBORDER_ID, QUANTITYORDERED) values (?, ?, 5)", id, id);
        }
        // packing notes of the lines of 9740601 (new) and 9740602 (delivered)
        for (int i = 1; i <= 2; i++) {
            long id = 9740600 + i;
            // The packing note of order 1 takes the status with code 10 and that of order 2 the
            // one with code 30 (delivered). The min keeps the subselect to one row.
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, STATUS_ID) values (?, (select min(STATUS_ID) from STATUS where STATUSTYPE = 'PN' "
                    + "and CODE = ?))", id, i == 1 ? "10" : "30");
            // The delivery variation links the order line to the packing note. All three share the
            // order's id, which is how the list finds how far an order is.
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, WEBORDERLINE_ID, PACKINGNOTE_ID) values (?, ?, ?)", id, id, id);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The LinkedHashMap keeps the returned order, but Map equality ignores it. The test therefore
     * checks ids and statuses, not their sequence. A repeated id would keep only its last status.
     */
    private static Map<Long, Integer> statuses(int status) throws Exception {
        Map<Long, Integer> result = new LinkedHashMap<Long, Integer>();
        for (Object o : (ArrayList<?>) mgr.getAllWebOrders(9740601, 1, status, 9740601)) {
            WebOrder order = (WebOrder) o;
            result.put(Long.valueOf(order.getID()), Integer.valueOf(order.getStatus()));
        }
        return result;
    }

    @Test
    public void confirmedOrdersShowHowFarTheyAre() throws Exception {
        Map<Long, Integer> expected = new LinkedHashMap<Long, Integer>();
        expected.put(9740601L, 2);
        expected.put(9740602L, 4);
        // 9740604 is confirmed but in the past, so it must not appear.
        expected.put(9740603L, 1);
        assertEquals(expected, statuses(1));
        // Map.of compares equal to a LinkedHashMap holding the same single entry.
        assertEquals(Map.of(9740605L, 0), statuses(0));
    }
}
