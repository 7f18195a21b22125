/*
 * A GenericPrice subclass that adds only a reference to the contract standard inventory line it
 * belongs to; that reference starts null until a caller sets it.
 */
package obvatia.bl.contract;

import obvatia.bl.customer.GenericPrice;

/**
 * Default price of a contract standard (wearer) inventory line.
 */
public class ContractDefWearInvPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private ContractStdInventory contractStdInventory;

	public ContractDefWearInvPrice() {
		super();
	}

	public ContractDefWearInvPrice(long id) {
		super(id);
	}

	public ContractStdInventory getContractStdInventory() {
		return contractStdInventory;
	}

	public void setContractStdInventory(ContractStdInventory contractStdInventory) {
		this.contractStdInventory = contractStdInventory;
	}
}
