package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Attribute of a compliancy group of a contract: one contract attribute of the group with the
 * factory name of the attribute.
 */
public class CompliancyGroupAttributes extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The reference to the contract is null until set, and the factory name is stored unchecked.
	 */
	private Contract contract;
	private String factoryName;

	public CompliancyGroupAttributes() {
		super();
	}

	public CompliancyGroupAttributes(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Stores any char. A new instance starts at ' ', which reads as loaded and unchanged, so a new
	 * row needs 'I' set here.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public String getFactoryName() {
		return factoryName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}
}
