package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 the exchange cart a scanned container stands for: its own cart, or the cart it replaces
 * (replacement type 1); a substitute (type 2) is found only as such. The weight of a replacing
 * container is that weighed for the cart it replaces. Cart 9720601 on container 9720611 (weighed
 * 30 and 12 kg net), replaced by container 9720612; cart 9720602 on container 9720613, substituted
 * by container 9720614. Ids 9720601...
 */
public class ExchangeCartOfContainerTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        for (int i = 1; i <= 4; i++) {
            // Containers 9720611 to 9720614 with primary ids "EC-972061" to "EC-972064".
            TestServer.update("insert into CONTAINER (CONTAINER_ID, PRIMARYID) values (?, ?)", 9720610 + i, "EC-97206" + i);
        }
        TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DESCRIPTION) values (9720601, 9720611, 9720650, 'Cart 1')");
        TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DESCRIPTION) values (9720602, 9720613, 9720650, 'Cart 2')");
        TestServer.update("insert into EXCHANGECARTREPLACEMENT (EXCHANGECARTREPLACEMENT_ID, EXCHANGECART_ID, CONTAINER_ID, REPLACEMENTTYPE) values (9720621, 9720601, 9720612, 1)");
        TestServer.update("insert into EXCHANGECARTREPLACEMENT (EXCHANGECARTREPLACEMENT_ID, EXCHANGECART_ID, CONTAINER_ID, REPLACEMENTTYPE) values (9720622, 9720602, 9720614, 2)");
        // Two tickets on the cart's own container: 50 - 20 = 30 and 32 - 20 = 12, net 42 in total.
        TestServer.update("insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, CONTAINER_ID, GROSSWEIGHT, TAREWEIGHT) values (9720631, 9720611, 50, 20)");
        TestServer.update("insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, CONTAINER_ID, GROSSWEIGHT, TAREWEIGHT) values (9720632, 9720611, 32, 20)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void ownCartOrTheReplacedCart() throws Exception {
        PersistentObject own = mgr.getExchangeCartOrReplacement(9720611L);
        assertEquals(ExchangeCart.class, own.getClass());
        assertEquals(9720601L, own.getID());

        PersistentObject replaced = mgr.getExchangeCartOrReplacement(9720612L);
        assertEquals(ExchangeCartReplacement.class, replaced.getClass());
        assertEquals(9720601L, ((ExchangeCartReplacement) replaced).getExchangeCart().getID());
        assertEquals("EC-972062", mgr.getContainerReplacingExchangeCart(9720601L));

        // a substitute stands for no cart here, it is found as substitute only
        assertNull(mgr.getExchangeCartOrReplacement(9720614L));
        assertEquals(9720602L, mgr.getContainerReplacement(9720614L));
        // Gives -1 for a container that replaces a cart (type 1) rather than substituting one.
        assertEquals(-1L, mgr.getContainerReplacement(9720612L));
    }

    @Test
    public void replacingContainerWeighsAsTheReplacedCart() throws Exception {
        assertEquals(42.0, mgr.getCalculatedWeightForExchangeCart(9720611L).getNumber2(), 0.001);
        // Container 9720612 has no tickets of its own and gets the 42 of the cart it replaces.
        assertEquals(42.0, mgr.getCalculatedWeightForExchangeCart(9720612L).getNumber2(), 0.001);
        // Cart 2's container has no ticket lines, so its weight is 0.
        assertEquals(0.0, mgr.getCalculatedWeightForExchangeCart(9720613L).getNumber2(), 0.001);
    }
}
