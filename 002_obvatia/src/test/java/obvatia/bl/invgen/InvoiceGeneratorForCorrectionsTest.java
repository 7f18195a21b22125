/*
 * Sets up one plant and unit with a monthly frequency and two customers that rent in advance, one
 * never invoiced and one with a single earlier invoice, then runs the corrections generator over a
 * customer number range in a nested session of the unit. correct fills a periodical invoice DTO
 * with that range, today as invoice date and cut-off date, and an in-advance period from tomorrow
 * to 30 days ahead, and it collects every message of the run. The tests check the messages the run
 * gives for each customer and the number of invoice headers afterwards. A third customer, split
 * per cost center, is inserted by its own test and run on its own range.
 */
package obvatia.bl.invgen;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6 corrections: InvoiceGeneratorForCorrections corrects the in-advance period of the customer's
 * last invoice; a customer without an invoice, or whose last invoice has no in-advance period, gets
 * no correction invoice, and the run says why.
 */
public class InvoiceGeneratorForCorrectionsTest {

    /**
     * Plant and unit share the id 9124000 because they are keys in different tables.
     */
    private static final long PLANT = 9124000;
    private static final long BU = 9124000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (9124000, 'CRC', 'Corrections', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9124000, 'CR', 'Corrections country', 9124000)");
            // The plant copies LANGUAGE_ID from plant 1 with insert ... select; if there is no
            // plant 1, no plant row is made.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'CRP', 'Corrections plant', LANGUAGE_ID, 'Y', 'N', 0, 9124000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'CRBU', 'Corrections unit', ?)", BU, PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (9124000, 'CR monthly', 3, 'N', 3)");
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (9124000)");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9124001, 'CR rent', 1, 9124000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9124001, 1)", PLANT);
            // The sequence carries the unit code CRBU, which correct also sets on its
            // BusinessUnit.
            update(con, "create sequence if not exists SEQ_INVOICE_CRBU start with 912400001");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9124000, 'Corrections street 1', '9124', 'CR city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (9124000)");
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (9124000, 'CRA')");
            // two customers rented in advance (rent period 1): 9124001 never invoiced, 9124002 invoiced last month in arrear only
            for (long customer = 9124001; customer <= 9124002; customer++) {
                update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                        + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                        + "values (?, ?, 'CR customer', 'Y', 9124000, ?, ?, ?, 1, 9124000, 9124000, 9124000, ?, 9124000, 1)", customer, customer, BU, BU, customer, customer);
                update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (?, 'CRCC', 'CR cost center', ?)", customer, customer);
                update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", customer, customer);
                update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 9124000)", customer);
                update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                        + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (?, 9124000, ?, ?, 9124000, CURRENT_DATE - 30, 'Y', 'N')", customer, BU, BU);
            }
            // The only invoice belongs to customer 9124002: it has invoice type 1, a number,
            // yesterday as its date, and covers the 31 days up to yesterday, so its period ends
            // before the in-advance window of correct, which starts tomorrow.
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, "
                    + "BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, CURRENCY_ID, INVOICEFREQUENCY_ID, INVOICETYPE, DOCUMENTTYPE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9124002, 912400000, CURRENT_DATE - 1, CURRENT_DATE - 31, CURRENT_DATE - 1, 1102, ?, 9124002, 9124002, 9124000, 9124000, 1, 1, 1, CURRENT_TIMESTAMP)", BU);
        }
        // Built after the setup connection has closed, with all rows above in place.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /** Runs the corrections of the unit's monthly customers, in a session of the unit; answers the messages of the run. */
    private static List<String> correct() throws Exception {
        // The range covers exactly the two customers inserted in startServer.
        return correct(9124001, 9124002);
    }

    private static List<String> correct(int minCustomer, int maxCustomer) throws Exception {
        List<String> messages = new ArrayList<>();
        // Both kinds of message go into the same list with no marker, so the contains checks in
        // the tests match either kind.
        CallbackObject callback = new CallbackObject("CORRECTIONSTEST") {
            private static final long serialVersionUID = 1L;

            @Override
            public void setMessage(String message) {
                messages.add(message);
            }

            @Override
            public void setErrorMessage(String message) {
                messages.add(message);
            }
        };
        // The session's business unit carries the id, code and plant of the inserted unit, and the
        // nested session is ended in finally even when the generator throws.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setCode("CRBU");
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            TestServer.inTransaction(() -> {
                // One day is 24 × 3600 × 1000 = 86400000 ms, so the in-advance window runs from
                // now + 1 day to now + 30 days.
                long day = 24L * 3600 * 1000;
                long now = System.currentTimeMillis();
                InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
                dto.setCallbackobject(callback);
                dto.setProcessingFileName("CorrectionsTest");
                dto.setInvoiceBU(bu);
                dto.setInvoiceFrequency(new InvoiceFrequency(9124000));
                dto.setMinCustomerNo(minCustomer);
                dto.setMaxCustomerNo(maxCustomer);
                dto.setPwbCustomers(true);
                dto.setInvoiceDate(new Date(now));
                dto.setCutOffDate(new Date(now));
                dto.setFromDateInAdvance(new Date(now + day));
                dto.setToDateInAdvance(new Date(now + 30 * day));
                // The customer list passed in is empty; the customers of the run are set by the
                // number range on the DTO.
                return Main.getBean(InvoiceGeneratorForCorrections.class).doGenerate(new ArrayList<Customer>(), dto);
            });
        } finally {
            AppServer.endNestedSession();
        }
        return messages;
    }

    @Test
    public void customersWithoutAnInAdvancePeriodToCorrectGetNoCorrectionInvoice() throws Exception {
        List<String> messages = correct();
        // Joining the messages with newlines lets a single contains check search all of them, and
        // the whole text is shown when the check fails.
        String all = String.join("\n", messages);
        assertTrue(all, all.contains("No invoice gen per customer 9124001! No correction invoice either"));
        assertTrue(all, all.contains("No invoice advance gen per customer! No correction invoice"));
        // Customer 9124001 still has no invoice, and customer 9124002 still has only its earlier
        // one.
        assertEquals(0, number("select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = 9124001"));
        assertEquals(1, number("select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = 9124002"));
    }

    @Test
    public void aCustomerSplitPerCostCenterIsCheckedLikeAnyOther() throws Exception {
        // The test inserts this customer itself, outside the 9124001 to 9124002 range of
        // correct(), and runs it alone through correct(customer, customer).
        int customer = 9300001;
        try (Connection con = TestServer.connection()) {
            // These are the same rows the loop in startServer inserts, with SPLITINVOICES 2 added.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD, SPLITINVOICES) "
                    + "values (?, ?, 'CR split customer', 'Y', 9124000, ?, ?, ?, 1, 9124000, 9124000, 9124000, ?, 9124000, 1, 2)", customer, customer, BU, BU, customer, customer);
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (?, 'CRCC', 'CR cost center', ?)", customer, customer);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", customer, customer);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 9124000)", customer);
            update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEFREQUENCY_ID, "
                    + "CUTOFFDATE, INCLUDENOTACTIVITYRELCHARGES, SEPARATEINVOICE) values (?, 9124000, ?, ?, 9124000, CURRENT_DATE - 30, 'Y', 'N')", customer, BU, BU);
        }
        String all = String.join("\n", correct(customer, customer));
        // The run first reports the cost center split for this customer and then gives the same
        // message as for the never invoiced customer.
        assertTrue(all, all.contains("Process customer: 9300001, invoice will be splitted on cost center"));
        assertTrue(all, all.contains("No invoice gen per customer 9300001! No correction invoice either"));
    }
}
