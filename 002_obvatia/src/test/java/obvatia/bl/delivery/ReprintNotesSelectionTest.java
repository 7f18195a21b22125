/*
 * Checks the packing-note and delivery-note reprint selections of the delivery manager against
 * eight notes built once for the class. The setup inserts two customers, three departments of the
 * first customer and the notes, then a separate update gives one processed note origin 3. Each
 * test calls the manager with the same fixed selection bounds and compares the ids it returns. The
 * nested server session opened before the tests is ended after them.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 selecting packing notes to reprint by customer (selection 3): the new notes (PN 10) of the
 * delivery date of customers in the number range, of departments in the department range and of
 * the business unit; the notes in progress (PN 20) only when asked; processed notes never. A
 * delivery note reprint takes the processed notes (PN 30) of the business unit, not those of
 * origin 3.
 * Customers 9670941 (number 96709410) and 9670942 (96709420, out of range); departments 9670951
 * (number 1), 9670952 (5), 9670953 (2). Ids 9670900...
 */
public class ReprintNotesSelectionTest {

    /**
     * Delivery date of every note; the reprint calls receive it as epoch milliseconds through
     * getTime.
     */
    private static final Date DAY = Date.valueOf("2031-03-05");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Customer number is the id times ten, so 9670941 gives 96709410, inside the bounds
        // 96709400 to 96709415, and 9670942 gives 96709420, outside them.
        for (long c = 9670941; c <= 9670942; c++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Reprint customer', ?)", c, c * 10, c);
        }
        // Each pair is id and department number; numbers 1 and 2 fall in the department bounds 1
        // to 3 passed to the reprint calls, 5 does not.
        long[][] departments = { { 9670951, 1 }, { 9670952, 5 }, { 9670953, 2 } };
        for (long[] d : departments) {
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (?, 9670941, ?)", d[0], d[1]);
        }
        // Each later row changes one thing from note 9670901: department 5, status 20, status 30,
        // the second customer, or business unit 9670999.
        note(9670901, 9670941, 9670951, "10", 1);
        note(9670902, 9670941, 9670952, "10", 1);
        note(9670903, 9670941, 9670953, "20", 1);
        note(9670904, 9670941, 9670951, "30", 1);
        note(9670905, 9670942, 9670951, "10", 1);
        note(9670906, 9670941, 9670951, "10", 9670999);
        note(9670907, 9670941, 9670951, "30", 1);
        // Runs after note() because that insert always writes ORIGIN 0.
        TestServer.update("update PACKINGNOTE set ORIGIN = 3 where PACKINGNOTE_ID = 9670907");
        note(9670908, 9670941, 9670951, "30", 9670999);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void note(long id, long customerID, long departmentID, String status, long businessUnitID) throws Exception {
        // NOTENUMBER repeats the id, and STATUS_ID is looked up from STATUS by type PN and the
        // given code.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, ORIGIN, "
                + "STATUS_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 0, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = ?), CURRENT_TIMESTAMP)",
                id, id, customerID, departmentID, businessUnitID, DAY, status);
    }

    private static String reprint(boolean alsoInProgress) throws Exception {
        ArrayList notes = mgr.reprintPackingNotes(new CallbackObject("dm16b-reprint"), 3, DAY.getTime(), -1L, "", "", -1, -1, 96709400L, 96709415L,
                1, 3, -1, -1, 0, 0, "", "", alsoInProgress, true, 1L);
        StringBuilder ids = new StringBuilder();
        for (Object o : notes) {
            // Ids are joined in the order the manager returns them, so the assertions also check
            // that order.
            ids.append(ids.length() > 0 ? "," : "").append(((PackingNote) o).getID());
        }
        return ids.toString();
    }

    @Test
    public void newNotesOfTheSelectionAreReprinted() throws Exception {
        assertEquals("9670901", reprint(false));
    }

    @Test
    public void notesInProgressOnlyWhenAsked() throws Exception {
        // Note 9670903 has status 20 and department number 2, so only the in-progress flag decides
        // whether it appears.
        assertEquals("9670901,9670903", reprint(true));
    }

    @Test
    public void processedNotesForTheDeliveryNoteReprint() throws Exception {
        // Of the status 30 notes, 9670907 drops out by its origin 3 and 9670908 by business unit
        // 9670999, leaving 9670904.
        ArrayList notes = mgr.reprintDeliveryNotes(new CallbackObject("dm16b-reprint-dn"), 3, DAY.getTime(), -1L, "", "", -1, -1, 96709400L,
                96709415L, 1, 3, -1, -1, 0, 0, "", "", true, 1L);
        assertEquals(1, notes.size());
        assertEquals(9670904L, ((PackingNote) notes.get(0)).getID());
    }
}
