/*
 * A GenericPrice subclass whose only addition is a back reference to the contract emblem template
 * it prices; the reference is null until a caller sets it.
 */
package obvatia.bl.contract;

import obvatia.bl.customer.GenericPrice;

/**
 * Price of a contract emblem template.
 */
public class ContractEmbTempPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private ContractEmbTemp contractEmbTemp;

	public ContractEmbTempPrice() {
		super();
	}

	public ContractEmbTempPrice(long id) {
		super(id);
	}

	public ContractEmbTemp getContractEmbTemp() {
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp) {
		this.contractEmbTemp = contractEmbTemp;
	}
}
