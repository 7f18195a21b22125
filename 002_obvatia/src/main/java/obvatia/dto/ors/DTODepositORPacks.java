/*
 * Carries one aggregated line of deposit OR packs as a serializable bean, with a plain getter and
 * setter per field. It uses the same business unit, product business unit, product, finishing
 * method and size definition code, description and ID field names as DTODepositORPackContents. It
 * has no id field, no timestamps and no employee data. Its four long quantities are set
 * independently, and nothing computes one from another. Instances compare by identity because
 * equals and hashCode are not overridden.
 */
package obvatia.dto.ors;

import java.io.Serializable;

/**
 * Deposit OR packs data (transfer object).
 */
public class DTODepositORPacks implements Serializable {

	/**
	 * Fixed at 1L so serialized streams stay readable when fields are added or removed. Changing a
	 * field's type breaks reading older streams.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * availableQty, depositInQty, orderedQty and transferQty are independent longs. For example,
	 * after setOrderedQty(10) and setDepositInQty(4), getAvailableQty() still returns its own last
	 * value, or 0 if never set. Any sum or difference must be stored by the caller.
	 */
	private long availableQty;
	private String buCode;
	private String buDesc;
	private long buID;
	private long depositInQty;
	private String finishingMethodCode;
	private String finishingMethodDesc;
	private long finishingMethodID;
	private long orderedQty;
	private String prodBuCode;
	private String prodBuDesc;
	private long prodBuID;
	private String productCode;
	private String productDesc;
	private long productID;
	private String sizeDefinitionCode;
	private String sizeDefinitionDesc;
	private long sizeDefinitionID;
	/**
	 * An int, not a boolean, so any value is accepted. The class attaches no meaning to particular
	 * values, and it defaults to 0.
	 */
	private int sterile;
	private long transferQty;

	public DTODepositORPacks() {
	}

	public long getAvailableQty() {
		return availableQty;
	}

	public void setAvailableQty(long availableQty) {
		this.availableQty = availableQty;
	}

	public String getBuCode() {
		return buCode;
	}

	public void setBuCode(String buCode) {
		this.buCode = buCode;
	}

	public String getBuDesc() {
		return buDesc;
	}

	public void setBuDesc(String buDesc) {
		this.buDesc = buDesc;
	}

	public long getBuID() {
		return buID;
	}

	public void setBuID(long buID) {
		this.buID = buID;
	}

	public long getDepositInQty() {
		return depositInQty;
	}

	public void setDepositInQty(long depositInQty) {
		this.depositInQty = depositInQty;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDesc() {
		return finishingMethodDesc;
	}

	public void setFinishingMethodDesc(String finishingMethodDesc) {
		this.finishingMethodDesc = finishingMethodDesc;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public long getOrderedQty() {
		return orderedQty;
	}

	public void setOrderedQty(long orderedQty) {
		this.orderedQty = orderedQty;
	}

	public String getProdBuCode() {
		return prodBuCode;
	}

	public void setProdBuCode(String prodBuCode) {
		this.prodBuCode = prodBuCode;
	}

	public String getProdBuDesc() {
		return prodBuDesc;
	}

	public void setProdBuDesc(String prodBuDesc) {
		this.prodBuDesc = prodBuDesc;
	}

	public long getProdBuID() {
		return prodBuID;
	}

	public void setProdBuID(long prodBuID) {
		this.prodBuID = prodBuID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public String getSizeDefinitionDesc() {
		return sizeDefinitionDesc;
	}

	public void setSizeDefinitionDesc(String sizeDefinitionDesc) {
		this.sizeDefinitionDesc = sizeDefinitionDesc;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public int getSterile() {
		return sterile;
	}

	public void setSterile(int sterile) {
		this.sterile = sterile;
	}

	public long getTransferQty() {
		return transferQty;
	}

	/**
	 * Accepts any long, including negative values or values larger than availableQty. The class
	 * does no range check.
	 */
	public void setTransferQty(long transferQty) {
		this.transferQty = transferQty;
	}
}
