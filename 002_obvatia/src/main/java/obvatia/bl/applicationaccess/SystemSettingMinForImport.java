package obvatia.bl.applicationaccess;

/**
 * A cached system setting read from a debug export file instead of the database; the value is
 * already converted by the file reader.
 */
public class SystemSettingMinForImport extends SystemSettingMin {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled only through the inherited setters, so no conversion or logging runs.
	 */
	public SystemSettingMinForImport() {
		super();
	}
}
