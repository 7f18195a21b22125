package obvatia.bl.garment;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.article;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.note;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.bl.delivery.IDeliveryMgr;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: the LCT transactions of a delivery note, exported through the delivery manager (remote
 * bridge, logged-in session), go to TRANSSC&lt;note number&gt;.ASC in the plant's EXPORTDIRLCTTRANS
 * folder: a KLM header, the delivery day and month with the count, then per item delivered to a
 * bag wearer its wearer search name, item id and product code. The items leave the bag's
 * inventory, the emptied inventory is removed and the bag wearer is made inactive. Without the
 * folder nothing is written and the bag keeps its items.
 */
public class ExportLCTTransactionsTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Calls go through the remote bridge of a logged-in session, not through a bean in this
        // thread.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
    }

    /** A note (id) whose two items (id, id + 1) were delivered to a bag wearer holding them in one inventory line. */
    private static void bagDelivery(Connection con, long id) throws Exception {
        note(con, id, "G13 Airline", true);
        update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FIRSTNAME, SEARCHNAME) values (?, ?, ?, 'Bag', 'BAG1')", id, id, id);
        update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (?, ?)", id, id);
        update(con, "insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEARERSEARCHNAME) values (?, 'BAG1')", id);
        // CIRCINVENTORY 2 matches the two items put in this inventory line below.
        update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, CIRCINVENTORY) values (?, ?, 6400040, 2)", id, id);
        // Items id and id + 1, with primary ids "G13UI" followed by the item id.
        for (long item = id; item <= id + 1; item++) {
            update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (?, ?, 6400040)", item, "G13UI" + item);
            update(con, "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (?, ?, ?)", item, id, id);
            // One delivery scan per item on note id, linked to the wearer employment link of the
            // bag wearer.
            update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, WEAREREMPLOYMENT_LINK_ID, UNIQUEITEM_LINK_ID, PRODUCT_LINK_ID)"
                    + " values (?, ?, ?, ?, 6400040)", item, id, id, item);
        }
    }

    @Test
    public void itemsDeliveredToABagAreExportedAndLeaveTheBag() throws Exception {
        File dir = Files.createTempDirectory("g13lct").toFile();
        // The folder is a string setting ("S") of the plant.
        plantSetting("EXPORTDIRLCTTRANS", dir.getAbsolutePath(), "S");
        try (Connection con = TestServer.connection()) {
            article(con, 6400040);
            bagDelivery(con, 6400041);
        }
        mgr.exportLCTTransactions(6400041L);

        // The file is named after the note number and read as ISO-8859-1.
        List<String> lines = Files.readAllLines(new File(dir, "TRANSSC6400041.ASC").toPath(), StandardCharsets.ISO_8859_1);
        // Every record is 36 wide. The second record holds the day-and-month text followed by the
        // item count 2. Item records are search name 15, primary id 15 and product code 6.
        assertEquals(Arrays.asList(String.format("%-36s", "KLM"), String.format("%-36s", "04110000" + "2"),
                String.format("%-15s%-15s%-6s", "BAG1", "G13UI6400041", "P64000"), String.format("%-15s%-15s%-6s", "BAG1", "G13UI6400042", "P64000")),
                lines.subList(0, 4));
        try (Connection con = TestServer.connection()) {
            assertEquals(0, number(con, "select count(*) from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = 6400041"));
            assertEquals("the empty inventory is removed", 0, number(con, "select count(*) from WEARERINVENTORY where WEARERINVENTORY_ID = 6400041"));
            assertEquals(1, number(con, "select count(*) from WEARER where WEARER_ID = 6400041 and DATEINACTIVE is not null"));
        }
    }

    @Test
    public void withoutTheFolderTheBagKeepsItsItems() throws Exception {
        // A path under a fresh temporary folder that is never created.
        File missing = new File(Files.createTempDirectory("g13lct2").toFile(), "missing");
        plantSetting("EXPORTDIRLCTTRANS", missing.getAbsolutePath(), "S");
        try (Connection con = TestServer.connection()) {
            article(con, 6400040);
            // A separate note and bag id keeps these rows apart from the other test's.
            bagDelivery(con, 6400045);
        }
        mgr.exportLCTTransactions(6400045L);

        // The export does not create the folder.
        assertEquals(false, missing.exists());
        try (Connection con = TestServer.connection()) {
            assertEquals(2, number(con, "select count(*) from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = 6400045"));
            // The inventory line keeps its count of 2.
            assertEquals(2, number(con, "select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 6400045"));
        }
    }
}
