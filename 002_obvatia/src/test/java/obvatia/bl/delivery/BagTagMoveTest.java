/*
 * Seeds the departments, four distribution points and four bag tags of two customers in one nested
 * server session, moves one customer's tags to a point of the other customer through the delivery
 * manager, then reads each tag's point back. The assertions expect only that customer's tags with
 * status 0 or 1 to move.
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
 * G12 move the bag tags of a customer to another distribution point: only the tags on the
 * customer's distribution points that are not sorted yet move; sorted tags and tags of other
 * customers stay. Customer 9930150 (department 9930151, points 9930152/9930153), target point
 * 9930162 of customer 9930160. Ids 9930150...
 */
public class BagTagMoveTest {

    /**
     * Shared by the test method; set once the nested session is open.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Closed again in endSession after all tests of the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (9930151, 9930150)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (9930161, 9930160)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (9930152, 9930151)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (9930153, 9930151)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (9930162, 9930161)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (9930163, 9930161)");
        // Each row is bag tag id, distribution point, status. 9930171 and 9930172 are on the
        // customer's points with status 0 and 1, 9930173 is on its point with status 2, and
        // 9930174 is on the other customer's point 9930163.
        Object[][] tags = { { 9930171, 9930152, 0 }, { 9930172, 9930153, 1 }, { 9930173, 9930152, 2 }, { 9930174, 9930163, 0 } };
        for (Object[] tag : tags) {
            // The primary id is "BT" plus the tag id, e.g. "BT9930171".
            TestServer.update("insert into BAGTAG (BAGTAG_ID, PRIMARYID, DISTRIBUTIONPOINT_ID, STATUS) values (?, ?, ?, ?)", tag[0], "BT" + tag[0],
                    tag[1], tag[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static long pointOf(long bagTagID) throws Exception {
        // The numeric column is cast through Number, so whatever numeric type the query returns
        // converts to long.
        return ((Number) TestServer.query("select DISTRIBUTIONPOINT_ID from BAGTAG where BAGTAG_ID = ?", bagTagID)).longValue();
    }

    @Test
    public void unsortedTagsOfTheCustomerMove() throws Exception {
        // The move runs inside a test transaction and returns the number of moved tags.
        int moved = TestServer.inTransaction(() -> mgr.moveBagTags(9930150L, 9930162L));

        // Two moved: 9930171 and 9930172; 9930173 (status 2) and 9930174 keep their points.
        assertEquals(2, moved);
        assertEquals(9930162L, pointOf(9930171L));
        assertEquals(9930162L, pointOf(9930172L));
        assertEquals(9930152L, pointOf(9930173L));
        assertEquals(9930163L, pointOf(9930174L));
    }
}
