package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;

import obvatia.bl.TestServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: a route stop deleted through the delivery manager (remote bridge, logged-in session) as the
 * route stop screen does: first asked whether the customer loses its last garment delivery day with
 * it, refused while a route control of today or later visits it, and once removed the customer's
 * delivery days without a delivery scheme go with it.
 */
public class DeleteRouteStopTest {

    private static final long CUSTOMER = 8000201;
    private static final long SCHEME = 8000201;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            // Delivery scheme tests reuse this helper to create their customer.
            customer(con, CUSTOMER);
            TestServer.update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE) values (?, 'D80')", SCHEME);
            TestServer.update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (8000201, 8000201, 1, 2)");
            TestServer.update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (8000202, 8000202, 1, 3)");
            // Each stop gets a route with its own id, so stop 8000201 lies on route 8000201 and
            // stop 8000202 on route 8000202.
            for (long id = 8000201; id <= 8000202; id++) {
                TestServer.update(con, "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE, DATEINACTIVE)"
                        + " values (?, ?, ?, 1, 10, DATE '2020-01-01', DATE '2999-12-31')", id, id, CUSTOMER);
            }
            // stop 8000201 is visited by a route control a week from now
            TestServer.update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE) values (8000201, ?)", Date.valueOf(LocalDate.now().plusDays(7)));
            // Because the route control is a week ahead of the run date, it always counts as today
            // or later.
            TestServer.update(con, "insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID) values (8000201, 8000201, 8000201)");
            // stop 8000202 delivers the scheme on Wednesday, the customer's only garment day
            TestServer.update(con, "insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID)"
                    + " values (8000201, 8000202, ?, ?, 3)", SCHEME, CUSTOMER);
            day(con, 3, true);
            // a Friday delivery day left without a scheme
            day(con, 5, false);
        }
    }

    /** An active customer (number = id) with the records its customer record is read with (ids = its id). */
    public static void customer(Connection con, long id) throws Exception {
        TestServer.update(con, "insert into SALESAREA (SALESAREA_ID, CODE) values (?, ?)", id, "SA" + id);
        TestServer.update(con, "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (?, ?)", id, "MS" + id);
        // The currency and country codes keep only id % 100, so 8000201 gives "C1" for both.
        TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (?, ?)", id, "C" + id % 100);
        TestServer.update(con, "insert into COUNTRY (COUNTRY_ID, CODE) values (?, ?)", id, "C" + id % 100);
        TestServer.update(con, "insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (?, 'Stop street 1', 'Stopville')", id);
        TestServer.update(con, "insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (?, ?)", id, "CM" + id);
        // The invoice frequency number is the id modulo 100000, so 8000201 gives 201.
        TestServer.update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (?, ?)", id, id % 100000);
        TestServer.update(con, "insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (?, 'DN', ?)", id, "DN" + id);
        TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, SALESAREA_ID,"
                + " MARKETSEGMENT_ID, CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, DELIVERYNOTELAYOUT_ID,"
                + " INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (?, ?, 'Delivery customer', 'Y', ?, ?, 1, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?)",
                id, id, id, id, id, id, id, id, id, id, id, id, id, id);
    }

    private static void day(Connection con, int day, boolean withScheme) throws Exception {
        TestServer.update(con, "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, ?, 2, 'D')", CUSTOMER, day);
        if (withScheme) {
            TestServer.update(con, "insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, ?, 'Y')", CUSTOMER, day, SCHEME);
        }
    }


    /**
     * The job: the question is asked (1) while Wednesday is the last garment day and not once
     * Monday is one too; the visited stop is refused and stays; the other is removed with the
     * Friday day that has no scheme, the days with a scheme stay.
     */
    @Test
    public void stopIsDeletedUnlessARouteControlVisitsIt() throws Exception {
        // Wednesday (day 3) is the only garment day with a scheme. The Friday day has no scheme
        // and does not count.
        assertEquals(1, mgr.canDeleteRouteStop(CUSTOMER, 8000202, 3));
        try (Connection con = TestServer.connection()) {
            // Monday, with the scheme, becomes a second garment day.
            day(con, 1, true);
        }
        // Wednesday is no longer the last garment day, so the question is not asked.
        assertEquals(0, mgr.canDeleteRouteStop(CUSTOMER, 8000202, 3));

        try {
            // A route control a week ahead visits this stop, so the deletion must fail and leave
            // the stop in place.
            mgr.deleteRouteStop(8000201);
            fail("a stop visited by a coming route control is deleted");
        } catch (ServerArchipelException expected) {
            assertEquals(1, number("select count(*) from ROUTESTOP where ROUTESTOP_ID = 8000201"));
        }
        // Only the scheme per stop references this stop, so the deletion goes through.
        mgr.deleteRouteStop(8000202);
        assertEquals(0, number("select count(*) from ROUTESTOP where ROUTESTOP_ID = 8000202"));
        // Monday (1) and Wednesday (3) remain; the scheme-less Friday would have made the sum 9.
        assertEquals(1 + 3, number("select sum(DAY_ID) from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ?", CUSTOMER));
    }
}
