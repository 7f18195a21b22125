package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.delivery.IPDContainerScan;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 containers of a customer counted per business unit, as the delivery manager passes it
 * (business unit, customer): a container counts where its last scan was made. Customer 9660201;
 * container 9660211 last scanned at unit 1, 9660212 scanned at unit 1 and then at unit 9660299.
 * Ids 9660200...9660299.
 */
public class ScannedContainersOfCustomerTest {

    /**
     * One id serves as the customer, its department and its point.
     */
    private static final long C = 9660201;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The manager calls run in a nested session on the server session, which is ended after
        // the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Container customer')", C, C);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", C, C);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Ward point', 'Y')", C, C);
        // scan id, container, business unit, next scan
        Object[][] scans = { { 9660221, 9660211, 1, null }, { 9660222, 9660212, 1, 9660223 }, { 9660223, 9660212, 9660299, null } };
        // Scan 9660222 names 9660223 as its next scan, so 9660212's last scan is at unit 9660299.
        // 9660211 has a single scan, at unit 1.
        for (Object[] s : scans) {
            TestServer.update("insert into CONTAINERSCAN (CONTAINERSCAN_ID, CONTAINER_ID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, NEXTCONTAINERSCAN_ID, "
                    + "SCANTIMESTAMP) values (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", s[0], s[1], s[2], C, s[3]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void containersCountAtTheUnitOfTheirLastScan() throws Exception {
        assertEquals(1, mgr.getNrOfScannedContainersByCustomer(1, C));
        assertEquals(1, mgr.getNrOfScannedContainersByCustomer(9660299, C));
        // Unit 0 counts the containers at every unit: 1 + 1 = 2.
        assertEquals(2, mgr.getNrOfScannedContainersByCustomer(0, C));
    }

    /** A scan slotted in before the later scan of container 9660212 becomes that scan's previous stay. */
    @Test
    public void theLaterScanTakesTheStayOfAScanSlottedInBefore() throws Exception {
        // The data access call runs in a transaction of its own. The check below reads only row
        // 9660223.
        TestServer.inTransaction(() -> {
            Main.getBean(IPDContainerScan.class).updateNextContainerScan(9660223, 21);
            return null;
        });
        assertEquals(21, TestServer.number("select PREVSTAY_ID from CONTAINERSCAN where CONTAINERSCAN_ID = 9660223"));
    }
}
