/*
 * Links one contract to one contract attribute and records an int compliancy rule for that
 * pairing, as a plain bean filled through setters after construction.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Compliancy rule of a contract for one contract attribute.
 */
public class ContractCompliancy extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Contract contract;
	private ContractAttribute contractAttribute;
	/**
	 * A bare int with no constants in this class, so the code that reads it fixes its meaning; it
	 * is 0 until set.
	 */
	private int compliancyRule;

	public ContractCompliancy() {
		super();
	}

	public ContractCompliancy(long id) {
		super(id);
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public ContractAttribute getContractAttribute() {
		return contractAttribute;
	}

	public void setContractAttribute(ContractAttribute contractAttribute) {
		this.contractAttribute = contractAttribute;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}
}
