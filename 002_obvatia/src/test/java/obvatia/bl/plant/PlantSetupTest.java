/*
 * Checks the plant manager calls behind the set-up screens against rows with ids in the 91xxx
 * range. One-time setup starts the test server, opens a nested server session, fetches the manager
 * bean and then seeds rows with plain SQL: two service charge events, two internal business unit
 * activity rows and a cost price list with one detail line. Each test reads or writes through the
 * shared manager. The service charge test checks what was actually stored with direct JDBC counts.
 * The session opened in setup is closed once after all tests.
 */
package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Activity;
import obvatia.util.SelectionCriteria;
import obvatia.bl.session.AppServer;
import obvatia.dto.plant.DTOServiceChargeEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: the service charges a business unit charges and the internal business units that carry out
 * its activities, through the plant manager as the set-up screens call it (ids 91xxx).
 */
public class PlantSetupTest {

    /**
     * Set once in startServer and shared by every test, so no test may run before the setup has
     * fetched it.
     */
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session is opened before the manager is fetched and stays open for all tests;
        // endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IPlantMgr.class);
        // Try-with-resources closes the statement and connection once the seed inserts are done;
        // these inserts bypass the manager entirely.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into SERVICECHARGEEVENT (SERVICECHARGEEVENT_ID, FACTORYDESCRIPTION) values (91001, 'PRD delivery on Sunday')");
            st.executeUpdate("insert into SERVICECHARGEEVENT (SERVICECHARGEEVENT_ID, FACTORYDESCRIPTION) values (91002, 'PRD express repair')");
            // Activity 91201 is carried out for unit 91101 by internal unit 91102, and for unit
            // 91103 by unit 91104, so a lookup by (91201, 91101) must return only the first row.
            st.executeUpdate("insert into INTERNALBUACTIVITIES (INTERNALBUACTIVITIES_ID, ACTIVITY_ID, BUSINESSUNIT_ID, INTERNALBUSINESSUNIT_ID) "
                    + "values (91001, 91201, 91101, 91102)");
            st.executeUpdate("insert into INTERNALBUACTIVITIES (INTERNALBUACTIVITIES_ID, ACTIVITY_ID, BUSINESSUNIT_ID, INTERNALBUSINESSUNIT_ID) "
                    + "values (91002, 91201, 91103, 91104)");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (91601, 'PRD-CP')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (91601, 'PRD-CS')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (91601, 'PRD-CF', 'Y')");
            // Price type 2 is the type the per-type listing test expects to find this list under,
            // and type 3 is the one it must not appear under.
            st.executeUpdate("insert into COSTPRICELIST (COSTPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (91001, 'PRD-CPL', 'Cost prices', 2, 'Y')");
            st.executeUpdate("insert into COSTPRICELISTDETAIL (COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRODUCT_ID, "
                    + "PRICE, STARTDATE, PRICETYPE) values (91001, 91001, 91601, 91601, 91601, 3.25, DATE '2026-01-01', 2)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Counts the stored rows for a unit straight from the table, so assertions see what was
     * written rather than what the manager reports; count(*) always yields one row, so next() is
     * expected to succeed.
     */
    private static long charges(long buID) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select count(*) from BUSERVICECHARGEEVENT where BUSINESSUNIT_ID = ?")) {
            ps.setLong(1, buID);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Fails with the missing id named instead of returning null, so a missing event shows up as a
     * clear assertion failure rather than a later NullPointerException.
     */
    private static DTOServiceChargeEvent event(ArrayList<DTOServiceChargeEvent> events, long id) {
        for (DTOServiceChargeEvent e : events) {
            if (e.getID() == id) {
                return e;
            }
        }
        throw new AssertionError("event " + id + " not listed");
    }

    @Test
    public void serviceChargesOfABusinessUnitAreSetAndRemoved() throws Exception {
        long buID = 91101L;
        ArrayList<DTOServiceChargeEvent> events = mgr.getServiceChargeEventsForBU(buID);
        assertEquals("PRD delivery on Sunday", event(events, 91001L).getEventDescription());
        // Before any save, the event is listed without a unit charge attached.
        assertNull(event(events, 91001L).getBuServiceChargeEvent());

        // the screen ticks the first event for the unit; the second one stays off (nothing stored to delete)
        BUServiceChargeEvent charge = new BUServiceChargeEvent();
        charge.setBusinessUnit(new BusinessUnit(buID));
        charge.setServiceChargeEvent(new ServiceChargeEvent(91001L));
        // Attaching a charge to the listed event is how a ticked box is passed; an event left with
        // null is saved as not charged.
        event(events, 91001L).setBuServiceChargeEvent(charge);
        mgr.processServiceCharges(events, buID);
        assertEquals(1, charges(buID));

        events = mgr.getServiceChargeEventsForBU(buID);
        assertNotNull(event(events, 91001L).getBuServiceChargeEvent());
        assertNull(event(events, 91002L).getBuServiceChargeEvent());
        // saving the same selection again keeps one row
        mgr.processServiceCharges(events, buID);
        assertEquals(1, charges(buID));
        // Saving for unit 91101 must write nothing under another unit.
        assertEquals(0, charges(91102L));

        // unticking removes it
        event(events, 91001L).setBuServiceChargeEvent(null);
        mgr.processServiceCharges(events, buID);
        assertEquals(0, charges(buID));
    }

    @Test
    public void internalBusinessUnitsOfAnActivity() throws Exception {
        // Arguments are the activity then the business unit; activity 91202 has no internal rows,
        // so its list is empty rather than null.
        ArrayList<InternalBUActivities> internal = mgr.getAllInternalBUActivities(91201L, 91101L);
        assertEquals(1, internal.size());
        assertEquals(91102L, internal.get(0).getInternalBusinessUnit().getID());
        assertTrue(mgr.getAllInternalBUActivities(91202L, 91101L).isEmpty());
    }

    @Test
    public void activitiesAreKeptThroughThePlantManager() throws Exception {
        Activity activity = new Activity();
        activity.setCode("PRD-ACT");
        activity.setActive(true);
        activity.addDescription(new DescriptionObject('I', AppServer.getCurrentSession().getCurrentLanguage(), "Flat linen"));
        long id = mgr.genericCreate(activity);

        SelectionCriteria byCode = new SelectionCriteria();
        byCode.addCondition("code", 1, "PRD-ACT", 9);
        ArrayList<Activity> found = mgr.genericGetAll(byCode, Activity.class);
        assertEquals(1, found.size());
        assertEquals("Flat linen", found.get(0).getStrDescription());

        Activity loaded = mgr.genericLoad(id, Activity.class);
        assertTrue(loaded.isActive());
        loaded.setActive(false);
        mgr.genericUpdate(loaded);
        // The criteria object keeps its code condition and gains an active filter, so the second
        // listing only matches the same activity while it is still active.
        byCode.addCondition("active", 1, "Y", 9);
        assertTrue("an inactive activity is not listed as active", mgr.genericGetAll(byCode, Activity.class).isEmpty());
    }

    @Test
    public void costPriceListWithItsLinesAndListsPerPriceType() throws Exception {
        CostPriceList list = (CostPriceList) mgr.getCostPriceList(91001L);
        assertEquals("PRD-CPL", list.getCode());
        assertEquals(1, list.getAllDetails().size());
        assertEquals(3.25, list.getAllDetails().get(0).getPrice(), 0.0001);

        boolean listed = false;
        // ORs the match over every list of price type 2, so the seeded list only has to appear
        // once among any others.
        for (Object o : mgr.getAllCostPriceLists(2)) {
            listed |= ((CostPriceList) o).getID() == 91001L;
        }
        assertTrue(listed);
        for (Object o : mgr.getAllCostPriceLists(3)) {
            assertTrue("a list of another price type", ((CostPriceList) o).getID() != 91001L);
        }
    }
}
