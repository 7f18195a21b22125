package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 EAN and NAN numbers the contract screens check before a save: a number is unique when no
 * other contract product of the contract (for a NAN: of the same product), no other product line
 * of the customer, no other weighing category of the customer has it; the row being edited does
 * not count. Ids 8600070...
 */
public class ContractEANNumberTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // contract 8600070: contract product 8600071 (product 8600073) with EAN 5700001 and NAN 42
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (8600071, 8600070, 8600073)");
        // The numbers sit in a separate row keyed by the same contract product id.
        TestServer.update("insert into CONTRACTPRODUCTMISCELLANEOUS (CONTRACTPRODUCT_ID, EANNUMBER, NANNUMBER) values (8600071, 5700001, 42)");
        // customer 8600075: product line 8600076 with EAN 5700002, weighing category line 8600077 with EAN 5700003
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, EANNUMBER) values (8600076, 8600075, 8600073, 5700002)");
        TestServer.update("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE) values (8600078, 'PRC-WC')");
        TestServer.update("insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, EANNUMBER) values (8600077, 8600075, 8600078, 5700003)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void numberIsUniqueUnlessAnotherRowOfTheScopeHasIt() throws Exception {
        // 8600072 is not the row holding 5700001, so the number is taken.
        assertFalse(mgr.isEANNumberUnique(8600070L, 8600072L, 5700001L));
        assertTrue("the contract product being edited", mgr.isEANNumberUnique(8600070L, 8600071L, 5700001L));
        assertTrue("another contract", mgr.isEANNumberUnique(8600079L, 8600072L, 5700001L));

        // The NAN is only checked against contract products of the same product, here 8600073.
        assertFalse(mgr.isNANNumberUnique(8600070L, 8600073L, 8600072L, 42L));
        assertTrue("another product", mgr.isNANNumberUnique(8600070L, 8600074L, 8600072L, 42L));
        // The edited contract product 8600071 does not count against its own NAN.
        assertTrue(mgr.isNANNumberUnique(8600070L, 8600073L, 8600071L, 42L));

        // Row id 0 matches no existing line, so this acts as a new line of customer 8600075.
        assertFalse(mgr.isEANPNumberUnique(8600075L, 0L, 5700002L));
        assertTrue(mgr.isEANPNumberUnique(8600075L, 8600076L, 5700002L));
        assertTrue("another customer", mgr.isEANPNumberUnique(8600079L, 0L, 5700002L));

        assertFalse(mgr.isEANWNumberUnique(8600075L, 0L, 5700003L));
        assertTrue(mgr.isEANWNumberUnique(8600075L, 8600077L, 5700003L));
        // The weighing category check ignores product lines, so 5700002 is free there.
        assertTrue("the number of a product line", mgr.isEANWNumberUnique(8600075L, 0L, 5700002L));
    }
}
