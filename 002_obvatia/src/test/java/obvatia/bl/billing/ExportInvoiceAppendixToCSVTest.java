package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Invoice appendix lines of an export session are written to the plant's CSVEXPORTDIR, one
 * folder and file per bill-to customer, separated by a semicolon only while the plant's
 * CSVGRIDEXPORTSEPARATOR is 2.
 */
public class ExportInvoiceAppendixToCSVTest {

    private static boolean gaveBusinessUnit;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // the export reads the settings of the plant of the session's business unit (plant 1)
        gaveBusinessUnit = TestServer.serverSessionBusinessUnit();
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (gaveBusinessUnit) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void semicolonSeparatorHoldsOnlyForExportsMadeWhileItIsSet() throws Exception {
        File dir = Files.createTempDirectory("appendixcsv").toFile();
        try (Connection con = TestServer.connection()) {
            TestServer.setting(con, 1, "CSVEXPORTDIR", dir.getAbsolutePath(), "S");
            TestServer.setting(con, 1, "CSVGRIDEXPORTSEPARATOR", "2", "I");
            line(con, 4550301);
            line(con, 4550302);
        }
        try {
            AppServer.getInstance().buildSystemSettingsList();
            export(4550301);
            update("delete from SYSTEMSETTING where NAME = 'CSVGRIDEXPORTSEPARATOR' and PLANT_ID = 1");
            AppServer.getInstance().buildSystemSettingsList();
            export(4550302);
        } finally {
            update("delete from SYSTEMSETTING where NAME in ('CSVGRIDEXPORTSEPARATOR', 'CSVEXPORTDIR') and PLANT_ID = 1");
            AppServer.getInstance().buildSystemSettingsList();
        }
        assertEquals("INV4550301;4550301;", row(dir, 4550301).substring(0, 19));
        assertEquals("INV4550302,4550302,", row(dir, 4550302).substring(0, 19));
    }

    /** An invoice appendix line of bill-to customer &lt;id&gt; in export session &lt;id&gt;. */
    private static void line(Connection con, long id) throws Exception {
        update(con, "insert into CSVEXPORT (CSVEXPORT_ID, EXPORTED, INVOICENO, BILLTOCUSTOMERNO, DELTOCUSTOMERNO, DELTOCUSTOMERNAME, YEAR, WEEK,"
                + " INVOICELINETYPECODE, INVOICELINETYPEDESC, CODE, DESCRIPTION, QUANTITY, PRICE, AMOUNT, DISCOUNTPERCENTAGE, CSVEXPORTSESSIONNO,"
                + " CSVEXPORTTYPE) values (?, 'N', ?, ?, ?, 'Ward', '2030', '11', '1', 'Rent', 'P1', 'Towel', '2', '1.5', '3.0', '0', ?, 0)",
                id, "INV" + id, String.valueOf(id), String.valueOf(id), id);
    }

    /** Exports the invoice appendix lines of the session with an export of its own. */
    private static void export(long csvExportSessionNo) throws Exception {
        ExportInvoiceAppendixToCSV export = Main.getBean(ExportInvoiceAppendixToCSV.class);
        TestServer.inTransaction(() -> {
            export.exportToInvoiceCSV(csvExportSessionNo);
            return null;
        });
    }

    /** The first row of the one file of the bill-to customer. */
    private static String row(File dir, long customerNo) throws Exception {
        File[] files = new File(dir, String.valueOf(customerNo)).listFiles();
        assertEquals(1, files.length);
        return Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1).get(0);
    }
}
