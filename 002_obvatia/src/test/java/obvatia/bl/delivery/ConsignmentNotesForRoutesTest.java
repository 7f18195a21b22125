package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.List;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: consignment notes generated for a range of route numbers on a driving day through the
 * delivery manager, in a logged-in session (the stops' customers are those of its business unit);
 * ids 90901xx.
 */
public class ConsignmentNotesForRoutesTest {

    private static final long ID = 9090101;
    private static final Date DAY = Date.valueOf("2026-11-24");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The session logs in with the login of ExportDeliveryNoteToCSVTest. Its business unit BU
        // decides which stops' customers count.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (?, 'AUCN')", ID);
        // routes 909101, 909102 and 909105, one stop of its own customer each
        int[] routeNumbers = { 909101, 909102, 909105 };
        // Route i uses the id ID + i for its route, route control, customer, delivery point, stop
        // and delivery note alike.
        for (int i = 0; i < routeNumbers.length; i++) {
            long id = ID + i;
            TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (?, ?, 'AU10 consignment route')", id, routeNumbers[i]);
            TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (?, ?, ?)", id, id, DAY);
            // Default business unit BU puts these customers in the session's business unit.
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID, COMMUNICATIONMETHOD_ID, "
                    + "CONSIGNMENTNOTELEVEL, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'AU10 consignee', ?, 1, ?, 1, ?)", id, id, id, ID,
                    ExportDeliveryNoteToCSVTest.BU);
            TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (?, ?, ?)", id, id, "AU" + id);
            TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS) values (?, ?, ?, ?, 1, 0)",
                    id, id, id, id);
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, ROUTE_ID, STOP_ID, DELIVERYDATE, ORIGIN, "
                    + "STATUS_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'), "
                    + "CURRENT_TIMESTAMP)", id, id, id, id, id, id, DAY);
        }
    }

    /**
     * The job: the stops of the routes numbered within the range get a consignment note each, with
     * their processed delivery note on it; the route outside the range gets none, and a range
     * without stops on the day gives no notes.
     */
    @Test
    public void notesForTheStopsOfTheRoutesInTheRange() throws Exception {
        // The range 909101 to 909102 includes both ends and leaves out route 909105. Day passes as
        // milliseconds.
        List<ConsignmentNote> notes = mgr.generateConsignmentNoteForRoutes(null, DAY.getTime(), 909101, 909102, "AU-EXT");
        assertEquals(2, notes.size());
        // Since all ids of a route coincide, each consignment note must carry customer and route
        // id equal to its delivery note's id.
        for (long c = ID; c <= ID + 1; c++) {
            long consignment = number("select CONSIGNMENTNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", c);
            assertEquals(c, number("select CUSTOMER_ID from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?", consignment));
            assertEquals(c, number("select ROUTE_ID from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?", consignment));
        }
        // The delivery note of route 909105 stays off any consignment note.
        assertEquals(0, number("select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and CONSIGNMENTNOTE_ID is not null", ID + 2));

        // A range with no routes on the day gives null, not an empty list.
        assertNull(mgr.generateConsignmentNoteForRoutes(null, DAY.getTime(), 909103, 909104, "AU-EXT"));
    }
}
