/*
 * Tests getQtyControl for customer 9860501 before and after
 * storeContractComponentsForQuantityControl switches wearer control on. Setup makes sure a '*'
 * size exists, then adds a contract whose contract customer and component rows both have control
 * off. It adds four contract products with quantity control 0, 0 on the '*' size, 1 and 2.
 * controlled asks about size 9860541 and finishing method 9860551, so the second product can match
 * only through '*'. The first checks need the flags still off, so they must run before the store.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 quantity control of a contract changed over its stored component, and the issue check that
 * follows it: a contract product with quantity control 0 follows the contract customer's flag, 1
 * is never controlled, 2 always; a product without its exact size falls back to the '*' size.
 * Ids 9860500...
 */
public class ContractQuantityControlChangeTest {

    /**
     * The last argument of getQtyControl picks the wearer flag or the consumption point flag.
     */
    private static final int WEARER = 0;
    private static final int CONSUMPTION_POINT = 1;
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Inserts a '*' size only when none exists, through an insert-select from DUAL guarded by
        // not exists.
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 9860509, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        // min picks one id even when several '*' rows exist, and it is used as the second
        // product's size.
        long star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMERNUMBER, NAME) values (9860501, 9860501, 'QC change')");
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE) values (9860510, 'QC-CH', 'Quantity control change', ?, ?)",
                Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"));
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, WEARERQTYCONTROL, CPLQTYCONTROL) "
                + "values (9860511, 9860510, 9860501, ?, ?, 'N', 'N')", Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"));
        TestServer.update("insert into CONTRACTCOMPONENTQTYCTRL (CONTRACT_ID, WEARERQTYCONTROL, CPLQTYCONTROL, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9860510, 'N', 'N', 1, CURRENT_TIMESTAMP)");
        // product, size, quantity control of the contract product; finishing method 9860551
        Object[][] products = {{9860521L, 9860531L, 9860541L, 0}, {9860522L, 9860532L, star, 0}, {9860523L, 9860533L, 9860541L, 1}, {9860524L, 9860534L, 9860541L, 2}};
        for (Object[] p : products) {
            TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, 9860510, ?, ?, 9860551)",
                    p[0], p[1], p[2]);
            // QUANTITYCONTROL 0 follows the contract customer's flag, 1 is never controlled and 2
            // always is.
            TestServer.update("insert into CONTRACTPRODUCTORDERDELIVERY (CONTRACTPRODUCT_ID, QUANTITYCONTROL) values (?, ?)", p[0], p[3]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The customer, size and finishing method are fixed; productID is a product id, not a contract
     * product id.
     */
    private static boolean controlled(long productID, int kind) throws Exception {
        return mgr.getQtyControl(9860501L, productID, 9860541L, 9860551L, kind);
    }

    @Test
    public void storedCustomerFlagDecidesTheProductsThatFollowIt() throws Exception {
        // Both flags are off, so the products with control 0 are not controlled yet.
        assertFalse(controlled(9860531L, WEARER));
        assertFalse(controlled(9860532L, WEARER));
        assertFalse(controlled(9860533L, WEARER));
        assertTrue("quantity control 2 is always on", controlled(9860534L, WEARER));

        // The component and the contract customer are both switched on, and the store writes each
        // to its own table.
        ContractComponentQtyCtrl component = mgr.getContractComponentQtyControl(9860510L);
        component.setWearerQtyControl(true);
        List<DTOContractCustomerForQuantityControl> customers = mgr.getContractCustomersForQuantityControl(9860510L);
        assertEquals(1, customers.size());
        customers.get(0).setWearerQtyControl(true);
        mgr.storeContractComponentsForQuantityControl(component, customers);
        assertEquals("Y", TestServer.query("select WEARERQTYCONTROL from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = 9860510"));
        // The contract customer's own flag is written too.
        assertEquals("Y", TestServer.query("select WEARERQTYCONTROL from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 9860511"));

        // With the customer flag now 'Y', control 0 follows it and turns on.
        assertTrue(controlled(9860531L, WEARER));
        assertTrue("the '*' size of the product counts for every size", controlled(9860532L, WEARER));
        assertFalse("quantity control 1 is never on", controlled(9860533L, WEARER));
        // the consumption point flag stayed off
        assertFalse(controlled(9860531L, CONSUMPTION_POINT));
    }
}
