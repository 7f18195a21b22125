package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 packing a delivery note in boxes through the delivery manager: the boxes packed so far are
 * read per note (all of them or those of one box number) and the next box label takes the number
 * after the highest box; a note without boxes starts at 1. Ids 973003x.
 */
public class DeliveryNoteBoxLabelTest {

    private static final long NOTE = 9730031;
    private static final long EMPTY_NOTE = 9730032;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // The loop relies on EMPTY_NOTE being NOTE + 1.
        for (long id = NOTE; id <= EMPTY_NOTE; id++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE) values (?, ?, DATE '2026-05-07')", id, id * 10);
        }
        // box() always writes to NOTE, so EMPTY_NOTE has no boxes. Box 1 holds 5 of product
        // 9730031, and box 2 holds 3 of it and 2 of product 9730032.
        box(9730031, 1, 9730031, 5);
        box(9730032, 2, 9730031, 3);
        box(9730033, 2, 9730032, 2);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void box(long id, int boxNumber, long productID, int quantity) throws Exception {
        TestServer.update("insert into PACKINGNOTEBOX (PACKINGNOTEBOX_ID, PACKINGNOTE_ID, BOXNUMBER, PRODUCT_ID, QUANTITY, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", id, NOTE, boxNumber, productID, quantity);
    }

    @Test
    public void boxesAreReadPerNoteAndBoxNumber() throws Exception {
        // Box number 0 reads every box of the note.
        assertEquals(3, mgr.loadAllDeliveryBoxesForDeliveryNote(NOTE, 0, null).size());
        ArrayList<PackingNoteBoxQuantity> second = mgr.loadAllDeliveryBoxesForDeliveryNote(NOTE, 2, null);
        assertEquals(2, second.size());
        assertEquals(5, second.get(0).getQuantity() + second.get(1).getQuantity());
        // This expects the row of product 9730031 first among the rows of box 2.
        assertEquals(9730031L, second.get(0).getProduct().getID());
        assertEquals(0, mgr.loadAllDeliveryBoxesForDeliveryNote(EMPTY_NOTE, 0, null).size());
    }

    @Test
    public void nextBoxLabelFollowsTheHighestBox() throws Exception {
        // The highest box is 2, so the next label is 3.
        assertEquals(3, mgr.getNextBoxLabelNumber(NOTE));
        assertEquals(1, mgr.getNextBoxLabelNumber(EMPTY_NOTE));
    }
}
