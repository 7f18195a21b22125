/*
 * startServer reuses CleanUpScansTest.start, then inserts flag 99561, a product with at most 40
 * washes, and four items of that product in business unit 1. Each test inserts its own
 * AUTOMATICFLAG row for event type 4 and plant 1 and runs process 13 through
 * CleanUpScansTest.runOnce with a fresh plant-process id. It then counts UNIQUEITEMFLAG rows and
 * deletes its automatic flag row in finally, so the other test starts without it.
 */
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
 * D-13: the auto-replacement flag process (PDUniqueItem.putAutoReplacementFlag through the
 * scheduler) puts the plant's automatic replacement flag (automatic flag type 4) on the items that
 * reached their product's maximum washes, once; younger items stay unflagged, and so do pool items and
 * items no longer in circulation. Ids 9956x.
 */
public class AutoReplacementFlagTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CleanUpScansTest.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (99561, 'SCP-REPL', 1, 'Y')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, MAXWASHES) values (99561, 'SCP-MW', 'Y', 40)");
            // items in circulation (status 1452); a pool item and a ragged item (status 1454) as worn out
            item(con, 99561, 0, 45, 1452);
            item(con, 99562, 0, 10, 1452);
            item(con, 99563, 1, 45, 1452);
            item(con, 99564, 0, 45, 1454);
        }
    }

    /**
     * Primary id is "SCP" + id, and every item uses product 99561, whose MAXWASHES sets the limit.
     */
    private static void item(Connection con, long id, int pool, int washes, long status) throws Exception {
        update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, WASHESTOTAL, STATUS_ID) values (?, ?, 1, ?, 99561, ?, ?)",
                id, "SCP" + id, pool, washes, status);
    }

    @Test
    public void wornOutItemsGetTheReplacementFlagOnce() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Each test uses its own AUTOMATICFLAG id, but both point to flag 99561.
            update(con, "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENTTYPE_ID, FLAG_ID, PLANT_ID) values (99561, 4, 99561, 1)");
            // Two runs with different process ids, each expected to return 2; item 99561 must
            // still have a single flag row afterwards.
            assertEquals(2, runOnce(con, 99561, 13, "Auto replacement flag"));
            assertEquals(2, runOnce(con, 99562, 13, "Auto replacement flag"));
            assertEquals(1, number(con, "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 99561 and FLAG_ID = 99561"));
            assertEquals(0, number(con, "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 99562"));
        } finally {
            try (Connection con = TestServer.connection()) {
                update(con, "delete from AUTOMATICFLAG where AUTOMATICFLAG_ID = 99561");
            }
        }
    }

    @Test
    public void poolAndRaggedItemsGetNoReplacementFlag() throws Exception {
        try (Connection con = TestServer.connection()) {
            update(con, "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENTTYPE_ID, FLAG_ID, PLANT_ID) values (99562, 4, 99561, 1)");
            assertEquals(2, runOnce(con, 99563, 13, "Auto replacement flag"));
            // One flag row on 99561 holds in either test order: this run adds it if it comes
            // first, otherwise the other test already did.
            assertEquals(1, number(con, "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 99561 and FLAG_ID = 99561"));
            assertEquals(0, number(con, "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID in (99563, 99564)"));
        } finally {
            try (Connection con = TestServer.connection()) {
                update(con, "delete from AUTOMATICFLAG where AUTOMATICFLAG_ID = 99562");
            }
        }
    }
}
