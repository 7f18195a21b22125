/*
 * Sets up a business unit, a user, a workstation, a customer chain, a packing note with one line,
 * two unique-ID ranges, two unique items and two bundles, then logs the user into a web-mobile
 * session and leaves that session nested on the JUnit thread until endSession. Each test builds a
 * scan DTO with scan, hands it to PAUniqueItemPoolScan or PAUniqueBundleScan through
 * initComponents, and runs the check inside TestServer.inTransaction. Refusals are read back as
 * the error code of the WebServicesException that the check throws. The scans use the session
 * opened at class start, so startServerAndLogIn must run before any test.
 */
package obvatia.bl.webservices.pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanProceduresHelper;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dto.pa.PAUniqueItemPoolValidationAndProcessingDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F4: the Packing Assistant validates a pool item or a unique bundle scanned out on a packing note
 * (PAUniqueItemPoolScan, PAUniqueBundleScan), in the web-mobile session of its workstation: the
 * ID code must lie in a range of the note's process business unit, name a known item or bundle,
 * and fit the note. Business unit, note, items and bundles 88001.., codes MOB*.
 */
public class PAUniqueItemPoolScanTest {

    /**
     * Primary and foreign key of most rows; ID + 1 marks the second product, item, bundle or
     * range, so a test can tell from the id that comes back which row was used.
     */
    private static final long ID = 88001L;

    @BeforeClass
    public static void startServerAndLogIn() throws Throwable {
        // The server and its database must be up before TestServer.connection can give a
        // connection for the inserts below.
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // Unit 88001 is the note's process business unit and owns both ID ranges, so the range
            // checks of both scans look up ranges of this unit.
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOBBU', 'Packing test unit', 1, 1, CURRENT_TIMESTAMP)", ID);
            // The stored password is the hash of the user's own id 88001 with the plain text
            // "secret", which is the password the login below sends.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOBPA', 'MOBPA', 'Packing Assistant', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    ID, ABSEncryptionSHA256.hash(ID, "secret"));
            // The login and every scan DTO name this workstation by its code MOB-PA1.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOB-PA1', 'Packing Assistant devices', ?, 1, 'Y', 1, CURRENT_TIMESTAMP)", ID, ID);
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) "
                    + "values (?, ?, 'Packing customer', ?, ?)", ID, ID, ID, ID);
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", ID, ID);
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                    + "values (?, ?, 1, 'Linen room', 'Y')", ID, ID);
            // The note line carries this product; item MOBP88002 and bundle MOBB88002 carry the
            // second one, 88002.
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?, 'MOBSHEET', 'Y')", ID);
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?, 'MOBTOWEL', 'Y')", ID + 1);
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'MOBL')", ID);
            TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, "
                    + "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, DELIVERYDATE) values (?, ?, ?, ?, ?, ?, ?, CURRENT_DATE)", ID, ID, ID, ID, ID, ID, ID);
            TestServer.update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (?, ?, ?, ?)", ID, ID, ID, ID);
            // pool items: package type 1, codes MOBP88000 to MOBP88999; bundles: package type 4, MOBB88000 to MOBB88999
            TestServer.update(con, "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, TYPE, LENGTH, MINIMUMRANGE, "
                    + "MAXIMUMRANGE, PRIMARYID, IDCODEFORMAT) values (?, ?, 1, 1, 9, 'MOBP88000', 'MOBP88999', 'Y', 1)", ID, ID);
            TestServer.update(con, "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, TYPE, LENGTH, MINIMUMRANGE, "
                    + "MAXIMUMRANGE, PRIMARYID, IDCODEFORMAT) values (?, ?, 4, 1, 9, 'MOBB88000', 'MOBB88999', 'Y', 1)", ID + 1, ID);
            // MOBP88001 is in range and known but has POOLITEM 0 and a UNIQUEITEMNONPOOL row, the
            // case that gives ERR_UI_003.
            TestServer.update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) "
                    + "values (?, 'MOBP88001', ?, ?, ?, ?, 0)", ID, ID, ID, ID, ID);
            // MOBP88002 is a pool item that passes range, existence and pool checks but has
            // product 88002, while the note line has 88001, so it reaches ERR_UI_010.
            TestServer.update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) "
                    + "values (?, 'MOBP88002', ?, ?, ?, ?, 1)", ID + 1, ID, ID, ID + 1, ID);
            TestServer.update(con, "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (?)", ID);
            TestServer.update(con, "insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (?)", ID + 1);
            // MOBB88001 already has an out-scan date, the case that gives ERR_UB_002.
            TestServer.update(con, "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "QUANTITY, FINISHINGMETHOD_ID, OUTSCANDATE) values (?, 'MOBB88001', ?, ?, ?, ?, 10, null, CURRENT_DATE)", ID, ID, ID, ID, ID);
            // MOBB88002 has no out-scan date, product 88002 and finishing method 88001;
            // newNoteLineTakesProductSizeAndFinishingOfTheBundle expects a new line to carry these
            // values.
            TestServer.update(con, "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "QUANTITY, FINISHINGMETHOD_ID) values (?, 'MOBB88002', ?, ?, ?, ?, 10, ?)", ID + 1, ID, ID, ID + 1, ID, ID);
        }
        // the app's web-mobile session: a system user on a workstation of the packing unit
        String uuid = PAMobileExportConfigurationTest.onEndpointThread(() -> {
            // The login needs a server session on the endpoint thread; the finally block ends it
            // even when the login throws, so the thread leaves no session open.
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                return AppServer.getInstance().loginWebMobileUser("mobpa", "secret", "MOB-PA1").getSessionUUID();
            } finally {
                AppServer.endNestedSession();
            }
        });
        // Only the UUID comes back from the endpoint thread, so the Session object is looked up
        // among all mobile-user sessions; the loop has no break, so the last match wins, and
        // session stays null when none matches.
        Session session = null;
        for (Session s : AppServer.getInstance().getAllMobileUserSessions()) {
            if (uuid.equals(s.getSessionUUID())) {
                session = s;
            }
        }
        // Nested on the JUnit thread so the scans and DAO calls of every test run as user 88001 on
        // MOB-PA1; the line test checks that user id on the new line.
        AppServer.startNestedSession(session);
    }

    @AfterClass
    public static void endSession() {
        // Closes the session nested in startServerAndLogIn.
        AppServer.endNestedSession();
    }

    @Test
    public void scannedPoolItemIsRefusedWithTheCodeOfTheFirstBrokenRule() throws Exception {
        // The scan stops at the first broken rule, so each code passes every earlier rule and
        // breaks exactly one: range, then existence, then the pool flag, then the product.
        assertEquals("ERR_UI_001", poolScanError("XMOB88001")); // outside every range of the unit
        assertEquals("ERR_UI_002", poolScanError("MOBP88500")); // in range, no item
        assertEquals("ERR_UI_003", poolScanError("MOBP88001")); // not a pool item
        assertEquals("ERR_UI_010", poolScanError("MOBP88002")); // other product than the note line
    }

    @Test
    public void scannedBundleMustBeInRangeKnownAndNotYetScannedOut() throws Exception {
        // Only the range is checked here: MOBB88002 lies in the package-type 4 range, while
        // MOBP88002 lies only in the pool-item range of type 1.
        assertTrue(TestServer.inTransaction(() -> bundleScan("MOBB88002").isBundleInValidRange()));
        assertFalse(TestServer.inTransaction(() -> bundleScan("MOBP88002").isBundleInValidRange()));
        // MOBB88500 is in the bundle range with no bundle behind it; MOBB88001 is known but
        // already scanned out.
        assertEquals("ERR_UB_001", bundleError("MOBB88500"));
        assertEquals("ERR_UB_002", bundleError("MOBB88001"));
    }

    @Test
    public void newNoteLineTakesProductSizeAndFinishingOfTheBundle() throws Exception {
        // The line is returned out of the transaction for the asserts; product ID + 1 and
        // finishing method ID can only come from bundle MOBB88002, since the note line has product
        // 88001 and no finishing method.
        PackingNoteLine line = TestServer.inTransaction(() -> {
            PackingNote note = new PackingNote(ID);
            // Loads the bundle by business unit 88001 and its ID code.
            UniqueBundle bundle = Main.getBean(IPDUniqueBundle.class).getUniqueBundleIDCode(ID, "MOBB88002");
            return bundleScan("MOBB88002").createPnlFromBundle(note, bundle);
        });
        // The expected ID 0 and db flag 'I' describe a line that has not been stored yet.
        assertEquals(0, line.getID());
        assertEquals('I', line.getDbFlag());
        assertEquals(ID + 1, line.getProduct().getID());
        assertEquals(ID, line.getSizeDefinition().getID());
        assertEquals(ID, line.getFinishingMethod().getID());
        assertEquals(ID, line.getPackingNote().getID());
        assertEquals(1, line.getOrigin());
        assertEquals(ID, line.getSystemUserID());
        assertNull(line.getFreeOfChargeReason());
    }

    private static PAUniqueItemPoolValidationAndProcessingDTO scan(String idCode) {
        PAUniqueItemPoolValidationAndProcessingDTO dto = new PAUniqueItemPoolValidationAndProcessingDTO();
        dto.setPnID(ID);
        dto.setPackingNoteLineID(ID);
        dto.setUniqueItemIdCode(idCode);
        dto.setWsCode("MOB-PA1");
        return dto;
    }

    /**
     * Returns the error code of the refusal, for example "ERR_UI_002" for MOBP88500; if the code
     * is accepted, fail throws an AssertionError, which the catch does not take, and the return
     * after it only satisfies the compiler.
     */
    private static String poolScanError(String idCode) throws Exception {
        try {
            TestServer.inTransaction(() -> {
                PAUniqueItemPoolScan poolScan = Main.getBean(PAUniqueItemPoolScan.class);
                // Plant 1 is the plant that every inserted row uses.
                poolScan.initComponents(scan(idCode), new Plant(1));
                poolScan.validateAndProcessIDCode(Main.getBean(ScanProceduresHelper.class));
                return null;
            });
            fail(idCode + " is refused");
            return null;
        } catch (WebServicesException e) {
            return e.getErrorCode();
        }
    }

    /**
     * Built without a transaction of its own; callers wrap its calls in TestServer.inTransaction.
     */
    private static PAUniqueBundleScan bundleScan(String idCode) throws Exception {
        PAUniqueBundleScan bundleScan = Main.getBean(PAUniqueBundleScan.class);
        bundleScan.initComponents(scan(idCode), new Plant(1));
        return bundleScan;
    }

    /**
     * The range is asserted first, so the error code returned comes from validateUniqueBundle and
     * not from an out-of-range code.
     */
    private static String bundleError(String idCode) throws Exception {
        try {
            TestServer.inTransaction(() -> {
                PAUniqueBundleScan bundleScan = bundleScan(idCode);
                assertTrue(bundleScan.isBundleInValidRange());
                return bundleScan.validateUniqueBundle();
            });
            fail(idCode + " is refused");
            return null;
        } catch (WebServicesException e) {
            return e.getErrorCode();
        }
    }
}
