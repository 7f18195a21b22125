package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Flagging the dispenser transactions of a customer as sent (GarmentDispenserInterface.exportFlagAsSend):
 * the search takes the transactions of the customer and dispenser code range whose status is one of
 * the codes 10, 11 or 20 (a list the criteria hand to the transaction delegate) and sets them to 30.
 */
public class GarmentDispenserFlagAsSentTest {

    /**
     * Runs once for the class, so the four rows are shared by every test and are not removed
     * afterwards.
     */
    @BeforeClass
    public static void startSession() throws Exception {
        TestServer.start();
        // The bean is called inside the server session, nested so that endSession can close it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Each row is transaction id, customer, STATUS_ID. The last row has the same status id as
        // the first but another customer, so only the customer filter can leave it unchanged.
        long[][] rows = { { 9900001L, 9900000L, 1291L }, { 9900002L, 9900000L, 1293L }, { 9900003L, 9900000L, 1295L }, { 9900004L, 9900010L, 1291L } };
        for (long[] r : rows) {
            TestServer.update("insert into GDTRANSACTION (GDTRANSACTION_ID, GARMENTDISPENSERCODE, BUSINESSUNIT_ID, CUSTOMER_ID, TRANSACTIONTYPE, "
                    + "CREATIONDATE, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'GD5', 1, ?, 1, CURRENT_TIMESTAMP - 1, ?, 1, CURRENT_TIMESTAMP)",
                    r[0], r[1], r[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void openAndExportedTransactionsOfTheCustomerBecomeSent() throws Exception {
        TestServer.inTransaction(() -> {
            // All rows carry dispenser code GD5, which lies inside GD0 to GD9, so the range
            // excludes nothing here.
            Main.getBean(GarmentDispenserInterface.class).exportFlagAsSend(new ProxyCallbackProgressListener(new CallbackObject("map4-gd")),
                    9900000L, "GD0", "GD9");
            return null;
        });
        assertEquals(1294L, status(9900001L));
        assertEquals(1294L, status(9900002L));
        // status 60 is not among the codes searched, and the other customer's transaction is left
        assertEquals(1295L, status(9900003L));
        assertEquals(1291L, status(9900004L));
    }

    private static long status(long id) throws Exception {
        // STATUS_ID is read back as a BigDecimal, and the asserts compare status ids, not status
        // codes.
        return ((BigDecimal) TestServer.query("select STATUS_ID from GDTRANSACTION where GDTRANSACTION_ID = ?", id)).longValue();
    }
}
