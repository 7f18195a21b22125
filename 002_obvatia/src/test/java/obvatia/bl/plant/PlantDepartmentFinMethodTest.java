package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: the finishing methods a plant department carries out: a client (remote bridge, logged-in
 * session) stores the department's table of methods, reads it back with the methods' codes and
 * takes a method off; taking off a method the department does not have is refused.
 */
public class PlantDepartmentFinMethodTest {

    private static final long DEPARTMENT = 7900501L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = EmployeeDialogCheckTest.remotePlantMgr(7900501L, "PL79PDF");
        try (Connection con = TestServer.connection()) {
            update(con, "insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'PL79DEP', 'Plant test department', 1)", DEPARTMENT);
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (7900501, 'PL79FOLD', 'Y')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (7900502, 'PL79HANG', 'Y')");
        }
    }

    /**
     * Flag 'I' makes the update insert the row and 'D' makes it delete the row.
     */
    private static PlantDepartmentFinMethod method(long id, char flag) {
        PlantDepartmentFinMethod pdfm = new PlantDepartmentFinMethod(id);
        pdfm.setDbFlag(flag);
        return pdfm;
    }

    private static String codes() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object o : mgr.getAllPlantDepartmentFinMethod(DEPARTMENT)) {
            // Commas go only between codes, so a department without methods yields "".
            sb.append(sb.length() > 0 ? "," : "").append(((PlantDepartmentFinMethod) o).getCode());
        }
        return sb.toString();
    }

    @Test
    public void methodsOfADepartmentAreStoredAndTakenOff() throws Exception {
        ArrayList<PlantDepartmentFinMethod> table = new ArrayList<PlantDepartmentFinMethod>();
        table.add(method(7900501L, 'I'));
        table.add(method(7900502L, 'I'));
        mgr.updatePlantDepartmentFinMethod(DEPARTMENT, table);
        // The expected order is the order the manager returns; it is not sorted here.
        assertEquals("PL79FOLD,PL79HANG", codes());

        mgr.deletePlantDepartmentFinMethod(DEPARTMENT, 7900501L);
        assertEquals("PL79HANG", codes());
        try {
            // The method was already taken off, so no row matches and the manager throws instead
            // of quietly doing nothing.
            mgr.deletePlantDepartmentFinMethod(DEPARTMENT, 7900501L);
            fail("a method the department does not carry out cannot be taken off");
        } catch (ServerArchipelException expected) {
            // no row deleted
        }
        // a row marked deleted in the table goes as well
        table.clear();
        // The table is cleared first so that the earlier 'I' rows are not sent again with the
        // delete.
        table.add(method(7900502L, 'D'));
        mgr.updatePlantDepartmentFinMethod(DEPARTMENT, table);
        assertEquals("", codes());
    }
}
