package obvatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/**
 * The amount and week/period rules of ABSUtil that the plant processes compute with. The week rules
 * are checked with ISO weeks (Monday first, a week of the new year needs 4 days), which the server
 * takes from its locale.
 */
public class ABSUtilTest {

    /** Rounding of amounts and quantities. */
    @Test
    public void roundingRules() {
        // half up, away from zero, on the decimal value (2.345 is stored below 2.345 as a double)
        assertEquals(2.35, ABSUtil.round(2.345, 2), 0.0);
        // 1.005 is stored just below 1.005 as a double, yet rounds to 1.01.
        assertEquals(1.01, ABSUtil.round(1.005, 2), 0.0);
        // Away from zero: -2.5 gives -3, where Math.round would give -2.
        assertEquals(-3.0, ABSUtil.round(-2.5, 0), 0.0);
        assertEquals(2.34, ABSUtil.round(2.344, 2), 0.0);
        // round up to a whole quantity; a rounding error just above a whole number stays on it
        assertEquals(3L, ABSUtil.roundUp(2.1));
        // A tiny excess above a whole number is treated as a rounding error, not a further unit.
        assertEquals(2L, ABSUtil.roundUp(2.0000000001));
        // 0.7 * 3 / 1.05 is exactly 2 in decimal but may land slightly off as a double. It must
        // still give 2.
        assertEquals(2L, ABSUtil.roundUp(0.7 * 3 / 1.05));
        // A negative quantity gives 0.
        assertEquals(0L, ABSUtil.roundUpAutoReplQty(-1.5));
        // 12 is the smallest multiple of 6 not below 8. A value that is already a multiple stays
        // itself.
        assertEquals(12L, ABSUtil.getMultipleOfBiggerThan(6, 8));
        assertEquals(12L, ABSUtil.getMultipleOfBiggerThan(6, 12));
    }

    /** Week numbers, week years, week ends and day/week/month counts across a year end. */
    @Test
    public void weekAndPeriodRules() {
        Locale saved = Locale.getDefault();
        // The German locale gives ISO weeks (Monday first, 4 days minimum). The default is
        // restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            Date thu = Date.valueOf("2020-12-31");
            Date sun = Date.valueOf("2021-01-03");
            Date mon = Date.valueOf("2021-01-04");
            // 2020 has 53 ISO weeks; the first days of January 2021 still belong to its week 53
            assertEquals(53, ABSUtil.getWeekNumber(thu));
            assertEquals(53, ABSUtil.getWeekNumber(sun));
            assertEquals(2020, ABSUtil.getYearNumberOfWeek(sun));
            assertEquals(1, ABSUtil.getWeekNumber(mon));
            assertEquals(2021, ABSUtil.getYearNumberOfWeek(mon));
            assertEquals(53, ABSUtil.getWeeksInYear(2020));
            assertEquals(52, ABSUtil.getWeeksInYear(2021));
            assertTrue(ABSUtil.areWeeksConsecutive(2020, 53, 2021, 1));
            // Week 52 and week 1 of the same year are not consecutive.
            assertFalse(ABSUtil.areWeeksConsecutive(2021, 52, 2021, 1));
            // Weeks 52, 53, 1 and 2 make 4, both ends included.
            assertEquals(4, ABSUtil.getNoWeeksInBetween(2020, 52, 2021, 2));

            // ABS days: Monday 1 ... Sunday 7
            assertEquals(7, ABSUtil.fromJavaToABSDayOfWeek(Calendar.SUNDAY));
            assertEquals(1, ABSUtil.fromJavaToABSDayOfWeek(Calendar.MONDAY));
            assertEquals(Calendar.SUNDAY, ABSUtil.fromABSToJavaDayOfWeek(7));
            assertEquals(4, ABSUtil.getABSDayOfWeek(thu));

            // week end of a date and the last week end on or before it
            assertEquals(sun, ABSUtil.getDateLastDayOfWeek(thu));
            // A Sunday is its own previous week end.
            assertEquals(sun, ABSUtil.getPrevEndOfWeekBeforeDate(sun));
            assertEquals(sun, ABSUtil.getPrevEndOfWeekBeforeDate(Date.valueOf("2021-01-06")));
            // From the Thursday, the previous week end is the Sunday four days earlier.
            assertEquals(Date.valueOf("2020-12-27"), ABSUtil.getPrevEndOfWeekBeforeDate(thu));
            // Two Sundays fall between the Thursday and the Monday eleven days later.
            assertEquals(2, ABSUtil.getNoWeeksEndsInBetween(thu, Date.valueOf("2021-01-11")));

            // calendar days regardless of the time of day and of daylight saving
            assertEquals(2, ABSUtil.getDaysBetween(Date.valueOf("2021-03-27"), Date.valueOf("2021-03-29")));
            // A leap year counts 366 days.
            assertEquals(366, ABSUtil.getNoDaysInBetween(Date.valueOf("2020-01-01"), Date.valueOf("2021-01-01")));
            assertEquals(Date.valueOf("2021-03-01"), ABSUtil.getDatePlusDays(Date.valueOf("2021-02-28"), 1));
            // Adding a month to the 31st clamps to the last day of February.
            assertEquals(Date.valueOf("2021-02-28"), ABSUtil.getDatePlusMonths(Date.valueOf("2021-01-31"), 1));
            // From mid-December to the next December counts both end months: 13.
            assertEquals(13, ABSUtil.getMonthInBetween(Date.valueOf("2020-12-15"), Date.valueOf("2021-12-01")));
            // One hour later on the same day compares equal, since the time of day is ignored.
            assertTrue(ABSUtil.compareSQLDates(new java.util.Date(thu.getTime() + 3600000L), thu) == 0);
            assertTrue(ABSUtil.compareSQLDates(thu, sun) < 0);
        } finally {
            Locale.setDefault(saved);
        }
    }
}
