/*
 * Seeds two workstation rows once per class, runs the manager from Main inside a nested session
 * opened on the server session, and ends that session after the last test. The count also sees any
 * other row with the same description, and the default check may seed a transport article row.
 */
package obvatia.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvatia.bl.TestServer;
import java.io.File;
import java.util.Locale;

import obvatia.bl.session.AppServer;
import obvatia.dto.util.FileFlags;
import obvatia.exceptions.ExhaustedResultSetException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G27: the helper manager's generic lookups the screens use on any table: a column of the row
 * with a composite key, the first ID of the rows with a value, the number of such rows, the next
 * value of a sequence, the default row of a table, and whether a file can be written.
 * Ids 9000201...
 */
public class HelperLookupTest {

    /**
     * Row codes are "ACCHLP-" plus the id, e.g. "ACCHLP-9000201"; both rows use plant 1, unit 1
     * and the same description.
     */
    private static final long WS1 = 9000201L;
    private static final long WS2 = 9000202L;

    private static IHelperMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        for (long id : new long[] { WS1, WS2 }) {
            TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, ?, 'Access helper station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", id, "ACCHLP-" + id);
        }
        // Gives the manager's calls a session context without a login; endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IHelperMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void rowsAreFoundByTheirKeyColumnsAndCounted() throws Exception {
        // Two key columns: the code plus plant 1 select WS2's row.
        Object description = mgr.getObjectByCode("WORKSTATION", "DESCRIPTION", 2, new String[] { "CODE", "PLANT_ID" },
                new Object[] { "ACCHLP-" + WS2, 1L });
        assertEquals("Access helper station", description);
        // Compared through Number, so the JDBC type of the returned ID does not matter.
        assertEquals(WS2, ((Number) mgr.getObjectByCode("WORKSTATION", "WORKSTATION_ID", 1, new String[] { "CODE" },
                new Object[] { "ACCHLP-" + WS2 })).longValue());
        try {
            // A lookup with no matching row throws ExhaustedResultSetException instead of
            // answering null.
            mgr.getObjectByCode("WORKSTATION", "DESCRIPTION", 2, new String[] { "CODE", "PLANT_ID" }, new Object[] { "ACCHLP-" + WS2, 2L });
            fail("no row of plant 2 has the code");
        } catch (ExhaustedResultSetException expected) {
            // no data found
        }

        assertEquals(WS1, mgr.getFirstID("WORKSTATION", "WORKSTATION_ID", "CODE", "ACCHLP-" + WS1));
        try {
            mgr.getFirstID("WORKSTATION", "WORKSTATION_ID", "CODE", "ACCHLP-NONE");
            fail("an unknown code has no ID");
        } catch (ExhaustedResultSetException expected) {
            // no data found
        }
        // Both seeded rows share the description, giving 2; a count that finds no row answers 0
        // without throwing.
        assertEquals(2L, mgr.getNumberOfLines("WORKSTATION", "DESCRIPTION", "Access helper station"));
        assertEquals(0L, mgr.getNumberOfLines("WORKSTATION", "CODE", "ACCHLP-NONE"));
    }

    @Test
    public void sequenceGivesNewValuesAndTheDefaultRowIsTheFlaggedOne() throws Exception {
        long first = mgr.getSequenceNextVal("SEQ_WORKSTATION");
        long second = mgr.getSequenceNextVal("SEQ_WORKSTATION");
        // Only the order is asserted, so the sequence's step does not matter.
        assertTrue(second > first);

        // the default transport article: this one unless another test has flagged one before
        TestServer.update("insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, DEFAULTTRANSPORTARTICLE) select ?, 'ACCTA', 'Y' from DUAL"
                + " where not exists (select 1 from TRANSPORTARTICLE where DEFAULTTRANSPORTARTICLE = 'Y')", 9000201L);
        // The row above is inserted only when no row is flagged yet; the expected ID is read back,
        // the lowest if several are flagged, so the test holds either way.
        long flagged = ((Number) TestServer.query("select min(TRANSPORTARTICLE_ID) from TRANSPORTARTICLE where DEFAULTTRANSPORTARTICLE = 'Y'")).longValue();
        assertEquals(flagged, mgr.getDefaultForTable("TRANSPORTARTICLE", Locale.ENGLISH));
    }

    @Test
    public void fileFlagsTellWhetherTheServerFileExistsAndMayBeWritten() throws Exception {
        // createTempFile creates the file, so it exists and is writable.
        File file = File.createTempFile("acc-helper", ".txt");
        FileFlags flags = mgr.getFileFlags(file.getPath());
        assertTrue(flags.isFilePresent());
        assertTrue(flags.isWriteAllowed());
        assertTrue(file.delete());
        flags = mgr.getFileFlags(file.getPath());
        // Once deleted, the path reports the file as neither present nor writable.
        assertFalse(flags.isFilePresent());
        assertFalse(flags.isWriteAllowed());
    }
}
