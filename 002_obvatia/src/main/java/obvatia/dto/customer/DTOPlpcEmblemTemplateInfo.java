/*
 * Links an emblem template, given by ID, code and description, to a customer, a finishing method
 * and a size definition, each by ID. Every field is set on its own and nothing is checked, so the
 * IDs start at 0 and the strings at null.
 */
package obvatia.dto.customer;

import java.io.Serializable;

/**
 * Plpc emblem template info data (transfer object).
 */
public class DTOPlpcEmblemTemplateInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerId;
	/**
	 * The getter and setter follow this field's exact spelling, so callers must use
	 * getEmblemTemaplateId and setEmblemTemaplateId, and bean tools see the property under that
	 * name.
	 */
	private long emblemTemaplateId;
	private String emblemTemplateCode;
	private String emblemTemplateDescription;
	private long finishingMethodId;
	private long sizeDefinitionId;

	public DTOPlpcEmblemTemplateInfo() {
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getEmblemTemaplateId() {
		return emblemTemaplateId;
	}

	public void setEmblemTemaplateId(long emblemTemaplateId) {
		this.emblemTemaplateId = emblemTemaplateId;
	}

	public String getEmblemTemplateCode() {
		return emblemTemplateCode;
	}

	public void setEmblemTemplateCode(String emblemTemplateCode) {
		this.emblemTemplateCode = emblemTemplateCode;
	}

	public String getEmblemTemplateDescription() {
		return emblemTemplateDescription;
	}

	public void setEmblemTemplateDescription(String emblemTemplateDescription) {
		this.emblemTemplateDescription = emblemTemplateDescription;
	}

	public long getFinishingMethodId() {
		return finishingMethodId;
	}

	public void setFinishingMethodId(long finishingMethodId) {
		this.finishingMethodId = finishingMethodId;
	}

	public long getSizeDefinitionId() {
		return sizeDefinitionId;
	}

	public void setSizeDefinitionId(long sizeDefinitionId) {
		this.sizeDefinitionId = sizeDefinitionId;
	}
}
