/*
 * Tests RunInvoiceDatabaseScripts and the script lookup of IPDDatabaseScriptCustomer on top of the
 * data of PeriodicalInvoiceRunTest, reusing its setup and running each call through its inSession
 * helper. Three scripts come from one insert: I4S2 is active and linked to CUSTOMER, I4S1 is
 * linked but inactive, and I4S0 is active but linked to another customer. The second test adds
 * links only for CUSTOMER + 2, so the execution count asserted for CUSTOMER holds whichever test
 * runs first.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.billing.PeriodicalInvoiceRunTest.inSession;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.dal.database.IPDDatabaseScriptCustomer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The invoice database scripts (RunInvoiceDatabaseScripts, run for each generated invoice): the
 * active scripts linked to the invoice's customer are run and each run is recorded with the
 * invoice; the H2 stand-in has no stored procedures with OUT parameters, so every run records a
 * failure there.
 */
public class RunInvoiceDatabaseScriptsTest {

    private static final long CUSTOMER = 4200050;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server and loads the periodical invoice data first; the scripts below are
        // added on top of it.
        PeriodicalInvoiceRunTest.startServer();
        try (Connection con = TestServer.connection()) {
            // The question marks inside the quoted call text belong to the string literal, so the
            // statement binds only three values: id, code and ACTIVE.
            String script = "insert into DATABASESCRIPT (DATABASESCRIPT_ID, CODE, DESCRIPTION, SCRIPT, ACTIVE, FILENAMEPREFIX, FILENAMEEXTENSION, STORELOCATION) "
                    + "values (?, ?, 'I4 invoice export', '{call I4_INVOICE_EXPORT(?, ?, ?, ?, ?)}', ?, 'I4EXP', 'csv', 0)";
            update(con, script, 4200051, "I4S2", "Y");
            update(con, script, 4200052, "I4S1", "N");
            update(con, script, 4200053, "I4S0", "Y");
            // the customer has its active script 4200051 and the inactive 4200052; 4200053 is another customer's
            String link = "insert into DATABASESCRIPTCUSTOMER (DATABASESCRIPTCUSTOMER_ID, DATABASESCRIPT_ID, CUSTOMER_ID) values (?, ?, ?)";
            update(con, link, 4200051, 4200051, CUSTOMER);
            update(con, link, 4200052, 4200052, CUSTOMER);
            update(con, link, 4200053, 4200053, CUSTOMER + 1);
        }
    }

    @Test
    public void invoiceScriptsOfTheCustomerAreRunAndRecordedWithTheInvoice() throws Exception {
        InvoiceHeader invoice = new InvoiceHeader(4200050);
        invoice.setCustomer(new Customer(CUSTOMER));
        invoice.setInvoiceNumber(420000050);
        String folder = Files.createTempDirectory("inv4-scripts").toString();
        // Runs the scripts of the invoice's customer with a null first argument, language EN,
        // reference I4REF, a comment and the temporary folder.
        boolean ok = inSession(() -> Main.getBean(RunInvoiceDatabaseScripts.class).runInvoiceScript(null, invoice, "EN", "I4REF", "I4 comment", folder));
        // the export procedure is missing on the stand-in: the run reports it
        assertFalse(ok);
        try (Connection con = TestServer.connection()) {
            // One execution only: I4S1 is inactive and I4S0 is linked to another customer.
            assertEquals(1, number(con, "select count(*) from DATABASESCRIPTEXECUTION where CUSTOMER_ID = ?", CUSTOMER));
            assertEquals(4200051, number(con, "select DATABASESCRIPT_ID from DATABASESCRIPTEXECUTION where CUSTOMER_ID = ?", CUSTOMER));
            assertEquals(4200050, number(con, "select INVOICEHEADER_ID from DATABASESCRIPTEXECUTION where CUSTOMER_ID = ?", CUSTOMER));
            // RESULT 1 is what this failed run stores.
            assertEquals(1, number(con, "select RESULT from DATABASESCRIPTEXECUTION where CUSTOMER_ID = ?", CUSTOMER));
            // The reference passed to runInvoiceScript is kept on the execution row.
            assertEquals(1, number(con, "select count(*) from DATABASESCRIPTEXECUTION where CUSTOMER_ID = ? and REFERENCE = 'I4REF'", CUSTOMER));
        }
    }

    @Test
    public void onlyTheActiveLinkedScriptsAreTakenInCodeOrder() throws Exception {
        IPDDatabaseScriptCustomer pd = Main.getBean(IPDDatabaseScriptCustomer.class);
        try (Connection con = TestServer.connection()) {
            // CUSTOMER + 2 gets links to I4S0 and I4S2, the former inserted first.
            update(con, "insert into DATABASESCRIPTCUSTOMER (DATABASESCRIPTCUSTOMER_ID, DATABASESCRIPT_ID, CUSTOMER_ID) values (4200054, 4200053, ?)", CUSTOMER + 2);
            update(con, "insert into DATABASESCRIPTCUSTOMER (DATABASESCRIPTCUSTOMER_ID, DATABASESCRIPT_ID, CUSTOMER_ID) values (4200055, 4200051, ?)", CUSTOMER + 2);
        }
        var scripts = inSession(() -> pd.getDatabaseScriptsForInvoice(CUSTOMER + 2));
        assertEquals(2, scripts.size());
        // I4S0 comes first although its script id is higher than that of I4S2, so the list is
        // ordered by code, not by id.
        assertEquals("I4S0", scripts.get(0).getCode());
        assertEquals("I4S2", scripts.get(1).getCode());
        assertTrue(scripts.get(1).getScript().startsWith("{call I4_INVOICE_EXPORT"));
        // For CUSTOMER only the active I4S2 comes back; the inactive I4S1 is dropped.
        assertEquals("I4S2", inSession(() -> pd.getDatabaseScriptsForInvoice(CUSTOMER)).get(0).getCode());
        // A customer without links gets an empty list, not null.
        assertTrue(inSession(() -> pd.getDatabaseScriptsForInvoice(CUSTOMER + 9)).isEmpty());
    }
}
