package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: a stock count schedule is checked before it is saved (a point may not be counted twice on
 * a day, unless the schedule is a replenishment of type 1), and the customer's next and most
 * recent count dates follow the count days of its schedules. Customer 8800101: schedule 8800101
 * counts point 8800101 (department 5) and schedule 8800103 (type 1) point 8800102 (department 6)
 * on Tuesdays.
 */
public class StockCountScheduleValidationTest {

    private static final long CUSTOMER = 8800101;

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (?, ?, 'Schedule check', 1)", CUSTOMER, CUSTOMER);
        for (int i = 1; i <= 2; i++) {
            // Departments are numbered 5 and 6 (4 + i); these numbers appear in the refusal
            // message.
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, ?, 'Ward')", 8800100 + i, CUSTOMER, 4 + i);
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, ?, 1, 'Cupboard')",
                    8800100 + i, 8800100 + i);
        }
        // Schedule 8800101 counts point 8800101 on Tuesday (2). Schedule 8800103 (type 1) counts
        // point 8800102 on Tuesday.
        schedule(8800101, 0, 8800101, 2);
        // A point of -1 leaves schedule 8800102 with no points and no days, so it can be edited
        // without clashing with itself.
        schedule(8800102, 0, -1, -1);
        schedule(8800103, 1, 8800102, 2);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The schedule code is built from the id. Only a point above 0 adds the one point and its
     * count day, both stored under the schedule's own id.
     */
    private static void schedule(long id, int type, long point, int day) throws Exception {
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, REPLENISHMENTTYPE) values (?, ?, ?, ?)", id, CUSTOMER,
                "SV" + id, type);
        if (point > 0) {
            TestServer.update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, ?, ?)",
                    id, id, point);
            TestServer.update("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID) values (?, ?, ?)", id, id, day);
        }
    }

    /** The points selected on the screen for the schedule (the second one marked for deletion when asked). */
    private static ArrayList<StockCountScheduleDist> selected(long scheduleID, boolean secondDeleted) {
        // Both points of the customer, each with its department number set, since the message
        // lists department numbers.
        ArrayList<StockCountScheduleDist> dists = new ArrayList<StockCountScheduleDist>();
        for (int i = 1; i <= 2; i++) {
            StockCountScheduleDist dist = new StockCountScheduleDist();
            dist.setStockCountSchedule(new StockCountSchedule(scheduleID));
            DistributionPoint point = new DistributionPoint(8800100 + i);
            Department department = new Department(8800100 + i);
            department.setNumber(4 + i);
            point.setDepartment(department);
            dist.setDistributionPoint(point);
            // Only the second point can carry 'D', and only when asked; every other point carries
            // 'I'.
            dist.setDbFlag(i == 2 && secondDeleted ? 'D' : 'I');
            dists.add(dist);
        }
        return dists;
    }

    /** The day as the screen holds it, with its short code in language 1. */
    private static Day day(int number, String code) {
        Day day = new Day(number);
        day.setDayNumber((byte) number);
        day.addCode(new DescriptionObject(' ', new Language(1), code));
        return day;
    }

    private static String validate(long scheduleID, boolean secondDeleted) throws Exception {
        StockCountSchedule edited = new StockCountSchedule(scheduleID);
        edited.setCustomer(new Customer(CUSTOMER));
        // Tuesday (2) and Wednesday (3) are chosen; only Tuesday holds counts of other schedules.
        ArrayList<Day> days = new ArrayList<Day>(Arrays.asList(day(2, "TU"), day(3, "WE")));
        return mgr.validateStockCountSchedule(days, selected(scheduleID, secondDeleted), edited, scheduleID, new Language(1), Locale.ENGLISH);
    }

    /**
     * The job: the points already counted on Tuesday by another schedule are refused with their
     * department numbers and the day; a point marked for deletion and a schedule of replenishment
     * type 1 are not refused; Wednesday is free.
     */
    @Test
    public void pointsCountedTwiceOnADayAreRefused() throws Exception {
        // Schedule 8800102 takes both points. Point 8800101 is counted on Tuesday by 8800101 and
        // point 8800102 by 8800103, so both departments are listed; the other schedule being type
        // 1 does not spare the point.
        String msg = validate(8800102, false);
        assertTrue(msg, msg.contains("5, 6"));
        assertTrue(msg, msg.contains("TU"));
        // The -1 limit keeps a trailing empty piece, so this counts the newline characters.
        // Exactly one newline means a single line for Tuesday and none for Wednesday.
        assertEquals(1, msg.split("\n", -1).length - 1);

        msg = validate(8800102, true);
        // With the second point marked deleted, only department 5 is left, followed by a space
        // instead of a comma.
        assertTrue(msg, msg.contains("5 "));
        assertTrue(msg, !msg.contains("6"));

        // Schedule 8800103 has replenishment type 1, so nothing is refused and the result is the
        // empty string.
        assertEquals("", validate(8800103, false));
    }

    /** The next count date is the first count day from today on, the most recent one the last up to today; per replenishment type. */
    @Test
    public void nextAndMostRecentCountDates() throws Exception {
        // Every date is taken relative to today, so the test holds on any weekday.
        Date today = ABSUtil.getTruncSysdate();
        // A customer of its own, so the schedules of 8800101 play no part.
        long customer = 8800111;
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Count dates')", customer, customer);
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, REPLENISHMENTTYPE) values (8800111, ?, 'CD0', 0), "
                + "(8800112, ?, 'CD1', 1)", customer, customer);
        // Type 0 counts on the weekday of today + 2, and type 1 on the weekday of today + 1.
        TestServer.update("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID) values (8800111, 8800111, ?), "
                + "(8800112, 8800112, ?)", ABSUtil.getABSDayOfWeek(ABSUtil.getDatePlusDays(today, 2)), ABSUtil.getABSDayOfWeek(ABSUtil.getDatePlusDays(today, 1)));

        assertEquals(String.valueOf(ABSUtil.getDatePlusDays(today, 2)), String.valueOf(ABSUtil.fromLongToDate(mgr.getNextCountDateForCustomer(customer, 0))));
        // Type -1 takes schedules of every type, so the earliest next date is today + 1.
        assertEquals(String.valueOf(ABSUtil.getDatePlusDays(today, 1)), String.valueOf(ABSUtil.fromLongToDate(mgr.getNextCountDateForCustomer(customer, -1))));
        // The last weekday of today + 2 up to today lies a week back: today + 2 - 7 = today - 5.
        // For type 1 it is today + 1 - 7 = today - 6. Over every type the later of the two wins,
        // which is today - 5.
        assertEquals(String.valueOf(ABSUtil.getDatePlusDays(today, -5)), String.valueOf(ABSUtil.fromLongToDate(mgr.getMostRecentCountDateForCustomer(customer, 0))));
        assertEquals(String.valueOf(ABSUtil.getDatePlusDays(today, -5)), String.valueOf(ABSUtil.fromLongToDate(mgr.getMostRecentCountDateForCustomer(customer, -1))));
        assertEquals(String.valueOf(ABSUtil.getDatePlusDays(today, -6)), String.valueOf(ABSUtil.fromLongToDate(mgr.getMostRecentCountDateForCustomer(customer, 1))));
    }
}
