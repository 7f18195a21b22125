package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 a delivery note moved to another delivery date: it goes onto the route control of its route
 * for the new date and onto its customer's stop there; on a date the route is not driven it is on
 * no route control and no stop; the stops the customer has at the delivery point on a date are
 * listed per plant of the processing unit (9840201). Route 9840201 driven on 2 June (route control 9840211, stop
 * 9840231, number 4) and 3 June 2026 (9840212, stop 9840232, number 7); notes 9840241/9840242 of
 * customer 9840201 at delivery point 9840221, on the stop of 2 June.
 */
public class PackingNoteRouteChangeTest {

    private static IDeliveryMgr mgr;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // the packing status of the route control is stored with the settings of the session's plant
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // the stops of a route control are read with the visit address and communication method of the customer
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9840201, 'DM4 street 1', '9840', 'DM4 town')");
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (9840201, 'DM4')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, VISITADDRESS_ID, COMMUNICATIONMETHOD_ID) "
                + "values (9840201, 9840201, 'DM4 moved note customer', 9840201, 9840201, 9840201)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9840201, 9840201, 1, 'DM4 ward')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                + "values (9840201, 9840201, 1, 'DM4 point')");
        // the route control of a route and date is read with the currency of its plant's country
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (9840201, 'DM4', 2)");
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (9840201, 'D4', 9840201)");
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, COUNTRY_ID) values (9840201, 'DM4', 'DM4 plant', 9840201)");
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (9840201, 98421, 9840201, 2)");
        // Business unit 9840201 on plant 9840201 is the processing unit passed to the manager
        // below.
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9840201, 'DM4BU', 'DM4 unit', 9840201, 1, CURRENT_TIMESTAMP)");
        // i = 1 gives route control 9840211 on 2026-06-02 with stop 9840231, number 4. i = 2 gives
        // 9840212 on 2026-06-03 with stop 9840232, number 7. The date string only holds for i up
        // to 8.
        for (int i = 1; i <= 2; i++) {
            TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 9840201, 9840201, ?, 1, CURRENT_TIMESTAMP)", 9840210L + i, Date.valueOf("2026-06-0" + (i + 1)));
            // Each stop is of customer 9840201 at delivery point 9840221.
            TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, DELIVERYPOINT_ID, STATUS) "
                    + "values (?, ?, 9840201, ?, 9840221, 0)", 9840230L + i, 9840210L + i, i == 1 ? 4 : 7);
        }
        // Two notes on the 2 June stop, one per move test, so neither test depends on the other
        // having run.
        for (long id = 9840241L; id <= 9840242L; id++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, ROUTE_ID, ROUTECONTROL_ID, STOP_ID, "
                    + "STOPNUMBER, DELIVERYDATE, ORIGIN, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9840201, 9840201, 9840201, 9840221, 9840201, 9840211, 9840231, "
                    + "4, DATE '2026-06-02', 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), 1, CURRENT_TIMESTAMP)", id, id);
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Reads the note and sets its new date. It then passes that date again, as the long from
     * ABSUtil.fromDateToLong, with processing unit 9840201, all in one transaction.
     */
    private static void moveNote(long id, String date) throws Exception {
        TestServer.inTransaction(() -> {
            PackingNote pn = mgr.getPackingNote(id, false, false, false);
            pn.setDeliveryDate(Date.valueOf(date));
            return mgr.updateStopAndRouteControl(pn, 9840201L, ABSUtil.fromDateToLong(Date.valueOf(date)));
        });
    }

    private static Object column(String column, long id) throws Exception {
        // The column name is built into the SQL, and only constants are passed to it.
        return TestServer.query("select " + column + " from PACKINGNOTE where PACKINGNOTE_ID = ?", id);
    }

    @Test
    public void stopsOfTheCustomerAtThePointOnTheDate() throws Exception {
        // the stops of the day on the routes of the processing unit's plant, any route (0) or the given one
        ArrayList<RouteStop> stops = mgr.getStopListOfCustomerAndDeliveryPoint(9840201L, 0L, 9840201L,
                ABSUtil.fromDateToLong(Date.valueOf("2026-06-03")), 9840221L);
        // Only the 3 June stop is listed: number 7 on route 9840201.
        assertEquals(1, stops.size());
        assertEquals(7, stops.get(0).getStopNumber());
        assertEquals(9840201L, stops.get(0).getRoute().getID());
        // Processing unit 1 with route 9840201 named lists no stop.
        assertEquals(0, mgr.getStopListOfCustomerAndDeliveryPoint(1L, 9840201L, 9840201L,
                ABSUtil.fromDateToLong(Date.valueOf("2026-06-03")), 9840221L).size());
    }

    @Test
    public void noteGoesOntoTheStopOfTheNewDate() throws Exception {
        moveNote(9840241L, "2026-06-03");
        // The note takes the route control and stop of 3 June and copies its stop number 7.
        assertEquals(9840212L, ((Number) column("ROUTECONTROL_ID", 9840241L)).longValue());
        assertEquals(9840232L, ((Number) column("STOP_ID", 9840241L)).longValue());
        assertEquals(7, ((Number) column("STOPNUMBER", 9840241L)).intValue());
    }

    @Test
    public void noteOfADayTheRouteIsNotDrivenIsOnNoStop() throws Exception {
        // 4 June has no route control of route 9840201.
        moveNote(9840242L, "2026-06-04");
        assertNull(column("ROUTECONTROL_ID", 9840242L));
        assertNull(column("STOP_ID", 9840242L));
        // The new date is stored even though there is no stop.
        assertEquals(Date.valueOf("2026-06-04"), column("DELIVERYDATE", 9840242L));
    }
}
