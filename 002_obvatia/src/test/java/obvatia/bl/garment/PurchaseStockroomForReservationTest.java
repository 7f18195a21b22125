package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: the quantity of a work order line that stock cannot cover is put on back order in the
 * purchase stockroom of the business unit: the servicing stockroom flagged as purchase stockroom,
 * also when it does not have the highest priority or is not the first stockroom of the order;
 * ids 9947401...
 */
public class PurchaseStockroomForReservationTest {

    private static ReserveProductSizeGradeOnStock reserve;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The bean calls need a current session. This nested session is ended in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
        // Both stockrooms are managed by this business unit and serve it.
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (9947401, 'RV6A4', 'rv16a purchase unit', 1, 1, CURRENT_TIMESTAMP)");
        String stockroom = "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (?, ?, 'rv16a stock', 9947401)";
        TestServer.update(stockroom, 9947401L, "RV6A41");
        TestServer.update(stockroom, 9947402L, "RV6A42");
        String servicing = "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY, PURCHASESTOCKROOM, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 9947401, ?, ?, 1, CURRENT_TIMESTAMP)";
        // the stockroom of the highest priority is not the purchase stockroom
        TestServer.update(servicing, 9947401L, 1, "N");
        // The purchase flag sits on the stockroom of priority 2. The expected result is this one,
        // not the priority 1 stockroom.
        TestServer.update(servicing, 9947402L, 2, "Y");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void backOrdersGoToTheFlaggedPurchaseStockroom() throws Exception {
        ArrayList<StockRoom> stockrooms = new ArrayList<StockRoom>();
        // The non-purchase stockroom is listed first, so returning the first element would fail
        // the assertion.
        stockrooms.add(new StockRoom(9947401));
        stockrooms.add(new StockRoom(9947402));
        // Both values of the fourth argument must lead to 9947402.
        assertEquals(9947402L, (long) TestServer.inTransaction(
                () -> reserve.getPurchaseStockroomForReservation(stockrooms, false, -1L, true, 9947401L).getID()));
        assertEquals(9947402L, (long) TestServer.inTransaction(
                () -> reserve.getPurchaseStockroomForReservation(stockrooms, false, -1L, false, 9947401L).getID()));
    }
}
