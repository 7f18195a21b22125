package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.plant.BusinessUnit;
import obvatia.util.SelectionCriteria;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: the unique-ID configurations a scan screen reads: those of its business unit (or of the
 * business units of the customer's activities) and package type, shortest codes first, with the
 * code of their business unit; and the ID-code lengths accepted, the distinct lengths of the
 * package type in the business units of one plant or of all plants (-1). Plant 9780011, business unit 9780011, configurations 9780011-9780014. (The chip-scan mode,
 * getModeForAssignChipScan, stops on H2 at the Oracle function stragg.)
 */
public class UniqueIdConfigurationListsTest {

    private static final long PLANT = 9780011L;
    private static final long BU = 9780011L;
    private static final int PACKAGE = 978;

    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The server session stays open for the whole class and is ended in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IConfigurationMgr.class);
        // The plant is inactive, yet its lengths are still counted below, both for the plant and
        // for all plants.
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC13UID', 'Acc13 unique id plant', 1, 'N', 1, CURRENT_TIMESTAMP)", PLANT);
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'AC13UID', 'Acc13 unique id unit', ?)", BU, PLANT);
        // package type 978: barcodes (type 1) of length 8 and 24 are the primary ID, chips (type 2) of length 24 the secondary one
        config(9780011L, BU, PACKAGE, 1, 8, "Y");
        config(9780012L, BU, PACKAGE, 1, 24, "Y");
        config(9780013L, BU, PACKAGE, 2, 24, "N");
        // the same package type on a unit of another plant
        config(9780014L, 1L, PACKAGE, 1, 13, "Y");
    }

    /**
     * Every configuration spans '0' to '9' and generates no ID codes. Only the unit, package type,
     * type, length and primary flag vary.
     */
    private static void config(long id, long bu, int packageType, int type, int length, String primary) throws Exception {
        TestServer.update("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, TYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE,"
                + " PRIMARYID, GENERATEIDCODES, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, '0', '9', ?, 'N', 1, CURRENT_TIMESTAMP)",
                id, bu, packageType, type, length, primary);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Configurations are deleted before their unit and the unit before its plant, the reverse
        // order of the inserts.
        TestServer.update("delete from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID between 9780011 and 9780014");
        TestServer.update("delete from BUSINESSUNIT where BUSINESSUNIT_ID = ?", BU);
        TestServer.update("delete from PLANT where PLANT_ID = ?", PLANT);
        AppServer.endNestedSession();
    }

    @Test
    public void lengthsAreDistinctPerPackageTypeForThePlantOrForAllPlants() throws Exception {
        // Length 24 is held by two configurations of the unit but is listed once, and lengths come
        // in ascending order.
        assertEquals(Arrays.asList(8, 24), mgr.getAllDistinctIDLengths(PLANT, PACKAGE));
        ArrayList<Integer> all = mgr.getAllDistinctIDLengths(-1L, PACKAGE);
        // -1 adds the 13 of unit 1 in another plant, and the list is again sorted.
        assertEquals(Arrays.asList(8, 13, 24), all);
        assertTrue(mgr.getAllDistinctIDLengths(PLANT, PACKAGE + 2).isEmpty());
    }

    private static List<Long> ids(ArrayList<UniqueIdConfiguration> configurations) {
        List<Long> ids = new ArrayList<Long>();
        for (UniqueIdConfiguration configuration : configurations) {
            ids.add(configuration.getID());
        }
        return ids;
    }

    @Test
    public void configurationsOfTheUnitOrOfTheCustomerUnitsAreReadShortestFirst() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("packageType", 1, PACKAGE, 9);
        sc.addCondition("businessUnit", 1, BU, 9);
        ArrayList<UniqueIdConfiguration> ofUnit = mgr.getAllUniqueIdConfigurations(sc);
        // These are the three configurations of the unit, with the 8-long one first.
        assertEquals(3, ofUnit.size());
        assertEquals(9780011L, ofUnit.get(0).getID());
        assertEquals("AC13UID", ofUnit.get(0).getBusinessUnit().getCode());

        ArrayList<BusinessUnit> customerUnits = new ArrayList<BusinessUnit>(Arrays.asList(new BusinessUnit(BU), new BusinessUnit(1L)));
        SelectionCriteria byActivities = new SelectionCriteria();
        byActivities.addEqualCondition("customerActivitiesBUs", customerUnits);
        byActivities.addEqualCondition("packageType", PACKAGE);
        List<Long> found = ids(mgr.getAllUniqueIdConfigurations(byActivities));
        // The two shortest come first: 8 from this unit, then 13 from unit 1. The two of length 24
        // follow.
        assertEquals(Arrays.asList(9780011L, 9780014L), found.subList(0, 2));
        assertEquals(4, found.size());
    }
}
