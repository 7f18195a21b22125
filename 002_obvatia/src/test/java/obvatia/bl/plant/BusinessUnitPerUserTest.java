package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.List;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: the business units a client (remote bridge, logged-in session) is offered: those of the
 * user's group in a plant or in a range of plant and unit codes, and the units whose stock is
 * managed from a plant.
 */
public class BusinessUnitPerUserTest {

    private static final long OTHER_PLANT = 7900601L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE, SINGLETASK, PASSWORDREQUIRED, PASSWORDCOMPLEXITY, "
                    + "MINPASSWORDLENGTH, PASSWORDCHANGEALLOWED, MULTIPLELOGINALLOWED, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (7900601, 'PL79GRP', 'Plant test group', 'Y', 'N', 1, 0, 0, 1, 1, 1, CURRENT_TIMESTAMP)");
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME) values (?, 'PL79P', 'Plant outside the licence')", OTHER_PLANT);
            unit(con, 7900601L, "PL79A", 1L);
            unit(con, 7900602L, "PL79B", 1L);
            unit(con, 7900603L, "PL79C", OTHER_PLANT);
            // Unit D is in plant 1 but is not linked to the group, so it must never be offered.
            unit(con, 7900604L, "PL79D", 1L);
            // Unit 1 is linked as well, but codes() drops it because its code lacks PL79.
            for (long bu : new long[] { 1L, 7900601L, 7900602L, 7900603L }) {
                update(con, "insert into BUSINESSUNITSPERUSERGROUP (BUSINESSUNIT_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 7900601, 1, CURRENT_TIMESTAMP)", bu);
            }
            // a stock room of unit A serves unit B; one of unit C (other plant) serves unit D
            update(con, "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (7900601, 'PL79SR1', 'Plant test stock', 7900601)");
            update(con, "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (7900602, 'PL79SR2', 'Plant test stock', 7900603)");
            update(con, "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (7900601, 7900602, 1)");
            update(con, "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (7900602, 7900604, 1)");
        }
        mgr = EmployeeDialogCheckTest.remoteMgr(IPlantMgr.class, 7900601L, "PL79BUU", 7900601L);
    }

    private static void unit(Connection con, long id, String code, long plantID) throws Exception {
        update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'Plant test unit', ?)", id, code, plantID);
    }

    private static String codes(List<?> units) {
        StringBuilder sb = new StringBuilder();
        for (Object o : units) {
            String code = ((BusinessUnit) o).getCode();
            // Base units such as unit 1 are dropped, so only this test's units are compared.
            if (code.startsWith("PL79")) {
                sb.append(sb.length() > 0 ? "," : "").append(code);
            }
        }
        return sb.toString();
    }

    @Test
    public void unitsOfTheUsersGroupPerPlantAndCodeRange() throws Exception {
        // unit D is in plant 1 but not in the user's group
        assertEquals("PL79A,PL79B", codes(mgr.getBusinessUnitPerSystemUserAndPlant(1L)));
        assertEquals("PL79C", codes(mgr.getBusinessUnitPerSystemUserAndPlant(OTHER_PLANT)));
        // plant codes P1 to PL79P, unit codes PL79B to PL79C: sorted by plant, then unit
        assertEquals("PL79B,PL79C", codes(mgr.getAllBUPerSystemUser("P1", "PL79P", "PL79B", "PL79C")));
        // Only unit C matches: plant 1's units fall outside the plant code range PL79 to PL79P.
        assertEquals("PL79C", codes(mgr.getAllBUPerSystemUser("PL79", "PL79P", "PL79A", "PL79Z")));
    }

    @Test
    public void unitsServedByStockRoomsManagedFromThePlant() throws Exception {
        // A unit counts for the plant of the unit managing the stock room that serves it. So D,
        // although in plant 1, belongs to the other plant through unit C's stock room. B belongs
        // to plant 1 through unit A's.
        assertEquals("PL79B", codes(mgr.getAllBUsManagingStockForPlant(1L)));
        assertEquals("PL79D", codes(mgr.getAllBUsManagingStockForPlant(OTHER_PLANT)));
    }
}
