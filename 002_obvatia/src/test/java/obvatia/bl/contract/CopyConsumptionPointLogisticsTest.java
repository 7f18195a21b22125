/*
 * Builds one customer with two departments, each holding a distribution point and one standard
 * delivery. Source point 9750304 gets four lines and target 9750305 gets one. The test copies the
 * source's logistics to the target with copyProductListPerDistributionPoint, passing a
 * CallbackObject. It reads the messages back from CallbackManager under the same key and checks
 * the target's rows with SQL. point and line build the fixture; atTarget and amount read the
 * target's product lines and daily amounts.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 consumption point logistics copied to another point (copyProductListPerDistributionPoint):
 * the source point's standard delivery lines active today get a product line at the target after
 * its last count sequence, in the source's count order, with their norm stock, their daily
 * amounts for the days the target's department is delivered and their temporary stops; ended
 * lines and products the target already has stay behind. Ids 9750300...
 */
public class CopyConsumptionPointLogisticsTest {

    private static IContractMgr mgr;

    /**
     * The department number equals its id, and each point gets a single standard delivery with
     * sequence 1.
     */
    private static void point(long dp, long department, long sd) throws Exception {
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (?, 9750301, ?)", department, department);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, ACTIVE) values (?, ?, 'Y')", dp, department);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (?, ?, 1)", sd, dp);
    }

    /**
     * The delivery line id is the product line id + 10, and amounts[k - 1] is the amount for day
     * k, with zeros skipped. For example, 0, 4 gives only day 2 an amount of 4.
     */
    private static void line(long id, long sd, long dp, long product, int countSequence, String dateInactive, int... amounts) throws Exception {
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                + "FINISHINGMETHOD_ID, COUNTSEQUENCE) values (?, ?, ?, 9750315, 9750316, ?)", id, dp, product, countSequence);
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, "
                + "DATEINACTIVE) values (?, ?, ?, DATE '2020-01-01', ?)", id + 10, sd, id, java.sql.Date.valueOf(dateInactive));
        for (int day = 1; day <= amounts.length; day++) {
            if (amounts[day - 1] > 0) {
                TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, ?, ?)", id + 10, day,
                        amounts[day - 1]);
            }
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The customer is its own master account.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, STANDARDQTYDEFINITION, MASTERACCOUNT_ID) values (9750301, 9750301, 'Copy points', 1, 9750301)");
        point(9750304, 9750302, 9750306);
        point(9750305, 9750303, 9750307);
        // the target department is delivered on Monday and Wednesday only
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9750303, 1)");
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9750303, 3)");
        for (long product = 9750311; product <= 9750314; product++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (?, ?)", product, "CCPL" + product);
        }
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9750315, 'CCPL-M')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9750316, 'CCPL-F')");
        // source: towel counted second, sheet first, an ended line and a product the target has
        line(9750321, 9750306, 9750304, 9750311, 2, "2099-12-31", 10, 20, 30);
        line(9750322, 9750306, 9750304, 9750312, 1, "2099-12-31", 0, 4);
        // Ended 2021-01-01, so it is not active today and must not be copied.
        line(9750323, 9750306, 9750304, 9750313, 3, "2021-01-01", 5);
        // The target already holds product 9750314, so this line must not be copied either.
        line(9750324, 9750306, 9750304, 9750314, 4, "2099-12-31", 6);
        // The target's only line has count sequence 7, so copied lines must start at 8.
        line(9750325, 9750307, 9750305, 9750314, 7, "2099-12-31", 1);
        TestServer.update("insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE) values "
                + "(9750327, 9750331, DATE '2026-08-01', DATE '2026-08-15')");
        // Norm stock of 15 on day 1 for the towel line, expected again at the target.
        TestServer.update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (9750326, 9750321, 1, 15)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The column text is placed straight into the SQL, so callers pass a column or an aggregate
     * such as count(*).
     */
    private static Object atTarget(String column, long product) throws Exception {
        return TestServer.query("select " + column + " from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = 9750305 and PRODUCT_ID = ?", product);
    }

    private static Object amount(long product, int day) throws Exception {
        return TestServer.query("select A.AMOUNT from STANDARDDELIVERYAMOUNT A join STANDARDDELIVERYLINE L on L.STANDARDDELIVERYLINE_ID = "
                + "A.STANDARDDELIVERYLINE_ID join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = L.PRODUCTLISTPERDISTRIBPOINT_ID "
                + "where L.STANDARDDELIVERY_ID = 9750307 and P.PRODUCT_ID = ? and A.DAY_ID = ?", product, day);
    }

    @Test
    public void activeLinesAreCopiedInCountOrderWithTheTargetsDeliveryDays() throws Exception {
        // Source and target points are passed with the four flags as given; the messages are
        // stored under the key 'ccpl-copy'.
        mgr.copyProductListPerDistributionPoint(new CallbackObject("ccpl-copy"), 9750304L, 9750305L, true, true, false, true);
        // Reads the messages at index 0 of the callback update stored under that key.
        String log = String.join("\n", CallbackManager.getInstance().getCallbackObjectUpdate("ccpl-copy", 0, false).getMessages(0));
        // the lines are reported by their product codes
        assertTrue(log, log.contains("Create Product CCPL9750311"));
        assertTrue(log, log.contains("CCPL9750314 / CCPL-M / CCPL-F"));

        // In source count order, the sheet (count 1) gets 8 and the towel (count 2) gets 9, after
        // the target's 7.
        assertEquals(8, ((Number) atTarget("COUNTSEQUENCE", 9750312)).intValue());
        assertEquals(9, ((Number) atTarget("COUNTSEQUENCE", 9750311)).intValue());
        // amounts of the days the target department is delivered: Monday and Wednesday
        assertEquals(10, ((Number) amount(9750311, 1)).intValue());
        // Day 2 is not a delivery day of the target department, so the towel's 20 is dropped.
        assertNull(amount(9750311, 2));
        assertEquals(30, ((Number) amount(9750311, 3)).intValue());
        // The sheet's only amount was on day 2, so it gets none there.
        assertNull(amount(9750312, 2));
        assertEquals(15, ((Number) TestServer.query("select N.AMOUNT from NORMSTOCKAMOUNT N join PRODUCTLISTPERDISTRIBPOINT P on "
                + "P.PRODUCTLISTPERDISTRIBPOINT_ID = N.PRODUCTLISTPERDISTRIBPOINT_ID where P.DISTRIBUTIONPOINT_ID = 9750305 and P.PRODUCT_ID = 9750311 "
                + "and N.DAY_ID = 1")).intValue());
        // the temporary stop goes along with the line; the source keeps its own
        assertEquals(java.sql.Date.valueOf("2026-08-15"), TestServer.query("select T.ENDDATE from TEMPORARYDELIVERYSTOP T join STANDARDDELIVERYLINE L on "
                + "L.STANDARDDELIVERYLINE_ID = T.STANDARDDELIVERYLINE_ID where L.STANDARDDELIVERY_ID = 9750307"));
        assertEquals(9750331L, ((Number) TestServer.query("select STANDARDDELIVERYLINE_ID from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = 9750327"))
                .longValue());
        // the ended line stays behind, the product the target has keeps its single line
        assertNull(atTarget("PRODUCTLISTPERDISTRIBPOINT_ID", 9750313));
        // Product 9750314 still has a single product line and a single delivery line at the
        // target.
        assertEquals(1L, ((Number) atTarget("count(*)", 9750314)).longValue());
        assertEquals(1L, ((Number) TestServer.query("select count(*) from STANDARDDELIVERYLINE L join PRODUCTLISTPERDISTRIBPOINT P on "
                + "P.PRODUCTLISTPERDISTRIBPOINT_ID = L.PRODUCTLISTPERDISTRIBPOINT_ID where L.STANDARDDELIVERY_ID = 9750307 and P.PRODUCT_ID = 9750314"))
                .longValue());
    }
}
