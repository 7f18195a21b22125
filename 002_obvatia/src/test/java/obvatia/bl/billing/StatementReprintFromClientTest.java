/*
 * Sets up a plant with its own currency, business unit, statement sequence, monthly statement
 * frequency, settings and payment terms, plus two debtors with open AR items. The class setup then
 * has the billing service generate and print the statement of one debtor at the end of last month,
 * and keeps the generated number and printed text in static fields. Before each test the plant's
 * STATEMENT print jobs are deleted, so printedText sees only the file that test's own print made.
 * The tests check the generated statement, a reprint by number through a callback, and a print in
 * the Leef layout whose footer ages the open amount.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.setting;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.billing.PrintInvoiceToTextFileTest.inPlantSession;
import static obvatia.bl.billing.PrintInvoiceToTextFileTest.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7/G10: the client makes the statements of its selection and prints them (BillingService.printAndExportStatement
 * with a statement generator), or prints again the statement numbers its callback holds (without one), as a text
 * file under ASCIIPRINTSTATEMENT; the Leef layout (PrintStatementToTextFileLeef) prints the same statement
 * with its lines and the open amount aged into the 30/60/90-day buckets of its footer.
 */
public class StatementReprintFromClientTest {

    /**
     * One number serves as the id of the plant, its currency, business unit, statement frequency
     * and payment terms, so these rows point at each other through the same value.
     */
    private static final long PLANT = 9130700;
    private static final long DEBTOR = 9130701;
    private static long statementNumber;
    private static String generatedText;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'A15', 'AU15 statements', 2, 2, 0)", PLANT);
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'AU15P', 'AU15 statement plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'AU15PBU', 'AU15 statement unit', ?)", PLANT, PLANT);
            // The sequence name carries the unit code AU15PBU, and its first value 913070001 is
            // the statement number the first test expects.
            update(con, "create sequence if not exists SEQ_STATEMENT_AU15PBU start with 913070001");
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION) values (?, 110, 'Monthly')", PLANT);
            update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE) values (?, ?, 2)", PLANT, PLANT);
            setting(con, PLANT, "LOGDESTINATION", "0", "I");
            setting(con, PLANT, "ARAGINGMETHOD", "1", "I");
            setting(con, PLANT, "MAXDISCOUNTCASHAPPL", "0", "F");
            setting(con, PLANT, "ASCIIPRINTSTATEMENT", "Y", "B");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS) values (?, 'A15NET30', 30)", PLANT);
            // the client's selection is customer 9130701; 9130702 has open items as well
            for (long id = DEBTOR; id <= DEBTOR + 1; id++) {
                update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Statement street 15', '9130', 'Statement city')", id);
                update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, "
                        + "INVOICEADDRESS_ID, VISITADDRESS_ID, MAILADDRESS_ID, MASTERACCOUNT_ID) values (?, ?, ?, 'Y', ?, ?, ?, 1, ?, ?, ?, ?)",
                        id, id, id == DEBTOR ? "AU15 statement debtor" : "AU15 other debtor", PLANT, PLANT, id, id, id, id, id);
                update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", id, id);
                update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, STATEMENTFREQUENCY_ID, PAYMENTTERMS_ID, FINANCECHARGEDAYS, FINANCECHARGEPUTON) "
                        + "values (?, ?, ?, 0, 0)", id, PLANT, PLANT);
            }
            // open before the cut-off date (the end of last month): 60 of an invoice of 70 days before it, 25 of one of 4 days before it
            openItem(con, DEBTOR, DEBTOR, 100, 40, 71);
            openItem(con, DEBTOR + 10, DEBTOR, 25, 0, 5);
            // This item belongs to the other debtor, outside the selection DEBTOR to DEBTOR, so it
            // must stay off both the statement and the print.
            openItem(con, DEBTOR + 20, DEBTOR + 1, 30, 0, 5);
        }
        // Rebuilds the server's settings list after the setting rows above are written and before
        // anything is generated.
        AppServer.getInstance().buildSystemSettingsList();
        // the client makes the statements of its selection at the end of last month and prints them
        Date cutOff = Date.valueOf(LocalDate.now().withDayOfMonth(1).minusDays(1));
        CallbackObject callback = new CallbackObject("AU15GENERATE");
        // Runs in a session of the test plant and unit. The range DEBTOR to DEBTOR and the
        // StatementGenerator bean make this call generate statements before printing; the reprint
        // test passes none.
        inPlantSession(PLANT, "AU15P", PLANT, "AU15PBU", () -> Main.getBean(BillingService.class).printAndExportStatement(callback, 0, DEBTOR, DEBTOR, PLANT,
                false, null, null, -1, PLANT, cutOff, cutOff, cutOff, Main.getBean(StatementGenerator.class), null));
        statementNumber = number("select INVOICENUMBER from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", DEBTOR);
        // Taken here because each test's @Before deletes the STATEMENT files this print left.
        generatedText = printedText();
    }

    private static void openItem(Connection con, long id, long debtor, double amount, double applied, int daysBeforeMonth) throws Exception {
        update(con, "insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, "
                + "DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, TOTALAPPLIEDAMOUNT, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN, INVOICENUMBER) "
                + "values (?, ?, ?, ?, ?, 'D', 1, ?, ?, ?, ?, ?, 'Y', ?)", id, PLANT, debtor, debtor, Date.valueOf(LocalDate.now().withDayOfMonth(1).minusDays(daysBeforeMonth)), PLANT, amount, applied, PLANT, id, id);
    }

    /**
     * Each print must leave exactly one file for printedText, so files from the setup or an
     * earlier test are removed first.
     */
    @Before
    public void clearPrintJobs() throws Exception {
        for (Path old : printed("AU15P", "STATEMENT")) {
            Files.delete(old);
        }
    }

    @Test
    public void clientMakesTheStatementsOfItsSelectionAndPrintsThem() throws Exception {
        assertEquals(913070001, statementNumber);
        // PREBILLAMOUNT is scaled by 100, so 60 + 25 = 85.00 compares as the whole number 8500.
        assertEquals(8500, number("select PREBILLAMOUNT * 100 from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", DEBTOR));
        // The second debtor was outside the selection, and the test expects -1 for its statement
        // number, where no statement row was written.
        assertEquals(-1, number("select INVOICENUMBER from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", DEBTOR + 1));
        assertTrue(generatedText, generatedText.contains("AU15 statement debtor") && generatedText.contains("85.00") && !generatedText.contains("AU15 other"));
    }

    @Test
    public void clientReprintsTheStatementsOfItsCallback() throws Exception {
        CallbackObject callback = new CallbackObject("AU15STATEMENTS");
        // The callback holds the existing statement number. The call passes no generator and a
        // zero range, so that number is printed again rather than a new statement being made.
        callback.addProcessedObject(Long.valueOf(statementNumber));
        inPlantSession(PLANT, "AU15P", PLANT, "AU15PBU", () -> Main.getBean(BillingService.class).printAndExportStatement(callback, 0, 0, 0, 0, false,
                null, null, 0, PLANT, new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), null, null));
        String text = printedText();
        // INV 9130701 is the first open item, whose INVOICENUMBER is its own id, DEBTOR.
        assertTrue(text, text.contains("AU15 statement debtor") && text.contains("INV 9130701") && text.contains("85.00"));
    }

    @Test
    public void leefLayoutAgesTheOpenAmount() throws Exception {
        inPlantSession(PLANT, "AU15P", PLANT, "AU15PBU", () -> Main.getBean(PrintStatementToTextFileLeef.class)
                .printStatementsOnTrans(null, new ArrayList<>(Arrays.asList(statementNumber)), 0, false, new Date(System.currentTimeMillis())));
        String text = printedText();
        // the footer's buckets: 25 current, 60 over 60 days, 85 in all
        String footer = Arrays.stream(text.split("\r\n")).filter(l -> l.contains("85.00")).findFirst().orElse("");
        // Runs of spaces are collapsed so the check does not depend on the layout's column widths.
        assertTrue(text, footer.replaceAll(" +", " ").trim().startsWith("25.00 60.00 85.00"));
    }

    private static String printedText() throws Exception {
        List<Path> files = printed("AU15P", "STATEMENT");
        // The list of files is the failure message, so an extra or missing print shows which files
        // were found.
        assertEquals(files.toString(), 1, files.size());
        // Read as ISO-8859-1, the same charset the other tests use for the printed text.
        return new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
    }
}
