package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Compliancy template: a named set of suggested compliancy rules for the contract attributes.
 */
public class CompliancyTemplate extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Code and description are stored as given, with no check for null, empty or duplicate codes.
	 */
	private String code;
	private String description;

	public CompliancyTemplate() {
		super();
	}

	public CompliancyTemplate(long id) {
		super(id);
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
