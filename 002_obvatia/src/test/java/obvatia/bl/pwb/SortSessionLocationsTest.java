/*
 * startServer nests the server session and inserts a customer with one ward (department 4), a
 * distribution point and a room '12' with sort order 3. It also adds batch 9350901, four residents
 * through client(), and six active locations of sorting station 9350901. Each test runs
 * attachClientsToLocations in a transaction, then reads LTXSORTSESSIONLOCATION and
 * LTXSORTSESSIONLOCCONTENTS to see which locations were taken and which clients landed in them.
 * contents() counts content rows of session 9350901 under a caller's condition.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: the clients of a batch are attached to the locations of an LTX sorting station for a sort
 * session (PwbService.attachClientsToLocations, in the server session and a committed transaction):
 * a laundry participant gets a location of the station for each of its locations, with a contents
 * row naming the client, its note and its ward; all non-participants share one location whose sort
 * string sorts last.
 */
public class SortSessionLocationsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9350901, 9350901, 'PWB sort home', 1, 9350901)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9350901, 9350901, 4, 'PWB sort ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9350901, 9350901, 1, 'PWB point', 'Y')");
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, SORTORDER, ACTIVE) values (9350901, 9350901, 9350901, '12', 3, 'Y')");
        // The batch whose notes the first test attaches; client() puts every note in it.
        TestServer.update("insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, CUSTOMER_LINK_ID, BATCHDATE) values (9350901, 1, 2026, 47, 9350901, 9350901, CURRENT_DATE)");
        // Mia takes part with two locations, Nils with none given (one), Olga and Paul do not take part
        client(9350901L, "PWB Mia", "Y", 2);
        client(9350902L, "PWB Nils", "Y", 0);
        client(9350903L, "PWB Olga", "N", 0);
        client(9350904L, "PWB Paul", "N", 0);
        // Ids 9350901 to 9350906 give position codes P1 to P6 (id minus 9350900), six locations,
        // of which the first test expects four to be used.
        for (long id = 9350901L; id <= 9350906L; id++) {
            TestServer.update("insert into LTXSORTINGSTATIONLOCATION (LTXSORTINGSTATIONLOCATION_ID, LTXSORTINGSTATION_ID, ROWCODE, POSITIONCODE, ACTIVE) "
                    + "values (?, 9350901, 'R', ?, 'Y')", id, "P" + (id - 9350900L));
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void participantsGetTheirOwnLocationsAndTheOthersShareOne() throws Exception {
        // Built from id and name only; the name matches the database row, so the CUSTOMERNAME
        // check holds whichever of the two the service reads.
        Customer customer = new Customer(9350901L);
        customer.setName("PWB sort home");
        TestServer.inTransaction(() -> {
            // All three ids are 9350901: the batch, the sorting station whose locations were
            // inserted, and the session read back below.
            Main.getBean(PwbService.class).attachClientsToLocations(customer, 9350901L, 9350901L, 9350901L);
            return null;
        });

        // Mia 2 plus Nils 1 plus one shared location for Olga and Paul gives 4, taken as P1 to P4
        // in position order, as listagg lists them.
        assertEquals("4 station locations used, the 5th and 6th stay free", "4|P1,P2,P3,P4", TestServer.query("select count(*) || '|' || "
                + "listagg(POSITIONCODE, ',') within group (order by POSITIONCODE) from LTXSORTSESSIONLOCATION where LTXSORTSESSION_ID = 9350901"));
        assertEquals("Mia in two locations", "2", String.valueOf(contents("c.CLIENT_ID = 9350901")));
        // ROOM is expected to read 3, the room's SORTORDER, not its ROOMNUMBER '12'; the note id
        // equals the client id because client() gives both the same id; rownum = 1 picks one of
        // Mia's two rows.
        assertEquals("PWB sort home|4|PWB sort ward|3|9350901", TestServer.query("select c.CUSTOMERNAME || '|' || c.DEPARTMENTNUMBER || '|' || "
                + "c.DEPARTMENTDESCRIPTION || '|' || c.ROOM || '|' || c.CLIENTDELIVERYNOTE_ID from LTXSORTSESSIONLOCCONTENTS c, LTXSORTSESSIONLOCATION l "
                + "where c.LTXSORTSESSIONLOCATION_ID = l.LTXSORTSESSIONLOCATION_ID and l.LTXSORTSESSION_ID = 9350901 and c.CLIENT_ID = 9350901 and rownum = 1"));
        // Two content rows, one for Olga and one for Paul, must fall in a single distinct location
        // whose sort string starts with ZZZZ.
        assertEquals("Olga and Paul share one location", "2|1", TestServer.query("select count(*) || '|' || count(distinct l.LTXSORTSESSIONLOCATION_ID) "
                + "from LTXSORTSESSIONLOCCONTENTS c, LTXSORTSESSIONLOCATION l where c.LTXSORTSESSIONLOCATION_ID = l.LTXSORTSESSIONLOCATION_ID "
                + "and l.LTXSORTSESSION_ID = 9350901 and c.CLIENT_ID in (9350903, 9350904) and l.SORTSTRING like 'ZZZZ%'"));
    }

    @Test
    public void residentWithoutRoomGetsALocation() throws Exception {
        // A second batch of the same customer, so this test's resident is kept apart from batch
        // 9350901.
        TestServer.update("insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, CUSTOMER_LINK_ID, BATCHDATE) values (9350911, 1, 2026, 47, 9350911, 9350901, CURRENT_DATE)");
        client(9350911L, "PWB Rita", "Y", 0);
        // client() always fills the room, so it is cleared afterwards to leave this resident
        // without one.
        TestServer.update("update CLIENTRESIDENT set DEPARTMENTROOM_ID = null where CLIENT_ID = 9350911");
        // Moves Rita's note out of batch 9350901, so the first test's batch still holds only the
        // four notes it counts on.
        TestServer.update("update CLIENTDELIVERYNOTE set BATCH_ID = 9350911 where CLIENTDELIVERYNOTE_ID = 9350911");
        Customer customer = new Customer(9350901L);
        customer.setName("PWB sort home");
        TestServer.inTransaction(() -> {
            // Only the second and fourth arguments change, to 9350911, the new batch and the
            // session read back; the station stays 9350901.
            Main.getBean(PwbService.class).attachClientsToLocations(customer, 9350911L, 9350901L, 9350911L);
            return null;
        });
        // Exactly one content row for Rita in session 9350911 shows a resident without a room
        // still gets a location.
        assertEquals("1", String.valueOf(TestServer.query("select count(*) from LTXSORTSESSIONLOCCONTENTS c, LTXSORTSESSIONLOCATION l where "
                + "c.LTXSORTSESSIONLOCATION_ID = l.LTXSORTSESSIONLOCATION_ID and l.LTXSORTSESSION_ID = 9350911 and c.CLIENT_ID = 9350911")));
    }

    /**
     * Fixed to session 9350901; the condition text is appended as-is, and the raw result is turned
     * to text by the caller with String.valueOf.
     */
    private static Object contents(String condition) throws Exception {
        return TestServer.query("select count(*) from LTXSORTSESSIONLOCCONTENTS c, LTXSORTSESSIONLOCATION l where c.LTXSORTSESSIONLOCATION_ID = "
                + "l.LTXSORTSESSIONLOCATION_ID and l.LTXSORTSESSION_ID = 9350901 and " + condition);
    }

    /** A resident of the ward's room with a note (same id) in batch 9350901. */
    private static void client(long id, String name, String participant, int locations) throws Exception {
        // The name fills both NAME and SEARCHNAME; client type is 0 for every resident made here.
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 9350901, ?, ?, ?, 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", id, id, name, name);
        // The name doubles as the label name; participant and number of locations come from the
        // caller, and every resident lives in room 9350901.
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, NUMBEROFLOCATIONS, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 9350901, ?, ?, 1, CURRENT_TIMESTAMP)", id, name, participant, locations);
        // The note takes the client's id as both its id and number, sits in batch 9350901 and
        // links to the client, which is how the contents row's CLIENTDELIVERYNOTE_ID can be
        // checked against the client id.
        TestServer.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, "
                + "CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, BOXNUMBER, STATUS, EMPTIED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 1, ?, 9350901, 1, 9350901, ?, ?, 0, CURRENT_DATE, CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)", id, id, id, name);
    }
}
