/*
 * Seeds one customer, product and size, two unique bundles and three pool items, each linked to a
 * bundle, and then opens a nested session for business unit 1 of plant 1. That session stays open
 * for every test in the class until the after-class hook ends it. The one test outscans the first
 * bundle on a fresh delivery note line inside a transaction. It then checks, by count queries,
 * which items got a scan and an outscan date, which bundle got its outscan date, and what the line
 * holds afterwards. The inserts run only after TestServer.start().
 */
package obvatia.bl.scan;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.scan.IPDUniqueBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Outscan of a unique bundle on a delivery note (ScanProcesses.processOutScanBundleOnDeliveryNote,
 * as the Packing Assistant bundle scan does): every pool item linked to the bundle is scanned out
 * for the customer, an item of another bundle is left alone, and the bundle gets its outscan date;
 * the line keeps the delivered amount its caller raised and counts the bundle.
 * Ids 98000xx.
 */
public class OutScanBundleOnDeliveryNoteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Each bundle row uses the customer, product and size ids inserted just above it. Bundle
        // 9800001 gets QUANTITY 2, matching the two items linked to it below. Bundle 9800002 gets
        // 1, for its single item.
        String[] rows = {
            "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9800001, 9800001, 'OSB customer', 1, 9800001)",
            "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9800001, 'OSB-TOWEL', 'Y')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9800001, 'OSB-M')",
            "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY,"
                    + " SYSTEMUSER_ID, TIMESTAMP) values (9800001, 'OSB98001', 1, 9800001, 9800001, 9800001, 2, 1, CURRENT_TIMESTAMP)",
            "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY,"
                    + " SYSTEMUSER_ID, TIMESTAMP) values (9800002, 'OSB98002', 1, 9800001, 9800001, 9800001, 1, 1, CURRENT_TIMESTAMP)"};
        for (String row : rows) {
            TestServer.update(row);
        }
        // Runs for ids 9800001 to 9800003. Each item gets PRIMARYID "OSB-" plus its id (for
        // example "OSB-9800001"), POOLITEM 1 and a UNIQUEITEMPOOL row. Its link row reuses the
        // item id. The conditional links 9800003 to bundle 9800002 and the other two to bundle
        // 9800001.
        for (long id = 9800001L; id <= 9800003L; id++) {
            TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM, WASHESTOTAL,"
                    + " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, 9800001, 9800001, 9800001, 1, 0, 1, CURRENT_TIMESTAMP)", id, "OSB-" + id);
            TestServer.update("insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (?)", id);
            // items 1 and 2 in the bundle scanned out, item 3 in the other bundle
            TestServer.update("insert into UNIQUEBUNDLEITEMLINK (UNIQUEBUNDLEITEMLINK_ID, UNIQUEBUNDLE_ID, UNIQUEITEM_ID, BUNDLESCANDATE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, ?, ?, CURRENT_TIMESTAMP, 1, CURRENT_TIMESTAMP)", id, id == 9800003L ? 9800002L : 9800001L, id);
        }
        // The business unit is given plant 1 as well as the session, so both name the same plant.
        // startNestedSession makes this session the one the bean calls in the test run under.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
    }

    @AfterClass
    public static void endSession() {
        // Closes the session opened in startServer, once every test in the class has run.
        AppServer.endNestedSession();
    }


    @Test
    public void theItemsOfTheBundleAreScannedOutForTheCustomer() throws Exception {
        // the Packing Assistant raises the line by the bundle's quantity before the outscan
        PackingNoteLine line = new PackingNoteLine();
        // The amount is set before the call, and the last asserts expect it still to be 2. The
        // outscan must therefore leave the delivered amount as it found it.
        line.setDeliveredAmount(2);
        TestServer.inTransaction(() -> {
            // Looks the bundle up by 1L and its primary id 'OSB98001', the bundle that holds items
            // 9800001 and 9800002.
            UniqueBundle bundle = Main.getBean(IPDUniqueBundle.class).getUniqueBundleIDCode(1L, "OSB98001");
            ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
            // initialize(null) is called on the bean before the process method, as the rag tests
            // in this package also do.
            scanProcedures.initialize(null);
            // Passes customer 9800001, the line from above and false. The writes are checked only
            // after inTransaction returns.
            scanProcedures.processOutScanBundleOnDeliveryNote(bundle, 9800001L, line, false);
            return null;
        });
        // Items 9800001 and 9800002 each get exactly one SCAN row. Item 9800003, which belongs to
        // the other bundle, gets none.
        assertEquals(1, number("select count(*) from SCAN where UNIQUEITEM_ID = 9800001"));
        assertEquals(1, number("select count(*) from SCAN where UNIQUEITEM_ID = 9800002"));
        assertEquals(0, number("select count(*) from SCAN where UNIQUEITEM_ID = 9800003"));
        // Both items of the scanned bundle must now carry a LASTOUTSCANDATE.
        assertEquals(2, number("select count(*) from UNIQUEITEM where UNIQUEITEM_ID in (9800001, 9800002) and LASTOUTSCANDATE is not null"));
        assertEquals(1, number("select count(*) from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = 9800001 and OUTSCANDATE is not null"));
        assertEquals(0, number("select count(*) from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = 9800002 and OUTSCANDATE is not null"));
        // The delivered amount stays 2, while the bundle count rises from the new line's value to
        // 1.
        assertEquals(2, line.getDeliveredAmount());
        assertEquals(1, line.getScannedBundles());
    }
}
