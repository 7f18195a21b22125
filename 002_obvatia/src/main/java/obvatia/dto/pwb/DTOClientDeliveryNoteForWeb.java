/*
 * A reduced delivery note view for the web, keyed by ID: delivery date, note number, weights,
 * quantity out, remark and weight sequence number. It is a plain serializable bean with no logic.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.sql.Date;

/**
 * Client delivery note for web data (transfer object).
 */
public class DTOClientDeliveryNoteForWeb implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date deliveryDate;
	private double grossWeight;
	private long noteNumber;
	/**
	 * An int, unlike the double weights, so only whole quantities fit.
	 */
	private int quantityOut;
	private String remark;
	private double tareWeight;
	/**
	 * Held as text, not a number, so leading zeros or letters are kept and no ordering by value is
	 * implied.
	 */
	private String weightSequenceNumber;
	/**
	 * Declared last but set by the one-argument constructor, which leaves every other field at its
	 * default.
	 */
	private long id;

	public DTOClientDeliveryNoteForWeb() {
	}

	public DTOClientDeliveryNoteForWeb(long id) {
		this.id = id;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public int getQuantityOut() {
		return quantityOut;
	}

	public void setQuantityOut(int quantityOut) {
		this.quantityOut = quantityOut;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public String getWeightSequenceNumber() {
		return weightSequenceNumber;
	}

	public void setWeightSequenceNumber(String weightSequenceNumber) {
		this.weightSequenceNumber = weightSequenceNumber;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
