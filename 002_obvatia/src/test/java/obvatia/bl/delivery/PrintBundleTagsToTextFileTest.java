/*
 * Logs in once, then seeds two articles, a packing note tied to a route control, and two lines on
 * that note of which only the first is bundled. It also sets a delivery scheme on the point's
 * standard delivery for the first article only. It then prints the tags of that one route control
 * and reads back the single text file it produced. The test relies on the static manager that
 * startServer sets before it runs.
 */
package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.PLANT;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.article;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.line;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.note;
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
 * G13: bundle tags of the route controls' bundled note lines, printed through the delivery manager
 * (remote bridge, logged-in session) to BUNDLETAGS_FLATWARE_&lt;station&gt;_&lt;time&gt;.TXT in the plant's
 * print jobs folder: a tag per article of a stop with the customer, route and stop, and a line with
 * the product description, the customer's delivery scheme code of the article ("W" without one),
 * the quantity and the product code. Lines without bundles print no tag.
 */
public class PrintBundleTagsToTextFileTest {

    /**
     * Remote delivery manager bound to the logged-in session of the test station; set once before
     * the tests and shared by them.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Reuses the login helper of ExportDeliveryNoteToCSVTest, so the station whose code
        // appears in the printed file name is G13-WS.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
    }

    @Test
    public void aTagPerBundledArticleOfTheRouteControl() throws Exception {
        try (Connection con = TestServer.connection()) {
            article(con, 6400080);
            article(con, 6400089);
            note(con, 6400081, "G13 Bundle Client", true);
            // Route control 6400081 drives on 2031-07-10 in the test plant; the note is linked to
            // it two steps later.
            update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE) values (6400081, 6400081, ?,"
                    + " DATE '2031-07-10', DATE '2031-07-10')", PLANT);
            // Ties the note to the route control; without this link the route control has no lines
            // and prints no tags.
            update(con, "update PACKINGNOTE set ROUTECONTROL_ID = 6400081 where PACKINGNOTE_ID = 6400081");
            // Article 6400080 with 7 pieces; this is the line expected on the tag.
            line(con, 6400081, 6400081, 6400080, 7);
            // Article 6400089 with 4 pieces; this line gets no bundle quantity.
            line(con, 6400082, 6400081, 6400089, 4);
            // Only the first line is bundled, so only it may print a tag.
            update(con, "update PACKINGNOTELINE set BUNDLEQTY = 1 where PACKINGNOTELINE_ID = 6400081");
            // Scheme code G13W2 must replace the default "W" on the tag of article 6400080.
            update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (6400081, 'G13W2', 2)");
            update(con, "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (6400081, 6400081)");
            // Puts article 6400080 on point 6400081, so the standard delivery line below links the
            // scheme to that article.
            update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " FINISHINGMETHOD_ID) values (6400081, 6400081, 6400080, 6400001, 6400001)");
            // Active since 2026-01-01, before the driving date.
            update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID,"
                    + " DATEACTIVE) values (6400081, 6400081, 6400081, 6400081, DATE '2026-01-01')");
        }
        // The list holds route control 6400081 only.
        mgr.printBundleTags(null, new ArrayList<Long>(Arrays.asList(6400081L)), "G13PD", "G13PD", "G13BT");

        String text = printed();
        assertTrue(text, text.contains("G13 Bundle Client") && text.contains("81"));
        // Fixed-width tag line: description padded, scheme code, quantity 7, then the product
        // code.
        assertTrue(text, text.contains("G13 towel                       G13W2    7  P640008"));
        // Neither the unbundled product code (ending in 9) nor its quantity 4 may appear.
        assertTrue("the unbundled line prints no tag: " + text, !text.contains("P640008" + "9") && !text.contains("  4  "));
    }

    /**
     * Finds the G13-WS bundle tag file anywhere under the print jobs folder, reads it as
     * ISO-8859-1 and deletes it, so the next run again finds exactly one.
     */
    private static String printed() throws Exception {
        File folder = new File(ABSFolders.getInstance().getPrintJobsFolder(null));
        List<Path> files;
        try (Stream<Path> all = Files.walk(folder.toPath())) {
            files = all.filter(p -> p.getFileName().toString().matches("BUNDLETAGS_FLATWARE_G13-WS_.*\\.TXT")).collect(Collectors.toList());
        }
        // A leftover file or a second print fails here, with the found paths as the message.
        assertEquals(files.toString(), 1, files.size());
        String text = new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
        Files.delete(files.get(0));
        return text;
    }
}
