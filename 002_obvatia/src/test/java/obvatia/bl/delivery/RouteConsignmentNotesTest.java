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
 * G11: consignment notes generated stop by stop for a route's driving day through the delivery
 * manager, in a logged-in session (the stops' customers are those of its business unit); ids
 * 84006xx.
 */
public class RouteConsignmentNotesTest {

    private static final long ID = 8400601;
    private static final Date DAY = Date.valueOf("2026-11-17");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        // Every row of this fixture uses ID or ID + 1 as its key, so all of them stay within the
        // class's 84006xx range.
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (?, 'RCN')", ID);
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (?, 601, 'Consignment route')", ID);
        // The only route control of the route is on DAY, so a stop, and with it a consignment
        // note, exists only for that driving day.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (?, ?, ?)", ID, ID, DAY);
        // two customers of the unit on consignment note level 1 with a stop on the route each
        for (long c = ID; c <= ID + 1; c++) {
            // Customer c is its own master account and uses the communication method inserted
            // above, with consignment note level 1.
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID, COMMUNICATIONMETHOD_ID, "
                    + "CONSIGNMENTNOTELEVEL, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'Route consignee', ?, 1, ?, 1, ?)", c, c, c, ID,
                    ExportDeliveryNoteToCSVTest.BU);
            TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (?, ?, ?)", c, c, "RC" + c);
            // The stops get numbers 1 and 2 (c - ID + 1) on the route control of DAY.
            TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS) values (?, ?, ?, ?, ?, 0)",
                    c, ID, c, c, (int) (c - ID + 1));
            // a processed delivery note of the route
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, ROUTE_ID, STOP_ID, DELIVERYDATE, ORIGIN, "
                    + "STATUS_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'), "
                    + "CURRENT_TIMESTAMP)", c, c, c, c, ID, c, DAY);
        }
    }


    /**
     * The job: each stop's customer gets a consignment note of the route with its processed
     * delivery note on it; a day without stops of the route gives no consignment notes.
     */
    @Test
    public void oneConsignmentNotePerStopCustomer() throws Exception {
        // The driving day is passed as epoch milliseconds; one note is expected for each of the
        // two stop customers.
        List<ConsignmentNote> notes = mgr.generateConsignmentNoteForRoute(null, DAY.getTime(), ID, "RC-EXT");
        assertEquals(2, notes.size());
        for (long c = ID; c <= ID + 1; c++) {
            // The job writes each consignment note's id onto its delivery note, which is how the
            // note is found here.
            long consignment = number("select CONSIGNMENTNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", c);
            assertEquals(c, number("select CUSTOMER_ID from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?", consignment));
            assertEquals(ID, number("select ROUTE_ID from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?", consignment));
        }

        // There is no route control on the next day, so the result is null rather than an empty
        // list.
        assertNull(mgr.generateConsignmentNoteForRoute(null, Date.valueOf("2026-11-18").getTime(), ID, "RC-EXT"));
    }
}
