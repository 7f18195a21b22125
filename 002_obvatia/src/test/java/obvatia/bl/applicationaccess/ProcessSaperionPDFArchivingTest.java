/*
 * Covers the PDF archiving plant process, id 117. Setup builds a plant with keyword file format 1,
 * whose export path is a fresh temporary folder, plus one business unit, one customer and two
 * invoices; only the first is not yet archived. The test runs the process once and checks the
 * invoice flag, the PDF and keyword files, and EXPORT_READY.TXT in the PDFARCHIVING subfolder. It
 * then clears the second invoice's flag and runs again, while EXPORT_READY.TXT is still present,
 * to show that the second run archives nothing.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-117: the plant process that archives the settled invoices of the plant as PDF files
 * (ProcessSaperionPDFArchiving): with keyword file format 1 each invoice becomes a PDF and a keyword text file
 * in the PDFARCHIVING folder, is flagged as archived, and EXPORT_READY.TXT closes the batch; while that file
 * is there the next run exports nothing.
 */
public class ProcessSaperionPDFArchivingTest {

    /**
     * The ids are spaced so that PLANT + 1 and INVOICE + 1 serve as second keys without clashing.
     */
    static final long PLANT = 5600400;
    static final long BU = 5600401;
    static final long CUSTOMER = 5600410;
    static final long INVOICE = 5600420;

    /**
     * The folder is set as PDFEXPORTPATH; the process writes into its PDFARCHIVING subfolder.
     */
    static File exportFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // A new temporary folder on each start, so no EXPORT_READY.TXT from an earlier run blocks
        // the first run.
        exportFolder = Files.createTempDirectory("p6aarchive").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 117, "PDF archiving");
            // The plant's language is copied from plant 1. KEYWORDFILEFORMAT is 1, which matches
            // both PLANTPDFEXPORT rows.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, KEYWORDFILEFORMAT, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'P6C', 'P6A archive plant', LANGUAGE_ID, 'Y', 'N', 0, 1, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            // The code P6ABU3 is the business unit code that appears in the archive file names and
            // in the keyword line.
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'P6ABU3', 'P6A archive unit', ?)", BU, PLANT);
            // LOGDESTINATION 0 keeps the process log in the database, where logLines reads it.
            setting(con, PLANT, "LOGDESTINATION", "0", "I");
            setting(con, PLANT, "PDFEXPORTPATH", exportFolder.getPath(), "S");
            setting(con, PLANT, "WEIGHTUNIT", "kg", "S");
            setting(con, PLANT, "EXPORTCHARSET", "0", "I");
            // invoices are archived in keyword format 1; delivery notes are not archived
            update(con, "insert into PLANTPDFEXPORT (PLANTPDFEXPORT_ID, PLANT_ID, REPORTNUMBER, KEYWORDFILEFORMAT, EXPORTPDF) values (?, ?, 3, 1, 'Y')", PLANT, PLANT);
            // PLANT + 1 gives the second export row its own key.
            update(con, "insert into PLANTPDFEXPORT (PLANTPDFEXPORT_ID, PLANT_ID, REPORTNUMBER, KEYWORDFILEFORMAT, EXPORTPDF) values (?, ?, 1, 1, 'N')", PLANT + 1, PLANT);
            // The invoice frequency takes the plant id as its key; both invoices use it.
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (?, 4)", PLANT);
            // The customer number and debtor id both equal the customer id, so the keyword line
            // shows the same number twice.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID) "
                    + "values (?, ?, 'P6A archive customer', 'Y', 1, ?, ?, 1)", CUSTOMER, CUSTOMER, BU, CUSTOMER);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            // INVOICE starts unarchived ('N'). INVOICE + 1 starts archived ('Y'), so the first run
            // must skip it.
            for (long id : new long[] { INVOICE, INVOICE + 1 }) {
                update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                        + "DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMERNUMBER, DELTOCUSTOMERNUMBER, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE, INVOICEFREQUENCY_ID, "
                        + "PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, PDFARCHIVED) "
                        + "values (?, ?, DATE '2026-11-30', (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2'), ?, ?, ?, ?, ?, 1, 0, 1, ?, 25, 25, 25, ?)",
                        id, id, BU, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, PLANT, id == INVOICE ? "N" : "Y");
            }
        }
        // Reloads the system settings so the process reads the plant settings stored above.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void archivesTheSettledInvoiceOnceABatch() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 5600500, PLANT, 117);
            String log = logLines(con, 5600500);
            assertEquals(log, 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5600500"));
            // The run sets PDFARCHIVED to 'Y' on the invoice it exported.
            assertEquals(log, 1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and PDFARCHIVED = 'Y'", INVOICE));
            File archive = new File(exportFolder, "PDFARCHIVING");
            // Names follow INVOICE_<invoice id>_<business unit code>, with .txt for the keywords
            // and .pdf for the document.
            File keywords = new File(archive, "INVOICE_" + INVOICE + "_P6ABU3.txt");
            assertTrue(log, keywords.isFile() && new File(archive, "INVOICE_" + INVOICE + "_P6ABU3.pdf").isFile());
            // The keyword line holds the invoice number, the business unit code, the bill-to and
            // deliver-to customer numbers, and the invoice date as day, month and year digits,
            // then two empty fields. trim drops a trailing line break.
            assertEquals(INVOICE + ",P6ABU3," + CUSTOMER + "," + CUSTOMER + ",30112026,,", new String(Files.readAllBytes(keywords.toPath())).trim());
            // This file closes the batch. While it stays in the folder, later runs export nothing.
            assertTrue(log, new File(archive, "EXPORT_READY.TXT").isFile());
            // the invoice archived before is left out
            assertEquals(0, archive.listFiles((dir, name) -> name.contains("_" + (INVOICE + 1) + "_")).length);
            // a new invoice waits while the batch has not been picked up
            update(con, "update INVOICEHEADER set PDFARCHIVED = 'N' where INVOICEHEADER_ID = ?", INVOICE + 1);
            // The second run still ends with status 2, but it leaves INVOICE + 1 unarchived
            // because EXPORT_READY.TXT has not been removed.
            runOnce(con, 5600501, PLANT, 117);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5600501"));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and PDFARCHIVED = 'N'", INVOICE + 1));
        }
    }
}
