package obvatia.bl.customer;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: the copy of a customer's product list (PRODUCTLISTPERCUSTOMER rows) to the customers of a
 * number range, as the copy dialog runs it through the contract manager (remote bridge, logged-in
 * session): in copy mode the destination must have the product group, in create mode it gets it.
 * Each copied row starts on the destination customer's active date. Ids and numbers 73000xx.
 */
public class ProductListPerCustomerAdditionalTest {

    /**
     * The createOrCopy values the copy call takes. In copy mode a destination without the product
     * group is skipped; in create mode it gets the group.
     */
    private static final int CREATE = 1;
    private static final int COPY = 2;

    /**
     * A remote bridge bound to a logged-in session, so every copy runs as the copy dialog runs it.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IContractMgr.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (7300001, 'C73')");
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (7300001, 'AC73')");
            update(con, "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (7300001, 'PG73', 7300001)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE, PRODUCTGROUP_ID) values (7300001, 'P73SHEET', 1, 7300001)");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7300001, 'S73')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (7300001, 'F73')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (7300002, 'F73B')");
            // all rows are inserted before any copy, so the ids the copies take come after them
            // the copy: one destination with the product group, one without
            customer(con, 7300001, null);
            // 7300002 has the group and gets the row. 7300003 has no group link, so in copy mode
            // it ends with no rows.
            customer(con, 7300002, "Y");
            customer(con, 7300003, null);
            row(con, 7300001, 7300001, 7300001);
            // the skip rules: the same row, the row under another finishing method, an inactive group
            customer(con, 7300011, null);
            // 7300012 already has the same row and is skipped.
            customer(con, 7300012, "Y");
            // 7300013 has the product under F73B. It still gets the F73 row, with a warning.
            customer(con, 7300013, "Y");
            // 7300014 has the group inactive ('N'), so the run skips it. With 7300012 that makes 2
            // skipped.
            customer(con, 7300014, "N");
            row(con, 7300011, 7300011, 7300001);
            row(con, 7300012, 7300012, 7300001);
            row(con, 7300013, 7300013, 7300002);
            // the prices: a price list of own wash prices at the source and at one destination
            customer(con, 7300021, null);
            customer(con, 7300022, "Y");
            customer(con, 7300023, "Y");
            // Price lists of price type 1 for the source 7300021 and for 7300022 only. 7300023 has
            // none, so with prices on it is skipped as "Missing price list 1".
            for (long id = 7300021; id <= 7300022; id++) {
                update(con, "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                        + "values (?, ?, 1, 1, DATE '2020-01-01', DATE '2999-12-31')", id, id);
            }
            row(con, 7300021, 7300021, 7300001);
            // create mode: a destination without the group, invoiced monthly by its unit
            customer(con, 7300031, null);
            customer(con, 7300032, null);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (7300001, 4)");
            // The activity that create mode adds must take its invoice unit from
            // DEFAULTINVOICEBUSINESSUNIT_ID. The test checks it against
            // ExportDeliveryNoteToCSVTest.BU.
            update(con, "update CUSTOMER set INVOICEFREQUENCY_ID = 7300001, DEFAULTINVOICEBUSINESSUNIT_ID = ? where CUSTOMER_ID = 7300032", ExportDeliveryNoteToCSVTest.BU);
            row(con, 7300031, 7300031, 7300001);
            // delivery schemes: the source row's weekly scheme, the destination has another weekly one
            customer(con, 7300041, null);
            customer(con, 7300042, "Y");
            // DS73A (frequency 1) goes on the source row. The destination holds DS73B (frequency
            // 2) on day 1 and DS73C (frequency 1) on day 2. Only DS73C has the same frequency, so
            // it is the replacement.
            update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (7300001, 'DS73A', 1)");
            update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (7300002, 'DS73B', 2)");
            update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (7300003, 'DS73C', 1)");
            update(con, "insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (7300042, 1, 7300002, 'Y')");
            update(con, "insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (7300042, 2, 7300003, 'Y')");
            // the destination's delivery days: days 1 and 2 for non-garments, day 3 for garments
            update(con, "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (7300042, 1, 1, 'D')");
            update(con, "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (7300042, 2, 1, 'B')");
            update(con, "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (7300042, 3, 2, 'D')");
            row(con, 7300041, 7300041, 7300001);
            // row() sets no scheme, so the source row's scheme is set here.
            update(con, "update PRODUCTLISTPERCUSTOMER set DEEDELIVERYSCHEME_ID = 7300001 where PRODUCTLISTPERCUSTOMER_ID = 7300041");
            // The source row's wash price starts on 2020-01-01. The copy must start it on the
            // destination's active date instead.
            update(con, "insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE) "
                    + "values (7300021, 7300021, 1, 2.5, DATE '2020-01-01')");
        }
    }

    /** A customer (number = id, active from 2026-02-01) and its link to group PG73 (active Y/N, none when null). */
    private static void customer(Connection con, long id, String groupActive) throws Exception {
        // Each customer is its own master account. DATEACTIVE 2026-02-01 is the date every copied
        // row must start on.
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, CURRENCY_ID, DATEACTIVE, DEFAULTBUSINESSUNIT_ID) "
                + "values (?, ?, ?, ?, 7300001, DATE '2026-02-01', ?)", id, id, "Customer " + id, id, ExportDeliveryNoteToCSVTest.BU);
        if (groupActive != null) {
            update(con, "insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE) values (?, 7300001, ?)", id, groupActive);
        }
    }

    /** An open row of P73SHEET size S73 for the customer under the finishing method. */
    private static void row(Connection con, long id, long customer, long finishingMethod) throws Exception {
        // The row is open from 2020-01-01 to 2999-12-31, so it counts as current on any date the
        // run uses.
        update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (?, ?, 7300001, 7300001, ?, DATE '2020-01-01', DATE '2999-12-31')", id, customer, finishingMethod);
    }

    /** Copies the non-garment rows of all groups and products of the customer to the customers numbered min..max. */
    private static String copy(String job, long from, long min, long max, boolean prices, boolean commit) throws Exception {
        return copy(job, from, min, max, COPY, prices, commit);
    }

    private static String copy(String job, long from, long min, long max, int createOrCopy, boolean prices, boolean commit) throws Exception {
        // from is the source customer and min..max the destination number range. createOrCopy,
        // prices and commit come last; commit false is a test run that only reports.
        mgr.copyProductListPerCustomer(new CallbackObject(job), from, -1, true, true, null, null, true, false, false, false, false,
                min, max, false, -1, false, -1, false, -1, createOrCopy, prices, commit);
        // The log is read back by job name, and every call here passes a distinct one. Lines are
        // joined with "\n", so assertions can match messages that span lines.
        return String.join("\n", CallbackManager.getInstance().getCallbackObjectUpdate(job, 0, false).getMessages(0));
    }

    private static long rows(long customer) throws Exception {
        try (Connection con = TestServer.connection()) {
            return number(con, "select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?", customer);
        }
    }

    @Test
    public void rowsAreCopiedToCustomersWithTheProductGroup() throws Exception {
        String log = copy("plpc73-copy", 7300001, 7300002, 7300003, false, true);
        assertTrue(log, log.contains("P73SHEET     S73       F73        Product group PG73 Product group"));
        assertTrue(log, log.contains("Total number rows successfully copied: 1"));
        try (Connection con = TestServer.connection()) {
            // DATEACTIVE is the destination's 2026-02-01, not the source row's 2020-01-01.
            assertEquals(1, number(con, "select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 7300002 "
                    + "and PRODUCT_ID = 7300001 and SIZEDEFINITION_ID = 7300001 and FINISHINGMETHOD_ID = 7300001 and DATEACTIVE = DATE '2026-02-01'"));
            assertEquals(0, rows(7300003));
        }
    }

    /**
     * A test run only reports; the final run skips a destination with the same row and one whose
     * product group is inactive, and copies to one that has the product under another finishing
     * method with a warning.
     */
    @Test
    public void testRunWritesNothingAndExistingRowsOrInactiveGroupsAreSkipped() throws Exception {
        // Test run over 7300012..7300014. It reports 2 skipped but copies 0, so 7300013 keeps its
        // single F73B row.
        String log = copy("plpc73-test", 7300011, 7300012, 7300014, false, false);
        assertTrue(log, log.contains("TEST RUN"));
        assertTrue(log, log.contains("Total number rows successfully copied: 0\nTotal number rows skipped: 2"));
        assertEquals(1, rows(7300013));

        // The same range committed: 7300013 now gets the F73 row and has 2.
        log = copy("plpc73-final", 7300011, 7300012, 7300014, false, true);
        assertTrue(log, log.contains("P73SHEET     S73       F73        Product already defined"));
        assertTrue(log, log.contains("Product already defined FM"));
        // Each further message of a row goes on its own line, indented 47 spaces.
        assertTrue(log, log.contains("Product group PG73 Product group\n                                               inactive"));
        assertTrue(log, log.contains("Total number rows successfully copied: 1\nTotal number rows skipped: 2"));
        assertEquals(1, rows(7300012));
        assertEquals(2, rows(7300013));
        assertEquals(0, rows(7300014));
    }

    /**
     * With customer specific prices a destination without a price list of own prices of the
     * source's price type is skipped; the other gets the source row's wash price, starting on its
     * active date.
     */
    @Test
    public void customerSpecificPricesNeedThePriceListAndAreCopied() throws Exception {
        String log = copy("plpc73-prices", 7300021, 7300022, 7300023, true, true);
        assertTrue(log, log.contains("Missing price list 1"));
        assertEquals(0, rows(7300023));
        try (Connection con = TestServer.connection()) {
            // 7300022 had no row before the copy, so exactly one row is found.
            long newRow = number(con, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 7300022");
            assertEquals(1, number(con, "select count(*) from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and PRICE = 2.5 "
                    + "and STARTDATE = DATE '2026-02-01'", newRow));
        }
    }

    /**
     * In create mode a destination without the product group gets the group and a customer
     * activity of the group's activity (invoiced by its invoice unit), then the row.
     */
    @Test
    public void createModeAddsTheGroupAndTheActivity() throws Exception {
        String log = copy("plpc73-create", 7300031, 7300032, 7300032, CREATE, false, true);
        // Both additions are reported for the one row: the activity first, then the group on an
        // indented line.
        assertTrue(log, log.contains("P73SHEET     S73       F73        Activity Added\n" + String.format("%47s", "") + "Product group Added"));
        assertEquals(1, rows(7300032));
        try (Connection con = TestServer.connection()) {
            assertEquals(1, number(con, "select count(*) from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = 7300032 and PRODUCTGROUP_ID = 7300001 and ACTIVE = 'Y'"));
            assertEquals(ExportDeliveryNoteToCSVTest.BU, number(con, "select INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = 7300032 and ACTIVITY_ID = 7300001"));
        }
    }

    /**
     * A delivery scheme the destination lacks is replaced by the destination's scheme of the same
     * frequency; with US delivery days the row gets the destination's days of the product's type of
     * merchandise that the scheme delivers on.
     */
    @Test
    public void deliverySchemeOfTheSameFrequencyReplacesOneTheDestinationLacks() throws Exception {
        String log;
        // US delivery days are on only for this call. The finally resets the setting so it does
        // not leak into other tests.
        ExportDeliveryNoteToCSVTest.plantSetting("DELIVERYDAYS_US", "Y", "B");
        try {
            log = copy("plpc73-scheme", 7300041, 7300042, 7300042, false, true);
        } finally {
            ExportDeliveryNoteToCSVTest.plantSetting("DELIVERYDAYS_US", "N", "B");
        }
        assertTrue(log, log.contains("P73SHEET     S73       F73        Delivery scheme DS73A Changed to DS73C"));
        try (Connection con = TestServer.connection()) {
            // Looking the row up by DS73C also proves the scheme was replaced.
            long newRow = number(con, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 7300042 and DEEDELIVERYSCHEME_ID = 7300003");
            // Day 1 is under DS73B and day 3 is for garments (type 2), so only day 2 is copied,
            // with its type 'B'.
            assertEquals(1, number(con, "select count(*) from PRODUCTDELIVERYDAY where PRODUCTLISTPERCUSTOMER_ID = ?", newRow));
            assertEquals(1, number(con, "select count(*) from PRODUCTDELIVERYDAY where PRODUCTLISTPERCUSTOMER_ID = ? and DAY_ID = 2 and DELIVERYTYPE = 'B' "
                    + "and DELIVERYSCHEME_ID = 7300003", newRow));
        }
    }
}
