package obvatia.bl.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.session.AppServer;
import obvatia.dto.uhf.UhfDTO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G26: the UHF concentrator drops a multi-read batch it opened without tags, finds its plant by
 * code and reads the time window of the monitor graph from the plant's settings, each in a server
 * session of the plant. Ids 9000301...
 */
public class UhfBatchAndPlantSettingsTest {

    private static final long PLANT = 9000301L;
    private static final long WS = 9000301L;

    private static UhfMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACCUHF', 'Access UHF plant', 1, 'Y', 1, CURRENT_TIMESTAMP)", PLANT);
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC-UHF1', 'Access UHF tunnel', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", WS);
        // The plant's value is 36 with factory default 24 and USEDASDEFAULT 'N', so 36 must come
        // back, not the default.
        TestServer.update("insert into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED,"
                + " USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values ('UHFMONITORGRAPHTIMEWINDOW', ?, 'UHF', '36', 'I', '24',"
                + " 'Y', 'N', 'Hours shown in the UHF monitor graph', 'Y', 1, CURRENT_TIMESTAMP)", PLANT);
        // All calls of the class run in the server session; it is ended after the last test.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(UhfMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static UhfDTO dto(long plantID) {
        UhfDTO dto = new UhfDTO();
        dto.setPlantID(plantID);
        return dto;
    }

    @Test
    public void batchOpenedWithoutTagsIsDeleted() throws Exception {
        MultiReadScanBatch batch = new MultiReadScanBatch();
        // The workstation lies in plant 1, the plant also given in the DTO, not in the plant
        // created above.
        batch.setWorkstation(new Workstation(WS));
        batch.setBusinessUnit(new BusinessUnit(1L));
        MultiReadScanBatch created = mgr.createMultiReadScanBatch(dto(1L), batch);
        assertTrue(created.getID() > 0);
        // The query result is cast through Number so any numeric JDBC type of the id column works.
        assertEquals(WS, ((Number) TestServer.query("select WORKSTATION_ID from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?",
                created.getID())).longValue());

        mgr.deleteMultiReadScanBatch(dto(1L), created);
        // No row is left for the batch once it is deleted.
        assertNull(TestServer.query("select WORKSTATION_ID from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?", created.getID()));
    }

    @Test
    public void plantIsFoundByCodeAndItsGraphWindowIsItsSetting() throws Exception {
        Plant plant = mgr.getPlantByCode("ACCUHF");
        assertEquals(PLANT, plant.getID());
        assertEquals("Access UHF plant", plant.getName());

        assertEquals(36, mgr.getNumberOfHoursForGraphDisplay(PLANT));
        // a plant without the setting: -1, the monitor keeps its own window
        assertEquals(-1, mgr.getNumberOfHoursForGraphDisplay(9000399L));
    }

    @Test
    public void concentratorLimitIsOnlyCheckedForAPlantWithTheUhfReaderModule() throws Exception {
        // the test server holds no licence: the plant has no UHFREADER module, so there is no limit
        // to exceed (and no failure for the concentrator)
        assertNull(mgr.getConcentratorLicenseExceedingInfo(dto(PLANT), "ACCUHF"));
    }
}
