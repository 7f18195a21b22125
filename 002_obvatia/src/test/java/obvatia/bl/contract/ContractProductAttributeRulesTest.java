package obvatia.bl.contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOCompliancyProductAttributes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the compliancy rules a product line of a contract product must follow, through the contract
 * manager: per attribute group of the contract its attributes in sequence and the contract
 * product's own rule of the group (billing, logistics). Contract 9961001, ids 99610xx.
 */
public class ContractProductAttributeRulesTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (9961001, 'CAR-1', 'Attribute rules')");
        String attribute = "insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, NOVALUERULE) "
                + "values (?, ?, ?, ?, ?, 0)";
        // the billing group with two attributes (entered out of sequence) and the logistics group with one
        TestServer.update(attribute, 9961012L, 10, 2, "Changes per week", "rbChangesPerWeek");
        TestServer.update(attribute, 9961011L, 10, 1, "Billing method", "cmbBillingMethod");
        TestServer.update(attribute, 9961013L, 12, 1, "Order via web", "cbOrderViaWeb");
        // Links attributes 9961011 to 9961013 to contract 9961001.
        for (long id = 9961011L; id <= 9961013L; id++) {
            TestServer.update("insert into COMPLIANCYGROUPATTRIBUTES (CONTRACT_ID, CONTRACTATTRIBUTE_ID) values (9961001, ?)", id);
        }
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (9961002, 9961001, 9961003)");
        // Rule 2 is expected on group 10 and rule 1 on group 12.
        TestServer.update("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, PRODUCT_ID, COMPLIANCYRULE) values (9961002, 9961003, 2)");
        TestServer.update("insert into CONTRACTPRODUCTORDERDELIVERY (CONTRACTPRODUCT_ID, COMPLIANCYRULE) values (9961002, 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void eachGroupOfTheContractCarriesItsAttributesAndTheProductsRule() throws Exception {
        // The map is keyed by attribute group number: 10 and 12 for the groups inserted, 14 and 15
        // as well.
        HashMap<Integer, DTOCompliancyProductAttributes> rules = mgr.getComplianceRulesForContractAttribute(9961001L, 9961002L);
        DTOCompliancyProductAttributes billing = rules.get(10);
        // Sequence order: cmbBillingMethod (sequence 1) before rbChangesPerWeek (sequence 2).
        assertArrayEquals(new String[] { "cmbBillingMethod", "rbChangesPerWeek" }, billing.getCompliancyAttributes());
        assertEquals(2, billing.getCompliancyRule());
        DTOCompliancyProductAttributes logistics = rules.get(12);
        assertArrayEquals(new String[] { "cbOrderViaWeb" }, logistics.getCompliancyAttributes());
        assertEquals(1, logistics.getCompliancyRule());
        // no pricing or miscellaneous attributes on the contract
        assertFalse(rules.containsKey(11));
        assertFalse(rules.containsKey(13));
        // budget protection and image care always come, each for its own product line field
        assertEquals(1, rules.get(14).getCompliancyAttributes().length);
        assertEquals(1, rules.get(15).getCompliancyAttributes().length);
    }
}
