package obvatia.bl.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.TimerTask;

import obvatia.bl.TestServer;
import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ServerShutDownException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C2: the timer tasks AppServer.startTimers schedules, each run on a thread of its own as the
 * daemon Timer runs it: the cache refresh stamps the server's record and reloads the system
 * settings, so a setting changed in the database reaches the server without a restart; the daily
 * clean-up removes the report parameters of old report runs; the shutdown-time task reads the
 * planned shutdown of the server, after which logins are refused; the logging-settings task applies
 * the database logging settings.
 */
public class ServerTimerTasksTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void cacheRefreshTaskPicksUpChangedSettingsAndStampsTheServer() throws Exception {
        AppServer appServer = AppServer.getInstance();
        long serverId = appServer.getRegisteredDBObject().getID();
        try (Connection con = TestServer.connection()) {
            con.createStatement().executeUpdate("insert into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, "
                    + "DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values ('SESSCACHETEST', 1, 'General', '7', 'I', "
                    + "'0', 'Y', 'N', 'Cache refresh test', 'Y', 1, CURRENT_TIMESTAMP)");
            // The stamp is set back to 2000, so a stamp after 2020 below can only come from the
            // refresh.
            con.createStatement().executeUpdate("update APPLICATIONSERVER set TIMESTAMP = TIMESTAMP '2000-01-01 00:00:00' where APPLICATIONSERVER_ID = " + serverId);
        }
        // the cache still holds the settings read at the start
        assertEquals(-1, appServer.getIntSettingValue(new Plant(1L), "SESSCACHETEST"));

        // the task refreshes at most once in 5 minutes: its last refresh is made to lie further back
        TimerTask task = timerTask("timerUpdateServerCache");
        // The field is read by reflection, so this name must match the private field of the task.
        Field last = task.getClass().getDeclaredField("lastUseTimeMillis");
        last.setAccessible(true);
        last.setLong(task, 0L);
        runOnTimerThread(task);
        // the whole refresh (UI, caches, schedule, licence check) ended without error: only then
        // does the task note the time of its last refresh
        assertTrue("the refresh failed", last.getLong(task) > 0);

        assertEquals(7, appServer.getIntSettingValue(new Plant(1L), "SESSCACHETEST"));
        // the settings of the start are still there (the list is rebuilt, not emptied)
        assertEquals(1, appServer.getIntSettingValue(new Plant(1L), "LOGDESTINATION"));
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select TIMESTAMP from APPLICATIONSERVER where APPLICATIONSERVER_ID = ?")) {
            ps.setLong(1, serverId);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertTrue(rs.getTimestamp(1).after(Timestamp.valueOf("2020-01-01 00:00:00")));
            }
        }
    }

    @Test
    public void dailyCleanUpRemovesTheParametersOfOldReportRuns() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The clean-up limit lies between 1 hour and 2 days, so one row is stamped on each
            // side of it.
            con.createStatement().executeUpdate("insert into REPORTPARAM (REPORTPARAM_ID, COPYNUMBER, STRING_VALUE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (91321, 1, 'old run', 1, CURRENT_TIMESTAMP - INTERVAL '2' DAY)");
            con.createStatement().executeUpdate("insert into REPORTPARAM (REPORTPARAM_ID, COPYNUMBER, STRING_VALUE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (91322, 1, 'recent run', 1, CURRENT_TIMESTAMP - INTERVAL '1' HOUR)");
        }
        runTimerTask("timerCleanUpReportParam");
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select REPORTPARAM_ID from REPORTPARAM where REPORTPARAM_ID in (91321, 91322)")) {
            assertTrue(rs.next());
            assertEquals(91322L, rs.getLong(1));
            assertTrue("only the old run is removed", !rs.next());
        }
    }

    @Test
    public void plannedShutdownIsReadByItsTaskAndRefusesLoginsOnceReached() throws Exception {
        AppServer appServer = AppServer.getInstance();
        long serverId = appServer.getRegisteredDBObject().getID();
        // The shutdown time is a minute in the past, so it has already been reached when the login
        // is tried.
        Timestamp shutDown = new Timestamp(System.currentTimeMillis() - 60000L);
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into APPSERVERCLUSTERCONTENT (APPSERVERCLUSTER_ID, CLUSTERTYPE, "
                        + "APPLICATIONSERVER_ID, ACTUALSTATUS, SHUTDOWNTIME, SYSTEMUSER_ID, TIMESTAMP) values (91331, 1, ?, 0, ?, 1, CURRENT_TIMESTAMP)")) {
            ps.setLong(1, serverId);
            ps.setTimestamp(2, shutDown);
            ps.executeUpdate();
        }
        try {
            runTimerTask("timerUpdateServerShutDownTime");
            Field field = AppServer.class.getDeclaredField("serverShutDownTime");
            field.setAccessible(true);
            assertEquals(shutDown, field.get(appServer));
            try {
                // The station and password are not valid, yet ServerShutDownException is expected,
                // so the shutdown check comes before the user checks.
                appServer.login("SERVER", "any", false, "NOSUCHSTATION", "127.0.0.1", 0, null, false);
                fail("login accepted after the planned shutdown");
            } catch (ServerShutDownException expected) {
                // the server is going down
            }
        } finally {
            try (Connection con = TestServer.connection()) {
                con.createStatement().executeUpdate("delete from APPSERVERCLUSTERCONTENT where APPSERVERCLUSTER_ID = 91331");
            }
        }
    }

    @Test
    public void loggingSettingsTaskAppliesTheDatabaseLoggingSettings() throws Exception {
        DatabaseLogging databaseLogging = Main.getBean(DatabaseLogging.class);
        try {
            setRepServerStackTraceLogging("Y");
            runTimerTask("timerUpdateDatabaseLoggingInfo");
            assertTrue(databaseLogging.getDatabaseSettingsLoggingInfo().isLogStackTraceRepServer());
        } finally {
            setRepServerStackTraceLogging("N");
            runTimerTask("timerUpdateDatabaseLoggingInfo");
        }
        assertFalse(databaseLogging.getDatabaseSettingsLoggingInfo().isLogStackTraceRepServer());
    }

    private static void setRepServerStackTraceLogging(String yn) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("update DATABASESETTINGS set LOGSTACKTRACEREPSERV = ?")) {
            ps.setString(1, yn);
            ps.executeUpdate();
        }
    }

    /** Runs the scheduled task of the AppServer field on a thread of its own and waits for it. */
    private static TimerTask runTimerTask(String fieldName) throws Exception {
        TimerTask task = timerTask(fieldName);
        runOnTimerThread(task);
        return task;
    }

    private static TimerTask timerTask(String fieldName) throws Exception {
        Field field = AppServer.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        TimerTask task = (TimerTask) field.get(AppServer.getInstance());
        assertNotNull("startTimers schedules " + fieldName, task);
        return task;
    }

    /** The daemon Timer runs its tasks on a thread of its own, without a session bound to it. */
    private static void runOnTimerThread(TimerTask task) throws Exception {
        Thread timerThread = new Thread(task, "test-timer");
        timerThread.start();
        // The join returns after 60 s even if the task is still running; the assertions then read
        // whatever state the task has reached.
        timerThread.join(60000L);
    }
}
