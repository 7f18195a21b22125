/*
 * Tests that closing a residential batch closes its open note, leaves the already closed one as it
 * was, and books the open note's pieces in the delivery history. The @BeforeClass method opens a
 * nested session of business unit 1 and inserts one customer with a ward, distribution point, room
 * and resident, one product, one batch dated DAY, and two notes of that batch. endSession ends
 * that session after all tests. The single test calls closeBatch inside TestServer.inTransaction
 * and then reads the database directly.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.pwb.IPDBatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: closing a residential batch for a given delivery date without residential delivery notes
 * (ClientDeliveryNoteProcessing.closeBatch, in a session of business unit 1): every open note of
 * the batch is closed on that date with its pieces booked in the delivery history, an already
 * closed note is left alone, and the batch itself gets status 4 (closed) with its closing date.
 */
public class CloseBatchTest {

    /**
     * The delivery date of both notes and the closing date passed to closeBatch, so the history
     * query can filter on it.
     */
    private static final Date DAY = Date.valueOf("2026-11-17");

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The business unit gets its plant before it is put on the session, and the session is
        // started as a nested session so the bean calls in the test run under it.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // Each inserted row uses 9350701 as its own id, so every foreign key in the later rows
        // (currency, customer, link, department, point, room, client) points at the matching row.
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE) values (9350701, 'PWK')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, CURRENCY_ID) "
                + "values (9350701, 9350701, 'PWB batch home', 1, 9350701, 9350701)");
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (9350701, 9350701)");
        // The residential settings row is needed: CloseClientDeliveryNoteTest shows that closing a
        // note of a customer without one is refused.
        TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, OUTREGISTRATION, SYSTEMUSER_ID, TIMESTAMP) values (9350701, 0, 1, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9350701, 9350701, 1, 'PWB ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9350701, 9350701, 1, 'PWB point', 'Y')");
        // The room ties the resident to a department and distribution point, which is where the
        // delivery history is booked.
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (9350701, 9350701, 9350701, 'K1', 'Y')");
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350701, 9350701, 9350701, 'PWB Karl', 'PWB Karl', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350701, 'PWB Karl', 9350701, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CUSTOMER_LINK_ID, CLIENTNUMBER, NAME) values (9350701, 9350701, 9350701, 9350701, 'PWB Karl')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9350701, 'PWKSHIRT', 1)");
        TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9350701, 9350701, 'PWKSHIRT')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9350701, 'PWK')");
        TestServer.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9350701, 9350701, 'PWK')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9350701, 'PWKF')");
        TestServer.update("insert into BATCHCOLOR (BATCHCOLOR_ID, BATCHCOLORNUMBER, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350701, 93507, 'PWB red', 'Y', 1, CURRENT_TIMESTAMP)");
        // The batch starts with status 1 and no closing date. The test expects status 4 and a
        // closing date afterwards.
        TestServer.update("insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, DAY_ID, BATCHDATE, ORIGIN, STATUS, EXTRAHANDLING, BATCHCOLOR_ID, "
                + "CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (9350701, 1, 2026, 47, 9350701, 2, DATE '2026-11-17', 0, 1, 'N', 9350701, 9350701, 1, CURRENT_TIMESTAMP)");
        // The first note counts 3 pieces in and the second counts 4, so the history sum tells
        // which note was booked: 3 for the open one only, 7 if both were booked.
        note(9350701L, 3);
        note(9350702L, 4);
        // Giving note 9350702 an earlier closing timestamp makes it the already closed note. Its
        // value is compared as text in the test.
        TestServer.update("update CLIENTDELIVERYNOTE set CLOSINGDATE = TIMESTAMP '2026-11-16 10:00:00' where CLIENTDELIVERYNOTE_ID = 9350702");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void closingTheBatchClosesItsOpenNotesAndTheBatch() throws Exception {
        // The batch is filled by loadInfo before closeBatch is called. Both calls run in one
        // transaction, and the returned list is handed back out of the lambda.
        ArrayList<?> result = TestServer.inTransaction(() -> {
            Batch batch = new Batch(9350701L);
            Main.getBean(IPDBatch.class).loadInfo(batch);
            return Main.getBean(ClientDeliveryNoteProcessing.class).closeBatch(new CallbackObject("pwb-close-batch"),
                    new ArrayList<>(Arrays.asList(batch)), -1L, false, DAY, false, -1, false, false);
        });

        // Element 1 of the result is expected to list the ids of the notes that were closed. It
        // contains only 9350701 because 9350702 was closed already.
        assertEquals("the open note was closed", Arrays.asList(9350701L), result.get(1));
        assertNotNull(TestServer.query("select CLOSINGDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 9350701"));
        // The sum over the customer's history on DAY must be 3, the counted-in pieces of the open
        // note alone.
        assertEquals("3", String.valueOf(TestServer.query("select sum(AMOUNTDELIVERED) from DELIVERYHISTORY where CUSTOMER_ID = 9350701 and DELIVERYDATE = ?", DAY)));
        // String.valueOf of the timestamp prints the stored value with a trailing fraction; an
        // unchanged value shows the note was not closed a second time.
        assertEquals("the closed note keeps its closing", "2026-11-16 10:00:00.0",
                String.valueOf(TestServer.query("select CLOSINGDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 9350702")));
        // STATUS is read back as a number and compared as text.
        assertEquals("4", String.valueOf(TestServer.query("select STATUS from BATCH where BATCH_ID = 9350701")));
        assertNotNull(TestServer.query("select CLOSINGDATE from BATCH where BATCH_ID = 9350701"));
    }

    /** A note of Karl in the batch on DAY with one line of the given pieces counted in. */
    private static void note(long id, int pieces) throws Exception {
        // Header with STATUS 0 and no CLOSINGDATE, so the note starts open. The id doubles as the
        // note number, and the delivery date is DAY.
        TestServer.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, "
                + "BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, BOXNUMBER, STATUS, EMPTIED, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, 1, 1, ?, 9350701, 1, 9350701, 9350701, 'PWB Karl', 0, ?, CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)",
                id, id, DAY);
        // A single line with nothing scanned and only the given pieces counted in, and no outgoing
        // quantities.
        TestServer.update("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
                + "FINISHINGMETHOD_ID, QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 9350701, 9350701, 9350701, 0, ?, 0, 0, 0, 1, CURRENT_TIMESTAMP)", id, id, pieces);
    }
}
