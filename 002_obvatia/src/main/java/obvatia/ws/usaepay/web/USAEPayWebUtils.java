package obvatia.ws.usaepay.web;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Conversions between the server's date types and the ones of the eBizCharge service.
 */
public final class USAEPayWebUtils {

	private USAEPayWebUtils() {
	}

	/**
	 * Returns a Calendar in the default time zone holding the same moment, or null for null.
	 */
	public static Calendar convertTimestampToCalendar(Timestamp timestamp) {
		if (timestamp == null) {
			return null;
		}
		// getInstance uses the default time zone, and only the instant is copied, so the clock
		// reading depends on the server's zone. Timestamp nanos below a millisecond are lost.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp.getTime());
		return calendar;
	}

	/**
	 * Returns the moment of a Calendar as a Timestamp, or null for null.
	 */
	public static Timestamp convertCalendarToTimestamp(Calendar calendar) {
		if (calendar == null) {
			return null;
		}
		return new Timestamp(calendar.getTimeInMillis());
	}
}
