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
 * shipped setting 0 the process is off and leaves even its status alone. Ids 9951x.
 */
public class CleanUpDeliveryScansTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CleanUpScansTest.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, SCANTIMESTAMP) values (99511, 99511, TIMESTAMP '2001-01-01 10:00:00')");
            update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, SCANTIMESTAMP) values (99512, null, TIMESTAMP '2001-01-01 10:00:00')");
            update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, SCANTIMESTAMP) values (99513, 99511, CURRENT_TIMESTAMP)");
        }
    }

    @Test
    public void oldDeliveryScansOnAPackingNoteAreCleanedUpWhenSwitchedOn() throws Exception {
        try (Connection con = TestServer.connection()) {
            // shipped setting 0: nothing deleted, the status stays as stored (0)
            assertEquals(0, runOnce(con, 99511, 74, "Clean up delivery scans"));
            assertEquals(3, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID between 99511 and 99513"));
            update(con, "update SYSTEMSETTING set \"VALUE\" = '3650' where NAME = 'CLEANUPDELIVERYSCANS' and PLANT_ID = 1");
            AppServer.getInstance().buildSystemSettingsList();
            assertEquals(2, runOnce(con, 99512, 74, "Clean up delivery scans"));
            assertEquals(0, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 99511"));
            assertEquals(2, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID in (99512, 99513)"));
        } finally {
            try (Connection con = TestServer.connection()) {
                update(con, "update SYSTEMSETTING set \"VALUE\" = '0' where NAME = 'CLEANUPDELIVERYSCANS' and PLANT_ID = 1");
                AppServer.getInstance().buildSystemSettingsList();
            }
        }
    }
}
