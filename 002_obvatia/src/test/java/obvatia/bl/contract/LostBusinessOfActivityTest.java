/*
 * Tests lost business recorded through the contract manager for a single activity. Setup builds
 * one customer whose department, distribution point and standard delivery all carry id 9430031. It
 * adds two products in two activities, and each product has a customer product line, a
 * distribution point line and two standard delivery lines, one starting before and one after the
 * inactive date. The test records lost business for activity 9430031 on 2026-08-31. It expects
 * that activity's earlier line to end on that date and its later line to be deleted, while the
 * other activity's lines stay unchanged.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.product.Activity;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lost business of one activity through the contract manager: only the standard delivery lines of
 * the products of that activity end on the inactive date or, when they start later, go. Ids 94300xx.
 */
public class LostBusinessOfActivityTest {

    /**
     * True when serverSessionBusinessUnit set a business unit on the server session; endSession
     * clears it only in that case.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Customer, department, distribution point and standard delivery form a chain of
            // foreign keys, all with id 9430031.
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (9430031, 9430031, 'Lost activity', 'Y')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9430031, 9430031, 1, 'Ward')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (9430031, 9430031, 1, 'Y')");
            st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (9430031, 9430031, 1)");
            // products 9430031 (activity 9430031, lost) and 9430032 (activity 9430032, kept), each with an open and a later line
            for (long i = 9430031; i <= 9430032; i++) {
                // For each i the activity, product group and product share the id i; the product
                // group is what ties a product to its activity.
                st.executeUpdate("insert into ACTIVITY (ACTIVITY_ID, CODE) values (" + i + ", 'A" + i + "')");
                st.executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (" + i + ", 'G" + i + "', " + i + ")");
                st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (" + i + ", 'P" + i + "', " + i + ")");
                // Customer product line for size 1 and finishing method 1, open until 2099.
                st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                        + "DATEACTIVE, DATEINACTIVE) values (" + i + ", 9430031, " + i + ", 1, 1, DATE '2026-01-01', DATE '2099-12-31')");
                // Distribution point line joining the customer product line to distribution point
                // 9430031; the delivery lines hang on it.
                st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                        + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (" + i + ", " + i + ", 9430031, " + i + ", 1, 1)");
                // Line i starts 2026-01-01, before the inactive date, and has no DATEINACTIVE.
                st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) "
                        + "values (" + i + ", 9430031, " + i + ", DATE '2026-01-01')");
                // Line i + 10 (9430041 or 9430042) starts 2026-10-01, after the inactive date.
                st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) "
                        + "values (" + (i + 10) + ", 9430031, " + i + ", DATE '2026-10-01')");
            }
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Clears only a business unit that this class set.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void onlyTheLinesOfTheLostActivityEnd() throws Exception {
        Customer customer = new Customer(9430031);
        customer.setContractUsage(0);
        // Passes activity 9430031, the inactive date 2026-08-31 and ABSUtil's maximum date, each
        // converted with fromDateToLong, along with reason and competitor objects that carry the
        // same id.
        Main.getBean(IContractMgr.class).recordLostBusiness(new CallbackObject("lost-activity"), customer, false, new Activity(9430031),
                ABSUtil.fromDateToLong(Date.valueOf("2026-08-31")), new GainLostReason(9430031L), new Competitor(9430031L), false,
                ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()));
        String end = "select DATEINACTIVE from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?";
        String count = "select count(*) from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?";
        assertEquals(Date.valueOf("2026-08-31"), TestServer.query(end, 9430031L));
        assertEquals(0L, ((Number) TestServer.query(count, 9430041L)).longValue());
        assertNull(TestServer.query(end, 9430032L));
        assertEquals(1L, ((Number) TestServer.query(count, 9430042L)).longValue());
    }
}
