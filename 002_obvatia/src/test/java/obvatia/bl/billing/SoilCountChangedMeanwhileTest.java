/*
 * Checks that completing a soil count whose line another user stored after this screen loaded it
 * keeps both users' entries. Setup binds a dummy session to business unit 1 with its loaded plant.
 * It then inserts one customer, department, distribution point, product, colour, finishing method,
 * size and a soil count with one line of key pad 5 and abused 1. The test loads the count as the
 * screen would and overwrites the line's counts and both timestamps directly in SQL. It then
 * enters its own additions and calls processCompleteSoilCount. The stored line must hold the other
 * user's values plus this screen's additions.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G8: completing a soil count that another user stored after the screen read it
 * (BillingService.processCompleteSoilCount: the store is refused, the stored counts are reloaded
 * (reloadSoilQuantities) and the quantities entered on this screen are added to them). Count
 * 9870301 of 2026-11-03, shirts line 9870301 stored with key pad 5, abused 1.
 */
public class SoilCountChangedMeanwhileTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // a session of business unit 1 with its plant, as a logged-in client has
        Session session = AppServer.getInstance().createDummySession(null);
        BusinessUnit bu = new BusinessUnit(1L);
        // The unit and plant are loaded under the server session; that nested session ends before
        // the dummy session gets the unit and becomes the nested session the tests run in.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.inTransaction(() -> {
            Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
            Plant plant = new Plant(1L);
            Main.getBean(IPDPlant.class).loadInfo(plant);
            bu.setPlant(plant);
            return null;
        });
        AppServer.endNestedSession();
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // Every row uses id 9870301, so the link columns of the soil count and its line resolve to
        // these rows.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9870301, 9870301, 'Soil count changed meanwhile')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9870301, 9870301, 1, 'Ward')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values "
                + "(9870301, 9870301, 1, 'Point')");
        TestServer.update("insert into COLOR (COLOR_ID, CODE) values (9870301, 'BIL2W')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID) values (9870301, 'BIL2SHIRT', 9870301)");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9870301, 'BIL2F')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9870301, 'BIL2M')");
        TestServer.update("insert into SOILCOUNT (SOILCOUNT_ID, DISTRIBUTIONPOINT_LINK_ID, PROCESSBUSINESSUNIT_ID, COUNTDATE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9870301, 9870301, 1, DATE '2026-11-03', 1, TIMESTAMP '2026-11-03 08:00:00')");
        TestServer.update("insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, SOILCOUNT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                + "COUNTKEYPAD, COUNTABUSED, COUNTHEAVYSOIL, COUNTSHORTAGE, UNRELATEDLOAN, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9870301, 9870301, 9870301, 9870301, 9870301, 5, 1, 0, 0, 'N', 1, TIMESTAMP '2026-11-03 08:00:00')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    @Test
    public void enteredQuantitiesAreAddedToTheCountStoredMeanwhile() throws Exception {
        // the screen reads the count
        SoilCount soilCount = new SoilCount(9870301);
        // The screen's copy holds key pad 5, abused 1 and the earlier timestamps, which the SQL
        // updates below make stale.
        ArrayList<SoilCountLine> lines = TestServer.inTransaction(() -> {
            Main.getBean(PDSoilCount.class).load(soilCount);
            return Main.getBean(PDSoilCountLine.class).loadAll(soilCount.getID());
        });
        // another user adds 3 to the key pad count and 2 abused, and stores
        TestServer.update("update SOILCOUNTLINE set COUNTKEYPAD = 8, COUNTABUSED = 3, TIMESTAMP = TIMESTAMP '2026-11-03 09:00:00' where SOILCOUNTLINE_ID = 9870301");
        // The header timestamp moves too, not only the line's, so the count as a whole reads as
        // changed since it was loaded.
        TestServer.update("update SOILCOUNT set TIMESTAMP = TIMESTAMP '2026-11-03 09:00:00' where SOILCOUNT_ID = 9870301");
        // this screen enters 2 more counted and 1 more abused, then completes the count
        SoilCountLine line = lines.get(0);
        // The entered additions are kept separately (counted 2, abused 1), while the count fields
        // become the 7 and 2 the screen would store; the expected result needs the additions, not
        // these totals, applied to the reloaded 8 and 3.
        line.setCounted(2);
        line.setCountKeyPad(line.getCountKeyPad() + 2);
        line.setAbused(1);
        line.setCountAbused(line.getCountAbused() + 1);
        // 'U' flags the line as changed, so completion treats it as an update to store.
        line.setDbFlag('U');
        soilCount.setAllSoilLines(lines);
        TestServer.inTransaction(() -> {
            Main.getBean(BillingService.class).processCompleteSoilCount(soilCount, false, true, -1, null, 0);
            return null;
        });
        // both entries count: key pad 8 + 2, abused 3 + 1
        assertEquals(10, number("select COUNTKEYPAD from SOILCOUNTLINE where SOILCOUNTLINE_ID = 9870301"));
        assertEquals(4, number("select COUNTABUSED from SOILCOUNTLINE where SOILCOUNTLINE_ID = 9870301"));
        // 14 matches the sum of the expected key pad 10 and abused 4.
        assertEquals(14, number("select PROCESSEDSOILCOUNT from SOILCOUNTLINE where SOILCOUNTLINE_ID = 9870301"));
    }
}
