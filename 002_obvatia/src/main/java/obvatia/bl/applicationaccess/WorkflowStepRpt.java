package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Workflow step rpt as loaded and stored by its persistence delegate.
 */
public class WorkflowStepRpt extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts null, so getDialog returns null until a Dialogs object is set.
	 */
	private Dialogs dialog;

	public WorkflowStepRpt() {
		super();
	}

	public WorkflowStepRpt(long id) {
		super(id);
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

}
