package obvatia.util;

import java.io.File;
import java.util.Calendar;

/**
 * Small static helpers for dates, strings and folders used by import and export jobs.
 */
public final class HelperTools {

    private HelperTools() {
    }

    /**
     * Date from a number in the form yyyyMMdd, for example 20991231 or 2.0991231E07.
     */
    public static java.sql.Date doubleToSQLDate(double yyyymmdd) {
        // Rounding guards against floating-point error, for example 20991230.9999999 becomes
        // 20991231, which gives year 2099, month 12, day 31.
        long value = Math.round(yyyymmdd);
        int year = (int) (value / 10000L);
        int month = (int) ((value / 100L) % 100L);
        int day = (int) (value % 100L);
        Calendar cal = Calendar.getInstance();
        // Clears the time of day, so the date is midnight in the default time zone.
        cal.clear();
        // Calendar months count from 0. The calendar is lenient, so an impossible day rolls over,
        // for example 20990230 gives 2 March 2099.
        cal.set(year, month - 1, day);
        return new java.sql.Date(cal.getTimeInMillis());
    }

    /** The date the given number of days (may be negative) after date. */
    public static java.sql.Date getDatePlusDays(java.util.Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The result may fall in another month or year.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return new java.sql.Date(cal.getTimeInMillis());
    }

    /**
     * Creates the folder (with missing parent folders) when it does not exist.
     *
     * @return true when the folder exists afterwards
     */
    public static boolean makeFolder(String path) {
        // Null or blank paths give false without touching the disk.
        if (path == null || path.trim().length() == 0) {
            return false;
        }
        File dir = new File(path);
        // An existing folder gives true without calling mkdirs.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The text without the leading characters c, for example "000123" and '0' give "123". A text
     * of only c characters gives "".
     */
    public static String trimLeadingChar(String text, char c) {
        if (text == null) {
            return null;
        }
        int i = 0;
        while (i < text.length() && text.charAt(i) == c) {
            i++;
        }
        // When every character is c, i equals the length and the result is "".
        return text.substring(i);
    }

    /** The text without leading and trailing blanks; "" for null. */
    public static String trim2(String text) {
        return text == null ? "" : text.trim();
    }
}
