/*
 * Checks that IConfigurationMgr.getAllWorkstationUHFReaders returns only the readers of the asked
 * workstation, each with its configuration's description and plant filled in. Setup opens a nested
 * session and stores two configurations and three reader links, two for WS and one for OTHER_WS.
 * The single test reads the list for WS, and teardown deletes the reader and configuration rows
 * before ending the session.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.uhf.WorkstationUHFReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: the workstation screen lists the UHF readers of one workstation, each with its reader
 * configuration (description and plant) loaded; readers of other workstations are not listed.
 * Workstations, configurations and reader links 9780031...
 */
public class WorkstationUHFReadersTest {

    /**
     * Two readers point at this workstation and are expected back.
     */
    private static final long WS = 9780031L;
    /**
     * Its single reader shares a configuration with WS and must still be left out.
     */
    private static final long OTHER_WS = 9780032L;

    /**
     * Fetched after the nested session starts and used by the one test.
     */
    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IConfigurationMgr.class);
        // Both configurations are in plant 1, which the test reads back as the plant id.
        configuration(9780031L, "Acc13 gate east");
        configuration(9780032L, "Acc13 gate west");
        // Reader 9780031 uses configuration 9780032 and reader 9780032 uses 9780031, so the
        // description check fails if a reader id is taken as its configuration id.
        reader(9780031L, WS, 9780032L);
        reader(9780032L, WS, 9780031L);
        // Uses configuration 9780031 like a WS reader, so only the workstation filter can exclude
        // it.
        reader(9780033L, OTHER_WS, 9780031L);
    }

    private static void configuration(long id, String description) throws Exception {
        TestServer.update("insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, PLANT_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 1, ?, 1, CURRENT_TIMESTAMP)", id, description);
    }

    private static void reader(long id, long workstation, long configuration) throws Exception {
        TestServer.update("insert into WORKSTATIONUHFREADER (WORKSTATIONUHFREADER_ID, WORKSTATION_ID, UHFREADERCONFIGURATION_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, 1, CURRENT_TIMESTAMP)", id, workstation, configuration);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Readers are removed before the configurations they refer to, so no reader row is left
        // pointing at a deleted configuration.
        TestServer.update("delete from WORKSTATIONUHFREADER where WORKSTATIONUHFREADER_ID between 9780031 and 9780033");
        TestServer.update("delete from UHFREADERCONFIGURATION where UHFREADERCONFIGURATION_ID between 9780031 and 9780032");
        AppServer.endNestedSession();
    }

    @Test
    public void readersOfTheWorkstationComeWithTheirConfiguration() throws Exception {
        List<WorkstationUHFReader> readers = mgr.getAllWorkstationUHFReaders(new Workstation(WS));
        // Two rows, not three: the OTHER_WS reader is excluded.
        assertEquals(2, readers.size());
        // The test relies on the list order, with reader 9780031 first and 9780032 second.
        assertEquals(9780031L, readers.get(0).getID());
        assertEquals(WS, readers.get(0).getWorkstation().getID());
        // Reader 9780031 is linked to configuration 9780032, whose description is "gate west".
        assertEquals("Acc13 gate west", readers.get(0).getUhfReaderConfiguration().getDescription());
        assertEquals(1L, readers.get(0).getUhfReaderConfiguration().getPlant().getID());
        assertEquals("Acc13 gate east", readers.get(1).getUhfReaderConfiguration().getDescription());
    }
}
