/*
 * Builds a plant and business unit with one debtor and a second customer it pays for, both asking
 * for consolidated invoices and each with a stock charge. The test then runs the invoice job plant
 * process once and checks that the two invoices of these customers hang under one parent invoice
 * of the debtor. All master data is written in the class setup over one connection, after which
 * the system settings cache is rebuilt. The test method adds only the schedule row, trims the line
 * types and starts the process. The parent invoice is the header whose PARENTINVOICEHEADER_ID
 * points at itself, and the children are the other headers pointing at it.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6/D-75: consolidated invoices. The invoice job of a business unit generates the periodical
 * invoices of the customers of a debtor whose billing info asks for consolidated invoices, then
 * InvoiceConsolidatedGenerator makes one numbered invoice of the debtor over them and links the
 * child invoices to it; ids 68003xx.
 */
public class InvoiceConsolidatedGeneratorTest {

    /**
     * One key reused for the plant, unit, currency, country, frequency, job, turnover group,
     * address, payment terms and activity rows, as these sit in separate tables.
     */
    private static final long PLANT = 6800300;
    private static final long BU = 6800300;
    /**
     * The second customer is DEBTOR + 1, so the loop below runs for 6800301 and 6800302.
     */
    private static final long DEBTOR = 6800301;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // A merge keyed on PROCESS_ID rather than an insert, since other test classes on the
            // same database also store process 75.
            update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (75, 'Invoice job', 'InvoiceJob', 'Y', 1, CURRENT_TIMESTAMP)");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'G6C', 'G6 currency', 2, 2, 0)", PLANT);
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (?, 'G6', 'G6 country', ?)", PLANT, PLANT);
            // Copies LANGUAGE_ID from plant 1, so plant 1 must already exist or no plant row is
            // inserted.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'G6C', 'G6 consolidated plant', LANGUAGE_ID, 'Y', 'N', 0, ?, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT, PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'G6CBU', 'G6 consolidated unit', ?)", BU, PLANT);
            // The job writes its run logs into a fresh temporary directory.
            setting(con, PLANT, "INVOICEJOBLOGDIR", Files.createTempDirectory("g6-consolidated").toString(), "S");
            setting(con, PLANT, "LOGDESTINATION", "1", "I");
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (?, 'G6 monthly', 3, 'N', 3)", PLANT);
            // The plant's default frequency for document type 0 is the monthly one above.
            update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, DEFAULTFREQUENCY) values (?, ?, 0, 'Y')", PLANT, PLANT);
            // Invoice type 1 is the cut-off date type, which the schedule's CUTOFFDATE below
            // feeds.
            update(con, "insert into INVOICEJOB (INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, INVOICEFREQUENCY_ID, INVOICETYPE, EXCLUDECUSTOMERSINCLUSTER, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, 'G6CJOB', 'G6 consolidated job', 'Y', ?, 1, 'N', 1, CURRENT_TIMESTAMP)", PLANT, PLANT);
            // Only generation runs are flagged and no mail address is given, so no log mail is
            // expected.
            update(con, "insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, SIMULATIONRUN, "
                    + "GENERATIONRUN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 'N', 'Y', 1, CURRENT_TIMESTAMP)", PLANT, PLANT, BU);
            // the factory rent (a plant without rent or wash types makes no invoices) and stock charge line types, whose id is
            // their type, as the consolidated generator indexes the turnover groups of the line types by id (35 slots)
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (?)", PLANT);
            // Inserted only when absent, because ids 1 and 23 are shared with line types that
            // other classes may have created.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) select 1, 'Rent', 1 from DUAL "
                    + "where not exists (select 1 from INVOICELINETYPE where INVOICELINETYPE_ID = 1)");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) select 23, 'Stock charge', 23 from DUAL "
                    + "where not exists (select 1 from INVOICELINETYPE where INVOICELINETYPE_ID = 23)");
            // Stock charge lines sort first (sequence 1) and rent lines second.
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 1, 2)", PLANT);
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 23, 1)", PLANT);
            // The unit's invoice numbers start at 680030001, which gives the children 680030001
            // and 680030002 and the parent 680030003 in the assertions.
            update(con, "create sequence if not exists SEQ_INVOICE_G6CBU start with 680030001");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'G6 street 1', '6803', 'G6 city')", PLANT);
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (?)", PLANT);
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (?, 'G6A')", PLANT);
            // the debtor and a second customer it pays for, both invoiced monthly by the unit
            for (long customer = DEBTOR; customer <= DEBTOR + 1; customer++) {
                // Both customers name DEBTOR as debtor and master account, which puts them under
                // one consolidated parent. Each customer id doubles as its customer number.
                update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                        + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                        + "values (?, ?, ?, 'Y', ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, 0)", customer, customer, "G6 customer " + customer, PLANT, BU, BU, DEBTOR,
                        PLANT, PLANT, PLANT, DEBTOR, PLANT);
                // Cost center, customer link and stock charge price ids all equal the customer id.
                update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (?, 'G6CC', 'G6 default cost center', ?)", customer, customer);
                // With the cut-off 30 days back, the period up to today's cut-off covers the stock
                // charges of a week ago.
                update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                        + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (?, ?, ?, ?, ?, CURRENT_DATE - 30, 'Y', 'N')", customer, PLANT, BU, BU, PLANT);
                // The stock charges below refer to the customers through this link id.
                update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", customer, customer);
                // Both customers set CONSOLIDATEDINVOICE, not only the debtor.
                update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID, CONSOLIDATEDINVOICE) values (?, ?, 'Y')", customer, PLANT);
                // a stock charge of the month at 1.50
                update(con, "insert into CUSTOMERSTOCKCHARGEPRICE (CUSTOMERSTOCKCHARGEPRICE_ID, CUSTOMER_ID, PRICE, STARTDATE) values (?, ?, 1.5, CURRENT_DATE - 60)", customer, customer);
            }
            // A week ago in milliseconds: 7 × 24 × 3600 × 1000, computed as a long.
            java.sql.Date weekAgo = new java.sql.Date(System.currentTimeMillis() - 7L * 24 * 3600 * 1000);
            // Element 0 is the year and element 1 the week, as used in the header insert.
            int[] yearWeek = obvatia.util.ABSUtil.getYearWeekNumber(weekAgo);
            // The status quo header that both stock charges below belong to, dated a week ago for
            // this unit.
            update(con, "insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUSQUODATE, STATUSQUOTYPE, SUBTYPE, "
                    + "YEAR, WEEK, MONTH) values (6800301, ?, ?, ?, 1, 1, ?, ?, 3)", BU, BU, weekAgo, yearWeek[0], yearWeek[1]);
            // 10 units for the debtor.
            update(con, "insert into SQSTOCKCHARGE (SQSTOCKCHARGE_ID, STATUSQUOHEADER_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CHARGEDATE, QUANTITY) "
                    + "values (6800301, 6800301, ?, ?, CURRENT_DATE - 7, 10)", DEBTOR, BU);
            // 4 units for the second customer. At 1.50 each, the two charges give 15.00 + 6.00 =
            // 21.00.
            update(con, "insert into SQSTOCKCHARGE (SQSTOCKCHARGE_ID, STATUSQUOHEADER_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CHARGEDATE, QUANTITY) "
                    + "values (6800302, 6800301, ?, ?, CURRENT_DATE - 7, 4)", DEBTOR + 1, BU);
        }
        // Reloads the settings so the job sees the log directory and destination just stored.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /** Both customers' invoices become children of one numbered invoice of the debtor over their total. */
    @Test
    public void invoiceJobConsolidatesTheInvoicesOfTheDebtor() throws Exception {
        // One connection for the setup, the run and the read-back queries.
        try (Connection con = TestServer.connection()) {
            // the factory line type ids are 0-34 (the generator's 35 slots): test classes run one after the other, so the line
            // types that earlier ones inserted outside that range are removed here
            for (String table : new String[] {"PLANTINVOICELINETYPE", "INVOICELINETYPE_DESC", "INVOICELINETYPE"}) {
                // The tables that refer to a line type are cleared before INVOICELINETYPE itself,
                // so no row is left pointing at a deleted type.
                update(con, "delete from " + table + " where INVOICELINETYPE_ID > 34");
            }
            // A generation run (TYPERUN 1) due today, with today as both cut-off and invoice date.
            update(con, "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, PROCESSINGDATE, TYPERUN, PRIORITY, STATUS, "
                    + "AUTOSCHEDULENEXTRUN, CUTOFFDATE, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) values (6800301, ?, CURRENT_DATE, 1, 1, 1, 'N', "
                    + "CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)", PLANT);

            // Runs plant process 6800375 of process 75 for the plant once.
            runOnce(con, 6800375, PLANT, 75);

            // Status 2 is the ended state that the other invoice job test also expects.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 6800375"));
            // The parent is the unit's only header that names itself as its parent.
            long parent = number(con, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICEBUSINESSUNIT_ID = ? and PARENTINVOICEHEADER_ID = INVOICEHEADER_ID", BU);
            assertTrue("no consolidated invoice", parent > 0);
            // The two children are counted without the parent's own self-reference.
            assertEquals(2, number(con, "select count(*) from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?", parent, parent));
            // 10 + 4 units at 1.50
            assertEquals(2100, number(con, "select TOTALAMOUNTEXCLVAT * 100 from INVOICEHEADER where INVOICEHEADER_ID = ?", parent));
            // numbered from the unit's sequence after its two children
            assertEquals(680030003, number(con, "select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", parent));
            // The highest child number is one below the parent's, so both children were numbered
            // before the parent.
            assertEquals(680030002, number(con, "select max(INVOICENUMBER) from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?", parent, parent));
        }
    }
}
