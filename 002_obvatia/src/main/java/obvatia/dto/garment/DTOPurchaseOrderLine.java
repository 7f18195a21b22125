/*
 * Holds one purchase order line: its own ID, the IDs of its purchase order, product, size and
 * finishing method, the product and size codes, and the ordered and received quantities. Every
 * field has a plain accessor pair with no checks.
 */
package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Purchase order line that items can be checked in from.
 */
public class DTOPurchaseOrderLine implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * purchaseOrderID and purchaseOrderNumber are separate fields with separate setters, and
	 * neither is derived from the other or from id.
	 */
	private long id;
	private long purchaseOrderID;
	private long purchaseOrderNumber;
	/**
	 * Product and size appear both as IDs and as codes. Nothing here looks one up from the other,
	 * so they match only if the caller fills them consistently.
	 */
	private long productID;
	private String productCode;
	private String productDescription;
	private long sizeID;
	private String sizeCode;
	private long finishingMethodID;
	/**
	 * These are unchecked ints, so quantityReceived may exceed quantityOrdered. The amount still
	 * outstanding is not stored; for example, 12 ordered with 9 received gives 12 - 9 = 3, worked
	 * out by callers.
	 */
	private int quantityOrdered;
	private int quantityReceived;

	public DTOPurchaseOrderLine() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getPurchaseOrderID() {
		return purchaseOrderID;
	}

	public void setPurchaseOrderID(long purchaseOrderID) {
		this.purchaseOrderID = purchaseOrderID;
	}

	public long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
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

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantityReceived() {
		return quantityReceived;
	}

	public void setQuantityReceived(int quantityReceived) {
		this.quantityReceived = quantityReceived;
	}
}
