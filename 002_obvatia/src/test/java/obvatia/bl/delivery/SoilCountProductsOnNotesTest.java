/*
 * Checks the delivery manager's soil count queries against packing notes written to the database.
 * One customer gets three product list lines that differ in soil count method and end date, and
 * two notes on one delivery date carry those products. The per-note query is asked per note and
 * date. The list query gets a mixed list of a transfer object and a business object.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dto.delivery.DTOPackingNote;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 delivery notes with soil counted articles, asked through the delivery manager before notes
 * are processed: a note has them when an article on it has a product list line of the customer
 * with a soil count method that is active on the delivery date. Ids 973006x.
 */
public class SoilCountProductsOnNotesTest {

    /**
     * The customer id equals the id of the counted product and of its note; they sit in different
     * tables, so the shared value does not clash.
     */
    private static final long CUSTOMER = 9730061;
    private static final long COUNTED = 9730061;
    private static final long NOT_COUNTED = 9730062;
    private static final long COUNTED_UNTIL_MARCH = 9730063;
    private static final long NOTE_COUNTED = 9730061;
    private static final long NOTE_NOT_COUNTED = 9730062;
    private static final Date DELIVERY = Date.valueOf("2026-05-10");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Method 1 counts from 2026-01-01 with no end. Method 0 is expected never to make a note
        // count. Method 2 stops at 2026-03-01, before the delivery date.
        productList(COUNTED, 1, null);
        productList(NOT_COUNTED, 0, null);
        productList(COUNTED_UNTIL_MARCH, 2, Date.valueOf("2026-03-01"));
        note(NOTE_COUNTED, COUNTED);
        note(NOTE_NOT_COUNTED, NOT_COUNTED, COUNTED_UNTIL_MARCH);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void productList(long productID, int soilCountMethod, Date dateInactive) throws Exception {
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, DATEINACTIVE, "
                + "SOILCOUNTMETHOD) values (?, ?, ?, DATE '2026-01-01', ?, ?)", productID, CUSTOMER, productID, dateInactive, soilCountMethod);
    }

    private static void note(long id, long... productIDs) throws Exception {
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE) values (?, ?, ?, ?)", id, id * 10,
                CUSTOMER, DELIVERY);
        for (long productID : productIDs) {
            TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) "
                    + "values (?, ?, ?, 5, 5)", id * 10 + productID % 10, id, productID);
        }
    }

    @Test
    public void noteWithAnArticleSoilCountedOnTheDateHasSoilCountProducts() throws Exception {
        assertTrue(mgr.hasPackingnoteSoilCountProducts(NOTE_COUNTED, CUSTOMER, DELIVERY.getTime()));
        assertFalse(mgr.hasPackingnoteSoilCountProducts(NOTE_NOT_COUNTED, CUSTOMER, DELIVERY.getTime()));
        // On 2026-02-15 the method 2 line of COUNTED_UNTIL_MARCH is still active, so the same note
        // that is false on the delivery date now counts.
        assertTrue(mgr.hasPackingnoteSoilCountProducts(NOTE_NOT_COUNTED, CUSTOMER, Date.valueOf("2026-02-15").getTime()));
    }

    @Test
    public void selectionOfNotesHasSoilCountProductsWhenOneNoteHasThem() throws Exception {
        DTOPackingNote notCounted = new DTOPackingNote(NOTE_NOT_COUNTED);
        notCounted.setCustomerID(CUSTOMER);
        notCounted.setDeliveryDate(DELIVERY);
        PackingNote counted = new PackingNote(NOTE_COUNTED);
        counted.setCustomer(new Customer(CUSTOMER));
        counted.setDeliveryDate(DELIVERY);
        // A raw list holding a DTOPackingNote and a PackingNote; the answer is expected to turn
        // true only once the counted note joins.
        List notes = new ArrayList();
        notes.add(notCounted);
        assertFalse(mgr.havePackingnotesSoilCountProducts(notes));
        notes.add(counted);
        assertTrue(mgr.havePackingnotesSoilCountProducts(notes));
    }
}
