/*
 * Builds a plant, business unit, customer and rent line type, then stores invoices and finalizes
 * them through InvoiceFinalization inside a session of that unit. Each test inserts an open header
 * with status 1101 by SQL. The first adds a rent line through IPDInvoiceLine.create, reads it
 * back, finalizes and checks for a number and status 1102. The second finalizes a header with no
 * lines and expects an error with the header left unchanged. The session helper wraps every
 * service call, and row() reads the results over a separate connection.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6: an invoice with one rent line, stored the way the invoice generators store their lines
 * (IPDInvoiceLine.create in a session of the business unit), is finalized by
 * InvoiceFinalization.finalizeInvoices: it gets an invoice number and the finalized status.
 */
public class InvoiceLineFinalizationTest {

    /**
     * One value, 9604, keys the unit, plant, currency, country, address, customer and line type,
     * so every reference below points at 9604.
     */
    private static final long BU = 9604;
    private static final long PLANT = 9604;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // the invoice number sequence of the business unit
        TestServer.update("create sequence if not exists SEQ_INVOICE_TBINV start with 960400001");
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9604, 'TBI', 'Invoice test', 2, 2, 0)");
        // a plant of the test in a country whose currency is the invoice currency
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9604, 'TI', 'Invoice test country', 9604)");
        // Copies language, active flag, subcontractor flag and time zone from plant 1, so plant 1
        // must exist.
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID) select 9604, 'TBI', "
            + "'Invoice test plant', LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, 9604 from PLANT where PLANT_ID = 1");
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9604, 'TBINV', 'Invoice line test', 9604)");
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9604, 'Test street 1', '1000', 'Test city')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID) values (9604, 9604, 'Invoice line test customer', 9604, 9604, 9604, 1, 9604, 9604, 9604, 9604)");
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (9604, 9604)");
        TestServer.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (9604)");
        TestServer.update("insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (9604)");
        // Type 1 is the line type that the read-back test checks through
        // getInvoiceLineType().getType().
        TestServer.update("insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9604, 'Rent', 1, 9604)");
        TestServer.update("insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (9604, 9604, 1)");
    }

    /**
     * Returns the first row's columns as objects, or null when the query finds no row; JDBC
     * columns start at 1, hence i + 1. A new connection is opened on each call.
     */
    private static Object[] row(String sql) throws Exception {
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            if (!rs.next()) {
                return null;
            }
            Object[] r = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < r.length; i++) {
                r[i] = rs.getObject(i + 1);
            }
            return r;
        }
    }

    /** Runs a call in a session of the test business unit, in a transaction committed at the end. */
    private static <R> R inSession(java.util.concurrent.Callable<R> call) throws Exception {
        // The unit object is built by hand, with code and plant set, before it goes into the
        // session.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setCode("TBINV");
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        // endNestedSession runs in finally, so a failing call still ends the nested session before
        // the next one starts.
        AppServer.startNestedSession(session);
        try {
            return BillingServiceTest.inTransaction().run(call);
        } finally {
            AppServer.endNestedSession();
        }
    }

    /** An open invoice of the test customer, dated today, with the totals the generator stores. */
    private static void insertInvoice(long id, double amount) throws Exception {
        // The three amount columns get the same value; the rent-line test stores 25, which equals
        // the line amount 10 × 2.5.
        TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICEDATE, STARTDATE, ENDDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
            + "DELTOCUSTOMER_LINK_ID, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE, PARENTINVOICEHEADER_ID, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT) values ("
            + id + ", CURRENT_DATE, CURRENT_DATE, CURRENT_DATE, 1101, 9604, 9604, 9604, 9604, 0, 0, -999, " + amount + ", " + amount + ", " + amount + ")");
    }

    /** A rent line of the invoice, created through the persistence delegate as the generators create lines. */
    private static long createRentLine(long invoiceID, double qty, double price) throws Exception {
        return inSession(() -> {
            InvoiceLineProduct line = new InvoiceLineProduct();
            line.setInvoiceHeader(new InvoiceHeader(invoiceID));
            line.setInvoiceLineType(new InvoiceLineType(9604));
            line.setLineNumber(1);
            line.setCode("TBRENT");
            line.setDescription("Rent test garment");
            line.setBilledQty(qty);
            line.setPrice(price);
            // The amount is computed here rather than by the service: 10 × 2.5 stores 25, which
            // the test reads back.
            line.setAmount(qty * price);
            line.setDeliveredQty(qty);
            return Main.getBean(IPDInvoiceLine.class).create(line);
        });
    }

    /**
     * Finalizes the single header inside a unit session; the callback collects the error and
     * progress messages the finalization reports through the listener.
     */
    private static ArrayList finalize(InvoiceFinalizationTest.Callback callback, long invoiceID) throws Exception {
        ArrayList invoices = new ArrayList();
        invoices.add(new InvoiceHeader(invoiceID));
        return inSession(() -> Main.getBean(InvoiceFinalization.class).finalizeInvoices(new ProxyCallbackProgressListener(callback), invoices, 0, 0, -1, -1, null));
    }

    @Test
    public void invoiceWithOneRentLineIsNumberedAndFinalized() throws Exception {
        insertInvoice(9604, 25);
        long lineID = createRentLine(9604, 10, 2.5);
        // the line reads back with its product part and its amounts
        ArrayList lines = inSession(() -> {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("invoiceHeader", 1, Long.valueOf(9604), 9);
            return Main.getBean(IPDInvoiceLine.class).getCollection(sc, false, false, false, false, true);
        });
        assertEquals(1, lines.size());
        InvoiceLine line = (InvoiceLine) lines.get(0);
        assertEquals(lineID, line.getID());
        // The line comes back as an InvoiceLineProduct, so the product part written by create is
        // read back with it.
        assertTrue(line instanceof InvoiceLineProduct);
        assertEquals(1, line.getInvoiceLineType().getType());
        assertEquals(25.0, line.getAmount(), 0.001);

        InvoiceFinalizationTest.Callback callback = new InvoiceFinalizationTest.Callback();
        finalize(callback, 9604);
        assertTrue(callback.errors.toString(), callback.errors.isEmpty());
        Object[] ih = row("select INVOICENUMBER, STATUS_ID from INVOICEHEADER where INVOICEHEADER_ID = 9604");
        // The callback's messages are put into the failure text, so a missing number shows what
        // the finalization reported.
        assertTrue("invoice number " + ih[0] + " " + callback.messages, ih[0] != null && ((Number) ih[0]).longValue() > 0);
        // 1101 was stored at insert; finalization is expected to leave 1102.
        assertEquals(1102L, ((Number) ih[1]).longValue());
        // the line is still there with its amount
        Object[] il = row("select AMOUNT, INVOICEHEADER_ID from INVOICELINE where INVOICELINE_ID = " + lineID);
        assertEquals(25.0, ((Number) il[0]).doubleValue(), 0.001);
        assertEquals(9604L, ((Number) il[1]).longValue());
    }

    @Test
    public void invoiceWithoutLinesIsNotFinalized() throws Exception {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        // an invoice with an amount but no lines: the finalization reads its lines and stops
        insertInvoice(9605, 10);
        InvoiceFinalizationTest.Callback callback = new InvoiceFinalizationTest.Callback();
        finalize(callback, 9605);
        // Compares against the bundle's own text, so the check follows whatever wording the
        // resource file holds.
        assertTrue(callback.errors.toString(), callback.errors.stream().anyMatch(m -> m.contains(res.getString("msgInvoice_not_finalized_no_lines"))));
        // NVL turns a missing invoice number into 0, so 0 means no number was given.
        Object[] ih = row("select NVL(INVOICENUMBER, 0), STATUS_ID from INVOICEHEADER where INVOICEHEADER_ID = 9605");
        assertEquals(0L, ((Number) ih[0]).longValue());
        assertEquals(1101L, ((Number) ih[1]).longValue());
    }
}
