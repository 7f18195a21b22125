package obvatia.bl.delivery;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WebOrder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: web orders of a customer processed into delivery variations and their confirmation revoked
 * through the stock counting manager (remote bridge, logged-in session), as the web order screen
 * does. Customer 7700101 with points 7700101-7700102, web user 7700101 of plant 7700101, whose
 * orders must be in one day before the delivery at noon.
 */
public class ProcessWebOrdersTest {

    /**
     * The customer, its web user and the fixed test rows share the id 7700101. The customer is
     * also its own master account (MASTERACCOUNT_ID below).
     */
    private static final long CUSTOMER = 7700101;
    private static final long WEBUSER = 7700101;

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The manager comes from a logged-in session, so the calls run as the web order screen's
        // would.
        mgr = ExportDeliveryNoteToCSVTest.login(IStockCountingMgr.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (?, ?, 'Web customer', ?, 1)",
                    CUSTOMER, CUSTOMER, CUSTOMER);
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (7700101, ?, 1, 'Web ward')", CUSTOMER);
            // These are points 7700101 and 7700102, numbers 1 and 2. order() puts line i on point
            // 7700101 + i, so an order here holds at most two quantities.
            for (int dp = 1; dp <= 2; dp++) {
                update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values "
                        + "(?, 7700101, ?, 'Web cupboard', 'Y')", 7700100 + dp, dp);
            }
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (7700101, 'WO77W')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7700101, 'WO77W')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (7700101, 'WO77W')");
            update(con, "insert into WEBUSER (WEBUSER_ID, LOGINNAME, PLANT_ID, CUSTOMER_ID) values (?, 'WO77WEB', 7700101, ?)", WEBUSER, CUSTOMER);
            // Plant 7700101 gets one noon deadline per delivery day. Orders for day 1 are due on
            // day 7, and orders for every other day are due on the day before.
            for (int day = 1; day <= 7; day++) {
                update(con, "insert into ORDERDEADLINE (ORDERDEADLINE_ID, PLANT_ID, DELIVERYDAY_ID, ORDERDAY_ID, DEADLINE) values (?, 7700101, ?, ?, "
                        + "TIMESTAMP '2000-01-01 12:00:00')", 7700100 + day, day, day == 1 ? 7 : day - 1);
            }
        }
    }

    /** A web order (of unit 7700101) of the delivery date with a line per point (IDs order id * 10 + point number) of the quantities. */
    private static void order(long id, String deliveryDate, int... quantities) throws Exception {
        // ORDERENTRYDATE is fixed at 2026-01-01 and STATUS 0 is entered. The reference is 'REF'
        // plus the id, e.g. REF77001.
        try (Connection con = TestServer.connection()) {
            update(con, "insert into WEBORDER (WEBORDER_ID, WEBORDERNUMBER, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_LINK_ID, ORDERENTRYDATE, DELIVERYDATE, "
                    + "CUSTOMERREFERENCE, OVERRULEDELSTD, STATUS, CREATIONWEBUSER_ID, WEBUSER_ID, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, "
                    + "DATE '2026-01-01', cast(? as DATE), 'REF' || ?, 'N', 0, ?, ?, 0, 1, CURRENT_TIMESTAMP)", id, id, 7700101, CUSTOMER, deliveryDate, id,
                    WEBUSER, WEBUSER);
            // Line ids are id * 10 + i + 1, e.g. 770011 and 770012 for order 77001. The assertions
            // find the variations by these ids.
            for (int i = 0; i < quantities.length; i++) {
                update(con, "insert into WEBORDERLINE (WEBORDERLINE_ID, WEBORDER_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
                        + "FINISHINGMETHOD_ID, QUANTITYORDERED, CREATIONWEBUSER_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 7700101, 7700101, "
                        + "7700101, ?, ?, ?, 1, CURRENT_TIMESTAMP)", id * 10 + i + 1, id, 7700101 + i, quantities[i], WEBUSER, WEBUSER);
            }
        }
    }

    /**
     * Reads one number from a query, with a connection of its own.
     */
    private static long value(String sql, Object... values) throws Exception {
        try (Connection con = TestServer.connection()) {
            return number(con, sql, values);
        }
    }

    /**
     * The orders carry only their ids.
     */
    private static ArrayList<WebOrder> orders(long... ids) {
        ArrayList<WebOrder> orders = new ArrayList<WebOrder>();
        for (long id : ids) {
            orders.add(new WebOrder(id));
        }
        return orders;
    }

    /**
     * The job: an order in time becomes one delivery variation (origin 6, its reference) per line
     * of the ordered quantity on the delivery date, linked to its line, and is processed by the
     * web user; an order past its deadline is left entered without variations.
     */
    @Test
    public void ordersInTimeBecomeDeliveryVariations() throws Exception {
        // The delivery date is far ahead, so the order is in time.
        order(77001, "2027-03-03", 5, 2);
        // The delivery date is already past, so the noon deadline of the day before is gone and
        // the order stays entered.
        order(77002, "2026-01-07", 4);
        mgr.processWebOrders(CUSTOMER, WEBUSER, orders(77001, 77002));

        // Status 1 is processed.
        assertEquals(1, value("select STATUS from WEBORDER where WEBORDER_ID = 77001"));
        assertEquals(WEBUSER, value("select WEBUSER_ID from WEBORDER where WEBORDER_ID = 77001"));
        assertEquals(5, value("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700101 and ORIGIN = 6 and DELIVERYDATE = DATE '2027-03-03' "
                + "and WEBORDERLINE_ID = 770011 and REFERENCE = 'REF77001'"));
        assertEquals(2, value("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700102 and WEBORDERLINE_ID = 770012"));
        assertEquals(0, value("select STATUS from WEBORDER where WEBORDER_ID = 77002"));
        assertEquals(0, value("select count(*) from DELIVERYVARIATIONS where WEBORDERLINE_ID = 770021"));
    }

    /**
     * A second order of the same point, article and delivery date adds its quantity to the
     * delivery variation of the first: 4 and 3 make 7.
     */
    @Test
    public void secondOrderOfTheDayAddsToTheVariation() throws Exception {
        // No other test in this class uses 2027-03-31, so the sum below holds only these two
        // orders: 4 + 3 = 7.
        order(77005, "2027-03-31", 4);
        order(77006, "2027-03-31", 3);
        mgr.processWebOrders(CUSTOMER, WEBUSER, orders(77005, 77006));

        assertEquals(7, value("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700101 and ORIGIN = 6 "
                + "and DELIVERYDATE = DATE '2027-03-31'"));
    }

    /** A web order of the test unit entered by the web user for the delivery date. */
    private static WebOrder newOrder(String deliveryDate) {
        BusinessUnit unit = new BusinessUnit(ExportDeliveryNoteToCSVTest.BU);
        unit.setCode("G13BU");
        WEBUser webUser = new WEBUser(WEBUSER);
        webUser.setLanguage(new Language(1));
        WebOrder order = new WebOrder();
        order.setProcessingBusinessUnit(unit);
        order.setCustomer(new Customer(CUSTOMER));
        order.setOrderEntryDate(Date.valueOf("2026-12-01"));
        order.setDeliveryDate(Date.valueOf(deliveryDate));
        order.setCustomerReference("NEW77");
        order.setOverruleDelStd("N");
        order.setCreationWebUser(webUser);
        order.setWebUser(webUser);
        return order;
    }

    /**
     * Orders entered on the web are stored entered (status 0) and numbered per processing unit,
     * one after the other; the next number of the unit follows the highest.
     */
    @Test
    public void enteredOrdersAreNumberedPerUnit() throws Exception {
        // Each created order comes back with its id and web order number.
        WebOrder first = mgr.createWebOrder(newOrder("2027-04-07"));
        WebOrder second = mgr.createWebOrder(newOrder("2027-04-14"));
        assertEquals(first.getWebOrderNumber() + 1, second.getWebOrderNumber());
        // The unit's next number is the highest plus one, here one past the second order.
        assertEquals(second.getWebOrderNumber() + 1, mgr.getNextIDForWebOrder(ExportDeliveryNoteToCSVTest.BU));
        assertEquals(ExportDeliveryNoteToCSVTest.BU, value("select PROCESSINGBUSINESSUNIT_ID from WEBORDER where WEBORDER_ID = ? and CUSTOMER_LINK_ID = ? "
                + "and DELIVERYDATE = DATE '2027-04-14' and STATUS = 0", second.getID(), CUSTOMER));
    }

    /**
     * Revoking takes a processed order back to entered by the web user and removes its delivery
     * variations; an order that is not processed stays as it is.
     */
    @Test
    public void revokedOrdersLoseTheirVariations() throws Exception {
        order(77003, "2027-03-10", 3);
        order(77004, "2027-03-17", 6);
        mgr.processWebOrders(CUSTOMER, WEBUSER, orders(77003));
        assertEquals(3, value("select AMOUNT from DELIVERYVARIATIONS where WEBORDERLINE_ID = 770031"));

        // The returned list holds the orders that could not be revoked. 77004 was never processed,
        // yet it does not count as failed.
        ArrayList<WebOrder> failed = mgr.revokeConfirmationPerWebOrders(orders(77003, 77004), WEBUSER);
        assertEquals(0, failed.size());
        assertEquals(0, value("select STATUS from WEBORDER where WEBORDER_ID = 77003"));
        assertEquals(0, value("select count(*) from DELIVERYVARIATIONS where WEBORDERLINE_ID = 770031"));
        assertEquals(0, value("select STATUS from WEBORDER where WEBORDER_ID = 77004"));
        assertEquals(0, value("select count(*) from DELIVERYVARIATIONS where WEBORDERLINE_ID = 770041"));
    }

    /** An order whose variation is already on a packing note (origin 0) is not revoked and keeps its variation. */
    @Test
    public void anOrderOnAPackingNoteKeepsItsVariations() throws Exception {
        order(77007, "2027-03-24", 2);
        mgr.processWebOrders(CUSTOMER, WEBUSER, orders(77007));
        try (Connection con = TestServer.connection()) {
            // The variation now sits on a packing note of origin 0.
            update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, ORIGIN) values (77007, 0)");
            update(con, "update DELIVERYVARIATIONS set PACKINGNOTE_ID = 77007 where WEBORDERLINE_ID = 770071");
        }
        // The one order comes back as failed, stays processed (status 1), and keeps its variation
        // on the note.
        assertEquals(1, mgr.revokeConfirmationPerWebOrders(orders(77007), WEBUSER).size());
        assertEquals(1, value("select STATUS from WEBORDER where WEBORDER_ID = 77007"));
        assertEquals(1, value("select count(*) from DELIVERYVARIATIONS where WEBORDERLINE_ID = 770071 and PACKINGNOTE_ID = 77007"));
    }
}
