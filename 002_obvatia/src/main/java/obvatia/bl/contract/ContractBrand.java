package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Brand of a contract: a named set of contract products, emblem templates and wearer functions
 * that can be given to contract customers.
 */
public class ContractBrand extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Holds the owning contract as a bare ID rather than a Contract reference. It stays 0 until
	 * set.
	 */
	private long contractID;
	private String code;
	private String description;

	public ContractBrand() {
		super();
	}

	public ContractBrand(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Accepts any char. The flag starts as ' ', so a new brand is not marked for insert until it
	 * is set to 'I'.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
