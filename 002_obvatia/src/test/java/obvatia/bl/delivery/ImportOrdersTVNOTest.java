package obvatia.bl.delivery;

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
import java.util.Arrays;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-66: the plant process that imports TVNO order files (*.txt in IMPDIRORDERS, fixed-width lines of 62
 * characters), run by the scheduler, checks each line against the customers and product legacy codes, copies
 * rejected lines to the Fail subfolder and deletes the processed file.
 */
public class ImportOrdersTVNOTest {

    @Test
    public void rejectedLinesGoToTheFailFolder() throws Exception {
        TestServer.start();
        long plant = 5800300;
        File folder = Files.createTempDirectory("p6c-tvno").toFile();
        File file = new File(folder, "orders.txt");
        try (Connection con = TestServer.connection()) {
            process(con, 66, "Import TVNO orders");
            plant(con, plant, "P6C3");
            setting(con, plant, "IMPDIRORDERS", folder.getPath(), "S");
            // Rebuilds the settings list so the run sees the new IMPDIRORDERS folder.
            AppServer.getInstance().buildSystemSettingsList();
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DATEACTIVE, DATEINACTIVE, LANGUAGE_ID, CURRENCY_ID) "
                    + "values (5800301, 5800301, 'P6C orders', 'Y', DATE '2000-01-01', DATE '2999-12-31', 1, 1)");
            // an active customer with a legacy product code nobody has, and a customer number nobody has
            List<String> lines = Arrays.asList(line("00000000", 5800301, "P6CNOCODE", 4), line("00000000", 5899999, "P6CNOCODE", 2));
            Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
            runOnce(con, 5800310, plant, 66);
            // Status 2 even though every line was rejected: rejected lines do not fail the run.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5800310"));
            assertFalse(file.exists());
            // No line was accepted, so nothing is copied to Ok.
            assertFalse(new File(new File(folder, "Ok"), "orders.txt").exists());
            // The Fail copy holds the rejected lines unchanged and in order.
            assertEquals(lines, Files.readAllLines(new File(new File(folder, "Fail"), "orders.txt").toPath(), StandardCharsets.ISO_8859_1));
        }
    }

    /** Dispatch date (8), customer number (11), product legacy code (13), quantity (15), reference (15). */
    private static String line(String date, long customer, String legacyCode, int quantity) {
        // Left-justified fields of 8+11+13+15+15 = 62 characters. For example, customer 5800301
        // fills 7 of its 11 characters and is padded with 4 spaces.
        return String.format("%-8s%-11d%-13s%-15d%-15s", date, customer, legacyCode, quantity, "P6CREF");
    }
}
