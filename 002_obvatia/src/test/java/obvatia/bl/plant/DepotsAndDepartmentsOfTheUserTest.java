package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: what a client (remote bridge, logged-in session at business unit 1) is offered by the plant
 * manager: the plants and depots of its user group's business units (the plants also only of its
 * units servicing OR), the depots of a chosen business unit or served by a plant's stock rooms, the plant departments of the plants whose units manage a stock room serving the session's
 * unit, and the units that manage stock rooms. Ids 8900300...
 */
public class DepotsAndDepartmentsOfTheUserTest {

    /**
     * The group id equals PLANT_A's id, and the user id passed to remoteMgr below is the same
     * number too; they are keys of different tables.
     */
    private static final long GROUP = 8900301L;
    /**
     * Each plant's id is also the id of its business unit, depot and department, so PLANT_A also
     * names unit A.
     */
    private static final long PLANT_A = 8900301L;
    private static final long PLANT_B = 8900302L;
    private static final long PLANT_C = 8900303L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE, SINGLETASK, PASSWORDREQUIRED, PASSWORDCOMPLEXITY, "
                + "MINPASSWORDLENGTH, PASSWORDCHANGEALLOWED, MULTIPLELOGINALLOWED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'PC89GRP', 'Depot user group', 'Y', 'N', 1, 0, 0, 1, 1, 1, CURRENT_TIMESTAMP)", GROUP);
        for (long plant : new long[] { PLANT_A, PLANT_B }) {
            String letter = plant == PLANT_A ? "A" : "B";
            TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, ACTIVE) values (?, ?, 'Depot user plant', 'Y')", plant, "PC89P" + letter);
            TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'Depot user unit', ?)",
                    plant, "PC89U" + letter, plant);
            TestServer.update("insert into DEPOT (DEPOT_ID, PLANT_ID, CODE, DESCRIPTION) values (?, ?, ?, 'Depot user depot')", plant, plant, "PC89D" + letter);
            TestServer.update("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE, DESCRIPTION) values (?, ?, ?, 'Depot user department')",
                    plant, plant, "PC89T" + letter);
        }
        // plant C has only an OR servicing unit, without depot or department
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, ACTIVE) values (?, 'PC89PC', 'Depot user plant', 'Y')", PLANT_C);
        // ORSERVICINGBU '1' marks unit C as OR servicing, which is why
        // getCollectionPerSystemUser(true) returns only PC89PC.
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, ORSERVICINGBU) values (?, 'PC89UC', 'OR unit', ?, '1')",
                PLANT_C, PLANT_C);
        // units A and C belong to the user's group; a stock room of unit A serves business unit 1
        for (long unit : new long[] { PLANT_A, PLANT_C }) {
            // Unit B is left out of the group, so plant PC89PB and depot PC89DB are not offered
            // per user. C has no depot, so only PC89DA is offered.
            TestServer.update("insert into BUSINESSUNITSPERUSERGROUP (BUSINESSUNIT_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, CURRENT_TIMESTAMP)",
                    unit, GROUP);
        }
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (8900301, 'PC89SR', 'Depot user stock', ?)", PLANT_A);
        // Business unit 1 is the unit of the workstation remoteMgr creates, and so the session's
        // unit. This row is what makes plant A's department PC89TA visible.
        TestServer.update("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (8900301, 1, 1)");
        // a stock room of unit C serves unit B
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (8900302, 'PC89SR2', 'Depot user stock', ?)", PLANT_C);
        // This stock room is managed by unit C and serves unit B. So
        // getAllDepotsForManagedStockPlant(PLANT_C) yields B's depot, and PLANT_B, which manages
        // no stock room, yields none.
        TestServer.update("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (8900302, ?, 1)", PLANT_B);
        mgr = EmployeeDialogCheckTest.remoteMgr(IPlantMgr.class, 8900301L, "PC89DEPOT", GROUP);
    }

    /** The codes of the listed objects of this test, sorted. */
    private static String codes(List<?> list) {
        List<String> codes = new ArrayList<String>();
        for (Object o : list) {
            // Anything that is not a depot, department or plant is cast to BusinessUnit, and any
            // other type fails with ClassCastException.
            String code = o instanceof Depot ? ((Depot) o).getCode() : o instanceof PlantDepartment ? ((PlantDepartment) o).getCode()
                    : o instanceof Plant ? ((Plant) o).getCode() : ((BusinessUnit) o).getCode();
            // Only codes with the PC89 prefix count, so rows of the base data or of other tests in
            // the shared database do not change the expected strings.
            if (code != null && code.startsWith("PC89")) {
                codes.add(code);
            }
        }
        // Sorted because the manager's order is not part of what is asserted.
        Collections.sort(codes);
        return String.join(",", codes);
    }

    @Test
    public void depotsOfTheUsersUnitsOrOfAChosenUnit() throws Exception {
        assertEquals("PC89DA", codes(mgr.getAllDepotsPerSystemUser()));
        assertEquals("PC89DB", codes(mgr.getAllDepotsPerBU(PLANT_B)));
        // A unit id with no rows gives an empty list, shown as "".
        assertEquals("", codes(mgr.getAllDepotsPerBU(8900399L)));
        assertEquals("depots of the plants whose units plant C's stock rooms serve", "PC89DB", codes(mgr.getAllDepotsForManagedStockPlant(PLANT_C)));
        assertEquals("", codes(mgr.getAllDepotsForManagedStockPlant(PLANT_B)));
    }

    @Test
    public void plantsOfTheUsersUnitsOrOnlyOfItsORServicingUnits() throws Exception {
        assertEquals("PC89PA,PC89PC", codes(mgr.getCollectionPerSystemUser()));
        assertEquals("PC89PC", codes(mgr.getCollectionPerSystemUser(true)));
    }

    @Test
    public void departmentsOfPlantsWhoseStockServesTheSessionsUnit() throws Exception {
        assertEquals("PC89TA", codes(mgr.getPlantDepartmentsWithBUCheck()));
        // A and C each manage one stock room; B manages none.
        assertEquals("PC89UA,PC89UC", codes(mgr.getAllBUsManagingStockForSysUser()));
    }
}
