/*
 * The scheduled LCT transaction import is run against files written into a temporary folder. Each
 * test starts the test server, registers process 96 and a plant whose IMPORTDIRLCTTRANS setting
 * points at the folder, and rebuilds the settings list. It then inserts a currency, a customer,
 * products and the customer's product list, and writes TRANSVL.ASC in ISO-8859-1 with CRLF line
 * ends. After one run of the process through runOnce, it checks the wearer rows and what was
 * archived in DONE. The tests offset their plant, customer and bag ids by 10 and 20 so their rows
 * do not collide.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-96: the LCT transaction import (ProcessImportLctTransactions.run), run by the scheduler, reads TRANSVL.ASC of
 * IMPORTDIRLCTTRANS (customer search name, delivery day DDMM, then transaction number, bag number and product code per
 * line): each bag becomes a "BAG" wearer of the customer with an employment recorded under the transaction number and
 * one inventory line per product of the customer's product list, counting the lines; a product outside the list is
 * skipped, an unknown product fails its line, and the file is archived in DONE as .ERR when a line failed.
 */
public class ProcessImportLctTransactionsTest {

    /**
     * The plant id is reused as the id of the currency and the product list row, and the products
     * take PLANT + 1 and PLANT + 2.
     */
    private static final long PLANT = 6300300;
    private static final long CUSTOMER = 6300301;
    /** Bag numbers take the whole 15 positions of their field. */
    private static final long BAG1 = 630031100000001L;
    /**
     * BAG2 and BAG3 also fill all 15 positions. BAG3 is used only on a line with an unknown
     * product.
     */
    private static final long BAG2 = 630031100000002L;
    private static final long BAG3 = 630031100000003L;

    @Test
    public void bagsBecomeWearersWithTheirProducts() throws Exception {
        // Each test starts the server itself, since the class has no @BeforeClass.
        TestServer.start();
        // A fresh directory per test, so the only files in it and in DONE come from this run.
        File folder = Files.createTempDirectory("plant-lct").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 96, "Import LCT transactions");
            plant(con, PLANT, "PL7L");
            // The directory value ends with the file separator.
            setting(con, PLANT, "IMPORTDIRLCTTRANS", folder.getPath() + File.separator, "S");
            // The settings list is rebuilt after the setting is inserted and before the run that
            // reads it.
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (?, 'PL7')", PLANT);
            // The search name PL7LCT is what the file's first line carries. The customer id
            // doubles as customer number, debtor and master account.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, LANGUAGE_ID, "
                    + "CURRENCY_ID) values (?, ?, 'PL7 LCT', 'PL7LCT', 'Y', ?, ?, 1, ?)", CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, PLANT);
            // PL7BAG is put on the customer's product list below, while PL7NOL exists but is left
            // off it.
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'PL7BAG')", PLANT + 1);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'PL7NOL')", PLANT + 2);
            update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (?, ?, ?)", PLANT, CUSTOMER, PLANT + 1);

            // Today's day and month as ddMM form the file's second header line.
            String day = new SimpleDateFormat("ddMM").format(new java.util.Date());
            // BAG1 appears twice with PL7BAG, giving one inventory line that counts 2, and once
            // with PL7NOL, which is skipped. BAG2 has its own transaction, and BAG3's unknown
            // PL7XXX makes its line fail.
            Files.write(new File(folder, "TRANSVL.ASC").toPath(), ("PL7LCT\r\n" + day + "\r\n"
                    + line("PL7TRANS0000630", BAG1, "PL7BAG") + line("PL7TRANS0000630", BAG1, "PL7BAG")
                    + line("PL7TRANS0000630", BAG1, "PL7NOL") + line("PL7TRANS0000631", BAG2, "PL7BAG") + line("PL7TRANS0000632", BAG3, "PL7XXX")).getBytes(StandardCharsets.ISO_8859_1));

            // Runs process 96 once for this plant.
            runOnce(con, 6300310, PLANT, 96);
            // BAG1 becomes a wearer named BAG, searchable by its transaction number and active
            // from today.
            assertEquals(1, number(con, "select count(*) from WEARER where CUSTOMER_ID = ? and WEARERNUMBER = ? and FIRSTNAME = 'BAG' "
                    + "and SEARCHNAME = 'PL7TRANS0000630' and DATEACTIVE = CURRENT_DATE", CUSTOMER, BAG1));
            // Both PL7BAG lines for BAG1 land on one inventory line, so its maximum is 2.
            assertEquals(2, number(con, "select WI.MAXINVENTORY from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W where WI.WEAREREMPLOYMENT_ID = "
                    + "WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ? and W.WEARERNUMBER = ? and WI.PRODUCT_ID = ?", CUSTOMER, BAG1, PLANT + 1));
            // The product missing from the product list got no inventory line at all.
            assertEquals(0, number(con, "select count(*) from WEARERINVENTORY where PRODUCT_ID = ?", PLANT + 2));
            // BAG2's employment is linked under its own transaction number.
            assertEquals(1, number(con, "select count(*) from WEAREREMPLOYMENT_LINK L, WEAREREMPLOYMENT WE, WEARER W where L.WEAREREMPLOYMENT_LINK_ID = "
                    + "WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ? and W.WEARERNUMBER = ? and L.WEARERSEARCHNAME = 'PL7TRANS0000631'", CUSTOMER, BAG2));
            // BAG3's only line failed, so no wearer was made for it.
            assertEquals(0, number(con, "select count(*) from WEARER where CUSTOMER_ID = ? and WEARERNUMBER = ?", CUSTOMER, BAG3));
            // The input file is moved out of the folder after the run.
            assertFalse(new File(folder, "TRANSVL.ASC").exists());
            File[] done = new File(folder, "DONE").listFiles();
            // Exactly one archived file, named with the TRANSVL_ prefix and ending in .ERR because
            // one line failed.
            assertEquals(1, done.length);
            assertEquals(true, done[0].getName().startsWith("TRANSVL_") && done[0].getName().endsWith(".ERR"));
        }
    }

    /** A transaction number shorter than its 15 positions is imported, and the file archived, like a full one. */
    @Test
    public void shortTransactionNumbersAreImported() throws Exception {
        TestServer.start();
        File folder = Files.createTempDirectory("plant-lct-short").toFile();
        // Ids offset by 10 keep this test apart from the first one.
        long plant = PLANT + 10;
        long customer = CUSTOMER + 10;
        long bag = 630032100000001L;
        try (Connection con = TestServer.connection()) {
            process(con, 96, "Import LCT transactions");
            plant(con, plant, "PL8L");
            setting(con, plant, "IMPORTDIRLCTTRANS", folder.getPath() + File.separator, "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (?, 'PL8')", plant);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, LANGUAGE_ID, "
                    + "CURRENCY_ID) values (?, ?, 'PL8 LCT', 'PL8LCT', 'Y', ?, ?, 1, ?)", customer, customer, customer, customer, plant);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'PL8BAG')", plant + 1);
            update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (?, ?, ?)", plant, customer, plant + 1);

            String day = new SimpleDateFormat("ddMM").format(new java.util.Date());
            // PL8T1 has only 5 characters, and line pads it with spaces to 15.
            Files.write(new File(folder, "TRANSVL.ASC").toPath(), ("PL8LCT\r\n" + day + "\r\n" + line("PL8T1", bag, "PL8BAG"))
                    .getBytes(StandardCharsets.ISO_8859_1));

            runOnce(con, 6300320, plant, 96);
            assertEquals(1, number(con, "select count(*) from WEARER where CUSTOMER_ID = ? and WEARERNUMBER = ? and SEARCHNAME = 'PL8T1'", customer, bag));
            File[] done = new File(folder, "DONE").listFiles();
            // Without any failing line the archived file keeps the .ASC extension.
            assertEquals(1, done == null ? 0 : done.length);
            assertEquals(true, done[0].getName().startsWith("TRANSVL_") && done[0].getName().endsWith(".ASC"));
        }
    }

    /** A bag that is already a wearer is stored again with its garments budget change date kept. */
    @Test
    public void knownBagKeepsItsBudgetChangeDate() throws Exception {
        TestServer.start();
        File folder = Files.createTempDirectory("plant-lct-known").toFile();
        // Ids offset by 20.
        long plant = PLANT + 20;
        long customer = CUSTOMER + 20;
        long bag = 630033100000001L;
        try (Connection con = TestServer.connection()) {
            process(con, 96, "Import LCT transactions");
            plant(con, plant, "PL9L");
            setting(con, plant, "IMPORTDIRLCTTRANS", folder.getPath() + File.separator, "S");
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (?, 'PL9')", plant);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, LANGUAGE_ID, "
                    + "CURRENCY_ID) values (?, ?, 'PL9 LCT', 'PL9LCT', 'Y', ?, ?, 1, ?)", customer, customer, customer, customer, plant);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'PL9BAG')", plant + 1);
            update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (?, ?, ?)", plant, customer, plant + 1);
            // The bag is already a wearer, with WEARER_ID equal to the plant id and its own budget
            // change date.
            update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, FIRSTNAME, DATEACTIVE, GARMENTSBUDGETCHANGEDATE) "
                    + "values (?, ?, ?, 'BAG', 'BAG', DATE '2026-01-05', DATE '2026-02-01')", plant, customer, bag);

            String day = new SimpleDateFormat("ddMM").format(new java.util.Date());
            Files.write(new File(folder, "TRANSVL.ASC").toPath(), ("PL9LCT\r\n" + day + "\r\n" + line("PL9T1", bag, "PL9BAG"))
                    .getBytes(StandardCharsets.ISO_8859_1));

            runOnce(con, 6300330, plant, 96);
            // After the import the search name is the new transaction number, while the budget
            // change date is still the one inserted above.
            assertEquals(1, number(con, "select count(*) from WEARER where WEARER_ID = ? and SEARCHNAME = 'PL9T1' "
                    + "and GARMENTSBUDGETCHANGEDATE = DATE '2026-02-01'", plant));
        }
    }

    /**
     * Builds one fixed-width record: transaction left-aligned in 15, bag left-aligned in 15,
     * product left-aligned in 6, then CRLF. Example: line("PL8T1", 630032100000001L, "PL8BAG")
     * gives PL8T1 plus 10 spaces, the 15 digits, then PL8BAG. Longer values are not cut off and
     * would shift every field after them.
     */
    private static String line(String transaction, long bag, String product) {
        return String.format("%-15s%-15d%-6s\r\n", transaction, bag, product);
    }
}
