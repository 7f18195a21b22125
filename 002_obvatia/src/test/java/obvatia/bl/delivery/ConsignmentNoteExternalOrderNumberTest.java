/*
 * Checks that getCNExternalOrderNumber finds the external order number by the consignment note
 * number rather than by the row id, using two notes whose ids and numbers are crossed.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 external order number of a consignment note: found by the note number the client shows,
 * not by the note's id. Ids 9190000...
 */
public class ConsignmentNoteExternalOrderNumberTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void externalOrderNumberIsFoundByTheNoteNumber() throws Exception {
        // Note 9190011 has number 9190012 and note 9190012 has number 9190011, so a lookup by id
        // would return the other order number.
        TestServer.update("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, EXTERNALORDERNUMBER) values (?, ?, ?)", 9190011L, 9190012L, "PO-A");
        TestServer.update("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, EXTERNALORDERNUMBER) values (?, ?, ?)", 9190012L, 9190011L, "PO-B");

        // Number 9190011 belongs to the row with id 9190012, whose order number is PO-B.
        assertEquals("PO-B", mgr.getCNExternalOrderNumber(9190011L));
        assertEquals("PO-A", mgr.getCNExternalOrderNumber(9190012L));
    }
}
