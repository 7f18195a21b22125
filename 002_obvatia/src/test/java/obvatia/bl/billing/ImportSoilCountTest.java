/*
 * Drops fixed-width count files into a fresh temporary import folder and points the plant's import
 * folder setting at it. It then runs the soil count plant process once and checks the ticket line
 * counts, the ticket's dates, the log, and where the files ended up. Setup creates one plant, one
 * product and size, and ticket 86001 with one line counting 3 light frame and 1 abused, so added
 * counts show as a difference. Each test makes its own folder and uses its own plant process id.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-18: the soil count import plant process (ApplicationAccessService case 18 → ImportSoilCount)
 * reads the fixed-width adsoil*.txt files of the plant's import folder into the soil ticket lines
 * (S = light frame count, A = abused count) and the count date of the ticket, and moves each file,
 * renamed, to the done folder.
 */
public class ImportSoilCountTest {

    private static final long PLANT = 86000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // merge keyed on PROCESS_ID inserts or replaces process 18, so a row already present
            // does not break setup.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (18, 'Import soil count', 'ImportSoilCount', 'Y', 1, CURRENT_TIMESTAMP)");
            // Language and country are copied from plant 1 by insert-select, so with no plant 1 no
            // test plant is inserted.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'BL2', 'Soil count test plant', LANGUAGE_ID, 'Y', 'N', 0, COUNTRY_ID, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (86001, 'BL2SHIRT')");
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (86001, 'BL2L')");
            TestServer.update(con, "insert into SOILTICKET (SOILTICKET_ID, SOILTICKETNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (86001, 86001, 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into SOILTICKETLINE (SOILTICKETLINE_ID, SOILTICKET_ID, PRODUCT_ID, SIZEDEFINITION_ID, INVOICELINENUMBER, COUNTLIGHTFRAME, "
                    + "COUNTABUSED, SYSTEMUSER_ID, TIMESTAMP) values (86001, 86001, 86001, 86001, 1, 3, 1, 1, CURRENT_TIMESTAMP)");
        }
    }

    /** One record: ticket (12), count date (10), invoice line (3), product.size (20), marker (1), quantity (6). */
    private static String record(String ticket, String date, String line, String productSize, String marker, String qty) {
        // %-20s pads product.size on the right to 20 characters but does not cut longer text; a
        // full record is 12 + 10 + 3 + 20 + 1 + 6 = 52 characters.
        return ticket + date + line + String.format("%-20s", productSize) + marker + qty;
    }

    @Test
    public void importAddsTheCountsToTheTicketLineAndMovesTheFile() throws Exception {
        // A new temporary folder per test, so files from one test never reach the other test's
        // run.
        Path folder = Files.createTempDirectory("bl2-soilcount");
        File done = new File(folder.toFile(), "done");
        // Setup fails at once if the done folder cannot be created.
        assertTrue(done.mkdir());
        // Every rejected record carries quantity 100, so any one slipping through would push a
        // count off by 100. The last line stops after product.size, with no marker or quantity.
        Files.write(folder.resolve("ADSOIL_BL2.txt"), Arrays.asList(
                record("000000086001", "03/15/2026", "001", "BL2SHIRT.BL2L", "S", "000005"),
                record("000000086001", "03/15/2026", "001", "BL2SHIRT.BL2L", "A", "000002"),
                // rejected: unknown marker, unknown ticket, unknown size, a date in no format, a short line
                record("000000086001", "03/15/2026", "001", "BL2SHIRT.BL2L", "X", "000100"),
                record("000000086999", "03/15/2026", "001", "BL2SHIRT.BL2L", "S", "000100"),
                record("000000086001", "03/15/2026", "001", "BL2SHIRT.BL2XXL", "S", "000100"),
                record("000000086001", "2026.03.15", "001", "BL2SHIRT.BL2L", "S", "000100"),
                "00000008600103/15/2026001BL2SHIRT.BL2L"), StandardCharsets.UTF_8);
        // a file of another name stays where it is
        Files.write(folder.resolve("other_BL2.txt"), Arrays.asList(record("000000086001", "03/15/2026", "001", "BL2SHIRT.BL2L", "S", "000100")),
                StandardCharsets.UTF_8);
        try (Connection con = TestServer.connection()) {
            // Merged on name and plant, so repeating it replaces the folder path instead of adding
            // a second row.
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                    + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('IMPDIRSOILCOUNT', ?, 'General', ?, 'S', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)",
                    PLANT, folder.toString());
            // Called after the setting is written, so the list it builds holds the new folder.
            AppServer.getInstance().buildSystemSettingsList();

            runOnce(con, 86018);

            // Status 2 even with five rejected records, so rejected lines do not fail the run.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 86018"));
            // the two good lines were added to the counts; the rejected ones changed nothing
            assertEquals(8, number(con, "select COUNTLIGHTFRAME from SOILTICKETLINE where SOILTICKETLINE_ID = 86001"));
            assertEquals(3, number(con, "select COUNTABUSED from SOILTICKETLINE where SOILTICKETLINE_ID = 86001"));
            // The ticket takes the records' count date, and today as its import date.
            assertEquals(1, number(con, "select count(*) from SOILTICKET where SOILTICKET_ID = 86001 and COUNTDATE = DATE '2026-03-15' "
                    + "and IMPORTDATE = CURRENT_DATE"));
        }
        // the imported file went, renamed SOILyyMMdd<n>.txt, to the done folder
        String[] moved = done.list();
        // Exactly one file moved, and the assertion below shows other_BL2.txt still in the import
        // folder.
        assertEquals(1, moved.length);
        // \w+ lets the part after the six digits be one or more word characters.
        assertTrue(moved[0], moved[0].matches("SOIL\\d{6}\\w+\\.txt"));
        // Sorted because File.list gives no fixed order; only done and the other file may remain.
        assertEquals(Arrays.asList("done", "other_BL2.txt"), sorted(folder.toFile().list()));
    }

    @Test
    public void eachTicketLogsItsOwnLines() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Tickets 86002 and 86003 start with zero counts and share the product and size from
            // setup.
            for (long id = 86002; id <= 86003; id++) {
                TestServer.update(con, "insert into SOILTICKET (SOILTICKET_ID, SOILTICKETNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, CURRENT_TIMESTAMP)", id, id);
                TestServer.update(con, "insert into SOILTICKETLINE (SOILTICKETLINE_ID, SOILTICKET_ID, PRODUCT_ID, SIZEDEFINITION_ID, INVOICELINENUMBER, COUNTLIGHTFRAME, "
                        + "COUNTABUSED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 86001, 86001, 1, 0, 0, 1, CURRENT_TIMESTAMP)", id, id);
            }
            Path folder = Files.createTempDirectory("bl2-soilcount");
            new File(folder.toFile(), "done").mkdir();
            // Two records for 86002 and one for 86003 give the 2 and 1 that the log must report
            // per ticket.
            Files.write(folder.resolve("ADSOIL_BL2.txt"), Arrays.asList(
                    record("000000086002", "03/15/2026", "001", "BL2SHIRT.BL2L", "S", "000005"),
                    record("000000086002", "03/15/2026", "001", "BL2SHIRT.BL2L", "A", "000002"),
                    record("000000086003", "03/15/2026", "001", "BL2SHIRT.BL2L", "S", "000004")), StandardCharsets.UTF_8);
            // Points the import folder setting at this test's own folder before the settings list
            // is rebuilt.
            TestServer.setting(con, PLANT, "IMPDIRSOILCOUNT", folder.toString(), "S");
            TestServer.setting(con, PLANT, "LOGDESTINATION", "0", "I");
            AppServer.getInstance().buildSystemSettingsList();

            runOnce(con, 86019);

            String log = TestServer.logLines(con, 86019);
            // Each expected message includes its trailing newline, so the check also pins the line
            // break after it.
            assertTrue(log, log.contains("Ticket 86002 imported number of lines 2.\n"));
            assertTrue(log, log.contains("Ticket 86003 imported number of lines 1.\n"));
        }
    }

    private static java.util.List<String> sorted(String[] names) {
        // Sorts the array in place and wraps it as a list for comparison.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** Stores the soil count plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // 18 is the process id stored in setup.
        TestServer.runOnce(con, id, PLANT, 18);
    }

}
