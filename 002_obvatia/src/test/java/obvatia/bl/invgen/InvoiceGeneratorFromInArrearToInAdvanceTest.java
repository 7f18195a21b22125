/*
 * Tests the in-arrear to in-advance generator against a fixture invoice written straight to the
 * database. The fixture has a customer whose own id also serves as its customer link, debtor and
 * master account, and one of its finalized invoices has a sub type 7 line and a sub type 1 line.
 * The test runs the generator on that invoice in a nested session and a transaction. It then
 * checks with SQL that a second invoice for the same bill-to link carries only the negated 40.00
 * line, and that the original is flagged but unchanged.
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
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6 in arrear to in advance: InvoiceGeneratorFromInArrearToInAdvance credits of an in-arrear
 * invoice the billing measure lines (product lines of sub type 7 and 8) on a new credit invoice of
 * the customer, leaves its other lines, and marks the invoice credited.
 */
public class InvoiceGeneratorFromInArrearToInAdvanceTest {

    /**
     * The ids sit in a 9122000 range of their own, apart from the 9170000 range of the sales order
     * test, so the rows of different test classes in the shared server don't collide.
     */
    private static final long PLANT = 9122000;
    private static final long BU = 9122000;
    private static final long CUSTOMER = 9122000;
    /**
     * The fixture invoice's id. The credit invoice is later told apart from it by excluding this
     * id.
     */
    private static final long INVOICE = 9122001;

    /**
     * Builds the whole fixture once for the class, before the session and transaction used by the
     * test exist.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (9122000, 'IAC', 'In arrear', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9122000, 'IA', 'In arrear country', 9122000)");
            // Copies the language of plant 1, so the server must already hold a plant with that
            // id.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'IAP', 'In arrear plant', LANGUAGE_ID, 'Y', 'N', 0, 9122000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'IABU', 'In arrear unit', ?)", BU, PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (9122000, 'IA monthly', 3, 'N', 3)");
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (9122000)");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9122001, 'IA rent', 1, 9122000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9122001, 1)", PLANT);
            // The sequence name carries the unit code IABU, the same code the test sets on the
            // session's business unit. It starts one above the fixture invoice's number 912200000.
            update(con, "create sequence if not exists SEQ_INVOICE_IABU start with 912200001");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9122000, 'In arrear street 1', '9122', 'IA city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (9122000)");
            // The bound values are, in order: the customer id, the default unit and the default
            // invoice unit (both BU), the debtor and the master account (both the customer
            // itself).
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                    + "values (?, 9122000, 'IA customer', 'Y', 9122000, ?, ?, ?, 1, 9122000, 9122000, 9122000, ?, 9122000, 0)", CUSTOMER, BU, BU, CUSTOMER, CUSTOMER);
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (9122000, 'IACC', 'IA cost center', ?)", CUSTOMER);
            // The customer link gets the customer's own id, so BILLTOCUSTOMER_LINK_ID = CUSTOMER
            // in the checks finds this customer's invoices.
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 9122000)", CUSTOMER);
            // last month's finalized in-arrear invoice: a billing measure rent line (sub type 7, 40.00) and a plain rent line (10.00)
            update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, "
                    + "BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, CURRENCY_ID, INVOICEFREQUENCY_ID, INVOICETYPE, DOCUMENTTYPE, TOTALAMOUNTEXCLVAT, CREDITED, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, 912200000, CURRENT_DATE - 1, CURRENT_DATE - 31, CURRENT_DATE - 1, 1102, ?, ?, ?, 9122000, 9122000, 1, 1, 50, 0, "
                    + "1, CURRENT_TIMESTAMP)",
                    INVOICE, BU, CUSTOMER, CUSTOMER);
            // The sub type 7 line of 40.00 is the one that should be credited.
            line(con, 9122001, 7, 40);
            // The sub type 1 line of 10.00 should stay uncredited, so 40.00 + 10.00 matches the
            // header's total of 50.
            line(con, 9122002, 1, 10);
        }
        // Runs after the fixture connection is closed, once every fixture row is in place.
        AppServer.getInstance().buildSystemSettingsList();
    }

    private static void line(Connection con, long id, int subType, double amount) throws Exception {
        update(con, "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, LINENUMBER, CODE, DESCRIPTION, "
                + "BILLEDQTY, PRICE, AMOUNT, EXTEND, COSTCENTER_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 9122001, ?, ?, 'IAR', 'IA rent', 4, ?, ?, 'Y', 9122000, 9122000, 1, CURRENT_TIMESTAMP)",
                id, INVOICE, subType, (int) (id - 9122000), amount / 4, amount);
        update(con, "insert into INVOICELINEPRODUCT (INVOICELINE_ID, PRODUCT_LINK_ID, BILLINGMETHOD) values (?, 9122000, 1)", id);
    }

    @Test
    public void billingMeasureLinesAreCreditedAndTheInvoiceMarked() throws Exception {
        // The generator runs in a dummy session of the fixture plant, whose business unit carries
        // the IABU code.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setCode("IABU");
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // The finally ends the nested session even when generation throws.
        try {
            TestServer.inTransaction(() -> {
                ArrayList<InvoiceHeader> invoices = new ArrayList<>();
                invoices.add(new InvoiceHeader(INVOICE));
                InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
                dto.setInvoiceBU(bu);
                dto.setInvoiceDate(new Date(System.currentTimeMillis()));
                dto.setProcessingFileName("InArrearToInAdvanceTest");
                // The generator gets the invoice as a list of headers carrying only the id, plus a
                // DTO with the unit, today's date and a processing file name.
                return Main.getBean(InvoiceGeneratorFromInArrearToInAdvance.class).doGenerate(invoices, dto);
            });
        } finally {
            AppServer.endNestedSession();
        }
        // Any invoice of the customer other than the fixture one counts as the credit invoice, so
        // the fixture must give this customer no other invoice.
        long credit = number("select INVOICEHEADER_ID from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ? and INVOICEHEADER_ID <> ?", CUSTOMER, INVOICE);
        assertTrue("no credit invoice", credit > 0);
        assertEquals(1, number("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", credit));
        // Only the 40.00 line is credited, negated: -40.00 × 100 = -4000.
        assertEquals(-4000, number("select AMOUNT * 100 from INVOICELINE where INVOICEHEADER_ID = ?", credit));
        assertEquals(1, number("select CREDITED from INVOICEHEADER where INVOICEHEADER_ID = ?", INVOICE));
        // the invoice itself keeps its lines
        assertEquals(2, number("select count(*) from INVOICELINE where INVOICEHEADER_ID = ?", INVOICE));
    }
}
