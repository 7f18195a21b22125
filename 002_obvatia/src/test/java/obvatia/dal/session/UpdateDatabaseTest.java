package obvatia.dal.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.bl.ServerMgr;
import obvatia.bl.TestServer;
import obvatia.bl.VersionDto;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.UpdateDBTool;
import obvatia.exceptions.JarNotFoundException;
import obvatia.util.ABSFolders;

/**
 * B6: the database update (DBTool.updateDB) on the stand-in of the Oracle host: PACK_SCRIPT.sql
 * and the pending update script of the scripts folder go through UpdateDBTool to
 * stubs/oracle-home/bin/sqlplus, which reports what it would run.
 */
public class UpdateDatabaseTest {

    /**
     * LAST_RUN is recorded as successful in SQLSCRIPT, so only PENDING counts as waiting.
     */
    private static final String LAST_RUN = "Script_55.00.07.01.sql";
    private static final String PENDING = "Script_55.00.07.02.sql";

    private static File sql;
    private static File report;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // sqlplus is looked up under this home; endSession removes the property again.
        ServerMgr.getInstance().getProperties().setProperty("DatabaseHomeDir", oracleHome().getPath());
        sql = new File(ABSFolders.getInstance().getSQLScriptsFolder());
        // updateDB moves scripts into completed and writes into log, so these subfolders must
        // exist first.
        for (String sub : new String[] {"completed", "log", "createdatabase"}) {
            new File(sql, sub).mkdirs();
        }
        // Names PENDING as the last script of 55.00, so the run mode looks for scripts up to it.
        write("lastscripts.properties", "55.00=" + PENDING + "\n");
        // The update matches no rows, so it changes nothing even if it is run.
        write(PENDING, "update SQLSCRIPT set MODIFIEDDATE = sysdate where 1 = 0;\n");
        report = new File(ABSFolders.getInstance().getSQLScriptsLogFolder(), OracleDBTool.REPORT_FILE);
        try (Connection con = TestServer.connection()) {
            con.createStatement().executeUpdate("insert into SQLSCRIPT (SCRIPTNAME, ISSUCCESSFUL, CREATEDDATE) values ('" + LAST_RUN + "', 'Y', sysdate)");
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        ServerMgr.getInstance().getProperties().remove("DatabaseHomeDir");
        try (Connection con = TestServer.connection()) {
            // Removes every 55.* row, including any the run mode recorded for PENDING.
            con.createStatement().executeUpdate("delete from SQLSCRIPT where SCRIPTNAME like 'Script_55.%'");
        }
        AppServer.endNestedSession();
    }

    /** The stand-in Oracle home in stubs/ of the source tree (above the working folder of the test run). */
    private static File oracleHome() {
        // Walks from the working folder up to the file system root. The first folder whose
        // stubs/oracle-home/bin/sqlplus is executable is used.
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File home = new File(dir, "stubs/oracle-home");
            if (new File(home, "bin/sqlplus").canExecute()) {
                return home;
            }
        }
        throw new IllegalStateException("stubs/oracle-home not found above " + System.getProperty("user.dir"));
    }

    private static void write(String name, String text) throws Exception {
        Files.write(new File(sql, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> reported() throws Exception {
        // A missing report reads as no runs, so a test that deletes it first sees only its own
        // lines.
        return report.exists() ? Files.readAllLines(report.toPath()) : Collections.<String>emptyList();
    }

    private static VersionDto version(String major, String minor, String micro) {
        VersionDto version = new VersionDto();
        version.setMajor(major);
        version.setMinor(minor);
        version.setMicro(micro);
        version.setVersionType(3);
        version.setHash("b6test");
        return version;
    }

    /**
     * The check-only mode (neither strongCheck nor findScripts) runs the pack script and no update
     * script; the run mode (findScripts) runs the pack script and the pending script as the
     * server's user and moves the script into the completed folder.
     */
    @Test
    public void updateDatabaseRunsThePendingScripts() throws Exception {
        assertTrue("stand-in sqlplus", new File(oracleHome(), "bin/sqlplus").canExecute());
        ServerMgr mgr = ServerMgr.getInstance();
        // the test server reads no versions from jars: the database and the server are both 55.00.07
        VersionDto dbVersion = version("55", "0", "7");
        VersionDto serverVersion = version("55", "0", "7");
        String user = mgr.getDBUser();
        // Deleted so the first assertion sees only the lines of this call.
        report.delete();

        write("PACK_SCRIPT.sql", "-- package PACK_SCRIPT\n");
        DBTool tool = new OracleDBTool(null);
        tool.setDatabaseParameters(mgr.getProperties().getProperty("DBServerName", ""), String.valueOf(mgr.getProperties().getProperty("DBPortNumber")),
                mgr.getDBSid(), user, mgr.getDBPassword(), null, 0, mgr.getDBUpdateType());
        // With strongCheck and findScripts both false, this is the check-only mode.
        tool.updateDB(dbVersion, serverVersion, false, false);
        // Exactly one line: the pack script, run as the server's database user.
        assertEquals(Arrays.asList("sqlplus user=" + user + " would run: PACK_SCRIPT.sql"), reported());
        assertTrue("the update script waits", new File(sql, PENDING).exists());
        assertTrue(new File(sql, "completed/PACK_SCRIPT.sql").exists());

        // The first run moved PACK_SCRIPT.sql into completed, so it must be written again for the
        // second run.
        write("PACK_SCRIPT.sql", "-- package PACK_SCRIPT\n");
        report.delete();
        try {
            // findScripts is set, so the pending script runs after the pack script.
            tool.updateDB(dbVersion, serverVersion, false, true);
        } catch (JarNotFoundException e) {
            // after the run updateDB reads the versions again, which the test server has no jars for
        }
        assertEquals(Arrays.asList("sqlplus user=" + user + " would run: PACK_SCRIPT.sql",
                "sqlplus user=" + user + " would run: " + PENDING), reported());
        // The script is moved, not copied.
        assertFalse(new File(sql, PENDING).exists());
        assertTrue(new File(sql, "completed/" + PENDING).exists());
    }

    /**
     * A script whose sqlplus cannot be started (no sqlplus in the database home) is reported as
     * failed, with its log name, and stays in the scripts folder.
     */
    @Test
    public void scriptThatCannotBeStartedIsReportedAsFailed() throws Exception {
        ServerMgr mgr = ServerMgr.getInstance();
        String home = mgr.getProperties().getProperty("DatabaseHomeDir");
        String name = "Script_93.50.00.01.sql";
        File script = new File(sql, name);
        write(name, "update SQLSCRIPT set MODIFIEDDATE = sysdate where 1 = 0;\n");
        // This home has no bin/sqlplus, so the process cannot be started.
        mgr.getProperties().setProperty("DatabaseHomeDir", new File(sql, "no-oracle-home-9350").getPath());
        try {
            UpdateDBTool tool = new UpdateDBTool(mgr.getDBUser(), mgr.getDBPassword(), sql, mgr.getDBUpdateType());
            tool.executeScripts(null, Collections.singletonList(script), null, false);
            // Error code 1 marks the script whose start failed.
            assertEquals(1, tool.getCurrentErrorCode());
            assertTrue(tool.getCurrentLogName(), tool.getCurrentLogName().endsWith("Script_93.50.00.01.log"));
            assertTrue("the script waits", script.exists());
        } finally {
            // Restored even when an assertion fails, so the other test still finds sqlplus.
            mgr.getProperties().setProperty("DatabaseHomeDir", home);
            script.delete();
        }
    }
}
