package obvatia.bl.billing;

import static obvatia.bl.billing.ExportPOKardexShuttleTest.PLANT;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.inPlant;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.plantSetting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.Test;

/**
 * G9: the EDIFACT invoice export a client starts for a master account (EDIFaktSystem.exportInvoicesToEDIFakt)
 * opens EDIFAKTFILENAME_&lt;search name&gt;.txt in the EDIFAKTDIRECTORY folder of the plant and stops with a
 * message, leaving it empty, while the business unit has no ILN number. The formats behind that check need
 * their licensed modules (or, for bookkeeping system 10, an Oracle procedure), so the test ends at the check.
 */
public class EDIFaktSystemTest {

    @Test
    public void exportStopsWithoutIlnNumber() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        File dir = Files.createTempDirectory("g9-edifakt").toFile();
        try (Connection con = TestServer.connection()) {
            // The master account's search name G9EDI becomes part of the file name.
            ExportInvoicesToAvenanceTest.masterAccount(con, 6500500, "G9EDI");
        }
        plantSetting(PLANT, "EDIFAKTDIRECTORY", dir.getPath(), "S");
        plantSetting(PLANT, "EDIFAKTFILENAME", "G9EDI", "S");
        // The expected message is read from the same bundle, so the assertion holds in whatever
        // language that bundle resolves to.
        ABSResourceBundle res = ABSResourceBundle.getBundle("EdiFakt_Res");

        InvoiceFinalizationTest.Callback callback = export();
        assertEquals("[" + res.getString("ILN_Number_not") + " G9BU]", callback.errors.toString());
        // The name is EDIFAKTFILENAME G9EDI, then "_", then the search name G9EDI.
        File file = new File(dir, "G9EDI_G9EDI.txt");
        assertTrue(file.exists());
        // The file is opened before the ILN check, so it exists but nothing is written to it.
        assertEquals(0, file.length());
    }

    private static InvoiceFinalizationTest.Callback export() throws Exception {
        InvoiceFinalizationTest.Callback callback = new InvoiceFinalizationTest.Callback();
        inPlant(PLANT, () -> {
            Main.getBean(EDIFaktSystem.class).exportInvoicesToEDIFakt(new ProxyCallbackProgressListener(callback), 6500500,
                    Date.valueOf("2026-11-01"), Date.valueOf("2026-11-30"));
            return null;
        });
        return callback;
    }
}
