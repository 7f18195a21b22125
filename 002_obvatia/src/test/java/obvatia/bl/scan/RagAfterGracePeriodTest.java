package obvatia.bl.scan;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-31: the plant process that rags the garments still out after the loss-charge grace period
 * (ScanProcedures.ragAfterGracePeriod, run by the scheduler): the non-unique garments of a wearer
 * inventory charged for loss are ragged with the lost-items reasons and the inventory's
 * circulating quantity drops to 0; an inventory charged after the cut-off date keeps its garments.
 * Ids 962xx.
 */
public class RagAfterGracePeriodTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // Merged on PROCESS_ID, so the row is written whether or not process 31 already
            // exists.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (31, 'Rag after grace period', 'RagAfterGracePeriod', 'Y', 1, CURRENT_TIMESTAMP)");
            // The reason and the rag reason both carry PROCESSLOSTITEMS 'Y', which makes them the
            // lost-items reasons the process rags with.
            TestServer.update(con, "insert into REASONCODE (REASONCODE_ID, CODE, CHARGERESIDUALVALUE, PROCESSLOSTITEMS) values (96201, 'SCNL', 'Y', 'Y')");
            TestServer.update(con, "insert into RAGREASON (RAGREASON_ID, CODE, FACTORYDESCRIPTION, CHARGERESIDUALVALUE, PROCESSLOSTITEMS) values (96201, 'SCNL', 'Lost', 'Y', 'Y')");
            // The customer below refers to this currency by CURRENCY_ID.
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (96201, 'SCG', 'Grace test', 2, 2, 0)");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (96201, 96201, 'Grace test customer', 96201, 1, 96201)");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (96201, 'SCNG', 'Y')");
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (96201, 'SCNL')");
            TestServer.update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (96201, 96201, 96201)");
            TestServer.update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (96201, 96201, 1)");
            // charged for loss long ago, and charged only in a month (inside any grace period)
            inventory(con, 96201, "DATE '2025-01-06'");
            inventory(con, 96202, "CURRENT_DATE + 30");
            // Two garments sit on the long-charged inventory and one on the later one. Inventory
            // 96202 still lists circulating 2, which the process must leave as it is.
            TestServer.update(con, "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE, CHARGEDFORLOSS) values (96201, 96201, 1, DATE '2024-10-01', 'Y')");
            TestServer.update(con, "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE, CHARGEDFORLOSS) values (96202, 96201, 2, DATE '2024-10-01', 'Y')");
            TestServer.update(con, "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE, CHARGEDFORLOSS) values (96203, 96202, 1, DATE '2024-10-01', 'Y')");
        }
    }

    private static void inventory(Connection con, long id, String lossChargeDate) throws Exception {
        TestServer.update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY, LOSSCHARGEDATE,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (?, 96201, 96201, 96201, 2, 2, " + lossChargeDate + ", 1, CURRENT_TIMESTAMP)", id);
    }

    @Test
    public void garmentsChargedForLossAreRaggedAfterTheGracePeriod() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Plant process 96201 of plant 1 runs process 31 once.
            runOnce(con, 96201);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 96201"));
            // The ragged garments are removed from the inventory, not just flagged.
            assertEquals(0, number(con, "select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = 96201"));
            assertEquals(0, number(con, "select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 96201"));
            // one out-of-circulation line for the ragged garments of the line, with the lost-items rag reason
            assertEquals(2, number(con, "select sum(QUANTITY) from OUTOFCIRCULATIONHISTORY where PRODUCT_LINK_ID = 96201 and RAGREASON_ID = 96201"
                    + " and WEAREREMPLOYMENT_LINK_ID = 96201 and CUSTOMER_LINK_ID = 96201"));
            // Charged 30 days ahead, inventory 96202 is inside the grace period and keeps its
            // garment and its count.
            assertEquals(1, number(con, "select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = 96202"));
            assertEquals(2, number(con, "select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 96202"));
        }
    }

    /** Stores the plant process of plant 1 and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Process 31 is the one merged into PROCESS at start.
        TestServer.runOnce(con, id, 1, 31);
    }

}
