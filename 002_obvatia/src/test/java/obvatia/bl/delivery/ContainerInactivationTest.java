/*
 * Starts the test server and a nested server session once, inserts one container row, and then
 * drives the delivery manager bean through an update and an inactivation of that container. After
 * each step it checks both the stored column and the scan row that step writes. The test method
 * relies on setup having inserted the container, and the scan counter filters on its id, type and
 * primary code.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 container maintenance through the delivery manager: a changed container is stored and the
 * change is recorded as a container scan (transaction type 580), an inactivated one as a scan of
 * type 560, each with the container's ID code. Ids 973013x.
 */
public class ContainerInactivationTest {

    /**
     * Id of the container inserted in setup; both the manager calls and the scan counts key on it.
     */
    private static final long CONTAINER = 9730131;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CONTAINER (CONTAINER_ID, PRIMARYID, TIMESTAMP) values (?, 'CI9730131', CURRENT_TIMESTAMP)", CONTAINER);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Counts this container's scans of one transaction type; a scan counts only if it carries the
     * primary code inserted in setup. Casting to Number avoids depending on the JDBC type that
     * count(*) comes back as.
     */
    private static long scans(long transactionType) throws Exception {
        return ((Number) TestServer.query("select count(*) from CONTAINERSCAN where CONTAINER_ID = ? and TRANSACTIONTYPE_ID = ? and PRIMARYID = 'CI9730131'",
                CONTAINER, transactionType)).longValue();
    }

    @Test
    public void changedAndInactivatedContainerIsStoredWithItsScans() throws Exception {
        Container container = mgr.getContainer(CONTAINER);
        container.setSecondaryID("CI-SECOND");
        mgr.updateContainer(container);
        assertEquals("CI-SECOND", TestServer.query("select SECONDARYID from CONTAINER where CONTAINER_ID = ?", CONTAINER));
        assertEquals(1, scans(580));

        // The container is read again rather than reused, so the inactivation works on the state
        // the update left stored.
        container = mgr.getContainer(CONTAINER);
        container.setDateInactive(Date.valueOf("2026-05-20"));
        mgr.inactivateContainer(container);
        assertEquals(Date.valueOf("2026-05-20"), TestServer.query("select DATEINACTIVE from CONTAINER where CONTAINER_ID = ?", CONTAINER));
        assertEquals(1, scans(560));
    }
}
