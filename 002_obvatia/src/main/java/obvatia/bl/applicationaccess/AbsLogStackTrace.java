/*
 * Holds the stack trace text that belongs to one application log entry, with a link back to that
 * entry.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Abs log stack trace as loaded and stored by its persistence delegate.
 */
public class AbsLogStackTrace extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String stackTrace;
	/**
	 * AbsLog.setAbsLogStackTrace does not set this field, so the caller links both sides.
	 */
	private AbsLog absLog;

	public AbsLogStackTrace() {
		super();
	}

	public AbsLogStackTrace(long id) {
		super(id);
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public AbsLog getAbsLog() {
		return absLog;
	}

	public void setAbsLog(AbsLog absLog) {
		this.absLog = absLog;
	}

}
