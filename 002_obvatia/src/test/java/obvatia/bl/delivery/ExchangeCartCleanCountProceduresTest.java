package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Locale;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the clean return count of an exchange cart (DeliveryMgr.getProductsForExchangeCartCleanReturn
 * → ExchangeCartCleanCountProcedures): the products of the cart's cycle, each with the par its
 * standard delivery lines ask for on the cart's next delivery day; ids 68002xx.
 */
public class ExchangeCartCleanCountProceduresTest {

    private static final long CUSTOMER = 6800201;
    /** The delivery day of the cart: Wednesday. */
    private static final int DAY = 3;

    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        // the week of the next Wednesday, as the procedure counts weeks
        LocalDate delivery = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.of(DAY)));
        // The week number depends on the JVM's default locale, which must number weeks the way the
        // procedure does.
        int week = delivery.get(WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear());
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Clean count cart test')", CUSTOMER, CUSTOMER);
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (6800201, ?, 1, 'G12 dept')", CUSTOMER);
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (6800201, 6800201, 1, 'G12 point')");
            // weekly, every other week but not the delivery week
            TestServer.update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (6800201, 'G12W', 1, 0)");
            // Frequency 2 with offset week + 1 keeps this scheme out of the delivery week. For
            // example, delivery week 20 gives offset 21.
            TestServer.update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (6800202, 'G12O', 2, ?)", week + 1);
            // two carts of the point: the first delivered on Wednesdays, the second scheduled for another customer
            for (long cart = 6800201; cart <= 6800202; cart++) {
                // Both carts carry product 6800201 at 40 and product 6800202 at 30, with cycle ids
                // cart * 10 + 1 and + 2.
                TestServer.update(con, "insert into CONTAINER (CONTAINER_ID, PRIMARYID, OWNERCUSTOMER_ID) values (?, ?, ?)", cart, "G12-C" + cart, CUSTOMER);
                TestServer.update(con, "insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID) values (?, ?, ?, 6800201)", cart, cart, CUSTOMER);
                TestServer.update(con, "insert into EXCHANGECARTCYCLE (EXCHANGECARTCYCLE_ID, CONTAINER_ID, PRODUCT_ID, QUANTITY) values (?, ?, 6800201, 40)", cart * 10 + 1, cart);
                TestServer.update(con, "insert into EXCHANGECARTCYCLE (EXCHANGECARTCYCLE_ID, CONTAINER_ID, PRODUCT_ID, QUANTITY) values (?, ?, 6800202, 30)", cart * 10 + 2, cart);
            }
            TestServer.update(con, "insert into EXCHANGECARTSCHEDULE (EXCHANGECARTSCHEDULE_ID, EXCHANGECART_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (6800201, 6800201, ?, ?, 6800201)", CUSTOMER, DAY);
            // Cart 6800202's schedule belongs to customer 6800299, so CUSTOMER has no scheme for
            // it on the day, and its cycle quantities remain the par.
            TestServer.update(con, "insert into EXCHANGECARTSCHEDULE (EXCHANGECARTSCHEDULE_ID, EXCHANGECART_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (6800202, 6800202, 6800299, ?, 6800201)", DAY);
            // the products of the point, in count order: the towels before the sheets
            TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, COUNTSEQUENCE) values (6800201, 6800201, 6800201, 2)");
            TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, COUNTSEQUENCE) values (6800202, 6800201, 6800202, 1)");
            TestServer.update(con, "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (6800201, 6800201)");
            // the sheets: 12 on Wednesdays weekly, 5 more every other week (not this one), a closed line of 50
            line(con, 6800201, 6800201, 6800201, null, 12, 7);
            line(con, 6800202, 6800201, 6800202, null, 5, 0);
            line(con, 6800203, 6800201, 6800201, "2020-01-01", 50, 0);
            // the towels: 8 on Wednesdays weekly
            line(con, 6800204, 6800202, 6800201, null, 8, 0);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** The par of each product is what its open lines of a delivering scheme ask for on the delivery weekday. */
    @Test
    public void cleanReturnParIsTheStandardDeliveryOfTheNextDeliveryDay() throws Exception {
        List<MultiReadExchangeCartCleanReturn> products = deliveryMgr.getProductsForExchangeCartCleanReturn(6800201, CUSTOMER);
        assertEquals(2, products.size());
        assertEquals(6800202, products.get(0).getProductListPerDistributionPoint());
        assertEquals(8, products.get(0).getPar());
        assertEquals(6800201, products.get(1).getProductListPerDistributionPoint());
        assertEquals(12, products.get(1).getPar());
    }

    /**
     * Without a delivery scheme of the customer on the delivery day the cart's cycle quantities
     * stay the par; a cart without schedules is refused.
     */
    @Test
    public void withoutSchemeTheCycleQuantitiesStandAndWithoutScheduleTheCartIsRefused() throws Exception {
        List<MultiReadExchangeCartCleanReturn> products = deliveryMgr.getProductsForExchangeCartCleanReturn(6800202, CUSTOMER);
        assertEquals(2, products.size());
        // The same order: product 6800202's cycle 30, then 6800201's 40.
        assertEquals(30, products.get(0).getPar());
        assertEquals(40, products.get(1).getPar());
        try (Connection con = TestServer.connection()) {
            // Cart 6800203 is created here with no EXCHANGECARTSCHEDULE row, so it has no pickup
            // day.
            TestServer.update(con, "insert into CONTAINER (CONTAINER_ID, PRIMARYID, OWNERCUSTOMER_ID) values (6800203, 'G12-C6800203', ?)", CUSTOMER);
            TestServer.update(con, "insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID) values (6800203, 6800203, ?, 6800201)", CUSTOMER);
        }
        try {
            deliveryMgr.getProductsForExchangeCartCleanReturn(6800203, CUSTOMER);
            fail("a cart without schedules was counted");
        } catch (ServerArchipelException expected) {
            // no schedule: no pickup day
        }
    }

    /** A standard delivery line of the point's product with its Wednesday amount (and a Thursday one). */
    private static void line(Connection con, long id, long plpd, long scheme, String dateInactive, int wednesday, int thursday) throws Exception {
        // A null dateInactive leaves the line open. Otherwise the string must be yyyy-mm-dd for
        // java.sql.Date.valueOf.
        TestServer.update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (?, 6800201, ?, ?, DATE '2020-01-01', ?)", id, plpd, scheme, dateInactive == null ? null : java.sql.Date.valueOf(dateInactive));
        TestServer.update(con, "insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, ?, ?)", id, DAY, wednesday);
        TestServer.update(con, "insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, ?, ?)", id, DAY + 1, thursday);
    }
}
