/*
 * Tests how the contract manager handles primary contracts, category 3, and their secondary
 * contracts, category 1. It checks the listing of secondaries, the lookup of a secondary's
 * primary, and the related end date used when a contract's end date changes. The setup inserts
 * four contracts and links two secondaries to one primary. The tests only read that data.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;
import java.util.TreeSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 a primary contract (category 3) and its secondary contracts (category 1): the contract screen
 * lists the secondaries, finds the primary of a secondary, and checks end dates against the
 * related contracts. Ids 9760901...
 */
public class PrimaryAndSecondaryContractsTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Each row holds the id, the category and the end date. Primary 9760901 ends 2027-12-31,
        // secondary 9760902 ends 2028-06-30, secondary 9760903 ends 2026-03-31, and primary
        // 9760904 has no secondaries.
        Object[][] contracts = { { 9760901L, 3, "2027-12-31" }, { 9760902L, 1, "2028-06-30" }, { 9760903L, 1, "2026-03-31" }, { 9760904L, 3, "2027-12-31" } };
        for (Object[] c : contracts) {
            TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, CATEGORY, STARTDATE, ENDDATE, TERMINATIONDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Primary test', ?, DATE '2025-01-01', ?, DATE '2099-12-31', 1, CURRENT_TIMESTAMP)", c[0], "CON" + c[0], c[1], Date.valueOf((String) c[2]));
        }
        for (long secondary : new long[] { 9760902L, 9760903L }) {
            TestServer.update("insert into CONTRACTPRIMARYTOSECLINK (SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 9760901, 1, CURRENT_TIMESTAMP)", secondary);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Converts a date into the long form the manager takes and returns.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void secondariesOfThePrimaryAndThePrimaryOfASecondary() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("contract", 1, Long.valueOf(9760901L), 9);
        TreeSet<String> codes = new TreeSet<String>();
        for (ContractDTO secondary : mgr.getSecondaryContractsPerContract(sc)) {
            codes.add(secondary.getCode());
        }
        assertEquals("[CON9760902, CON9760903]", codes.toString());

        SelectionCriteria none = new SelectionCriteria();
        none.addCondition("contract", 1, Long.valueOf(9760904L), 9);
        // A primary without secondaries gives an empty list, not null.
        assertEquals(new ArrayList<ContractDTO>(), mgr.getSecondaryContractsPerContract(none));

        Contract primary = mgr.getPrimaryContract(9760902L);
        assertEquals(9760901L, primary.getID());
        assertEquals("CON9760901", primary.getCode());
        // A primary has no primary of its own, so the lookup gives null.
        assertNull(mgr.getPrimaryContract(9760901L));
    }

    /**
     * With a new primary end of 2027-01-01, secondary 9760903 has already ended on 2026-03-31.
     * Only 9760902 is still running, so its end date 2028-06-30 is returned.
     */
    @Test
    public void endDatesOfTheRelatedContracts() throws Exception {
        // the latest end date of the secondaries still running at the primary's new end date
        assertEquals(day("2028-06-30"), mgr.getRelatedEndDate(9760901L, day("2027-01-01"), 1));
        // the primary's end date, when it lies before the secondary's new end date
        assertEquals(day("2027-12-31"), mgr.getRelatedEndDate(9760902L, day("2028-03-01"), 3));
        // The new secondary end of 2027-06-01 lies before the primary's end of 2027-12-31, so no
        // related end date is found and the result is 0.
        assertEquals(0L, mgr.getRelatedEndDate(9760902L, day("2027-06-01"), 3));
    }
}
