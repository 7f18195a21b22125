package obvatia.bl.database;

import obvatia.bl.PersistentObject;

/**
 * A database script (SQL) kept in the database: run before, during or after a plant process, or for an invoice, whose output is then written to a file.
 */
public class DatabaseScript extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/** the SQL statements of the script */
	private String script;
	/** false while the script may not be run */
	private boolean active;
	/** prefix of the output file of an invoice script */
	private String fileNamePrefix;
	/** extension of the output file of an invoice script */
	private String fileNameExtension;
	/** where the output file goes: 0 = export path of the plant per debtor, 1 = the specific location */
	private int storeLocation;
	/** folder used when the store location is 1 */
	private String specificLocation;

	/**
	 * A new script starts inactive, with store location 0 and all texts null.
	 */
	public DatabaseScript() {
		super();
	}

	public DatabaseScript(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getFileNamePrefix() {
		return fileNamePrefix;
	}

	public void setFileNamePrefix(String fileNamePrefix) {
		this.fileNamePrefix = fileNamePrefix;
	}

	public String getFileNameExtension() {
		return fileNameExtension;
	}

	public void setFileNameExtension(String fileNameExtension) {
		this.fileNameExtension = fileNameExtension;
	}

	public int getStoreLocation() {
		return storeLocation;
	}

	public void setStoreLocation(int storeLocation) {
		// Any int is accepted; values other than 0 and 1 are stored unchanged.
		this.storeLocation = storeLocation;
	}

	public String getSpecificLocation() {
		return specificLocation;
	}

	public void setSpecificLocation(String specificLocation) {
		// Only consulted for store location 1; kept unchanged otherwise.
		this.specificLocation = specificLocation;
	}
}
