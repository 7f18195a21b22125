package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the route assistant screen cancels imported route assistant transactions and marks single
 * ones as processed or failed through the delivery manager, in the server session.
 */
public class RouteAssistantTransactionStatusTest {

    private static IDeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(IDeliveryMgr.class);
        // Five open transactions (status 0); each test uses its own ids, so the tests do not
        // depend on their order.
        for (long id = 9920001; id <= 9920005; id++) {
            TestServer.update("insert into ROUTEASSISTANTTRANSACTION (ROUTEASSISTANTTRANSACTION_ID, TRANSACTIONTYPE, STATUS, BUSINESSUNIT_ID) "
                    + "values (?, 1, 0, 1)", id);
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        AppServer.endNestedSession();
    }

    private static Object column(String column, long id) throws Exception {
        // The column name is put into the SQL; it is only called with fixed names.
        return TestServer.query("select " + column + " from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ?", id);
    }

    private static int status(long id) throws Exception {
        // Read through Number so any numeric column type gives an int.
        return ((Number) column("STATUS", id)).intValue();
    }

    /** Cancelling a list sets exactly the listed transactions to status 4, stamped with the cancelling user. */
    @Test
    public void cancelSetsOnlyTheListedTransactionsToCancelled() throws Exception {
        // The list is passed as a modifiable ArrayList copy of the fixed-size Arrays.asList.
        deliveryMgr.cancelRouteAssistantTransactions(new ArrayList<>(Arrays.asList(9920001L, 9920002L)));
        assertEquals(4, status(9920001));
        assertEquals(4, status(9920002));
        assertNotNull(column("CANCELLEDBYUSER_ID", 9920001));
        // Cancelling also stamps the processed timestamp.
        assertNotNull(column("PROCESSEDTIMESTAMP", 9920002));
        // 9920003 is never listed in either test, so it must stay at 0 with no user.
        assertEquals(0, status(9920003));
        assertNull(column("CANCELLEDBYUSER_ID", 9920003));
    }

    /** Status 2 (error) is written as asked; any other asked status marks the transaction processed (1) by the user. */
    @Test
    public void changeStatusWritesErrorOrProcessed() throws Exception {
        deliveryMgr.changeStatusOfRouteAssistantTransaction(9920004, 2);
        assertEquals(2, status(9920004));
        // Asking for 3 writes 1: only 2 is kept as asked.
        deliveryMgr.changeStatusOfRouteAssistantTransaction(9920005, 3);
        assertEquals(1, status(9920005));
        assertNotNull(column("PROCESSEDBYUSER_ID", 9920005));
        assertEquals(0, status(9920003));
    }
}
