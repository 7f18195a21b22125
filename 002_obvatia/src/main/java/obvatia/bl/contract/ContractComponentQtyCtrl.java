package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Quantity control component of a contract: whether wearer and customer product list quantities
 * are controlled. Stored under the contract ID.
 */
public class ContractComponentQtyCtrl extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean cplQtyControl;
	private boolean wearerQtyControl;

	public ContractComponentQtyCtrl() {
		super();
	}

	public ContractComponentQtyCtrl(long id) {
		super(id);
	}

	public boolean isCplQtyControl() {
		return cplQtyControl;
	}

	public void setCplQtyControl(boolean cplQtyControl) {
		this.cplQtyControl = cplQtyControl;
	}

	public boolean isWearerQtyControl() {
		return wearerQtyControl;
	}

	public void setWearerQtyControl(boolean wearerQtyControl) {
		this.wearerQtyControl = wearerQtyControl;
	}

	/**
	 * Quantity control settings of the contract with the given ID. With defaults set, both
	 * controls are off, as for a contract without stored settings.
	 */
	public ContractComponentQtyCtrl(long id, boolean withDefaults) {
		super(id);
		// Both fields already start false, so passing true or false gives the same object. A
		// different default would have to be set in this branch.
		if (withDefaults) {
			this.wearerQtyControl = false;
			this.cplQtyControl = false;
		}
	}
}
