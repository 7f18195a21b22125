/*
 * Seeds two plants, each with an integer LOGDESTINATION setting in the General group and a string
 * EXPORTPATH setting in the File Locations group. It then rebuilds the server's settings list and
 * uses IConfigurationMgr inside a nested server session. One test changes a setting, checks both
 * the stored row and the value the server reports, and then copies settings between the plants
 * with and without file locations. The other test exports every plant's settings to a temporary
 * file and reads one per-plant file back with the debug import. The value helper reads the
 * SYSTEMSETTING table directly, independent of the server.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4/G3: system settings through the configuration manager as a client call reaches it (the change
 * is stored and the server uses it at once; settings are copied between plants, with or without
 * the file locations), and the export of the settings of every plant, read back as the debug
 * import does.
 */
public class ConfigurationMgrTest {

    private static final long SOURCE = 9125;
    private static final long DESTINATION = 9126;

    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Both plants are seeded over one connection, which is closed before the server builds its
        // list.
        try (Connection con = TestServer.connection()) {
            plant(con, SOURCE, "PG1", "0", "/data/pg1");
            plant(con, DESTINATION, "PG2", "1", "/data/pg2");
        }
        // Called after the rows are written, so the list the server builds contains the seeded
        // settings.
        AppServer.getInstance().buildSystemSettingsList();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IConfigurationMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void changedSettingIsStoredUsedAtOnceAndCopiedToAnotherPlant() throws Exception {
        SystemSetting setting = (SystemSetting) mgr.getSystemSetting(SOURCE, "LOGDESTINATION");
        assertEquals("0", setting.getValue());
        // Setting the value changes only the object; nothing is stored until updateSystemSetting
        // is called.
        setting.setValue("2");
        mgr.updateSystemSetting(setting);
        assertEquals("2", value(SOURCE, "LOGDESTINATION"));
        // The server is expected to answer 2 without buildSystemSettingsList being called again.
        assertEquals("the server uses the new value without reloading", 2,
                AppServer.getInstance().getIntSettingValue(new Plant(SOURCE), "LOGDESTINATION"));

        // With true, only the non-file settings are copied. PG2 gets LOGDESTINATION "2" and keeps
        // its own EXPORTPATH "/data/pg2"; the call with false then overwrites it with "/data/pg1".
        mgr.copySystemSettings(new Plant(SOURCE), new Plant(DESTINATION), true);
        assertEquals("2", value(DESTINATION, "LOGDESTINATION"));
        assertEquals("file locations stay when they are excluded", "/data/pg2", value(DESTINATION, "EXPORTPATH"));
        mgr.copySystemSettings(new Plant(SOURCE), new Plant(DESTINATION), false);
        assertEquals("/data/pg1", value(DESTINATION, "EXPORTPATH"));
    }

    @Test
    public void settingsOfEveryPlantAreExportedAndReadBack() throws Exception {
        // A fresh temporary directory holds the export, so the per-plant files written beside
        // settings.txt can be found by name.
        File file = new File(Files.createTempDirectory("settings").toFile(), "settings.txt");
        List<String> lines = AppServer.getInstance().exportSystemSettings(file.getPath());
        assertTrue(lines.toString(), lines.contains("Plant PG1:"));

        // The test expects the export to write a settings_<plant code>.txt file next to the given
        // path, and reads back PG1's file from there.
        Map<String, SystemSettingMin> read = Main.getBean(SystemSettingDebugProcessing.class)
                .importSystemSettingsPerPlantForDebug(new File(file.getParentFile(), "settings_PG1.txt").getPath());
        // Compared with the server's current value rather than a literal, because the other test
        // may already have changed LOGDESTINATION from "0" to "2".
        assertEquals(AppServer.getInstance().getSettingValue(new Plant(SOURCE), "LOGDESTINATION"), read.get("LOGDESTINATION").getValue());
        assertEquals("/data/pg1", read.get("EXPORTPATH").getValue());
    }

    // ------------------------------------------------------------ helpers

    /** A plant with an integer setting (General) and a path setting (File Locations). */
    private static void plant(Connection con, long id, String code, String logDestination, String exportPath) throws Exception {
        // The insert only runs when the plant id is absent, so a repeated setup keeps the existing
        // plant row.
        TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "select ?, ?, 'Settings test plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", id, code, id);
        // Only the File Locations group is merged here; the General group used by LOGDESTINATION
        // is not created in this class.
        TestServer.update(con, "merge into SETTINGGROUP (GROUPNAME, ABSACCESSONLY, SYSTEMUSER_ID, TIMESTAMP) key (GROUPNAME) values ('File Locations', 'N', 1, CURRENT_TIMESTAMP)");
        setting(con, id, "LOGDESTINATION", "General", "I", logDestination);
        setting(con, id, "EXPORTPATH", "File Locations", "S", exportPath);
    }

    private static void setting(Connection con, long plant, String name, String group, String type, String value) throws Exception {
        // The value is also written as FACTORYDEFAULT. The merge is keyed on name and plant, so
        // every setup run resets the value.
        TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, ?, ?, ?, ?, 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, plant, group, value, type, value);
    }

    /**
     * Returns null when the plant has no setting of that name.
     */
    private static String value(long plant, String name) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement stmt = con.prepareStatement("select \"VALUE\" from SYSTEMSETTING where PLANT_ID = ? and NAME = ?")) {
            stmt.setLong(1, plant);
            stmt.setString(2, name);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
