// Stands in for Oracle's built-ins TO_NUMBER and SYS_CONTEXT and the schema's ISNUMERIC function, which
// the H2 stand-in database lacks;
// h2-schema-applicationaccess.sql registers them as H2 aliases.
package obvatia.dal.applicationaccess;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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
	 * sys_context('USERENV', parameter) for the parameters the delegates read: SID (the id of the
	 * database session) and SESSION_USER / CURRENT_USER (the user of the session); null for any
	 * other namespace or parameter, as Oracle answers for an unset context value.
	 */
	public static String sysContext(Connection con, String namespace, String parameter) throws SQLException {
		if (namespace == null || parameter == null || !"USERENV".equalsIgnoreCase(namespace.trim())) {
			return null;
		}
		String sql;
		switch (parameter.trim().toUpperCase()) {
		case "SID":
			sql = "select SESSION_ID()";
			break;
		case "SESSION_USER":
		// Both give the session user; Oracle's CURRENT_USER differs inside definer's-rights code.
		case "CURRENT_USER":
			sql = "select CURRENT_USER";
			break;
		default:
			// Oracle gives values for other USERENV parameters, such as DB_NAME.
			return null;
		}
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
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
