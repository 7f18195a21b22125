package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkflowStepDlg;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the workflow step dlg records.
 */
public interface IPDWorkflowStepDlg extends IPersistenceDelegate<WorkflowStepDlg> {


}
