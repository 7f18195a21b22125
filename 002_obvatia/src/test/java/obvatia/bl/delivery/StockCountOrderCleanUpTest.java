package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the stock counts (internet orders) of a customer cleared, deleted and reset through the
 * stock counting manager. Customer 8800001 with points 8800001 (department 1) and 8800002
 * (department 2), both on schedule 8800001; point 8800003 (department 2) on no schedule.
 */
public class StockCountOrderCleanUpTest {

    private static final long CUSTOMER = 8800001;

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (?, ?, 'Clean-up customer', 1)", CUSTOMER, CUSTOMER);
        for (int i = 1; i <= 2; i++) {
            // Only departments 1 and 2 exist; point 3 also belongs to department 2.
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, ?, 'Ward')", 8800000 + i, CUSTOMER, i);
        }
        for (int i = 1; i <= 3; i++) {
            // Point 1 goes to department 8800001, points 2 and 3 to department 8800002.
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, ?, ?, 'Cupboard')",
                    8800000 + i, i == 1 ? 8800001 : 8800002, i);
        }
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE) values (8800001, ?, 'CLN')", CUSTOMER);
        for (int i = 1; i <= 2; i++) {
            // Only points 1 and 2 are on the schedule; point 3 is the unscheduled one.
            TestServer.update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, 8800001, ?)",
                    8800000 + i, 8800000 + i);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Inserts the order of the point on the date with the status and one line counted 5. */
    private static long order(long id, long point, String date, int status) throws Exception {
        // The line takes the order's id, so every order id must be unique across the tests, which
        // share this setup.
        TestServer.update("insert into INTERNETORDER (INTERNETORDER_ID, ORDERDATE, DISTRIBUTIONPOINT_ID, STATUS, CONFIRMATIONTIMESTAMP) values (?, ?, ?, ?, "
                + "CURRENT_TIMESTAMP)", id, Date.valueOf(date), point, status);
        // A fresh line has status 0 and quantity 5; clearing sets them to -1 and 0.
        TestServer.update("insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, INTERNETORDER_ID, QUANTITY, STATUS) values (?, ?, 5, 0)", id, id);
        return id;
    }

    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    private static Object status(long id) throws Exception {
        Object s = TestServer.query("select STATUS from INTERNETORDER where INTERNETORDER_ID = ?", id);
        // Null once the order row is gone. The intValue call makes assertEquals compare Integer
        // with Integer, whatever number type the driver returns.
        return s == null ? null : ((Number) s).intValue();
    }

    /** Clearing a point's counts of a date makes its not processed order new again with its lines not counted; a processed order keeps its count. */
    @Test
    public void clearedCountsAreNotCountedAgain() throws Exception {
        // Each test uses dates of its own, so the orders of one test never fall under another's
        // date.
        long counted = order(8800011, 8800001, "2027-05-03", 2);
        // Point 8800003 is never cleared here, so it keeps status 1.
        long other = order(8800012, 8800003, "2027-05-03", 1);
        long processed = order(8800013, 8800001, "2027-05-10", 3);
        mgr.clearCountsForDepartment(CUSTOMER, 8800001, 8800001, day("2027-05-03"));
        // This date only has the processed order, which must keep its status 3 and its count of 5.
        mgr.clearCountsForDepartment(CUSTOMER, 8800001, 8800001, day("2027-05-10"));

        assertEquals(0, status(counted));
        assertNull(TestServer.query("select CONFIRMATIONTIMESTAMP from INTERNETORDER where INTERNETORDER_ID = ?", counted));
        assertEquals(-1, ((Number) TestServer.query("select STATUS from INTERNETORDERLINE where INTERNETORDER_ID = ?", counted)).intValue());
        assertEquals(0, ((Number) TestServer.query("select QUANTITY from INTERNETORDERLINE where INTERNETORDER_ID = ?", counted)).intValue());
        assertEquals(1, status(other));
        assertEquals(3, status(processed));
        assertEquals(5, ((Number) TestServer.query("select QUANTITY from INTERNETORDERLINE where INTERNETORDER_ID = ?", processed)).intValue());
    }

    /** Deleting the schedule's not processed counts of a date removes them with their lines; processed counts and other points stay. */
    @Test
    public void notProcessedCountsOfTheScheduleAreDeleted() throws Exception {
        long counted = order(8800021, 8800001, "2027-03-15", 1);
        long processed = order(8800022, 8800002, "2027-03-15", 3);
        long unscheduled = order(8800023, 8800003, "2027-03-15", 1);
        mgr.deleteNotProcessedForCustomer(CUSTOMER, 8800001, -1, day("2027-03-15"));

        assertNull(status(counted));
        // The order's lines go with it.
        assertEquals(0, ((Number) TestServer.query("select count(*) from INTERNETORDERLINE where INTERNETORDER_ID = ?", counted)).intValue());
        assertEquals(3, status(processed));
        assertEquals(1, status(unscheduled));
    }

    /**
     * Not confirmed counts of the schedule up to the date are deleted (or only cleared), and the
     * dates are answered; confirmed counts and points of other schedules stay.
     */
    @Test
    public void notConfirmedCountsOfTheScheduleAreDeletedOrCleared() throws Exception {
        long counted = order(8800031, 8800001, "2027-03-22", 1);
        long confirmed = order(8800032, 8800002, "2027-03-22", 2);
        long unscheduled = order(8800033, 8800003, "2027-03-22", 1);
        // The answer is the date as text. With true the count is deleted; with false it is only
        // cleared, as the second call shows.
        assertEquals("2027-03-22", mgr.deleteNotConfirmedForCustomer(CUSTOMER, day("2027-03-22"), true, false, 8800001, -1));
        assertNull(status(counted));
        assertEquals(2, status(confirmed));
        assertEquals(1, status(unscheduled));

        // A later date, so the already deleted count of 2027-03-22 plays no part.
        long kept = order(8800034, 8800002, "2027-03-29", 1);
        assertEquals("2027-03-29", mgr.deleteNotConfirmedForCustomer(CUSTOMER, day("2027-03-29"), false, false, 8800001, -1));
        assertEquals(0, status(kept));
        assertEquals(-1, ((Number) TestServer.query("select STATUS from INTERNETORDERLINE where INTERNETORDER_ID = ?", kept)).intValue());
    }

    /** A processed count is reset to counted so it can be confirmed again, unless its delivery variation is processed already. */
    @Test
    public void processedCountIsReset() throws Exception {
        long processed = order(8800041, 8800001, "2027-04-05", 3);
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, AMOUNT, PROCESSED) values "
                + "(8800041, 8800001, DATE '2027-04-07', 4, 'N')");
        TestServer.update("update INTERNETORDERLINE set DELIVERYVARIATIONS_ID = 8800041 where INTERNETORDER_ID = ?", processed);
        // The variation is not processed yet, so the reset may go ahead.
        assertFalse(mgr.existsDeliveryVariationProcessedForIO(processed));
        mgr.resetStockCountOrder(processed);
        // The processed count (3) is back at 1.
        assertEquals(1, status(processed));

        // Once the variation is processed, the check answers true.
        TestServer.update("update DELIVERYVARIATIONS set PROCESSED = 'Y' where DELIVERYVARIATIONS_ID = 8800041");
        assertTrue(mgr.existsDeliveryVariationProcessedForIO(processed));
    }
}
