package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Workflow step url as loaded and stored by its persistence delegate.
 */
public class WorkflowStepUrl extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Adds no fields, so all it holds comes from PersistentObject.
	 */
	public WorkflowStepUrl() {
		super();
	}

	public WorkflowStepUrl(long id) {
		super(id);
	}


}
