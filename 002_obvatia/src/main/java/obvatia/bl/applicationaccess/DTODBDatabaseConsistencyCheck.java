package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * One database consistency check that can be chosen to run: its ID and description. ID 0 stands
 * for all checks.
 */
public class DTODBDatabaseConsistencyCheck extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;

	/**
	 * This form leaves the description null; toString then shows an empty text.
	 */
	public DTODBDatabaseConsistencyCheck() {
		super();
	}

	public DTODBDatabaseConsistencyCheck(long id, String description) {
		super(id);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The description, so that the check can be shown directly in lists.
	 */
	@Override
	public String toString() {
		// A null description becomes "" so a list never shows the word null.
		return description == null ? "" : description;
	}
}
