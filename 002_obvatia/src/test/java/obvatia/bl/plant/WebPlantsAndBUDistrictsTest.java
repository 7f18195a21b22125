/*
 * Checks two plant manager lists with filtering rules. Setup upserts four plants with different
 * active and subcontractor flags, one business unit on the first plant, and three districts linked
 * to plants. Only after that does it open the nested server session and fetch the manager. One
 * test reads the web-user plant list and the other the districts of the seeded unit.
 */
package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21 plant lists with rules: the web-user dialog offers only active plants that are no
 * subcontractor; the districts of a business unit are those of its own plant. Ids 9890100...
 */
public class WebPlantsAndBUDistrictsTest {

    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Flags per plant: 1 active with a null subcontractor flag, 2 inactive, 3 active
        // subcontractor, 4 active with 'N'; the test expects 1 and 4, so both null and 'N' count
        // as no subcontractor.
        plant(9890101L, "PLTWEB1", "Y", null);
        plant(9890102L, "PLTWEB2", "N", null);
        plant(9890103L, "PLTWEB3", "Y", "Y");
        plant(9890104L, "PLTWEB4", "Y", "N");
        TestServer.update("merge into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) key (BUSINESSUNIT_ID) "
                + "values (9890110, 'PLTDISTBU', 'District unit', 9890101, 1, CURRENT_TIMESTAMP)");
        district(9890121L, "PLTD-NORTH", 9890101L);
        district(9890122L, "PLTD-SOUTH", 9890101L);
        district(9890123L, "PLTD-EAST", 9890104L);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IPlantMgr.class);
    }

    /**
     * Merge with a key updates an existing row with that key instead of failing on a duplicate, so
     * the seed can run again.
     */
    private static void plant(long id, String code, String active, String subcontractor) throws Exception {
        TestServer.update("merge into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, SYSTEMUSER_ID, TIMESTAMP) key (PLANT_ID) "
                + "values (?, ?, ?, 1, ?, ?, 1, CURRENT_TIMESTAMP)", id, code, code + " name", active, subcontractor);
    }

    /**
     * Writes the district, then its link row to a plant; the district only reaches a unit's list
     * through that link.
     */
    private static void district(long id, String code, long plantID) throws Exception {
        TestServer.update("merge into DISTRICT (DISTRICT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) key (DISTRICT_ID) "
                + "values (?, ?, ?, 1, CURRENT_TIMESTAMP)", id, code, code + " district");
        TestServer.update("merge into DISTRICTPLANT (DISTRICT_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) key (DISTRICT_ID, PLANT_ID) "
                + "values (?, ?, 1, CURRENT_TIMESTAMP)", id, plantID);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void webUserDialogOffersActivePlantsThatAreNoSubcontractor() throws Exception {
        List<String> codes = new ArrayList<String>();
        // Only presence and absence are checked, so other plants in the list do not affect the
        // result.
        for (Object o : mgr.getPlantsForWebUserDialog()) {
            codes.add(((Plant) o).getCode());
        }
        assertTrue(codes.contains("PLTWEB1"));
        assertTrue(codes.contains("PLTWEB4"));
        assertFalse("inactive plant", codes.contains("PLTWEB2"));
        assertFalse("subcontractor plant", codes.contains("PLTWEB3"));
    }

    @Test
    public void districtsOfABusinessUnitAreThoseOfItsPlant() throws Exception {
        List<String> codes = new ArrayList<String>();
        for (Object o : mgr.getDistrictPlantsForBU(9890110L)) {
            DistrictPlant dp = (DistrictPlant) o;
            assertEquals(9890101L, dp.getPlant().getID());
            codes.add(dp.getCode());
        }
        // The exact list in this order is expected; PLTD-EAST is linked to plant 9890104, not to
        // the unit's plant, so it must be left out.
        assertEquals(List.of("PLTD-NORTH", "PLTD-SOUTH"), codes);
    }
}
