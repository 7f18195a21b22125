/*
 * Checks whether a given week counts as inside the active season of a customer's product line for
 * charged washings. Setup makes one active season type with two seasons, HIGH with weeks 24 to 26
 * and LATE with week 35, and two product list lines of customer 9950541 with that type, one
 * open-ended from 2026 and one ending 2025-12-31. The tests call
 * isProductInActiveSeasonChargedWashings with a date, the customer, product, size, finishing
 * method and week, first varying the week, then the date, to show that only the line active on the
 * date is looked at.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 seasonal product lines: a week is in the active season of a customer's product when it is
 * one of the weeks of a season of the line's season type; only the line active on the date counts.
 * Ids 9950500...
 */
public class SeasonWashingWeekTest {

    private static IContractMgr mgr;

    /**
     * Milliseconds of 2026-06-15 as java.sql.Date.valueOf reads it in the JVM's default time zone;
     * this date falls inside the first line's range and after the second line ends.
     */
    private static final long DATE = Date.valueOf("2026-06-15").getTime();

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into SEASONTYPE (SEASONTYPE_ID, CODE, DESCRIPTION, ACTIVE) values (9950501, 'SUMMER95', 'Summer', 'Y')");
        TestServer.update("insert into SEASON (SEASON_ID, SEASONTYPE_ID, CODE) values (9950511, 9950501, 'HIGH')");
        TestServer.update("insert into SEASON (SEASON_ID, SEASONTYPE_ID, CODE) values (9950512, 9950501, 'LATE')");
        // HIGH gets weeks 24, 25 and 26 through a bound parameter, one insert per week.
        for (int week : new int[] {24, 25, 26}) {
            TestServer.update("insert into SEASONWEEK (SEASON_ID, WEEKNUMBER) values (9950511, ?)", week);
        }
        TestServer.update("insert into SEASONWEEK (SEASON_ID, WEEKNUMBER) values (9950512, 35)");
        // product 9950531 seasonal from 2026; product 9950532 was seasonal only until 2025
        line(9950521, 9950531, Date.valueOf("2026-01-01"), null);
        line(9950522, 9950532, Date.valueOf("2024-01-01"), Date.valueOf("2025-12-31"));
    }

    /**
     * Both lines share customer 9950541, size 9950551, finishing method 9950561 and season type
     * 9950501, so only the product and the dates tell them apart; a null inactive date is stored
     * as null.
     */
    private static void line(long id, long productId, Date active, Date inactive) throws Exception {
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE, SEASONTYPE_ID) values (?, 9950541, ?, 9950551, 9950561, ?, ?, 9950501)", id, productId, active, inactive);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void weeksOfAnySeasonOfTheTypeAreActive() throws Exception {
        assertTrue(mgr.isProductInActiveSeasonChargedWashings(DATE, 9950541L, 9950531L, 9950551L, 9950561L, 25));
        // Week 35 belongs to LATE, not HIGH, so any season of the type is enough.
        assertTrue(mgr.isProductInActiveSeasonChargedWashings(DATE, 9950541L, 9950531L, 9950551L, 9950561L, 35));
        // Week 30 is in neither season.
        assertFalse(mgr.isProductInActiveSeasonChargedWashings(DATE, 9950541L, 9950531L, 9950551L, 9950561L, 30));
    }

    @Test
    public void lineEndedBeforeTheDateHasNoSeason() throws Exception {
        // Product 9950532's only line ended 2025-12-31, before DATE, so week 25 does not count.
        assertFalse(mgr.isProductInActiveSeasonChargedWashings(DATE, 9950541L, 9950532L, 9950551L, 9950561L, 25));
        // The same week on 2025-06-15 falls inside that line's dates and counts.
        assertTrue(mgr.isProductInActiveSeasonChargedWashings(Date.valueOf("2025-06-15").getTime(), 9950541L, 9950532L, 9950551L, 9950561L, 25));
    }
}
