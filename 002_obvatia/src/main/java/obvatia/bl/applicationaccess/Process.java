package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Process as loaded and stored by its persistence delegate.
 */
public class Process extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String logFileName;
	private boolean active;
	private String description;

	public Process() {
		super();
	}

	public Process(long id) {
		super(id);
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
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
