/*
 * Runs process 86 once for a dedicated plant and checks which of five wearers are made inactive,
 * kept or deleted. The test creates the plant with its same-id business unit and sets both cleanup
 * day settings to 30 for that plant. It inserts wearers with chosen inactive dates and last-change
 * times, gives two of them employments and one of those an inventory, then rebuilds the settings
 * list and runs the process. plant and runOnce are public static so other tests can reuse them;
 * runOnce binds the plant process to the application server on the port TestServer.start returned.
 */
package obvatia.dal.garment;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import org.junit.Test;

/**
 * D-86: the plant process "clean up wearers" run by the scheduler makes unchanged active wearers
 * without inventory inactive and deletes long-inactive wearers without employments; ids 52000xx.
 */
public class ProcessCleanUpWearersTest {

    /**
     * A day in milliseconds, used to schedule the plant process a day ahead.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 5200000;

    @Test
    public void idleWearersAreInactivatedAndOldOnesDeleted() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            plant(con, PLANT, "P5BW");
            // Both thresholds are 30 days, stored as an integer setting ('I') for this plant only;
            // the merge replaces an earlier value for the same name and plant.
            for (String name : new String[] { "CLEANUPWEARERSINACTIVATEDAYS", "CLEANUPWEARERSDELETEDAYS" }) {
                update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                        + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values (?, ?, 'Garment', '30', 'I', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, PLANT);
            }
            // The default business unit is the PLANT id, which exists because plant() creates a
            // business unit with the plant's own id.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (5200000, 5200000, 'P5B wearer customer', ?)", PLANT);
            // 1: active, idle, nothing issued -> inactive; 2: active with garments issued -> kept;
            // 3: inactive for long, no employment -> deleted; 4: inactive for long with an employment -> kept;
            // 5: active without inventory but changed recently -> kept
            wearer(con, 5200001, "DATE '2099-12-31'", 100);
            // 5200001 and 5200002 are both active and unchanged for 100 days; only the inventory
            // added below tells them apart.
            wearer(con, 5200002, "DATE '2099-12-31'", 100);
            // 5200003 and 5200004 became inactive 100 days ago and last changed 100 days ago, past
            // the 30-day delete threshold.
            wearer(con, 5200003, "CURRENT_DATE - 100", 100);
            wearer(con, 5200004, "CURRENT_DATE - 100", 100);
            // Changed 1 day ago, inside the 30-day threshold, so it must stay active though it has
            // no inventory.
            wearer(con, 5200005, "DATE '2099-12-31'", 1);
            update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, TIMESTAMP) values (5200002, 5200002, CURRENT_TIMESTAMP - 100)");
            // CIRCINVENTORY 3 gives wearer 5200002 garments in circulation through its employment.
            update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, CIRCINVENTORY, FREEOFCHARGEQTY, TIMESTAMP) "
                    + "values (5200002, 5200002, 3, 0, CURRENT_TIMESTAMP - 100)");
            // 5200004 gets an employment without inventory; the employment alone must keep it from
            // being deleted.
            update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, TIMESTAMP) values (5200004, 5200004, CURRENT_TIMESTAMP - 100)");
            update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (86, 'Clean up wearers', 'CleanUpWearers', 'Y', 1, CURRENT_TIMESTAMP)");
            // Rebuilt after both settings are stored and before the run, so the server's list
            // includes the 30-day values.
            AppServer.getInstance().buildSystemSettingsList();

            runOnce(con, 5200086, PLANT, 86, port);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5200086"));
            // Inactivation must set DATEINACTIVE to the run date.
            assertEquals(1, number(con, "select count(*) from WEARER where WEARER_ID = 5200001 and DATEINACTIVE = CURRENT_DATE"));
            // Year 2099 shows the far-future inactive date was left unchanged.
            assertEquals(2099, number(con, "select extract(year from DATEINACTIVE) from WEARER where WEARER_ID = 5200002"));
            assertEquals(0, number(con, "select count(*) from WEARER where WEARER_ID = 5200003"));
            assertEquals(1, number(con, "select count(*) from WEARER where WEARER_ID = 5200004"));
            assertEquals(2099, number(con, "select extract(year from DATEINACTIVE) from WEARER where WEARER_ID = 5200005"));
        }
    }

    /**
     * dateInactive is spliced in as an SQL expression, not bound as a parameter, so callers pass
     * literals like DATE '2099-12-31' or CURRENT_DATE - 100. daysUnchanged is subtracted from
     * CURRENT_TIMESTAMP to date the last change. The wearer number is the id minus 5200000, so 1
     * to 5.
     */
    private static void wearer(Connection con, long id, String dateInactive, int daysUnchanged) throws Exception {
        update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 5200000, ?, 'P5B wearer', DATE '2020-01-01', " + dateInactive + ", 1, CURRENT_TIMESTAMP - " + daysUnchanged + ")", id, id - 5200000);
    }

    /** A plant of the P5B tests with one business unit of the same id and code. */
    public static void plant(Connection con, long id, String code) throws Exception {
        // The plant is active, uses language 1, is not a subcontractor and has a time zone
        // difference of 0.
        update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 'P5B test plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", id, code);
        update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'P5B test unit', ?)", id, code, id);
    }

    /** Stores a plant process of the plant and runs its scheduler task once, at once (also used by other P5B tests). */
    public static void runOnce(Connection con, long id, long plant, int processId, int port) throws Exception {
        // Start and scheduled times lie a day ahead; the task is run directly below instead.
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + DAY);
        // APPLICATIONSERVER_ID comes from a subquery on the given port, so the caller passes the
        // port rather than the server id.
        update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, ?, 20, ?, ?, 0, 'Y', "
                + "(select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?), 1, CURRENT_TIMESTAMP)", id, plant, processId, tomorrow, tomorrow, port);
        PlantProcess plantProcess = null;
        // Finds the stored plant process by id; the last match wins, and with none plantProcess
        // stays null.
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            // Calling run directly executes the task on the current thread, so the caller's checks
            // follow the finished run.
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            // Deactivated in finally, so the row is left inactive whether or not the run throws.
            update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
    }


}
