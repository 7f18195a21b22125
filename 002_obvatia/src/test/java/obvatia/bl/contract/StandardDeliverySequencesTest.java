/*
 * Checks how the contract manager lists standard deliveries, using one customer whose department
 * has an active and an inactive distribution point. Setup opens a nested session, stores the
 * manager bean in a static field that both tests share, and inserts the rows. The ids helper turns
 * each result list into its delivery ids in the same order, so one assertion checks both the
 * content and the order. The nested session is ended once, after all tests.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 standard deliveries of a consumption point by their sequence (the stop order the sequence
 * combo of the point shows), and the customer's standard deliveries with or without those of
 * inactive points. Ids 9750700...
 */
public class StandardDeliverySequencesTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9750701, 9750701, 'Sequence customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (9750702, 9750701, 1)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, ACTIVE) values (9750703, 9750702, 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, ACTIVE) values (9750704, 9750702, 'N')");
        // Point 9750703 gets sequence 2 (id 9750711) before sequence 1 (id 9750712). The expected
        // order [9750712, 9750711] is therefore neither insert order nor id order, and can only
        // come from sorting by sequence number.
        String sd = "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (?, ?, ?)";
        TestServer.update(sd, 9750711, 9750703, 2);
        TestServer.update(sd, 9750712, 9750703, 1);
        // The only delivery of inactive point 9750704; the active-only customer query must leave
        // it out.
        TestServer.update(sd, 9750713, 9750704, 1);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Casts each element to StandardDelivery, so a list of another type fails the test with a
     * ClassCastException.
     */
    private static List<Long> ids(List<?> deliveries) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : deliveries) {
            ids.add(((StandardDelivery) o).getID());
        }
        return ids;
    }

    @Test
    public void sequencesAreThoseOfThePointInStopOrder() throws Exception {
        assertEquals(List.of(9750712L, 9750711L), ids(mgr.getAllSequencesStandardDelivery(9750703L)));
        assertEquals(List.of(9750713L), ids(mgr.getAllSequencesStandardDelivery(9750704L)));
        // a standard delivery of the sequence at the point
        assertEquals(9750711L, mgr.getStandardDelivery(9750703L, (byte) 2).getID());
    }

    @Test
    public void onlyActiveLeavesOutInactivePoints() throws Exception {
        // With true, only the two deliveries of the active point come back, in sequence order.
        // With false, the count of 3 adds 9750713; only the size is checked, not the order.
        assertEquals(List.of(9750712L, 9750711L), ids(mgr.getAllStandardDeliverysPerCustomer(9750701L, true)));
        assertEquals(3, mgr.getAllStandardDeliverysPerCustomer(9750701L, false).size());
    }
}
