package obvatia.bl.loadbalancer;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C1: the history row of a plant-process run names who ran it: a run started now keeps the user of
 * the process; a run on the timer is made by the user PROCESSSCHEDULER, else by the user PROCESS,
 * else by nobody (0), and the process takes that user over. Ids 9770401...
 */
public class TimerRunUserTest {

    private static final long PROCESS = 9770401L;
    private static final long PLANT_PROCESS = 9770401L;
    private static final long SCHEDULER_USER = 9770401L;
    /**
     * These users are made only when no user of that name exists yet; the class end deletes them
     * by id.
     */
    private static final long PROCESS_USER = 9770402L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'Timer user test process', 'TimerUserTest', 'N', 1, CURRENT_TIMESTAMP)", PROCESS);
        // Status 0 and user 1: the user that a run started now keeps.
        TestServer.update("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STATUS, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 1, ?, 20, 0, 'N', 1, CURRENT_TIMESTAMP)", PLANT_PROCESS, PROCESS);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() throws Exception {
        AppServer.endNestedSession();
        // Only the ids this class may have inserted go; users of these names left by other tests
        // stay.
        TestServer.update("delete from SYSTEMUSER where SYSTEMUSER_ID in (?, ?)", SCHEDULER_USER, PROCESS_USER);
    }

    private static void user(long id, String name) throws Exception {
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID,"
                + " LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, 'Process user', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                id, name, name, ABSEncryptionSHA256.hash(id, "pw-" + id));
    }

    /** Starts a run and answers the user its history row names (the process must name the same). */
    private static long runBy(boolean onTimer) throws Exception {
        PlantProcess plantProcess = mgr.loadPlantProcess(PLANT_PROCESS);
        PlantProcessHistory run = mgr.startPlantProcessHistory(plantProcess, onTimer);
        long user = ((Number) TestServer.query("select SYSTEMUSER_ID from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ?",
                run.getID())).longValue();
        // The plant process takes over the user its history row names.
        assertEquals(user, plantProcess.getSystemUserID());
        assertEquals(1, ((Number) TestServer.query("select STATUS from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ?",
                run.getID())).intValue());
        // The history row is removed again, so each call leaves no run behind.
        mgr.removePlantProcessHistory(run.getID());
        return user;
    }

    /** The id of the user of that name another test may have left, null when there is none. */
    private static Number existing(String name) throws Exception {
        // Case-blind match on the name; min picks one id when several users share it.
        return (Number) TestServer.query("select min(SYSTEMUSER_ID) from SYSTEMUSER where upper(USERNAME) = ?", name);
    }

    @Test
    public void timerRunIsMadeByTheSchedulerUserElseByTheProcessUser() throws Exception {
        // Must come first: the timer runs below make the process take over another user.
        assertEquals("a run started now keeps the user of the process", 1L, runBy(false));
        // Each branch ends by creating the user of the next level, so the assertion after it
        // checks that level: nobody, then PROCESS, then PROCESSSCHEDULER.
        if (existing("PROCESSSCHEDULER") == null) {
            if (existing("PROCESS") == null) {
                assertEquals("no scheduler user and no process user", 0L, runBy(true));
                user(PROCESS_USER, "PROCESS");
            }
            assertEquals(existing("PROCESS").longValue(), runBy(true));
            user(SCHEDULER_USER, "PROCESSSCHEDULER");
        }
        assertEquals(existing("PROCESSSCHEDULER").longValue(), runBy(true));
    }
}
