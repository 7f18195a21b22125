/*
 * Groups the values around validating and processing one unique item code for a packing note: the
 * code and related keys, flags, an error code, the matched line and a delivered quantity. It is a
 * plain serializable bean and performs no validation itself.
 */
package obvatia.dto.pa;

import java.io.Serializable;

/**
 * PA unique item pool validation and processing data exchanged with the Packing Assistant app.
 */
public class PAUniqueItemPoolValidationAndProcessingDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * pnID and packingNoteLineID are separate keys; nothing here ties the line to that note.
	 */
	private long pnID;
	private String uniqueItemIdCode;
	/**
	 * An int, not a boolean, so more than two states can be carried; no values are enforced.
	 */
	private int validateQuestion;
	private String wsCode;
	/**
	 * False by default, so a fresh object reads as not called a second time unless the setter is
	 * used.
	 */
	private boolean calledSecondTime;
	/**
	 * Null until set; the difference between null and empty text is left to the code that reads
	 * it.
	 */
	private String errorCode;
	private long packingNoteLineID;
	/**
	 * Stored as a long, not a boolean, and 0 when unset.
	 */
	private long wrongCustomer;
	private double deliveredQty;

	public PAUniqueItemPoolValidationAndProcessingDTO() {
	}

	public long getPnID() {
		return pnID;
	}

	public void setPnID(long pnID) {
		this.pnID = pnID;
	}

	public String getUniqueItemIdCode() {
		return uniqueItemIdCode;
	}

	public void setUniqueItemIdCode(String uniqueItemIdCode) {
		this.uniqueItemIdCode = uniqueItemIdCode;
	}

	public int getValidateQuestion() {
		return validateQuestion;
	}

	public void setValidateQuestion(int validateQuestion) {
		this.validateQuestion = validateQuestion;
	}

	public String getWsCode() {
		return wsCode;
	}

	public void setWsCode(String wsCode) {
		this.wsCode = wsCode;
	}

	public boolean isCalledSecondTime() {
		return calledSecondTime;
	}

	public void setCalledSecondTime(boolean calledSecondTime) {
		this.calledSecondTime = calledSecondTime;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public long getWrongCustomer() {
		return wrongCustomer;
	}

	public void setWrongCustomer(long wrongCustomer) {
		this.wrongCustomer = wrongCustomer;
	}

	public double getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(double deliveredQty) {
		this.deliveredQty = deliveredQty;
	}
}
