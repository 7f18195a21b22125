/*
 * Tests the plain-text delivery note print of the delivery manager. Each test seeds a customer, a
 * note and its lines through the helpers shared with ExportDeliveryNoteToCSVTest, then calls
 * printASCIIDeliveryNote for one note id. It then reads back the single text file that call left
 * in the print jobs folder. The first test checks the header fields, a line row that uses the
 * customer's language descriptions, and a container row with its net weight. The second checks
 * that a customer without a language still gets a product description. printed() deletes the file
 * it reads, so each test must find exactly the one file its own call wrote.
 */
package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.article;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.line;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.note;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import obvatia.bl.TestServer;
import obvatia.util.ABSFolders;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: delivery notes printed as text through the delivery manager (remote bridge, logged-in
 * session) to DeliveryNote_&lt;station&gt;_&lt;time&gt;.TXT in the plant's print jobs folder: per note a
 * header with the customer's name and visit address, customer and note numbers and delivery date,
 * a row per line (product code and description, delivered quantity, registration unit), the total,
 * and a row per container (type code, net weight in the plant's weight unit).
 */
public class PrintDeliveryNoteLavantexTest {

    /**
     * Manager proxy obtained once through the shared login helper, so both tests print in the same
     * logged-in session.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
    }

    @Test
    public void noteWithLinesAndContainers() throws Exception {
        // Weight unit printed after container weights; the container row below expects "kg" in its
        // unit column.
        plantSetting("WEIGHTUNIT", "kg", "S");
        try (Connection con = TestServer.connection()) {
            // A language of its own; the unit and product descriptions below are bound to it, so
            // the print has to choose descriptions by the customer's language to match.
            update(con, "insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, LOCALE) values (6400001, 'NL_BE', 'G13 Dutch', 'N', 'nl')");
            article(con, 6400050);
            update(con, "insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, CODE) values (6400001, 'PCS')");
            update(con, "insert into REGISTRATIONUNIT_DESC (REGISTRATIONUNIT_ID, LANGUAGE_ID, DESCRIPTION) values (6400001, 6400001, 'stuks')");
            // Gives the product the registration unit whose description "stuks" ends the line row.
            update(con, "update PRODUCT set REGISTRATIONUNIT_ID = 6400001 where PRODUCT_ID = 6400050");
            update(con, "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (6400050, 6400001, 'G13 handdoek')");
            note(con, 6400051, "G13 Print Home", true);
            // Sets the language on the customer row under the note's id, which the note helper
            // made, so it must run after note().
            update(con, "update CUSTOMER set LANGUAGE_ID = 6400001 where CUSTOMER_ID = 6400051");
            // The zip code is printed in the header before the city.
            update(con, "update ADDRESS set ZIPCODE = '9000' where ADDRESS_ID = 6400051");
            line(con, 6400051, 6400051, 6400050, 7);
            update(con, "insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE) values (6400001, 'G13CT')");
            // Gross 12.5 minus tare 2.5 gives the net 10.0, shown with one decimal since
            // WEIGHTDECIMALS is 1.
            update(con, "insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINERTYPE_ID, SEQUENCENUMBER, GROSSWEIGHT, TAREWEIGHT,"
                    + " WEIGHTDECIMALS) values (6400051, 6400051, 6400001, 1, 12.5, 2.5, 1)");
        }
        // Prints the single note; the assertions read only the file this call writes.
        mgr.printASCIIDeliveryNote(null, new ArrayList<Long>(Arrays.asList(6400051L)), 1, false);

        String text = printed();
        assertTrue(text, text.contains("G13 Print Home") && text.contains("Main street 1") && text.contains("9000 Gent"));
        assertTrue(text, text.contains("Customer number 6400051") && text.contains("Note number 6400051") && text.contains("Delivery date 04/11/2026"));
        // Exact fixed-width row ending in CR LF, so any change of column widths or padding breaks
        // the match; the description is the one under the customer's language, not a default.
        assertTrue("code, description in the customer's language, delivered, unit: " + text,
                text.contains("        P6400050 G13 handdoek                                                  7   stuks   \r\n"));
        // The container type has no description, so its code fills both the code and the
        // description columns.
        assertTrue("type code (no description), net weight: " + text,
                text.contains("           G13CT G13CT                                                      10.0   kg      \r\n"));
    }

    @Test
    public void noteOfACustomerWithoutLanguageIsPrintedInTheUsersLanguage() throws Exception {
        try (Connection con = TestServer.connection()) {
            article(con, 6400060);
            note(con, 6400161, "G13 No Language Home", true);
            line(con, 6400161, 6400161, 6400060, 3);
        }
        mgr.printASCIIDeliveryNote(null, new ArrayList<Long>(Arrays.asList(6400161L)), 1, false);

        String text = printed();
        // This customer has no LANGUAGE_ID, so the expected description is the one the article
        // helper gives under the session user's language.
        assertTrue(text, text.contains("G13 No Language Home") && text.contains("P6400060 G13 towel"));
    }

    /** The text of the station's delivery note print. */
    private static String printed() throws Exception {
        // Print jobs folder of the null argument; Files.walk below also searches its subfolders.
        File folder = new File(ABSFolders.getInstance().getPrintJobsFolder(null));
        List<Path> files;
        try (Stream<Path> all = Files.walk(folder.toPath())) {
            // Only files named for workstation G13-WS match, so other prints in the folder are
            // ignored.
            files = all.filter(p -> p.getFileName().toString().matches("DeliveryNote_G13-WS_.*\\.TXT")).collect(Collectors.toList());
        }
        // Exactly one match is required; a file left by an earlier run or a second print fails
        // here, with the found paths as the message.
        assertEquals(files.toString(), 1, files.size());
        // ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
        String text = new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
        // Removed so the next test again finds a single file.
        Files.delete(files.get(0));
        return text;
    }
}
