package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.note;
import static obvatia.bl.TestServer.number;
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
 * G13: container stickers printed through the delivery manager (remote bridge, logged-in session)
 * to Sticker_&lt;station&gt;.txt in the plant's print jobs folder: the printer set-up, then one
 * sticker per container with the customer's names (joined when short), visit address, number and
 * department, "n/N", route, stop and the process unit's region. The count of containers is stored
 * on the note (by note, by notes, or by a note line for the overload that is given the address).
 */
public class PrintASCIIContainerStickerLSTTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            note(con, 6400031, "G13 Sticker Home", true);
            note(con, 6400032, "G13 Second Sticker", true);
            ExportDeliveryNoteToCSVTest.article(con, 6400030);
            ExportDeliveryNoteToCSVTest.line(con, 6400032, 6400032, 6400030, 1);
        }
    }

    @Test
    public void oneStickerPerContainerAndTheCountStored() throws Exception {
        mgr.printASCIIContainerStickerLST(6400031L, 2);
        String text = stickers();
        // The printer set-up comes first in the file.
        assertTrue(text, text.startsWith("\r\nON\r\nq480\r\n"));
        assertTrue(text, text.contains("A440,60,1,4,2,1,N,\"G13 Sticker HomeG13 extra\"\r\nA340,60,1,4,2,1,N,\"Main street 1, Gent\"\r\n"
                + "A295,60,1,4,2,1,N,\"Hall B\"\r\n"));
        assertTrue(text, text.contains("A220,80,1,5,1,1,N,\"6400031\"") && text.contains("A220,400,1,5,1,1,N,\"1\""));
        assertTrue(text, text.contains("\"1/2\"") && text.contains("\"2/2\"") && text.contains("A110,80,1,5,1,1,N,\"31\"")
                && text.contains("A110,400,1,5,1,1,N,\"3\"") && text.contains("A110,560,1,5,1,1,N,\" G13 \""));
        // Split drops the trailing empty part, so two stickers each ending in P1 give two parts.
        assertEquals(2, text.split("P1\r\n").length);

        // One container per note: each sticker reads "1/1". Since there is no "2/2" left from the
        // print above, the file was replaced, not appended to.
        mgr.printASCIIContainerStickerLST(new ArrayList<Long>(Arrays.asList(6400031L, 6400032L)), 1);
        text = stickers();
        // One set-up header per note; occurrences are the parts minus one.
        assertEquals("a header per note", 2, text.split("ON\r\nq480").length - 1);
        assertTrue(text, text.contains("\"6400032\"") && text.contains("\"1/1\"") && !text.contains("\"2/2\""));

        mgr.printASCIIContainerStickerLST("NRT", 9, 4, "G13 Given", null, 6400099, "Side road 2", null, "Brugge", 12345, 3, 6400032);
        text = stickers();
        // Only the first four digits of 12345 are expected at that position.
        assertTrue(text, text.contains("\"G13 Given\"") && text.contains("\"Side road 2, Brugge\"") && text.contains("A220,400,1,5,1,1,N,\"1234\"")
                && text.contains("\"3/3\"") && text.contains("\" NRT \""));
        try (Connection con = TestServer.connection()) {
            // The last print by notes, with count 1, replaced the 2 of the first print.
            assertEquals(1, number(con, "select NUMBEROFCOLLI from PACKINGNOTE where PACKINGNOTE_ID = 6400031"));
            assertEquals("stored through the note line", 3, number(con, "select NUMBEROFCOLLI from PACKINGNOTE where PACKINGNOTE_ID = 6400032"));
        }
    }

    /** The text of the station's sticker file. */
    private static String stickers() throws Exception {
        File folder = new File(ABSFolders.getInstance().getPrintJobsFolder(null));
        List<Path> files;
        try (Stream<Path> all = Files.walk(folder.toPath())) {
            files = all.filter(p -> p.getFileName().toString().equals("Sticker_G13-WS.txt")).collect(Collectors.toList());
        }
        // The file name carries only the station code, so each print replaces it and exactly one
        // file is expected.
        assertEquals(files.toString(), 1, files.size());
        // ISO-8859-1 maps every byte to one character, so no byte of the printer text fails to
        // decode.
        return new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
    }
}
