package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;

import obvatia.bl.TestServer;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-127: the plant process that recalculates the norm stock levels, run by the scheduler: the norm
 * stock of a weekday of a product list whose standard delivery line asks for it becomes the average
 * delivered on that weekday by the plant over the last four weeks (history older than that does not
 * count); a weekday without deliveries gets 0; product lists not asking for it keep their levels.
 */
public class RecalculateNormStockLevelsTest {

    /**
     * Long, so that daysAgo * DAY cannot overflow: 36 days is about 3.1 billion ms, more than an
     * int holds.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 87600;

    private static int weekday;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        // The history rows lie 1, 8, 15 and 36 days back, all 1 + 7k days, so they all fall on
        // this weekday.
        weekday = ABSUtil.getABSDayOfWeek(yesterday);
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (127, 'Recalculate norm stock levels', 'NormStock', 'Y', 1, CURRENT_TIMESTAMP)");
            // Copies the language of plant 1, so plant 1 must already exist.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'DL2N', 'DL2 norm plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            // History is booked on this unit, which ties the deliveries to the test plant.
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (87600, 'DL2NBU', 'DL2 norm unit', ?)", PLANT);
            // product list 87601 asks for the recalculation, 87602 does not
            for (long list = 87601; list <= 87602; list++) {
                TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (?, 87601, ?)", list, list);
                TestServer.update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, RECALCULATEMINSTOCKQTY) values (?, ?, ?)",
                        list, list, list == 87601 ? "Y" : "N");
                // Ids are list * 10 + n, for example 876011 to 876014, so the two lists never
                // clash.
                history(con, list * 10 + 1, list, 1, 10);
                history(con, list * 10 + 2, list, 8, 6);
                history(con, list * 10 + 3, list, 15, 4);
                // 36 days is five weeks and a day back, so it is outside the four weeks and must
                // not count.
                history(con, list * 10 + 4, list, 36, 100);
            }
            // Every level starts at 9, which is not a possible result, so a row left alone stays
            // visible.
            TestServer.update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (87601, 87601, ?, 9)", weekday);
            // weekday % 7 + 1 always differs from weekday, so this row's day has no history and
            // must become 0.
            TestServer.update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (87602, 87601, ?, 9)", weekday % 7 + 1);
            // Same weekday and same history as 87601, but the list does not ask for recalculation,
            // so it keeps 9.
            TestServer.update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (87603, 87602, ?, 9)", weekday);
        }
    }

    @Test
    public void normStockIsTheAverageOfTheLastFourWeeks() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 87627);
            // (10 + 6 + 4) / 4 weeks; the delivery of five weeks ago is left out
            assertEquals(5, number(con, "select AMOUNT from NORMSTOCKAMOUNT where NORMSTOCKAMOUNT_ID = 87601"));
            assertEquals("no deliveries on that weekday", 0, number(con, "select AMOUNT from NORMSTOCKAMOUNT where NORMSTOCKAMOUNT_ID = 87602"));
            assertEquals("not asked for", 9, number(con, "select AMOUNT from NORMSTOCKAMOUNT where NORMSTOCKAMOUNT_ID = 87603"));
        }
    }

    // ------------------------------------------------------------ helpers

    /** Delivered amount of the list's product at its distribution point, the given days ago, by the plant's unit. */
    private static void history(Connection con, long id, long product, int daysAgo, int amount) throws Exception {
        Date date = new Date(System.currentTimeMillis() - daysAgo * DAY);
        // DAYNUMBER is derived from the same date, so it matches the weekday computed in the
        // setup.
        TestServer.update(con, "insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, "
                + "DAYNUMBER, AMOUNTDELIVERED) values (?, 87601, 87601, ?, 87600, ?, ?, ?)", id, product, date, ABSUtil.getABSDayOfWeek(date), amount);
    }

    /** Stores the plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // 127 is the PROCESS row merged in the setup; merging keeps a rerun from failing on an
        // existing row.
        TestServer.runOnce(con, id, PLANT, 127);
    }

}
