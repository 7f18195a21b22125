/*
 * Starts the test server, seeds a plant, two plant settings and a process type, writes an
 * installation folder whose properties point at the server's port, and opens the server window
 * through MainUI. One test schedules a plant process that runs a database script, waits until the
 * scheduler records a finished history row, then polls the window's processes table until that run
 * shows the label for status 2. The other collects the column titles of every JTable in the
 * window. After all tests the plant process is deactivated, the schedule reloaded and the window
 * hidden.
 */
package obvatia.forms;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * B4: the server window, started as MainUI starts it (install folder with the server's RMI port),
 * connects to the running server, and its callback thread brings a plant process run by the
 * scheduler into the processes tab: added while it runs, then updated as run successfully. Its
 * users and processes tables title their columns with the texts of the window's bundles.
 */
public class FrameServerTest {

    /**
     * Fixed ids keep the test rows apart from others; they are reused on every run, which is why
     * the inserts are guarded or written as merges.
     */
    private static final long PLANT = 9140;
    private static final long PLANT_PROCESS = 91401;
    private static final long SCRIPT = 91411;

    /**
     * The APPLICATIONSERVER row of the server just started; the plant process is assigned to it so
     * this server's scheduler runs it.
     */
    private static long serverId;
    private static File home;

    @BeforeClass
    public static void startServerAndWindow() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The started server is found by its port, since that is the only thing the test knows
            // about it.
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            // The not-exists guard lets a rerun against the same database pass without a
            // duplicate-key failure.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'PF1', 'Frame test plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", PLANT, PLANT);
            setting(con, "LOGDESTINATION", "0");
            setting(con, "DEBUG_LEVEL", "0");
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (90, 'Run scheduled database script', 'DatabaseScript', 'Y', 1, CURRENT_TIMESTAMP)");
        }
        // Rebuilds the server's settings list so the settings just merged are seen by the running
        // server.
        AppServer.getInstance().buildSystemSettingsList();

        // the window's installation folder: its config/absserver.properties names the server's port
        home = Files.createTempDirectory("obvatia-window").toFile();
        File config = new File(home, "config");
        config.mkdirs();
        Properties props = new Properties();
        try (InputStream in = FrameServerTest.class.getResourceAsStream("/absserver.properties")) {
            props.load(in);
        }
        // Only the naming host, naming port and Delay are overridden; every other property keeps
        // the value from the classpath copy.
        props.setProperty("NSHost", "localhost");
        props.setProperty("NSPort", String.valueOf(port));
        props.setProperty("Delay", "0");
        try (OutputStream out = new FileOutputStream(new File(config, "absserver.properties"))) {
            props.store(out, null);
        }
        // the processes tab is part of the window under the new scheduling mechanism (a window
        // started with -DnewSchedulingMechanism=true); the server of this JVM keeps its own setting
        boolean scheduling = ABSUtil.newSchedulingMechanism;
        ABSUtil.newSchedulingMechanism = true;
        try {
            new MainUI(new String[] { "-I", home.getPath() });
        } finally {
            // Restored in finally so the rest of this JVM sees the original flag even when opening
            // the window throws.
            ABSUtil.newSchedulingMechanism = scheduling;
        }
    }

    @AfterClass
    public static void stopProcess() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Deactivating the row and reloading the schedule list stops the scheduler from
            // running the process again after the tests.
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", PLANT_PROCESS);
        }
        AppServer.getInstance().updateServerScheduledProcessesList();
        // The window may never have opened; hiding happens on the event thread because it is a
        // Swing call.
        if (MainUI.frameServer != null) {
            SwingUtilities.invokeAndWait(() -> MainUI.frameServer.setVisible(false));
        }
    }

    @Test
    public void processesTabShowsAPlantProcessRunByTheScheduler() throws Exception {
        assertNotNull("the window did not open", MainUI.frameServer);
        ABSPlantProcessHistoryTableModel model = processesModel(MainUI.frameServer);
        assertNotNull("no processes table in the window", model);
        // the window reaches the server through the server manager's bridge
        assertEquals(0, MainUI.getServerManager().getServerState());

        long history;
        try (Connection con = TestServer.connection()) {
            // The script updates this plant process's own row, so running it touches only the
            // test's data.
            TestServer.update(con, "merge into DATABASESCRIPT (DATABASESCRIPT_ID, CODE, DESCRIPTION, SCRIPT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (DATABASESCRIPT_ID) "
                    + "values (?, 'SF91411', 'Frame test script', ?, 'Y', 1, CURRENT_TIMESTAMP)", SCRIPT,
                    "UPDATE PLANTPROCESS SET RUNSTATUS = 7 WHERE PLANTPROCESS_ID = " + PLANT_PROCESS);
            // Due one second ahead, so the row enters the schedule as a future run and the
            // scheduler starts it once that time passes.
            Timestamp due = new Timestamp(System.currentTimeMillis() + 1000);
            TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                    + "APPLICATIONSERVER_ID, SCHEDULEDSCRIPT_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, 90, 20, ?, ?, 0, 'Y', ?, ?, 1, CURRENT_TIMESTAMP)",
                    PLANT_PROCESS, PLANT, due, due, serverId, SCRIPT);
            // Reloads the schedule list at once so the new row is picked up without waiting for
            // the server's own refresh.
            AppServer.getInstance().updateServerScheduledProcessesList();
            // The returned history id is the execution id that the processes tab shows in column
            // 0.
            history = waitForHistoryEnd(con);
        }

        // the callback thread polls the server and hands the run to the processes tab
        ABSPlantProcessHistoryTableModel done = new ABSPlantProcessHistoryTableModel();
        // A separate model given status 2 yields the label the tab shows for that status, so the
        // wording need not be written into the test.
        done.addPlantProcess(history, "PF1", "Run scheduled database script", null, null, 2);
        String runSuccessfully = (String) done.getValueAt(0, 4);
        Object[] row = null;
        // Polls up to 100 times with 200 ms pauses, about 20 seconds, nudging the callback thread
        // each round; it stops early once the row shows the label, and if it never does the last
        // row read is checked below.
        for (int i = 0; i < 100; i++) {
            if (MainUI.callbackThreadFrameServer != null) {
                MainUI.callbackThreadFrameServer.forceUpdateFaster();
            }
            row = row(model, history);
            if (row != null && runSuccessfully.equals(row[4])) {
                break;
            }
            Thread.sleep(200);
        }
        assertNotNull("the run " + history + " is not in the processes tab", row);
        assertEquals("PF1", row[1]);
        assertEquals("Run scheduled database script", row[2]);
        // The start time cell must be a non-empty string; the end time is checked the same way
        // below.
        assertTrue("no start time: " + row[3], row[3] instanceof String && !((String) row[3]).isEmpty());
        assertEquals(runSuccessfully, row[4]);
        assertTrue("no end time: " + row[5], row[5] instanceof String && !((String) row[5]).isEmpty());
    }

    @Test
    public void usersAndProcessesTablesShowTheirColumnTitles() throws Exception {
        assertNotNull("the window did not open", MainUI.frameServer);
        List<String> titles = new ArrayList<>();
        // Titles are read on the event thread, as Swing components require.
        SwingUtilities.invokeAndWait(() -> columnTitles(MainUI.frameServer, titles));
        // containsAll ignores order and extra titles, so the two tables' titles may come in any
        // order alongside others.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Session", "User", "Type", "Station", "#", "Plant", "Process", "Start Time")));
    }

    /** The column titles of every table in the container. */
    private static void columnTitles(Container container, List<String> titles) {
        for (Component child : container.getComponents()) {
            // JTable is itself a Container, so it is tested first; its own children are not
            // searched.
            if (child instanceof JTable) {
                for (int c = 0; c < ((JTable) child).getColumnCount(); c++) {
                    titles.add(((JTable) child).getColumnName(c));
                }
            } else if (child instanceof Container) {
                columnTitles((Container) child, titles);
            }
        }
    }

    /** The model of the processes tab's table (ServerPage3Processes), found in the frame. */
    private static ABSPlantProcessHistoryTableModel processesModel(Container container) {
        // Depth-first search that returns the first table with this model type, or null when the
        // window has none.
        for (Component child : container.getComponents()) {
            if (child instanceof JTable && ((JTable) child).getModel() instanceof ABSPlantProcessHistoryTableModel) {
                return (ABSPlantProcessHistoryTableModel) ((JTable) child).getModel();
            }
            if (child instanceof Container) {
                ABSPlantProcessHistoryTableModel found = processesModel((Container) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the execution as the table shows it, read on the event thread; null when absent. */
    private static Object[] row(ABSPlantProcessHistoryTableModel model, long executionId) throws Exception {
        // A one-element array carries the result out of the lambda, which cannot assign a local;
        // invokeAndWait returns only after the lambda has run.
        Object[][] result = new Object[1][];
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < model.getRowCount(); r++) {
                // Column 0 holds a Long, so the id is boxed as Long to compare equal; if the id
                // appeared twice the last matching row would win.
                if (Long.valueOf(executionId).equals(model.getValueAt(r, 0))) {
                    Object[] values = new Object[6];
                    for (int c = 0; c < values.length; c++) {
                        values[c] = model.getValueAt(r, c);
                    }
                    result[0] = values;
                }
            }
        });
        return result[0];
    }

    private static long waitForHistoryEnd(Connection con) throws Exception {
        // Up to 150 checks 100 ms apart, about 15 seconds; only a history row with an end
        // timestamp counts, so a run still in progress keeps the loop waiting.
        for (int i = 0; i < 150; i++) {
            long id = number(con, "select max(PLANTPROCESSHISTORY_ID) from PLANTPROCESSHISTORY where PLANTPROCESS_ID = ? and ENDTIMESTAMP is not null", PLANT_PROCESS);
            if (id > 0) {
                return id;
            }
            Thread.sleep(100);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("the scheduler did not run plant process " + PLANT_PROCESS);
        return -1;
    }

    private static void setting(Connection con, String name, String value) throws Exception {
        // Merging on name and plant lets reruns overwrite the value; the same value is also
        // written as the factory default.
        TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, 'I', ?, 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, PLANT, value, value);
    }

}
