/*
 * Adds a description and an active flag to PersistentObject; active starts false in both
 * constructors, unlike Route, whose active field starts true.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * Stock counting process with its description and active flag.
 */
public class Process extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;
	private boolean active;

	public Process() {
		super();
	}

	public Process(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
