/*
 * Runs against a test server started once for the class and reached through an unauthenticated
 * remote bridge, so every call goes over the same path a client uses before login. The single test
 * builds on its own earlier steps: it registers two workstations with one shared description,
 * renames one of them, then lists and looks them up. The workstation helper fills each registered
 * row with business unit 1, plant 1 and a chosen last-used date.
 */
package obvatia.bl.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.time.LocalDate;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G1/G4: what the client looks up and registers before a login, through the remote bridge without a
 * session: the proposed code of a new workstation, the registration of the workstation and its
 * change, the workstation by number and by description (the most recently used one of that name),
 * and the list of workstations to choose from.
 */
public class WorkstationLoginLookupTest {

    /**
     * Manager proxy shared by all tests, set once in startServer.
     */
    private static IAppServerMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port of the started server is needed to build the bridge to it.
        int port = TestServer.start();
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        mgr = SessionLoginTest.appServerMgr(bridge);
    }

    @Test
    public void workstationIsRegisteredBeforeLoginAndFoundByNumberAndName() throws Exception {
        // Five days old, so that the row registered next, dated today, counts as the more recently
        // used one of the same description.
        long older = mgr.addWorkstationForLogin(workstation("8100011", "CFG81 login station", LocalDate.now().minusDays(5)));
        // Only the numeric code exists at this point, so a proposal above 8100011 shows it is
        // derived from that code.
        assertTrue("the proposal follows the highest numeric code", Long.parseLong(mgr.getCandidateWorkstationIdentifier()) > 8100011L);
        long newer = mgr.addWorkstationForLogin(workstation("CFG81-LOGIN", "CFG81 login station", LocalDate.now()));

        Workstation byNumber = mgr.getWorkstationByNumber("8100011");
        // Id and business unit are joined into one string, so a failure shows both values; 1 is
        // the unit set by the workstation helper.
        assertEquals(older + "|1", byNumber.getID() + "|" + byNumber.getBusinessUnit().getID());
        assertEquals("the most recently used of that name", newer, mgr.getExistingWorkstation("CFG81 login station").getID());
        assertNull(mgr.getExistingWorkstation("CFG81 no such station"));

        Workstation info = mgr.getWsInfoForLogin("8100011");
        info.setDescription("CFG81 renamed station");
        mgr.updateWorkstationForLogin(info);
        // After the rename only the older row carries this description, so the lookup can no
        // longer return the newer one.
        assertEquals(older, mgr.getExistingWorkstation("CFG81 renamed station").getID());
        assertNull("unknown code", mgr.getWsInfoForLogin("CFG81-NONE"));

        // The list may hold workstations of other tests, so only the two ids registered here are
        // collected.
        String codes = "";
        for (DTOCode ws : mgr.getAllWorkstationsForLogin()) {
            if (ws.getID() == older || ws.getID() == newer) {
                codes += ws.getCode() + ";";
            }
        }
        // "8100011" comes before "CFG81-LOGIN" because a digit sorts before a letter.
        assertEquals("ordered by code", "8100011;CFG81-LOGIN;", codes);
        // For the same unknown code getWsInfoForLogin returns null, while this lookup must throw.
        try {
            mgr.getWorkstationByNumber("CFG81-NONE");
            fail("unknown workstation number accepted");
        } catch (ServerArchipelException expected) {
            // no such workstation
        }
    }

    /**
     * Business unit 1 and plant 1 are expected to exist on the test server, as the lookup by
     * number checks unit 1.
     */
    private static Workstation workstation(String code, String description, LocalDate lastUsed) {
        Workstation ws = new Workstation();
        ws.setCode(code);
        ws.setDescription(description);
        ws.setBusinessUnit(new BusinessUnit(1));
        ws.setPlant(new Plant(1));
        ws.setDateLastUsed(Date.valueOf(lastUsed));
        return ws;
    }
}
