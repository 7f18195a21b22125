/*
 * Sets up a plant, business unit, invoice job and customer, then runs the job once as a revenue
 * run and checks that it leaves no invoice behind. The class setup writes the master data through
 * one connection and afterwards rebuilds the server's system settings so the new plant settings
 * are loaded. The test adds a schedule of run type 2 and one miscellaneous charge, triggers a
 * single run, and then checks four things: the schedule's invoice counter, the missing header, the
 * unit's untouched invoice sequence and the charge's still-empty header link.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6/D-75 clean up: a revenue run of the invoice job (schedule type run 2) generates the revenue
 * invoices of its unit (document type 4), finalizes them as revenue invoices (no invoice number)
 * and then removes them again with CleanupInvoices.cleanupInvoices (clean action 2, revenue
 * invoices): no revenue invoice stays and the charges stay free for the real run.
 */
public class InvoiceJobRevenueCleanupTest {

    /**
     * The three ids share one value because they key different tables; CUSTOMER is also reused
     * below as the customer link, debtor and master account id.
     */
    private static final long PLANT = 9120000;
    private static final long BU = 9120000;
    private static final long CUSTOMER = 9120000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // Registers process 75; the same number is passed to runOnce in the test, which ties
            // the run to this process.
            TestServer.process(con, 75, "Invoice job");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (9120000, 'RVC', 'Revenue clean up', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9120000, 'RV', 'Revenue country', 9120000)");
            // Copies LANGUAGE_ID from plant 1, so plant 1 must already exist; if it does not, the
            // select inserts no row and later rows that reference PLANT have no plant.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'RVC', 'Revenue plant', LANGUAGE_ID, 'Y', 'N', 0, 9120000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'RVCBU', 'Revenue unit', ?)", BU, PLANT);
            // Both settings belong to the new plant and only take effect after the settings list
            // is rebuilt at the end of setup; the log directory is a fresh temporary directory for
            // each run.
            setting(con, PLANT, "INVOICEJOBLOGDIR", Files.createTempDirectory("revenue-invoicejob").toString(), "S");
            setting(con, PLANT, "LOGDESTINATION", "1", "I");
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (9120000, 'RVC monthly', 3, 'N', 3)");
            // Makes frequency 9120000 the plant's default for document type 0; the job, the
            // customer and the activity below use the same frequency.
            update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, DEFAULTFREQUENCY) values (?, 9120000, 0, 'Y')", PLANT);
            update(con, "insert into INVOICEJOB (INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, INVOICEFREQUENCY_ID, INVOICETYPE, EXCLUDECUSTOMERSINCLUSTER, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (9120000, 'RVCJOB', 'Revenue job', 'Y', 9120000, 1, 'N', 1, CURRENT_TIMESTAMP)");
            // Links the unit to the job with GENERATIONRUN 'Y' and SIMULATIONRUN 'N', which is how
            // the run finds this unit.
            update(con, "insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, SIMULATIONRUN, "
                    + "GENERATIONRUN, SYSTEMUSER_ID, TIMESTAMP) values (9120000, 9120000, ?, 'N', 'Y', 1, CURRENT_TIMESTAMP)", BU);
            // the rent and miscellaneous charge line types of the plant
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (9120000)");
            // Both line types share turnover group 9120000, the same group the test's
            // miscellaneous charge carries.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9120001, 'RVC rent', 1, 9120000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9120001, 1)", PLANT);
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9120015, 'RVC misc', 15, 9120000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9120015, 2)", PLANT);
            // The sequence is named after the unit code RVCBU; the last assertion expects its
            // start value, so nothing may draw from it before then.
            update(con, "create sequence if not exists SEQ_INVOICE_RVCBU start with 912000001");
            // a customer of the unit, invoiced monthly, its own debtor, invoiced up to 30 days ago
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9120000, 'Revenue street 1', '9120', 'Revenue city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (9120000)");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                    + "values (?, 9120000, 'RVC customer', 'Y', 9120000, ?, ?, ?, 1, 9120000, 9120000, 9120000, ?, 9120000, 0)", CUSTOMER, BU, BU, CUSTOMER, CUSTOMER);
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (9120000, 'RVC', 'RVC default cost center', ?)", CUSTOMER);
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (9120000, 'RVC')");
            // A cut-off 30 days back leaves yesterday's charge inside the period still to invoice.
            update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                    + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (?, 9120000, ?, ?, 9120000, CURRENT_DATE - 30, 'Y', 'N')", CUSTOMER, BU, BU);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 9120000)", CUSTOMER);
        }
        // Runs after the connection has closed, so the settings inserted above are read into the
        // server's settings list.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void revenueRunInvoicesAndThenRemovesItsRevenueInvoices() throws Exception {
        try (Connection con = TestServer.connection()) {
            // TYPERUN 2 marks the revenue run; AUTOSCHEDULENEXTRUN 'N' means no follow-up schedule
            // is created, and the cut-off and invoice date are today.
            update(con, "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, PROCESSINGDATE, TYPERUN, PRIORITY, STATUS, "
                    + "AUTOSCHEDULENEXTRUN, CUTOFFDATE, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) values (9120001, 9120000, CURRENT_DATE, 2, 1, 1, 'N', "
                    + "CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)");
            // Quantity 2 at price 12.5 gives the amount 25; it is created yesterday with no
            // INVOICEHEADER_ID, so it is free to be invoiced.
            update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, "
                    + "QUANTITY, PRICE, AMOUNT, TURNOVERGROUP_ID) values (9120001, ?, ?, CURRENT_DATE - 1, 'RVC set-up charge', 2, 12.5, 25, 9120000)", CUSTOMER, BU);

            // Runs the job a single time for the plant under process 75, the process registered in
            // setup.
            runOnce(con, 9120075, PLANT, 75);

            // the run counted its revenue invoice and finalized it; the clean up then found it among
            // the finalized revenue invoices of the unit and removed it
            assertEquals(1, number(con, "select INVOICECREATED from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = 9120001"));
            assertEquals(0, number(con, "select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ?", CUSTOMER));
            // the revenue invoice took no number of the unit's invoice sequence
            assertEquals(912000001, number(con, "select SEQ_INVOICE_RVCBU.NEXTVAL from DUAL"));
            // a revenue run does not take the charge: the real run still finds it
            assertEquals(0, number(con, "select nvl(INVOICEHEADER_ID, 0) from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = 9120001"));
        }
    }
}
