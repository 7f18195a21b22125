package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigDecimal;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The credit of a returned garment (ScanProcesses.createUpdateWearerInventoryCredit, of the return
 * and rag scans): the returns of one wearer inventory on one day add up on the day's credit, which
 * the search by wearer inventory and return date finds; another wearer inventory gets its own credit.
 */
public class WearerInventoryCreditPerDayTest {

    @BeforeClass
    public static void startSession() throws Exception {
        TestServer.start();
        // The scan procedures run in a nested session of the server session, which endSession ends
        // after all tests.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void returnsOfOneDayAddUpOnOneCreditPerWearerInventory() throws Exception {
        ScanProcedures scan = Main.getBean(ScanProcedures.class);
        // Each call runs in a transaction of its own, so the second call has to find the credit
        // the first one committed.
        long first = TestServer.inTransaction(() -> scan.createUpdateWearerInventoryCredit(null, new WearerInventory(9900101L), false, 2, 0));
        long again = TestServer.inTransaction(() -> scan.createUpdateWearerInventoryCredit(null, new WearerInventory(9900101L), false, 3, 1));
        long other = TestServer.inTransaction(() -> scan.createUpdateWearerInventoryCredit(null, new WearerInventory(9900102L), false, 1, 0));

        assertEquals(first, again);
        assertNotEquals(first, other);
        // The expected 4 rests on the arguments of both calls for 9900101, so changing either call
        // changes this number.
        assertEquals(4, ((BigDecimal) TestServer.query("select QUANTITY from WEARERINVENTORYCREDIT where WEARERINVENTORYCREDIT_ID = ?", first)).intValue());
        // There is exactly one credit row for 9900101, so the second return updated the day's
        // credit instead of inserting another.
        assertEquals(1, ((Number) TestServer.query("select count(*) from WEARERINVENTORYCREDIT where WEARERINVENTORY_ID = ?", 9900101L)).intValue());
        assertEquals(9900102L, ((BigDecimal) TestServer.query("select WEARERINVENTORY_ID from WEARERINVENTORYCREDIT where WEARERINVENTORYCREDIT_ID = ?", other)).longValue());
    }
}
