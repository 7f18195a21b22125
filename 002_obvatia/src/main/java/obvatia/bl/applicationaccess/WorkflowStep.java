/*
 * Describes one workflow step: its parent workflow, an order number, an int step type, optional
 * dialog, report and URL parts, lists of instruction and text children, and a change flag. The
 * nested comparator sorts steps by order number and breaks ties by ID, which gives a repeatable
 * total order.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Workflow step as loaded and stored by its persistence delegate.
 */
public class WorkflowStep extends PersistentObjectDesc implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private WorkflowStepDlg dialog;
	private ArrayList<WorkflowStepInst> instructions = new ArrayList<>();
	private WorkflowStepRpt report;
	private short sequenceNumber;
	private int stepType;
	private ArrayList<WorkflowStepText> text = new ArrayList<>();
	private WorkflowStepUrl url;
	/**
	 * Back reference to the owning workflow. Setting it does not add this step to that workflow's
	 * step list, so the caller must set both sides.
	 */
	private Workflow workflow;
	private boolean active;

	public WorkflowStep() {
		super();
	}

	public WorkflowStep(long id) {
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

	public WorkflowStepDlg getDialog() {
		return dialog;
	}

	public void setDialog(WorkflowStepDlg dialog) {
		this.dialog = dialog;
	}

	public ArrayList<WorkflowStepInst> getInstructions() {
		return instructions;
	}

	public void setInstructions(ArrayList<WorkflowStepInst> instructions) {
		this.instructions = instructions;
	}

	public WorkflowStepRpt getReport() {
		return report;
	}

	public void setReport(WorkflowStepRpt report) {
		this.report = report;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getStepType() {
		return stepType;
	}

	public void setStepType(int stepType) {
		this.stepType = stepType;
	}

	public ArrayList<WorkflowStepText> getText() {
		return text;
	}

	public void setText(ArrayList<WorkflowStepText> text) {
		this.text = text;
	}

	public WorkflowStepUrl getUrl() {
		return url;
	}

	public void setUrl(WorkflowStepUrl url) {
		this.url = url;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}


	/**
	 * Orders steps by sequence number, then by ID.
	 */
	public static class MyStepComparator implements Comparator<WorkflowStep>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(WorkflowStep first, WorkflowStep second) {
			// Integer.compare widens both shorts to int, so negative numbers sort first; for
			// example, steps numbered -1, 2 and 10 come out in that order.
			int result = Integer.compare(first.getSequenceNumber(), second.getSequenceNumber());
			if (result != 0) {
				return result;
			}
			// Equal sequence numbers fall back to ID: two steps numbered 3 with IDs 42 and 17 sort
			// as 17, then 42, so the result never depends on input order when IDs differ.
			return Long.compare(first.getID(), second.getID());
		}
	}

}
