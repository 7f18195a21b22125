package obvatia.dal.billing;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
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
 * D-135: the plant process that closes the portal remit batches (PDRemitBatch.closeAllRemitBatchPortal),
 * run by the scheduler, completes the web-payment batches (payment type 8) still in progress of today,
 * and leaves the batches of other days and other payment types as they are.
 */
public class CloseRemitBatchPortalTest {

    static final long DAY = 24L * 3600 * 1000;
    static final long PLANT = 5300000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            process(con, 135, "Close portal remit batches");
            plant(con, PLANT, "P5C");
        }
    }

    @Test
    public void closesTodaysWebPaymentBatchesOnly() throws Exception {
        try (Connection con = TestServer.connection()) {
            long inProgress = number(con, "select STATUS_ID from STATUS where STATUSTYPE = 'RB' and CODE = '1'");
            long completed = number(con, "select STATUS_ID from STATUS where STATUSTYPE = 'RB' and CODE = '2'");
            Date today = new Date(System.currentTimeMillis());
            Date yesterday = new Date(System.currentTimeMillis() - DAY);
            batch(con, 5300001, today, 8, inProgress);
            batch(con, 5300002, yesterday, 8, inProgress);
            batch(con, 5300003, today, 1, inProgress);
            runOnce(con, 5300010, PLANT, 135);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5300010"));
            assertEquals(completed, number(con, "select STATUS_ID from REMITBATCH where REMITBATCH_ID = 5300001"));
            assertEquals(inProgress, number(con, "select STATUS_ID from REMITBATCH where REMITBATCH_ID = 5300002"));
            assertEquals(inProgress, number(con, "select STATUS_ID from REMITBATCH where REMITBATCH_ID = 5300003"));
        }
    }

    private static void batch(Connection con, long id, Date date, int paymentType, long status) throws Exception {
        exec(con, "insert into REMITBATCH (REMITBATCH_ID, BATCHNUMBER, BATCHDATE, BUSINESSUNIT_ID, STATUS_ID, TOTALAMOUNT, PAYMENTTYPE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 1, ?, 0, ?, 1, CURRENT_TIMESTAMP)", id, id, date, status, paymentType);
    }

    /** The process row of a process id. */
    public static void process(Connection con, long id, String description) throws Exception {
        exec(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                + "values (?, ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", id, description, "P5C" + id);
    }

    /** A test plant that logs its processes to the database. */
    public static void plant(Connection con, long id, String code) throws Exception {
        exec(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "select ?, ?, 'P5C process plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", id, code, id);
        setting(con, id, "LOGDESTINATION", "0", "I");
    }

    /** A system setting of a plant; the caller rebuilds the settings list. */
    public static void setting(Connection con, long plant, String name, String value, String type) throws Exception {
        exec(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, ?, '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, plant, value, type);
    }

    /** Stores a plant process of the plant and runs its scheduler task once, at once. */
    public static void runOnce(Connection con, long id, long plant, long process) throws Exception {
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + DAY);
        long serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", TestServer.start());
        exec(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, ?, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, plant, process, tomorrow, tomorrow, serverId);
        PlantProcess plantProcess = null;
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            exec(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
    }

    /** The lines of the process logs of the plant process, one a line. */
    public static String logLines(Connection con, long plantProcessId) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (PreparedStatement stmt = con.prepareStatement("select l.MESSAGE from ABSLOGPROCESSJOBLINE l "
                + "join ABSLOGPROCESSJOBPART p on p.ABSLOGPROCESSJOBPART_ID = l.ABSLOGPROCESSJOBPART_ID "
                + "join ABSLOGPROCESSJOB j on j.ABSLOGPROCESSJOB_ID = p.ABSLOGPROCESSJOB_ID where j.PLANTPROCESS_ID = ? order by l.ABSLOGPROCESSJOBLINE_ID")) {
            stmt.setLong(1, plantProcessId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    sb.append(rs.getString(1)).append('\n');
                }
            }
        }
        return sb.toString();
    }

    public static void exec(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    public static long number(Connection con, String sql, Object... values) throws Exception {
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
