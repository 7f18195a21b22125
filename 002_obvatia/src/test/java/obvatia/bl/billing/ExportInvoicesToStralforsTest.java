/*
 * Tests the scheduled external print export of process 55 for a plant of its own. Class setup
 * registers the process and builds plant PLANT with a country, currency, invoice frequency and
 * business unit that all share the PLANT id. Each test first calls exportFolder, which points
 * EXPDIREXTINVOICE at a new temp folder and stamps every open invoice as sent. It then seeds
 * debtors through customer and invoices through invoice, runs the process once with runOnce and
 * reads the single Exp_Stralfors_ file back with exportLines. Records are pipe-separated lines
 * whose first field is the record type, so the tests filter on prefixes such as IH|, IL|, PB| and
 * TX|.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-55: the external invoice print export (ExportInvoicesToStralfors.exportInvoices(plant)), run by the scheduler,
 * writes the finalized invoices not yet exported to Exp_Stralfors_<date>.csv of EXPDIREXTINVOICE and stamps them
 * exported, so that a second run leaves them out.
 */
public class ExportInvoicesToStralforsTest {

    /**
     * Every seeded id is PLANT plus a small offset, e.g. debtor PLANT + 1 is 6300201 and its
     * invoice PLANT + 11 is 6300211.
     */
    private static final long PLANT = 6300200;

    @BeforeClass
    public static void plantWithExportFolder() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // Process 55 is the one runOnce starts in each test.
            process(con, 55, "Export invoices to external print");
            plant(con, PLANT, "PL7S");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'P7')", PLANT);
            // The plant's country, currency, invoice frequency and business unit all reuse the id
            // PLANT, which customer and invoice then pass as foreign keys.
            update(con, "update PLANT set COUNTRY_ID = ? where PLANT_ID = ?", PLANT, PLANT);
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (?, 'PL7')", PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (?, 10)", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'PL7S', 'PL7 print unit', ?)", PLANT, PLANT);
        }
    }

    @Test
    public void finalizedInvoicesAreExportedOnce() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Called first so that only the invoices made below are still unsent when the process
            // runs.
            File folder = exportFolder(con);
            long debtor = PLANT + 1;
            customer(con, debtor, "PL7 print debtor");
            // Status 2 is picked up by the export and status 1 is not, as the checks on 6300212
            // show.
            invoice(con, PLANT + 11, debtor, "2");
            invoice(con, PLANT + 12, debtor, "1");

            // The second argument is the plant to export and 55 is the process; the first argument
            // differs per run.
            runOnce(con, 6300210, PLANT, 55);
            List<String> lines = exportLines(folder);
            String text = String.join("\n", lines);
            // plant header, invoice header with the debtor and its address, unit, delivery customer with the
            // delivery address, line, tax, invoice trailer and file trailer with the record count
            assertEquals(text, 9, lines.size());
            // The invoice header holds the debtor's name, its address from ADDRESS and the invoice
            // number 6300211; the street is Print street 5 because customer gives debtor PLANT + 1
            // that street.
            assertTrue(text, lines.get(1).startsWith("IH|1|1|1|") && lines.get(1).contains("|PL7 print debtor|||Print street 5||6302|Print city|")
                    && lines.get(1).contains("|6300211-"));
            // The delivery customer record takes its city and street from the header's DELTOCITY
            // and DELTOSTREET, and 10.00 from TOTALAMOUNTEXCLVAT.
            assertEquals("CU|1|1|1|0|1|1|6300201|PL7 print debtor|Drop city||||10.00|Drop street 8||", lines.get(3));
            assertTrue(text, lines.get(5).startsWith("IL|") && lines.get(5).contains("|PL7 print line|"));
            // The file trailer counts all 9 records, itself included.
            assertEquals("FT|1|9", lines.get(8));
            assertTrue(text, !text.contains("6300212"));
            // The exported invoice is stamped with today's date, while the one that is not
            // finalized keeps null.
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and EXPORTSTRALFORS = CURRENT_DATE", PLANT + 11));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and EXPORTSTRALFORS is null", PLANT + 12));

            // a second run of the day finds nothing left to send and leaves the file as it is
            runOnce(con, 6300211, PLANT, 55);
            // Comparing the whole text shows that the rerun adds no records, and since exportLines
            // still finds exactly one file, it creates no second file either.
            assertEquals(text, String.join("\n", exportLines(folder)));
        }
    }

    /**
     * A pay-by customer that gets its list apart (pay-by type 2): its list, headed by its name and invoice address
     * and summing the invoices it pays, goes out once in an envelope of its own before the first of them, and each
     * debtor's invoice follows in its own envelope.
     */
    @Test
    public void payByListGoesOutOnceBeforeTheInvoices() throws Exception {
        try (Connection con = TestServer.connection()) {
            File folder = exportFolder(con);
            long payBy = PLANT + 50;
            customer(con, payBy, "PL7 pay-by");
            // PAYBYCUSTOMER 2 on the billing info makes this customer's list go out on its own.
            update(con, "update CUSTOMERBILLINGINFO set PAYBYCUSTOMER = 2 where CUSTOMER_ID = ?", payBy);
            // Two debtors, PLANT + 51 and PLANT + 52, each get one invoice of status 2 whose extra
            // info names the pay-by customer.
            for (long debtor = PLANT + 51; debtor <= PLANT + 52; debtor++) {
                customer(con, debtor, "PL7 paid debtor");
                invoice(con, debtor + 10, debtor, "2");
                update(con, "update INVOICEHEADEREXTRAINFO set PAYBYCUSTOMER_LINK_ID = ? where INVOICEHEADER_ID = ?", payBy, debtor + 10);
            }

            runOnce(con, 6300220, PLANT, 55);
            List<String> lines = exportLines(folder);
            String text = String.join("\n", lines);
            List<String> payByLines = lines.stream().filter(l -> l.startsWith("PB|")).collect(Collectors.toList());
            assertEquals(text, 1, payByLines.size());
            // the list sums both invoices (excluding tax, tax, to pay) and names each of them
            assertTrue(text, payByLines.get(0).startsWith("PB|1|1|PL7 pay-by||||Print street 6300250||P7|6302|Print city|")
                    && payByLines.get(0).contains("|PL7|20.00|5.00|25.00|"));
            // There is one PD record for each paid invoice under the list.
            assertEquals(text, 2, lines.stream().filter(l -> l.startsWith("PD|1|1|")).count());
            List<String> headers = lines.stream().filter(l -> l.startsWith("IH|")).collect(Collectors.toList());
            assertEquals(text, 2, headers.size());
            // The list must come before the first invoice header.
            assertTrue(text, lines.indexOf(payByLines.get(0)) < lines.indexOf(headers.get(0)));
            // The invoice headers follow the list and are numbered 2 and 3 in their third field.
            assertTrue(text, headers.get(0).startsWith("IH|1|2|") && headers.get(1).startsWith("IH|1|3|"));
        }
    }

    /** A consolidated invoice (its own parent) goes out with the lines of the invoices it consolidates. */
    @Test
    public void consolidatedInvoiceGoesOutWithTheLinesOfItsChildren() throws Exception {
        try (Connection con = TestServer.connection()) {
            File folder = exportFolder(con);
            long debtor = PLANT + 70;
            customer(con, debtor, "PL7 consolidated debtor");
            invoice(con, PLANT + 71, debtor, "2");
            invoice(con, PLANT + 72, debtor, "2");
            invoice(con, PLANT + 73, debtor, "2");
            // The parent's own line is removed, so the only lines left to write are those of the
            // children.
            update(con, "delete from INVOICELINE where INVOICEHEADER_ID = ?", PLANT + 71);
            // Pointing all three headers, the parent itself included, at PLANT + 71 makes that
            // invoice the consolidated one.
            update(con, "update INVOICEHEADER set PARENTINVOICEHEADER_ID = ? where INVOICEHEADER_ID in (?, ?, ?)", PLANT + 71, PLANT + 71, PLANT + 72, PLANT + 73);
            update(con, "update INVOICELINE set DESCRIPTION = 'PL7 child line ' || INVOICEHEADER_ID where INVOICEHEADER_ID in (?, ?)", PLANT + 72, PLANT + 73);

            runOnce(con, 6300230, PLANT, 55);
            List<String> lines = exportLines(folder);
            String text = String.join("\n", lines);
            // one invoice header, with the lines of both children
            assertEquals(text, 1, lines.stream().filter(l -> l.startsWith("IH|")).count());
            assertTrue(text, text.contains("|PL7 child line 6300272|") && text.contains("|PL7 child line 6300273|"));
        }
    }

    /** Line type 18 is the tax line: it goes out as the invoice's tax record, the goods lines only as its lines. */
    @Test
    public void taxRecordsCarryOnlyTheTaxLine() throws Exception {
        try (Connection con = TestServer.connection()) {
            File folder = exportFolder(con);
            long debtor = PLANT + 90;
            customer(con, debtor, "PL7 taxed debtor");
            invoice(con, PLANT + 91, debtor, "2");
            // Adds a second goods line of amount 5 next to the one that invoice wrote.
            update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT, BILLEDQTY, PRICE) "
                    + "values (?, ?, 2, 'PL7', 'PL7 second line', 5, 1, 5)", PLANT + 92, PLANT + 91);
            // Type 18 marks this line as tax, and its rate of 25 is kept separately in
            // INVOICELINEVARIOUS.
            update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT) "
                    + "values (?, ?, 18, 3, 'VAT', 'PL7 tax line', 3.75)", PLANT + 93, PLANT + 91);
            update(con, "insert into INVOICELINEVARIOUS (INVOICELINE_ID, PERCENTAGE) values (?, 25)", PLANT + 93);

            runOnce(con, 6300290, PLANT, 55);
            List<String> lines = exportLines(folder);
            String text = String.join("\n", lines);
            // Only the tax line yields a TX record, with rate 25.00 and amount 3.75; the goods
            // lines yield none.
            assertEquals(text, List.of("TX|1|1|1|25.00|3.75"), lines.stream().filter(l -> l.startsWith("TX|")).collect(Collectors.toList()));
            List<String> goods = lines.stream().filter(l -> l.startsWith("IL|")).collect(Collectors.toList());
            // The tax line is not written as a goods line, so two IL records remain.
            assertEquals(text, 2, goods.size());
            assertTrue(text, goods.get(0).contains("|PL7 print line|") && goods.get(1).contains("|PL7 second line|"));
        }
    }

    /** The line records under one line-type record are numbered 1, 2, ... in turn. */
    @Test
    public void linesOfOneTypeAreNumberedInTurn() throws Exception {
        try (Connection con = TestServer.connection()) {
            File folder = exportFolder(con);
            long debtor = PLANT + 80;
            customer(con, debtor, "PL7 two line debtor");
            invoice(con, PLANT + 81, debtor, "2");
            // Inserted, like the line that invoice wrote, without a line type of its own, so both
            // goods lines fall under one line-type record.
            update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT, BILLEDQTY, PRICE) "
                    + "values (?, ?, 2, 'PL7', 'PL7 second line', 5, 1, 5)", PLANT + 82, PLANT + 81);

            runOnce(con, 6300280, PLANT, 55);
            List<String> lines = exportLines(folder);
            String text = String.join("\n", lines);
            List<String> goods = lines.stream().filter(l -> l.startsWith("IL|")).collect(Collectors.toList());
            assertEquals(text, 2, goods.size());
            // The running number sits in the ninth pipe-separated field, index 8, and counts 1 and
            // then 2.
            assertEquals(text, 1, Integer.parseInt(goods.get(0).split("\\|")[8].trim()));
            assertEquals(text, 2, Integer.parseInt(goods.get(1).split("\\|")[8].trim()));
        }
    }

    /** A new export folder for the test; the invoices of other tests count as sent already. */
    private static File exportFolder(Connection con) throws Exception {
        // A fresh folder per test lets exportLines assert that there is exactly one export file.
        File folder = Files.createTempDirectory("plant-ext-inv").toFile();
        setting(con, PLANT, "EXPDIREXTINVOICE", folder.getPath(), "S");
        // The settings list is rebuilt so that the export sees the new folder.
        AppServer.getInstance().buildSystemSettingsList();
        // Stamping every unsent invoice with a date in 2000 keeps the invoices of earlier tests
        // out of this test's file.
        update(con, "update INVOICEHEADER set EXPORTSTRALFORS = DATE '2000-01-01' where EXPORTSTRALFORS is null");
        return folder;
    }

    private static List<String> exportLines(File folder) throws Exception {
        // Only files whose names start with Exp_Stralfors_ and end in .csv count, and there must
        // be exactly one.
        File[] files = folder.listFiles((d, n) -> n.startsWith("Exp_Stralfors_") && n.endsWith(".csv"));
        assertEquals(1, files.length);
        return Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1);
    }

    private static void customer(Connection con, long id, String name) throws Exception {
        // The address shares the customer id; debtor PLANT + 1 gets Print street 5, and every
        // other customer gets Print street followed by its id.
        update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, ?, '6302', 'Print city')", id, id == PLANT + 1 ? "Print street 5" : "Print street " + id);
        // The customer is its own debtor and master account, and the address above serves as both
        // its invoice and its visit address.
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, INVOICEADDRESS_ID, "
                + "VISITADDRESS_ID, MASTERACCOUNT_ID, COUNTRY_ID, CURRENCY_ID) values (?, ?, ?, 'Y', ?, 1, ?, ?, ?, ?, ?, ?)",
                id, id, name, id, PLANT, id, id, id, PLANT, PLANT);
        // The customer link has the same id as the customer, so invoice can pass the customer id
        // as both bill-to and delivery link.
        update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, ?, ?)", id, id, id, name);
        update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, TIMESTAMP) values (?, CURRENT_TIMESTAMP)", id);
    }

    private static void invoice(Connection con, long id, long debtor, String status) throws Exception {
        // The invoice is dated today for the past week, 10 excluding tax and 12.5 to pay, with its
        // status found by code among the IN statuses; if that code has no row, nothing is
        // inserted.
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, PAYTHISAMOUNT, TOTALAMOUNTEXCLVAT, "
                + "BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, CURRENCY_ID, DOCUMENTTYPE, STATUS_ID, STREET, "
                + "ZIPCODE, CITY, DELTOSTREET, DELTOCITY) select ?, ?, CURRENT_DATE, CURRENT_DATE - 7, CURRENT_DATE - 1, 12.5, 10, ?, ?, ?, ?, ?, 1, STATUS_ID, "
                + "'Print street 5', '6302', 'Print city', 'Drop street 8', 'Drop city' from STATUS where STATUSTYPE = 'IN' and CODE = ?",
                id, id, debtor, debtor, PLANT, PLANT, PLANT, status);
        // An empty extra info row, which the pay-by test later updates.
        update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID) values (?)", id);
        // One extended line of 2 at 5, for an amount of 10.
        update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT, EXTEND, ADJUSTEDAMOUNT, BILLEDQTY, PRICE) "
                + "values (?, ?, 1, 'PL7', 'PL7 print line', 10, 'Y', 0, 2, 5)", id, id);
    }
}
