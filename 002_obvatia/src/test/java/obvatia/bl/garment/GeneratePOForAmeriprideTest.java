package obvatia.bl.garment;

import static obvatia.bl.garment.ExportPurchaseOrdersTest.exec;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.run;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.values;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.dal.garment.IPDWorkOrder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: approving work orders with purchase orders for the apparel centre, in the server session
 * of business unit 1 through the method object's Spring bean; ids and codes 69600xx.
 */
public class GeneratePOForAmeriprideTest {

    @BeforeClass
    public static void startSession() throws Exception {
        // This class reuses the session of ExportPurchaseOrdersTest; it must be started before the
        // inserts below, which go through its exec.
        ExportPurchaseOrdersTest.startSession();
        // the apparel centre: a supplier of a stock room; the garments are bought from
        // their own supplier; the size, finishing method, grade and reason code of the lines
        exec("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, SUPPLIERTYPE) values (6960011, 696011, 'Apparel centre', 0), "
                + "(6960012, 696012, 'Garment maker', 0)");
        // Stock room and supplier 6960011 are the ones the generated order is expected to carry as
        // STOCKROOM_ID and SUPPLIER_ID.
        exec("insert into STOCKROOMSUPPLIER (STOCKROOMSUPPLIER_ID, STOCKROOM_ID, SUPPLIER_ID, APPARELCENTER) values (6960011, 6960011, 6960011, 'Y')");
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6960011, 'A52')");
        exec("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (6960011, 6960011, 'A52')");
        exec("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (6960011, 'G17F')");
        exec("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (6960011, 'G17Q', 9, 'N')");
        exec("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, GARMENTREASON) values (6960011, 'G17', 1, 'Y')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        ExportPurchaseOrdersTest.endSession();
    }

    @Test
    public void pickedWorkOrderWithDirectEmbroideryIsOrderedFromTheApparelCentre() throws Exception {
        // a garment of fulfilment group 1 in an approved work order: 5 ordered, 1 cancelled, with
        // an emblem embroidered directly
        exec("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE, SUPPLIER_ID, FULFILLMENTGROUP) values (6960011, 'G17A1', 1, 6960012, 1)");
        exec("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (6960011, 6960011, 'G17A1')");
        // The status is looked up by type and code rather than by id, so the test does not depend
        // on how STATUS is numbered.
        exec("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, ORIGIN, DELIVERFROM, "
                + "SYSTEMUSER_ID, TIMESTAMP) select 6960011, 6960011, STATUS_ID, 1, CURRENT_DATE, CURRENT_DATE, DATE '2026-05-20', 1, 2, 1, CURRENT_TIMESTAMP "
                + "from STATUS where STATUSTYPE = 'WO' and CODE = '10'");
        exec("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID, "
                + "REASONCODE_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, INSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (6960011, 6960011, 6960011, 6960011, 6960011, 6960011, 6960011, 5, 0, 1, 'Name on chest', 1, CURRENT_TIMESTAMP)");
        exec("insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, WORKORDERLINE_ID, ATTACHMENTBY) values (6960011, 6960011, 2)");
        run(() -> {
            WorkOrder wo = new WorkOrder(6960011);
            Main.getBean(IPDWorkOrder.class).loadInfo(wo);
            Main.getBean(GeneratePOForAmeripride.class).generatePOForPickedOrders(null, new ArrayList<WorkOrder>(Arrays.asList(wo)), "G17TEST");
            return null;
        });
        // a new personalised order (type 1, origin 4) to the apparel centre for its stock room,
        // the open quantity bought for direct issue with the line's instructions, linked to the
        // work order line
        assertEquals("6960011 10 1 4 6960011 4 4 Name on chest|",
                values("select P.SUPPLIER_ID, S.CODE, P.ORDERTYPE, P.ORIGIN, P.STOCKROOM_ID, L.QUANTITYORDERED, L.QUANTITYORDEREDDIRECTISSUE, L.REMARK "
                        + "from PURCHASEORDERHEADER P join STATUS S on S.STATUS_ID = P.STATUS_ID join PURCHASEORDERLINE L on L.PURCHASEORDERHEADER_ID = "
                        + "P.PURCHASEORDERHEADER_ID join WORKORDERLINE W on W.PURCHASEORDERLINE_ID = L.PURCHASEORDERLINE_ID where W.WORKORDERLINE_ID = 6960011"));
        // the work order is ordered and delivered from purchase
        assertEquals("Y 1|", values("select ORDERED, DELIVERFROM from WORKORDER where WORKORDER_ID = 6960011"));
    }

    /** A work order of business unit 1 approved for the customer, needed on 20 May 2026. */
    private static void workOrder(long id, long customerID) throws Exception {
        exec("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, "
                + "ORIGIN, DELIVERFROM, SYSTEMUSER_ID, TIMESTAMP) select ?, ?, STATUS_ID, 1, ?, CURRENT_DATE, CURRENT_DATE, DATE '2026-05-20', 1, 2, 1, "
                + "CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'", id, id, customerID);
    }

    /** A line of the work order (the test's size, finishing method, grade and reason code) with a directly embroidered emblem. */
    private static void embroideredLine(long id, long workOrderID, long productID, int ordered) throws Exception {
        // Nothing is filled or cancelled, so the open quantity equals the ordered quantity.
        exec("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID, "
                + "REASONCODE_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 6960011, 6960011, 6960011, 6960011, ?, 0, 0, 1, CURRENT_TIMESTAMP)", id, workOrderID, productID, ordered);
        exec("insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, WORKORDERLINE_ID, ATTACHMENTBY) values (?, ?, 2)", id, id);
    }

    @Test
    public void linesOfOneCustomerShareAnOrderAndAProductWithoutSupplierIsSkipped() throws Exception {
        ExportPurchaseOrdersTest.customer(6960021, "Customer one", 0);
        ExportPurchaseOrdersTest.customer(6960031, "Customer two", 0);
        exec("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE, SUPPLIER_ID, FULFILLMENTGROUP) values (6960021, 'G17A2', 1, 6960012, 1), "
                + "(6960022, 'G17A3', 1, null, 3)");
        exec("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (6960021, 6960021, 'G17A2'), (6960022, 6960022, 'G17A3')");
        // customer one: two lines in two work orders; customer two: a product without a supplier
        workOrder(6960021, 6960021);
        // Work orders 6960021 and 6960022 share customer 6960021, which is what should put their
        // lines on one order.
        workOrder(6960022, 6960021);
        workOrder(6960023, 6960031);
        embroideredLine(6960021, 6960021, 6960021, 2);
        embroideredLine(6960022, 6960022, 6960021, 3);
        embroideredLine(6960023, 6960023, 6960022, 4);
        run(() -> {
            ArrayList<WorkOrder> workOrders = new ArrayList<WorkOrder>();
            // The three work orders have consecutive ids, which this loop relies on.
            for (long id = 6960021; id <= 6960023; id++) {
                WorkOrder wo = new WorkOrder(id);
                Main.getBean(IPDWorkOrder.class).loadInfo(wo);
                workOrders.add(wo);
            }
            Main.getBean(GeneratePOForAmeripride.class).generatePOForPickedOrders(null, workOrders, "G17TEST");
            return null;
        });
        // one order for both lines of customer one; the line without a supplier is not ordered
        assertEquals("6960021 1|6960022 1|6960023 0|", values("select W.WORKORDERLINE_ID, (select count(distinct L.PURCHASEORDERHEADER_ID) from PURCHASEORDERLINE L "
                + "where L.PURCHASEORDERLINE_ID = W.PURCHASEORDERLINE_ID) from WORKORDERLINE W where W.WORKORDERLINE_ID between 6960021 and 6960023 "
                + "order by W.WORKORDERLINE_ID"));
        // The row counts above only show that each line has an order; this count shows both lines
        // share one header although they are in two work orders.
        assertEquals("1|", values("select count(distinct L.PURCHASEORDERHEADER_ID) from PURCHASEORDERLINE L join WORKORDERLINE W "
                + "on W.PURCHASEORDERLINE_ID = L.PURCHASEORDERLINE_ID where W.WORKORDERLINE_ID in (6960021, 6960022)"));
    }
}
