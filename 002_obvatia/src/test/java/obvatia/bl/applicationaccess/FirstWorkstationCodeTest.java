package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: the workstation code that plant processes (imports, scheduled scans) log their work under:
 * a workstation of the plant; for a plant without one (or only one without code) the lowest
 * workstation code of all plants. Plants 9990011-9990013, workstations 9990011-9990012.
 */
public class FirstWorkstationCodeTest {

    private static final long PLANT = 9990011L;
    private static final long PLANT_WITHOUT_WS = 9990012L;
    /**
     * Its only workstation is inserted with a null code, and the test expects the same answer as
     * for a plant with no workstation.
     */
    private static final long PLANT_WS_WITHOUT_CODE = 9990013L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        insertWorkstation(9990011L, "ACC16-WS1", PLANT);
        insertWorkstation(9990012L, null, PLANT_WS_WITHOUT_CODE);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // These rows are deleted so that later tests that read the lowest workstation code do not
        // see them.
        TestServer.update("delete from WORKSTATION where WORKSTATION_ID in (9990011, 9990012)");
        AppServer.endNestedSession();
    }

    private static void insertWorkstation(long id, String code, long plantID) throws Exception {
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, 'Acc16 station', 1, ?, 'Y', 1, CURRENT_TIMESTAMP)", id, code, plantID);
    }

    @Test
    public void plantProcessesUseAStationOfThePlantOrElseTheLowestCode() throws Exception {
        assertEquals("ACC16-WS1", TestServer.inTransaction(() -> mgr.getFirstWorkstationCode(PLANT)));

        // The expectation is read from the table because other rows in the shared database set the
        // minimum. SQL MIN skips nulls, so the station without a code cannot be the answer.
        Object lowest = TestServer.query("select min(CODE) from WORKSTATION");
        assertEquals(lowest, TestServer.inTransaction(() -> mgr.getFirstWorkstationCode(PLANT_WITHOUT_WS)));
        assertEquals(lowest, TestServer.inTransaction(() -> mgr.getFirstWorkstationCode(PLANT_WS_WITHOUT_CODE)));
        // the server asks for any plant with -1
        assertEquals(lowest, AppServer.getInstance().getFirstWorkstationCode());
    }
}
