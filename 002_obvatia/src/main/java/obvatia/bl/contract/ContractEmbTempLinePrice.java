/*
 * A GenericPrice subclass that adds only a back reference to its contract emblem template line.
 * Because it is a GenericPrice, it fits the price field of that line.
 */
package obvatia.bl.contract;

import obvatia.bl.customer.GenericPrice;

/**
 * Price of a contract emblem template line without product.
 */
public class ContractEmbTempLinePrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private ContractEmbTempLine contractEmbTempLine;

	public ContractEmbTempLinePrice() {
		super();
	}

	public ContractEmbTempLinePrice(long id) {
		super(id);
	}

	public ContractEmbTempLine getContractEmbTempLine() {
		return contractEmbTempLine;
	}

	public void setContractEmbTempLine(ContractEmbTempLine contractEmbTempLine) {
		this.contractEmbTempLine = contractEmbTempLine;
	}
}
