/*
 * Tests moving a closed note from one laundry client to another through
 * IDeliveryMgr.moveClientDeliveryNote. Setup creates one residential customer with two rooms, each
 * with its own department and point, and two clients of type 1, one per room. It also creates a
 * batch and one closed note of the first client whose line has 2 scanned and 1 counted both in and
 * out. The test loads the note in a transaction of its own through the InTransaction bean, calls
 * the move outside it, and then checks the note row and the history rows of both points on the
 * batch date.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.pwb.IPDClientDeliveryNote;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * G24: a closed note of a laundry client (client type 1) moved to another client of the customer
 * through the delivery manager: its delivered pieces are taken off the delivery history of the old
 * client's distribution point (ClientDeliveryNoteProcessing.createDeliveryHistory subtracting) and
 * booked on the new client's point, and the note is re-pointed to the new client.
 */
public class ClosedLaundryNoteMoveTest {

    /** Loads the note in a transaction of its own, as the client has it when it asks for the move. */
    @AbsTransactional
    public static class InTransaction {
        /**
         * Only calls the callable and hands back its result, letting exceptions pass; the
         * surrounding transaction comes from the class annotation.
         */
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // a client session of business unit 1 of plant 1
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // The rows for currency, customer, link, settings, product, size, finishing method and
        // batch all use the id 9350101, so their references match.
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE) values (9350101, 'PWL')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, CURRENCY_ID) "
                + "values (9350101, 9350101, 'PWB laundry home', 1, 9350101, 9350101)");
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (9350101, 9350101)");
        TestServer.update("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, SYSTEMUSER_ID, TIMESTAMP) values (9350101, 0, 1, CURRENT_TIMESTAMP)");
        // The first room and ward is 9350101 and the second is 9350102. Each id is shared by its
        // department, point and room, so the history rows can be told apart by
        // DISTRIBUTIONPOINT_ID.
        room(9350101L, 1);
        room(9350102L, 2);
        // Each client id equals the room id it lives in and its client link id, so the move target
        // 9350102 is the second client's link.
        client(9350101L, "PWB Hans");
        client(9350102L, "PWB Ida");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9350101, 'PWLSHIRT', 1)");
        TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9350101, 9350101, 'PWLSHIRT')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9350101, 'PWL')");
        TestServer.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9350101, 9350101, 'PWL')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9350101, 'PWLF')");
        // The history is booked on this batch date, not on the note's own delivery date.
        TestServer.update("insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, CUSTOMER_LINK_ID, BATCHDATE) "
                + "values (9350101, 1, 2026, 46, 9350101, 9350101, DATE '2026-11-10')");
        // a closed note of Hans in the batch of 10 November (delivered on a later day, so its delivery
        // date is kept), 2 pieces scanned and 1 counted; the plant books client pieces on the batch date
        TestServer.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, "
                + "BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, CLOSINGDATE, BOXNUMBER, STATUS, "
                + "EMPTIED, SYSTEMUSER_ID, TIMESTAMP) values (9350101, 1, 1, 9350101, 9350101, 1, 9350101, 9350101, 'PWB Hans', 0, DATE '2099-06-01', "
                + "CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)");
        // In and out quantities match, 2 scanned and 1 counted, giving the 3 pieces the move
        // shifts between points.
        TestServer.update("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
                + "FINISHINGMETHOD_ID, QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350101, 9350101, 9350101, 9350101, 9350101, 2, 1, 2, 1, 0, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void deliveredPiecesMoveToTheNewClientsPoint() throws Exception {
        // The note is loaded first in its own transaction. The move gets the note, the new client
        // link 9350102, -1L and a text code.
        Main.getBean(IDeliveryMgr.class).moveClientDeliveryNote(loadNote(9350101L), 9350102L, -1L, "PWB-LM");

        // After the move the note points at the new client link, keeps the old one in
        // MOVEDFROMCLIENT_LINK_ID and carries the new client's name.
        assertEquals("9350102|9350101|PWB Ida", TestServer.query("select CLIENT_LINK_ID || '|' || MOVEDFROMCLIENT_LINK_ID || '|' || NAME "
                + "from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 9350101"));
        // Setup books no history for this customer, so subtracting the note's 3 pieces leaves a
        // row of -3 on the old point.
        assertEquals("taken off the old client's point", "9350101|-3|1", TestServer.query("select PRODUCT_ID || '|' || AMOUNTDELIVERED || '|' "
                + "|| PACKINDICATION from DELIVERYHISTORY where CUSTOMER_ID = 9350101 and DISTRIBUTIONPOINT_ID = 9350101 and DELIVERYDATE = DATE '2026-11-10'"));
        // The new point's row lies in department 9350102, the second room's ward, with the 3
        // pieces added.
        assertEquals("booked on the new client's point", "9350102|3", TestServer.query("select DEPARTMENT_ID || '|' || AMOUNTDELIVERED "
                + "from DELIVERYHISTORY where CUSTOMER_ID = 9350101 and DISTRIBUTIONPOINT_ID = 9350102 and DELIVERYDATE = DATE '2026-11-10'"));
    }

    // ------------------------------------------------------------ helpers

    private static ClientDeliveryNote loadNote(long id) throws Exception {
        // Main.applicationContext is cast to GenericApplicationContext to use registerBean. The
        // containsBean check keeps a second call from registering the same name again.
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        ClientDeliveryNote cdn = new ClientDeliveryNote(id);
        ((InTransaction) context.getBean(InTransaction.class.getName())).run(() -> {
            Main.getBean(IPDClientDeliveryNote.class).load(cdn);
            return null;
        });
        return cdn;
    }

    /** A ward with its distribution point and room (same id). */
    private static void room(long id, int number) throws Exception {
        // Department, distribution point and room all get the same id. The room number is 'L1' in
        // every room, and the department number tells the two wards apart.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, 9350101, ?, 'PWB ward', 'Y')", id, number);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, ?, 1, 'PWB point', 'Y')", id, id);
        TestServer.update("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (?, ?, ?, 'L1', 'Y')", id, id, id);
    }

    /** A laundry client (type 1) living in the room of the same id. */
    private static void client(long id, String name) throws Exception {
        // CLIENTTYPE 1 marks the laundry client. The active range covers the dates used in the
        // test.
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 9350101, ?, ?, ?, 1, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", id, id, name, name);
        TestServer.update("insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", id, name, id);
        // The client link reuses the client id and belongs to the customer's single link.
        TestServer.update("insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CUSTOMER_LINK_ID, CLIENTNUMBER, NAME) values (?, ?, 9350101, ?, ?)", id, id, id, name);
    }
}
