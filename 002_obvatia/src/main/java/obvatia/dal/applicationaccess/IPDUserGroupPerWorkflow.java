package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserGroupPerWorkflow;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the user groups a workflow is offered to.
 */
public interface IPDUserGroupPerWorkflow {

	/**
	 * The user groups of the workflow.
	 */
	public ArrayList<UserGroupPerWorkflow> getUserGroupsPerWorkflow(long workflowID) throws ServerArchipelException;
}
