package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: the batch that residential labels are printed in (PwbService.getNextBatchForLabels, in a
 * session of a business unit whose plant sets BATCHNRFORLABELS): the week's batch with that number
 * is used unless it is closed or not a label batch (origin 6), then the next number is tried; the
 * label batch found is opened (status 1) and later calls get the same batch.
 */
public class LabelBatchTest {

    /**
     * Plant and unit share one number; they are keys of different tables, so the equal values do
     * not clash.
     */
    private static final long PLANT = 9350201L;
    private static final long BU = 9350201L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 'PWBL', 'PWB label plant', 1, 'Y', 1, CURRENT_TIMESTAMP)", PLANT);
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'PWBLBU', 'PWB label unit', ?, 1, CURRENT_TIMESTAMP)", BU, PLANT);
        // The merge is keyed on NAME and PLANT_ID, so running the setup again replaces this
        // plant's setting instead of failing on a duplicate key. The value 7 is the number the
        // batches below start from.
        TestServer.update("merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('BATCHNRFORLABELS', ?, 'General', '7', 'I', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", PLANT);
        // The settings list is rebuilt after the merge so that it holds the new BATCHNRFORLABELS
        // value of this plant.
        AppServer.getInstance().buildSystemSettingsList();
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        TestServer.update("insert into BATCHCOLOR (BATCHCOLOR_ID, BATCHCOLORNUMBER, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9350201, 93502, 'PWB blue', 'Y', 1, CURRENT_TIMESTAMP)");
        // this week's label batch 7 of the unit is closed, batch 8 is a sorting batch (origin 0),
        // label batch 9 is not started yet (status 0)
        Date today = new Date(System.currentTimeMillis());
        // The helper inserts every batch with status 1. The closing date of batch 7 and status 0
        // of batch 9 are set by the updates that follow.
        batch(9350201L, 7, 6, today);
        TestServer.update("update BATCH set CLOSINGDATE = CURRENT_TIMESTAMP where BATCH_ID = 9350201");
        batch(9350202L, 8, 0, today);
        batch(9350203L, 9, 6, today);
        TestServer.update("update BATCH set STATUS = 0 where BATCH_ID = 9350203");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void labelsGetTheNextOpenLabelBatchOfTheWeek() throws Exception {
        // Each call runs in a transaction of its own. The second call must find the batch that the
        // first one opened.
        Batch batch = TestServer.inTransaction(() -> Main.getBean(PwbService.class).getNextBatchForLabels(BU));

        assertEquals("closed batch 7 and sorting batch 8 are passed over", 9350203L, batch.getID());
        // String.valueOf keeps the check independent of the numeric type in which the driver
        // returns STATUS.
        assertEquals("the label batch is started", "1", String.valueOf(TestServer.query("select STATUS from BATCH where BATCH_ID = 9350203")));

        Batch again = TestServer.inTransaction(() -> Main.getBean(PwbService.class).getNextBatchForLabels(BU));
        assertEquals("the open label batch is used again", batch.getID(), again.getID());
    }

    // ------------------------------------------------------------ helpers

    /** A batch of the unit in this week with the given number and origin. */
    private static void batch(long id, int number, int origin, Date day) throws Exception {
        // YEAR takes the year of the week, not the calendar year, so around New Year YEAR and WEEK
        // still form a matching pair.
        TestServer.update("insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, DAY_ID, BATCHDATE, ORIGIN, STATUS, EXTRAHANDLING, BATCHCOLOR_ID, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, 1, ?, ?, 1, 'N', 9350201, 1, CURRENT_TIMESTAMP)", id, BU, ABSUtil.getYearNumberOfWeek(day), ABSUtil.getWeekNumber(day), number, day, origin);
    }
}
