package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: an exchange cart scanned in, checked against the delivery note it is scanned for and
 * disconnected, through the delivery manager as the exchange cart screens call it; ids 90900xx.
 */
public class ExchangeCartScanTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9090001, 9090001, 'AU10 cart scan')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9090002, 9090002, 'AU10 other customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9090001, 9090001, 1, 'AU10 dept')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                + "values (9090001, 9090001, 1, 'AU10 point 1')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                + "values (9090002, 9090001, 2, 'AU10 point 2')");
        // Container 9090001 becomes a cart at point 9090001, 9090002 stays without a cart, and
        // 9090003 carries the cart that is disconnected.
        for (long id = 9090001; id <= 9090003; id++) {
            TestServer.update("insert into CONTAINER (CONTAINER_ID, PRIMARYID, OWNERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9090001, 1, CURRENT_TIMESTAMP)", id, "AU10-C" + id);
        }
        TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DESCRIPTION) "
                + "values (9090001, 9090001, 9090001, 9090001, 'AU10 cart')");
        TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DESCRIPTION) "
                + "values (9090002, 9090003, 9090001, 9090001, 'AU10 cart to disconnect')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The scan is stored with its year, week and weekday, and the container gets the scan time as
     * its last in-scan date and the scanned distribution point as its last one.
     */
    @Test
    public void scanStoresTheScanAndMarksTheContainer() throws Exception {
        ContainerScan scan = new ContainerScan();
        scan.setContainer(new Container(9090001));
        scan.setPrimaryID("AU10-C9090001");
        // This point differs from the cart's own point 9090001, so LASTDISTRIBUTIONPOINT_ID must
        // come from the scan and not from the cart.
        scan.setDistributionPoint(new DistributionPoint(9090002));
        scan.setScanTimestamp(Timestamp.valueOf("2026-03-04 10:15:00"));
        // The scan writes both CONTAINERSCAN and CONTAINER, so it runs inside
        // TestServer.inTransaction before the rows are read back.
        TestServer.inTransaction(() -> {
            mgr.scanExchangeCart(scan);
            return null;
        });
        // 4 March 2026 is a Wednesday (day 4 counted from Sunday) in week 10
        assertEquals(1, TestServer.number("select count(*) from CONTAINERSCAN where CONTAINER_ID = 9090001 and SCANYEAR = 2026 "
                + "and DAYNO = 4 and SCANWEEK = 10 and DISTRIBUTIONPOINT_ID = 9090002"));
        // The stored timestamp must equal the scan time exactly, not be truncated to a date.
        assertEquals(Timestamp.valueOf("2026-03-04 10:15:00"),
                TestServer.query("select LASTINSCANDATE from CONTAINER where CONTAINER_ID = 9090001"));
        assertEquals(9090002, TestServer.number("select LASTDISTRIBUTIONPOINT_ID from CONTAINER where CONTAINER_ID = 9090001"));
    }

    /** The container scanned for a delivery note must be a cart of the note's customer and point. */
    @Test
    public void cartIsCheckedAgainstTheDeliveryNote() throws Exception {
        PackingNote note = new PackingNote();
        note.setCustomer(new Customer(9090001));
        note.setDistributionPoint(new DistributionPoint(9090001));
        assertEquals(ValidateExchangeCart.VALID, mgr.validateExchangeCartFromDeliveryNote(note, new Container(9090001)));
        // Container 9090002 has no cart at all, so the result is NO_EXCHANGE_CART before customer
        // or point are compared.
        assertEquals(ValidateExchangeCart.NO_EXCHANGE_CART, mgr.validateExchangeCartFromDeliveryNote(note, new Container(9090002)));
        note.setDistributionPoint(new DistributionPoint(9090002));
        assertEquals(ValidateExchangeCart.OTHER_DISTRIBUTION_POINT, mgr.validateExchangeCartFromDeliveryNote(note, new Container(9090001)));
        // Customer and point now both differ from the cart. OTHER_CUSTOMER is expected, so a
        // customer mismatch is reported before a point mismatch.
        note.setCustomer(new Customer(9090002));
        assertEquals(ValidateExchangeCart.OTHER_CUSTOMER, mgr.validateExchangeCartFromDeliveryNote(note, new Container(9090001)));
    }

    /** Disconnecting removes the cart: its container is free for a new cart. */
    @Test
    public void disconnectFreesTheContainer() throws Exception {
        TestServer.inTransaction(() -> {
            mgr.disconnectExchangeCart(9090002);
            return null;
        });
        // Here -1 is what TestServer.number gives when the cart row no longer exists.
        assertEquals(-1, TestServer.number("select EXCHANGECART_ID from EXCHANGECART where EXCHANGECART_ID = 9090002"));
        // With the cart gone, the container can take a new cart.
        assertFalse(mgr.alreadyExistsExchangeCartForContainer(9090003));
    }
}
