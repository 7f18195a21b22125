/*
 * Checks which temporary delivery stops the contract manager reports as overlapping a date range.
 * Setup builds, for customers 92401 and 92402, a product list line, a distribution point line and
 * a standard delivery line, all sharing product 92401. It then adds dated stops, and one
 * week-numbered stop without dates. The test converts ISO dates to the manager's long day form and
 * compares the printed id lists. Only the dated stops of customer 92401's line are expected; the
 * week stop and customer 92402's stop never appear.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20/G19: temporary delivery stops of a customer's standard delivery lines through the contract
 * manager: the dated stops of a product that overlap a new stop's period; customers 924xx of its own.
 */
public class TemporaryDeliveryStopTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Plain JDBC on a TestServer connection; try-with-resources closes the statement and the
        // connection even when an insert fails.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (92401, 'CUSP4')");
            // Runs twice. The loop value c serves as the id of every row in a customer's chain:
            // customer 92402 gets number 924020, and its list, point and delivery line ids are all
            // 92402.
            for (int c = 92401; c <= 92402; c++) {
                st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (" + c + ", " + (c * 10) + ", 'Stop customer')");
                st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (" + c + ", " + c + ", 92401)");
                st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID) values (" + c + ", " + c + ")");
                st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) values ("
                        + c + ", " + c + ", DATE '2026-01-01')");
            }
            // customer 92401: March, and 1-10 May; a weekly stop without dates; customer 92402: March too
            st.executeUpdate("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE) "
                    + "values (92401, 92401, DATE '2026-03-01', DATE '2026-03-31')");
            // Stop 92402 covers 1-10 May, leaving all of April free between the two dated stops.
            st.executeUpdate("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE) "
                    + "values (92402, 92401, DATE '2026-05-01', DATE '2026-05-10')");
            // Has only start and end weeks (14 to 16) and no dates, and none of the expected
            // results contain it.
            st.executeUpdate("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPENDWEEK) "
                    + "values (92403, 92401, 14, 16)");
            // The same March period as stop 92401 but on customer 92402's line; it is left out
            // because the queries ask with 92401 for both leading ids.
            st.executeUpdate("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE) "
                    + "values (92404, 92402, DATE '2026-03-01', DATE '2026-03-31')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Date.valueOf expects yyyy-mm-dd and throws IllegalArgumentException on any other form.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void datedStopsOfTheCustomersProductThatOverlapThePeriod() throws Exception {
        IContractMgr mgr = Main.getBean(IContractMgr.class);
        // 15 March to 15 April overlaps only the March stop.
        assertEquals("[92401]", mgr.getOverlappingTemporaryDelStops(92401L, 92401L, -1L, -1L, day("2026-03-15"), day("2026-04-15")).toString());
        // 31 March to 1 May only touches the last day of the March stop and the first day of the
        // May stop, yet both are returned, so a shared boundary day counts as overlap.
        assertEquals("[92401, 92402]", mgr.getOverlappingTemporaryDelStops(92401L, 92401L, -1L, -1L, day("2026-03-31"), day("2026-05-01")).toString());
        // a period between the stops: none
        assertEquals("[]", mgr.getOverlappingTemporaryDelStops(92401L, 92401L, -1L, -1L, day("2026-04-01"), day("2026-04-30")).toString());
    }
}
