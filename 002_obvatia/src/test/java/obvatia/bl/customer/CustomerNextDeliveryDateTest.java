/*
 * Checks CustomerService.getNextDeliveryDateForCustomer for three customers that differ only in
 * their delivery days and closed days. The class setup opens a nested server session that stays
 * open for the test. It inserts the reference rows all three customers share, then the customers,
 * their delivery days and one closed day. The helper next runs each call in a transaction of its
 * own and compares the answer as a yyyy-mm-dd string.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: the next delivery date of a customer after a date: the first garment delivery day of the
 * coming week, else the first linen delivery day, else the first day the customer is not closed.
 * Customers 9740501 (garments Thursday, linen Tuesday), 9740502 (linen Tuesday), 9740503 (no
 * delivery days, closed on Tuesday 2031-03-04); asked after Monday 2031-03-03.
 */
public class CustomerNextDeliveryDateTest {

    /**
     * A Monday, so Tuesday the 4th, Wednesday the 5th and Thursday the 6th are the candidate days.
     */
    private static final Date MONDAY = Date.valueOf("2031-03-03");

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // the rows a full customer load reads
        TestServer.update("insert into SALESAREA (SALESAREA_ID, CODE) values (9740501, 'BILND')");
        TestServer.update("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (9740501, 'BILND')");
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE) values (9740501, 'BND')");
        TestServer.update("insert into COUNTRY (COUNTRY_ID, CODE) values (9740501, 'BND')");
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (9740501, 'Delivery street 1', 'Billville')");
        TestServer.update("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (9740501, 'BILND')");
        TestServer.update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (9740501, 9741)");
        TestServer.update("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (9740501, 'DN', 'BILND')");
        // Ids 9740501 to 9740503; each customer is its own debtor and master account and uses the
        // shared reference rows inserted above.
        for (int i = 1; i <= 3; i++) {
            long id = 9740500 + i;
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, SALESAREA_ID, "
                    + "MARKETSEGMENT_ID, CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, DELIVERYNOTELAYOUT_ID, "
                    + "INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (?, ?, "
                    + "'Next delivery customer', 'Y', ?, ?, 1, 9740501, 9740501, 9740501, 9740501, 1, 9740501, 9740501, 9740501, 9740501, 9740501, 9740501)", id, id, id, id);
        }
        // TYPEOFMERCHADISE 1 linen, 2 garments; DAY_ID 1 = Monday
        TestServer.update("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (9740501, 4, 2, 'B'), "
                + "(9740501, 2, 1, 'B'), (9740502, 2, 1, 'B')");
        // Only 9740503 gets a closed day, the Tuesday right after MONDAY.
        TestServer.update("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, CUSTOMER_ID, NONBUSINESSDAY, CLOSESTATUS) values (9740503, 9740503, ?, 1)",
                Date.valueOf("2031-03-04"));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static String next(long customer) throws Exception {
        // java.sql.Date.toString gives yyyy-mm-dd, so the asserts compare strings; a null answer
        // would throw NullPointerException here rather than fail an assert.
        return TestServer.inTransaction(() -> Main.getBean(CustomerService.class).getNextDeliveryDateForCustomer(customer, MONDAY)).toString();
    }

    @Test
    public void garmentDaysComeBeforeLinenDaysBeforeOpenDays() throws Exception {
        // The garment Thursday wins over the linen Tuesday even though Tuesday comes first, so the
        // 6th.
        assertEquals("2031-03-06", next(9740501));
        // Only a linen Tuesday, so the 4th.
        assertEquals("2031-03-04", next(9740502));
        // No delivery days, and the 4th is closed, so the first open day is Wednesday the 5th.
        assertEquals("2031-03-05", next(9740503));
    }
}
