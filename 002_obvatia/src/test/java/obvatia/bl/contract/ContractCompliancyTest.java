/*
 * Tests applying compliancy templates to contract 93090 and reading the resulting rules. The rows
 * are inserted once through a plain JDBC statement: three attributes, one compliancy for the
 * billing attribute at rule 0, template 93094 whose lines give billing rule 2 and pricing rule 1,
 * and template 93095 with no lines. Applying 93094 should update the existing compliancy, add one
 * for pricing and record the template on the contract. Lookups by internal name should then return
 * those rules, the attribute's no-value rule, or -1. Applying the empty template afterwards should
 * remove both compliancies and record 93095.
 */
package obvatia.bl.contract;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 compliancy rules: a compliancy template applied to a contract gives each of its attributes
 * the template's rule (updating the contract's compliancy or adding one), the contract records the
 * template, and the rule of an attribute is read by its name, falling back to the attribute's
 * no-value rule. Ids 93090...
 */
public class ContractCompliancyTest {

    /**
     * Shared by the class and set once in startServer.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The try-with-resources closes the statement and then the connection once all inserts
        // have run.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (93090, 'CON93090', 'Compliancy test', DATE '2026-01-01', DATE '2027-12-31', DATE '2099-12-31', 1, CURRENT_TIMESTAMP)");
            st.executeUpdate("insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, NOVALUERULE) "
                    + "values (93091, 10, 1, 'Con billing', 'conBilling', 0)");
            st.executeUpdate("insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, NOVALUERULE) "
                    + "values (93092, 10, 2, 'Con pricing', 'conPricing', 0)");
            // conLogistics is in group 11 with NOVALUERULE 1. It gets no compliancy and no
            // template line, so its rule can only come from that fallback.
            st.executeUpdate("insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, NOVALUERULE) "
                    + "values (93093, 11, 1, 'Con logistics', 'conLogistics', 1)");
            // The existing billing compliancy starts at rule 0, so reading 2 afterwards shows the
            // template updated this row rather than adding another.
            st.executeUpdate("insert into CONTRACTCOMPLIANCY (CONTRACTCOMPLIANCY_ID, CONTRACT_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE) values (93096, 93090, 93091, 0)");
            st.executeUpdate("insert into COMPLIANCYTEMPLATE (COMPLIANCYTEMPLATE_ID, CODE, DESCRIPTION) values (93094, 'CONT', 'Enforce billing')");
            // Billing gets rule 2 and pricing gets rule 1. Pricing has no compliancy yet, so this
            // line must add one.
            st.executeUpdate("insert into COMPLIANCYTEMPLATELINE (COMPLIANCYTEMPLATELINE_ID, COMPLIANCYTEMPLATE_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE) values (93097, 93094, 93091, 2)");
            st.executeUpdate("insert into COMPLIANCYTEMPLATELINE (COMPLIANCYTEMPLATELINE_ID, COMPLIANCYTEMPLATE_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE) values (93098, 93094, 93092, 1)");
            // A template with no lines, used both as the false case for
            // getNonContractSuggestedRulesForTemplate and for the second apply.
            st.executeUpdate("insert into COMPLIANCYTEMPLATE (COMPLIANCYTEMPLATE_ID, CODE, DESCRIPTION) values (93095, 'CONE', 'Empty template')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    @Test
    public void templateRulesAreAppliedToTheContract() throws Exception {
        // Changes the compliancies and records 93094 in CONTRACT.COMPLIANCYTEMPLATE_ID.
        mgr.applyCompliancyTemplateToContract(93090L, 93094L);

        assertEquals(93094L, number("select COMPLIANCYTEMPLATE_ID from CONTRACT where CONTRACT_ID = 93090"));
        assertEquals("the existing compliancy takes the template's rule", 2L,
                number("select COMPLIANCYRULE from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = 93096"));
        ArrayList<ContractCompliancy> all = mgr.getAllContractCompliancyForContract(93090L);
        // Two rows: the updated billing row plus the new pricing row. No row is added for
        // conLogistics, which has no template line.
        assertEquals("a template line without a compliancy adds one", 2, all.size());
        for (ContractCompliancy cc : all) {
            assertTrue(cc.getContractAttribute().getInternalName().startsWith("con"));
        }

        // Looked up by INTERNALNAME: conBilling yields 2 and conPricing yields 1, the values from
        // the template lines.
        assertEquals(2, mgr.getContractCompliancyForContractAttributeName(93090L, "conBilling"));
        assertEquals(1, mgr.getContractCompliancyForContractAttributeName(93090L, "conPricing"));
        // conLogistics has no compliancy, so its NOVALUERULE of 1 is returned.
        assertEquals("no compliancy: the attribute's no-value rule", 1, mgr.getContractCompliancyForContractAttributeName(93090L, "conLogistics"));
        // No attribute has this internal name, so the lookup returns -1.
        assertEquals("unknown attribute", -1, mgr.getContractCompliancyForContractAttributeName(93090L, "conNothing"));
        // True for 93094, which has two lines, and false for 93095, which has none.
        assertTrue(mgr.getNonContractSuggestedRulesForTemplate(93094L));
        assertTrue(!mgr.getNonContractSuggestedRulesForTemplate(93095L));

        // a template that changes and adds nothing drops the compliancies it does not hold
        mgr.applyCompliancyTemplateToContract(93090L, 93095L);
        // The empty template holds neither attribute, so both compliancies of the contract are
        // removed.
        assertEquals(0L, number("select count(*) from CONTRACTCOMPLIANCY where CONTRACT_ID = 93090"));
        assertEquals(93095L, number("select COMPLIANCYTEMPLATE_ID from CONTRACT where CONTRACT_ID = 93090"));
    }
}
