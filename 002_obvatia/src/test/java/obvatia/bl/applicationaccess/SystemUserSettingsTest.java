/*
 * Creates two web users and an extra language, then opens a plant-1 dummy session carrying one
 * user's profile. Inside that session it saves and reads that user's web preferences and grid
 * settings through ApplicationAccessService. Each service call runs in a transaction from
 * ViewProcessLogTest.inTransaction, and the results are checked through the service, through
 * AppServer, and by direct JDBC counts on the tables. The session helper must always be paired
 * with endNestedSession in a finally block, as each test does.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: a system user's settings in the web applications, saved and read in the user's session: the
 * preferences by name (a saved preference is changed, not added again; one without a value is
 * left out) and the grid settings once per component; another user's settings stay apart.
 */
public class SystemUserSettingsTest {

    private static final long USER = 4600501L;
    private static final long OTHER_USER = 4600502L;
    /**
     * The code the first test expects for language 1, which both users are given on insert.
     */
    private static final String LANGUAGE_CODE = "EN";
    /**
     * Id of the language that startServer inserts with code A4L, used to check a language change
     * by code.
     */
    private static final long OTHER_LANGUAGE = 4600509L;

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // One connection serves all three inserts and is closed by try-with-resources.
        try (Connection con = TestServer.connection()) {
            for (long id : new long[] {USER, OTHER_USER}) {
                // Each user gets a login name built from its id, for example A4WEB4600501, and a
                // password hash salted with that id.
                TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID,"
                        + " ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 'A4 web user', ?,"
                        + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", id, "A4WEB" + id, "A4WEB" + id, ABSEncryptionSHA256.hash(id, "pw-a4"));
            }
            TestServer.update(con, "insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (?, 'A4L', 'A4 language')", OTHER_LANGUAGE);
        }
        service = Main.getBean(ApplicationAccessService.class);
    }

    /** The session of the user, as his web request runs in. */
    private static void session(long userID) throws Exception {
        // The profile carries only the id and the login name, which is enough for the service to
        // identify whose settings it handles.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        SysUserProfile user = new SysUserProfile(userID);
        user.setName("A4WEB" + userID);
        session.setSysUserProfile(user);
        AppServer.startNestedSession(session);
    }

    @Test
    public void preferencesAreSavedByNameAndReadBackForTheUser() throws Exception {
        session(USER);
        try {
            ViewProcessLogTest.inTransaction().run(() -> {
                // Preferences with id 0 are new; the one named empty has no value and must not be
                // read back.
                service.saveSettingsPreferencesForUser(settings(pref(0, "theme", "dark"), pref(0, "pageSize", "50"), pref(0, "empty", null)));
                return null;
            });
            SystemUserSettingsDTO read = ViewProcessLogTest.inTransaction().run(() -> service.getSettingsPreferencesForUser());
            // text joins entries in the returned map's iteration order, so the service must yield
            // pageSize before theme.
            assertEquals("pageSize=50,theme=dark", text(read.getSystemUserPreferences()));
            assertEquals("the user's language", LANGUAGE_CODE, read.getLanguageCode());

            SystemUserPreference theme = read.getSystemUserPreferences().get("theme");
            theme.setValue("light");
            SystemUserSettingsDTO changed = settings(theme);
            // The language is chosen by code; the save must store the matching LANGUAGE_ID,
            // 4600509.
            changed.setLanguageCode("A4L");
            ViewProcessLogTest.inTransaction().run(() -> {
                service.saveSettingsPreferencesForUser(changed);
                return null;
            });
            // Only the user id is bound; the language id is joined into the SQL text.
            assertEquals("the language chosen", 1, count("select count(*) from SYSTEMUSER where SYSTEMUSER_ID = ? and LANGUAGE_ID = " + OTHER_LANGUAGE, USER));
            assertEquals("pageSize=50,theme=light", text(AppServer.getInstance().getSystemUserPreferences(USER)));
            assertEquals("changed, not added again", 2, count("select count(*) from SYSTEMUSERPREFERENCE where SYSTEMUSER_ID = ?", USER));
            assertTrue(AppServer.getInstance().getSystemUserPreferences(OTHER_USER).isEmpty());
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Test
    public void gridSettingsAreKeptOncePerComponentAndUser() throws Exception {
        // Both users make the same three saves. The second A4-orders value ends in the user id,
        // for example cols=b,c4600501, so the last value of each user is distinct.
        for (long user : new long[] {USER, OTHER_USER}) {
            session(user);
            try {
                ViewProcessLogTest.inTransaction().run(() -> {
                    service.saveSystemUserWebGridSettings(grid("A4-orders", "cols=a,b"));
                    service.saveSystemUserWebGridSettings(grid("A4-orders", "cols=b,c" + user));
                    service.saveSystemUserWebGridSettings(grid("A4-items", "cols=x"));
                    return null;
                });
            } finally {
                AppServer.endNestedSession();
            }
        }
        // Three saves over two components leave two rows for the user, one per component.
        assertEquals(2, count("select count(*) from SYSTEMUSERWEBGRIDSETTINGS where SYSTEMUSER_ID = ?", USER));
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select \"VALUE\" from SYSTEMUSERWEBGRIDSETTINGS where SYSTEMUSER_ID = ? and COMPONENT = 'A4-orders'")) {
            ps.setLong(1, USER);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // The later A4-orders save replaced the earlier one, and with this user's own
                // suffix rather than the other user's.
                assertEquals("cols=b,c" + USER, rs.getString(1));
            }
        }
    }

    private static SystemUserPreference pref(long id, String name, String value) {
        SystemUserPreference preference = new SystemUserPreference(id);
        preference.setName(name);
        preference.setValue(value);
        return preference;
    }

    /**
     * The LinkedHashMap keeps the argument order keyed by name; a repeated name keeps only its
     * last preference.
     */
    private static SystemUserSettingsDTO settings(SystemUserPreference... preferences) {
        Map<String, SystemUserPreference> map = new LinkedHashMap<String, SystemUserPreference>();
        for (SystemUserPreference preference : preferences) {
            map.put(preference.getName(), preference);
        }
        SystemUserSettingsDTO dto = new SystemUserSettingsDTO();
        dto.setSystemUserPreferences(map);
        return dto;
    }

    private static SystemUserWebGridSettings grid(String component, String value) {
        SystemUserWebGridSettings settings = new SystemUserWebGridSettings();
        settings.setComponent(component);
        settings.setValue(value);
        return settings;
    }

    /**
     * Builds name=value pairs joined by commas, for example pageSize=50,theme=dark; an empty map
     * gives an empty string.
     */
    private static String text(Map<String, SystemUserPreference> preferences) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, SystemUserPreference> e : preferences.entrySet()) {
            sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue().getValue());
        }
        return sb.toString();
    }

    /**
     * Binds the id to the first parameter and reads the first column of the one row a count query
     * returns.
     */
    private static long count(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
