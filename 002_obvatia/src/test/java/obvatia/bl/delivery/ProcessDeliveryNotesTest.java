package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: the "process delivery notes" screen through the delivery manager, in a logged-in session:
 * the selected notes are processed (PN 30) or, when marked cancelled, only get the cancelled
 * status, and the employee of the run is recorded on them as set up; ids 84010xx.
 */
public class ProcessDeliveryNotesTest {

    private static final long ID = 8401001;
    private static final long EMPLOYEE = 8401098;
    private static final long OTHER_EMPLOYEE = 8401099;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Process customer', ?)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Process ward')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Process point', 'Y')", ID, ID);
        // Six notes in status PN 10. The first test uses ID..ID+2 and the second ID+3..ID+5, so
        // the tests do not depend on their order.
        for (long note = ID; note <= ID + 5; note++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, ORIGIN, "
                    + "STATUS_ID, TIMESTAMP) values (?, ?, ?, ?, ?, DATE '2026-11-26', 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), "
                    + "CURRENT_TIMESTAMP)", note, note, ID, ID, ID);
        }
        // the second note of each run already has an employee
        TestServer.update("update PACKINGNOTE set EMPLOYEE_ID = ? where PACKINGNOTE_ID in (?, ?)", OTHER_EMPLOYEE, ID + 1, ID + 4);
    }

    private static String status(long note) throws Exception {
        return (String) TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", note);
    }

    private static long employee(long note) throws Exception {
        // Only for notes that have an employee; unboxing a null column would throw.
        return ((Number) TestServer.query("select EMPLOYEE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", note)).longValue();
    }

    private static List<PackingNote> selection(long first, boolean cancelThird) throws Exception {
        List<PackingNote> notes = new ArrayList<PackingNote>();
        // Three consecutive notes starting at first, loaded through the manager.
        for (long note = first; note <= first + 2; note++) {
            notes.add(mgr.getPackingNote(note, false, false, false));
        }
        if (cancelThird) {
            // Status 40 is set only on the loaded object. Processing should then cancel that note
            // instead of processing it.
            notes.get(2).setStatus((Status) mgr.getStatus("PN", "40"));
        }
        return notes;
    }

    /**
     * The job with the employee recorded only where none is (setting 1): the notes are processed,
     * the note marked cancelled is cancelled, and the note that had an employee keeps it.
     */
    @Test
    public void notesAreProcessedOrCancelledAndEmployeeFillsTheEmpty() throws Exception {
        // Setting 1: the run's employee is recorded only on notes without one.
        mgr.processDeliveryNotes(new CallbackObject("G11-process"), selection(ID, true), new Plant(ExportDeliveryNoteToCSVTest.PLANT), false,
                "ProcessDeliveryNotes", 1, EMPLOYEE);
        assertEquals("30", status(ID));
        assertEquals("30", status(ID + 1));
        // The third note, marked cancelled, ends in 40 and not 30.
        assertEquals("40", status(ID + 2));
        assertEquals(EMPLOYEE, employee(ID));
        // Under setting 1, ID+1 keeps the employee it already had.
        assertEquals(OTHER_EMPLOYEE, employee(ID + 1));
    }

    /** With setting 2 the employee of the run is recorded on every note, also over another one. */
    @Test
    public void employeeIsRecordedOnEveryNote() throws Exception {
        mgr.processDeliveryNotes(new CallbackObject("G11-process2"), selection(ID + 3, false), new Plant(ExportDeliveryNoteToCSVTest.PLANT), false,
                "ProcessDeliveryNotes", 2, EMPLOYEE);
        for (long note = ID + 3; note <= ID + 5; note++) {
            assertEquals("30", status(note));
            // This includes ID+4, whose other employee is replaced under setting 2.
            assertEquals(EMPLOYEE, employee(note));
        }
    }
}
