/*
 * Each test puts its rows straight into the database with TestServer.update. It then fetches one
 * garment persistence delegate with Main.getBean, runs a single look-up through
 * TestServer.inTransaction and checks the objects that come back by their ids. The server is
 * started once for the class, and a nested session is then opened on its server session. Each test
 * works with its own id values, so the rows of one test do not join those of another.
 */
package obvatia.dal.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.TestServer;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stock look-ups of the garment persistence delegates on plain data, in the server session and a
 * transaction: the reservation of a customer's stock, the average FIFO price of emptied layers, the
 * stock rooms a business unit manages and the dispensers at delivery points with active list lines.
 */
public class StockLookupQueriesTest {

    /**
     * The server must be up before AppServer.getInstance() can hand out its server session, and
     * every delegate call in the tests runs in the nested session opened on it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    /**
     * This only closes the nested session; nothing in this class deletes the rows the tests
     * inserted.
     */
    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void theReservationOfACustomersStockIsFound() throws Exception {
        // All six key columns hold the same value, and the look-up below passes that same value
        // for every key, so the test does not depend on the order of the look-up's arguments. The
        // row is customer owned ('Y'), and the look-up is called with true.
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, CUSTOMEROWNED) "
                + "values (8472001, 8472001, 8472001, 8472001, 8472001, 'Y')");
        // The reservation per grade row points at the stock definition above through
        // STOCKDEFINITIONPERITEM_ID, and its own id is the one the look-up must return.
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID) values (8472001, 8472001, 8472001)");
        StockReservationPerGrade srg = TestServer.inTransaction(() -> Main.getBean(IPDStockReservationPerGrade.class)
                .getStockReservationPerGrade(8472001L, 8472001L, 8472001L, true, 8472001L, 8472001L));
        assertNotNull(srg);
        assertEquals(8472001, srg.getID());
    }

    @Test
    public void theAveragePriceOfEmptiedLayersIsZero() throws Exception {
        // The only FIFO layer of the reservation was received as 5 pieces at a piece value of 3,
        // but its QTYACTUALSTOCK is 0. The expected average is therefore 0.0 and not 3; the third
        // argument of assertEquals is the allowed delta for doubles.
        TestServer.update("insert into STOCKVALUEFIFO (STOCKVALUEFIFO_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, QTYACTUALSTOCK, PIECEVALUE) values (8472002, 8472002, 5, 0, 3)");
        assertEquals(0.0, TestServer.inTransaction(() -> Main.getBean(IPDStockValueFifo.class).getAveragePricePerSRPG(8472002L)), 0.001);
    }

    @Test
    public void theStockRoomsTheUnitManagesAreListed() throws Exception {
        // MANAGEDBYBU_ID ties the room to business unit 8472003, and the look-up below asks for
        // that unit with the flags false and true.
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (8472003, 'D47MGD', 8472003)");
        ArrayList<?> rooms = TestServer.inTransaction(() -> Main.getBean(IPDStockRoom.class)
                .getAllStockRoomsServicedByBUForCombo(new BusinessUnit(8472003L), false, true));
        // Exactly one room is expected, so no other room may come back for this unit.
        assertEquals(1, rooms.size());
        assertEquals(8472003, ((PersistentObject) rooms.get(0)).getID());
    }

    @Test
    public void onlyDispensersAtDeliveryPointsWithActiveLinesAreListed() throws Exception {
        // The customer's product list is linked to distribution point 8472004 through
        // PRODUCTLISTPERDISTRIBPOINT. That distribution point sits at delivery point 8472004.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID) values (8472004, 8472004)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID) values (8472004, 8472004)");
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID) values (8472004, 8472004, 8472004)");
        // one dispenser at the point with the line, one at another point of the customer
        TestServer.update("insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, CODE, DELIVERYPOINT_ID) values (8472004, 8472004, 'D47A', 8472004), "
                + "(8472005, 8472004, 'D47B', 8472005)");
        // The look-up takes only the customer id. Dispenser 8472005 belongs to the same customer,
        // but its delivery point 8472005 has no distribution point with a list line, so only
        // 8472004 may be returned.
        ArrayList<?> dispensers = TestServer.inTransaction(() -> Main.getBean(IPDGarmentDispenser.class).getAllRecordsLinkedWithActivePLPC(8472004L));
        assertEquals(1, dispensers.size());
        assertEquals(8472004, ((PersistentObject) dispensers.get(0)).getID());
    }
}
