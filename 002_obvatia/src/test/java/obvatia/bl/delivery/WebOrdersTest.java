package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: confirmed internet (stock count) orders processed into delivery variations through the
 * stock counting manager, as the web order screen starts it, in the session of business unit 1;
 * ids 943xx.
 */
public class WebOrdersTest {

    private static StockCountingMgr stockCountingMgr;
    /**
     * Records whether setup set the business unit of the server session, so teardown clears only
     * what this test set.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        stockCountingMgr = Main.getBean(StockCountingMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (94301, 94301, 'Web order test', 94301, 1)");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (94301, 94301, 1, 'DEL web dept')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (94301, 94301, 1, 'DEL web point')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (94301, 'DELW', 'Web order towel')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (94301, 'DELW')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (94301, 'DELW')");
            // counted on Mondays, delivered on the Wednesday after (manual delivery day determination)
            st.executeUpdate("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, DELIVERYDAYDETERMINATION) values (94301, 94301, 'DELW', 1)");
            // Day ids count Monday as 1. A count on day 1 is therefore delivered on day 3, two
            // days later.
            st.executeUpdate("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID) values (94301, 94301, 1, 3)");
            // Puts the test point on the schedule, which is where the delivery day of its orders
            // comes from.
            st.executeUpdate("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (94301, 94301, 94301)");
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            // Cleared before the nested session ends. A server session that already had a business
            // unit keeps it.
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /** An order of the test point on the date with the status and one stock count line of the quantity. */
    private static void order(long id, String date, int status, int quantity) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // The date is spliced into an SQL DATE literal and must be in yyyy-mm-dd form.
            st.executeUpdate("insert into INTERNETORDER (INTERNETORDER_ID, ORDERDATE, DISTRIBUTIONPOINT_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP) values (" + id
                    + ", DATE '" + date + "', 94301, " + status + ", 1, CURRENT_TIMESTAMP)");
            // The quantity is the counted amount; it reappears as STOCKCOUNTQTY on the delivery
            // variation.
            st.executeUpdate("insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "QUANTITY, NORMSTOCKAMOUNT, STATUS, LINETYPE) values (" + id + ", " + id + ", 94301, 94301, 94301, " + quantity + ", 10, 0, 1)");
        }
    }

    private static Object value(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Null when there is no row. Aggregates always return a row, so an empty min also
                // arrives as null and is caught by assertNotNull.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * The job: a confirmed stock count order of Monday becomes a delivery variation of its
     * distribution point for the Wednesday delivery with the counted quantity, and the order is
     * processed (status 3); a counted but not confirmed order is left alone. A second run finds
     * no confirmed order any more: it is refused and makes no second delivery variation.
     */
    @Test
    public void confirmedOrderBecomesDeliveryVariation() throws Exception {
        // 94301 is confirmed (status 2) on the Monday that is processed. 94302 is only counted
        // (status 1), a week earlier.
        order(94301, "2026-03-02", 2, 4);
        order(94302, "2026-02-23", 1, 6);
        // The count date is passed as epoch milliseconds of local midnight.
        long monday = java.sql.Date.valueOf("2026-03-02").getTime();
        TestServer.inTransaction(() -> stockCountingMgr.processInternetOrders(null, 94301, "DEL-REF", -1, false, null, monday));

        assertEquals(3, ((Number) value("select STATUS from INTERNETORDER where INTERNETORDER_ID = ?", 94301)).intValue());
        assertEquals(1, ((Number) value("select STATUS from INTERNETORDER where INTERNETORDER_ID = ?", 94302)).intValue());
        Object deliveryDate = value("select min(DELIVERYDATE) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ?", 94301);
        assertNotNull(deliveryDate);
        // The Monday count plus two days gives the Wednesday delivery.
        assertEquals("2026-03-04", deliveryDate.toString().substring(0, 10));
        assertEquals(4, ((Number) value("select sum(STOCKCOUNTQTY) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ?", 94301)).intValue());

        // The second run must throw ServerArchipelException. Any other exception type escapes the
        // catch and fails the test.
        try {
            TestServer.inTransaction(() -> stockCountingMgr.processInternetOrders(null, 94301, "DEL-REF", -1, false, null, monday));
            fail("orders were processed while none is confirmed");
        } catch (ServerArchipelException e) {
            // Still exactly one delivery variation for the point: the refused run wrote nothing.
            assertEquals(1L, ((Number) value("select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ?", 94301)).longValue());
        }
    }
}
