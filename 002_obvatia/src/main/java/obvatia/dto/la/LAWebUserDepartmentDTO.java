/*
 * Mutable bean linking a web user and a customer to one department, with the department's ID,
 * number and name. It has no logic. The four long fields read 0 and the name reads null until set.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA web user department data exchanged with the Linen Assistant app.
 */
public class LAWebUserDepartmentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long webUserID;
	private long customerID;
	/**
	 * The department ID and department number are separate values, and nothing here derives one
	 * from the other.
	 */
	private long departmentID;
	private long departmentNumber;
	private String departmentName;

	public LAWebUserDepartmentDTO() {
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}
}
