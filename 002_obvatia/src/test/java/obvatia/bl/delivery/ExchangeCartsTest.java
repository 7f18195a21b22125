/*
 * Drives the concrete DeliveryMgr bean through the life of an exchange cart, on fixed rows for a
 * customer, department, distribution point, delivery scheme and two containers. The setup rows and
 * most checks go through plain JDBC on TestServer connections, so each assertion reads what the
 * manager actually stored. One test registers, packs and withdraws a cart on container 94201. The
 * other registers a cart on container 94202, tries a duplicate on it and schedules it.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: exchange carts registered, scheduled, withdrawn and packed through the delivery manager as
 * the exchange cart screens call it, in the server session; ids 942xx.
 */
public class ExchangeCartsTest {

    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Runs the manager inside a nested session on the server session; endSession closes it
        // once all tests of the class are done.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (94201, 94201, 'Exchange cart test')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (94201, 94201, 1, 'DEL cart dept')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                    + "values (94201, 94201, 1, 'DEL cart point')");
            st.executeUpdate("insert into CONTAINER (CONTAINER_ID, PRIMARYID, OWNERCUSTOMER_ID) values (94201, 'DEL-C1', 94201)");
            st.executeUpdate("insert into CONTAINER (CONTAINER_ID, PRIMARYID, OWNERCUSTOMER_ID) values (94202, 'DEL-C2', 94201)");
            // Scheme 94201 has frequency 2 and offset week 1; the schedule test identifies it by
            // that frequency.
            st.executeUpdate("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (94201, 'DEL2W', 2, 1)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Binds id to the one parameter and returns column 1 of the first row as a long. It serves
     * count(*) queries as well as plain column reads such as PACKINGSTATUS, so the query must
     * return a row.
     */
    private static long count(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Builds an unsaved cart with no id, tied to customer and point 94201. Its description carries
     * the container id, so carts on different containers differ.
     */
    private static ExchangeCart newCart(long containerID) {
        ExchangeCart cart = new ExchangeCart();
        cart.setContainer(new Container(containerID));
        cart.setCustomer(new Customer(94201));
        cart.setDistributionPoint(new DistributionPoint(94201));
        cart.setDescription("DEL cart " + containerID);
        return cart;
    }

    /**
     * The job: a cart registered for a container is found for the customer, packing it generates
     * its delivery note (status PN 10) linked to the cart and marks the container packed; withdrawing
     * it on a date is a delivery stop on that date only.
     */
    @Test
    public void registerPackAndWithdrawCart() throws Exception {
        // addExchangeCart returns the new cart's id, which is compared below with the one cart
        // found for the customer.
        long cartID = deliveryMgr.addExchangeCart(newCart(94201));
        assertTrue(deliveryMgr.alreadyExistsExchangeCartForContainer(94201));
        List<ExchangeCart> carts = deliveryMgr.getExchangeCartsForCustomer(94201);
        assertEquals(1, carts.size());
        assertEquals(cartID, carts.get(0).getID());

        PackingNote note = deliveryMgr.processExchangeCartForPacking(94201, carts.get(0));
        assertTrue(note.getID() > 0);
        assertEquals(1L, count("select count(*) from EXCHANGECART where PACKINGNOTE_ID = ?", note.getID()));
        // Here count reads the container's PACKINGSTATUS, which packing sets to 2.
        assertEquals(2L, count("select PACKINGSTATUS from CONTAINER where CONTAINER_ID = ?", 94201));

        ExchangeCartDeliveryStop stop = new ExchangeCartDeliveryStop();
        // The stop refers to the cart by id alone; besides it, only the delivery date is set.
        stop.setExchangeCart(new ExchangeCart(cartID));
        stop.setDeliveryDate(Date.valueOf("2026-03-04"));
        deliveryMgr.withdrawExchangeCart(stop);
        // Date.valueOf gives local midnight and getTime turns it into milliseconds. The stop is
        // found on 2026-03-04, but the following day, 2026-03-05, must find none.
        assertTrue(deliveryMgr.existDeliveryStopsForExchangeCart(cartID, Date.valueOf("2026-03-04").getTime()));
        assertFalse(deliveryMgr.existDeliveryStopsForExchangeCart(cartID, Date.valueOf("2026-03-05").getTime()));
    }

    /**
     * A second cart for a container that already has one is refused; the delivery schemes of the
     * cart schedules on a day are those of that day only, and a scheme used by a schedule is in use.
     */
    @Test
    public void secondCartForContainerRefusedAndSchedulesPerDay() throws Exception {
        long cartID = deliveryMgr.addExchangeCart(newCart(94202));
        try {
            // A fresh cart object for the same container 94202. The catch then checks that the
            // refusal came before any second row was written.
            deliveryMgr.addExchangeCart(newCart(94202));
            fail("a second exchange cart was registered for the container");
        } catch (ServerArchipelException e) {
            assertEquals(1L, count("select count(*) from EXCHANGECART where CONTAINER_ID = ?", 94202));
        }
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Written directly: schedule 94201 puts the cart on day 3 under scheme 94201 for
            // customer 94201.
            st.executeUpdate("insert into EXCHANGECARTSCHEDULE (EXCHANGECARTSCHEDULE_ID, EXCHANGECART_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) "
                    + "values (94201, " + cartID + ", 94201, 3, 94201)");
        }
        // Day 3 must find exactly scheme 94201, recognised by its frequency 2. Day 4 must find
        // none, since the only schedule row is on day 3.
        List<DeliveryScheme> wednesday = deliveryMgr.getDeliverySchemesForExchangeCartDay(3, 94201);
        assertEquals(1, wednesday.size());
        assertEquals(2, wednesday.get(0).getFrequency());
        assertTrue(deliveryMgr.getDeliverySchemesForExchangeCartDay(4, 94201).isEmpty());
        assertTrue(deliveryMgr.isDeliverySchemeInUseForExchangeCart(94201, 94201));
        assertEquals(1, deliveryMgr.getSchedulesForExchangeCart(cartID).size());
    }
}
