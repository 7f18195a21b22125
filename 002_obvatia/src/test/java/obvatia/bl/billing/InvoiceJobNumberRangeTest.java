/*
 * Sets up one plant with a business unit, an invoice job for that unit, two customers who each
 * hold one miscellaneous charge, and a schedule row dated today. It then runs plant process 75
 * once and checks what the run produced. Invoice numbers come from a sequence for the unit that
 * starts at 804000001, so two invoices should take 804000001 and 804000002. The test checks that
 * both invoices exist for the two customers, and that the OK log written under a temporary
 * directory names them as the first and the last number.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.setting;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-75: the OK log of a generation run of the invoice job (plant process 75) names the first and
 * the last invoice number the run gave its business unit.
 */
public class InvoiceJobNumberRangeTest {

    /**
     * PLANT (80400) is reused as the id of the currency, country, plant, business unit, frequency,
     * job, turnover group, address, payment terms and activity. It is also the base of the
     * customer ids 80401 and 80402 and of the plant process id 80475.
     */
    private static final long PLANT = 80400;

    @Test
    public void okLogNamesTheFirstAndLastInvoiceNumber() throws Exception {
        TestServer.start();
        // A new temporary directory starts empty, so any _OK.log that okLog finds there was
        // written by this run.
        File logDir = Files.createTempDirectory("invoicejob-numbers").toFile();
        try (Connection con = TestServer.connection()) {
            // Merge by key inserts process 75, or overwrites the row if it already exists, so
            // setup does not fail when the process is already registered.
            update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (75, 'Invoice job', 'InvoiceJob', 'Y', 1, CURRENT_TIMESTAMP)");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'IJN', 'Numbers', 2, 2, 0)", PLANT);
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (?, 'IJ', 'Numbers country', ?)", PLANT, PLANT);
            // The plant copies LANGUAGE_ID from plant 1. If plant 1 is missing, the select yields
            // no row and no plant is inserted, which breaks every later insert that refers to
            // PLANT.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'IJN', 'Numbers plant', LANGUAGE_ID, 'Y', 'N', 0, ?, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT, PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'IJNBU', 'Numbers unit', ?)", PLANT, PLANT);
            // The job's log directory is pointed at the temporary directory, which is where okLog
            // later searches.
            setting(con, PLANT, "INVOICEJOBLOGDIR", logDir.getPath(), "S");
            setting(con, PLANT, "LOGDESTINATION", "1", "I");
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (?, 'IJN monthly', 3, 'N', 3)", PLANT);
            update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, DEFAULTFREQUENCY) values (?, ?, 0, 'Y')", PLANT, PLANT);
            update(con, "insert into INVOICEJOB (INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, INVOICEFREQUENCY_ID, INVOICETYPE, EXCLUDECUSTOMERSINCLUSTER, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, 'IJNJOB', 'Numbers job', 'Y', ?, 1, 'N', 1, CURRENT_TIMESTAMP)", PLANT, PLANT);
            update(con, "insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, SIMULATIONRUN, GENERATIONRUN, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 'Y', 'Y', 1, CURRENT_TIMESTAMP)", PLANT, PLANT, PLANT);
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (?)", PLANT);
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (?, 'IJN rent', 1, ?)", PLANT, PLANT);
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, ?, 1)", PLANT, PLANT);
            // The second line type gets id PLANT + 15 = 80415, matching its TYPE of 15. Its
            // sequence number 2 orders it after the rent type.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (?, 'IJN misc', 15, ?)", PLANT + 15, PLANT);
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, ?, 2)", PLANT, PLANT + 15);
            // The sequence name ends with the unit code IJNBU, and the assertions expect the run's
            // invoice numbers to be its first two values. Because of "if not exists", a sequence
            // that already exists keeps its current value and does not restart at 804000001.
            update(con, "create sequence if not exists SEQ_INVOICE_IJNBU start with 804000001");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Numbers street 1', '8040', 'Numbers city')", PLANT);
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (?)", PLANT);
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (?, 'IJN')", PLANT);
            // two customers of the unit, each its own debtor, each with a charge to invoice
            for (long customer = PLANT + 1; customer <= PLANT + 2; customer++) {
                // Parameters in column order: the customer id, customer number, debtor and master
                // account take the customer's own id. The currency, both business units, country,
                // both addresses and the invoice frequency take PLANT.
                update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                        + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                        + "values (?, ?, 'IJN customer', 'Y', ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, 0)",
                        customer, customer, PLANT, PLANT, PLANT, customer, PLANT, PLANT, PLANT, customer, PLANT);
                update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (?, 'IJN', 'IJN cost center', ?)", customer, customer);
                // A cut-off 30 days back and a charge dated yesterday place each charge after the
                // customer's cut-off and before the schedule's cut-off of today.
                update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                        + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (?, ?, ?, ?, ?, CURRENT_DATE - 30, 'Y', 'N')",
                        customer, PLANT, PLANT, PLANT, PLANT);
                update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", customer, customer);
                update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, ?)", customer, PLANT);
                update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, "
                        + "QUANTITY, PRICE, AMOUNT, TURNOVERGROUP_ID) values (?, ?, ?, CURRENT_DATE - 1, 'IJN charge', 1, 10, 10, ?)", customer, customer, PLANT, PLANT);
            }
            // The schedule row for job PLANT has processing date, cut-off and invoice date all set
            // to today.
            update(con, "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, PROCESSINGDATE, TYPERUN, PRIORITY, STATUS, "
                    + "AUTOSCHEDULENEXTRUN, CUTOFFDATE, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, CURRENT_DATE, 1, 1, 1, 'N', "
                    + "CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)", PLANT, PLANT);
            // Called only after the setting rows above are written, so the list is built with them
            // present.
            AppServer.getInstance().buildSystemSettingsList();

            // Runs plant process id PLANT + 75 = 80475 for plant PLANT and process 75.
            TestServer.runOnce(con, PLANT + 75, PLANT, 75);

            // The count is 2 only if each customer got a header carrying one of the two sequence
            // numbers. A header with any other number is not counted.
            assertEquals(2, number(con, "select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID in (?, ?) and INVOICENUMBER in (804000001, 804000002)",
                    PLANT + 1, PLANT + 2));
            String log = okLog(logDir);
            // The log text is the assertion message, so a failure prints the whole log. The
            // expected text has no space between "no" and the number.
            assertTrue(log, log.contains("First invoice no804000001"));
            assertTrue(log, log.contains("Last invoice no804000002"));
        }
    }

    /**
     * Returns the first file under logDir whose name ends in "_OK.log", decoded as ISO-8859-1,
     * which maps every byte to a character and so never fails to decode. If no such file exists,
     * orElseThrow throws NoSuchElementException. Try-with-resources closes the walk stream.
     */
    private static String okLog(File logDir) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(logDir.toPath())) {
            java.nio.file.Path ok = files.filter(p -> p.getFileName().toString().endsWith("_OK.log")).findFirst().orElseThrow();
            return new String(Files.readAllBytes(ok), StandardCharsets.ISO_8859_1);
        }
    }

}
