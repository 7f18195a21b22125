/*
 * Drives the invoice job plant process end to end and checks the invoices, job schedule status and
 * log mail it leaves. A loopback SMTP listener runs on its own thread and records the mail the job
 * sends. The same class also calls the persistence beans that pick up and mark miscellaneous
 * charges, emblems and garment sales, and that find an invoice already made for a period. The
 * class setup stores one plant, unit, monthly customer and invoice job, and every test then works
 * on those shared rows. Tests run in name order, so the generation run's invoice already exists
 * when the simulation run looks at the same period. Each mail test writes MAILPORT for its own
 * listener and reloads the settings before it starts the run. Bean calls go through inSession,
 * which opens a nested session of the test unit and a committed transaction.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.scan.IPDEmblemHistory;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * D-75: the invoice job plant process (ApplicationAccessService.invoiceJob → InvoiceJobGenerator)
 * generates the invoices of its business unit with the periodical generator, finalizes them and
 * mails the logs of the run to the address of the business unit (an SMTP listener of the test).
 * The generation run goes before the simulation run (name order): the simulation then finds the
 * period invoiced. (A simulation run that does make an invoice keeps its invoice header: its
 * transaction joins the plant process's one, so it is not rolled back.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InvoiceJobGeneratorTest {

    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The plant id also serves as the key of the currency, country, frequency, job, turnover
     * group, address, customer and link rows set up below.
     */
    private static final long PLANT = 98000;
    private static final long BU = 98000;

    /** One-connection SMTP listener: keeps the recipients and the data of the mail. */
    static class SmtpListener implements Runnable {
        /**
         * Bound to the loopback address with a backlog of 1 and port 0, so the system picks a free
         * port that the tests copy into MAILPORT.
         */
        final ServerSocket server;
        /**
         * Filled on the listener thread and read by the test only after join or after the run has
         * ended.
         */
        final List<String> recipients = new ArrayList<>();
        /**
         * Each DATA line is followed by '\n'. A failure of the listener is appended here too, so
         * it shows up in a failing mail assertion.
         */
        final StringBuilder data = new StringBuilder();

        SmtpListener() throws Exception {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // accept gives up after 20 seconds. The resulting exception lands in the catch below,
            // which lets the thread end when no mail is sent.
            server.setSoTimeout(20000);
        }

        @Override
        public void run() {
            // Serves a single connection. Try-with-resources closes the socket and both streams on
            // return or failure.
            try (Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                // The SMTP client waits for this 220 greeting before it sends its first command.
                out.print("220 localhost\r\n");
                out.flush();
                String line;
                while ((line = in.readLine()) != null) {
                    // The upper-cased copy is used only for matching commands. The recipient is
                    // cut from the original line.
                    String cmd = line.toUpperCase();
                    if (cmd.startsWith("RCPT")) {
                        // Keeps the text between the first '<' and the first '>' of the RCPT
                        // command.
                        recipients.add(line.substring(line.indexOf('<') + 1, line.indexOf('>')));
                        out.print("250 OK\r\n");
                    } else if (cmd.startsWith("DATA")) {
                        // 354 asks the client for the message. It is read until the line holding a
                        // single dot, which ends the SMTP data.
                        out.print("354 go on\r\n");
                        out.flush();
                        while ((line = in.readLine()) != null && !line.equals(".")) {
                            data.append(line).append('\n');
                        }
                        // Acknowledges the whole message once the terminating dot is read.
                        out.print("250 queued\r\n");
                    } else if (cmd.startsWith("QUIT")) {
                        // QUIT is answered and ends the listener, which closes the connection.
                        out.print("221 bye\r\n");
                        out.flush();
                        return;
                    } else {
                        // Every other command, such as the greeting or the sender, gets a plain
                        // 250.
                        out.print("250 OK\r\n");
                    }
                    // The writer's auto-flush acts only on println, so each reply written with
                    // print is flushed by hand.
                    out.flush();
                }
            } catch (Exception e) {
                data.append("LISTENER FAILED: ").append(e);
            }
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // All rows below are committed through one connection before any test runs.
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // A merge, as another class on the same database also stores process 75.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (75, 'Invoice job', 'InvoiceJob', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (98000, 'BIL', 'Invoice job test', 2, 2, 0)");
            TestServer.update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (98000, 'BI', 'Invoice job country', 98000)");
            // Takes the language of plant 1.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'BIL', 'Invoice job test plant', LANGUAGE_ID, 'Y', 'N', 0, 98000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'BILBU', 'Invoice job test unit', ?)", BU, PLANT);
            // Settings of this plant only, stored through the merge helper at the end of the
            // class.
            setting(con, "INVOICEJOBLOGDIR", Files.createTempDirectory("billing-invoicejob").toString(), "S");
            setting(con, "LOGDESTINATION", "1", "I");
            // Matches the listener's loopback address. The port is set by each mail test.
            setting(con, "SMTPSERVERNAME", "127.0.0.1", "S");
            setting(con, "MAILUSERNAME", " ", "S");
            setting(con, "MAILUSERPASSWORD", " ", "S");
            // The mail settings of document type 6 for this plant give the subject that the first
            // test looks for in the mail.
            TestServer.update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, SUBJECT, BODY, PLANT_ID, DELAY) "
                    + "values (98000, 6, 'invoicejob@bil.test', 'BIL invoice job', 'Logs of the invoice job', ?, 0)", PLANT);
            // a monthly invoice frequency of the plant
            TestServer.update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (98000, 'BIL monthly', 3, 'N', 3)");
            // Makes the monthly frequency the plant's default for document type 0.
            TestServer.update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, DEFAULTFREQUENCY) values (?, 98000, 0, 'Y')", PLANT);
            // the invoice job of the unit: invoice type 1 (cut-off date), its logs mailed to the unit's address
            TestServer.update(con, "insert into INVOICEJOB (INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, INVOICEFREQUENCY_ID, INVOICETYPE, EXCLUDECUSTOMERSINCLUSTER, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (98000, 'BILJOB', 'Invoice job test', 'Y', 98000, 1, 'N', 1, CURRENT_TIMESTAMP)");
            // EMAILADDRESS is the recipient of the logs. SIMULATIONRUN and GENERATIONRUN pick
            // which run types mail them, and the simulation test turns the first off.
            TestServer.update(con, "insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, EMAILADDRESS, SIMULATIONRUN, "
                    + "GENERATIONRUN, SYSTEMUSER_ID, TIMESTAMP) values (98000, 98000, ?, 'billing@bil.test', 'Y', 'Y', 1, CURRENT_TIMESTAMP)", BU);
            // the rent invoice line type of the plant
            TestServer.update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (98000)");
            // A rent type (type 1) enabled for the plant, sequence 1.
            TestServer.update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (98000, 'BIL rent', 1, 98000)");
            TestServer.update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 98000, 1)", PLANT);
            // The miscellaneous charge type (type 15), sequence 2, in the same turnover group that
            // the charges use.
            TestServer.update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (98015, 'BIL misc', 15, 98000)");
            TestServer.update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 98015, 2)", PLANT);
            // the invoice numbers of the unit
            TestServer.update(con, "create sequence if not exists SEQ_INVOICE_BILBU start with 980000001");
            // a small customer of the unit, invoiced monthly, its own debtor
            TestServer.update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (98000, 'Billing street 1', '9800', 'Billing city')");
            TestServer.update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (98000)");
            // The customer is its own debtor and master account and takes the unit as its default
            // and invoice unit.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                    + "values (98000, 98000, 'BIL customer', 'Y', 98000, ?, ?, 98000, 1, 98000, 98000, 98000, 98000, 98000, 0)", BU, BU);
            // the customer is served and invoiced by the unit
            TestServer.update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (98000, 'BIL', 'BIL default cost center', 98000)");
            // The activity that the customer activities row refers to.
            TestServer.update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (98000, 'BIL')");
            // (invoiced up to a month ago; the charges not related to an activity go with it)
            TestServer.update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                    + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (98000, 98000, ?, ?, 98000, CURRENT_DATE - 30, 'Y', 'N')", BU, BU);
            // Link id 98000 is the one that charges and invoice headers use in the assertions.
            TestServer.update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (98000, 98000)");
            // No CONSOLIDATEDINVOICE value is given here.
            TestServer.update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (98000, 98000)");
        }
        // Reloads the settings cache so the values stored above are read.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void invoiceJobGeneratesFinalizesAndMailsItsLogs() throws Exception {
        // The listener is accepting before the run, so the job's mail connection finds it.
        SmtpListener listener = new SmtpListener();
        Thread thread = new Thread(listener);
        thread.start();
        try (Connection con = TestServer.connection()) {
            // The port the system chose for this listener, followed by a reload so the job picks
            // it up.
            setting(con, "MAILPORT", String.valueOf(listener.server.getLocalPort()), "I");
            AppServer.getInstance().buildSystemSettingsList();
            // a generation run (type 1) due today, cut off today
            TestServer.update(con, "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, PROCESSINGDATE, TYPERUN, PRIORITY, STATUS, "
                    + "AUTOSCHEDULENEXTRUN, CUTOFFDATE, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) values (98001, 98000, CURRENT_DATE, 1, 1, 1, 'N', "
                    + "CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)");
            // one miscellaneous charge of the customer to invoice
            TestServer.update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, "
                    + "QUANTITY, PRICE, AMOUNT, TURNOVERGROUP_ID) values (98001, 98000, ?, CURRENT_DATE - 1, 'BIL set-up charge', 2, 12.5, 25, 98000)", BU);

            // Runs plant process 98075 of the invoice job once.
            runOnce(con, 98075);
            // Waits for the listener to finish, which happens after QUIT or after its 20 second
            // accept timeout.
            thread.join(20000);

            // The plant process ended with status 2.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 98075"));
            // generated, then closed (status 4: finished run of a generation)
            assertEquals(4, number(con, "select STATUS from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = 98001"));
            // the logs of the unit went to the unit's address, with the OK log of the run
            assertEquals(List.of("billing@bil.test"), listener.recipients);
            String mail = listener.data.toString();
            // The subject comes from the email settings row of the setup.
            assertTrue(mail, mail.contains("Subject: BIL invoice job"));
            // (?s) lets '.' cross line breaks. The log name is the job code, unit code, eight date
            // digits, hours 'h' minutes and the OK suffix.
            assertTrue(mail, mail.matches("(?s).*filename=BILJOB_BILBU_\\d{8}_\\d\\dh\\d\\d_OK\\.log.*"));
            // The missing prices and unprocessed notes logs are attached as well.
            assertTrue(mail, mail.contains("_MissingPrices.log") && mail.contains("_NotProcessedNotes.log"));

            // the run made one invoice of the customer, with the charge as its line and total, and finalized it
            long invoice = number(con, "select INVOICEHEADER_ID from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = 98000 and DOCUMENTTYPE = 1");
            // Guards the lookup before the amounts are compared.
            assertTrue("no invoice generated", invoice > 0);
            // The charge now points at the invoice that took it.
            assertEquals(invoice, number(con, "select INVOICEHEADER_ID from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = 98001"));
            // The charges on the invoice in hundredths, at least 2500 for this charge (2 × 12.50 =
            // 25.00).
            long charged = number(con, "select sum(AMOUNT) * 100 from MISCELLANEOUSCHARGE where INVOICEHEADER_ID = ?", invoice);
            assertTrue(charged >= 2500);
            // The line sum and the header total must both match whatever charges the invoice took.
            assertEquals(charged, number(con, "select sum(AMOUNT) * 100 from INVOICELINE where INVOICEHEADER_ID = ?", invoice));
            assertEquals(charged, number(con, "select TOTALAMOUNTEXCLVAT * 100 from INVOICEHEADER where INVOICEHEADER_ID = ?", invoice));
            // finalized: numbered from the unit's sequence, billed to the customer's debtor
            assertEquals(980000001, number(con, "select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", invoice));
            assertEquals(98000, number(con, "select BILLTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoice));
        } finally {
            // Closing the server socket also ends an accept still waiting.
            listener.server.close();
        }
    }

    @Test
    public void simulationRunOfAnInvoicedPeriodCountsNothingAndMailsOnlyWhenAsked() throws Exception {
        SmtpListener listener = new SmtpListener();
        Thread thread = new Thread(listener);
        thread.start();
        try (Connection con = TestServer.connection()) {
            setting(con, "MAILPORT", String.valueOf(listener.server.getLocalPort()), "I");
            // Reloads so the job uses this listener's port.
            AppServer.getInstance().buildSystemSettingsList();
            // the unit wants the logs of generation runs only
            TestServer.update(con, "update INVOICEJOBBUSINESSUNIT set SIMULATIONRUN = 'N' where INVOICEJOBBUSINESSUNIT_ID = 98000");
            // TYPERUN 0 makes a simulation run, due today.
            TestServer.update(con, "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, PROCESSINGDATE, TYPERUN, PRIORITY, STATUS, "
                    + "AUTOSCHEDULENEXTRUN, CUTOFFDATE, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) values (98002, 98000, CURRENT_DATE, 0, 1, 1, 'N', "
                    + "CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)");
            // A fresh charge of 40.00 in the period that the generation run already invoiced.
            TestServer.update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, "
                    + "QUANTITY, PRICE, AMOUNT, TURNOVERGROUP_ID) values (98002, 98000, ?, CURRENT_DATE - 2, 'BIL extra charge', 1, 40, 40, 98000)", BU);
            // The header count before the run, compared after it.
            long invoices = number(con, "select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = 98000");
            try {
                // Runs plant process 98076 of the invoice job once.
                runOnce(con, 98076);
            } finally {
                // Turns the flag back on even if the run fails, so the stored rows match the setup
                // again.
                TestServer.update(con, "update INVOICEJOBBUSINESSUNIT set SIMULATIONRUN = 'Y' where INVOICEJOBBUSINESSUNIT_ID = 98000");
            }
            // The plant process itself ended with status 2.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 98076"));
            // a simulation run ends with status 5 and no mail
            assertEquals(5, number(con, "select STATUS from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = 98002"));
            // the customer's period has its invoice (the generation run): no second one is counted or made
            assertEquals(0, number(con, "select INVOICECREATED from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = 98002"));
            // The schedule's total is zero as well, in hundredths.
            assertEquals(0, number(con, "select TOTALVALUEEXCLVAT * 100 from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = 98002"));
            // The new charge is left without an invoice.
            assertEquals(0, number(con, "select nvl(INVOICEHEADER_ID, 0) from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = 98002"));
            // The run added no invoice header for the customer.
            assertEquals(invoices, number(con, "select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = 98000"));
            // Read after the run has ended. The listener thread may still be waiting in accept at
            // this point.
            assertTrue(listener.recipients.toString(), listener.recipients.isEmpty());
        } finally {
            // Closing the socket ends the waiting accept, so the thread can finish.
            listener.server.close();
            // 25 seconds is longer than the listener's 20 second accept timeout.
            thread.join(25000);
        }
    }

    @Test
    public void miscellaneousChargesAreTakenOnceFromTheirPeriod() throws Exception {
        // The charges use fixed dates in March 2026 and link 98010, which no other test uses.
        try (Connection con = TestServer.connection()) {
            // customer 98010: a charge in the period, one before it, one cancelled, one of another unit
            TestServer.update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, AMOUNT) "
                    + "values (98011, 98010, ?, DATE '2026-03-10', 'in period', 10)", BU);
            // Created in February, before the March period.
            TestServer.update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, AMOUNT) "
                    + "values (98012, 98010, ?, DATE '2026-02-10', 'before', 20)", BU);
            // Falls in the period but is cancelled.
            TestServer.update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, AMOUNT, CANCELLED) "
                    + "values (98013, 98010, ?, DATE '2026-03-11', 'cancelled', 30, 'Y')", BU);
            // Falls in the period but belongs to unit 1.
            TestServer.update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, AMOUNT) "
                    + "values (98014, 98010, 1, DATE '2026-03-12', 'other unit', 40)");
        }
        // The bean is called only inside inSession, which gives it a session and a transaction.
        IPDMiscellaneousCharge pd = Main.getBean(IPDMiscellaneousCharge.class);
        Date from = Date.valueOf("2026-03-01");
        Date to = Date.valueOf("2026-03-31");
        // With this unit and the March period, only 98011 qualifies: 98012 is too early, 98013 is
        // cancelled and 98014 belongs to unit 1.
        assertEquals(List.of(98011L), ids(inSession(() -> pd.getNotInvoicedLines(98010, 0, BU, from, to))));
        // a unit of -1 (no invoice unit check) takes the charges of every unit
        assertEquals(List.of(98011L, 98014L), ids(inSession(() -> pd.getNotInvoicedLines(98010, 0, -1, from, to))));
        // without a period start everything up to the billing date
        assertEquals(List.of(98012L, 98011L), ids(inSession(() -> pd.getNotInvoicedLines(98010, 0, BU, to))));

        // the invoice takes the charge; the cancelled one is closed with it, not charged
        InvoiceHeader invoice = new InvoiceHeader(98010);
        // The customer, unit and end date are the fields the marking calls can read from the
        // invoice.
        invoice.setCustomer(new Customer(98010));
        invoice.setInvoiceBusinessUnit(new BusinessUnit(BU));
        invoice.setEndDate(to);
        // Both marking calls run in one committed transaction.
        inSession(() -> {
            pd.setLinesToInvoiced(pd.getNotInvoicedLines(98010, 0, BU, from, to), invoice);
            pd.setCancelledLinesToInvoiced(invoice);
            return null;
        });
        // Once marked, the charge is no longer returned.
        assertTrue(inSession(() -> pd.getNotInvoicedLines(98010, 0, BU, from, to)).isEmpty());
        try (Connection con = TestServer.connection()) {
            // The charge taken now carries invoice id 98010.
            assertEquals(98010, number(con, "select INVOICEHEADER_ID from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = 98011"));
            // The cancelled charge gets the same invoice id, without being charged.
            assertEquals(98010, number(con, "select INVOICEHEADER_ID from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = 98013"));
            // The February charge lies outside the period and stays unlinked.
            assertEquals(0, number(con, "select nvl(INVOICEHEADER_ID, 0) from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = 98012"));
        }
    }

    @Test
    public void emblemsToInvoiceAreTakenFromTheirUnitAndPeriodAndMarkedOnce() throws Exception {
        // Four emblems of link 86000 built from one insert: in the period, before it, of unit 1,
        // and already invoiced with status 1.
        try (Connection con = TestServer.connection()) {
            // customer 86000: an emblem in the period, one before it, one of another unit, one already invoiced (status 1)
            String insert = "insert into EMBLEMHISTORY (EMBLEMHISTORY_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, ISSUEDATE, QUANTITY, EMBLEMCHARGE, AMOUNT, STATUS) "
                    + "values (?, 86000, ?, ?, 1, 2.5, 2.5, ?)";
            // 86001: this unit, March, open (status 0).
            TestServer.update(con, insert, 86001, BU, Date.valueOf("2026-03-10"), 0);
            // 86002: this unit, February.
            TestServer.update(con, insert, 86002, BU, Date.valueOf("2026-02-10"), 0);
            // 86003: unit 1, March.
            TestServer.update(con, insert, 86003, 1, Date.valueOf("2026-03-11"), 0);
            // 86004: this unit, March, but status 1.
            TestServer.update(con, insert, 86004, BU, Date.valueOf("2026-03-12"), 1);
        }
        IPDEmblemHistory pd = Main.getBean(IPDEmblemHistory.class);
        Customer customer = new Customer(86000);
        Date from = Date.valueOf("2026-03-01");
        Date to = Date.valueOf("2026-03-31");
        // Only 86001 qualifies. Lists are compared in order, so the expected ids are in issue-date
        // order.
        assertEquals(List.of(86001L), ids(inSession(() -> pd.getLinesToInvoice(new BusinessUnit(BU), customer, from, to))));
        // no unit (no invoice unit check): every unit; no start: everything up to the date
        assertEquals(List.of(86001L, 86003L), ids(inSession(() -> pd.getLinesToInvoice(null, customer, from, to))));
        // Without a start date, February's 86002 comes first, then 86001.
        assertEquals(List.of(86002L, 86001L), ids(inSession(() -> pd.getLinesToInvoice(new BusinessUnit(BU), customer, to))));
        // the customer activities keep the emblems of their process units
        CustomerActivities otherUnit = new CustomerActivities();
        // A process unit of 1 keeps only the emblem of unit 1.
        otherUnit.setProcessBusinessUnit(new BusinessUnit(1));
        assertEquals(List.of(86003L), ids(inSession(() -> pd.getLinesToInvoice(null, customer, from, to, new ArrayList<>(List.of(otherUnit))))));

        InvoiceHeader invoice = new InvoiceHeader(86000);
        // The emblems of this unit and period are marked in one committed transaction.
        inSession(() -> {
            pd.setLinesToInvoiced(pd.getLinesToInvoice(new BusinessUnit(BU), customer, from, to), invoice);
            return null;
        });
        // Once marked, nothing is left for the unit and period.
        assertTrue(inSession(() -> pd.getLinesToInvoice(new BusinessUnit(BU), customer, from, to)).isEmpty());
        try (Connection con = TestServer.connection()) {
            // Marking sets both the invoice id and status 1.
            assertEquals(86000, number(con, "select INVOICEHEADER_ID from EMBLEMHISTORY where EMBLEMHISTORY_ID = 86001 and STATUS = 1"));
            // The February emblem lies outside the period and is left alone.
            assertEquals(0, number(con, "select nvl(INVOICEHEADER_ID, 0) from EMBLEMHISTORY where EMBLEMHISTORY_ID = 86002"));
        }
    }

    @Test
    public void garmentSalesOfWorkOrdersAreTakenOnlyWhenAskedAndMarkedOnce() throws Exception {
        try (Connection con = TestServer.connection()) {
            // customer 86100: a sale in the period (on the last day, late), one of a work order line, one after the period
            String insert = "insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, CUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, SALESDATE, WORKORDERLINE_ID, "
                    + "QUANTITY, SALESPRICE, AMOUNT) values (?, 86100, ?, ?, ?, 1, 30, 30)";
            // Sold at 18:00 on the last day, and still inside a period ending 2026-03-31.
            TestServer.update(con, insert, 86101, BU, Timestamp.valueOf("2026-03-31 18:00:00"), null);
            TestServer.update(con, insert, 86102, BU, Timestamp.valueOf("2026-03-15 10:00:00"), 86102);
            // Sold on the first day after the period.
            TestServer.update(con, insert, 86103, BU, Timestamp.valueOf("2026-04-01 08:00:00"), null);
        }
        IPDGarmentSalesHistory pd = Main.getBean(IPDGarmentSalesHistory.class);
        Customer customer = new Customer(86100);
        Date from = Date.valueOf("2026-03-01");
        Date to = Date.valueOf("2026-03-31");
        // With false, the work order sale is left out.
        assertEquals(List.of(86101L), ids(inSession(() -> pd.getLinesToInvoice(new BusinessUnit(BU), customer, from, to, false))));
        // With true, it is included and comes first by sales date.
        assertEquals(List.of(86102L, 86101L), ids(inSession(() -> pd.getLinesToInvoice(new BusinessUnit(BU), customer, from, to, true))));
        // another unit has none of them
        assertTrue(inSession(() -> pd.getLinesToInvoice(new BusinessUnit(1), customer, from, to, true)).isEmpty());

        InvoiceHeader invoice = new InvoiceHeader(86100);
        inSession(() -> {
            // Marks only the sale without a work order.
            pd.setLinesToInvoiced(pd.getLinesToInvoice(new BusinessUnit(BU), customer, from, to, false), invoice);
            return null;
        });
        // The work order sale stays available for a later call that asks for it.
        assertEquals(List.of(86102L), ids(inSession(() -> pd.getLinesToInvoice(new BusinessUnit(BU), customer, from, to, true))));
        try (Connection con = TestServer.connection()) {
            // The marked sale carries the invoice id and status 1.
            assertEquals(86100, number(con, "select INVOICEHEADER_ID from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = 86101 and STATUS = 1"));
        }
    }

    @Test
    public void anInvoiceOfThePeriodKeepsTheCustomerFromASecondOne() throws Exception {
        // The period check that keeps a customer from getting a second invoice for the same
        // period.
        IPDInvoiceHeader pd = Main.getBean(IPDInvoiceHeader.class);
        Date from = Date.valueOf("2026-05-01");
        Date to = Date.valueOf("2026-05-31");
        // no invoice yet: -1, for the unit and for any unit
        assertEquals(-1L, (long) inSession(() -> pd.existsGeneratedInvoice(98020, BU, from, to, null)));
        // -1 means no invoice was found, also when the unit is -1 and so any unit counts.
        assertEquals(-1L, (long) inSession(() -> pd.existsGeneratedInvoice(98020, -1, from, to, null)));
        try (Connection con = TestServer.connection()) {
            // An invoice of customer link 98020 for exactly May 2026 at this unit.
            TestServer.update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICEDATE, STARTDATE, ENDDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                    + "DELTOCUSTOMER_LINK_ID, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE) values (98021, DATE '2026-05-31', DATE '2026-05-01', DATE '2026-05-31', "
                    + "1101, ?, 98020, 98020, 98000, 1, 1)", BU);
        }
        // Returns the id of the existing header.
        assertEquals(98021L, (long) inSession(() -> pd.existsGeneratedInvoice(98020, BU, from, to, null)));
        // A unit of -1 also finds it.
        assertEquals(98021L, (long) inSession(() -> pd.existsGeneratedInvoice(98020, -1, from, to, null)));
        // another unit's period is free, and so is the next month
        assertEquals(-1L, (long) inSession(() -> pd.existsGeneratedInvoice(98020, 1, from, to, null)));
        // A June period does not overlap it, so -1 again.
        assertEquals(-1L, (long) inSession(() -> pd.existsGeneratedInvoice(98020, BU, Date.valueOf("2026-06-01"), Date.valueOf("2026-06-30"), null)));
    }

    /** Runs a call in a session of the test business unit, in a transaction committed at the end. */
    private static <R> R inSession(Callable<R> call) throws Exception {
        // A dummy session of the test plant, which the beans take their context from.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        // The unit carries its code and plant, not only its id.
        bu.setCode("BILBU");
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        // Made the current session for the call.
        AppServer.startNestedSession(session);
        try {
            // Runs the call in a transaction that is committed at the end.
            return BillingServiceTest.inTransaction().run(call);
        } finally {
            // Ends the nested session even when the call throws.
            AppServer.endNestedSession();
        }
    }

    private static List<Long> ids(ArrayList list) {
        List<Long> ids = new ArrayList<>();
        for (Object o : list) {
            // Each element must be a PersistentObject. The order is kept, so the assertions also
            // check the order.
            ids.add(((PersistentObject) o).getID());
        }
        return ids;
    }

    // ------------------------------------------------------------ helpers

    private static void setting(Connection con, String name, String value, String type) throws Exception {
        // Merged on NAME and PLANT_ID, so setting MAILPORT again in a later test replaces the
        // earlier value. VALUE is quoted to be read as a column name.
        TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, ?, '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, PLANT, value, type);
    }

    /** Stores the invoice job plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Runs the plant process with this id for the test plant's invoice job process 75.
        TestServer.runOnce(con, id, PLANT, 75);
    }

}
