/*
 * Tests compliancy changes on contract 8600120 using rows the class inserts once. These rows are
 * two attributes of group 86, with the second already chosen, and three contract products whose
 * rules start at 0 in the miscellaneous and billing tables. The third product belongs to another
 * contract. One test saves an addition and a removal of group attributes, then reloads group 86.
 * The other sets rules for all products of the contract and checks that only its two products
 * change. It also checks that a table argument that is not exactly a contract product table name
 * is refused and writes nothing.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 compliancy of a contract: the attributes chosen for a compliancy group are added and
 * removed, and a compliancy rule (or the pricing rule) is given to every product of the contract,
 * only in a contract product table. Ids 8600120...
 */
public class ContractCompliancyRulesTest {

    /**
     * Shared by the class and set once in startServer.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // contract 8600120: attributes 8600121 and 8600122 of group 86, the second one chosen already
        TestServer.update("insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME) values (8600121, 86, 1, 'prcLength', 'PRC_LENGTH')");
        TestServer.update("insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME) values (8600122, 86, 2, 'prcColour', 'PRC_COLOUR')");
        TestServer.update("insert into COMPLIANCYGROUPATTRIBUTES (CONTRACT_ID, CONTRACTATTRIBUTE_ID) values (8600120, 8600122)");
        // products 8600123 and 8600124 of the contract, 8600125 of another contract
        for (long cp = 8600123; cp <= 8600125; cp++) {
            TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (?, ?, 8600126)", cp, cp == 8600125 ? 8600127 : 8600120);
            TestServer.update("insert into CONTRACTPRODUCTMISCELLANEOUS (CONTRACTPRODUCT_ID, COMPLIANCYRULE) values (?, 0)", cp);
            TestServer.update("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, COMPLIANCYRULEPRICING) values (?, 0)", cp);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds a chosen-attribute line of contract 8600120 carrying a flag. The test expects 'I' to
     * add the line and 'D' to remove it.
     */
    private static CompliancyGroupAttributes attribute(long id, char flag) {
        CompliancyGroupAttributes attribute = new CompliancyGroupAttributes(id);
        attribute.setContract(new Contract(8600120L));
        attribute.setDbFlag(flag);
        return attribute;
    }

    /**
     * Reads one numeric rule column for a contract product. The value goes through Number, so the
     * check does not depend on which numeric type the driver returns.
     */
    private static long rule(String sql, long contractProductID) throws Exception {
        return ((Number) TestServer.query(sql, contractProductID)).longValue();
    }

    @Test
    public void groupAttributesAreAddedAndRemoved() throws Exception {
        ArrayList<CompliancyGroupAttributes> lines = new ArrayList<CompliancyGroupAttributes>();
        lines.add(attribute(8600121L, 'I'));
        lines.add(attribute(8600122L, 'D'));
        // Afterwards 8600121 should be chosen and 8600122, chosen in the setup, should be gone.
        mgr.saveAllCompliancyContractAttributes(lines, 8600120L);
        // Returns the attributes of group 86 chosen for the contract, each carrying the
        // FACTORYNAME of its CONTRACTATTRIBUTE row.
        ArrayList<CompliancyGroupAttributes> chosen = mgr.loadAllForAttributeGroup(8600120L, 86);
        assertEquals(1, chosen.size());
        assertEquals(8600121L, chosen.get(0).getID());
        assertEquals("prcLength", chosen.get(0).getFactoryName());
    }

    @Test
    public void ruleIsGivenToEveryProductOfTheContract() throws Exception {
        // The miscellaneous rule needs its table named. The pricing rule is given without a table
        // and is read back from CONTRACTPRODUCTBILLING.
        mgr.updateCompliancyRuleForAllContractProducts(8600120L, 2, "CONTRACTPRODUCTMISCELLANEOUS");
        mgr.updateCompliancyRulePricingForAllContractProducts(8600120L, 3);
        for (long cp = 8600123; cp <= 8600125; cp++) {
            // 8600125 belongs to contract 8600127, so both of its rules must stay 0.
            boolean ofContract = cp != 8600125;
            assertEquals(ofContract ? 2L : 0L, rule("select COMPLIANCYRULE from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?", cp));
            assertEquals(ofContract ? 3L : 0L, rule("select COMPLIANCYRULEPRICING from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?", cp));
        }
        try {
            // The table argument carries a second statement after the table name. The call is
            // expected to throw ServerArchipelException before anything runs.
            mgr.updateCompliancyRuleForAllContractProducts(8600120L, 1, "CONTRACTPRODUCTMISCELLANEOUS; delete from CONTRACTPRODUCT");
            fail("not the name of a contract product table");
        } catch (ServerArchipelException expected) {
            // Product 8600123 still holds rule 2 from the call above, not the 1 passed here, so
            // the refused call wrote nothing.
            assertEquals(2L, rule("select COMPLIANCYRULE from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?", 8600123L));
        }
    }
}
