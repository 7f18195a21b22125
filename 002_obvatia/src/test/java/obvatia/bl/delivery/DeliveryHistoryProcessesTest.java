package obvatia.bl.delivery;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.util.Calendar;

import obvatia.bl.TestServer;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-126 and D-128, plant processes on what a plant delivered, run by the scheduler. D-126 gives
 * every product list per distribution point the plant delivered last calendar year its delivered
 * quantity of that year for the planned data (other years and other plants do not count; the
 * planned quantity stays). D-128 makes the standard delivery quantity of a weekday of a standard
 * delivery line that asks for it the average the plant delivered on that weekday over the last
 * four weeks; lines not asking for it keep their quantities.
 */
public class DeliveryHistoryProcessesTest {

    /**
     * DAY is a long so that deliveries[i][0] * DAY is computed in long. For 36 days that is
     * 3,110,400,000 ms, which would overflow an int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 7500100;
    private static final long OTHER_PLANT = 7500101;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            process(con, 126, "Delivered quantities planned data");
            process(con, 128, "Recalculate standard deliveries");
            // Each business unit takes its plant's id. The history's PROCESSBUSINESSUNIT_ID is
            // therefore the plant id.
            for (long p = PLANT; p <= OTHER_PLANT; p++) {
                plant(con, p, "LA7" + (p - PLANT));
                update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'LA plan unit', ?)", p, "LA7B" + (p - PLANT), p);
            }
            // The step of 9 after 7500112 gives lists 7500111, 7500112, 7500121 and 7500122. Each
            // list uses its own id as product id at point 7500110. The starting values are 3
            // delivered and 40 planned.
            for (long list = 7500111; list <= 7500122; list += (list == 7500112 ? 9 : 1)) {
                update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, DELQTYPREVYEAR, "
                        + "PLANNEDDELQTYCURRENTYEAR) values (?, 7500110, ?, 3, 40)", list, list);
            }
        }
    }

    @Test
    public void plannedDataGetsLastYearsDeliveriesOfThePlant() throws Exception {
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        try (Connection con = TestServer.connection()) {
            // Only 5 + 7 = 12 counts. Today's 100, the 1000 of the year before and the other
            // plant's 50 fall outside last year or the plant.
            history(con, 75001111, 7500111, PLANT, Date.valueOf(lastYear + "-01-02"), 5);
            history(con, 75001112, 7500111, PLANT, Date.valueOf(lastYear + "-12-31"), 7);
            history(con, 75001113, 7500111, PLANT, ABSUtil.getTruncSysdate(), 100);
            history(con, 75001114, 7500111, PLANT, Date.valueOf((lastYear - 1) + "-12-31"), 1000);
            history(con, 75001115, 7500111, OTHER_PLANT, Date.valueOf(lastYear + "-06-01"), 50);
            // List 7500112 was delivered by the other plant only, so it must keep its 3.
            history(con, 75001121, 7500112, OTHER_PLANT, Date.valueOf(lastYear + "-06-01"), 50);
            // This runs process 126 once for PLANT.
            runOnce(con, 7500126, PLANT, 126);
            assertEquals(12, number(con, "select DELQTYPREVYEAR from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 7500111"));
            assertEquals(lastYear, number(con, "select PREVYEAR from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 7500111"));
            assertEquals("planned quantity stays", 40, number(con, "select PLANNEDDELQTYCURRENTYEAR from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 7500111"));
            assertEquals("not delivered by the plant", 3, number(con, "select DELQTYPREVYEAR from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 7500112"));
        }
    }

    @Test
    public void standardDeliveriesBecomeTheAverageOfTheLastFourWeeks() throws Exception {
        // The offsets 1, 8, 15 and 36 days all land on yesterday's weekday, because each differs
        // from 1 by a multiple of 7.
        int weekday = ABSUtil.getABSDayOfWeek(new Date(System.currentTimeMillis() - DAY));
        try (Connection con = TestServer.connection()) {
            for (long list = 7500121; list <= 7500122; list++) {
                // Only list 7500121 asks for recalculation.
                update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, RECALCULATESTDDELIVERYQTY) values (?, ?, ?)",
                        list, list, list == 7500121 ? "Y" : "N");
                update(con, "insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, ?, 9)", list, weekday);
                // This is the next weekday, wrapping 7 to 1. It starts at 9 and has no deliveries,
                // so a recalculated line must drop it to 0.
                update(con, "insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, ?, 9)", list, weekday % 7 + 1);
                int[][] deliveries = { { 1, 10 }, { 8, 6 }, { 15, 4 }, { 36, 100 } };
                for (int i = 0; i < deliveries.length; i++) {
                    // Ids list * 10 + i, from 75001210 on, stay clear of those of the planned-data
                    // test.
                    history(con, list * 10 + i, list, PLANT, new Date(System.currentTimeMillis() - deliveries[i][0] * DAY), deliveries[i][1]);
                }
            }
            runOnce(con, 7500128, PLANT, 128);
            // (10 + 6 + 4) / 4 weeks; the delivery of five weeks ago is left out
            assertEquals(5, amount(con, 7500121, weekday));
            assertEquals("no deliveries on that weekday", 0, amount(con, 7500121, weekday % 7 + 1));
            assertEquals("not asked for", 9, amount(con, 7500122, weekday));
        }
    }

    private static long amount(Connection con, long line, int day) throws Exception {
        return number(con, "select AMOUNT from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? and DAY_ID = ?", line, day);
    }

    /** Delivered amount of the list's product at its distribution point on the date, by the plant's unit. */
    private static void history(Connection con, long id, long product, long plant, Date date, int amount) throws Exception {
        // DAYNUMBER uses the same weekday function as the test, so the two agree.
        update(con, "insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, "
                + "DAYNUMBER, AMOUNTDELIVERED) values (?, 7500110, 7500110, ?, ?, ?, ?, ?)", id, product, plant, date, ABSUtil.getABSDayOfWeek(date), amount);
    }
}
