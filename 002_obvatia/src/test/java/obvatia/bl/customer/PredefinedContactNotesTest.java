/*
 * Creates a predefined contact note of customer 4459101 with sequence number 7 through the billing
 * manager's generic create. It then selects by customer with the generic get-all and expects
 * exactly that note back, matched on the id the create returned. The server and a nested server
 * session are set up once for the class.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.IBillingMgr;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The predefined contact note phrases of the route assistant kept through a manager's generic
 * operations: general ones and those of one customer; customer 4459101.
 */
public class PredefinedContactNotesTest {

    private static IBillingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IBillingMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void phraseOfACustomerIsFoundForTheCustomer() throws Exception {
        PredefinedContactNotes pcn = new PredefinedContactNotes();
        pcn.setCustomer(new Customer(4459101L));
        pcn.setSequenceNumber(7);
        // The returned id is the key the selection result is checked against.
        long id = mgr.genericCreate(pcn);
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("customer", 4459101L);
        ArrayList<PredefinedContactNotes> phrases = mgr.genericGetAll(sc, PredefinedContactNotes.class);
        // A count of one relies on no other note of customer 4459101 being present in the test
        // database.
        assertEquals(1, phrases.size());
        assertEquals(id, phrases.get(0).getID());
    }
}
