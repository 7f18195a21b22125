/*
 * Drives the ratification of a customer's wash discounts through the contract manager against
 * seeded rows. Setup uses a plain JDBC statement to insert a customer with two product list lines,
 * one discount already in force on the first line, and two discounts waiting for ratification, one
 * per line. Waiting rows carry the maximum start date and keep their intended start in a separate
 * column. The test lists the waiting discounts, ratifies the one that overlaps nothing, expects
 * the overlapping one to be refused, and then deletes it.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 customer discounts with ratification: the ratification dialog lists the customer's wash
 * discounts waiting for ratification (start on the maximum date); a ratified one starts on its
 * ratification start date, one that would start on the date another discount of its line starts
 * on is refused, and a refused one is deleted. Ids 93190...
 */
public class CustomerDiscountRatificationTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Try-with-resources closes the connection and the statement once the seed rows are in.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (93190, 931900, 'Discount customer')");
            for (int id = 93191; id <= 93192; id++) {
                st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                        + "FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) values (" + id + ", 93190, " + (id + 10) + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
            }
            // line 93191: a discount from 2026-05-01 and one waiting to start on the same date; line 93192: one waiting
            st.executeUpdate("insert into CUSTOMERWASHDISCOUNT (CUSTOMERWASHDISCOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, DISCOUNT, STARTDATE) "
                    + "values (93193, 93191, 5, DATE '2026-05-01')");
            // Discount 93194 would start on the same date as discount 93193, which is in force on
            // the same line; this is what makes its ratification fail below.
            st.executeUpdate("insert into CUSTOMERWASHDISCOUNT (CUSTOMERWASHDISCOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, DISCOUNT, STARTDATE, RATIFICATIONSTARTDATE) "
                    + "values (93194, 93191, 7.5, DATE '2099-12-31', DATE '2026-05-01')");
            st.executeUpdate("insert into CUSTOMERWASHDISCOUNT (CUSTOMERWASHDISCOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, DISCOUNT, STARTDATE, RATIFICATIONSTARTDATE) "
                    + "values (93195, 93192, 10, DATE '2099-12-31', DATE '2026-06-01')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Finds a listed discount by id and fails the test with an AssertionError when the dialog did
     * not list it; both waiting discounts are taken this way, so their order in the list does not
     * matter.
     */
    private static DTOPriceRatification pending(List<DTOPriceRatification> list, long id) {
        for (DTOPriceRatification dto : list) {
            if (dto.getID() == id) {
                return dto;
            }
        }
        throw new AssertionError("discount " + id + " not listed for ratification");
    }

    @Test
    public void pendingWashDiscountsAreRatifiedUnlessTheyOverlap() throws Exception {
        // Both waiting discounts, one per line, are listed; the discount already in force, 93193,
        // is not.
        List<DTOPriceRatification> list = mgr.getCustomerDiscountsForRatificationDialog(93190L, 1);
        assertEquals(2, list.size());
        DTOPriceRatification overlapping = pending(list, 93194L);
        DTOPriceRatification free = pending(list, 93195L);
        assertEquals(7.5, overlapping.getPercentage(), 0.0001);

        // Ratifying the second line's discount, which overlaps no other, moves its start to its
        // ratification start and records the current system user as ratifier.
        mgr.confirmRatificationForCustomerDiscounts(java.util.Arrays.asList(free));
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(
                "select STARTDATE from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = 93195"); ResultSet rs = ps.executeQuery()) {
            rs.next();
            assertEquals(Date.valueOf("2026-06-01"), rs.getDate(1));
        }
        assertEquals(AppServer.getCurrentSysUserID(), ((Number) TestServer.query("select RATIFICATIONUSER_ID from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ?", 93195L)).longValue());

        // The refused ratification throws ServerArchipelException, and the discount stays in the
        // dialog's list, which now holds one item.
        try {
            mgr.confirmRatificationForCustomerDiscounts(java.util.Arrays.asList(overlapping));
            fail("a discount starting on the date of another of its line must not be ratified");
        } catch (ServerArchipelException expected) {
            assertEquals(1, mgr.getCustomerDiscountsForRatificationDialog(93190L, 1).size());
        }
        mgr.deleteCustomerDiscountsForRatification(java.util.Arrays.asList(overlapping));
        // Deleting the refused discount removes its row, so the query gives null.
        assertEquals(null, TestServer.query("select DISCOUNT from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ?", 93194L));
        // Once both discounts are handled, the dialog lists nothing for the customer.
        assertEquals(0, mgr.getCustomerDiscountsForRatificationDialog(93190L, 0).size());
    }
}
