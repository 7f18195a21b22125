/*
 * Adds to the generic workflow delegate a maximum lookup, a load by id and a toolbar list.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Workflow;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the workflow records.
 */
public interface IPDWorkflow extends IPersistenceDelegate<Workflow> {

	/**
	 * Answers an int, not a long.
	 */
	public int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException;

	public Workflow getWorkflowForWizardMenu(long workflowID) throws ServerArchipelException;

	/**
	 * Takes a business unit id and a user group id; the answer is typed as Workflow.
	 */
	public ArrayList<Workflow> getAllWorkflowsForToolbar(long businessUnitID, long userGroupID) throws ServerArchipelException;

}
