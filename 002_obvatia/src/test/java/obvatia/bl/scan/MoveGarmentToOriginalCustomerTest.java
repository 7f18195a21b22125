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
 * D-50: moving garments back to their original wearer (PDUniqueItemNonPool.moveGarmentToOriginalCustomer
 * through the scheduler): a garment moved to another wearer inventory line goes back to its original
 * line and employment once its move date is reached; one whose move ends later stays. The counts the
 * move changed go back with the garments. Ids 9953x.
 */
public class MoveGarmentToOriginalCustomerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Uses the server set-up of CleanUpScansTest, whose runOnce stores a plant process and
        // runs its scheduler task.
        CleanUpScansTest.start();
        try (Connection con = TestServer.connection()) {
            // A move date of yesterday has been reached. One a week ahead has not, so garment
            // 99532 must stay on the borrowing line.
            garment(con, 99531, "CURRENT_DATE - 1");
            garment(con, 99532, "CURRENT_DATE + 7");
        }
    }

    private static void garment(Connection con, long id, String movedDate) throws Exception {
        // POOLITEM 0 makes it a non-pool garment, which needs the UNIQUEITEMNONPOOL row below.
        update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (?, ?, 1, 0)", id, "SCP" + id);
        // The move date is put into the SQL as an expression, not bound as a parameter, so
        // CURRENT_DATE arithmetic works.
        update(con, "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, ORIGINALWEARERINVENTORY_ID,"
                + " ORIGINALWEAREREMPLOYMENT_ID, MOVEDDATE) values (?, 99539, 99539, 99530, 99530, " + movedDate + ")", id);
    }

    @Test
    public void garmentsGoBackToTheirOriginalWearerWhenTheMoveEnds() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Each test stores its plant process under its own id (99531, 99533), so the two runs
            // do not share a row.
            assertEquals(2, runOnce(con, 99531, 50, "Move garments back to original customer"));
            // Once the garment is back, its original columns and move date are cleared, so it no
            // longer counts as moved.
            assertEquals(1, number(con, "select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 99531 and WEARERINVENTORY_ID = 99530"
                    + " and WEAREREMPLOYMENT_ID = 99530 and ORIGINALWEARERINVENTORY_ID is null and MOVEDDATE is null"));
            assertEquals(1, number(con, "select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 99532 and WEARERINVENTORY_ID = 99539"
                    + " and ORIGINALWEARERINVENTORY_ID = 99530"));
        }
    }

    @Test
    public void theCountsOfBothLinesGoBackWithTheGarments() throws Exception {
        try (Connection con = TestServer.connection()) {
            // moving two garments and a free extra one took the original line from 4/4 to 1/1 (circulating/maximum),
            // the borrowing line from 1/1 to 3/3 and its free-of-charge pair from 0/0 to 1/1
            update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, CIRCINVENTORY, MAXINVENTORY, FREEOFCHARGEQTY, MAXFREEOFCHARGE) values (99533, 1, 1, 0, 0)");
            update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, CIRCINVENTORY, MAXINVENTORY, FREEOFCHARGEQTY, MAXFREEOFCHARGE) values (99534, 3, 3, 1, 1)");
            for (long id = 99533; id <= 99535; id++) {
                update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (?, ?, 1, 0)", id, "SCP" + id);
                update(con, "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, ORIGINALWEARERINVENTORY_ID,"
                        + " ORIGINALWEAREREMPLOYMENT_ID, MOVEDDATE, FREEEXTRAGARMENT) values (?, 99534, 99539, 99533, 99530, CURRENT_DATE, ?)", id, id == 99535 ? "Y" : "N");
            }
            assertEquals(2, runOnce(con, 99533, 50, "Move garments back to original customer"));
            assertEquals(3, number(con, "select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID between 99533 and 99535 and WEARERINVENTORY_ID = 99533"));
            assertEquals(1, number(con, "select count(*) from WEARERINVENTORY where WEARERINVENTORY_ID = 99533 and CIRCINVENTORY = 4 and MAXINVENTORY = 4"
                    + " and FREEOFCHARGEQTY = 0 and MAXFREEOFCHARGE = 0"));
            assertEquals(1, number(con, "select count(*) from WEARERINVENTORY where WEARERINVENTORY_ID = 99534 and CIRCINVENTORY = 1 and MAXINVENTORY = 1"
                    + " and FREEOFCHARGEQTY = 0 and MAXFREEOFCHARGE = 0"));
        }
    }
}
