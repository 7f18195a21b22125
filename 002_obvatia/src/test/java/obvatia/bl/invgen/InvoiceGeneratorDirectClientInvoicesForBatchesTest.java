/*
 * Sets up one plant, business unit and customer, plus a periodically invoiced client with a batch
 * that holds one closed client delivery note, then runs the direct client invoice generator on
 * that batch in a nested session of the unit. The first test checks that the run made no client
 * invoice and no customer invoice, did not link the note line to an invoice line, and did not
 * stamp the batch. The second test adds a second client with a direct invoice category and a note
 * outside any batch, and checks that three delivery note lookups each return that note or its
 * line. Both tests use the rows inserted once in startServer, and generate is the only path into
 * the generator.
 */
package obvatia.bl.invgen;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Batch;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G6 client batches: InvoiceGeneratorDirectClientInvoicesForBatches invoices directly only the
 * client delivery notes of clients whose invoice category invoices directly (client invoice type
 * 1); a batch whose clients are invoiced periodically gets no client invoice and no direct invoice
 * stamp.
 */
public class InvoiceGeneratorDirectClientInvoicesForBatchesTest {

    /**
     * All fixture ids start with 9172; plant, unit and customer share 9172000 because each is a
     * key in a different table, and client and batch share 9172001 in the same way.
     */
    private static final long PLANT = 9172000;
    private static final long BU = 9172000;
    private static final long CUSTOMER = 9172000;
    private static final long CLIENT = 9172001;
    private static final long BATCH = 9172001;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started before any insert, since every row is written through
        // TestServer.connection.
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // Currency, country, plant and unit come first because later rows refer to them by id,
            // e.g. the country's default currency 9172000 and the plant's country 9172000.
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (9172000, 'CBC', 'Client batches', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (9172000, 'CB', 'Client batch country', 9172000)");
            // The plant is inserted with insert ... select so that it copies LANGUAGE_ID from
            // plant 1; if there is no plant 1, the select yields no row, no plant is inserted, and
            // every later row that names this plant is left without it.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'CBP', 'Client batch plant', LANGUAGE_ID, 'Y', 'N', 0, 9172000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'CBBU', 'Client batch unit', ?)", BU, PLANT);
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, FACTORYDESCRIPTION, INVOICEFREQUENCYNUMBER, DEFAULTFREQUENCY, PRICEFREQUENCYNUMBER) "
                    + "values (9172000, 'CB monthly', 3, 'N', 3)");
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (9172000)");
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (9172001, 'CB rent', 1, 9172000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 9172001, 1)", PLANT);
            // Both invoice number sequences carry the unit code CBBU, the same code that generate
            // sets on its BusinessUnit; if not exists lets the statement pass when the sequence is
            // already there.
            update(con, "create sequence if not exists SEQ_INVOICE_CBBU start with 917200001");
            update(con, "create sequence if not exists SEQ_CLIENTINVOICE_CBBU start with 917210001");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9172000, 'Client batch street 1', '9172', 'CB city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (9172000)");
            // CUSTOMER is bound three times here, as customer id, debtor and master account, and
            // the link row below reuses the same id, so CUSTOMER also serves as CUSTOMER_LINK_ID
            // in the batch and note rows.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, INVOICEFREQUENCY_ID, RENTPERIOD) "
                    + "values (?, 9172000, 'CB home', 'Y', 9172000, ?, ?, ?, 1, 9172000, 9172000, 9172000, ?, 9172000, 0)", CUSTOMER, BU, BU, CUSTOMER, CUSTOMER);
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (9172000, 'CBCC', 'CB cost center', ?)", CUSTOMER);
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", CUSTOMER, CUSTOMER);
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (?, 9172000)", CUSTOMER);
            update(con, "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, SYSTEMUSER_ID, TIMESTAMP) values (?, 0, 1, CURRENT_TIMESTAMP)", CUSTOMER);
            // a client whose invoice category invoices periodically (client invoice type 2)
            update(con, "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 9172001, 'CB Ida', 'CB Ida', 0, CURRENT_DATE - 300, DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", CLIENT, CUSTOMER);
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9172000, ?, 1, 'CB ward', 'Y')", CUSTOMER);
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9172000, 9172000, 1, 'CB point', 'Y')");
            update(con, "insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (9172000, 9172000, 9172000, 'C1', 'Y')");
            update(con, "insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'CB Ida', 9172000, 'Y', 1, CURRENT_TIMESTAMP)", CLIENT);
            // The client link takes the client id and the customer link id, which equals CUSTOMER;
            // the delivery note below reaches the client only through this link id.
            update(con, "insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CUSTOMER_LINK_ID, CLIENTNUMBER, NAME) values (?, ?, ?, 9172001, 'CB Ida')", CLIENT, CLIENT, CUSTOMER);
            // The client is bound to category 9172001 through CLIENTBILLINGINFO on the next
            // statement, and its CLIENTINVOICETYPE 2 is the setting the first test relies on.
            update(con, "insert into CLIENTINVOICECATEGORY (CLIENTINVOICECATEGORY_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, CLIENTINVOICETYPE, PAYMENTTERMS_ID) "
                    + "values (9172001, ?, 'CBP', 'CB periodical', 'Y', 2, 9172000)", CUSTOMER);
            update(con, "insert into CLIENTBILLINGINFO (CLIENT_ID, CLIENTINVOICECATEGORY_ID) values (?, 9172001)", CLIENT);
            // Product, size and finishing rows each get a link row with the same id, and the
            // delivery note line refers to the link ids 9172000, not to the base rows.
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9172000, 'CB-A', 1)");
            update(con, "insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9172000, 9172000, 'CB-A')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9172000, 'CB-M')");
            update(con, "insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9172000, 9172000, 'CB-M')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9172000, 'CB-F')");
            // a batch with a client delivery note of 3 washed pieces
            update(con, "insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, BATCHDATE, ORIGIN, STATUS, EXTRAHANDLING, CUSTOMER_LINK_ID, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 2026, 50, 9172001, CURRENT_DATE, 0, 4, 'N', ?, 1, CURRENT_TIMESTAMP)", BATCH, BU, CUSTOMER);
            // The note belongs to BATCH and names BU as both its process unit and its invoice
            // unit; its CUSTOMER_LINK_ID and CLIENT_LINK_ID are the link ids created above.
            update(con, "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, "
                    + "BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, CLOSINGDATE, BOXNUMBER, STATUS, EMPTIED, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (9172001, ?, ?, 9172001, ?, 1, ?, ?, 'CB Ida', 0, CURRENT_DATE, CURRENT_TIMESTAMP, "
                    + "CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)", BU, BU, BATCH, CUSTOMER, CLIENT);
            // The line holds 3 pieces counted in and 3 counted out at price 2.5, with no scanned
            // pieces; its INVOICELINE_ID stays empty, and the first test checks that it is still
            // empty after the run.
            update(con, "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
                    + "FINISHINGMETHOD_ID, QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, PRICE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9172001, 9172001, 9172000, 9172000, 9172000, 0, 3, 0, 3, 0, 2.5, 1, CURRENT_TIMESTAMP)");
        }
        // Called only after the setup connection has closed, so every row above is in place before
        // the settings list is built.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * Collects the messages and error messages of every generate call in this class; the list is
     * static and never cleared, so the text shown when an assertion fails can include messages
     * from earlier runs.
     */
    private static final List<String> MESSAGES = new ArrayList<>();

    /** Invoices the batch as the direct client invoice dialog does, in a session of the unit. */
    private static void generate() throws Exception {
        // The anonymous callback sends both kinds of message to MESSAGES and puts an ERROR prefix
        // on error messages, so the two kinds can be told apart in the failure text.
        obvatia.callback.CallbackObject callback = new obvatia.callback.CallbackObject("CLIENTBATCHTEST") {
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
        // The dummy session belongs to the plant, and its business unit carries the id, code and
        // plant of the inserted unit, so the generator works against the same unit as the rows.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setCode("CBBU");
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        // The nested session is ended in the finally block, so a generator that throws does not
        // leave the session open for the next test.
        AppServer.startNestedSession(session);
        try {
            TestServer.inTransaction(() -> {
                // The batch is loaded through the IPDBatch bean before it goes into the list,
                // because doGenerate takes the batches as a list of PersistentObject.
                Batch batch = new Batch(BATCH);
                Main.getBean(IPDBatch.class).loadInfo(batch);
                ArrayList<PersistentObject> batches = new ArrayList<>();
                batches.add(batch);
                // The DTO carries the invoice unit, today as the invoice date, a processing file
                // name and the callback; the generator's result becomes the return value of the
                // transaction's call.
                InvoiceParametersForDirectInvoiceEUDTO dto = new InvoiceParametersForDirectInvoiceEUDTO();
                dto.setInvoiceBU(bu);
                dto.setInvoiceDate(new Date(System.currentTimeMillis()));
                dto.setProcessingFileName("ClientBatchesTest");
                dto.setCallbackobject(callback);
                return Main.getBean(InvoiceGeneratorDirectClientInvoicesForBatches.class).doGenerate(batches, dto);
            });
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Test
    public void batchOfPeriodicallyInvoicedClientIsNotInvoicedDirectly() throws Exception {
        generate();
        // The collected messages form the failure text, so an unexpected client invoice is
        // reported together with what the run said.
        assertEquals("no client invoice: " + MESSAGES, 0, number("select count(*) from INVOICEHEADERCLIENT where CLIENT_LINK_ID = ?", CLIENT));
        // The customer link is checked as well, so an invoice billed to the customer instead of
        // the client also fails the test.
        assertEquals(0, number("select count(*) from INVOICEHEADER where BILLTOCUSTOMER_LINK_ID = ?", CUSTOMER));
        assertEquals(0, number("select count(*) from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = 9172001 and INVOICELINE_ID is not null"));
        // the batch is not stamped as directly invoiced
        assertEquals(1, number("select count(*) from BATCH where BATCH_ID = ? and DIRECTINVOICETIMESTAMP is null", BATCH));
    }

    @Test
    public void closedNotesAndLinesOfADirectlyInvoicedClientAreReadLocked() throws Exception {
        // This test adds its own client 9172002 with a link, a category of client invoice type 1
        // and a note; the note has no BATCH_ID, so the batch of the first test still holds only
        // note 9172001.
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9172002, ?, 9172002, 'CB Jan', 'CB Jan', 0, CURRENT_DATE - 300, DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", CUSTOMER);
            update(con, "insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CUSTOMER_LINK_ID, CLIENTNUMBER, NAME) values (9172002, 9172002, ?, 9172002, 'CB Jan')", CUSTOMER);
            update(con, "insert into CLIENTINVOICECATEGORY (CLIENTINVOICECATEGORY_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, CLIENTINVOICETYPE, PAYMENTTERMS_ID, INVOICETO) "
                    + "values (9172002, ?, 'CBD', 'CB direct', 'Y', 1, 9172000, 1)", CUSTOMER);
            update(con, "insert into CLIENTBILLINGINFO (CLIENT_ID, CLIENTINVOICECATEGORY_ID) values (9172002, 9172002)");
            // Unlike the batch note, this note names a WEIGHINGCATEGORY_LINK_ID, and its line
            // holds 2 pieces and its own INVOICEBUSINESSUNIT_ID.
            update(con, "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, "
                    + "SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, CLOSINGDATE, BOXNUMBER, STATUS, EMPTIED, "
                    + "WEIGHINGCATEGORY_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (9172002, ?, ?, 9172002, 1, ?, 9172002, 'CB Jan', 0, CURRENT_DATE, "
                    + "CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 0, 0, 0, 9172000, 1, CURRENT_TIMESTAMP)", BU, BU, CUSTOMER);
            update(con, "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
                    + "FINISHINGMETHOD_ID, QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, PRICE, INVOICEBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (9172002, 9172002, 9172000, 9172000, 9172000, 0, 2, 0, 2, 0, 2.5, ?, 1, CURRENT_TIMESTAMP)", BU);
        }
        // The date window runs from 7 days back to 1 day ahead, with 86400000 ms to a day, so
        // notes and lines delivered today fall inside it.
        Date from = new Date(System.currentTimeMillis() - 7 * 86400000L);
        Date to = new Date(System.currentTimeMillis() + 86400000L);
        ArrayList<PersistentObject> notes = new ArrayList<>();
        notes.add(new ClientDeliveryNote(9172002));
        // These lookups run in the app server's own session, not in a session of the unit.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try {
            IPDClientDeliveryNote pd = Main.getBean(IPDClientDeliveryNote.class);
            // Each lookup runs in its own transaction, and ids turns its result into a bracketed
            // id list; the note and its line both have id 9172002, so "[9172002]" is the expected
            // text for all three lookups, and an empty result would give "[]".
            assertEquals("[9172002]", ids(TestServer.inTransaction(() -> pd.getNotInvoicedClientDelNotesDirect(notes, false))));
            assertEquals("[9172002]", ids(TestServer.inTransaction(() -> pd.getNotInvoicedClientDelNotes(BU, CUSTOMER, 9172002, from, to, 1, false))));
            assertEquals("[9172002]", ids(TestServer.inTransaction(() -> Main.getBean(IPDClientDeliveryNoteLine.class)
                    .getNotInvoicedLines(BU, CUSTOMER, 9172002, from, to, false, 0))));
        } finally {
            AppServer.endNestedSession();
        }
    }

    /**
     * Casts each element to PersistentObject, so a list holding any other type throws
     * ClassCastException; List.toString then gives text such as "[9172002]" for one element.
     */
    private static String ids(List<?> list) {
        List<Long> ids = new ArrayList<>();
        for (Object o : list) {
            ids.add(((PersistentObject) o).getID());
        }
        return ids.toString();
    }
}
