/*
 * Seeds two unique items along with garment batches, sort batches, sound configurations and flags,
 * then calls the garment and scan managers as the client's checkpoint scan does. ITEM carries
 * every batch, sort and repair row. OTHER_ITEM carries none of those rows and serves for the null
 * cases and the shelf update. Rows are inserted before the nested server session opens, and the
 * two manager beans are fetched after it.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.garment.IGarmentMgr;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * H2: the server calls of the client's checkpoint scan for a scanned item: its open garment batch
 * or its sort batch (colour, number and the sound of the number), the rewash flag, the repair
 * pointer, and putting the item on the shelf. Ids 9000401...
 */
public class CheckPointScanServerCallsTest {

    /**
     * The item that has batch scans, sort batch contents and a repair flag.
     */
    private static final long ITEM = 9000401L;
    /**
     * An item without scans, sort contents or flags.
     */
    private static final long OTHER_ITEM = 9000402L;

    private static IGarmentMgr garmentMgr;
    private static IScanMgr scanMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        for (long id : new long[] { ITEM, OTHER_ITEM }) {
            // Each primary id is 'ACC-' followed by the item id.
            TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, CUSTOMEROWNED) values (?, ?, 1, 0, 'N')",
                    id, "ACC-" + id);
        }
        // garment batches: closed 17, open 18 and 19; the item was scanned into 18, then 19, then the closed one
        Object[][] batches = { { 9000401L, 17, "2026-01-05" }, { 9000402L, 18, null }, { 9000403L, 19, null } };
        for (Object[] b : batches) {
            // A null date leaves the batch open; only batch number 17 gets a closing date.
            TestServer.update("insert into GARMENTBATCH (GARMENTBATCH_ID, GARMENTBATCHNUMBER, CLOSINGDATE) values (?, ?, ?)", b[0], b[1],
                    b[2] == null ? null : java.sql.Date.valueOf((String) b[2]));
        }
        TestServer.update("insert into GARMENTBATCHSCAN (GARMENTBATCHSCAN_ID, GARMENTBATCH_ID, UNIQUEITEM_ID) values (9000401, 9000402, ?)", ITEM);
        TestServer.update("insert into GARMENTBATCHSCAN (GARMENTBATCHSCAN_ID, GARMENTBATCH_ID, UNIQUEITEM_ID) values (9000402, 9000403, ?)", ITEM);
        // The closed batch is scanned last, so the lookup has to skip it and return 19, the latest
        // open one.
        TestServer.update("insert into GARMENTBATCHSCAN (GARMENTBATCHSCAN_ID, GARMENTBATCH_ID, UNIQUEITEM_ID) values (9000403, 9000401, ?)", ITEM);
        // sort batches: 5 prepared for sorting (red), 6 still open (green), each holding the item
        TestServer.update("insert into SORTBATCH (SORTBATCH_ID, PLANT_ID, COLOR, BATCHNUMBER, BATCHDATE, STATUS) values (9000401, 1, ?, 5, CURRENT_DATE, 1)",
                0xFF0000);
        TestServer.update("insert into SORTBATCH (SORTBATCH_ID, PLANT_ID, COLOR, BATCHNUMBER, BATCHDATE, STATUS) values (9000402, 1, ?, 6, CURRENT_DATE, 0)",
                0x00FF00);
        TestServer.update("insert into SORTBATCHCONTENTS (SORTBATCHCONTENTS_ID, SORTBATCH_ID, UNIQUEITEM_ID, POSITION) values (9000401, 9000401, ?, 3)", ITEM);
        TestServer.update("insert into SORTBATCHCONTENTS (SORTBATCHCONTENTS_ID, SORTBATCH_ID, UNIQUEITEM_ID, POSITION) values (9000402, 9000402, ?, 4)", ITEM);
        // One sound for value 5 of the Sort event and one with a null value that serves as the
        // event's fallback.
        TestServer.update("insert into SOUNDCONFIGURATION (SOUNDCONFIGURATION_ID, EVENT, EVENTVALUE, SOUND) values (9000401, 'Sort', '5', 'batch5.wav')");
        TestServer.update("insert into SOUNDCONFIGURATION (SOUNDCONFIGURATION_ID, EVENT, EVENTVALUE, SOUND) values (9000402, 'Sort', null, 'sort.wav')");
        // the rewash flag and, unless another test has one, the automatic flag of repairs
        TestServer.update("insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (9000401, 'ACC-RW', 1, 'Y')");
        TestServer.update("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, PLANT_ID) values (9000401, 9000401, 1)");
        TestServer.update("insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (9000402, 'ACC-REP', 1, 'Y')");
        TestServer.update("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, CODE, FLAG_ID, PLANT_ID) select 9000402, 'REPAIR', 9000402, 1 from DUAL"
                + " where not exists (select 1 from AUTOMATICFLAG where CODE = 'REPAIR')");
        // max(FLAG_ID) picks the REPAIR automatic flag's flag whether it was seeded here or
        // already existed.
        TestServer.update("insert into UNIQUEITEMFLAG (UNIQUEITEMFLAG_ID, UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXT) select 9000401, ?,"
                + " max(FLAG_ID), DATE '2026-03-02', 'Hem loose' from AUTOMATICFLAG where CODE = 'REPAIR'", ITEM);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentMgr = Main.getBean(IGarmentMgr.class);
        scanMgr = Main.getBean(IScanMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void itemShowsItsLastOpenGarmentBatch() throws Exception {
        // Both an item without batch scans and item id 0 give null.
        assertEquals(19, garmentMgr.getLastOpenBatchForItem(ITEM).getGarmentBatchNumber());
        assertNull(garmentMgr.getLastOpenBatchForItem(OTHER_ITEM));
        assertNull(garmentMgr.getLastOpenBatchForItem(0));
    }

    @Test
    public void itemShowsTheColourAndNumberOfItsSortBatchWithTheSoundOfTheNumber() throws Exception {
        // the outscan of the checkpoint (scan type 6) looks in the batches prepared for sorting
        SortBatchContents contents = garmentMgr.getSortBatchContentsForOutscan(ITEM, 6);
        assertEquals(9000401L, contents.getID());
        assertEquals(5L, contents.getSortBatch().getBatchNumber());
        assertEquals(new Color(0xFF0000), contents.getSortBatch().getColor());
        // scan type 0: the batch still open
        assertEquals(6L, garmentMgr.getSortBatchContentsForOutscan(ITEM, 0).getSortBatch().getBatchNumber());
        assertNull(garmentMgr.getSortBatchContentsForOutscan(OTHER_ITEM, 6));

        // An exact match on the event value wins over the event's fallback sound.
        assertEquals("batch5.wav", garmentMgr.getSoundConfigurationForEvent("Sort", "5").getSound());
        // a number without a sound of its own gets the sound of the event
        assertEquals("sort.wav", garmentMgr.getSoundConfigurationForEvent("Sort", "7").getSound());
        assertNull(garmentMgr.getSoundConfigurationForEvent("AccNoSuchEvent", "5"));
    }

    @Test
    public void soundSavedForAnEventIsFoundForItsValue() throws Exception {
        // Saved through genericCreate and found right after by its event and value.
        obvatia.bl.garment.SoundConfiguration sound = new obvatia.bl.garment.SoundConfiguration();
        sound.setEvent("AccSaved");
        sound.setEventValue("8");
        sound.setSound("saved8.wav");
        garmentMgr.genericCreate(sound);
        assertEquals("saved8.wav", garmentMgr.getSoundConfigurationForEvent("AccSaved", "8").getSound());
    }

    @Test
    public void flagOfTheAutomaticFlagAndTheRepairPointerOfTheItem() throws Exception {
        // Looked up by automatic flag id, not flag id; an unknown id gives null.
        assertEquals("ACC-RW", garmentMgr.getFlagForAutomaticFlagID(9000401L).getCode());
        assertNull(garmentMgr.getFlagForAutomaticFlagID(9000499L));

        // The pointer carries the free text and start date of ITEM's repair flag row; OTHER_ITEM
        // has no flag and gives null.
        RepairPointerInfo pointer = scanMgr.getRepairPointerInfo(ITEM);
        assertEquals(ITEM, pointer.getUniqueItemID());
        assertEquals("Hem loose", pointer.getFreeText());
        assertEquals(java.sql.Date.valueOf("2026-03-02"), pointer.getStartDate());
        assertNull(scanMgr.getRepairPointerInfo(OTHER_ITEM));
    }

    @Test
    public void itemIsPutOnTheShelf() throws Exception {
        // OTHER_ITEM starts in stay 1456 before it is put on the shelf.
        TestServer.update("update UNIQUEITEM set STAY_ID = 1456 where UNIQUEITEM_ID = ?", OTHER_ITEM);
        scanMgr.updateStayOnShelf(OTHER_ITEM);
        // stay 40 of the garment stays: on shelf
        assertEquals(1454L, ((Number) TestServer.query("select STAY_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", OTHER_ITEM)).longValue());
        // The stay it had before is kept as the previous stay.
        assertEquals(1456L, ((Number) TestServer.query("select PREVSTAY_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", OTHER_ITEM)).longValue());
    }
}
