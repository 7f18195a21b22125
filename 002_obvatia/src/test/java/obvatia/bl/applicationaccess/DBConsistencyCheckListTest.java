/*
 * Seeds three consistency checks (two active, one inactive), opens a nested server session and
 * asks the service for the list users choose from. The test checks that the list starts with the
 * fixed id-0 "All checks" entry and then offers only the active seeded checks, in ascending id
 * order. The rows have to exist before the list is read.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: the list of DB consistency checks to choose from starts with the fixed "All checks" entry
 * (id 0) and then holds the active checks by id; an inactive check is not offered. Ids 9020101...
 */
public class DBConsistencyCheckListTest {

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Inserted ahead of 9020101, so the ascending result shows the list is sorted by id and
        // does not follow insertion order.
        check(9020102L, "AU12 second check", "Y");
        check(9020101L, "AU12 first check", "Y");
        check(9020103L, "AU12 switched off", "N");
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void allChecksFirstThenTheActiveChecksInIdOrder() throws Exception {
        ArrayList<DTODBDatabaseConsistencyCheck> checks = TestServer.inTransaction(() -> service.getDBConsistencyCheck());
        assertEquals(0, checks.get(0).getID());
        assertEquals("All checks", checks.get(0).getDescription());
        List<String> mine = new ArrayList<>();
        for (DTODBDatabaseConsistencyCheck check : checks) {
            // Only this test's id range is kept, because the database may hold other checks.
            // 9020103 falls in the range, so its absence shows the inactive check is dropped.
            if (check.getID() >= 9020101L && check.getID() <= 9020199L) {
                mine.add(check.getID() + " " + check.getDescription());
            }
        }
        assertEquals(List.of("9020101 AU12 first check", "9020102 AU12 second check"), mine);
        // At least the fixed entry plus the two active seeded checks.
        assertTrue(checks.size() >= 3);
    }

    private static void check(long id, String description, String active) throws Exception {
        // Every seeded check gets the same statement and error message. Only id, description and
        // ACTIVE differ.
        update("insert into DBCONSISTENCYCHECK (DBCONSISTENCYCHECK_ID, DESCRIPTION, SQLSTATEMENT, ERRORMESSAGE, EXACTLYONEROW, ACTIVE) "
                + "values (?, ?, 'select 1 from DUAL where 1 = 0', 'AU12 error', 'N', ?)", id, description, active);
    }
}
