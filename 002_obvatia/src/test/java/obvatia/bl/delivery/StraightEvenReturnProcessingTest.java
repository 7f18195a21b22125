package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.plant.IPDBusinessUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Route settlement of straight even returns through the delivery manager, as the settlement
 * screen calls it: the deliveries and pick ups of a route control (delivered packing note lines
 * per delivery scheme with the outstanding returns of the customer linked to them), the picked up
 * quantities stored on the outstanding records, and the clean up of old pick up quantities.
 */
public class StraightEvenReturnProcessingTest {

    /**
     * One day in milliseconds. Because it is long, days * DAY is computed in long.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Fetches the concrete DeliveryMgr bean, not its interface.
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4100001, 4100001, 'D4 SER customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (4100001, 4100001, 1, 'D4 dept')");
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION) values (4100001, 'D4 delivery point')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID) "
                + "values (4100001, 4100001, 1, 'D4 distribution point', 4100001)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (4100001, 'D4P1')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4100001, 'D4S')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4100001, 'D4F')");
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID) values (4100001)");
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (4100001, 'D4BU', 'D4 unit', 1)");
        // route control driven today with one stop of the customer, where a delivered packing note
        // (10 pieces of the delivery scheme) was handed over
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, PLANT_ID, DRIVINGDATE, STRAIGHTEVENRETURNSTATUS) values (4100001, 1, CURRENT_DATE, 0)");
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, DELIVERYPOINT_ID) values (4100001, 4100001, 4100001, 1, 4100001)");
        // The STATUS_ID of packing note status 30 is looked up by type and code, not fixed.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, STOP_ID, ROUTECONTROL_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, "
                + "DELIVERYDATE, STATUS_ID) select 4100001, 4100001, 4100001, 4100001, 4100001, 4100001, CURRENT_DATE, STATUS_ID from STATUS "
                + "where STATUSTYPE = 'PN' and CODE = '30'");
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) "
                + "values (4100001, 4100001, 4100001, 4100001, 4100001, 10)");
        TestServer.update("insert into PACKINGNOTELINEPERDELSCHEME (PACKINGNOTELINEPERDELSCHEME_ID, PACKINGNOTELINE_ID, DELIVERYSCHEME_ID, DELIVEREDQTY) "
                + "values (4100001, 4100001, 4100001, 10)");
        // outstanding returns of earlier deliveries: 4 due yesterday and 5 due the day before, both
        // waiting for a stop; 7 due next week (not yet due) and a cancelled one of 3
        ser(4100001, "10", -1, 4);
        ser(4100002, "10", -2, 5);
        ser(4100003, "10", 7, 7);
        ser(4100004, "30", -1, 3);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Runs a call in a committed transaction of its own. */
    @AbsTransactional(doCommit = true)
    public static class InTransaction {
        /**
         * Used only through the bean registered in the application context, never made with new.
         */
        public void run(Runnable call) {
            call.run();
        }
    }

    /**
     * Runs the calls with the business unit of the plant as the session's current unit, as in a
     * client session of the settlement screen.
     */
    private static void inPlantSession(ThrowingRunnable calls) throws Exception {
        Session session = AppServer.getInstance().getServerSession();
        // A unit is set only when the session has none, and only that unit is cleared afterwards.
        // A unit already set elsewhere is left as it is.
        boolean set = session.getCurrentBusinessUnit() == null;
        if (set) {
            GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
            // Registered once; later calls reuse the same bean.
            if (!context.containsBean(InTransaction.class.getName())) {
                context.registerBean(InTransaction.class.getName(), InTransaction.class);
            }
            BusinessUnit bu = new BusinessUnit(1L);
            ((InTransaction) context.getBean(InTransaction.class.getName())).run(() -> {
                try {
                    // The unit is loaded in a committed transaction. Checked exceptions are
                    // wrapped because a Runnable cannot throw them.
                    Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            session.setBusinessUnit(bu);
        }
        try {
            calls.run();
        } finally {
            // Cleared even when the calls fail, so the shared server session is not left holding
            // the plant's unit.
            if (set) {
                session.setBusinessUnit(null);
            }
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pickUpsAreSpreadOverTheDueOutstandingReturnsOfTheStop() throws Exception {
        inPlantSession(this::spreadPickUps);
    }

    @SuppressWarnings("unchecked")
    private void spreadPickUps() throws Exception {
        RouteControlsArray routeControls = new RouteControlsArray(new ArrayList<RouteControl>());
        routeControls.getRouteControls().add(new RouteControl(4100001));

        // Reads route control 4100001. Only the delivered packing note line of the delivery scheme
        // comes back.
        ArrayList<DeliveryOrPickUp> lines = deliveryMgr.getAllDeliveriesAndPickUps(routeControls, false, -1, -1);
        assertEquals(1, lines.size());
        DeliveryOrPickUp line = lines.get(0);
        assertEquals(10, line.getQtyDelivered());
        assertEquals(4100001, line.getPackingNotePerDelSchemeID());
        // the two due outstanding records, oldest first; the future and the cancelled one are not picked up here
        assertEquals(9, line.getQtyExpected());
        // Two records, 4 due yesterday and 5 due the day before, make the expected 9.
        assertEquals(2, line.getLinkedStrEvenReturnRecords().size());
        // Oldest first: 4100002, due two days ago.
        assertEquals(4100002, line.getLinkedStrEvenReturnRecords().get(0).getStraightEvenReturnID());

        // the driver brought 7 back and delivered 8 instead of 10
        line.setQtyReturned(7);
        // Each changed value carries its own 'U' flag: the line's for the returned quantity, and
        // the PNLPDS one for the delivered quantity.
        line.setDbFlag('U');
        line.setQtyDelivered(8);
        line.setDbFlagPNLPDS('U');
        deliveryMgr.updateAllDeliveriesAndPickUps(routeControls, lines);

        // The 7 returned fill the oldest record first: 5 go to 4100002 and the remaining 2 to
        // 4100001. Both are tied to stop 4100001.
        assertEquals("5|4100001", text("select QTYRETURNED || '|' || STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = 4100002"));
        assertEquals("2|4100001", text("select QTYRETURNED || '|' || STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = 4100001"));
        // The record due next week gets no stop.
        assertNull(text("select STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = 4100003"));
        assertEquals("8", text("select DELIVEREDQTY from PACKINGNOTELINEPERDELSCHEME where PACKINGNOTELINEPERDELSCHEME_ID = 4100001"));
        // The route control's status goes from 0 to 1 here, and to 2 after processing below.
        assertEquals("1", text("select STRAIGHTEVENRETURNSTATUS from ROUTECONTROL where ROUTECONTROL_ID = 4100001"));

        // the records are now tied to the stop: read again they come back with the stored quantities
        lines = deliveryMgr.getAllDeliveriesAndPickUps(routeControls, false, 4100001, -1);
        // Read again, the stored 7 come back.
        assertEquals(7, lines.get(0).getQtyReturned());
        assertTrue(deliveryMgr.existsStraightEvenReturnsForRouteControl(4100001));
        // Route control 4100002 has no such records.
        assertFalse(deliveryMgr.existsStraightEvenReturnsForRouteControl(4100002));

        // processing: the picked up records are processed, the short one (4 expected, 2 back)
        // leaves an outstanding record of 2, and the 8 delivered are expected back
        deliveryMgr.processDeliveriesAndPickUps(routeControls, lines);
        // Status 20 means both picked up records are processed.
        assertEquals("20", statusOf(4100001));
        assertEquals("20", statusOf(4100002));
        // 2 is the shortfall of 4100001 (4 expected, 2 back), and 8 is the delivered quantity. The
        // setup records 4100001 to 4100004 are left out.
        assertEquals("2;8", text("select listagg(QTYEXPECTED, ';') within group (order by QTYEXPECTED) from STRAIGHTEVENRETURN "
                + "where DISTRIBUTIONPOINT_ID = 4100001 and STRAIGHTEVENRETURN_ID not between 4100001 and 4100004"));
        assertEquals("2", text("select STRAIGHTEVENRETURNSTATUS from ROUTECONTROL where ROUTECONTROL_ID = 4100001"));
        // the 7 brought back are soil of the customer's article on the process business unit of the note
        assertEquals("7|4100001", text("select sum(QUANTITYSOIL) || '|' || max(BUSINESSUNIT_ID) from SOILHISTORY where CUSTOMER_ID = 4100001 "
                + "and PRODUCT_ID = 4100001"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void generatedRoutesTakeTheDueOutstandingReturnsOfTheirCustomers() throws Exception {
        // the stops of a route control are read with the customer's visit address and communication method
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (4100021, 'D4 street', 'D4 city')");
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (4100021, 'D4')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VISITADDRESS_ID, COMMUNICATIONMETHOD_ID) "
                + "values (4100021, 4100021, 'D4 route customer', 4100021, 4100021)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (4100021, 4100021, 1, 'D4 dept')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (4100021, 4100021, 1, 'D4')");
        // The driving date decides which records are due.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, PLANT_ID, DRIVINGDATE) values (4100021, 1, DATE '2030-01-10')");
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) values (4100021, 4100021, 4100021, 1)");
        // due on the driving date, due later, and one already processed
        TestServer.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, STATUS_ID, DISTRIBUTIONPOINT_ID, PICKUPDATE, QTYEXPECTED) "
                + "select 4100021, STATUS_ID, 4100021, DATE '2030-01-10', 2 from STATUS where STATUSTYPE = 'SR' and CODE = '10'");
        TestServer.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, STATUS_ID, DISTRIBUTIONPOINT_ID, PICKUPDATE, QTYEXPECTED) "
                + "select 4100022, STATUS_ID, 4100021, DATE '2030-01-11', 2 from STATUS where STATUSTYPE = 'SR' and CODE = '10'");
        TestServer.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, STATUS_ID, DISTRIBUTIONPOINT_ID, PICKUPDATE, QTYEXPECTED) "
                + "select 4100023, STATUS_ID, 4100021, DATE '2030-01-09', 2 from STATUS where STATUSTYPE = 'SR' and CODE = '20'");
        RouteControl rc = new RouteControl(4100021);
        rc.setDrivingDate(Date.valueOf("2030-01-10"));
        rc.setPlant(new Plant(1));
        ArrayList routeControls = new ArrayList();
        routeControls.add(rc);

        // Runs with the plant's unit as the current unit, as from the settlement screen.
        inPlantSession(() -> deliveryMgr.updateStraightEvenReturnRecordsForAllRoutes(routeControls));
        // Only the record due on the driving date gets the stop. The later record and the
        // processed one of the day before get none.
        assertEquals("4100021", text("select STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = 4100021"));
        assertNull(text("select STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = 4100022"));
        assertNull(text("select STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = 4100023"));
        // the customer still has one waiting for a stop; a customer without records has none
        assertTrue(deliveryMgr.existsOutstandingStraightEvenReturns(-1L, 4100021L));
        // Customer 4100029 has no records.
        assertFalse(deliveryMgr.existsOutstandingStraightEvenReturns(-1L, 4100029L));
    }

    @Test
    public void cleanUpCancelsOnlyTheRecordsInTheRangesAndStatus() throws Exception {
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4100011, 4100011, 'D4 clean up customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (4100011, 4100011, 1, 'D4 dept')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (4100011, 4100011, 1, 'D4')");
        TestServer.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, STATUS_ID, DISTRIBUTIONPOINT_ID, PICKUPDATE, QTYEXPECTED) "
                + "select 4100011, STATUS_ID, 4100011, DATE '2001-03-05', 2 from STATUS where STATUSTYPE = 'SR' and CODE = '10'");
        TestServer.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, STATUS_ID, DISTRIBUTIONPOINT_ID, PICKUPDATE, QTYEXPECTED) "
                + "select 4100012, STATUS_ID, 4100011, DATE '2001-03-06', 2 from STATUS where STATUSTYPE = 'SR' and CODE = '20'");
        TestServer.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, STATUS_ID, DISTRIBUTIONPOINT_ID, PICKUPDATE, QTYEXPECTED) "
                + "select 4100013, STATUS_ID, 4100011, DATE '2001-04-05', 2 from STATUS where STATUSTYPE = 'SR' and CODE = '10'");

        // outstanding records (10) of March 2001 of the customer are cancelled (action 1)
        deliveryMgr.cleanUpPickUpQuantities(null, Date.valueOf("2001-03-01").getTime(), Date.valueOf("2001-03-31").getTime(),
                4100011, 4100011, -1, -1, -1, -1, "10", 1);
        // The outstanding March record is cancelled to status 30. The processed record (other
        // status) and the April record (out of range) keep theirs.
        assertEquals("30", statusOf(4100011));
        assertEquals("20", statusOf(4100012));
        assertEquals("10", statusOf(4100013));

        // any status, action 2: the processed record of March is deleted
        deliveryMgr.cleanUpPickUpQuantities(null, Date.valueOf("2001-03-01").getTime(), Date.valueOf("2001-03-31").getTime(),
                4100011, 4100011, -1, -1, -1, -1, "99", 2);
        // The processed March record is gone, while the cancelled record of the same range stays
        // at 30.
        assertNull(statusOf(4100012));
        assertEquals("30", statusOf(4100011));
    }

    /**
     * A stop takes the due records of the packing departments up to the code when no lower code is
     * given: the one of a note of department S8A, not the one of S8C.
     */
    @Test
    public void stopTakesTheRecordsOfThePackingDepartmentsUpToTheCode() throws Exception {
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4100036, 4100036, 'S8 packing department customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (4100036, 4100036, 1, 'S8 dept')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (4100036, 4100036, 1, 'S8')");
        // Plant departments S8A and S8C each get a note, a line and a record due at the same point
        // on the same date.
        for (long id = 4100036; id <= 4100037; id++) {
            TestServer.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, PLANT_ID) values (?, ?, 1)", id, id == 4100036 ? "S8A" : "S8C");
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, PLANTDEPARTMENT_ID) values (?, ?)", id, id);
            TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID) values (?, ?)", id, id);
            TestServer.update("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, PACKINGNOTELINE_ID, STATUS_ID, DISTRIBUTIONPOINT_ID, PICKUPDATE, QTYEXPECTED) "
                    + "select ?, ?, STATUS_ID, 4100036, DATE '2030-02-01', 2 from STATUS where STATUSTYPE = 'SR' and CODE = '10'", id, id);
        }
        TestServer.inTransaction(() -> {
            // With no lower code and S8B as the upper code, S8A is in range and S8C is not.
            Main.getBean(IPDStraightEvenReturn.class).updateRecordsForStopPerPlantDepartment(4100036, Date.valueOf("2030-02-01"), 4100036, null, 1, null, "S8B");
            return null;
        });
        assertEquals("4100036", text("select STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = 4100036"));
        assertNull(text("select STOP_ID from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = 4100037"));
    }

    // ------------------------------------------------------------ helpers

    /** A record of the test line with the status code, due the number of days from today. */
    private static void ser(long id, String status, int days, int qty) throws Exception {
        // PACKINGNOTELINE_ID is null. The record is tied to the test data by point, product, size,
        // finishing method, delivery scheme and unit.
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, PACKINGNOTELINE_ID, STATUS_ID, "
                        + "DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYSCHEME_ID, PROCESSBUSINESSUNIT_ID, PICKUPDATE, "
                        + "QTYEXPECTED, QTYRETURNED) select ?, null, STATUS_ID, 4100001, 4100001, 4100001, 4100001, 4100001, 4100001, ?, ?, 0 from STATUS "
                        + "where STATUSTYPE = 'SR' and CODE = ?")) {
            ps.setLong(1, id);
            // The pickup date is today plus the given days, at the current time of day: -1 gives
            // yesterday, 7 gives next week.
            ps.setDate(2, new Date(System.currentTimeMillis() + days * DAY));
            ps.setInt(3, qty);
            ps.setString(4, status);
            ps.executeUpdate();
        }
    }

    /**
     * Returns null when the record no longer exists.
     */
    private static String statusOf(long id) throws Exception {
        return text("select S.CODE from STRAIGHTEVENRETURN T join STATUS S on S.STATUS_ID = T.STATUS_ID where T.STRAIGHTEVENRETURN_ID = " + id);
    }

    private static String text(String sql) throws Exception {
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            // Returns null for no row or a null value. Other values come back as text, e.g. "8".
            return rs.next() && rs.getObject(1) != null ? rs.getObject(1).toString() : null;
        }
    }
}
