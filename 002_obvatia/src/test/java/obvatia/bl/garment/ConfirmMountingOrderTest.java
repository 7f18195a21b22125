/*
 * Checks three confirm steps of GarmentService for mounting orders. Dismounting takes mounted
 * quantities, and the pieces inside packs, off the distribution point's on-site quantities; sold
 * lines become a separate sales work order; mounted rented lines become a packing note with
 * delivery history. Each test inserts its own work order through order and line, loads it with
 * loadInfoForConfirmMountingOrder inside run, and passes it to one service step. It then compares
 * database rows with expected strings that hold one row per '|' and separate the columns of a row
 * with spaces. The rows inserted once in startSession are shared by the three tests.
 */
package obvatia.bl.garment;

import static obvatia.bl.garment.ExportPurchaseOrdersTest.exec;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.run;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.setting;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ConfirmMountingOrderException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: the steps of GarmentService that confirm a (dis)mounting order besides the rental
 * quantities (GenerateMountingOrderTest): the dismounted quantities leave the on-site inventory,
 * pack contents included, and the sold lines of a mounting order become a sales note. No caller
 * of these steps is part of the slice (the client's confirm dialog is missing), so they are called
 * the way GarmentService offers them, in the server session of business unit 1; ids 90800xx.
 */
public class ConfirmMountingOrderTest {

    @BeforeClass
    public static void startSession() throws Exception {
        // Starts the shared session from the helper class first; the inserts below follow it, and
        // endSession ends it through the same helper.
        ExportPurchaseOrdersTest.startSession();
        exec("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, DATEACTIVE) values (9080001, 9080001, 'Mounted customer', 1, DATE '2026-01-01')");
        exec("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9080001, 9080001, 1, 'Hall')");
        exec("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (9080001, 9080001, 'AU9DP')");
        exec("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID) "
                + "values (9080001, 9080001, 1, 'Hall mats', 'Y', 9080001)");
        // pack 9080001 holds 3 of mat 9080002; mat 9080003 is mounted on its own
        ExportPurchaseOrdersTest.product(9080001, "AU9PACK");
        ExportPurchaseOrdersTest.product(9080002, "AU9MAT");
        ExportPurchaseOrdersTest.product(9080003, "AU9RUG");
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9080001, 'AU9')");
        exec("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9080001, 'AU9')");
        exec("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9080001, 'AU9', 5, 'N')");
        exec("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) values (9080001, 'AU9SAL', 1)");
        // This pack contents row gives pack 9080001 an amount of 3 of mat 9080002 in the same size
        // and finishing, so dismounting 4 packs removes 4 × 3 = 12 mats.
        exec("insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, SEQUENCENUMBER) "
                + "values (9080001, 9080001, 9080002, 9080001, 9080001, 3, 1)");
        // Starting on-site quantities are 10 packs (row 9080001), 30 mats (9080002) and 5 rugs
        // (9080003); the dismounting test expects 6, 18 and 5 afterwards.
        exec("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "ONSITEQUANTITY) values (9080001, 9080001, 9080001, 9080001, 9080001, 10), (9080002, 9080001, 9080002, 9080001, 9080001, 30), "
                + "(9080003, 9080001, 9080003, 9080001, 9080001, 5)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Ends the session that startSession opened; the rows inserted for this class are not
        // deleted here.
        ExportPurchaseOrdersTest.endSession();
    }

    /** An order of the distribution point, number = id. */
    private static void order(long id) throws Exception {
        // Business unit 1 and the customer and distribution point links point at the 9080001 rows,
        // so every order of this class belongs to that one distribution point.
        exec("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, CUSTOMEROWNED) "
                + "values (?, ?, 1, 9080001, 9080001, 'N')", id, id);
    }

    /** A line of the order: product, quantity ordered and mounted, sold or not. */
    private static void line(long id, long order, long product, int ordered, int mounted, String sold) throws Exception {
        // Size, finishing, requested grade and reason code are all the 9080001 rows. The sales
        // price is fixed at 12.5, which is the price the sales note line is expected to carry.
        exec("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID, "
                + "REASONCODE_ID, QUANTITYORDERED, QUANTITYMOUNTED, QUANTITYFIRSTDELIVERY, SALESITEM, SALESPRICE, STARTSERVICE, TOBEMOUNTED) "
                + "values (?, ?, ?, 9080001, 9080001, 9080001, 9080001, ?, ?, 0, ?, 12.5, 'N', 'Y')", id, order, product, ordered, mounted, sold);
    }

    @Test
    public void dismountedQuantitiesAndPackContentsLeaveTheOnSiteInventory() throws Exception {
        order(9080010);
        line(9080011, 9080010, 9080001, 4, 4, "N"); // 4 packs of 3 mats
        line(9080012, 9080010, 9080003, 2, 0, "N"); // nothing mounted: left alone
        // The setting is stored per plant, so the plant is taken from the server session's current
        // business unit rather than fixed.
        long plant = AppServer.getInstance().getServerSession().getCurrentBusinessUnit().getPlant().getID();
        try (Connection con = TestServer.connection()) {
            // Turns RECORDONSITEINVENTORY on for that plant only around the dismounting call.
            TestServer.setting(con, plant, "RECORDONSITEINVENTORY", "Y", "B");
        }
        // Reloads the system settings so the service sees the changed row; the same reload follows
        // the reset in finally.
        AppServer.getInstance().buildSystemSettingsList();
        try {
            run(() -> {
                WorkOrder wo = Main.getBean(IPDWorkOrder.class).loadInfoForConfirmMountingOrder(9080010, false);
                Main.getBean(GarmentService.class).updateOnSiteInventoryForDismountingOrder(wo, java.sql.Date.valueOf("2026-06-01"));
                return null;
            });
        } finally {
            // Sets the value back to 'N' even when the call throws, so the other tests run with it
            // off.
            try (Connection con = TestServer.connection()) {
                TestServer.setting(con, plant, "RECORDONSITEINVENTORY", "N", "B");
            }
            AppServer.getInstance().buildSystemSettingsList();
        }
        // origin 1 adjustments on the dismounting date with the order number as reference
        assertEquals("9080001 2026-06-01 1 9080010 -4|9080002 2026-06-01 1 9080010 -12|", values("select PRODUCTLISTPERDISTRIBPOINT_ID, "
                + "TO_CHAR(INVENTORYDATE, 'YYYY-MM-DD'), ORIGIN, REFERENCE, QUANTITY from ONSITEINVENTORYADJUSTMENT "
                + "where PRODUCTLISTPERDISTRIBPOINT_ID between 9080001 and 9080003 order by 1"));
        // With 4 packs dismounted, 10 - 4 = 6 packs and 30 - 4 × 3 = 18 mats remain. The rug line
        // mounted 0, so row 9080003 stays at 5 and gets no adjustment.
        assertEquals("9080001 6|9080002 18|9080003 5|", values("select PRODUCTLISTPERDISTRIBPOINT_ID, ONSITEQUANTITY from PRODUCTLISTPERDISTRIBPOINT "
                + "where PRODUCTLISTPERDISTRIBPOINT_ID between 9080001 and 9080003 order by 1"));
    }

    @Test
    public void soldLinesOfTheMountingOrderBecomeAFilledSalesNote() throws Exception {
        order(9080020);
        line(9080021, 9080020, 9080003, 2, 2, "Y");
        line(9080022, 9080020, 9080001, 1, 1, "N"); // rented, not sold
        // With no reason code setting the sales note is refused with exception type 7, which
        // carries the mounting order's number.
        setting("REASONCODEFORMOSALES", null);
        try {
            confirmSales(9080020);
            fail("sales note without reason code");
        } catch (ConfirmMountingOrderException e) {
            assertEquals(7, e.getType());
            assertEquals(9080020, e.getWorkOrderNumber());
        }
        // With the reason code set, the next refusal is type 2, since no customer product line
        // exists yet for rug 9080003.
        setting("REASONCODEFORMOSALES", "AU9SAL");
        try {
            confirmSales(9080020);
            fail("sales note of a product the customer has no line of");
        } catch (ConfirmMountingOrderException e) {
            assertEquals(2, e.getType());
        }
        // This customer line for the rug is active only from 2026-01-01 to 2026-02-01, which ends
        // before the sales date 2026-06-02 used by confirmSales.
        exec("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
                + "DATEINACTIVE) values (9080001, 9080001, 9080003, 9080001, 9080001, DATE '2026-01-01', DATE '2026-02-01')");
        confirmSales(9080020); // an ended customer line will do
        // origin 6 delivered from 2, completed (30), with the reason code of the setting; its line filled
        assertEquals("6 2 30 9080001 Y 9080001|", values("select W.ORIGIN, W.DELIVERFROM, S.CODE, W.REASONCODE_ID, W.MOUNTINGORDERSALES, "
                + "W.CUSTOMER_LINK_ID from WORKORDER W join STATUS S on S.STATUS_ID = W.STATUS_ID where W.MOUNTINGORDER_ID = 9080020"));
        // Only the sold rug line is copied: 2 ordered, all 2 filled, at the 12.5 price of the
        // order line. The rented pack line does not appear.
        assertEquals("9080003 2 2 12.5|", values("select L.PRODUCT_LINK_ID, L.QUANTITYORDERED, L.QUANTITYFILLED, L.SALESPRICE from WORKORDERLINE L "
                + "join WORKORDER W on W.WORKORDER_ID = L.WORKORDER_ID where W.MOUNTINGORDER_ID = 9080020"));
    }

    @Test
    public void mountedRentedLinesAreDeliveredOnAPackingNoteOfTheMountingDate() throws Exception {
        order(9080030);
        line(9080031, 9080030, 9080001, 2, 2, "N");
        line(9080032, 9080030, 9080001, 3, 2, "N"); // same pack: one note line of 4
        line(9080033, 9080030, 9080002, 1, 1, "Y"); // sold: on the sales note, not delivered
        // Marks product 9080001 as a pack for this test; the row is not reset afterwards.
        exec("update PRODUCT set PACK = 'Y' where PRODUCT_ID = 9080001");
        // These are customer lines for the pack and the mat, active through 2099. The pack's
        // custom bundle size of 5 is expected as BUNDLEQTY on the note line.
        exec("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
                + "DATEINACTIVE, CUSTOMBUNDLESIZE) values (9080002, 9080001, 9080001, 9080001, 9080001, DATE '2026-01-01', DATE '2099-12-31', 5), "
                + "(9080003, 9080001, 9080002, 9080001, 9080001, DATE '2026-01-01', DATE '2099-12-31', 0)");
        run(() -> {
            WorkOrder wo = Main.getBean(IPDWorkOrder.class).loadInfoForConfirmMountingOrder(9080030, true);
            Main.getBean(GarmentService.class).createPackingNoteAndDeliveryHistoriesForConfirmMountingOrder(java.sql.Date.valueOf("2026-06-03"), wo, 1,
                    new obvatia.bl.customer.StandardDelivery());
            return null;
        });
        // a completed (30) note of origin 10 on the mounting date, its line of the 4 mounted packs
        // in the customer's bundles of 5, and the delivered packs in the history (pack indication 3)
        assertEquals("10 30 2026-06-03 1 1|", values("select N.ORIGIN, S.CODE, TO_CHAR(N.DELIVERYDATE, 'YYYY-MM-DD'), N.PROCESSBUSINESSUNIT_ID, "
                + "N.INVOICEBUSINESSUNIT_ID from PACKINGNOTE N join STATUS S on S.STATUS_ID = N.STATUS_ID where N.PACKINGNOTE_ID in (select PACKINGNOTE_ID "
                + "from PACKINGNOTELINE where MOUNTINGORDERLINE_ID = 9080031)"));
        assertEquals("9080001 4 10 5|", values("select PRODUCT_ID, DELIVEREDAMOUNT, ORIGIN, BUNDLEQTY from PACKINGNOTELINE where PACKINGNOTE_ID in "
                + "(select PACKINGNOTE_ID from PACKINGNOTELINE where MOUNTINGORDERLINE_ID = 9080031)"));
        // This is the history of the distribution point on the mounting date: 4 packs delivered
        // and no shortage.
        assertEquals("9080001 4 0 3|", values("select PRODUCT_ID, AMOUNTDELIVERED, AMOUNTSHORTAGE, PACKINDICATION from DELIVERYHISTORY "
                + "where DISTRIBUTIONPOINT_ID = 9080001 and DELIVERYDATE = DATE '2026-06-03'"));
    }

    /**
     * Loads the mounting order and asks for its sales note dated 2026-06-02. The sales test calls
     * this three times on the same order, expecting the first two calls to throw.
     */
    private static void confirmSales(long order) throws Exception {
        run(() -> {
            IPDWorkOrder pd = Main.getBean(IPDWorkOrder.class);
            WorkOrder mo = pd.loadInfoForConfirmMountingOrder(order, false);
            Main.getBean(GarmentService.class).createSalesNoteForConfirmMountingOrder(java.sql.Date.valueOf("2026-06-02"), mo);
            return null;
        });
    }
}
