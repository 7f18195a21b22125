/*
 * Checks that the server leaves the fax-sending plant processes out of its scheduled processes
 * when their plant lacks the fax licence module. Setup inserts a plant and four plant processes
 * (processes 26 to 29) assigned to the running application server. The test collects the ids the
 * server returns and then deactivates the plant's processes. It expects the three fax processes to
 * be absent and process 29, a process of the same plant, to be present.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-26..28: the plant processes that send invoices by fax (EmailInvoicesProcess.sendInvoicesByFax) need the
 * fax licence module of their plant: without it the server leaves them out of its scheduled processes, while
 * another process of the same plant stays in.
 */
public class SendInvoicesByFaxTest {

    static final long PLANT = 5600000;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            plant(con, PLANT, "P6A");
            // The server row is found by the port that TestServer.start returned, so the plant
            // processes are assigned to the server under test.
            long serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
            for (long process : new long[] { 26, 27, 28, 29 }) {
                process(con, process, "P6A process " + process);
                // A merge keyed on PLANTPROCESS_ID updates the row on a second run against the
                // same database instead of failing on a duplicate key; ids are 5600100 + process,
                // so 26 gives 5600126.
                update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                        + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, ?, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                        5600100 + process, PLANT, process, tomorrow, tomorrow, serverId);
            }
        }
    }

    @Test
    public void faxProcessesNeedTheFaxLicence() throws Exception {
        // This is a precondition: if the plant had the fax module, the absent ids below would
        // prove nothing.
        assertFalse(AppServer.getInstance().hasModule("P6A", "FAXMODULE"));
        Set<Long> scheduled = new HashSet<>();
        try (Connection con = TestServer.connection()) {
            try {
                for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
                    scheduled.add(pp.getID());
                }
            } finally {
                // This runs in finally so the plant's processes are deactivated even when reading
                // the server processes throws.
                update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANT_ID = ?", PLANT);
            }
        }
        assertFalse(scheduled.contains(5600126L));
        assertFalse(scheduled.contains(5600127L));
        assertFalse(scheduled.contains(5600128L));
        // Process 29 is the control: it is of the same plant but needs no fax module, so it must
        // stay scheduled.
        assertTrue(scheduled.contains(5600129L));
    }
}
