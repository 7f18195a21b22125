package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.PLANT;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.article;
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
 * G13: garment bundle tags of route controls, printed through the delivery manager (remote bridge,
 * logged-in session) to BUNDLETAGS_GARMENTS_&lt;station&gt;_&lt;time&gt;.TXT in the plant's print jobs
 * folder: the bundled garments planned out on the route and driving date of the route control, a
 * tag per customer and wearer with the customer, and per product a line with its description, "W",
 * the number of equal garments and the product code, then the wearer's number and name and the size.
 * Garments without a bundle, and those planned on another day, print nothing.
 */
public class PrintGarmentBundleTagsTest {

    /**
     * Logged in once for the whole class; the station part G13-WS of the file name that printed()
     * looks for is tied to this session.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
    }

    @Test
    public void equalGarmentsOfAWearerPrintOneLineWithTheirCount() throws Exception {
        try (Connection con = TestServer.connection()) {
            article(con, 9110100);
            article(con, 9110109);
            update(con, "insert into FINISHINGCODE (FINISHINGCODE_ID, CODE) values (9110100, 'FC91')");
            // Both products get finishing code FC91, which the wearer line of the tag shows at its
            // end.
            update(con, "update PRODUCT set FINISHINGCODE_ID = 9110100 where PRODUCT_ID in (9110100, 9110109)");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, CITY, ZIPCODE) values (9110101, 'Garment street 1', 'Gent', '9000')");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VISITADDRESS_ID, MASTERACCOUNT_ID) values (9110101, 9110101, 'G13 Garment Client', 9110101, 9110101)");
            update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (9110101, 911, 'G13 garment route')");
            update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE) values (9110101, 9110101, ?,"
                    + " DATE '2031-07-10', DATE '2031-07-10')", PLANT);
            update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FIRSTNAME, FULLNAME, SEARCHNAME) values (9110101, 9110101, 4711, 'Ann', 'Ann Wear', 'WEAR')");
            // The garments reach the wearer through this employment (UNIQUEITEMNONPOOL), so the
            // tag can print number 4711 and name.
            update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (9110101, 9110101)");
            // Two bundled garments of product 9110100 on the route control's date should print one
            // line with count 2. Product 9110109 has one garment without a bundle and one planned
            // out a week later, so neither prints.
            garment(con, 9110101, 9110100, 9110101L, "2031-07-10");
            garment(con, 9110102, 9110100, 9110101L, "2031-07-10");
            garment(con, 9110103, 9110109, null, "2031-07-10");
            garment(con, 9110104, 9110109, 9110101L, "2031-07-17");
        }
        // Only route control 9110101 is selected.
        mgr.printGarmentBundleTags(null, new ArrayList<Long>(Arrays.asList(9110101L)), "G13PD", "G13PD", "G13GT");

        String text = printed();
        // 911 is the route number and 5 the garment sequence number set in garment().
        assertTrue(text, text.contains("G13 Garment Client") && text.contains("911 TH       5"));
        assertTrue(text, text.contains("G13 towel                        W       2   P91101"));
        assertTrue(text, text.contains("4711 Ann Wear                        M           FC91"));
        // Neither garment of product 9110109 qualifies, so its code must not appear anywhere on
        // the tag.
        assertTrue("only the bundled garments of the day print: " + text, !text.contains("P911010" + "9"));
    }

    /** A garment of the product for the customer's wearer, in a bundle when bundle is given, planned out on route 911 on the date. */
    private static void garment(Connection con, long id, long product, Long bundle, String plannedOut) throws Exception {
        update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, UNIQUEBUNDLE_ID)"
                + " values (?, ?, 9110101, ?, 6400001, 6400001, ?)", id, "G13GB" + id, product, bundle);
        update(con, "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, GARMENTSEQUENCENUMBER) values (?, 9110101, 5)", id);
        update(con, "insert into UNIQUEITEMROUTE (UNIQUEITEM_ID, PLANNEDOUTROUTE_ID, PLANNEDOUTDATE) values (?, 9110101, ?)", id, java.sql.Date.valueOf(plannedOut));
    }

    private static String printed() throws Exception {
        File folder = new File(ABSFolders.getInstance().getPrintJobsFolder(null));
        List<Path> files;
        try (Stream<Path> all = Files.walk(folder.toPath())) {
            // Only files of this station count, so prints from other tests in the same folder are
            // not picked up.
            files = all.filter(p -> p.getFileName().toString().matches("BUNDLETAGS_GARMENTS_G13-WS_.*\\.TXT")).collect(Collectors.toList());
        }
        // Exactly one file is expected. A file left behind by an earlier run would fail here,
        // which is why the file is deleted after reading.
        assertEquals(files.toString(), 1, files.size());
        // ISO-8859-1 maps every byte to a character, so reading never fails on the encoding.
        String text = new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
        Files.delete(files.get(0));
        return text;
    }
}
