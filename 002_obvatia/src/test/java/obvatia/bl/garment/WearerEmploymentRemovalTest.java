/*
 * Removes wearer employments with GarmentService.deleteWearerEmploymentAndWearer and then checks
 * employments, lockers and the wearer through SQL. startServer opens a nested server session and
 * inserts the one customer both tests share. Each test inserts its own wearer under separate ids,
 * so the two do not depend on running in a given order.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: removing a wearer employment as the garment dispenser import does (no actions): its locker is freed,
 * the later employments move up and the wearer goes with its last employment; through GarmentService in the
 * server session; ids 92503xx.
 */
public class WearerEmploymentRemovalTest {

    private static GarmentService garmentService;
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9250301, 9250301, 'Employment removal')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Each removal runs in its own transaction, so one test's failure cannot leave work half done
     * for the other.
     */
    private static void remove(long employmentID) throws Exception {
        TestServer.inTransaction(() -> {
            garmentService.deleteWearerEmploymentAndWearer(employmentID, true);
            return null;
        });
    }

    @Test
    public void removedEmploymentFreesItsLockerAndTheLaterOnesMoveUp() throws Exception {
        // locker 9250301 in use by employment 9250301 only, locker 9250302 shared with employment 9250303
        TestServer.update("insert into LOCKER (LOCKER_ID, CUSTOMER_ID, DELIVERYPOINT_ID, BANK, LOCKER, LOCKERSTATUS, TIMESTAMP) values"
                + " (9250301, 9250301, 9250301, 'R', '01', 2, CURRENT_TIMESTAMP), (9250302, 9250301, 9250301, 'R', '02', 2, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, TIMESTAMP) values (9250301, 9250301, 1, 'Removal wearer', CURRENT_TIMESTAMP)");
        // Employment 9250301 holds locker 9250301 and has locker 9250302 as its external locker;
        // employment 9250303 also holds 9250302. Employment 9250302 has no locker.
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, LOCKER_ID, EXTERNALLOCKER_ID, TIMESTAMP) values"
                + " (9250301, 9250301, 1, 9250301, 9250302, CURRENT_TIMESTAMP), (9250302, 9250301, 2, null, null, CURRENT_TIMESTAMP),"
                + " (9250303, 9250301, 3, 9250302, null, CURRENT_TIMESTAMP)");
        remove(9250301);
        // With 9250301 gone, 9250302 and 9250303 move from sequences 2 and 3 to 1 and 2.
        assertEquals("9250302:1 9250303:2", TestServer.query("select listagg(WEAREREMPLOYMENT_ID || ':' || SEQUENCENUMBER, ' ') within group"
                + " (order by WEAREREMPLOYMENT_ID) from WEAREREMPLOYMENT where WEARER_ID = 9250301"));
        // Locker 9250301 was used only by the removed employment and drops from status 2 to 1.
        // Locker 9250302 stays at 2 because employment 9250303 still holds it.
        assertEquals("9250301:1 9250302:2", TestServer.query("select listagg(LOCKER_ID || ':' || LOCKERSTATUS, ' ') within group"
                + " (order by LOCKER_ID) from LOCKER where LOCKER_ID in (9250301, 9250302)"));
        // The wearer is kept because it still has two employments.
        assertEquals("Removal wearer", TestServer.query("select FULLNAME from WEARER where WEARER_ID = 9250301"));
    }

    @Test
    public void theWearerGoesWithItsLastEmployment() throws Exception {
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, TIMESTAMP) values (9250311, 9250301, 2, 'Last employment', CURRENT_TIMESTAMP)");
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, TIMESTAMP) values (9250311, 9250311, 1, CURRENT_TIMESTAMP)");
        // The wearer's only employment is removed, and a null result means no row is left, first
        // for the employment and then for the wearer.
        remove(9250311);
        assertNull(TestServer.query("select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = 9250311"));
        assertNull(TestServer.query("select WEARER_ID from WEARER where WEARER_ID = 9250311"));
    }
}
