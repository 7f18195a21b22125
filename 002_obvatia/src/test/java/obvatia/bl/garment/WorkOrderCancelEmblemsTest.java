/*
 * Cancels a work order delivered from outside stock through GarmentService.cancelWorkOrder and
 * checks that the order reaches status 40 and that the stock held for the emblems of its lines is
 * given back. startServer opens a nested server session, sets the session's business unit when
 * TestServer can, and inserts a reason code, products, a stockroom, a stock definition and a
 * reservation of 7. The test adds the order with one line, two emblems and their reservations,
 * then cancels it in a transaction. endSession undoes the business unit and closes the session.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: a work order cancelled by the client (GarmentService.cancelWorkOrder, delivered from outside
 * stock) gives back the stock reserved for the emblems of its lines; ids 9970401...
 */
public class WorkOrderCancelEmblemsTest {

    private static GarmentService garmentService;
    /**
     * Holds what serverSessionBusinessUnit returned; endSession clears the session's business unit
     * only when this is true.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        // the emblem reservations are released for the plant of the session's business unit
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, GARMENTREASON) values (9970401, 'G16E', 1, 'Y')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9970401, 'G16E', 1)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9970402, 'G16EMB', 2)");
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (9970401, 'G16E', 'Gar16 emblems', 1)");
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED)"
                + " values (9970401, 9970401, 9970402, 9970401, 'N')");
        // Reservation 9970401 holds 7 non-unique pieces, of which the emblems below will take 5.
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUERESERVED,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (9970401, 9970401, 1, 7, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            // Runs only when the business unit was set in startServer.
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void cancelGivesBackTheStockReservedForTheEmblems() throws Exception {
        // The status id is looked up through STATUSTYPE 'WO' and CODE '10'; if no such status
        // exists, the select inserts no order.
        TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, ORIGIN,"
                + " DELIVERFROM, PROCESSINGSTOCKROOM_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP) select 9970401, 9970401, STATUS_ID, 1, CURRENT_DATE,"
                + " CURRENT_DATE, CURRENT_DATE, 1, 2, 9970401, 9970401, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'");
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (9970401, 9970401, 9970401, 3, 0, 0, 1, CURRENT_TIMESTAMP)");
        // two emblems of the line, 3 and 2 emblems reserved on the emblem stock
        for (long emblem = 9970401; emblem <= 9970402; emblem++) {
            // Both emblems are product 9970402 in size 9970401 with 3 requested. Their
            // reservations on 9970401 are 3 for the first and 2 for the second.
            TestServer.update("insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, WORKORDERLINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, QTYREQUESTED, QTYISSUED,"
                    + " SYSTEMUSER_ID, TIMESTAMP) values (?, 9970401, 9970402, 9970401, 3, 0, 1, CURRENT_TIMESTAMP)", emblem);
            TestServer.update("insert into WORKORDERLINEEMBLEMRESERVATION (WORKORDERLINEEMBLEM_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, 9970401, ?, 1, CURRENT_TIMESTAMP)", emblem, emblem == 9970401 ? 3 : 2);
        }

        WorkOrder wo = new WorkOrder(9970401);
        // Only the id and deliverFrom 2 are set, matching the DELIVERFROM inserted with the order.
        wo.setDeliverFrom(2L);
        TestServer.inTransaction(() -> {
            garmentService.cancelWorkOrder(wo);
            return null;
        });

        assertEquals("40", TestServer.query("select S.CODE from WORKORDER W join STATUS S on S.STATUS_ID = W.STATUS_ID where W.WORKORDER_ID = 9970401"));
        // A null result means no reservation rows are left for either emblem.
        assertNull(TestServer.query("select QUANTITY from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID in (9970401, 9970402)"));
        // 7 reserved, of which 5 for the emblems of the cancelled order
        assertEquals(2, ((Number) TestServer.query("select QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 9970401")).intValue());
    }
}
