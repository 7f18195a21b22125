/*
 * Checks the Rotaform print export end to end. Each test seeds customers, invoice headers and
 * lines over a JDBC connection, then points the plant's EXPDIRROTAFORM and EXPFILENAMEROTAFORM
 * settings at a fresh temp folder. It runs the export bean inside the plant through export, reads
 * the single file back as ISO-8859-1 and compares fixed-width record slices built with pad. Server
 * start, PLANT and BU come from ExportPOKardexShuttleTest, and the InvoiceFinalizationTest
 * callback collects the errors the export reports. The first test runs the export a second time to
 * show that marked invoices are not picked up again.
 */
package obvatia.bl.billing;

import static obvatia.bl.billing.ExportPOKardexShuttleTest.BU;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.PLANT;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.inPlant;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;

import org.junit.Test;

/**
 * G9: the Rotaform export a client starts for a period (ExportInvoicesToRotaform.exportInvoices) writes one
 * fixed-width file into the plant's EXPDIRROTAFORM folder: A1, per envelope the N1-N4 headers of each settled
 * invoice (bill-to name, contact person, invoice address, delivery customer's visit address, collection
 * responsible, payment terms, amounts) with one S1 record per extended line, then T1 and Z1. Lines of zero amount
 * are left out when the line's suppress setting is 0; exported invoices are marked and not found again.
 */
public class ExportInvoicesToRotaformTest {

    @Test
    public void settledInvoiceIsWrittenInOneEnvelopeAndMarked() throws Exception {
        // startServer of the shuttle test brings up the server with the PLANT and BU rows that the
        // header insert and inPlant refer to.
        ExportPOKardexShuttleTest.startServer();
        File dir = Files.createTempDirectory("g9b-rotaform").toFile();
        try (Connection con = TestServer.connection()) {
            // The visit address belongs to the delivery customer and feeds N2, while the address
            // columns on the invoice header itself feed N1.
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (6940010, 'Visit lane 4', '1234 AB', 'Deliverytown')");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID, VISITADDRESS_ID) values (6940001, 6940001, 'G9B customer', 1, 6940010)");
            update(con, "insert into EMPLOYEE (EMPLOYEE_ID, NAME) values (6940011, 'G9B Collector')");
            // The collection responsible is reached through the customer's billing info, so N3
            // shows the employee name G9B Collector.
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, COLLECTIONRESPONSIBLE_ID) values (6940001, 6940011)");
            // The status is looked up by code 2 of type IN in the same statement; 36.3 to pay
            // against 30 excluding VAT gives the 6.30 VAT that N3 expects.
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, "
                    + "INVOICEBUSINESSUNIT_ID, DOCUMENTTYPE, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, STREET, ZIPCODE, CITY, CONTACTPERSONNAME, STATUS_ID) "
                    + "select 6940002, 6940002, DATE '2031-03-10', 6940001, 6940001, ?, 1, 30, 36.3, 'Invoice street 1', '9999 ZZ', 'Billcity', "
                    + "'J. Contact', STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2'", BU);
            update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTTERMSDESCRIPTION) values (6940002, 'Net 30 days')");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE) values (6940020, 1)");
            line(con, 6940021, 1, 3, 10, 30);
            line(con, 6940022, 2, 0, 10, 0);
        }
        plantSetting(PLANT, "EXPDIRROTAFORM", dir.getPath(), "S");
        plantSetting(PLANT, "EXPFILENAMEROTAFORM", "G9BROTA", "S");
        // The no-argument export covers March 2031, which holds the invoice date 2031-03-10.
        InvoiceFinalizationTest.Callback callback = export();
        assertEquals("[]", callback.errors.toString());
        // Exactly one file is expected, and its name must start with the EXPFILENAMEROTAFORM
        // value.
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("G9BROTA"));
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1);
        List<String> tags = new ArrayList<String>();
        for (String line : lines) {
            // Every record is padded to the same 474 characters, so the record tag is always the
            // first two characters.
            assertEquals(474, line.length());
            tags.add(line.substring(0, 2));
        }
        assertEquals("[A1, N1, N2, N3, N4, S1, T1, Z1]", tags.toString());
        // N1 ends with the invoice address taken from the header columns: street padded to 30, zip
        // code to 15 and city to 30.
        assertEquals("N1000001000006940002" + pad("G9B customer", 80) + pad("J. Contact", 40) + pad("Invoice street 1", 30) + " ".repeat(11)
                + pad("9999 ZZ", 15) + pad("Billcity", 30), lines.get(1).substring(0, 226));
        // N2 repeats the name and contact but carries the delivery customer's visit address
        // instead.
        assertEquals("N2000001" + pad("G9B customer", 80) + pad("J. Contact", 40) + pad("Visit lane 4", 30) + " ".repeat(10)
                + pad("1234 AB", 15) + pad("Deliverytown", 30), lines.get(2).substring(0, 213));
        assertTrue(lines.get(3), lines.get(3).startsWith("N3000001" + " ".repeat(30) + pad("G9B Collector", 40)));
        // After the bill-to customer number and the invoice date as yyyyMMdd, the amount block
        // reads 30.00 excluding VAT, 6.30 VAT and 36.30 to pay.
        assertTrue(lines.get(3), lines.get(3).contains(pad("Net 30 days", 40) + "000006940001" + "20310310" + "000030.00" + "000006.30" + "000036.30"));
        assertEquals("S10000010010108" + pad("Naberekeningen", 40) + pad("G9BART", 12) + pad("Line 1", 40) + "000000000003" + "000010.00"
                + "00.00" + "000030.00", lines.get(5).substring(0, 142));
        // T1 totals the envelope at 30.00, the amount excluding VAT.
        assertEquals("T1000001000007000030.00", lines.get(6).substring(0, 23));
        // Z1 holds 000008, the number of lines in the file, followed by 36.30, the amount to pay.
        assertEquals("Z1000008000000036.30", lines.get(7).substring(0, 20));
        try (Connection con = TestServer.connection()) {
            // The export stamps EXPORTROTAFORM on the invoice, and that stamp keeps it out of the
            // next run.
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 6940002 and EXPORTROTAFORM is not null"));
        }

        // With the only March invoice now marked, the rerun reports one error and writes no second
        // file.
        callback = export();
        assertEquals(1, callback.errors.size());
        assertEquals(1, dir.listFiles().length);
    }

    /** An extended addition of a line of an invoice whose customer has the appendix (type 19) is written as S3 record. */
    @Test
    public void additionOfTheLineIsWrittenInTheAppendix() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        File dir = Files.createTempDirectory("g9b-rotaform-add").toFile();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (6940101, 6940101, 'G9B appendix customer', 1)");
            // Appendix type 19 on the bill-to customer makes the export write additions of
            // extended lines.
            update(con, "insert into CUSTOMERINVOICEAPPENDIX (CUSTOMER_ID, INVOICEAPPENDIX_ID, INVOICEAPPENDIXTYPE) values (6940101, 6940103, 19)");
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, "
                    + "INVOICEBUSINESSUNIT_ID, DOCUMENTTYPE, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, STATUS_ID) select 6940102, 6940102, DATE '2031-04-10', "
                    + "6940101, 6940101, ?, 1, 20, 20, STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2'", BU);
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, TYPE) values (6940120, 1)");
            update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, LINENUMBER, CODE, DESCRIPTION, "
                    + "BILLEDQTY, PRICE, AMOUNT, EXTEND, DISCOUNTPERCENTAGE, SERVICE) values (6940121, 6940102, 6940120, 8, 1, 'G9BADD', 'Addition line', 2, 10, 20, 'Y', 0, 0)");
            // The wearer is reached from the addition through its employment, and its full name
            // leads the S3 record.
            update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, FULLNAME) values (6940131, 6940101, 'G9B Wearer')");
            update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (6940130, 6940131)");
            update(con, "insert into INVOICELINEADDITION (INVOICELINE_ID, SEQUENCENUMBER, WEEK, YEAR, QUANTITY, EXTENDED, NUMBEROFDISTINCTWEEKS, "
                    + "WEAREREMPLOYMENT_ID) values (6940121, 1, 14, 2031, 2, 'Y', 1, 6940130)");
        }
        plantSetting(PLANT, "EXPDIRROTAFORM", dir.getPath(), "S");
        plantSetting(PLANT, "EXPFILENAMEROTAFORM", "G9BROTA", "S");
        // The period is April 2031 here so that it holds the invoice date 2031-04-10.
        InvoiceFinalizationTest.Callback callback = export(Date.valueOf("2031-04-01"), Date.valueOf("2031-04-30"));
        assertEquals("[]", callback.errors.toString());
        List<String> lines = Files.readAllLines(dir.listFiles()[0].toPath(), StandardCharsets.ISO_8859_1);
        // The S3 record holds the wearer, the line code and description, then week 14 of the
        // addition, quantity 2, price 10.00 and amount 20.00.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("S3000001001" + pad("G9B Wearer", 40) + pad("G9BADD", 12)
                + pad("Addition line", 40) + "1401000002000010.00000020.00")));
    }

    /**
     * Runs the export over March 2031, the period of the first test.
     */
    private static InvoiceFinalizationTest.Callback export() throws Exception {
        return export(Date.valueOf("2031-03-01"), Date.valueOf("2031-03-31"));
    }

    /**
     * A new callback per run keeps the errors of one run apart from the next, and the export runs
     * inside PLANT so that it reads that plant's settings.
     */
    private static InvoiceFinalizationTest.Callback export(Date from, Date to) throws Exception {
        InvoiceFinalizationTest.Callback callback = new InvoiceFinalizationTest.Callback();
        inPlant(PLANT, () -> {
            Main.getBean(ExportInvoicesToRotaform.class).exportInvoices(callback, from, to);
            return null;
        });
        return callback;
    }

    /** An extended line of type 1, sub type 8 whose zero amount is suppressed (suppress setting 0). */
    private static void line(Connection con, long id, int number, double qty, double price, double amount) throws Exception {
        // Every line hangs on invoice 6940002 and line type 6940020, so this helper only fits the
        // first test.
        update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, LINENUMBER, CODE, DESCRIPTION, "
                + "BILLEDQTY, PRICE, AMOUNT, EXTEND, DISCOUNTPERCENTAGE, SERVICE) values (?, 6940002, 6940020, 8, ?, 'G9BART', ?, ?, ?, ?, 'Y', 0, 0)",
                id, number, "Line " + number, qty, price, amount);
    }

    private static String pad(String text, int width) {
        return String.format("%-" + width + "s", text);
    }
}
