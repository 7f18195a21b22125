/*
 * Seeds three licence rows and three stored adjustment rows, then drives ApplicationAccessService
 * inside one nested server session opened before the tests and ended after them. Two adjustment
 * rows compare FIRST with SECOND and one compares SECOND with FIRST. One test stores licence
 * content under an older name and under a name with environment, and checks the stored name and
 * whether an activation event was written. Another test reads the adjustments of FIRST then SECOND
 * and expects only the rows of that order. A third asks for a pair with no stored comparison and
 * unreadable content.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: a licence file is stored under a name that tells when it was stored (the older name
 * License.&lt;customer&gt; gets the time before its extension, a name with environment is kept), and
 * an activation event is written only when asked; the adjustments between two licences are read
 * back from an earlier comparison of that pair in that order, and a pair never compared whose
 * licence cannot be read gives no adjustments and stores none (the licence stays refused).
 * Ids 9020001...
 */
public class LicenseFileStoreAndAdjustmentsTest {

    private static final long FIRST = 9020001L;
    private static final long SECOND = 9020002L;
    private static final long NOT_COMPARED = 9020003L;
    /**
     * Content that cannot be read as a licence; the store test only needs it kept as bytes, and
     * the never-compared test depends on it being unreadable.
     */
    private static final byte[] CONTENT = "AU12 not a genuine licence".getBytes(StandardCharsets.UTF_8);

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The names differ only in the last digit, id minus FIRST: FIRST gets
        // License_Test_AU12_202612130000.AU12 and SECOND gets ...0001.AU12.
        for (long id : new long[] {FIRST, SECOND, NOT_COMPARED}) {
            update("insert into LICENSEINFO (LICENSEINFO_ID, LICENSEFILENAME, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, CURRENT_TIMESTAMP, 1, CURRENT_TIMESTAMP)", id, "License_Test_AU12_20261213000" + (id - FIRST) + ".AU12");
        }
        adjustment(9020011L, FIRST, SECOND, 1L, "P1", "FAKT", "Y", "N");
        // A null plant id with the stored code AU12GONE stands for a plant no longer in the plant
        // table, so the expected code must come from PLANTCODE.
        adjustment(9020012L, FIRST, SECOND, null, "AU12GONE", "USERS", "10", "12");
        // the same pair the other way round is another comparison
        adjustment(9020013L, SECOND, FIRST, 1L, "P1", "FAKT", "N", "Y");
        // The service calls need a session; this nested one is ended in endSession once all tests
        // have run.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void olderLicenceNameGetsTheStoreTimeAndTheEventOnlyWhenAsked() throws Exception {
        // True asks for the activation event; the older name License.AU12 is expected back with
        // twelve digits of store time before its extension.
        long older = TestServer.inTransaction(() -> service.storeFileLicenseIntoDatabase(CONTENT, "License.AU12", "au12 older", true));
        String name = (String) TestServer.query("select LICENSEFILENAME from LICENSEINFO where LICENSEINFO_ID = ?", older);
        assertTrue(name, name.matches("License\\d{12}\\.AU12"));
        assertEquals("au12 older", TestServer.query("select REMARK from LICENSEINFO where LICENSEINFO_ID = ?", older));
        assertEquals("the stored licence is activated on this server", 1,
                number("select count(*) from LICENSEINFOEVENT where LICENSEINFO_ID = ?", older));
        // The licence activated last counts as the latest, so the one just stored with an event
        // comes back, and its bytes must round-trip unchanged.
        LicenseInfo latest = TestServer.inTransaction(() -> service.getLatestLicense());
        assertEquals("the licence activated last is the latest", older, latest.getID());
        assertEquals(new String(CONTENT, StandardCharsets.UTF_8), new String(latest.getLicense(), StandardCharsets.UTF_8));

        String withEnvironment = "License_Test_AU12_202612130000.AU12";
        // False stores without an event; this name is the same as the seeded FIRST row's name and
        // is still expected back exactly as given.
        long upload = TestServer.inTransaction(() -> service.storeFileLicenseIntoDatabase(CONTENT, withEnvironment, null, false));
        assertEquals(withEnvironment, TestServer.query("select LICENSEFILENAME from LICENSEINFO where LICENSEINFO_ID = ?", upload));
        assertEquals("an upload only stores", 0, number("select count(*) from LICENSEINFOEVENT where LICENSEINFO_ID = ?", upload));
    }

    @Test
    public void adjustmentsComeFromTheStoredComparisonOfThePairInItsOrder() throws Exception {
        // Order matters: row 9020013 compares SECOND with FIRST and is not returned, so two of the
        // three seeded rows are expected.
        List<LicenseInfoAdjustment> adjustments = TestServer.inTransaction(
                () -> service.getLicenseAdjustments(new LicenseInfo(FIRST), new LicenseInfo(SECOND)));
        assertEquals(2, adjustments.size());
        StringBuilder sb = new StringBuilder();
        for (LicenseInfoAdjustment a : adjustments) {
            assertEquals(FIRST, a.getFirstLicenseInfo().getID());
            assertEquals(SECOND, a.getSecondLicenseInfo().getID());
            // Each adjustment is flattened to "plant module old>new;" so the checks do not depend
            // on list order; row 9020011 gives "<code of plant 1> FAKT Y>N;".
            sb.append(a.getPlant().getCode()).append(' ').append(a.getModuleCode()).append(' ')
                    .append(a.getOldValue()).append('>').append(a.getNewValue()).append(';');
        }
        String seen = sb.toString();
        // The code of plant 1 is read from the plant table rather than assumed, because that code,
        // not the stored P1, is what the adjustment should carry.
        assertTrue("plant 1 is read from the plant table: " + seen, seen.contains(TestServer.query("select CODE from PLANT where PLANT_ID = 1") + " FAKT Y>N;"));
        assertTrue("a plant no longer there keeps its stored code: " + seen, seen.contains("AU12GONE USERS 10>12;"));
    }

    @Test
    public void pairNeverComparedWithUnreadableLicenceGivesAndStoresNothing() throws Exception {
        LicenseInfo current = new LicenseInfo(SECOND);
        current.setLicense(CONTENT);
        LicenseInfo next = new LicenseInfo(NOT_COMPARED);
        next.setLicense(CONTENT);
        // SECOND and NOT_COMPARED were never compared and the content cannot be read, so an empty
        // list is expected; the next two checks confirm no adjustment row and no event were
        // written.
        List<LicenseInfoAdjustment> adjustments = TestServer.inTransaction(() -> service.getLicenseAdjustments(current, next));
        assertTrue(adjustments.isEmpty());
        assertEquals(0, number("select count(*) from LICENSEINFOADJUSTMENT where SECONDLICENSEINFO_ID = ?", NOT_COMPARED));
        assertNull(TestServer.query("select 1 from LICENSEINFOEVENT where LICENSEINFO_ID = ?", NOT_COMPARED));
    }

    /**
     * Inserts one stored comparison with transaction type 1 and system user 1; the module name is
     * derived, so FAKT becomes "FAKT module", and plant may be null.
     */
    private static void adjustment(long id, long first, long second, Long plant, String plantCode, String module, String oldValue, String newValue)
            throws Exception {
        update("insert into LICENSEINFOADJUSTMENT (LICENSEINFOADJUSTMENT_ID, FIRSTLICENSEINFO_ID, SECONDLICENSEINFO_ID, LICENSETRANSTYPE_ID, PLANT_ID, "
                + "PLANTCODE, MODULECODE, MODULENAME, OLDVALUE, NEWVALUE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 1, ?, ?, ?, ?, ?, ?, 1, CURRENT_TIMESTAMP)",
                id, first, second, plant, plantCode, module, module + " module", oldValue, newValue);
    }
}
