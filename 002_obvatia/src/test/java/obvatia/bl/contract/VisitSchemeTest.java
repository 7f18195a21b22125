package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19/G20: the visit calendar of a standard delivery line for a year (per week the status of each
 * weekday: 0 no visit, 1 visit, 2 visit on a closed day, 3 closed) and the comparison of two
 * delivery schemes, through the contract manager. Ids 8700021...
 */
public class VisitSchemeTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8700021, 8700021, 'Visit customer')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (8700021, 8700021)");
        // every second week (the odd ones) on Monday and Thursday
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (8700021, 'V87A', 2, 1)");
        // Frequency 2 with offset 3 gives the same odd weeks as offset 1, so the two schemes
        // match.
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (8700022, 'V87B', 2, 3)");
        for (int day : new int[] { 1, 4 }) {
            TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (8700021, ?, 8700021, 'Y')", day);
        }
        // the department is closed on Monday of week 2 and on Monday and Tuesday of week 3 (2027, weeks of the server calendar)
        String closed = "insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, NONBUSINESSDAY, CUSTOMER_ID, DEPARTMENT_ID, CLOSESTATUS) values (?, ?, 8700021, 8700021, 1)";
        // Closed days are placed by the server calendar's week numbering, the same the visit map
        // uses.
        TestServer.update(closed, 8700021, ABSUtil.getDateFromYearWeekDayClear(2027, 2, Calendar.MONDAY));
        TestServer.update(closed, 8700022, ABSUtil.getDateFromYearWeekDayClear(2027, 3, Calendar.MONDAY));
        TestServer.update(closed, 8700023, ABSUtil.getDateFromYearWeekDayClear(2027, 3, Calendar.TUESDAY));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void visitsFollowSchemeWeeksActivePeriodAndClosedDays() throws Exception {
        // An in-memory scheme with the same rhythm as scheme 8700021: every second week from week
        // 1.
        CustomerDeliverySchemePerWeek scheme = new CustomerDeliverySchemePerWeek(8700021L);
        scheme.setFrequency(2);
        scheme.setOffsetWeek(1);
        StandardDeliveryLine sdl = new StandardDeliveryLine(8700021L);
        sdl.setDeliveryScheme(scheme);
        // Active from Thursday of week 1, so Monday of week 1 gets no visit.
        sdl.setDateActive(ABSUtil.getDateFromYearWeekDayClear(2027, 1, Calendar.THURSDAY));

        // Per week number seven statuses, Monday first.
        Map<Integer, List<Integer>> visits = mgr.calculateVisitScheme(8700021L, 8700021L, 2027, sdl, 1L);
        // the weeks of the year and (key 54) the first week of the next
        assertEquals(ABSUtil.getWeeksInYear(2027) + 1, visits.size());
        // Key 54 has seven days like every other week.
        assertEquals(visits.get(1).size(), visits.get(54).size());
        assertEquals(Arrays.asList(0, 0, 0, 1, 0, 0, 0), visits.get(1));
        // Week 2 is an even week without visits; its closed Monday shows as 3.
        assertEquals(Arrays.asList(3, 0, 0, 0, 0, 0, 0), visits.get(2));
        // Week 3: Monday a visit on a closed day (2), Tuesday closed without a visit (3), Thursday
        // a visit.
        assertEquals(Arrays.asList(2, 3, 0, 1, 0, 0, 0), visits.get(3));
        assertEquals(Arrays.asList(1, 0, 0, 1, 0, 0, 0), visits.get(5));
        // Even week 6: no visits.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0), visits.get(6));
    }

    @Test
    public void schemesMatchOnFrequencyAndWeekRhythm() throws Exception {
        // loaded from the database when only the ids are known
        assertTrue(mgr.matchDeliveryScheme(new DeliveryScheme(8700021L), new DeliveryScheme(8700022L)));
        DeliveryScheme evenWeeks = new DeliveryScheme();
        evenWeeks.setFrequency(2);
        evenWeeks.setOffsetWeek(2);
        // Even weeks against odd weeks: no match.
        assertFalse(mgr.matchDeliveryScheme(new DeliveryScheme(8700021L), evenWeeks));
        DeliveryScheme weekly = new DeliveryScheme();
        weekly.setFrequency(1);
        // A weekly scheme does not match one of every second week.
        assertFalse(mgr.matchDeliveryScheme(weekly, new DeliveryScheme(8700022L)));
    }
}
