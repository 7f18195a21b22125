/*
 * Stores invoice lines for two customers directly in the database and checks the billed-quantity
 * queries of IPDInvoiceLine against them. The first test builds one header per customer, each with
 * a rent line, a replacement line and a weekly addition, all in the week of 2 to 8 March 2026. The
 * queries are then run in one transaction and must count only customer C's rows. The second test
 * checks which wearer inventories a loss line returns. Each test starts the test server itself.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.inTransaction;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.util.List;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.billing.IPDInvoiceLine;

import org.junit.Test;

/**
 * What the invoice generators ask of the invoice lines billed before, as they ask it: per customer, product, size
 * and finishing method (the rent minimum per week of the direct and periodical runs, the replacement and loss
 * replacement lines, the one image care line a week, the wash billed per wearer), and the wearer inventories a loss
 * line charges, which the finalization settles.
 */
public class InvoiceLineBilledQuantitiesTest {

    /**
     * Line ids are built as customer + 1 and customer + 2, so C's lines get 80411 and 80412, the
     * same numbers as P and S but in other tables.
     */
    private static final long C = 80410, P = 80411, S = 80412, F = 80413, OTHER = 80420;

    @Test
    public void billedQuantitiesAreThoseOfTheCustomersProductSizeAndFinishing() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) values (80401, 'BQ rent', 1)");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) values (80407, 'BQ replace', 7)");
            // Both customers get the same rows, but OTHER's quantities are 9, so rows leaking in
            // from the other customer would change every expected sum.
            for (long customer : new long[] {C, OTHER}) {
                update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, INVOICEDATE, STARTDATE, ENDDATE) "
                        + "values (?, ?, ?, DATE '2026-03-04', DATE '2026-03-02', DATE '2026-03-08')", customer, customer, customer);
                line(con, customer + 1, customer, 80401, 0, customer == C ? 5 : 9);
                line(con, customer + 2, customer, 80407, 1, customer == C ? 2 : 9);
                // Week 10 of 2026 holds the rent quantity, which the yearly query returns as the
                // map {10=5}.
                update(con, "insert into INVOICELINEADDITION (INVOICELINE_ID, SEQUENCENUMBER, WEEK, YEAR, QUANTITY) values (?, 1, 10, 2026, ?)",
                        customer + 1, customer == C ? 5 : 9);
            }
        }
        IPDInvoiceLine pd = Main.getBean(IPDInvoiceLine.class);
        // 2026-03-02 is a Monday and 2026-03-08 the following Sunday, the same period as the
        // headers' start and end dates.
        Date monday = Date.valueOf("2026-03-02");
        Date sunday = Date.valueOf("2026-03-08");
        inTransaction(() -> {
            assertEquals(5, pd.getBilledAmountRentGenerated(C, P, S, F, monday, sunday, true));
            assertEquals(Map.of(10, 5), pd.getBilledAmountRentGenerated(C, P, S, F, 2026));
            assertEquals(2, pd.getBilledAmountReplacementGenerated(C, P, S, F, 1, monday, sunday, false));
            // Subtype 0 matches no replacement line, because the replacement line was stored with
            // subtype 1.
            assertEquals(0, pd.getBilledAmountReplacementGenerated(C, P, S, F, 0, monday, sunday, false));
            assertTrue(pd.isPlpcAlreadyInvoicedForImageCareInSameWeek(monday, sunday, C, P, S, F));
            assertFalse(pd.isPlpcAlreadyInvoicedForImageCareInSameWeek(monday, sunday, C, P, S, F + 1));
            assertEquals(sunday, pd.getLastInvoicedBillingDateForPLPC(C, P, S, F));
            // 7 is C's rent delivered quantity 5 plus its replacement delivered quantity 2; line()
            // stores the delivered quantity equal to the billed quantity.
            assertEquals(7, pd.sumOfDeliveredQtysForGarmentWash(C, P, S, F, Date.valueOf("2026-03-04"), false));
            return null;
        });
    }

    /** The loss settlement of the finalization gets the wearer inventories a loss line charges: the wearer's, of the line's product. */
    @Test
    public void lossLineNamesTheWearerInventoriesOfItsWearerAndProduct() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            String insert = "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, ?, ?)";
            // 80431 matches employment 80430 with product P, size S and finishing F; 80432 differs
            // only in size and 80433 only in employment, and only 80431 is expected back.
            update(con, insert, 80431, 80430, P, S, F);
            update(con, insert, 80432, 80430, P, S + 1, F);
            update(con, insert, 80433, 80439, P, S, F);
        }
        IPDInvoiceLine pd = Main.getBean(IPDInvoiceLine.class);
        List<?> inventories = inTransaction(() -> pd.processLossInvoiceLine(C, P, S, F, 80430, Date.valueOf("2026-03-04"), 1, 0, 1, "17", 0, false, false, 80434));
        assertEquals(1, inventories.size());
        assertEquals(80431, ((WearerInventory) inventories.get(0)).getID());
    }

    /**
     * Writes every line as line number 1 with amount 0, and adds a product part for P, S and F
     * whose delivered quantity equals the billed quantity.
     */
    private static void line(Connection con, long id, long header, long type, long subType, double qty) throws Exception {
        update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, LINENUMBER, BILLEDQTY, AMOUNT) "
                + "values (?, ?, ?, ?, 1, ?, 0)", id, header, type, subType, qty);
        update(con, "insert into INVOICELINEPRODUCT (INVOICELINE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, DELIVEREDQTY) "
                + "values (?, ?, ?, ?, ?)", id, P, S, F, qty);
    }
}
