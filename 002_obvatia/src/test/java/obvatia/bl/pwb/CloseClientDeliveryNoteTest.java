/*
 * Tests closing a single client delivery note through closeClientDeliveryNote, refusing a customer
 * without residential settings, and counting special-charge quantities. The @BeforeClass method
 * creates residential customer 87001 with ward, point, room and resident, plain customer 87002
 * without settings, one product, one batch on DAY and three open notes. Each note has one line
 * with 2 scanned and 1 counted in. Each test closes notes through the close helper, which loads
 * and closes inside TestServer.inTransaction, and then checks the rows through a new connection
 * with the text helper. The tests use different notes.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.bl.session.AppServer;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: closing a client delivery note (as the print request of the web service closes it, with a
 * closing date): the lines of a residential customer get their outgoing quantities from the
 * incoming ones, the delivered pieces are booked in the delivery history of the customer's
 * department and distribution point on the delivery date, and the note gets its closing date.
 */
public class CloseClientDeliveryNoteTest {

    /**
     * Delivery date of every note and closing date given to closeClientDeliveryNote; the history
     * query looks for this day.
     */
    private static final Date DAY = Date.valueOf("2026-11-03");

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // a client session of business unit 1 of plant 1, as the web service request runs in
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        // The business unit carries plant 1 before it goes on the session, which is then started
        // as the nested session the bean calls run under.
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // All setup inserts go through one connection, which try-with-resources closes at the end
        // of the block.
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (87001, 'DL2')");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, CURRENCY_ID) values (87001, 87001, 'DL2 home', 1, 87001, 87001)");
            TestServer.update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (87001, 87001)");
            // Only customer 87001 gets residential settings;
            // aCustomerWithoutResidentialSettingsIsRefused depends on 87002 having none.
            TestServer.update(con, "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, OUTREGISTRATION) values (87001, 0, 1)");
            // The second customer shares currency 87001 instead of having its own.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, CURRENCY_ID) values (87002, 87002, 'DL2 plain', 1, 87002, 87001)");
            TestServer.update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (87002, 87002)");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (87001, 87001, 1, 'DL2 ward', 'Y')");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (87001, 87001, 1, 'DL2 point', 'Y')");
            TestServer.update(con, "insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (87001, 87001, 87001, 'D1', 'Y')");
            TestServer.update(con, "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (87001, 87001, 87001, 'DL2 Dora', 'DL2 Dora', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (87001, 'DL2 Dora', 87001, 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CUSTOMER_LINK_ID, CLIENTNUMBER, NAME) values (87001, 87001, 87001, 87001, 'DL2 Dora')");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (87001, 'DL2SHIRT', 1)");
            TestServer.update(con, "insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (87001, 87001, 'DL2SHIRT')");
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (87001, 'L')");
            TestServer.update(con, "insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (87001, 87001, 'L')");
            TestServer.update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (87001, 'DL2F')");
            // Every note refers to this batch, including the note of customer 87002, so
            // cdn.getBatch() is the same batch for each close.
            TestServer.update(con, "insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, CUSTOMER_LINK_ID, BATCHDATE) values (87001, 1, 2026, 45, 87001, 87001, ?)", DAY);
            // The third argument is used as customer link and the fourth as client link. Notes
            // 87001 and 87003 belong to the resident of customer 87001. Note 87002 has customer
            // link 87002 with the same client link.
            note(con, 87001, 87001, 87001);
            note(con, 87002, 87002, 87001);
            note(con, 87003, 87001, 87001);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void closingBooksTheDeliveredPiecesAndClosesTheNote() throws Exception {
        // Closes note 87001 in its own transaction before anything is read.
        close(87001L);

        try (Connection con = TestServer.connection()) {
            assertNotNull(text(con, "select CLOSINGDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 87001"));
            // Both outgoing quantities are copied from the incoming ones, scanned 2 and counted 1,
            // giving "2|1".
            assertEquals("outgoing quantities taken from the incoming ones", "2|1",
                    text(con, "select QTYSCANNEDOUT || '|' || QTYCOUNTEDOUT from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = 87001"));
            // AMOUNTDELIVERED is 3, the 2 scanned plus the 1 counted in. Department and point come
            // from the resident's room, and PACKINDICATION is expected to be 1.
            assertEquals("87001|87001|87001|3|1", text(con, "select DEPARTMENT_ID || '|' || DISTRIBUTIONPOINT_ID || '|' || PRODUCT_ID || '|' || AMOUNTDELIVERED"
                    + " || '|' || PACKINDICATION from DELIVERYHISTORY where CUSTOMER_ID = 87001 and DELIVERYDATE = DATE '2026-11-03'"));
        }

        // a second note of the same resident on the same day adds to the history row of that day
        close(87003L);
        try (Connection con = TestServer.connection()) {
            // The result is still one row, and its amount is 3 + 3 = 6. The second close added to
            // the existing row instead of inserting a new one.
            assertEquals("1|6", text(con, "select count(*) || '|' || sum(AMOUNTDELIVERED) from DELIVERYHISTORY where CUSTOMER_ID = 87001"));
        }
    }

    @Test
    public void aCustomerWithoutResidentialSettingsIsRefused() throws Exception {
        try {
            // Closing must throw ServerArchipelException. If it returns, fail ends the test.
            close(87002L);
            fail("closed a note of a customer without residential settings");
        } catch (ServerArchipelException expected) {
            // refused before any line is touched
        }
        try (Connection con = TestServer.connection()) {
            // The note row exists, so null from text means CLOSINGDATE is still empty and not that
            // the row is missing.
            assertEquals(null, text(con, "select CLOSINGDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 87002"));
            // count(*) is read as text, so zero is compared as "0".
            assertEquals("0", text(con, "select count(*) from DELIVERYHISTORY where CUSTOMER_ID = 87002"));
        }
    }

    @Test
    public void specialChargeCountsEveryLineOfItsProductGroup() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The new product belongs to group 87011, and the next insert attaches special charge
            // 87011 to that group.
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE, PRODUCTGROUP_ID) values (87011, 'DL2TOWEL', 1, 87011)");
            TestServer.update(con, "insert into PRODUCTGROUPCHARGE (PRODUCTGROUP_ID, SPECIALCHARGE_ID) values (87011, 87011)");
            // a note with two lines of the charged group, 3 pieces in each
            note(con, 87011, 87002, 87001);
            // The first line of note 87011 is pointed from the shared product link to link 87011.
            TestServer.update(con, "update CLIENTDELIVERYNOTELINE set PRODUCT_LINK_ID = 87011 where CLIENTDELIVERYNOTELINE_ID = 87011");
            // A second line on the same note and product link, again 2 scanned and 1 counted in.
            TestServer.update(con, "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                    + "QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) values (87012, 87011, 87011, 87001, 87001, 2, 1, 0, 0, 0, 1, CURRENT_TIMESTAMP)");
        }
        // Expected 6 is (2 + 1) for each of the two lines. Both lines count because both carry the
        // charged group's product.
        assertEquals(Integer.valueOf(6), TestServer.inTransaction(() -> Main.getBean(IPDClientDeliveryNote.class).getSpecialChargeQty(87011L, 87011L, 1)));
    }

    // ------------------------------------------------------------ helpers

    private static void close(long id) throws Exception {
        // Loading and closing share one transaction. The lambda returns null because inTransaction
        // expects a value.
        TestServer.inTransaction(() -> {
            ClientDeliveryNote cdn = new ClientDeliveryNote(id);
            Main.getBean(IPDClientDeliveryNote.class).load(cdn);
            // The batch passed is the one the load put on the note, and the closing date is DAY.
            // The remaining object arguments are null.
            Main.getBean(ClientDeliveryNoteProcessing.class).closeClientDeliveryNote(cdn, null, cdn.getBatch(), DAY, null, false, false);
            return null;
        });
    }

    /** An open note of the client on DAY with one line: 2 scanned and 1 counted in. */
    private static void note(Connection con, long id, long customerId, long clientId) throws Exception {
        // The note is open because STATUS is 0 and CLOSINGDATE is not set. BATCH_ID is always
        // 87001, and the id is also used as the note number.
        TestServer.update(con, "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, "
                + "CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, BOXNUMBER, STATUS, EMPTIED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 1, 1, ?, 87001, 1, ?, ?, 'DL2 note', 0, ?, CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)", id, id, customerId, clientId, DAY);
        TestServer.update(con, "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                + "QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 87001, 87001, 87001, 2, 1, 0, 0, 0, 1, CURRENT_TIMESTAMP)", id, id);
    }

    /**
     * Runs a query without parameters and returns the first column of the first row as a string,
     * or null when there is no row.
     */
    private static String text(Connection con, String sql) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
