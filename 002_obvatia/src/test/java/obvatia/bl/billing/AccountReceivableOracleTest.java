package obvatia.bl.billing;

import static obvatia.dal.billing.CloseRemitBatchPortalTest.exec;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.number;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.plant;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.process;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.runOnce;
import static obvatia.dal.billing.CloseRemitBatchPortalTest.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-40: the plant process that imports the late charges of the Oracle AR system
 * (AccountReceivableOracle.importOracleAccountReceivableLateCharge) books one finance charge per fixed-width line
 * of IMPORTLATECHARGEFILE (customer number, amount, cut-off date MMDDYYYY), skips lines of unknown customers,
 * updates the charge of a debtor and date it already has, and moves the file to the Processed folder beside it.
 */
public class AccountReceivableOracleTest {

    private static final long PLANT = 5300400;
    private static final long CUSTOMER = 5300401;

    @Test
    public void lateChargesAreBookedOncePerDebtorAndDate() throws Exception {
        TestServer.start();
        File folder = Files.createTempDirectory("p5c-ar").toFile();
        File file = new File(folder, "latecharges.txt");
        try (Connection con = TestServer.connection()) {
            process(con, 40, "Import Oracle AR late charges");
            plant(con, PLANT, "P5C5");
            setting(con, PLANT, "IMPORTLATECHARGEFILE", file.getPath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            exec(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, LANGUAGE_ID) values (?, ?, 'P5C late charges', 'Y', 1)", CUSTOMER, CUSTOMER);
            exec(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);

            write(file, line(CUSTOMER, "12.50", "11302026") + line(5399999, "7.00", "11302026"));
            runOnce(con, 5300410, PLANT, 40);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5300410"));
            assertEquals(1250, number(con, "select AMOUNTDUE * 100 from FINANCECHARGE where CUSTOMER_LINK_ID = ? and CUTOFFDATE = DATE '2026-11-30'", CUSTOMER));
            assertEquals(0, number(con, "select count(*) from FINANCECHARGE where CUSTOMER_LINK_ID = 5399999"));
            assertFalse(file.exists());
            assertTrue(new File(new File(folder, "Processed"), "latecharges.txt").isFile());

            // a new file for the same debtor and date replaces the amount
            write(file, line(CUSTOMER, "20.00", "11302026"));
            runOnce(con, 5300411, PLANT, 40);
            assertEquals(1, number(con, "select count(*) from FINANCECHARGE where CUSTOMER_LINK_ID = ?", CUSTOMER));
            assertEquals(2000, number(con, "select AMOUNTDUE * 100 from FINANCECHARGE where CUSTOMER_LINK_ID = ?", CUSTOMER));
        }
    }

    /**
     * D-42: the invoice-info export writes the finalized, not yet exported invoices of the plant, tab-separated,
     * to FINEXPORTDIRECTORY/FINEXPORTFILENAME and marks them exported, so a second run leaves them out.
     */
    @Test
    public void invoiceInfoGoesToTheConfiguredFileOnce() throws Exception {
        TestServer.start();
        long plant = 5800100;
        File folder = Files.createTempDirectory("p6c-ar").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 42, "Export Oracle AR invoice info");
            plant(con, plant, "P6C1");
            setting(con, plant, "FINEXPORTDIRECTORY", folder.getPath(), "S");
            setting(con, plant, "FINEXPORTFILENAME", "arinvoices.txt", "S");
            AppServer.getInstance().buildSystemSettingsList();
            exec(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5800101, 'P6CBU2', 'P6C AR unit', ?)", plant);
            invoice(con, 5800110, "2");
            invoice(con, 5800111, "1");
            runOnce(con, 5800120, plant, 42);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5800120"));
            File file = new File(folder, "arinvoices.txt");
            assertEquals("5800110\t2026-03-02\t5800102\tP6C debtor\t10\t12" + System.lineSeparator(),
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 5800110 and EXPORTED = 'Y'"));

            runOnce(con, 5800121, plant, 42);
            assertEquals(0, file.length());
        }
    }

    private static void invoice(Connection con, long id, String status) throws Exception {
        exec(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, BILLTOCUSTOMERNUMBER, BILLTOCUSTOMERNAME, "
                + "TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, INVOICEBUSINESSUNIT_ID, DOCUMENTTYPE, STATUS_ID) select ?, ?, DATE '2026-03-02', 5800102, "
                + "'P6C debtor', 10, 12, 5800101, 1, STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = ?", id, id, status);
    }

    /** One record: customer number in columns 6-13, amount in 38-49, cut-off date in 49-57. */
    private static String line(long customerNumber, String amount, String date) {
        return String.format("%-6s%-7d%25s%11s%s\n", "AR", customerNumber, "", amount, date);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
