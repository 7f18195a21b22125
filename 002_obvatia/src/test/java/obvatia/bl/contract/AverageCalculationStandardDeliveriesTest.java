package obvatia.bl.contract;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-53: the plant process for the average calculation of standard deliveries runs from the
 * scheduler; without the AVERAGEBASEDSTANDARDS module in the licence (the licence stand-in grants
 * none) it ends normally and changes no standard delivery amount. Ids 93170...
 */
public class AverageCalculationStandardDeliveriesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // A merge, so process 53 exists whether or not the database already holds it.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (53, 'Average calculation standard deliveries', 'AvgCalcStdDel', 'Y', 1, CURRENT_TIMESTAMP)");
        }
    }

    @Test
    public void withoutTheModuleNoStandardChanges() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The line is marked as average-based, so it is one the calculation would act on.
            TestServer.update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, AVERAGEBASEDSTANDARD) values (93171, 'Y')");
            TestServer.update(con, "insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (93171, 1, 7)");

            runOnce(con, 93170);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 93170"));
            // The amount is still the 7 stored above.
            assertEquals(7, number(con, "select AMOUNT from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = 93171 and DAY_ID = 1"));
        }
    }

    /** Stores the plant process of plant 1 and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Plant 1, process 53.
        TestServer.runOnce(con, id, 1, 53);
    }

}
