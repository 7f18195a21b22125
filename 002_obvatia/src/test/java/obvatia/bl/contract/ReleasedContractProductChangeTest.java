/*
 * Saves billing components through genericSaveContractProduct for two contract products that
 * differ only in the RELEASED flag: 9850051 is 'Y' and 9850055 is 'N'. For the released product, a
 * valid change is stored and read back into the returned object. A change with billing method 2
 * and no minimum turnaround is refused, and the stored value stays as it was. The unreleased
 * product accepts the same change. Setup inserts, with TestServer.update and bound parameters, the
 * shared size, finishing method, group and product rows, then the same four component rows for
 * each contract product. Both start with billing method 2, turnaround 4 and a residual value
 * scheme.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 changing the components of a contract product that is already released: the change is
 * stored and read back, but a change that would leave the product unfit for release (here a
 * billing method with a minimum turnaround and none given) is refused and nothing of it stays.
 * A product not yet released takes any change. Ids 9850050...
 */
public class ReleasedContractProductChangeTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9850053, 'RCP')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9850054, 'RCPFM')");
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (9850057, 'RCP-PG')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (9850052, 'RCP-P', 9850057)");
        // One parameterized statement serves both products, with only the id and the RELEASED
        // value bound.
        String product = "insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, RELEASED) "
                + "values (?, 9850050, 9850052, 9850053, 9850054, DATE '2026-01-01', DATE '2099-12-31', ?)";
        TestServer.update(product, 9850051, "Y");
        TestServer.update(product, 9850055, "N");
        // Both products get identical component rows, so the released flag is the only thing that
        // differs between them.
        for (long id : new long[] { 9850051L, 9850055L }) {
            TestServer.update("insert into CONTRACTPRODUCTORDERDELIVERY (CONTRACTPRODUCT_ID) values (?)", id);
            TestServer.update("insert into CONTRACTPRODUCTMISCELLANEOUS (CONTRACTPRODUCT_ID) values (?)", id);
            TestServer.update("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, PRODUCT_ID, BILLINGMETHOD, MINIMUMTURNAROUND) values (?, 9850052, 2, 4)", id);
            TestServer.update("insert into CONTRACTPRODUCTADDBILLING (CONTRACTPRODUCT_ID, RESIDUALVALUESCHEME_ID) values (?, 9850056)", id);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Wraps one billing component, method 2 with the given turnaround, in a list, because
     * genericSaveContractProduct takes and returns a list.
     */
    private static ArrayList<ContractProductBilling> billing(long contractProductID, int minimumTurnAround) {
        ContractProductBilling billing = new ContractProductBilling(contractProductID);
        billing.setProduct(new Product(9850052L));
        billing.setBillingMethod(2);
        billing.setMinimumTurnAround(minimumTurnAround);
        ArrayList<ContractProductBilling> list = new ArrayList<ContractProductBilling>();
        list.add(billing);
        return list;
    }

    /**
     * Reads the stored turnaround straight from the table, so the checks do not depend on the
     * manager's own loading.
     */
    private static int turnAround(long contractProductID) throws Exception {
        return ((Number) TestServer.query("select MINIMUMTURNAROUND from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?", contractProductID)).intValue();
    }

    @Test
    public void releasedProductKeepsOnlyChangesFitForRelease() throws Exception {
        // The turnaround goes from 4 to 6 on the released product, which stays fit for release, so
        // the save is kept.
        ArrayList<ContractProductBilling> saved = mgr.genericSaveContractProduct(billing(9850051L, 6), 9850051L);
        assertEquals(6, turnAround(9850051L));
        // the stored row is read back into the object returned
        assertTrue(saved.get(0).getTimestamp() != null);
        assertEquals(6, saved.get(0).getMinimumTurnAround());

        try {
            // A turnaround of 0 with billing method 2 breaks the rule the release check applies,
            // so the released product refuses it.
            mgr.genericSaveContractProduct(billing(9850051L, 0), 9850051L);
            fail("a released product without a minimum turnaround must be refused");
        } catch (ContractProductValidationException expected) {
            assertEquals("The minimum turnaround must be set for this billing method.", expected.getMessage());
        }
        // The table still holds 6, which shows nothing of the refused save was written.
        assertEquals("the refused change is not kept", 6, turnAround(9850051L));

        // a product not yet released is not checked
        mgr.genericSaveContractProduct(billing(9850055L, 0), 9850055L);
        // On the unreleased product the same turnaround of 0 is stored without a check.
        assertEquals(0, turnAround(9850055L));
    }
}
