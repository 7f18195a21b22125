/*
 * Holds one contact as a mutable bean that points to its category, cause, resolution, contact
 * person and customer by numeric ID only, alongside free-text notes and int status and priority
 * values. No method resolves those IDs or checks them against each other, so the caller must fill
 * each one; every unset ID reads as 0.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Contact data exchanged with the Route Assistant app.
 */
public class ContactDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long category_ID;
	private long cause_ID;
	/**
	 * Both note fields are free strings and stay null until set.
	 */
	private String contactNotes;
	private long contactPerson_ID;
	private long customerID;
	private String followUpNotes;
	private long number;
	private long originalID;
	/**
	 * This value and status are bare ints with no range defined in this class.
	 */
	private int prioriy;
	private long resolution_ID;
	private int status;
	/**
	 * A plain long with no unit or conversion here; the reader must know how it was encoded.
	 */
	private long newDate;

	public ContactDTO() {
	}

	public long getCategory_ID() {
		return category_ID;
	}

	public void setCategory_ID(long category_ID) {
		this.category_ID = category_ID;
	}

	public long getCause_ID() {
		return cause_ID;
	}

	public void setCause_ID(long cause_ID) {
		this.cause_ID = cause_ID;
	}

	public String getContactNotes() {
		return contactNotes;
	}

	public void setContactNotes(String contactNotes) {
		this.contactNotes = contactNotes;
	}

	public long getContactPerson_ID() {
		return contactPerson_ID;
	}

	public void setContactPerson_ID(long contactPerson_ID) {
		this.contactPerson_ID = contactPerson_ID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getFollowUpNotes() {
		return followUpNotes;
	}

	public void setFollowUpNotes(String followUpNotes) {
		this.followUpNotes = followUpNotes;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public long getOriginalID() {
		return originalID;
	}

	public void setOriginalID(long originalID) {
		this.originalID = originalID;
	}

	public int getPrioriy() {
		return prioriy;
	}

	public void setPrioriy(int prioriy) {
		this.prioriy = prioriy;
	}

	public long getResolution_ID() {
		return resolution_ID;
	}

	public void setResolution_ID(long resolution_ID) {
		this.resolution_ID = resolution_ID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getNewDate() {
		return newDate;
	}

	public void setNewDate(long newDate) {
		this.newDate = newDate;
	}
}
