package obvatia.bl.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C3: the end of a plant process run on a server of the cluster (LoadBalancerMgr): a run that
 * threw leaves its plant process failed (status 3) without passing the failure on, and the
 * end of a logged run closes its process log job. Ids 9980401...
 */
public class ProcessRunEndTest {

    /**
     * One id keys the PROCESS, PLANTPROCESS and ABSLOGPROCESSJOB rows.
     */
    private static final long ID = 9980401L;
    private static LoadBalancerMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'bil16 run end process', 'Bil16RunEnd', 'N', 1, CURRENT_TIMESTAMP)", ID);
        // inactive, so that the scheduler never runs it; in progress (2) on this server
        TestServer.update("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STATUS, ACTIVE, PROCESSEDBYAPPSRV_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 1, ?, 20, 2, 'N', ?, 1, CURRENT_TIMESTAMP)", ID, ID, AppServer.getInstance().getRegisteredDBObject().getID());
        // The job starts and ends at the same fixed past stamp, so that a closed job shows a later
        // end.
        TestServer.update("insert into ABSLOGPROCESSJOB (ABSLOGPROCESSJOB_ID, PLANT_ID, STARTTIMESTAMP, ENDTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (?, 1, ?, ?, 1, ?)",
                ID, Timestamp.valueOf("2026-03-01 10:00:00"), Timestamp.valueOf("2026-03-01 10:00:00"), Timestamp.valueOf("2026-03-01 10:00:00"));
        mgr = Main.getBean(LoadBalancerMgr.class);
    }

    @Test
    public void failedRunLeavesItsProcessFailed() throws Exception {
        PlantProcess plantProcess = mgr.loadPlantProcess(ID);
        // the failure of the run is recorded, not thrown
        mgr.onProcessException(new IllegalStateException("bil16 run failed"), plantProcess);

        assertEquals(3, ((Number) TestServer.query("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", ID)).intValue());
        Object server = TestServer.query("select PROCESSEDBYAPPSRV_ID from PLANTPROCESS where PLANTPROCESS_ID = ?", ID);
        // Which branch holds depends on the scheduling mode this server runs; the status check
        // above holds for both.
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
            // under the new scheduling the failed process is free for any server again
            assertNull(server);
        } else {
            assertNotNull(server);
        }
    }

    @Test
    public void endOfALoggedRunClosesItsLogJob() throws Exception {
        // One second back, so that an end stamp of the same moment written with coarser precision
        // still lies after it.
        Timestamp before = new Timestamp(System.currentTimeMillis() - 1000);
        // No job has id -1, so the fixed end stays.
        mgr.onProcessExecFinally(-1);
        assertEquals(Timestamp.valueOf("2026-03-01 10:00:00"), TestServer.query("select ENDTIMESTAMP from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = ?", ID));

        mgr.onProcessExecFinally(ID);
        Timestamp end = (Timestamp) TestServer.query("select ENDTIMESTAMP from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = ?", ID);
        assertEquals(true, end.after(before));
    }
}
