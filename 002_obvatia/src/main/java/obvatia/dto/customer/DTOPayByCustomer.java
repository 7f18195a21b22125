/*
 * Holds one pay-by customer row: number, name, search name, phone number, an active flag, the
 * dates on which it became active and inactive, and its id. The active flag and the two dates are
 * stored apart and never checked against each other, so a caller reading both has to decide which
 * one counts.
 */
package obvatia.dto.customer;

import java.io.Serializable;
import java.sql.Date;

/**
 * Pay by customer data (transfer object).
 */
public class DTOPayByCustomer implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean active;
	/**
	 * Both dates are java.sql.Date and start null like every object field, so a missing
	 * dateInactive reads as null.
	 */
	private Date dateActive;
	private Date dateInactive;
	private String name;
	private long number;
	private String phoneNo;
	private String searchName;
	private long id;

	public DTOPayByCustomer() {
	}

	/**
	 * Sets only id; the other fields keep their defaults.
	 */
	public DTOPayByCustomer(long id) {
		this.id = id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
