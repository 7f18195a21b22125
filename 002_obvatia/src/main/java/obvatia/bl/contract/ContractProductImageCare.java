/*
 * Holds two int settings for one contract product, a compliancy rule and an image care value; both
 * start at 0 and the setters store any int without a range check.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Image care setting of a contract product. Stored under the contract product ID.
 */
public class ContractProductImageCare extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int compliancyRule;
	private int imageCare;

	public ContractProductImageCare() {
		super();
	}

	public ContractProductImageCare(long id) {
		super(id);
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public int getImageCare() {
		return imageCare;
	}

	public void setImageCare(int imageCare) {
		this.imageCare = imageCare;
	}
}
