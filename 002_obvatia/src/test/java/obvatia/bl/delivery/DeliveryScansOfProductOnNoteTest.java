package obvatia.bl.delivery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 delivery note dialog: before a line's product is changed or removed, the client asks whether
 * the note already holds delivery scans of that product, size and finishing method. Note 9830210
 * has a scan of product 9830220, size 9830230, finishing method 9830240; note 9830211 one of size
 * 9830231. Ids 9830201...
 */
public class DeliveryScansOfProductOnNoteTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Product 9830220 and finishing method 9830240 are the same for both scans. The size,
        // unique item and note differ.
        String insert = "insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                + "UNIQUEITEM_LINK_ID, SCANTIMESTAMP) values (?, ?, 9830220, ?, 9830240, ?, CURRENT_TIMESTAMP)";
        // Scan on note 9830210 with size 9830230.
        TestServer.update(insert, 9830201L, 9830210L, 9830230L, 9830250L);
        // Scan on note 9830211 with size 9830231.
        TestServer.update(insert, 9830202L, 9830211L, 9830231L, 9830251L);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void scansOfTheProductSizeAndFinishingOnTheNote() throws Exception {
        assertTrue(mgr.existsDeliveryScansForProdSizeFmPN(9830220L, 9830230L, 9830240L, 9830210L));
        // another size, another finishing method, another note
        assertFalse(mgr.existsDeliveryScansForProdSizeFmPN(9830220L, 9830231L, 9830240L, 9830210L));
        // Finishing method 9830241 differs from the scan's 9830240.
        assertFalse(mgr.existsDeliveryScansForProdSizeFmPN(9830220L, 9830230L, 9830241L, 9830210L));
        // Note 9830211 holds only the size 9830231 scan.
        assertFalse(mgr.existsDeliveryScansForProdSizeFmPN(9830220L, 9830230L, 9830240L, 9830211L));
        // All four of product, size, finishing method and note must match one scan.
        assertTrue(mgr.existsDeliveryScansForProdSizeFmPN(9830220L, 9830231L, 9830240L, 9830211L));
    }
}
