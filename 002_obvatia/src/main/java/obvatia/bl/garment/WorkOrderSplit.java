package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work order split of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrderSplit extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * One record links one parent to one child, so each child of a split needs its own record.
	 */
	private WorkOrder parentWorkOrder;
	private WorkOrder childWorkOrder;

	public WorkOrderSplit() {
		super();
	}

	public WorkOrderSplit(long id) {
		super(id);
	}

	public WorkOrder getParentWorkOrder() {
		return parentWorkOrder;
	}

	public void setParentWorkOrder(WorkOrder parentWorkOrder) {
		this.parentWorkOrder = parentWorkOrder;
	}

	public WorkOrder getChildWorkOrder() {
		return childWorkOrder;
	}

	public void setChildWorkOrder(WorkOrder childWorkOrder) {
		this.childWorkOrder = childWorkOrder;
	}

}
