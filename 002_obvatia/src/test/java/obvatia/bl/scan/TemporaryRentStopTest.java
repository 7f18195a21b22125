/*
 * Checks the scheduled temporary rent stop process on two wearer inventories whose stops began 30
 * and 2 days ago. Both start with the fixed end date that marks a stop as open. The process is run
 * first without a grace period and then with a 14-day period in a plant-level system setting. The
 * finally block deletes the setting and rebuilds the settings list, so later tests see no grace
 * period.
 */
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
 * D-43: the temporary wearer-inventory rent stop process (PDUniqueItem.temporaryWearerInventoryRentStop
 * through the scheduler) ends the open temporary rent stops (end date 2099-12-31) that started
 * more than TEMPRENTSTOPGRACEPERIOD days ago; a stop inside the grace period stays open, and
 * without a grace period nothing ends. Ids 9955x.
 */
public class TemporaryRentStopTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Start-up is shared with CleanUpScansTest, whose runOnce helper also drives the process
        // here.
        CleanUpScansTest.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (99551, 99551, 'SCP rent stop', 1, 99551)");
            update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (99551, 99551, 99551)");
            update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (99551, 99551, 1)");
            // Start dates are SQL expressions relative to today, so the 30 and 2 day ages hold on
            // any run date.
            inventory(con, 99551, "CURRENT_DATE - 30");
            inventory(con, 99552, "CURRENT_DATE - 2");
        }
    }

    /**
     * The start expression is spliced into the SQL text and only the id is bound; both rows belong
     * to employment 99551.
     */
    private static void inventory(Connection con, long id, String start) throws Exception {
        update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, MAXINVENTORY, CIRCINVENTORY, TEMPRENTSTOPSTARTDATE, TEMPRENTSTOPENDDATE,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (?, 99551, 2, 2, " + start + ", DATE '2099-12-31', 1, CURRENT_TIMESTAMP)", id);
    }

    /**
     * Counts how many of the two stops still carry the open end date.
     */
    private static long openStops(Connection con) throws Exception {
        return number(con, "select count(*) from WEARERINVENTORY where WEARERINVENTORY_ID in (99551, 99552) and TEMPRENTSTOPENDDATE = DATE '2099-12-31'");
    }

    @Test
    public void openRentStopsPastTheGracePeriodEnd() throws Exception {
        try (Connection con = TestServer.connection()) {
            // no grace period setting: every stop stays open
            assertEquals(2, runOnce(con, 99551, 43, "Temporary rent stop"));
            assertEquals(2, openStops(con));
            // The merge on NAME and PLANT_ID inserts or replaces the 14-day value for plant 1.
            update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID)"
                    + " values ('TEMPRENTSTOPGRACEPERIOD', 1, 'General', '14', 'I', 'Y', 1, CURRENT_TIMESTAMP)");
            // The settings list is rebuilt so the process reads the new value and not the earlier
            // one.
            AppServer.getInstance().buildSystemSettingsList();
            assertEquals(2, runOnce(con, 99552, 43, "Temporary rent stop"));
            // 30 days is beyond 14, so stop 99551 ends today; 2 days is inside the period, so
            // 99552 stays open.
            assertEquals(1, number(con, "select count(*) from WEARERINVENTORY where WEARERINVENTORY_ID = 99551 and TEMPRENTSTOPENDDATE = CURRENT_DATE"));
            assertEquals(1, openStops(con));
        } finally {
            // The cleanup runs on a fresh connection even when an assertion failed.
            try (Connection con = TestServer.connection()) {
                update(con, "delete from SYSTEMSETTING where NAME = 'TEMPRENTSTOPGRACEPERIOD' and PLANT_ID = 1");
                AppServer.getInstance().buildSystemSettingsList();
            }
        }
    }
}
