/*
 * Describes one product as offered to one customer. It is keyed by customer, customer product and
 * product ids, and carries a size and a finishing method, each held as an id, a code and a
 * description. Every field is set on its own, without checks: longs start at 0 and strings at
 * null. The same three ids (product, size definition and finishing method) also appear on
 * GAUniqueItemDTO.
 */
package obvatia.dto.ga;

import java.io.Serializable;

/**
 * GA product data exchanged with the Garment Assistant app.
 */
public class GAProductDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A String, not a boolean; its values come from whoever fills the bean.
	 */
	private String codeUniquely;
	private long customerID;
	private long customerProductID;
	/**
	 * Code, description and id of the finishing method are set separately, and nothing keeps the
	 * three consistent.
	 */
	private String finishingMethodCode;
	private String finishingMethodDescription;
	private long finishingMethodID;
	/**
	 * Also a String, with no interpretation in this class.
	 */
	private String onSiteInventory;
	private String productCode;
	private String productDescription;
	private long productID;
	private String sizeCode;
	private long sizeDefinitionID;
	private String sizeDescription;
	/**
	 * Held as a long; this class does no ordering with it.
	 */
	private long sizeSequence;
	/**
	 * A long here, while DTOCheckinMonitor holds an int, so copying from here to there needs a
	 * narrowing cast.
	 */
	private long typeOfMerchandise;

	public GAProductDTO() {
	}

	public String getCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(String codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerProductID() {
		return customerProductID;
	}

	public void setCustomerProductID(long customerProductID) {
		this.customerProductID = customerProductID;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescription() {
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public String getOnSiteInventory() {
		return onSiteInventory;
	}

	public void setOnSiteInventory(String onSiteInventory) {
		this.onSiteInventory = onSiteInventory;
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

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public long getSizeSequence() {
		return sizeSequence;
	}

	public void setSizeSequence(long sizeSequence) {
		this.sizeSequence = sizeSequence;
	}

	public long getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(long typeOfMerchandise) {
		this.typeOfMerchandise = typeOfMerchandise;
	}
}
