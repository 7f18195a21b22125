// Stands in for Oracle's built-in MONTHS_BETWEEN, which the H2 stand-in database lacks;
// h2-schema-contract.sql registers it as an H2 alias.
package obvatia.dal.contract;

import java.sql.Date;
import java.time.LocalDate;

/**
 * Static bodies of the Oracle date functions the contract delegates call.
 */
public final class H2ContractFunctions
{
	private H2ContractFunctions()
	{
	}

	/**
	 * months_between(date1, date2) as Oracle computes it: whole months when both dates fall on the
	 * same day of the month or both on the last day of their month, otherwise the month difference
	 * plus the day difference in 31sts of a month (negative when date1 is earlier).
	 */
	public static Double monthsBetween(Date date1, Date date2)
	{
		if (date1 == null || date2 == null)
			return null;
		// The time of day is dropped; Oracle counts it in the fraction.
		LocalDate d1 = date1.toLocalDate();
		LocalDate d2 = date2.toLocalDate();
		int months = (d1.getYear() - d2.getYear()) * 12 + d1.getMonthValue() - d2.getMonthValue();
		boolean bothLastDays = d1.getDayOfMonth() == d1.lengthOfMonth() && d2.getDayOfMonth() == d2.lengthOfMonth();
		if (d1.getDayOfMonth() == d2.getDayOfMonth() || bothLastDays)
			return Double.valueOf(months);
		return Double.valueOf(months + (d1.getDayOfMonth() - d2.getDayOfMonth()) / 31.0);
	}
}
