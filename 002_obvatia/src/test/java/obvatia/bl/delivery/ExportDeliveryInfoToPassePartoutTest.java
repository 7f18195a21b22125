package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.article;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.line;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.note;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.util.List;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: the delivery information a client exports for the financial package through the delivery
 * manager (remote bridge, logged-in session) is written to FINEXPORTFILENAME in the plant's
 * FINEXPORTDIRECTORY: per note delivered in the period, in note-number order, a "K" record (note
 * number, customer number, delivery date) and a "D" record per line (product, size and finishing
 * codes, product description, sign and delivered quantity), each 78 characters wide.
 */
public class ExportDeliveryInfoToPassePartoutTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
    }

    @Test
    public void notesOfThePeriodWithTheirLines() throws Exception {
        File dir = Files.createTempDirectory("g13passe").toFile();
        plantSetting("FINEXPORTDIRECTORY", dir.getAbsolutePath(), "S");
        plantSetting("FINEXPORTFILENAME", "G13DEL.TXT", "S");
        try (Connection con = TestServer.connection()) {
            article(con, 6400020);
            // The notes are inserted with the higher number first, so the record order in the file
            // must come from the note number, not from insertion order.
            note(con, 6400022, "G13 Second", true);
            // A quantity of -3 must appear with a minus in the sign column of its D record.
            line(con, 6400022, 6400022, 6400020, -3);
            note(con, 6400021, "G13 First", true);
            line(con, 6400021, 6400021, 6400020, 7);
            // Both notes are moved to one delivery date inside the period exported below.
            update(con, "update PACKINGNOTE set DELIVERYDATE = DATE '2031-06-02' where PACKINGNOTE_ID in (6400021, 6400022)");
        }
        // The period bounds are passed as milliseconds at local midnight.
        mgr.exportDeliveryInfoToPassePartout(null, Date.valueOf("2031-06-01").getTime(), Date.valueOf("2031-06-03").getTime());

        // Read as ISO-8859-1, one record per line: a K and a D record for each of the two notes.
        List<String> records = Files.readAllLines(new File(dir, "G13DEL.TXT").toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(4, records.size());
        assertEquals(pad("K6400020640002102/06/2031"), records.get(0));
        assertEquals(pad("D640002    P6400020     M   STD                     G13 towel000007.00000000.000000000.000"), records.get(1));
        assertEquals(pad("K6400020640002202/06/2031"), records.get(2));
        assertEquals("negative quantity: sign column", pad("D640002    P6400020     M   STD                     G13 towel-00003.00000000.000000000.000"),
                records.get(3));
    }

    /**
     * Right-pads with spaces to 78 characters, the fixed width of every record; a record of 30
     * characters gets 48 trailing spaces.
     */
    private static String pad(String record) {
        return String.format("%-78s", record);
    }
}
