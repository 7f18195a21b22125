/*
 * Inserts three contract emblem templates: two for contract 9950401 with rules 1 and 3, and one
 * for contract 9950402 with rule 1. It then calls the manager's rule update twice for the first
 * contract. After each call it reads the template rules and the CONTRACTCOMPLIANCY rows straight
 * from the database.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contract screen: the compliancy rule chosen for the emblem templates goes to every emblem
 * template of that contract and to the contract's own compliancy for the attribute, which is
 * created the first time and changed afterwards. Ids 9950400...
 */
public class EmblemTemplateCompliancyRuleTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        template(9950411, 9950401, 1);
        template(9950412, 9950401, 3);
        template(9950413, 9950402, 1);
    }

    /**
     * The code is built from the id as "E" plus the id, so each template gets a distinct code.
     */
    private static void template(long id, long contractId, int rule) throws Exception {
        TestServer.update("insert into CONTRACTEMBTEMP (CONTRACTEMBTEMP_ID, CONTRACT_ID, CODE, DESCRIPTION, COMPLIANCYRULE) values (?, ?, ?, 'Logo', ?)",
                id, contractId, "E" + id, rule);
    }

    /**
     * The query gives a Number, and callers take its intValue.
     */
    private static Number rule(long templateId) throws Exception {
        return (Number) TestServer.query("select COMPLIANCYRULE from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = ?", templateId);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void ruleGoesToTheContractsTemplatesAndItsCompliancy() throws Exception {
        // Both templates of contract 9950401 move to rule 2, from 1 and from 3 respectively.
        mgr.updateCompliancyRuleForEmblemTemplates(9950401L, 2);
        assertEquals(2, rule(9950411).intValue());
        assertEquals(2, rule(9950412).intValue());
        assertEquals("another contract's template keeps its rule", 1, rule(9950413).intValue());
        // The first update creates exactly one compliancy row for the contract, holding the new
        // rule.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from CONTRACTCOMPLIANCY where CONTRACT_ID = 9950401")).longValue());
        assertEquals(2, ((Number) TestServer.query("select COMPLIANCYRULE from CONTRACTCOMPLIANCY where CONTRACT_ID = 9950401")).intValue());

        // a second choice changes the contract's compliancy instead of adding one
        mgr.updateCompliancyRuleForEmblemTemplates(9950401L, 1);
        // The second call sets the rule to 1 on the templates and on the existing compliancy row,
        // and the row count stays at one.
        assertEquals(1, rule(9950412).intValue());
        assertEquals(1L, ((Number) TestServer.query("select count(*) from CONTRACTCOMPLIANCY where CONTRACT_ID = 9950401")).longValue());
        assertEquals(1, ((Number) TestServer.query("select COMPLIANCYRULE from CONTRACTCOMPLIANCY where CONTRACT_ID = 9950401")).intValue());
        // The other contract gets no compliancy row because no update named it.
        assertEquals(0L, ((Number) TestServer.query("select count(*) from CONTRACTCOMPLIANCY where CONTRACT_ID = 9950402")).longValue());
    }
}
