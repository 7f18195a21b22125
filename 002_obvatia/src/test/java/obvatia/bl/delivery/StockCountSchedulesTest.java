package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Day;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the stock count schedules of a customer as the schedule screen and the stock count
 * overview read them through the stock counting manager; ids 9445x.
 */
public class StockCountSchedulesTest {

    private static StockCountingMgr stockCountingMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The concrete manager class is fetched here, not IStockCountingMgr.
        stockCountingMgr = Main.getBean(StockCountingMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (94451, 94451, 'Schedule test')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (94451, 94451, 1, 'DEL sched dept')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (94451, 94451, 1, 'DEL s1')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (94452, 94451, 2, 'DEL s2')");
            // schedule 94451 counts point 94451 on Tuesdays and Fridays; schedule 94452 counts point 94452 on Tuesdays
            st.executeUpdate("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, REPLENISHMENTTYPE) values (94451, 94451, 'DELA', 0)");
            st.executeUpdate("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, REPLENISHMENTTYPE) values (94452, 94451, 'DELB', 1)");
            // Days 2 and 5 are Tuesday and Friday. The delivery days are not asserted.
            st.executeUpdate("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID) values (94451, 94451, 2, 3)");
            st.executeUpdate("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID) values (94452, 94451, 5, 1)");
            st.executeUpdate("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID) values (94453, 94452, 2, 4)");
            // Each schedule has one point: 94451 on DELA and 94452 on DELB.
            st.executeUpdate("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (94451, 94451, 94451)");
            st.executeUpdate("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (94452, 94452, 94452)");
            // the count of point 94452 on Tuesday 2026-03-03 is in (counted)
            st.executeUpdate("insert into INTERNETORDER (INTERNETORDER_ID, ORDERDATE, DISTRIBUTIONPOINT_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP) values "
                    + "(94451, DATE '2026-03-03', 94452, 1, 1, CURRENT_TIMESTAMP)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The job: the counting days of a point are those of its schedule; a point is already
     * scheduled on a day only by another schedule of the customer; the schedules of a day follow
     * the replenishment type; the expected counts of a Tuesday are the points counted on Tuesdays,
     * with the status of their count of that date (-1 when none came in).
     */
    @Test
    public void schedulesCountDaysAndExpectedCounts() throws Exception {
        // The two days of DELA; the order of the list is part of the check.
        ArrayList<Day> days = stockCountingMgr.getCountingDaysForDistribPoint(94451);
        assertEquals(2, days.size());
        assertEquals(2L, days.get(0).getID());
        assertEquals(5L, days.get(1).getID());

        // Point 94452 is counted on Tuesday by DELB, another schedule, so it counts as already
        // scheduled. Point 94451 is counted only by DELA itself. On Wednesday (3) nothing is
        // counted at all.
        assertTrue(stockCountingMgr.isDistribuionPointAlreadyScheduled(94451, 94452, 94451, 2));
        assertFalse(stockCountingMgr.isDistribuionPointAlreadyScheduled(94451, 94451, 94451, 2));
        assertFalse(stockCountingMgr.isDistribuionPointAlreadyScheduled(94451, 94452, 94451, 3));

        // -1 takes every replenishment type, so DELA and DELB both count on Tuesday. With type 1
        // only DELB remains.
        assertEquals(2, stockCountingMgr.getAllSchedulesForCustomerForDay(94451, 2, -1).size());
        assertEquals(1, stockCountingMgr.getAllSchedulesForCustomerForDay(94451, 2, 1).size());
        assertEquals(0, stockCountingMgr.getAllSchedulesForCustomerForDay(94451, 3, -1).size());

        int found = 0;
        // 2026-03-03 is a Tuesday. The date goes in as plain milliseconds at local midnight.
        for (StockCountOrder order : stockCountingMgr.getExpectedStockCountOrders(Date.valueOf("2026-03-03").getTime())) {
            if (order.getDpointID() == 94451) {
                // No count came in for 94451, so its status is -1. Point 94452 carries the status
                // 1 of its order.
                assertEquals(-1, order.getStatus());
                found++;
            } else if (order.getDpointID() == 94452) {
                assertEquals(1, order.getStatus());
                found++;
            }
        }
        // Counting the matches checks that both points are listed, not only that listed ones are
        // right. Points of other tests are skipped.
        assertEquals(2, found);
    }
}
