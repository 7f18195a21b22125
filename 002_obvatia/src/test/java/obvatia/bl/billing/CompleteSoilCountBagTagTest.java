/*
 * Seeds a customer with one distribution point, a product, a route control whose stop carries a
 * bag tag, and a soil count of that bag tag with one line, all under id 9740901. It then completes
 * the count through BillingService and checks the stored results. The class setup loads business
 * unit 1 and its plant under the server session, which is nested only for that load. It then
 * leaves a dummy session holding that unit open until the after-class hook ends it. The test
 * reloads the count and its lines from the database before the call, so the service gets the rows
 * as seeded.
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
 * G8: completing the soil count of a bag tag (BillingService.processCompleteSoilCountBagTag, as the
 * bag tag soil count screen calls it): the counted quantities are processed, the bag tag is sorted
 * and the soil count of the route control of its stop is done (status 2). Customer 9740901, point
 * 9740901, bag tag 9740901 of stop 9740901 on route control 9740901, soil count 9740901.
 */
public class CompleteSoilCountBagTagTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The dummy session is created first but only gets its business unit once the load under
        // the server session has finished.
        Session session = AppServer.getInstance().createDummySession(null);
        BusinessUnit bu = new BusinessUnit(1L);
        // The server session is nested just for this load and ended right after it, so the dummy
        // session started next is the current one for the whole class.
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
        // This nested session stays open across all tests; endSession ends it, so the start and
        // end calls must stay paired.
        AppServer.startNestedSession(session);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9740901, 9740901, 'G8 bag tag count')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9740901, 9740901, 1, 'Ward')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (9740901, 9740901, 1, "
                + "'Cupboard')");
        TestServer.update("insert into COLOR (COLOR_ID, CODE) values (9740901, 'BILBT')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID) values (9740901, 'BILBT', 9740901)");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9740901, 'BILBT')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9740901, 'BILBT')");
        // The route control and bag tag both start at status 1, so the expected 2 in the test can
        // only come from the completion.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, SOILCOUNTSTATUS) values (9740901, 1)");
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID) values (9740901, 9740901, 9740901)");
        TestServer.update("insert into BAGTAG (BAGTAG_ID, STOP_ID, STATUS) values (9740901, 9740901, 1)");
        TestServer.update("insert into SOILCOUNT (SOILCOUNT_ID, DISTRIBUTIONPOINT_LINK_ID, PROCESSBUSINESSUNIT_ID, COUNTDATE, BAGTAG_ID, SYSTEMUSER_ID, "
                + "TIMESTAMP) values (9740901, 9740901, 1, DATE '2031-03-03', 9740901, 1, CURRENT_TIMESTAMP)");
        // The line counts key pad 6, abused 1, heavy soil 0 and shortage 0, which gives the
        // expected processed soil count of 6 + 1 = 7.
        TestServer.update("insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, SOILCOUNT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                + "COUNTKEYPAD, COUNTABUSED, COUNTHEAVYSOIL, COUNTSHORTAGE, UNRELATEDLOAN, SYSTEMUSER_ID, TIMESTAMP) values (9740901, 9740901, 9740901, "
                + "9740901, 9740901, 6, 1, 0, 0, 'N', 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    @Test
    public void bagTagCountIsProcessedAndItsRouteControlCounted() throws Exception {
        TestServer.inTransaction(() -> {
            SoilCount soilCount = new SoilCount(9740901);
            Main.getBean(PDSoilCount.class).load(soilCount);
            ArrayList<SoilCountLine> lines = Main.getBean(PDSoilCountLine.class).loadAll(soilCount.getID());
            for (SoilCountLine line : lines) {
                // Every loaded line is flagged 'U' before the list is set back on the count, as
                // the bag tag screen hands it over.
                line.setDbFlag('U');
            }
            soilCount.setAllSoilLines(lines);
            Main.getBean(BillingService.class).processCompleteSoilCountBagTag(soilCount, 9740901);
            return null;
        });
        // Key pad 6 plus abused 1 gives 7.
        assertEquals(7, number("select PROCESSEDSOILCOUNT from SOILCOUNTLINE where SOILCOUNTLINE_ID = 9740901"));
        assertEquals(2, number("select STATUS from BAGTAG where BAGTAG_ID = 9740901"));
        assertEquals(2, number("select SOILCOUNTSTATUS from ROUTECONTROL where ROUTECONTROL_ID = 9740901"));
        // The soil count sub type variations of origin 1 at the point must add up to the same 7,
        // while the zero heavy soil and shortage counts add nothing here.
        assertEquals(7, number("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 9740901 and ORIGIN = 1 and SOILCOUNTSUBTYPE = "
                + SettlementAndSoilCountProcessing.SUBTYPE_SOILCOUNT));
    }
}
