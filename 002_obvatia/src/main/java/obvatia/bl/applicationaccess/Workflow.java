/*
 * Describes one workflow: a code, a display order, an active switch, a step count, and three lists
 * holding its steps, the business units it applies to and the user groups attached to it. The
 * three lists start empty and the getters return the live lists, so callers add or remove entries
 * in place.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Workflow as loaded and stored by its persistence delegate.
 */
public class Workflow extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private ArrayList<BusinessUnitPerWorkflow> businessUnitsPerWorkflow = new ArrayList<>();
	private String code;
	private int displaySequence;
	private ArrayList<UserGroupPerWorkflow> userGroupsPerWorkflow = new ArrayList<>();
	private ArrayList<WorkflowStep> workflowSteps = new ArrayList<>();
	private boolean active;
	/**
	 * A short, so the count ranges from -32768 to 32767. It is stored on its own and never
	 * recomputed from workflowSteps, so the two can differ.
	 */
	private short numberOfSteps;

	public Workflow() {
		super();
	}

	public Workflow(long id) {
		super(id);
	}

	public ArrayList<BusinessUnitPerWorkflow> getBusinessUnitsPerWorkflow() {
		return businessUnitsPerWorkflow;
	}

	public void setBusinessUnitsPerWorkflow(ArrayList<BusinessUnitPerWorkflow> businessUnitsPerWorkflow) {
		this.businessUnitsPerWorkflow = businessUnitsPerWorkflow;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getDisplaySequence() {
		return displaySequence;
	}

	public void setDisplaySequence(int displaySequence) {
		this.displaySequence = displaySequence;
	}

	public ArrayList<UserGroupPerWorkflow> getUserGroupsPerWorkflow() {
		return userGroupsPerWorkflow;
	}

	public void setUserGroupsPerWorkflow(ArrayList<UserGroupPerWorkflow> userGroupsPerWorkflow) {
		this.userGroupsPerWorkflow = userGroupsPerWorkflow;
	}

	public ArrayList<WorkflowStep> getWorkflowSteps() {
		return workflowSteps;
	}

	public void setWorkflowSteps(ArrayList<WorkflowStep> workflowSteps) {
		this.workflowSteps = workflowSteps;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public short getNumberOfSteps() {
		return numberOfSteps;
	}

	public void setNumberOfSteps(short numberOfSteps) {
		this.numberOfSteps = numberOfSteps;
	}

}
