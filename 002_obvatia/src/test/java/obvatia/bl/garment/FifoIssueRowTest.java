/*
 * Seeds one quality grade and one grade reservation with two FIFO value layers of type 1: 2 pieces
 * at 10.0 with the earlier date, then 5 at 20.0. It then takes 3 pieces through
 * StockRoomService.decreaseStockValueFifo and checks how the take is spread over the layers and
 * recorded.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: pieces taken out of stock (rag, issue, stock move) write a FIFO issue row of type 2 with
 * the quantity taken as a positive number, as the picking assistant's stock moves write their
 * type 2 rows, and without stock of its own; ids 9947101...
 */
public class FifoIssueRowTest {

    /**
     * Fetched once in the class setup and used by the test.
     */
    private static StockRoomService stockRoomService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        stockRoomService = Main.getBean(StockRoomService.class);
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9947101, 'RV6A', 9947, 'N')");
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, SYSTEMUSER_ID,"
                + " TIMESTAMP) values (9947101, 9947101, 9947101, 1, CURRENT_TIMESTAMP)");
        String layer = "insert into STOCKVALUEFIFO (STOCKVALUEFIFO_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTYPE, ORIGIN, QUANTITY,"
                + " QTYACTUALSTOCK, PIECEVALUE, SYSTEMUSER_ID, TIMESTAMP) values (?, 9947101, ?, 1, 1, ?, ?, ?, 1, CURRENT_TIMESTAMP)";
        // Each layer starts with its whole quantity as actual stock.
        TestServer.update(layer, 9947101L, java.sql.Date.valueOf("2026-01-01"), 2, 2, 10.0);
        TestServer.update(layer, 9947102L, java.sql.Date.valueOf("2026-02-01"), 5, 5, 20.0);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void issueRowCarriesThePositiveQuantityTaken() throws Exception {
        TestServer.inTransaction(() -> {
            // Taking 3: the earlier layer of 2 goes from 2 to 0 and the later one gives the last
            // piece, 5 to 4; the 4 passed here is the ORIGIN the issue row is checked for.
            stockRoomService.decreaseStockValueFifo(new StockReservationPerGrade(9947101), 3, 4, null, null, null);
            return null;
        });
        assertEquals(0, number("select QTYACTUALSTOCK from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = 9947101"));
        assertEquals(4, number("select QTYACTUALSTOCK from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = 9947102"));
        assertEquals(3, number("select QUANTITY from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = 9947101 and TRANSACTIONTYPE = 2 and ORIGIN = 4"));
        // The issue row itself holds no stock: its actual stock is 0.
        assertEquals(0, number("select QTYACTUALSTOCK from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = 9947101 and TRANSACTIONTYPE = 2"));
    }
}
