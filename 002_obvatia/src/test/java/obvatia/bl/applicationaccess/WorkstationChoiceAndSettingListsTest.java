/*
 * Checks the workstation and system-setting lists of the configuration manager on a nested server
 * session. The class setup seeds two plants and three workstations, two of them in the first plant
 * and served by one print server. It also seeds two setting groups, one of them flagged
 * ABSACCESSONLY, and four settings spread over the groups and plants. The helpers codes() and
 * settings() turn each returned list into a sorted comma-joined string, so the asserts do not
 * depend on the order in which the manager returns rows.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: lists of the configuration manager (server session): the workstations offered in a choice
 * box (of a plant, without those already chosen), the workstations a local print server serves,
 * and the system settings of a plant or of the other plants, in a group and by name, without the
 * groups kept for the supplier's administrator. Ids 8900500...
 */
public class WorkstationChoiceAndSettingListsTest {

    private static final long PLANT = 8900501L;
    private static final long OTHER_PLANT = 8900502L;
    /**
     * Used as the LOCALPRINTSERVER_ID of the W1 and W2 stations; it has the same number as PLANT
     * but is used only as a print server id.
     */
    private static final long PRINT_SERVER = 8900501L;
    /**
     * Fetched after the nested session is opened and shared by both tests.
     */
    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME) values (?, 'PC89W', 'Choice plant')", PLANT);
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME) values (?, 'PC89X', 'Other choice plant')", OTHER_PLANT);
        workstation(8900501L, "PC89-W1", PLANT, PRINT_SERVER);
        workstation(8900502L, "PC89-W2", PLANT, PRINT_SERVER);
        // W3 belongs to the other plant and has no print server, so it must appear in neither the
        // plant's choice list nor the serviced list.
        workstation(8900503L, "PC89-W3", OTHER_PLANT, null);
        TestServer.update("insert into SETTINGGROUP (GROUPNAME, ABSACCESSONLY) values ('PC89 Group', 'N')");
        // Only settings in this group are expected to stay out of the non-administrator lists.
        TestServer.update("insert into SETTINGGROUP (GROUPNAME, ABSACCESSONLY) values ('PC89 Hidden', 'Y')");
        setting("PC89A", PLANT, "PC89 Group", "1");
        setting("PC89B", PLANT, "PC89 Group", "2");
        setting("PC89C", PLANT, "PC89 Hidden", "3");
        // PC89A exists in both plants with different values (1 and 4), which lets the last assert
        // tell which plant's row came back.
        setting("PC89A", OTHER_PLANT, "PC89 Group", "4");
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IConfigurationMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Every station is put in business unit 1. A null printServer leaves the station without a
     * local print server.
     */
    private static void workstation(long id, String code, long plant, Long printServer) throws Exception {
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, LOCALPRINTSERVER_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, 'Choice station', 1, ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", id, code, plant, printServer);
    }

    private static void setting(String name, long plant, String group, String value) throws Exception {
        TestServer.update("insert into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE)"
                + " values (?, ?, ?, ?, 'I', '0', 'Y', 'N', 'Y')", name, plant, group, value);
    }

    /**
     * Casts each entry to Workstation, so the list must hold only workstations. It sorts the codes
     * so the expected string is fixed.
     */
    private static String codes(List<?> stations) {
        List<String> codes = new ArrayList<String>();
        for (Object o : stations) {
            codes.add(((Workstation) o).getCode());
        }
        codes.sort(null);
        return String.join(",", codes);
    }

    /**
     * Each entry reads as plant code, setting name and value, such as PC89W PC89A=1, and the
     * entries are sorted.
     */
    private static String settings(List<SystemSetting> settings) {
        List<String> values = new ArrayList<String>();
        for (SystemSetting s : settings) {
            values.add(s.getPlant().getCode() + " " + s.getName() + "=" + s.getValue());
        }
        values.sort(null);
        return String.join(",", values);
    }

    @Test
    public void choiceBoxOffersThePlantsStationsNotChosenYet() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        // Limits the choice list to PLANT, which yields W1 and W2 and leaves out W3 of the other
        // plant.
        sc.addCondition("plantID", 1, Long.valueOf(PLANT), 9);
        assertEquals("PC89-W1,PC89-W2", codes(mgr.getAllWorkstationsForComboBox(sc)));
        sc = new SelectionCriteria();
        sc.addCondition("plantID", 1, Long.valueOf(PLANT), 9);
        // The excluded list holds W2's id 8900502, as if it were already chosen, so only W1 is
        // left.
        sc.addCondition("excludedItems", 1, new ArrayList<Long>(Arrays.asList(8900502L)), 9);
        assertEquals("PC89-W1", codes(mgr.getAllWorkstationsForComboBox(sc)));

        // Both stations seeded with PRINT_SERVER are returned; W3 has none.
        assertEquals("PC89-W1,PC89-W2", codes(mgr.getServicedWorkstations(PRINT_SERVER)));
    }

    @Test
    public void settingsOfThePlantOrOfTheOtherPlantsWithoutTheAdministratorsGroups() throws Exception {
        // A group filter with no name returns both PC89 Group settings of PLANT and not the other
        // plant's PC89A=4.
        assertEquals("PC89W PC89A=1,PC89W PC89B=2", settings(mgr.getAllSystemSettings(PLANT, "PC89 Group", null, false)));
        // With the group null, the name filter alone selects PC89B.
        assertEquals("PC89W PC89B=2", settings(mgr.getAllSystemSettings(PLANT, null, "PC89B", false)));
        // PC89C is in the ABSACCESSONLY group, so the list is empty and settings() gives an empty
        // string.
        assertEquals("only the supplier's administrator sees it", "", settings(mgr.getAllSystemSettings(PLANT, "PC89 Hidden", null, false)));
        // With the last argument true, only the other plant's PC89A=4 comes back, even though
        // PLANT is passed.
        assertEquals("PC89X PC89A=4", settings(mgr.getAllSystemSettings(PLANT, "PC89 Group", "PC89A", true)));
    }
}
