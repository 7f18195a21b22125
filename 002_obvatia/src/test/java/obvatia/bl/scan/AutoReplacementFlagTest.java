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
 * reached their product's maximum washes, once; younger items stay unflagged. Ids 9956x.
 */
public class AutoReplacementFlagTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CleanUpScansTest.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (99561, 'SCP-REPL', 1, 'Y')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, MAXWASHES) values (99561, 'SCP-MW', 'Y', 40)");
            update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, WASHESTOTAL) values (99561, 'SCP99561', 1, 0, 99561, 45)");
            update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, WASHESTOTAL) values (99562, 'SCP99562', 1, 0, 99561, 10)");
        }
    }

    @Test
    public void wornOutItemsGetTheReplacementFlagOnce() throws Exception {
        try (Connection con = TestServer.connection()) {
            update(con, "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENTTYPE_ID, FLAG_ID, PLANT_ID) values (99561, 4, 99561, 1)");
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
}
