/*
 * Checks two sides of the handheld-terminal count import, both working on files in the processes
 * subfolder of the log folder. The first writes today's daily log of process 14 by hand, calls the
 * manager's HHT import with callback key "oargs-hht", and reads back the messages stored under
 * that key. The second registers process 14 and plant process 9200001 for the running application
 * server, runs that plant process once through a scheduler task, and looks for a log file stamped
 * with the run's start. Both share one manager bean and a nested server session opened before the
 * tests and ended after them.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSFolders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-14, the import of counts from the handheld terminal: its runs log under the name of process 14
 * in the processes log folder, and the HHT import screen (IStockCountingMgr.importFromHHT) shows the
 * client the lines of today's log of that process. Plant process 9200001.
 */
public class ImportFromHHTLogTest {

    private static IStockCountingMgr mgr;
    /**
     * Created with mkdirs up front so the first test can write its log even when the folder does
     * not exist yet.
     */
    private static File processes;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        processes = new File(ABSFolders.getInstance().getLogFolder(), "processes");
        processes.mkdirs();
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** The client is shown each line of today's log of process 14. */
    @Test
    public void screenShowsTodaysLogOfTheImport() throws Exception {
        // Daily stamp without time, the form of the file name the import screen reads.
        String today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        File log = new File(processes, "Process14_" + today + ".log");
        // Lines end in CRLF; the assertions expect each line back as its own message without the
        // line ending.
        Files.write(log.toPath(), "HHT Import log for today\r\nCustomer  510043\r\n".getBytes(StandardCharsets.UTF_8));
        try {
            mgr.importFromHHT(new CallbackObject("oargs-hht"));
            List<String> messages = CallbackManager.getInstance().getCallbackObjectUpdate("oargs-hht", 0, false).getMessages(0);
            assertTrue(messages.toString(), messages.contains("HHT Import log for today"));
            assertTrue(messages.toString(), messages.contains("Customer  510043"));
        } finally {
            // Deleted in finally so a failed assertion leaves no daily log behind for later runs.
            log.delete();
        }
    }

    /** A run of process 14 writes its log under the same process name, stamped with the run's start (not only the day). */
    @Test
    public void runLogsUnderTheNameOfProcess14() throws Exception {
        // start() is called again to get the port of the running server, which finds its
        // APPLICATIONSERVER row; the plant process is bound to that server so
        // getAllServerProcesses returns it.
        long serverId = ((Number) TestServer.query("select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", TestServer.start())).longValue();
        // Merge keyed on PROCESS_ID, so a second run does not fail on an existing process 14.
        TestServer.update("merge into PROCESS (PROCESS_ID, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                + "values (14, 'Import counts from HHT', 'Y', 1, CURRENT_TIMESTAMP)");
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
        // Taken before the run at second resolution; log names of the same fixed width compare in
        // time order as strings.
        String before = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        TestServer.update("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) values (9200001, 1, 14, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)", tomorrow, tomorrow, serverId);
        String dictionaryLoc = System.getProperty("dictionaryLoc");
        // Points at a fresh empty directory, so the run finds no hscan.odb and fails in a known
        // way.
        System.setProperty("dictionaryLoc", Files.createTempDirectory("oargs-hht").toString());
        try {
            for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
                if (pp.getID() == 9200001) {
                    new TaskScheduledProcess(pp, null, null, null).run();
                }
            }
        } finally {
            TestServer.update("update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = 9200001");
            // System.setProperty rejects a null value, so a property that was absent is cleared
            // instead of restored.
            if (dictionaryLoc == null) {
                System.clearProperty("dictionaryLoc");
            } else {
                System.setProperty("dictionaryLoc", dictionaryLoc);
            }
        }
        // no hscan.odb: the run fails (status 3) and logs the missing file
        assertEquals(3L, ((Number) TestServer.query("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 9200001")).longValue());
        // Keeps the last matching file in listing order.
        File log = null;
        for (File f : processes.listFiles()) {
            String name = f.getName();
            // Exactly 14 digits excludes daily names such as the first test's file; the comparison
            // drops logs of earlier runs.
            if (name.matches("Process14_\\d{14}\\.log") && name.compareTo("Process14_" + before + ".log") >= 0) {
                log = f;
            }
        }
        // On failure the message lists what the folder does hold.
        assertTrue(String.join(", ", processes.list()), log != null);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("hscan.odb"));
    }
}
