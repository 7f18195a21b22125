/*
 * Groups the lines of one named process inside a process job run, pointing up to the job and
 * holding its lines in a list.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Abs log process job part as loaded and stored by its persistence delegate.
 */
public class AbsLogProcessJobPart extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private AbsLogProcessJob absLogProcessJob;
	/**
	 * Starts as an empty list, so getAllAbsLogProcessJobLines returns null only after the setter
	 * was called with null. The raw type admits any element, so readers must cast what they take
	 * out.
	 */
	private ArrayList allAbsLogProcessJobLines = new ArrayList();
	private String processName;

	public AbsLogProcessJobPart() {
		super();
	}

	public AbsLogProcessJobPart(long id) {
		super(id);
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public ArrayList getAllAbsLogProcessJobLines() {
		return allAbsLogProcessJobLines;
	}

	public void setAllAbsLogProcessJobLines(ArrayList allAbsLogProcessJobLines) {
		this.allAbsLogProcessJobLines = allAbsLogProcessJobLines;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

}
