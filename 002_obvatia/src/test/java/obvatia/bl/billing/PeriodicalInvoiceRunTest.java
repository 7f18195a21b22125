/*
 * Integration tests for the periodical invoice run and for the data-access lookups its invoice
 * lines read. The first test seeds status quo stock charges, stock charge prices and garment
 * insurance data, runs the invoice job plant process once, and checks the generated invoice. The
 * other tests each store their own rows under distinct ids and call one Spring bean per test
 * inside `inSession`, which opens a nested dummy session for the test unit and a committed
 * transaction. The `header` helper writes status quo headers relative to the current time, so
 * every expectation depends only on day offsets from today. `startServer` must run before any
 * helper, because it creates the plant, unit, customer and invoice job that all of them refer to.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.util.concurrent.Callable;

import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6/D-75: the periodical invoice run (the invoice job plant process of a business unit) makes the
 * stock charge line of a customer from its status quo stock charges and its stock charge price, and
 * its garment insurance line from the status quo of its items in circulation; then the rules the
 * invoice lines read their prices, budget quantities, fixed wearers and status quo rows by.
 */
public class PeriodicalInvoiceRunTest {

    /**
     * One day in milliseconds. The `24L` literal makes the whole product a `long`, so offsets such
     * as `200 * DAY` stay in `long` arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The plant, unit and customer share one id. They are package-visible, so other tests in the
     * package can reuse this seeded data through `inSession` and `header`.
     */
    static final long PLANT = 4200000;
    static final long BU = 4200000;
    static final long CUSTOMER = 4200000;

    /**
     * Guards the seeding below. It lets a second call in the same JVM start the server without
     * inserting the same primary keys again.
     */
    private static boolean prepared;

    /** Starts the test server and stores the test plant, unit, invoice job and customer (once per JVM). */
    @BeforeClass
    public static synchronized void startServer() throws Exception {
        // The server is started on every call, before the guard, so a later test class still gets
        // a running server even though the data already exists.
        TestServer.start();
        if (prepared) {
            return;
        }
        // The flag is set before the inserts, so a failure part-way through is not retried by a
        // later call.
        prepared = true;
        try (Connection con = TestServer.connection()) {
            // The invoice job process row is merged on its key rather than inserted, so it does
            // not fail when the row already exists. Its id 75 is the one `runOnce` schedules.
            update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (75, 'Invoice job', 'InvoiceJob', 'Y', 1, CURRENT_TIMESTAMP)");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (4200000, 'I4C', 'I4 currency', 2, 2, 0)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (4200000, 'I4', 'I4 country', 4200000)");
            // The plant copies its language from plant 1. The insurance subtype description
            // further down is stored under the same language, so it matches the plant's language.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'I4P', 'I4 plant', LANGUAGE_ID, 'Y', 'N', 0, 4200000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'I4BU', 'I4 unit', ?)", BU, PLANT);
            // The invoice job writes its log into a fresh temporary directory, through a
            // plant-level system setting of type `S`.
            setting(con, "INVOICEJOBLOGDIR", Files.createTempDirectory("inv4-invoicejob").toString(), "S");
            setting(con, "LOGDESTINATION", "1", "I");
            // A monthly frequency used by the job, by the plant default, by the customer and by
            // its activity. These references all point to the same id 4200000.
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (4200000, 'I4 monthly', 3, 'N', 3)");
            update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, DEFAULTFREQUENCY) values (?, 4200000, 0, 'Y')", PLANT);
            update(con, "insert into INVOICEJOB (INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, INVOICEFREQUENCY_ID, INVOICETYPE, EXCLUDECUSTOMERSINCLUSTER, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (4200000, 'I4JOB', 'I4 invoice job', 'Y', 4200000, 1, 'N', 1, CURRENT_TIMESTAMP)");
            // Links the job to the test unit with a generation run and no simulation run.
            update(con, "insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, SIMULATIONRUN, "
                    + "GENERATIONRUN, SYSTEMUSER_ID, TIMESTAMP) values (4200000, 4200000, ?, 'N', 'Y', 1, CURRENT_TIMESTAMP)", BU);
            // the rent (1: a plant without rent or wash types makes no invoices) and stock charge (23) line types of the plant
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (4200000)");
            // The sequence numbers put the stock charge line type (1) before rent (2) and
            // insurance (3) for this plant.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (4200001, 'I4 rent', 1, 4200000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 4200001, 2)", PLANT);
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (4200023, 'I4 stock charge', 23, 4200000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 4200023, 1)", PLANT);
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (4200011, 'I4 insurance', 11, 4200000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 4200011, 3)", PLANT);
            // (insurance level 1 is line subtype 19, named in the plant's language)
            update(con, "insert into INVOICELINESUBTYPE (INVOICELINESUBTYPE_ID, INVOICELINETYPE_ID, SUBTYPE) values (4200019, 4200011, 19)");
            // The description is stored for whatever `LANGUAGE_ID` the plant row carries, so it
            // stays readable in the plant's language without naming a language id.
            update(con, "insert into INVOICELINESUBTYPE_DESC (INVOICELINESUBTYPE_ID, LANGUAGE_ID, DESCRIPTION) select 4200019, LANGUAGE_ID, ' I4 insurance' from PLANT where PLANT_ID = ?", PLANT);
            // `if not exists` lets the statement succeed when the sequence is already there.
            update(con, "create sequence if not exists SEQ_INVOICE_I4BU start with 420000001");
            // a customer of the unit, invoiced monthly, its own debtor
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (4200000, 'I4 street 1', '4200', 'I4 city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (4200000)");
            // The customer is its own debtor and master account, and invoices to and from the test
            // unit. Its address, currency, country and payment terms rows are the ones inserted
            // just above.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                    + "values (?, 4200000, 'I4 customer', 'Y', 4200000, ?, ?, ?, 1, 4200000, 4200000, 4200000, ?, 4200000, 0)", CUSTOMER, BU, BU, CUSTOMER, CUSTOMER);
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (4200000, 'I4CC', 'I4 default cost center', ?)", CUSTOMER);
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (4200000, 'I4A')");
            // The activity's cut-off date lies 30 days back, so it is older than the charges dated
            // 14 and 7 days back.
            update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                    + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (?, 4200000, ?, ?, 4200000, CURRENT_DATE - 30, 'Y', 'N')", CUSTOMER, BU, BU);
            // The customer link id equals the customer id. Stock charges and the invoice header
            // are looked up through `CUSTOMER` as link id.
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 4200000)", CUSTOMER);
        }
        // Rebuilt after the settings were written straight into the table, so the server's
        // settings list contains the log directory and log destination just stored.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void invoiceRunChargesStatusQuoStockAndGarmentInsuranceAtTheCustomersPrices() throws Exception {
        // The rows stored here stay in the database after the test and share the seeded customer.
        try (Connection con = TestServer.connection()) {
            // garment insurance priced per customer (2.00) on the maximum inventory of the status quo items of the period
            update(con, "update CUSTOMER set GARMENTINSURANCE = 1, INSURANCEPRICETYPE = 0 where CUSTOMER_ID = ?", CUSTOMER);
            update(con, "insert into CUSTOMERINSURANCEPRICE (CUSTOMERINSURANCEPRICE_ID, CUSTOMER_ID, PRICE, STARTDATE) values (4200001, ?, 2, CURRENT_DATE - 90)", CUSTOMER);
            // A status quo header of type 1, subtype 0, dated a week ago. The items in circulation
            // below hang on it.
            header(con, 4200003, -7, 1, 0, 3);
            // Maximum inventory 15 is the quantity the insurance line is expected to bill, not the
            // 12 in circulation or the 10 rented per piece.
            update(con, "insert into SQITEMINCIRCULATION (SQITEMINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, COSTCENTER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, MAXINV, TOTALCIRCINV, QTYRENTEDPERPIECE) values (4200001, 4200003, ?, 4200000, 4200001, 4200001, 4200001, 15, 12, 10)", CUSTOMER);
            // another customer's row of the week is not his
            update(con, "insert into SQITEMINCIRCULATION (SQITEMINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, COSTCENTER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, MAXINV, TOTALCIRCINV, QTYRENTEDPERPIECE) values (4200002, 4200003, ?, 4200000, 4200001, 4200001, 4200001, 50, 50, 50)", CUSTOMER + 1);
            // the price of a year ago and the current one (1.5); a later one does not count yet
            update(con, "insert into CUSTOMERSTOCKCHARGEPRICE (CUSTOMERSTOCKCHARGEPRICE_ID, CUSTOMER_ID, PRICE, STARTDATE) values (4200001, ?, 0.9, CURRENT_DATE - 400)", CUSTOMER);
            // With prices starting 400 and 60 days back and one starting 60 days ahead, the price
            // in force today is 1.5.
            update(con, "insert into CUSTOMERSTOCKCHARGEPRICE (CUSTOMERSTOCKCHARGEPRICE_ID, CUSTOMER_ID, PRICE, STARTDATE) values (4200002, ?, 1.5, CURRENT_DATE - 60)", CUSTOMER);
            update(con, "insert into CUSTOMERSTOCKCHARGEPRICE (CUSTOMERSTOCKCHARGEPRICE_ID, CUSTOMER_ID, PRICE, STARTDATE) values (4200003, ?, 7, CURRENT_DATE + 60)", CUSTOMER);
            // two weeks of status quo stock charges of the unit: 12 + 8 units
            header(con, 4200001, -14, 1, 1, 3);
            header(con, 4200002, -7, 1, 1, 3);
            update(con, "insert into SQSTOCKCHARGE (SQSTOCKCHARGE_ID, STATUSQUOHEADER_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CHARGEDATE, QUANTITY) "
                    + "values (4200001, 4200001, ?, ?, CURRENT_DATE - 14, 12)", CUSTOMER, BU);
            update(con, "insert into SQSTOCKCHARGE (SQSTOCKCHARGE_ID, STATUSQUOHEADER_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CHARGEDATE, QUANTITY) "
                    + "values (4200002, 4200002, ?, ?, CURRENT_DATE - 7, 8)", CUSTOMER, BU);
            // A schedule row for today, with cut-off and invoice date today, so both weeks of
            // charges fall inside the run.
            update(con, "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, PROCESSINGDATE, TYPERUN, PRIORITY, STATUS, "
                    + "AUTOSCHEDULENEXTRUN, CUTOFFDATE, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) values (4200001, 4200000, CURRENT_DATE, 1, 1, 1, 'N', "
                    + "CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)");

            // Runs the plant process 4200075 of process 75 for the test plant once.
            runOnce(con, 4200075);

            // Status 2 of the plant process is what the test expects after a finished run.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 4200075"));
            // Document type 1 selects the invoice. `number` must return a positive header id,
            // otherwise the next assertion reports that no invoice was generated.
            long invoice = number(con, "select INVOICEHEADER_ID from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ? and DOCUMENTTYPE = 1", CUSTOMER);
            assertTrue("no invoice generated", invoice > 0);
            // a stock charge line (20 units at 1.50) and an insurance line (15 items at 2.00)
            assertEquals(2, number(con, "select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", invoice));
            // `AMOUNT * 100` compares in cents: 20 units × 1.50 = 30.00, which gives 3000.
            assertEquals(3000, number(con, "select AMOUNT * 100 from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 4200023", invoice));
            // 15 items × 2.00 = 30.00, which gives 3000. The other customer's row with 50 items
            // must not add to it.
            assertEquals(3000, number(con, "select AMOUNT * 100 from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 4200011", invoice));
            assertEquals(15, number(con, "select BILLEDQTY from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 4200011", invoice));
            // The header total excluding VAT is the sum of both lines: 30.00 + 30.00 = 60.00,
            // which gives 6000.
            assertEquals(6000, number(con, "select TOTALAMOUNTEXCLVAT * 100 from INVOICEHEADER where INVOICEHEADER_ID = ?", invoice));
        }
    }

    @Test
    public void customerAndProductPricesHoldFromTheirStartDatePerTypeAndReasonCode() throws Exception {
        // A customer id with no CUSTOMER row. The price lookups here only filter on the id in the
        // price tables.
        long customer = 4200010;
        try (Connection con = TestServer.connection()) {
            // The start date is left open in the string and completed in each call below, so each
            // row gets its own day offset.
            String prep = "insert into CUSTOMERPREPCHARGE (CUSTOMERPREPCHARGE_ID, CUSTOMER_ID, REASONCODE_ID, PRICE, STARTDATE) values (?, ?, ?, ?, " ;
            // A null reason code makes this the general preparation charge of 2.0, starting 100
            // days back.
            update(con, prep + "CURRENT_DATE - 100)", 4200011, customer, null, 2.0);
            // The reason code's own charge of 3.0 started 50 days ago. The 9.0 charge in the next
            // row starts 50 days ahead, so it is not in force today.
            update(con, prep + "CURRENT_DATE - 50)", 4200012, customer, 4200001, 3.0);
            update(con, prep + "CURRENT_DATE + 50)", 4200013, customer, 4200001, 9.0);
            String service = "insert into CUSTOMERSERVICECOSTSPRICE (CUSTOMERSERVICECOSTSPRICE_ID, CUSTOMER_ID, SERVICECOSTTYPE, PRICE, STARTDATE) values (?, ?, ?, ?, CURRENT_DATE - 10)";
            update(con, service, 4200014, customer, 0, 0.25);
            update(con, service, 4200015, customer, 1, 0.75);
            // The service cost prices are per product list of a customer, and the id here is
            // 4200010 as well.
            String plpc = "insert into PLPCSERVICECOSTSPRICE (PLPCSERVICECOSTSPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, SERVICECOSTTYPE, PRICE, STARTDATE) values (?, 4200010, ?, ?, ?)";
            update(con, plpc, 4200016, 1, 0.4, Date.valueOf("2026-01-01"));
            // The second price starts on the day after the first lookup date below, so the two
            // lookups fall on either side of the change.
            update(con, plpc, 4200017, 1, 0.6, Date.valueOf("2026-06-01"));
        }
        // `inSession` returns the lookup result itself. A null price object makes `getPrice()`
        // fail, so only the two `assertNull` lines expect no price.
        obvatia.dal.customer.IPDCustomerPrepCharge prepCharges = obvatia.bl.Main.getBean(obvatia.dal.customer.IPDCustomerPrepCharge.class);
        Date today = new Date(System.currentTimeMillis());
        // the reason code's own charge goes before the general one; -1 and other reason codes take the general one
        assertEquals(3.0, inSession(() -> prepCharges.getActualPrice(customer, today, 4200001)).getPrice(), 0.001);
        // A reason code of -1 and the unknown reason code 4200002 both fall back to the general
        // charge of 2.0.
        assertEquals(2.0, inSession(() -> prepCharges.getActualPrice(customer, today, -1)).getPrice(), 0.001);
        assertEquals(2.0, inSession(() -> prepCharges.getActualPrice(customer, today, 4200002)).getPrice(), 0.001);
        // before the reason code's charge starts the general one holds; before any: none
        assertEquals(2.0, inSession(() -> prepCharges.getActualPrice(customer, new Date(today.getTime() - 60 * DAY), 4200001)).getPrice(), 0.001);
        // Two hundred days back even the general charge, which started 100 days back, has not
        // started, so the result is null.
        assertNull(inSession(() -> prepCharges.getActualPrice(customer, new Date(today.getTime() - 200 * DAY), 4200001)));

        obvatia.dal.customer.IPDCustomerServiceCostsPrice serviceCosts = obvatia.bl.Main.getBean(obvatia.dal.customer.IPDCustomerServiceCostsPrice.class);
        // Service cost type 0 gives 0.25 and type 1 gives 0.75. The type picks the row, and both
        // rows have the same start date.
        assertEquals(0.25, inSession(() -> serviceCosts.getActualPrice(customer, today, 0)).getPrice(), 0.001);
        assertEquals(0.75, inSession(() -> serviceCosts.getActualPrice(customer, today, 1)).getPrice(), 0.001);
        obvatia.dal.customer.IPDPlpcServiceCostsPrice plpcCosts = obvatia.bl.Main.getBean(obvatia.dal.customer.IPDPlpcServiceCostsPrice.class);
        assertEquals(0.4, inSession(() -> plpcCosts.getActualPrice(4200010, Date.valueOf("2026-05-31"), 1)).getPrice(), 0.001);
        assertEquals(0.6, inSession(() -> plpcCosts.getActualPrice(4200010, Date.valueOf("2026-06-01"), 1)).getPrice(), 0.001);
        // Only type 1 has product list prices, so type 0 finds none.
        assertNull(inSession(() -> plpcCosts.getActualPrice(4200010, Date.valueOf("2026-06-01"), 0)));
    }

    @Test
    public void budgetQuantitiesAddUpOverTheMonthsOfThePeriodAndMissingMonthsStopTheBudget() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The customer is fixed at 4200020 in the statement. The second parameter is the
            // budget definition, and it is 4200029 in the fourth row.
            String budget = "insert into CUSTOMERINVOICEBUDGET (CUSTOMERINVOICEBUDGET_ID, CUSTOMER_ID, CUSTOMERBUDGETDEFINITION_ID, YEAR, MONTH, QUANTITY) values (?, 4200020, ?, ?, ?, ?)";
            update(con, budget, 4200021, 4200020, 2026, 11, 5);
            update(con, budget, 4200022, 4200020, 2026, 12, 7);
            update(con, budget, 4200023, 4200020, 2027, 1, 100);
            update(con, budget, 4200024, 4200029, 2026, 12, 40);
        }
        obvatia.dal.customer.IPDCustomerInvoiceBudget pd = obvatia.bl.Main.getBean(obvatia.dal.customer.IPDCustomerInvoiceBudget.class);
        // November to December of one year adds 5 + 7 = 12.
        assertEquals(12, (int) inSession(() -> pd.getQuantityForInvoice(4200020, 2026, 11, 2026, 12, 4200020)));
        // December to January crosses the year boundary and adds 7 + 100 = 107, so the period runs
        // over year and month together.
        assertEquals(107, (int) inSession(() -> pd.getQuantityForInvoice(4200020, 2026, 12, 2027, 1, 4200020)));
        // no month of the period entered (or another definition's months only): -1
        assertEquals(-1, (int) inSession(() -> pd.getQuantityForInvoice(4200020, 2026, 9, 2026, 10, 4200020)));
        // Definition 4200028 has no months at all. The row of definition 4200029 does not count
        // for another definition either.
        assertEquals(-1, (int) inSession(() -> pd.getQuantityForInvoice(4200020, 2026, 12, 2026, 12, 4200028)));
    }

    @Test
    public void fixedWearersAreChargedForEachWeekTheirCountHolds() throws Exception {
        Date today = new Date(System.currentTimeMillis());
        try (Connection con = TestServer.connection()) {
            // Each row gives a number of wearers for a cost center, at 2 changes a week, between a
            // start date and an optional end date.
            String fixed = "insert into PLPCFIXEDWEARERS (PLPCFIXEDWEARERS_ID, PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, NUMBEROFWEARERS, CHANGESPERWEEK, STARTDATE, ENDDATE) "
                    + "values (?, 4200030, ?, ?, 2, ?, ?)";
            // Five wearers from 30 days back with no end date, so this count holds in both weeks
            // asked.
            update(con, fixed, 4200031, 4200000, 5, new Date(today.getTime() - 30 * DAY), null);
            // Three wearers that ended 10 days back. They are in force in the week of 14 days back
            // but not in the week of 3 days back.
            update(con, fixed, 4200032, 4200001, 3, new Date(today.getTime() - 30 * DAY), new Date(today.getTime() - 10 * DAY));
            // Starts 10 days ahead, so it is in force in neither week.
            update(con, fixed, 4200033, 4200002, 8, new Date(today.getTime() + 10 * DAY), null);
        }
        obvatia.dal.customer.IPDPlpcFixedWearers pd = obvatia.bl.Main.getBean(obvatia.dal.customer.IPDPlpcFixedWearers.class);
        // The two weeks asked, 14 and 3 days back. Today is passed as the invoice date.
        java.util.ArrayList<Date> weeks = new java.util.ArrayList<>(java.util.List.of(new Date(today.getTime() - 14 * DAY), new Date(today.getTime() - 3 * DAY)));
        // The expected order is per week, then per cost center within the week.
        java.util.ArrayList<CostCenterReport> lines = inSession(() -> pd.getFixedWearerstoInvoicePerCostCenter(4200030, weeks, today));
        // the first week has both counts, the second only the one that has not ended; the later one is not in force
        assertEquals(3, lines.size());
        assertEquals(4200000, lines.get(0).getCostCenter().getID());
        assertEquals(5, lines.get(0).getQuantity(), 0.001);
        assertEquals(4200001, lines.get(1).getCostCenter().getID());
        assertEquals(3, lines.get(1).getQuantity(), 0.001);
        assertEquals(5, lines.get(2).getQuantity(), 0.001);
        // The last line carries the week number of the second date and the row's 2 changes a week.
        assertEquals(obvatia.util.ABSUtil.getWeekNumber(weeks.get(1)), lines.get(2).getWeek());
        assertEquals(2, (int) lines.get(2).getChangesPerWeek());
    }

    @Test
    public void statusQuoItemsAreTakenPerPeriodUnitSubtypeAndLatestWeek() throws Exception {
        long customer = 4200040;
        try (Connection con = TestServer.connection()) {
            // Headers 14 and 7 days back of the test unit, with type 1 and subtypes 1 and 2.
            header(con, 4200041, -14, 1, 1, 1);
            header(con, 4200042, -7, 1, 2, 1);
            // A third header copies the date, year and week of the second but belongs to unit 1
            // with subtype 1. Its week therefore has headers of two units.
            update(con, "insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUSQUODATE, STATUSQUOTYPE, SUBTYPE, YEAR, WEEK) "
                    + "select 4200043, 1, 1, STATUSQUODATE, 1, 1, YEAR, WEEK from STATUSQUOHEADER where STATUSQUOHEADER_ID = 4200042");
            // Each item has beyond life time 1. The parameters are qty rented per piece, total in
            // circulation, maximum inventory and an optional wearer employment.
            String item = "insert into SQITEMINCIRCULATION (SQITEMINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, COSTCENTER_ID, PRODUCT_ID, "
                    + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYRENTEDPERPIECE, BEYONDLIFETIMECIRC, TOTALCIRCINV, MAXINV, WEAREREMPLOYMENT_ID) values (?, ?, ?, 4200041, 4200000, 4200041, 4200041, 4200041, ?, 1, ?, ?, ?)";
            // Item 41 on the 14-day header: rented 10, in circulation 12, maximum 15.
            update(con, item, 4200041, 4200041, customer, 10, 12, 15, null);
            // Item 42 on the 7-day header of subtype 2: rented 20, in circulation 22, maximum 25.
            update(con, item, 4200042, 4200042, customer, 20, 22, 25, null);
            // Item 43 on the unit 1 header of the same week: rented 30, in circulation 32, maximum
            // 35. Only this item has an employment.
            update(con, item, 4200043, 4200043, customer, 30, 32, 35, 4200041);
        }
        obvatia.dal.garment.IPDSQItemInCirculation pd = obvatia.bl.Main.getBean(obvatia.dal.garment.IPDSQItemInCirculation.class);
        Date today = new Date(System.currentTimeMillis());
        Date from = new Date(today.getTime() - 20 * DAY);
        // A subtype list holding only subtype 1. A null list in the next call applies no subtype
        // filter.
        java.util.ArrayList<Integer> regular = new java.util.ArrayList<>(java.util.List.of(1));
        // the period's rows of the unit and subtype; of any unit and subtype
        assertEquals(java.util.List.of(4200041L), ids(inSession(() -> pd.getLinesToInvoiceForCustomer(customer, BU, from, today, -1, -1, regular))));
        assertEquals(java.util.List.of(4200041L, 4200042L, 4200043L), ids(inSession(() -> pd.getLinesToInvoiceForCustomer(customer, -1, from, today, -1, -1, null))));
        // in advance (no period): the latest week of the unit, or the week asked for
        assertEquals(java.util.List.of(4200042L), ids(inSession(() -> pd.getLinesToInvoiceForCustomer(customer, BU, null, null, -1, -1, null))));
        int[] yearWeek = obvatia.util.ABSUtil.getYearWeekNumber(new Date(today.getTime() - 14 * DAY));
        // Asking for the year and week of 14 days back returns item 41.
        assertEquals(java.util.List.of(4200041L), ids(inSession(() -> pd.getLinesToInvoiceForCustomer(customer, BU, null, null, yearWeek[0], yearWeek[1], null))));
        // insurance: what is in circulation at the latest status quo up to the date (both units of that week)
        assertEquals(54, (int) inSession(() -> pd.getInCircInventoryForCustomer(customer, today)));
        // The maximum inventory of the same week is 25 + 35 = 60.
        assertEquals(60, (int) inSession(() -> pd.getMaxInventoryForCustomer(customer, today)));
        // Ten days back the latest status quo is the one of 14 days back, so the result is 12.
        assertEquals(12, (int) inSession(() -> pd.getInCircInventoryForCustomer(customer, new Date(today.getTime() - 10 * DAY))));
        // Thirty days back there is no status quo, so the result is 0.
        assertEquals(0, (int) inSession(() -> pd.getInCircInventoryForCustomer(customer, new Date(today.getTime() - 30 * DAY))));
        // underuse: rented per piece plus beyond life time over the weeks at the distribution point; -999 without status quo
        obvatia.bl.customer.ProductListPerCustomer plpc = new obvatia.bl.customer.ProductListPerCustomer();
        plpc.setCustomerID(customer);
        plpc.setProduct(new obvatia.bl.product.Product(4200041));
        obvatia.bl.product.SizeDefinition anySize = new obvatia.bl.product.SizeDefinition(1);
        anySize.setCode("*");
        plpc.setSizeDefinition(anySize);
        plpc.setFinishingMethod(new obvatia.bl.product.FinishingMethod(4200041));
        // Rented per piece plus beyond life time over all three rows within the last 20 days:
        // (10+1) + (20+1) + (30+1) = 63.
        assertEquals(63, (int) inSession(() -> pd.getRealQtyInCirculationPerPLPC(plpc, from, today, 4200041)));
        // A period from 60 to 40 days back has no status quo, so -999 is returned.
        assertEquals(-999, (int) inSession(() -> pd.getRealQtyInCirculationPerPLPC(plpc, new Date(today.getTime() - 60 * DAY), new Date(today.getTime() - 40 * DAY), 4200041)));
        // on wearer level only the week of the employment row
        int[] last = obvatia.util.ABSUtil.getYearWeekNumber(new Date(today.getTime() - 7 * DAY));
        // The week of 7 days back has item 43 with an employment, so information on wearer level
        // exists for it.
        assertTrue(inSession(() -> pd.existInfoOnWearerLevel(customer, last[0], last[1], last[0], last[1])));
        // The week of 14 days back has only item 41, which has no employment, so no such
        // information exists.
        assertTrue(!inSession(() -> pd.existInfoOnWearerLevel(customer, yearWeek[0], yearWeek[1], yearWeek[0], yearWeek[1])));
    }

    @Test
    public void statusQuoWearersCarryTheirFunctionAndCostCenter() throws Exception {
        long customer = 4200060;
        try (Connection con = TestServer.connection()) {
            // Wearer headers of type 5, subtype 0, 5 and 40 days back. Only the first falls inside
            // the 20-day period asked.
            header(con, 4200061, -5, 5, 0, 1);
            header(con, 4200062, -40, 5, 0, 1);
            update(con, "insert into WEARERFUNCTION (WEARERFUNCTION_ID, CODE) values (4200061, 'I4WF')");
            // The distribution point carries the cost center, and the wearer row reaches that cost
            // center through it.
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, COSTCENTER_ID) values (4200061, 4200000)");
            String wearer = "insert into SQWEARER (SQWEARER_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, ACTIVEWEARERSWITHFUNCTION) values (?, ?, ?, 4200061, 4200061, ?)";
            update(con, wearer, 4200061, 4200061, customer, 6);
            update(con, wearer, 4200062, 4200062, customer, 9);
        }
        obvatia.dal.garment.IPDSQWearer pd = obvatia.bl.Main.getBean(obvatia.dal.garment.IPDSQWearer.class);
        Date today = new Date(System.currentTimeMillis());
        // Rows of the test unit from 20 days back to today. The 40-day row is outside this period.
        java.util.ArrayList<?> rows = inSession(() -> pd.getLinesToInvoiceForCustomer(customer, BU, new Date(today.getTime() - 20 * DAY), today));
        assertEquals(1, rows.size());
        obvatia.bl.garment.SQWearer sq = (obvatia.bl.garment.SQWearer) rows.get(0);
        assertEquals(6, sq.getActiveWearersWithFunction());
        assertEquals("I4WF", sq.getWearerFunction().getCode());
        assertEquals(4200000, sq.getDistributionPoint().getCostCenter().getID());
        // The status quo header is loaded with the row and carries the week of 5 days back.
        assertEquals(obvatia.util.ABSUtil.getWeekNumber(new Date(today.getTime() - 5 * DAY)), sq.getStatusQuoHeader().getWeek());
        // another unit has none
        assertTrue(inSession(() -> pd.getLinesToInvoiceForCustomer(customer, 1, new Date(today.getTime() - 20 * DAY), today)).isEmpty());
    }

    @Test
    public void inAdvanceSetCorrectionsCompareTheWeekWithThePreviousStatusQuo() throws Exception {
        long customer = 4200070;
        try (Connection con = TestServer.connection()) {
            // Set headers of type 2, subtype 0, 14 and 7 days back.
            header(con, 4200071, -14, 2, 0, 1);
            header(con, 4200072, -7, 2, 0, 1);
            // Employment, distribution point, product and finishing method are all 4200071. The
            // parameters give the size, the changes per week and the number of employments
            // charged.
            String set = "insert into SQSETINCIRCULATION (SQSETINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                    + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CHANGESPERWEEK, NUMBEREMPLOYMENTSCHARGE) values (?, ?, ?, 4200071, 4200071, 4200071, ?, 4200071, ?, ?)";
            // The 14-day header: size 4200071, 2 changes, 3 charged.
            update(con, set, 4200071, 4200071, customer, 4200071, 2, 3);
            // The 7-day header: size 4200071, 2 changes, 4 charged. The next two rows add size
            // 4200072 with 1 charged, and 9 charged at 3 changes a week.
            update(con, set, 4200072, 4200072, customer, 4200071, 2, 4);
            update(con, set, 4200073, 4200072, customer, 4200072, 2, 1);
            update(con, set, 4200074, 4200072, customer, 4200071, 3, 9);
        }
        obvatia.dal.garment.IPDSQSetInCirculation pd = obvatia.bl.Main.getBean(obvatia.dal.garment.IPDSQSetInCirculation.class);
        Date today = new Date(System.currentTimeMillis());
        int[] week = obvatia.util.ABSUtil.getYearWeekNumber(new Date(today.getTime() - 7 * DAY));
        int[] before = obvatia.util.ABSUtil.getYearWeekNumber(new Date(today.getTime() - 60 * DAY));
        // The helper's statements are prepared for the test unit before any record lookup and
        // closed in the `finally` block. The results are packed into an int array so they leave
        // the session as plain numbers.
        int[] charges = inSession(() -> {
            obvatia.dal.garment.SQProcessHelper helper = obvatia.bl.Main.getBean(obvatia.dal.garment.SQProcessHelper.class);
            // `prepareStatementsForInvInAdvance` must precede the `getCurrentOrPreviousRecord`
            // calls that receive the helper.
            helper.prepareStatementsForInvInAdvance(BU, 2, null, false, false);
            try {
                // the week's charges of all sizes (-1) at 2 changes a week, and those of the previous status quo
                obvatia.bl.garment.SQSetInCirculation current = pd.getCurrentOrPreviousRecord(helper, week[0], week[1], 4200071, 4200071, 4200071, -1, 4200071, 2, true, BU, null, null, null);
                // With `false` the lookup takes the previous status quo, which is the 14-day
                // header with 3 charged.
                obvatia.bl.garment.SQSetInCirculation previous = pd.getCurrentOrPreviousRecord(helper, week[0], week[1], 4200071, 4200071, 4200071, -1, 4200071, 2, false, BU, null, null, null);
                // Size 4200072 alone gives 1.
                obvatia.bl.garment.SQSetInCirculation oneSize = pd.getCurrentOrPreviousRecord(helper, week[0], week[1], 4200071, 4200071, 4200071, 4200072, 4200071, 2, true, BU, null, null, null);
                // Sixty days back no record exists, so null is returned and becomes -1 in the
                // array.
                obvatia.bl.garment.SQSetInCirculation none = pd.getCurrentOrPreviousRecord(helper, before[0], before[1], 4200071, 4200071, 4200071, -1, 4200071, 2, true, BU, null, null, null);
                // all sizes but the one with a line of its own
                obvatia.bl.garment.SQSetInCirculation otherSizes = pd.getCurrentOrPreviousRecord(helper, week[0], week[1], 4200071, 4200071, 4200071, -1, 4200071, 2, true, BU,
                        new java.util.ArrayList<>(java.util.List.of(new obvatia.bl.product.SizeDefinition(4200072))), null, null);
                // Index 4 records whether the previous record's header is the 14-day header
                // 4200071.
                return new int[] { current.getNumberEmploymentsCharge(), previous.getNumberEmploymentsCharge(), oneSize.getNumberEmploymentsCharge(), none == null ? -1 : 0,
                        previous.getStatusQuoHeader().getID() == 4200071 ? 1 : 0, otherSizes.getNumberEmploymentsCharge() };
            } finally {
                // Closed even when a lookup throws, so the prepared statements do not outlive the
                // call.
                helper.closeStatementsForInvInAdvance();
            }
        });
        assertEquals(5, charges[0]);
        assertEquals(3, charges[1]);
        assertEquals(1, charges[2]);
        assertEquals(-1, charges[3]);
        assertEquals(1, charges[4]);
        assertEquals(4, charges[5]);
        // a positive correction needs the employment charged that week
        assertTrue(inSession(() -> pd.checkValidityOfCorrection(week[0], week[1], 4200071, 4200071, -1, 4200071)));
        // With 4200079 in place of 4200071 as the first id, no charged row matches and the check
        // fails.
        assertTrue(!inSession(() -> pd.checkValidityOfCorrection(week[0], week[1], 4200079, 4200071, -1, 4200071)));
        // without a period the sets of the customer's latest week
        assertEquals(java.util.List.of(4200072L, 4200073L, 4200074L), ids(inSession(() -> pd.getLinesToInvoiceForCustomer(customer, BU, null, null, null))));
    }

    @Test
    public void statusQuoMatsAndMaximaAreTakenPerWeekAndPeriod() throws Exception {
        long customer = 4200080;
        try (Connection con = TestServer.connection()) {
            // Headers of type 7, subtype 1, 14 and 7 days back. The mat and maximum rows hang on
            // them.
            header(con, 4200081, -14, 7, 1, 1);
            header(con, 4200082, -7, 7, 1, 1);
            String mat = "insert into SQMATINCIRCULATION (SQMATINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, QTYRENTED) values (?, ?, ?, 4200081, 4200081, 4200081, 4200081, ?)";
            update(con, mat, 4200081, 4200081, customer, 4);
            update(con, mat, 4200082, 4200082, customer, 6);
            // Each maximum row has cost center 4200000 and a plus adjustment of 1.
            String max = "insert into SQMAXITEMINCIRCULATION (SQMAXITEMINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, COSTCENTER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, QTYRENTEDPERPIECE, QTYPLUSADJUST) values (?, ?, ?, 4200000, 4200081, 4200081, 4200081, ?, 1)";
            update(con, max, 4200083, 4200081, customer, 7);
            update(con, max, 4200084, 4200082, customer, 8);
        }
        Date today = new Date(System.currentTimeMillis());
        obvatia.dal.garment.IPDSQMatInCirculation mats = obvatia.bl.Main.getBean(obvatia.dal.garment.IPDSQMatInCirculation.class);
        java.util.ArrayList<Integer> subtype1 = new java.util.ArrayList<>(java.util.List.of(1));
        // With no period and no week, the latest week is taken, which holds only mat 4200082 with
        // 6 rented.
        java.util.ArrayList<?> latest = inSession(() -> mats.getLinesToInvoiceForCustomer(customer, BU, null, null, -1, -1, subtype1));
        assertEquals(java.util.List.of(4200082L), ids(latest));
        assertEquals(6, ((obvatia.bl.garment.SQMatInCirculation) latest.get(0)).getQtyRented());
        // another subtype has none
        assertTrue(inSession(() -> mats.getLinesToInvoiceForCustomer(customer, BU, null, null, -1, -1, new java.util.ArrayList<>(java.util.List.of(2)))).isEmpty());
        obvatia.dal.garment.IPDSQMaxItemInCirculation maxima = obvatia.bl.Main.getBean(obvatia.dal.garment.IPDSQMaxItemInCirculation.class);
        // A 10-day period holds only the 7-day header, which gives maximum row 4200084.
        java.util.ArrayList<?> period = inSession(() -> maxima.getLinesToInvoiceForCustomer(customer, BU, new Date(today.getTime() - 10 * DAY), today));
        assertEquals(java.util.List.of(4200084L), ids(period));
        assertEquals(4200000, ((obvatia.bl.garment.SQMaxItemInCirculation) period.get(0)).getCostCenter().getID());
        // Any unit (-1) over 20 days covers both headers, so there are two rows.
        assertEquals(2, ids(inSession(() -> maxima.getLinesToInvoiceForCustomer(customer, -1, new Date(today.getTime() - 20 * DAY), today))).size());
    }

    /**
     * Every element must be a `PersistentObject`, or the cast throws. The ids keep the order of
     * the list.
     */
    private static java.util.List<Long> ids(java.util.ArrayList<?> list) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (Object o : list) {
            ids.add(((obvatia.bl.PersistentObject) o).getID());
        }
        return ids;
    }

    /** A status quo header of the test unit dated today plus days, with the year/week of that date. */
    static void header(Connection con, long id, int days, int type, int subType, int month) throws Exception {
        // `days * DAY` is a `long`, and a negative `days` dates the header in the past. The year
        // and week are taken from that same date, so the week always matches `STATUSQUODATE`.
        Date date = new Date(System.currentTimeMillis() + days * DAY);
        int[] yearWeek = obvatia.util.ABSUtil.getYearWeekNumber(date);
        // The test unit is used as both the process unit and the invoice unit of the header.
        update(con, "insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUSQUODATE, STATUSQUOTYPE, SUBTYPE, "
                + "YEAR, WEEK, MONTH) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, BU, BU, date, type, subType, yearWeek[0], yearWeek[1], month);
    }

    // ------------------------------------------------------------ helpers

    /** Runs a call in a session of the test business unit, in a transaction committed at the end. */
    static <R> R inSession(Callable<R> call) throws Exception {
        // Each call gets a fresh dummy session of the test plant.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        // The unit code is set to match the seeded unit row.
        bu.setCode("I4BU");
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        // Every `startNestedSession` is paired with `endNestedSession` in the `finally` block, so
        // a failing call does not leave the nested session open for the next test.
        AppServer.startNestedSession(session);
        try {
            // The call's result or exception passes straight through.
            return BillingServiceTest.inTransaction().run(call);
        } finally {
            AppServer.endNestedSession();
        }
    }

    private static void setting(Connection con, String name, String value, String type) throws Exception {
        // Merged on `NAME` and `PLANT_ID`, so a second run updates the setting instead of failing.
        // The settings are plant-level rows of group General.
        update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, ?, '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, PLANT, value, type);
    }

    /** Stores the invoice job plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Passes the test plant and process 75, the invoice job process merged in `startServer`.
        TestServer.runOnce(con, id, PLANT, 75);
    }

}
