/*
 * Pairs an old and a new standard delivery line as two plain references, with no check that they
 * differ or belong together; either one is null until its setter is called.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * CPL transition of the customer data, as loaded and stored by its persistence delegate.
 */
public class CPLTransition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both lines are held as the references passed in, so later changes to those line objects show
	 * through this transition.
	 */
	private StandardDeliveryLine newStandardDeliveryLine;
	private StandardDeliveryLine oldStandardDeliveryLine;

	public CPLTransition() {
		super();
	}

	public CPLTransition(long id) {
		super(id);
	}

	public StandardDeliveryLine getNewStandardDeliveryLine() {
		return newStandardDeliveryLine;
	}

	public void setNewStandardDeliveryLine(StandardDeliveryLine newStandardDeliveryLine) {
		this.newStandardDeliveryLine = newStandardDeliveryLine;
	}

	public StandardDeliveryLine getOldStandardDeliveryLine() {
		return oldStandardDeliveryLine;
	}

	public void setOldStandardDeliveryLine(StandardDeliveryLine oldStandardDeliveryLine) {
		this.oldStandardDeliveryLine = oldStandardDeliveryLine;
	}
}
