/*
 * Holds one purchase order priority: an ID, a sequence number, a code, a description, a colour
 * text and a purchase category number. Each value has a plain accessor pair.
 */
package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Purchase order priority info data (transfer object).
 */
public class DTOPurchaseOrderPriorityInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * The class defines no equals, hashCode or compareTo, so any ordering by this number and any
	 * equality check are left to callers.
	 */
	private int prioritySequenceNumber;
	private String priorityCode;
	private String priorityDescription;
	/**
	 * Kept as free text, and no format is checked.
	 */
	private String priorityColor;
	private int priorityPurchaseCategory;

	public DTOPurchaseOrderPriorityInfo() {
	}

	/**
	 * Sets only the ID and leaves every other field at its default, null or 0.
	 */
	public DTOPurchaseOrderPriorityInfo(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public int getPrioritySequenceNumber() {
		return prioritySequenceNumber;
	}

	public void setPrioritySequenceNumber(int prioritySequenceNumber) {
		this.prioritySequenceNumber = prioritySequenceNumber;
	}

	public String getPriorityCode() {
		return priorityCode;
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}

	public String getPriorityDescription() {
		return priorityDescription;
	}

	public void setPriorityDescription(String priorityDescription) {
		this.priorityDescription = priorityDescription;
	}

	public String getPriorityColor() {
		return priorityColor;
	}

	public void setPriorityColor(String priorityColor) {
		this.priorityColor = priorityColor;
	}

	public int getPriorityPurchaseCategory() {
		return priorityPurchaseCategory;
	}

	public void setPriorityPurchaseCategory(int priorityPurchaseCategory) {
		this.priorityPurchaseCategory = priorityPurchaseCategory;
	}
}
