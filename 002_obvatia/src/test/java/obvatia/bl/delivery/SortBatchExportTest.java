package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13 prepared sort batches are exported through the standard sort interface (setting
 * SORTBATCHINTERFACE 0), in normal or alternate sorting order: each batch becomes closed and
 * exported (status 2) with its export time and keeps its number and garment count, so that
 * resetting the export can take it back to prepared. Batches 9830601...9830603 prepared
 * (status 1). Ids 9830601...
 */
public class SortBatchExportTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // a logged-in client session: the interface setting is read for the session's plant
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        // The value 0 selects the standard sort interface, stored with type "I".
        ExportDeliveryNoteToCSVTest.plantSetting("SORTBATCHINTERFACE", "0", "I");
        // Batch numbers are the id minus 9830000, giving 601 to 603. All three batches are
        // prepared (status 1) with 12 garments.
        for (long id = 9830601L; id <= 9830603L; id++) {
            TestServer.update("insert into SORTBATCH (SORTBATCH_ID, PLANT_ID, BATCHNUMBER, BATCHDATE, STATUS, NUMBEROFGARMENTSINSCAN, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, ?, DATE '2026-12-10', 1, 12, 1, CURRENT_TIMESTAMP)", id, ExportDeliveryNoteToCSVTest.PLANT, id - 9830000L);
        }
    }

    private static long number(String column, long id) throws Exception {
        return ((Number) TestServer.query("select " + column + " from SORTBATCH where SORTBATCH_ID = ?", id)).longValue();
    }

    @Test
    public void exportedInAlternateOrderAndReset() throws Exception {
        // the client's batches carry only their ids
        ArrayList<Object> batches = new ArrayList<Object>(List.of(new SortBatch(9830601L), new SortBatch(9830602L)));
        // true asks for the alternate sorting order.
        mgr.exportSortBatches(batches, null, true);
        for (long id : new long[] { 9830601L, 9830602L }) {
            assertEquals(2L, number("STATUS", id));
            assertNotNull(TestServer.query("select EXPORTTIME from SORTBATCH where SORTBATCH_ID = ?", id));
            assertEquals(12L, number("NUMBEROFGARMENTSINSCAN", id));
            // The export must leave the batch number and garment count unchanged, because
            // resetting relies on them.
            assertEquals(id - 9830000L, number("BATCHNUMBER", id));
        }
        // Reset takes plain Long ids and resets only 9830601, so 9830602 stays exported.
        mgr.resetSortBatchExportData(new ArrayList<Object>(List.of(Long.valueOf(9830601L))));
        assertEquals(1L, number("STATUS", 9830601L));
        assertNull(TestServer.query("select EXPORTTIME from SORTBATCH where SORTBATCH_ID = 9830601"));
        assertEquals(2L, number("STATUS", 9830602L));
    }

    @Test
    public void exportedByIdInNormalOrder() throws Exception {
        // Export also accepts Long ids in place of SortBatch objects. Batch 9830603 is used by
        // this test alone.
        mgr.exportSortBatches(new ArrayList<Object>(List.of(Long.valueOf(9830603L))), null, false);
        assertEquals(2L, number("STATUS", 9830603L));
        assertEquals(12L, number("NUMBEROFGARMENTSINSCAN", 9830603L));
    }
}
