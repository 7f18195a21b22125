/*
 * Holds one message line of a process job part, with its priority, a back link to the part and the
 * insert, update or delete flag required by the IPOChild interface.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Abs log process job line as loaded and stored by its persistence delegate.
 */
public class AbsLogProcessJobLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Set by the caller. Adding this line to the part's list does not set it, and setting it does
	 * not add the line to that list.
	 */
	private AbsLogProcessJobPart absLogProcessJobPart;
	private String message;
	private int priority;

	public AbsLogProcessJobLine() {
		super();
	}

	public AbsLogProcessJobLine(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public AbsLogProcessJobPart getAbsLogProcessJobPart() {
		return absLogProcessJobPart;
	}

	public void setAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart) {
		this.absLogProcessJobPart = absLogProcessJobPart;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

}
