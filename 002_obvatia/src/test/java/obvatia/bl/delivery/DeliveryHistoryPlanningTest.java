package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-126 and D-128, the plant processes on the delivery history of a plant, run by the scheduler:
 * the delivered quantities against the planned data (the shortage of every past delivery is what
 * was ordered and not delivered, never below 0) and the recalculation of the standard deliveries
 * (a coming delivery of a product list that asks for it plans the weekly average of the last four
 * weeks on that weekday). History of other plants is left alone.
 */
public class DeliveryHistoryPlanningTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 5400201;
    private static final long OTHER_PLANT = 5400202;

    private static long serverId;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            exec(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (126, 'Delivered quantities planned data', 'DelQtyPlanned', 'Y', 1, CURRENT_TIMESTAMP)");
            exec(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (128, 'Recalculate standard deliveries', 'StdDeliveries', 'Y', 1, CURRENT_TIMESTAMP)");
            for (long plant = PLANT; plant <= OTHER_PLANT; plant++) {
                exec(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                        + "select ?, ?, 'P5D history plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", plant, "P5DH" + (plant - PLANT));
                exec(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'P5D history unit', ?)",
                        plant, "P5DHB" + (plant - PLANT), plant);
            }
            // product list 5400211 asks for the recalculation of its standard deliveries, 5400212 does not
            for (long list = 5400211; list <= 5400212; list++) {
                exec(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (?, 5400210, ?)", list, list);
                exec(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, RECALCULATESTDDELIVERYQTY) values (?, ?, ?)",
                        list, list, list == 5400211 ? "Y" : "N");
                // deliveries of 7, 14 and 35 days ago on the weekday of today, and a planned one in 7 days
                history(con, list * 10 + 1, list, PLANT, -7, 10, 12);
                history(con, list * 10 + 2, list, PLANT, -14, 9, 5);
                history(con, list * 10 + 3, list, PLANT, -35, 100, 100);
                history(con, list * 10 + 4, list, PLANT, 7, 0, 0);
            }
            // a past delivery of the other plant, short by 4
            history(con, 54002191, 5400219, OTHER_PLANT, -7, 8, 12);
        }
    }

    @Test
    public void shortagesOfPastDeliveriesOfThePlant() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 5400226, 126, PLANT);
            assertEquals(2, number(con, "select AMOUNTSHORTAGE from DELIVERYHISTORY where DELIVERYHISTORY_ID = 54002111"));
            assertEquals("delivered more than ordered", 0, number(con, "select AMOUNTSHORTAGE from DELIVERYHISTORY where DELIVERYHISTORY_ID = 54002112"));
            assertEquals("other plant", 0, number(con, "select AMOUNTSHORTAGE from DELIVERYHISTORY where DELIVERYHISTORY_ID = 54002191"));
        }
    }

    @Test
    public void standardDeliveriesBecomeTheAverageOfTheLastFourWeeks() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 5400228, 128, PLANT);
            // (10 + 9) / 4 weeks, rounded; the delivery of five weeks ago is left out
            assertEquals(5, number(con, "select AMOUNTSTANDARD from DELIVERYHISTORY where DELIVERYHISTORY_ID = 54002114"));
            assertEquals("not asked for", 0, number(con, "select AMOUNTSTANDARD from DELIVERYHISTORY where DELIVERYHISTORY_ID = 54002124"));
            assertEquals("past deliveries keep their plan", 0, number(con, "select AMOUNTSTANDARD from DELIVERYHISTORY where DELIVERYHISTORY_ID = 54002111"));
        }
    }

    // ------------------------------------------------------------ helpers

    /** Delivered and ordered amounts of the list's product at its distribution point, the given days from today, by the plant's unit. */
    private static void history(Connection con, long id, long product, long plant, int days, int delivered, int ordered) throws Exception {
        Date date = new Date(ABSUtil.getTruncSysdate().getTime() + days * DAY);
        exec(con, "insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, "
                + "DAYNUMBER, AMOUNTDELIVERED, AMOUNTORDERED) values (?, 5400210, 5400210, ?, ?, ?, ?, ?, ?)",
                id, product, plant, date, ABSUtil.getABSDayOfWeek(date), delivered, ordered);
    }

    /** Stores a plant process of the plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, int process, long plant) throws Exception {
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + DAY);
        exec(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, ?, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, plant, process, tomorrow, tomorrow, serverId);
        PlantProcess plantProcess = null;
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            exec(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
    }

    private static void exec(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    private static long number(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }
}
