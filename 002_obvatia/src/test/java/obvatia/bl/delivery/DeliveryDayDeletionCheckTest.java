package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerDeliveryScheme;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 before a delivery day of a customer's delivery scheme is deleted, the client asks what that
 * day still carries: the last garment day, the last residential day, a standard delivery with
 * amounts on that day (for customers whose standard quantities are defined per scheme), or
 * nothing. Customer 9830401: garments on Monday only, schemes on Monday and Tuesday; customer
 * 9830402: residential on Wednesday only; customer 9830403 (standard quantities per scheme):
 * standard delivery of scheme 9830411 with Thursday amounts. Ids 9830401...
 */
public class DeliveryDayDeletionCheckTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // a logged-in client session: loading the customer reads the session's plant
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        for (long id = 9830401L; id <= 9830403L; id++) {
            // Only customer 9830403 defines standard quantities per scheme. Each customer is its
            // own master account.
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, STANDARDQTYDEFINITION) "
                    + "values (?, ?, 'Delivery day check', 1, ?, ?)", id, id, id, id == 9830403L ? 1 : 0);
        }
        // customer, day, scheme, type of merchandise of the customer's delivery day (0: none)
        Object[][] days = { { 9830401, 1, 9830411, 2 }, { 9830401, 2, 9830411, 0 }, { 9830402, 3, 9830411, 5 }, { 9830403, 4, 9830411, 1 } };
        // Every day gets an active scheme row, including Tuesday of 9830401, which carries no
        // merchandise.
        for (Object[] d : days) {
            TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, ?, 'Y')", d[0], d[1], d[2]);
            // The array holds boxed Integers, so this cast must be Integer; casting to Long would
            // throw. A type of 0 writes no delivery day row.
            if ((Integer) d[3] > 0) {
                TestServer.update("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, ?, ?, 'D')", d[0], d[1], d[3]);
            }
        }
        // This builds the chain department, point, standard delivery, line on scheme 9830411. The
        // only amount is 12 on day 4, so day 5 has nothing.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9830421, 9830403, 1, 'Ward', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9830422, 9830421, 1, 'Point', 'Y')");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (9830423, 9830422)");
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, DELIVERYSCHEME_ID, DATEACTIVE) "
                + "values (9830424, 9830423, 9830411, DATE '2026-01-01')");
        TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (9830424, 4, 12)");
    }

    @Test
    public void lastGarmentDay() throws Exception {
        // With garments on Monday only, Monday is the last garment day.
        assertEquals(CustomerDeliveryScheme.LAST_DAY_FOR_GARMENTS, mgr.canDeleteDeliveryDay(9830401L, 9830411L, 1L));
        // Tuesday carries no garments: Monday still has them
        assertEquals(0, mgr.canDeleteDeliveryDay(9830401L, 9830411L, 2L));
    }

    @Test
    public void lastResidentialDay() throws Exception {
        assertEquals(CustomerDeliveryScheme.LAST_DAY_FOR_RESIDENTIAL, mgr.canDeleteDeliveryDay(9830402L, 9830411L, 3L));
    }

    @Test
    public void standardDeliveryOnTheDay() throws Exception {
        // Day 4 has an amount of 12 on a line of the scheme, and day 5 has no amount row. That
        // gives 1 and 0.
        assertEquals(1, mgr.canDeleteDeliveryDay(9830403L, 9830411L, 4L));
        assertEquals(0, mgr.canDeleteDeliveryDay(9830403L, 9830411L, 5L));
    }
}
