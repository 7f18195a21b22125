/*
 * Exercises the contract manager's contracts tab for one seeded customer: loading its contract
 * links, storing a list that mixes an already stored link with a new one, filtering to running
 * links and changing one link's end date. Setup creates a contract type, two contracts and one
 * link to the second contract that has already ended. The test relies on that link being the
 * customer's only stored link when it starts.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contracts tab of a customer: new contract links are stored (links already stored are left
 * alone), the tab lists all or only the running links, and a link's end date is changed.
 * Ids 9760501...
 */
public class CustomerContractLinksTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The customer is its own master account, and the contract rows below fill type, dates,
        // user and timestamp.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9760501, 9760501, 'Contract tab customer', 1, 9760501)");
        TestServer.update("insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE) values (9760591, 'T976')");
        for (long id : new long[] { 9760511L, 9760521L }) {
            TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, STARTDATE, ENDDATE, TERMINATIONDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Contract tab test', 9760591, DATE '2020-01-01', DATE '2099-12-31', DATE '2099-12-31', 1, CURRENT_TIMESTAMP)", id, "CON" + id);
        }
        // The only stored link, to contract 9760521, has already ended, so it must drop out when
        // only running links are asked for.
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9760502, 9760521, 9760501, DATE '2020-01-01', DATE '2021-12-31', 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Collects the contract ids of the customer's links into a sorted set, so the assertions
     * compare ids whatever order the manager returns them in; the cast of the returned list needs
     * the suppressed unchecked warning.
     */
    @SuppressWarnings("unchecked")
    private static TreeSet<Long> contractsOnTab(boolean onlyActive) throws Exception {
        TreeSet<Long> contracts = new TreeSet<Long>();
        for (ContractCustomer cc : (ArrayList<ContractCustomer>) mgr.loadAllContractCustomers(9760501L, onlyActive)) {
            contracts.add(cc.getContractID());
        }
        return contracts;
    }

    @Test
    public void newLinkIsStoredListedAndEnded() throws Exception {
        // Before storing, the customer has only the seeded link, so the first element is that
        // link.
        ContractCustomer stored = (ContractCustomer) ((ArrayList<?>) mgr.loadAllContractCustomers(9760501L, false)).get(0);
        assertEquals(9760521L, stored.getContractID());

        ContractCustomer added = new ContractCustomer();
        added.setContractID(9760511L);
        added.setCustomerID(9760501L);
        added.setStartDateCustomerContract(Date.valueOf("2026-01-01"));
        added.setEndDateCustomerContract(Date.valueOf("2099-12-31"));
        added.setPurchaseOrderNumber("PO-TAB");
        // Passing the stored link back together with the new one checks that storing leaves stored
        // links alone: the count below stays at two rather than three.
        mgr.storeAllContractCustomer(9760501L, new ArrayList<Object>(Arrays.asList(stored, added)));

        assertEquals(2L, ((Number) TestServer.query("select count(*) from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = 9760501")).longValue());
        long newID = ((Number) TestServer.query("select CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER where CUSTOMER_LINK_ID = 9760501 and CONTRACT_ID = 9760511")).longValue();
        // Storing sets the new link's id to the id it was saved under, which is read back here by
        // contract.
        assertEquals(added.getID(), newID);
        assertEquals("PO-TAB", TestServer.query("select PURCHASEORDERNUMBER from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?", newID));

        assertEquals(new TreeSet<Long>(Arrays.asList(9760511L, 9760521L)), contractsOnTab(false));
        // With only running links, the ended seeded link drops out and only the new one remains.
        assertEquals(new TreeSet<Long>(Arrays.asList(9760511L)), contractsOnTab(true));

        added.setEndDateCustomerContract(Date.valueOf("2026-06-30"));
        mgr.updateEndDateOnCustContract(added);
        assertEquals(Date.valueOf("2026-06-30"), TestServer.query("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?", newID));
        // Only the changed link's end date moves; the seeded link keeps its own.
        assertEquals(Date.valueOf("2021-12-31"), TestServer.query("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 9760502"));
    }
}
