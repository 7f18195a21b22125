/*
 * Inserts three route transactions with approval status 0, approves two through the contract
 * manager, then rejects one of those together with the untouched third, reading each row back
 * after every step. Approval and rejection share one test because the rejection check on 7800202
 * depends on its approval just before.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contract adjustments made on the route, approved or rejected through the contract manager:
 * approval records status 1 with the approving user and time, rejection status 2 without them.
 * Ids 7800200...
 */
public class ApproveRouteTransactionsTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (long id = 7800201; id <= 7800203; id++) {
                st.executeUpdate("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, APPROVALSTATUS) values (" + id + ", 0)");
            }
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Status comes back as an int, the approver through getObject so that a SQL NULL stays null,
     * then the approval timestamp and the last user as a long.
     */
    private static Object[] approval(long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(
                "select APPROVALSTATUS, APPROVEDBYSYSTEMUSER_ID, APPROVALTIMESTAMP, SYSTEMUSER_ID from ROUTETRANSACTION where ROUTETRANSACTION_ID = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return new Object[] { rs.getInt(1), rs.getObject(2), rs.getTimestamp(3), rs.getLong(4) };
            }
        }
    }

    @Test
    public void routeTransactionsAreApprovedOrRejected() throws Exception {
        // The user of the nested session opened in setup, expected as approver and, after a
        // rejection, in SYSTEMUSER_ID.
        long user = AppServer.getCurrentSysUserID();
        mgr.approveRouteTransactions(Arrays.asList(new RouteTransaction(7800201L), new RouteTransaction(7800202L)));
        for (long id : new long[] { 7800201L, 7800202L }) {
            Object[] row = approval(id);
            assertEquals(1, row[0]);
            // Cast through Number because the driver decides which type getObject returns for the
            // id.
            assertEquals(user, ((Number) row[1]).longValue());
            assertEquals(true, row[2] != null);
        }
        // Transaction 7800203 was not in the approved list, so it stays at status 0.
        assertEquals(0, approval(7800203L)[0]);

        // a rejection, also of an approved transaction, clears the approver and approval time
        mgr.rejectRouteTransactions(Arrays.asList(new RouteTransaction(7800202L), new RouteTransaction(7800203L)));
        for (long id : new long[] { 7800202L, 7800203L }) {
            Object[] row = approval(id);
            assertEquals(2, row[0]);
            assertNull(row[1]);
            assertNull(row[2]);
            assertEquals(user, row[3]);
        }
        // Rejecting 7800202 and 7800203 leaves the earlier approval of 7800201 as it was.
        assertEquals(1, approval(7800201L)[0]);
    }
}
