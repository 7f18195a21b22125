package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 standard delivery screen: before a combined transportation number is given to a consumption
 * point, the client asks how many other consumption points of the customer already carry it. The
 * manager passes the customer and the standard delivery being edited. Ids 9860000...
 */
public class CombinedTransportationNumberTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The rows are inserted only when customer 9860001 is absent, so a rerun on a database
        // that kept them does not fail on duplicate ids.
        if (TestServer.query("select CUSTOMER_ID from CUSTOMER where CUSTOMER_ID = 9860001") == null) {
            for (long c : new long[] {9860001L, 9860002L}) {
                TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Transport customer')", c, c);
                TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'Ward', 'Y')", c, c);
            }
            // customer 9860001: points 11 and 12 share number 7, point 13 has 8; customer 9860002: point 21 has 7
            Object[][] points = {{9860011L, 9860001L, 7}, {9860012L, 9860001L, 7}, {9860013L, 9860001L, 8}, {9860021L, 9860002L, 7}};
            for (Object[] p : points) {
                TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, "
                        + "COMBINEDTRANSPORTATIONNR) values (?, ?, ?, 'Point', 'Y', ?)", p[0], p[1], p[0], p[2]);
                // Each standard delivery id is the point id plus 100. For example, point 9860011
                // gives 9860111, the id the test passes as the delivery being edited.
                TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (?, ?)", ((Long) p[0]) + 100, p[0]);
            }
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The point behind the given standard delivery is left out of the count. An id of -1 matches
     * no delivery, so every point of the customer counts.
     */
    @Test
    public void countsOtherPointsOfTheCustomerWithTheNumber() throws Exception {
        // editing point 11: only point 12 of the same customer carries number 7
        assertEquals(1, mgr.noOfCPSameCombinedTransportationNr(9860001L, 7, 9860111L));
        // editing point 13 (number 8): points 11 and 12 already carry 7
        assertEquals(2, mgr.noOfCPSameCombinedTransportationNr(9860001L, 7, 9860113L));
        // a new standard delivery (no id yet) counts every point of the customer
        assertEquals(2, mgr.noOfCPSameCombinedTransportationNr(9860001L, 7, -1L));
        // No point of the customer carries number 9.
        assertEquals(0, mgr.noOfCPSameCombinedTransportationNr(9860001L, 9, -1L));
        // the other customer's point with number 7 is not counted
        assertEquals(0, mgr.noOfCPSameCombinedTransportationNr(9860002L, 7, 9860121L));
    }
}
