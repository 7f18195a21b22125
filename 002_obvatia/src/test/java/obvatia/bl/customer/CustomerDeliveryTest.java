package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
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
 * G19: next delivery date of a customer (delivery schemes per weekday, delivery weeks, department
 * delivery days, closed days) through the contract manager and DeliverySchemeProcedures, inside the
 * server session and a transaction of it; customer ids 92xx, delivery schemes 92xx of its own.
 */
public class CustomerDeliveryTest {

    /**
     * 2026-06-01 is a Monday, so these dates are Tuesday, Thursday and the following Monday.
     */
    private static final Date TUESDAY = Date.valueOf("2026-06-02");
    private static final Date THURSDAY = Date.valueOf("2026-06-04");
    private static final Date NEXT_MONDAY = Date.valueOf("2026-06-08");

    private Transaction trans;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // weekly scheme, and a scheme of every second week delivering in the week of NEXT_MONDAY
            int offset = ABSUtil.getYearWeekNumber(NEXT_MONDAY)[1];
            st.executeUpdate("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9201, 'W9201', 1, 1)");
            st.executeUpdate("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9202, 'W9202', 2, " + offset + ")");
            // Customers 9201 to 9204. 9203 gets its scheme only in its own test, and 9204 never
            // gets one.
            for (int id = 9201; id <= 9204; id++) {
                st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID) values ("
                        + id + ", " + (id * 100) + ", 'Delivery customer " + id + "', " + id + ", " + id + ", 1)");
            }
        }
        // 9201: weekly on Monday and Thursday; 9202: every second week on Monday and Thursday
        scheme(9201, 9201, 1, 4);
        scheme(9202, 9202, 1, 4);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Before
    public void openTransaction() throws Exception {
        trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "CustomerDeliveryTest", "test");
        // Each test runs in its own logged transaction, ended in closeTransaction.
        AppServer.startNestedTransaction(trans);
    }

    @After
    public void closeTransaction() throws Exception {
        AppServer.endNestedTransaction();
        Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
    }

    private static void scheme(long customerID, long schemeID, int... days) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, ?, 'Y')")) {
            for (int day : days) {
                ps.setLong(1, customerID);
                ps.setInt(2, day);
                ps.setLong(3, schemeID);
                ps.executeUpdate();
            }
        }
    }

    private static void closed(long id, long customerID, Date date, int closeStatus) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, NONBUSINESSDAY, CUSTOMER_ID, CLOSESTATUS) values (?, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setDate(2, date);
            ps.setLong(3, customerID);
            ps.setInt(4, closeStatus);
            ps.executeUpdate();
        }
    }

    private static DeliverySchemeProcedures procedures() {
        return Main.getBean(DeliverySchemeProcedures.class);
    }

    @Test
    public void nextDeliveryDateThroughTheContractManager() throws Exception {
        // the client asks the contract manager (dates as long) without moved-in stops
        long next = Main.getBean(IContractMgr.class).getNextDeliveryDate(ABSUtil.fromDateToLong(TUESDAY), 9201L, -1L, 0, true, false, 0L, -1L);
        assertEquals(THURSDAY, ABSUtil.fromLongToDate(next));
    }

    @Test
    public void nextDeliveryDateFollowsTheSchemeDaysAndWeeks() throws Exception {
        assertEquals(THURSDAY, procedures().getNextDeliveryDate(TUESDAY, 9201L, -1L, 0, true));
        // the start date itself counts when it is a delivery day
        assertEquals(THURSDAY, procedures().getNextDeliveryDate(THURSDAY, 9201L, -1L, 0, true));
        // every second week: the Thursday of the week without delivery is skipped
        assertEquals(NEXT_MONDAY, procedures().getNextDeliveryDate(TUESDAY, 9202L, -1L, 0, true));
        // a customer without delivery scheme has no next delivery date
        assertEquals(null, procedures().getNextDeliveryDate(TUESDAY, 9204L, -1L, 0, true));
    }

    @Test
    public void nextDeliveryDateSkipsTheCustomersClosedDays() throws Exception {
        // The closed day is stored before the scheme. Only customer 9203 is closed, so the other
        // tests keep their Thursday.
        closed(9211, 9203, THURSDAY, 1);
        scheme(9203, 9201, 1, 4);
        assertEquals(NEXT_MONDAY, procedures().getNextDeliveryDate(TUESDAY, 9203L, -1L, 0, true));
        // without the check of non-business days the closed Thursday is the next delivery date
        assertEquals(THURSDAY, procedures().getNextDeliveryDate(TUESDAY, 9203L, -1L, 0, false));
    }

    @Test
    public void departmentDeliveryDaysAndClosedDaysNarrowTheDate() throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // department 9205 of customer 9201 is only delivered on Mondays, and closed on NEXT_MONDAY
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9205, 9201, 1, 'Monday ward', 'Y')");
            st.executeUpdate("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9205, 1)");
            // CLOSESTATUS 2 with a DEPARTMENT_ID closes only department 9205 on 2026-06-08.
            st.executeUpdate("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, NONBUSINESSDAY, CUSTOMER_ID, DEPARTMENT_ID, CLOSESTATUS) "
                    + "values (9215, DATE '2026-06-08', 9201, 9205, 2)");
        }
        // the customer's Thursday is not a day of the department; its next Monday is closed
        assertEquals(Date.valueOf("2026-06-15"), procedures().getNextDeliveryDate(TUESDAY, 9201L, 9205L, 0, true));
        // the department's closed day does not close the customer
        assertEquals(THURSDAY, procedures().getNextDeliveryDate(TUESDAY, 9201L, -1L, 0, true));
    }
}
