/*
 * Starts the server and registers process 143. It creates plant 4100101 with a business unit and a
 * customer chain down to one product list per point, holding a free of charge adjustment due for
 * renewal. The test runs the plant process once and checks that the adjustment is untouched while
 * the run still records its last run.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-143: the automatic renewal of free of charge adjustments, run by the scheduler. The process
 * needs the WISBASIS or BKLBASIS module of the licence; without it the run ends at that check and
 * renews nothing.
 */
public class ProcessAutomaticRenewalFOCATest {

    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Plant the scheduler task runs for.
     */
    private static final long PLANT = 4100101;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // A merge keyed on PROCESS_ID works whether or not another test already stored process
            // 143.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (143, 'Automatic renewal FOCA', 'RenewalFOCA', 'Y', 1, CURRENT_TIMESTAMP)");
            // Copies the language of plant 1, so plant 1 must exist; the id is bound to the
            // parameter.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'D4', 'D4 plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            // The customer's default business unit, placing the customer in the test plant.
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (4100102, 'D4BU2', 'D4 renewal unit', ?)", PLANT);
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (4100121, 4100121, 'D4 FOCA customer', 4100102)");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (4100121, 4100121, 1, 'D4 dept')");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (4100121, 4100121, 1, 'D4')");
            // The adjustment below hangs on this product list per point.
            TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID) values (4100121, 4100121)");
            // a period of prevention of 6 pieces, to be renewed, expiring in 10 days
            TestServer.update(con, "insert into FREEOFCHARGEADJUSTMENT (FREEOFCHARGEADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTTYPE, ADJUSTMENTDATE, "
                    + "EXPIRATIONDATE, QUANTITY, RENEWONEXPIRATIONDATE, AUTOPROCESSED) values (4100121, 4100121, 1, CURRENT_DATE - 355, CURRENT_DATE + 10, 6, 1, 0)");
        }
    }

    @Test
    public void withoutTheModuleTheRunRenewsNothing() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Plant process 4100143 is stored and run once.
            runOnce(con, 4100143);
            // Still one row: no renewed adjustment was added.
            assertEquals("1", text(con, "select count(*) from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 4100121"));
            // AUTOPROCESSED stays 0, so the expiring adjustment was not handled.
            assertEquals("0", text(con, "select AUTOPROCESSED from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = 4100121"));
            // the run itself ended normally
            assertEquals("1", text(con, "select count(*) from PLANTPROCESS where PLANTPROCESS_ID = 4100143 and LASTRUN is not null"));
        }
    }

    // ------------------------------------------------------------ helpers

    /** Stores the plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Always runs process 143 for the test plant.
        TestServer.runOnce(con, id, PLANT, 143);
    }

    /**
     * Binds the values 1-based and returns the first column of the first row as text, or null when
     * there is no row.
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
