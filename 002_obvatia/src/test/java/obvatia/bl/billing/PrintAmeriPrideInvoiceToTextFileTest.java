/*
 * Checks the route invoice text print by seeding one plant, business unit, customer and invoice in
 * the test database and having PrintAmeriPrideInvoiceToTextFile print that invoice into the
 * plant's print jobs folder. The session, transaction and folder listing come from the static
 * helpers of PrintInvoiceToTextFileTest, so the print runs in a session of plant P68 and unit
 * P68BU. The seeded customer asks for two invoice copies. The test reads back the single
 * DIRECTINVOICE file and checks the customer, address and line code, and one ORIGINAL and one
 * DUPLICATE heading.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.billing.PrintInvoiceToTextFileTest.inPlantSession;
import static obvatia.bl.billing.PrintInvoiceToTextFileTest.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G10: the route invoice text print (PrintAmeriPrideInvoiceToTextFile), written to the plant's print
 * jobs folder in a session of the plant as the invoice dialogs start it; ids 68001xx.
 */
public class PrintAmeriPrideInvoiceToTextFileTest {

    /**
     * All seeded rows take their ids from these values; PLANT is also used as the id of the
     * currency, the plant address and the lookup rows, and BU has the same number but lives in
     * another table.
     */
    private static final long PLANT = 6800100;
    private static final long BU = 6800100;
    private static final long CUSTOMER = 6800101;
    private static final long INVOICE = 6800111;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'P68', 'G10 print test', 2, 2, 0)", PLANT);
            // The plant copies LANGUAGE_ID from plant 1, so this insert adds no row unless plant 1
            // exists.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'P68', 'G10 print plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'P68BU', 'G10 print unit', ?)", BU, PLANT);
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Route street 8', '6801', 'Route city')", CUSTOMER);
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Plant street 68', '6800', 'Plant city')", PLANT);
            // The plant's address is linked only after both the plant and the address row exist.
            update(con, "update PLANT set ADDRESS_ID = ? where PLANT_ID = ?", PLANT, PLANT);
            // what the full customer load reads
            update(con, "insert into SALESAREA (SALESAREA_ID, CODE) values (?, 'P68SA')", PLANT);
            update(con, "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (?, 'P68MS')", PLANT);
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'P6')", PLANT);
            update(con, "insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (?, 'P68CM')", PLANT);
            update(con, "insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (?, 'DN', 'P68DN')", PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (?, 68)", PLANT);
            // INVOICECOPIES = 2 is what the duplicate check in the test depends on; the customer's
            // own addresses, debtor and master account point to CUSTOMER, and the lookup ids point
            // to the rows keyed by PLANT.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, "
                    + "INVOICEADDRESS_ID, VISITADDRESS_ID, MAILADDRESS_ID, MASTERACCOUNT_ID, SALESAREA_ID, MARKETSEGMENT_ID, COUNTRY_ID, COMMUNICATIONMETHOD_ID, "
                    + "DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, INVOICEFREQUENCY_ID, INVOICECOPIES) "
                    + "values (?, ?, 'G10 route customer', 'Y', ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 2)",
                    CUSTOMER, CUSTOMER, PLANT, BU, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, PLANT, PLANT, PLANT, PLANT, PLANT, PLANT, PLANT);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (?)", CUSTOMER);
            // The header amounts of 24 match the single line below (8 × 3 = 24); the invoice
            // number is the same value as its id, and the address and customer text is repeated on
            // the header.
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, "
                    + "BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, STREET, ZIPCODE, CITY, "
                    + "BILLTOCUSTOMERNUMBER, BILLTOCUSTOMERNAME, DELTOCUSTOMERNUMBER, DELTOCUSTOMERNAME, DELTOSTREET, DELTOZIPCODE, DELTOCITY) "
                    + "values (?, ?, CURRENT_DATE, CURRENT_DATE, CURRENT_DATE, 1102, ?, ?, ?, ?, 0, 1, 24, 24, 24, 'Route street 8', '6801', 'Route city', ?, 'G10 route customer', ?, "
                    + "'G10 route customer', 'Route street 8', '6801', 'Route city')", INVOICE, INVOICE, BU, CUSTOMER, CUSTOMER, PLANT, CUSTOMER, CUSTOMER);
            update(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID) values (?)", INVOICE);
            // a rent line (the factory rent line type: id = type)
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE) select 1, 'Rent', 1 from DUAL "
                    + "where not exists (select 1 from INVOICELINETYPE where INVOICELINETYPE_ID = 1)");
            // Uses line type 1, which the insert above only adds when no row with that id exists
            // yet; the line id is the invoice id.
            update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, LINENUMBER, CODE, DESCRIPTION, BILLEDQTY, PRICE, AMOUNT) "
                    + "values (?, ?, 1, 1, 'G10MAT', 'G10 floor mat', 8, 3, 24)", INVOICE, INVOICE);
            update(con, "insert into INVOICELINEPRODUCT (INVOICELINE_ID) values (?)", INVOICE);
        }
        // Runs after all inserts, at the end of the class setup.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * Deletes DIRECTINVOICE files left in P68's print jobs folder so that printedText finds only
     * the file of the current test, including on a rerun against the same folder.
     */
    @Before
    public void clearPrintJobs() throws Exception {
        for (Path old : printed("P68", "DIRECTINVOICE")) {
            Files.delete(old);
        }
    }

    /** The invoice is printed once as original and once more, as duplicate, for the customer's second copy. */
    @Test
    public void routeInvoiceIsPrintedWithItsCopies() throws Exception {
        // The print runs inside a session of the seeded plant and unit and in a transaction, as
        // set up by inPlantSession.
        inPlantSession(PLANT, "P68", BU, "P68BU", () -> Main.getBean(PrintAmeriPrideInvoiceToTextFile.class)
                .printInvoices(null, new ArrayList<>(Arrays.asList(INVOICE)), false, true, null));
        String text = printedText("DIRECTINVOICE");
        assertTrue(text, text.contains("G10 route customer") && text.contains("Route street 8") && text.contains("G10MAT"));
        // With two copies, the invoice is expected once with an ORIGINAL heading and once with a
        // DUPLICATE heading; the leading space keeps the ORIGINAL count exact.
        assertEquals(text, 1, count(text, " ORIGINAL\r\n"));
        assertEquals(text, 1, count(text, "DUPLICATE\r\n"));
    }

    /**
     * Fails unless exactly one file with the prefix exists, then returns its whole content.
     */
    private static String printedText(String prefix) throws Exception {
        List<Path> files = printed("P68", prefix);
        assertEquals(files.toString(), 1, files.size());
        // ISO-8859-1 maps each byte to one character, so reading never fails on any byte value.
        return new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
    }

    /**
     * Counts literal occurrences: with a limit of -1 split keeps trailing empty pieces, so "aXbX"
     * split on "X" gives ["a", "b", ""] and 3 - 1 = 2; Pattern.quote makes the part a literal, not
     * a regex.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
