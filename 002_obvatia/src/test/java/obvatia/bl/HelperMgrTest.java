/*
 * Logs in once over a real remote bridge and calls the helper manager through a dynamic proxy that
 * sends the session UUID, so the server runs each call in that user's session. The seed rows
 * depend on the plant, unit, user and station that ExportDeliveryNoteToCSVTest.login creates, and
 * the tests share the static userSession and change it in place.
 */
package obvatia.bl;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import obvatia.bl.TestServer;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionLockedException;
import obvatia.bl.session.UserSession;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G27: the client's helper manager, called through the remote bridge in a logged-in session, updates
 * one column of a row (stamped with the session's user), takes over unit and menu language into the
 * session, and looks IDs up by code.
 */
public class HelperMgrTest {

    /**
     * One value for three different tables, so the ids cannot clash with each other.
     */
    private static final long WS = 7060001L;
    private static final long BU = 7060001L;
    private static final long LANG = 7060001L;

    private static IRemoteBridge bridge;
    private static UserSession userSession;
    private static IHelperMgr mgr;

    @BeforeClass
    public static void login() throws Exception {
        // creates plant, unit, user G13USER and station G13-WS once
        ExportDeliveryNoteToCSVTest.login(IHelperMgr.class);
        // Only the workstation row is checked: when it exists, the unit and language rows from the
        // same earlier run are taken to exist too, which keeps the class rerunnable on one
        // database.
        try (Connection con = TestServer.connection()) {
            if (number(con, "select count(*) from WORKSTATION where WORKSTATION_ID = ?", WS) == 0) {
                update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                        + " values (?, 'HLP-WS1', 'Helper station', ?, ?, 'Y', 1, CURRENT_TIMESTAMP)",
                        WS, ExportDeliveryNoteToCSVTest.BU, ExportDeliveryNoteToCSVTest.PLANT);
                // The unit is placed in the login plant, so withUnit can keep the session's plant
                // when it switches to it.
                update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, REGION_ID) values (?, 'HLPBU', 'Helper unit', ?, 6400001)",
                        BU, ExportDeliveryNoteToCSVTest.PLANT);
                update(con, "insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, LOCALE) values (?, 'HL', 'Helper language', 'Y', 'de')",
                        LANG);
            }
        }
        // a session of its own, so that the test knows its UUID
        bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", TestServer.start());
        // There is no UUID yet, so the login proxy sends null; G13-WS is the station that
        // ExportDeliveryNoteToCSVTest.login created.
        userSession = proxy(IAppServerMgr.class, null).login("G13USER", "pw-g13", false, "G13-WS", "127.0.0.1", 0, null, false);
        // From here each call carries the new session's UUID; the user stamp checked below depends
        // on it.
        mgr = proxy(IHelperMgr.class, userSession.getSessionUUID());
    }

    @Test
    public void updateColumnWritesTheValueAndStampsTheSessionUser() throws Exception {
        mgr.updateColumn("WORKSTATION", "DESCRIPTION", WS, "Renamed by helper");
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select DESCRIPTION, SYSTEMUSER_ID from WORKSTATION where WORKSTATION_ID = ?")) {
            ps.setLong(1, WS);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals("Renamed by helper", rs.getString(1));
                // The row was inserted with user 1, so 6400001 shows the update replaced the stamp
                // with the session user's ID.
                assertEquals(6400001L, rs.getLong(2));
            }
        }
        // a null value needs the SQL type
        mgr.updateColumn("WORKSTATION", "DESCRIPTION", WS, null, Types.VARCHAR);
        try (Connection con = TestServer.connection()) {
            // Count 1: the value was cleared, not skipped.
            assertEquals(1, number(con, "select count(*) from WORKSTATION where WORKSTATION_ID = ? and DESCRIPTION is null", WS));
        }
    }

    @Test
    public void updateUserSessionTakesOverUnitAndMenuLanguageUnlessLocked() throws Exception {
        // withUnit changes the client's own copy; the server returns the session as it now holds
        // it.
        UserSession changed = mgr.updateUserSession(withUnit(BU));
        assertEquals(BU, changed.getBusinessUnit().getID());
        assertEquals(LANG, changed.getCurrentLanguageForMenu().getID());
        // The server-side Session must show the same unit and language, not only the returned
        // copy.
        Session session = serverSession();
        assertEquals(BU, session.getCurrentBusinessUnit().getID());
        assertEquals(LANG, session.getCurrentLanguageForMenu().getID());

        // Unlocked in finally, so a failed check cannot leave the shared session locked for other
        // tests.
        session.lock();
        try {
            mgr.updateUserSession(withUnit(ExportDeliveryNoteToCSVTest.BU));
            fail("a locked session must keep its unit");
        } catch (SessionLockedException expected) {
            // refused
        } finally {
            session.unlock();
        }
        // The server kept BU although the client copy now holds the other unit.
        assertEquals(BU, session.getCurrentBusinessUnit().getID());
    }

    @Test
    public void idByCodeFindsTheRowAndSaysWhenThereIsNone() throws Exception {
        assertEquals(WS, mgr.getIDByCode("WORKSTATION", "CODE", "WORKSTATION_ID", "HLP-WS1"));
        try {
            // An unknown code throws here, while the object lookup below answers null for the same
            // case.
            mgr.getIDByCode("WORKSTATION", "CODE", "WORKSTATION_ID", "HLP-NONE");
            fail("an unknown code has no ID");
        } catch (ExhaustedResultSetException expected) {
            // no data found
        }
        // the server's static lookup, as the lookup of whole objects by code uses it
        assertEquals(WS, mgr.getPersistentObjectByCode(Workstation.class, "WORKSTATION", "CODE", "WORKSTATION_ID", "HLP-WS1").getID());
        assertNull(mgr.getPersistentObjectByCode(Workstation.class, "WORKSTATION", "CODE", "WORKSTATION_ID", "HLP-NONE"));
    }

    /** The session as the client holds it, with another unit (of the same plant) and menu language HL. */
    private static UserSession withUnit(long buID) {
        // Built from the ID alone, with the current unit's plant copied over, since BU belongs to
        // that plant.
        BusinessUnit bu = new BusinessUnit(buID);
        bu.setPlant(userSession.getBusinessUnit().getPlant());
        userSession.setBusinessUnit(bu);
        userSession.setCurrentLanguageForMenu(new Language(LANG));
        return userSession;
    }

    private static Session serverSession() {
        // Linear search over all server sessions by UUID; a missing one fails the test with an
        // AssertionError.
        for (Session s : AppServer.getInstance().getAllSessions()) {
            if (userSession.getSessionUUID().equals(s.getSessionUUID())) {
                return s;
            }
        }
        throw new AssertionError("no server session " + userSession.getSessionUUID());
    }

    private static <T> T proxy(Class<T> type, String sessionUUID) {
        // Each call goes through bridge::invoke with the given UUID; null is used only for the
        // login.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
