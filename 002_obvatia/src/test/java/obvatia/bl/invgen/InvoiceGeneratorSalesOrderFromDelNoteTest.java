/*
 * Tests direct invoicing of a sales order from its delivery note. The database holds one completed
 * sales order line of 4 pieces at 12.50 less 10 %, with a delivery note line and a sales history
 * row tying the two together. A helper loads the note with its lines and hands it to the
 * generator, with the unit and options of a sales order invoice, in a nested session and a
 * transaction. The test checks the type 4 invoice, its line, and that the order now points at the
 * invoice. It then runs the helper again to show that no second invoice appears.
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
import obvatia.bl.PersistentObject;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6 sales order from a delivery note: InvoiceGeneratorSalesOrderFromDelNote invoices the sales
 * order lines delivered on the given delivery note directly (invoice type 4, the direct invoice
 * frequency, a sales line of the delivered quantity at the net sales price) and marks the sales
 * order with the invoice, so a second run invoices nothing more.
 */
public class InvoiceGeneratorSalesOrderFromDelNoteTest {

    /**
     * This class uses its own 9170000 id range, so its fixture rows don't collide with those of
     * other test classes on the shared server.
     */
    private static final long PLANT = 9170000;
    private static final long BU = 9170000;
    private static final long CUSTOMER = 9170000;
    /**
     * The note's id also serves as its note number.
     */
    private static final long NOTE = 9170001;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (9170000, 'SOC', 'Sales order', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9170000, 'SO', 'Sales order country', 9170000)");
            // Copies the language of plant 1, so the server must already hold a plant with that
            // id.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'SOP', 'Sales order plant', LANGUAGE_ID, 'Y', 'N', 0, 9170000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'SOBU', 'Sales order unit', ?)", BU, PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (9170000, 'SO monthly', 3, 'N', 3)");
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (9170000)");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9170001, 'SO rent', 1, 9170000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9170001, 1)", PLANT);
            // A second line type, of type 5, next to the rent type. The test finds the sales line
            // on the invoice by this type id.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9170005, 'SO sales', 5, 9170000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9170005, 2)", PLANT);
            // The sequence name carries the unit code SOBU, which the helper also sets on the
            // session's business unit.
            update(con, "create sequence if not exists SEQ_INVOICE_SOBU start with 917000001");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9170000, 'Sales order street 1', '9170', 'SO city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (9170000)");
            // The bound values are, in order: the customer id, the default unit and the default
            // invoice unit (both BU), the debtor and the master account (both the customer
            // itself).
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                    + "values (?, 9170000, 'SO customer', 'Y', 9170000, ?, ?, ?, 1, 9170000, 9170000, 9170000, ?, 9170000, 0)", CUSTOMER, BU, BU, CUSTOMER, CUSTOMER);
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (9170000, 'SOCC', 'SO cost center', ?)", CUSTOMER);
            // The customer link shares the customer's id, so the checks on BILLTOCUSTOMER_LINK_ID
            // use CUSTOMER.
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 9170000)", CUSTOMER);
            // The product, size and finishing rows all have id 9170000, which the order line, the
            // note line and the sales history reference.
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9170000, 'SO-A', 'Y')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9170000, 'SO-M')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9170000, 'SO-F')");
            // a completed sales order (origin 6, invoiced as a whole) of 4 at 12.50 less 10 %, delivered on the delivery note
            update(con, "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CUSTOMER_LINK_ID, ORIGIN, "
                    + "ALLOWPARTIALINVOICING, BLOCKEDFORINVOICING, DIRECTINVOICE, REQUESTDATE) values (9170001, 9170001, "
                    + "(select STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '30'), ?, ?, ?, 6, 'N', 'N', 'N', CURRENT_DATE)", BU, BU, CUSTOMER);
            // The line is ordered 4 and filled 4, so the whole order is delivered. Together with
            // ALLOWPARTIALINVOICING 'N', that leaves nothing undelivered to hold the order back.
            update(con, "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                    + "QUANTITYORDERED, QUANTITYFILLED, SALESPRICE, DISCOUNTPERCENTAGE) values (9170001, 9170001, 9170000, 9170000, 9170000, 4, 4, 12.5, 10)");
            // The note is created with INVOICESTATUS 0 and invoiced through the same unit.
            update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, STATUS_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, "
                    + "INVOICESTATUS, DELIVERYDATE, ORIGIN) values (?, ?, ?, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'), ?, ?, 0, "
                    + "CURRENT_DATE, 1)", NOTE, NOTE, CUSTOMER, BU, BU);
            update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DELIVEREDAMOUNT, QTYSOLD) values (9170001, ?, 9170000, 9170000, 9170000, 4, 4)", NOTE);
            // The sales history row links the order line and the note line, both 9170001, for 4
            // pieces at 12.50 with status 0.
            update(con, "insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, CUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, SALESDATE, WORKORDERLINE_ID, "
                    + "PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, SALESPRICE, STATUS) values (9170001, ?, ?, CURRENT_DATE, 9170001, "
                    + "9170001, 9170000, 9170000, 4, 12.5, 0)", CUSTOMER, BU);
        }
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * The list is shared by both runs of the helper and is never cleared. The assertion message
     * shows it when no invoice is found.
     */
    private static final List<String> MESSAGES = new ArrayList<>();

    /** Invoices the delivery note as the direct invoice dialog does: the note with its lines, in a session of the unit. */
    private static void generate() throws Exception {
        // The callback records normal messages as they are, and error messages with an ERROR
        // prefix, so a failing run can be diagnosed from the assertion text.
        obvatia.callback.CallbackObject callback = new obvatia.callback.CallbackObject("SALESORDERTEST") {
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
        // Each call builds a fresh dummy session of the fixture plant, with the SOBU unit set on
        // it.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setCode("SOBU");
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            TestServer.inTransaction(() -> {
                // The note is passed with its lines attached. The lines are loaded in a second
                // call by the note's id.
                PackingNote note = new PackingNote(NOTE);
                Main.getBean(IPDPackingNote.class).load(note);
                note.setAllPackingNoteLines(Main.getBean(IPDPackingNoteLine.class).loadAll(NOTE));
                ArrayList<PersistentObject> notes = new ArrayList<>();
                notes.add(note);
                InvoiceParametersForDirectInvoiceEUDTO dto = new InvoiceParametersForDirectInvoiceEUDTO();
                dto.setInvoiceBU(bu);
                dto.setInvoiceDate(new Date(System.currentTimeMillis()));
                // These options mark the run as a sales order invoice with one invoice for all the
                // given notes.
                dto.setForSalesOrder(true);
                dto.setOneInvoiceForAll(true);
                dto.setProcessingFileName("SalesOrderFromDelNoteTest");
                dto.setCallbackobject(callback);
                return Main.getBean(InvoiceGeneratorSalesOrderFromDelNote.class).doGenerate(notes, dto);
            });
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Test
    public void deliveredSalesOrderLinesAreInvoicedOnce() throws Exception {
        generate();
        // Only a type 4 invoice of this customer counts as the sales order invoice.
        long invoice = number("select INVOICEHEADER_ID from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ? and INVOICETYPE = 4", CUSTOMER);
        assertTrue("no sales order invoice: " + MESSAGES, invoice > 0);
        // The direct invoice frequency is stored as 0, not as the customer's frequency 9170000.
        assertEquals(0, number("select INVOICEFREQUENCY_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoice));
        // 4 at 12.50 less 10 % = 11.25 each
        long line = number("select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = 9170005", invoice);
        assertEquals(400, number("select BILLEDQTY * 100 from INVOICELINE where INVOICELINE_ID = ?", line));
        // 12.50 × 0.90 = 11.25 per piece, and 11.25 × 4 = 45.00, which is 4500 when × 100.
        assertEquals(4500, number("select AMOUNT * 100 from INVOICELINE where INVOICELINE_ID = ?", line));
        // the sales order is marked with the invoice (its sales history and note line only with the TRADE module)
        assertEquals(invoice, number("select INVOICEHEADER_ID from WORKORDER where WORKORDER_ID = 9170001"));

        // the sales are invoiced now: a second run makes no invoice
        generate();
        // The count covers every invoice of the customer, whatever its type, so the second run
        // must add none at all.
        assertEquals(1, number("select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ?", CUSTOMER));
    }
}
