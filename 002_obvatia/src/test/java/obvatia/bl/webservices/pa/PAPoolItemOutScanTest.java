/*
 * Seeds a business unit, a Packing Assistant user and workstation, and a customer with department,
 * point, product and size. It also adds a packing note whose single line has 10 to deliver, an id
 * code range and three pool items. The user logs in on a separate thread, and that session is then
 * opened as a nested session on the test thread for the whole class and ended afterwards. Each
 * test builds a scan request for one item code and lets the pool scan bean validate and process it
 * inside a transaction. It then checks either the error code thrown or the rows written.
 */
package obvatia.bl.webservices.pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanProceduresHelper;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dto.pa.PAUniqueItemPoolValidationAndProcessingDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F4: a pool item scanned out on a packing note line by the Packing Assistant
 * (PAUniqueItemPoolScan.validateAndProcessIDCode) must be in circulation and not in a bundle; an
 * item that passes is scanned out on the note. Business unit, note and items 9040401.., codes AU18Q*.
 */
public class PAPoolItemOutScanTest {

    /**
     * ID keys every seeded row; the pool items take ids ID + 1..ID + 3 and codes
     * AU18Q0001..AU18Q0003.
     */
    private static final long ID = 9040401L;
    /**
     * STATUS_ID values for the pool items: item 1 gets ASSIGNED, and items 2 and 3 get
     * IN_CIRCULATION.
     */
    private static final long IN_CIRCULATION = 1452L;
    private static final long ASSIGNED = 1453L;

    @BeforeClass
    public static void startServerAndLogIn() throws Throwable {
        TestServer.start();
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18BUQ', 'Pool scan unit', 1, 1, CURRENT_TIMESTAMP)", ID);
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18PA', 'AU18PA', 'Packing Assistant', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                ID, ABSEncryptionSHA256.hash(ID, "secret"));
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18-PA', 'Packing Assistant devices', ?, 1, 'Y', 1, CURRENT_TIMESTAMP)", ID, ID);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, 'Pool customer', ?, ?)",
                ID, ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'Linen room', 'Y')", ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?, 'AU18SHEET', 'Y')", ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'AU18L')", ID);
        // The note number equals the note id, which the out-scan test reads back as the item's
        // last delivery note number.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, "
                + "INVOICEBUSINESSUNIT_ID, DELIVERYDATE, STATUS_ID) values (?, ?, ?, ?, ?, ?, ?, CURRENT_DATE, 1302)", ID, ID, ID, ID, ID, ID, ID);
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, DELIVEREDAMOUNT, TOBEDELIVEREDAMOUNT) "
                + "values (?, ?, ?, ?, 0, 10)", ID, ID, ID, ID);
        // Codes are 9 characters long within AU18Q0000..AU18Q9999, so "AU18Q000" + n fits for n =
        // 1..9.
        TestServer.update("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, TYPE, LENGTH, MINIMUMRANGE, "
                + "MAXIMUMRANGE, PRIMARYID, IDCODEFORMAT) values (?, ?, 1, 1, 9, 'AU18Q0000', 'AU18Q9999', 'Y', 1)", ID, ID);
        // Item 1 is not in circulation, item 2 is in circulation but in bundle ID, and item 3 is
        // in circulation and in no bundle; the two refusals and the out-scan test use these in
        // that order.
        poolItem(1, ASSIGNED, null);
        poolItem(2, IN_CIRCULATION, ID);
        poolItem(3, IN_CIRCULATION, null);
        String uuid = PAMobileExportConfigurationTest.onEndpointThread(() -> {
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                return AppServer.getInstance().loginWebMobileUser("au18pa", "secret", "AU18-PA").getSessionUUID();
            } finally {
                AppServer.endNestedSession();
            }
        });
        // Finds, among all mobile user sessions, the one whose UUID matches the login's; the loop
        // does not stop early, so the last match is kept.
        Session session = null;
        for (Session s : AppServer.getInstance().getAllMobileUserSessions()) {
            if (uuid.equals(s.getSessionUUID())) {
                session = s;
            }
        }
        // Opened on the test thread so the scans run in the app user's session; the AfterClass
        // method ends it.
        AppServer.startNestedSession(session);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void itemNotInCirculationOrInABundleIsRefused() throws Exception {
        // Item 1 fails the circulation check and item 2 fails the bundle check, each with its own
        // error code.
        assertEquals("ERR_UI_004", error(1));
        assertEquals("ERR_UI_007", error(2));
    }

    @Test
    public void itemInCirculationIsScannedOutOnTheNote() throws Exception {
        TestServer.inTransaction(() -> {
            scan(3);
            return null;
        });
        // The out-scan must set the item's last out-scan date and last delivery note number, and
        // add one delivery scan row on the note.
        assertTrue(TestServer.number("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = ? and LASTOUTSCANDATE is not null", ID + 3) == 1L);
        assertEquals(ID, TestServer.number("select LASTDELIVERYNOTENUMBER from UNIQUEITEM where UNIQUEITEM_ID = ?", ID + 3));
        // the delivery scan of the item on the note, with the workstation code the app sent
        assertEquals(1L, TestServer.number("select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = ? and SCANSTATION = 'AU18-PA'", ID));
    }

    /**
     * Inserts item ID + n with code "AU18Q000" + n as a pool item with the given status and bundle
     * (null for none), then registers it in UNIQUEITEMPOOL.
     */
    private static void poolItem(int n, long statusID, Long bundleID) throws Exception {
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM, STATUS_ID, "
                + "STAY_ID, UNIQUEBUNDLE_ID, WASHESTOTAL, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 1, ?, 1456, ?, 0, CURRENT_TIMESTAMP)",
                ID + n, "AU18Q000" + n, ID, ID, ID, ID, statusID, bundleID);
        TestServer.update("insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (?)", ID + n);
    }

    private static void scan(int n) throws Exception {
        PAUniqueItemPoolValidationAndProcessingDTO dto = new PAUniqueItemPoolValidationAndProcessingDTO();
        dto.setPnID(ID);
        dto.setPackingNoteLineID(ID);
        dto.setUniqueItemIdCode("AU18Q000" + n);
        // This workstation code is what the out-scan test expects as SCANSTATION on the delivery
        // scan row.
        dto.setWsCode("AU18-PA");
        PAUniqueItemPoolScan poolScan = Main.getBean(PAUniqueItemPoolScan.class);
        // initComponents hands the bean the request and plant 1, and it must come before
        // validateAndProcessIDCode.
        poolScan.initComponents(dto, new Plant(1));
        poolScan.validateAndProcessIDCode(Main.getBean(ScanProceduresHelper.class));
    }

    /**
     * Returns the WebServicesException error code; if the scan passes, fail throws an
     * AssertionError that this catch does not take, so the test fails with it.
     */
    private static String error(int n) throws Exception {
        try {
            TestServer.inTransaction(() -> {
                scan(n);
                return null;
            });
            fail("item " + n + " is refused");
            return null;
        } catch (WebServicesException e) {
            return e.getErrorCode();
        }
    }
}
