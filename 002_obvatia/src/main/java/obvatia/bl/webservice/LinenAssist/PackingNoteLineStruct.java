/*
 * Holds one packing note line as a serializable bean: an ID, product, size and FM codes with their
 * descriptions, the amount to deliver and a packing sequence number. Each setter stores its value
 * as given; numbers read 0 and text reads null until set.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Line of a packing note sent to the cart assistant.
 */
public class PackingNoteLineStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The field is the lower-case id but its accessors are getID and setID, so bean-based mapping
	 * sees the property as ID.
	 */
	private long id;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String sizeDescription;
	/**
	 * The capitalised field names match the getFMCode and getFMDescription accessors as they
	 * stand.
	 */
	private String FMCode;
	private String FMDescription;
	/**
	 * Held as int, so an unset amount reads 0, the same as an amount set to zero.
	 */
	private int toBeDeliveredAmount;
	private int packingSeq;

	public PackingNoteLineStruct() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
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

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public String getFMCode() {
		return FMCode;
	}

	public void setFMCode(String FMCode) {
		this.FMCode = FMCode;
	}

	public String getFMDescription() {
		return FMDescription;
	}

	public void setFMDescription(String FMDescription) {
		this.FMDescription = FMDescription;
	}

	public int getToBeDeliveredAmount() {
		return toBeDeliveredAmount;
	}

	public void setToBeDeliveredAmount(int toBeDeliveredAmount) {
		this.toBeDeliveredAmount = toBeDeliveredAmount;
	}

	public int getPackingSeq() {
		return packingSeq;
	}

	public void setPackingSeq(int packingSeq) {
		this.packingSeq = packingSeq;
	}
}
