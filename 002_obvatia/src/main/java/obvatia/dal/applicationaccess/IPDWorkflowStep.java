/*
 * Child delegate of workflow steps that adds a load with a flag.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the workflow step records.
 */
public interface IPDWorkflowStep extends IPDPOChild<WorkflowStep> {

	/**
	 * Takes the parent id and onlyActive flag; answers steps typed as WorkflowStep.
	 */
	public ArrayList<WorkflowStep> loadAll(long parentID, boolean onlyActive) throws ServerArchipelException;

}
