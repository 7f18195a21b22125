package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: at start-up the server writes on every active plant the whole hours between the plant's time
 * zone and its own (the scan times of the mobile apps are moved by it). Plants 9780001-9780003.
 */
public class PlantTimezoneHoursTest {

    private static final long PLANT_EAST = 9780001L;
    private static final long PLANT_NO_ZONE = 9780002L;
    private static final long PLANT_INACTIVE = 9780003L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
        // a zone three hours ahead of the server's
        int serverHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        // The zone is three hours ahead of the server, written as a GMT offset: a server at +1
        // gives "GMT+04:00", one at −5 gives "GMT-02:00".
        String east = String.format("GMT%+03d:00", serverHours + 3);
        insertPlant(PLANT_EAST, "ACC13TZ1", "Y", east);
        insertPlant(PLANT_NO_ZONE, "ACC13TZ2", "Y", null);
        insertPlant(PLANT_INACTIVE, "ACC13TZ3", "N", east);
    }

    private static void insertPlant(long id, String code, String active, String timezone) throws Exception {
        // Every plant starts with 7 hours, so a plant the pass skips is seen keeping 7. The plant
        // without a zone dropping to 0 shows it was written.
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, TIMEZONE, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, 1, ?, ?, 7, 1, CURRENT_TIMESTAMP)", id, code, "Plant " + code, active, timezone);
    }

    @AfterClass
    public static void endSession() throws Exception {
        TestServer.update("delete from PLANT where PLANT_ID between ? and ?", PLANT_EAST, PLANT_INACTIVE);
        AppServer.endNestedSession();
    }

    private static long hours(long plantID) throws Exception {
        return ((Number) TestServer.query("select TIMEZONEHRSDIFF from PLANT where PLANT_ID = ?", plantID)).longValue();
    }

    @Test
    public void activePlantsGetTheHoursToTheServerZoneAndPlantsWithoutZoneGetNone() throws Exception {
        mgr.setPlantsTimezoneHrsDiff();
        // Active with a zone: its offset to the server's zone, 3 hours.
        assertEquals(3L, hours(PLANT_EAST));
        assertEquals(0L, hours(PLANT_NO_ZONE));
        // an inactive plant is left as it is
        assertEquals(7L, hours(PLANT_INACTIVE));
    }
}
