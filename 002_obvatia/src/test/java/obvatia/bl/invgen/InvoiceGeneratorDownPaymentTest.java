/*
 * Sets up a plant, unit and customer with two down payments, the rent and down payment line types,
 * and an invoice job of the unit, then runs the down payment generator and the periodical invoice
 * job against that data. generate gets the customers from the IPDCustomer lookup, fills a
 * periodical invoice DTO with today as both invoice date and down payment date, and runs the
 * generator in a nested session of the unit through inSessionOfTheUnit. The first test checks the
 * invoice that is made and that a second run adds none. The second test finalizes that invoice,
 * schedules the job for today, runs it once, and checks the credit line and the down payment link
 * row it marks. Both tests read the rows that startServer inserts once for the class.
 */
package obvatia.bl.invgen;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.callback.CallbackObject;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6 down payment: InvoiceGeneratorDownPayment makes for each customer with a down payment due on
 * the down payment date one invoice of type 8 with a down payment line (line type 32) of its amount,
 * linked to the down payment (the line is due on the invoice's end date); a second run for the same
 * date finds the down payment invoiced already and makes none. Once that invoice is finalized, the
 * periodical invoice of the period (invoice job) credits the down payment line.
 */
public class InvoiceGeneratorDownPaymentTest {

    /**
     * Plant, unit and customer all use 9121000, each as the key of a different table, and the
     * customer link below uses it too.
     */
    private static final long PLANT = 9121000;
    private static final long BU = 9121000;
    private static final long CUSTOMER = 9121000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // Rows go in dependency order, currency before country, country before plant, plant
            // before unit, because each refers to the earlier one by id.
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (9121000, 'DPC', 'Down payment', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9121000, 'DP', 'Down payment country', 9121000)");
            // The plant copies LANGUAGE_ID from plant 1 through insert ... select; if there is no
            // plant 1, no row is inserted.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'DPP', 'Down payment plant', LANGUAGE_ID, 'Y', 'N', 0, 9121000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'DPBU', 'Down payment unit', ?)", BU, PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (9121000, 'DP monthly', 3, 'N', 3)");
            // the rent and down payment (32) line types of the plant
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (9121000)");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9121001, 'DP rent', 1, 9121000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9121001, 1)", PLANT);
            // Line type 9121032 is the type the tests look for on both the down payment invoice
            // and the credit line; it is registered for the plant with sequence number 2, after
            // the rent type.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9121032, 'DP down payment', 32, 9121000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9121032, 2)", PLANT);
            // The sequence is named with the unit code DPBU, the same code that unit() sets.
            update(con, "create sequence if not exists SEQ_INVOICE_DPBU start with 912100001");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9121000, 'Down payment street 1', '9121', 'DP city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (9121000)");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                    + "values (?, 9121000, 'DP customer', 'Y', 9121000, ?, ?, ?, 1, 9121000, 9121000, 9121000, ?, 9121000, 0)", CUSTOMER, BU, BU, CUSTOMER, CUSTOMER);
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (9121000, 'DPCC', 'DP cost center', ?)", CUSTOMER);
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (9121000, 'DPA')");
            // The customer's activity is invoiced and processed by the same unit, with frequency
            // 9121000 and a cut-off date 30 days back.
            update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                    + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (?, 9121000, ?, ?, 9121000, CURRENT_DATE - 30, 'Y', 'N')", CUSTOMER, BU, BU);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 9121000)", CUSTOMER);
            // a down payment of 150 due from today (its start date), and one that ended before it
            update(con, "insert into CUSTOMERDOWNPAYMENT (CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, STARTDATE, ENDDATE, COSTCENTER_ID, AMOUNT, "
                    + "INVOICEFREQUENCY_ID, PAYMENTTERMS_ID) values (9121001, ?, CURRENT_DATE, CURRENT_DATE + 30, 9121000, 150, 9121000, 9121000)", CUSTOMER);
            // This second down payment of 70 ran from 90 days ago to 40 days ago, so it ends well
            // before today's down payment date; the first test expects only one line, the one for
            // 9121001.
            update(con, "insert into CUSTOMERDOWNPAYMENT (CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, STARTDATE, ENDDATE, COSTCENTER_ID, AMOUNT, "
                    + "INVOICEFREQUENCY_ID, PAYMENTTERMS_ID) values (9121002, ?, CURRENT_DATE - 90, CURRENT_DATE - 40, 9121000, 70, 9121000, 9121000)", CUSTOMER);
            // the invoice job of the unit (its periodical run credits the down payment)
            TestServer.process(con, 75, "Invoice job");
            // The job log goes to a newly created temporary directory, so each start of the class
            // writes to an empty one.
            TestServer.setting(con, PLANT, "INVOICEJOBLOGDIR", Files.createTempDirectory("downpayment-invoicejob").toString(), "S");
            TestServer.setting(con, PLANT, "LOGDESTINATION", "1", "I");
            update(con, "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, DEFAULTFREQUENCY) values (?, 9121000, 0, 'Y')", PLANT);
            // The job bills with frequency 9121000, and its unit row for BU turns the generation
            // run on and the simulation run off.
            update(con, "insert into INVOICEJOB (INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, INVOICEFREQUENCY_ID, INVOICETYPE, EXCLUDECUSTOMERSINCLUSTER, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (9121000, 'DPJOB', 'Down payment job', 'Y', 9121000, 1, 'N', 1, CURRENT_TIMESTAMP)");
            update(con, "insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, SIMULATIONRUN, "
                    + "GENERATIONRUN, SYSTEMUSER_ID, TIMESTAMP) values (9121000, 9121000, ?, 'N', 'Y', 1, CURRENT_TIMESTAMP)", BU);
        }
        // Built only after the setup connection has closed, so the rows and both settings above
        // are present when the settings list is built.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /** Callback of the dialog: keeps the messages of the run. */
    static class Callback extends CallbackObject {
        private static final long serialVersionUID = 1L;
        /**
         * Each Callback keeps its own list, so the list that generate returns holds only the
         * messages of that one run.
         */
        final List<String> messages = new ArrayList<String>();

        Callback() {
            super("DOWNPAYMENTTEST");
        }

        @Override
        public void setMessage(String message) {
            messages.add(message);
        }

        @Override
        public void setErrorMessage(String message) {
            messages.add("ERROR " + message);
        }
    }

    /** Runs the down payment generator for the customer in a session of the unit, as the billing dialog does. */
    private static List<String> generate() throws Exception {
        Callback callback = new Callback();
        inSessionOfTheUnit(() -> {
            Date today = new Date(System.currentTimeMillis());
            // The customers come from the IPDCustomer lookup for the unit given by unit(), and the
            // raw ArrayList is passed on to doGenerate unchanged.
            ArrayList customers = Main.getBean(IPDCustomer.class).getCustomersToInvoice(9121000, 9121000, 9121000, false, false,
                    null, unit(), false, false, false, false, false, false);
            InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
            dto.setInvoiceBU(unit());
            dto.setInvoiceDate(today);
            // The down payment date is today, which is the start date of down payment 9121001;
            // down payment 9121002 ended 40 days before it.
            dto.setDownPaymentsDate(today);
            dto.setProcessingFileName("DownPaymentTest");
            dto.setCallbackobject(callback);
            // The generator's result is the value of the call, but inSessionOfTheUnit discards it,
            // so generate returns only the messages.
            return Main.getBean(InvoiceGeneratorDownPayment.class).doGenerate(customers, dto);
        });
        return callback.messages;
    }

    /**
     * Builds a new BusinessUnit on each call with the inserted unit's id, code and plant, so the
     * session and the DTO get separate but equal instances.
     */
    private static BusinessUnit unit() {
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setCode("DPBU");
        bu.setPlant(new Plant(PLANT));
        return bu;
    }

    /** Runs the call in a transaction, in a session of the unit. */
    private static void inSessionOfTheUnit(java.util.concurrent.Callable<?> call) throws Exception {
        // A dummy session of the plant, with the unit as its business unit, is started as a nested
        // session and is ended in finally even when the call throws.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        session.setBusinessUnit(unit());
        AppServer.startNestedSession(session);
        try {
            TestServer.inTransaction(call);
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Test
    public void dueDownPaymentIsInvoicedOnceForItsDate() throws Exception {
        List<String> messages = generate();
        // The down payment invoice is found through the customer link, whose id equals CUSTOMER,
        // and invoice type 8.
        long invoice = number("select INVOICEHEADER_ID from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ? and INVOICETYPE = 8", CUSTOMER);
        assertTrue("no down payment invoice: " + messages, invoice > 0);
        assertEquals(1, number("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", invoice));
        long line = number("select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 9121032", invoice);
        // Multiplying by 100 lets the amount be compared as a whole number: 150 × 100 = 15000.
        assertEquals(15000, number("select AMOUNT * 100 from INVOICELINE where INVOICELINE_ID = ?", line));
        assertEquals(9121001, number("select CUSTOMERDOWNPAYMENT_ID from CUSTOMERDOWNPAYMENTINVLINE where INVOICELINE_ID = ?", line));
        // The invoice's start date and end date are both today, the down payment date.
        assertEquals(1, number("select count(*) from INVOICEHEADER where INVOICEHEADER_ID = ? and STARTDATE = CURRENT_DATE and ENDDATE = CURRENT_DATE", invoice));

        // The link row is due today and still marked as not invoiced; the second test checks that
        // the periodical run changes this.
        assertEquals(1, number("select count(*) from CUSTOMERDOWNPAYMENTINVLINE where INVOICELINE_ID = ? and DUEDATE = CURRENT_DATE and INVOICED = 'N'", line));

        // the same date again: the down payment is invoiced for it already, so no second invoice is made
        generate();
        // All headers of the customer are counted, not only those of type 8, so the second run
        // must have made no invoice of any type.
        assertEquals(1, number("select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ?", CUSTOMER));
    }

    @Test
    public void periodicalRunCreditsTheInvoicedDownPayment() throws Exception {
        // generate runs first so that a down payment invoice exists; its only line is the debit
        // line read next.
        generate();
        long debitLine = number("select l.INVOICELINE_ID from INVOICELINE l join INVOICEHEADER h on h.INVOICEHEADER_ID = l.INVOICEHEADER_ID "
                + "where h.BILLTOCUSTOMER_LINK_ID = ? and h.INVOICETYPE = 8", CUSTOMER);
        long downPaymentInvoice = number("select INVOICEHEADER_ID from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ? and INVOICETYPE = 8", CUSTOMER);
        // the down payment invoice is finalized (numbered) before the period is invoiced
        inSessionOfTheUnit(() -> {
            ArrayList invoices = new ArrayList();
            invoices.add(new obvatia.bl.billing.InvoiceHeader(downPaymentInvoice));
            return Main.getBean(obvatia.bl.billing.InvoiceFinalization.class).finalizeInvoices(
                    new obvatia.util.ProxyCallbackProgressListener(new Callback()), invoices, 0, 0, -1, -1, null);
        });
        // A positive INVOICENUMBER shows that finalization numbered the invoice before the job
        // runs.
        assertTrue(number("select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", downPaymentInvoice) > 0);
        try (Connection con = TestServer.connection()) {
            // The schedule row gives job 9121000 a run whose processing date, cut-off date and
            // invoice date are all today.
            update(con, "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, PROCESSINGDATE, TYPERUN, PRIORITY, STATUS, "
                    + "AUTOSCHEDULENEXTRUN, CUTOFFDATE, INVOICEDATE, SYSTEMUSER_ID, TIMESTAMP) values (9121001, 9121000, CURRENT_DATE, 1, 1, 1, 'N', "
                    + "CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP)");
            // Runs the process registered as 75 once for the plant, on the same connection that
            // inserted the schedule.
            TestServer.runOnce(con, 9121075, PLANT, 75);
        }
        // the invoice of the period takes the down payment back with a credit line of its amount
        long credit = number("select l.INVOICELINE_ID from INVOICELINE l join INVOICEHEADER h on h.INVOICEHEADER_ID = l.INVOICEHEADER_ID "
                + "where h.BILLTOCUSTOMER_LINK_ID = ? and h.INVOICETYPE <> 8 and l.INVOICELINETYPE_ID = 9121032", CUSTOMER);
        assertTrue("no credit line", credit > 0);
        // The credit is the negative of the debit: -150 × 100 = -15000.
        assertEquals(-15000, number("select AMOUNT * 100 from INVOICELINE where INVOICELINE_ID = ?", credit));
        // and the down payment line is credited: a later invoice does not take it again
        assertEquals(credit, number("select CREDITINVOICELINE_ID from CUSTOMERDOWNPAYMENTINVLINE where INVOICELINE_ID = ? and INVOICED = 'Y'", debitLine));
    }
}
