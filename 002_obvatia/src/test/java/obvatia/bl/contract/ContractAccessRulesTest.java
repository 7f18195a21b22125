package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 who may maintain a contract (a member of the contract's user group; anybody when the
 * contract has no group) and whether a customer's product list may hold products outside its
 * contract (only through a running, not terminated contract of status 20 or 30 that allows it).
 * Ids 9860900...
 */
public class ContractAccessRulesTest {

    private static final String CONTRACT = "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE, ALLOWNONCONTRACTPRODUCTS, "
            + "STATUS_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'Access rules', DATE '2020-01-01', DATE '2099-12-31', ?, ?, ?, ?, 1, CURRENT_TIMESTAMP)";
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // User 9860901 is in group 9860911, the group of contract AR1. User 9860902 is in group
        // 9860912, which no contract uses.
        for (Object[] u : new Object[][] {{9860901L, 9860911L}, {9860902L, 9860912L}}) {
            TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN, "
                    + "CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 'Access user', ?, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    u[0], "U" + u[0], "U" + u[0], u[1]);
        }
        // A termination date of 2099-12-31 stands for a contract not terminated.
        java.sql.Date open = java.sql.Date.valueOf("2099-12-31");
        // 9860921 group 9860911, allows, active (20); 9860922 no group, allows, status 50 (terminated);
        // 9860923 allows, active but terminated in 2021; 9860924 active, does not allow
        TestServer.update(CONTRACT, 9860921L, "AR1", open, "Y", 1602L, 9860911L);
        TestServer.update(CONTRACT, 9860922L, "AR2", open, "Y", 1605L, null);
        // AR3 has an active status and allows the products, but its termination date lies in the
        // past. It differs from AR1 only in that date and its missing group.
        TestServer.update(CONTRACT, 9860923L, "AR3", java.sql.Date.valueOf("2021-01-01"), "Y", 1602L, null);
        TestServer.update(CONTRACT, 9860924L, "AR4", open, "N", 1602L, null);
        // Each contract is linked to its own customer link 9860941 to 9860944. The product-list
        // check is asked by that link id, not by contract id.
        long[][] links = {{9860931L, 9860921L, 9860941L}, {9860932L, 9860922L, 9860942L}, {9860933L, 9860923L, 9860943L}, {9860934L, 9860924L, 9860944L}};
        for (long[] l : links) {
            TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (?, ?, ?, DATE '2020-01-01', DATE '2099-12-31')",
                    l[0], l[1], l[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void onlyTheContractsUserGroupMaintainsIt() throws Exception {
        assertTrue(mgr.isSystemUserInMaintenanceGroup(9860921L, 9860901L));
        assertFalse(mgr.isSystemUserInMaintenanceGroup(9860921L, 9860902L));
        // without a user group every user may
        assertTrue(mgr.isSystemUserInMaintenanceGroup(9860922L, 9860902L));
        // A contract that does not exist gives false, unlike an existing contract without a group,
        // which gives true.
        assertFalse("unknown contract", mgr.isSystemUserInMaintenanceGroup(9860929L, 9860901L));
    }

    @Test
    public void nonContractProductsOnlyThroughARunningContractAllowingThem() throws Exception {
        assertTrue(mgr.isContractAllowNotContractProductsForPLPC(9860941L));
        assertFalse("terminated status", mgr.isContractAllowNotContractProductsForPLPC(9860942L));
        assertFalse("termination date passed", mgr.isContractAllowNotContractProductsForPLPC(9860943L));
        assertFalse("contract does not allow", mgr.isContractAllowNotContractProductsForPLPC(9860944L));
    }
}
