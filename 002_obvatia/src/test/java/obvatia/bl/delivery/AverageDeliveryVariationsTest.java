/*
 * Inserts one distribution point with a towel line and a coat line plus their delivery averages,
 * then runs the average delivery variation generation twice and checks the stored variations by
 * SQL. The setup runs inside a nested session on the server session, and endSession closes it
 * after clearing the business unit if startServer set one. The two runs in the test share the same
 * rows, so the second run's check filters by delivery date.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: delivery variations generated from the delivery averages of the product lines through the
 * delivery manager, as the average delivery variations screen starts it, in the session of
 * business unit 1; ids 947xx.
 */
public class AverageDeliveryVariationsTest {

    /**
     * Obtained as the concrete DeliveryMgr bean and not the interface, because
     * generateAverageDeliveryVariations is called on it directly.
     */
    private static DeliveryMgr deliveryMgr;
    /**
     * Records whether this class set the server session's business unit, so endSession resets only
     * that one.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // One connection and statement serve all the inserts, and try-with-resources closes them
        // before any test runs.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (94701, 94701, 'Average test')");
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (94701, 94701, 1, 'DEL avg dept')");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (94701, 94701, 1, 'DEL avg')");
            // a flat linen product (type 1) and a garment (type 2)
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, TYPEOFMERCHANDISE) values (94701, 'DELAVG1', 'Average towel', 1)");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, TYPEOFMERCHANDISE) values (94702, 'DELAVG2', 'Average coat', 2)");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (94701, 'DELA')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (94701, 'DELA')");
            // Both product lines use size and finishing method 94701 and sit on the same
            // distribution point, so the two products differ only in type of merchandise.
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID) values (94701, 94701, 94701, 94701, 94701)");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID) values (94702, 94701, 94702, 94701, 94701)");
            // Monday averages: 7.5 towels, 3 coats; Tuesday 20 towels
            st.executeUpdate("insert into DELIVERYAVERAGE (DELIVERYAVERAGE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AVERAGE) values (94701, 94701, 1, 7.5)");
            // The coat's Monday average of 3 would give a variation if garments were included,
            // which the count assertion below rules out.
            st.executeUpdate("insert into DELIVERYAVERAGE (DELIVERYAVERAGE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AVERAGE) values (94702, 94702, 1, 3)");
            st.executeUpdate("insert into DELIVERYAVERAGE (DELIVERYAVERAGE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AVERAGE) values (94703, 94701, 2, 20)");
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Runs a query with one id parameter and returns the first column of the first row. It serves
     * both sum and count, since an aggregate query always returns one row, and a SQL NULL sum
     * reads as 0 through getLong.
     */
    private static long sum(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * The job: for a Monday the flat linen lines get a delivery variation (origin 3) of their Monday
     * average times the factor, rounded (7.5 x 110% = 8.25 gives 8); garments are left out when
     * only flat linen is asked; a Tuesday takes the Tuesday average (20 x 110% = 22).
     */
    @Test
    public void variationsFromMondayAverages() throws Exception {
        long monday = Date.valueOf("2026-03-02").getTime();
        // Both distribution point arguments are 94701, the factor is 110, and the result is read
        // back from DELIVERYVARIATIONS, not from a return value.
        deliveryMgr.generateAverageDeliveryVariations(null, monday, 94701, 94701, 0, 99, 0, 99, "", "", "", "", "", "", false, true, false, null, 110,
                "DEL", false);
        // This summing check takes all origin 3 towel rows, so the expected 8 also requires that
        // the Monday run wrote no second towel row.
        assertEquals(8L, sum("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and ORIGIN = 3 and PRODUCT_ID = 94701", 94701));
        // A count of zero for the coat shows no variation row was written at all, not merely one
        // with amount 0.
        assertEquals(0L, sum("select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = 94702", 94701));

        long tuesday = Date.valueOf("2026-03-03").getTime();
        deliveryMgr.generateAverageDeliveryVariations(null, tuesday, 94701, 94701, 0, 99, 0, 99, "", "", "", "", "", "", false, true, false, null, 110,
                "DEL", false);
        // The Monday rows are still present, so the filter on the later delivery date leaves only
        // the Tuesday variation: 20 times 110% is 22.
        assertEquals(22L, sum("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and ORIGIN = 3 and DELIVERYDATE = DATE '2026-03-03'",
                94701));
    }
}
