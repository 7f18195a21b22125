package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import obvatia.bl.garment.MUAWearerProfile;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wearer profile of the mobile user app, read and saved through the application server as the
 * wearer portal does (AppServer.getMUAWearerProfile / updateWearerProfile, run in the server
 * session by ApplicationAccessMgr; PDMUAWearerProfile). Wearer ids 45002xx.
 */
public class MUAWearerProfileTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    private static MUAWearerProfile profile(long wearerID, String email, boolean notifications) {
        MUAWearerProfile p = new MUAWearerProfile(wearerID);
        p.setEmail(email);
        p.setPhoneNumber("+32 3 000 00 00");
        p.setLanguageID(1);
        p.setNotifications(notifications);
        return p;
    }

    @Test
    public void wearerProfileIsCreatedOnFirstSaveAndUpdatedAfterwards() throws Exception {
        AppServer server = AppServer.getInstance();
        // This assumes wearer 4500201 has no profile yet, so the first save below goes the create
        // path.
        assertNull(server.getMUAWearerProfile(4500201));

        // the first save of a wearer without profile creates it
        server.updateWearerProfile(profile(4500201, "g4.wearer@example.com", true));
        // A second wearer is saved so the later update can be shown to leave other profiles alone.
        server.updateWearerProfile(profile(4500202, "g4.other@example.com", false));
        MUAWearerProfile p = server.getMUAWearerProfile(4500201);
        assertEquals(4500201, p.getID());
        assertEquals("g4.wearer@example.com", p.getEmail());
        assertEquals("+32 3 000 00 00", p.getPhoneNumber());
        assertEquals(1, p.getLanguageID());
        assertTrue(p.isNotifications());
        // The save marks the profile active, although the profile() helper never sets it.
        assertTrue(p.isActive());

        // a later save changes that wearer's profile only
        p.setEmail("g4.changed@example.com");
        p.setNotifications(false);
        // Saving the profile that was read back goes the update path; there is still one profile
        // per wearer.
        server.updateWearerProfile(p);
        p = server.getMUAWearerProfile(4500201);
        assertEquals("g4.changed@example.com", p.getEmail());
        assertFalse(p.isNotifications());
        assertEquals("g4.other@example.com", server.getMUAWearerProfile(4500202).getEmail());
    }
}
