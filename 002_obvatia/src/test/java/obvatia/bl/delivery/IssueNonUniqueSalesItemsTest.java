/*
 * Checks that issuing non-unique sales items for a packing note line takes the quantity from one
 * stock reservation's locations, lowest picking sequence first, and refuses a line larger than the
 * stock. Setup stores a reservation of 7 items split over two locations, and a packing note with a
 * line of 5 and a line of 50. The helper issue loads a line through the delivery manager and runs
 * the issue in a transaction. The test issues the 50 line, then the 5 line, and checks stock,
 * reservation and line after each.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: non-unique sales items issued for a delivery note line through the delivery manager: the
 * quantity is taken from the picking locations of the stock reservation in picking order; ids
 * 90901xx.
 */
public class IssueNonUniqueSalesItemsTest {

    /**
     * Reservation id shared by the STOCKQUANTITY rows, the reservation row and every query. The
     * loaded reservation and the location lookup both key on it.
     */
    private static final long SRG = 9090135L;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Manager calls in this class run inside the nested session opened here on the server
        // session; endSession closes it after the last test.
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9090130, 9090130, 'AU10 sales', 9090130)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (9090130, 'AU10SI', 'AU10 soap')");
        TestServer.update("insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE, PICKINGLOCATION) values (9090130, 'AU10P', 'Y')");
        // location, picking sequence, items of the reservation there
        long[][] locations = { { 9090131, 2, 4 }, { 9090132, 1, 3 } };
        // Location 9090132 has picking sequence 1 and 3 items, and 9090131 has sequence 2 and 4
        // items. They are inserted in the opposite order to the one the issue must follow.
        for (long[] l : locations) {
            TestServer.update("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE, PICKINGSEQUENCE, LOCATIONTYPE_ID, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, 9090130, 'AU', ?, ?, 9090130, 1, CURRENT_TIMESTAMP)", l[0], "L" + l[0], l[1]);
            TestServer.update("insert into STOCKQUANTITY (STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (?, ?, ?)", SRG, l[0], l[2]);
        }
        // The reservation total of 7 equals the 4 + 3 items at the two locations; 6 of them count
        // as reserved.
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, QTYNONUNIQUE, QTYNONUNIQUERESERVED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 7, 6, 1, CURRENT_TIMESTAMP)", SRG);
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9090136, 9090136, 9090130, DATE '2026-09-01', 1, CURRENT_TIMESTAMP)");
        // a line of 5 and one of 50 pieces
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, QTYSOLD, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9090137, 9090136, 9090130, 5, 0, 0, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, QTYSOLD, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9090138, 9090136, 9090130, 50, 0, 0, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Issues the line with the reservation and the picking locations the screen loads. */
    private static void issue(long lineID) throws Exception {
        // The line is read through the delivery note dialog's method before the transaction
        // starts, then handed to the issue.
        PackingNoteLine line = mgr.getPackingNoteLineFromDeliveryNoteDialog(lineID);
        // The lambda returns null only because the transaction helper expects a result; the
        // effects are checked afterwards by SQL.
        TestServer.inTransaction(() -> {
            StockReservationPerGrade srpg = new StockReservationPerGrade(SRG);
            Main.getBean(IPDStockReservationPerGrade.class).load(srpg);
            // Stockroom 9090130 holds both locations; the list gives the locations with a quantity
            // of this reservation.
            ArrayList locations = Main.getBean(IPDStockRoomLocation.class).getStockRoomLocationsWithQty(9090130L, SRG);
            mgr.issueNonUniqueSalesItems(null, srpg, locations, line);
            return null;
        });
    }

    private static long stock(long location) throws Exception {
        return number("select QTYNONUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?", SRG, location);
    }

    /**
     * 50 pieces are more than the 7 in stock: refused, nothing changes. 5 pieces empty the first
     * picking location (3) and take 2 of the next; the reservation and the line book the 5 sold.
     */
    @Test
    public void itemsComeFromTheLocationsInPickingOrder() throws Exception {
        // The 50 line runs first, while all 7 items are still in stock, so the refusal is checked
        // against an untouched reservation.
        try {
            issue(9090138L);
            fail("50 items issued from a stock of 7");
        } catch (ServerArchipelException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not enough"));
        }
        // The sequence-1 location still holds 3 and the line sold nothing, so the refused issue
        // left no partial change.
        assertEquals(3, stock(9090132L));
        assertEquals(0, number("select QTYSOLD from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9090138"));

        // 5 items: 9090132 gives its 3 and drops to 0, and 9090131 gives the other 2 and drops
        // from 4 to 2. The reservation falls from 7 to 2 and the reserved count from 6 to 1.
        issue(9090137L);
        assertEquals(0, stock(9090132L));
        assertEquals(2, stock(9090131L));
        assertEquals(2, number("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?", SRG));
        assertEquals(1, number("select QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?", SRG));
        assertEquals(5, number("select QTYSOLD from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9090137"));
        assertEquals(5, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9090137"));
        // the locations themselves are left as they were
        assertEquals(9090130, number("select STOCKROOM_ID from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = 9090131"));
    }
}
