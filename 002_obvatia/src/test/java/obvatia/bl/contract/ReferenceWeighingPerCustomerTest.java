/*
 * Checks that among one customer's reference weighings of one weighing category, the weighing with
 * the latest date supplies the piece weight for a product and size. The manager must also tell
 * whether another weighing of that customer and category has a later date. The helper weighing
 * stores one weighing and one detail line per call, all on the same customer, category, product
 * and size. laterExists asks the manager with the date turned into the long form ABSUtil produces.
 * The test then moves the newer weighing before the older one and finally deletes the older one,
 * checking that each answer flips.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 reference weighings of a customer's weighing category, with the piece weights weighed per
 * product and size, through the contract manager: the latest weighing gives the piece weight, and
 * an older one is known to have a later one. Ids 7800700...
 */
public class ReferenceWeighingPerCustomerTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Each call stores a weighing and then a detail line of 10 pieces at the given piece weight,
     * and returns the weighing's id. The weighing's total is pieceWeight * 10; for 0.45 that gives
     * 4.5.
     */
    private static long weighing(String date, double pieceWeight) throws Exception {
        ReferenceWeighing weighing = new ReferenceWeighing();
        weighing.setCustomer(new Customer(7800701L));
        weighing.setWeighingCategory(new WeighingCategory(7800702L));
        weighing.setWeighingDate(Date.valueOf(date));
        weighing.setWeight(pieceWeight * 10);
        long id = mgr.addReferenceWeighingPerCustomer(weighing);
        ReferenceWeighingDetails details = new ReferenceWeighingDetails();
        details.setReferenceWeighing(new ReferenceWeighing(id));
        details.setProduct(new Product(7800703L));
        details.setSizeDefinition(new SizeDefinition(7800704L));
        details.setQuantity(10);
        details.setPieceWeight(pieceWeight);
        mgr.addReferenceWeighingDetails(details);
        return id;
    }

    /**
     * The weighing's own id is passed so the manager looks at the other weighings. The date given
     * must be the one that weighing currently carries, which is why the test passes the moved date
     * after the update.
     */
    private static boolean laterExists(long id, String date) throws Exception {
        return mgr.existAnotherReferenceWeighingWithHigherDate(7800701L, 7800702L, ABSUtil.fromDateToLong(Date.valueOf(date)), id);
    }

    @Test
    public void latestReferenceWeighingGivesThePieceWeight() throws Exception {
        long older = weighing("2026-02-01", 0.45);
        long newer = weighing("2026-05-01", 0.5);
        // Two weighings of the same product and size are stored, 0.45 on the earlier date and 0.5
        // on the later one, so the later weighing's 0.5 is reported.
        assertEquals(0.5, mgr.getPieceWeight(7800703L, 7800704L), 0.0001);
        // The older weighing has the newer one after it, while the newer one has nothing later.
        assertTrue(laterExists(older, "2026-02-01"));
        assertFalse(laterExists(newer, "2026-05-01"));

        // moving the newer weighing before the older one turns the order round
        ReferenceWeighing loaded = (ReferenceWeighing) mgr.getReferenceWeighingPerCustomer(newer);
        // The new date lies before the older weighing's date, so the two weighings swap places.
        loaded.setWeighingDate(Date.valueOf("2026-01-01"));
        mgr.updateReferenceWeighingPerCustomer(loaded);
        // The weighing that was older is now the latest, so its 0.45 becomes the piece weight.
        assertEquals(0.45, mgr.getPieceWeight(7800703L, 7800704L), 0.0001);
        assertTrue(laterExists(newer, "2026-01-01"));
        assertFalse(laterExists(older, "2026-02-01"));

        // With the other weighing deleted, only the moved one is left, so there is no later
        // weighing for it.
        mgr.deleteReferenceWeighingPerCustomer(older);
        assertFalse(laterExists(newer, "2026-01-01"));
    }
}
