/*
 * Checks that the contract manager traces a customer's product list line back to the contract it
 * was made from. Setup joins one of the customer's two lines to a contract product of a contract
 * linked to that customer. The test then reads the code, the description and the active contract
 * product for both lines, and expects nulls for the line that is not joined.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the contract a customer's product list line was made from (through its contract product,
 * CONTRACTPRODUCTPLPC): its code for the product list grid, its description, and the contract in
 * force for the line while the customer's link runs. A line not made from a contract has none.
 * Ids 9751000...
 */
public class ContractOfProductLineTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Opened after the server starts and before the manager bean is fetched; it stays open for
        // the whole class and is closed once in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DATEACTIVE) values (9751001, 9751001, 'Line customer', DATE '2020-01-01')");
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE) values (9751002, 'POL-CON', 'Line contract', "
                + "DATE '2020-01-01', DATE '2099-12-31')");
        // The customer link runs from a past start to a far end, so the contract counts as in
        // force for the line whenever the test runs.
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                + "values (9751003, 9751002, 9751001, DATE '2020-01-01', DATE '2099-12-31')");
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                + "values (9751004, 9751002, 9751005, 9751006, 9751007)");
        String line = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE) values (?, 9751001, ?, 9751006, 9751007, DATE '2020-01-01')";
        TestServer.update(line, 9751011, 9751005);
        TestServer.update(line, 9751012, 9751008);
        TestServer.update("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (9751004, 9751011)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void lineMadeFromAContractProductShowsItsContract() throws Exception {
        assertEquals("POL-CON", mgr.getContractCodeForPLPC(9751011L));
        assertEquals("Line contract", mgr.getContractDescriptionFromProductPLPC_ID(9751011L));
        // This lookup starts from contract product 9751004 itself rather than from the line, and
        // it reaches the same contract.
        assertEquals("Line contract", mgr.getContractDescriptionFromProductContractID(9751004L));
        ContractProduct active = mgr.getActiveContractForPLPC(9751011L);
        assertEquals(9751004L, active.getID());
        assertEquals("POL-CON", active.getContract().getCode());

        assertNull(mgr.getContractCodeForPLPC(9751012L));
        assertNull(mgr.getActiveContractForPLPC(9751012L));
    }
}
