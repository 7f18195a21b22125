package obvatia.util;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.scan.UniqueItemFlag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Static helpers used all over the server: date and week arithmetic, the conversion between
 * dates and the long form that crosses the service interfaces, fixed-width padding for export
 * files, amount rounding, SQL IN-list building and a few file and process helpers.
 * <p>
 * Day numbers: "Java" days are the {@link Calendar} constants (Sunday = 1 ... Saturday = 7),
 * "ABS" days run from Monday = 1 to Sunday = 7. Weeks and week years follow the default
 * {@link Calendar} of the server locale. All dates returned are {@link java.sql.Date} values
 * cleared to midnight, unless the method says otherwise.
 */
public final class ABSUtil {

    private static final Logger logger = Logger.getLogger(ABSUtil.class);

    /**
     * Server version hash mapped to the repository revision of the database scripts. DBTool and
     * UpdateDBTool look the running server hash up here to find versioned script names.
     */
    public static final Map<String, Long> hashToRevision = Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * When set, scheduled processes are distributed over the application server cluster by the
     * load balancer instead of being started by every server. Switched on with the system
     * property {@code newSchedulingMechanism=true}.
     */
    public static boolean newSchedulingMechanism = Boolean.getBoolean("newSchedulingMechanism");

    /** Long form of a missing date, see {@link #fromDateToLong(java.util.Date)}. */
    public static final long NULL_DATE_LONG = -1L;

    /**
     * Absolute tolerance shared by compareDoubles and roundUp.
     */
    private static final double DOUBLE_TOLERANCE = 0.0000001;
    /**
     * Also the upper bound of the chunk size given to the NOT IN split.
     */
    private static final int SQL_IN_LIST_MAX = 1000;
    private static final long GC_MIN_INTERVAL_MILLIS = 30000L;

    /**
     * volatile so tryToRunGc reads the time written by another thread without locking.
     */
    private static volatile long lastGcTime = 0L;
    /**
     * Read and written only inside the synchronized getUniqueMaskForLogFile.
     */
    private static long lastLogMask = 0L;

    private ABSUtil() {
    }

    /* ============================================================================================
     * Small value holders
     * ============================================================================================ */

    /**
     * Mutable boolean holder, used where a helper method has to report a flag back to its caller.
     */
    public static class MyBoolean {
        private boolean value;

        public MyBoolean() {
            this(false);
        }

        public MyBoolean(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * Orders unique item flags by the position of their code in a configured list of flags (for
     * example the flags shown on a scan dialog). Flags whose code is not in the list come last, in
     * their original order.
     */
    public static class MyFlagComparator implements Comparator<UniqueItemFlag> {
        private final List<String> orderedCodes = new ArrayList<String>();

        public MyFlagComparator(List<?> orderedFlags) {
            if (orderedFlags != null) {
                for (Object o : orderedFlags) {
                    // Flags and plain codes both become code texts, so the list can hold either; a
                    // null entry becomes "null".
                    orderedCodes.add(o instanceof UniqueItemFlag ? String.valueOf(((UniqueItemFlag) o).getCode()) : String.valueOf(o));
                }
            }
        }

        public int compare(UniqueItemFlag f1, UniqueItemFlag f2) {
            return Integer.compare(position(f1), position(f2));
        }

        private int position(UniqueItemFlag f) {
            if (f == null) {
                return Integer.MAX_VALUE;
            }
            // indexOf takes the first position when a code is listed twice.
            int idx = orderedCodes.indexOf(String.valueOf(f.getCode()));
            // Unknown codes get MAX_VALUE - 1 and null flags MAX_VALUE, so nulls follow unknown
            // flags. Unknown flags all tie and keep their order only under a stable sort such as
            // Collections.sort.
            return idx < 0 ? Integer.MAX_VALUE - 1 : idx;
        }
    }

    /* ============================================================================================
     * Calendar basics
     * ============================================================================================ */

    private static Calendar calendar(java.util.Date date) {
        // Calendar.getInstance uses the server's default time zone and locale, so all day, week
        // and midnight results depend on them. A null date throws NullPointerException.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static Calendar clearedCalendar(java.util.Date date) {
        Calendar cal = calendar(date);
        clearTime(cal);
        return cal;
    }

    private static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static Date toDate(Calendar cal) {
        return new Date(cal.getTimeInMillis());
    }

    /** Returns the date as a java.sql.Date without changing its time value. */
    private static Date toSqlDate(java.util.Date date) {
        if (date == null) {
            return null;
        }
        // A java.sql.Date argument is returned as the same object, not a copy; a Timestamp is
        // converted and keeps its time part.
        return (date instanceof Date) ? (Date) date : new Date(date.getTime());
    }

    private static long dateKey(java.util.Date date) {
        Calendar cal = calendar(date);
        // yyyyMMdd as a number, so numeric order is date order: day 5 of month 3 ends in 0305 and
        // comes before day 1 of month 4 ending in 0401. Dividing by 100 leaves yyyyMM.
        return cal.get(Calendar.YEAR) * 10000L + (cal.get(Calendar.MONTH) + 1) * 100L + cal.get(Calendar.DAY_OF_MONTH);
    }

    private static java.time.LocalDate localDate(java.util.Date date) {
        Calendar cal = calendar(date);
        // Built from the Calendar fields so java.time sees the same local day as the Calendar in
        // the server time zone.
        return java.time.LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /** Signed number of calendar days from one date to another (daylight saving does not matter). */
    private static int daysBetweenSigned(java.util.Date from, java.util.Date to) {
        // Counts calendar days, so a 23- or 25-hour day at a daylight saving change still counts
        // as one.
        return (int) java.time.temporal.ChronoUnit.DAYS.between(localDate(from), localDate(to));
    }

    /* ============================================================================================
     * Special dates
     * ============================================================================================ */

    /** The date standing for "open ended" (no end date): 31 December 2099. */
    public static Date getABSMaxDate() {
        // A new object on every call, so a caller changing the returned date does not change it
        // for others.
        return Date.valueOf("2099-12-31");
    }

    /** The lowest date the application uses: 1 January 1900. */
    public static Date getABSMinDate() {
        return Date.valueOf("1900-01-01");
    }

    /** The date stored when a date value is required but unknown; equal to the minimum date. */
    public static Date getABSNullDate() {
        // A stored unknown date cannot be told apart from the minimum date.
        return getABSMinDate();
    }

    /** The maximum date as a timestamp (31 December 2099, midnight). */
    public static Timestamp getABSMaxTimestamp() {
        return new Timestamp(getABSMaxDate().getTime());
    }

    /** Today, cleared to midnight. */
    public static Date getTruncSysdate() {
        return getDateClear(new java.util.Date());
    }

    /** The date with its time part cleared to midnight. */
    public static Date getDateClear(java.util.Date date) {
        // Null gives null here, while most date methods of this class throw on null.
        if (date == null) {
            return null;
        }
        return toDate(clearedCalendar(date));
    }

    /* ============================================================================================
     * Comparisons
     * ============================================================================================ */

    /**
     * Compares the calendar dates (year, month, day) of two dates, ignoring the time. Returns a
     * negative number, 0 or a positive number. A null date is earlier than any date.
     */
    public static int compareSQLDates(java.util.Date d1, java.util.Date d2) {
        if (d1 == null || d2 == null) {
            // Null rule of the compare methods: both null give 0, only the first null gives -1,
            // only the second null gives 1.
            return (d1 == null ? 0 : 1) - (d2 == null ? 0 : 1);
        }
        return Long.compare(dateKey(d1), dateKey(d2));
    }

    /** Compares only the year and month of two dates. */
    public static int compareSQLDateMonths(java.util.Date d1, java.util.Date d2) {
        if (d1 == null || d2 == null) {
            return (d1 == null ? 0 : 1) - (d2 == null ? 0 : 1);
        }
        // dateKey / 100 leaves year and month, so the day is ignored.
        return Long.compare(dateKey(d1) / 100, dateKey(d2) / 100);
    }

    /** Compares the time of day (hours, minutes, seconds) of two times. */
    public static int compareTimes(Time t1, Time t2) {
        if (t1 == null || t2 == null) {
            return (t1 == null ? 0 : 1) - (t2 == null ? 0 : 1);
        }
        Calendar c1 = calendar(t1);
        Calendar c2 = calendar(t2);
        // Seconds since midnight, with milliseconds and date ignored: 13:05:20 gives 46800 + 300 +
        // 20 = 47120.
        int s1 = c1.get(Calendar.HOUR_OF_DAY) * 3600 + c1.get(Calendar.MINUTE) * 60 + c1.get(Calendar.SECOND);
        int s2 = c2.get(Calendar.HOUR_OF_DAY) * 3600 + c2.get(Calendar.MINUTE) * 60 + c2.get(Calendar.SECOND);
        return Integer.compare(s1, s2);
    }

    /**
     * Compares two moments, date and time of day: with compareFractions exactly, otherwise to the
     * second. The callers compare deadlines, scheduled date-times and scan times with it, so the
     * time of day always counts.
     */
    public static int compareTimestamps(Timestamp t1, Timestamp t2, boolean compareFractions) {
        if (t1 == null || t2 == null) {
            return (t1 == null ? 0 : 1) - (t2 == null ? 0 : 1);
        }
        // floorDiv keeps times before 1970 in the right second: -500 ms falls in second -1, where
        // plain division would put it in second 0 together with +500 ms. compareTo also compares
        // the nanoseconds.
        return compareFractions ? t1.compareTo(t2) : Long.compare(Math.floorDiv(t1.getTime(), 1000L), Math.floorDiv(t2.getTime(), 1000L));
    }

    /** Compares two year/week pairs. */
    public static int compareYearWeeks(int year1, int week1, int year2, int week2) {
        if (year1 != year2) {
            return Integer.compare(year1, year2);
        }
        return Integer.compare(week1, week2);
    }

    /** Compares two amounts with a small tolerance, so sums of doubles can be equal. */
    public static int compareDoubles(double d1, double d2) {
        // The tolerance is absolute, not relative to the size of the values: 0.1 + 0.2 and 0.3
        // compare equal.
        if (Math.abs(d1 - d2) < DOUBLE_TOLERANCE) {
            return 0;
        }
        return d1 < d2 ? -1 : 1;
    }

    /** Null safe string comparison; null sorts first. */
    public static int compareStrings(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return (s1 == null ? 0 : 1) - (s2 == null ? 0 : 1);
        }
        // Compares UTF-16 code units: case-sensitive and not by the collation of any locale.
        return s1.compareTo(s2);
    }

    /** The later of two dates. */
    public static Date getMaxDate(java.util.Date d1, java.util.Date d2) {
        // Compares the full time, not only the day; equal times return d1. Neither date may be
        // null, and the time part is kept.
        return toSqlDate(d1.getTime() >= d2.getTime() ? d1 : d2);
    }

    /** The earlier of two dates. */
    public static Date getMinDate(java.util.Date d1, java.util.Date d2) {
        return toSqlDate(d1.getTime() <= d2.getTime() ? d1 : d2);
    }

    /** The later of two dates; a null date is ignored (null when both are null). */
    public static Date getMaxDateAcceptNull(java.util.Date d1, java.util.Date d2) {
        if (d1 == null || d2 == null) {
            return toSqlDate(d1 == null ? d2 : d1);
        }
        return getMaxDate(d1, d2);
    }

    /** The earlier of two dates; a null date is ignored (null when both are null). */
    public static Date getMinDateAcceptNull(java.util.Date d1, java.util.Date d2) {
        if (d1 == null || d2 == null) {
            return toSqlDate(d1 == null ? d2 : d1);
        }
        return getMinDate(d1, d2);
    }

    /** The later of two timestamps; a null timestamp is ignored. */
    public static Timestamp getMaxTimestampAcceptNull(Timestamp t1, Timestamp t2) {
        if (t1 == null || t2 == null) {
            return t1 == null ? t2 : t1;
        }
        // Ties, nanoseconds included, return t1; the argument object itself is returned.
        return t1.compareTo(t2) >= 0 ? t1 : t2;
    }

    /** True when the list holds a date on the same calendar day as the given date. */
    public static boolean containsDate(List<?> dates, java.util.Date date) {
        if (dates == null || date == null) {
            return false;
        }
        for (Object o : dates) {
            // Elements that are not dates are skipped; the time of day does not count.
            if (o instanceof java.util.Date && compareSQLDates((java.util.Date) o, date) == 0) {
                return true;
            }
        }
        return false;
    }

    /* ============================================================================================
     * Date arithmetic
     * ============================================================================================ */

    /** The date moved by the given number of days (time cleared). */
    public static Date getDatePlusDays(java.util.Date date, int days) {
        // no date gives no date (the price update passes its undo date, null when it does not undo)
        if (date == null) {
            return null;
        }
        Calendar cal = clearedCalendar(date);
        // Calendar.add rolls over month and year ends; the time was cleared first, so the result
        // is midnight.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return toDate(cal);
    }

    /** The date moved by the given number of weeks (time cleared). */
    public static Date getDatePlusWeeks(java.util.Date date, int weeks) {
        // A null date passes through as null, as in getDatePlusDays.
        return getDatePlusDays(date, weeks * 7);
    }

    /** The date moved by the given number of months; the day is capped at the month end. */
    public static Date getDatePlusMonths(java.util.Date date, int months) {
        // Unlike getDatePlusDays a null date throws here. Calendar.add caps the day: the 31st plus
        // one month in a 30-day month gives the 30th.
        Calendar cal = clearedCalendar(date);
        cal.add(Calendar.MONTH, months);
        return toDate(cal);
    }

    /** The date moved by the given number of years. */
    public static Date getDatePlusYears(java.util.Date date, int years) {
        Calendar cal = clearedCalendar(date);
        // Day 29 of February plus one year gives day 28 of February.
        cal.add(Calendar.YEAR, years);
        return toDate(cal);
    }

    /** The timestamp moved by the given number of milliseconds. */
    public static Timestamp getDateTimePlusMillis(Timestamp timestamp, int millis) {
        // Nanoseconds below the millisecond are lost; an int of milliseconds spans about 24.8 days
        // either way.
        return new Timestamp(timestamp.getTime() + millis);
    }

    /** Number of calendar days between two dates, always positive or 0. */
    public static int getNoDaysInBetween(java.util.Date d1, java.util.Date d2) {
        // The order of the dates does not matter; the same day gives 0.
        return Math.abs(daysBetweenSigned(d1, d2));
    }

    /** Number of calendar days between two dates, always positive or 0. */
    public static int getDaysBetween(java.util.Date d1, java.util.Date d2) {
        return getNoDaysInBetween(d1, d2);
    }

    /** Number of whole hours between two moments, always positive or 0. */
    public static int getNoHoursInBetween(java.util.Date d1, java.util.Date d2) {
        // Uses elapsed milliseconds, so across a daylight saving change a calendar day counts 23
        // or 25 hours; partial hours are dropped.
        return (int) (Math.abs(d2.getTime() - d1.getTime()) / 3600000L);
    }

    /** Number of whole weeks covered by the days from d1 to d2, both included. */
    public static int getNoWeeksInBetween(java.util.Date d1, java.util.Date d2) {
        // Both ends included: dates 6 days apart span 7 days, one week; 12 days apart span 13
        // days, still one.
        return (getNoDaysInBetween(d1, d2) + 1) / 7;
    }

    /**
     * Number of weeks from the first year/week to the second, both included (the same week gives
     * 1). The order of the two weeks does not matter.
     */
    public static int getNoWeeksInBetween(int year1, int week1, int year2, int week2) {
        Date d1 = getDateFromYearWeekDayClear(year1, week1, Calendar.getInstance().getFirstDayOfWeek());
        Date d2 = getDateFromYearWeekDayClear(year2, week2, Calendar.getInstance().getFirstDayOfWeek());
        // Both dates fall on the first day of their week, so their distance is a multiple of 7:
        // week 52 to week 2 of the next year, in a 52-week year, is 14 days and gives 3.
        return getNoDaysInBetween(d1, d2) / 7 + 1;
    }

    /**
     * Number of week ends (last days of a week) from d1 up to, not including, d2. This is the
     * number of week boundaries crossed going from d1 to d2.
     */
    public static int getNoWeeksEndsInBetween(java.util.Date d1, java.util.Date d2) {
        java.util.Date from = d1.getTime() <= d2.getTime() ? d1 : d2;
        java.util.Date to = d1.getTime() <= d2.getTime() ? d2 : d1;
        int count = 0;
        Date weekEnd = getDateLastDayOfWeek(from);
        // A week end on the to date is not counted. With Sunday ending the week, Monday to the
        // next Monday counts one; the loop runs once per week of the span.
        while (compareSQLDates(weekEnd, to) < 0) {
            count++;
            weekEnd = getDatePlusWeeks(weekEnd, 1);
        }
        return count;
    }

    /** Number of months from the month of d1 to the month of d2, both included. */
    public static int getMonthInBetween(java.util.Date d1, java.util.Date d2) {
        Calendar c1 = calendar(d1);
        Calendar c2 = calendar(d2);
        int m1 = c1.get(Calendar.YEAR) * 12 + c1.get(Calendar.MONTH);
        int m2 = c2.get(Calendar.YEAR) * 12 + c2.get(Calendar.MONTH);
        // year * 12 + month numbers the months in a row; the same month gives 1, January to March
        // gives 3, in either order.
        return Math.abs(m2 - m1) + 1;
    }

    /** Every date from start to end, both included. */
    public static ArrayList<Date> calculateAllDatesInPeriod(java.util.Date start, java.util.Date end) {
        ArrayList<Date> dates = new ArrayList<Date>();
        if (start == null || end == null) {
            return dates;
        }
        // Start is cleared and end is compared by day, so neither time matters; an end before
        // start gives an empty list.
        Date d = getDateClear(start);
        while (compareSQLDates(d, end) <= 0) {
            dates.add(d);
            d = getDatePlusDays(d, 1);
        }
        return dates;
    }

    /** Every last day of a week (see {@link #getDateLastDayOfWeek}) from start to end, both included. */
    public static ArrayList<Date> calculateAllEndOfWeekDates(java.util.Date start, java.util.Date end) {
        ArrayList<Date> dates = new ArrayList<Date>();
        if (start == null || end == null) {
            return dates;
        }
        Date d = getDateLastDayOfWeek(start);
        while (compareSQLDates(d, end) <= 0) {
            dates.add(d);
            d = getDatePlusWeeks(d, 1);
        }
        return dates;
    }

    /** Every date from start to end, both included, that falls on the given Java day of week. */
    public static ArrayList<Date> getWeekDayOccurrencesInInterval(java.util.Date start, java.util.Date end, int javaDayOfWeek) {
        ArrayList<Date> dates = new ArrayList<Date>();
        if (start == null || end == null) {
            return dates;
        }
        Calendar cal = clearedCalendar(start);
        // Days forward to the wanted day, 0 to 6: from a Wednesday (4) to Monday (2) is (2 - 4 +
        // 7) % 7 = 5.
        int diff = (javaDayOfWeek - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        Date d = getDatePlusDays(start, diff);
        while (compareSQLDates(d, end) <= 0) {
            dates.add(d);
            d = getDatePlusWeeks(d, 1);
        }
        return dates;
    }

    /** The latest date on or before the given date that falls on the given Java day of week. */
    public static Date getPrevDayBeforeDate(java.util.Date date, int javaDayOfWeek) {
        Calendar cal = clearedCalendar(date);
        // Days back, 0 to 6: from a Wednesday (4) to Monday (2) is 2; the date itself is returned
        // when it already is that day.
        int diff = (cal.get(Calendar.DAY_OF_WEEK) - javaDayOfWeek + 7) % 7;
        return getDatePlusDays(date, -diff);
    }

    /** The first date after the given date that falls on the given Java day of week. */
    public static Date getNextDayAfterDate(java.util.Date date, int javaDayOfWeek) {
        Calendar cal = clearedCalendar(date);
        int diff = (javaDayOfWeek - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // A difference of 0 becomes 7, so the result always lies after the date: a Monday asking
        // for Monday gives the next Monday.
        return getDatePlusDays(date, diff == 0 ? 7 : diff);
    }

    /**
     * The last end of a week on or before the date: the date itself when it is the last day of its
     * week, otherwise the last day of the previous week.
     */
    public static Date getPrevEndOfWeekBeforeDate(java.util.Date date) {
        Date lastDay = getDateLastDayOfWeek(date);
        if (compareSQLDates(lastDay, date) == 0) {
            return lastDay;
        }
        return getDatePlusWeeks(lastDay, -1);
    }

    /* ============================================================================================
     * Weeks and week days
     * ============================================================================================ */

    /** Converts a Java day of week (Sunday = 1) to an ABS day of week (Monday = 1, Sunday = 7). */
    public static int fromJavaToABSDayOfWeek(int javaDayOfWeek) {
        // Sunday (1) gives (1 + 5) % 7 + 1 = 7, Monday (2) gives 1, Saturday (7) gives 6.
        return ((javaDayOfWeek + 5) % 7) + 1;
    }

    /** Converts an ABS day of week (Monday = 1) to a Java day of week (Sunday = 1). */
    public static int fromABSToJavaDayOfWeek(int absDayOfWeek) {
        // Monday (1) gives 2, Saturday (6) gives 7, Sunday (7) gives 7 % 7 + 1 = 1.
        return (absDayOfWeek % 7) + 1;
    }

    /** Converts an ABS month (January = 1) to a Java month (January = 0). */
    public static int fromABSToJavaMonth(int absMonth) {
        return absMonth - 1;
    }

    /** ABS day of week of the date: Monday = 1 ... Sunday = 7. */
    public static int getABSDayOfWeek(java.util.Date date) {
        return fromJavaToABSDayOfWeek(calendar(date).get(Calendar.DAY_OF_WEEK));
    }

    /** Name of the day for an ABS day number (1 = Monday), in the server language. */
    public static String getDayOfTheWeek(int absDayOfWeek) {
        if (absDayOfWeek < 1 || absDayOfWeek > 7) {
            return "";
        }
        // getWeekdays() is indexed by the Java constants 1 to 7 with element 0 empty, hence the
        // conversion; names come from the default locale.
        return DateFormatSymbols.getInstance().getWeekdays()[fromABSToJavaDayOfWeek(absDayOfWeek)];
    }

    /** The Java day of week that ends a week in the server calendar (Saturday or Sunday). */
    public static int getLastDayOfWeek() {
        // The day before the first day: first day Monday (2) gives Sunday (1), first day Sunday
        // (1) gives Saturday (7).
        return ((Calendar.getInstance().getFirstDayOfWeek() + 5) % 7) + 1;
    }

    /** The first day of the week of the date, by the server calendar. */
    public static Date getDateFirstDayOfWeek(java.util.Date date) {
        Calendar cal = clearedCalendar(date);
        // Days back to the first day: with Monday first, a Sunday (1) gives (1 - 2 + 7) % 7 = 6.
        int diff = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -diff);
        return toDate(cal);
    }

    /** The last day of the week of the date, by the server calendar. */
    public static Date getDateLastDayOfWeek(java.util.Date date) {
        return getDatePlusDays(getDateFirstDayOfWeek(date), 6);
    }

    /** The Monday of the ABS week (Monday to Sunday) of the date. */
    public static Date getDateABSFirstDayOfWeek(java.util.Date date) {
        // Monday whatever the locale's first day is: a Sunday (ABS 7) moves back 6 days.
        return getDatePlusDays(date, 1 - getABSDayOfWeek(date));
    }

    /** The Sunday of the ABS week (Monday to Sunday) of the date. */
    public static Date getDateABSLastDayOfWeek(java.util.Date date) {
        return getDatePlusDays(date, 7 - getABSDayOfWeek(date));
    }

    /** Week number of the date, by the server calendar. */
    public static int getWeekNumber(java.util.Date date) {
        // WEEK_OF_YEAR follows the locale's first day and minimal days of the first week; days at
        // the turn of the year can belong to a week of the other year, so pair it with
        // getYearNumberOfWeek, not getYearNumber.
        return calendar(date).get(Calendar.WEEK_OF_YEAR);
    }

    /** The year the week of the date belongs to (the week year). */
    public static int getYearNumberOfWeek(java.util.Date date) {
        return calendar(date).getWeekYear();
    }

    /** Week year and week number of the date, as {year, week}. */
    public static int[] getYearWeekNumber(java.util.Date date) {
        Calendar cal = calendar(date);
        return new int[] { cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR) };
    }

    /** Number of weeks (52 or 53) in the given week year. */
    public static int getWeeksInYear(int year) {
        return getWeeksInYear(year, Locale.getDefault(Locale.Category.FORMAT));
    }

    /** Number of weeks (52 or 53) in the given week year, with the week rules of the locale. */
    public static int getWeeksInYear(int year, Locale locale) {
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        // 1 July always lies in the week year of the same number, which differs from the calendar
        // year only at its ends; clear() keeps the current time out of the computation.
        cal.set(year, Calendar.JULY, 1);
        return cal.getWeeksInWeekYear();
    }

    /** Number of weeks in the week year of the date. */
    public static int getWeeksInYear(java.util.Date date) {
        return calendar(date).getWeeksInWeekYear();
    }

    /** True when the second year/week is the week right after the first one. */
    public static boolean areWeeksConsecutive(int year1, int week1, int year2, int week2) {
        // the rent generators start their week loops from year 0, week 0: no week follows it
        if (year1 <= 0 || week1 <= 0) {
            return false;
        }
        int nextYear = year1;
        int nextWeek = week1 + 1;
        // A week at or above the year's week count counts as the last week: week 52 of a 52-week
        // year is followed by week 1 of the next year.
        if (week1 >= getWeeksInYear(year1)) {
            nextYear = year1 + 1;
            nextWeek = 1;
        }
        return nextYear == year2 && nextWeek == week2;
    }

    /**
     * The date of the given Java day of week in the given week of the week year. The time of day
     * is the current time; see {@link #getDateFromYearWeekDayClear} for midnight.
     */
    public static Date getDateFromYearWeekDay(int year, int week, int javaDayOfWeek) {
        Calendar cal = Calendar.getInstance();
        // The Calendar keeps the current time of day, and being lenient it rolls a week beyond the
        // year's count into the next year.
        cal.setWeekDate(year, week, javaDayOfWeek);
        return toDate(cal);
    }

    /** The date (midnight) of the given Java day of week in the given week of the week year. */
    public static Date getDateFromYearWeekDayClear(int year, int week, int javaDayOfWeek) {
        Calendar cal = Calendar.getInstance();
        // clear() first so neither the current time nor another field leaks into the result.
        cal.clear();
        cal.setWeekDate(year, week, javaDayOfWeek);
        clearTime(cal);
        return toDate(cal);
    }

    /** The last day of the given week of the week year. */
    public static Date getLastWeekDate(int year, int week) {
        return getDateLastDayOfWeek(getDateFromYearWeekDayClear(year, week, Calendar.getInstance().getFirstDayOfWeek()));
    }

    /** Month (1 to 12) of the first day of the week the date is in. */
    public static int getMonthNumberOfWeek(java.util.Date date) {
        // A week spanning two months counts to the month of its first day.
        return getMonthNumber(getDateFirstDayOfWeek(date));
    }

    /* ============================================================================================
     * Date parts
     * ============================================================================================ */

    /** Calendar year of the date. */
    public static int getYearNumber(java.util.Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** Calendar year of the date; the year its month belongs to. */
    public static int getYearNumberOfMonth(java.util.Date date) {
        return getYearNumber(date);
    }

    /** Month of the date, January = 1. */
    public static int getMonthNumber(java.util.Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /** Day of the month of the date. */
    public static int getDayOfMonth(java.util.Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /** Hour of the day (0 to 23). */
    public static int getHourOfDay(java.util.Date date) {
        return calendar(date).get(Calendar.HOUR_OF_DAY);
    }

    /** Minutes of the hour. */
    public static int getMinute(java.util.Date date) {
        return calendar(date).get(Calendar.MINUTE);
    }

    /** Seconds of the minute. */
    public static int getSecond(java.util.Date date) {
        return calendar(date).get(Calendar.SECOND);
    }

    /** Milliseconds of the second. */
    public static int getMillisecond(java.util.Date date) {
        return calendar(date).get(Calendar.MILLISECOND);
    }

    /** Number of days of the month of the date. */
    public static int getNoOfDaysOfMonth(java.util.Date date) {
        return calendar(date).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Number of days of a month; the month is a Java month (January = 0). */
    public static int getMaxDayOfMonth(int year, int javaMonth) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // javaMonth 0 is January; February of a leap year gives 29.
        cal.set(year, javaMonth, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** How often the given Java day of week occurs in the month of the date. */
    public static int getNoOfWeekdayOfMonth(java.util.Date date, int javaDayOfWeek) {
        Date first = getDateFirstDayOfMonth(date);
        Date last = getDateLastDayOfMonth(date);
        return getWeekDayOccurrencesInInterval(first, last, javaDayOfWeek).size();
    }

    /** First day of the month of the date. */
    public static Date getDateFirstDayOfMonth(java.util.Date date) {
        Calendar cal = clearedCalendar(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return toDate(cal);
    }

    /** Last day of the month of the date. */
    public static Date getDateLastDayOfMonth(java.util.Date date) {
        Calendar cal = clearedCalendar(date);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return toDate(cal);
    }

    /** Last day of the month of the date. */
    public static Date getLastMonthDate(java.util.Date date) {
        return getDateLastDayOfMonth(date);
    }

    /** Last day of a month; the month is a Java month (January = 0). */
    public static Date getLastMonthDate(int year, int javaMonth) {
        return getDateLastDayOfMonth(getDateFromYearMonthDay(year, javaMonth, 1));
    }

    /** A date from year, Java month (January = 0) and day. */
    public static Date getDateFromYearMonthDay(int year, int javaMonth, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The Calendar is lenient: day 0 gives the last day of the previous month, month 12 gives
        // January of the next year.
        cal.set(year, javaMonth, day);
        return toDate(cal);
    }

    /** A date with time from its parts; the month runs from 1 to 12. */
    public static Date getDate(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        // The time is kept, not cleared like most dates of this class.
        return new Date(getTimestamp(year, month, day, hour, minute, second, millisecond).getTime());
    }

    /** A timestamp from its parts; the month runs from 1 to 12. */
    public static Timestamp getTimestamp(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // set with six values leaves the milliseconds alone; clear() made them 0 and they are set
        // separately below. The month is turned from 1 to 12 into 0 to 11.
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return new Timestamp(cal.getTimeInMillis());
    }

    /** The date with the current system time of day. */
    public static Timestamp getTimestampForDateWithSystemTime(java.util.Date date) {
        Calendar now = Calendar.getInstance();
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, now.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, now.get(Calendar.MILLISECOND));
        return new Timestamp(cal.getTimeInMillis());
    }

    /** A timestamp made of the calendar date of the date and the time of day of the time. */
    public static Timestamp getSQLTimestamp(java.util.Date date, Time time) {
        Calendar cal = clearedCalendar(date);
        // Without a time the result is midnight; the milliseconds of the time are not taken over
        // and stay 0.
        if (time != null) {
            Calendar t = calendar(time);
            cal.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, t.get(Calendar.SECOND));
        }
        return new Timestamp(cal.getTimeInMillis());
    }

    /* ============================================================================================
     * Long form of dates and conversions
     * ============================================================================================ */

    /**
     * The long form of a date as it crosses the service interfaces: the epoch milliseconds of the
     * date cleared to midnight. A null date gives {@link #NULL_DATE_LONG}.
     */
    public static long fromDateToLong(java.util.Date date) {
        if (date == null) {
            return NULL_DATE_LONG;
        }
        // Midnight in the server time zone, so the same day gives different longs on servers in
        // other zones.
        return getDateClear(date).getTime();
    }

    /** The date (midnight) of a long date; {@link #NULL_DATE_LONG} gives null. */
    public static Date fromLongToDate(long longDate) {
        if (longDate == NULL_DATE_LONG) {
            return null;
        }
        // Cleared again so a long that is not a midnight still gives a day.
        return getDateClear(new java.util.Date(longDate));
    }

    /** The date (midnight) of a long date; null or {@link #NULL_DATE_LONG} give null. */
    public static Date fromLongToDate(Long longDate) {
        return longDate == null ? null : fromLongToDate(longDate.longValue());
    }

    /** The date of a long date keeping its time part. */
    public static Date fromLongWithTimeToDate(Long longDate) {
        // -1 is reserved, so the moment one millisecond before the epoch reads back as null.
        return (longDate == null || longDate.longValue() == NULL_DATE_LONG) ? null : new Date(longDate.longValue());
    }

    /** A list of dates in long form. */
    public static ArrayList<Long> fromDateListToLongList(List<? extends java.util.Date> dates) {
        ArrayList<Long> result = new ArrayList<Long>();
        if (dates != null) {
            for (java.util.Date d : dates) {
                result.add(Long.valueOf(fromDateToLong(d)));
            }
        }
        return result;
    }

    /** A time from epoch milliseconds. */
    public static Time fromLongToTime(long millis) {
        return new Time(millis);
    }

    /** Epoch milliseconds of a time. */
    public static long fromTimeToLong(Time time) {
        // Same sentinel as for dates: null gives -1.
        return time == null ? NULL_DATE_LONG : time.getTime();
    }

    /** A timestamp from epoch milliseconds. */
    public static Timestamp fromLongToTimestamp(long millis) {
        return new Timestamp(millis);
    }

    /** Epoch milliseconds of a timestamp. */
    public static long fromTimestampToLong(Timestamp timestamp) {
        return timestamp == null ? NULL_DATE_LONG : timestamp.getTime();
    }

    /** The calendar date (midnight) of a timestamp. */
    public static Date fromTimestampToDate(Timestamp timestamp) {
        return getDateClear(timestamp);
    }

    /** A date as an XML date and time (the binding fields are xs:dateTime); null gives null. */
    public static XMLGregorianCalendar fromDateToXMLGregorianCalendar(java.util.Date date) {
        // The XML value carries the time and the zone offset of the server, not only the day.
        return date == null ? null : fromTimestampToXMLGregorianCalendar(new Timestamp(date.getTime()));
    }

    /** A timestamp as an XML date and time; null gives null. */
    public static XMLGregorianCalendar fromTimestampToXMLGregorianCalendar(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(timestamp);
        return datatypeFactory().newXMLGregorianCalendar(cal);
    }

    private static DatatypeFactory datatypeFactory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            // Turned into an unchecked exception so callers need no checked exception for a
            // runtime without a factory.
            throw new IllegalStateException("No XML datatype factory available", e);
        }
    }

    /** Converts a number read from the database (or a numeric text) to an int. */
    public static int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Parsed as BigDecimal so decimal and exponent texts work: " 42 " gives 42, "12.7"
            // gives 12, "1e3" gives 1000.
            return new BigDecimal(value.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Converts a number read from the database (or a numeric text) to a long. */
    public static long toLong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return new BigDecimal(value.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /* ============================================================================================
     * Date formatting and parsing
     * ============================================================================================ */

    /** Short date pattern of the locale, always with a four digit year. */
    public static String getDatePattern(Locale locale) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale == null ? Locale.getDefault() : locale);
        // A DateFormat that is no SimpleDateFormat has no pattern to read, hence the fixed
        // fallback.
        String pattern = (df instanceof SimpleDateFormat) ? ((SimpleDateFormat) df).toPattern() : "dd-MM-yyyy";
        if (!pattern.contains("yyyy")) {
            // Two-digit years become four: "dd/MM/yy" gives "dd/MM/yyyy".
            pattern = pattern.replaceAll("y+", "yyyy");
        }
        return pattern;
    }

    /** The default date format of the server (short locale pattern with a four digit year). */
    public static SimpleDateFormat getDefaultDateFormat() {
        return new SimpleDateFormat(getDatePattern(Locale.getDefault()));
    }

    /** The date formatted with the short date pattern of the locale; null gives "". */
    public static String getABSDateFormatted(Locale locale, java.util.Date date) {
        if (date == null) {
            return "";
        }
        Locale l = locale == null ? Locale.getDefault() : locale;
        // A new SimpleDateFormat per call: the class is not thread safe, so instances are not
        // shared.
        return new SimpleDateFormat(getDatePattern(l), l).format(date);
    }

    /** The current date and time, "dd-MM-yyyy HH:mm:ss". */
    public static String getDateTime() {
        return getDateTime(Calendar.getInstance());
    }

    /** The calendar as "dd-MM-yyyy HH:mm:ss". */
    public static String getDateTime(Calendar cal) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(cal.getTime());
    }

    /** The current date and time with milliseconds, for log lines. */
    public static String getCurrentDateTimeToString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date());
    }

    /** The timestamp as "yyyyMMddHHmmss", as used in file names; null gives "". */
    public static String getTimestampToString(Timestamp timestamp) {
        if (timestamp == null) {
            return "";
        }
        return new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp);
    }

    /** Parses a "ddMMyyyyHHmmss" text; an invalid text throws IllegalArgumentException. */
    public static Timestamp getTimestampFromString(String text) {
        return parseTimestamp(text, "ddMMyyyyHHmmss");
    }

    /** Parses a "yyyyMMddHHmmss" text; an invalid text throws IllegalArgumentException. */
    public static Timestamp getTimestampFromString2(String text) {
        return parseTimestamp(text, "yyyyMMddHHmmss");
    }

    private static Timestamp parseTimestamp(String text, String pattern) {
        if (text == null) {
            throw new IllegalArgumentException("No date and time given");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Non-lenient: month 13 or day 32 throws instead of rolling over. Text after a complete
        // match is not checked by parse.
        sdf.setLenient(false);
        try {
            return new Timestamp(sdf.parse(text.trim()).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date and time '" + text + "', expected " + pattern, e);
        }
    }

    /** Parses a date with the given pattern; an empty or invalid text gives null. */
    public static Date getDate(String text, String pattern) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        try {
            return new Date(sdf.parse(text.trim()).getTime());
        } catch (ParseException e) {
            // Unlike the timestamp parsers this gives null instead of throwing.
            return null;
        }
    }

    /** The date as "yyMMdd". */
    public static String getYYMMDD(java.util.Date date) {
        return new SimpleDateFormat("yyMMdd").format(date);
    }

    /** The date as "ddMM". */
    public static String getDDMM(java.util.Date date) {
        return new SimpleDateFormat("ddMM").format(date);
    }

    /** Week year (two digits) and week (two digits) of the date, e.g. "2405". */
    public static String getYYWK(java.util.Date date) {
        int[] yw = getYearWeekNumber(date);
        // The week year, not the calendar year: the last days of December can give week 1 of the
        // next year, such as "2501".
        return LeftPad(String.valueOf(yw[0] % 100), 2, '0') + LeftPad(String.valueOf(yw[1]), 2, '0');
    }

    /**
     * Report parameter holding the month boundaries used for AR aging per month: dateValue1 is the
     * reference date, dateValue2 to dateValue4 are the same day one, two and three months earlier.
     * With endOfMonth every boundary is moved to the last day of its month.
     */
    public static ReportParam fillDateValuesForAggingMethodPerMonth(java.util.Date referenceDate, int aggingMethod, boolean endOfMonth) {
        ReportParam rp = new ReportParam();
        // A null reference date means today.
        Date ref = referenceDate == null ? getTruncSysdate() : getDateClear(referenceDate);
        Date[] bounds = new Date[4];
        for (int i = 0; i < 4; i++) {
            // Each boundary steps back from the reference date itself, so the day is capped per
            // month: the 31st gives the 30th in a 30-day month.
            Date d = getDatePlusMonths(ref, -i);
            bounds[i] = endOfMonth ? getDateLastDayOfMonth(d) : d;
        }
        rp.setDateValue1(bounds[0]);
        rp.setDateValue2(bounds[1]);
        rp.setDateValue3(bounds[2]);
        rp.setDateValue4(bounds[3]);
        rp.setNumber1Value(aggingMethod);
        return rp;
    }
    /* ============================================================================================
     * Padding and fixed width fields
     * ============================================================================================ */

    /** Pads the text on the left with spaces up to the length; longer text is kept whole. */
    public static String LeftPad(String text, int length) {
        return LeftPad(text, length, ' ');
    }

    /** Pads the text on the left with the character up to the length; longer text is kept whole. */
    public static String LeftPad(String text, int length, char padChar) {
        return LeftPad(text, length, padChar, false);
    }

    /**
     * Pads the text on the left with the character up to the length. With cut a longer text is
     * cut to the length (its first characters are kept), so columns stay aligned.
     */
    public static String LeftPad(String text, int length, char padChar, boolean cut) {
        String s = text == null ? "" : text;
        if (s.length() >= length) {
            // With cut the first characters are kept, so a number loses its last digits ("123456"
            // cut to 4 gives "1234"). A negative length returns the text whole.
            return cut && length >= 0 ? s.substring(0, length) : s;
        }
        StringBuilder sb = new StringBuilder(length);
        // Example: ("42", 5, '0') gives "00042".
        for (int i = s.length(); i < length; i++) {
            sb.append(padChar);
        }
        return sb.append(s).toString();
    }

    /** Trims the text, pads it on the left up to the length and cuts it to exactly that length. */
    public static String LeftPadAndTrim(String text, int length, char padChar) {
        // Trimming first means surrounding blanks neither take room in the field nor end up in it.
        return LeftPad(text == null ? "" : text.trim(), length, padChar, true);
    }

    /** Pads the text on the right with the character up to the length; longer text is kept whole. */
    public static String rightPad(String text, int length, char padChar) {
        return RightPad(text, length, padChar, false);
    }

    /** Pads the text on the right with the character up to the length; longer text is kept whole. */
    public static String RightPad(String text, int length, char padChar) {
        return RightPad(text, length, padChar, false);
    }

    /**
     * Pads the text on the right with the character up to the length. With cut a longer text is
     * cut to the length.
     */
    public static String RightPad(String text, int length, char padChar, boolean cut) {
        String s = text == null ? "" : text;
        if (s.length() >= length) {
            return cut && length >= 0 ? s.substring(0, length) : s;
        }
        StringBuilder sb = new StringBuilder(length).append(s);
        for (int i = s.length(); i < length; i++) {
            sb.append(padChar);
        }
        return sb.toString();
    }

    /** Trims the text, pads it on the right up to the length and cuts it to exactly that length. */
    public static String rightPadAndTrim(String text, int length, char padChar) {
        return RightPad(text == null ? "" : text.trim(), length, padChar, true);
    }

    /** A text field of exactly the length: padded on the right with spaces or cut. Null gives spaces. */
    public static String getFixLengthString(String text, int length) {
        return RightPad(text, length, ' ', true);
    }

    /**
     * A number field of exactly the length, right aligned. With zeroPadded the field is filled
     * with leading zeros (a minus sign comes first), otherwise with spaces. A longer number keeps
     * its last digits.
     */
    public static String getFixLengthLong(long value, int length, boolean zeroPadded) {
        String digits = String.valueOf(Math.abs(value));
        String sign = value < 0 ? "-" : "";
        String s;
        if (zeroPadded) {
            // The sign takes one position of the field: -42 in 6 gives "-00042" with zeros and "
            // -42" without.
            s = sign + LeftPad(digits, length - sign.length(), '0');
        } else {
            s = LeftPad(sign + digits, length, ' ');
        }
        // A result longer than the field keeps its last characters: 1234567 in 4 gives "4567".
        return s.length() > length ? s.substring(s.length() - length) : s;
    }

    /**
     * A decimal number field of the length: the value with the given decimals and decimal
     * separator, right aligned with zeros (zeroPadded) or spaces. When the number is too long its
     * decimals are dropped from the right first; the integer part is never cut.
     */
    public static String getFixLengthDouble(double value, int length, boolean zeroPadded, char decimalSeparator, int decimals) {
        String s = getDouble(value, decimalSeparator, decimals);
        int sep = s.indexOf(decimalSeparator);
        // Decimals are dropped one character at a time from the right; when only the separator is
        // left it goes too. Example: 1234.567, 2 decimals, length 4: "1234.57", "1234.5", "1234."
        // and then "1234".
        while (s.length() > length && sep >= 0) {
            s = s.substring(0, s.length() - 1);
            if (s.length() == sep + 1) {
                s = s.substring(0, sep);
                sep = -1;
            }
        }
        // An integer part longer than the field is returned whole, so the result can be wider than
        // length.
        if (s.length() >= length) {
            return s;
        }
        if (zeroPadded && s.startsWith("-")) {
            // The minus sign goes before the zeros: -3.5 with length 7 and 2 decimals gives
            // "-003.50".
            return "-" + LeftPad(s.substring(1), length - 1, '0');
        }
        return LeftPad(s, length, zeroPadded ? '0' : ' ');
    }

    /** The text left padded with '0' to at least two characters, e.g. "5" gives "05". */
    public static String fill2chars(String text) {
        return LeftPad(text, 2, '0');
    }

    /** Removes the leading occurrences of the character, e.g. ("007", '0') gives "7". */
    public static String DeleteLeadChar(String text, char leadChar) {
        if (text == null) {
            return null;
        }
        int i = 0;
        // A text made only of the lead character gives "" ("000" gives "").
        while (i < text.length() && text.charAt(i) == leadChar) {
            i++;
        }
        return text.substring(i);
    }

    /** Removes trailing white space. */
    public static String rightTrim(String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        // Character.isWhitespace covers tabs and line breaks but not the no-break space.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    /** At most the first maxLength characters of the text; null gives "". */
    public static String substr(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        // A negative maxLength gives "" for any non-empty text.
        return text.length() > maxLength ? text.substring(0, Math.max(0, maxLength)) : text;
    }

    /** The first n characters of the text (the whole text when shorter). */
    public static String getFirstNDigits(String text, int n) {
        if (text == null) {
            return "";
        }
        return text.length() > n ? text.substring(0, n) : text;
    }

    /** The last n characters of the text (the whole text when shorter). */
    public static String getLastNDigits(String text, int n) {
        if (text == null) {
            return "";
        }
        return text.length() > n ? text.substring(text.length() - n) : text;
    }

    /** Appends every text to the builder (null texts are skipped) and returns the builder. */
    public static StringBuilder concatenateStringsToStringBuilder(StringBuilder sb, String... texts) {
        // The builder must not be null; a null array or null texts add nothing.
        if (texts != null) {
            for (String t : texts) {
                if (t != null) {
                    sb.append(t);
                }
            }
        }
        return sb;
    }

    /** Replaces line breaks and tabs by the replacement text (a CR LF pair counts once). */
    public static String replaceLineBreaksTabs(String text, String replacement) {
        if (text == null) {
            return null;
        }
        // CR LF is replaced first; otherwise its CR and LF would each be replaced and the pair
        // would give the replacement twice.
        return text.replace("\r\n", replacement).replace("\n", replacement).replace("\r", replacement).replace("\t", replacement);
    }

    /** Splits a text into lines of at most the width, breaking at spaces where possible. */
    public static ArrayList<String> wrapText(String text, int width) {
        ArrayList<String> lines = new ArrayList<String>();
        if (text == null || width <= 0) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        // Any run of white space, line breaks included, separates words and becomes one space; a
        // blank text yields one empty word that adds no line.
        for (String word : text.trim().split("\\s+")) {
            // A word longer than the width is cut into pieces of exactly width characters: width 4
            // and "abcdefghij" give "abcd" and "efgh", and "ij" goes on as a normal word.
            while (word.length() > width) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, width));
                word = word.substring(width);
            }
            // The 1 is the space joining the word to the line.
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Adds count consecutive codes to the list, starting with the start code: "A", "B" ... "Z",
     * "AA" and so on; digits count 0 to 9. With skipIOU the letters I, O and U are skipped.
     * The counter gives the position of the start code in the sequence (normally 1).
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void constructListOfConsecutiveString(String startCode, long count, boolean skipIOU, List list, int counter) {
        // Upper cased first because only 'A' to 'Z' and '0' to '9' are counted up; any other
        // character is kept as it is.
        String code = startCode == null ? "" : startCode.toUpperCase();
        // Adds count - counter + 1 codes: start "A", count 3, counter 1 gives A, B, C; nothing is
        // added when counter is above count.
        for (long i = counter; i <= count; i++) {
            list.add(code);
            code = nextCode(code, skipIOU);
        }
    }

    private static String nextCode(String code, boolean skipIOU) {
        if (code.length() == 0) {
            return "A";
        }
        char[] chars = code.toCharArray();
        int i = chars.length - 1;
        // Counts from the right like an odometer: 'Z' becomes 'A' and '9' becomes '0' with a carry
        // to the left. "AZ" gives "BA", "A9" gives "B0", and with skipIOU "H" gives "J".
        while (i >= 0) {
            char c = chars[i];
            if (c == '9') {
                chars[i] = '0';
            } else if (c == 'Z') {
                chars[i] = 'A';
            } else if (Character.isDigit(c) || (c >= 'A' && c < 'Z')) {
                char n = (char) (c + 1);
                // I, O and U are not neighbours, so one step past each suffices, and since U is
                // the last skipped letter n never passes 'Z'.
                while (skipIOU && (n == 'I' || n == 'O' || n == 'U')) {
                    n++;
                }
                chars[i] = n;
                return new String(chars);
            } else {
                // other characters are kept; the next position to the left is increased
                i--;
                continue;
            }
            i--;
        }
        // Every position carried over, so a new leading position is added: '1' before a leading
        // digit, 'A' otherwise. "99" gives "100", "Z" gives "AA", "Z9" gives "AA0".
        char first = Character.isDigit(code.charAt(0)) ? '1' : 'A';
        return first + new String(chars);
    }

    /** True when the text is not empty and holds only the digits 0 to 9. */
    public static boolean containsJustDigits(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII '0' to '9' count; other Unicode digits, which Character.isDigit accepts,
            // give false.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** True when the text is not empty and holds only hexadecimal digits. */
    public static boolean isHexaNumeric(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.digit also accepts non-ASCII digits and the full-width forms of A to F.
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks a text for digits: element 0 is a Boolean telling whether the text holds only digits,
     * element 1 the digits found (in order). With ignoreSpaces spaces do not count as non-digits.
     */
    public static ArrayList<Object> hasOnlyNumbers(String text, boolean ignoreSpaces) {
        ArrayList<Object> result = new ArrayList<Object>(2);
        boolean only = text != null && text.length() > 0;
        StringBuilder digits = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c >= '0' && c <= '9') {
                    digits.append(c);
                } else if (!(ignoreSpaces && c == ' ')) {
                    only = false;
                }
            }
        }
        // Digits are collected even when other characters occur: "12a3" gives [false, "123"]; with
        // ignoreSpaces a text of only spaces still gives false.
        result.add(Boolean.valueOf(only && digits.length() > 0));
        result.add(digits.toString());
        return result;
    }

    /**
     * Check digit of a payment reference by the recursive modulo 10 method (the digits of the
     * text are used, other characters are skipped).
     */
    public static String getCheckDigit(String text) {
        final int[] table = { 0, 9, 4, 6, 8, 2, 7, 1, 3, 5 };
        int carry = 0;
        // The running carry is looked up in the table for each digit; characters other than 0 to 9
        // are skipped, and a text without digits gives "0".
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                carry = table[(carry + (c - '0')) % 10];
            }
        }
        return String.valueOf((10 - carry) % 10);
    }

    /**
     * Check digit by modulo 11 with the weights 2 to 7 repeating from the right. A remainder of 0
     * or 1 gives "0".
     */
    public static String getCheckDigitDK(String text) {
        int sum = 0;
        int weight = 2;
        // Weights 2 to 7 repeat from the last digit: "123" gives 3·2 + 2·3 + 1·4 = 16, rest 5,
        // check digit 6.
        for (int i = text == null ? -1 : text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                sum += (c - '0') * weight;
                weight = weight == 7 ? 2 : weight + 1;
            }
        }
        int rest = sum % 11;
        // Rests 2 to 10 give 9 to 1, so the result is always a single digit.
        return rest <= 1 ? "0" : String.valueOf(11 - rest);
    }

    /** Check digit by modulo 10 with the weights 2 and 1 alternating from the right (Luhn). */
    public static String getCheckDigitDK2(String text) {
        int sum = 0;
        boolean doubleIt = true;
        for (int i = text == null ? -1 : text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                int d = (c - '0') * (doubleIt ? 2 : 1);
                // A doubled digit above 9 counts as its digit sum (16 counts 7). Example:
                // "7992739871" gives the sum 67 and check digit 3.
                sum += d > 9 ? d - 9 : d;
                doubleIt = !doubleIt;
            }
        }
        return String.valueOf((10 - sum % 10) % 10);
    }

    /**
     * Upper case of a value for LIKE comparisons with UPPER() in the database: each character is
     * upper cased on its own, so characters such as the German sharp s keep their length.
     */
    public static String getUpperValueSpecialCasing(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            // Character.toUpperCase(char) maps one char to one char, so 'ß' stays 'ß';
            // String.toUpperCase would give "SS" and change the length.
            sb.append(Character.toUpperCase(value.charAt(i)));
        }
        return sb.toString();
    }

    /** Escapes a text for use in XML written by hand (&amp;, &lt;, &gt;, quotes). Null gives "". */
    public static String formatXMLString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    // Characters that XML 1.0 does not allow are dropped, not escaped.
                    if (isValidXmlChar(c)) {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Prepares a text for an XML binding (which escapes by itself): null gives "" and characters
     * not allowed in XML 1.0 are removed.
     */
    public static String formatXMLString2(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isValidXmlChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isValidXmlChar(char c) {
        // Surrogate halves lie inside 0x20 to 0xFFFD and are kept, so characters beyond the basic
        // plane pass as their pair; 0xFFFE, 0xFFFF and characters below 0x20 other than tab, LF
        // and CR are dropped.
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
    }

    /* ============================================================================================
     * Numbers
     * ============================================================================================ */

    /** Rounds half up (away from zero) to the given number of decimals. */
    public static double round(double value, int decimals) {
        // NaN and infinity cannot become a BigDecimal, so they are returned unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Double.toString gives the shortest decimal text of the double, so 2.675 rounds to 2.68;
        // new BigDecimal(2.675) would hold 2.67499... and give 2.67. Negative values round away
        // from zero: -2.5 gives -3 at 0 decimals.
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /** Rounds up to the next whole number; values a tiny bit above a whole number stay on it. */
    public static long roundUp(double value) {
        // The tolerance keeps a sum lying slightly above a whole number from going up: 3.00000001
        // gives 3, 3.0000002 gives 4.
        return (long) Math.ceil(value - DOUBLE_TOLERANCE);
    }

    /** Quantity for automatic replacement: the value rounded up, never below 0. */
    public static long roundUpAutoReplQty(double value) {
        return value <= 0 ? 0L : roundUp(value);
    }

    /** The smallest multiple of the base that is at least the value, e.g. (6, 8) gives 12. */
    public static long getMultipleOfBiggerThan(long base, long value) {
        if (base <= 0) {
            return value;
        }
        // Division truncates towards zero, which also works for negative values: base 4 and value
        // -5 give n = -1 and the result -4.
        long n = value / base;
        if (n * base < value) {
            n++;
        }
        return n * base;
    }

    /** The rest of the division, always between 0 and divisor - 1. */
    public static int calculateRest(int value, int divisor) {
        // floorMod keeps the result non-negative for a positive divisor: (-3, 7) gives 4 where -3
        // % 7 gives -3. A divisor of 0 throws ArithmeticException.
        return Math.floorMod(value, divisor);
    }

    /** The value with the given decimals and decimal separator, without grouping. */
    public static String getDouble(double value, char decimalSeparator, int decimals) {
        // Locale.ROOT symbols give ASCII digits and '-' as minus; only the decimal separator comes
        // from the caller. Example: (1234.5, ',', 2) gives "1234,50".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator(decimalSeparator);
        DecimalFormat df = new DecimalFormat("0", symbols);
        df.setMinimumFractionDigits(Math.max(0, decimals));
        df.setMaximumFractionDigits(Math.max(0, decimals));
        df.setGroupingUsed(false);
        df.setRoundingMode(RoundingMode.HALF_UP);
        // Rounded by round() first, so half up applies to the decimal text of the value and not to
        // its binary form.
        return df.format(round(value, Math.max(0, decimals)));
    }

    /**
     * The value formatted in the server locale with exactly the given decimals, no grouping, and
     * at most intDigits integer digits (as a number format keeps them).
     */
    public static String formatDoubleValue(double value, int intDigits, int decimals) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMinimumIntegerDigits(1);
        // A number format drops leading integer digits beyond this maximum: 12345.67 with 3
        // integer digits and 1 decimal gives "345.7", with the decimal separator of the server
        // locale.
        nf.setMaximumIntegerDigits(Math.max(1, intDigits));
        nf.setMinimumFractionDigits(Math.max(0, decimals));
        nf.setMaximumFractionDigits(Math.max(0, decimals));
        nf.setRoundingMode(RoundingMode.HALF_UP);
        return nf.format(round(value, Math.max(0, decimals)));
    }

    /* ============================================================================================
     * Collections
     * ============================================================================================ */

    /** True for a null or empty collection. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** True for a null or empty text. */
    public static boolean isEmpty(String text) {
        // A text of only blanks is not empty.
        return text == null || text.length() == 0;
    }

    /** Removes every element of the collection (a null collection is ignored). */
    public static void removeAll(Collection<?> collection) {
        if (collection != null) {
            collection.clear();
        }
    }

    /** A new list holding the same elements, so the original list can be changed while iterating. */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> cloneList(List<T> list) throws CloneNotSupportedException {
        if (list == null) {
            return null;
        }
        if (list instanceof ArrayList) {
            // Both branches copy shallowly: the elements are shared with the original list.
            return (ArrayList<T>) ((ArrayList<T>) list).clone();
        }
        return new ArrayList<T>(list);
    }

    /**
     * The list without duplicates, keeping the first occurrence and the order. Dates count as
     * duplicates when they fall on the same calendar day.
     */
    public static <T> ArrayList<T> removeDuplicates(List<T> list) {
        ArrayList<T> result = new ArrayList<T>();
        if (list == null) {
            return result;
        }
        Set<Object> seen = new LinkedHashSet<Object>();
        for (T o : list) {
            // Timestamps are left as they are so they stay distinct to the nanosecond; other dates
            // are keyed by their calendar day, so two times on one day count once. One null
            // element is kept.
            Object key = (o instanceof java.util.Date && !(o instanceof Timestamp)) ? Long.valueOf(dateKey((java.util.Date) o)) : o;
            if (seen.add(key)) {
                result.add(o);
            }
        }
        return result;
    }

    /** Adds the elements from index from (included) to index to (excluded) to the target list. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static ArrayList getRangeFromArrayList(ArrayList source, int from, int to, ArrayList target) {
        ArrayList result = target == null ? new ArrayList() : target;
        if (source == null) {
            return result;
        }
        // Indices are clamped to the source, so a from at or above to adds nothing; the target
        // list itself is filled and returned.
        int start = Math.max(0, from);
        int end = Math.min(source.size(), to);
        for (int i = start; i < end; i++) {
            result.add(source.get(i));
        }
        return result;
    }

    /* ============================================================================================
     * SQL helpers
     * ============================================================================================ */

    /** An IN list of bind markers, e.g. 3 gives "(?,?,?)". */
    public static String addMarksInSQLStatement(int count) {
        StringBuilder sb = new StringBuilder("(");
        // A count of 0 or less gives "()".
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    /**
     * A condition "column IN (?,...)" with count bind markers, split into OR-ed IN lists of at most
     * 1000 markers (the Oracle limit). No markers give a condition that is never true.
     */
    public static String prepareConditionsForSqlInSplitted(String column, int count) {
        return splitCondition(column, count, SQL_IN_LIST_MAX, false);
    }

    /**
     * A condition "column NOT IN (?,...)" with count bind markers, split into AND-ed lists of at
     * most chunkSize markers. No markers give a condition that is always true.
     */
    public static String prepareConditionsForSqlNotInSplitted(String column, int count, int chunkSize) {
        return splitCondition(column, count, chunkSize, true);
    }

    private static String splitCondition(String column, int count, int chunkSize, boolean notIn) {
        if (count <= 0) {
            // Matches an empty set: nothing is IN it and everything is NOT IN it. The outer
            // parentheses keep the joined parts together when the condition is AND-ed into a
            // larger WHERE clause.
            return notIn ? "(1 = 1)" : "(1 = 0)";
        }
        // A chunk size of 0 or less means 1000; a larger one is capped at 1000.
        int chunk = chunkSize > 0 ? Math.min(chunkSize, SQL_IN_LIST_MAX) : SQL_IN_LIST_MAX;
        StringBuilder sb = new StringBuilder("(");
        for (int done = 0; done < count; done += chunk) {
            if (done > 0) {
                // NOT IN lists are AND-ed because a value lies outside the whole set only when it
                // lies outside every part; IN lists are OR-ed.
                sb.append(notIn ? " AND " : " OR ");
            }
            sb.append(column).append(notIn ? " NOT IN " : " IN ").append(addMarksInSQLStatement(Math.min(chunk, count - done)));
        }
        return sb.append(")").toString();
    }

    /**
     * A condition "column IN (...)" holding the first count numeric values of the list written
     * into the statement, split into OR-ed lists of at most 1000 values. Only numbers are
     * accepted, so nothing but digits reaches the SQL text.
     */
    public static String prepareConditionsForSqlInSplitted(String column, List<?> values, int count) {
        List<String> literals = new ArrayList<String>();
        int n = values == null ? 0 : Math.min(count, values.size());
        for (int i = 0; i < n; i++) {
            literals.add(numericLiteral(values.get(i)));
        }
        return inLists(column, literals);
    }

    /**
     * A condition for the numeric values of the collection written into the statement: duplicates
     * are removed, runs of three or more consecutive values become "column BETWEEN a AND b" and
     * the rest go into IN lists of at most 1000 values, all OR-ed together.
     */
    public static String prepareConditionsForOptimizedSqlIn(String column, Collection<?> values) {
        // The TreeSet removes duplicates and sorts; every value passes numericLiteral, so a
        // non-numeric value throws IllegalArgumentException before any SQL is built.
        TreeSet<Long> sorted = new TreeSet<Long>();
        if (values != null) {
            for (Object v : values) {
                sorted.add(Long.valueOf(numericLiteral(v)));
            }
        }
        if (sorted.isEmpty()) {
            return "(1 = 0)";
        }
        List<String> parts = new ArrayList<String>();
        List<String> singles = new ArrayList<String>();
        Iterator<Long> it = sorted.iterator();
        long runStart = it.next();
        long runEnd = runStart;
        while (true) {
            Long next = it.hasNext() ? it.next() : null;
            // The TreeSet hands the values over sorted, so a run grows while each value is one
            // above the previous. Example: 1, 2, 3, 4, 7, 9, 10 gives "(col BETWEEN 1 AND 4 OR col
            // IN (7,9,10))"; 9 and 10 are only two values and stay single.
            if (next != null && next.longValue() == runEnd + 1) {
                runEnd = next.longValue();
                continue;
            }
            if (runEnd - runStart >= 2) {
                parts.add(column + " BETWEEN " + runStart + " AND " + runEnd);
            } else {
                for (long v = runStart; v <= runEnd; v++) {
                    singles.add(String.valueOf(v));
                }
            }
            if (next == null) {
                break;
            }
            runStart = next.longValue();
            runEnd = runStart;
        }
        if (!singles.isEmpty()) {
            String in = inLists(column, singles);
            // inLists wraps its lists in one pair of parentheses; these are stripped so the IN
            // part joins the BETWEEN parts as a plain OR term.
            parts.add(in.substring(1, in.length() - 1));
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < parts.size(); i++) {
            sb.append(i == 0 ? "" : " OR ").append(parts.get(i));
        }
        return sb.append(")").toString();
    }

    private static String inLists(String column, List<String> literals) {
        if (literals.isEmpty()) {
            return "(1 = 0)";
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < literals.size(); i++) {
            // A new "column IN (" starts at every 1000th literal and closes the previous list with
            // ") OR ": 2500 literals give lists of 1000, 1000 and 500.
            if (i % SQL_IN_LIST_MAX == 0) {
                sb.append(i == 0 ? "" : ") OR ").append(column).append(" IN (");
            } else {
                sb.append(",");
            }
            sb.append(literals.get(i));
        }
        // Closes the last IN list and the outer parenthesis.
        return sb.append("))").toString();
    }

    private static String numericLiteral(Object value) {
        if (value instanceof Number) {
            // A fractional number is truncated (12.9 gives 12); a text must parse as a whole long
            // (" 007 " gives 7, "12.9" throws).
            return String.valueOf(((Number) value).longValue());
        }
        if (value != null) {
            try {
                return String.valueOf(Long.parseLong(value.toString().trim()));
            } catch (NumberFormatException e) {
                // handled below
            }
        }
        throw new IllegalArgumentException("Not a numeric id for an IN list: " + value);
    }

    /**
     * Number of rows of a scrollable result set. The cursor is left before the first row.
     */
    public static int getRowCount(ResultSet rs) throws SQLException {
        int rows = 0;
        // last() needs a scrollable result set; on a forward-only one the driver throws
        // SQLException. An empty result gives 0.
        if (rs.last()) {
            rows = rs.getRow();
        }
        // The cursor goes back before the first row whatever its position was, so call this before
        // reading rows.
        rs.beforeFirst();
        return rows;
    }
    /* ============================================================================================
     * Stack traces
     * ============================================================================================ */

    /** The stack trace of the throwable as text. */
    public static String formatStackTrace(Throwable t) {
        // printStackTrace includes the causes and suppressed exceptions.
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * The current call stack as text, one frame per line, from frame "from" to frame "to"
     * (both counted from the caller of this method, "to" included; -1 means up to the last frame).
     */
    public static String getPrintStackTrace(int from, int to) {
        StackTraceElement[] all = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 is this method, 2 is the caller
        int first = 2 + Math.max(0, from);
        // to is clamped to the last frame; from 0 and to 1 give the caller and its caller.
        int last = to < 0 ? all.length - 1 : Math.min(all.length - 1, 2 + to);
        StringBuilder sb = new StringBuilder();
        for (int i = first; i <= last; i++) {
            sb.append("\n\tat ").append(all[i]);
        }
        return sb.toString();
    }

    /* ============================================================================================
     * Files
     * ============================================================================================ */

    /** Throws FileNotFoundException when the path is not an existing folder. */
    public static void checkFolderExists(String path) throws FileNotFoundException {
        // A blank path counts as missing.
        if (path == null || path.trim().length() == 0) {
            throw new FileNotFoundException("No folder given");
        }
        File f = new File(path);
        if (!f.exists() || !f.isDirectory()) {
            throw new FileNotFoundException("Folder " + path + " does not exist");
        }
    }

    /** Copies a file, replacing the target. */
    public static void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** The file name part of a path. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Both separators are checked on every platform; a path ending in a separator gives "".
        int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return idx >= 0 ? path.substring(idx + 1) : path;
    }

    /** The file paths sorted by the creation time of the files, oldest first. */
    public static List<String> getFilesInCreationTimestampOrder(List<String> paths) {
        List<String> result = new ArrayList<String>();
        if (paths == null) {
            return result;
        }
        final Map<String, Long> created = new HashMap<String, Long>();
        for (String p : paths) {
            if (p == null) {
                continue;
            }
            // A file whose time cannot be read sorts last.
            long time = Long.MAX_VALUE;
            try {
                time = Files.readAttributes(new File(p).toPath(), BasicFileAttributes.class).creationTime().toMillis();
            } catch (IOException e) {
                logger.warn("Cannot read the creation time of " + p + ": " + e.getMessage());
            }
            created.put(p, Long.valueOf(time));
            result.add(p);
        }
        // Collections.sort is stable, so equal creation times keep the input order. Null paths are
        // left out; a repeated path shares one time entry.
        Collections.sort(result, new Comparator<String>() {
            public int compare(String a, String b) {
                return created.get(a).compareTo(created.get(b));
            }
        });
        return result;
    }

    /**
     * Packs the files into one zip file (each under its own name). With deleteSourceFiles the
     * files are deleted once the zip is complete.
     */
    public static void packToZip(List<String> files, String zipFileName, boolean deleteSourceFiles) throws IOException {
        byte[] buffer = new byte[8192];
        // An existing zip file of that name is overwritten.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileName));
        try {
            Set<String> names = new LinkedHashSet<String>();
            for (String path : files) {
                if (path == null) {
                    // The finally block still closes the zip stream, so a partial zip file stays
                    // and nothing is deleted.
                    throw new FileNotFoundException("A file to zip is missing");
                }
                File f = new File(path);
                String name = f.getName();
                // ZipOutputStream rejects a second entry of the same name, so repeated names get a
                // counter prefix: a second "a.txt" becomes "1_a.txt", a third "2_a.txt".
                for (int i = 1; !names.add(name); i++) {
                    name = i + "_" + f.getName();
                }
                zos.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(f);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        } finally {
            zos.close();
        }
        // Deleting happens only after the zip was closed without an exception; a failed delete is
        // logged, not thrown.
        if (deleteSourceFiles) {
            for (String path : files) {
                if (!new File(path).delete()) {
                    logger.warn("Zipped file " + path + " could not be deleted");
                }
            }
        }
    }

    /**
     * Name of a temporary print file: the report name, the workstation and a time stamp, with the
     * extension ".~~~" (renamed to ".TXT" once the file is complete).
     */
    public static String getReportFileNameTemp(String reportName, String workstationCode) {
        // The mask differs on every call, so two prints of one report and workstation in this
        // server never share a file name.
        return reportName + "_" + workstationCode + "_" + getUniqueMaskForLogFile() + ".~~~";
    }

    /** A time stamp "yyyyMMddHHmmssSSS" that differs on every call, for unique log file names. */
    public static synchronized String getUniqueMaskForLogFile() {
        long now = System.currentTimeMillis();
        // Same millisecond or a clock set back: one millisecond past the last value, so masks rise
        // strictly within this JVM; under many calls the mask can run ahead of the clock.
        if (now <= lastLogMask) {
            now = lastLogMask + 1;
        }
        lastLogMask = now;
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date(now));
    }

    /**
     * Deflate compression of the text in the encoding UTF-8.
     *
     * @throws UnsupportedEncodingException when the Java runtime lacks the encoding UTF-8
     */
    public static byte[] zipString(String text) throws UnsupportedEncodingException {
        if (text == null) {
            return null;
        }
        // A default Deflater writes zlib-wrapped data, which the default Inflater in unzipString
        // expects.
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(text.getBytes(ZIP_STRING_ENCODING));
            deflater.finish();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                int n = deflater.deflate(buffer);
                bos.write(buffer, 0, n);
            }
            return bos.toByteArray();
        } finally {
            // end() frees the native memory of the Deflater at once instead of at garbage
            // collection.
            deflater.end();
        }
    }

    /**
     * Text of the compressed bytes made by {@link #zipString(String)}.
     *
     * @throws DataFormatException when the bytes are no deflate-compressed data
     * @throws UnsupportedEncodingException when the Java runtime lacks the encoding UTF-8
     */
    public static String unzipString(byte[] zipped) throws UnsupportedEncodingException, DataFormatException {
        if (zipped == null) {
            return null;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(zipped);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // With truncated input or data needing a preset dictionary inflate would keep
                // returning 0; this ends the loop with an exception.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Compressed text is incomplete");
                }
                bos.write(buffer, 0, n);
            }
            return new String(bos.toByteArray(), ZIP_STRING_ENCODING);
        } finally {
            inflater.end();
        }
    }

    /** Encoding of the texts compressed by {@link #zipString(String)}. */
    private static final String ZIP_STRING_ENCODING = "UTF-8";

    /* ============================================================================================
     * Printing batches and external commands
     * ============================================================================================ */

    /**
     * Prints a text file through the batch file "PRINT" + documentType + ".BAT" of the print batch
     * folder (see {@link #printAsciiSticker}).
     */
    public static int printAsciiFile(Object errorLog, String batchPath, String workstationCode, String documentType, String fileName, String plantCode) {
        return printAsciiSticker(errorLog, batchPath, "PRINT" + documentType + ".BAT", workstationCode, fileName, plantCode);
    }

    /**
     * Prints a text file through the batch file "PRINT" + documentType + ".BAT" of the default
     * print batch folder (system property "printBatchPath", else the working folder).
     */
    public static int printAsciiFile(Object errorLog, String workstationCode, String documentType, String fileName, String plantCode) {
        String batchPath = System.getProperty("printBatchPath", System.getProperty("user.dir"));
        return printAsciiFile(errorLog, batchPath, workstationCode, documentType, fileName, plantCode);
    }

    /**
     * Runs the print batch file of the print batch folder with the workstation, the file name and
     * the plant as arguments, and waits for it. Returns the exit code, -1 when it could not run;
     * problems are written to the error log.
     */
    public static int printAsciiSticker(Object errorLog, String batchPath, String batchFileName, String workstationCode, String fileName, String plantCode) {
        File batch = new File(batchPath, batchFileName);
        if (!batch.isFile()) {
            writeToLog(errorLog, "Print batch " + batch.getPath() + " not found, " + fileName + " not printed");
            return -1;
        }
        List<String> command = new ArrayList<String>();
        // ProcessBuilder cannot start a .BAT file directly on Windows; cmd /c runs it.
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            command.add("cmd");
            command.add("/c");
        }
        command.add(batch.getAbsolutePath());
        // Null becomes "" so the batch always gets its three arguments in the same positions.
        command.add(workstationCode == null ? "" : workstationCode);
        command.add(fileName == null ? "" : fileName);
        command.add(plantCode == null ? "" : plantCode);
        return runProcess(errorLog, new ProcessBuilder(command).directory(new File(batchPath)));
    }

    /**
     * Runs an operating system command line (arguments separated by spaces, double quotes group an
     * argument) and waits for it. Its output goes to the error log. Returns the exit code.
     */
    public static int executeCommand(Object errorLog, String commandLine) {
        List<String> command = new ArrayList<String>();
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        boolean inArg = false;
        for (int i = 0; i < commandLine.length(); i++) {
            char c = commandLine.charAt(i);
            // Quotes only group and are not passed on: copy "a b.txt" c gives [copy, a b.txt, c],
            // and "" gives an empty argument. Only the space separates; no shell interprets
            // wildcards or redirections.
            if (c == '"') {
                quoted = !quoted;
                inArg = true;
            } else if (c == ' ' && !quoted) {
                if (inArg) {
                    command.add(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            command.add(arg.toString());
        }
        return runProcess(errorLog, new ProcessBuilder(command));
    }

    private static int runProcess(Object errorLog, ProcessBuilder pb) {
        // Standard error is merged into the output, so one reader drains everything.
        pb.redirectErrorStream(true);
        try {
            Process p = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String line;
                // All output is read before waitFor; a child writing more than the pipe holds
                // would otherwise block for ever. The platform default charset decodes it.
                while ((line = reader.readLine()) != null) {
                    writeToLog(errorLog, line);
                }
            } finally {
                reader.close();
            }
            int exit = p.waitFor();
            if (exit != 0) {
                writeToLog(errorLog, "Command " + pb.command() + " ended with exit code " + exit);
            }
            return exit;
        } catch (IOException e) {
            writeToLog(errorLog, "Command " + pb.command() + " could not run: " + e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
            writeToLog(errorLog, "Command " + pb.command() + " was interrupted");
            return -1;
        }
    }

    /** Writes a line to the given log (a writer, print stream or log4j logger) and to the server log. */
    private static void writeToLog(Object log, String line) {
        try {
            if (log instanceof PrintStream) {
                ((PrintStream) log).println(line);
            } else if (log instanceof Writer) {
                ((Writer) log).write(line + System.lineSeparator());
                ((Writer) log).flush();
            } else if (log instanceof Logger) {
                ((Logger) log).info(line);
                // A log4j logger gets the line only there; every other target, null included, also
                // goes to the server log.
                return;
            }
        } catch (IOException e) {
            logger.warn("Cannot write to the error log: " + e.getMessage());
        }
        logger.info(line);
    }

    /* ============================================================================================
     * Runtime helpers
     * ============================================================================================ */

    /** One garbage collection run with finalization. */
    public static void _runGC() {
        System.runFinalization();
        System.gc();
        // Recorded so tryToRunGc can hold further runs off for 30 seconds.
        lastGcTime = System.currentTimeMillis();
    }

    /** Runs the garbage collector until the used memory no longer goes down (at most 10 times). */
    public static void runGC() {
        long used = usedMemory();
        long before = Long.MAX_VALUE;
        // before starts at Long.MAX_VALUE, so there is at least one run; it stops once a run frees
        // nothing or after 10 runs.
        for (int i = 0; i < 10 && used < before; i++) {
            _runGC();
            Thread.yield();
            before = used;
            used = usedMemory();
        }
    }

    /** Runs the garbage collector unless it ran less than 30 seconds ago. */
    public static void tryToRunGc() {
        // lastGcTime starts at 0, so the first call always runs.
        if (System.currentTimeMillis() - lastGcTime >= GC_MIN_INTERVAL_MILLIS) {
            _runGC();
        }
    }

    /** Memory in use in the JVM, in bytes. */
    public static long usedMemory() {
        Runtime rt = Runtime.getRuntime();
        // Committed heap minus its free part; memory outside the heap is not counted.
        return rt.totalMemory() - rt.freeMemory();
    }

    /**
     * Runs the task on the Swing event thread (directly when already on it) and waits until it
     * has run.
     */
    public static void executeOnEventDispatchThread(Runnable task) throws java.lang.reflect.InvocationTargetException, InterruptedException {
        // invokeAndWait must not be called on the event thread itself, hence the direct run. A
        // RuntimeException of the task reaches the caller as it is here, but wrapped in
        // InvocationTargetException from other threads.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeAndWait(task);
        }
    }

    /**
     * Shuts the executor down, waits up to the timeout for running tasks, then cancels what is
     * still running and waits once more.
     */
    public static void shutdownAndAwaitTerminationExecutorService(ExecutorService executor, long timeoutMillis) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            // The total wait can reach twice timeoutMillis.
            if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    logger.warn("Executor service did not terminate");
                }
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting: the tasks are cancelled and the interrupt flag is kept
            // for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Version of a package on the class path: the specification version when specification is
     * set, else the implementation version. Throws when the package is not on the class path.
     */
    public static String getVersionPackage(String packageName, boolean specification) throws ClassNotFoundException {
        // Package.getPackage finds a package only once one of its classes has been loaded;
        // versions come from the jar manifest, and a missing one gives "".
        Package p = Package.getPackage(packageName);
        if (p == null) {
            throw new ClassNotFoundException("Package " + packageName + " not found");
        }
        String version = specification ? p.getSpecificationVersion() : p.getImplementationVersion();
        return version == null ? "" : version;
    }

    /* ============================================================================================
     * Configuration lookups
     * ============================================================================================ */

    /**
     * Charset name for the value of the system setting EXPORTCHARSET: 0 ISO-8859-1 (default),
     * 1 windows-1252, 2 IBM850, 3 UTF-8, 4 windows-1250, 5 ISO-8859-2, 6 IBM437, 7 ISO-8859-15.
     */
    public static String getCharsetForSystemSetting(int setting) {
        switch (setting) {
            case 1: return "windows-1252";
            case 2: return "IBM850";
            case 3: return "UTF-8";
            case 4: return "windows-1250";
            case 5: return "ISO-8859-2";
            case 6: return "IBM437";
            case 7: return "ISO-8859-15";
            // Any other value, negative ones included, gives ISO-8859-1.
            default: return "ISO-8859-1";
        }
    }

    /**
     * Locale for an application language code: "NL_BE" gives nl_BE, a plain code such as "NL"
     * gives that language with the country of the server.
     */
    public static Locale getLocale(String languageCode) {
        if (languageCode == null || languageCode.trim().length() == 0) {
            return Locale.getDefault();
        }
        // Both "NL_BE" and "nl-BE" split into language and country; parts after the second are
        // ignored.
        String[] parts = languageCode.trim().split("[_-]");
        if (parts.length > 1) {
            return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase());
        }
        // A plain code takes the server country: "NL" on a server with country BE gives nl_BE.
        return new Locale(parts[0].toLowerCase(), Locale.getDefault().getCountry());
    }

    /** Folder of the hand held terminal data dictionary (system property "dictionaryLoc"). */
    public static String getDictionaryLoc() {
        return System.getProperty("dictionaryLoc", System.getProperty("user.dir"));
    }

    /** Whether the PDA invoice export is built by the database (system property "useOracleExpInvPDA"). */
    public static boolean getUseOracleExpInvPDA() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        return Boolean.getBoolean("useOracleExpInvPDA");
    }

    /** Maps key handed to the clients, from the system property "clientGoogleApiKey" ("" when not set). */
    public static String getClientGoogleApiKey() {
        return System.getProperty("clientGoogleApiKey", "");
    }
}
