/*
 * Runs process 95 as a plant process through RemoveWebServiceLogProcessTest.runOnce, assigned to
 * this server's APPLICATIONSERVER row. It then checks the run's PLANTPROCESS status, the
 * COSTCENTERHISTINVDATA rows, and each invoice's COSTCENTERHISTINVDATASTATUS. The setup creates
 * plant 99430 with business unit 99434 and merges the process definition. Each invoice gets its
 * status from the STATUS row of type 'IN' with the given code, and one history row.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-95: the plant process that cleans up the cost-center history of invoices, run through the
 * scheduler task, removes the history of the finalized invoices not yet cleaned up and marks them
 * cleaned up (2); the history of invoices that are not finalized stays.
 */
public class ProcessCleanUpHistInvDataTest {

    private static final long PLANT = 99430;
    private static final long UNIT = 99434;

    private static long serverId;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port returned by TestServer.start identifies this server's row, whose id each run is
        // assigned to.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            serverId = TestServer.number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            RemoveWebServiceLogProcessTest.plant(con, PLANT, "AAH");
            // A merge keyed on PROCESS_ID lets the setup run again where process 95 already
            // exists.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (95, 'Clean up history invoice data', 'CleanUpHistInvData', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'AAHBU', 'AAH unit', ?)", UNIT, PLANT);
        }
        // Rebuilt after the plant is created, so that the list is built from data that already
        // includes the new plant.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void historyOfFinalizedInvoicesIsRemoved() throws Exception {
        try (Connection con = TestServer.connection()) {
            invoice(con, 99431, "2");
            invoice(con, 99432, "1");

            // Plant process 99441 of the test plant runs process 95 once on this server.
            RemoveWebServiceLogProcessTest.runOnce(con, 99441, PLANT, 95, serverId);

            // The run's log is fetched first so that each assertion below shows it when it fails.
            String log = TestServer.logLines(con, 99441);
            // Status 2 on the plant process after the run.
            assertEquals(log, 2, TestServer.number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 99441"));
            assertEquals(0, TestServer.number(con, "select count(*) from COSTCENTERHISTINVDATA where INVOICEHEADER_ID = 99431"));
            assertEquals(2, TestServer.number(con, "select COSTCENTERHISTINVDATASTATUS from INVOICEHEADER where INVOICEHEADER_ID = 99431"));
            assertEquals("the invoice that is not finalized keeps its history", 1,
                    TestServer.number(con, "select count(*) from COSTCENTERHISTINVDATA where INVOICEHEADER_ID = 99432"));
            // The log reports one invoice: only 99431 is finalized, so 99432 is not counted.
            assertTrue(log, log.contains("The cost center history data of 1 invoices is cleaned up."));
        }
    }

    /**
     * The run cleans up only its plant's invoices and keeps those of the newest periods that the plant's
     * setting of their frequency says: monthly, 2 periods, so last month's invoice keeps its history.
     */
    @Test
    public void newestPeriodsAndOtherPlantsKeepTheirHistory() throws Exception {
        try (Connection con = TestServer.connection()) {
            RemoveWebServiceLogProcessTest.plant(con, 99443, "AAI");
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (99444, 'AAIBU', 'AAI unit', 99443)");
            // Frequency 99445 with number 110. The plant's setting below keeps two periods of
            // invoice history for this frequency and document type 1.
            TestServer.update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (99445, 110)");
            TestServer.update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, KEEPHISTINVDATAPERIODS) values (?, 99445, 1, 2)", PLANT);
            // 99446 and 99447, six and five months back under the test plant's unit, are outside
            // the two newest periods. 99448, one month back, is inside them. 99449 belongs to unit
            // 99444 of plant 99443.
            monthlyInvoice(con, 99446, UNIT, 6);
            monthlyInvoice(con, 99447, UNIT, 5);
            monthlyInvoice(con, 99448, UNIT, 1);
            monthlyInvoice(con, 99449, 99444, 6);

            RemoveWebServiceLogProcessTest.runOnce(con, 99435, PLANT, 95, serverId);

            // Both older invoices are marked cleaned up (2).
            assertEquals(2, TestServer.number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID in (99446, 99447) and COSTCENTERHISTINVDATASTATUS = 2"));
            assertEquals("last month's and the other plant's invoice keep their history", 2,
                    TestServer.number(con, "select count(*) from COSTCENTERHISTINVDATA where INVOICEHEADER_ID in (99448, 99449)"));
        }
    }

    private static void invoice(Connection con, long id, String statusCode) throws Exception {
        TestServer.update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, STATUS_ID, INVOICEBUSINESSUNIT_ID) "
                + "values (?, ?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = ?), ?)", id, id, statusCode, UNIT);
        TestServer.update(con, "insert into COSTCENTERHISTINVDATA (INVOICEHEADER_ID) values (?)", id);
    }

    /** A finalized invoice of the unit with its history, of the monthly frequency for the month that many months ago. */
    private static void monthlyInvoice(Connection con, long id, long unit, int monthsAgo) throws Exception {
        invoice(con, id, "2");
        // STARTDATE is the first day of the current month moved back monthsAgo months; with
        // monthsAgo 1 it is the first day of last month.
        TestServer.update(con, "update INVOICEHEADER set INVOICEBUSINESSUNIT_ID = ?, INVOICEFREQUENCY_ID = 99445, STARTDATE = ? where INVOICEHEADER_ID = ?",
                unit, java.sql.Date.valueOf(java.time.LocalDate.now().withDayOfMonth(1).minusMonths(monthsAgo)), id);
    }
}
