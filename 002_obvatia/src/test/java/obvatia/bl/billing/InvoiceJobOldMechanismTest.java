/*
 * Runs the invoice job plant process against the older generator by writing REDESIGN_EU=NO into
 * the server's settings file before any data is set up, then writes the saved bytes back after all
 * tests. Class setup builds one plant, business unit, invoice job, frequency and two line types,
 * plus a customer who is its own debtor with a cut-off 30 days back. Each test adds a schedule row
 * and a charge, calls runOnce, and reads the resulting rows. Tests run in name order, so the
 * second test runs against the invoice and the moved cut-off that the first test left behind.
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * D-75 with REDESIGN_EU=NO in the server's settings file: the invoice job plant process
 * (InvoiceJobGenerator) generates the invoices of its business unit with the older generator
 * (InvoiceGenerator.generateInvoices); a second run of the invoiced period invoices nothing again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InvoiceJobOldMechanismTest {

    /**
     * The plant, business unit and customer all use 7610000, which does not clash because they
     * live in different tables. The plant process ids 7610075 and 7610076 are built from the same
     * base.
     */
    private static final long PLANT = 7610000;
    private static final long BU = 7610000;
    private static final long CUSTOMER = 7610000;

    /**
     * Holds the bytes returned by setProperty until restoreSettingsFile writes them back over the
     * server's settings file.
     */
    private static byte[] settingsFile;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Runs before any data is inserted and before buildSystemSettingsList, so the changed
        // property is in place when the settings list is built at the end of setup.
        settingsFile = TurnoverForecastOldMechanismTest.setProperty("REDESIGN_EU", "NO");
        try (Connection con = TestServer.connection()) {
            TestServer.process(con, 75, "Invoice job");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (7610000, 'OMJ', 'Old invoice job', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (7610000, 'OJ', 'Old invoice job country', 7610000)");
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'OMJ', 'Old invoice job plant', LANGUAGE_ID, 'Y', 'N', 0, 7610000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'OMJBU', 'Old invoice job unit', ?)", BU, PLANT);
            setting(con, PLANT, "INVOICEJOBLOGDIR", Files.createTempDirectory("oldmech-invoicejob").toString(), "S");
            setting(con, PLANT, "LOGDESTINATION", "1", "I");
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (7610000, 'OMJ monthly', 3, 'N', 3)");
            update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, DEFAULTFREQUENCY) values (?, 7610000, 0, 'Y')", PLANT);
            update(con, "insert into INVOICEJOB (INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, INVOICEFREQUENCY_ID, INVOICETYPE, EXCLUDECUSTOMERSINCLUSTER, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (7610000, 'OMJJOB', 'Old invoice job', 'Y', 7610000, 1, 'N', 1, CURRENT_TIMESTAMP)");
            // The unit row is flagged for generation runs ('Y') and not for simulation runs ('N').
            update(con, "insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, SIMULATIONRUN, "
                    + "GENERATIONRUN, SYSTEMUSER_ID, TIMESTAMP) values (7610000, 7610000, ?, 'N', 'Y', 1, CURRENT_TIMESTAMP)", BU);
            // the rent and miscellaneous charge line types of the plant
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (7610000)");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (7610001, 'OMJ rent', 1, 7610000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 7610001, 1)", PLANT);
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (7610015, 'OMJ misc', 15, 7610000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 7610015, 2)", PLANT);
            // The sequence name ends with the unit code OMJBU and starts at 761000001. If the
            // sequence already exists, "if not exists" leaves its current value unchanged.
            update(con, "create sequence if not exists SEQ_INVOICE_OMJBU start with 761000001");
            // a customer of the unit, invoiced monthly, its own debtor
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (7610000, 'Old job street 1', '7610', 'Old job city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (7610000)");
            // Parameters in column order: the customer id, then BU for both default units, then
            // CUSTOMER again as debtor and as master account.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                    + "values (?, 7610000, 'OMJ customer', 'Y', 7610000, ?, ?, ?, 1, 7610000, 7610000, 7610000, ?, 7610000, 0)", CUSTOMER, BU, BU, CUSTOMER, CUSTOMER);
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (7610000, 'OMJ', 'OMJ default cost center', ?)", CUSTOMER);
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (7610000, 'OMJ')");
            // The cut-off starts 30 days back; the first test expects the run to move it to today.
            update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                    + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (?, 7610000, ?, ?, 7610000, CURRENT_DATE - 30, 'Y', 'N')", CUSTOMER, BU, BU);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 7610000)", CUSTOMER);
        }
        // Called outside the connection block, after every setting row and the settings file
        // change are in place.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * Runs after both tests, whether or not they passed, and writes the saved bytes back to the
     * settings file.
     */
    @AfterClass
    public static void restoreSettingsFile() throws Exception {
        Files.write(TurnoverForecastOldMechanismTest.settingsFileOfServer().toPath(), settingsFile);
    }

    /**
     * Sorts before secondRunOfTheInvoicedPeriodMakesNoSecondInvoice under NAME_ASCENDING, so it
     * runs first and leaves the invoice the second test counts.
     */
    @Test
    public void generationRunInvoicesTheCustomersCharge() throws Exception {
        try (Connection con = TestServer.connection()) {
            update(con, "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, PROCESSINGDATE, TYPERUN, PRIORITY, STATUS, "
                    + "AUTOSCHEDULENEXTRUN, CUTOFFDATE, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) values (7610001, 7610000, CURRENT_DATE, 1, 1, 1, 'N', "
                    + "CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)");
            // The charge is quantity 2 at price 12.5, so amount 25. It is dated yesterday, inside
            // the window from the customer's cut-off to today's run cut-off.
            update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, "
                    + "QUANTITY, PRICE, AMOUNT, TURNOVERGROUP_ID) values (7610001, ?, ?, CURRENT_DATE - 1, 'OMJ set-up charge', 2, 12.5, 25, 7610000)", CUSTOMER, BU);

            // Plant process id 7610075 is PLANT + 75, the run of process 75 for this plant.
            runOnce(con, 7610075, PLANT, 75);

            // The test expects the plant process row of this run to have status 2.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 7610075"));
            long invoice = number(con, "select INVOICEHEADER_ID from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ?", CUSTOMER);
            // An id above zero is taken to mean that a header was found for the customer.
            assertTrue("no invoice generated", invoice > 0);
            // The charge must carry the id of the new header, which ties it to this invoice.
            assertEquals(invoice, number(con, "select INVOICEHEADER_ID from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = 7610001"));
            // The amount is multiplied by 100 so it compares as a whole number. Quantity 2 × price
            // 12.5 = 25 gives 2500 on the line of type 7610015.
            assertEquals(2500, number(con, "select AMOUNT * 100 from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 7610015", invoice));
            // The test expects schedule 7610001 to have status 4 after the run.
            assertEquals(4, number(con, "select STATUS from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = 7610001"));
            // the customer is invoiced up to the cut-off date of the run
            assertEquals(1, number(con, "select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and CUTOFFDATE = CURRENT_DATE", CUSTOMER));
        }
    }

    /**
     * Depends on the first test having run: one header already exists and the customer's cut-off
     * is already today.
     */
    @Test
    public void secondRunOfTheInvoicedPeriodMakesNoSecondInvoice() throws Exception {
        try (Connection con = TestServer.connection()) {
            // the same cut-off again, with a charge of the invoiced period made since
            update(con, "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, PROCESSINGDATE, TYPERUN, PRIORITY, STATUS, "
                    + "AUTOSCHEDULENEXTRUN, CUTOFFDATE, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) values (7610002, 7610000, CURRENT_DATE, 1, 1, 1, 'N', "
                    + "CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)");
            // The late charge is dated two days back, which falls before today's cut-off that the
            // first run has already reached.
            update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, "
                    + "QUANTITY, PRICE, AMOUNT, TURNOVERGROUP_ID) values (7610002, ?, ?, CURRENT_DATE - 2, 'OMJ late charge', 1, 40, 40, 7610000)", CUSTOMER, BU);

            // A new plant process id, 7610076, so the status read afterwards belongs to this run
            // and not to the first one.
            runOnce(con, 7610076, PLANT, 75);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 7610076"));
            // Still exactly one header for the customer, the one from the first test.
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ?", CUSTOMER));
            // nvl turns an unset header id into 0, so 0 means the late charge was not attached to
            // any invoice.
            assertEquals(0, number(con, "select nvl(INVOICEHEADER_ID, 0) from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = 7610002"));
            // The test expects INVOICECREATED to be 0 on schedule 7610002.
            assertEquals(0, number(con, "select INVOICECREATED from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = 7610002"));
        }
    }
}
