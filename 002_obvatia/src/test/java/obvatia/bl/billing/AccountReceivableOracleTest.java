/*
 * Three independent tests of plant processes for an Oracle AR interface. Each test starts the test
 * server, creates a temp folder, and on one connection registers the process number, a plant and
 * its file settings, rebuilds the settings list and inserts data. It then calls runOnce with a
 * fresh PLANTPROCESS id and checks that the run's STATUS is 2 and what was written. Process 40
 * imports a late-charge file, 42 exports invoice info and 41 exports customer info; the import
 * test and the invoice test each run twice to show that a second run replaces a row or leaves
 * exported invoices out. The helpers at the end build fixture rows, the expected export lines and
 * fixed-width input records.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-40: the plant process that imports the late charges of the Oracle AR system
 * (AccountReceivableOracle.importOracleAccountReceivableLateCharge) books one finance charge per fixed-width line
 * of IMPORTLATECHARGEFILE (customer number, amount, cut-off date MMDDYYYY), skips lines of unknown customers,
 * updates the charge of a debtor and date it already has, and moves the file to the Processed folder beside it.
 */
public class AccountReceivableOracleTest {

    /**
     * Plant of the late-charge test.
     */
    private static final long PLANT = 5300400;
    /**
     * Serves as customer id, customer number and customer link id; the import reads the number,
     * and FINANCECHARGE is checked by link id.
     */
    private static final long CUSTOMER = 5300401;

    @Test
    public void lateChargesAreBookedOncePerDebtorAndDate() throws Exception {
        TestServer.start();
        // A fresh folder per run, so the Processed subfolder and the moved file come only from
        // this test.
        File folder = Files.createTempDirectory("p5c-ar").toFile();
        File file = new File(folder, "latecharges.txt");
        try (Connection con = TestServer.connection()) {
            process(con, 40, "Import Oracle AR late charges");
            plant(con, PLANT, "P5C5");
            // The process reads its input path from this plant setting, so the settings list is
            // rebuilt right after.
            setting(con, PLANT, "IMPORTLATECHARGEFILE", file.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, LANGUAGE_ID) values (?, ?, 'P5C late charges', 'Y', 1)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);

            // The second record's customer number has no CUSTOMER row and must be skipped without
            // failing the run.
            write(file, line(CUSTOMER, "12.50", "11302026") + line(5399999, "7.00", "11302026"));
            // Runs process 40 once for the plant under PLANTPROCESS id 5300410.
            runOnce(con, 5300410, PLANT, 40);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5300410"));
            // AMOUNTDUE is scaled by 100 to compare as a whole number: 12.50 gives 1250.
            assertEquals(1250, number(con, "select AMOUNTDUE * 100 from FINANCECHARGE where CUSTOMER_LINK_ID = ? and CUTOFFDATE = DATE '2026-11-30'", CUSTOMER));
            assertEquals(0, number(con, "select count(*) from FINANCECHARGE where CUSTOMER_LINK_ID = 5399999"));
            // The input file must be gone from its folder and present in Processed beside it.
            assertFalse(file.exists());
            assertTrue(new File(new File(folder, "Processed"), "latecharges.txt").isFile());

            // a new file for the same debtor and date replaces the amount
            write(file, line(CUSTOMER, "20.00", "11302026"));
            // A new PLANTPROCESS id is used for the second run of the same process.
            runOnce(con, 5300411, PLANT, 40);
            // Still a single charge for this debtor and date; the import updates the row instead
            // of adding one.
            assertEquals(1, number(con, "select count(*) from FINANCECHARGE where CUSTOMER_LINK_ID = ?", CUSTOMER));
            // 20.00 replaced 12.50, so 20.00 × 100 = 2000.
            assertEquals(2000, number(con, "select AMOUNTDUE * 100 from FINANCECHARGE where CUSTOMER_LINK_ID = ?", CUSTOMER));
        }
    }

    /**
     * D-42: the invoice-info export writes the finalized, not yet exported invoices of the plant, tab-separated,
     * to FINEXPORTDIRECTORY/FINEXPORTFILENAME and marks them exported, so a second run leaves them out.
     */
    @Test
    public void invoiceInfoGoesToTheConfiguredFileOnce() throws Exception {
        TestServer.start();
        // Plant of the invoice export; its business unit 5800101 is the invoice unit of both
        // invoices.
        long plant = 5800100;
        File folder = Files.createTempDirectory("p6c-ar").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 42, "Export Oracle AR invoice info");
            plant(con, plant, "P6C1");
            setting(con, plant, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            setting(con, plant, "FINEXPORTFILENAME", "arinvoices.txt", "S");
            AppServer.getInstance().buildSystemSettingsList();
            // Ties the invoices to this plant through their INVOICEBUSINESSUNIT_ID.
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5800101, 'P6CBU2', 'P6C AR unit', ?)", plant);
            // Only the invoice with status code "2" is expected in the file; the one with code "1"
            // must stay out.
            invoice(con, 5800110, "2");
            invoice(con, 5800111, "1");
            runOnce(con, 5800120, plant, 42);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5800120"));
            File file = new File(folder, "arinvoices.txt");
            // Fields in order: invoice number, invoice date, bill-to customer number, name, amount
            // excluding VAT, amount to pay, then the platform line separator.
            assertEquals("5800110\t2026-03-02\t5800102\tP6C debtor\t10\t12" + System.lineSeparator(),
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 5800110 and EXPORTED = 'Y'"));

            // A second run finds no invoice left to export.
            runOnce(con, 5800121, plant, 42);
            // The file is rewritten empty, so the exported invoice is not written again.
            assertEquals(0, file.length());
        }
    }

    /**
     * D-41: the customer-info export writes, tab-separated to FINEXPORTDIRECTORY/FINEXPACCFILENAME, each customer
     * invoiced by a unit of the plant with its visit address (S) and its invoice address (B), the unit code padded
     * to two digits and the state, city and county tax rates of the day summed; a customer billed to another
     * debtor comes once, with its visit address and the debtor's billing terms, and without a state its rate is 0;
     * customers invoiced by units of other plants are left out.
     */
    @Test
    public void customerInfoGoesOutWithAddressesAndTaxRate() throws Exception {
        TestServer.start();
        // Plant of the customer export; many fixture ids reuse this number or add a small offset
        // to it.
        long plant = 6300100;
        File folder = Files.createTempDirectory("plant-ar-cust").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 41, "Export Oracle AR customer info");
            plant(con, plant, "PL7A");
            setting(con, plant, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            setting(con, plant, "FINEXPACCFILENAME", "arcustomers.txt", "S");
            AppServer.getInstance().buildSystemSettingsList();
            // Unit code '7', which the expected lines show padded to "07".
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, '7', 'PL7 AR unit', ?)", plant, plant);
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'P7')", plant);
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE) values (?, 'NET30')", plant);
            update(con, "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (?, 'PL7M')", plant);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (?, 110)", plant);
            // The state rate starts in 2000, so its new rate 6.5 applies on the day of the run.
            update(con, "insert into STATESTAXRATE (STATES_ID, TAXTYPE, STARTDATETAXRATE, OLDTAXRATE, NEWTAXRATE) values (?, 1, DATE '2000-01-01', 5, 6.5)", plant);
            update(con, "insert into CITYCOUNTY (CITYCOUNTY_ID, NAME, TYPE) values (?, 'PL7 county', 2)", plant);
            // The county rate starts in 2999, so its old rate 1.5 still applies; 6.5 + 1.5 = 8.0
            // is the debtor's expected rate.
            update(con, "insert into CITYCOUNTYTAXRATE (CITYCOUNTY_ID, TAXTYPE, STARTDATETAXRATE, OLDTAXRATE, NEWTAXRATE) values (?, 1, DATE '2999-01-01', 1.5, 9)", plant);
            long debtor = plant + 1;
            long other = plant + 2;
            // The debtor is billed to itself and has the state whose rate was stored.
            arCustomer(con, plant, debtor, debtor, plant);
            // Billed to the debtor and given no state, so its expected rate is "0".
            arCustomer(con, plant, other, debtor, null);
            // a customer invoiced by a unit of another plant is left out
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'PL7X', 'PL7 other unit', 1)", plant + 3);
            // Inserted with this plant's unit, then moved to the unit of plant 1 on the next line,
            // so only the invoice unit keeps it out of the file.
            arCustomer(con, plant, plant + 3, debtor, null);
            update(con, "update CUSTOMERACTIVITIES set INVOICEBUSINESSUNIT_ID = ? where CUSTOMER_ID = ?", plant + 3, plant + 3);
            // Only the debtor gets the county, so "PL7 county" appears on its lines and is empty
            // on the other customer's.
            update(con, "update CUSTOMER set COUNTYTAXAUTHORITY_ID = ? where CUSTOMER_ID = ?", plant, debtor);
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY, STATE) values (?, 'Bill street 9', '6309', 'Bill city', 'NY')", plant + 9);
            // A separate invoice address on the debtor is what produces its B line next to its S
            // line.
            update(con, "update CUSTOMER set INVOICEADDRESS_ID = ? where CUSTOMER_ID = ?", plant + 9, debtor);
            // Billing info exists only for the debtor; its lines are expected with frequency "M",
            // and the other customer's with an empty one.
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID, SENDSTATEMENT, FINANCECHARGEDAYS, STATEMENTFREQUENCY_ID, TIMESTAMP) "
                    + "values (?, ?, 1, 30, ?, CURRENT_TIMESTAMP)", debtor, plant, plant);
            // The expected lines carry this contact for every customer, including the one billed
            // to the debtor.
            update(con, "insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, NAME, INVOICECONTACTPERSON) values (?, ?, 'PL7 contact', 'Y')", plant, debtor);

            runOnce(con, 6300110, plant, 41);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 6300110"));
            // Read as ISO-8859-1, with one list element per line.
            List<String> lines = Files.readAllLines(new File(folder, "arcustomers.txt").toPath(), StandardCharsets.ISO_8859_1);
            // Sorting makes the comparison independent of the order the export writes its lines.
            Collections.sort(lines);
            // Three lines are expected: B and S for the debtor and S for the other customer; plant
            // + 3 has no line.
            assertEquals(Arrays.asList(
                    arLine("6300101", "B", "Bill street 9", "Bill city", "NY", "PL7 county", "6309", "M", "8.0"),
                    arLine("6300101", "S", "Visit street 6300101", "Visit city", "NJ", "PL7 county", "6301", "M", "8.0"),
                    arLine("6300102", "S", "Visit street 6300102", "Visit city", "NJ", "", "6301", "", "0")), lines);
        }
    }

    /**
     * Builds one expected line of 30 tab-separated fields; apart from the parameters, each field
     * is a fixture value shared by every customer or an empty field.
     */
    private static String arLine(String number, String type, String street, String city, String state, String county, String zip,
            String frequency, String rate) {
        return String.join("\t", number, "PL7 AR " + number, "07", type, street, "", "", "", city, state, county, zip, "P7", "NET30", "",
                "PL7 contact", "", "", "555-0101", "", "", "", "", "LEG" + number, "PL7M", "Y", frequency, "Y", "", rate);
    }

    /**
     * Visit address and customer share the id; the invoice address starts as that same visit
     * address, and the customer's default unit, country and market segment are the plant's rows.
     */
    private static void arCustomer(Connection con, long plant, long id, long debtor, Long state) throws Exception {
        update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY, STATE) values (?, ?, '6301', 'Visit city', 'NJ')", id, "Visit street " + id);
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID, DEFAULTBUSINESSUNIT_ID, COUNTRY_ID, VISITADDRESS_ID, "
                + "INVOICEADDRESS_ID, MARKETSEGMENT_ID, PHONENO, LEGACYCUSTOMERNUMBER, STATES_ID) values (?, ?, ?, 'Y', ?, 1, ?, ?, ?, ?, ?, '555-0101', ?, ?)",
                id, id, "PL7 AR " + id, debtor, plant, plant, id, id, plant, "LEG" + id, state);
        // Activity 1 with this plant's unit as the invoice unit is what the export matches
        // customers on.
        update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID) values (?, 1, ?)", id, plant);
    }

    /**
     * Insert-select looks up STATUS_ID by type 'IN' and code; if no status row matches, no invoice
     * is inserted.
     */
    private static void invoice(Connection con, long id, String status) throws Exception {
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, BILLTOCUSTOMERNUMBER, BILLTOCUSTOMERNAME, "
                + "TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, INVOICEBUSINESSUNIT_ID, DOCUMENTTYPE, STATUS_ID) select ?, ?, DATE '2026-03-02', 5800102, "
                + "'P6C debtor', 10, 12, 5800101, 1, STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = ?", id, id, status);
    }

    /** One record: customer number in columns 6-13, amount in 38-49, cut-off date in 49-57. */
    private static String line(long customerNumber, String amount, String date) {
        // Trace for 5300401, "12.50": "AR" padded to 6, number left-aligned in 7 (offsets 6-12),
        // 25 blanks (13-37), amount right-aligned in 11 (38-48), date MMDDYYYY (49-56), then '\n'.
        return String.format("%-6s%-7d%25s%11s%s\n", "AR", customerNumber, "", amount, date);
    }

    private static void write(File file, String text) throws Exception {
        // Overwrites any earlier content, and encodes as ISO-8859-1.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
