package obvatia.bl.scan;

/**
 * Helpers for reading the lines of a shuttle import file. A line holds its fields separated by
 * semicolons; a line without semicolon is read as tab separated.
 */
public final class ImportShuttleProcessServerUtils {

	private ImportShuttleProcessServerUtils() {
	}

	/**
	 * The field with the given index (0 is the first field) of the import line, without
	 * surrounding blanks; null when the line is null or has fewer fields.
	 */
	public static String extractField(int index, String importLine) {
		if (importLine == null || index < 0) {
			return null;
		}
		// One semicolon anywhere makes the whole line semicolon separated.
		String separator = importLine.indexOf(';') >= 0 ? ";" : "\t";
		// Limit -1 keeps trailing empty fields: "a;b;" splits into three fields.
		String[] fields = importLine.split(separator, -1);
		if (index >= fields.length) {
			return null;
		}
		return fields[index].trim();
	}
}
