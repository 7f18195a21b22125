/*
 * Checks that the contract manager refuses to delete a customer's product list line while a
 * product conversion line refers to it, whether as source or as destination. The class setup
 * inserts one customer, two product list lines and one conversion whose single conversion line
 * links them. The test then tries to delete each line and expects a refusal. It uses count to read
 * the table directly and prove the row survived. The nested session opened in setup is closed
 * after all tests.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 product lists per customer: a customer's product list line that a product conversion line
 * converts (as source or as destination) cannot be deleted; the refusal names the number of
 * conversion lines and leaves the line in place. Ids 93110...
 */
public class ProductConversionTest {

    /**
     * Contract manager bean, looked up once in setup and shared by the test method.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (93110, 931100, 'Conversion customer')");
            for (int id = 93110; id <= 93111; id++) {
                st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                        + "FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) values (" + id + ", 93110, " + (id + 10) + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
            }
            st.executeUpdate("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID, STARTDATE, STATUS) "
                    + "values (93112, 93110, 93120, 93121, DATE '2026-01-01', 1)");
            // Uses 93110 as source and 93111 as destination, so each deletion hits exactly one
            // conversion line and the refusal should name the count 1.
            st.executeUpdate("insert into PRODUCTCONVERSIONLINE (PRODUCTCONVERSIONLINE_ID, PRODUCTCONVERSION_ID, SOURCEPLPC_ID, DESTINATIONPLPC_ID) "
                    + "values (93113, 93112, 93110, 93111)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Returns 1 while the product list row exists and 0 once it is gone; a count query returns one
     * row, so next() always has a row to read.
     */
    private static long count(long plpcId) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement();
                java.sql.ResultSet rs = st.executeQuery("select count(*) from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = " + plpcId)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void convertedProductListLineIsNotDeleted() throws Exception {
        for (long plpcId : new long[] { 93110L, 93111L }) {
            try {
                mgr.deleteProductListPerCustomer(plpcId);
                fail("a line of a product conversion must not be deleted");
            } catch (ServerArchipelException expected) {
                // The surrounding spaces keep the check from matching a 1 inside an id or another
                // number; String.valueOf turns a null message into "null", so the assertion fails
                // instead of throwing.
                assertTrue(expected.getMessage(), String.valueOf(expected.getMessage()).contains(" 1 "));
            }
            // Checked after the catch, so the row must still be there even though the call threw.
            assertEquals(1L, count(plpcId));
        }
    }
}
