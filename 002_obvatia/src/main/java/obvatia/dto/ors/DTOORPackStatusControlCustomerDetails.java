/*
 * Holds one detail line as a mutable, serializable JavaBean. It carries the assembled, delivered
 * and to-be-delivered amounts, the delivery and production dates, finishing method, product and
 * size codes with descriptions, an origin number, a phase-out flag and a packing-instruction
 * remark. Every field is set and read through its own plain accessor and none is computed here, so
 * toBeDelivered holds whatever the caller stores, not a difference of the other amounts.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;

/**
 * OR pack status control customer details data (transfer object).
 */
public class DTOORPackStatusControlCustomerDetails implements Serializable {

	/**
	 * Fixed at 1 for default Java serialization; boolean and long fields missing from an older
	 * stream come back as false or 0.
	 */
	private static final long serialVersionUID = 1L;

	private long assambledAmount;
	private long deliveredAmount;
	private Date deliveryDate;
	private String finishingMethodCode;
	private String finishingMethodColor;
	private String finishingMethodDesc;
	/**
	 * The boolean field is named isPhaseOut, so its accessors are isIsPhaseOut and setIsPhaseOut,
	 * and bean introspection reports the property as isPhaseOut.
	 */
	private boolean isPhaseOut;
	/**
	 * Stored as a long with no set of allowed values defined here; it reads 0 when unset.
	 */
	private long origin;
	private long packingNoteLineID;
	private String productCode;
	private String productDescription;
	private Date productionDate;
	private String remarkForPackingInstructions;
	private String sizeCode;
	private String sizeDescription;
	/**
	 * Kept as its own value; assambledAmount and deliveredAmount do not feed into it.
	 */
	private long toBeDelivered;

	public DTOORPackStatusControlCustomerDetails() {
	}

	public long getAssambledAmount() {
		return assambledAmount;
	}

	public void setAssambledAmount(long assambledAmount) {
		this.assambledAmount = assambledAmount;
	}

	public long getDeliveredAmount() {
		return deliveredAmount;
	}

	public void setDeliveredAmount(long deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodColor() {
		return finishingMethodColor;
	}

	public void setFinishingMethodColor(String finishingMethodColor) {
		this.finishingMethodColor = finishingMethodColor;
	}

	public String getFinishingMethodDesc() {
		return finishingMethodDesc;
	}

	public void setFinishingMethodDesc(String finishingMethodDesc) {
		this.finishingMethodDesc = finishingMethodDesc;
	}

	/**
	 * The getter keeps the doubled Is prefix and returns false when the flag was never set.
	 */
	public boolean isIsPhaseOut() {
		return isPhaseOut;
	}

	public void setIsPhaseOut(boolean isPhaseOut) {
		this.isPhaseOut = isPhaseOut;
	}

	public long getOrigin() {
		return origin;
	}

	public void setOrigin(long origin) {
		this.origin = origin;
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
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

	public Date getProductionDate() {
		return productionDate;
	}

	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}

	public String getRemarkForPackingInstructions() {
		return remarkForPackingInstructions;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions) {
		this.remarkForPackingInstructions = remarkForPackingInstructions;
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

	/**
	 * Returns the stored count unchanged; it may be negative or exceed the other amounts, since
	 * nothing checks it.
	 */
	public long getToBeDelivered() {
		return toBeDelivered;
	}

	public void setToBeDelivered(long toBeDelivered) {
		this.toBeDelivered = toBeDelivered;
	}
}
