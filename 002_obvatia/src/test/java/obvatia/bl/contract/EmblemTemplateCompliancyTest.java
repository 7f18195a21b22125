/*
 * Sets up contract 9761101 and links customer 9761102 to it through a CONTRACTCUSTOMER row. It
 * then creates a contract emblem template with two lines through genericCreate and runs the
 * manager's compliancy update for that customer and contract twice. After the first run it checks
 * the customer's EMBLEMTEMPLATE row, its copied lines and the row linking it to the contract
 * template. After the second run it checks that the customer still has one template and one link.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 emblem template group brought in line with the contract for a customer of it: the customer
 * gets an emblem template made from each contract template (with its lines), linked to the
 * contract template; a template the customer has already is not made twice. Ids 9761101...
 */
public class EmblemTemplateCompliancyTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        ContractBrandTest.inBusinessUnit();
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE) values (9761101, 'CON9761101', 'Emblem compliancy', DATE '2026-01-01', DATE '2099-12-31')");
        // The customer is its own master account and defaults to business unit 1.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9761102, 9761102, 'Emblem customer', 1, 9761102)");
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (9761103, 9761101, 9761102, DATE '2026-01-01', DATE '2099-12-31')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Each line carries flag 'I', so it is created together with its template.
     */
    private static ContractEmbTempLine line(String description, int qty) {
        ContractEmbTempLine line = new ContractEmbTempLine();
        line.setDescription(description);
        line.setQtyPerGarment(qty);
        line.setDbFlag('I');
        return line;
    }

    /**
     * Returns the single value of the query as a long; it also reads QTYPERGARMENT below, not only
     * counts.
     */
    private static long count(String sql, Object... params) throws Exception {
        return ((Number) TestServer.query(sql, params)).longValue();
    }

    @Test
    public void customerGetsALinkedCopyOfTheContractTemplate() throws Exception {
        ContractEmbTemp template = new ContractEmbTemp();
        template.setContractID(9761101L);
        template.setCode("ET976");
        template.setDescription("Kitchen logo");
        template.setActive(true);
        template.setEmbroidery(true);
        template.setCompliancyRule(999);
        template.setAllEmblems(new ArrayList<ContractEmbTempLine>(Arrays.asList(line("Logo left", 2), line("Name right", 1))));
        // genericCreate returns the new template's id, which is later used to find its link and
        // its lines.
        long templateID = mgr.genericCreate(template);

        mgr.updateEmblemTemplateGroupForCompliancy(9761102L, 9761101L);
        // The customer's copy is found by customer id and the contract template's code 'ET976',
        // and its id is passed as a parameter to the following queries.
        Object customerTemplate = TestServer.query("select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE where CUSTOMER_ID = 9761102 and CODE = 'ET976'");
        assertEquals("Kitchen logo", TestServer.query("select DESCRIPTION from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?", customerTemplate));
        // The embroidery setting true is stored as "Y".
        assertEquals("Y", TestServer.query("select EMBROIDERY from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?", customerTemplate));
        assertEquals(2L, count("select count(*) from EMBLEMTEMPLATELINE where EMBLEMTEMPLATE_ID = ?", customerTemplate));
        // The 'Logo left' line keeps its quantity of 2 per garment in the copy.
        assertEquals(2L, count("select QTYPERGARMENT from EMBLEMTEMPLATELINE where EMBLEMTEMPLATE_ID = ? and DESCRIPTION = 'Logo left'", customerTemplate));
        assertEquals(1L, count("select count(*) from CONTRACTEMBTEMPCUST where CONTRACTEMBTEMP_ID = ? and EMBLEMTEMPLATE_ID = ?", templateID, customerTemplate));
        // the contract template keeps its own lines
        assertEquals(2L, count("select count(*) from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMP_ID = ?", templateID));

        // run again: nothing is made twice
        mgr.updateEmblemTemplateGroupForCompliancy(9761102L, 9761101L);
        // The second run adds no template and no link, so both counts stay at one.
        assertEquals(1L, count("select count(*) from EMBLEMTEMPLATE where CUSTOMER_ID = 9761102"));
        assertEquals(1L, count("select count(*) from CONTRACTEMBTEMPCUST where CONTRACTEMBTEMP_ID = ?", templateID));
    }
}
