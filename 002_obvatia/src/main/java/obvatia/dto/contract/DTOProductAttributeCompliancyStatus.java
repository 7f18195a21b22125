/*
 * Holds one attribute of a compliancy check: the attribute and its description next to the value
 * held for the contract and the value held under plpc. The bean only stores these four strings and
 * compares nothing itself, and each of them starts null.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/**
 * Product attribute compliancy status data (transfer object).
 */
public class DTOProductAttributeCompliancyStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String contractValue;
	private String plpcValue;
	private String attribute;
	private String attributeDescription;

	public DTOProductAttributeCompliancyStatus() {
	}

	public String getContractValue() {
		return contractValue;
	}

	public void setContractValue(String contractValue) {
		this.contractValue = contractValue;
	}

	public String getPlpcValue() {
		return plpcValue;
	}

	public void setPlpcValue(String plpcValue) {
		this.plpcValue = plpcValue;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getAttributeDescription() {
		return attributeDescription;
	}

	public void setAttributeDescription(String attributeDescription) {
		this.attributeDescription = attributeDescription;
	}
}
