package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.TestServer;
import obvatia.bl.billing.Stop;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 the stop a client delivery note goes with: the stop of its customer at its delivery point on
 * the route control of the route and delivery date; none without a route control that day.
 * Route 9721701 is driven on 10 November (route control 9721711) with stops of customer 9721750
 * at delivery points 9721761 (stop 9721721) and 9721762 (stop 9721722). Ids 9721701...
 */
public class StopForClientDeliveryNoteTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // the stops are read in a session of a business unit, as the client has one
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (9721731, 'CDN')");
        TestServer.update("insert into ADDRESS (ADDRESS_ID) values (9721732)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VISITADDRESS_ID, COMMUNICATIONMETHOD_ID, MASTERACCOUNT_ID) "
                + "values (9721750, 9721750, 'Client note', 9721732, 9721731, 9721750)");
        // The driving day is 2 (Tuesday). 10 November 2026 is a Tuesday and the 11th a Wednesday.
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (9721701, 972170, 'CDN route', 9721790, 2, 'Y')");
        // the route control is read with the currency of its plant's country
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS) values (9721792, 'DMC', 'Stop currency', 2, 2)");
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9721791, 'DM', 'Stop country', 9721792)");
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, COUNTRY_ID) values (9721790, 'DMSP', 'Stop plant', 1, 'Y', 9721791)");
        // This is the route's only route control, so no other date has stops.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE, PLANT_ID) values (9721711, 9721701, ?, 9721790)", Date.valueOf("2026-11-10"));
        for (int i = 1; i <= 2; i++) {
            TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION, CODE, CUSTOMER_ID, ACTIVE) values (?, 'Note point', ?, 9721750, 'Y')",
                    9721760L + i, "NP" + i);
            // The stop number follows the loop. Stop 9721721 is number 1 at point 9721761, and
            // stop 9721722 is number 2 at point 9721762; both belong to the same customer.
            TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS) values (?, 9721711, 9721750, ?, ?, 0)",
                    9721720L + i, 9721760L + i, i);
        }
    }

    private static long day(String date) {
        // Converts to the ABSUtil long form of a date, as the manager takes it.
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void stopOfTheCustomerAtTheDeliveryPoint() throws Exception {
        // Both stops share customer and route control, so only the delivery point 9721762 selects
        // stop 9721722.
        Stop stop = mgr.calculateStopForCDN(9721701L, day("2026-11-10"), 9721750L, 9721790L, 9721762L);
        assertEquals(9721722L, stop.getID());
        assertEquals(2, stop.getStopNumber());
        // the route is not driven on the 11th
        assertNull(mgr.calculateStopForCDN(9721701L, day("2026-11-11"), 9721750L, 9721790L, 9721762L));
    }
}
