package obvatia.bl.plant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21/G19: before a district is taken from a plant the plant manager checks for routes of the
 * district in that plant (ROUTE.DISTRICT_ID, PLANT_ID); routes 94xx of its own.
 */
public class DistrictRouteTest {

    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // A nested session on the server session lets the in-process bean be called without a
        // login. endSession must close it after the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IPlantMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // The route lies in district 9402 and plant 1; the ids in the 94xx range keep clear of
            // the other tests' rows.
            st.executeUpdate("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, DISTRICT_ID, PLANT_ID, ACTIVE) values (9401, 9401, 'North route', 9402, 1, 'Y')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void districtHasRoutesOnlyInThePlantThatDrivesThem() throws Exception {
        // Only the pair of district 9402 and plant 1 has a route.
        assertTrue(mgr.checkExistRoute(9402L, 1L));
        // the same district in another plant, another district in the plant
        assertFalse(mgr.checkExistRoute(9402L, 2L));
        assertFalse(mgr.checkExistRoute(9403L, 1L));
    }
}
