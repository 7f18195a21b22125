/*
 * Logs in to obtain the configuration manager, inserts a source plant and two new plants, and
 * gives the source plant two settings. It then copies those settings to each new plant. One
 * setting is in group General and one in File Locations. A copy with true is expected to give the
 * File Locations setting its factory default, and a copy with false to keep the source value. The
 * General setting keeps its source value 25 in both cases.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: the settings of a new plant are inserted from another plant through the configuration
 * manager as a client reaches it (remote bridge, logged-in session); file locations can be left
 * at their factory defaults.
 */
public class NewPlantSystemSettingsTest {

    private static final long SOURCE = 8100040L;
    private static final long NEW_PLANT = 8100041L;
    private static final long NEW_PLANT_WITH_PATHS = 8100042L;

    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // login supplies the logged-in session the manager is reached through; the plant rows are
        // inserted after it.
        mgr = UniqueIdRangesConfigurationTest.login();
        try (Connection con = TestServer.connection()) {
            for (long plant : new long[] {SOURCE, NEW_PLANT, NEW_PLANT_WITH_PATHS}) {
                TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF,"
                        + " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'Config settings plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", plant, "CFG" + plant);
            }
            // The merge keyed on GROUPNAME creates the File Locations group only when it is
            // missing, so repeated runs do not collide on the name.
            TestServer.update(con, "merge into SETTINGGROUP (GROUPNAME, ABSACCESSONLY, SYSTEMUSER_ID, TIMESTAMP) key (GROUPNAME)"
                    + " values ('File Locations', 'N', 1, CURRENT_TIMESTAMP)");
            // Value 25 with factory default 10: the copy is expected to keep 25, showing that
            // General settings are not reset.
            setting(con, "CFG81MAXLINES", "General", "I", "25", "10");
            setting(con, "CFG81EXPORTPATH", "File Locations", "S", "/data/cfg81", "/export");
        }
    }

    @Test
    public void settingsOfANewPlantAreInsertedFromAnotherPlant() throws Exception {
        // True: the File Locations setting takes its factory default, so the export path becomes
        // /export instead of /data/cfg81.
        mgr.insertSystemSettings(new Plant(SOURCE), new Plant(NEW_PLANT), true);
        assertEquals("25|/export", value(NEW_PLANT, "CFG81MAXLINES") + "|" + value(NEW_PLANT, "CFG81EXPORTPATH"));

        mgr.insertSystemSettings(new Plant(SOURCE), new Plant(NEW_PLANT_WITH_PATHS), false);
        assertEquals("25|/data/cfg81", value(NEW_PLANT_WITH_PATHS, "CFG81MAXLINES") + "|" + value(NEW_PLANT_WITH_PATHS, "CFG81EXPORTPATH"));
    }

    /**
     * Each setting is stored for SOURCE only, active and with defaults allowed.
     */
    private static void setting(Connection con, String name, String group, String type, String value, String factoryDefault) throws Exception {
        TestServer.update(con, "insert into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED,"
                + " USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)",
                name, SOURCE, group, value, type, factoryDefault);
    }

    /**
     * Returns null when the plant has no setting of that name, which would show up as "null" in
     * the joined expected string.
     */
    private static String value(long plant, String name) throws Exception {
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select \"VALUE\" from SYSTEMSETTING where PLANT_ID = " + plant + " and NAME = '" + name + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
