package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: cancelling a stock delivery order made for an internal purchase order (origin 8, delivered
 * from stock, the purchase order number as reference) gives back the open quantity of the
 * purchase order line, takes it off the ordered quantity of the stock and cancels the purchase
 * order (50), unless a line of the work order was already filled. Ids 9790101...
 */
public class InternalOrderWorkOrderCancelTest {

    private static GarmentService garmentService;
    /**
     * Holds what TestServer.serverSessionBusinessUnit returned; the teardown clears the business
     * unit only when this is true.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        // the cancel runs for the plant of the session's business unit
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // These rows are shared by both tests. Each order below adds its own rows under its own
        // id, so the two tests never share a stock reservation or a purchase order.
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, GARMENTREASON) values (9790101, 'GAR13', 1, 'Y')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9790101, 'GAR13I', 1)");
        TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9790101, 9790101, 'GAR13I')");
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9790101, 'GAR13U', 9791, 'N')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9790101, 'GAR13F')");
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (9790101, 'GAR13I', 'Gar13 internal', 1)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Purchase order (id) of stock room 9790101 in status 10 with one line ordering 'ordered' pieces,
     * the stock's ordered quantity of the item (6, its own stock definition) and the work order
     * (id) delivering the line from stock, of which 'filled' pieces are filled.
     */
    private static void order(long id, int ordered, int filled) throws Exception {
        // The stock definition, size and reservation all take the order's id, so each order gets
        // its own reservation with 6 ordered.
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED)"
                + " values (?, 9790101, 9790101, ?, 'N')", id, id);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, ?)", id, "S" + id);
        TestServer.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (?, ?, ?)", id, id, "S" + id);
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUEORDERED,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9790101, 6, 1, CURRENT_TIMESTAMP)", id, id);
        // The status is looked up by type and code ('PO', '10') rather than by id. The purchase
        // order number is the id.
        TestServer.update("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, STOCKROOM_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " select ?, ?, STATUS_ID, 9790101, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'PO' and CODE = '10'", id, id);
        TestServer.update("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID,"
                + " UNIQUEITEM, QUANTITYORDERED, QUANTITYCANCELLED, QUANTITYRECEIVED, QUANTITYORDEREDDIRECTISSUE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9790101, ?, 9790101, 'N', ?, 0, 0, 0, 1,"
                + " CURRENT_TIMESTAMP)",
                id, id, id, ordered);
        // Origin 8 and deliver-from 2, with the purchase order number as text in REFERENCENUMBER,
        // tie this work order to the purchase order. It starts in WO status 10.
        TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, ORIGIN, DELIVERFROM,"
                + " PROCESSINGSTOCKROOM_ID, REASONCODE_ID, REFERENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) select ?, ?, STATUS_ID, 1, CURRENT_DATE, CURRENT_DATE,"
                + " CURRENT_DATE, 8, 2, 9790101, 9790101, ?, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'", id, id, String.valueOf(id));
        // The line points at the purchase order line of the same id. Ordered minus filled is the
        // open quantity the cancel gives back.
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, REASONCODE_ID,"
                + " FINISHINGMETHOD_ID, CODEUNIQUELY, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, PURCHASEORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, 9790101, ?, 9790101, 9790101, 9790101, 'N', ?, ?, 0, ?, 1, CURRENT_TIMESTAMP)", id, id, id, ordered, filled, id);
    }

    private static void cancel(long id) throws Exception {
        TestServer.inTransaction(() -> {
            garmentService.updateWorkOrderStatusToCancel(id, false);
            return null;
        });
    }

    private static String status(String table, long id) throws Exception {
        // The table name is concatenated into the SQL and its key column is built from it; for
        // example, "WORKORDER" gives WORKORDER_ID.
        return (String) TestServer.query("select S.CODE from " + table + " T, STATUS S where S.STATUS_ID = T.STATUS_ID and T." + table + "_ID = ?", id);
    }

    @Test
    public void openOrderIsCancelledWithItsPurchaseOrder() throws Exception {
        order(9790101L, 4, 0);
        cancel(9790101L);
        // With nothing filled, the work order goes to 40.
        assertEquals("40", status("WORKORDER", 9790101L));
        // the four open pieces are cancelled once on the purchase order line
        assertEquals(4, ((Number) TestServer.query("select QUANTITYCANCELLED from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 9790101")).intValue());
        // The reservation started at 6 ordered, so 6 - 4 = 2.
        assertEquals("6 ordered, 4 cancelled", 2, ((Number) TestServer.query("select QTYNONUNIQUEORDERED from STOCKRESERVATIONPERGRADE"
                + " where STOCKRESERVATIONPERGRADE_ID = 9790101")).intValue());
        assertEquals("50", status("PURCHASEORDERHEADER", 9790101L));
        // The cancel date is compared, as YYYY-MM-DD text, with today's date of the JVM.
        assertEquals(new java.sql.Date(System.currentTimeMillis()).toString(), TestServer.query("select TO_CHAR(CANCELDATE, 'YYYY-MM-DD') from PURCHASEORDERHEADER"
                + " where PURCHASEORDERHEADER_ID = 9790101"));
    }

    @Test
    public void partlyFilledOrderKeepsItsPurchaseOrder() throws Exception {
        // 3 are ordered and 1 is filled, so 2 pieces are open.
        order(9790102L, 3, 1);
        cancel(9790102L);
        // A partly filled order ends in 30, not 40.
        assertEquals("30", status("WORKORDER", 9790102L));
        assertEquals(2, ((Number) TestServer.query("select QUANTITYCANCELLED from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 9790102")).intValue());
        // Only the 2 open pieces leave the ordered quantity, so 6 - 2 = 4.
        assertEquals(4, ((Number) TestServer.query("select QTYNONUNIQUEORDERED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 9790102")).intValue());
        // a piece was delivered for the order: the purchase order stays open
        assertEquals("10", status("PURCHASEORDERHEADER", 9790102L));
    }
}
