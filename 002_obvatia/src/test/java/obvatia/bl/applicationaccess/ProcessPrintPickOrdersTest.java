/*
 * Covers the print-pick-orders plant process, id 103. Setup creates two plants and process 103,
 * plus a business unit of PLANT with a stock room it manages. Work orders are tied to that stock
 * room, so they belong to PLANT only. Each test runs a plant process through
 * RemoveWebServiceLogProcessTest.runOnce, then checks PLANTPROCESS status 2, the work orders'
 * print timestamps, the log lines and the REPORTPARAM row count.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-103: the plant process that prints the pick orders, run through the scheduler task, prints the
 * open work orders of its plant created more than five minutes ago, marks them printed and removes
 * the report parameters of the run; newer and already printed work orders are left, and a run
 * without work orders logs that nothing was found.
 */
public class ProcessPrintPickOrdersTest {

    /**
     * Owns stock room 99400 through business unit 99400, so all work orders made by workOrder
     * belong here.
     */
    private static final long PLANT = 99400;
    /**
     * Has no stock room and no work orders, so a run for it finds nothing.
     */
    private static final long OTHER_PLANT = 99401;

    private static long serverId;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The server id is found by the port that TestServer.start returned.
            serverId = TestServer.number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            // This helper inserts the plant only if it is absent and sets LOGDESTINATION to 0, so
            // the process log can be read from the database.
            RemoveWebServiceLogProcessTest.plant(con, PLANT, "AAW");
            RemoveWebServiceLogProcessTest.plant(con, OTHER_PLANT, "AAX");
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (103, 'Print pick orders', 'PrintPickOrders', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "merge into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) key (BUSINESSUNIT_ID) "
                    + "values (99400, 'AAW', 'AAC pick BU', ?, 1, CURRENT_TIMESTAMP)", PLANT);
            TestServer.update(con, "merge into STOCKROOM (STOCKROOM_ID, MANAGEDBYBU_ID) key (STOCKROOM_ID) values (99400, 99400)");
        }
        // Reloads the system settings so the server sees the settings just stored.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void oldOpenWorkOrdersArePrintedAndMarked() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Ten minutes old and unprinted, so this one is past the five-minute limit and gets
            // printed.
            workOrder(con, 99411, 994111, 10, null);
            // One minute old, inside the five-minute limit, so this run leaves it.
            workOrder(con, 99412, 994112, 1, null);
            // Old enough, but its print timestamp is already set an hour back, so it is not
            // printed again.
            workOrder(con, 99413, 994113, 10, new Timestamp(System.currentTimeMillis() - 3600000L));
            // Row count before the run. An equal count afterwards shows the run removed the
            // parameters it added.
            long params = TestServer.number(con, "select count(*) from REPORTPARAM");

            RemoveWebServiceLogProcessTest.runOnce(con, 99421, PLANT, 103, serverId);

            // The log text is the failure message, so a wrong status shows what the process wrote.
            assertEquals(TestServer.logLines(con, 99421), 2, TestServer.number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 99421"));
            assertEquals("the old open work order is marked printed", 1,
                    TestServer.number(con, "select count(*) from WORKORDER where WORKORDER_ID = 99411 and EXTERNALPRINTTIMESTAMP is not null"));
            assertEquals("a work order of the last five minutes waits", 1,
                    TestServer.number(con, "select count(*) from WORKORDER where WORKORDER_ID = 99412 and EXTERNALPRINTTIMESTAMP is null"));
            String log = TestServer.logLines(con, 99421);
            // The printed work order number appears after a space and ends a line. The newer and
            // the already printed numbers must not appear at all.
            assertTrue(log, log.contains(" 994111\n") && !log.contains("994112") && !log.contains("994113"));
            assertEquals("the parameters of the run are removed", params, TestServer.number(con, "select count(*) from REPORTPARAM"));
        }
    }

    @Test
    public void runWithoutWorkOrdersFindsNothing() throws Exception {
        try (Connection con = TestServer.connection()) {
            // OTHER_PLANT has no work orders, yet the run still ends with status 2 and logs that
            // nothing was found.
            RemoveWebServiceLogProcessTest.runOnce(con, 99422, OTHER_PLANT, 103, serverId);

            assertEquals(2, TestServer.number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 99422"));
            String log = TestServer.logLines(con, 99422);
            assertTrue(log, log.contains("nothing found"));
        }
    }

    /** An open work order of the pick stock room, created minutesOld ago, with origin 6 (web order). */
    private static void workOrder(Connection con, long id, long number, int minutesOld, Timestamp printed) throws Exception {
        // The creation time is now minus minutesOld × 60000 ms; for example, 10 gives 600000 ms
        // earlier. The status is the one of type 'WO' with code '10'. A null printed timestamp
        // makes the work order unprinted.
        TestServer.update(con, "merge into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, PROCESSINGSTOCKROOM_ID, ORIGIN, CREATIONTIMESTAMP, "
                + "EXTERNALPRINTTIMESTAMP) key (WORKORDER_ID) values (?, ?, "
                + "(select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '10'), 99400, 6, ?, ?)",
                id, number, new Timestamp(System.currentTimeMillis() - minutesOld * 60000L), printed);
    }
}
