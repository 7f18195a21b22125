/*
 * Seeds one unique, non-pool, not customer-owned garment with status code '10'. Its fixed info
 * places it on location 9450301 with reason 9450301. That location's STOCKQUANTITY row holds 3
 * unique garments and a stock difference of -2. The test opens a session for business unit 1 and,
 * in a transaction, loads the garment through ScanService. It loads the stock room location named
 * in the garment's fixed info, then rags the garment with rag reason 9450301 and correction reason
 * 9450302. The asserts run after both the transaction and the session have ended.
 */
package obvatia.bl.scan;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDStockRoomLocation;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23: ragging a garment that the stock count did not find on its location (the picking
 * assistant's stock correction, through ScanProcedures.ragUniqueItemFromStockCorrection): the
 * garment leaves the stock of its location, the open stock difference there shrinks by one, the
 * garment becomes a ragged item with a correction scan (type 44) and an out-of-stock line with the
 * correction reason. Ids 94503xx.
 */
public class RagUniqueItemStockCorrectionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Two reason codes are seeded. 9450301 is the one stored in the garment's fixed info, and
        // 9450302 is passed as the correction reason. The asserts filter on 9450302, so they show
        // the correction reason is written rather than the stored one.
        String[] rows = {
            "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9450301, 'SPC-A', 'Y')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9450301, 'SPC-M')",
            "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9450301, 'SPC-U', 9, 'N')",
            "insert into REASONCODE (REASONCODE_ID, CODE) values (9450301, 'SPC-IN'), (9450302, 'SPC-CORR')",
            "insert into RAGREASON (RAGREASON_ID, CODE) values (9450301, 'SPC-RR')",
            "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (9450301, 'SPC', 'SPC stock')",
            "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (9450301, 9450301, 'R', '1')",
            "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (9450301, 9450301, 9450301, 9450301)",
            "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE, QTYNONUNIQUERESERVED)"
                    + " values (9450301, 9450301, 9450301, 0, 0)",
            "insert into STOCKQUANTITY (STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYUNIQUE, STOCKDIFFERENCE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (9450301, 9450301, 3, -2, 1, CURRENT_TIMESTAMP)",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM, CUSTOMEROWNED, STATUS_ID, STAY_ID)"
                    + " select 9450301, 'SPC-0001', 1, 9450301, 9450301, 0, 'N', STATUS_ID, null from STATUS where STATUSTYPE = 'UI' and CODE = '10'",
            "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (9450301)",
            "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID, QUALITYGRADE_ID, REASONCODE_ID) values (9450301, 9450301, 9450301, 9450301)"};
        // Inserts run in array order, so the stock rows and the garment's fixed info follow the
        // ids they use.
        for (String row : rows) {
            TestServer.update(row);
        }
    }


    @Test
    public void theMissingGarmentIsRaggedFromItsLocation() throws Exception {
        // Business unit 1 is the one the out-of-stock and ragged rows are written for.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            TestServer.inTransaction(() -> {
                // as the stock correction loads them: the garment, and the stock room of its location
                ScanService scanService = Main.getBean(ScanService.class);
                UniqueItem garment = scanService.getUniqueItem(9450301L);
                Main.getBean(IPDStockRoomLocation.class).load(garment.getUniqueItemFixedInfo().getStockRoomLocation());
                // The garment object passed is the same one whose location was loaded just above.
                // The rag reason and reason code are new objects built from ids only.
                scanService.getScanProcedures().ragUniqueItemFromStockCorrection(garment, new RagReason(9450301L), false, new ReasonCode(9450302L));
                return null;
            });
        } finally {
            AppServer.endNestedSession();
        }
        // The garment's UNIQUEITEM row is gone. The ragged row is found by UNIQUEITEM_LINK_ID,
        // with no residual value charged.
        assertNull(TestServer.query("select UNIQUEITEM_ID from UNIQUEITEM where UNIQUEITEM_ID = 9450301"));
        assertEquals(1, number("select count(*) from RAGGEDITEM where UNIQUEITEM_LINK_ID = 9450301 and REASONCODE_ID = 9450302 and RAGREASON_ID = 9450301"
                + " and RESVALUECHARGED = 0"));
        // One garment leaves the location: 3 - 1 = 2.
        assertEquals(2, number("select QTYUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = 9450301 and STOCKROOMLOCATION_ID = 9450301"));
        // The open difference moves one step toward zero: -2 + 1 = -1.
        assertEquals(-1, number("select STOCKDIFFERENCE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = 9450301 and STOCKROOMLOCATION_ID = 9450301"));
        assertEquals(1, number("select count(*) from OUTOFSTOCKHISTORY where UNIQUEITEM_ID = 9450301 and REASONCODE_ID = 9450302 and RAGREASON_ID = 9450301"
                + " and STOCKROOM_ID = 9450301"));
        assertEquals(1, number("select count(*) from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = 9450301 and TRANSACTIONTYPE_ID = 44 and QUANTITY = -1"
                + " and REASONCODE_ID = 9450302"));
        // The scan is found by primary id, since the garment's UNIQUEITEM row no longer exists.
        assertEquals(1, number("select count(*) from SCAN where PRIMARYID = 'SPC-0001' and TRANSACTIONTYPE_ID = 44 and REASONCODE_ID = 9450302"));
    }
}
