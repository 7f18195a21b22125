package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: depots of a plant: a client (remote bridge, logged-in session) asks whether a plant has
 * depots (before removing it) and which depots have routes driving, or packing, on a day.
 */
public class DepotsOfAPlantTest {

    private static final long PLANT = 7900801L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Called first, because remoteMgr starts the test server that the connection below needs.
        mgr = EmployeeDialogCheckTest.remotePlantMgr(7900801L, "PL79DEPOT");
        try (Connection con = TestServer.connection()) {
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME) values (?, 'PL79DP', 'Depot test plant')", PLANT);
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME) values (7900802, 'PL79DQ', 'Plant without depots')");
            // Depots 7900801..7900803 get the codes PL79D1..PL79D3 (the id minus 7900800).
            for (long depot = 7900801L; depot <= 7900803L; depot++) {
                update(con, "insert into DEPOT (DEPOT_ID, PLANT_ID, CODE, DESCRIPTION) values (?, ?, ?, 'Plant test depot')", depot, PLANT, "PL79D" + (depot - 7900800L));
            }
            // depot 1: a route driving on day 2, packed on day 1; depot 2: driving on day 3, packed on day 2; depot 3 has no route
            update(con, "insert into ROUTE (ROUTE_ID, DEPOT_ID, DRIVINGDAY_ID, PACKINGDAY_ID) values (7900801, 7900801, 2, 1)");
            update(con, "insert into ROUTE (ROUTE_ID, DEPOT_ID, DRIVINGDAY_ID, PACKINGDAY_ID) values (7900802, 7900802, 3, 2)");
        }
    }

    private static String codes(ArrayList<?> depots) {
        ArrayList<String> codes = new ArrayList<String>();
        for (Object o : depots) {
            // No prefix filter is needed, since every call names a plant of this test.
            codes.add(((Depot) o).getCode());
        }
        java.util.Collections.sort(codes);
        return String.join(",", codes);
    }

    @Test
    public void depotsWithRoutesOnTheDrivingOrPackingDay() throws Exception {
        assertTrue(mgr.existDepotsForPlant(PLANT));
        assertFalse(mgr.existDepotsForPlant(7900802L));

        // false selects by driving day: only depot 1 drives on day 2.
        assertEquals("PL79D1", codes(mgr.getAllDepotsForDay(2L, PLANT, false)));
        // true selects by packing day: depot 2 is packed on day 2, although depot 1 drives that
        // day.
        assertEquals("PL79D2", codes(mgr.getAllDepotsForDay(2L, PLANT, true)));
        // without a day: every depot of the plant that has a route
        assertEquals("PL79D1,PL79D2", codes(mgr.getAllDepotsForDay(-1L, PLANT, false)));
        // A plant without depots gives an empty result, not an error.
        assertEquals("", codes(mgr.getAllDepotsForDay(-1L, 7900802L, false)));
    }
}
