package obvatia.bl.billing;

import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-57: the EDIFakt OIO invoice export (EDIFaktSystem.exportInvoicesToEDIFaktOIO, started by the plant process
 * switch) needs the EDIFAKTOIO licence module of its plant: without it the run ends without error before it
 * makes its export folder or reads an invoice.
 */
public class EDIFaktOIOLicenceTest {

    private static final long PLANT = 9130800;

    @Test
    public void exportStopsAtTheLicenceCheck() throws Exception {
        TestServer.start();
        // The EDIFAKT subfolder is only named here, never created. Its absence at the end shows
        // that the run stopped before making its export folder.
        File folder = new File(Files.createTempDirectory("au15oio").toFile(), "EDIFAKT");
        try (Connection con = TestServer.connection()) {
            TestServer.process(con, 57, "Export invoices to EDIFakt OIO");
            TestServer.plant(con, PLANT, "AU15E");
            TestServer.setting(con, PLANT, "EDIFAKTDIRECTORY", folder.getPath(), "S");
            // The settings list is rebuilt so the run sees the plant setting just written.
            AppServer.getInstance().buildSystemSettingsList();
            // This is a precondition: with the module licensed, the run would go on to the export.
            assertFalse(AppServer.getInstance().hasModule("AU15E", "EDIFAKTOIO"));
            TestServer.runOnce(con, 9130857, PLANT, 57);
            // The process log lines serve as the failure message when the status is not 2.
            assertEquals(logLines(con, 9130857), 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 9130857"));
        }
        assertFalse(folder.exists());
    }
}
