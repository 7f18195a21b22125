/*
 * Checks that a customer's rental quantity adjustments at a distribution point become mounting and
 * dismounting work orders, and that confirming such an order writes the mounted quantities back.
 * The class setup uses the shared session of ExportPurchaseOrdersTest to build a stock room and a
 * customer with one department, delivery point and active distribution point. It also adds two
 * products on that point's product list and the two reason codes named by the mounting settings.
 * The first test inserts adjustments, runs the generator for the point, reads the orders and lines
 * back with SQL, then confirms one order. The second test confirms an order id that no adjustment
 * refers to and expects a refusal.
 */
package obvatia.bl.garment;

import static obvatia.bl.garment.ExportPurchaseOrdersTest.exec;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.run;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.setting;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.dal.customer.IPDDepartment;
import obvatia.exceptions.ConfirmMountingOrderException;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: mounting and dismounting orders generated from a customer's rental quantity adjustments
 * at the chosen consumption points (GenerateMountingOrder), in the server session of business
 * unit 1; ids and codes 66001xx.
 */
public class GenerateMountingOrderTest {

    @BeforeClass
    public static void startSession() throws Exception {
        // The shared session has to be open before exec and the other helpers are called, so it is
        // started first.
        ExportPurchaseOrdersTest.startSession();
        exec("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (6600101, 'G17MO', 'Mounting stock')");
        // The customer gets the same id, 6600101, as every other row of this class, so the
        // department, product list and adjustments below all point at it.
        ExportPurchaseOrdersTest.customer(6600101, "Mounting customer", 6600101);
        exec("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (6600101, 6600101, 4, 'Ward')");
        exec("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (6600101, 6600101, 'G17DP')");
        exec("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID) "
                + "values (6600101, 6600101, 7, 'Ward closet', 'Y', 6600101)");
        ExportPurchaseOrdersTest.product(6600101, "G17MO1");
        ExportPurchaseOrdersTest.product(6600102, "G17MO2");
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6600101, 'MO1')");
        exec("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (6600101, 'G17', 5, 'Y')");
        exec("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) values (6600101, 'G17MNT', 1), (6600102, 'G17DMT', 1)");
        // Adds a default order priority for order type 1 only when none exists yet, so a database
        // that already has one keeps its single default.
        exec("insert into ORDERPRIORITY (ORDERPRIORITY_ID, CODE, ORDERTYPE, DEFAULTPRIORITY, ACTIVE, SEQUENCENUMBER) select 6600101, 'G17', 1, 'Y', 'Y', 1 "
                + "from DUAL where not exists (select 1 from ORDERPRIORITY where ORDERTYPE = 1 and DEFAULTPRIORITY = 'Y')");
        // Both product list lines belong to distribution point 6600101 and share size 6600101; the
        // adjustments refer to these lines by id, not to the products directly.
        exec("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID) "
                + "values (6600101, 6600101, 6600101, 6600101), (6600102, 6600101, 6600102, 6600101)");
        // These settings name the codes inserted above, so the first assertion can expect reason
        // id 6600101 on mounting orders and 6600102 on the dismounting order.
        setting("REASONCODEFORMOUNTING", "G17MNT");
        setting("REASONCODEFORDISMOUNTING", "G17DMT");
    }

    @AfterClass
    public static void endSession() throws Exception {
        ExportPurchaseOrdersTest.endSession();
    }

    /** An adjustment of the line by quantity to be mounted on the date. */
    private static void adjustment(long id, long line, int quantity, String date) throws Exception {
        // QUANTITYFIRSTDELIVERY is never negative: for quantity 3 it is 3, and for the dismount of
        // -2 it is Math.max(-2, 0) = 0. Every adjustment is marked to be mounted with quality
        // grade 6600101.
        exec("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, QUANTITYFIRSTDELIVERY, "
                + "QUALITYGRADE_ID, TOBEMOUNTED, DESIREDMOUNTINGDATE) values (?, ?, CURRENT_DATE, ?, ?, 6600101, 'Y', ?)", id, line, quantity,
                Math.max(quantity, 0), java.sql.Date.valueOf(date));
    }

    @Test
    public void adjustmentsBecomeOneOrderPerPointAndDate() throws Exception {
        // two lines to mount on 1 May, one on 8 May, one to dismount on 1 May
        adjustment(6600101, 6600101, 3, "2026-05-01");
        adjustment(6600102, 6600102, 2, "2026-05-01");
        adjustment(6600103, 6600101, 1, "2026-05-08");
        adjustment(6600104, 6600102, -2, "2026-05-01");
        run(() -> {
            // The point is loaded through its data bean, and then its department is loaded too,
            // before the point is wrapped in a StandardDelivery and passed as the only element of
            // the list of points.
            DistributionPoint dp = new DistributionPoint(6600101L);
            Main.getBean(IPDDistributionPoint.class).loadInfo(dp);
            Main.getBean(IPDDepartment.class).loadInfo(dp.getDepartment());
            StandardDelivery sd = new StandardDelivery();
            sd.setDistributionPoint(dp);
            ArrayList points = new ArrayList();
            points.add(sd);
            Main.getBean(GenerateMountingOrder.class).generateMountingOrder(new ProxyCallbackProgressListener(), points, new Customer(6600101L));
            return null;
        });
        // mounting orders (origin 10) wait for approval (05, no reservation), delivered from
        // stock, one for the two lines of 1 May and one for 8 May; the dismounting order (11) is
        // new (10), delivered from nowhere; all for the distribution point with the reason code
        // of their setting
        assertEquals("6600101 10 05 2 6600101 2026-05-01 6600101 Y|6600102 10 05 2 6600101 2026-05-01 6600101 Y|6600103 10 05 2 6600101 2026-05-08 6600101 N|"
                + "6600104 11 10 0 6600102 2026-05-01 6600101 N|", values("select R.RENTALQTYADJUSTMENT_ID, W.ORIGIN, S.CODE, W.DELIVERFROM, W.REASONCODE_ID, "
                + "TO_CHAR(W.EXPECTEDMOUNTINGDATE, 'YYYY-MM-DD'), W.DISTRIBUTIONPOINT_LINK_ID, case when R.MOUNTINGORDER_ID = (select MOUNTINGORDER_ID "
                + "from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = 6600101) then 'Y' else 'N' end from RENTALQTYADJUSTMENT R "
                + "join WORKORDER W on W.WORKORDER_ID = R.MOUNTINGORDER_ID join STATUS S on S.STATUS_ID = W.STATUS_ID "
                + "where R.RENTALQTYADJUSTMENT_ID between 6600101 and 6600104 order by 1"));
        // a line per adjustment with its product and quantity
        assertEquals("6600101 6600101 3|6600102 6600102 2|6600103 6600101 1|6600104 6600102 -2|", values("select R.RENTALQTYADJUSTMENT_ID, L.PRODUCT_LINK_ID, "
                + "L.QUANTITYORDERED from WORKORDERLINE L join RENTALQTYADJUSTMENT R on R.MOUNTINGORDER_ID = L.WORKORDER_ID and R.RENTALQTYADJUSTMENT_ID = "
                + "L.RENTALQTYADJUSTMENT_ID where R.RENTALQTYADJUSTMENT_ID between 6600101 and 6600104 order by 1"));

        // confirming the 1 May order with 5 mounted of the 3 of the first line: the adjustment
        // grows by the 2 more (percentage first delivery 100), the second line stays as it was
        exec("update WORKORDERLINE set QUANTITYMOUNTED = 5 where RENTALQTYADJUSTMENT_ID = 6600101");
        // values returns the single row as "id|", so the separator is stripped before parsing; the
        // first adjustment's order is the 1 May mounting order.
        long order = Long.parseLong(values("select MOUNTINGORDER_ID from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = 6600101").replace("|", ""));
        run(() -> {
            // The order id is passed as both the first and the third argument, the same pairing
            // the refusal test uses when it reads the number back from the exception.
            Main.getBean(GarmentService.class).updateRentalQuantitiesForConfirmMountingOrder(order, java.sql.Date.valueOf("2026-05-02"), order, false);
            return null;
        });
        // Only the two adjustments of the 1 May order are selected; 6600103 and 6600104 sit on
        // their own orders and are not touched by this confirmation.
        assertEquals("6600101 5 5|6600102 2 2|", values("select RENTALQTYADJUSTMENT_ID, QUANTITY, QUANTITYFIRSTDELIVERY from RENTALQTYADJUSTMENT "
                + "where MOUNTINGORDER_ID = ? order by 1", order));
    }

    @Test
    public void confirmingAnOrderWithoutAdjustmentsIsRefused() throws Exception {
        try {
            run(() -> {
                // No adjustment refers to 6600199, since this class's adjustments only reach
                // 6600104 and each points to an order made by the generator.
                Main.getBean(GarmentService.class).updateRentalQuantitiesForConfirmMountingOrder(6600199, java.sql.Date.valueOf("2026-05-02"), 6600199, false);
                return null;
            });
            // This is reached only when no exception is thrown; an exception of another type is
            // not caught and fails the test on its own.
            fail("confirmed without adjustments");
        } catch (ConfirmMountingOrderException e) {
            assertEquals(1, e.getType());
            assertEquals(6600199, e.getWorkOrderNumber());
        }
    }
}
