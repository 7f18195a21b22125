package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * A business unit a workflow is offered to, stored as a child of the workflow.
 */
public class BusinessUnitPerWorkflow extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Back reference to the owning workflow. Nothing here checks that it matches the workflow this
	 * link is stored under.
	 */
	private Workflow workflow;

	private BusinessUnit businessUnit;

	public BusinessUnitPerWorkflow() {
		super();
	}

	public BusinessUnitPerWorkflow(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Set 'I', 'U' or 'D' before the workflow is saved. A freshly built object stays ' ' and
	 * counts as unchanged.
	 */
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

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}
}
