/*
 * Sets up a wearer who left a week ago, with one garment in circulation and a locker of status 2.
 * It then returns that garment with action 2 inside a nested dummy session of business unit 1 and
 * a transaction. Afterwards it reads the results straight from the database. The expected changes
 * are: CIRCINVENTORY 1 → 0, RETURNEDQTY 0 → 1, locker status 2 → 1, the employment's locker link
 * cleared, and its delivery point set to the locker's delivery point 9450401.
 */
package obvatia.bl.scan;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23: the wearer inventory of a garment a driver brings back (ScanProcedures.createOrUpdateWearerInventory,
 * as the RA mobile garment return calls it with action 2): the line has one garment less in
 * circulation and one more returned, and the locker of a wearer who has left and has nothing in
 * circulation any more is freed, the employment getting the locker's delivery point. Ids 94504xx.
 */
public class GarmentReturnWearerInventoryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Each row refers only to ids inserted in the rows before it: customer, delivery point,
        // locker, product, size, wearer, employment, inventory line and item.
        String[] rows = {
            "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (9450401, 9450401, 'SPW customer', 1)",
            "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (9450401, 9450401, 'SPW-DP')",
            "insert into LOCKER (LOCKER_ID, CUSTOMER_ID, DELIVERYPOINT_ID, BANK, LOCKER, LOCKERSTATUS, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (9450401, 9450401, 9450401, 'SPW', '01', 2, 1, CURRENT_TIMESTAMP)",
            "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9450401, 'SPW-A', 'Y')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9450401, 'SPW-M')",
            "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (9450401, 9450401, 1, 'SPW wearer', 'N', DATE '2025-01-06', CURRENT_DATE - 7, 1, CURRENT_TIMESTAMP)",
            "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, LOCKER_ID, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (9450401, 9450401, 1, 9450401, 1, CURRENT_TIMESTAMP)",
            "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY, RETURNEDQTY,"
                    + " SYSTEMUSER_ID, TIMESTAMP) values (9450401, 9450401, 9450401, 9450401, 1, 1, 0, 1, CURRENT_TIMESTAMP)",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM, CUSTOMEROWNED)"
                    + " values (9450401, 'SPW-0001', 1, 9450401, 9450401, 0, 'N')",
            "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (9450401, 9450401, 9450401)",
            "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (9450401)"};
        // Each insert goes through TestServer.update on its own; nothing is read back here.
        for (String row : rows) {
            TestServer.update(row);
        }
    }


    @Test
    public void theReturnLeavesTheInventoryAndFreesTheLockerOfALeaver() throws Exception {
        // The session's business unit 1 is the BUSINESSUNIT_ID of the garment inserted above.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // The finally block ends the nested session even when the return throws, so later tests do
        // not run inside it.
        try {
            TestServer.inTransaction(() -> {
                ScanService scanService = Main.getBean(ScanService.class);
                // The garment is loaded through the service, so the item carries its non-pool
                // links to inventory line and employment. The date is today, a week after the
                // wearer's DATEINACTIVE, so the wearer counts as a leaver. With the only garment
                // returned, nothing stays in circulation.
                scanService.getScanProcedures().createOrUpdateWearerInventory(scanService.getUniqueItem(9450401L), null, 2,
                        new Date(System.currentTimeMillis()));
                return null;
            });
        } finally {
            AppServer.endNestedSession();
        }
        // Read after the transaction and the session are over: the one garment of the line left
        // circulation.
        assertEquals(0, number("select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 9450401"));
        assertEquals(1, number("select RETURNEDQTY from WEARERINVENTORY where WEARERINVENTORY_ID = 9450401"));
        // The freed locker moves from status 2 to 1.
        assertEquals(1, number("select LOCKERSTATUS from LOCKER where LOCKER_ID = 9450401"));
        // The employment loses its locker, and the next check shows it keeps the locker's delivery
        // point instead.
        assertNull(TestServer.query("select LOCKER_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = 9450401"));
        assertEquals(9450401, number("select DELIVERYPOINT_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = 9450401"));
    }
}
