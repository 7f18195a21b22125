/*
 * Checks that GarmentService.putWOLEmblemReservationsInBackOrder releases the non-unique stock
 * reserved for a work order line emblem and back orders that emblem. Class setup inserts an emblem
 * product whose stock definition in stockroom 9971001 has 5 reserved, and a work order whose
 * processing stockroom is 9971001 with a line of 4. The test adds the emblem with a reservation of
 * 3 and calls the service in a transaction. It then reads the reservation, stock and BACKORDERWOLE
 * rows that result.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: an emblem of a work order line put in back order (GarmentService.putWOLEmblemReservationsInBackOrder)
 * gives back the stock reserved for it and is back ordered for its requested quantity in the
 * processing stockroom of the order; ids 9971001...
 */
public class EmblemBackOrderTest {

    private static GarmentService garmentService;
    /**
     * Holds the result of TestServer.serverSessionBusinessUnit(); when it is true, endSession sets
     * the server session's business unit back to null.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // A nested session on the server session is opened before any bean is fetched, and
        // endSession ends it last.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9971001, 'G16L', 1)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9971002, 'G16LE', 2)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9971001, 'G16L')");
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (9971001, 'G16L', 'Gar16 emblem stock', 1)");
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED)"
                + " values (9971001, 9971001, 9971002, 9971001, 'N')");
        // Grade 1 of the emblem's stock definition starts with 5 non-unique pieces reserved; the
        // test expects 2 after the emblem's 3 are given back.
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUERESERVED,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (9971001, 9971001, 1, 5, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, ORIGIN,"
                + " DELIVERFROM, PROCESSINGSTOCKROOM_ID, SYSTEMUSER_ID, TIMESTAMP) select 9971001, 9971001, STATUS_ID, 1, CURRENT_DATE, CURRENT_DATE,"
                + " CURRENT_DATE, 1, 1, 9971001, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'");
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (9971001, 9971001, 9971001, 4, 0, 0, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void emblemGivesBackItsReservationAndIsBackOrderedInTheProcessingStockroom() throws Exception {
        TestServer.update("insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, WORKORDERLINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, QTYREQUESTED, QTYISSUED,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (9971001, 9971001, 9971002, 9971001, 4, 0, 1, CURRENT_TIMESTAMP)");
        // The emblem reserved 3 of the 5 pieces of row 9971001, although it requested 4 and has
        // been issued none.
        TestServer.update("insert into WORKORDERLINEEMBLEMRESERVATION (WORKORDERLINEEMBLEM_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (9971001, 9971001, 3, 1, CURRENT_TIMESTAMP)");

        // The emblem object names only product, size and requested quantity. The stockroom
        // expected on the back order, 9971001, is the processing stockroom of work order 9971001.
        WorkOrderLineEmblem emblem = new WorkOrderLineEmblem(9971001);
        emblem.setProduct(new Product(9971002));
        emblem.setSizeDefinition(new SizeDefinition(9971001));
        emblem.setQtyRequested(4);
        TestServer.inTransaction(() -> {
            garmentService.putWOLEmblemReservationsInBackOrder(emblem);
            return null;
        });

        // The reservation row is gone entirely, so the query yields null rather than 0.
        assertNull(TestServer.query("select QUANTITY from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = 9971001"));
        assertEquals(2, ((Number) TestServer.query("select QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 9971001")).intValue());
        // The back order is for the full requested 4, not the 1 left open after the 3 that were
        // reserved.
        assertEquals("4 9971001 9971002", TestServer.query("select BO.QUANTITY || ' ' || SDI.STOCKROOM_ID || ' ' || SDI.PRODUCT_ID from BACKORDERWOLE BO,"
                + " STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI where BO.WORKORDERLINEEMBLEM_ID = 9971001"
                + " and SRG.STOCKRESERVATIONPERGRADE_ID = BO.STOCKRESERVATIONPERGRADE_ID and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID"));
    }
}
