/*
 * Holds one entry of the application log as a plain bean with its text, source, type, priority,
 * plant, occurrence count and a link to its stack trace.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * One message of the application log (ABSLOG).
 */
public class AbsLog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Points to the stack trace object, whose own absLog field points back here; setting one side
	 * does not set the other, so callers keep both in step.
	 */
	private AbsLogStackTrace absLogStackTrace;
	private String logSource;
	private int logType;
	private String message;
	private Plant plant;
	private int priority;
	/**
	 * Starts at 0 with either constructor; only setNoOfOccurencies changes it.
	 */
	private long noOfOccurencies;

	public AbsLog() {
		super();
	}

	public AbsLog(long id) {
		super(id);
	}

	public AbsLogStackTrace getAbsLogStackTrace() {
		return absLogStackTrace;
	}

	public void setAbsLogStackTrace(AbsLogStackTrace absLogStackTrace) {
		this.absLogStackTrace = absLogStackTrace;
	}

	public String getLogSource() {
		return logSource;
	}

	public void setLogSource(String logSource) {
		this.logSource = logSource;
	}

	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getNoOfOccurencies() {
		return noOfOccurencies;
	}

	public void setNoOfOccurencies(long noOfOccurencies) {
		this.noOfOccurencies = noOfOccurencies;
	}

}
