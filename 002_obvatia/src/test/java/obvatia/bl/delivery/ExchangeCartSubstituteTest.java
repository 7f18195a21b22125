/*
 * Checks how the delivery manager ties a second container to an exchange cart. A substitute
 * becomes a single type 2 row, even when recorded twice, and swap-back deletes it. A replacement
 * moves the cart onto the new container and keeps the old container as a type 1 row for that cart.
 * The tests read results back through isContainerUsedAsReplacement, which gives -1 for a container
 * that stands for no cart and otherwise the cart's id. They also count EXCHANGECARTREPLACEMENT
 * rows directly. The two tests use disjoint containers, so either may run first.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 substitute and replace the container of an exchange cart. A substitute (type 2) is recorded
 * once however often it is scanned and is dropped on swap-back; a replacement gives the cart the new
 * container while the old one keeps standing for the cart (type 1). Ids 9930001...
 */
public class ExchangeCartSubstituteTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        for (int i = 11; i <= 15; i++) {
            // Containers 9930011 to 9930015 get primary ids EC-9930011 to EC-9930015. Of these,
            // 9930012 and 9930014 belong to no cart and serve as the new containers.
            TestServer.update("insert into CONTAINER (CONTAINER_ID, PRIMARYID) values (?, ?)", 9930000 + i, "EC-99300" + i);
        }
        TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DESCRIPTION, TIMESTAMP) values (9930001, 9930011, 9930050, 'Cart S', CURRENT_TIMESTAMP)");
        TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DESCRIPTION, TIMESTAMP) values (9930002, 9930013, 9930050, 'Cart R', CURRENT_TIMESTAMP)");
        // Cart 9930003 gives the replacement row below a cart of its own, so container 9930013
        // starts out tied to two different carts.
        TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DESCRIPTION, TIMESTAMP) values (9930003, 9930015, 9930050, 'Cart O', CURRENT_TIMESTAMP)");
        // container 9930013 earlier replaced the other cart 9930003
        TestServer.update("insert into EXCHANGECARTREPLACEMENT (EXCHANGECARTREPLACEMENT_ID, EXCHANGECART_ID, CONTAINER_ID, REPLACEMENTTYPE) values (9930021, 9930003, 9930013, 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Counts rows for one container and one replacement type, so the tests see duplicates and
     * deletions that the manager's lookups would not show.
     */
    private static long rows(long containerID, int type) throws Exception {
        return ((Number) TestServer.query("select count(*) from EXCHANGECARTREPLACEMENT where CONTAINER_ID = ? and REPLACEMENTTYPE = ?",
                containerID, type)).longValue();
    }

    @Test
    public void substituteIsRecordedOnceAndDroppedOnSwapBack() throws Exception {
        ExchangeCart cart = (ExchangeCart) mgr.getExchangeCartOrReplacement(9930011L);
        assertEquals(-1L, mgr.isContainerUsedAsReplacement(9930012L));

        mgr.processSubstituteContainer(9930012L, cart);
        // The repeated call for the same container and cart must add no row; the count below stays
        // at 1.
        mgr.processSubstituteContainer(9930012L, cart);
        assertEquals(1L, rows(9930012L, 2));
        assertEquals(9930001L, mgr.isContainerUsedAsReplacement(9930012L));

        // Swap-back for the same container and cart removes the type 2 row, after which the
        // container stands for no cart again.
        mgr.processSubstituteBackContainer(9930012L, cart);
        assertEquals(0L, rows(9930012L, 2));
        assertEquals(-1L, mgr.isContainerUsedAsReplacement(9930012L));
    }

    @Test
    public void replacementMovesTheCartToTheNewContainer() throws Exception {
        // Container 9930013 is the own container of cart 9930002 and also a type 1 row for cart
        // 9930003. The cast holds because the lookup yields the own cart here.
        ExchangeCart cart = (ExchangeCart) mgr.getExchangeCartOrReplacement(9930013L);
        mgr.updateContainerForReplacement(9930013L, 9930014L, cart);

        assertEquals(9930014L, ((Number) TestServer.query("select CONTAINER_ID from EXCHANGECART where EXCHANGECART_ID = 9930002")).longValue());
        // The description is checked to show that the replacement changes only the container of
        // the existing row and does not create a new cart.
        assertEquals("Cart R", TestServer.query("select DESCRIPTION from EXCHANGECART where EXCHANGECART_ID = 9930002"));
        // the old container now stands for this cart only
        assertEquals(1L, rows(9930013L, 1));
        assertEquals(9930002L, mgr.isContainerUsedAsReplacement(9930013L));
        assertEquals(9930002L, mgr.getExchangeCartOrReplacement(9930014L).getID());
    }
}
