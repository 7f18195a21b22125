/*
 * Serializable response holder pairing an error code string with a list of unique residential
 * items.
 */
package obvatia.dto.si;

import java.io.Serializable;
import java.util.List;

/**
 * SI client item data exchanged with the SI tag app.
 */
public class SIClientItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are null until set; the list is stored and returned as the same reference.
	 */
	private String errorCode;
	private List<SIUniqueResidentialItemDTO> uniqueResidentialItems;

	public SIClientItemDTO() {
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List<SIUniqueResidentialItemDTO> getUniqueResidentialItems() {
		return uniqueResidentialItems;
	}

	public void setUniqueResidentialItems(List<SIUniqueResidentialItemDTO> uniqueResidentialItems) {
		this.uniqueResidentialItems = uniqueResidentialItems;
	}
}
