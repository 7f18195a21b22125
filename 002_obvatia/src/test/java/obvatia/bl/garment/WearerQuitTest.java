/*
 * Covers a wearer quitting through GarmentService.updateWearer, and a wearer being reactivated
 * through updateWearerAndLockerOnTrans called directly. startServer opens a nested server session
 * and inserts the customer both tests share; endSession closes the session. Each test inserts its
 * own wearer, employment and inventory rows, loads the wearer with its employments in one
 * transaction and saves the changed wearer in another. The results are then read back with SQL.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDWearerEmployment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: a wearer quitting with release of its lockers (GarmentService.updateWearer, quit path through
 * updateWearerAndLockerOnTrans) in the server session; ids 92504xx.
 */
public class WearerQuitTest {

    private static GarmentService garmentService;
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9250401, 9250401, 'Quitting wearers')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void quittingReleasesTheLockerKeepsItsDeliveryPointAndEndsTheInventories() throws Exception {
        // locker 9250401 at delivery point 9250401 in use by the wearer's only employment
        TestServer.update("insert into LOCKER (LOCKER_ID, CUSTOMER_ID, DELIVERYPOINT_ID, BANK, LOCKER, LOCKERSTATUS, TIMESTAMP)"
                + " values (9250401, 9250401, 9250401, 'Q', '01', 2, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, TIMESTAMP) values (9250401, 9250401, 1, 'Quitting wearer', 'QUITTING WEARER', CURRENT_TIMESTAMP)");
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, LOCKER_ID, TIMESTAMP)"
                + " values (9250401, 9250401, 1, 9250401, CURRENT_TIMESTAMP)");
        // One inventory with 3 circulating and no inactive date, so the test can check that it
        // gets the quit date.
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, CIRCINVENTORY, FREEOFCHARGEQTY, ISSUEDQUIT, TIMESTAMP)"
                + " values (9250401, 9250401, 9250401, 3, 1, 0, CURRENT_TIMESTAMP)");
        Wearer wearer = TestServer.inTransaction(() -> Main.getBean(IPDWearerEmployment.class).loadWearerAndEmployments(9250401));
        wearer.setDateInactive(java.sql.Date.valueOf("2026-02-01"));
        // Both the new date and the change flag are set before the save.
        wearer.setChangeDateInactive(true);
        // the client sends the wearer's employments back marked as changed
        for (Object we : wearer.getWearerEmployments()) {
            ((WearerEmployment) we).setDbFlag('U');
        }
        TestServer.inTransaction(() -> {
            // Unlike the other calls to updateWearer, the second and last flags are true here.
            garmentService.updateWearer(wearer, true, false, -1, true);
            return null;
        });
        // Releasing the locker takes its status from 2 to 1.
        assertEquals(1, ((Number) TestServer.query("select LOCKERSTATUS from LOCKER where LOCKER_ID = 9250401")).intValue());
        // coalesce turns a cleared LOCKER_ID into 0. The employment was inserted without a
        // delivery point, so the expected 9250401 is the delivery point of the released locker.
        assertEquals("0-9250401", TestServer.query("select coalesce(LOCKER_ID, 0) || '-' || DELIVERYPOINT_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = 9250401"));
        assertEquals("2026-02-01", TestServer.query("select TO_CHAR(DATEINACTIVE, 'YYYY-MM-DD') from WEARER where WEARER_ID = 9250401"));
        // the wearer's inventories end on the quit date
        assertEquals("2026-02-01", TestServer.query("select TO_CHAR(DATEINACTIVE, 'YYYY-MM-DD') from WEARERINVENTORY where WEARERINVENTORY_ID = 9250401"));
    }

    /**
     * Reactivating a wearer (as the dispenser import and the wearer web service store a wearer marked reactivated) goes
     * over the return flags of all the wearer's inventory lines and is stored.
     */
    @Test
    public void reactivationOfAWearerIsStored() throws Exception {
        // The wearer and its inventory have both been inactive since 2026-02-01.
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, DATEINACTIVE, TIMESTAMP) values (9250402, 9250401, 2, 'Returning wearer', 'RETURNING WEARER', DATE '2026-02-01', CURRENT_TIMESTAMP)");
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, TIMESTAMP) values (9250402, 9250402, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, CIRCINVENTORY, QTYTOBERETURNEDDECREASEMAX, DATEINACTIVE, TIMESTAMP)"
                + " values (9250402, 9250402, 9250401, 3, 0, DATE '2026-02-01', CURRENT_TIMESTAMP)");
        Wearer wearer = TestServer.inTransaction(() -> Main.getBean(IPDWearerEmployment.class).loadWearerAndEmployments(9250402));
        // The inactive date is moved to ABSUtil's max date. The check below compares its toString
        // with the stored date formatted as YYYY-MM-DD.
        wearer.setDateInactive(obvatia.util.ABSUtil.getABSMaxDate());
        wearer.setChangeDateInactive(true);
        // Marks the wearer REACTIVATE, as the dispenser import and the wearer web service do.
        wearer.setActivateAction(Wearer.ActivateAction.REACTIVATE);
        TestServer.inTransaction(() -> {
            // Called directly, without updateWearer; of the six flags, the first, second and
            // fourth are true.
            garmentService.updateWearerAndLockerOnTrans(wearer, true, true, false, true, false);
            return null;
        });
        // the reactivation is stored
        assertEquals(obvatia.util.ABSUtil.getABSMaxDate().toString(), TestServer.query("select TO_CHAR(DATEINACTIVE, 'YYYY-MM-DD') from WEARER where WEARER_ID = 9250402"));
    }
}
