/*
 * Checks that asking for the label delivery note of a resident in an open label batch creates a
 * note on the first call and returns that same note on the next call. The setup builds the chain a
 * resident needs: a customer with residential settings, a department, a distribution point, a
 * room, the client, its resident record and a client link. It then adds a label batch of unit 1
 * that already holds another client's note with sequence number 4. Each lookup goes through
 * noteForLabels in its own transaction and rebuilds the batch and the client, so the second call
 * gets no help from objects built by the first.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: the client delivery note that the labels of a resident are printed on
 * (PwbService.getClientDeliveryNoteForLabels, in a session of business unit 1): the first label of
 * the client in the label batch creates the note (origin 7, the client's name, the next sequence
 * number of the batch and a note number of the unit, PwbService.addClientDeliveryNote); later labels
 * of the client in that batch get the same note.
 */
public class LabelDeliveryNoteTest {

    /**
     * Opens a dummy session of business unit 1 in plant 1 before any insert; the inserts and both
     * lookups run in it until endSession ends it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9350601, 9350601, 'PWB label home', 1, 9350601)");
        TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, SYSTEMUSER_ID, TIMESTAMP) values (9350601, 0, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9350601, 9350601, 1, 'PWB ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9350601, 9350601, 1, 'PWB point', 'Y')");
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (9350601, 9350601, 9350601, 'B1', 'Y')");
        // The client's active window runs from before the batch date to far in the future, so the
        // client is active on the batch's date.
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350601, 9350601, 9350601, 'PWB Jan', 'PWB Jan', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350601, 'PWB Jan', 9350601, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CUSTOMER_LINK_ID, CLIENTNUMBER, NAME) values (9350601, 9350601, 9350601, 9350601, 'PWB Jan')");
        TestServer.update("insert into BATCHCOLOR (BATCHCOLOR_ID, BATCHCOLORNUMBER, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350601, 93506, 'PWB green', 'Y', 1, CURRENT_TIMESTAMP)");
        // the open label batch of unit 1 (origin 6), holding one note of another client already
        TestServer.update("insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, DAY_ID, BATCHDATE, ORIGIN, STATUS, EXTRAHANDLING, BATCHCOLOR_ID, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9350601, 1, 2026, 46, 9350601, 2, DATE '2026-11-10', 6, 1, 'N', 9350601, 1, CURRENT_TIMESTAMP)");
        // The other client's note holds sequence number 4 in the batch, so the new note is
        // expected to get 5 (4 + 1). Its own note number and the name 'other' keep it apart from
        // the note being created.
        TestServer.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, "
                + "CUSTOMER_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, BOXNUMBER, STATUS, EMPTIED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350602, 1, 9350602, 9350601, 4, 9350601, 'other', 7, DATE '2026-11-10', CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void firstLabelCreatesTheNoteOfTheClientInTheBatch() throws Exception {
        long id = noteForLabels();
        assertTrue(id > 0);
        // Joins the columns into one pipe-separated string so that one query checks them all:
        // origin 7, the resident's name, client link and customer link 9350601, sequence 5 after
        // the existing 4, and processing unit 1.
        assertEquals("7|PWB Jan|9350601|9350601|5|1", TestServer.query("select ORIGIN || '|' || NAME || '|' || CLIENT_LINK_ID || '|' || CUSTOMER_LINK_ID "
                + "|| '|' || SEQUENCENUMBER || '|' || PROCESSBUSINESSUNIT_ID from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?", id));
        // The note number comes from the unit's numbering, so only a positive value is checked,
        // not an exact one.
        assertTrue("numbered by the unit", ((Number) TestServer.query("select CLIENTDELIVERYNOTENUMBER from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?", id)).longValue() > 0);

        // A second, fresh lookup must return the same ID rather than a newly created note.
        assertEquals("the next label gets the same note", id, noteForLabels());
    }

    // ------------------------------------------------------------ helpers

    private static long noteForLabels() throws Exception {
        // Loads the batch's data through IPDBatch and the client through IPDClient, then asks
        // PwbService for the note of that client in that batch for unit 1. The last argument is
        // passed as null.
        return TestServer.inTransaction(() -> {
            Batch batch = new Batch(9350601L);
            Main.getBean(IPDBatch.class).loadInfo(batch);
            Client client = Main.getBean(IPDClient.class).getClientByID(9350601L);
            BusinessUnit bu = new BusinessUnit(1L);
            return Main.getBean(PwbService.class).getClientDeliveryNoteForLabels(batch, client, bu, null).getID();
        });
    }
}
