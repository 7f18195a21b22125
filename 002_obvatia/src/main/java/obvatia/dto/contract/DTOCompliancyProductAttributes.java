/*
 * Pairs an array of compliancy attribute strings with an int rule value; both are plain settable
 * fields.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/**
 * Compliancy product attributes data (transfer object).
 */
public class DTOCompliancyProductAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The array is stored and returned as the same reference, so editing it from outside changes
	 * this object.
	 */
	private String[] compliancyAttributes;
	private int compliancyRule;

	public DTOCompliancyProductAttributes() {
	}

	public String[] getCompliancyAttributes() {
		return compliancyAttributes;
	}

	public void setCompliancyAttributes(String[] compliancyAttributes) {
		this.compliancyAttributes = compliancyAttributes;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}
}
