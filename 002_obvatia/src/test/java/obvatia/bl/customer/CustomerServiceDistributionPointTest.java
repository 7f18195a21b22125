/*
 * Tests CustomerService's handling of distribution points against rows written straight into the
 * database once per class. startServer starts the test server, opens a nested server session and
 * inserts two customers, four departments, their delivery days and five distribution points. Each
 * test then runs inside a nested transaction that openTransaction starts and closeTransaction ends
 * and releases. openTransaction also puts business unit 1 on the server session when none is set,
 * and endSession clears it only if this class set it. One test adds a point and reads back its
 * standard delivery, and the other lists a customer's points with and without a date.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.ABSUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: distribution points of a customer and their standard deliveries through CustomerService,
 * inside the server session and a transaction of it; customer 93xx, departments 93xx,
 * distribution points 93xx of its own.
 */
public class CustomerServiceDistributionPointTest {

    /**
     * Shared by all tests and fetched from Main only after the nested session is open, so
     * startServer must run first.
     */
    private static CustomerService service;

    /**
     * The transaction of the running test, kept so that closeTransaction can release it after
     * ending the nested transaction.
     */
    private Transaction trans;

    /**
     * Set when openTransaction had to put a business unit on the shared server session; it is
     * static so that endSession, which runs once per class, knows whether to clear it.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The service calls below run in this nested session until endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(CustomerService.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Customer 9302 with department 9341 receives the point added by the first test, so
            // the listings of customer 9301 stay the same whichever test runs first.
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9301, 930100, 'Distribution point customer')");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9302, 930200, 'New point customer')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9341, 9302, 1, 'Ward N', 'Y')");
            // department 9301 delivered on Monday, 9302 on Tuesday, 9303 inactive
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9301, 9301, 1, 'Ward A', 'Y')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9302, 9301, 2, 'Ward B', 'Y')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9303, 9301, 3, 'Closed ward', 'N')");
            // The inactive department 9303 still has Monday as a delivery day, yet the Monday
            // listing leaves out its point C1, so the dated query also depends on the department
            // being active.
            st.executeUpdate("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9301, 1)");
            st.executeUpdate("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9302, 2)");
            st.executeUpdate("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9303, 1)");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COMBINEDTRANSPORTATIONNR) values (9311, 9301, 1, 'A1', 'Y', 5)");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COMBINEDTRANSPORTATIONNR) values (9312, 9301, 2, 'A2', 'Y', 2)");
            // A3 old is the only inactive point, so it appears only in the listing that includes
            // inactive points.
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COMBINEDTRANSPORTATIONNR) values (9313, 9301, 3, 'A3 old', 'N', 1)");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COMBINEDTRANSPORTATIONNR) values (9321, 9302, 1, 'B1', 'Y', 3)");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COMBINEDTRANSPORTATIONNR) values (9331, 9303, 1, 'C1', 'Y', 4)");
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            // Only undoes what openTransaction set; a business unit that was already on the
            // session is left alone.
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Before
    public void openTransaction() throws Exception {
        // Logged under the current system user with this class name, so each test's writes belong
        // to a transaction of its own.
        trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "CustomerServiceDistributionPointTest", "test");
        AppServer.startNestedTransaction(trans);
        // a client session works in a business unit: the standard delivery defaults are settings of its plant
        if (AppServer.getInstance().getServerSession().getCurrentBusinessUnit() == null) {
            // Loaded and set only once; later tests find the unit on the session and skip this
            // block.
            BusinessUnit bu = new BusinessUnit(1L);
            Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
            AppServer.getInstance().getServerSession().setBusinessUnit(bu);
            businessUnitSet = true;
        }
    }

    @After
    public void closeTransaction() throws Exception {
        // Ends the nested transaction before releasing it, the reverse of the order in
        // openTransaction.
        AppServer.endNestedTransaction();
        Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
    }

    /**
     * Joins the IDs in list order with commas, so one assertion checks both membership and order;
     * for example IDs 9312 and 9311 give "9312,9311", and an empty list gives an empty string.
     */
    private static String ids(ArrayList<DistributionPoint> points) {
        StringBuilder sb = new StringBuilder();
        for (DistributionPoint dp : points) {
            sb.append(sb.length() > 0 ? "," : "").append(dp.getID());
        }
        return sb.toString();
    }

    @Test
    public void addedDistributionPointGetsItsStandardDelivery() throws Exception {
        DistributionPoint dp = new DistributionPoint();
        // Department 9341 belongs to customer 9302, so the new point never shows up in the
        // listings of customer 9301.
        dp.setDepartment(new Department(9341));
        dp.setDistributionPointNumber(2);
        dp.setDescription("B2");
        dp.setActive(true);
        // The returned ID must be positive, and the stored row is expected to carry sequence
        // number 1, CORRECTSHORTAGES Y, CORRECTOVERDELIVERIES N, LINENREDUCTION 3 and one
        // transport article.
        long id = service.addDistributionPoint(dp, true, false, null, null, 3);
        assertTrue(id > 0);
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select sd.SEQUENCENUMBER, sd.CORRECTSHORTAGES, sd.CORRECTOVERDELIVERIES, sd.LINENREDUCTION, "
                        + "sd.NUMBEROFTRANSPORTARTICLES, sd.PLANTDEPARTMENT_ID, dp.DEPARTMENT_ID from STANDARDDELIVERY sd, DISTRIBUTIONPOINT dp "
                        + "where dp.DISTRIBUTIONPOINT_ID = sd.DISTRIBUTIONPOINT_ID and sd.DISTRIBUTIONPOINT_ID = ?")) {
            // The join to DISTRIBUTIONPOINT lets the same row also confirm that the point was
            // stored under department 9341.
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals("Y", rs.getString(2));
                assertEquals("N", rs.getString(3));
                assertEquals(3, rs.getInt(4));
                assertEquals(1, rs.getInt(5));
                // Read with getObject because getLong would turn SQL NULL into 0 and could not
                // tell an empty plant department from ID 0.
                assertEquals(null, rs.getObject(6));
                assertEquals(9341L, rs.getLong(7));
            }
        }
        // the standard delivery is found again for the point and its sequence number, and the packing notes of the point take its linen reduction
        IPDStandardDelivery pdStandardDelivery = Main.getBean(IPDStandardDelivery.class);
        // Sequence number 1 is the one the row above was stored with.
        StandardDelivery sd = pdStandardDelivery.getDeliveryStandard(id, (byte) 1);
        assertEquals(id, sd.getDistributionPoint().getID());
        assertEquals(3, pdStandardDelivery.getLinenReduction(id, 1));
    }

    /**
     * The expected strings follow the combined transportation numbers 9313 (1), 9312 (2), 9321
     * (3), 9331 (4) and 9311 (5). On the Monday only department 9301 fits, giving A2 and A1. On
     * the Tuesday only department 9302's B1 fits, and no department has the Wednesday as a
     * delivery day.
     */
    @Test
    public void distributionPointsOfTheDepartmentsDeliveredOnTheDate() throws Exception {
        // without a date: every department, inactive ones too, only active points, by combined transportation number
        assertEquals("9312,9321,9331,9311", ids(service.getAllDistributionPointsPerCustomer(9301L, true, ABSUtil.NULL_DATE_LONG)));
        // all points, inactive ones too
        assertEquals("9313,9312,9321,9331,9311", ids(service.getAllDistributionPointsPerCustomer(9301L, false, ABSUtil.NULL_DATE_LONG)));
        // on a Monday: only the active department delivered on Monday
        assertEquals("9312,9311", ids(service.getAllDistributionPointsPerCustomer(9301L, true,
                ABSUtil.fromDateToLong(Date.valueOf("2026-06-01")))));
        // on a Tuesday: the other department
        assertEquals("9321", ids(service.getAllDistributionPointsPerCustomer(9301L, true,
                ABSUtil.fromDateToLong(Date.valueOf("2026-06-02")))));
        // on a Wednesday: none
        assertEquals("", ids(service.getAllDistributionPointsPerCustomer(9301L, true,
                ABSUtil.fromDateToLong(Date.valueOf("2026-06-03")))));
    }
}
