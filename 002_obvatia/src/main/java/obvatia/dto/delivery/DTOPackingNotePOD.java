/*
 * Holds, for one packing note, the customer name and number, a single string of e-mail addresses
 * and two existence flags. It is a mutable bean with no logic: longs default to 0, strings to null
 * and flags to false.
 */
package obvatia.dto.delivery;

import java.io.Serializable;

/**
 * Packing note POD data (transfer object).
 */
public class DTOPackingNotePOD implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerName;
	private long customerNumber;
	/**
	 * One String, not a list; splitting it into separate addresses is left to the code that reads
	 * it.
	 */
	private String emailAddresses;
	/**
	 * id and noteNumber are separate longs, and neither is derived from the other.
	 */
	private long id;
	private long noteNumber;
	/**
	 * Both flags default to false, so an unfilled bean reads as having neither. Bean property
	 * names follow the accessor spelling as it stands, so renaming an accessor changes the
	 * property name.
	 */
	private boolean contanctPersonExists;
	private boolean podInfoExists;

	public DTOPackingNotePOD() {
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getEmailAddresses() {
		return emailAddresses;
	}

	public void setEmailAddresses(String emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public boolean isContanctPersonExists() {
		return contanctPersonExists;
	}

	public void setContanctPersonExists(boolean contanctPersonExists) {
		this.contanctPersonExists = contanctPersonExists;
	}

	public boolean isPodInfoExists() {
		return podInfoExists;
	}

	public void setPodInfoExists(boolean podInfoExists) {
		this.podInfoExists = podInfoExists;
	}
}
