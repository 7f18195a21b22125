package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the customers that can be added to a primary contract: customers using contracts, of a
 * business unit of the user's group, that are not in another running primary contract nor in a
 * running secondary contract of another primary one; a customer already in the contract or in one
 * of its secondary contracts stays available. A contract that is neither primary nor secondary
 * gives no list. Ids 9070500...
 */
public class CustomersForPrimaryContractTest {

    /**
     * Category 3, as is 9070502. The contracts of category 1 are their secondaries, and 9070505 is
     * category 2.
     */
    private static final long PRIMARY = 9070501L;

    private static IContractMgr mgr;
    /**
     * The server session's own group, kept so endSession can put it back for the other tests that
     * share the session.
     */
    private static UserGroup serverGroup;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // the list is for the user's group (group 1 has business unit 1), as for a logged-in user
        serverGroup = AppServer.getInstance().getServerSession().getSysUserProfile().getUserGroup();
        // Group 1 has business unit 1, the DEFAULTBUSINESSUNIT_ID of every customer made below.
        AppServer.getInstance().getServerSession().getSysUserProfile().setUserGroup(new UserGroup(1L));
        String contract = "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, CATEGORY) values (?, ?, 'Primary or secondary', ?)";
        TestServer.update(contract, PRIMARY, "CPC-P1", 3);
        TestServer.update(contract, 9070502, "CPC-P2", 3);
        TestServer.update(contract, 9070503, "CPC-S2", 1);
        TestServer.update(contract, 9070504, "CPC-S1", 1);
        TestServer.update(contract, 9070505, "CPC-O", 2);
        String link = "insert into CONTRACTPRIMARYTOSECLINK (SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID) values (?, ?)";
        TestServer.update(link, 9070503, 9070502);
        TestServer.update(link, 9070504, PRIMARY);
        // A free, B in the other primary, C in a secondary of the other primary, D in a secondary
        // of this primary, E in this primary, F not using contracts, G left the other primary
        customer(9070511, null, 1);
        customer(9070512, 9070502L, 1);
        customer(9070513, 9070503L, 1);
        customer(9070514, 9070504L, 1);
        customer(9070515, PRIMARY, 1);
        customer(9070516, null, 0);
        customer(9070517, 9070502L, 1);
        // 9070527 is G's link (customer id + 10). Ending it in 2021 takes G out of the other
        // primary, so G is available again.
        TestServer.update("update CONTRACTCUSTOMER set ENDDATE = DATE '2021-12-31' where CONTRACTCUSTOMER_ID = 9070527");
    }

    private static void customer(long id, Long contract, int contractUsage) throws Exception {
        // The shared name is what the search matches. The tests pass "ZQ8CPC" and "zq8cpc" and
        // both find it.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CONTRACTUSAGE, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'zq8cpc customer', ?, 1)",
                id, id, contractUsage);
        if (contract != null) {
            // The link id is the customer id + 10 and runs to 2099-12-31, so the link is running
            // on any test date.
            TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (?, ?, ?, DATE '2021-01-01', ?)",
                    id + 10, contract, id, Date.valueOf("2099-12-31"));
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        AppServer.getInstance().getServerSession().getSysUserProfile().setUserGroup(serverGroup);
        AppServer.endNestedSession();
    }

    @Test
    public void customersOfOtherPrimaryContractsAreNotAvailable() throws Exception {
        List<Long> available = new ArrayList<>();
        List<Long> links = new ArrayList<>();
        for (ContractCustomer cc : mgr.getAvailableCustomersForAddingToContract(PRIMARY, -1L, -1L, -1L, "ZQ8CPC", -1L)) {
            available.add(cc.getCustomer().getID());
            links.add(cc.getID());
        }
        // B and C are left out through the other primary, and F through CONTRACTUSAGE 0. The rest
        // come in customer id order.
        assertEquals(List.of(9070511L, 9070514L, 9070515L, 9070517L), available);
        // Only E is in this contract, so only E has a link id (9070515 + 10). The others come as
        // new links with id 0.
        assertEquals("the customer in the contract comes with its link", List.of(0L, 0L, 9070525L, 0L), links);
        assertEquals(1, mgr.getAvailableCustomersForAddingToContract(PRIMARY, -1L, -1L, -1L, "zq8cpc", 9070514L).size());
        // A contract that is neither primary nor secondary gives null, not an empty list.
        assertNull(mgr.getAvailableCustomersForAddingToContract(9070505L, -1L, -1L, -1L, "zq8cpc", -1L));
    }
}
