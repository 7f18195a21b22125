/*
 * Serializable holder for four long identifiers (product, size, finishing method, delivery scheme)
 * and an int packing sequence, each read and written through a plain getter and setter that does
 * no checks. The no-argument constructor leaves all five fields at zero until they are set.
 */
package obvatia.bl.delivery;

import java.io.Serializable;

/**
 * Product, size, finishing method and delivery scheme of a dummy line used when exporting a
 * packing note without lines.
 */
public class ExportInfoVO implements Serializable {

	/**
	 * Fixed version stamp for Java serialization; changing it makes data written with the old
	 * value fail to deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	private long productID;
	private long sizeID;
	private long finMethodID;
	private long deliverySchemeID;
	private int packingSequence;

	public ExportInfoVO() {
		super();
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getFinMethodID() {
		return finMethodID;
	}

	public void setFinMethodID(long finMethodID) {
		this.finMethodID = finMethodID;
	}

	public long getDeliverySchemeID() {
		return deliverySchemeID;
	}

	public void setDeliverySchemeID(long deliverySchemeID) {
		this.deliverySchemeID = deliverySchemeID;
	}

	public int getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}
}
