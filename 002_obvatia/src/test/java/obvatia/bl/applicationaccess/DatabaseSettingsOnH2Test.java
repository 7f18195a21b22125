/*
 * Reads the single DATABASESETTINGS row through ApplicationAccessMgr and compares each field with
 * the column read directly by SQL; Y/N columns become booleans. The territory test blanks or
 * changes NLS_TERRITORY, runs the check in a transaction, and then inspects both the stored value
 * and the log lines collected for a server callback window. Each test that changes the row writes
 * the saved value back in a finally block. The window is removed when the class ends.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.DatabaseSettings;
import obvatia.callback.CallbackManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2 server start and login screen, on the one DATABASESETTINGS row: the settings are read with
 * their Y/N flags; a missing NLS territory is filled in from the database session, a different one
 * is only reported to the server window; the login screen gets the message stored for it. The
 * row is put back as it was.
 */
public class DatabaseSettingsOnH2Test {

    /**
     * Key of the server callback object whose collected log lines the territory test inspects. It
     * is registered in that test and removed in endSession.
     */
    private static final String WINDOW = "acc16-db-settings-window";

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        CallbackManager.getInstance().removeCallbackObject(WINDOW);
        AppServer.endNestedSession();
    }

    /**
     * The column name is pasted into the SQL, and the comparison relies on the table holding
     * exactly one row.
     */
    private static Object setting(String column) throws Exception {
        return TestServer.query("select " + column + " from DATABASESETTINGS");
    }

    @Test
    public void settingsAreReadWithTheirFlags() throws Exception {
        DatabaseSettings settings = TestServer.inTransaction(() -> mgr.getDatabaseSettings());
        assertEquals(setting("CODE"), settings.getDatabaseSettingsCode());
        assertEquals(setting("LANCODE"), settings.getDatabaseSettingsServerLanCode());
        assertEquals(setting("MENUBASELANGUAGE"), settings.getDatabaseSettingsMenuLanCode());
        // REFERENCEYEAR comes back as whatever numeric type the driver picks, so it is compared
        // through intValue.
        assertEquals(((Number) setting("REFERENCEYEAR")).intValue(), settings.getDatabaseSettingsReferenceYear());
        // The expected flag is true only for "Y"; any other value, null included, expects false.
        assertEquals("Y".equals(setting("OVERALLUNIQUEGARMENTID")), settings.isDatabaseSettingsOverAllUniqueGarmentID());
        assertEquals("Y".equals(setting("PRINTLABELSDIRECTLY")), settings.isDatabaseSettingsPrintLabelsDirectly());
        assertEquals(setting("NLS_TERRITORY"), settings.getDatabaseSettingsNlsTerritory());
    }

    @Test
    public void missingTerritoryIsFilledFromTheSessionAndAnotherOneOnlyReported() throws Exception {
        Object stored = setting("NLS_TERRITORY");
        // The territory of the database session. VALUE is quoted because it is a keyword. It is
        // expected both as the filled-in value and in the report text.
        Object session = TestServer.query("select \"VALUE\" from NLS_SESSION_PARAMETERS where PARAMETER = 'NLS_TERRITORY'");
        // Registered before the check runs, so the log lines it writes are captured for the
        // window.
        CallbackManager.getInstance().addCallbackObjectServer(WINDOW);
        try {
            TestServer.update("update DATABASESETTINGS set NLS_TERRITORY = null");
            TestServer.inTransaction(() -> {
                mgr.checkDatabaseSettingsNlsTerritory();
                return null;
            });
            assertEquals(session, setting("NLS_TERRITORY"));
            // Filling in a missing territory must not log anything that mentions NLS_TERRITORY.
            assertTrue(CallbackManager.getInstance().getCallbackObjectServerUpdate(WINDOW).getLogs().stream().noneMatch(l -> l.contains("NLS_TERRITORY")));

            TestServer.update("update DATABASESETTINGS set NLS_TERRITORY = 'ACC16LAND'");
            TestServer.inTransaction(() -> {
                mgr.checkDatabaseSettingsNlsTerritory();
                return null;
            });
            assertEquals("ACC16LAND", setting("NLS_TERRITORY"));
            // A differing territory is kept as stored, and one log line has to name both values,
            // e.g. "NLS_TERRITORY value = ACC16LAND" and "NLS_TERRITORY = " followed by the
            // session territory.
            assertTrue(CallbackManager.getInstance().getCallbackObjectServerUpdate(WINDOW).getLogs().stream()
                    .anyMatch(l -> l.contains("NLS_TERRITORY value = ACC16LAND") && l.contains("NLS_TERRITORY = " + session)));
        } finally {
            // Runs even when an assertion fails. The saved value may be null and is bound as a
            // parameter.
            TestServer.update("update DATABASESETTINGS set NLS_TERRITORY = ?", stored);
        }
    }

    @Test
    public void loginScreenGetsTheStoredMessage() throws Exception {
        Object stored = setting("MESSAGEATLOGIN");
        try {
            TestServer.update("update DATABASESETTINGS set MESSAGEATLOGIN = 'Acc16: no invoicing tonight'");
            // The update is followed directly by the read, so the login message must reflect the
            // row as it is now.
            assertEquals("Acc16: no invoicing tonight", AppServer.getInstance().getMessageAtLogin());
        } finally {
            TestServer.update("update DATABASESETTINGS set MESSAGEATLOGIN = ?", stored);
        }
    }
}
