/*
 * Holds one flat record of delivery point, fm, product and size values plus a quantity as a
 * mutable JavaBean. Every field has a plain getter and setter, nothing is validated or derived,
 * and the setters may be called in any order. Callers create it with the no-argument constructor,
 * fill it through the setters, and can pass it through standard Java serialization.
 */
package obvatia.dto.ors;

import java.io.Serializable;

/**
 * Labels executor data (transfer object).
 */
public class DTOLabelsExecutor implements Serializable {

	/**
	 * Fixed at 1, so adding or removing fields keeps older serialized streams readable; any field
	 * missing from a stream comes back as 0 or null.
	 */
	private static final long serialVersionUID = 1L;

	private long deliveryPointID;
	private String fmCode;
	private String fmDesc;
	private long fmID;
	private String productDescription;
	private long productID;
	/**
	 * Held as int, while every ID field is long; a quantity that was never set reads back as 0.
	 */
	private int quantity;
	private String sizeCode;
	private long sizeDefinition;
	private String sizeDesc;

	public DTOLabelsExecutor() {
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public String getFmCode() {
		return fmCode;
	}

	public void setFmCode(String fmCode) {
		this.fmCode = fmCode;
	}

	public String getFmDesc() {
		return fmDesc;
	}

	public void setFmDesc(String fmDesc) {
		this.fmDesc = fmDesc;
	}

	public long getFmID() {
		return fmID;
	}

	public void setFmID(long fmID) {
		this.fmID = fmID;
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

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public long getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(long sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public void setSizeDesc(String sizeDesc) {
		this.sizeDesc = sizeDesc;
	}
}
