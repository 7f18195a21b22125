package obvatia.dto.customer;

import java.util.ArrayList;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

/**
 * Week calculations for delivery schemes.
 */
public final class DeliverySchemeProceduresUtil {

	private DeliverySchemeProceduresUtil() {
	}

	/**
	 * Weeks of a year in which a delivery scheme delivers: every <code>frequency</code> weeks,
	 * starting from week <code>offsetWeek</code> (weeks 1 to the number of weeks of the year).
	 *
	 * @param appServer the application server
	 * @param year the year
	 * @param frequency number of weeks between deliveries (1 or less: every week)
	 * @param offsetWeek first delivery week of the cycle
	 * @return the delivery weeks as Integer, in ascending order
	 */
	public static ArrayList<Integer> getDeliveryWeeksForYear(AppServer appServer, int year, int frequency, int offsetWeek) {
		ArrayList<Integer> weeks = new ArrayList<Integer>();
		int weeksInYear = ABSUtil.getWeeksInYear(year);
		// Clamping also keeps a frequency of 0 from reaching floorMod, which would throw
		// ArithmeticException.
		int step = frequency < 1 ? 1 : frequency;
		for (int week = 1; week <= weeksInYear; week++) {
			// Weeks before offsetWeek qualify too. Frequency 3 with offset 5 gives weeks 2, 5, 8,
			// 11 and so on.
			if (Math.floorMod(week - offsetWeek, step) == 0) {
				weeks.add(Integer.valueOf(week));
			}
		}
		return weeks;
	}
}
