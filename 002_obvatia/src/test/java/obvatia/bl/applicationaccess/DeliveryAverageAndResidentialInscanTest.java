package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-139 and D-140, run by the scheduler: filling the delivery averages of a plant (per product line
 * and weekday the quantity of the delivered packing notes of the last four weeks divided by four,
 * in place of the old averages) and creating the missing inscans of the residential items of a
 * plant (one system-generated scan per last inscan date, never twice).
 */
public class DeliveryAverageAndResidentialInscanTest {

    /**
     * One day is 86,400,000 ms; the 24L keeps the product a long.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 5400301;

    private static int weekday;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Date today = ABSUtil.getTruncSysdate();
        // The weekday is taken from the truncated system date in ABS numbering; it is used as
        // DAY_ID below.
        weekday = ABSUtil.getABSDayOfWeek(today);
        try (Connection con = TestServer.connection()) {
            // Merge keeps processes 139 and 140 usable whether or not they already exist.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (139, 'Fill delivery average', 'DelAverage', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (140, 'Create residential inscan', 'ResInscan', 'Y', 1, CURRENT_TIMESTAMP)");
            // The language is copied from plant 1, so plant 1 must exist.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'P5D3', 'P5D average plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5400302, 'P5DBU3', 'P5D average unit', ?)", PLANT);
            TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (5400311, 5400310, 5400311)");
            // an old average of another weekday, to be replaced
            TestServer.update(con, "insert into DELIVERYAVERAGE (DELIVERYAVERAGE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AVERAGE) values (5400311, 5400311, ?, 99)",
                    weekday % 7 + 1);
            // delivered 7 and 14 days ago, on today's weekday; a packing note still in progress does not count
            packingNote(con, 5400321, -7, "30", 8);
            // 14 days ago is also today's weekday, so this note's 4 counts together with the 8.
            packingNote(con, 5400322, -14, "30", 4);
            packingNote(con, 5400323, -14, "20", 40);
            // a residential item of the plant scanned in yesterday, without its scan
            TestServer.update(con, "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, BUSINESSUNIT_ID, LASTINSCANDATE) values (5400331, 'P5D331', 5400302, ?)",
                    new Timestamp(System.currentTimeMillis() - DAY));
        }
    }

    @Test
    public void deliveryAveragesOfTheLastFourWeeks() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 5400339, 139);
            // Only one average is left, which shows the other weekday's old row (99) was removed,
            // not kept.
            assertEquals(1, number(con, "select count(*) from DELIVERYAVERAGE where PRODUCTLISTPERDISTRIBPOINT_ID = 5400311"));
            // (8 + 4) / 4 weeks
            assertEquals(3.0, decimal(con, "select AVERAGE from DELIVERYAVERAGE where PRODUCTLISTPERDISTRIBPOINT_ID = 5400311 and DAY_ID = ?", weekday), 0.001);
        }
    }

    @Test
    public void missingInscansAreCreatedOnce() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The task runs twice, and one scan is still expected, so a second run must not add
            // one.
            runOnce(con, 5400340, 140);
            runOnce(con, 5400340, 140);
            assertEquals(1, number(con, "select count(*) from RESIDENTIALITEMSCAN S, UNIQUERESIDENTIALITEM U where S.UNIQUERESIDENTIALITEM_LINK_ID = "
                    + "U.UNIQUERESIDENTIALITEM_ID and S.SCANTIMESTAMP = U.LASTINSCANDATE and U.UNIQUERESIDENTIALITEM_ID = 5400331"));
        }
    }

    // ------------------------------------------------------------ helpers

    /** A packing note of the plant's unit for the distribution point, days from today, with one line of the product. */
    private static void packingNote(Connection con, long id, int days, String status, int delivered) throws Exception {
        // days * DAY is long arithmetic: -14 gives -1,209,600,000 ms from today's midnight.
        Date date = new Date(ABSUtil.getTruncSysdate().getTime() + days * DAY);
        TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, STATUS_ID) "
                + "select ?, 5400310, 5400302, ?, STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = ?", id, date, status);
        TestServer.update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT) values (?, ?, 5400311, ?)", id, id, delivered);
    }

    /** Stores a plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, int process) throws Exception {
        TestServer.runOnce(con, id, PLANT, process);
    }

    private static long number(Connection con, String sql, Object... values) throws Exception {
        // The value is truncated from the double; a missing row gives -1.
        return (long) decimal(con, sql, values);
    }

    private static double decimal(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // With no row the result is -1, so assertions fail on the value instead of
                // throwing.
                return rs.next() ? rs.getDouble(1) : -1;
            }
        }
    }
}
