package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 the customers whose exchange carts are scheduled on a day, as the exchange cart details
 * screen lists them: per customer its number and name, the code of its first cart's container and
 * the number of its carts scheduled that day. Point 9721461: customer 9721450 has carts 9721401
 * and 9721402 on day 2, customer 9721451 cart 9721403 on day 2 and cart 9721404 on day 3.
 * Ids 9721401...
 */
public class ExchangeCartCustomersOfDayTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9721450, 9721450, 'Cart hotel', 9721450)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9721451, 9721451, 'Cart clinic', 9721451)");
        // cart, customer, day
        long[][] carts = { { 1, 9721450, 2 }, { 2, 9721450, 2 }, { 3, 9721451, 2 }, { 4, 9721451, 3 } };
        for (long[] c : carts) {
            TestServer.update("insert into CONTAINER (CONTAINER_ID, PRIMARYID) values (?, ?)", 9721410 + c[0], "XC-97214" + c[0]);
            TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DESCRIPTION) values (?, ?, ?, 9721461, 'Day cart')",
                    9721400 + c[0], 9721410 + c[0], c[1]);
            TestServer.update("insert into EXCHANGECARTSCHEDULE (EXCHANGECARTSCHEDULE_ID, EXCHANGECART_ID, CUSTOMER_ID, DAY_ID) values (?, ?, ?, ?)",
                    9721420 + c[0], 9721400 + c[0], c[1], c[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customersWithTheirCartsOfTheDay() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("distributionPoint", 1, Long.valueOf(9721461L), 9);
        // Day 2 only: cart 4 (day 3) is not counted, so the clinic has 1 cart.
        List<DTOCustomerPerExchangeCarts> customers = mgr.getCustomersForDateExchangeCartDetails(sc, 2L, "ExchangeCartDetails");
        assertEquals(2, customers.size());
        // The hotel has the lower customer id and number, and is expected first.
        DTOCustomerPerExchangeCarts hotel = customers.get(0);
        assertEquals(9721450L, hotel.getCustomerID());
        assertEquals(9721450L, hotel.getCustomerNumber());
        assertEquals("Cart hotel", hotel.getCustomerName());
        // The code of the customer's first cart's container, cart 1, not cart 2's.
        assertEquals("XC-972141", hotel.getContainerCode());
        assertEquals(2, hotel.getNumberOfCarts());
        DTOCustomerPerExchangeCarts clinic = customers.get(1);
        assertEquals("Cart clinic", clinic.getCustomerName());
        assertEquals("XC-972143", clinic.getContainerCode());
        assertEquals(1, clinic.getNumberOfCarts());
    }
}
