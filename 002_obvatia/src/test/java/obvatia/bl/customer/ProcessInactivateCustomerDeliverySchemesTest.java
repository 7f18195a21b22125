/*
 * Setup registers process 102, a plant copied from plant 1 with one business unit, and one
 * customer of that unit with one department, distribution point and product-list line. The
 * customer has scheme W1 on day 1 and scheme W2 on days 1 and 2; only W1 has a standard delivery
 * line, open around today with an amount for day 1. Delivery days exist for both days at customer,
 * product and department level. A single scheduler run is then checked: W1 on day 1 stays active,
 * W2 is inactivated on both days, and only day 2's delivery days disappear at all three levels.
 */
package obvatia.bl.customer;

import static obvatia.bl.TestServer.logLines;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-102: the scheduled inactivation of customer delivery schemes. A scheme day of a customer that
 * has neither an open route stop nor an open standard delivery line is inactivated; when no scheme
 * of that day stays active, the customer's delivery day goes too, with the product and department
 * delivery days of that day.
 */
public class ProcessInactivateCustomerDeliverySchemesTest {

    private static final long DAY = 24L * 3600 * 1000;
    /**
     * A plant of its own, so the run touches only the data seeded here.
     */
    private static final long PLANT = 5400101;
    /**
     * The customer belongs to the plant only through its default business unit 5400102.
     */
    private static final long CUSTOMER = 5400121;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The merge keyed on PROCESS_ID lets setup run on a database that already holds
            // process 102.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (102, 'Inactivate customer delivery schemes', 'InactivateCDS', 'Y', 1, CURRENT_TIMESTAMP)");
            // Insert-select copies LANGUAGE_ID from plant 1, so plant 1 must exist or no plant row
            // is inserted.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'P5D1', 'P5D plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            // This business unit of the test plant is the customer's default unit below.
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5400102, 'P5DBU1', 'P5D unit', ?)", PLANT);
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (?, ?, 'P5D schemes', 5400102, 'Y')",
                    CUSTOMER, CUSTOMER);
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (5400121, ?, 1, 'P5D dept')", CUSTOMER);
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (5400121, 5400121, 1, 'P5D')");
            TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID) values (5400121, 5400121)");
            TestServer.update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE) values (5400131, 'P5DW1')");
            TestServer.update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE) values (5400132, 'P5DW2')");
            // Monday (day 1): scheme W1 has an open standard delivery line, scheme W2 has nothing
            // Tuesday (day 2): scheme W2 only, nothing behind it
            TestServer.update(con, "insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, 1, 5400131, 'Y')", CUSTOMER);
            TestServer.update(con, "insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, 1, 5400132, 'Y')", CUSTOMER);
            TestServer.update(con, "insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, 2, 5400132, 'Y')", CUSTOMER);
            // Active from 30 days ago until a year ahead, so the line is open on the day of the
            // run; it belongs to scheme W1.
            TestServer.update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, DATEACTIVE, DATEINACTIVE) "
                    + "values (5400141, 5400121, 5400131, CURRENT_DATE - 30, CURRENT_DATE + 365)");
            // Amount for day 1 only, which matches W1's day-1 scheme entry.
            TestServer.update(con, "insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (5400141, 1, 5)");
            // Customer delivery days for both days, so the run's removal of day 2 can be seen by
            // counting.
            TestServer.update(con, "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, 1, 1, 'B')", CUSTOMER);
            TestServer.update(con, "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, 2, 1, 'B')", CUSTOMER);
            TestServer.update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID) values (5400121, ?)", CUSTOMER);
            for (int day = 1; day <= 2; day++) {
                // Product delivery days point at scheme W2 for both days, and department delivery
                // days exist for both days.
                TestServer.update(con, "insert into PRODUCTDELIVERYDAY (PRODUCTLISTPERCUSTOMER_ID, DELIVERYSCHEME_ID, DAY_ID) values (5400121, 5400132, ?)", day);
                TestServer.update(con, "insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (5400121, ?)", day);
            }
        }
    }

    @Test
    public void schemesWithoutStopsOrLinesAreInactivated() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Runs plant process 5400102; the number only matches the business unit id, which
            // lives in a different table.
            runOnce(con, 5400102);
            // The process log lines are the assertion message, so a failed run shows its log.
            assertEquals(logLines(con, 5400102), "2", text(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5400102"));
            assertEquals("Y", text(con, "select ACTIVE from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = 1 and DELIVERYSCHEME_ID = 5400131", CUSTOMER));
            assertEquals("N", text(con, "select ACTIVE from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = 1 and DELIVERYSCHEME_ID = 5400132", CUSTOMER));
            assertEquals("N", text(con, "select ACTIVE from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = 2 and DELIVERYSCHEME_ID = 5400132", CUSTOMER));
            // Monday keeps an active scheme and so its delivery day; Tuesday's day is removed
            assertEquals("1", text(con, "select count(*) from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID = 1", CUSTOMER));
            assertEquals("0", text(con, "select count(*) from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID = 2", CUSTOMER));
            // and with it the product and department delivery days of Tuesday
            assertEquals("1", text(con, "select listagg(DAY_ID) from PRODUCTDELIVERYDAY where PRODUCTLISTPERCUSTOMER_ID = 5400121"));
            assertEquals("1", text(con, "select listagg(DAY_ID) from DELIVERYDAY where DEPARTMENT_ID = 5400121"));
            // LASTRUN is filled in after the run.
            assertEquals("1", text(con, "select count(*) from PLANTPROCESS where PLANTPROCESS_ID = 5400102 and LASTRUN is not null"));
        }
    }

    // ------------------------------------------------------------ helpers

    /** Stores a plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Always uses the test plant and process 102.
        TestServer.runOnce(con, id, PLANT, 102);
    }

    /**
     * Binds the values as 1-based parameters and returns the first column of the first row as
     * text, or null when there is no row; counts therefore come back as strings such as "1".
     */
    private static String text(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
