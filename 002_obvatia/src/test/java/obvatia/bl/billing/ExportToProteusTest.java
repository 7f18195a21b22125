package obvatia.bl.billing;

import static obvatia.bl.billing.ExportPOKardexShuttleTest.PLANT;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.inPlant;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.plantSetting;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.Test;

/**
 * G9: the customer export to the route planning system a client starts (ExportToProteus.exportCustomersDepartments)
 * writes &lt;unit&gt;_CUSTOMER.ASC into the EXPORTDIRPROTEUS folder: one fixed-width record per customer of the
 * business unit in the number range (record type 0071, unit, number, name, search name, visit address, ...,
 * debtor number or 0, legal name split at "|").
 */
public class ExportToProteusTest {

    @Test
    public void customersOfTheRangeAreWritten() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        File dir = Files.createTempDirectory("g9-proteus").toFile();
        try (Connection con = TestServer.connection()) {
            // The master account's code G9PROT is the 15-character search name in the record
            // checked below.
            ExportInvoicesToAvenanceTest.masterAccount(con, 6500800, "G9PROT");
        }
        plantSetting(PLANT, "EXPORTDIRPROTEUS", dir.getPath(), "S");
        InvoiceFinalizationTest.Callback callback = new InvoiceFinalizationTest.Callback();
        inPlant(PLANT, () -> {
            // The number range is the single customer 6500800, which keeps other customers of the
            // unit out of the file.
            Main.getBean(ExportToProteus.class).exportCustomersDepartments(new ProxyCallbackProgressListener(callback), true, false, 6500800, 6500800, 0);
            return null;
        });
        assertEquals("[]", callback.errors.toString());
        // The file name is the unit code followed by _CUSTOMER.ASC. It is read as ISO-8859-1 so
        // that each character is one column of the fixed-width record.
        List<String> lines = Files.readAllLines(new File(dir, "G9BU_CUSTOMER.ASC").toPath(), StandardCharsets.ISO_8859_1);
        // only the customer of the range, though others of the unit exist (when other tests of the package ran)
        assertEquals(1, lines.size());
        String line = lines.get(0);
        // The fields are left-aligned and space-padded: name to 30, search name to 15, then a
        // blank field of 30, then the visit street to 30.
        assertTrue(line, line.startsWith("0071G9BUS06500800" + String.format("%-30s", "G9 master 6500800") + String.format("%-15s", "G9PROT")
                + " ".repeat(30) + String.format("%-30s", "Master street 1")));
        // the debtor is the customer itself (number 0), then the legal name split at "|"
        assertTrue(line, line.endsWith("00000000" + String.format("%-30s", "G9 Master Ltd") + "    " + String.format("%-30s", "Linen division")));
    }

    @Test
    public void exportedCustomersGetTheirExportDate() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        File dir = Files.createTempDirectory("g9-proteus-date").toFile();
        try (Connection con = TestServer.connection()) {
            ExportInvoicesToAvenanceTest.masterAccount(con, 6500820, "G9PROTD");
        }
        plantSetting(PLANT, "EXPORTDIRPROTEUS", dir.getPath(), "S");
        inPlant(PLANT, () -> {
            // Again a one-customer range, so the marking below concerns only customer 6500820.
            Main.getBean(ExportToProteus.class).exportCustomersDepartments(new ProxyCallbackProgressListener(new InvoiceFinalizationTest.Callback()), true, false, 6500820, 6500820, 0);
            return null;
        });
        assertEquals(1, Files.readAllLines(new File(dir, "G9BU_CUSTOMER.ASC").toPath(), StandardCharsets.ISO_8859_1).size());
        // the written customer is marked exported, so a run for new customers only skips it
        try (Connection con = TestServer.connection()) {
            assertEquals(1, number(con, "select count(*) from CUSTOMER where CUSTOMER_ID = 6500820 and EXPORTDATEFIN is not null"));
        }
    }
}
