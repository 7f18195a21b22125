package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 bundle size of an article for a customer: without a custom bundle size on the customer's
 * product list it is the packing amount of the product in the asked size. Ids 9190000...
 */
public class BundleSizeTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void bundleSizeIsThePackingAmountOfTheAskedSize() throws Exception {
        // There is no customer product list row, so the packing amount of the size decides. The
        // sizes hold 10 and 25.
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, PACKINGAMOUNT) values (?, ?, ?)", 9190001L, 9190001L, 10);
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, PACKINGAMOUNT) values (?, ?, ?)", 9190001L, 9190002L, 25);

        // Only the size argument differs between the two calls, and it picks 25 or 10.
        assertEquals(25, mgr.getBundleSize(9190001L, 9190001L, 9190002L, 1L));
        assertEquals(10, mgr.getBundleSize(9190001L, 9190001L, 9190001L, 1L));
    }
}
