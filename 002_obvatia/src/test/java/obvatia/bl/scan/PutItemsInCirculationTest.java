package obvatia.bl.scan;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.scan.CleanUpScansTest.runOnce;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-12: putting unique items in circulation (PDUniqueItem.putItemsInCirculation through the
 * scheduler): an item assigned to a wearer that has been outscanned goes to status in circulation
 * (20) and keeps its former status; one not outscanned yet, or a ragged one, keeps its status.
 * Ids 9952x.
 */
public class PutItemsInCirculationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CleanUpScansTest.start();
        try (Connection con = TestServer.connection()) {
            item(con, 99521, "UI-30", "CURRENT_DATE - 1");
            // "null" goes into the SQL as a literal, leaving the item never outscanned.
            item(con, 99522, "UI-30", "null");
            item(con, 99523, "UI-40", "CURRENT_DATE - 1");
        }
    }

    private static void item(Connection con, long id, String status, String outscan) throws Exception {
        update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, STATUS_ID, LASTOUTSCANDATE) values (?, ?, 1, 0,"
                + " (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = ?), " + outscan + ")", id, "SCP" + id, status.substring(3));
    }

    private static String status(Connection con, long id) throws Exception {
        long statusId = number(con, "select STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", id);
        // The code is read as a number, so status code 20 comes back as "UI-20".
        return "UI-" + number(con, "select CODE from STATUS where STATUS_ID = ?", statusId);
    }

    @Test
    public void outscannedAssignedItemsGoInCirculation() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Plant process 99521 runs process 12 once.
            assertEquals(2, runOnce(con, 99521, 12, "Put items in circulation"));
            assertEquals("UI-20", status(con, 99521));
            // The former status kept is 30, the one the item had before going into circulation.
            assertEquals(number(con, "select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '30'"),
                    number(con, "select PREVSTATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 99521"));
            assertEquals("UI-30", status(con, 99522));
            assertEquals("UI-40", status(con, 99523));
        }
    }
}
