package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.IBillingMgr;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDOveruseHistory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The overuse of a wearer on a packing note line, kept as a history and read back for invoicing by
 * the wearer employments; wearer employment and packing note line 4459201.
 */
public class OveruseHistoryInvoicingTest {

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
    public void createdHistoryIsToInvoiceForItsWearer() throws Exception {
        OveruseHistory h = new OveruseHistory();
        h.setWearerEmployment(new WearerEmployment(4459201L));
        h.setPackingNoteLine(new PackingNoteLine(4459201L));
        h.setOveruseQty(3);
        // genericCreate returns the id of the new row, which is later compared with the id of the
        // history read back.
        long id = mgr.genericCreate(h);
        // The data access call runs inside TestServer.inTransaction, which hands back the lambda's
        // result, here the map keyed by wearer employment id.
        HashMap<Long, OveruseHistory> toInvoice = TestServer.inTransaction(
                () -> Main.getBean(IPDOveruseHistory.class).getAllOveruseHistoryToInvoice(new ArrayList<Long>(Arrays.asList(4459201L))));
        assertEquals(1, toInvoice.size());
        assertEquals(id, toInvoice.get(4459201L).getID());
        assertEquals(3, toInvoice.get(4459201L).getOveruseQty());
    }
}
