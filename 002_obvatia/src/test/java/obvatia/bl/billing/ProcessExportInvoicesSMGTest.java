package obvatia.bl.billing;

import static obvatia.bl.billing.PrintInvoiceToTextFileTest.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-113: the plant process that exports the finalized periodical invoices of each business unit for external
 * printing (ProcessExportInvoicesSMG): the invoices become PDF files of the export folder (through the report
 * server), an index file of the run lists them, and each invoice is marked with the run's number so that the
 * next run leaves it out.
 */
public class ProcessExportInvoicesSMGTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 4700400;
    private static final long BU = 4700400;
    private static final long CUSTOMER = 4700401;
    private static final long INVOICE = 4700411;

    private static long serverId;
    private static File exportFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        exportFolder = Files.createTempDirectory("b4smg").toFile();
        try (Connection con = TestServer.connection()) {
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            exec(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (113, 'Export invoices for external printing', 'ExportInvoicesSMG', 'Y', 1, CURRENT_TIMESTAMP)");
            exec(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, 'BX')", PLANT);
            exec(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'B4X', 'Export test', 2, 2, 0)", PLANT);
            exec(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'B4X', 'Export test plant', LANGUAGE_ID, 'Y', 'N', 0, ?, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT, PLANT);
            exec(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, EXTINVOICESNUMBERPREFIX) values (?, 'B4XBU', 'Export test unit', ?, 'B4')", BU, PLANT);
            exec(con, "create sequence if not exists SEQ_EXTPRINTINVOICES_B4XBU start with 47");
            for (String[] s : new String[][] { { "LOGDESTINATION", "0", "I" }, { "EXPDIREXTINVOICE", exportFolder.getPath(), "S" } }) {
                exec(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                        + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values (?, ?, 'General', ?, ?, '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", s[0], PLANT, s[1], s[2]);
            }
            exec(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, "
                    + "MASTERACCOUNT_ID) values (?, ?, 'B4 export customer', 'Y', ?, ?, ?, 1, ?, ?)", CUSTOMER, CUSTOMER, PLANT, BU, CUSTOMER, PLANT, CUSTOMER);
            exec(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            // the debtor's invoices are printed externally
            exec(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PRINTINVOICE) values (?, 2)", CUSTOMER);
            // a finalized invoice, and one that an earlier run exported already
            for (long id : new long[] { INVOICE, INVOICE + 1 }) {
                exec(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                        + "DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMERNUMBER, DELTOCUSTOMERNUMBER, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE, PARENTINVOICEHEADER_ID, "
                        + "PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, EXTERNALPRINTDATE) values (?, ?, CURRENT_DATE, 1102, ?, ?, ?, ?, ?, ?, 0, 1, -999, 25, 25, 25, ?)",
                        id, id, BU, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, PLANT, id == INVOICE ? null : new java.sql.Date(System.currentTimeMillis()));
                exec(con, "insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID) values (?)", id);
            }
        }
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void finalizedInvoicesAreExportedOnceWithAnIndexOfTheRun() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 4700406, 113);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 4700406"));
            // the ZIP of run 47 holds its index, naming the invoice billed to its customer, and the invoice as PDF
            File[] zips = exportFolder.listFiles((dir, name) -> name.matches("47_\\d{8}\\.ZIP"));
            assertEquals(1, zips.length);
            Map<String, String> entries = new HashMap<>();
            try (ZipFile zip = new ZipFile(zips[0])) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1));
                }
            }
            String index = entries.get("47.txt");
            assertTrue(entries.keySet().toString(), index != null && index.startsWith("4700401,4700401,4700411,BILL,1\r\n"));
            assertTrue(index, index.contains("ANZFAKT:1") && !index.contains("4700412"));
            assertTrue(entries.keySet().toString(), entries.get("I_4700401_4700411.pdf").contains("report=Invoice.rpt"));
            // marked with the run: the next run of the unit finds nothing to export
            assertEquals(47, number(con, "select EXTERNALPRINTRUN from INVOICEHEADER where INVOICEHEADER_ID = ?", INVOICE));
            runOnce(con, 4700407, 113);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 4700407"));
            assertEquals(0, exportFolder.listFiles((dir, name) -> name.startsWith("48")).length);
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and EXTERNALPRINTDATE is not null", INVOICE));
        }
    }

    /** Stores a plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, long process) throws Exception {
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + DAY);
        exec(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, ?, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, PLANT, process, tomorrow, tomorrow, serverId);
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
