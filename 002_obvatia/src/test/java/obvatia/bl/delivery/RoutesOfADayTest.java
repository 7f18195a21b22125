/*
 * Seeds five routes of one plant, each with one route stop and one route control on the test date.
 * It then checks the two route selections of the delivery manager by the route ids they return.
 * The fixture rows differ in one attribute each: driving day, active flag, stop end, district or
 * manager. Each assertion therefore shows which filter drops which route. All tests share the
 * nested server session opened in setup and closed after the class.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 route selections of a driving day in plant 9721250: the active routes with a route stop valid
 * on the date, and the routes driven on a date within a district code and route manager range.
 * Routes 9721201 (district A1, manager 10), 9721202 (district B1, manager 20), 9721203 (inactive),
 * 9721204 (stop ended), 9721205 (another day). Ids 9721201...
 */
public class RoutesOfADayTest {

    private static final long PLANT = 9721250L;
    /**
     * The test date as the long value the manager methods take, converted by ABSUtil from the SQL
     * date.
     */
    private static final long DATE = ABSUtil.fromDateToLong(Date.valueOf("2026-11-10"));

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Nested session on the server session, ended by endSession after the last test.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into DISTRICT (DISTRICT_ID, CODE) values (9721261, 'A1')");
        TestServer.update("insert into DISTRICT (DISTRICT_ID, CODE) values (9721262, 'B1')");
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER) values (9721271, 10)");
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER) values (9721272, 20)");
        // route, day, active, district, manager, stop until
        Object[][] routes = { { 1, 3, "Y", 9721261, 9721271, null }, { 2, 3, "Y", 9721262, 9721272, null }, { 3, 3, "N", 9721261, 9721271, null },
                { 4, 3, "Y", 9721261, 9721271, "2026-11-01" }, { 5, 4, "Y", 9721261, 9721271, null } };
        for (Object[] r : routes) {
            // Route id is 9721200 plus the row number, route number 972120 plus it, stop id adds
            // 10 and route control id 20; row 4 gives route 9721204, stop 9721214 and control
            // 9721224.
            long id = 9721200L + (Integer) r[0];
            TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE, DISTRICT_ID, ROUTEMANAGER_ID) "
                    + "values (?, ?, 'Day route', ?, ?, ?, ?, ?)", id, 972120 + (Integer) r[0], PLANT, r[1], r[2], r[3], r[4]);
            // Each stop is active from the start of the year; only row 4 has an end, and it lies
            // before the test date.
            TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, DATEACTIVE, DATEINACTIVE) values (?, ?, 9721280, 1, ?, ?)",
                    id + 10, id, Date.valueOf("2026-01-01"), r[5] == null ? null : Date.valueOf((String) r[5]));
            TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (?, ?, ?)", id + 20, id, Date.valueOf("2026-11-10"));
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Each element of the raw list is cast to Route, so any other element type throws
     * ClassCastException.
     */
    private static List<Long> ids(ArrayList routes) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : routes) {
            ids.add(((Route) o).getID());
        }
        return ids;
    }

    @Test
    public void activeRoutesOfTheDayWithAValidStop() throws Exception {
        // Route 3 is inactive, route 4's stop has ended and route 5 has another driving day, so
        // only 1 and 2 remain.
        assertEquals(List.of(9721201L, 9721202L), ids(mgr.getAllRoutesValidForDay(3L, PLANT, "Y", DATE)));
        // without the active filter the inactive route comes too
        assertEquals(List.of(9721201L, 9721202L, 9721203L), ids(mgr.getAllRoutesValidForDay(3L, PLANT, "", DATE)));
    }

    @Test
    public void withoutAPlantTheRoutesOfThePlantThisSessionSet() throws Exception {
        IPDRoute pdRoute = Main.getBean(IPDRoute.class);
        pdRoute.setPlantID(PLANT);
        // another user sets plant 9721251 in the meantime
        AppServer.startNestedSession(AppServer.getInstance().createDummySession(new Plant(9721251L)));
        pdRoute.setPlantID(9721251L);
        AppServer.endNestedSession();
        // Plant id 0 makes the manager use the plant this session set on the route delegate; the
        // nested session's 9721251 must not leak in, so the routes of PLANT come back.
        assertEquals(List.of(9721201L, 9721202L), ids(mgr.getAllRoutesValidForDay(3L, 0L, "Y", DATE)));
        // Sets the delegate's plant to -1 again so later tests do not inherit PLANT.
        pdRoute.setPlantID(-1L);
    }

    @Test
    public void routesDrivenOnTheDateInDistrictAndManagerRange() throws Exception {
        // Empty codes and -1 manager numbers leave both ranges open; this selection goes by the
        // route control on the date, so route 4 with its ended stop comes back while inactive 3
        // and route 5 of day 4 do not.
        assertEquals(List.of(9721201L, 9721202L, 9721204L),
                ids(mgr.getAllRoutesForDayDistrictRouteManager(3L, PLANT, "Y", DATE, "", "", -1L, -1L)));
        // District codes from B to Z keep only B1, which is route 2.
        assertEquals(List.of(9721202L), ids(mgr.getAllRoutesForDayDistrictRouteManager(3L, PLANT, "Y", DATE, "B", "Z", -1L, -1L)));
        // Manager numbers 5 to 15 keep manager 10, which leads routes 1 and 4.
        assertEquals(List.of(9721201L, 9721204L), ids(mgr.getAllRoutesForDayDistrictRouteManager(3L, PLANT, "Y", DATE, "", "", 5L, 15L)));
    }
}
