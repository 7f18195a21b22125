package obvatia.bl.scan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: the primary ID of a new garment is also its secondary ID when a secondary ID range of
 * package type 1 of the business unit the item is issued for covers it (the issue of sales items
 * of the shuttle import passes another business unit than the session's); ids 9947001...
 */
public class SecondaryIdPerBusinessUnitTest {

    private static ScanService scanService;
    /**
     * True only when TestServer set the server session's business unit. endSession then clears it,
     * and leaves it alone otherwise.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        scanService = Main.getBean(ScanService.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        long plant = 1L;
        // Both units are in plant 1 and differ only in the ID range given to them below.
        String bu = "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'rv16a unit', ?, 1, CURRENT_TIMESTAMP)";
        TestServer.update(bu, 9947001L, "RV6A1", plant);
        TestServer.update(bu, 9947002L, "RV6A2", plant);
        // Every range covers 'RV6A10000' to 'RV6A19999' with length 9. 'RV6A12345' lies inside and
        // 'RV6A22345' outside.
        String range = "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE,"
                + " PRIMARYID, GENERATEIDCODES) values (?, ?, 1, 9, 'RV6A10000', 'RV6A19999', ?, 'N')";
        // unit 9947001 has a secondary range, unit 9947002 only a primary one
        TestServer.update(range, 9947001L, 9947001L, "N");
        TestServer.update(range, 9947002L, 9947002L, "Y");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            // Undoes the business unit set on the shared server session, so later test classes do
            // not see it.
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void theSecondaryRangeOfTheItemsBusinessUnitApplies() throws Exception {
        assertTrue(TestServer.inTransaction(() -> scanService.isAssignIDCodeToSecondary(9947001L, 1, "RV6A12345")));
        // The same unit and package type with a code outside the range give false.
        assertFalse(TestServer.inTransaction(() -> scanService.isAssignIDCodeToSecondary(9947001L, 1, "RV6A22345")));
    }

    @Test
    public void aPrimaryRangeOrARangeOfAnotherUnitDoesNot() throws Exception {
        // Unit 9947002 covers the code only with a primary range, which does not count.
        assertFalse(TestServer.inTransaction(() -> scanService.isAssignIDCodeToSecondary(9947002L, 1, "RV6A12345")));
        long sessionUnit = AppServer.getInstance().getServerSession().getCurrentBusinessUnit().getID();
        // No range is inserted for the session's own unit, so a false here shows the unit passed
        // in decides, not the session's.
        assertFalse(TestServer.inTransaction(() -> scanService.isAssignIDCodeToSecondary(sessionUnit, 1, "RV6A12345")));
    }
}
