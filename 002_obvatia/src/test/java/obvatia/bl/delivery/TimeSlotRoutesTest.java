package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 routes a batch of a customer can go with (time-slot packing, PWB): the active routes with a
 * stop of the customer valid on the batch date, of the plant or of all plants, of one driving day
 * or of every day. Ids 9720001...
 */
public class TimeSlotRoutesTest {

    private static final long CUSTOMER = 9720050L;
    /**
     * 10 November 2026 lies after the end of route 5's stop and before the start of route 6's.
     */
    private static final long DATE = ABSUtil.fromDateToLong(Date.valueOf("2026-11-10"));

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // route, number, plant, driving day, active, stop of the customer from, to
        Object[][] routes = { { 1, 972001, 1, 2, "Y", "2026-01-01", null }, { 2, 972002, 1, 4, "Y", "2026-01-01", null },
                { 3, 972003, 2, 2, "Y", "2026-01-01", null }, { 4, 972004, 1, 2, "N", "2026-01-01", null },
                { 5, 972005, 1, 2, "Y", "2026-01-01", "2026-11-01" }, { 6, 972006, 1, 2, "Y", "2026-12-01", null } };
        // Route 3 is of plant 2, route 4 is inactive, route 5's stop ended on 1 November and route
        // 6's begins on 1 December. Only routes 1 to 3 qualify.
        for (Object[] r : routes) {
            // Route 1 becomes 9720001, and its stop is 9720011.
            long id = 9720000L + (Integer) r[0];
            TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (?, ?, 'TS route', ?, ?, ?)",
                    id, r[1], r[2], r[3], r[4]);
            TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, DATEACTIVE, DATEINACTIVE) values (?, ?, ?, 1, ?, ?)",
                    id + 10, id, CUSTOMER, Date.valueOf((String) r[5]), r[6] == null ? null : Date.valueOf((String) r[6]));
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * This keeps the manager's order, so the list assertions also check the order of the routes.
     */
    private static List<Long> ids(ArrayList routes) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : routes) {
            ids.add(((Route) o).getID());
        }
        return ids;
    }

    @Test
    public void activeRoutesOfThePlantWithAStopOfTheCustomer() throws Exception {
        // any day (-1), as the PWB batch asks: the active routes of plant 1 whose stop is valid on the date
        assertEquals(List.of(9720001L, 9720002L), ids(mgr.getAllActiveRoutesForTS(1L, -1L, CUSTOMER, DATE)));
        // one driving day
        assertEquals(List.of(9720002L), ids(mgr.getAllActiveRoutesForTS(1L, 4L, CUSTOMER, DATE)));
        // another customer has no route
        assertEquals(List.of(), ids(mgr.getAllActiveRoutesForTS(1L, -1L, CUSTOMER + 1, DATE)));
    }

    @Test
    public void pwbRoutesOverAllPlants() throws Exception {
        // With -1 the routes of every plant count, adding route 3 of plant 2.
        assertEquals(List.of(9720001L, 9720002L, 9720003L), ids(mgr.getAllActiveRoutesForTSPWB(-1L, CUSTOMER, DATE)));
        // Driving day 2 leaves out route 2, which drives on day 4.
        assertEquals(List.of(9720001L, 9720003L), ids(mgr.getAllActiveRoutesForTSPWB(2L, CUSTOMER, DATE)));
    }
}
