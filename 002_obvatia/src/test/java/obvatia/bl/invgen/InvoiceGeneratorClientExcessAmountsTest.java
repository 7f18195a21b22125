/*
 * Seeds its own currency, country, plant, business unit, invoice line types, customer and one
 * client invoice carrying an excess amount, then runs the client excess generator twice. It checks
 * what the first run wrote and that the second run adds nothing. generate() opens a nested dummy
 * session for the test plant with the test unit set, calls doGenerate inside
 * TestServer.inTransaction, and ends the nested session in a finally block. Callback messages pile
 * up in a static list that only serves as assertion text. The single test depends on call order:
 * the first run must mark the excess amount so that the second run skips it.
 */
package obvatia.bl.invgen;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6 client excess: InvoiceGeneratorClientExcessAmounts gathers the excess amounts of the
 * finalized client invoices that a customer pays and puts them, per client, on one invoice of the
 * customer (type 7, line type 29), then marks each excess amount with its customer line so that a
 * second run takes it no more.
 */
public class InvoiceGeneratorClientExcessAmountsTest {

    /**
     * The three ids share one value, and the setup also passes CUSTOMER as CUSTOMER_LINK_ID,
     * DEBTOR_ID and MASTERACCOUNT_ID, so the customer is its own link, debtor and master account.
     */
    private static final long PLANT = 9123000;
    private static final long BU = 9123000;
    private static final long CUSTOMER = 9123000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (9123000, 'CEC', 'Client excess', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9123000, 'CE', 'Client excess country', 9123000)");
            // The plant copies LANGUAGE_ID from plant 1 through a select, so plant 1 must already
            // exist in the test database or no plant row is inserted.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'CEP', 'Client excess plant', LANGUAGE_ID, 'Y', 'N', 0, 9123000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'CEBU', 'Client excess unit', ?)", BU, PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (9123000, 'CE monthly', 3, 'N', 3)");
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (9123000)");
            // Each line type exists only for this plant once PLANTINVOICELINETYPE links it;
            // sequence numbers 1 and 2 order the rent type before the excess type 9123029 that the
            // test later looks up.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9123001, 'CE rent', 1, 9123000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9123001, 1)", PLANT);
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9123029, 'CE excess', 29, 9123000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9123029, 2)", PLANT);
            // The sequence name carries the unit code CEBU, which generate() also sets on its
            // BusinessUnit; 'if not exists' keeps a second setup on the same database from failing
            // here.
            update(con, "create sequence if not exists SEQ_INVOICE_CEBU start with 912300001");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9123000, 'Client excess street 1', '9123', 'CE city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (9123000)");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                    + "values (?, 9123000, 'CE customer', 'Y', 9123000, ?, ?, ?, 1, 9123000, 9123000, 9123000, ?, 9123000, 0)", CUSTOMER, BU, BU, CUSTOMER, CUSTOMER);
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (9123000, 'CECC', 'CE cost center', ?)", CUSTOMER);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 9123000)", CUSTOMER);
            // a finalized client invoice of client 77 with an excess amount of 30.00 the customer pays
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, "
                    + "BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, CURRENCY_ID, INVOICEFREQUENCY_ID, INVOICETYPE, DOCUMENTTYPE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9123001, 912300000, CURRENT_DATE - 1, CURRENT_DATE - 31, CURRENT_DATE - 1, 1102, ?, ?, ?, 9123000, 9123000, 1, 3, 1, CURRENT_TIMESTAMP)",
                    BU, CUSTOMER, CUSTOMER);
            // Client number 77 on the client header is what the test expects as the CODE of the
            // excess line on the customer's invoice.
            update(con, "insert into INVOICEHEADERCLIENT (INVOICEHEADER_ID, CLIENT_LINK_ID, CLIENTNUMBER, NAME) values (9123001, 9123001, 77, 'CE client')");
            update(con, "insert into INVOICELINESUBTYPE (INVOICELINESUBTYPE_ID, INVOICELINETYPE_ID, SUBTYPE) values (9123001, 9123001, 0)");
            // One piece at 30 gives the amount 30, which equals the capped excess amount below.
            update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, LINENUMBER, CODE, DESCRIPTION, "
                    + "BILLEDQTY, PRICE, AMOUNT, EXTEND, SYSTEMUSER_ID, TIMESTAMP) values (9123011, 9123001, 9123001, 0, 1, 'CER', 'CE rent', 1, 30, 30, 'Y', 1, CURRENT_TIMESTAMP)");
            // CUSTOMERINVOICELINE_ID is left unset here; the test expects the first run to fill it
            // with the id of the new customer line.
            update(con, "insert into INVOICELINEEXCESSAMOUNT (INVOICELINE_ID, INVOICECUSTOMER_LINK_ID, CAPPEDAMOUNT) values (9123011, ?, 30)", CUSTOMER);
        }
        // Runs after the try-with-resources has closed the connection, once every seeded row has
        // been inserted.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * Static and never cleared, so it holds the messages of every generate() call in the class.
     */
    private static final java.util.List<String> MESSAGES = new ArrayList<>();

    private static void generate() throws Exception {
        // The anonymous callback only records text; error messages get an "ERROR " prefix so they
        // stand out in a failed assertion.
        obvatia.callback.CallbackObject callback = new obvatia.callback.CallbackObject("CLIENTEXCESSTEST") {
            private static final long serialVersionUID = 1L;

            @Override
            public void setMessage(String message) {
                MESSAGES.add(message);
            }

            @Override
            public void setErrorMessage(String message) {
                MESSAGES.add("ERROR " + message);
            }
        };
        // The unit is given both its code and its plant before it goes on the session and into the
        // DTO.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setCode("CEBU");
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        // Started before the transaction and ended in finally, so a run that throws still closes
        // the nested session.
        AppServer.startNestedSession(session);
        try {
            TestServer.inTransaction(() -> {
                ArrayList<Customer> customers = new ArrayList<>();
                customers.add(new Customer(CUSTOMER));
                // Only the unit, today's date, a processing file name and the callback are set;
                // the customer is passed as the list argument instead.
                InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
                dto.setInvoiceBU(bu);
                dto.setInvoiceDate(new Date(System.currentTimeMillis()));
                dto.setProcessingFileName("ClientExcessTest");
                dto.setCallbackobject(callback);
                // The result of doGenerate is returned from the transaction lambda, and generate()
                // does not use it.
                return Main.getBean(InvoiceGeneratorClientExcessAmounts.class).doGenerate(customers, dto);
            });
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Test
    public void excessAmountsOfTheClientsGoOnceOnTheCustomersInvoice() throws Exception {
        generate();
        // Looks up the invoice of type 7 billed to the customer; its id feeds the line lookups
        // below.
        long invoice = number("select INVOICEHEADER_ID from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ? and INVOICETYPE = 7", CUSTOMER);
        // The collected messages are added to the failure text, so a missing invoice shows what
        // the run reported.
        assertTrue("no client excess invoice: " + MESSAGES, invoice > 0);
        long line = number("select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 9123029", invoice);
        assertEquals("77", TestServer.query("select CODE from INVOICELINE where INVOICELINE_ID = ?", line));
        // one line per client, its code the client number, the client's excess amounts summed (the line takes them over: -30.00)
        assertEquals(-3000, number("select AMOUNT * 100 from INVOICELINE where INVOICELINE_ID = ?", line));
        // The excess amount row now points at the new customer line, which marks it as taken.
        assertEquals(line, number("select CUSTOMERINVOICELINE_ID from INVOICELINEEXCESSAMOUNT where INVOICELINE_ID = 9123011"));

        // the excess amount is on the customer's invoice now: a second run makes no invoice
        generate();
        // Still exactly one type 7 invoice after the second run.
        assertEquals(1, number("select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ? and INVOICETYPE = 7", CUSTOMER));
    }
}
