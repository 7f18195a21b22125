package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-53: the plant process for the average calculation of standard deliveries runs from the
 * scheduler; without the AVERAGEBASEDSTANDARDS module in the licence (the licence stand-in grants
 * none) it ends normally and changes no standard delivery amount. Ids 93170...
 */
public class AverageCalculationStandardDeliveriesTest {

    private static long serverId;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (53, 'Average calculation standard deliveries', 'AvgCalcStdDel', 'Y', 1, CURRENT_TIMESTAMP)");
        }
    }

    @Test
    public void withoutTheModuleNoStandardChanges() throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, AVERAGEBASEDSTANDARD) values (93171, 'Y')");
            TestServer.update(con, "insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (93171, 1, 7)");

            runOnce(con, 93170);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 93170"));
            assertEquals(7, number(con, "select AMOUNT from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = 93171 and DAY_ID = 1"));
        }
    }

    /** Stores the plant process of plant 1 and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
        TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, 1, 53, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, tomorrow, tomorrow, serverId);
        PlantProcess plantProcess = null;
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
    }

    private static long number(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }
}
