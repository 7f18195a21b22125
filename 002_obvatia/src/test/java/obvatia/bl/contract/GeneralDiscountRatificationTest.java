/*
 * Seeds one rent discount list that is tied to contract 93202, then runs one test that walks the
 * ratification flow in order. The test loads the contract's lists, lists the pending discounts,
 * ratifies one, has a second refused, deletes that second one and finds nothing left pending. Each
 * step relies on the rows left by the step before it, so the steps must stay in this order. Rows
 * are inspected directly with JDBC through startDate.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.session.AppServer;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 general discounts with ratification: a contract's discount lists come with their lines; the
 * rent discounts of a list waiting for ratification are listed, ratified onto their ratification
 * start date, or refused when another discount of the same key starts on that date. Ids 93200...
 */
public class GeneralDiscountRatificationTest {

    /**
     * Shared manager, looked up once the test server and nested session are up.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Common insert prefix; each call below appends one values tuple.
        String columns = "insert into GENERALRENTDISCOUNT (GENERALRENTDISCOUNT_ID, GENERALDISCOUNTLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                + "FINISHINGMETHOD_ID, TYPEOFRENT, DISCOUNT, STARTDATE, RATIFICATIONSTARTDATE) values ";
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into GENERALDISCOUNTLIST (GENERALDISCOUNTLIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (93200, 'CONRD', 'Rent discounts', 2, 'Y')");
            st.executeUpdate("insert into CONTRACTDISCOUNTLIST (CONTRACTDISCOUNTLIST_ID, CONTRACT_ID, GENERALDISCOUNTLIST_ID, STARTDATE, ENDDATE, PRICETYPE) "
                    + "values (93201, 93202, 93200, DATE '2026-01-01', DATE '2099-12-31', 2)");
            // 93203 is live from 2026-02-01 and has no ratification date. 93205 has the same key
            // (product 93204, size 1, finishing 1, rent type 0), is waiting with start 2099-12-31,
            // and would start on 2026-02-01 once ratified. 93206 waits on its own key for
            // 2026-03-01.
            st.executeUpdate(columns + "(93203, 93200, 93204, 1, 1, 0, 4, DATE '2026-02-01', null)");
            st.executeUpdate(columns + "(93205, 93200, 93204, 1, 1, 0, 6, DATE '2099-12-31', DATE '2026-02-01')");
            st.executeUpdate(columns + "(93206, 93200, 93207, 1, 1, 0, 8, DATE '2099-12-31', DATE '2026-03-01')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Returns null once the row is gone, which the deletion check relies on.
     */
    private static Date startDate(long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(
                "select STARTDATE from GENERALRENTDISCOUNT where GENERALRENTDISCOUNT_ID = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDate(1) : null;
            }
        }
    }

    /**
     * Only the id and price list type 2 are set, matching the rent list's PRICETYPE.
     */
    private static DTOPriceRatification rentDiscount(long id) {
        DTOPriceRatification dto = new DTOPriceRatification();
        dto.setID(id);
        dto.setPriceListType(2);
        return dto;
    }

    @Test
    public void pendingRentDiscountsAreRatifiedUnlessTheyOverlap() throws Exception {
        // With null as the first argument, contract 93202 is expected to yield its one list with
        // all three discount lines.
        ArrayList<?> lists = mgr.getContractDiscountLists(null, 93202L);
        assertEquals(1, lists.size());
        assertEquals(3, ((GeneralDiscountList) lists.get(0)).getDiscountLines().size());

        // Only 93205 and 93206 carry a ratification date, so two are pending.
        List<DTOPriceRatification> pending = mgr.getGeneralDiscountsForRatificationDialog(2, 93200L);
        assertEquals(2, pending.size());

        // Ratifying 93206 copies its ratification start, 2026-03-01, into STARTDATE.
        mgr.confirmRatificationForGeneralDiscounts(Arrays.asList(rentDiscount(93206L)));
        assertEquals(Date.valueOf("2026-03-01"), startDate(93206L));
        try {
            // Ratifying 93205 would make it start on 2026-02-01 alongside 93203, so the call must
            // throw and leave the start date as it was.
            mgr.confirmRatificationForGeneralDiscounts(Arrays.asList(rentDiscount(93205L)));
            fail("a discount starting on the date of another of the same key must not be ratified");
        } catch (ServerArchipelException expected) {
            assertEquals(Date.valueOf("2099-12-31"), startDate(93205L));
        }
        // Deletion removes the row itself, so startDate finds nothing; the final query passes 0 as
        // its first argument.
        mgr.deleteGeneralDiscountsForRatification(Arrays.asList(rentDiscount(93205L)));
        assertEquals(null, startDate(93205L));
        assertEquals(0, mgr.getGeneralDiscountsForRatificationDialog(0, 93200L).size());
    }
}
