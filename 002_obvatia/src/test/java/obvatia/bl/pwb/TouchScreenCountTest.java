/*
 * startServer inserts a customer with default invoice business unit 1, two products each with a
 * PRODUCT_LINK row of the same id, one size with its link, one finishing method, a batch and note
 * 9350501. It also adds a line for the first product with 2 counted in and 1 counted out. count()
 * reloads the note, builds a button for a product with the shared size and finishing method, and
 * runs processProductCountOnNote in a transaction. line() reads a line back as "in|out|origin".
 * The single test makes three counts in a row, each checked against the line state the previous
 * one left.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.pwb.IPDClientDeliveryNote;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: counting residential pieces on a client delivery note with the touch-screen buttons
 * (PwbService.processProductCountOnNote, in the server session and a committed transaction): a
 * count in adds to the note's line of the button's product, size and finishing method (and to its
 * outgoing count when counted-out is filled by default), a count out with that default replaces
 * the outgoing count, and a product without a line gets a new counted line (origin 3) invoiced by
 * the customer's invoicing unit.
 */
public class TouchScreenCountTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // DEFAULTINVOICEBUSINESSUNIT_ID 1 is where the new line's expected INVOICEBUSINESSUNIT_ID
        // of 1 comes from.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, MASTERACCOUNT_ID) "
                + "values (9350501, 9350501, 'PWB count home', 1, 1, 9350501)");
        // Product and product link share id and code, so the button's product 9350502 shows up as
        // PRODUCT_LINK_ID 9350502 in the last query.
        for (long id = 9350501L; id <= 9350502L; id++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (?, ?, 1)", id, "PWC" + id);
            TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (?, ?, ?)", id, id, "PWC" + id);
        }
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9350501, 'PWC')");
        TestServer.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9350501, 9350501, 'PWC')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9350501, 'PWCF')");
        TestServer.update("insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, CUSTOMER_LINK_ID, BATCHDATE) "
                + "values (9350501, 1, 2026, 50, 9350501, 9350501, CURRENT_DATE)");
        TestServer.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, CUSTOMER_LINK_ID, "
                + "NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, BOXNUMBER, STATUS, EMPTIED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350501, 1, 9350501, 9350501, 9350501, 'PWB count', 0, CURRENT_DATE, CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)");
        // the note's line of the first product: 2 counted in, 1 counted out
        TestServer.update("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
                + "FINISHINGMETHOD_ID, QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350501, 9350501, 9350501, 9350501, 9350501, 0, 2, 0, 1, 0, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void countsGoToTheLineOfTheButton() throws Exception {
        // Count in 3 with the default fill: in goes 2 + 3 = 5, out goes 1 + 3 = 4, and origin
        // stays 0.
        count(true, true, 9350501L, 3);
        assertEquals("in and default out both grow", "5|4|0", line(9350501L));

        // Count out 2 with the default fill: out becomes 2, not 4 + 2, and in stays 5.
        count(false, true, 9350501L, 2);
        assertEquals("the default out count is replaced", "5|2|0", line(9350501L));

        // Product 9350502 has no line on the note, so counting 4 in without the default fill must
        // create one reading 4 counted in, 0 out, origin 3 and invoice unit 1.
        count(true, false, 9350502L, 4);
        assertEquals("a new counted line of the other product", "4|0|3|1", TestServer.query("select QTYCOUNTEDIN || '|' || QTYCOUNTEDOUT || '|' || ORIGIN "
                + "|| '|' || INVOICEBUSINESSUNIT_ID from CLIENTDELIVERYNOTELINE where CLIENTDELIVERINOTE_ID = 9350501 and PRODUCT_LINK_ID = 9350502"));
    }

    // ------------------------------------------------------------ helpers

    private static void count(boolean in, boolean fillDefaultCountedOut, long productId, long howMany) throws Exception {
        TestServer.inTransaction(() -> {
            // The note is rebuilt from its id and filled by loadInfo on each call, so every count
            // starts from the values the previous call stored.
            ClientDeliveryNote cdn = new ClientDeliveryNote(9350501L);
            Main.getBean(IPDClientDeliveryNote.class).loadInfo(cdn);
            // The button carries only product, size and finishing method, which together select
            // the note's line.
            TouchScreenButton button = new TouchScreenButton();
            button.setProduct(new Product(productId));
            button.setSizeDefinition(new SizeDefinition(9350501L));
            button.setFinishingMethod(new FinishingMethod(9350501L));
            Main.getBean(PwbService.class).processProductCountOnNote(in, fillDefaultCountedOut, cdn, button, howMany);
            return null;
        });
    }

    /**
     * Reads by line id, so it only follows the line inserted in startServer, not the one created
     * for the second product.
     */
    private static Object line(long id) throws Exception {
        return TestServer.query("select QTYCOUNTEDIN || '|' || QTYCOUNTEDOUT || '|' || ORIGIN from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ?", id);
    }
}
