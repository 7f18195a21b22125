package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 which contract adjustment values the route check-in may change (pricing, delivery,
 * insurance): a value is locked when the contract product's compliancy rule for it is 2 (found
 * from the contract product, the customer's product line or a consumption point's line), and the
 * budget protection settings of the contract product. Ids 9860800...
 */
public class ContractProductCheckInRulesTest {

    /**
     * Shared by both tests; set in startServer once the session is open.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Manager calls need this nested session; endSession ends it after the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // contract product 9860801: pricing and insurance locked (rule 2), delivery free (rule 1)
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (9860801, 9860800, 9860851, 9860852, 9860853)");
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (9860802, 9860800, 9860854)");
        // Pricing rule 2 locks pricing, so the first entry for 9860801 is false.
        TestServer.update("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, COMPLIANCYRULEPRICING) values (9860801, 2)");
        TestServer.update("insert into CONTRACTPRODUCTORDERDELIVERY (CONTRACTPRODUCT_ID, COMPLIANCYRULE) values (9860801, 1)");
        // Rule 2 here and on the image care row goes with a false third entry. GARMENTLOSS 'Y',
        // GARMENTMAINTENANCE 'N' and buyout percentage 5 are what the budget protection test
        // reads.
        TestServer.update("insert into CONTRACTPRODUCTBGPROTECTION (CONTRACTPRODUCT_ID, COMPLIANCYRULE, GARMENTLOSS, GARMENTMAINTENANCE, MBYOPPERCENTAGE) values (9860801, 2, 'Y', 'N', 5)");
        TestServer.update("insert into CONTRACTPRODUCTIMAGECARE (CONTRACTPRODUCT_ID, COMPLIANCYRULE) values (9860801, 2)");
        // the customer's line 9860811 comes from contract product 9860801; line 9860812 from no contract
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9860821, 9860821, 'Check-in customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9860821, 9860821, 1, 'Ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9860831, 9860821, 1, 'Point', 'Y')");
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (9860811, 9860821, 9860851, 9860852, 9860853)");
        // Product 9860855 has no CONTRACTPRODUCTPLPC row, so no contract product is found for this
        // line.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (9860812, 9860821, 9860855, 9860852, 9860853)");
        TestServer.update("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (9860801, 9860811)");
        // This point line has no id link to 9860811, only the same product, size and finishing
        // method, yet the test expects the same answer as for 9860801.
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                + "values (9860841, 9860831, 9860851, 9860852, 9860853)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void lockedValuesComeFromTheContractProductRules() throws Exception {
        // Pricing false (rule 2), delivery true (rule 1), insurance false.
        assertEquals(Arrays.asList(false, true, false), mgr.getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(9860801L));
        // without rules everything may be changed
        assertEquals(Arrays.asList(true, true, true), mgr.getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(9860802L));
        assertEquals(Arrays.asList(false, true, false), mgr.getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(9860811L));
        // A product line with no contract product gives an empty list, not a list of three.
        assertEquals(Collections.emptyList(), mgr.getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(9860812L));
        assertEquals(Arrays.asList(false, true, false), mgr.getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(9860841L));
    }

    @Test
    public void budgetProtectionSettingsOfTheContractProduct() throws Exception {
        assertTrue(mgr.getGarmentLossForContractProduct(9860801L));
        assertFalse(mgr.getGarmentMaintenanceForContractProduct(9860801L));
        assertTrue("a buyout percentage above 0 charges the buyout", mgr.getMBYOForContractProduct(9860801L));
        // 9860802 has no budget protection row, so each flag reads false.
        assertFalse(mgr.getGarmentLossForContractProduct(9860802L));
        assertFalse(mgr.getMBYOForContractProduct(9860802L));
    }
}
