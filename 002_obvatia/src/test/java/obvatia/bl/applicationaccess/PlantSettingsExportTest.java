/*
 * Checks a round trip of one plant's system settings. The setup merges a plant and two integer
 * settings of it: one with its own value and one flagged to use the default. It then rebuilds the
 * server's settings list and opens the server session. The test exports the plant's settings to a
 * temporary file, reads that file back with the debug import, and compares value and default flag
 * by setting name.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3 system settings of one plant exported to a debug file that the server can import again:
 * every setting of the plant with its value and whether the default is used. Ids 9890020...
 */
public class PlantSettingsExportTest {

    private static final long PLANT = 9890020L;

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // A merge keyed on PLANT_ID updates a row left by an earlier run instead of failing on a
        // duplicate key; the two settings are merged the same way.
        TestServer.update("merge into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PLANT_ID) "
                + "values (?, 'PLTEXP', 'Settings export plant', 1, 'Y', 1, CURRENT_TIMESTAMP)", PLANT);
        setting("PLTEXPORTCOUNT", "42", "N");
        setting("PLTEXPORTDEFAULT", "7", "Y");
        // The list is rebuilt only after both setting rows are written, so that it is built from
        // data that already holds them.
        AppServer.getInstance().buildSystemSettingsList();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
    }

    /**
     * Writes one integer-typed ('I') setting of the test plant in group General, with factory
     * default '0'. usedAsDefault is the 'Y' or 'N' that the import later reports through
     * isUsedAsDefault.
     */
    private static void setting(String name, String value, String usedAsDefault) throws Exception {
        TestServer.update("merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values (?, ?, 'General', ?, 'I', '0', 'Y', ?, 'Y', 1, CURRENT_TIMESTAMP)",
                name, PLANT, value, usedAsDefault);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void exportedSettingsOfThePlantAreReadBack() throws Exception {
        File file = File.createTempFile("plt-settings", ".txt");
        file.deleteOnExit();
        Plant plant = new Plant(PLANT);
        plant.setCode("PLTEXP");
        // The plant object carries only the id and code set here.
        service.exportSystemSettingsPerPlant(plant, file.getPath());
        assertTrue(Files.size(file.toPath()) > 0);

        Map<String, SystemSettingMin> read = Main.getBean(SystemSettingDebugProcessing.class).importSystemSettingsPerPlantForDebug(file.getPath());
        // The value was stored as the text "42" of an integer-typed setting and comes back as a
        // Number, hence the intValue comparison.
        assertEquals(42, ((Number) read.get("PLTEXPORTCOUNT").getValue()).intValue());
        assertFalse(read.get("PLTEXPORTCOUNT").isUsedAsDefault());
        assertTrue(read.get("PLTEXPORTDEFAULT").isUsedAsDefault());
    }
}
