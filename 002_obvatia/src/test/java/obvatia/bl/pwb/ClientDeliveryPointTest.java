/*
 * Checks which delivery point PwbService picks for a client's delivery note, using one home whose
 * room, distribution point and delivery point chain back to the id ID. Three clients cover three
 * cases: a resident reached through its room, a private person with a delivery point of its own,
 * and a private person with only a distribution point. A fourth, never-inserted id must raise
 * NoDataFoundException. The fixture is built once in a nested server session, and every lookup
 * runs in its own TestServer transaction.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.NoDataFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: the delivery point a client delivery note goes to
 * (PwbService.getCLientDeliveryPointForDeliveryNote): a resident's through the consumption point
 * of its room, a private person's own delivery point before the one of its consumption point;
 * an unknown client is refused. Ids 9980701...
 */
public class ClientDeliveryPointTest {

    /**
     * Every fixture row uses ID or ID plus a small offset. The only two delivery point ids the
     * lookups can return are therefore ID (the door behind the distribution point) and ID + 1 (the
     * private door).
     */
    private static final long ID = 9980701;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The inserts and the service calls run in this nested server session, which endSession
        // closes after all tests.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?1, ?1, 'bil16 delivery home', 1, ?1)", ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?1, ?1, 1, 'bil16 ward', 'Y')", ID);
        // Creates two delivery points of the same customer, ID and ID + 1, with codes B16D0 and
        // B16D1, so the expected results can be told apart.
        for (int i = 0; i < 2; i++) {
            TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (?, ?, ?, 'bil16 door')", ID + i, ID, "B16D" + i);
        }
        // The distribution point refers to delivery point ID. The resident and the private person
        // without a door should both end up here.
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?1, ?1, ?1, 1, 'bil16 point', 'Y')", ID);
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (?1, ?1, ?1, 'R1', 'Y')", ID);
        // a resident of the room, a private person with a door of its own, one without
        for (int i = 0; i < 3; i++) {
            // The clients take the ids ID, ID + 1 and ID + 2, each with a client number equal to
            // its id. CLIENTTYPE is 0 only for the first one (the resident) and 1 for the two
            // private persons.
            TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, "
                    + "TIMESTAMP) values (?, ?, ?, 'bil16 client', 'bil16 client', ?, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", ID + i, ID, ID + i,
                    i == 0 ? 0 : 1);
        }
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?1, 'bil16 resident', ?1, 'Y', 1, CURRENT_TIMESTAMP)", ID);
        // Client ID + 1 names delivery point ID + 1, while its distribution point still leads to
        // ID. The expected ID + 1 thus shows that the client's own point wins.
        TestServer.update("insert into CLIENTPRIVATEPERSON (CLIENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 1, CURRENT_TIMESTAMP)", ID + 1, ID, ID + 1);
        // DELIVERYPOINT_ID is left out here. The lookup for ID + 2 can only reach a door through
        // distribution point ID, which gives ID.
        TestServer.update("insert into CLIENTPRIVATEPERSON (CLIENT_ID, DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, CURRENT_TIMESTAMP)", ID + 2, ID);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static long deliveryPoint(long clientId) throws Exception {
        // Runs the lookup inside TestServer.inTransaction and returns the delivery point id
        // unchanged.
        return TestServer.inTransaction(() -> Main.getBean(PwbService.class).getCLientDeliveryPointForDeliveryNote(clientId));
    }

    @Test
    public void deliveryNoteGoesToTheClientsDeliveryPoint() throws Exception {
        // Resident ID lives in room ID, which sits at distribution point ID, which points to
        // delivery point ID.
        assertEquals(ID, deliveryPoint(ID));
        assertEquals(ID + 1, deliveryPoint(ID + 1));
        assertEquals(ID, deliveryPoint(ID + 2));
    }

    @Test(expected = NoDataFoundException.class)
    public void unknownClientIsRefused() throws Exception {
        // No client ID + 9 was inserted, so the lookup has no row to start from.
        deliveryPoint(ID + 9);
    }
}
