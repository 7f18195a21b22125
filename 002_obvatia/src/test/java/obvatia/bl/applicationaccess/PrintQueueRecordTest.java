/*
 * Sets up a label print engine and two label printers that share one temporary print directory,
 * one with GENERATEPRINTFILE '1' and one with '0'. Each test calls createPrinterQueueRecord inside
 * a transaction for a wearer employment built in memory. It then reads the stored PRINTQUEUE row
 * back as one space-separated string. Depending on the printer, it checks either the print line
 * kept on the returned entry or the label file written into the directory.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: a name label of a wearer employment is queued as the scan procedures queue it
 * (createPrinterQueueRecord): a printer that makes print files gets the line to print and the entry
 * stays unprocessed, another printer gets the label file written into its print directory and the
 * entry is processed; a name label of anything but an item or employment is refused, and no
 * object queues nothing.
 */
public class PrintQueueRecordTest {

    private static final long FILE_PRINTER = 99201;
    private static final long SERVER_PRINTER = 99202;
    private static final long LAYOUT = 99211;

    private static ApplicationAccessService service;
    private static File printDirectory;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Both printers get this directory as PRINTDIRECTORY, so a written label file can
        // afterwards be found by printer code and queue id.
        printDirectory = Files.createTempDirectory("aac-labels").toFile();
        try (Connection con = TestServer.connection()) {
            // The engine is merged first because both printers name engine 99200. Merges keyed on
            // the ids let the setup run again against rows already present.
            TestServer.update(con, "merge into LABELPRINTENGINE (LABELPRINTENGINE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) key (LABELPRINTENGINE_ID) "
                    + "values (99200, 'AAC engine', 1, CURRENT_TIMESTAMP)");
            printer(con, FILE_PRINTER, "AACFILE", "1");
            printer(con, SERVER_PRINTER, "AACSRV", "0");
        }
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void nameLabelForAPrintFilePrinterKeepsItsLineToPrint() throws Exception {
        // Label type 2 with quantity 3 and garment sequence 7 goes to the print-file printer with
        // layout 99211.
        PrintQueue queued = ViewProcessLogTest.inTransaction().run(
                () -> service.createPrinterQueueRecord(employment(99221), 2, FILE_PRINTER, LAYOUT, 3, null, 7, null, true));

        // The expected row holds label type 2, quantity 3, employment 99221, and customer 99220,
        // which was reached through the employment's wearer. It also holds garment sequence 7,
        // status 1 and processed 'N'.
        assertEquals("2 3 99221 99220 7 1 N", row(queued.getID()));
        String line = queued.getStringBufferToPrint().toString();
        // The print line begins with "PQ;" and the queue id, holds the customer id followed by the
        // employment id, and ends with the printer code. The line itself is the failure message.
        assertTrue(line, line.startsWith("PQ;" + queued.getID() + ";") && line.contains(";99220;99221;") && line.trim().endsWith(";AACFILE"));
        // For a print-file printer the line stays on the entry and no label file appears in the
        // directory.
        assertFalse(new File(printDirectory, "AACFILE_PQ" + queued.getID() + ".txt").exists());
    }

    @Test
    public void nameLabelForAServerPrinterIsWrittenAndProcessed() throws Exception {
        PrintQueue queued = ViewProcessLogTest.inTransaction().run(
                () -> service.createPrinterQueueRecord(employment(99222), 2, SERVER_PRINTER, LAYOUT, 1, null, 0, null, false));

        // For the other printer the entry is stored with status 0 and processed 'Y', because the
        // label was already written.
        assertEquals("2 1 99222 99220 0 0 Y", row(queued.getID()));
        File label = new File(printDirectory, "AACSRV_PQ" + queued.getID() + ".txt");
        assertTrue(label.getPath(), label.exists());
        // The label file is read as ISO-8859-1 and must carry the same fields as a print line,
        // ending with this printer's code.
        String text = new String(Files.readAllBytes(label.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("PQ;" + queued.getID() + ";") && text.contains(";99220;99222;") && text.trim().endsWith(";AACSRV"));
    }

    @Test
    public void wrongObjectIsRefusedAndNoObjectQueuesNothing() throws Exception {
        // Counts every PRINTQUEUE row, so the final comparison covers both calls below.
        long before = count();
        try {
            // A Plant is neither an item nor an employment, so the call must throw
            // ServerArchipelException.
            ViewProcessLogTest.inTransaction().run(
                    () -> service.createPrinterQueueRecord(new Plant(1), 2, FILE_PRINTER, LAYOUT, 1, null, 0, null, false));
            fail("a name label is made of items and employments only");
        } catch (ServerArchipelException expected) {
            // refused
        }
        // The shorter overload with a null object returns null instead of an entry.
        assertNull(ViewProcessLogTest.inTransaction().run(
                () -> service.createPrinterQueueRecord(null, 2, FILE_PRINTER, LAYOUT, 1, false)));
        // An unchanged count shows that neither the refused call nor the null call stored a row.
        assertEquals(before, count());
    }

    // ------------------------------------------------------------ helpers

    /** An employment of a wearer of customer 99220, as the scan procedures hold it. */
    private static WearerEmployment employment(long id) {
        Wearer wearer = new Wearer(99230);
        wearer.setCustomer(new Customer(99220));
        WearerEmployment employment = new WearerEmployment(id);
        employment.setWearer(wearer);
        return employment;
    }

    /**
     * printFile becomes GENERATEPRINTFILE, '1' or '0'. Every test printer belongs to plant 1, is
     * active, and is not a default printer.
     */
    private static void printer(Connection con, long id, String code, String printFile) throws Exception {
        TestServer.update(con, "merge into LABELPRINTER (LABELPRINTER_ID, PLANT_ID, LABELPRINTENGINE_ID, CODE, DESCRIPTION, PRINTDIRECTORY, DEFAULTLABELPRINTER, ACTIVE, "
                + "GENERATEPRINTFILE, SYSTEMUSER_ID, TIMESTAMP) key (LABELPRINTER_ID) values (?, 1, 99200, ?, 'AAC printer', ?, 'N', 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, code, printDirectory.getPath(), printFile);
    }

    /** Label type, quantity, employment, customer, garment sequence, status and processed of the queue entry. */
    private static String row(long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement stmt = con.prepareStatement("select LABELTYPE, QUANTITY, WEAREREMPLOYMENT_LINK_ID, "
                + "CUSTOMER_LINK_ID, GARMENTSEQUENCENUMBER, STATUS, PROCESSED from PRINTQUEUE where PRINTQUEUE_ID = ?")) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                assertTrue("queue entry " + id + " is stored", rs.next());
                // The seven columns are joined in select order with single spaces, matching the
                // expected strings of the tests.
                return rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getLong(3) + " " + rs.getLong(4) + " " + rs.getInt(5) + " " + rs.getInt(6) + " " + rs.getString(7);
            }
        }
    }

    private static long count() throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement stmt = con.prepareStatement("select count(*) from PRINTQUEUE"); ResultSet rs = stmt.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
