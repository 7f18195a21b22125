/*
 * Tests PwbService.moveClient between residential homes built by the customer and client helpers,
 * with ids chosen so that customer, ward, distribution point and room share one value per home.
 * One test moves a resident with a residential item and checks the old end date, the new record,
 * its room and the item. Two tests expect a ServerArchipelException and then confirm from the
 * database that nothing of the move remains. The cases are a client number already taken at the
 * destination, and a destination whose default business unit is a newly inserted one. All fixtures
 * are inserted once, in a nested server session.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.time.LocalDate;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: a resident moves to another customer (PwbService.moveClient, in the server session and a
 * committed transaction): the old client record ends today, a new record of the destination
 * customer is created in the destination room under the client's number, and the client's
 * residential items go to the new record. A number already taken at the destination refuses the
 * move before anything changes, and so does a destination unit without an ID range for
 * residential items (package type 5).
 */
public class ClientMoveTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The setup inserts and every move run in this nested server session, which endSession
        // closes after the tests.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        customer(9350001L, "PWB move source home");
        customer(9350002L, "PWB move destination home");
        client(9350001L, 9350001L, 935001L, "PWB Emma");
        // This resident's number, 935002, is the number the refusal test runs into.
        client(9350002L, 9350002L, 935002L, "PWB Fred");
        // a resident of the destination holding number 935002 already
        client(9350003L, 9350002L, 935002L, "PWB Gina");
        // The item of resident 9350001 is registered under business unit 1. The success test
        // expects its CLIENT_ID to point to the new record after the move.
        TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, NUMBEROFWASHES, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9350001, 'PWB9350001', 9350001, 1, 2, 1, CURRENT_TIMESTAMP)");
        // a home processed by a unit of its own that has no ID range for residential items
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350051, 'PWBMVBU', 'PWB move unit', 1, 1, CURRENT_TIMESTAMP)");
        // This third home is built like the others. The update below then switches its default
        // business unit to 9350051, whose code PWBMVBU the refusal message must contain.
        customer(9350003L, "PWB move other unit home");
        TestServer.update("update CUSTOMER set DEFAULTBUSINESSUNIT_ID = 9350051 where CUSTOMER_ID = 9350003");
        // Resident 9350004 lives at the first home (room 9350001) and is the one sent to the home
        // of unit 9350051.
        client(9350004L, 9350001L, 935004L, "PWB Hugo");
        // This item is expected to keep CLIENT_ID 9350004 after the refused move.
        TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, NUMBEROFWASHES, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9350004, 'PWB9350004', 9350004, 1, 2, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void residentMovesWithItsItemsToTheOtherHome() throws Exception {
        // Moves resident 9350001 to customer 9350002 and a value equal to that customer's room id.
        // Only a non-null message is required of the returned text.
        String message = TestServer.inTransaction(() -> Main.getBean(PwbService.class).moveClient(9350001L, 9350002L, 9350002L, -1L, -1L, -1L, false, -1L, -1, null, false));
        assertNotNull(message);

        // Today is taken as a java.sql.Date from LocalDate.now(), so it compares with the DATE
        // column read back by TestServer.query.
        Date today = Date.valueOf(LocalDate.now());
        assertEquals("the old record ends today", today, TestServer.query("select DATEINACTIVE from CLIENT where CLIENT_ID = 9350001"));
        // The new record is looked up by destination customer and the resident's unchanged number
        // 935001.
        Number newId = (Number) TestServer.query("select CLIENT_ID from CLIENT where CUSTOMER_ID = 9350002 and CLIENTNUMBER = 935001");
        assertNotNull("a new record at the destination under the client's number", newId);
        assertTrue(newId.longValue() != 9350001L);
        // Joins the client and resident rows of the new id into NAME|DEPARTMENTROOM_ID. The
        // expected room 9350002 is the destination room built by customer().
        assertEquals("PWB Emma|9350002", TestServer.query("select c.NAME || '|' || r.DEPARTMENTROOM_ID from CLIENT c, CLIENTRESIDENT r "
                + "where r.CLIENT_ID = c.CLIENT_ID and c.CLIENT_ID = ?", newId));
        // Item 9350001 must now name the new id, not 9350001.
        assertEquals("the items follow the new record", newId.longValue(),
                ((Number) TestServer.query("select CLIENT_ID from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = 9350001")).longValue());
    }

    @Test
    public void aNumberTakenAtTheDestinationRefusesTheMove() throws Exception {
        try {
            // Resident 9350002 is sent to its own home, where resident 9350003 also holds number
            // 935002. The message must contain that number.
            TestServer.inTransaction(() -> Main.getBean(PwbService.class).moveClient(9350002L, 9350002L, 9350002L, -1L, -1L, -1L, false, -1L, -1, null, false));
            fail("moved onto a taken client number");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("935002"));
        }
        // Resident 9350002 still has the far-off end date the client helper sets, so the refused
        // move did not end the old record.
        assertEquals(Date.valueOf("3000-01-01"), TestServer.query("select DATEINACTIVE from CLIENT where CLIENT_ID = 9350002"));
        // The count equals the two residents the fixture put at customer 9350002.
        assertEquals(2L, ((Number) TestServer.query("select count(*) from CLIENT where CUSTOMER_ID = 9350002")).longValue());
    }

    @Test
    public void itemsCannotGoToAUnitWithoutAResidentialIdRange() throws Exception {
        try {
            // The destination customer 9350003 uses unit 9350051. The message must contain that
            // unit's code.
            TestServer.inTransaction(() -> Main.getBean(PwbService.class).moveClient(9350004L, 9350003L, 9350003L, -1L, -1L, -1L, false, -1L, -1, null, false));
            fail("moved items to a unit without ID range");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("PWBMVBU"));
        }
        // Together with the next two checks, this shows the failing call left no change: the item,
        // the old record's end date and the empty destination are all as set up.
        assertEquals("the item stays with its client", 9350004L,
                ((Number) TestServer.query("select CLIENT_ID from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = 9350004")).longValue());
        assertEquals("nothing of the move is kept", Date.valueOf("3000-01-01"), TestServer.query("select DATEINACTIVE from CLIENT where CLIENT_ID = 9350004"));
        assertEquals(0L, ((Number) TestServer.query("select count(*) from CLIENT where CUSTOMER_ID = 9350003")).longValue());
    }

    // ------------------------------------------------------------ helpers

    /** A residential customer of business unit 1 with one ward, point and room (same id). */
    private static void customer(long id, String name) throws Exception {
        // The customer number and master account id both equal the customer id, and the default
        // business unit is 1 unless a test updates it afterwards.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, ?, 1, ?)", id, id, name, id);
        TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, SYSTEMUSER_ID, TIMESTAMP) values (?, 0, 1, CURRENT_TIMESTAMP)", id);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'PWB ward', 'Y')", id, id);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'PWB point', 'Y')", id, id);
        // The room shares the customer's id. This lets client() and the move calls use the
        // customer id as the room id.
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (?, ?, ?, 'R1', 'Y')", id, id, id);
    }

    /** A resident of the customer's room with billing info. */
    private static void client(long id, long customerId, long number, String name) throws Exception {
        // Every resident gets CLIENTTYPE 0 and the same far-off end date, which the refusal tests
        // compare against.
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", id, customerId, number, name, name);
        // The resident's room is the customer id, matching the room customer() creates.
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", id, name, customerId);
        TestServer.update("insert into CLIENTBILLINGINFO (CLIENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 1, CURRENT_TIMESTAMP)", id);
    }
}
