/*
 * Holds a wearer's ID, number, first and full name, a remark and an inactive date.
 * DTOWearerEmployment nests it.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Date;

/**
 * Wearer data (transfer object).
 */
public class DTOWearer implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long number;
	private String firstName;
	/**
	 * fullName is stored, not built from firstName, so the two may disagree.
	 */
	private String fullName;
	private String remark;
	/**
	 * Null until set. As a java.sql.Date it holds a day without a meaningful time.
	 */
	private Date dateInactive;

	public DTOWearer() {
	}

	/**
	 * Sets only the ID.
	 */
	public DTOWearer(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}
}
