/*
 * Tests two CustomerService calls inside a nested server session, each test in a nested
 * transaction that openTransaction starts and closeTransaction ends and releases. The billing
 * comment test writes through the service and reads the rows back over a separate JDBC connection
 * with comment. The closed-days test inserts a customer and its non-business days directly and
 * then asks the service whether that customer is delivered on each day.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.util.ABSUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: customer service calls inside the server session and a transaction of it, as a manager
 * calls the service; customer ids 90xx of its own.
 */
public class CustomerServiceTest {

    /**
     * Fetched once after the nested session is started, so startServer must run first.
     */
    private static CustomerService service;

    private Transaction trans;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Opens a nested session on the server session; endSession closes it after the last test.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(CustomerService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Opens an auto-commit transaction of its own on the session, as a manager's transaction aspect does for the service. */
    @Before
    public void openTransaction() throws Exception {
        trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "CustomerServiceTest", "test");
        AppServer.startNestedTransaction(trans);
    }

    @After
    public void closeTransaction() throws Exception {
        // Ends the nested transaction first and then hands the transaction back to the manager.
        AppServer.endNestedTransaction();
        Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
    }

    /**
     * Reads the description for one customer and type and returns null when no row exists, so a
     * missing comment fails the equality checks.
     */
    private static String comment(long customerID, int type) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select DESCRIPTION from CUSTOMERBILLINGCOMMENT where CUSTOMER_ID = ? and TYPE = ?")) {
            ps.setLong(1, customerID);
            ps.setInt(2, type);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read, so the test relies on the service keeping one row
                // per customer and type.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Every call uses the same start and end dates, so calls differ only in customer, type and
     * text.
     */
    private static CustomerBillingComment billingComment(long customerID, int type, String text) {
        CustomerBillingComment cbc = new CustomerBillingComment(customerID);
        cbc.setType(type);
        cbc.setDescription(text);
        cbc.setStartDate(Date.valueOf("2026-01-01"));
        cbc.setEndDate(Date.valueOf("2026-12-31"));
        return cbc;
    }

    @Test
    public void billingCommentIsCreatedThenStoredPerType() throws Exception {
        // Creates the row for customer 9001 and type 1; the next call with the same pair must
        // change this row rather than add one, since comment reads only the first match.
        service.enforceCustomerBillingComment(billingComment(9001L, 1, "Invoice comment"));
        assertEquals("Invoice comment", comment(9001L, 1));

        // the same customer and type: the comment is stored over the first one
        service.enforceCustomerBillingComment(billingComment(9001L, 1, "Changed comment"));
        assertEquals("Changed comment", comment(9001L, 1));

        // another type of the same customer is a comment of its own
        service.enforceCustomerBillingComment(billingComment(9001L, 2, "Statement comment"));
        // Type 2 gets a row of its own while the type 1 text stays unchanged, as the next
        // assertion checks.
        assertEquals("Statement comment", comment(9001L, 2));
        assertEquals("Changed comment", comment(9001L, 1));
    }

    @Test
    public void customerIsNotDeliveredOnItsClosedDays() throws Exception {
        // Inserted straight over JDBC, with customer 9003 and IDs 99xx kept apart from the other
        // tests' data.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9003, 900301, 'Closed days customer')");
            // Statuses 1 and 2 on whole-customer rows make the day undelivered, as the first two
            // assertions show.
            st.executeUpdate("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, NONBUSINESSDAY, CUSTOMER_ID, CLOSESTATUS) values (9901, DATE '2026-05-01', 9003, 1)");
            st.executeUpdate("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, NONBUSINESSDAY, CUSTOMER_ID, CLOSESTATUS) values (9902, DATE '2026-05-02', 9003, 2)");
            // closed for orders only, and closed for one department only: the customer is still delivered
            st.executeUpdate("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, NONBUSINESSDAY, CUSTOMER_ID, CLOSESTATUS) values (9903, DATE '2026-05-03', 9003, 4)");
            // This row carries a DEPARTMENT_ID, so it closes one department and leaves the
            // customer as a whole delivered.
            st.executeUpdate("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, NONBUSINESSDAY, CUSTOMER_ID, DEPARTMENT_ID, CLOSESTATUS) values (9904, DATE '2026-05-04', 9003, 9004, 1)");
        }
        // Dates are passed as the long values from ABSUtil.fromDateToLong, the form the service
        // takes.
        assertFalse(service.isCustomerDeliveredOnDate(9003L, ABSUtil.fromDateToLong(Date.valueOf("2026-05-01"))));
        assertFalse(service.isCustomerDeliveredOnDate(9003L, ABSUtil.fromDateToLong(Date.valueOf("2026-05-02"))));
        assertTrue(service.isCustomerDeliveredOnDate(9003L, ABSUtil.fromDateToLong(Date.valueOf("2026-05-03"))));
        assertTrue(service.isCustomerDeliveredOnDate(9003L, ABSUtil.fromDateToLong(Date.valueOf("2026-05-04"))));
        // A day with no non-business row counts as delivered.
        assertTrue(service.isCustomerDeliveredOnDate(9003L, ABSUtil.fromDateToLong(Date.valueOf("2026-05-05"))));
        // an unknown customer is never delivered
        assertFalse(service.isCustomerDeliveredOnDate(9099L, ABSUtil.fromDateToLong(Date.valueOf("2026-05-05"))));
    }
}
