package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Process as loaded and stored by its persistence delegate.
 */
public class Process extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String logFileName;
	/**
	 * A new Process is inactive until setActive(true) is called.
	 */
	private boolean active;
	private String description;

	public Process() {
		super();
	}

	public Process(long id) {
		super(id);
	}

	/**
	 * Base name of the process's log files (before "_" and the run's date): the name set, else
	 * "Process" and the process ID, so a process known only by its ID (as the HHT import screen
	 * reads the log of process 14) finds the log its runs write.
	 */
	public String getLogFileName() {
		// For example, with no name set, the process with ID 7 gives "Process7".
		return logFileName != null ? logFileName : "Process" + getID();
	}

	public void setLogFileName(String logFileName) {
		// Passing null restores the default name built from the ID.
		this.logFileName = logFileName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
