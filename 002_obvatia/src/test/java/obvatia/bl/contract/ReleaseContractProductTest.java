/*
 * Checks that releasing a contract product is refused, with a specific message, until its billing
 * data is complete. It also checks that terminating a contract product sets its end date to the
 * current day. Setup inserts over JDBC a contract product whose RELEASED flag is 'N', together
 * with its order delivery and miscellaneous rows and the size, finishing method, product group and
 * product it refers to, but no billing rows. The first test adds the billing rows one at a time
 * between release attempts. Each refusal must leave the flag at 'N', and the final attempt sets it
 * to 'Y'.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 a contract product released through the contract manager only when its billing settings are
 * complete: billing settings, a minimum turnaround for billing method 2, a residual value scheme
 * below billing method 5; a terminated contract product ends today. Ids 7801000...
 */
public class ReleaseContractProductTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Try-with-resources closes the statement and the connection once the inserts are done.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // The product starts unreleased, with an end date far in the future, so both the
            // release and the later end date can be read back.
            st.executeUpdate("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, RELEASED) "
                    + "values (7801001, 7801000, 7801002, 7801005, 7801006, DATE '2026-01-01', DATE '2099-12-31', 'N')");
            // These two rows carry only the contract product id.
            st.executeUpdate("insert into CONTRACTPRODUCTORDERDELIVERY (CONTRACTPRODUCT_ID) values (7801001)");
            st.executeUpdate("insert into CONTRACTPRODUCTMISCELLANEOUS (CONTRACTPRODUCT_ID) values (7801001)");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7801005, 'RL')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (7801006, 'RELFM')");
            st.executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (7801004, 'REL-PG')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (7801002, 'REL-P', 7801004)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Runs one update on its own connection, which is closed afterwards. The tests use it to add
     * billing rows between release attempts.
     */
    private static void exec(String sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /**
     * Reads the RELEASED flag of contract product 7801001 and relies on the row inserted in setup
     * being there.
     */
    private static String released() throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(
                "select RELEASED from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?")) {
            ps.setLong(1, 7801001L);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getString(1);
            }
        }
    }

    /**
     * A successful release reaches fail, whose AssertionError is not a
     * ContractProductValidationException and so escapes the catch. A refusal must carry exactly
     * the expected message and leave the flag unchanged.
     */
    private static void refused(String message) throws Exception {
        try {
            mgr.releaseContractProduct(7801001L);
            fail("release must be refused: " + message);
        } catch (ContractProductValidationException expected) {
            assertEquals(message, expected.getMessage());
            assertEquals("N", released());
        }
    }

    @Test
    public void contractProductIsReleasedOnlyWithCompleteBilling() throws Exception {
        // No CONTRACTPRODUCTBILLING row exists yet, so the first check is the one that fails.
        refused("The contract product has no billing settings.");
        // Billing method 2 with a minimum turnaround of 0 gets past the billing-settings check and
        // stops at the turnaround rule.
        exec("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, PRODUCT_ID, BILLINGMETHOD, MINIMUMTURNAROUND) values (7801001, 7801002, 2, 0)");
        refused("The minimum turnaround must be set for this billing method.");
        // A turnaround of 4 satisfies that rule, leaving only the residual value scheme missing.
        // Method 2 is below 5, so a scheme is required.
        exec("update CONTRACTPRODUCTBILLING set MINIMUMTURNAROUND = 4 where CONTRACTPRODUCT_ID = 7801001");
        refused("The contract product has no residual value scheme.");
        exec("insert into CONTRACTPRODUCTADDBILLING (CONTRACTPRODUCT_ID, RESIDUALVALUESCHEME_ID) values (7801001, 7801003)");
        // With billing, turnaround and scheme all present, the release goes through and the flag
        // turns to 'Y'.
        mgr.releaseContractProduct(7801001L);
        assertEquals("Y", released());
    }

    /** Terminating a contract product ends it today. */
    @Test
    public void terminatedContractProductEndsToday() throws Exception {
        // RELEASED is left out of this insert, and only the end date is checked afterwards.
        exec("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE) "
                + "values (7801011, 7801000, 7801002, 7801005, 7801006, DATE '2026-01-01', DATE '2099-12-31')");
        mgr.terminateContractProduct(7801011L);
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(
                "select ENDDATE from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?")) {
            ps.setLong(1, 7801011L);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // Today is taken from the JVM's clock and compared as a java.sql.Date.
                assertEquals(Date.valueOf(LocalDate.now()), rs.getDate(1));
            }
        }
    }
}
