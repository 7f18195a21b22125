package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the incidental inventory a customer sends back (the list of the send job with the counted
 * quantity in its second column) received through the delivery manager: the standard deliveries
 * of the counted articles stop for the days of the factor; ids 90900xx.
 */
public class ReceiveIncidentalInventoryTest {

    private static final long CUSTOMER = 9090010L;
    /**
     * Fixed inventory date; the 7-day stop runs from 2026-05-04 through 2026-05-10.
     */
    private static final Date DAY = Date.valueOf("2026-05-04");

    private static IDeliveryMgr mgr;
    /**
     * Set only if this test gave the server session a business unit, so the teardown clears only
     * what it set.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'AU10 incidental inventory')", CUSTOMER, CUSTOMER);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9090010, ?, 1, 'AU10 dept')", CUSTOMER);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                + "values (9090010, 9090010, 1, 'AU10 point')");
        // three articles with a standard delivery each: counted, counted as zero, not in the list
        for (int i = 0; i < 3; i++) {
            long id = 9090010L + i;
            // Codes AU10INC0 to AU10INC2; the file counts the first two and leaves AU10INC2 out.
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, TYPEOFMERCHANDISE) values (?, ?, 'AU10 article', 1)", id, "AU10INC" + i);
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (?, ?, ?)", id, CUSTOMER, id);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID) values (?, ?, 9090010, ?)", id, id, id);
            // Active since 2026-01-01, before the inventory date, so every line can be stopped.
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) values (?, ?, ?)",
                    id, id, Date.valueOf("2026-01-01"));
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static long stops(long line) throws Exception {
        return TestServer.number("select count(*) from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ?", line);
    }

    /**
     * A test run stops nothing; the real run stops the counted article from the inventory date for
     * the factor's days (7: to the 10th), and neither the article counted as zero, a line that
     * cannot be read, nor the article missing from the list.
     */
    @Test
    public void countedArticlesStopForTheFactorsDays() throws Exception {
        // Counted 5, counted 0, an unreadable line, and an unknown code with a non-numeric count.
        String file = "AU10INC0;5;AU10 article;\r\nAU10INC1;0;AU10 article;\r\nnot a line\r\nAU10INC9;x;;\r\n";
        // With the last argument 1, nothing is written.
        mgr.processReceiveIncidentalInventory(file, CUSTOMER, ABSUtil.fromDateToLong(DAY), 7, 1);
        // Checked before the real run, so the single stop below cannot come from this call.
        assertEquals(0, stops(9090010L));

        // called as the client calls it, without a transaction around it: the stops are committed
        mgr.processReceiveIncidentalInventory(file, CUSTOMER, ABSUtil.fromDateToLong(DAY), 7, 0);
        assertEquals(1, stops(9090010L));
        assertEquals(DAY, TestServer.query("select STARTDATE from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 9090010"));
        // Start plus 6 days: the factor of 7 includes the start day.
        assertEquals(Date.valueOf("2026-05-10"), TestServer.query("select ENDDATE from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 9090010"));
        assertEquals(0, stops(9090011L));
        assertEquals(0, stops(9090012L));
    }
}
