package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;

import obvatia.bl.TestServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: a delivery scheme removed from a customer through the delivery manager (remote bridge,
 * logged-in session) as the customer's delivery scheme screen does: refused while it is the
 * customer's only scheme with garment delivery and the customer has active products, the question
 * (1) asked when standard deliveries use it; removed with its delivery days and route stops, the
 * standard delivery lines of the delivery point ended yesterday, and the outstanding variations
 * of the customer reported afterwards.
 */
public class DeleteDeliverySchemeTest {

    private static final long CUSTOMER = 8000401;
    private static final long SCHEME = 8000401;
    private static final long OTHER_SCHEME = 8000402;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Calls go through the remote bridge with a logged-in session, the way the screen makes
        // them.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            DeleteRouteStopTest.customer(con, CUSTOMER);
            TestServer.update(con, "update CUSTOMER set STANDARDQTYDEFINITION = 1 where CUSTOMER_ID = ?", CUSTOMER);
            TestServer.update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE) values (?, 'D80A')", SCHEME);
            TestServer.update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE) values (?, 'D80B')", OTHER_SCHEME);
            // Tuesday (day 2) is the customer's only garment day, and this scheme is its only
            // scheme.
            schemeDay(con, SCHEME, 2);
            // An active product of the customer, with no end date, brings the refusal of the only
            // scheme into play.
            TestServer.update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE) values (8000401, ?, 8000401, DATE '2020-01-01')",
                    CUSTOMER);
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (8000401, ?, 1, 'D80 ward')", CUSTOMER);
            TestServer.update(con, "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (8000401, ?, 'D80DP')", CUSTOMER);
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID)"
                    + " values (8000401, 8000401, 1, 'D80 point', 8000401)");
            // The line runs to 2999-12-31, so the check at the end shows that the removal
            // shortened it.
            TestServer.update(con, "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (8000401, 8000401)");
            TestServer.update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, DELIVERYSCHEME_ID, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (8000401, 8000401, ?, DATE '2020-01-01', DATE '2999-12-31', 1, CURRENT_TIMESTAMP)", SCHEME);
            TestServer.update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (8000401, 8000401, 1, 2)");
            TestServer.update(con, "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE, DATEINACTIVE)"
                    + " values (8000401, 8000401, ?, 1, 10, DATE '2020-01-01', DATE '2999-12-31')", CUSTOMER);
            // This ties the scheme to route stop 8000401 on Tuesday, so the stop is removed along
            // with the scheme.
            TestServer.update(con, "insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID)"
                    + " values (8000401, 8000401, ?, ?, 2)", SCHEME, CUSTOMER);
            // An unprocessed variation of the customer's point causes the warning after the
            // removal.
            TestServer.update(con, "insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, DELIVERYDATE, AMOUNT, PROCESSED)"
                    + " values (8000401, 8000401, 8000401, DATE '2026-01-05', 2, 'N')");
        }
    }

    /** The scheme on the weekday, a garment delivery day of the customer. */
    private static void schemeDay(Connection con, long scheme, int day) throws Exception {
        TestServer.update(con, "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, ?, 2, 'D')", CUSTOMER, day);
        TestServer.update(con, "insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, ?, 'Y')", CUSTOMER, day, scheme);
    }


    /**
     * The job: the only scheme is refused; with a Thursday scheme besides it the question is asked;
     * the removal ends the standard delivery line yesterday, takes the Tuesday day and the route
     * stop of the scheme, keeps Thursday, and warns of the outstanding variation.
     */
    @Test
    public void schemeIsRemovedWithItsDaysAndStops() throws Exception {
        try {
            // The scheme is refused while it is the customer's only scheme and the customer has
            // active products.
            mgr.canDeleteDeliveryScheme(CUSTOMER, SCHEME);
            fail("the only scheme of a customer with active products can be removed");
        } catch (ServerArchipelException expected) {
            // refused
        }
        try (Connection con = TestServer.connection()) {
            // A Thursday scheme is added, so the scheme is no longer the only one.
            schemeDay(con, OTHER_SCHEME, 4);
        }
        // The answer is 1, the question, because the standard delivery line still uses the scheme.
        assertEquals(1, mgr.canDeleteDeliveryScheme(CUSTOMER, SCHEME));

        // The warning comes after the work is done, so the assertions below check the data after
        // the exception.
        try {
            mgr.deleteDeliveryScheme(CUSTOMER, SCHEME, 8000401L);
            fail("no warning of the outstanding variation");
        } catch (WarningException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().length() > 0);
        }
        assertEquals(0, number("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", CUSTOMER, SCHEME));
        // A sum of 4 leaves only Thursday; with Tuesday still there it would be 2 + 4 = 6.
        assertEquals(4, number("select sum(DAY_ID) from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ?", CUSTOMER));
        assertEquals(0, number("select count(*) from ROUTESTOP where ROUTESTOP_ID = 8000401"));
        // The line must now end on yesterday by the test's clock, no longer on 2999-12-31.
        assertEquals(1, number("select count(*) from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = 8000401 and DATEINACTIVE = ?",
                Date.valueOf(LocalDate.now().minusDays(1))));
    }
}
