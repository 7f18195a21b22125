package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A user group a workflow is offered to, stored as a child of the workflow.
 */
public class UserGroupPerWorkflow extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The workflow and the group together form the link; both are set separately through the
	 * setters.
	 */
	private Workflow workflow;

	private UserGroup userGroup;

	/**
	 * Starts with no workflow and no group and flag ' '.
	 */
	public UserGroupPerWorkflow() {
		super();
	}

	public UserGroupPerWorkflow(long id) {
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

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}
}
