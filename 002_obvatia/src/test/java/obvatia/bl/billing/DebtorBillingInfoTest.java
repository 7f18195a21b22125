package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: the billing info of a debtor decides which open items count for it (its pay-by type takes
 * in the items of the customers it pays for), and the adjustment reason of an invoice is found by
 * its code, with its description.
 */
public class DebtorBillingInfoTest {

    private static BillingService billingService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        billingService = Main.getBean(BillingService.class);
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9601, 'TDB', 'Debtor test', 2, 2, 0)");
        for (long id = 9611; id <= 9613; id++) {
            // Each customer's number equals its id. All three use currency 9601.
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID) values (" + id + ", " + id + ", 'Debtor test " + id + "', 9601)");
            TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (" + id + ", " + id + ")");
        }
        // 9611 pays for 9612 (pay-by type 1); 9613 has no billing info
        TestServer.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYBYCUSTOMER) values (9611, 1)");
        // 9612 is paid by 9611. Its own row has no pay-by type, so it does not take in anyone
        // else's items.
        TestServer.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYBYCUSTOMER_LINK_ID) values (9612, 9611)");
        // 9611 owns 100, 9612 owns an uninvoiced 40, and 9613 owns an invoiced 60.
        openItem(9621, 9611, 100, false);
        openItem(9622, 9612, 40, false);
        openItem(9623, 9613, 60, true);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** An open item of today billed to the customer, with an invoice due in 10 days or without invoice. */
    private static void openItem(long id, long customerId, double amount, boolean invoiced) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                        + "ARTRANSACTIONDATE, DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, TOTALAPPLIEDAMOUNT, INVOICEHEADER_ID, "
                        + "PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN) values (?, 1, ?, CURRENT_DATE, 'D', 1, 9601, ?, 0, ?, 1, ?, 'Y')")) {
            ps.setLong(1, id);
            ps.setLong(2, customerId);
            ps.setDouble(3, amount);
            // Only an invoiced item points at an invoice header, which reuses the item's own id.
            // Other items get SQL NULL.
            ps.setObject(4, invoiced ? Long.valueOf(id) : null);
            ps.setLong(5, id);
            ps.executeUpdate();
        }
        if (invoiced) {
            // A due date 10 days ahead keeps the invoiced item in the current bucket, not in the
            // 30, 60 or 90+ days buckets.
            TestServer.update("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTTERMSDUEDATE) values (" + id + ", CURRENT_DATE + 10)");
        }
    }

    /** Current, 30, 60 and 90+ days amounts of the debtor, in a session of business unit 1 (the statement run). */
    private static List<?> amounts(long debtorId) throws Exception {
        // The session carries business unit 1, the unit the open items were booked in. It is
        // nested so that the server session comes back afterwards.
        obvatia.bl.session.Session session = AppServer.getInstance().createDummySession(new obvatia.bl.plant.Plant(1L));
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(1L);
        bu.setPlant(new obvatia.bl.plant.Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            return BillingServiceTest.inTransaction().run(() -> billingService.getFinancialAmounts(debtorId));
        } finally {
            // Ending the session in finally restores the outer session even when the lookup
            // throws, so later calls do not run in the dummy session.
            AppServer.endNestedSession();
        }
    }

    @Test
    public void payByDebtorCountsTheItemsOfTheCustomersItPaysFor() throws Exception {
        // 9611 (pay-by type 1) takes in the item of 9612, which it pays for
        assertEquals(Arrays.asList(140.0, 0.0, 0.0, 0.0), amounts(9611));
        // without billing info only the debtor's own (invoiced) items count
        assertEquals(Arrays.asList(60.0, 0.0, 0.0, 0.0), amounts(9613));
        // 9612 itself (no pay-by type) only has its own item
        assertEquals(Arrays.asList(40.0, 0.0, 0.0, 0.0), amounts(9612));
    }

    @Test
    public void adjustmentReasonIsFoundByItsCode() throws Exception {
        // Affect next invoice is not set here and reads back as false.
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, INVOICEADJUSTMENT, AFFECTCURRENTINVOICE, ACTIVE) values (9631, 'TADJ1', 1, 'Y', 'Y')");
        // The description is stored in the server session's current language, which is the one
        // getDescription returns.
        TestServer.update("insert into REASONCODE_DESC (REASONCODE_ID, LANGUAGE_ID, DESCRIPTION) values (9631, "
                + AppServer.getInstance().getServerSession().getCurrentLanguage().getID() + ", 'Damaged on delivery')");
        ReasonCode reason = BillingServiceTest.inTransaction().run(() -> billingService.getAdjustmentReason("TADJ1"));
        assertEquals(9631, reason.getID());
        assertEquals(Arrays.asList("TADJ1", 1, true, false, "Damaged on delivery"), Arrays.asList(reason.getCode(), reason.getInvoiceAdjustment(),
                reason.isAffectCurrentInvoice(), reason.isAffectNextInvoice(), reason.getDescription()));

        // a blank code has no reason; an unknown code is an error
        assertNull(billingService.getAdjustmentReason(" "));
        try {
            BillingServiceTest.inTransaction().run(() -> billingService.getAdjustmentReason("TADJX"));
            fail("an unknown reason code was accepted");
        } catch (Exception e) {
            // The whole message text is compared, including the space before "!".
            assertEquals("Reason code TADJX not found !", e.getMessage());
        }
    }
}
