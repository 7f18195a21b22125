package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: a temporary delivery stop of a product of the customer, placed on all its standard
 * delivery lines at once through the contract manager (addTempDelStops): the stops that overlap
 * the period are either replaced, or kept and moved to the period (their lines then get no second
 * stop). Ids 8700071...
 */
public class ProductDeliveryStopsTest {

    /** addTempDelStops is a public method of the manager bean that IContractMgr does not declare. */
    private static ContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8700071, 8700071, 'Stop customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (8700071, 8700071)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (8700071, 8700071)");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (8700071, 8700071)");
        // products 8700071 and 8700072, each with two standard delivery lines (8700071/72 and 8700073/74)
        for (long product = 8700071; product <= 8700072; product++) {
            // Each product has one customer line, with the same id as the product. The
            // distribution point line below also shares that id.
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                    + "values (?, 8700071, ?, 8700071, 8700071)", product, product);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID) values (?, ?, 8700071, ?)", product, product, product);
            for (long line = 2 * product - 8700071; line <= 2 * product - 8700070; line++) {
                TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) "
                        + "values (?, 8700071, ?, DATE '2026-01-01')", line, product);
            }
        }
        // a stop of the first line of each product in early July
        TestServer.update("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE) "
                + "values (8700071, 8700071, DATE '2026-07-01', DATE '2026-07-10')");
        // The stop on the first line of product 8700072. It is the stop kept and moved in the
        // second test.
        TestServer.update("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE) "
                + "values (8700073, 8700073, DATE '2026-07-01', DATE '2026-07-10')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Stops July 5 - 20 on the lines of the product; the list starts with the replace flag, then the overlapping stops. */
    private static void stop(long productID, long overlappingStopID, boolean replace) throws Exception {
        TemporaryDeliveryStop stop = new TemporaryDeliveryStop();
        stop.setStartDate(Date.valueOf("2026-07-05"));
        stop.setEndDate(Date.valueOf("2026-07-20"));
        // The manager reads this list by position: the replace flag first, then the ids of the
        // overlapping stops.
        ArrayList<Object> overlapping = new ArrayList<Object>(Arrays.asList(Boolean.valueOf(replace), Long.valueOf(overlappingStopID)));
        mgr.addTempDelStops(stop, 8700071L, productID, 8700071L, 8700071L, ABSUtil.fromDateToLong(stop.getStartDate()),
                ABSUtil.fromDateToLong(stop.getEndDate()), overlapping);
    }

    private static long stops(long line, String start) throws Exception {
        // Counts only stops with the given start that end on July 20, the end of the new period.
        return ((Number) TestServer.query("select count(*) from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ? and STARTDATE = ? "
                + "and ENDDATE = DATE '2026-07-20'", line, Date.valueOf(start))).longValue();
    }

    @Test
    public void overlappingStopIsReplacedOnEveryLine() throws Exception {
        // Each test uses its own product and overlapping stop, so the two tests do not depend on
        // each other's order.
        stop(8700071L, 8700071L, true);
        // The replaced stop's row is gone, so the query finds nothing.
        assertEquals(null, TestServer.query("select STARTDATE from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = 8700071"));
        assertEquals(1L, stops(8700071L, "2026-07-05"));
        assertEquals(1L, stops(8700072L, "2026-07-05"));
    }

    @Test
    public void keptOverlappingStopTakesThePeriodAndItsLineGetsNoOther() throws Exception {
        stop(8700072L, 8700073L, false);
        assertEquals(1L, stops(8700073L, "2026-07-05"));
        assertEquals(1L, ((Number) TestServer.query("select count(*) from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 8700073")).longValue());
        // The other line of the product, which had no stop, gets a new one.
        assertEquals(1L, stops(8700074L, "2026-07-05"));
    }
}
