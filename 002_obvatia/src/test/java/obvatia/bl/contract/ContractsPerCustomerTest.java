/*
 * Inserts one customer with three contracts per customer: CON1 for 2025, CON2 from January to
 * September 2026 and CON3 from July 2026 to June 2027. The rows are not inserted in start order.
 * The test then checks that the manager lists them by start date and picks the active contract on
 * several dates, including the overlap of CON2 and CON3 and dates outside every period. Rows are
 * written through a plain JDBC statement on TestServer's connection.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 customer level contracts: the contract manager lists a customer's contracts by start date
 * and finds the one active on a date (its period holds the date; of overlapping ones the latest
 * started; none before the first or after the last). Customer and contract ids 93001...
 */
public class ContractsPerCustomerTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Connection and statement are closed by try-with-resources when the inserts finish.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (93001, 930010, 'Contract customer')");
            // CON2 goes in before CON1, so a list order by start date cannot come from insert
            // order.
            st.executeUpdate("insert into CONTRACTSPERCUSTOMER (CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, CODE, DATEACTIVE, DATEINACTIVE) "
                    + "values (93002, 93001, 'CON2', DATE '2026-01-01', DATE '2026-09-30')");
            st.executeUpdate("insert into CONTRACTSPERCUSTOMER (CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, CODE, DATEACTIVE, DATEINACTIVE) "
                    + "values (93001, 93001, 'CON1', DATE '2025-01-01', DATE '2025-12-31')");
            st.executeUpdate("insert into CONTRACTSPERCUSTOMER (CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, CODE, DATEACTIVE, DATEINACTIVE) "
                    + "values (93003, 93001, 'CON3', DATE '2026-07-01', DATE '2027-06-30')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Converts a date text to the long day value that getActiveContract takes.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void activeContractIsTheLatestStartedOnTheDate() throws Exception {
        ArrayList<?> all = mgr.getAllContractsPerCustomers(93001L);
        assertEquals(3, all.size());
        // CON1 comes first because it started first.
        assertEquals("CON1", ((ContractsPerCustomer) all.get(0)).getCode());

        // The last day of CON1 still counts as active.
        assertEquals(93001L, mgr.getActiveContract(93001L, day("2025-12-31")).getID());
        assertEquals(93002L, mgr.getActiveContract(93001L, day("2026-06-30")).getID());
        // 2026-08-01 lies in both CON2 and CON3; CON3 started in July and CON2 in January, so CON3
        // wins.
        assertEquals("overlapping: the latest started", 93003L, mgr.getActiveContract(93001L, day("2026-08-01")).getID());
        // CON2 ended in September, so only CON3 holds this date.
        assertEquals(93003L, mgr.getActiveContract(93001L, day("2026-12-31")).getID());
        // Before the first contract started, nothing is active.
        assertNull(mgr.getActiveContract(93001L, day("2024-12-31")));
        // After the last contract ended, nothing is active.
        assertNull(mgr.getActiveContract(93001L, day("2027-07-01")));
    }
}
