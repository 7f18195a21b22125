package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Line of a compliancy template: the suggested compliancy rule for one contract attribute.
 */
public class CompliancyTemplateLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * A plain int with no range check; it stays 0 until set.
	 */
	private int compliancyRule;
	private ContractAttribute contractAttribute;

	public CompliancyTemplateLine() {
		super();
	}

	public CompliancyTemplateLine(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Stores any char. A new line starts at ' ', which reads as loaded and unchanged, so a line to
	 * insert needs 'I'.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public ContractAttribute getContractAttribute() {
		return contractAttribute;
	}

	public void setContractAttribute(ContractAttribute contractAttribute) {
		this.contractAttribute = contractAttribute;
	}
}
