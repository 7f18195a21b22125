/*
 * Checks that ApplicationAccessService refuses licence content that is not genuine, refuses file
 * names that are not licence names, and reports a dialog as not licensed for a plant that has no
 * licence. Plant 99000 with code AAC is inserted once if missing, and a nested server session
 * stays open for the whole class. The refusal tests take whole-table counts of LICENSEINFO, and in
 * one case LICENSEINFOEVENT, before and after the calls. Equal counts show that a refused call
 * wrote no row.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.DTOCode;
import obvatia.exceptions.InvalidLicenseException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: the licence checks stay in force. A licence file that is not genuine is refused when it is
 * validated, uploaded or activated, and nothing of it is stored; a file name that is not a licence
 * name is refused before its content is read; a dialog is not licensed for a plant without a
 * licence, and the not-licensed dialogs name that plant.
 */
public class LicensingTest {

    private static final long PLANT = 99000;
    /**
     * The name has the accepted form with an environment part, so the refusals in the first test
     * come from the content and not the name.
     */
    private static final String GOOD_NAME = "License_Test_AAC_202601010000.AAC";
    private static final byte[] NOT_GENUINE = "AAC this is not a licence".getBytes(StandardCharsets.UTF_8);

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The select from DUAL inserts only when no plant has that id, so a rerun on the same
            // database does not hit the key; the id is bound twice, once for the row and once for
            // the check.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'AAC', 'AAC viewer plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", PLANT, PLANT);
        }
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void licenceThatIsNotGenuineIsRefusedAndNotStored() throws Exception {
        // Counts are taken first; each call below must throw InvalidLicenseException, and reaching
        // fail means the call was accepted.
        long before = storedLicences();
        long events = count("select count(*) from LICENSEINFOEVENT");
        try {
            service.validateLicense(NOT_GENUINE, GOOD_NAME);
            fail("a licence that cannot be read is not valid");
        } catch (InvalidLicenseException expected) {
            // refused
        }
        // The same unsaved LicenseInfo, without an id, goes to both upload and activate.
        LicenseInfo upload = licence(GOOD_NAME);
        try {
            service.uploadNewLicense(upload);
            fail("the upload of a licence that is not genuine is refused");
        } catch (InvalidLicenseException expected) {
            // refused
        }
        try {
            service.activateLicense(upload);
            fail("the activation of a licence that is not genuine is refused");
        } catch (InvalidLicenseException expected) {
            // refused
        }
        // Equal whole-table counts show that none of the three refused calls stored a licence or
        // recorded an event.
        assertEquals("nothing of the refused licence is stored", before, storedLicences());
        assertEquals("no activation is recorded", events, count("select count(*) from LICENSEINFOEVENT"));
    }

    @Test
    public void fileNameThatIsNotALicenceNameIsRefusedFirst() throws Exception {
        long before = storedLicences();
        // For a name that is not a licence name, validateLicense returns false instead of
        // throwing, unlike the good name with bad content above.
        assertFalse(service.validateLicense(NOT_GENUINE, "AAC.txt"));
        // the older name without environment is not accepted for upload either
        for (String name : Arrays.asList("AAC.txt", "License.AAC")) {
            // Both names must fail with a message naming the expected form
            // License_<EnvironmentStage>, before the content is considered.
            try {
                service.uploadNewLicense(licence(name));
                fail("a licence named " + name + " is refused");
            } catch (InvalidLicenseException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("License_<EnvironmentStage>"));
            }
        }
        assertEquals(before, storedLicences());
    }

    @Test
    public void dialogIsNotLicensedForAPlantWithoutLicence() throws Exception {
        // An empty dialog code is not licensed for the plant either.
        assertFalse(service.isWorkflowDialogLicensedForPlant("AACDLG", PLANT));
        assertFalse(service.isWorkflowDialogLicensedForPlant("", PLANT));
        // Runs inside a transaction; the map holds, for each dialog code, the plants it is not
        // licensed for, and here the single entry must carry the plant code AAC.
        Map<String, List<DTOCode>> notLicensed = ViewProcessLogTest.inTransaction().run(() -> service.getNotLicensedWorkflowDialogs(
                Collections.singletonList("AACDLG"), Collections.singletonList(PLANT)));
        assertEquals(1, notLicensed.get("AACDLG").size());
        assertEquals("AAC", notLicensed.get("AACDLG").get(0).getCode());
        // With no dialogs asked, the map is empty; this call runs without the transaction wrapper.
        assertTrue(service.getNotLicensedWorkflowDialogs(Collections.<String>emptyList(), Collections.singletonList(PLANT)).isEmpty());
    }

    // ------------------------------------------------------------ helpers

    private static LicenseInfo licence(String name) {
        // Builds an unsaved licence with the bad content and a fixed remark, so only the file name
        // differs between callers.
        LicenseInfo licenseInfo = new LicenseInfo();
        licenseInfo.setLicense(NOT_GENUINE);
        licenseInfo.setLicenseFilename(name);
        licenseInfo.setRemark("AAC test");
        return licenseInfo;
    }

    private static long storedLicences() throws Exception {
        return count("select count(*) from LICENSEINFO");
    }

    /**
     * Reads the first column of the first row, which suits count queries since they return exactly
     * one row.
     */
    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
