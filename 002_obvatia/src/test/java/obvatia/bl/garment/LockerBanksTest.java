/*
 * Adds a customer, then calls GarmentService.addMultipleLockers in a transaction to create a block
 * of banks and lockers at one of its delivery points, reads the created LOCKER rows back as
 * concatenated bank and locker codes, and asks existBankLockers whether given codes are taken.
 * Each test uses its own delivery point of the same customer, so the rows of one test don't show
 * up in the other's queries.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: adding banks of lockers at a customer's delivery point and checking bank/locker codes against them,
 * through GarmentService in the server session; ids 92500xx.
 */
public class LockerBanksTest {

    /**
     * Service bean shared by both tests.
     */
    private static GarmentService garmentService;
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        // The customer is its own master account; both tests hang their lockers on it.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9250001, 9250001, 'Locker banks', 9250001)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void letterBanksSkipIOUAndLockersArePadded() throws Exception {
        // banks H and J (I skipped), lockers 9 and 10 padded to two digits
        int created = TestServer.inTransaction(() -> garmentService.addMultipleLockers(9250001, 9250001, "H", 2, "9", 2, true, 2));
        // 2 banks times 2 lockers gives 4 rows.
        assertEquals(4, created);
        // Bank and locker are joined per row and sorted by bank, then locker; only rows with
        // status 1 count.
        assertEquals("H09 H10 J09 J10", TestServer.query("select listagg(BANK || LOCKER, ' ') within group (order by BANK, LOCKER)"
                + " from LOCKER where CUSTOMER_ID = 9250001 and DELIVERYPOINT_ID = 9250001 and LOCKERSTATUS = 1"));
        // True as soon as one code exists: X01 was never made, but J10 was.
        assertTrue(TestServer.inTransaction(() -> garmentService.existBankLockers(9250001, 9250001, Arrays.asList("X01", "J10"))));
        assertFalse(TestServer.inTransaction(() -> garmentService.existBankLockers(9250001, 9250001, Arrays.asList("I09", "H11"))));
        // the same codes at another delivery point of the customer are free
        assertFalse(TestServer.inTransaction(() -> garmentService.existBankLockers(9250001, 9250002, Arrays.asList("J10"))));
    }

    @Test
    public void numericBankStartGivesConsecutiveBanks() throws Exception {
        // Banks 7, 8 and 9 with one locker "1" each and padding width 0: 3 times 1 gives 3 rows,
        // unpadded.
        int created = TestServer.inTransaction(() -> garmentService.addMultipleLockers(9250001, 9250003, "7", 3, "1", 1, false, 0));
        assertEquals(3, created);
        assertEquals("71 81 91", TestServer.query("select listagg(BANK || LOCKER, ' ') within group (order by BANK)"
                + " from LOCKER where CUSTOMER_ID = 9250001 and DELIVERYPOINT_ID = 9250003"));
        // 81 is bank 8 with locker 1, the second bank of the block.
        assertTrue(TestServer.inTransaction(() -> garmentService.existBankLockers(9250001, 9250003, Arrays.asList("81"))));
    }
}
