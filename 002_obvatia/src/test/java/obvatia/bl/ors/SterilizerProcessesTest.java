/*
 * Keeps sterilizers with their process lists through the contract manager's generic load, update,
 * create and get-all calls. The setup starts the test server, opens a nested session on the server
 * session and records whether it set a business unit on that session. It then inserts sterilizer A
 * (9380001, counter 41) with processes P134 and P121, and sterilizer B (9380002, counter 5) with
 * its own P134. The teardown clears the business unit only when the setup set it, then ends the
 * nested session. Each test reads or changes a different sterilizer, so the outcomes do not depend
 * on the order in which JUnit runs them.
 */
package obvatia.bl.ors;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G25: a sterilizer is kept with the processes it can run, through a manager's generic operations
 * as the client screens keep OR master data: it loads with all its processes, and storing it
 * deletes, updates and inserts its processes by their db flags.
 */
public class SterilizerProcessesTest {

    private static IContractMgr mgr;
    /**
     * Holds the result of TestServer.serverSessionBusinessUnit; when it is true, the teardown
     * resets the session's business unit to null.
     */
    private static boolean buSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        buSet = TestServer.serverSessionBusinessUnit();
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into STERILIZER (STERILIZER_ID, PLANT_ID, CODE, ACTIVE, DESCRIPTION, BUSINESSUNIT_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP, CHARGENUMBERCOUNTER) "
                + "values (?, 1, ?, 'Y', ?, null, null, 1, CURRENT_TIMESTAMP, 41)", 9380001L, "ST16-A", "Autoclave A");
        TestServer.update("insert into STERILIZER (STERILIZER_ID, PLANT_ID, CODE, ACTIVE, DESCRIPTION, BUSINESSUNIT_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP, CHARGENUMBERCOUNTER) "
                + "values (?, 1, ?, 'Y', ?, null, null, 1, CURRENT_TIMESTAMP, 5)", 9380002L, "ST16-B", "Autoclave B");
        String process = "insert into STERILIZERPROCESS (STERILIZERPROCESS_ID, STERILIZER_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, 'Y', 1, CURRENT_TIMESTAMP)";
        TestServer.update(process, 9380011L, 9380001L, "P134", "134 C porous load");
        TestServer.update(process, 9380012L, 9380001L, "P121", "121 C rubber");
        TestServer.update(process, 9380013L, 9380002L, "P134", "134 C of the other sterilizer");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (buSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Renders each process as code, description and active flag, in list order; the list's
     * toString wraps them in brackets with commas, e.g. [P134 134 C true].
     */
    private static String processes(Sterilizer sterilizer) {
        List<String> codes = new ArrayList<String>();
        for (SterilizerProcess p : sterilizer.getAllSterilizerProcesses()) {
            codes.add(p.getCode() + " " + p.getDescription() + " " + p.isActive());
        }
        return codes.toString();
    }

    @Test
    public void loadsWithItsProcessesAndStoresTheirChanges() throws Exception {
        // The expected text shows P121 before P134, the reverse of insertion order, so the list
        // loads in that order; the indexes used below rely on it.
        Sterilizer sterilizer = mgr.genericLoad(9380001L, Sterilizer.class);
        assertEquals("ST16-A 41 [P121 121 C rubber true, P134 134 C porous load true]",
                sterilizer.getCode() + " " + sterilizer.getChargeNumberCounter() + " " + processes(sterilizer));

        // Index 1 is P134 (9380011) and is marked for deletion; index 0 is P121, which is renamed
        // and marked for update; the new PFLASH process is inactive and marked for insert.
        SterilizerProcess removed = sterilizer.getAllSterilizerProcesses().get(1);
        removed.setDbFlag('D');
        SterilizerProcess changed = sterilizer.getAllSterilizerProcesses().get(0);
        changed.setDescription("121 C rubber and plastics");
        changed.setDbFlag('U');
        SterilizerProcess added = new SterilizerProcess();
        added.setCode("PFLASH");
        added.setDescription("Flash");
        added.setActive(false);
        added.setDbFlag('I');
        sterilizer.getAllSterilizerProcesses().add(added);
        // This one update of the sterilizer applies all three flags; no process is stored on its
        // own.
        mgr.genericUpdate(sterilizer);

        assertEquals("[P121 121 C rubber and plastics true, PFLASH Flash false]", processes(mgr.genericLoad(9380001L, Sterilizer.class)));
        // The deleted row is gone; the helper yields -1 when the query finds no row.
        assertEquals(-1L, TestServer.number("select STERILIZERPROCESS_ID from STERILIZERPROCESS where STERILIZERPROCESS_ID = ?", 9380011L));
        // The inserted process received an ID during the update and belongs to sterilizer A.
        assertEquals(9380001L, TestServer.number("select STERILIZER_ID from STERILIZERPROCESS where STERILIZERPROCESS_ID = ?", added.getID()));
        // Sterilizer B's process with the same code is untouched.
        assertEquals("[P134 134 C of the other sterilizer true]", processes(mgr.genericLoad(9380002L, Sterilizer.class)));
    }

    @Test
    public void newSterilizerGetsItsProcessesUnderItsNewId() throws Exception {
        Sterilizer sterilizer = new Sterilizer();
        sterilizer.setCode("ST16-N");
        sterilizer.setDescription("New autoclave");
        sterilizer.setActive(true);
        SterilizerProcess process = new SterilizerProcess();
        process.setCode("P134");
        process.setDescription("134 C");
        process.setActive(true);
        process.setDbFlag('I');
        sterilizer.getAllSterilizerProcesses().add(process);
        // Creating the sterilizer also stores its process, which gets its own ID that is read back
        // below.
        long id = mgr.genericCreate(sterilizer);

        // The process row carries the ID generated for the new sterilizer, which was not known
        // when the process was built.
        assertEquals(id, TestServer.number("select STERILIZER_ID from STERILIZERPROCESS where STERILIZERPROCESS_ID = ?", process.getID()));
        assertEquals("[P134 134 C true]", processes(mgr.genericLoad(id, Sterilizer.class)));
    }

    @Test
    public void listByCodeWithoutProcesses() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("code", 1, "ST16-B", 9);
        List<String> found = new ArrayList<String>();
        for (Object o : mgr.genericGetAll(sc, Sterilizer.class)) {
            Sterilizer s = (Sterilizer) o;
            // Each found sterilizer is rendered as ID, description, plant ID, counter and number
            // of processes.
            found.add(s.getID() + " " + s.getDescription() + " " + s.getPlant().getID() + " " + s.getChargeNumberCounter() + " " + s.getAllSterilizerProcesses().size());
        }
        // Only B matches. Its process count is 0 although it has a process in the table, so the
        // get-all call returns sterilizers without their processes.
        assertEquals("[9380002 Autoclave B 1 5 0]", found.toString());
    }
}
