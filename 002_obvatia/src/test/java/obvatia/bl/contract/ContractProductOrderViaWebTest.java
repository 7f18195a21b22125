package obvatia.bl.contract;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: the order-via-web flag of a contract product's order and delivery settings is stored as the number the
 * readers of CONTRACTPRODUCTORDERDELIVERY.ORDERVIAWEB take (PDContractProduct: only 1 means true;
 * the logistics compliancy compares it with the product line's number), and read back from it. Ids 9240000...
 */
public class ContractProductOrderViaWebTest {

    private static final long CONTRACT_PRODUCT = 9240001L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9240002, 'OVW-P')");
        // The contract product is not released and runs from 2026-01-01.
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, STARTDATE, ENDDATE, RELEASED) "
                + "values (?, 9240000, 9240002, DATE '2026-01-01', DATE '2099-12-31', 'N')", CONTRACT_PRODUCT);
        // The settings row exists before the first save, holding only its key.
        TestServer.update("insert into CONTRACTPRODUCTORDERDELIVERY (CONTRACTPRODUCT_ID) values (?)", CONTRACT_PRODUCT);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void orderViaWebIsStoredAsOneAndReadBack() throws Exception {
        // Both saves go to the same row: true must store 1, false must store 0.
        assertTrue(save(true).isOrderViaWeb());
        assertEquals(1, number("select ORDERVIAWEB from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?", CONTRACT_PRODUCT));
        assertFalse(save(false).isOrderViaWeb());
        assertEquals(0, number("select ORDERVIAWEB from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?", CONTRACT_PRODUCT));
    }

    /** Saves the flag as the client does; answers the settings as read back. */
    private static ContractProductOrderDelivery save(boolean orderViaWeb) throws Exception {
        ContractProductOrderDelivery settings = new ContractProductOrderDelivery(CONTRACT_PRODUCT);
        settings.setOrderViaWeb(orderViaWeb);
        ArrayList<ContractProductOrderDelivery> list = new ArrayList<ContractProductOrderDelivery>();
        list.add(settings);
        // The list has one entry, so get(0) is the saved settings as read back.
        return mgr.genericSaveContractProduct(list, CONTRACT_PRODUCT).get(0);
    }
}
