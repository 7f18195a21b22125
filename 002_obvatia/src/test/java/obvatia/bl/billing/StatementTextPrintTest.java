/*
 * Builds a plant whose id is also its business unit's, with a statement sequence, monthly
 * statement frequency, settings and four debtors. It writes a shell script as the print batch and
 * runs plant process 106 once in the class setup. The first two tests check that single run: which
 * debtors got a statement, its number and amounts, the text file in the plant's print jobs folder,
 * and the arguments the batch script recorded. The third test turns the text print off, gives one
 * more debtor an open item and runs the process again to check the PDF export and the e-mail
 * status.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSFolders;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-106 with G10: the statements plant process (StatementGeneratorProcess.generatePrintAndExportStatements →
 * StatementGenerator) makes one statement per debtor with open items at the cut-off date, and with
 * ASCIIPRINTSTATEMENT prints them as a text file (PrintStatementToTextFile) in the plant's print jobs folder
 * and hands the file to the print batch of PRINTBATCHPATH.
 */
public class StatementTextPrintTest {

    private static final long DAY = 24L * 3600 * 1000;
    /**
     * PLANT also serves as the id of the currency, statement frequency and payment terms; BU has
     * the same value but is used where the business unit is meant.
     */
    private static final long PLANT = 4700000;
    private static final long BU = 4700000;
    private static final long DEBTOR = 4700001;

    /**
     * A temporary folder named in PRINTBATCHPATH; it holds the batch script and the printed.txt
     * file that the script writes.
     */
    private static File batchFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        batchFolder = Files.createTempDirectory("b4batch").toFile();
        try (Connection con = TestServer.connection()) {
            // The merge keyed on PROCESS_ID updates process 106 if the row already exists, instead
            // of failing on a duplicate key.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (106, 'Statements', 'Statements', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'B4C', 'Statement test', 2, 2, 0)", PLANT);
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'B4P', 'Statement test plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'B4BU', 'Statement test unit', ?)", BU, PLANT);
            // The sequence's first value, 470000001, is the statement number the first test
            // expects.
            TestServer.update(con, "create sequence if not exists SEQ_STATEMENT_B4BU start with 470000001");
            // the plant's monthly statement frequency (number 110)
            TestServer.update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (?, 110, 'Monthly')", PLANT);
            TestServer.update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE) values (?, ?, 2)", PLANT, PLANT);
            setting(con, "LOGDESTINATION", "0", "I");
            setting(con, "ARAGINGMETHOD", "1", "I");
            setting(con, "MAXDISCOUNTCASHAPPL", "0", "F");
            setting(con, "ASCIIPRINTSTATEMENT", "Y", "B");
            setting(con, "PRINTBATCHPATH", batchFolder.getPath(), "S");
            TestServer.update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS) values (?, 'B4NET30', 30)", PLANT);
            // 4700001 owes 60 of an old invoice; 4700002's open invoice and payment net to zero; 4700003's only
            // item is dated after the cut-off date; 4700004 gets its item in the test of the report-server print
            for (long id = DEBTOR; id <= DEBTOR + 3; id++) {
                TestServer.update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Statement street 4', '4700', 'Statement city')", id);
                TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, "
                        + "INVOICEADDRESS_ID, VISITADDRESS_ID, MAILADDRESS_ID, MASTERACCOUNT_ID) values (?, ?, ?, 'Y', ?, ?, ?, 1, ?, ?, ?, ?)",
                        id, id, "B4 statement debtor " + (id - DEBTOR + 1), PLANT, BU, id, id, id, id, id);
                TestServer.update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", id, id);
                TestServer.update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, STATEMENTFREQUENCY_ID, PAYMENTTERMS_ID, FINANCECHARGEDAYS, FINANCECHARGEPUTON) "
                        + "values (?, ?, ?, 0, 0)", id, PLANT, PLANT);
            }
            // 100 with 40 applied, dated 90 days ago, leaves 60 open: the statement amount the
            // first test checks.
            openItem(con, DEBTOR, DEBTOR, "D", 1, 100, 40, -90);
            // A debit of 50 dated 60 days ago and, on the next line, a credit of 50 dated 45 days
            // ago net to 0 for debtor 2.
            openItem(con, DEBTOR + 11, DEBTOR + 1, "D", 1, 50, 0, -60);
            openItem(con, DEBTOR + 12, DEBTOR + 1, "C", 4, 50, 0, -45);
            // Passing days = 1 dates this item one day after today.
            openItem(con, DEBTOR + 21, DEBTOR + 2, "D", 1, 70, 0, 1);
            // Rebuilds the server's settings list after the setting rows above are merged and
            // before the process runs.
            AppServer.getInstance().buildSystemSettingsList();
            // the print batch of the statements writes down what it was given
            File batch = new File(batchFolder, "PRINTSTATEMENT.BAT");
            // Despite the .BAT name, this is a shell script that writes all its arguments into
            // printed.txt in the same folder, so the test can read what the process handed it.
            Files.write(batch.toPath(), ("#!/bin/sh\necho \"$@\" > \"" + new File(batchFolder, "printed.txt") + "\"\n").getBytes(StandardCharsets.ISO_8859_1));
            // The file is marked executable so the script can be run directly.
            batch.setExecutable(true);
            // Plant process 4700006 runs here once; the first two tests read its status, log and
            // results.
            runOnce(con, 4700006, 106);
        }
    }

    @Test
    public void statementOfTheOpenItemsIsPrintedAsText() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The process log is the failure message, so a status other than 2 shows what the run
            // wrote.
            assertEquals(logLines(con, 4700006), 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 4700006"));
            // numbered from the unit's statement sequence, for the 60 still open
            assertEquals(470000001, number(con, "select INVOICENUMBER from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", DEBTOR));
            assertEquals(6000, number(con, "select PREBILLAMOUNT * 100 from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", DEBTOR));
            // the debtor's number is kept on the statement, as its exports read it
            assertEquals(DEBTOR, number(con, "select BILLTOCUSTOMERNUMBER from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", DEBTOR));
            // Summing the lines whose ARTRANSACTION_ID is DEBTOR, the first open item, gives 60
            // scaled to 6000, the same as the header amount.
            assertEquals(6000, number(con, "select sum(l.AMOUNT) * 100 from STATEMENTLINE l join INVOICEHEADER h on h.INVOICEHEADER_ID = l.INVOICEHEADER_ID "
                    + "where h.DOCUMENTTYPE = 2 and h.BILLTOCUSTOMER_LINK_ID = ? and l.ARTRANSACTION_ID = ?", DEBTOR, DEBTOR));
            List<Path> files = printed();
            // Only debtor 1 gets a statement, so the run prints a single STATEMENT file.
            assertEquals(files.toString(), 1, files.size());
            String text = new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
            // INV 4700001 is the open item whose INVOICENUMBER is its own id.
            assertTrue(text, text.contains("B4 statement debtor 1") && text.contains("INV 4700001") && text.contains("60.00"));
            // the file went to the print batch with the plant's code
            String batchArgs = new String(Files.readAllBytes(new File(batchFolder, "printed.txt").toPath()), StandardCharsets.ISO_8859_1);
            // The recorded arguments must name the printed file and end with the plant code B4P.
            assertTrue(batchArgs, batchArgs.contains(files.get(0).getFileName().toString()) && batchArgs.trim().endsWith("B4P"));
        }
    }

    @Test
    public void noStatementForABalanceOfZeroOrItemsAfterTheCutOff() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Neither the net-zero debtor nor the debtor with only a future-dated item gets a
            // statement header.
            assertEquals(0, number(con, "select count(*) from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID in (?, ?)", DEBTOR + 1, DEBTOR + 2));
            // This test has no @Before, so it reads the file the setup run printed.
            String text = new String(Files.readAllBytes(printed().get(0)), StandardCharsets.ISO_8859_1);
            assertFalse(text, text.contains("B4 statement debtor 2") || text.contains("B4 statement debtor 3"));
        }
    }

    /** Without ASCIIPRINTSTATEMENT the statement goes to the report server of the server's settings: the test names none. */
    @Test
    public void statementIsPrintedAndExportedWithoutANamedReportServer() throws Exception {
        try (Connection con = TestServer.connection()) {
            File exportFolder = Files.createTempDirectory("b4pdf").toFile();
            // The merge in setting overwrites ASCIIPRINTSTATEMENT for the plant rather than adding
            // a row; the export path gets a trailing separator.
            setting(con, "ASCIIPRINTSTATEMENT", "N", "B");
            setting(con, "PDFEXPORTPATH", exportFolder.getPath() + File.separator, "S");
            AppServer.getInstance().buildSystemSettingsList();
            // Only this debtor is switched to statements by e-mail.
            TestServer.update(con, "update CUSTOMERBILLINGINFO set SENDSTATEMENTBYEMAIL = 'Y' where CUSTOMER_ID = ?", DEBTOR + 3);
            // 80 dated 90 days ago, fully open, so debtor 4 now gets a statement on this run.
            openItem(con, DEBTOR + 31, DEBTOR + 3, "D", 1, 80, 0, -90);
            // A second plant process id keeps this run's status and log apart from those of the
            // setup run.
            runOnce(con, 4700007, 106);
            String log = logLines(con, 4700007);
            assertEquals(log, 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 4700007"));
            long statement = number(con, "select INVOICENUMBER from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", DEBTOR + 3);
            // The PDF is expected in a folder named after the debtor's id under PDFEXPORTPATH, as
            // Statement_ followed by the statement number.
            assertTrue(log, new File(exportFolder, (DEBTOR + 3) + File.separator + "Statement_" + statement + ".pdf").isFile());
            assertEquals(log, 1, number(con, "select EMAILSTATUS from INVOICEHEADER where INVOICENUMBER = ?", statement));
        }
    }

    /** An open AR item of a debtor, dated days from today, with what has been applied to it. */
    private static void openItem(Connection con, long id, long debtor, String debitCredit, long type, double amount, double applied, int days) throws Exception {
        // The SQL adds the cast days to CURRENT_DATE, so a negative value dates the item in the
        // past. ORIGINALTRANSACTION_ID and INVOICENUMBER both take the item's own id.
        TestServer.update(con, "insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, "
                + "DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, TOTALAPPLIEDAMOUNT, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN, INVOICENUMBER) "
                + "values (?, ?, ?, ?, CURRENT_DATE + cast(? as int), ?, ?, ?, ?, ?, ?, ?, 'Y', ?)", id, BU, debtor, debtor, days, debitCredit, type, PLANT, amount, applied, BU, id, id);
    }

    /** The statement files of the test plant's print jobs folder. */
    private static List<Path> printed() throws Exception {
        // The folder is looked up by the plant code B4P, the same code the batch script receives.
        File folder = new File(ABSFolders.getInstance().getPrintJobsFolder("B4P"));
        try (Stream<Path> all = Files.list(folder.toPath())) {
            // Only names beginning with STATEMENT count, so other print jobs in the folder are
            // ignored.
            return all.filter(p -> p.getFileName().toString().startsWith("STATEMENT")).collect(Collectors.toList());
        }
    }

    private static void setting(Connection con, String name, String value, String type) throws Exception {
        // The merge is keyed on NAME and PLANT_ID, so calling it again for the same name replaces
        // the value; every setting is stored for the test plant.
        TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, ?, '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, PLANT, value, type);
    }

    /** Stores a plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, long process) throws Exception {
        // Passes the test plant along so that each plant process belongs to it.
        TestServer.runOnce(con, id, PLANT, process);
    }

}
