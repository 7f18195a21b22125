package obvatia.bl.scan;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.scan.CleanUpScansTest.runOnce;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-74: the delivery-scan clean-up (PDDeliveryScan.cleanUpDeliveryScans through the scheduler)
 * deletes the delivery scans on a packing note older than CLEANUPDELIVERYSCANS days; with the
 * shipped setting 0 the process is off and leaves even its status alone. A plant's run deletes only the
 * scans of that plant's business units. Ids 9951x.
 */
public class CleanUpDeliveryScansTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CleanUpScansTest.start();
        try (Connection con = TestServer.connection()) {
            // 99511 is old and on a note, 99512 is old without a note, and 99513 is recent on a
            // note. Only 99511 may go once the process is switched on.
            deliveryScan(con, 99511, "99511", "TIMESTAMP '2001-01-01 10:00:00'", 1);
            deliveryScan(con, 99512, "null", "TIMESTAMP '2001-01-01 10:00:00'", 1);
            deliveryScan(con, 99513, "99511", "CURRENT_TIMESTAMP", 1);
            // a second plant that keeps its delivery scans 10 days; a month-old scan of each plant
            TestServer.plant(con, 99510, "CDS2");
            TestServer.setting(con, 99510, "CLEANUPDELIVERYSCANS", "10", "I");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (99510, 'CDS2', 'Second plant unit', 99510)");
            // Both scans are a month old. 99514 is past the second plant's 10 days. 99515 stays
            // whichever test runs first: plant 1 is either at 0 (off) or at 3650 days.
            deliveryScan(con, 99514, "99511", "CURRENT_TIMESTAMP - 30", 99510);
            deliveryScan(con, 99515, "99511", "CURRENT_TIMESTAMP - 30", 1);
        }
    }

    /**
     * The note and time are spliced in as SQL text so callers can pass null or an expression such
     * as CURRENT_TIMESTAMP - 30. Only the ids are bound.
     */
    private static void deliveryScan(Connection con, long id, String note, String time, long businessUnit) throws Exception {
        update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, SCANTIMESTAMP, BUSINESSUNIT_ID) values (?, " + note + ", " + time + ", ?)",
                id, businessUnit);
    }

    @Test
    public void oldDeliveryScansOnAPackingNoteAreCleanedUpWhenSwitchedOn() throws Exception {
        try (Connection con = TestServer.connection()) {
            // shipped setting 0: nothing deleted, the status stays as stored (0)
            assertEquals(0, runOnce(con, 99511, 74, "Clean up delivery scans"));
            assertEquals(3, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID between 99511 and 99513"));
            update(con, "update SYSTEMSETTING set \"VALUE\" = '3650' where NAME = 'CLEANUPDELIVERYSCANS' and PLANT_ID = 1");
            // The settings are read from a cached list, so it is rebuilt after each direct change
            // in the table.
            AppServer.getInstance().buildSystemSettingsList();
            assertEquals(2, runOnce(con, 99512, 74, "Clean up delivery scans"));
            assertEquals(0, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 99511"));
            assertEquals(2, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID in (99512, 99513)"));
        } finally {
            try (Connection con = TestServer.connection()) {
                // Plant 1 is put back to the shipped 0, even after a failure, so later runs find
                // the process off.
                update(con, "update SYSTEMSETTING set \"VALUE\" = '0' where NAME = 'CLEANUPDELIVERYSCANS' and PLANT_ID = 1");
                AppServer.getInstance().buildSystemSettingsList();
            }
        }
    }

    @Test
    public void theCleanUpOfAPlantLeavesTheScansOfAnotherPlant() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The rebuild picks up the second plant's setting, which was written straight into the
            // table.
            AppServer.getInstance().buildSystemSettingsList();
            TestServer.process(con, 74, "Clean up delivery scans");
            // This runs for plant 99510; the shared runOnce helper always stores plant 1.
            TestServer.runOnce(con, 99513, 99510, 74);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 99513"));
            assertEquals(0, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 99514"));
            assertEquals(1, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 99515"));
        }
    }
}
