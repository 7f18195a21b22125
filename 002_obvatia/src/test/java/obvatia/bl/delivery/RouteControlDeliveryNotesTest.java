/*
 * Checks two route-control operations of the delivery manager against six packing notes inserted
 * once for the class. Four notes have no route control; three of them each differ from note
 * 9840021 in one way: status 40, the next day, or the other route. The two remaining notes belong
 * to route control 9840011. One test reads the unassigned selection; the other signs the notes and
 * marks them printed in one transaction, then reads the rows back.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 route control of a driving day: the delivery notes of the route and day not yet on a route
 * control are offered for assigning (cancelled notes and notes of other days are not); the notes of
 * a route control are signed together, and its delivery notes are marked printed.
 * Route 9840001, route control 9840011 (13 May 2026), notes 9840021...
 */
public class RouteControlDeliveryNotesTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (9840001, 98401, 'DM4 route')");
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (9840002, 98402, 'DM4 other route')");
        // The route control starts with DELIVERYNOTESPRINTED 'N', so the second test can see it
        // change to 'Y'.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, DELIVERYNOTESPRINTED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9840011, 9840001, 1, DATE '2026-05-13', 'N', 1, CURRENT_TIMESTAMP)");
        // note, route, route control, delivery date, status code
        Object[][] notes = { { 21, 9840001, null, "2026-05-13", "10" }, { 22, 9840001, null, "2026-05-13", "40" },
                { 23, 9840001, null, "2026-05-14", "10" }, { 24, 9840002, null, "2026-05-13", "10" },
                { 25, 9840001, 9840011, "2026-05-13", "30" }, { 26, 9840001, 9840011, "2026-05-13", "10" } };
        for (Object[] n : notes) {
            // Offsets 21 to 26 become ids 9840021 to 9840026, and every note starts unsigned with
            // SIGNED 0.
            long id = 9840000L + (Integer) n[0];
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, ROUTE_ID, ROUTECONTROL_ID, DELIVERYDATE, SIGNED, STATUS_ID, "
                    + "TIMESTAMP) values (?, ?, 1, ?, ?, ?, 0, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = ?), CURRENT_TIMESTAMP)",
                    id, id, n[1], n[2], Date.valueOf((String) n[3]), n[4]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void notesOfTheRouteAndDayWithoutRouteControl() throws Exception {
        List<Long> ids = new ArrayList<Long>();
        // The RouteControl is built from its id alone; 9840021 is the only note on route 9840001,
        // dated 13 May, without a route control and not of status 40.
        for (PackingNote pn : mgr.getNotAssignedDelNotes(new RouteControl(9840011L))) {
            ids.add(pn.getID());
        }
        assertEquals("[9840021]", ids.toString());
    }

    @Test
    public void notesOfTheRouteControlAreSignedAndMarkedPrinted() throws Exception {
        // Both updates run inside TestServer.inTransaction, and the lambda returns null because
        // only their side effects matter.
        TestServer.inTransaction(() -> {
            mgr.setPackingNotesForRouteToSigned(9840011L, true);
            mgr.updateRouteControlDeliveryNotesPrinted(9840011L, true);
            return null;
        });
        // Both notes of the route control are expected signed whatever their status (30 and 10);
        // listagg joins the matching ids in id order, so notes without a route control must stay
        // unsigned.
        assertEquals("9840025,9840026", TestServer.query("select listagg(PACKINGNOTE_ID, ',') within group (order by PACKINGNOTE_ID) "
                + "from PACKINGNOTE where PACKINGNOTE_ID between 9840021 and 9840026 and SIGNED = 1"));
        assertEquals("Y", TestServer.query("select DELIVERYNOTESPRINTED from ROUTECONTROL where ROUTECONTROL_ID = 9840011"));
    }
}
