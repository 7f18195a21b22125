package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the web "order by date" page: the quantities entered are stored on the lines of the open
 * order and the order takes the user, reference and date. Customer 8800401, web users 8800401 and
 * 8800402, open order 8800403 for 2031-03-05 with lines 8800401 and 8800402 (orders 8800401 and
 * 8800402 of 2031-02-05 are other orders of the user).
 */
public class WebOrdersByDateTest {

    private static final long CUSTOMER = 8800401;
    private static final long USER = 8800401;
    private static final long OTHER_USER = 8800402;

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Web date customer')", CUSTOMER, CUSTOMER);
        // Both web users belong to the customer and are inserted as one two-row statement. USER
        // owns the stored rows and OTHER_USER enters the quantities, so the stamp change is
        // visible.
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, CUSTOMER_ID) values (?, 'WEB8841', ?), (?, 'WEB8842', ?)", USER, CUSTOMER, OTHER_USER,
                CUSTOMER);
        for (int i = 1; i <= 3; i++) {
            // All three orders carry reference 'OLD' and USER. Order 2 is confirmed (status 1).
            // Order 3 is the open order with a later delivery date than the other two.
            TestServer.update("insert into WEBORDER (WEBORDER_ID, WEBORDERNUMBER, CUSTOMER_LINK_ID, DELIVERYDATE, CUSTOMERREFERENCE, STATUS, WEBUSER_ID, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, 'OLD', ?, ?, 1, CURRENT_TIMESTAMP)", 8800400 + i, 8800400 + i, CUSTOMER,
                    Date.valueOf(i == 3 ? "2031-03-05" : "2031-02-05"), i == 2 ? 1 : 0, USER);
        }
        for (int i = 1; i <= 2; i++) {
            // Both lines of order 3 start at quantity 0 entered by USER.
            TestServer.update("insert into WEBORDERLINE (WEBORDERLINE_ID, WEBORDER_ID, QUANTITYORDERED, WEBUSER_ID) values (?, 8800403, 0, ?)", 8800400 + i,
                    USER);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    /**
     * A line as the page sends it: it is entered by OTHER_USER for order 8800403. Status -1 marks
     * a line the user did not fill in.
     */
    private static WebOrderLine line(long id, int quantity, int status) {
        WebOrderLine line = new WebOrderLine(id);
        line.setWebOrder(new WebOrder(8800403));
        line.setWebUser(new WEBUser(OTHER_USER));
        line.setQuantityOrdered(quantity);
        line.setStatus(status);
        return line;
    }

    /**
     * The job: the quantities entered are stored on the lines (lines not entered, status -1, keep theirs)
     * and the order is stamped with the user who entered them; the reference and delivery date
     * change only when given.
     */
    @Test
    public void enteredQuantitiesAndOrderInfoAreStored() throws Exception {
        mgr.updateWebOrdersByDate(new ArrayList<WebOrderLine>(Arrays.asList(line(8800401, 7, 0), line(8800402, 9, -1))));
        assertEquals(7, number("select QUANTITYORDERED from WEBORDERLINE where WEBORDERLINE_ID = 8800401"));
        assertEquals(OTHER_USER, number("select WEBUSER_ID from WEBORDERLINE where WEBORDERLINE_ID = 8800401"));
        assertEquals(0, number("select QUANTITYORDERED from WEBORDERLINE where WEBORDERLINE_ID = 8800402"));
        assertEquals(OTHER_USER, number("select WEBUSER_ID from WEBORDER where WEBORDER_ID = 8800403"));
        // The quantity update alone leaves the customer reference untouched.
        assertEquals("OLD", TestServer.query("select CUSTOMERREFERENCE from WEBORDER where WEBORDER_ID = 8800403"));

        // NULL_DATE_LONG and a null reference mean "not given": only the user changes, back to
        // USER.
        mgr.updateInfoForWebOrder(8800403, USER, ABSUtil.NULL_DATE_LONG, null);
        assertEquals(USER, number("select WEBUSER_ID from WEBORDER where WEBORDER_ID = 8800403"));
        // substring(0, 10) compares just the date part, whatever time part the string form of the
        // value carries.
        assertEquals("2031-03-05", String.valueOf(TestServer.query("select DELIVERYDATE from WEBORDER where WEBORDER_ID = 8800403")).substring(0, 10));

        mgr.updateInfoForWebOrder(8800403, USER, ABSUtil.fromDateToLong(Date.valueOf("2031-02-07")), "WARD 4");
        assertEquals("WARD 4", TestServer.query("select CUSTOMERREFERENCE from WEBORDER where WEBORDER_ID = 8800403"));
        assertEquals("2031-02-07", String.valueOf(TestServer.query("select DELIVERYDATE from WEBORDER where WEBORDER_ID = 8800403")).substring(0, 10));
    }
}
