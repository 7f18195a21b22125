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
 * G12 packing an exchange cart from its packing note, as the delivery manager passes it: the lines
 * of the note are loaded, and the quantity ordered for a line is set. Note 9660101 (two lines),
 * note 9660102 (one line). Ids 9660100...9660199.
 */
public class ExchangeCartPackingNoteLinesTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Each note gets its own id as its note number.
        for (long note = 9660101; note <= 9660102; note++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, TIMESTAMP) values (?, ?, DATE '2026-06-10', "
                    + "CURRENT_TIMESTAMP)", note, note);
        }
        Object[][] lines = { { 9660111, 9660101 }, { 9660112, 9660101 }, { 9660113, 9660102 } };
        for (Object[] l : lines) {
            // Every line starts with 10 to be delivered and a norm stock of 12, so the update test
            // can tell the ordered quantity apart from the norm stock.
            TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, TOBEDELIVEREDAMOUNT, STOCKCOUNTQTY, NORMSTOCKLEVEL, TIMESTAMP) "
                    + "values (?, ?, 10, 2, 12, CURRENT_TIMESTAMP)", l[0], l[1]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** The cart is packed from the lines of its own note only. */
    @Test
    public void linesOfTheNoteAreLoaded() throws Exception {
        ArrayList<PackingNoteLine> lines = mgr.getLinesForExchangeCartPacking(9660101);
        assertEquals(2, lines.size());
        // The lines come back in id order, and these index checks depend on that.
        assertEquals(9660111L, lines.get(0).getID());
        assertEquals(9660112L, lines.get(1).getID());
    }

    /** The quantity entered becomes the line's ordered quantity; its norm stock stays. */
    @Test
    public void orderedQuantityOfLineIsSet() throws Exception {
        // The first argument is the new quantity and the second is the line id, as the queries
        // below confirm.
        mgr.updateOrderedQuantitiesOnPNL(6, 9660113);
        assertEquals(6, ((Number) TestServer.query("select TOBEDELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9660113")).intValue());
        assertEquals(12, ((Number) TestServer.query("select NORMSTOCKLEVEL from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9660113")).intValue());
    }
}
