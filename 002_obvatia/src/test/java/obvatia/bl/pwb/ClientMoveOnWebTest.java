/*
 * Moves a resident from one home to another through PwbService.moveClientOnWeb and then reads the
 * database directly. The checks are that a client record exists at the destination under the
 * number passed in the call, that the contact person now hangs on that record, and that no contact
 * person is left on the old one. Both homes are built by the customer helper, so customer, ward,
 * distribution point and room share one id per home.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: a resident moved to another home from the web (PwbService.moveClientOnWeb, in the server
 * session and a committed transaction): the move takes the client's contact persons along to the
 * new client record of the destination home, under the number given on the web.
 */
public class ClientMoveOnWebTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The fixture inserts and the move run in a nested server session, which the AfterClass
        // method ends.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        customer(9351101L, "PWB web source home");
        customer(9351102L, "PWB web destination home");
        // The resident's own number, 935111, differs from the 935112 given in the call. The query
        // on the destination number therefore proves the given number was used.
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351101, 9351101, 935111, 'PWB Rosa', 'PWB Rosa', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351101, 'PWB Rosa', 9351101, 'Y', 1, CURRENT_TIMESTAMP)");
        // Gives the resident the same billing-info row the other move tests give theirs.
        TestServer.update("insert into CLIENTBILLINGINFO (CLIENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (9351101, 1, CURRENT_TIMESTAMP)");
        // her daughter is her contact person
        TestServer.update("insert into CLIENTCONTACTPERSON (CLIENTCONTACTPERSON_ID, CLIENT_ID, NAME, EMAIL, SENDINVOICEBY, CONTACTTYPE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351101, 9351101, 'PWB Rosa junior', 'rosa.junior@example.com', 0, 1, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void contactPersonsMoveAlongWithTheResident() throws Exception {
        // The client, the destination customer and a value equal to the destination room id are
        // passed. The fifth argument, 935112, is the client number the query below looks for.
        TestServer.inTransaction(() -> Main.getBean(PwbService.class)
                .moveClientOnWeb(9351101L, 9351102L, 9351102L, -1L, 935112L, -1L, null));

        // Looks up the new record by destination customer and the number given in the call. The
        // cast to Number accepts whichever numeric type the driver returns.
        Number newId = (Number) TestServer.query("select CLIENT_ID from CLIENT where CUSTOMER_ID = 9351102 and CLIENTNUMBER = 935112");
        assertNotNull("the new record under the number given on the web", newId);
        // The contact person's name must now be found under the new client id.
        assertEquals("PWB Rosa junior", TestServer.query("select NAME from CLIENTCONTACTPERSON where CLIENT_ID = ?", newId));
        // Zero contact persons may remain on the old record. A copy would leave one there and fail
        // this check.
        assertEquals("moved, not copied", 0L, ((Number) TestServer.query("select count(*) from CLIENTCONTACTPERSON where CLIENT_ID = 9351101")).longValue());
    }

    /** A residential customer of business unit 1 with one ward, point and room (same id). */
    private static void customer(long id, String name) throws Exception {
        // The customer number and the master account id both equal the customer id.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, ?, 1, ?)", id, id, name, id);
        // Gives the home the residential-settings row, with CUSTOMERCLIENTS 0.
        TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, SYSTEMUSER_ID, TIMESTAMP) values (?, 0, 1, CURRENT_TIMESTAMP)", id);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'PWB ward', 'Y')", id, id);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'PWB point', 'Y')", id, id);
        // The room points to the ward and the distribution point of the same id. A client can
        // therefore be placed in room id without any further lookup.
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (?, ?, ?, 'W1', 'Y')", id, id, id);
    }
}
