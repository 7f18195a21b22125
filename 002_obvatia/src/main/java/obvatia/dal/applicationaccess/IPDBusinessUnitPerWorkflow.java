package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.BusinessUnitPerWorkflow;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the business units a workflow is used in.
 */
public interface IPDBusinessUnitPerWorkflow {

	/**
	 * The business units of the workflow.
	 */
	public ArrayList<BusinessUnitPerWorkflow> getBusinessUnitPerWorkflow(long workflowID) throws ServerArchipelException;

	/**
	 * Removes the business unit from the workflow.
	 */
	public void removeBusinessUnitPerWorkflow(long workflowID, long businessUnitID) throws ServerArchipelException;
}
