package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.callback.CallbackObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the stops a route control did not visit, deleted through the delivery manager (remote bridge,
 * logged-in session) as the route control screen does: the delivery notes, soil tickets, proof of
 * visit history and contacts of each stop stay and lose the link to it, and the stop goes.
 */
public class DeleteNotVisitedStopsTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE) values (8000601, DATE '2026-02-03')");
            // Stops 8000601 and 8000602 get stop numbers 1 and 2. Each gets a packing note, soil
            // ticket, proof of visit history and contact that carry the same id as the stop.
            for (long stop = 8000601; stop <= 8000602; stop++) {
                TestServer.update(con, "insert into STOP (STOP_ID, ROUTECONTROL_ID, STOPNUMBER) values (?, 8000601, ?)", stop, (int) (stop - 8000600));
                TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, STOP_ID, STOPNUMBER, TIMESTAMP) values (?, ?, 1, ?, 4, CURRENT_TIMESTAMP)",
                        stop, stop, stop);
                TestServer.update(con, "insert into SOILTICKET (SOILTICKET_ID, STOP_ID) values (?, ?)", stop, stop);
                TestServer.update(con, "insert into PROOFOFVISITHISTORY (PROOFOFVISITHISTORY_ID, STOP_ID) values (?, ?)", stop, stop);
                TestServer.update(con, "insert into CONTACT (CONTACT_ID, STOP_ID) values (?, ?)", stop, stop);
            }
        }
    }


    /** The job: stop 1 is deleted and its records unlinked; stop 2, not in the list, keeps its records. */
    @Test
    public void notVisitedStopIsDeletedAndItsRecordsUnlinked() throws Exception {
        // Only stop 8000601 goes into the list; stop 8000602 serves as the control.
        Stop stop = new Stop(8000601);
        stop.setStopNumber(1);
        stop.setCustomer(new Customer(1));
        ArrayList<Object> stops = new ArrayList<Object>();
        stops.add(stop);
        mgr.deleteNotVisitedStops(new CallbackObject("deliv-stops"), stops);

        // A sum of 8000602 means only stop 2 is left; with both stops present it would be
        // 16001203.
        assertEquals(8000602, number("select sum(STOP_ID) from STOP where STOP_ID between 8000601 and 8000602"));
        for (String table : new String[] { "PACKINGNOTE", "SOILTICKET", "PROOFOFVISITHISTORY", "CONTACT" }) {
            // A count of 2 shows that no linked record was deleted with the stop.
            assertEquals(table, 2, number("select count(*) from " + table + " where " + table + "_ID between 8000601 and 8000602"));
            // SQL sum skips nulls, so 8000602 shows that record 1 lost its STOP_ID and record 2
            // kept its own.
            assertEquals(table, 8000602, number("select sum(STOP_ID) from " + table + " where " + table + "_ID between 8000601 and 8000602"));
        }
    }
}
