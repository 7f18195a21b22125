/*
 * Extends the generic emblem template line with a back reference to its contract emblem template
 * and with the line's price as a GenericPrice; both stay null until set.
 */
package obvatia.bl.contract;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplateLine;

/**
 * Line (emblem) of a contract emblem template, with its current price.
 */
public class ContractEmbTempLine extends EmblemTemplateLine {

	private static final long serialVersionUID = 1L;

	private ContractEmbTemp contractEmbTemp;
	/**
	 * The field is typed as the concrete GenericPrice, so a ContractEmbTempLinePrice, which
	 * extends it, can be stored here.
	 */
	private GenericPrice price;

	public ContractEmbTempLine() {
		super();
	}

	public ContractEmbTempLine(long id) {
		super(id);
	}

	public ContractEmbTemp getContractEmbTemp() {
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp) {
		this.contractEmbTemp = contractEmbTemp;
	}

	public GenericPrice getPrice() {
		return price;
	}

	public void setPrice(GenericPrice price) {
		this.price = price;
	}
}
