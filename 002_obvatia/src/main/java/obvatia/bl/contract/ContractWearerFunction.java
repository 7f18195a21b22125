/*
 * Holds one wearer function allowed in a contract. It links a WearerFunction reference to the
 * contract by the contract's numeric ID, with an int compliancy rule. The dbFlag field carries the
 * pending database action.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerFunction;

/**
 * Wearer function allowed in a contract.
 */
public class ContractWearerFunction extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The contract is kept by ID and reads 0 until set. ContractStdInventory and
	 * ContractWearerFuncBrand, in contrast, refer to this object by reference.
	 */
	private long contractID;
	private WearerFunction wearerFunction;
	private int compliancyRule;

	public ContractWearerFunction() {
		super();
	}

	public ContractWearerFunction(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}
}
