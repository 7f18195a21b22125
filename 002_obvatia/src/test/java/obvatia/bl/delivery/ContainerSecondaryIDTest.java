package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13 a container gets a second ID code (e.g. a chip besides its barcode): the code is stored, the
 * container is then found by it, the client reads either code back, and the change leaves a
 * container scan of transaction type 580. Container 9830101 (primary code 983010A). Ids 9830101...
 */
public class ContainerSecondaryIDTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DATEACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9830101, '983010A', 1, DATE '2026-01-01', 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void secondaryCodeIsAddedAndScanned() throws Exception {
        Container container = (Container) mgr.getContainer("983010A");
        // The secondary code is added inside one transaction. The lambda returns null only to fit
        // the callback.
        TestServer.inTransaction(() -> {
            mgr.addContainerSecondaryID(container, "983010CHIP");
            return null;
        });

        // The code is also set on the container object passed in.
        assertEquals("983010CHIP", container.getSecondaryID());
        assertEquals(9830101L, ((Container) mgr.getContainer("983010CHIP")).getID());
        // true returns the primary code, false the secondary code.
        assertEquals("983010A", mgr.getContainerPrimaryOrSecondaryID(9830101L, true));
        assertEquals("983010CHIP", mgr.getContainerPrimaryOrSecondaryID(9830101L, false));
        // Exactly one scan exists, so the two queries below each read that one row.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from CONTAINERSCAN where CONTAINER_ID = 9830101")).longValue());
        assertEquals(580L, ((Number) TestServer.query("select TRANSACTIONTYPE_ID from CONTAINERSCAN where CONTAINER_ID = 9830101")).longValue());
        // The scan keeps the primary code, not the new secondary code.
        assertEquals("983010A", TestServer.query("select PRIMARYID from CONTAINERSCAN where CONTAINER_ID = 9830101"));
    }
}
