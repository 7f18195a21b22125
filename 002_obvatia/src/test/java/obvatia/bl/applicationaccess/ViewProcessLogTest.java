/*
 * Seeds a plant if it is missing, plus a process, a plant process, one job with two parts and
 * three lines on the first part at priorities 1, 3 and 5, and a DEBUG_LEVEL of 0. It then rebuilds
 * the system settings and opens a nested session. Each test calls ViewProcessLog.viewProcessLog
 * through a transactional runner registered in the Spring context, reads the returned file and
 * checks its text. Merge statements keyed on ids let the fixture be written again without
 * duplicate keys.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * G5: the process log viewer writes the log of a job (plant, plant process, user, start/end, each
 * part with its lines) to a text file named after the process; debug lines show only with
 * DEBUG_LEVEL 6, a part without lines says so, and a part id exports that part alone.
 */
public class ViewProcessLogTest {

    private static final long PLANT = 99000;
    private static final long JOB = 99001;
    private static final long PART_ONE = 99011;
    private static final long PART_TWO = 99012;

    /** Runs a call in a transaction of its own, as @AbsTransactional managers call the viewer. */
    @AbsTransactional(doCommit = true)
    public static class InTransaction {
        /**
         * Returns whatever the callable returns and lets its checked exceptions through.
         */
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    /**
     * Filled in startServer before any test runs, and used by view().
     */
    private static InTransaction inTransaction;

    /** The transaction runner, registered once as a bean of the server context so that the transaction aspect applies. */
    static synchronized InTransaction inTransaction() {
        // The cast assumes the server's context is a GenericApplicationContext, which allows
        // registering a bean at runtime.
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        // Keyed by class name, so a second call, from this class or another, does not register it
        // twice.
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        return (InTransaction) context.getBean(InTransaction.class.getName());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        inTransaction = inTransaction();
        try (Connection con = TestServer.connection()) {
            // Inserts only when no PLANT row has this id, so an existing plant with that id is
            // left as it is.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'AAC', 'AAC viewer plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", PLANT, PLANT);
            // Level 0 is written before the settings list is built, so the first test sees debug
            // lines left out.
            debugLevel(con, 0);
            // The description 'AACViewerProcess' is what the exported file name and the
            // plant-process line are checked against.
            update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (99010, 'AACViewerProcess', 'AACViewer', 'Y', 1, CURRENT_TIMESTAMP)");
            update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STATUS, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (PLANTPROCESS_ID) values (99002, ?, 99010, 20, 0, 'N', 1, CURRENT_TIMESTAMP)", PLANT);
            // One fixed timestamp serves as start, end and row time, so the header and the line
            // times are predictable.
            Timestamp start = Timestamp.valueOf("2026-03-04 05:06:07");
            update(con, "merge into ABSLOGPROCESSJOB (ABSLOGPROCESSJOB_ID, PLANT_ID, PLANTPROCESS_ID, STARTTIMESTAMP, ENDTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (ABSLOGPROCESSJOB_ID) values (?, ?, 99002, ?, ?, 1, ?)", JOB, PLANT, start, start, start);
            update(con, "merge into ABSLOGPROCESSJOBPART (ABSLOGPROCESSJOBPART_ID, ABSLOGPROCESSJOB_ID, PROCESSNAME, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (ABSLOGPROCESSJOBPART_ID) values (?, ?, 'AAC part one', 1, ?)", PART_ONE, JOB, start);
            update(con, "merge into ABSLOGPROCESSJOBPART (ABSLOGPROCESSJOBPART_ID, ABSLOGPROCESSJOB_ID, PROCESSNAME, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (ABSLOGPROCESSJOBPART_ID) values (?, ?, 'AAC part two', 1, ?)", PART_TWO, JOB, start);
            // Priorities 1 and 3 are always printed. The priority-5 line appears only at
            // DEBUG_LEVEL 6, as the two tests check.
            line(con, 99021, 1, "AAC first message", start);
            line(con, 99022, 3, "AAC an error", start);
            line(con, 99023, 5, "AAC a debug line", start);
        }
        // The rebuild reads the settings table again, so the DEBUG_LEVEL just written is in
        // effect.
        AppServer.getInstance().buildSystemSettingsList();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void logOfTheJobIsWrittenWithEveryPart() throws Exception {
        // A part id of -1 asks for every part of the job.
        File file = view(-1);
        assertTrue(file.getName(), file.getName().startsWith("AACViewerProcess_") && file.getName().endsWith(".txt"));
        String text = read(file);
        // Every line of the file ends in CR LF.
        assertTrue(text, text.startsWith("Log process job ID: 99001\r\n"));
        assertTrue(text, text.contains("Log plant: AAC: AAC viewer plant\r\n"));
        assertTrue(text, text.contains("Log plant process: AACViewerProcess\r\n"));
        // The start time is printed as dd-MM-yyyy HH:mm:ss.
        assertTrue(text, text.contains("Log start time: 04-03-2026 05:06:07\r\n"));
        assertTrue(text, text.contains("Log sub process name: AAC part one\r\n"));
        // Each log line carries a fixed prefix and the line's time before the message, followed by
        // two spaces.
        assertTrue(text, text.contains("Cb priorit05:06:07  AAC first message\r\n"));
        assertTrue(text, text.contains("Cb priorit05:06:07  AAC an error\r\n"));
        assertFalse("debug lines are left out below DEBUG_LEVEL 6: " + text, text.contains("AAC a debug line"));
        // Part two has no lines, so 'No log lines' follows directly after its name.
        assertTrue(text, text.contains("Log sub process name: AAC part two\r\nNo log lines\r\n"));
        file.delete();
    }

    @Test
    public void onePartWithDebugLinesAtDebugLevelSix() throws Exception {
        try (Connection con = TestServer.connection()) {
            debugLevel(con, 6);
        }
        // Without this rebuild the viewer would still apply the level read before, and the debug
        // line would be missing.
        AppServer.getInstance().buildSystemSettingsList();
        try {
            File file = view(PART_ONE);
            String text = read(file);
            assertTrue(text, text.contains("AAC a debug line"));
            assertTrue(text, text.contains("AAC part one"));
            assertFalse("only the chosen part is exported: " + text, text.contains("AAC part two"));
            file.delete();
        } finally {
            try (Connection con = TestServer.connection()) {
                debugLevel(con, 0);
            }
            AppServer.getInstance().buildSystemSettingsList();
        }
    }

    // ------------------------------------------------------------ helpers

    private static File view(final long part) throws Exception {
        final CallbackObject callback = new CallbackObject("aac-viewer");
        // The viewer bean is looked up on each call and runs inside the transactional runner. part
        // is -1 for all parts, or the id of one part.
        return inTransaction.run(() -> Main.getBean(ViewProcessLog.class).viewProcessLog(callback, JOB, part));
    }

    private static String read(File file) throws Exception {
        // ISO-8859-1 maps each byte to one character, so any byte in the file can be read.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static void debugLevel(Connection con, int level) throws Exception {
        // The merge keyed on NAME and PLANT_ID keeps a single DEBUG_LEVEL row for PLANT. VALUE is
        // quoted because it is an SQL keyword, and the level is stored as text.
        update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values ('DEBUG_LEVEL', ?, 'General', ?, 'I', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", PLANT, String.valueOf(level));
    }

    private static void line(Connection con, long id, int priority, String message, Timestamp time) throws Exception {
        // Every line goes to PART_ONE, which leaves PART_TWO without lines.
        update(con, "merge into ABSLOGPROCESSJOBLINE (ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, MESSAGE, PRIORITY, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (ABSLOGPROCESSJOBLINE_ID) values (?, ?, ?, ?, 1, ?)", id, PART_ONE, message, priority, time);
    }

    /**
     * Returns the first column of the first row as text, or null when the query returns no row.
     */
    static String text(Connection con, String sql) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql); java.sql.ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

}
