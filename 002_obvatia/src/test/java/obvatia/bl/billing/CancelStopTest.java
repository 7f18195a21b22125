/*
 * Exercises BillingService.cancelStop on seeded STOP rows while a dummy client session, bound to
 * business unit 1 of plant 1, is the nested session. startServer loads that unit and its plant
 * under the server session, ends that session, then nests the client session for the tests. Each
 * test inserts its own stops and the records hanging on them on one of two route controls. It then
 * cancels one stop in a committed transaction and checks the rows through TestServer queries.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: cancelling a stop (BillingService.cancelStop, as the customer transfer cancels the stops of the old plant):
 * a planned stop gets status 1 and its packing notes, work orders and outstanding straight even returns lose it; a
 * stop moved in from another stop is removed and the stop it came from is planned again. Ids 95500xx.
 */
public class CancelStopTest {

    /**
     * Fetched only after the client session is nested, and used by cancel for every test.
     */
    private static BillingService billingService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // the session of the client that runs the transfer: business unit 1 of plant 1
        Session session = AppServer.getInstance().createDummySession(null);
        BusinessUnit bu = new BusinessUnit(1L);
        // Loading the business unit and plant needs the server session, which is ended again so
        // the client session is the one active when the tests run.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        BillingServiceTest.inTransaction().run(() -> {
            Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
            Plant plant = new Plant(1L);
            Main.getBean(IPDPlant.class).loadInfo(plant);
            bu.setPlant(plant);
            return null;
        });
        AppServer.endNestedSession();
        // The unit is attached only after its plant is set, so the session carries both.
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        billingService = Main.getBean(BillingService.class);
        // Both route controls start at packing status 2, so the first test can see 9550001 fall to
        // 1 once its only packing note is released.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE, PACKINGSTATUS) values (9550001, DATE '2026-11-03', 2)");
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE, PACKINGSTATUS) values (9550002, DATE '2026-11-04', 2)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The stop number is the id minus 9550000, e.g. 9550011 gives 11, matching the STOPNUMBER 11
     * written on its packing note and work order; movedTo is null for a stop that was not moved.
     */
    private static void stop(long id, long routeControlId, int status, Long movedTo) throws Exception {
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, MOVEDTOSTOP_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 1, ?, ?, ?, 1, CURRENT_TIMESTAMP)", id, routeControlId, (int) (id - 9550000), status, movedTo);
    }

    private static void cancel(long stopId) throws Exception {
        // The transaction commits, so the checks that follow see what cancelStop wrote.
        BillingServiceTest.inTransaction().run(() -> {
            billingService.cancelStop(stopId, false);
            return null;
        });
    }


    @Test
    public void plannedStopIsCancelledAndItsRecordsReleased() throws Exception {
        stop(9550011, 9550001, 0, null);
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, TIMESTAMP) "
                + "values (9550011, 9550011, 1, 9550001, 9550011, 11, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STOP_ID, ROUTECONTROL_ID, STOPNUMBER) values (9550011, 9550011, 9550011, 9550001, 11)");
        // one outstanding straight even return (status SR 10) and one already handled (SR other)
        TestServer.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, PACKINGNOTELINE_ID, STOP_ID, STATUS_ID) values "
                + "(9550011, 9550011, 9550011, (select STATUS_ID from STATUS where STATUSTYPE = 'SR' and CODE = '10'))");
        // max(STATUS_ID) just picks any SR status other than code 10; what matters is that this
        // return is not outstanding.
        TestServer.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, PACKINGNOTELINE_ID, STOP_ID, STATUS_ID) values "
                + "(9550012, 9550012, 9550011, (select max(STATUS_ID) from STATUS where STATUSTYPE = 'SR' and CODE <> '10'))");

        cancel(9550011);

        assertEquals(1, number("select STATUS from STOP where STOP_ID = ?", 9550011));
        assertNull(TestServer.query("select STOP_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", 9550011));
        // The stop number 11 on the note is reset to 0 along with the cleared stop id.
        assertEquals(0, number("select STOPNUMBER from PACKINGNOTE where PACKINGNOTE_ID = ?", 9550011));
        // The work order row is kept but loses both its stop and its route control reference, so
        // the count is 0.
        assertEquals(0, number("select count(*) from WORKORDER where WORKORDER_ID = ? and (STOP_ID is not null or ROUTECONTROL_ID is not null)", 9550011));
        assertNull(TestServer.query("select STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = ?", 9550011));
        // The handled return still points at the cancelled stop.
        assertEquals(9550011, number("select STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = ?", 9550012));
        // no packing note left on the route control: packing status 1 (not put up printed)
        assertEquals(1, number("select PACKINGSTATUS from ROUTECONTROL where ROUTECONTROL_ID = ?", 9550001));
    }

    @Test
    public void movedInStopIsRemovedAndItsOriginalPlannedAgain() throws Exception {
        stop(9550022, 9550002, 2, null);
        // Status 3 on the original and status 2 on its target set up the moved pair that
        // cancelStop must undo.
        stop(9550021, 9550001, 3, 9550022L);   // moved out to stop 22
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, TIMESTAMP) "
                + "values (9550022, 9550022, 1, 9550002, 9550022, 22, CURRENT_TIMESTAMP)");

        cancel(9550022);

        // The moved-in stop row is deleted outright, not given status 1.
        assertEquals(0, number("select count(*) from STOP where STOP_ID = ?", 9550022));
        assertEquals(1, number("select STATUS from STOP where STOP_ID = ?", 9550021));
        // Its original loses the link to the deleted stop as well as going back to status 1.
        assertNull(TestServer.query("select MOVEDTOSTOP_ID from STOP where STOP_ID = ?", 9550021));
        // The packing note of the deleted stop survives with its stop id cleared.
        assertNull(TestServer.query("select STOP_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", 9550022));
    }
}
