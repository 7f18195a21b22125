package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.Hashtable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2 server start: the system settings the server keeps per plant are read from the database,
 * each plant's settings under that plant only, every value converted to the type of the setting
 * (a value that does not fit the type is logged and read as no value), with the mark whether the
 * plant uses the default. Plants 9990021-9990022.
 */
public class SystemSettingsFromDbTest {

    private static final long PLANT = 9990021L;
    private static final long OTHER_PLANT = 9990022L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The spaces around 42 are trimmed before the value is read as an integer.
        setting("ACC16INT", PLANT, " 42 ", "I", "N");
        setting("ACC16BOOL", PLANT, "Y", "B", "Y");
        // A comma decimal sign is read: "2,5" gives 2.5.
        setting("ACC16FLOAT", PLANT, "2,5", "F", "N");
        // Both the day-first form with dashes and the ISO form are read as dates.
        setting("ACC16DATE", PLANT, "31-12-2026", "D", "N");
        setting("ACC16ISODATE", PLANT, "2026-01-15", "D", "N");
        // A character setting keeps only the first character: "Xy" gives 'X'.
        setting("ACC16CHAR", PLANT, "Xy", "C", "N");
        setting("ACC16TEXT", PLANT, "Acc16 text", "S", "N");
        // No integer: the setting is still read, with no value.
        setting("ACC16BAD", PLANT, "forty-two", "I", "N");
        setting("ACC16INT", OTHER_PLANT, "7", "I", "N");
        // The session starts after the inserts; the settings are read later inside a transaction.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() throws Exception {
        TestServer.update("delete from SYSTEMSETTING where PLANT_ID in (?, ?)", PLANT, OTHER_PLANT);
        AppServer.endNestedSession();
    }

    private static void setting(String name, long plantID, String value, String type, String usedAsDefault) throws Exception {
        TestServer.update("insert into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT,"
                + " DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'General', ?, ?, ?, 'Y', ?, 'Acc16 setting', 'Y', 1, CURRENT_TIMESTAMP)",
                name, plantID, value, type, value, usedAsDefault);
    }

    @Test
    public void settingsAreReadPerPlantAndConvertedToTheirType() throws Exception {
        Hashtable<Plant, Hashtable<String, SystemSettingMin>> all = TestServer.inTransaction(() -> mgr.getSystemSettingsListFromDB());
        // A new Plant of the same id finds the entry, so plants are compared by id as map keys.
        Hashtable<String, SystemSettingMin> plant = all.get(new Plant(PLANT));
        // 8 is every setting inserted for PLANT, so no other setting is stored for it.
        assertEquals(8, plant.size());
        assertEquals(Integer.valueOf(42), plant.get("ACC16INT").getValue());
        assertEquals(Boolean.TRUE, plant.get("ACC16BOOL").getValue());
        assertTrue(plant.get("ACC16BOOL").isUsedAsDefault());
        assertFalse(plant.get("ACC16INT").isUsedAsDefault());
        assertEquals(Float.valueOf(2.5f), plant.get("ACC16FLOAT").getValue());
        assertEquals(Date.valueOf("2026-12-31"), plant.get("ACC16DATE").getValue());
        assertEquals(Date.valueOf("2026-01-15"), plant.get("ACC16ISODATE").getValue());
        assertEquals(Character.valueOf('X'), plant.get("ACC16CHAR").getValue());
        assertEquals("Acc16 text", plant.get("ACC16TEXT").getValue());
        // a value that is no integer: the setting is there, without value
        assertTrue(plant.containsKey("ACC16BAD"));
        assertNull(plant.get("ACC16BAD").getValue());

        // the other plant has its own value, and plant 1 none of these settings
        assertEquals(1, all.get(new Plant(OTHER_PLANT)).size());
        assertEquals(Integer.valueOf(7), all.get(new Plant(OTHER_PLANT)).get("ACC16INT").getValue());
        assertTrue(all.get(new Plant(1L)).containsKey("DEBUG_LEVEL"));
        assertFalse(all.get(new Plant(1L)).containsKey("ACC16INT"));
    }
}
