/*
 * Describes one item in stockroom shipping by primary and secondary ID, product code and
 * description, and size description. It also holds a flag for whether stockroom shipping scans
 * exist for the item.
 */
package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Stockroom shipping details data (transfer object).
 */
public class DTOStockroomShippingDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a flag is held, not the scans themselves, and it reads false until set.
	 */
	private boolean containingStockroomShippingScans;
	private String primaryID;
	private String productCode;
	private String productDescription;
	/**
	 * secondaryID is separate from primaryID, and neither is checked for format or presence.
	 */
	private String secondaryID;
	private String sizeDescription;

	public DTOStockroomShippingDetails() {
	}

	public boolean isContainingStockroomShippingScans() {
		return containingStockroomShippingScans;
	}

	public void setContainingStockroomShippingScans(boolean containingStockroomShippingScans) {
		this.containingStockroomShippingScans = containingStockroomShippingScans;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}
}
