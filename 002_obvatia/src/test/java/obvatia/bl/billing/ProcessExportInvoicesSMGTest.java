/*
 * Checks the external-print export of invoices from setup to files. startServer builds one plant
 * and business unit whose export folder is a fresh temporary directory, an externally printed
 * customer, and two invoices of which only one still lacks an export date. The test then runs
 * process 113 twice through runOnce. The first run must leave a single ZIP, named after the unit's
 * sequence value, holding an index and a PDF of the open invoice, and must mark that invoice with
 * its run number. The second run must export nothing.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-113: the plant process that exports the finalized periodical invoices of each business unit for external
 * printing (ProcessExportInvoicesSMG): the invoices become PDF files of the export folder (through the report
 * server), an index file of the run lists them, and each invoice is marked with the run's number so that the
 * next run leaves it out.
 */
public class ProcessExportInvoicesSMGTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 4700400;
    private static final long BU = 4700400;
    private static final long CUSTOMER = 4700401;
    private static final long INVOICE = 4700411;

    /**
     * A temporary folder is created once per class run and its path becomes the EXPDIREXTINVOICE
     * setting, so the file listings below see only what this class's runs wrote.
     */
    private static File exportFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        exportFolder = Files.createTempDirectory("b4smg").toFile();
        try (Connection con = TestServer.connection()) {
            // A merge keyed on PROCESS_ID, so the process row is added or overwritten without
            // clashing with a row that may already be stored.
            update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (113, 'Export invoices for external printing', 'ExportInvoicesSMG', 'Y', 1, CURRENT_TIMESTAMP)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'BX')", PLANT);
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'B4X', 'Export test', 2, 2, 0)", PLANT);
            // The test plant copies its language from plant 1 instead of naming one, so it follows
            // whatever the base data gives that plant.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'B4X', 'Export test plant', LANGUAGE_ID, 'Y', 'N', 0, ?, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT, PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, EXTINVOICESNUMBERPREFIX) values (?, 'B4XBU', 'Export test unit', ?, 'B4')", BU, PLANT);
            // The run number is drawn from this sequence of the unit code, so the first export is
            // run 47 and a second one would be 48; the asserts on 47_*.ZIP, 47.txt and
            // EXTERNALPRINTRUN 47 rest on this start value.
            update(con, "create sequence if not exists SEQ_EXTPRINTINVOICES_B4XBU start with 47");
            // Each row gives name, value and value type: the log destination is the integer 0 and
            // the export folder a string; both are merged on NAME and PLANT_ID, so an existing row
            // is replaced, not duplicated.
            for (String[] s : new String[][] { { "LOGDESTINATION", "0", "I" }, { "EXPDIREXTINVOICE", exportFolder.getPath(), "S" } }) {
                update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                        + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values (?, ?, 'General', ?, ?, '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", s[0], PLANT, s[1], s[2]);
            }
            // The customer is its own debtor and master account, and its currency and country are
            // the rows created above with the plant's id.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, "
                    + "MASTERACCOUNT_ID) values (?, ?, 'B4 export customer', 'Y', ?, ?, ?, 1, ?, ?)", CUSTOMER, CUSTOMER, PLANT, BU, CUSTOMER, PLANT, CUSTOMER);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            // the debtor's invoices are printed externally
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PRINTINVOICE) values (?, 2)", CUSTOMER);
            // a finalized invoice, and one that an earlier run exported already
            for (long id : new long[] { INVOICE, INVOICE + 1 }) {
                // Both invoices share status 1102, today's date, the unit, the customer and an
                // amount of 25; only EXTERNALPRINTDATE differs, null for INVOICE and today for
                // INVOICE + 1, so the index must name only INVOICE.
                update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                        + "DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMERNUMBER, DELTOCUSTOMERNUMBER, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE, PARENTINVOICEHEADER_ID, "
                        + "PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, EXTERNALPRINTDATE) values (?, ?, CURRENT_DATE, 1102, ?, ?, ?, ?, ?, ?, 0, 1, -999, 25, 25, 25, ?)",
                        id, id, BU, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, PLANT, id == INVOICE ? null : new java.sql.Date(System.currentTimeMillis()));
                // Each invoice also gets an extra-info row holding just its id.
                update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID) values (?)", id);
            }
        }
        // The settings were written straight into the table, so the server's settings list is
        // rebuilt for the process to see the export folder and log destination.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void finalizedInvoicesAreExportedOnceWithAnIndexOfTheRun() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Stores plant process 4700406 for process 113 and runs it once; the next assert reads
            // the status it ended with.
            runOnce(con, 4700406, 113);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 4700406"));
            // the ZIP of run 47 holds its index, naming the invoice billed to its customer, and the invoice as PDF
            File[] zips = exportFolder.listFiles((dir, name) -> name.matches("47_\\d{8}\\.ZIP"));
            assertEquals(1, zips.length);
            Map<String, String> entries = new HashMap<>();
            try (ZipFile zip = new ZipFile(zips[0])) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    // Each entry is read whole and decoded as ISO-8859-1, so the index and the PDF
                    // can both be searched as strings by entry name.
                    entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1));
                }
            }
            String index = entries.get("47.txt");
            // The index must begin with the line customer number, billed customer number, invoice
            // number, BILL and 1, ended by CRLF; the entry names serve as the failure message.
            assertTrue(entries.keySet().toString(), index != null && index.startsWith("4700401,4700401,4700411,BILL,1\r\n"));
            // ANZFAKT:1 counts one invoice, and the already exported 4700412 must appear nowhere
            // in the index.
            assertTrue(index, index.contains("ANZFAKT:1") && !index.contains("4700412"));
            // The PDF entry name joins customer number and invoice number, and its content names
            // the Invoice.rpt report it was made from.
            assertTrue(entries.keySet().toString(), entries.get("I_4700401_4700411.pdf").contains("report=Invoice.rpt"));
            // marked with the run: the next run of the unit finds nothing to export
            assertEquals(47, number(con, "select EXTERNALPRINTRUN from INVOICEHEADER where INVOICEHEADER_ID = ?", INVOICE));
            // A second plant process, 4700407, runs for the same unit and would draw the next
            // sequence value.
            runOnce(con, 4700407, 113);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 4700407"));
            // No file with the next run number may appear, because no invoice is left without an
            // export date.
            assertEquals(0, exportFolder.listFiles((dir, name) -> name.startsWith("48")).length);
            // The export date that the first run set on the exported invoice stays set.
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and EXTERNALPRINTDATE is not null", INVOICE));
        }
    }

    /** Stores a plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, long process) throws Exception {
        // Fixes the plant to the test plant, so callers give only the plant process id and the
        // process number.
        TestServer.runOnce(con, id, PLANT, process);
    }

}
