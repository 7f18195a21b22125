package obvatia.bl.customer;

/**
 * EAN-13 numbers for EDIFACT messages, built from the location number (ILN/GLN) of the sending
 * business unit and a local item number.
 */
public final class EDIFactNumber {

	/**
	 * Number of digits of the company prefix taken from the location number.
	 */
	private static final int PREFIX_DIGITS = 7;

	/**
	 * Residual value lines get item numbers from this offset on, so they never clash with the
	 * numbers of the normal lines.
	 */
	private static final long RESIDUAL_VALUE_OFFSET = 90000L;

	private EDIFactNumber() {
	}

	/**
	 * Builds the EAN-13 number: the first 7 digits of the 13 digit location number as company
	 * prefix, the item number as 5 digit item reference (plus 90000 for residual value lines) and
	 * the EAN check digit. For example location 8712345000004 and item 12 give 8712345000127.
	 */
	public static long calculateEANNumber(long ilnNumber, long eanNumber, boolean isForResidValueLines) {
		long prefix = ilnNumber;
		long limit = (long) Math.pow(10, PREFIX_DIGITS);
		// Trailing digits are dropped until at most 7 remain, so 8712345000004 becomes 8712345. A
		// shorter location number is kept whole.
		while (prefix >= limit) {
			prefix /= 10;
		}
		// Only the last 5 digits are kept, so item 123456 gives 23456.
		long reference = eanNumber % 100000L;
		if (isForResidValueLines) {
			// The modulo keeps the reference at 5 digits, so item 12 gives 90012.
			reference = (RESIDUAL_VALUE_OFFSET + reference) % 100000L;
		}
		// The prefix is followed by the 5-digit reference: 8712345 and 12 give 871234500012.
		long twelveDigits = prefix * 100000L + reference;
		return twelveDigits * 10 + checkDigit(twelveDigits);
	}

	/**
	 * EAN check digit of a 12 digit number: digits at odd positions from the right count three
	 * times, the check digit brings the sum to a multiple of 10.
	 */
	static int checkDigit(long twelveDigits) {
		int sum = 0;
		long rest = twelveDigits;
		// Always exactly 12 digits are read, so missing leading digits count as zeros.
		for (int position = 1; position <= 12; position++) {
			int digit = (int) (rest % 10);
			sum += position % 2 == 1 ? digit * 3 : digit;
			rest /= 10;
		}
		// For 871234500012 the sum is 63, giving 7. The outer modulo turns a sum that is already a
		// multiple of 10 into 0 instead of 10.
		return (10 - sum % 10) % 10;
	}
}
