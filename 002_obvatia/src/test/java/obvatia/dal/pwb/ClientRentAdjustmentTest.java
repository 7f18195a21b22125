/*
 * The first test inserts adjustments for two clients and loads those of one client through the
 * contract manager's genericLoadAll, without opening a transaction. The second test calls
 * PDClientRentAdjustment.fillQtyPerWeek directly on an empty map and checks that nothing was
 * added. As in the other tests, the server and the nested session are set up once for the class.
 */
package obvatia.dal.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rent adjustments of residential clients: the adjustments of a client as the client screen loads
 * them, and the weekly quantities the residential rent invoicing adds up from an adjustment.
 */
public class ClientRentAdjustmentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void loadAllReadsTheAdjustmentsOfTheClient() throws Exception {
        // The placeholders take the adjustment id, the client id and the quantity. Product, size
        // and finishing method are fixed at 1 for both rows.
        String insert = "insert into CLIENTRENTADJUSTMENT (CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                + " ADJUSTMENTDATE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, 1, 1, DATE '2026-03-02', ?, 1, CURRENT_TIMESTAMP)";
        TestServer.update(insert, 96471L, 96471L, 3);
        TestServer.update(insert, 96472L, 96472L, 4);
        // Client 96471 must get only its own adjustment, the one with quantity 3, and not the one
        // of client 96472.
        ArrayList<ClientRentAdjustment> list = Main.getBean(IContractMgr.class).genericLoadAll(96471L, ClientRentAdjustment.class);
        assertEquals(1, list.size());
        assertEquals(3, list.get(0).getQuantity());
    }

    @Test
    public void adjustmentAfterTheLastWeekAcrossTheYearTurnAddsNothing() {
        HashMap qtyPerYearWeek = new HashMap();
        // The arguments are the map, the year-week 202401, a period from late December across the
        // year turn, and quantity 5. Since the period lies after that week, no week may receive
        // the quantity.
        new PDClientRentAdjustment().fillQtyPerWeek(qtyPerYearWeek, 202401L, Date.valueOf("2024-12-27"), Date.valueOf("2025-01-02"), 5);
        // The map's content is passed as the message, so a failure shows which weeks got a
        // quantity.
        assertTrue(qtyPerYearWeek.toString(), qtyPerYearWeek.isEmpty());
    }
}
