package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Link of a contract wearer function to a contract brand.
 */
public class ContractWearerFuncBrand extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The brand is held as an ID, while the function is held as an object.
	 */
	private long contractBrandID;
	private ContractWearerFunction contractWearerFunction;

	public ContractWearerFuncBrand() {
		super();
	}

	public ContractWearerFuncBrand(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getContractBrandID() {
		return contractBrandID;
	}

	public void setContractBrandID(long contractBrandID) {
		this.contractBrandID = contractBrandID;
	}

	public ContractWearerFunction getContractWearerFunction() {
		return contractWearerFunction;
	}

	/**
	 * Does not check that the function belongs to the same contract as the brand.
	 */
	public void setContractWearerFunction(ContractWearerFunction contractWearerFunction) {
		this.contractWearerFunction = contractWearerFunction;
	}
}
