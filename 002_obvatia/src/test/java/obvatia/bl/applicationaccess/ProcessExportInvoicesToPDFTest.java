package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-108: the plant process that exports invoices to PDF, run through the scheduler task, stops
 * (failed, with its reason in the process log) when the export folder of PDFEXPORTPATH is not set
 * or does not exist, and when the plant has no invoices to export.
 */
public class ProcessExportInvoicesToPDFTest {

    private static long serverId;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            serverId = TestServer.number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (108, 'Export invoices to PDF', 'ExportInvoicesToPDF', 'Y', 1, CURRENT_TIMESTAMP)");
            // There is one plant per stop reason. 99411 has no PDFEXPORTPATH, 99412 points at a
            // folder that is never created, and 99413 points at an existing empty folder while the
            // plant has no invoices.
            RemoveWebServiceLogProcessTest.plant(con, 99411, "AAB");
            RemoveWebServiceLogProcessTest.plant(con, 99412, "AAC2");
            RemoveWebServiceLogProcessTest.setting(con, 99412, "PDFEXPORTPATH", new File(Files.createTempDirectory("aac-pdf").toFile(), "missing").getPath(), "S");
            RemoveWebServiceLogProcessTest.plant(con, 99413, "AAD");
            RemoveWebServiceLogProcessTest.setting(con, 99413, "PDFEXPORTPATH", Files.createTempDirectory("aac-pdf").toFile().getPath(), "S");
        }
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void runStopsWithItsReasonWithoutFolderOrInvoices() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Each reason is followed by the line "Stopped".
            assertEquals("No directory\nStopped\n", run(con, 99431, 99411));
            assertEquals("Does not exist\nStopped\n", run(con, 99432, 99412));
            assertEquals("No invoices\nStopped\n", run(con, 99433, 99413));
        }
    }

    /** Runs the process for the plant and answers its log, after checking that the run failed. */
    private static String run(Connection con, long id, long plant) throws Exception {
        RemoveWebServiceLogProcessTest.runOnce(con, id, plant, 108, serverId);
        // Status 3 is a failed run; the log is returned only after this check.
        assertEquals(3, TestServer.number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", id));
        return TestServer.logLines(con, id);
    }
}
