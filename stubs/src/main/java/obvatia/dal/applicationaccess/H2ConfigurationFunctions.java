// Stands in for Oracle's built-in TO_NUMBER and the schema's ISNUMERIC function, which the H2 stand-in
// database lacks;
// h2-schema-config.sql registers it as an H2 alias.
package obvatia.dal.applicationaccess;

import java.math.BigDecimal;

/**
 * Static bodies of the Oracle functions the configuration delegates call.
 */
public final class H2ConfigurationFunctions {

	private H2ConfigurationFunctions() {
	}

	/**
	 * to_number(text) as Oracle computes it for plain numbers: null stays null, surrounding blanks
	 * are ignored, anything that is no number raises an error (ORA-01722 in Oracle).
	 */
	public static BigDecimal toNumber(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid number: " + text);
		}
	}

	/**
	 * isnumeric(text): 1 when the text is a number (as to_number reads it), otherwise 0.
	 */
	public static Integer isNumeric(String text) {
		if (text == null || text.trim().isEmpty()) {
			return 0;
		}
		try {
			new BigDecimal(text.trim());
			return 1;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
