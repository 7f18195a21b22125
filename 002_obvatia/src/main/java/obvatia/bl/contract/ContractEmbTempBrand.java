package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Link of a contract emblem template to a contract brand.
 */
public class ContractEmbTempBrand extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Brand kept by ID, while the template is kept as an object reference.
	 */
	private long contractBrandID;
	private ContractEmbTemp contractEmbTemp;

	/**
	 * dbFlag starts as ' '; set 'I', 'U' or 'D' to have the change written.
	 */
	public ContractEmbTempBrand() {
		super();
	}

	public ContractEmbTempBrand(long id) {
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

	public ContractEmbTemp getContractEmbTemp() {
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp) {
		this.contractEmbTemp = contractEmbTemp;
	}
}
