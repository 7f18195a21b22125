/*
 * Moves a resident from a home that filters its clients' products and finishing methods to a home
 * that does not, and checks the result in the database. The source customer gets
 * CLIENTFILTERASSIGNPRODUCT 2 and the destination gets 0. The resident starts with one product and
 * finishing-method filter row. After PwbService.moveClient, the returned message must report the
 * deletion, no filter row may remain under that client number at either home, and exactly one
 * record with that number must exist at the destination.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: a resident of a home that filters the products and finishing methods of its clients
 * (residential setting CLIENTFILTERASSIGNPRODUCT 2) moves to a home without that filter
 * (PwbService.moveClient): the client's filter rows are removed and the move message says so.
 */
public class ClientMoveProductFilterTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The source home filters (setting 2) and is the home the resident lives in.
        customer(9351201L, 2);
        // The destination home has setting 0.
        customer(9351202L, 0);
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351201, 9351201, 935121, 'PWB Sven', 'PWB Sven', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351201, 'PWB Sven', 9351201, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into CLIENTBILLINGINFO (CLIENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (9351201, 1, CURRENT_TIMESTAMP)");
        // The product and the finishing method reuse the id 9351201, so the filter row below can
        // name both with one value.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9351201, 'PWSSHIRT', 1)");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9351201, 'PWSF')");
        // This is the single filter row that the move is expected to remove.
        TestServer.update("insert into CLIENTPRODFINISHINGMETHOD (CLIENT_ID, PRODUCT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9351201, 9351201, 9351201, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void filtersAreDroppedWhenTheNewHomeDoesNotFilter() throws Exception {
        // Passes resident 9351201, destination customer 9351202 and a value equal to the
        // destination room id, with the remaining arguments as given. The returned message is
        // checked below.
        String message = TestServer.inTransaction(() -> Main.getBean(PwbService.class)
                .moveClient(9351201L, 9351202L, 9351202L, -1L, -1L, -1L, false, -1L, -1, null, false));

        // The message is also the failure text, so a failing run shows what the move actually
        // reported.
        assertTrue(message, message.contains("All client product FM deleted"));
        // Counts filter rows of every record that carries number 935121 at either home. A row left
        // on the old record or copied to the new one both fail the check.
        assertEquals(0L, ((Number) TestServer.query("select count(*) from CLIENTPRODFINISHINGMETHOD where CLIENT_ID in "
                + "(select CLIENT_ID from CLIENT where CLIENTNUMBER = 935121 and CUSTOMER_ID in (9351201, 9351202))")).longValue());
        // The move must leave exactly one client with that number at the destination.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from CLIENT where CUSTOMER_ID = 9351202 and CLIENTNUMBER = 935121")).longValue());
    }

    /** A residential customer of business unit 1 with the filter setting and one ward, point and room (same id). */
    private static void customer(long id, int filter) throws Exception {
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, 'PWB filter home', 1, ?)", id, id, id);
        // The filter argument goes into CLIENTFILTERASSIGNPRODUCT. This is the only difference
        // between the source and destination homes.
        TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, CLIENTFILTERASSIGNPRODUCT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 0, ?, 1, CURRENT_TIMESTAMP)", id, filter);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'PWB ward', 'Y')", id, id);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'PWB point', 'Y')", id, id);
        // The room id equals the customer id, so the resident's room 9351201 is the source home's
        // room.
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (?, ?, ?, 'F1', 'Y')", id, id, id);
    }
}
