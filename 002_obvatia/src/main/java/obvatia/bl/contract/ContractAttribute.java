package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Attribute of a contract product that can be checked for compliancy, with its group, sequence
 * and the rule used when it has no value.
 */
public class ContractAttribute extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String factoryName;
	/**
	 * The int fields start at 0, so an unset group, no-value rule or sequence reads the same as an
	 * explicit 0. This class gives no meaning to noValueRule values.
	 */
	private int groupNumber;
	private String internalName;
	private int noValueRule;
	private int sequenceNumber;

	public ContractAttribute() {
		super();
	}

	public ContractAttribute(long id) {
		super(id);
	}

	public String getFactoryName() {
		return factoryName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public int getGroupNumber() {
		return groupNumber;
	}

	public void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public int getNoValueRule() {
		return noValueRule;
	}

	public void setNoValueRule(int noValueRule) {
		this.noValueRule = noValueRule;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
