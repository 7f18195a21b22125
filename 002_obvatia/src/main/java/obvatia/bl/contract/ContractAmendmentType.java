/*
 * A plain lookup value with a code and a description, built empty or from an id passed to
 * PersistentObject and then filled through its setters; neither setter checks for null or empty
 * text.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Type of contract amendment (code and description).
 */
public class ContractAmendmentType extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public ContractAmendmentType() {
		super();
	}

	public ContractAmendmentType(long id) {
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
