/*
 * Tests the stock bookkeeping of StockRoomService in a nested server session. The three tests
 * cover issuing pieces out of FIFO stock value layers, moving a unique item from a customer-owned
 * stock into the customer's related stock, and choosing the stock room and supplier for advanced
 * purchasing. Setup inserts one product, size, quality grade, customer, stock room and location
 * that all tests share. Each test adds its own stock definitions and rows with distinct ids.
 * Service calls run inside TestServer.inTransaction, and results are read back with SQL through
 * TestServer.number and TestServer.query.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16 stock bookkeeping of StockRoomService as the scan procedures and the status quo lease run it:
 * FIFO valuation taken out of stock, an item leaving the customer owned stock for the stock
 * related to the customer, and the supplier of advanced purchasing; ids 9970201...
 */
public class StockRoomStockMovesTest {

    /**
     * Fetched once in setup, after the nested session has started, and shared by every test.
     */
    private static StockRoomService stockRoomService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        stockRoomService = Main.getBean(StockRoomService.class);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9970201, 'G16S', 1)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9970201, 'G16S')");
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9970201, 'G16S', 9975, 'N')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID) values (9970201)");
        // The stock room is managed by business unit 1; its single location 9970201 serves as both
        // the from and the to location in the customer stock test.
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (9970201, 'G16S', 'Gar16 stock', 1)");
        TestServer.update("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (9970201, 9970201, 'A', '1')");
    }

    @AfterClass
    public static void endSession() {
        // Closes the session opened in startServer; the inserted rows are left in place.
        AppServer.endNestedSession();
    }


    @Test
    public void fifoIssueEmptiesTheOldestLayersFirstAndIsValuedAtTheirAverage() throws Exception {
        // General stock definition (CUSTOMEROWNED 'N', no customer) of the shared product and
        // size, valued by the FIFO layers below.
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED)"
                + " values (9970202, 9970201, 9970201, 9970201, 'N')");
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, SYSTEMUSER_ID,"
                + " TIMESTAMP) values (9970202, 9970202, 9970201, 1, CURRENT_TIMESTAMP)");
        // received in January 5 pieces at 2.00, in February 3 pieces at 4.00
        TestServer.update("insert into STOCKVALUEFIFO (STOCKVALUEFIFO_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTYPE, ORIGIN, QUANTITY,"
                + " QTYACTUALSTOCK, PIECEVALUE, SYSTEMUSER_ID, TIMESTAMP) values (9970202, 9970202, DATE '2026-02-01', 1, 1, 3, 3, 4, 1, CURRENT_TIMESTAMP)");
        // The January layer is inserted after the February one but has the lower id and the
        // earlier date, so insertion order does not decide which layer is oldest.
        TestServer.update("insert into STOCKVALUEFIFO (STOCKVALUEFIFO_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTYPE, ORIGIN, QUANTITY,"
                + " QTYACTUALSTOCK, PIECEVALUE, SYSTEMUSER_ID, TIMESTAMP) values (9970201, 9970202, DATE '2026-01-01', 1, 1, 5, 5, 2, 1, CURRENT_TIMESTAMP)");

        TestServer.inTransaction(() -> {
            // Issues 6 pieces out of the grade reservation 9970202, which holds 5 + 3 = 8 pieces
            // across the two layers.
            stockRoomService.decreaseStockValueFifo(new StockReservationPerGrade(9970202), 6, 3, null, null, null);
            return null;
        });
        // Worked through: January gives all 5 of its pieces (5 to 0), and the sixth comes from
        // February (3 to 2).
        assertEquals(0, number("select QTYACTUALSTOCK from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = 9970201"));
        assertEquals(2, number("select QTYACTUALSTOCK from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = 9970202"));
        // the issue: 5 x 2.00 + 1 x 4.00 over 6 pieces
        assertEquals(2.3333, ((Number) TestServer.query("select PIECEVALUE from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = 9970202"
                + " and TRANSACTIONTYPE = 2 and ORIGIN = 3")).doubleValue(), 0.0001);
        // The issue row records the pieces taken out, not stock on hand, so its actual stock is 0.
        assertEquals(0, number("select QTYACTUALSTOCK from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = 9970202 and TRANSACTIONTYPE = 2"));
    }

    @Test
    public void itemLeavesTheCustomerOwnedStockForTheStockRelatedToTheCustomer() throws Exception {
        // Customer-owned definition of the same product and size for customer 9970201.
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED, CUSTOMER_ID)"
                + " values (9970203, 9970201, 9970201, 9970201, 'Y', 9970201)");
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, SYSTEMUSER_ID,"
                + " TIMESTAMP) values (9970203, 9970203, 9970201, 1, CURRENT_TIMESTAMP)");
        // The customer-owned stock holds two unique pieces at location 9970201 before the move.
        TestServer.update("insert into STOCKQUANTITY (STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYUNIQUE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (9970203, 9970201, 2, 1, CURRENT_TIMESTAMP)");
        // the item came into the customer owned stock at location 9970201
        TestServer.update("insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TOSTOCKROOMLOCATION_ID, UNIQUEITEM_LINK_ID, QUANTITY,"
                + " UNIQUESTOCK, TRANSACTIONTIMESTAMP) values (9970203, 9970203, 9970201, 9970203, 1, 'Y', TIMESTAMP '2026-01-05 10:00:00')");

        // Product and size match the definitions inserted above, and standard size stock is
        // flagged on the item.
        UniqueItemNonPool ui = new UniqueItemNonPool(9970203);
        ui.setProduct(new Product(9970201));
        ui.setSizeDefinition(new SizeDefinition(9970201));
        ui.setStockWithStandardSize(true);
        TestServer.inTransaction(() -> {
            stockRoomService.moveUIFromCustomerOwnedStockToCustomerRelatedStock(ui, 9970201);
            return null;
        });

        // Only the moved item leaves the customer-owned stock: 2 becomes 1.
        assertEquals(1, number("select QTYUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = 9970203"));
        // This class inserts no non-customer-owned definition for the customer, so the move itself
        // provides the related stock and its grade reservation, and they are found here.
        long related = number("select SRG.STOCKRESERVATIONPERGRADE_ID from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI"
                + " where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID and SDI.STOCKROOM_ID = 9970201 and SDI.CUSTOMER_ID = 9970201"
                + " and SDI.CUSTOMEROWNED = 'N' and SRG.QUALITYGRADE_ID = 9970201");
        assertEquals(1, number("select QTYUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = 9970201", related));
        // The move books an outgoing transaction of -1 for the item from the location on the
        // customer-owned reservation.
        assertEquals(-1, number("select QUANTITY from STOCKTRANSACTION where UNIQUEITEM_LINK_ID = 9970203 and STOCKRESERVATIONPERGRADE_ID = 9970203"
                + " and FROMSTOCKROOMLOCATION_ID = 9970201"));
        // It also books a matching +1 on the related reservation.
        assertEquals(1, number("select QUANTITY from STOCKTRANSACTION where UNIQUEITEM_LINK_ID = 9970203 and STOCKRESERVATIONPERGRADE_ID = ?", related));
    }

    @Test
    public void advancedPurchasingOrdersFromTheFirstSupplierOfTheHighestPriorityStockRoom() throws Exception {
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (9970204, 'G16S2', 'Gar16 second', 1)");
        // The second stock room serves the business unit at priority 2 and the first at priority
        // 1, and the lower number is expected to win.
        TestServer.update("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (9970204, 9970201, 2)");
        TestServer.update("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (9970201, 9970201, 1)");
        TestServer.update("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, CURRENCY_ID) values (9970205, 9970205, 'Gar16 second', 1)");
        TestServer.update("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, CURRENCY_ID) values (9970204, 9970204, 'Gar16 first', 1)");
        // Supplier 9970205 is linked to the stock room first, but with the higher link id; 9970204
        // has the lower link and supplier id and is the one expected.
        TestServer.update("insert into STOCKROOMSUPPLIER (STOCKROOMSUPPLIER_ID, STOCKROOM_ID, SUPPLIER_ID) values (9970205, 9970201, 9970205)");
        TestServer.update("insert into STOCKROOMSUPPLIER (STOCKROOMSUPPLIER_ID, STOCKROOM_ID, SUPPLIER_ID) values (9970204, 9970201, 9970204)");
        // The second stock room is linked only to 9970204.
        TestServer.update("insert into STOCKROOMSUPPLIER (STOCKROOMSUPPLIER_ID, STOCKROOM_ID, SUPPLIER_ID) values (9970206, 9970204, 9970204)");

        // Stock room 9970201, with priority 1, is returned for business unit 9970201.
        assertEquals(9970201L, TestServer.inTransaction(() -> stockRoomService.getStockRoomHighestPriorityForBU(9970201)).getID());
        Supplier supplier = TestServer.inTransaction(() -> stockRoomService.getProductDefaultSupplierForAdvancePurchasing(9970201));
        assertEquals(9970204L, supplier.getID());
        // the new unique item takes the currency of this supplier
        assertNotNull(supplier.getCurrency());
        // The currency is the one given in the supplier insert, id 1.
        assertEquals(1L, supplier.getCurrency().getID());
    }
}
