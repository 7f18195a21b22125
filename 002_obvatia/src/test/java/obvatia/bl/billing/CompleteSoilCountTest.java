package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceEndpointTest;
import obvatia.bl.webservice.WebServiceEndpointTest.Answer;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G8: completing a soil count (BillingService.processCompleteSoilCount, as the soil count screen
 * calls it, and the web function COMPLETESOILCOUNT for one line): the counted quantities become the
 * processed quantities of the lines and the soil count delivery variations (origin 1) are written
 * per sub type for the count date; ids 69000xx.
 */
public class CompleteSoilCountTest {

    private static final long DP = 6900001;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // a session of business unit 1 with its plant, as a logged-in client has
        Session session = AppServer.getInstance().createDummySession(null);
        BusinessUnit bu = new BusinessUnit(1L);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        BillingServiceTest.inTransaction().run(() -> {
            Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
            Plant plant = new Plant(1L);
            Main.getBean(IPDPlant.class).loadInfo(plant);
            bu.setPlant(plant);
            return null;
        });
        AppServer.endNestedSession();
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // All setup rows are written on one connection, which is closed before any test runs.
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (6900001, 6900001, 'G8 complete soil count')");
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (6900001, 6900001, 1, 'G8 dept')");
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, 6900001, 1, 'G8 point')", DP);
            update(con, "insert into COLOR (COLOR_ID, CODE) values (6900001, 'G8CW')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID) values (6900001, 'G8CSHIRT', 6900001)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID) values (6900002, 'G8CTOWEL', 6900001)");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (6900001, 'G8CF')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6900001, 'G8CM')");
            // The count date is built as '2026-12-0' plus (id - 6900000): 2026-12-01 for count
            // 6900001 and 2026-12-02 for count 6900002. The concatenation only works for
            // single-digit days.
            for (long id = 6900001; id <= 6900002; id++) {
                update(con, "insert into SOILCOUNT (SOILCOUNT_ID, DISTRIBUTIONPOINT_LINK_ID, PROCESSBUSINESSUNIT_ID, COUNTDATE, SYSTEMUSER_ID, TIMESTAMP) "
                        + "values (?, ?, 1, DATE '2026-12-0" + (id - 6900000) + "', 1, CURRENT_TIMESTAMP)", id, DP);
            }
            // count 1: shirts 5 + 2 abused, 1 heavy soil, 3 short of the last delivery; towels 4
            line(con, 6900001, 6900001, 6900001, 5, 2, 1, 3);
            line(con, 6900002, 6900001, 6900002, 4, 0, 0, 0);
            // count 2 (completed through the web function): shirts 6
            line(con, 6900003, 6900002, 6900001, 6, 0, 0, 0);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Size and finishing method are always 6900001 and the unrelated loan is 'N'; only the product
     * and the counted quantities vary per line.
     */
    private static void line(Connection con, long id, long soilCountId, long productId, int keyPad, int abused, int heavySoil, int shortage)
            throws Exception {
        update(con, "insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, SOILCOUNT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                + "COUNTKEYPAD, COUNTABUSED, COUNTHEAVYSOIL, COUNTSHORTAGE, UNRELATEDLOAN, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 6900001, 6900001, ?, ?, ?, ?, 'N', 1, CURRENT_TIMESTAMP)", id, soilCountId, productId, keyPad, abused, heavySoil, shortage);
    }

    /** Amount of the open soil count variation of the product and sub type at the test point on the count date. */
    private static long variation(Connection con, long productId, int subType, String date) throws Exception {
        // Sums only the unprocessed variations whose soil count date and delivery date both equal
        // the count date.
        return number(con, "select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and ORIGIN = 1 "
                + "and SOILCOUNTSUBTYPE = ? and SOILCOUNTDATE = DATE '" + date + "' and DELIVERYDATE = DATE '" + date + "' and PROCESSED = 'N'",
                DP, productId, subType);
    }

    /** The soil count screen: the count is read, the shirts' key pad count changed and the count completed. */
    private static void complete(int shirtsKeyPad) throws Exception {
        // Only the shirts line of count 6900001 gets a new key pad count. All lines of that count
        // are flagged 'U' and completed together, as the screen does.
        BillingService billingService = Main.getBean(BillingService.class);
        BillingServiceTest.inTransaction().run(() -> {
            SoilCount soilCount = new SoilCount(6900001);
            Main.getBean(PDSoilCount.class).load(soilCount);
            ArrayList<SoilCountLine> lines = Main.getBean(PDSoilCountLine.class).loadAll(soilCount.getID());
            for (SoilCountLine line : lines) {
                if (line.getID() == 6900001) {
                    line.setCountKeyPad(shirtsKeyPad);
                }
                line.setDbFlag('U');
            }
            soilCount.setAllSoilLines(lines);
            billingService.processCompleteSoilCount(soilCount, false, true, -1, null, 0);
            return null;
        });
    }

    /**
     * Soil count with abused, heavy soil and shortage: processed soil = key pad + abused, one
     * variation per sub type with an amount; completing it again after a recount sets the open
     * variation instead of adding a second one.
     */
    @Test
    public void completingACountWritesProcessedQuantitiesAndSoilCountVariations() throws Exception {
        // Key pad 7 plus 2 abused gives processed 9 for shirts. Heavy soil 1 and shortage 3 pass
        // through unchanged, and towels give 4 + 0 = 4.
        complete(7);
        try (Connection con = TestServer.connection()) {
            assertEquals(9, number(con, "select PROCESSEDSOILCOUNT from SOILCOUNTLINE where SOILCOUNTLINE_ID = 6900001"));
            assertEquals(1, number(con, "select PROCESSEDHEAVYSOIL from SOILCOUNTLINE where SOILCOUNTLINE_ID = 6900001"));
            assertEquals(4, number(con, "select PROCESSEDSOILCOUNT from SOILCOUNTLINE where SOILCOUNTLINE_ID = 6900002"));
            assertEquals(9, variation(con, 6900001, SettlementAndSoilCountProcessing.SUBTYPE_SOILCOUNT, "2026-12-01"));
            assertEquals(1, variation(con, 6900001, SettlementAndSoilCountProcessing.SUBTYPE_HEAVYSOIL, "2026-12-01"));
            assertEquals(3, variation(con, 6900001, SettlementAndSoilCountProcessing.SUBTYPE_SHORTAGE, "2026-12-01"));
            assertEquals(4, variation(con, 6900002, SettlementAndSoilCountProcessing.SUBTYPE_SOILCOUNT, "2026-12-01"));
            // no variation for the sub types counted 0 (clean return, rejected)
            assertEquals(4, number(con, "select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and SOILCOUNTDATE = DATE '2026-12-01'", DP));
        }
        // Recount: 3 + 2 abused = 5. The open variation becomes 5 instead of 9 + 5 = 14, and no
        // fifth row appears.
        complete(3);
        try (Connection con = TestServer.connection()) {
            assertEquals(5, number(con, "select PROCESSEDSOILCOUNT from SOILCOUNTLINE where SOILCOUNTLINE_ID = 6900001"));
            assertEquals(5, variation(con, 6900001, SettlementAndSoilCountProcessing.SUBTYPE_SOILCOUNT, "2026-12-01"));
            assertEquals(4, number(con, "select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and SOILCOUNTDATE = DATE '2026-12-01'", DP));
        }
    }

    /** COMPLETESOILCOUNT in update mode completes the one line it names. */
    @Test
    public void webFunctionCompletesTheNamedLine() throws Exception {
        Answer answer = WebServiceEndpointTest.post("COMPLETESOILCOUNT", "Update", "T-WS-6900003",
                "<CompleteSoilCountRequest><SoilCountLineID>6900003</SoilCountLineID></CompleteSoilCountRequest>");
        // The answer header is the failure message, so an error text shows up in the test report.
        assertFalse(answer.header, answer.header.contains("ERROR"));
        try (Connection con = TestServer.connection()) {
            // Key pad 6 and nothing abused give 6, written as the variation on that count's date,
            // 2026-12-02.
            assertEquals(6, number(con, "select PROCESSEDSOILCOUNT from SOILCOUNTLINE where SOILCOUNTLINE_ID = 6900003"));
            assertEquals(6, variation(con, 6900001, SettlementAndSoilCountProcessing.SUBTYPE_SOILCOUNT, "2026-12-02"));
        }
    }
}
