/*
 * Collects unique items for one product, size definition and finishing method. The items are held
 * twice: in a StringBuilder that is available for appending, and in a separate String.
 */
package obvatia.dto.ga;

import java.io.Serializable;

/**
 * GA unique item data exchanged with the Garment Assistant app.
 */
public class GAUniqueItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty builder, so callers can append to it straight away; setting it to null
	 * makes later appends through the getter fail.
	 */
	private StringBuilder uniqueItemsSB = new StringBuilder();
	/**
	 * Not derived from the builder: nothing in this class copies the builder's text into this
	 * field, so it stays null until set.
	 */
	private String uniqueItems;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;

	public GAUniqueItemDTO() {
	}

	public StringBuilder getUniqueItemsSB() {
		return uniqueItemsSB;
	}

	public void setUniqueItemsSB(StringBuilder uniqueItemsSB) {
		this.uniqueItemsSB = uniqueItemsSB;
	}

	public String getUniqueItems() {
		return uniqueItems;
	}

	public void setUniqueItems(String uniqueItems) {
		this.uniqueItems = uniqueItems;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}
}
