/*
 * Holds one quantity management group of a contract: a code, a description, the contract's numeric
 * ID, and two lists for its customers and its per-product limits. Both lists start empty and each
 * getter returns the live ArrayList, so changes made through a getter change this group. The
 * setters store the caller's list itself, and the dbFlag field carries the pending database
 * action.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Quantity management group of a contract, with its product limits and customers.
 */
public class ContractQM extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private String code;
	private ArrayList<ContractCustomerQM> contractCustomers = new ArrayList<>();
	/**
	 * The contract is held by ID only and reads 0 until set. The product limits, by contrast, hold
	 * this group as an object reference.
	 */
	private long contractID;
	private ArrayList<ContractProductQMGLimit> contractProducts = new ArrayList<>();
	private String description;

	public ContractQM() {
		super();
	}

	public ContractQM(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ArrayList<ContractCustomerQM> getContractCustomers() {
		return contractCustomers;
	}

	public void setContractCustomers(ArrayList<ContractCustomerQM> contractCustomers) {
		this.contractCustomers = contractCustomers;
	}

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public ArrayList<ContractProductQMGLimit> getContractProducts() {
		return contractProducts;
	}

	public void setContractProducts(ArrayList<ContractProductQMGLimit> contractProducts) {
		this.contractProducts = contractProducts;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
