package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 packing station: the oldest delivery scan made at this workstation (DM16B-TS of business
 * unit 1) that is on no note yet and is planned for the current note's delivery date is added to
 * the current note when it is for the note's distribution point. Note 9671111 of point 9671121;
 * scan 9671131 of the point; older scans of point 9671125 made at another workstation (9671132)
 * or planned for another day (9671133) are not taken and stay open. Ids 9671100...
 */
public class PackingStationOldestScanTest {

    /** The first Friday from tomorrow on: the route planning of the packing station plans from tomorrow. */
    private static final LocalDate FRIDAY = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // A dummy session of plant 1 whose workstation code DM16B-TS is the SCANSTATION the scans
        // are matched against.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        Workstation ws = new Workstation(9671101L);
        ws.setCode("DM16B-TS");
        ws.setBusinessUnit(new BusinessUnit(1L));
        ws.setDelNoteAllPlantDepartments(1);
        session.setWorkstation(ws);
        AppServer.startNestedSession(session);
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (9671122, 9671123, 1)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DELIVERYPOINT_ID) values (9671121, 9671122, 1, 9671141)");
        // The open note (PN 10) of point 9671121 for 2026-11-20, the planned date of scan 9671131.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, ORIGIN, STATUS_ID, "
                + "TIMESTAMP) values (9671111, 9671111, 9671121, 1, DATE '2026-11-20', 0, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and "
                + "CODE = '10'), CURRENT_TIMESTAMP)");
        // Scan 9671131 at 08:00 is the newest of the three; 9671132 at 07:00 was made at another
        // station, and 9671133 at 06:00 is the oldest but planned for 2026-11-21.
        scan(9671131, 9671121, "DM16B-TS", "2026-11-20", "2026-11-19 08:00:00");
        // older scans of another point: picked first they would not go on the current note
        scan(9671132, 9671125, "OTHER-TS", "2026-11-20", "2026-11-19 07:00:00");
        scan(9671133, 9671125, "DM16B-TS", "2026-11-21", "2026-11-19 06:00:00");
        // the scan of point 9671125 is of customer 9671161, department 9671162, delivery point 9671163
        TestServer.update("update DELIVERYSCAN set CUSTOMER_LINK_ID = 9671161, DEPARTMENT_LINK_ID = 9671162, DELIVERYPOINT_LINK_ID = 9671163, "
                + "SIZEDEFINITION_LINK_ID = 9671152, FINISHINGMETHOD_ID = 9671153 where DELIVERYSCAN_ID = 9671133");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DELIVERYPOINT_ID) values (9671125, 9671162, 1, 9671163)");
        // the customer's delivery point is on the Friday route of plant 1; another delivery point of it on a Tuesday route
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (9671171, 96717, 1, 5, 'Y')");
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (9671174, 96718, 1, 2, 'Y')");
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DATEACTIVE) values (9671170, 9671174, 9671161, 9671164, DATE '2020-01-01')");
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DATEACTIVE) values (9671172, 9671171, 9671161, 9671163, DATE '2020-01-01')");
        // The open note of point 9671125 dated FRIDAY, which the second test expects scan 9671133
        // to go on.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, ORIGIN, STATUS_ID, "
                + "TIMESTAMP) values (9671112, 9671112, 9671125, 1, ?, 0, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), "
                + "CURRENT_TIMESTAMP)", Date.valueOf(FRIDAY));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void scan(long id, long pointID, String station, String planned, String scanned) throws Exception {
        // UNIQUEITEM_LINK_ID equals the scan id, so each scan is its own item; all of them are one
        // piece of product 9671151.
        TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_LINK_ID, DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, "
                + "UNIQUEITEM_LINK_ID, SCANSTATION, PLANNEDDELIVERYDATE, SCANTIMESTAMP, TOTALNUMBEROFPIECES, TIMESTAMP) values (?, 1, ?, 9671141, "
                + "9671151, ?, ?, ?, ?, 1, CURRENT_TIMESTAMP)", id, pointID, id, station, Date.valueOf(planned), java.sql.Timestamp.valueOf(scanned));
    }

    private static Object noteOf(long scanID) throws Exception {
        return TestServer.query("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = ?", scanID);
    }

    @Test
    public void oldestScanOfThisWorkstationGoesOnTheCurrentNote() throws Exception {
        PackingNote current = mgr.getPackingNote(9671111L, false, false, false);
        PackingNote pn = mgr.getPNForOldestDSnotOnPN(current, 0, 0);

        assertEquals(9671111L, pn.getID());
        assertEquals(9671111L, ((Number) noteOf(9671131)).longValue());
        assertNull(noteOf(9671132));
        // the older scan of the other point planned for another day is not put on this note
        assertNotEquals(Long.valueOf(9671111L), noteOf(9671133) == null ? null : Long.valueOf(((Number) noteOf(9671133)).longValue()));
        // Only scan 9671131 reaches the current note, as its single line.
        assertEquals(1, pn.getAllPackingNoteLines().size());
        assertEquals(9671151L, pn.getAllPackingNoteLines().get(0).getProduct().getID());
    }

    /**
     * Without a current note the oldest open scan of the workstation is taken; its point has no
     * note in hand, so it goes on the open note of its point on the next driving day of the route
     * stop of its delivery point; it is then the station's latest note.
     */
    @Test
    public void scanOfAnotherPointGoesOnTheOpenNoteOfItsRouteDay() throws Exception {
        // Without a current note the oldest open scan of the station is 9671133, whichever test
        // runs first, since 9671131 is newer and 9671132 belongs to another station.
        PackingNote pn = mgr.getPNForOldestDSnotOnPN(null, 0, 0);

        assertEquals(9671112L, pn.getID());
        assertEquals(9671112L, ((Number) noteOf(9671133)).longValue());
        // The scan of another station is never taken.
        assertNull(noteOf(9671132));
        // the station's latest note is the last one its scans went on
        assertEquals(9671112L, mgr.getLatestPNForPackingTS("DM16B-TS", 1L));
        // -1 where the station has no note.
        assertEquals(-1L, mgr.getLatestPNForPackingTS("OTHER-TS", 1L));
    }
}
