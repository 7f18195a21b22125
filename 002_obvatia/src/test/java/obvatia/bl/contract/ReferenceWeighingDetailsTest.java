/*
 * Checks the detail line of a reference weighing through the contract manager: it is added under a
 * stored weighing, corrected, and deleted. After each step the test reads the QUANTITY column
 * straight from the table and asks the manager for the piece weight of the product and size pair.
 * The class setup starts the test server and opens a nested session on the server session. It then
 * fetches the manager into a static field, and the session is ended after the test.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: a piece weight line of a customer's reference weighing corrected and removed through the
 * contract manager: the corrected weight is the product's piece weight, and without the line the
 * product has none. Ids 8700041...
 */
public class ReferenceWeighingDetailsTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The server is started before the nested session is opened, and the bean is looked up
        // only once that session exists.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void correctedPieceWeightCountsAndARemovedLineLeavesNone() throws Exception {
        ReferenceWeighing weighing = new ReferenceWeighing();
        weighing.setCustomer(new Customer(8700041L));
        weighing.setWeighingCategory(new WeighingCategory(8700042L));
        weighing.setWeighingDate(Date.valueOf("2026-03-02"));
        weighing.setWeight(6.0);
        // A detail line points at its weighing by id, so the parent is stored first and its
        // returned id is wrapped in a ReferenceWeighing reference.
        long weighingID = mgr.addReferenceWeighingPerCustomer(weighing);
        ReferenceWeighingDetails details = new ReferenceWeighingDetails();
        details.setReferenceWeighing(new ReferenceWeighing(weighingID));
        details.setProduct(new Product(8700043L));
        details.setSizeDefinition(new SizeDefinition(8700044L));
        details.setQuantity(10);
        details.setPieceWeight(0.6);
        long id = mgr.addReferenceWeighingDetails(details);

        // The cast narrows the manager's return value to the detail type so its setters can be
        // called on the stored state before the update.
        ReferenceWeighingDetails loaded = (ReferenceWeighingDetails) mgr.getReferenceWeighingDetails(id);
        loaded.setQuantity(12);
        loaded.setPieceWeight(0.55);
        mgr.updateReferenceWeighingDetails(loaded);
        // Reading the table directly checks that the update reached the row: 12 must have replaced
        // the 10 first stored.
        assertEquals(12, ((Number) TestServer.query("select QUANTITY from REFERENCEWEIGHINGDETAILS where REFERENCEWEIGHINGDETAILS_ID = ?", id)).intValue());
        // This is the only line for product 8700043 and size 8700044, so the corrected 0.55 is
        // reported, not the 0.6 first stored.
        assertEquals(0.55, mgr.getPieceWeight(8700043L, 8700044L), 0.0001);

        mgr.deleteReferenceWeighingDetails(id);
        // Once the row is deleted, the test expects the query to return null.
        assertNull(TestServer.query("select QUANTITY from REFERENCEWEIGHINGDETAILS where REFERENCEWEIGHINGDETAILS_ID = ?", id));
        // With the line gone, the manager reports 0.0 for the pair rather than keeping the
        // corrected value.
        assertEquals(0.0, mgr.getPieceWeight(8700043L, 8700044L), 0.0001);
    }
}
