/*
 * Drives the Fibu and Exact exports of BookkeepingSystem against the shared test plant and reads
 * the written CSV files back as ISO-8859-1. startServer reuses the server and plant setup of
 * ExportPOKardexShuttleTest. It then adds a country with journal code 70, debtor 6500620 with
 * 30-day payment terms G9PT, a laundry bank and revenue account 8000. Each test inserts its own
 * open transaction through transaction and points the plant's export settings at a fresh temporary
 * folder through settings. It then runs the export within the plant through inPlant and checks the
 * callback's errors, the file lines and the transaction's EXPORTSTATUS.
 */
package obvatia.bl.billing;

import static obvatia.bl.billing.ExportPOKardexShuttleTest.BU;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.PLANT;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.inPlant;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.plant.PDPlant;
import obvatia.util.ABSResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G9: the export of AR transactions to the financial bookkeeping (BookkeepingSystem.exportTransactionsFibu) a
 * client starts writes FINEXPORTFILENAME into the FINEXPORTDIRECTORY folder of the plant: per transaction an IH
 * line (business unit, period, debtor, date, D/C, currency, amount, transaction number, payment terms and their
 * discounts and days, payment type) and an ID line per ledger account it is booked on (account, amount, tax
 * group, VAT line flag), with the decimal sign of EXPBOOKKEEPINGDECIMALSIGN; the transaction is marked exported
 * (status 2). Without a default laundry bank nothing is exported. The Exact export
 * (exportTransactionsExact) writes the same transaction as a header line 0 and a line per ledger account with
 * the journal code of the plant's country.
 */
public class BookkeepingSystemTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        try (Connection con = TestServer.connection()) {
            // Currency 6500100 is the one the transactions use, and journal code 70 reappears as
            // the third field of every Exact line.
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID, JOURNALCODE) values (6500600, 'G6', 6500100, '70')");
            update(con, "update PLANT set COUNTRY_ID = 6500600 where PLANT_ID = ?", PLANT);
            ExportInvoicesToAvenanceTest.masterAccount(con, 6500620, "G9FIBU");
            // The bank is a laundry bank but not the default one; the tests that depend on the
            // default flag set it themselves.
            update(con, "insert into BANKINSTITUTION (BANKINSTITUTION_ID, IDCODE, DESCRIPTION, LAUNDRYBANK, DEFAULTLAUNDRYBANK, ADDRESS_ID, COUNTRY_ID) values (6500610, 'G9F', 'G9 house bank', 'Y', 'N', 6500630, 6500600)");
            // With no discounts and 30 net days, the IH line reads G9PT;0.00;0;0.00;0;30 after the
            // transaction number.
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, DISCOUNTDAYS2, PAYMENTDISCOUNT, PAYMENTDISCOUNT2) "
                    + "values (6500630, 'G9PT', 30, 0, 0, 0, 0)");
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (6500620, 6500630)");
            update(con, "insert into LEDGERACCOUNTS (LEDGERACCOUNTS_ID, ACCOUNTNUMBER, DESCRIPTION) values (6500650, '8000', 'G9 revenue')");
        }
    }

    /** An open invoice transaction of the debtor, booked on the revenue account. */
    private static void transaction(long id, long invoiceNumber) throws Exception {
        try (Connection con = TestServer.connection()) {
            // A debit of 121 on 2026-11-20, with debtor 6500620 as both bill-to and deliver-to,
            // still open and at EXPORTSTATUS 1; it is its own original transaction.
            update(con, "insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, "
                    + "ARTRANSACTIONDATE, DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, INVOICENUMBER, ORIGINALTRANSACTION_ID, TOTALAPPLIEDAMOUNT, "
                    + "ISOPEN_YN, EXPORTSTATUS) values (?, ?, ?, 6500620, 6500620, DATE '2026-11-20', 'D', 1, 6500100, 121, ?, ?, 0, 'Y', 1)", id, BU, BU, invoiceNumber, id);
            // The ledger row takes id + 1 and books the whole 121 on account 8000, so each
            // transaction yields exactly one ID line or Exact detail line.
            update(con, "insert into ARTRANSLEDGERACCOUNTS (ARTRANSLEDGERACCOUNTS_ID, ARTRANSACTION_ID, LEDGERACCOUNTS_ID, AMOUNT, BUSINESSUNIT_ID) values (?, ?, 6500650, 121, ?)",
                    id + 1, id, BU);
        }
    }

    /** The export settings of the plant, into the folder. */
    private static void settings(File dir) throws Exception {
        // The file names are the same in every test, so only the per-test folder keeps each test
        // reading its own file.
        plantSetting(PLANT, "FINEXPORTDIRECTORY", dir.getPath(), "S");
        plantSetting(PLANT, "FINEXPORTFILENAME", "G9FIBU.CSV", "S");
        plantSetting(PLANT, "FINEXPACCFILENAME", "G9ACC.CSV", "S");
        plantSetting(PLANT, "FINEXPCLIENTFILENAME", "G9CLIENT.CSV", "S");
        plantSetting(PLANT, "FINEXPORTFILENAMESUFFIX", "0", "I");
        // With this value the amounts come out with a point, as in 121.00.
        plantSetting(PLANT, "EXPBOOKKEEPINGDECIMALSIGN", "0", "I");
    }

    @Test
    public void transactionsAreWrittenWithTheirLedgerLines() throws Exception {
        File dir = Files.createTempDirectory("g9-fibu").toFile();
        transaction(6500640, 6500641);
        try (Connection con = TestServer.connection()) {
            // Forced back to 'N' because aCommaOfAnAspect4ExportHoldsOnlyForThatExport sets it to
            // 'Y' and JUnit does not fix the test order.
            update(con, "update BANKINSTITUTION set DEFAULTLAUNDRYBANK = 'N' where BANKINSTITUTION_ID = 6500610");
        }
        settings(dir);
        ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res");
        // Exactly one error, the bundle's msgDefaultLaundryBank text, and the folder stays empty.
        assertEquals("[" + res.getString("msgDefaultLaundryBank") + "]", export().errors.toString());
        assertEquals(0, dir.list().length);

        try (Connection con = TestServer.connection()) {
            update(con, "update BANKINSTITUTION set DEFAULTLAUNDRYBANK = 'Y' where BANKINSTITUTION_ID = 6500610");
        }
        // The same transaction 6500640 is exported again, because the failed run left it
        // unexported.
        assertEquals("[]", export().errors.toString());
        List<String> lines = Files.readAllLines(new File(dir, "G9FIBU.CSV").toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(lines.toString(), 2, lines.size());
        // Trace: business unit G9BU, period 11, debtor 6500620, date 20-11-2026, D, currency G9C,
        // amount 121.00, invoice number 6500641, then the payment terms fields.
        assertEquals("IH;G9BU;11;6500620;20-11-2026;D;G9C;121.00;6500641;G9PT;0.00;0;0.00;0;30;0;;;;;;;;;;", lines.get(0));
        assertEquals("ID;8000;121.00;;0.00;N;;;;", lines.get(1));
        try (Connection con = TestServer.connection()) {
            // The export moved the status from 1 to 2.
            assertEquals(2, number(con, "select EXPORTSTATUS from ARTRANSACTION where ARTRANSACTION_ID = 6500640"));
        }
    }

    @Test
    public void exactExportWritesHeaderAndLines() throws Exception {
        File dir = Files.createTempDirectory("g9-exact").toFile();
        transaction(6500670, 6500671);
        settings(dir);
        InvoiceFinalizationTest.Callback callback = new InvoiceFinalizationTest.Callback();
        ArrayList transactions = new ArrayList();
        transactions.add(new ARTransaction(6500670));
        inPlant(PLANT, () -> {
            // the plant of the client's session, loaded with its country (journal code)
            Plant plant = AppServer.getCurrentSession().getCurrentBusinessUnit().getPlant();
            Main.getBean(PDPlant.class).load(plant);
            Main.getBean(PDCountry.class).loadInfo(plant.getCountry());
            // Same period 11 and last argument 0 as the Fibu calls; the default bank flag is not
            // set here.
            Main.getBean(BookkeepingSystem.class).exportTransactionsExact(callback, transactions, 11, 0);
            return null;
        });
        assertEquals("[]", callback.errors.toString());
        List<String> lines = Files.readAllLines(new File(dir, "G9FIBU.CSV").toPath(), StandardCharsets.ISO_8859_1);
        // the header (line 0, type V, journal, period, year, booking number, customer, date) and one line per ledger account
        assertEquals(2, lines.size());
        // Trace from 2026-11-20: year "26" and date "201126". The header carries amount 0.00 with
        // "N", while the detail line carries account 8000 and the 121.00.
        assertEquals("0,\"V\",\"70\",\"11\",\"26\",\"6500671\",\"6500620 G9 master 6500620\",\"201126\",\" \",\"6500620\",,,0.00,\"N\",\"G9C\",1.000000,\"0\",0.00",
                lines.get(0));
        assertEquals("1,\"V\",\"70\",\"11\",\"26\",\"6500671\",\"6500620 G9 master 6500620\",\"201126\",\"8000\",\"6500620\",,,121.00,,\"G9C\",1.000000,\"0\",0.00",
                lines.get(1));
        try (Connection con = TestServer.connection()) {
            assertEquals(2, number(con, "select EXPORTSTATUS from ARTRANSACTION where ARTRANSACTION_ID = 6500670"));
        }
    }

    @Test
    public void aCommaOfAnAspect4ExportHoldsOnlyForThatExport() throws Exception {
        // Transaction 6500680 waits for the second export; the bank is made the default so that
        // export succeeds.
        transaction(6500680, 6500681);
        try (Connection con = TestServer.connection()) {
            update(con, "update BANKINSTITUTION set DEFAULTLAUNDRYBANK = 'Y' where BANKINSTITUTION_ID = 6500610");
        }
        // an Aspect4 export set to commas, of no transactions
        settings(Files.createTempDirectory("g9-aspect4").toFile());
        plantSetting(PLANT, "BOOKKEEPINGSYSTEM", "6", "I");
        plantSetting(PLANT, "CSVGRIDEXPORTSEPARATOR", "1", "I");
        InvoiceFinalizationTest.Callback callback = new InvoiceFinalizationTest.Callback();
        try {
            inPlant(PLANT, () -> {
                // The list is empty, so nothing is exported and only the separator setting can
                // leak into later exports.
                Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(callback, new ArrayList(), 11, 0);
                return null;
            });
        } finally {
            // Removed in finally and the settings list rebuilt, so later tests see the plant
            // without these two settings even when the export throws.
            update("delete from SYSTEMSETTING where NAME in ('BOOKKEEPINGSYSTEM', 'CSVGRIDEXPORTSEPARATOR') and PLANT_ID = ?", PLANT);
            AppServer.getInstance().buildSystemSettingsList();
        }
        // The callback is reused below, so this empty check keeps the first export's errors from
        // mixing with the second's.
        assertEquals("[]", callback.errors.toString());
        // the next export keeps the semicolons
        File dir = Files.createTempDirectory("g9-after-aspect4").toFile();
        settings(dir);
        ArrayList transactions = new ArrayList();
        transactions.add(new ARTransaction(6500680));
        inPlant(PLANT, () -> {
            Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(callback, transactions, 11, 0);
            return null;
        });
        List<String> lines = Files.readAllLines(new File(dir, "G9FIBU.CSV").toPath(), StandardCharsets.ISO_8859_1);
        // Still semicolons: the comma applied only to the Aspect4 export.
        assertEquals("IH;G9BU;11;6500620;20-11-2026;D;G9C;121.00;6500681;G9PT;0.00;0;0.00;0;30;0;;;;;;;;;;", lines.get(0));
    }

    /**
     * Always exports transaction 6500640 of the first test for period 11; callers read the
     * returned callback's errors.
     */
    private static InvoiceFinalizationTest.Callback export() throws Exception {
        InvoiceFinalizationTest.Callback callback = new InvoiceFinalizationTest.Callback();
        ArrayList transactions = new ArrayList();
        transactions.add(new ARTransaction(6500640));
        inPlant(PLANT, () -> {
            Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(callback, transactions, 11, 0);
            return null;
        });
        return callback;
    }
}
